package com.cmic.gen.sdk.view;

import android.app.Activity;

/**
 * Stand-in for the China Mobile one-key login SDK's authorization page, which cannot be had
 * here. The SDK's manifest check looks this activity up by name; with no carrier SIM the SDK never
 * opens it, so it shows nothing.
 */
public class GenLoginAuthActivity extends Activity {
}
