/*
 * Drives the floating ball under Robolectric. play() logs out, adds "assist" to the demo game's
 * switchedOn set in the server state, restarts and logs in again, then finds the ball with ball()
 * and taps it with tap(). The tap shows the user-centre dialog. Its WebView's last loaded URL is
 * fetched directly to read the page title, and the JavaScript interface object registered as
 * "opeNativeApi" is called as the page script would call it. The run ends with a logout and prints
 * whether the ball is still attached to its window.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.m4399.operate.OperateApi;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import standin.Game;

/**
 * The floating ball after login: on the game's screen, a tap opens the user centre, whose page
 * (played here as the browser would: loaded from the stand-in, then calling the SDK) reads the
 * user and opens the settings or the account switch, and logout takes the ball away.
 */
public class BallExample {

    /**
     * Looks through the views added via the host activity's window manager shadow and returns the
     * first attached one whose class simple name is "LogoRotateView"; it returns null when no such
     * view is attached.
     */
    static View ball(Activity host) {
        ShadowWindowManagerImpl windows = Shadow.extract(host.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.getClass().getSimpleName().equals("LogoRotateView") && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    static void tap(View view) {
        // The ball is a window view, so its WindowManager.LayoutParams x and y give its window
        // position, and the touch lands one pixel inside it.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) view.getLayoutParams();
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP with the same time stamp forms a click; each event is recycled after
        // dispatch because MotionEvent.obtain takes it from a pool.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, at.x + 1, at.y + 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The demo game switches the ball on in its config, which the SDK reads at init: the game
     * starts again for it.
     */
    static void play() throws Exception {
        OperateApi.logout();
        ExampleGame.server.state.games.get(Game.DEMO_KEY).switchedOn.add("assist");
        AccountExample.restart();
        HostGameActivity game = ExampleGame.start();
        AccountExample.logIn(game, "player2", "pass5678");
        // One second of main-looper time lets work posted during login run before the window views
        // are searched.
        AntiExample.advance(1);
        Activity host = OperateSession.getInstance().getActivity();
        View ball = ball(host);
        HostGameActivity.print("floating ball on screen: " + (ball != null));
        // Without the ball there is nothing to tap, so the run ends after printing false.
        if (ball == null) {
            return;
        }

        tap(ball);
        // The tap is expected to leave a UserCenterDialog as the latest dialog; the cast throws
        // ClassCastException if another dialog came last.
        UserCenterDialog center = (UserCenterDialog) ShadowDialog.getLatestDialog();
        WebView page = center.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        String url = shadowOf(page).getLastLoadedUrl();
        HostGameActivity.print("user centre open: " + center.isShowing() + ", page " + url);
        // Robolectric's WebView only records the URL, so the page is read here with a plain URL
        // stream; 7 is the length of "<title>", and substring throws if either tag is absent.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            HostGameActivity.print("page title: " + html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>")));
        }
        UserCenterJsInterface api = (UserCenterJsInterface) shadowOf(page).getJavascriptInterface("opeNativeApi");
        HostGameActivity.print("page asks user(): " + api.user());
        api.hidePlaceholder();
        api.switchAccount();
        // switchAccount and settingClick each show a dialog whose class is printed; the first is
        // dismissed so the settings dialog becomes the latest.
        HostGameActivity.print("page calls switchAccount(): " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        ShadowDialog.getLatestDialog().dismiss();
        api.settingClick(false);
        HostGameActivity.print("page calls settingClick(false): " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        api.hideWindow();
        AntiExample.advance(1);
        HostGameActivity.print("page calls hideWindow(): user centre open " + center.isShowing()
                + ", ball shown again " + (ball.getVisibility() == View.VISIBLE));

        OperateApi.logout();
        ExampleGame.runUntil(() -> !OperateApi.isLoggedIn(), 5000);
        HostGameActivity.print("after logout the ball is on screen: " + ball.isAttachedToWindow());
    }
}
