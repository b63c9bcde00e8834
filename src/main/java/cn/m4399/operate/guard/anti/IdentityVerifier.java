/*
 * Submits a real name and ID number for verification, with an optional under-age confirmation
 * first. verify either posts straight away or asks AuthFlow for an under-age tip; the tip path
 * runs through ConfirmCallback and ConfirmClickListener, which call verify again.
 * OperateSession.switchState is shared state: it gates the prompt inside isUnderAge and is cleared
 * before the prompt, so the second pass posts directly. After a successful post the user model is
 * updated, and a heartbeat decides whether the identity dialog closes.
 */
package cn.m4399.operate.guard.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.provider.ApiHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

class IdentityVerifier {

    private static final String REAL_NAME_URL = "https://api.example/openapiv2/oauth-realname.html";

    /**
     * The callback receives every server response, success or failure; dialogInterface is the
     * confirm dialog to dismiss afterwards, or null when none is open.
     */
    static void verify(Activity activity, String realName, String idNumber,
            GuestAuthDialog dialog, DialogInterface dialogInterface,
            final ResultCallback<VerifyResult> callback) {

        // 身份证合法且未成年时先弹出提示确认, 否则直接提交认证
        if (!(isValidIdCard(idNumber) && isUnderAge(idNumber))) {
            final ProgressDialog loading = ProgressDialog.createAndShow(activity,
                ResourceUtils.getStringId("m4399_ope_loading"));
            loading.show();
            final UserModel user = OperateSession.getInstance().getUserModel();
            HashMap<String, String> params = new HashMap<>();
            params.put("device", OperateSession.getInstance().getDeviceInfo());
            params.put("state", user.state);
            // The state value comes from the current user model; the name and the ID number are
            // each encoded with ApiHelper before posting.
            params.put("real_name", ApiHelper.encodeParam("zExv8", realName));
            params.put("id_serial", ApiHelper.encodeParam("UPaGq", idNumber));
            NetworkRequest.post().setUrl(REAL_NAME_URL).addBodyParams(params).executeAsync(
                VerifyResult.class, new ResultCallback<VerifyResult>() {
                    @Override
                    public void onResult(AlResult<VerifyResult> result) {
                        // The spinner is dismissed first, whatever the outcome.
                        loading.dismiss();
                        // On success the verified fields update the user before the heartbeat; on
                        // failure the identity dialog is shown again so the user can retry, which
                        // matters when it was hidden for the prompt.
                        if (result.success()) {
                            VerifyResult parsed = result.data();
                            user.change(parsed.idCardState, parsed.idChecked,
                                parsed.idCardEditable, parsed.validateState);
                            reloadUser(dialog);
                        } else {
                            dialog.show();
                        }
                        callback.onResult(result);
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }
                    }
                });
        } else {
            // Clearing the switch before prompting makes isUnderAge return false on the next pass,
            // so the confirm path posts the data instead of looping back to the prompt.
            OperateSession.getInstance().switchState.set(false);
            startVerify(activity, realName, idNumber, dialog, callback);
        }
    }

    /**
     * Refreshes the user's status with a heartbeat. A failed login shows a toast and leaves the
     * dialog open; otherwise anti-cheat stops, a login or pending result clears the login state,
     * and the dialog is dismissed.
     */
    private static void reloadUser(final GuestAuthDialog dialog) {
        OperateSession.getInstance().getAntiCheat().requestHeartbeat(
            OperateSession.getInstance().getUserModel(), false, false, new ResultCallback<PopConfig>() {
                @Override
                public void onResult(AlResult<PopConfig> result) {
                    if (LoginResults.isLoginFailed(result)) {
                        ActivityUtils.showToast(result.message());
                        return;
                    }
                    OperateSession.getInstance().getAntiCheat().stop();
                    if (LoginResults.isLoginOrPending(result)) {
                        LoginResults.clearLoginState();
                    }
                    dialog.dismiss();
                }
            });
    }

    private static void startVerify(Activity activity, final String realName, final String idNumber,
            final GuestAuthDialog dialog, final ResultCallback callback) {

        // 先请求未成年提示, 由用户确认后再提交认证
        AuthFlow.requestConfirm(
            new ConfirmCallback(activity, realName, idNumber, dialog, callback));
    }

    /**
     * Adds 18 to the birth year at indices 6-9 and appends the month and day at 10-13; for
     * example, birth date 20080315 gives 20260315, and a current date after that counts as adult.
     * Under 18, the result is whatever switchState holds. A parse failure is logged and counts as
     * adult.
     */
    private static boolean isUnderAge(String id) {
        try {
            int year = Integer.parseInt(id.substring(6, 10)) + 18;
            String birth = year + id.substring(10, 14);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date d = sdf.parse(birth);
            Date now = new Date();
            if (now.after(d)) { // 已满18岁
                return false;
            }
            // 未满18岁时, 由开关决定是否需要提示
            return OperateSession.getInstance().switchState.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isValidIdCard(String idCard) {
        // Null, empty and shorter-than-18 inputs are rejected before the regex is tried.
        if (TextUtils.isEmpty(idCard) || idCard.length() < 18) {
            return false;
        }
        String regex =
            "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}" +
            "[0-9Xx]$)" +
            "|" +
            "(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)"; // 符合15 或者 18位身份证正则
        boolean flag = idCard.matches(regex);
        // An 18-character match must also pass the weighted mod-11 check digit: a remainder of 2,
        // for example, selects "X", and the last character is compared case-insensitively. Any
        // exception during the check returns false.
        if (flag && idCard.length() == 18) {
            try {
                // 将身份证号转换成char，存到数组里边
                char[] charArray = idCard.toCharArray();
                // 前17位对应的加权因子
                int[] idCardWiArray = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                //用来保存 前17位 乘以加权因子的结果之和
                int idCardWiSum = 0;
                for (int i = 0; i < 17; i++) {
                    //必须将char转换string再转换int,如果直接将char转换成int得到的是ASCII码
                    idCardWiSum += Integer.parseInt(String.valueOf(charArray[i])) * idCardWiArray[i];
                }
                //余数所对应的校验码数组
                String[] verifyCodeArray = new String[]{"1", "0", "X", "9", "8", "7", "6", "5", "4",
                    "3", "2"};
                //得到校验码所在数组的真实位置
                String verificationCodes = verifyCodeArray[idCardWiSum % 11];
                //得到最后一位身份证号码
                char idCard18 = charArray[17];
                return verificationCodes.toUpperCase().equals(String.valueOf(idCard18).toUpperCase());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        return flag;
    }

    /**
     * Response model for the real-name request: isSuccess decides success from the JSON, and parse
     * fills the four fields that verify copies into UserModel.change.
     */
    public static class VerifyResult implements ResponseParser {
        private int idCardState;
        private boolean idChecked;
        private boolean idCardEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            // Success needs the JSON's own code to be 200 and a result object holding an id_info
            // object; the code parameter is not consulted.
            JSONObject result = object.optJSONObject("result");
            return object.optInt("code") == 200 && (result != null) && result.optJSONObject(
                "id_info") != null;
        }

        @Override
        public void parse(JSONObject result) {
            if (result == null) {
                return;
            }
            // Missing keys fall back to the opt defaults of 0 or false, and a null input or a
            // missing id_info leaves every field at its default.
            JSONObject data = result.optJSONObject("id_info");
            if (data != null) {
                idCardState = data.optInt("idcard_state");
                idChecked = data.optBoolean("id_checked_real");
                idCardEditable = data.optBoolean("idcard_editable");
                validateState = data.optInt("validateState");
            }
        }
    }
}
