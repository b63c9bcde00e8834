/*
 * Shows a waiting screen while a payment's status is polled, then passes the outcome to the status
 * screen. isReady picks an InquiryRule for the channel being recharged and builds an InquiryPoller
 * only when a rule exists and the status record holds an inquiry URL. initViews starts a spinner
 * and a countdown of remaining retries, then starts polling. onResult writes the code and message
 * into the shared PayStatus record before switching to PayStatusFragment.
 */
package cn.m4399.operate.recharge.inquire;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

public class InquiryFragment extends AbsFullScreenFragment implements ResultCallback<Void> {

    /**
     * Countdown refresh period, the same as the poller's one-second round.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    private InquiryPoller poller;

    private PayStatus getStatusRecord() {
        return RechargeManager.getInstance().getStatus();
    }

    @Override
    protected boolean isReady() {
        PayChannel channel = RechargeManager.getInstance().getPayParams().getRecharge();
        // Ids with no mapping give null, which leaves poller unset.
        InquiryRule inquiryRule = InquiryRuleFactory.createRule(channel.id);

        String inquiryUrl = getStatusRecord().getInquiryUrl();
        if (inquiryRule != null && !TextUtils.isEmpty(inquiryUrl)) {
            poller = new InquiryPoller(channel.inquiryDuration, inquiryUrl, inquiryRule, this);
        }

        // False when the channel has no rule or the inquiry URL is null or empty.
        return poller != null;
    }

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_pay_order_inquiry_fragment");
    }

    @Override
    protected void initViews() {
        ImageView loadImage = (ImageView) findView(ResourceUtils.getIdByName("m4399_progress_circle"));
        ProgressAnimator.start(loadImage,
                ResourceUtils.getColor2(ResourceUtils.getColorId("m4399_color_progress")), 0);

        // Display inquiry countdown
        final TextView tipsView = (TextView) findView(ResourceUtils.getIdByName("m4399_pay_inquiry_tips"));
        // Runs at once, then reposts itself every POLL_INTERVAL_MS, so the tip follows
        // remainingRetries, which drops by one each round.
        tipsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                tipsView.setText(StringUtils.getHtmlText(ResourceUtils.getStringId("m4399_pay_inquiry_tips_fmt"),
                        poller.remainingRetries()));
                tipsView.postDelayed(this, POLL_INTERVAL_MS);
            }
        }, 0);

        // Start inquiry
        poller.poll();
    }

    @Override
    public boolean interceptBack() {
        // Always true, so every back press is reported as intercepted.
        return true;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // The outcome goes into the record held by RechargeManager, since PayStatusFragment is
        // created without arguments.
        getStatusRecord().withCode(result.code())
                .withDetails(result.message());

        showFragment(new PayStatusFragment(), false);
    }
}
