package cn.m4399.operate;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** 安全防护 */
public final class SecurityHeaders {

  /**
   * 获取请求头对象
   *
   * @param context {@link Context}
   * @param params 参数
   * @return Map - 请求头对象
   */
  public static synchronized Map<String, String> buildHeaders(Context context,
      Map<String, String> params) {
    // Channel falls back to an empty string when absent from params.
    String channel = StringChecker.getValue(params, "appchannel", "");
    Map<String, String> map = new HashMap<>();
    // Header keys and fixed values form the request's identification set; all entries are always
    // present.
    map.put("AA1", context.getPackageName());
    String str = DeviceIdHelper.getDeviceId(context);
    map.put("AA2", str);

    map.put("AA3", "APPSecuritySDK-ALIPAY");
    map.put("AA4", "3.2.2-20180331");
    //noinspection SpellCheckingInspection
    map.put("AA6", channel); // 渠道号
    return map;
  }
}
