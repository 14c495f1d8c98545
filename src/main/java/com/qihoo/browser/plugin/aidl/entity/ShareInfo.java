package com.qihoo.browser.plugin.aidl.entity;

/**
 * What the host asks to share; ShareUtil.startShare copies it into ShareData.
 */
public class ShareInfo {
    public String mContent;
    public String mImgPath;
    public String mOriginalUrl;
    public String mShareOriginal;
    public String mTitle;
    public String mUrl;
    public int mShareType;
    public boolean mRateDialog;
}
