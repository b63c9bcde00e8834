/*
 * Fetches and caches the extra-login button labels, privacy entries and agreement flag from the
 * one-key entry endpoint, then binds the two labels into the login screen. A cached LabelEntry is
 * reused for three minutes after parsing. Otherwise a request is posted with the session's device
 * and state, and only a successful result replaces the cache. getPrivacies, isAgreementChecked and
 * bindLabels read the cache directly, so fetchLabels must have succeeded first.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickLoginLabels {
    private static final String ONE_KEY_ENTER_URL = "https://m.4399api.com/openapiv2/oauth-oneKeyEnter.html";
    /**
     * Holds the last successful response; null until then, and kept after expiry until a new fetch
     * succeeds.
     */
    private LabelEntry labels;

    public void fetchLabels(final ResultCallback<LabelEntry> callback) {
        // A fresh cache answers synchronously on the caller's thread; otherwise the callback comes
        // from the asynchronous request.
        if (null != labels && labels.isValid()) {
            Logger.debugFormat("Use cached quick login labels: %s", labels);
            callback.onResult(new AlResult<LabelEntry>(AlResult.OK, labels));
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("device", OperateSession.getInstance().getDeviceInfo());
            params.put("state", OperateSession.getInstance().getUserModel().state);
            params.put("top_bar", "1");
            NetworkRequest.post().setUrl(ONE_KEY_ENTER_URL).addBodyParams(params).executeAsync(
                    LabelEntry.class, new ResultCallback<LabelEntry>() {
                        @Override
                        public void onResult(AlResult<LabelEntry> result) {
                            // A failed fetch keeps the previous cache, even an expired one, and
                            // still forwards the failure.
                            if (result.success()) {
                                QuickLoginLabels.this.labels = result.data();
                            }
                            callback.onResult(result);
                        }
                    });
        }
    }

    @NonNull
    public JSONArray getPrivacies() {
        // A response without a privacies array yields an empty array rather than null.
        return null != labels.privacyArray ? labels.privacyArray : new JSONArray();
    }

    public boolean isAgreementChecked() {
        return labels.agreementChecked;
    }

    /**
     * Hides each label whose name is empty and shows the divider only when both labels are shown;
     * if either label view is missing, nothing changes.
     */
    public void bindLabels(final Activity activity) {
        TextView left = activity.findViewById(
                ResourceUtils.getIdByName("m4399_ope_extra_login_left"));
        TextView right = activity.findViewById(
                ResourceUtils.getIdByName("m4399_ope_extra_login_right"));
        if (null == left || null == right) {
            return;
        }

        LabelEntry entry = labels;
        boolean hasLeft = !TextUtils.isEmpty(entry.nameLeft);
        if (hasLeft) {
            left.setText(entry.nameLeft);
        }
        left.setVisibility(hasLeft ? View.VISIBLE : View.GONE);
        boolean hasRight = !TextUtils.isEmpty(entry.nameRight);
        if (hasRight) {
            right.setText(entry.nameRight);
        }
        right.setVisibility(hasRight ? View.VISIBLE : View.GONE);

        // The divider view is expected to exist whenever both label views do.
        View line = activity.findViewById(ResourceUtils.getIdByName("m4399_ope_id_line"));
        line.setVisibility(hasLeft && hasRight ? View.VISIBLE : View.GONE);
    }

    public static class LabelEntry implements ResponseParser {
        public boolean agreementChecked;
        public JSONArray privacyArray;
        public String nameLeft, urlLeft;
        public String nameRight, urlRight;
        private long expiredAt;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Accepts JSON whose code equals 200 and whose result is not empty; the HTTP status
            // passed in is not consulted.
            return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(json);
        }

        /**
         * Example: an entry parsed at time T stays valid while now is below T + 180000 ms; an
         * entry never parsed has expiredAt 0 and is never valid.
         */
        boolean isValid() {
            return System.currentTimeMillis() < expiredAt;
        }

        @Override
        public void parse(JSONObject json) {
            JSONArray buttons = json.optJSONArray("buttons");
            if (null != buttons) {
                int size = buttons.length();
                // Only the first two buttons are read; with a single button the right-side fields
                // stay null.
                if (size > 0) {
                    nameLeft = buttons.optJSONObject(0).optString("name");
                    urlLeft = buttons.optJSONObject(0).optString("url");
                }
                if (size > 1) {
                    nameRight = buttons.optJSONObject(1).optString("name");
                    urlRight = buttons.optJSONObject(1).optString("url");
                }
            }

            // The agreement counts as checked only for an integer 1, and privacyArray stays null
            // when the field is absent.
            agreementChecked = json.optInt("agreement_checked", 0) == 1;
            privacyArray = json.optJSONArray("privacies");

            // valid for 3 minutes
            expiredAt = System.currentTimeMillis() + 3 * 60 * 1000;
        }

        @NonNull
        @Override
        public String toString() {
            return "Entry{" +
                    "expiredAt=" + expiredAt +
                    ", nameLeft='" + nameLeft + '\'' +
                    ", urlLeft='" + urlLeft + '\'' +
                    ", nameRight='" + nameRight + '\'' +
                    ", urlRight='" + urlRight + '\'' +
                    ", privacyArray=" + privacyArray +
                    '}';
        }
    }
}
