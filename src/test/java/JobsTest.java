/*
 * Drives the game end to end through MicroEmulator. Each test starts the MIDlet, sends key codes
 * through Phone as a handset would, and waits on CurlingGame's state and other static fields,
 * which are read by reflection. Tests that need a later stage pause the match with
 * Phone.pauseInto, stage stones, scores or counters directly, then resume with the left soft key.
 * Phone.finishMatch takes six scores end by end, side 0's then side 1's, so that 2, 0, 0, 1, 1, 0
 * reads as ends 2-0, 0-1 and 1-0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each through the MIDlet as the phone starts it and its keys. */
public class JobsTest {
    /**
     * Each test begins at the title with no saved high score or tournament, because Phone.start
     * deletes the record store before starting the MIDlet.
     */
    @Before
    public void startGame() {
        Phone.start();
    }

    @Test
    public void startLoadsTheImagesWithTheBarAndShowsTheTitle() {
        Image[] images = (Image[]) Phone.get("images");
        for (int i = 0; i <= 9; ++i) {
            assertNotNull("image " + i, images[i]);
        }
        // Progress equal to the total, 50 of 50, shows the bar reached its end before the title
        // state was reached.
        assertEquals(50, Phone.get("loadProgress"));
        assertEquals(50, Phone.get("loadTotal"));
    }

