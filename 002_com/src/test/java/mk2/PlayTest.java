/*
 * Each play test calls newGame to start level 0 with every tutorial hint marked shown. It then
 * moves the monkey with place or enter while the loop is frozen, sends keys, and polls MK2Game (G)
 * and Monkey (M) fields through until or Host.waitFor. Enemies, items, platforms and bullets are
 * counted as children of their container objects through kids. The last two tests build Actor,
 * Sprite and TiledLayer objects without the running game and check animation order and tile
 * drawing.
 */
package mk2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.pellevel.game.Actor;
import com.pellevel.game.Sprite;
import com.pellevel.game.TiledLayer;
import com.pellevel.host.Host;

/** Play from a new game: moving, rooms and levels, saving, pausing, forms, items, hazards and enemies; the engine's
 * animations and tiles. */
public class PlayTest extends Run {

	@Test
	public void newGameRunsJumpsAndStands() {
		newGame();
		assertEquals(0, g("iCurLevel"));
		assertEquals(20, x());
		// After RIGHT is held for 600 ms and released, the monkey has moved more than 10 px from x
		// 20 and settles in iMKState 4.
		hold(RIGHT, 600);
		assertTrue(x() > 30);
		assertTrue(until(M, "iMKState", 4));
		Host.key(JUMP);
		// Ground level is y 259, so the monkey must first rise above y 240 and then return to
		// exactly 259 in state 4.
		assertTrue(Host.waitFor(() -> y() < 240, 2000));
		assertTrue(Host.waitFor(() -> y() == 259 && i(m("iMKState")) == 4, 3000));
	}

	@Test
	public void attackKillsAWalkerThatDropsFoodAndLevelsUp() {
		newGame();
		place(470, 259);
		Object walkers = g("cEnemy");
		assertTrue(Host.waitFor(() -> kids(walkers).size() == 1, 5000));
		Object walker = kids(walkers).get(0);
		Host.set(M, "iHP", 20);
		// Experience is one below the 30 milestone, so the single kill is expected to raise iLevel
		// to 2.
		Host.set(M, "iExperience", 29);
		int seed = 0;
		// This finds the smallest seed whose first nextInt, masked to non-negative, has a
		// remainder below 4 when divided by 9. For example, seed 0 is tried first and the loop
		// increments until the test holds. Game.rand is then reseeded with it, and the test
		// expects one new item.
		while ((new Random(seed).nextInt() & 0x7fffffff) % 9 >= 4) {
			seed++;
		}
		Host.call(Host.get("com.pellevel.game.Game", "rand"), "setSeed", (long) seed);
		// n is the item count before the kill, so the drop is measured as exactly one more child.
		int n = kids(g("cItems")).size();
		// Both the position and the facing are set in one frozen frame, 30 px left of the walker
		// with iDirection 1, so the loop never runs with only one of them applied.
		still(() -> {
			at(mk(), i(Host.get(walker, "m_x")) - 30, 259);
			Host.set(M, "iDirection", 1);
		});
		Host.key(FIRE);
		// The test waits for the walker's iBehavior to reach 4, which it treats as the kill.
		assertTrue(Host.waitFor(() -> i(Host.get(walker, "iBehavior")) == 4, 3000));
		assertEquals(2, m("iLevel"));
		assertEquals(30, m("iMilestone"));
		assertEquals(n + 1, kids(g("cItems")).size());
	}

