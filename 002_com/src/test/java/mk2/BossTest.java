/*
 * Fights the guardians: each test starts a new game, enters a guardian's room, dismisses its
 * opening text and checks what the fight changes. The checks cover doors, hit points and the game
 * state. Fields are written directly so that a strike or a contact lands on an exact case.
 */
package mk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.pellevel.host.Host;

/** The guardians: their texts, the doors they lock, the stone guardian's weakness and the last one's ending. */
public class BossTest extends Run {

	/**
	 * The guardian is the enemy whose m_z is 500; returns null if no child of cDyEnemy has that
	 * value.
	 */
	static Object boss() {
		for (Object c : kids(g("cDyEnemy"))) {
			if (i(Host.get(c, "m_z")) == 500) {
				return c;
			}
		}
		return null;
	}

	/** Waits for a text from pause(p), then dismisses it (a key counts a second after the text appears). */
	static void text(int p) {
		// ibGamePaused holds the text number p while the text shows and returns to 0 once it is
		// dismissed.
		assertTrue(until(G, "ibGamePaused", p));
		Host.sleep(1100);
		Host.key(FIRE);
		assertEquals(0, g("ibGamePaused"));
	}

	@Test
	public void aGuardianLocksTheDoorsUntilStruckDown() {
		newGame();
		enter(0, 3, 0);
		text(41);
		assertEquals(true, g("bHasBoss"));
		// Pushing right at 446,259 for 0.8 s leaves the level at 0 while the guardian lives.
		place(446, 259);
		Host.press(RIGHT);
		Host.sleep(800);
		assertEquals("locked", 0, g("iCurLevel"));
		Host.release(RIGHT);
		Host.set(M, "iHP", 1000);
		Object boss = boss();
		// With HP 1, the strike below kills the guardian; afterwards aBossTerminate[0] is 1 and
		// the same push reaches level 1.
		Host.set(boss, "iHP", 1);
		still(() -> {
			at(mk(), i(Host.get(boss, "m_x")), 259);
			Host.set(M, "iDirection", 1);
			Host.set(M, "iFrameInjure", Integer.MAX_VALUE);
		});
		Host.key(FIRE);
		text(46);
		assertTrue(Host.waitFor(() -> g("bHasBoss").equals(false), 6000));
		assertEquals(1, ((byte[]) g("aBossTerminate"))[0]);
		place(446, 259);
		Host.press(RIGHT);
		assertTrue(until(G, "iCurLevel", 1));
	}

	@Test
	public void everyGuardianHasItsOwnWordsAndTheStoneOneFearsOnlyTheNinja() {
		newGame();
		int[][] rooms = { { 1, 0 }, { 2, 0 }, { 2, 1 } };
		// Guardians 1 to 3 show text 41 + b on entry and 46 + b on defeat; guardian 3 is the stone
		// one.
		for (int b = 1; b <= 3; b++) {
			enter(rooms[b - 1][0], rooms[b - 1][1], 0);
			text(41 + b);
			Object boss = boss();
			assertEquals(b, Host.get(boss, "iBoss"));
			if (b == 3) {
				// The strike point lies inside the guardian, 4 right of and 2 below its origin.
				int x = i(Host.get(boss, "m_x")) + 4, y = i(Host.get(boss, "m_y")) + 2;
				still(() -> {
					int hp = i(Host.get(boss, "iHP"));
					Host.call(mk(), "commonStrickEnemy", g("cDyEnemy"), x, y);
					assertEquals("a plain strike does nothing", hp, Host.get(boss, "iHP"));
					Host.set(M, "iCurTransform", 4);
					Host.call(mk(), "commonStrickEnemy", g("cDyEnemy"), x, y);
					assertEquals("the ninja hurts it", hp - 1, Host.get(boss, "iHP"));
					Host.set(M, "iCurTransform", 0);
					Host.call(mk(), "commonStrickEnemy", g("cDyEnemy"), x, y);
					assertEquals("and makes it open to any strike", hp - 2, Host.get(boss, "iHP"));
				});
			}
			Host.set(boss, "iHP", 0);
			text(46 + b);
		}
	}

	@Test
	public void theLastGuardiansBodyHurtsAndItsDefeatEndsTheStory() {
		newGame();
		enter(3, 0, 0);
		text(45);
		Object boss = boss();
		still(() -> {
			int[] body = (int[]) Host.get(boss, "aMultiBodyBoss");
			java.util.Arrays.fill(body, 0);
			// Only entry 14 is nonzero, and the contact costs 99 of 1000 HP.
			body[14] = -100;
			Host.set(M, "iHP", 1000);
			Host.set(M, "iFrameInjure", 0);
			at(mk(), i(Host.get(boss, "m_x")) + 7 - 100 - 5, i(Host.get(boss, "m_y")) + 7 - 3);
			Host.call(mk(), "commonCollideEnemy", g("cDyEnemy"));
			assertEquals(1000 - 99, m("iHP"));
			Host.set(boss, "iHP", 0);
		});
		text(50);
		// After the last text the game passes through states 9 and 8, and SOFT_L returns it to
		// state 1.
		assertTrue(until(G, "iGameState", 9));
		assertTrue(until(G, "iGameState", 8));
		Host.key(SOFT_L);
		assertTrue(until(G, "iGameState", 1));
	}
}
