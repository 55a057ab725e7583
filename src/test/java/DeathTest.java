import static org.junit.Assert.*;

import org.junit.Test;

/** At no health the player dies; the retry screen's back key asks, then leaves for the menu. */
public class DeathTest {

    @Test
    public void deathThenBackToTheMenu() throws Exception {
        Phone.toMenu();
        Phone.newGame();
        // At 10 health one hit leaves 0; hitCount shows the single hit.
        Phone.set("Actor", "timeLeft", 10);
        Phone.walkTo(Phone.DOWN, 14);
        Phone.walkTo(Phone.RIGHT, 3);
        assertTrue(Phone.await(23, 5));
        assertEquals(0, ((Number) Phone.get("Actor", "timeLeft")).intValue());
        assertEquals(1, ((Number) Phone.get("GameCanvas", "hitCount")).intValue());
        // Back on the retry screen opens confirmation state 15; No returns to 23.
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(15, 1));
        Phone.confirm(false);
        assertTrue("No stays on the retry screen", Phone.await(23, 1));
        Phone.press(Phone.BACK);
        Phone.confirm(true);
        assertTrue(Phone.await(6, 3));
    }
}
