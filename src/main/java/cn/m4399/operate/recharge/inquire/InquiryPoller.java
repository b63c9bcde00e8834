/*
 * Polls an inquiry URL for an order's outcome and reports one final result through a
 * ResultCallback. Each poll() spends one retry, runs the request on the SDK executor, and 1000 ms
 * later checks the task on the main looper. An unfinished request is cancelled and a new round
 * starts; a finished one has been parsed by the InquiryRule. Codes 0 and 3 end polling, and other
 * codes start another round. When retries run out, the last result decides the report: processing,
 * a no-connection message, or the rule's pending result.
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

import org.json.JSONObject;

/**
 * Define the actual inquiry action.
 */
public class InquiryPoller {
    /**
     * Retries spent per round; with 1 the guard in poll() becomes retriesLeft > 0.
     */
    static final int RETRY_LIMIT = 1;
    /**
     * Used when a task returns null or throws when read.
     */
    private static final AlResult<Void> PROCESSING_RESULT = new AlResult<Void>(2,
            true, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
    private final String inquiryUrl;
    private final InquiryRule rule;

    private final Handler handler;
    /**
     * Rounds left, read by the fragment's countdown; starts at retryLimits.
     */
    private final AtomicInteger retriesLeft;
    /**
     * Replaced with a no-op after a final code, so later rounds cannot report twice.
     */
    private ResultCallback<Void> callback;
    /**
     * Latest completed round; null until a request finishes within the wait.
     */
    private AlResult<Void> lastResult;

    public InquiryPoller(int retryLimits,
                         String inquiryUrl,
                         InquiryRule rule,
                         ResultCallback<Void> callback) {
        this.retriesLeft = new AtomicInteger(retryLimits);
        this.inquiryUrl = inquiryUrl;
        this.rule = rule;
        Logger.debugFormat("======> %s", this.toString());

        // The timeout checks, and so the callback, run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    int remainingRetries() {
        return retriesLeft.get();
    }

    public void poll() {
        final InquiryRequest request = new InquiryRequest();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(request);

        // Example: retryLimits 3 runs rounds with 3, 2 and 1 left; the fourth call sees 0 and
        // reports.
        if (retriesLeft.get() > RETRY_LIMIT - 1) {
            retriesLeft.addAndGet(-RETRY_LIMIT);
            OperateSdk.getExecutor().execute(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked once, 1000 ms after submission; a slower request is dropped and its
                    // answer ignored.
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
                        // Kept so the exhaustion branch can base its report on it.
                        lastResult = result;
                        // 0 is the code SUCCESS_RESULT carries and 3 is the failure code the rules
                        // build; 2, 185, 188 and any other code poll again.
                        if (result.code() == 0 || result.code() == 3) {
                            callback.onResult(result);
                            // Prevent duplicate calling: setting callback to a no-op action.
                            callback = new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {

                                }
                            };
                        } else {
                            poll();
                        }
                    } else {
                        // cancel(true) may interrupt the running request; the next round is
                        // submitted at once.
                        task.cancel(true); // Abort this request in executor
                        poll();
                    }
                }
            }, 1000);
        } else {
            // No round finished in time, or retryLimits was 0 or less from the start.
            if (lastResult == null) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                lastResult = new AlResult<>(2, true,
                        ResourceUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                // Five of the six rules report processing here; TimeoutUpstatRule reports code 1.
                lastResult = rule.getPendingResult();
            }
            // No round is scheduled on this path, so this call happens once.
            callback.onResult(lastResult);
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mRule=" + rule +
                ", mTimeout=" + retriesLeft +
                '}';
    }

    private class InquiryRequest implements Callable<AlResult<Void>> {

        private final NetworkRequest client;

        InquiryRequest() {
            this.client = NetworkRequest.get().setUrl(inquiryUrl);
        }

        @Override
        public AlResult<Void> call() {
            AlResult<Void> result;
            HttpResponse2 response = client.execute();

            // Only status code 0 reaches the rule; any other status gives code 188 and another
            // round.
            if (response.getStatusCode() == 0) {
                JSONObject data = response.getBodyJson();
                // With no JSON body the result is code 185, which also keeps polling.
                if (data != null) {
                    result = rule.parseResult(data);
                } else {
                    result = new AlResult<Void>(185,
                            false, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
                }

            } else {
                result = new AlResult<Void>(188,
                        false, ResourceUtils.getStringId("m4399_pay_status_processing_details"));
            }

            return result;
        }
    }
}
