/*
 * Contract for sending a text log and reporting success, and for uploading a data report, which
 * can be interrupted while waiting.
 */
package cn.m4399.operate;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/**
 * Sends text logs and data reports.
 */
public interface DataReporter {
    boolean sendLog(String log);

    DataReportResult upload(DataReportRequest request) throws InterruptedException;
}
