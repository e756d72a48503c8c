/*
 * Runs the player character, a monkey that can take five other forms, each with an enemy's images
 * and its own collision boxes. The game calls step once per frame. It applies gravity, runs the
 * current form's timed logic, strikes and touches enemies, applies poison, moves the actor,
 * resolves platforms, terrain and pickups, keeps the actor inside the camera area and checks for a
 * level up. Key input enters through handleKeyEvents, which packs the event into keyStatus and
 * hands it to the monkey handler or the other-form handler. State lives in static fields beside
 * the MK2Game statics it reads and writes, and most timers are absolute frame numbers compared
 * with iFrameCount.
 */
package mk2;

import com.pellevel.game.Actor;
import com.pellevel.game.Control;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;

public class Monkey extends Actor {
	/////////////////////////monkey s images data begin//////////////////////
	public static ImageSet imgSetMK;

	public static final short[] cellsForMK = { 0, 0, 24, 29, 24, 0, 24, 29,
			49, 0, 22, 29, 72, 0, 24, 29, 96, 0, 23, 29, 121, 0, 22, 29, 143,
			0, 26, 29, 0, 29, 24, 25, 24, 29, 24, 24, 48, 29, 24, 25, 72, 29,
			24, 24, 96, 29, 26, 29, 122, 29, 29, 26, 153, 29, 26, 29, 0, 55,
			43, 37, 43, 55, 43, 37, 86, 61, 34, 31, 120, 55, 34, 31, 154, 58,
			26, 29, 0, 92, 25, 21, 25, 92, 25, 22, 50, 92, 25, 21, 75, 92, 25,
			22, 100, 92, 25, 19, 125, 86, 29, 26 };

	/**
	 * Action sequences for form 0, installed by the constructor and whenever the actor returns to
	 * the monkey. The action numbers built from the MONKEY_* bases plus direction run from 0 to
	 * 14, matching the 15 rows.
	 */
	public static final int[][] sequencesMK = {
			{ 0, 3 << 20 | 1, 0 },
			{ 0, 1, 0 },
			{ 0x0000fffc, 5 << 20 | 1, 1, 3 << 20 | 1, 0, 4 << 20 | 1, 0,
					3 << 20 | 1, 0 },
			{ 0x00000004, 2 << 20 | 1, 0xfff, 1, 0, 1 << 20 | 1, 0, 1, 0 },
			{ 0x0000fffb, 4 << 20 | 1, 0, 9 << 20 | 1, 1, 22 << 20 | 1,
					0xfff, 10 << 20 | 1, 1, 19 << 20 | 1, 0 },
			{ 0x00000005, 1 << 20 | 1, 0, 7 << 20 | 1, 0xfff, 20 << 20 | 1,
					0xffe, 8 << 20 | 1, 0xfff, 21 << 20 | 1, 0xfff },
			{ 0x0000fffe, 4 << 20 | 1, 0 },
			{ 0x00000002, 1 << 20 | 1, 0 },
			{ 0, 13631490, 1, 15 << 20 | 1, 16756714, 17 << 20 | 1, 0xff3 },
			{ 0, 18874370, 0xffd, 14 << 20 | 1, 16752643, 16777217, 3 },
			{ 0, 6 << 20 | 1, 0 },
			{ 0, 11 << 20 | 1, 0xffe },
			{ 0x00000005, 12 << 20 | 1, 7 },
			{ 0x0000fffb, 24 << 20 | 1, 0xff4 },
			{ 0, 23 << 20 | 1, 0x9ffe } };

	/////////////////////////monkey s images data end///////////////////////

	/////////////////////////const variables begin//////////////////////////
	public static final int[] MONKEYCOLLIDE = { 5, 3, 14, 26, 1, 3, 13, 13, 5,
			4, 20, 28, 3, -10, 13, 22, 5, 4, 20, 23, 3, 1, 20, 26 };
	/**
	 * Strike boxes, four values per form (x offset, y offset, width, height), indexed by
	 * iCurTransform << 2. For form 0 only the width and height are read, because strickEnemy
	 * places that box 24 pixels left of the actor or at its right edge. For form 4 the box follows
	 * the arrow child.
	 */
	public static final int[] STRICKCOLLIDE = { 0, 0, 20, 32, -25, -30, 75, 76,
			-3, 4, 36, 28, 5, 10, 9, 30, 0, 0, 10, 10, 0, 0, 0, 0 };

	//action for monkey
	public static final int MONKEY_STAND = 0;
	/**
	 * Directional actions come in pairs: base plus iDirection, where 0 is the left-moving side
	 * (key 2) and 1 the right (key 5). MONKEY_WALK_R + 1 is therefore action 3.
	 */
	public static final int MONKEY_WALK_R = 2;
	public static final int MONKEY_JUMP_R = 4;
	public static final int MONKEY_ATTACK_R = 8;
	public static final int MONKEY_TRANS_EFFECT = 10;
	public static final int MONKEY_INJURED = 12;
	/**
	 * Used without a direction offset, by STATE_BREAK.
	 */
	public static final int MONKEY_SITDOWN = 14;

	/**
	 * MONKEYCOLLIDE holds four values per form for the body box: x offset, y offset, width,
	 * height. The extent is the body width plus the x offset on both sides, and the body height
	 * plus the top offset. Form 0 gives (5 << 1) + 14 = 24 by 3 + 26 = 29; form 3 gives 19 by 12.
	 * transformingTo recomputes both values.
	 */
	public static int MONKEYWIDTH = (MONKEYCOLLIDE[0] << 1)
			+ MONKEYCOLLIDE[2];
	public static int MONKEYHEIGHT = MONKEYCOLLIDE[1] + MONKEYCOLLIDE[3];
	/**
	 * Half extents that turn m_x/m_y into the centre MK_X/MK_Y. They are set in the constructor
	 * and in transformingTo.
	 */
	public static int HALFWIDTH;
	public static int HALFHEIGHT;

	// state for monkey
	public static final int STATE_WALK = 1;
	public static final int STATE_JUMP = 2;
	public static final int STATE_FALL = 3;
	public static final int STATE_STAND = 4;
	public static final int STATE_ATTACK = 5;
	public static final int STATE_TRANS = 6;
	public static final int STATE_INJURED = 7;
	/**
	 * Reached from STATE_INJURED once HP is gone. While in it, step skips striking, enemy contact
	 * and poison.
	 */
	public static final int STATE_BREAK = 8;
	/////////////////////////const variables end////////////////////////////

	public static int iCurTransform;
	/**
	 * iCurTransform is 0 for the monkey and 1 to 5 for the other forms. iNextTransform is the form
	 * STATE_TRANS turns into, kept in 1..5 by calNextTransform.
	 */
	public static int iNextTransform = 1;
	public static int iMKState;
	/**
	 * State held before the last changeStateTo. It picks where an attack returns to and whether a
	 * fall inherits horizontal speed.
	 */
	public static int iMKPreState;
	public static int iHP;
	/**
	 * As the monkey, iMP grows by one per frame up to iMaxMP. It drains while transformed, and
	 * reaching zero forces a return to form 0.
	 */
	public static int iMP;
	public static int iMaxHP;
	public static int iMaxMP;
	public static int iLevel = 1;
	public static int iAP = 1;
	public static int iDP = 1;
	/**
	 * Experience at the last level up. The next level needs iExperience - iMilestone to reach
	 * (iLevel + 1) * 10.
	 */
	public static int iMilestone = 10;
	public static int iExperience = 10;
	public static int iDirection = 1;
	/**
	 * Direction captured when form 4 fires. It is copied into the arrow child's Z, so the arrow
	 * keeps it even if the actor turns.
	 */
	public static int iArrowDirection;
	/**
	 * Frame at which the current timed action fires or ends. It is compared with iFrameCount,
	 * which step increments first.
	 */
	public static int iActFrame;
	public static int iFrameCount;
	public static int iFrameWorm; //worm move frame count
	public static int iFrameInjure; //unharmed time
	/**
	 * Integer.MAX_VALUE keeps poison on until cured; Integer.MIN_VALUE means none.
	 */
	public static int iFramePoison; //poison time
	public static int iPoison; //poison injury
	/**
	 * Horizontal speed cap of the current form. It becomes the camera's speed limit while
	 * iCurMapSroll is 0.
	 */
	public static int iMaxSpeed = 8;

