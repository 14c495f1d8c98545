/*
 * Holds static entry points and shared flags for sharing. startShare copies a ShareInfo into a
 * ShareData and launches ShareMainActivity with it inside a bundle. handleShareIntent later
 * unpacks that bundle and routes on its flags channel to the screenshot dialog, the chooser popup
 * or a single share helper. The static flags are set by the dialogs and by this class, then read
 * back in onShareResult and in dismiss, so they act as process-wide state between a share call and
 * its result.
 */
package sharex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;
import com.qihoo.browser.plugin.aidl.entity.ShareInfo;
import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;
import com.qihoo.browser.share.ShareMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sharing tools
 *
 */

public final class ShareUtil {

    public static String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static String weixinAppId = "YOUR_WECHAT_APP_ID";
    private static String qqAppId = "YOUR_QQ_APP_ID";
    private static String weiboAppId = "YOUR_WEIBO_APP_KEY";

    public static boolean shareInProgress = false;
    public static Boolean screenshotSharing = false;
    public static Boolean iconSharing = false;
    /**
     * Cleared only after a successful QQ or QZone share, which keeps the host activity open;
     * handleShareIntent resets it to true after each direct share.
     */
    public static boolean shouldFinishActivity = true;

    /**
     * Screenshot mode is checked first, then icon mode, and only code 100 logs a success event
     * with the target name. The screenshot flag is cleared on any result, while the icon flag is
     * cleared only on code 100.
     */
    public static void onShareResult(int resultCode, String selected) {
        if (ShareUtil.screenshotSharing) {
            if (resultCode == 100) {
                ShareUtil.screenshotSharing = false;
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("from", selected);
                Common.getQdas().sendEventWithParams("ScreenShot_share_Success", hashMap);
            }
            ShareUtil.screenshotSharing = false;
        } else if (ShareUtil.iconSharing) {
            if (resultCode == 100) {
                ShareUtil.iconSharing = false;
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("from", selected);
                Common.getQdas().sendEventWithParams("Share_Icon_Success", hashMap);
            }
        }
    }

    /**
     * Share processing
     */
    public static void handleShareIntent(Context context, Intent intent) {
        //---------storage permission-checking start
        boolean storagePermission = hasPermission(context, ShareUtil.WRITE_STORAGE_PERMISSION);
        // Without storage write permission the user gets a toast, and the host activity finishes
        // before the intent is read at all.
        if (!storagePermission) {
            ToastUtils.getInstance().showToastById(context, R.string.no_permission);
            if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                ShareApplication.shareMainActivity.finish();
            }
            return;
        }
        //---------storage permission-checking -end

