package sharex;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives proxies that send each call through the channel found in the registry.
 */
public class MessengerClient implements Client {

    private final MessengerAccessor accessor;
    private final ChannelRegistry registry;

    public MessengerClient(MessengerAccessor accessor, ChannelRegistry registry) {
        this.accessor = accessor;
        this.registry = registry;
    }

    @Override
    public <T> T of(Class<T> interfaceClass) {
        return of(interfaceClass.getName(), interfaceClass);
    }

    /**
     * Object's own methods are answered by the proxy. Every other call asks the registry for the
     * channel afresh, so a server that came back is found again.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T of(final String name, Class<T> interfaceClass) {
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[]{interfaceClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "Messenger proxy of " + name;
                    }
                }
                ChannelInterface channel = ChannelInterface.ChannelStub.asInterface(registry.get());
                if (channel == null) {
                    throw new IllegalStateException("no messenger channel for " + name);
                }
                return accessor.readResponse(method, channel.sendRequest(accessor.newRequest(name, method, args)));
            }
        });
    }
}
