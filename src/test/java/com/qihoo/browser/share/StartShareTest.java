package com.qihoo.browser.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.qh.mse.share.R;
import com.qihoo.browser.plugin.aidl.entity.ShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sharex.ShareUtil;

@RunWith(RobolectricTestRunner.class)
public class StartShareTest {

    @Test
    public void startShareShowsPopupWithWeChat() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ShareUtil.WRITE_STORAGE_PERMISSION);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        shadowOf(app.getPackageManager()).installPackage(weChat);

        ShareInfo info = new ShareInfo();
        info.mTitle = "Title";
        info.mUrl = "https://news.example/a";
        ShareUtil.startShare(app, info, null, 0, false, null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShareMainActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ShareMainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.share_weixin).getVisibility());
    }
}
