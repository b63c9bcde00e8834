/*
 * Runs an upgrade check, then corrupts the APK bytes the server serves so that they no longer
 * match the md5 the check answered, and downloads. The download must finish with code 3 and the
 * md5 error string, and must leave no file at the model's temp path.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import game.UpgradeExample.Progress;
import standin.Game;
import standin.UpgradeEndpoints;

@RunWith(RobolectricTestRunner.class)
public class Md5MismatchTest {

    @Test
    public void corruptedDownloadEndsWithTheMd5ErrorAndIsDeleted() throws Exception {
        HostGameActivity game = ExampleGame.start();
        Progress<UpgradeInfo> check = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, check);
        ExampleGame.runUntil(() -> check.finished, 10000);

        // The served APK no longer matches the md5 the check answered.
        byte[] apk = UpgradeEndpoints.latest(ExampleGame.server, Game.DEMO_KEY).apk;
        // XOR with the nonzero 0x55 always changes the byte, for example 0x00 becomes 0x55. The
        // middle index is in range for any non-empty array.
        apk[apk.length / 2] ^= 0x55;

        Progress<Void> download = new Progress<>("downloadUpgrade");
        OperateApi.downloadUpgrade(check.data, download);
        ExampleGame.runUntil(() -> download.finished, 10000);
        assertEquals(3, download.code);
        assertEquals(ResourceUtils.getString3(ResourceUtils.getStringId("m4399_download_error_md5")),
                download.message);
        // The download is written to tempFilePath, so its absence shows the mismatched file was
        // removed.
        assertFalse(new File(check.data.tempFilePath()).exists());
    }
}
