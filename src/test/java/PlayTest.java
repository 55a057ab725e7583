/*
 * Drives one new game on the headless phone through level 1, reading the game's statics after each
 * key hold to check the map, player position, tile types, camera and unlock flags; pixel positions
 * are tile * 8 + 4, a tile's centre.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A new game loads level 1, the player walks, climbs and jumps to its exit. */
public class PlayTest {

    @Test
    public void newGameWalkClimbJumpToTheExit() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.SELECT);
        // Selecting the cursor's starting item reaches state 4 without the confirmation state 16
        // that newGame expects when a save exists.
        assertTrue("no save yet: no confirmation", Phone.await(4, 1));
        assertEquals(42, ((Number) Phone.get("GameCanvas", "messageId")).intValue());
        assertTrue(Phone.await(1, 6));
        assertEquals(24, ((Number) Phone.get("GameCanvas", "mapWidth")).intValue());
        assertEquals(100, ((Number) Phone.get("Actor", "timeLeft")).intValue());
        assertEquals(2 * 8 + 4, Phone.player("posX"));

        // holdUntil returns false here because posX never passes 180 (22 * 8 + 4) within seven
        // seconds.
        assertFalse("a wall stops the player", Phone.holdUntil(Phone.RIGHT, () -> Phone.player("posX") > 22 * 8 + 4, 7));
        assertEquals(22 * 8 + 4, Phone.player("posX"));
        assertEquals("walked one step up", 1, Phone.tileType());
        assertEquals("the view is in the level's bounds rectangle", 0,
                ((Number) Phone.get("GameCanvas", "activeBoundsIndex")).intValue());
        int cameraY = ((Number) Phone.get("GameCanvas", "cameraY")).intValue();
        assertTrue("climbs the face", Phone.holdUntil(Phone.UP, () -> Phone.tileType() == 3, 3));
        // Row 1's centre: 1 * 8 + 4 = 12.
        assertTrue(Phone.holdUntil(Phone.UP, () -> Phone.player("posY") == 12, 5));
        assertTrue("the camera follows", ((Number) Phone.get("GameCanvas", "cameraY")).intValue() > cameraY);
        assertTrue("jumps down the ledge to the exit", Phone.holdUntil(Phone.LEFT, () -> Phone.state() == 22, 12));
        assertEquals(1, ((Number) Phone.get("GameCanvas", "levelIndex")).intValue());
        int[] flags = (int[]) Phone.get("GameCanvas", "menuFlags");
        // A cleared bit 2 marks level 2 open.
        assertEquals("level 2 unlocked", 0, flags[1] & 2);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(4, 1));
        assertTrue(Phone.await(1, 6));
        assertEquals(24, ((Number) Phone.get("GameCanvas", "mapWidth")).intValue());
        assertEquals(2, Phone.tileType());
    }
}
