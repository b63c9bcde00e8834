/*
 * Passes values through unchanged for both value conversion and JSON deserialization, and accepts
 * only classes that JsonTypeChecker reports as JSON types.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

public final class IdentityConverter implements JsonConverter, ValueConverter {

    @Override
    public final Object convert(Object object) {
        return object;
    }

    @Override
    public final Object deserialize(Object object, Type type) {
        return object;
    }

    @Override
    public final boolean canDeserialize(Class<?> kls) {
        return JsonTypeChecker.isJsonType(kls);
    }
}
