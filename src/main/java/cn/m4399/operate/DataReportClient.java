/*
 * Sends text logs and statistics requests through two service proxies that a lazily created
 * singleton builds once over a shared RPC client. sendLog calls the log service synchronously and
 * reads a boolean "success" from its JSON reply. upload runs the statistics call on a new thread
 * and polls a static result field until it is filled or the wait runs out.
 */
package cn.m4399.operate;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONObject;

/**
 * 数据上报客户端。<br>
 * <br>
 *
 *         <b>使用步骤：</b> <br>
 *         1. 获取数据客户端对象
 * <code>DataReportClient.getInstance(context, host)</code><br>
 * <br>
 *         2. 准备数据，并进行数据上报<br>
 *
 */
public final class DataReportClient implements DataReporter {
  private static DataReportClient instance; // 数据上报发送端
  private static DataReportResult lastResult; // 数据上报结果
  private ReportService reportService = null; // 日志上报服务
  private StatService statService = null; // 数据上报服务
  private com.alipay.android.phone.mrpc.core.a0 rpcClient = null;

  /**
   * 使用单例模式获取DataReportClient，避免重复初始化DataReportClient实例带来的开销。<br>
   *
   * @param context 需要传入当前activity 或者Application的Context.
   * @param host 服务地址
   * @return DataReportClient 数据上报客户端
   */
  public static synchronized DataReportClient getInstance(Context context, String host) {
    // The first caller's context and host fix the services for the process; arguments from later
    // calls are ignored.
    if (instance == null) {
      instance = new DataReportClient(context, host);
    }

    return instance;
  }

  private DataReportClient(Context context, String host) {
    com.alipay.android.phone.mrpc.core.b conf = new com.alipay.android.phone.mrpc.core.b();
    conf.a(host);
    rpcClient = new com.alipay.android.phone.mrpc.core.l(context);
    reportService = rpcClient.a(ReportService.class, conf);
    statService = rpcClient.a(StatService.class, conf);
  }

  /**
   * 发送文本日志。
   *
   * @param log 发送的日志。
   * @return 日志上传是否成功
   */
  @Override public final boolean sendLog(String log) {
    if (StringChecker.isEmpty(log)) {
      return false;
    }

    if (null != reportService) {
      String transmitDataResult = null;
      // Any failure in the check or in the remote call leaves the result null, which yields false
      // below.
      try {
        StringChecker.verify(log);
        transmitDataResult = reportService.commit(log);
      } catch (Throwable t) {
      }
      boolean res = false;
      if (!StringChecker.isEmpty(transmitDataResult)) {
        JSONObject jsonRes;
        try {
          jsonRes = new JSONObject(transmitDataResult);
          // A missing key or a non-Boolean value throws and lands in the catch, so only a literal
          // true counts as success.
          res = (Boolean) jsonRes.get("success");
        } catch (Throwable ee) {
          // 解析上报结果出现异常
          return false;
        }
      }
      return res;
    }

    return false;
  }

  /**
   * 启动数据通道并进行数据上报
   *
   * @param dataReportRequest 上报数据请求
   * @return DataReportResult 数据上报结果
   * @throws InterruptedException 等待时被中断
   */
  @Override public final DataReportResult upload(DataReportRequest dataReportRequest)
      throws InterruptedException {
    if (null == statService) {
      // Without the service, the previous result is returned unchanged, and it may be null.
      return lastResult;
    }

    // The field is cleared first because the wait loop below stops as soon as it is non-null.
    lastResult = null;

    new Thread(new Runnable() {
      @Override public final void run() {
        try {
          lastResult = statService.reportStaticData(dataReportRequest);
        } catch (Throwable throwable) {
          lastResult = new DataReportResult();
          lastResult.success = false;
          lastResult.resultCode = "static data rpc upload error, " +
              StringChecker.describe(throwable);
          StringChecker.describe(throwable);
        }
      }
    }).start();

    // 每间隔50ms检测方法是否执行结束，最多检测约6000次
    for (int i = 300000; lastResult == null && i >= 0; i -= 50) {
      Thread.sleep(50);
    }

    return lastResult;
  }
}
