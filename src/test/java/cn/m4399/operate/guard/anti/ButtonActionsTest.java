/*
 * Drives one anti-addiction guard through a parsed popup config and clicks the buttons in turn.
 * POPUPS holds a first popup that opens the tip popup by key or closes. The tip goes back or opens
 * real-name verification, and the alone and quit popups check going back with nothing before and
 * logging out. click presses a view and then advances by one, so each dialog change has happened
 * before the next assertion.
 */
package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.PopConfig;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.provider.OperateSession;
import game.AntiExample;
import game.ExampleGame;
import standin.State;

/**
 * The buttons of the anti-addiction popups do what their action names: open the popup a key
 * names, go back to the popup before, open real-name verification, ask the server again and
 * close, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionsTest {

    /**
     * Each button list puts its first entry on the negative side and its second on the positive,
     * as the clicks below show.
     */
    static final String POPUPS = "{\"pop_config\":[{\"type\":1,\"id\":\"one\",\"title\":\"防沉迷提示\",\"tips\":\"内容\","
            + "\"buttons\":[{\"action\":\"new_popups\",\"text\":\"下一步\",\"next_key\":\"tip\"},{\"action\":\"exit_popup\",\"text\":\"知道了\"}]}],"
            + "\"other_popups\":{\"tip\":{\"type\":1,\"title\":\"提示\",\"funcname\":\"请完善实名信息\","
            + "\"buttons\":[{\"action\":\"pop_back\",\"text\":\"返回\"},{\"action\":\"wssfxx\",\"text\":\"去实名\"}]},"
            + "\"alone\":{\"type\":5,\"title\":\"提示\",\"buttons\":[{\"action\":\"pop_back\",\"text\":\"返回\"}]},"
            + "\"quit\":{\"type\":5,\"title\":\"提示\",\"buttons\":[{\"action\":\"exit_game\",\"text\":\"退出登录\"}]}}}";

    @Test
    public void eachButtonDoesWhatItsActionNames() throws Exception {
        ExampleGame.start();
        State state = ExampleGame.server.state;
        state.idNumbers.put("1001", AntiExample.ADULT_ID);
        TestSetup.logIn("1001");
        AntiGuard guard = OperateSession.getInstance().getAntiCheat();
        PopConfig config = new PopConfig();
        config.parse(new JSONObject(POPUPS));

        // The first popup goes in with the map of other popups, so next_key and pop_back can find
        // theirs.
        guard.dispatchEvent(config.popupOne, config.otherPopups);
        Dialog first = AntiExample.waitForDialog("m4399_ope_id_mhs");
        click(first, "m4399_id_tv_negative");
        Dialog tip = AntiExample.waitForDialog("m4399_ope_id_atv_destroy");
        assertTrue(tip instanceof AntiTipDialog);
        assertFalse(first.isShowing());

        click(tip, "m4399_id_tv_negative");
        assertFalse(tip.isShowing());
        // Going back closes the tip and shows the same first dialog again instead of opening a new
        // one.
        assertTrue(first.isShowing());

        click(first, "m4399_id_tv_negative");
        // The second button of the tip, wssfxx, opens the guest real-name dialog.
        click(AntiExample.waitForDialog("m4399_ope_id_atv_destroy"), "m4399_id_tv_positive");
        assertTrue(AntiExample.waitForDialog("m4399_ope_id_edt_name") instanceof GuestAuthDialog);

        guard.dispatchEvent(config.popupOne, config.otherPopups);
        Dialog again = AntiExample.waitForDialog("m4399_ope_id_mhs");
        click(again, "m4399_id_tv_positive");
        // Closing asks the server again, so play time is recorded for the user.
        assertTrue(AntiExample.playUntil(() -> !again.isShowing()));
        assertTrue(AntiExample.playSeconds(state, "1001") > 0);

        // A popup shown alone has no popup before it: going back just closes it.
        guard.dispatchEvent((cn.m4399.operate.PopupNotice) config.otherPopups.get("alone"), config.otherPopups);
        Dialog alone = AntiExample.waitForDialog("m4399_ope_id_mhs");
        click(alone, "m4399_id_tv_negative");
        assertFalse(alone.isShowing());

        // exit_game is the only button of quit and sits on the negative side.
        guard.dispatchEvent((cn.m4399.operate.PopupNotice) config.otherPopups.get("quit"), config.otherPopups);
        click(AntiExample.waitForDialog("m4399_ope_id_mhs"), "m4399_id_tv_negative");
        assertFalse(OperateApi.isLoggedIn());
    }

    static void click(Dialog dialog, String id) {
        AntiExample.view(dialog, id).performClick();
        // Advancing lets posted dialog work run before the test looks at the dialogs.
        AntiExample.advance(1);
    }
}