	@Test
	public void doorsLeadThroughTheRoomsIntoEveryLevel() {
		newGame();
		Host.set(G, "aBossTerminate", new byte[] { 1, 1, 1, 1, 1 });
		// Each row holds the from-level, the from-room, the door's x, the expected level and the
		// expected room. For example, the first row walks right from x 686 in level 0, room 0,
		// into room 1 of the same level.
		int[][] doors = { { 0, 0, 686, 0, 1 }, { 0, 3, 446, 1, 0 }, { 1, 0, 446, 2, 0 }, { 2, 0, 446, 2, 1 }, { 2, 1, 446, 3, 0 } };
		for (int[] d : doors) {
			// enter is used only when the monkey is not already in the row's room. After the first
			// row the monkey stands in room 1, but the second row starts in room 3, so it jumps
			// there.
			if (i(g("iCurRoom")) != d[1]) {
				enter(d[0], d[1], 0);
			}
			place(d[2], 259);
			Host.press(RIGHT);
			// The && chain waits in order for the room, then the level, then the return to play
			// state 2.
			assertTrue(until(G, "iCurRoom", d[4]) && until(G, "iCurLevel", d[3]) && until(G, "iGameState", 2));
			Host.release(RIGHT);
		}
		assertEquals(20, x());
	}

	@Test
	public void pauseResumesOrLeavesForTheMenu() {
		newGame();
		Host.key(SOFT_R);
		assertEquals(1, g("ibGamePaused"));
		// An unchanged iFrameCount across 300 ms shows the paused loop draws no frames.
		int frame = i(g("iFrameCount"));
		Host.sleep(300);
		assertEquals(frame, g("iFrameCount"));
		Host.key(SOFT_R);
		assertEquals(0, g("ibGamePaused"));
		// hideNotify, called directly on the canvas, must pause the game just as SOFT_R does.
		Host.call(Host.get("mk2.MK2Midlet", "game"), "hideNotify");
		assertEquals(1, g("ibGamePaused"));
		Host.key(SOFT_L);
		assertTrue(until(G, "iGameState", 1));
		assertEquals(0, g("ibGamePaused"));
		// A second new game left through SOFT_L without pausing first must also reach the menu.
		newGame();
		Host.key(SOFT_L);
		assertTrue(until(G, "iGameState", 1));
	}

	@Test
	public void hintShowsOnceAndWaitsASecond() {
		newGame();
		// A fresh zeroed array makes every hint unseen again, so walking right from x 60 raises
		// hint 0, shown as ibGamePaused 3.
		Host.set(G, "aTutorHints", new int[7]);
		place(60, 259);
		Host.press(RIGHT);
		assertTrue(until(G, "ibGamePaused", 3));
		Host.release(RIGHT);
		// A FIRE press right away is ignored. Only a press after a 1000 ms wait closes the hint
		// and records hint 0 as seen.
		Host.key(FIRE);
		assertEquals("too soon", 3, g("ibGamePaused"));
		Host.sleep(1000);
		Host.key(FIRE);
		assertEquals(0, g("ibGamePaused"));
		assertEquals(1, ((int[]) g("aTutorHints"))[0]);
	}

	@Test
	public void hurtLeadsToGameOverAndBackToTheMenu() {
		newGame();
		enter(0, 2, 0);
		// With HP 5, the hazard at x 130 is expected to drive the monkey into iMKState 8.
		Host.set(M, "iHP", 5);
		place(130, 259);
		assertTrue(until(M, "iMKState", 8));
		Host.key(SOFT_L);
		assertTrue(until(G, "iGameState", 1));
	}

	@Test
	public void hazardsHurtPoisonAndCure() {
		newGame();
		enter(0, 2, 0);
		place(130, 259);
		assertTrue(until(M, "iHP", 90));
		place(270, 259);
		// The test takes iFramePoison at Integer.MAX_VALUE as poisoned and at Integer.MIN_VALUE as
		// cured.
		assertTrue(until(M, "iFramePoison", Integer.MAX_VALUE));
		Host.sleep(400);
		assertTrue(i(m("iHP")) < 90);
		place(410, 259);
		assertTrue(until(M, "iFramePoison", Integer.MIN_VALUE));
	}

