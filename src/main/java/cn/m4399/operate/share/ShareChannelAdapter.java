/*
 * Binds share channel items to a grid or list view by passing the view, items, holder class and
 * item layout unchanged to the checkable list adapter base.
 */
package cn.m4399.operate.share;

import android.widget.AbsListView;

import cn.m4399.operate.CheckableListAdapter;
import cn.m4399.operate.ItemHolder;

import java.util.List;

class ShareChannelAdapter extends CheckableListAdapter<ShareModel.ItemEntity> {
    ShareChannelAdapter(AbsListView lv, List<ShareModel.ItemEntity> items, Class<? extends ItemHolder<ShareModel.ItemEntity>> holderClz, int layoutResId) {
        super(lv, items, holderClz, layoutResId);
    }
}
