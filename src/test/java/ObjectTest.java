/*
 * Plays the level objects one by one, in name order after one start at the menu. It covers a hint
 * sign, a falling rock, a stone thrower, a pressure plate gate, a rope, a hidden stone that shoves
 * the player, and a lurker that kills.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level objects each do what their Actor code says. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    @Test
    public void a_aHintSignShowsUntilItsKeyIsPressed() throws Exception {
        Phone.play(0);
        // Actor 13, the sign, reads 1 in stat 0 once its trigger fires. UP leaves it in place, and
        // only RIGHT takes it away.
        assertTrue("its trigger shows it", Phone.await(() -> Phone.stat(Phone.actor(13), 0) == 1, 1));
        Phone.hold(Phone.UP, 60);
        assertNotNull("another key leaves it", Phone.actor(13));
        Phone.press(Phone.RIGHT);
        assertTrue("its key takes it away", Phone.await(() -> Phone.actor(13) == null, 3));
        Phone.leave();
    }

    @Test
    public void b_aTriggeredRockFallsAndBlocksTheWay() throws Exception {
        Phone.play(2);
        Phone.walkTo(Phone.DOWN, 15);
        Phone.walkTo(Phone.RIGHT, 19);
        Phone.holdUntil(Phone.UP, () -> Phone.tileType() == 6, 6);
        // Tile (8, 8) is type 4 until the rock, set off by the trigger at tile type 6, lands and
        // makes it 9.
        assertEquals(4, Phone.tileType(8, 8));
        Phone.holdUntil(Phone.LEFT, () -> Phone.tileType() == 4, 4);
        assertTrue("it lands and fills the ground", Phone.await(() -> Phone.tileType(8, 8) == 9, 4));
        Phone.leave();
    }

    @Test
    public void c_aThrowerSendsStonesThatHurt() throws Exception {
        Phone.play(3);
        Phone.walkTo(Phone.DOWN, 6);
        Phone.walkTo(Phone.RIGHT, 12);
        // Standing in the thrower's line, health must drop below 100 within the limit.
        assertTrue(Phone.await(() -> Phone.health() < 100, 8));
        Phone.leave();
    }

    @Test
    public void d_aBlockOnAPlateLowersTheGate() throws Exception {
        Phone.play(5);
        Phone.holdUntil(Phone.LEFT, () -> Phone.tileType() == 0, 2);
        Phone.walkTo(Phone.LEFT, 2);
        Phone.walkTo(Phone.UP, 10);
        // Pushing RIGHT moves the block onto the plate, which turns gate tile (15, 9) from 12 to
        // 0.
        assertEquals(12, Phone.tileType(15, 9));
        assertTrue("the plate lowers the gate", Phone.holdUntil(Phone.RIGHT, () -> Phone.tileType(15, 9) == 0, 8));
        Phone.leave();
    }

    @Test
    public void e_aRopeCarriesThePlayerOverTheChasm() throws Exception {
        Phone.play(6);
        Phone.holdUntil(Phone.UP, () -> Phone.tileType() == 2, 3);
        Phone.walkTo(Phone.UP, 6);
        // Tile (7, 6) is type 11, the rope. Riding it ends at x 132 (column 16) with y still 52,
        // so the player crosses at row 6 without falling.
        assertEquals(11, Phone.tileType(7, 6));
        assertTrue(Phone.holdUntil(Phone.RIGHT, () -> Phone.player("posX") == 16 * 8 + 4, 5));
        assertEquals(6 * 8 + 4, Phone.player("posY"));
        Phone.leave();
    }

    @Test
    public void f_aHiddenStoneShownWhereThePlayerStandsPushesItToTheTileBelow() throws Exception {
        Phone.play(3);
        Phone.walkTo(Phone.DOWN, 10);
        Phone.walkTo(Phone.LEFT, 1);
        Phone.walkTo(Phone.DOWN, 13);
        // Walking onto tile (2, 13) shows the stone as type 14 and moves the player down to row
        // 14, y 116.
        assertTrue(Phone.holdUntil(Phone.RIGHT, () -> Phone.tileType(2, 13) == 14, 3));
        assertEquals("pushed off the stone's tile, down", 14 * 8 + 4, Phone.player("posY"));
        Phone.leave();
    }

    @Test
    public void g_aLurkerCatchesThePlayer() throws Exception {
        Phone.play(6);
        Phone.walkTo(Phone.DOWN, 14);
        // Walking RIGHT into the lurker takes health to 0, and state 23 follows.
        Phone.holdUntil(Phone.RIGHT, () -> Phone.health() == 0, 3);
        assertTrue(Phone.await(23, 4));
    }
}
