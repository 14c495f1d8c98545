/*
 * Shows a share-sheet dialog with one icon per share channel, hides icons whose apps are missing,
 * frozen or listed in hiddenShareApps, and turns a click into a share intent or a helper call. The
 * constructor inflates the layout, wires every icon to onClick, runs updateShareVisibility and
 * forces applyTheme, while show re-themes only when night mode has changed. onClick rewrites the
 * ShareData url for news links, dispatches by view id, reports to the ShareListener and the event
 * tracker, and then dismisses. The static helpers buildShareIntent, buildSmsIntent and
 * queryShareTargets turn ShareData into ACTION_SEND intents, some aimed at an explicit component.
 * ShareUtil.shouldFinishActivity is shared state: click handlers clear it to keep the host
 * activity open, and dismiss reads it and then resets it to true.
 */
package sharex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;
import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves all ten icons, so each icon is told apart only by its view id.
 */
public final class SharePopup extends DefaultThemedDialog implements View.OnClickListener {

    private View contentView;
    /**
     * Base intent that buildShareIntent copies for the more and WhatsApp paths and that
     * buildSmsIntent uses to look up a messaging activity. Its action and other settings carry
     * over to those copies.
     */
    public Intent intent;
    private Context dialogContext;
    /**
     * onClick changes url, title and content in place, so any later use of this object sees those
     * changes.
     */
    public ShareData shareInfo;
    private ShareCallback callback;
    /**
     * Read from ShareIntentData in the constructor. Every call on it in this class is
     * null-checked, so the dialog also works without a listener.
     */
    private ShareListener listener;

    private TextView cutView;
    private TextView weixinView;
    private TextView pengyouquanView;
    private TextView weiboView;
    private TextView qzoneView;
    private TextView qqView;
    private TextView whatsappView;
    private TextView messageView;
    private TextView copyLinkView;
    private TextView moreView;

    /**
     * Defaults to false, which makes setupCutVisibility hide the cut icon. To show the icon, set
     * this after construction and then call updateShareVisibility again.
     */
    boolean cutAvailable = false;
    /**
     * Holds the last applied theme, so show can skip re-theming when the mode is unchanged.
     */
    private boolean isNightMode = false;

    /**
     * Set by onClick before it dispatches. dismiss sends the cancel result only while this is
     * still false.
     */
    private boolean clicked = false;
    /**
     * True only while the more branch of onClick runs, so listener.onClick receives false for that
     * icon. It is reset before onClick finishes.
     */
    private boolean moreClicked = false;

    /**
     * Packages whose icons updateShareVisibility hides whatever their install state is. The list
     * starts empty when the constructor runs, so added entries take effect only on a later
     * updateShareVisibility call.
     */
    List<String> hiddenShareApps = new ArrayList<>();

    public static final String[] sharePackages = new String[]{"com.tencent.pengyouquan", "com.tencent.mm","com.sina.weibo","com.sina.weibog3","com.sina.mfweibo","com.qzone","com.tencent.mobileqq","com.whatsapp","com.android.mms"};
    /**
     * Candidate packages for queryShareTargets and isSharePackage. It has eight entries and lacks
     * one package that sharePackages contains.
     */
    private static final String[] knownSharePackages = new String[]{"com.tencent.pengyouquan", "com.tencent.mm","com.sina.weibo","com.sina.weibog3","com.qzone","com.tencent.mobileqq","com.whatsapp","com.android.mms"};

