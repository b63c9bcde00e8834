/*
 * Converts between java.util.Date and its epoch-millisecond Long form in both directions. Only
 * Date and its subclasses pass canDeserialize.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Adapt the java.util.Date to ValueConverter
 */
public final class DateAdapter implements JsonConverter, ValueConverter {
    @Override
    public final Object deserialize(Object object, Type type) {
        // Expects a boxed Long; any other type makes the cast throw ClassCastException.
        return new Date(((Long) object).longValue());
    }

    @Override
    public final Object convert(Object object) {
        return Long.valueOf(((Date) object).getTime());
    }

    @Override
    public final boolean canDeserialize(Class<?> cls) {
        return Date.class.isAssignableFrom(cls);
    }
}
