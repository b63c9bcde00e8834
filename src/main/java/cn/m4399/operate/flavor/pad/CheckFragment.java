/*
 * Shows a three-step verification screen that checks network connectivity, then whether a game box
 * of at least a minimum version is installed, then whether the game was bought. The step rows live
 * in a static int table. refreshStatus and onActivityResult rewrite that table, and updateStep
 * redraws one row from it. Putting the purchase step into the checking state (2) makes updateStep
 * start the game box's check activity, and waitingResult keeps only one such request open at a
 * time. A confirmed purchase starts playtime reporting and an animation that collapses the
 * container and then ends the flow through the stored callback.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.NotchHelper;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {

    /**
     * Holds the last answer code from the game box check and is reset to RESULT_NONE on pause. The
     * purchase step's action button branches on it, and refreshStatus starts a new check only
     * while it is RESULT_NONE.
     */
    private int lastResult = GamePaidChecker.RESULT_NONE;
    private NetworkCheck networkReceiver;
    /**
     * True from the moment the check activity is launched until onActivityResult runs. It stops
     * updateStep from launching a second check while one is still pending.
     */
    private boolean waitingResult;
    // Each row: {step number, title string id, action string id, state};
    // state -1 idle, 0 done, 2 checking, 3 failed
    private static int[][] steps;

    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout mLayoutContainer = (RelativeLayout) findView(
                ResourceUtils.getIdByName("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mLayoutContainer.getLayoutParams();
        if (PackageUtils.isActivityAlive(getActivity())) {
            // The container is 308 dp wide when the config or the activity asks for portrait and
            // 407 dp otherwise. If the activity is not alive, the layout params are set back
            // unchanged.
            lp.width = OperateCenter.getInstance().getConfig().isPortrait()
                    || getActivity().getRequestedOrientation()
                    == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? ResourceUtils.dpToPx(308) : ResourceUtils.dpToPx(407);
        }
        mLayoutContainer.setLayoutParams(lp);

        initSteps();

        // Registers for connectivity changes and for packages being added, replaced or removed,
        // through a receiver that holds this fragment.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        // Registration is skipped when the activity is dead, and onDestroy applies the same check
        // before unregistering.
        if (PackageUtils.isActivityAlive(getActivity())) {
            getActivity().registerReceiver(networkReceiver, filter);
        }
    }

    private void initSteps() {
        // All three steps start idle with action id 0, so bindStep leaves each action label with
        // the layout's own text.
        steps = new int[][]{
                {1, ResourceUtils.getStringId("m4399_pad_connect_network"), 0,
                        GamePaidChecker.RESULT_NONE},
                {2, ResourceUtils.getStringId("m4399_pad_install_game_box"), 0,
                        GamePaidChecker.RESULT_NONE},
                {3, ResourceUtils.getStringId("m4399_pad_purchased"), 0,
                        GamePaidChecker.RESULT_NONE}};
        // Rows must be added in step order, because bindStep and addStep find a row by child
        // index, which is the step number minus one.
        addStep(steps[0], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkCheck.openNetworkSettings(getContext());
            }
        });
        addStep(steps[1], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GamePaidChecker.openWebsite(getContext());
            }
        });
        addStep(steps[2], new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 未登录、未购买、购买中
                if (PackageUtils.isNetworkAvailable()) {
                    // Acts on the last check answer. It opens the game box login, or opens the
                    // game's detail page, or, for a pending purchase, sets the step to checking so
                    // that updateStep launches a new check. Any other answer does nothing.
                    if (lastResult == GamePaidChecker.RESULT_NOT_LOGGED_IN) {
                        GamePaidChecker.openLogin(getContext());
                    } else if (lastResult == GamePaidChecker.RESULT_NOT_PURCHASED) {
                        GamePaidChecker.openGameDetail(getContext());
                    } else if (lastResult == GamePaidChecker.RESULT_PENDING) {
                        steps[2][3] = 2;
                        updateStep(steps[2]);
                    }
                } else {
                    ActivityUtils.showToastRes(ResourceUtils.getStringId(
                            "m4399_network_error_no_connection"));
                }
            }
        });
    }

    /**
     * Inflates one row layout, appends it to the list, binds it and attaches the listener to its
     * action label. For the step numbered like the last table row (3), it also hides that row's
     * m4399_ope_id_view_line view. Because addStep reads steps[2], the table must be assigned
     * before the first call.
     */
    private void addStep(int[] stepInfo, View.OnClickListener listener) {
        LinearLayout parent = (LinearLayout) findView(ResourceUtils.getIdByName("m4399_pad_id_ll_item"));
        parent.addView(OperateSdk.inflateView(ResourceUtils.getLayoutId("m4399_pad_flow_item")));

        bindStep(parent, stepInfo).findViewById(ResourceUtils.getIdByName("m4399_pad_tv_set_action"))
                .setOnClickListener(listener);
        if (stepInfo[0] == steps[2][0]) {
            parent.getChildAt(stepInfo[0] - 1)
                    .findViewById(ResourceUtils.getIdByName("m4399_ope_id_view_line"))
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Finds the row at child index step number minus one (step 1 is child 0) and writes its number
     * and title. The title's max width is 126 dp in portrait and 172 dp otherwise. The action text
     * is replaced only when the id is non-zero. The m4399_pad_line view is hidden for idle steps
     * and shown for every other state. Returns the row so that callers can style it further.
     */
    private View bindStep(LinearLayout parent, int[] stepInfo) {
        View itemView = parent.getChildAt(stepInfo[0] - 1);
        TextView tvStepNumber = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_step"));
        tvStepNumber.setText(String.valueOf(stepInfo[0]));

        TextView tvTitle = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_title"));
        tvTitle.setMaxWidth(OperateCenter.getInstance().getConfig().isPortrait()
                || getActivity().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                ? ResourceUtils.dpToPx(126) : ResourceUtils.dpToPx(172));
        tvTitle.setText(stepInfo[1]);
        TextView tvAction = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_set_action"));
        if (stepInfo[2] != 0) {
            tvAction.setText(stepInfo[2]);
        }
        if (stepInfo[3] == GamePaidChecker.RESULT_NONE) {
            parent.getChildAt(stepInfo[0] - 1).findViewById(
                    ResourceUtils.getIdByName("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            parent.getChildAt(stepInfo[0] - 1).findViewById(
                    ResourceUtils.getIdByName("m4399_pad_line")).setVisibility(View.VISIBLE);
        }

        return itemView;
    }

    @Override
    public boolean interceptBack() {
        AppUtils.exitApp(OperateSession.getInstance().getActivity());
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (PackageUtils.isActivityAlive(getActivity())) {
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Recomputes steps 1 and 2 from the current conditions and decides step 3. With no network,
     * step 1 fails and steps 2 and 3 are left as they were. With a network, step 1 is done, and
     * the game box version is compared with MIN_GAME_BOX_VERSION using String.compareTo, so for
     * example "4.0" counts as at least "3.8.1". A new enough version marks step 2 done. An older
     * or missing version fails step 2 with an upgrade or install prompt and returns step 3 to
     * idle.
     */
    void refreshStatus() {
        if (!PackageUtils.isNetworkAvailable()) {
            steps[0][1] = ResourceUtils.getStringId("m4399_pad_un_connect_network");
            steps[0][3] = 3;
            updateStep(steps[0]);
        } else {
            steps[0][1] = ResourceUtils.getStringId("m4399_pad_connected_network");
            steps[0][3] = 0;
            updateStep(steps[0]);

            String gameCenterVer = AppUtils.fetchGameCenterVersion();
            if (!TextUtils.isEmpty(gameCenterVer)
                    && gameCenterVer.compareTo(GamePaidChecker.MIN_GAME_BOX_VERSION) >= 0) {
                steps[1][1] = ResourceUtils.getStringId("m4399_pad_installed_game_box");
                steps[1][3] = 0;
                updateStep(steps[1]);

                // After onPause clears lastResult, this starts a fresh check when the screen
                // resumes. An answer that onActivityResult has just stored is kept, and no new
                // check is started.
                if (lastResult == GamePaidChecker.RESULT_NONE) {
                    steps[2][3] = 2;
                    updateStep(steps[2]);
                }
            } else {
                // An empty version means there is no game box, so the title and action ask the
                // user to install it. A non-empty but older version asks the user to upgrade.
                boolean noGameBox = TextUtils.isEmpty(gameCenterVer);
                steps[1][1] = noGameBox
                        ? ResourceUtils.getStringId("m4399_pad_not_installed_game_box") :
                        ResourceUtils.getStringId("m4399_pad_game_box_version_is_lower");
                steps[1][2] = noGameBox ? ResourceUtils.getStringId("m4399_pad_install_now") :
                        ResourceUtils.getStringId("m4399_pad_upgrade_now");
                steps[1][3] = 3;
                updateStep(steps[1]);

                steps[2][1] = ResourceUtils.getStringId("m4399_pad_purchased");
                steps[2][3] = GamePaidChecker.RESULT_NONE;
                updateStep(steps[2]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // check network available etc.
        refreshStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!TextUtils.isEmpty(AppUtils.fetchGameCenterVersion())
                && AppUtils.fetchGameCenterVersion().compareTo(
                GamePaidChecker.MIN_ORIENTATION_VERSION) < 0) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            NotchHelper.adjustActivity(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the answer here means the next refreshStatus treats step 3 as unchecked and
        // runs a new check, unless onActivityResult stores a fresh answer before that.
        lastResult = GamePaidChecker.RESULT_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending flag is cleared before any branch, so that a later checking state can launch
        // the check again.
        waitingResult = false;

        switch (requestCode) {
            case GamePaidChecker.REQUEST_CODE_CHECK:
                // Step 3 starts out as failed with a retry label. That is what shows when no data
                // comes back or when the answer is neither of the two codes handled below, for
                // example RESULT_PENDING.
                steps[2][1] = ResourceUtils.getStringId("m4399_pad_failure");
                steps[2][2] = ResourceUtils.getStringId("m4399_pad_retry");
                steps[2][3] = 3;

                // onActivityResult 先于 onResume 执行
                if (data == null) {
                    updateStep(steps[2]);
                    return;
                }

                // A missing extra reads as 0, which matches none of the result codes, so it ends
                // as a failure with retry.
                int result = data.getIntExtra("result", 0);
                lastResult = result;
                // A purchase returns here without drawing a failed row, because showPurchased
                // marks the step done instead.
                if (result == GamePaidChecker.RESULT_PURCHASED) {
                    showPurchased(data.getStringExtra("report_url"),
                            data.getStringExtra("uid"));
                    return;
                }

                // 未登录、未购买
                if (result == GamePaidChecker.RESULT_NOT_LOGGED_IN) {
                    steps[2][1] = ResourceUtils.getStringId("m4399_pad_un_login");
                    steps[2][2] = ResourceUtils.getStringId("m4399_pad_login_now");
                } else if (result == GamePaidChecker.RESULT_NOT_PURCHASED) {
                    steps[2][1] = ResourceUtils.getStringId("m4399_pad_un_purchase");
                    steps[2][2] = ResourceUtils.getStringId("m4399_pad_purchase_now");
                }
                steps[2][3] = 3;
                updateStep(steps[2]);
                break;
            default:
                break;
        }
    }

    /**
     * Marks step 3 done, then starts playtime reporting and the success animation 500 ms later.
     * Both are posted on the container view.
     */
    private void showPurchased(String reportUrl, String uid) {
        final PlaytimeReporter reporter = new PlaytimeReporter();
        reporter.setReportUrl(reportUrl);
        reporter.setUid(uid);

        steps[2][1] = ResourceUtils.getStringId("m4399_pad_purchased_this_game");
        steps[2][3] = 0;
        updateStep(steps[2]);

        findView(ResourceUtils.getIdByName("m4399_pad_verify_layout")).postDelayed(new Runnable() {
            @Override
            public void run() {
                reporter.start(getContext());
                playSuccessAnimation();
            }
        }, 500);
    }

    /**
     * Shrinks the container from its measured height to 74 dp over 500 ms by rewriting its layout
     * height on every frame. The target is 74 × density rounded down after adding 0.5, so density
     * 2.0 gives 148 px. When the fragment is detached, the fixed density 2.162162 gives 160 px.
     * VerifyAnimatorListener switches the views when the animation starts and ends the flow after
     * it finishes.
     */
    private void playSuccessAnimation() {
        final RelativeLayout layout =
                (RelativeLayout) findView(ResourceUtils.getIdByName("m4399_pad_verify_layout"));
        int height = layout.getMeasuredHeight();
        float density = isAdded() ? getResources().getDisplayMetrics().density : 2.162162f;
        ValueAnimator animator = ValueAnimator.ofInt(height, (int) (74 * density + 0.5f));
        animator.setDuration(500);
        animator.addListener(new VerifyAnimatorListener(this, layout));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = layout.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                layout.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    /**
     * Chooses colors and visibilities from the state, redraws the row through bindStep, then
     * styles it. Failed (3): red badge and title, action shown, progress and OK icon hidden. Done
     * (0): primary color, OK icon shown, progress hidden. Idle (-1): gray title and hidden
     * progress. Any other state, such as checking (2), keeps the progress view visible.
     */
    private void updateStep(final int[] stepInfo) {
        int colorResId = ResourceUtils.getColorId("m4399_pad_color_white_dedede");
        int textColorResId = ResourceUtils.getColorId("m4399_pad_color_black_000000");
        int actionVisibility = View.GONE;
        int progressVisibility = View.VISIBLE;
        int ivOkVisibility = View.VISIBLE;

        if (stepInfo[3] == 3) {
            colorResId = ResourceUtils.getColorId("m4399_pad_color_red_ff5746");
            textColorResId = ResourceUtils.getColorId("m4399_pad_color_red_ff5746");
            actionVisibility = View.VISIBLE;
            progressVisibility = View.GONE;
            ivOkVisibility = View.GONE;
        } else if (stepInfo[3] == 0) {
            colorResId = ResourceUtils.getColorId("m4399_ope_color_primary");
            textColorResId = ResourceUtils.getColorId("m4399_ope_color_primary");
            progressVisibility = View.GONE;
        } else if (stepInfo[3] == GamePaidChecker.RESULT_NONE) {
            textColorResId = ResourceUtils.getColorId("m4399_pad_color_gray_40000000");
            progressVisibility = View.GONE;
        }

        View itemView = bindStep((LinearLayout) findView(
                ResourceUtils.getIdByName("m4399_pad_id_ll_item")), stepInfo);
        GradientDrawable drawable =
                (GradientDrawable) itemView.findViewById(
                        ResourceUtils.getIdByName("m4399_pad_tv_step")).getBackground().mutate();
        drawable.setColor(getResources().getColor(colorResId));
        TextView tvTitle = (TextView) itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_title"));
        tvTitle.setTextColor(getResources().getColor(textColorResId));

        itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_tv_set_action"))
                .setVisibility(actionVisibility);

        View progressView = itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_progress"));
        progressView.setVisibility(progressVisibility);

        // Idle rows skip this block, so their OK icon and any running animation are left as they
        // were.
        if (stepInfo[3] != GamePaidChecker.RESULT_NONE) {
            if (progressVisibility == View.GONE) {
                itemView.findViewById(ResourceUtils.getIdByName("m4399_pad_iv_ok"))
                        .setVisibility(ivOkVisibility);
                progressView.clearAnimation();
            } else {
                // Only non-idle, non-failed, non-done states reach this point. Starting the
                // spinner and the check activity is tied to drawing that state, and waitingResult
                // keeps a redraw from launching a duplicate request.
                if (!waitingResult) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            ResourceUtils.getAnimId("m4399_ope_rotate_refresh"));
                    progressView.startAnimation(animation);
                    GamePaidChecker.startCheckActivity(this);
                    waitingResult = true;
                }
            }
        }
    }
}