    @Test
    public void titleOkOpensTheMainMenuAndStopsThereAndRightSoftKeyQuits() {
        // OK held a moment, as a person presses it, acts on the title alone.
        Phone.hold(Phone.SELECT);
        Phone.waitState(0);
        Phone.sleep(300);
        Phone.release(Phone.SELECT);
        // After the release and a further pause the state must still be 0, so the held OK, having
        // opened the menu, is not read there as a second press.
        Phone.sleep(300);
        assertEquals(0, Phone.state());
        // The right soft key on the main menu goes back to the title, state -10, and the left soft
        // key on the title opens the menu again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(-10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(-10);
        Phone.press(Phone.RIGHT_SOFT);
        // CLG.exit only sets a flag and the frame loop then calls notifyDestroyed, so the test
        // waits until MicroEmulator no longer has a CLG as its current MIDlet.
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CLG));
        assertEquals(-100, Phone.state());
    }

    @Test
    public void mainMenuMovesAndTakesTheTournamentLoadingTheGameImages() {
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> (Integer) Phone.get("menuIndex") == 1);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> (Integer) Phone.get("menuIndex") == 0);
        Phone.press(Phone.SELECT);
        Phone.waitState(100);
        assertFalse(Phone.flags()[8]);
        // Choosing the tournament loads more images, image 71 among them, and moves the progress
        // count from 50 to 62.
        assertNotNull(((Image[]) Phone.get("images"))[71]);
        assertEquals(62, Phone.get("loadProgress"));
    }

    @Test
    public void resumePromptContinuesTheSavedTournament() {
        // These fields hold a saved tournament, round 3 with score 5, so OK on the main menu leads
        // to the prompt at state 10 before character select.
        Phone.set("maxRound", 3);
        Phone.set("savedScore", 5);
        int[] saved = Phone.ints("savedSequence");
        for (int i = 0; i < 7; ++i) {
            // (i + 2) % 7 gives 2, 3, 4, 5, 6, 0, 1, so the resumed roll must start with 2 and
            // have 4 third.
            saved[i] = (i + 2) % 7;
        }
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.press(Phone.SELECT);
        Phone.waitState(10);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        assertEquals(3, Phone.get("roundNumber"));
        assertEquals(5, Phone.ints("scores")[8]);
        assertEquals(2, Phone.ints("rollSequence")[0]);
        assertEquals(4, Phone.ints("rollSequence")[2]);
    }

    @Test
    public void characterSelectDrawsDistinctOpponentsAndRefusesTheFirstPlayersPick() {
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.press(Phone.SELECT);
        Phone.waitState(100);
        // RIGHT moves the cursor to cell 1, which must become the first entry of the roll.
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> (Integer) Phone.get("menuIndex") == 1);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        int[] roll = Phone.ints("rollSequence");
        assertEquals(1, roll[0]);
        int seen = 0;
        for (int i = 0; i < 7; ++i) {
            seen |= 1 << roll[i];
        }
        // 127 has bits 0 to 6 set, so the seven entries are the numbers 0 to 6, each once.
        assertEquals(127, seen);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(-10);
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        // One DOWN on the main menu picks the two-player match, as Phone.enterMatch does.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitState(100);
        Phone.press(Phone.SELECT);
        // scratch[0] turns 1 once the first player has taken cell 0 and the second is choosing,
        // and the second cursor starts at cell 3.
        Phone.waitFor(() -> Phone.ints("scratch")[0] == 1);
        assertEquals(3, Phone.get("menuIndex"));
        // Three steps left from cell 3 reach player 1's cell 0 and skip it to the random cell 7.
        Phone.press(Phone.LEFT);
        // Each Phone.press queues a press and a release together, and BaseCanvas.deliverKeys holds
        // each further LEFT press back until a frame has read the last one and then read the key
        // up, so the three count as three steps.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor(() -> (Integer) Phone.get("menuIndex") == 7);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        // The first player keeps cell 0, and the second, refused it, holds some other cell.
        assertEquals(0, roll[0]);
        assertNotEquals(0, roll[1]);
    }

    @Test
    public void announcementOkLoadsTheSpritesAndStartsTheMatch() {
        Phone.press(Phone.SELECT);
        Phone.waitState(0);
        Phone.press(Phone.SELECT);
        Phone.waitState(100);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key confirms the announcement; on the way to 300 the sprites, images 72 to
        // 79, are loaded and stoneCount is 1, then play reaches the first throw at 350.
        Phone.waitState(300);
        Image[] images = (Image[]) Phone.get("images");
        for (int i = 72; i < 80; ++i) {
            assertNotNull("sprite " + i, images[i]);
        }
        assertEquals(1, Phone.get("stoneCount"));
        Phone.waitState(350);
    }

    @Test
    public void thrownStoneIsAimedSlidesSlowsAndStopsAndTheNextStoneIsSetUp() {
        Phone.enterMatch(false);
        int[] stoneX = Phone.ints("stoneX");
        int[] stoneY = Phone.ints("stoneY");
        int[] speed = Phone.ints("stoneSpeed");
        // A held key keeps moving the stone, 10 a frame, until the thrower's limit at x 290.
        Phone.hold(Phone.LEFT);
        Phone.waitFor(() -> stoneX[0] == 290);
        Phone.release(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitState(400);
        // The meter is stopped only once it reads at least 42, which is why the launch speed
        // checked below is at least that.
        Phone.waitFor(() -> Phone.ints("powerMeter")[0] >= 42);
        Phone.press(Phone.SELECT);
        Phone.waitState(450);
        Phone.press(Phone.SELECT);
        Phone.waitState(500);
        int launched = speed[0];
        assertTrue(launched >= 42);
        Phone.waitState(550);
        // Y falls as the stone travels away from 3740, and by state 550 it has passed 2780.
        assertTrue(stoneY[0] <= 2780);
        Phone.waitFor(() -> speed[0] < launched);
        Phone.waitState(600);
        assertEquals(0, speed[0]);
        int restY = stoneY[0];
        // Back at 300 the next stone, stone 1, is set up at the throwing place, x 410 and y 3740,
        // while stone 0 stays where it stopped.
        Phone.waitState(300);
        assertEquals(2, Phone.get("stoneCount"));
        assertEquals(restY, stoneY[0]);
        assertEquals(410, stoneX[1]);
        assertEquals(3740, stoneY[1]);
    }

    @Test
    public void computerThrowsEveryOtherStoneByItself() {
        Phone.enterMatch(false);
        // The player's first stone is set aside in the house; the second, the computer's, is next.
        Phone.pauseInto(300);
        Phone.ints("stoneY")[0] = 560;
        Phone.ints("stoneX")[1] = 410;
        Phone.ints("stoneY")[1] = 3740;
        // flags[10 + i] marks stone i as in play, and a stoneCount of 2 makes stone 1 the one to
        // throw.
        Phone.flags()[11] = true;
        Phone.set("stoneCount", 2);
        Phone.press(Phone.LEFT_SOFT);
        // No key is sent: the computer's throw shows as state 350 with stoneCount 3 and stone 1
        // moved up from 3740.
        Phone.waitFor(() -> Phone.state() == 350 && (Integer) Phone.get("stoneCount") == 3);
        assertTrue(Phone.ints("stoneY")[1] < 3740);
    }

    @Test
    public void endIsScoredByTheSideNearestTheHouseCentre() {
        Phone.enterMatch(true);
        Phone.pauseInto(600);
        int[] x = Phone.ints("stoneX");
        int[] y = Phone.ints("stoneY");
        boolean[] flags = Phone.flags();
        // Stone i belongs to side i % 2. Side 0 has 0 and 2 before side 1's best, stone 1; side 0's
        // stone 4 lies behind it. Stone 3 is outside the house and stone 5, nearest of all, is out
        // of play.
        int[] placedY = {560, 800, 700, 1200, 900, 600, 3000, 3000};
        for (int i = 0; i < 8; ++i) {
            x[i] = 410;
            y[i] = placedY[i];
            // i != 5 && i < 6 puts stones 0 to 4 in play and takes 5, 6 and 7 out.
            flags[10 + i] = i != 5 && i < 6;
        }
        Phone.set("stoneCount", 8);
        Phone.set("resultCode", 0);
        Phone.set("timer", 17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(700);
        Phone.waitState(750);
        int[] scores = Phone.ints("scores");
        // scores[2] and scores[3] are the first end's two sides, 2 for side 0 and 0 for side 1,
        // and endIndex then moves on to the second end.
        assertEquals(2, scores[2]);
        assertEquals(0, scores[3]);
        assertEquals(1, Phone.get("endIndex"));
        Phone.press(Phone.SELECT);
        Phone.waitState(300);
        // OK on the end table starts the next end at 300 with stoneCount back to 1.
        assertEquals(1, Phone.get("stoneCount"));
    }

    @Test
    public void matchResultIsWonOnMarginAndALevelTwoPlayerMatchWithADrawnEndIsReplayed() {
        Phone.enterMatch(false);
        int[] scores = Phone.ints("scores");
        // Ends 2-0, 0-1 and 1-0 give 3 points to 1, a margin of 2, which scores[8] must hold.
        Phone.finishMatch(2, 0, 0, 1, 1, 0);
        Phone.waitState(800);
        assertEquals(2, Phone.get("resultCode"));
        assertEquals(2, scores[8]);

        // Phone.start clears the record store and starts the MIDlet anew within the same test.
        Phone.start();
        Phone.enterMatch(true);
        // Ends 1-0, 0-1 and 0-0 leave the sides level at 1 with one end each, and the match goes
        // back to state 200 to be played again.
        Phone.finishMatch(1, 0, 0, 1, 0, 0);
        Phone.waitState(200);
    }

    @Test
    public void wonRoundShowsItsPointsRaisesTheHighScoreAndLeadsToTheNextRound() {
        Phone.enterMatch(false);
        int[] scores = Phone.ints("scores");
        // Ends 3-0, 1-0 and 0-1 give 4 to 1, a margin of 3, which shows as the round's points in
        // scratch[0] and raises the high score in scores[9] from 0.
        Phone.finishMatch(3, 0, 1, 0, 0, 1);
        Phone.waitState(800);
        Phone.press(Phone.SELECT);
        Phone.waitState(900);
        assertEquals(3, Phone.ints("scratch")[0]);
        assertEquals(3, scores[9]);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        assertEquals(2, Phone.get("roundNumber"));
    }

    @Test
    public void pauseKeepsTheThrowContinueResumesItAndBackGoesToTheTitle() {
        Phone.enterMatch(true);
        Phone.press(Phone.SELECT);
        Phone.waitState(400);
        Phone.press(Phone.SELECT);
        Phone.waitState(450);
        Phone.press(Phone.SELECT);
        Phone.waitState(500);
        int[] stoneY = Phone.ints("stoneY");
        // Pausing while the stone slides must freeze it, so its y is unchanged after 300 ms; the
        // second left soft key lets it move on.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(590);
        int pausedY = stoneY[0];
        Phone.sleep(300);
        assertEquals(pausedY, stoneY[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> stoneY[0] < pausedY);

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        // Another screen shown over the canvas, as during a call, must leave the game paused at
        // 590, and the pause menu's second item then leads to the title.
        display.setCurrent(new Form("call"));
        Phone.waitState(590);
        display.setCurrent(game);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> (Integer) Phone.get("menuIndex") == 1);
        Phone.press(Phone.SELECT);
        Phone.waitState(-10);
    }

    @Test
    public void highScoreAndTournamentProgressAreReadBackAtTheNextStart() {
        Phone.enterMatch(false);
        // A copy is kept so that the comparison after the restart uses this run's roll, not
        // whatever the field's array holds by then.
        int[] roll = Phone.ints("rollSequence").clone();
        Phone.pauseInto(900);
        Phone.ints("scores")[8] = 7;
        Phone.ints("scores")[9] = 7;
        // OK at state 900 must store these values on the way to round 2 at 200.
        Phone.set("maxRound", 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(900);
        Phone.press(Phone.SELECT);
        Phone.waitState(200);
        // Unlike start, restart keeps the record store, so the values read back are the ones this
        // run stored.
        Phone.restart();
        assertEquals(7, Phone.ints("scores")[9]);
        assertEquals(2, Phone.get("maxRound"));
        assertEquals(7, Phone.get("savedScore"));
        for (int i = 0; i < 7; ++i) {
            assertEquals(roll[i], Phone.ints("savedSequence")[i]);
        }
    }
}
