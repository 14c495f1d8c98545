/*
 * Detects the device vendor from android.os.Build, comparing each name without regard to case.
 * Xiaomi is matched on MANUFACTURER and the other vendors on BRAND.
 */
package sharex;

import android.os.Build;

public final class BrandUtils {
    public static boolean checked;

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    public static boolean isHuaweiOrHonor() {
        // Either brand string matches, so Honor devices take the same path as Huawei devices.
        return Build.BRAND.equalsIgnoreCase("Huawei") || Build.BRAND.equalsIgnoreCase("Honor");
    }

    public static boolean isVivo() {
        return Build.BRAND.equalsIgnoreCase("vivo");
    }

    public static boolean isOppo() {
        return Build.BRAND.equalsIgnoreCase("OPPO");
    }

}
