package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.Map;

/**
 * Posts one timing event of the one-key login to the trace service; the answer is ignored.
 */
class Reporter {
    private static final String TRACE_URL = "https://stat.example/trace/quicklogin/v1.0/android/";

    static void report(Map<String, String> params) {
        NetworkRequest.post().setUrl(TRACE_URL).addBodyParams(params)
                .executeAsync(new ResultCallback<HttpResponse2>() {
                    @Override
                    public void onResult(AlResult<HttpResponse2> result) {
                    }
                });
    }
}
