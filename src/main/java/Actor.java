final class Actor {

	/**
	 * Type code set at construction; update() switches on it. 0 means pending removal, 1 is the
	 * player, and the default constructor uses -1.
	 */
	byte state;
	short id;
	/**
	 * Per-type slots whose meaning depends on state; for most types stats[0] is the current action
	 * written by setAction, and the array length is fixed per type in the constructor.
	 */
	short[] stats;
	/**
	 * Index into animations; spawn() passes 17 and the player constructor uses 0.
	 */
	private byte animSet;
	private byte animId;
	private byte frame;
	private byte layer;
	/**
	 * Displacement of the current frame that applyFrameOffset has already added into posX/posY; it
	 * is subtracted before the next frame's offset is applied, and subtracted again in draw so the
	 * sprite is placed from the unshifted point.
	 */
	private short frameDx;
	private short frameDy;
	/**
	 * Ticks spent on the current frame; advanceFrame moves to the next frame once it reaches that
	 * frame's duration.
	 */
	private byte frameTimer;
	short posX;
	short posY;
	/**
	 * Bits: 1 mirrors horizontally (frame x offsets negate), 2 negates frame y offsets, 8 freezes
	 * update until trigger clears it, 0x20 makes draw skip frame offsets, 0x10000 keeps the actor
	 * alive after its animation ends, 0x20000 makes frames move the actor by their offsets,
	 * 0x100000 is raised by walk when a step is blocked. Enemy records supply the low 16 bits.
	 */
	int flags;
	byte drawLayer;
	/**
	 * Next actor in the same GameCanvas.gridCells chain; the spatial scans in this class walk
	 * these chains.
	 */
	Actor next;
	Actor nextInLayer;
	/**
	 * Landing point for player mode 7; setMode(7) turns it into the moveDx/moveDy offset and mode
	 * 7 snaps to its tile centre when the animation ends.
	 */
	private static int pathX;
	private static int pathY;
	/**
	 * Renderers shared by all actors, indexed by animSet and filled by loadSprite.
	 */
	static Renderer[] animations;
	/**
	 * The player actor; the AI branches measure distances against it and change its static state.
	 */
	static Actor player;
	/**
	 * Object the player currently acts on: a block being pushed (state 3) or a state 14 or 24
	 * object within reach; the objects themselves set and clear it each tick.
	 */
	static Actor grabbed;
	boolean animating;
	/**
	 * Animation offset per facing: up 0, down 2, left and right both 1, added to a base animation
	 * id.
	 */
	private static int[] dirSlot;
	/**
	 * While positive, handleInput spends the tick counting it down instead of reading direction
	 * keys.
	 */
	static int cooldown;
	/**
	 * Player mode set through setMode: 0 standing, 1 moving, 2 and 3 pushing, 4 ends in a retry, 6
	 * attacking, 7 moving to pathX/pathY, 8 travelling to targetId, 9 recoiling from a hit, 10
	 * after lifting an object.
	 */
	static int aiState;
	/**
	 * Player displacement: per-tick step in mode 1, total offset to the path end in mode 7 (spread
	 * over the animation's frames), per-tick vector in mode 8.
	 */
	private static int moveDx;
	private static int moveDy;
	/**
	 * Player facing, indexing stepDx/stepDy: 0 is -y, 1 is +y, 2 is -x, 3 is +x.
	 */
	static int facing;
	/**
	 * Perpendicular direction that navigate blends into the step when two keys are held; equal to
	 * facing for a straight move.
	 */
	private static int lastFacing;
	/**
	 * Set when navigate slides sideways around an obstacle; while set, a plain forward key does
	 * not re-snap lastFacing.
	 */
	private static boolean detour;
	/**
	 * Player counter drained by hit(); at 0 the player enters mode 4, and init and item pickup
	 * reset it to 100.
	 */
	static int timeLeft;
	/**
	 * Set when the player lifts a state 14 object; switches player animations to alternate bases
	 * (+18) and changes how state 6 and 13 objects react. trigger clears it.
	 */
	static boolean alarmed;
	private static int stunTimer;
	/**
	 * Key bits that must stay held to keep pushing: the masks of the facing and its opposite
	 * (facing ^ 1).
	 */
	private static int grabMask;
	/**
	 * Id of the object the player travels to in mode 8 after a rope jump, or -1.
	 */
	private static int targetId;
	/**
	 * Tile type that was under this actor before it overwrote its cell with 10 or 14, written back
	 * when it leaves; for the player it is refreshed every tick.
	 */
	private int tileCode;
	/**
	 * Unit steps per facing; the dx and dy tables share the facing index.
	 */
	private static byte[] stepDx;
	private static byte[] stepDy;
	/**
	 * Key bits per facing, equal to the masks handleInput tests: 1028 = 0x404, 2304 = 0x900, 4112
	 * = 0x1010, 8256 = 0x2040.
	 */
	private static int[] faceMask;
	/**
	 * Counts state 4 objects that computed a landing in action 2 and have not yet finished action
	 * 3 with stats[4] == 1; while positive the player loses the 0xd04 key bits.
	 */
	static int pursuers;
	/**
	 * Animation per (action << 2) + facing for state 19, read by pickAnim; setAnim treats bit 6 of
	 * an entry as the mirror flag.
	 */
	private static final byte[] animIndexTable;
	/**
	 * Gate read by most AI branches; when false those types skip their logic, and usually their
	 * animation, for the tick.
	 */
	boolean active;
	/**
	 * Animation per (action << 2) + stats[7] for state 23, read by pickStepAnim.
	 */
	private static final byte[] stepAnimTable;
	/**
	 * Animation per (action << 2) + stats[9] for state 25, read by pickIdleAnim.
	 */
	private static final byte[] idleAnimTable;

	/**
	 * Placeholder actor with no animation set; state -1 falls to update's default branch.
	 */
	Actor() {
		animating = false;
		layer = 0;
		animSet = (byte) -1;
		state = (byte) -1;
	}

	/**
	 * Player actor: state 1 with animation set 0; the position arguments are not stored here.
	 */
	Actor(int x, int y) {
		animating = false;
		layer = 0;
		animSet = 0;
		state = 1;
		flags = 0;
	}

	/**
	 * Builds a typed actor from its level record data; the layout of data differs per type, as
	 * each case below shows, and init() must follow before the actor is added.
	 */
	Actor(byte type, int[] data, int animSetArg, int x, int y, int initId) {
		animating = false;
		layer = 0;
		posX = (short) x;
		posY = (short) y;
		animSet = (byte) animSetArg;
		state = type;
		id = (short) initId;
		// Snaps every type except 9 and 11 to the centre of its 8-pixel tile: x = 13 gives 13 / 8
		// = 1, 1 << 3 = 8, plus 4 = 12.
		if (state != 9 && state != 11) {
			posX = (short) ((posX / 8 << 3) + 4);
			posY = (short) ((posY / 8 << 3) + 4);
		}

		switch (type) {
			// stats[1] is the id of a linked object; a negative value marks this end as already
			// linked, so its tile becomes 15 at once.
			case 20:
				stats = new short[2];
				flags = 0;
				setAnim(data[2]);
				stats[1] = (short) data[3];
				drawLayer = 1;
				if (stats[1] < 0) {
					GameCanvas.setTileType(posX, posY, 15);
				}
				break;
			case 3: {
				stats = new short[10];
				// Two record bytes form a little-endian flag word; only bit 8, which freezes the
				// actor, is kept.
				int flagWord = (data[1] & 255) << 8 | data[0] & 255;
				if ((flagWord & 8) != 0) {
					flags |= 8;
				}

				stats[1] = (short) data[2];
				stats[2] = (short) data[3];
				stats[3] = (short) data[4];
				stats[4] = (short) data[5];
				stats[5] = (short) data[6];
				// Saves the tile types under the block's three columns so they can be written back
				// when the block is pushed or released.
				stats[6] = (short) GameCanvas.tileTypeAt(posX - 8, posY);
				stats[7] = (short) GameCanvas.tileTypeAt(posX, posY);
				stats[8] = (short) GameCanvas.tileTypeAt(posX + 8, posY);
				setAnim(stats[1]);
				if (stats[4] == 0 && stats[1] == 2) {
					stats[0] = 1;
				} else {
					stats[0] = 0;
				}

				flags |= 65536;
				return;
			}
			// stats[1] packs size group and start action: 0-3 give group 0, 4-7 group 4, 8-11
			// group 8, and the remainder is the action; e.g. 9 gives stats[4] = 8 and stats[0] =
			// 1. The animation id is stats[1] itself.
			case 2:
				stats = new short[12];
				stats[1] = (short) data[2];
				stats[2] = (short) data[3];
				stats[3] = (short) data[4];
				stats[4] = stats[1] >= 4 ? (short) 4 : 0;
				if (stats[1] >= 8) {
					stats[4] = 8;
				}

				stats[0] = stats[1] >= 4 ? (short) (stats[1] - 4) : stats[1];
				if (stats[1] >= 8) {
					stats[0] = (short) (stats[1] - 8);
				}

				stats[7] = (short) GameCanvas.tileTypeAt(posX, posY);
				drawLayer = 0;
				stats[5] = 0;
				setAnim(stats[1]);
				// A one-shot variant (stats[3] == 1) that starts in action 3 marks its area with
				// tile 12 at once: three stacked tiles for group 8, otherwise a row of stats[4] +
				// 1.
				if (stats[3] == 1 && stats[0] == 3) {
					if (stats[4] == 8) {
						GameCanvas.setTileType(posX, posY - 8, 12);
						GameCanvas.setTileType(posX, posY, 12);
						GameCanvas.setTileType(posX, posY + 8, 12);
					} else {
						GameCanvas.fillTileRow(posX, posY, stats[4] + 1, 12);
					}
				}

				// Mode 2 starts armed, so update runs it without waiting for a trigger.
				if (stats[3] == 2) {
					stats[5] = 1;
				}

				// Damage box offsets relative to the position, tested at the end of update action
				// 1: player x in [posX + stats[8], posX + stats[9]] and y in [posY + stats[10],
				// posY + stats[11]]. Group 4 spans 41 pixels, from -20 to +20.
				if (stats[4] == 0) {
					stats[8] = -6;
					stats[9] = 6;
					stats[10] = -11;
					stats[11] = 12;
				} else if (stats[4] == 4) {
					stats[8] = -20;
					stats[9] = 20;
					stats[10] = -11;
					stats[11] = 3;
				} else if (stats[4] == 8) {
					stats[8] = -6;
					stats[9] = 6;
					stats[10] = -21;
					stats[11] = 14;
				}

				flags |= 65536;
				return;
			// stats[6] and stats[7] hold the landing point; -1 means action 2 has not computed it
			// yet.
			case 4:
				stats = new short[8];
				stats[1] = (short) data[0];
				stats[2] = (short) data[1];
				stats[3] = (short) data[2];
				stats[4] = (short) data[3];
				stats[6] = -1;
				stats[7] = -1;
				stats[5] = 0;
				setAction(0);
				setAnim(stats[1]);
				flags |= 65536;
				return;
			case 6:
				stats = new short[5];
				stats[1] = (short) data[0];
				stats[2] = (short) data[1];
				stats[3] = (short) data[2];
				// Countdown used once the object runs as a plain timer in update.
				stats[4] = 20;
				setAction(0);
				setAnim(data[0]);
				flags |= 65536;
				return;
			case 19:
				stats = new short[14];
				// Low 16 flag bits come from the record; stats[1..4] are the walk box offsets
				// (data[5] and data[6] are its width and height, added to the left and top),
				// stats[7..8] the spawn point they are relative to, stats[13] the damage counter.
				flags = (data[1] & 255) << 8 | data[0] & 255;
				stats[1] = (short) data[3];
				stats[2] = (short) data[4];
				stats[3] = (short) (data[5] + stats[1]);
				stats[4] = (short) (data[6] + stats[2]);
				stats[5] = (short) data[7];
				stats[7] = posX;
				stats[8] = posY;
				stats[13] = 25;
				stats[10] = 0;
				stats[11] = 0;
				stats[6] = 0;
				stats[9] = 0;
				flags |= 65536;
				drawLayer = 1;
				// Saves the tile before marking the cell with 10, which isWalkable rejects for
				// other movers.
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				setAction((short) data[2]);
				GameCanvas.setTileType(posX, posY, 10);
				return;
			case 23:
				stats = new short[17];
				// Same layout as type 19 moved up one slot, plus stats[6] as variant: variant 2
				// holds 100 damage points, others 60, so four or three 25-point player attacks
				// bring it to 0.
				flags = (data[1] & 255) << 8 | data[0] & 255;
				stats[1] = (short) data[2];
				stats[2] = (short) data[3];
				stats[3] = (short) (data[4] + stats[1]);
				stats[4] = (short) (data[5] + stats[2]);
				stats[5] = (short) data[6];
				stats[6] = (short) data[7];
				stats[8] = posX;
				stats[9] = posY;
				if (stats[6] == 2) {
					stats[13] = 100;
				} else {
					stats[13] = 60;
				}

				stats[11] = 0;
				stats[12] = 0;
				setDirection(data[8], true);
				stats[10] = 0;
				flags |= 65536;
				drawLayer = 1;
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				setAction(0);
				setAnim(pickStepAnim());
				GameCanvas.setTileType(posX, posY, 10);
				// The variant number doubles as the draw layer.
				layer = (byte) stats[6];
				return;
			case 24:
				drawLayer = 1;
				stats = new short[2];
				setAnim(data[0]);
				setAction(0);
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				// Claims its cell with 15 after saving the tile.
				GameCanvas.setTileType(posX, posY, 15);
				return;
			case 25:
				stats = new short[14];
				// This record stores the flag word high byte first and treats the box width and
				// height as unsigned bytes, unlike types 19 and 23.
				flags = (data[0] & 255) << 8 | data[1] & 255;
				stats[2] = (short) data[2];
				stats[3] = (short) data[3];
				stats[4] = (short) ((data[4] & 255) + stats[2]);
				stats[5] = (short) ((data[5] & 255) + stats[3]);
				// stats[1] is the variant (2 starts in action 6), stats[6] a target id handed to
				// projectiles it fires, stats[12] a damage counter of 60 (three attacks), stats[9]
				// the facing.
				stats[1] = (short) data[6];
				stats[6] = (short) data[7];
				stats[7] = posX;
				stats[8] = posY;
				stats[12] = 60;
				stats[10] = 0;
				stats[11] = 0;
				stats[9] = (short) (data[8] % 4);
				flags |= 65536;
				drawLayer = 1;
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				if (stats[1] == 2) {
					setAction(6);
				} else {
					setAction(0);
				}

				setAnim(pickIdleAnim());
				GameCanvas.setTileType(posX, posY, 10);
				return;
			// Trigger box of stats[1] by stats[2] pixels from the position; stats[3] chooses
			// finish versus teleport to tile (stats[4], stats[5]). It starts in action 1, so only
			// trigger() arms it.
			case 7:
				stats = new short[6];
				stats[1] = (short) data[0];
				stats[2] = (short) data[1];
				stats[3] = (short) data[2];
				stats[4] = (short) data[3];
				stats[5] = (short) data[4];
				setAction(1);
				return;
			// Plain animated marker; it gets no stats array.
			case 11:
				setAnim(data[0]);
				return;
			case 22:
				stats = new short[8];
				if ((((data[1] & 255) << 8 | data[0] & 255) & 8) != 0) {
					flags |= 8;
				}
				stats[1] = (short) data[2];
				stats[2] = (short) data[3];
				stats[3] = (short) data[4];
				stats[4] = (short) data[5];
				stats[5] = (short) data[6];
				// Keeps the linear tile index and the grid cell index so update can scan only that
				// cell.
				stats[6] = (short) GameCanvas.tileIndexAt(posX, posY);
				stats[7] = (short) GameCanvas.gridCellIndex(posX, posY);
				drawLayer = 0;
				setAnim(stats[1]);
				flags |= 65536;
				return;
			// Data holder: update has no branch for state 9, and its position is not snapped.
			case 9:
				stats = new short[10];
				stats[1] = (short) data[0];
				stats[2] = (short) data[1];
				stats[3] = (short) data[2];
				stats[4] = (short) data[3];
				stats[5] = (short) data[4];
				stats[6] = (short) data[5];
				stats[7] = (short) data[6];
				stats[8] = (short) data[7];
				stats[9] = 0;
				return;
			case 26:
				stats = new short[14];
				flags = (data[1] & 255) << 8 | data[0] & 255;
				// Animation base chosen from three; init() finishes setup and the break falls to
				// the end.
				stats[1] = (short) (data[2] % 3);
				stats[2] = (short) data[3];
				stats[3] = (short) data[4];
				stats[4] = (short) (data[5] + stats[2]);
				stats[5] = (short) (data[6] + stats[3]);
				stats[6] = (short) data[7];
				flags |= 65536;
				break;
			// stats[3] == 0 starts enabled in action 1; otherwise it stays disabled (stats[4] ==
			// 0) until trigger, then counts stats[2] down in action 0.
			case 13:
				stats = new short[5];
				stats[1] = (short) data[2];
				stats[3] = (short) data[3];
				stats[2] = (short) data[4];
				drawLayer = 0;
				if (stats[3] == 0) {
					stats[4] = 1;
					setAnim(stats[1]);
					setAction(1);
				} else {
					stats[4] = 0;
					setAction(0);
				}

				flags |= 65536;
				return;
			// Null data means a projectile created by spawn, left in action 3 for the caller to
			// aim; with data, variants 1 and 2 start as emitters in action 4 carrying direction
			// stats[2], period stats[3] and target id stats[8], and their shots reuse this path
			// before being switched to action 3.
			case 14:
				stats = new short[9];
				if (data != null) {
					int flagWord = (data[1] & 255) << 8 | data[0] & 255;
					if ((flagWord & 8) != 0) {
						flags |= 8;
					}

					stats[1] = (short) data[2];
					stats[8] = (short) data[5];
					if (stats[1] == 1 || stats[1] == 2) {
						stats[2] = (short) data[3];
						stats[3] = (short) data[4];
						stats[0] = 4;
						stats[6] = 28;
					}
				} else {
					stats[0] = 3;
				}

				flags |= 65536;
			case 15:
			case 16:
				return;
			default:
				break;
		}

	}

	/**
	 * Second construction step; spawn() calls it straight after the constructor. For the player it
	 * resets the shared static movement and combat state.
	 */
	final void init() {
		switch (state) {
			case 1:
				drawLayer = 1;
				moveDx = 0;
				moveDy = 0;
				lastFacing = 0;
				setMode(0);
				detour = false;
				timeLeft = 100;
				stunTimer = 0;
				targetId = -1;
				return;
			case 3:
				// Blocks linked to another block (stats[2] > 0) draw on layer 0.
				if (stats[2] <= 0) {
					drawLayer = 1;
				} else {
					drawLayer = 0;
				}

				// Idle blocks claim their three tiles with 14; one with stats[4] == 1 on a low
				// base tile (stats[7] <= 8) claims four rows, the top two at stats[7] + 2.
				if (stats[0] == 0 || stats[0] == 1) {
					if (stats[4] == 1 && stats[7] <= 8) {
						drawLayer = 0;
						GameCanvas.fillTileRow(posX, posY, 3, 14);
						GameCanvas.fillTileRow(posX, posY - 8, 3, 14);
						GameCanvas.fillTileRow(posX, posY - 16, 3, stats[7] + 2);
						GameCanvas.fillTileRow(posX, posY - 24, 3, stats[7] + 2);
						return;
					}

					// A frozen block (flag 8) leaves the tiles alone until trigger writes them.
					if ((flags & 8) == 0) {
						GameCanvas.fillTileRow(posX, posY, 3, 14);
					}
				}
				break;
			case 4:
				// Mode-0 objects paint their tiles at once and mark stats[5].
				if (stats[4] == 0) {
					paintTrail();
					stats[5] = 1;
				}
				break;
			case 6:
				drawLayer = 1;
				return;
			case 14:
				setAnim(0);
				// A placed object claims its cell with 14; projectiles and emitters draw on top
				// instead.
				if (stats[0] == 0) {
					drawLayer = 1;
					tileCode = GameCanvas.tileTypeAt(posX, posY);
					if ((flags & 8) == 0) {
						GameCanvas.setTileType(posX, posY, 14);
					}
				} else {
					drawLayer = 2;
				}
				break;
			case 15:
				setAnim(1);
				drawLayer = 2;
				break;
			case 16:
				setAnim(2);
				drawLayer = 2;
				break;
			case 26:
				drawLayer = 1;
				layer = 1;
				setAnim(stats[1]);
				// Starts with a 16-tick timer and 300 damage points, twelve 25-point player
				// attacks.
				stats[9] = 16;
				stats[10] = 300;
				GameCanvas.setTileType(posX, posY, 10);
				break;
			default:
				break;
		}

	}

	/**
	 * Per-tick logic. Types that break out of the switch fall through to the shared advanceFrame
	 * at the end; branches that return skip it or call it themselves.
	 */
	final void update() {
		// Frozen objects do nothing until trigger clears bit 8.
		if ((flags & 8) != 0) {
			return;
		}
		switch (state) {
			case 0:
				// Removal happens here, one update after something sets state to 0.
				GameCanvas.removeObject(this, GameCanvas.gridCellIndex(posX, posY));
				return;
			case 1:
				if (stunTimer > 0) {
					--stunTimer;
				}

				// Masks out some key bits while drifting; keys outside the mask still reach
				// handleInput.
				if (GameCanvas.drifting) {
					GameCanvas.prevKeyState &= ~0x4d24;
				}

				// While state 4 objects are pending (pursuers > 0) another set of key bits is
				// masked.
				if (pursuers > 0) {
					GameCanvas.prevKeyState &= ~0xd04;
				}

				switch (aiState) {
					case 0:
						handleInput();
						break;
					case 1: {
						// A turn inside navigate needs the walk animation for the new facing.
						int oldFacing = facing;
						navigate();
						if (facing != oldFacing) {
							setMode(aiState);
						}
						break;
					}
					case 2:
						// Keeps the push only while a push key is held and the block still allows
						// it; the three saved tiles are written back so the block's cells do not
						// block during the move.
						if ((GameCanvas.prevKeyState & grabMask) != 0 && grabbed.canGrab()) {
							GameCanvas.setTileType(grabbed.posX - 8, grabbed.posY, grabbed.stats[6]);
							GameCanvas.setTileType(grabbed.posX, grabbed.posY, grabbed.stats[7]);
							GameCanvas.setTileType(grabbed.posX + 8, grabbed.posY, grabbed.stats[8]);
							setMode(3);
							break;
						}
						setMode(0);
						grabbed.setAction(0);
						grabbed = null;
						break;
					case 3:
						if (frameTimer <= 0) {
							// Each push step moves player and block 2 pixels in the facing
							// direction together, only when the player's new spot is walkable.
							int newX = posX + (stepDx[facing] << 1);
							int newY = posY + (stepDy[facing] << 1);
							int grabbedX = grabbed.posX + (stepDx[facing] << 1);
							int grabbedY = grabbed.posY + (stepDy[facing] << 1);
							if ((GameCanvas.prevKeyState & grabMask) != 0 && grabbed.canGrab() && isWalkable(newX, newY)) {
								moveTo(newX, newY);
								grabbed.moveTo(grabbedX, grabbedY);
								break;
							}
							// On release both snap to their tile centres and the block goes to
							// action 4, where it re-reads its tiles or falls.
							moveTo((posX / 8 << 3) + 4, (posY / 8 << 3) + 4);
							grabbed.moveTo((grabbed.posX / 8 << 3) + 4, (grabbed.posY / 8 << 3) + 4);
							grabbed.setAction(4);
							setMode(0);
						}
						break;
					case 4:
						// Death animation finished: count a retry, call saveOrLoadGame(true,
						// false) and switch the canvas to state 23.
						if (isAnimDone()) {
							++GameCanvas.retryCount;
							GameCanvas.saveOrLoadGame(true, false);
							GameCanvas.setState((short) 23);
						}
						break;
					case 6: {
						// The attack hits on frame 2. A box reaching 21 pixels sideways and 18
						// toward the facing, raised 10 pixels, picks the 32-pixel grid cells to
						// scan, clamped to the grid.
						if (frame == 2) {
							int left;
							int right;
							int top;
							int bottom;
							if (facing < 2) {
								left = player.posX - 21;
								right = player.posX + 21;
								if (facing == 0) {
									top = player.posY - 18;
									bottom = player.posY;
								} else {
									top = player.posY;
									bottom = player.posY + 18;
								}
							} else {
								top = player.posY - 18;
								bottom = player.posY + 18;
								if (facing == 2) {
									left = player.posX - 21;
									right = player.posX;
								} else {
									left = player.posX;
									right = player.posX + 21;
								}
							}

							top -= 10;
							bottom -= 10;
							int firstRow;
							if ((firstRow = top / 32) < 0) {
								firstRow = 0;
							}

							int lastRow;
							if ((lastRow = bottom / 32) >= GameCanvas.gridHeight) {
								lastRow = GameCanvas.gridHeight - 1;
							}

							int firstCol;
							if ((firstCol = left / 32) < 0) {
								firstCol = 0;
							}

							int lastCol;
							if ((lastCol = right / 32) >= GameCanvas.gridWidth) {
								lastCol = GameCanvas.gridWidth - 1;
							}

							// cell starts at the top-left cell; after each row it skips gridWidth
							// - cols cells to the next row's first column.
							int cell = firstCol + firstRow * GameCanvas.gridWidth;
							int cols = lastCol - firstCol + 1;
							int reach = 422500;
							short originX = player.posX;
							// The player is measured 10 pixels above its position; types 23, 25
							// and 3 are measured a few pixels above theirs.
							int originY = player.state == 1 ? player.posY - 10 : (int) player.posY;

							for (int row = firstRow; row <= lastRow; row++, cell += GameCanvas.gridWidth - cols) {
								for (int col = 0; col < cols; col++, cell++) {
									for (Actor other = GameCanvas.gridCells[cell]; other != null; other = other.next) {
										if (!other.equals(player)) {
											short otherX = other.posX;
											int otherY = other.state == 23 ? other.posY - 8
													: other.state == 25 ? other.posY - 5
													: other.state == 3 ? other.posY - 5 : (int) other.posY;
											int dx = otherX - originX;
											int dy = otherY - originY;
											// Elliptical reach: dx² · 324 + dy² · 441 < 422500
											// allows about 36 pixels horizontally and 31
											// vertically (dx = 30, dy = 0 gives 291600, a hit; dx
											// = 37 gives 443556, a miss). The target must also lie
											// on the facing side.
											if (dx * dx * 324 + dy * dy * 441 < reach && (facing == 0 && posY >= otherY || facing == 1 && posY <= otherY || facing == 2 && dx <= 0 || facing == 3 && dx >= 0)) {
												switch (other.state) {
													case 3:
														// A block in action 1 is released unless frozen; the
														// sound plays either way.
														if (other.stats[0] == 1 && (other.flags & 8) == 0) {
															other.release();
														}

														GameCanvas.playSound(5);
														break;
													case 19:
														// Type 19 enemies not already in action 3 or 4
														// switch to mode 1, go straight to action 4, which
														// ends in removal, and are pushed back 8 pixels.
														if (other.stats[0] != 4 && other.stats[0] != 3) {
															other.stats[9] = 1;
															other.stats[13] = (short) (other.stats[13] - 25);
															other.stats[13] = 0;
															other.setAction(4);
															other.setAnim(other.pickAnim());
															other.approach(8, player.posX, player.posY);
														}
														break;
													case 23:
														if (other.stats[0] != 4 && other.stats[0] != 3) {
															// A type 23 in action 2 takes no damage; the player
															// is pushed back from it instead.
															if (other.stats[0] == 2) {
																player.approach(8, other.posX, other.posY);
																GameCanvas.playSound(4);
																break;
															}
															other.stats[10] = 1;
															// Each attack takes 25 points; at 0 the enemy enters
															// its death action 4, otherwise the hurt action 3.
															other.stats[13] = (short) (other.stats[13] - 25);
															if (other.stats[13] <= 0) {
																other.stats[13] = 0;
																other.setAction(4);
															} else {
																other.setAction(3);
															}

															other.setAnim(other.pickStepAnim());
															other.approach(8, player.posX, player.posY);
														}
														break;
													case 25:
														if (other.stats[0] != 9 && other.stats[0] != 7 && other.stats[0] != 8) {
															// Type 25 loses 25 points per attack; at 0 it enters
															// action 9, otherwise hurt action 7.
															other.stats[12] = (short) (other.stats[12] - 25);
															if (other.stats[12] <= 0) {
																other.stats[12] = 0;
																other.setAction(9);
															} else {
																other.setAction(7);
															}

															other.setAnim(other.pickIdleAnim());
															other.approach(8, player.posX, player.posY);
														}
														break;
													case 26:
														// Type 26 only takes damage in action 0 or 1; that
														// action is saved in stats[13] so action 3 can
														// return to it.
														if (other.stats[0] != 0 && other.stats[0] != 1) {
															break;
														}
														other.stats[10] = (short) (other.stats[10] - 25);
														if (other.stats[10] <= 0) {
															other.stats[10] = 0;
															other.setAction(4);
															other.setAnim(24 + dirSlot[other.stats[7]]);
														} else {
															other.stats[13] = other.stats[0];
															other.setAction(3);
															other.setAnim(12 + dirSlot[other.stats[7]]);
														}

														other.approach(8, player.posX, player.posY);
														break;
													default:
														break;
												}
											}
										}
									}
								}
							}
						}

						// When the attack animation ends the player lunges 8 pixels forward if
						// that spot is walkable, then stands.
						if (isAnimDone()) {
							int newX = posX + (stepDx[facing] << 3);
							int newY = posY + (stepDy[facing] << 3);
							if (isWalkable(newX, newY)) {
								moveTo(newX, newY);
							}
						}

						if (isAnimDone()) {
							setMode(0);
						}
						break;
					}
					case 7: {
						// Path move finished. A rope jump (targetId set) lifts the player 26
						// pixels, faces the rope's target and starts mode 8.
						if (isAnimDone()) {
							if (targetId >= 0) {
								moveTo(posX, posY - 26);
								Actor target;
								if ((target = GameCanvas.findObjectById(targetId)) != null) {
									if (target.posX < posX) {
										facing = 2;
									} else {
										facing = 3;
									}
								}

								setMode(8);
								break;
							}
							// Otherwise snap to the path end's tile centre.
							moveTo((pathX / 8 << 3) + 4, (pathY / 8 << 3) + 4);
							if (GameCanvas.tileTypeAt(posX, posY) == 10) {
								// Landing on a tile claimed by an enemy (10) tries the two cells
								// perpendicular to the facing; stepDy feeds x and stepDx feeds y,
								// so facing 3 tries (x, y + 8) then (x, y - 8). If neither is
								// walkable the player enters mode 4.
								int[] candidates = new int[]{posX + 8 * stepDy[facing], posY + 8 * stepDx[facing], posX - 8 * stepDy[facing], posY - 8 * stepDx[facing]};
								int count = candidates.length >> 1;
								int index;
								for (index = 0; index < count; ++index) {
									if (isWalkable(candidates[index << 1], candidates[(index << 1) + 1])) {
										moveTo((candidates[index << 1] / 8 << 3) + 4, (candidates[(index << 1) + 1] / 8 << 3) + 4);
										break;
									}
								}

								if (index >= count) {
									setMode(4);
									break;
								}
							}

							// Landing on tile 15 means mode 4 unless the tile left behind was 9 or
							// 13, in which case the player drops 16 pixels and stands.
							if (GameCanvas.tileTypeAt(posX, posY) == 15) {
								if (!isHazard(tileCode)) {
									setMode(4);
								} else {
									moveTo(posX, posY + 16);
									setMode(0);
								}
							} else {
								setMode(0);
							}

							GameCanvas.playSound(7);
							break;
						}
						// In flight each tick adds the total offset divided by the frame count, so
						// the jump spreads over one pass of the animation.
						moveTo(posX + moveDx / animations[animSet].frameCount(animId), posY + moveDy / animations[animSet].frameCount(animId));
						break;
					}
					case 8:
						// Moves 6 pixels per tick toward a point 15 above the target. isqrt(d² <<
						// 8) is 16 times the distance, so (dx · 6 << 4) / dist = 6 · dx /
						// distance; dx = 30, dy = 40 gives dist 800 and steps of 3 and 4.
						if (targetId >= 0) {
							Actor target = GameCanvas.findObjectById(targetId);
							int dx = target.posX - posX;
							int dy = target.posY - 15 - posY;
							int dist = (int) isqrt((long) (dx * dx + dy * dy << 8));
							moveDx = (dx * 6 << 4) / dist;
							moveDy = (dy * 6 << 4) / dist;
							short oldX = posX;
							moveTo(posX + moveDx, posY + moveDy);
							int left;
							int right;
							if (moveDx > 0) {
								facing = 3;
								left = oldX - 6;
								right = posX + 6;
							} else {
								if (moveDx < 0) {
									facing = 2;
								}

								left = posX - 6;
								right = oldX + 6;
							}

							// The arrival test sweeps the player's box over the pixels it crossed
							// this tick, so a fast step cannot jump over the 4-pixel-wide target;
							// on arrival the player lands 8 pixels beside it.
							if (overlaps(new int[]{left, player.posY, right, player.posY + 20}, new int[]{target.posX - 2, target.posY - 15, target.posX + 2, target.posY})) {
								moveTo(target.posX + 8 * (facing == 3 ? 1 : -1), target.posY);
								targetId = -1;
								setMode(0);
							}
						}
						break;
					case 9:
						if (isAnimDone()) {
							// facing ^ 1 turns to the opposite direction; approach left the player
							// facing away from the attacker, so this faces it again.
							facing ^= 1;
							setMode(0);
						}
						break;
					case 10:
						if (isAnimDone()) {
							setMode(0);
						}
						break;
					default:
						break;
				}

				// Camera bounds: bits 1, 2, 4 and 8 of the active entry keep cameraTarget inside
				// the 128 by 107 view, placing it 20 pixels below the top, or 6 from the bottom
				// and sides. -cameraX and -cameraY are the view's world-space left and top.
				if (GameCanvas.activeBoundsIndex >= 0) {
					int targetX = GameCanvas.cameraTarget.posX;
					int targetY = GameCanvas.cameraTarget.posY;
					if ((GameCanvas.boundsFlags[GameCanvas.activeBoundsIndex] & 1) != 0 && GameCanvas.cameraTarget.posY - 6 < -GameCanvas.cameraY) {
						targetY = -GameCanvas.cameraY + 20;
					}

					if ((GameCanvas.boundsFlags[GameCanvas.activeBoundsIndex] & 2) != 0 && GameCanvas.cameraTarget.posY + 6 > -GameCanvas.cameraY + 107) {
						targetY = -GameCanvas.cameraY + 107 - 6;
					}

					if ((GameCanvas.boundsFlags[GameCanvas.activeBoundsIndex] & 4) != 0 && GameCanvas.cameraTarget.posX - 6 < -GameCanvas.cameraX) {
						targetX = -GameCanvas.cameraX + 6;
					}

					if ((GameCanvas.boundsFlags[GameCanvas.activeBoundsIndex] & 8) != 0 && GameCanvas.cameraTarget.posX + 6 > -GameCanvas.cameraX + 128) {
						targetX = -GameCanvas.cameraX + 128 - 6;
					}

					if (targetX != GameCanvas.cameraTarget.posX || targetY != GameCanvas.cameraTarget.posY) {
						GameCanvas.cameraTarget.moveTo(targetX, targetY);
					}
				}

				// Refreshes the standing tile, which isWalkable compares against for level steps.
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				break;
			case 2:
				// Runs only while active and either a one-shot or auto variant (non-zero stats[3])
				// or armed (stats[5]); trigger toggles stats[5].
				if (active && (stats[3] != 0 || stats[5] != 0)) {
					switch (stats[0]) {
						case 0:
							// Action 0: a one-shot variant fires on the first armed tick and
							// disarms; a repeating one waits stats[2] ticks, counted in stats[6],
							// before firing.
							if (stats[5] != 0) {
								if (stats[3] == 1) {
									stats[5] = 0;
								} else if (stats[6] < stats[2]) {
									stats[6]++;
									break;
								}

								stats[0] = 1;
								setAnim(1 + stats[4]);
								if (stats[3] == 1) {
									if (stats[4] == 8) {
										GameCanvas.setTileType(posX, posY - 8, 12);
										GameCanvas.setTileType(posX, posY, 12);
										GameCanvas.setTileType(posX, posY + 8, 12);
										break;
									}
									GameCanvas.fillTileRow(posX, posY, stats[4] + 1, 12);
								}
							}
							break;
						case 1:
							if (isAnimDone()) {
								// At the end of action 1 the player is hit for 10 if inside the
								// damage box, unless the object's tile is 14.
								if (player.posX >= posX + stats[8] && player.posX <= posX + stats[9] && player.posY >= posY + stats[10] && player.posY <= posY + stats[11] && GameCanvas.tileTypeAt(posX, posY) != 14) {
									player.hit(posX, posY, 10);
								}

								// One-shot variants hold in action 3; others return to action 0
								// with the delay counter reset.
								if (stats[3] == 1) {
									stats[0] = 3;
									setAnim(3 + stats[4]);
									break;
								}
								stats[0] = 0;
								setAnim(0 + stats[4]);
								stats[6] = 0;
							}
							break;
						case 2:
							// Action 2 reverses: writes the saved tile type stats[7] over the area
							// marked with 12.
							if (isAnimDone()) {
								stats[0] = 0;
								setAnim(0 + stats[4]);
								if (stats[4] == 8) {
									GameCanvas.setTileType(posX, posY - 8, stats[7]);
									GameCanvas.setTileType(posX, posY, stats[7]);
									GameCanvas.setTileType(posX, posY + 8, stats[7]);
									break;
								}
								GameCanvas.fillTileRow(posX, posY, stats[4] + 1, stats[7]);
							}
							break;
						case 3:
							// Action 3 waits for the next arm before reversing.
							if (stats[5] != 0) {
								stats[5] = 0;
								stats[0] = 2;
								setAnim(2 + stats[4]);
							}
							break;
						default:
							break;
					}

					advanceFrame();
				}
				return;
			case 3:
				// Blocks run logic only outside actions 0 and 1.
				if (active && stats[0] != 0 && stats[0] != 1) {
					switch (stats[0]) {
						case 2:
							// Action 2 ends the block: state 0 removes it on the next update.
							state = 0;
							break;
						case 3: {
							int tile;
							// Falling block: when the tile under it is neither 15 nor 12 it lands
							// here; otherwise it moves to the next tile down.
							if ((tile = GameCanvas.tileTypeAt(posX, posY)) != 15 && tile != 12) {
								GameCanvas.queueObjectUpdate(this);
								int lastX = -1;
								int lastY = -1;
								// Pushes the player away repeatedly until it leaves the block's
								// ±12 by ±4 footprint or stops moving because it is blocked.
								while ((player.posX != lastX || player.posY != lastY)
										&& player.posX >= posX - 12 && player.posX <= posX + 12 && player.posY >= posY - 4 && player.posY <= posY + 4) {
									lastX = player.posX;
									lastY = player.posY;
									player.approach(8, posX, posY);
								}

								// Claims the landing row with 14; a block flagged stats[4] == 1
								// also stacks extra rows using the landing tile type plus 2.
								GameCanvas.fillTileRow(posX, posY, 3, 14);
								if (stats[4] == 1) {
									drawLayer = 0;
									GameCanvas.fillTileRow(posX, posY - 8, 3, 15);
									GameCanvas.fillTileRow(posX, posY - 16, 3, tile + 2);
									GameCanvas.fillTileRow(posX, posY - 24, 3, tile + 2);
								}

								setAction(0);
								setAnim(1);
								break;
							}
							// Drops to the centre of the tile 8 pixels lower.
							moveTo((posX / 8 << 3) + 4, ((posY + 8) / 8 << 3) + 4);
							break;
						}
						case 4:
							// Action 4, after a push: re-reads the tiles under its three columns;
							// if all are 15 it starts falling and locks input.
							stats[6] = (short) GameCanvas.tileTypeAt(posX - 8, posY);
							stats[7] = (short) GameCanvas.tileTypeAt(posX, posY);
							stats[8] = (short) GameCanvas.tileTypeAt(posX + 8, posY);
							if (15 == stats[6] && 15 == stats[7] && 15 == stats[8]) {
								stats[4] = 1;
								setAction(3);
								setAnim(6);
								GameCanvas.lockInput(2);
								break;
							}
							// Otherwise it settles: the player is nudged out of its footprint once
							// and the row is claimed with 14.
							if (player.posX >= posX - 12 && player.posX <= posX + 12 && player.posY >= posY - 4 && player.posY <= posY + 4) {
								player.approach(8, posX, posY);
							}

							GameCanvas.fillTileRow(posX, posY, 3, 14);
							setAction(0);
							setAnim(1);
							break;
						default:
							break;
					}

					advanceFrame();
					return;
				}
				return;
			case 4:
				switch (stats[0]) {
					case 0:
						// Action 0 with stats[4] == 0: while the standing player is within 12
						// pixels across and 16 along y, it is pushed down 2 pixels a tick; once 16
						// apart, a jump is planned.
						if (stats[4] == 0 && Math.abs(posY - player.posY) <= 16 && Math.abs(posX - player.posX) <= 12 && aiState == 0) {
							player.moveTo(player.posX, player.posY + 2);
							if (Math.abs(posY - player.posY) >= 16) {
								facing = 1;
								// Scans down from 8 below the player over runs of tile 15; a tile
								// in 0..8 found within 4 tiles becomes the landing, otherwise the
								// jump goes 24 pixels along the facing (down). E.g. two 15 tiles
								// then tile 3 land at posY + 24 with depth 3.
								int landingY = player.posY + 8;
								int depth = 1;
								int tile = GameCanvas.tileTypeAt(player.posX, landingY);
								while (tile == 15) {
									landingY += 8;
									tile = GameCanvas.tileTypeAt(player.posX, landingY);
									depth++;
								}
								pathX = player.posX;
								if (depth <= 4 && tile >= 0 && tile <= 8) {
									pathY = landingY;
								} else {
									pathY = player.posY + stepDy[facing] * 24;
								}
								// Clamps the target to the map's last pixel row.
								if (pathY >= GameCanvas.mapHeight << 3) {
									pathY = (GameCanvas.mapHeight << 3) - 1;
								}
								player.setMode(7);
							}
						}
						break;
					case 1: {
						// Action 1 falls 8 pixels a tick toward stats[7].
						if (stats[5] == 0) {
							stats[5] = 1;
						}
						// Within 24 pixels of the landing, a 3 by 3 area at the position (4 rows
						// in one case) is set to 15 through setTileNibble; paintTrail then writes
						// 13 or 9 at the new position.
						if (stats[7] - posY <= 24) {
							int base = GameCanvas.tileIndexAt(posX, posY);
							int rowOffset = 0;
							int rows;
							if (stats[4] == 1 && stats[0] == 3) {
								rows = 4;
							} else {
								rows = 3;
							}
							for (int row = 0; row < rows; row++) {
								int offset = -1;
								for (int col = 0; col < 3; col++) {
									if (base + offset + rowOffset >= 0 && base + offset + rowOffset < GameCanvas.mapCellCount) {
										GameCanvas.setTileNibble(base + offset + rowOffset, 15);
									}
									offset++;
								}
								rowOffset += GameCanvas.mapWidth;
							}
						}
						// Reaching or passing the landing snaps to it and starts action 3.
						if (posY + 8 >= stats[7]) {
							moveTo(posX, stats[7]);
							setAction(3);
						} else {
							moveTo(posX, posY + 8);
						}
						if (stats[7] - posY <= 24) {
							paintTrail();
						}
						// Catches a player inside a box 24 wide and 34 tall starting at its
						// position: the player enters mode 4.
						int[] box = {posX - 12, posY, posX + 12, posY + 34};
						if (contains(player.posX, player.posY, box)) {
							GameCanvas.queueObjectUpdate(this);
							drawLayer = 2;
							player.setMode(4);
						}
						break;
					}
					case 2:
						// Action 2 computes the landing once (stats[6] == -1 marks not yet): the
						// first tile at most 8 scanning down from 24 pixels below, landing 16
						// above it; it also counts itself in pursuers.
						if (stats[6] == -1) {
							pursuers++;
							int landingY = posY + 24;
							int tile;
							for (tile = GameCanvas.tileTypeAt(posX, landingY); tile > 8; tile = GameCanvas.tileTypeAt(posX, landingY)) {
								landingY += 8;
							}
							if (tile >= 0 && tile <= 8) {
								stats[6] = posX;
								stats[7] = (short) (landingY - 16);
							}
						}
						// Waits stats[2] ticks before falling.
						if (stats[2]-- <= 0) {
							setAction(1);
						}
						break;
					case 3:
						// On landing with stats[4] == 1, a chained object (id stats[3]) gets its
						// landing 16 above this one and starts its delayed fall; pursuers is
						// decremented.
						if (stats[4] == 1) {
							pursuers--;
							if (stats[3] != -1) {
								Actor linked = GameCanvas.findObjectById(stats[3]);
								linked.stats[6] = posX;
								linked.stats[7] = (short) (posY - 16);
								if (linked.drawLayer < 2) {
									GameCanvas.queueObjectUpdate(linked);
									linked.drawLayer++;
								}
								linked.setAction(2);
							}
							paintTrail();
							setAction(4);
						}
						break;
					case 5: {
						// Action 5 slides down 3 pixels a tick, kept no more than 8 above the view
						// top, and sweeps a 72-pixel box to one side (stats[1] 3 right, 2 left);
						// leaving the view sideways or reaching the map bottom removes it at once.
						stats[5] = 1;
						if (-GameCanvas.cameraY - posY >= 8) {
							moveTo(posX, -GameCanvas.cameraY - 8);
						}
						if (-GameCanvas.cameraX - posX > 8 && stats[1] == 3
								|| posX - (-GameCanvas.cameraX + 128 + 8) > 8 && stats[1] == 2 || posY + 3 >= GameCanvas.mapHeight << 3) {
							GameCanvas.removeObject(this, GameCanvas.gridCellIndex(posX, posY));
							return;
						}
						moveTo(posX, posY + 3);
						boolean caught = false;
						if (stats[1] == 3) {
							int[] box = {posX, posY - 34, posX + 72, posY};
							caught = contains(player.posX, player.posY, box);
						} else if (stats[1] == 2) {
							int[] box = {posX - 72, posY - 34, posX, posY};
							caught = contains(player.posX, player.posY, box);
						}
						if (caught && aiState != 8) {
							GameCanvas.queueObjectUpdate(this);
							drawLayer = 2;
							player.setMode(4);
						}
						Actor linked;
						// Within 20 pixels vertically and 72 along its side, the linked object is
						// released and that object's own link id (stats[2]) becomes the next link.
						if (stats[3] != -1 && (linked = GameCanvas.findObjectById(stats[3])) != null
								&& Math.abs(posY - linked.posY) < 20) {
							boolean inRange = false;
							if (stats[1] == 3) {
								inRange = linked.posX - posX <= 72;
							} else if (stats[1] == 2) {
								inRange = posX - linked.posX <= 72;
							}
							if (inRange) {
								stats[3] = linked.stats[2];
								linked.release();
							}
						}
						break;
					}
					default:
						break;
				}
				advanceFrame();
				return;
			case 6:
				if (stats[0] == 1) {
					// Action 1 objects vanish once 8 or more pixels outside the 128 by 107 view.
					if (-GameCanvas.cameraX - posX >= 8 || posX - (-GameCanvas.cameraX + 128 + 8) >= 8 || -GameCanvas.cameraY - posY >= 8
							|| posY - (-GameCanvas.cameraY + 107 + 8) >= 8) {
						state = 0;
						return;
					}
					// Three modes: no link and no key is a plain timer from stats[4] (20 at
					// construction); a link id lives until that object is gone, or is a state 14
					// while alarmed; a key number 1..5 waits for the matching key.
					if (stats[3] == 0 && stats[2] == 0) {
						if (--stats[4] < 0) {
							state = 0;
						}
					} else if (stats[3] != 0) {
						Actor linked;
						if ((linked = GameCanvas.findObjectById(stats[3])) == null || linked.state == 14 && alarmed) {
							state = 0;
						}
					} else if (stats[2] != 0) {
						boolean pressed = false;
						// Keys 1..4 use the same masks as handleInput's four directions, 5 the
						// action mask; 6 ends on any of them, since 0x7d74 is their union (0x404 |
						// 0x900 | 0x1010 | 0x2040 | 0x4020).
						switch (stats[2]) {
							case 1:
								if ((GameCanvas.prevKeyState & 0x404) != 0) {
									pressed = true;
								}
								break;
							case 2:
								if ((GameCanvas.prevKeyState & 0x900) != 0) {
									pressed = true;
								}
								break;
							case 3:
								if ((GameCanvas.prevKeyState & 0x1010) != 0) {
									pressed = true;
								}
								break;
							case 4:
								if ((GameCanvas.prevKeyState & 0x2040) != 0) {
									pressed = true;
								}
								break;
							case 5:
								if ((GameCanvas.prevKeyState & 0x4020) != 0) {
									pressed = true;
								}
								break;
							case 6:
								if ((GameCanvas.prevKeyState & 0x7d74) != 0) {
									state = 0;
								}
								break;
							default:
								break;
						}
						// After the key it lingers 10 more ticks as a timer.
						if (pressed) {
							stats[2] = 0;
							stats[4] = 10;
						}
					}
					advanceFrame();
				}
				return;
			case 7:
				if (stats[0] == 0) {
					// Action 0: when the player enters the stats[1] by stats[2] box, either
					// finishes the level (stats[3] == 0) or teleports the player to tile
					// (stats[4], stats[5]), e.g. (3, 7) becomes pixels (24, 56). Either way the
					// trigger removes itself.
					int[] box = {posX, posY, posX + stats[1], posY + stats[2]};
					if (contains(player.posX, player.posY, box)) {
						if (stats[3] == 0) {
							GameCanvas.playSound(0);
							GameCanvas.levelFinished = true;
						} else {
							pathX = stats[4] << 3;
							pathY = stats[5] << 3;
							player.moveTo(pathX, pathY);
							GameCanvas.centerCamera();
							GameCanvas.viewDirty = true;
						}
						state = 0;
					}
				}
				return;
			case 11:
			// Effects just animate; without flag 0x10000 advanceFrame removes them when the
			// animation ends.
			case 15:
			case 16:
				advanceFrame();
				return;
			case 13:
				if (active && stats[4] != 0) {
					// Distance to the player through GameCanvas.isqrt of the squared offsets.
					int absX = Math.abs(posX - player.posX);
					int absY = Math.abs(posY - player.posY);
					int dist = (int) GameCanvas.isqrt((long) absX * absX + (long) absY * absY);
					// Actions 0 to 5 form a cycle gated by distance and alarmed; only action 1
					// catches the player within 12 pixels, for 100 damage, and action 2 then holds
					// the player at this tile's centre every tick.
					switch (stats[0]) {
						case 0:
							if (stats[3] == 1) {
								stats[2] = (short) (stats[2] - 1);
								if (stats[2] < 0) {
									setAnim(3);
									setAction(4);
									stats[3] = 0;
								}
								break;
							}
							if (alarmed && dist <= 8) {
								break;
							}
							setAnim(3);
							setAction(4);
							break;
						case 1:
							if (alarmed && dist <= 32) {
								setAnim(2);
								setAction(3);
								break;
							}
							if (dist <= 12) {
								player.setMode(0);
								player.hit(posX, posY, 100);
								player.moveTo((posX / 8 << 3) + 4, (posY / 8 << 3) + 4);
								setAnim(1);
								setAction(2);
							}
							break;
						case 2:
							player.moveTo((posX / 8 << 3) + 4, (posY / 8 << 3) + 4);
							break;
						case 3:
							if (alarmed && dist <= 16) {
								setAnim(3);
								setAction(4);
								break;
							}
							if (alarmed && dist <= 32) {
								break;
							}
							setAnim(4);
							setAction(5);
							break;
						case 4:
							if (alarmed && dist <= 16) {
								if (dist <= 8) {
									setAction(0);
								}
								break;
							}
							setAnim(4);
							setAction(5);
							break;
						case 5:
							if (alarmed && dist <= 32) {
								break;
							}
							setAnim(0);
							setAction(1);
							break;
						default:
							break;
					}
					advanceFrame();
				}
				return;
			case 14:
				if (active) {
					actions:
					switch (stats[0]) {
						case 0: {
							int dx = posX - player.posX;
							int dy = posY - player.posY;
							// Action 0: within 18 pixels (324 = 18²) and with the player facing
							// it, offers itself as grabbed; otherwise withdraws the offer if it
							// held it.
							if (dx * dx + dy * dy < 324 && (facing == 0 && posY <= player.posY
									|| facing == 1 && posY >= player.posY || facing == 2 && posX <= player.posX
									|| facing == 3 && posX >= player.posX)) {
								grabbed = this;
								break;
							}
							if (grabbed == this) {
								grabbed = null;
							}
							break;
						}
						case 1:
							// Action 1 waits for the player's lift animation, then frees its tile,
							// moves 28 pixels above the player and is carried in action 2.
							if (player.isAnimDone()) {
								GameCanvas.setTileType(posX, posY, tileCode);
								moveTo((player.posX / 8 << 3) + 4, ((player.posY - 28) / 8 << 3) + 4);
								alarmed = true;
								setAction(2);
								drawLayer = 2;
							}
							break;
						case 2:
							moveTo(player.posX, player.posY - 28);
							break;
						case 3: {
							// Action 3 projectile: removed near or past a view edge unless
							// travelling in from that edge (direction 3 at the left, 2 at the
							// right, 1 at the top, 0 at the bottom), so shots spawned at an edge
							// survive.
							if (posX + GameCanvas.cameraX < 8) {
								if (stats[2] != 3) {
									state = 0;
									return;
								}
							} else if (posX - (-GameCanvas.cameraX + 128) > 8 && stats[2] != 2) {
								state = 0;
								return;
							}
							if (posY + GameCanvas.cameraY < 8) {
								if (stats[2] != 1) {
									state = 0;
									return;
								}
							} else if (posY - (-GameCanvas.cameraY + 107) > 8 && stats[2] != 0) {
								state = 0;
								return;
							}
							// Lifetime in stats[6] (28 ticks for fired shots); expiry leaves a
							// type 15 effect.
							stats[6] = (short) (stats[6] - 1);
							if (stats[6] < 0) {
								state = 0;
								spawn((byte) 15, null, posX, posY);
								break;
							}
							int nextX;
							int nextY;
							if (stats[2] < 0) {
								nextX = posX + stepDx[4];
								nextY = posY + stepDy[5];
							} else {
								// Moves 4 pixels per tick in direction stats[2].
								nextX = posX + (stepDx[stats[2]] << 2);
								nextY = posY + (stepDy[stats[2]] << 2);
							}
							Actor target;
							// Reaching target object stats[8] destroys the shot; if that target
							// has stats[9] set, its row is restored and it is released.
							if (stats[8] > 0 && (target = GameCanvas.findObjectById(stats[8])) != null && posX >= target.posX - 16
									&& posX <= target.posX + 16 && posY >= target.posY - 24 && posY <= target.posY + 8) {
								state = 0;
								spawn((byte) 15, null, posX, posY);
								if (target.stats[9] != 0) {
									GameCanvas.fillTileRow(target.posX, target.posY, 3, target.stats[7]);
									target.release();
								}
								break;
							}
							int tile;
							// Tile types above 8 stop the shot, except 15 and 10.
							if ((tile = GameCanvas.tileTypeAt(nextX, nextY)) > 8 && tile != 15 && tile != 10) {
								state = 0;
								spawn((byte) 15, null, posX, posY);
								break;
							}
							// Player hits are skipped while the player pushes upward (mode 3,
							// facing 0). Variant 2 hurts in a wider box and keeps flying; others
							// are destroyed on a hit 9 pixels wide and 21 tall.
							if (aiState != 3 || facing != 0) {
								if (stats[1] != 2 && nextX >= player.posX - 4 && nextX <= player.posX + 4 && nextY <= player.posY
										&& nextY >= player.posY - 20) {
									state = 0;
									player.hit(posX, posY, 10);
									spawn((byte) 15, null, posX, posY);
									break;
								}
								if (stats[1] == 2 && nextX >= player.posX - 12 && nextX <= player.posX + 12 && nextY <= player.posY + 8
										&& nextY >= player.posY - 32) {
									player.hit(player.posX + 8, player.posY, 10);
								}
							}
							moveTo(nextX, nextY);
							break;
						}
						case 4: {
							// Action 4 emitter: stops once the player is past it along its
							// direction, and every stats[3] + 1 ticks launches a shot from the
							// view edge the direction starts at, copying variant, direction,
							// period and target.
							if (stats[2] == 0 && posY <= player.posY || stats[2] == 1 && posY >= player.posY
									|| stats[2] == 2 && posX <= player.posX || stats[2] == 3 && posX >= player.posX) {
								state = 0;
								break;
							}
							stats[7] = (short) (stats[7] - 1);
							if (stats[7] < 0) {
								stats[7] = stats[3];
								if (stats[1] != 1 && stats[1] != 2) {
									break;
								}
								int[] params = new int[6];
								params[2] = stats[1];
								params[3] = stats[2];
								params[4] = stats[3];
								params[5] = stats[8];
								int spawnX = posX;
								int spawnY = posY;
								switch (stats[2]) {
									case 0:
										spawnY = -GameCanvas.cameraY + 107 - 8;
										break;
									case 1:
										spawnY = -GameCanvas.cameraY;
										// For downward shots, a 14 tile in the top three rows at
										// this column cancels the launch by leaving the labelled
										// switch; the frame still advances.
										for (int row = 0; row < 3; row++) {
											if (14 == GameCanvas.tileTypeAt(spawnX, spawnY + (row << 3))) {
												break actions;
											}
										}
										break;
									case 2:
										spawnX = -GameCanvas.cameraX + 128 - 8;
										break;
									case 3:
										spawnX = -GameCanvas.cameraX;
										break;
									default:
										break;
								}
								spawn((byte) 14, params, spawnX, spawnY).setAction(3);
							}
							break;
						}
						case 5:
							// Action 5, set by trigger with 4 ticks: rises 1 pixel per tick, then
							// bursts.
							stats[6] = (short) (stats[6] - 1);
							if (stats[6] < 0) {
								state = 0;
								spawn((byte) 15, null, posX, posY);
								break;
							}
							moveTo(posX, posY - 1);
							break;
						default:
							break;
					}
					advanceFrame();
				}
				return;
			case 19:
				// stats[9] selects mode 0 or mode 1; sighting the player moves to 1 and losing
				// sight returns to 0.
				switch (stats[9]) {
					case 0:
						if (active) {
							// Counter capped at 120 and reset by each setAction; idle in action 0
							// lasts until it passes 20 and the animation ends, and walking in
							// action 1 returns to idle the same way.
							if (stats[12]++ > 120) {
								stats[12] = 120;
							}
							if (stats[0] == 0) {
								if (isAnimDone() && stats[12] > 20) {
									setAction(1);
									setAnim(pickAnim());
								}
								break;
							}
							// Seeing the player (within 64 pixels, clear line) switches to mode 1.
							if (hasLineOfSight(64)) {
								stats[9] = 1;
								stats[12] = 0;
								return;
							}
							if (stats[12] > 20) {
								if (isAnimDone()) {
									setAction(0);
									setAnim(pickAnim());
								}
								break;
							}
							// A blocked walk picks a random facing with its default speed of 2.
							if ((flags & 0x100000) != 0) {
								flags &= ~0x100000;
								setDirection(GameCanvas.randomInt(4), true);
								setAnim(pickAnim());
								break;
							}
							walk(4, stats[10], stats[11]);
							break;
						}
						return;
					case 1:
						switch (stats[0]) {
							case 0:
								if (active) {
									if (++stats[12] > 20 && isAnimDone()) {
										setAction(1);
										setAnim(pickAnim());
										return;
									}
									break;
								}
								return;
							case 1:
								if (active) {
									if (hasLineOfSight(64)) {
										int dx = player.posX - posX;
										int dy = player.posY - posY;
										long dist;
										// dist is 16 times the distance, so 176 means under 11
										// pixels. Close and off both axes by 2 or more while
										// unblocked: step 2 pixels along the smaller axis to line
										// up; otherwise attack (action 2) facing the larger axis.
										if ((dist = isqrt(dx * dx + dy * dy << 8)) < 176L) {
											int absX = Math.abs(dx);
											int absY = Math.abs(dy);
											if (absX >= 2 && absY >= 2 && (flags & 0x100000) == 0) {
												if (absX >= absY) {
													if (absY < 2) {
														stats[10] = 0;
														stats[11] = (short) dy;
													} else {
														stats[10] = 0;
														stats[11] = dy > 0 ? (short) 2 : (short) -2;
													}
												} else {
													if (absX < 2) {
														stats[10] = (short) dx;
													} else {
														stats[10] = (short) (dx > 0 ? 2 : -2);
													}
													stats[11] = 0;
												}
												setDirection(-1, false);
												setAnim(pickAnim());
												walk(4, stats[10], stats[11]);
												return;
											}
											setAction(2);
											if (absX >= absY) {
												if (dx > 0) {
													setDirection(3, false);
												} else {
													setDirection(2, false);
												}
											} else if (dy < 0) {
												setDirection(0, false);
											} else {
												setDirection(1, false);
											}
											setAnim(pickAnim());
											return;
										}
										// Farther away: a step of 2 · d / distance per axis,
										// truncated; dx = 30, dy = -40 gives (1, -1).
										int stepX = (int) ((dx << 1 << 4) / dist);
										int stepY = (int) ((dy << 1 << 4) / dist);
										// After a blocked step, the sign test ((a ^ b) &
										// 0x80000000) == 0 checks per axis whether the new aim
										// repeats the blocked velocity; a repeated axis is dropped
										// or swapped for the new one, and if nothing usable
										// remains a random facing other than the blocked one is
										// taken.
										if ((flags & 0x100000) != 0) {
											flags &= ~0x100000;
											boolean sameX = stepX != 0 && stats[10] != 0
													&& ((stepX ^ stats[10]) & 0x80000000) == 0;
											boolean sameY = stepY != 0 && stats[11] != 0
													&& ((stepY ^ stats[11]) & 0x80000000) == 0;
											if (sameX) {
												if (sameY) {
													stats[10] = 0;
												} else {
													if (stepY == 0 && stats[11] == 0) {
														int blocked = stepX > 0 ? 3 : 2;
														int dir;
														while ((dir = GameCanvas.randomInt(4)) == blocked) {}
														setDirection(dir, true);
														setAnim(pickAnim());
														break;
													}
													stats[11] = (short) stepY;
												}
											} else if (stepX == 0 && stats[10] == 0) {
												if (sameY || stepY == 0 && stats[11] == 0) {
													int blocked = stepY > 0 ? 1 : stepY == 0 ? -1 : 0;
													int dir;
													while ((dir = GameCanvas.randomInt(4)) == blocked) {}
													setDirection(dir, true);
													setAnim(pickAnim());
													break;
												}
												stats[11] = (short) stepY;
											} else {
												stats[10] = (short) stepX;
											}
											setDirection(-1, false);
											setAnim(pickAnim());
										} else {
											// Unblocked: aim straight at the player.
											stats[10] = (short) stepX;
											stats[11] = (short) stepY;
											setDirection(-1, false);
										}
										walk(4, stats[10], stats[11]);
										break;
									}
									stats[9] = 0;
									stats[12] = 0;
									setAction(0);
									setAnim(pickAnim());
									return;
								}
								return;
							case 2:
								if (isAnimDone()) {
									setAction(0);
									setAnim(pickAnim());
									return;
								}
								if (active) {
									// The attack lands on frame 3 within 11 pixels (121 = 11²).
									if (frame == 3) {
										int dx = player.posX - posX;
										int dy = player.posY - posY;
										if (dx * dx + dy * dy < 121) {
											player.hit(posX, posY, 10);
										}
									}
									break;
								}
								return;
							case 4:
								if (isAnimDone()) {
									// Death: a stats[5] of 4 splits into up to three children, at
									// most one per ring of radius 1, 2 and 3 tiles around it, each
									// on a tile matching this actor's saved tile and inside its
									// walk box.
									if (stats[5] == 4) {
										int[] params = new int[8];
										params[0] = 0;
										params[3] = stats[1];
										params[4] = stats[2];
										// Width and height go in so the child constructor rebuilds
										// the same box offsets, relative to the child's own spawn
										// point.
										params[5] = stats[3] - stats[1];
										params[6] = stats[4] - stats[2];
										int radius = 1;
										int minX = stats[7] + stats[1];
										int maxX = stats[7] + stats[3];
										int minY = stats[8] + stats[2];
										int maxY = stats[8] + stats[4];
										int col = posX / 8;
										int row = posY / 8;
										int spawned = 0;
										while (spawned < 3 && radius <= 3) {
											boolean found = false;
											while (true) {
												for (int offsetX = -radius; offsetX <= radius && !found; offsetX++) {
													for (int offsetY = -radius; offsetY <= radius; offsetY++) {
														if (Math.abs(offsetX) + Math.abs(offsetY) >= radius) {
															// Tile corner coordinates; the constructor snaps
															// them to the centre.
															int spawnX = offsetX + col << 3;
															int spawnY = offsetY + row << 3;
															if (GameCanvas.tileTypeAt(spawnX, spawnY) == tileCode && spawnX >= minX && spawnX <= maxX
																	&& spawnY >= minY && spawnY <= maxY) {
																found = true;
																params[7] = GameCanvas.randomInt(4);
																Actor child = new Actor((byte) 19, params, animSet, spawnX, spawnY, -1);
																child.init();
																GameCanvas.addObject(child);
																break;
															}
														}
													}
												}
												if (++radius > 3 || found) {
													spawned++;
													break;
												}
											}
										}
									}
									// Removes itself, restores its tile, leaves a type 15 effect
									// and reports 100 to collectItem.
									state = 0;
									GameCanvas.setTileType(posX, posY, tileCode);
									spawn((byte) 15, null, posX, posY);
									GameCanvas.collectItem(id, 100);
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				advanceFrame();
				return;
			case 20: {
				int tile;
				// Links to object stats[1] once: the partner's stats[1] becomes -id - 1 (id 5
				// gives -6), marking it as the linked end, and tiles matching the current one in 3
				// rows by 6 columns, from 32 pixels toward the partner to 8 behind, become 11,
				// which navigate answers by looking for a state 20 actor.
				if (stats[1] >= 0 && (tile = GameCanvas.tileTypeAt(posX, posY)) != 11) {
					Actor linked;
					if ((linked = GameCanvas.findObjectById(stats[1])) != null) {
						linked.stats[1] = (short) (-id - 1);
						int left;
						int right;
						if (linked.posX < posX) {
							left = posX - 32;
							right = posX + 8;
						} else {
							left = posX - 8;
							right = posX + 32;
						}
						for (int y = posY - 8; y <= posY + 8; y += 8) {
							for (int x = left; x <= right; x += 8) {
								if (tile == GameCanvas.tileTypeAt(x, y)) {
									GameCanvas.setTileType(x, y, 11);
								}
							}
						}
						return;
					}
					// Missing partner: stop trying to link.
					stats[1] = -1;
				}
				return;
			}
			case 22:
				if (active) {
					// Lazily creates a persistent type 11 marker with a fresh id on its spot.
					if (stats[5] < 0) {
						stats[5] = (short) ++GameCanvas.maxObjectId;
						int[] params = new int[1];
						params[0] = 2;
						Actor marker;
						GameCanvas.addObject(marker = new Actor((byte) 11, params, 5, posX, posY, stats[5]));
						marker.flags = 65536;
					}
					Actor other;
					// Looks for another actor, other than types 22 and 11, within 4 pixels in its
					// grid cell.
					for (other = GameCanvas.gridCells[stats[7]]; other != null; other = other.next) {
						if (other.state != 22 && other.state != 11) {
							if (Math.abs(posX - other.posX) <= 4 && Math.abs(posY - other.posY) <= 4) {
								break;
							}
						}
					}
					boolean toggled = false;
					if (other != null) {
						toggled = true;
						// A block settling on it gets stats[4] = 1, and this object and its marker
						// are removed.
						if (other.state == 3) {
							other.stats[4] = 1;
							if (stats[5] > 0) {
								Actor marker;
								if ((marker = GameCanvas.findObjectById(stats[5])) != null) {
									marker.state = 0;
								}
								stats[5] = -1;
							}
							state = 0;
						}
					}
					// Fires trigger(stats[3]) only on a change: becoming occupied in action 0 or
					// vacated in action 1.
					switch (stats[0]) {
						case 0:
							if (toggled) {
								stats[0] = 1;
								setAnim(1);
							}
							break;
						case 1:
							if (!toggled) {
								stats[0] = 0;
								setAnim(0);
								toggled = true;
								break;
							}
							toggled = false;
							break;
						default:
							break;
					}
					if (toggled && stats[3] > 0) {
						trigger(stats[3]);
					}
					advanceFrame();
					return;
				}
				return;
			case 23:
				switch (stats[10]) {
					case 0:
						if (active) {
							// Mode 0 checks sight only after 10 ticks, counted in stats[14].
							if (++stats[14] >= 10 && hasLineOfSight(64)) {
								stats[10] = 1;
								stats[14] = 0;
								return;
							}
							if ((flags & 0x100000) != 0) {
								flags &= ~0x100000;
								setDirection(GameCanvas.randomInt(4), true);
								setAnim(pickStepAnim());
								break;
							}
							walk(5, stats[11], stats[12]);
							break;
						}
						return;
					case 1:
						switch (stats[0]) {
							case 0:
								if (active) {
									// Positive stats[14] is a pause after a lunge: only the tick
									// where it was 8 advances the frame; the rest return.
									if (stats[14] > 0) {
										if (stats[14]-- != 8) {
											return;
										}
										break;
									}
									if (hasLineOfSight(64)) {
										int dx = player.posX - posX;
										int dy = player.posY - posY;
										long dist;
										// Under 21 pixels (336 / 16) it lunges: action 1 with
										// velocity 4 · d / distance, with zero distance treated as
										// 1.
										if ((dist = isqrt(dx * dx + dy * dy << 8)) < 336L) {
											if (dist == 0L) {
												dist = 1L;
											}
											stats[11] = (short) (int) ((dx << 2 << 4) / dist);
											stats[12] = (short) (int) ((dy << 2 << 4) / dist);
											setAction(1);
											setDirection(-1, false);
											setAnim(pickStepAnim());
											return;
										}
										// Farther away it steers as type 19 does, but re-aims only
										// when blocked or once stats[14] has counted below -4.
										int stepX = (int) ((dx << 1 << 4) / dist);
										int stepY = (int) ((dy << 1 << 4) / dist);
										if ((flags & 0x100000) != 0) {
											flags &= ~0x100000;
											boolean sameX = stepX != 0 && stats[11] != 0
													&& ((stepX ^ stats[11]) & 0x80000000) == 0;
											boolean sameY = stepY != 0 && stats[12] != 0
													&& ((stepY ^ stats[12]) & 0x80000000) == 0;
											if (sameX) {
												if (sameY) {
													stats[11] = 0;
												} else {
													if (stepY == 0 && stats[12] == 0) {
														int blocked = stepX > 0 ? 3 : 2;
														int dir;
														while ((dir = GameCanvas.randomInt(4)) == blocked) {}
														setDirection(dir, true);
														setAnim(pickStepAnim());
														break;
													}
													stats[12] = (short) stepY;
												}
											} else if (stepX == 0 && stats[11] == 0) {
												if (sameY || stepY == 0 && stats[12] == 0) {
													int blocked = stepY > 0 ? 1 : stepY == 0 ? -1 : 0;
													int dir;
													while ((dir = GameCanvas.randomInt(4)) == blocked) {}
													setDirection(dir, true);
													setAnim(pickStepAnim());
													break;
												}
												stats[12] = (short) stepY;
											} else {
												stats[11] = (short) stepX;
											}
											setDirection(-1, false);
											setAnim(pickStepAnim());
										} else if (--stats[14] < -4) {
											stats[11] = (short) stepX;
											stats[12] = (short) stepY;
											setDirection(-1, false);
											setAnim(pickStepAnim());
										}
										walk(5, stats[11], stats[12]);
										break;
									}
									stats[10] = 0;
									setAction(0);
									setAnim(pickStepAnim());
									return;
								}
								return;
							case 1:
								// The lunge hits on frames 1 and 7 within 21 pixels (441 = 21²) on
								// the facing side: 20 damage for variant 2, 15 otherwise.
								if (frame == 7 || frame == 1) {
									int dx = player.posX - posX;
									int dy = player.posY - posY;
									if (dx * dx + dy * dy < 441 && (stats[7] == 0 && dy < 0
											|| stats[7] == 1 && dy > 0 || stats[7] == 2 && dx < 0
											|| stats[7] == 3 && dx > 0)) {
										if (stats[6] == 2) {
											player.hit(posX, posY, 20);
										} else {
											player.hit(posX, posY, 15);
										}
									}
								}
								if (isAnimDone()) {
									setAction(5);
									flags &= ~0x100000;
									setAnim(pickStepAnim());
									return;
								}
								break;
							case 2:
								if (isAnimDone()) {
									// After the animation a random draw picks the next action;
									// variant 2 uses randomInt(2), others randomInt(3), acting on
									// a 0.
									if (GameCanvas.randomInt(stats[6] == 2 ? 2 : 3) == 0) {
										setAction(1);
									} else {
										setAction(0);
									}
									setAnim(pickStepAnim());
									return;
								}
								break;
							case 3:
								if (isAnimDone()) {
									// Variants other than 0 may turn to the player and enter
									// action 2, in which the player's attack pushes the player
									// back.
									if (stats[6] != 0 && GameCanvas.randomInt(stats[6] == 2 ? 2 : 3) == 0) {
										int dx = player.posX - posX;
										int dy = player.posY - posY;
										if (Math.abs(dx) >= Math.abs(dy)) {
											if (dx > 0) {
												setDirection(3, false);
											} else {
												setDirection(2, false);
											}
										} else if (dy > 0) {
											setDirection(1, false);
										} else {
											setDirection(0, false);
										}
										setAction(2);
									} else {
										setAction(0);
									}
									setAnim(pickStepAnim());
								}
								break;
							case 4:
								if (isAnimDone()) {
									// Death triggers object stats[5] when set, and reports 200.
									if (stats[5] >= 0) {
										trigger(stats[5]);
									}
									state = 0;
									GameCanvas.setTileType(posX, posY, tileCode);
									spawn((byte) 15, null, posX, posY);
									GameCanvas.collectItem(id, 200);
								}
								break;
							case 5:
								// Action 5 keeps sliding for up to 6 ticks unless blocked, then
								// idles with the pause counter at 8.
								if (++stats[14] <= 6 && (flags & 0x100000) == 0) {
									walk(5, stats[11], stats[12]);
									break;
								}
								setAction(0);
								setAnim(pickStepAnim());
								stats[14] = 8;
								return;
							default:
								break;
						}
						break;
					default:
						break;
				}
				advanceFrame();
				return;
			case 24:
				switch (stats[0]) {
					case 0:
						// While the player's counter is positive, offers itself as grabbed within
						// 14 pixels (196 = 14²) when the player faces it.
						if (timeLeft > 0) {
							int dx = posX - player.posX;
							int dy = posY - player.posY;
							if (dx * dx + dy * dy < 196 && (facing == 0 && dy < 0 || facing == 1 && dy > 0
									|| facing == 2 && dx < 0 || facing == 3 && dx > 0)) {
								grabbed = this;
								return;
							}
							if (grabbed == this) {
								grabbed = null;
							}
						}
						break;
					default:
						break;
				}
				return;
			case 25:
				// While drifting, contact within 16 pixels hurts for 22.
				if (GameCanvas.drifting) {
					int dx = posX - player.posX;
					int dy = posY - player.posY;
					if (GameCanvas.isqrt((long) (dx * dx + dy * dy)) <= 16L) {
						player.hit(posX, posY, 22);
					}
				}
				switch (stats[0]) {
					case 0:
						if (active) {
							// Action 0 waits 10 ticks, then variant 2 goes to action 5 and others
							// to action 1.
							if (++stats[13] >= 10) {
								if (stats[1] == 2) {
									setAction(5);
								} else {
									setAction(1);
								}
								setAnim(pickIdleAnim());
								return;
							}
							break;
						}
						return;
					case 1:
						if (active) {
							if (++stats[13] >= 10) {
								// Action 1 re-checks every tick once its counter reaches 10. Under
								// 18 pixels (288 / 16) it attacks facing the larger axis; farther
								// it steers like type 19 at 3 · d / distance; out of sight it
								// returns to action 0.
								if (hasLineOfSight(64)) {
									int dx = player.posX - posX;
									int dy = player.posY - posY;
									long dist;
									if ((dist = isqrt(dx * dx + dy * dy << 8)) < 288L) {
										int absX = Math.abs(dx);
										int absY = Math.abs(dy);
										setAction(2);
										if (absX >= absY) {
											if (dx > 0) {
												setDirection(3, false);
											} else {
												setDirection(2, false);
											}
										} else if (dy < 0) {
											setDirection(0, false);
										} else {
											setDirection(1, false);
										}
										setAnim(pickIdleAnim());
										return;
									}
									int stepX = (int) ((dx * 3 << 4) / dist);
									int stepY = (int) ((dy * 3 << 4) / dist);
									if ((flags & 0x100000) != 0) {
										flags &= ~0x100000;
										boolean sameX = stepX != 0 && stats[10] != 0
												&& ((stepX ^ stats[10]) & 0x80000000) == 0;
										boolean sameY = stepY != 0 && stats[11] != 0
												&& ((stepY ^ stats[11]) & 0x80000000) == 0;
										if (sameX) {
											if (sameY) {
												stats[10] = 0;
											} else {
												if (stepY == 0 && stats[11] == 0) {
													int blocked = stepX > 0 ? 3 : 2;
													int dir;
													while ((dir = GameCanvas.randomInt(4)) == blocked) {}
													setDirection(dir, true);
													setAnim(pickIdleAnim());
													break;
												}
												stats[11] = (short) stepY;
											}
										} else if (stepX == 0 && stats[10] == 0) {
											if (sameY || stepY == 0 && stats[11] == 0) {
												int blocked = stepY > 0 ? 1 : stepY == 0 ? -1 : 0;
												int dir;
												while ((dir = GameCanvas.randomInt(4)) == blocked) {}
												setDirection(dir, true);
												setAnim(pickIdleAnim());
												break;
											}
											stats[11] = (short) stepY;
										} else {
											stats[10] = (short) stepX;
										}
										setDirection(-1, false);
										setAnim(pickIdleAnim());
									} else {
										stats[10] = (short) stepX;
										stats[11] = (short) stepY;
										setDirection(-1, false);
									}
									walk(5, stats[10], stats[11]);
									break;
								}
								setAction(0);
								return;
							}
							break;
						}
						return;
					case 2:
						// Melee on frame 3 within 18 pixels (324 = 18²) on the facing side.
						if (frame == 3) {
							int dx = player.posX - posX;
							int dy = player.posY - posY;
							if (dx * dx + dy * dy < 324 && (stats[9] == 0 && dy < 0
									|| stats[9] == 1 && dy > 0 || stats[9] == 2 && dx < 0
									|| stats[9] == 3 && dx > 0)) {
								player.hit(posX, posY, 15);
							}
						}
						if (isAnimDone()) {
							setAction(1);
							setAnim(pickIdleAnim());
							return;
						}
						break;
					case 5:
						if (active) {
							// Action 5: variant 2 turns toward the player each tick and fires
							// after 20 ticks.
							if (stats[1] == 2) {
								int dx = player.posX - posX;
								int dy = player.posY - posY;
								if (Math.abs(dx) >= Math.abs(dy)) {
									if (dx > 0) {
										setDirection(3, false);
									} else {
										setDirection(2, false);
									}
								} else if (dy < 0) {
									setDirection(0, false);
								} else {
									setDirection(1, false);
								}
								setAnim(pickIdleAnim());
							}
							if (++stats[13] >= 20) {
								setAction(6);
								setAnim(pickIdleAnim());
								return;
							}
							break;
						}
						return;
					case 6:
						if (active) {
							// On the first tick of frame 2, fires a projectile 16 pixels up along
							// its facing, with a 28-tick life and this enemy's stats[6] as its
							// target id.
							if (frame == 2 && frameTimer == 0) {
								GameCanvas.playSound(8);
								Actor shot = spawn((byte) 14, null, posX, posY - 16);
								short shotDirection = stats[9];
								shot.stats[0] = 3;
								shot.stats[2] = shotDirection;
								shot.stats[6] = 28;
								shot.drawLayer = 2;
								shot.stats[8] = stats[6];
							}
							if (isAnimDone()) {
								setAction(5);
								setAnim(pickIdleAnim());
								return;
							}
							break;
						}
						return;
					case 7:
						if (isAnimDone()) {
							// Variant 2 loses its variant when hurt, so it returns to action 1 and
							// melee.
							if (stats[1] == 2) {
								stats[1] = 0;
							}
							setAction(1);
							stats[13] = 10;
							setAnim(pickIdleAnim());
							return;
						}
						break;
					case 9:
						// Action 9: removal, tile restore, effect and a report of 300.
						state = 0;
						GameCanvas.setTileType(posX, posY, tileCode);
						spawn((byte) 15, null, posX, posY);
						GameCanvas.collectItem(id, 300);
						return;
					default:
						break;
				}
				advanceFrame();
				return;
			case 26:
				if (active) {
					// stats[9] is a timer ticked down on every active tick.
					stats[9] = (short) (stats[9] - 1);
					switch (stats[0]) {
						case 0: {
							int dx = player.posX - posX;
							int dy = player.posY - posY;
							// Action 0: when the timer expires, chase for 16 ticks if the player
							// is more than 16 pixels away (256 = 16²), otherwise attack for 6.
							if (stats[9] < 0) {
								if (dx * dx + dy * dy > 256) {
									setAction(1);
									setAnim(3 + dirSlot[stats[7]]);
									stats[9] = 16;
								} else {
									setAction(2);
									setAnim(30 + dirSlot[stats[7]]);
									stats[9] = 6;
								}
							}
							break;
						}
						case 1: {
							int dx = player.posX - posX;
							int dy = player.posY - posY;
							// Action 1 chases until the timer runs out or the player is within 16
							// pixels, then attacks.
							if (stats[9] >= 0 && dx * dx + dy * dy > 256) {
								chase(dx, dy);
								break;
							}
							setAction(2);
							setAnim(30 + dirSlot[stats[7]]);
							stats[9] = 6;
							break;
						}
						case 2:
							// Action 2 deals 20 damage within 22 pixels (484 = 22²) from frame 1
							// on, chasing when farther, and returns to action 0 when the animation
							// ends.
							if (frame != 0) {
								if (isAnimDone()) {
									setAction(0);
									setAnim(0 + dirSlot[stats[7]]);
									stats[9] = 16;
								} else {
									int dx = player.posX - posX;
									int dy = player.posY - posY;
									if (dx * dx + dy * dy < 484) {
										player.hit(posX, posY, 20);
									} else {
										chase(dx, dy);
									}
								}
							}
							break;
						case 3:
							if (isAnimDone()) {
								// Action 3 returns to the action saved in stats[13] and shortens
								// the timer by 4.
								setAction(stats[13]);
								setAnim((stats[13] == 0 ? 0 : 3) + dirSlot[stats[7]]);
								stats[9] = (short) (stats[9] - 4);
							}
							break;
						case 4:
							if (isAnimDone()) {
								// Action 4: removal, effect, tile restore and a report of 400.
								state = 0;
								spawn((byte) 15, null, posX, posY);
								GameCanvas.setTileType(posX, posY, tileCode);
								GameCanvas.collectItem(id, 400);
							}
							break;
						default:
							break;
					}
					break;
				}
				return;
			default:
				return;
		}
		advanceFrame();
	}

	/**
	 * Relocates the actor. Types 19, 23, 25 and 26 give back their old cell's saved tile and claim
	 * the new one with 10; an unchanged position does nothing, not even the update queueing.
	 */
	final void moveTo(int x, int y) {
		if (x != this.posX || y != this.posY) {
			boolean claimsTile = false;
			if (state == 19 || state == 25 || state == 23 || state == 26) {
				claimsTile = true;
			}

			if (claimsTile) {
				GameCanvas.setTileType(posX, posY, tileCode);
			}

			// Queued while the old coordinates are still set.
			GameCanvas.queueObjectUpdate(this);
			posX = (short) x;
			posY = (short) y;
			if (claimsTile) {
				tileCode = GameCanvas.tileTypeAt(posX, posY);
				GameCanvas.setTileType(posX, posY, 10);
			}

		}
	}

	private boolean isWalkable(int x, int y) {
		// Pixel bounds: x in [4, mapWidth · 8 - 4), y in [0, mapHeight · 8).
		if (x >= 4 && y >= 0 && x < (GameCanvas.mapWidth << 3) - 4 && y < GameCanvas.mapHeight << 3) {
			int col = x / 8;
			int row = y / 8;
			// The actor's own cell is always walkable, so a step that stays inside it never
			// blocks.
			if (col == this.posX / 8 && row == this.posY / 8) {
				return true;
			}

			// Other actors may not enter the player's cell.
			if (state != 1 && col == player.posX / 8 && row == player.posY / 8) {
				return false;
			}

			if (state == 1 && GameCanvas.cheatActive[3]) {
				return true;
			}

			int tile = GameCanvas.tileTypeAt(x, y);
			switch (state) {
				case 1: {
					// The player may step onto tile types 0..8 that differ by at most 1 from the
					// type it stands on; from 4, types 3, 4 and 5 are allowed.
					int target = GameCanvas.tileTypeAt(x, y);
					return target <= 8 && this.tileCode <= 8 && Math.abs(target - this.tileCode) <= 1;
				}
				case 19:
					// Enemies stay on tiles of exactly their saved type (below 8) and, when all
					// four box values are non-zero, within the walk box offset from their spawn
					// point.
					if (tile < 8 && this.tileCode == tile) {
						if (stats[1] != 0 && stats[3] != 0 && stats[2] != 0 && stats[4] != 0) {
							if (x < stats[1] + stats[7] || x > stats[3] + stats[7] || y < stats[2] + stats[8] || y > stats[4] + stats[8]) {
								return false;
							}
						}

						return true;
					}

					return false;
				case 23:
					if (tile < 8 && this.tileCode == tile) {
						if (stats[1] != 0 && stats[3] != 0 && stats[2] != 0 && stats[4] != 0) {
							if (x < stats[1] + stats[8] || x > stats[3] + stats[8] || y < stats[2] + stats[9] || y > stats[4] + stats[9]) {
								return false;
							}
						}

						return true;
					}

					return false;
				case 25:
					if (tile < 8 && this.tileCode == tile) {
						if (stats[2] != 0 && stats[4] != 0 && stats[3] != 0 && stats[5] != 0) {
							if (x < stats[2] + stats[7] || x > stats[4] + stats[7] || y < stats[3] + stats[8] || y > stats[5] + stats[8]) {
								return false;
							}
						}

						return true;
					}

					return false;
				case 26:
					// Type 26 may enter any tile type below 8.
					if (tile < 8) {
						return true;
					}

					return false;
				default:
					return true;
			}
		}
		return false;
	}

	// Integer square root, found one bit at a time.
	private static long isqrt(long value) {
		// Handles values below 2^32. Each pass tries bit = 2^shift from 2^15 down; (2 · root +
		// bit) · bit is how much the square grows when bit is added to root, so it is subtracted
		// from the remainder when it fits. isqrt(2500) returns 50.
		long root = 0L;
		long bit = 32768L;
		long shift = 15L;

		do {
			long trial = (root << 1) + bit << (int) shift;
			shift--;
			if (value >= trial) {
				root += bit;
				value -= trial;
			}
		} while ((bit >>= 1) != 0L);

		return root;
	}

	/**
	 * Fills slot from resource resId, creating its Renderer once and reusing it on later loads.
	 */
	static void loadSprite(int resId, int slot, int paletteVariant, boolean loop) {
		if (animations[slot] == null) {
			animations[slot] = new Renderer();
		}

		animations[slot].init(GameCanvas.readResource(resId, false), 0, paletteVariant, loop);
		animations[slot].build();
	}

	/**
	 * Stores the action in stats[0]. Types 19 and 25 clear their velocity unless the new action is
	 * 1 and restart their tick counter; type 24 clears stats[1] and action 1 shows animation 2.
	 */
	private void setAction(int action) {
		stats[0] = (short) action;
		switch (state) {
			case 19:
				if (action != 1) {
					stats[10] = 0;
					stats[11] = 0;
				}
				stats[12] = 0;
				return;
			case 24:
				stats[1] = 0;
				if (action == 1) {
					setAnim(2);
				}
				break;
			case 25:
				if (action != 1) {
					stats[10] = 0;
					stats[11] = 0;
				}
				stats[13] = 0;
				return;
			default:
				break;
		}
	}

	// A direction of -1 derives the facing from the current speed.
	private void setDirection(int dir, boolean resetSpeed) {
		// Each type has its own facing slot and velocity pair: 19 uses stats[6] with stats[10..11]
		// at speed 2, 23 uses stats[7] with stats[11..12] at speed 2, 25 uses stats[9] with
		// stats[10..11] at speed 3. When deriving, ties go to the vertical axis: velocity (2, -2)
		// faces 0.
		if (state == 19) {
			if (dir == -1) {
				if (Math.abs(stats[10]) > Math.abs(stats[11])) {
					if (stats[10] > 0) {
						stats[6] = 3;
					} else {
						stats[6] = 2;
					}
				} else if (stats[11] > 0) {
					stats[6] = 1;
				} else {
					stats[6] = 0;
				}
				return;
			}
			stats[6] = (short) dir;
			if (resetSpeed) {
				switch (dir) {
					case 0:
						stats[10] = 0;
						stats[11] = -2;
						break;
					case 1:
						stats[10] = 0;
						stats[11] = 2;
						break;
					case 2:
						stats[10] = -2;
						stats[11] = 0;
						break;
					case 3:
						stats[10] = 2;
						stats[11] = 0;
						break;
					default:
						break;
				}
			}
		} else if (state == 23) {
			if (dir == -1) {
				if (Math.abs(stats[11]) > Math.abs(stats[12])) {
					if (stats[11] > 0) {
						stats[7] = 3;
					} else {
						stats[7] = 2;
					}
				} else if (stats[12] > 0) {
					stats[7] = 1;
				} else {
					stats[7] = 0;
				}
				return;
			}
			stats[7] = (short) dir;
			if (resetSpeed) {
				switch (dir) {
					case 0:
						stats[11] = 0;
						stats[12] = -2;
						break;
					case 1:
						stats[11] = 0;
						stats[12] = 2;
						break;
					case 2:
						stats[11] = -2;
						stats[12] = 0;
						break;
					case 3:
						stats[11] = 2;
						stats[12] = 0;
						break;
					default:
						break;
				}
			}
		} else if (state == 25) {
			if (dir == -1) {
				if (Math.abs(stats[10]) > Math.abs(stats[11])) {
					if (stats[10] > 0) {
						stats[9] = 3;
					} else {
						stats[9] = 2;
					}
				} else if (stats[11] > 0) {
					stats[9] = 1;
				} else {
					stats[9] = 0;
				}
				return;
			}
			stats[9] = (short) dir;
			if (resetSpeed) {
				switch (dir) {
					case 0:
						stats[10] = 0;
						stats[11] = -3;
						break;
					case 1:
						stats[10] = 0;
						stats[11] = 3;
						break;
					case 2:
						stats[10] = -3;
						stats[11] = 0;
						break;
					case 3:
						stats[10] = 3;
						stats[11] = 0;
						break;
					default:
						break;
				}
			}
		}
	}

	// Steps by (dx, dy) after probing a few pixels further ahead; flags 0x100000 when blocked.
	private void walk(int lookAhead, int dx, int dy) {
		// Zero velocity returns early, so standing still never raises the blocked flag.
		if (dx == 0 && dy == 0) {
			return;
		}
		int leadX = 0;
		int leadY = 0;
		if (dx > 0) {
			leadX = lookAhead;
		} else if (dx < 0) {
			leadX = -lookAhead;
		}
		if (dy > 0) {
			leadY = lookAhead;
		} else if (dy < 0) {
			leadY = -lookAhead;
		}
		// The probe lies lookAhead pixels beyond the step on each moving axis, but the actor moves
		// only by the step: dx = 2 with lookAhead 4 probes 6 pixels ahead and moves 2.
		int probeX = posX + dx + leadX;
		int probeY = posY + dy + leadY;
		if (isWalkable(probeX, probeY)) {
			moveTo(probeX - leadX, probeY - leadY);
			return;
		}
		// A type 23 in action 5 that runs into the player's cell hurts the player for 10.
		if (state == 23 && stats[0] == 5 && probeX >= 0 && probeY >= 0 && probeX < GameCanvas.mapWidth << 3 && probeY < GameCanvas.mapHeight << 3
				&& probeX / 8 == player.posX / 8 && probeY / 8 == player.posY / 8) {
			player.hit(posX, posY, 10);
			if (isWalkable(probeX, probeY)) {
				moveTo(probeX - leadX, probeY - leadY);
				return;
			}
		}
		// Callers read and clear this bit to pick a new direction.
		flags |= 0x100000;
	}

	/**
	 * Activates object id according to its type; an unknown id is ignored.
	 */
	void trigger(int id) {
		Actor target;
		if ((target = GameCanvas.findObjectById(id)) == null) {
			return;
		}
		switch (target.state) {
			case 2:
				// Toggles the arm flag between 0 and 1.
				target.stats[5] = (short) (target.stats[5] + 1);
				target.stats[5] = (short) (target.stats[5] % 2);
				return;
			case 3:
				// A frozen block wakes and claims its row with 14; if the player stands within its
				// three columns on its row or the two above, the player is moved just below it.
				if ((target.flags & 8) != 0) {
					target.flags &= ~8;
					GameCanvas.fillTileRow(target.posX, target.posY, 3, 14);
					int playerTile = GameCanvas.tileIndexAt(player.posX, player.posY);
					for (int row = 0; row < 3; row++) {
						int tile = GameCanvas.tileIndexAt(target.posX - 8, target.posY - (row << 3));
						if (playerTile >= tile && playerTile <= tile + 2) {
							player.moveTo(player.posX, target.posY + 8);
							return;
						}
					}
					break;
				}
				// Otherwise marks it as releasable by a projectile aimed at it (see state 14
				// action 3).
				target.stats[9] = 1;
				return;
			case 4:
				// stats[4] selects the mode: 1 starts the delayed fall (action 2), 2 the sliding
				// action 5.
				if (target.stats[4] == 1) {
					target.setAction(2);
					return;
				}
				if (target.stats[4] == 2) {
					target.setAction(5);
					target.stats[5] = 1;
					return;
				}
				break;
			case 6:
				target.setAction(1);
				return;
			case 7:
				target.setAction(0);
				return;
			case 13:
				target.stats[4] = 1;
				return;
			case 14:
				// A carried object is let go: alarmed clears, the player stands, the object rises
				// for 4 ticks and input locks.
				if (target.stats[0] == 2) {
					alarmed = false;
					player.setMode(0);
					target.setAction(5);
					target.stats[6] = 4;
					GameCanvas.lockInput(4);
					return;
				}
				// Otherwise it wakes, and a placed one reclaims its cell with 14, moving the
				// player below it if they share the tile.
				target.flags &= ~8;
				if (target.stats[0] == 0) {
					GameCanvas.setTileType(target.posX, target.posY, 14);
					if (GameCanvas.tileIndexAt(target.posX, target.posY) == GameCanvas.tileIndexAt(player.posX, player.posY)) {
						player.moveTo(target.posX, target.posY + 8);
						return;
					}
				}
				break;
			case 19:
			case 23:
				return;
			case 22:
				if ((target.flags & 8) != 0) {
					target.flags &= ~8;
					return;
				}
				break;
			case 26:
				if ((target.flags & 8) != 0) {
					target.flags &= ~8;
				}
				break;
			default:
				break;
		}
	}

	private void advanceFrame() {
		// A finished animation removes actors lacking flag 0x10000; others keep looping.
		if (isAnimDone() && (flags & 0x10000) == 0) {
			state = 0;
			return;
		}
		if (!animating) {
			return;
		}
		int duration;
		// Duration 0 holds the frame indefinitely.
		if ((duration = animations[animSet].frameDuration(animId, frame)) != 0) {
			frameTimer++;
			if (duration <= frameTimer) {
				frameTimer = 0;
				frame++;
				// Wrapping back to frame 0 also drops the stored frame offset.
				if (frame >= animations[animSet].frameCount(animId)) {
					frame = 0;
					frameDx = 0;
					frameDy = 0;
				}
				// With flag 0x20000 each new frame shifts the actor by that frame's offset.
				if ((flags & 0x20000) != 0) {
					applyFrameOffset(true);
				}
			}
		}
	}

	// Bit 6 of the animation id mirrors the sprite for types 19, 23 and 25.
	private void setAnim(int anim) {
		// Type 19 moves bit 6 into flag 1 and strips it; types 23 and 25 do the same and also
		// treat id 255 as removal.
		if (state == 19) {
			if ((anim >>> 6 & 1) != 0) {
				flags |= 1;
			} else {
				flags &= ~1;
			}
			anim &= 0x3f;
		} else if (state == 23 || state == 25) {
			if (anim == 255) {
				state = 0;
				return;
			}
			if ((anim >>> 6 & 1) != 0) {
				flags |= 1;
			} else {
				flags &= ~1;
			}
			anim &= 0x3f;
		}
		// Passing the current id changes nothing, so callers may set the same animation every tick
		// without restarting it.
		if (anim != animId) {
			animating = false;
			animId = (byte) anim;
			frame = 0;
			frameTimer = 0;
			frameDx = 0;
			frameDy = 0;
			if ((flags & 0x20000) != 0) {
				applyFrameOffset(true);
			}
		}
	}

	private void applyFrameOffset(boolean refresh) {
		// Undoes the previous frame's offset and adds the new one, read from the third and fourth
		// fifths of frameData at the frame's position; flags 1 and 2 negate x and y.
		GameCanvas.queueObjectUpdate(this);
		posX -= frameDx;
		posY -= frameDy;
		int index = animations[animSet].animStart[animId] + frame;
		frameDx = animations[animSet].frameData[(animations[animSet].frameData.length / 5 << 1) + index];
		if ((flags & 1) != 0) {
			frameDx = (short) -frameDx;
		}
		frameDy = animations[animSet].frameData[animations[animSet].frameData.length / 5 * 3 + index];
		if ((flags & 2) != 0) {
			frameDy = (short) -frameDy;
		}
		posX += frameDx;
		posY += frameDy;
	}

	private boolean isAnimDone() {
		// Done means the last frame on the last tick of its duration, or the last frame at all
		// when its duration is 0: with 4 frames of 3 ticks, frame 3 with frameTimer 2.
		if (frame != animations[animSet].frameCount(animId) - 1) {
			return false;
		}
		int duration;
		if ((duration = animations[animSet].frameDuration(animId, frame)) != 0 && frameTimer != duration - 1) {
			return false;
		}
		return true;
	}

	final void draw() {
		// Screen position: world plus camera minus the frame offset already in the position, and
		// 21 pixels down.
		int x = posX + GameCanvas.cameraX - frameDx;
		int y = posY + GameCanvas.cameraY - frameDy + 21;
		// Some action frames of types 23 and 25 draw on fixed renderer layers instead of the
		// actor's own.
		if (state == 23 && stats[0] == 3 && frame == 1) {
			animations[animSet].layer = 3;
		} else if (state == 25 && stats[0] == 7 && frame == 1) {
			animations[animSet].layer = 1;
		} else {
			animations[animSet].layer = layer;
		}
		if (frameTimer >= 0) {
			Renderer renderer = animations[animSet];
			int drawFlags = flags & ~0x10000;
			if (animId >= 0 && frame >= 0) {
				// Five entries per frame here: sprite index, x offset at +2, y offset at +3 and
				// flag bits at +4; the x offset is negated when mirrored and both offsets are
				// skipped under flag 0x20.
				int entry = (renderer.animStart[animId] + frame) * 5;
				int sprite = renderer.frameData[entry] & 0xff;
				if ((drawFlags & 0x20) == 0) {
					if ((drawFlags & 1) != 0) {
						x -= renderer.frameData[entry + 2];
					} else {
						x += renderer.frameData[entry + 2];
					}
					y += renderer.frameData[entry + 3];
				}
				// The frame's low four flag bits are XORed into the actor's flags, with the
				// keep-alive bit removed.
				renderer.draw(sprite, x, y, drawFlags ^ renderer.frameData[entry + 4] & 0xf);
				return;
			}
		} else if (frame >= 0) {
			animations[animSet].draw(frame, x, y, flags & ~0x10000);
		}
	}

	private void handleInput() {
		if (alarmed) {
			frame = 3;
		}
		int keys = GameCanvas.prevKeyState;
		int dir = -1;
		if (GameCanvas.drifting) {
			drift();
		}
		// Direction priority is up, down, left, right when several are held.
		if ((keys & 0x404) != 0) {
			dir = 0;
		} else if ((keys & 0x900) != 0) {
			dir = 1;
		} else if ((keys & 0x1010) != 0) {
			dir = 2;
		} else if ((keys & 0x2040) != 0) {
			dir = 3;
		}
		if (cooldown > 0) {
			cooldown--;
		} else if (dir != -1) {
			// Pressing the current facing starts moving at once; any other direction only turns
			// the player.
			if (facing == dir) {
				setMode(1);
				navigate();
				return;
			}
			facing = dir;
			lastFacing = dir;
			setMode(0);
		}
		// The action key first uses a pickup (state 24) in reach, restoring the counter to 100,
		// then lifts a state 14 object, and otherwise attacks; it is ignored in mode 4 or while
		// alarmed.
		if ((keys & 0x4020) != 0 && aiState != 4 && !alarmed) {
			if (grabbed != null && grabbed.state == 24) {
				GameCanvas.hudFlags |= 2;
				GameCanvas.flashTimer = 6;
				timeLeft = 100;
				grabbed.setAction(1);
				GameCanvas.playSound(2);
				spawn((byte) 15, null, grabbed.posX, grabbed.posY);
				grabbed = null;
				GameCanvas.lockInput(0);
				return;
			}
			if (grabbed != null && grabbed.state == 14) {
				alarmed = true;
				grabbed.setAction(1);
				setMode(10);
				return;
			}
			setMode(6);
		}
	}

	/**
	 * Mode 1 step, run each tick while moving. It blends held perpendicular keys into a diagonal
	 * step and moves when the way is clear; otherwise it tries in order an enemy-tile stop, paths
	 * off 9 or 13 tiles, block push or climb, rope jump, vertical and horizontal level jumps, then
	 * a sideways slide.
	 */
	private void navigate() {
		int keys = GameCanvas.prevKeyState;
		if (GameCanvas.drifting) {
			drift();
		}
		// held gets bit 1 << direction for each direction key down.
		int held = 0;
		if ((keys & 0x404) != 0) {
			held = 1;
		}
		if ((keys & 0x900) != 0) {
			held |= 2;
		}
		if ((keys & 0x1010) != 0) {
			held |= 4;
		}
		if ((keys & 0x2040) != 0) {
			held |= 8;
		}
		// The two directions perpendicular to facing: 0 gives 2 and 3, 1 gives 3 and 2, 2 gives 0
		// and 1, 3 gives 1 and 0.
		int sideA = facing ^ 2;
		int sideB = sideA ^ 1;
		if (Math.abs(posX - ((posX / 8 << 3) + 4)) <= 4 && Math.abs(this.posY - ((this.posY / 8 << 3) + 4)) <= 4) {
			// Each change of the blended side direction re-snaps to the tile centre first, so
			// diagonal motion starts from a centre.
			if ((1 << facing & held) != 0) {
				if ((1 << sideA & held) != 0) {
					if (lastFacing != sideA) {
						moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
					}
					lastFacing = sideA;
				} else if ((1 << sideB & held) != 0) {
					if (lastFacing != sideB) {
						moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
					}
					lastFacing = sideB;
				} else if (!detour) {
					if (lastFacing != facing) {
						moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
					}
					lastFacing = facing;
				}
			} else if ((1 << sideA & held) != 0) {
				moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
				facing = sideA;
				lastFacing = sideA;
			} else {
				if ((1 << sideB & held) == 0) {
					// No forward or side key: the player stops; with the opposite key held it just
					// stands, otherwise handleInput runs again this tick.
					if ((1 << (facing ^ 1) & held) != 0) {
						moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
						setMode(0);
						return;
					}
					moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
					setMode(0);
					handleInput();
					return;
				}
				moveTo((posX / 8 << 3) + 4, (this.posY / 8 << 3) + 4);
				facing = sideB;
				lastFacing = sideB;
			}
		}
		// Straight steps are 4 pixels; blended ones are 3 forward plus 2 sideways, e.g. facing 3
		// with lastFacing 1 gives (3, 2).
		if (lastFacing == facing) {
			moveDx = stepDx[facing] << 2;
			moveDy = stepDy[facing] << 2;
		} else {
			moveDx = stepDx[facing] * 3 + (stepDx[lastFacing] << 1);
			moveDy = stepDy[facing] * 3 + (stepDy[lastFacing] << 1);
		}
		// Probes 4 pixels past the step and, for sideways moves, also the tiles above and below
		// that point; a 14 there stops the free move.
		int aheadX = posX + moveDx + (stepDx[facing] << 2);
		int aheadY = this.posY + moveDy + (stepDy[facing] << 2);
		int below = facing > 1 ? GameCanvas.tileTypeAt(aheadX, aheadY + 8) : 0;
		int above = facing > 1 ? GameCanvas.tileTypeAt(aheadX, aheadY - 8) : 0;
		if (isWalkable(aheadX, aheadY) && isWalkable(aheadX - (stepDx[facing] << 2), aheadY - (stepDy[facing] << 2)) && below != 14 && above != 14) {
			detour = false;
			moveTo(aheadX - (stepDx[facing] << 2), aheadY - (stepDy[facing] << 2));
			return;
		}
		int aheadTile;
		// A tile claimed by an enemy ahead stops movement for this tick.
		if ((aheadTile = GameCanvas.tileTypeAt(aheadX, aheadY)) == 10) {
			return;
		}
		// Standing on a 9 or 13 tile: the scans climb in 8-pixel steps until the tile is neither 9
		// nor 13, and the landing is set 16 pixels below that point.
		if (isHazard(this.tileCode)) {
			if (isHazard(aheadTile)) {
				int nearTile = GameCanvas.tileTypeAt(posX + stepDx[facing] * 24, this.posY - 24);
				int farTile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 3 << 2), this.posY - 24);
				if (isHazard(nearTile) && !isHazard(farTile)) {
					int y = this.posY;
					for (; isHazard(nearTile); nearTile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), y)) {
						y -= 8;
					}
					pathX = posX + (stepDx[facing] << 4);
					pathY = y + 16;
					setMode(7);
					return;
				}
				if (this.tileCode == 13) {
					moveTo(aheadX - (stepDx[facing] << 2), aheadY - (stepDy[facing] << 2));
					return;
				}
				moveTo(aheadX - (stepDx[facing] << 2), this.posY);
				return;
			}
			if (aheadTile == 12) {
				moveTo(posX, this.posY);
				return;
			}
			if ((1 << facing & 1) != 0) {
				if (isWalkable(aheadX - (stepDx[facing] << 2), this.posY)) {
					moveTo(aheadX - (stepDx[facing] << 2), this.posY);
					return;
				}
				moveTo(posX, this.posY);
				return;
			}
			pathX = posX + stepDx[facing] * 24;
			pathY = this.posY;
			int tile;
			if ((tile = GameCanvas.tileTypeAt(pathX, pathY)) > 8) {
				if (isHazard(tile) && pathX != posX) {
					int y = this.posY;
					for (; isHazard(tile); tile = GameCanvas.tileTypeAt(pathX, y)) {
						y -= 8;
					}
					pathY = y + 16;
					setMode(7);
					return;
				}
				pathX = posX + stepDx[facing] * 24;
				pathY = this.posY - 16;
				int upperTile;
				if ((upperTile = GameCanvas.tileTypeAt(pathX, pathY)) > 8) {
					if (isHazard(upperTile) && pathX != posX) {
						int y = this.posY;
						for (; isHazard(upperTile); upperTile = GameCanvas.tileTypeAt(pathX, y)) {
							y -= 8;
						}
						pathY = y + 16;
						setMode(7);
						return;
					}
					pathY = this.posY + 16;
					int lowerTile;
					if ((lowerTile = GameCanvas.tileTypeAt(pathX, pathY)) > 8) {
						if (isHazard(lowerTile) && pathX != posX) {
							int y = this.posY + 16;
							for (; isHazard(lowerTile); lowerTile = GameCanvas.tileTypeAt(pathX, y)) {
								y -= 8;
							}
							pathY = y + 16;
							setMode(7);
							return;
						}
						return;
					}
				}
			}
			setMode(7);
			return;
		}
		// A 14 ahead, or above or below a sideways move, may be a block: grab it if canGrab
		// allows, or climb onto it when the tile beyond is exactly 2 above or below the player's
		// type.
		if (aheadTile == 14 || below == 14 || above == 14) {
			Actor block = null;
			if (aheadTile == 14) {
				block = findBlockAt(aheadX, aheadY);
			} else if (below == 14 && GameCanvas.tileTypeAt(posX, this.posY + 8) != 14) {
				block = findBlockAt(aheadX, aheadY + 8);
			} else if (above == 14 && GameCanvas.tileTypeAt(posX, this.posY - 8) != 14) {
				block = findBlockAt(aheadX, aheadY - 8);
			}
			if (block != null) {
				if (block.canGrab()) {
					grabbed = block;
					setMode(3);
					// Push keys: the facing's mask plus its opposite's.
					grabMask = faceMask[facing] | faceMask[facing ^ 1];
					GameCanvas.setTileType(grabbed.posX - 8, grabbed.posY, grabbed.stats[6]);
					GameCanvas.setTileType(grabbed.posX, grabbed.posY, grabbed.stats[7]);
					GameCanvas.setTileType(grabbed.posX + 8, grabbed.posY, grabbed.stats[8]);
					player.setMode(3);
					return;
				}
				boolean climb;
				if (block.stats[0] == 0 && block.stats[4] != 0) {
					if (facing != 2 && facing != 3 && facing != 0) {
						int tile = GameCanvas.tileTypeAt(player.posX, block.posY + 8);
						pathX = player.posX;
						pathY = block.posY + 8;
						climb = tile == player.tileCode - 2;
					} else {
						int tile = GameCanvas.tileTypeAt(block.posX, block.posY - 16);
						pathX = block.posX;
						pathY = block.posY - 16;
						climb = tile == player.tileCode + 2;
					}
				} else {
					climb = false;
				}
				if (climb) {
					setMode(7);
					return;
				}
			}
			if (isWalkable(aheadX, aheadY)) {
				detour = false;
				moveTo(aheadX - (stepDx[facing] << 2), aheadY - (stepDy[facing] << 2));
				return;
			}
			if (aheadTile == 14) {
				return;
			}
		}
		// Tile 11: use the state 20 actor there, or else the nearest active one with a
		// non-negative link within ±32 by ±16 pixels, and jump to it with its link as targetId.
		if (aheadTile == 11) {
			Actor rope;
			if ((rope = GameCanvas.findObject(aheadX, aheadY, 20)) == null) {
				int best = Integer.MAX_VALUE;
				int firstCell = GameCanvas.gridCellIndex(aheadX - 32, aheadY - 16);
				int lastCell = GameCanvas.gridCellIndex(aheadX + 32, aheadY + 16);
				if (firstCell < 0) {
					firstCell = 0;
				}
				// lastCell is exclusive, hence the increment before clamping to gridCellCount.
				lastCell++;
				if (lastCell > GameCanvas.gridCellCount) {
					lastCell = GameCanvas.gridCellCount;
				}
				for (int cell = firstCell; cell < lastCell; cell++) {
					for (Actor other = GameCanvas.gridCells[cell]; other != null; other = other.next) {
						if (other.state == 20 && other.active && other.stats[1] >= 0) {
							int dx = other.posX - aheadX;
							int dy = other.posY - aheadY;
							int distSq;
							if ((distSq = dx * dx + dy * dy) < best) {
								best = distSq;
								rope = other;
							}
						}
					}
				}
			}
			if (rope == null) {
				moveTo(aheadX - (stepDx[facing] << 2), aheadY - (stepDy[facing] << 2));
				return;
			}
			targetId = rope.stats[1];
			pathX = rope.posX;
			// 26 pixels below the rope point; mode 7's finish lifts the player by 26 again.
			pathY = rope.posY - 15 + 26;
			setMode(7);
			return;
		}
		if ((1 << facing & 1) != 0 || (1 << facing & 2) != 0) {
			if ((1 << facing & 1) != 0) {
				// Facing up: scans up to 3 tiles above for a tile exactly 2 above the current
				// type, passing over 15 tiles; the last, highest match wins.
				int y = this.posY;
				int stepY = -1;
				int count = 0;
				do {
					y -= 8;
					int tile;
					if ((tile = GameCanvas.tileTypeAt(posX, y)) >= 0 && tile <= 8) {
						if (tile - this.tileCode == 2) {
							stepY = y;
						}
					} else if (tile != 15) {
						break;
					}
				} while (++count < 3);
				if (stepY != -1) {
					pathX = posX;
					pathY = stepY;
					setMode(7);
					return;
				}
			} else if ((1 << facing & 2) != 0) {
				// Facing down: passes over 15 and 14 tiles to a tile exactly 2 below the current
				// type.
				int y = this.posY + 8;
				int tile;
				for (tile = GameCanvas.tileTypeAt(posX, y); tile == 15 || tile == 14; tile = GameCanvas.tileTypeAt(posX, y)) {
					y += 8;
				}
				if (tile >= 0 && tile <= 8 && tile - this.tileCode == -2) {
					pathX = posX;
					pathY = y;
					setMode(7);
					return;
				}
			}
		}
		if ((1 << facing & 4) != 0 || (1 << facing & 8) != 0) {
			// Facing sideways: a 9 or 13 tile 24 pixels ahead leads to a jump above it; otherwise
			// a tile 16 ahead on the same row and 2 lower, 16 up and 2 higher, or 16 down and 2
			// lower (or a 9 or 13 there) is jumped to.
			if (isHazard(GameCanvas.tileTypeAt(posX + stepDx[facing] * 24, this.posY))) {
				int y = this.posY;
				do {
					y -= 8;
				} while (isHazard(GameCanvas.tileTypeAt(posX + stepDx[facing] * 24, y)));
				if (isHazard(GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), this.posY))) {
					pathX = posX + (stepDx[facing] << 4);
				} else {
					pathX = posX + stepDx[facing] * 24;
				}
				pathY = y + 16;
				setMode(7);
				return;
			}
			int levelTile;
			if ((levelTile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), this.posY)) >= 0 && levelTile <= 8 && levelTile - this.tileCode == -2) {
				pathX = posX + (stepDx[facing] << 4);
				pathY = this.posY;
				setMode(7);
				return;
			}
			int upperTile;
			if ((upperTile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), this.posY - 16)) >= 0 && upperTile <= 8 && upperTile - this.tileCode == 2 || isHazard(upperTile)) {
				pathX = posX + (stepDx[facing] << 4);
				pathY = this.posY - 16;
				setMode(7);
				return;
			}
			int lowerTile;
			if ((lowerTile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), this.posY + 16)) >= 0 && lowerTile <= 8 && lowerTile - this.tileCode == -2 || isHazard(lowerTile)) {
				pathX = posX + (stepDx[facing] << 4);
				pathY = this.posY + 16;
				setMode(7);
				return;
			}
		}
		// Last resort: if the diagonal toward a side and the side cell itself are clear, slide 2
		// pixels toward it, trying sideA then sideB; otherwise stay put.
		detour = true;
		moveDx = (stepDx[facing] << 3) + (stepDx[sideA] << 3);
		moveDy = (stepDy[facing] << 3) + (stepDy[sideA] << 3);
		if (isWalkable(posX + moveDx, this.posY + moveDy) && isWalkable(posX + (stepDx[sideA] << 3), this.posY + (stepDy[sideA] << 3))) {
			moveTo(posX + (stepDx[sideA] << 1), this.posY + (stepDy[sideA] << 1));
			return;
		}
		moveDx = (stepDx[facing] << 3) + (stepDx[sideB] << 3);
		moveDy = (stepDy[facing] << 3) + (stepDy[sideB] << 3);
		if (isWalkable(posX + moveDx, this.posY + moveDy) && isWalkable(posX + (stepDx[sideB] << 3), this.posY + (stepDy[sideB] << 3))) {
			moveTo(posX + (stepDx[sideB] << 1), this.posY + (stepDy[sideB] << 1));
			return;
		}
		moveTo(posX, this.posY);
	}

	private void hit(int attackerX, int attackerY, int damage) {
		// Ignored in modes 9 and 4. Damage drains timeLeft; a survivor not in mode 3 or 7 recoils
		// and is pushed away from the attacker.
		if (aiState != 9 && aiState != 4) {
			timeLeft -= damage;
			GameCanvas.flashTimer = 6;
			GameCanvas.playSound(6);
			if (timeLeft <= 0) {
				timeLeft = 0;
				setMode(4);
			} else if (aiState != 3 && aiState != 7) {
				setMode(9);
				player.approach(8, attackerX, attackerY);
			}

			GameCanvas.hitCount++;
		}
	}

	final void setMode(int mode) {
		// Switches the player mode and picks its animation as a base id plus dirSlot[facing];
		// modes with no animation keep the current one.
		int oldMode = aiState;
		aiState = mode;
		int animId = -1;
		switch (mode) {
			case 0:
				// Drifting shows 35 or 34 by drift direction regardless of facing.
				if (!GameCanvas.drifting) {
					animId = (alarmed ? 18 : 0) + dirSlot[facing];
				} else if (GameCanvas.driftDirection == 0) {
					animId = 35;
				} else {
					animId = 34;
				}
				break;
			case 1:
				if (!GameCanvas.drifting) {
					animId = (alarmed ? 21 : 3) + dirSlot[facing];
				} else if (GameCanvas.driftDirection == 0) {
					animId = 35;
				} else {
					animId = 34;
				}
				break;
			case 2:
				animId = 9 + dirSlot[facing];
				break;
			case 3:
				if (grabbed != null) {
					animId = 9 + dirSlot[facing];
				}
				break;
			case 4:
				// Only the first entry into mode 4 plays the sound, zeroes the counter and sets
				// HUD bit 2.
				if (oldMode != 4) {
					GameCanvas.playSound(6);
					animId = 24;
					timeLeft = 0;
					GameCanvas.hudFlags |= 2;
				}
				break;
			case 6:
				animId = 27 + dirSlot[facing];
				break;
			case 7:
				animId = 6 + dirSlot[facing];
				moveDx = pathX - posX;
				moveDy = pathY - posY;
				break;
			case 8:
				animId = 26;
				break;
			case 9:
				// A hit during a push drops the block: it snaps to its tile and goes to action 4.
				if (oldMode == 3) {
					grabbed.moveTo((grabbed.posX / 8 << 3) + 4, (grabbed.posY / 8 << 3) + 4);
					grabbed.setAction(4);
				}

				animId = 12 + dirSlot[facing];
				break;
			case 10:
				animId = 18 + dirSlot[facing];
				break;
			default:
				break;
		}

		if (animId != -1) {
			setAnim(animId);
		}

	}

	// Pushes this actor one step away from the given point.
	private void approach(int speed, int targetX, int targetY) {
		// Every actor but the player plays sound 3 when pushed.
		if (this != player) {
			GameCanvas.playSound(3);
		}

		int newX = this.posX;
		int newY = this.posY;
		int diffX = this.posX - targetX;
		int diffY = this.posY - targetY;
		int dist;
		// Steps 8 pixels straight away from the point: from (0, 0), position (10, 0) gives dist 10
		// and moves +8 in x. At zero distance it moves 1 pixel along one axis. If blocked it tries
		// the y part alone, then the x part alone.
		if ((dist = (int) GameCanvas.isqrt((long) (diffX * diffX + diffY * diffY))) == 0) {
			if (Math.abs(diffX) >= Math.abs(diffY)) {
				newX -= diffX << 3 > 0 ? -1 : 1;
			} else {
				newY -= diffY << 3 > 0 ? -1 : 1;
			}
		} else {
			newX += (diffX << 3) / dist;
			newY += (diffY << 3) / dist;
		}

		if (this.isWalkable(newX, newY)) {
			this.moveTo(newX, newY);
		} else if (this.isWalkable(this.posX, newY)) {
			this.moveTo(this.posX, newY);
		} else if (this.isWalkable(newX, this.posY)) {
			this.moveTo(newX, this.posY);
		}

		// A recoiling player is turned to face along the push, away from the point; mode 9's end
		// flips it back.
		if (this == player && aiState == 9) {
			diffX = this.posX - targetX;
			diffY = this.posY - targetY;
			if (Math.abs(diffX) >= Math.abs(diffY)) {
				facing = diffX > 0 ? 3 : 2;
			} else {
				facing = diffY > 0 ? 1 : 0;
			}
		}

		this.moveTo(this.posX, this.posY);
	}

	private void drift() {
		// Shifts the player 4 pixels vertically, up for direction 0.
		int offset;
		if (GameCanvas.driftDirection == 0) {
			offset = -4;
		} else {
			offset = 4;
		}
		moveTo(posX, posY + offset);
	}

	private static boolean isHazard(int tile) {
		// True only for tile types 9 and 13, the two values paintTrail writes.
		if (tile != 9 && tile != 13) {
			return false;
		}
		return true;
	}

	private static Actor findBlockAt(int tileX, int tileY) {
		// Blocks span three 14 tiles; this finds the centre column. Facing vertically it checks
		// the tiles 8 and 16 to the right: if +8 is not 14 the hit tile was the right edge (centre
		// -8), if +16 is not 14 it was the centre, else the left edge (centre +8). Facing sideways
		// the centre is one tile further along.
		int x = tileX;
		int y = tileY;
		switch (facing) {
			case 0:
			case 1:
				if (GameCanvas.tileTypeAt(x = tileX + 8, y) != 14) {
					x = tileX - 8;
					break;
				}
				x += 8;
				if (GameCanvas.tileTypeAt(x, tileY) != 14) {
					x = tileX;
					break;
				}
				x -= 8;
				break;
			case 2:
			case 3:
				x += stepDx[facing] << 3;
				break;
			default:
				break;
		}
		// Returns the first state 3 actor in the centre's grid cell.
		if (GameCanvas.tileTypeAt(x, y) == 14) {
			int cell = GameCanvas.gridCellIndex(x, y);
			for (Actor other = GameCanvas.gridCells[cell]; other != null; other = other.next) {
				if (other.state == 3) {
					return other;
				}
			}
		}
		return null;
	}

	private boolean canGrab() {
		// Only an idle block (action 0, stats[4] not 1) pushed in its allowed direction stats[5]
		// can move.
		if (stats[0] == 0 && stats[4] != 1) {
			if (stats[5] != facing) {
				return false;
			}
			int tile;
			// Checks the tile the block would move onto: the next row for vertical pushes, 16
			// pixels past the centre for sideways ones, which also fail when the tile behind the
			// block is 15.
			if (facing != 2 && facing != 3) {
				tile = GameCanvas.tileTypeAt(posX, posY + (stepDy[facing] << 3));
			} else {
				if (GameCanvas.tileTypeAt(posX - (stepDx[facing] << 3), posY) == 15) {
					return false;
				}
				tile = GameCanvas.tileTypeAt(posX + (stepDx[facing] << 4), posY);
			}
			// A 15 when pushing up, a 12, or a type 0..8 tile more than 1 above the block's type
			// raises the block in place instead: it stacks rows, removes a state 2 object beside
			// it and refuses the push.
			if (tile == 15 && facing == 0 || tile == 12 || tile <= 8 && tile - stats[7] > 1) {
				stats[4] = 1;
				drawLayer = 0;
				GameCanvas.fillTileRow(posX, posY - 8, 3, 14);
				GameCanvas.fillTileRow(posX, posY - 16, 3, stats[7] + 2);
				GameCanvas.fillTileRow(posX, posY - 24, 3, stats[7] + 2);
				Actor plate;
				if ((plate = GameCanvas.findObject(posX + 8, posY, 2)) != null) {
					plate.state = 0;
				}
				return false;
			}
			// Otherwise the way must be 15, or the block's left tile type with the player standing
			// on that type too.
			if (tile != 15 && (tile != stats[6] || player.tileCode != stats[6])) {
				return false;
			}
			return true;
		}
		return false;
	}

	private void release() {
		// A block in action 1 with a partner (stats[2]) restores the partner's old tiles, hands it
		// its own saved ones and sets it falling, then restores its own three tiles.
		if (stats[0] == 1) {
			if (stats[2] > 0) {
				Actor linked = GameCanvas.findObjectById(stats[2]);
				GameCanvas.setTileType(linked.posX - 8, linked.posY, linked.stats[6]);
				GameCanvas.setTileType(linked.posX, linked.posY, linked.stats[7]);
				GameCanvas.setTileType(linked.posX + 8, linked.posY, linked.stats[8]);
				linked.stats[6] = stats[6];
				linked.stats[7] = stats[7];
				linked.stats[8] = stats[8];
				linked.setAction(3);
				linked.setAnim(6);
			}
			GameCanvas.setTileType(posX - 8, posY, stats[6]);
			GameCanvas.setTileType(posX, posY, stats[7]);
			GameCanvas.setTileType(posX + 8, posY, stats[8]);
		} else if (stats[4] == 1) {
			// A raised block clears its four rows back to its base type.
			GameCanvas.fillTileRow(posX, posY, 3, stats[7]);
			GameCanvas.fillTileRow(posX, posY - 8, 3, stats[7]);
			GameCanvas.fillTileRow(posX, posY - 16, 3, stats[7]);
			GameCanvas.fillTileRow(posX, posY - 24, 3, stats[7]);
		}
		// Action 2 removes it on the next update; a type 16 effect marks the spot.
		setAction(2);
		spawn((byte) 16, null, posX, posY);
	}

	private void paintTrail() {
		// Writes type 13 (stats[4] == 0) or 9 over the three columns centred on the position, from
		// its row downward for 3 rows, or 4 for a raised object in action 3; indices outside
		// 0..mapCellCount - 1 are skipped.
		int base = GameCanvas.tileIndexAt(posX, posY);
		int rowOffset = 0;
		int rows;
		if (stats[4] == 1 && stats[0] == 3) {
			rows = 4;
		} else {
			rows = 3;
		}
		for (int row = 0; row < rows; row++) {
			int offset = -1;
			for (int col = 0; col < 3; col++) {
				if (base + offset + rowOffset >= 0 && base + offset + rowOffset < GameCanvas.mapCellCount) {
					if (stats[4] == 0) {
						GameCanvas.setTileNibble(base + offset + rowOffset, 13);
					} else {
						GameCanvas.setTileNibble(base + offset + rowOffset, 9);
					}
				}
				offset++;
			}
			rowOffset += GameCanvas.mapWidth;
		}
	}

	private int pickAnim() {
		// Facing comes from stats[6]; the table covers five actions of four facings.
		return animIndexTable[(stats[0] << 2) + stats[6]];
	}

	static boolean overlaps(int[] first, int[] second) {
		// Boxes are {left, top, right, bottom} with inclusive edges, so touching boxes overlap.
		if (first[0] > second[2]) {
			return false;
		}
		if (first[2] < second[0]) {
			return false;
		}
		if (first[1] > second[3]) {
			return false;
		}
		if (first[3] < second[1]) {
			return false;
		}
		return true;
	}

	static boolean contains(int x, int y, int[] box) {
		// Inclusive on all four sides.
		if (x < box[0]) {
			return false;
		}
		if (x > box[2]) {
			return false;
		}
		if (y < box[1]) {
			return false;
		}
		if (y > box[3]) {
			return false;
		}
		return true;
	}

	// Walks a Bresenham line to the player and checks every tile on the way.
	private boolean hasLineOfSight(int range) {
		// A player in mode 8 cannot be seen; beyond 64 pixels (4096 = 64²) nothing is traced.
		if (aiState == 8) {
			return false;
		}
		short targetX = player.posX;
		short targetY = player.posY;
		int stepX = 0;
		int stepY = 0;
		int x = posX;
		int y = this.posY;
		int dx = targetX - posX;
		int dy = targetY - this.posY;
		if (dx * dx + dy * dy > 4096) {
			return false;
		}
		if (dx >= 0) {
			stepX = 1;
		}
		if (dx < 0) {
			stepX = -1;
			dx = Math.abs(dx);
		}
		if (dy >= 0) {
			stepY = 1;
		}
		if (dy < 0) {
			stepY = -1;
			dy = Math.abs(dy);
		}
		int dx2 = dx << 1;
		int dy2 = dy << 1;
		int targetCol = targetX / 8;
		int targetRow = targetY / 8;
		int lastCol = -1;
		int lastRow = -1;
		// Steps one pixel along the longer axis and moves the other when the error term allows,
		// calling isWalkable only when the tile changes; the player's own tile is exempt.
		if (dx > dy) {
			int error = dy2 - dx;
			int row = y / 8;
			for (int n = 0; n <= dx; n++) {
				if (error >= 0) {
					error -= dx2;
					row = (y += stepY) / 8;
				}
				error += dy2;
				int col = (x += stepX) / 8;
				if (lastCol != col || lastRow != row) {
					lastCol = col;
					lastRow = row;
					if ((col != targetCol || row != targetRow) && !isWalkable(x, y)) {
						return false;
					}
				}
			}
		} else {
			int error = dx2 - dy;
			int col = x / 8;
			for (int n = 0; n <= dy; n++) {
				if (error >= 0) {
					error -= dy2;
					col = (x += stepX) / 8;
				}
				error += dx2;
				int row = (y += stepY) / 8;
				if (lastCol != col || lastRow != row) {
					lastCol = col;
					lastRow = row;
					if ((col != targetCol || row != targetRow) && !isWalkable(x, y)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private int pickStepAnim() {
		// Facing comes from stats[7]; the table covers six actions of four facings.
		return stepAnimTable[(stats[0] << 2) + stats[7]];
	}

	/**
	 * Builds an actor with animation set 17 and id -1, initialises it and adds it, in the order
	 * the class requires.
	 */
	private static Actor spawn(byte type, int[] data, int x, int y) {
		Actor actor;
		(actor = new Actor(type, data, 17, x, y, -1)).init();
		GameCanvas.addObject(actor);
		return actor;
	}

	private int pickIdleAnim() {
		// Action 9 has no animation; otherwise facing stats[9] indexes nine actions of four
		// facings.
		if (stats[0] == 9) {
			return -1;
		}
		return idleAnimTable[(stats[0] << 2) + stats[9]];
	}

	private void chase(int dx, int dy) {
		// Moves 3 pixels along the larger axis and a proportional share along the other: dx = 30,
		// dy = 10 gives (3, 1). Equal axes move 3 on both.
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int side = -1;
		int dir;
		int moveX;
		int moveY;
		if (absX > absY) {
			dir = dx < 0 ? 2 : 3;
			side = dy < 0 ? 0 : 1;
			moveX = 3;
			moveY = absY * 3 / absX;
		} else if (absX < absY) {
			dir = dy < 0 ? 0 : 1;
			side = dx < 0 ? 2 : 3;
			moveX = absX * 3 / absY;
			moveY = 3;
		} else {
			dir = dy < 0 ? 0 : 1;
			moveX = 3;
			moveY = 3;
		}
		if (dx < 0) {
			moveX = -1 * moveX;
		}
		if (dy < 0) {
			moveY = -1 * moveY;
		}
		int newX = posX + moveX;
		int newY = posY + moveY;
		if (isWalkable(newX, newY)) {
			moveTo(newX, newY);
		} else if (side != -1) {
			int sideX = posX + stepDx[side] * 3;
			int sideY = posY + stepDy[side] * 3;
			if (isWalkable(sideX, sideY)) {
				moveTo(sideX, sideY);
			}
		}
		// Updates facing stats[7] and, while in action 1, its walk animation.
		if (dir != -1 && dir != stats[7]) {
			stats[7] = (short) dir;
			if (stats[0] == 1) {
				setAnim(3 + dirSlot[stats[7]]);
			}
		}
	}

	static {
		// Tables indexed by facing: 0 is -y, 1 is +y, 2 is -x, 3 is +x.
		dirSlot = new int[] { 0, 2, 1, 1 };
		stepDx = new byte[] { 0, 0, -1, 1 };
		stepDy = new byte[] { -1, 1, 0, 0 };
		faceMask = new int[] { 1028, 2304, 4112, 8256 };
		animIndexTable = new byte[] { 0, 2, 65, 1, 3, 5, 68, 4, 6, 8, 71, 7, 11, 9, 10, 74, 12, 12, 12, 12 };
		stepAnimTable = new byte[] { 0, 2, 65, 1, 6, 8, 71, 7, 12, 14, 77, 13, 5, 3, 4, 68, 5, 3, 4, 68, 9, 11, 74, 10 };
		idleAnimTable = new byte[] { 0, 2, 65, 1, 3, 5, 68, 4, 6, 8, 71, 7, -1, -1, -1, -1, -1, -1, -1, -1, 9, 11, 74, 10, 12, 14, 77, 13, 17, 15, 16, 80, -1, -1, -1, -1 };
	}
}
