/*
 * Receives WeChat SDK callbacks for shares started elsewhere in the plugin. On create and on each
 * new intent it takes the pending ShareListener out of ShareApplication.shareIntent, then hands
 * the intent to IWXAPI.handleIntent, which routes the result to onResp. onResp maps the SDK error
 * code to a toast, a listener callback and a ShareUtil.onShareResult report, then closes this
 * activity and the share activity held in ShareApplication. Successful or cancelled auth responses
 * skip the share reporting.
 */
package com.qihoo.browser.share.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.browser.plugin.aidl.entity.ShareListener;
import com.qihoo.browser.share.ShareApplication;
import com.qihoo360.replugin.loader.a.PluginActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import sharex.ShareIntentData;
import sharex.ShareUtil;
import sharex.ToastUtils;
import sharex.WeChatShareHelper;

public class WXEntryActivity
        extends
        PluginActivity
        implements IWXAPIEventHandler {

    /**
     * Taken out of the shared share intent each time an intent arrives, so it can be null; every
     * use checks for null first.
     */
    private ShareListener listener;
    private IWXAPI wxApi;

    @Override
    public void onReq(BaseReq req) {}

    @Override
    public final void onResp(BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // type 1 is an auth response
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    String transaction = ((SendAuth.Resp) resp).transaction;
                    if (!TextUtils.isEmpty(transaction)) {
                        transaction.equals("browser_to_get_wx_info");
                    }
                } else {
                    ToastUtils.getInstance().showToastText(ShareApplication.getInstance(),
                            "\u5206\u4eab\u6210\u529f");
                    if (listener != null) {
                        listener.onResult(100,
                                1003, "\u5fae\u4fe1\u5206\u4eab\u6210\u529f\u8fc7", null);
                    }
                    ShareUtil.onShareResult(100,
                            "wechat");
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    //授权取消
                } else {
                    ToastUtils.getInstance().showToastText(ShareApplication.getInstance(),
                            "\u5206\u4eab\u53d6\u6d88");
                    if (listener != null) {
                        listener.onResult(103,
                                1003, "\u5fae\u4fe1\u5206\u4eab\u53d6\u6d88", null);
                    }
                    ShareUtil.onShareResult(103,
                            "wechat");
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                ToastUtils.getInstance().showToastText(ShareApplication.getInstance(),
                        "\u5206\u4eab\u5931\u8d25");
                if (listener != null) {
                    listener.onResult(101,
                            1003, "\u5fae\u4fe1\u5206\u4eab\u5931\u8d25", null);
                }
                ShareUtil.onShareResult(101,
                        "wechat");
                break;
            default:
                break;
        }
        // Both activities close whatever the outcome. The stored share activity is skipped when it
        // is null or already finishing.
        finish();
        if (ShareApplication.shareMainActivity != null
                && !ShareApplication.shareMainActivity.isFinishing()) {
            ShareApplication.shareMainActivity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WeChatShareHelper.getWXApi(this);
        // The listener is loaded before handleIntent because handleIntent delivers the response to
        // onResp, which reads it.
        listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent,
                ShareIntentData.listenerKey, false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        listener = (ShareListener) ShareIntentData.getAndRemove(ShareApplication.shareIntent,
                ShareIntentData.listenerKey, false);
        // setIntent makes getIntent return this new intent instead of the one the activity was
        // created with.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

}
