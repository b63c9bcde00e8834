package cn.m4399.operate;

/**
 * A request for config from host, whose answer is kept in the preferences file spName under
 * fieldName. Subclasses set params.
 */
public class BaseConfigRequest {
    protected final String host;
    protected final ParamsProvider provider;
    protected final String spName;
    protected final String fieldName;
    /**
     * Not final: subclasses set it after the constructor has run.
     */
    protected String params;

    public BaseConfigRequest(String host, ParamsProvider provider, String spName, String fieldName) {
        this.host = host;
        this.provider = provider;
        this.spName = spName;
        this.fieldName = fieldName;
    }
}
