/*
 * Sends a JSON payload to a fixed reporting endpoint as a Volley POST. reportError builds the
 * payload from error objects and enqueues it through NetworkInitializer. The body is the payload's
 * UTF-8 text, and the response is decoded as a string and only logged beside the payload. Network
 * errors are only printed by the error listener given in the constructor.
 */
package cn.m4399.operate;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.onekey.main.OneKeyLogin;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.network.HeaderMap;
import cn.m4399.operate.support.network.NetworkInitializer;

public class ReportRequest extends Request<String> {

    private static final String REPORT_URL =  "https://stat.example/trace/quicklogin/v1.0/android/";

    private static final String ENCODING = "utf-8";

    JSONObject payload;

    public ReportRequest(JSONObject payload) {
        super(Method.POST, cn.m4399.operate.support.network.Method.joinParams(REPORT_URL, null), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        this.payload = payload;
    }

    /**
     * The payload takes the form {"Msgs": {<session id>: {"onekey_report_error": [errors…]}}}.
     * Called with no arguments, it sends an empty array.
     */
    public static void reportError(JSONObject... jsons) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < jsons.length; i++) {
                // Errors are stored by index, so their order in the array matches the argument
                // order.
                arr.put(i, jsons[i]);
            }
            //复杂的json格式组装
            JSONObject json = new JSONObject().put("Msgs",
                    new JSONObject().put(OneKeyLogin.getInstance().getSessionId(),
                            new JSONObject().put("onekey_report_error", arr)));

            ReportRequest reportRequest = new ReportRequest(json);
            NetworkInitializer.enqueue(reportRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map holding only these two headers is returned on each call.
        Map<String, String> head = new HashMap<>();
        head.put("Content-Type", "application/json");
        head.put("User-Agent", HeaderMap.getUserAgent());
        return head;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Text is decoded with the charset HttpHeaderParser derives from the response headers.
            // An unsupported charset falls back to the platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        Logger.debugFormat("****** [report exception] %s", String.valueOf(payload));
        Logger.debugFormat("****** [report exception] %s", response);
    }

    @Override
    public byte[] getBody() {
        try {
            // A null payload gives a null body, so the POST carries no content.
            return payload == null ? null : payload.toString().getBytes(ENCODING);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", payload, ENCODING);
            return null;
        }
    }
}
