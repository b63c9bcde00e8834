package cn.m4399.operate;

/**
 * The callbacks of {@link OperateFacade} to the game.
 */
public class ExclusiveAgent {

    public interface OnInitGlobalListener {
        /**
         * The sdk is initialized and ready to use.
         */
        void onInitFinished();

        /**
         * The result of the CD-key activation: its code and message.
         */
        void onActivationState(int code, String message);
    }
}