	/**
	 * While true, step adds 4 to m_speedY each frame, up to 12.
	 */
	public static boolean bInAir;
	public static boolean bStrick;

	/**
	 * Centre of the actor, refreshed in step after terrain handling. It is used as the spawn point
	 * of effects.
	 */
	public static int MK_X;
	public static int MK_Y;

	/**
	 * Last key event: event type in the high 16 bits, key code in the low 16. A held-direction
	 * check tests the high half for 1 and the low half for 2 or 5.
	 */
	public static int keyStatus;

	public Monkey() {
		super();

		setPresentation(imgSetMK);
		setActionSequences(sequencesMK);
		setExtent(MONKEYWIDTH, MONKEYHEIGHT); //set object extent for detected collide
		// The halves are set after the extent, so the centre is right from the first step.
		HALFWIDTH = MONKEYWIDTH >> 1;
		HALFHEIGHT = MONKEYHEIGHT >> 1;

		// iMKState starts at 0, which matches no state, so changeStateTo's same-state guard lets
		// this call set the standing action.
		changeStateTo(STATE_STAND, 0);
	}

	/**
	 * Transform,
	 *
	 * @param form
	 *   : the transformed form
	 *
	 * @param info
	 *        : different transform information
	 */
	public void transformingTo(int form, int info) {
		// Visibility is restored even when the form is unchanged, which undoes the hide applied
		// during the transform effect.
		this.m_visible = true;
		if (iCurTransform == form) {
			return;
		}

		int iPreform = iCurTransform;
		int sX = 0;
		int sY = 0;
		int adjustX = 0;
		int adjustY = 0;
		iCurTransform = form;
		// Smoke only when leaving a non-monkey form. Info 2, passed for the worm's self-destruct,
		// skips it.
		if (iPreform != 0 && info != 2) {
			MK2Game.addSomke(MK_X, MK_Y, 3);
		}

		// The extent is recomputed for the new form before the position nudges below, so those
		// nudges apply to the new size.
		int m = form << 2;
		MONKEYWIDTH = (MONKEYCOLLIDE[m] << 1) + MONKEYCOLLIDE[m + 2];
		MONKEYHEIGHT = MONKEYCOLLIDE[m + 1] + MONKEYCOLLIDE[m + 3];
		HALFWIDTH = MONKEYWIDTH >> 1;
		HALFHEIGHT = MONKEYHEIGHT >> 1;
		this.setExtent(MONKEYWIDTH, MONKEYHEIGHT);

		if (iCurTransform == 0) {
			iMaxSpeed = 8;
			this.setPresentation(imgSetMK);
			setActionSequences(sequencesMK);

			// Nudges on the way back to the monkey. adjustX/adjustY shift the position; sX/sY form
			// a one-off velocity used only to push the resized box out of terrain. Leaving form 4
			// also drops an arrow child still in flight.
			switch (iPreform) {
				case 1:
					adjustX = -4;
					adjustY = 0;
					sY = 13;
					sX = 1;
					break;
				case 2:
					adjustX = 0;
					adjustY = 1;
					break;
				case 3:
					adjustX = -2;
					adjustY = -13;
					sY = 3;
					sX = 1;
					break;
				case 4:
					adjustX = 0;
					adjustY = 1;
					sY = 3;

					if (numberOfChild() > 0) {
						removeChild(0);
					}

					break;
				case 5:
					adjustY = -2;
					adjustX = -2;
					break;
			}
		} else {
			// Forms 1 to 5 use enemy image sets 0 to 4. The offsets below mirror those applied
			// when reverting (form 1 moves 4 right here and 4 left on return), so a round trip
			// leaves the position where it was.
			form--;
			this.setPresentation(Enemies.imgeSet_AllEnemies[form]);
			setActionSequences(Enemies.sequences_AllEnemies[form]);
			changeAction(iDirection, true);

			switch (iCurTransform) {
				case 1:
					// Form 1 starts from action 0 instead of the directional action chosen just
					// above.
					changeAction(0, true);
					adjustX = 4;
					adjustY = 0;
					iMaxSpeed = 6;
					break;
				case 2:
					adjustX = 0;
					adjustY = -1;
					sX = 6;
					sY = 2;
					iMaxSpeed = 6;
					break;
				case 3:
					adjustX = 2;
					adjustY = 3 * 4 + 1;
					iMaxSpeed = 10;
					break;
				case 4:
					adjustX = 0;
					adjustY = -1;
					sX = 6;
					iMaxSpeed = 8;
					break;
				case 5:
					adjustY = 2;
					adjustX = 2;
					sX = 6;
					iMaxSpeed = 6;
					break;
			}
		}

		this.m_x += adjustX;
		this.m_y += adjustY;

		// The terrain check runs in transform mode (info1 1) with the nudge velocity to push the
		// new box out of walls. The velocity is then zeroed so it does not carry into the next
		// frame.
		if (sX != 0 || sY != 0) {
			this.m_speedX = sX;
			this.m_speedY = sY;
			this.handleCollideTerrain(1);
		}
		this.m_speedY = 0;
		this.m_speedX = 0;

		// A downward nudge may land the actor, so a horizontal push-out follows.
		if (sY > 0) {
			this.m_x += secondCheckTerrain(0);
		}

		// Reverting with info above 0 means damage caused it, so the monkey enters STATE_INJURED;
		// otherwise it stands where it is.
		if (iCurTransform == 0) {
			if (info > 0) {
				changeStateTo(STATE_INJURED, iDirection);
			} else {
				this.toStand(this.m_x, this.m_y);
			}
		}

		MK2Game.camera.setSpeedLimit((MK2Game.iCurMapSroll == 0) ? iMaxSpeed
				: 20);
	}

