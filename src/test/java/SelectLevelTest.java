/*
 * Unlocks level 2 with a typed cheat, then checks the select-level menu's enabled bit, its cursor
 * wrapping over open levels only, and the confirmation before a level starts over saved progress.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Select level is enabled once level 2 is open, lists only open levels, and starts one after asking. */
public class SelectLevelTest {

    @Test
    public void selectLevelListsOpenLevels() throws Exception {
        Phone.toMenu();
        int[] flags = (int[]) Phone.get("GameCanvas", "menuFlags");
        assertTrue("disabled while level 2 is locked", (flags[0] & 4) != 0);
        Phone.newGame();
        // Phone.type presses each character's code as a key.
        Phone.type("*1313");
        assertTrue("the cheat ends the level", Phone.await(22, 2));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(1, 8));
        Phone.press(Phone.BACK);
        Phone.choose(16);
        Phone.confirm(true);
        assertTrue(Phone.await(6, 3));
        assertEquals(0, ((int[]) Phone.get("GameCanvas", "menuFlags"))[0] & 4);

        Phone.choose(6);
        assertTrue(Phone.await(8, 1));
        assertEquals(20, Phone.menuItem());
        Phone.press(Phone.DOWN);
        assertEquals(21, Phone.menuItem());
        Phone.press(Phone.DOWN);
        // Only items 20 and 21 are open, so a second DOWN wraps back to 20.
        assertEquals("locked levels are skipped", 20, Phone.menuItem());
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(6, 1));

        Phone.choose(6);
        Phone.choose(21);
        assertTrue("progress exists: asks first", Phone.await(17, 1));
        Phone.confirm(true);
        assertTrue(Phone.await(4, 1));
        // Item 21 maps to levelIndex 1, as play chooses 20 + level.
        assertEquals(1, ((Number) Phone.get("GameCanvas", "levelIndex")).intValue());
        assertTrue(Phone.await(1, 8));
    }
}
