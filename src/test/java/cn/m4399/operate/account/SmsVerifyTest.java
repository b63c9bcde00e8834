/*
 * Walks the login of a phone-guarded account through the SMS verify dialog. The steps are ordered.
 * The test logs in with the password and waits for the verify dialog, then checks that confirm
 * stays disabled until the phone has 11 digits and a code is typed. It gets a captcha error once,
 * then answers the picture captcha with the text the server stored. Finally it types the SMS code
 * the server recorded for the phone and confirms. Every step waits on ExampleGame.runUntil with a
 * time limit.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static game.AntiExample.view;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.OperateApi;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class SmsVerifyTest {
    /**
     * Eleven digits; dropping the first character gives the 10-digit phone that the confirm check
     * refuses.
     */
    private static final String PHONE = "13800001004";

    /**
     * True when a dialog other than the given one is the latest and is showing; with null it means
     * any showing dialog.
     */
    static boolean showing(Dialog dialog) {
        return ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void aPhoneGuardedAccountLogsInWithTheSmsCodeSentToItsPhone() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.LoginListener login = new AccountExample.LoginListener();
        OperateApi.login(game, login);
        AccountExample.submit(AccountExample.openLoginPage(), "phoneguard", "phone1234");
        // A loading dialog may show first: the verify dialog is the one with the phone field.
        assertTrue(ExampleGame.runUntil(() -> showing(null)
                && view(ShadowDialog.getLatestDialog(), "m4399_sms_verify_phone_number") != null, 10000));
        Dialog verify = ShadowDialog.getLatestDialog();

        // Confirming needs an 11-digit phone and a code.
        EditText phone = (EditText) view(verify, "m4399_sms_verify_phone_number");
        EditText code = (EditText) view(verify, "m4399_sms_verify_sms_code");
        // substring(1) leaves 10 digits, so confirm stays off even with a code typed.
        phone.setText(PHONE.substring(1));
        code.setText("123456");
        assertFalse(view(verify, "m4399_ope_sms_verify_confirm_btn").isEnabled());
        code.setText("");
        phone.setText(PHONE);
        assertFalse(view(verify, "m4399_ope_sms_verify_confirm_btn").isEnabled());

        // A failed captcha request (an answer that is no JSON) shows its error; the next click goes on.
        boolean[] broken = {true};
        // The one-element flag lets the test turn the bad answer off without registering the path
        // again.
        ExampleGame.server.register("/openapiv2/oauth-captcha.html", r -> broken[0] ? "<html>busy</html>" : null);
        view(verify, "m4399_sms_verify_code_btn").performClick();
        assertTrue(ExampleGame.runUntil(() -> "数据解析出错，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 10000));
        broken[0] = false;

        // The phone is accepted, then a picture captcha is asked before the SMS goes out.
        view(verify, "m4399_sms_verify_code_btn").performClick();
        assertTrue(ExampleGame.runUntil(() -> showing(verify) && !ExampleGame.server.state.captchas.isEmpty(), 10000));
        Dialog captcha = ShadowDialog.getLatestDialog();
        // The server holds the text as soon as it answers; the dialog has its id once the picture shows.
        assertTrue(ExampleGame.runUntil(() -> ((ImageView) view(captcha, "m4399_ope_id_iv_captcha")).getDrawable() != null, 5000));
        // With one captcha issued, the first value of the map is its text.
        String text = ExampleGame.server.state.captchas.values().iterator().next();
        ((EditText) view(captcha, "m4399_ope_id_et_captcha")).setText(text);
        view(captcha, "m4399_id_tv_positive").performClick();
        assertTrue(ExampleGame.runUntil(() -> ExampleGame.server.state.smsCodes.containsKey(PHONE), 10000));
        // The result is not asserted; what must hold once the SMS is sent is the countdown check
        // below.
        ExampleGame.runUntil(() -> !captcha.isShowing(), 5000);
        assertEquals(View.VISIBLE, view(verify, "m4399_sms_verify_down_timer_text").getVisibility());

        code.setText(ExampleGame.server.state.smsCodes.get(PHONE));
        assertTrue(view(verify, "m4399_ope_sms_verify_confirm_btn").isEnabled());
        view(verify, "m4399_ope_sms_verify_confirm_btn").performClick();

        assertTrue(ExampleGame.runUntil(() -> login.finished, 10000));
        assertTrue(login.success);
        assertEquals("1004", OperateApi.getCurrentUser().getUid());
    }
}
