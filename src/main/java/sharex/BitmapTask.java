/*
 * Load task that takes one string and delivers one bitmap, with a byte loader.
 */
package sharex;

import android.graphics.Bitmap;

public abstract class BitmapTask extends LoadTask<BitmapTask, String, Bitmap> {
    public ByteLoader fetcher;
}
