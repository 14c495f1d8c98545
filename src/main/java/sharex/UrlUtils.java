/*
 * Small URL helpers: read a query parameter, spot news share links by fixed substrings, and append
 * share parameters to those links.
 */
package sharex;

import android.net.Uri;
import android.text.TextUtils;

/**
 * 处理url
 */

public final class UrlUtils {

    /**
     * 查询参数
     */
    public static String getQueryParam(String url, String queryName) {
        String res = "";
        try {
            // getQueryParameter returns null when the name is absent; "" comes back only when
            // parsing throws, as for a null url or a non-hierarchical one.
            res = Uri.parse(url).getQueryParameter(queryName);
        } catch (Exception e) {
            LogUtil.info("UrlUtils", "url=" + url);
        }
        return res;
    }

    /**
     * 是否资讯分享url
     */
    public static boolean isNewsShareUrl(String url) {
        // All four substrings must appear somewhere in the url, not only in its host or query.
        return !TextUtils.isEmpty(url) && url.contains("news.example") && url.contains("&sign") && url.contains("&uid");
    }

    /**
     * 添加分享的act到url中
     */
    public static String appendShareAction(String url, String to) {
        int result = 0;
        if (isNewsShareUrl(url)) {
            result = 1;
        }
        if (result == 1) {
            if (!TextUtils.isEmpty(to)) {
                // to is appended as is, without encoding: "...&uid=7" with to "wx" becomes
                // "...&uid=7&act=share&to=wx". Other urls, or an empty to, are returned unchanged.
                return url + "&act=share&to=" + to;
            }
        }
        return url;
    }
}
