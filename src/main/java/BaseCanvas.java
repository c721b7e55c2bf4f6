import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas the game draws on. The game draws into an off-screen buffer; `paint`
 * shows it with the soft-key labels over it. Keys are numbered as the game reads them: digit n is
 * n, the game actions LEFT, UP, RIGHT, DOWN and FIRE are 16 to 20, and the left and right soft
 * keys 21 and 22. Key events and the idle timer are queued and delivered by `deliverKeys` on the
 * thread that runs the frames, so the game never runs on two threads at once.
 */
public abstract class BaseCanvas
extends Canvas {
    public static int lineHeight;
    public static int textColor;
    public static int backgroundColor;
    public static int borderColor;
    public static int highlightColor;
    public static boolean configured;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean painting;
    private Image buffer;
    private Graphics bufferGraphics;
    private String leftSoftKey;
    private String rightSoftKey;
    private int marginX;
    private int marginY;
    /**
     * Key events not yet delivered: key number + 1 for a press, minus that for a release.
     */
    private int[] events = new int[32];
    private int eventCount;
    /**
     * Bit n is key n: `keysDown` are held, `keysPressed` were pressed since the last `readKeys`,
     * `keysRead` are what it returned, and `keysIgnored` changed the screen by their press and
     * stay unread until released.
     */
    private int keysDown;
    private int keysPressed;
    private int keysRead;
    private int keysIgnored;
    /**
     * When the idle timer presses `timerKey`, in `System.currentTimeMillis()` time; 0 is off.
     */
    private long timerDue;
    private int timerKey;

    public BaseCanvas() {
        this.setFullScreenMode(true);
    }

    public static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public abstract void handleKey(int eventType, int keyCode);

    public void setMargins(int x, int y) {
        this.marginX = x;
        this.marginY = y;
    }

    public Graphics getBufferGraphics() {
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setFont(font);
        }
        return this.bufferGraphics;
    }

    public void setSoftKeys(String left, String right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
        this.repaint();
    }

    /**
     * The screen changed: all of it is drawn again. A press not yet read changed it through
     * `handleKey`, so it is spent: the key stays unread until it is released.
     */
    public void invalidate() {
        this.keysIgnored |= this.keysPressed & this.keysDown;
        this.keysPressed = 0;
        this.repaint();
    }

    public int readKeys() {
        this.keysRead = (this.keysDown | this.keysPressed) & ~this.keysIgnored;
        this.keysPressed = 0;
        return this.keysRead;
    }

    public void startTimer(long delay, int key) {
        this.timerKey = key;
        this.timerDue = System.currentTimeMillis() + delay;
    }

    public void cancelTimer() {
        this.timerDue = 0;
    }

    /**
     * Called before each frame: hands the keys pressed and released since the last frame to
     * `handleKey` and `readKeys`, in order, and presses the timer's key once it is due. A press
     * of a key that is unread or was last read as down waits for a frame that reads it up, so
     * that the game sees every press begin.
     */
    public void deliverKeys() {
        while (true) {
            int event;
            synchronized (this) {
                if (this.eventCount == 0 || this.events[0] > 0 && ((this.keysPressed | this.keysRead) & (1 << (this.events[0] - 1))) != 0) {
                    break;
                }
                event = this.events[0];
                System.arraycopy(this.events, 1, this.events, 0, --this.eventCount);
            }
            int bit = 1 << (Math.abs(event) - 1);
            if (event > 0) {
                this.keysDown |= bit;
                this.keysPressed |= bit;
                this.handleKey(0, event - 1);
            } else {
                this.keysDown &= ~bit;
                this.keysIgnored &= ~bit;
            }
        }
        if (this.timerDue != 0 && System.currentTimeMillis() >= this.timerDue) {
            this.timerDue = 0;
            this.handleKey(0, this.timerKey);
        }
    }

    protected void keyPressed(int keyCode) {
        this.queueKey(keyCode, 1);
    }

    protected void keyReleased(int keyCode) {
        this.queueKey(keyCode, -1);
    }

    private synchronized void queueKey(int keyCode, int sign) {
        int key = -1;
        // -6 and -7 are the soft keys of MicroEmulator's default device.
        if (keyCode == -6) {
            key = 21;
        } else if (keyCode == -7) {
            key = 22;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            key = keyCode - Canvas.KEY_NUM0;
        } else {
            switch (this.getGameAction(keyCode)) {
                case Canvas.LEFT: key = 16; break;
                case Canvas.UP: key = 17; break;
                case Canvas.RIGHT: key = 18; break;
                case Canvas.DOWN: key = 19; break;
                case Canvas.FIRE: key = 20; break;
            }
        }
        if (key >= 0 && this.eventCount < this.events.length) {
            this.events[this.eventCount++] = sign * (key + 1);
        }
    }

    protected void paint(Graphics graphics) {
        if (this.buffer != null) {
            graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(font);
        this.drawSoftKey(graphics, this.leftSoftKey, this.marginX, Graphics.LEFT);
        this.drawSoftKey(graphics, this.rightSoftKey, this.getWidth() - this.marginX, Graphics.RIGHT);
    }

    private void drawSoftKey(Graphics graphics, String label, int x, int anchor) {
        if (label == null) {
            return;
        }
        int width = font.stringWidth(label) + 4;
        int left = anchor == Graphics.LEFT ? x : x - width;
        int top = this.getHeight() - this.marginY - lineHeight;
        graphics.setColor(backgroundColor);
        graphics.fillRect(left, top, width, lineHeight);
        graphics.setColor(borderColor);
        graphics.drawRect(left, top, width, lineHeight);
        graphics.setColor(textColor);
        graphics.drawString(label, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
    }
}
