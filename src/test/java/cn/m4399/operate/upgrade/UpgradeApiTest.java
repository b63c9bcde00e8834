/*
 * Runs the upgrade flow against the example server. checkUpgrade reports the latest release,
 * downloadUpgrade writes its apk to the info's temp path, and upgrade starts an installer intent.
 * Each step uses the UpgradeInfo the check returned, so they must run in this order. Raising the
 * installed version code to the release's then makes a second check report NO_UPGRADE.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.UpgradeInfo;
import game.ExampleGame;
import game.HostGameActivity;
import game.UpgradeExample.Progress;
import standin.Game;
import standin.UpgradeEndpoints;

@RunWith(RobolectricTestRunner.class)
public class UpgradeApiTest {

    @Test
    public void checkDownloadAndInstallTheNewerVersion() throws Exception {
        HostGameActivity game = ExampleGame.start();
        // latest supplies the expected version name, apk bytes, md5 and version code for every
        // later assertion.
        UpgradeEndpoints.Release latest = UpgradeEndpoints.latest(ExampleGame.server, Game.DEMO_KEY);

        Progress<UpgradeInfo> check = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, check);
        // The check is polled for up to 10 s. A successful check reports 200.
        ExampleGame.runUntil(() -> check.finished, 10000);
        assertEquals(200, check.code);
        UpgradeInfo info = check.data;
        assertEquals(latest.versionName, info.apkVersionName());
        assertEquals(UpgradeEndpoints.md5(latest.apk), info.apkMd5());
        // A full rather than patch upgrade, so the downloaded file must equal the whole apk byte
        // for byte.
        assertFalse(((UpgradeModel) info).isPatchUpgrade());

        // A part left by an earlier download: the server ignores the range and sends the whole apk.
        Files.createDirectories(new File(info.tempFilePath()).getParentFile().toPath());
        // Writes the first 100 bytes of the apk as a leftover partial file. The assertion below
        // proves they are not kept in front of the new download.
        Files.write(new File(info.tempFilePath()).toPath(), Arrays.copyOf(latest.apk, 100));
        Progress<Void> download = new Progress<>("downloadUpgrade");
        OperateApi.downloadUpgrade(info, download);
        ExampleGame.runUntil(() -> download.finished, 10000);
        // A finished download reports 0, unlike the check's 200.
        assertEquals(0, download.code);
        assertArrayEquals(latest.apk, Files.readAllBytes(new File(info.tempFilePath()).toPath()));

        Progress<Void> upgrade = new Progress<>("upgrade");
        OperateApi.upgrade(info, upgrade);
        // Step 5 is read straight after the call with no polling, so upgrade reaches it before
        // returning.
        assertEquals(5, upgrade.step);
        Application app = RuntimeEnvironment.getApplication();
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://cn.m4399.operate.operate.FileProvider", installer.getData().toString()
                .substring(0, installer.getData().toString().indexOf('/', "content://".length())));

        // Once the newest version is installed, the server has no upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = latest.versionCode;
        Progress<UpgradeInfo> again = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, again);
        ExampleGame.runUntil(() -> again.finished, 10000);
        assertEquals(UpgradeEndpoints.NO_UPGRADE, again.code);
    }
}
