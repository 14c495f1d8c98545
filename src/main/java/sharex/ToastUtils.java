/*
 * Shows short messages either as one reused Toast with a custom layout or, when notifications are
 * off, as a PopupWindow over the current Activity. Calls off the main thread are handed to
 * Busy.INSTANCE.scheduleDelayed with no delay. The Toast and its message TextView live in static
 * fields shared by all callers. On API 25 and 27 the Toast's internal handler is wrapped by
 * reflection, so a failure while dispatching drops the shared Toast and the next call rebuilds it.
 * Any exception while showing falls back to Toast.makeText.
 */
package sharex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.mse.share.R;
import com.qihoo.browser.Common;
import com.qihoo.browser.share.ShareApplication;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function0;

/**
 * toast显示工具
 */

public class ToastUtils {

    private ToastUtils() {
    }

    /**
     * Shared by every call and rebuilt only when null, so text, duration and gravity are set again
     * on each show.
     */
    private static Toast toast;

    private volatile static ToastUtils instance = null;

    public static final ToastUtils getInstance() {
        if (instance == null) {
            synchronized (ToastUtils.class) {
                if (instance == null) {
                    instance = new ToastUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Reflection handles, kept after the first successful lookup in hookToastHandler.
     */
    private static Field tnHandlerField;

    private static Field toastTnField;

    public final void showToastText(final Context context, final String text) {
        // Looper.myLooper matches the main looper only on the main thread; a thread without a
        // looper gets null and takes the other branch.
        boolean isMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (isMainThread) {
            showToastWithDuration(context, text, Toast.LENGTH_SHORT);
        } else {
            Busy.INSTANCE.scheduleDelayed(0L, context, new Function0() {
                public Object invoke() {
                    showToastWithDuration(context, text, Toast.LENGTH_SHORT);
                    return null;
                }
            });
        }
    }

    public final void showToastById(final Context context, int resId) {
        if (context == null) {
            return;
        }

        // getString throws if resId does not name a string resource.
        String text = context.getString(resId);
        showToastText(context, text);
    }

    /**
     * 代理Toast内部的Handler，吞掉分发消息时的异常
     */
    public static final class ToastHandlerProxy extends Handler {
        private Handler wrappedHandler;

        public ToastHandlerProxy(Handler handler) {
            this.wrappedHandler = handler;
        }

        @Override
        public final void dispatchMessage(Message msg) {
            // Handler.dispatchMessage runs the message's callback if it has one, otherwise calls
            // handleMessage, which is overridden below. An exception from either path is swallowed
            // and the shared toast cleared, so ensureToastInitialized builds a new one on the next
            // call.
            try {
                super.dispatchMessage(msg);
            } catch (Exception e) {
                // 出错时丢弃当前toast，下次重新创建
                toast = null;
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            // Forwards to the original handler, so the toast keeps its normal behavior while this
            // proxy owns the dispatch step.
            this.wrappedHandler.handleMessage(msg);
        }
    }

    private static void hookToastHandler(Toast toast) {
        // The lookup repeats until it succeeds once; if it fails, the get below throws on the null
        // field, that exception is ignored, and the toast is shown without the proxy.
        if (toastTnField == null) {
            try {
                toastTnField = Toast.class.getDeclaredField("mTN");
                toastTnField.setAccessible(true);
                Class<?> tnClass = toastTnField.getType();
                tnHandlerField = tnClass.getDeclaredField("mHandler");
                tnHandlerField.setAccessible(true);
            } catch (Exception e) {
                //ignore
            }
        }
        try {
            // The proxy replaces the handler inside this one toast's internal object only.
            Object tnObject = toastTnField.get(toast);
            Handler preHandler = (Handler) tnHandlerField.get(tnObject);
            ToastHandlerProxy handlerDecor = new ToastHandlerProxy(preHandler);
            tnHandlerField.set(tnObject, handlerDecor);
        } catch (Exception e) {
            //ignore
        }
    }

    private static void ensureToastInitialized(final Context context) {
        if (toast == null) {
            Context applicationContext = context.getApplicationContext();
            // Built from the application context so the static field does not keep an Activity
            // alive.
            toast = new Toast(applicationContext);

            LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.toast_layout, null);
            toast.setView(view);
            // Toast.setText looks up its text view under android.R.id.message, so the custom
            // layout must carry that id; the same view is kept for the alpha and height changes
            // below.
            messageView = view.findViewById(android.R.id.message);

            // Only API 25 (N_MR1) and 27 (O_MR1) get the handler proxy.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                hookToastHandler(toast);
            }
        }
    }

    /**
     * Belongs to the shared toast's layout and is replaced whenever ensureToastInitialized builds
     * a new toast.
     */
    private static TextView messageView;

    final void showToastWithDuration(final Context context, final String text, int duration) {
        if (context == null) {
            return;
        }

        try {
            boolean isNotificationEnable;
            // isNotificationEnabled is marked for KitKat, so older versions skip the check and
            // assume enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                isNotificationEnable = NotificationUtils.isNotificationEnabled(context);
            } else {
                isNotificationEnable = true;
            }

            if (!isNotificationEnable) {
                // With notifications off the popup stands in for the toast; with no current
                // Activity nothing is shown.
                Activity activity = ShareApplication.getInstance().getCurrentActivity();
                if (activity != null) {
                    // Only LENGTH_SHORT maps to 2000 ms; every other value, LENGTH_LONG included,
                    // gives 3500 ms.
                    int durationMs = duration == Toast.LENGTH_SHORT
                            ? 2000
                            : 3500;
                    ClickableToastPopup popup = createPopup(activity).setMessage(text);
                    popup.durationMs = durationMs;
                    popup.show();
                }
            } else {
                ensureToastInitialized(context);

                toast.setText(text);
                toast.setDuration(duration);
                // Anchored at the bottom, 88 dp up from the edge.
                toast.setGravity(Gravity.BOTTOM, 0,
                        DensityUtils.dpToPx(context, 88.0F)
                );

                // Night mode dims only the text view, to half alpha.
                if (Common.getHost().isNightMode()) {
                    messageView.setAlpha(0.5f);
                } else {
                    messageView.setAlpha(1f);
                }

                toast.show();

                // Posted so the line count is read after the view has laid out the new text: more
                // than two lines wraps content, otherwise the height is fixed at 44 dp.
                messageView.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = messageView.getLineCount();
                        if (lineCount > 2) {
                            ViewGroup.LayoutParams params = messageView.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            messageView.setLayoutParams(params);
                        } else {
                            int minHeight = DensityUtils.dpToPx(context, 44.0F);
                            messageView.setHeight(minHeight);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Falls back to a standard toast on the application context if building or showing the
            // custom one fails.
            Toast.makeText(context.getApplicationContext(), text, duration).show();
        }
    }

    private static ClickableToastPopup createPopup(Context context) {
        return new ClickableToastPopup(context);
    }

    /**
     * A toast-like popup with its own layout, placed near the bottom of an Activity window and
     * dismissed after durationMs.
     */
    public static final class ClickableToastPopup extends PopupWindow {
        private final View anchorView;
        private LayoutInflater inflater;
        private TextView messageView;
        private Context context;

        public ClickableToastPopup(Context context) {
            super(context);
            this.context = context;
            // The context must be an Activity, because the popup anchors to its window's decor
            // view.
            anchorView = ((Activity) this.context).getWindow().getDecorView();
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            View contentView = inflater.inflate(R.layout.toast_click, null);
            setContentView(contentView);
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

            messageView = contentView.findViewById(R.id.message);
            if (Common.getHost() != null && Common.getHost().isNightMode()) {
                messageView.setAlpha(0.5f);
            } else {
                messageView.setAlpha(1F);
            }

            // A transparent background drawable lets the inflated layout supply its own look.
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * Default duration, overwritten by showToastWithDuration before show.
         */
        int durationMs = 3000;

        public final ClickableToastPopup setMessage(String msg) {
            // Runs after layout; text of more than two lines sets the existing layout params'
            // height to wrap content.
            messageView.post(new Runnable() {
                @Override
                public void run() {
                    int lineCount = messageView.getLineCount();
                    if (lineCount > 2) {
                        ViewGroup.LayoutParams params = messageView.getLayoutParams();
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            });

            messageView.setText(msg);
            return this;
        }

        public final void show() {
            try {
                View contentView = getContentView();
                int navBar = 0;
                // When a navigation bar is present its height is added to the bottom offset, so
                // the popup sits 88 dp above the bar rather than behind it.
                if (ActivityUiHelper.hasNavigationBar(((Activity) context).getWindow(), context)) {
                    navBar = ActivityUiHelper.getNavigationBarHeight(context);
                }
                int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Measured with an unspecified size before showing, so the wrap-content popup has
                // a size to use.
                contentView.measure(w, h);
                showAtLocation(anchorView, Gravity.BOTTOM, 0, navBar + DensityUtils.dpToPx(context, 88.0F));

                // Dismissal is scheduled through Busy.INSTANCE.scheduleDelayed once durationMs has
                // passed.
                Busy.INSTANCE.scheduleDelayed(durationMs, context, new Function0() {
                    @Override
                    public Object invoke() {
                        dismissTask.run();
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Runnable dismissTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Checks isShowing first, since the popup may already be gone when the delay
                    // ends.
                    if (isShowing()) {
                        dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
