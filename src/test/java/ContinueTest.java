/*
 * Follows one save from start to finish. It reaches the level 0 checkpoint, dies and retries
 * there, then returns to the menu and resumes with Continue. Finally it starts a New game, which
 * asks first because a save exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The checkpoint saves; a retry and Continue resume there; New game then asks first. */
public class ContinueTest {

    @Test
    public void checkpointRetryContinueAndNewGame() throws Exception {
        Phone.toMenu();
        Phone.newGame();
        Phone.walkTo(Phone.RIGHT, 22);
        // Holding UP on the plateau counts as reaching the checkpoint once atCheckpoint turns
        // false. The state is still 1, in play.
        assertTrue("the checkpoint is reached on the plateau", Phone.holdUntil(Phone.UP,
                () -> !(Boolean) Phone.get("GameCanvas", "atCheckpoint"), 4));
        assertEquals(1, Phone.state());

        // Health 10 lets the trap kill at once: state 23 follows, and retryCount counts 1.
        Phone.set("Actor", "timeLeft", 10);
        Phone.walkTo(Phone.LEFT, 20);
        Phone.walkTo(Phone.UP, 4);
        assertTrue("the trap kills", Phone.await(23, 5));
        assertEquals(1, ((Number) Phone.get("GameCanvas", "retryCount")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(1, 8));
        // The retry resumes at tile (17, 5), which is x 140 and y 44, with health back at 100.
        assertEquals("the retry starts at the checkpoint", 17 * 8 + 4, Phone.player("posX"));
        assertEquals(5 * 8 + 4, Phone.player("posY"));
        assertEquals(100, ((Number) Phone.get("Actor", "timeLeft")).intValue());

        // BACK pauses (9), item 16 asks about the menu (15), and Yes returns to it (6). The cursor
        // starts on Continue, item 5, which reloads level 0 at the checkpoint.
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(9, 1));
        Phone.choose(16);
        assertTrue(Phone.await(15, 1));
        Phone.confirm(true);
        assertTrue(Phone.await(6, 3));
        assertEquals("Continue is picked first", 5, Phone.menuItem());
        Phone.press(Phone.SELECT);
        assertTrue(Phone.await(1, 8));
        assertEquals(0, ((Number) Phone.get("GameCanvas", "levelIndex")).intValue());
        assertEquals(17 * 8 + 4, Phone.player("posX"));
        assertEquals(5 * 8 + 4, Phone.player("posY"));

        Phone.press(Phone.BACK);
        Phone.choose(16);
        Phone.confirm(true);
        assertTrue(Phone.await(6, 3));
        // UP moves from Continue to New game, which asks (16) because a save exists. No returns to
        // the menu. Yes starts at (2, 11), x 20 and y 92, with retryCount back to 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertTrue("a saved game is confirmed first", Phone.await(16, 1));
        Phone.confirm(false);
        assertTrue(Phone.await(6, 1));
        Phone.press(Phone.SELECT);
        Phone.confirm(true);
        assertTrue(Phone.await(1, 8));
        assertEquals(2 * 8 + 4, Phone.player("posX"));
        assertEquals(11 * 8 + 4, Phone.player("posY"));
        assertEquals(0, ((Number) Phone.get("GameCanvas", "retryCount")).intValue());
    }
}
