// Stand-in for the QQ open SDK's SLog (not served): logs through android.util.Log.
package sharex;

import android.util.Log;

public class SdkLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
