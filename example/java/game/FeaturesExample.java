/*
 * Makes the feature calls in order on one host activity. It prints the quit dialog's items and
 * presses its positive button, then reads the forum and coupon pages from the latest dialog. Four
 * result keys go through handleResult and dispatchIntent. Share and openExtension run only for a
 * logged-in player, and each is awaited as an activity started on the game's shadow.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.support.ResourceUtils;

/**
 * The feature calls as a game makes them: the quit dialog, the game box pages (no game box here:
 * their fallback page or download prompt), the server's actions, and for a logged-in player the
 * share panel and the complaint page.
 */
public class FeaturesExample {

    static String text(Dialog dialog, String id) {
        // A null dialog or missing view gives null, which prints as "null".
        TextView view = dialog == null ? null : (TextView) dialog.findViewById(ResourceUtils.getIdByName(id));
        return view == null ? null : view.getText().toString();
    }

    static void play(HostGameActivity game) {
        OperateApi.quitGame(game, quit -> HostGameActivity.print("onQuitGame: " + quit));
        Dialog quit = ShadowDialog.getLatestDialog();
        LinearLayout items = quit.findViewById(ResourceUtils.getIdByName("m4399_ope_id_ll_quit"));
        for (int i = 0; i < items.getChildCount(); i++) {
            HostGameActivity.print("quit dialog item: " + ((TextView) items.getChildAt(i)
                    .findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_quit_content"))).getText());
        }
        quit.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")).performClick();

        OperateApi.openGameForum(game);
        HostGameActivity.print("openGameForum: page " + ShadowDialog.getLatestDialog().getClass().getSimpleName()
                + " " + text(ShadowDialog.getLatestDialog(), "m4399_nav_title"));
        OperateApi.openCoupons(game);
        HostGameActivity.print("openCoupons: " + text(ShadowDialog.getLatestDialog(), "m4399_component_tv_message"));

        for (String key : new String[]{"toast", "popup", "inner_link", "vr"}) {
            // A one-element array lets the lambda write the answer; -1 means none yet, and a fresh
            // array per key keeps the answers apart.
            final int[] state = {-1};
            OperateApi.handleResult(key, (s, data) -> state[0] = s);
            ExampleGame.runUntil(() -> state[0] != -1, 5000);
            HostGameActivity.print("handleResult " + key + ": " + state[0] + ", dispatchIntent: "
                    + OperateApi.dispatchIntent(key, new Intent()));
        }
        // Only the latest toast and the next started intent are read after the loop, so whichever
        // keys produced them, earlier ones are not printed.
        HostGameActivity.print("toast shown: " + ShadowToast.getTextOfLatestToast());
        HostGameActivity.print("inner link page: " + shadowOf(game).getNextStartedActivity());

        if (!OperateApi.isLoggedIn()) {
            HostGameActivity.print("share and openExtension need a logged-in player");
            return;
        }
        OperateApi.share(game);
        ExampleGame.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 5000);
        HostGameActivity.print("share panel: " + shadowOf(game).getNextStartedActivity());
        // Drains the other intents the share call started, so the wait after openExtension sees
        // only its own page.
        while (shadowOf(game).getNextStartedActivity() != null) {
            // what else the share panel started
        }
        OperateApi.openExtension(game, Collections.singletonMap("role", "demo"));
        ExampleGame.runUntil(() -> shadowOf(game).peekNextStartedActivity() != null, 10000);
        HostGameActivity.print("complaint page: " + shadowOf(game).getNextStartedActivity());
    }
}
