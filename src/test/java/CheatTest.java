/*
 * Drives the cheat codes in one run. *1379 opens every level, *1919 lets the player walk through a
 * wall, and *1313 ends level 9, followed by its ending, the credits and the return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The cheats open every level, let the player through walls and end level 9, whose ending
 * text and credits play before the menu returns. */
public class CheatTest {

    @Test
    public void cheatsAndTheEnding() throws Exception {
        Phone.toMenu();
        Phone.type("*1379");
        int[] flags = (int[]) Phone.get("GameCanvas", "menuFlags");
        assertEquals(0, flags[0]);
        assertEquals("every level open", 0, flags[1]);
        Phone.choose(6);
        // Item 28 starts level 9, which loads as levelIndex 8.
        Phone.choose(28);
        Phone.confirm(true);
        assertTrue(Phone.await(1, 8));
        assertEquals(8, ((Number) Phone.get("GameCanvas", "levelIndex")).intValue());

        // Before *1919, holding RIGHT cannot carry the player past x 92 (column 11). Once
        // cheatActive[3] is set, the player passes x 108 (column 13).
        assertFalse(Phone.holdUntil(Phone.RIGHT, () -> Phone.player("posX") > 11 * 8 + 4, 3));
        Phone.type("*1919");
        assertTrue(((boolean[]) Phone.get("GameCanvas", "cheatActive"))[3]);
        assertTrue("through the wall", Phone.holdUntil(Phone.RIGHT, () -> Phone.player("posX") > 13 * 8 + 4, 3));

        // *1313 reaches state 22. FIRE then brings the ending (24) showing text 40, the credits
        // (20) ending on message 63, and the menu (6).
        Phone.type("*1313");
        assertTrue(Phone.await(22, 2));
        Phone.press(Phone.FIRE);
        assertTrue("the ending", Phone.await(24, 3));
        assertTrue(Phone.await(() -> Phone.text(40).equals(Phone.get("GameCanvas", "currentText")), 1));
        assertTrue("then the credits", Phone.await(20, 20));
        assertEquals(63, ((Number) Phone.get("GameCanvas", "messageId")).intValue());
        assertTrue("then the menu", Phone.await(6, 20));
    }
}
