/*
 * Picks one vendor-specific way to find out whether the screen has a notch and to let a window
 * extend into it. getStrategy chooses the strategy from the OS level and the BrandUtils checks,
 * and keeps it for the life of the process. Each vendor strategy reads its answer once through
 * reflection, a system property or a system feature, and caches it in its own field. applyCutout
 * changes the window only on Huawei and Xiaomi devices. The Huawei and Xiaomi versions catch and
 * log any exception, so they never throw.
 */
package sharex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public final class NotchUtils {

    /**
     * Written only inside getStrategy. After the first call it holds the strategy for the rest of
     * the process.
     */
    private static CutoutStrategy strategy;

    public static CutoutStrategy getStrategy() {
        if (strategy == null) {
            synchronized (CutoutStrategy.class) {
                if (strategy == null) {
                    // Below API 26 (Android O) the result is always NoCutoutStrategy. At or above
                    // it, brands are tested in order: Huawei/Honor, OPPO, vivo, Xiaomi, and any
                    // other brand falls back to NoCutoutStrategy.
                    strategy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            BrandUtils.isHuaweiOrHonor() ? new HuaweiCutoutStrategy() :
                                    BrandUtils.isOppo() ? new OppoCutoutStrategy() :
                                            BrandUtils.isVivo() ? new VivoCutoutStrategy() :
                                                    BrandUtils.isXiaomi() ? new MiuiCutoutStrategy() :
                                                            new NoCutoutStrategy() :
                            new NoCutoutStrategy();
                }
            }
        }

        return strategy;
    }

    /**
     * hasCutout only reports whether there is a notch. applyCutout is the only method that changes
     * a window.
     */
    public interface CutoutStrategy {
        boolean hasCutout(Context context);

        void applyCutout(Window window);
    }

    static final class HuaweiCutoutStrategy implements CutoutStrategy {

        /**
         * Stays null until the first hasCutout call, then holds the answer.
         */
        private Boolean cachedResult;

        @Override
        public boolean hasCutout(Context context) {
            if (cachedResult == null) {
                // Set to false before the reflective lookup, so a failed lookup caches false and
                // is not tried again.
                cachedResult = false;

                try {
                    ClassLoader cl = context.getClassLoader();
                    Class clazz = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                    Method get = clazz.getMethod("hasNotchInScreen");
                    // hasNotchInScreen is called as a static method, so the receiver passed to
                    // invoke is ignored.
                    cachedResult = (Boolean) get.invoke(clazz);
                } catch (Exception ignore) {
                }
            }

            return cachedResult;
        }

        /**
         * 华为刘海屏全屏显示FLAG
         */
        private final int FLAG_NOTCH_SUPPORT = 0x00010000;

        /**
         * 应用全屏显示
         */
        @Override
        public void applyCutout(Window window) {
            // A null window is ignored, with no log entry.
            if (null == window)
                return;
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Context context = window.getContext();
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                // If the manifest declares no meta-data, metaData is null. The resulting exception
                // is caught and logged below.
                boolean isNSA = applicationInfo.metaData.getBoolean("android.notch_support",
                        false);
                // The vendor flag is added only when the manifest meta-data android.notch_support
                // is missing or false.
                if (isNSA == false) {
                    Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
                    Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
                    // LayoutParamsEx is built around the window's own attributes object, lp, which
                    // addHwFlags then receives the flag for.
                    Object layoutParamsExObj = con.newInstance(lp);
                    Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
                    method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
                }
            } catch (Exception e) {
                LogUtil.errorWithThrowable("CutoutUtil", "displayHwCutout", e);
            }

        }
    }

    static final class MiuiCutoutStrategy implements CutoutStrategy {

        private Boolean cachedResult;

        @Override
        public boolean hasCutout(Context context) {
            // Same scheme as the Huawei version: the answer is cached as false first, so a
            // reflection failure is printed and not tried again.
            if (cachedResult == null) {
                cachedResult = false;

                try {
                    Class<?> spClz = Class.forName("android.os.SystemProperties");
                    Method method = spClz.getDeclaredMethod("getInt", String.class, int.class);
                    method.setAccessible(true);
                    // A missing ro.miui.notch property yields the default 0, so only a value of
                    // exactly 1 counts as a notch.
                    boolean has = ((int) method.invoke(null, "ro.miui.notch", 0)) == 1;

                    cachedResult = has;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return cachedResult;
        }

        /**
         * 小米刘海屏全屏显示FLAG
         */
        private final static int FLAG_NOTCH_PORTRAIT = 0x00000100;
        private final static int FLAG_NOTCH_LANDSCAPE = 0x00000200;

        /**
         * 应用全屏显示
         */
        @Override
        public void applyCutout(Window window) {
            if (null == window)
                return;
            try {
                Context context = window.getContext();
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                String ret = applicationInfo.metaData.getString("notch.config");
                // Extra flags are added only when the manifest has no notch.config meta-data
                // string.
                if (ret == null) {
                    Method method = Window.class.getMethod("addExtraFlags", int.class);
                    // Both orientation flags are set in one call: 0x100 | 0x200 = 0x300.
                    method.invoke(window, FLAG_NOTCH_PORTRAIT | FLAG_NOTCH_LANDSCAPE);
                }
            } catch (Exception e) {
                LogUtil.errorWithThrowable("CutoutUtil", "displayXmCutout", e);
            }
        }
    }

    static final class VivoCutoutStrategy implements CutoutStrategy {
        private Boolean cachedResult;

        @Override
        public boolean hasCutout(Context context) {
            // The FtFeature result is cached after the first call. Any reflection failure leaves
            // the cached value false.
            if (cachedResult == null) {

                cachedResult = false;
                try {
                    ClassLoader cl = context.getClassLoader();
                    Class ftFeature = cl.loadClass("android.util.FtFeature");
                    Method method = ftFeature.getMethod("isFeatureSupport", int.class);
                    Boolean result = (Boolean) method.invoke(ftFeature, 0x20);
                    cachedResult = result;
                } catch (Exception e) {
                }
            }

            return cachedResult;
        }

        /**
         * Does nothing; on vivo devices only hasCutout has an effect.
         */
        @Override
        public void applyCutout(Window window) {
        }
    }

    static final class OppoCutoutStrategy implements CutoutStrategy {

        private Boolean cachedResult;

        @Override
        public boolean hasCutout(Context context) {
            if (cachedResult == null) {
                // No exception handling here; the system-feature answer is cached as soon as it is
                // read.
                cachedResult = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            }

            return cachedResult;
        }

        /**
         * Does nothing; on OPPO devices only hasCutout has an effect.
         */
        @Override
        public void applyCutout(Window window) {
        }
    }

    /**
     * Used below API 26 and for brands that are not matched. It reports no notch and leaves the
     * window unchanged.
     */
    static final class NoCutoutStrategy implements CutoutStrategy {

        @Override
        public boolean hasCutout(Context context) {
            return false;
        }

        @Override
        public void applyCutout(Window window) {
        }
    }
}
