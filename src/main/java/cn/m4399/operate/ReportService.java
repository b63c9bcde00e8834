package cn.m4399.operate;

/**
 * RPC service that takes text logs; its answer is JSON with a Boolean "success".
 */
public interface ReportService {
    /**
     * Takes one log text and returns the service's JSON answer as a string.
     */
    String commit(String log);
}
