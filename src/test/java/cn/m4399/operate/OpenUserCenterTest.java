/*
 * Checks OperateApi.openUserCenter for a logged-in player: it shows a UserCenterDialog whose web
 * view loads the server's user-centre page with the game key. The test then calls the page's
 * JavaScript interface directly: the user JSON carries uid and state, hidePlaceholder hides the
 * placeholder, settingClick opens a PersonalSettingDialog and hideWindow closes the user centre.
 */
package cn.m4399.operate;

import static cn.m4399.operate.FloatingBallTest.idle;
import static cn.m4399.operate.FloatingBallTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.PersonalSettingDialog;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenUserCenterTest {

    @Test
    public void openUserCenterOpensTheBallsUserCentreWhosePageTalksToTheSdk() throws Exception {
        HostGameActivity game = FloatingBallTest.start();
        logIn("4001");
        idle(500);

        OperateApi.openUserCenter(game);
        UserCenterDialog center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(center.isShowing());
        WebView page = center.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        String url = ExampleGame.server.baseUrl() + "/ucenter/index.html?key=" + HostGameActivity.GAME_KEY;
        // Robolectric's shadow records the last URL the web view was asked to load.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The page as the browser would load it: it reads the user through opeNativeApi.
        try (InputStream in = new URL(url).openStream()) {
            // Fetching the same URL checks that the served page uses the interface name registered
            // below.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("opeNativeApi"));
        }
        // The shadow returns the object added under that name, so its methods can be called as the
        // page would call them.
        UserCenterJsInterface api = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        JSONObject user = new JSONObject(api.user());
        assertEquals("4001", user.getString("uid"));
        assertEquals("state-4001", user.getString("state"));
        api.hidePlaceholder();
        assertEquals(View.GONE, center.findViewById(ResourceUtils.getIdByName("m4399_ope_id_placeholder_parent")).getVisibility());

        // Its settings open the account settings; closing the window closes the user centre.
        api.settingClick(false);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PersonalSettingDialog);
        api.hideWindow();
        // A short idle lets the queued close run before the dialog is checked.
        idle(100);
        assertFalse(center.isShowing());
    }
}
