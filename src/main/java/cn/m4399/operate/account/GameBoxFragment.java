/*
 * Hosts the game box OAuth launch inside an operate container and hands the game box reply to
 * GameBoxLogin. onCreate takes one of three paths. With a config and a valid container it launches
 * the game box with the action taken from the arguments. If that step throws, it delivers a
 * broken-state result and closes. With no config or an invalid container it rebuilds the
 * OperateSdk options from the application context, initialises the SDK, shows a toast and delivers
 * the same broken-state result. The reply from a launched game box comes back through
 * onActivityResult to the same oauthHelper.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;

/**
 * No layout. Launches the game box OAuth flow and passes its result on.
 * If the SDK state is lost, it is initialised again and the flow is reported as broken.
 */
public class GameBoxFragment extends OperateFragment {
    /**
     * Held as a field so the helper that launched the game box is the one that later receives
     * onActivityResult.
     */
    private final GameBoxLogin oauthHelper = new GameBoxLogin();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //noinspection ConstantConditions
        final OperateConfig config = OperateCenter.getInstance().getConfig();
        // A null config, or a container that is not valid, falls through to the re-initialisation
        // block below.
        if (null != config) {
            try {
                if (getContainer().isValid()) {
                    Bundle args = getArguments();
                    if (args != null) {
                        // The action falls back to the fixed default when the arguments lack the
                        // key.
                        oauthHelper.launchGameBox(this, args.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                                "com.m4399.gamecenter.action.OAUTH"));
                    } else {
                        // Without arguments nothing is launched and no result is delivered.
                        Logger.debug("GameBoxFragment onCreate getArguments is null");
                    }
                    // Returning here skips the re-initialisation, which runs only for a missing
                    // config or an invalid container.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception here delivers a failed result and closes the fragment, without
                // re-initialising the SDK.
                LoginManager.getInstance().handleOauthResult(
                        new AlResult<OauthModel>(5, false, ResourceUtils.getStringId("m4399_error_broken_state")));
                finishActivity();
                return;
            }
        }
        try {
            // Without a context, nothing below runs: no result is delivered and the activity is
            // not finished.
            if (null == getContext()) {
                Logger.debug("GameBoxFragment onCreate getContext is null");
                return;
            }
            final OperateSdk.Options options = new OperateSdk.Options(getContext().getApplicationContext());
            // A null config gives a null app id and turns verbose off.
            options.setAppId(null == config ? null : config.getGameKey())
                    .setSdkName(OperateSession.SDK_NAME)
                    .setSdkKey(ResourceUtils
                            .getString3(ResourceUtils.getStringId("m4399_ope_init_prompt_sdk_name")))
                    .setSdkVersion(OperateSession.getVersion())
                    .setSdkBuildType("release")
                    .setAuthority("operate")
                    .setThemeId(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    .setEnterAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_in_right"))
                    .setExitAnim(ResourceUtils.getAnimId("m4399_ope_support_slide_out_left"))
                    .setThemeColor(ResourceUtils.getAnimId("m4399_ope_support_slide_in_left"))
                    .setTextColor(ResourceUtils.getAnimId("m4399_ope_support_slide_out_right"))
                    .setDialogStyle(ResourceUtils.getStyleId("m4399.Anim.Slide"))
                    .setVerbose(null != config && config.compatNotch())
                    .setUploadCrash(true);

            // Re-initialising does not resume the login. The broken-state result is still
            // delivered right after.
            OperateSdk.init(options);

            // The SDK state was lost, the flow cannot go on.
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_error_broken_state"));

            // Deliver the broken state as the login result.
            LoginManager.getInstance().handleOauthResult(
                    new AlResult<OauthModel>(5, false, ResourceUtils.getStringId("m4399_error_broken_state")));

            finishActivity();
        } catch (Exception e) {
            // A failure in this block is only printed, and then no result is delivered.
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The game box reply is handed to the helper together with the host activity.
        oauthHelper.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // There is no view. getLayoutId returns 0 for the same reason.
        return null;
    }
}
