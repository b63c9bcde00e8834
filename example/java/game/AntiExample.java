package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.support.ResourceUtils;
import standin.State;

/**
 * Anti-addiction after login: an account without a real name gets the real-name dialog and
 * verifies; the heartbeat goes on with the play time and stops at logout; a minor past the allowed
 * time gets the limit dialog, whose button ends the game (so it plays after the others on this game).
 */
public class AntiExample {
    /** An adult's and a minor's ID number, with valid check characters. */
    public static final String ADULT_ID = "110101199003071233";
    /**
     * Used only as the stored ID of the account whose allowed time runs out.
     */
    public static final String MINOR_ID = "110101201506011232";

    static void play(HostGameActivity game) throws Exception {
        State state = ExampleGame.server.state;
        if (OperateApi.isLoggedIn()) {
            OperateApi.logout();
        }
        // Forget the pages the examples before started, so that the login page is the next one.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // With no ID number stored for this uid, the login shows the real-name dialog.
        state.idNumbers.remove("1002");
        AccountExample.logIn(game, "player2", "pass5678");
        Dialog auth = waitForDialog("m4399_ope_id_edt_name");
        HostGameActivity.print("real-name dialog: " + text(auth, "m4399_ope_id_tv_commit"));
        ((TextView) view(auth, "m4399_ope_id_edt_name")).setText("张三");
        ((TextView) view(auth, "m4399_ope_id_edt_identify")).setText(ADULT_ID);
        view(auth, "m4399_ope_id_tv_commit").performClick();
        playUntil(() -> state.idNumbers.containsKey("1002") && !auth.isShowing());
        HostGameActivity.print("real-name dialog closed: " + !auth.isShowing());

        int played = playSeconds(state, "1002");
        // One whole heartbeat interval of clock, so at least one heartbeat reports to the server.
        advance(state.heartbeatInterval);
        ExampleGame.runUntil(() -> playSeconds(state, "1002") > played, 10000);
        HostGameActivity.print("play time the heartbeat told: " + played + " s, then " + playSeconds(state, "1002") + " s");

        OperateApi.logout();
        int atLogout = playSeconds(state, "1002");
        advance(3L * state.heartbeatInterval);
        // Only runs the looper half a second so late answers can arrive. The condition never
        // holds.
        ExampleGame.runUntil(() -> false, 500);
        HostGameActivity.print("after logout the heartbeat told: " + (playSeconds(state, "1002") - atLogout) + " s more");

        // A minor whose allowed time is used up.
        state.idNumbers.put("1001", MINOR_ID);
        // Set before the login so the first heartbeat already finds the allowed time used up.
        state.playSeconds.put("1001", state.minorAllowedSeconds);
        AccountExample.logIn(game, "player1", "pass1234");
        Dialog limit = waitForDialog("m4399_ope_id_mhs");
        HostGameActivity.print("limit dialog button: " + text(limit, "m4399_id_tv_negative"));
        view(limit, "m4399_id_tv_negative").performClick();
        playUntil(game::isFinishing);
        HostGameActivity.print("game finishing: " + game.isFinishing() + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
        state.idNumbers.remove("1001");
        state.playSeconds.remove("1001");
    }

    /** Runs the game's clock on by the given seconds, as time passes while it is played. */
    public static void advance(long seconds) {
        // One second per step, e.g. advance(60) makes 60 steps. Between steps, runUntil with 0 ms
        // idles once so answers from other threads run before the clock moves on.
        for (long s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ExampleGame.runUntil(() -> true, 0);
        }
    }

    /** Plays on, the clock a second a step while the server's answers arrive, until the condition holds. */
    public static boolean playUntil(BooleanSupplier done) {
        // The 10000 ms limit is wall-clock time; the game's clock moves a second per attempt.
        return ExampleGame.runUntil(() -> {
            advance(1);
            return done.getAsBoolean();
        }, 10000);
    }

    /** The newest showing dialog with the given view, once there is one. */
    public static Dialog waitForDialog(String id) {
        ExampleGame.runUntil(() -> dialogWith(id) != null, 10000);
        return dialogWith(id);
    }

    /** The newest showing dialog with the given view, or null. */
    public static Dialog dialogWith(String id) {
        Dialog found = null;
        // Later matches overwrite earlier ones, so the last shown dialog wins. Null when none is
        // showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && view(dialog, id) != null) {
                found = dialog;
            }
        }
        return found;
    }

    public static View view(Dialog dialog, String id) {
        return dialog.findViewById(ResourceUtils.getIdByName(id));
    }

    static String text(Dialog dialog, String id) {
        return String.valueOf(((TextView) view(dialog, id)).getText());
    }

    public static int playSeconds(State state, String uid) {
        Integer played = state.playSeconds.get(uid);
        // No entry counts as 0 s played.
        return played == null ? 0 : played;
    }
}
