/*
 * Fixes the build settings: debug bit flags, the chosen device and language, sound switches,
 * resource count, screen size, and the pixel positions and sizes used to lay out menus, help pages
 * and status panels. Every field is a static final primitive with a constant initializer, so other
 * classes get the values inlined at compile time, and changing one needs the classes that use it
 * rebuilt.
 */
package mk2;

/**
 * An interface with only constants; a class can implement it to use these names without the CD
 * prefix.
 */
public interface CD  // configuration definition
{
//##########################################
//##########################################
//#              Debug flags               #
//##########################################
//##########################################

	public static final int
		DBG_SYSOUT 		= 0x0001,
		DBG_NOLOGO		= 0x0002,
		DBG_ONHANDSET	= 0x0004,
		DBG_ASSERTON	= 0x0008;
		
	/**
	 * Each flag is a single bit, and this group starts at 0x0400 so it never overlaps the lower
	 * flags 0x0001 to 0x0008. Flags can be combined with | into a mask such as DEBUG, which is 0
	 * here, so no flag is set.
	 */
	public static final int
		//jump to a level
		DBG_JUMPLEVEL	= 0x0400,   	
		//cheat on		  
		DBG_CHEATON		= 0x0800,	
		//start save	  
		DBG_SAVE		= 0x1000;	
			

//##########################################
//##########################################
//#           Generate options             #
//##########################################
//##########################################

 	public static final int DEBUG = 0;
	public static final boolean ISRELEASED     = true;
	/**
	 * Takes its value from CC's device IDs, so it is one of the values -1 to 5 set there.
	 */
	public static final int		DEVICEID	   = CC.DEV_NOKIA7610;
	
	
	public static final boolean bSOUNDSUPPORT = false,
								bBACKGROUDMUSIC = false;
	public static final int BACKGROUNDMUSIC = 0;

	public static final boolean bHas92KLimit = true,
								bHasHugeMemeory = true;		
	public static final int 	iResCount = 14;
	
	/**
	 * MK2Midlet passes these to game.run as the screen size, 240 by 320.
	 */
	public static final int SCRWIDTH = 240,
							SCRHEIGHT = 320;
//##########################################
//##########################################
//#       Game parameters                  #
//##########################################
//##########################################

	public static final int 
		
		ENEMY_TRIGGER_DISTANCE  = 20,
		MAX_HP_MP_LENGTH     =85;
	
	
//##########################################
//##########################################
//#          image               	 #
//##########################################
//##########################################

	public static final int 
			X_imgGUI2	=139,
			X_imgGUI3	=141,
			
			LOGO_INDEX  =0,
			MENU_BACKGRO = 8,
			MENU_STORE = 15,
			
			X_LOADIMG		= 107,
			Y_LOADIMG		= 139,
			//y _LOADING_text
			Y_LOADINGTEXT	=168,
			INTERVAL_MENU_TEXT = 18,
			Y_imgCover = 14,
			//y menu_text,NOTEBOOK
			Y_MENU_TEXT		=70,
			X_MENU_NOTEBOOK = 82,
			Y_MENU_NOTEBOOK = 65,
			W_MENU_NOTEBOOK = 75,
			H_MENU_NOTEBOOK = 100,
			X_FINISH_TEXT = 97,
			W_LEVEL_NAME_RECT = 87,
		 //setting the finish notebook	
			X_FINISH_RECT	=91,
			W_FINISH_RECT	=146,
		//setting the MINIMAP NOTEBOOK	
			W_MINIMAP_RECT	=235,
			H_MINIMAP_RECT	=291,
		//setting the icons NOTEBOOK
			W_ICONS_RECT	=43,
			H_ICONS_RECT	=315,
		//setting the describle	
			X_DESCRIBLE_RECT = 47,
			W_DESCRIBLE_RECT = 190,
			H_DESCRIBLE_RECT = 235,
			H_PROPERTY_RECT	 = 78,
			W_DESCRIBLE_TEXT = 182,
			
			INTERVAL_ICONS = 38,
			X_ICONS	 = 11,
			Y_ICONS  = 15,
			X_DESCRIBLE_TEXT = 59,
			Y_DESCRIBLE_TEXT = 95,
			X_imgHead = 53,
			Y_imgHead = 6,
			X_HP_TEXT = 83,
			Y_LEVEL_TEXT=7,
			Y_HP_TEXT=21,
			Y_MP_TEXT=35,
			Y_AP_TEXT=49,
			Y_DP_TEXT=63,
			
			W_HELP_TEXT = 194,
		RIM_HELP		=20,
		W_HELP_AREA		=200,
		H_HELP_AREA		=280,
		W_BACK_RECT		=50,
		H_BACK_RECT		=22,
		Y_BACK_RECT		=295,
		XY_HELPTEXT_START=25,
		LINE_COUNT = 15,
		_LINE_COUNT	= 11,
		X_PAGEINFO_RECT = 190,
		Y_PAGE_INFO		= 298,
		X_BACK_CENTER 	= 25,
		X_PAGEINFO_CENTER= 215,	
		Y_HINT_RECT= 35,
		Y_HINT_TEXT= 40;		

	public static final int STORY=0;
	
	/**
	 * 0 equals CC.LAN_CHINESE.
	 */
	public static final int LANGUAGE = 0;
	
	
}
