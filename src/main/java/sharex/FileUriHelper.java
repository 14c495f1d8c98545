/*
 * Turns a file path or file-scheme string into a Uri that can be handed to another app through an
 * Intent. One shared instance, built lazily with the application context, holds a
 * ContentUriInserter. On Android N and later, when the app also targets N or later, the path is
 * registered through that inserter and its result comes back; otherwise a plain file Uri is
 * returned.
 */
package sharex;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * 文件的uri辅助类
 */
public class FileUriHelper {

    private Context appContext;

    private static volatile FileUriHelper instance;

    private ContentUriInserter resolver;

    private FileUriHelper(Context context) {
        // Only the application context is kept, so the static instance does not hold on to the
        // caller's Activity; contexts passed on later calls are ignored.
        this.appContext = context.getApplicationContext();
        resolver = new ContentUriInserter(appContext);
    }

    /**
     * 单例获取实例
     */
    public static FileUriHelper getInstance(Context context) {
        // Double-checked locking; the volatile field makes the built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (FileUriHelper.class) {
                if (instance == null) {
                    instance = new FileUriHelper(context);
                }
            }
        }
        return instance;
    }

    public final Uri getFileUri(String path, Intent intent) {
        try {
            if (!TextUtils.isEmpty(path)) {
                Uri uri = Uri.parse(path);
                if (TextUtils.equals("file", uri.getScheme())) {
                    path = uri.getPath();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && appContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
                    // The read grant is added to the intent before the content Uri is built, so
                    // the receiver can open it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ContentUriInserter inserter = this.resolver;
                    File file = new File(path);
                    Uri contentUri = new Uri.Builder().scheme("content").authority(inserter.context.getPackageName() + ".FileProvider")
                            .path("/inter-control/file").build();
                    ContentValues values = new ContentValues();
                    values.put("filePath", file.getAbsolutePath());
                    return inserter.insert(contentUri, values);
                }
                return Uri.fromFile(new File(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty path or any exception along the way yields null.
        return null;
    }
}
