/*
 * Routes each request that arrives on the channel binder to the object served under the request's
 * name, and the accessor decodes the arguments, calls the method and encodes the result. The
 * constructor publishes the binder in the registry, so clients can reach it at once, but a call
 * finds its target only after serve has registered an object under that name.
 */
package sharex;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the served objects by name behind one channel binder, published in the registry.
 */
public class MessengerServer implements Server {

    private final MessengerAccessor accessor;
    private final Map<String, Object> services = new ConcurrentHashMap<>();

    private final ChannelInterface.ChannelStub channel = new ChannelInterface.ChannelStub() {
        @Override
        public ChannelResponse sendRequest(ChannelRequest request) {
            // A name with nothing served, including after release, gets an error response rather
            // than a thrown exception, so the client rethrows it as the call's failure.
            Object service = services.get(request.name);
            if (service == null) {
                return new ChannelResponse(null, new IllegalStateException("nothing served as " + request.name));
            }
            return accessor.dispatch(service, request);
        }
    };

    public MessengerServer(MessengerAccessor accessor, ChannelRegistry registry) {
        this.accessor = accessor;
        registry.set(channel);
    }

    @Override
    public Server serve(Object service) {
        return serve(service.getClass().getName(), service);
    }

    @Override
    public Server serve(String name, Object service) {
        // A second serve under the same name replaces the earlier object.
        services.put(name, service);
        return this;
    }

    @Override
    public void release() {
        services.clear();
    }
}
