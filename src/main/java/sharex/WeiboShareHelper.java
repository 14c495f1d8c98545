/*
 * Opens the Weibo share activity with the share data, after first downloading any remote image to
 * a local file. If Weibo is not installed it does nothing and shows no message. http and https
 * image paths are fetched through RequestHelper without the cache. The activity then starts with
 * either the local file path or, on failure, an empty path.
 */
package sharex;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.browser.share.sinaweibo.WBShareActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import okio.BufferedSink;
import okio.Okio;

public final class WeiboShareHelper {

    public static String appKey;

    public static void shareToWeibo(Context context, ShareData share) {
        if (!PackageChecker.INSTANCE.isPackageInstalled(context, "com.sina.weibo")) {
            return;
        }
        String path = share.imgPath;
        if (!TextUtils.isEmpty(path) && (path.startsWith("http://") || path.startsWith("https://"))) {
            // Remote images are downloaded to a local file before sharing
            RequestHelper.execute(new LoadRequest.StreamBuilder().setTag(path).disableAnimation().setInputStream(new StreamTask() {

                @Override
                public final void deliver(InputStream inputStream) {
                    try {
                        // A random UUID plus the current time in milliseconds gives each download
                        // its own file name.
                        String imgName = UUID.randomUUID().toString() + System.currentTimeMillis() + ".jpg";
                        File file = new File(AppEnvironment.getDownloadPath(), imgName);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(file)));
                        // writeAll copies the whole response stream into the file before the sink
                        // is flushed and closed.
                        sink.writeAll(Okio.source(inputStream));
                        sink.flush();
                        sink.close();
                        // imgPath is replaced with the local path before putToIntent, so the
                        // activity receives the file and not the URL.
                        share.imgPath = file.getAbsolutePath();
                        Intent intent = new Intent(context, WBShareActivity.class);
                        share.putToIntent(intent);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        // A failed write goes on as a failed download: the share opens without
                        // an image.
                        onFailure();
                    }
                }

                @Override
                public final void onFailure() {
                    // An empty path makes the activity open without an image. Both the download
                    // failure and a failed write end here.
                    share.imgPath = "";
                    Intent intent = new Intent(context, WBShareActivity.class);
                    share.putToIntent(intent);
                    context.startActivity(intent);
                }
            }).disableCache().build());
            return;
        }
        // Local or empty image paths are passed through unchanged.
        Intent intent = new Intent(context, WBShareActivity.class);
        share.putToIntent(intent);
        context.startActivity(intent);
    }

}
