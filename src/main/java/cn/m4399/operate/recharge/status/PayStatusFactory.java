/*
 * Chooses and drives the content of the payment status screen. `create` looks at the shared status
 * code and returns a success state for 0 and an abnormal state for every other code. The fragment
 * inflates the layout id stored in the state's `code`, then calls `show`. The success state loads
 * coupon details asynchronously, inflates one of two coupon stubs, and in cloud mode adds a
 * return-to-game button. The abnormal state fills the icon, subject, details and tip from
 * `PayStatus`, then the order's pay id and price, then the help and hotline buttons.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.coupon.VipCouponManager;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.CouponDetail;
import cn.m4399.operate.recharge.help.HelpFragment;
import cn.m4399.operate.recharge.help.HelpPhone;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

class PayStatusFactory {
    /**
     * Only code 0 selects the success layout; codes 2 and 41 and unknown codes all get the
     * abnormal layout.
     */
    static BaseStatus create() {
        return getRecharge().getStatus().code == 0 ? new SuccessState() :
                new AbnormalState();
    }

    private static RechargeManager getRecharge() {
        return RechargeManager.getInstance();
    }

    static class SuccessState extends BaseStatus {
        public SuccessState() {
            code = ResourceUtils.getLayoutId("m4399_pay_status_fragment_success");
        }

        /**
         * The coupon lookup is keyed by the order mark. Whatever the outcome, the callback ends in
         * `showReturnGame`, so the return button still appears when the fetch fails.
         */
        private void loadCouponInfo(final AbsActivity activity, final View view) {
            getRecharge().getCouponProvider()
                    .fetchDetail(getOrder().getMark(), new ResultCallback<CouponDetail>() {
                        @Override
                        public void onResult(AlResult<CouponDetail> result) {
                            // This stays false on a failed result, null data, or a detail type
                            // other than 1 or 2, which gives the return button its stand-alone
                            // style.
                            boolean receivable = false;
                            if (result.success()) {
                                CouponDetail detail = result.data();
                                if (detail != null) {
                                    // Only one branch inflates the stub per callback, which
                                    // matters because a `ViewStub` can be inflated just once.
                                    ViewStub stub = (ViewStub) view
                                            .findViewById(ResourceUtils.getIdByName("m4399_pay_status_coupon"));
                                    // Type 2 only displays coupon info, while type 1 inflates the
                                    // layout that also has a receive button and marks the coupon
                                    // as receivable.
                                    if (detail.type == 2) {
                                        stub.setLayoutResource(ResourceUtils.getLayoutId("m4399_pay_status_coupon_info"));
                                        stub.inflate();

                                        fillCouponInfo(view, detail);
                                    } else if (detail.type == 1) {
                                        receivable = true;
                                        stub.setLayoutResource(ResourceUtils.getLayoutId("m4399_pay_status_coupon_receive"));
                                        stub.inflate();

                                        showReceiveCoupon(view, detail);
                                    }
                                }
                            }
                            showReturnGame(activity, view, receivable);
                        }
                    });
        }

        /**
         * Both coupon layouts go through this, and `setTextIfNotEmpty` skips ids missing from the
         * inflated layout. The condition and expiry lines are formatted templates around
         * `minRecharge` and `expireTime`.
         */
        private void fillCouponInfo(View view, CouponDetail detail) {
            setTextIfNotEmpty(view, ResourceUtils.getIdByName("m4399_ope_id_tv_tip"), detail.tips);
            setTextIfNotEmpty(view, ResourceUtils.getIdByName("m4399_ope_id_tv_quota"), detail.quota);
            setTextIfNotEmpty(view, ResourceUtils.getIdByName("m4399_ope_id_tv_condition"), ResourceUtils.getFormattedString(
                    ResourceUtils.getStringId("m4399_ope_message_pay_success_condition"), new Object[]{detail.minRecharge}));
            setTextIfNotEmpty(view, ResourceUtils.getIdByName("m4399_ope_coupon_expired"), ResourceUtils.getFormattedString(
                    ResourceUtils.getStringId("m4399_ope_message_pay_success_period"), new Object[]{detail.expireTime}));
        }

        private void showReceiveCoupon(View view, final CouponDetail detail) {
            fillCouponInfo(view, detail);

            final TextView view1 = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_coupon_receive_tv"));
            // Only the type-1 branch calls this method, so on that path the button is made
            // visible.
            view1.setVisibility(detail.type == 1 ? View.VISIBLE : View.GONE);
            view1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disable to avoid accident.
                            view1.setEnabled(false);

                            // After any response that is not a network error the button stays
                            // disabled, so a claim can be sent once per screen; the result message
                            // is toasted in every case.
                            detail.requestDetail(new ResultCallback<ExchangeResponse>() {
                                @Override
                                public void onResult(AlResult<ExchangeResponse> result) {
                                    // Enable retry if needed.
                                    if (result.isNetworkError()) {
                                        view1.setEnabled(true);
                                    }
                                    ActivityUtils.showToast(result.message());
                                }
                            });
                        }
                    });
        }

        /**
         * Outside cloud mode nothing is added. When a receive button sits above, the return button
         * gets primary-coloured text on an outline ripple. Otherwise its container gets 24 dp of
         * top padding and the button gets white text on a green shape.
         */
        private void showReturnGame(final AbsActivity activity, View view, boolean receivable) {
            if (OperateSession.getInstance().isCloudMode()) {
                ViewStub stub = (ViewStub) view.findViewById(
                        ResourceUtils.getIdByName("m4399_pay_status_return_game_stub"));
                stub.setLayoutResource(ResourceUtils.getLayoutId("m4399_pay_status_return_game"));
                stub.inflate();

                TextView returnGame = (TextView) view.findViewById(
                        ResourceUtils.getIdByName("m4399_pay_status_return_game_tv"));
                if (receivable) {
                    int color = ResourceUtils.getColorId("m4399_color_primary");
                    returnGame.setTextColor(ResourceUtils.getColor2(color));
                    returnGame.setBackgroundResource(
                            ResourceUtils.getDrawableId("m4399_ope_ripple_rectangle_outline"));
                } else {
                    FrameLayout layout = (FrameLayout) view.findViewById(
                            ResourceUtils.getIdByName("m4399_pay_status_return_game_container"));
                    layout.setPadding(0, ResourceUtils.dpToPx(24), 0, 0);
                    returnGame.setTextColor(ResourceUtils.getColor2(android.R.color.white));
                    returnGame.setBackgroundResource(
                            ResourceUtils.getDrawableId("m4399_ope_shape_r4_green"));
                }
                returnGame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
            }
        }

        /**
         * When the text is empty or the view is absent, the view's visibility is left as the
         * layout defined it.
         */
        private void setTextIfNotEmpty(View view, int id, String text) {
            TextView titleView = (TextView) view.findViewById(id);
            if (!TextUtils.isEmpty(text) && titleView != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(text);
            }
        }

        /**
         * Coupon loading is asynchronous, so the VIP notices are scheduled without waiting for the
         * coupon result or the return button.
         */
        @Override
        void show(AbsActivity activity, View view) {
            super.show(activity, view);

            loadCouponInfo(activity, view);

            new VipCouponManager().scheduleNotices(activity);
        }
    }

    private static class AbnormalState extends BaseStatus {
        /**
         * The layout id is chosen from the orientation in the SDK config when the state is
         * created, not when it is shown.
         */
        public AbnormalState() {
            code = OperateCenter.getInstance().getConfig()
                    .isPortrait() ? ResourceUtils.getLayoutId("m4399_pay_status_fragment_abnormal_port") :
                    ResourceUtils.getLayoutId("m4399_pay_status_fragment_abnormal");
        }

        /**
         * Icon, subject and details all take the status colour and icon, so a timeout or cancel
         * row shows the failure icon and colour.
         */
        private void fillStatusView(View view) {
            PayStatus ret = getPayStatus();
            ImageView statusIcon = (ImageView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_iv"));
            statusIcon.setImageResource(ret.icon);

            TextView subjectView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_subject"));
            subjectView.setTextColor(ResourceUtils.getColor2(ret.color));
            subjectView.setText(ret.subject);

            TextView detailView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_details"));
            detailView.setTextColor(ResourceUtils.getColor2(ret.color));
            detailView.setText(getPayStatus().details);

            // Warm tip only for the processing state.
            TextView warmTip = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_warm_tip"));
            // The tip shows only for code 2 with a non-empty tip; for example, code 4 with a tip
            // still hides it.
            if (getPayStatus().code != 2
                    || TextUtils.isEmpty(ret.tip)) {
                warmTip.setVisibility(View.GONE);
            } else {
                warmTip.setVisibility(View.VISIBLE);
                warmTip.setText(ret.tip);
            }
        }

        private void fillOrderInfo(View view) {
            OrderModel order = getOrder();

            // PID.
            String pid = order.getPayIdValue();
            TextView pidView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_order_pid"));
            // An empty pay id hides the whole pid container rather than leaving a blank value.
            if (!TextUtils.isEmpty(pid)) {
                pidView.setText(pid);
            } else {
                view.findViewById(ResourceUtils.getIdByName("m4399_pay_pid_container"))
                        .setVisibility(View.GONE);
            }

            // Commodity.
            TextView amountView = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_order_commodity"));
            // The commodity line shows the discounted price text, not the original amount.
            amountView.setText(order.getDiscountedPrice().getDisplayText());
        }

        private void bindToolButtons(final AbsActivity activity, View view) {
            view.findViewById(ResourceUtils.getIdByName("m4399_pay_status_tool_help"))
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.showFragment(new HelpFragment(), true);
                                }
                            });

            TextView service = (TextView) view.findViewById(
                    ResourceUtils.getIdByName("m4399_pay_status_tool_hotline"));
            // The hotline text comes from `HelpPhone`, and a tap dials that service number from
            // the activity.
            service.setText(HelpPhone.getServiceTel());
            service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpPhone.dialTel(activity);
                }
            });
        }

        @Override
        void show(AbsActivity activity, View view) {
            super.show(activity, view);

            fillStatusView(view);

            fillOrderInfo(view);

            bindToolButtons(activity, view);
        }
    }
}
