/*
 * Builds an Intent for the GameBox app and starts it, or falls back when that fails. Each with*
 * method replaces the single intent field and may also set the prompt text and dialog title; when
 * several are chained, the last intent set is the one used. showOnUiThread() then picks one of
 * three paths: start the intent if it resolves, otherwise show htmlUrl in a web dialog, otherwise
 * offer a download with messageText. Most builders read config ids and the user's uid and access
 * token from OperateSession when they are called, so the session must already be set up.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ActivityUtils;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.PackageUtils;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.AbsDialog;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Launches GameBox with different intents.
 */
public class GameBoxLauncher {

	public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
	public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
	public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
	private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
	private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";
	private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
	private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
	public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";
	private static final int TAB_HOME = 0;
	private static final int TAB_STRATEGY = 1;
	private static final int TAB_QA = 3;
	private static final int TAB_GIFT = 4;
	/**
	 * Target chosen by the latest with* call; it stays null if none was called, and showOnUiThread
	 * then falls back to the web dialog or the download prompt.
	 */
	private Intent intent;
	/**
	 * Default download prompt for builders that do not set their own text.
	 */
	private String messageText = ResourceUtils.getString3(
			ResourceUtils.getStringId("m4399_ope_game_box_down_msg_ask"));

	/**
	 * Checks whether the given action resolves inside the GameBox package.
	 */
	public static boolean isGameBoxInstalled(String action) {
		return PackageUtils.canResolveActionInPackage(action, "com.m4399.gamecenter");
	}

	/**
	 * The forum-source extra is added only when from is non-empty.
	 */
	private Intent buildPostDetailIntent(int postId, int forumsId, String from) {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.putExtra("routerUrl", "gamehub/post_detail");
		intent.putExtra("intent.extra.gamehub.post.id", postId);
		intent.putExtra("intent.extra.gamehub.forums.id", forumsId);
		if (StringUtils.isAllNotEmpty(from)) {
			intent.putExtra("intent.extra.gamehub.forum.from", from);
		}

		return intent;
	}

	private Intent buildTabIntent(int tabIndex) {
		// Opens the detail page of this game's own box id at the given tab index.
		return buildGameDetailIntent(tabIndex, provider().getConfig().gamebox.boxId);
	}

	private Intent buildGameDetailIntent(int tabIndex, int gameId) {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.putExtra("routerUrl", "gamedetail/activity");
		intent.putExtra("game_id", gameId);
		intent.putExtra("com.m4399.gamecenter.tab.current.item", tabIndex);
		return intent;
	}

	@NonNull
	private Intent buildDetailIntent(@NonNull String gameId) {
		// Unlike the router intents, this sends the game id as a String under its own action.
		Intent intent = new Intent(ACTION_GAME_DETAILS);
		intent.putExtra("game_id", gameId);
		intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());

