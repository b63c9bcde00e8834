/*
 * Chains checkUpgrade, downloadUpgrade and upgrade, each with its own Progress listener, waiting
 * on its finished flag before going on. The later steps run only when the check answered 200, and
 * they use the UpgradeInfo it carried. Afterwards the next activity started on the application is
 * read as the installer request.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.UpgradeProgress;

/**
 * The upgrade as a game drives it: checks for a newer version, downloads it (its md5 checked) and
 * hands it to the system installer.
 */
public class UpgradeExample {

    /** Prints what the SDK reports and keeps its last answer. */
    public static class Progress<T> extends UpgradeProgress<T> {
        final String name;
        public volatile boolean finished;
        /**
         * -100 marks that onFinished has not been called, and it differs from the 200 the check
         * needs.
         */
        public volatile int code = -100;
        public volatile long step;
        public volatile String message;
        public T data;

        public Progress(String name) {
            this.name = name;
        }

        @Override
        public void onProgress(long... progress) {
            // The first value is kept as the step, and only single-value reports are printed;
            // progress is assumed non-empty.
            step = progress[0];
            if (progress.length == 1) {
                HostGameActivity.print(name + " step " + progress[0]);
            }
        }

        @Override
        public void onFinished(int code, String message, T data) {
            HostGameActivity.print(name + " finished: " + code + ", " + message);
            this.code = code;
            this.message = message;
            this.data = data;
            finished = true;
        }
    }

    static void play(HostGameActivity game) {
        Progress<UpgradeInfo> check = new Progress<>("checkUpgrade");
        OperateApi.checkUpgrade(game, check);
        ExampleGame.runUntil(() -> check.finished, 10000);
        if (check.code != 200) {
            return;
        }
        UpgradeInfo info = check.data;
        HostGameActivity.print("new version " + info.apkVersionName() + ", " + info.apkSizeByte() + " bytes, md5 "
                + info.apkMd5() + ", compulsory " + info.isCompel() + ": " + Arrays.toString(info.upgradeMsg().split("\r\n")));

        Progress<Void> download = new Progress<>("downloadUpgrade");
        OperateApi.downloadUpgrade(info, download);
        ExampleGame.runUntil(() -> download.finished, 10000);
        HostGameActivity.print("downloaded to " + info.tempFilePath());

        Progress<Void> upgrade = new Progress<>("upgrade");
        OperateApi.upgrade(info, upgrade);
        // Waiting stops as soon as onProgress reports 5 as its first value or the SDK finishes,
        // whichever comes first.
        ExampleGame.runUntil(() -> upgrade.step == 5 || upgrade.finished, 10000);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null intent prints as null rather than throwing.
        HostGameActivity.print("system installer asked: " + (installer == null ? null : installer.getData()));
    }
}
