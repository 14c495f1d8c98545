package sharex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qihoo.browser.Common;

/**
 * Status bar and navigation bar helpers for the share windows.
 */
public final class ActivityUiHelper {

    /**
     * The window can draw its own status bar from Lollipop on.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Makes the status bar transparent, with dark icons in day mode where the platform allows it.
     */
    public static void applyTo(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldDarkenStatusBar(window.getContext())) {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * True in day mode, when the status bar wants dark icons.
     */
    public static boolean shouldDarkenStatusBar(Context context) {
        return !Common.getHost().isNightMode();
    }

    /**
     * True when the device shows a navigation bar and the window does not hide it.
     */
    public static boolean hasNavigationBar(Window window, Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id == 0 || !res.getBoolean(id)) {
            return false;
        }
        return (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
    }

    /**
     * The platform's navigation_bar_height dimen, or 0 when it has none.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }
}
