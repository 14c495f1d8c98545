/*
 * Covers ToastUtils in two cases. With notifications disabled, a toast is shown as a PopupWindow
 * on the current activity and hides itself after a delay. A call from a background thread is
 * posted to the main thread. setUp clears the static toast field through reflection before each
 * test so that a toast from an earlier test does not carry over.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qh.mse.share.R;
import com.qihoo.browser.share.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Toasts from any thread, and the popup toast when notifications are off. */
@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        Field toast = ToastUtils.class.getDeclaredField("toast");
        toast.setAccessible(true);
        // The field is static, so set with a null target clears it for the whole class.
        toast.set(null, null);
        host = new TestHost().grantStorage().listen();
    }

    @Test
    public void popupToastShowsOnCurrentActivityWhenNotificationsOff() throws Exception {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // The host's page is the current activity; WhatsApp is missing, so channel 6 toasts.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        host.share(TestHost.info(0, "T", "C", "https://a.example/", null), 6);

        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup is built on the page activity's context, not on the application's.
        assertSame(page, popup.getContentView().getContext());
        TextView message = popup.getContentView().findViewById(R.id.message);
        assertEquals(host.app.getString(R.string.no_install_app), message.getText().toString());
        // No system toast is shown while notifications are off.
        assertEquals(0, ShadowToast.shownToastCount());

        // After 1900 ms it must still be showing; idling further must then hide it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(popup.isShowing());
        TestHost.idleUntil(100, () -> !popup.isShowing());
        assertFalse(popup.isShowing());
    }

    @Test
    public void toastFromBackgroundThreadShowsOnMainThread() throws Exception {
        // The worker is started and joined before any looper idle, so the posted toast cannot have
        // appeared yet.
        Thread worker = new Thread(() -> ToastUtils.getInstance().showToastText(host.app, "from worker"));
        worker.start();
        worker.join();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Shown only once the main looper runs the posted work.
        TestHost.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("from worker", ShadowToast.getTextOfLatestToast());
    }
}
