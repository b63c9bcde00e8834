package com.cmic.gen.sdk.view;

import android.content.Context;

/**
 * Stand-in for the China Mobile one-key login SDK's resource lookup, which cannot be had here: it
 * finds a drawable of the host app by name, 0 when there is none.
 */
public final class ResourceHelper {
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
