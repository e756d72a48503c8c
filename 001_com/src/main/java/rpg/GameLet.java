/*
 * Starts the application on its first startApp by saving the instance and display and running
 * itself on a new thread. That thread shows the splash screen to the end, loads menu images and
 * resources, and builds the ScreenPainter and the entries table. It then stays inside runLoop
 * until shutdown sets stopped.
 */
package rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.pellevel.logo.SplashScreen;

public class GameLet extends MIDlet
    implements Runnable
{
    public static String[] entries;

    static ScreenPainter game;
    
    public static Display display;

    static GameLet instance;



    private static void startThread()
    {
        new Thread(instance).start();
    }

    public final void destroyApp(boolean flag)
    {
        // The downloaded episode (game_0, game_1) is removed every time the application is
        // destroyed; the save slots stay.
        GameLoader.deleteSaves();
        game = null;
    }

    public final void pauseApp() {}

    public static void shutdown()
    {
        // game must already exist, so this is only valid once run has created it.
        game.stopped = true;
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public final void run()
    {
        if (game == null)
        {
            SplashScreen ss = new SplashScreen();
            display.setCurrent(ss);
            ss.run();
            GameController.loadMenuImages();
            GameController.loadResources();
            game = new ScreenPainter();
            try
            {
                entries = GameLoader.parseStrings(GameLoader.loadPackedResource("dc.bin", "m.bin"));
                // setFps turns a rate of 7000 into a frame delay of 142.
                game.setFps(7000);
                game.runLoop(display, 128, 128);
            }
            catch (Exception e) { }
        }
    }

    public final void startApp()
    {
        if (display == null)
        {
            instance = this;
            display = Display.getDisplay(this);
            startThread();
        }
    }
}
