/*
 * Load task that takes a list of strings and delivers a list of bitmaps.
 */
package sharex;

import android.graphics.Bitmap;

import java.util.List;

public abstract class BitmapListTask extends LoadTask<BitmapListTask, List<String>, List<Bitmap>> {
}
