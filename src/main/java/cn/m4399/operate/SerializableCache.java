package cn.m4399.operate;

import android.util.Base64;

import cn.m4399.operate.support.ClassInstances;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class SerializableCache {
    /**
     * Cache the <code>serializable</code> object.
     *
     * @param serializable The object to be cached. The class must implement
     * {@link Serializable}.
     */
    public static void save(Serializable serializable) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(buffer);

            oos.writeObject(serializable);
            oos.close();

            // The key comes from the class name only, so one object per class is cached and each
            // save replaces the last.
            String cacheKey = toCacheKey(serializable.getClass());
            // NO_WRAP and URL_SAFE must match the flags used in load, or decoding gives wrong
            // bytes.
            String cacheObj = new String(Base64.encode(buffer.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE));

            // apply() writes in the background, so a load straight after may race with the disk
            // write, though memory is updated.
            Preferences.defaultInstance().writeString(cacheKey, cacheObj).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load from cache.
     *
     * @param cls the type of cached object. The class must implement {@link Serializable}.
     * @param <T> the type of cached object.
     * @return an instance of <code>T</code>. A new instance of class <code>T</code> will be created
     * and returned if nothing is cached.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T load(Class<T> cls) {
        // The default instance is built first and returned on an empty cache or on any caught read
        // error.
        T entity = ClassInstances.newInstance(cls);
        try {
            String cacheKey = toCacheKey(cls);
            String cacheObj = Preferences.defaultInstance().readString(cacheKey, "");
            // Since "" is passed as the default, an absent key gives an empty string and returns
            // the default instance.
            if (cacheObj != null) {
                if (cacheObj.length() == 0)
                    return entity;

                byte[] buffer = Base64.decode(cacheObj.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bais);

                // The streams are closed before readObject; reading then relies on the stream
                // types allowing it, or an IOException gives the default.
                bais.close();
                ois.close();
                return cls.cast(ois.readObject());
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static void remove(Class<? extends Serializable> cls) {
        Preferences.defaultInstance().remove(toCacheKey(cls)).apply();
    }

    private static String toCacheKey(Class<?> cls) {
        // For example, a.b.Foo becomes a_b_Foo; an inner class keeps its '$' in the key.
        return cls.getName().replaceAll("\\.", "_");
    }
}
