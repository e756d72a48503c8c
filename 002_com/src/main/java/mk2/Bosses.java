/*
 * Drives one boss. The constructor reads its box and HP from aBossDatas, then starts it flying a
 * scripted path or, for boss 3, chasing Monkey.MK_X, MK_Y. Each step advances iFrameCount and
 * compares it with iActFrame, the frame when the current action ends; path records, chase legs and
 * the dying countdown all reset it. At zero HP the boss enters dying, shows smoke then blinking,
 * and reports to MK2Game once no boss in cDyEnemy has HP left. Boss 4 also trails eight body
 * segments built from its recent speeds.
 */
package mk2;

import com.pellevel.game.Actor;
import com.pellevel.game.Control;
import com.pellevel.game.Game;
import com.pellevel.game.ImageSet;

import javax.microedition.lcdui.Graphics;

public class Bosses extends Actor {

	public final static short[] aBossDatas = { 
		//x, y, w, h of each boss
		10, 6, 63, 24,
		5, 4, 20, 23,
		7, 7, 26, 26,
		3, 1, 20, 26,
		7, 7, 12, 12,
		//bullet origin of each boss: x, y for direction 0, then x, y for direction 1
		36, 22, 36, 22,
		-3, 10, 23, 10,
		20, 20, 20, 20,
		0, 0, 0, 0,
		4, 6, 4, 6,
		//HP of each boss
		80, 160, 320, 300, 200
	};

	/// BOSS' ACTION STATES
	private final static byte BS_DYING = 5;
	private final static byte BS_FLY_ALONG_PATH = 6;
	private final static byte BS_FOLLOW_MK = 7;


	public final static ImageSet[] imgSetBosses = new ImageSet[5];

	public final static int[][][] sequenceBosses = {
		{{0, 1, 0, 0x100001, 6}, {0, 4, 0, 0x100004, 6}, {0, 8, 0}},
		Enemies.sequences_AllEnemies[3],
		{{0, 1, 0}, {0, 0x100001, 0, 0x200001, 0}},
		Enemies.sequences_AllEnemies[4],
		{{0, 1, 0}}
	};

	/**
	 * The low byte n of a path record picks BULLETS[2n] and BULLETS[2n+1] for addWeapon, so this
	 * must be filled before any boss fires.
	 */
	public static int[] BULLETS = null;

	public int iState;
	public int iBoss;
	public int iBossPath;
	public int iIsMad;
	public int iHP;

	public int iActFrame;
	public int iFrameCount;

	public int WIDTH;
	public int HEIGHT;

	public int iCurVPoint;
	public int[] aVPath;

	//Body control, for FinalBoss only
	public int[] aMultiBodyBoss = new int[8*2];
	public int[] aSpeedBuffer = new int[8*2];

	public Bosses (int iNum, int iStartX, int iStartY, int iPath) {
		iBoss = iNum;
		iBossPath = iPath;
		iHP = aBossDatas[CC.BOSS_HP+iBoss];
		iNum = iNum << 2;
		// Size is twice the box offset plus the box size; boss 0 gives 2*10+63 = 83 wide and
		// 2*6+24 = 36 high.
		WIDTH = (aBossDatas[iNum]<<1) + aBossDatas[iNum+2];
		HEIGHT = (aBossDatas[iNum+1]<<1) + aBossDatas[iNum+3];
		setPresentation(imgSetBosses[iBoss]);
		setActionSequences(sequenceBosses[iBoss]);
		setPosition(iStartX, iStartY);
		m_z = CC.Z_BOSS;
		m_visible = true;
		changeBossesStateTo(iBoss != 3?BS_FLY_ALONG_PATH:BS_FOLLOW_MK);
		MK2Midlet.game.pause(41+iBoss);
	}

	public void calBodyPositions () {
		if(m_speedX == 0 && m_speedY == 0) {
			return;
		}
		int i = 2;
		while (i <8*2) {
			aSpeedBuffer[i - 2] = aSpeedBuffer[i];
			aSpeedBuffer[i - 1] = aSpeedBuffer[i+1];
			i+=2;
		}
		aSpeedBuffer[8*2-2] = m_speedX;
		aSpeedBuffer[8*2-1] = m_speedY;

		for(i = 1; i<=8 ; i++) {
			// Segment i-1 gets minus the sum of the newest i speed pairs, so segment 0 holds only
			// the last speed and segment 7 holds all eight.
			int n1 = (8-i)<<1;
			int n2 = (i-1)<<1;
			aMultiBodyBoss[n2] = aMultiBodyBoss[n2 + 1] = 0;
			int j = n1;
			while(j <8*2) {
				aMultiBodyBoss[n2] -= aSpeedBuffer[j];
				aMultiBodyBoss[n2 + 1] -= aSpeedBuffer[j + 1];
				j+=2;
			}
		}
	}

