package cn.m4399.operate.recharge.channel;

/**
 * Listener notified when the selected recharge channel changes.
 */

public interface ChannelChangeListener {
    /**
     * Call this method if invoker wants to notify listener changing to target channel.
     * @param channelId target channel id.
     */
    void onChannelChanged(String channelId);
}
