package sharex;

import com.qihoo.messenger.MessengerCodec;
import com.qihoo.messenger.MessengerMethodFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine shared by client and server: it builds requests, reads responses and dispatches
 * requests to served objects, encoding values with the codec.
 */
public class MessengerAccessor {

    private final MessengerCodec codec;
    private final MessengerMethodFactory methodFactory;
    private final Map<Method, MessengerMethod> methods = new ConcurrentHashMap<>();

    public MessengerAccessor(MessengerCodec codec, MessengerMethodFactory methodFactory) {
        this.codec = codec;
        this.methodFactory = methodFactory;
    }

    /**
     * Proxies can only be made for interfaces.
     */
    public static void verifyInterface(Class interfaceClass, boolean server) {
        if (interfaceClass == null || !interfaceClass.isInterface()) {
            throw new IntegrityException(interfaceClass + " is not an interface");
        }
    }

    private MessengerMethod methodOf(Method method) {
        MessengerMethod messengerMethod = methods.get(method);
        if (messengerMethod == null) {
            messengerMethod = methodFactory.build(method);
            methods.put(method, messengerMethod);
        }
        return messengerMethod;
    }

    public ChannelRequest newRequest(String name, Method method, Object[] args) {
        MessengerMethod messengerMethod = methodOf(method);
        Type[] types = messengerMethod.getParameterTypes();
        Object[] encoded = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            encoded[i] = codec.encode(args[i], types[i]);
        }
        return new ChannelRequest(name, messengerMethod.signature(), encoded);
    }

    /**
     * Rethrows the remote error, or decodes the result to the method's return type.
     */
    public Object readResponse(Method method, ChannelResponse response) throws Throwable {
        if (response.error != null) {
            throw response.error;
        }
        return codec.decode(response.result, methodOf(method).getReturnType());
    }

    /**
     * Calls the public method of service named by the request. Whatever goes wrong, including a
     * missing method, is sent back as the response's error.
     */
    public ChannelResponse dispatch(Object service, ChannelRequest request) {
        try {
            MessengerMethod target = null;
            for (Method method : service.getClass().getMethods()) {
                MessengerMethod messengerMethod = methodOf(method);
                if (messengerMethod.signature().equals(request.method)) {
                    target = messengerMethod;
                    break;
                }
            }
            if (target == null) {
                throw new NoSuchMethodException(service.getClass().getName() + "." + request.method);
            }
            Type[] types = target.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = codec.decode(request.args[i], types[i]);
            }
            Object result = target.invoke(service, args);
            return new ChannelResponse(codec.encode(result, target.getReturnType()), null);
        } catch (Throwable e) {
            return new ChannelResponse(null, e);
        }
    }
}
