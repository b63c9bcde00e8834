/*
 * Collects request headers through chained puts: create() seeds a new map with the User-Agent from
 * the SDK options, and toMap hands out a copy.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.support.OperateSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Request headers; a new map starts with the SDK's User-Agent.
 */
public class HeaderMap {
  private final HashMap<String, String> headers = new HashMap<String, String>();

  public static HeaderMap create() {
    HeaderMap map = new HeaderMap();
    String userAgent = getUserAgent();
    // An empty or null agent is skipped, so no blank User-Agent header is sent.
    if (!TextUtils.isEmpty(userAgent)) {
      map.put("User-Agent", userAgent);
    }
    return map;
  }

  public static String getUserAgent() {
    return OperateSdk.getOptions().userAgent;
  }

  public HeaderMap put(String key, String value) {
    headers.put(key, value);
    return this;
  }

  public HeaderMap putAll(Map<String, String> map) {
    if (map != null) {
      headers.putAll(map);
    }
    return this;
  }

  public HashMap<String, String> toMap() {
    // A copy, so later puts don't reach a map already handed out.
    return new HashMap<String, String>(headers);
  }
}
