// Stand-in for the QQ open SDK's client (Tencent: createInstance, shareToQQ, its QQAuth), which is
// not served. A share starts QQ's share screen for a result with the bundle as extras; QQ's answer
// comes back through QQListenerManager.onActivityResult.
package sharex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class QQClient {

    /** The SDK's request code of a QQ share. */
    public static final int REQUEST_QQ_SHARE = 10103;

    public final QQAuth auth;

    private QQClient(String appId) {
        auth = new QQAuth(new QQToken(appId));
    }

    public static QQClient createInstance(String appId, Context context) {
        return new QQClient(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, QQUiListener listener) {
        startShare(activity, params, auth.token, REQUEST_QQ_SHARE);
    }

    /**
     * Hands the bundle to QQ: a SEND intent for package com.tencent.mobileqq carrying the bundle
     * and the app id, started for a result.
     */
    static void startShare(Activity activity, Bundle params, QQToken token, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.tencent.mobileqq");
        intent.putExtras(params);
        intent.putExtra("appid", token.appId);
        activity.startActivityForResult(intent, requestCode);
    }
}
