/*
 * Binds one share-menu row: bindViews looks up the icon and title views by resource name, and each
 * bind call fills them from an ItemEntity.
 */
package cn.m4399.operate.share;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ItemHolder;
import cn.m4399.operate.support.ResourceUtils;

class ShareItemHolder extends ItemHolder<ShareModel.ItemEntity> {
    private ImageView iconView;
    private TextView titleView;

    @Override
    protected void bindViews(View v) {
        iconView = v.findViewById(ResourceUtils.getIdByName("m4399_ope_share_item_iv"));
        titleView = v.findViewById(ResourceUtils.getIdByName("m4399_ope_share_item_tv"));
    }

    @Override
    protected void bindItem(int position, ShareModel.ItemEntity item) {
        // The item's icon is used as a drawable resource id and its name as the title text.
        iconView.setImageResource(item.icon);
        titleView.setText(item.name);
    }

    @Override
    public void bind(int position, ShareModel.ItemEntity data) {
        // The adapter hands over the typed item of its list.
        bindItem(position, data);
    }
}
