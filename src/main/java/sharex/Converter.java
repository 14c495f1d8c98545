package sharex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON converter on org.json. It handles null, strings, primitives and their boxes, enums (by
 * name), arrays, collections and maps (element types from the generic type), and plain objects
 * through their non-static, non-transient fields. Plain objects are rebuilt through a no-argument
 * constructor.
 */
public class Converter {

    public String toJson(Object value) {
        try {
            Object json = toJsonValue(value);
            if (json instanceof String) {
                return JSONObject.quote((String) json);
            }
            if (json instanceof Number) {
                return JSONObject.numberToString((Number) json);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object fromJson(String json, Type type) {
        try {
            return fromJsonValue(new JSONTokener(json).nextValue(), type);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        if (value instanceof Map) {
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                object.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
            }
            return object;
        }
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (isData(field)) {
                    field.setAccessible(true);
                    try {
                        object.put(field.getName(), toJsonValue(field.get(value)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private Object fromJsonValue(Object json, Type type) throws JSONException {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        Class<?> raw = rawType(type);
        if (raw == Object.class) {
            return plain(json);
        }
        if (raw == String.class) {
            return json.toString();
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
        }
        if (raw == char.class || raw == Character.class) {
            return json.toString().charAt(0);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number n = json instanceof Number ? (Number) json : new BigDecimal(json.toString());
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == long.class || raw == Long.class) return n.longValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            return n;
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, json.toString());
        }
        if (raw.isArray()) {
            Type component = type instanceof GenericArrayType
                    ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            JSONArray array = (JSONArray) json;
            Object result = Array.newInstance(rawType(component), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(result, i, fromJsonValue(array.get(i), component));
            }
            return result;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> result = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                    ? (Set.class.isAssignableFrom(raw) ? new LinkedHashSet<>() : new ArrayList<>())
                    : (Collection<Object>) newInstance(raw);
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                result.add(fromJsonValue(array.get(i), typeArgument(type, 0)));
            }
            return result;
        }
        JSONObject object = (JSONObject) json;
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> result = raw.isInterface() || Modifier.isAbstract(raw.getModifiers())
                    ? new LinkedHashMap<>() : (Map<Object, Object>) newInstance(raw);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(fromJsonValue(key, typeArgument(type, 0)), fromJsonValue(object.get(key), typeArgument(type, 1)));
            }
            return result;
        }
        Object result = newInstance(raw);
        for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (isData(field) && object.has(field.getName())) {
                    field.setAccessible(true);
                    try {
                        field.set(result, fromJsonValue(object.get(field.getName()), field.getGenericType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * JSON objects and arrays become Maps and Lists when no type says otherwise.
     */
    private Object plain(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJsonValue(((JSONArray) json).get(i), Object.class));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJsonValue(((JSONObject) json).get(key), Object.class));
            }
            return map;
        }
        return json;
    }

    private static boolean isData(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawType(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(rawType(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return rawType(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawType(((TypeVariable) type).getBounds()[0]);
        }
        return Object.class;
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create " + c.getName(), e);
        }
    }
}
