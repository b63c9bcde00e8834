/*
 * Keeps one named SharedPreferences file and a copy in a folder on external storage in step. The
 * constructor reads both copies, picks a direction by comparing commit times (or sync stamps when
 * read-only), copies the whole content one way and reloads the target. putString and remove then
 * stage each change in editors for both copies, and commit writes them with a new commit time.
 * getString reads the internal copy first and falls back to the external one; reads and edits call
 * syncIfNeeded, which commits again when the external store reports it is out of sync.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import cn.m4399.operate.support.StringUtils;

import java.io.File;
import java.util.Map;

/**
 * Keeps the app-private preferences mirrored to a key-value store on external storage.
 * <p>
 * Key 't' holds the time of the last commit, key 't2' a sync stamp written when both copies are brought together.
 */
public class SyncedPreferences {
    private String prefsName = "";
    private String dirName = "";
    private boolean enabled;
    /**
     * Set for both "mounted" and "mounted_ro"; externalWritable is set only for "mounted", and
     * only writable storage gets an external editor in initEditors.
     */
    private boolean externalMounted;
    private boolean externalWritable;
    private SharedPreferences internalPrefs;
    private KeyValueStore externalStore;
    private SharedPreferences.Editor prefsEditor;
    private KeyValueStore.Editor externalEditor;
    private Context context;
    private ExternalPrefsFactory externalFactory;
    /**
     * When true, commit does not write the commit time and the constructor compares sync stamps
     * instead of commit times.
     */
    private boolean readOnly;

    public SyncedPreferences(Context context, String dirName, String prefsName, boolean enabled, boolean readOnly) {
        this.internalPrefs = null;
        this.externalStore = null;
        this.prefsEditor = null;
        this.externalEditor = null;
        this.context = null;
        this.externalFactory = null;
        this.enabled = false;
        this.externalMounted = false;
        this.externalWritable = false;
        this.readOnly = false;

        this.enabled = enabled;
        this.readOnly = readOnly;
        this.prefsName = prefsName;
        this.dirName = dirName;
        this.context = context;

        // Stays 0 when context is null, the same as a copy with no stored commit time.
        long internalTime = 0L;
        if (context != null) {
            this.internalPrefs = context.getSharedPreferences(prefsName,
                    Context.MODE_PRIVATE);
            // Time of the last commit (in milliseconds).
            internalTime = this.internalPrefs.getLong("t", 0L);
        }
        long externalTime = 0L;

        //Check the status of external storage (SD card)
        String state = null;
        // A failure reading the storage state is treated like an empty state, so no external copy
        // is used.
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(state)) {
            if (state.equals("mounted")) {
                this.externalMounted = this.externalWritable = true;
            } else if (state.equals("mounted_ro")) {
                this.externalMounted = true;
                this.externalWritable = false;
            } else {
                this.externalMounted = this.externalWritable = false;
            }
        } else {
            this.externalMounted = this.externalWritable = false;
        }

