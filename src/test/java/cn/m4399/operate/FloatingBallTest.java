package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import game.ExampleGame;
import game.HostGameActivity;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FloatingBallTest {

    /** Starts the game with the floating ball switched on for it. */
    static HostGameActivity start() throws Exception {
        // The server lives in a static field, so it is started once and then reused by later tests
        // in the same run.
        if (ExampleGame.server == null) {
            ExampleGame.server = GameServer.start();
        }
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("assist");
        return ExampleGame.start();
    }

    /** Logs the player in as a finished login leaves it: the user set, then the ball refreshed. */
    static void logIn(String uid) throws Exception {
        TestSetup.logIn(uid);
        OperateSession.getInstance().getAuthHelper().refreshPopWindow();
        // Idling runs the work that the refresh posted to the main thread, so the ball is attached
        // when logIn returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T window(Activity game, Class<T> type) {
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Views that are known to the window manager but already detached are skipped, so a
            // removed ball yields null.
            if (type.isInstance(view) && view.isAttachedToWindow()) {
                return type.cast(view);
            }
        }
        return null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper with the clock going on, as Android would, until the condition holds. */
    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Each round moves the looper clock on by 100 ms and sleeps 10 ms of real time; millis
        // bounds the looper time, so waitFor(done, 500) gives up after five rounds.
        for (long waited = 0; !done.getAsBoolean() && waited < millis; waited += 100) {
            idle(100);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; the event is recycled once it
        // has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the ball by its corner from where it is to (x, y) and lets go there. */
    static void drag(LogoRotateView ball, int x, int y) {
        int fromX = ball.getPositionX();
        int fromY = ball.getPositionY();
        // The +1 puts the finger just inside the ball's corner rather than on its edge.
        touch(ball, MotionEvent.ACTION_DOWN, fromX + 1, fromY + 1);
        for (int i = 1; i <= 4; i++) {
            // Four moves at quarter steps: from x 0 to 400 they go to 101, 201, 301 and 401, and
            // the release lands at 401.
            touch(ball, MotionEvent.ACTION_MOVE, fromX + 1 + (x - fromX) * i / 4, fromY + 1 + (y - fromY) * i / 4);
        }
        touch(ball, MotionEvent.ACTION_UP, x + 1, y + 1);
    }

    @Test
    public void theBallFollowsTheUserFromLoginToLogout() throws Exception {
        HostGameActivity game = start();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
        // The accelerometer is added to the shadow manager before login; the shake later is sent
        // through this same sensor.
        sensors.addSensor(accelerometer);
        ExampleGame.server.state.complaintAnswers.put("2001", "answer-7");
        logIn("2001");

        final LogoRotateView ball = window(game, LogoRotateView.class);
        assertNotNull(ball);
        // The stand-in has an unread complaint answer: the red dot and the prompt show.
        ExampleGame.runUntil(() -> ball.badgeShown, 5000);
        assertTrue(ball.badgeShown);
        final ToastWindow prompts = window(game, ToastWindow.class);
        assertNotNull(prompts);
        ExampleGame.runUntil(() -> prompts.getCount() > 0, 5000);

        // Once it has tucked at its edge, a tap opens the user centre.
        idle(4000);
        touch(ball, MotionEvent.ACTION_DOWN, ball.getPositionX() + 1, ball.getPositionY() + 1);
        touch(ball, MotionEvent.ACTION_UP, ball.getPositionX() + 1, ball.getPositionY() + 1);
        UserCenterDialog center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        assertTrue(center.isShowing());
        // The ball is hidden while the user centre is open and shown again once it is dismissed.
        assertEquals(View.GONE, ball.getVisibility());
        center.dismiss();
        assertEquals(View.VISIBLE, ball.getVisibility());

        // Dropped on the close strip at the bottom, it asks, then hides; a shake brings it back.
        int x = (ball.getAreaWidth() - ball.getIconSize()) / 2;
        touch(ball, MotionEvent.ACTION_DOWN, ball.getPositionX() + 1, ball.getPositionY() + 1);
        touch(ball, MotionEvent.ACTION_MOVE, x + 1, ball.getAreaHeight() / 2);
        // The short idles between moves let the ball follow the finger; the last point is 80 dp
        // above the bottom of the area, inside the strip.
        idle(10);
        touch(ball, MotionEvent.ACTION_MOVE, x + 1, ball.getAreaHeight() - ResourceUtils.dpToPx(80));
        idle(10);
        touch(ball, MotionEvent.ACTION_UP, x + 1, ball.getAreaHeight() - ResourceUtils.dpToPx(80));
        Dialog hide = ShadowDialog.getLatestDialog();
        assertTrue(hide instanceof FabHideDialog);
        // The positive button confirms the hide, which detaches the ball's window.
        hide.findViewById(ResourceUtils.getIdByName("m4399_id_tv_positive")).performClick();
        assertFalse(ball.isAttachedToWindow());
        // An acceleration of 40 on the x axis counts as the shake.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{40, 0, 0}).setTimestamp(1).build());
        idle(10);
        assertTrue(ball.isAttachedToWindow());

        // Let go at the right edge, it shows there again at the next login.
        idle(4000);
        drag(ball, ball.getAreaWidth(), ball.getAreaHeight() / 2);
        // The long idle lets the ball settle at the edge before its height is read.
        idle(4500);
        int y = ball.getPositionY();
        OperateCenter.getInstance().logout();
        assertFalse(ball.isAttachedToWindow());
        logIn("2001");
        // The ball is looked up again because login attaches a new view, and a one pixel slack
        // allows for rounding of the saved position.
        assertTrue(Math.abs(window(game, LogoRotateView.class).getPositionY() - y) <= 1);
    }

    @Test
    public void aLoginWhileTheGameIsFinishingLeavesTheNextLogoutWorking() throws Exception {
        start();
        logIn("2001");
        OperateCenter.getInstance().logout();
        // The activity is taken from the session so the finish hits the one the SDK is bound to.
        Activity game = OperateSession.getInstance().getActivity();
        game.finish();
        // No ball can show over the finishing game.
        logIn("2002");
        // The lookup is made on the finishing activity's window manager, where no ball may be
        // attached.
        assertNull(window(game, LogoRotateView.class));
        OperateCenter.getInstance().logout();
        assertFalse(OperateApi.isLoggedIn());
    }
}
