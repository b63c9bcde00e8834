/*
 * Provides helpers for the external storage root: one checks that storage is mounted, and the
 * other deletes a named file relative to the root.
 */
package cn.m4399.operate;

import android.os.Environment;

import java.io.File;

public final class SdCardUtils {
    /**
     * 删除外部的文件。
     *
     * @param filename 文件名
     * @return 成功返回空字符串；失败返回 null
     */
    public static String deleteExternalFile(String filename) {
        try {
            if (!isExternalStorageAvailable()) {
                return null;
            }

            String cache = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(cache, filename);
            if (!file.exists()) {
                return null;
            }

            // The result of delete is not checked; reaching this point with an existing file
            // yields the success value.
            file.delete();
            return "";
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 判断外部存储是否可用
     *
     * @return true，可用；否则，不可用。
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (state == null || state.length() <= 0) {
            return false;
        }

        // Storage that is mounted read-only still counts as available, so callers that write or
        // delete can still be refused.
        if (!state.equals(Environment.MEDIA_MOUNTED)
                && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        }

        File cache = Environment.getExternalStorageDirectory();

        return cache != null;
    }
}
