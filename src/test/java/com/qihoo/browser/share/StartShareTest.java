/*
 * Checks two things through TestHost under Robolectric. A channel-0 share with WeChat installed
 * shows a popup whose WeChat button is visible. ShareIntentData.remove on an Intent that holds
 * nothing does not stop a later put and get.
 */
package com.qihoo.browser.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.qh.mse.share.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sharex.ShareIntentData;

@RunWith(RobolectricTestRunner.class)
public class StartShareTest {

    @Test
    public void startShareShowsPopupWithWeChat() {
        TestHost host = new TestHost().grantStorage().install(TestHost.WECHAT).listen();
        host.share(TestHost.info(0, "Title", "Text", "https://news.example/a", null), 0);

        // share has already idled the main looper, so the popup is the latest dialog and is
        // already showing when it is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.share_weixin).getVisibility());
    }

    @Test
    public void removingTheDataOfAnIntentThatHasNoneIsHarmless() {
        Intent intent = new Intent();
        ShareIntentData.remove(intent);
        ShareIntentData.put(intent, ShareIntentData.listenerKey, "listener");
        assertEquals("listener", ShareIntentData.get(intent, ShareIntentData.listenerKey));
    }
}