	public void changeBossesStateTo(int iNewState) {
		if(iState != iNewState) {
			iState = iNewState;
			switch(iState) {
			case BS_FLY_ALONG_PATH:
				aVPath = Enemies.getVPath(0, iBossPath, iBoss+6);
				iCurVPoint = 0;
				// One frame in the past, so actAlongPath loads the first record on the next step.
				iActFrame = iFrameCount-1;
				break;
			case BS_FOLLOW_MK:
				// step increments iFrameCount before testing iFrameCount > iActFrame, so the first
				// chase leg is picked two steps later.
				iActFrame = iFrameCount+1;
				break;
			case BS_DYING:
				// A 35-frame countdown read by bombEffect: for most bosses, smoke while 26 to 34
				// frames remain, then blinking.
				iActFrame = iFrameCount+35;
				m_speedY=m_speedX=0;
				int iCount = MK2Game.cDyEnemy.numberOfChild();
				for(int i = 0; i<iCount; i++) {
					Control co = MK2Game.cDyEnemy.getChild(i);
					if(co.getZ() != CC.Z_BOSS) {
						((Enemies)co).changeBehaviorTo(6, 0);
					}
				}
				if(! seeIfHaveBosses()) {
					MK2Midlet.game.pause(46+iBoss);
				}
				break;
			}
		}
	}

	public void bombEffect() {
		// Frames left in the countdown; step increments iFrameCount first, so the first call after
		// entering dying sees 34.
		final int waitTime = iActFrame-iFrameCount;
		int iBossNum = iBoss<<2;
		int x1 = m_x + aBossDatas[iBossNum];
		int x2 = x1 + aBossDatas[iBossNum+2];
		int y1 = m_y + aBossDatas[iBossNum+1];
		int y2 = y1 + aBossDatas[iBossNum+3];
		if(iBoss == 4 && waitTime >= 27) {
			// waitTime 34 gives n = 14, the last segment, and 27 gives n = 0, so the smoke walks
			// from tail to head.
			int n = (waitTime-27)<<1;
			MK2Game.addSomke(m_x + aMultiBodyBoss[n]  + (WIDTH>>1), m_y + aMultiBodyBoss[n+1]  + (HEIGHT>>1), 0);
		}else if(waitTime > 25) {//smoke at random spots over the boss
			MK2Game.addSomke(Game.rand(x1, x2), Game.rand(y1, y2), 0);
		}else{
			//Blink
			m_visible = !m_visible;
		}
	}

	public void step(long delta) {
		iFrameCount ++;
		if(iState == BS_DYING && iFrameCount > iActFrame && iBoss == 4) {
			MK2Game.changeGameStateTo(9, 0);
			return;
		}
		super.step(delta);

		if(iBoss == 4) {
			calBodyPositions();
		}
		switch(iState) {
		case BS_FLY_ALONG_PATH:
			actAlongPath();
			break;
		case BS_FOLLOW_MK:
			if(iFrameCount > iActFrame) {
				int iChaseFrames = Game.rand(20, 40);
				iActFrame = iFrameCount+iChaseFrames;
				iIsMad = (m_x+(WIDTH >> 1))>Monkey.MK_X?0:1;
				changeAction(iIsMad, true);
				// Integer division spreads the distance over iChaseFrames, capped at 10; 300 over 20
				// gives 15, cut to 10.
				m_speedX = (Monkey.MK_X-(m_x+(WIDTH>>1)))/iChaseFrames;
				m_speedY = (Monkey.MK_Y-(m_y+(HEIGHT>>1)))/iChaseFrames;
				if(Game.abs(m_speedX) > CC.BOSS_MAXSPEED) {
					m_speedX = CC.BOSS_MAXSPEED*(m_speedX>0?1:-1);
				}
				if(Game.abs(m_speedY) > CC.BOSS_MAXSPEED) {
					m_speedY = CC.BOSS_MAXSPEED*(m_speedY>0?1:-1);
				}
			}
			break;
		case BS_DYING:
			if(iFrameCount > iActFrame) {
				if(iBoss != 4) {
					if(! seeIfHaveBosses()) {
						MK2Game.aBossTerminate[iBoss] = 1;
						MK2Game.bHasBoss = false;
					}
				} else { //The final boss keeps exploding
					iActFrame = iFrameCount+20;
				}
				m_y = Integer.MAX_VALUE;
				m_visible = false;
			}
			// Bomb effects
			bombEffect();
			return;
		}
		if(iHP<= 0) {
			changeBossesStateTo(BS_DYING);
		}
	}

