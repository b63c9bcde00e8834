package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.ClassInstances;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;

import java.io.Serializable;
import java.util.List;

/**
 * The base {@link Activity} of all activity in this SDK.
 */
public abstract class AbsActivity extends FragmentActivity {
    public static final String KEY_ACTIVITY_THEME = "AbsActivity.KEY_ACTIVITY_THEME";
    public static final String KEY_ACTIVITY_LAYOUT = "AbsActivity.KEY_ACTIVITY_LAYOUT";
    public static final String KEY_ENTRY_FRAGMENT = "AbsActivity.KEY_ENTRY_FRAGMENT";
    public static final String KEY_PASSTHROUGH_ARGS = "AbsActivity.KEY_PASSTHROUGH_ARGS";

    @LayoutRes
    private int layoutRes;
    @StyleRes
    private int themeRes;
    private String entryFragment;
    private Bundle passthroughArgs;

    @SuppressWarnings("SameParameterValue")
    public static ActivityBuilder builder(Activity activity, Class<? extends AbsActivity> activityClass) {
        return new ActivityBuilder(activity, activityClass);
    }

    /**
     * Returns false when the SDK has no application context or no intent, or when the intent names
     * no entry fragment; the caller then exits through exitBrokenState().
     */
    private boolean loadArguments() {
        if (OperateSdk.getAppContext() == null) {
            return false;
        }
        // Load the arguments of the container from intent extras.
        Intent intent = getIntent();

        if (intent != null) {
            // Without a layout extra, the SDK's default container layout is used. That layout must
            // hold the view named "m4399_fragment_container".
            layoutRes = intent.getIntExtra(KEY_ACTIVITY_LAYOUT, ResourceUtils.getLayoutId("m4399_ope_support_activity"));

            // Set the theme of the container(AbsActivity).
            themeRes = intent.getIntExtra(KEY_ACTIVITY_THEME, OperateSdk.getThemeId());

            // Use the entry fragment passed by intent.
            entryFragment = intent.getStringExtra(KEY_ENTRY_FRAGMENT);

            // Passthrough the arguments passed to AbsActivity to it's entry fragment.
            passthroughArgs = intent.getBundleExtra(KEY_PASSTHROUGH_ARGS);

            // A missing or empty entry fragment name counts as a failed load. Layout and theme
            // both have defaults, but the fragment does not.
            return !TextUtils.isEmpty(entryFragment);
        }

        return false;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate runs first so the activity is fully set up even when it finishes at once
        // on broken arguments.
        super.onCreate(savedInstanceState);

        // Load arguments by launching intent.
        if (!loadArguments()) {
            exitBrokenState();
            return;
        }

        // String.valueOf keeps a null passthrough bundle printable as "null".
        Logger.debugFormat("%s, %s", entryFragment, String.valueOf(passthroughArgs));

        // Create the entry fragment by its class name.
        Fragment entryFrag = ClassInstances.newInstance(entryFragment, Fragment.class);
        // The class name comes from the intent, so instantiation can fail. Returning here keeps a
        // half-built screen from being shown.
        if (entryFrag == null) {
            exitBrokenState();
            return;
        }

        // Transmit the original arguments to the entry fragment.
        entryFrag.setArguments(passthroughArgs);

        // Zero means no theme was chosen, and the activity keeps its manifest theme.
        if (themeRes != 0) {
            setTheme(themeRes);
        }

        // Initialize the display cutout helper here.
        if (OperateSdk.getOptions().verbose) {
            DisplayCutoutHelper.applyCutout(this);
        }

        // The content view must be set before the transaction below, because the container view id
        // has to exist when the fragment is attached.
        setContentView(layoutRes);

        // Apply the entry fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_NONE)
                .replace(ResourceUtils.getIdByName("m4399_fragment_container"), entryFrag)
                .commitAllowingStateLoss();
    }

    /**
     * Whether the SDK state its pages need is still there; it is lost when the process was
     * recreated.
     */
    public boolean isValid() {
        return OperateSdk.getAppContext() != null;
    }

    /**
     * Handle broken status when load argument error.
     */
    protected void exitBrokenState() {
        // The toast needs the SDK context for resource lookup, so it is skipped when the SDK has
        // no context. The activity still finishes.
        if (OperateSdk.getAppContext() != null) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_error_broken_state"));
        }