	////override method
	public void step(long elapsed) {
		int c;
		// The frame counter every timer in this class compares against.
		iFrameCount++;

		// A jump starting at -20 reaches 0 after five frames of +4, and updateMonkey then turns it
		// into STATE_FALL.
		if (bInAir) {
			m_speedY += 4;

			if (m_speedY > 12) {
				m_speedY = 12;
			}
		}

		if (iCurTransform == 0) {
			updateMonkey();

			if ((++iMP) > iMaxMP) {
				iMP = iMaxMP;
			}
		} else //for some action after others
		{
			// One MP every second frame, so 100 MP lasts about 200 frames.
			if ((iFrameCount & 1) == 0) {
				iMP--; //mp--
			}

			if (iMP <= 0) {
				transformingTo(0, 0);
			}

			// Worm attack (action 3, timer set 6 frames ahead). One frame past the timer it makes
			// smoke, the next frame it starts striking, and three frames later it deals itself 11
			// damage. dealInjured treats that amount as the self-destruct and reverts to the
			// monkey without the usual smoke.
			if (iCurTransform == 1) {
				if (m_curAction >= 3) {
					c = iFrameCount - iActFrame;

					if (c == 1) {
						MK2Game.addSomke(m_x, m_y, 10);
					} else if (c == 2) {
						MK2Game.addSomke(m_x, m_y, 11);
						bStrick = true;
					} else if (c == 5) {
						dealInjured(Integer.MAX_VALUE, 11);
					}
				} else {
					// Worm crawl while a direction key is held. iFrameWorm cycles through 8
					// frames: frame 0 sets the crawl action, frame 4 moves 8 pixels, the rest
					// stand still. Each new press resets the cycle in handleKeyForOthers.
					c = keyStatus & 0x0000FFFF; //receive keyevent for make worm's move direction
					boolean b = (c == 2);

					if ((keyStatus & 0xFFFF0000) == 0x00010000) {
						if (b || (c == 5)) {
							c = iFrameWorm & 0x00000007;

							if (c == 0) {
								changeAction((b) ? 1 : 2, true);
							} else if (c == 4) {
								changeAction(0, true);
								m_speedX = (b) ? -8 : 8;
							} else {
								m_speedX = 0;
							}

							iFrameWorm++;
						}
					}
				}
			} else if (iCurTransform == 2) {
				// Form 2 attack uses actions 4 and 5. It strikes every frame until the 30-frame
				// timer passes, then returns to the facing action.
				if (m_curAction >= 4) {
					bStrick = true;

					if (iFrameCount > iActFrame) {
						changeAction(iDirection, true);
					}
				}
			} else if (iCurTransform == 3) {
				//fly
				if ((iFrameCount >= iActFrame) && (m_curAction != 0) && !bStrick) {
					// After a bounce or a strike frame ends, action 0 returns but the current
					// velocity is kept.
					int savedSpeedX;
					int savedSpeedY;
					savedSpeedX = m_speedX;
					savedSpeedY = m_speedY;
					changeAction(MONKEY_STAND, true);
					m_speedX = savedSpeedX;
					m_speedY = savedSpeedY;
				} else if (bStrick) {
					// While striking, the actor hovers on the attack frame and then dives at 30.
					// commonStrickEnemy ends the strike once key 101 is no longer the latest
					// pressed key.
					m_speedY = (iFrameCount > iActFrame) ? 30 : 0;
				}
			} else if (iCurTransform == 4) {
				//ninja
				if ((iFrameCount == iActFrame)
						&& (numberOfChild() == 0)) {
					// The arrow appears one frame after the fire key, as a child actor placed
					// relative to the actor: 3 pixels left or 23 right, 10 down. Its Z stores the
					// firing direction.
					bStrick = true;

					Actor a = new Actor();
					a.setActionSequences(Enemies.sequences_AllEnemies[5]);
					a.setPresentation(Enemies.imgeSet_AllEnemies[5]);
					a.setPosition((iArrowDirection == 0) ? -3 : 23, 10);
					a.changeAction(1, true);
					a.setZ(iArrowDirection);
					this.addChild(a);
				} else if (numberOfChild() > 0) {
					// The arrow is launched at 20 per frame on the next frame, and the facing
					// action returns three frames after firing. After ten frames the arrow is
					// removed and the strike ends; walking resumes if a direction key is still
					// held.
					if (iFrameCount == (iActFrame + 1)) {
						Actor a = (Actor) this.getChild(0);
						a.m_speedX = (a.getZ() == 0) ? -20 : 20;
					} else if (iFrameCount == (iActFrame + 3)) {
						changeAction(iDirection, true);
					} else if (iFrameCount > (iActFrame + 10)) {
						bStrick = false;
						this.removeChild(0);

						c = keyStatus & 0x0000FFFF;
						boolean b = (c == 2);

						if ((keyStatus & 0xFFFF0000) == 0x00010000) {
							if (b || (c == 5)) {
								iDirection = (b) ? 0 : 1;

								if (m_curAction != iDirection + 4) {
									changeAction(iDirection + 4, true);
								}

								m_speedX = (iDirection == 1) ? 3 : -3;
							}
						}
					}
				}
			}
		}

		if (iMKState != STATE_BREAK) {
			//strick enemy
			if (bStrick) {
				strickEnemy();
			}

			//collide enemy
			if (iFrameCount > iFrameInjure) {
				// Past the invulnerability window, enemy contact is tested. Inside it the sprite
				// blinks on odd frames; on the last frame, or with no HP left, it stays visible.
				collideEnemy();
			} else if ((iFrameCount < iFrameInjure) && (iHP > 0)) {
				this.m_visible = ((iFrameCount & 1) == 1);
			} else {
				this.m_visible = true;
			}

			// Poison removes iPoison HP per frame. The tick that would bring HP to zero or below
			// ends the poison and goes through dealInjured, so the injured and break sequence
			// runs. For example, HP 5 with iPoison 5 takes that branch.
			if (iFramePoison > iFrameCount) {
				if (iHP <= iPoison) {
					iFramePoison = Integer.MIN_VALUE;
					dealInjured(Integer.MIN_VALUE, iPoison);
				} else {
					iHP -= iPoison;
				}
			}
		}

		// The Actor base moves the actor before terrain handling corrects the new position.
		super.step(elapsed);

		//check collide
		this.handleCollideTerrain(0);
		MK_X = this.m_x + HALFWIDTH;
		MK_Y = this.m_y + HALFHEIGHT;

		//Keep inside camera range
		if ((m_x < 0) || ((m_x + MONKEYWIDTH) > MK2Game.cameraRangeW)) {
			// Clamps the whole extent into [0, cameraRangeW] horizontally, and below into [0,
			// cameraRangeH].
			m_x = (m_x < 0) ? 0 : MK2Game.cameraRangeW - MONKEYWIDTH;
		}

		if ((m_y < 0) || ((m_y + MONKEYHEIGHT) > MK2Game.cameraRangeH)) {
			m_y = (m_y < 0) ? 0 : MK2Game.cameraRangeH - MONKEYHEIGHT;
		}

		//to detect if level up
		c = iExperience - iMilestone;
		// Starting at level 1 with experience and milestone both 10, the threshold is 20, so 30
		// experience is needed. Then the milestone becomes 30 and the threshold 30, so level 3
		// comes at 60. At most one level is gained per frame, and the level stops at 999.
		int m = (iLevel + 1) * 10;

		if (c >= m) {
			MK2Game.addSomke(MK_X, MK_Y, 12);

			if ((++iLevel) < 1000) {
				iAP += Game.rand(1, 2);
				iDP += Game.rand(1, 2);
				iMilestone += m;
			} else {
				iLevel = 999;
			}
		}
	}

	/**
	 * Returns at once when the state is unchanged, so repeated calls do not restart the action.
	 * The jump's horizontal speed is captured before the state is overwritten.
	 */
	public void changeStateTo(int newState, int param) {
		int jumpSpeedX = 0;

		if (newState == iMKState) {
			return;
		}

		this.m_visible = true;

		if (iMKState == STATE_JUMP) {
			jumpSpeedX = m_speedX;
		}

		iMKPreState = iMKState;
		iMKState = newState;

		switch (iMKState) {
			case STATE_STAND:
				// Standing after an injury leaves bInAir set, so the knocked-up actor still falls
				// under gravity until it lands.
				if (iMKPreState != STATE_INJURED) {
					bInAir = false;
				}

				changeAction(MONKEY_STAND + iDirection, true);

				break;
			case STATE_WALK:
				changeAction(MONKEY_WALK_R + param, true);

				break;
			case STATE_JUMP:
				bInAir = true;
				changeAction(MONKEY_JUMP_R + iDirection, true);
				m_speedY = -20;

				break;
			case STATE_FALL: {
				bInAir = true;

				int savedSpeedY = 0;
				savedSpeedY = m_speedY;         //触发开始下落则由触地面来修正下落速度即可
				changeAction(MONKEY_JUMP_R + 2 + iDirection, true);
				m_speedY = savedSpeedY;

				// A fall from a jump keeps that jump's horizontal speed and a fall from standing
				// has none. Other previous states keep m_speedX as it is.
				if (iMKPreState == STATE_JUMP) {
					m_speedX = jumpSpeedX;
				} else if (iMKPreState == STATE_STAND) {
					m_speedX = 0;
				}

				break;
			}
			case STATE_ATTACK: {
				int i = 0;

				// In the air the vertical speed survives the action change; on the ground it
				// becomes 0.
				if (bInAir) {
					i = m_speedY;
				}

				// The strike lands when iFrameCount reaches this frame, three frames on; see
				// updateMonkey.
				iActFrame = iFrameCount + 3;
				changeAction(MONKEY_ATTACK_R + iDirection, true);
				m_speedY = i;

				break;
			}
			case STATE_TRANS:
				// Nine-frame transform effect. updateMonkey emits smoke 4 frames before the end
				// and hides the sprite 2 frames before.
				iActFrame = iFrameCount + 9;
				changeAction(MONKEY_TRANS_EFFECT + iDirection, true);

				break;
			case STATE_INJURED:
				// Grants 20 frames without enemy contact and knocks the actor up at -10. The
				// injured action lasts 3 frames, or 6 when HP is gone.
				iFrameInjure = iFrameCount + 20;
				bInAir = true;
				iActFrame = iFrameCount + ((iHP > 0) ? 3 : 6);
				changeAction(MONKEY_INJURED + param, true);
				m_speedY = -10;
				iDirection = param;

				if (iHP < 0) {
					iHP = 0;
					MK2Midlet.game.setFrameRate(5000);
				}

				break;
			case STATE_BREAK:
				changeAction(MONKEY_SITDOWN, true);

				break;
		}
	}

