/*
 * Collects the game's integer codes in one place: button IDs, prompt string indices, game states,
 * draw layers, MK_ state codes, enemy types and behaviours, indices into a per-enemy property
 * array, boss and platform values, device and language IDs, and the command codes that
 * Config.doCommand switches on. The only code is ASSERT, which reports a failed check without
 * stopping the program. Prompt indices run up to PRMT_COUNT 56, one past the highest named index,
 * PRMT_DPOWER 55. The PROPERTY_ indices run 0 to 13, which fits inside PROPERTY_LENGTH 14.
 */
package mk2;

/**
 * Every member is static, so the class is used through its name and never needs an instance.
 */
public class CC // code constants
{
    /**
     * A false expression does not stop the caller: getException throws, the catch prints the stack
     * trace and ASSERT returns normally, so code after a failed check still runs.
     */
    public final static void ASSERT(boolean EXPRESSION){
        if(!EXPRESSION){
            try{
                // Throwing from a separate method makes the printed trace start inside
                // getException and pass through ASSERT to the caller, which shows where the failed
                // check sits.
                getException();
            }catch(Exception E){
                E.printStackTrace();}
        }
    }
    //used in ASSERT method
    private final static void getException()throws Exception{
        // Never returns normally; its only use is to give ASSERT an exception to catch.
        throw new Exception("assert fail");
    }
//##########################################
//##########################################
//#          button constants              #
//##########################################
//##########################################

	public static final int OK	= 101,
							CANCEL = 102,
							MENU = 103,
							MINIMAP	= 104,
							TRANSFORM = 105,
							TRANSUP = 106,
							TRANSDOWN = 107,
							LEFTJUMP = 108,
							RIGHTJUMP = 109;
//##########################################
//##########################################
//#           prompt constants             #
//##########################################
//##########################################

	public static final int   
		PRMT_CONTINUE = 0	,
		PRMT_NEWGAME = 1	,
		PRMT_SOUND = 2		,
		PRMT_HELP = 3		,
		PRMT_ABOUT = 4		,
		PRMT_EXIT = 5		,
		
		PRMT_ON = 6			,
		PRMT_OFF = 7		,
		PRMT_PAUSE = 8		,
		PRMT_CONTI = 9		,
		PRMT_MAINMENU = 10	,
		PRMT_HINT7=11,
		PRMT_OK = 12		,
		
		PRMT_HINT0 = 13,
		PRMT_HINT1 = 14,
		PRMT_HINT2 = 15,
		PRMT_HINT3 = 16,
		PRMT_HINT4 = 17,
		PRMT_HINT5 = 18,
		
		PRMT_S=19,
		PRMT_B=20,
		
		PRMT_LEVEL_NAME0 = 21,
		PRMT_LEVEL_NAME1 = 22,
		PRMT_LEVEL_NAME2 = 23,
		PRMT_LEVEL_NAME3 = 24,
		PRMT_LEVEL_NAME4 = 25,
		PRMT_LEVEL_NAME5 = 26,
		//the enemy description
		PRMT_E_DESCRIBLE0 = 27,
		PRMT_E_DESCRIBLE1 = 28,
		PRMT_E_DESCRIBLE2 = 29,
		PRMT_E_DESCRIBLE3 = 30,
		PRMT_E_DESCRIBLE4 = 31,
		PRMT_E_DESCRIBLE5 = 32,
		//end of one level
		PRMT_COMPLETE = 33,
		//the Loading string
		PRMT_LOADING = 34,
		
		//Property string
		PRMT_HP 	= 35,
		PRMT_MP 	= 36,
		
		//prompt for help
		PRMT_HELP_TEXT = 37,
		PRMT_BACK      = 38,
		
		//prompt for Game over
		PRMT_GAMEOVER = 39,
		
		//prompt for "否"
		PRMT_NO = 40,
		
		PRMT_DIALOG1 = 41,
		PRMT_DIALOG6 = 46,
	
		//Game display
		PRMT_CREDIT = 51,
		PRMT_TOBECONTINUE = 52,
		
		PRMT_LEVEL	=53,		
		PRMT_APOWER=54	,
		PRMT_DPOWER=55,	
		
		PRMT_COUNT	= 56	;
//##########################################
//##########################################
//#         game state constants           #
//##########################################
//##########################################

	public static final int 
		GAME_MENU = 1,
		GAME_RUNNING = 2,
		
		GAME_HELP = 3,
		GAME_MAPLOADING = 4, 
		GAME_MINIMAP  =5,  
		
		GAME_TRANSFORMSETUP = 6,
		GAME_LOADING = 7,
		GAME_CREDIT  = 8,
		GAME_GAMEOVER = 9;
	
	
//##########################################
//##########################################
//#       draw world      constants         #
//##########################################
//##########################################

	public static final int 
		Z_FGROUND  = 10,
		Z_MONKEY	= 20,
		Z_ENEMY		= 40,
		Z_PLATFORM  = 60,
		Z_WORLD  	= 80,
		
