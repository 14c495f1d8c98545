/*
 * Checks the statistics events the share code reports, read back through
 * EventTracker.getSentEvents. One test clicks copy link in the popup; the other runs a full
 * screenshot share to Weibo. events turns the sent list into strings so each test compares the
 * whole ordered list at once. await idles the main looper until a supplier gives a non-null value,
 * and fails if the bound runs out first.
 */
package sharex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.qh.mse.share.R;
import com.qihoo.browser.share.TestHost;
import com.qihoo.browser.share.sinaweibo.WBShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * The events the share code sends reach the QDAS stand-in once ShareApplication has
 * started the StatsTracker.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsTrackerTest {

    /**
     * Keeps the sent order, so the assertions check order as well as content.
     */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (EventTracker.Event e : EventTracker.getSentEvents()) {
            events.add(e.toString());
        }
        return events;
    }

    /**
     * Calls value inside idleUntil's condition and keeps the last result in got, so the value seen
     * when the condition held is returned.
     */
    private static <T> T await(Supplier<T> value) {
        AtomicReference<T> got = new AtomicReference<>();
        if (!TestHost.idleUntil(50, () -> { got.set(value.get()); return got.get() != null; })) {
            throw new AssertionError("timed out");
        }
        return got.get();
    }

    @Test
    public void copyLinkClickSendsIconEvent() {
        TestHost host = new TestHost().grantStorage().listen();
        // Channel 0 opens the popup; the copy-link click should send only the icon-click event
        // with from=Copy_Link.
        host.share(TestHost.info(0, "Title", "Text", "https://site.example/a", null), 0);

        ShadowDialog.getLatestDialog().findViewById(R.id.share_copy_link).performClick();

        assertEquals("[Share_Icon_OnClick[A]{from=Copy_Link}]", events().toString());
    }

    @Test
    public void screenshotShareSuccessSendsSuccessEvent() throws Exception {
        TestHost host = new TestHost().grantStorage().install(TestHost.WEIBO).listen();
        File png = new File(host.app.getFilesDir(), "shot.png");
        // A real, decodable 120x200 PNG is written to the files dir and passed as the image path.
        Bitmap shot = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Type 1 on channel 7 is expected to open a CutSharePopup, which is awaited because it
        // appears after posted work.
        host.share(TestHost.info(1, "Title", "Text", "https://site.example/a", png.getPath()), 7);
        Dialog cut = await(() -> ShadowDialog.getLatestDialog() instanceof CutSharePopup ? ShadowDialog.getLatestDialog() : null);

        cut.findViewById(R.id.share_sina_weibo).performClick();
        Intent toWeibo = await(() -> shadowOf(host.app).getNextStartedActivity());
        assertEquals(WBShareActivity.class.getName(), toWeibo.getComponent().getClassName());
        // The test builds WBShareActivity itself from the captured intent, takes the intent it
        // started for result and returns RESULT_OK, which leads to the success event.
        Activity weibo = Robolectric.buildActivity(WBShareActivity.class, toWeibo).setup().get();
        Intent send = shadowOf(weibo).getNextStartedActivityForResult().intent;
        assertNotNull(send);
        shadowOf(weibo).receiveResult(send, Activity.RESULT_OK, null);

        // Two events in order: one sent on the Weibo click and one sent after the OK result.
        assertEquals("[ScreenShot_share[A]{from=weibo}, ScreenShot_share_Success[A]{from=weibo}]",
                events().toString());
    }
}
