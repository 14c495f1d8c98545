/*
 * Wraps each reflected Method it is given in a new MessengerMethod, with no caching.
 */
package sharex;

import com.qihoo.messenger.MessengerMethodFactory;

import java.lang.reflect.Method;

public class DefaultMethodFactory implements MessengerMethodFactory {

    @Override
    public MessengerMethod build(Method method) {
        return new MessengerMethod(method);
    }
}
