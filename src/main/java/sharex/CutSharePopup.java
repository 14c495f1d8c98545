/*
 * Shows a dialog that previews a screenshot and offers buttons to share it to WeChat, Moments,
 * Weibo, QZone and QQ. The constructor inflates the dialog layout and a second offscreen image
 * layout, and themes the buttons for night or day. It then asks checkInstalledApps, on a
 * background task, which target apps are present, and hides the buttons for missing apps when that
 * result arrives. A button click schedules a job whose background step scales the screenshot,
 * renders the offscreen layout to a PNG temp file and stores its path in the shared ShareData. The
 * job's post-execute step then passes that data to the chosen share helper and logs an event. The
 * dialog dismisses itself right after scheduling the job, and dismissal may also finish
 * ShareApplication's main activity, depending on ShareUtil.shouldFinishActivity.
 */
package sharex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;
import com.qihoo.browser.share.ShareApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Share Screenshot Dialog
 */

public final class CutSharePopup extends DefaultThemedDialog implements View.OnClickListener {
    /**
     * Screenshot passed to the constructor. The click job may replace it with an upscaled copy, so
     * every later click and preview reads the scaled version.
     */
    private Bitmap bitmap;
    private ShareData shareInfo;
    private File tempFile;
    private String savePath;
    /**
     * Absolute path of the most recently written PNG. It is set only once a temp file has been
     * created.
     */
    private String imagePath = null;
    private Context dialogContext;
    private LinearLayout cutView; // share pop
    /**
     * Offscreen view tree that is never added to the dialog; the click job measures it, lays it
     * out and renders it to a bitmap for saving.
     */
    private View imageLayout;
    /**
     * Image view inside imageLayout that receives the composed bitmap before rendering.
     */
    private ImageView screenshotImage;
    /**
     * Preview inside the visible dialog; it shows the raw screenshot, not the composed image.
     */
    private ImageView webviewImage;
    /**
     * Height in pixels of the blank strip appended below the image in the composed bitmap (74dp,
     * so 222px at density 3).
     */
    private int bottomHeight; // Bottom height

    private TextView weixinView; // weixin
    private TextView momentsView;
    private TextView weiboView; // weibo
    private TextView qqZoneView; // QZone
    private TextView qqFriendsView; // QQ

    private TextView cancelView;

    /**
     * Subtracted from the screen width to get the composed bitmap's width; 22dp, which is 66px at
     * density 3.
     */
    private int sideMargin; // The screenshot preview page reserves space around

