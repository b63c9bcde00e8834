/*
 * Static logging through android.util.Log under one upper-cased tag, prefixing each message with
 * the thread id and calling class and method. init sets the tag and the enabled flag, and
 * updateLevel sets the threshold for the error methods. Debug output is gated by enabled and error
 * output by level, while the force, wtf and throwable variants always write.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public class Logger {
    private static final int MAX_CHUNK_LENGTH = 2048;
    private static String tag;
    private static boolean enabled;
    private static int level;

    static void init(String tag, String buildType) {
        Logger.tag = tag.toUpperCase();
        // Enabled when the system reports the tag loggable at VERBOSE, or when the build type
        // equals debug ignoring case.
        enabled = Log.isLoggable(Logger.tag, Log.VERBOSE) || "debug".equalsIgnoreCase(buildType);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    static void updateLevel(boolean debuggable) {
        if (debuggable) {
            Logger.level = Log.DEBUG;
        } else {
            Logger.level = enabled ? Log.VERBOSE : Log.INFO;
        }
    }

    public static void debug(Object msg) {
        if (!enabled) {
            return;
        }

        // Passing the message as the argument of "%s" keeps any '%' inside it from being read as a
        // format specifier.
        logChunked(formatMessage("%s", String.valueOf(msg)));
    }

    public static void debugFormat(String template, Object... args) {
        if (!enabled) {
            return;
        }

        logChunked(formatMessage(template, args));
    }

    public static void logChunked(String msg) {
        int msgLength = msg.length();
        // Longer messages are split into 2048-character pieces, all at error priority: 5000 chars
        // give 0-2048, 2048-4096 and 4096-5000, and exactly 2048 passes through the loop once.
        if (msgLength < MAX_CHUNK_LENGTH) {
            Log.e(tag, msg);
            return;
        }

        int start = 0, end;
        while (start < msgLength) {
            end = start + MAX_CHUNK_LENGTH;
            if (msgLength <= end) {
                Log.e(tag, msg.substring(start));
                start = msgLength;
            } else {
                Log.e(tag, msg.substring(start, end));
                start = end;
            }
        }
    }

    public static void error(Object msg) {
        // level is DEBUG when debuggable, VERBOSE when only enabled, INFO otherwise, so this
        // returns only for INFO; before updateLevel the level is 0, which passes.
        if (Log.DEBUG < level) {
            return;
        }

        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    public static void errorFormat(String template, Object... args) {
        if (Log.DEBUG < level) {
            return;
        }

        Log.e(tag, formatMessage(template, args));
    }

    public static void forceError(Object msg) {
        Log.e(tag, formatMessage("%s", String.valueOf(msg)));
    }

    public static void forceErrorFormat(String template, Object... args) {
        Log.e(tag, formatMessage(template, args));
    }

    public static void printError(String tag, Object... args) {
        Log.e(Logger.tag, formatMessage(tag, args));
    }

    @SuppressWarnings("unused")
    public static void errorWithThrowable(Throwable tr, String template, Object... args) {
        Log.e(tag, formatMessage(template, args), tr);
    }

    @SuppressWarnings("unused")
    public static void wtfFormat(String template, Object... args) {
        Log.wtf(tag, formatMessage(template, args));
    }

    @SuppressWarnings("unused")
    public static void wtfWithThrowable(Throwable tr, String template, Object... args) {
        Log.wtf(tag, formatMessage(template, args), tr);
    }

    private static String formatMessage(String template, Object... args) {
        template = args != null ? String.format(Locale.US, template, args) : template;
        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        String caller = "<unknown>";
        // Index 0 is formatMessage and 1 the public Logger method, so the search starts at the
        // caller.
        for (int i = 2; i < traces.length; i++) {
            if (traces[i].getClass().equals(Logger.class)) {
                continue;
            }
            String className = traces[i].getClassName();
            className = className.substring(className.lastIndexOf('.') + 1);
            String cutClassName = className.substring(className.lastIndexOf('$') + 1);
            // An anonymous class such as Foo$1 keeps the full Foo$1, since the number alone says
            // nothing; Foo$Inner is shortened to Inner.
            if (TextUtils.isDigitsOnly(cutClassName)) {
                caller = className + '.' + traces[i].getMethodName();
            } else {
                caller = cutClassName + '.' + traces[i].getMethodName();
            }
            break;
        }

        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, template);
    }
}
