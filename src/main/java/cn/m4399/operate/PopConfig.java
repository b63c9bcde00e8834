/*
 * Parses a popup-settings response, where a result code of 200 counts as success and parse fills
 * the public fields from the JSON object. Each pop_config entry goes into the field for its type,
 * 1 to 5. Countdown entries become a Countdown keyed by moment, and an offline object of type 1
 * becomes offlinePopup. other_popups entries are stored by their own key in otherPopups. Last,
 * popups one to three are added to otherPopups under their id when that id is non-empty and not
 * already present.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

// 动态弹窗配置
public class PopConfig implements ResponseParser {
    // 接口返回的 token
    public String token;
    // 间隔时长 interval
    public int interval;

    // 游戏剩余时长
    public int timeRemaining;
    // verify_status 与 idcard_status 均为 1
    public boolean verified;
    // pop_config 中按 type 解析的弹窗配置
    public PopupNotice popupOne;
    public BubbleNotice popupTwo;
    public GuestAuthConfig popupThree;
    public ManualCheckPopup popupFour;
    public PopupInfo popupFive;
    public PopupNotice offlinePopup;
    // 倒计时配置，moment -> 弹窗
    public Countdown countdown;
    public Map<String, Object> otherPopups;

    @Override
    public boolean isSuccess(int resultCode, JSONObject json) {
        return resultCode == 200;
    }

    @Override
    public void parse(JSONObject json) {
        // The opt getters return defaults instead of throwing, so missing keys leave empty or zero
        // values.
        this.token = json.optString("token");
        this.interval = json.optInt("interval");
        this.timeRemaining = json.optInt("time_remaining");

        // verify_status idcard_status
        this.verified = json.optInt("verify_status", 0) == 1 && json.optInt("idcard_status", 0) == 1;

        // load pop_config -> type 1..5
        JSONArray configArray = json.optJSONArray("pop_config");
        if (configArray != null && configArray.length() > 0) {
            int len = configArray.length();
            for (int i = 0; i < len; i++) {
                // Elements that are not JSON objects are skipped.
                JSONObject obj = configArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                int type = obj.optInt("type");
                // Each matching entry builds a new object, so a later entry of the same type
                // replaces an earlier one. Types outside 1 to 5 are ignored.
                if (type == 1) {
                    this.popupOne = new PopupNotice();
                    this.popupOne.parseFrom(obj);
                } else if (type == 2) {
                    this.popupTwo = new BubbleNotice();
                    this.popupTwo.parseFrom(obj);
                } else if (type == 3) {
                    this.popupThree = new GuestAuthConfig();
                    this.popupThree.parse(obj);
                } else if (type == 4) {
                    this.popupFour = new ManualCheckPopup();
                    this.popupFour.parse(obj);
                } else if (type == 5) {
                    this.popupFive = new PopupInfo();
                    this.popupFive.parse(obj);
                }
            }
        }

        // 是否存在倒计时配置（moment）
        JSONArray countdownArray = json.optJSONArray("countdown");
        // countdown stays null when the array is missing or empty.
        if (countdownArray != null && countdownArray.length() > 0) {
            this.countdown = new Countdown();
            this.countdown.loadMoments(countdownArray);
        }

        // offline popup
        JSONObject offlineObj = json.optJSONObject("offline");
        if (offlineObj != null) {
            // Only an offline object of type 1 is kept, and any other type leaves offlinePopup
            // null.
            if (offlineObj.optInt("type") == 1) {
                this.offlinePopup = new PopupNotice();
                this.offlinePopup.parseFrom(offlineObj);
            }
        }

        // other popups
        JSONObject otherPopupsJson = json.optJSONObject("other_popups");
        // The map is created even when other_popups is absent, so it is non-null from this point
        // on.
        this.otherPopups = new HashMap<>();
        if (otherPopupsJson != null) {
            Iterator<String> it = otherPopupsJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject obj = otherPopupsJson.optJSONObject(key);
                if (obj == null) {
                    return;
                }
                int type = obj.optInt("type");
                // Here type 5 becomes a PopupNotice and type 1 a NoticeItem. In pop_config, type 1
                // is a PopupNotice and type 5 a PopupInfo.
                if (type == 5) {
                    PopupNotice popupNotice = new PopupNotice();
                    popupNotice.parseFrom(obj);
                    otherPopups.put(key, popupNotice);
                } else if (type == 1) {
                    NoticeItem noticeItem = new NoticeItem();
                    noticeItem.parseFrom(obj);
                    otherPopups.put(key, noticeItem);
                } else if (type == 2) {
                    BubbleNotice two = new BubbleNotice();
                    two.parseFrom(obj);
                    otherPopups.put(key, two);
                } else if (type == 3) {
                    GuestAuthConfig three = new GuestAuthConfig();
                    three.parse(obj);
                    otherPopups.put(key, three);
                } else if (type == 4) {
                    ManualCheckPopup four = new ManualCheckPopup();
                    four.parse(obj);
                    otherPopups.put(key, four);
                }
            }
        }

        // 合并 pop_config 中的弹窗到 otherPopups
        if (popupOne != null && !TextUtils.isEmpty(popupOne.id) &&
                !otherPopups.containsKey(popupOne.id)) {
            // Entries from other_popups win on a key clash: popupOne with id a is not added if
            // other_popups already had key a. popupFour and popupFive are not merged.
            otherPopups.put(popupOne.id, popupOne);
        }
        if (popupTwo != null && !TextUtils.isEmpty(popupTwo.id) &&
                !otherPopups.containsKey(popupTwo.id)) {
            otherPopups.put(popupTwo.id, popupTwo);
        }
        if (popupThree != null && !TextUtils.isEmpty(popupThree.id) &&
                !otherPopups.containsKey(popupThree.id)) {
            otherPopups.put(popupThree.id, popupThree);
        }
    }

    /**
     * Keeps moments in input order, plus a SparseArray from each moment to its bubble. A repeated
     * moment appears twice in moments but maps only to the last bubble.
     */
    public static class Countdown {
        public List<Integer> moments; // moment 配置时点
        public SparseArray<BubbleNotice> momentPopups; // moment 时点对应的弹窗配置

        public Countdown() {
            momentPopups = new SparseArray<>();
            moments = new ArrayList<>();
        }

        /**
         * Only type 2 entries are kept. For example, entries with moment 30 and moment 60 give
         * moments [30, 60], each mapped to its own BubbleNotice.
         */
        private void loadMoments(JSONArray momentArray) {
            int len = momentArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = momentArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                if (obj.optInt("type") != 2) {
                    continue;
                }

                // A missing moment becomes -1 and is still stored under that key.
                int moment = obj.optInt("moment", -1);
                BubbleNotice popupTwo = new BubbleNotice();
                popupTwo.parseFrom(obj);

                moments.add(moment);
                momentPopups.put(moment, popupTwo);
            }
        }
    }
}