	/**
	 * Advances the timed states of form 0 once per frame; step calls it only in that form.
	 */
	public void updateMonkey() {
		switch (iMKState) {
			case STATE_JUMP:
				if (m_speedY == 0) {
					changeStateTo(STATE_FALL, 0);
				}

				break;
			case STATE_ATTACK:
				// Attack traced: the key at frame N sets iActFrame to N+3. Frames N+1 and N+2 do
				// nothing, N+3 sets bStrick, and N+4 ends the attack.
				if ((iActFrame - iFrameCount) < 1) {
					bStrick = true;
				}

				if (iFrameCount > iActFrame) {
					// After an attack, walking returns to standing and jumping becomes falling.
					// Any other previous state is resumed.
					changeStateTo((iMKPreState != STATE_WALK)
							? ((iMKPreState == STATE_JUMP) ? STATE_FALL : iMKPreState)
							: STATE_STAND, 0);
				}

				break;
			case STATE_TRANS: {
				int c = iActFrame - iFrameCount;

				if (c == 2) {
					this.m_visible = false; //make monkey invisible at a moment
				} else if (c == 4) {
					MK2Game.addSomke(MK_X, MK_Y, 6);
				}

				if (iFrameCount > iActFrame) {
					// The transform happens only if that form's power has been collected;
					// otherwise the actor goes back to standing, visible.
					if (MK2Game.aTransformPower[iNextTransform - 1] == 1) {
						transformingTo(iNextTransform, 0);
					} else {
						changeStateTo(STATE_STAND, 0);
						this.m_visible = true;
					}
				}

				break;
			}

			case STATE_INJURED:
				if (iFrameCount > iActFrame) {
					// When the injured action ends, the actor stands if HP remains and breaks down
					// otherwise.
					changeStateTo((iHP > 0) ? STATE_STAND : STATE_BREAK, 0);
				}

				break;
			case STATE_BREAK:
				this.m_visible = true;

				break;
		}
	}

	/**
	 * hitX of Integer.MIN_VALUE means no hit position, so the direction is kept. Otherwise the
	 * injured action and iDirection become 1 when hitX lies right of m_x, and 0 otherwise. In
	 * another form the damage also forces a return to form 0, with info 2 for damage of exactly 11
	 * and 1 for any other amount.
	 */
	public void dealInjured(int hitX, int damage) {
		iHP -= damage;

		if (iCurTransform == 0) {
			changeStateTo(STATE_INJURED,
					(hitX != Integer.MIN_VALUE) ? ((hitX > m_x) ? 1 : 0)
							: iDirection);
		}
		//other forms turn back into the monkey
		else {
			transformingTo(0, (damage != 11) ? 1 : 2);
		}
	}

	public void strickEnemy() //monkey strick ememy begin
	{
		//x,y,width,height is the strick collide information
		int x1 = 0;
		int y1 = 0;
		// Strike box origin. Its size is always STRICKCOLLIDE for the current form.
		int m = iCurTransform << 2;

		if (iCurTransform == 0) {
			x1 = m_x
					+ ((iDirection == 0) ? -24 : MONKEYWIDTH);
			y1 = m_y;
		} else if (iCurTransform != 4) {
			x1 = m_x + STRICKCOLLIDE[m];
			y1 = m_y + STRICKCOLLIDE[1 + m];
		} else if (numberOfChild() > 0) {
			// The arrow's position is relative to the actor, so m_x/m_y are added to make it a
			// world position.
			x1 = getChild(0).getX() + m_x;
			y1 = getChild(0).getY() + m_y;
		}

		//Strick dynamic platform
		int m_cCount = ((MK2Game.cPlatform).numberOfChild());
		// Platform ID 97 breaks only under form 2, and IDs above 97 break under any form. Only the
		// first platform hit is removed; the loop breaks because removal shifts later indices.
		if (m_cCount > 0) {
			for (int i = 0; i < m_cCount; i++) {
				Platform pf = (Platform) MK2Game.cPlatform.getChild(i);

				if ( ((pf.m_ID == 97) && (iCurTransform == 2)) || (pf.m_ID > 97) ) {
					int x2 = pf.getX();
					int y2 = pf.getY();

					if (Game.isRectIntersect(x1, y1, STRICKCOLLIDE[m + 2],
							STRICKCOLLIDE[m + 3], x2, y2, pf.getWidth(),
							pf.getHeight())) {
						MK2Game.addSomke(pf.getX() + 8, m_y + 10, 10);
						MK2Game.cPlatform.removeChild(i);
						break;
					}
				}
			}
		}

		commonStrickEnemy(MK2Game.cEnemy, x1, y1);

		commonStrickEnemy(MK2Game.cDyEnemy, x1, y1);
	} //monkey strick ememy end

	/**
	 * Applies the strike box to every child of one enemy container; it is called once for cEnemy
	 * and once for cDyEnemy.
	 */
	public void commonStrickEnemy(Control c, int x1, int y1) {
		int m_cCount = c.numberOfChild();

		if (m_cCount < 0) {
			return;
		}

		boolean bCollide = false;
		int m = iCurTransform << 2;

		for (int i = 0; i < m_cCount; i++) {
			Control con = c.getChild(i);

			// Bosses are tested against aBossDatas, four values per boss ID (x offset, y offset,
			// width, height).
			if (con.getZ() == CC.Z_BOSS) {
				Bosses boss = (Bosses) con;
				int n = boss.iBoss << 2;
				int x2 = boss.getX() + Bosses.aBossDatas[n];
				int y2 = boss.getY() + Bosses.aBossDatas[1 + n];

				if (Game.isRectIntersect(x1, y1, STRICKCOLLIDE[m + 2],
						STRICKCOLLIDE[m + 3], x2, y2, Bosses.aBossDatas[2 + n],
						Bosses.aBossDatas[3 + n])) {
					// Boss 3 takes hits from forms other than 4 only when iIsMad is above 1. Form
					// 4 hits it only at 1 or below, raising iIsMad by 2, switching its action and
					// setting a 30-frame timer.
					if (boss.iBoss != 3){
						bCollide = true;
					}
					else //if the ultra boss怒气值 more than 2, should attack him
					{
						if (iCurTransform != 4) {
							if (boss.iIsMad > 1) {
								bCollide = true;
							}
						} else if (boss.iIsMad <= 1) {
							bCollide = true;
							boss.iIsMad += 2; //怒气+2
							boss.changeAction(boss.iIsMad, true);
							boss.iActFrame = boss.iFrameCount + 30;
						}
					}

					if (bCollide) {
						bCollide = false;
						// The boss loses iAP HP. The smoke goes at the boss box's far edge when
						// the actor faces direction 0, and at its near edge otherwise.
						boss.iHP -= iAP;
						MK2Game.addSomke((iDirection == 0) ? x2
								+ Bosses.aBossDatas[2 + n] : x2, m_y, 10);
					}
				}
			} else {
				Enemies enemy = (Enemies) con;

				// Enemies marked deadable, or in behaviour 4 or 6, cannot be struck.
				if ((enemy.aProperties[CC.PROPERTY_DEADABLE] == 1)
						|| ((enemy.iBehavior == 4) || (enemy.iBehavior == 6))) {
					continue;
				}

				// Each enemy type has 8 values in AllEnemy_CollidZones: a normal box, then an
				// attacking box chosen by bAttack. Type 2 while attacking uses entries 20 to 23.
				int n = (enemy.aProperties[CC.PROPERTY_PRESENT_ID] << 3) + ((enemy.bAttack) ? 4 : 0);
				int x2 = enemy.getX() + Enemies.AllEnemy_CollidZones[n];
				int y2 = enemy.getY() + Enemies.AllEnemy_CollidZones[1 + n];

				if (Game.isRectIntersect(x1, y1, STRICKCOLLIDE[m + 2],
						STRICKCOLLIDE[m + 3], x2, y2, Enemies.AllEnemy_CollidZones[n +
						2],
						Enemies.AllEnemy_CollidZones[n + 3]) && ((enemy.aProperties[CC.PROPERTY_PRESENT_ID] != 4) || (iCurTransform == 4))) {
					// Only form 4 can hit type 4 enemies. The hit is applied through behaviour 5
					// with iAP as its value, plus 10 for the worm, so iAP 3 becomes 13.
					enemy.changeBehaviorTo(5,
							(iCurTransform != 1) ? iAP : 10 + iAP); //worm terrifying
					MK2Game.addSomke((iDirection == 0) ? x2
							+ Enemies.AllEnemy_CollidZones[n + 2] : x2 - 10, m_y +
							4, 10);
				}
			}
		}

		// Form 0 strikes only on the frame bStrick was set. Forms other than 4 keep striking while
		// the latest key event is event 1 with key 101. Form 4's flag is cleared in step when the
		// arrow is removed.
		if (iCurTransform == 0) {
			bStrick = false;
		} else if ((iCurTransform != 4) && ((((keyStatus >> 16) & 0x0000FFFF) != 1)
				|| ((keyStatus & 0x0000FFFF) != 101))) {
			//fire key not held
			bStrick = false;
		}
	}

