/*
 * Accepts a response only when the HTTP status is 200 and a JSON body exists. getData then returns
 * that body as it is, with nothing inside it checked.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * Keeps the raw JSON body of a response.
 */
public class ExchangeResponse implements ResponseParser {
    private JSONObject data;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return statusCode == 200 && json != null;
    }

    @Override
    public void parse(JSONObject json) {
        data = json;
    }

    public JSONObject getData() {
        return data;
    }
}
