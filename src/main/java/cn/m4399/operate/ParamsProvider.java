package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Holds the request config of a config request and the parameters built from it.
 */
public interface ParamsProvider {
    RequestConfig getConfig();

    void setConfig(RequestConfig config);

    void setInitialized(boolean initialized);

    JSONObject getParams();
}
