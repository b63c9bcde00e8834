/*
 * Wraps the navigation bar view found inside a root view and sets its title, return, close and
 * tool buttons through chainable setters. Child views are looked up by resource name on each call,
 * so the bar's layout must contain the expected ids. EmptyNavigationBar builds a bare layout with
 * no children and turns the button setters into no-ops, so the page clients' button calls have no
 * effect on it. ToolButton pairs a child id with the listener that addTools attaches.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ResourceUtils;

public class NavigationBar {
    /**
     * In the callers shown, default and inside-nav modes inflate a real bar, with default using
     * the outside-nav layout, while outside-nav gets an empty bar.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_INSIDE_NAV = 1;
    public static final int MODE_OUTSIDE_NAV = 2;
    private final ViewGroup navBar;

    public NavigationBar(View rootView) {
        this.navBar = rootView.findViewById(ResourceUtils.getIdByName("m4399_navigation_bar"));
    }

    /**
     * The tools area is a ViewStub that receives the given layout when inflated. A stub replaces
     * itself on inflation, so tools can be added to a bar only once.
     */
    private View inflateTools(int layoutId) {
        int layoutToolsId = ResourceUtils.getIdByName("m4399_nav_tools_container");
        ViewStub viewStub = navBar.findViewById(layoutToolsId);
        viewStub.setLayoutResource(layoutId);
        return viewStub.inflate();
    }

    public void setVisible(boolean visible) {
        navBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns this so calls can be chained, as the page clients do with setCloseListener.
     */
    public NavigationBar setReturnListener(View.OnClickListener listener) {
        int idBackPress = ResourceUtils.getIdByName("m4399_nav_return");
        navBar.findViewById(idBackPress).setOnClickListener(listener);
        return this;
    }

    /**
     * The close button becomes visible here, so it appears only once a close listener is set;
     * hideCloseButton reverses this.
     */
    public NavigationBar setCloseListener(View.OnClickListener listener) {
        int close = ResourceUtils.getIdByName("m4399_nav_close");
        View closeView = navBar.findViewById(close);
        closeView.setVisibility(View.VISIBLE);
        closeView.setOnClickListener(listener);
        return this;
    }

    /**
     * Tolerates a bar that has no close button.
     */
    public NavigationBar hideCloseButton() {
        View closeView = navBar.findViewById(ResourceUtils.getIdByName("m4399_nav_close"));
        if (closeView != null) {
            closeView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * An Integer is treated as a string resource id and a String as text. Any other type, null
     * included, leaves the title unchanged.
     */
    public NavigationBar setTitle(Object title) {
        TextView tvTitle = navBar.findViewById(ResourceUtils.getIdByName("m4399_nav_title"));
        if (title instanceof Integer) {
            tvTitle.setText((int) title);
        } else if (title instanceof String) {
            tvTitle.setText(String.valueOf(title));
        }
        return this;
    }

    public NavigationBar adjustTitleStyle() {
        TextView tvTitle = navBar.findViewById(ResourceUtils.getIdByName("m4399_nav_title"));
        if (tvTitle == null) {
            return this;
        }

        // Shrinks the title to 12sp, drops its margins and sets the bar height to 34dp. The
        // title's layout params must be LinearLayout params, or the cast fails.
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        tvTitle.setLayoutParams(lp);

        ViewGroup.LayoutParams barLp = navBar.getLayoutParams();
        // Converted to pixels for the current density and truncated: 34dp at density 2.0 is 68px,
        // and at 2.75 it is 93.5, truncated to 93.
        barLp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34,
                navBar.getContext().getResources().getDisplayMetrics());
        navBar.setLayoutParams(barLp);
        return this;
    }

    public NavigationBar setToolListener(int layoutId, View.OnClickListener listener) {
        inflateTools(layoutId).setOnClickListener(listener);
        return this;
    }

    /**
     * A ToolButton whose id is not in the inflated layout is skipped and gets no listener.
     */
    public NavigationBar addTools(int layoutId, ToolButton... tools) {
        View root = inflateTools(layoutId);
        for (ToolButton btn : tools) {
            View tool = root.findViewById(btn.toolId);
            if (tool != null) {
                tool.setOnClickListener(btn.listener);
            }
        }
        return this;
    }

    static class EmptyNavigationBar extends NavigationBar {
        public EmptyNavigationBar(Context context) {
            super(createEmptyBar(context));
        }

        /**
         * The layout carries the navigation bar id so that the superclass constructor's
         * findViewById, which matches a view against its own id, returns this layout itself.
         */
        private static ViewGroup createEmptyBar(Context context) {
            RelativeLayout bar = new RelativeLayout(context);
            bar.setId(ResourceUtils.getIdByName("m4399_navigation_bar"));
            return bar;
        }

        @Override
        public NavigationBar setReturnListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar setCloseListener(View.OnClickListener listener) {
            return this;
        }

        @Override
        public NavigationBar hideCloseButton() {
            return this;
        }
    }

    /**
     * Pairs a view id inside the tools layout with its click listener, for use by addTools.
     */
    public static class ToolButton {
        final int toolId;
        final View.OnClickListener listener;

        public ToolButton(int toolId, View.OnClickListener listener) {
            this.toolId = toolId;
            this.listener = listener;
        }
    }
}
