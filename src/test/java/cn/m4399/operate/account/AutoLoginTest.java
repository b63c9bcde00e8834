/*
 * Checks that a user saved by an earlier run is logged in when the game starts. storeLoggedInUser
 * logs in on the test server's OAuth page and follows the redirect to the server's callback to get
 * the user JSON. It then writes the serialized UserModel and the current agreement version into
 * the SDK's shared preferences. AgreementVersionTest reuses it to set up a saved login.
 */
package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.provider.UserModel;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;
import standin.AccountEndpoints;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    /** A previous run: the player logged in on the server and the SDK stored the user, as it does. */
    static void storeLoggedInUser(String name, String password) throws Exception {
        JSONObject page = AccountExample.post(ExampleGame.server.baseUrl() + "/openapi/oauth-page.html",
                "username=" + name + "&password=" + password);
        // The redirect points at the SDK's callback URL; swapping that prefix for the server's
        // callback path makes the same query reachable over HTTP.
        String callback = page.getJSONObject("result").getString("redirect")
                .replace(AccountEndpoints.CALLBACK_URL, ExampleGame.server.baseUrl() + "/openapi/oauth-callback.html");
        HttpURLConnection conn = (HttpURLConnection) new URL(callback).openConnection();
        UserModel user = new UserModel();
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as one token.
            user.parse(new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("result"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(user);
        }
        // The server's current agreement version is stored too, so no newer agreement is pending
        // at init; commit() writes synchronously, so the values exist before the game starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("m4399_ope_preferences", Context.MODE_PRIVATE).edit()
                .putString("cn_m4399_operate_provider_UserModel",
                        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE))
                .putString("key_auth_agreement_protocol", ExampleGame.server.state.agreementVersion)
                .commit();
    }

    @Test
    public void theStoredUserIsLoggedInAtInit() throws Exception {
        ExampleGame.server = GameServer.start();
        storeLoggedInUser("player2", "pass5678");

        HostGameActivity game = ExampleGame.start();

        // player2 is uid 1002 on the test server, so the game's own user field received the
        // restored user.
        assertEquals("1002", game.user.getUid());
        assertTrue(OperateApi.isLoggedIn());
        assertEquals("player2", OperateApi.getCurrentUser().getName());
    }
}
