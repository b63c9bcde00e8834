/*
 * Writes the first demo release as the installed APK and points sourceDir at it, so that the check
 * offers a patch upgrade, which then downloads with code 0. The same model then goes through two
 * failing merges. With a changed installed APK, the merge ends with code 2 and the merge error
 * string, and leaves no merged file. With the installed APK deleted, it ends with code 1 and the
 * file access error string.
 */
package cn.m4399.operate.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import game.UpgradeExample.Progress;
import standin.Game;

@RunWith(RobolectricTestRunner.class)
public class PatchMergeFailureTest {

    @Test
    public void mergeFailuresEndWithTheirCodes() throws Exception {
        HostGameActivity game = ExampleGame.start();
        byte[] base = ExampleGame.server.state.releases.get(Game.DEMO_KEY).get(0).apk;
        Application app = RuntimeEnvironment.getApplication();
        File installed = new File(app.getFilesDir(), "installed.apk");
        Files.write(installed.toPath(), base);
        // ApplicationInfo.sourceDir is the path of the app's own APK, so this file becomes the
        // base the patch is applied to.
        app.getApplicationInfo().sourceDir = installed.getPath();

        Progress<UpgradeInfo> check = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, check);
        ExampleGame.runUntil(() -> check.finished, 10000);
        UpgradeModel model = (UpgradeModel) check.data;
        // The check must treat the installed APK as a patch base, otherwise the merge below would
        // not run.
        assertTrue(model.isPatchUpgrade());
        Progress<Void> download = new Progress<>("downloadUpgrade");
        OperateApi.downloadUpgrade(model, download);
        ExampleGame.runUntil(() -> download.finished, 10000);
        assertEquals(0, download.code);

        // The installed APK is no longer the one the patch was made from: xdelta3 refuses it.
        byte[] changed = base.clone();
        // Flipping one byte with 0x55 makes the installed APK differ from the patch base while
        // keeping its size.
        changed[changed.length / 2] ^= 0x55;
        Files.write(installed.toPath(), changed);
        Progress<Void> merge = new Progress<>("upgrade");
        OperateApi.upgrade(model, merge);
        ExampleGame.runUntil(() -> merge.finished, 10000);
        assertEquals(2, merge.code);
        assertEquals(string("m4399_ope_upd_error_merge_xdelta3"), merge.message);
        // The merged output path is the temp patch path with ".patch" removed, for example
        // "a.apk.patch" gives "a.apk"; its absence shows the failed merge left no output behind.
        assertFalse(new File(model.tempFilePath().replace(".patch", "")).exists());

        // Without the installed APK nothing can be merged.
        assertTrue(installed.delete());
        Progress<Void> noSource = new Progress<>("upgrade");
        OperateApi.upgrade(model, noSource);
        ExampleGame.runUntil(() -> noSource.finished, 10000);
        assertEquals(1, noSource.code);
        assertEquals(string("m4399_ope_upd_error_file_access"), noSource.message);
    }

    /**
     * Resolves a string resource by name to its text, the form the progress messages are compared
     * in.
     */
    private static String string(String name) {
        return ResourceUtils.getString3(ResourceUtils.getStringId(name));
    }
}
