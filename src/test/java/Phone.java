import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the packaged MIDlet jar in MicroEmulator's headless host, as a player's phone runs it, and presses its keys.
 * The game's classes live in the MIDlet's own class loader, so their statics are read by reflection.
 */
final class Phone {

    /**
     * Negative codes are the arrow, fire and soft keys; type sends digits and '*' as their
     * character codes, which are positive.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    private static MIDlet midlet;

    static void boot() throws Exception {
        // Record stores kept in memory mean each boot starts with no save. The jar path can be
        // overridden with the midlet.jar property.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "128",
                System.getProperty("midlet.jar", "target/mam2.jar")});
        // Every other helper needs this MIDlet, for its class loader or its display, so boot must
        // run first.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static MIDlet midlet() {
        return midlet;
    }

    static Field field(String cls, String name) throws Exception {
        // Only static fields are read this way; get and set pass null as the instance.
        Field f = midlet.getClass().getClassLoader().loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int state() throws Exception {
        // Reading through Number works whether the field is a byte, short or int.
        return ((Number) get("GameCanvas", "gameState")).intValue();
    }

    static String text(int id) throws Exception {
        return ((String[]) get("GameCanvas", "textTable"))[id];
    }

    /** Waits up to seconds for the game to reach the state; returns whether it did. */
    static boolean await(int state, double seconds) throws Exception {
        return await(() -> state() == state, seconds);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Boots the game and goes to the main menu, answering No to the sound question. */
    static void toMenu() throws Exception {
        boot();
        if (!await(10, 10)) {
            throw new AssertionError("no sound question");
        }
        // The wait for state 11 is not checked; the main-menu check after the second press catches
        // a miss.
        press(FIRE);
        await(11, 12);
        press(FIRE);
        if (!await(6, 2)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Reads a field of the player's Actor. */
    static int player(String name) throws Exception {
        Object player = get("Actor", "player");
        Field f = player.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(player)).intValue();
    }

    /** The actor with the id among the level's objects, or null. */
    static Object actor(int id) throws Exception {
        for (Object cell : (Object[]) get("GameCanvas", "gridCells")) {
            // a is typed Object, so this call resolves to the instance-field overload, not the
            // class-name one. Each cell heads a chain linked by next, and an empty cell is null.
            for (Object a = cell; a != null; a = field(a, "next")) {
                if (((Number) field(a, "id")).intValue() == id) {
                    return a;
                }
            }
        }
        return null;
    }

    static Object field(Object actor, String name) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(actor);
    }

    static int stat(Object actor, int index) throws Exception {
        return ((short[]) field(actor, "stats"))[index];
    }

    static int health() throws Exception {
        return ((Number) get("Actor", "timeLeft")).intValue();
    }

    /**
     * Fights the actor: faces it and strikes when near (not into a brute's guard), walks at it when not;
     * keeps the player's health up.
     * Returns whether it died (left the level's grid) within seconds, and sets hurt when it struck the player.
     */
    static boolean fight(int id, double seconds, boolean[] hurt) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            Object a = actor(id);
            if (a == null || ((Number) field(a, "state")).intValue() == 0) {
                return true;
            }
            // This assumes a fight starts at 100 health, the value PlayTest sees at the start of a
            // level.
            if (health() < 100) {
                hurt[0] = true;
            }
            // Health is refilled so the player cannot die before the actor does.
            if (health() < 60) {
                set("Actor", "timeLeft", 100);
            }
            int dx = ((Number) field(a, "posX")).intValue() - player("posX");
            int dy = ((Number) field(a, "posY")).intValue() - player("posY");
            // Ties go across. For example, dx = 10 and dy = -20 give UP and facing 0, and a
            // distance of 30 (over 24) means a walk, not a strike.
            boolean across = Math.abs(dx) >= Math.abs(dy);
            int key = across ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            int facing = across ? (dx > 0 ? 3 : 2) : (dy > 0 ? 1 : 0);
            if (Math.abs(dx) + Math.abs(dy) > 24) {
                hold(key, 150);
            } else if (((Number) field(a, "state")).intValue() == 23 && stat(a, 0) == 2) {
                Thread.sleep(150);
            } else {
                // If the player is not facing the actor, one tap turns the player; a later pass
                // strikes with FIRE.
                tap(((Number) get("Actor", "facing")).intValue() != facing ? key : FIRE);
            }
        }
        return false;
    }

    /** The type of the tile at tile (x, y). */
    static int tileType(int x, int y) throws Exception {
        byte[] tiles = (byte[]) get("GameCanvas", "tileAttributes");
        // The & 0xFF keeps a byte of 0x80 or more from giving a negative type. With a width of 24,
        // tile (3, 2) is index 51.
        return (tiles[x + y * ((Number) get("GameCanvas", "mapWidth")).intValue()] & 0xFF) >> 4;
    }

    /** Plays level (0-8) from the main menu with every level opened by the cheat. */
    static void play(int level) throws Exception {
        if (state() == 1) {
            leave();
        }
        // menuFlags[1] holds bits of locked levels. The cheat is typed at most twice and stops as
        // soon as every bit reads 0.
        for (int i = 0; i < 2 && ((int[]) get("GameCanvas", "menuFlags"))[1] != 0; i++) {
            type("*1379");
        }
        choose(6);
        // The level items are text ids 20 to 28.
        choose(20 + level);
        // The confirmation appears only when there is progress to lose.
        if (await(17, 0.5)) {
            confirm(true);
        }
        if (!await(1, 8)) {
            throw new AssertionError("level " + level + " does not start");
        }
    }

    /** From play back to the main menu. */
    static void leave() throws Exception {
        press(BACK);
        choose(16);
        confirm(true);
        if (!await(6, 3)) {
            throw new AssertionError("no main menu");
        }
    }

    /** The type of the tile under the player: the high nibble of GameCanvas.tileIds. */
    static int tileType() throws Exception {
        byte[] tiles = (byte[]) get("GameCanvas", "tileAttributes");
        int width = ((Number) get("GameCanvas", "mapWidth")).intValue();
        // Pixels become tiles by dividing by 8; a posX of 180 is tile 22.
        return (tiles[player("posX") / 8 + player("posY") / 8 * width] & 0xFF) >> 4;
    }

    /** Holds a key down until the check passes or seconds go by; returns whether it passed. */
    static boolean holdUntil(int key, Check check, double seconds) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        display.keyPressed(key);
        boolean ok = false;
        // The result is taken while the key is still down and is checked at least once, even for
        // zero seconds.
        while (!(ok = check.ok()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        display.keyReleased(key);
        Thread.sleep(300);
        return ok;
    }

    /** Walks with an arrow key to the centre of the tile column (left, right) or row (up, down). */
    static boolean walkTo(int key, int tile) throws Exception {
        String axis = key == LEFT || key == RIGHT ? "posX" : "posY";
        // For example, tile 14 has its centre at 116.
        int centre = tile * 8 + 4;
        boolean ahead = key == RIGHT || key == DOWN;
        // Going forward, the key is let go up to 4 px short of the centre; going back, only on
        // reaching it. The game must then settle on the exact centre within a second.
        holdUntil(key, () -> ahead ? player(axis) >= centre - 4 : player(axis) <= centre, 8);
        return await(() -> player(axis) == centre, 1);
    }

    /** Waits up to seconds for the check to pass. */
    static boolean await(Check check, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!check.ok() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A check that first passes just after the deadline still counts.
        return check.ok();
    }

    static int menuItem() throws Exception {
        // The item under the cursor is a text id.
        return ((byte[]) get("GameCanvas", "menuItems"))[((Number) get("GameCanvas", "menuCursor")).intValue()];
    }

    /** Moves the menu's cursor down to the item (a text id) and selects it with the left soft key. */
    static void choose(int item) throws Exception {
        // The cursor only moves down, so items above it are reached by the menu wrapping round.
        for (int i = 0; i < 14 && menuItem() != item; i++) {
            press(DOWN);
        }
        if (menuItem() != item) {
            throw new AssertionError("no menu item " + item);
        }
        press(SELECT);
    }

    /** Answers Yes (or No) on a confirmation screen. */
    static void confirm(boolean yes) throws Exception {
        if (yes) {
            // One UP moves to Yes; No is the item the screen opens on.
            press(UP);
        }
        press(SELECT);
    }

    /** From the main menu: a new game, through its confirmation when there is a save; waits for play. */
    static void newGame() throws Exception {
        choose(4);
        // The confirmation appears only when a save exists.
        if (await(16, 0.5)) {
            confirm(true);
        }
        if (!await(1, 8)) {
            throw new AssertionError("no play");
        }
    }

    static void press(int key) throws Exception {
        hold(key, 250);
    }

    /** Holds a key down for ms, then lets it go and waits two frames. */
    static void hold(int key, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    /** A key pressed and let go within a frame, as a player taps it. */
    static void tap(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(50);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // The char widens to its code, so '*' is 42 and '1' is 49.
            press(keys.charAt(i));
        }
    }
}
