import static org.junit.Assert.*;

import org.junit.Test;

/** J23: level 5 carries the player upward, steered left and right only, the camera held on it, to its exit. */
public class DriftTest {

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
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "hasExitFlag"));
        assertEquals(0, ((Number) Phone.get("GameCanvas", "exitMode")).intValue());
        int y = Phone.player("posY");
        int x = Phone.player("posX");
        Phone.hold(Phone.DOWN, 400);
        assertTrue("down does not hold it", Phone.player("posY") < y - 8);
        assertEquals(x, Phone.player("posX"));
        assertTrue("steered left", Phone.holdUntil(Phone.LEFT, () -> Phone.player("posX") < x - 8, 2));
        int playerY = Phone.player("posY");
        int camera = camera();
        assertTrue(Math.abs(camera + playerY - 80) <= 4);
        assertTrue(Phone.await(22, 20));
    }
}