	public void collideEnemy() //monkey collide ememy begin
	{
		commonCollideEnemy(MK2Game.cEnemy);

		commonCollideEnemy(MK2Game.cDyEnemy);
	}

	/**
	 * Tests the body box against every child of one container and applies contact damage, poison
	 * or solid push-out.
	 */
	public void commonCollideEnemy(Control c) {
		int m_cCount = c.numberOfChild();

		if (m_cCount < 0) {
			return;
		}

		int m = iCurTransform << 2;
		int x1 = m_x + MONKEYCOLLIDE[m];
		int y1 = m_y + MONKEYCOLLIDE[1 + m];

		for (int i = 0; i < m_cCount; i++) {
			Control con = c.getChild(i);

			if (con.getZ() == CC.Z_BOSS) {
				Bosses boss = (Bosses) con;
				boolean bCollide = false;
				// A boss in state 5 does no contact damage.
				bCollide = (boss.iState != 5);

				if (bCollide) {
					bCollide = false;
					int x2 = boss.getX();
					int n = boss.iBoss << 2;

					// Boss 4 has eight bodies, with offsets stored as x,y pairs in aMultiBodyBoss
					// on top of its base box; any hit stops the scan.
					if (boss.iBoss == 4)
					{
						//boss's multiple bodies collide with monkey
						for (int i2 = 0; i2 < 8; i2++) {
							if (Game.isRectIntersect(x1, y1,
									MONKEYCOLLIDE[m + 2], MONKEYCOLLIDE[m + 3],
									x2 + Bosses.aBossDatas[n]
									+ boss.aMultiBodyBoss[i2 << 1],
											boss.getY() + Bosses.aBossDatas[1 + n]
													+ boss.aMultiBodyBoss[1 + (i2 << 1)],
											Bosses.aBossDatas[2 + n],
									Bosses.aBossDatas[3 + n])) {
								bCollide = true;

								break;
							}
						}
					}

					if ((bCollide
							|| Game.isRectIntersect(x1, y1, MONKEYCOLLIDE[m + 2],
							MONKEYCOLLIDE[m + 3], x2 + Bosses.aBossDatas[n],
							boss.getY() + Bosses.aBossDatas[1 + n],
							Bosses.aBossDatas[2 + n],
							Bosses.aBossDatas[3 + n])) && (iCurTransform != 5)) {
						// Form 5 takes no boss damage. Damage is 20 per boss level minus defence,
						// at least 1: boss 2 with iDP 7 does 60 - 7 = 53.
						int nHarm = 20 * (boss.iBoss + 1) - Monkey.iDP;
						if (nHarm < 1) {
							nHarm = 1;
						}
						// The hit position is the boss's horizontal centre, which decides the
						// knock-back direction.
						dealInjured(x2 + ( boss.WIDTH >> 1 ), nHarm);
					}
				}
			} else {
				Enemies enemy = (Enemies) con;
				int n = (enemy.aProperties[CC.PROPERTY_PRESENT_ID] << 3) + ((enemy.bAttack) ? 4 : 0);
				int x2 = enemy.getX() + Enemies.AllEnemy_CollidZones[n];
				int y2 = enemy.getY() + Enemies.AllEnemy_CollidZones[n + 1];

				if (Game.isRectIntersect(x1, y1, MONKEYCOLLIDE[m + 2],
						MONKEYCOLLIDE[m + 3], x2, y2, Enemies.AllEnemy_CollidZones[n +
						2],
						Enemies.AllEnemy_CollidZones[n + 3])) {
					// Collide type 0 enemies hurt; other types act as solid blocks.
					if (enemy.aProperties[CC.PROPERTY_COLLIDETYPE] == 0) {
						if (enemy.aProperties[CC.PROPERTY_ATTACK_POWER] < 200) {
							if (iCurTransform == 5 && enemy.aProperties[CC.PROPERTY_PRESENT_ID] !=5){
								continue;
							}
							// In form 5 only type 5 enemies do direct damage. Damage is attack
							// power minus iDP, at least 1: power 12 against iDP 15 still deals 1.
							int nHarm = enemy.aProperties[CC.PROPERTY_ATTACK_POWER] - iDP;
							if (nHarm < 1) nHarm = 1;
							dealInjured(x2, nHarm);
						} else {
							// Attack power 200 or more poisons instead. Duration is power - 180
							// frames (230 gives 50 frames), and the per-frame damage is the
							// enemy's HP property.
							iFramePoison = iFrameCount
									+ (enemy.aProperties[CC.PROPERTY_ATTACK_POWER] - 180);
							iPoison = enemy.aProperties[CC.PROPERTY_HP];
						}
					} else {
						// t1 is how far the body's right edge passes the enemy's left edge, and t2
						// how far the enemy's right edge passes the body's left edge. The actor is
						// pushed out by the smaller of the two.
						int t1 = x1 + MONKEYCOLLIDE[m + 2];
						int t2 = x2 + Enemies.AllEnemy_CollidZones[n + 2];

						t1 -= x2;
						t2 -= x1;
						if (Game.abs(t1) < Game.abs(t2)) {
							m_x -= t1;
						} else {
							m_x += t2;
						}
					}
				}
			}
		}
	} //monkey collide ememy end

	/**
	 * monkey handle terrain collide begin
	 *
	 * @param info1
	 *        0 during normal steps, 1 when called while transforming
	 */

