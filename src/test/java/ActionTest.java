/*
 * Plays levels 1, 3 and 0 to check the action key. It strikes a cracked block away, pushes a block
 * until it jams into a step, carries a stone onto its mark and takes a heart. The tests run in
 * name order after a single trip to the menu in start. Each test ends with Phone.leave before the
 * next one plays its level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The action key strikes (and breaks cracked blocks), blocks are pushed, a stone is picked up and
 * thrown onto its mark, a heart gives back health. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void a_strikeBreaksACrackedBlockAndABlockIsPushedIntoAStep() throws Exception {
        Phone.play(1);
        Phone.walkTo(Phone.DOWN, 9);
        Phone.walkTo(Phone.RIGHT, 3);
        // Tile (4, 9) reads 14 while the cracked block stands. After the strike, actor 11 is gone
        // and the tile reads 0.
        assertEquals("the cracked block fills its tiles", 14, Phone.tileType(4, 9));
        Phone.press(Phone.FIRE);
        assertTrue("struck, it breaks", Phone.await(() -> Phone.actor(11) == null, 2));
        assertEquals(0, Phone.tileType(4, 9));

        Phone.walkTo(Phone.LEFT, 2);
        Phone.walkTo(Phone.DOWN, 13);
        Object block = Phone.actor(10);
        // Positions are pixel tile centres, column * 8 + 4. The block starts at column 6 (52) and
        // jams at column 12 (100).
        assertEquals(6 * 8 + 4, ((Number) Phone.field(block, "posX")).intValue());
        // Stat 4 reaching 1 is taken as jammed. The block then leaves tile (12, 11) as type 2,
        // which the player climbs onto.
        assertTrue("pushed to the wall, the block jams into a step", Phone.holdUntil(Phone.RIGHT,
                () -> Phone.stat(block, 4) == 1, 8));
        assertEquals(12 * 8 + 4, ((Number) Phone.field(block, "posX")).intValue());
        assertEquals(2, Phone.tileType(12, 11));
        assertTrue("and the player climbs onto it", Phone.holdUntil(Phone.RIGHT, () -> Phone.tileType() == 2, 3));
        Phone.leave();
    }

    @Test
    public void b_aStoneIsCarriedAndThrownOntoItsMark() throws Exception {
        Phone.play(3);
        assertEquals(12, Phone.tileType(20, 9));
        Phone.walkTo(Phone.DOWN, 7);
        Phone.walkTo(Phone.RIGHT, 3);
        Phone.hold(Phone.DOWN, 60);
        Phone.press(Phone.FIRE);
        // The Actor field alarmed is read as carrying. It turns true on pickup and false once the
        // stone is thrown.
        assertTrue("picked up", Phone.await(() -> (Boolean) Phone.get("Actor", "alarmed"), 2));
        Phone.walkTo(Phone.DOWN, 8);
        Phone.walkTo(Phone.RIGHT, 10);
        assertTrue("carried", (Boolean) Phone.get("Actor", "alarmed"));
        Phone.walkTo(Phone.DOWN, 11);
        assertTrue("thrown onto the mark", Phone.await(() -> !(Boolean) Phone.get("Actor", "alarmed"), 2));
        // Tile (20, 9) is 12 (the gate) before the throw and 0 after it.
        assertTrue("the gate goes down", Phone.await(() -> Phone.tileType(20, 9) == 0, 3));
        Phone.leave();
    }

    @Test
    public void c_aHeartGivesBackHealth() throws Exception {
        Phone.play(0);
        // timeLeft is the health, set to 50 so the heart's refill to 100 shows. Stat 0 of heart
        // actor 12 then reads 1.
        Phone.set("Actor", "timeLeft", 50);
        Phone.walkTo(Phone.DOWN, 15);
        Phone.walkTo(Phone.RIGHT, 7);
        Phone.press(Phone.FIRE);
        assertEquals(100, ((Number) Phone.get("Actor", "timeLeft")).intValue());
        assertEquals(1, Phone.stat(Phone.actor(12), 0));
        Phone.leave();
    }
}
