/*
 * Plays one RPG game from a new game to quitting, and each test starts where the previous one left
 * the player. That is why the tests run in name order and share one MIDlet and one HTTP server.
 * The helpers read the game's static fields through Host and drive the game only with key presses,
 * so each step waits on a field (state, command or tile) and not on time alone. State 1 is walking
 * and state 5 the title; command 25 is a battle and command 1 a speaker's text. The last test
 * stops the server to drive the failed-download path.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.host.Host;
import com.sun.net.httpserver.HttpServer;

/** Every job of the RPG from its title, one after another in one game, with the stand-in game server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Key codes passed to Host.press and Host.key; GAME_A, 49, is the character code of '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, GAME_A = 49;
	/**
	 * Shared by every test; p_ stops it and replaces this reference with a new server on the same
	 * port.
	 */
	static HttpServer server;

	/** Starts the stand-in server on a free port, points the emulator's HTTP at it and runs the RPG to its title. */
	static HttpServer startWithServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address
		// below.
		HttpServer started = stubs.RPGServlet.start(0);
		// With the JVM's HTTP proxy pointing at the local server, each plain HTTP request the game
		// makes reaches it whatever host the game names; that port has to stay the same for the
		// rest of the run.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(started.getAddress().getPort()));
		Host.start("rpg.GameLet", 128, 128, "--rms", "memory");
		// The title counts as reached once the controller's counter passes 3, and the 20 s covers
		// the emulator's start.
		assertTrue(Host.waitFor(() -> (Integer) Host.get("rpg.GameController", "counter") > 3, 20000));
		return started;
	}

	@BeforeClass
	public static void start() throws Exception {
		// RulesTest uses the same helper, so both classes start the game the same way.
		server = startWithServer();
		// six times the game's own pace (142 ms a frame), to keep the test short
		Host.call(Host.get("rpg.GameLet", "game"), "setFps", 40000);
	}

	static Object get(String cls, String field) {
		return Host.get("rpg." + cls, field);
	}

	static int state() {
		return (Integer) get("GameController", "state");
	}

	static int command() {
		return (Integer) get("MapScene", "command");
	}

	static boolean waitState(int state, long ms) {
		return Host.waitStatic("rpg.GameController", "state", state, ms);
	}

	static Object player() {
		return get("MapScene", "player");
	}

	/**
	 * Pixel edges are divided by the 16-pixel tile size: a left edge of 224 and a top edge of 80
	 * give "14,5".
	 */
	static String tile() {
		int x = (Integer) Host.call(player(), "getLeftEdge"), y = (Integer) Host.call(player(), "getTopEdge");
		return x / 16 + "," + y / 16;
	}

	/** Walks one tile a step: holds the key until the player leaves its place (or is seen not to). */
	static void walk(int key, int steps) {
		// If the tile ahead is solid, the first wait runs out after 500 ms without the player
		// moving and that step is lost; b_ relies on this to detect a wall.
		for (int i = 0; i < steps; i++) {
			Host.press(key);
			Host.waitFor(() -> !(Boolean) Host.call(player(), "isAligned"), 500);
			Host.release(key);
			Host.waitFor(() -> (Boolean) Host.call(player(), "isAligned"), 1000);
			Host.sleep(50);
		}
	}

	static int gold() {
		return (Integer) get("GameLoader", "gold");
	}

	/** Presses FIRE until the running script ends and the player walks again. */
	static void endScript() {
		// At most 20 presses of about 300 ms each in Host.key, so a script has some 6 s to end.
		for (int i = 0; i < 20 && state() != 1; i++) {
			Host.key(FIRE);
		}
		assertEquals(1, state());
	}

	@Test
	public void a_newGameDownloadsAndShowsThePlayer() {
		// FIRE on the title's first entry starts a new game; state 8 is the episode download, then
		// state 1 once the map is up.
		Host.key(FIRE);
		assertTrue(waitState(8, 1000));
		assertTrue(waitState(1, 10000));
		assertEquals(1, get("TileMap", "currentMap"));
		assertEquals(20, get("TileMap", "mapCols"));
		// the map's first event shows the player
		assertTrue(Host.waitFor(() -> (Boolean) Host.call(player(), "isVisible") && state() == 1, 3000));
		assertEquals("14,5", tile());
	}

	@Test
	public void b_walkingIsBlockedBySolidTiles() {
		// From 14,5 two steps go through and the third is blocked, leaving the player on 14,7.
		walk(DOWN, 3);
		assertEquals("14,7", tile());
	}

	@Test
	public void c_talkingGivesTheScriptedEvents() {
		// Three tiles back up reach 14,4, below the first speaker; FIRE there gives state 2 with
		// command 1.
		walk(UP, 3);
		assertEquals("14,4", tile());
		Host.key(FIRE);
		assertEquals(2, state());
		assertEquals(1, command());
		endScript();
		assertEquals(600, gold());
		assertEquals(700, get("GameLoader", "troops"));
		assertEquals(5, get("GameLoader", "partySize"));
		// Index 0 of a stock list holds the number of (id, count) pairs that follow it, which d_
		// depends on.
		short[] weapons = (short[]) get("GameLoader", "weaponStock"), books = (short[]) get("GameLoader", "bookStock");
		assertEquals("1 1 1", weapons[0] + " " + weapons[1] + " " + weapons[2]);
		assertEquals("1 2 1", books[0] + " " + books[1] + " " + books[2]);
		assertTrue((Boolean) Host.call("rpg.GameLoader", "isFlagSet", 1));
		Host.key(FIRE);
		// The message is split over the first two text lines, so they are joined before the
		// comparison.
		assertEquals("Good luck out there.", ((String[]) get("MapScene", "textLines"))[0] + ((String[]) get("MapScene", "textLines"))[1]);
		Host.key(FIRE);
		assertEquals(29, command());                                  // the camera pans
		assertTrue(Host.waitFor(() -> command() == 30, 3000));         // the player steps down and back
		// The player is seen on 14,5 during command 30 and is back on 14,4 when walking resumes.
		assertTrue(Host.waitFor(() -> tile().equals("14,5"), 3000));
		assertTrue(waitState(1, 3000));
		assertEquals("14,4", tile());
	}

	static int stat(int member, int stat) {
		return (Integer) Host.call("rpg.GameLoader", "getStat", member, stat);
	}

	/** Faces the tile in the given direction (blocked there) and presses FIRE through the speaker's line. */
	static void talk(int face) {
		// The tile faced is blocked, so this key only turns the player toward the speaker.
		Host.key(face);
		Host.key(FIRE);
		assertEquals(1, command());
		talkThrough();
	}

	/** Waits out the opening transition of a shop, healer or recruiting screen. */
	static void waitScreen(int command) {
		assertEquals(command, command());
		// waitTimer drops below zero when the screen's opening transition is done.
		assertTrue(Host.waitFor(() -> (Integer) get("MapScene", "waitTimer") < 0, 5000));
	}

	/** Gives each fighter the same command (keys from the Atk tab, then FIRE) until the battle is over. */
	static void fight(int... keys) {
		// Keys go in only while BattleScene.state is 1, the point where a fighter's command is
		// taken; otherwise the loop polls every 50 ms. It stops when the battle leaves command 25
		// or the game leaves state 2, after at most 600 rounds.
		for (int i = 0; i < 600 && state() == 2 && command() == 25; i++) {
			if (get("BattleScene", "state").equals(1)) {
				for (int k : keys) {
					Host.key(k);
				}
				Host.key(FIRE);
			} else {
				Host.sleep(50);
			}
		}
		assertTrue(Host.waitFor(() -> command() != 25, 5000));
	}

	@Test
	public void d_shopBuysAndSells() {
		// Three steps left from 14,4 reach 11,4, below the shopkeeper; the key run buys one item,
		// and 600 gold becomes 550.
		walk(LEFT, 3);
		talk(UP);
		waitScreen(26);
		for (int k : new int[] {FIRE, FIRE, FIRE, GAME_A, RIGHT, FIRE, FIRE, FIRE}) {
			Host.key(k);
		}
		assertEquals(550, gold());
		// Host.get returns the game's own array, so writing to counts changes the shop's stock;
		// kept holds a copy to put back.
		short[] counts = (short[]) get("GameLoader", "weaponStock"), kept = counts.clone();
		assertEquals(1, counts[2]);
		// with no free pair in the list a new item is not bought
		for (int i = 1; i <= 30; i++) {
			counts[i * 2 - 1] = (short) (10 + i);
		}
		counts[0] = 30;
		for (int k : new int[] {GAME_A, FIRE, FIRE, FIRE}) {
			Host.key(k);
		}
		assertEquals(550, gold());
		// Copies the saved values back into the same array, so later tests see the stock as it
		// was.
		System.arraycopy(kept, 0, counts, 0, counts.length);
		Host.key(GAME_A);
		Host.key(GAME_A);
		assertEquals(1, state());
	}

	@Test
	public void e_healerHealsForGold() {
		// Member 0's stat 21 is set to 10 so the healer has something to restore.
		Host.call("rpg.GameLoader", "setStat", 0, 21, 10);
		// Six steps right from 11,4 reach 17,4, below the healer.
		walk(RIGHT, 6);
		talk(UP);
		waitScreen(44);
		Host.key(FIRE);
		Host.key(FIRE);
		// Healing from 10 to 58 costs 58 - 10 = 48 gold, taking 550 down to 502.
		assertEquals(58, stat(0, 21));
		assertEquals(550 - 48, gold());
		Host.key(GAME_A);
		assertEquals(1, state());
	}

	@Test
	public void f_recruitingAddsTroops() {
		// Nine steps left from 17,4 reach 8,4.
		walk(LEFT, 9);
		talk(UP);
		waitScreen(102);
		for (int k : new int[] {UP, UP, FIRE, FIRE, GAME_A}) {
			Host.key(k);
		}
		// Two troops for two gold: 700 becomes 702 and 502 becomes 500.
		assertEquals(702, get("GameLoader", "troops"));
		assertEquals(500, gold());
		assertEquals(1, state());
	}

	@Test
	public void g_saveAtTheStone() {
		// Back to 14,4, then down to 14,7; the save stone is the blocked tile below, and FIRE
		// there opens command 41.
		walk(RIGHT, 6);
		walk(DOWN, 3);
		Host.key(FIRE);
		assertEquals(41, command());
		Host.key(FIRE);
		assertTrue(waitState(1, 1000));
		// Byte 1 of a slot is the map id (1 here, 13 in n_); slot 1 is still empty and reads -1.
		assertEquals(5, Host.call("rpg.GameLoader", "readSavedByte", 0, 0));
		assertEquals(1, Host.call("rpg.GameLoader", "readSavedByte", 0, 1));
		assertEquals(-1, Host.call("rpg.GameLoader", "readSavedByte", 1, 0));
	}

	/** Walks to and fro on the forest map until a random battle starts. */
	static void walkToABattle() {
		for (int i = 0; i < 16 && command() != 25; i++) {
			// This is a string comparison: "1,5" to "3,5" sort below "4," and go right, while
			// "4,5" and up sort above it and go left, so the player paces between columns 3 and 4.
			walk(tile().compareTo("4,") < 0 ? RIGHT : LEFT, 1);
		}
		assertEquals(25, command());
	}

	@Test
	public void h_teleportAndRandomBattlesFledAndWon() {
		// Walking right along row 5 moves the player to map 2, at 1,5.
		walk(UP, 2);
		walk(RIGHT, 4);
		assertTrue(Host.waitFor(() -> (Integer) get("TileMap", "currentMap") == 2 && state() == 1, 5000));
		assertEquals("1,5", tile());
		walkToABattle();
		// Three RIGHTs from the Atk tab pick fleeing, so gold stays at 500; the second battle uses
		// the default command and is won.
		fight(RIGHT, RIGHT, RIGHT);
		assertEquals(500, gold());
		walkToABattle();
		fight();
		assertTrue(gold() >= 530);
		// The win adds at least 30 gold, a second stock pair with id 2 at index 3, and a higher
		// stat 3 for member 0.
		assertEquals(2, ((short[]) get("GameLoader", "weaponStock"))[3]);
		assertTrue(stat(0, 3) > 5);
	}

	static int[] slots() {
		return (int[]) get("BattleScene", "partySlots");
	}

	@Test
	public void i_tacticAndSwapInAScriptedBattle() {
		// Walks left until the player is moved back to map 1, in at most six steps.
		for (int i = 0; i < 6 && (Integer) get("TileMap", "currentMap") == 2; i++) {
			walk(LEFT, 1);
		}
		assertTrue(Host.waitFor(() -> (Integer) get("TileMap", "currentMap") == 1 && state() == 1, 5000));
		// Then on to 5,7, above the speaker whose talk starts a scripted battle.
		walk(LEFT, 12);
		walk(DOWN, 2);
		assertEquals("5,7", tile());
		int troops = (Integer) get("GameLoader", "troops");
		talk(DOWN);
		assertEquals(25, command());
		assertTrue(Host.waitFor(() -> get("BattleScene", "state").equals(1), 2000));
		// The fighter in slot 1 before the swap, kept to check that it was replaced.
		int eli = slots()[1];
		for (int k : new int[] {RIGHT, FIRE, FIRE, RIGHT, RIGHT, FIRE, FIRE, FIRE}) {
			Host.key(k);
		}
		// Allows up to 20 s for the round to play out, ending at either the next command point or
		// the end of the battle.
		assertTrue(Host.waitFor(() -> get("BattleScene", "state").equals(1) || command() != 25, 20000));
		assertTrue((Integer) get("GameLoader", "troops") < troops);
		assertTrue(slots()[1] != eli);
		fight();
		// The win raises book 2's count at index 2 from 1 to 2.
		assertEquals(2, ((short[]) get("GameLoader", "bookStock"))[2]);
		assertTrue(waitState(1, 2000));
	}

	@Test
	public void j_defeatEndsTheGame() {
		// Two steps left and one down from 5,7 reach 3,8; the speaker below starts a battle that
		// the default command loses, and the defeat returns the game to the title.
		walk(LEFT, 2);
		walk(DOWN, 1);
		talk(DOWN);
		fight();
		assertTrue(waitState(5, 10000));
	}

	/**
	 * From the title, DOWN then FIRE opens the load screen (state 6); slot 1 is one DOWN below
	 * slot 0.
	 */
	static void load(int slot) {
		Host.key(DOWN);
		Host.key(FIRE);
		assertEquals(6, state());
		if (slot == 1) {
			Host.key(DOWN);
		}
		Host.key(FIRE);
	}

	static void backToTitle() {
		// LSK while walking opens state 10, and a second LSK goes to the title.
		Host.key(LSK);
		assertEquals(10, state());
		Host.key(LSK);
		assertEquals(5, state());
	}

	static boolean waitMap(int map, long ms) {
		return Host.waitFor(() -> (Integer) get("TileMap", "currentMap") == map && state() == 1, ms);
	}

	@Test
	public void k_loadFromTheTitle() {
		// Slot 0 holds the save made in g_: map 1, tile 14,7 and 500 gold.
		load(0);
		assertTrue(waitMap(1, 3000));
		assertEquals("14,7", tile());
		assertEquals(500, gold());
		assertTrue((Boolean) Host.call(player(), "isVisible"));
	}

	@Test
	public void l_partyMenuOrdersEquipsAndRests() {
		// GAME_A opens the party menu, state 3; FIRE DOWN FIRE swaps the first two members, giving
		// 5 then 4.
		Host.key(GAME_A);
		assertEquals(3, state());
		for (int k : new int[] {FIRE, DOWN, FIRE}) {
			Host.key(k);
		}
		int[] members = (int[]) get("GameLoader", "partyMembers");
		assertEquals("5 4", members[0] + " " + members[1]);
		// weapon: the sword from stock; tactic book: take off book 1, put on book 2
		for (int k : new int[] {FIRE, FIRE, FIRE, FIRE, FIRE, DOWN, FIRE, FIRE, FIRE, GAME_A}) {
			Host.key(k);
		}
		// Member 1's stat 13 is now weapon 1 and stat 17 is book 2, and the weapon list has no
		// pairs left.
		assertEquals("1 2", stat(1, 13) + " " + stat(1, 17));
		assertEquals(0, ((short[]) get("GameLoader", "weaponStock"))[0]);
		// The next FIRE DOWN FIRE rests the party, which leaves member 1's stat 18 at 11.
		for (int k : new int[] {FIRE, DOWN, FIRE}) {
			Host.key(k);
		}
		assertEquals(11, stat(1, 18));
		Host.key(GAME_A);
		Host.key(GAME_A);
		assertEquals(1, state());
	}

	@Test
	public void m_theEndingDownloadsEpisodeTwo() {
		// From 14,7 the player reaches 1,10, where the last script runs; map 29 is the ending, and
		// RSK there downloads episode 2, which starts on map 13 at 2,13.
		walk(LEFT, 13);
		walk(DOWN, 3);
		talkThrough();
		assertTrue(waitMap(29, 3000));
		Host.key(RSK);
		assertTrue(waitMap(13, 10000));
		assertEquals("2,13", tile());
		// Byte 0 of game record 1 is the stored episode number, now 2.
		assertEquals(2, ((byte[]) Host.call("rpg.GameLoader", "readGameRecord", 1))[0]);
	}

	static void talkThrough() {
		// At most four FIREs, stopping as soon as the text command ends.
		for (int i = 0; i < 4 && command() == 1; i++) {
			Host.key(FIRE);
		}
	}

	@Test
	public void n_saveInEpisodeTwo() {
		// Facing up from 2,13 reaches a save stone, and DOWN picks slot 1.
		talk(UP);
		assertEquals(41, command());
		Host.key(DOWN);
		Host.key(FIRE);
		assertTrue(waitState(1, 1000));
		assertEquals(13, Host.call("rpg.GameLoader", "readSavedByte", 1, 1));
		assertEquals(2, Host.call("rpg.GameLoader", "readSavedByte", 1, 10));
	}

	@Test
	public void o_backToTitleAndLoadBothSlots() {
		// From state 10, RSK returns to walking instead of going to the title.
		Host.key(LSK);
		assertEquals(10, state());
		Host.key(RSK);
		assertEquals(1, state());
		backToTitle();
		// Episode 2 is already stored, so slot 1 loads at once; slot 0 belongs to episode 1, so
		// loading it downloads again (state 8).
		load(1);
		assertTrue(waitMap(13, 3000));
		backToTitle();
		load(0);
		assertTrue(waitState(8, 1000));
		assertTrue(waitMap(1, 10000));
		assertEquals("14,7", tile());
	}

	@Test
	public void p_connectionFailedRetriesAndQuits() throws Exception {
		// The new server has to use the same port, because the proxy setting points there.
		int port = server.getAddress().getPort();
		server.stop(0);
		backToTitle();
		load(1);
		// With no server the download ends in state 9; LSK retries (state 8) and fails again.
		assertTrue(waitState(9, 5000));
		Host.key(LSK);
		assertTrue(waitState(8, 1000));
		assertTrue(waitState(9, 5000));
		server = stubs.RPGServlet.start(port);
		Host.key(LSK);
		assertTrue(waitMap(13, 10000));
		server.stop(0);
		Object game = Host.get("rpg.GameLet", "game");
		backToTitle();
		load(0);
		assertTrue(waitState(9, 5000));
		// This time RSK in the failed state quits, and the game loop stops.
		Host.key(RSK);
		assertTrue(Host.waitFor(() -> (Boolean) Host.get(game, "stopped"), 3000));
	}
}
