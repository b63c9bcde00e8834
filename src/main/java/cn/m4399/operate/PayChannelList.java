package cn.m4399.operate;

import cn.m4399.operate.support.network.ResponseParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The channels of the game's pay config (ac=payconfig): "list" maps each channel id to its data,
 * "count" is how many channels the channel page shows before the rest go to the selector.
 */
public class PayChannelList implements ResponseParser {
    List<PayChannel> channels = new ArrayList<>();
    /**
     * Falls back to the number of channels when the answer has no "count".
     */
    int count;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return new JsonChecker().equalsTo("success", "stat").exists("list").check(data);
    }

    @Override
    public void parse(JSONObject json) {
        // Relies on isSuccess having found "list"; without it this is null.
        JSONObject list = json.optJSONObject("list");
        for (Iterator<String> ids = list.keys(); ids.hasNext(); ) {
            String id = ids.next();
            // The data is null when a channel's value is not a JSON object.
            channels.add(new PayChannel(id, list.optJSONObject(id)));
        }
        // Lower rank first; the channel page groups neighbours of equal rank.
        Collections.sort(channels, new Comparator<PayChannel>() {
            @Override
            public int compare(PayChannel c1, PayChannel c2) {
                // Collections.sort is stable, so channels of equal rank keep the order their keys
                // were read in.
                return c1.rank - c2.rank;
            }
        });
        count = json.optInt("count", channels.size());
    }
}
