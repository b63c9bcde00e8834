/*
 * Collects an Android Context and a debug flag for configuration; each setter returns the same
 * builder, so calls can be chained.
 */
package cn.m4399.operate;

import android.content.Context;

public final class ConfigBuilder {
    private Context context;

    private boolean debug;

    public ConfigBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public ConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public Context getContext() {
        return this.context;
    }

    public boolean isDebug() {
        return debug;
    }
}
