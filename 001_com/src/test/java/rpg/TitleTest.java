/*
 * Starts the RPG without a server and checks, in name order on one MIDlet, that the title comes
 * up, that Help pages through its text, and that Quit stops the game along with its thread.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.host.Host;

/** The title of the RPG, its Help pages and Quit, in the real MIDlet with no window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
	static final int UP = -1, DOWN = -2, FIRE = -5, GAME_A = 49, RSK = -7;

	@BeforeClass
	public static void start() {
		Host.start("rpg.GameLet", 128, 128, "--rms", "memory");
	}

	static int state() {
		return (Integer) Host.get("rpg.GameController", "state");
	}

	@Test
	public void a_titleIsReached() {
		assertTrue(Host.waitFor(() -> (Integer) Host.get("rpg.GameController", "counter") > 3, 20000));
		assertEquals(5, state());
		assertEquals("Quit", ((String[]) Host.get("rpg.GameLet", "entries"))[3]);
	}

	@Test
	public void b_helpPagesThroughItsText() {
		// The cursor starts on entry 0 and wraps, so two UPs reach entry 2 of four, Help.
		Host.key(UP);
		Host.key(UP);
		assertEquals(2, Host.get("rpg.ScreenPainter", "menuCursor"));
		Host.key(FIRE);
		assertEquals(7, state());
		int[] pages = new int[4];
		// Three DOWNs stop at page 2, the last page.
		for (int i = 0; i < 3; i++) {
			Host.key(DOWN);
			pages[i + 1] = (Integer) Host.get("rpg.ScreenPainter", "selectedIndex");
		}
		assertEquals("[0, 1, 2, 2]", java.util.Arrays.toString(pages));
		Host.key(GAME_A);
		assertEquals(5, state());
	}

	@Test
	public void c_quitEndsTheLoop() {
		Object game = Host.get("rpg.GameLet", "game");
		// DOWN moves from Help to Quit, and state 4 waits for RSK, which ends the loop.
		Host.key(DOWN);
		Host.key(FIRE);
		assertEquals(4, state());
		Host.key(RSK);
		// Passes only once the game is stopped and no thread named MIDletThread is left.
		assertTrue(Host.waitFor(() -> (Boolean) Host.get(game, "stopped")
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("MIDletThread")), 5000));
	}
}
