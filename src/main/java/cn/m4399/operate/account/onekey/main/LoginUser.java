/*
 * Parses the token-exchange response. isSuccess accepts HTTP 200 with code 100 or 100001 and a
 * non-null result. parse then fills either the session tokens (code 100) or a phone number and
 * candidate account list (the other accepted code). isSuccess must run before parse, because parse
 * branches on the code it stores.
 */
package cn.m4399.operate.account.onekey.main;

import android.support.annotation.NonNull;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.support.network.ResponseParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUser implements ResponseParser {
    protected String uid;
    protected String accessToken;
    protected String refreshToken;
    protected boolean register;
    /**
     * Filled only on the candidate branch and never reset, so a second parse on the same object
     * would append to it.
     */
    final List<AccountInfo> accounts = new ArrayList<>();
    String phone;
    /**
     * Server code captured by isSuccess and read by parse.
     */
    private int code;

    public String getUid() {
        return uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isRegister() {
        return register;
    }

    @Override
    public boolean isSuccess(int status, JSONObject json) {
        code = json.optInt("code");
        // Example: status 200, code 100001 and a result present give true and later the candidate
        // branch; status 200 with code 200 gives false.
        return status == HttpURLConnection.HTTP_OK && (code == 100 || code == 100001) && !json.isNull("result");
    }

    @Override
    public void parse(JSONObject json) {
        // ok
        if (code == 100) {
            uid = json.optString("uid");
            accessToken = json.optString("accessToken");
            refreshToken = json.optString("refreshToken");
            // register is true only for an integer 1; a missing field defaults to 0 and gives
            // false.
            register = json.optInt("register", 0) == 1;
        } else {
            // a list of candidate
            phone = json.optString("phone", "1**********");
            // A missing phone falls back to the masked placeholder above, and a missing or
            // non-array data field leaves accounts empty.
            JSONArray array = json.optJSONArray("data");
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    // Entries that are not objects are skipped, so accounts can be shorter than
                    // the array.
                    if (null == obj) {
                        continue;
                    }

                    this.accounts.add(new AccountInfo(
                            obj.optString("uid"),
                            obj.optString("username"),
                            obj.optString("nick"),
                            obj.optString("loginTime"),
                            obj.optString("sface")));
                }
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Includes the tokens and register flag but leaves out phone and the candidate accounts.
        return "User{" +
                "uid='" + uid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", register='" + register + '\'' +
                '}';
    }
}
