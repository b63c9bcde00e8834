package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-arg constructors by reflection, private ones included; a
 * failure is logged and gives null.
 */
public class ClassInstances {

    /**
     * A null class gives null without logging.
     */
    public static <T> T newInstance(Class<T> cls) {
        if (cls == null) {
            return null;
        }
        try {
            // The classes made here are often private nested ones of another package.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.wtfFormat("Create instance of %s failed: %s", cls, e.getMessage());
            return null;
        }
    }

    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // asSubclass throws when the class is not a subtype of type, and forName throws when
            // the class is missing. Both are logged and give null.
            return newInstance(Class.forName(className).asSubclass(type));
        } catch (Exception e) {
            Logger.wtfFormat("Class %s is not a %s: %s", className, type, e.getMessage());
            return null;
        }
    }
}
