/*
 * Checks crash reporting across a restart: an uncaught exception from SDK code on a thread leaves
 * one file in the crash directory under the SDK's main directory, and the next start uploads it as
 * a report carrying the game key and an error message naming the failing method, then deletes the
 * file.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import cn.m4399.operate.support.OperateSdk;
import cn.m4399.operate.support.ResourceUtils;
import game.AccountExample;
import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashInSdkCodeIsReportedAtTheNextStartAndItsFileRemoved() throws Exception {
        ExampleGame.start();
        File crashDir = new File(OperateSdk.getOptions().getMainDir(), "crash");

        // SDK code crashes on a thread: it looks up a string the SDK does not have.
        Thread thread = new Thread(() -> ResourceUtils.findString("m4399_no_such_string"));
        thread.start();
        thread.join();
        // Exactly one file, so the later count of zero proves this file was removed.
        assertEquals(1, crashDir.list().length);

        // The next start, as a new process has it.
        Field options = OperateSdk.class.getDeclaredField("options");
        options.setAccessible(true);
        // Nulling the private static options field by reflection means the SDK no longer holds the
        // options of the first start.
        options.set(null, null);
        AccountExample.restart();
        ExampleGame.start();

        // The upload finishes asynchronously, so the test polls up to 5000 ms for the directory to
        // empty.
        ExampleGame.runUntil(() -> crashDir.list().length == 0, 5000);
        assertEquals(0, crashDir.list().length);
        Map<String, String> report = ExampleGame.server.state.crashReports.get(0);
        assertEquals(HostGameActivity.GAME_KEY, report.get("app_game_key"));
        assertTrue(report.get("error_msg").contains("ResourceUtils.findString"));
    }
}
