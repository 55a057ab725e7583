/*
 * Checks the front end in name order after one boot. Start waits through the splash (2) to the
 * sound question (10) and checks the version text, the soft key labels and the save store. The
 * tests then go through the intro to the title and menu, then check that the menu skips disabled
 * items, that the sound toggle works, and that every MIDI piece in the jar parses. They end with
 * the help pages and About. Each test leaves the cursor where the next one expects it.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the sound question, the intro, the title and the main menu's items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Reads menuCursor, the index of the highlighted menu item.
     */
    static int cursor() throws Exception {
        return ((Number) Phone.get("GameCanvas", "menuCursor")).intValue();
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.boot();
        assertTrue("splash", Phone.await(2, 3));
        assertTrue("sound question", Phone.await(10, 8));
        // Text 63 holds the version between the '~' line breaks that Renderer.wrap uses.
        assertTrue(Phone.text(63).indexOf("~1.0.0~") > 0);
        assertEquals("Back", ((String[]) Phone.get("GameCanvas", "labels"))[3]);
        assertNotNull(Phone.get("GameCanvas", "saveStore"));
    }

    @Test
    public void a_soundQuestionIntroAndTitle() throws Exception {
        // The sound question starts on 1; UP moves to 0, and FIRE turns music on and starts the
        // intro (5).
        assertEquals(1, cursor());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(5, 1));
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "musicOn"));
        assertTrue("the intro ends on the title", Phone.await(11, 12));
        // Once the intro ends on the title, these sprite sets must already be loaded in
        // Actor.animations.
        Object[] sets = (Object[]) Phone.get("Actor", "animations");
        for (int set : new int[] {0, 6, 17, 9, 2, 1, 15}) {
            assertNotNull("sprite set " + set, sets[set]);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(6, 1));
    }

    @Test
    public void b_menuSkipsDisabledItems() throws Exception {
        assertEquals(0, cursor());
        Phone.press(Phone.DOWN);
        // With no save, items 1 and 2 (Continue and Select level) are skipped. DOWN goes from 0
        // straight to 3, UP goes back to 0, and a second UP wraps to 6.
        assertEquals("continue and select level are disabled without a save", 3, cursor());
        Phone.press(Phone.UP);
        assertEquals(0, cursor());
        Phone.press(Phone.UP);
        assertEquals("wraps to Exit", 6, cursor());
        Phone.press(Phone.DOWN);
    }

    @Test
    public void c_soundToggle() throws Exception {
        // DOWN reaches Sound at 3. SELECT and FIRE each toggle musicOn, and UP returns the cursor
        // to 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "musicOn"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "musicOn"));
        Phone.press(Phone.UP);
        // The snd entry holds a count byte at 0, then from byte 2 a table of 4-byte offsets, and
        // then the data at 2 + 4 * count. With 12 entries, the data starts at 50. Entry i runs
        // from offset(i) to offset(i + 1), so the last entry only closes the 11th piece. Each
        // piece must parse as a MIDI sequence.
        try (JarFile jar = new JarFile(System.getProperty("midlet.jar", "target/mam2.jar"))) {
            ZipEntry entry = jar.getEntry("snd");
            byte[] data = new byte[(int) entry.getSize()];
            try (InputStream in = jar.getInputStream(entry)) {
                new java.io.DataInputStream(in).readFully(data);
            }
            int count = data[0] & 0xFF;
            assertEquals(12, count);
            for (int i = 0; i < count - 1; i++) {
                int from = offset(data, i), to = offset(data, i + 1);
                MidiSystem.getSequence(new java.io.ByteArrayInputStream(data, 2 + 4 * count + from, to - from));
            }
        }
    }

    /**
     * Reads table entry i as a little-endian int: bytes 10 01 00 00 give 16 + 256 = 272.
     */
    private static int offset(byte[] d, int i) {
        int p = 2 + 4 * i;
        return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | (d[p + 3] & 0xFF) << 24;
    }

    @Test
    public void d_helpTurnsTwoPages() throws Exception {
        // From 0, DOWN skips to 3 and a second DOWN reaches Help at 4, which opens state 19 on
        // page 0. Two more DOWNs stay on page 1, which shows text 62. UP goes back to page 0, and
        // BACK leaves the cursor on 4.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertTrue(Phone.await(19, 1));
        assertEquals(0, ((Number) Phone.get("GameCanvas", "subMenuIndex")).intValue());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Number) Phone.get("GameCanvas", "subMenuIndex")).intValue());
        assertEquals(Phone.text(62), Phone.get("GameCanvas", "currentText"));
        Phone.press(Phone.UP);
        assertEquals(0, ((Number) Phone.get("GameCanvas", "subMenuIndex")).intValue());
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(6, 1));
        assertEquals(4, cursor());
    }

    @Test
    public void e_aboutShowsVersionAndEnds() throws Exception {
        // DOWN reaches About, which opens state 20 with the version in its text. Left alone on a
        // second visit, the text scrolls out and the menu returns by itself.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(20, 1));
        assertTrue(((String) Phone.get("GameCanvas", "currentText")).indexOf("1.0.0") > 0);
        Phone.press(Phone.BACK);
        assertTrue(Phone.await(6, 1));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(20, 1));
        assertTrue("the text scrolls out and the menu returns", Phone.await(6, 10));
    }
}
