/*
 * Runs a server-defined action for a key: launch an app, open an in-app or external web page,
 * download an apk, or show a toast or popup. An action arrives either from requestIndex, which
 * posts the key and device info and stores the parsed ActionResponse in currentAction, or from
 * onActionReceived, which stores one delivered from outside. handleAction routes the stored action
 * only when the caller's key matches it. routeAction picks a branch by action type, records a code
 * in the shared static resultCode and sends a statistic. An app launch that cannot be resolved is
 * rerouted once through the response's fallback type and arguments.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Actions: app, box, popup, toast, download, outer_link, inner_link
 */
public class ActionRouter {
    /**
     * Endpoint that requestIndex posts the key and device info to.
     */
    private static final String ENTER_INDEX_URL = "https://api.example/openapiv2/enter-index.html";

    /**
     * Result code of the last routed action.
     */
    private static int resultCode;

    /**
     * Parsed index response: a primary action type with its arguments, plus a fallback pair that
     * launchOrFallback routes when the app intent cannot be used.
     */
    public static class ActionResponse implements ResponseParser {
        /**
         * Key the action belongs to; handleAction runs the action only for an equal key.
         */
        String key;

        String actionType;
        JSONObject actionArgs;

        String fallbackType;
        JSONObject fallbackArgs;

        /**
         * Wrapped copy of the parsed object, sent with the statistic reports.
         */
        String rawJson;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Only the JSON body decides: code must be exactly 200 and "result" must be present
            // and not JSON null. A missing code reads as 0 and fails, and the HTTP status is
            // ignored.
            return json.optInt("code") == 200 && !json.isNull("result");
        }