	public void draw (Graphics g) {
		if(iBoss == 4) {
			for(int i = 0; i<8; i++) {
				int n1 = i<<1;
				imgSetBosses[iBoss].drawCell(g, 1, aMultiBodyBoss[n1], aMultiBodyBoss[n1+1]);
			}
		}
		super.draw(g);
	}

	/* This function is used to see if there is other bosses not
	 * terminated if we are near the end of one boss.	
	 */
	public boolean seeIfHaveBosses() {
		int i = 0;
		Control co;
		int iCount = MK2Game.cDyEnemy.numberOfChild();
		while (i < iCount) {
			co = MK2Game.cDyEnemy.getChild(i);
			i++;
			// The calling boss is counted too, but once its HP is at or below 0 it no longer keeps
			// this true.
			if(co.getZ() == CC.Z_BOSS && ((Bosses)co).iHP>0) {
				return true;
			}
		}
		return false;
	}

	public void actAlongPath () {
		int iActionDirect = 0;
		if(iFrameCount >= iActFrame){
			iActFrame = iFrameCount+aVPath[iCurVPoint];
			// Each path record is four ints: frames to hold, speed X, speed Y and an info word. In
			// the info word, bits 8-15 pick the action: below 100 sets it, with bit 24 as
			// direction; 100 just moves; above 100 adds smoke of type action-100. Bits 25 and up,
			// if nonzero, fire weapon value-1.
			int iInfoAction = aVPath[iCurVPoint+3] >> 8&0xFF;
			if(iInfoAction <100) {
				iActionDirect = aVPath[iCurVPoint+3] >>24&1;
				changeAction(iInfoAction, true);
			} else if(iInfoAction == 100) {//it is normal move, step 1
			} else {//add a smoke effect for boss
				MK2Game.addSomke(m_x, m_y, iInfoAction - 100);
			}
			m_speedX = aVPath[iCurVPoint+1];
			int iPathSpeedY = aVPath[iCurVPoint+2];
			m_speedY = (iPathSpeedY < 120?iPathSpeedY:Integer.MAX_VALUE);
			iInfoAction = aVPath[iCurVPoint+3] >>25;
			if(iInfoAction != 0) {//it has a bullet here, step 2
				int iWeapon = iInfoAction-1;
				int iBossNum = iBoss << 2;
				// For example, info 0x02000305 sets action 3 facing 0 and fires weapon 0 with
				// BULLETS[10] and BULLETS[11] from the direction-0 origin.
				iInfoAction = (aVPath[iCurVPoint+3] & 0xff) <<1;
				MK2Game.addWeapon(
					BULLETS[iInfoAction],
					BULLETS[iInfoAction + 1],
					/* X */								m_x + (iActionDirect == 0?aBossDatas[CC.BOSS_OFFSET+iBossNum]:aBossDatas[CC.BOSS_OFFSET+iBossNum+2]),
					/* Y */								m_y + (iActionDirect == 0?aBossDatas[CC.BOSS_OFFSET+iBossNum+1]:aBossDatas[CC.BOSS_OFFSET+iBossNum+3]),
					0,
					(iWeapon == 0?0:(iActionDirect == 0?1:2))
				);
			}
			iCurVPoint += 4;
			// After the last record the path restarts. Once HP is at most half the starting value
			// (40 of 80 for boss 0), the boss turns mad and switches to path iBossPath+1.
			if(iCurVPoint >= aVPath.length) {
				iCurVPoint = 0;
				if(iIsMad == 0) {
					if(iHP <= (aBossDatas[CC.BOSS_HP+iBoss] >> 1)) {
						iIsMad = 1;
						aVPath = Enemies.getVPath(0, iBossPath+1, iBoss+6);
					}
				}
			}
		}
	}
}
