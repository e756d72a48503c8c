/*
 * Runs a 176x208 pixel game as a state machine keyed on gameState: step advances one tick of
 * logic, paint draws the matching screen, and handleEvent routes mapped keys, while changeState
 * sets each state up. Entering state 6 loads images and sound a little per tick and then switches
 * to nextState; loadLevel rebuilds a level from resource files through loadData and loadMap.
 * During play, updateObjects and cullObjects stream map objects in and out of the display lists as
 * the camera moves along the map's scroll axis. Cutscene stages replay camera moves, hero routes
 * and timed dialogs read by loadTimeline. Two settings bytes persist in a record store.
 */
package quaretia;

import com.pellevel.game.Camera2D;
import com.pellevel.game.Control;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;
import com.pellevel.game.Senery;
import com.pellevel.game.TiledImageLayer;
import com.pellevel.util.TextResource;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Nearly all state is static, so the static loaders and painters share it with the instance;
 * instance fields carry per-screen values such as the menu choice, loading progress and cutscene
 * cursors.
 */
public final class LegendGame extends Game {
	public static int[][] tileData;
	/**
	 * Looked up by the 7-bit image field of map data: bits 8 to 15 of an entry select the sprites
	 * slot, and bits 0 to 7 give the TiledImageLayer argument or ColorBox cell. Entry h is h << 8,
	 * meaning slot h with argument 0, and the 77 entries match the 77 sprites slots.
	 */
	public static final int[] tileOffsets = { 0x0, 0x100, 0x200, 0x300, 0x400, 0x500,
			0x600, 0x700, 0x800, 0x900, 0xa00, 0xb00, 0xc00, 0xd00, 0xe00,
			0xf00, 0x1000, 0x1100, 0x1200, 0x1300, 0x1400, 0x1500, 0x1600,
			0x1700, 0x1800, 0x1900, 0x1a00, 0x1b00, 0x1c00, 0x1d00, 0x1e00,
			0x1f00, 0x2000, 0x2100, 0x2200, 0x2300, 0x2400, 0x2500, 0x2600,
			0x2700, 0x2800, 0x2900, 0x2a00, 0x2b00, 0x2c00, 0x2d00, 0x2e00,
			0x2f00, 0x3000, 0x3100, 0x3200, 0x3300, 0x3400, 0x3500, 0x3600,
			0x3700, 0x3800, 0x3900, 0x3a00, 0x3b00, 0x3c00, 0x3d00, 0x3e00,
			0x3f00, 0x4000, 0x4100, 0x4200, 0x4300, 0x4400, 0x4500, 0x4600,
			0x4700, 0x4800, 0x4900, 0x4a00, 0x4b00, 0x4c00 };
	/**
	 * Indexed by image number 0 to 76; updateLoading fills only the slots listed for the screen
	 * being loaded, so the other slots stay null.
	 */
	public static Object[] sprites;
	/**
	 * Mapped key codes passed to setKeyMap. handleEvent treats 2 and 5 as previous and next, 1 and
	 * 6 as page keys, 8 and 100 as confirm, 101 as the pause or back key, and 10 to 12 as picking
	 * hero 0 to 2.
	 */
	public static final int[] actionKeys = { 2, 5, 1, 6, 8, 10, 11, 12, 100, 101 };
	/**
	 * Row 0 loops four cues lasting 23, 6, 1 and 3 ticks, so hero 0 repeats a 33-tick pattern;
	 * rows 1 and 2 each hold a single cue, which is applied again every 50 ticks.
	 */
	public static final int[][] heroCues = { { 0x17, 0x1, 0x1, 0x6, 0x4, 0x0, 0x1,
			0x1, 0x0, 0x3, 0x4, 0x0 }, { 0x32, 0x1, 0x1 }, { 0x32, 0x1, 0x1 }, };
	/**
	 * Loaded once in init; code reaches entries by fixed index, such as 44 for the scrolling text
	 * and 28 onward for cutscene dialogs.
	 */
	public static String[] strings;
	/**
	 * Row n belongs to animSequences row n and lists enemyFrames cells; an effect's frame field
	 * indexes into its row, and row 7 also supplies the marker drawn over landed timed spawns.
	 */
	public static final int[][] animFrames = { { 0, 1 }, { 2, 3 }, { 4, 6 },
			{ 4, 6 }, { 5, 6 }, { 7, 8 }, { 9, 10 }, { 11 }, { 12, 13 } };
	/**
	 * Five zones of five ints: x, y, width, height and a packed word in which bits 24 and up give
	 * the direction, bits 16 to 23 the speed and bits 0 to 7 the scroll phase. loadMap fills a
	 * zone from each kind-24 collision record, and bit n of activeZones turns zone n on.
	 */
	public static int[] clipRects;
	/**
	 * Six ints per streamed object: x, y, width, height, data and type, in map file order.
	 */
	public static int[] objectList;
	/**
	 * Ten shorts from the map header, read as five x, y pairs of hero start positions.
	 */
	public static int[] levelOffsets = new int[10];
	/**
	 * Pairs of objectList offset and far edge, kept in descending edge order by sortObjectIndex.
	 */
	public static int[] sortedIndex;
	/**
	 * Five ints per collision record: x, y, width, height, then either the record's kind byte or,
	 * for kind 24, an extra word read from the file.
	 */
	public static int[] collisionList;
	/**
	 * Each row starts with the effect's length in ticks, followed by groups of four: a tick
	 * threshold, an animFrames column (-1 hides the effect), and x and y draw offsets.
	 */
	public static final int[][] animSequences = { { 5, 3, -1, 0, 0, 1, 0, -9,
			17, 0, 1, -9, 8 }, { 3, 1, 0, -9, 0, 0, 1, -9, 0 },
			{ 12, 11, -1, 0, 0, 10, 0, 0, -5, 9, 0, -10, -5, 7, 1, -15, -5, 5,
					-1, 0, 0, 3, 0, 0, -5, 2, 0, -10, -5, 0, 1, -15, -5 },
			{ 12, 11, -1, 0, 0, 10, 0, 14, -5, 9, 0, 24, -5, 7, 1, 19, -5, 5,
					-1, 0, 0, 3, 0, 14, -5, 2, 0, 24, -5, 0, 1, 19, -5 },
			{ 3, 1, 0, -20, 0, 0, 1, -20, 0 }, { 3, 1, 0, -20, 0, 0, 1, -20, 0 },
			{ 3, 1, 0, 25, 0, 0, 1, 25, 0 }, { 3000, 1500, 0, 0, 0, 0, -1, 0, 0, },
			{ 3, 1, 0, 0, 0, 0, 1, -8, 1, }, };
	// each effect slot: x, y, sequence, ticks left, frame, offset x, offset y
	public static int[] effects = new int[56];
	public int[] dialogTimings;
	/**
	 * Four routes, one for each hero plus one for the extra sprite; each is a list of five-int
	 * steps: duration in frames, x speed, y speed, and two values whose sum is the action to
	 * start.
	 */
	public int[][] routeSteps;
	/**
	 * Starts with the camera's x and y for the stage, followed by groups of four: start frame, end
	 * frame, and the x and y the camera moves per tick in between.
	 */
	public int[] eventTimes;
	/**
	 * Start and end index pairs from wrapText for the text page screens; twenty ints make a
	 * ten-line page.
	 */
	public static int[] textBreaks;
	/**
	 * Five ints per entry: level number, x, y, item kind, and a flag that must be 0 for loadLevel
	 * to spawn the item.
	 */
	public static int[] mapTiles;
	/**
	 * Five slots of four ints: start frame (0 marks a free slot), x, y and tileSet cell.
	 */
	public static int[] timedSpawns;
	public static int[][] objectBuffer;
	/**
	 * One list per event: element 0 holds the mask of allowed heroes, and each later long packs an
	 * icon that paintEvents decodes.
	 */
	public static long[][] mapEvents;
	public static int[] unlockedFlags = new int[24];
	public static int[] pageBreaks;
	/**
	 * Marks dialogs from index 17 up that have been paged through, at dialog number minus 17;
	 * loadLevel replaces the array.
	 */
	public static int[] seenFlags = new int[24];
	/**
	 * Always three heroes; several setup methods replace them with new Player2 objects.
	 */
	public static Player2[] heroes;
	/**
	 * Extra actor drawn from ts.png and built by initActors for cutscenes, the retry screen and
	 * the clear screen. updateLoading sets it to null, so it exists only after one of those
	 * setups.
	 */
	public com.pellevel.game.Actor player;
	public static boolean initialized = false;
	/**
	 * Set once the retry choice is confirmed; it blocks further retry input until step reloads the
	 * level.
	 */
	public boolean transitioning;
	/**
	 * Set once the first load finishes. From then on updateLoading only rebuilds the level, and
	 * paint no longer draws the loading bar.
	 */
	public boolean loaded;
	public static boolean firstRun = true;
	public static boolean suspended = false;
	public static boolean soundOn = true;
	public static boolean mapLoaded = false;
	/**
	 * Painted behind everything at a quarter of the camera offset; loadMap fills it from entries
	 * of kind 100 to 109.
	 */
	public static Control backgroundLayer;
	/**
	 * step casts every child to Enemy, so only Enemy instances may be added here.
	 */
	public static Control bulletList;
	public static Control overlayLayer;
	public static Control particleLayer;
	public static Control actorLayer;
	/**
	 * Holds itemLayer, actorLayer, bulletList and particleLayer in that order; paintWorld draws
	 * the four children in index order.
	 */
	public static Control entityList;
	public static Control itemLayer;
	public static Camera2D camera;
	public static int mapHeight;
	public static int mapWidth;
	/**
	 * Three frames of four shorts for the bb.png set. The menu code uses entry 2 as frame 0's
	 * width to center it: (176 - 74) / 2 = 51.
	 */
	public static final short[] sheetFrames = { 0, 0, 74, 25, 74, 0, 16, 12,
			74, 12, 16, 12 };
	/**
	 * Four groups of four shorts, matching the frame count 4 passed with it in loadAssets.
	 */
	public static final short[] digitFrames = { 0, 9, 33, 26, 6, 0, 2, 2, 11,
			0, 5, 4, 18, 0, 10, 9, };
	/**
	 * Fourteen groups of four shorts, matching the frame count 14 passed with it in loadAssets.
	 */
	public static final short[] tileFrames = { 0, 0, 49, 16, 49, 0, 48, 17, 0,
			16, 13, 17, 13, 16, 20, 17, 33, 18, 14, 15, 50, 23, 16, 15, 68, 17,
			27, 27, 0, 35, 21, 15, 21, 35, 17, 15, 0, 50, 21, 15, 21, 50, 17,
			15, 39, 42, 13, 23, 53, 46, 14, 25, 67, 44, 30, 29 };
	/**
	 * Frame at which a screen transition begins; the transition, retry and end screens measure
	 * elapsed ticks from it.
	 */
	public static int transitionTick;
	public int cueTick;
	public static int bgColor;
	/**
	 * At Integer.MAX_VALUE, step keeps the camera on the active hero; any other value makes it aim
	 * at cameraPos.
	 */
	public static int targetKey = 0x7fffffff;
	/**
	 * Camera target packed as x << 16 plus y. For x 100 and y 50 it is 6553650; step unpacks it
	 * with >> 16 and & 0xffff, so y must stay within 0 to 65535.
	 */
	public static int cameraPos = 0;
	public int stage;
	/**
	 * Characters of each cheat code matched so far. The static cheatCodes array is set up when the
	 * class loads, so its length is available here.
	 */
	public int[] keyProgress = new int[cheatCodes.length];
	public static int textOffset;
	public int loadedCount;
	public int loadStep;
	/**
	 * 0 scrolls along x and anything else along y. The value is also added to record offsets to
	 * pick the x or y field, so only 0 and 1 select a coordinate.
	 */
	public static int scrollAxis;
	public static int currentLevel;
	public static int objectCount;
	public static int activeHero;
	public int menuChoice;
	public static short openedMask;
	public static short leverMask;
	public int textY;
	public static short activeZones;
	public static int activatedMask;
	public static int exitMask;
	public static int pendingDialog;
	public static boolean dialogSkip;
	/**
	 * Counts step calls, except while paused in state 4; several setups reset it so that their
	 * timings start from 0.
	 */
	public static int frameCounter;
	public int eventIndex;
	/**
	 * Route cursors for the three heroes and, at index 3, the extra sprite; each advances by 5 per
	 * route step.
	 */
	public int[] eventIndices;
	public int timelineIndex;
	public int[] levelTimes;
	public static int gameState;
	public static byte frameFlags;
	public static int linesPerPage;
	/**
	 * Highest level the player may pick. It is saved as a byte and raised when a level is cleared.
	 */
	public static int bestLevel;
	public static short bonusTimer;
	/**
	 * Together with heroCueIndex: for each hero, the introTimer value at which the next heroCues
	 * triple is applied.
	 */
	public static int[] nextCueTimes;
	public int coverY;
	/**
	 * Ticks since the menu opened; menu items appear once it passes 28.
	 */
	public static int introTimer;
	public static int[] heroCueIndex;
	/**
	 * Main menu choice: 0 level select, 1 sound toggle, 2 and 3 text pages, 4 exit.
	 */
	public int menuIndex;
	/**
	 * State to enter when loading finishes; it also picks which image list updateLoading loads.
	 */
	public int nextState;
	/**
	 * Time a dialog opened; handleEvent ignores paging keys for 1000 ms after it.
	 */
	public static long lastPageTime;
	public static long eventStart;
	public static int activeEvent;
	public static int eventHero;
	public static int eventX;
	public static int eventY;
	/**
	 * Health given to every hero by loadLevel: 3 from initMenu, 6 after the first cheat code.
	 */
	public static int startHealth;
	/**
	 * Cursors into sortedIndex and objectList used by updateObjects; cullObjects steps them back
	 * when it removes an object, so the object can be added again.
	 */
	public static int leftObjIndex;
	public static int rightObjIndex;
	public int heroSlot;
	public static short pressedMask;
	/**
	 * 0 when no dialog is open. Nonzero values select the text shown by paintDialog and, outside
	 * cutscenes, stop step.
	 */
	public static int dialogIndex;
	public Image coverImage;
	public static ImageSet iconSet;
	public static ImageSet digitSet;
	public static Image[] fireImages;
	public static Image iconSheet;
	public ImageSet statusIcons;
	public static ImageSet enemyFrames;
	public static ImageSet tileSet;
	public Image suImage;
	public static Image frameImage;
	public static ImageSet heartSet;
	public static Image uiImage;
	public static Image[] utImages;
	public static String buildNumber = MKMidlet.instance
			.getAppProperty("AppBuildNO");
	/**
	 * Matched key by key against raw key codes on the main menu. Completing the first sets
	 * startHealth to 6; completing the second sets bestLevel to 5 and saves it.
	 */
	public static final String[] cheatCodes = { "624887777", "6248707638" };
	public static String versionName = MKMidlet.instance
			.getAppProperty("MIDlet-Version");

