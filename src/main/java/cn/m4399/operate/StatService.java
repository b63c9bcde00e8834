package cn.m4399.operate;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/**
 * RPC service that takes data reports.
 */
public interface StatService {
    /**
     * Returns the server's result for the given data report.
     */
    DataReportResult reportStaticData(DataReportRequest request);
}
