package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptchaVerifyTest {

    /** The page the verify dialog shows, as its server gives it. */
    static JSONObject page(Dialog verify) throws Exception {
        // Reads the whole body. Its result holds what the page shows the player, such as the text
        // or the points.
        try (Scanner in = new Scanner(new URL(AccountExample.pageUrl(verify)).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result");
        }
    }

    /** The page hands its answer, with its captcha id, to the SDK's page interface. */
    static void send(Dialog verify, JSONObject answer) throws Exception {
        String page = AccountExample.pageUrl(verify);
        // The captcha id is everything after the first '=' of the page URL, so the id must be the
        // URL's only query value. For example, a URL ending "?id=abc" gives "abc".
        AccountExample.callPage(verify, "captchaCallback", "onResult", new Class<?>[]{String.class},
                answer.put("captcha_id", page.substring(page.indexOf('=') + 1)).toString());
    }

    /** The captcha page: shows the text to type, and hands the answer to the SDK's page interface. */
    static void answer(Dialog captcha, boolean right) throws Exception {
        String text = page(captcha).getString("text");
        // A wrong answer appends an x, so it never matches the text.
        send(captcha, new JSONObject().put("captcha_code", right ? text : text + "x"));
    }

    /** Logs the account in from the login page and waits for the verify page its guard asks for. */
    static Dialog verify(HostGameActivity game, AccountExample.LoginListener login, String name, String password) throws Exception {
        OperateApi.login(game, login);
        AccountExample.submit(AccountExample.openLoginPage(), name, password);
        assertTrue(ExampleGame.runUntil(() -> AccountExample.pageDialog() != null, 10000));
        return AccountExample.pageDialog();
    }

    @Test
    public void guardedAccountsLogInOnceTheirVerifyIsPassed() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.LoginListener login = new AccountExample.LoginListener();
        Dialog first = verify(game, login, "guarded", "guard1234");
        answer(first, false);
        // A wrong answer is asked again, with a new captcha.
        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        // The retry comes in a new dialog, not the first one reused.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        answer(ShadowDialog.getLatestDialog(), true);
        assertTrue(ExampleGame.runUntil(() -> login.finished, 10000));
        assertTrue(login.success);
        assertEquals("1003", OperateApi.getCurrentUser().getUid());

        // The click captcha: its points are clicked in order.
        OperateApi.logout();
        // A fresh listener for each login, so one login's result cannot pass for the next.
        AccountExample.LoginListener click = new AccountExample.LoginListener();
        Dialog points = verify(game, click, "clickguard", "click1234");
        // The points are sent back exactly as the page gives them, in the same order.
        send(points, new JSONObject().put("points", page(points).getString("points")));
        assertTrue(ExampleGame.runUntil(() -> click.finished, 10000));
        assertEquals("1005", click.user.getUid());

        // The anti-fraud captcha: answered with the test group the server gave.
        OperateApi.logout();
        AccountExample.LoginListener risky = new AccountExample.LoginListener();
        answer(verify(game, risky, "riskguard", "risk1234"), true);
        assertTrue(ExampleGame.runUntil(() -> risky.finished, 10000));
        assertEquals("1006", risky.user.getUid());
    }
}
