/*
 * Supplies host data to the plugin by calling into the host app through RePlugin's host class
 * loader. loadBundle reads the build settings and the channel once into a static Bundle, using a
 * lock with a double check, and the getters then read keys from it. Device identifiers are fetched
 * by reflection on each call, and two of them are MD5 hashes of other values. Failures are printed
 * and mostly become empty strings, zero, false or null rather than exceptions.
 */
package sharex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.browser.host.inferfaces.Host;
import com.qihoo360.replugin.RePlugin;

public final class PluginHost implements Host {
    /**
     * Built once by loadBundle; volatile, so a thread that sees it as non-null also sees its
     * filled contents.
     */
    private static volatile Bundle bundle;

    /**
     * Returns the named static field of a host class. It gives the default when the host is not
     * initialized, when the field is null or when reflection throws, and it logs only in the throw
     * case.
     */
    private static <T> T getFieldOrDefault(String className, String fieldName, T defaultValue) {
        try {
            if (RePlugin.isHostInitialized()) {
                Object value = ReflectUtil.readStaticField(RePlugin.getHostClassLoader(), className, fieldName);
                if (value != null) {
                    return (T) value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BrowserHost", fieldName + " 返回默认值:" + defaultValue);
        }
        return defaultValue;
    }

    /**
     * The unlocked read skips the lock once the bundle exists, and the second read inside the lock
     * stops two threads from building it twice. The lock is the HostProvider.class monitor.
     */
    private static Bundle loadBundle() {
        Bundle cached;
        if (bundle != null) {
            return bundle;
        }
        synchronized (HostProvider.class) {
            if (bundle != null) {
                cached = bundle;
            } else {
                ClassLoader hostClassLoader = RePlugin.getHostClassLoader();
                Bundle newBundle = new Bundle();
                // The channel lookup has its own try, so its failure still lets the build fields
                // be read; after a failure the key is absent and getChannel returns null.
                try {
                    newBundle.putString("channel", (String) ReflectUtil.invokeStaticMethod(hostClassLoader, "com.qihoo.browser.util.SystemInfo", "getChannel", null, new Object[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These reads share one try. getFieldOrDefault already catches reflection errors,
                // so a throw here, such as a field of another type failing the cast, skips the
                // keys that follow.
                try {
                    newBundle.putString("host_qdas_dc_key", getFieldOrDefault("com.qihoo.browser.util.DottingUtil", "QDAS_APP_KEY", ""));
                    newBundle.putString("build_type_key", getFieldOrDefault("com.qihoo.browser.BuildConfig", "BUILD_TYPE", ""));
                    newBundle.putString("flavor_key", getFieldOrDefault("com.qihoo.browser.BuildConfig", "FLAVOR", ""));
                    // A key that was never put reads back as 0 from getInt and false from
                    // getBoolean.
                    newBundle.putInt("version_code_key", getFieldOrDefault("com.qihoo.browser.BuildConfig", "VERSION_CODE", 0));
                    newBundle.putString("version_name_key", getFieldOrDefault("com.qihoo.browser.BuildConfig", "VERSION_NAME", ""));
                    newBundle.putBoolean("log_enable_key", getFieldOrDefault("com.qihoo.browser.BuildConfig", "LOG_ENABLE", Boolean.FALSE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Published only after every key is put, so no thread sees a half-filled bundle
                // through the unlocked check.
                bundle = newBundle;
                cached = newBundle;
            }
        }
        return cached;
    }

    public final boolean isHostLogEnable() {
        return loadBundle().getBoolean("log_enable_key");
    }

    public final String getHostVersionName() {
        return loadBundle().getString("version_name_key");
    }

    public final int getHostVersionCode() {
        return loadBundle().getInt("version_code_key");
    }

    public final BuildType getHostBuildType() {
        // A missing build type reads as null, which fromValue maps to RELEASE.
        return BuildType.fromValue(loadBundle().getString("build_type_key"));
    }

    public final Flavor getHostFlavor() {
        // A missing flavor reads as null, which fromValue maps to OFFICIAL.
        return Flavor.fromValue(loadBundle().getString("flavor_key"));
    }

    public final String getHostQdasKey() {
        return loadBundle().getString("host_qdas_dc_key");
    }

    /**
     * An empty or null Android ID gives an empty string instead of a hash.
     */
    public final String getAID() {
        String androidId = getAndroidId();
        return TextUtils.isEmpty(androidId) ? "" : Md5Util.md5(androidId);
    }

    public final String getIMEI() {
        try {
            return (String) ReflectUtil.invokeStaticMethod(RePlugin.getHostClassLoader(), "com.qihoo.browser.util.SystemInfo", "getImei", new Class[]{Context.class}, new Object[]{AppContextUtil.getApplication()});
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A failed IMEI lookup returns an empty string, and that string is hashed like any other
     * value.
     */
    public final String getM1() {
        return Md5Util.md5(getIMEI());
    }

    public final String getOAID() {
        // Reads the default preferences of the application from AppContextUtil; an absent value
        // gives an empty string.
        return PreferenceManager.getDefaultSharedPreferences(AppContextUtil.getApplication()).getString("oaid_id", "");
    }

    public final String getVerifyId() {
        try {
            return (String) ReflectUtil.invokeStaticMethod(RePlugin.getHostClassLoader(), "com.qihoo.browser.util.SystemInfo", "getVerifyId", null, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public final String getM2() {
        // Returns the same value as getVerifyId.
        return getVerifyId();
    }

    public final int getResourceId(int key) {
        // Forwarded to the queryRemote method of the HostManagerClient singleton, with no fallback
        // here.
        return HostManagerClient.getInstance().queryRemote(key);
    }

    public final Bundle getHostMetaData() {
        if (RePlugin.isHostInitialized()) {
            try {
                Context hostContext = RePlugin.getHostContext();
                // Without GET_META_DATA, metaData is not filled in. The
                // method returns null when the host isn't initialized or the lookup throws.
                ApplicationInfo applicationInfo = hostContext.getPackageManager().getApplicationInfo(hostContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    return applicationInfo.metaData;
                }
            } catch (Exception e) {
                Log.d("BrowserHost", "getHostMetaData error", e);
            }
        }
        return null;
    }

    public final String getAAid() {
        // Returns the same value as getAndroidId.
        return getAndroidId();
    }

    public final String getChannel() {
        // Null when the channel lookup failed in loadBundle.
        return loadBundle().getString("channel");
    }

    public final String getAndroidId() {
        try {
            return (String) ReflectUtil.invokeStaticMethod(RePlugin.getHostClassLoader(), "com.qihoo.browser.util.SystemInfo", "getAndroidId", null, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
