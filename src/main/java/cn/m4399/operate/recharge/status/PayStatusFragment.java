/*
 * Hosts the payment result screen. `isReady` builds the status state once through
 * `PayStatusFactory`, and it must run before `getLayoutId` and `initViews`, since both read
 * `status`. Back finishes the hosting activity, and exit ends the recharge session in
 * `RechargeManager`.
 */
package cn.m4399.operate.recharge.status;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsActivity;

public class PayStatusFragment extends OperateFragment {
    BaseStatus status;

    @Override
    protected boolean isReady() {
        // Created only on the first call, so later status changes do not swap the layout of this
        // fragment instance.
        if (status == null) {
            status = PayStatusFactory.create();
        }
        return super.isReady();
    }

    @Override
    protected int getLayoutId() {
        // This is the layout id stored by the chosen state.
        return status.code;
    }

    @Override
    protected void initViews() {
        status.show((AbsActivity) getActivity(), rootView);
    }

    @Override
    public boolean interceptBack() {
        // Returning true consumes the back press after the activity is finished.
        finishActivity();
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup group, @Nullable Bundle bundle) {
        // Reuse the view that was already inflated
        if (rootView == null) {
            return super.onCreateView(inflater, group, bundle);
        }
        return rootView;
    }

    @Override
    public void onExit() {
        // Ends the recharge session held by the singleton when this screen is left.
        RechargeManager.getInstance().finishRecharge();
    }
}
