package com.alipay.tscenter.biz.rpc.report.general.model;

/**
 * Stand-in for Alipay's data report request, which cannot be had here. No caller fills it.
 */
public class DataReportRequest {
}
