package sharex;

import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calls VMRuntime.setHiddenApiExemptions, only on Android P and later.
 */
public final class HiddenApiBypass {

    private static Method setExemptionsMethod;
    private static Object vmRuntime;
    private static AtomicBoolean exemptAllDone;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Method forName = Class.class.getDeclaredMethod("forName", String.class);
                Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                Class vmRuntimeClass = (Class) forName.invoke(null, "dalvik.system.VMRuntime");
                Method getRuntimeMethod = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
                setExemptionsMethod = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions",
                        new Class[]{String[].class});
                vmRuntime = getRuntimeMethod.invoke(null);
            } catch (Throwable throwable) {
                Log.w("VMRuntimeHelper", "reflect bootstrap failed:", throwable);
            }
        }
        exemptAllDone = new AtomicBoolean(false);
    }

    public static int exemptAll() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        // Only the first call attempts the exemption. Every later call returns -1, even after a
        // success.
        if (exemptAllDone.compareAndSet(false, true)) {
            Log.d("VMRuntimeHelper", "exemptAll:" + exemptAllDone.get());
            // Every class type descriptor starts with "L", so this prefix covers all classes.
            if (invokeExemptions("L")) {
                return 0;
            }
        }

        return -1;
    }

    private static boolean invokeExemptions(String... signaturePrefixes) {
        if (vmRuntime == null || setExemptionsMethod == null) {
            return false;
        }
        try {
            setExemptionsMethod.invoke(vmRuntime, new Object[]{signaturePrefixes});
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

}
