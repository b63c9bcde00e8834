package cn.m4399.operate;

/**
 * Listen for events happened in SDK.
 */
public interface EventListener {

    /**
     * On event happened in SDK.
     *
     * @param time      When the event happened.
     * @param eventType The event type.
     */
    void onEvent(long time, String eventType);
}
