package mk2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellevel.host.Host;

/** The platformer starts in the emulator and reaches its menu through the logo and the loading screen. */
public class StartTest {

	@Test
	public void reachesTheMenu() {
		Host.start("mk2.MK2Midlet", 240, 320);
		assertTrue(Host.waitStatic("mk2.MK2Game", "iGameState", 1, 20000));
	}
}
