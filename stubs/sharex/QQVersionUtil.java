// Stand-in for the QQ open SDK's SystemUtils.compareQQVersion (not served): compares the versionName
// of the installed com.tencent.mobileqq.
package sharex;

import android.content.Context;
import android.content.pm.PackageManager;

public class QQVersionUtil {

    /**
     * Below 0 when QQ is older than version or not installed, 0 when equal, above 0 when newer.
     * Versions are compared part by part, numerically, at the dots.
     */
    public static int compareQQVersion(Context context, String version) {
        String installed;
        try {
            installed = context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        if (installed == null) {
            return -1;
        }
        String[] a = installed.split("\\.");
        String[] b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
