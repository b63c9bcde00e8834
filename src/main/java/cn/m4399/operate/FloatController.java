package cn.m4399.operate;

/**
 * The floating ball as its controller drives it: shown while a user is logged in, with prompts
 * beside it and a red dot on it.
 */
interface FloatController {
    void show();

    void onStop();

    boolean isAttached();

    /**
     * The listener belongs to the prompt's "look" action, which a cancelable config has.
     */
    void showPrompt(DialogHelper.DialogConfig config, DialogHelper.OnConfirmListener listener);

    void showPrompt(DialogHelper.DialogConfig config);

    void clearToasts();

    void setPromptVisible(boolean visible);

    void setCloseListener(DialogHelper.OnCloseListener listener);
}
