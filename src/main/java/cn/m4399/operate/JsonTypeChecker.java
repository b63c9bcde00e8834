package cn.m4399.operate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Class checks of the JSON converters.
 */
public final class JsonTypeChecker {

    /**
     * Primitives, their wrappers and strings: values written as one JSON string.
     */
    public static boolean isSimpleType(Class<?> cls) {
        // void.class is primitive too, and every Number subclass counts, such as BigDecimal.
        return cls.isPrimitive() || Number.class.isAssignableFrom(cls) || cls == Boolean.class
                || cls == Character.class || cls == String.class;
    }

    /**
     * Simple types and the JSON nodes themselves: values that need no conversion.
     */
    public static boolean isJsonType(Class<?> cls) {
        // Subclasses of either of these two classes count as well.
        return isSimpleType(cls) || org.json.alipay.a.class.isAssignableFrom(cls)
                || org.json.alipay.b.class.isAssignableFrom(cls);
    }

    /**
     * The class of a type, or of a parameterized type without its arguments.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            // List<String> gives List.class.
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Wildcards, type variables and generic array types are refused.
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
}
