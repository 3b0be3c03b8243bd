/*
 * Creates the main screen on the first startApp only, with scene 0, 37 images and 3 sound players;
 * the flag stops a resume after pause from starting a second screen and thread.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private boolean started = false;

    public final void startApp() {
        if (!started) {
            new MainScreen(this, (byte) 0, (short) 37, (short) 3).start();
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
