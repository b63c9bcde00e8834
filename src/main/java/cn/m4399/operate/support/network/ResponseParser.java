package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Decides whether a response is a success and converts the body to a concrete object.
 */
public interface ResponseParser {
  /**
   * What is the 'success' regulations ?
   *
   * @return True if it is success.
   */
  boolean isSuccess(int statusCode, JSONObject bodyJson);

  /**
   * Covert body json to a concrete object which you will use later in your program.
   *
   * @param json The body of response.
   */
  void parse(JSONObject json);
}
