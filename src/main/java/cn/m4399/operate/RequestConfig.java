package cn.m4399.operate;

/**
 * The device addresses and the encoded app key a config request sends; keys are encoded as
 * ConfigCodec does.
 */
public class RequestConfig extends ConfigCodec {
    String ipv4;
    String ipv6;
    /**
     * Set already encoded; nothing here encodes it.
     */
    String encodedKey;

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setEncodedKey(String encodedKey) {
        this.encodedKey = encodedKey;
    }
}
