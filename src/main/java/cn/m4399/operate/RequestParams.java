/*
 * Collects string key-value pairs through chainable put and putAll; a later put replaces the value
 * for the same key, and getParams returns the live map.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {

  private final Map<String, String> params = new HashMap<>();

  public RequestParams put(String key, String value) {
    params.put(key, value);
    return this;
  }

  public RequestParams putAll(Map<String, String> otherDatas) {
    params.putAll(otherDatas);
    return this;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
