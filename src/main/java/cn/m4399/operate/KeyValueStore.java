/*
 * Keeps a string-keyed map of small values in memory and mirrors it to one file with Java
 * serialization. The constructor reads the file once, and getters only consult the in-memory map.
 * An Editor gathers puts, removals and a clear flag, and commit applies them to that map before
 * rewriting the whole file. The file's modification time is kept after each read and each
 * successful write, and isSynced compares against it.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Preferences kept in one file outside the app's private storage, so that they outlive a
 * reinstall. Opened through {@link ExternalPrefsFactory}.
 */
public class KeyValueStore {
    /**
     * Number is listed because the serialized forms of Integer, Long and Float name their
     * superclass Number, and resolveClass is asked for it too; any other class makes the read fail
     * and the store stays empty.
     */
    private static final List<String> STORED_TYPES = Arrays.asList(HashMap.class.getName(),
            String.class.getName(), Integer.class.getName(), Long.class.getName(),
            Float.class.getName(), Boolean.class.getName(), Number.class.getName());

    private final File file;
    private final HashMap<String, Object> values = new HashMap<>();
    /**
     * File.lastModified gives 0 for a missing file, so a store without a file reports synced until
     * one appears.
     */
    private long loadedAt;

    KeyValueStore(File file) {
        this.file = file;
        load();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        // Cleared first, so a missing file, a failed read or an object that isn't a map leaves the
        // store empty rather than half filled.
        values.clear();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
                // The file can be rewritten by other apps: only the map and the value types that
                // the editor writes are read.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!STORED_TYPES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "not a stored type");
                    }
                    return super.resolveClass(desc);
                }
            }) {
                values.putAll((Map<String, Object>) in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Set even when reading failed, so a corrupt file counts as synced until it changes again.
        loadedAt = file.lastModified();
    }

    /**
     * @return false when the file changed since it was read, e.g. by another app.
     */
    public boolean isSynced() {
        return file.lastModified() == loadedAt;
    }

    public Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    public String getString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    public long getLong(String key, long defValue) {
        Object value = values.get(key);
        // Only a Long matches: after putInt("n", 5), getLong("n", 0) returns 0.
        return value instanceof Long ? (Long) value : defValue;
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        /**
         * A null value marks a key for removal; a later put of the same key in this editor
         * replaces the mark.
         */
        private final HashMap<String, Object> changes = new HashMap<>();
        private boolean clear;

        public Editor putString(String key, String value) {
            changes.put(key, value);
            return this;
        }

        public Editor putInt(String key, int value) {
            changes.put(key, value);
            return this;
        }

        public Editor putLong(String key, long value) {
            changes.put(key, value);
            return this;
        }

        public Editor putFloat(String key, float value) {
            changes.put(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            changes.put(key, value);
            return this;
        }

        public Editor remove(String key) {
            changes.put(key, null);
            return this;
        }

        public Editor clear() {
            clear = true;
            return this;
        }

        public boolean commit() {
            // The clear runs before the queued changes, so clear().putString("a", "x") leaves only
            // a.
            if (clear) {
                values.clear();
                clear = false;
            }
            for (Map.Entry<String, Object> change : changes.entrySet()) {
                // putString(key, null) lands here too and removes the key, like remove.
                if (change.getValue() == null) {
                    values.remove(change.getKey());
                } else {
                    values.put(change.getKey(), change.getValue());
                }
            }
            changes.clear();
            // The map already holds the changes here, so if the write fails, commit returns false
            // but reads still see the new values while the file doesn't match them.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(values);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Read after try-with-resources has closed the stream, so it reflects this write and
            // isSynced stays true.
            loadedAt = file.lastModified();
            return true;
        }
    }
}
