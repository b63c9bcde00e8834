/*
 * Sends periodic statistics and login-abnormality reports, driven by the session's shared
 * TimeMachine. start runs once per process, guarded by a static flag. It registers an action
 * listener that posts every action name and a heartbeat tick task, adds an abnormal-login tick
 * task when the config enables it, and then starts the machine. Both tasks add tick durations to a
 * counter and fire each time it reaches the threshold, keeping the remainder. Replies to reports
 * go to the account error handler, and an abnormal-check reply with code 105 shows the kickoff
 * dialog.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountApi;
import cn.m4399.operate.provider.ConfigModel;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Maintain the heartbeat between client and statistics server. */
class HeartbeatMonitor {
  private static final String HEARTBEAT_ACTION = "APP_HEARTBEAT";
  private static boolean started;

  /**
   * Each report posts the action name with the current device info and user state to the
   * configured collect URL.
   */
  private static void reportAction(String action) {
    HashMap<String, String> params = new HashMap<>();
    Map<String, String> bodyParams = params;
    params.put("action", action);
    params.put("device", OperateSession.getInstance().getDeviceInfo());
    params.put("state", OperateSession.getInstance().getUserModel().state);

    ResultCallback<ExchangeResponse> resultCallback =
        new ResultCallback<ExchangeResponse>() {
          @Override public void onResult(AlResult<ExchangeResponse> result) {
            // Replies without a data object are ignored; otherwise the code, message and buttons
            // are passed to the account error handler.
            if (result.data() == null || result.data().getData() == null) return;

            AccountApi.handleServerError(OperateSession.getInstance().getActivity(), result.code(),
                result.data().getData().optString("msg"),
                result.data().getData().optJSONArray("buttons"));
          }
        };

    NetworkRequest.post()
        .setUrl(OperateSession.getInstance().getConfig().statistics.collectUrl)
        .addBodyParams(bodyParams)
        .executeAsync(ExchangeResponse.class, resultCallback);
  }

  private TimeMachine.ActionListener createActionListener() {
    return new TimeMachine.ActionListener() {
      @Override public void onAction(TimeMachine.Action action) {
        reportAction(action.name());
      }
    };
  }

  private TimeMachine.ThresholdConditionTask createHeartbeatTask(int duration) {
    return new TimeMachine.ThresholdConditionTask(duration) {
      private long lastBeat;

      @Override public void onTick(boolean active, long ms, long total, long duration) {
        // Only active ticks count toward the heartbeat.
        if (!active) {
          return;
        }

        activeSecs += duration;
        if (activeSecs >= threshold) {
          activeSecs -= threshold;
          final long now = System.currentTimeMillis();
          // A beat also needs at least threshold minus one seconds of wall-clock time since the
          // previous beat. With a threshold of 60, a beat 59000 ms after the last one passes; an
          // earlier one resets the counter instead of reporting.
          if (now - lastBeat >= (threshold - 1) * 1000) {
            lastBeat = now;
            reportAction(HEARTBEAT_ACTION);
            Logger.debug("******> My heart beating...");
          } else {
            activeSecs = 0;
            Logger.debugFormat("======> Illegal condition: %s - %s < %s(secs)",
                new Object[] {now, lastBeat, threshold});
          }
        }
      }
    };
  }

  private TimeMachine.ThresholdConditionTask createAbnormalCheckTask(int seconds) {

    return new TimeMachine.ThresholdConditionTask(seconds) {
      private static final String ABNORMAL_CHECK_URL =
          "https://m.platform.example/openapiv2/oauth-abnormalCheck.html";
      private static final int ABNORMAL_CODE = 105;

      private void checkAbnormal(String state) {

        ResultCallback<ExchangeResponse> resultCallback =
            new ResultCallback<ExchangeResponse>() {
              @Override public void onResult(AlResult<ExchangeResponse> result) {

                // Only code 105 is acted on; when the reply lacks them, the dialog falls back to
                // the localized confirm label and a time of 30.
                if (result.code() == ABNORMAL_CODE) {
                  final JSONObject json = result.data().getData();
                  if (json == null) {
                    return;
                  }
                  KickoffDialog.show2(json.optString("content"), json.optString("btn_ok",
                      ResourceUtils.getString3(ResourceUtils.getStringId("m4399_action_confirm"))),
                      json.optInt("time", 30));
                }
              }
            };

        NetworkRequest.post()
            .setUrl(ABNORMAL_CHECK_URL)
            .addBodyParam("device", HeartbeatMonitor.this.getProvider().getDeviceInfo())
            .addBodyParam("state", state)
            .addBodyParam("source", Preferences.getString("key_login_type", "4399"))
            .executeAsync(ExchangeResponse.class, resultCallback);
      }

      @Override public void onTick(boolean active, long ms, long total, long duration) {
        // Unlike the heartbeat, this counter also advances on inactive ticks, and the check is
        // sent only for a valid user.
        activeSecs += duration;
        if (activeSecs >= threshold) {
          activeSecs -= threshold;
          final UserModel userModel = HeartbeatMonitor.this.getProvider().getUserModel();
          if (userModel.isValid()) {
            checkAbnormal(userModel.state);
          }
        }
      }
    };
  }

  private OperateSession getProvider() {
    return OperateSession.getInstance();
  }

  void start() {
    if (started) return;

    started = true;

    // The intervals and the enable switch are read once here, so later config changes do not alter
    // the tasks already registered.
    final ConfigModel config3 = getProvider().getConfig();
    final TimeMachine timeMachine = getProvider().getTimeMachine();

    timeMachine.addActionListener(createActionListener());

    // Heart beat
    timeMachine.addTickListener(createHeartbeatTask(config3.statistics.heartbeatTime));

    // Abnormal login check
    if (config3.protect.kickCheckEnabled) {
      timeMachine.addTickListener(createAbnormalCheckTask(config3.protect.everyTime));
    }

    timeMachine.startImmediately();
  }
}