	/**
	 * textY starts at 208, the screen height, so the scrolling text begins just below the bottom
	 * edge.
	 */
	public LegendGame() {
		loaded = false;
		textY = 208;
	}

	/**
	 * Record 1 holds two bytes: the best level and a sound flag. If the store is missing, it is
	 * created with defaults 0 and 1 so that saveSettings finds record 1 later; other store errors
	 * leave the defaults in place.
	 */
	private static void loadSettings() {
		byte[] settings = new byte[2];
		settings[0] = 0;
		settings[1] = 1;
		try {
			RecordStore store = RecordStore.openRecordStore("monkeykingse", false);
			settings[0] = store.getRecord(1)[0];
			settings[1] = store.getRecord(1)[1];
			store.closeRecordStore();
		} catch (RecordStoreNotFoundException e) {
			try {
				RecordStore store = RecordStore.openRecordStore("monkeykingse", true);
				store.addRecord(settings, 0, 2);
				store.closeRecordStore();
			} catch (RecordStoreException f) {
			}
		} catch (RecordStoreException e) {
		}
		bestLevel = settings[0];
		soundOn = settings[1] != 0;
	}

	/**
	 * Opens the store without creating it, so if the store is missing the exception is swallowed
	 * and nothing is saved.
	 */
	private static void saveSettings() {
		byte[] settings = new byte[2];
		settings[0] = (byte) bestLevel;
		settings[1] = (byte) (soundOn ? 1 : 0);
		try {
			final RecordStore store = RecordStore.openRecordStore("monkeykingse",
					false);
			store.setRecord(1, settings, 0, 2);
			store.closeRecordStore();
		} catch (final RecordStoreException e) {
		}
	}

	/**
	 * Takes the first of the eight seven-int slots whose ticks-left field is 0 and sets ticks left
	 * to the sequence length; if every slot is busy, the effect is dropped.
	 */
	public static void spawnEffect(int i, int x, int y) {
		final int increment = 7;
		for (int b = 0; b < effects.length; b += increment) {
			if (effects[b + 3] == 0) {
				effects[b + 0] = x;
				effects[b + 1] = y;
				effects[b + 2] = i;
				effects[b + 3] = animSequences[i][0];
				effects[b + 4] = 0;
				return;
			}
		}
	}

	/**
	 * The cell is the low byte mod 10, so kind 0x134 gives 0x34 = 52 and cell 2; the full kind
	 * also becomes the Z value.
	 */
	private static void spawnItem(int kind, int x, int y) {
		final int frame = (kind & 0xFF) % 10;
		final Senery item = new Senery();
		final ColorBox box = new ColorBox(frame, tileSet, 16, 16);
		item.setExtent(16, 16);
		item.setZ(kind);
		item.setPresentation(box);
		item.setPosition(x, y);
		particleLayer.addChild(item);
	}

	/**
	 * arg is used only by states 1, 6 (the state to enter after loading), 10 (the hero shown
	 * fallen) and 14 (the cutscene stage to play).
	 */
	public final void changeState(int newState, int arg) {
		switch (newState) {
		case 1:
			if (soundOn) {
				MusicPlayer.stop(1);
				MusicPlayer.play(0);
			}
			gameState = 1;
			if (arg != 0) {
				// arg not 0 reloads cutscene stage 0 behind the menu.
				loadStage(0);
			}
			initMenu();
			return;
		case 2:
			gameState = 2;
			cameraPos = 0;
			camera.setSpeedLimit(0x7fffffff);
			camera.aim(heroes[activeHero], 4);
			return;
		case 3:
			System.out.println(bestLevel);
			gameState = 3;
			// The level counter advances before the transition screen; bestLevel is saved only if
			// this raises it.
			currentLevel++;
			transitionTick = frameCounter + 1;
			if (currentLevel > bestLevel) {
				bestLevel = currentLevel;
				saveSettings();
				return;
			}
			break;
		case 4:
			gameState = 4;
			targetKey = 0x7fffffff;
			// Freezes the camera target at the current position, so the pause screen starts
			// without moving.
			cameraPos = (camera.getX() << 16) + camera.getY();
			return;
		case 6:
			gameState = 6;
			nextState = arg;
			loadStep = 0;
			return;
		case 7:
			gameState = 7;
			return;
		case 8:
			gameState = 8;
			loadStage(0);
			return;
		case 9:
			// Levels 0 to 4 get the clear screen, and clearing one unlocks the next; finishing a
			// later level goes straight to the ending stage.
			if (currentLevel < 5) {
				gameState = 9;
				initEndScreen();
				if (soundOn) {
					MusicPlayer.play(2);
				}
				if (currentLevel + 1 > bestLevel) {
					bestLevel = currentLevel + 1;
					saveSettings();
				}
				return;
			}
			changeState(13, 0);
			return;
		case 10:
			gameState = 10;
			initRetry(arg);
			return;
		case 11:
			gameState = 11;
			textOffset = 0;
			// Wraps to 130 pixels, inside the 136-pixel page box drawn by paintPageView.
			textBreaks = wrapText(strings[40], 130);
			return;
		case 12:
			gameState = 12;
			textOffset = 0;
			textBreaks = wrapText(strings[41] + versionName + strings[42]
					+ buildNumber + strings[43], 130);
			return;
		case 13:
			gameState = 13;
			// Stage 1 plays until its time runs out, after which step opens the scrolling text in
			// state 15.
			loadStage(1);
			break;
		case 14:
			gameState = 14;
			loadStage(arg);
			return;
		case 15:
			gameState = 15;
			textOffset = 0;
			textY = 208;
			textBreaks = wrapText(strings[44], 130);
			return;
		default:
			break;
		}
	}

	/**
	 * Uses a window from 20 pixels before the screen to 20 pixels past it along the scroll axis;
	 * for x that is camera x - 20 to camera x + 196. Objects entering the window are added, then
	 * those that left it are culled.
	 */
	private static void updateObjects() {
		int camPos, start, viewEnd;
		camPos = scrollAxis == 0 ? camera.getX() : camera.getY();
		start = camPos - 20;
		viewEnd = scrollAxis == 0 ? start + 176 : start + 208;
		int end = viewEnd + 40;
		// The left walk follows sortedIndex, whose far edges descend, adding objects from
		// leftObjIndex on while their far edge is still inside the window.
		while (leftObjIndex < objectCount
				&& sortedIndex[2 * leftObjIndex + 1] >= start) {
			int index = sortedIndex[leftObjIndex * 2];
			addMapObject(objectList[index + 0], objectList[index + 1],
					objectList[index + 2], objectList[index + 3],
					objectList[index + 4], objectList[index + 5]);
			leftObjIndex++;
		}
		// The right walk adds objects in file order until one starts past the window, so it relies
		// on objectList ascending along the axis.
		while (rightObjIndex < objectCount
				&& objectList[rightObjIndex * 6 + scrollAxis] <= end) {
			int index = rightObjIndex * 6;
			addMapObject(objectList[index + 0], objectList[index + 1],
					objectList[index + 2], objectList[index + 3],
					objectList[index + 4], objectList[index + 5]);
			rightObjIndex++;
		}
		cullObjects(itemLayer, 0);
		cullObjects(overlayLayer, 0);
	}

	private static void clearList(Control list) {
		while (list.numberOfChild() != 0) {
			list.removeChild(0);
		}
	}

	// returns start/end index pairs of each line; '~' forces a line break
	public static int[] wrapText(String s, int maxwidth) {
		int[] textBreaks = new int[200];
		int breakCount = 0;

		int k = 0;
		int slen = s.length();
		StringBuffer buff = new StringBuffer();
		// Each pass records a line start, then measures characters one at a time until it reaches
		// a '~', the width limit or the end of the string. For example, 'ab~cd' with room to spare
		// gives {0, 2, 3, 5}.
		while (k < slen) {
			int q = maxwidth;
			boolean overflow = false;
			boolean finished = false;

			textBreaks[breakCount++] = k;

			char c = s.charAt(k);
			while (c != '~') {
				buff.delete(0, buff.length());
				buff.append(c);
				q -= MusicPlayer.smallFont.stringWidth(buff.toString());
				// A character that does not fit ends the line before it; k stays on that
				// character, so it starts the next line.
				if (q < 0) {
					overflow = true;
					break;
				}
				if (++k >= slen) {
					textBreaks[breakCount++] = k;
					finished = true;
					break;
				}
				c = s.charAt(k);
			}
			if (finished) {
				break;
			}
			textBreaks[breakCount++] = k;
			if (!overflow) {
				// skip the line break marker
				k++;
			}
		}
		// Trimmed to the pairs actually written, so callers can use length / 2 as the line count.
		final int[] newBreaks = new int[breakCount];
		for (int i = 0; i < breakCount; i++) {
			newBreaks[i] = textBreaks[i];
		}
		textBreaks = newBreaks;
		return textBreaks;
	}

