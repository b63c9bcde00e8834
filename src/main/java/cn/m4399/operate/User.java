package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The logged-in user as the game sees it; an empty User means nobody is logged in.
 */
public class User {
    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final int idCardState;

    public User() {
        // Empty strings and idCardState 0 make up the "nobody logged in" user.
        this("", "", "", "", 0);
    }

    /**
     * All fields are final; a new login needs a new User.
     */
    public User(String uid, String name, String nick, String state, int idCardState) {
        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.idCardState = idCardState;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    /**
     * The login state (token) the game server verifies the user with.
     */
    public String getState() {
        return state;
    }

    public int getIdCardState() {
        return idCardState;
    }

    @Override
    @NonNull
    public String toString() {
        // The text includes state, so logging a User also logs its login state.
        return "User{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", state='" + state + '\'' +
                ", idCardState=" + idCardState +
                '}';
    }
}
