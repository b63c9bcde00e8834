/*
 * Holds what the pad purchase check shares: the result and request codes, the minimum game box
 * versions, the game's package name and the callback for a confirmed purchase. loadGamePackageName
 * must run before check, because checking is enabled only when a package name is set and the
 * session config's switch is on; otherwise check reports success at once. When enabled, check
 * stores the callback and opens CheckFragment inside an OperateActivity. The other helpers build
 * intents that open the game box check, a website, the game box login and the game's detail page.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;

public class GamePaidChecker {
    static final int RESULT_NOT_LOGGED_IN = 1;
    static final int RESULT_NOT_PURCHASED = 2;
    static final int RESULT_PURCHASED = 3;
    static final int RESULT_PENDING = 4;
    static final int RESULT_NONE = -1;
    static final int REQUEST_CODE_CHECK = 2;

    static final String MIN_GAME_BOX_VERSION = "3.8.1";
    // Game box versions from this one accept an orientation extra
    static final String MIN_ORIENTATION_VERSION = "6.3.0.37";

    static String gamePackageName;
    /**
     * Only one callback is kept, so a second check replaces the first. VerifyDoneRunnable calls
     * whichever callback is stored.
     */
    static ResultCallback<Void> callback;

    public static void loadGamePackageName(Activity activity) {
        // Falls back to the host activity's own package name when no name has been saved.
        gamePackageName = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("game_package_name_key", activity.getPackageName());
    }

    public static boolean isCheckEnabled() {
        return gamePackageName != null
                && OperateSession.getInstance().getConfig().fufei.switched;
    }

    public static void check(Activity activity, ResultCallback<Void> cb) {
        if (isCheckEnabled()) {
            callback = cb;
            AbsActivity.builder(activity, OperateActivity.class)
                    .withFragment(CheckFragment.class)
                    .start();
        } else {
            cb.onResult(AlResult.OK);
        }
    }

    /**
     * Asks the game box whether the game was paid; the answer arrives in onActivityResult.
     */
    static void startCheckActivity(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackageName);
        // The landscape extra is sent only in landscape configs and only to game boxes at or above
        // MIN_ORIENTATION_VERSION, compared with String.compareTo.
        if (!OperateCenter.getInstance().getConfig().isPortrait()
                && AppUtils.fetchGameCenterVersion().compareTo(MIN_ORIENTATION_VERSION) >= 0) {
            intent.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        fragment.startActivityForResult(intent, REQUEST_CODE_CHECK);
    }

    static void openWebsite(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://app.example/"));
        context.startActivity(intent);
    }

    static void openLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        // No action is set, so the intent is resolved from the m4399 scheme data alone.
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackageName));
        context.startActivity(intent);
    }
}
