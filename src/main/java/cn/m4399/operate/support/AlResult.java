/*
 * Outcome of an operation: a status code, a success flag, a message and an optional payload,
 * handed to ResultCallback listeners. Codes 0 to 9 are general states and 180 to 188 are network
 * errors. OK and BAD are shared ready-made results that carry no data.
 */
package cn.m4399.operate.support;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class AlResult<Data> implements Serializable {

    public final static int SUCCESS = 0;
    public final static int CANCELLED = 1;
    public final static int PROCESSING = 2;
    public final static int FAILED = 3;
    public final static int TIMEOUT = 4;
    public final static int ABORTED = 5;
    public final static int NOT_INITED = 6;
    public final static int STATE_CORRUPT = 7;
    public final static int CONFIG_MISS = 8;
    public final static int UNKNOWN = 9;
    // Network error:
    public final static int NETWORK_ERROR_DATA_INCOMPLETE = 180;
    public final static int NETWORK_ERROR_AUTH_FAILURE = 181;
    public final static int NETWORK_ERROR_CLIENT_ERROR = 182;
    public final static int NETWORK_ERROR_ERROR_NETWORK = 183;
    public final static int NETWORK_ERROR_NO_CONNECTION = 184;
    public final static int NETWORK_ERROR_PARSE_RESPONSE = 185;
    public final static int NETWORK_ERROR_SERVER_ERROR = 186;
    public final static int NETWORK_ERROR_TIMEOUT = 187;
    public final static int NETWORK_ERROR_OTHER =188;

    /**
     * A pre-instantiated result.
     */
    public final static transient AlResult<Void> OK = new AlResult<>(SUCCESS, true, "success");
    public final static transient AlResult<Void> BAD = new AlResult<>(FAILED, false, "failed");

    private final int code;
    private final String message;
    private final boolean success;

    /**
     * Transient, so a serialized result loses its payload and reads back with null data.
     */
    private transient Data data;

    /**
     * Copies code, message and success only; data stays null, which the header-plus-data
     * constructor then fills.
     */
    public AlResult(AlResult<?> result) {
        this.code = result.code;
        this.message = result.message;
        this.success = result.success;
    }

    public AlResult(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    /**
     * The message is a string resource id, resolved to text through ResourceUtils.getString3 when
     * the result is built.
     */
    public AlResult(int code, boolean success, int message) {
        this(code, success, ResourceUtils.getString3(message));
    }

    public AlResult(int code, boolean success, int message, Data data) {
        this(code, success, message);
        this.data = data;
    }

    public AlResult(AlResult<?> header, Data data) {
        this(header);

        this.data = data;
    }

    public boolean success() {
        return success;
    }

    public boolean isNetworkError() {
        // True for codes 181 through 188 inclusive; for example a timeout of 187 counts, while 180
        // and the general codes 0 to 9 do not.
        return code >= NETWORK_ERROR_AUTH_FAILURE && code <= NETWORK_ERROR_OTHER;
    }

    public String message() {
        return message;
    }

    public int code() {
        return code;
    }

    /**
     * @return the original data.
     */
    public final Data data() {
        // Null when the result was built without data or by the copy constructor alone.
        return data;
    }

    @Override
    public @NonNull String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }

}
