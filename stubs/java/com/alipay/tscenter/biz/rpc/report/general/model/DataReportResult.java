package com.alipay.tscenter.biz.rpc.report.general.model;

/**
 * Stand-in for Alipay's data report result, which cannot be had here: whether the upload succeeded
 * and its result code.
 */
public class DataReportResult {
    public boolean success;
    public String resultCode;
}
