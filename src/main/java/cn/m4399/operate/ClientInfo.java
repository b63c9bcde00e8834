package cn.m4399.operate;

/**
 * The client id the one-key login config is fetched for.
 */
public class ClientInfo {
    private String appId;

    /**
     * Returns this, so calls can be chained.
     */
    public ClientInfo setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppId() {
        return appId;
    }
}
