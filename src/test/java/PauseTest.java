/*
 * Pauses play with the right soft key and tries each pause item: Resume 12, Sound 13, Help 14,
 * Restart 15, Main menu 16 and Exit 17. It also hides the canvas behind a Form and shows it again,
 * and play must then resume into the pause screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The right soft key, or the MIDlet hidden, pauses play; every pause item works. */
public class PauseTest {

    @Test
    public void pauseMenu() throws Exception {
        Phone.toMenu();
        Phone.newGame();
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(9, 1));
        // The pause menu opens on item 12, Resume, which returns to play (1).
        assertEquals(12, Phone.menuItem());
        Phone.press(Phone.SELECT);
        assertTrue("resume", Phone.await(1, 1));

        Phone.press(Phone.BACK);
        Phone.choose(13);
        assertEquals("sound", Boolean.TRUE, Phone.get("GameCanvas", "musicOn"));
        Phone.choose(14);
        assertTrue("help", Phone.await(19, 1));
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(9, 1));
        Phone.choose(17);
        assertTrue("exit asks", Phone.await(13, 1));
        Phone.confirm(false);
        assertTrue(Phone.await(9, 1));
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(1, 1));

        Phone.walkTo(Phone.RIGHT, 6);
        Phone.press(Phone.BACK);
        Phone.choose(15);
        assertTrue("restart asks", Phone.await(14, 1));
        Phone.confirm(true);
        // Restart passes through state 4 before play resumes at x 20, the level start.
        assertTrue(Phone.await(4, 1));
        assertTrue(Phone.await(1, 8));
        assertEquals(2 * 8 + 4, Phone.player("posX"));

        Display display = Display.getDisplay(Phone.midlet());
        Displayable canvas = display.getCurrent();
        // Making another Displayable current hides the canvas. After 3.5 seconds it is shown again
        // and must land on the pause screen (9).
        display.setCurrent(new Form("call"));
        Thread.sleep(3500);
        display.setCurrent(canvas);
        assertTrue("hidden, then shown: paused", Phone.await(9, 2));

        Phone.choose(16);
        assertTrue("main menu asks", Phone.await(15, 1));
        Phone.confirm(true);
        assertTrue(Phone.await(6, 3));
    }
}
