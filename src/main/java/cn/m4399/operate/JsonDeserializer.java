package cn.m4399.operate;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns JSON values into objects of a given type, the reverse of JsonSerializer.
 */
public final class JsonDeserializer {

    private static final List<JsonConverter> HANDLERS = new ArrayList<JsonConverter>();

    static {
        // Order matters, as in JsonSerializer.
        HANDLERS.add(new IdentityConverter());
        // A converter that accepts the class but returns null hands on to the next one.
        HANDLERS.add(new DateAdapter());
        HANDLERS.add(new CollectionConverter());
        HANDLERS.add(new JsonArrayConverter());
        HANDLERS.add(new ReflectiveSerializer());
    }

    /**
     * Converts json with the first converter that accepts the raw class of type and gives a
     * non-null result; JSON null gives null.
     */
    public static Object deserialize(Object json, Type type) {
        // Both Java null and JSON null give null, before any converter is asked.
        if (json == null || JSONObject.NULL.equals(json)) {
            return null;
        }
        // Wildcards, type variables and generic arrays throw IllegalArgumentException here.
        Class<?> cls = JsonTypeChecker.getRawClass(type);
        for (JsonConverter h : HANDLERS) {
            if (!h.canDeserialize(cls)) {
                continue;
            }
            Object result = h.deserialize(json, type);
            if (result != null) {
                return result;
            }
        }
        // Reached when no converter accepts the class or all of them give null.
        throw new IllegalArgumentException("Unsupported Class : " + cls);
    }
}
