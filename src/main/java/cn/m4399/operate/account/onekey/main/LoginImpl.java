/*
 * Contract for a one-key login implementation, which LoginImplSelector chooses and initialises and
 * OneKeyLogin drives through the pre-check, login and account negotiation.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;

import cn.m4399.operate.AccountSelectListener;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.EventListener;
import cn.m4399.operate.LoginCallback;
import cn.m4399.operate.PreLoginStatus;

public interface LoginImpl {
    String SERVICE_MOBILE = "mobile";
    String SERVICE_UNICOM = "unicom";
    String SERVICE_TELECOM = "telecom";

    String CM_MOBILE = "CmMobile";
    String CM_UNICOM = "CmUnicom";
    String CM_TELECOM = "CmTelecom";
    String WO_UNICOM = "WoUnicom";
    String CT_TELECOM = "CtTelecom";
    String CT_MOBILE = "CtMobile";
    String SERVICE_CMCC = "cmcc";
    String SERVICE_WO = "wo";
    String SERVICE_TIANYI = "tianyi";

    /**
     * 获取当前实现的类型
     */
    String getType();

    /**
     * 是否支持一键登录, true: 支持, false: 不支持.
     */
    boolean isSupported();

    /**
     * LoginImplSelector calls this only when the implementation replaces one of a different type;
     * code 0 hands it to the select callback, and any other code yields no implementation.
     */
    void init2(ClientConfig clientConfig, EventListener listener);

    /**
     * OneKeyLogin.startLoginFlow calls this after selection. Code 0 ends the flow, and any other
     * code tries the next provider if the config has one.
     */
    void requestNegotiation(EventListener listener);

    /**
     * OneKeyLogin.getCheckResult returns this unchanged while this is the current implementation.
     */
    PreLoginStatus getLoginResult();

    /**
     * 需要上下文的Activity, 开启一键登录.
     */
    void startLogin(Activity activity, ClientConfig clientConfig, ButtonConfig config,
                    LoginCallback loginListener, AccountSelectListener listener);

    /**
     * 账号协商处理
     */
    void applyNegotiation(String account);
}
