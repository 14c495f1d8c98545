/*
 * Fluent builder for Messenger. create() starts it, and codec, methodFactory and registry set its
 * parts. asClient or asServer then builds a Messenger, which acts as both, returned under the
 * chosen interface.
 */
package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;
import com.qihoo.messenger.internal.DefaultMessengerCodec;

import sharex.DefaultMethodFactory;

/**
 * Messenger builder
 */
@SuppressWarnings("unused")
@Keep
public final class MessengerBuilder {

    private MessengerCodec codec;
    private ChannelRegistry registry;
    private MessengerMethodFactory methodFactory;

    private MessengerBuilder() {
    }

    private Messenger build() {
        wrapperParameters();
        return new Messenger(codec, registry, methodFactory);
    }

    public static MessengerBuilder create() {
        return new MessengerBuilder();
    }

    /**
     * Codec and method factory fall back to DefaultMessengerCodec and DefaultMethodFactory, but a
     * missing registry throws IllegalArgumentException. The defaults are stored in the builder, so
     * a second build reuses the same instances.
     */
    private void wrapperParameters() {
        if (codec == null) {
            codec = new DefaultMessengerCodec();
        }

        if (registry == null) {
            throw new IllegalArgumentException("ChannelRegistry must set!");
        }

        if (methodFactory == null) {
            methodFactory = new DefaultMethodFactory();
        }
    }

    public final Client asClient() {
        return build();
    }

    public final Server asServer() {
        return build();
    }

    public final MessengerBuilder codec(MessengerCodec codec) {
        this.codec = codec;
        return this;
    }

    public final MessengerBuilder methodFactory(MessengerMethodFactory methodFactory) {
        this.methodFactory = methodFactory;
        return this;
    }


    public final MessengerBuilder registry(ChannelRegistry registry) {
        this.registry = registry;
        return this;
    }

}