        // super.finish() skips this class's finish(), so no exit animation is applied and no
        // fragment onExit() is called for a broken start.
        super.finish();
    }

    /**
     * Replace the displayed fragment, see {@link FragmentTransaction#replace(int, Fragment)}.
     *
     * @param fragment     The fragment to be displayed.
     * @param needBackStack Specifying <code>true</code> if need backstack.
     */
    public final void showFragment(Fragment fragment, boolean needBackStack) {
        // The same four animation values from the SDK options are used for enter, exit, pop-enter
        // and pop-exit, matching addFragment().
        OperateSdk.Options options = OperateSdk.getOptions();

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        options.enterAnim, options.exitAnim,
                        options.themeColor, options.textColor);
        if (needBackStack) {
            // The back stack entry is named after the fragment class, so a later pop by name
            // reaches this entry.
            ft.addToBackStack(fragment.getClass().getName());
        }

        ft.replace(ResourceUtils.getIdByName("m4399_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * A new fragment on the old stack, see {@link FragmentTransaction#add(int, Fragment)}.
     *
     * @param fragment The fragment to be displayed.
     */
    public final void addFragment(Fragment fragment) {
        OperateSdk.Options options = OperateSdk.getOptions();

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        options.enterAnim, options.exitAnim,
                        options.themeColor, options.textColor);

        // Adding always records a back stack entry. Back then removes the added fragment and shows
        // the one underneath again.
        ft.addToBackStack(fragment.getClass().getName());
        // add() keeps the current fragment in the container under the new one, unlike
        // showFragment(), which replaces it.
        ft.add(ResourceUtils.getIdByName("m4399_fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();

        OperateSdk.Options options = OperateSdk.getOptions();
        // Options are null-checked here, because finish() can run while the SDK is not set up.
        if (options != null) {
            // Override the exit transition animation.
            overridePendingTransition(options.themeColor, options.textColor);
        }

        // Delegate leaving event to the top visible fragment.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            // Only one fragment gets onExit(). It is the first visible AbsFragment, or the only
            // fragment when just one exists; a lone fragment may no longer count as visible while
            // the activity is finishing.
            if (f instanceof AbsFragment && (f.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) f).onExit();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Delegate system back key action to fragment itself.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The first visible AbsFragment that returns true from interceptBack() consumes the key,
        // and the default back handling does not run.
        for (Fragment f : fragments) {
            if (f instanceof AbsFragment && f.isVisible()
                    && ((AbsFragment) f).interceptBack()) {
                // handled by top visible fragment.
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Use this builder to start the AbsActivity.
     */
    public final static class ActivityBuilder {
        private final Intent intent;
        private final Activity activity;

        // Transit args saved here, and deliver to the fragment.
        private Bundle args;

        /**
         * The args bundle starts empty, so start() always passes a non-null bundle unless
         * setArgs(null) replaced it.
         */
        ActivityBuilder(Activity activity, Class<? extends AbsActivity> host) {
            this.activity = activity;

            args = new Bundle();
            intent = new Intent(activity, host);
        }

        public ActivityBuilder withTheme(int themeResId) {
            intent.putExtra(KEY_ACTIVITY_THEME, themeResId);
            return this;
        }

        public ActivityBuilder withLayout(int layoutResId) {
            intent.putExtra(KEY_ACTIVITY_LAYOUT, layoutResId);
            return this;
        }

        public ActivityBuilder withFragment(Class<? extends AbsFragment> fragment) {
            intent.putExtra(KEY_ENTRY_FRAGMENT, fragment.getName());
            return this;
        }

        public ActivityBuilder putString(String key, String val) {
            args.putString(key, val);
            return this;
        }

        public ActivityBuilder putInt(String key, Integer val) {
            args.putInt(key, val);
            return this;
        }

        public ActivityBuilder putBoolean(String key, Boolean flag) {
            args.putBoolean(key, flag);
            return this;
        }

        public ActivityBuilder putSerializable(String key, Serializable obj) {
            args.putSerializable(key, obj);
            return this;
        }

        /**
         * This replaces every value added before through the put* methods. Values added afterwards
         * go into the new bundle.
         */
        public ActivityBuilder setArgs(Bundle args) {
            this.args = args;
            return this;
        }

        public void start() {
            // A builder whose source activity is no longer alive starts nothing, and gives no
            // error.
            if (!PackageUtils.isActivityAlive(activity)) {
                return;
            }

            // The bundle is written only now, so put* calls made at any point before start() are
            // all delivered.
            intent.putExtra(KEY_PASSTHROUGH_ARGS, args);

            ActivityUtils.startActivityWithAnim(activity, intent);
        }
    }
}
