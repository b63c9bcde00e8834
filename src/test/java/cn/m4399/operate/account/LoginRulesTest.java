/*
 * Checks login rules without the UI: how LoginManager maps a login flow's result code to what its
 * callback gets, and how OauthModel reads a server answer that asks for a verify step. It also
 * checks that AccountHistory keeps at most five distinct names, newest first. setUp initialises
 * OperateSdk with the test application before each test.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.OperateSdk;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Before
    public void setUp() {
        // Run before each test so LoginManager and AccountHistory work against an initialised SDK.
        OperateSdk.init(new OperateSdk.Options(RuntimeEnvironment.getApplication()));
    }

    /** The code and success the login caller gets for a result of the login flow. */
    private static AlResult<UserModel> delivered(int code, boolean success) throws Exception {
        final AlResult<?>[] got = new AlResult<?>[1];
        // loginCallback is private, so reflection installs a callback that captures the result;
        // deliverResult hands over its mapped result before got[0] is read.
        Field callback = LoginManager.class.getDeclaredField("loginCallback");
        callback.setAccessible(true);
        callback.set(LoginManager.getInstance(), (cn.m4399.operate.support.ResultCallback<UserModel>) r -> got[0] = r);
        LoginManager.getInstance().deliverResult(new AlResult<>(code, success, "", new UserModel()));
        // The cast is unchecked because got holds AlResult<?> while the callback is typed for
        // UserModel.
        @SuppressWarnings("unchecked") AlResult<UserModel> result = (AlResult<UserModel>) got[0];
        return result;
    }

    @Test
    public void oauthResultCodesReachTheCallerAsTheLoginContractSays() throws Exception {
        // Traced: 100 and 200 with success both come out as 16, 18 and 20 pass through unchanged,
        // 607 passes through but as a failure, and 184 becomes 25.
        assertEquals(16, delivered(100, true).code());
        assertEquals(16, delivered(200, true).code());
        assertEquals(18, delivered(18, false).code());
        assertEquals(20, delivered(20, true).code());
        // Continuing on another login page is never a finished login.
        assertEquals(607, delivered(607, true).code());
        assertFalse(delivered(607, true).success());
        assertEquals(25, delivered(184, false).code());

        // The server codes a login answer is read for: the user, a verify step, a sync, another page.
        OauthModel verify = new OauthModel();
        JSONObject body = new JSONObject().put("code", 101).put("message", "verify")
                .put("result", new JSONObject().put("type", 0).put("url", "https://captcha/click-get.html"));
        // Code 101 counts as success with HTTP 200, while 10201 is rejected below.
        assertTrue(verify.isSuccess(200, body));
        verify.parse(body.getJSONObject("result"));
        // A result with a type and url marks a verify step and carries no valid user.
        assertTrue(verify.needVerify());
        assertFalse(verify.userValid());
        assertFalse(new OauthModel().isSuccess(200, new JSONObject().put("code", 10201)));
    }

    @Test
    public void theHistoryKeepsTheFiveNewestNamesNewestFirst() {
        // "a" is saved twice, and the second save moves it up instead of adding a copy; when "f"
        // makes six names, "b", now the oldest, drops out.
        for (String name : new String[]{"a", "b", "a", "c", "d", "e", "f"}) {
            AccountHistory.saveAccount(name);
        }
        assertEquals("f,e,d,c,a", AccountHistory.loadAccounts());
    }
}
