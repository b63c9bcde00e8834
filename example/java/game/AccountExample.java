/*
 * Drives the SDK's account flows from a game under Robolectric: a failed login, a real login,
 * phone binding, real-name verification, an account switch, a restart and a logout. Each flow
 * starts an SDK call, then polls ExampleGame.runUntil until a dialog, activity or listener flag
 * appears. It then does what the page's script would do: it posts the form to the page's server
 * with post, and hands the result back to the SDK through a JavaScript interface, a page message
 * or the page's WebViewClient. openLoginPage stores the opened activity in loginPage, which
 * submit, navigate and play's back press rely on, so it must run before them.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.m4399.operate.LoginInitializer;
import cn.m4399.operate.OperateApi;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * Login, account switch and logout as a game drives them. The login page is a web page, which
 * loads nothing here, so this plays it as a player would: it agrees to the agreement, posts the
 * name and password to the page's server and follows the page to the oauth callback.
 */
public class AccountExample {

    /** Prints what a login call answers and keeps it. */
    public static class LoginListener implements OperateCenter.OnLoginFinishedListener {
        /**
         * Set last in onLoginFinished, so once a poll sees it true the other fields already hold
         * the answer; volatile, so writes made on another thread are seen by the polling loop.
         */
        public volatile boolean finished;
        public volatile boolean success;
        /**
         * -1 until the callback runs.
         */
        public volatile int code = -1;
        /**
         * Non-null before the callback; the callback replaces it with whatever the SDK passes,
         * null included.
         */
        public volatile User user = new User();

        @Override
        public void onLoginFinished(boolean success, int resultCode, User userInfo) {
            HostGameActivity.print("onLoginFinished: success=" + success + ", code=" + resultCode + ", user=" + userInfo);
            this.success = success;
            this.code = resultCode;
            this.user = userInfo;
            finished = true;
        }
    }

    static void play(HostGameActivity game) throws Exception {
        // A wrong password: the answer carries no 200 code, so submit does not navigate and the
        // login page stays open. Back then closes it, and the wait gives the SDK five seconds to
        // answer this listener.
        LoginListener wrong = new LoginListener();
        OperateApi.login(game, wrong);
        HostGameActivity.print("login page says: " + submit(openLoginPage(), "player1", "not-the-password"));
        loginPage.onBackPressed();
        ExampleGame.runUntil(() -> wrong.finished, 5000);
        HostGameActivity.print("logged in: " + OperateApi.isLoggedIn());

        // The right password this time, so submit follows the redirect and the SDK reaches the
        // oauth callback.
        logIn(game, "player1", "pass1234");
        HostGameActivity.print("current user: " + OperateApi.getCurrentUser());
        bindPhone(game);
        verifyRealName(game);

        // Switches to a second account through the same agreement and login page; loginAnother
        // answers its own listener.
        LoginListener another = new LoginListener();
        OperateApi.loginAnother(game, another);
        submit(openLoginPage(), "player2", "pass5678");
        ExampleGame.runUntil(() -> another.finished, 10000);
        HostGameActivity.print("current user: " + OperateApi.getCurrentUser());

        // A restart: the SDK starts as a new process would, and logs the stored user in at init.
        restart();
        // start finds ExampleGame.server already set, so it reuses the running server and only
        // builds a new activity.
        HostGameActivity again = ExampleGame.start();
        HostGameActivity.print("after restart: " + again.user);

        // isLoggedIn is printed again to show the state after logout.
        OperateApi.logout();
        HostGameActivity.print("logged in: " + OperateApi.isLoggedIn());
    }

