package sharex;

public final class RequestHelper {
    /**
     * Enqueues the prepared request with a default listener. The casts assume its request is
     * ImageOptions.
     */
    public static int execute(LoadRequest.PreparedRequest prepared) {
        ImageEngine loader = ImageEngine.INSTANCE;
        ImageOptions options = (ImageOptions) prepared.request;
        ImageEngine.DefaultListener listener = new ImageEngine.DefaultListener();
        return ImageEngine.enqueueRequest((BoxRequest) options, (ImageEngine.Listener) listener);
    }
}
