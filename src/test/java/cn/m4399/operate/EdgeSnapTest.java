package cn.m4399.operate;

import static cn.m4399.operate.FloatingBallTest.drag;
import static cn.m4399.operate.FloatingBallTest.idle;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.ExampleGame;
import game.HostGameActivity;

@RunWith(RobolectricTestRunner.class)
public class EdgeSnapTest {

    @Test
    public void aBallLetGoMovesToTheNearestEdgeAndTucksHalfBehindIt() throws Exception {
        HostGameActivity game = ExampleGame.start();
        LogoRotateView ball = LogoRotateView.newBuilder(game).build();
        ball.restorePosition();
        ball.attachToWindow();
        int width = ball.getAreaWidth();
        int height = ball.getAreaHeight();
        int size = ball.getIconSize();
        // The ball can be dragged once it has tucked behind its edge.
        idle(4000);

        // The left half goes to the left edge, at the same height; 3 s later it tucks.
        drag(ball, width / 4, height / 2);
        idle(1000);
        // The left edge is x = 0, with the icon fully on screen.
        assertEquals(0, ball.getPositionX());
        assertEquals(height / 2, ball.getPositionY());
        idle(3500);
        // Tucked: half the icon, size / 2, is behind the edge.
        assertEquals(-size / 2, ball.getPositionX());

        // The right half goes to the right edge.
        drag(ball, width * 3 / 4, height / 2);
        idle(1000);
        // The right edge is width - size, the icon fully on screen.
        assertEquals(width - size, ball.getPositionX());
        // Lets it tuck before the next drag.
        idle(3500);

        // The top sixth goes to the top edge, held inside the screen's width.
        drag(ball, width - size / 3, height / 20);
        idle(1000);
        assertEquals(width - size, ball.getPositionX());
        assertEquals(0, ball.getPositionY());
        idle(3500);
        assertEquals(-size / 2, ball.getPositionY());

        // The bottom sixth goes to the bottom edge.
        drag(ball, width / 2, height - size);
        idle(1000);
        // An edge snap keeps the other coordinate: x stays width / 2.
        assertEquals(width / 2, ball.getPositionX());
        assertEquals(height - size, ball.getPositionY());
    }
}
