/*
 * Wraps a BoxRequest and provides builders that configure and build one. A Builder holds two cache
 * flags and a BoxRequest.Builder. Its load method attaches a failure callback and a main request,
 * sets their priorities from the task's two phases, and installs a transform that lets the task
 * replace the built request. Building then runs the private LoadRequest(Builder) constructor,
 * which sets cache-based priorities on requests that report hasNoBuilder and then calls build.
 * ImageBuilder and StreamBuilder each start their own kind of request builder, and StreamBuilder
 * connects it to a StreamTask that receives the input stream.
 */
package sharex;

import java.io.InputStream;
import java.util.Collections;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class LoadRequest {
    /**
     * Assigned by each constructor; RequestHelper reads it to enqueue the built request.
     */
    public BoxRequest request;

    private LoadRequest(BoxRequest boxRequest) {
        this.request = boxRequest;
    }

    /**
     * The byte parameter only gives this package-visible constructor a signature distinct from the
     * private one; its value is ignored.
     */
    LoadRequest(BoxRequest boxRequest, byte b) {
        this(boxRequest);
    }

    /**
     * Builder-less requests get their priority set here. The failure request follows diskCache
     * and the main request follows memoryCache: MAIN when the flag is set, LIGHT otherwise.
     */
    private LoadRequest(Builder builder) {
        if (builder.requestBuilder.failure != null && builder.requestBuilder.failure.hasNoBuilder()) {
            // For example, after disableCache both flags are false, so the failure request and the
            // main request both get light priority.
            if (builder.diskCache) {
                RequestPriorityKt.mainPriority(builder.requestBuilder.failure);
            } else {
                RequestPriorityKt.lightPriority(builder.requestBuilder.failure);
            }
        }
        if (builder.requestBuilder.getRequest() != null && builder.requestBuilder.getRequest().hasNoBuilder()) {
            if (builder.memoryCache) {
                RequestPriorityKt.mainPriority(builder.requestBuilder.getRequest());
            } else {
                RequestPriorityKt.lightPriority(builder.requestBuilder.getRequest());
            }
        }
        // The priorities are applied before build is called on the request builder.
        this.request = builder.requestBuilder.build();
    }

    /**
     * Package-visible route to the private builder constructor, used by SimpleRequest and
     * PreparedRequest.
     */
    LoadRequest(Builder builder, byte b) {
        this(builder);
    }

    /**
     * Self-typed builder: B is the concrete subclass, so chained calls return that subclass
     * through unchecked casts.
     */
    public static class Builder<B extends Builder> {
        /**
         * Both flags start as true, only disableCache clears them, and only the LoadRequest
         * builder constructor reads them.
         */
        boolean memoryCache = true;
        boolean diskCache = true;
        /**
         * The base class leaves this null; each concrete builder's constructor sets it.
         */
        public BoxRequest.Builder requestBuilder;

        public final B disableCache() {
            this.memoryCache = false;
            this.diskCache = false;
            return (B) this;
        }

        public final B setTag(String tag) {
            this.requestBuilder.setUrl(tag);
            return (B) this;
        }

        /**
         * When called before building, this sets the failure and main requests that the
         * LoadRequest constructor later reads. It also registers a transform that wraps each built
         * BoxRequest in a LoadRequest and passes it to loadTask.applyRequest. The failure callback
         * calls onFailure on the task whatever URL and message it receives.
         */
        public final void load(final LoadTask loadTask, Request request) {
            FailedRequest failure = new FailedRequest(new Function2() {
                public final Object invoke(Object url, Object message) {
                    String failedUrl = (String) url;
                    if (loadTask instanceof BitmapListTask) {
                        Collections.singletonList(failedUrl);
                        loadTask.onFailure();
                    } else {
                        loadTask.onFailure();
                    }
                    return null;
                }
            });
            this.requestBuilder.failure = failure;
            this.requestBuilder.setRequest(request);
            // The secondary phase sets the failure request's priority; when the phase is null, no
            // branch matches and no priority call is made.
            if (loadTask.getSecondaryPhase() == Job.Priority.LIGHT) {
                RequestPriorityKt.lightPriority(failure);
            } else if (loadTask.getSecondaryPhase() == Job.Priority.MAIN) {
                RequestPriorityKt.mainPriority(failure);
            } else if (loadTask.getSecondaryPhase() == Job.Priority.LOGIC) {
                RequestPriorityKt.logicPriority(failure);
            }
            // The primary phase sets the main request's priority in the same way.
            if (loadTask.getPrimaryPhase() == Job.Priority.LIGHT) {
                RequestPriorityKt.lightPriority(request);
            } else if (loadTask.getPrimaryPhase() == Job.Priority.MAIN) {
                RequestPriorityKt.mainPriority(request);
            } else if (loadTask.getPrimaryPhase() == Job.Priority.LOGIC) {
                RequestPriorityKt.logicPriority(request);
            }
            // The default LoadTask.applyRequest returns the wrapper unchanged, so the same
            // BoxRequest comes back, while a null from applyRequest makes the transform return
            // null.
            this.requestBuilder.setTransform(new Function1() {
                public final Object invoke(Object built) {
                    BoxRequest boxRequest = (BoxRequest) built;
                    // The byte overload only stores the BoxRequest, with no priority step and no
                    // build step.
                    LoadRequest applied = loadTask.applyRequest(new LoadRequest(boxRequest, (byte) 0));
                    if (applied == null) {
                        return null;
                    }
                    return applied.request;
                }
            });
        }

        /**
         * Clears the fade-in of an image builder, and the cache flag of the other known builder
         * types, which have no animation. Any other builder type is left unchanged.
         */
        public final B disableAnimation() {
            if (this.requestBuilder instanceof ImageBoxRequest.Builder) {
                ((ImageBoxRequest.Builder) this.requestBuilder).fadeIn = false;
            } else if (this.requestBuilder instanceof ImageOptions.Builder) {
                ((ImageOptions.Builder) this.requestBuilder).useCache = false;
            } else if (this.requestBuilder instanceof BitmapBoxRequest.Builder) {
                ((BitmapBoxRequest.Builder) this.requestBuilder).diskCacheEnabled = false;
            }
            return (B) this;
        }
    }

    /**
     * Starts an image request builder with fade-in and cacheable both turned on.
     */
    public static final class ImageBuilder extends Builder<ImageBuilder> {
        public ImageBuilder() {
            this.requestBuilder = new ImageBoxRequest.Builder();
            ((ImageBoxRequest.Builder) this.requestBuilder).fadeIn = true;
            ((ImageBoxRequest.Builder) this.requestBuilder).cacheable = true;
        }
    }

    /**
     * Built request type that adds nothing to LoadRequest; both constructors forward to the
     * builder constructor.
     */
    public static final class SimpleRequest extends LoadRequest {
        private SimpleRequest(Builder builder) {
            super(builder, (byte) 0);
        }

        public SimpleRequest(Builder builder, byte b) {
            this(builder);
        }
    }

    /**
     * Builds stream requests on an ImageOptions builder with useCache turned on.
     */
    public static final class StreamBuilder extends Builder<StreamBuilder> {
        public StreamBuilder() {
            this.requestBuilder = new ImageOptions.Builder();
            ((ImageOptions.Builder) this.requestBuilder).useCache = true;
        }

        /**
         * Calls load with a StreamCall whose callback casts the received object to an InputStream
         * and passes it to task.deliver; the URL argument is not used.
         */
        public final StreamBuilder setInputStream(final StreamTask task) {
            load(task, new StreamCall(new Function2() {
                public final Object invoke(Object url, Object stream) {
                    task.deliver((InputStream) stream);
                    return null;
                }
            }));
            return this;
        }

        /**
         * Runs the LoadRequest builder constructor, which applies the cache-based priorities and
         * then calls build on the request builder.
         */
        public final PreparedRequest build() {
            return new PreparedRequest(this, (byte) 0);
        }
    }

    /**
     * Result of StreamBuilder.build, which RequestHelper.execute takes.
     */
    public static final class PreparedRequest extends LoadRequest {
        private PreparedRequest(Builder builder) {
            super(builder, (byte) 0);
        }

        PreparedRequest(Builder builder, byte b) {
            this(builder);
        }
    }
}
