/*
 * Callback that receives each ACTION_DOWN event that AuthManualCheckDialog forwards from
 * onTouchEvent.
 */
package cn.m4399.operate.guard.anti;

import android.view.MotionEvent;

interface TouchListener {
    void handleTouch(MotionEvent e);
}
