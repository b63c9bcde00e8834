/*
 * Picks the login implementation for the current mobile network and keeps it across calls, so a
 * repeated selection of the same type skips re-initialisation. Each select answers through
 * onSelected. It gives -10008 when the network resolves to Other or no implementation fits the
 * configured service type. It gives the cached implementation when the types match, and otherwise
 * the outcome of initialising the new one. Selection failures are reported under the select_p3rd
 * action.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.ReportRequest;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

import org.json.JSONObject;

class LoginImplSelector {
    // 统计登录功能的选择情况的错误码: select_p3rd
    private static final String SELECT_P3RD_ACTION = "select_p3rd";
    /**
     * Assigned before init2 runs and cleared only when the network resolves to Other.
     */
    private LoginImpl currentImpl;

    /**
     * Only the mobile data connection counts here; the state of other networks is not checked.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connect =
                (ConnectivityManager) OperateSdk.getAppContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    private void reportSelection(AlResult<?> error) {
        JSONObject event =
                new ErrorEventBuilder().setAction(SELECT_P3RD_ACTION).setResult(error).build();
        ReportRequest.reportError(event);
    }

    void select(ClientConfig config, final SelectCallback callback) {
        MNC current = MNC.current();
        Logger.debugFormat("****** x.0 Init LoginImpl, %s ----> %s",
                (currentImpl == null ? MNC.Other : currentImpl.getType()), current.name());

        // Other clears the cached implementation and fails with -10008, but the report is sent
        // only when mobile data is connected and MNC.value() is non-empty.
        if (current == MNC.Other) {
            currentImpl = null;
            String error = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_login_error_over_limit"));
            callback.onSelected(-10008L, error, null);

            if (isNetworkConnected() && !TextUtils.isEmpty(MNC.value())) {
                reportSelection(new AlResult<>(-10008, false, error));
            }

            return;
        }

        String serviceType = config.getServiceType(current.name().toLowerCase());
        Logger.debugFormat("****** use service type: %s, %s", current.name(), serviceType);

        // A missing implementation for this network and service type also fails with -10008, and
        // here the report is always sent.
        LoginImpl impl = current.loginImpl(serviceType);
        if (null == impl) {
            String error = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_login_error_over_limit"));
            callback.onSelected(-10008L, error, null);
            reportSelection(new AlResult<>(-10008, false, error));
            return;
        }

        // Implementations are compared by getType, not identity, so for an equal type the
        // already-initialised instance is kept and the new one is dropped.
        if (currentImpl != null && currentImpl.getType().equals(impl.getType())) {
            Logger.debug("****** x.1 Use current LoginImpl ");
            callback.onSelected(0L, "OK", currentImpl);
            return;
        }

        // This is set before init2 so that the listener below reads the new implementation; the
        // callback receives it only on code 0.
        currentImpl = impl;
        impl.init2(config, new EventListener() {
            @Override
            public void onEvent(long code, String message) {
                Logger.debugFormat("****** x.1 Init LoginImpl: %s, %s", code, message);
                Logger.errorFormat("====== x.1 Init LoginImpl: %s, %s", code, message);
                if (code == 0) {
                    callback.onSelected(code, message, currentImpl);
                } else {
                    callback.onSelected(code, message, null);
                }
            }
        });
    }

    LoginImpl getCurrentImpl() {
        return currentImpl;
    }

    interface SelectCallback {
        void onSelected(long code, String message, LoginImpl impl);
    }
}
