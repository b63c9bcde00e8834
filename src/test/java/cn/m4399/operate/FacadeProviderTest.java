/*
 * Checks init through OperateFacade with a config holding only a game key: init completes with the
 * dujia switch off, the facade listener gets neither onInitFinished nor onActivationState, and
 * every module check answers false.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.provider.OperateSession;
import game.ExampleGame;
import standin.Game;
import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FacadeProviderTest {

    @Test
    public void withoutTheDujiaSectionTheGameHearsNothingAndNoModuleShows() throws Exception {
        ExampleGame.server = GameServer.start();
        // A bare Activity, built and set up by Robolectric, so only the facade init below is
        // exercised.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        OperateFacade.getInstance().init(activity, new OperateConfig().setGameKey(Game.DEMO_KEY),
                new ExclusiveAgent.OnInitGlobalListener() {
                    @Override
                    public void onInitFinished() {
                        calls.add("init");
                    }

                    @Override
                    public void onActivationState(int code, String message) {
                        calls.add("activation");
                    }
                });

        // Waits up to 30000 ms for login init; the true result shows init itself finished.
        assertTrue(ExampleGame.runUntil(LoginInitializer::isInitialized, 30000));
        assertFalse(OperateSession.getInstance().getConfig().dujia.switched);
        // A short wait gives a late callback time to arrive before the list is checked to be
        // empty.
        ExampleGame.runUntil(() -> !calls.isEmpty(), 500);
        assertEquals(0, calls.size());
        OperateFacade facade = OperateFacade.getInstance();
        // Any single module being active or visible fails the test.
        assertFalse(facade.isModuleActive() || facade.isModuleVisible() || facade.isSecondModuleActive()
                || facade.isSecondModuleVisible() || facade.isThirdModuleActive());
    }
}
