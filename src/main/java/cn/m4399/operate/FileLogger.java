/*
 * Appends tagged lines to one log file and overwrites it once it would grow past about 50 KB. log
 * and logThrowable each put their text in a one-item list and pass it to writeLog. logThrowable
 * uses the printed stack trace as that text, or an empty string for null. writeLog joins the tag
 * and the items with ", " and writes them as one line. All methods share the static directory,
 * name and tag set by configure, and each is synchronized on the class, so lines from different
 * threads do not interleave.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class FileLogger {

    private static String logFileName = "";
    private static String logDir = "";
    private static String logTag = "";


    /**
     * Configure the file logger
     * @param logDir Log file directory
     * @param logFileName Log file name
     * @param logTag Log tag to distinguish the logs
     */
    public static synchronized void configure(String logDir, String logFileName, String logTag) {

        FileLogger.logDir = logDir;
        FileLogger.logFileName = logFileName;
        FileLogger.logTag = logTag;
    }

    /**
     * Log the message
     * @param msg Message to log
     */
    public static synchronized void log(String msg) {

        List<String> msgs = new ArrayList<String>();
        msgs.add(msg);

        writeLog(msgs);
    }

    /**
     * Log the throwable exception
     * @param tx Throwable to log
     */
    public static synchronized void logThrowable(Throwable tx) {

        List<String> msgs = new ArrayList<String>();
        String stElems = "";

        if (tx != null) {
            StringWriter stBuffer = new StringWriter();
            tx.printStackTrace(new PrintWriter(stBuffer));
            stElems = stBuffer.toString();
        }

        msgs.add(stElems);

        writeLog(msgs);
    }

    private static synchronized void writeLog(List<String> msgs) {

        final long MAX_LOG_SIZE = 50 * 1024;

        // Writes are skipped while StringChecker.isEmpty holds for the file name or the tag, which
        // is the starting state until configure is called.
        if (StringChecker.isEmpty(logFileName) || StringChecker.isEmpty(logTag)) { return; }

        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(logTag);
        for (String msg: msgs) {
            stringBuffer.append(", " + msg);
        }

        stringBuffer.append("\n");

        try {
            File fDir = new File(logDir);
            // The directory and the file are created on demand. The results of mkdirs and
            // createNewFile are not checked, and any later write failure lands in the catch below.
            if (!fDir.exists()) { fDir.mkdirs(); }
            File f = new File(logDir, logFileName);
            if (!f.exists()) { f.createNewFile(); }

            long currentFileSize = f.length();
            FileWriter fileWriter;
            // The limit compares the byte length of the file with the char count of the new line.
            // For example, a 51,000-byte file plus a 300-char line exceeds 51,200, so the file is
            // truncated and holds only this line afterwards.
            if ((currentFileSize + stringBuffer.length()) > MAX_LOG_SIZE) {
                fileWriter = new FileWriter(f); //overwrite
            } else {
                fileWriter = new FileWriter(f, true); //append
            }

            fileWriter.write(stringBuffer.toString());
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            // Every exception inside the try is swallowed, so a failed write loses the line and
            // the caller never sees an error.
            return;
        }

    }

}