		return intent;
	}

	private Intent buildActivityDetailIntent(int activityId, String url) {
		// The url is URL-encoded so it can go inside the query string; for example, "a b" becomes
		// "a+b".
		String uri = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
				activityId, URLEncoder.encode(url));
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@NonNull
	private Intent buildGiftDetailIntent(int giftId) {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.putExtra("routerUrl", "gift/detail");
		intent.putExtra("intent.extra.gift.id", giftId);

		return intent;
	}

	@NonNull
	private Intent buildViewUrlIntent(@NonNull String url) {
		// No package is set, so any app that handles ACTION_VIEW for the url can resolve it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));

		return intent;
	}

	/**
	 * Carries the user's uid and access token along with the image path, restricted to the GameBox
	 * package.
	 */
	private Intent buildZonePublishIntent(String imagePath) {

		final Intent intent = new Intent(ACTION_ZONE_PUBLISH);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("game_id", provider().getConfig().gamebox.boxId);
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
		intent.putExtra("share_img_path", imagePath);
		return intent;
	}

	private Intent buildForumsDetailIntent() {
		Intent intent = new Intent(ACTION_FORUMS_DETAILS);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("circle_id", provider().getConfig().gamebox.circleId);
		intent.putExtra("forums_id", provider().getConfig().gamebox.forumsId);
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("game_id", provider().getConfig().gamebox.boxId);
		intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		return intent;
	}

	private Intent buildZoneTopicIntent() {
		Intent intent = new Intent(ACTION_ZONE_TOPIC);
		intent.putExtra("game_id", provider().getConfig().gamebox.boxId);
		return intent;
	}

	/**
	 * Sends the given action with the shared identity extras (client, game, uid, token and
	 * device); withGift supplies the action.
	 */
	private Intent buildRouterIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		intent.putExtra("game_id", provider().getConfig().gamebox.boxId);
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
		return intent;
	}

	private Intent buildCouponIntent(String couponId) {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("routerUrl", "coupon/center");
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		intent.putExtra("game_id", provider().getConfig().gamebox.boxId);
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("device_id", OperateSession.getInstance().getDeviceModel());
		intent.putExtra("coupon_id", couponId);
		return intent;
	}

	/**
	 * A toolId of -1 and a null title mean that the matching extra is left out.
	 */
	private Intent buildToolWebviewIntent(int toolId, String title, String url) {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("routerUrl", "game/tool/webview");
		if (toolId != -1) {
			intent.putExtra("intent.extra.game.tool.id", toolId);
		}
		if (title != null) {
			intent.putExtra("intent.extra.webview.title", title);
		}
		intent.putExtra("intent.extra.webview.url", url);

		return intent;
	}

	/**
	 * The try covers only the circleId read; a failure there is printed, and the forum id and
	 * other extras are still added.
	 */
	private Intent buildPostPublishIntent() {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("routerUrl", "gamehub/post_publish");
		try {
			intent.putExtra("intent.extra.gamehub.id", provider().getConfig().gamebox.circleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("intent.extra.game.forums.id", provider().getConfig().gamebox.forumsId);
		intent.putExtra("intent.extra.is.selected.qa", true);
		intent.putExtra("intent.extra.gamehub.publish.from", 3);

		return intent;
	}

	private Intent buildVipIntent() {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("routerUrl", "box/vip");
		intent.putExtra("intent.from", "game_sdk");
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		return intent;
	}

	private Intent buildCreatorCenterIntent() {
		Intent intent = new Intent(ACTION_ROUTER);
		intent.setPackage("com.m4399.gamecenter");
		intent.putExtra("routerUrl", "creator/center");
		intent.putExtra("intent.from", "game_sdk");
		intent.putExtra("access_token", provider().getUserModel().accessToken);
		intent.putExtra("uid", provider().getUserModel().uid);
		intent.putExtra("client_id", provider().getConfig().basic.clientId);
		return intent;
	}

	/**
	 * Wraps the configured game name in corner brackets inside a green font tag and inserts it
	 * into the string resource resId.
	 */
	private String formatTitle(int resId) {
		String title = "<font color='#54ba3d'>\u300c"
				+ provider().getConfig().basic.gameName
				+ "\u300d</font>";

		return ResourceUtils.getFormattedString(resId, title);
	}

	private OperateSession provider() {
		return OperateSession.getInstance();
	}

	/**
	 * Sets the title, the prompt and the intent, so all three fallback paths have matching text.
	 */
	public GameBoxLauncher withForum() {
		dialogTitle = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_game_forum"));
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
		intent = buildForumsDetailIntent();
		return this;
	}

	public GameBoxLauncher withForumPost(int postId, int forumsId, String from) {
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
		intent = buildPostDetailIntent(postId, forumsId, from);
		return this;
	}

	/**
	 * action must be non-null; the toast for a GAME_DETAILS action does not stop the builder,
	 * which still targets that action.
	 */
	public GameBoxLauncher withGift(String action) {
		if (action.contains("GAME_DETAILS")) {
			ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_game_box_no_gift"));
		}

		dialogTitle = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_gift"));
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_gift_bag_msg"));
		intent = buildRouterIntent(action);
		return this;
	}

	public GameBoxLauncher withWebsite() {
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_website_msg"));
		intent = buildTabIntent(TAB_HOME);
		return this;
	}

	public GameBoxLauncher withGameDetailTab(int gameId) {
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_website_msg"));
		// Tab 0 is the same index as TAB_HOME, applied to a caller-given game id instead of this
		// game's box id.
		intent = buildGameDetailIntent(0, gameId);
		return this;
	}

	public GameBoxLauncher withGiftBag() {
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_gift_bag_msg"));
		intent = buildTabIntent(TAB_GIFT);
		return this;
	}

	public GameBoxLauncher withGameDetail() {
		// Converts the configured box id to a String to fit buildDetailIntent.
		intent = buildDetailIntent(String.valueOf(provider().getConfig().gamebox.boxId));
		return this;
	}

	public GameBoxLauncher withActivityDetail(int activityId, String url) {
		intent = buildActivityDetailIntent(activityId, url);
		return this;
	}

	@NonNull
	public GameBoxLauncher withGiftDetail(int giftId) {
		intent = buildGiftDetailIntent(giftId);
		return this;
	}

	public GameBoxLauncher withStrategy() {
		dialogTitle = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_strategy"));
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_user_raiders_msg"));

		intent = buildTabIntent(TAB_STRATEGY);
		return this;
	}

	public GameBoxLauncher withCommunityTab() {
		intent = buildTabIntent(TAB_QA);
		return this;
	}

	public GameBoxLauncher withZoneTopic() {
		messageText = formatTitle(ResourceUtils.getStringId("m4399_ope_game_box_game_forum_msg"));
		intent = buildZoneTopicIntent();

		return this;
	}

	public GameBoxLauncher withZonePublish(String imagePath) {
		intent = buildZonePublishIntent(imagePath);
		return this;
	}

	public GameBoxLauncher withCoupon(String couponId) {
		intent = buildCouponIntent(couponId);
		messageText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_coupon_tip"));
		return this;
	}

	/**
	 * Used only on the fallback path, when the intent cannot be resolved and htmlUrl is non-empty.
	 */
	private CharSequence dialogTitle;
	private String htmlUrl;
	private boolean useOrientation;
	private boolean isToolWebview;

	public GameBoxLauncher withTitle(CharSequence title) {
		dialogTitle = title;
		return this;
	}

	public GameBoxLauncher withHtmlUrl(String url) {
		htmlUrl = url;
		return this;
	}

	/**
	 * Chooses the orientation-aware web dialog over the plain full-screen dialog; withToolWebview
	 * still takes precedence.
	 */
	public GameBoxLauncher withFullScreen(boolean preferLandscape) {
		useOrientation = preferLandscape;
		return this;
	}

	/**
	 * Replaces any intent and text set by earlier with* calls with GameBox's launcher intent and
	 * an empty-description prompt, then shows right away.
	 */
	public void launch(final Activity activity) {
		messageText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_empty_description"));
		intent = activity.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");

		showOnUiThread(activity);
	}

	public GameBoxLauncher withToolWebview(int toolId, String title, String url) {
		isToolWebview = true;
		intent = buildToolWebviewIntent(toolId, title, url);
		return this;
	}

	public GameBoxLauncher withQa() {
		intent = buildPostPublishIntent();
		messageText = ResourceUtils.getString3(ResourceUtils.getStringId("m4399_ope_game_box_qa"));
		return this;
	}

	@NonNull
	public GameBoxLauncher withUrl(@NonNull String url) {
		intent = buildViewUrlIntent(url);
		return this;
	}

	public GameBoxLauncher withVip() {
		intent = buildVipIntent();
		return this;
	}

	public GameBoxLauncher withCreatorCenter() {
		intent = buildCreatorCenterIntent();
		return this;
	}

	/**
	 * Called after a successful start with false, or after the web dialog with true; it is not
	 * called when the download prompt is shown.
	 */
	protected void onResultHandled(boolean resultViaBrowser) {
	}

	/**
	 * Runs on the UI thread because every path may start an activity or show a dialog or toast.
	 */
	public void showOnUiThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checks that the intent resolves before starting it, so a missing app leads to
				// the fallbacks instead of an exception.
				if (intent != null && PackageUtils.canResolve(intent)) {
					startGameBox(activity);
					onResultHandled(false);
				} else if (!TextUtils.isEmpty(htmlUrl)) {
					// The tool-webview flag wins over useOrientation; each uses a different
					// orientation key.
					if (isToolWebview)
						HtmlOrientation.showDialog(activity, dialogTitle, htmlUrl, "toolHtmlDialogOrientation");
					else if (useOrientation) {
						HtmlOrientation.showDialog(activity, dialogTitle, htmlUrl,"htmlDialogOrientation");
					} else {
						new HtmlFullScreenDialog(activity, htmlUrl, new AbsDialog.Params().setTitle2(dialogTitle)).show();
					}
					onResultHandled(true);
				} else {
					// Last resort: asks the user to download GameBox, using the text from the
					// builder, the default text, or the text launch() set.
					DownloadHelper.downloadGame(activity, messageText, false);
				}
			}

		});
	}

	/**
	 * Requires a non-null intent; showOnUiThread calls it only after checking that the intent
	 * resolves.
	 */
	public void startGameBox(Activity activity) {
		// Only the extra keys are logged, the values may contain the access token
		Logger.debugFormat("Use GameBox Intent, action=[%s], extra=[%s]",
				intent.getAction(), intent.getExtras() == null ? null : intent.getExtras().keySet());

		try {
			// A dead activity cannot start another activity, so the user gets an error toast
			// instead.
			if (PackageUtils.isActivityAlive(activity)) {
				activity.startActivity(intent);

				OperateSdk.Options options = OperateSdk.getOptions();
				activity.overridePendingTransition(options.enterAnim, options.exitAnim);
			} else {
				ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_game_box_start_error"));
				Logger.debug("page error, retry later");
			}
		} catch (Exception e) {
			ActivityUtils.showToastRes(ResourceUtils.getStringId("m4399_ope_game_box_start_error"));
			e.printStackTrace();
			new ErrorReporter()
					.setAction("operate.gamebox.launch_app")
					.setIntent(intent)
					.setThrowable(e)
					.setEntry(activity.getClass().getSimpleName())
					.report();
		}
	}
}
