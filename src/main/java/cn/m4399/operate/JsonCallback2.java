/*
 * Callback that receives a numeric result code with a JSON response.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public interface JsonCallback2 {
    void onResult(int code, JSONObject response);
}
