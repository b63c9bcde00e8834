/*
 * Immutable holder for five string values of one account (token, nickname, uid, state, channel),
 * set once in the constructor and read through getters. Calling submit hands the whole object to
 * the one-key login singleton's handleNegotiation, so every field should be set before that call.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;

public class AccountInfo {
    private final String token;
    private final String nickname;
    private final String uid;
    private final String state;
    private final String channel;

    public AccountInfo(String token, String nickname, String uid, String state, String channel) {
        this.token = token;
        this.nickname = nickname;
        this.uid = uid;
        this.state = state;
        this.channel = channel;
    }

    public String getToken() {
        return token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getChannel() {
        return channel;
    }

    public String getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public void submit() {
        OneKeyLogin.getInstance().handleNegotiation(this);
    }
}
