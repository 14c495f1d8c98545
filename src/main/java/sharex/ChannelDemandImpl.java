/*
 * Answers channel-specific switches by reading same-named static fields of a fixed host class
 * through RePlugin's host class loader. Every accessor goes through getCachedValue, which keeps
 * found values in a static map so the reflection runs once per key. A missing host, a missing
 * field or a null value yields the caller's default, which is not cached, so the next call tries
 * again. Two checks combine switches with the install time stored in the host's default shared
 * preferences. Two accessors run stored strings through StringDecoder.
 */
package sharex;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.browser.Common;
import com.qihoo.browser.host.inferfaces.ChannelDemand;
import com.qihoo360.replugin.RePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ChannelDemandImpl implements ChannelDemand {
    /**
     * Shared by all instances; it holds only non-null values found by reflection, keyed by field
     * name.
     */
    private static HashMap<String, Object> cache = new HashMap<>();
    /**
     * Preference key whose long value both install-time checks subtract from the current time in
     * seconds.
     */
    private static String installTimeKey = "browser_install_time";

    /**
     * Reads an Android system property by reflection on the SystemProperties class; any failure is
     * printed and yields an empty string.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class).invoke(cls, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Logs only when Common.debug() is true, so otherwise the errors from the two install-time
     * checks stay silent.
     */
    private static void logError(String message, Throwable error) {
        if (Common.debug()) {
            Log.d("ChannelDemand", message, error);
        }
    }

    /**
     * Returns the cached value, or else reads the static field and caches it when it is non-null.
     * The cast to T is unchecked, so a field of another type surfaces as a ClassCastException at
     * the caller's assignment or unboxing.
     */
    private static <T> T getCachedValue(String key, T defaultValue) {
        try {
            if (cache.containsKey(key)) {
                return (T) cache.get(key);
            }
            // Before the host is initialized, nothing is read or cached, so the default is
            // returned and the next call looks again.
            if (RePlugin.isHostInitialized()) {
                Object value = ReflectUtil.readStaticField(RePlugin.getHostClassLoader(), "com.qihoo.browser.util.ChannelDemand", key);
                if (value != null) {
                    cache.put(key, value);
                    return (T) value;
                }
            }
        } catch (Exception e) {
            // Reflection errors are printed and fall through to the default.
            e.printStackTrace();
        }
        return defaultValue;
    }

    public final boolean iAU() {
        return ((Boolean) getCachedValue("iAU", Boolean.FALSE)).booleanValue();
    }

    public final int iAUT() {
        // Defaults to 30 when the host has no value; checkoutIgnoreAutoUpdate uses it as a window
        // in days.
        return ((Integer) getCachedValue("iAUT", Integer.valueOf(30))).intValue();
    }

    public final boolean bcp() {
        return getCachedValue("bcp", Boolean.FALSE);
    }

    public final boolean bpn() {
        return getCachedValue("bpn", Boolean.FALSE);
    }

    public final String jumpTo() {
        return getCachedValue("jumpTo", "");
    }

    public final boolean cleanTab() {
        return getCachedValue("cleanTab", Boolean.FALSE);
    }

    public final boolean blockPrivacyDialog() {
        return getCachedValue("blockPrivacyDialog", Boolean.FALSE);
    }

    public final String customPrivacyTitle() {
        return getCachedValue("customPrivacyTitle", "");
    }

    public final String privacyStatementUrl() {
        return getCachedValue("privacyStatementUrl", "");
    }

    public final String userDealStatementUrl() {
        return getCachedValue("userDealStatementUrl", "");
    }

    public final boolean blank() {
        return getCachedValue("blank", Boolean.FALSE);
    }

    public final boolean deleteZhushouGame() {
        return getCachedValue("deleteZhushouGame", Boolean.FALSE);
    }

    public final boolean bai() {
        return getCachedValue("bai", Boolean.FALSE);
    }

    /**
     * Reads the host field named xiguaTab, which differs from this method's name.
     */
    public final boolean videoXigua() {
        return getCachedValue("xiguaTab", Boolean.FALSE);
    }

    public final boolean block360Items() {
        return getCachedValue("block360Items", Boolean.FALSE);
    }

    public final boolean badv() {
        return ((Boolean) getCachedValue("badv", Boolean.FALSE)).booleanValue();
    }

    public final int badvt() {
        // Defaults to 5; checkIgnoreAD uses it as a window in days.
        return ((Integer) getCachedValue("badvt", Integer.valueOf(5))).intValue();
    }

    /**
     * True only when badv is set, badvt is positive and fewer than badvt days have passed since
     * install. For example, badvt 5 gives 432000 seconds, so an install 100000 seconds ago gives
     * true. A missing install time reads as 0, which makes the elapsed time the whole span since
     * the epoch and the result false.
     */
    public final boolean checkIgnoreAD() {
        try {
            if (badv() && badvt() > 0 && (System.currentTimeMillis() / 1000) - PreferenceManager.getDefaultSharedPreferences(RePlugin.getHostContext()).getLong("browser_install_time", 0) < ((long) (badvt() * 60 * 60 * 24))) {
                return true;
            }
        } catch (Exception e) {
            logError("checkoutIgnoreAutoUpdate", e);
        }
        return false;
    }

    /**
     * Runs the same window test as checkIgnoreAD, using iAU and iAUT. It reads preferences from
     * the host context when the host is initialized, and from the given context otherwise.
     */
    public final boolean checkoutIgnoreAutoUpdate(Context context) {
        try {
            // Calls into the context first, so a null context throws here, is logged and gives
            // false.
            context.getResources();
            if (iAU() && iAUT() > 0 && (System.currentTimeMillis() / 1000) - PreferenceManager.getDefaultSharedPreferences(RePlugin.isHostInitialized() ? RePlugin.getHostContext() : context).getLong(installTimeKey, 0) < ((long) (iAUT() * 60 * 60 * 24))) {
                return true;
            }
        } catch (Exception e) {
            logError("checkoutIgnoreAutoUpdate", e);
        }
        return false;
    }

    public final boolean iph() {
        return getCachedValue("iph", Boolean.FALSE);
    }

    public final String defaultToolbar() {
        return getCachedValue("defaultToolbar", "");
    }

    public final String url() {
        return getCachedValue("url", "");
    }

    public final int urlRepeatCount() {
        return getCachedValue("urlRepeatCount", 0);
    }

    public final String intent() {
        return getCachedValue("intent", "");
    }

    public final String improvementUrl() {
        return getCachedValue("improvementUrl", "");
    }

    public final String filterChannel() {
        return getCachedValue("filterChannel", "");
    }

    /**
     * Decodes filterChannel and splits it on commas, so "a,b" gives [a, b]. An empty value, an
     * empty decoded string or any exception gives an empty list. A list from Arrays.asList has a
     * fixed size, so callers cannot add to it.
     */
    public final List<String> getFilterChannels() {
        List<String> list = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(filterChannel())) {
                return list;
            }
            // The bytes from StringDecoder become a string in the platform default charset.
            String channels = new String(StringDecoder.decode(filterChannel()));
            if (TextUtils.isEmpty(channels)) {
                return list;
            }
            list = Arrays.asList(channels.split(","));
        } catch (Exception unused) {
        }
        return list;
    }

    /**
     * True only when the ro.vendor.name property equals the fixed vendor string exactly, with case
     * counted. A failed read gives an empty string and so false.
     */
    public final boolean isQikuVendor() {
        try {
            String systemProperty = getSystemProperty("ro.vendor.name");
            if (systemProperty != null) {
                return "QIKU".equals(systemProperty);
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Resource ids default to 0, which Android never uses as a valid resource id.
     */
    public final int umcLogoResId() {
        return getCachedValue("umcLogoResId", 0);
    }

    public final int umcLogoDarkResId() {
        return getCachedValue("umcLogoDarkResId", 0);
    }

    /**
     * Unlike getFilterChannels, this catches nothing, so any exception from StringDecoder reaches
     * the caller.
     */
    public final String decodeUrl() {
        return new String(StringDecoder.decode(url()));
    }

    /**
     * Works like decodeUrl, but on the intent switch.
     */
    public final String decodeIntent() {
        return new String(StringDecoder.decode(intent()));
    }
}
