package com.ishumei.mirror.smantifraud;

/**
 * Stand-in for the Ishumei anti-fraud SDK's entry, which cannot be had here. The host app sets the
 * options when it starts the SDK; nothing starts it here, so they stay null.
 */
public final class SmAntiFraud {
    public static SmOption options;

    public interface SmOption {
        boolean needUsingMD5();

        String getUrl();

        String getHttpsCrt();

        boolean isCheckCrt();
    }
}