		Z_BGOUND  = 100,
		Z_BOSS		= 500;
	
	
//##########################################
//##########################################
//#       MK constants                  #
//##########################################
//##########################################

	public static final int
		MK_WALK		   = 1,
		MK_ASCEND	   = 2,
		MK_DESCEND     = 3,
		MK_STAND       = 4,
		MK_STRICK      = 5,
		MK_TRANSFORMING= 6,
		MK_INJURED     = 7,
		MK_DEAD	       = 8,
		MK_FLYING	   = 9,
		GRAVITY	 	= 4;	

//##########################################
//##########################################
//#       enemy  type     #
//##########################################
//##########################################

	public static final int MONKEY=0,WORM=1,SAMSON=2,JUMPER=3,DRAGON=4,GHOST=5 ;

//##########################################
//##########################################
//#       enemy behaviour                    #
//##########################################
//##########################################

public static final int BEHAVIOR_VPATH	    			=0, 
						BEHAVIOR_ATTACK     			=1, 
						BEHAVIOR_CHASE   				=2, 
                        BEHAVIOR_NORMAL   				=3, 
						BEHAVIOR_IDLE   				=4, 
						
						BEHAVIOR_BEATTACKED				=5,
						BEHAVIOR_DEAD					=6;

//##########################################
//##########################################
//#       PropertyID                  #
//##########################################
//##########################################
	
		
	public static final int 
						PROPERTY_LENGTH					=14,
				
						PROPERTY_DEADABLE        		=0,
						PROPERTY_COLLIDETYPE        	=1,
						PROPERTY_COLLIDE_TER = 2,
//--------------------------------------------------------------	
						PROPERTY_PRESENT_ID         	=3,
//--------------------------------------------------------------
						PROPERTY_ATTACK_POWER			=4,
						PROPERTY_HP						=5,
//-------------------------------------------------------------						

						PROPERTY_ATT_DISTANCE			=6,
						PROPERTY_ATT_PATHID				=7,
						PROPERTY_WEAPON					=8,
						PROPERTY_WEAPON_OFFX            =9,
						PROPERTY_WEAPON_OFFY            =10,
//-------------------------------------------------------------
						
						PROPERTY_CHS_DISTANCE			=11,
						PROPERTY_CHS_ACTION				=12,
//-------------------------------------------------------------
						PROPERTY_WALL_ACTION = 13;
	


	
	/**
	 * Values 1 to 7; DEAD here is 5, while MK_DEAD is 8 and BEHAVIOR_DEAD is 6, so these groups
	 * cannot stand in for each other.
	 */
	public static final int DRAWBACK=1,SHOOT=2,OUTSIDE=3,RASHDOWN=4,
							DEAD=5,BOSSPATH=6,BOSSCHASE=7;

	/**
	 * wOuter and hOuter each exceed wInner and hInner by 40. PLAT_COMMON to PLAT_WALL are the
	 * platform types that Platform takes from ID >> 5, and types below PLAT_WALL follow a path.
	 */
	public static final int 
			BOSS_OFFSET=20,
			BOSS_HP = 40,
			BOSS_MD=44,
			BOSS_MAXSPEED = 10,
			
			RATIO=10,
			wInner=290,
			hInner=370,

			wOuter=330,
			hOuter=410,		
			
			H_PLATFORM=10,
			
			W_H_ITEMS=12,
			PLAT_COMMON=0,
			PLAT_DIS=1,
			PLAT_INJUR=2,
			PLAT_WALL=3;
	
	/**
	 * 0x555555 is an RGB value with equal red, green and blue parts, a mid gray.
	 */
	public static final int
		COLOR_NOTEBOOK = 0x555555,
		TILEWIDTH = 16;
	


//boss3
	public static final int Y_BOSS3=96,
							LEN_BOSS3=8;	
	
	/**
	 * CD.DEVICEID picks one of these; the emulator value is -1, which keeps it apart from the
	 * device values 0 to 5.
	 */
	public static final int DEV_SUN_EMULATOR=-1,DEV_NOKIA=0,DEV_NOKIAS40=1,DEV_NOKIAS60=2,DEV_NOKIA7650=3,DEV_NOKIA3650=4,DEV_NOKIA7610=5;
	
	/**
	 * CD.LANGUAGE is 0, which matches LAN_CHINESE.
	 */
	public static final int LAN_CHINESE=0,LAN_ENGLISH=1;
	
	/**
	 * Config.doCommand runs init for CMD_INIT and passes its data argument as the track index for
	 * CMD_PLAYMUSIC and CMD_STOPMUSIC; CMD_COMMAND has no case there and does nothing.
	 */
	public static final int CMD_INIT=0,CMD_COMMAND=1,CMD_PLAYMUSIC=2,CMD_STOPMUSIC=3;
	
}
