/*
 * Holds the pay configuration parsed from the "pay" object of a server reply, plus a channel list
 * applied separately, and looks channels up by id.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PayConfig implements ResponseParser {
  public Currency currency;
  public int orderLifetime;
  public boolean bzTestSwitched;
  public String bzTestUrl;
  public String gameUnion;
  public String customerTel;
  int channelCount;
  List<PayChannel> channels = new ArrayList<>();

  @Override public boolean isSuccess(int code, JSONObject data) {
    // The reply is accepted only when JsonChecker reports both "result" and "pay" present, which
    // parse relies on.
    return new JsonChecker().exists(new String[] {"result", "pay"}).check(data);
  }

  @Override public void parse(JSONObject json) {
    final JSONObject config = json.optJSONObject("pay");
    currency = new Currency(config);
    // Defaults to 48 when absent; the test switch is on only for the value 1.
    orderLifetime = config.optInt("pay_order_lifetime", 48);
    gameUnion = config.optString("game_union");
    customerTel = config.optString("customer_tel");
    bzTestSwitched = config.optInt("virtual_recharge_switch", 0) == 1;
    bzTestUrl = config.optString("virtual_recharge_url");
  }

  public void applyChannelList(@NonNull PayChannelList list) {
    // The incoming list object is kept, not copied. The count comes from the list's own field, so
    // it can differ from channels.size(), which isChannelListEmpty uses.
    channels = list.channels;
    channelCount = list.count;
  }

  public boolean isChannelListEmpty() {
    return channels.size() == 0;
  }

  public PayChannel findChannelByKey(String id) {
    for (PayChannel item : channels) {
      // Returns the first channel whose id equals the key, or null; findChannel below matches the
      // same way.
      if (item.id.equals(id)) return item;
    }
    return null;
  }

  public List<PayChannel> getChannels() {
    return channels;
  }

  public PayChannel findChannel(String key) {
    for (PayChannel channel : channels) {
      if (channel.id.equals(key)) return channel;
    }

    return null;
  }

  public int getChannelCount() {
    return channelCount;
  }

  @Override @NonNull public String toString() {
    return "PayConfig {"
        + "\n\tcurrency="
        + currency
        + "\n\torderLifetime="
        + orderLifetime
        + "\n\tbzTestSwitched="
        + bzTestSwitched
        + "\n\tbzTestUrl="
        + bzTestUrl
        + "\n\tchannelList="
        + TextUtils.join("\n\t", channels)
        + "\n\t}";
  }
}
