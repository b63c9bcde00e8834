package cn.m4399.operate.extension.ics;

import android.app.Activity;
import android.net.Uri;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.component.FeedbackFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UrlParams;
import cn.m4399.operate.provider.ComplaintProvider;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * The complaint pages: the title and address of a page by its key ("complaintAdd": a new
 * complaint), and the complaint page a game opens with its own extension info.
 */
public class ComplaintApi {

    public static class ComplaintInfo {
        public String title;
        public String url;
    }

    /**
     * Opens the complaint page; each entry of the extension info goes to the page as a URL
     * parameter.
     */
    public static void openComplaint(final Activity activity, final Map<String, String> extendInfo) {
        // The callback runs only when the page was fetched; a failure has already shown its toast.
        request(activity, "complaintAdd", new ResultCallback<ComplaintInfo>() {
            @Override
            public void onResult(AlResult<ComplaintInfo> result) {
                // sdk_version always comes first, then each extension entry in the map's iteration
                // order.
                String url = UrlParams.appendParam(result.data().url, "sdk_version=" + OperateSession.getVersion());
                // A null map adds nothing beyond sdk_version.
                if (extendInfo != null) {
                    for (Map.Entry<String, String> e : extendInfo.entrySet()) {
                        // Keys and values are encoded so an '&' or '=' inside them cannot split or
                        // merge parameters.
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
        // The dialog stays up until the server answers, success or not.
        final ProgressDialog dialog = ProgressDialog.createAndShow(activity, ResourceUtils.getStringId("m4399_ope_loading"));
        new ComplaintProvider().fetchGameUrl(key, new ResultCallback<ExchangeResponse>() {
            @Override
            public void onResult(AlResult<ExchangeResponse> result) {
                // The dialog is dismissed before either branch, so it never outlives the request.
                dialog.dismiss();
                if (result.success()) {
                    ComplaintInfo info = new ComplaintInfo();
                    // A missing title or url becomes "".
                    info.title = result.data().getData().optString("title");
                    info.url = result.data().getData().optString("url");
                    callback.onResult(new AlResult<>(result, info));
                } else {
                    // On failure the callback is never called, so the caller hears nothing.
                    ActivityUtils.showToast(result.message());
                }
            }
        });
    }
}
