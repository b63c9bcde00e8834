/*
 * Runs in the background over the crash directory, turning each file with the crash suffix into a
 * map of fields and posting it as body params to the report URL. A file is removed after a post
 * whose response status code is 0. A read error for one file is logged without stopping the rest.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads the crash files that CrashHandler wrote, params[0] the crash directory and params[1] the
 * report URL; each file sent is deleted.
 */
class CrashReportTask extends AsyncTask<String, Void, Void> {

    /**
     * A file holds key=value lines; a line that does not start a key (the stack trace) belongs to
     * the value before it.
     */
    private static Map<String, String> readCrashFile(File file) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String key = null;
            String line;
            while ((line = reader.readLine()) != null) {
                int sep = line.indexOf('=');
                // A key must be lowercase letters and underscores before the first '=', so
                // "reason=boom" starts a key while "\tat a.B(C.java:3)" or "=x" does not; lines
                // before the first key are dropped.
                if (sep > 0 && line.substring(0, sep).matches("[a-z_]+")) {
                    key = line.substring(0, sep);
                    fields.put(key, line.substring(sep + 1));
                } else if (key != null) {
                    // Continuation lines join with a newline: after "reason=boom" and "\tat a.B",
                    // reason holds "boom\n\tat a.B". A repeated key replaces the earlier value but
                    // keeps its first position.
                    fields.put(key, fields.get(key) + "\n" + line);
                }
            }
        } finally {
            reader.close();
        }
        return fields;
    }

    @Override
    protected Void doInBackground(String... params) {
        File[] files = new File(params[0]).listFiles();
        // listFiles gives null when the directory is missing or cannot be listed, leaving nothing
        // to send.
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (!file.getName().endsWith(CrashHandler.CRASH_SUFFIX)) {
                continue;
            }
            try {
                HttpResponse2 response = NetworkRequest.post().setUrl(params[1])
                        .addBodyParams(readCrashFile(file)).execute();
                // Any other status leaves the file in place in the directory.
                if (response.getStatusCode() == 0 && !file.delete()) {
                    Logger.forceErrorFormat("Delete crash file failed: %s", file);
                }
            } catch (IOException e) {
                Logger.forceErrorFormat("Read crash file failed: %s, %s", file, e.getMessage());
            }
        }
        return null;
    }
}
