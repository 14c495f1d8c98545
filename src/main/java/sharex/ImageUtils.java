/*
 * Bitmap helpers: crop and scale to a fixed 400 by 320 frame, scale to any size, decode from a
 * file, and save as PNG into app-private storage. Scaling and decoding catch OutOfMemoryError,
 * request a garbage collection and retry once, returning null if that also fails. Both save
 * methods take the class lock, so writes do not interleave.
 */
package sharex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具类
 */

public final class ImageUtils {


    /**
     * Fills the 400 by 320 frame (ratio 1.25) without stretching by cropping first. A bitmap
     * narrower than 1.25 keeps its full width and loses its bottom: 800 by 1000 gives height 640,
     * then both axes scale by 0.5. A wider one is cropped evenly on both sides: 1000 by 400 gives
     * width 500 and diff 500, so the crop starts at x 250, then both axes scale by 0.8. The source
     * must not be null and is recycled when a new bitmap results.
     */
    public static Bitmap normalizeBitmap(Bitmap sourceBitmap) {
        Bitmap bitmap = sourceBitmap;
        int targetWidth = 400;
        int targetHeight = 320;
        float targetRatio = 1.25f;
        float sourceScale = (float) bitmap.getWidth() / bitmap.getHeight();
        if (sourceScale < targetRatio) {
            Matrix m = new Matrix();
            int height = (int) ((float) bitmap.getWidth() / targetRatio);
            m.postScale((float) targetWidth / bitmap.getWidth(), (float) targetHeight / height);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height, m, true);
        } else if (sourceScale >= targetRatio) {
            Matrix m = new Matrix();
            int width = (int) ((float) bitmap.getHeight() * targetRatio);
            int diff = bitmap.getWidth() - width;
            m.postScale((float) targetWidth / width, (float) targetHeight / bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, diff / 2, 0, width, bitmap.getHeight(), m, true);
        }
        // createBitmap can hand back the source itself, for example a 400 by 320 input with an
        // identity matrix, and recycling it then would destroy the result.
        if (!sourceBitmap.equals(bitmap)) {
            sourceBitmap.recycle();
        }
        return bitmap;
    }


    /**
     * 置缩放图片大小
     */
    public final static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Bitmap ret = null;
        try {
            // Scales with filtering for smoother output; any failure other than running out of
            // memory is printed and gives null.
            ret = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (OutOfMemoryError e) {
            // One retry after a collection; a second OutOfMemoryError is swallowed and null is
            // returned.
            try {
                System.gc();
                ret = Bitmap.createScaledBitmap(bitmap, width, height, true);
            } catch (Exception ee) {
                ret = null;
                ee.printStackTrace();
            } catch (OutOfMemoryError oome) {
            }
        } catch (Exception e) {
            ret = null;
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 解码返回Bitmap
     */
    public final static Bitmap decodeBitmap(String pathName) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPurgeable = true;

        // RGB_565 stores two bytes per pixel and drops alpha, halving memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return decodeFileSafely(pathName, options);
    }

    /**
     * 安全解码返回Bitmap
     */
    private final static Bitmap decodeFileSafely(String pathName, BitmapFactory.Options options) {
        Bitmap ret = null;
        try {
            // decodeFile also returns null when the file is missing or cannot be decoded.
            ret = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                ret = BitmapFactory.decodeFile(pathName, options);
            } catch (OutOfMemoryError ee) {
                ret = null;
            }
        } catch (Exception e) {
            ret = null;
            e.printStackTrace();
        }
        return ret;
    }

    public synchronized static boolean saveBitmap(Context context, String filename, Bitmap bitmap) {
        return writeBitmapToFile(context, filename, bitmap);
    }

    private synchronized static boolean writeBitmapToFile(Context context, String filename, Bitmap bitmap) {
        boolean ret = true;
        FileOutputStream out = null;
        try {
            // Writes a file of that name in the app's private files directory, replacing any
            // existing content.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            int bytes = bitmap.getRowBytes() * bitmap.getHeight();
            int quality = 100;
            if (bytes > (1000 * 1000)) {
                // Quality drops in proportion above one million bytes: 4,000,000 bytes gives
                // 100,000,000 / 4,000,000 = 25.
                quality = 100 * 1000 * 1000 / bytes;
            }
            // Any Throwable during compression, a null bitmap included, makes the result false;
            // the finally block closes the stream either way.
            ret = bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            if (ret && out != null) {
                out.flush();
            }
        } catch (Throwable e) {
            ret = false;
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

}
