/*
 * Turns an object into JSON text in two steps: resolveValue first hands it to the first converter
 * in HANDLERS that accepts its class and returns non-null, and serialize then picks an output form
 * from the class of that converted value. Simple types, collections and maps each get their own
 * path; anything else is rejected with IllegalArgumentException.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Serializes objects to JSON text.
 */
public final class JsonSerializer {

    private static List<ValueConverter> HANDLERS;

    static {
        // Order matters.
        HANDLERS = new ArrayList<ValueConverter>();
        HANDLERS.add(new IdentityConverter());
        HANDLERS.add(new ArrayJsonHandler());
        HANDLERS.add(new DateAdapter());

        HANDLERS.add(new MapJsonHandler());
        HANDLERS.add(new CollectionConverter());
        HANDLERS.add(new JsonArrayConverter());
        HANDLERS.add(new ReflectiveSerializer());
    }

    public static String serialize(Object obj) {
        // A null input gives a Java null rather than any JSON text.
        if (obj == null) {
            return null;
        }

        Object resolved = resolveValue(obj);
        // The check runs on the converted value, so a converter may change which branch is taken.
        if (JsonTypeChecker.isSimpleType(resolved.getClass())) {
            return org.json.alipay.b.c(resolved.toString());
        }

        if (Collection.class.isAssignableFrom(resolved.getClass())) {
            List list = (List) resolved;
            return new org.json.alipay.a(list).toString();
        }

        if (Map.class.isAssignableFrom(resolved.getClass())) {
            return new org.json.alipay.b((Map) resolved).toString();
        }

        throw new IllegalArgumentException("Unsupported Class : " + resolved.getClass());
    }

    /**
     * Converts an object with the first registered converter that accepts its
     * class and returns a non-null result.
     *
     * @param o Any objects.
     * @return The converted value.
     */
    public static Object resolveValue(Object o) {
        if (o == null)
            return null;

        for (ValueConverter h : HANDLERS) {
            if (!h.canDeserialize(o.getClass())) {
                continue;
            }
            Object result = h.convert(o);
            if (result != null) {
                return result;
            }
        }
        // Reached when no converter accepts the class or every accepting one returned null.
        throw new IllegalArgumentException("Unsupported Class : " + o.getClass());
    }

}
