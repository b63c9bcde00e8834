package cn.com.chinatelecom.account.sdk.inter;

import android.view.View;

/**
 * Stand-in for the China Telecom one-key login SDK's click callback for views on its auth page,
 * which cannot be had here. The page hands itself in as the UiHandler.
 */
public interface OnViewClickListener {
    void onClick(View view, UiHandler handler);
}