    public CutSharePopup(Context context, Bitmap screenshot, ShareData shareData) {
        super(context);
        this.shareInfo = shareData;
        this.dialogContext = context;
        bitmap = screenshot;

        // Both dp values below are converted once per dialog, using this context's display
        // density.
        final View view = LayoutInflater.from(dialogContext).inflate(R.layout.share_cut_pop, null);
        setContentView(view);
        bottomHeight = DensityUtils.dpToPx(dialogContext, 74);
        sideMargin = DensityUtils.dpToPx(dialogContext, 22);

        cutView = view.findViewById(R.id.share_cut_view);
        weixinView = view.findViewById(R.id.share_weixin);
        momentsView = view.findViewById(R.id.share_pengyouquan);
        weiboView = view.findViewById(R.id.share_sina_weibo);
        qqZoneView = view.findViewById(R.id.share_qq_zone);
        qqFriendsView = view.findViewById(R.id.share_qq_friends);
        cancelView = view.findViewById(R.id.share_cut_cancel);

        webviewImage = view.findViewById(R.id.screenshot_webview);

        weixinView.setOnClickListener(this);
        momentsView.setOnClickListener(this);
        weiboView.setOnClickListener(this);
        qqZoneView.setOnClickListener(this);
        qqFriendsView.setOnClickListener(this);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Inflated without a parent and never attached; it exists only to be drawn offscreen in
        // onClick.
        imageLayout = LayoutInflater.from(dialogContext).inflate(R.layout.share_cut_image, null);
        screenshotImage = imageLayout.findViewById(R.id.screenshot_image);

        webviewImage.setImageBitmap(bitmap);

        // Keeps the image at the bitmap's aspect ratio: height is view width times bitmap height
        // over bitmap width, so a 1080x1920 bitmap in a 540px wide view gets 960px. The listener
        // is never removed, so it runs again on later layout passes.
        screenshotImage.getViewTreeObserver().addOnGlobalLayoutListener( //screenshot image
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int viewWidth = screenshotImage.getWidth();
                        int viewHeight = Math.round((float) (bitmap.getHeight() * viewWidth) / bitmap.getWidth());
                        ViewGroup.LayoutParams params = screenshotImage.getLayoutParams();
                        params.height = viewHeight;
                        screenshotImage.setLayoutParams(params);
                    }
                });

        // Both branches set the same properties: background, label colors, alpha, icon backgrounds
        // and cancel color. Night mode dims labels to 0.4 alpha, and the day branch restores 1, so
        // neither state leaks into the other.
        if (Common.getHost() != null && Common.getHost().isNightMode()) {
            cutView.setBackgroundResource(R.drawable.custom_dialog_bg_night);
            weixinView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            momentsView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            weiboView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            qqZoneView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));
            qqFriendsView.setTextColor(dialogContext.getResources().getColor(R.color.home_bottom_menu_div_color_day));

            weixinView.setAlpha(0.4f);
            momentsView.setAlpha(0.4f);
            weiboView.setAlpha(0.4f);
            qqZoneView.setAlpha(0.4f);
            qqFriendsView.setAlpha(0.4f);

                weixinView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_weixin, R.color.g07_n), null, null);
                momentsView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_pengyouquan, R.color.g07_n), null, null);
                weiboView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_weibo, R.color.g07_n), null, null);
                qqZoneView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_space, R.color.g07_n), null, null);
                qqFriendsView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_qq, R.color.g07_n), null, null);

                cancelView.setTextColor(dialogContext.getResources().getColor(R.color.g3_n));
        } else {
            cutView.setBackgroundResource(R.drawable.custom_dialog_bg_day);
            weixinView.setTextColor(dialogContext.getResources().getColor(R.color.g2_d));
            momentsView.setTextColor(dialogContext.getResources().getColor(R.color.g2_d));
            weiboView.setTextColor(dialogContext.getResources().getColor(R.color.g2_d));
            qqZoneView.setTextColor(dialogContext.getResources().getColor(R.color.g2_d));
            qqFriendsView.setTextColor(dialogContext.getResources().getColor(R.color.g2_d));

            weixinView.setAlpha(1f);
            momentsView.setAlpha(1f);
            weiboView.setAlpha(1f);
            qqZoneView.setAlpha(1f);
            qqFriendsView.setAlpha(1f);

                weixinView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_weixin, R.color.g07_d), null, null);
                momentsView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_pengyouquan, R.color.g07_d), null, null);
                weiboView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_weibo, R.color.g07_d), null, null);
                qqZoneView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_space, R.color.g07_d), null, null);
                qqFriendsView.setCompoundDrawablesWithIntrinsicBounds(null,
                        createIconDrawable(R.mipmap.share_qq, R.color.g07_d), null, null);

                cancelView.setTextColor(dialogContext.getResources().getColor(R.color.g3_d));
        }

        // Consumes every touch on the content view so that taps inside the dialog are not passed
        // further.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The listener runs on the task's post-execute step. The map built by checkInstalledApps
        // always holds all three package keys, which the unboxing get() calls below rely on.
        checkInstalledApps(new PackageChecker.ResultListener() {
            @Override
            public void onResult(Map<String, Boolean> result) {
                if (result != null) {
                    // WeChat availability controls two buttons, and QQ availability below also
                    // controls two.
                    if (!result.get("com.tencent.mm")) {     // If WeChat is not available, hide WeChat and Moments
                        weixinView.setVisibility(View.GONE);
                        momentsView.setVisibility(View.GONE);
                    }

                    if (!result.get("com.tencent.mobileqq")) { // If QQ is not available, hide QZone and QQ
                        qqZoneView.setVisibility(View.GONE);
                        qqFriendsView.setVisibility(View.GONE);
                    }

                    if (!result.get("com.sina.weibo")) { // If Sina Weibo is not available, hide
                        weiboView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Together with the touch handler above, this keeps outside taps from closing the dialog.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Builds a button icon as an inset shape drawable filled with the given color resource, with
     * zero padding and 8dp radius on all four corners. The constructor passes the night or day
     * color.
     */
    private Drawable createIconDrawable(int iconResId, int backgroundColorResId) {
        int[] padding = new int[]{0, 0, 0, 0};
        int rectRadius = DensityUtils.dpToPx(dialogContext, 8);
        int[] roundRadius = new int[]{rectRadius, rectRadius, rectRadius, rectRadius}; // Round button corner radii
        return ShapeDrawables.createInsetDrawable(dialogContext, backgroundColorResId, iconResId, padding, roundRadius);
    }

    /**
     * Runs the three package checks off the main thread and hands a map, keyed by package name, to
     * the listener in onPostExecute. Each value is true only if PackageChecker finds the package
     * installed and, on devices flagged by AppEnvironment, SharePopup.isFrozen also returns false.
     */
    public static void checkInstalledApps(final PackageChecker.ResultListener listener) {
        Busy.INSTANCE.scheduleFuture(new BusyTask<Void, Void, HashMap>(new Void[0]) {
            @Override
            public final HashMap doInBackground() {
                HashMap<String, Boolean> map = new HashMap<String, Boolean>();
                boolean result = PackageChecker.isPackageInstalled(ShareApplication.getInstance(), "com.tencent.mobileqq");
                if (AppEnvironment.isQihooDevice()) {
                    boolean frozen = SharePopup.isFrozen("com.sina.weibo", ShareApplication.getInstance());
                    // On flagged devices a frozen result counts as unavailable even when the
                    // package is installed.
                    result = result && (!frozen);
                }
                map.put("com.tencent.mobileqq", result);
                result = PackageChecker.isPackageInstalled(ShareApplication.getInstance(), "com.tencent.mm");
                if (AppEnvironment.isQihooDevice()) {
                    boolean frozen = SharePopup.isFrozen("com.sina.weibo", ShareApplication.getInstance());
                    result = result && (!frozen);
                }
                map.put("com.tencent.mm", result);
                result = PackageChecker.isPackageInstalled(ShareApplication.getInstance(), "com.sina.weibo");
                if (AppEnvironment.isQihooDevice()) {
                    boolean frozen = SharePopup.isFrozen("com.sina.weibo", ShareApplication.getInstance());
                    result = result && (!frozen);
                }
                map.put("com.sina.weibo", result);
                return map;
            }

            @Override
            public final void onPostExecute(HashMap result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * Left empty: theming is applied once, in the constructor.
     */
    @Override
    public void updateBackground() {
    }

    /**
     * Closes the dialog and then finishes the share host activity if it is still running, unless
     * shouldFinishActivity is false. The flag is read here but not reset.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (ShareUtil.shouldFinishActivity && ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
            ShareApplication.shareMainActivity.finish();
        }
    }


    /**
     * Captures the clicked id before scheduling so the post-execute step can still pick the target
     * after this handler returns. The view itself is dismissed at the end without waiting for the
     * job.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        //Generate sharing pictures
        Busy.schedule(new Job.Builder().action(new BusyTask<Void, Void, Void>(new Void[0]) {
            @Override
            public final Void doInBackground() {
                // Narrow screenshots are first upscaled to the full screen width at the same
                // aspect ratio: on a 1080px screen, 540x960 becomes 1080 by 1080*960/540 = 1920.
                // Bitmaps already at least screen width are kept as they are.
                if (bitmap.getWidth() < AppEnvironment.getScreenWidth()) {
                    int newHeight = AppEnvironment.getScreenWidth() * bitmap.getHeight() / bitmap.getWidth();
                    bitmap = ImageUtils.scaleBitmap(bitmap, AppEnvironment.getScreenWidth(), newHeight);
                }
                // With a 1080px screen and a 66px margin this gives 1014. A 1080x1920 bitmap then
                // gives round(1920*1014/1080) = 1803, plus 222 = 2025. The bitmap is drawn scaled
                // to 1014x1803, the width the layout shows it at, so rows below 1803 stay transparent.
                int screenWidth = AppEnvironment.getScreenWidth() - sideMargin; // Screen width minus side margins
                int imageHeight = Math.round((float) (bitmap.getHeight() * screenWidth) / bitmap.getWidth()); // image height
                int bitmapHeight = imageHeight + bottomHeight; // image + bottom height
                Bitmap composedBitmap = Bitmap.createBitmap(screenWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(composedBitmap);
                // A null source rect draws the whole bitmap, stretched into the destination rect.
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, screenWidth, imageHeight), null);
                screenshotImage.setImageBitmap(composedBitmap);
                // Measures the offscreen layout at exactly the display width with unbounded
                // height, then lays it out at that size and draws it into its drawing cache. The
                // saved image is therefore whatever share_cut_image renders around the composed
                // bitmap.
                imageLayout.setDrawingCacheEnabled(true);
                imageLayout.measure(View.MeasureSpec.makeMeasureSpec(dialogContext.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                imageLayout.layout(0, 0, imageLayout.getMeasuredWidth(), imageLayout.getMeasuredHeight());
                imageLayout.buildDrawingCache();
                Bitmap saveImageBitmap = imageLayout.getDrawingCache();
                // If the drawing cache is null, no file is written and shareInfo.imgPath keeps
                // whatever value it had before.
                if (saveImageBitmap != null) {
                    FileOutputStream out = null;
                    try {
                        // Each click creates a new uniquely named share_cut*.png in the directory
                        // chosen by ShareCacheDir. deleteOnExit removes it only when the VM shuts
                        // down normally.
                        savePath = ShareCacheDir.getTempDir();
                        tempFile = File.createTempFile("share_cut", ".png", new File(savePath));
                        imagePath = tempFile.getAbsolutePath();
                        tempFile.deleteOnExit();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument 0 has no effect. The whole
                        // image is encoded in memory and then written in one call.
                        saveImageBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
                        byte[] imageByte = baos.toByteArray();

                        out = new FileOutputStream(tempFile);
                        out.write(imageByte);
                        out.flush();
                        // The path is published only after the write and flush succeed. Any
                        // exception is printed, and shareInfo keeps its earlier path.
                        shareInfo.imgPath = imagePath;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null)
                                out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            public final void onPostExecute(Void aVoid) {
                // Sets type 16 and the screenshot flag, so that ShareUtil.onShareResult logs its
                // screenshot success event for this share.
                shareInfo.type = 16;
                ShareUtil.setScreenshotSharing(true);
                HashMap<String, String> map = new HashMap<String, String>();
                String selected;
                // When summary holds a news share URL, url is rebuilt from it with a per-target
                // action string; otherwise url stays as supplied. ShareUtil.startShare fills
                // summary from the original URL.
                if (id == R.id.share_pengyouquan) {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "weixintimeline");
                    }
                    WeChatShareHelper.shareToWeChatTimeline(dialogContext, shareInfo);
                    map.put("from", selected = "Moments");
                } else if (id == R.id.share_weixin) {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareInfo.url  = UrlUtils.appendShareAction(shareInfo.summary, "weixinfriends");
                    }
                    WeChatShareHelper.shareToWeChatFriend(dialogContext, shareInfo);
                    map.put("from", selected = "WeChat");
                } else if (id == R.id.share_sina_weibo) {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "wei_bo");
                    }
                    WeiboShareHelper.shareToWeibo(dialogContext, shareInfo);
                    map.put("from", selected = "weibo");
                } else if (id == R.id.share_qq_zone) {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "qzone");
                    }
                    boolean success = QQShareHelper.shareToQZone(dialogContext, shareInfo);
                    // A successful QQ or QZone call clears shouldFinishActivity, so the next
                    // dismiss keeps the host activity open.
                    ShareUtil.shouldFinishActivity = !success;
                    map.put("from", selected = "QZone");
                } else if (id == R.id.share_qq_friends) {
                    if (UrlUtils.isNewsShareUrl(shareInfo.summary)) {
                        shareInfo.url = UrlUtils.appendShareAction(shareInfo.summary, "qq");
                    }
                    boolean success = QQShareHelper.shareToQQ(dialogContext, shareInfo);
                    ShareUtil.shouldFinishActivity = !success;
                    map.put("from", selected = "QQ");
                }
                // Sent on every click. If the id matches no branch, the event goes out with an
                // empty map.
                Common.getQdas().sendEventWithParams("ScreenShot_share", map);
            }
        }).build());
        // Runs right after scheduling, so the dialog closes while the image job may still be
        // running.
        this.dismiss();
    }
}
