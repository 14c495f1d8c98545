/*
 * Calls RePlugin's static plugin and binder methods through reflection, looking them up once on
 * first use. Each public method first calls RePluginBridge.ensureInitialized, then invokes the
 * matching ReflectedMethod. Most turn any exception into null, an empty string or false, so
 * callers only test the result. registerGlobalBinder is the exception: it does not catch, so
 * failures reach the caller.
 */
package com.qihoo.messenger.replugin.utils;

import android.content.Context;
import android.os.IBinder;

import com.qihoo.messenger.annotation.Keep;

import sharex.DebugConfig;
import sharex.ReflectedMethod;

/**
 * Wraps RePlugin APIs, calling them via reflection.
 */
@Keep
public class ReMessengerUtil {

    /**
     * Volatile so that a thread reading true without the lock also sees the seven method fields
     * written before it was set.
     */
    private static volatile boolean mHostInitialized = false;

    public static IBinder fetchBinder(String plugin, String name) {
        RePluginBridge.ensureInitialized();

        try {
            return (IBinder) RePluginBridge.fetchBinderMethod.invoke(plugin, name);
        } catch (Exception e) {
            if (DebugConfig.enabled) e.printStackTrace();
        }
        return null;
    }

    public static ClassLoader fetchClassLoader(String plugin) {
        RePluginBridge.ensureInitialized();

        try {
            return (ClassLoader) RePluginBridge.fetchClassLoaderMethod.invoke(plugin);
        } catch (Exception e) {
            if (DebugConfig.enabled) e.printStackTrace();
        }
        return null;
    }

    public static Context fetchContext(String plugin) {
        RePluginBridge.ensureInitialized();

        try {
            return (Context) RePluginBridge.fetchContextMethod.invoke(plugin);
        } catch (Exception e) {
            if (DebugConfig.enabled) e.printStackTrace();
        }
        return null;
    }

    public static IBinder getGlobalBinder(String serverName) {
        RePluginBridge.ensureInitialized();

        try {
            return (IBinder) RePluginBridge.getGlobalBinderMethod.invoke(serverName);
        } catch (Exception e) {
            if (DebugConfig.enabled) e.printStackTrace();
        }
        return null;
    }

    public static String getPluginName() {
        RePluginBridge.ensureInitialized();

        try {
            // The name is looked up by this class's own class loader, so the answer depends on
            // which loader loaded ReMessengerUtil. Failures return an empty string rather than
            // null.
            return (String) RePluginBridge.fetchPluginNameMethod.invoke(ReMessengerUtil.class.getClassLoader());
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static boolean registerGlobalBinder(String serverName, IBinder binder) {
        RePluginBridge.ensureInitialized();

        // There is no try here, unlike the other wrappers, so an invocation error propagates. A
        // null result counts as not registered.
        Object result = RePluginBridge.registerGlobalBinderMethod.invoke(serverName, binder);
        if (result != null) {
            return (boolean) result;
        }
        return false;
    }

    public static boolean unregisterGlobalBinder(String serverName) {
        RePluginBridge.ensureInitialized();

        try {
            Object result = RePluginBridge.unregisterGlobalBinderMethod.invoke(serverName);
            // A null result maps to false.
            if (result != null) {
                return (boolean) result;
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) e.printStackTrace();
        }
        return false;
    }

    static class RePluginBridge {
        private static ReflectedMethod fetchClassLoaderMethod;
        private static ReflectedMethod fetchContextMethod;
        private static ReflectedMethod fetchBinderMethod;
        private static ReflectedMethod fetchPluginNameMethod;
        private static ReflectedMethod registerGlobalBinderMethod;
        private static ReflectedMethod unregisterGlobalBinderMethod;
        private static ReflectedMethod getGlobalBinderMethod;

        static void ensureInitialized() {
            // Double-checked: the unlocked read skips the lock once set, and the locked read stops
            // a waiting thread from redoing lookups another thread already finished.
            if (mHostInitialized) {
                return;
            }

            synchronized (RePluginBridge.class) {

                if (mHostInitialized) {
                    return;
                }

                try {
                    ClassLoader cl = ReMessengerUtil.class.getClassLoader();

                    // Each lookup names a static RePlugin method and its parameter types, resolved
                    // through the loader that loaded this class.
                    fetchClassLoaderMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "fetchClassLoader", new Class[]{
                            String.class});

                    fetchContextMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "fetchContext", new Class[]{
                            String.class});

                    fetchBinderMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "fetchBinder", new Class[]{
                            String.class, String.class});

                    fetchPluginNameMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "fetchPluginNameByClassLoader", new Class[]{
                            ClassLoader.class});

                    registerGlobalBinderMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "registerGlobalBinder", new Class[]{
                            String.class, IBinder.class});

                    unregisterGlobalBinderMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "unregisterGlobalBinder", new Class[]{
                            String.class});

                    getGlobalBinderMethod = new ReflectedMethod(cl, "com.qihoo360.replugin.RePlugin", "getGlobalBinder", new Class[]{
                            String.class});

                    // Set only after all seven lookups succeed. If any throws, the flag stays
                    // false and the next wrapper call runs every lookup again.
                    mHostInitialized = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
