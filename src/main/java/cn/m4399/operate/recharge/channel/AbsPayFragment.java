package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.util.List;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.PayChannel2;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

/**
 * Base fragment for the recharge pages. After a payment it moves on to the
 * inquiry page or the status page.
 */

public abstract class AbsPayFragment extends AbsFullScreenFragment {

    /**
     * The key of arguments to recognize to create which level of fragment.
     *
     * Valid values: {@link ChmodFactory#LEVEL_ENTRY},
     * {@link ChmodFactory#LEVEL_CHANNEL}
     */
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    /**
     * The parameters for paying order.
     */
    OrderModel payInfo;

    /**
     * The channel model for the level of this fragment.
     */
    ChannelModel channel;

    /**
     * Posts the delayed foreground re-checks, so they can be dropped when paused.
     */
    private final Handler retryHandler = new Handler();

    @Override
    protected boolean isReady() {
        // Fails setup when no order is pending or the fragment was created without arguments; the
        // caller treats false as unable to show this page.
        if ((payInfo = RechargeManager.getInstance().getPayParams()) == null || getArguments() == null) {
            return false;
        }

        // A missing level argument falls back to the entry level.
        int level = getArguments().getInt(KEY_FRAGMENT_LEVEL, ChmodFactory.LEVEL_ENTRY);
        channel = new ChmodFactory().createModel(payInfo.getChannelId(), level);

        // Null when the channel id has no model at this level, so a channel with only an entry
        // model cannot open a channel-level page.
        return channel != null;
    }

    /**
     * If child class override this method, the first thing to do is to call this
     * method.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cloud mode suppresses the broken-state toast and skips the foreground-task check below.
        boolean isCloudMode = OperateSession.getInstance().isCloudMode();

        // Ensure that the state of singleton and sdk activity.
        if (RechargeManager.getInstance().isStateBroken()) {
            if (!isCloudMode) {
                ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_error_broken_state"));
            }
            Logger.forceError("ERROR: sdk object destroyed or activity invalid...");
            return;
        }

        // The result is only delivered to channels that supply a pay implementation, and only
        // while the activity is alive.
        PayChannel2 payImpl = channel.getPayImpl();
        if (payImpl == null || !PackageUtils.isActivityAlive(getActivity())) {
            return;
        }

        if (isCloudMode) {
            payImpl.onResume(getActivity(), new ResultCallback<PayStatus>() {
                @Override
                public void onResult(AlResult<PayStatus> result) {
                    onPayResult(result);
                }
            });
        } else {
            ActivityManager manager = (ActivityManager) getActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Only the topmost task is asked for, so the list holds at most one entry.
            List<ActivityManager.RunningTaskInfo> list = manager
                    .getRunningTasks(1);

            // The result is handed over only when the recharge activity is on top again; otherwise
            // the check repeats.
            if (list.get(0).topActivity
                    .getClassName().equals(RechargeActivity.class.getName())) {
                payImpl.onResume(getActivity(), new ResultCallback<PayStatus>() {
                    @Override
                    public void onResult(AlResult<PayStatus> result) {
                        onPayResult(result);
                    }
                });
            } else {
                // delay for some time due to wait activity getting foreground.
                retryHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Re-runs this whole method, including the state checks, every 2000 ms
                        // until the recharge activity is on top, a check fails or the page pauses.
                        AbsPayFragment.this.onResume();
                    }
                }, 2000);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The next onResume posts a new check if it is still needed.
        retryHandler.removeCallbacksAndMessages(null);
        // Hides any progress shown by the pay implementation so it does not outlive the visible
        // page.
        PayChannel2 payImpl = channel.getPayImpl();
        if (payImpl != null) {
            payImpl.dismissProgress();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        PayChannel2 payImpl = channel.getPayImpl();
        if (payImpl != null) {
            payImpl.dismissProgress();
        }
    }

    /**
     * Show the inquiry fragment after a successful payment on channels other
     * than 0 and 55, otherwise show the status fragment.
     */
    protected void onPayResult(AlResult<?> result) {
        Logger.debugFormat("*************: %s", result);

        String channelId = payInfo.getChannelId();
        // A failed payment always goes to the status page, whatever the channel.
        if (result.success() && !"0".equals(channelId) && !"55".equals(channelId)) {
            // Channels 0 and 55 go straight to the status page.
            showFragment(new InquiryFragment(), false);
        } else {
            showFragment(new PayStatusFragment(), false);
        }
    }
}
