package cn.m4399.operate.provider;

import cn.m4399.operate.ExchangeResponse;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * The user's complaints: the newest answer to one, and the pages that list or take them.
 */
public class ComplaintProvider {
    private static final String INFO_URL = "https://m.openapi.example/openapiv2/complaint-info.html";
    private static final String PAGE_URL = "https://m.openapi.example/openapiv2/complaint-gameUrl.html";

    /**
     * Succeeds with the newest answer (data.id) only while the user has one.
     */
    public void fetchComplaintInfo(ResultCallback<ExchangeResponse> callback) {
        // Sends no parameters beyond the device and the user state added below.
        request(NetworkRequest.post().setUrl(INFO_URL), callback);
    }

    /**
     * @param key the page: "complaintList", "complaintAdd"; data.title and data.url are its title
     *            and address.
     */
    public void fetchGameUrl(String key, ResultCallback<ExchangeResponse> callback) {
        // The page key goes in the request body.
        request(NetworkRequest.post().setUrl(PAGE_URL).addBodyParam("key", key), callback);
    }

    private void request(NetworkRequest request, final ResultCallback<ExchangeResponse> callback) {
        // The session is read for every request, so the current user's state is always the one
        // sent.
        OperateSession session = OperateSession.getInstance();
        // Every request carries the device description and the state of the user who is logged in
        // at the time.
        request.addBodyParam("device", session.getDeviceInfo())
                .addBodyParam("state", session.getUserModel().state)
                .executeAsync(ExchangeResponse.class, new ResultCallback<ExchangeResponse>() {
                    @Override
                    public void onResult(AlResult<ExchangeResponse> result) {
                        // Any other code than 200 means there is nothing to show.
                        callback.onResult(result.success() && result.code() == 200 ? result
                                : new AlResult<ExchangeResponse>(result.code(), false, result.message()));
                    }
                });
    }
}
