/*
 * Fetches the VIP coupon set for the current user, shows it as a paged dialog, then hands over to
 * the regular coupon flow. fetchVipCoupons posts user state, game key, device info and the stored
 * VIP connects record; VipCouponInfo saves any new connects object and keeps the coupon array and
 * button config; VipCouponDialog pages through the coupons and dispatches button funcs. Whether
 * the request fails or the dialog is dismissed, NewCouponFetcher.fetchNewCoupon runs next, so
 * popups go VIP coupons, then a regular coupon, then the image popups.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.Preferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * vip优惠券，拉取、解析、展示优惠券领取页。
 */
public class VipCouponFetcher {

    public static void fetchVipCoupons() {
        // 组装请求参数
        Map<String, String> params = new HashMap<>();
        params.put("state", OperateSession.getInstance().getUserModel().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        // Unlike the regular fetcher, the stored connects record is always sent here, with no
        // expiry check and no clearing.
        params.put("connects", Preferences.getString(connectsKey(), ""));

        NetworkRequest.post()
                .setUrl(VIP_COUPON_URL)
                .addBodyParams(params)
                .executeAsync(VipCouponInfo.class,
                        new ResultCallback<VipCouponInfo>() {
                            @Override
                            public void onResult(AlResult<VipCouponInfo> result) {
                                if (result.success()) {
                                    // vip优惠券弹窗
                                    VipCouponDialog couponDialog =
                                            new VipCouponDialog(OperateSession.getInstance().getActivity(), result.data());
                                    couponDialog.show();
                                } else {
                                    // On failure the regular coupon request runs at once; on
                                    // success it runs later from the dialog's dismiss override.
                                    NewCouponFetcher.fetchNewCoupon();
                                }
                            }
                        });
    }

    /**
     * Holds the raw coupon array for the pager plus the title and button config; the dialog reads
     * these fields directly.
     */
    private static class VipCouponInfo implements ResponseParser {
        JSONArray coupons;
        JSONObject config;
        String title;
        JSONObject btnCancel;
        String cancelText;
        String cancelUrl;
        String cancelFunc;
        JSONObject btnOk;
        String okText;
        String okFunc;
        String okUrl;
        JSONObject btnClose;

        /**
         * The connects object is saved under the VIP key even when the reply is not a success;
         * success needs the body's code 200 and a non-null result.
         */
        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // 播报
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                Preferences.putString4(connectsKey(), String.valueOf(connects));
            }

            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // coupons may be null if the key is missing; initView calls length() on it without a
            // check.
            coupons = json.optJSONArray("coupons");

            // 优惠券弹窗的配置
            config = json.optJSONObject("config");
            // Without config, all button fields and btnClose stay null, so no bottom button is
            // shown and the X is hidden.
            if (config != null) {
                // 弹窗标题
                title = config.optString("title");

                // 取消按钮的配置
                btnCancel = config.optJSONObject("btn_cancel");
                if (btnCancel != null) {
                    cancelText = btnCancel.optString("name");
                    cancelFunc = btnCancel.optString("func");
                    cancelUrl = btnCancel.optString("url");
                }

                // 确定按钮的配置
                btnOk = config.optJSONObject("btn_ok");
                if (btnOk != null) {
                    okText = btnOk.optString("name");
                    okFunc = btnOk.optString("func");
                    okUrl = btnOk.optString("url");
                }

                // 关闭按钮的配置
                btnClose = config.optJSONObject("btn_x");
            }
        }
    }

    private static class VipCouponDialog extends AbsDialog {
        private String statJson;
        /**
         * Static, so the constructor overwrites one shared value and every instance's initView and
         * click handlers read the data of the most recently built dialog.
         */
        private static VipCouponInfo info;
        /**
         * Index of the last page selected by swiping; it starts at 0, so the first coupon is used
         * if the user never swipes.
         */
        private int selectedPage;

        private VipCouponDialog(Activity owner, VipCouponInfo info) {
            super(owner, new Params().setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_vip_coupon_new_dialog"))
                    .setWidthRes(ResourceUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));

            VipCouponDialog.info = info;
            setOwnerActivity(owner);
        }

        @Override
        protected void initView() {
            MaxHeightScrollView scrollView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResourceUtils.getDimenId("m4399_operate_dialog_max_height"));

            ViewPager viewPager = findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_new_viewPager"));
            VipCouponPagerAdapter pagerAdapter = new VipCouponPagerAdapter();

            // One pager item per array element; optJSONObject yields null for an element that is
            // not an object, and that null is passed to CouponItem.
            int size = info.coupons.length();
            for (int i = 0; i < size; i++) {
                JSONObject coupon = info.coupons.optJSONObject(i);
                pagerAdapter.addCoupon(new VipCouponPagerAdapter.CouponItem(coupon));
            }
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    selectedPage = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // A limit equal to the coupon count keeps every page built, so 3 coupons keep all 3
            // pages alive.
            viewPager.setOffscreenPageLimit(size);

            // 指示器
            UnderlinePageIndicator indicator = findViewById(ResourceUtils.getIdByName("m4399_ope_vip_coupon_line_indicator"));
            // The underline indicator appears only with two or more coupons.
            if (size <= 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(viewPager);
            }

            // 标题
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_dialog_title"), Html.fromHtml(info.title));

            // Click handlers are wired here because initData is empty; the get and box buttons
            // both run the ok func.
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.okFunc, info.okUrl);
                }
            });
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_cancel"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.cancelFunc, info.cancelUrl);
                }
            });
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_box"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleAction(info.okFunc, info.okUrl);
                }
            });
            // The X only dismisses, with no stat report, though dismiss still chains to the
            // regular coupon request.
            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // 更新底部Button
            if (info.btnCancel != null && info.btnOk != null) {
                // Both configs show the cancel and box pair, only btn_ok shows the single get
                // button, and only btn_cancel shows no bottom button at all.
                setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_rl_coupon_btn_parent"), true);
                setText(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_cancel"), info.cancelText);
                setText(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_box"), info.okText);
            } else if (info.btnOk != null) {
                setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"), true);
                setText(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"), info.okText);
            }

            // X
            if (info.btnClose == null) {
                setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_iv_coupon_close"), false);
            }

            try {
                // vip_month is fixed at 1 in every report from this dialog.
                statJson = new JSONStringer()
                        .object()
                        .key("vip_month")
                        .value(1L)
                        .key("uid")
                        .value(OperateSession.getInstance().getUserModel().uid)
                        .endObject()
                        .toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void initData() {

        }

        /**
         * Same func strings and stat codes as the regular dialog, except the coupon id is read
         * from the id field of the coupon at selectedPage.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                case "jump-to-post-coupon":
                    // 领取优惠券
                    new GameBoxLauncher().withCoupon(info.coupons.optJSONObject(selectedPage).optString("id"))
                            .showOnUiThread(getOwnerActivity());
                    StatReporter.report(36, statJson);
                    break;
                case "jump-to-game-box-activies":
                    // 跳首页活动专区
                    int id = Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", ""));
                    new GameBoxLauncher().withActivityDetail(id, url)
                            .showOnUiThread(getOwnerActivity());
                    StatReporter.report(37, statJson);
                    break;
                case "close_get":
                    ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    StatReporter.report(39, statJson);
                    break;
                case "close":
                    dismiss();
                    StatReporter.report(38, statJson);
                    break;
            }
        }

        @Override
        public void dismiss() {
            // Any route that ends in dismiss, whether the X, close or close_get, chains to the
            // regular coupon request, which itself ends in PopImageManager.show.
            super.dismiss();

            // 正常领券页
            NewCouponFetcher.fetchNewCoupon();
        }
    }

    /**
     * A per-uid key distinct from the regular fetcher's, so each request type keeps its own
     * connects record.
     */
    private static String connectsKey() {
        return "key_vip_coupon_connects_" + OperateSession.getInstance().getUserModel().uid;
    }

    private final static String VIP_COUPON_URL = "https://m.gameapi.example/openapiv2/gbcoupon-vipNew.html";
}
