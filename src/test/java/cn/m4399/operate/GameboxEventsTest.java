/*
 * Checks that a DujiaGameActivity start through the facade makes the SDK report the app launch
 * event, polling the server's recorded events for up to 5000 ms.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ExampleGame;
import game.FacadeExample;

@RunWith(RobolectricTestRunner.class)
public class GameboxEventsTest {

    @Test
    public void startingThroughTheFacadeReportsTheLaunch() throws Exception {
        FacadeExample.startDujia(false);

        assertTrue(ExampleGame.runUntil(
                () -> ExampleGame.server.state.events.contains(GameboxEvents.APP_LAUNCH_EVENT), 5000));
    }
}
