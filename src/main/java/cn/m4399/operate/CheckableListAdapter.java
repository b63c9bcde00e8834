/*
 * Shows a list of items in an AbsListView with one checkable row at a time. Each new row gets a
 * holder built by reflection from holderType, and a recycled row reuses the holder found in its
 * tag. An optional filter decides which rows are enabled, and a disabled row is drawn at 0.8
 * alpha. The filter also decides which rows selectMatching may check. The list view's checked
 * position sets the selected state of each row's container view. addItems and checkItem call
 * notifyDataSetChanged, but setFilter and selectMatching do not.
 */
package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.Predicate;
import cn.m4399.operate.support.ResourceUtils;

import java.util.List;

public class CheckableListAdapter<M> extends BaseAdapter {
    private final AbsListView listView;
    private final List<M> items;
    private final Class<? extends ItemHolder> holderType;

    private final int layoutRes;

    /**
     * Null means no filter: every row is enabled and every item may be matched.
     */
    private Predicate<M> filter;

    public CheckableListAdapter(AbsListView list, List<M> items,
                                Class<? extends ItemHolder> holderType, int layoutRes) {
        this.listView = list;
        this.items = items;
        this.holderType = holderType;
        this.layoutRes = layoutRes;
    }

    public void checkItem(int position) {
        listView.setItemChecked(position, true);
        notifyDataSetChanged();
    }

    /**
     * Checks only the first item that passes the filter (if one is set) and also matches. Later
     * matches are left unchecked, and nothing changes when no item matches.
     */
    public void selectMatching(Predicate<M> matcher) {
        for (int i = 0; i < items.size(); i++) {
            M amount = items.get(i);
            if ((filter == null || filter.test(amount)) && matcher.test(amount)) {
                listView.setItemChecked(i, true);
                break;
            }
        }
    }

    public void setFilter(Predicate<M> filter) {
        this.filter = filter;
    }

    public void addItems(List<M> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // The filter is tested against the live item at this position, so changing the filter
        // changes which rows are enabled on the next redraw.
        return filter == null || filter.test(getItem(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder<M> holder = null;

        if (convertView == null) {
            // When no holder can be made, convertView stays null and nothing is bound to it.
            holder = ClassInstances.newInstance(holderType);
            if (holder != null) {
                convertView = holder.inflate(layoutRes);
            }
        } else {
            Object object = convertView.getTag();
            // A recycled view whose tag is not a holderType instance is returned without being
            // bound again.
            if (holderType.isInstance(object)) {
                holder = holderType.cast(object);
            }
        }

        if (holder != null) {
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.8f);
            convertView.setEnabled(isEnabled(position));

            // Compares against the single checked position, so at most one row's container shows
            // as selected.
            boolean checked = ((AbsListView) parent).getCheckedItemPosition() == position;
            // The container is looked up by resource name, and a layout without it is still bound.
            View container = convertView.findViewById(ResourceUtils.getIdByName("m4399_item_view_container"));
            if (container != null) {
                container.setSelected(checked);
            }

            holder.bind(position, getItem(position));
        }

        return convertView;
    }
}
