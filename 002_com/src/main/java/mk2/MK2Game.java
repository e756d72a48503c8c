/*
 * Runs the game canvas as a frame-stepped state machine keyed on iGameState: init loads the text
 * table and key map and enters loading, step advances one frame of the current state, paint draws
 * the matching screen, and handleEvent turns key and pointer events into state changes or Monkey
 * input. Level content is read from packed resource bundles by readResByteArray into shared static
 * arrays (terrain, world pieces, enemies, items, rooms) that the scenery culling, enemy spawning,
 * collision and minimap routines all read. Nearly all state is static and shared with Monkey,
 * Enemies, Bosses and Config. The loading frames must run before any gameplay state touches the
 * controls, camera or images. Progress is written to and read back from the midlet's record store.
 */
package mk2;

import com.pellevel.game.Camera2D;
import com.pellevel.game.Control;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;
import com.pellevel.game.Senery;
import com.pellevel.game.TiledImageLayer;
import com.pellevel.util.TextResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public class MK2Game extends Game {

	/**
	 * Key codes passed with Config.KEY_SCHEMAS to setKeyMap; handleEvent compares the mapped key
	 * against these same values (1 and 6 step menus and help pages back and forth, 2 and 5 move
	 * the minimap sideways, 101 to 108 act as command keys).
	 */
	public static final int[] KEY_VALUES = { 2, 5, 1, 6, 101, 108, 109, 104,
			105, 106, 107, 102, 103 };

	public static Object[] All_Presentations;
	/**
	 * Indexed by a picture id from level data. Bits 8 to 15 select an entry of All_Presentations,
	 * the low byte is passed as a parameter to TiledImageLayer or MyLayer, and a nonzero value
	 * above bit 16 makes presentation type 1 use a MyLayer. For example a value of 0x0203 would
	 * select presentation 2 with parameter 3.
	 */
	public static final int[] All_PicIDs = { 0, 0, 512, 768, 256, 1280, 1536,
			1792, 2048, 512, 768, 1024, 66817, 1536, 1792, 66816, 66818, 2048,
			2304, 2560, 2816, 67840, 68608, 68864, 68865, 68866, 68867, 67329,
			67329, 67331, 5632, 5888, 6144, 3584 };
	public static String[] PROMPT;
	public static Image imgCover;
	public static Image imgGUI1;
	public static Image imgGUI2;
	public static Image[] aImgSmoke = new Image[2];
	public static Image[] sparcle = new Image[2];
	public static Image imgItems;
	public static Image imgMKHead;
	public static ImageSet imgSetItems;
	public static ImageSet imgSetUpdate;
	public static Camera2D camera;

	/**
	 * Screen state: -1 before init, 7 loading, 1 main menu, 2 gameplay, 3 help text, 4 one-step
	 * room entry, 5 minimap, 6 transform screen, 8 text from PROMPT[51], 9 timed message that
	 * leads into 8.
	 */
	public static int iGameState = -1;
	public static int iCurMenuItem = 1;
	public static int iCurLevel;
	public static int iCurRoom;
	public static int[] aCurTerrain;
	public static int[] aCurLevel;
	/**
	 * Five spawn points stored as x, y pairs read from the map header; initContainers picks a pair
	 * by the spawn index packed in its argument.
	 */
	public static int[] aCurMapInitPositions = new int[10];
	/**
	 * Pairs of (offset into aCurLevel, end coordinate on the scroll axis), sorted by descending
	 * end in scanLevelData; the near cursor walks this array.
	 */
	public static int[] aCurReverse;
	/**
	 * Read from the map header and used both as a flag and as an array offset: 0 means the level
	 * scrolls along x, and 1 picks the y field of each x, y, w, h record.
	 */
	public static int iCurMapSroll;
	public static int iBGColor;
	public static int iCurWorldCount;
	public static int iNearCursor;
	public static int iFarCursor;
	/**
	 * Set to 1 once the player answers the save prompt in the current room; drawEffects stops
	 * blinking the save marker while it is nonzero.
	 */
	public static int ibSaved;
	/**
	 * Offset into aCurLevel of the save-point piece found by scanLevelData, or 0 when none was
	 * found.
	 */
	public static int ibSaveSpot;
	/**
	 * 0 while running, 1 pause menu, 2 save prompt, 3 to 40 hint text indexed into PROMPT with an
	 * offset of 10, 41 and above text taken from PROMPT at that index.
	 */
	public static int ibGamePaused;
	public static long iPauseTime;
	public static boolean bHasBoss;
	/**
	 * Enemy entries of the current room, five ints each: x, y, spawn slot, type and parameter. The
	 * slot is 0 before spawning, child index plus one while active in cEnemy, and its negation
	 * while parked. A negative type marks a boss.
	 */
	public static int[] aCurEnemies;
	public static int[][] ALL_ENEMIES;
	/**
	 * Seven effect slots of three ints each: expiry frame, x and y. Slot 0 takes timed smoke,
	 * slots 1 to 3 take short smoke, and the last three slots hold the level-up, sparkle and ring
	 * effects in that order.
	 */
	public static int[] aEffectsData = new int[21];
	public static byte[] aTransformPower = new byte[5];
	public static byte[] aBossTerminate = new byte[5];
	/**
	 * Raw bytes of the four level map bundles, kept in memory so readResByteArray can serve type-2
	 * requests without reopening resources.
	 */
	public static byte[][] aByteLevels;
	public static int iCurHelpIndex;
	public static int[] aStringCuts;
	public static int[] aHelpTextCuts;

	Config config = new Config();
	public static final int logo0 = 10900;
	public static final int logo1 = 10901;
	public static final int logo2 = 10902;
	public Image imgLogo0;
	public Image imgLogo1;
	public Image imgLogo2;

	static Image img_left = null;
	static Image img_right = null;
	static Image img_map = null;
	static Image img_par = null;
	static boolean b_pointer = false;
	static int curKeyValue = 0;

	/**
	 * Exceptions from the base init are ignored, so loading continues regardless. State 7 is
	 * entered last, which schedules the loading frames that build the rest of the game.
	 */
	public void init() {

		try {
			super.init();
		} catch (Exception e) {
		}

		TextResource lan = new TextResource();
		// PROMPT holds 56 strings; the code indexes it up to 55.
		PROMPT = lan.open("/text.txt", 56, 0);

		setFrameRate(9000);
		setKeyMap(Config.KEY_SCHEMAS, KEY_VALUES);

		changeGameStateTo(7, 0);

	}

	/**
	 * iFrameCount counts unpaused steps; iActGameFrame is a target frame that loading, room entry
	 * and the timed message measure against.
	 */
	public static int iFrameCount;
	public static int iActGameFrame;

	/**
	 * Runs once per step in state 7. init sets iActGameFrame ten frames ahead and step increments
	 * iFrameCount first, so the difference goes 9, 8 and so on; differences above 5 do nothing,
	 * and cases 5, 4, 3, 2, 1 then run in that order. Presentations and GUI images therefore load
	 * before the sprites, level bytes and camera, then the controls and common tables, and case 1
	 * finally opens the records and switches to the menu.
	 */
	public static void loading() {

		switch (iActGameFrame - iFrameCount) {
		case 1:
			MK2Midlet.openRecord();
			aHelpTextCuts = cutString(PROMPT[37], CD.W_HELP_TEXT);
			changeGameStateTo(1, 0);
			b_pointer = true;
			System.gc();
			break;
		case 2:

			cWhole = new Control();
			cBground = new Control();
			cWorld = new Control();
			cPlatform = new Control();
			cEnemy = new Control();
			cItems = new Control();
			cFground = new Control();
			cDyEnemy = new Control();
			actorMK = new Monkey();
			actorMK.setZ(CC.Z_MONKEY);
			cBground.setZ(CC.Z_BGOUND);
			cWorld.setZ(CC.Z_WORLD);
			cPlatform.setZ(CC.Z_PLATFORM);
			cEnemy.setZ(CC.Z_ENEMY);
			cDyEnemy.setZ(39);
			cItems.setZ(21);
			cFground.setZ(CC.Z_FGROUND);
			// The gameplay layers are children of cWhole in this order, and each gets a z value
			// first; cBground is not added here because paint draws it separately with its own
			// offset.
			cWhole.addChild(cWorld);
			cWhole.addChild(cPlatform);
			cWhole.addChild(cEnemy);
			cWhole.addChild(cDyEnemy);
			cWhole.addChild(cItems);
			cWhole.addChild(actorMK);
			cWhole.addChild(cFground);
			// Loads the tables shared by all levels (enemy properties, paths, bullets, rooms and
			// doors) before any room is entered.
			loadConstantInfos(4);
			break;
		case 3:
			byte[] aByte = readResByteArray("com", 21, 0);
			Monkey.imgSetMK = new ImageSet(Image.createImage(aByte, 0,
					aByte.length), Monkey.cellsForMK, 0, 25);
			// Copies each level file byte by byte into memory; an IOException stops the copy and
			// leaves the remaining aByteLevels entries null.
			aByteLevels = new byte[4][];
			try {
				for (int i = 0; i < 4; i++) {
					InputStream in = ".map".getClass().getResourceAsStream(
							"/res/" + i + ".map");
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					int ch;
					while ((ch = in.read()) != -1) {
						bout.write(ch);
					}
					aByteLevels[i] = bout.toByteArray();
					bout.close();
					in.close();
				}
			} catch (IOException e) {
			}
			aByte = readResByteArray("com", 22, 0);
			short[] aBoss0Cells = new short[] { 0, 0, 83, 36, 83, 0, 71, 36 };
			Bosses.imgSetBosses[0] = new ImageSet(Image.createImage(aByte, 0,
					aByte.length), aBoss0Cells, 0, 2);
			// Boss image sets 1 and 3 reuse enemy image sets 3 and 4 instead of loading new
			// images.
			Bosses.imgSetBosses[1] = Enemies.imgeSet_AllEnemies[3];
			aByte = readResByteArray("com", 24, 0);
			Bosses.imgSetBosses[2] = new ImageSet(Image.createImage(aByte, 0,
					aByte.length), 40, 40);
			Bosses.imgSetBosses[3] = Enemies.imgeSet_AllEnemies[4];
			aByte = readResByteArray("com", 23, 0);
			Bosses.imgSetBosses[4] = new ImageSet(Image.createImage(aByte, 0,
					aByte.length), 26, 26);
			camera = new Camera2D();
			camera.setExtent(240, 320);
			break;
		case 4:
			aByte = readResByteArray("com", 18, 0);
			imgGUI1 = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 19, 0);
			imgGUI2 = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 14, 0);
			sparcle[0] = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 15, 0);
			sparcle[1] = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 20, 0);
			imgItems = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 16, 0);
			aImgSmoke[0] = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 17, 0);
			aImgSmoke[1] = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 25, 0);
			imgMKHead = Image.createImage(aByte, 0, aByte.length);
			aByte = readResByteArray("com", 26, 0);
			imgSetUpdate = new ImageSet(Image.createImage(aByte, 0,
					aByte.length), 37, 37);
			imgSetItems = new ImageSet(imgItems, 14, 14);
			break;
		case 5:
			System.gc();
			// Entries 5 and 13 are cut into ImageSets of 16 and 11 pixel cells; every other entry
			// stays a plain Image, so callers must cast according to the index.
			All_Presentations = new Object[14];
			for (int i = 0; i < 14; i++) {
				aByte = readResByteArray("com", i, 0);
				switch (i) {
				case 5:
					All_Presentations[i] = new ImageSet(Image.createImage(
							aByte, 0, aByte.length), 16, 16);
					break;
				case 13:
					All_Presentations[i] = new ImageSet(Image.createImage(
							aByte, 0, aByte.length), 11, 11);
					break;
				default:
					All_Presentations[i] = Image.createImage(aByte, 0,
							aByte.length);
					break;
				}
			}
			break;
		}

	}

	public static Control cWhole;
	public static Control cBground;
	public static Control cWorld;
	public static Control cPlatform;
	public static Control cEnemy;
	public static Control cDyEnemy;
	public static Control cItems;
	public static Monkey actorMK;
	public static Control cFground;

	/**
	 * Removes the first child until none are left, which empties the control whatever its size.
	 */
	public static void clearupControl(Control c) {
		while (c.numberOfChild() != 0) {
			c.removeChild(0);
		}
	}

	/**
	 * Converts the current level and room into an offset in aRooms, where each room takes five
	 * ints. Rooms of earlier levels are added first: level 2, room 3 gives 23 + 16 + 3 = 42, so
	 * the offset is 210. The four counts add up to 67 rooms.
	 */
	public static int getRoomIndex() {
		int[] ROOM = { 23, 16, 16, 12 };
		int iL = iCurLevel;
		int i = iCurRoom;
		while (iL > 0) {
			--iL;
			i += ROOM[iL];
		}
		return i * 5;
	}

	public static int cameraRangeW;
	public static int cameraRangeH;

	/**
	 * The argument packs the level in bits 8 to 15, the spawn index in bits 16 to 23 and the room
	 * in bits 24 to 31. For example 0x40000 with level 1 in bits 8 to 15 enters level 1 at spawn
	 * 4, whose x, y sit at aCurMapInitPositions[8] and [9].
	 */
	public static void initContainers(int i) {

		int t = (i >> 8) & 0xff;
		int popID = ((i >> 16) & 0xff) << 1;
		iCurRoom = (i >> 24) & 0xff;

		clearupControl(cBground);
		clearupControl(cWorld);
		clearupControl(cPlatform);
		clearupControl(cEnemy);
		clearupControl(cDyEnemy);
		clearupControl(cFground);
		ibSaved = 0;
		bHasBoss = false;

		// Before tables are replaced, the collected flags of the level being left are copied into
		// its record buffer. An iCurLevel of -1 marks a new or loaded game, for which the monkey's
		// transform and timers are reset instead.
		if (iCurLevel != -1) {
			calCurRecordBuffer(1);
		} else {
			actorMK.transformingTo(0, 0);
			Monkey.iDirection = 1;
			Monkey.iFramePoison = -1;
			Monkey.iFrameInjure = -1;
		}

		// A level change reloads that level's enemies and items, then either creates a fresh
		// record buffer or copies saved collected flags back into aItems. With iCurLevel at -1
		// this always runs.
		if (iCurLevel != t) {
			iCurLevel = t;
			loadConstantInfos(iCurLevel);
			if (aRecordBuffer[iCurLevel] == null) {
				aRecordBuffer[iCurLevel] = calCurRecordBuffer(0);
			} else {
				getRecordBuffer();
			}
		}
		// Marks the room as visited for the minimap and the completion percentage.
		aRooms[getRoomIndex() + 4] = 1;
		aCurEnemies = ALL_ENEMIES[iCurRoom];
		t = aCurEnemies.length;
		// Clears every spawn slot so checkEnemies and the room-entry step treat all enemies as not
		// yet spawned.
		for (i = 0; i < t; i += 5) {
			aCurEnemies[i + 2] = 0;
		}
		// loadMap must run first because scanLevelData reads the aCurLevel and iCurWorldCount it
		// sets.
		loadMap(iCurRoom);
		scanLevelData();
		// iNearCursor starts past the end and iFarCursor at the start. Scenery therefore enters
		// only through the far edge until some piece leaves through the near edge.
		iNearCursor = iCurWorldCount;
		iFarCursor = 0;
		// popID was already doubled, so it indexes the x of the chosen pair and popID + 1 its y.
		actorMK.setPosition(aCurMapInitPositions[popID],
				aCurMapInitPositions[popID + 1]);
		camera.setRange(0, 0, cameraRangeW, cameraRangeH);
		// Only horizontally scrolling rooms get a look-ahead distance of 20.
		camera.setLookForwardDistance(iCurMapSroll == 0 ? 20 : 0);
		clearupControl(cItems);
		t = aItems.length;
		// aItems holds five ints per item (room, x, y, z, collected flag); only items of this room
		// whose flag is 0 are shown.
		for (i = 0; i < t; i += 5) {
			if (aItems[i] == iCurRoom && aItems[i + 4] == 0) {
				addItem(aItems[i + 3], aItems[i + 1], aItems[i + 2]);
			}
		}
	}

	/**
	 * Sets the state, then does the one-time work of entering it; the per-frame work is in step,
	 * drawing in paint.
	 */
	public static void changeGameStateTo(int state, int info) {
		iGameState = state;
		switch (iGameState) {
		case 2:
			if (Monkey.iMKState >= 8 && info == 0) {
				actorMK.changeStateTo(4, 0);
			}
			break;
		// Room entry: one frame of delay, then the containers are rebuilt at once from the packed
		// info.
		case 4:
			iActGameFrame = iFrameCount + 1;
			initContainers(info);
			break;
		case 7:
			iActGameFrame = iFrameCount + 10;
			break;
		// Places one decorative enemy on the menu. aME holds three groups of four ints (x, y,
		// type, parameter); the random result is multiplied by 4 to choose a group, and only
		// results 0 to 2 index inside aME.
		case 1:
			clearupControl(cEnemy);
			int t1 = Game.rand(0, 2);
			int[] aME = { 86, 161, 9, 13, 30, 166, 10, 14, 73, 10, 11, 15 };
			t1 <<= 2;
			cEnemy.addChild(new Enemies(aME[t1 + 2], aME[t1], aME[t1 + 1],
					aME[t1 + 3], 1));
			MK2Midlet.game.setFrameRate(9000);
			break;
		// Falls through to case 3 after replacing the help text, so both text screens start on
		// their first page.
		case 8:
			aHelpTextCuts = cutString(PROMPT[51], CD.W_HELP_TEXT);
		case 3:
			iCurHelpIndex = 0;
			break;
		// Centres the 210 by 260 map view on the monkey's marker, which is the room's minimap
		// position plus the room size scaled by the monkey's share of the room extent. For example
		// a room at x 50, width 20, with the monkey halfway across gives a marker at 60 and an
		// offset of 105 - 60 = 45.
		case 5:
			int t = getRoomIndex();
			t1 = 210;
			int t2 = 260;
			iMiniMapX = (t1 >> 1)
					- (aRooms[t] + aRooms[t + 2] * Monkey.MK_X / cameraRangeW);
			iMiniMapY = (t2 >> 1)
					- (aRooms[t + 1] + aRooms[t + 3] * Monkey.MK_Y
							/ cameraRangeH);

			// Scroll limits compare the view against a 470 by 300 map: 210 - 470 = -260 lets x
			// range from -260 to 0, and 260 - 300 = -40 lets y range from -40 to 0.
			t = t1 - 470;
			if (t < 0) {
				iMiniMinX = t;
				iMiniMaxX = 0;
			} else {
				iMiniMinX = 0;
				iMiniMaxX = t;
			}
			t = t2 - 300;
			if (t < 0) {
				iMiniMinY = t;
				iMiniMaxY = 0;
			} else {
				iMiniMinY = 0;
				iMiniMaxY = t;
			}
			iMiniMove = 0;
			t2 = 0;
			// Completion is visited rooms out of all 67, truncated: 10 visited rooms give 1000 /
			// 67 = 14 percent.
			for (t = 0; t < aRooms.length; t += 5) {
				if (aRooms[t + 4] == 1) {
					++t2;
				}
			}
			iMapComplete = t2 * 100 / 67;
			break;
		case 6:
			aStringCuts = cutString(PROMPT[27 + Monkey.iNextTransform - 1],
					CD.W_DESCRIBLE_TEXT);
			break;
		case 9:
			iActGameFrame = iFrameCount + 30;
			break;
		}
	}

	/**
	 * pause only acts during unpaused gameplay, so hiding the canvas in other states leaves them
	 * as they are.
	 */
	protected void hideNotify() {
		pause(1);
	}

	protected void showNotify() {
	}

	/**
	 * Called once per frame. A paused game returns before the frame counter or any state advances,
	 * so timed states and effects freeze until resume clears ibGamePaused.
	 */
	public void step(long m) {

		System.gc();
		if (ibGamePaused != 0) {
			return;
		}

		++iFrameCount;

		switch (iGameState) {
		case 7:
			loading();
			break;
		case 2:
			imgCover = null;
			if (Monkey.iMKState == 8) {
				Config.addCommand(4, 0);
			} else if (ibGamePaused != 1
					&& (ibGamePaused > 2 || ibGamePaused != 1)) {
				Config.addCommand(4, 3);
			}
			// Order matters: scenery is streamed in and out first, enemies are spawned or parked,
			// actors move, and the camera follows the monkey's new position last.
			checkValidSenery();
			checkEnemies();
			cEnemy.step(m);
			cDyEnemy.step(m);
			stepItems();
			cPlatform.step(m);
			actorMK.step(m);
			camera.aim(actorMK, Monkey.iDirection == 0 ? 4 : 8);
			break;
		// Room entry snaps the camera to the monkey with no speed limit and spawns, at once,
		// enemies already inside the inner region around it, but only when the room's first entry
		// is not a boss. Because step increments iFrameCount before the check, the target set by
		// changeGameStateTo(4) is met on the first step, so this state lasts a single step.
		case 4:
			camera.setSpeedLimit(Integer.MAX_VALUE);
			camera.aim(actorMK, Monkey.iDirection == 0 ? 4 : 8);
			int t1 = camera.getX() - 30;
			int t2 = camera.getY() - 30;
			for (int i = 0; i < aCurEnemies.length; i += 5) {
				if (isOnePointInRegion(aCurEnemies[i], aCurEnemies[i + 1], t1,
						t2, CC.wInner, CC.hInner) && aCurEnemies[3] >= 0) {
					aCurEnemies[i + 2] = cEnemy.addChild(new Enemies(
							aCurEnemies[i + 3], aCurEnemies[i],
							aCurEnemies[i + 1], aCurEnemies[i + 4], 0)) + 1;
				}
			}
			checkValidSenery();
			if (iFrameCount >= iActGameFrame) {
				// Restores a finite camera speed: the monkey's top speed in horizontal rooms, 20
				// in vertical ones.
				camera.setSpeedLimit(iCurMapSroll == 0 ? Monkey.iMaxSpeed : 20);
				changeGameStateTo(2, 0);
			}
			break;
		case 3:
		case 8:
			Config.addCommand(0, 2);
			break;
		case 1:
			Config.addCommand(1, 0);
			cEnemy.step(m);
			break;
		// iMiniMove holds two signed 16-bit deltas, x in the low half and y in the high half;
		// casting each half to short restores its sign, so 0xfffa0000 moves y by -6. The offsets
		// are clamped to the limits set on entering the minimap.
		case 5:
			Config.addCommand(0, 2);
			t1 = (short) (iMiniMove & 0xffff);
			t2 = (short) ((iMiniMove >> 16) & 0xffff);
			iMiniMapX += t1;

			if (iMiniMapX < iMiniMinX) {
				iMiniMapX = iMiniMinX;
			} else if (iMiniMapX > iMiniMaxX) {
				iMiniMapX = iMiniMaxX;
			}
			iMiniMapY += t2;
			if (iMiniMapY < iMiniMinY) {
				iMiniMapY = iMiniMinY;
			} else if (iMiniMapY > iMiniMaxY) {
				iMiniMapY = iMiniMaxY;
			}
			break;
		case 6:
			Config.addCommand(0, 2);
			break;
		case 9:
			Config.addCommand(0, 0);
			if (iFrameCount > iActGameFrame) {
				changeGameStateTo(8, 0);
			}
			break;
		}
		this.repaint();
		this.serviceRepaints();
	}

	public void pause() {

	}

	/**
	 * Bar lengths are scaled from the current and maximum values and start at x 26: with a
	 * MAX_HP_MP_LENGTH of 50, half health gives 25 + 28 = 53 as the end point. The HP bar is
	 * skipped when HP is 0 or below, while the MP bar is always drawn. The transform icon shows
	 * only when the selected transform is unlocked.
	 */
	public static void drawLargeGUI(Graphics g) {

		// b is true once Monkey.iFramePoison is behind Monkey.iFrameCount, and the bar is red
		// then. Otherwise it is green and skips every fourth frame; cTop = 0x80000000 means don't
		// draw.
		boolean b = Monkey.iFramePoison < Monkey.iFrameCount;
		int cTop;
		int cMiddle = 0;
		int cBottom = 0;

		g.drawImage(imgGUI1, 4, 4, Graphics.LEFT | Graphics.TOP);

		g.drawImage(imgGUI2, CD.X_imgGUI2, 2, Graphics.LEFT | Graphics.TOP);
		if (aTransformPower[Monkey.iNextTransform - 1] == 1) {
			drawNum(3 + Monkey.iNextTransform, 146, 8, 14, 14, g, imgItems);
		}
		if (b) {
			cTop = 0xfca9ac;
			cMiddle = 0xed1b23;
			cBottom = 0x90080d;
		} else {
			if ((iFrameCount & 3) != 0) {
				cTop = 0xa9fcd1;
				cMiddle = 0x1bed7f;
				cBottom = 0x089d50;
			} else {
				cTop = 0x80000000;
			}
		}
		int t;
		if (cTop != 0x80000000) {
			t = Monkey.iHP * CD.MAX_HP_MP_LENGTH / Monkey.iMaxHP + 28;
			if (Monkey.iHP > 0) {
				g.setColor(cTop);
				g.drawLine(26, 9, t, 9);
				g.setColor(cMiddle);
				g.drawLine(26, 10, t, 10);
				g.setColor(cBottom);
				g.drawLine(26, 11, t, 11);
			}
		}
		t = Monkey.iMP * CD.MAX_HP_MP_LENGTH / Monkey.iMaxMP + 28;
		g.setColor(0x66ccff);
		g.drawLine(26, 16, t, 16);
		g.setColor(0x4892dd);
		g.drawLine(26, 17, t, 17);
		g.drawLine(26, 18, t, 18);
	}

	/**
	 * Same colours and blinking as drawLargeGUI, but bars are filled rectangles whose width is the
	 * scaled value minus 1, and the HP bar is drawn only when that width is 0 or more.
	 */
	public static void drawSmallGUI(Graphics g) {
		boolean b = Monkey.iFramePoison < Monkey.iFrameCount;
		int cTop;
		int cMiddle = 0;
		int cBottom = 0;
		g.setColor(0);
		g.drawRoundRect(141, 1, 17, 17, 2, 2);
		g.setColor(0xffffff);
		g.fillRoundRect(142, 2, 16, 16, 2, 2);
		if (aTransformPower[Monkey.iNextTransform - 1] == 1) {
			drawNum(3 + Monkey.iNextTransform, 143, 3, 14, 14, g, imgItems);
		}
		if (b) {
			cTop = 0xfca9ac;
			cMiddle = 0xed1b23;
			cBottom = 0x90080d;
		} else {
			if ((iFrameCount & 3) != 0) {
				cTop = 0xa9fcd1;
				cMiddle = 0x1bed7f;
				cBottom = 0x089d50;
			} else {
				cTop = 0x80000000;
			}
		}
		imgSetItems.drawCell(g, 2, 2, 2);
		g.setColor(0xffffff);
		g.drawRect(16, 4, 33, 7);
		if (cTop != 0x80000000) {
			int t = Monkey.iHP * CD.MAX_HP_MP_LENGTH / Monkey.iMaxHP - 1;
			if (t >= 0) {
				g.setColor(cTop);
				g.fillRect(17, 5, t, 2);
				g.setColor(cMiddle);
				g.fillRect(17, 7, t, 2);
				g.setColor(cBottom);
				g.fillRect(17, 9, t, 2);
			}
		}
		imgSetItems.drawCell(g, 3, 51, 2);
		g.setColor(0xffffff);
		g.drawRect(65, 4, 33, 7);
		int t = Monkey.iMP * CD.MAX_HP_MP_LENGTH / Monkey.iMaxMP - 1;
		g.setColor(0xffdc69);
		g.fillRect(66, 5, t, 2);
		g.setColor(0xc5972c);
		g.fillRect(66, 7, t, 4);
	}

	/**
	 * The four button images are loaded together on the first call; an IOException skips drawing
	 * and the load is tried again on the next call. Anchor 20 is TOP | LEFT.
	 */
	public void drawTouchScreenGUI(Graphics g) {
		try {
			if (img_left == null || img_right == null) {
				img_left = Image.createImage("/res/left.png");
				img_right = Image.createImage("/res/right.png");
				img_map = Image.createImage("/res/map.png");
				img_par = Image.createImage("/res/par.png");
			}
			g.drawImage(img_left, 127, 9, 20);
			g.drawImage(img_right, 166, 9, 20);
			g.drawImage(img_map, 179, 5, 20);
			g.drawImage(img_par, 210, 5, 20);
		} catch (IOException e) {
		}
	}

	/**
	 * Draws the screen for the current state; the loading branch also covers state -1, before init
	 * has run.
	 */
	public void paint(Graphics g) {

		switch (iGameState) {
		case -1:
		case 7:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			if (iGameState == 7) {
				g.setFont(Config.font);
				Enemies.imgeSet_AllEnemies[3].drawCell(g, iFrameCount & 1, CD.X_LOADIMG,
						CD.Y_LOADIMG);
				// Progress is (7 - frames left) * 20 percent: 7 frames left shows 0 and 2 frames
				// left shows 100, the last value painted before the menu takes over. Negative
				// early values are shown as 10.
				int cX = (7 - iActGameFrame + iFrameCount) * 20;
				if (cX < 0) {
					cX = 10;
				}
				drawDoubleText(g, PROMPT[34] + cX + '%', 123, CD.Y_LOADINGTEXT, 0xffffff,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 1:
		case 3:
		case 8: {
			// The cover image is loaded lazily; gameplay sets imgCover to null, so it is loaded
			// again on return to the menu.
			if (imgCover == null) {
				imgCover = loadImage("cv.png");
			}
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			int cX, tX;
			// Three tree columns from Config.XY_TREES, each eight pieces tall at 50-pixel steps,
			// with the second image placed 16 pixels to the right of the first.
			for (cX = 0; cX < 6; cX += 2) {
				for (tX = 0; tX < 8; ++tX) {
					g.drawImage((Image) All_Presentations[11],
							Config.XY_TREES[cX], Config.XY_TREES[cX + 1]
									+ 50 * tX, Graphics.TOP | Graphics.LEFT);
					g.drawImage((Image) All_Presentations[12],
							Config.XY_TREES[cX] + 16,
							Config.XY_TREES[cX + 1] + 50 * tX,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			for (tX = 0; tX < 15; ++tX) {
				g.drawImage((Image) All_Presentations[0], tX << 4, 192,
						Graphics.LEFT | Graphics.TOP);

			}
			g.setFont(Config.font);
			int cY, tY;
			if (iGameState == 1) {
				cX = 120;
				g.drawImage(imgCover, cX, CD.Y_imgCover, Graphics.TOP | Graphics.HCENTER);
				drawNoteBook(g, 82, 65, 75, 100, 0x555555);
				// Menu item 2 is not drawn and items after it move up one line, so no gap shows;
				// handleEvent also steps over item 2.
				for (tX = 0; tX < 6; ++tX) {
					cY = tX == iCurMenuItem ? 0xffff00 : 0xe1e1e1;
					tY = CD.Y_MENU_TEXT + tX * CD.INTERVAL_MENU_TEXT;
					if (tX >= 3) {
						tY -= CD.INTERVAL_MENU_TEXT;
					}
					if (tX == 2) {
						continue;
					}
					drawDoubleText(g, PROMPT[tX], cX, tY, cY, Graphics.TOP
							| Graphics.HCENTER);
				}
				g.setClip(0, 0, 240, 320);
				cEnemy.paint(g);
			} else {

				drawNoteBook(g, 20, 20, 200, 280, 0);
				drawNoteBook(g, 0, 295, 50, 22, 0x555555);
				drawNoteBook(g, 190, 295, 50, 22, 0x555555);
				if (iGameState == 3) {
					drawTexts(g, aHelpTextCuts, PROMPT[37], iCurHelpIndex,
							15, 25, 25, Graphics.TOP | Graphics.LEFT);
				} else {
					drawTexts(g, aHelpTextCuts, PROMPT[51], iCurHelpIndex,
							15, 120, 25, Graphics.TOP | Graphics.HCENTER);
				}
				g.setColor(0xffffff);
				g.drawString(PROMPT[38], 25, 298, Graphics.TOP
						| Graphics.HCENTER);

				// A page is 30 ints, that is 15 lines. The total is the full pages, plus one when
				// the line count is not a multiple of 15: 40 lines give 80 / 30 = 2, and 40 % 15 =
				// 10, so 3 pages.
				cX = 30;
				cY = aHelpTextCuts.length / cX;
				g.drawString((iCurHelpIndex / cX + 1)
						+ "/"
						+ ((aHelpTextCuts.length >> 1) % 15 == 0 ? cY
								: cY + 1), 215, 298, Graphics.TOP
						| Graphics.HCENTER);

			}
			break;
		}
		case 2:
			g.setClip(0, 0, 240, 320);
			int cX = camera.getX();
			int cY = camera.getY();
			g.setColor(iBGColor);
			g.fillRect(0, 0, 240, 320);
			if (cBground.numberOfChild() != 0) {
				// The background layer moves at a quarter of the camera's speed, giving a parallax
				// effect.
				g.translate(-(cX >> 2), -(cY >> 2));
				cBground.paint(g);
			}
			camera.paint(g);
			cWhole.paint(g);
			drawEffects(g);
			g.translate(cX, cY);
			drawLargeGUI(g);

			// The pause box is sized to the hint text: up to four lines, 18 pixels each plus 10.
			// States 1 and 2 use a fixed single-line box with two soft-key boxes.
			if (ibGamePaused != 0) {
				int tX = aStringCuts != null ? aStringCuts.length >> 1 : 1;
				iLineCount = (tX <= 4 ? tX : 4);
				int tY = iLineCount * 18 + 10;
				g.setFont(Config.font);
				drawNoteBook(g, 20, 35, 200, ibGamePaused > 2 ? tY : 25,
						0x555555);
				if (ibGamePaused <= 2) {
					drawNoteBook(g, 0, 295, 50, 22, 0x555555);
					drawNoteBook(g, 190, 295, 50, 22, 0x555555);
					g.setColor(0xffffff);
					if (ibGamePaused == 1) {
						g.drawString(PROMPT[8], 120, 40, Graphics.TOP
								| Graphics.HCENTER);
						g.drawString(PROMPT[9], 215, 298, Graphics.TOP
								| Graphics.HCENTER);
						g.drawString(PROMPT[10], 25, 298, Graphics.TOP
								| Graphics.HCENTER);
					} else {
						g.drawString(PROMPT[11], 120, 40, Graphics.TOP
								| Graphics.HCENTER);
						g.drawString(PROMPT[12], 25, 298, Graphics.TOP
								| Graphics.HCENTER);
						g.drawString(PROMPT[40], 215, 298, Graphics.TOP
								| Graphics.HCENTER);
					}
				} else {
					// Hints below 41 read PROMPT at ibGamePaused + 10 (state 3 reads PROMPT[13]);
					// 41 and above index PROMPT directly.
					drawTexts(g, aStringCuts, PROMPT[ibGamePaused < 41 ? ibGamePaused
							- 3 + 13
							: ibGamePaused], iCurHelpIndex, iLineCount, 25, 40,
							Graphics.TOP | Graphics.LEFT);
					// The down arrow shows while more pages follow, using the same page count rule
					// as the help screen, with iLineCount lines per page.
					cX = iLineCount << 1;
					cY = aStringCuts.length / cX;
					if (iCurHelpIndex / cX + 1 < ((aStringCuts.length >> 1)
							% iLineCount == 0 ? cY : cY + 1)) {
						((ImageSet) All_Presentations[13]).drawFastly(g, 1,
								204, 35 + tY - 4);
					}
					if (ibGamePaused == 43) {
						Bosses.imgSetBosses[2].drawCell(g, 0, 120, 264);
					} else if (ibGamePaused == 45) {
						for (tX = 1; tX <= 8; ++tX) {
							Bosses.imgSetBosses[4].drawCell(g, 1,
									120 - (tX << 3), 264 - (tX << 2));
						}
						Bosses.imgSetBosses[4].drawCell(g, 0, 120, 264);
					}

				}
			}
			// Drawn on top of everything, including any pause box, while the monkey is in state 8.
			if (Monkey.iMKState == 8) {
				g.setFont(Config.font);
				drawNoteBook(g, 20, 35, 200, 25, 0x555555);
				drawNoteBook(g, 0, 295, 50, 22, 0x555555);
				g.setColor(0xffffff);
				g.drawString(PROMPT[39], 120, 40, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString(PROMPT[10], 25, 298, Graphics.TOP
						| Graphics.HCENTER);
			}
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			break;
		case 5:
			drawMiniMap(g);
			break;
		case 6:
			drawTransformGUI(g);
			break;
		case 9:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(Config.font);
			g.drawString(PROMPT[52], 120, 158, Graphics.TOP | Graphics.HCENTER);
			break;
		}
	}

	/**
	 * Events 1 and 2 are key press and release mapped through mapKeyCode. Other events reach
	 * Config.handleEvent only after loading has set b_pointer; if it returns 1 or 2, curKeyValue
	 * is used as the key. The result is always 0.
	 */
	public int handleEvent(int event, int px, int py, Object obj) {
		int key = 0;
		if (event == 1 || event == 2) {
			key = mapKeyCode(px);
		} else {
			if (b_pointer) {
				event = Config.handleEvent(event, px, py, obj);
				if (event == 1 || event == 2) {
					key = curKeyValue;
				}
			}
		}

		switch (iGameState) {
		case 2:
		case 4:
			if (ibGamePaused == 0) {
				// Key 104 opens the minimap unless the monkey is in state 6 with transform 0; all
				// other input goes to the monkey.
				if (event == 1 && key == 104) {
					if (Monkey.iMKState == 6 && Monkey.iCurTransform == 0) {
						break;
					}
					changeGameStateTo(5, 0);
				} else {
					actorMK.handleKeyEvents(event, key);
				}
			} else {
				// Pause menu: 102 resumes and 103 returns to the main menu. Save prompt: 102 and
				// 103 both resume and set ibSaved, but only 103 writes the save first.
				if (event == 1) {
					if (ibGamePaused == 1) {
						if (key == 102) {
							resume();
						} else if (key == 103) {
							ibGamePaused = 0;
							changeGameStateTo(1, 0);
						}
					} else if (ibGamePaused == 2) {
						if (key == 102 || key == 103) {
							if (key == 103) {
								saveRecordToRMS();
							}
							ibSaved = 1;
							resume();
						}
					} else {
						// Presses within one second of the pause are ignored. A hint below 41 is
						// marked as seen in aTutorHints, then each press shows the next page or
						// resumes after the last one.
						if (System.currentTimeMillis() > 1000 + iPauseTime) {
							if (ibGamePaused < 41) {
								aTutorHints[ibGamePaused - 3] = 1;
							}
							int iPageSize = iLineCount << 1;
							int iFullPages = aStringCuts.length / iPageSize;
							if (iCurHelpIndex / iPageSize + 1 < ((aStringCuts.length >> 1)
									% iLineCount == 0 ? iFullPages : iFullPages + 1)) {
								iCurHelpIndex += iLineCount << 1;
								this.repaint();
								this.serviceRepaints();
							} else {
								resume();
							}

						}
					}
				}
			}
			break;
		// Menu selection wraps over 0 to 5 and skips item 2: pressing key 1 on 3 gives 1, and on 0
		// gives 5.
		case 1:
			if (event == 1) {
				if (key == 1) {
					iCurMenuItem--;
					if (iCurMenuItem == 2) {
						iCurMenuItem--;
					}
					if (iCurMenuItem < 0) {
						iCurMenuItem = 5;
					}
				} else if (key == 6) {
					iCurMenuItem++;
					if (iCurMenuItem == 2) {
						iCurMenuItem++;
					}
					if (iCurMenuItem > 5) {
						iCurMenuItem = 0;
					}
				} else if (key == 101 || key == 103) {
					switchBack();
				}

			}
			break;
		case 3:
		case 8:
			if (event == 1) {
				// iCurHelpIndex moves in steps of 30 ints. Leaving state 8 restores the PROMPT[37]
				// cuts that state 8 replaced.
				int iPageSize = 30;
				if (key == 103) {
					if (iGameState == 8) {
						aHelpTextCuts = cutString(PROMPT[37], CD.W_HELP_TEXT);
					}
					changeGameStateTo(1, 0);
				} else if (key == 1) {
					iCurHelpIndex -= iCurHelpIndex == 0 ? 0 : iPageSize;
				} else if (key == 6) {
					int iPages = aHelpTextCuts.length / iPageSize;
					if ((aHelpTextCuts.length >> 1) % 15 != 0) {
						++iPages;
					}
					if (iPages > 1 && iCurHelpIndex < (iPages - 1) * 30) {
						iCurHelpIndex += 30;
					}
				}
			}
			break;
		case 5:
			// Press sets a 6-pixel scroll per frame in iMiniMove and release clears it. Leaving
			// with info 1 keeps the monkey's state when gameplay resumes.
			if (event == 1) {
				if (key == 1 || key == 6) {
					iMiniMove = key == 1 ? 0x60000 : 0xfffa0000;
				} else if (key == 2 || key == 5) {
					iMiniMove = key == 2 ? 6 : 0xfffa;
				} else if (key == 104 || key == 102) {
					actorMK.setVisible(true);
					changeGameStateTo(2, 1);
				} else if (key == 105) {
					changeGameStateTo(6, 0);
				}
			} else if (event == 2) {
				iMiniMove = 0x00000000;
			}
			break;
		// Keys 1 and 6 cycle the selected transform and re-cut its description, so the text always
		// matches the selection.
		case 6:
			if (event == 1) {
				if (key == 105) {
					changeGameStateTo(5, 0);
				} else if (key == 1) {
					Monkey.calNextTransform(0);
					aStringCuts = cutString(PROMPT[27 + Monkey.iNextTransform
							- 1], CD.W_DESCRIBLE_TEXT);
				} else if (key == 6) {
					Monkey.calNextTransform(1);
					aStringCuts = cutString(PROMPT[27 + Monkey.iNextTransform
							- 1], CD.W_DESCRIBLE_TEXT);
				} else if (key == 104 || key == 102) {
					actorMK.setVisible(true);
					changeGameStateTo(2, 1);
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * Splits str into lines that fit within w pixels, returned as start/end index pairs with the
	 * end exclusive. A '~' forces a break and is skipped, and the character that overflows a line
	 * starts the next one. For example, "ab~cd" gives 0, 2, 3, 5. At most 100 lines fit in aAllCuts.
	 */
	public static int[] cutString(String str, int w) {
		int[] aAllCuts = new int[200];
		int j = 0;
		int c = 0;
		int len = str.length();
		StringBuffer sb = new StringBuffer();
		while (j < len) {
			boolean b = false;
			int totalWid = w;
			aAllCuts[c++] = j;
			char t = str.charAt(j);
			while (t != '~') {
				sb.delete(0, sb.length());
				sb.append(t);
				// Widths are summed character by character against the budget, so kerning across
				// characters is not taken into account.
				int wid = Config.font.stringWidth(sb.toString());
				totalWid -= wid;
				if (totalWid < 0) {
					b = true;
					break;
				}
				++j;
				if (j >= len) {
					break;
				}
				t = str.charAt(j);
			}
			aAllCuts[c++] = j;
			if (!b) {
				++j;
			}
		}
		int[] aStr = new int[c];
		for (int i = 0; i < c; ++i) {
			aStr[i] = aAllCuts[i];
		}
		return aStr;
	}

	/**
	 * Acts on the chosen menu item. Item 0 loads the save and enters the saved room at spawn point
	 * 4; iCurLevel is set to -1 so the level tables are reloaded.
	 */
	public static void switchBack() {
		switch (iCurMenuItem) {
		case 0:
			int t = getRecordFromRMS();
			if (t != -1) {
				iCurLevel = -1;
				changeGameStateTo(4, ((iCurRoom & 0xFF) << 24) | 0x40000
						| ((t & 0xff) << 8));
				return;
			}
		// When there is no save, item 0 falls through to a new game, which clears all progress and
		// enters level 0, room 0, at spawn 0.
		case 1:
			aTutorHints = new int[7];
			aTransformPower = new byte[5];
			aBossTerminate = new byte[5];
			aRecordBuffer = new byte[4][];
			Monkey.iDP = 1;
			Monkey.iAP = 1;
			Monkey.iLevel = 1;
			Monkey.iMilestone = 10;
			Monkey.iExperience = 10;
			for (t = 0; t < aRooms.length; t += 5) {
				aRooms[t + 4] = 0;
			}
			iCurLevel = -1;
			Monkey.iMaxMP = Monkey.iMaxHP = 100;
			Monkey.iMP = Monkey.iHP = 100;
			changeGameStateTo(4, 0);
			break;
		// Toggles ibSound between 0 and 1 and stores it as a single byte in record 8; a store
		// failure is ignored.
		case 2:
			ibSound = 1 - ibSound;
			byte[] b = new byte[] { (byte) ibSound };
			try {
				MK2Midlet.rStore.setRecord(8, b, 0, 1);
			} catch (RecordStoreException e) {
			}
			break;
		case 3:
			changeGameStateTo(3, 0);
			break;
		case 4:
			changeGameStateTo(8, 0);
			break;
		case 5:
			MK2Midlet.closeData();
			MK2Midlet.game.endGame();
			MK2Midlet.game = null;
			MK2Midlet.quitApp();
			break;
		}
	}

	public boolean isAutoRunning() {
		return true;
	}

	/**
	 * Returns the aCurTerrain offset of the first rectangle of type t that intersects the box, or
	 * -1. A cheap test on the scroll axis, widened by 20 pixels in x or 30 in y, runs before the
	 * full rectangle test.
	 */
	public static int isCollideTerrain(int x, int y, int w, int h, int t) {
		int c, d;
		if (iCurMapSroll == 0) {
			c = x - 20;
			d = x + w + 20;
		} else {
			c = y - 30;
			d = y + h + 30;
		}
		for (int i = 0; i < aCurTerrain.length; i += 5) {
			int a = aCurTerrain[i + iCurMapSroll];
			int b = a + aCurTerrain[i + 2 + iCurMapSroll];
			if (b > c && d > a) {
				// The type is the low byte of field 4 shifted right by 3: a byte of 25 gives type
				// 3.
				if (((aCurTerrain[i + 4] & 0xff) >> 3) == t) {
					if (isRectIntersect(x, y, w, h, aCurTerrain[i],
							aCurTerrain[i + 1], aCurTerrain[i + 2],
							aCurTerrain[i + 3])) {
						return i;
					}
				}
			} else if (a > d) {
				// Stopping here is correct only while aCurTerrain is ordered by its start on the
				// scroll axis, so that no later piece can reach back into the range.
				return -1;
			}
		}
		return -1;
	}

	/**
	 * Keeps enemies in a ring around the view. An active enemy outside the outer region is parked
	 * with behaviour 6. A never-spawned or parked enemy comes back only when its point lies
	 * outside the inner region but inside the outer one. Rooms whose first entry is a boss take
	 * the boss branch instead.
	 */
	public static void checkEnemies() {
		int xInner = camera.getX() - 30;
		int yInner = camera.getY() - 30;
		int xOuter = xInner - 20;
		int yOuter = yInner - 20;
		int len = aCurEnemies.length;
		if (len > 0) {
			if (aCurEnemies[3] >= 0) {
				for (int i = 0; i < len; i += 5) {
					int a = aCurEnemies[i], b = aCurEnemies[i + 1], c = aCurEnemies[i + 2];
					// Stored slots are child indices of cEnemy and stay valid because this method
					// removes nothing from cEnemy; only initContainers clears it, together with
					// the slots.
					if (c > 0) {
						Enemies enemy = (Enemies) cEnemy.getChild(c - 1);
						a = enemy.getX();
						b = enemy.getY();
						if (!isOnePointInRegion(a, b, xOuter, yOuter, CC.wOuter, CC.hOuter)) {
							enemy.changeBehaviorTo(6, 1);
							aCurEnemies[i + 2] = -c;
						}
					} else if (!isOnePointInRegion(a, b, xInner, yInner, CC.wInner,
							CC.hInner)) {
						// A parked enemy is moved back to its spawn point with behaviour 0, and
						// its slot is negated back to active.
						if (isOnePointInRegion(a, b, xOuter, yOuter, CC.wOuter, CC.hOuter)) {
							if (c == 0) {
								Enemies enemy = new Enemies(aCurEnemies[i + 3],
										a, b, aCurEnemies[i + 4], 0);
								aCurEnemies[i + 2] = cEnemy.addChild(enemy) + 1;
							} else {
								Enemies enemy = (Enemies) cEnemy.getChild(-c - 1);
								enemy.setPosition(a, b);
								enemy.changeBehaviorTo(0, 0);
								aCurEnemies[i + 2] = -c;
							}
						}
					}
				}
			} else {
				// Boss id is -type - 1, so a type of -3 spawns boss 2. Each of the first two
				// entries spawns once, into cDyEnemy, unless aBossTerminate marks that boss as
				// done.
				if (aCurEnemies[2] == 0
						&& aBossTerminate[-aCurEnemies[3] - 1] == 0) {
					bHasBoss = true;
					cDyEnemy.addChild(new Bosses(-aCurEnemies[3] - 1,
							aCurEnemies[0], aCurEnemies[1], aCurEnemies[4]));
					aCurEnemies[2] = 1;
				}
				if (aCurEnemies.length > 5 && aCurEnemies[7] == 0
						&& aBossTerminate[-aCurEnemies[8] - 1] == 0) {
					bHasBoss = true;
					cDyEnemy.addChild(new Bosses(-aCurEnemies[8] - 1,
							aCurEnemies[5], aCurEnemies[6], aCurEnemies[9]));
					aCurEnemies[7] = 1;
				}
			}
		}
		// Dynamic actors outside the window are removed, except bosses.
		removeInvalidActors(cDyEnemy, 1);
	}

	/**
	 * Projectiles are Enemies added to cDyEnemy with a given z, so checkEnemies culls them with
	 * the other dynamic actors.
	 */
	public static void addWeapon(int type, int param, int x, int y, int z,
			int d) {
		Enemies enemy = new Enemies(type, x, y, param, d);
		enemy.setZ(z);
		cDyEnemy.addChild(enemy);
	}

	/**
	 * Frames left until expiry choose the look: 6 and 0 draw a 2 by 2 grid of the second smoke
	 * image 20 pixels apart, 5 and 1 the first image in the same grid, 4 and 2 a tighter grid 12
	 * apart, and 3 one image at the point.
	 */
	public static void drawSmoke(Graphics g, int i) {
		int index = aEffectsData[i] - iFrameCount;
		int w = 0;
		int c = 0;
		int tx = 0;
		int ty = 0;
		switch (index) {
		case 0:
		case 6:
			c = 1;
		case 1:
		case 5:
			tx = aEffectsData[i + 1] - 10;
			ty = aEffectsData[i + 2] - 10;
			w = 20;
			break;
		case 2:
		case 4:
			tx = aEffectsData[i + 1] - 6;
			ty = aEffectsData[i + 2] - 6;
			w = 12;
			break;
		case 3:
			g.drawImage(aImgSmoke[0], aEffectsData[i + 1], aEffectsData[i + 2],
					Graphics.LEFT | Graphics.TOP);
			return;
		default:
			break;
		}
		for (int j = 0; j < 2; ++j) {
			for (i = 0; i < 2; ++i) {
				g.drawImage(aImgSmoke[c], tx + j * w, ty + i * w,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Slots at offsets 0 to 9 are smoke; offset 12 draws the level-up cells 0 to 3 around the
	 * monkey as its 3 frames count down; offset 15 shows the sparkle; offset 18 draws two yellow
	 * circles.
	 */
	public static void drawEffects(Graphics g) {
		int len = aEffectsData.length;
		int i, t;
		for (i = 0; i < len; i += 3) {
			if (aEffectsData[i] >= iFrameCount) {
				if (i + 9 < len) {
					drawSmoke(g, i);
				} else {
					t = aEffectsData[i] - iFrameCount;
					if (i == len - 6) {
						if (t == 1) {
							g.drawImage(sparcle[0], aEffectsData[i + 1],
									aEffectsData[i + 2], Graphics.LEFT
											| Graphics.TOP);
						} else {
							g.drawImage(sparcle[1], aEffectsData[i + 1] - 5,
									aEffectsData[i + 2] - 4, Graphics.LEFT
											| Graphics.TOP);
						}
					} else if (i == len - 9) {
						imgSetUpdate.drawCell(g, 3 - t, Monkey.MK_X - 19,
								Monkey.MK_Y - 19);
					} else {
						g.setColor(0xffff00);
						g.drawArc(aEffectsData[i + 1] - 19,
								aEffectsData[i + 2] - 19, 53, 53, 0, 360);
						g.drawArc(aEffectsData[i + 1] - 20,
								aEffectsData[i + 2] - 20, 55, 55, 0, 360);
					}
				}
			}
		}

		// The save marker blinks between two colours every frame until the player has answered the
		// save prompt.
		if (ibSaveSpot != 0 && ibSaved == 0) {
			g.setColor((iFrameCount & 1) == 1 ? 0xff9933 : 0xff0000);
			g.fillRect(aCurLevel[ibSaveSpot] + 11, aCurLevel[ibSaveSpot + 1] + 11, 5, 3);
		}
	}

	/**
	 * Picks a slot from b: 1 to 6 put smoke at slot 0 lasting b frames; 0 takes the first expired
	 * short-smoke slot or is dropped when all are busy; 7 to 11 overwrite slot (12 - b) from the
	 * end for one frame (11 gives offset 18); 12 and above start the level-up effect only when it
	 * is not already running.
	 */
	public static void addSomke(int x, int y, int b) {
		int len = aEffectsData.length, i;
		if (b > 0 && b < 7) {
			aEffectsData[0] = iFrameCount + b;
			aEffectsData[1] = x - 6;
			aEffectsData[2] = y - 6;
		} else {
			if (b == 0) {
				for (i = 3; i < len - 9; i += 3) {
					if (aEffectsData[i] < iFrameCount) {
						aEffectsData[i] = iFrameCount + 3;
						aEffectsData[i + 1] = x - 6;
						aEffectsData[i + 2] = y - 6;
						return;
					}
				}
			} else if (b < 12) {
				i = (12 - b) * 3;
				aEffectsData[len - i] = iFrameCount + 1;
				aEffectsData[len - (i - 1)] = x;
				aEffectsData[len - (i - 2)] = y;
			} else {
				if (aEffectsData[len - 9] < iFrameCount) {
					aEffectsData[len - 9] = iFrameCount + 3;
					aEffectsData[len - 8] = x;
					aEffectsData[len - 7] = y;
				}
			}
		}
	}

	/**
	 * Builds aCurReverse and finds the save point, the piece whose picture id is 19; when several
	 * match, the last one wins.
	 */
	public static void scanLevelData() {
		ibSaveSpot = 0;
		aCurReverse = new int[iCurWorldCount * 2];
		int i, k, t1, t2, t;
		for (i = 0; i < iCurWorldCount; ++i) {
			t1 = i * 6;
			if (((aCurLevel[t1 + 4] >> 24) & 0xFF) == 19) {
				ibSaveSpot = t1;
			}
			aCurReverse[2 * i] = t1;
			t1 += iCurMapSroll;
			aCurReverse[2 * i + 1] = aCurLevel[t1] + aCurLevel[t1 + 2];
		}
		boolean b;
		// Bubble sort that moves larger end coordinates toward the front, giving descending order:
		// ends 5, 9, 7 become 9, 7, 5. A pass without swaps ends the sort early.
		for (i = 0; i < iCurWorldCount - 1; ++i) {
			b = false;
			for (k = iCurWorldCount - 1 - 1; k >= i; --k) {
				t = k << 1;
				if (aCurReverse[t + 3] > aCurReverse[t + 1]) {
					t1 = aCurReverse[t + 2];
					t2 = aCurReverse[t + 3];
					aCurReverse[t + 2] = aCurReverse[t];
					aCurReverse[t + 3] = aCurReverse[t + 1];
					aCurReverse[t] = t1;
					aCurReverse[t + 1] = t2;
					b = true;
				}
			}
			if (b == false) {
				return;
			}
		}
	}

	/**
	 * The window runs from 20 before the view to 20 past it on the scroll axis. The far cursor
	 * adds pieces in aCurLevel order while their start is inside the window end, the near cursor
	 * adds pieces in descending end order while their end is inside the window start, and
	 * removeInvalidActors steps a cursor back whenever a piece leaves so it can enter again.
	 */
	public static void checkValidSenery() {
		int iWindowStart = (iCurMapSroll == 0 ? camera.getX()
				: camera.getY()) - 20;
		int iWindowEnd = (iCurMapSroll == 0 ? iWindowStart + CD.SCRWIDTH
				: iWindowStart + CD.SCRHEIGHT) + 40;
		int c;
		while (iNearCursor < iCurWorldCount
				&& aCurReverse[2 * iNearCursor + 1] >= iWindowStart) {
			c = aCurReverse[iNearCursor * 2];
			dealLevelData(aCurLevel[c], aCurLevel[c + 1], aCurLevel[c + 2],
					aCurLevel[c + 3], aCurLevel[c + 4], aCurLevel[c + 5]);
			++iNearCursor;
		}
		while (iFarCursor < iCurWorldCount
				&& aCurLevel[iFarCursor * 6 + iCurMapSroll] <= iWindowEnd) {
			c = iFarCursor * 6;
			dealLevelData(aCurLevel[c], aCurLevel[c + 1], aCurLevel[c + 2],
					aCurLevel[c + 3], aCurLevel[c + 4], aCurLevel[c + 5]);
			++iFarCursor;
		}
		removeInvalidActors(cWorld, 0);
		removeInvalidActors(cFground, 0);
	}

	/**
	 * Builds one scenery piece from a six-int record. info1 holds the presentation type in its low
	 * byte and the picture id in its top byte, with two tiled-layer parameters in the middle
	 * bytes; info2 holds z in its low byte.
	 */
	public static void dealLevelData(int x, int y, int w, int h, int info1,
			int info2) {
		int pt, pId, presentID = 0, z;
		Object layer = null;
		Senery s = new Senery();
		s.setPosition(x, y);
		s.setExtent(w, h);
		pt = info1 & 0xff;
		pId = (info1 >> 24) & 255;
		if (pId <= 33) {
			presentID = (All_PicIDs[pId] >> 8) & 255;
		}
		switch (pt) {
		case 0:
			layer = new TiledImageLayer(All_Presentations[presentID],
					(info1 >> 16) & 255, (info1 >> 8) & 255, All_PicIDs[pId]
							& 255);
			break;
		case 1:
			layer = All_PicIDs[pId] >> 16 == 0 ? All_Presentations[presentID]
					: new MyLayer(All_PicIDs[pId] & 255,
							(ImageSet) All_Presentations[presentID], w, h);

			break;
		case 2:
			// Shifting left 16 then right 24 sign-extends bits 8 to 15: info2 0xFF05 gives -1 here
			// and a z of 5.
			layer = new MyLayer(info2 << 16 >> 24, null, w, h);
			break;
		}
		s.setPresentation(layer);
		z = info2 & 255;
		s.setZ(z);
		// Pieces at or above CC.Z_WORLD go to the world layer and lower ones to the foreground
		// layer, and removeInvalidActors culls both.
		if (z >= CC.Z_WORLD) {
			cWorld.addChild(s);
		} else {
			cFground.addChild(s);
		}
	}

	/**
	 * Removes children fully outside the streaming window. For scenery (info 0) each removal moves
	 * the matching cursor back by one; for info 1 bosses are kept.
	 */
	public static void removeInvalidActors(Control c, int info) {
		int iWindowStart = (iCurMapSroll == 0 ? camera.getX()
				: camera.getY()) - 20;
		int iWindowEnd = (iCurMapSroll == 0 ? iWindowStart + CD.SCRWIDTH
				: iWindowStart + CD.SCRHEIGHT) + 40;
		int len = c.numberOfChild();
		if (len == 0) {
			return;
		}
		for (int k = 0; k < len; ++k) {
			Control s = c.getChild(k);
			int x = iCurMapSroll == 0 ? s.getX() : s.getY();
			int w = iCurMapSroll == 0 ? s.getWidth() : s.getHeight();
			if (x + w >= iWindowStart && x <= iWindowEnd) {
				continue;
			}
			if (info == 0) {
				if (x > iWindowEnd) {
					--iFarCursor;
				} else {
					--iNearCursor;
				}
			} else if (s.getZ() == CC.Z_BOSS) {
				continue;
			}
			// Stepping k back keeps the child that shifts into this index from being skipped.
			c.removeChild(k--);
			len = c.numberOfChild();
		}
	}

	/**
	 * Parses a room map from the in-memory level bundle: header, world pieces, platforms and
	 * background, then terrain. Any exception ends parsing silently, and aCurLevel and aCurTerrain
	 * are replaced only after their parts have been read.
	 */
	public static void loadMap(int id) {
		DataInputStream din = null;
		int c;
		try {
			byte[] aByte = readResByteArray(Integer.toString(iCurLevel), id, 2);
			din = new DataInputStream(new ByteArrayInputStream(aByte));
			// Header: counts of map and terrain records, camera range, one int with the scroll
			// axis in its low byte and the background colour above it, the world piece count split
			// over two bytes, then ten shorts of spawn points.
			int mapIntSize = din.readShort();
			int collideIntSize = din.readShort();
			int[] aCurTerrainData = new int[collideIntSize * 5];
			cameraRangeW = din.readShort();
			cameraRangeH = din.readShort();
			int t1 = din.readInt();
			iCurMapSroll = t1 & 255;
			iBGColor = (t1 >> 8) & 0xffffff;
			t1 = din.readInt();
			iCurWorldCount = ((t1 >> 16) & 0xff) + (t1 & 255);
			int[] aCurMapData = new int[iCurWorldCount * 6];
			int t2;
			for (t2 = 0; t2 < 10; ++t2) {
				aCurMapInitPositions[t2] = din.readShort();
			}
			c = 0;
			int i;
			// Each map record is three ints. x is the top 12 bits and y the next 12, both signed:
			// x 100 and y 200 give 0x0640C8 in the top 24 bits. Width is the top 12 bits of the
			// second int and height the next 12. Both low bytes merge into a kind code.
			for (i = 0; i < mapIntSize; ++i) {
				t2 = din.readInt();
				int t3 = din.readInt();
				t1 = din.readInt();
				int x = t2 >> 20;
				int y = t2 << 12 >> 20;
				int w = t3 >> 20;
				int h = (t3 >> 8) & 0xFFF;
				t2 = ((t3 & 0xff) << 8) | (t2 & 0xff);
				// The low byte of the kind code divided by 10 selects the category: 1 and 8 are
				// streamed world pieces, 6 builds a platform with the high byte as its parameter,
				// and 10 adds background scenery.
				switch ((t2 & 0xff) / 10) {
				case 1:
				case 8:
					t3 = c * 6;
					aCurMapData[t3] = x;
					aCurMapData[t3 + 1] = y;
					aCurMapData[t3 + 2] = w;
					aCurMapData[t3 + 3] = h;
					aCurMapData[t3 + 4] = t1;
					aCurMapData[t3 + 5] = t2;
					++c;
					break;
				case 6:
					Platform pf = new Platform((t2 >> 8) & 0xff);
					int pId = (t1 >> 24) & 0xFF;
					TiledImageLayer til = new TiledImageLayer(
							All_Presentations[(All_PicIDs[pId] >> 8) & 255],
							(t1 >> 16) & 0xFF, (t1 >> 8) & 0xFF, All_PicIDs[pId] & 255);
					pf.setPresentation(til);
					pf.setPosition(x, y);
					pf.setExtent(w, h);
					cPlatform.addChild(pf);
					break;
				case 10:
					Senery s = new Senery();
					int pt = t1 & 0xff;
					pId = (t1 >> 24) & 0xFF;
					s.setPresentation(pt == 0 ? new TiledImageLayer(
							All_Presentations[(All_PicIDs[pId] >> 8) & 0xFF],
							(t1 >> 16) & 0xFF, (t1 >> 8) & 0xFF, All_PicIDs[pId] & 0xFF)
							: All_Presentations[(All_PicIDs[pId] >> 8) & 0xFF]);
					s.setPosition(x, y);
					cBground.addChild(s);
					break;
				}
			}
			aCurLevel = aCurMapData;
			c = 0;
			// Terrain records use the same packed x, y, w, h; a low byte of 24 means a following
			// extra int replaces it as the type field.
			for (i = 0; i < collideIntSize; ++i) {
				t1 = c * 5;
				t2 = din.readInt();
				int t3 = din.readInt();
				aCurTerrainData[t1] = t2 >> 20;
				aCurTerrainData[t1 + 1] = t2 << 12 >> 20;
				aCurTerrainData[t1 + 2] = t3 >> 20;
				aCurTerrainData[t1 + 3] = (t3 >> 8) & 0xFFF;
				int t4 = t2 & 255;
				if (t4 != 24)
					aCurTerrainData[t1 + 4] = t4;
				else {
					aCurTerrainData[t1 + 4] = din.readInt();
				}
				++c;
			}
			aCurTerrain = aCurTerrainData;
		} catch (Exception e) {
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException e) {
				}
			}
			din = null;
		}
	}

	/**
	 * Five ints per room: minimap x and y, width, height and the visited flag.
	 */
	public static int[] aRooms;
	/**
	 * Three ints per door: x, y and an orientation flag, 0 for horizontal.
	 */
	public static int[] aDoors;
	/**
	 * One flag per hint, 3 to 9; set to 1 when that hint's text has been read through.
	 */
	public static int[] aTutorHints = new int[7];
	public static int iMiniMapX;
	public static int iMiniMapY;
	public static int iMapComplete;
	public static int iMiniMinX;
	public static int iMiniMaxX;
	public static int iMiniMinY;
	public static int iMiniMaxY;
	/**
	 * Two packed signed 16-bit scroll steps, written by handleEvent and applied each step in state
	 * 5.
	 */
	public static int iMiniMove;

	/**
	 * Draws the level name and completion, then the visited rooms inside a clipped and translated
	 * view. Door lines are drawn in the background colour so they cut 5-pixel gaps into room
	 * walls, and the monkey's marker blinks.
	 */
	public static void drawMiniMap(Graphics g) {
		g.setFont(Config.font);
		g.setColor(0x0d2e4a);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);
		g.drawRoundRect(0, 0, 239, 319, 2, 2);
		g.setColor(0xfff600);
		g.drawRoundRect(2, 2, 87, 22, 4, 4);
		g.drawRoundRect(91, 2, 146, 22, 4, 4);
		g.drawRoundRect(2, 26, 235, 291, 4, 4);
		g.setColor(0xffffff);
		g.drawString(PROMPT[21 + iCurLevel], 4, 6, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[33] + iMapComplete + '%', 97, 6, Graphics.LEFT
				| Graphics.TOP);

		int t1 = 114, t2 = 160;
		ImageSet imgSet = ((ImageSet) All_Presentations[13]);
		imgSet.drawFastly(g, 0, t1, 25);
		imgSet.drawFastly(g, 1, t1, 306);
		imgSet.drawFastly(g, 2, 2, t2);
		imgSet.drawFastly(g, 3, 226, t2);

		g.setClip(15, 40, 210, 260);
		g.translate(15 + iMiniMapX, 40 + iMiniMapY);

		int i;
		t1 = aRooms.length;
		for (i = 0; i < t1; i += 5) {
			if (aRooms[i + 4] == 1) {
				g.setColor(0xffffff);
				g.drawRect(aRooms[i], aRooms[i + 1], aRooms[i + 2],
						aRooms[i + 3]);
				g.setColor(0x546253);
				g.fillRect(aRooms[i] + 1, aRooms[i + 1] + 1, aRooms[i + 2] - 1,
						aRooms[i + 3] - 1);
			}
		}

		g.setColor(0x0d2e4a);
		t1 = aDoors.length;
		for (i = 0; i < t1; i += 3) {
			if (aDoors[i + 2] == 0) {
				g.drawLine(aDoors[i], aDoors[i + 1], aDoors[i] + 5,
						aDoors[i + 1]);
			} else {
				g.drawLine(aDoors[i], aDoors[i + 1], aDoors[i], aDoors[i + 1] + 5);
			}
		}
		// Uses the same scaling as the minimap entry in changeGameStateTo, so the marker and the
		// centring agree.
		i = getRoomIndex();
		t1 = aRooms[i] + aRooms[i + 2] * Monkey.MK_X / cameraRangeW;
		t2 = aRooms[i + 1] + aRooms[i + 3] * Monkey.MK_Y / cameraRangeH;
		g.setColor((iFrameCount & 1) == 1 ? 0xffff00 : 0xff0000);
		g.fillRect(t1, t2, 2, 2);
	}

	/**
	 * Unlocked transforms appear in a column at 38-pixel steps; the selected one is boxed and its
	 * description shown from aStringCuts, up to 10 lines. HP shown below 0 is clamped to 0.
	 */
	public static void drawTransformGUI(Graphics g) {
		StringBuffer sb = new StringBuffer();
		g.setFont(Config.font);
		g.setColor(0x0d2e4a);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);
		g.drawRoundRect(0, 0, 239, 319, 2, 2);
		g.setColor(0xfff600);
		g.drawRoundRect(2, 2, 43, 315, 4, 4);
		g.drawRoundRect(47, 2, 190, 78, 4, 4);
		g.drawRoundRect(47, 82, 190, 235, 4, 4);
		g.setColor(0xffffff);
		for (int i = 0; i < 5; ++i) {
			if (aTransformPower[i] == 1) {
				int t1 = i * 38, t2 = 10, t3 = 15 + t1 - 1;
				g.drawImage(imgGUI2, t2, t3, Graphics.LEFT | Graphics.TOP);
				drawNum(i + 4, t2 + 7, t3 + 6, 14, 14, g, imgItems);
				if (i == Monkey.iNextTransform - 1) {
					g.drawRect(11, 15 + t1, 25, 23);
					drawTexts(g, aStringCuts, PROMPT[27 + i], 0, 10, 59, 95,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.drawImage(imgMKHead, 53, 6, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[35], 83, 21, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[36], 83, 35, Graphics.LEFT | Graphics.TOP);
		sb.append(Monkey.iHP > 0 ? Monkey.iHP : 0).append('/')
				.append(Monkey.iMaxHP);
		g.drawString(sb.toString(), 232, 21, Graphics.RIGHT | Graphics.TOP);
		sb.delete(0, sb.length());
		sb.append(Monkey.iMP).append('/').append(Monkey.iMaxMP);
		g.drawString(sb.toString(), 232, 35, Graphics.RIGHT | Graphics.TOP);
		g.drawString(PROMPT[53], 83, 7, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[54], 83, 49, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[55], 83, 63, Graphics.LEFT | Graphics.TOP);
		g
				.drawString(Integer.toString(Monkey.iLevel), 232, 7,
						Graphics.RIGHT | Graphics.TOP);
		g.drawString(Integer.toString(Monkey.iAP), 232, 49, Graphics.RIGHT
				| Graphics.TOP);

		g.drawString(Integer.toString(Monkey.iDP), 232, 63, Graphics.RIGHT
				| Graphics.TOP);
	}

	/**
	 * Draws only the monkey stats panel of drawTransformGUI, with no transform column or
	 * description.
	 */
	public static void drawTransformGUI2(Graphics g) {
		StringBuffer sb = new StringBuffer();
		g.setFont(Config.font);
		g.setColor(0x0d2e4a);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xff0000);
		g.drawRoundRect(0, 0, 239, 319, 2, 2);
		g.setColor(0xfff600);

		g.drawRoundRect(47, 2, 190, 78, 4, 4);

		g.drawImage(imgMKHead, 53, 6, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[35], 83, 21, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[36], 83, 35, Graphics.LEFT | Graphics.TOP);
		sb.append(Monkey.iHP > 0 ? Monkey.iHP : 0).append('/')
				.append(Monkey.iMaxHP);
		g.drawString(sb.toString(), 232, 21, Graphics.RIGHT | Graphics.TOP);
		sb.delete(0, sb.length());
		sb.append(Monkey.iMP).append('/').append(Monkey.iMaxMP);
		g.drawString(sb.toString(), 232, 35, Graphics.RIGHT | Graphics.TOP);
		g.drawString(PROMPT[53], 83, 7, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[54], 83, 49, Graphics.LEFT | Graphics.TOP);
		g.drawString(PROMPT[55], 83, 63, Graphics.LEFT | Graphics.TOP);
		g
				.drawString(Integer.toString(Monkey.iLevel), 232, 7,
						Graphics.RIGHT | Graphics.TOP);
		g.drawString(Integer.toString(Monkey.iAP), 232, 49, Graphics.RIGHT
				| Graphics.TOP);

		g.drawString(Integer.toString(Monkey.iDP), 232, 63, Graphics.RIGHT
				| Graphics.TOP);
	}

	/**
	 * Items of the current level, five ints each: room, x, y, z and a collected flag that the
	 * record buffers save and restore.
	 */
	public static int[] aItems;

	/**
	 * The image cell is the low byte of z modulo 10: z 23 shows cell 3. z is also the item's draw
	 * order.
	 */
	public static void addItem(int z, int x, int y) {
		int item = (z & 0xff) % 10;
		Senery s = new Senery();
		MyLayer imlayer = new MyLayer(item, imgSetItems, 14, 14);
		s.setExtent(14, 14);
		s.setZ(z);
		s.setPresentation(imlayer);
		s.setPosition(x, y);
		cItems.addChild(s);
	}

	/**
	 * Items bob by one pixel: frames 0 to 3 of each 8 move up and 4 to 7 move down, so they return
	 * to the same height every 8 frames.
	 */
	public static void stepItems() {
		int c = cItems.numberOfChild();
		if (c > 0) {
			boolean b = (iFrameCount & 7) < 4;
			for (int i = 0; i < c; ++i) {
				cItems.getChild(i).move(0, b ? -1 : 1);
			}
		}
	}

	/**
	 * Entry 4 of the data bundle holds the tables shared by all levels; entries 0 to 3 hold each
	 * level's enemies and items. Read errors are ignored and leave the tables read so far.
	 */
	public static void loadConstantInfos(int info) {
		DataInputStream din = null;
		int c, i;
		try {
			byte[] aByte = readResByteArray("com", info, 1);
			din = new DataInputStream(new ByteArrayInputStream(aByte));
			if (info == 4) {
				c = din.readInt();
				Enemies.AllEnemy_Properties = new int[c];
				int iField, t2, j;
				// Records have 14 fields: one flag byte gives fields 0 to 2 as single bits, fields
				// 3 to 5 are shorts and 6 to 13 ints; the count c counts fields, not records.
				for (i = 0; i < c; i += 14) {
					t2 = din.readByte();
					for (j = 0; j < 14; ++j) {
						iField = j % 14;
						Enemies.AllEnemy_Properties[i + j] = (iField <= 2 ? (t2 >> iField) & 1
								: (iField <= 5 ? din.readShort() : din.readInt()));
					}
				}
				c = din.readByte();
				Enemies.AllEnemy_vPath = new int[c][];
				// Paths come in groups of four values: three bytes then an int.
				for (i = 0; i < c; ++i) {
					t2 = din.readInt();
					Enemies.AllEnemy_vPath[i] = new int[t2];
					for (j = 0; j < t2; ++j) {
						iField = j % 4;
						Enemies.AllEnemy_vPath[i][j] = (iField <= 2 ? din.readByte()
								: din.readInt());
					}
				}
				c = din.readByte();
				Platform.PLATFORM_PATH = new int[c][];
				// Platform paths use a short at every index divisible by 3 and bytes elsewhere.
				for (i = 0; i < c; ++i) {
					t2 = din.readByte();
					Platform.PLATFORM_PATH[i] = new int[t2];
					for (j = 0; j < t2; ++j) {
						Platform.PLATFORM_PATH[i][j] = j % 3 != 0 ? din
								.readByte() : din.readShort();
					}
				}
				c = din.readInt();
				Bosses.BULLETS = new int[c];
				for (i = 0; i < c; ++i) {
					Bosses.BULLETS[i] = din.readUnsignedByte();
				}
				// Rooms read position as shorts and size as bytes; the visited field stays 0 until
				// marked.
				c = din.readShort();
				aRooms = new int[c];
				for (i = 0; i < c; ++i) {
					iField = i % 5;
					if (iField <= 1) {
						aRooms[i] = din.readShort();
					} else if (iField <= 3) {
						aRooms[i] = din.readByte();
					}

				}
				c = din.readShort();
				aDoors = new int[c];
				i = 0;
				while (i < c) {
					aDoors[i++] = din.readShort();
					aDoors[i++] = din.readShort();
					aDoors[i++] = din.readByte();
				}
			} else {
				// Per room, enemy x and y are shorts, the slot stays 0, and type and parameter are
				// signed bytes, so a negative type can mark a boss.
				c = din.readByte();
				ALL_ENEMIES = new int[c][];
				for (i = 0; i < c; ++i) {
					int t2 = din.readByte();
					ALL_ENEMIES[i] = new int[t2];
					for (int j = 0; j < t2; ++j) {
						int iField = j % 5;
						if (iField <= 1) {
							ALL_ENEMIES[i][j] = din.readShort();
						} else if (iField >= 3) {
							ALL_ENEMIES[i][j] = din.readByte();
						}
					}
				}
				c = din.readByte();
				aItems = new int[c];
				for (i = 0; i < c; ++i) {
					int iField = i % 5;
					if (iField == 0) {
						aItems[i] = din.readByte();
					} else if (iField <= 3) {
						aItems[i] = din.readShort();
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException e) {
				}
			}
			din = null;
		}
	}

	/**
	 * Per-level collected flags: byte 0 holds the item count and bytes 1 to count hold one flag
	 * per item, in aItems order.
	 */
	public static byte[][] aRecordBuffer;

	/**
	 * Info 0 returns a fresh buffer of count + 2 bytes (3 items give 5 bytes, starting with 3);
	 * any other info copies the flags from aItems into the current level's buffer and returns
	 * null.
	 */
	public static byte[] calCurRecordBuffer(int info) {
		byte len2 = (byte) (aItems.length / 5);
		byte len = (byte) (len2 + 2);
		if (info == 0) {
			byte[] rd = new byte[len];
			rd[0] = len2;
			return rd;
		} else {
			for (int i = 1; i <= len2; ++i) {
				aRecordBuffer[iCurLevel][i] = (byte) aItems[i * 5 - 1];
			}
		}
		return null;
	}

	/**
	 * Restores aItems' collected flags from the current level's buffer; the inverse of
	 * calCurRecordBuffer(1).
	 */
	public static void getRecordBuffer() {
		int len2 = aRecordBuffer[iCurLevel][0];
		for (int i = 1; i <= len2; ++i) {
			aItems[i * 5 - 1] = aRecordBuffer[iCurLevel][i];
		}
	}

	/**
	 * Record 1 holds level and room bytes, seven monkey ints and ten progress bytes, 40 bytes in
	 * all. Records 2 to 5 hold the level buffers, and record 7 holds visited flags. Failures are
	 * ignored.
	 */
	public static void saveRecordToRMS() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(bOut);
		try {
			dOut.writeByte(iCurLevel);
			dOut.writeByte(iCurRoom);
			dOut.writeInt(Monkey.iMaxHP);
			dOut.writeInt(Monkey.iMaxMP);
			dOut.writeInt(Monkey.iLevel);
			dOut.writeInt(Monkey.iAP);
			dOut.writeInt(Monkey.iDP);
			dOut.writeInt(Monkey.iMilestone);
			dOut.writeInt(Monkey.iExperience);
			int i;
			for (i = 0; i < 5; ++i) {
				dOut.writeByte(aTransformPower[i]);
			}
			for (i = 0; i < 5; ++i) {
				dOut.writeByte(aBossTerminate[i]);
			}
			dOut.flush();
			byte[] rd = bOut.toByteArray();
			MK2Midlet.rStore.setRecord(1, rd, 0, rd.length);
			// Levels without a buffer store a single zero byte, which getRecordFromRMS reads as no
			// buffer.
			for (i = 0; i < 4; ++i) {
				if (aRecordBuffer[i] != null) {
					MK2Midlet.rStore.setRecord(i + 2, aRecordBuffer[i], 0,
							aRecordBuffer[i].length);
				} else {
					MK2Midlet.rStore.setRecord(i + 2, new byte[1], 0, 1);
				}
			}
			int t = aRooms.length / 5;
			rd = new byte[t];
			for (i = 0; i < t; ++i) {
				if (aRooms[i * 5 + 4] == 1) {
					rd[i] = 1;
				}
			}
			MK2Midlet.rStore.setRecord(7, rd, 0, rd.length);
		} catch (Exception e) {
		} finally {
			if (bOut != null) {
				try {
					bOut.close();
				} catch (IOException e) {
				}
			}
			bOut = null;
			System.gc();
		}
	}

	/**
	 * Returns the saved level, or -1 when record 1 is a single byte or reading fails. HP and MP
	 * are restored at their maximums. The level buffers are reset first so stale ones are not
	 * kept.
	 */
	public static int getRecordFromRMS() {
		int t1 = -1;
		ByteArrayInputStream bIn = null;
		DataInputStream dIn;
		byte[] rd;
		int i, t;
		try {
			aRecordBuffer = new byte[4][];

			rd = MK2Midlet.rStore.getRecord(1);
			if (rd.length != 1) {
				bIn = new ByteArrayInputStream(rd);
				dIn = new DataInputStream(bIn);
				t1 = dIn.readByte();
				iCurRoom = dIn.readByte();
				Monkey.iHP = Monkey.iMaxHP = dIn.readInt();
				Monkey.iMP = Monkey.iMaxMP = dIn.readInt();
				Monkey.iLevel = dIn.readInt();
				Monkey.iAP = dIn.readInt();
				Monkey.iDP = dIn.readInt();
				Monkey.iMilestone = dIn.readInt();
				Monkey.iExperience = dIn.readInt();
				for (i = 0; i < 5; ++i) {
					aTransformPower[i] = dIn.readByte();
				}
				for (i = 0; i < 5; ++i) {
					aBossTerminate[i] = dIn.readByte();
				}
				for (i = 0; i < 4; ++i) {
					rd = MK2Midlet.rStore.getRecord(2 + i);
					if (rd.length != 1) {
						aRecordBuffer[i] = rd;
					}
				}
				rd = MK2Midlet.rStore.getRecord(7);
				t = rd.length;
				if (t != 1) {
					for (i = 0; i < t; ++i) {
						aRooms[i * 5 + 4] = rd[i];
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (bIn != null) {
				try {
					bIn.close();
				} catch (IOException e) {
				}
			}
			bIn = null;
		}
		return t1;
	}

	/**
	 * Draws cell index of a horizontal strip by clipping to one cell and shifting the image left:
	 * index 5 with 14-pixel cells draws it at x - 70. The clip is then reset to the full 240 by
	 * 320 screen.
	 */
	public static void drawNum(int index, int x, int y, int lw, int lh,
			Graphics g, Image img) {
		g.setClip(x, y, lw, lh);
		g.drawImage(img, x - index * lw, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * A black copy one pixel to the right acts as a shadow under the coloured text.
	 */
	public static void drawDoubleText(Graphics g, String str, int x, int y,
			int color, int anchor) {
		g.setColor(0x000000);
		g.drawString(str, x + 1, y, anchor);
		g.setColor(color);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Fills the box offset by 2 pixels, then draws two white borders and one black border inside.
	 */
	public static void drawNoteBook(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		g.fillRect(x + 2, y + 2, w, h);
		g.setColor(0xffffff);
		g.drawRoundRect(x, y, w, h, 4, 4);
		g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
		g.setColor(0x000000);
		g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
	}

	/**
	 * iPage is an offset into aCuts, not a page number; up to lineCount lines are drawn 18 pixels
	 * apart, stopping when the pairs run out. Text at y 25 is grey and elsewhere white.
	 */
	public static void drawTexts(Graphics g, int[] aCuts, String str,
			int iPage, int lineCount, int x, int y, int anchor) {
		g.setColor(y != 25 ? 0xffffff : 0xd7d7d7);
		int t1 = aCuts[iPage];
		int t2 = aCuts[iPage + 1];
		for (int i = 0; i < lineCount; ++i) {
			int j = iPage + (i << 1);
			if (j + 1 > aCuts.length) {
				break;
			}
			t1 = aCuts[j];
			t2 = aCuts[j + 1];
			g.drawString(str.substring(t1, t2), x, y + i * 18, anchor);
		}
	}

	/**
	 * Edges are excluded: a point on the region's border is outside.
	 */
	public static boolean isOnePointInRegion(int a, int b, int x, int y, int w,
			int h) {
		if (a > x && a < x + w && b > y && b < y + h) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when the boxes do not overlap; otherwise which side of box 2 the box moving by
	 * (sx, sy) hit: 0 top, 1 bottom, 2 left, 3 right. With no motion at all it returns 3.
	 */
	public static int detectCollideWhichLine(int sx, int sy, int x1, int y1,
			int w1, int h1, int x2, int y2, int w2, int h2) {
		int boxl;
		int boxr;
		int boxt;
		int boxb;
		int edgeX;
		int edgeEndX;
		int edgeY;
		int edgeEndY;
		int imid;
		int i0;
		int i1;
		if (Game.isRectIntersect(x1, y1, w1, h1, x2, y2, w2, h2)) {

			boxl = x2;
			boxr = boxl + w2;
			boxt = y2;
			boxb = boxt + h2;

			// 与box的上左右相交
			edgeX = boxl - w1;
			edgeEndX = boxr;
			if (sy > 0) {
				// 判断是否与上边相交
				edgeY = boxt - h1;
			} else if (sy < 0) {
				// 与下边相交
				edgeY = boxb;
			} else {
				// y轴方向不存在运动，不需要进行检测
				edgeY = Integer.MAX_VALUE;
			}

			if (edgeY != Integer.MAX_VALUE) {

				// Comparing (edgeY - y1) * sx with the edge ends times sy finds where the motion
				// line meets the edge without dividing by sy. The exclusive-or test means the
				// value lies between the ends in either order, so a negative sy that reverses them
				// does not matter.
				imid = (edgeY - y1) * sx;
				i0 = (edgeX - x1) * sy;
				i1 = (edgeEndX - x1) * sy;

				if (imid > i0 ^ imid > i1 || imid == i0 || imid == i1) {
					return sy > 0 ? 0 : 1;
				}

				edgeY = boxt - h1;
				edgeEndY = boxb;

				if (sx > 0) {

					edgeX = boxl - w1;
				} else if (sx < 0) {
					edgeX = boxr;
				}
				if (sx != 0) {
					imid = (edgeX - x1) * sy;
					i0 = (edgeY - y1) * sx;
					i1 = (edgeEndY - y1) * sx;

					if (imid > i0 ^ imid > i1 || imid == i0 || imid == i1) {
						return (sx > 0) ? 2 : 3;
					}
				}

			}

			// When the path meets neither edge, the side is chosen by the motion: vertical if
			// there is any, otherwise horizontal.
			if (edgeY == Integer.MAX_VALUE) {
				return (sx > 0) ? 2 : 3;
			} else {
				return sy > 0 ? 0 : 1;
			}
		}
		return -1;

	}

	public static int ibSound;

	/**
	 * The monkey is not resumed during loading, when it may not exist yet.
	 */
	public void resume() {
		ibGamePaused = 0;
		if (iGameState != 7) {
			actorMK.resumeMonkey();
		}
	}

	/**
	 * Acts only in unpaused gameplay. The press time is recorded for the one-second delay in
	 * handleEvent. The canvas is repainted here because step stops repainting while paused.
	 */
	public void pause(int p) {

		if (ibGamePaused == 0 && iGameState == 2) {
			iPauseTime = System.currentTimeMillis();
			ibGamePaused = p;
			if (p >= 41) {
				iCurHelpIndex = 0;
				aStringCuts = cutString(PROMPT[p], 194);

			}
			this.repaint();
			this.serviceRepaints();
		}
	}

	public static int iLineCount;
	public static String[] aStrType = new String[] { ".png", ".data", ".map" };

	/**
	 * Bundles are a sequence of entries, each an int length followed by that many bytes; index
	 * entries are skipped before the requested one is read. Type 0 reads name.png, 1 reads
	 * name.data, and 2 reads the in-memory level whose number is name.
	 */
	public static byte[] readResByteArray(String name, int index, int type) {
		long t;
		long len;
		InputStream in = null;
		DataInputStream din;
		if (type < 2) {
			in = "/res/".getClass().getResourceAsStream(
					"/res/" + name + aStrType[type]);
			din = new DataInputStream(in);
		} else {
			din = new DataInputStream(new ByteArrayInputStream(aByteLevels[Integer
					.parseInt(name)]));
		}

		byte[] aByte = (byte[]) null;
		try {
			// skip may return fewer bytes than asked, so each entry is skipped in a loop until its
			// length is used up.
			while (--index >= 0) {
				len = din.readInt();
				do {
					t = din.skip(len);
					len -= t;
				} while (len > 0L);
			}
			len = din.readInt();
			aByte = new byte[(int) len];
			din.readFully(aByte);
			return aByte;
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			in = null;
		}
		// Failures before allocation return null; if readFully fails, the partly filled array is
		// returned.
		return aByte;
	}
}
