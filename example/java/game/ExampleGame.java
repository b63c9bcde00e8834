/*
 * Test entry that plays the whole host game. It starts the game server and, if asked, stops it
 * again to exercise init's failure path. It then either hands over to FacadeExample, or starts
 * HostGameActivity and runs the example flows in a fixed order. The examples share start and
 * runUntil: start swaps the SDK's executor for a direct one before the activity is built, and
 * runUntil pumps the main looper so queued work and callbacks run on the test thread.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.OperateSdk;
import standin.GameServer;

/**
 * Runs the host game under Robolectric against the stand-in game server (see README). With
 * -Dstandin=stopped the server is stopped before the game starts, to show init's error path. The
 * tests start the game the same way. With -Dgame=dujia (and -Dactivation=on) or -Dgame=pad it plays
 * {@link FacadeExample} instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    /**
     * Static so start and the examples share one server; start only starts another while it is
     * null.
     */
    public static GameServer server;

    @Test
    public void play() throws Exception {
        server = GameServer.start();
        if ("stopped".equals(System.getProperty("standin"))) {
            // The address is kept before stopping, so requests still go there and fail.
            String url = server.baseUrl();
            server.stop();
            System.setProperty(GameServer.SERVER_PROPERTY, url);
            HostGameActivity.print("stand-in server stopped; requests go to " + url);
        } else {
            HostGameActivity.print("stand-in server at " + server.baseUrl());
        }

        // Any value of the game property takes this path, without the game that start would build.
        if (System.getProperty("game") != null) {
            FacadeExample.play();
            server.stop();
            return;
        }
        HostGameActivity game = start();
        // Three outcomes: init finished without a config, finished with one, or did not finish
        // within start's 30 seconds.
        if (game.initFinished && OperateSession.getInstance().getConfig() == null) {
            HostGameActivity.print("init ended without a config, the game " + (game.isFinishing() ? "exits" : "goes on"));
        } else if (game.initFinished) {
            HostGameActivity.print("config served: " + OperateSession.getInstance().getConfig());
            // All examples run on this one activity, in this order, each after the previous one
            // has returned.
            UpgradeExample.play(game);
            AccountExample.play(game);
            RechargeExample.play(game);
            FeaturesExample.play(game);
            AntiExample.play(game);
            BallExample.play();
        } else {
            HostGameActivity.print("init did not finish");
        }
        server.stop();
    }

    /** Starts the stand-in server if none runs, then the game, and runs it until init finished. */
    public static HostGameActivity start() throws Exception {
        if (server == null) {
            server = GameServer.start();
        }
        // The SDK's pool runs each task at once: a pay inquiry is checked a second after it is
        // sent, and Robolectric's clock may pass that second before a pool thread has sent it.
        Field pool = OperateSdk.class.getDeclaredField("executor");
        pool.setAccessible(true);
        // Must happen before the activity is built, since building it starts init, whose tasks go
        // to this pool.
        pool.set(null, MoreExecutors.newDirectExecutorService());
        final HostGameActivity game = Robolectric.buildActivity(HostGameActivity.class).setup().get();
        // Thirty seconds of wall-clock time for init to finish.
        runUntil(() -> game.initFinished, 30000);
        return game;
    }

    /** Runs the main looper, as Android would, until the condition holds or time is up. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        // The deadline is wall-clock time, not Robolectric's clock; each pass idles the looper and
        // then sleeps 10 ms so other threads can progress.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, returning false without a last check.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One more idle and check, so a condition met just at the deadline still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
