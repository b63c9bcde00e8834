/*
 * Parses an OAuth login reply in two steps that must run in order. isSuccess stores the code and
 * message and accepts a fixed set of codes. parse then uses the stored code to choose which parts
 * to fill. Success codes parse the user from the whole body, verification codes build a
 * VerifyModel, sync codes read a nested user and a SyncUiModel from config, and 607/608 read
 * alternate login page URLs. userValid, needVerify and needSync answer from the same stored code.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    private static final int CODE_NEED_VERIFY_TWICE = 101;
    private static final int CODE_NEED_SYNC_WAP = 102;
    private static final int CODE_HIGH_RISK_ACCOUNT = 103;

    public static final int CODE_FORBIDDEN_ACCOUNT = 104;
    private static final int CODE_NEED_SYNC_BOX = 10219;

    /**
     * Set by isSuccess; parse and the query methods read it, so isSuccess must run first.
     */
    int code;
    String message;

    UserModel userModel;     // Parsed when code is 200 or 100, 101, 102 or 10219.
    VerifyModel verifyModel; // Parsed when code is 101 or 103/104
    SyncUiModel syncUiModel; // Parsed when code is 102 or 10219

    // 607/608
    String webMainUrl;       // Web login page
    String webBackupUrl;     // Web login page, backup
    String smsMainUrl;       // Phone login page
    String smsBackupUrl;     // Phone login page, backup

    @Override
    public boolean isSuccess(int protocolCode, JSONObject data) {
        code = data.optInt("code");
        message = data.optString("message");

        // Any code not listed returns false; for example, a body without a code field reads as 0
        // through optInt.
        switch (code) {
            case 200:
            case 100:
            case CODE_NEED_VERIFY_TWICE:
            case CODE_HIGH_RISK_ACCOUNT:
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
            case CODE_FORBIDDEN_ACCOUNT:
            case 607:
            case 608:
                return true;
        }

        return false;
    }

    @Override
    public void parse(JSONObject data) {
        // A UserModel is created for every code, so userModel is non-null after parse even for
        // 103, 104, 607 and 608, where it stays unparsed.
        userModel = new UserModel();

        switch (code) {
            // Success
            case 200:
            case 100:
                userModel.parse(data);
                break;

            // Need verify twice
            case CODE_NEED_VERIFY_TWICE:
                // For 101 the user sits under a nested user object, whereas for 200 and 100 the
                // whole body is parsed.
                JSONObject user = data.optJSONObject("user");
                if (null != user) {
                    userModel.parse(user);
                }

                verifyModel = new VerifyModel();
                // The message stored by isSuccess is passed to the verify model.
                verifyModel.parse(data, message);
                break;

            case CODE_HIGH_RISK_ACCOUNT:
            case CODE_FORBIDDEN_ACCOUNT:
                verifyModel = new VerifyModel();
                verifyModel.parse(data, message);
                break;

            // Account needs syncing.
            case CODE_NEED_SYNC_WAP:
            case CODE_NEED_SYNC_BOX:
                user = data.optJSONObject("user");
                if (null != user) {
                    userModel.parse(user);
                }

                // config: account, content, nickname, title,
                //         btn_ok: name
                syncUiModel = new SyncUiModel();
                JSONObject syncUi = data.optJSONObject("config");
                if (null != syncUi) {
                    // Without a config object the SyncUiModel still exists, but every field stays
                    // null.
                    syncUiModel.parseSyncUi(syncUi);
                }
                break;

            // Login continues on other pages.
            case 607:
            case 608:
                // Missing URLs become empty strings through optString.
                webMainUrl = data.optString("login_url");
                webBackupUrl = data.optString("login_url_backup");
                smsMainUrl = data.optString("login_url_phone");
                smsBackupUrl = data.optString("login_url_backup_phone");
                break;
        }
    }

    public boolean userValid() {
        // Only 100 and 200 count. A reply that needs verification or syncing passes isSuccess but
        // is not a valid user.
        return code == 100 || code == 200;
    }

    public boolean needVerify() {
        return code == CODE_NEED_VERIFY_TWICE
                || code == CODE_HIGH_RISK_ACCOUNT
                || code == CODE_FORBIDDEN_ACCOUNT;
    }

    public boolean needSync() {
        return code == CODE_NEED_SYNC_WAP || code == CODE_NEED_SYNC_BOX;
    }

    @NonNull
    @Override
    public String toString() {
        return "OauthModel{, code=" + code
                + ", user=" + userModel
                + ", verifyModel=" + verifyModel
                + ", syncUiModel=" + syncUiModel
                + ", webMainUrl='" + webMainUrl + '\''
                + ", webBackupUrl='" + webBackupUrl + '\''
                + ", smsMainUrl='" + smsMainUrl + '\''
                + ", smsBackupUrl='" + smsBackupUrl + '\''
                + '}';
    }

    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String buttonName;

        /**
         * Missing text fields default to empty strings.
         */
        void parseSyncUi(JSONObject data) {
            title = data.optString("title", "");
            content = data.optString("content", "");
            account = data.optString("account", "");
            nickname = data.optString("nickname", "");

            JSONObject okButton = data.optJSONObject("btn_ok");
            if (null != okButton) {
                buttonName = okButton.optString("name", "");
            }

            // A missing btn_ok object, or an empty or missing name, falls back to the confirm
            // string resource.
            if (TextUtils.isEmpty(buttonName)) {
                buttonName = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_action_confirm"));
            }
        }
    }
}
