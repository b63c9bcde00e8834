package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {

    /** What the game's listener heard. */
    static class State {
        volatile int state = -1;
        volatile String data;
    }

    /** The newest dialog on screen that shows a web page. */
    static Dialog pageDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(ResourceUtils.getIdByName("m4399_native_webview")) != null) {
                return d;
            }
        }
        return null;
    }

    /** The page a dialog shows: its address, and a call of one of its SDK interfaces. */
    static String pageOf(Dialog dialog) {
        WebView web = dialog.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        return Shadows.shadowOf(web).getLastLoadedUrl();
    }

    static Object callPage(Dialog dialog, String bridge, String method, Class<?>[] types, Object... args) throws Exception {
        WebView web = dialog.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        Object target = Shadows.shadowOf(web).getJavascriptInterface(bridge);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Test
    public void thePlayerBindsAPhoneAndTheGameHearsItsState() throws Exception {
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player1", "pass1234");

        State bound = new State();
        OperateApi.bindPhone(game, (state, data) -> {
            bound.state = state;
            bound.data = data;
        });
        assertTrue(ExampleGame.runUntil(() -> pageDialog() != null, 10000));
        Dialog page = pageDialog();

        JSONObject answer = AccountExample.post(pageOf(page), "state=" + OperateApi.getCurrentUser().getState() + "&phone=13812345678");
        assertEquals(200, answer.getInt("code"));
        callPage(page, "bindPhoneCallback", "onResult", new Class<?>[]{int.class, String.class}, 2, answer.getString("message"));

        assertFalse(page.isShowing());
        assertTrue(ExampleGame.runUntil(() -> bound.state != -1, 10000));
        assertEquals(2, bound.state);
        assertEquals("138****5678", bound.data);

        State asked = new State();
        OperateApi.bindPhoneState((state, data) -> asked.state = state);
        assertTrue(ExampleGame.runUntil(() -> asked.state != -1, 10000));
        assertEquals(2, asked.state);
    }
}
