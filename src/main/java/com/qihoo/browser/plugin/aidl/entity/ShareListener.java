package com.qihoo.browser.plugin.aidl.entity;

import android.os.Bundle;

/**
 * The host's share callback, kept in ShareIntentData under ShareApplication.shareIntent.
 */
public interface ShareListener {

    void onResult(int result, int channel, String msg, Bundle extra);

    void onClick(int viewId, boolean flag);
}
