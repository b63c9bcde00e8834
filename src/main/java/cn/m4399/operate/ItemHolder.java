package cn.m4399.operate;

import android.support.annotation.LayoutRes;
import android.view.View;

import cn.m4399.operate.support.OperateSdk;

/**
 * The views of one list row: created by reflection, it inflates the row once and binds each
 * item to it.
 */
public abstract class ItemHolder<M> {

    /**
     * Inflates the row, keeps this holder as its tag for reuse, and looks its views up.
     */
    public View inflate(@LayoutRes int layoutRes) {
        View root = OperateSdk.inflateView(layoutRes);
        // The tag is set before the views are looked up, so a reused row hands back this holder
        // through getTag.
        root.setTag(this);
        bindViews(root);
        return root;
    }

    /**
     * Subclasses fill the row in bindItem; bindViews has already run.
     */
    public void bind(int position, M item) {
        bindItem(position, item);
    }

    protected abstract void bindViews(View root);

    protected abstract void bindItem(int position, M item);
}
