/*
 * Base dialog that is set up entirely from a Params object: the constructor picks the theme and
 * turns a width dimension into pixels, onCreate applies the layout and cancel flag and then calls
 * the subclass hooks initData() and initView() in that order, and show() picks the window
 * animation. The width is applied to the window again on every focus change. All view helpers look
 * views up by id and do nothing when the view is absent. This lets one layout serve dialogs that
 * lack some parts.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The base dialog of SDK.
 */
public abstract class AbsDialog extends Dialog {
    /**
     * Shared with subclasses, which read the title, button and width fields during initData().
     */
    protected Params params;
    /**
     * Pixel width worked out once from params.widthRes; it is only meaningful while widthRes > 0.
     */
    private int windowWidth;

    /**
     * The dialog is built with params.themeRes before the alive check, because super must come
     * first; a dead context is only logged, and the return skips storing params.
     */
    public AbsDialog(@NonNull Context context, Params params) {
        super(context, params.themeRes);

        // isContextAlive?
        if (!PackageUtils.isContextAlive(context)) {
            Logger.forceError("Activity used to create dialog is invalid");
            return;
        }

        this.params = params;
        // Zero or negative means no forced width, so the theme or layout decides it;
        // getDimensionPixelOffset truncates the dimension to whole pixels.
        if (this.params.widthRes > 0) {
            // Calculate the width of dialog here in advance.
            windowWidth = getContext().getResources().getDimensionPixelOffset(this.params.widthRes);
        }
    }

    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cutout is applied only when the verbose option is on, and it runs before
        // setContentView.
        if (OperateSdk.getOptions().verbose) {
            DisplayCutoutHelper.applyCutoutToDialog(this);
        }

        setContentView(params.layoutRes);

        setCancelable(params.cancelable);

        // Data (ActionDialog's buttons) is set before the views. Subclasses should not expect
        // initView() to have run inside initData().
        initData();
        initView();
    }

    /**
     * Focus changes after the window is attached, so the width is set again here as well as in
     * ActionDialog.initData().
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyWidth();
    }

    @Override
    public void show() {
        // Any Throwable from showing, including one from super.show(), is printed and swallowed,
        // so callers never see a failure and the dialog simply stays hidden.
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit animRes wins; the SDK dialogStyle is used only when animRes is still
                // the default -1 and widthRes is -1; in every other case the theme's own animation
                // stays.
                if (params.animRes != -1) {
                    window.setWindowAnimations(params.animRes);
                } else if (params.widthRes == -1) {
                    // Fall back to the SDK's dialog animation.
                    window.setWindowAnimations(OperateSdk.getOptions().dialogStyle);
                }
            }

            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites only the width of the window's current attributes and leaves height and gravity as
     * they are.
     */
    protected final void applyWidth() {
        if (params.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = windowWidth;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Both overloads replace Dialog's setTitle, so text goes to the layout's title TextView rather
     * than the window title, and they are no-ops if the layout has no such view.
     */
    public final void setTitle(@StringRes int res) {
        setTextRes(ResourceUtils.getIdByName("m4399_id_tv_dialog_title"), res);
    }

    public final void setTitle(CharSequence text) {
        setText(ResourceUtils.getIdByName("m4399_id_tv_dialog_title"), text);
    }

    /**
     * The text helpers tolerate a missing view, so a layout may leave out optional parts.
     */
    protected final void setTextRes(@IdRes int viewId, @StringRes int resId) {
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(resId);
        }
    }

    protected final void setText(@IdRes int viewId, CharSequence text) {
        TextView tv = findViewById(viewId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected void setOnClick(@IdRes int viewId, View.OnClickListener listener) {
        View v = findViewById(viewId);
        if (v != null) {
            v.setOnClickListener(listener);
        }
    }

    /**
     * INVISIBLE keeps the view's space in the layout; setVisibleOrGone below removes it.
     */
    protected final void setVisibleOrInvisible(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected final void setVisibleOrGone(int id, boolean visible) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An inflated ViewStub is replaced in its parent, so a second call for the same id finds
     * nothing and does nothing.
     */
    protected final void inflateStub(@IdRes int id) {
        ViewStub stub = findViewById(id);
        if (stub != null) {
            stub.inflate();
        }
    }

    /**
     * Settings for one dialog, held in package-private fields that AbsDialog and ActionDialog read
     * directly; each setter returns this for chaining.
     */
    public static class Params {
        boolean cancelable = false;
        @LayoutRes
        int layoutRes;
        @StyleRes
        int themeRes;
        int animRes;

        int widthRes;

        CharSequence title;
        @StringRes
        int titleRes;

        CharSequence negativeText;
        @StringRes
        int negativeTextRes;
        DialogInterface.OnClickListener negativeListener;

        CharSequence positiveText;
        @StringRes
        int positiveTextRes;
        DialogInterface.OnClickListener positiveListener;

        {
            // Defaults: base dialog theme, no explicit animation (-1) and the normal dialog width.
            themeRes = ResourceUtils.getStyleId("m4399.Theme.Dialog.Base");
            animRes = -1;
            widthRes = ResourceUtils.getDimenId("m4399_dialog_width_normal");
        }

        public Params setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Params setThemeRes(@StyleRes int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public Params setWindowAnimations(@StyleRes int animRes) {
            this.animRes = animRes;
            return this;
        }

        public Params setTitle2(CharSequence title) {
            this.title = title;
            return this;
        }

        public Params setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Params setLayoutRes(@LayoutRes int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * A text setter and a resource setter share one listener field, so the later call's
         * listener wins; ActionDialog prefers the text when both are set.
         */
        public Params setNegativeButton(@StringRes int negativeTextRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = negativeTextRes;
            this.negativeListener = listener;
            return this;
        }

        public Params setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Params setPositiveButton(@StringRes int positiveTextRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = positiveTextRes;
            this.positiveListener = listener;
            return this;
        }

        public Params setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * A value of 0 or less turns off width forcing, and -1 also enables the SDK animation
         * fallback in show().
         */
        public Params setWidthRes(@DimenRes int widthRes) {
            this.widthRes = widthRes;
            return this;
        }
    }
}