	public void handleCollideTerrain(int info1) {
		// Order matters: solid and hazard platforms, then moving platforms, then terrain records,
		// then the in-air test, then pickups. Landing flags from the earlier phases keep the
		// in-air test from starting a fall.
		int result = -1;
		int m = iCurTransform << 2;
		boolean bTouch = false;
		boolean bTouchPlatform = false;
		boolean bPlatform = false;
		boolean bInjured = false; // to prevent from multi-loop's injury
		int m_cCount = 0;
		int i = 0;
		// Platforms are first filtered to those overlapping 20 pixels either side of the extent.
		m_cCount = (MK2Game.cPlatform).numberOfChild();
		if (m_cCount > 0) {
			int c = 0;
			int d = 0;

			c = this.m_x - 20;
			d = this.m_x + MONKEYWIDTH + 20;

			for (i = 0; i < m_cCount; i++) {
				Platform pf = (Platform) (MK2Game.cPlatform).getChild(i);

				// Platforms of type above 1 are solid: type 2 hurts, and the others push the actor
				// out sideways with getOffsetValue.
				if (pf.m_Type>1) {
					int x2 = pf.getX();
					int w2 = pf.getWidth();

					if ((x2 + w2) > c && x2 < d) {
						int y2 = pf.getY();
						int h2 = pf.getHeight();
						if (Game.isRectIntersect(this.m_x + MONKEYCOLLIDE[m],
								this.m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
								MONKEYCOLLIDE[3 + m], x2, y2, w2, h2)) {

							if (pf.m_Type == 2) {
								// Only sets a flag, so several hazards in one call still cost one
								// hit of 10.
								if (iFrameCount > iFrameInjure && iMKState != STATE_BREAK && iCurTransform != 5){
									bInjured = true;
								}
							}  else if (pf.m_ID == 96)
							{
								// Platform ID 96 is passed through by form 5 and blocks every
								// other form.
								if (iCurTransform == 5) continue; //no effect for form 5
								m_x += getOffsetValue(x2, x2 + w2, m_x + MONKEYWIDTH,
										m_x + MONKEYCOLLIDE[m]);
								continue;
							} else //push out of the platform
							{
								m_x += getOffsetValue(x2, x2 + w2, m_x + MONKEYWIDTH,
										m_x + MONKEYCOLLIDE[m]);
								continue;
							}

						}
					}
				}
			}
			// Form 5 ignores standable platforms entirely.
			if(iCurTransform != 5){
				//check if collide dynamic platform
				if (m_speedY > 0) {
					for (i = 0; i < m_cCount; i++) {
						Platform pf = (Platform) (MK2Game.cPlatform)
								.getChild(i);

						if (pf.m_Type>1) continue;

						int x2 = pf.getX();
						int w2 = pf.getWidth();

						if ((x2 + w2) > c && (x2 < d)) {
							// The hit area spans the platform top's movement this frame: from the
							// current top if it rose, else from its previous top, and 10 + |speed|
							// tall.
							int a = pf.getY();
							int b = a - pf.m_speedY;
							int y2 = (pf.m_speedY < 0) ? a : b;
							int h2 = 10 + Game.abs(pf.m_speedY);

							if (!Game.isRectIntersect(this.m_x + MONKEYCOLLIDE[m],
									this.m_y + MONKEYCOLLIDE[1 + m],
									MONKEYCOLLIDE[2 + m], MONKEYCOLLIDE[3 + m], x2,
									y2, w2, h2)) {
								continue;
							}

							a -= MONKEYHEIGHT;
							b -= MONKEYHEIGHT;

							// a and b are the heights the actor would rest at on the platform now
							// and last frame. Landing needs the actor's previous y to be at or
							// above the previous rest height and its new y at or below the current
							// one.
							if ((((this.m_y - m_speedY) <= b)
									&& ((this.m_y) >= a))) {
								if (iCurTransform == 0 && iHP > 0) {
									toStand(m_x, a);
								} else {
									bInAir = false;
									m_speedY = 0;
									m_y = a;
									dealJumper();
								}

								bPlatform = true;
								m_x += pf.m_speedX;
								m_x += secondCheckTerrain(0);

								// Marks the platform as stood on 8 of its own frames from now; an
								// existing mark is kept.
								if (pf.iBeStandFrame == 0) {
									pf.iBeStandFrame = pf.iFrameCount + 8;
								}

								break;
							}
						}
					}
				}

				//not the case above
				if (!bPlatform) {
					// Not falling onto a platform: a 1-pixel strip under the feet, shifted by the
					// platform's vertical speed, is tested against the platform's top 10 pixels so
					// the actor rides it.
					for (i = 0; i < m_cCount; i++) {
						Platform pf = (Platform) (MK2Game.cPlatform)
								.getChild(i);

						if (pf.m_Type > 1) continue;

						int x2 = pf.getX();
						int w2 = pf.getWidth();

						if ((x2 + w2) > c && x2 < d) {
							int y2 = pf.getY();

							if ((bPlatform = Game.isRectIntersect(
											this.m_x + MONKEYCOLLIDE[m],
											m_y +
											MONKEYHEIGHT +
											pf.m_speedY,
											MONKEYCOLLIDE[2 + m], 1, x2, y2,
											w2,
											10))) {
								m_y = y2 - MONKEYHEIGHT;
								m_x += pf.m_speedX;
								m_x += secondCheckTerrain(0);

								if ((pf.iBeStandFrame == 0) && (m_speedY >= 0))
								{
									pf.iBeStandFrame = pf.iFrameCount + 8;
								}

								break;
							}
						}
					}
				}
			}
		}

		int c = 0;
		int d = 0;
		// Search window along the scroll axis: x with 10 pixels of margin when iCurMapSroll is 0,
		// y with 20 otherwise.
		if (MK2Game.iCurMapSroll == 0) {
			c = this.m_x - 10;
			d = this.m_x + MONKEYWIDTH + 10;
		} else {
			c = this.m_y - 20;
			d = this.m_y + MONKEYHEIGHT + 20;
		}

		// Terrain records are 5 ints (x, y, width, height, info). The loop stops at the first
		// record starting past the window, so records are expected in ascending order along the
		// scroll axis.
		terrainLoop:
		for (i = 0; i < MK2Game.aCurTerrain.length; i += 5) {
			// a..b is the record's span on the scroll axis, read by offsetting the index with
			// iCurMapSroll.
			int a = MK2Game.aCurTerrain[i + MK2Game.iCurMapSroll];
			int b = a + MK2Game.aCurTerrain[i + 2 + MK2Game.iCurMapSroll];

			//get terrain type
			//bits 3-7 terrain type, bits 0-2 sub type
			int TempType = (MK2Game.aCurTerrain[i + 4] & 0x000000FF) >> 3;
			if (b > c && a < d) {
				if (TempType == 0)
				{
					// Type 0 is solid ground. Result 0 is a landing on top, 1 undoes the vertical
					// move, and 2 or 3 undo the horizontal move.
					result = MK2Game.detectCollideWhichLine(m_speedX, m_speedY,
							m_x + MONKEYCOLLIDE[m],
							m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
							MONKEYCOLLIDE[3 + m], MK2Game.aCurTerrain[i],
							MK2Game.aCurTerrain[i + 1], MK2Game.aCurTerrain[i + 2],
							MK2Game.aCurTerrain[i + 3]);

					switch (result) {
						case 0:
							if (iCurTransform == 0) {
								if (iHP > 0) {
									toStand(m_x,
											MK2Game.aCurTerrain[i + 1] -
											MONKEYHEIGHT);
									m_x += secondCheckTerrain(0);
								} else {
									m_speedY = 0;
									m_y = MK2Game.aCurTerrain[i + 1] - MONKEYHEIGHT;
								}
							} else //for other monkeys
							{
								bInAir = false;
								m_speedY = 0;
								m_y = MK2Game.aCurTerrain[i + 1] - MONKEYHEIGHT;
								m_x += secondCheckTerrain(0);
								dealJumper();
							}

							bTouch = true;

							break;
						case 1:
							m_y -= m_speedY;

							break;
						case 2:
						case 3:
							m_x -= m_speedX;

							break;
					}
				} else {
					boolean bTemp = Game.isRectIntersect(m_x + MONKEYCOLLIDE[m],
							m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
							MONKEYCOLLIDE[3 + m], MK2Game.aCurTerrain[i],
							MK2Game.aCurTerrain[i + 1], MK2Game.aCurTerrain[i + 2],
							MK2Game.aCurTerrain[i + 3]);

					switch (TempType) {
						case 1:
							// Type 1 is a one-way platform landed on only while falling across its
							// top, and form 5 ignores it. A landing ends the whole terrain scan.
							if (iCurTransform == 5) continue; // skip for ultra monkey
							// static platform
							if ((m_speedY > 0) && bTemp) {
								int y2 = MK2Game.aCurTerrain[i + 1];
								y2 -= MONKEYHEIGHT;

								if ((((this.m_y - m_speedY) <= y2)
										&& ((this.m_y) >= y2))) {
									if (iCurTransform == 0 && iHP > 0) {
										toStand(m_x, y2);
										m_x += secondCheckTerrain(0);
									} else {
										bInAir = false;
										m_speedY = 0;
										m_y = y2;
										m_x += secondCheckTerrain(0);
										dealJumper();
									}

									bTouchPlatform = true;
									break terrainLoop;
								}

								break;
							}

							// With no vertical speed during a normal step, a 1-pixel strip under
							// the feet keeps the actor snapped to the platform top.
							if ((m_speedY == 0) && info1 == 0) {
								if ((bTemp = Game.isRectIntersect(
												m_x + MONKEYCOLLIDE[m],
												m_y + MONKEYHEIGHT,
												MONKEYCOLLIDE[2 + m], 1,
												MK2Game.aCurTerrain[i],
												MK2Game.aCurTerrain[i + 1],
												MK2Game.aCurTerrain[i + 2],
												MK2Game.aCurTerrain[i + 3]))) {
									m_y = MK2Game.aCurTerrain[i + 1] -
											MONKEYHEIGHT;
									bTouchPlatform = true;
								}
							}
							break;
						case 2: {
							//injured terrain
							if (bTemp && info1 == 0 && iMKState != STATE_BREAK ) {
								// Hazard subtypes: 0 hurts outside the invulnerability window (not
								// in form 5), 1 poisons for 1 HP per frame until cured, 2 cures.
								TempType = ((MK2Game.aCurTerrain[i + 4]) & 0x000000FF) & 0x07;

								if ((TempType == 0) && (iFrameCount > iFrameInjure)) {
									if (iCurTransform != 5) {
										bInjured = true;
									}
									break;
								} else if (TempType == 1) //Poison
								{
									iFramePoison = Integer.MAX_VALUE;
									iPoison = 1;
								} else if (TempType == 2) //Poison antidotal
								{
									iFramePoison = Integer.MIN_VALUE;
								}
							}
							break;
						}
						case 3:
							//door
							if (bTemp && !MK2Game.bHasBoss) {
								// A door leaves the level only when there is no boss; the method
								// returns without the in-air and pickup steps.
								MK2Game.changeGameStateTo(
										4,
										MK2Game.aCurTerrain[i + 4]);

								return;
							}

							break;
						case 5:
						{
							if(!bTemp) continue;

							// Subtypes 0 to 6 show a one-time hint when aTutorHints for it is
							// still 0, using prompt entry x + 13 and pause mode 3 + x. Subtype 7
							// pauses in mode 2 while ibSaved is 0.
							int x = MK2Game.aCurTerrain[i + 4];
							x = (x & 0x000000FF) & 0x07;

							if (x <= 6 && MK2Game.aTutorHints[x]==0)
							{
								MK2Game.iCurHelpIndex=0;
								MK2Game.aStringCuts=MK2Game.cutString( MK2Game.PROMPT[x+13],194 );
								MK2Midlet.game.pause(3+x);
							}
							else if( x==7 )
							{
								if( MK2Game.ibSaved==0 )
								{
									MK2Midlet.game.pause(2);
									break;
								}
							}
							break;

						}
					}
				}
			} else if (a > d) {
				break;
			}
		}

		// Fixed damage of 10 with no hit position, so the direction is kept.
		if (bInjured) {
			int hurt = 10;
			dealInjured(Integer.MIN_VALUE, hurt);
		}

		//check in air
		if (!bTouch && !bTouchPlatform && (iCurTransform !=5) && !bPlatform) {
			// With no landing this frame, a box one pixel taller than the body probes for ground.
			// Resting in mid-air with no ground starts a fall for a monkey that is alive and not
			// attacking or transforming; otherwise only gravity is switched on.
			result = MK2Game.isCollideTerrain(m_x + MONKEYCOLLIDE[m],
					m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
					MONKEYCOLLIDE[3 + m] + 1, 0);

			if ((result == -1) && (m_speedY == 0)) {
				if ((iCurTransform == 0) && (iMKState != STATE_ATTACK) && (iMKState != STATE_TRANS) && (iHP > 0)) {
					changeStateTo(STATE_FALL, 0);
				} else {
					bInAir = true;
				}
			}
		}

		//Get treasure
		int x;
		int y;
		// Pickups use a 12 by 12 box and need HP above 0. Only the first item touched is taken per
		// call.
		m_cCount = (MK2Game.cItems).numberOfChild();
		bPlatform = false;
		if ((m_cCount > 0) && (iHP > 0)) {
			for (i = 0; i < m_cCount; i++) {
				Control con = MK2Game.cItems.getChild(i);
				x = con.getX();
				y = con.getY();

				if (Game.isRectIntersect(m_x + MONKEYCOLLIDE[m],
						m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
						MONKEYCOLLIDE[3 + m], x, y, 12, 12)) {
					bPlatform = true;
					MK2Game.addSomke(x, y, 10);

					int stuffID = con.getZ();
					int index;

					//index:treasure index, stuffType=(stuffID%10)
					if ((stuffID & 0x000000FF) < 10) {
						// Item Z holds the type in the low byte. Types below 10 also carry a
						// treasure index in bits 8 to 15, recorded in aItems and in the current
						// level's record.
						index = (stuffID >> 8) & 0x000000FF;
						MK2Game.aItems[4 + 5 * index] = 1;
						MK2Game.aRecordBuffer[MK2Game.iCurLevel][1 + index] = 1;
					}

					//	Stuff type: 0-HP+MAXHP/4, 1-HP+MAXHP/2, 2-MAXHP+30, 3-MAXMP+30, >3-transform power
					stuffID = (stuffID & 0x000000FF) % 10;
					// x, y and index are reused here as the max HP, max MP and HP increases.
					x = y = index = 0;

					switch (stuffID) {
						case 0:
						case 1:
							// Type 0 heals a quarter of iMaxHP and type 1 half: with iMaxHP 100
							// that is 100 >> 2 = 25 or 100 >> 1 = 50.
							y = iMaxHP >> (2 - stuffID);
							break;
						case 2:
							x = 30;
							break;
						case 3:
							index = 30;
							break;

					}

					// Types 4 and up unlock transform power type - 4, so type 4 unlocks form 1.
					if (stuffID > 3) {
						MK2Game.aTransformPower[stuffID - 4] = 1;
					}
					iMaxHP += x;
					iMaxMP += index;
					iHP += y;

					if (iHP > iMaxHP) {
						iHP = iMaxHP;
					}

					break;
				}
			}

			// i still holds the index of the item taken, because the loop broke there.
			if (bPlatform) {
				MK2Game.cItems.removeChild(i);
			}
		}
	} //monkey handle terrain collide end

