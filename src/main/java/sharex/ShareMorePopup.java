/*
 * Shows a dialog that lists the apps able to handle a given share intent, scrolling within at most
 * half the screen height. The constructor asks ShareTargetAdapter for one view per target and adds
 * each one straight into a LinearLayout, then themes the background and title for night or day.
 * Dismissing the dialog finishes the share host activity whenever it is still running.
 */
package sharex;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;
import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;
import com.qihoo.browser.share.view.ScrollViewMax;

public final class ShareMorePopup extends DefaultThemedDialog {
    public ShareListener listener;
    private ScrollViewMax scrollView;
    private LinearLayout listContainer;
    private Context dialogContext;
    private Intent shareIntent;
    private View contentView;
    private TextView titleView;
    public boolean showDefaultItems = false;

    public ShareMorePopup(Context context, Intent intent, boolean showDefaultItems, ShareListener listener) {
        super(context);
        this.dialogContext = context;
        shareIntent = intent;
        this.listener = listener;
        this.showDefaultItems = showDefaultItems;
        contentView = LayoutInflater.from(dialogContext).inflate(R.layout.share_more_pop, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10dp left and right margins come from the layout params passed along with the
        // content view.
        params.setMargins(DensityUtils.dpToPx(getContext(), 10), 0, DensityUtils.dpToPx(getContext(), 10), 0);
        setContentView(contentView, params); // Add a margin to left and right

        scrollView = contentView.findViewById(R.id.share_more_scroll);
        titleView = contentView.findViewById(R.id.share_more_title);
        scrollView.setMaxHeight(AppEnvironment.getScreenHeight() / 2); // Maximum display half-screen height
        listContainer = contentView.findViewById(R.id.share_more_list);

        final ShareTargetAdapter adapter = new ShareTargetAdapter(dialogContext, shareIntent, this);
        int count = adapter.getCount();
        // Each item view is built eagerly, with no recycling; the scroll view's maximum height
        // limits how much of the list shows at once.
        for (int i = 0; i < count; i++) {
            View view = adapter.getView(i, null, null);
            listContainer.addView(view);
        }

        //Pop-up window background set
        boolean isNight = Common.getHost() != null && Common.getHost().isNightMode();
        contentView.setBackground(dialogContext.getResources().getDrawable(isNight ? R.drawable.share_more_pop_bg_n : R.drawable.share_more_pop_bg_d));
        titleView.setTextColor(dialogContext.getResources().getColor(isNight ? R.color.g1_n : R.color.g1_d));

        // Unlike the screenshot dialog, tapping outside closes this one.
        setCanceledOnTouchOutside(true);
    }

    /**
     * Left empty: theming is applied once, in the constructor.
     */
    @Override
    public void updateBackground() {
    }

    /**
     * Left empty, so any padding requested through applyPadding is not applied.
     */
    @Override
    public void applyPadding(int padding) {
    }


    /**
     * Unlike CutSharePopup.dismiss, this ignores ShareUtil.shouldFinishActivity and always
     * finishes a running host activity.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (ShareApplication.shareMainActivity != null && !ShareApplication.shareMainActivity.isFinishing()) {
            ShareApplication.shareMainActivity.finish();
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
