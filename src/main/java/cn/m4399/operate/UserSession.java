/*
 * Holds one user's login data: id, nickname, token, secret, timestamp and duration. Getters for
 * identity fields are public, but setters are package-private, so only this package fills them.
 * String fields start empty rather than null, and duration has no getter here.
 */
package cn.m4399.operate;

public class UserSession {

  private String userId = "";
  private String nickname = "";
  private String token = "";
  private String secret = "";
  private long timestamp = 0;
  private long duration = 0;

  void setDuration(long duration) {
    this.duration = duration;
  }

  long getTimestamp() {
    return timestamp;
  }

  void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public String getUserId() {
    return userId;
  }

  void setUserId(String userId) {
    this.userId = userId;
  }

  public String getNickname() {
    return nickname;
  }

  void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getToken() {
    return token;
  }

  void setToken(String token) {
    this.token = token;
  }

  public String getSecret() {
    return secret;
  }

  void setSecret(String secret) {
    this.secret = secret;
  }
}
