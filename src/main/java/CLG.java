import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the text table, shows the game, loads its resources with the loading bar
 * showing, then runs one frame every 50 ms, twenty a second, until the game exits or the phone
 * ends the MIDlet.
 */
public class CLG
extends MIDlet
implements Runnable {
    public static TextTable texts;
    private static CLG instance;
    public boolean soundEnabled = true;
    private CurlingGame game;
    private boolean running;
    private boolean exiting;

    public CLG() {
        CLG.instance = this;
    }

    public static CLG getInstance() {
        return instance;
    }

    protected void startApp() {
        if (this.game != null) {
            return;
        }
        CLG.texts = new TextTable("/texts.txt");
        this.game = new CurlingGame();
        Display.getDisplay(this).setCurrent(this.game);
        this.running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
    }

    public void run() {
        this.game.loadResources();
        while (this.running && !this.exiting) {
            long start = System.currentTimeMillis();
            this.game.deliverKeys();
            this.game.updateGame(0);
            long rest = 50 - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException exception) {
                }
            }
        }
        if (this.exiting) {
            this.notifyDestroyed();
        }
    }

    public void vibrate(int ms) {
        Display.getDisplay(this).vibrate(ms);
    }

    /**
     * Ends the MIDlet once the frame that asked for it is over; ended sooner, the frame would wait
     * for a repaint that no longer comes.
     */
    public void exit() {
        this.exiting = true;
    }
}
