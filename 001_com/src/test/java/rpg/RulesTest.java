/*
 * Calls the game's own methods inside the running MIDlet through Host to check the rules the
 * JobsTest play-through depends on. These cover packed resources and part lists, the episode
 * download and map grids, battle damage and rewards, sprite frames, battle rounds, and saving to
 * two slots. The tests write game fields directly to reach exact cases, and several begin with
 * initGame to reset state other tests leave behind. Unlike JobsTest, no method order is set.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rpg.JobsTest.stat;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pellevel.host.Host;
import com.sun.net.httpserver.HttpServer;

/** The rules the RPG's jobs rest on, called in the running MIDlet (its resources and record stores). */
public class RulesTest {
	/**
	 * Kept so the download test can stop it and see downloads fail.
	 */
	static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsTest.startWithServer();
	}

	/**
	 * Static GameLoader calls, matched by name and argument count.
	 */
	static Object loader(String method, Object... args) {
		return Host.call("rpg.GameLoader", method, args);
	}

	static Object battle(String method, Object... args) {
		return Host.call("rpg.BattleScene", method, args);
	}

	@Test
	public void packedResourcesPartsAndStrings() {
		// A name with or without its .bin ending finds the same entry in dc.bin.
		byte[] sat = (byte[]) loader("loadPackedResource", "dc.bin", "sat.bin");
		assertArrayEquals(sat, (byte[]) loader("loadPackedResource", "dc.bin", "sat"));
		String[] lines = (String[]) loader("parseStrings", sat);
		assertEquals(11, lines.length);
		assertEquals("Level up", lines[10]);
		// The cast to Object passes null as one argument instead of as the varargs array itself.
		assertNull(loader("parseStrings", (Object) null));
		// A run of 400 'a' characters with no spaces, wrapped at 112, is cut off at 20 lines.
		String text = new String(new char[400]).replace('\0', 'a');
		assertEquals(20, ((String[]) Host.call("rpg.MapScene", "wrapText", text, 112)).length);  // at most 20 lines
		// 0x89 is the first byte of the PNG signature, so the packed image comes back intact at
		// its start.
		assertEquals((byte) 0x89, ((byte[]) loader("loadPackedResource", "res.bin", "mbg.png"))[0]);
		assertNull(loader("loadPackedResource", "res.bin", "none.png"));

		// Each part is a four-byte length followed by that many bytes: lengths 2, 0 and 1 give {1,
		// 2}, an empty part and {9}, and asking for part 3 runs past the end and gives null.
		byte[] parts = {0, 0, 0, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 1, 9};
		assertArrayEquals(new byte[] {1, 2}, (byte[]) loader("getPart", parts, 0));
		assertEquals(0, ((byte[]) loader("getPart", parts, 1)).length);
		assertArrayEquals(new byte[] {9}, (byte[]) loader("getPart", parts, 2));
		assertNull(loader("getPart", parts, 3));
		assertNull(loader("getPart", null, 0));
		assertTrue((Boolean) loader("hasValidParts", parts, 0));
		// Rejected in turn: a length of 2 with only one byte after it, a header cut short, and a
		// length made of four 0xFF bytes.
		assertFalse((Boolean) loader("hasValidParts", new byte[] {0, 0, 0, 2, 1}, 0));
		assertFalse((Boolean) loader("hasValidParts", new byte[] {0, 0}, 0));
		assertFalse((Boolean) loader("hasValidParts", new byte[] {-1, -1, -1, -1}, 0));
	}

	@Test
	public void downloadStoresEpisodeAndMapsLoad() throws Exception {
		// Episode 1 is fetched through the proxy from the local server, and record 1 keeps its
		// number.
		assertTrue((Boolean) loader("downloadGame", 1));
		assertEquals(1, ((byte[]) loader("readGameRecord", 1))[0]);
		// Map n is stored as record n + 1, byte for byte the same as the server's file.
		for (int map : new int[] {1, 12}) {
			try (InputStream in = RulesTest.class.getResourceAsStream("/episodes/1/" + map + ".bin")) {
				byte[] file = new byte[in.available()];
				in.read(file);
				assertArrayEquals(file, (byte[]) loader("readGameRecord", map + 1));
			}
		}
		Host.call("rpg.TileMap", "loadTileset");
		Host.call("rpg.TileMap", "loadMap", 1);
		Host.call("rpg.TileMap", "applyTileFlags");
		assertEquals("20x12", Host.get("rpg.TileMap", "mapCols") + "x" + Host.get("rpg.TileMap", "mapRows"));
		int[] grid = (int[]) Host.get("rpg.TileMap", "tileGrid");
		// A grid cell holds the tile in its low byte, a second layer from bit 8 and flags from bit
		// 24: 0x01 blocks walking and 0x02 draws the tile above the player. Cell (x, y) sits at x
		// + 20 y.
		assertEquals(2 | 0x01 << 24, grid[0]);                        // wall: solid
		assertEquals(3 | 0x01 << 24, grid[10 + 6 * 20]);              // water: solid
		assertEquals(4 | 2 << 8 | 0x02 << 24, grid[3 + 2 * 20]);       // roof drawn above the player
		grid[1] = 10;                                                 // past the 8 tiles of layer 0: as tile 2
		Host.call("rpg.TileMap", "applyTileFlags");
		assertEquals(10 | 0x01 << 24, grid[1]);
		Host.call("rpg.MapScene", "clearMap");
		// loadMapData reads map 1's objects: 11 in all, 7 of them NPCs.
		Host.call("rpg.MapScene", "loadMapData", 1);
		assertEquals(11, Host.get("rpg.MapScene", "objectCount"));
		assertEquals(7, Host.get("rpg.MapScene", "npcCount"));
		// a script walk of the save stone, which has no NPC, ends and leaves its tile as it was
		Host.call("rpg.MapScene", "buildObjects");
		int stone = grid[14 + 8 * 20];
		// The script fields are set by hand so that runCommand has exactly one command to run.
		Host.set("rpg.MapScene", "script", new byte[] {30, 0, 2, 6, 3, 1});
		Host.set("rpg.MapScene", "scriptLength", 1);
		Host.set("rpg.MapScene", "scriptPos", 0);
		Host.call("rpg.MapScene", "runCommand", 100, 0);
		Host.call("rpg.MapScene", "updateScript", 0L);
		Host.call("rpg.MapScene", "updateScript", 0L);
		assertEquals(100, Host.get("rpg.MapScene", "command"));
		assertEquals(stone, grid[14 + 8 * 20]);
		// tile ids of 0x80 and more
		RecordStore store = RecordStore.openRecordStore("game_0", false);
		byte[] map = store.getRecord(2);
		// 0x82 is stored as the signed byte -126, so loadMap has to read it as 130 for the grid to
		// hold 0x82.
		map[4 + 6] = (byte) 0x82;                                     // cell 0, layer 0
		store.setRecord(2, map, 0, map.length);
		store.closeRecordStore();
		Host.call("rpg.TileMap", "loadMap", 1);
		assertEquals(0x82, ((int[]) Host.get("rpg.TileMap", "tileGrid"))[0]);
		// Map 29, the ending map, is 11 tiles by 13.
		Host.call("rpg.TileMap", "loadMap", 29);
		assertEquals("11x13", Host.get("rpg.TileMap", "mapCols") + "x" + Host.get("rpg.TileMap", "mapRows"));
		// downloadGame returns false for episode 3 even while the server is up.
		assertFalse((Boolean) loader("downloadGame", 3));
		server.stop(0);
		// With the server stopped the download fails, and record 1 still says episode 1, so a
		// failed download keeps the stored game.
		assertFalse((Boolean) loader("downloadGame", 2));
		assertEquals(1, ((byte[]) loader("readGameRecord", 1))[0]);
	}

	@Test
	public void battleDamageExperienceAndLevels() {
		loader("initGame");
		// Two units of 17 shorts each; in the first case calcDamage reads unit 0's index 5, which
		// is 50.
		Host.set("rpg.BattleScene", "unitStats", new short[] {
				9, 40, 20, 0, 30, 50, 0, 0, 30, 1, 2, 101, 1, 0, 0, 0, 0,
				9, 40, 20, 0, 30, 50, 0, 0, 30, 0, 0, 0, 1, 0, 0, 0, 0});
		assertEquals(18, battle("calcDamage", 100, 0, 0));           // (100 - 50 / 5) / 5
		// (3 - 10) / 5 is below zero, so the result is raised to 1.
		assertEquals(1, battle("calcDamage", 3, 0, 0));              // never below 1
		// Member 1's stat 24 is 34 here, so the result is (60 - 6) / 5 = 10.
		assertEquals((60 - 34 / 5) / 5, battle("calcDamage", 60, 0, 1)); // a member's defence is stat 24
		assertEquals(10, loader("computeIndex", 1, 2));
		assertEquals(0, loader("computeIndex", 17, 2));

		// 80 experience over twice the party of 4: the two fighters before selectedIndex get 20, the rest 10
		Host.set("rpg.ScreenPainter", "selectedIndex", 2);
		int gold = (Integer) Host.get("rpg.GameLoader", "gold");
		int exp = stat(0, 20);
		// buildRewards pays the gold, fills rewardList and hands out experience in one call.
		battle("buildRewards");
		assertEquals(gold + 60, Host.get("rpg.GameLoader", "gold"));
		assertEquals("[0, 60, 1, 2, 3, 0, 3, 1, 3, 2, 3, 3]", java.util.Arrays.toString((int[]) Host.get("rpg.BattleScene", "rewardList")));
		// Stat 20 is experience: member 0 gains 20, and member 2 goes from 18 to 28.
		assertEquals("20 10", (stat(0, 20) - exp) + " " + (stat(2, 20) - 18));
		// The gain lifts stat 3 to 7 and 6, and member 0's stat 21 ends equal to computeIndex(1,
		// 7).
		assertEquals(7, stat(0, 3));
		assertEquals(6, stat(2, 3));
		assertEquals(loader("computeIndex", 1, 7), stat(0, 21));
		assertEquals(1, ((short[]) Host.get("rpg.GameLoader", "weaponStock"))[0]);
	}

	@Test
	public void spriteKeysPickFromAnArrayOfContent() throws Exception {
		// One 20 by 20 image serves as a tile set holding a single tile.
		Image sheet = Image.createImage(20, 20);
		Object tiles = Host.type("com.pellevel.game.TileSet").getConstructor(Image.class, int.class, int.class).newInstance(sheet, 20, 20);
		Object sprite = Host.type("com.pellevel.game.AnimatedSprite").getDeclaredConstructor().newInstance();
		Host.call(sprite, "setContent", (Object) new Object[] {tiles, tiles});
		Host.call(sprite, "setFrames", (Object) new int[][] {{0, 2 | 1 << 12, 0}});   // a key on entry 1
		// The test passes if painting the keyed frame throws nothing.
		Host.call(sprite, "paint", sheet.getGraphics());
	}

	@Test
	public void battleRoundsSkillsAndFallenMembers() throws Exception {
		loader("initGame");
		((int[]) Host.get("rpg.GameLoader", "partyMembers"))[4] = 1;
		Host.set("rpg.GameLoader", "partySize", 5);                  // two reserves
		// An instance is needed for loadStage and startBattle; the fields read below are static.
		Object scene = Host.type("rpg.BattleScene").getDeclaredConstructor().newInstance();
		battle("loadImages");
		Host.call(scene, "loadStage", 4);                            // two foes
		Host.call(scene, "startBattle");
		// a round in which no front member can act is the foes' turn at once, with their records only
		for (int m = 0; m < 3; m++) {
			// Stats 18 and 21 of all three front members are set low so that none of them can act.
			loader("setStat", m, 18, 3);
			loader("setStat", m, 21, 1);
		}
		battle("enterState", 1);
		// State 23 is the foes' turn, and two foes give 2 × 6 ints of records.
		assertEquals(23, Host.get("rpg.BattleScene", "state"));
		assertEquals(2 * 6, ((int[]) Host.get("rpg.BattleScene", "actionRecords")).length);

		// a skill on both foes costs its troops once
		int troops = (Integer) Host.get("rpg.GameLoader", "troops");
		// Two 5-int actions, one on each foe, share one record, so troops fall by clampToLimit(0)
		// only once.
		Host.set("rpg.BattleScene", "actionRecords", new int[] {0, 1, 1, 2, 0, 0});
		Host.set("rpg.BattleScene", "recordIndex", 0);
		Host.set("rpg.BattleScene", "actions", new int[] {0, 0, 11, -1, 0, 1, 0, 11, -1, 0});
		battle("applyActions");
		assertEquals(troops - (Integer) loader("clampToLimit", 0), Host.get("rpg.GameLoader", "troops"));

		// a foe's attack on all three: the first fallen member is swapped for a reserve, the others leave their slots
		Host.set("rpg.BattleScene", "actionRecords", new int[] {0, 0, 0, 0, 0, 1});
		// Three 5-int actions, one on each front member.
		Host.set("rpg.BattleScene", "actions", new int[] {0, 1, 11, -5, 0, 1, 1, 11, -5, 0, 2, 1, 11, -5, 0});
		battle("applyActions");
		int[] slots = (int[]) Host.get("rpg.BattleScene", "partySlots");
		// Slot 0 gets the reserve, and slots 1 and 2 read -1.
		assertEquals("0 -1 -1", slots[0] + " " + slots[1] + " " + slots[2]);

		// a foe's guard on one of its own side lands on a foe, not in the party's slots
		byte[] tactics = (byte[]) Host.get("rpg.GameLoader", "tactics");
		// A copy of the tactics table with one byte changed; it is put back after the call so
		// other tests see the original.
		byte[] single = tactics.clone();
		single[3 * 4 + 1] = 2;
		Host.set("rpg.GameLoader", "tactics", single);
		// Slot 0 is emptied and slot 2 set to 2, so a guard wrongly landing in the party would
		// show up as a change in slot 2.
		slots[0] = -1;
		slots[2] = 2;
		Host.set("rpg.BattleScene", "actionRecords", new int[] {0, 0, 1, 3, 0, 1});
		battle("prepareActions");
		battle("startMoveAnimation", 3, ((int[]) Host.get("rpg.BattleScene", "actions"))[0], false);
		Host.set("rpg.GameLoader", "tactics", tactics);
		assertEquals(2, slots[2]);
	}

	@Test
	public void saveAndLoadBothSlots() {
		// initGame puts gold at 500, which is what loading the empty slot leaves below.
		loader("initGame");
		Host.set("rpg.GameLoader", "gold", 1234);
		loader("setPosition", 13, 2, 12);
		loader("setFlag", 40, true);
		// updateStock with id 3 and count 2 leaves the weapon list as one pair: 1 3 2.
		Host.call("rpg.MapScene", "updateStock", (byte) 0, (short) 3, 2, Host.get("rpg.GameLoader", "weaponStock"));
		loader("setStat", 1, 13, 3);
		loader("setStat", 1, 18, 11);
		loader("setStat", 1, 21, 7);
		loader("loadStage");
		loader("saveState", 1);
		loader("initGame");
		loader("loadState", 0);                                      // an empty slot changes nothing
		assertEquals(500, Host.get("rpg.GameLoader", "gold"));
		loader("loadState", 1);
		assertEquals(1234, Host.get("rpg.GameLoader", "gold"));
		assertEquals("13 2 12", Host.get("rpg.GameLoader", "mapId") + " " + Host.get("rpg.GameLoader", "mapX") + " " + Host.get("rpg.GameLoader", "mapY"));
		assertTrue((Boolean) loader("isFlagSet", 40));
		short[] counts = (short[]) Host.get("rpg.GameLoader", "weaponStock");
		assertEquals("1 3 2", counts[0] + " " + counts[1] + " " + counts[2]);
		assertEquals("3 11 7", stat(1, 13) + " " + stat(1, 18) + " " + stat(1, 21));
		// Byte 0 reads 5 for a used slot and -1 for an empty one.
		assertEquals(5, loader("readSavedByte", 1, 0));
		assertEquals(-1, loader("readSavedByte", 0, 0));
	}
}
