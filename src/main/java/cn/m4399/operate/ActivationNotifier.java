package cn.m4399.operate;

/**
 * Runs on the UI thread; it reads errorCode and errorMessage at run time, not when posted.
 */
class ActivationNotifier implements Runnable {
    final InitCallback initCallback;

    ActivationNotifier(InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    @Override
    public void run() {
        // Notify sdk is initialized and ready to use.
        initCallback.listener.onInitFinished();
        // Report the recorded activation result.
        initCallback.listener.onActivationState(initCallback.facade.errorCode, initCallback.facade.errorMessage);
    }
}
