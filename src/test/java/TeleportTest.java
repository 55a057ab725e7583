import static org.junit.Assert.*;

import org.junit.Test;

/** A teleport pad, set going by its trigger, moves the player to its target and the camera with it. */
public class TeleportTest {

    @Test
    public void padMovesPlayerAndCamera() throws Exception {
        Phone.toMenu();
        Phone.play(7);
        Phone.walkTo(Phone.DOWN, 14);
        Phone.walkTo(Phone.RIGHT, 21);
        assertTrue(((Number) Phone.get("GameCanvas", "cameraX")).intValue() < -40);
        // Stepping up onto the pad sets it going, and the player lands on tile (8, 7).
        assertTrue(Phone.holdUntil(Phone.UP, () -> Phone.player("posY") / 8 == 7, 2));
        assertEquals(8, Phone.player("posX") / 8);
        assertTrue("the camera is on the player at once", ((Number) Phone.get("GameCanvas", "cameraX")).intValue() > -8);
        assertEquals(2, Phone.tileType());
    }
}
