/*
 * Picks its run from system properties. With game=pad, it starts HostGameActivity with "fufei"
 * switched on and prints the paid-check screen's step titles. Otherwise it starts
 * DujiaGameActivity, with activation taken from activation=on. If init finished, the module flags
 * are printed and both modules are launched with one printing listener. If not, the latest dialog
 * is taken to be the CD-key popup: a key is typed and submitted, and the run waits for the refusal
 * text. Both start methods create the shared ExampleGame.server only when it is still null.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResourceUtils;
import standin.Game;
import standin.GameServer;

/**
 * The dujia game, started through OperateFacade (with -Dactivation=on it must give a CD key, which
 * the server refuses), and with -Dgame=pad the host game whose paid check is switched on.
 */
public class FacadeExample {

    static void play() throws IOException {
        // The literal's equals keeps an unset property (null) from throwing.
        if ("pad".equals(System.getProperty("game"))) {
            OperateActivity check = startPaidCheck();
            LinearLayout steps = check.findViewById(ResourceUtils.getIdByName("m4399_pad_id_ll_item"));
            for (int i = 0; i < steps.getChildCount(); i++) {
                HostGameActivity.print("paid check step " + (i + 1) + ": " + text(steps.getChildAt(i), "m4399_pad_tv_title"));
            }
            return;
        }
        DujiaGameActivity game = startDujia("on".equals(System.getProperty("activation")));
        // startDujia stops on init or on any dialog, so false here means the popup showed or the
        // wait ran out.
        if (game.initFinished) {
            OperateFacade facade = OperateFacade.getInstance();
            HostGameActivity.print("activities: active " + facade.isModuleActive() + ", visible " + facade.isModuleVisible()
                    + "; gifts: active " + facade.isSecondModuleActive() + ", visible " + facade.isSecondModuleVisible());
            OpeResultListener print = (state, data) -> HostGameActivity.print("answer: " + state + ", " + data);
            facade.launchModuleForResult("uid", "5001", print);
            facade.launchSecondModuleForResult("uid", "6001", print);
            return;
        }
        // If no dialog showed, popup is null and the next line throws NullPointerException.
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText key = popup.findViewById(ResourceUtils.getIdByName("m4399_ope_id_edt_cdkey"));
        key.setText("ABCD-1234");
        popup.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")).performClick();
        // The error view is read through the dialog's decor view because text() takes a View; it
        // stays empty until the server's refusal is shown.
        ExampleGame.runUntil(() -> !text(popup.getWindow().getDecorView(), "m4399_ope_id_tv_cdkey_error").isEmpty(), 10000);
        HostGameActivity.print("CD key refused: " + text(popup.getWindow().getDecorView(), "m4399_ope_id_tv_cdkey_error")
                + "; game locked: " + (popup.isShowing() && !game.initFinished));
    }

    /** Starts the dujia game and runs it until init finished or the CD-key popup shows. */
    public static DujiaGameActivity startDujia(boolean activation) throws IOException {
        if (ExampleGame.server == null) {
            ExampleGame.server = GameServer.start();
        }
        // The flag must be set before buildActivity, since setup() runs onCreate and with it init.
        ExampleGame.server.state.games.get(Game.DUJIA_KEY).activation = activation;
        DujiaGameActivity game = Robolectric.buildActivity(DujiaGameActivity.class).setup().get();
        ExampleGame.runUntil(() -> game.initFinished || ShadowDialog.getLatestDialog() != null, 30000);
        return game;
    }

    /** Starts the host game with its paid check switched on and opens the check's screen, where init stops. */
    public static OperateActivity startPaidCheck() throws IOException {
        if (ExampleGame.server == null) {
            ExampleGame.server = GameServer.start();
        }
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("fufei");
        HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        // Init stops at the check screen, which is only recorded as a started intent; Robolectric
        // does not launch it, so it is built here from that intent.
        ExampleGame.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 30000);
        return Robolectric.buildActivity(OperateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    static String text(View parent, String id) {
        // Throws NullPointerException if the id is not found, and ClassCastException if the view
        // is not a TextView.
        return ((TextView) parent.findViewById(ResourceUtils.getIdByName(id))).getText().toString();
    }
}
