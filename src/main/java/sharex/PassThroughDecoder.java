/*
 * Bitmap step that returns the incoming bitmap unchanged and does not use the URL.
 */
package sharex;

import android.graphics.Bitmap;

import kotlin.jvm.functions.Function2;

public final class PassThroughDecoder implements Function2 {
    final LoadRequest.ImageBuilder builder;
    final BitmapTask task;

    public PassThroughDecoder(LoadRequest.ImageBuilder imageBuilder, BitmapTask bitmapTask) {
        this.builder = imageBuilder;
        this.task = bitmapTask;
    }

    /**
     * Only casts, so a non-Bitmap argument throws ClassCastException and null passes through as
     * null.
     */
    public final Object invoke(Object url, Object bitmap) {
        return (Bitmap) bitmap;
    }
}
