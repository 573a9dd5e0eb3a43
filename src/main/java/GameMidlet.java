/*
 * The MIDlet that starts the game: it creates the one Game canvas, makes it current and starts
 * its thread. The statics are the handles the game reads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    static GameMidlet instance;
    // this MIDlet, the Game canvas and the Display
    static Object midlet;
    static Object canvas;
    static Object iconData;

    public GameMidlet() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        if (canvas == null) {
            // first start: create the game and run its loop
            Game game = new Game();
            canvas = game;
            iconData = Display.getDisplay(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent((Displayable) canvas);
        }
    }

    // pausing is driven by the canvas's hideNotify and showNotify
    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        MathUtil.stopAllSounds();
        notifyDestroyed();
    }
}
