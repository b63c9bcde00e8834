/*
 * Drives the success screen around the collapse animation. When the animation starts, it hides the
 * verify container and shows the success views. When it ends, VerifyDoneRunnable is posted on the
 * layout to run 800 ms later and finish the flow. Cancel and repeat do nothing.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.widget.RelativeLayout;

import cn.m4399.operate.support.ResourceUtils;

class VerifyAnimatorListener implements Animator.AnimatorListener {
    /**
     * The fields are package-private so that VerifyDoneRunnable can reach the fragment.
     */
    final CheckFragment fragment;
    final RelativeLayout layout;

    VerifyAnimatorListener(CheckFragment mFragment, RelativeLayout mLayout) {
        fragment = mFragment;
        layout = mLayout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.setVisibleOrInvisible(
                ResourceUtils.getIdByName("m4399_pad_verify_container"), false);
        fragment.setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_pad_success"),
                true);
        fragment.setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_pad_tv_verify_pass_tip"),
                true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        layout.postDelayed(new VerifyDoneRunnable(this), 800);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
