/*
 * Lazily creates one EventTracker for the current plugin and forwards named events to it. init
 * reads the plugin's package info and name and the host channel, defaulting the channel to "ch0",
 * and builds the tracker once under a lock. The send methods do nothing until init succeeds, and
 * they print any throwable instead of raising it.
 */
package sharex;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.replugin.RePlugin;

import java.util.Map;

public class StatsTracker {

    public static String logTag = "QDas";

    private StatsTracker() {
    }


    public static StatsTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder defers creating the singleton until getInstance first runs. JVM class
     * initialization ensures it is created once.
     */
    static final class InstanceHolder {
        private static final StatsTracker INSTANCE = new StatsTracker();
    }


    private volatile EventTracker tracker = null;
    public boolean debugEnabled = false;

    public final StatsTracker init(String hostAppKey, String pluginAppKey, boolean debug) {

        // An empty plugin key skips setup and leaves the send methods as no-ops. A later call with
        // a key can still initialize.
        if (TextUtils.isEmpty(pluginAppKey)) {
            return this;
        }

        if (this.tracker != null) {
            return this;
        }

        synchronized (StatsTracker.class) {
            if (this.tracker != null) {
                return this;
            }

            // Any exception in this block is swallowed and leaves tracker null, so a later init
            // call can try again.
            try {
                PackageInfo packageInfo = AppContextUtil.getPackageInfo();
                if (packageInfo == null) {
                    return this;
                }
                String pluginName = AppContextUtil.getPluginName();
                String packageName = packageInfo.packageName;
                String versionName = packageInfo.versionName;
                String versionCode = String.valueOf(packageInfo.versionCode);

                String channel = HostProvider.getInstance().getChannel();

                if (TextUtils.isEmpty(channel)) {
                    channel = "ch0";
                }

                EventTrackerCallback callback = new EventTrackerCallback() {


                };

                if (debug) {
                    Log.d(logTag, String.format("%s(%s, %s, %s): channel = %s, pluginAppKey = %s, hostAppKey = %s",
                            pluginName, packageName, versionName, versionCode, channel, pluginAppKey, hostAppKey));
                }


                // Both the debugEnabled field and the debug argument are passed on; debug also
                // controls the log line above.
                this.tracker = new EventTracker(RePlugin.getPluginContext(), pluginAppKey, hostAppKey, channel, packageName, pluginName, versionName, versionCode, callback, this.debugEnabled, debug);
            } catch (Exception e) {
            }
            return this;
        }
    }

    public final void sendEvent(String key) {
        try {
            if (this.tracker != null) {
                this.tracker.send(key, "A", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void sendEventWithParams(String key, Map<String, String> eventParams) {
        try {
            if (this.tracker != null) {
                this.tracker.send(key, "A", eventParams);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
