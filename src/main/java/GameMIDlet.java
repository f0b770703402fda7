/*
 * Runs the app's lifecycle: the first startApp creates one PlayScreen, and each start launches its
 * frame thread and shows it. pauseApp stops that thread, and destroyApp or exitApp ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point — manages PlayScreen lifecycle
public class GameMIDlet extends MIDlet {

    public Display display = null;
    private PlayScreen game = null;

    protected void destroyApp(boolean unconditional) {
        exitApp();
    }

    public final void exitApp() {
        notifyDestroyed();
    }

    protected void pauseApp() {
        game.stopThread();
    }

    protected void startApp() {
        display = Display.getDisplay(this);
        try {
            if (game == null)
                game = new PlayScreen(this);
            game.startThread();
            display.setCurrent(game);
        } catch (Exception e) {
        }
    }
}
