package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

/**
 * Server side of a messenger: publishes objects that clients call.
 */
@Keep
public interface Server {

    Server serve(Object service);

    Server serve(String name, Object service);

    /**
     * Drops every served object.
     */
    void release();
}
