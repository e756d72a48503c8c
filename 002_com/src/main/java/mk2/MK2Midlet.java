/*
 * Starts the game as a MIDlet and keeps its shared objects in static fields. The first startApp
 * stores the instance and the Display, then starts a thread on run. That thread creates MK2Game,
 * runs the AniLogo2004 animation on itself, makes the game current and hands control to game.run
 * with the CD screen size. openRecord reads the sound setting from the record store named "MK2",
 * creating the store with eight one-byte records when it is missing.
 */
package mk2;

import com.pellevel.logo.AniLogo2004;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

//#########################################
//#########################################
//#           Super class                 #
//#########################################
//#########################################
public class MK2Midlet extends MIDlet implements Runnable
{
	public static Display display;
	public static MK2Midlet app;
	public static MK2Game game = null;
	public static RecordStore rStore;
	public MK2Midlet()
	{

	}


//#########################################
//#########################################
//#              run(method)              #
//#########################################
//#########################################

	public void run(){
			if(game == null){
				game=new MK2Game();
				Config.setFullScreen(game);
				AniLogo2004 logo = new AniLogo2004();
				display.setCurrent(logo);    
				Config.setFullScreen(logo);
				logo.run();
				display.setCurrent(game);
				game.repaint();
				game.serviceRepaints();
				try {
					// Any exception from game.run is dropped, and the thread ends.
					game.run(display, CD.SCRWIDTH, CD.SCRHEIGHT);		// start the MIDlet
				} catch (Exception ex) {
				}                
			}
	}







//#########################################
//#########################################
//#          abstract method              #
//#########################################
//#########################################

	public void startApp(){
		// display is null only before the first start or after destroyApp, so a resume after
		// pauseApp starts no second thread.
		if(display==null){
			app=this;
			display=Display.getDisplay(this);
			new Thread(this).start();
		}
	}

	public void pauseApp(){
	}

	public void destroyApp(boolean unconditional){
		game = null;
		notifyDestroyed();
		app=null;
		display=null;
	}

	public static void quitApp(){
		// destroyApp clears app, so keep the reference
		MK2Midlet midlet = app;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
		app=null;
	}


//#########################################
//#########################################
//#              : )                      #
//#########################################
//#########################################

public static void openRecord()
	{
		try
		{
			rStore = RecordStore.openRecordStore("MK2", false);
			// Reads the first byte of record 8. A new store numbers its records from 1, so the
			// loop below makes records 1 to 8, and record 8 exists.
			MK2Game.ibSound = rStore.getRecord(8)[0];
		}
		catch (RecordStoreNotFoundException rnf)
		{
			closeData();
			try
			{
				byte[] b = new byte[1];
				// After the store is created, ibSound is not read and keeps its current value.
				rStore = RecordStore.openRecordStore("MK2", true);
				for (int i = 1; i <= 8; i++ )
				  rStore.addRecord(b, 0, b.length);
			}
			catch (RecordStoreException r) { }
		}
		catch (RecordStoreException r) { }
	}
	public static void closeData()
	{
		if (rStore != null)
		{
			try
			{
				rStore.closeRecordStore();
			}
			catch (RecordStoreException r) { }
			rStore = null;
		}
	}

	public static int  getAppPropertyInt(String strParam, int iDefault){
		int i = 0;
		try {
			// A missing property makes getAppProperty return null and parseInt throw, so iDefault
			// is returned; non-numeric text does the same.
			i = Integer.parseInt(app.getAppProperty(strParam));
		} catch(Exception ex) {
			i=iDefault;}
		return i;
	}

}
