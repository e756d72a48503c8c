package quaretia;

import com.pellevel.game.GameCore;
import com.pellevel.logo.LogoScreen;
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

    /**
     * Setup runs only on the first start, because display stays set after a resume from pauseApp.
     */
    protected final void startApp() {
        if (display == null) {
            instance = this;
            display = Display.getDisplay(this);
            LogoScreen logo = new LogoScreen();
            display.setCurrent(logo);
            // The logo runs on the calling thread before the game thread starts.
            logo.run();
            new Thread(this).start();
        }
    }

    public final void run() {
        if (game == null) {
            game = new LegendGame();
            try {
                ((GameCore)game).start(display, 176, 208);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
