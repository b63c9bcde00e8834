package cn.m4399.operate;

import java.io.File;

/**
 * Opens the {@link KeyValueStore}s kept in one folder.
 */
public class ExternalPrefsFactory {
    private final File dir;

    public ExternalPrefsFactory(String dir) {
        this.dir = new File(dir);
    }

    /**
     * @param mode ignored: the store is a plain file in the folder.
     */
    public KeyValueStore open(String name, int mode) {
        // Returns null when the folder cannot be made, including when the path is an existing
        // regular file.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // The name gets ".prefs", so "user" opens user.prefs in the folder.
        return new KeyValueStore(new File(dir, name + ".prefs"));
    }
}
