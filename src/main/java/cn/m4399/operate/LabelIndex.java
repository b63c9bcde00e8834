/*
 * Fetches a JSON object from a remote label-index endpoint and keeps it in the static
 * cachedConfig, which all callers share. The POST body carries the session's device info and a
 * fixed key. FallbackParser accepts a response only with code 200 and a non-null result, and
 * extracts its fallback_args object.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetch the label index and cache its fallback args.
 */
public class LabelIndex {
  private final static String LABEL_INDEX_URL =
      "https://m.4399api.com/openapiv2/label-index.html";

  private static class FallbackParser implements ResponseParser {
    private JSONObject fallbackArgs;

    @Override
    public boolean isSuccess(int statusCode, JSONObject content) {
      return content.optInt("code") == 200 && !content.isNull("result");
    }

    @Override
    public void parse(JSONObject result) {
      fallbackArgs = result.optJSONObject("fallback_args");
    }
  }

  static JSONObject cachedConfig;

  public static void fetchLabels(final ResultCallback<JSONObject> callback) {
    // A cache hit answers synchronously without any request.
    if (cachedConfig != null) {
      callback.onResult(new AlResult<>(AlResult.OK, cachedConfig));
      return;
    }

    Map<String, String> fieldsMap = new HashMap<>();
    fieldsMap.put("device", getProvider().getDeviceInfo());
    fieldsMap.put("key", "sdk_enter_default");
    NetworkRequest.post()
        .setUrl(LABEL_INDEX_URL)
        .addBodyParams(fieldsMap)
        .executeAsync(FallbackParser.class, new ResultCallback<FallbackParser>() {
          @Override
          public void onResult(AlResult<FallbackParser> r) {
            // Only a successful result invokes the caller's callback.
            if (r.success()) {
              // optJSONObject yields null when fallback_args is absent; a null cache makes the
              // next call fetch again.
              cachedConfig = r.data().fallbackArgs;
              callback.onResult(new AlResult<>(AlResult.OK, cachedConfig));
            }
          }
        });
  }

  private static OperateSession getProvider() {
    return OperateSession.getInstance();
  }
}