	public void dealJumper() //if meet jumper
	{
		// Only form 3 reacts: on landing it bounces up at -30 with action 1. The timer one frame
		// ahead lets step return it to action 0 while keeping the velocity.
		if (iCurTransform == 3) {
			bInAir = true;

			int savedSpeedX;
			int savedSpeedY;
			savedSpeedX = m_speedX;
			savedSpeedY = m_speedY;
			changeAction(1, true);
			m_speedX = savedSpeedX;
			m_speedY = savedSpeedY;

			m_speedY = -30;
			iActFrame = iFrameCount + 1;
		}
	}

	/**
	 * Finds a terrain record the body box overlaps and returns the shift along the axis (0 for x,
	 * 1 for y) that moves the actor out of it, or 0 when there is none.
	 */
	public int secondCheckTerrain(int axis) //second check Terrain Collidity for the curAction
	{
		int m = iCurTransform << 2;
		int sc = MK2Game.isCollideTerrain(m_x + MONKEYCOLLIDE[m],
				m_y + MONKEYCOLLIDE[1 + m], MONKEYCOLLIDE[2 + m],
				MONKEYCOLLIDE[3 + m], 0);

		if (sc != -1) {
			int boxl = MK2Game.aCurTerrain[sc + axis];
			int boxr = boxl + MK2Game.aCurTerrain[sc + 2 + axis]; // get the start and end in axis's x or y
			int pos;
			int edge;

			if (axis == 0) {
				pos = m_x;
				edge = m_x + MONKEYWIDTH;
			} else {
				pos = m_y;
				edge = m_y + MONKEYHEIGHT;
			}

			pos += MONKEYCOLLIDE[axis + m];

			return getOffsetValue(boxl, boxr, edge, pos);
		}

		return 0;
	}

	public static int getOffsetValue(int boxl, int boxr, int edge, int pos) {
		// Moves toward whichever side of the box is nearer. For a box from 100 to 150 and form 0
		// at m_x 90 (pos 95, edge 114): 14 is less than 55, so the result is 100 - 114 - 1 = -15,
		// leaving the right edge at 99.
		if ((Game.abs(edge - boxl)) < (Game.abs(pos - boxr))) {
			return (boxl - edge - 1);
		}

		return (boxr - pos + 1);
	}

	/**
	 * Places the actor on its landing spot. An attack in progress is not interrupted; otherwise it
	 * stands, then walks if the latest key event is a held direction.
	 */
	public void toStand(int x, int y) {
		this.setPosition(x, y);

		if (iMKState != STATE_ATTACK) {
			changeStateTo(STATE_STAND, 0);

			int c = keyStatus & 0x0000ffff;

			if (((keyStatus & 0xffff0000) == 0x00010000)
					&& ((c == 2) || (c == 5))) {
				changeStateTo(STATE_WALK, (c == 2) ? 0 : 1);
			}
		}
	}

