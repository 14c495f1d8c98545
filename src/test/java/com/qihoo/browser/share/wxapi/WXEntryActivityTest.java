/*
 * Sends WeChat's answer to a share straight to WXEntryActivity, built the way the WeChat SDK sends
 * it, and checks what follows for each error code. It checks the toast, the one onResult the
 * listener records, the event sent, and that the entry activity finishes. On failure it also
 * checks that the open share activity finishes. setUp gives each test WeChat at SDK level
 * 0x21020001 and a fresh recording listener. answer idles the main looper, so every reaction has
 * run before the asserts.
 */
package com.qihoo.browser.share.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.qh.mse.share.R;
import com.qihoo.browser.share.ShareMainActivity;
import com.qihoo.browser.share.TestHost;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import sharex.EventTracker;
import sharex.WeChatShareHelper;

/** WeChat's answer reaches WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private TestHost host;

    @Before
    public void setUp() {
        // TestHost's constructor first resets the plug-in's static state, so flags, sessions and
        // sent events from an earlier test do not carry into this one.
        host = new TestHost().grantStorage().installWeChat(0x21020001).listen();
    }

    /** WeChat answers as its SDK sends: the response's bundle plus the message checksum, to the app's entry. */
    private WXEntryActivity answer(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + WeChatShareHelper.appId;
        Intent intent = new Intent().setClassName(host.app, "com.qh.mse.share.wxapi.WXEntryActivity")
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 638067200)
                .putExtra("_mmessage_appPackage", TestHost.WECHAT)
                .putExtra("_mmessage_checksum", b.a(content, 638067200, TestHost.WECHAT));
        // setup takes the activity through create, start and resume, so it has handled the answer
        // intent before idle flushes whatever it posted.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        TestHost.idle();
        return activity;
    }

    private static EventTracker.Event lastEvent() {
        List<EventTracker.Event> events = EventTracker.getSentEvents();
        // The newest event is at size - 1; each caller reads it only after an answer has been
        // handled, when the list is not empty.
        return events.get(events.size() - 1);
    }

    @Test
    public void successFromThePopupsWeChatButton() {
        host.share(TestHost.info(0, "T", "Text", null, null), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
        // Dropping what the popup click recorded leaves the assert below with only the callback
        // caused by the answer.
        host.calls.clear();

        WXEntryActivity entry = answer(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onResult(100,1003,微信分享成功过)"), host.calls);
        assertEquals("Share_Icon_Success", lastEvent().key);
        assertEquals("wechat", lastEvent().params.get("from"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void failureFinishesTheOpenShareActivity() {
        ShareMainActivity main = host.share(TestHost.info(0, "T", "Text", null, null), 0).get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        // No button was clicked; the popup left open shows that a failed answer also finishes the
        // ShareMainActivity behind it.
        WXEntryActivity entry = answer(-1);
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onResult(101,1003,微信分享失败)"), host.calls);
        assertTrue(entry.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void cancelIsReportedAsACancel() {
        // The share starts on channel 1, yet the recorded onResult still carries 1003, as in the
        // other answers.
        host.share(TestHost.info(0, "T", "Text", null, null), 1);
        answer(-2);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("onResult(103,1003,微信分享取消)"), host.calls);
    }
}
