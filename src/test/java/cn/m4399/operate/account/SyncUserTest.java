/*
 * Logs in an account whose game user has not yet been synced. A confirm dialog shows the account's
 * nick, and confirming it completes the login with that nick as the current user's.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.AntiExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class SyncUserTest {

    @Test
    public void aGameUserNotYetSyncedLogsInWithTheAccountsNickOnceTheSyncIsConfirmed() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.LoginListener login = new AccountExample.LoginListener();
        OperateApi.login(game, login);
        AccountExample.submit(AccountExample.openLoginPage(), "syncer", "sync1234");

        // The sync dialog is found by the nick view it contains, not by its class.
        Dialog sync = AntiExample.waitForDialog("m4399_ope_id_tv_nick");
        assertEquals("昵称：同步玩家", ((TextView) AntiExample.view(sync, "m4399_ope_id_tv_nick")).getText().toString());
        // The positive button confirms the sync, and only after this click is the login waited
        // for.
        AntiExample.view(sync, "m4399_id_tv_positive").performClick();
        assertTrue(ExampleGame.runUntil(() -> login.finished, 10000));
        assertTrue(login.success);
        assertEquals("同步玩家", OperateApi.getCurrentUser().getNick());
    }
}
