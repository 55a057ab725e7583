/*
 * First starts level 5 through the level select opened by *1379, and checks that the updraft
 * carries the player to the exit with only sideways steering. It then plays level 7, where a
 * trigger starts and ends the drift.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Level 5 carries the player upward, steered left and right only, the camera held on it, to its exit;
 * elsewhere a trigger of kind 3 starts the drift and another ends it. */
public class DriftTest {

    /**
     * With the player at posY, cameraY + posY is the player's height in the view.
     */
    static int camera() throws Exception {
        return ((Number) Phone.get("GameCanvas", "cameraY")).intValue();
    }

    @Test
    public void updraftCarriesThePlayerToTheExit() throws Exception {
        Phone.toMenu();
        Phone.type("*1379");
        Phone.choose(6);
        Phone.choose(24);
        Phone.confirm(true);
        assertTrue(Phone.await(1, 8));
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "drifting"));
        assertEquals(0, ((Number) Phone.get("GameCanvas", "driftDirection")).intValue());
        int y = Phone.player("posY");
        int x = Phone.player("posX");
        // Held DOWN still lets the player rise over 8 pixels, and x stays the same because only
        // RIGHT and LEFT steer.
        Phone.hold(Phone.DOWN, 400);
        assertTrue("down does not hold it", Phone.player("posY") < y - 8);
        assertEquals(x, Phone.player("posX"));
        assertTrue("steered right, clear of the archers", Phone.holdUntil(Phone.RIGHT,
                () -> Phone.player("posX") >= 14 * 8, 3));
        // For example, a camera of -40 with posY 120 gives 80: the player sits 80 pixels down the
        // view.
        assertTrue("the camera holds the player 80 pixels down the view",
                Phone.await(() -> camera() + Phone.player("posY") == 80, 2));
        assertTrue(Phone.await(22, 20));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(1, 8));
        Phone.leave();

        Phone.play(7);
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "drifting"));
        // Walking RIGHT to 9 meets the trigger that sets drifting. When it clears, the player
        // stands on tile type 4, and stat 0 of actor 2 reads 0.
        Phone.walkTo(Phone.RIGHT, 9);
        assertTrue("the updraft starts", Phone.await(() -> (Boolean) Phone.get("GameCanvas", "drifting"), 1));
        assertTrue("and ends at the top", Phone.await(() -> !(Boolean) Phone.get("GameCanvas", "drifting"), 6));
        assertEquals(4, Phone.tileType());
        assertEquals("the exit is set going", 0, Phone.stat(Phone.actor(2), 0));
    }
}
