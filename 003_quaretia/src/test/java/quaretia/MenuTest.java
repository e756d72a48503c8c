package quaretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pellevel.host.Host;

/** The MIDlet from its start: logo, loading, intro cutscene, then the menu and its entries. */
public class MenuTest {
	static final String G = "quaretia.LegendGame";

	@BeforeClass
	public static void start() {
		Host.start("quaretia.MKMidlet", 176, 208, "--rms", "memory");
	}

	@Test
	public void startReachesMenuWithItsEntries() {
		assertTrue("intro", Host.waitStatic(G, "gameState", 8, 30000));
		assertTrue("menu", Host.waitStatic(G, "gameState", 1, 20000));
		Object game = Host.get("quaretia.MKMidlet", "game");
		assertTrue(Host.waitFor(() -> (Integer) Host.get(G, "introTimer") > 28, 10000));
		for (int i = 1; i <= 5; i++) {
			Host.key('6');
			assertEquals(i % 5, Host.get(game, "menuIndex"));
		}
	}
}
