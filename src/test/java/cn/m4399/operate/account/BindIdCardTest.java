/*
 * Checks real-name verification from the account settings. startWithUserCenter switches "assist"
 * on for the demo game, and openSettings opens the user centre page and calls its settingClick
 * bridge method to reach the settings dialog. settingRow reads a row's status text. The test
 * clicks the first row, builds the OperateActivity that click started, posts a name and ID number
 * to its WebView's URL, and sends the page's success message to the fragment. The activity
 * finishes, the ID card state reaches 3, and the row on the same dialog reads verified.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BindIdCardTest {

    /** Opens the account settings from the user centre, as its page does. */
    static Dialog openSettings(HostGameActivity game) throws Exception {
        OperateApi.openUserCenter(game);
        // The page dialog appears later; waiting keeps callPage from being handed null.
        ExampleGame.runUntil(() -> AccountExample.pageDialog() != null, 10000);
        // Calls the page's opeNativeApi interface directly, passing false as settingClick's single
        // boolean argument.
        AccountExample.callPage(AccountExample.pageDialog(), "opeNativeApi", "settingClick", new Class<?>[]{boolean.class}, false);
        // A settings list with at least one row marks the settings dialog as shown.
        ExampleGame.runUntil(() -> settingRow(ShadowDialog.getLatestDialog(), 0) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    static TextView settingRow(Dialog settings, int row) {
        // Any missing step (no dialog, no list, too few rows) yields null, so this can be polled
        // before the settings exist.
        ViewGroup list = settings == null ? null : settings.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_settings"));
        return list == null || list.getChildCount() <= row ? null
                : (TextView) list.getChildAt(row).findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_status"));
    }

    /** Starts the game with its user centre (the floating ball) switched on. */
    static HostGameActivity startWithUserCenter() throws Exception {
        ExampleGame.server = GameServer.start();
        // Added before the game starts, so the config it gets carries the assist switch.
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("assist");
        return ExampleGame.start();
    }

    @Test
    public void thePlayerVerifiesTheRealNameFromTheSettings() throws Exception {
        HostGameActivity game = startWithUserCenter();
        AccountExample.logIn(game, "player1", "pass1234");
        Dialog settings = openSettings(game);
        assertEquals("未认证", settingRow(settings, 0).getText().toString());

        ((ViewGroup) settings.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_settings"))).getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        // The short-circuit keeps the first intent found and stops polling, because
        // getNextStartedActivity removes each intent it returns.
        assertTrue(ExampleGame.runUntil(() -> started[0] != null || (started[0] = shadowOf(game).getNextStartedActivity()) != null, 10000));
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, started[0]).setup();
        NewBindIdCardFragment fragment = null;
        // Ends with the last fragment in the list, cast to NewBindIdCardFragment.
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
            fragment = (NewBindIdCardFragment) f;
        }
        WebView web = fragment.webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        String url = shadowOf(web).getLastLoadedUrl();

        JSONObject answer = AccountExample.post(url, "state=" + OperateApi.getCurrentUser().getState()
                + "&real_name=张三&id_number=11010519491231002X");
        assertEquals(200, answer.getInt("code"));
        // The success message a page script would send; handling it finishes the activity, as the
        // next line checks.
        fragment.send(new JSONObject().put("name", "sec:realname/ok").put("params", new JSONObject().put("ok", "1")).toString());
        assertTrue(page.get().isFinishing());
        // Runs the rest of the activity's lifecycle so its teardown happens before the state
        // checks.
        page.pause().stop().destroy();

        assertTrue(ExampleGame.runUntil(() -> OperateApi.getCurrentUser().getIdCardState() == 3, 10000));
        // settingRow is read again on each poll, since the same dialog's row updates in place.
        assertTrue(ExampleGame.runUntil(() -> "已认证".equals(settingRow(settings, 0).getText().toString()), 10000));
    }
}
