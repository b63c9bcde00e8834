package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.provider.UserModel;

/**
 * What the tests of the feature screens set up: a logged-in player (the session as a finished
 * login leaves it) and the apps installed on the device.
 */
public class TestSetup {

    /**
     * Sets the user as a finished login leaves it, without any server call. The name, state and
     * token come from the uid, so uid "1" gives "player1", "state-1" and "token-1".
     */
    public static UserModel logIn(String uid) throws JSONException {
        UserModel user = new UserModel();
        user.parse(new JSONObject().put("uid", uid).put("username", "player" + uid)
                .put("state", "state-" + uid).put("access_token", "token-" + uid));
        OperateSession.getInstance().setUser(user);
        return user;
    }

    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "7.0.0";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Installs the game box with a page for each action. */
    public static void installGameBox(String... actions) {
        install("com.m4399.gamecenter");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName page = new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.Page");
        // The page must exist before filters can be added to it. Every action then resolves to
        // this one page; with no actions it resolves none.
        pm.addActivityIfNotPresent(page);
        for (String action : actions) {
            IntentFilter filter = new IntentFilter(action);
            // Implicit intents started with startActivity only resolve to filters with the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(page, filter);
        }
    }
}
