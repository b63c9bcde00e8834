/*
 * Holds the account fields parsed from a server response, and is serializable so the session can
 * save it and reload it on the next start. isSuccess decides which response codes count as
 * success, and parse fills the fields from the body.
 */
package cn.m4399.operate.provider;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The account as the server describes it. An empty model means nobody is logged in.
 */
public class UserModel implements ResponseParser, Serializable {
    /**
     * Fixed so that saved models keep deserializing; changing it makes models saved earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every string starts as "", so a new model is invalid until parsed.
     */
    public String uid = "";
    public String name = "";
    public String nick = "";
    public String state = "";
    public String server = "";
    public String accessToken = "";
    public String avatar = "";
    public String level = "";
    public String greeting = "";
    public String accountType = "";
    public String phone = "";
    public int idCardState;
    public boolean idChecked;
    public boolean idCardEditable;
    public int validateState;

    /**
     * For example, uid "12" with an empty state is not valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public User toUser() {
        return new User(uid, name, nick, state, idCardState);
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Applies a new real-name state, as a verification answer gives it.
     */
    public void change(int idCardState, boolean idChecked, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idChecked = idChecked;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    @Override
    public boolean isSuccess(int statusCode, JSONObject bodyJson) {
        // Codes 200 and 100 both count as success; a body without a code reads as 0 and fails.
        int code = bodyJson.optInt("code");
        return code == 200 || code == 100;
    }

    @Override
    public void parse(JSONObject json) {
        // optString gives "" for a key that is missing.
        uid = json.optString("uid");
        name = json.optString("username");
        nick = json.optString("nick");
        state = json.optString("state");
        server = json.optString("server_id");
        accessToken = json.optString("access_token");
        avatar = json.optString("avatar");
        level = json.optString("level");
        greeting = json.optString("greeting");
        accountType = json.optString("account_type");
        phone = json.optString("phone");
        idCardState = json.optInt("id_card_state");
        // Only the value 1 gives true; anything else, a missing key included, gives false.
        idChecked = json.optInt("id_checked") == 1;
        idCardEditable = json.optInt("id_card_editable") == 1;
        validateState = json.optInt("validate_state");
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out state, accessToken, phone, avatar, level, greeting and nick-independent flags
        // such as idChecked.
        return "UserModel{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", server='" + server + '\'' +
                ", accountType='" + accountType + '\'' +
                ", idCardState=" + idCardState +
                ", validateState=" + validateState +
                '}';
    }
}
