/*
 * Base for tasks that take an input L and deliver a T or report failure. Each task holds two
 * phases whose priorities LoadRequest.Builder.load copies onto the main request and the failure
 * request.
 */
package sharex;

abstract class LoadTask<B, L, T> {
    Object data;
    protected Phase<L, T> primaryPhase = new Phase<L, T>() {
    };
    protected Phase<L, String> secondaryPhase = new Phase<L, String>() {
    };

    protected abstract void deliver(T t);

    protected abstract void onFailure();

    public Job.Priority getPrimaryPhase() {
        return this.primaryPhase.getPhase();
    }

    public Job.Priority getSecondaryPhase() {
        return this.secondaryPhase.getPhase();
    }

    /**
     * Hook for replacing the built request; the default returns it unchanged.
     */
    public LoadRequest applyRequest(LoadRequest request) {
        return request;
    }
}