	private static void addMapObject(int x, int y,
			int width, int height, int data, int type) {
		Object drawable = null;
		int index;
		int e;
		int g;
		int h;
		int i;
		Senery worldobj = new Senery();
		worldobj.setPosition(x, y);
		worldobj.setExtent(width, height);
		g = (type >> 0x8) & 0xff;
		// The top 7 bits select a tileOffsets entry, so only values 0 to 76 are valid. Bits 21 to
		// 24 and bits 16 to 20 give the column and row counts of the TiledImageLayer.
		h = (data >>> 25);
		index = (tileOffsets[h] >> 0x8) & 0xff;
		// Type bits 8 to 15 choose the presentation. Value 0 gives a TiledImageLayer repeating the
		// image by the column and row counts; 1 gives the image itself, or a ColorBox cell when
		// the entry's bits 16 and up are set; 2 gives a ColorBox with no image set; other values
		// leave none.
		switch (g) {
		case 0:
			e = (data << 7) >>> 28;
			i = tileOffsets[h] & 0xff;
			drawable = new TiledImageLayer(sprites[index], e,
					(data << 11) >>> 27, i);
			break;
		case 1:
			if ((tileOffsets[h] >> (0x8 + 8)) == 0x0) {
				drawable = sprites[index];
			} else {
				drawable = new ColorBox(tileOffsets[h] & 0xff,
						(ImageSet) sprites[index], width, height);
			}
			break;
		case 2:
			drawable = new ColorBox(0, null, width, height);
			break;
		default:
			break;
		}

		worldobj.setPresentation(drawable);

		int kind = type & 0xff;
		worldobj.setZ(kind);
		// Kinds 0x50 and above, such as 80 to 89, go to itemLayer and are painted with the entity
		// lists; lower kinds, such as 10 to 19, go to overlayLayer, which is painted above the
		// heroes.
		if (kind >= 0x50) {
			itemLayer.addChild(worldobj);
		} else {
			overlayLayer.addChild(worldobj);
		}
	}

	// side of the obstacle hit when moving by (dx, dy): 0 top, 1 bottom, 2 left, 3 right, -1 none
	public static int collisionSide(int dx, int dy, int x, int y, int width,
			int height, int ox, int oy, int oWidth, int oHeight) {
		if (!isRectIntersect(x, y, width, height, ox, oy, oWidth, oHeight)) {
			return -1;
		}
		int minX = ox - width;
		int maxX = ox + oWidth;
		int minY = oy - height;
		int maxY = oy + oHeight;
		// Purely horizontal motion can only hit a side: the left side when moving right, otherwise
		// the right side, including dx 0.
		if (dy == 0) {
			return dx > 0 ? 2 : 3;
		}
		// edgeY is the distance to the approaching horizontal edge times dx, while left and right
		// are the distances to the vertical edges times dy. Testing edgeY against both bounds with
		// differing comparisons asks whether it lies between them, whatever the sign of dy.
		// Example: dx = dy = 2 at (0, 0), a 10x10 mover, a 10x10 obstacle at (5, 5): edgeY = -10 =
		// left, so the result is top.
		int edgeY = ((dy > 0 ? minY : maxY) - y) * dx;
		int left = (minX - x) * dy;
		int right = (maxX - x) * dy;
		if ((edgeY > left) != (edgeY > right) || edgeY == left
				|| edgeY == right) {
			return dy > 0 ? 0 : 1;
		}
		// Otherwise the same test against the approaching vertical edge decides a side hit; if
		// neither test matches, top or bottom is reported.
		if (dx != 0) {
			int edgeX = ((dx > 0 ? minX : maxX) - x) * dy;
			int top = (minY - y) * dx;
			int bottom = (maxY - y) * dx;
			if ((edgeX > top) != (edgeX > bottom) || edgeX == top
					|| edgeX == bottom) {
				return dx > 0 ? 2 : 3;
			}
		}
		return dy > 0 ? 0 : 1;
	}

	/**
	 * Shows the chosen level with an arrow only on sides where currentLevel can still move within
	 * 0 to bestLevel. frameCounter % 3 shifts the arrows outward by 0, 2 or 4 pixels.
	 */
	private void paintLevelSelect(Graphics g) {
		int offset = frameCounter % 3;

		paintCoverScreen(g);
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.translate(dx, dy);
		statusIcons.drawCell(g, 0,
				(176 - LegendGame.sheetFrames[2]) / 2, 110);
		if (currentLevel > 0) {
			statusIcons.drawCell(g, 1, 34 - (offset << 1), 117);
		}
		if (currentLevel < bestLevel) {
			statusIcons.drawCell(g, 2, 126 + (offset << 1), 117);
		}
		String message = strings[9] + (currentLevel + 1) + strings[10];
		g.setColor(0x0);
		// Drawn twice, one pixel apart, to thicken the text.
		g.drawString(message, 88, 116, 0x11);
		g.drawString(message, 88 + 1, 116, 0x11);
		g.translate(-dx, -dy);
	}

