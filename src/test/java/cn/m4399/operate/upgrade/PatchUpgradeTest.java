/*
 * Installs the first demo release as the app's APK and runs an upgrade check, expecting a patch
 * smaller than the full APK. The patch must download with code 0, and then upgrade runs. Once
 * upgrade reaches step 5, the file at the model's temp path must equal the latest release byte for
 * byte, and an activity must have been started with a path ending in ".apk".
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.UpgradeInfo;
import game.ExampleGame;
import game.HostGameActivity;
import game.UpgradeExample.Progress;
import standin.Game;
import standin.UpgradeEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PatchUpgradeTest {

    @Test
    public void patchFromTheInstalledApkMergesIntoTheNewApk() throws Exception {
        HostGameActivity game = ExampleGame.start();
        UpgradeEndpoints.Release base = ExampleGame.server.state.releases.get(Game.DEMO_KEY).get(0);
        UpgradeEndpoints.Release latest = UpgradeEndpoints.latest(ExampleGame.server, Game.DEMO_KEY);
        Application app = RuntimeEnvironment.getApplication();
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), base.apk);
        // sourceDir is the path of the app's own APK, so the patch is computed against base.apk.
        app.getApplicationInfo().sourceDir = installed.getPath();

        Progress<UpgradeInfo> check = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, check);
        ExampleGame.runUntil(() -> check.finished, 10000);
        UpgradeModel model = (UpgradeModel) check.data;
        assertTrue(model.isPatchUpgrade());
        // A patch larger than the full APK would give no reason to patch, so the check must report
        // a smaller patch.
        assertTrue(model.patchSizeByte() < model.apkSizeByte());

        Progress<Void> download = new Progress<>("downloadUpgrade");
        OperateApi.downloadUpgrade(model, download);
        ExampleGame.runUntil(() -> download.finished, 10000);
        assertEquals(0, download.code);

        Progress<Void> upgrade = new Progress<>("upgrade");
        OperateApi.upgrade(model, upgrade);
        // The wait also stops on finished, so a failing run ends early; the next assertion rejects
        // finishing without reaching step 5.
        ExampleGame.runUntil(() -> upgrade.step == 5 || upgrade.finished, 10000);
        assertEquals(5, upgrade.step);
        // After the merge, the temp path holds the rebuilt APK, which must match the latest
        // release exactly.
        assertArrayEquals(latest.apk, Files.readAllBytes(new File(model.tempFilePath()).toPath()));
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith(".apk"));
    }
}
