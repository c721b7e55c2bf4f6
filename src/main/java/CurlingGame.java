/*
 * Runs a three-end curling match in a fixed 120 by 120 pixel area as one state machine.
 * `updateGame` reads the keys, advances whichever screen or throw phase `state` names, and then
 * calls `render`, which redraws only the panels whose dirty flags are set. All state is static and
 * shared. Stones live in parallel arrays (`stoneX`, `stoneY`, `stoneSpeed`, `stoneSpin`) in tenths
 * of a pixel, and `flags[10..17]` mark which stones are still in play. `driveComputer` plays one
 * side by writing the same key masks a player produces, so both sides go through the same physics.
 * `loadResources` must run before play; it loads the first images, the sounds and twelve saved
 * numbers, and `saveScores` writes those twelve numbers back.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Builds on `BaseCanvas` for its buffer, timer and soft-key helpers. Every game field is static,
 * so a second instance would share and reset the same data.
 */
public class CurlingGame
extends BaseCanvas {
    /**
     * Application object from `CLG.getInstance()`; used here for vibration, the sound switch and
     * exit.
     */
    private static CLG app;
    private static String[] commonStrings = null;
    private static String[] specificStrings = null;
    private static Sound themeSound;
    private static Sound outSound;
    private static Sound winSound;
    /**
     * Slots 0..71 hold board and menu images loaded by file number. Slots 72..79 hold the current
     * pair's character frames and badges, which `loadCharacterImages` replaces each round.
     */
    private static Image[] images;
    private static Random random;
    private static int loadTotal;
    private static int loadProgress;
    private static int frameCount = 0;
    private static int[] waveTable = new int[]{255, 223, 191, 159, 127, 95, 63, 31, 0, 31, 63, 95, 127, 159, 191, 223};
    /**
     * Current screen or phase: -100 exit, -10 title, -1 loading, 0 main menu, 10 continue prompt,
     * 100 character choice, 200 match intro, 300 to 550 one throw (turn banner, aim, power, curl,
     * slide, free run), 590 pause, 600 settle and count, 700 and 750 end summary, 800 match
     * result, 900 round won, 950 retry prompt, 999 all rounds won, 1000 score screen.
     */
    private static int state;
    /**
     * Phase to return to when the pause menu's first entry is chosen.
     */
    private static int savedState;
    /**
     * State whose soft keys were last set by `render`; starting at -1000, which no state uses,
     * makes the first frame set them.
     */
    private static int drawnState = -1000;
    /**
     * Highlighted menu entry, but also reused by `driveComputer` as a horizontal distance and by
     * the collision code as a plus or minus one rebound sign, so transitions into menus set it
     * back to 0.
     */
    private static int menuIndex;
    private static int redrawFlag;
    /**
     * Round of the single-player run, 1 to 6. It also indexes `rollSequence` for the opponent, and
     * passing 6 ends the run.
     */
    private static int roundNumber;
    /**
     * Top of the lane view in pixels along the sheet. A stone is drawn at `stoneY / 10 - scrollY`,
     * and aiming clamps this to 0..326.
     */
    private static int scrollY;
    /**
     * Tick counter for the current phase. In state 550 it also paces friction, and for a moment in
     * state 600 it holds a sort value.
     */
    private static int timer;
    /**
     * Rotation frame 0..7 of the stone in play, picking one of eight images per side.
     */
    private static int spin;
    /**
     * Stones thrown this end including the one in play, whose index is `stoneCount - 1`; reaching
     * 9 closes the end.
     */
    private static int stoneCount;
    /**
     * Banner selector: 0 none, 1 stone out of play, 5 whose turn, 10 start of an end. At match end
     * it counts ends won by side 0, or is set to 2 when that side leads on points.
     */
    private static int resultCode;
    /**
     * Ends completed, 0..3. `(endIndex + i) % 2` gives the side of stone i, so the side throwing
     * first alternates from end to end.
     */
    private static int endIndex;
    /**
     * Round to resume from, stored in the record store; a value above 1 makes the main menu offer
     * the continue prompt.
     */
    private static int maxRound;
    /**
     * Running total at the resume round, stored alongside `maxRound`.
     */
    private static int savedScore;
    /**
     * Number of stones found in the house by the last count in state 600.
     */
    private static int candidateCount;
    /**
     * How many of the leading house stones blink during the end summary.
     */
    private static int visibleCount;
    private static int topLeftAnchor = Graphics.TOP | Graphics.LEFT;
    private static int centerTopAnchor = Graphics.HCENTER | Graphics.TOP;
    /**
     * Left and top margins that centre the 120 by 120 play area on the screen.
     */
    private static int[] screenOffset;
    private static int[] palette;
    /**
     * `keys[0]` holds keys down this tick, `keys[1]` keys newly pressed this tick, `keys[2]` keys
     * down last tick. Code tests them against masks such as 0x100020 fire, 0x10092 left, 0x40248
     * right, 0x20004 up and 0x80100 down.
     */
    private static int[] keys;
    /**
     * Stones 0..7 in tenths of a pixel, with 410 on the centre line. Slot 8 is the thrower and
     * slot 9 the sweeper; their x is in whole pixels and their y in tenths.
     */
    private static int[] stoneX;
    private static int[] stoneY;
    /**
     * Sideways drift per stone, set from the curl meter at release and by collisions. It is
     * applied as `15 * spin / 30` tenths every third tick.
     */
    private static int[] stoneSpin;
    /**
     * Forward speed per stone. y drops by `45 * speed / 60` each tick, so a speed of 60 moves 45
     * tenths. Slot 8 is the thrower's glide after release.
     */
    private static int[] stoneSpeed;
    /**
     * Character per slot, each 0..6. Slot 0 is the player's pick. Slots 1..6 are the opponents by
     * round, or in slot 1 the second player's pick.
     */
    private static int[] rollSequence;
    /**
     * Stored copy of `rollSequence` used to resume a run.
     */
    private static int[] savedSequence;
    /**
     * `powerMeter[0]` is power 0..60, `powerMeter[1]` curl 0..60 with 30 straight, `powerMeter[2]`
     * the curl meter's step and later the rotation direction, and `powerMeter[3]` the ticks per
     * rotation frame.
     */
    private static int[] powerMeter;
    /**
     * Shared work area. After a count, six columns of eight hold distance x, distance y, side, x,
     * y and stone index for each house stone. Single slots are reused by the menus, collisions and
     * `driveComputer`; slot 17 holds the computer's aim offset.
     */
    private static int[] scratch;
    /**
     * `scores[0]` and `scores[1]` are points each side holds in the current end, `scores[2..7]`
     * the points of the three ends, `scores[8]` the running total, `scores[9]` the high score, and
     * `scores[10]` is stored with it.
     */
    private static int[] scores;
    /**
     * `sweepCounters[0]` counts steering ticks, `sweepCounters[1]` sweeping ticks, and
     * `sweepCounters[3]` both, whose parity alternates the sweeper image.
     */
    private static int[] sweepCounters;
    /**
     * Scoreboard line endpoints as x1, y1, x2, y2 groups in slots 0..15, then the frame's top-left
     * corner in slots 16 and 17.
     */
    private static int[] layoutCoords = new int[]{28, 24, 28, 58, 47, 24, 47, 58, 66, 24, 66, 58, 0, 41, 84, 41, 0, 24, 85, 58};
    /**
     * x of the four character-grid columns, then y of its two rows.
     */
    private static int[] gridPositions = new int[]{15, 39, 63, 87, 77, 93};
    /**
     * `flags[0]` big image set loaded; `flags[1]` full redraw; `flags[2..6]` lane, meter, score,
     * map and banner panels dirty; `flags[8]` set by the second main-menu entry, which keeps
     * `driveComputer` out; `flags[9]` computer has this turn; `flags[10..17]` stone in play;
     * `flags[19]` character images need loading; `flags[21]` progress should be saved.
     */
    private static boolean[] flags;

    /**
     * Allocates the shared arrays and sets colours and text defaults. `screenOffset` centres a 120
     * by 120 area, so a 176 by 208 screen gives (28, 44). The random source is seeded from the
     * clock.
     */
    public CurlingGame() {
        System.gc();
        screenOffset = new int[3];
        palette = new int[5];
        keys = new int[3];
        stoneX = new int[12];
        stoneY = new int[12];
        stoneSpin = new int[8];
        stoneSpeed = new int[9];
        rollSequence = new int[8];
        savedSequence = new int[8];
        powerMeter = new int[5];
        scratch = new int[48];
        scores = new int[11];
        sweepCounters = new int[4];
        flags = new boolean[22];
        screenOffset[0] = (this.getWidth() - 120) / 2;
        screenOffset[1] = (this.getHeight() - 120) / 2;
        palette[0] = 0xFFFFFF;
        palette[1] = 0xFF7200;
        palette[2] = 0xB5CAFF;
        palette[3] = 0xFF5F3F;
        palette[4] = 0xFF3F5F;
        app = CLG.getInstance();
        CurlingGame.commonStrings = CLG.texts.getStrings("strCommon");
        CurlingGame.specificStrings = CLG.texts.getStrings("strSpecific");
        BaseCanvas.lineHeight = 14;
        BaseCanvas.textColor = BaseCanvas.rgb(0, 0, 0);
        BaseCanvas.backgroundColor = BaseCanvas.rgb(255, 255, 255);
        BaseCanvas.borderColor = BaseCanvas.rgb(0, 0, 0);
        BaseCanvas.highlightColor = BaseCanvas.rgb(200, 222, 255);
        BaseCanvas.configured = true;
        this.setMargins(6, 6);
        random = new Random(new Date().getTime());
    }

    /**
     * Must run before the first `updateGame`. While it runs, state -1 lets `addProgress` draw the
     * bar. It loads images 0..9, three sounds, and twelve numbers from record ids 1..12.
     */
    public void loadResources() {
        CurlingGame.images = new Image[100];
        state = -1;
        this.loadImages(0, 9, 5);
        themeSound = new Sound(this.loadBytes("/sounds/theme.ott"), 1);
        outSound = new Sound(this.loadBytes("/sounds/out.ott"), 1);
        winSound = new Sound(this.loadBytes("/sounds/win.ott"), 1);
        // Any value that cannot be read stays 0. A missing store or an unparsable record ends
        // reading at that point, and values read before it are kept.
        int[] values = new int[12];
        int i;
        for (i = 0; i < values.length; ++i) {
            values[i] = 0;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("curling_high", false);
            for (i = 0; i < values.length; ++i) {
                values[i] = Integer.parseInt(new String(recordStore.getRecord(i + 1)));
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
        // Record layout: high score, a second score, resume round, resume total, then eight
        // character slots.
        CurlingGame.scores[9] = values[0];
        CurlingGame.scores[10] = values[1];
        maxRound = values[2];
        savedScore = values[3];
        for (i = 0; i < 8; ++i) {
            savedSequence[i] = values[i + 4];
        }
        // Clearing `flags[0]` makes the first start from the main menu load images 10..71.
        CurlingGame.flags[0] = false;
        state = -10;
        this.playSound(themeSound);
    }

    /**
     * Loads files `img<start>` through `img<end>` into the slots of the same number and adds
     * `step` to the bar per image, so 0..9 with step 5 makes a 50-unit bar. It returns early when
     * both end slots are already filled. A failed image leaves its slot null while the rest
     * continue.
     */
    public void loadImages(int start, int end, int step) {
        loadTotal = (end - start + 1) * step;
        loadProgress = 0;
        if (CurlingGame.images[start] != null && CurlingGame.images[end] != null) {
            return;
        }
        this.render();
        Thread.yield();
        for (int i = start; i <= end; ++i) {
            try {
                System.gc();
                CurlingGame.images[i] = Image.createImage("/images/img" + i + ".png");
                this.addProgress(step);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Replaces the pair's images. Frames for `rollSequence[0]` and then
     * `rollSequence[roundNumber]` go into 72..77 from files `72 + 3 * character + frame`, and one
     * badge each goes into 78 and 79 from `93 + character`. Example: character 2 gives files 78,
     * 79, 80 and badge 95. Eight images at 5 each fill the 40-unit bar.
     */
    public void loadCharacterImages() {
        loadTotal = 40;
        loadProgress = 0;
        this.render();
        Thread.yield();
        // Dropping the old images before the collection makes room for the new ones.
        for (int j = 72; j < 100; ++j) {
            CurlingGame.images[j] = null;
        }
        System.gc();
        CurlingGame.scratch[0] = 0;
        this.render();
        try {
            int k = 0;
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 3; ++j) {
                    CurlingGame.images[72 + k] = Image.createImage("/images/img" + (72 + 3 * rollSequence[i * roundNumber] + j) + ".png");
                    this.addProgress(5);
                    ++k;
                }
            }
            for (int i = 0; i < 2; ++i) {
                CurlingGame.images[72 + k] = Image.createImage("/images/img" + (93 + rollSequence[i * roundNumber]) + ".png");
                this.addProgress(5);
                ++k;
            }
            // Reached only if every image loaded, so a failure leaves `flags[19]` set and state
            // 200 tries again next time.
            CurlingGame.flags[19] = false;
        } catch (Exception exception) {}
        CurlingGame.flags[20] = true;
    }

    /**
     * Redraws only while the loading screen (state -1) is current, so loads made in other states
     * show no bar.
     */
    public void addProgress(int amount) {
        loadProgress += amount;
        if (state != -1) return;
        this.render();
    }

    /**
     * Drives the throw for the computer side by writing the same key masks `updateGame` tests:
     * 0x100020 fire, 0x10092 left and 0x40248 right. Returns true when it took the turn. Because
     * it clears `keys[0]` and `keys[1]` first, real input is ignored on those turns.
     */
    public static boolean driveComputer() {
        // The computer takes the stone whose index `stoneCount - 1` is on side 1. Example:
        // `endIndex` 0 and `stoneCount` 2 means stone 1, and 0 + 2 is even. Setting `flags[8]`
        // turns this off.
        if ((endIndex + stoneCount) % 2 == 0 && !CurlingGame.flags[8]) {
            CurlingGame.flags[9] = true;
            keys[0] = 0;
            keys[1] = 0;
            if (state == 350) {
                // `scratch[11]` becomes the y of the first earlier stone still in play that is
                // within 130 tenths of the centre line and beyond y 680 toward the thrower, or -1
                // if none.
                CurlingGame.scratch[11] = -1;
                int i = 0;
                while (i < stoneCount - 1) {
                    if (Math.abs(410 - stoneX[i]) < 130 && stoneY[i] > 680 && flags[10 + i]) {
                        CurlingGame.scratch[11] = stoneY[i];
                        break;
                    }
                    i++;
                }
                // No one scores yet: fire, aiming at the centre plus the random offset
                // `scratch[17]`.
                if (scores[0] == 0 && scores[1] == 0) {
                    keys[1] = 0x100020;
                    if (Math.abs(scratch[17] + 410 - stoneX[stoneCount - 1]) > 10 && stoneX[8] > 20 && stoneX[8] < 44) {
                        keys[0] = 0x10092;
                        if (scratch[17] + 410 - stoneX[stoneCount - 1] > 0) {
                            keys[0] = 0x40248;
                        }
                    }
                } else if (scores[0] != 0 && scratch[11] >= 0) {
                    if (i != stoneCount - 1) {
                        CurlingGame.scratch[10] = 0;
                        CurlingGame.scratch[12] = 0;
                        for (i = 0; i < stoneCount - 1; ++i) {
                            if (!CurlingGame.flags[10 + i]) continue;
                            if (410 - stoneX[i] < 0) {
                                CurlingGame.scratch[10] = scratch[10] + 1;
                            }
                            CurlingGame.scratch[12] = scratch[12] + 1;
                        }
                        if (stoneX[8] > 20 && stoneX[8] < 44) {
                            keys[0] = 0x40248;
                            if (scratch[12] / 2 - scratch[10] < 0) {
                                keys[0] = 0x10092;
                            }
                        } else {
                            keys[1] = 0x100020;
                        }
                    } else {
                        keys[1] = 0x100020;
                    }
                } else if (scores[1] == 0) {
                    keys[1] = 0x100020;
                    if (Math.abs(scratch[17] + scratch[24] - stoneX[stoneCount - 1]) > 10 && stoneX[8] > 20 && stoneX[8] < 44) {
                        keys[0] = 0x10092;
                        if (scratch[17] + scratch[24] - stoneX[stoneCount - 1] > 0) {
                            keys[0] = 0x40248;
                        }
                    }
                } else {
                    keys[1] = 0x100020;
                    if (Math.abs(scratch[24] - stoneX[stoneCount - 1]) > 10 && stoneX[8] > 20 && stoneX[8] < 44) {
                        keys[0] = 0x10092;
                        if (scratch[24] - stoneX[stoneCount - 1] > 0) {
                            keys[0] = 0x40248;
                        }
                    }
                }
            }
            // Power phase. Once `timer` passes 10 it picks a power; `menuIndex` holds the distance
            // to the closest house stone. A draw or guard play gets 39, 42 or 45 (42 or 45 when
            // the stone is off centre), a takeout gets 51 to 60 in steps of 3, and protecting a
            // lead gets 30 to 35.
            if (state == 400 && timer++ > 10) {
                CurlingGame.menuIndex = Math.abs(scratch[24] - stoneX[stoneCount - 1]);
                if (scores[0] == 0 && scores[1] == 0 || menuIndex > 150 || scores[0] != 0 && scratch[11] >= 0) {
                    CurlingGame.powerMeter[0] = 39 + 3 * Math.abs(random.nextInt() % 3);
                    if (stoneX[stoneCount - 1] != 410) {
                        CurlingGame.powerMeter[0] = 42 + 3 * Math.abs(random.nextInt() % 2);
                    }
                } else if (scores[1] == 0) {
                    CurlingGame.powerMeter[0] = 51 + 3 * Math.abs(random.nextInt() % 4);
                } else {
                    CurlingGame.powerMeter[0] = 30 + Math.abs(random.nextInt() % 6);
                }
                keys[1] = 0x100020;
            }
            // Curl phase. It holds the meter at 30, then after 10 ticks curls toward the centre
            // line. For a draw the curl is 10 to 25 away from 30. For a takeout 50 to 150 off
            // target the curl is proportional: a target 100 to the right gives 30 + 20 = 50, a
            // spin of 4.
            if (state == 450) {
                CurlingGame.powerMeter[1] = 30;
                if (timer++ > 10) {
                    if (scores[0] == 0 && scores[1] == 0 || scores[0] != 0 && scratch[11] >= 0) {
                        int offset = 10 + 5 * Math.abs(random.nextInt() % 4);
                        if (stoneX[stoneCount - 1] > 410) {
                            CurlingGame.powerMeter[1] = powerMeter[1] - offset;
                        }
                        if (stoneX[stoneCount - 1] < 410) {
                            CurlingGame.powerMeter[1] = powerMeter[1] + offset;
                        }
                    } else if (scores[1] == 0 && menuIndex > 50 && menuIndex < 150) {
                        CurlingGame.powerMeter[1] = powerMeter[1] + 30 * (scratch[24] - stoneX[stoneCount - 1]) / 150;
                    }
                    keys[1] = 0x100020;
                }
            }
            // Free run. It holds fire to sweep while the stone is in the y window with speed 1 to
            // 20; a takeout uses below 1800 and up to 25, and protecting a lead uses below 2000.
            // Once the stone has passed the guard, steering toward the centre line replaces
            // sweeping.
            if (state == 550) {
                if (scores[0] == 0 && scores[1] == 0 || scores[0] != 0 && scratch[11] >= 0) {
                    if (stoneY[stoneCount - 1] < 1200 && stoneY[stoneCount - 1] > 560 && stoneSpeed[stoneCount - 1] <= 20 && stoneSpeed[stoneCount - 1] > 0) {
                        CurlingGame.keys[0] = 0x100020;
                    }
                    if (scratch[11] > 0 && scratch[11] > stoneY[stoneCount - 1]) {
                        if (stoneX[stoneCount - 1] > 410) {
                            CurlingGame.keys[0] = 0x10092;
                        }
                        if (stoneX[stoneCount - 1] < 410) {
                            CurlingGame.keys[0] = 0x40248;
                        }
                    }
                } else if (scores[1] == 0) {
                    if (stoneY[stoneCount - 1] < 1800 && stoneSpeed[stoneCount - 1] <= 25 && stoneSpeed[stoneCount - 1] > 0) {
                        CurlingGame.keys[0] = 0x100020;
                    }
                } else if (stoneY[stoneCount - 1] < 2000 && stoneSpeed[stoneCount - 1] <= 20 && stoneSpeed[stoneCount - 1] > 0) {
                    CurlingGame.keys[0] = 0x100020;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handles only `eventType` 0. Soft keys and fire become `updateGame(0x100000)`, a bit that
     * both the fire mask and the 0x300020 confirm mask contain. Most other keys cancel and restart
     * the timer.
     */
    public void handleKey(int eventType, int keyCode) {
        if (eventType == 0) {
            boolean leftSoft = keyCode == 21;
            boolean rightSoft = keyCode == 22;
            boolean fire = keyCode == 20;
            // On the title, the left soft key or fire starts. The right soft key sets -100, which
            // `render` turns into an exit.
            if (state == -10) {
                if (leftSoft || fire) {
                    startGame();
                } else if (rightSoft) {
                    state = -100;
                } else {
                    cancelTimer();
                    startTimer(5000L, 20);
                }
            } else if (state == 100 || state == 200) {
                if (rightSoft) {
                    returnToMenu();
                } else if (leftSoft || fire || keyCode == 5) {
                    updateGame(0x100000);
                } else {
                    cancelTimer();
                    startTimer(5000L, 20);
                }
            } else if (state == 1000) {
                if (leftSoft) {
                    state = -100;
                } else {
                    cancelTimer();
                    startTimer(5000L, 20);
                }
            } else if (leftSoft) {
                updateGame(0x100000);
            } else if (rightSoft) {
                // During a throw the right soft key does nothing here; pausing goes through the
                // 0x200000 mask in `updateGame`.
                if (state < 300) {
                    returnToMenu();
                }
            } else if (!fire && keyCode != 5 && keyCode != 16 && keyCode != 18) {
                cancelTimer();
                startTimer(2000L, 20);
            }
        }
    }

    /**
     * Back to the title. Clearing `flags[0]` makes the next start reload images 10..71, and
     * `scratch[0]` resets the character pick count.
     */
    public void returnToMenu() {
        CurlingGame.scratch[0] = 0;
        CurlingGame.flags[0] = false;
        CurlingGame.state = -10;
    }

    /**
     * Clears all three key words so edge detection in `updateGame` starts from nothing, then opens
     * main menu state 0.
     */
    public void startGame() {
        CurlingGame.keys[0] = 0;
        CurlingGame.keys[1] = 0;
        CurlingGame.keys[2] = 0;
        this.invalidate();
        CurlingGame.state = 0;
    }

    /**
     * Pauses when hidden during a throw phase 300..550. State 590 is excluded, so a second call
     * cannot overwrite `savedState` with the pause state itself.
     */
    public void hideNotify() {
        if (state >= 300 && state < 590) {
            this.pauseGame();
        }
    }

    public void pauseGame() {
        CurlingGame.menuIndex = 0;
        CurlingGame.savedState = state;
        CurlingGame.state = 590;
        CurlingGame.flags[1] = true;
    }

    /**
     * One tick. It merges `pressedKeys` with the keys read from the canvas, derives the newly
     * pressed keys, runs the branch for the current `state`, and redraws. Branches that change
     * state mostly return before `render`, so the new state first draws on the next tick.
     */
    public void updateGame(int pressedKeys) {
        CurlingGame.keys[0] = pressedKeys | this.readKeys();
        // A key counts as pressed only on the first tick it is down, so holding fire confirms
        // once.
        CurlingGame.keys[1] = keys[0] & ~keys[2];
        CurlingGame.keys[2] = keys[0];
        // Cleared every tick; `driveComputer` sets it again on the computer's turns, which hides
        // the aim arrows and meter bars.
        CurlingGame.flags[9] = false;
        if (state >= 300 && state < 590 && (keys[1] & 0x200000) != 0) {
            this.pauseGame();
            return;
        }
        if (state == 0) {
            CurlingGame.flags[1] = true;
            // Up or down toggles between the two entries.
            if ((keys[1] & 0x20004) != 0 || (keys[1] & 0x80100) != 0) {
                CurlingGame.menuIndex = menuIndex + 1;
                CurlingGame.menuIndex %= 2;
            }
            if ((keys[1] & 0x100020) != 0) {
                // The first start loads images 10..71 under the loading screen, and state -1 lets
                // the bar draw during that load.
                if (!CurlingGame.flags[0]) {
                    CurlingGame.flags[0] = true;
                    CurlingGame.state = -1;
                    this.loadImages(10, 71, 1);
                }
                CurlingGame.state = 100;
                CurlingGame.flags[8] = false;
                // The second entry sets `flags[8]`, which keeps `driveComputer` out and makes
                // state 100 take two picks.
                if (menuIndex == 1) {
                    CurlingGame.flags[8] = true;
                }
                for (int i = 0; i < 9; ++i) {
                    CurlingGame.scores[i] = 0;
                }
                CurlingGame.roundNumber = 1;
                // A saved run past round 1 brings up the continue prompt, but only from the first
                // entry.
                if (maxRound > 1 && menuIndex == 0) {
                    CurlingGame.state = 10;
                }
                CurlingGame.menuIndex = 0;
                CurlingGame.scratch[0] = 0;
                CurlingGame.timer = 0;
                CurlingGame.flags[19] = true;
                return;
            }
            if ((keys[1] & 0x400000) == 0) {
                this.cancelTimer();
                this.startTimer(5000L, 20);
            }
        }
        // Continue prompt. Entry 0 restores the saved round, total and opponents and goes to the
        // intro; entry 1 starts a new run at character choice. Either way the current round and
        // total become the resume point and are marked for saving.
        if (state == 10) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0xa0104) != 0) {
                CurlingGame.menuIndex = (menuIndex + 1) % 2;
            }
            if ((keys[1] & 0x100020) != 0) {
                CurlingGame.state = 100;
                if (menuIndex == 0) {
                    CurlingGame.roundNumber = maxRound;
                    CurlingGame.scores[8] = savedScore;
                    for (int i = 0; i < 8; ++i) {
                        CurlingGame.rollSequence[i] = savedSequence[i];
                    }
                    CurlingGame.state = 200;
                }
                CurlingGame.menuIndex = 0;
                CurlingGame.maxRound = roundNumber;
                CurlingGame.savedScore = scores[8];
                CurlingGame.flags[21] = true;
                return;
            }
            if ((keys[1] & 0x400000) == 0) {
                this.cancelTimer();
                this.startTimer(5000L, 20);
            }
        }
        // Character choice on a 4 by 2 grid: up and down move 4, left and right move 1, wrapped
        // into 0..7. Entry 7 is a random pick.
        if (state == 100) {
            if (timer < 4) {
                CurlingGame.timer = timer + 1;
            }
            int delta = 0;
            CurlingGame.flags[1] = true;
            // For the second pick, a vertical move whose result would equal the first player's
            // character is refused.
            if ((keys[1] & 0x20004) != 0 && (scratch[0] != 1 || rollSequence[scratch[0]] - 4 != rollSequence[0])) {
                CurlingGame.menuIndex = menuIndex - 4;
                delta -= 4;
                CurlingGame.timer = 0;
            }
            if ((keys[1] & 0x80100) != 0 && (scratch[0] != 1 || rollSequence[scratch[0]] + 4 != rollSequence[0])) {
                CurlingGame.menuIndex = menuIndex + 4;
                delta += 4;
                CurlingGame.timer = 0;
            }
            if ((keys[1] & 0x10092) != 0) {
                CurlingGame.menuIndex = menuIndex - 1;
                --delta;
                CurlingGame.timer = 0;
            }
            if ((keys[1] & 0x40248) != 0) {
                CurlingGame.menuIndex = menuIndex + 1;
                ++delta;
                CurlingGame.timer = 0;
            }
            CurlingGame.menuIndex = menuIndex % 8;
            if (menuIndex < 0) {
                CurlingGame.menuIndex = menuIndex + 8;
            }
            // A horizontal move onto the first player's character steps once more. Example: first
            // pick 2, cursor at 1, pressing right lands on 3.
            if (scratch[0] == 1 && menuIndex == rollSequence[0]) {
                CurlingGame.menuIndex = menuIndex + delta;
                CurlingGame.menuIndex %= 8;
                if (menuIndex < 0) {
                    CurlingGame.menuIndex = menuIndex + 8;
                }
            }
            if ((keys[1] & 0x100020) != 0) {
                int count = 1;
                CurlingGame.menuIndex = 0;
                if (!CurlingGame.flags[8]) {
                    // draw distinct random opponents for the remaining rounds
                    while (count < 7) {
                        CurlingGame.rollSequence[count] = Math.abs(random.nextInt() % 7);
                        int j;
                        // Scans slots 0..count-1, slot 0 included, so a value counts only if no
                        // earlier slot has it. Seven slots and seven values make slots 1..6 the
                        // six characters other than the player's, so the loop ends.
                        for (j = 0; j < count && rollSequence[j] != rollSequence[count]; ++j) ;
                        if (j == count) {
                            CurlingGame.savedSequence[count] = rollSequence[count];
                            ++count;
                        }
                    }
                    // A fresh run resets the resume point to round 1 with no points and marks it
                    // for saving.
                    CurlingGame.state = 200;
                    CurlingGame.maxRound = 1;
                    CurlingGame.savedScore = 0;
                    CurlingGame.savedSequence[0] = rollSequence[0];
                    CurlingGame.flags[21] = true;
                } else {
                    // Two players. The first press records pick 1 in `scratch[1]` and moves the
                    // cursor off it, to 3, or to 0 when pick 1 is 3. The second press, with a
                    // different character in slot 1, starts the match.
                    CurlingGame.scratch[0] = scratch[0] + 1;
                    if (scratch[0] > 1 && scratch[1] != rollSequence[1]) {
                        CurlingGame.state = 200;
                    } else {
                        CurlingGame.menuIndex = 3;
                        if (rollSequence[0] == 3) {
                            CurlingGame.menuIndex = 0;
                        }
                        CurlingGame.scratch[1] = rollSequence[0];
                        CurlingGame.scratch[0] = 1;
                    }
                }
                CurlingGame.flags[19] = true;
                return;
            }
            // The cursor value goes into the current slot each tick. Entry 7 rerolls 0..6 every
            // tick, and for the second pick it rerolls until the value differs from the first.
            if (menuIndex == 7) {
                do {
                    CurlingGame.rollSequence[scratch[0]] = Math.abs(random.nextInt() % 7);
                } while (scratch[0] == 1 && rollSequence[scratch[0]] == rollSequence[0]);
            } else {
                CurlingGame.rollSequence[scratch[0]] = menuIndex;
            }
        }
        // Any confirm press loads character images if needed and opens the first end through state
        // 600 with the end banner (`resultCode` 10), so the first stone is placed there.
        if (state == 200) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0x300020) != 0) {
                if (CurlingGame.flags[19]) {
                    CurlingGame.state = -1;
                    this.loadCharacterImages();
                }
                CurlingGame.state = 600;
                CurlingGame.stoneCount = 0;
                CurlingGame.endIndex = 0;
                CurlingGame.scrollY = 326;
                CurlingGame.resultCode = 10;
                // Clears slots 0..9: the eight stones plus the thrower and the sweeper.
                for (int i = 0; i < 10; ++i) {
                    CurlingGame.stoneX[i] = 0;
                    CurlingGame.stoneY[i] = 0;
                }
                CurlingGame.spin = 0;
                CurlingGame.powerMeter[0] = 0;
                CurlingGame.powerMeter[1] = 30;
                CurlingGame.flags[2] = true;
                return;
            }
        }
        // Shows the turn banner for 17 ticks before aiming starts.
        if (state == 300) {
            CurlingGame.timer = timer + 1;
            CurlingGame.resultCode = 5;
            if (timer > 16) {
                CurlingGame.state = 350;
                CurlingGame.resultCode = 0;
                CurlingGame.timer = 0;
                CurlingGame.flags[1] = true;
                return;
            }
            CurlingGame.flags[6] = true;
        }
        if (state == 350) {
            // The computer's keys are written before they are read below, so its moves pass the
            // same limits as a player's.
            CurlingGame.driveComputer();
            CurlingGame.timer = (timer + 1) % 15;
            CurlingGame.stoneX[9] = stoneX[8];
            CurlingGame.stoneY[9] = 2040;
            // Holding up or down scrolls the view 10 pixels per tick; the clamp below keeps it
            // within 0..326.
            if ((keys[0] & 0x20004) != 0) {
                CurlingGame.scrollY = scrollY - 10;
            }
            if ((keys[0] & 0x80100) != 0) {
                CurlingGame.scrollY = scrollY + 10;
            }
            // Left and right move the stone 10 tenths (1 pixel) and snap the view back to the
            // start, but only while the thrower is between 20 and 44.
            if ((keys[0] & 0x10092) != 0 && stoneX[8] > 20) {
                CurlingGame.scrollY = 326;
                CurlingGame.stoneX[stoneCount - 1] = stoneX[stoneCount - 1] - 10;
            }
            if ((keys[0] & 0x40248) != 0 && stoneX[8] < 44) {
                CurlingGame.scrollY = 326;
                CurlingGame.stoneX[stoneCount - 1] = stoneX[stoneCount - 1] + 10;
            }
            // Thrower x in pixels follows the stone. Example: 410 / 10 - 9 = 32, the value state 600
            // sets, and the 20..44 limits above cap movement.
            CurlingGame.stoneX[8] = stoneX[stoneCount - 1] / 10 - 9;
            if ((keys[1] & 0x100020) != 0) {
                CurlingGame.state = 400;
                CurlingGame.timer = 0;
                CurlingGame.scrollY = 326;
                CurlingGame.powerMeter[0] = 0;
                CurlingGame.powerMeter[1] = 30;
                CurlingGame.flags[1] = true;
                return;
            }
            if (scrollY < 0) {
                CurlingGame.scrollY = 0;
            }
            if (scrollY > 326) {
                CurlingGame.scrollY = 326;
            }
            CurlingGame.flags[2] = true;
        }
        // Power rises by 3 each tick and wraps to 0 after 60, since 63 mod 63 is 0, so the moment
        // of the press sets `powerMeter[0]`. A 0x400000 press goes back to aiming.
        if (state == 400) {
            CurlingGame.driveComputer();
            if ((keys[1] & 0x100020) != 0) {
                CurlingGame.state = 450;
                CurlingGame.timer = 0;
                CurlingGame.powerMeter[2] = 5;
                CurlingGame.flags[1] = true;
                return;
            }
            CurlingGame.flags[3] = true;
            CurlingGame.powerMeter[0] = (powerMeter[0] + 3) % 63;
            if ((keys[1] & 0x400000) != 0) {
                CurlingGame.state = 350;
                CurlingGame.powerMeter[0] = 0;
            }
        }
        // The curl marker starts at 30 with step 5 and reverses at exactly 0 or 60, which steps of
        // 5 from 30 always reach.
        if (state == 450) {
            CurlingGame.driveComputer();
            if ((keys[1] & 0x100020) != 0) {
                CurlingGame.state = 500;
                CurlingGame.timer = 0;
                CurlingGame.flags[1] = true;
                // Power becomes the stone's speed. Anything below 10, including 0, ends up as 6: 0
                // goes to 5 and then to 6.
                CurlingGame.stoneSpeed[stoneCount - 1] = powerMeter[0];
                if (stoneSpeed[stoneCount - 1] == 0) {
                    CurlingGame.stoneSpeed[stoneCount - 1] = 5;
                }
                if (stoneSpeed[stoneCount - 1] < 10) {
                    CurlingGame.stoneSpeed[stoneCount - 1] = 6;
                }
                // `powerMeter[1]` stays within 0..60, so spin is -6..6. That keeps `powerMeter[3]`
                // at least 2 and the rotation modulo in state 550 away from zero.
                CurlingGame.stoneSpin[stoneCount - 1] = (powerMeter[1] - 30) / 5;
                // Rotation direction. A straight throw (30) gives +1 but zero spin, so no rotation
                // is shown.
                CurlingGame.powerMeter[2] = 1;
                if (powerMeter[1] < 30) {
                    CurlingGame.powerMeter[2] = -1;
                }
                // Ticks per rotation frame: spin of 6 either way gives 2, and spin of 1 gives 12.
                CurlingGame.powerMeter[3] = 2 * (7 - Math.abs(stoneSpin[stoneCount - 1]));
                return;
            }
            CurlingGame.powerMeter[1] = powerMeter[1] + powerMeter[2];
            if (powerMeter[1] == 0 || powerMeter[1] == 60) {
                CurlingGame.powerMeter[2] = -1 * powerMeter[2];
            }
            CurlingGame.flags[3] = true;
        }
        // Slide to the release point. The thrower rides with the stone until y reaches 2780; after
        // that, state 550 lets the thrower glide on at the release speed.
        if (state == 500) {
            CurlingGame.driveComputer();
            if (stoneY[stoneCount - 1] <= 2780) {
                CurlingGame.state = 550;
                CurlingGame.sweepCounters[0] = 0;
                CurlingGame.sweepCounters[1] = 0;
                CurlingGame.sweepCounters[2] = 0;
                CurlingGame.sweepCounters[3] = 0;
                CurlingGame.stoneSpeed[8] = stoneSpeed[stoneCount - 1];
            }
            CurlingGame.stoneY[stoneCount - 1] = stoneY[stoneCount - 1] - 45 * stoneSpeed[stoneCount - 1] / 60;
            CurlingGame.stoneY[8] = stoneY[stoneCount - 1];
            CurlingGame.stoneX[9] = stoneX[8];
            // The sweeper leads by 740 tenths at the start, y 3740, and the lead shrinks linearly
            // to 260 at release, y 2780.
            CurlingGame.stoneY[9] = stoneY[stoneCount - 1] - (260 + 480 * (stoneY[stoneCount - 1] - 2780) / 960);
            CurlingGame.scratch[4] = 0;
            // Keeps the stone 48 pixels down the 96-pixel lane view.
            CurlingGame.scrollY = stoneY[stoneCount - 1] / 10 - 48;
            CurlingGame.flags[2] = true;
        }
        if (state == 550) {
            CurlingGame.driveComputer();
            CurlingGame.flags[2] = true;
            CurlingGame.flags[5] = true;
            // Tests each ordered pair of stones in play; a squared distance under 16900 means
            // their centres are closer than 130 tenths, and the pair collides.
            for (int first = 0; first < stoneCount; ++first) {
                int other = 0;
                while (other < stoneCount) {
                    if (first != other && flags[10 + first] && flags[10 + other]) {
                        CurlingGame.scratch[5] = (stoneX[first] - stoneX[other]) * (stoneX[first] - stoneX[other]) + (stoneY[first] - stoneY[other]) * (stoneY[first] - stoneY[other]);
                        if (scratch[5] < 16900) {
                            app.vibrate(30);
                            if (stoneX[first] != stoneX[other]) {
                                // Sideways push: both stones get drift equal to a third of their
                                // summed speeds, away from each other. Example: speeds 30 and 0
                                // give +10 and -10.
                                CurlingGame.stoneSpin[first] = (Math.abs(stoneSpeed[first]) + Math.abs(stoneSpeed[other])) / 3 * (stoneX[first] - stoneX[other]) / Math.abs(stoneX[first] - stoneX[other]);
                                CurlingGame.stoneSpin[other] = -1 * stoneSpin[first];
                            }
                            int impulse = 0;
                            // Forward impulse is half the summed speeds, signed by where `first`
                            // will be next tick relative to `other`. When that gap is 0 the
                            // impulse stays 0 and the division is skipped.
                            if (stoneY[first] + 45 * stoneSpeed[first] / 60 != stoneY[other]) {
                                impulse = -((Math.abs(stoneSpeed[first]) + Math.abs(stoneSpeed[other])) / 2) * ((stoneY[first] - stoneY[other] + 45 * stoneSpeed[first] / 60) / Math.abs(stoneY[first] - stoneY[other] + 45 * stoneSpeed[first] / 60));
                            }
                            // `gapY` scales the vertical gap by 16900 over the squared distance.
                            // `scratch[3]` is the faster stone's rebound, larger the more
                            // off-centre the hit, and `menuIndex` flips its sign when `gapY` is
                            // under 65.
                            int gapY = Math.abs(stoneY[first] - stoneY[other]) * 16900 / scratch[5];
                            CurlingGame.scratch[3] = impulse * Math.abs(stoneX[first] - stoneX[other]) / 130;
                            CurlingGame.menuIndex = 1;
                            if (gapY < 65) {
                                CurlingGame.menuIndex = -1;
                            }
                            // Horizontal leg squared, so the moved stone ends 130 from the other.
                            // A negative value sets the leg to 0 and `gapY` to 130, placing the
                            // stone straight ahead of or behind the other.
                            CurlingGame.scratch[0] = 16900 - gapY * gapY;
                            if (scratch[0] < 0) {
                                CurlingGame.scratch[0] = 0;
                                gapY = 130;
                            }
                            CurlingGame.scratch[1] = 0;
                            CurlingGame.scratch[2] = scratch[0];
                            // integer square root by Newton iteration
                            while ((scratch[0] - scratch[1] <= -100 || scratch[0] - scratch[1] >= 100) && scratch[0] != 0) {
                                CurlingGame.scratch[1] = scratch[0];
                                CurlingGame.scratch[0] = scratch[1] - (scratch[1] * scratch[1] - scratch[2]) / (2 * scratch[1]);
                            }
                            // The faster stone stays in place and takes the rebound. The slower
                            // one moves to the contact point on the side it was on, takes the
                            // impulse, and steps once with it.
                            if (Math.abs(stoneSpeed[first]) > Math.abs(stoneSpeed[other])) {
                                if (stoneY[other] >= stoneY[first]) {
                                    CurlingGame.stoneY[other] = stoneY[first] + gapY;
                                } else {
                                    CurlingGame.stoneY[other] = stoneY[first] - gapY;
                                }
                                if (stoneX[other] <= stoneX[first]) {
                                    CurlingGame.stoneX[other] = stoneX[first] - scratch[0];
                                } else {
                                    CurlingGame.stoneX[other] = stoneX[first] + scratch[0];
                                }
                                CurlingGame.stoneSpeed[first] = -1 * scratch[3] * menuIndex;
                                CurlingGame.stoneSpeed[other] = impulse;
                                CurlingGame.stoneX[other] = stoneX[other] + stoneSpin[other];
                                CurlingGame.stoneY[other] = stoneY[other] - stoneSpeed[other];
                            } else {
                                if (stoneY[other] > stoneY[first]) {
                                    CurlingGame.stoneY[first] = stoneY[other] - gapY;
                                } else {
                                    CurlingGame.stoneY[first] = stoneY[other] + gapY;
                                }
                                if (stoneX[other] > stoneX[first]) {
                                    CurlingGame.stoneX[first] = stoneX[other] - scratch[0];
                                } else {
                                    CurlingGame.stoneX[first] = stoneX[other] + scratch[0];
                                }
                                CurlingGame.stoneSpeed[first] = impulse;
                                CurlingGame.stoneSpeed[other] = -1 * scratch[3] * menuIndex;
                                CurlingGame.stoneX[first] = stoneX[first] + stoneSpin[first];
                                CurlingGame.stoneY[first] = stoneY[first] - stoneSpeed[first];
                            }
                        }
                    }
                    other++;
                }
            }
            // `scratch[4]` counts the ticks of this throw for drift and rotation; `timer` paces
            // friction and is reset by sweeping.
            CurlingGame.timer = timer + 1;
            CurlingGame.scratch[4] = scratch[4] + 1;
            for (int i = 0; i < stoneCount; ++i) {
                if (!CurlingGame.flags[10 + i]) continue;
                // Every third `timer` tick the speed moves one step toward zero. Drift applies
                // every third `scratch[4]` tick, so spin 6 moves 3 tenths and spin 1 rounds down
                // to 0.
                CurlingGame.stoneY[i] = stoneY[i] - 45 * stoneSpeed[i] / 60;
                if (timer % 3 == 0 && stoneSpeed[i] != 0) {
                    CurlingGame.stoneSpeed[i] = stoneSpeed[i] - stoneSpeed[i] / Math.abs(stoneSpeed[i]);
                }
                if (stoneSpeed[i] == 0 || stoneSpin[i] == 0 || scratch[4] % 3 != 0) continue;
                CurlingGame.stoneX[i] = stoneX[i] + 15 * stoneSpin[i] / 30;
            }
            // The thrower glides on, losing 2 speed per tick until stopped.
            if (stoneSpeed[8] > 0) {
                CurlingGame.stoneY[8] = stoneY[8] - 45 * stoneSpeed[8] / 60;
                CurlingGame.stoneSpeed[8] = stoneSpeed[8] - 2;
            }
            // Advances the rotation frame every `powerMeter[3]` ticks, forward for a positive
            // direction and backward otherwise, with -1 wrapping to 7.
            if (stoneSpin[stoneCount - 1] != 0 && scratch[4] % powerMeter[3] == 0) {
                if (powerMeter[2] > 0) {
                    CurlingGame.spin = (spin + 1) % 8;
                } else {
                    CurlingGame.spin = spin - 1;
                }
                if (spin < 0) {
                    CurlingGame.spin = 7;
                }
            }
            CurlingGame.stoneX[9] = stoneX[stoneCount - 1] / 10 - 9;
            CurlingGame.stoneY[9] = stoneY[stoneCount - 1] - 260;
            // Left and right steer the stone in play 4 tenths every third held tick. Keys in
            // 0x120024, which include fire and up, sweep. Resetting `timer` every fifth sweep tick
            // means held sweeping costs about one speed step per five ticks instead of three. Left
            // is tested first, so steering wins over sweeping.
            if ((keys[0] & 0x10092) != 0) {
                CurlingGame.sweepCounters[0] = sweepCounters[0] + 1;
                if (sweepCounters[0] % 3 == 0) {
                    CurlingGame.stoneX[stoneCount - 1] = stoneX[stoneCount - 1] - 4;
                }
                CurlingGame.sweepCounters[3] = sweepCounters[3] + 1;
            } else if ((keys[0] & 0x120024) != 0) {
                CurlingGame.sweepCounters[1] = sweepCounters[1] + 1;
                if (sweepCounters[1] % 5 == 0) {
                    CurlingGame.timer = 0;
                }
                CurlingGame.sweepCounters[3] = sweepCounters[3] + 1;
            } else if ((keys[0] & 0x40248) != 0) {
                CurlingGame.sweepCounters[0] = sweepCounters[0] + 1;
                if (sweepCounters[0] % 3 == 0) {
                    CurlingGame.stoneX[stoneCount - 1] = stoneX[stoneCount - 1] + 4;
                }
                CurlingGame.sweepCounters[3] = sweepCounters[3] + 1;
            }
            // The view follows a moving stone until y 1175, then scrolls 10 pixels per tick toward
            // the far house and stops at 10.
            if (stoneY[stoneCount - 1] > 1175 && stoneSpeed[stoneCount - 1] > 0) {
                CurlingGame.scrollY = stoneY[stoneCount - 1] / 10 - 48;
            } else {
                CurlingGame.scrollY = scrollY - 10;
                if (scrollY <= 10) {
                    CurlingGame.scrollY = 10;
                }
            }
            // Past y -120, beyond the far end, the stone in play stops and is marked out.
            if (stoneY[stoneCount - 1] < -120) {
                CurlingGame.stoneSpeed[stoneCount - 1] = 0;
                CurlingGame.resultCode = 1;
            }
            // Stones off either side (x below 65 or above 755) leave play. The scan stops at the
            // first stone in play that is still moving.
            int i = 0;
            while (i < stoneCount) {
                if (CurlingGame.flags[10 + i]) {
                    if (stoneX[i] < 65 || stoneX[i] > 755) {
                        CurlingGame.flags[10 + i] = false;
                    }
                    if (stoneSpeed[i] != 0) {
                        break;
                    }
                }
                ++i;
            }
            // Reached only when nothing moves. Stones above y 1575, short of the house area, or
            // below 175, the back edge of the house, leave play; losing the stone in play plays
            // the out sound. All speeds and drifts are then zeroed.
            if (i == stoneCount) {
                for (i = 0; i < stoneCount; ++i) {
                    if (stoneY[i] > 1575 || stoneY[i] < 175) {
                        CurlingGame.flags[10 + i] = false;
                        if (i == stoneCount - 1) {
                            CurlingGame.resultCode = 1;
                            this.playSound(outSound);
                        }
                    }
                    CurlingGame.stoneSpeed[i] = 0;
                    CurlingGame.stoneSpin[i] = 0;
                }
                CurlingGame.state = 600;
                CurlingGame.timer = 0;
                return;
            }
        }
        if (state == 590) {
            if ((keys[1] & 0xa0104) != 0) {
                CurlingGame.menuIndex = (menuIndex + 1) % 2;
            }
            if ((keys[1] & 0x100020) != 0) {
                if (menuIndex == 0) {
                    CurlingGame.state = savedState;
                } else {
                    CurlingGame.state = -10;
                }
                CurlingGame.menuIndex = 0;
                CurlingGame.flags[1] = true;
                return;
            }
            CurlingGame.driveComputer();
        }
        // Waits 17 ticks. Then, when `resultCode` is 0, it counts the end's points, and in every
        // case it sets up the next stone.
        if (state == 600) {
            CurlingGame.driveComputer();
            CurlingGame.timer = timer + 1;
            if (timer > 16) {
                if (resultCode == 0) {
                    CurlingGame.candidateCount = 0;
                    // House test: squared distance to the centre (410, 560) of at most 148225, a
                    // radius of 385. So 175 is the house's back edge.
                    for (int i = 0; i < stoneCount; ++i) {
                        int dx = Math.abs(stoneX[i] - 410);
                        int dy = Math.abs(stoneY[i] - 560);
                        if (CurlingGame.flags[10 + i] && dx * dx + dy * dy <= 148225) {
                            CurlingGame.scratch[candidateCount] = dx;
                            CurlingGame.scratch[8 + candidateCount] = dy;
                            CurlingGame.scratch[16 + candidateCount] = (endIndex + i) % 2;
                            CurlingGame.scratch[24 + candidateCount] = stoneX[i];
                            CurlingGame.scratch[32 + candidateCount] = stoneY[i];
                            CurlingGame.scratch[40 + candidateCount] = i;
                            CurlingGame.candidateCount = candidateCount + 1;
                        }
                    }
                    // insertion sort of the stones in the house by distance to the centre
                    int i = 1;
                    while (i < candidateCount) {
                        int dx = scratch[i];
                        int dy = scratch[8 + i];
                        // `spin`, `timer` and `state` hold the entry being inserted, so `state`
                        // holds a stone index here. `state` must be assigned again below before
                        // anything returns or renders.
                        spin = scratch[16 + i];
                        timer = scratch[24 + i];
                        int sortY = scratch[32 + i];
                        state = scratch[40 + i];
                        int k;
                        for (k = i; k > 0 && dx * dx + dy * dy <= scratch[k - 1] * scratch[k - 1] + scratch[7 + k] * scratch[7 + k]; --k) {
                            CurlingGame.scratch[k] = scratch[k - 1];
                            CurlingGame.scratch[8 + k] = scratch[8 + k - 1];
                            CurlingGame.scratch[16 + k] = scratch[16 + k - 1];
                            CurlingGame.scratch[24 + k] = scratch[24 + k - 1];
                            CurlingGame.scratch[32 + k] = scratch[32 + k - 1];
                            CurlingGame.scratch[40 + k] = scratch[40 + k - 1];
                        }
                        CurlingGame.scratch[k] = dx;
                        CurlingGame.scratch[8 + k] = dy;
                        CurlingGame.scratch[16 + k] = spin;
                        CurlingGame.scratch[24 + k] = timer;
                        CurlingGame.scratch[32 + k] = sortY;
                        CurlingGame.scratch[40 + k] = state;
                        ++i;
                    }
                    // Only the side of the closest stone scores: one point per stone of that side
                    // before the first opposing stone in distance order. Example: order A A B A
                    // gives A 2 and B 0. With no stone in the house both stay 0.
                    CurlingGame.scores[scratch[16]] = 0;
                    CurlingGame.scores[(scratch[16] + 1) % 2] = 0;
                    for (i = 0; i < candidateCount && scratch[16] == scratch[16 + i]; ++i) {
                        CurlingGame.scores[scratch[16]] = scores[scratch[16]] + 1;
                    }
                }
                // An out stone is removed. Before the increment below, `flags[stoneCount + 9]` is
                // the flag of the stone in play.
                if (resultCode == 1) {
                    CurlingGame.flags[stoneCount + 9] = false;
                }
                CurlingGame.stoneCount = stoneCount + 1;
                CurlingGame.state = 300;
                // After eight stones, the end's points are recorded in the slots of the old
                // `endIndex` before it advances.
                if (stoneCount == 9) {
                    CurlingGame.scores[2 + endIndex * 2] = scores[0];
                    CurlingGame.scores[3 + endIndex * 2] = scores[1];
                    CurlingGame.endIndex = endIndex + 1;
                    int leader = scratch[16];
                    CurlingGame.visibleCount = 1;
                    // This reads the team column `scratch[16..23]`, so it must run before the aim
                    // offset below overwrites `scratch[17]`.
                    while (visibleCount < 8 && leader == scratch[16 + visibleCount]) {
                        CurlingGame.visibleCount = visibleCount + 1;
                    }
                    CurlingGame.scratch[0] = visibleCount;
                    CurlingGame.state = 700;
                }
                // Random aim offset of -79..79 for the computer, because `%` keeps the sign of
                // `nextInt`.
                CurlingGame.scratch[17] = random.nextInt() % 80;
                // The new stone starts on the centre line at y 3740, and the thrower at pixel 32.
                CurlingGame.stoneX[stoneCount - 1] = 410;
                CurlingGame.stoneY[stoneCount - 1] = 3740;
                CurlingGame.stoneX[8] = 32;
                CurlingGame.stoneY[8] = 3740;
                CurlingGame.scrollY = 326;
                CurlingGame.spin = 0;
                CurlingGame.powerMeter[0] = 0;
                CurlingGame.powerMeter[1] = 30;
                CurlingGame.flags[1] = true;
                CurlingGame.flags[stoneCount + 9] = true;
                CurlingGame.resultCode = 0;
                CurlingGame.timer = 0;
                return;
            }
            CurlingGame.flags[6] = true;
        }
        // Blinks the scoring stones for 30 ticks: only the closest stone for the first 15, then
        // every stone that counts.
        if (state == 700) {
            CurlingGame.flags[1] = true;
            CurlingGame.scrollY = 10;
            CurlingGame.timer = timer + 1;
            if (timer > 29) {
                CurlingGame.state = 750;
                return;
            }
            if (timer > 14) {
                CurlingGame.visibleCount = scratch[0];
            } else {
                CurlingGame.visibleCount = 1;
            }
        }
        // Any confirm press starts the next end through state 600 with the end banner, clearing
        // this end's points and stones.
        if (state == 750) {
            CurlingGame.scrollY = 326;
            if ((keys[1] & 0x300020) != 0) {
                CurlingGame.state = 600;
                CurlingGame.resultCode = 10;
                CurlingGame.scores[0] = 0;
                CurlingGame.scores[1] = 0;
                CurlingGame.timer = 0;
                for (int i = 0; i < 8; ++i) {
                    CurlingGame.flags[10 + i] = false;
                }
                if (endIndex == 3) {
                    CurlingGame.resultCode = 0;
                    int tied = 0;
                    // `scratch[0]` is side 0's margin over the three ends. Example: ends 2-0, 0-1
                    // and 0-1 give 0.
                    CurlingGame.scratch[0] = scores[2] - scores[3] + (scores[4] - scores[5]) + (scores[6] - scores[7]);
                    // Counts ends won by side 0 only when the margin is not negative. A positive
                    // margin replaces that count with 2, and a tied end is noted for the
                    // two-player replay rule.
                    for (int end = 0; end < endIndex && scratch[0] >= 0; ++end) {
                        if (scores[2 + end * 2] > scores[3 + end * 2]) {
                            CurlingGame.resultCode = resultCode + 1;
                        }
                        if (scores[2 + end * 2] == scores[3 + end * 2]) {
                            tied = 1;
                        }
                    }
                    if (scratch[0] > 0) {
                        CurlingGame.resultCode = 2;
                    }
                    // The margin is added to the run total now, and state 950 takes it back if the
                    // player retries.
                    CurlingGame.scores[8] = scores[8] + scratch[0];
                    CurlingGame.state = 800;
                    // Two players level on points with a tied end replay the match and keep the
                    // character images already loaded.
                    if (CurlingGame.flags[8] && scratch[0] == 0 && tied == 1) {
                        CurlingGame.state = 200;
                        CurlingGame.flags[19] = false;
                    }
                }
                CurlingGame.stoneCount = 0;
                CurlingGame.flags[1] = true;
                return;
            }
        }
        // A positive margin, or a level margin with at least two ends won (`resultCode` above 1),
        // wins the round: the resume point moves on and the high score may rise. Otherwise the
        // retry prompt follows. Two-player matches return to the title.
        if (state == 800 && (keys[1] & 0x300020) != 0) {
            CurlingGame.state = 950;
            if (scratch[0] > 0 || scratch[0] == 0 && resultCode > 1) {
                CurlingGame.maxRound = roundNumber + 1;
                if (scores[8] > scores[9]) {
                    CurlingGame.scores[9] = scores[8];
                }
                CurlingGame.state = 900;
            }
            if (CurlingGame.flags[8]) {
                this.returnToMenu();
            }
            CurlingGame.flags[1] = true;
            CurlingGame.menuIndex = 0;
            return;
        }
        // Advances the round. After round 6 the run ends, the resume point goes back to 1, and
        // state 999 shows the final screen. Progress is saved either way.
        if (state == 900) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0x300020) != 0) {
                CurlingGame.roundNumber = roundNumber + 1;
                CurlingGame.state = 200;
                CurlingGame.flags[19] = true;
                if (roundNumber > 6) {
                    CurlingGame.maxRound = 1;
                    CurlingGame.state = 999;
                }
                CurlingGame.savedScore = scores[8];
                CurlingGame.flags[21] = true;
                this.saveScores();
                return;
            }
        }
        // Entry 0 retries the round (state 200) after removing this match's margin from the total;
        // entry 1 goes to the main menu (state 0). Character images are kept.
        if (state == 950) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0xa0104) != 0) {
                CurlingGame.menuIndex = (menuIndex + 1) % 2;
            }
            if ((keys[1] & 0x100020) != 0) {
                CurlingGame.scores[8] = scores[8] - scratch[0];
                CurlingGame.state = 200 - 200 * menuIndex;
                CurlingGame.menuIndex = 0;
                CurlingGame.flags[19] = false;
                return;
            }
        }
        if (state == 999) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0x300020) != 0) {
                this.returnToMenu();
                return;
            }
        }
        if (state == 1000) {
            CurlingGame.flags[1] = true;
            if ((keys[1] & 0x400000) != 0) {
                this.returnToMenu();
                return;
            }
        }
        // Dirty flags are cleared only after drawing, so a branch that returns early leaves them
        // set for the next tick.
        this.render();
        CurlingGame.flags[1] = false;
        CurlingGame.flags[2] = false;
        CurlingGame.flags[3] = false;
        CurlingGame.flags[4] = false;
        CurlingGame.flags[5] = false;
        CurlingGame.flags[6] = false;
    }

    /**
     * Draws into the buffer from `getBufferGraphics`, then repaints. `painting` makes a nested or
     * overlapping call return at once. Soft keys change only when `state` differs from
     * `drawnState`.
     */
    public void render() {
        if (painting) return;
        painting = true;
        Graphics graphics = this.getBufferGraphics();
        System.gc();
        int current = state;
        // A full redraw, or the first frame of a new state, clears the whole screen and marks
        // every panel dirty.
        if (CurlingGame.flags[1] || drawnState != current) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            CurlingGame.flags[2] = true;
            CurlingGame.flags[3] = true;
            CurlingGame.flags[4] = true;
            CurlingGame.flags[5] = true;
            this.invalidate();
        }
        if (drawnState != current) {
            // Cases fall through on purpose. 590, 750 and 800 share the OK key of 850; 800 also
            // plays the win sound and 750 restarts the timer. Throw phases take the Pause key of
            // 600 only when coming back from the pause menu, so their key is not reset on every
            // phase change.
            switch (current) {
                case 900: 
                case 950: 
                case 999: {
                    this.setSoftKeys(CLG.texts.getStrings("cmdOK")[0], null);
                    break;
                }
                case -100: {
                    this.setSoftKeys(null, null);
                    app.exit();
                    break;
                }
                case 590: 
                case 750: 
                case 800: {
                    if (current == 800) {
                        this.playSound(winSound);
                    }
                }
                case 850: {
                    this.setSoftKeys(CLG.texts.getStrings("cmdOK")[0], null);
                    if (current != 750) break;
                    this.cancelTimer();
                    this.startTimer(5000L, 20);
                    break;
                }
                case 300: 
                case 350: 
                case 400: 
                case 450: 
                case 500: 
                case 550: {
                    if (drawnState != 590) break;
                }
                case 600: {
                    this.setSoftKeys(CLG.texts.getStrings("cmdPause")[0], null);
                    break;
                }
                case 0: 
                case 100: 
                case 200: {
                    this.setSoftKeys(CLG.texts.getStrings("cmdOK")[0], CLG.texts.getStrings("cmdBack")[0]);
                    this.cancelTimer();
                    this.startTimer(5000L, 20);
                    break;
                }
                case -10: {
                    this.setSoftKeys(CLG.texts.getStrings("frmMenu")[1], CLG.texts.getStrings("cmdMenu")[0]);
                    break;
                }
                case -1: {
                    this.setSoftKeys(null, null);
                    break;
                }
                case 1000: {
                    this.setSoftKeys(CLG.texts.getStrings("cmdBack")[0], null);
                    break;
                }
            }
            drawnState = current;
        }
        if (redrawFlag != 0) {
            CurlingGame.redrawFlag = 0;
            CurlingGame.flags[1] = true;
        }
        // From here drawing uses play-area coordinates, 0..119 each way.
        graphics.translate(screenOffset[0] - graphics.getTranslateX(), screenOffset[1] - graphics.getTranslateY());
        if (current == -10 || current == 0 || current == 10) {
            graphics.translate(60 + screenOffset[0] / 2 - graphics.getTranslateX(), -12 - graphics.getTranslateY());
            int offsetX = screenOffset[0];
            int offsetY = screenOffset[1];
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, offsetX, offsetY);
            graphics.setColor(0);
            graphics.drawImage(images[0], offsetX / 2, 28, centerTopAnchor);
            if (current == -10) {
                // Pads the high score to six digits: 42 gives "0000042", then the last six
                // characters, "000042".
                String string = "00000" + Integer.toString(scores[9]);
                string = string.substring(string.length() - 6);
                graphics.drawString("HISCORE \u00a0" + string, offsetX / 2, 112, centerTopAnchor);
                try {
                    Thread.sleep(80L);
                } catch (Exception exception) {
                }
            }
            graphics.translate(screenOffset[0] - graphics.getTranslateX(), screenOffset[1] - graphics.getTranslateY());
            // Markers sit on both sides of entry `menuIndex`, 12 pixels per row.
            if (current >= 0 && current <= 10) {
                if (current == 0) {
                    graphics.drawImage(images[2], 20, 86 + menuIndex * 12, topLeftAnchor);
                    graphics.drawImage(images[2], 95, 86 + menuIndex * 12, topLeftAnchor);
                    this.drawCentered(graphics, specificStrings[0], 60, 84);
                    this.drawCentered(graphics, specificStrings[1], 60, 96);
                } else {
                    graphics.drawImage(images[2], 10, 86 + menuIndex * 12, topLeftAnchor);
                    graphics.drawImage(images[2], 105, 86 + menuIndex * 12, topLeftAnchor);
                    this.drawCentered(graphics, specificStrings[14], 60, 84);
                    this.drawCentered(graphics, specificStrings[15], 60, 96);
                }
            }
        }
        if (current == -1) {
            int fontHeight = graphics.getFont().getHeight();
            // The frame is `loadTotal + 3` wide and the fill grows to `loadProgress`, so a 50-unit
            // load gives a 53-pixel frame.
            int barWidth = loadTotal + 3;
            int barHeight = 8;
            int textY = (this.getHeight() - fontHeight - 2 - barHeight) / 2 - screenOffset[1];
            int centerX = this.getWidth() / 2 - screenOffset[0];
            int barX = (this.getWidth() - barWidth) / 2 - screenOffset[0];
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            this.drawCentered(graphics, commonStrings[0], 60, textY);
            graphics.drawRect(barX, textY + fontHeight + 6, barWidth, barHeight);
            graphics.setColor(palette[2]);
            graphics.fillRect(barX + 2, textY + fontHeight + 8, loadProgress, barHeight - 3);
        }
        if (current == 100) {
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, 120, 62);
            graphics.setColor(palette[2]);
            graphics.fillRect(0, 29, 120, 25);
            graphics.setColor(0);
            for (int i = 0; i < 8; ++i) {
                graphics.drawImage(images[45 + i], gridPositions[i % 4], gridPositions[4 + i / 4], topLeftAnchor);
                graphics.drawRect(gridPositions[i % 4] - 1, gridPositions[4 + i / 4] - 1, 19, 13);
            }
            // In a two-player match the header shows which pick is being made, 1 or 2.
            if (flags[8]) {
                this.drawCentered(graphics, specificStrings[16] + ' ' + (scratch[0] + 1) + ':', 60, 0);
            } else {
                this.drawCentered(graphics, specificStrings[10], 60, 0);
            }
            // Entries 0..6 show a name; entry 7, the random pick, has none.
            if (menuIndex < 7) {
                this.drawText(graphics, specificStrings[3 + menuIndex], 12, 16);
            }
            // `timer` runs 0..4 after each cursor move, so over four ticks the icon slides in from
            // the right edge and the portrait from the left.
            int iconOffset = (this.getWidth() - 11 + screenOffset[0]) * timer / 4;
            graphics.drawImage(images[45 + rollSequence[scratch[0]]], this.getWidth() + screenOffset[0] - iconOffset, 32, topLeftAnchor);
            graphics.drawRect(this.getWidth() + screenOffset[0] - iconOffset - 1, 31, 19, 13);
            int portraitOffset = (48 + screenOffset[0] + 65) * timer / 4;
            graphics.drawImage(images[53 + rollSequence[scratch[0]]], -48 - screenOffset[0] + portraitOffset, 30, topLeftAnchor);
            graphics.drawRect(-49 - screenOffset[0] + portraitOffset, 29, 32, 24);
            // Outlines the first player's pick while the second player chooses.
            if (scratch[0] > 0) {
                graphics.setColor(palette[2]);
                graphics.drawRect(gridPositions[rollSequence[0] % 4] - 1, gridPositions[4 + rollSequence[0] / 4] - 1, 19, 13);
                graphics.drawRect(gridPositions[rollSequence[0] % 4] - 2, gridPositions[4 + rollSequence[0] / 4] - 2, 21, 15);
            }
            graphics.setColor(palette[3]);
            graphics.drawRect(gridPositions[menuIndex % 4] - 1, gridPositions[4 + menuIndex / 4] - 1, 19, 13);
            graphics.setColor(palette[4]);
            graphics.drawRect(gridPositions[menuIndex % 4] - 2, gridPositions[4 + menuIndex / 4] - 2, 21, 15);
        }
        if (current == 200) {
            // Rounds 1..3 show a number with a fixed word; rounds 4..6 use strings 11..13.
            if (roundNumber < 4) {
                this.drawCentered(graphics, "" + roundNumber + ". " + specificStrings[17], 60, 13);
            } else {
                this.drawCentered(graphics, specificStrings[11 + roundNumber - 4], 60, 13);
            }
            this.drawCentered(graphics, specificStrings[3 + rollSequence[0]], 20, 73);
            this.drawCentered(graphics, "vs.", 60, 76);
            this.drawCentered(graphics, specificStrings[3 + rollSequence[roundNumber]], 100, 73);
            graphics.drawImage(images[45 + rollSequence[0]], 21, 43, topLeftAnchor);
            graphics.drawImage(images[45 + rollSequence[roundNumber]], 81, 43, topLeftAnchor);
            graphics.drawRect(20, 42, 19, 13);
            graphics.drawRect(80, 42, 19, 13);
        }
        // Throw and summary screens: an 84 by 96 lane, the meters below it, and the score box and
        // map to the right, each redrawn only when its flag is set.
        if (current >= 300 && current <= 800) {
            if (flags[2]) {
                graphics.setColor(palette[0]);
                graphics.translate(screenOffset[0] - graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.fillRect(0, 0, 84, this.getHeight());
                graphics.translate(screenOffset[0] - graphics.getTranslateX(), screenOffset[1] - graphics.getTranslateY());
                graphics.setColor(0);
                graphics.drawLine(41, 0, 41, 95);
                // The house at the throwing end, drawn while the view is near the start.
                if (scrollY > 244) {
                    int top = 342 - scrollY;
                    graphics.drawLine(0, 373 - scrollY, 84, 373 - scrollY);
                    graphics.drawLine(0, 405 - scrollY, 84, 405 - scrollY);
                    graphics.drawImage(images[5], 10, top, topLeftAnchor);
                    graphics.drawImage(images[6], 41, top, topLeftAnchor);
                    graphics.drawImage(images[7], 10, top + 32, topLeftAnchor);
                    graphics.drawImage(images[8], 41, top + 32, topLeftAnchor);
                }
                if (scrollY < 279 && scrollY > 179) {
                    graphics.drawLine(0, 278 - scrollY, 84, 278 - scrollY);
                }
                if (scrollY < 152 && scrollY > 52) {
                    graphics.drawLine(0, 151 - scrollY, 84, 151 - scrollY);
                }
                // The far house; the line at `56 - scrollY` passes through the scoring centre, y
                // 560 in tenths.
                if (scrollY < 89) {
                    int top = 25 - scrollY;
                    graphics.drawLine(0, 24 - scrollY, 84, 24 - scrollY);
                    graphics.drawLine(0, 56 - scrollY, 84, 56 - scrollY);
                    graphics.drawImage(images[5], 10, top, topLeftAnchor);
                    graphics.drawImage(images[6], 41, top, topLeftAnchor);
                    graphics.drawImage(images[7], 10, top + 32, topLeftAnchor);
                    graphics.drawImage(images[8], 41, top + 32, topLeftAnchor);
                }
                // Aim arrows blink, shown for `timer` 0..6 of its 0..14 cycle, and stay hidden on
                // the computer's turns.
                if (!CurlingGame.flags[9] && current == 350 && timer / 7 == 0) {
                    graphics.drawImage(images[70], 63, 58, topLeftAnchor);
                    graphics.drawImage(images[71], 9, 58, topLeftAnchor);
                }
                if (current != 700 && current != 750) {
                    for (int i = 0; i < stoneCount; ++i) {
                        if (!CurlingGame.flags[i + 10]) continue;
                        int y = stoneY[i] / 10 - scrollY - 6;
                        if (y >= 96) continue;
                        graphics.drawImage(images[1], stoneX[i] / 10 - 6, y, topLeftAnchor);
                        if (i == stoneCount - 1) {
                            // The stone in play shows frame `spin`: side 1 uses images 37..44 and
                            // side 0 uses 29..36, matching the `29 + 8 * side` used for the other
                            // stones.
                            graphics.drawImage(images[37 + spin - 8 * ((endIndex + stoneCount) % 2)], stoneX[i] / 10 - 3, y + 3, topLeftAnchor);
                            continue;
                        }
                        graphics.drawImage(images[29 + 8 * ((endIndex + i) % 2)], stoneX[i] / 10 - 3, y + 3, topLeftAnchor);
                    }
                } else {
                    // In the summary `endIndex` has already advanced, so a stone's side is
                    // `(endIndex + 1 + i) % 2`. The first `visibleCount` stones appear only on odd
                    // ticks.
                    for (int i = 0; i < candidateCount; ++i) {
                        if (i >= visibleCount || timer % 2 != 0) {
                            int y = stoneY[scratch[40 + i]] / 10 - scrollY - 6;
                            graphics.drawImage(images[1], stoneX[scratch[40 + i]] / 10 - 6, y, topLeftAnchor);
                            graphics.drawImage(images[29 + 8 * ((endIndex + 1 + scratch[40 + i]) % 2)], stoneX[scratch[40 + i]] / 10 - 3, y + 3, topLeftAnchor);
                        }
                    }
                }
                int throwerY = stoneY[8] / 10 - scrollY;
                if (throwerY < 96 && current != 600 && current < 700) {
                    // The thrower uses frame 72 for side 0 and 75 for side 1, and is hidden in
                    // state 600 and during the summary.
                    graphics.drawImage(images[72 + 3 * (1 - (endIndex + stoneCount) % 2)], stoneX[8] - 6, throwerY, topLeftAnchor);
                }
                int sweeperY = stoneY[9] / 10 - scrollY;
                if (sweeperY >= -20) {
                    // The sweeper alternates between two frames with the parity of
                    // `sweepCounters[3]`.
                    graphics.drawImage(images[73 + sweepCounters[3] % 2 + 3 * (1 - (endIndex + stoneCount) % 2)], stoneX[9] + 9, sweeperY - 2, topLeftAnchor);
                }
                CurlingGame.flags[3] = true;
            }
            if (flags[3]) {
                graphics.setColor(palette[0]);
                graphics.fillRect(0, 97, 85, 22);
                graphics.setColor(0);
                graphics.drawRect(23, 110, 59, 6);
                graphics.fillRect(51, 111, 4, 5);
                graphics.drawRect(0, 96, 84, 23);
                graphics.fillRect(23, 100, 60, 6);
                graphics.setColor(palette[1]);
                // The power bar is `powerMeter[0] - 2` wide. The curl marker sits at `24 + 54 *
                // curl / 60`, so straight (30) lands at 51 on the centre tick.
                if (powerMeter[0] > 2 && !CurlingGame.flags[9]) {
                    graphics.fillRect(24, 101, powerMeter[0] - 2, 4);
                }
                if (!CurlingGame.flags[9]) {
                    graphics.fillRect(24 + 54 * powerMeter[1] / 60, 111, 4, 5);
                }
                graphics.drawImage(images[60], 5, 101, topLeftAnchor);
                graphics.drawImage(images[61], 5, 111, topLeftAnchor);
            }
            // Remaining stones per side are `(8 + endIndex % 2 - stoneCount) / 2` and `(9 -
            // endIndex % 2 - stoneCount) / 2`. Example: end 0 with stone 1 in play gives 3 and 4.
            if (flags[4]) {
                graphics.setColor(palette[0]);
                graphics.fillRect(84, 0, 35, 40);
                graphics.setColor(0);
                graphics.drawRect(84, 0, 35, 40);
                graphics.drawImage(images[78], 86, 2, topLeftAnchor);
                graphics.drawImage(images[79], 86, 22, topLeftAnchor);
                graphics.drawImage(images[scores[0] + 9], 87, 9, topLeftAnchor);
                graphics.drawImage(images[scores[1] + 19], 87, 29, topLeftAnchor);
                for (int i = 0; i < (8 + endIndex % 2 - stoneCount) / 2; ++i) {
                    graphics.drawImage(images[2], 106 + 7 * (i % 2), 8 + 6 * (i / 2), topLeftAnchor);
                }
                for (int i = 0; i < (9 - endIndex % 2 - stoneCount) / 2; ++i) {
                    graphics.drawImage(images[3], 106 + 7 * (i % 2), 28 + 6 * (i / 2), topLeftAnchor);
                }
            }
            // Map at one thirtieth scale. Only map y 1..74 is drawn, so stones above y 2309 or
            // below y 90 are left off.
            if (flags[5]) {
                graphics.setColor(palette[0]);
                graphics.fillRect(84, 45, 35, 74);
                graphics.setColor(0);
                graphics.drawRect(84, 45, 18, 74);
                graphics.drawRect(102, 45, 17, 74);
                graphics.drawRect(84, 57, 35, 32);
                graphics.drawImage(images[4], 92, 47, topLeftAnchor);
                for (int i = 0; i < stoneCount && current < 700; ++i) {
                    if (!CurlingGame.flags[i + 10]) continue;
                    int mapY = stoneY[i] / 30 - 2;
                    if (mapY >= 75 || mapY <= 0) continue;
                    graphics.drawImage(images[2 + (endIndex + i) % 2], 87 + stoneX[i] / 30, 39 + mapY, topLeftAnchor);
                }
                graphics.fillRect(84, 41, 36, 5);
            }
            // Banner for `resultCode` 1 (out), 5 (whose turn) or 10 (which end starts).
            if (flags[6] && resultCode > 0) {
                graphics.setColor(palette[2]);
                graphics.fillRect(0, 31, 84, 14);
                if (resultCode == 1) {
                    graphics.drawImage(images[64], 12, 33, topLeftAnchor);
                }
                if (resultCode == 5) {
                    graphics.drawImage(images[62 + (endIndex + stoneCount) % 2], 30, 33, topLeftAnchor);
                }
                if (resultCode == 10) {
                    graphics.drawImage(images[65 + endIndex], 12, 33, topLeftAnchor);
                }
            }
        }
        // Pause menu with a marker beside the chosen entry, 14 pixels per row.
        if (current == 590) {
            graphics.setColor(palette[2]);
            graphics.fillRect(0, 62, 84, 29);
            graphics.setColor(0);
            this.drawCentered(graphics, CLG.texts.getStrings("cmdContinue")[0], 43, 64);
            this.drawCentered(graphics, CLG.texts.getStrings("cmdBack")[0], 43, 78);
            graphics.drawImage(images[2], 7, 67 + menuIndex * 14, topLeftAnchor);
            graphics.drawImage(images[2], 74, 67 + menuIndex * 14, topLeftAnchor);
        }
        // Per-end scoreboard. On the round-won screen it is shifted 17 pixels right with no
        // background, and each end's digits sit at `31 + 19 * end`.
        if (current == 750 || current == 900 || current == 590) {
            int shift = 17;
            if (current <= 750) {
                shift = 0;
                graphics.setColor(palette[2]);
                graphics.fillRect(layoutCoords[16], layoutCoords[17], 84, 35);
            }
            graphics.setColor(0);
            graphics.drawRect(shift + layoutCoords[16], layoutCoords[17], 84, 35);
            for (int j = 0; j < 16; j += 4) {
                graphics.drawLine(shift + layoutCoords[j], layoutCoords[j + 1], shift + layoutCoords[j + 2], layoutCoords[j + 3]);
            }
            graphics.drawImage(images[78], shift + 2, 31, topLeftAnchor);
            graphics.drawImage(images[79], shift + 2, 47, topLeftAnchor);
            for (int j = 0; j < endIndex; ++j) {
                graphics.drawImage(images[scores[2 + j * 2] + 9], shift + 31 + 19 * j, 28, topLeftAnchor);
                graphics.drawImage(images[scores[3 + j * 2] + 19], shift + 31 + 19 * j, 45, topLeftAnchor);
            }
        }
        // Match result image; the two-player version adds a second image beside it.
        if (current == 800) {
            graphics.setColor(palette[2]);
            graphics.fillRect(0, 31, 84, 14);
            if (CurlingGame.flags[8]) {
                graphics.drawImage(images[62 + resultCode / 2], 4, 33, topLeftAnchor);
                graphics.drawImage(images[69], 35, 33, topLeftAnchor);
            } else {
                graphics.drawImage(images[68 + resultCode / 2], 12 + 6 * (resultCode / 2), 33, topLeftAnchor);
            }
        }
        // Margin and total are drawn as two images each, taken from slots 9..18 by tens and units.
        if (current == 900) {
            this.drawCentered(graphics, commonStrings[10], 60, 2);
            this.drawText(graphics, specificStrings[2], 19, 67);
            this.drawText(graphics, specificStrings[18], 19, 85);
            graphics.drawImage(images[9 + scratch[0] / 10], 76, 68, topLeftAnchor);
            graphics.drawImage(images[9 + scratch[0] % 10], 92, 68, topLeftAnchor);
            graphics.drawImage(images[9 + scores[8] / 10], 76, 86, topLeftAnchor);
            graphics.drawImage(images[9 + scores[8] % 10], 92, 86, topLeftAnchor);
        }
        if (current == 950) {
            this.drawCentered(graphics, commonStrings[7], 60, 43);
            this.drawCentered(graphics, commonStrings[8], 60, 73);
            this.drawCentered(graphics, commonStrings[9], 60, 91);
            graphics.drawImage(images[2], 35, 76 + menuIndex * 19, topLeftAnchor);
            graphics.drawImage(images[2], 80, 76 + menuIndex * 19, topLeftAnchor);
        }
        if (current == 999) {
            this.drawCentered(graphics, commonStrings[10], 60, 11);
            this.drawText(graphics, specificStrings[2], 19, 73);
            graphics.drawImage(images[45 + rollSequence[0]], 17, 36, topLeftAnchor);
            graphics.drawImage(images[53 + rollSequence[0]], 72, 30, topLeftAnchor);
            graphics.drawImage(images[9 + scores[8] / 10], 76, 74, topLeftAnchor);
            graphics.drawImage(images[9 + scores[8] % 10], 92, 74, topLeftAnchor);
            graphics.drawRect(16, 35, 19, 13);
        }
        if (current == 1000) {
            this.drawCentered(graphics, specificStrings[2], 60, 15);
            this.drawCentered(graphics, "" + scores[8], 60, 41);
            this.drawCentered(graphics, CLG.texts.getStrings("frmHighscores")[0], 60, 66);
            this.drawCentered(graphics, "" + scores[9], 60, 92);
        }
        // Blanks the bands above and below the 120-pixel play area.
        if (screenOffset[1] > 0) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, this.getWidth(), screenOffset[1]);
            graphics.fillRect(0, 120 + screenOffset[1], this.getWidth(), screenOffset[1]);
        }
        // The flag is cleared before `repaint` and `serviceRepaints`, which push the buffer to the
        // screen.
        painting = false;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Centres on `x` using `BaseCanvas.font`'s width, so the result is centred only when that font
     * is the one drawn with.
     */
    public void drawCentered(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        // The 8 lowers the text onto its baseline.
        graphics.drawString(text, x - BaseCanvas.font.stringWidth(text) / 2, y + 8, Graphics.BASELINE | Graphics.LEFT);
    }

    public void drawText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y + 8, Graphics.BASELINE | Graphics.LEFT);
    }

    /**
     * Writes the twelve numbers `loadResources` reads: two scores, then the resume round, resume
     * total and eight characters, or zeros for the resume part when `flags[21]` is clear.
     */
    public void saveScores() {
        int i;
        int[] values = new int[12];
        values[0] = scores[9];
        values[1] = scores[10];
        if (CurlingGame.flags[21]) {
            values[2] = maxRound;
            values[3] = savedScore;
            for (i = 0; i < 8; ++i) {
                values[i + 4] = savedSequence[i];
            }
        } else {
            values[2] = 0;
            values[3] = 0;
            for (i = 0; i < 8; ++i) {
                values[i + 4] = 0;
            }
        }
        // Cleared whether or not the write below succeeds.
        CurlingGame.flags[21] = false;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("curling_high", true);
            for (i = 0; i < values.length; ++i) {
                byte[] bytes = String.valueOf(values[i]).getBytes();
                // Ids below `getNextRecordID()` are updated in place and the rest are appended. On
                // a new store the appends take ids 1, 2, 3 and so on in order, which matches the
                // reads.
                if (i + 1 < recordStore.getNextRecordID()) {
                    recordStore.setRecord(i + 1, bytes, 0, bytes.length);
                    continue;
                }
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception exception) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Plays the sound once when the app's sound switch is on; playback errors are ignored.
     */
    public void playSound(Sound sound) {
        if (!app.soundEnabled) {
            return;
        }
        try {
            sound.play(1);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads a bundled resource to the end. On a read error it returns what was read so far, and a
     * missing resource gives an empty array.
     */
    private byte[] loadBytes(String path) {
        InputStream inputStream = this.getClass().getResourceAsStream(path);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
        } catch (Exception exception) {}
        return byteArrayOutputStream.toByteArray();
    }
}