	/**
	 * Key handling for form 0. Event 1 starts actions; event 2 with a direction key stops a walk.
	 */
	public void handleKeyForMonkey(int eventType, int key) {
		if (eventType == 1) {
			switch (key) {
				case 2:
				case 5:

					iDirection = (key == 5) ? 1 : 0;

					switch (iMKState) {
						case STATE_JUMP:
							break;
						case STATE_FALL:
							if (m_curAction != MONKEY_JUMP_R + 2 + iDirection) {
								int savedSpeedY;
								savedSpeedY = m_speedY;
								changeAction(MONKEY_JUMP_R + 2 + iDirection, true);
								m_speedY = savedSpeedY;
							}

							break;
						case STATE_STAND:
							changeStateTo(STATE_WALK, iDirection);
							return;
						default:
							return;
					}

					// In the air each press adds 4 toward the key, and a magnitude of 8 or more
					// snaps to 8 in the facing direction: falling at 6 and pressing key 5 gives
					// 10, so 8.
					m_speedX = (key == 5) ? m_speedX + 4 : m_speedX - 4;

					if (Game.abs(m_speedX) >= 8) {
						m_speedX = (iDirection == 0) ? -8 : 8;
					}

					return;
				case 101:
					// Attacks are allowed from walking, jumping, falling and standing, all
					// numbered below STATE_TRANS.
					if (iMKState < STATE_TRANS) {
						changeStateTo(STATE_ATTACK, 0);
					}

					return;
				case 106:
				case 107:

					if (iMKState != STATE_TRANS) {
						// Key 106 selects the previous form and 107 the next.
						calNextTransform(key - 106);
					}

					return;
				case 105:
					if (iMKState == STATE_STAND) {
						changeStateTo(STATE_TRANS, 0);
					}

					return;
				case 1:
				case 108:
				case 109:
					if (iMKState == STATE_STAND) {
						// Key 1 jumps in the current direction with no horizontal speed; 108 and
						// 109 jump toward direction 0 and 1.
						iDirection = (key == 1) ? iDirection : key - 108;
						changeStateTo(STATE_JUMP, 0);

						if (key == 1) {
							m_speedX = 0; //default direction jump
						}
					}

					return;
			}
		} else if (eventType == 2) {
			if (((key == 5) || (key == 2))
					&& (iMKState == STATE_WALK)) {
				toStand(m_x, m_y);
			}
		}
	} //handle key for Monkey end

	/**
	 * Key handling for forms 1 to 5; key 105 returns to the monkey.
	 */
	public void handleKeyForOthers(int eventType, int key) //for other monkeys
	{
		if (eventType == 1) {
			switch (key) {
				case 2:
				case 5: {
					int c = 0;
					c = iDirection;
					iDirection = (key == 5) ? 1 : 0;

					if (iCurTransform == 1) //worm
					{
						iFrameWorm = 0; //pressing left or right will make iFrameWorm=0
					} else if (iCurTransform == 2) //shower
					{
						if (m_curAction >= 4) {
							m_speedX = (key == 5) ? 5 : -5;
						} else if (m_curAction != 2 + iDirection) {
							changeAction(2 + iDirection, true);
						}
					} else if (iCurTransform == 3) //monkey flying
					{
						c = (key == 2) ? -3 : 3;
						m_speedX += c;

						if (Game.abs(m_speedX) > 6) {
							m_speedX -= c;
						}
					} else if (iCurTransform == 4) //ninja
					{
						// A direction press is ignored while the previous direction's firing
						// action is still running.
						if ((m_curAction == c + 2)
								&& !m_actionComplete) {
							break;
						}

						if (m_curAction != iDirection + 4) {
							changeAction(iDirection + 4, true);
						}

						m_speedX = (iDirection == 1) ? 3 : -3;
					} else {
						// Form 5 steps by 3 with a cap of 3, so one press reaches full speed and a
						// second in the same direction adds nothing.
						c = (key == 5) ? 3 : -3;

						int savedSpeedX;
						savedSpeedX = m_speedX;

						if (m_curAction != iDirection) {
							changeAction(iDirection, true);
						}

						m_speedX = savedSpeedX;
						m_speedX += c;

						if (Game.abs(m_speedX) > 3) {
							m_speedX -= c;
						}
					}

					return;
				}
				case 101:
					if (iCurTransform == 2) {
						if (m_curAction != 4 + iDirection) {
							iActFrame = iFrameCount + 30; //shower action time length is 30 frames
							changeAction(4 + iDirection, true);
						}
					} else if (iCurTransform == 3) {
						bStrick = true;
						iActFrame = iFrameCount + 1; //monkey flying action time length is 1 frames
						changeAction(1, true);
					} else if (iCurTransform == 1) {
						if (m_curAction != 3) {
							iActFrame = iFrameCount + 6;
							changeAction(3, false);
						}
					} else if (iCurTransform == 4) {
						// A new shot needs no arrow in flight, and either a different action or a
						// finished firing action.
						if (((m_curAction != iDirection + 2)
								|| m_actionComplete) && (numberOfChild() == 0)) {
							iArrowDirection = iDirection;
							iActFrame = iFrameCount + 1;
							changeAction(iDirection + 2, false);
						}
					}

					return;
				case 105:
					transformingTo(0, 0);
					break;
				case 1:
				case 6:
					// Only form 5 moves vertically: key 1 up, key 6 down, with a speed cap of 3.
					if (iCurTransform == 5) {
						int dy = (key == 1) ? -3 : 3;

						m_speedY += dy;
						if (Game.abs(m_speedY) > 3) {
							m_speedY -= dy;
						}
					}
					break;
			}
		} else if (eventType == 2) {
			// Event 2 returns each form to its idle action unless it is in the middle of its
			// attack.
			if (iCurTransform == 1) {
				if (m_curAction != 3) {
					changeAction(MONKEY_STAND, true);
				}
			} else if (iCurTransform == 2) {
				if (m_curAction < 4) {
					changeAction(iDirection, true);
				}
			} else if ((iCurTransform == 4)
					&& (m_curAction != iDirection + 2)) {
				changeAction(iDirection, true);
			}
		}
	} //handle key for other monkey end

	public void handleKeyEvents(int eventType, int key) {
		// Stored before dispatch so held-key checks in step, toStand and commonStrickEnemy see
		// this event.
		keyStatus = ((eventType & 0x0000FFFF) << 16) | (key & 0x0000FFFF);

		if (eventType == 1) {
			if (key == 103) //handbook cmd
			{
				// Keys 103 and 102 are handled the same in every form and stop further handling.
				MK2Game.changeGameStateTo(1, 0);

				return;
			} else if (key == 102) //option cmd
			{
				MK2Midlet.game.pause(1);

				return;
			}
		}

		if (iCurTransform == 0) {
			handleKeyForMonkey(eventType, key);
		} else {
			handleKeyForOthers(eventType, key);
		}
	}

	/**
	 * Steps iNextTransform backward (b 0) or forward, wrapping within 1..5, and repeats until it
	 * lands on a collected power. The first loop returns when none is collected, so the recursion
	 * ends. With only power 3 held, moving forward from 1 goes 2 then 3, and moving backward goes
	 * 5, 4, 3.
	 */
	public static void calNextTransform(int b) {
		int c = 0;

		for (int i = 0; i < 5; i++) {
			if (MK2Game.aTransformPower[i] == 1) {
				c = 1;

				break;
			}
		}

		if (c == 0) {
			return;
		}

		iNextTransform += (b == 0) ? -1 : 1;

		if (iNextTransform < 1) {
			iNextTransform = 5;
		}

		if (iNextTransform > 5) {
			iNextTransform = 1;
		}

		if (MK2Game.aTransformPower[iNextTransform - 1] == 0) {
			calNextTransform(b);
		}

	}

	public void resumeMonkey() {
		// Clears the stored key so no held direction carries over, and stops a walking monkey.
		keyStatus = 0;

		if ((iCurTransform == 0) && (iMKState == STATE_WALK)) {
			toStand(m_x, m_y);
		}
	}
}