        @Override
        public void parse(JSONObject json) {
            // Raw json for statistics.
            JSONObject received = new JSONObject();
            // The parsed object is nested under a "result" key, so the stat payload has the shape
            // {"result": {...}}. A failure here is only printed, and rawJson gets whatever the
            // wrapper holds.
            try {
                received.put("result", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rawJson = received.toString();

            // optString yields "" for absent fields, so key and both types are never null, and a
            // missing type reaches routeAction's default branch.
            key = json.optString("key");

            actionType = json.optString("action_type");
            fallbackType = json.optString("fallback_type");

            // optJSONObject yields null when the field is absent or not an object; download checks
            // for null, while the other branches read the object directly.
            actionArgs = json.optJSONObject("action_args");
            fallbackArgs = json.optJSONObject("fallback_args");
        }
    }

    /**
     * Last action received, shared by every routing method. Only a successful request or
     * onActionReceived replaces it, and nothing here clears it.
     */
    static ActionResponse currentAction;

    public static void requestIndex(String key, final OpeResultListener listener) {
        // The loading dialog sits on the session's current activity and is dismissed first in the
        // callback, whatever the outcome.
        final ProgressDialog dialog =
                ProgressDialog.createAndShow(getProvider().getActivity(), ResourceUtils.getStringId("m4399_ope_loading"));

        HashMap<String, String> args = new HashMap<String, String>();
        args.put("device", getProvider().getDeviceInfo());
        args.put("key", key);

        NetworkRequest.post().setUrl(ENTER_INDEX_URL)
                .addBodyParams(args)
                .executeAsync(ActionResponse.class, new ResultCallback<ActionResponse>() {
                    @Override
                    public void onResult(AlResult<ActionResponse> result) {
                        dialog.dismiss();

                        // On success the new response replaces currentAction and the listener gets
                        // 0. On failure currentAction keeps its old value, network errors also
                        // show a toast, and the listener gets 3.
                        if (result.success()) {
                            currentAction = result.data();
                            listener.onResult(0, result.message());
                        } else {
                            if (result.isNetworkError()) {
                                ActivityUtils.showToast(result.message());
                            }

                            listener.onResult(3, result.message());
                        }
                    }
                });
    }

    /**
     * True while a fallback route is running and false after a successful launch; download reads
     * it so the already-installed toast does not block a fallback download.
     */
    private static boolean fallbackUsed;

    public static int handleAction(String key, Intent intent) {
        // 37 is what the caller gets when no action is stored or the key differs. Clearing
        // fromPendingAction makes download use the url in actionArgs rather than the cached label
        // config.
        resultCode = 37;
        fromPendingAction = false;

        // An empty intent stands in so the launch and outer_link branches always have one to fill.
        if (intent == null) {
            intent = new Intent();
        }

        if (currentAction != null) {
            // Action has been received, the key must be the same as the received one.
            if (key.equals(currentAction.key)) {
                return routeAction(getProvider().getActivity(),
                        intent, currentAction.actionType, currentAction.actionArgs);
            }
        }

        return resultCode;
    }


    /**
     * Whether the current action was delivered from the background.
     */
    private static boolean fromPendingAction;

    /**
     * The action is stored and marked pending even when the activity is gone, so nothing is routed
     * now but currentAction already holds it.
     */
    public static void onActionReceived(final Activity activity, ActionResponse action) {
        currentAction = action;
        fromPendingAction = true;

        if (!PackageUtils.isActivityAlive(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fetch the labels before routing the action.
                LabelIndex.fetchLabels(new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(AlResult<JSONObject> result) {
                        // The label result is ignored here; the fetch only sets the order.
                        // currentAction is read when the callback runs, so an action stored in the
                        // meantime is the one routed.
                        routeAction(activity, new Intent(),
                                currentAction.actionType, currentAction.actionArgs);
                    }
                });
            }
        });
    }


    /**
     * Route action according to action type.
     *
     * @param activity   The activity which handles the action.
     * @param intent     The intent which is transferred from initiator.
     * @param actionType The action type.
     * @param actionArgs The parameters of {@code action}
     * @return the result code to callback.
     */
    static int routeAction(final Activity activity, Intent intent, String actionType,
                           JSONObject actionArgs) {
        // Keep the original response received.
        String receivedJson = currentAction.rawJson;

        // Callers must have set currentAction, since its rawJson is read first. An unknown or
        // empty type hits default and leaves resultCode unchanged: 37 after handleAction, or the
        // previous value on the pushed path.
        switch (actionType) {
            case "inner_link":
                // 点击内部网页链接
                resultCode = 32;
                openWebPage(activity, actionArgs);

                // report Stat
                StatReporter.report(46, receivedJson);
                break;
            case "box":
            // No code is set here. startAppActivity sets 31 when it starts the app; otherwise the
            // fallback branch sets its own code.
            case "app":
                // 点击启动App
                launchOrFallback(activity, intent, actionArgs);
                break;
            case "download":
                // 下载并安装您的APK
                resultCode = 34;
                // A pushed download without arguments uses the fetched label data as arguments,
                // and its statistic is reported without the raw json.
                if (fromPendingAction && actionArgs == null) {
                    // Fetch the labels first, then download.
                    LabelIndex.fetchLabels(new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(AlResult<JSONObject> result) {
                            download(activity, result.data());
                            // report Stat
                            StatReporter.report(48);
                        }
                    });
                } else {
                    download(activity, actionArgs);
                    // report Stat
                    StatReporter.report(48, receivedJson);
                }
                break;
            case "outer_link":
                // 点击跳转外部网页链接
                resultCode = 33;

                // The caller's intent is reused, so any extras or flags it already carries go
                // along with the view request.
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(actionArgs.optString("url")));
                activity.startActivity(intent);

                // report Stat
                StatReporter.report(47, receivedJson);
                break;
            case "toast":
                // Toast提示语
                resultCode = 36;
                ActivityUtils.showToast(actionArgs.optString("prompt"));

                // report Stat
                StatReporter.report(50, receivedJson);
                break;
            case "popup":
                // 弹窗
                resultCode = 35;
                // A popup is the confirm dialog without a task, so its positive button only
                // dismisses.
                showPopup(activity, actionArgs);

                // report Stat
                StatReporter.report(49, receivedJson);
                break;
            default:
                break;
        }

        // For app launches this value may have been set deeper down, by startAppActivity or by the
        // fallback branch.
        return resultCode;
    }

    /**
     * Launch an app by {@code actionArgs}, if the intent can not be used, route
     * the fallback action.
     *
     * @param activity   received action
     * @param intent     received intent from requester
     * @param actionArgs extension action params
     */
    private static void launchOrFallback(Activity activity, Intent intent, JSONObject actionArgs) {
        // Fill param
        intent.setAction(actionArgs.optString("action"));
        // Action and package come straight from the arguments; an absent field is set as "".
        intent.setPackage(actionArgs.optString("package"));

        String uriData = actionArgs.optString("uri_data");
        if (!TextUtils.isEmpty(uriData)) {
            intent.setData(Uri.parse(uriData));
        }

        JSONObject extra = actionArgs.optJSONObject("extra");
        if (extra != null) {
            for (Iterator<String> iterator = extra.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Integer and Boolean values keep their type, and anything else becomes a string.
                // For example, {"level":3,"vip":true,"ratio":1.5} gives int 3, boolean true and
                // string "1.5".
                if (extra.opt(key) instanceof Integer) {
                    intent.putExtra(key, extra.optInt(key));
                } else if (extra.opt(key) instanceof Boolean) {
                    intent.putExtra(key, extra.optBoolean(key));
                } else {
                    intent.putExtra(key, extra.optString(key));
                }
            }
        }
        // Session credentials are added after the argument extras, so they overwrite extras with
        // the same names.
        intent.putExtra("uid", getProvider().getUserModel().uid);
        intent.putExtra("access_token", getProvider().getUserModel().accessToken);
        intent.putExtra("client_id", getProvider().getConfig().basic.clientId);

        String targetVersion = AppUtils.fetchGameCenterVersion();
        // A launch needs all three: the intent resolves, fetchGameCenterVersion returns a
        // non-empty version, and that version compares at least equal to min_box_version.
        if (PackageUtils.canResolve(intent) && !TextUtils.isEmpty(targetVersion)) {
            if (AppUtils.compareVersions(targetVersion, actionArgs.optString("min_box_version")) >= 0) {
                // Start
                fallbackUsed = false;
                // The app is started from the session's current activity, not the activity passed
                // in.
                startAppActivity(getProvider().getActivity(), intent);
                return;
            }
        }

        Logger.forceError("intent is not supported");
        // Identity check: it is true only when this call is itself the fallback route, so fallback
        // recursion stops after one step.
        if (actionArgs == currentAction.fallbackArgs) {
            // Already routing the fallback action, nothing more to fall back to.
            return;
        }
        // Set before routing so that a fallback download skips the already-installed check.
        fallbackUsed = true;
        // Handle fall_back actions.
        Intent fallback = new Intent();
        // A fresh intent keeps the failed launch's action, package and extras out of the fallback.
        routeAction(activity, fallback,
                currentAction.fallbackType, currentAction.fallbackArgs);
    }

    /**
     * Open a web page with the title, url and orientation given.
     *
     * @param activity   received action
     * @param actionArgs extension action params
     */
    private static void openWebPage(Activity activity, JSONObject actionArgs) {
        // Absent title, url or orientation are passed on as "".
        HtmlOrientation.open(activity, actionArgs.optString("title"), actionArgs.optString("url"),
                actionArgs.optString("orientation"));
    }

    /**
     * Download an apk, or show a toast according to the current download state.
     *
     * @param actionArgs extension action params
     */
    private static void download(final Activity activity, final JSONObject actionArgs) {
        // The installed check runs first, so its toast shows even when there are no arguments,
        // unless a fallback is running.
        if (PackageUtils.isGameCenterInstalled() && !fallbackUsed) {
            ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_install_already"));
            return;
        }
        if (actionArgs == null) {
            // No download arguments, e.g. a label index without fallback_args.
            return;
        }

        // Status 2 or 0 only shows a toast, and 8 tries to install the file at the task's path.
        // Any other status shows the confirm dialog whose positive button starts the task.
        ComponentInitializer downloadComponent = new ComponentInitializer() {
            @Override
            protected void onTaskReady(DownloadTask task) {
                switch (ComponentInitializer.checkUrl(task.getUrl(), null).getStatus()) {
                    case 2:
                        ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_running"));
                        break;
                    case 8:
                        // If installApkPath returns false, the user is told to open the file
                        // instead.
                        if (AppUtils.installApkPath(task.getFilePath())) {
                            ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_success"));
                        } else {
                            ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_open_file"));
                        }
                        break;
                    case 0:
                        ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_install_already"));
                        break;
                    default:
                        // Show download dialog to begin download APP.
                        showConfirmDialog(activity, task, actionArgs);
                        break;
                }
            }
        };

        // A pushed action prefers the cached label url when it is non-empty. For example, a cached
        // url of "" falls back to the url in actionArgs.
        String url = fromPendingAction && !TextUtils.isEmpty(LabelIndex.cachedConfig.optString("url"))
                ? LabelIndex.cachedConfig.optString("url")
                : actionArgs.optString("url");
        downloadComponent.process(ComponentInitializer.checkUrl(url, null));
    }

    /**
     * Show popup dialog.
     *
     * @param activity   received action
     * @param actionArgs extension action params
     */
    private static void showPopup(Activity activity, JSONObject actionArgs) {
        showConfirmDialog(activity, null, actionArgs);
    }

    /**
     * Show a confirm dialog, used by popup and download.
     *
     * @param activity   received action
     * @param actionArgs extension action params
     */
    private static void showConfirmDialog(final Activity activity,
                                          final DownloadTask task, final JSONObject actionArgs) {
        // The prompt is rendered as HTML, so tags in it shape the dialog text.
        CharSequence content = Html.fromHtml(actionArgs.optString("prompt"));

        AbsDialog.Params p = new AbsDialog.Params()
                .setCancelable2(true)
                .setTitle2(actionArgs.optString("title"))
                .setNegativeButton(actionArgs.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(actionArgs.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Popups pass no task. For downloads, the positive button starts
                                // the task and shows the running toast.
                                if (task != null) {
                                    task.start();
                                    ActivityUtils.showToast(ResourceUtils.findString("m4399_download_toast_running"));
                                }
                            }
                        });
        new ConfirmDialog(activity, p, content).show();
    }

    /**
     * Start the target app.
     *
     * @param activity Activity which get the action command and used to start app.
     */
    private static void startAppActivity(Activity activity, Intent intent) {
        try {
            // 31 is set before startActivity, so a launch that throws still returns 31. The
            // exception goes to ErrorReporter instead of propagating, and no fallback is tried.
            if (PackageUtils.isActivityAlive(activity)) {
                resultCode = 31;

                activity.startActivity(intent);
                OperateSdk.Options options = OperateSdk.getOptions();
                // The transition animations come from the SDK options rather than the platform
                // default.
                activity.overridePendingTransition(options.enterAnim, options.exitAnim);

                StatReporter.report(45, currentAction.rawJson);
            } else {
                Logger.forceError("use Intent Failed, activity un Valid");
            }
        } catch (Exception e) {
            e.printStackTrace();

            new ErrorReporter().setAction("operate.action.launch_app").setIntent(intent)
                    .setThrowable(e).setEntry(activity.getClass().getSimpleName()).report();
        }
    }

    /**
     * Read fresh on each call, so the activity, user and config always come from the session's
     * current state.
     */
    private static OperateSession getProvider() {
        return OperateSession.getInstance();
    }
}
