import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game as the phone does, sends the phone's key codes and reads and sets
 * CurlingGame's fields.
 */
class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int SELECT = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /** Starts the game on an empty record store and waits for the title. */
    static void start() {
        if (MIDletBridge.getMicroEmulator() != null) {
            try {
                MIDletBridge.getRecordStoreManager().deleteRecordStore("curling_high");
            } catch (Exception exception) {
                // none saved yet
            }
        }
        restart();
    }

    /** Starts MicroEmulator with the MIDlet, or starts the MIDlet anew, and waits for its title. */
    static void restart() {
        Object oldImages = MIDletBridge.getMicroEmulator() == null ? null : get("images");
        if (oldImages == null) {
            Headless.main(new String[] {"--appclassloader", "system", "CLG"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> get("images") != oldImages && (Integer) get("loadProgress") == 50 && state() == -10);
        // A phone starts the MIDlet in a new VM; here the last run's menu cursor would stay.
        set("menuIndex", 0);
    }

    /** From the title into the first throw of a match, at state 350. */
    static void enterMatch(boolean twoPlayers) {
        press(SELECT);
        waitState(0);
        if (twoPlayers) {
            press(DOWN);
        }
        press(SELECT);
        waitState(100);
        press(SELECT);
        if (twoPlayers) {
            waitFor(() -> ints("scratch")[0] == 1);
            press(SELECT);
        }
        waitState(200);
        press(SELECT);
        waitState(350);
    }

    /** Pauses the match and sets the state that Continue goes back to; the caller stages the rest. */
    static void pauseInto(int savedState) {
        press(LEFT_SOFT);
        waitState(590);
        set("savedState", savedState);
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Pauses the match, sets its three ends' scores, side 0's then side 1's, and confirms the end table. */
    static void finishMatch(int... ends) {
        pauseInto(750);
        set("endIndex", 3);
        System.arraycopy(ends, 0, ints("scores"), 2, 6);
        press(LEFT_SOFT);
        waitState(750);
        press(SELECT);
    }

    static void press(int keyCode) {
        access().keyPressed(keyCode);
        access().keyReleased(keyCode);
    }

    static void hold(int keyCode) {
        access().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        access().keyReleased(keyCode);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + state());
            }
            sleep(5);
        }
    }

    static void waitState(int state) {
        waitFor(() -> state() == state);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception);
        }
    }

    static Object get(String name) {
        try {
            Field field = CurlingGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = CurlingGame.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static boolean[] flags() {
        return (boolean[]) get("flags");
    }
}
