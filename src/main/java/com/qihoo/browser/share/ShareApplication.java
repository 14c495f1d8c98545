/*
 * Sets up the plug-in process. onCreate stores the singleton, registers LifecycleTracker and a
 * callback that tracks the resumed activity, then starts StatsTracker with the host's key, this
 * app's key and the host's log switch. The static shareIntent and shareMainActivity are
 * process-wide state shared with the share activities.
 */
package com.qihoo.browser.share;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import sharex.HostProvider;
import sharex.LifecycleTracker;
import sharex.StatsTracker;

/**
 * The plug-in's Application. The host puts its ShareListener under shareIntent with
 * ShareIntentData.put before it calls ShareUtil.startShare.
 */
public class ShareApplication extends Application {

    /**
     * Passed to StatsTracker.init as the app key, after the host's own statistics key.
     */
    private static String qdasAppKey = "YOUR_QDAS_APP_KEY";

    /**
     * Null until onCreate runs, so getInstance must not be relied on before the Application is
     * created.
     */
    private static ShareApplication instance;

    /**
     * One Intent for the whole process, used as a keyed store through ShareIntentData;
     * WBShareActivity removes the listener from it once it has a result.
     */
    public static Intent shareIntent = new Intent();

    /**
     * Set by ShareMainActivity.onCreate and cleared by its onDestroy only while it still points at
     * that same instance.
     */
    public static Activity shareMainActivity;

    private Activity currentActivity;

    public static ShareApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(LifecycleTracker.INSTANCE);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check keeps a late pause of an older activity from clearing a newer
                // one that has already resumed.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        HostProvider host = HostProvider.getInstance();
        StatsTracker.getInstance().init(host.getHostQdasKey(), qdasAppKey, host.isHostLogEnable());
    }

    /**
     * The resumed activity, or null when none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
