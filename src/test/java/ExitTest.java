/*
 * Boots the MIDlet, answers the sound question (10) and skips from the title (11) to the menu (6).
 * UP wraps to Exit, which asks (13). FIRE on No returns to the menu, while UP to Yes then SELECT
 * ends it in state 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitConfirmsThenEndsTheMidlet() throws Exception {
        Phone.boot();
        assertTrue(Phone.await(10, 8));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(11, 12));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(6, 1));
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.await(13, 1));
        Phone.press(Phone.FIRE);
        assertTrue("No is picked first", Phone.await(6, 1));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(13, 1));
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.await(0, 1));
        // The half-second wait gives the MIDlet time to end before the check that the emulator no
        // longer holds it as current.
        Thread.sleep(500);
        assertNotSame(Phone.midlet(), MIDletBridge.getCurrentMIDlet());
    }
}
