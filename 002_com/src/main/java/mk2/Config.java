/*
 * Gathers the fixed settings and the sound playback of the game. Loading the class runs a static
 * block that builds one MIDI Player for each path in musics, sets its loop count from loopCounts
 * at the same index, and realizes and prefetches it. A track that fails to load leaves its slot in
 * players null. doCommand routes CMD_ codes to init, playMusic or stopMusic. Both play and stop do
 * nothing while MK2Game.ibSound is 0, a value that MK2Midlet.openRecord reads from the record
 * store.
 */
package mk2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//##############################################################################
//##############################################################################
//#                               Config 										
//##############################################################################
//##############################################################################
public class Config
{
//##########################################
//##########################################
//#          key defination              #
//##########################################
//##########################################

	public static final boolean isLargeScreen
		= true;
	public static final boolean isScrollScreen
		= false;

	public static final boolean isCommandScreen
		= false;

	public static final boolean isTouchScreen
		= false;
						
	public static final boolean isNoBackground = false;
	public static final boolean isReadLang = true;
	public static final boolean com_left1 = true;		
	public static final boolean com_left2 = true;	
	public static final boolean com_left3 = true;	
	public static final boolean b_left3 = true;	

	
	public Config(){
	}
	
	public static void setFullScreen(Canvas canvas) {
		// Full-screen mode follows isLargeScreen, which is true here.
		canvas.setFullScreenMode(isLargeScreen);
	}
	/*the left key in a menu*/
	public static void addCommand(int resMenu,int direct){
	}

	public static StringBuffer sbJumpDebug;
	
	
	//<the properties defination>
	public static final int[][] KEY_SCHEMAS= 
	{
		 {'4','6','2','8','5','1','3','7','9','*','#'},//[0]
		 {2,5,1,6,8,0,0,0,0,0,0,-7,-6},              //[1]
	};
	
	/**
	 * Built once when the class loads, as a small bold face of the system font.
	 */
	public static final Font font =Font.getFont(Font.FACE_SYSTEM,
										Font.STYLE_BOLD,
										Font.SIZE_SMALL);
	
		
//##########################################
//##########################################
//#          app tools define              #
//##########################################
//##########################################

	    public static final int  XY_TREES[] = new int[]
		                     	 {-10,-5,106,0,155,-10};

	    public static final int  XY_CLOUDS[] = new int[]
		                     			 {6,81,19,30,34,170,115,125,122,10};
		                     
	/**
	 * Indices here match loopCounts and players; the loader reads loopCounts[i] for each i, so
	 * loopCounts needs at least as many entries.
	 */
	public static final String[] musics = {
		"/res/0.mid",
		"/res/1.mid",
		"/res/2.mid",
		"/res/3.mid"
	};                               

	static final int m_OK = 1, m_Back =2, m_Pause = 3, m_Menu = 4;

	/**
	 * These share values with the group above (m_Conti and m_Back are both 2, m_Yes and m_Pause 3,
	 * m_No and m_Menu 4), so a code only has meaning within its own group.
	 */
	static final int	  m_Conti = 2, 
		m_Yes = 3,
		m_No = 4;
//##########################################
//##########################################
//#          media define                  #
//##########################################
//##########################################
		
//<muisc & samples>

	public static final int loopCounts[] =new int[]{1,1,1,1};
	/**
	 * Sized from musics at class load; a null slot means that track could not be loaded.
	 */
	public static final Player[] players = new Player[musics.length];//sound source	
	public static Player backgroundPlayer;
	
	static{
		// Each track has its own try, so an IOException or MediaException stops only that track
		// and the later tracks still load.
		int i=0;
		for(;i<musics.length;i++){
			if(musics[i]==null)
				continue;
			try {

				// The path starts with '/', so it is resolved from the root of the application's
				// resources rather than relative to a package.
				InputStream in =
						musics.getClass().getResourceAsStream(musics[i]);
				players[i] = Manager.createPlayer(in, "audio/midi"); 
				players[i].setLoopCount(loopCounts[i]);								
				// Realizing and prefetching here moves resource setup to class load, so a later
				// start in playMusic has less to do.
				players[i].realize();
				players[i].prefetch();
			} catch (IOException e) {
			} catch (MediaException e) {
			}
		}
		
	}
	
	
//##########################################
//##########################################
//#          Jzh static array       #
//##########################################
//##########################################

	public static void loadArray(){
	}
	 /**
	  * Always returns 0; CMD_COMMAND and unknown codes reach the default case and do nothing.
	  */
	 public static int doCommand(int command,int data,Object objData) {
		int result = 0;
		switch (command) {	
			case CC.CMD_INIT :
				init();
			break;
			case CC.CMD_PLAYMUSIC : playMusic(data); break;
			case CC.CMD_STOPMUSIC : stopMusic(data); break;
			default : break;		
		}
		
		return result;
	}
	
	public static void init() {
		
	}	
	
//##########################################
//##########################################
//#         sound player                    #
//##########################################
//##########################################

	
	public static final void playMusic(int musicType) {		
			// With ibSound 0 the call returns before any player is touched.
			if (MK2Game.ibSound == 0) return;
	try{	
				// Out-of-range types are ignored: with four tracks, for example, -1 or 4 returns
				// here.
				if(musicType<0 || musicType >= musics.length)
					return;		
				Player player = players[musicType];
				if (player == null) return;		
				player.stop();
				player.start();              
			} catch (MediaException e) {
			}
}
				   
	public static void stopMusic(int musicType)
	{
		// Stopping is skipped as well while ibSound is 0.
		if (MK2Game.ibSound == 0) return;	
		
				try {

				// a negative type stops every player
				if(musicType <0){
					for(int i=0;i<musics.length;i++){
						if(players[i]==null)
							continue;
						
						players[i].stop();
					}
					return;
				}
			
				// Negative types were handled above, so only indices past the end are left to
				// reject.
				if(musicType >= musics.length)
					return;
	
					Player player = players[musicType];
					if(player == null) return;			
					player.stop();			
				} catch (MediaException e) {
				}
	}
	
	/**
	 * Ignores its arguments and always returns 0.
	 */
	public static int handleEvent(int command,int Key,int Type, Object objData){
		int result = 0;
		return result;
	}

}