        // External access also needs a context and a non-empty dirName; otherwise only the
        // internal copy is used and externalTime stays 0.
        if ((externalMounted || externalWritable) && context != null) {
            if (!StringUtils.isEmpty(dirName)) {
                this.externalFactory = openStore(dirName);
                if (this.externalFactory != null) {
                    try {
                        this.externalStore = this.externalFactory.open(prefsName,
                                Context.MODE_PRIVATE);
                        externalTime = this.externalStore.getLong("t", 0L);
                        if (!readOnly) {
                            // Three-way compare of commit times: internal 5000 and external 3000
                            // give 1, so internal is copied out. Equal times also copy internal
                            // outward, so on a tie the internal copy wins.
                            int internalDiff = internalTime < externalTime ? -1 : (internalTime == externalTime ? 0 : 1);
                            // Compare internal and external copy, and sync data from the newer one.
                            if (internalDiff > 0) { //internal is newer than external
                                copyToStore(this.internalPrefs, this.externalStore);
                                // Reload the external store.
                                this.externalStore = this.externalFactory.open(prefsName,
                                        Context.MODE_PRIVATE);
                            } else if (internalDiff < 0) { //external is newer than internal
                                restoreFromStore(this.externalStore, this.internalPrefs);
                                // Reload the internal preferences.
                                this.internalPrefs = context.getSharedPreferences(prefsName,
                                        Context.MODE_PRIVATE);
                            } else if (internalDiff == 0) { // the same
                                copyToStore(this.internalPrefs, this.externalStore);
                                // Reload the external store.
                                this.externalStore = this.externalFactory.open(prefsName,
                                        Context.MODE_PRIVATE);
                            }
                        } else { // compare the sync stamps instead
                            // In read-only mode both times are replaced by the sync stamps, and
                            // these stamps are the values checked after the try block.
                            internalTime = this.internalPrefs.getLong("t2", 0L);
                            externalTime = this.externalStore.getLong("t2", 0L);
                            int diff = internalTime < externalTime ? -1 : (internalTime == externalTime ? 0 : 1);
                            // Example: internal stamp 0 and external 700 skip the first branch
                            // (internal is 0) and the second (diff is -1), so the third restores
                            // internal from the external store. Internal 900 and external 700 give
                            // diff 1 and also restore internal from external.
                            if (diff < 0 && internalTime > 0) { //internal is older than external
                                copyToStore(this.internalPrefs, this.externalStore);
                                // Reload the external store.
                                this.externalStore = this.externalFactory.open(prefsName,
                                        Context.MODE_PRIVATE);
                            } else if (diff > 0 && externalTime > 0) { //external is older than internal
                                restoreFromStore(this.externalStore, this.internalPrefs);
                                // Reload the internal preferences.
                                this.internalPrefs = context.getSharedPreferences(prefsName,
                                        Context.MODE_PRIVATE);
                            } else if (internalTime == 0 && externalTime > 0) {
                                restoreFromStore(this.externalStore, this.internalPrefs);
                                // Reload the internal preferences.
                                this.internalPrefs = context.getSharedPreferences(prefsName,
                                        Context.MODE_PRIVATE);

                            } else if (externalTime == 0 && internalTime > 0) {
                                copyToStore(this.internalPrefs, this.externalStore);
                                // Reload the external store.
                                this.externalStore = this.externalFactory.open(prefsName,
                                        Context.MODE_PRIVATE);

                            } else if (diff == 0) {
                                copyToStore(this.internalPrefs, this.externalStore);
                                // Reload the external store.
                                this.externalStore = this.externalFactory.open(prefsName,
                                        Context.MODE_PRIVATE);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Equal non-zero times mean both copies already match, so no new sync stamp is written;
        // equal zeros, with no time stored on either side, fall through to stamping.
        if (internalTime == externalTime) {
            if (internalTime == 0 && externalTime == 0) {
            } else {
                return;
            }
        }

        // Both copies get the same currTime as t2, so a later read-only open sees equal stamps.
        long currTime = System.currentTimeMillis();
        // In read-only mode this returns unless both times are 0, so stamping then happens only on
        // a copy that has never been timed.
        if (this.readOnly && ((this.readOnly && internalTime != 0) || externalTime != 0)) {
            return;
        }

        if (this.internalPrefs != null) {
            SharedPreferences.Editor editor = this.internalPrefs.edit();
            editor.putLong("t2", currTime);
            editor.commit();
        }

        try {
            if (this.externalStore != null) {
                KeyValueStore.Editor editor = this.externalStore.edit();
                editor.putLong("t2", currTime);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Also caches the factory in externalFactory, which commit later reuses to reopen the store.
     * Returns null when external storage gives no directory.
     */
    private ExternalPrefsFactory openStore(String dirName) {
        File dir = ensureDir(dirName);
        if (dir != null) {
            this.externalFactory = new ExternalPrefsFactory(dir.getAbsolutePath());
            return this.externalFactory;
        }
        return null;
    }

    private File ensureDir(String dirName) {
        File sdDir = Environment.getExternalStorageDirectory();
        if (sdDir != null) {
            // Example: root "/storage/emulated/0" and dirName "app" give
            // "/storage/emulated/0/app". The mkdirs result is not checked, so the returned File
            // may name a directory that does not exist.
            File dir = new File(String.format("%s%s%s", sdDir.getAbsolutePath(), File.separator, dirName));
            if (!dir.exists()) {
                dir.mkdirs();
            }

            return dir;
        }
        return null;
    }

    /**
     * Replaces all content of the store with the preferences: the target is cleared first, and
     * only String, Integer, Long, Float and Boolean values are copied, so values of other types
     * are left out. The t and t2 keys are copied too, so both copies end with the same times.
     */
    private void copyToStore(SharedPreferences prefs, KeyValueStore store) {
        if (prefs != null && store != null) {
            KeyValueStore.Editor editor = store.edit();
            if (editor != null) {
                editor.clear();
                for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
                    String key = item.getKey();
                    Object value = item.getValue();
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    }
                }
                editor.commit();
            }
        }
    }

    /**
     * The same as copyToStore in the other direction, with the same clearing and the same five
     * value types.
     */
    private void restoreFromStore(KeyValueStore store, SharedPreferences prefs) {
        if (store != null && prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.clear();
                for (Map.Entry<String, ?> item : store.getAll().entrySet()) {
                    String key = item.getKey();
                    Object value = item.getValue();
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (Float) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    }
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns true only when an external store exists and reports itself synced; when it is not
     * synced, commit runs first and writes any staged edits. Without an external store it returns
     * false and commits nothing.
     */
    private boolean syncIfNeeded() {
        if (this.externalStore != null) {
            boolean synced = this.externalStore.isSynced();
            if (!synced) {
                commit();
            }
            return synced;
        }

        return false;
    }

    /**
     * Editors are created once and kept, so edits from several put or remove calls gather until
     * commit. The external editor needs writable storage. syncIfNeeded here may commit before the
     * caller's new change is staged.
     */
    private void initEditors() {
        if (this.prefsEditor == null && this.internalPrefs != null) {
            this.prefsEditor = this.internalPrefs.edit();
        }

        if (this.externalWritable && this.externalEditor == null && this.externalStore != null) {
            this.externalEditor = this.externalStore.edit();
        }

        syncIfNeeded();
    }

    public void putString(String key, String value) {
        // Empty keys and the commit-time key t are ignored, so callers cannot overwrite the time
        // set by commit. The change is only staged; commit writes it.
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            initEditors();
            if (this.prefsEditor != null) {
                this.prefsEditor.putString(key, value);
            }

            if (this.externalEditor != null) {
                this.externalEditor.putString(key, value);
            }
        }
    }

    public void remove(String key) {
        // Same guard as putString: empty keys and t are ignored.
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            initEditors();
            if (this.prefsEditor != null) {
                this.prefsEditor.remove(key);
            }
            if (this.externalEditor != null) {
                this.externalEditor.remove(key);
            }
        }
    }

    /**
     * Writes staged internal edits with a fresh commit time, then handles the external copy
     * according to the current storage state. Returns false when any editor commit reports
     * failure, otherwise true.
     */
    public boolean commit() {
        boolean hasError = false;
        long timeStamp = System.currentTimeMillis();

        if (this.prefsEditor != null) {
            if (!this.readOnly && this.internalPrefs != null) {
                // Skipped in read-only mode, so a read-only instance never moves the commit time
                // forward.
                this.prefsEditor.putLong("t", timeStamp);
            }

            if (!this.prefsEditor.commit()) {
                hasError = true;
            }
        }

        if (this.internalPrefs != null && context != null) {
            // Reloads the preferences object after the write so later reads use a fresh instance.
            this.internalPrefs = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        }

        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(state)) {
            if (state.equals("mounted")) {
                // When the external store could not be opened earlier, it is opened now and filled
                // whole from the internal copy (or the reverse when read-only), so edits committed
                // internally reach it through this full copy; a new external editor is then kept
                // for later changes.
                if (this.externalStore == null) {
                    ExternalPrefsFactory factory = openStore(this.dirName);
                    if (factory != null) {
                        this.externalStore = factory.open(this.prefsName, Context.MODE_PRIVATE);
                        if (!this.readOnly) {
                            copyToStore(this.internalPrefs, this.externalStore);
                        } else {
                            restoreFromStore(this.externalStore, this.internalPrefs);
                        }

                        this.externalEditor = this.externalStore.edit();
                    }
                } else if (this.externalEditor != null) {
                    if (!this.externalEditor.commit()) {
                        hasError = true;
                    }
                }
            }

            // Reopens the external store from the cached factory so later reads see the committed
            // values; errors here are ignored.
            if (state.equals("mounted") || state.equals("mounted_ro") && this.externalStore != null)
                try {
                    if (this.externalFactory != null) {
                        this.externalStore = this.externalFactory.open(this.prefsName, Context.MODE_PRIVATE);
                    }
                } catch (Exception e) {
                }
        }

        return !hasError;
    }

    /**
     * Returns "" when the key is missing from both copies or neither copy is available. An empty
     * internal value also falls through: internal "" and external "abc" give "abc".
     */
    public String getString(String key) {
        String result = "";

        syncIfNeeded();

        if (this.internalPrefs != null) {
            result = this.internalPrefs.getString(key, "");
            if (!StringUtils.isEmpty(result)) {
                return result;
            }
        }

        if (this.externalStore != null) {
            result = this.externalStore.getString(key, "");
        }

        return result;
    }
}
