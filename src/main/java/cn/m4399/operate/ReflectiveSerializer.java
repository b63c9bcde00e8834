/*
 * Converts between objects and key-value data by reflection over the declared fields of a class
 * and each superclass up to Object. deserialize builds an instance with the no-argument
 * constructor. For each field whose name is a key in the JSON object, it converts the value to the
 * field's generic type through JsonDeserializer and assigns it. convert reads every field of the
 * given object, static ones included, and resolves each non-null value through JsonSerializer. It
 * collects the non-null results in a TreeMap, so keys come out in sorted name order. Failures in
 * either direction propagate as the original throwable.
 */
package cn.m4399.operate;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public final class ReflectiveSerializer implements JsonConverter, ValueConverter {
    @Override
    public final Object deserialize(Object json, Type type) {
        // getClass().equals accepts only that exact class, not subclasses; any other input yields
        // null, and a null json throws NullPointerException here.
        if (!(json.getClass().equals(org.json.alipay.b.class)))
            return null;


        org.json.alipay.b jsonObject = (org.json.alipay.b) json;

        Field[] fs = null;
        // The type must be a plain Class; a parameterized type fails this cast with
        // ClassCastException before the try block.
        Class<?> cls = (Class<?>) type;
        Object obj = null;
        try {
            // Requires an accessible no-argument constructor; otherwise the reflective exception
            // is rethrown unchanged.
            obj = cls.newInstance();

            // Subclass fields are set first, then each superclass's. A field name declared at two
            // levels is set at both, from the same JSON value.
            while (!cls.equals(Object.class)) {
                if ((fs = cls.getDeclaredFields()) == null || fs.length <= 0) {
                    cls = cls.getSuperclass();
                    continue;
                }

                for (Field field : fs) {
                    String fieldName = field.getName();
                    Type fieldType = field.getGenericType();
                    if (jsonObject.b(fieldName)) {
                        field.setAccessible(true);

                        Object item = jsonObject.a(fieldName);
                        item = JsonDeserializer.deserialize(item, fieldType);
                        field.set(obj, item);
                    }
                }

                cls = cls.getSuperclass();
            }
        } catch (Throwable e) {
            // sneakyThrow always throws, and writing it as a throw statement lets the compiler
            // treat this path as ending the method.
            throw sneakyThrow(e);
        }
        return obj;
    }

    @Override
    public final boolean canDeserialize(Class<?> raw) {
        return true;
    }

    @Override
    public final Object convert(Object from) {
        Class<?> cls;
        Field[] fs = null;
        Map<String, Object> params = null;
        try {
            params = new TreeMap<>();
            cls = from.getClass();
            fs = cls.getDeclaredFields();
            // 取所有父类的参数
            while (!cls.equals(Object.class)) {
                if (fs == null || fs.length <= 0) {
                    cls = cls.getSuperclass();
                    fs = cls.getDeclaredFields();
                    continue;
                }

                for (Field field : fs) {
                    // this$0 is the hidden reference an inner class holds to its enclosing
                    // instance, so it is excluded from the map.
                    if (field == null || from == null || "this$0".equals(field.getName())) {
                        continue;
                    }

                    boolean accessVar = field.isAccessible();
                    field.setAccessible(true);

                    Object fieldValue = field.get(from);

                    if (fieldValue != null) {
                        field.setAccessible(accessVar);
                        fieldValue = JsonSerializer.resolveValue(fieldValue);
                    }
                    if (fieldValue != null) {
                        // Superclasses are visited after the subclass, so for a field name
                        // declared in both, the superclass value overwrites the subclass entry,
                        // e.g. Parent.id replaces Child.id.
                        params.put(field.getName(), fieldValue);
                    }
                }

                cls = cls.getSuperclass();
                fs = cls.getDeclaredFields();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }

        return params;
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