        if (intent == null) {
            return;
        }
        try {
            // Default app ids are filled in only when a helper has none, so a value set earlier is
            // kept.
            if (TextUtils.isEmpty(WeChatShareHelper.appId)) {
                WeChatShareHelper.appId = weixinAppId;
            }
            if (TextUtils.isEmpty(QQShareHelper.appId)) {
                QQShareHelper.appId = qqAppId;
            }
            if (TextUtils.isEmpty(WeiboShareHelper.appKey)) {
                WeiboShareHelper.appKey = weiboAppId;
            }

            Bundle data = intent.getBundleExtra("data");
            if (data != null) {
                // Read under the same bundle keys that startShare writes.
                ShareData shareData = (ShareData) data.getSerializable("shareInfo");
                LogUtil.error("aaa","url:" +shareData.url +"___content:" +shareData.content  + "___originurl：" +shareData.summary+ "___channel:" +shareData.flags+"___type:" +shareData.type +"___title:" +shareData.title  +"___path:" +shareData.imgPath);

                if (shareData != null) {
                    // Channel 7 needs a non-empty image path; without one, only a failure toast is
                    // shown.
                    if (shareData.flags == 7) { //partial screenshot
                        if (!TextUtils.isEmpty(shareData.imgPath)) {
                            ShareSessions.showSharePopDialog(context, shareData);                        } else {
                            ToastUtils.getInstance().showToastById(context, R.string.share_cut_fail);
                        }
                    } else if (shareData.flags == 0) { //System SMS Share
                        // Content and url are joined with no separator, so content "abc" and url
                        // "def" give the body "abcdef".
                        Intent smsIntent = new Intent(Intent.ACTION_SEND);
                        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String smsBody = shareData.content + shareData.url;
                        smsIntent.putExtra("sms_body", smsBody);
                        SharePopup sharePopup = ShareSessions.obtainSharePopup(context, smsIntent, shareData);
                        List<String> tags = shareData.tags;
                        // Tags name apps that the chooser popup hides.
                        if (tags != null && tags.size() > 0) {
                            sharePopup.hiddenShareApps.addAll(tags);
                        }
                        sharePopup.cutAvailable = shareData.showDialog; //Whether to show the shared picture
                        sharePopup.updateShareVisibility();
                        sharePopup.showOnce("ShareUtil_share");
                    } else if (shareData.flags != 0) { // Each share app processing
                        boolean success;//QQ and QZone need to perform after-action
                        switch (shareData.flags) {
                            case 1: // WeChat
                                WeChatShareHelper.shareToWeChatFriend(context, shareData);
                                break;
                            case 2: // Moments
                                WeChatShareHelper.shareToWeChatTimeline(context, shareData);
                                break;
                            case 3: // QQ
                                success = QQShareHelper.shareToQQ(context, shareData);
                                shouldFinishActivity = !success;
                                break;
                            case 4: // QZone
                                success = QQShareHelper.shareToQZone(context, shareData);
                                shouldFinishActivity = !success;
                                break;
                            case 5: // Weibo
                                WeiboShareHelper.shareToWeibo(context, shareData);
                                break;
                            case 6: {
                                ShareListener listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent,
                                        ShareIntentData.listenerKey, false);
                                Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
                                SharePopup.shareToWhatsApp(context, shareData, whatsAppIntent, listener);
                                break;
                            }
                            default:
                                break;
                        }
                        // After a direct share the activity finishes unless QQ or QZone succeeded,
                        // and the flag is then reset to true for the next share.
                        if (shouldFinishActivity && ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                            ShareApplication.shareMainActivity.finish();
                        }
                        shouldFinishActivity = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here, including a failed cast of the serialized object, is printed and
            // swallowed, and this handler does not finish the activity.
            e.printStackTrace();
        }
    }

    /**
     * ShareInfo's original URL goes into summary, its rate-dialog flag into pinned, and the
     * channel into flags, which handleShareIntent switches on. FLAG_ACTIVITY_NEW_TASK allows the
     * start from a context that is not an activity.
     */
    public static void startShare(Context context, ShareInfo info, ArrayList<String> tags, int channel, boolean showDialog, Map extras) {
        ShareData shareData = new ShareData();
        shareData.content = info.mContent;
        shareData.imgPath = info.mImgPath;
        shareData.summary = info.mOriginalUrl;
        shareData.source = info.mShareOriginal;
        shareData.title = info.mTitle;
        shareData.type = info.mShareType;
        shareData.url = info.mUrl;
        shareData.pinned = info.mRateDialog;

        //channel
        shareData.flags = channel;
        shareData.showDialog = showDialog;
        shareData.tags = tags;
        shareData.extras = extras;

        Intent shareIntent = new Intent(context, ShareMainActivity.class);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle data = new Bundle();
        data.putSerializable("shareInfo", shareData);
        shareIntent.putExtra("data", data);
        context.startActivity(shareIntent);
    }

    /**
     * CutSharePopup sets this to true just before calling a share helper, which arms the logging
     * in onShareResult.
     */
    public static void setScreenshotSharing(Boolean sharing) {
        ShareUtil.screenshotSharing = sharing;
    }


    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also accepts the calling process's grant while an IPC is
        // being handled.
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static void setIconSharing(Boolean sharing) {
        ShareUtil.iconSharing = sharing;
    }
}
