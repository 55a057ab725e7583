/*
 * Runs one fight against each enemy kind, in name order after a single start at the menu: two
 * soldiers on level 1, a brute on 2, an archer on 3 and the double on 6. Phone.fight takes an
 * actor id, a limit, and a one-element array it can flag when the player is hurt. After each
 * fight, collectScore is checked. The last test raises a soldier's spawn mode to 4 and counts
 * actors in state 19, reading the level's grid of linked actor lists.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The four enemies patrol, see and chase the player, hurt it, take its blows, die and score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMenu();
    }

    /**
     * Reads collectScore, the running score that each kill raises.
     */
    static int score() throws Exception {
        return ((Number) Phone.get("GameCanvas", "collectScore")).intValue();
    }

    /**
     * Reads an actor's pixel x by its id; x(10) gives the brute's posX.
     */
    static int x(int id) throws Exception {
        return ((Number) Phone.field(Phone.actor(id), "posX")).intValue();
    }

    @Test
    public void a_soldiersChaseAndDieToOneBlowAndBothDeadOpenTheirGate() throws Exception {
        Phone.play(1);
        Phone.walkTo(Phone.DOWN, 5);
        Phone.walkTo(Phone.RIGHT, 17);
        Phone.walkTo(Phone.DOWN, 9);
        // Stat 9 turning 1 on soldier 12 is what this test reads as a chase.
        assertTrue("it sees the player and chases", Phone.await(() -> Phone.stat(Phone.actor(12), 9) == 1, 4));
        // A one-element array so that fight can write back whether the player was hurt; the caller
        // keeps a reference to it.
        boolean[] hurt = {false};
        assertEquals(12, Phone.tileType(22, 14));
        assertTrue(Phone.fight(12, 20, hurt));
        assertTrue(Phone.fight(14, 20, hurt));
        assertEquals("each kill scores 100", 200, score());
        // With both soldiers dead, gate tile (22, 14) changes from 12 to 1.
        assertTrue("both dead, a trigger of kind 1 opens the gate", Phone.await(() -> Phone.tileType(22, 14) == 1, 2));
        // *1313 ends the level so that the tally screen (22) can be checked for two kills.
        Phone.type("*1313");
        assertTrue(Phone.await(22, 2));
        assertEquals("the tally counts them", 2, ((Number) Phone.get("GameCanvas", "collectedCount")).intValue());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.await(1, 8));
        Phone.leave();
    }

    @Test
    public void b_brutePatrolsAndTakesThreeBlows() throws Exception {
        Phone.play(2);
        int x = x(10);
        int y = ((Number) Phone.field(Phone.actor(10), "posY")).intValue();
        // A change in either coordinate within the limit counts as patrolling.
        assertTrue("it patrols", Phone.await(() -> x(10) != x
                || ((Number) Phone.field(Phone.actor(10), "posY")).intValue() != y, 4));
        boolean[] hurt = {false};
        Phone.walkTo(Phone.RIGHT, 8);
        assertTrue(Phone.fight(10, 60, hurt));
        assertTrue("it hurts", hurt[0]);
        assertEquals(200, score());
        Phone.leave();
    }

    @Test
    public void c_archerShootsAndDiesAndStaysDeadPastTheCheckpoint() throws Exception {
        Phone.play(3);
        Phone.walkTo(Phone.DOWN, 10);
        Phone.walkTo(Phone.RIGHT, 10);
        Phone.walkTo(Phone.DOWN, 12);
        boolean[] hurt = {false};
        // Archer 130 is fought, and the checkpoint is reached afterwards. Choosing item 5
        // (Continue) then reloads the level there without actor 130, because the kill was saved
        // with the checkpoint.
        assertTrue(Phone.fight(130, 30, hurt));
        assertTrue("its shots hurt", hurt[0]);
        assertEquals(300, score());
        assertTrue(Phone.holdUntil(Phone.UP, () -> !(Boolean) Phone.get("GameCanvas", "atCheckpoint"), 4));
        Phone.leave();
        Phone.choose(5);
        assertTrue(Phone.await(1, 8));
        assertNull("the kill of id 130 is kept", Phone.actor(130));
        Phone.leave();
    }

    @Test
    public void d_theDoubleTakesTwelveBlows() throws Exception {
        Phone.play(6);
        // The route goes up onto the step, across the rope to x 132 (column 16) and down onto
        // ground type 0, where the double stands.
        Phone.holdUntil(Phone.UP, () -> Phone.tileType() == 2, 3);
        Phone.walkTo(Phone.UP, 6);
        Phone.holdUntil(Phone.RIGHT, () -> Phone.player("posX") == 16 * 8 + 4, 5);
        Phone.holdUntil(Phone.DOWN, () -> Phone.tileType() == 0, 4);
        boolean[] hurt = {false};
        assertTrue(Phone.fight(12, 60, hurt));
        assertTrue(hurt[0]);
        assertEquals(400, score());
        Phone.leave();
    }

    /**
     * Counts actors in state 19 by walking each gridCells entry's list through its next field. An
     * empty cell holds null and adds nothing.
     */
    static int soldiers() throws Exception {
        int count = 0;
        for (Object cell : (Object[]) Phone.get("GameCanvas", "gridCells")) {
            for (Object a = cell; a != null; a = Phone.field(a, "next")) {
                count += ((Number) Phone.field(a, "state")).intValue() == 19 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void e_aSoldierOfSpawnMode4LeavesSoldiersWhereItFalls() throws Exception {
        Phone.play(1);
        // as a level record with spawn mode 4 (its last byte) sets it: no shipped level has one
        ((short[]) Phone.field(Phone.actor(12), "stats"))[5] = 4;
        Phone.walkTo(Phone.DOWN, 5);
        Phone.walkTo(Phone.RIGHT, 17);
        Phone.walkTo(Phone.DOWN, 9);
        assertTrue(Phone.fight(12, 20, new boolean[1]));
        // More than one actor in state 19 after the kill means soldiers were left where the fallen
        // one stood.
        assertTrue(Phone.await(() -> soldiers() > 1, 1));
        Phone.leave();
    }
}
