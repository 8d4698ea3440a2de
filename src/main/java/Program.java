import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. It shows the game screen full-screen and starts its loop, and passes the
 * MIDlet's pause and resume on to it. The game ends the application itself when the player
 * confirms Exit (GameBase.saveSetup).
 */
public class Program extends MIDlet {

    static final String title = "Program";

    /**
     * The application's MIDlet-Version property.
     */
    static String version;

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            version = getAppProperty("MIDlet-Version");
            GameBase.midlet = this;
            screen = new GameScreen();
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        } else {
            screen.onResume();
        }
    }

    protected void pauseApp() {
        screen.onPause();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }
}
