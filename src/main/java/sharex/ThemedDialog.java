package sharex;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qh.mse.share.R;

import java.util.HashSet;

/**
 * Bottom-anchored dialog whose content sits in a vertical LinearLayout. The layout slides up on
 * show and down on dismiss. Subclasses supply night mode through isNightMode().
 */
public abstract class ThemedDialog extends Dialog implements View.OnLayoutChangeListener {

    /**
     * Keys of dialogs shown through showOnce and not yet detached. The set is shared by all
     * instances.
     */
    private static HashSet<String> shownKeys = new HashSet<>();
    /**
     * Set after showOnce and cleared by dismiss(). A plain show() does not set it.
     */
    public static Dialog currentDialog;
    private String key;
    protected Context context;
    private LinearLayout contentLayout;
    private int contentMargin;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    ValueAnimator.AnimatorUpdateListener showUpdateListener;
    AnimatorListenerAdapter showListener;

    ValueAnimator.AnimatorUpdateListener hideUpdateListener;
    AnimatorListenerAdapter hideListener;

    public ThemedDialog(Context context) {
        super(context, R.style.QihooDialog);
        this.context = context;
        contentLayout = new LinearLayout(this.getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (null != window) {
            Context windowContext = window.getContext();
            if (NotchUtils.getStrategy().hasCutout(windowContext)) {
                NotchUtils.getStrategy().applyCutout(window);
            }
        }

        updateBackground();
        // Pads left, top and right only. The bottom gap comes from contentMargin, applied in
        // onCreate.
        applyPadding(this.context.getResources().getDimensionPixelOffset(R.dimen.dialog_content_margin));
        // The real content view is always contentLayout. The setContentView overrides below place
        // caller views inside it.
        super
                .setContentView(contentLayout);
        contentMargin = this.context.
                getResources().getDimensionPixelOffset(R.dimen.dialog_content_margin);
    }

    protected void updateBackground() {
        if (contentLayout == null) {
            return;
        }
        contentLayout.setBackgroundResource(isNightMode()
                ? R.drawable.custom_dialog_bg_night : R.drawable.custom_dialog_bg_day);
    }

    protected void applyPadding(int padding) {
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        decorView.setPadding(padding, padding, padding, 0);
    }

    /**
     * Returns false without showing while a dialog with the same key is shown. The key is added
     * before show(); if show() throws, the key is removed again and this returns false. Otherwise
     * the key is removed only in onDetachedFromWindow.
     */
    public final boolean showOnce(String key) {
        this.key = key;
        if (shownKeys.contains(this.key)) {
            return false;
        }
        try {
            shownKeys.add(this.key);
            this.show();
            currentDialog = this;
        } catch (Exception e) {
            e.printStackTrace();
            shownKeys.remove(this.key);
            return false;
        }
        return true;
    }

    protected abstract boolean isNightMode();

    @Override
    public void dismiss() {
        // A finishing activity is about to tear down its windows, so dismiss at once instead of
        // waiting for the hide animation.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            dismissNow();
        } else {
            animateVisibility(false);
        }
        currentDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 判断当前版本是否是 HUAWEI 或 HONOR
        boolean needDarkenStatsBar = BrandUtils.isHuaweiOrHonor()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.O
                && ActivityUiHelper.shouldDarkenStatusBar(context);
        // Dims slightly less on the listed devices when ActivityUiHelper asks for a darker status
        // bar.
        params.dimAmount = needDarkenStatsBar ? 0.25f : 0.3f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);

        if (null != contentLayout) {
            // The cast relies on the dialog's content parent being a FrameLayout, which holds for
            // the standard window decor.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            layoutParams.bottomMargin = contentMargin;
            contentLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!TextUtils.isEmpty(key) && shownKeys.contains(key)) {
            shownKeys.remove(key);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int targetWidth;
        // Portrait spans the full width. Landscape uses a fixed width from resources.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            targetWidth = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            targetWidth = context.getResources().
                    getDimensionPixelOffset(R.dimen.dialog_content_horizontal_width);
        }

        // Attributes are set only when they differ, since setting them can start another layout
        // pass and call back here.
        if (params.width != targetWidth || params.height != WindowManager.LayoutParams.WRAP_CONTENT) {
            params.width = targetWidth;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on each start and removed in dismissNow.
        contentLayout.addOnLayoutChangeListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        contentLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(layoutResID, contentLayout);
    }

    @Override
    public void setContentView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, params);
    }

    @Override
    public void show() {
        super.show();
        animateVisibility(true);
    }

    /**
     * Slides the content in when visible is true and out when it is false. A call in the same
     * direction as a running animation is ignored. A call in the other direction cancels the
     * running one first.
     */
    private void animateVisibility(boolean visible) {
        final View content = contentLayout;
        if (null == content) {
            return;
        }

        // For safe keeping, we ensure the panel is measured.
        if (content.getHeight() == 0) {
            // measure(0, 0) is an UNSPECIFIED measure, so getMeasuredHeight() is usable before the
            // first layout pass.
            content.measure(0, 0);
        }

        if (visible && null != showAnimator) {
            return;
        }
        if (!visible && null != hideAnimator) {
            return;
        }

        if (visible) {
            if (null != hideAnimator) {
                hideAnimator.cancel();
                hideAnimator = null;
            }
            // The value is a fraction of the measured height used as translation: 1 is fully
            // below, 0 is in place.
            showAnimator = ValueAnimator.ofFloat(1F, 0F);
            showAnimator.setDuration(190L);
            showAnimator.setInterpolator(new DecelerateInterpolator());
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (float) animator.getAnimatedValue();
                    content.setTranslationY(value * content.getMeasuredHeight());
                    if (null != showUpdateListener) {
                        showUpdateListener.onAnimationUpdate(animator);
                    }
                }
            });
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (null != showListener) {
                        showListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showAnimator = null;
                    if (null != showListener) {
                        showListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (null != showListener) {
                        showListener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (null != showListener) {
                        showListener.onAnimationRepeat(animation);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void onAnimationPause(Animator animation) {
                    if (null != showListener) {
                        showListener.onAnimationPause(animation);
                    }
                }
            });
            showAnimator.start();
        } else {
            if (null != showAnimator) {
                showAnimator.cancel();
                showAnimator = null;
            }
            // Starts from the current offset as a fraction of the height. For example, translation
            // 50 on a 200 px panel runs 0.25 to 1. A zero height starts fully hidden.
            hideAnimator = ValueAnimator.ofFloat(content.getHeight() == 0 ? 1F : content.getTranslationY() / content.getHeight(), 1F);
            hideAnimator.setDuration(120L);
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (float) animator.getAnimatedValue();
                    content.setTranslationY(value * content.getHeight());
                    if (null != hideUpdateListener) {
                        hideUpdateListener.onAnimationUpdate(animator);
                    }
                }
            });
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (null != hideListener) {
                        hideListener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    hideAnimator = null;
                    // The window is removed only after the slide-out ends.
                    dismissNow();
                    if (null != hideListener) {
                        hideListener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (null != hideListener) {
                        hideListener.onAnimationCancel(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (null != hideListener) {
                        hideListener.onAnimationRepeat(animation);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void onAnimationPause(Animator animation) {
                    if (null != hideListener) {
                        hideListener.onAnimationPause(animation);
                    }
                }
            });
            hideAnimator.start();
        }
    }

    void dismissNow() {
        // Throwables from super.dismiss() are swallowed, for example when the window is already
        // gone.
        try {
            super.dismiss();
        } catch (Throwable ignored) {
        }
        if (null != contentLayout) {
            contentLayout.removeOnLayoutChangeListener(this);
        }
    }
}
