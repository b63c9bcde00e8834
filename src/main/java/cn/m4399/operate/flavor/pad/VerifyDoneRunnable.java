/*
 * Completes the purchase check by reporting success to the callback stored in GamePaidChecker,
 * then finishing the fragment's activity.
 */
package cn.m4399.operate.flavor.pad;

import cn.m4399.operate.support.AlResult;

class VerifyDoneRunnable implements Runnable {
    final VerifyAnimatorListener listener;

    VerifyDoneRunnable(VerifyAnimatorListener mListener) {
        listener = mListener;
    }

    @Override
    public void run() {
        GamePaidChecker.callback.onResult(AlResult.OK);
        listener.fragment.finishActivity();
    }
}
