package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.Scanner;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptchaVerifyTest {

    /** The captcha page: shows the text to type, and hands the answer to the SDK's page interface. */
    static void answer(Dialog captcha, boolean right) throws Exception {
        WebView web = captcha.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        String text;
        try (Scanner in = new Scanner(new URL(page).openStream(), "UTF-8")) {
            text = new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result").getString("text");
        }
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("captchaCallback");
        Method onResult = bridge.getClass().getMethod("onResult", String.class);
        onResult.setAccessible(true);
        onResult.invoke(bridge, new JSONObject().put("captcha_id", page.substring(page.indexOf('=') + 1))
                .put("captcha_code", right ? text : text + "x").toString());
    }

    @Test
    public void aGuardedAccountLogsInOnceItsCaptchaIsSolved() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.LoginListener login = new AccountExample.LoginListener();
        OperateApi.login(game, login);
        AccountExample.submit(AccountExample.openLoginPage(), "guarded", "guard1234");

        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog first = ShadowDialog.getLatestDialog();
        answer(first, false);
        // A wrong answer is asked again, with a new captcha.
        assertTrue(ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertNotSame(first, ShadowDialog.getLatestDialog());
        answer(ShadowDialog.getLatestDialog(), true);

        assertTrue(ExampleGame.runUntil(() -> login.finished, 10000));
        assertTrue(login.success);
        assertEquals("1003", OperateApi.getCurrentUser().getUid());
    }
}