    /** Binds a phone: the binding page posts the phone to its server, then tells the SDK. */
    static void bindPhone(HostGameActivity game) throws Exception {
        // A one-element array, so the lambda can write the state it is given; -1 means no answer
        // yet.
        int[] state = {-1};
        OperateApi.bindPhone(game, (s, data) -> {
            HostGameActivity.print("bindPhone: " + s + ", " + data);
            state[0] = s;
        });
        // The binding page opens in a dialog only after the SDK's own work on the looper, so it is
        // polled for.
        ExampleGame.runUntil(() -> pageDialog() != null, 10000);
        Dialog page = pageDialog();
        // The current user's state value goes with the form, as the page would send it.
        JSONObject answer = post(pageUrl(page), "state=" + OperateApi.getCurrentUser().getState() + "&phone=13812345678");
        HostGameActivity.print("binding page says: " + answer.optString("message"));
        // Calls onResult(int, String) on the bindPhoneCallback bridge with 2 and the server's
        // message, as the page reports back; the types array picks that exact signature.
        callPage(page, "bindPhoneCallback", "onResult", new Class<?>[]{int.class, String.class}, 2, answer.optString("message"));
        // onResult leads the SDK to call the bindPhone listener above, which sets state[0].
        ExampleGame.runUntil(() -> state[0] != -1, 10000);
    }

    /**
     * Opens the account settings as the user centre's page does, and verifies the real name from
     * them: the page posts the name and ID number, tells the SDK and closes.
     */
    static void verifyRealName(HostGameActivity game) throws Exception {
        // A user-centre bridge with a bare web view and a no-op callback is enough to open the
        // settings dialog.
        new UserCenterJsInterface(game, new AlWebView(game), null, "", r -> { }).settingClick(false);
        // The rows come with the server's answer, after the dialog shows.
        ExampleGame.runUntil(() -> button("m4399_ope_id_ll_settings") != null
                && ((ViewGroup) button("m4399_ope_id_ll_settings")).getChildCount() > 0, 10000);
        // Only the first row is clicked below, so the real-name row has to be the first of the
        // settings rows.
        ViewGroup rows = (ViewGroup) button("m4399_ope_id_ll_settings");
        HostGameActivity.print("settings: " + settings(rows));
        rows.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        // Polls the game's next started activity; the assignment inside the condition keeps the
        // first intent found, and the left check stops a later poll from overwriting it.
        ExampleGame.runUntil(() -> started[0] != null || (started[0] = shadowOf(game).getNextStartedActivity()) != null, 10000);
        // setup creates, starts and resumes the activity with that intent, and its first fragment
        // is cast to the verification fragment.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, started[0]).setup();
        NewBindIdCardFragment fragment = (NewBindIdCardFragment) page.get().getSupportFragmentManager().getFragments().get(0);
        // The page's address is what its web view last asked to load; Robolectric records it
        // without loading anything.
        WebView web = fragment.webView.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        // The name is URL-encoded as UTF-8 because it is not ASCII.
        JSONObject answer = post(shadowOf(web).getLastLoadedUrl(), "state=" + OperateApi.getCurrentUser().getState()
                + "&real_name=" + URLEncoder.encode("张三", "UTF-8") + "&id_number=11010519491231002X");
        HostGameActivity.print("real-name page says: " + answer.optString("message"));
        // A message in the page's {name, params} JSON form tells the fragment the verification
        // went through.
        fragment.send(new JSONObject().put("name", "sec:realname/ok").put("params", new JSONObject().put("ok", "1")).toString());
        // Takes the verification activity down as its closing would; the rows are then polled
        // until their text shows the new status.
        page.pause().stop().destroy();
        ExampleGame.runUntil(() -> settings(rows).contains("已认证"), 10000);
        HostGameActivity.print("settings: " + settings(rows));
    }

