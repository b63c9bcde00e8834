/*
 * Fills its provider's RequestConfig once with local IP addresses and an encoded app key taken
 * from options. It then stores the provider's params as a string in the inherited params field.
 * Later calls return at once, so options that change afterwards are not applied.
 */
package cn.m4399.operate;

public class IpProbeRequest extends BaseConfigRequest {
    private boolean applied = false;

    private final ParamsProvider provider;

    IpProbeRequest(String host, ParamsProvider provider, String spName, String fieldName) {
        super(host, provider, spName, fieldName);
        this.provider = provider;
    }

    public void applyOptions(DataCache options) {
        if (applied) return;

        RequestConfig config = provider.getConfig();
        // Index 0 holds the IPv4 address, index 1 the IPv6 address
        String[] ips = null;
        // With both flags off, the addresses are fetched once here and reused for IPv6.
        if (!options.getBoolean("isCloseIpv4", false)) {
            ips = IpUtils.getIpAddresses(true);
            config.setIpv4(ips[0]);
        }
        if (!options.getBoolean("isCloseIpv6", false)) {
            if (ips == null) {
                // Fetched here only when IPv4 was skipped.
                ips = IpUtils.getIpAddresses(true);
            }
            config.setIpv6(ips[1]);
        }
        config.setEncodedKey(config.encodeKey(options.getString("appkey")));
        provider.setConfig(config);
        // Marked initialized after the config is set and before params are read.
        provider.setInitialized(true);
        params = provider.getParams().toString();
        applied = true;
    }
}
