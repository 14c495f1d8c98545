package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

/**
 * Client side of a messenger: gives proxies whose calls run on the remote server.
 */
@Keep
public interface Client {

    /**
     * A proxy for the object served under the interface's class name.
     */
    <T> T of(Class<T> interfaceClass);

    /**
     * A proxy for the object served under the given name.
     */
    <T> T of(String name, Class<T> interfaceClass);
}
