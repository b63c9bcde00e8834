/*
 * Defines a package-private callback contract for reporting events in this package. Each
 * dispatchEvent overload takes one event type and a map of extra values. It also declares
 * lifecycle notices (start, retry, cancel, dismiss), a status flag, a request result with a
 * countdown config and count, a readable state and a way to update extras.
 */
package cn.m4399.operate.guard.anti;

import cn.m4399.operate.BubbleNotice;
import cn.m4399.operate.GuestAuthConfig;
import cn.m4399.operate.ManualCheckPopup;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.PopupNotice;

import java.util.Map;

interface GameEventCallback {

    void onCanceled();

    void dispatchEvent(BubbleNotice code, Map<String, Object> map);

    void dispatchEvent(GuestAuthConfig code, Map<String, Object> config);

    void dispatchEvent(ManualCheckPopup code, Map<String, Object> config);

    void dispatchEvent(PopupInfo popup, Map<String, Object> config);

    void dispatchEvent(PopupNotice info, Map<String, Object> config);

    void notifyStatus(boolean shouldPop);

    void onDismissed();

    void onRetry();

    void onStart();

    void onRequestResult(PopupNotice popup, Map<String, Object> info, PopConfig.Countdown config, int count);

    int getState();

    void updateExtras(Map<String, Object> config);
}
