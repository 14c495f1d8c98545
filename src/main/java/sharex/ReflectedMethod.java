package sharex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A public static method resolved once, by name, through a class loader.
 */
public final class ReflectedMethod {

    private final Method method;

    public ReflectedMethod(ClassLoader loader, String className, String methodName, Class[] paramTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        this.method = loader.loadClass(className).getMethod(methodName, paramTypes);
    }

    /**
     * Failures come back as RuntimeException.
     */
    public Object invoke(Object... args) {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
