package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of one service call: each subclass builds its request.
 */
public abstract class ApiParams {

    protected abstract JSONObject buildRequest() throws JSONException;

    /**
     * Every request starts with its service and action keys; subclasses add their own fields.
     */
    protected static JSONObject createRequest(String service, String action) throws JSONException {
        return new JSONObject().put("service", service).put("action", action);
    }
}
