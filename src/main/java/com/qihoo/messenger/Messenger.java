/*
 * Implements both Client and Server by delegating to a MessengerClient and a MessengerServer. Both
 * share one MessengerAccessor, built from the codec and method factory, and one ChannelRegistry.
 * Client lookups first verify the interface. serve(Object) registers a service under the name of
 * its class and of each class and interface in its hierarchy apart from Object.
 */
package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

import sharex.IntegrityException;
import sharex.MessengerAccessor;
import sharex.MessengerClient;
import sharex.MessengerServer;

/**
 * Messenger implementation
 */

@SuppressWarnings("unused")
@Keep
public class Messenger implements Client, Server {

    // When set, interface integrity errors are rethrown.
    public static boolean S_DEBUG = false;

    public static final String TAG = "Messenger";
    private final Client client;
    private final Server server;

    /**
     * Constructs the simple delegate with a given codec, channel registry
     * and method factory.
     */
    Messenger(MessengerCodec codec, ChannelRegistry registry, MessengerMethodFactory methodFactory) {
        MessengerAccessor accessor = new MessengerAccessor(codec, methodFactory);
        client = new MessengerClient(accessor, registry);
        server = new MessengerServer(accessor, registry);
    }

    @SuppressWarnings("unchecked")
    private void checkInterfaceIntegrity(Class interfaceClass, boolean server) {
        try {
            MessengerAccessor.verifyInterface(interfaceClass, server);
        } catch (IntegrityException e) {
            if (S_DEBUG) {
                throw e;
            }
        }
    }

    /**
     * Walks depth first. For Foo extends Base implements IFoo it serves Foo, then Base and Base's
     * interfaces, then IFoo. An interface reachable by two paths is served once per path.
     */
    private void serveInherited(Class interfaceClass, Object service) {
        if (interfaceClass == null || interfaceClass == Object.class) {
            return;
        }

        serve(interfaceClass.getName(), service);
        serveInherited(interfaceClass.getSuperclass(), service);

        Class[] interfaceClasses = interfaceClass.getInterfaces();
        for (Class clazz : interfaceClasses) {
            serveInherited(clazz, service);
        }
    }

    @Override
    public <T> T of(Class<T> interfaceClass) {
        checkInterfaceIntegrity(interfaceClass, true);
        return client.of(interfaceClass);
    }

    @Override
    public <T> T of(String name, Class<T> interfaceClass) {
        checkInterfaceIntegrity(interfaceClass, true);
        return client.of(name, interfaceClass);
    }

    @Override
    public void release() {
        server.release();
    }

    @Override
    public Server serve(Object service) {
        serveInherited(service.getClass(), service);
        return this;
    }

    @Override
    public Server serve(String name, Object service) {
        server.serve(name, service);
        return this;
    }

}
