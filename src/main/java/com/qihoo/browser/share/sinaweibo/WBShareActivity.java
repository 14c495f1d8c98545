package com.qihoo.browser.share.sinaweibo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;
import com.qihoo360.replugin.loader.a.PluginActivity;

import sharex.FileUriHelper;
import sharex.ShareIntentData;
import sharex.ShareUtil;
import sharex.ToastUtils;

/**
 * Hands the share to the Weibo app with a SEND intent started for a result, then reports the
 * answer and closes itself and the main share activity, as WXEntryActivity does.
 */
public class WBShareActivity extends PluginActivity {

    /**
     * onActivityResult does not compare requestCode, so any result returned here is treated as the
     * answer to this share.
     */
    private static final int REQUEST_SHARE = 1002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        String title = data.getStringExtra("title");
        String text = TextUtils.isEmpty(title) ? data.getStringExtra("content") : title;
        String url = data.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            text = text + " " + url;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.sina.weibo");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        String imgPath = data.getStringExtra("imgPath");
        if (!TextUtils.isEmpty(imgPath)) {
            Uri uri = FileUriHelper.getInstance(this).getFileUri(imgPath, intent);
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/*");
            }
        }
        startActivityForResult(intent, REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener is taken out of the shared intent, so a later result cannot report it a
        // second time, and it may be null if nothing was stored.
        ShareListener listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent,
                ShareIntentData.listenerKey, false);
        // Only RESULT_OK counts as success (100). Any other code, including a cancel, reports 105.
        // Both paths use channel 1002 for the listener and "weibo" for ShareUtil.
        if (resultCode == RESULT_OK) {
            ToastUtils.getInstance().showToastText(ShareApplication.getInstance(), "分享成功");
            if (listener != null) {
                listener.onResult(100, 1002, "微博分享成功", null);
            }
            ShareUtil.onShareResult(100, "weibo");
        } else {
            ToastUtils.getInstance().showToastText(ShareApplication.getInstance(), "分享取消");
            if (listener != null) {
                listener.onResult(105, 1002, "微博分享取消", null);
            }
            ShareUtil.onShareResult(105, "weibo");
        }
        // Finishes itself, then the main share activity unless it is already finishing, which
        // closes the whole share flow after either outcome.
        finish();
        if (ShareApplication.shareMainActivity != null
                && !ShareApplication.shareMainActivity.isFinishing()) {
            ShareApplication.shareMainActivity.finish();
        }
    }
}
