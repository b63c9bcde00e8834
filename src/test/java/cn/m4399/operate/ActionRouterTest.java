/*
 * Checks under Robolectric that an action fetched from the server by key is routed by
 * dispatchIntent to the result code of its type. handleResult fetches an action and waits for the
 * listener's state. dispatchIntent then routes the fetched action, so each dispatch follows either
 * a fetch of the same key or a parse into ActionRouter.currentAction. The last test hands an
 * action straight to onActionReceived and checks the download prompt built from the label index.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.OperateSession;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.app.ConfirmDialog;
import game.ExampleGame;

@RunWith(RobolectricTestRunner.class)
public class ActionRouterTest {

    /** Asks the server for the action of the key as a game does; gives the listener's state. */
    static int handleResult(String key) {
        // A one-element array lets the lambda write the state; -1 means no answer yet, and a
        // listener that never runs within 5000 ms leaves -1 as the return.
        final int[] state = {-1};
        OperateApi.handleResult(key, (s, data) -> state[0] = s);
        ExampleGame.runUntil(() -> state[0] != -1, 5000);
        return state[0];
    }

    @Test
    public void handleResultFetchesTheActionAndDispatchIntentRoutesIt() throws Exception {
        ExampleGame.start();

        assertEquals(0, handleResult("toast"));
        // With a null intent the fetched toast still runs, and the latest toast shows the text set
        // up for that key.
        assertEquals(36, OperateApi.dispatchIntent("toast", null));
        assertEquals("欢迎来到演示游戏", ShadowToast.getTextOfLatestToast());

        // A key the server does not know fails the request.
        assertEquals(3, handleResult(""));
    }

    @Test
    public void eachActionTypeGivesItsResultCode() throws Exception {
        ExampleGame.start();
        Activity activity = OperateSession.getInstance().getActivity();
        Map<String, Integer> codes = new LinkedHashMap<>();
        codes.put("inner_link", 32);
        codes.put("outer_link", 33);
        codes.put("download", 34);
        codes.put("popup", 35);
        codes.put("toast", 36);
        codes.put("app", 32); // no game box here: its fallback, the inner link, runs
        codes.put("vr", 37); // not a type the router knows
        // The LinkedHashMap keeps insertion order, so inner_link starts its page before outer_link
        // opens its link, which is the order in which getNextStartedActivity reads them below.
        for (Map.Entry<String, Integer> type : codes.entrySet()) {
            // Each key is fetched first so that dispatchIntent routes the action of that key.
            assertEquals(0, handleResult(type.getKey()));
            assertEquals(type.getKey(), (int) type.getValue(), OperateApi.dispatchIntent(type.getKey(), new Intent()));
        }
        // An intent whose key is not the fetched one is not routed.
        assertEquals(37, OperateApi.dispatchIntent("toast", new Intent()));

        // getNextStartedActivity takes from the front of the started queue: first the inner link's
        // page, then the outer link's view intent.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), page.getComponent().getClassName());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/news/100216.html"));
    }

    @Test
    public void actionsWithoutUsableArgumentsEndWithoutACrash() throws Exception {
        ExampleGame.start();
        // A download without arguments (nor label index fallback args) downloads nothing.
        ActionRouter.currentAction = new ActionRouter.ActionResponse();
        // Parsing into currentAction skips the server fetch; as the earlier test shows, a dispatch
        // is routed only when its key matches the key held there.
        ActionRouter.currentAction.parse(new JSONObject().put("key", "download").put("action_type", "download"));
        assertEquals(34, OperateApi.dispatchIntent("download", null));

        // An app whose fallback is another app that cannot be launched either: nothing runs.
        ActionRouter.currentAction.parse(new JSONObject().put("key", "app")
                .put("action_type", "app").put("action_args", new JSONObject().put("package", "com.example.absent"))
                .put("fallback_type", "app").put("fallback_args", new JSONObject().put("package", "com.example.absent")));
        assertEquals(37, OperateApi.dispatchIntent("app", null));
    }

    @Test
    public void anActionFromThePageDownloadsFromTheLabelIndex() throws Exception {
        ExampleGame.start();
        Activity activity = OperateSession.getInstance().getActivity();
        ActionRouter.ActionResponse action = new ActionRouter.ActionResponse();
        action.parse(new JSONObject().put("key", "page").put("action_type", "download"));

        // What UserCenterJsInterface.performAction hands over.
        ActionRouter.onActionReceived(activity, action);
        // Both conditions are awaited because the prompt comes only after the label index config
        // has loaded.
        ExampleGame.runUntil(() -> LabelIndex.cachedConfig != null && ShadowDialog.getLatestDialog() != null, 5000);

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof ConfirmDialog);
        assertEquals("下载演示游戏", ((TextView) prompt.findViewById(ResourceUtils.getIdByName("m4399_id_tv_dialog_title"))).getText().toString());
        assertEquals("下载《演示游戏》的最新安装包？", GameBoxOpenersTest.message(prompt));
        // The cached config also holds the download URL, which ends in the apk path for the demo
        // game's key.
        assertTrue(LabelIndex.cachedConfig.optString("url").endsWith("/download/demo-game-key.apk"));
    }
}
