package cn.m4399.operate.guard.anti;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManagerGlobal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.PopConfig;
import cn.m4399.operate.TestSetup;
import cn.m4399.operate.provider.OperateSession;
import game.AntiExample;
import game.ExampleGame;

/**
 * Each popup type of a heartbeat answer opens its own screen; the countdown popup hands over to
 * the popup its key names when its time is up.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupDispatchTest {

    /**
     * Type 2 fills %d in its close text and lasts 5 s. Type 5 hands over to the "tip" entry of
     * other_popups after 3 s.
     */
    static final String POPUPS = "{\"pop_config\":["
            + "{\"type\":1,\"id\":\"one\",\"title\":\"防沉迷提示\",\"tips\":\"内容\"},"
            + "{\"type\":2,\"id\":\"two\",\"content\":\"还剩5分钟\",\"negative_text\":\"关闭(%d)\",\"duration\":5},"
            + "{\"type\":3,\"id\":\"three\",\"title\":\"实名认证\",\"name_label\":\"姓名\",\"identify_label\":\"身份证号\"},"
            + "{\"type\":4,\"id\":\"four\",\"title\":\"人工核实\",\"review\":{\"text\":\"前往核实\"}},"
            + "{\"type\":5,\"content\":\"核实中\",\"popup_id\":\"tip\",\"last\":3}],"
            + "\"other_popups\":{\"tip\":{\"type\":1,\"title\":\"提示\",\"funcname\":\"请完善实名信息\"}}}";

    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        ExampleGame.start();
        TestSetup.logIn("1001");
        AntiGuard guard = OperateSession.getInstance().getAntiCheat();
        PopConfig config = new PopConfig();
        config.parse(new JSONObject(POPUPS));

        guard.dispatchEvent(config.popupOne, config.otherPopups);
        assertTrue(showing(AgaDialog.class));
        guard.dispatchEvent(config.popupThree, config.otherPopups);
        assertTrue(showing(GuestAuthDialog.class));
        guard.dispatchEvent(config.popupFour, config.otherPopups);
        assertTrue(showing(AuthManualCheckDialog.class));
        guard.dispatchEvent(config.popupTwo, config.otherPopups);
        // Type 2 shows as a banner window, not a dialog.
        assertTrue(bubbleShown());

        guard.dispatchEvent(config.popupFive, config.otherPopups);
        assertTrue(showing(CountdownProgressDialog.class));
        // The countdown's time machine counts wall-clock seconds.
        for (int i = 0; i < 5 && !showing(AntiTipDialog.class); i++) {
            Thread.sleep(1000);
            AntiExample.advance(1);
        }
        assertTrue(showing(AntiTipDialog.class));
    }

    /** Whether a dialog of the type shows (the floating ball may open its own over it). */
    static boolean showing(Class<? extends Dialog> type) {
        // Lets pending work on the main looper run before the dialogs are read.
        ExampleGame.runUntil(() -> true, 0);
        // Every shown dialog is scanned, not just the latest, since the floating ball may be on
        // top.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** A banner window the bubble added over the game. */
    static boolean bubbleShown() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            // Banner windows are recognised by the prefix of their root name.
            if (name.startsWith("BannerNotification:")) {
                return true;
            }
        }
        return false;
    }
}
