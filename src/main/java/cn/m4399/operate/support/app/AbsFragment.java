/*
 * Base page for the SDK: onCreateView inflates the subclass layout into rootView, makes it take
 * touches, and calls initViews(), unless isReady() says the page cannot run, in which case it
 * shows a broken-state toast and finishes the host. The host AbsActivity calls interceptBack() on
 * back presses and onExit() when finishing. The helpers here need rootView to be set, so they are
 * only usable from initViews() onward. Page changes go through AbsActivity.showFragment.
 */
package cn.m4399.operate.support.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The base {@link Fragment} of all fragment in this SDK.
 */
public abstract class AbsFragment extends DialogFragment {

    /**
     * The key of navigation title.
     */
    public static final String KEY_FRAGMENT_TITLE = "AbsFragment.KEY_FRAGMENT_TITLE";

    /**
     * Set in onCreateView; it is null before that, and stays null when isReady() fails.
     */
    public View rootView;

    /**
     * Returns null when ClassInstances cannot create the class, so callers must check.
     */
    public static AbsFragment create(Class<? extends AbsFragment> clz, Bundle args) {
        AbsFragment fragment = ClassInstances.newInstance(clz);
        if (fragment != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Subclasses return false when the state they need is missing; the base class always allows
     * the page.
     */
    protected boolean isReady() {
        return true;
    }

    protected abstract int getLayoutId();

    /**
     * The callback to initialize views after creating the rootView.
     */
    protected abstract void initViews();

    /**
     * AbsActivity.onBackPressed asks each visible AbsFragment; returning true stops the default
     * back handling.
     */
    public boolean interceptBack() {
        return false;
    }

    /**
     * Called by AbsActivity.finish() on the visible AbsFragment, or on the only fragment there is.
     */
    public void onExit() {
    }

    /**
     * Sets the requested screen orientation of the host activity.
     *
     * @param orientation orientation
     */
    public void setScreenOrientation(int orientation) {
        // The orientation is requested only while the host activity is alive; otherwise the call
        // is ignored.
        FragmentActivity activity = getActivity();
        if (PackageUtils.isActivityAlive(activity)) {
            activity.setRequestedOrientation(orientation);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The page is refused and its host finished; the super view is returned and initViews() is
        // never called.
        if (!isReady()) {
            Toast.makeText(getActivity(), ResourceUtils.getString3(ResourceUtils.getStringId("m4399_error_broken_state")), 0).show();
            finishActivity();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // With a null parent, the root's layout_ attributes are not applied.
        rootView = inflater.inflate(getLayoutId(), null, false);
        // Consume touches on the root view.
        rootView.setClickable(true);

        // Called only after rootView is assigned, so findView and the other helpers work inside
        // initViews().
        initViews();
        return rootView;
    }

    protected final <T extends View> T findView(@IdRes int viewId) {
        return rootView.findViewById(viewId);
    }

    protected String getDefaultTitle() {
        return "";
    }

    protected final String getTitle() {
        Bundle args = getArguments();
        if (args != null) {
            // The title key is read as a string resource id first: with an id of 0 or a stored
            // String, getInt gives 0 and the string lookup follows. Example: a stored "Pay" gives
            // 0 here and then "Pay" below.
            int res = args.getInt(KEY_FRAGMENT_TITLE, 0);
            if (res != 0) {
                return getString(res);
            }

            String title = args.getString(KEY_FRAGMENT_TITLE, "");
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
        }
        // Reached when there are no arguments or both lookups come out empty.
        return getDefaultTitle();
    }

    /**
     * Needs the navigation bar views inside rootView; its return button acts like the system back
     * key.
     */
    protected final void initTitleBar() {
        NavigationBar navi = new NavigationBar(rootView);

        navi.setTitle(getTitle()).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    protected final void showFragment(Fragment fragment, boolean withBackStack) {
        // The host must be an AbsActivity, or the cast fails.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null || fragment == null) {
            Logger.wtfFormat("WARNING: Activity or fragment is null? ");
            return;
        }

        activity.showFragment(fragment, withBackStack);
    }

    protected final void setText3(@IdRes int viewId, CharSequence text) {
        TextView tv = rootView.findViewById(viewId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    protected final void setTextRes(@IdRes int viewId, @StringRes int resId) {
        TextView tv = rootView.findViewById(viewId);
        if (tv != null) {
            tv.setText(resId);
        }
    }

    /**
     * The view is also made clickable and focusable, so plain views such as a TextView react to
     * taps.
     */
    protected final void setOnClick(@IdRes int viewId, View.OnClickListener listener) {
        View v = rootView.findViewById(viewId);
        if (v != null) {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(listener);
        }
    }

    public final void setVisibleOrInvisible(int id, boolean visible) {
        View v = findView(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected final void setVisibleOrGone(int id, boolean visible) {
        View v = findView(id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing once the fragment is detached and getActivity() is null.
     */
    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Goes through AbsActivity.onBackPressed, so interceptBack() and the back stack apply just as
     * for the system key.
     */
    protected void goBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

}
