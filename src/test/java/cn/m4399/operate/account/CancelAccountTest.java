/*
 * Checks account cancellation. With the user centre on, player2 logs in and opens the settings,
 * whose last row is labelled for cancelling the account. Clicking it opens the cancel page, the
 * test posts the player's state to that page's URL, and it then calls the page's AppBridge.logout.
 * The SDK logs out, the game's user uid becomes empty, and the server then refuses player2's
 * password login.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class CancelAccountTest {

    @Test
    public void cancellingTheAccountFromTheSettingsLogsThePlayerOut() throws Exception {
        HostGameActivity game = BindIdCardTest.startWithUserCenter();
        AccountExample.logIn(game, "player2", "pass5678");
        Dialog settings = BindIdCardTest.openSettings(game);
        ViewGroup rows = settings.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_settings"));
        // Taken as the last row, so the check holds however many rows come before it.
        ViewGroup cancel = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("注销账号", ((TextView) cancel.findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_label"))).getText().toString());

        cancel.performClick();
        // Waits for the cancel page specifically, not for any page dialog.
        assertTrue(ExampleGame.runUntil(() -> AccountExample.pageDialog() != null
                && AccountExample.pageUrl(AccountExample.pageDialog()).endsWith("/cancel.html"), 10000));
        Dialog page = AccountExample.pageDialog();
        JSONObject answer = AccountExample.post(AccountExample.pageUrl(page), "state=" + OperateApi.getCurrentUser().getState());
        assertEquals(200, answer.getInt("code"));
        AccountExample.callPage(page, "AppBridge", "logout", new Class<?>[0]);

        assertTrue(ExampleGame.runUntil(() -> !OperateApi.isLoggedIn(), 5000));
        assertEquals("", game.user.getUid());
        // The login error for this account's old password shows the cancellation took effect on
        // the server.
        assertEquals("用户名或密码错误", AccountExample.post(ExampleGame.server.baseUrl() + "/openapi/oauth-page.html",
                "username=player2&password=pass5678").getString("message"));
    }
}
