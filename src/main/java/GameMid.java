import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/*
 * The MIDlet the phone starts: it shows the one GameScreen and runs its thread.
 */
public final class GameMid extends MIDlet {

    public Display display;
    GameScreen screen;

    protected void startApp() throws MIDletStateChangeException {
        if (screen == null) {
            Ui.midlet = this;
            display = Display.getDisplay(this);
            screen = new GameScreen(this);
            display.setCurrent(screen);
            screen.startThread();
        } else {
            display.setCurrent(screen);
        }
    }

    // GameScreen.hideNotify pauses the game.
    protected void pauseApp() {
    }

    // The game loop calls this again once it has ended (GameScreen.quit): only the first call counts.
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (screen != null) {
            screen.exiting = true;
            screen = null;
            notifyDestroyed();
        }
    }
}