	@Test
	public void itemsHealRaiseHpAndMpAndGiveForms() {
		newGame();
		Host.set(M, "iHP", 10);
		int[] at = { 130, 160, 190, 220, 360, 390, 420, 450, 480 };
		for (int k = 0; k < at.length; k++) {
			// left counts down from 8, so after the k-th pickup 8 - k items remain. Each place
			// puts the monkey 10 px left of the item's x.
			int left = 8 - k;
			place(at[k] - 10, 259);
			assertTrue(Host.waitFor(() -> kids(g("cItems")).size() == left, 2000));
		}
		assertEquals(130, m("iMaxHP"));
		assertEquals(130, m("iMaxMP"));
		// Starting from HP 10, the pickups add 25 and 50 to HP, giving 85.
		assertEquals(10 + 25 + 50, m("iHP"));
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, (byte[]) g("aTransformPower"));
		assertArrayEquals(new byte[] { 9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0 }, ((byte[][]) g("aRecordBuffer"))[0]);
	}

	@Test
	public void formsChangeWithNineChosenByStarAndHashAndDrainMp() {
		newGame();
		// Entries 2 and 3 are 0, so NEXT goes from 2 straight to 5, passing over forms 3 and 4.
		// PREV then returns to 2 before FORM.
		Host.set(G, "aTransformPower", new byte[] { 1, 1, 0, 0, 1 });
		Host.key(NEXT);
		assertEquals(2, m("iNextTransform"));
		Host.key(NEXT);
		assertEquals(5, m("iNextTransform"));
		Host.key(PREV);
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 2));
		int mp = i(m("iMP"));
		Host.sleep(500);
		assertTrue(i(m("iMP")) < mp);
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 0));
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 2));
		// With MP set to 2, form 2 can no longer be held and the monkey falls back to form 0 by
		// itself.
		Host.set(M, "iMP", 2);
		assertTrue(until(M, "iCurTransform", 0));
	}

	@Test
	public void mapAndFormScreensOpenAndClose() {
		newGame();
		Host.set(G, "aTransformPower", new byte[] { 1, 0, 1, 0, 0 });
		Host.key(MAP);
		assertTrue(until(G, "iGameState", 5));
		assertEquals(1, ((int[]) g("aRooms"))[4]);
		// FORM on the map screen opens the form screen (state 6). There DOWN moves to 3, the next
		// entry set in aTransformPower.
		Host.key(FORM);
		assertTrue(until(G, "iGameState", 6));
		Host.key(DOWN);
		assertEquals(3, m("iNextTransform"));
		Host.key(MAP);
		assertTrue(until(G, "iGameState", 2));
	}

	@Test
	public void platformsMoveVanishHurtAndWallsBreakOrLetFormFivePass() {
		newGame();
		enter(0, 1, 0);
		Object plats = g("cPlatform");
		// The first child of cPlatform is the moving platform and the second is the vanishing one.
		Object moving = kids(plats).get(0), vanishing = kids(plats).get(1);
		int mx = i(Host.get(moving, "m_x"));
		place(310, 150);
		// The vanishing platform counts as gone when its m_x reaches Integer.MAX_VALUE.
		assertTrue(Host.waitFor(() -> i(Host.get(vanishing, "m_x")) == Integer.MAX_VALUE, 4000));
		assertNotEquals(mx, Host.get(moving, "m_x"));
		place(395, 259);
		assertTrue(until(M, "iMKState", 7));
		assertEquals(90, m("iHP"));
		Host.sleep(2500);
		// The strike is set up 30 px right of the previous spot, with iDirection 1, inside a
		// frozen frame.
		still(() -> {
			at(mk(), 490, 259);
			Host.set(M, "iDirection", 1);
		});
		Host.key(FIRE);
		assertTrue("wall 98 broken", Host.waitFor(() -> kids(plats).size() == 5, 2000));
		place(615, 259);
		Host.key(FIRE);
		Host.sleep(700);
		assertEquals("wall 97 stands a plain strike", 5, kids(plats).size());
		// Entries 1 and 4 allow forms 2 and 5, which are used next: form 2 to break wall 97 and
		// form 5 to pass wall 96.
		Host.set(G, "aTransformPower", new byte[] { 0, 1, 0, 0, 1 });
		Host.set(M, "iNextTransform", 2);
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 2));
		Host.set(M, "iDirection", 1);
		Host.press(FIRE);
		assertTrue("wall 97 broken by form 2", Host.waitFor(() -> kids(plats).size() == 4, 2000));
		Host.release(FIRE);
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 0));
		place(730, 259);
		hold(RIGHT, 1000);
		assertTrue("wall 96 stops the monkey", x() < 740);
		Host.set(M, "iNextTransform", 5);
		Host.key(FORM);
		assertTrue(until(M, "iCurTransform", 5));
		Host.press(RIGHT);
		assertTrue(Host.waitFor(() -> x() > 780, 5000));
	}

	@Test
	public void enemiesShootDashAndAreParkedOutOfView() {
		newGame();
		enter(0, 2, 0);
		place(600, 259);
		Object dy = g("cDyEnemy");
		assertTrue("a bullet flies", Host.waitFor(() -> kids(dy).size() > 0, 5000));
		// aCurEnemies is read as slots. A positive value is one more than the enemy's index in
		// cEnemy, and a negative value marks an enemy parked out of view.
		int[] slots = (int[]) g("aCurEnemies");
		assertTrue(Host.waitFor(() -> slots[7] > 0, 5000));
		Object dasher = kids(g("cEnemy")).get(slots[7] - 1);
		assertTrue(Host.waitFor(() -> i(Host.get(dasher, "iBehavior")) == 2, 5000));
		Host.set(M, "iFrameInjure", Integer.MAX_VALUE);
		// Moving the monkey back to x 20 takes slots 2 and 7 out of view, so both turn negative.
		place(20, 259);
		assertTrue(Host.waitFor(() -> slots[2] < 0 && slots[7] < 0, 5000));
	}

	@Test
	public void actionsPlayBackwardAndCopiedSpritesKeepTheirSequence() {
		Actor a = new Actor();
		a.setActionSequence(new int[] { 0, 1, 0, 1, 0, 1, 0 });
		// A step of -1 after rewind plays the sequence from its last entry toward its first.
		a.setFrameStep(-1);
		a.rewind();
		a.step(0);
		a.step(0);
		assertFalse("three frames from the last back to the first", a.isActionComplete());
		a.step(0);
		assertTrue(a.isActionComplete());
		// The 32 by 8 image is cut into four 8 by 8 frames.
		Sprite s = new Sprite(Image.createImage(32, 8), 8, 8);
		s.setFrameSequence(new int[] { 0, 1, 2, 3 });
		s.setFrameSequence(new int[] { 3, 2 });
		// The copy takes over the last sequence, {3, 2}. getFrame returns the index within the
		// sequence, so two nextFrame calls go from 0 to 1 and wrap back to 0.
		Sprite copy = new Sprite(s);
		copy.nextFrame();
		copy.nextFrame();
		assertEquals("two frames, then the first again", 0, copy.getFrame());
	}

	@Test
	public void animatedTilesShowTheirTileInAMovedLayer() {
		// The sheet holds two 8 by 8 tiles, and only the right one, tile 2, is filled blue.
		Image tiles = Image.createImage(16, 8);
		Graphics g = tiles.getGraphics();
		g.setColor(0x0000ff);
		g.fillRect(8, 0, 8, 8);
		TiledLayer layer = new TiledLayer(2, 1, tiles, 8, 8);
		// The animated tile starts on tile 1, and setAnimatedTile then switches it to tile 2.
		int tile = layer.createAnimatedTile(1);
		layer.setCell(0, 0, tile);
		layer.setAnimatedTile(tile, 2);
		// With the layer moved 8 px right, cell 0 is drawn at screen x 8 to 15, inside the clip
		// from 8 to 24, so the pixel at x 8 must be blue.
		layer.setPosition(8, 0);
		Image screen = Image.createImage(32, 8);
		g = screen.getGraphics();
		g.setClip(8, 0, 16, 8);
		layer.paint(g);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 8, 0, 1, 1);
		// The mask drops the alpha byte before comparing with the blue RGB value.
		assertEquals(0x0000ff, pixel[0] & 0xffffff);
	}
}
