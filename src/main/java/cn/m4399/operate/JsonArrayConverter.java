/*
 * Handles arrays in both directions. convert turns an Object[] into an ArrayList of values, each
 * resolved by JsonSerializer.resolveValue. deserialize turns an org.json.alipay.a into a Java
 * array of a given component class via JsonDeserializer.deserialize. canDeserialize accepts any
 * array class.
 */
package cn.m4399.operate;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts arrays to lists, and JSON arrays to typed arrays; generic arrays are not supported.
 */
public final class JsonArrayConverter implements JsonConverter, ValueConverter {
    @Override
    public final Object convert(Object input) {
        // Input must be an Object[]; a primitive array such as int[] fails this cast.
        Object[] array = (Object[]) input;
        List<Object> values = new ArrayList<Object>();
        for (Object item : array) {
            values.add(JsonSerializer.resolveValue(item));
        }
        return values;
    }

    @Override
    public final Object deserialize(Object data, Type type) {
        // This is an exact class match, so any other type, a subclass included, yields null rather
        // than an error.
        if (! data.getClass().equals(org.json.alipay.a.class)) {
            return null;
        }

        if (! (type instanceof GenericArrayType)) {
            // The element type comes from the array Class. The new array is sized by array.a(),
            // and slot i is filled from array.a(i) deserialized to that type.
            Class<?> componentType = ((Class<?>) type).getComponentType();

            org.json.alipay.a array = (org.json.alipay.a) data;
            Object generic = Array.newInstance(componentType, array.a());
            for (int i = 0; i < array.a(); i++) {
                Array.set(generic, i, JsonDeserializer.deserialize(array.a(i), componentType));
            }

            return generic;
        }

        throw new IllegalArgumentException("Does not support generic array!");
    }

    @Override
    public final boolean canDeserialize(Class<?> clazz) {
        return clazz.isArray();
    }
}
