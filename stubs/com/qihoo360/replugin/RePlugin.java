// Stand-in for the RePlugin plug-in framework's RePlugin API (the framework that loads this
// plug-in into the browser host). Here host and plug-in run in one process: the host context and
// the plug-in context are both the Application, and global binders live in a map. The seven
// members ReMessengerUtil finds by reflection are public static with the exact parameter types.
package com.qihoo360.replugin;

import android.app.AppGlobals;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RePlugin {

    /** The name this plug-in is known by. */
    public static final String PLUGIN_NAME = "share";

    private static final Map<String, IBinder> globalBinders = new ConcurrentHashMap<>();
    private static final Map<String, IBinder> pluginBinders = new ConcurrentHashMap<>();

    public static Context getHostContext() {
        return AppGlobals.getInitialApplication();
    }

    public static Context getPluginContext() {
        return AppGlobals.getInitialApplication();
    }

    public static boolean isHostInitialized() {
        return getHostContext() != null;
    }

    /** Test hook: the loader the host's own classes come from; null means this class's loader. */
    public static volatile ClassLoader hostClassLoader;

    public static ClassLoader getHostClassLoader() {
        return hostClassLoader != null ? hostClassLoader : RePlugin.class.getClassLoader();
    }

    public static ClassLoader fetchClassLoader(String pluginName) {
        return RePlugin.class.getClassLoader();
    }

    public static Context fetchContext(String pluginName) {
        return AppGlobals.getInitialApplication();
    }

    public static String fetchPluginNameByClassLoader(ClassLoader loader) {
        return PLUGIN_NAME;
    }

    /** Known only for this plug-in's name; null for others. */
    public static PluginInfo getPluginInfo(String pluginName) {
        Context context = getPluginContext();
        return PLUGIN_NAME.equals(pluginName) && context != null ? new PluginInfo(pluginName, context.getPackageName()) : null;
    }

    /** The Application's package info; null when it cannot be read. */
    public static PackageInfo fetchPackageInfo(String pluginName) {
        try {
            Context context = getPluginContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static IBinder getGlobalBinder(String name) {
        return name == null ? null : globalBinders.get(name);
    }

    /** False for a null name or binder. */
    public static boolean registerGlobalBinder(String name, IBinder binder) {
        if (name == null || binder == null) {
            return false;
        }
        globalBinders.put(name, binder);
        return true;
    }

    public static boolean unregisterGlobalBinder(String name) {
        return name != null && globalBinders.remove(name) != null;
    }

    /** A binder a plug-in published under name; null when absent. */
    public static IBinder fetchBinder(String pluginName, String name) {
        return pluginBinders.get(pluginName + ":" + name);
    }

    /** Test hook: publishes a binder for fetchBinder; a null binder removes it. */
    public static void putPluginBinder(String pluginName, String name, IBinder binder) {
        if (binder == null) {
            pluginBinders.remove(pluginName + ":" + name);
        } else {
            pluginBinders.put(pluginName + ":" + name, binder);
        }
    }
}
