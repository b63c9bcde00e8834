package cn.m4399.operate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The utils for work on files.
 */
public final class FileUtil {

    /**
     * Get the content from the specified file. The format is UTF-8
     *
     * @param path     the path for the specified file locating.
     * @param fileName the name of the specified file.
     * @return the content of the file with line breaks removed, or {@code null} if the file does not exist.
     */
    public static String readFileText(String path, String fileName) {
        // Lines are joined with no separator, e.g. "ab" and "cd" become "abcd".
        StringBuilder fileContent = new StringBuilder();
        BufferedReader reader = null;
        try {
            File file = new File(path, fileName);
            // A missing file returns null. Any other read error returns the text read so far, or
            // an empty string.
            if (!file.exists()){
                return null;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                fileContent.append(line);
            }
        } catch (IOException e) {
            // Nothing to do.
        } finally {
            if (reader != null) {
                try {
                    // Closing the buffered reader also closes the wrapped stream and reader.
                    reader.close();
                } catch (Throwable e) {
                    // Nothing to do.
                }
            }
        }
        return fileContent.toString();
    }
}
