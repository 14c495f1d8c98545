/*
 * Handles an image result for a bitmap task. It first stores the result's tags on the task, then
 * passes the bitmap to the task's deliver method when the result has one.
 */
package sharex;

import kotlin.jvm.functions.Function1;

public final class BitmapTaskCallback implements Function1 {
    final LoadRequest.ImageBuilder builder;
    final BitmapTask task;
    final ByteLoader loader;

    public BitmapTaskCallback(LoadRequest.ImageBuilder imageBuilder, BitmapTask bitmapTask, ByteLoader byteLoader) {
        this.builder = imageBuilder;
        this.task = bitmapTask;
        this.loader = byteLoader;
    }

    public final Object invoke(Object obj) {
        ImageRequest.ImageResult imageResult = (ImageRequest.ImageResult) obj;
        this.task.data = imageResult.getTags();
        if (imageResult.getBitmap() != null) {
            this.task.deliver(imageResult.getBitmap());
        } else if (imageResult.getData() == null) {
            throw new IllegalStateException("The result bitmap and data are not both null!");
        }
        return null;
    }
}
