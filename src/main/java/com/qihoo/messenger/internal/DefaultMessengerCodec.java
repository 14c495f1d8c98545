package com.qihoo.messenger.internal;

import sharex.Converter;
import sharex.ConverterCodec;

/**
 * The codec used when none is set: values travel as JSON text.
 */
public class DefaultMessengerCodec extends ConverterCodec {

    public DefaultMessengerCodec() {
        super(new Converter());
    }
}
