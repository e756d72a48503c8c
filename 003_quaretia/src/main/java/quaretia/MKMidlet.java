/*
 * Application entry point: the first startApp shows an AniLogo2004 screen and runs it on the
 * calling thread. It then starts a thread that builds the single LegendGame and runs it on the
 * display at 176 by 208.
 */
package quaretia;

import com.pellevel.logo.AniLogo2004;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MKMidlet extends MIDlet implements Runnable {
    public static MKMidlet instance = null;
    public static Display display = null;
    public static LegendGame game = null;

    public MKMidlet() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        // display doubles as a first-start flag, so a later startApp after a pause does nothing.
        if (display == null) {
            instance = this;
            display = Display.getDisplay(this);
            AniLogo2004 logo = new AniLogo2004();
            display.setCurrent(logo);
            logo.run();
            new Thread(this).start();
        }
    }

    public final void run() {
        if (game == null) {
            game = new LegendGame();
            try {
                // Any exception thrown by the game is printed, and the thread then ends.
                game.run(display, 176, 208);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
