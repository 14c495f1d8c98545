/*
 * Creates Messenger clients and servers whose channel is a RePlugin global binder found by server
 * name. Both paths use the same MessengerBuilder setup with the shared codec and method factory,
 * and differ only in the ChannelRegistry. The client registry looks the binder up and caches it,
 * while the server registry only publishes one. Names come from wrapServerName, so a client and a
 * server built from the same plugin name meet on the same binder.
 */
package com.qihoo.messenger.replugin;

import android.os.IBinder;
import android.util.Log;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Client;
import com.qihoo.messenger.Messenger;
import com.qihoo.messenger.MessengerBuilder;
import com.qihoo.messenger.MessengerCodec;
import com.qihoo.messenger.MessengerMethodFactory;
import com.qihoo.messenger.Server;
import com.qihoo.messenger.annotation.Keep;
import com.qihoo.messenger.replugin.utils.ReMessengerUtil;

import sharex.Converter;
import sharex.ConverterCodec;

/**
 * Messenger channels registered as RePlugin global binders.
 */
@Keep
@Deprecated
public class ReMessenger {

    private MessengerCodec codec;
    private MessengerMethodFactory methodFactory;
    /**
     * Used only in debug log lines to tell instances apart.
     */
    protected String tag = "RePlugin";

    public static String defaultServerName() {
        return wrapServerName(ReMessengerUtil.getPluginName());
    }

    public static String getHostPluginName() {
        return "main";
    }

    /**
     * The default ConverterCodec is created once and kept in the field, so later builds share it.
     * A null methodFactory is left for MessengerBuilder to replace with its default.
     */
    private MessengerBuilder getMessengerBuilder() {
        if (codec == null) {
            codec = new ConverterCodec(new Converter());
        }

        return MessengerBuilder.create().codec(codec).methodFactory(methodFactory);
    }

    /**
     * For plugin foo this yields plugin:foo:Messenger; a null name becomes an underscore, giving
     * plugin:_:Messenger.
     */
    public static String wrapServerName(String pluginName) {
        return String.format("plugin:%s:%s",
                pluginName == null ? "_" : pluginName, Messenger.TAG);
    }

    public Client asClient(final String plugin) {
        return asClient(plugin, wrapServerName(plugin));
    }

    public Client asClient(final String pluginName, final String serverName) {
        if (Messenger.S_DEBUG) {
            Log.d(Messenger.TAG, String.format("asClient(%s): plugin = %s, name = %s", tag, pluginName, serverName));
        }

        return getMessengerBuilder().registry(new ChannelRegistry() {

            private IBinder cachedBinder;

            private boolean isAlive(IBinder binder) {
                return binder != null && binder.isBinderAlive();
            }

            @Override
            public IBinder get() {
                // A live cached binder returns without locking. The lock and second check let only
                // one thread look the binder up again once it is missing or dead.
                if (isAlive(cachedBinder)) {
                    return cachedBinder;
                }

                synchronized (this) {
                    if (!isAlive(cachedBinder)) {
                        cachedBinder = ReMessengerUtil.getGlobalBinder(serverName);
                        // On a null result, fetchContext is called for the plugin before exactly
                        // one more lookup. That retry can still yield null, which get returns
                        // unchanged.
                        if (cachedBinder == null) {
                            // Fetch the plugin's context, then retry
                            ReMessengerUtil.fetchContext(pluginName);
                            //Re-get
                            cachedBinder = ReMessengerUtil.getGlobalBinder(serverName);
                        }
                    }
                }

                if (Messenger.S_DEBUG) {
                    Log.d(Messenger.TAG, String.format("asClient(%s): get plugin = %s, name = %s, binder = %s", tag, pluginName, serverName, cachedBinder));
                }

                return cachedBinder;
            }

            @Override
            public boolean set(IBinder binder) {
                // This client registry never publishes a binder, so set always reports false.
                return false;
            }

        }).asClient();
    }

    public Server asServer() {
        return asServer(defaultServerName());
    }

    public Server asServer(final String serverName) {
        if (Messenger.S_DEBUG) {
            Log.d(Messenger.TAG, String.format("asServer(%s): name = %s", tag, serverName));
        }

        return getMessengerBuilder().registry(new ChannelRegistry() {
            @Override
            public IBinder get() {
                // The server registry has no binder to read, so get always returns null.
                return null;
            }

            @Override
            public boolean set(IBinder binder) {
                // Registration errors are printed, and set reports whether the host took the binder.
                try {
                    return ReMessengerUtil.registerGlobalBinder(serverName, binder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }).asServer();
    }

    public ReMessenger setCodec(MessengerCodec codec) {
        this.codec = codec;
        return this;
    }

    public ReMessenger setMethodFactory(MessengerMethodFactory methodFactory) {
        this.methodFactory = methodFactory;
        return this;
    }

    public ReMessenger setTag(final String tag) {
        this.tag = tag;
        return this;
    }

}
