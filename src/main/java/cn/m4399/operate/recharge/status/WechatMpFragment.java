/*
 * Shows the current payment status layout and, each time it resumes while the shared status code
 * is 2, polls the order by its pay id. When the poll returns, the shared status is updated, the
 * progress dialog closes, and unless the result code is still 2 and the activity is alive, it
 * switches to `PayStatusFragment`. The `submitting` flag ties `showProgress`, `hideProgress` and
 * `queryPayStatus` together, so only one poll runs at a time.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.recharge.PayChannelStore;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.MiniStatPoller;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;

public class WechatMpFragment extends OperateFragment {
    BaseStatus status;
    private boolean submitting;
    private ProgressDialog progressDialog;

    private void queryPayStatus() {
        // A second `onResume` while a poll is running returns here, so two pollers are not started
        // for the same order.
        if (submitting) return;
        showProgress();

        OrderModel order = RechargeManager.getInstance().getPayParams();
        new MiniStatPoller(
                3, order.getPayIdValue(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // The shared status is updated before switching, so `PayStatusFactory.create` in
                // the new fragment sees the polled code.
                handleResult(result);

                hideProgress();

                boolean isAlive = PackageUtils.isActivityAlive(getActivity());
                // A result of 2 keeps this screen, and the next resume polls again; a dead
                // activity gets no fragment transaction.
                if (isAlive && result.code() != 2) {
                    showFragment(new PayStatusFragment(), false);
                }
            }
        }).poll();
    }

    private void handleResult(AlResult<Void> result) {
        RechargeManager recharge = RechargeManager.getInstance();
        OrderModel order = recharge.getPayParams();

        // This mutates the one status instance held by `RechargeManager` and uses the result
        // message as details.
        recharge.getStatus().withCode(result.code()).withDetails(result.message());
        // Only a successful result records the channel as the latest one and appends the order to
        // the histories; the channel history may be null, so it is checked.
        if (result.success()) {
            PayChannelStore.saveLatestChannel(recharge.getPayParams().getChannelId());
            recharge.getOrderHistory().add(order);
            if (recharge.getChannelHistory() != null) {
                recharge.getChannelHistory().add(order);
            }
        }
    }

    private void hideProgress() {
        // `submitting` is cleared first, so a dismiss that throws, which is only printed, does not
        // block later polls.
        submitting = false;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isReady() {
        // Unlike `PayStatusFragment`, the state is rebuilt on every `isReady` call, so it follows
        // the current status code.
        status = PayStatusFactory.create();
        return super.isReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling runs only for status code 2; any other code just shows the layout already built.
        if (RechargeManager.getInstance().getStatus().code == 2) {
            queryPayStatus();
        }
    }

    @Override
    public void onExit() {
        RechargeManager.getInstance().finishRecharge();
    }

    @Override
    protected int getLayoutId() {
        return status.code;
    }

    @Override
    protected void initViews() {
        status.show((AbsActivity) getActivity(), rootView);
    }

    @Override
    public boolean interceptBack() {
        finishActivity();
        return true;
    }

    protected final void showProgress() {
        // The flag is set before the dialog is created, and the dialog is shown here if
        // `createAndShow` did not already show it.
        submitting = true;
        progressDialog = ProgressDialog.createAndShow(getActivity(),
                ResourceUtils.getStringId("m4399_pay_status_refreshing"));
        if (!progressDialog.isShowing()) progressDialog.show();
    }
}
