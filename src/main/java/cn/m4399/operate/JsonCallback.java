/*
 * Callback that receives a result code, a message and a JSON payload.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback {

    void onResult(String code, String msg, JSONObject json);
}
