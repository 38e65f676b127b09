/*
 * MIDlet entry point: the constructor reads the gamelet-Language property, defaulting to en, and
 * startApp shows a new GameView.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class game extends MIDlet {
    public boolean restarting = false;
    private GameView canvas;

    public static String language = null;

    public game() {
        String lang = getAppProperty("gamelet-Language");
        if(lang == null)
            lang = "en";
        language = lang;
    }
    public void startApp() {
        canvas = new GameView(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {}
    /**
     * With restarting set, the old canvas is dropped and a fresh GameView replaces it; otherwise
     * the MIDlet ends.
     */
    public void quit() {
        if(!restarting) {
            destroyApp(false);
            notifyDestroyed();
        } else {
            canvas = null;
            for(int i=0;i<100;++i)
                System.gc();
            canvas = new GameView(this);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }
}
