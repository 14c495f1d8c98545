/*
 * Asks the package manager whether a messaging app can take an smsto: intent and whether a given
 * package is installed. Both methods return false instead of throwing.
 */
package sharex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.qihoo.browser.share.ShareApplication;

import java.util.List;

public final class PackageUtils {

    public static boolean hasSmsApp() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        // Only activities that resolve a plain ACTION_SENDTO to smsto: with the default category
        // are considered.
        List<ResolveInfo> resList = ShareApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
        try {
            for (ResolveInfo info : resList) {
                String packageName = info.activityInfo.applicationInfo.packageName;
                // A match is either exactly com.android.mms, or any name containing both
                // "android." and ".messaging". A null package name throws here, and the catch
                // below then makes the whole check return false.
                if ((!TextUtils.isEmpty(packageName) && "com.android.mms".equals(packageName)) || (packageName.contains("android.") && packageName.contains(".messaging"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns false when there is no package manager.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a missing package. packageInfo then
            // stays null and the method returns false.
            packageInfo = manager.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }
}
