package cn.m4399.operate.recharge.channel.inflate;

import android.view.View;

/**
 * Base class of items bound to a view.
 */
public abstract class ChannelItemBase {
    /**
     * Tags the view with this item so a handler can get the item back from the view.
     */
    protected void bindView(View view) {
        view.setTag(this);
    }
}
