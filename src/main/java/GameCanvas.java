/*
 * Runs the whole game on one MIDP canvas. A thread paces frames to at least 125 ms, and each paint
 * call first advances the current state and then draws it, so logic and rendering share one static
 * state machine keyed by gameState. Loading states spread their work over successive frames by
 * switching on stateFrame, which setState resets to -1 and paint increments at its end. During
 * play the map is two tile layers plus an attribute byte per cell, objects sit in y-sorted lists
 * in a grid of 32-pixel cells, and the background is cached in a wrapping offscreen tile ring that
 * redraws only newly exposed strips. Key events become bit masks that paint turns into one-frame
 * press edges, and progress is kept in one record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Fields and most methods are static, so all state is shared; the instance methods are the Canvas,
 * Runnable and CommandListener callbacks that feed keys, visibility changes and frames into that
 * state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * One row per level index, read as pairs: a slot of Actor.animations and a value that level
     * loading passes to Actor.loadSprite or setVariant for that slot. Loading steps search a row
     * for slots 0, 5, 3, 11, 16, 10 and 4; a slot other than 0 that the row does not list has its
     * animation disposed.
     */
    private static int[][] levelSpawns = {
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x03, 1, 0x05, 1, 0x0F, 1, 0x09, 1, 0x0A, 10},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x03, 1, 0x0F, 1, 0x09, 1, 0x0A, 10, 0x0B, 3},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x0F, 1, 0x09, 1, 0x0A, 11, 0x0B, 3},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x0F, 1, 0x09, 1, 0x0A, 9, 0x0B, 3, 0x11, 1, 0x04, 1},
        {0x00, 1, 0x0F, 1, 0x0B, 3, 0x04, 1},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x0F, 1, 0x05, 1, 0x09, 1, 0x0A, 12, 0x0B, 3, 0x11, 1, 0x10, 1},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x0F, 1, 0x05, 1, 0x09, 1, 0x0A, 9, 0x0B, 3, 0x11, 1, 0x10, 1},
        {0x00, 1, 0x01, 1, 0x02, 1, 0x04, 1, 0x0F, 1, 0x05, 1, 0x09, 1, 0x0A, 12, 0x0B, 3, 0x11, 1, 0x10, 1},
        {0x00, 3, 0x09, 1, 0x11, 1, 0x04, 1}
    };

    /**
     * Two bytes per level: the index of the level's first entry in its pack, and the pack number
     * (0, 1 and 2 open /lev1, /lev2 and /lev3 at loading step 15). loadLevel reads six consecutive
     * entries from that first index, so level 4 (pair 6, 1) uses entries 6 to 11 of /lev2.
     */
    private static byte[] levelIndexes = {
        0,  0,
        6,  0,
        12, 0,
        0,  1,
        6,  1,
        12, 1,
        0,  2,
        6,  2,
        12, 2
    };

    /**
     * Per level, 0 makes loadTiles open /tile1 and any other value /tile2.
     */
    private static byte[] tileSetFlags = {
        0, 1, 1, 0, 0, 1, 0, 1, 1
    };

    /**
     * One row per sound slot. Column 0 is compared in playSound and hideNotify with the
     * milliseconds since the sound started, and until it has elapsed a new sound does not
     * interrupt it; column 2 indexes mimeTypes when loadSounds creates the player.
     */
    private static int[][] soundInfo = {
        {0x2328, 2, 1},
        {0x7530, 1, 1},
        {0x258, 1, 1},
        {0x258, 1, 1},
        {0x258, 3, 1},
        {0x258, 2, 1},
        {0x258, 1, 1},
        {0x258, 2, 1},
        {0x258, 2, 1},
        {0x258, 1, 1},
        {0x258, 3, 1},
        {0x258, 3, 1},
        {0x258, 1, 1}
    };

    /**
     * Text id shown on the loading screen of each level when setState enters state 4 or 12; the
     * drawing code shows only ids of 0 or more, so -1 shows nothing, and the id after it is drawn
     * as the hint line.
     */
    private static byte[] levelMessageIds = {
        42, 44, -1, 46, 48, 50, -1, 52, -1
    };

    private static String recordStoreName = "MM2";

    /**
     * A restart of sound pendingSoundIndex is pending while the delay is above zero; hideNotify
     * only records one when the delay is 0 or below, and showNotify consumes it.
     */
    private static int pendingSoundIndex;
    private static int pendingSoundDelay = -1;
    /**
     * Current state: 0 ends the run loop and destroys the MIDlet, 1 is play, 2 the startup loader,
     * 3 unloading back to the menu, 4 level loading; the other values are menus, dialogs and text
     * screens handled in paint.
     */
    static short gameState = 0;
    /**
     * State a two-choice dialog enters when its first choice (cursor 0) is confirmed; the second
     * choice goes back to previousState.
     */
    private static short menuFallbackState = 0;
    /**
     * State before the last setState call; help pages, dialogs and the back key return to it.
     */
    private static short previousState = 0;
    /**
     * State resumed from the in-game menu, recorded by setState on entry to state 9 unless the
     * state being left is 19, 13, 14 or 15, so coming back from a help page or dialog keeps the
     * state the menu was first opened from.
     */
    private static short returnState = 0;
    /**
     * Frames spent in the current state: setState sets -1 and paint adds one at its end, so the
     * state's first update in the next paint sees 0. Loading states use it as a step index, and
     * menus set it back to -1 to force a full redraw.
     */
    private static int stateFrame = -1;
    private static long frameElapsed;
    private static long frameStartTime;
    /**
     * Handshake with run: run sets it and calls repaint, paint clears it before any work, and run
     * spins until it is clear, so each frame is processed once and extra system repaints return at
     * once.
     */
    private static boolean paintPending = true;
    /**
     * Start time of the previous frame; loading states set it to -1, which keeps run from treating
     * a slow loading step as the app having been away.
     */
    private static long lastFrameTime = -1;
    /**
     * hideNotify and showNotify act only while this is true, and it is set only by run around its
     * own calls to them after a long frame gap.
     */
    private static boolean visible = false;
    private static Actor playerObject;
    private static Renderer renderer;
    private static long stateStartTime;
    /**
     * When true, the next updateGame scores and ends the level instead of simulating a frame.
     */
    static boolean levelFinished = false;
    /**
     * True when the next level load must rebuild sprites and tiles; it is cleared once a level has
     * loaded and set again when a level is finished or the game returns to the menu, so reloading
     * the same level skips those steps.
     */
    private static boolean loadSprites = true;
    /**
     * While drifting, updateCamera follows the target only vertically, keeping it 80 pixels below
     * the view top when driftDirection is 0 and 26 pixels below otherwise.
     */
    static boolean drifting;
    static int driftDirection;
    /**
     * Bit n set marks Actor.animations[n] as loaded by the startup loader; state 3 disposes every
     * other slot of the 24 and keeps these.
     */
    private static int spriteLoadedMask = 0;
    private static Renderer splashRenderer;
    private static Renderer logoRenderer;
    /**
     * One renderer per tile layer, built by loadTiles from the level's tile pack.
     */
    private static Renderer[] tileRenderers;
    /**
     * 136x120 ring of 17x15 background tiles of 8 pixels, created at loading step 19 and dropped
     * when leaving to the menu; the end-of-level summary is also drawn into it once and then
     * copied each frame.
     */
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int menuOffsetY = 0;
    /**
     * Text of the current screen and the value measureText gave for it; setState clears both so
     * each state fetches and measures its text once, and -1 means not yet measured. The scrolling
     * panels use the value as the text's height in pixels.
     */
    private static int cachedTextWidth = -1;
    private static String currentText;
    /**
     * Object grid: one cell per 4x4 tiles (32 pixels), each cell heading a list linked through
     * Actor.next and kept sorted by posY.
     */
    static int gridWidth;
    static int gridHeight;
    static int gridCellCount;
    static Actor[] gridCells;
    /**
     * Objects whose grid cell must be recomputed, with the cell each was linked into when queued;
     * updateGame relinks them after all updates of the frame. Both arrays hold 20 entries,
     * allocated at loading step 17.
     */
    private static int pendingRemovalCount;
    private static short[] pendingCellIndex;
    private static Actor[] pendingObjects;
    /**
     * Heads of the three per-layer draw lists that drawVisibleObjects builds and empties every
     * frame.
     */
    private static Actor[] layerHeads;
    /**
     * Two layers of tile ids, one byte per map cell, where 255 means no tile. Each attribute byte
     * holds the drawing flags of layer 0 in bits 0 and 1, those of layer 1 in bits 2 and 3, and a
     * tile type in the high nibble that tileTypeAt returns.
     */
    private static byte[][] tileLayers;
    private static byte[] tileAttributes;
    /**
     * Raw object records of the loaded level; freed once loadLevelObjects has parsed them.
     */
    private static byte[] levelData;
    static int mapWidth;
    static int mapHeight;
    static int mapCellCount;
    /**
     * Current level, 0 to 8; finishing level 8 raises it to 9, which sends state 22 to state 3 and
     * state 3 to the ending message. It starts at -1 until the save is loaded or a game is reset.
     */
    private static byte levelIndex = -1;
    /**
     * viewCellX/Y is the map cell at the start of the 17x15 window held by the offscreen ring, and
     * viewOffsetX/Y the ring slot where that cell is drawn; scrollX/Y is the last drawn map pixel
     * of the view's top left corner.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int viewCellX = 0;
    private static int viewCellY = 0;
    private static int viewOffsetX = 0;
    private static int viewOffsetY = 0;
    /**
     * Negated map position of the view's top left corner: an object at map x is drawn at x +
     * cameraX, and at y + cameraY + 21 because the view starts below the 21-pixel HUD bar. Paint
     * and updateCamera keep it within -(mapWidth*8 - 128) to 0 and -(mapHeight*8 - 107) to 0.
     */
    static int cameraX = 0;
    static int cameraY = 0;
    /**
     * Grid cell range visible in the last frame; when it changes updateGame deactivates the
     * objects of the old range.
     */
    private static int visibleMinCol = 1;
    private static int visibleMaxCol = 1;
    private static int visibleMinRow = 1;
    private static int visibleMaxRow = 1;
    /**
     * Forces paint to redraw the whole ring in the next frame; paint also sets it when a scroll is
     * too long for strip updates, and clears it after drawing.
     */
    static boolean viewDirty = false;
    private static int lastCameraX = -1;
    private static int lastCameraY = -1;
    private static boolean cameraMoved = true;
    static Actor cameraTarget;
    private static byte cameraState;
    /**
     * Look-ahead offsets indexed by Actor.facing; updateCamera subtracts a quarter, half or all of
     * them from the centred position, so direction 0 shows more map above the target, 1 below, 2
     * to the left and 3 to the right.
     */
    private static byte[] cameraLeadX = {0, 0, -42, 42};
    private static byte[] cameraLeadY = {-35, 35, 0, 0};
    /**
     * Camera bound rectangles from type 86 level records, four shorts each in the order top,
     * bottom, left, right, with a flag byte per rectangle naming the edges the view may not cross
     * (1 top, 2 bottom, 4 left, 8 right). Space is allocated for three; activeBoundsIndex is the
     * one being applied, or -1.
     */
    static int activeBoundsIndex;
    private static short[] boundsRects;
    static byte[] boundsFlags;
    private static int boundsCount;
    /**
     * Player position before its update in this frame, compared afterwards by updateCamera to tell
     * whether the target moved.
     */
    private static int lastTargetX;
    private static int lastTargetY;
    /**
     * Facing direction used while Actor.aiState is 0, so the look-ahead keeps its last direction.
     */
    private static int lastCameraDir = 1;
    /**
     * menuItems holds the ids menuBaseIndex upward of the current list menu, menuCursor indexes
     * it, and menuScrollOffset is the first of at most visibleMenuItems (six) rows shown.
     */
    private static int menuBaseIndex;
    private static int menuItemCount;
    private static int menuCursor = 0;
    private static int menuCategory = 0;
    /**
     * Item id to put the cursor on when the next menu is built, or -1 to use the default; dialogs
     * and sub-screens set it so backing out lands on the entry that opened them.
     */
    private static int pendingMenuItem = -1;
    /**
     * One mask per menu category (0 main menu, 1 level select, 2 the in-game menu of state 9, 3
     * the menu of state 18): bit n set means item menuBaseIndex + n is skipped by the cursor and
     * drawn in colour row 1. Category 1 bit n thus locks level n, and category 0 bit 1 blocks item
     * 5, which loads the save and starts its level. Masks 0 and 1 are saved.
     */
    private static int[] menuFlags = {0x0000, 0xFFFF, 0x0000, 0x0000};
    private static int menuScrollOffset;
    private static int visibleMenuItems;
    private static int menuTopPad = 0;
    /**
     * Room for 14 item ids; the longest list built here has nine.
     */
    private static byte[] menuItems = new byte[14];
    /**
     * Help pages of state 19 are text ids subMenuBase + subMenuIndex, for subMenuIndex 0 to
     * subMenuCount - 1.
     */
    private static int subMenuBase = 0;
    private static int subMenuCount = 0;
    private static int subMenuIndex = 0;
    private static int stateTicks;
    private static int messageId;
    /**
     * Forces the soft-key labels to be drawn again at the end of the frame even when they have not
     * changed.
     */
    private static boolean redrawNeeded = true;
    private static String[] labels;
    /**
     * drawnLabelA/B are the label indices last drawn, currentLabelA/B the ones requested this
     * frame by setSoftKeyLabels; a difference triggers a redraw.
     */
    private static int drawnLabelA = -1;
    private static int drawnLabelB = -1;
    private static int currentLabelA = -1;
    private static int currentLabelB = -1;
    /**
     * Parts of the play HUD to draw this frame: 255 draws the whole top bar, bit 2 the time bar.
     * Paint clears it after drawing, so code that wants a part drawn sets its bit every frame it
     * is needed.
     */
    static int hudFlags = 0;
    /**
     * Frames the time bar keeps flashing; while above zero updateGame requests the bar each frame
     * and odd values draw its filled part in a plain colour.
     */
    static int flashTimer = 0;
    /**
     * Save record image of 385 bytes: a 13-byte header (valid flag, checkpoint flag, level, two
     * menu masks, total score, retries) optionally followed by the level snapshot. It is always
     * written whole.
     */
    private static int saveBufferPos = 0;
    private static byte[] saveBuffer = new byte[0x181];
    /**
     * Checkpoint position, the centre of the trigger rectangle that fired it, written into the
     * snapshot by state 21.
     */
    static int spawnX = 0;
    static int spawnY = 0;
    /**
     * Ids of triggers that fired in this level, saved with the snapshot so they stay fired after a
     * reload; holds 50.
     */
    static short[] unlockedIds = new short[50];
    static byte unlockedCount = 0;
    /**
     * True when a level should start from its beginning; state 21 clears it when a checkpoint is
     * saved, so the next load of the level restores the snapshot instead.
     */
    private static boolean atCheckpoint = true;
    /**
     * Ids of items collected in this level (up to 100); savedCollectedCount is the count at the
     * last snapshot, restored when the level reloads, so items taken after it can be collected
     * again.
     */
    private static short[] collectedIds = new short[100];
    private static int collectedCount;
    private static int savedCollectedCount;
    private static RecordStore saveStore;
    private static boolean musicOn = false;
    private static String[] mimeTypes = {"audio/vnd.qcelp", "audio/midi"};
    /**
     * One Player per sound slot 0 to 10, created by loadSounds; currentPlayerIndex is the slot
     * playing (-1 for none) and playStartTime when it started.
     */
    private static Player[] players = new Player[11];
    private static int currentPlayerIndex = -1;
    private static long playStartTime = 0L;
    /**
     * Trigger objects parsed from type 27 records, linked through Actor.next outside the grid.
     */
    private static Actor firstDynamicObject;
    private static Actor lastDynamicObject;
    static int maxObjectId;
    /**
     * Frames during which key presses are ignored; run decrements it once per frame.
     */
    private static int inputLockFrames;
    /**
     * Maps the absolute key code to a bit number: KEY_NUM1 to KEY_NUM9 (49 to 57) to 1 to 9, codes
     * 1 to 7 (negative device codes after Math.abs) to 10 to 16, the command pseudo codes 21 and
     * 22 to 15 and 16, KEY_STAR (42) to 18 and KEY_POUND (35) to 19; every other code maps to 0.
     */
    private static byte[] keyCodeMap;
    /**
     * heldKeys collects bits from key events; once per frame paint sets pressedKeys to the bits
     * held now but not in prevKeyState, so each press shows for one frame. releasedKeys marks keys
     * released before any frame had seen them held.
     */
    static int prevKeyState;
    private static int pressedKeys;
    private static int heldKeys;
    private static int releasedKeys;
    private static String[] textTable;
    /**
     * Currently open pack: its path, its offset count (one more than its entries), the offsets
     * relative to the data after the header, and, when opened with data, every entry's bytes.
     */
    private static String currentResourcePath;
    private static int resourceCount;
    private static int[] resourceOffsets;
    private static byte[][] resourceCache;
    /**
     * Per cheat, how many steps of its sequence have matched; cheatActive holds the on/off state
     * of the toggle cheats.
     */
    private static int[] cheatProgress = new int[4];
    public static boolean[] cheatActive = new boolean[4];
    /**
     * Each step must equal the whole pressedKeys mask of a frame with a new press, so a step only
     * matches when its key is the only new press in that frame.
     */
    private static int[][] cheatSequences = {
        {0x40000, 2, 8, 0x80, 0x200},
        {0x40000, 2, 8, 2, 8},
        {0x40000, 2, 0x80, 2, 0x80},
        {0x40000, 2, 0x200, 2, 0x200}
    };
    /**
     * elapsedMs counts only time spent in state 1: gameTimeBase is when play time started, moved
     * forward by every stretch spent outside state 1, and lastTickTime is the last frame spent in
     * play.
     */
    private static boolean firstTick = true;
    private static long lastTickTime = 0;
    private static long gameTimeBase = 0;
    private static int elapsedMs = 0;
    private static int levelScore = 0;
    private static int totalScore = 0;
    private static short collectScore = 0;
    static int hitCount = 0;
    static int retryCount = 0;
    private static Random random = new Random();

    /**
     * Switches state and does the one-time set-up for the new state. Order matters: returnState is
     * taken from the state being left before gameState changes, and the text caches are cleared so
     * the new state measures its own text.
     */
    public static void setState(short newState) {
        currentText = null;
        cachedTextWidth = -1;
        stateTicks = 0;

        if (newState == 9 && gameState != 19
            && gameState != 13 && gameState != 14 && gameState != 15) {
            returnState = gameState;
        }

        previousState = gameState;
        gameState = newState;
        stateFrame = -1;

        switch (newState) {
            case 1:
                // The first play frame draws the whole HUD.
                hudFlags = 255;
                break;

            case 18:
                // The state 18 menu lists items 7 to 10 with every entry selectable.
                menuCategory = 3;
                menuFlags[3] = 0;
                setupMenu(7, 12);
                break;

            case 12:
            case 4:
                // Loading screens show the level's message from levelMessageIds.
                messageId = levelMessageIds[levelIndex];
                break;

            case 23:
                break;

            case 11:
                playSound(1);
                break;

            case 6:
                // Item 6 of the main menu stays blocked while level 1 is locked, that is until
                // level 0 has been finished.
                if ((menuFlags[1] & 2) != 0) {
                    menuFlags[0] |= 4;
                } else {
                    menuFlags[0] &= ~4;
                }

                menuCategory = 0;
                // Main menu items 4 to 10; setupMenu then picks the starting cursor.
                setupMenu(4, 11);
                break;

            case 8:
                menuCategory = 1;
                // Level select lists items 20 to 28, one per level, with locks from menuFlags[1].
                setupMenu(20, 29);
                break;

            case 9:
                // The in-game menu stops sound and cancels any pending restart; when opened from
                // play it also forgets the remembered item so the cursor starts at the top.
                stopSound();
                pendingSoundDelay = 0;
                menuCategory = 2;

                if (previousState == 1) {
                    pendingMenuItem = -1;
                }

                setupMenu(12, 18);
                break;

            case 24:
                setupMenu(4, 4);
                break;

            case 10:
                // The sound question starts on its second choice.
                menuCursor = 1;
                break;

            case 5:
                // The startup sprite loader scrolls text 39 while it works.
                messageId = 39;
                break;

            default:
                break;
        }
    }

    /**
     * Makes this canvas current in full-screen mode, registers two commands that commandAction
     * turns into pseudo key presses, fills the key map and enters state 2 so the first frames run
     * the startup loader. GloftMAM2.instance must already be set.
     */
    GameCanvas() {
        GloftMAM2 midlet = GloftMAM2.instance;
        Display.getDisplay(midlet).setCurrent(this);
        setFullScreenMode(true);
        setCommandListener(this);
        addCommand(new Command("Info", 4, 1));
        addCommand(new Command("Item", 2, 1));
        keyCodeMap = new byte[58];

        // Digits 1 to 9 arrive as codes 49 to 57 and map to bits 1 to 9.
        for (byte i = 1; i < 10; i++) {
            keyCodeMap[i + 48] = i;
        }

        // Entries 1 to 7 receive negative device codes -1 to -7, because the key handlers index
        // with Math.abs; 21 and 22 are the codes commandAction sends.
        keyCodeMap[1]  = 10;
        keyCodeMap[2]  = 11;
        keyCodeMap[3]  = 12;
        keyCodeMap[4]  = 13;
        keyCodeMap[5]  = 14;
        keyCodeMap[6]  = 15;
        keyCodeMap[7]  = 16;
        keyCodeMap[21] = 15;
        keyCodeMap[22] = 16;
        keyCodeMap[42] = 18;
        keyCodeMap[35] = 19;

        gameState = 2;
    }

    /**
     * Restores after the app was away: replays remembered music, puts two-choice dialogs on their
     * second choice and the in-game menu on its first entry, and sets stateFrame to -1 so the next
     * frame redraws fully, except in loading states, whose stateFrame is a step index that must
     * not restart.
     */
    protected final void showNotify() {
        if (!visible) {
            return;
        }

        if (pendingSoundDelay > 0) {
            playSound(pendingSoundIndex);
            pendingSoundDelay = -1;
        }

        if (gameState == 15 || gameState == 14 || gameState == 16
            || gameState == 17 || gameState == 13) {
            menuCursor = 1;
        }

        if (gameState == 9) {
            menuCursor = 0;
        }

        // States 2, 3, 4, 5 and 12 keep their stateFrame because they count loading steps with it.
        if (gameState != 5 && gameState != 3 && gameState != 4
            && gameState != 12 && gameState != 2) {
            stateFrame = -1;
        }

        redrawNeeded = true;
    }

    /**
     * Prepares for the app going away: notes the music if it is still within its length, stops
     * sound, ignores keys for three frames, asks for a full HUD redraw and, during play, opens the
     * in-game menu.
     */
    protected final void hideNotify() {
        if (!visible) {
            return;
        }

        boolean soundActive = false;

        if (pendingSoundDelay <= 0) {
            // Only sound slot 1 is remembered. The elapsed time subtracts the last frame gap,
            // which is the time the app was away when run makes this call, so that gap does not
            // count toward the sound's length.
            if (musicOn && currentPlayerIndex >= 0
                && currentPlayerIndex == 1) {
                long elapsed = System.currentTimeMillis() - (frameStartTime - lastFrameTime);
                if (elapsed - playStartTime < soundInfo[currentPlayerIndex][0]) {
                    soundActive = true;
                }
            }

            // remember the interrupted music so showNotify can restart it
            if (soundActive) {
                pendingSoundDelay = 10;
                pendingSoundIndex = currentPlayerIndex;
            }
        }

        // Sound stops unconditionally; showNotify restarts it only if a restart was recorded
        // above.
        stopSound();
        lockInput(3);
        hudFlags = 255;

        if (gameState == 1) {
            setState((short) 9);
        }
    }

    /**
     * Frame loop on its own thread: each pass requests one paint, waits until paint has consumed
     * it, then waits until at least 125 ms have passed since the frame started, and updates the
     * play timer. It ends when gameState becomes 0 and then destroys the MIDlet.
     */
    public final void run() {
        Thread.yield();

        while (gameState != 0) {
            // a long gap between frames is treated like the app being hidden and shown again
            if (frameStartTime - lastFrameTime > 3000L && lastFrameTime != -1L) {
                // Both notify methods return at once unless visible is true, so it is raised only
                // for these two calls.
                visible = true;
                hideNotify();
                showNotify();
                visible = false;
            }

            lastFrameTime = frameStartTime;
            // Input lock counts down by one per frame.
            if (inputLockFrames > 0) {
                inputLockFrames--;
            }

            paintPending = true;
            repaint();

            // paint clears paintPending at its start, so this spin ends as soon as the frame's
            // paint has begun.
            while (paintPending) {
                Thread.yield();
            }

            // A negative elapsed time, as after the clock was set back, also ends the wait instead
            // of stalling.
            do {
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                Thread.yield();
            } while (frameElapsed >= 0L && frameElapsed < 125L);

            // Any frame outside state 1 arms firstTick, so the next play frame shifts gameTimeBase
            // by the time spent away and elapsedMs excludes menus and pauses.
            if (gameState != 1) {
                firstTick = true;
            } else {
                // elapsedMs of 0 means a fresh level: the base is set one millisecond in the past
                // so elapsedMs becomes nonzero and the base is not reset again on the next frame.
                if (elapsedMs == 0) {
                    gameTimeBase = System.currentTimeMillis() - 1L;
                }

                // Example: left at 10 000 ms of play for 5 s, the base moves 5 s forward and
                // elapsedMs resumes at about 10 000.
                if (firstTick) {
                    if (elapsedMs != 0) {
                        gameTimeBase += System.currentTimeMillis() - lastTickTime;
                    }
                    firstTick = false;
                }

                lastTickTime = System.currentTimeMillis();
                long currentTime = System.currentTimeMillis();
                elapsedMs = (int) (currentTime - gameTimeBase);
            }

            // The next frame is timed from here, after the wait.
            frameStartTime = System.currentTimeMillis();
        }

        GloftMAM2.instance.destroyApp(true);
    }

    /**
     * Builds a Renderer from the given entry of the currently open pack, which must have been
     * opened with loadResource.
     */
    private static Renderer createRenderer(int index, int param, boolean flag) {
        Renderer r = new Renderer();
        r.init(readResource(index, false), 0, 1, false);
        return r;
    }

    /**
     * Advances one play frame: ends the level if flagged, updates the player and every object in
     * the grid cells near the view, applies queued cell moves, runs the triggers, moves the camera
     * and tracks which cells are visible. The player is updated first and skipped in the cell
     * walk, so it updates once per frame.
     */
    private static void updateGame() {
        processCheats();
        redrawNeeded = true;

        if (levelFinished) {
            levelFinished = false;
            drifting = false;
            atCheckpoint = true;
            loadSprites = true;
            // levelIndex is advanced before its lock bit is cleared, so finishing a level unlocks
            // the next one; the summary screen therefore titles itself with levelIndex - 1.
            levelIndex++;
            menuFlags[1] = menuFlags[1] & ~(1 << levelIndex);
            setState((short) 22);
            // Score is 2000, plus 500 minus the seconds played (not below 0), plus item points,
            // plus 500 for no retries or minus 300 per retry up to three, minus 100 per hit up to
            // five, floored at 0. Example: 200 s, 300 item points, 2 retries and 7 hits give 2000
            // + 300 + 300 - 600 - 500 = 1500.
            levelScore = 2000;
            int timeBonus = 500 - elapsedMs / 1000;

            if (timeBonus < 0) {
                timeBonus = 0;
            }

            levelScore += timeBonus;
            levelScore += collectScore;

            if (retryCount == 0) {
                levelScore += 500;
            } else {
                int penalty = retryCount > 3 ? 3 : retryCount;
                levelScore += penalty * -300;
            }

            int hitPenalty = hitCount > 5 ? 5 : hitCount;
            levelScore += hitPenalty * -100;
            if (levelScore < 0) {
                levelScore = 0;
            }
            totalScore += levelScore;
            // Saves only the header, with the new level, unlock mask and total score.
            saveOrLoadGame(true, false);
            return;
        }

        // During play the right soft key shows label 4, drawn as an arrow.
        setSoftKeyLabels(0, 4);
        lastTargetX = playerObject.posX;
        lastTargetY = playerObject.posY;
        playerObject.update();

        // Grid rows and columns overlapping the view plus a margin: 28 pixels above and below the
        // 107-pixel view (135 = 107 + 28) and 16 pixels beside the 128-pixel view. Example:
        // cameraX -100 gives columns 84/32 = 2 to 244/32 = 7.
        int minRow = (-28 - cameraY) / 32;
        if (minRow < 0) {
            minRow = 0;
        }

        int maxRow = (135 - cameraY) / 32;
        if (maxRow >= gridHeight) {
            maxRow = gridHeight - 1;
        }

        int minCol = (-16 - cameraX) / 32;
        if (minCol < 0) {
            minCol = 0;
        }

        int maxCol = (144 - cameraX) / 32;
        if (maxCol >= gridWidth) {
            maxCol = gridWidth - 1;
        }

        int cellIndex = minCol + minRow * gridWidth;
        int cellSpan = maxCol - minCol + 1;

        // Walks the window row by row; after each row cellIndex skips the columns outside it.
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = 0; col < cellSpan; col++) {
                Actor obj;
                for (obj = gridCells[cellIndex]; obj != null; obj = obj.next) {
                    if (obj != playerObject) {
                        obj.update();
                    }
                    // Every object in the window is flagged animating, the player included.
                    obj.animating = true;
                }
                cellIndex++;
            }
            cellIndex += gridWidth - cellSpan;
        }

        // Cell moves are applied only after all updates, because removeObject clears an object's
        // next link, which would end a cell walk that was passing through it.
        for (int i = 0; i < pendingRemovalCount; i++) {
            removeObject(pendingObjects[i], pendingCellIndex[i]);
            // Unlinked from the cell it was queued in and re-added at its current position, which
            // may be the same cell.
            addObject(pendingObjects[i]);
            pendingObjects[i] = null;
        }

        pendingRemovalCount = 0;

        // Triggers run only while timeLeft is positive, and each is skipped once done (stats[0] 1)
        // or once the state has left 1, so a checkpoint that enters state 21 stops the others for
        // this frame. A trigger's rectangle spans stats[1] by stats[2] pixels from posX, posY.
        if (Actor.timeLeft > 0) {
            for (Actor a = firstDynamicObject; a != null; a = a.next) {
                if (a.stats[0] != 1 && gameState == 1) {
                    int[] actorBounds = {a.posX, a.posY, a.posX + a.stats[1], a.posY + a.stats[2]};

                    // Same window as the grid walk, in map pixels and clamped to the map.
                    int top = -28 - cameraY;
                    if (top < 0) {
                        top = 0;
                    }

                    int bottom = 135 - cameraY;
                    if (bottom > mapHeight << 3) {
                        bottom = mapHeight << 3;
                    }

                    int left = -16 - cameraX;
                    if (left < 0) {
                        left = 0;
                    }

                    int right = 144 - cameraX;
                    if (right > mapWidth << 3) {
                        right = mapWidth << 3;
                    }

                    int[] viewBounds = {left, top, right, bottom};

                    if (Actor.overlaps(actorBounds, viewBounds)) {
                        // stats[9] marks a trigger as armed. Kinds 0, 2 and 3 arm when the actor
                        // whose id is stats[5] stands inside the rectangle; kind 1 arms once both
                        // objects named by stats[5] and stats[6] have reached state 0.
                        if (a.stats[9] == 0) {
                            if (a.stats[3] == 0 || a.stats[3] == 2 || a.stats[3] == 3) {
                                Actor source;

                                if (a.stats[5] == Actor.player.id) {
                                    source = Actor.player;
                                } else {
                                    // findVisibleById returns a fresh Actor when the id is not in
                                    // the cells near the view, so source is never null here.
                                    source = findVisibleById(a.stats[5]);
                                }

                                if (source.state != -1) {
                                    int[] sourceBounds = {a.posX, a.posY, a.posX + a.stats[1], a.posY + a.stats[2]};

                                    if (Actor.contains(source.posX, source.posY, sourceBounds)) {
                                        a.stats[9] = 1;

                                        if (a.stats[3] == 3) {
                                            // Kind 3 also sets the drift camera: stats[7] of -1
                                            // turns drifting on, and stats[8] other than -1 gives
                                            // direction 1.
                                            drifting = a.stats[7] == -1;

                                            driftDirection = a.stats[8] != -1 ? 1 : 0;

                                            Actor.player.setMode(0);
                                        }
                                    }
                                }
                            } else if (a.stats[3] == 1) {
                                for (int j = 0; j < 2; j++) {
                                    if (a.stats[5 + j] != -1) {
                                        Actor sub = findVisibleById(a.stats[5 + j]);

                                        if (sub.state == 0) {
                                            // A watched object that reached state 0 is replaced by
                                            // -1 so it is not looked up again; both at -1 arms the
                                            // trigger.
                                            a.stats[5 + j] = -1;
                                        }
                                    }
                                }

                                if (a.stats[5] == -1 && a.stats[6] == -1) {
                                    a.stats[9] = 1;
                                }
                            }
                        }

                        if (a.stats[9] != 0) {
                            // Once armed, stats[4] counts frames down. At zero, kind 2 records the
                            // rectangle's centre as the checkpoint and enters state 21, and other
                            // kinds pass stats[7] and stats[8] to trigger; either way the trigger
                            // is marked done and its id kept for the save.
                            if (--a.stats[4] <= 0) {
                                if (a.stats[3] == 2) {
                                    spawnX = a.posX + a.stats[1] / 2;
                                    spawnY = a.posY + a.stats[2] / 2;
                                    setState((short) 21);
                                } else {
                                    for (int k = 0; k < 2; k++) {
                                        a.trigger(a.stats[7 + k]);
                                    }
                                }

                                a.stats[0] = 1;
                                unlockedIds[unlockedCount] = a.id;
                                unlockedCount++;
                            }
                        }
                    }
                }
            }
        }

        // The window is computed again because the camera may have moved.
        updateCamera();
        minRow = (-28 - cameraY) / 32;
        if (minRow < 0) {
            minRow = 0;
        }

        maxRow = (135 - cameraY) / 32;
        if (maxRow >= gridHeight) {
            maxRow = gridHeight - 1;
        }

        minCol = (-16 - cameraX) / 32;
        if (minCol < 0) {
            minCol = 0;
        }

        maxCol = (144 - cameraX) / 32;
        if (maxCol >= gridWidth) {
            maxCol = gridWidth - 1;
        }

        // cells that left the visible window get their objects deactivated
        if (minCol != visibleMinCol
            || maxCol != visibleMaxCol
            || minRow != visibleMinRow
            || maxRow != visibleMaxRow) {
            cellIndex = visibleMinCol + visibleMinRow * gridWidth;
            cellSpan = visibleMaxCol - visibleMinCol + 1;

            for (int row = visibleMinRow; row <= visibleMaxRow; row++) {
                for (int col = 0; col < cellSpan; col++) {
                    Actor obj = gridCells[cellIndex];

                    while (obj != null) {
                        obj.active = false;
                        obj = obj.next;
                    }

                    cellIndex++;
                }

                cellIndex += gridWidth - cellSpan;
            }

            // drawVisibleObjects, later in this paint, marks the objects inside the new range
            // active again as it draws them.
            visibleMinCol = minCol;
            visibleMaxCol = maxCol;
            visibleMinRow = minRow;
            visibleMaxRow = maxRow;
        }

        // While flashing, the HUD bar and time bar (bits 0 and 1) are requested each frame.
        if (flashTimer > 0) {
            flashTimer--;
            hudFlags |= 3;
        }

        // Bit 16 (key code -7 or -203, or the Info command) opens the in-game menu.
        if ((pressedKeys & 0x10000) != 0) {
            setState((short) 9);
        }
    }

    /**
     * Does one frame when run has asked for it: the first switch updates the current state,
     * pressedKeys is recomputed, the second switch draws, and soft-key labels are drawn when they
     * changed. Because the draw switch reads gameState after the update, a state entered during
     * the update is drawn in the same call with stateFrame -1.
     */
    public final void paint(Graphics g) {
        try {
            if (!paintPending) {
                return;
            }

            // Cleared at once; run waits for this before it times the rest of the frame.
            paintPending = false;
            setSoftKeyLabels(0, 1);

            switch (gameState) {
                case 1:
                    updateGame();
                    break;

                case 2:
                    // Loading frames set lastFrameTime to -1 so their length is not taken as the
                    // app having been away.
                    lastFrameTime = -1L;
                    switch (stateFrame) {
                        case 0:
                            // Startup loader, one step per frame: splash pack and images, then
                            // font, sounds, texts, soft-key labels and the save.
                            loadResource("/spl", true);
                            splashRenderer = createRenderer(0, 1, false);
                            stateStartTime = System.currentTimeMillis();
                            break;

                        case 1:
                            logoRenderer = createRenderer(1, 1, false);
                            break;

                        case 2: {
                            renderer = new Renderer();
                            // Font set-up: entry 3 is the palette, and entry 2 holds the colour
                            // rows, glyph count, font height and glyph records.
                            Renderer.palette = readResource(3, false);
                            byte[] data = readResource(2, false);
                            // The first byte gives the number of colour rows in its high nibble
                            // and colours per row in its low nibble; each colour then takes two
                            // bytes.
                            renderer.colorRows = (data[0] & 0xF0) >> 4;
                            Renderer.colorsPerRow = data[0] & 0xF;
                            renderer.fontColors = new int[renderer.colorRows][Renderer.colorsPerRow];
                            int row = 0;

                            while (row < renderer.colorRows) {
                                int col = 0;

                                while (col < Renderer.colorsPerRow) {
                                    // A colour's two bytes give four nibbles, each moved to the
                                    // high nibble of one byte of the packed int. Example: bytes
                                    // 0xF8 0x4F give 0xF08040F0.
                                    int offset = (row * Renderer.colorsPerRow + col << 1) + 1;
                                    int red = data[offset] & 0xF0;
                                    int green = (data[offset] & 0xF) << 4;
                                    int blue = data[offset + 1] & 0xF0;
                                    int alpha = (data[offset + 1] & 0xF) << 4;
                                    renderer.fontColors[row][col] = (red << 24) + (green << 16) + (blue << 8) + alpha;
                                    col++;
                                }

                                row++;
                            }

                            // After the colours come one byte of glyph count and one of font
                            // height; the rest is glyph records.
                            row = 1 + (renderer.colorRows * Renderer.colorsPerRow << 1);
                            renderer.glyphCount = data[row++] & 0xFF;
                            Renderer.fontHeight = data[row++];
                            renderer.glyphData = new byte[data.length - row];
                            System.arraycopy(data, row, renderer.glyphData, 0, renderer.glyphData.length);
                            renderer.glyphOffsets = new short[renderer.glyphCount];
                            short glyphOffset = 0;
                            row = 0;

                            // Glyph records vary in length: a byte, a header byte whose two
                            // nibbles are counts, then two bytes per counted item, so each offset
                            // is the previous plus 2 + 2 * (sum of counts). Example: counts 1 and
                            // 2 move the offset by 8.
                            while (row < renderer.glyphCount) {
                                renderer.glyphOffsets[row] = glyphOffset;
                                short header = (short) (glyphOffset + 1);
                                int groupCount = (renderer.glyphData[header] & 0xF0) >> 4;
                                int totalFrames = renderer.glyphData[header] & 0xF;
                                glyphOffset = (short) (header + ((groupCount + totalFrames << 1) + 1));
                                row++;
                            }

                            Renderer.lineSpacing = 2;
                            releaseResource();
                            break;
                        }

                        case 3:
                            // Creates players for sound slots 0 to 10 from /snd.
                            loadSounds("/snd", 0, 10);
                            releaseResource();
                            break;

                        case 4: {
                            loadResource("/s", true);
                            byte[] data = readResource(0, false);

                            try {
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                                dis.readShort();
                                int textCount = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                                textTable = new String[textCount];

                                for (int i = 0; i < textCount; i++) {
                                    textTable[i] = dis.readUTF();

                                    // text 63 carries a "VER" placeholder for the MIDlet version
                                    if (i == 0x3F) {
                                        // Removes the three letters and inserts the MIDlet-Version
                                        // property after the first character 126 that follows
                                        // them; the text from that character on is appended after
                                        // the version again.
                                        MIDlet app = GloftMAM2.instance;
                                        String version = app.getAppProperty("MIDlet-Version");
                                        int vPos = textTable[i].indexOf("VER");
                                        int tPos = textTable[i].indexOf(126, vPos + 1);
                                        textTable[i] = new StringBuffer()
                                            .append(textTable[i].substring(0, vPos))
                                            .append(textTable[i].substring(vPos + 3, tPos + 1))
                                            .append(version)
                                            .append(textTable[i].substring(tPos)).toString();
                                    }
                                }
                            } catch (Exception e) {
                            }

                            releaseResource();
                            break;
                        }

                        case 5:
                            loadLabels();
                            break;

                        case 6:
                            saveOrLoadGame(false, false);
                            break;

                        default:
                            break;
                    }

                    System.gc();

                    // Leaves the splash after at least 4 seconds and once all load steps have run,
                    // for the sound question.
                    if (System.currentTimeMillis() - stateStartTime > 4000L && stateFrame > 7) {
                        splashRenderer.dispose();
                        splashRenderer = null;
                        setState((short) 10);
                    }
                    break;

                case 3:
                    // Returning to the menu: frees the ring, level data and every sprite not
                    // flagged in spriteLoadedMask, reloads the logo, then after a few frames opens
                    // the main menu, or after the last level the ending message.
                    lastFrameTime = -1L;
                    switch (stateFrame) {
                        case 0:
                            offscreenGraphics = null;
                            offscreenImage = null;
                            stopSound();

                            for (int i = 0; i < 24; i++) {
                                if ((1 << i & spriteLoadedMask) == 0 && Actor.animations[i] != null) {
                                    Actor.animations[i].dispose();
                                    Actor.animations[i] = null;
                                }
                            }

                            loadSprites = true;
                            playerObject = null;
                            unloadTiles();
                            gridCells = null;
                            pendingCellIndex = null;
                            pendingObjects = null;
                            loadResource("/spl", true);
                            logoRenderer = createRenderer(1, 1, false);
                            releaseResource();
                            pendingMenuItem = -1;
                            break;

                        default:
                            if (stateFrame > 5) {
                                // levelIndex 9 means the final level was just finished. Starting a
                                // level always clears main-menu bit 1, so this toggle sets it,
                                // blocking the load entry, and the header is saved before text 40
                                // is shown.
                                if (levelIndex == 9) {
                                    setState((short) 24);
                                    messageId = 40;
                                    menuFlags[0] ^= 2;
                                    saveOrLoadGame(true, false);
                                    break;
                                }

                                setState((short) 6);
                                playSound(1);
                            }
                            break;
                    }

                    System.gc();
                    break;

                // Level loading, one step per frame from 4 to 19; steps 6 to 14 run only when
                // loadSprites is set, and play starts once stateFrame passes 20.
                case 4:
                    lastFrameTime = -1L;
                    switch (stateFrame) {
                        case 4:
                            // Clears the previous level's camera bounds, triggers and draw lists.
                            activeBoundsIndex = -1;
                            boundsCount = 0;
                            boundsRects = null;
                            boundsFlags = null;
                            firstDynamicObject = null;
                            lastDynamicObject = null;
                            layerHeads = null;
                            stopSound();

                            if (splashRenderer != null) {
                                splashRenderer.dispose();
                                splashRenderer = null;
                            }

                            if (logoRenderer != null) {
                                logoRenderer.dispose();
                                logoRenderer = null;
                            }

                            // A new player Actor for each load; Actor.player and playerObject
                            // refer to the same object.
                            Actor.player = playerObject = new Actor(1, 0);
                            flashTimer = 0;
                            unlockedCount = 0;
                            Actor.alarmed = false;
                            Actor.timeLeft = 100;
                            Actor.cooldown = 0;
                            Actor.pursuers = 0;

                            // Starting from the beginning forgets item pickups; otherwise the
                            // count of the last snapshot is restored.
                            if (atCheckpoint) {
                                savedCollectedCount = 0;
                            }

                            collectedCount = savedCollectedCount;
                            drifting = false;
                            driftDirection = -1;

                            // Level 4 starts in drift mode with direction 0.
                            if (levelIndex == 4) {
                                drifting = true;
                                driftDirection = 0;
                            }

                            playerObject.setMode(0);
                            break;

                        case 5: {
                            // Looks up slot 0 in the level's row: a value other than 1 reloads
                            // slot 0 from /spr1 with that value, while 1 only selects variant 1 of
                            // the sprite already loaded.
                            for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                if (levelSpawns[levelIndex][i << 1] == 0) {
                                    if (levelSpawns[levelIndex][(i << 1) + 1] != 1) {
                                        if (Actor.animations[0] != null) {
                                            Actor.animations[0].dispose();
                                            Actor.animations[0] = null;
                                        }

                                        loadResource("/spr1", false);
                                        Actor.loadSprite(0, 0, levelSpawns[levelIndex][(i << 1) + 1], true);
                                        releaseResource();
                                        break;
                                    }

                                    Actor.animations[0].setVariant(levelSpawns[levelIndex][(i << 1) + 1]);
                                    break;
                                }
                            }
                            break;
                        }

                        case 6:
                            if (loadSprites) {
                                loadResource("/spr3", false);
                            }
                            break;

                        case 7:
                            if (loadSprites) {
                                // Loads slot 5 with the level's value when the row lists it and it
                                // is not loaded, and disposes it when the row does not list it.
                                // Steps 8 to 13 repeat this for slots 3, 11, 16, 10 and 4: slots 5
                                // to 16 come from /spr3, opened at step 6 and released at step 10,
                                // and slots 10 and 4 from /spr4, opened at step 11 and released at
                                // step 13.
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 5) {
                                        found = true;
                                        if (Actor.animations[5] == null) {
                                            Actor.loadSprite(0, 5, levelSpawns[levelIndex][(i << 1) + 1], false);
                                            break;
                                        }
                                    }
                                }

                                if (!found && Actor.animations[5] != null) {
                                    Actor.animations[5].dispose();
                                    Actor.animations[5] = null;
                                }
                            }
                            break;

                        case 8:
                            if (loadSprites) {
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 3) {
                                        found = true;
                                        if (Actor.animations[3] == null) {
                                            Actor.loadSprite(1, 3, levelSpawns[levelIndex][(i << 1) + 1], true);
                                            break;
                                        }
                                    }
                                }

                                if (!found && Actor.animations[3] != null) {
                                    Actor.animations[3].dispose();
                                    Actor.animations[3] = null;
                                }
                            }
                            break;

                        case 9:
                            if (loadSprites) {
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 11) {
                                        found = true;
                                        if (Actor.animations[11] == null) {
                                            Actor.loadSprite(2, 11, levelSpawns[levelIndex][(i << 1) + 1], true);
                                            break;
                                        }
                                    }
                                }

                                if (!found && Actor.animations[11] != null) {
                                    Actor.animations[11].dispose();
                                    Actor.animations[11] = null;
                                }
                            }
                            break;

                        case 10:
                            if (loadSprites) {
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 16) {
                                        found = true;
                                        if (Actor.animations[16] == null) {
                                            Actor.loadSprite(3, 16, levelSpawns[levelIndex][(i << 1) + 1], false);
                                            break;
                                        }
                                    }
                                }

                                if (!found && Actor.animations[16] != null) {
                                    Actor.animations[16].dispose();
                                    Actor.animations[16] = null;
                                }

                                releaseResource();
                            }
                            break;

                        case 11:
                            if (loadSprites) {
                                loadResource("/spr4", false);
                            }
                            break;

                        case 12:
                            if (loadSprites) {
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 10) {
                                        found = true;
                                        Actor.loadSprite(0, 10, levelSpawns[levelIndex][(i << 1) + 1], true);
                                        break;
                                    }
                                }

                                if (!found && Actor.animations[10] != null) {
                                    Actor.animations[10].dispose();
                                    Actor.animations[10] = null;
                                }
                            }
                            break;

                        case 13:
                            if (loadSprites) {
                                boolean found = false;
                                for (int i = 0; i < levelSpawns[levelIndex].length / 2; i++) {
                                    if (levelSpawns[levelIndex][i << 1] == 4) {
                                        found = true;
                                        if (Actor.animations[4] == null) {
                                            Actor.loadSprite(1, 4, levelSpawns[levelIndex][(i << 1) + 1], false);
                                            break;
                                        }
                                    }
                                }

                                if (!found && Actor.animations[4] != null) {
                                    Actor.animations[4].dispose();
                                    Actor.animations[4] = null;
                                }

                                releaseResource();
                            }
                            break;

                        case 14:
                            if (loadSprites) {
                                loadTiles();
                            }
                            break;

                        case 15:
                            // The second byte of the level's levelIndexes pair picks the level
                            // pack that loadLevel reads at step 16.
                            switch (levelIndexes[(levelIndex << 1) + 1]) {
                                case 0:
                                    loadResource("/lev1", false);
                                    break;

                                case 1:
                                    loadResource("/lev2", false);
                                    break;

                                case 2:
                                    loadResource("/lev3", false);
                                    break;

                                default:
                                    break;
                            }
                            break;

                        case 16:
                            loadLevel();
                            releaseResource();
                            break;

                        case 17:
                            // Grid size rounds up to whole 4-tile cells: a 30-tile wide map gives
                            // (30 + 3) / 4 = 8 columns.
                            gridWidth = (mapWidth + 4 - 1) / 4;
                            gridHeight = (mapHeight + 4 - 1) / 4;
                            gridCells = new Actor[gridCellCount = gridWidth * gridHeight];
                            pendingRemovalCount = 0;
                            pendingCellIndex = new short[20];
                            pendingObjects = new Actor[20];
                            layerHeads = new Actor[3];
                            visibleMinCol = 1;
                            visibleMaxCol = 1;
                            visibleMinRow = 1;
                            visibleMaxRow = 1;
                            viewDirty = true;
                            loadLevelObjects();
                            // Objects are built, so the record bytes are no longer needed.
                            levelData = null;
                            cameraTarget = playerObject;
                            cameraState = 0;
                            break;

                        case 18:
                            // A checkpoint snapshot is restored before the camera is centred, so
                            // the view starts on the restored player position.
                            if (!atCheckpoint) {
                                saveOrLoadGame(false, true);
                            }

                            // Centres the player: 64 is half the view width and 53 about half its
                            // 107-pixel height.
                            cameraX = -playerObject.posX + 64;
                            cameraY = -playerObject.posY + 53;
                            // Starting a level enables the load entry and unlocks this level. From
                            // the beginning the save writes a snapshot of the start position;
                            // after restoring a checkpoint only the header is rewritten and the
                            // rest of saveBuffer still holds the snapshot just read.
                            menuFlags[0] = menuFlags[0] & ~2;
                            menuFlags[1] = menuFlags[1] & ~(1 << levelIndex);
                            saveOrLoadGame(true, atCheckpoint);

                            // A checkpoint reload of a level whose sprites were already loaded
                            // refills timeLeft to 100 over the restored value.
                            if (!atCheckpoint && !loadSprites) {
                                Actor.timeLeft = 100;
                            }
                            break;

                        case 19:
                            if (offscreenImage == null) {
                                // The ring image is created once and kept across levels until
                                // state 3 drops it.
                                offscreenGraphics = (offscreenImage = Image.createImage(136, 120)).getGraphics();
                            }
                            break;

                        default:
                            // Loading ends: later loads of this level skip the sprite and tile
                            // steps, and input is unlocked.
                            if (stateFrame > 20) {
                                loadSprites = false;
                                setState((short) 1);
                                lockInput(0);
                            }
                            break;
                    }
                    break;

                case 5:
                    // Startup sprite loading under the scrolling text: a fresh array of 24 slots,
                    // then the sprites kept for the app's lifetime from /spr1 and /spr2, each
                    // recorded in spriteLoadedMask; when done and the text has scrolled away, the
                    // title screen follows.
                    lastFrameTime = -1L;

                    switch (stateFrame) {
                        case 4:
                            Actor.animations = new Renderer[24];
                            break;

                        case 5:
                            loadResource("/spr1", true);
                            break;

                        case 6:
                            Actor.loadSprite(0, 0, 1, true);
                            spriteLoadedMask |= 1;
                            break;

                        case 7:
                            releaseResource();
                            loadResource("/spr2", true);
                            break;

                        case 8:
                            Actor.loadSprite(0, 6, 1, true);
                            spriteLoadedMask |= 0x40;
                            break;

                        case 9:
                            Actor.loadSprite(1, 17, 1, false);
                            spriteLoadedMask |= 0x20000;
                            break;

                        case 10:
                            Actor.loadSprite(4, 1, 1, true);
                            spriteLoadedMask |= 2;
                            break;

                        case 11:
                            Actor.loadSprite(3, 2, 1, false);
                            spriteLoadedMask |= 4;
                            break;

                        case 12:
                            Actor.loadSprite(2, 9, 1, false);
                            spriteLoadedMask |= 0x200;
                            break;

                        case 13:
                            Actor.loadSprite(5, 15, 1, false);
                            spriteLoadedMask |= 0x8000;
                            break;

                        case 14:
                            releaseResource();
                            break;

                        default:
                            // stateTicks * 8 > 100 + text height means the text, starting at y 120
                            // and rising 8 pixels per tick, has passed the panel top at y 20.
                            // Example: a height of 60 ends at tick 21.
                            if (stateFrame > 14 && stateTicks << 3 > 100 + cachedTextWidth) {
                                setState((short) 11);
                            }
                            break;
                    }

                    stateTicks++;
                    break;

                case 6:
                    // The main menu also feeds cheats, so cheat 0 can complete here.
                    setSoftKeyLabels(2, 1);
                    handleMenuInput();
                    processCheats();
                    redrawNeeded = true;
                    break;

                case 8:
                    setSoftKeyLabels(2, 3);
                    handleMenuInput();
                    redrawNeeded = true;
                    break;

                case 9:
                    setSoftKeyLabels(2, 3);
                    handleMenuInput();
                    break;

                case 10:
                    // Both choices of the sound question lead to state 5, through
                    // menuFallbackState and previousState.
                    previousState = 5;
                    menuFallbackState = 5;
                    handleSubMenuInput();
                    setSoftKeyLabels(2, 1);
                    redrawNeeded = true;
                    break;

                case 11:
                    // 0x4020 is bits 5 and 14: KEY_NUM5 and key code -5.
                    if ((pressedKeys & 0x4020) != 0) {
                        setState((short) 6);
                        playSound(1);
                    }
                    break;

                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    handleSubMenuInput();
                    setSoftKeyLabels(2, 3);
                    redrawNeeded = true;
                    break;

                case 18:
                    setSoftKeyLabels(2, 3);
                    handleMenuInput();
                    redrawNeeded = true;
                    break;

                case 19:
                    // 0x404 (bits 2 and 10: KEY_NUM2 and code -1) pages back and 0x900 (bits 8 and
                    // 11: KEY_NUM8 and code -2) forward; stateFrame -1 makes the draw redraw the
                    // page.
                    if ((pressedKeys & 0x404) != 0 && subMenuIndex > 0) {
                        subMenuIndex--;
                        currentText = null;
                        cachedTextWidth = -1;
                        redrawNeeded = true;
                        stateFrame = -1;
                    }

                    if ((pressedKeys & 0x900) != 0 && subMenuIndex < subMenuCount - 1) {
                        stateFrame = -1;
                        redrawNeeded = true;
                        subMenuIndex++;
                        currentText = null;
                        cachedTextWidth = -1;
                    }

                    if ((pressedKeys & 0x10000) != 0) {
                        setState(previousState);
                    }
                    break;

                case 20:
                    // Ends on bit 16 or once the text has scrolled away, back to the main menu.
                    if ((pressedKeys & 0x10000) == 0 && stateTicks++ << 3 <= 100 + cachedTextWidth) {
                        break;
                    }

                    setState((short) 6);
                    break;

                case 21: {
                    // Saves the snapshot with the player placed at the checkpoint centre and then
                    // puts the player back, so a reload starts at the checkpoint while play
                    // continues from where the player stands.
                    lastFrameTime = -1L;
                    short savedX = playerObject.posX;
                    short savedY = playerObject.posY;
                    playerObject.posX = (short) spawnX;
                    playerObject.posY = (short) spawnY;
                    atCheckpoint = false;
                    saveOrLoadGame(true, true);
                    setState((short) 1);
                    playerObject.posX = savedX;
                    playerObject.posY = savedY;
                    break;
                }

                // 0xC020 adds bit 15 (code -6 or the Item command) to the select keys. The level
                // statistics are cleared, then the next level loads, or after the last level state
                // 3 handles the ending.
                case 22:
                    setSoftKeyLabels(5, 1);
                    redrawNeeded = true;

                    if ((pressedKeys & 0xC020) != 0) {
                        collectScore = 0;
                        elapsedMs = 0;
                        hitCount = 0;
                        retryCount = 0;
                        savedCollectedCount = 0;
                        collectedCount = 0;

                        if (levelIndex == 9) {
                            setState((short) 3);
                            break;
                        }

                        setState((short) 4);
                    }
                    break;

                // Confirm reloads the level; bit 16 asks through dialog 15, whose first choice
                // goes to state 3.
                case 23:
                    setSoftKeyLabels(5, 6);
                    redrawNeeded = true;

                    if ((pressedKeys & 0xC020) != 0) {
                        setState((short) 4);
                    }

                    if ((pressedKeys & 0x10000) != 0) {
                        menuFallbackState = 3;
                        setState((short) 15);
                        pendingMenuItem = menuItems[menuCursor];
                        menuCursor = 1;
                    }
                    break;

                case 24:
                    if (stateTicks++ << 3 > 100 + cachedTextWidth) {
                        setState((short) 20);
                        messageId = 63;
                        break;
                    }

                    redrawNeeded = true;

                    if ((pressedKeys & 0x10000) != 0) {
                        setState((short) 6);
                        playSound(1);
                    }
                    break;

                default:
                    break;
            }

            // New presses are the bits held now but not at the last computation; the next paint's
            // update reads this value.
            pressedKeys = ~prevKeyState & heldKeys;
            prevKeyState = heldKeys;
            // Draw calls go to this frame's Graphics unless a state redirects Renderer.graphics.
            Renderer.graphics = g;

            switch (gameState) {
                case 1:
                case 21: {
                    // Example: a 40-tile wide map is 320 pixels, so cameraX stays within -192 to
                    // 0.
                    int maxRight = -((mapWidth << 3) - 128);
                    int maxBottom = -((mapHeight << 3) - 107);

                    if (cameraX > 0) {
                        cameraX = 0;
                    }

                    if (cameraX < maxRight) {
                        cameraX = maxRight;
                    }

                    if (cameraY > 0) {
                        cameraY = 0;
                    }

                    if (cameraY < maxBottom) {
                        cameraY = maxBottom;
                    }

                    cameraMoved = cameraX != lastCameraX || cameraY != lastCameraY;

                    if (cameraMoved) {
                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                    }

                    // newCamX/Y is the map pixel at the view's top left corner.
                    int newCamX = -cameraX;
                    int newCamY = -cameraY;

                    // the offscreen buffer is a wrapping 17x15 tile ring; only newly exposed strips are redrawn
                    if (!viewDirty) {
                        // dx is how far the view's left edge lies past the window's first column.
                        // Below 0 columns are added on the left; above 8 the 17 columns (136
                        // pixels) no longer cover the 128-pixel view, so (dx - 1) / 8 columns
                        // shift right. Example: dx 17 shifts 2 columns and leaves dx 1.
                        int dx = newCamX - (viewCellX << 3);

                        if (dx < 0) {
                            // Rounds up: dx -3 needs one column back.
                            int cellsBack = (-dx + 7) / 8;
                            // A shift of 17 columns or more leaves nothing reusable, so the whole
                            // ring is redrawn.
                            if (cellsBack >= 17) {
                                viewDirty = true;
                            } else {
                                viewCellX -= cellsBack;
                                viewOffsetX -= cellsBack;
                                if (viewOffsetX < 0) {
                                    viewOffsetX += 17;
                                }
                                redrawRegion(viewCellX, viewCellY, cellsBack, 15);
                            }
                        } else if (dx > 8) {
                            int cellsFwd = (dx - 1) / 8;
                            if (cellsFwd >= 17) {
                                viewDirty = true;
                            } else {
                                viewCellX += cellsFwd;
                                viewOffsetX += cellsFwd;
                                if (viewOffsetX >= 17) {
                                    viewOffsetX -= 17;
                                }
                                // The new columns are the last cellsFwd of the shifted window;
                                // redrawRegion puts them in the ring slots the dropped left
                                // columns used.
                                redrawRegion(viewCellX + 17 - cellsFwd, viewCellY, cellsFwd, 15);
                            }
                        }
                    }

                    if (!viewDirty) {
                        // Same for rows: 15 rows of 120 pixels against the 107-pixel view leave 13
                        // pixels of slack before rows shift down.
                        int dy = newCamY - (viewCellY << 3);

                        if (dy < 0) {
                            int cellsBack = (-dy + 7) / 8;
                            if (cellsBack >= 15) {
                                viewDirty = true;
                            } else {
                                viewCellY -= cellsBack;
                                viewOffsetY -= cellsBack;
                                if (viewOffsetY < 0) {
                                    viewOffsetY += 15;
                                }
                                redrawRegion(viewCellX, viewCellY, 17, cellsBack);
                            }
                        } else if (dy > 13) {
                            int cellsFwd = (dy - 1) / 8;
                            if (cellsFwd >= 15) {
                                viewDirty = true;
                            } else {
                                viewCellY += cellsFwd;
                                viewOffsetY += cellsFwd;
                                if (viewOffsetY >= 15) {
                                    viewOffsetY -= 15;
                                }
                                redrawRegion(viewCellX, viewCellY + 15 - cellsFwd, 17, cellsFwd);
                            }
                        }
                    }

                    if (viewDirty) {
                        // Restarts the window at the camera's cell with no wrap. Near the right or
                        // bottom map edge the window is pulled back to the last 17 columns or 15
                        // rows and the difference goes into the ring offset, so the drawn tiles
                        // stay inside the map.
                        viewCellX = newCamX / 8;
                        viewCellY = newCamY / 8;
                        viewOffsetX = 0;
                        viewOffsetY = 0;

                        if (viewCellX > mapWidth - 17) {
                            viewOffsetX = viewCellX - (mapWidth - 17);
                            viewCellX = mapWidth - 17;
                        }

                        if (viewCellY > mapHeight - 15) {
                            viewOffsetY = viewCellY - (mapHeight - 15);
                            viewCellY = mapHeight - 15;
                        }

                        redrawRegion(viewCellX, viewCellY, 17, 15);
                    }

                    Renderer.setClip(0, 0, 136, 120);
                    viewDirty = false;
                    scrollX = newCamX;
                    scrollY = newCamY;

                    int maxScrollX = viewOffsetX << 3;
                    int maxScrollY = viewOffsetY << 3;
                    // Ring pixel of the view's top left corner: map pixel minus the window start
                    // plus the ring offset, wrapped once at the ring size.
                    int remainingX = scrollX + (viewOffsetX - viewCellX << 3);
                    int remainingY = scrollY + (viewOffsetY - viewCellY << 3);

                    if (remainingX > 136) {
                        remainingX -= 136;
                    }

                    if (remainingY > 120) {
                        remainingY -= 120;
                    }

                    // When the 128 or 107 pixels starting there run past the ring's edge, the copy
                    // is split at the wrap, one piece from the ring's end and the next from its
                    // start; the four cases copy one piece, two side by side, two stacked, or
                    // four.
                    int branchX = remainingX < maxScrollX || remainingX <= 8 ? 0 : 1;
                    int branchY = remainingY < maxScrollY || remainingY <= 13 ? 0 : 1;

                    if (branchX == 0) {
                        if (branchY == 0) {
                            // Drawing the ring at minus the ring position puts that position at
                            // the view's corner, at screen y 21 under the HUD bar.
                            drawClippedImage(g, 0, 21, 128, 107, 0 - remainingX, 21 - remainingY);
                        } else {
                            int splitY = 120 - remainingY;
                            drawClippedImage(g, 0, 21, 128, splitY, 0 - remainingX, 21 - remainingY);
                            drawClippedImage(g, 0, 21 + splitY, 128, 107 - splitY, 0 - remainingX, 21 + splitY);
                        }
                    } else if (branchY == 0) {
                        int splitX = 136 - remainingX;
                        drawClippedImage(g, 0, 21, splitX, 107, 0 - remainingX, 21 - remainingY);
                        drawClippedImage(g, 0 + splitX, 21, 128 - splitX, 107, 0 + splitX, 21 - remainingY);
                    } else {
                        int splitX = 136 - remainingX;
                        int splitY = 120 - remainingY;
                        drawClippedImage(g, 0, 21, splitX, splitY, 0 - remainingX, 21 - remainingY);
                        drawClippedImage(g, 0 + splitX, 21, 128 - splitX, splitY, 0 + splitX, 21 - remainingY);
                        drawClippedImage(g, 0, 21 + splitY, splitX, 107 - splitY, 0 - remainingX, 21 + splitY);
                        drawClippedImage(g, 0 + splitX, 21 + splitY, 128 - splitX, 107 - splitY, 0 + splitX, 21 + splitY);
                    }

                    // Objects are clipped to the view area below the HUD.
                    Renderer.setClip(0, 21, 128, 107);
                    drawVisibleObjects();

                    Renderer.setClip(0, 0, 128, 128);

                    // 255 draws the whole HUD background and frame 0 of animation 6.
                    if ((hudFlags & 255) == 255) {
                        g.setColor(13485217);
                        g.fillRect(0, 0, 128, 21);
                        Actor.animations[6].draw(0, 64, 9, 0);
                        g.setClip(0, 0, 128, 128);
                    }

                    if ((hudFlags & 2) != 0) {
                        g.setColor(13485217);
                        g.fillRect(46, 4, 56, 12);
                        // The bar is 56 pixels wide for 100 units, so timeLeft 50 fills 28. Even
                        // flash values draw the filled part with frame 1 of animation 6, odd ones
                        // as a plain rectangle.
                        int barWidth = Actor.timeLeft * 56 / 100;

                        if ((flashTimer & 1) == 0) {
                            Actor.animations[6].draw(1, 64, 9, 0);
                            g.setClip(0, 0, 128, 128);
                        } else {
                            g.setColor(6442301);
                            g.fillRect(46, 11, barWidth, 4);
                        }

                        g.setColor(6442301);
                        g.fillRect(46 + barWidth, 11, 56 - barWidth, 4);
                        renderer.colorRow = 5;
                        renderer.drawText(new StringBuffer().append("").append(Actor.timeLeft).append("/").append(100).toString(), 102, 4, 8);
                    }

                    // HUD parts are drawn only in frames that request them.
                    hudFlags = 0;
                    break;
                }

                case 2:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);

                    if (splashRenderer != null) {
                        Renderer.setClip(0, 0, 128, 128);
                        splashRenderer.draw(0, 64, 64, 0);
                    }
                    break;

                // Falls through to share the loading screen drawing with states 4 and 12.
                case 3:
                    setSoftKeyLabels(0, 1);
                    redrawNeeded = true;

                case 4:
                case 12: {
                    g.setColor(0);
                    Renderer.setClip(0, 0, 128, 128);
                    g.fillRect(0, 0, 128, 128);

                    renderer.colorRow = 0;

                    if (gameState == 4) {
                        // Text 20 + levelIndex is the level's title.
                        renderer.drawText(20 + levelIndex, 64, 35, 17);
                    }

                    renderer.drawText(3, 64, 17, 33);
                    g.setColor(2250086);

                    int totalSteps;

                    switch (gameState) {
                        case 4:
                            totalSteps = 20;
                            break;

                        case 12:
                            totalSteps = 6;
                            break;

                        default:
                            totalSteps = 5;
                            break;
                    }

                    if (gameState != 3) {
                        renderer.colorRow = 0;

                        // The message is measured once per state; the next text id is drawn as a
                        // hint below its middle.
                        if (messageId >= 0) {
                            if (cachedTextWidth == -1) {
                                if (currentText == null) {
                                    currentText = getText(messageId);
                                }
                                cachedTextWidth = renderer.measureText(currentText, 118);
                            }
                            renderer.drawTextWindow(currentText, 5, 79, 118, 6, cachedTextWidth);

                            String hint = getText(messageId + 1);
                            renderer.drawText(hint, 126, 79 + cachedTextWidth / 2 + Renderer.fontHeight, 24);
                        }
                    }

                    // loading progress bar
                    if (stateFrame >= 0) {
                        Renderer.graphics.setColor(-16777216);
                        Renderer.graphics.fillRect(8, 19, 112, 6);
                        Renderer.graphics.setColor(-12550000);
                        Renderer.graphics.drawRect(7, 18, 113, 7);

                        // Progress is stateFrame out of totalSteps, capped at 110 pixels. Example:
                        // step 10 of 20 draws 55 pixels.
                        int barWidth = 110 * stateFrame / totalSteps;
                        if (barWidth > 110) {
                            barWidth = 110;
                        }

                        Renderer.graphics.setColor(-1);
                        Renderer.graphics.fillRect(9, 20, barWidth, 4);
                    }
                    break;
                }

                case 5:
                    drawStatePanel(g);
                    break;

                case 6:
                case 8:
                case 18: {
                    // The full menu is drawn only on the first frame or after stateFrame is reset;
                    // later frames repaint only the highlight bar and its item, which is why
                    // cursor moves reset stateFrame to erase the old bar.
                    if (stateFrame <= 0) {
                        drawMainMenu(g);
                    }

                    // Rows start below the logo (twice menuOffsetY), after the centring pad and 8
                    // pixels, 10 pixels apart and shifted up by the scroll offset; the bar starts
                    // 3 pixels above the text.
                    int highlightY = 0 + (menuOffsetY << 1) + menuTopPad + 8;
                    int cursorOffset = 0 - menuScrollOffset * 10;
                    g.setColor(-11556666);
                    g.fillRect(0, highlightY + cursorOffset + menuCursor * 10 - 3, 128, Renderer.fontHeight + 4);

                    renderer.colorRow = 0;

                    drawMenuItem(menuCursor, highlightY);
                    break;
                }

                case 9:
                    if (stateFrame <= 0) {
                        // The screen is cleared only on entry; drawSubMenu paints its panel over
                        // it every frame.
                        g.setClip(0, 0, 128, 128);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);
                        redrawNeeded = true;
                    }

                    drawSubMenu(g);
                    break;

                case 10:
                    drawTextScreen(g, 1);
                    break;

                case 11: {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    drawGradient(g, 0, 128, 1, 16777215, 14918466);
                    logoRenderer.draw(0, 64, 32, 0);
                    Renderer.graphics.setClip(0, 111, 128, 16);
                    int oldColorRow = renderer.colorRow;
                    renderer.colorRow = 8;
                    renderer.drawText(0, 64, 112, 17);
                    renderer.colorRow = oldColorRow;

                    // The prompt blinks: shown in 4 of every 7 frames.
                    if (stateFrame % 7 < 4) {
                        Renderer.graphics.setClip(0, 0, 128, 128);
                        renderer.colorRow = 2;
                        renderer.drawText(2, 64, 89, 3);
                    }
                    break;
                }

                case 13:
                case 14:
                case 15:
                    drawTextScreen(g, 36);
                    break;

                case 16:
                    drawTextScreen(g, 37);
                    break;

                case 17:
                    drawTextScreen(g, 38);
                    break;

                case 19: {
                    // Each help page is drawn once; later frames only redraw the two arrows.
                    if (stateFrame == -1) {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);
                        int textId = subMenuBase + subMenuIndex;

                        renderer.colorRow = 7;
                        renderer.drawText(8, 64, 2, 1);

                        if (cachedTextWidth == -1) {
                            if (currentText == null) {
                                currentText = getText(textId);
                            }

                            cachedTextWidth = renderer.measureText(currentText, 118);
                        }

                        renderer.drawTextWindow(currentText, 64, 64, 118, 3, cachedTextWidth);
                    }

                    g.setColor(0);
                    g.fillRect(59, 11, 10, 10);
                    g.fillRect(59, 117, 10, 10);

                    // arrows bob back and forth over a 10-frame cycle
                    int animT = stateFrame % 10;
                    // animT runs 0 to 4 and back down to 0.
                    if (animT >= 5) {
                        animT = 10 - animT - 1;
                    }

                    if (subMenuIndex > 0) {
                        drawArrow(64, 2 + animT + 10, 5, -11556666, false);
                    }

                    if (subMenuIndex < subMenuCount - 1) {
                        drawArrow(64, 125 - animT, 5, -11556666, true);
                    }

                    setSoftKeyLabels(0, 3);
                    redrawNeeded = true;
                    break;
                }

                case 20:
                case 24:
                    setSoftKeyLabels(0, 3);
                    redrawNeeded = true;
                    drawStatePanel(g);
                    break;

                case 22: {
                    // The summary is drawn once into the offscreen image, which each frame then
                    // copies to the screen.
                    if (stateFrame == -1) {
                        Renderer.graphics = offscreenGraphics;
                        Renderer.setClip(0, 0, 128, 128);
                        offscreenGraphics.setColor(0);
                        offscreenGraphics.fillRect(0, 0, 128, 128);
                        renderer.colorRow = 3;
                        renderer.drawText(20 + levelIndex - 1, 64, 5, 1);
                        renderer.colorRow = 1;

                        renderer.drawText(0x36, 5, 25, 2);
                        renderer.drawText("2000", 123, 25, 10);

                        // Time shows minutes and two-digit seconds: 65 000 ms gives 1:05.
                        String timeLabel = new String(getText(0x37));
                        int seconds = elapsedMs / 1000;
                        int mins = seconds / 60;
                        int secs = seconds % 60;
                        String content = new StringBuffer().append(timeLabel).append(" ").append(mins).append(":").toString();

                        if (secs < 10) {
                            content = new StringBuffer().append(content).append("0").toString();
                        }

                        content = new StringBuffer().append(content).append(secs).toString();
                        // The bonus figures repeat the rules updateGame used to compute
                        // levelScore, so the two must change together.
                        int tbBonus = 500 - elapsedMs / 1000;
                        if (tbBonus < 0) {
                            tbBonus = 0;
                        }

                        renderer.drawText(content, 5, 35, 2);
                        renderer.drawText(new StringBuffer().append("").append(tbBonus).toString(), 123, 35, 10);

                        String collectLabel = new String(getText(0x38));
                        String collectRow = new StringBuffer().append(collectLabel).append(" ").append(collectedCount).toString();
                        renderer.drawText(collectRow, 5, 45, 2);
                        renderer.drawText(new StringBuffer().append("").append(collectScore).toString(), 123, 45, 10);

                        String retryLabel = new String(getText(0x39));
                        String retryRow = new StringBuffer().append(retryLabel).append(" ").append(retryCount).toString();
                        int rpBonus;
                        if (retryCount == 0) {
                            rpBonus = 500;
                        } else {
                            int cappedRetry = retryCount > 3 ? 3 : retryCount;
                            rpBonus = cappedRetry * -300;
                        }
                        renderer.drawText(retryRow, 5, 55, 2);
                        renderer.drawText(new StringBuffer().append("").append(rpBonus).toString(), 123, 55, 10);

                        String hitLabel = new String(getText(0x3A));
                        String hitRow = new StringBuffer().append(hitLabel).append(" ").append(hitCount).toString();
                        renderer.drawText(hitRow, 5, 65, 2);
                        int cappedHits = hitCount > 5 ? 5 : hitCount;
                        renderer.drawText(new StringBuffer().append("").append(cappedHits * -100).toString(), 123, 65, 10);

                        offscreenGraphics.setColor(9674912);
                        offscreenGraphics.fillRect(5, 17, 118, 1);
                        offscreenGraphics.fillRect(5, 70, 118, 1);
                        renderer.drawText(0x3B, 5, 77, 2);
                        renderer.drawText(new StringBuffer().append("").append(levelScore).toString(), 123, 77, 10);
                        renderer.drawText(0x3C, 79, 103, 1);
                        renderer.drawText(new StringBuffer().append("").append(totalScore).toString(), 79, 111, 1);
                        Renderer.graphics = g;
                    }

                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(offscreenImage, 0, 0, 0);
                    break;
                }

                case 23:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    renderer.colorRow = 0;
                    renderer.drawText(41, 64, 64, 3);
                    break;

                default:
                    break;
            }

            // A key pressed and released between frames keeps its held bit until pressedKeys above
            // has seen it; then every held bit is cleared, not only the released one.
            if (releasedKeys != 0) {
                heldKeys = 0;
            }

            releasedKeys = 0;

            // Soft-key labels are drawn only when they changed or redrawNeeded is set.
            if (renderer != null && (currentLabelA != drawnLabelA || currentLabelB != drawnLabelB || redrawNeeded)) {
                redrawNeeded = false;
                drawnLabelA = currentLabelA;
                drawnLabelB = currentLabelB;
                renderer.colorRow = 0;
                Renderer.graphics.setClip(0, 0, 128, 128);

                // Label indices 0 and 1 are empty. The left label is hidden during play, and right
                // label 4 is drawn as an arrow only during play.
                if (drawnLabelA > 1 && gameState != 1) {
                    renderer.drawText(labels[drawnLabelA], 1, 128, 36);
                }

                if (drawnLabelB > 1) {
                    if (drawnLabelB == 4) {
                        if (gameState == 1) {
                            drawArrow(124, 126, 3, 16777215, true);
                        }
                    } else if (gameState != 1) {
                        renderer.drawText(labels[drawnLabelB], 127, 128, 40);
                    }
                }
            }

            // Loading states take one step per frame from this increment.
            stateFrame++;
        } catch (Exception e) {
            // An exception skips the rest of the frame, including the stateFrame increment, so a
            // loading step that throws runs again next frame.
            e.printStackTrace();
        }
    }

    /**
     * Links obj into the list of the grid cell under its position, keeping the list sorted by
     * posY; an object with the same posY goes after those already there. obj.next is overwritten,
     * and a negative cell index is ignored.
     */
    static void addObject(Actor obj) {
        int cellIndex = gridCellIndex(obj.posX, obj.posY);

        if (cellIndex < 0 || cellIndex > gridCells.length) {
            return;
        }

        Actor head = gridCells[cellIndex];

        if (head == null) {
            gridCells[cellIndex] = obj;
            return;
        }

        // each cell list is kept sorted by y
        if (head.posY > obj.posY) {
            obj.next = head;
            gridCells[cellIndex] = obj;
            return;
        }

        while (head.next != null && head.next.posY <= obj.posY) {
            head = head.next;
        }

        obj.next = head.next;
        head.next = obj;
    }

    /**
     * Unlinks obj from the list of the given cell, which must be the cell it is linked into; if it
     * is not found there the list is unchanged. obj.next is cleared either way, so the object can
     * be added again.
     */
    static void removeObject(Actor obj, int cellIndex) {
        Actor head = gridCells[cellIndex];
        Actor next;

        if (head != obj) {
            while (head != null) {
                next = head.next;

                if (next == obj) {
                    head.next = obj.next;
                    break;
                }

                head = next;
            }
        } else {
            next = obj.next;
            gridCells[cellIndex] = next;
        }

        obj.next = null;
    }

    /**
     * Queues obj to be relinked after this frame's updates, recording the cell of its present
     * position, so it must be called while obj is still linked into that cell. An object already
     * queued keeps its first recorded cell.
     */
    static void queueObjectUpdate(Actor obj) {
        int cellIndex = gridCellIndex(obj.posX, obj.posY);

        for (int i = 0; i < pendingRemovalCount; i++) {
            if (pendingObjects[i] == obj) {
                return;
            }
        }

        pendingCellIndex[pendingRemovalCount] = (short) cellIndex;
        pendingObjects[pendingRemovalCount] = obj;
        pendingRemovalCount++;
    }

    /**
     * Draws the objects of the cells around the view in three layers, lower layers first and each
     * by ascending posY, and marks them active. The per-layer lists are built through nextInLayer
     * and unlinked while drawing, so they are empty again for the next frame.
     */
    private static void drawVisibleObjects() {
        int minRow = (-28 - cameraY) / 32;
        if (minRow < 0) {
            minRow = 0;
        }

        int maxRow = (135 - cameraY) / 32;
        if (maxRow >= gridHeight) {
            maxRow = gridHeight - 1;
        }

        int minCol = (-16 - cameraX) / 32;
        if (minCol < 0) {
            minCol = 0;
        }

        int maxCol = (144 - cameraX) / 32;
        if (maxCol >= gridWidth) {
            maxCol = gridWidth - 1;
        }

        int cellIndex = minCol + minRow * gridWidth;
        int colCount = maxCol - minCol + 1;

        // sort visible objects into per-layer lists ordered by y
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = 0; col < colCount; col++) {
                Actor obj = gridCells[cellIndex];

                while (obj != null) {
                    Actor head = layerHeads[obj.drawLayer];

                    if (head == null) {
                        layerHeads[obj.drawLayer] = obj;
                    } else if (head.posY > obj.posY) {
                        obj.nextInLayer = head;
                        layerHeads[obj.drawLayer] = obj;
                    } else {
                        while (head.nextInLayer != null && head.nextInLayer.posY <= obj.posY) {
                            head = head.nextInLayer;
                        }

                        obj.nextInLayer = head.nextInLayer;
                        head.nextInLayer = obj;
                    }

                    obj.active = true;
                    obj = obj.next;
                }

                cellIndex++;
            }

            cellIndex += gridWidth - colCount;
        }

        for (int drawLayer = 0; drawLayer < 3; drawLayer++) {
            Actor obj = layerHeads[drawLayer];

            while (obj != null) {
                // Flag bit 8 hides an object without removing it.
                if ((obj.flags & 8) == 0) {
                    switch (obj.state) {
                        case 0:
                        case 7:
                            break;

                        case 1:
                            // The player sprite gets flag bit 1 while Actor.facing is 2.
                            if (Actor.facing == 2) {
                                obj.flags |= 0x1;
                            } else {
                                obj.flags &= ~0x1;
                            }

                            obj.draw();
                            break;

                        case 4:
                            // State 4 objects show their sprite only when stats[5] is 1, and with
                            // stats[0] 1 a black 12x8 rounded shape at map position stats[6] - 6,
                            // stats[7] + 16.
                            if (obj.stats[5] == 1) {
                                obj.draw();
                            }

                            if (obj.stats[0] == 1) {
                                Renderer.graphics.setColor(0);
                                int holeX = obj.stats[6] - 6 + cameraX;
                                int holeY = obj.stats[7] + 16 + cameraY + 21;
                                Renderer.graphics.setClip(holeX, holeY, 12, 8);
                                Renderer.graphics.fillRoundRect(holeX, holeY, 12, 8, 4, 4);
                            }
                            break;

                        case 6:
                            if (obj.stats[0] == 1) {
                                obj.draw();
                            }
                            break;

                        case 13:
                            if (obj.stats[0] != 0) {
                                obj.draw();
                            }
                            break;

                        case 14:
                            // State 14 is hidden when stats[0] is 4, and with stats[0] 5 it shows
                            // only while stats[6] is odd.
                            if (obj.stats[0] != 4 && (obj.stats[0] != 5 || obj.stats[6] % 2 != 0)) {
                                obj.draw();
                            }
                            break;

                        case 19:
                        case 23:
                        case 25:
                            if (obj.active) {
                                obj.draw();
                            }
                            break;

                        case 20:
                            if (obj.active) {
                                obj.draw();
                            }

                            // stats[1] names a linked object, stored as -(id + 1) when negative;
                            // -1 means none. Example: -4 links id 3.
                            if (obj.stats[1] != -1) {
                                int linkedId = obj.stats[1];
                                if (linkedId < 0) {
                                    linkedId = -linkedId - 1;
                                }

                                Actor linked = findObjectById(linkedId);

                                // draws the line connecting this object to its linked one
                                if (linked != null && (obj.active || linked.active)) {
                                    Renderer.graphics.setColor(12614414);
                                    Renderer.graphics.setClip(0, 21, 128, 107);
                                    // The line joins points 15 pixels above each object's
                                    // position.
                                    Renderer.graphics.drawLine(obj.posX + cameraX, obj.posY + cameraY + 21 - 15,
                                            linked.posX + cameraX, linked.posY - 15 + cameraY + 21);
                                }
                            }
                            break;

                        case 24:
                            if ((obj.stats[1] & 1) == 0) {
                                obj.draw();
                            }
                            break;

                        case 26:
                            if (obj.stats[7] == 2) {
                                obj.flags |= 1;
                            } else {
                                obj.flags &= ~1;
                            }

                            obj.draw();
                            break;

                        default:
                            obj.draw();
                            break;
                    }
                }

                // Unlinks as it goes so the next frame starts with empty layer lists.
                Actor current = obj;
                obj = obj.nextInLayer;
                current.nextInLayer = null;
            }

            layerHeads[drawLayer] = null;
        }
    }

    /**
     * Cell of a map pixel in row-major order of 32-pixel cells. Example: (70, 40) on a grid 8
     * cells wide is 2 + 1 * 8 = 10.
     */
    static int gridCellIndex(int x, int y) {
        return x / 32 + y / 32 * gridWidth;
    }

    /**
     * Scans every grid cell; objects kept only in the trigger list are not found.
     */
    static Actor findObjectById(int id) {
        for (int cellIndex = 0; cellIndex < gridCellCount; cellIndex++) {
            Actor obj = gridCells[cellIndex];

            while (obj != null) {
                if (obj.id == id) {
                    return obj;
                }

                obj = obj.next;
            }
        }

        return null;
    }

    /**
     * Like findObjectById but only in the cells near the view, and never null: a new Actor is
     * returned when nothing matches, so callers compare its fields instead of testing for null.
     */
    static Actor findVisibleById(int id) {
        int minRow = (-28 - cameraY) / 32;
        if (minRow < 0) {
            minRow = 0;
        }

        int maxRow = (135 - cameraY) / 32;
        if (maxRow >= gridHeight) {
            maxRow = gridHeight - 1;
        }

        int minCol = (-16 - cameraX) / 32;
        if (minCol < 0) {
            minCol = 0;
        }

        int maxCol = (144 - cameraX) / 32;
        if (maxCol >= gridWidth) {
            maxCol = gridWidth - 1;
        }

        int cellIndex = minCol + minRow * gridWidth;
        int colCount = maxCol - minCol + 1;

        for (int row = minRow; row <= maxRow; row++) {
            for (int col = 0; col < colCount; col++) {
                Actor obj = gridCells[cellIndex];

                while (obj != null) {
                    if (obj.id == id) {
                        return obj;
                    }

                    obj = obj.next;
                }

                cellIndex++;
            }

            cellIndex += gridWidth - colCount;
        }

        return new Actor();
    }

    /**
     * First object in the grid cell at (x, y) that is in the given state and stands on the same
     * 8-pixel tile as (x, y), or null.
     */
    static Actor findObject(int x, int y, int state) {
        int tileIndex = tileIndexAt(x, y);
        int cellIndex = gridCellIndex(x, y);

        if (cellIndex >= 0 && cellIndex <= gridCells.length) {
            Actor obj = gridCells[cellIndex];

            while (obj != null) {
                if (obj.state == state && tileIndex == tileIndexAt(obj.posX, obj.posY)) {
                    return obj;
                }

                obj = obj.next;
            }

            return null;
        }

        return null;
    }

    /**
     * Opens the level's tile-set pack and builds one renderer per tile layer from entries 0 and 1.
     */
    private static void loadTiles() {
        if (tileRenderers == null) {
            tileRenderers = new Renderer[2];
        }

        if (tileSetFlags[levelIndex] == 0) {
            loadResource("/tile1", true);
        } else {
            loadResource("/tile2", true);
        }

        for (int i = 0; i < 2; i++) {
            tileRenderers[i] = new Renderer();
            byte[] data = readResource(i, false);
            tileRenderers[i].init(data, 0, 1, true);
        }

        for (int i = 0; i < 2; i++) {
            tileRenderers[i].build();
        }

        releaseResource();
    }

    /**
     * Reads the level from the open pack starting at its first entry: base holds width and height
     * in tiles, base+1 and base+2 the two tile layers, base+3 packed low attribute nibbles, base+4
     * object records and base+5 one tile type per byte. Each layer copy takes exactly width *
     * height bytes.
     */
    private static void loadLevel() {
        if (tileLayers == null) {
            tileLayers = new byte[2][];
        }

        byte[] data = readResource(levelIndexes[levelIndex << 1], false);
        mapWidth = data[0] & 255;
        mapHeight = data[1] & 255;
        mapCellCount = mapWidth * mapHeight;

        for (int i = 0; i < 2; i++) {
            tileLayers[i] = new byte[mapCellCount];
            data = readResource(levelIndexes[levelIndex << 1] + 1 + i, false);
            System.arraycopy(data, 0, tileLayers[i], 0, mapCellCount);
        }

        tileAttributes = new byte[mapCellCount];
        data = readResource(levelIndexes[levelIndex << 1] + 3, false);

        // two 4-bit entries per byte, high nibble first
        for (int i = 0; i < mapCellCount; i++) {
            // Example: cell 3 takes the low nibble of byte 1 and cell 2 its high nibble.
            tileAttributes[i] = (byte) (data[i >> 1] >> ((1 - i % 2) << 2) & 15);
        }

        levelData = readResource(levelIndexes[levelIndex << 1] + 4, false);
        data = readResource(levelIndexes[levelIndex << 1] + 5, false);

        for (int i = 0; i < mapCellCount; i++) {
            // Tile types go into the high nibble over the flag bits just read.
            setTileNibble(i, data[i] & 255);
        }
    }

    /**
     * Drops the level's tile and object data; tile renderers stay.
     */
    private static void unloadTiles() {
        if (tileLayers != null) {
            for (int i = 0; i < 2; i++) {
                tileLayers[i] = null;
            }
        }

        tileLayers = null;
        tileAttributes = null;
        levelData = null;
    }

    static void setTileType(int x, int y, int type) {
        int index = tileIndexAt(x, y);
        setTileNibble(index, type);
    }

    /**
     * Replaces the tile type (high nibble) at a cell index, keeping the flag bits; only the low
     * four bits of nibble are used.
     */
    static void setTileNibble(int index, int nibble) {
        tileAttributes[index] = (byte) (tileAttributes[index] & 15 | (nibble & 15) << 4);
    }

    /**
     * Sets the type of count consecutive cells centred on (x, y): count 3 at column 10 sets
     * columns 9 to 11.
     */
    static void fillTileRow(int x, int y, int count, int type) {
        int index = tileIndexAt(x, y) - count / 2;

        for (int i = 0; i < count; i++) {
            tileAttributes[index + i] = (byte) (tileAttributes[index + i] & 15 | (type & 15) << 4);
        }
    }

    /**
     * Draws the map cells of a rectangle given in tiles into the offscreen ring, clipped to the
     * 17x15 window starting at viewCellX/Y. Each map cell goes to ring slot (cell - window start +
     * ring offset) mod ring size, so strips drawn after a scroll land where the dropped ones were.
     */
    private static void redrawRegion(int x, int y, int w, int h) {
        Graphics savedGraphics = Renderer.graphics;
        Renderer.graphics = offscreenGraphics;

        int right = x + w;
        int bottom = y + h;

        if (x < viewCellX) {
            x = viewCellX;
        }

        if (right > viewCellX + 17) {
            right = viewCellX + 17;
        }

        if (y < viewCellY) {
            y = viewCellY;
        }

        if (bottom > viewCellY + 15) {
            bottom = viewCellY + 15;
        }

        if (x < right && y < bottom) {
            Renderer.setClip(0, 0, 136, 120);

            int rowBase = y * mapWidth;
            // Example: ring offset 3, window start 20 and map column 25 give ring column (25 - 20
            // + 3) % 17 = 8, pixel 64.
            int px = (x + (viewOffsetX - viewCellX)) % 17 << 3;
            int py = (y + (viewOffsetY - viewCellY)) % 15 << 3;
            int t;

            // Single columns and single rows take shorter loops; both wrap at the ring's edge like
            // the general case.
            if (w == 1) {
                t = py;
                for (int r = y; r < bottom; r++) {
                    if (t >= 120) {
                        t -= 120;
                    }
                    drawTile(2, x + rowBase, px, t);
                    rowBase += mapWidth;
                    t += 8;
                }
            } else if (h == 1) {
                t = px;
                for (int c = x; c < right; c++) {
                    if (t >= 136) {
                        t -= 136;
                    }
                    drawTile(2, c + rowBase, t, py);
                    t += 8;
                }
            } else {
                t = px;
                for (int c = x; c < right; c++) {
                    if (t >= 136) {
                        t -= 136;
                    }

                    int rb = rowBase;
                    int ty = py;
                    int r = y;

                    while (r < bottom) {
                        if (ty >= 120) {
                            ty -= 120;
                        }
                        drawTile(2, c + rb, t, ty);
                        rb += mapWidth;
                        ty += 8;
                        r++;
                    }

                    t += 8;
                }
            }

            // Drawing went to the ring, so the caller's Graphics is put back.
            Renderer.graphics = savedGraphics;
        }
    }

    /**
     * Draws both tile layers of a map cell at ring pixel px, py, layer 0 first; tile id 255 draws
     * nothing, and each layer gets its own two flag bits from the attribute byte.
     */
    private static void drawTile(int layer, int index, int px, int py) {
        if (index < 0 || index >= mapCellCount) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            int tileId = tileLayers[i][index] & 255;
            int flags = tileAttributes[index] >>> (i << 1) & 3;

            if (tileId >= 0 && tileId != 255) {
                tileRenderers[i].drawTile(tileId, px, py, flags);
            }
        }
    }

    /**
     * Shows the part of the ring that falls in the clip rectangle, with the ring's origin at imgX,
     * imgY.
     */
    private static void drawClippedImage(Graphics g, int x, int y, int w, int h, int imgX, int imgY) {
        g.setClip(x, y, w, h);
        g.drawImage(offscreenImage, imgX, imgY, 0);
    }

    /**
     * Map cell index of a pixel, clamped to the map, so positions outside it resolve to the
     * nearest edge cell.
     */
    static int tileIndexAt(int x, int y) {
        int col = x / 8;
        int row = y / 8;

        if (col < 0) {
            col = 0;
        }

        if (col >= mapWidth) {
            col = mapWidth - 1;
        }

        if (row < 0) {
            row = 0;
        }

        if (row >= mapHeight) {
            row = mapHeight - 1;
        }

        return col + row * mapWidth;
    }

    /**
     * Tile type of the cell under a pixel; positions outside the map report type 12.
     */
    static int tileTypeAt(int x, int y) {
        int col = x / 8;
        int row = y / 8;

        if (col < 0 || col >= mapWidth) {
            return 12;
        }

        if (row < 0 || row >= mapHeight) {
            return 12;
        }

        return (tileAttributes[col + row * mapWidth] & 255) >> 4;
    }

    /**
     * Puts the target at the view centre at once, without easing or look-ahead.
     */
    static void centerCamera() {
        cameraX = -cameraTarget.posX + 64;
        cameraY = -cameraTarget.posY + 53;
    }

    /**
     * Eases the camera toward the target plus a look-ahead in its facing direction, then applies
     * the camera bound rectangles and the map edges; drift mode only sets the vertical position
     * and skips all of that.
     */
    static void updateCamera() {
        if (drifting) {
            if (driftDirection == 0) {
                cameraY = -cameraTarget.posY + 80;
            } else {
                cameraY = -cameraTarget.posY + 26;
            }
            return;
        }

        int dir = Actor.facing;
        // While aiState is 0 the direction used last time is kept.
        if (Actor.aiState == 0) {
            dir = lastCameraDir;
        }

        lastCameraDir = dir;
        int tx = -cameraTarget.posX + 64;
        int ty = -cameraTarget.posY + 53;
        // 8 more pixels places the target that much lower in the view.
        ty += 8;
        int targetX, targetY;

        // the camera leads further ahead of the target the faster it moves
        if (Actor.aiState == 0 || lastTargetX == cameraTarget.posX && lastTargetY == cameraTarget.posY) {
            // Quarter lead when aiState is 0 or the target did not move, full lead in aiState 1
            // while moving, half lead otherwise. Example: facing 3 while moving in aiState 1 puts
            // the target 42 pixels left of centre, at 22.
            targetX = tx - (cameraLeadX[dir] >> 2);
            targetY = ty - (cameraLeadY[dir] >> 2);

        } else if (Actor.aiState == 1) {
            targetX = tx - cameraLeadX[dir];
            targetY = ty - cameraLeadY[dir];
        } else {
            targetX = tx - (cameraLeadX[dir] >> 1);
            targetY = ty - (cameraLeadY[dir] >> 1);
        }

        // Moves an eighth of the way in aiState 1 while the target moves, a quarter otherwise.
        // Example: from -100 toward -60 a quarter step gives -90 and an eighth -95.
        if (Actor.aiState == 1 && (lastTargetX != cameraTarget.posX || lastTargetY != cameraTarget.posY)) {
            cameraX = (targetX + (7 * cameraX)) >> 3;
            cameraY = (targetY + (7 * cameraY)) >> 3;
        } else {
            cameraX = ((3 * cameraX) + targetX) >> 2;
            cameraY = ((3 * cameraY) + targetY) >> 2;
        }

        // View edges in map pixels.
        int left = -cameraX;
        int right = -cameraX + 128;
        int top = -cameraY;
        int bottom = -cameraY + 107;
        int boundsPtr = 0;
        int b;

        if (activeBoundsIndex >= 0) {
            b = activeBoundsIndex << 2;

            // The active rectangle is dropped once the view no longer overlaps it.
            if (right < boundsRects[b + 2] || left > boundsRects[b + 3] || top > boundsRects[b + 1] || bottom < boundsRects[b]) {
                activeBoundsIndex = -1;
            } else {
                // Each set flag pushes the view back inside that edge; the bottom and right checks
                // run after the top and left ones, so they win when the rectangle is smaller than
                // the view.
                if ((boundsFlags[activeBoundsIndex] & 1) != 0 && top < boundsRects[b]) {
                    top = boundsRects[b];
                }

                if ((boundsFlags[activeBoundsIndex] & 2) != 0 && bottom > boundsRects[b + 1]) {
                    top -= bottom - boundsRects[b + 1];
                }

                if ((boundsFlags[activeBoundsIndex] & 4) != 0 && left < boundsRects[b + 2]) {
                    left = boundsRects[b + 2];
                }

                if ((boundsFlags[activeBoundsIndex] & 8) != 0 && right > boundsRects[b + 3]) {
                    left -= right - boundsRects[b + 3];
                }

                cameraX = -left;
                cameraY = -top;
            }
        } else if (boundsRects != null) {
            // With none active, the first rectangle that overlaps the view and whose flagged edges
            // the view already respects becomes active; it constrains the view from the next call
            // on.
            b = boundsCount;

            for (int i = 0; i < b; i++) {
                if (left <= boundsRects[boundsPtr + 3] && right >= boundsRects[boundsPtr + 2]
                        && top <= boundsRects[boundsPtr + 1] && bottom >= boundsRects[boundsPtr]
                        && ((boundsFlags[i] & 1) == 0 || top >= boundsRects[boundsPtr])
                        && ((boundsFlags[i] & 2) == 0 || bottom <= boundsRects[boundsPtr + 1])
                        && ((boundsFlags[i] & 4) == 0 || left >= boundsRects[boundsPtr + 2])
                        && ((boundsFlags[i] & 8) == 0 || right <= boundsRects[boundsPtr + 3])) {
                    activeBoundsIndex = i;
                    break;
                }

                boundsPtr += 4;
            }
        }

        // Map edges are applied last, so bounds never push the view off the map.
        int maxRight = -((mapWidth << 3) - 128);
        int maxBottom = -((mapHeight << 3) - 107);

        if (cameraX > 0) {
            cameraX = 0;
        }

        if (cameraX < maxRight) {
            cameraX = maxRight;
        }

        if (cameraY > 0) {
            cameraY = 0;
        }

        if (cameraY < maxBottom) {
            cameraY = maxBottom;
        }
    }

    private static int indexOfMenuItem(int value) {
        int i = 0;

        while (i < menuItemCount) {
            if (menuItems[i] == value) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Fills menuItems with ids startIndex to endIndex - 1, shows at most six rows and centres
     * fewer with 5 pixels of pad per missing row, then picks the cursor: the remembered
     * pendingMenuItem if any, else item 5 on the main menu when enabled, else the first row.
     */
    private static void setupMenu(int startIndex, int endIndex) {
        menuBaseIndex = startIndex;
        menuItemCount = 0;
        menuScrollOffset = 0;
        System.out.println(new StringBuffer().append(" menuIndexStart=").append(startIndex).append("  menuIndexEnd=").append(endIndex).toString());

        for (int i = startIndex; i < endIndex; i++) {
            menuItems[menuItemCount++] = (byte) i;
        }

        visibleMenuItems = menuItemCount;

        if (visibleMenuItems > 6) {
            visibleMenuItems = 6;
        }

        menuTopPad = (6 - visibleMenuItems) * 10 >> 1;

        if (pendingMenuItem > -1) {
            menuCursor = indexOfMenuItem(pendingMenuItem);
            clampMenuScroll();
            return;
        }

        // On the main menu, item 5 is preselected while bit 1 of its mask is clear.
        if (menuCategory == 0 && (menuFlags[menuCategory] & 2) == 0) {
            menuCursor = indexOfMenuItem(5);
        } else {
            menuCursor = 0;
        }
    }

    /**
     * Scrolls the six-row window until the cursor is inside it, and forces a full redraw when it
     * scrolled, except for the in-game menu, which drawSubMenu redraws entirely each frame.
     */
    private static void clampMenuScroll() {
        boolean scrolled = false;

        while (menuCursor < menuScrollOffset) {
            menuScrollOffset--;
            scrolled = true;
        }

        while (menuCursor >= menuScrollOffset + visibleMenuItems) {
            menuScrollOffset++;
            scrolled = true;
        }

        if (scrolled && menuCategory != 2) {
            stateFrame = -1;
        }
    }

    /**
     * Full redraw of a list menu: gradient, logo, the visible rows coloured by their mask bit,
     * scroll arrows when not every item fits, and text 0 at the bottom.
     */
    private static void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        menuOffsetY = 18;
        Renderer.graphics = g;
        Renderer.setClip(0, 0, 128, 128);
        drawGradient(g, 0, 128, 1, 16777215, 14918466);

        logoRenderer.draw(0, 64, menuOffsetY, 0);
        int itemY = 0 + (menuOffsetY << 1) + menuTopPad + 8;

        for (int i = menuScrollOffset; i < menuScrollOffset + visibleMenuItems; i++) {
            // disabled entries use a different palette
            if ((menuFlags[menuCategory] & 1 << menuItems[i] - menuBaseIndex) == 0) {
                renderer.colorRow = 2;
            } else {
                renderer.colorRow = 1;
            }

            g.setClip(0, 0, 128, 128);
            drawMenuItem(i, itemY);
        }

        if (menuItemCount > visibleMenuItems) {
            g.setClip(0, 0, 128, 128);
            int arrowSize = 3;
            int arrowColor = -11556666;
            int arrowY = 0 + (menuOffsetY << 1);
            drawArrow(64, arrowY, arrowSize, arrowColor, false);

            g.setClip(0, 0, 128, 128);
            arrowY = 0 + (menuOffsetY << 1) + 8 + visibleMenuItems * 10 + 3;
            drawArrow(64, arrowY, arrowSize, arrowColor, true);
        }

        int oldColorRow = renderer.colorRow;
        renderer.colorRow = 8;
        renderer.drawText(0, 64, 112, 17);
        renderer.colorRow = oldColorRow;
        Renderer.graphics = g;
    }

    /**
     * Draws row index at y plus 10 pixels per row, less the scroll offset; item 7 appends text 18
     * when sound is on and 19 when off to its own text.
     */
    private static void drawMenuItem(int index, int y) {
        int itemY = y + index * 10;
        int scrollOffset = -(menuScrollOffset * 10);
        int drawY = itemY + scrollOffset;

        int id = menuItems[index];

        switch (id) {
            case 7:
                int answerId = 19;

                if (musicOn) {
                    answerId = 18;
                }

                String text = getTextPair(7, answerId);
                renderer.drawText(text, 64, drawY, 1);
                break;

            default:
                renderer.drawText(menuItems[index], 64, drawY, 1);
                break;
        }
    }

    /**
     * One frame of list-menu input: the select keys (0xC020) act on the item under the cursor, bit
     * 16 backs out, and the up and down keys move the cursor with wrap-around, skipping items
     * whose mask bit is set. Items are ids that are also passed to drawText, and each case is
     * keyed by that id.
     */
    private static void handleMenuInput() {
        if ((pressedKeys & 0xC020) != 0) {
            pendingMenuItem = -1;
            int selectedId = menuItems[menuCursor];

            switch (selectedId) {
                case 4:
                    // Item 4 starts a new game at once while the load entry is blocked and level 0
                    // or 1 is still locked; otherwise dialog 16 asks, and its first choice resets
                    // progress before starting.
                    boolean nothingToLose = false;
                    int levelFlags = menuFlags[0] & 2;

                    if ((levelFlags != 0) && ((menuFlags[1] & 3) != 0)) {
                        nothingToLose = true;
                    }

                    if (nothingToLose) {
                        resetGame();
                        setState((short) 4);
                    } else {
                        menuFallbackState = 4;
                        setState((short) 16);
                        pendingMenuItem = menuItems[menuCursor];
                        menuCursor = 1;
                    }
                    break;

                // Items 10 and 17 ask through dialog 13, whose first choice enters state 0 and so
                // ends the run loop and the MIDlet.
                case 17:
                case 10:
                    menuFallbackState = 0;
                    setState((short) 13);
                    pendingMenuItem = menuItems[menuCursor];
                    menuCursor = 1;
                    break;

                // Item 9 scrolls text 63, whose version placeholder the startup loader filled in.
                case 9:
                    pendingMenuItem = menuItems[menuCursor];
                    messageId = 63;
                    setState((short) 20);
                    break;

                // Sound toggle; on the main menu the list is redrawn and the title sound plays if
                // sound was just turned on.
                case 7:
                case 13:
                    musicOn = !musicOn;

                    if (musicOn == false) {
                        stopSound();
                    }

                    if (gameState == 6) {
                        stateFrame = -1;
                        playSound(1);
                    }
                    break;

                // Item 5 loads the save header, which sets the level and checkpoint flag, and
                // loading step 18 restores the snapshot when the flag says so.
                case 5:
                    saveOrLoadGame(false, false);
                    setState((short) 4);
                    break;

                case 12:
                    setState(returnState);
                    break;

                // Level entries ask through dialog 17 while the load entry is enabled (main-mask
                // bit 1 clear), whose first choice resets progress and selects the level;
                // otherwise level id - 20 starts from its beginning.
                case 20:
                case 28:
                case 27:
                case 26:
                case 24:
                case 25:
                case 22:
                case 23:
                case 21:
                    if ((menuFlags[0] & 2) == 0) {
                        menuFallbackState = 4;
                        setState((short) 17);
                        pendingMenuItem = menuItems[menuCursor];
                        menuCursor = 1;
                    } else {
                        atCheckpoint = true;
                        levelIndex = (byte) (menuItems[menuCursor] - 20);
                        setState((short) 4);
                    }
                    break;

                case 11:
                    setState((short) 18);
                    break;

                case 14:
                case 8:
                    // Items 14 and 8 open help pages 61 and 62.
                    subMenuBase = 0x3D;
                    subMenuCount = 2;
                    subMenuIndex = 0;
                    pendingMenuItem = menuItems[menuCursor];
                    setState((short) 19);
                    break;

                // Item 15 asks through dialog 14 before reloading the level; item 16 asks through
                // dialog 15 before leaving to state 3.
                case 15:
                    menuFallbackState = 4;
                    setState((short) 14);
                    pendingMenuItem = menuItems[menuCursor];
                    menuCursor = 1;
                    break;

                case 16:
                    menuFallbackState = 3;
                    setState((short) 15);
                    pendingMenuItem = menuItems[menuCursor];
                    menuCursor = 1;
                    break;

                case 6:
                    setState((short) 8);
                    break;

                default:
                    break;
            }

            // Selection sound plays after whatever the item did.
            playSound(9);
        } else if ((pressedKeys & 0x10000) != 0) {
            // Back from level select or the state 18 menu returns to the main menu with the cursor
            // on the entry that opened it; from the in-game menu it resumes returnState.
            if (gameState == 8) {
                pendingMenuItem = 6;
                setState((short) 6);
            }

            if (gameState == 18) {
                pendingMenuItem = 11;
                setState((short) 6);
            }

            if (gameState == 9) {
                setState(returnState);
            }
        } else if ((pressedKeys & 0x404) != 0) {
            playSound(10);

            if (gameState != 9) {
                stateFrame = -1;
            }

            redrawNeeded = true;

            // skip disabled entries
            do {
                menuCursor--;

                if (menuCursor < 0) {
                    menuCursor = menuItemCount - 1;
                }
            } while ((menuFlags[menuCategory] & 1 << menuItems[menuCursor] - menuBaseIndex) != 0);
        } else if ((pressedKeys & 0x900) != 0) {
            playSound(10);

            if (gameState != 9) {
                stateFrame = -1;
            }

            redrawNeeded = true;

            do {
                menuCursor++;

                if (menuCursor >= menuItemCount) {
                    menuCursor = 0;
                }
            } while ((menuFlags[menuCategory] & 1 << menuItems[menuCursor] - menuBaseIndex) != 0);
        }

        clampMenuScroll();
    }

    /**
     * Draws the in-game menu as a panel centred in the 110 pixels below y 18, every row each
     * frame, the cursor row in colour row 0. Example: 6 items make a 72-pixel panel at y 18 + 19 =
     * 37.
     */
    private static void drawSubMenu(Graphics g) {
        int panelHeight = menuItemCount * 10 + 12;
        int panelBaseY = 18;
        int panelOffsetY = 110 - panelHeight >> 1;
        int panelY = panelBaseY + panelOffsetY;

        int highlightY = 6 + 3;
        g.setColor(0);
        g.fillRect(0, panelY, 128, panelHeight - 2);

        g.setColor(-11556666);
        int cursorY = menuCursor * 10 - 3;
        g.fillRect(0, panelY + highlightY + cursorY, 128, Renderer.fontHeight + 4);

        int itemY = panelY + highlightY;

        for (int i = 0; i < menuItemCount; i++) {

            if (i == menuCursor) {
                renderer.colorRow = 0;
            } else {
                renderer.colorRow = 7;
            }

            switch (menuItems[i]) {
                case 13:
                    int index = 19;

                    if (musicOn) {
                        index = 18;
                    }

                    String entry = getTextPair(13, index);
                    renderer.drawText(entry, 64, itemY, 1);
                    break;

                default:
                    renderer.drawText(menuItems[i], 64, itemY, 1);
                    break;
            }

            itemY += 10;
        }
    }

    /**
     * Input for the two-choice screens (states 10 and 13 to 17): up and down toggle the cursor
     * between 0 and 1, select applies the state's effect of choice 0 and goes to menuFallbackState
     * for choice 0 or previousState for choice 1, and bit 16 cancels except on the sound question.
     */
    private static void handleSubMenuInput() {
        if ((pressedKeys & 0xC020) != 0) {
            switch (gameState) {
                case 10:
                    // On the sound question choice 0 turns sound on.
                    if (menuCursor == 0) {
                        musicOn = true;
                    } else {
                        musicOn = false;
                    }
                    break;

                case 17:
                    // Dialog 17 resets progress and selects the level remembered in
                    // pendingMenuItem; state 4 follows through menuFallbackState.
                    if (menuCursor == 0) {
                        resetGame();
                        levelIndex = (byte) (pendingMenuItem - 20);
                    }
                    break;

                case 16:
                    if (menuCursor == 0) {
                        resetGame();
                    }
                    break;

                default:
                    break;
            }

            playSound(9);

            if (menuCursor == 0) {
                setState(menuFallbackState);
            } else {
                setState(previousState);
            }
        } else if ((pressedKeys & 0x404) != 0) {
            playSound(10);
            menuCursor--;

            if (menuCursor < 0) {
                menuCursor = 1;
            }
        } else if ((pressedKeys & 0x900) != 0) {
            playSound(10);
            menuCursor++;

            if (menuCursor > 1) {
                menuCursor = 0;
            }
        } else if ((pressedKeys & 0x10000) != 0) {
            if (gameState != 10) {
                setState(previousState);
            }
        }
    }

    /**
     * Two-choice screen: the question text textId at the top and the choices texts 18 and 19 below
     * it.
     */
    private static void drawTextScreen(Graphics g, int textId) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        renderer.colorRow = 7;

        if (cachedTextWidth == -1) {
            if (currentText == null) {
                currentText = getText(textId);
            }

            cachedTextWidth = renderer.measureText(currentText, 126);
        }

        renderer.drawTextWindow(currentText, 64, 22, 124, 1, cachedTextWidth);

        // two choices, the selected one highlighted
        for (int i = 0; i < 2; i++) {
            if (menuCursor == i) {
                g.setColor(-11556666);
                g.fillRect(49, 64 + i * 10 - 3, 30, Renderer.fontHeight + 4);

                renderer.colorRow = 0;
            } else {
                renderer.colorRow = 7;
            }

            renderer.drawText(18 + i, 64, 64 + i * 10, 1);
        }
    }

    /**
     * Scrolling message: the first frame clears the screen and measures the text, and each frame
     * clears the band from y 20 to 119 and draws the text 8 pixels higher per tick, starting at y
     * 120. State 20 adds title 9 unless it came from state 24.
     */
    private static void drawStatePanel(Graphics g) {
        if (stateFrame <= 0) {
            if (cachedTextWidth == -1) {
                if (currentText == null) {
                    currentText = getText(messageId);
                }

                cachedTextWidth = renderer.measureText(currentText, 118);
            }

            g.setColor(0);
            g.setClip(0, 0, 128, 128);
            g.fillRect(0, 0, 128, 128);

            if (gameState == 20 && previousState != 24) {
                renderer.colorRow = 7;
                renderer.drawText(9, 64, 2, 1);
            }
        }

        g.setColor(0);
        g.setClip(0, 20, 128, 100);
        g.fillRect(0, 0, 128, 128);

        renderer.colorRow = 0;

        // the text scrolls upwards as the state ticks
        renderer.drawTextWindow(currentText, 64, 120 - (stateTicks << 3), 118, 17, cachedTextWidth);
    }

    /**
     * Draws 129 one-pixel rows at y 0 to 128 across the 128-pixel width, each channel falling
     * linearly from 255 by 28, 92 and 189 down the rows.
     */
    private static void drawGradient(Graphics g, int x, int y, int w, int h, int color) {
        int steps = Math.abs(-128);
        if (steps == 0) {
            return;
        }

        // vertical gradient fading from white
        int i = 0;
        while (i <= steps && steps != 0) {
            int r = 255 + (i * -28 / steps) & 255;
            int gr = 255 + (i * -92 / steps) & 255;
            int b = 255 + (i * -189 / steps) & 255;
            g.setColor(r, gr, b);
            g.fillRect(0, 0 + i, 128, 1);
            i++;
        }
    }

    /**
     * Turns the commands into key presses: Item (type BACK) sends pseudo code 21, bit 15, and Info
     * (type OK) sends 22, bit 16. The release follows at once, so the releasedKeys path keeps the
     * bit for one frame. Ignored during the checkpoint state.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (gameState == 21) {
            return;
        }

        if (cmd.getCommandType() == 2) {
            keyPressed(21);
            keyReleased(21);
        } else if (cmd.getCommandType() == 4) {
            keyPressed(22);
            keyReleased(22);
        }
    }

    /**
     * -1 keeps the label already requested for that side.
     */
    private static void setSoftKeyLabels(int left, int right) {
        if (left != -1) {
            currentLabelA = left;
        }

        if (right != -1) {
            currentLabelB = right;
        }
    }

    /**
     * Labels 2 to 6 are texts 29 to 33; 0 and 1 are empty.
     */
    private static void loadLabels() {
        labels = new String[7];
        labels[0] = "";
        labels[1] = "";
        int i = 2;

        while (i < 7) {
            labels[i] = new String(getText(29 + i - 2));
            i++;
        }
    }

    /**
     * Draws a filled triangle of size rows centred on x, with the point at y and rows widening by
     * 2 pixels each step away from it, upward when up is true and downward otherwise. Example:
     * size 3 draws widths 1, 3 and 5.
     */
    private static void drawArrow(int x, int y, int size, int color, boolean up) {
        Renderer.graphics.setColor(color);
        int i = 0;

        while (i < size) {
            int offsetY = up ? -i : i;
            int width = (i << 1) + 1;
            Renderer.graphics.fillRect(x - i, y + offsetY, width, 1);
            i++;
        }
    }

    /**
     * Records an item id once per level and adds its value to the item score; an id already
     * recorded adds nothing.
     */
    static void collectItem(int id, int value) {
        if (!isCollected(id)) {
            collectedIds[collectedCount] = (short) id;
            collectedCount++;
            collectScore += value;
        }
    }

    private static boolean isCollected(int id) {
        int i = 0;

        while (i < collectedCount) {
            if (collectedIds[i] == id) {
                return true;
            }

            i++;
        }

        return false;
    }

    /**
     * Writes the low bytes of value little-endian: 0x1234 over 2 bytes writes 0x34 then 0x12.
     */
    private static void writeLong(long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            long shift = i << 3;
            saveBuffer[saveBufferPos++] = (byte) (value >>> shift & 255L);
        }
    }

    /**
     * Reads little-endian like writeLong writes and advances the position.
     */
    private static long readLong(int bytes) {
        long value = 0L;

        for (int i = 0; i < bytes; i++) {
            long shift = i << 3;
            value += (saveBuffer[saveBufferPos + i] & 255) << (int) shift;
        }

        saveBufferPos += bytes;
        return value;
    }

    /**
     * Saves or loads the one record of the store. Save writes the header and, with isLevel, the
     * level snapshot; load restores the header when the record's first byte is nonzero and, with
     * isLevel, also moves the player and restores triggers, items and timers. With no record, load
     * starts a new game, which saves one. Store errors are ignored.
     */
    static void saveOrLoadGame(boolean save, boolean isLevel) {
        try {
            if (saveStore == null) {
                saveStore = RecordStore.openRecordStore(recordStoreName, true);
            }

            RecordEnumeration enumeration = saveStore.enumerateRecords(null, null, false);
            saveBufferPos = 0;
            byte flag;
            int recordId;

            // The buffer is written whole; a save without isLevel leaves the bytes after the
            // 13-byte header as they were, the snapshot of the last save or load through this
            // buffer.
            if (save) {
                saveBuffer[saveBufferPos++] = 1;
                saveBuffer[saveBufferPos++] = atCheckpoint ? (byte) 1 : (byte) 0;
                saveBuffer[saveBufferPos++] = levelIndex;
                writeLong(menuFlags[0], 2);
                writeLong(menuFlags[1], 2);
                writeLong(totalScore, 4);
                writeLong(retryCount, 2);

                if (isLevel) {
                    // Player position is snapped to its tile centre.
                    writeLong((playerObject.posX / 8 << 3) + 4, 4);
                    writeLong((playerObject.posY / 8 << 3) + 4, 4);
                    writeLong(Actor.facing, 1);
                    writeLong(Actor.timeLeft, 1);
                    writeLong(unlockedCount, 1);
                    int i = 0;
                    // All 50 trigger slots are written, unused ones included, so the item list
                    // always starts at the same place.
                    while (i < unlockedIds.length) {
                        writeLong(unlockedIds[i], 2);
                        i++;
                    }
                    savedCollectedCount = collectedCount;
                    // One byte of item count, then two bytes per item id.
                    writeLong(collectedCount, 1);
                    i = 0;
                    while (i < collectedCount) {
                        writeLong(collectedIds[i], 2);
                        i++;
                    }
                    writeLong(collectScore, 2);
                    writeLong(elapsedMs, 4);
                    writeLong(hitCount, 2);
                }

                // The first record is overwritten; a record is added only while the store is
                // empty.
                if (enumeration.hasNextElement()) {
                    recordId = enumeration.nextRecordId();
                    saveStore.setRecord(recordId, saveBuffer, 0, saveBuffer.length);
                } else {
                    saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (enumeration.hasNextElement()) {
                recordId = enumeration.nextRecordId();
                // The buffer becomes the record's own array, so later saves write this array back.
                saveBuffer = saveStore.getRecord(recordId);
                flag = saveBuffer[saveBufferPos++];

                if (flag != 0) {
                    atCheckpoint = saveBuffer[saveBufferPos++] == 1;
                    levelIndex = saveBuffer[saveBufferPos++];
                    menuFlags[0] = (int) readLong(2);
                    menuFlags[1] = (int) readLong(2);
                    totalScore = (int) readLong(4);
                    retryCount = (short) readLong(2);
                    if (isLevel) {
                        // The player is unlinked from its old cell before its position changes and
                        // relinked after, because cell lists follow position.
                        removeObject(playerObject, gridCellIndex(playerObject.posX, playerObject.posY));
                        playerObject.posX = (short) readLong(4);
                        playerObject.posY = (short) readLong(4);
                        Actor.facing = (int) readLong(1);
                        addObject(playerObject);
                        Actor.timeLeft = (int) readLong(1);
                        unlockedCount = (byte) readLong(1);
                        int i = 0;
                        while (i < unlockedIds.length) {
                            unlockedIds[i] = (short) readLong(2);
                            i++;
                        }
                        // Triggers listed as fired are marked done again.
                        Actor obj = firstDynamicObject;
                        while (obj != null) {
                            i = 0;
                            while (i < unlockedCount) {
                                if (unlockedIds[i] == obj.id) {
                                    obj.stats[0] = 1;
                                }
                                i++;
                            }
                            obj = obj.next;
                        }
                        savedCollectedCount = (byte) readLong(1);
                        collectedCount = savedCollectedCount;
                        i = 0;
                        while (i < collectedCount) {
                            collectedIds[i] = (short) readLong(2);
                            i++;
                        }
                        collectScore = (short) readLong(2);
                        elapsedMs = (int) readLong(4);
                        // The play timer resumes from the saved time by setting gameTimeBase that
                        // far in the past.
                        lastTickTime = System.currentTimeMillis();
                        gameTimeBase = lastTickTime - elapsedMs;
                        hitCount = (short) readLong(2);
                    }
                }
            } else {
                resetGame();
            }

            enumeration.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Resets progress to a new game: level 0 from its start, scores cleared, the load entry
     * blocked (main mask 2) and every level locked (65535), then saves the header. Level 0 is
     * unlocked when its load reaches step 18.
     */
    private static void resetGame() {
        atCheckpoint = true;
        levelIndex = 0;
        collectScore = 0;
        totalScore = 0;
        elapsedMs = 0;
        hitCount = 0;
        retryCount = 0;
        menuFlags[0] = 2;
        menuFlags[1] = 65535;
        saveOrLoadGame(true, false);
        lastFrameTime = -1L;
    }

    /**
     * Starts sound slot index unless sound is off, the slot is invalid or not loaded, or the
     * current sound is still within its length. Errors are ignored.
     */
    static void playSound(int index) {
        try {
            if (!musicOn || index < 0 || index >= 11 || players[index] == null) {
                return;
            }

            boolean isPlaying = false;

            if (musicOn && currentPlayerIndex >= 0) {
                long duration = System.currentTimeMillis() - playStartTime;

                if (duration < soundInfo[currentPlayerIndex][0]) {
                    isPlaying = true;
                }
            }

            // a sound still within its length is not interrupted
            if (isPlaying) {
                return;
            }

            stopSound();
            currentPlayerIndex = index;
            playStartTime = System.currentTimeMillis();
            players[index].start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops and deallocates the current player; start implicitly prefetches it again the next time
     * the slot plays.
     */
    private static void stopSound() {
        try {
            if (currentPlayerIndex > -1 && currentPlayerIndex < 11 && players[currentPlayerIndex] != null) {
                players[currentPlayerIndex].stop();
                players[currentPlayerIndex].deallocate();
            }

            currentPlayerIndex = -1;
            playStartTime = 0L;
        } catch (Exception e) {
        }
    }

    /**
     * Creates a realized Player for each sound slot 0 to 10 from the matching pack entry, with the
     * MIME type from the slot's soundInfo row; slots already created are kept, and a slot that
     * fails stays null, which playSound skips.
     */
    private static void loadSounds(String path, int offset, int count) {
        currentPlayerIndex = -1;
        loadResource(path, true);

        int i = 0;

        while (i <= 10) {
            try {
                if (players[i] == null) {
                    byte[] audioData = readResource(i, false);
                    players[i] = Manager.createPlayer(new ByteArrayInputStream(audioData), mimeTypes[soundInfo[i][2]]);
                    players[i].realize();
                }
            } catch (Exception e) {
            }

            i++;
        }

        releaseResource();
    }

    /**
     * Parses levelData: each record starts with type, id, x and y (one, one, two and two bytes,
     * little-endian), then a payload whose length only its case knows, so every case must consume
     * exactly its payload. Collected items still consume theirs but are not created; grid objects
     * go into cells, triggers into their own list and bounds into boundsRects.
     */
    private static void loadLevelObjects() {
        firstDynamicObject = null;
        boundsCount = 0;
        int pos = 0;
        int[] params = new int[14];

        while (pos < levelData.length) {
            short type = (short) (levelData[pos++] & 255);
            short id = (short) (levelData[pos++] & 255);
            short x = (short) ((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
            short y = (short) ((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
            maxObjectId = Math.max(maxObjectId, id);
            boolean isCollected = isCollected(id);

            switch (type) {
                case 0:
                    // player start position, snapped to the tile centre
                    Actor.facing = levelData[pos++] & 255;
                    playerObject.flags |= 0x10000;
                    playerObject.init();
                    playerObject.next = null;
                    playerObject.id = id;
                    // Example: x 37 becomes 4 * 8 + 4 = 36.
                    playerObject.posX = (short) ((x / 8 << 3) + 4);
                    playerObject.posY = (short) ((y / 8 << 3) + 4);
                    Actor.alarmed = false;
                    Actor.grabbed = null;
                    addObject(playerObject);
                    break;

                case 12:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;
                    params[2] = levelData[pos++] & 255;

                    // Bytes read without & 255 keep their sign, -128 to 127.
                    params[3] = levelData[pos++];
                    params[4] = levelData[pos++] & 255;
                    params[5] = levelData[pos++] & 255;
                    params[6] = (levelData[pos++] & 255) % 4;
                    Actor obj = new Actor((byte) 3, params, 1, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 44:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;
                    params[4] = levelData[pos++] & 255;
                    obj = new Actor((byte) 2, params, 15, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 13:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++];
                    params[3] = levelData[pos++] & 255;
                    obj = new Actor((byte) 4, params, 2, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 40:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;
                    params[4] = levelData[pos++] & 255;
                    obj = new Actor((byte) 7, params, -1, x, y, id);
                    addObject(obj);
                    break;

                case 45:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;
                    params[4] = levelData[pos++] & 255;
                    params[5] = levelData[pos++];
                    obj = new Actor((byte) 14, params, 17, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 21:
                    params[0] = levelData[pos++] & 255;
                    obj = new Actor((byte) 24, params, 9, x, y, id);
                    addObject(obj);
                    break;

                case 22:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;

                    params[4] = levelData[pos++];
                    params[5] = levelData[pos++];
                    params[6] = levelData[pos++];
                    obj = new Actor((byte) 22, params, 5, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 39:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;

                    params[4] = levelData[pos++] & 255;
                    params[5] = levelData[pos++] & 255;
                    params[6] = levelData[pos++] & 255;
                    params[7] = levelData[pos++];

                    if (!isCollected) {
                        obj = new Actor((byte) 26, params, 0, x, y, id);
                        obj.init();
                        addObject(obj);
                    }
                    break;

                case 10:
                    if (!isCollected) {
                        int index = 0;
                        while (index < 8) {
                            params[index] = levelData[pos + index];
                            index++;
                        }
                        obj = new Actor((byte) 19, params, 3, x, y, id);
                        obj.init();
                        addObject(obj);
                    }
                    // The 8 payload bytes are skipped whether or not the item was created.
                    pos += 8;
                    break;

                case 47:
                    if (!isCollected) {
                        int index = 0;
                        while (index < 9) {
                            params[index] = levelData[pos + index];
                            index++;
                        }
                        obj = new Actor((byte) 23, params, 10, x, y, id);
                        obj.init();
                        addObject(obj);
                    }
                    pos += 9;
                    break;

                case 5:
                    if (!isCollected) {
                        int index = 0;
                        while (index < 9) {
                            params[index] = levelData[pos + index];
                            index++;
                        }
                        obj = new Actor((byte) 25, params, 11, x, y, id);
                        obj.init();
                        addObject(obj);
                    }
                    pos += 9;
                    break;

                case 66:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;

                    params[4] = levelData[pos++] & 255;
                    if (!isCollected) {
                        obj = new Actor((byte) 13, params, 16, x, y, id);
                        obj.init();
                        addObject(obj);
                    }
                    break;

                case 23:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    obj = new Actor((byte) 6, params, 4, x, y, id);
                    obj.init();
                    addObject(obj);
                    break;

                case 27:
                    params[0] = levelData[pos++] & 255;
                    params[1] = levelData[pos++] & 255;

                    params[2] = levelData[pos++] & 255;
                    params[3] = levelData[pos++] & 255;

                    params[4] = levelData[pos++];
                    params[5] = levelData[pos++];
                    params[6] = levelData[pos++];
                    params[7] = levelData[pos++];
                    obj = new Actor((byte) 9, params, -1, x, y, id);

                    // triggers are kept in their own list, not in the grid
                    if (firstDynamicObject == null) {
                        firstDynamicObject = obj;
                    } else {
                        lastDynamicObject.next = obj;
                    }

                    lastDynamicObject = obj;
                    break;

                case 15:
                    int index = 0;
                    while (index < 4) {
                        params[index] = levelData[pos + index];
                        index++;
                    }
                    obj = new Actor((byte) 20, params, 9, x, y, id);
                    obj.init();
                    addObject(obj);
                    pos += 4;
                    break;

                case 86:
                    // camera bounds rectangle
                    if (boundsRects == null) {
                        boundsRects = new short[12];
                        boundsFlags = new byte[3];
                    }

                    // Width and height follow as 16-bit little-endian values, then the edge flag
                    // byte.
                    short w = (short) ((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
                    short h = (short) ((levelData[pos++] & 255) + ((levelData[pos++] & 255) << 8));
                    boundsFlags[boundsCount] = levelData[pos++];

                    boundsRects[boundsCount << 2] = y;
                    boundsRects[(boundsCount << 2) + 1] = (short) (y + h);

                    boundsRects[(boundsCount << 2) + 2] = x;
                    boundsRects[(boundsCount << 2) + 3] = (short) (x + w);

                    boundsCount++;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the held bit of the mapped key unless input is locked. -202 and -203 are folded into
     * codes 6 and 7; codes whose absolute value is 58 or more fall outside keyCodeMap, and the
     * caught exception ignores them.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        try {

            if (keyCode == -202) {
                keyCode = 6;
            } else if (keyCode == -203) {
                keyCode = 7;
            }

            byte code = keyCodeMap[Math.abs(keyCode)];
            int keyMask = 1 << code;
            heldKeys |= keyMask;
        } catch (Exception e) {
        }
    }

    /**
     * Repeats act like fresh presses.
     */
    protected final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }

        try {

            if (keyCode == -202) {
                keyCode = 6;
            } else if (keyCode == -203) {
                keyCode = 7;
            }

            byte code = keyCodeMap[Math.abs(keyCode)];
            int keyMask = 1 << code;
            heldKeys |= keyMask;
        } catch (Exception e) {
        }
    }

    /**
     * Releases are handled even while input is locked, so held bits do not stick.
     */
    protected final void keyReleased(int keyCode) {
        try {

            if (keyCode == -202) {
                keyCode = 6;
            } else if (keyCode == -203) {
                keyCode = 7;
            }

            byte code = keyCodeMap[Math.abs(keyCode)];
            int keyMask = 1 << code;

            // a key released before the frame saw it is cleared after that frame
            if ((prevKeyState & keyMask) != 0) {
                heldKeys &= ~keyMask;
            } else {
                releasedKeys |= keyMask;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears every key state and ignores presses for the given number of frames.
     */
    static void lockInput(int frames) {
        inputLockFrames = frames;
        prevKeyState = pressedKeys = heldKeys = 0;
    }

    /**
     * Text by id, or null outside the table.
     */
    static String getText(int index) {
        if (index >= 0 && index < textTable.length) {
            return textTable[index];
        }

        return null;
    }

    private static String getTextPair(int first, int second) {
        return getText(first).concat(getText(second));
    }

    /**
     * Opens a pack from the JAR, releasing any previous one: reads a 16-bit entry count and that
     * many 32-bit offsets, both little-endian, and with hasData reads every entry into
     * resourceCache. Returns false when the pack cannot be read.
     */
    private static boolean loadResource(String path, boolean hasData) {
        releaseResource();
        currentResourcePath = path;

        try {

            System.gc();
            Class cls = "a".getClass();
            DataInputStream is = new DataInputStream(cls.getResourceAsStream(path));

            System.gc();

            // header: entry count followed by 32-bit offsets
            resourceCount = is.read();
            resourceCount &= 255;
            resourceCount |= (is.read() & 255) << 8;

            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = is.read() & 255;
                resourceOffsets[i] |= (is.read() & 255) << 8;
                resourceOffsets[i] |= (is.read() & 255) << 16;
                resourceOffsets[i] |= (is.read() & 255) << 24;
            }

            if (hasData) {
                resourceCache = new byte[resourceCount][];

                // Entry i runs from offset i to offset i + 1, so count offsets give count - 1
                // entries, read back to back.
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];

                    if (size > 0) {
                        resourceCache[i] = new byte[size];
                        is.readFully(resourceCache[i]);
                    }
                }
            }

            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseResource() {
        currentResourcePath = null;
        resourceOffsets = null;
        resourceCache = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns an entry of the open pack, from the cache when it was opened with data, otherwise by
     * reopening the pack and skipping to it. Returns null for an index outside 0 to count - 2 or
     * an empty entry; a cached entry is returned as the cache's own array.
     */
    static byte[] readResource(int index, boolean freeAfter) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }

        int size = resourceOffsets[index + 1] - resourceOffsets[index];

        if (size == 0) {
            return null;
        }

        if (resourceCache != null) {
            return resourceCache[index];
        }

        DataInputStream is = null;
        byte[] data = null;

        try {
            Class cls = "a".getClass();
            is = new DataInputStream(cls.getResourceAsStream(currentResourcePath));
            // Offsets count from the end of the header, 2 bytes of count plus 4 per offset; 5
            // offsets make a 22-byte header.
            int headerSize = 2 + 4 * resourceCount;
            int offset = headerSize + resourceOffsets[index];
            is.skipBytes(offset);
            data = new byte[size];
            is.readFully(data);
            is.close();
        } catch (Exception e) {
        }

        System.gc();
        return data;
    }

    /**
     * Advances each cheat's sequence on frames with a new press; a mask other than the expected
     * step resets that cheat. A completed sequence runs its effect and resets all progress, except
     * that cheats 0 and 1 do nothing outside their state (main menu, play) and keep their full
     * progress.
     */
    private static void processCheats() {
        if (pressedKeys == 0) {
            return;
        }

        int cheatIndex = 0;

        while (cheatIndex < 4) {
            if (cheatProgress[cheatIndex] < cheatSequences[cheatIndex].length) {
                if (pressedKeys == cheatSequences[cheatIndex][cheatProgress[cheatIndex]]) {
                    cheatProgress[cheatIndex]++;

                    if (cheatProgress[cheatIndex] == cheatSequences[cheatIndex].length) {
                        boolean shouldReset = true;
                        switch (cheatIndex) {
                            case 1:
                                if (gameState == 1) {
                                    levelFinished = true;
                                } else {
                                    shouldReset = false;
                                }
                                break;

                            case 3:
                                cheatActive[cheatIndex] = !cheatActive[cheatIndex];
                                break;

                            case 2:
                                cheatActive[cheatIndex] = !cheatActive[cheatIndex];
                                break;

                            case 0:
                                // Cheat 0 on enables every main-menu entry and level; off locks
                                // levels 1 and up again (65534) and leaves the main-menu mask at
                                // 0.
                                if (gameState == 6) {
                                    cheatActive[cheatIndex] = !cheatActive[cheatIndex];

                                    if (cheatActive[cheatIndex]) {
                                        menuFlags[0] = 0;
                                        menuFlags[1] = 0;
                                    } else {
                                        menuFlags[1] = 65534;
                                    }

                                    stateFrame = -1;
                                } else {
                                    shouldReset = false;
                                }
                                break;

                            default:
                                break;
                        }

                        if (shouldReset) {
                            int index = 0;
                            while (index < 4) {
                                cheatProgress[index] = 0;
                                index++;
                            }
                        }
                    }
                } else {
                    cheatProgress[cheatIndex] = 0;
                }
            }

            cheatIndex++;
        }
    }

    /**
     * Value from 0 to max - 1; max must be positive.
     */
    public static final int randomInt(int max) {
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Integer square root, bit by bit: each bit from 2^15 down is kept when (2 * root + bit) * bit
     * still fits in the remainder, giving floor(sqrt(x)) up to 65535. Example: 50 keeps bits 4, 2
     * and 1, giving 7.
     */
    static long isqrt(long x) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;

        do {
            long next = (root << 1) + bit << (int) shift--;
            if (x >= next) {
                root += bit;
                x -= next;
            }
        } while ((bit >>= 1) != 0L);

        return root;
    }
}