	private void paintRetry(Graphics g) {
		final int[] range = { 0, strings[11].length() };
		g.setColor(0x0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(MusicPlayer.smallFont);
		drawBox(g, 20, 35, 136, 25, 0x555555);
		drawTextPage(g, range, strings[11], 0, 1, 88, 40, 0x11);
		// The marker moves 30 pixels between the two choices, menuChoice 0 and 1.
		iconSet.drawCell(g, 3, 83 + menuChoice * 30, 42);
		g.setClip(0, 0, mapWidth, mapHeight);
		// Before the retry is confirmed, the extra sprite is drawn over the heroes; afterwards,
		// beneath them.
		if (transitionTick == 0) {
			for (int i = 2; i >= 0; i--) {
				heroes[i].paint(g);
			}
			player.paint(g);
		} else {
			player.paint(g);
			for (int i = 2; i >= 0; i--) {
				heroes[i].paint(g);
			}
		}
		// su.png is anchored HCENTER | BOTTOM at the sprite's position while fewer than 10 ticks
		// have passed since transitionTick.
		if (transitionTick != 0 && frameCounter - transitionTick < 10) {
			g.drawImage(suImage, player.getX(), player.getY(), 33);
		}
	}

	private static void paintEffects(Graphics g) {
		g.setColor(0xff0000);
		for (int a = 0; a < 25; a += 5) {
			if ((activeZones >> a / 5 & 1) != 1) {
				continue;
			}
			// Directions 0 and 1 tile fireImages[0] over the zone in 48-pixel steps, offset
			// vertically by the phase in opposite senses; directions 2 and 3 tile fireImages[1]
			// with a horizontal offset. The clip keeps the tiles inside the zone.
			int dir = clipRects[a + 4] >> 24;
			int speed = clipRects[a + 4] >> 16 & 0xff;
			int phase = clipRects[a + 4] & 0xff;
			g.setClip(clipRects[a], clipRects[a + 1], clipRects[a + 2],
					clipRects[a + 3]);
			if (dir < 2) {
				for (int x = clipRects[a]; x < clipRects[a] + clipRects[a + 2]; x += 48) {
					for (int y = clipRects[a + 1] + (dir == 0 ? -phase : phase - 48); y < clipRects[a + 1]
							+ clipRects[a + 3]; y += 48) {
						g.drawImage(fireImages[0], x, y, 20);
					}
				}
			} else {
				for (int x = clipRects[a] + (dir == 2 ? -phase : phase - 48); x < clipRects[a]
						+ clipRects[a + 2]; x += 48) {
					for (int y = clipRects[a + 1]; y < clipRects[a + 1] + clipRects[a + 3]; y += 48) {
						g.drawImage(fireImages[1], x, y, 20);
					}
				}
			}
			// Keeps the upper bits and advances the phase by half the speed, wrapping at the
			// 48-pixel tile size: speed 10 and phase 45 give (45 + 5) % 48 = 2. The phase moves
			// once per paint.
			clipRects[a + 4] = clipRects[a + 4] >> 8 << 8
					| (phase + speed / 2) % 48;
		}
		g.setClip(0, 0, mapWidth, mapHeight);
		// Effects with ticks left and a visible frame are drawn at their position plus the offsets
		// set by updateEffects.
		for (int b = 0; b < 56; b += 7) {
			if (effects[b + 3] > 0 && effects[b + 4] != -1) {
				enemyFrames.drawCell(g, animFrames[effects[b + 2]][effects[b + 4]],
						effects[b] + effects[b + 5], effects[b + 1] + effects[b + 6]);
			}
		}
	}

	private void paintTextScroll(Graphics g) {
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.translate(dx, dy);
		drawLines(g, textBreaks, strings[44], textY);
		g.translate(-dx, -dy);
	}

	/**
	 * Draws one line per start and end pair, 15 pixels apart and centered on x 88. Six breaks give
	 * lines at y, y + 15 and y + 30, then the loop stops when it runs out of pairs.
	 */
	private static void drawLines(Graphics g, int[] lines, String text, int y) {
		int offset = 0;
		g.setColor(0x0);
		g.setFont(MusicPlayer.largeFont);
		for (int a = 0; a < lines.length; a++) {
			offset = 0 + (a << 1);
			if (offset + 1 > lines.length) {
				return;
			}
			g.drawString(text.substring(lines[offset + 0],
					lines[offset + 1]), 88, y + a * 15, 0x11);
		}
	}

	private static void paintHud(Graphics g) {
		final int dx = camera.getX();
		final int dy = camera.getY();
		// Translating by the camera offset and back lets the HUD use fixed screen positions, such
		// as (2, 2), while the world is drawn in map coordinates.
		g.translate(dx, dy);
		g.setClip(0, 0, mapWidth, mapHeight);
		g.drawImage(frameImage, 2, 2, 20);
		g.drawImage(utImages[activeHero], 8, 7, 20);
		// Six hearts, filled for each index below the active hero's health.
		for (int i = 0; i < 6; i++) {
			heartSet.drawCell(g, i < heroes[activeHero].health ? 1 : 0,
					33 + 9 * i, 12);
		}
		int x = 159;
		for (int i = 0; i < 5; i++) {
			if (heroes[activeHero].slots[i] == -1) {
				continue;
			}
			g.setClip(x, 7, 16, 16);
			// Icons sit 17 pixels apart in iconSheet; shifting the sheet left by 17 times the slot
			// value and clipping to 16x16 shows just that icon. Slot value 2 at x 159 draws the
			// sheet at 125. Empty slots, marked -1, take no space.
			g.drawImage(iconSheet, x - 17 * heroes[activeHero].slots[i], 7, 20);
			x -= 17;
		}
		g.setClip(0, 0, mapWidth, mapHeight);
		g.drawImage(uiImage, 160, 15, 20);
		g.setClip(0, 0, mapWidth, mapHeight);
		// Soft-key labels appear only on the pause screen with no dialog open.
		if (dialogIndex == 0 && gameState == 4) {
			drawBox(g, 0, 183, 50, 22, 0x555555);
			drawBox(g, 176 - 50, 183, 50, 22, 0x555555);
			g.setColor(0xffffff);
			g.drawString(strings[15], 151, 187, 17);
			g.drawString(strings[14], 25, 187, 17);
		}
		g.translate(-dx, -dy);
	}

	/**
	 * Bars close in from the edges by 10 pixels per tick vertically and 8 horizontally. At 11
	 * ticks they reach 110 and 88, covering the 104 and 88 pixel half sizes. The key labels appear
	 * from then on, matching the more-than-10-tick input delay in handleEvent.
	 */
	private static void paintTransition(Graphics g) {
		int offset = (frameCounter - transitionTick);
		int yOffset = offset * 10;
		int xOffset = offset * 8;
		// ~bgColor inverts the RGB value; setColor ignores the high byte that the inversion also
		// sets.
		g.setColor(~bgColor);
		g.fillRect(0, 0, 176, yOffset);
		g.fillRect(0, 208 - yOffset, 176, yOffset);
		g.fillRect(0, 0, xOffset, 208);
		g.fillRect(176 - xOffset, 0, xOffset, 208);
		g.setColor(bgColor);
		g.drawString(strings[5], 88, 104, 0x1 | 0x20);
		if (offset > 10) {
			g.drawString(strings[7], 5, 203, 0x4 | 0x20);
			g.drawString(strings[6], 171, 203, 0x8 | 0x20);
		}
	}

	private void paintPageView(Graphics g) {
		paintCoverScreen(g);
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.translate(dx, dy);
		g.setFont(MusicPlayer.smallFont);
		if (gameState == 1) {
			g.drawImage(coverImage, 88, 28, 17);
			drawBox(g, 25 * 2, 50 * 2, 75, 97, 0x555555);
		} else {
			drawBox(g, 10 * 2, 10 * 2, 136, 173, 0x0);
			drawBox(g, 0, 183, 50, 22, 0x555555);
			drawBox(g, 176 - 50, 183, 50, 22, 0x555555);

			if (gameState == 11) {
				drawTextPage(g, textBreaks, strings[40], textOffset, 10,
						25, 25, 0x14);
			} else {
				drawTextPage(g, textBreaks, strings[41] + versionName
						+ strings[42] + buildNumber + strings[43], textOffset,
						10, 88, 25, 0x11);
			}
			g.setColor(0xffffff);
			g.drawString(strings[14], 25, 187, 0x11);
			// A page holds 20 ints, which is ten lines. Twenty-three lines make 46 ints: 46 / 20 =
			// 2, and since 23 % 10 is not 0, there are 3 pages.
			int pages = textBreaks.length / 20;
			g.drawString((textOffset / 20 + 1) + "/"
					+ ((textBreaks.length >> 1) % 10 == 0 ? pages : pages + 1),
					151, 187, 0x11);
		}
		g.translate(-dx, -dy);
	}

	private void paintLevelClear(Graphics g) {
		final String text = strings[12] + (currentLevel + 1) + strings[13];
		final int[] range = { 0, text.length() };
		g.setColor(0x0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(MusicPlayer.smallFont);
		drawBox(g, 20, 35, 136, 25, 0x555555);
		drawTextPage(g, range, text, 0, 1, 88, 40, 0x11);
		g.setClip(0, 0, mapWidth, mapHeight);
		player.paint(g);
		for (int i = 2; i >= 0; i--) {
			heroes[i].paint(g);
		}
	}

	/**
	 * After tick 22, a marker from animFrames row 7 sits above the tile. It stays steady until
	 * tick 50 and is then shown only when time % 10 is 6 to 9.
	 */
	private static void paintTimedSpawns(Graphics g) {
		for (int i = 0; i < 20; i += 4) {
			if (timedSpawns[i] == 0) {
				continue;
			}
			int time = frameCounter - timedSpawns[i];
			tileSet.drawCell(g, timedSpawns[i + 3], timedSpawns[i + 1],
					timedSpawns[i + 2]);
			if (time > 22 && (time % 10 > 5 || time < 50)) {
				enemyFrames.drawCell(g, animFrames[7][0], timedSpawns[i + 1] + 1,
						timedSpawns[i + 2] - 9);
			}
		}
	}

	private void paintLoading(Graphics g) {
		g.setColor(0x0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xffff00);
		g.drawString(strings[8], 88, 69, 17);
		g.drawRect(27, 119, 121, 14);
		g.setColor(0xfea621);
		// The bar grows 5 pixels per loadStep: step 12 gives 120 * 12 / 24 = 60 of 120.
		g.fillRect(28, 120, 120 * loadStep / 24, 13);
	}

	private void paintCoverScreen(Graphics g) {
		int offset = frameCounter % 3;
		paintWorld(g);
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.translate(dx, dy);
		g.drawImage(coverImage, 88, coverY, 17);
		if (introTimer > 28) {
			if (gameState == 1) {
				statusIcons.drawCell(g, 0, (176 - sheetFrames[2]) / 2, 110);
				statusIcons.drawCell(g, 1, 34 - offset * 2, 117);
				statusIcons.drawCell(g, 2, 126 + offset * 2, 117);
			}
			g.setColor(0x0);
			// Menu item 1 appends the string for the current sound setting.
			String item = menuIndex == 1 ? strings[1 + menuIndex]
					+ strings[soundOn ? 6 : 7] : strings[1 + menuIndex];
			g.drawString(item, 88, 116, 17);
			g.drawString(item, 89, 116, 17);
		}
		g.translate(-dx, -dy);
	}

	/**
	 * Fills the area 2 pixels in, then draws two white round rectangles and one black one, giving
	 * a three-pixel frame.
	 */
	private static void drawBox(Graphics g, int x, int y, int width,
			int height, int color) {
		g.setColor(color);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0xffffff);
		g.drawRoundRect(x, y, width, height, 4, 4);
		g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 4, 4);
		g.setColor(0x0);
		g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 4, 4);
	}

	private static void paintDialog(Graphics g) {
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.translate(dx, dy);
		if (dialogIndex != 0) {
			// Sizes the box to the page: up to four lines at 15 pixels each, plus 10.
			int lines = pageBreaks != null ? pageBreaks.length >> 1 : 1;
			linesPerPage = lines <= 4 ? lines : 4;
			int height = linesPerPage * 15 + 10;
			g.setFont(MusicPlayer.smallFont);
			drawBox(g, 20, 35, 136, dialogIndex > 2 ? height : 25, 0x555555);
			// Dialogs below 17 use the string three places lower; the rest use their own index.
			drawTextPage(g, pageBreaks,
					strings[dialogIndex < 17 ? dialogIndex - 3 : dialogIndex],
					textOffset, linesPerPage, 25, 40, 20);
		}
		g.translate(-dx, -dy);
	}

	private static void paintEvents(Graphics g) {
		for (int i = 1; i < mapEvents[activeEvent].length; i++) {
			long event = mapEvents[activeEvent][i];
			// Offsets are stored with a bias of 128, so byte 0x80 means 0. Bit 1 places the icon
			// relative to the hero picked by eventHero rather than the event point. Bit 0 keeps
			// it steady, and otherwise it shows only when frameCounter % 4 is 3.
			int offsetX = (int) (event >> 32 & 0xffL) - 128;
			int offsetY = (int) (event >> 24 & 0xffL) - 128;
			// start and end are tick limits counted from eventStart. frame picks the image set: 0
			// to 7 iconSet, 8 to 10 utImages, 11 to 14 digitSet; higher values draw nothing.
			int start = (int) (event >> 16 & 0xffL);
			int end = (int) (event >> 8 & 0xffL);
			int frame = (int) (event >> 2 & 0x2fL);
			int relative = (int) (event >> 1 & 1L);
			int steady = (int) (event & 1L);
			int x;
			int y;
			if (relative == 0) {
				x = offsetX + eventX;
				y = offsetY + eventY;
			} else {
				x = offsetX + heroes[eventHero].getX();
				y = offsetY + heroes[eventHero].getY();
			}
			if (frameCounter - eventStart > start && frameCounter - eventStart < end
					&& frameCounter > end && (steady == 1 || frameCounter % 4 > 2)) {
				if (frame >= 0 && frame <= 7) {
					iconSet.drawCell(g, frame, x, y);
				} else if (frame <= 10) {
					g.drawImage(utImages[frame - 8], x, y, 20);
				} else if (frame <= 14) {
					digitSet.drawCell(g, frame - 11, x, y);
				}
			}
		}
		g.setClip(0, 0, mapWidth, mapHeight);
	}

	private static void drawTextPage(Graphics g, int[] lines, String text,
			int offset, int count, int x, int y, int anchor) {
		// The colour follows y: at y 25, used by the page screens, the text is grey; at any other
		// y it is white.
		g.setColor(y != 25 ? 0xffffff : 0xd7d7d7);
		for (int a = 0; a < count; a++) {
			int index = offset + (a << 1);
			if (index + 1 > lines.length) {
				return;
			}
			g.drawString(text.substring(lines[index], lines[index + 1]), x,
					y + a * 15, anchor);
		}
	}

	/**
	 * The paint order sets the layering: background, camera content, entity lists, falling tiles,
	 * the inactive heroes, the extra sprite in states 8 and 14, the active hero above those, then
	 * overlays, effects and the dialog.
	 */
	private void paintWorld(Graphics g) {
		final int dx = camera.getX();
		final int dy = camera.getY();
		g.setColor(bgColor);
		g.fillRect(0, 0, 176, 208);
		if (backgroundLayer.numberOfChild() != 0) {
			// parallax background moves at a quarter of the camera speed
			g.translate(-(dx >> 2), -(dy >> 2));
			backgroundLayer.paint(g);
		}
		camera.paint(g);
		// Entity objects outside the 176x208 camera rectangle are skipped.
		for (int layer = 0; layer < 4; layer++) {
			int count = entityList.getChild(layer).numberOfChild();
			Control list = entityList.getChild(layer);
			for (int i = 0; i < count; i++) {
				Control obj = list.getChild(i);
				if (isRectIntersect(obj.getX(), obj.getY(), obj.getWidth(),
						obj.getHeight(), dx, dy, 176, 208)) {
					obj.paint(g);
				}
			}
		}
		paintTimedSpawns(g);
		for (int i = 2; i >= 0; i--) {
			if (activeHero != i) {
				heroes[i].paint(g);
			}
		}
		if (gameState == 8 || gameState == 14) {
			player.paint(g);
		}
		heroes[activeHero].paint(g);
		overlayLayer.paint(g);
		paintEffects(g);
		paintDialog(g);
	}

	private static void loadDialog(int index) {
		dialogIndex = index;
		pageBreaks = wrapText(strings[index], 130);
	}

	/**
	 * keyCode is mapped to an action key first; the raw code is kept for cheat matching. The
	 * method always returns 0.
	 */
	public final int handleEvent(int eventType, int keyCode, int y, Object ref) {
		final int key = mapKeyCode(keyCode);
		switch (gameState) {
		case 1:
			if (eventType == 1) {
				// Each cheat code is tracked on its own, and a key that does not match resets that
				// code's progress to 0.
				for (int i = 0; i < cheatCodes.length; i++) {
					if (keyCode == cheatCodes[i].charAt(keyProgress[i])) {
						keyProgress[i]++;
						if (keyProgress[i] == cheatCodes[i].length()) {
							keyProgress[i] = 0;
							if (i == 0) {
								startHealth = 6;
							} else if (i == 1) {
								bestLevel = 5;
								saveSettings();
							}
						}
					} else {
						keyProgress[i] = 0;
					}
				}
			}
			// Menu keys work only once the cover has settled, and up and down wrap the index
			// around 0 to 4.
			if (eventType == 1 && introTimer > 28) {
				if (key == 2) {
					if (--menuIndex < 0) {
						menuIndex = 4;
					}
				} else if (key == 5) {
					if (++menuIndex > 4) {
						menuIndex = 0;
					}
				} else if (key == 100 || key == 8) {
					switch (menuIndex) {
					case 0:
						changeState(7, 0);
						break;
					case 1:
						soundOn = !soundOn;
						saveSettings();
						if (soundOn) {
							MusicPlayer.play(0);
						} else {
							MusicPlayer.stop(0);
						}
						break;
					case 2:
						changeState(11, 0);
						break;
					case 3:
						changeState(12, 0);
						break;
					case 4:
						MusicPlayer.stop(-1);
						MKMidlet.instance.notifyDestroyed();
						break;
					default:
						break;
					}
				}
			}
			break;
		case 2:
			if (dialogIndex == 0) {
				if (eventType == 1) {
					if (key == 101) {
						changeState(4, 0);
						break;
					}
					// Choosing another hero sets a camera speed limit of 15 so the view pans over
					// to it; picking the current hero lifts the limit.
					if (key >= 10 && key <= 12) {
						if (activeHero == key - 10) {
							camera.setSpeedLimit(0x7fffffff);
						} else {
							activeHero = key - 10;
							camera.setSpeedLimit(15);
						}
						cameraPos = 0;
						targetKey = 0x7fffffff;
						break;
					}
					heroes[activeHero].handleKey(eventType, key);
					break;
				}
				// eventType 2 events go to all three heroes, not only the active one.
				if (eventType == 2) {
					for (int i = 0; i < 3; i++) {
						heroes[i].handleKey(eventType, key);
					}
				}
				break;
			}
			// While a dialog is open, input pages it once the 1000 ms guard has passed. The page
			// count is the number of lines over linesPerPage, rounded up: 6 lines at 4 per page
			// gives 2 pages, so the first key moves textOffset to 8 and the next closes the dialog
			// through resume.
			if (eventType == 1
					&& System.currentTimeMillis() > 1000L + lastPageTime) {
				if (dialogIndex >= 17) {
					seenFlags[dialogIndex - 17] = 1;
				}
				int lps2 = linesPerPage << 1;
				int pages1 = pageBreaks.length / lps2;
				if (textOffset / lps2 + 1 < (((pageBreaks.length >> 1)
						% linesPerPage == 0) ? pages1 : pages1 + 1)) {
					textOffset += linesPerPage << 1;
					repaint();
					serviceRepaints();
					break;
				}
				resume();
			}
			break;
		case 3:
			if (eventType == 1 && frameCounter - transitionTick > 10) {
				switch (key) {
				case 100:
					changeState(6, 2);
					break;
				case 101:
					changeState(1, 1);
					break;
				default:
					break;
				}
			}
			break;
		case 4:
			if (eventType == 1) {
				switch (key) {
				// Panning keys aim the camera at a map edge and keep the other coordinate: key 1
				// sets y to 0, key 2 x to 0, key 5 x to mapWidth, and key 6 y to mapHeight.
				case 1:
					cameraPos = (camera.getX() << 16) + 0;
					break;
				case 2:
					cameraPos = 0 + camera.getY();
					break;
				case 5:
					cameraPos = (mapWidth << 16) + camera.getY();
					break;
				case 6:
					cameraPos = (camera.getX() << 16) + mapHeight;
					break;
				case 100:
					changeState(1, 1);
					break;
				case 101:
					changeState(2, 0);
					break;
				default:
					break;
				}
			} else {
				// Any other event type stops the pan by aiming the camera where it already is.
				cameraPos = (camera.getX() << 16) + camera.getY();
			}
			break;
		case 7:
			if (eventType == 1) {
				if (key == 2) {
					if (currentLevel > 0) {
						currentLevel -= 1;
					}
				} else if (key == 5) {
					if (currentLevel < bestLevel) {
						currentLevel += 1;
					}
				} else if (key == 8 || key == 100) {
					MusicPlayer.stop(-1);
					changeState(6, 2);
				}
			}
			break;
		case 8:
			if (eventType == 1) {
				if (key == 8 || key == 100) {
					dialogIndex = 0;
					changeState(1, 0);
				}
			}
			break;
		case 9:
			if (eventType == 1 && (key == 100 || key == 8) && frameCounter > 10) {
				// After levels 1 and 3, a cutscene stage plays before the next level; otherwise
				// the next level loads directly.
				if (currentLevel == 1) {
					changeState(14, 2);
				} else if (currentLevel == 3) {
					changeState(14, 3);
				} else {
					currentLevel++;
					changeState(6, 2);
				}
			}
			break;
		case 10:
			if (eventType == 1 && !transitioning) {
				if (key == 8 || key == 100) {
					if (menuChoice == 0) {
						// Starts the retry animation 2 ticks ahead. Heroes still left of their
						// lineup spot are moved to it and set walking, the fallen hero (state 10)
						// is skipped, and step reloads the level 50 ticks after transitionTick.
						transitionTick = frameCounter + 2;
						transitioning = true;
						int place = 0;
						for (int b = 0; b < 3; b++) {
							if (heroes[b].state == 10) {
								continue;
							}
							if (heroes[b].getX() < MusicPlayer.lineupX[place]) {
								heroes[b].setPosition(MusicPlayer.lineupX[place],
										heroes[b].getY());
								heroes[b].setState(4, 1);
							}
							place++;
						}
						if (player.getX() < MusicPlayer.lineupX[2]) {
							player.setPosition(MusicPlayer.lineupX[2], player.getY());
							player.changeAction(2, false);
						}
					} else if (menuChoice == 1) {
						changeState(1, 1);
					}
				} else if (key == 2 && menuChoice == 1) {
					menuChoice = 0;
				} else if (key == 5 && menuChoice == 0) {
					menuChoice = 1;
				}
			}
			break;
		case 11:
		case 12:
			if (eventType == 1) {
				if (key == 100 || key == 8) {
					if (gameState == 12) {
						// Returning from the state 12 page rewraps the state 11 text into
						// textBreaks.
						textBreaks = wrapText(strings[40], 130);
					}
					changeState(1, 0);
				} else if (key == 1) {
					// Scrolls by 20 ints, one ten-line page, never below 0 or past the last page.
					textOffset -= textOffset != 0 ? 20 : 0;
				} else if (key == 6) {
					int pages = textBreaks.length / 20;
					if ((textBreaks.length >> 1) % 10 != 0) {
						pages++;
					}
					if (pages > 1 && textOffset < (pages - 1) * 20) {
						textOffset += 20;
					}
				}
			}
			break;
		default:
			break;
		}

		return 0;
	}

	public final void hideNotify() {
		pause();
	}

	public final void init() {
		try {
			super.init();
		} catch (IOException e) {
		}
		// the game paints the whole 176x208 screen
		setFullScreenMode(true);
		camera = new Camera2D();
		camera.setExtent(176, 208);
		entityList = new Control();
		backgroundLayer = new Control();
		itemLayer = new Control();
		actorLayer = new Control();
		bulletList = new Control();
		particleLayer = new Control();
		overlayLayer = new Control();
		heroes = new Player2[3];
		for (int i = 0; i < 3; i++) {
			heroes[i] = new Player2(i);
		}
		backgroundLayer.setZ(100);
		itemLayer.setZ(60);
		actorLayer.setZ(80);
		bulletList.setZ(40);
		particleLayer.setZ(21);
		overlayLayer.setZ(10);
		// paintWorld draws the entity lists in the order they are added here.
		entityList.addChild(itemLayer);
		entityList.addChild(actorLayer);
		entityList.addChild(bulletList);
		entityList.addChild(particleLayer);
		setFrameRate(9000);
		setKeyMap(MusicPlayer.keyMap, actionKeys);
		activeHero = 0;
		// Settings load before currentLevel copies bestLevel, so play resumes at the highest
		// unlocked level.
		loadSettings();
		currentLevel = bestLevel;
		TextResource text = new TextResource();
		strings = text.open("/res/text.txt", 50, 0);
		// strings must be loaded before this call, since later states read it; loading leads into
		// the intro cutscene, state 8.
		changeState(6, 8);
	}

	/**
	 * mapMode 1 loads a playable level from /res/0_<n>.map together with its items; mode 0 loads
	 * the cutscene map /res/c<n>.map.
	 */
	private static void loadLevel(int levelNum, int mapMode) {
		// Bits 16 to 23 pick the start pair: level number 0x20003 gives 2 << 1 = 4, so x comes
		// from levelOffsets[4] and y from levelOffsets[5].
		int arrayIndex = (((levelNum >> 16) & 0xff) << 1);
		clearList(backgroundLayer);
		clearList(itemLayer);
		clearList(actorLayer);
		clearList(bulletList);
		clearList(overlayLayer);
		clearList(particleLayer);
		seenFlags = new int[24];
		openedMask = 0;
		leverMask = 0;
		activeZones = 0;
		pressedMask = 0;
		bonusTimer = 0;
		exitMask = 0;
		eventStart = 0L;
		timedSpawns = new int[20];
		for (int c = 0; c < 3; c++) {
			heroes[c] = new Player2(c);
			heroes[c].health = startHealth;
			for (int i = 0; i < 5; i++) {
				heroes[c].slots[i] = -1;
			}
		}
		activeHero = 0;
		if (mapMode == 1) {
			// Both data files are read on every level load; file 0 also adds enemies for
			// currentLevel and fills mapTiles before the items are spawned.
			loadData(-1);
			loadData(0);
			int itemLen = mapTiles.length;
			for (int i = 0; i < itemLen; i += 5) {
				if (mapTiles[i] == levelNum && mapTiles[i + 4] == 0) {
					spawnItem(mapTiles[i + 3], mapTiles[i + 1],
							mapTiles[i + 2]);
				}
			}
		}
		loadMap(levelNum, mapMode);
		sortObjectIndex();

		// leftObjIndex starts past the end, so the left walk adds nothing until culling steps it
		// back; the right walk starts from the first object.
		leftObjIndex = objectCount;
		rightObjIndex = 0;
		int startY = levelOffsets[arrayIndex + 1];
		for (int i = 0; i < 3; i++) {
			heroes[i].setPosition(
					levelOffsets[arrayIndex + 0] + 15 * i, startY);
		}
		camera.setRange(0, 0, mapWidth, mapHeight);
	}

	/**
	 * frameCounter is reset last, so the timeline's frames count from the moment the stage is
	 * ready; eventIndices holds cursors for three heroes and the extra sprite.
	 */
	private void loadStage(int aStage) {
		this.stage = aStage;
		timelineIndex = 0;
		eventIndex = 0;
		dialogIndex = 0;
		eventIndices = new int[3 + 1];
		for (int i = 0; i < 3; i++) {
			heroes[i] = new Player2(i);
		}
		initActors();
		cueTick = 0;
		loadLevel(aStage, 0);
		loadTimeline(aStage);
		camera.setPosition(eventTimes[0], eventTimes[1]);
		frameCounter = 0;
	}

	private void initMenu() {
		menuIndex = 0;
		coverImage = loadImage("cover.png");
		statusIcons = new ImageSet(loadImage("bb.png"), sheetFrames,
				0, 3);
		// On the first visit the cover slides down 4 pixels per tick from -102. Later visits start
		// it at 10 with introTimer already at 28, so the menu appears on the next tick.
		if (firstRun) {
			introTimer = 0;
			coverY = -102;
			firstRun = false;
		} else {
			introTimer = 28;
			coverY = 10;
		}
		for (int i = 0; i < 3; i++) {
			heroes[i] = new Player2(i);
		}
		objectBuffer = new int[3][];
		for (int i = 0; i < 3; i++) {
			objectBuffer[i] = new int[heroCues[i].length];
		}
		heroCueIndex = new int[3];
		nextCueTimes = new int[3];
		heroes[0].setPosition(102, 340);
		heroes[1].setPosition(37, 340);
		heroes[2].setPosition(80, 340);
		camera.setPosition(0, 202);
		// Health and cheat progress reset on every menu visit.
		startHealth = 3;
		for (int i = 0; i < cheatCodes.length; i++) {
			keyProgress[i] = 0;
		}
	}

	private void initRetry(int deadHero) {
		frameCounter = 0;
		transitionTick = 0;
		menuChoice = 0;
		transitioning = false;
		suImage = loadImage("su.png");
		initActors();
		// The fallen hero lies at (123, 145) in state 10 with no speed. The others start off
		// screen to the left in state 1, and step stops each one at its lineup spot.
		heroes[0].setPosition(-48, 139);
		heroes[1].setPosition(-60, 139);
		heroes[2].setPosition(-100, 139);
		player.setPosition(85, 139);
		for (int b = 0; b < 3; b++) {
			if (b == deadHero) {
				heroes[b].setPosition(123, 145);
				heroes[b].setState(10, 1);
				heroes[b].m_speedX = heroes[b].m_speedY = 0;
				continue;
			}
			heroes[b].setState(1, 1);
		}
		player.changeAction(1, true);
	}

	private void initEndScreen() {
		initActors();
		frameCounter = 0;
		heroes[0].setPosition(-48, 139);
		heroes[1].setPosition(-60, 139);
		heroes[2].setPosition(-100, 139);
		// Same lineup as the retry screen, but with no fallen hero; the extra sprite starts
		// further left, at -220.
		player.setPosition(-220, 139);
		for (int b = 0; b < 3; b++) {
			heroes[b].setState(1, 1);
		}
		player.changeAction(1, true);
	}

	private void initActors() {
		int[][] sequences = {
				{ 0, 1, 0 },
				{ 4, 2, 0, 1048578, 0 },
				{ 0, 2097153, 16748544, 2097153,
						16748545,
						2097153, 16748544,
						2097153,
						16748545,
						2097153, 16748544,
						2097153,
						16748545,
						2097157,
						16748544, 3145737, 0 },
				{ 0, 3145729, 0 }, { 0, 2097153, 0 }, };
		// changeAction indexes the rows of sequences set on this actor.
		ImageSet sheet = new ImageSet(loadImage("ts.png"), 30, 30);
		player = new com.pellevel.game.Actor();
		player.setPresentation(sheet);
		player.setActionSequences(sequences);
		player.setExtent(30, 30);
	}

	public final boolean isAutoRunning() {
		return true;
	}

	/**
	 * Returns the collisionList offset, a multiple of 5, of the first record of the given kind
	 * that overlaps the rectangle, or -1 if none does. Only records within 20 pixels on x, or 30
	 * on y, along the scroll axis are tested.
	 */
	public static int findCollision(int worldX, int worldY, int width,
			int height, int kind) {
		int searchStart;
		int searchEnd;
		if (scrollAxis == 0) {
			searchStart = worldX - 0x14;
			searchEnd = worldX + width + 0x14;
		} else {
			searchStart = worldY - 0x1e;
			searchEnd = worldY + height + 0x1e;
		}
		for (int a = 0; a < collisionList.length; a += 5) {
			int objMin = collisionList[a + LegendGame.scrollAxis];
			int objMax = collisionList[a + LegendGame.scrollAxis + 2] + objMin;
			if ((objMax <= searchStart || searchEnd <= objMin)) {
				// A record starting past the window ends the search, which relies on the records
				// ascending along the scroll axis.
				if (objMin > searchEnd) {
					break;
				}
			} else {
				// The kind is bits 3 to 7 of the fifth field, so a value of 26 gives 26 >> 3 = 3.
				if (((collisionList[a + 4] & 0xff) >> 3) == kind) {
					if (Game.isRectIntersect(worldX, worldY, width, height,
							collisionList[a + 0], collisionList[a + 1],
							collisionList[a + 2], collisionList[a + 3])) {
						return a;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Reads /res/<n>.data as DataInputStream big-endian fields. File -1 is mostly skipped and
	 * keeps only Actor.frameTables; file 0 fills tileData, spawns the current level's enemies, and
	 * fills mapTiles and mapEvents. Most counts are single signed bytes.
	 */
	private static void loadData(int fileNumber) {
		StringBuffer path = new StringBuffer();
		DataInputStream in = null;
		try {
			path.append("/res/").append(fileNumber).append(".data");
			in = new DataInputStream(path.getClass().getResourceAsStream(
					path.toString()));
			// Skipped blocks are still read field by field so that later fields line up.
			if (fileNumber < 0) {
				int amount = in.readUnsignedByte();
				for (int master = 0; master < amount; master += 14) {
					in.readByte();
					for (int b = 0; b < 14; b++) {
						if (b % 14 > 2) {
							if (b % 14 <= 5) {
								in.readUnsignedByte();
							} else {
								in.readInt();
							}
						}
					}
				}
				int groups = in.readByte();
				for (int j1 = 0; j1 < groups; j1++) {
					int len = in.readByte();
					for (int k = 0; k < len; k++) {
						if (k % 4 <= 2) {
							in.readByte();
						} else {
							in.readInt();
						}
					}
				}
				int tables = in.readByte();
				Actor.frameTables = new int[tables][];
				for (int k4 = 0; k4 < tables; k4++) {
					int len = in.readByte();
					Actor.frameTables[k4] = new int[len];
					for (int i1 = 0; i1 < len; i1++) {
						// In each table, every third value from index 0 is unsigned and the rest
						// are signed.
						Actor.frameTables[k4][i1] = i1 % 3 != 0 ? in.readByte()
								: in.readUnsignedByte();
					}
				}
				for (int j5 = 0; j5 < 6; j5++) {
					int k1 = in.readInt();
					for (int l2 = 0; l2 < k1; l2++) {
						if (j5 < 4) {
							if ((l2 % 4) != 3) {
								in.readByte();
							} else {
								in.readInt();
							}
						} else {
							if ((l2 & 1) == 0) {
								in.readByte();
							} else {
								in.readInt();
							}
						}
					}
				}
			} else {
				int count = in.readByte();
				tileData = new int[count][];
				for (int j1 = 0; j1 < count; j1++) {
					int len = in.readByte();
					tileData[j1] = new int[len];
					for (int l11 = 0; l11 < len; l11++) {
						int i1 = l11 % 5;
						// In each five-value record, fields 0 and 1 are shorts and fields 3 and 4
						// are bytes; field 2 is not read and stays 0.
						if (i1 <= 1) {
							tileData[j1][l11] = in.readShort();
						} else if (i1 >= 3) {
							tileData[j1][l11] = in.readByte();
						}
					}
				}

				// Enemies for currentLevel go straight into bulletList, with the kind from field 4
				// and the position from fields 0 and 1.
				for (int i1 = 0; i1 < tileData[currentLevel].length; i1 += 5) {
					bulletList.addChild(new Enemy(tileData[currentLevel][i1 + 4],
							tileData[currentLevel][i1], tileData[currentLevel][i1 + 1]));
				}

				int k4 = in.readByte();
				for (int l4 = 0; l4 < k4; l4++) {
					int i1 = l4 % 5;
					if (i1 <= 1) {
						in.readShort();
					} else if (i1 <= 3) {
						in.readByte();
					}
				}
				int j5 = in.readByte();
				for (int k5 = 0; k5 < j5; k5 += 3) {
					in.readShort();
					in.readShort();
					in.readByte();
				}
				int k5 = in.readByte();
				for (int l5 = 0; l5 < k5; l5++) {
					if (l5 <= 1) {
						in.readShort();
					} else {
						in.readByte();
					}
				}
				int size = in.readByte();
				mapTiles = new int[size];
				for (int i1 = 0; i1 < size; i1++) {
					// Field 0 is a byte and fields 1 to 3 are shorts; field 4 is not read.
					if (i1 % 5 == 0) {
						mapTiles[i1] = in.readByte();
					} else if (i1 % 5 <= 3) {
						mapTiles[i1] = in.readShort();
					}
				}
				size = in.readByte();
				mapEvents = new long[size][];
				for (int i1 = 0; i1 < size; i1++) {
					count = in.readByte();
					mapEvents[i1] = new long[count];
					for (int l1 = 0; l1 < count; l1++) {
						mapEvents[i1][l1] = in.readLong();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		mapLoaded = true;
	}

	private static void loadMap(int mapNumber, int mapMode) {
		StringBuffer path = new StringBuffer();
		DataInputStream in = null;
		try {
			if (mapMode == 0) {
				path.append("/res/c").append(mapNumber).append(".map");
			} else if (mapMode == 1) {
				path.append("/res/").append("0").append('_').append(mapNumber)
						.append(".map");
			}
			in = new DataInputStream(".map".getClass().getResourceAsStream(
					path.toString()));
			// The header holds the display count, the collision count, the map size, a settings
			// word (low byte scroll axis, bits 8 to 31 background colour masked to RGB), a word
			// packing two streamed counts, and ten start coordinates.
			int entryCount = in.readShort();
			int len = in.readShort();
			int[] objects = new int[len * 5];
			clipRects = new int[25];
			mapWidth = in.readShort();
			mapHeight = in.readShort();
			int settings = in.readInt();
			scrollAxis = (settings & 0xff);
			bgColor = (settings >> 8) & 0x00ffffff;
			int counts = in.readInt();
			// streamed holds six ints per object. If the file has more streamed entries than
			// this count, the write throws and the catch abandons the rest of the map.
			objectCount = ((counts >>> 18) & 0x7f) + (counts & 0x3ff);
			int[] streamed = new int[objectCount * 6];

			for (int l11 = 0; l11 < 10; l11++) {
				levelOffsets[l11] = in.readShort();
			}

			int count = 0;
			for (int m = 0; m < entryCount; m++) {
				int l1 = in.readInt();
				int k3 = in.readInt();
				int data = in.readInt();
				// x is bits 20 to 31 and y bits 8 to 19 of l1, both sign-extended; width and
				// height come from the same bits of k3, with height not sign-extended. Example: l1
				// 0x0640C80F gives x 100, y 200 and kind 15.
				int x = l1 >> 20;
				int y = (l1 << 12) >> 20;
				int w = k3 >> 20;
				int h = (k3 >> 8) & 0x0fff;
				// type holds k3's low byte in bits 8 to 15 and the kind in bits 0 to 7.
				int type = ((k3 & 0xff) << 8) | (l1 & 0xff);
				// Kind / 10 sorts the records: 10 to 19 and 80 to 89 are streamed later by
				// updateObjects, 60 to 69 become actors in actorLayer, and 100 to 109 become
				// background pieces; other kinds are ignored.
				switch ((type & 0xff) / 10) {
				case 1:
				case 8: {
					int base = count * 6;
					streamed[base + 0] = x;
					streamed[base + 1] = y;
					streamed[base + 2] = w;
					streamed[base + 3] = h;
					streamed[base + 4] = data;
					streamed[base + 5] = type;
					count++;
					break;
				}
				case 6: {
					Actor actor = new Actor(data & 0xffff, actorLayer.numberOfChild());
					int i1 = data >>> 25;
					actor.setPresentation(new TiledImageLayer(sprites[(tileOffsets[i1] >> 0x8) & 0xff],
							(data << 7) >>> 28, (data << 11) >>> 27,
							tileOffsets[i1] & 0xff));
					actor.setPosition(x, y);
					actor.setExtent(w, h);
					actorLayer.addChild(actor);
					break;
				}
				case 10: {
					Senery obj = new Senery();
					int g = type >> 8 & 0xff;
					int i1 = data >>> 25;
					obj.setPresentation((g == 0) ? new TiledImageLayer(
							sprites[(tileOffsets[i1] >> 0x8) & 0xff],
							(data << 7) >>> 28, (data << 11) >>> 27,
							tileOffsets[i1] & 0xff)
							: sprites[(tileOffsets[i1] >> 0x8) & 0xff]);
					obj.setPosition(x, y);
					backgroundLayer.addChild(obj);
					break;
				}
				default:
					break;
				}
			}
			objectList = streamed;

			for (int m = 0; m < len; m++) {
				int i1 = m * 5;
				int l1 = in.readInt();
				int k3 = in.readInt();
				objects[i1 + 0] = l1 >> 20;
				objects[i1 + 1] = (l1 << 12) >> 20;
				objects[i1 + 2] = k3 >> 20;
				objects[i1 + 3] = (k3 >> 8) & 0x0fff;
				int kind = l1 & 0xff;
				if (kind == 24) {
					// a clipping rectangle for a force field zone
					objects[i1 + 4] = in.readInt();
					// Bits 8 to 15 of the extra word pick a zone from 0 to 4, and x, y, size and
					// the word itself are copied into it.
					int slot = (objects[i1 + 4] >> 8) & 0xff;
					for (int k = 0; k < 5; k++) {
						clipRects[slot * 5 + k] = objects[i1 + k];
					}
				} else {
					objects[i1 + 4] = kind;
				}
			}
			collisionList = objects;
		} catch (Exception e) {
			System.out.println("map exception");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * Loads one group of images per call and returns false so the loading state moves on by one
	 * step. From step 5 on, it returns whatever MusicPlayer.loadNext reports.
	 */
	private boolean loadAssets() {
		switch (loadStep) {
		case 0:
			fireImages = new Image[2];
			fireImages[0] = loadImage("ff0.png");
			fireImages[1] = loadImage("ff1.png");
			return false;
		case 1:
			iconSheet = loadImage("i.png");
			tileSet = new ImageSet(iconSheet, 16, 16);
			frameImage = loadImage("uf.png");
			Player2.loadSprites();
			return false;
		case 2:
			utImages = new Image[3];
			for (int i = 0; i < utImages.length; i++) {
				utImages[i] = loadImage("ut" + i + ".png");
			}
			heartSet = new ImageSet(loadImage("uh.png"), 10, 9);
			uiImage = loadImage("ui.png");
			return false;
		case 3:
			iconSet = new ImageSet(loadImage("d0.png"), 12, 12);
			digitSet = new ImageSet(loadImage("d1.png"), digitFrames, 0,
					4);
			return false;
		case 4:
			enemyFrames = new ImageSet(loadImage("e.png"), tileFrames, 0,
					14);
			return false;
		default:
			if (MusicPlayer.loadNext()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Reads /res/c<n>.data: level lengths, the camera timeline, four routes and the dialog
	 * timings, each as an int count followed by that many ints. A read error is swallowed, and
	 * arrays not yet reached keep their old contents.
	 */
	private void loadTimeline(int stageNumber) {
		DataInputStream js = null;
		StringBuffer s = new StringBuffer();
		try {
			s.append("/res/c").append(stageNumber).append(".data");
			js = new DataInputStream(s.getClass().getResourceAsStream(
					s.toString()));
			int c = js.readInt();
			levelTimes = new int[c];
			for (int i = 0; i < levelTimes.length; i++) {
				levelTimes[i] = js.readInt();
			}
			c = js.readInt();
			eventTimes = new int[c];
			for (int i = 0; i < eventTimes.length; i++) {
				eventTimes[i] = js.readInt();
			}
			routeSteps = new int[4][];
			for (int i = 0; i < routeSteps.length; i++) {
				routeSteps[i] = new int[js.readInt()];
				for (int b = 0; b < routeSteps[i].length; b++) {
					routeSteps[i][b] = js.readInt();
				}
			}
			c = js.readInt();
			dialogTimings = new int[c];
			for (int i = 0; i < dialogTimings.length; i++) {
				dialogTimings[i] = js.readInt();
			}
		} catch (Exception ex) {
		} finally {
			if (js != null) {
				try {
					js.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * Called once per tick in state 6; returning false keeps loading and lets step advance
	 * loadStep.
	 */
	private boolean updateLoading() {
		int startIndex = 0;
		if (loaded) {
			loadLevel(currentLevel, 1);
			return true;
		}
		// Step 0 drops the previous images before asking for garbage collection, so the old and
		// new sets are not held at once, and it sets up the hero that runs across the bar.
		if (loadStep == 0) {
			fireImages = null;
			iconSheet = null;
			tileSet = null;
			frameImage = null;
			utImages = null;
			heartSet = null;
			uiImage = null;
			iconSet = null;
			digitSet = null;
			sprites = null;
			player = null;
			System.gc();
			sprites = new Object[77];
			loadedCount = 0;
			for (int i = 0; i < 3; i++) {
				heroes[i] = new Player2(i);
			}
			heroSlot = rand(0, 3);
			heroes[heroSlot].changeAction(3, true);
			heroes[heroSlot].setPosition(0, 104);
		}
		// nextState picks the MusicPlayer.indexTable row of images to load; level play uses row 5
		// + currentLevel, so level 2 uses row 7.
		switch (nextState) {
		case 1:
			startIndex = 4;
			break;
		case 2:
			startIndex = 5 + currentLevel;
			break;
		case 8:
			startIndex = 0;
			break;
		case 13:
			startIndex = 1;
			break;
		case 14:
			startIndex = 5;
			if (currentLevel == 3) {
				startIndex++;
			}
			break;
		default:
			break;
		}

		if (!loadAssets()) {
			return false;
		}
		// The row must list image numbers in ascending order, since the scan matches them against
		// i from 0 to 76. Each call loads at most length / 10 + 1 images, so a 25-entry list loads
		// 3 per tick.
		if (loadStep >= Limits.slotCount) {
			int count = loadedCount;
			for (int i = 0; i <= 76; i++) {
				if (MusicPlayer.indexTable[startIndex][loadedCount] == i) {
					if (loadedCount - count > MusicPlayer.indexTable[startIndex].length / 10) {
						return false;
					}
					sprites[i] = loadImage(i + ".png");
					loadedCount++;
					if (loadedCount >= MusicPlayer.indexTable[startIndex].length) {
						break;
					}
				}
			}
		}
		if (loadStep >= Limits.slotCount + 10) {
			loadLevel(currentLevel, 1);
		}
		return true;
	}

	protected final void paint(Graphics g) {
		g.setFont(MusicPlayer.smallFont);
		switch (gameState) {
		case 1:
			paintCoverScreen(g);
			break;
		case 2:
		case 4:
			paintWorld(g);
			paintEvents(g);
			paintHud(g);
			break;
		case 3:
			paintTransition(g);
			break;
		case 6:
			if (!loaded) {
				paintLoading(g);
			}
			break;
		case 7:
			paintLevelSelect(g);
			break;
		case 8:
		case 13:
		case 14:
			// Skipped while frameCounter is 0, the frame on which a stage has just been loaded.
			if (frameCounter != 0) {
				paintWorld(g);
			}
			break;
		case 9:
			paintLevelClear(g);
			break;
		case 10:
			paintRetry(g);
			break;
		case 11:
		case 12:
			paintPageView(g);
			break;
		case 15:
			paintWorld(g);
			paintTextScroll(g);
			break;
		default:
			break;
		}
		// Drawn after every screen, so the dialog box always sits on top.
		paintDialog(g);
	}

	public final void showDialog(int index) {
		// Opens a dialog only during play with none already open, starting the 1000 ms paging
		// guard; only indexes from 17 up are rewrapped here, with textOffset reset.
		if (dialogIndex == 0 && gameState == 2) {
			lastPageTime = System.currentTimeMillis();
			dialogIndex = index;
			if (index >= 17) {
				textOffset = 0;
				pageBreaks = wrapText(strings[index], 130);
			}
			// Painting at once matters because step stops ticking while a dialog is open.
			repaint();
			serviceRepaints();
		}
	}

	public final void pause() {
		suspended = true;
		MusicPlayer.stop(-1);
		if (gameState == 2 && dialogIndex == 0) {
			changeState(4, 0);
		}
	}

	/**
	 * Removes children that lie fully before, or start after, the same window updateObjects uses.
	 * In mode 0 the cursor on the side the child left is stepped back; other modes keep children
	 * whose Z is 500.
	 */
	private static void cullObjects(Control list, int mode) {
		int start = (scrollAxis == 0 ? camera.getX() : camera.getY()) - 20;
		int end = (scrollAxis == 0 ? start + 176 : start + 208) + 40;
		int count = list.numberOfChild();
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			Control obj = list.getChild(i);
			int pos = scrollAxis == 0 ? obj.getX() : obj.getY();
			if (pos + (scrollAxis == 0 ? obj.getWidth() : obj.getHeight()) < start
					|| pos > end) {
				if (mode == 0) {
					if (pos > end) {
						rightObjIndex--;
					} else {
						leftObjIndex--;
					}
				} else if (obj.getZ() == 500) {
					continue;
				}
				list.removeChild(i);
				// After a removal the next child shifts into index i, so i steps back and the
				// count is reread.
				i--;
				count = list.numberOfChild();
			}
		}
	}

	public final void resume() {
		suspended = false;
		dialogIndex = 0;
		heroes[activeHero].lastKey = 0;
		if (heroes[activeHero].state == 1) {
			heroes[activeHero].settleAt(heroes[activeHero].getX(),
					heroes[activeHero].getY());
		}
	}

	// sorts object indices by their far edge along the scroll axis, descending
	private static void sortObjectIndex() {
		sortedIndex = new int[objectCount * 2];
		for (int i = 0; i < objectCount; i++) {
			int base = i * 6;
			sortedIndex[2 * i] = base;
			int edge = base + scrollAxis;
			sortedIndex[2 * i + 1] = objectList[edge] + objectList[edge + 2];
		}
		// A bubble sort run from the back that exits early once a pass makes no swap; far edges
		// 50, 120 and 80 end up as 120, 80, 50.
		for (int i = 0; i < objectCount - 1; i++) {
			boolean swapped = false;
			for (int j = objectCount - 1 - 1; j >= i; j--) {
				int p = j << 1;
				if (sortedIndex[p + 3] > sortedIndex[p + 1]) {
					int index = sortedIndex[p + 2];
					int edge = sortedIndex[p + 3];
					sortedIndex[p + 2] = sortedIndex[p];
					sortedIndex[p + 3] = sortedIndex[p + 1];
					sortedIndex[p] = index;
					sortedIndex[p + 1] = edge;
					swapped = true;
				}
			}
			if (!swapped) {
				return;
			}
		}
	}

	public static void triggerEvent(int id, int heroBit, int x,
			int y) {
		// Entry 0 of each event list is a header whose low 3 bits are a mask of which heroes may
		// trigger it. Hero bit 1, 2 or 4 gives eventHero 0, 1 or 2.
		int heroMask = (int) (mapEvents[id][0] & 0x7);
		if ((heroMask & heroBit) != 0) {
			eventStart = frameCounter;
			activeEvent = id;
			eventX = x;
			eventY = y;
			eventHero = heroBit / 2;
			unlockedFlags[id] = 1;
			System.out.println(id);
			// Accepting an even id from 2 to 12 also marks the odd id before it, so 6 marks 5 as
			// well.
			if (id >= 2 && id <= 12 && (id & 1) == 0) {
				unlockedFlags[id - 1] = 1;
			}
		}
	}

	public final void showNotify() {
		resume();
	}

	public final void step(long tick) {
		if (suspended) {
			return;
		}
		// An open dialog freezes play, but the cutscene states 8, 13 and 14 keep running so timed
		// dialogs do not stop the timeline.
		if (dialogIndex != 0 && gameState != 8 && gameState != 13 && gameState != 14) {
			return;
		}
		// Leaving frameCounter unchanged in state 4 freezes every frame-based timer during the
		// pause.
		if (gameState != 4) {
			frameCounter++;
		}
		frameFlags = 0;

		switch (gameState) {
		case 1:
		case 7:
		case 11:
		case 12:
			updateIntro(tick);
			break;
		case 2: {
			bulletList.step(tick);
			int j = bulletList.numberOfChild();
			for (int i = 0; i < j; i++) {
				Enemy enemy = (Enemy) bulletList.getChild(i);
				// Enemies of kinds 1, 3 and 4 are dropped once their box, grown by 30 pixels, no
				// longer touches the map; i and j step back so the next child is not skipped.
				if ((enemy.kind == 1 || enemy.kind == 3 || enemy.kind == 4)
						&& !isRectIntersect(enemy.getX(), enemy.getY(),
								enemy.getWidth() + 30, enemy.getHeight() + 30,
								0, 0, mapWidth, mapHeight)) {
					bulletList.removeChild(i);
					i--;
					j--;
				}
			}
			updateParticles();
			actorLayer.step(tick);
			updateTimedSpawns();
			heroes[1].step(tick);
			heroes[0].step(tick);
			heroes[2].step(tick);
			// With the default targetKey the camera follows the active hero; otherwise it moves
			// toward cameraPos under a speed limit of 20.
			if (targetKey == 0x7fffffff) {
				camera.aim(heroes[activeHero], 8);
				break;
			}
			camera.setSpeedLimit(20);
			camera.aim(cameraPos >> 16, cameraPos & 0x0000ffff, 1, 1, 8);
			break;
		}
		case 4:
			updateObjects();
			camera.setSpeedLimit(20);
			camera.aim(cameraPos >> 16, cameraPos & 0x0000ffff, 176,
					208, 8);
			break;
		case 6:
			if (updateLoading()) {
				loaded = true;
				changeState(nextState, 0);
				break;
			}
			loadStep++;
			heroes[heroSlot].step(tick);
			// The running hero's x is 176 * loadStep / (Limits.slotCount + 12).
			heroes[heroSlot].setPosition(176 * loadStep
					/ (Limits.slotCount + 10 + 2), heroes[heroSlot].getY());
			break;
		case 8:
			// Each cutscene state ends once frameCounter passes its stage length in levelTimes:
			// state 8 returns to the menu, 13 starts the scrolling text, and 14 loads the next
			// level.
			if (frameCounter > levelTimes[stage]) {
				changeState(1, 0);
				return;
			}
			updateTimeline();
			for (int i = 0; i < 3; i++) {
				heroes[i].step(tick);
			}
			player.step(tick);
			updateObjects();
			break;
		case 9:
			for (int i = 0; i < 3; i++) {
				heroes[i].step(tick);
			}
			player.step(tick);
			// The clear screen also moves on by itself after 100 ticks, taking the same branches
			// as the confirm key.
			if (frameCounter > 100) {
				if (currentLevel == 1) {
					changeState(14, 2);
				} else if (currentLevel == 3) {
					changeState(14, 3);
				} else {
					currentLevel++;
					changeState(6, 2);
				}
			}
			break;
		case 10:
			// Before confirmation, heroes stop at their lineup spots. At transitionTick the fallen
			// hero stands up, 10 ticks later all of them walk, and 50 ticks after transitionTick
			// the level reloads.
			if (transitioning && frameCounter - transitionTick == 50) {
				changeState(6, 2);
				break;
			}
			if (transitionTick == 0) {
				int place = 0;
				for (int i = 0; i < 3; i++) {
					if (heroes[i].getX() >= MusicPlayer.lineupX[place]
							&& heroes[i].state != 10) {
						heroes[i].setState(4, 1);
						place++;
					}
				}
				if (player.getX() >= MusicPlayer.lineupX[2]) {
					player.changeAction(0, true);
				}
			} else if (transitionTick == frameCounter) {
				for (int i = 0; i < 3; i++) {
					if (heroes[i].state == 10) {
						heroes[i].setPosition(heroes[i].getX(), 139);
						heroes[i].setState(4, 1);
					}
				}
				player.changeAction(2, false);
			} else if (transitionTick + 10 == frameCounter) {
				for (int i = 0; i < 3; i++) {
					heroes[i].setState(1, 1);
				}
			}
			player.step(tick);
			for (int i = 0; i < 3; i++) {
				heroes[i].step(tick);
			}
			break;
		case 13:
			if (frameCounter > levelTimes[stage]) {
				changeState(15, 0);
				return;
			}
			updateTimeline();
			for (int i = 0; i < 3; i++) {
				heroes[i].step(tick);
			}
			updateObjects();
			break;
		case 14:
			if (frameCounter > levelTimes[stage]) {
				currentLevel++;
				changeState(6, 2);
				return;
			}
			updateTimeline();
			for (int i = 0; i < 3; i++) {
				heroes[i].step(tick);
			}
			player.step(tick);
			updateObjects();
			break;
		case 15:
			textY--;
			// textY falls one pixel per tick from 208, so the text scrolls for 589 ticks before
			// the menu returns.
			if (textY < -380) {
				changeState(1, 1);
			}
			break;
		default:
			break;
		}
		try {
			updateObjects();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		updateEffects();
		repaint();
		serviceRepaints();
	}

	private void updateTimeline() {
		// Camera segments start after the first two values. With start 10, end 40 and a step of
		// (2, 0), the camera moves 2 pixels right on frames 11 to 41, and frame 41 also advances
		// to the next segment.
		int i = 2 + timelineIndex * 4;
		if (i < eventTimes.length) {
			if (frameCounter > eventTimes[i]) {
				camera.move(eventTimes[i + 2], eventTimes[i + 3]);
			}
			if (frameCounter > eventTimes[i + 1]) {
				timelineIndex++;
			}
		}
		int i1;
		for (i1 = 0; i1 < 3; i1++) {
			final int cue = eventIndices[i1];
			// A hero's next route step starts the frame after its stateEnd. It sets the action and
			// speed, pushes stateEnd forward by the step's duration, and moves the cursor 5 ints.
			if (cue < routeSteps[i1].length
					&& frameCounter - heroes[i1].stateEnd == 1) {
				heroes[i1].changeAction(
						routeSteps[i1][cue + 3] + routeSteps[i1][cue + 4], true);
				heroes[i1].m_speedX = routeSteps[i1][cue + 1];
				heroes[i1].m_speedY = routeSteps[i1][cue + 2];
				heroes[i1].stateEnd += routeSteps[i1][cue + 0];
				eventIndices[i1] += 5;
			}
		}

		// the fourth route drives the extra sprite
		int k = eventIndices[3];
		// After the hero loop i1 is 3, so this reads the fourth route and cursor, timed by cueTick
		// instead of a hero's stateEnd.
		if (k < routeSteps[i1].length && frameCounter - cueTick == 1) {
			player.changeAction(routeSteps[i1][k + 3] + routeSteps[i1][k + 4], true);
			player.m_speedX = routeSteps[i1][k + 1];
			player.m_speedY = routeSteps[i1][k + 2];
			this.cueTick += routeSteps[i1][k + 0];
			eventIndices[i1] += 5;
		}
		// Dialog timings are groups of three: the frame to open a dialog, the frame to close it,
		// and an offset added to string 28.
		k = eventIndex * 3;
		if (k < dialogTimings.length) {
			if (frameCounter == dialogTimings[k]) {
				textOffset = 0;
				pageBreaks = wrapText(strings[dialogTimings[k + 2] + 28], 130);
				loadDialog(28 + dialogTimings[k + 2]);
			}
			if (frameCounter == dialogTimings[k + 1]) {
				eventIndex++;
				dialogIndex = 0;
			}
		}
	}

	private static void updateEffects() {
		int increment = 7;
		for (int b = 0; b < effects.length; b += increment) {
			if (effects[b + 3] <= 0) {
				continue;
			}
			effects[b + 3]--;
			// Example for row 0 with length 5. At 4 ticks left, group 1 gives frame -1, so nothing
			// is drawn. At 3 and 2, threshold 3 is passed and frame 0 shows at (-9, 17). At 1,
			// frame 1 shows at (-9, 8). At 0 the search runs off the row, nothing changes, and the
			// slot is free.
			int index = 1;
			while (animSequences[effects[b + 2]].length > index
					&& effects[b + 3] <= animSequences[effects[b + 2]][index]) {
				index += 4;
			}
			if (index + 1 < animSequences[effects[b + 2]].length) {
				effects[b + 5] = animSequences[effects[b + 2]][index + 2];
				effects[b + 6] = animSequences[effects[b + 2]][index + 3];
				effects[b + 4] = animSequences[effects[b + 2]][index + 1];
			}
		}
	}

	private static void updateParticles() {
		int bound = 0;
		if ((bound = particleLayer.numberOfChild()) <= 0) {
			return;
		}
		// Items rise 1 pixel for four ticks and sink 1 pixel for the next four, so they bob
		// without drifting.
		boolean flag = (frameCounter & 0x7) < 4;
		for (int i = 0; i < bound; i++) {
			particleLayer.getChild(i).move(0, flag ? -1 : 1);
		}
	}

	private static void updateTimedSpawns() {
		for (int i = 0; i < 20; i += 4) {
			if (timedSpawns[i] == 0) {
				continue;
			}
			int time = frameCounter - timedSpawns[i];
			// Tiles drop 2 pixels per tick until 22 ticks after their start frame.
			if (time <= 22) {
				timedSpawns[i + 2] = timedSpawns[i + 2] + 2;
			}
		}
	}

	private void updateIntro(long tick) {
		// The camera scrolls right 4 pixels per tick and wraps back to x 0 at mapWidth - 176,
		// shifting the heroes left by the same amount so they keep their place on screen; with
		// mapWidth 704 the wrap happens at 528.
		if (camera.getX() >= mapWidth - 176) {
			camera.setPosition(0, camera.getY());
			for (int i = 0; i < 3; i++) {
				heroes[i].setPosition(heroes[i].getX() - mapWidth + 176,
						heroes[i].getY());
			}
		}
		camera.move(4, 0);
		introTimer++;
		if (introTimer < 28) {
			coverY += 4;
		}
		for (int i = 0; i < 3; i++) {
			if (introTimer >= nextCueTimes[i]) {
				// Each row of heroCues is a list of triples: delay, state and state argument.
				// The cue index wraps, so a one-triple row repeats every delay.
				nextCueTimes[i] = heroCues[i][0 + 3 * heroCueIndex[i]] + introTimer;
				heroes[i].setState(heroCues[i][1 + 3 * heroCueIndex[i]],
						heroCues[i][2 + 3 * heroCueIndex[i]]);
				heroCueIndex[i]++;
				// Wraps after the last full triple; row 0 has 12 ints, so its index runs from 0 to
				// 3.
				if (heroCueIndex[i] > heroCues[i].length / 3 - 1) {
					heroCueIndex[i] = 0;
				}
			}
			heroes[i].step(tick);
		}
	}
}
