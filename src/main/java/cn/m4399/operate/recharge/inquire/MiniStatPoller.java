/*
 * Polls a fixed status endpoint for one order, given as porder, and reports one final result in
 * the same rounds as InquiryPoller. Each poll() spends one retry, runs the GET on the SDK
 * executor, and checks it 1000 ms later on the main looper, cancelling and restarting any request
 * still running. MiniStatRequest maps the plain-text body: 0 and unknown text keep polling, 1
 * succeeds and 3 cancels. Codes 0, 1 and 3 end polling. When retries run out, it reports
 * processing, or a no-connection message if the last round was a network error.
 */
package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpResponse2;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Poller for mini stat API. A simple poller.
 */
public class MiniStatPoller {
    static final int RETRY_LIMIT = 1;
    private static final AlResult<Void> PROCESSING_RESULT = new AlResult<Void>(2,
            true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
    /**
     * The constructor appends the porder value to form the full query URL.
     */
    private static final String MINI_STAT_URL = "https://recharge.example/v3/netpay/ministat?porder=";
    private final String url;

    private final Handler handler;
    /**
     * Rounds left; one is spent per poll() and rounds stop at 0.
     */
    private final AtomicInteger retriesLeft;
    /**
     * Replaced with a no-op after a final code, so the first callback hears one final answer from
     * the rounds.
     */
    private ResultCallback<Void> callback;
    /**
     * Stays null if no request ever finished within 1000 ms.
     */
    private AlResult<Void> lastResult;

    public MiniStatPoller(int retryLimits,
                          String porder,
                          ResultCallback<Void> callback) {
        this.retriesLeft = new AtomicInteger(retryLimits);
        this.url = MINI_STAT_URL + porder;
        Logger.debugFormat("======> %s", this.toString());

        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    public void poll() {
        final MiniStatRequest request = new MiniStatRequest();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(request);

        // With RETRY_LIMIT 1 this is retriesLeft > 0, so retryLimits 2 runs two rounds and then
        // reports.
        if (retriesLeft.get() > RETRY_LIMIT - 1) {
            retriesLeft.addAndGet(-RETRY_LIMIT);
            OperateSdk.getExecutor().execute(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only a request done within the wait is read, so get() does not block here.
                    if (task.isDone()) {
                        // Means success, timeout or failed.
                        AlResult<Void> result = null;
                        try {
                            result = task.get();
                            if (result == null) {
                                result = PROCESSING_RESULT;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            result = PROCESSING_RESULT;
                        }
                        lastResult = result;
                        // Unlike InquiryPoller, code 1 also stops polling, because the cancelled
                        // status maps to it.
                        if (result.code() == 0
                                || result.code() == 1
                                || result.code() == 3) {
                            callback.onResult(result);
                            // Prevent duplicate calling: setting callback to a no-op action.
                            callback = new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {

                                }
                            };
                        } else {
                            // Codes 2, 188 and any other code poll again while retries remain.
                            poll();
                        }
                    } else {
                        // cancel(true) may interrupt the running request; its result is never
                        // read.
                        task.cancel(true); // Abort this request in executor
                        poll();
                    }
                }
            }, 1000);
        } else {
            // Reached with no finished round, or with retryLimits 0 or less from the start.
            if (lastResult == null) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new AlResult<>(2, true,
                        ResourceUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                // With no rule here, any last result that is not a network error is reported as
                // processing.
                lastResult = PROCESSING_RESULT;
            }
            // No round is pending on this path, so this fires once.
            callback.onResult(lastResult);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + url + '\'' +
                ", mTimeout=" + retriesLeft +
                '}';
    }

    private class MiniStatRequest implements Callable<AlResult<Void>> {
        /**
         * Bodies are compared exactly, so whitespace or a trailing newline does not match and
         * polling goes on.
         */
        private static final String STAT_PENDING = "0";
        private static final String STAT_SUCCESS = "1";
        private static final String STAT_CANCELLED = "3";

        private final NetworkRequest client;

        MiniStatRequest() {
            this.client = NetworkRequest.get().setUrl(url);
        }

        private AlResult<Void> mapStatus(@NonNull HttpResponse2 response) {
            String stat = response.getBodyString();
            if (STAT_PENDING.equals(stat)) {
                return PROCESSING_RESULT;
            } else if (STAT_SUCCESS.equals(stat)) {
                // Code 0 with the same message key as InquiryRule.SUCCESS_RESULT, which the poller
                // treats as final.
                return new AlResult<Void>(0, true,
                        ResourceUtils.getStringId("m4399_pay_status_success_details"));
            } else if (STAT_CANCELLED.equals(stat)) {
                // Cancelled maps to code 1, which this poller treats as final.
                return new AlResult<Void>(1, false,
                        ResourceUtils.getStringId("m4399_pay_status_cancelled_details"));
            }
            return PROCESSING_RESULT;
        }

        @Override
        public AlResult<Void> call() {
            HttpResponse2 response = client.execute();

            // Logs the response and body on every round.
            Logger.debugFormat("---------: %s, %s", response, response.getBodyString());

            // Only status code 0 reads the body; any other status gives code 188, which keeps
            // polling until retries run out.
            if (response.getStatusCode() == 0) {
                return mapStatus(response);
            } else {
                return new AlResult<>(188,
                        false, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
            }
        }
    }
}
