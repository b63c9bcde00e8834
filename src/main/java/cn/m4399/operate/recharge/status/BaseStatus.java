/*
 * Supplies the part of a payment status screen that every state shares: the toolbar, plus access
 * to the current pay status and order. Subclasses set `code` in their constructor and override
 * `show`, calling this version first so the toolbar is wired before their own view filling. The
 * status and order are read from the `RechargeManager` singleton on each call rather than cached.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.NavigationBar;

abstract class BaseStatus {
    /**
     * Holds a layout resource id, not a payment result code; the hosting fragment returns it from
     * `getLayoutId`, so it must be set before the fragment inflates its view.
     */
    int code;

    /**
     * The return arrow behaves like a hardware back press, and the extra tool layout opens the
     * order history screen.
     */
    private void setupToolbar(final AbsActivity activity, View view) {
        new NavigationBar(view)
                .setTitle(ResourceUtils.getStringId("m4399_pay_status"))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                })
                .setToolListener(ResourceUtils.getLayoutId("m4399_pay_status_fragment_abnormal_tools"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.showFragment(new HistoryFragment(), true);
                            }
                        });
    }

    void show(final AbsActivity activity, View view) {
        setupToolbar(activity, view);
    }

    /**
     * Reads the shared status object each time, so changes made elsewhere through `withCode` or
     * `withDetails` are seen here.
     */
    protected final PayStatus getPayStatus() {
        return RechargeManager.getInstance().getStatus();
    }

    protected final OrderModel getOrder() {
        return RechargeManager.getInstance().getPayParams();
    }
}
