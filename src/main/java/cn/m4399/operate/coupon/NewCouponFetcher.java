/*
 * Fetches a regular coupon offer for the current user, saves what the server sends back, and shows
 * it as a dialog whose buttons open the game box, report statistics or close. fetchNewCoupon posts
 * the user state, game key, device info, the last popup time and, while it has not expired, the
 * stored connects record. CouponInfo checks the reply, saves any connects object under a per-user
 * key, and holds the parsed fields that NewCouponDialog renders. Both stored values are keyed by
 * the uid of OperateSession's user model, so that model must be set before any call. Each path
 * ends in PopImageManager.show, either at once on failure or when the dialog is dismissed.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.MaxHeightScrollView;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.StatReporter;
import cn.m4399.operate.PopImageManager;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.Preferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 新优惠券：拉取、解析、展示优惠券领券页。
 */
public class NewCouponFetcher {

    /**
     * Requests the regular coupon popup and, whether or not one is shown, ends by calling
     * PopImageManager.show so later popups still run; on success that call waits until the coupon
     * dialog is dismissed.
     */
    public static void fetchNewCoupon() {
        // 组装请求参数
        Map<String, String> params = new HashMap<>();
        params.put("state", OperateSession.getInstance().getUserModel().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", OperateSession.getInstance().getDeviceInfo());
        params.put("type", String.valueOf(1));
        // Seconds since the epoch of the last successful popup, written in onResult; an empty
        // string when this user has never been shown one.
        params.put("last_time", Preferences.getString(popTimeKey(), ""));
        // connects is added only while the stored record has a cmd whose expire is still ahead;
        // otherwise isPopupSuppressed has already erased the record and the field is left out of
        // the body.
        if (!isPopupSuppressed()) {
            params.put("connects", Preferences.getString(connectsKey(), ""));
        }

        NetworkRequest.post()
                .setUrl(NEW_COUPON_URL)
                .addBodyParams(params)
                .executeAsync(CouponInfo.class,
                        new ResultCallback<CouponInfo>() {
                            @Override
                            public void onResult(AlResult<CouponInfo> result) {
                                // The pop time is written only on success and before the dialog is
                                // built, so a failed request leaves last_time unchanged for the
                                // next call; dividing by 1000 gives whole seconds, the same unit
                                // isPopupSuppressed compares expire against.
                                if (result.success()) {
                                    // 记录弹出时间
                                    Preferences.putString4(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000L));

                                    // 优惠券弹窗
                                    NewCouponDialog couponDialog =
                                            new NewCouponDialog(OperateSession.getInstance().getActivity(), result.data());
                                    // 关闭领券页后继续后续弹窗
                                    couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            PopImageManager.show(OperateSession.getInstance().getActivity());
                                        }
                                    });
                                    couponDialog.show();
                                } else {
                                    // With no coupon to show, the next popup step runs at once
                                    // instead of waiting for a dismiss.
                                    PopImageManager.show(OperateSession.getInstance().getActivity());
                                }
                            }
                        });
    }

    /**
     * 优惠券内容
     */
    public static class CouponInfo implements ResponseParser {
        /**
         * Filled by parse and read directly by the dialog; fields inside config stay null when
         * config or the matching button object is absent, while missing plain keys give 0 or an
         * empty string through optInt and optString.
         */
        int couponId;
        int couponType;
        String name;
        String desc;
        int quota;
        JSONObject config;
        String title;
        JSONObject cancelButton;
        String cancelText;
        String cancelFunc;
        String cancelUrl;
        JSONObject okButton;
        String okText;
        String okFunc;
        String okUrl;
        JSONObject closeButton;
        int iconType;
        String iconTitle;

        /**
         * Saves any connects object before judging success, so even an error reply refreshes the
         * stored record; success needs the body's own code field to be 200 and result to be
         * non-null, and the code argument is not consulted.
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
            couponId = json.optInt("id");
            quota = json.optInt("quota");
            couponType = json.optInt("type");
            name = json.optString("name");
            desc = json.optString("desc");

            // 优惠券弹窗的配置
            config = json.optJSONObject("config");
            // Without config, the title and every button field stay null, so no action button is
            // shown for any coupon type and the close icon is hidden.
            if (config != null) {
                // 弹窗标题
                title = config.optString("title");

                // 取消按钮的配置
                cancelButton = config.optJSONObject("btn_cancel");
                if (cancelButton != null) {
                    cancelText = cancelButton.optString("name");
                    cancelFunc = cancelButton.optString("func");
                    cancelUrl = cancelButton.optString("url");
                }

                // 确定按钮的配置
                okButton = config.optJSONObject("btn_ok");
                if (okButton != null) {
                    okText = okButton.optString("name");
                    okFunc = okButton.optString("func");
                    okUrl = okButton.optString("url");
                }

                // 关闭按钮的配置
                closeButton = config.optJSONObject("btn_x");
            }

            // 角标
            iconType = json.optInt("icon_type");
            iconTitle = json.optString("icon_title");
        }
    }

    /**
     * Renders one CouponInfo: initView fills in the texts, picks the buttons, badge and close
     * icon, and builds statJson, while initData wires the four click targets. Which buttons appear
     * depends on couponType and on which button configs exist.
     */
    private static class NewCouponDialog extends AbsDialog {
        private final CouponInfo info;
        /**
         * JSON body sent with every StatReporter call from this dialog; built at the end of
         * initView and left null if building it throws.
         */
        private String statJson;

        private NewCouponDialog(Activity owner, CouponInfo info) {
            super(owner, new Params()
                    .setWidthRes(ResourceUtils.getDimenId("m4399_operate_vip_new_dialog_width"))
                    .setThemeRes(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                    .setLayoutRes(ResourceUtils.getLayoutId("m4399_ope_coupon_new_dialog")));

            this.info = info;
            // Kept so handleAction can pass getOwnerActivity() to GameBoxLauncher.
            setOwnerActivity(owner);
        }

        @Override
        protected void initView() {
            MaxHeightScrollView scrollView = findViewById(ResourceUtils.getIdByName("m4399_ope_id_dialog_max_scroll"));
            scrollView.setMaxHeight(ResourceUtils.getDimenId("m4399_operate_dialog_max_height"));

            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_dialog_title"), info.title);
            // Only the coupon name goes through Html.fromHtml; title and desc are set as plain
            // strings.
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_name"), Html.fromHtml(info.name));
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_desc"), info.desc);
            setText(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_quota"), String.valueOf(info.quota));

            // 按钮设置
            switch (info.couponType) {
                // type=3，显示取消按钮和领券箱按钮
                case 3:
                    // Type 3 shows a cancel button and a coupon-box button side by side in their
                    // parent; when only one of the two configs exists, the other button is hidden
                    // and the remaining one is laid out again at 160x37 dp, centred, with 16sp
                    // text.
                    Button cancelBtn = findViewById(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_cancel"));
                    Button getBoxBtn = findViewById(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_box"));
                    // This block and the next mirror each other; when neither config is present,
                    // the button parent is never made visible.
                    if (info.cancelButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_rl_coupon_btn_parent"), true);
                        cancelBtn.setText(info.cancelText);
                        if (info.okButton == null) {
                            getBoxBtn.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(160), ResourceUtils.dpToPx(37));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            cancelBtn.setLayoutParams(layoutParams);
                            cancelBtn.setTextSize(16);
                        }
                    }
                    if (info.okButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_rl_coupon_btn_parent"), true);
                        getBoxBtn.setText(info.okText);
                        if (info.cancelButton == null) {
                            cancelBtn.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ResourceUtils.dpToPx(160), ResourceUtils.dpToPx(37));
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            getBoxBtn.setLayoutParams(layoutParams);
                            getBoxBtn.setTextSize(16);
                        }
                    }
                    // setBackground 需要 API 16
                    if (DeviceInfo.SDK_INT >= 16) {
                        // Type 3 also gets the yellow quota background, applied only where
                        // setBackground exists, and white quota and yuan text.
                        findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_coupon_quota_bg")).setBackground(
                                ContextCompat.getDrawable(getContext(), ResourceUtils.getDrawableId("m4399_ope_coupon_shape_content_bg_left_yellow")));
                    }
                    TextView tvYuan = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_yuan"));
                    TextView tvQuota = findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_coupon_quota"));
                    tvQuota.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_color_ffffff")));
                    tvYuan.setTextColor(getContext().getResources().getColor(ResourceUtils.getColorId("m4399_ope_color_ffffff")));
                    break;
                // type=1，type=2，显示领取按钮
                case 1:
                case 2:
                    // Types 1 and 2 use the single get button, shown only when btn_ok exists; any
                    // other type makes no button visible.
                    if (info.okButton != null) {
                        setVisibleOrInvisible(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"), true);
                        setText(ResourceUtils.getIdByName("m4399_ope_id_btn_coupon_get"), info.okText);
                    }
                    break;
            }

            // 角标
            TextView tvIcon = findViewById(ResourceUtils.getIdByName("m4399_ope_new_coupon_icon"));
            // iconType 0 hides the badge, 1 uses the exclusive background, and any other value
            // uses the vip one, so 2 and 5 both give the vip shape; iconTitle is the badge text.
            if (info.iconType == 0) {
                tvIcon.setVisibility(View.GONE);
            } else {
                tvIcon.setText(info.iconTitle);
                int id;
                if (info.iconType == 1) {
                    id = ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_exclusive");
                } else {
                    id = ResourceUtils.getDrawableId("m4399_ope_coupon_shape_icon_available_vip");
                }
                tvIcon.setBackgroundResource(id);
            }

            // 关闭按钮
            int btnCloseId = ResourceUtils.getIdByName("m4399_ope_id_iv_coupon_close");
            // The close icon is shown only when config held a btn_x object.
            setVisibleOrInvisible(btnCloseId, info.closeButton != null);

            try {
                // One object holding coupon_type and the current uid, reused as the payload of
                // every report from this dialog.
                statJson = new JSONStringer()
                        .object()
                        .key("coupon_type")
                        .value(info.couponType)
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
            // The get and coupon-box buttons both run the ok action and cancel runs the cancel
            // action, so the server's func strings, not the button pressed, decide what a click
            // does.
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

            setOnClick(ResourceUtils.getIdByName("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The X icon always dismisses and reports 38, the same code handleAction uses
                    // for the close func.
                    dismiss();
                    StatReporter.report(38, statJson);
                }
            });
        }

        /**
         * Dispatches on a func string from the server: jump-to-post-coupon opens the game box on
         * this coupon's id and leaves the dialog open, jump-to-game-box-activies opens an activity
         * page, close_get shows a success toast and closes, and close just closes. Each reports
         * its own stat code, 36 to 39; an unknown func does nothing.
         */
        private void handleAction(String action, String url) {
            switch (action) {
                case "jump-to-post-coupon":
                    // 领取优惠券
                    new GameBoxLauncher().withCoupon(String.valueOf(info.couponId))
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
                    // dismiss fires the listener set in fetchNewCoupon, so closing here moves on
                    // to PopImageManager.show.
                    dismiss();
                    StatReporter.report(39, statJson);
                    break;
                case "close":
                    dismiss();
                    StatReporter.report(38, statJson);
                    break;
            }
        }
    }

    // 播报记录的存储key
    private static String connectsKey() {
        // Scoped by uid so each account keeps its own connects record, under a prefix distinct
        // from the VIP fetcher's key.
        return "key_coupon_connects_" + OperateSession.getInstance().getUserModel().uid;
    }

    // 播报记录为空、无法解析或已过期时清空并返回true
    private static boolean isPopupSuppressed() {
        String connects = Preferences.getString(connectsKey(), "");
        if (!TextUtils.isEmpty(connects)) {
            try {
                JSONObject connectsObj = new JSONObject(connects);
                JSONObject cmd = connectsObj.optJSONObject("cmd");
                // A record with no cmd, or with an empty expire, returns false and stays stored,
                // so it is still sent as connects.
                if (cmd == null) {
                    return false;
                }

                String expireStr = cmd.optString("expire");
                if (TextUtils.isEmpty(expireStr)) {
                    return false;
                }

                // Compared in seconds: with expire 1500 and now 1000 the record is kept and false
                // is returned; at now 2000 it falls through, is erased, and true is returned.
                long currentGmt = System.currentTimeMillis() / 1000L;
                long expire = Long.parseLong(expireStr);
                if (currentGmt < expire) {
                    return false;
                }
            } catch (JSONException e) {
                // A record that cannot be parsed as JSON is erased and treated like an expired
                // one.
                e.printStackTrace();
                Preferences.putString4(connectsKey(), "");
                return true;
            }
        }
        // Reached for an empty record or once now has reached expire; the stored value is cleared
        // either way.
        Preferences.putString4(connectsKey(), "");
        return true;
    }

    // 领券页弹窗时间记录key
    private static String popTimeKey() {
        // Per-uid key for the last popup time, sent as last_time and rewritten on each successful
        // fetch.
        return "key_coupon_pop_time_" + OperateSession.getInstance().getUserModel().uid;
    }

    private final static String NEW_COUPON_URL = "https://m.gameapi.example/openapiv2/gbcoupon-getNew.html";
}
