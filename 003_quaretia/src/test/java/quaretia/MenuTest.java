/*
 * Tests walk the MIDlet from its intro to the menu entries, settings and exit. It is started once
 * for the class, and the runner sorts tests by name because they build on each other's state: a_
 * reaches the menu, b_ changes settings and enters codes, c_ exits, and d_ starts again to read
 * what the file record store kept. start is also called again by d_ itself.
 */
package quaretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.pellevel.host.Host;

/**
 * The MIDlet from its start: logo, loading, intro cutscene, then the menu and its entries. The record store is in
 * files, in a fresh home folder, so that the settings outlive a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final String G = "quaretia.LegendGame";

	static {
		try {
			System.setProperty("user.home", Files.createTempDirectory("quaretia").toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeClass
	public static void start() {
		// The screen is 176 by 208, and the record store is kept in files under the temporary home
		// folder.
		Host.start("quaretia.MKMidlet", 176, 208, "--rms", "file");
	}

	@Test
	public void a_startReachesMenuWithItsEntries() {
		// The test waits for the intro (state 8) and then for the menu (state 1). introTimer must
		// pass 28 before any key is sent.
		assertTrue("intro", Host.waitStatic(G, "gameState", 8, 30000));
		assertTrue("menu", Host.waitStatic(G, "gameState", 1, 20000));
		Object game = Host.get("quaretia.MKMidlet", "game");
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "introTimer") > 28, 10000));
		for (int i = 1; i <= 5; i++) {
			Host.key('6');
			// After five presses of '6', menuIndex runs 1, 2, 3, 4 and wraps to 0, as i % 5 gives.
			assertEquals(i % 5, Host.get(game, "menuIndex"));
		}
	}

	/**
	 * menuIndex is set directly before FIRE ('5') chooses it, instead of stepping the cursor
	 * there.
	 */
	static void choose(Object game, int item) {
		Host.set(game, "menuIndex", item);
		Host.key('5');
	}

	@Test
	public void b_soundHelpAboutAndCheatCodes() {
		Object game = Host.get("quaretia.MKMidlet", "game");
		choose(game, 1);
		assertEquals(false, Host.get(G, "soundOn"));
		// soundOn is set in memory against the stored value, so loadSettings restoring false
		// proves the toggle was written to the record store.
		Host.set(G, "soundOn", true);
		Host.call(G, "loadSettings");
		assertEquals("kept in RMS", false, Host.get(G, "soundOn"));
		choose(game, 1);
		assertEquals(true, Host.get(G, "soundOn"));

		choose(game, 2);
		assertTrue(Host.waitStatic(G, "gameState", 11, 2000));
		// On the help screen (state 11), '8' scrolls textOffset by 20 and '2' scrolls it back to
		// 0.
		Host.key('8');
		assertEquals(20, Host.get(G, "textOffset"));
		Host.key('2');
		assertEquals(0, Host.get(G, "textOffset"));
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 1, 2000));
		choose(game, 3);
		assertTrue(Host.waitStatic(G, "gameState", 12, 2000));
		Host.key('5');
		assertTrue(Host.waitStatic(G, "gameState", 1, 2000));

		// These digit strings, typed at the menu, are expected to set bestLevel to 5 and then
		// startHealth to 6.
		for (char c : "6248707638".toCharArray()) {
			Host.key(c);
		}
		assertEquals(5, Host.get(G, "bestLevel"));
		for (char c : "624887777".toCharArray()) {
			Host.key(c);
		}
		assertEquals(6, Host.get(G, "startHealth"));
	}

	@Test
	public void c_exitEndsTheMidlet() {
		Object game = Host.get("quaretia.MKMidlet", "game");
		Object midlet = Host.midlet();
		Host.set(game, "menuIndex", 4);
		Host.press('5');
		// The running MIDlet counts as ended once Host reports a different one or none.
		assertTrue(Host.waitFor(() -> Host.midlet() != midlet, 5000));
	}

	@Test
	public void d_levelSelectOpensAtTheBestLevelKeptAfterARestart() {
		start();
		assertTrue(Host.waitStatic(G, "gameState", 8, 30000));
		// Here '5' skips the intro instead of waiting it out.
		Host.key('5');
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "introTimer") > 28, 10000));
		choose(Host.get("quaretia.MKMidlet", "game"), 0);
		assertTrue(Host.waitStatic(G, "gameState", 7, 2000));
		// The level select opens at 5, the bestLevel set in b_, which shows the value was kept
		// across the restart.
		assertEquals(5, Host.get(G, "currentLevel"));
	}
}
