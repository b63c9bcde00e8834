/*
 * Starts the test server with the update switch on and launches the host activity; init finds a
 * newer, non-compulsory version and shows the upgrade dialog while init waits. The positive button
 * first checks the installed APK, then changes to a download button, and a second click downloads,
 * passing a traffic-consent dialog if one appears. The downloaded APK is handed to the system
 * installer while init is still waiting. The negative button then closes the dialog, and init
 * finishes.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAtInitTest {

    @Test
    public void newerVersionAtInitIsDownloadedAndInstalledFromItsDialogThenInitGoesOn() throws Exception {
        ExampleGame.server = GameServer.start();
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("update");
        // Building the activity starts init, whose upgrade check opens the dialog asynchronously.
        HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        ExampleGame.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        assertEquals("发现新版本 1.1.0", text(dialog, "m4399_id_tv_dialog_title"));
        assertFalse(game.initFinished);

        // Check the installed APK, then download the new one.
        TextView positive = dialog.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"));
        positive.performClick();
        // The same button changes its label after the APK check, so the test waits for the
        // download label and for the button to be visible before clicking again.
        ExampleGame.runUntil(() -> "立即下载".contentEquals(positive.getText()) && positive.isShown(), 10000);
        positive.performClick();
        Dialog traffic = ShadowDialog.getLatestDialog();
        // If no new dialog appeared, the latest is still the upgrade dialog and the download
        // started without asking.
        if (traffic != dialog) {
            // On a mobile network the download waits for the user's consent.
            ((TextView) traffic.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive"))).performClick();
        }

        // Downloaded and checked, the APK goes to the system installer.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(ExampleGame.runUntil(() -> app.peekNextStartedActivity() != null, 10000));
        // This is the standard MIME type for APK files, which the system installer handles.
        assertEquals("application/vnd.android.package-archive", app.getNextStartedActivity().getType());
        assertFalse(game.initFinished);

        // Not compulsory: "next time" closes it and init goes on.
        TextView negative = dialog.findViewById(ResourceUtils.getIdByName("m4399_id_tv_negative"));
        // Unlike a compulsory upgrade, this dialog has a negative button, which lets init go on.
        assertNotNull(negative);
        negative.performClick();
        assertTrue(ExampleGame.runUntil(() -> game.initFinished, 10000));
    }

    /**
     * Looks up a TextView in the dialog by resource name and returns its text.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResourceUtils.getIdByName(id))).getText().toString();
    }
}
