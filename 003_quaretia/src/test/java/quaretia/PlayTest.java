package quaretia;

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
	static Object game;

	@BeforeClass
	public static void start() {
		Host.start("quaretia.MKMidlet", 176, 208, "--rms", "memory");
		assertTrue(Host.waitFor(() -> Host.get("quaretia.MKMidlet", "game") != null, 20000));
		game = Host.get("quaretia.MKMidlet", "game");
		assertTrue(Host.waitStatic(G, "gameState", 8, 30000));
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
		if (state() != 1) {
			Host.key(RSOFT);
			Host.waitStatic(G, "gameState", 4, 2000);
			Host.key(LSOFT);
		}
		assertTrue(Host.waitFor(() -> state() == 1 && (Integer) Host.get(G, "introTimer") > 28, 10000));
		Host.set(G, "bestLevel", 5);
		Host.set(game, "menuIndex", 0);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 7, 2000));
		Host.set(G, "currentLevel", n);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 5000));
		int[] seen = (int[]) Host.get(G, "seenFlags");
		java.util.Arrays.fill(seen, 1);
		dismiss();
		Host.waitFor(() -> hv(0, "state") == 4 && hv(1, "state") == 4 && hv(2, "state") == 4, 3000);
	}

	/** Closes a tip that opened before the test marked the tips seen. */
	static void dismiss() {
		Host.sleep(300);
		while ((Integer) Host.get(G, "dialogIndex") != 0) {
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

	static void pick(int hero) {
		Host.key(new int[] {'*', '0', '#'}[hero]);
		assertEquals(hero, Host.get(G, "activeHero"));
	}

	static void place(int i, int px, int py) {
		Host.call(hero(i), "setPosition", px, py);
		Host.sleep(200);
		Host.waitFor(() -> hv(i, "state") == 4, 2000);
	}

	@Test
	public void a_levelSelectRunsFromZeroToTheBestLevel() {
		assertTrue(Host.waitFor(() -> state() == 1 && (Integer) Host.get(G, "introTimer") > 28, 10000));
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
		hold('6', 400);
		assertTrue(x(hero(0)) > x0 + 20);
		pick(2);
		int x2 = x(hero(2));
		hold('6', 400);
		assertTrue(x(hero(2)) > x2 + 20);
		pick(1);
		place(1, 142, 147);
		hold('2', 600);
		assertTrue("climbed " + y(hero(1)), y(hero(1)) < 120);
	}

	@Test
	public void c_knightJumps() {
		level(0);
		pick(0);
		int y0 = y(hero(0));
		Host.press('2');
		assertTrue(Host.waitFor(() -> y(hero(0)) < y0 - 30, 2000));
		Host.release('2');
		assertTrue(Host.waitFor(() -> hv(0, "state") == 4 && y(hero(0)) == y0, 3000));
	}

	@Test
	public void d_allThreeAtTheExitClearTheLevel() {
		level(0);
		Host.set(G, "bestLevel", 0);
		for (int i = 0; i < 3; i++) {
			place(i, 480 + 10 * i, 140);
		}
		assertTrue(Host.waitStatic(G, "gameState", 9, 3000));
		assertEquals(1, Host.get(G, "bestLevel"));
		Host.sleep(500);
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 2, 5000));
		assertEquals(1, Host.get(G, "currentLevel"));
		assertEquals(0, Host.get(G, "exitMask"));
	}
}
