package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

import java.lang.reflect.Type;

/**
 * Turns argument and result values into what a Parcel carries, and back, by their declared type.
 */
@Keep
public interface MessengerCodec {

    /**
     * Gives a value that Parcel.writeValue accepts.
     */
    Object encode(Object value, Type type);

    Object decode(Object data, Type type);
}
