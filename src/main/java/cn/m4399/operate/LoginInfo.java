/*
 * Holds login credentials and session data in public fields. The private getters pass user name,
 * password, token and session id through StringChecker.normalize. They also return an empty map
 * when extras is null. The other private getters, and all setters, read and write the fields
 * unchanged. Other classes can reach only the public fields, so they see raw, unnormalized values;
 * the normalized views are available only inside this class.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public final class LoginInfo {
    /**
     * user name
     */
    public String userName;
    /**
     * user password
     */
    public String password;
    public String token;
    public String channel;
    /**
     * game id
     */
    public String gameId;
    /**
     * session id
     */
    public String sessionId;
    /**
     * game key
     */
    public String appKey;
    public Map<String, String> extras;
    /**
     * game package name
     */
    public String packageName;
    public String accessToken;

    private String getAccessToken() {
        return accessToken;
    }

    private void setAccessToken(String token) {
        this.accessToken = token;
    }

    private String getUserName() {
        return StringChecker.normalize(userName);
    }

    private void setUserName(String userName) {
        this.userName = userName;
    }

    private String getPassword() {
        return StringChecker.normalize(password);
    }

    private void setPassword(String password) {
        this.password = password;
    }

    private String getToken() {
        return StringChecker.normalize(token);
    }

    private void setToken(String token) {
        this.token = token;
    }

    private String getSessionId() {
        return StringChecker.normalize(sessionId);
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private Map<String, String> getExtras() {
        // The empty map is created anew on each call and never stored, so entries added to it do
        // not reach the extras field.
        return extras == null ? new HashMap<String, String>() : extras;
    }

    private void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    private String getAppKey() {
        return appKey;
    }

    private void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    private String getGameId() {
        return gameId;
    }

    private void setGameId(String gameId) {
        this.gameId = gameId;
    }

    private String getChannel() {
        return channel;
    }

    private void setChannel(String channel) {
        this.channel = channel;
    }

    private String getPackageName() {
        return packageName;
    }

    private void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
