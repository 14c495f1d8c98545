package com.qihoo.messenger;

import com.qihoo.messenger.annotation.Keep;

import java.lang.reflect.Method;

import sharex.MessengerMethod;

/**
 * Remote invocation handler factory.
 */
@Keep
public interface MessengerMethodFactory {

    /**
     * Create a method of given descriptor.
     */
    MessengerMethod build(Method method);
}
