package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Full-screen page hosted by an AbsActivity, its container.
 */
public abstract class OperateFragment extends AbsFullScreenFragment {

    protected AbsActivity getContainer() {
        // Throws ClassCastException when the host activity is not an AbsActivity.
        return (AbsActivity) getActivity();
    }
}
