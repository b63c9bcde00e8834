package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Debounce for the confirm button if clicked fast, and will invoke pay channel to
 * continue recharging logic after debounced.
 */
class DebouncedClickListener implements View.OnClickListener {

    final ChannelFragment fragment;

    DebouncedClickListener(ChannelFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Time of the last click, from SystemClock.elapsedRealtime().
     */
    long lastClickTime;

    @Override
    public void onClick(View v) {
        final long now = SystemClock.elapsedRealtime();
        // Clicks within 2000 ms of the previous click are ignored, e.g. clicks at 0, 1500 and 3000
        // ms run only the first.
        if (now - lastClickTime > 2 * 1000) {
            AbsActivity activity = (AbsActivity) fragment.getActivity();
            fragment.channel.getConfirmAction()
                    .performConfirm(activity, fragment.rootView, fragment.payInfo, new PayResultCallback(this));
        }
        // Updated on ignored clicks too, so steady tapping faster than every 2 s never pays again.
        lastClickTime = now;
    }
}
