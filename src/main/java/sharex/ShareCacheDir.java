/*
 * Chooses a directory for temporary share images. getTempDir reads a stored path from the default
 * shared preferences, defaulting to AppEnvironment's picture path. If that directory is missing
 * and cannot be created, it tries the public Downloads directory and then the external storage
 * root, which is returned without further checks. getPreferences creates the preferences lazily,
 * at most once, using double-checked locking on the volatile field.
 */
package sharex;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class ShareCacheDir {

    static String defaultDirKey = "default_temp_dir";
    private static volatile SharedPreferences preferences;
    public static String getTempDir() {
        // Stays empty when no application context is available yet, so callers then get an empty
        // path.
        String  tmpPath = "";
        if(ShareCacheDir.getPreferences() != null){
            tmpPath = ShareCacheDir.getPreferences().getString(ShareCacheDir.defaultDirKey, AppEnvironment.getTempPicPath());
            if (!new File(tmpPath).exists()){
                if (!new File(tmpPath).mkdirs()){//Fall back to Downloads
                    tmpPath      = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    if (!new File(tmpPath).exists()){
                        if (!new File(tmpPath).mkdirs()){//Root path default
                            tmpPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        }
                    }
                }
            }
        }

        return tmpPath;
    }

    private static SharedPreferences getPreferences() {
        if (preferences == null) {
            synchronized (ShareCacheDir.class) {
                if(preferences == null && AppContextUtil.getApplication() != null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(AppContextUtil.getApplication());
                }
            }
        }
        return preferences;
    }
}
