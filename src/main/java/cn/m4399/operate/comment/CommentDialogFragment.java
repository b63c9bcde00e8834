/*
 * Shows the comment prompt full screen in a translucent host activity, built from the
 * CommentEntity passed in its arguments. The close, negative and positive buttons finish the
 * screen and update two "date,count" preference records. CommentController reads those records to
 * decide whether to prompt again. The top button instead opens the external game detail page for a
 * result. On return, the fragment either rechecks the remote state or assumes success, depending
 * on the installed store app's version. A user change closes the screen, and destroying a cycle-0
 * prompt asks the controller to resume the countdown.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.m4399.operate.DownloadHelper;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LabelClickHandler;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialogFragment extends AbsFullScreenFragment implements
        ResultCallback<String>,
        View.OnClickListener,
        Observer {
    /**
     * Argument key under which the serialized CommentEntity arrives; it is read in isReady.
     */
    static final String KEY_COMMENT_ENTITY = "key_comment_entity";
    /**
     * Preference key for the record of declined prompts. recordNotPromptTimes writes it and
     * CommentController.isNotPromptToday reads it.
     */
    static final String KEY_NOT_PROMPT_TIMES = "key_comment_not_prompt_times";
    /**
     * Preference key for the record of today's dismissals. countExperienceAgain writes it and
     * CommentController.isExperienceLimitReached reads it.
     */
    static final String KEY_EXPERIENCE_AGAIN_TIMES = "key_comment_experience_again_times";
    /**
     * Version threshold that onActivityResult compares with the installed store app's version
     * using AppUtils.compareVersions.
     */
    private static final String COMMENT_MIN_VERSION = "6.7.0.0";
    private CommentEntity commentEntity;


    @Override
    protected int getLayoutId() {
        return ResourceUtils.getLayoutId("m4399_ope_comment_fragment");
    }

    @Override
    protected boolean isReady() {
        // The entity is read here, before initViews, so a missing argument leaves it null for
        // initViews to handle.
        commentEntity = getArguments() == null ? null :
                (CommentEntity) getArguments().getSerializable(KEY_COMMENT_ENTITY);
        return super.isReady();
    }

    @Override
    protected void initViews() {
        // Every later step dereferences the entity, so a null one closes the screen with an error
        // toast.
        if (commentEntity == null) {
            ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_error_broken_state"));
            finishActivity();
            return;
        }
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
            makeActivityTranslucent(getActivity());
            getActivity().getWindow().setBackgroundDrawableResource(ResourceUtils.getColorId("m4399_ope_color_60000000"));
            DialogWindowHelper.enableLandscapeCutout(getActivity().getWindow());
        }
        // Registered so that update can close the prompt on a user change; onDestroy removes it.
        OperateSession.getInstance().addUserObserver(this);

        ImageView closeView = (ImageView) findView(ResourceUtils.getIdByName("m4399_ope_id_iv_close"));
        // Visibility depends only on whether the response held a btn_x object.
        closeView.setVisibility(commentEntity.closeVisible ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(this);

        AlignTextView alignTextView = (AlignTextView) findView(ResourceUtils.getIdByName("m4399_ope_id_atv_message"));
        alignTextView.bindContent(commentEntity.content,
                ResourceUtils.getColorId("m4399_ope_color_333333"),
                3.0F,
                16);
        alignTextView.setOnALabelClick(this);

        Button btnTop = (Button) findView(ResourceUtils.getIdByName("m4399_ope_id_btn_top"));
        Button btnNegative = (Button) findView(ResourceUtils.getIdByName("m4399_ope_id_btn_negative"));
        Button btnPositive = (Button) findView(ResourceUtils.getIdByName("m4399_ope_id_btn_positive"));
        // setButtonText hides any button without a name, so the response decides which of the
        // three buttons appear.
        setButtonText(btnTop, commentEntity.topButtonEntity.name);
        setButtonText(btnNegative, commentEntity.negativeButtonEntity.name);
        setButtonText(btnPositive, commentEntity.positiveButtonEntity.name);
        View view = findView(ResourceUtils.getIdByName("m4399_ope_id_line"));
        // The divider shows only when both the negative and the positive buttons are visible.
        view.setVisibility(
                btnNegative.getVisibility() == View.VISIBLE
                        && btnPositive.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // Only a cycle-0 prompt asks the controller to resume a pending countdown on teardown.
        if (commentEntity != null && commentEntity.cycle == 0) {
            OperateSession.getInstance().commentManager.resumePendingComment();
        }
        OperateSession.getInstance().removeUserObserver(this);
        super.onDestroy();
    }

    private void setButtonText(Button btn, String name) {
        // An empty or null name hides the button and leaves it without a click listener.
        if (TextUtils.isEmpty(name)) {
            btn.setVisibility(View.GONE);
            return;
        }
        btn.setText(Html.fromHtml(name));
        btn.setOnClickListener(this);
    }

    @Override
    public void onResult(AlResult<String> stringAlResult) {
        // Receives label taps from the message text, registered in initViews, and passes the
        // tapped value with this fragment to LabelClickHandler.
        LabelClickHandler.handle(OperateSession.getInstance().getActivity(), this, stringAlResult.data());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after returning from the page started by startGameDetail. With a new enough store
        // app, the remote check decides the outcome. Otherwise the comment is assumed to be made:
        // it is counted, the screen closes and the success text is shown.
        if (AppUtils.compareVersions(AppUtils.fetchGameCenterVersion(), COMMENT_MIN_VERSION) >= 0) {
            OperateSession.getInstance().commentManager.checkRemoteState(
                    new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> voidAlResult) {
                            // Success counts a dismissal and closes the screen. Otherwise the
                            // screen stays open and the unComment text is shown.
                            boolean commentSuccess = false;
                            if (voidAlResult.success()) {
                                commentSuccess = true;
                                countExperienceAgain();
                                finishActivity();
                            }
                            ActivityUtils.showToast(
                                    commentSuccess ?
                                            commentEntity.commentSuccess : commentEntity.unComment);
                        }
                    });
        } else {
            countExperienceAgain();
            finishActivity();
            ActivityUtils.showToast(commentEntity.commentSuccess);
        }
    }

    @Override
    public void onExit() {
        super.onExit();
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }


    private void startGameDetail() {
        // Routes to the game detail page in the external store app, passing the game id, a tab
        // extra, the user's credentials and the device model.
        Intent appstore = new Intent("com.m4399.gamecenter.action.ROUTER");
        appstore.setPackage("com.m4399.gamecenter");

        OperateSession model = OperateSession.getInstance();
        appstore.putExtra("routerUrl", "gamedetail/activity");
        appstore.putExtra("game_id", model.getConfig().gamebox.boxId);
        appstore.putExtra("com.m4399.gamecenter.tab.current.item", 3);
        appstore.putExtra("uid", model.getUserModel().uid);
        appstore.putExtra("client_id", model.getConfig().basic.clientId);
        appstore.putExtra("access_token", model.getUserModel().accessToken);
        appstore.putExtra("device_id", model.getDeviceModel());

        // If no activity resolves the intent, a download of the store app is offered instead.
        // startActivityForResult ties the return to onActivityResult.
        if (PackageUtils.canResolve(appstore)) {
            this.startActivityForResult(appstore, 0);
        } else {
            String msg = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_down_msg_ask"));
            DownloadHelper.downloadGame(getActivity(), msg, false);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The close button counts a dismissal toward today's limit.
        if (id == ResourceUtils.getIdByName("m4399_ope_id_iv_close")) {
            countExperienceAgain();
            finishActivity();
        } else if (id == ResourceUtils.getIdByName("m4399_ope_id_btn_top")) {
            startGameDetail();
        } else if (id == ResourceUtils.getIdByName("m4399_ope_id_btn_negative")) {
            // The negative button records a declined prompt instead of a dismissal.
            recordNotPromptTimes();
            finishActivity();
        } else if (id == ResourceUtils.getIdByName("m4399_ope_id_btn_positive")) {
            // The positive button closes the screen and counts a dismissal. It restarts the
            // countdown with the same entity only while today's limit has not been reached.
            finishActivity();
            boolean countedAgain = countExperienceAgain();
            if (countedAgain) {
                return;
            }
            OperateSession.getInstance().commentManager.startTimer(this.commentEntity);
        }
    }

    // Stored value format: "yyyy-MM-dd,count"
    private void recordNotPromptTimes() {
        // Uses the default locale's calendar day as a yyyy-MM-dd string, the same form the
        // controller compares against.
        String notSupportDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String spData = Preferences.getString(KEY_NOT_PROMPT_TIMES, "");
        // An empty record starts at 1. Otherwise the count rises by one only on a new day and only
        // while it is below totalTimes; in any other case the old value is written back unchanged.
        // Example with totalTimes 3: an earlier-day record with count 2 becomes today with count
        // 3, and isNotPromptToday then blocks the prompt on every later day.
        if (TextUtils.isEmpty(spData)) {
            spData = notSupportDate + "," + 1;
        } else {
            String[] split = spData.split(",");
            boolean equal = split[0].equals(notSupportDate);
            if ((!equal) && Integer.parseInt(split[1]) < this.commentEntity.totalTimes) {
                spData = notSupportDate + "," + ((Integer.parseInt(split[1]) + 1));
            }
        }
        Preferences.putString4(KEY_NOT_PROMPT_TIMES, spData);
    }

    // Returns true once today's count has reached the allowed times
    private boolean countExperienceAgain() {
        String spData = Preferences.getString(KEY_EXPERIENCE_AGAIN_TIMES, "");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // First use stores today with count 1 and returns false, even when times is 1. In that
        // case only the next call on the same day returns true.
        if (TextUtils.isEmpty(spData)) {
            spData = date + "," + 1;
            Preferences.putString4(KEY_EXPERIENCE_AGAIN_TIMES, spData);
        } else {
            String[] split = spData.split(",");
            boolean equal = split[0].equals(date);
            // On the same day, an existing count at the limit returns true without writing.
            // Otherwise the count is incremented, and if the new count reaches times, a declined
            // prompt is also recorded. Example with times 2: a stored count of 1 becomes 2,
            // recordNotPromptTimes runs, and the method returns true.
            if (equal) {
                if (Integer.parseInt(split[1]) >= this.commentEntity.times) {
                    return true;
                }
                spData = date + "," + (Integer.parseInt(split[1]) + 1);
                Preferences.putString4(KEY_EXPERIENCE_AGAIN_TIMES, spData);
                if ((Integer.parseInt(split[1]) + 1) >= this.commentEntity.times) {
                    recordNotPromptTimes();
                    return true;
                }
            } else {
                // A record from another day restarts at 1, so the limit applies per day.
                spData = date + "," + 1;
                Preferences.putString4(KEY_EXPERIENCE_AGAIN_TIMES, spData);
            }
        }
        return false;
    }

    // On API 26 the activity is converted to translucent via reflection
    private void makeActivityTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // The window and decor view backgrounds are cleared before the conversion is
            // attempted.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);
            // getActivityOptions and convertToTranslucent are looked up by reflection and made
            // accessible. The listener parameter type is found by scanning Activity's nested
            // classes for a simple name containing TranslucentConversionListener.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            for (Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent =
                    Activity.class.getDeclaredMethod("convertToTranslucent",
                            translucentConversionListenerClazz,
                            ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // A null listener is passed, so no completion callback is delivered.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            // Any user change closes the prompt, whether or not the new user is valid.
            finishActivity();
        }
    }
}
