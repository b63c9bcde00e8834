/*
 * Bridges OperateCenter's global init callback to the ExclusiveAgent listener. When init finishes,
 * it returns at once unless the facade reports the provider ready. Otherwise it sets
 * OperateFacade.sdkEnabled and, if a listener exists, posts an ActivationNotifier to the
 * activity's UI thread. Logout and account-switch callbacks do nothing.
 */
package cn.m4399.operate;

import android.app.Activity;

class InitCallback implements OperateCenter.OnInitGlobalListener {
    final ExclusiveAgent.OnInitGlobalListener listener;
    final Activity activity;
    final OperateFacade facade;

    InitCallback(OperateFacade facade, ExclusiveAgent.OnInitGlobalListener listener, Activity activity) {
        this.facade = facade;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void onInitFinished(boolean isSucceed, User userExt) {
        if (!facade.isProviderReady()) return;

        OperateFacade.sdkEnabled.set(true);

        if (null != listener) {
            // Notify the listener on the UI thread.
            activity.runOnUiThread(new ActivationNotifier(InitCallback.this));
        }
    }

    @Override
    public void onUserAccountLogout(boolean b) {

    }

    @Override
    public void onSwitchUserAccountFinished(boolean b, User user) {

    }
}