    /**
     * Joins each row's label and status as "label status; ", so two rows give "A x; B y; ".
     */
    private static String settings(ViewGroup rows) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i).findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_label"))).getText())
                    .append(' ').append(((TextView) rows.getChildAt(i).findViewById(ResourceUtils.getIdByName("m4399_ope_id_tv_status"))).getText())
                    .append("; ");
        }
        return text.toString();
    }

    /** The newest dialog on screen that shows a web page. */
    public static Dialog pageDialog() {
        return AntiExample.dialogWith("m4399_native_webview");
    }

    /**
     * Robolectric's shadow records the address the web view was asked to load, since nothing is
     * really loaded.
     */
    public static String pageUrl(Dialog dialog) {
        WebView web = dialog.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Calls a method of an interface the SDK gave the page, as the page's script does. */
    public static Object callPage(Dialog dialog, String bridge, String method, Class<?>[] types, Object... args) throws Exception {
        // getMethod finds only public methods; setAccessible lets invoke reach one declared on a
        // non-public class, such as an anonymous bridge class. An exception the method throws
        // arrives wrapped in InvocationTargetException.
        WebView web = dialog.findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        Object target = shadowOf(web).getJavascriptInterface(bridge);
        Method m = target.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    /** Logs the player in through the login page and waits for the answer. */
    public static LoginListener logIn(HostGameActivity game, String name, String password) throws Exception {
        // The listener is returned so callers can read success, code and user.
        LoginListener login = new LoginListener();
        OperateApi.login(game, login);
        submit(openLoginPage(), name, password);
        ExampleGame.runUntil(() -> login.finished, 10000);
        return login;
    }

    /**
     * Agrees to the agreement the login shows first, then opens the login page it leads to.
     *
     * @return the page's address
     */
    public static String openLoginPage() {
        // The agreement dialog comes first; its positive button leads on to the login activity.
        ExampleGame.runUntil(() -> button("m4399_ope_id_btn_positive") != null, 10000);
        button("m4399_ope_id_btn_positive").performClick();
        Intent[] started = new Intent[1];
        // Drains intents the application started, skipping those for other activities, until one
        // for OperateActivity appears; skipped intents are not kept.
        ExampleGame.runUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && OperateActivity.class.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        }, 10000);
        // Kept for submit, navigate and play's back press, which all act on this activity.
        loginPage = Robolectric.buildActivity(OperateActivity.class, started[0]).setup().get();
        // The page's own address, which submit then posts the form to.
        String url = webView().getUrl();
        HostGameActivity.print("login page: " + url);
        return url;
    }

    /**
     * Posts the name and password as the page's form does; on success follows the page to the
     * oauth callback the server names.
     *
     * @return the message the page shows
     */
    public static String submit(String pageUrl, String name, String password) throws Exception {
        // Both fields are URL-encoded, so a password such as "a&b" stays one value.
        JSONObject answer = post(pageUrl, "username=" + URLEncoder.encode(name, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8"));
        // Only a 200 code carries a redirect; on any other code, as with a wrong password, the
        // page stays where it is.
        if (answer.optInt("code") == 200) {
            navigate(answer.getJSONObject("result").getString("redirect"));
        }
        return answer.optString("message");
    }

    /** The page navigates to the url, as a link or redirect in it would. */
    public static void navigate(String url) {
        // Robolectric's WebView loads nothing, so the SDK's WebViewClient is called directly, as a
        // real view would call it when the page navigates; that is how the oauth callback reaches
        // the SDK.
        WebView web = webView().findViewById(ResourceUtils.getIdByName("m4399_native_webview"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The SDK's init state as a new process has it; the stored user stays, as on the device. */
    public static void restart() throws Exception {
        // The field is static, hence the null target of setInt.
        Field state = LoginInitializer.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 0);
    }

    /**
     * Set by openLoginPage; null until its first call, and each call replaces it.
     */
    public static OperateActivity loginPage;

    /** The view of that id on the newest dialog on screen that has one. */
    private static View button(String id) {
        // null while no dialog shows that view, which lets callers poll for it with runUntil.
        Dialog dialog = AntiExample.dialogWith(id);
        return dialog == null ? null : AntiExample.view(dialog, id);
    }

    private static AlWebView webView() {
        // The first HtmlFragment wins; an activity without one throws below.
        for (Fragment f : loginPage.getSupportFragmentManager().getFragments()) {
            if (f instanceof HtmlFragment) {
                return ((HtmlFragment) f).webView;
            }
        }
        throw new IllegalStateException("no page in " + loginPage);
    }

    /** A form post from the page to its server. */
    public static JSONObject post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Statuses of 400 and up are read from the error stream, so a JSON error answer still
        // reaches the caller instead of getInputStream throwing an IOException.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end; with a 4096-byte buffer it never returns 0 before that.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // The body must be a JSON object, or JSONObject throws.
        return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
