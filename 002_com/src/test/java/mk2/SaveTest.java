/*
 * Saving is tested both through the game's save spot and through direct calls to its record
 * methods. The static block points the home folder at a new temporary directory when the class
 * loads. The instance block passes "--rms" "file" to Run's start, so the record store lives in
 * files there and survives the exit and start pair used for a restart. The second test saves,
 * overwrites the in-memory values and reloads, all within one frozen frame.
 */
package mk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

import com.pellevel.host.Host;

/** The save spot and Continue, with the record store in files (in a fresh home folder) so that it outlives a restart. */
public class SaveTest extends Run {
	static {
		try {
			// This runs once when the class loads, before any @Before start, so each run of the
			// class begins with an empty record store.
			System.setProperty("user.home", Files.createTempDirectory("mk2").toString());
		} catch (IOException e) {
			// A static initializer cannot throw the checked IOException, so it is wrapped.
			throw new IllegalStateException(e);
		}
	}

	{
		// Instance initializers run before @Before, so Run.start already sees these arguments.
		args = new String[] { "--rms", "file" };
	}

	@Test
	public void saveSpotSavesOnLeftSoftAndContinueReturnsAfterARestart() {
		newGame();
		place(290, 259);
		Host.press(RIGHT);
		// Walking right from x 290 into the save spot opens its prompt, read as ibGamePaused 2.
		assertTrue(until(G, "ibGamePaused", 2));
		Host.release(RIGHT);
		// SOFT_R declines the prompt, so record 1 must still hold only its 1-byte content.
		Host.key(SOFT_R);
		assertEquals(0, g("ibGamePaused"));
		assertEquals("declined", 1, ((byte[]) Host.call(Host.get("mk2.MK2Midlet", "rStore"), "getRecord", 1)).length);
		enter(0, 0, 4);
		place(290, 259);
		// iMaxHP 150 is a marker that must come back after the restart.
		Host.set(M, "iMaxHP", 150);
		Host.press(RIGHT);
		assertTrue(until(G, "ibGamePaused", 2));
		Host.release(RIGHT);
		Host.key(SOFT_L);
		assertEquals(1, g("ibSaved"));
		// The Run helpers end the program and start a new one over the same home folder, and JUMP
		// then FIRE chooses Continue.
		exit();
		start();
		Host.key(JUMP);
		Host.key(FIRE);
		assertTrue(until(G, "iGameState", 2));
		assertEquals(280, x());
		assertEquals(150, m("iMaxHP"));
	}

	@Test
	public void saveThenLoadRestoresLevelRoomStatsFormsBossesItemsAndVisitedRooms() {
		newGame();
		enter(0, 2, 0);
		still(() -> {
			Host.set(M, "iMaxMP", 160);
			Host.set(M, "iLevel", 3);
			Host.set(M, "iExperience", 44);
			Host.set(G, "aTransformPower", new byte[] { 1, 0, 1, 0, 0 });
			Host.set(G, "aBossTerminate", new byte[] { 1, 1, 0, 0, 0 });
			((byte[][]) g("aRecordBuffer"))[0][3] = 1;
			// After the save, the values are overwritten so that a successful load is visible.
			// getRecordFromRMS must return 0.
			Host.call(G, "saveRecordToRMS");
			Host.set(M, "iMaxMP", 100);
			Host.set(M, "iLevel", 1);
			Host.set(G, "aTransformPower", new byte[5]);
			Host.set(G, "iCurRoom", 0);
			((int[]) g("aRooms"))[10 + 4] = 0;
			assertEquals(0, Host.call(G, "getRecordFromRMS"));
		});
		assertEquals(2, g("iCurRoom"));
		assertEquals(160, m("iMaxMP"));
		// iMP comes back equal to the saved iMaxMP of 160.
		assertEquals(160, m("iMP"));
		assertEquals(3, m("iLevel"));
		assertEquals(44, m("iExperience"));
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 0 }, (byte[]) g("aTransformPower"));
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0 }, (byte[]) g("aBossTerminate"));
		assertEquals(1, ((byte[][]) g("aRecordBuffer"))[0][3]);
		assertEquals(1, ((int[]) g("aRooms"))[10 + 4]);
	}
}
