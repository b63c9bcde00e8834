package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UrlParams;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * The complaint pages: the title and address of a page by its key ("complaintAdd": a new
 * complaint), and the complaint page a game opens with its own extension info.
 */
public class ComplaintApi {
    private static final String COMPLAINT_URL = "https://m.openapi.example/openapiv2/complaint-gameUrl.html";

    public static class ComplaintInfo implements ResponseParser {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int status, JSONObject body) {
            return new JsonChecker().equalsTo(200, "code").notEmpty("result").check(body);
        }

        @Override
        public void parse(JSONObject result) {
            title = result.optString("title");
            url = result.optString("url");
        }
    }

    /**
     * Opens the complaint page; each entry of the extension info goes to the page as a URL
     * parameter.
     */
    public static void openComplaint(final Activity activity, final Map<String, String> extendInfo) {
        request(activity, "complaintAdd", new ResultCallback<ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintInfo> result) {
                String url = UrlParams.appendParam(result.data().url, "sdk_version=" + OperateSession.getVersion());
                if (extendInfo != null) {
                    for (Map.Entry<String, String> e : extendInfo.entrySet()) {
                        url = UrlParams.appendParam(url, Uri.encode(e.getKey()) + "=" + Uri.encode(e.getValue()));
                    }
                }
                HtmlFragment.newBuilder()
                        .fragment(FeedbackFragment.class)
                        .title(result.data().title)
                        .url(url)
                        .start(activity, OperateActivity.class);
            }
        });
    }

    /**
     * Calls back only with a page; a failure shows its message instead.
     */
    public static void request(Activity activity, String key, final ResultCallback<ComplaintInfo> callback) {
        final ProgressDialog dialog = ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        NetworkRequest.post().setUrl(COMPLAINT_URL)
                .addBodyParam("device", OperateSession.getInstance().getDeviceInfo())
                .addBodyParam("state", OperateSession.getInstance().getUserModel().state)
                .addBodyParam("key", key)
                .executeAsync(ComplaintInfo.class, new ResultCallback<ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintInfo> result) {
                        dialog.dismiss();
                        if (result.success()) {
                            callback.onResult(result);
                        } else {
                            ActivityUtils.showToast(result.message());
                        }
                    }
                });
    }
}
