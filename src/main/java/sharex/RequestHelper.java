package sharex;

public final class RequestHelper {
    /**
     * Enqueues the prepared request with a default listener. The cast assumes its request is
     * ImageOptions.
     */
    public static int execute(LoadRequest.PreparedRequest prepared) {
        ImageOptions options = (ImageOptions) prepared.request;
        ImageEngine.DefaultListener listener = new ImageEngine.DefaultListener();
        return ImageEngine.enqueueRequest(options, listener);
    }
}
