package sharex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * One interface or service method as the messenger sees it. The signature, name plus parameter
 * type names, identifies the method on both sides whatever class loader defined it.
 */
public class MessengerMethod {

    private final Method method;
    private final String signature;

    public MessengerMethod(Method method) {
        this.method = method;
        StringBuilder sb = new StringBuilder(method.getName()).append('(');
        Class<?>[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(parameterTypes[i].getName());
        }
        this.signature = sb.append(')').toString();
    }

    public Method getMethod() {
        return method;
    }

    public String signature() {
        return signature;
    }

    public Type[] getParameterTypes() {
        return method.getGenericParameterTypes();
    }

    public Type getReturnType() {
        return method.getGenericReturnType();
    }

    /**
     * Calls the method on target and rethrows what the method itself throws.
     */
    public Object invoke(Object target, Object[] args) throws Throwable {
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
