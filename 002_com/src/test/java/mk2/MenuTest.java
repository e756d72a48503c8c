/*
 * Tests drive the menu with Host key presses from the state that Run's setup waits for (iGameState
 * 1), then read MK2Game's static fields to check the cursor, help pages and game state. The Exit
 * test ends the program itself, so Host.midlet() is null afterwards and Run's exit step skips its
 * own Exit. The last two tests build engine objects directly: TextResource through a reflective
 * constructor, and XMLParser with a listener that records each tag start and end.
 */
package mk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;

import com.pellevel.host.Host;
import com.pellevel.xmlparser.XMLEventListener;
import com.pellevel.xmlparser.XMLParser;

/** The menu (reached by the start in Run): its entries, the paged texts and Exit; the engine's text and XML readers. */
public class MenuTest extends Run {

	@Test
	public void upAndDownSkipTheHiddenSoundEntryAndWrap() {
		// JUMP acts as up here. One press lands on item 0, and a second press wraps to 5. Three
		// DOWN presses then go 5 to 0 to 1 to 3, passing over item 2.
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
		// The loop's update clause sets state to 8 after the first pass, so item 3 is checked
		// against state 3 and item 4 against state 8.
		for (int item = 3, state = 3; item <= 4; item++, state = 8) {
			Host.set(G, "iCurMenuItem", item);
			Host.key(FIRE);
			assertTrue(until(G, "iGameState", state));
			Host.key(DOWN);
			// Each DOWN press moves iCurHelpIndex by 30. A second press leaves it at 30, which
			// shows the text stops after two pages.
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
		// JUMP puts the cursor on item 0. With no save record, FIRE still reaches play at level 0
		// with the monkey at x 20, the new-game start.
		Host.key(JUMP);
		Host.key(FIRE);
		assertTrue(until(G, "iGameState", 2));
		assertEquals(0, g("iCurLevel"));
		assertEquals(20, x());
	}

	@Test
	public void exitEndsTheGameLoopAndTheProgram() {
		// The game object is read while the MIDlet is still running, so that its m_gameEnded flag
		// can be checked after the MIDlet is gone.
		Object game = Host.get("mk2.MK2Midlet", "game");
		Host.set(G, "iCurMenuItem", 5);
		Host.press(FIRE);
		assertTrue(Host.waitFor(() -> Host.midlet() == null, 3000));
		assertEquals(true, Host.get(game, "m_gameEnded"));
		assertNull(Host.midlet());
	}

	@Test
	public void textsReadAgainAndPastTheirEnd() throws Exception {
		Object text = Host.type("com.pellevel.util.TextResource").getDeclaredConstructor().newInstance();
		assertEquals("Continue", ((String[]) Host.call(text, "open", "/text.txt", 56, 0))[0]);
		// A second open with the same arguments returns the same first entry, so reopening starts
		// the text from its beginning again.
		assertEquals("read again", "Continue", ((String[]) Host.call(text, "open", "/text.txt", 56, 0))[0]);
		// A third argument of 2 gives an empty first entry instead of an exception.
		assertEquals("a page past the end", "", ((String[]) Host.call(text, "open", "/text.txt", 56, 2))[0]);
	}

	@Test(timeout = 10000)
	public void xmlEndsAtEachDocumentsRootAndAtTheEndOfTheInput() throws Exception {
		StringBuffer seen = new StringBuffer();
		XMLParser parser = new XMLParser(new XMLEventListener() {
			public void tagStarted(String name, Hashtable attributes) {
				seen.append('<').append(name);
			}

			public void tagEnded(String name) {
				seen.append('/').append(name);
			}

			public void plaintextEncountered(String text) {
			}
		});
		// The comment is skipped, and parsing returns once the root r closes, so the trailing y
		// element is never reported.
		parser.parse(new ByteArrayInputStream("<!-- a list --><r><x/></r><y/>".getBytes("UTF-8")));
		// The inner r closing does not stop parsing; only the end of the root s does.
		parser.parse(new ByteArrayInputStream("<s><r/><x/></s>".getBytes("UTF-8")));
		// The declaration is skipped, and the input ends while t is still open, so only its start
		// is recorded before parse returns.
		parser.parse(new ByteArrayInputStream("<?xml version=\"1.0\" encoding=\"UTF-8\"?><t>".getBytes("UTF-8")));
		assertEquals("<r<x/x/r" + "<s<r/r<x/x/s" + "<t", seen.toString());
	}
}
