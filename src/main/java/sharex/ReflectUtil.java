package sharex;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtil {

    private static Object[] EMPTY_ARGS = new Object[]{};

    @SuppressWarnings("unchecked")
    private static <T> T invokeMethodOn(Class<?> cls, Object instance, String methodName, Class<?>[] parameterTypes, Object... args) {
        Method method = findMethod(cls, methodName, parameterTypes);
        if (method == null) { // 当方法为空的时候， 直接返回
            return null;
        }
        try {
            args = (args == null ? EMPTY_ARGS : args);
            return (T) method.invoke(instance, args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T readStaticField(ClassLoader loader, String className, String fieldName) {
        try {
            Class<?> c = loader.loadClass(className);
            return (T) readStaticFieldValue(c, fieldName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T invokeStaticMethod(ClassLoader loader, String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> cls = loader.loadClass(className);
            return invokeMethodOn(cls, null, methodName, parameterTypes, args);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> T invokeInstanceMethod(Object instance, String methodName, Object... args) {
        // With null parameter types the lookup matches a method with no parameters.
        return invokeMethodOn(instance.getClass(), instance, methodName, null, args);
    }

    /**
     * 通过反射拿field
     */
    private static Field findField(Class clazz, String name) {
        Class mClazz = clazz;
        // Searches the class and then its superclasses, stopping before Object. An empty name
        // returns null at once.
        while (null != mClazz && mClazz != Object.class && !TextUtils.isEmpty(name)) {
            Field field;
            try {
                field = mClazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // 当前类不存在，去父类找
                mClazz = mClazz.getSuperclass();
                continue;
            }
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field;
        }
        return null;
    }

    /**
     * 通过反射获取method
     */
    private static Method findMethod(Class clazz, String name, Class... parameterTypes) {
        Class mClazz = clazz;
        while (null != mClazz && mClazz != Object.class && !TextUtils.isEmpty(name)) {
            Method method;
            try {
                method = mClazz.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 当前类不存在，去父类找
                mClazz = mClazz.getSuperclass();
                continue;
            }
            // Made accessible so private and protected methods can be invoked.
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    /**
     * 静态字段取值
     */
    @SuppressWarnings("unchecked")
    private static <T> T readStaticFieldValue(Class cls, String name) {
        try {
            Field field = findField(cls, name);
            // A missing field leaves field null. The resulting NullPointerException is caught and
            // null is returned, as it is for a non-static field.
            return (T) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
