package com.qihoo.browser.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.qihoo.browser.host.HostServices;
import com.qihoo.browser.plugin.aidl.entity.ShareInfo;
import com.qihoo.browser.plugin.aidl.entity.ShareListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sharex.AppEnvironment;
import sharex.EventTracker;
import sharex.FileUriHelper;
import sharex.HostProvider;
import sharex.ShareCacheDir;
import sharex.ShareIntentData;
import sharex.ShareSessions;
import sharex.ShareUtil;
import sharex.ThemeProxy;
import sharex.ThemedDialog;
import sharex.WeChatShareHelper;

/**
 * Plays the browser host under Robolectric: grants the storage permission, registers other apps
 * as installed, puts a recording ShareListener under ShareApplication.shareIntent and starts a
 * share through ShareUtil.startShare and ShareMainActivity, as the host does. Each new host
 * starts from a clean plug-in: see reset().
 */
public final class TestHost {

    public static final String WECHAT = "com.tencent.mm";
    public static final String QQ = "com.tencent.mobileqq";
    public static final String WEIBO = "com.sina.weibo";
    public static final String WHATSAPP = "com.whatsapp";
    /** The popup counts only com.android.mms (or an android.*.messaging package) as an SMS app. */
    public static final String SMS = "com.android.mms";

    /** Every call the listener got, as "onResult(100,6,msg)" or "onClick(id,true)". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public final Application app = RuntimeEnvironment.getApplication();

    public TestHost() {
        reset();
    }

    /**
     * Static state that outlives a Robolectric test in one JVM: the share flags, popup keys and
     * sessions, sent events, the host's services, and what was cached with an earlier test's
     * application (WeChat SDK, file helper, folders, preferences).
     */
    public static void reset() {
        ShareUtil.shouldFinishActivity = true;
        ShareUtil.iconSharing = false;
        ShareUtil.screenshotSharing = false;
        ShareUtil.shareInProgress = false;
        ShareSessions.sessions.clear();
        EventTracker.clearSentEvents();
        HostServices.unregister();
        try {
            ((java.util.Set<?>) field(ThemedDialog.class, "shownKeys").get(null)).clear();
            field(HostProvider.class, "theme").set(HostProvider.getInstance(), new ThemeProxy());
            field(WeChatShareHelper.class, "wxApi").set(null, null);
            field(FileUriHelper.class, "instance").set(null, null);
            field(AppEnvironment.class, "downloadDirPath").set(null, null);
            field(AppEnvironment.class, "tempPicDirPath").set(null, null);
            field(ShareCacheDir.class, "preferences").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public TestHost grantStorage() {
        shadowOf(app).grantPermissions(ShareUtil.WRITE_STORAGE_PERMISSION);
        return this;
    }

    /** Registers an app whose activity answers SEND (and, for the SMS app, SENDTO smsto:). */
    public TestHost installVersion(String pkg, String versionName) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = true;
        pm.installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(component);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(component, send);
        if (SMS.equals(pkg)) {
            IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
            sendTo.addCategory(Intent.CATEGORY_DEFAULT);
            sendTo.addDataScheme("smsto");
            pm.addIntentFilterForActivity(component, sendTo);
        }
        return this;
    }

    public TestHost install(String... pkgs) {
        for (String pkg : pkgs) {
            installVersion(pkg, "9.0.0");
        }
        return this;
    }

    /** A fresh host intent for each share, carrying the recording listener. */
    public TestHost listen() {
        ShareApplication.shareIntent = new Intent();
        ShareIntentData.put(ShareApplication.shareIntent, ShareIntentData.listenerKey, new ShareListener() {
            @Override
            public void onResult(int result, int channel, String msg, Bundle extra) {
                calls.add("onResult(" + result + "," + channel + "," + msg + ")");
            }

            @Override
            public void onClick(int viewId, boolean flag) {
                calls.add("onClick(" + viewId + "," + flag + ")");
            }
        });
        return this;
    }

    public static ShareInfo info(int type, String title, String content, String url, String imgPath) {
        ShareInfo info = new ShareInfo();
        info.mShareType = type;
        info.mTitle = title;
        info.mContent = content;
        info.mUrl = url;
        info.mImgPath = imgPath;
        return info;
    }

    /** Calls startShare as the host does and runs the ShareMainActivity it starts. */
    public ActivityController<ShareMainActivity> share(ShareInfo info, ArrayList<String> tags, int channel,
                                                       boolean showDialog, Map extras) {
        ShareUtil.startShare(app, info, tags, channel, showDialog, extras);
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<ShareMainActivity> controller =
                Robolectric.buildActivity(ShareMainActivity.class, started).setup();
        idle();
        return controller;
    }

    public ActivityController<ShareMainActivity> share(ShareInfo info, int channel) {
        return share(info, null, channel, false, null);
    }

    /**
     * The host's binder as a plug-in of another class loader sees it: no local interface, so the
     * plug-in's Proxy parcels every call, which reaches the binder through transact.
     */
    public static android.os.IBinder remote(final android.os.IBinder binder) {
        return new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                    throws android.os.RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Registers WeChat as its SDK finds it: the entry activity it is sent to and, in its meta-data,
     * the SDK level it supports (below 0x21020001 is too old for Moments). The plug-in's INTERNET
     * request is taken out of the package manager's record, so the SDK skips its share-rule
     * request to WeChat's server (the loader's okhttp does not ask).
     */
    public TestHost installWeChat(int supportApi) {
        install(WECHAT);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ApplicationInfo wechat = pm.getInternalMutablePackageInfo(WECHAT).applicationInfo;
        wechat.metaData = new Bundle();
        wechat.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        pm.addActivityIfNotPresent(new ComponentName(WECHAT, "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
        PackageInfo self = pm.getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(java.util.Arrays.asList(self.requestedPermissions));
        requested.remove("android.permission.INTERNET");
        self.requestedPermissions = requested.toArray(new String[0]);
        return this;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done holds, sleeping 10 ms between tries so pool threads can
     * hand work over; gives up after about 10 s. Returns whether done held.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier done) {
        return idleUntil(0, done);
    }

    /** As idleUntil(done), but each try also moves the main looper's clock on by stepMillis. */
    public static boolean idleUntil(long stepMillis, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMillis));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
