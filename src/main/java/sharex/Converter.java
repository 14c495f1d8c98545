package sharex;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON converter: values of any type, including generic collections and plain objects, by Gson.
 */
public class Converter {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public Object fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
