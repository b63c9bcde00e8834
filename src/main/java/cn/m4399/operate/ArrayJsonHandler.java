/*
 * Turns a primitive array into a List of its boxed elements, reading it by reflection so one
 * converter serves every primitive element type.
 */
package cn.m4399.operate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts arrays of primitives, which JsonArrayConverter cannot take, to lists.
 */
public final class ArrayJsonHandler implements ValueConverter {
    @Override
    public final Object convert(Object value) {
        List<Object> values = new ArrayList<Object>();
        for (int i = 0, n = Array.getLength(value); i < n; i++) {
            values.add(Array.get(value, i));
        }
        return values;
    }

    @Override
    public final boolean canDeserialize(Class<?> cls) {
        // Only one level is matched: int[][] has component type int[], which is not primitive, so
        // it is refused.
        return cls.isArray() && cls.getComponentType().isPrimitive();
    }
}
