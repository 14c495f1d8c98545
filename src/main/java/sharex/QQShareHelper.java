/*
 * Sends shares to QQ and Qzone through a lazily created QQClient, and routes every SDK result into
 * one shared listener. shareToQQ and shareToQZone first check that the QQ package is installed,
 * then build a Bundle of SDK keys according to the share type and hand it to the client or to
 * QZoneSharer with qqListener. The host activity must forward its results to onActivityResult so
 * the SDK can deliver them to qqListener. Each listener callback shows a toast, pops the caller's
 * ShareListener from ShareApplication.shareIntent, reports a result code and finishes the share
 * activity.
 */
package sharex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.qh.mse.share.R;
import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;

import java.io.File;
import java.util.ArrayList;

public final class QQShareHelper {

    /**
     * initialized, initLock and qqClient together guard creating the client once in getTencent.
     */
    private static Boolean initialized = false;

    private static Object initLock = new Object();

    private static QQClient qqClient;

    /**
     * Must be set before the first getTencent call, because the client is created only once with
     * this value.
     */
    public static String appId;

    /**
     * Result codes: 100 success, 101 error, 105 cancel. Each callback removes the ShareListener
     * from the intent, so a later callback finds null and skips notifying it.
     */
    public static QQUiListener qqListener = new QQUiListener() {
        @Override
        public final void onComplete(Object response) {
            ToastUtils.getInstance().showToastText(ShareApplication.getInstance(), "分享成功");
            ShareListener listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent, ShareIntentData.listenerKey, true);
            if (listener != null) {
                listener.onResult(100, 1001, "QQ分享成功", null);
            }
            ShareUtil.onShareResult(100, "QQ");
            QQShareHelper.sendShareResultBroadcast(ShareApplication.getInstance(), 100);
            // Closes the share activity if it is still open, so the flow ends the same way
            // whatever the outcome.
            if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                ShareApplication.shareMainActivity.finish();
            }
        }

        @Override
        public final void onError(QQUiError err) {
            LogUtil.debug("QQShareHelper==", "errorCode = " + err.errorCode);
            LogUtil.debug("QQShareHelper==", "errorDetail = " + err.errorDetail);
            LogUtil.debug("QQShareHelper==", "errorMessage = " + err.errorMessage);
            ToastUtils.getInstance().showToastText(ShareApplication.getInstance(), "分享失败");
            ShareListener listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent, ShareIntentData.listenerKey, true);
            if (listener != null) {
                listener.onResult(101, 1001, "QQ分享失败", null);
            }
            QQShareHelper.sendShareResultBroadcast(ShareApplication.getInstance(), 101);
            ShareUtil.onShareResult(101, "QQ");
            if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                ShareApplication.shareMainActivity.finish();
            }
        }

        @Override
        public final void onCancel() {
            LogUtil.debug("QQShareHelper==", "IUiListener--cancel--QQ");
            ToastUtils.getInstance().showToastText(ShareApplication.getInstance(), "分享取消");
            ShareListener listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent, ShareIntentData.listenerKey, true);
            if (listener != null) {
                listener.onResult(105, 1001, "QQ分享取消", null);
            }
            ShareUtil.onShareResult(105, "QQ");
            QQShareHelper.sendShareResultBroadcast(ShareApplication.getInstance(), 105);
            if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                ShareApplication.shareMainActivity.finish();
            }
        }
    };

    /**
     * Passes qqListener as the listener, so results coming back through the activity reach the
     * same callbacks as direct shares.
     */
    public static final void onActivityResult(int reqCode, int resultCode, Intent data) {
        QQUiListener uiListener = qqListener;
        StringBuilder sb = new StringBuilder();
        sb.append("onActivityResultData() reqcode = ").append(reqCode).append(", resultcode = ").append(resultCode).append(", data = null ? " + (data == null) + ", listener = null ? " + (uiListener == null));
        SdkLog.info("openSDK_LOG.Tencent", sb.toString());
        QQListenerManager.getInstance().onActivityResult(reqCode, resultCode, data, uiListener);
    }

    /**
     * The action and the extra key are the same string; the extra holds the 100/101/105 result
     * code. Any failure to send is ignored.
     */
    public static void sendShareResultBroadcast(Context context, int result) {
        Intent intent = new Intent("com.qihoo.browser.qq_share_result");
        intent.putExtra("com.qihoo.browser.qq_share_result", result);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    public static boolean isQQVersionSupported(Context context) {
        // A result of zero or more means the installed QQ is at least version 4.2.0.
        return QQVersionUtil.compareQQVersion(context, "4.2.0") >= 0;
    }

    /**
     * The context must be an Activity because it is cast without a check. Returns true only when
     * the request was handed to the SDK.
     */
    public static boolean shareToQQ(Context context, ShareData shareInfo) {
        if (!PackageChecker.INSTANCE.isPackageInstalled(context, "com.tencent.mobileqq")) {
            ToastUtils.getInstance().showToastById(context, R.string.no_install_qq);
            return false;
        }
        Activity activity = (Activity) context;
        String title = shareInfo.title;
        String content = shareInfo.content;
        String targetUrl = shareInfo.url;
        String path = shareInfo.imgPath;
        int shareType = shareInfo.type;
        // Returns false if the client could not be created.
        if (getTencent(activity) == null) {
            return false;
        }
        if (TextUtils.isEmpty(title)) {
            title = activity.getString(R.string.share_app_name);
        }
        Bundle bundle = new Bundle();
        bundle.putString("appName", activity.getResources().getString(R.string.share_app_name));
        // Types 1 and 16 send a local image (req_type 5). Type 8 sends a link card (req_type 1).
        // Type 4 sends plain text straight to the QQ app. Any other type returns false.
        switch (shareType) {
            case 1: {
                bundle.putInt("req_type", 5);
                bundle.putString("imageLocalUrl", path);
                break;
            }
            case 8: {
                bundle.putInt("req_type", 1);
                if (path == null) {
                    bundle.putString("title", title);
                    // Clears the summary when it repeats the title, so the card does not show the
                    // same text twice.
                    if (!TextUtils.isEmpty(title) && title.equals(content)) {
                        content = "";
                    }
                } else {
                    // Paths inside the app's private files directory go under imageLocalUrl;
                    // anything else goes under imageUrl.
                    bundle.putString(path.contains("/data/data/com.qihoo.browser/files") ? "imageLocalUrl" : "imageUrl", path);
                    bundle.putString("title", title);
                    if (!TextUtils.isEmpty(title) && title.equals(content)) {
                        content = "";
                    }
                }
                bundle.putString("summary", content);
                bundle.putString("targetUrl", targetUrl);
                break;
            }
            case 16: {
                bundle.putInt("req_type", 5);
                bundle.putString("imageLocalUrl", path);
                break;
            }
            case 4: {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setType("text/plain");
                Intent share = intent.setPackage("com.tencent.mobileqq");
                Intent chooser = Intent.createChooser(share, activity.getResources().getString(R.string.share_total_name));
                // Text shares skip the SDK, so qqListener gets no callback for them, and the
                // method reports false.
                activity.startActivity(share);
                return false;
            }
            default: {
                return false;
            }
        }
        getTencent(activity).shareToQQ(activity, bundle, qqListener);
        return true;
    }

    /**
     * initialized is set before the client is built, so if createInstance throws, later calls
     * return null without trying again. It uses the application context, or ShareApplication's
     * instance when the context is null.
     */
    private static QQClient getTencent(Context context) {
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    initialized = true;
                    try {
                        Log.e("aaa", "QQkey：" + appId);
                        qqClient = QQClient.createInstance(appId, context != null ? context.getApplicationContext() : ShareApplication.getInstance());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return qqClient;
    }

    /**
     * Same install check and client lookup as shareToQQ. Types 1, 4 and 8 all become a Qzone link
     * share.
     */
    public static boolean shareToQZone(Context context, ShareData shareInfo) {
        if (!PackageChecker.INSTANCE.isPackageInstalled(context, "com.tencent.mobileqq")) {
            ToastUtils.getInstance().showToastById(context, R.string.no_install_qq);
            return false;
        }
        Activity activity = (Activity) context;
        String title = shareInfo.title;
        String content = shareInfo.content;
        String targetUrl = shareInfo.url;
        String path = shareInfo.imgPath;
        int shareType = shareInfo.type;
        if (getTencent(activity) == null) {
            return false;
        }
        LogUtil.debug("QQShareHelper==", "shareQZone title=" + title);
        LogUtil.debug("QQShareHelper==", "shareQZone content=" + content);
        LogUtil.debug("QQShareHelper==", "shareQZone url=" + targetUrl);
        LogUtil.debug("QQShareHelper==", "shareQZone path=" + path);
        LogUtil.debug("QQShareHelper==", "shareQZone shareType=" + shareType);
        Bundle bundle = new Bundle();
        bundle.putString("appName", activity.getResources().getString(R.string.share_app_name));
        switch (shareType) {
            case 1:
            case 4:
            case 8: {
                break;
            }
            // With a path, type 16 is sent as a QQ image share with the extra cflag set, instead
            // of through QZoneSharer.
            case 16: {
                if (!TextUtils.isEmpty(path)) {
                    Bundle params = new Bundle();
                    params.putString("imageLocalUrl", path);
                    params.putInt("req_type", 5);
                    params.putInt("cflag", 1);
                    getTencent(activity).shareToQQ(activity, params, qqListener);
                    return true;
                }
                // Without an image the picture share falls back to a link share
                break;
            }
            default: {
                return false;
            }
        }
        // Link share: the summary is added only when it is non-empty, and default resources fill
        // in a missing title or URL.
        bundle.putInt("req_type", 1);
        if (!TextUtils.isEmpty(content)) {
            bundle.putString("summary", content);
        }
        bundle.putString("title", TextUtils.isEmpty(title) ? activity.getResources().getString(R.string.share_title_default) : title);
        if (!TextUtils.isEmpty(targetUrl)) {
            bundle.putString("targetUrl", targetUrl);
        } else {
            bundle.putString("targetUrl", activity.getResources().getString(R.string.browser_web_url));
        }
        ArrayList<String> imgValue = new ArrayList<>();
        // With no image, a bundled banner is written once to share_home_img.jpg in the app's files
        // directory and reused on later calls.
        if (TextUtils.isEmpty(path)) {
            File homeImgFile = activity.getFileStreamPath("share_home_img.jpg");
            if (!homeImgFile.exists()) {
                ImageUtils.saveBitmap(activity, "share_home_img.jpg", BitmapFactory.decodeResource(activity.getResources(), R.mipmap.share_app_banner2));
            }
            path = homeImgFile.getAbsolutePath();
        }
        imgValue.add(path);
        // Qzone takes its images as a list under imageUrl, even though there is a single path.
        bundle.putStringArrayList("imageUrl", imgValue);
        QQClient client = getTencent(activity);
        QQUiListener listener = qqListener;
        SdkLog.info("openSDK_LOG.Tencent", "shareToQzone()");
        // QZoneSharer is built from the client's auth token, so it depends on getTencent having
        // returned a client.
        new QZoneSharer(client.auth.token).shareToQzone(activity, bundle, listener);
        return true;
    }
}
