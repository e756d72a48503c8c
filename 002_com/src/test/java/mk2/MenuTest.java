package mk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellevel.host.Host;

/** The menu (reached by the start in Run): its entries, the paged texts and Exit. */
public class MenuTest extends Run {

	@Test
	public void upAndDownSkipTheHiddenSoundEntryAndWrap() {
		Host.key(JUMP);
		assertEquals(0, g("iCurMenuItem"));
		Host.key(JUMP);
		assertEquals(5, g("iCurMenuItem"));
		Host.key(DOWN);
		Host.key(DOWN);
		Host.key(DOWN);
		assertEquals(3, g("iCurMenuItem"));
	}

	@Test
	public void helpAndAboutTurnTheirPagesAndGoBack() {
		for (int item = 3, state = 3; item <= 4; item++, state = 8) {
			Host.set(G, "iCurMenuItem", item);
			Host.key(FIRE);
			assertTrue(until(G, "iGameState", state));
			Host.key(DOWN);
			assertEquals(30, g("iCurHelpIndex"));
			Host.key(DOWN);
			assertEquals("two pages only", 30, g("iCurHelpIndex"));
			Host.key(JUMP);
			assertEquals(0, g("iCurHelpIndex"));
			Host.key(SOFT_L);
			assertTrue(until(G, "iGameState", 1));
		}
	}

	@Test
	public void continueWithNoSaveStartsANewGame() {
		Host.key(JUMP);
		Host.key(FIRE);
		assertTrue(until(G, "iGameState", 2));
		assertEquals(0, g("iCurLevel"));
		assertEquals(20, x());
	}

	@Test
	public void exitEndsTheGameLoopAndTheProgram() {
		Object game = Host.get("mk2.MK2Midlet", "game");
		Host.set(G, "iCurMenuItem", 5);
		Host.press(FIRE);
		assertTrue(Host.waitFor(() -> Host.midlet() == null, 3000));
		assertEquals(true, Host.get(game, "m_gameEnded"));
		assertNull(Host.midlet());
	}
}
