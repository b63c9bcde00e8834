/*
 * Reports whether it can deserialize a class and converts a JSON value into a given Type.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

public interface JsonConverter {
    boolean canDeserialize(Class<?> classOfT);

    Object deserialize(Object json, Type type);
}
