package com.qihoo.messenger;

import android.os.IBinder;

import com.qihoo.messenger.annotation.Keep;

/**
 * Where channel binders are found and published.
 */
@Keep
public interface ChannelRegistry {

    /**
     * The remote server's channel binder, or null when there is none.
     */
    IBinder get();

    /**
     * Publishes this server's channel binder; false when the registry does not take it.
     */
    boolean set(IBinder binder);
}
