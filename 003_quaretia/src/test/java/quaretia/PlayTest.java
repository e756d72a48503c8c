/*
 * Tests play the game through keys and direct Host calls on one MIDlet, started once with an
 * in-memory record store. The start step skips the intro to reach the menu. Each test begins with
 * level(n), which returns from whatever state the previous test left: the game over screen (10),
 * the pause view (4) or play. It then forces bestLevel to 5, picks level n in the level select
 * (state 7), marks every tip seen and waits for all three heroes to stand (state 4). Tests run in
 * name order, so r_, s_, t_ and u_ run after q_. The helpers find heroes by index, actors by kind
 * and mode, and bullet-list entries by kind. They read positions through getX and getY and move
 * objects through setPosition.
 */
package quaretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.host.Host;

/** The jobs of the game played through the MIDlet with keys, one level loaded through the menu for each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final String G = "quaretia.LegendGame";
	static final int LSOFT = -6, RSOFT = -7;
	/**
	 * game is cached by start and shared by every test, because the MIDlet is not restarted
	 * between them.
	 */
	static Object game;

	@BeforeClass
	public static void start() {
		Host.start("quaretia.MKMidlet", 176, 208, "--rms", "memory");
		assertTrue(Host.waitFor(() -> Host.get("quaretia.MKMidlet", "game") != null, 20000));
		game = Host.get("quaretia.MKMidlet", "game");
		assertTrue(Host.waitStatic(G, "gameState", 8, 30000));
		// The frame-rate setting is changed before play; q_ later changes it again.
		Host.call(game, "setFrameRate", 40000);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 1, 5000));
	}

	static int state() {
		return (Integer) Host.get(G, "gameState");
	}

	static Object hero(int i) {
		return ((Object[]) Host.get(G, "heroes"))[i];
	}

	static int x(Object o) {
		return (Integer) Host.call(o, "getX");
	}

	static int y(Object o) {
		return (Integer) Host.call(o, "getY");
	}

	static int hv(int i, String field) {
		return (Integer) Host.get(hero(i), field);
	}

	/** From the menu through the level select into play on the given level. */
	static void level(int n) {
		dismiss();
		// In game over (state 10), '6' then '5' chooses the second option, which leads to the
		// menu. From any other non-menu state, RSOFT pauses (state 4) and LSOFT leaves for the
		// menu.
		if (state() == 10) {
			Host.key('6');
			Host.key('5');
		} else if (state() != 1) {
			Host.key(RSOFT);
			Host.waitStatic(G, "gameState", 4, 2000);
			Host.key(LSOFT);
		}
		assertTrue(Host.waitFor(() -> state() == 1 && (Integer) Host.get(G, "introTimer") > 28, 10000));
		// With bestLevel at 5, every level from 0 to 5 can be reached by setting currentLevel
		// directly in the select.
		Host.set(G, "bestLevel", 5);
		Host.set(game, "menuIndex", 0);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 7, 2000));
		Host.set(G, "currentLevel", n);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 5000));
		int[] seen = (int[]) Host.get(G, "seenFlags");
		// Setting every seenFlags entry to 1 stops later tips from opening. A tip already open is
		// closed by the dismiss that follows.
		java.util.Arrays.fill(seen, 1);
		dismiss();
		// The result is not asserted, so a hero that is not standing within 3 s does not fail the
		// helper.
		Host.waitFor(() -> hv(0, "state") == 4 && hv(1, "state") == 4 && hv(2, "state") == 4, 3000);
	}

	/** Closes a tip that opened before the test marked the tips seen. */
	static void dismiss() {
		Host.sleep(300);
		while ((Integer) Host.get(G, "dialogIndex") != 0) {
			// Zeroing lastPageTime lets the next '5' turn the page at once. The loop repeats until
			// dialogIndex is 0.
			Host.set(G, "lastPageTime", 0L);
			Host.key('5');
		}
	}

	static void hold(int key, long ms) {
		Host.press(key);
		Host.sleep(ms);
		Host.release(key);
		Host.sleep(100);
	}

	/** Holds the key until the condition holds, however slowly the frames run. */
	static void walk(int key, java.util.function.BooleanSupplier until) {
		Host.press(key);
		assertTrue(Host.waitFor(until, 6000));
		Host.release(key);
	}

	static void pick(int hero) {
		// Hero 0 is chosen with '*', hero 1 with '0' and hero 2 with '#'.
		Host.key(new int[] {'*', '0', '#'}[hero]);
		assertEquals(hero, Host.get(G, "activeHero"));
	}

	static void place(int i, int px, int py) {
		Host.call(hero(i), "setPosition", px, py);
		Host.sleep(200);
		// The 200 ms sleep lets the game take the new position before the test waits, unchecked,
		// for the hero to stand.
		Host.waitFor(() -> hv(i, "state") == 4, 2000);
	}

	/** The first actor of the level with this kind and mode. */
	static Object actor(int kind, int mode) {
		Object list = Host.get(G, "actorLayer");
		// The search is linear over actorLayer and returns the first match, or null when no child
		// has that kind and mode.
		for (int i = 0; i < (Integer) Host.call(list, "numberOfChild"); i++) {
			Object a = Host.call(list, "getChild", i);
			if ((Integer) Host.get(a, "kind") == kind && (Integer) Host.get(a, "mode") == mode) {
				return a;
			}
		}
		return null;
	}

	static Object enemy(int kind) {
		// Unlike actor, this searches bulletList and matches on kind only.
		Object list = Host.get(G, "bulletList");
		for (int i = 0; i < (Integer) Host.call(list, "numberOfChild"); i++) {
			Object e = Host.call(list, "getChild", i);
			if ((Integer) Host.get(e, "kind") == kind) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void a_levelSelectRunsFromZeroToTheBestLevel() {
		assertTrue(Host.waitFor(() -> state() == 1 && (Integer) Host.get(G, "introTimer") > 28, 10000));
		// bestLevel 1 bounds the select. Two '6' presses stop at 1 and two '4' presses stop at 0.
		Host.set(G, "bestLevel", 1);
		Host.set(G, "currentLevel", 0);
		Host.set(game, "menuIndex", 0);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 7, 2000));
		Host.key('6');
		Host.key('6');
		assertEquals(1, Host.get(G, "currentLevel"));
		Host.key('4');
		Host.key('4');
		assertEquals(0, Host.get(G, "currentLevel"));
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 5000));
	}

	@Test
	public void b_walkSwitchAndLadder() {
		level(0);
		int x0 = x(hero(0));
		// Each hero is walked 20 px right after it is chosen. Hero 1 is then placed by the ladder
		// at 142, 147, and '2' climbs it above y 120.
		walk('6', () -> x(hero(0)) > x0 + 20);
		pick(2);
		int x2 = x(hero(2));
		walk('6', () -> x(hero(2)) > x2 + 20);
		pick(1);
		place(1, 142, 147);
		walk('2', () -> y(hero(1)) < 120);
	}

	@Test
	public void c_knightJumps() {
		level(0);
		pick(0);
		int y0 = y(hero(0));
		Host.press('2');
		assertTrue(Host.waitFor(() -> y(hero(0)) < y0 - 30, 2000));
		Host.release('2');
		// After '2' is released, the knight must land back at its starting y in state 4.
		assertTrue(Host.waitFor(() -> hv(0, "state") == 4 && y(hero(0)) == y0, 3000));
	}

	@Test
	public void d_allThreeAtTheExitClearTheLevel() {
		level(0);
		// bestLevel is lowered to 0 so that clearing level 0 must raise it to 1.
		Host.set(G, "bestLevel", 0);
		toExit(480, 140);
		assertTrue(Host.waitStatic(G, "gameState", 9, 3000));
		// gameState is 9 before the end screen and its music are set up and bestLevel is kept
		assertTrue(Host.waitStatic(G, "bestLevel", 1, 3000));
		// The key is sent only after frameCounter passes 10 on the level-end screen. '5' then
		// starts level 1 with exitMask back at 0.
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "frameCounter") > 10, 3000));
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 5000));
		assertEquals(1, Host.get(G, "currentLevel"));
		assertEquals(0, Host.get(G, "exitMask"));
	}

	/** Drops a hero onto the spikes of level 3 beside the moving platform. */
	static void overSpikes(int i) {
		// For example, with the platform at x 200 the hero is dropped at 310, and with it at 300
		// the hero is dropped at 206.
		Host.call(hero(i), "setPosition", x(actor(0, 0)) <= 240 ? 310 : 206, 120);
	}

	@Test
	public void e_gameOverRetryThenMenu() {
		level(3);
		overSpikes(0);
		assertTrue(Host.waitStatic(G, "gameState", 10, 5000));
		Host.sleep(300);
		// At game over, '5' retries level 3. The second game over goes through '6' then '5' to the
		// menu.
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 8000));
		assertEquals(3, Host.get(G, "currentLevel"));
		dismiss();
		overSpikes(2);
		assertTrue(Host.waitStatic(G, "gameState", 10, 5000));
		Host.sleep(300);
		Host.key('6');
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 1, 5000));
	}

	@Test
	public void f_pauseMapViewResumeAndMenu() {
		level(0);
		Host.key(RSOFT);
		assertTrue(Host.waitStatic(G, "gameState", 4, 2000));
		// While paused (state 4), walking right moves the camera, which shows a map view.
		Object camera = Host.get(G, "camera");
		int cx = x(camera);
		walk('6', () -> x(camera) > cx);
		Host.key(RSOFT);
		assertTrue(Host.waitStatic(G, "gameState", 2, 2000));
		// hideNotify during play must bring the pause state 4. showNotify must clear suspended
		// without leaving the pause.
		Host.call(game, "hideNotify");
		assertEquals(4, state());
		Host.call(game, "showNotify");
		assertEquals(false, Host.get(G, "suspended"));
		Host.key(LSOFT);
		assertTrue(Host.waitStatic(G, "gameState", 1, 3000));
	}

	@Test
	public void g_keysOpenLocksAndHeartsHeal() {
		level(1);
		pick(0);
		// The knight walks right until health reads 6. Slot 0 then holds 0, and after '5' at x 206
		// lifts the gate it holds -1.
		walk('6', () -> hv(0, "health") == 6);
		assertEquals(0, ((int[]) Host.get(hero(0), "slots"))[0]);
		Object gate = actor(12, 1);
		int gy = y(gate);
		place(0, 206, 147);
		Host.key('5');
		assertTrue(Host.waitFor(() -> y(gate) < gy - 20, 3000));
		assertEquals(-1, ((int[]) Host.get(hero(0), "slots"))[0]);
	}

	@Test
	public void h_plateOpensDoor() {
		level(1);
		Object door = actor(3, 1);
		int dy = y(door);
		place(1, 334, 147);
		// Hero 1 standing at x 334 is expected to raise the door at least 20 px.
		assertTrue(Host.waitFor(() -> y(door) < dy - 20, 4000));
	}

	@Test
	public void i_walkerHurtsOnContactAndSwordStrikesIt() {
		level(1);
		Object walker = enemy(0);
		// Hero 2 is put on the walker's x so contact drops its health below 3.
		place(2, x(walker), 147);
		assertTrue(Host.waitFor(() -> hv(2, "health") < 3, 3000));
		// one strike at a time, each from standing just left of the walker, facing it
		for (int left = (Integer) Host.get(walker, "hitsLeft"); left > 0; left--) {
			place(0, x(walker) - 30, 147);
			Host.key('5');
			// n is copied because the lambda needs an effectively final value.
			int n = left - 1;
			assertTrue(Host.waitFor(() -> (Integer) Host.get(walker, "hitsLeft") == n, 3000));
		}
	}

	@Test
	public void j_giantBreaksBoxPullsBlockAndPushesItIntoThePit() {
		level(2);
		pick(2);
		// At x 124, '5' removes the box (kind 10). At x 194, '5' grips the block, shown as hero
		// state 31.
		place(2, 124, 147);
		Host.key('5');
		assertTrue(Host.waitFor(() -> actor(10, 0) == null, 3000));
		Object block = actor(11, 0);
		place(2, 194, 147);
		Host.key('5');
		assertEquals(31, hv(2, "state"));
		int bx = x(block);
		// Walking left pulls the block until it has moved 4 px and the giant is left of x 190.
		// Walking right pushes it until its y reaches 176.
		walk('4', () -> x(block) < bx - 4 && x(hero(2)) < 190);
		walk('6', () -> y(block) == 176);
	}

	@Test
	public void k_guardDisarmsTrap() {
		level(2);
		pick(1);
		Object trap = actor(9, 0);
		// Hero 1 strikes at x 430, and the trap (kind 9) must drop below y 200.
		place(1, 430, 147);
		Host.key('5');
		assertTrue(Host.waitFor(() -> y(trap) > 200, 3000));
	}

	@Test
	public void l_giantThrowsTheOthersUp() {
		level(2);
		pick(2);
		place(2, 40, 147);
		Host.key('5');
		// State 34 is the giant's throw stance. Hero 1 dropped above it enters state 2 and rises
		// above y 100.
		assertEquals(34, hv(2, "state"));
		Host.call(hero(1), "setPosition", 40, 80);
		assertTrue(Host.waitFor(() -> hv(1, "state") == 2, 3000));
		assertTrue(Host.waitFor(() -> y(hero(1)) < 100, 3000));
	}

	@Test
	public void m_guardReflectsTurretShotsAndLeverStopsTurret() {
		level(3);
		pick(1);
		place(1, 320, 147);
		// Hero 1 at x 320 reaches state 22 and keeps full health, and hero 0 at x 380 clears
		// leverMask.
		assertTrue(Host.waitFor(() -> hv(1, "state") == 22, 4000));
		assertEquals(3, hv(1, "health"));
		place(0, 380, 147);
		// leverMask is a short, so it is read as Short before comparing with 0.
		assertTrue(Host.waitFor(() -> (Short) Host.get(G, "leverMask") == 0, 2000));
	}

	@Test
	public void n_gunnerShootsAndMovingPlatformCarries() {
		level(3);
		// Hero 2 at x 500 draws a bullet of kind 4 into bulletList.
		place(2, 500, 147);
		assertTrue(Host.waitFor(() -> enemy(4) != null, 4000));
		Object platform = actor(0, 0);
		// Hero 0 is dropped 10 px into the platform from y 140, and its x must change within 500
		// ms as the platform carries it.
		place(0, x(platform) + 10, 140);
		int x0 = x(hero(0));
		Host.sleep(500);
		assertTrue(x(hero(0)) != x0);
	}

	@Test
	public void o_fieldSwitchSwordSwitchAndSaw() {
		level(4);
		pick(0);
		place(0, 250, 147);
		// Walking right from x 250 for 800 ms keeps the knight left of x 290. Standing at x 232
		// then clears activeZones.
		hold('6', 800);
		assertTrue(x(hero(0)) < 290);
		place(0, 232, 147);
		assertTrue(Host.waitFor(() -> (Short) Host.get(G, "activeZones") == 0, 2000));
		place(0, 376, 147);
		Object gate = actor(8, 1);
		int gy = y(gate);
		// A strike at x 376 must lift the gate (kind 8, mode 1) by at least 20 px, and the saw
		// (kind 2) must hurt hero 2.
		Host.key('5');
		assertTrue(Host.waitFor(() -> y(gate) < gy - 20, 3000));
		Object saw = actor(2, 0);
		place(2, x(saw), 147);
		assertTrue(Host.waitFor(() -> hv(2, "health") < 3, 3000));
	}

	@Test
	public void p_longFallHurtsGuardGlidesCrusherKillsTriggerShows() {
		level(5);
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "activeEvent") == 1, 2000));
		// Hero 0 falls from y 250 and hero 1 from y 10. Hero 1 enters state 20 and lands unhurt,
		// while hero 0 lands hurt, both at y 371.
		Host.call(hero(0), "setPosition", 140, 250);
		Host.call(hero(1), "setPosition", 140, 10);
		assertTrue(Host.waitFor(() -> hv(1, "state") == 20, 3000));
		assertTrue(Host.waitFor(() -> y(hero(0)) == 371 && y(hero(1)) == 371, 5000));
		assertTrue(hv(0, "health") < 3);
		assertEquals(3, hv(1, "health"));
		// Hero 2 placed at x 30 on the floor at y 371 is expected to lose all its health.
		place(2, 30, 371);
		assertTrue(Host.waitFor(() -> hv(2, "health") <= 0, 3000));
	}

	@Test
	public void q_midCutscenesEndingAndCredits() {
		level(1);
		// Clearing level 1 passes through state 9 and then 14 before play resumes on level 2.
		toExit(660, 140);
		assertTrue(Host.waitStatic(G, "gameState", 9, 3000));
		assertTrue(Host.waitStatic(G, "gameState", 14, 10000));
		assertTrue(Host.waitStatic(G, "gameState", 2, 10000));
		assertEquals(2, Host.get(G, "currentLevel"));
		Host.call(game, "setFrameRate", 100000);
		level(5);
		// Clearing level 5 goes through states 13 and 15 and returns to the menu within 30 s.
		toExit(130, 371);
		assertTrue(Host.waitStatic(G, "gameState", 13, 5000));
		assertTrue(Host.waitStatic(G, "gameState", 15, 10000));
		assertTrue(Host.waitStatic(G, "gameState", 1, 30000));
	}

	/** The gunner dropped onto the moving platform rides on its top; dropped by a hero, it shoots on landing. */
	@Test
	public void t_fallingGunnerLandsOnThePlatformAndAttacks() {
		level(3);
		Object gunner = enemy(2);
		Object platform = actor(0, 0);
		// The gunner is dropped 13 px into the platform from y 117 and must settle at y 147,
		// written as 176 - 29.
		Host.call(gunner, "setPosition", x(platform) + 13, 117);
		assertTrue(Host.waitFor(() -> y(gunner) == 176 - 29, 3000));
		// With hero 1 at x 490, the gunner dropped at 534, 100 must pass through state 7 and then
		// reach state 2.
		place(1, 490, 147);
		Host.call(gunner, "setPosition", 534, 100);
		assertTrue(Host.waitFor(() -> (Integer) Host.get(gunner, "state") == 7, 2000));
		assertTrue(Host.waitFor(() -> (Integer) Host.get(gunner, "state") == 2, 3000));
	}

	@Test
	public void u_keyClosesADialogBelowTheTips() {
		level(0);
		// pageBreaks is filled from string 11 wrapped to width 130 before dialog 14 is opened
		// directly. Zeroing lastPageTime lets the single '5' close it.
		Host.set(G, "pageBreaks", Host.call(G, "wrapText", ((String[]) Host.get(G, "strings"))[11], 130));
		Host.call(game, "showDialog", 14);
		Host.set(G, "lastPageTime", 0L);
		Host.key('5');
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "dialogIndex") == 0, 2000));
	}

	static void toExit(int ex, int ey) {
		place(0, ex, ey);
		place(1, ex, ey);
		// Heroes 0 and 1 are placed and awaited. Hero 2 is only moved, and the caller then polls
		// for the level end.
		Host.call(hero(2), "setPosition", ex, ey);
	}

	static int side(int dx, int dy, int x, int y) {
		// The last six arguments are fixed, so only the motion and the position vary between
		// checks.
		return (Integer) Host.call(G, "collisionSide", dx, dy, x, y, 10, 10, 100, 100, 50, 50);
	}

	@Test
	public void r_collisionSidesAndTileSearch() {
		// With dy 4 at 0, 0 the result is -1. A downward move at 110, 92 gives 0, an upward one at
		// 110, 148 gives 1, a rightward one at 92, 110 gives 2 and a leftward one at 148, 110
		// gives 3. The diagonal 4, 4 at 92, 120 gives 2.
		assertEquals(-1, side(0, 4, 0, 0));
		assertEquals(0, side(0, 4, 110, 92));
		assertEquals(1, side(0, -4, 110, 148));
		assertEquals(2, side(4, 0, 92, 110));
		assertEquals(3, side(-4, 0, 148, 110));
		assertEquals(2, side(4, 4, 92, 120));
		level(0);
		// findCollision returns an index into collisionList, whose entry there is 150 for the
		// search at 152, 150. It returns -1 for 20, 20.
		int ladder = (Integer) Host.call(G, "findCollision", 152, 150, 10, 10, 4);
		assertEquals(150, ((int[]) Host.get(G, "collisionList"))[ladder]);
		assertEquals(-1, Host.call(G, "findCollision", 20, 20, 10, 10, 4));
	}

	@Test
	public void s_mapDataAndTextLoading() {
		level(1);
		assertEquals(704, Host.get(G, "mapWidth"));
		assertEquals(208, Host.get(G, "mapHeight"));
		assertEquals(20, ((int[]) Host.get(G, "levelOffsets"))[0]);
		assertEquals(4 * 5, ((int[]) Host.get(G, "collisionList")).length);
		// objectCount must equal the number of children actorLayer builds for level 1.
		assertEquals(4, Host.get(G, "objectCount"));
		assertEquals(4, Host.call(Host.get(G, "actorLayer"), "numberOfChild"));
		assertEquals(6, ((int[][]) Host.get(G, "tileData")).length);
		assertEquals(3 * 5, ((int[]) Host.get(G, "mapTiles")).length);
		assertEquals(2, ((long[][]) Host.get(G, "mapEvents")).length);
		assertEquals(8, ((int[][]) Host.get("quaretia.Actor", "frameTables")).length);
		assertEquals("Start", ((String[]) Host.get(G, "strings"))[1]);
		// '~' at index 2 ends the first piece, giving breaks 0, 2, 3 and 5. An empty string gives
		// no breaks.
		assertArrayEquals(new int[] {0, 2, 3, 5}, (int[]) Host.call(G, "wrapText", "ab~cd", 130));
		assertEquals(0, ((int[]) Host.call(G, "wrapText", "", 130)).length);
	}
}
