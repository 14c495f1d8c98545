package sharex;

public final class RequestHelper {
    /**
     * Enqueues the prepared request with a default listener. The casts assume its request is
     * ImageOptions.
     */
    public static int execute(Request2.PreparedRequest prepared) {
        BitmapLoader loader = BitmapLoader.INSTANCE;
        ImageOptions options = (ImageOptions) prepared.request;
        BitmapLoader.DefaultListener listener = new BitmapLoader.DefaultListener();
        return BitmapLoader.enqueueRequest((BoxRequest) options, (BitmapLoader.Listener) listener);
    }
}
