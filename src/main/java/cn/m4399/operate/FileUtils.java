/*
 * Static helpers for building paths, creating files and directories, and reading or writing whole
 * files as strings. Failures are reported by returning false or null and logging rather than by
 * throwing. createFile makes missing parent directories first, and writeFile goes through
 * createFile, so writing to a new path also creates its folders. The String overloads wrap their
 * argument in a File and delegate.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import cn.m4399.operate.support.Logger;

public class FileUtils {

    private final static int BUFFER_SIZE = 8 * 1024;

    @Nullable
    public static File getExternalFile(String... nodes) {
        // A path is returned only when shared storage is mounted and the whole directory chain
        // exists or could be created, so a non-null result is an existing directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = Environment.getExternalStorageDirectory();
            File file = new File(joinPath(dir.getAbsolutePath(), nodes));
            return createDir(file) ? file : null;
        }
        return null;
    }

    /**
     * Children are appended with the platform separator and no trimming, so joinPath("/a", "b",
     * "c") gives "/a/b/c", while a parent ending in a separator gets a doubled one; null children
     * leave the parent unchanged.
     */
    public static String joinPath(String parent, String... children) {
        StringBuilder path = new StringBuilder(parent);
        if (children != null) {
            for (String child : children)
                path.append(File.separator).append(child);
        }
        return path.toString();
    }

    public static boolean isReadable(String path) {
        return isReadable(new File(path));
    }

    public static boolean isReadable(File file) {
        return file != null && file.exists() && file.canRead();
    }

    public static boolean createFile(String dest, String... nodes) {
        return createFile(new File(joinPath(dest, nodes)));
    }

    public static boolean createFile(File destFile) {
        if (destFile != null) {
            // An existing file counts as success and is left untouched.
            if (destFile.exists())
                return true;

            // A path with no parent returns false here, because createDir rejects null.
            if (createDir(destFile.getParentFile())) {
                boolean success = false;
                try {

                    success = destFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.wtfFormat("Create file error: %s", e.getMessage());
                }
                return success;
            }
        }
        return false;
    }

    public static boolean createDir(File srcDir, String... nodes) {
        return createDir(srcDir.getAbsolutePath(), nodes);
    }

    public static boolean createDir(String dest, String... nodes) {
        return createDir(joinPath(dest, nodes));
    }

    public static boolean createDir(File destDir) {
        if (destDir != null) {
            if (destDir.exists())
                return true;

            // mkdirs creates every missing ancestor; false means the directory could not be made.
            return destDir.mkdirs();
        }
        return false;
    }

    public static boolean createDir(String dest) {
        // Null or empty strings are rejected before a File is built.
        return !TextUtils.isEmpty(dest) && createDir(new File(dest));
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean success = file.delete();
            Logger.wtfFormat("Delete file '%s' success? %s", file.getAbsoluteFile(), success);
        }
    }

    public static void deleteFile(String filePath) {
        deleteFile(new File(filePath));
    }

    public static String readFile(File file) {
        // A missing file gives null, while a read failure gives whatever text was read before it,
        // possibly empty.
        if (file == null || !file.exists())
            return null;

        StringBuilder builder = new StringBuilder();
        byte[] buffer = new byte[BUFFER_SIZE];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            int length;
            // Each chunk of up to 8 KB is decoded on its own with the platform default charset.
            while ((length = inputStream.read(buffer)) != -1)
                builder.append(new String(buffer, 0, length));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {

                }
            }
        }
        return builder.toString();
    }

    public static String readFile(String filePath) {
        return readFile(new File(filePath));
    }

    public static boolean writeFile(File destFile, String content) {
        // The file and its folders are created first; FileWriter opens without append, so existing
        // content is replaced.
        if (!createFile(destFile))
            return false;

        boolean success = false;
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(destFile));
            writer.write(content);
            success = true;
        } catch (FileNotFoundException e) {
            Logger.wtfFormat("File '%s' to write not found", destFile.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.wtfFormat("Read file error: %s", e.getMessage());
        } finally {
            // Closing flushes the buffered text, and errors while closing are ignored.
            closeQuietly(writer);
        }
        return success;
    }

    public static boolean writeFile(String filePath, String content) {
        return writeFile(new File(filePath), content);
    }

    @SuppressLint("SetWorldReadable")
    public static void makeReadable(String filePath) {
        File file = new File(filePath);
        // Passing false for ownerOnly grants the permission to every user, not just the owner;
        // each result is only logged.
        boolean readable = file.setReadable(true, false);
        Logger.debugFormat("Set file '%s' readable success? %s", filePath, readable);
        boolean executable = file.setExecutable(true, false);
        Logger.debugFormat("Set file '%s' executable success? %s", filePath, executable);
        try {
            String cmd = "chmod 777" + filePath;
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swallows any Throwable so cleanup never changes the caller's outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
