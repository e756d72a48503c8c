package mk2;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;

import com.pellevel.host.Host;

/** Starts the platformer for each test, with helpers to reach a place in it; each test ends the program by Exit. */
public abstract class Run {
	static final int LEFT = '4', RIGHT = '6', JUMP = '2', DOWN = '8', FIRE = '5', MAP = '7', FORM = '9', PREV = '*', NEXT = '#',
			SOFT_L = -6, SOFT_R = -7;
	static final String G = "mk2.MK2Game", M = "mk2.Monkey";

	String[] args = {};

	@Before
	public void start() {
		Host.start("mk2.MK2Midlet", 240, 320, args);
		assertTrue(Host.waitStatic(G, "iGameState", 1, 20000));
	}

	@After
	public void exit() {
		if (Host.midlet() != null) {
			Host.set(G, "iCurMenuItem", 5);
			Host.call(G, "switchBack");
		}
	}

	static Object g(String f) {
		return Host.get(G, f);
	}

	static Object m(String f) {
		return Host.get(M, f);
	}

	static int i(Object v) {
		return ((Number) v).intValue();
	}

	static boolean until(String cls, String f, int v) {
		return Host.waitStatic(cls, f, v, 8000);
	}

	static Object mk() {
		return g("actorMK");
	}

	static int x() {
		return i(Host.get(mk(), "m_x"));
	}

	static int y() {
		return i(Host.get(mk(), "m_y"));
	}

	/** Runs r while the game loop holds still (paused with the pause menu up). */
	static void still(Runnable r) {
		Host.set(G, "ibGamePaused", 1);
		Host.sleep(250);
		r.run();
		Host.set(G, "ibGamePaused", 0);
	}

	static void newGame() {
		Host.set(G, "iCurMenuItem", 1);
		Host.key(FIRE);
		assertTrue(until(G, "iGameState", 2));
		Host.set(G, "aTutorHints", new int[] { 1, 1, 1, 1, 1, 1, 1 });
	}

	static void place(int x, int y) {
		still(() -> at(mk(), x, y));
	}

	static void at(Object layer, int x, int y) {
		Host.set(layer, "m_x", x);
		Host.set(layer, "m_y", y);
	}

	/** The children of a game Control, read without reflective calls (MicroEmulator's loader refuses the accessors
	 * that Java generates for a method called often). */
	static Vector<?> kids(Object control) {
		Vector<?> v = (Vector<?>) Host.get(control, "m_children");
		return v == null ? new Vector<Object>() : v;
	}

	/** Enters a room the way a door does. */
	static void enter(int level, int room, int spawn) {
		still(() -> Host.call(G, "changeGameStateTo", 4, room << 24 | spawn << 16 | level << 8));
		assertTrue(until(G, "iGameState", 2));
	}

	static void hold(int key, long ms) {
		Host.press(key);
		Host.sleep(ms);
		Host.release(key);
		Host.sleep(150);
	}
}
