/*
 * Shows a VIP notice dialog on timers that a label request returns, and marks the notice read once
 * it is closed. scheduleNotices stores the activity and posts retryRunnable on the main handler
 * once per delay in the server's "cycle" list. Each firing clears shouldShow and calls loadNotice.
 * When the notice request succeeds, every pending firing is removed, the parsed notice is stored
 * in a static field, and CouponDialog is built from it. Both dialog buttons fetch VIP coupons if
 * the dialog was opened with shouldShow true, post a read report off the main thread, and dismiss.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VipCouponManager {

    private static final String NOTICE_URL = "https://api.example/openapiv2/boxVip-notice.html";
    private static final String READ_URL = "https://api.example/openapiv2/boxVip-read.html";
    private static final String LABEL_URL = "https://api.example/openapiv2/label-index.html";

    /**
     * Static and shared by every instance; CouponDialog.initView reads it, so it must be assigned
     * before a dialog is shown.
     */
    private static CouponNotice notice;
    /**
     * Weak so a pending timer never keeps the activity alive; it is also the guard that lets only
     * one schedule run while its activity exists.
     */
    private static WeakReference<Activity> activityRef;

    public void loadNotice() {
        Map<String, String> map = new HashMap<>();
        map.put("state", OperateSession.getInstance().getUserModel().state);
        map.put("device", OperateSession.getInstance().getDeviceInfo());
        NetworkRequest.post()
                .setUrl(NOTICE_URL)
                .addBodyParams(map)
                .executeAsync(CouponNotice.class, new ResultCallback<CouponNotice>() {
                    @Override
                    public void onResult(AlResult<CouponNotice> result) {
                        if (result.success()) {
                            // removeCallbacks drops every pending post of retryRunnable, so after
                            // one successful load the later cycles never fire.
                            handler.removeCallbacks(retryRunnable);
                            notice = result.data();
                            if (activityRef != null && PackageUtils.isActivityAlive(activityRef.get())) {
                                // The dialog receives the current shouldShow, which decides
                                // whether closing it also fetches coupons.
                                new CouponDialog(activityRef.get(), shouldShow).show();
                            } else {
                                // When the stored activity is gone, the session activity is used
                                // instead and the dead reference is cleared.
                                new CouponDialog(OperateSession.getInstance().getActivity(), shouldShow).show();
                                if (activityRef != null) {
                                    activityRef.clear();
                                }
                            }
                        } else {
                            // On failure, coupons are fetched directly, but only while shouldShow
                            // is still true; a timer-driven call has already set it to false.
                            if (shouldShow) {
                                VipCouponFetcher.fetchVipCoupons();
                            }
                        }
                    }
                });
    }

    /**
     * Notice payload: the response counts as a success only when "code" is 200 and "result" is not
     * empty.
     */
    private static class CouponNotice implements ResponseParser {
        String title;
        String content;
        String buttonName;

        @Override
        public boolean isSuccess(int statusCode, JSONObject result) {
            return new JsonChecker()
                    .equalsTo(200, "code")
                    .notEmpty("result")
                    .check(result);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            content = result.optString("content");

            JSONObject obj;
            // buttonName stays null when the response has no "button" object.
            if ((obj = result.optJSONObject("button")) != null) {
                buttonName = obj.optString("name");
            }
        }
    }

    private static class CouponDialog extends AbsDialog {

        /**
         * Copied from shouldShow when the dialog is built, so later changes to the field do not
         * affect an open dialog.
         */
        private final boolean markReadOnClose;

        private CouponDialog(Activity activity, boolean markReadOnClose) {
            super(activity, new AbsDialog.Params()
                    .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_vip_upgrade_dialog"))
                    .setWidthRes(ResourceUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(
                            ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
            );
            this.markReadOnClose = markReadOnClose;
        }

        /**
         * Each line is inflated from its own item layout and rendered as HTML.
         */
        private void addNoticeItem(LinearLayout rootView, String desc) {
            View view = OperateSdk.inflateView(
                    ResourceUtils.getLayoutId("m4399_ope_vip_upgrade_item"));
            rootView.addView(view);
            ((TextView) view.findViewById(ResourceUtils.getIdByName("m4399_ope_vip_upgrade_desc")))
                    .setText(Html.fromHtml(desc));
        }

        private void onConfirmClick() {
            if (markReadOnClose) {
                VipCouponFetcher.fetchVipCoupons();
            }

            // execute() runs the read request synchronously, so it is moved off the main thread;
            // dismiss does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<>();
                    map.put("state", OperateSession.getInstance().getUserModel().state);
                    map.put("device", OperateSession.getInstance().getDeviceInfo());
                    NetworkRequest.post()
                            .setUrl(READ_URL)
                            .addBodyParams(map)
                            .execute();
                }
            }).start();
            dismiss();
        }

        @Override
        protected void initView() {
            MaxHeightScrollView scrollView = findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(
                    ResourceUtils.getDimenId("m4399_operate_dialog_max_height"));

            ((TextView) findViewById(
                    ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_dialog_title")))
                    .setText(Html.fromHtml(notice.title));
            setText(
                    ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"),
                    notice.buttonName);

            LinearLayout noticeContainer = findViewById(
                    ResourceUtils.getIdByName("m4399_ope_vip_upgrade_ll"));
            // Empty or null content leaves the container in its layout's default visibility.
            if (!TextUtils.isEmpty(notice.content)) {
                noticeContainer.setVisibility(View.VISIBLE);
                String[] content = notice.content.split("\n");
                for (int i = 0; i < content.length; ++i) {
                    // Only the first three lines are shown: for "a\nb\nc\nd" the items are a, b
                    // and c.
                    if (i == 3)
                        break;
                    addNoticeItem(noticeContainer, content[i]);
                }
            }

            setOnClick(
                    ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onConfirmClick();
                        }
                    });
            // The close icon goes through the same path as the confirm button, so closing also
            // reports the notice as read.
            setOnClick(
                    ResourceUtils.getIdByName("m4399_ope_id_iv_coupon_close"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onConfirmClick();
                        }
                    });
        }

        @Override
        protected void initData() {
        }
    }

    /**
     * Bound to the main looper, so retryRunnable and the dialog it leads to run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts true and is set to false by the first timer firing, and it stays false after that.
     */
    public boolean shouldShow = true;

    public void scheduleNotices(Activity activity) {
        // Returns early while a previously stored activity still exists, so repeated calls do not
        // add more timers.
        if (activityRef != null && activityRef.get() != null) {
            return;
        }

        activityRef = new WeakReference<>(activity);

        Map<String, String> map = new HashMap<>();
        map.put("device", OperateSession.getInstance().getDeviceInfo());
        map.put("key", "sdk_pay_vip_notice");
        NetworkRequest.post()
                .setUrl(LABEL_URL)
                .addBodyParams(map)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        if (result.success()) {
                            // "cycle" is a comma-separated list of seconds; "30, 120" schedules
                            // firings after 30000 and 120000 ms.
                            String cycles = result.data().getData().optString("cycle");
                            String[] timers = cycles.split(",");
                            for (String cycle : timers) {
                                try {
                                    // Entries that do not parse as integers after trimming are
                                    // skipped without scheduling anything.
                                    handler.postDelayed(retryRunnable, Integer.parseInt(cycle.trim()) * 1000L);
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Each firing reloads the notice; a success cancels the firings that are still pending.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            shouldShow = false;
            loadNotice();
        }
    };
}
