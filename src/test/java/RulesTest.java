/*
 * Checks single rules by staging CurlingGame's static fields directly. The slide helper pauses a
 * two-player match and replaces two stones' places and speeds, so that a collision, stones leaving
 * the sheet or sweeping can be watched from state 550 until play stops at 600. Other tests drive
 * round results through Phone.finishMatch, whose six scores go end by end, side 0 then side 1, and
 * time the idle timer against a key press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: stones, the tournament's rounds and the keys' timing. */
public class RulesTest {
    @Before
    public void startGame() {
        Phone.start();
    }

    /** Pauses a two-player match and sets up stones 0 and 1 sliding, 1 the one just thrown. */
    private static void slide(int x0, int y0, int speed0, int spin0, int x1, int y1, int speed1) {
        Phone.enterMatch(true);
        Phone.pauseInto(550);
        int[] x = Phone.ints("stoneX");
        int[] y = Phone.ints("stoneY");
        int[] speed = Phone.ints("stoneSpeed");
        x[0] = x0;
        y[0] = y0;
        speed[0] = speed0;
        Phone.ints("stoneSpin")[0] = spin0;
        x[1] = x1;
        y[1] = y1;
        speed[1] = speed1;
        Phone.flags()[11] = true;
        Phone.set("stoneCount", 2);
        // 14 frames between handle turns, as a throw without curl sets it.
        Phone.ints("powerMeter")[3] = 14;
        // The left soft key resumes play at 550 with the staged stones.
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void collisionPushesTheStruckStoneOnAndAwayFromTheStriker() {
        // Stone 1 comes from below and to the right of the resting stone 0, so the hit must move
        // stone 0 to a smaller y and a smaller x while it stays in play.
        slide(410, 1000, 0, 0, 470, 1160, 20);
        Phone.waitState(600);
        assertTrue(Phone.ints("stoneY")[0] < 1000);
        assertTrue(Phone.ints("stoneX")[0] < 410);
        assertTrue(Phone.flags()[10]);
    }

    @Test
    public void stonesLeavingTheSheetAreRemovedAndTheThrownOneIsOut() {
        // Stone 0 drifts off the left edge; the thrown stone runs past the back line.
        slide(70, 1000, 10, -6, 410, 300, 30);
        Phone.waitState(600);
        assertFalse(Phone.flags()[10]);
        assertFalse(Phone.flags()[11]);
        assertEquals(1, Phone.get("resultCode"));
    }

    @Test
    public void heldKeysSweepAndSteerTheSlidingStone() {
        slide(410, 3000, 0, 0, 410, 2000, 30);
        int[] x = Phone.ints("stoneX");
        Phone.hold(Phone.UP);
        // Holding UP must raise stone 1's sweep counter, and holding RIGHT must then steer it from
        // x 410 to at least 418.
        Phone.waitFor(() -> Phone.ints("sweepCounters")[1] >= 10);
        Phone.release(Phone.UP);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor(() -> x[1] >= 418);
        Phone.release(Phone.RIGHT);
        Phone.waitState(600);
    }

    @Test
    public void lostRoundIsRetriedWithItsMarginUndoneAndSixWonRoundsMakeTheChampion() {
        Phone.enterMatch(false);
        int[] scores = Phone.ints("scores");
        // Ends 0-2, 1-0 and 0-1 give 1 to 3, so scores[8] reads -2 until the retry at 950 sets it
        // back to 0 and round 1 is played again.
        Phone.finishMatch(0, 2, 1, 0, 0, 1);
        Phone.waitState(800);
        assertEquals(-2, scores[8]);
        Phone.press(Phone.SELECT);
        Phone.waitState(950);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        assertEquals(0, scores[8]);
        assertEquals(1, Phone.get("roundNumber"));

        // A level margin with two ends won advances too.
        Phone.press(Phone.SELECT);
        Phone.waitState(350);
        // Ends 1-0, 1-0 and 0-2 leave the sides level at 2, but side 0 has won two ends to one.
        Phone.finishMatch(1, 0, 1, 0, 0, 2);
        Phone.waitState(800);
        Phone.press(Phone.SELECT);
        Phone.waitState(900);
        // With the round raised to 6 this win must lead to state 999 instead of the next round.
        Phone.set("roundNumber", 6);
        Phone.press(Phone.SELECT);
        Phone.waitState(999);
        assertEquals(1, Phone.get("maxRound"));
        Phone.press(Phone.SELECT);
        Phone.waitState(-10);
    }

    @Test
    public void idleTimerConfirmsByItselfAndOtherKeysPutItOff() {
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.press(Phone.SELECT);
        Phone.waitState(100);
        Phone.sleep(2000);
        Phone.press(Phone.RIGHT);
        long pressed = System.currentTimeMillis();
        Phone.waitState(200);
        // RIGHT puts the idle timer off: the 2 s already waited do not count, and state 200 is
        // reached no sooner than 4.9 s after that press.
        assertTrue(System.currentTimeMillis() - pressed >= 4900);
    }
}
