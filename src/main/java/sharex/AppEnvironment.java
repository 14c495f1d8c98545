/*
 * Supplies device and storage facts: two folder paths under external storage, built once and kept
 * in static fields, the current screen size from the application instance's display metrics, and a
 * check of the device brand.
 */
package sharex;

import android.os.Build;
import android.os.Environment;

import com.qihoo.browser.share.ShareApplication;

public final class AppEnvironment {

    private static float cachedAspect = -1;

    private static String downloadDirPath = null;
    private static String tempPicDirPath = null;

    /**
     * 获取下载的文件夹路径
     */
    public static String getDownloadPath() {
        // Built on first call and reused afterwards; the download path has no trailing slash,
        // unlike the temp picture path below.
        if (downloadDirPath == null) {
            downloadDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360Browser/download";
        }
        return downloadDirPath;
    }

    /**
     * 获取临时图片文件夹路径
     */
    public static String getTempPicPath() {
        if (tempPicDirPath == null) {
            tempPicDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/360Browser/picview_temp/";
        }
        return tempPicDirPath;
    }

    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth() {
        // Read fresh on every call, so the value follows the current display metrics rather than a
        // cached one.
        return ShareApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight() {
        return ShareApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isQihooDevice() {
        // Compares Build.BRAND with two fixed names, ignoring case.
        return Build.BRAND.equalsIgnoreCase("QiKU") || Build.BRAND.equalsIgnoreCase("360");
    }
}
