/*
 * Moves a platform each step along a looping path of timed speeds read from PLATFORM_PATH, and
 * makes a PLAT_DIS platform blink and then vanish once iBeStandFrame is set.
 */
package mk2;

import com.pellevel.game.Senery;

//#########################################
//#########################################
//#           Platform                    #
//#########################################
//#########################################

public class Platform extends Senery
{
	public int	m_ID;
	public int	m_Type;
	public int m_speedX;
	public int m_speedY;

	public Platform(int ID)
	{
		this.m_ID = ID;
		// ID packs the type above bit 5 and the path row into the low 5 bits: ID 37 gives type 1,
		// which is PLAT_DIS, and row 5.
		m_Type = ID >> 5;
	}

	public void step(long passTime){
		int pathRow = this.m_ID & 31;
		iFrameCount++;
		//PLAT_COMMON, PLAT_DIS and PLAT_INJUR follow a path
		if(m_Type<CC.PLAT_WALL){

			// iActFrame starts at 0, so the first step loads the first (frames, xdif, ydif)
			// triple, and each speed holds for that many frames.
			if(iFrameCount>=iActFrame){
				//the time
				iActFrame = iFrameCount + PLATFORM_PATH[pathRow][iCurPoint];

				//speed
				m_speedX = PLATFORM_PATH[pathRow][iCurPoint+1];
				
				m_speedY = PLATFORM_PATH[pathRow][iCurPoint+2];
				iCurPoint += 3;

				if(iCurPoint >= PLATFORM_PATH[pathRow].length ){
					iCurPoint = 0;}
			}

		}

		this.move(m_speedX,m_speedY);

		if( m_Type == CC.PLAT_DIS && iBeStandFrame != 0 ){

			m_visible = (iFrameCount & 1) == 1 ;//每隔一个frame	
			if(iFrameCount > iBeStandFrame ) {	
				m_visible = false;
				iBeStandFrame = 0;
				// Once the platform vanishes, it is parked at the largest int coordinates.
				this.setPosition(Integer.MAX_VALUE, Integer.MAX_VALUE);
			}	 
		}
	}

	public int iCurPoint;
	public int iFrameCount;
	public int iActFrame;
	public int iBeStandFrame;
	//[(frames xdif ydif) frames xdif ydif ...]
	public static int[][] PLATFORM_PATH;

}