    /**
     * Pairs a resolved activity with the intent it belongs to. Its identity comes from key alone.
     */
    public static final class ShareTarget {
        public int key;
        public Intent intent;
        public ResolveInfo resolveInfo;
        public boolean matched;

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o == null) {
                return false;
            } else if (this.getClass() != o.getClass()) {
                return false;
            } else {
                ShareTarget t = (ShareTarget) o;
                // Only key is compared, so two targets with different intents or activities but
                // the same key are equal.
                return this.key == t.key;
            }
        }

        @Override
        public final int hashCode() {
            // Depends on key only, which keeps it consistent with equals. For example, key 5 gives
            // 36.
            return 31 + this.key;
        }
    }

    public SharePopup(Context context, Intent intent, ShareData shareInfo) {
        super(context);
        this.shareInfo = shareInfo;
        this.dialogContext = context;
        this.intent = intent;
        this.listener = (ShareListener) ShareIntentData.get(ShareApplication.shareIntent, ShareIntentData.listenerKey);

        // Every findViewById below relies on share_dialog2 containing all ten ids.
        contentView = LayoutInflater.from(dialogContext).inflate(R.layout.share_dialog2, null);
        setContentView(contentView);

        cutView = contentView.findViewById(R.id.share_cut);
        weixinView = contentView.findViewById(R.id.share_weixin);
        pengyouquanView = contentView.findViewById(R.id.share_pengyouquan);
        weiboView = contentView.findViewById(R.id.share_sina_weibo);
        qzoneView = contentView.findViewById(R.id.share_qq_zone);
        qqView = contentView.findViewById(R.id.share_qq_friends);
        whatsappView = contentView.findViewById(R.id.share_whatsapp);
        messageView = contentView.findViewById(R.id.share_message);
        // This is the message icon's only visibility rule, because updateShareVisibility never
        // touches this view.
        messageView.setVisibility(PackageUtils.hasSmsApp() ? View.VISIBLE : View.GONE);

        copyLinkView = contentView.findViewById(R.id.share_copy_link);
        moreView = contentView.findViewById(R.id.share_more);

        cutView.setOnClickListener(this);
        weixinView.setOnClickListener(this);
        pengyouquanView.setOnClickListener(this);
        weiboView.setOnClickListener(this);
        qzoneView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        whatsappView.setOnClickListener(this);
        messageView.setOnClickListener(this);
        copyLinkView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        // Hides icons for missing, frozen or hidden apps before the dialog is first shown.
        updateShareVisibility();
        // force is true because isNightMode starts false, so a day-mode apply would otherwise
        // return early and never set any colors.
        applyTheme(Common.getHost() != null && Common.getHost().isNightMode(), true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Sends shareInfo straight to the resolved com.whatsapp activity, bypassing a chooser. onClick
     * calls it, and because it is static it can be used without a dialog.
     */
    public static void shareToWhatsApp(Context context, ShareData shareInfo, Intent shareIntent, ShareListener listener) {
        if (!PackageChecker.isPackageInstalled(context, "com.whatsapp")) {
            ToastUtils.getInstance().showToastById(context, R.string.no_install_app);
            return;
        }
        // A frozen package returns silently, unlike the not-installed case, which shows a toast.
        if (AppEnvironment.isQihooDevice() && isFrozen("com.whatsapp", context)) {
            return;
        }
        // For news share links the url is rebuilt from summary with a channel tag; other urls are
        // kept as they are.
        if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
            shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "whatsapp");
        }
        try {
            Intent intent = buildShareIntent(shareIntent, shareInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Map<String, SharePopup.ShareTarget> targets = queryShareTargets(context, intent, null);
            SharePopup.ShareTarget target = targets.get("com.whatsapp");
            ActivityInfo ai = target.resolveInfo.activityInfo;
            // An explicit component makes startActivity open the resolved activity directly.
            intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
            context.startActivity(intent);
            // The success result (100, 6) is reported only after startActivity returns. Any
            // exception above skips it and is only printed.
            if (listener != null) {
                listener.onResult(100, 6, "whatsApp", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void show() {
        // force is false, so colors are reapplied only if the host's night mode changed since the
        // last apply.
        applyTheme(Common.getHost() != null && Common.getHost().isNightMode(), false);
        super.show();
    }

    private void applyTheme(boolean isNight, boolean force) {
        // Without force, an unchanged mode skips all the per-view work below.
        if (!force && isNightMode == isNight) {
            return;
        }
        isNightMode = isNight;
        if (isNight) {
            weixinView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            pengyouquanView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            weiboView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            qzoneView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            qqView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            whatsappView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));

            // Utility icons get their own night text color and, unlike the app icons, keep their
            // current alpha.
            cutView.setTextColor(dialogContext.getResources().getColor(R.color.g2_n));
            messageView.setTextColor(dialogContext.getResources().getColor(R.color.g2_n));
            copyLinkView.setTextColor(dialogContext.getResources().getColor(R.color.g2_n));
            moreView.setTextColor(dialogContext.getResources().getColor(R.color.g2_n));

            // App icons are dimmed to 0.4 alpha at night, and the day branch restores them to 1.
            weixinView.setAlpha(0.4f);
            pengyouquanView.setAlpha(0.4f);
            weiboView.setAlpha(0.4f);
            qzoneView.setAlpha(0.4f);
            qqView.setAlpha(0.4f);
            whatsappView.setAlpha(0.4f);

            weixinView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_weixin, R.color.g07_n), null, null);
            pengyouquanView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_pengyouquan, R.color.g07_n), null, null);
            weiboView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_weibo, R.color.g07_n), null, null);
            qzoneView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_space, R.color.g07_n), null, null);
            qqView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_qq, R.color.g07_n), null, null);
            whatsappView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_whatsapp, R.color.g07_n), null, null);
            cutView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_cut, R.color.g07_n), null, null);
            messageView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_message, R.color.g07_n), null, null);
            copyLinkView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_copy, R.color.g07_n), null, null);
            moreView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_more, R.color.g07_n), null, null);


            weixinView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            pengyouquanView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            weiboView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            qzoneView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            qqView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            whatsappView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            cutView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            messageView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            copyLinkView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));
            moreView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_n));

        } else {
            // One day color is read once and applied to all ten labels.
            final int textColorRes = dialogContext.getResources().getColor(R.color.g2_d);
            weixinView.setTextColor(textColorRes);
            pengyouquanView.setTextColor(textColorRes);
            weiboView.setTextColor(textColorRes);
            qzoneView.setTextColor(textColorRes);
            qqView.setTextColor(textColorRes);
            whatsappView.setTextColor(textColorRes);

            cutView.setTextColor(textColorRes);
            messageView.setTextColor(textColorRes);
            copyLinkView.setTextColor(textColorRes);
            moreView.setTextColor(textColorRes);

            weixinView.setAlpha(1f);
            pengyouquanView.setAlpha(1f);
            weiboView.setAlpha(1f);
            qzoneView.setAlpha(1f);
            qqView.setAlpha(1f);
            whatsappView.setAlpha(1f);

            weixinView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_weixin, R.color.g07_d), null, null);
            pengyouquanView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_pengyouquan, R.color.g07_d), null, null);
            weiboView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_weibo, R.color.g07_d), null, null);
            qzoneView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_space, R.color.g07_d), null, null);
            qqView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_qq, R.color.g07_d), null, null);
            whatsappView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_whatsapp, R.color.g07_d), null, null);
            cutView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_cut, R.color.g07_d), null, null);
            messageView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_message, R.color.g07_d), null, null);
            copyLinkView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_copy, R.color.g07_d), null, null);
            moreView.setCompoundDrawablesWithIntrinsicBounds(null, createIconBackground(R.mipmap.share_more, R.color.g07_d), null, null);


            weixinView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            pengyouquanView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            weiboView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            qzoneView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            qqView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            whatsappView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            cutView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            messageView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            copyLinkView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));
            moreView.setBackground(contentView.getResources().getDrawable(R.drawable.menu_item_press_bg_d));

        }
    }

    /**
     * Builds an icon drawable on a colored background via ShapeDrawables.createInsetDrawable.
     * Outer corner radii are zero and inner radii are 8dp converted to pixels for this context.
     */
    private Drawable createIconBackground(int iconRes, int bgColor) {
        int[] outerR = new int[]{0, 0, 0, 0};
        int radius = DensityUtils.dpToPx(dialogContext, 8.0f);
        int[] innerR = new int[]{radius, radius, radius, radius};
        return ShapeDrawables.createInsetDrawable(dialogContext, bgColor, iconRes, outerR, innerR);
    }

    @Override
    public final void dismiss() {
        // The cancel result (102) is sent only when no icon click reached the dispatch in onClick.
        if (!clicked && listener != null) {
            listener.onResult(102, 0, "弹窗取消", null);
        }
        // The host activity is finished only when the flag is still set and the activity exists
        // and is not already finishing.
        if (ShareUtil.shouldFinishActivity && ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
            ShareApplication.shareMainActivity.finish();
        }
        // Resetting the flag makes the next dismissal finish the activity again, unless a handler
        // clears it first.
        ShareUtil.shouldFinishActivity = true;
        super.dismiss();
    }

    @Override
    public final void onClick(View v) {

        // Without storage permission the click shows a toast, finishes the host activity and
        // returns before clicked is set and before dismiss, so the dialog itself is not dismissed
        // here.
        if (!ShareUtil.hasPermission(this.dialogContext, ShareUtil.WRITE_STORAGE_PERMISSION)) {
            ToastUtils.getInstance().showToastById(this.dialogContext, R.string.no_permission);

            if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
                ShareApplication.shareMainActivity.finish();
            }

            return;
        }
        if (callback != null && v != null) {
            switch (v.getId()) {
            }
        }
        // Set before dispatch, so the dismiss at the end never reports a cancel for a handled
        // click.
        this.clicked = true;
        if (v != null) {
            Intent baseIntent = this.intent;
            Context context = this.dialogContext;
            int id = v.getId();
            ShareData shareInfo = this.shareInfo;
            // channel name reported for news share urls
            String shareTo = "";
            // entry label reported with the icon click
            String from = null;
            // Receives only the from label, and stays empty for the cut and more icons.
            Map<String, String> counts = new HashMap<>();
            // Opens the cut popup only when an image path exists. The finish flag is cleared
            // either way, so dismiss leaves the host activity open.
            if (id == R.id.share_cut) {
                Common.getQdas().sendEvent("ScreenShotShare_Entrance_Onclick");
                if (!TextUtils.isEmpty(shareInfo.imgPath)) {
                    ShareSessions.showSharePopDialog(context, shareInfo);
                }
                ShareUtil.shouldFinishActivity = false;
            } else if (id == R.id.share_pengyouquan) {
                from = "Moments";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "weixintimeline";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "weixintimeline");
                }
                ShareUtil.setIconSharing(true);
                WeChatShareHelper.shareToWeChatTimeline(context, shareInfo);
            } else if (id == R.id.share_weixin) {
                from = "WeChat";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "weixinfriends";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "weixinfriends");
                }
                ShareUtil.setIconSharing(true);
                WeChatShareHelper.shareToWeChatFriend(context, shareInfo);
            } else if (id == R.id.share_sina_weibo) {
                from = "weibo";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "wei_bo";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "wei_bo");
                }
                // The tag goes on title, or on content when title is empty, changing shareInfo in
                // place. The qzone branch does the same.
                if (TextUtils.isEmpty(shareInfo.title)) {
                    shareInfo.content += "#示例浏览器#";
                } else {
                    shareInfo.title += "#示例浏览器#";
                }
                ShareUtil.setIconSharing(true);
                WeiboShareHelper.shareToWeibo(context, shareInfo);
            } else if (id == R.id.share_qq_zone) {
                from = "QZone";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "qzone";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "qzone");
                }

                if (TextUtils.isEmpty(shareInfo.title)) {
                    shareInfo.content += "#示例浏览器#";
                } else {
                    shareInfo.title += "#示例浏览器#";
                }
                ShareUtil.setIconSharing(true);
                // The host activity is finished on dismiss only when shareToQZone returns false.
                // The QQ branch below uses the same rule.
                ShareUtil.shouldFinishActivity = !QQShareHelper.shareToQZone(context, shareInfo);
            } else if (id == R.id.share_qq_friends) {
                from = "QQ";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "qq";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "qq");
                }
                ShareUtil.setIconSharing(true);
                ShareUtil.shouldFinishActivity = !QQShareHelper.shareToQQ(context, shareInfo);
            } else if (id == R.id.share_whatsapp) {
                from = "WhatsApp";
                // shareToWhatsApp does its own install and frozen checks, url rewrite and listener
                // result.
                shareToWhatsApp(context, shareInfo, baseIntent, this.listener);
            } else if (id == R.id.share_message) {
                from = "Message";
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "mms";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "mms");
                }
                try {
                    // A null url contributes an empty string, leaving only title and tag.
                    String message = shareInfo.title + "#示例浏览器#" + (shareInfo.url != null ? shareInfo.url : "");
                    Intent smsIntent = buildSmsIntent(context, baseIntent, message, shareInfo);
                    context.startActivity(smsIntent);
                } catch (Exception e) {
                    // Any failure to build or start the SMS intent is ignored, and the dialog
                    // still dismisses below.
                    ;
                }
            } else if (id == R.id.share_copy_link) {
                from = "Copy_Link";
                String link;
                // Type 16 shows the local_img_no_link toast and copies nothing.
                if (shareInfo.type == 16) {
                    Toast.makeText(this.dialogContext, R.string.local_img_no_link, Toast.LENGTH_SHORT).show();
                } else {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareTo = "copy_link";
                        shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "copy_link");
                    }
                    link = shareInfo.url;
                    if (!TextUtils.isEmpty(link)) {
                        // A fixed home link is swapped for a fixed download link before it is
                        // copied.
                        if ("http://browser.example".equals(link)) {
                            link = "http://download.example/browser/browser_setup.apk";
                        }

                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                        // The success toast below is shown whether or not a clipboard service was
                        // returned.
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText(null, link);

                            clipboard.setPrimaryClip(clip);
                        }
                        Toast.makeText(this.dialogContext, R.string.copy_link_toast, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this.dialogContext, R.string.text_no_link, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (id == R.id.share_more) {
                // Clearing the finish flag keeps the host activity alive for the more popup that
                // follows.
                this.moreClicked = true;
                ShareUtil.shouldFinishActivity = false;
                if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                    shareTo = "share_more";
                    shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "share_more");
                }
                Intent moreIntent = buildShareIntent(baseIntent, shareInfo);
                Common.getQdas().sendEvent("Share_More_Onclick");
                // The more popup gets the prepared intent, the pinned value and this dialog's
                // listener.
                ShareMorePopup morePopup = new ShareMorePopup(this.dialogContext, moreIntent, shareInfo.pinned, listener);
                // Showing is handed to Busy.INSTANCE.post instead of happening inline. showOnce
                // gets a fixed key string.
                Busy.INSTANCE.post(new Runnable() {
                    @Override
                    public void run() {
                        morePopup.showOnce("SharePop_showMorePop");
                    }
                });
            }
            // Cut and more leave from null, so only the app, message and copy-link icons send
            // Share_Icon_OnClick.
            if (from != null) {
                counts.put("from", from);
            }

            if (this.listener != null) {
                // The second argument is false only for the more icon, because moreClicked is
                // still true at this point.
                this.listener.onClick(id, !this.moreClicked);
            }

            this.moreClicked = false;
            if (!counts.isEmpty()) {

                Common.getQdas().sendEventWithParams("Share_Icon_OnClick", counts);
            }
            // Runs for news links rewritten above or for news_video sources. to is added only when
            // shareTo was set, and vtype depends on whether wifi is connected.
            if (!TextUtils.isEmpty(shareTo) || "news_video".equals(shareInfo.source)) {
                Map<String, String> arg = new HashMap<>();
                arg.put("url", shareInfo.summary);
                arg.put("act", "share");
                if (!TextUtils.isEmpty(shareTo)) {
                    arg.put("to", shareTo);
                }
                if ("news_video".equals(shareInfo.source)) {
                    final boolean isWifi = NetworkUtils.isWifiConnected(context);
                    arg.put("vtype", isWifi ? "video_wifi" : "video");
                }
            }
        }
        // Every click that passes the permission check ends here, with clicked already true.
        this.dismiss();
    }


    public interface ShareCallback {
    }



    /**
     * Picks an SMS handler by querying smsto: activities, preferring com.android.mms and then the
     * first result. If that handler is a messaging package, it switches to a messaging activity
     * that accepts the base intent. It then turns the result into an ACTION_SEND share intent
     * carrying sms_body.
     */
    private static Intent buildSmsIntent(Context context, Intent intent, String message, ShareData shareInfo) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        ActivityInfo resolveActivity = null;
        try {
            boolean found = false;

            ResolveInfo ri;
            Iterator<ResolveInfo> it = resInfo.iterator();
            while (it.hasNext()) {
                ri = it.next();
                LogUtil.debug("SharePop", "resolveInfo.activityInfo.applicationInfo.packageName=" + ri.activityInfo.applicationInfo.packageName);
                if ("com.android.mms".equals(ri.activityInfo.applicationInfo.packageName)) {
                    resolveActivity = ri.activityInfo;
                    found = true;
                    break;
                }
            }
            // With no com.android.mms handler, the first resolved activity is used.
            if (!found) {
                resolveActivity = resInfo.get(0).activityInfo;
            }
            ActivityInfo targetActivity;
            // prefer a messaging app that also handles the share intent
            if (!isMessagingPackage(resolveActivity.applicationInfo.packageName)
                    || (targetActivity = findMessagingActivity(context, intent)) == null) {
                // The resolved activity is kept when its package is not a messaging package or
                // when no messaging activity handles the base intent.
                targetActivity = resolveActivity;
            }
            sendIntent.setComponent(new ComponentName(targetActivity.applicationInfo.packageName, targetActivity.name));
        } catch (Exception e) {
            // Any failure in the lookup leaves sendIntent without a component, so the system
            // chooses the handler.
            e.printStackTrace();
        }
        // The action switches to ACTION_SEND after the lookup. buildShareIntent's setType also
        // clears the smsto: data copied from sendIntent, because Intent.setType drops any data.
        sendIntent.setAction(Intent.ACTION_SEND);
        Intent result = buildShareIntent(sendIntent, shareInfo);
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // sms_body carries the text built in onClick, alongside the EXTRA_TEXT that
        // buildShareIntent adds.
        result.putExtra("sms_body", message);
        return result;
    }

    /**
     * Copies the given intent and fills EXTRA_STREAM, EXTRA_TEXT and a MIME type from shareInfo,
     * choosing an image share or a text share.
     */
    private static Intent buildShareIntent(Intent shareIntent, ShareData shareInfo) {
        if (shareInfo == null) {
            // A null shareInfo returns the caller's intent itself, not a copy.
            return shareIntent;
        }

        Intent intent = new Intent(shareIntent);
        final String imgUrl = shareInfo.imgPath;
        Uri uri = FileUriHelper.getInstance(ShareApplication.getInstance()).getFileUri(imgUrl, intent);
        String type;
        // The image branch needs both a file uri for imgPath and type 1 or 16; otherwise the
        // intent is text only.
        if (uri != null && (shareInfo.type == 1 || shareInfo.type == 16)) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, shareInfo.title + "#示例浏览器#" + shareInfo.url);
            type = "image/*";
        } else {
            // Removes any stream inherited from the base intent, so a text share carries no
            // attachment.
            intent.removeExtra(Intent.EXTRA_STREAM);
            StringBuilder sb = new StringBuilder();
            // Title wins over content. For example, title T with url u gives T, then the tag, then
            // a space and u, while content alone gives only the content.
            if (!TextUtils.isEmpty(shareInfo.title)) {
                sb.append(shareInfo.title).append("#示例浏览器#");
            }else if(!TextUtils.isEmpty(shareInfo.content)){
                sb.append(shareInfo.content);
            }
            // The url is appended only if the text does not already contain it. For example,
            // content "see u" with url u stays "see u".
            if (!TextUtils.isEmpty(shareInfo.url) && sb.indexOf(shareInfo.url) == -1) {
                sb.append(" ");
                sb.append(shareInfo.url);
            }
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
            type = "text/plain";
        }
        intent.setType(type);
        return intent;
    }

    // Maps each known share package to the first activity resolved for it.
    private static Map<String, ShareTarget> queryShareTargets(Context context, Intent shareIntent, List<ResolveInfo> excludes) {
        PackageManager packageManager = context.getPackageManager();
        // newIntent, with its component cleared, is attached to every target, while the query
        // itself uses shareIntent as given.
        Intent newIntent = new Intent(shareIntent);
        newIntent.setComponent(null);
        List<ResolveInfo> infos;

        try {
            infos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        } catch (Exception e) {
            e.printStackTrace();
            // If the query throws, the third argument becomes the candidate list; null then yields
            // an empty result.
            infos = excludes;
        }

        Map<String, ShareTarget> map;
        int i;
        ShareTarget target;
        ResolveInfo info;
        ShareTarget knownTarget;
        map = new LinkedHashMap<>();
        // Pre-seeds one target per known package, so the map lookup below returns non-null for
        // every known package.
        for (i = 0; i < knownSharePackages.length; i++) {
            target = new ShareTarget();
            target.intent = newIntent;
            map.put(knownSharePackages[i], target);
        }
        Map<String, ShareTarget> result = new HashMap<>();
        if (infos != null && infos.size() > 0) {
            int size = infos.size();
            for (i = 0; i < size; ++i) {
                info = infos.get(i);
                knownTarget = map.get(info.activityInfo.packageName);
                // This check guards the lookup above, because packages outside knownSharePackages
                // have no entry in map.
                if (isSharePackage(info.activityInfo.packageName)) {
                    // matched keeps the first resolved activity per package. Later activities from
                    // the same package are ignored, and only matched packages reach result.
                    if (!knownTarget.matched) {
                        knownTarget.resolveInfo = info;
                        knownTarget.matched = true;
                        result.put(info.activityInfo.packageName, knownTarget);
                    }
                }
            }
        }


        return result;
    }

    /**
     * Exact, case-sensitive match against knownSharePackages, unlike the case-insensitive match in
     * isFrozen.
     */
    private static boolean isSharePackage(String packageName) {
        for (int i = 0; i < knownSharePackages.length; i++) {
            if (knownSharePackages[i].equals(packageName))
                return true;
        }
        return false;

    }

    // Checks whether the launcher's freezer list contains the package.
    public static boolean isFrozen(String packageName, Context context) {
        // The guard repeats the callers' isQihooDevice check, so a direct call also returns false
        // on other devices.
        if (!AppEnvironment.isQihooDevice()) {
            return false;
        }
        try {
            // Asks a launcher content provider for its freezer list through ContentResolver.call.
            // A null bundle, a missing list or any exception all end in false.
            final Bundle bundle = context
                    .getContentResolver()
                    .call(Uri.parse("content://com.yulong.android.launcher3.InterfaceProvider"),
                            "getFreezerList",
                            null,
                            null);
            if (bundle != null) {
                ArrayList<String> list = bundle.getStringArrayList("freezerList");
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        // Matching ignores case, so a list entry in different case still counts as
                        // frozen.
                        if (packageName.equalsIgnoreCase(list.get(i)))
                            return true;
                    }
                }
                if (list != null)
                    LogUtil.debug("SharePop", "getFreezerList, size = " + list.size());
            }

        } catch (Exception e) {
            LogUtil.debug("SharePop", e.toString());
        }
        return false;
    }

    /**
     * Returns the first activity resolving shareIntent whose package passes isMessagingPackage. It
     * returns null for a null context, a null intent or no match.
     */
    private static ActivityInfo findMessagingActivity(Context context, Intent shareIntent) {
        if (context != null) {
            if (shareIntent == null) {
                return null;
            }
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo resolveInfo : resolvedActivities) {
                if (isMessagingPackage(resolveInfo.activityInfo.applicationInfo.packageName)) {
                    return resolveInfo.activityInfo;
                }
            }
            return null;
        }
        return null;
    }

    private static boolean isMessagingPackage(String packageName) {
        // Both substrings must appear. For example, org.android.messaging passes, while
        // com.android.mms fails for lack of .messaging.
        return !TextUtils.isEmpty(packageName) && packageName.contains("android.") && packageName.contains(".messaging");
    }

    /**
     * Hides both the weixin and pengyouquan icons when com.tencent.mm is missing or frozen. It
     * never shows them again.
     */
    private void updateWeChatVisibility() {
        boolean wechatInstalled = PackageChecker.isPackageInstalled(this.dialogContext, "com.tencent.mm");
        boolean disabled = AppEnvironment.isQihooDevice() && isFrozen("com.tencent.mm", this.dialogContext);
        if (!wechatInstalled || disabled) {
            this.weixinView.setVisibility(View.GONE);
            this.pengyouquanView.setVisibility(View.GONE);
        }

    }

    /**
     * Only com.sina.weibo is checked, not the other weibo packages in sharePackages.
     */
    private void updateWeiboVisibility() {
        boolean weiboInstalled = PackageChecker.isPackageInstalled(this.dialogContext, "com.sina.weibo");
        boolean disabled = AppEnvironment.isQihooDevice() && isFrozen("com.sina.weibo", this.dialogContext);
        if (!weiboInstalled || disabled) {
            this.weiboView.setVisibility(View.GONE);
        }

    }

    /**
     * Hides the WhatsApp icon when com.whatsapp is missing or frozen, using the same rule as
     * shareToWhatsApp.
     */
    private void updateWhatsappVisibility() {
        boolean whatsappInstalled = PackageChecker.isPackageInstalled(this.dialogContext, "com.whatsapp");
        boolean disabled = AppEnvironment.isQihooDevice() && isFrozen("com.whatsapp", this.dialogContext);
        if (!whatsappInstalled || disabled) {
            this.whatsappView.setVisibility(View.GONE);
        }

    }

    /**
     * Hides both the qzone and QQ icons unless QQ is installed, its version is supported by
     * QQShareHelper and it is not frozen.
     */
    private void updateQqVisibility() {
        boolean qqInstalled = PackageUtils.isPackageInstalled(this.dialogContext, "com.tencent.mobileqq");
        boolean supportQqShare = QQShareHelper.isQQVersionSupported(this.dialogContext);
        // Frozen is checked only for the two Build.BRAND values, and isFrozen itself also requires
        // isQihooDevice, so both conditions must hold.
        boolean disabled = !Build.BRAND.equalsIgnoreCase("QiKU") && !Build.BRAND.equalsIgnoreCase("360") ? false
                : isFrozen("com.tencent.mobileqq", this.dialogContext);
        if (!qqInstalled || !supportQqShare || disabled) {
            this.qzoneView.setVisibility(View.GONE);
            this.qqView.setVisibility(View.GONE);
        }

    }

    /**
     * Applies the per-app install and frozen checks first, then the hiddenShareApps overrides.
     * Every step only hides icons, except the cut icon, which is decided asynchronously.
     */
    public final void updateShareVisibility() {
        this.updateWeChatVisibility();
        this.updateWeiboVisibility();
        this.updateWhatsappVisibility();
        this.setupCutVisibility();
        this.updateQqVisibility();

        if (this.hiddenShareApps.contains("com.tencent.mm")) {
            this.weixinView.setVisibility(View.GONE);
            this.pengyouquanView.setVisibility(View.GONE);
        }

        if (this.hiddenShareApps.contains("com.tencent.mobileqq")) {
            this.qzoneView.setVisibility(View.GONE);
            this.qqView.setVisibility(View.GONE);
        }

        if (this.hiddenShareApps.contains("com.sina.weibo")) {
            this.weiboView.setVisibility(View.GONE);
        }

        if (this.hiddenShareApps.contains("com.whatsapp")) {
            this.whatsappView.setVisibility(View.GONE);
        }
    }

    final void setupCutVisibility() {

        // With cutAvailable false the icon is hidden at once and no app check runs.
        if (!cutAvailable) {
            cutView.setVisibility(View.GONE);
            return;
        }

        // The answer comes through the listener, and the cut icon keeps its current visibility
        // until then.
        CutSharePopup.checkInstalledApps(new PackageChecker.ResultListener() {
            @Override
            public void onResult(Map<String, Boolean> result) {
                if (result != null) {
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        // Any installed app in the result shows the icon. A null result, or one
                        // with no true value, hides it.
                        if (entry.getValue()) {
                            cutView.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
                cutView.setVisibility(View.GONE);

            }
        });
    }
}
