/*
 * Runs the share inside the plug-in. onCreate publishes this instance in
 * ShareApplication.shareMainActivity before passing its intent to ShareUtil.handleShareIntent, so
 * code run from there, and later WBShareActivity, can reach it to finish it. Results are forwarded
 * to QQShareHelper, and onDestroy ends this activity's session.
 */
package com.qihoo.browser.share;

import android.content.Intent;
import android.os.Bundle;

import sharex.QQShareHelper;
import sharex.ShareActivity;
import sharex.ShareSessions;
import sharex.ShareUtil;

/**
 * Started by ShareUtil.startShare; runs the share and shows its dialogs.
 */
public class ShareMainActivity extends ShareActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareApplication.shareMainActivity = this;
        ShareUtil.handleShareIntent(this, getIntent());
    }

    /**
     * QQ's answer reaches QQShareHelper's callbacks only through here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QQShareHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        ShareSessions.removeSession(this);
        // Cleared only if no newer ShareMainActivity has replaced this one, so destroying an old
        // instance leaves the current one published.
        if (ShareApplication.shareMainActivity == this) {
            ShareApplication.shareMainActivity = null;
        }
        super.onDestroy();
    }
}
