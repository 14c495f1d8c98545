/*
 * Resolves the application object and the current plugin's name, package name and package info
 * through RePlugin. getApplication prefers the host context's application context and falls back
 * to a cached reflective lookup only when there is no host context. The plugin name comes from the
 * plugin context's class loader, and the package-name and package-info methods build on that name.
 */
package sharex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.qihoo360.replugin.RePlugin;

public class AppContextUtil {

    /**
     * Volatile so the unlocked check in fetchApplication sees a value that was published under the
     * lock.
     */
    static volatile Application application;

    public static Application getApplication() {
        Context hostCtx = RePlugin.getHostContext();
        if (hostCtx == null) {
            return fetchApplication();
        } else {
            return (Application) hostCtx.getApplicationContext();
        }
    }

    private static String resolvePluginName(Context ctx) {
        if (ctx == null) {
            return "";
        }
        return RePlugin.fetchPluginNameByClassLoader(ctx.getClassLoader());
    }

    public static String getPluginName() {
        return resolvePluginName(RePlugin.getPluginContext());
    }


    public static String getPluginPackageName() {
        Context ctx = RePlugin.getPluginContext();
        if (ctx == null) {
            return "";
        }
        String pluginName = resolvePluginName(ctx);
        // An empty plugin name falls back to the context's own package name.
        return TextUtils.isEmpty(pluginName) ? ctx.getPackageName() : RePlugin.getPluginInfo(pluginName).getPackageName();
    }

    public static PackageInfo getPackageInfo() {
        return RePlugin.fetchPackageInfo(resolvePluginName(RePlugin.getPluginContext()));
    }


    private static Application fetchApplication() {
        if (application != null) {
            return application;
        }
        synchronized (AppContextUtil.class) {
            final ClassLoader classLoader = Application.class.getClassLoader();
            // Re-checked under the lock so threads that waited do not repeat the lookup. A null
            // result is not cached, so a later call retries.
            if (application == null) {
                HiddenApiBypass.exemptAll();
                Application app = (Application) ReflectUtil.invokeStaticMethod(classLoader, "android.app.AppGlobals", "getInitialApplication", null, new Object[0]);
                if (app != null) {
                    application = app;
                }
            }
        }
        return application;
    }

}
