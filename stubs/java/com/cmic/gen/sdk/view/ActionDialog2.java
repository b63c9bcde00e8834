package com.cmic.gen.sdk.view;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the China Mobile one-key login SDK's agreement dialog, which cannot be had here: a
 * plain Dialog, which ViewUtils shows when its link is tapped.
 */
public class ActionDialog2 extends Dialog {
    public ActionDialog2(Context context) {
        super(context);
    }
}
