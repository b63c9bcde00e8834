package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom one-key login SDK's auth page handle, which cannot be had here:
 * it finds the page's views and resumes the login a click listener held back.
 */
public interface UiHandler {
    View findViewById(int id);

    void continueExecution();
}
