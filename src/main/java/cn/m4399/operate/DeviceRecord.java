package cn.m4399.operate;

/**
 * A stored device record; its secret is the device id.
 */
public class DeviceRecord {
    private final String secret;

    /**
     * Package-private; DeviceRecords.load creates records from stored secrets.
     */
    DeviceRecord(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
