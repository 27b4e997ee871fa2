/*
 * Runs a rhythm game on a 176x208 full-screen canvas, together with the menus, tutorial,
 * high-score tables and saved settings around it. In play the player types a digit sequence with
 * keys 1 to 4 and fires it with a trigger digit 7 to 9 inside a 250 ms window on each side of the
 * bar line. run() reschedules itself with Display.callSerially every frame and dispatches on the
 * static state value: splash screens, init, menu, loading, play, session end and exit screen.
 * paint() draws whatever that state needs. All data sits in static fields shared by every method,
 * and keys queued by keyPressed are consumed on the next frame by updateScript, updateDialog or
 * handleKey. Static backgrounds are rendered once into backBuffer and copied back over dirty
 * areas, so most drawing code repaints only the rectangles that changed.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Index of the last pattern returned by randomPattern, shared by all groups. The starting
     * value -1 matches no index, so the first pick is never bumped.
     */
    private static int lastRandom = -1;
    /**
     * Set when an event animation has painted over the bottom bar. drawHud then restores that
     * strip from backBuffer, redraws the whole bar once and clears the flag.
     */
    private static boolean hudRefresh = false;
    private static Display display;
    private static boolean paused;
    /**
     * Timestamp of the previous frame, from which run() derives dt. resumeGame, menu setup and
     * loading reset it so paused or loading time is not fed into the game clock.
     */
    private static long lastTime;
    private static Random random;
    /**
     * Monospace, plain, small system font. charWidths is filled from it at init, and all text
     * layout assumes its widths.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Text line height in pixels, used by every layout formula. With 13, the recurring gap term in
     * drawScript and updateScript evaluates to 12.
     */
    private static int lineHeight = 13;
    /**
     * Makes the next paint redraw the whole screen instead of small dirty rectangles. paintGame
     * clears it as soon as it reads it.
     */
    private static boolean repaintNeeded;
    /**
     * Top-level state dispatched by run() and paint(): 7 and 6 are splash screens, 0 is one-time
     * init, 1 menu setup, 2 menu, 3 game loading, 4 play, 5 end of session, and 8 the exit screen
     * before M.quit().
     */
    private static byte state;
    /**
     * True while the pause menu was opened by the player's key rather than by hideNotify. In that
     * case showNotify does not resume the game on its own.
     */
    private static boolean menuPending = false;
    /**
     * Set by hideNotify. The first key pressed afterwards is swallowed, and run() skips all state
     * logic while the flag is set.
     */
    public static boolean hidden = false;
    /**
     * True while state 3 is loading, during which keyPressed ignores keys. run() clears it at the
     * start of every frame.
     */
    public static boolean loading;
    /**
     * Play mode: 0 is the tutorial, and 1, 2 and 3 are set by the start rows of scenes 7, 6 and 8.
     * Mode 3 counts time upward and ends only when morale is exhausted.
     */
    private static int gameMode;
    private static long stateTimer = 0L;
    /**
     * Menu world index 0..4. Worlds 3 and 4 reuse the artwork and titles of worlds 1 and 2 (world
     * minus 2) and play levels 5..9.
     */
    private static byte world;
    /**
     * Sub-variant of a mode: it selects the background set, and value 2 selects the stage-based
     * background. In mode 2 it advances 0, 1, 2 across consecutive wins.
     */
    private static byte variant = 0;
    /**
     * Loading bar percentage 0..100 drawn by drawTitle.
     */
    private static byte progress;
    /**
     * Level 0..9. level % 5 indexes the tuning tables, and level >= 5 switches to two-beat bars,
     * 1.5x morale values and the second high-score table of the mode.
     */
    private static int level;
    /**
     * Which of three choices (0..2) is picked in the actor scene. startGame adds it to the
     * background animation index.
     */
    private static int actorIndex;
    private static byte savedActorIndex;
    /**
     * Menu value 0..4 changed by row type 12. A game may only start while it does not exceed
     * unlockedLevel.
     */
    private static byte selection;
    /**
     * Elapsed play time saved by endRound in mode 3, so the HUD keeps showing it during the ending
     * animation.
     */
    private static int savedTime;
    /**
     * Number of extra step levels granted in mode 3, one per 120 s survived.
     */
    private static byte bonusStep;
    /**
     * First persisted byte. loadStrings stores the chosen language index here; the default -1 (no
     * record yet) makes init open the language scene 12.
     */
    private static int savedLanguage = -1;
    private static boolean soundOn = true;
    /**
     * Persisted boolean, flipped by option row type 17.
     */
    private static boolean optionFlag = false;
    /**
     * Highest world or level index the player may start, persisted. The results scene raises it
     * after a mode-2 game played at that index.
     */
    private static byte unlockedLevel = 0;
    /**
     * Three-letter name. In the name editor the first letter cycles A..Z and the others cycle
     * a..z.
     */
    private static String playerName = "Aaa";
    /**
     * Six high-score tables of five entries each, best first, with names holding the matching
     * entries. The tables come in pairs for modes 1, 2 and 3, and the second table of each pair is
     * for levels 5..9.
     */
    private static int scores[][] = {{5945, 3605, 1400, 320, 185}, {12120, 5640, 2470, 1180, 370},
            {5945, 3605, 1400, 320, 185}, {12120, 5640, 2470, 1180, 370}, {5945, 3605, 1400, 320, 185},
            {12120, 5640, 2470, 1180, 370}};
    private static String names[][] = {{"Ann", "Bob", "Cal", "Dee", "Eva"}, {"Bob", "Dee", "Ann", "Cal", "Eva"},
            {"Ann", "Bob", "Cal", "Dee", "Eva"}, {"Bob", "Dee", "Ann", "Cal", "Eva"},
            {"Ann", "Bob", "Cal", "Dee", "Eva"}, {"Bob", "Dee", "Ann", "Cal", "Eva"}};
    /**
     * Group boundaries within patterns: group g owns indices randomRanges[g] to
     * randomRanges[g+1]-1, so group 2 is patterns 4..6. The last value, 21, is the pattern count.
     */
    private static final int randomRanges[] = {0, 1, 4, 7, 12, 17, 21};
    /**
     * Pattern index a step level starts from after a completed or failed row, indexed by stepIndex
     * and passed straight to buildSequence.
     */
    private static final int stepTargets[] = {0, 1, 4, 8, 7, 12};
    /**
     * Each row holds up to five digits (1..4) to type, then the default trigger digit at [5] and
     * the digit count at [6]. For example, {1, 2, 3, 0, 0, 8, 3} becomes the sequence 1 2 3 with
     * trigger 8.
     */
    private static final int patterns[][] = {{0, 0, 0, 0, 0, 8, 0}, {1, 0, 0, 0, 0, 8, 1}, {2, 0, 0, 0, 0, 9, 1},
            {3, 0, 0, 0, 0, 8, 1}, {2, 3, 0, 0, 0, 8, 2}, {3, 1, 0, 0, 0, 9, 2}, {1, 2, 0, 0, 0, 8, 2},
            {1, 2, 3, 0, 0, 8, 3}, {3, 2, 1, 0, 0, 9, 3}, {2, 1, 3, 0, 0, 8, 3}, {4, 1, 1, 0, 0, 9, 3},
            {2, 4, 3, 0, 0, 8, 3}, {1, 2, 3, 1, 0, 9, 4}, {1, 3, 1, 2, 0, 9, 4}, {2, 3, 1, 2, 0, 8, 4},
            {4, 1, 3, 1, 0, 8, 4}, {2, 1, 4, 3, 0, 9, 4}, {1, 3, 3, 1, 2, 9, 5}, {3, 1, 1, 2, 1, 8, 5},
            {4, 1, 3, 1, 4, 9, 5}, {3, 1, 4, 1, 4, 9, 5}};
    /**
     * stepTable[stepIndex][stepPos] holds the morale gained on success at [0], the loss on a miss
     * at [1] (half on a partial miss) and the pattern group of the next round at [2]. Row s has
     * s+4 positions, so the row above always contains the position index the current row is using.
     */
    private static final short stepTable[][][] = {{{1,3,0,10},{2,3,1,20},{3,3,2,20},{4,5,2,30}}, {{2,5,1,15},{3,5,2,30},{5,5,2,30},{6,9,3,45},{8,17,3,75}}, {{3,9,2,30},{6,9,3,90},{9,9,3,90},{12,18,3,150},{15,33,4,150},{18,51,4,240}}, {{5,14,3,135},{9,14,3,135},{14,14,4,225},{18,27,4,225},{23,50,4,360},{27,77,5,360},{32,108,5,585}}, {{6,18,3,300},{12,18,4,300},{18,18,4,300},{24,36,4,480},{30,66,4,480},{36,102,5,780},{42,144,5,780},{48,198,5,780}}};
    /**
     * Mode 3 morale loss per miss, indexed by the sequence's digit count. A partial miss costs
     * half, so a two-digit miss costs 10, or 5 when partial.
     */
    private static final int penalties[] = {3, 5, 10, 20, 30, 35};
    /**
     * Score per success. Row 0 is for four-beat bars and row 1 for two-beat bars, and the column
     * is the digit count: three digits at four beats give 40.
     */
    private static final int scoreDeltas[][] = {{10, 20, 30, 40, 70, 150}, {20, 35, 60, 80, 140, 350}};
    /**
     * MIDP key codes of the digit keys 0..9 (ASCII '0'..'9'), indexed by the digit.
     */
    private static final int keyCodes[] = { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9 };
    /**
     * Sequence of the current step level, with the digits followed by the trigger digit as the
     * last element. Null while nothing is shown.
     */
    private static int currentSeq[];
    /**
     * Optional harder alternative from the row above. It is non-null only when resolveRound
     * offered one for this bar.
     */
    private static int nextSeq[];
    /**
     * Pattern index for the next currentSeq, built when the bar resolves; -1 yields a null
     * sequence. nextTarget does the same for nextSeq.
     */
    private static int targetStep;
    private static int nextTarget;
    /**
     * Number of digits matched so far in the sequence being followed.
     */
    private static int inputIndex;
    /**
     * Which sequence the typing follows: 0 still undecided, 1 currentSeq, 2 nextSeq, -1 failed for
     * this bar.
     */
    private static int inputSide;
    /**
     * Height of the animated sequence panel: 26 with one row, 47 with two.
     */
    private static int panelHeight;
    /**
     * Panel movement not yet turned into whole pixels, in 1/200 px, so frames shorter than 10 ms
     * still add up.
     */
    private static long panelTime;
    /**
     * The last* fields record what drawStatus drew last frame so unchanged parts can be skipped.
     * Giving them values that cannot occur forces a redraw.
     */
    private static int lastPanelHeight;
    private static int lastCombo;
    /**
     * Milliseconds into the current beat, 0..999.
     */
    private static int beatTimer;
    /**
     * Beat index within the bar, 0..beatsPerRound-1. A bar resolves 250 ms after beat 0 begins.
     */
    private static int beat;
    private static int lastMarker;
    private static int lastStepCount;
    private static int lastTarget;
    /**
     * Beats per bar: 4 for levels 0..4 and 2 for levels 5..9. It also selects the score row.
     */
    private static int beatsPerRound;
    /**
     * Round phase: 0 waiting for input, 1 success, 2 miss, 3 trigger on time but typing invalid, 7
     * intro countdown, 8 won ending, 9 lost ending.
     */
    private static int subState;
    /**
     * Lets one mistimed trigger press commit a side without failing the bar. A second mistimed
     * press fails it.
     */
    private static boolean answered;
    /**
     * Set when a bar ends. The bar is only resolved once beatTimer passes 250, after the on-time
     * window has closed.
     */
    private static boolean roundReady;
    /**
     * Starts equal to minStep and becomes topStep once any row has been completed. From then on a
     * miss still offers the row above.
     */
    private static int maxLevel;
    /**
     * Current row in stepTable (step level); stepPos below is the position inside that row.
     */
    private static int stepIndex;
    private static int stepPos;
    /**
     * minStep is the lowest step level a miss can fall back to. topStep bounds the rows used and
     * is capped at 4, the last stepTable row.
     */
    private static int minStep;
    private static int topStep;
    /**
     * Result icon shown for about a second: 0 success, 1 miss, 2 partial miss, -1 none.
     */
    private static int winLose;
    /**
     * -1 hides the centre caption. 120 runs the 3-2-1 intro, and any other value is a string index
     * drawn by drawResult.
     */
    private static int countdown;
    /**
     * Animation id of the last random event chosen by updateEffects. It selects the placement rule
     * and the redraw flags.
     */
    private static byte eventType;
    private static byte eventSet;
    /**
     * Set when the running event animation overlaps the morale meter. The next paint then widens
     * its clip and redraws the meter.
     */
    private static boolean meterRefresh;
    /**
     * Remaining milliseconds of the result icon. updateEffects clears winLose when it runs out.
     */
    private static short flashTimer;
    /**
     * maxMorale is the meter's full scale and goalMorale the line to reach for a win. morale is
     * the current value, clamped to 0..maxMorale.
     */
    private static int maxMorale;
    private static int goalMorale;
    private static int morale;
    private static int lastMorale;
    /**
     * Tuning indexed by level % 5. maxMoraleTable and goalTable serve the non-survival modes, with
     * the goal raised per mode and variant. survivalMorale serves mode 3, where morale starts
     * full.
     */
    private static final short maxMoraleTable[] = { 100, 140, 170, 200, 250 };
    private static final short goalTable[] = { 50, 90, 120, 150, 180 };
    private static final byte survivalMorale[] = { 100, 90, 85, 80, 80 };
    /**
     * Percentages of the way from the starting morale to the goal at which the stage background
     * advances. thresholds holds the resulting morale values.
     */
    private static final byte thresholdPercents[] = { 10, 25, 50, 75, 100 };
    private static short thresholds[] = { 0, 0, 0, 0, 0 };
    /**
     * Number of thresholds passed so far, which is also the stage background frame.
     */
    private static byte stageIndex;
    /**
     * True while a stage-up animation waits for a key. updateGame freezes gameplay until then.
     */
    private static boolean stageUpWait;
    private static int score;
    private static int lastScore;
    /**
     * Rank index of the newly entered high score, or -1. The name editor writes into this row.
     */
    private static int selectedRow;
    private static int timeLeft;
    private static int lastTimeDigits;
    /**
     * Keys queued by keyPressed for the next frame. At most six are held; further keys in the same
     * frame are dropped.
     */
    public static int keyBuffer[] = new int[6];
    public static int keyCount;
    /**
     * Rectangle of the text box used by drawDialog, set separately for each screen.
     */
    private static int panelX;
    private static int panelY;
    private static int panelW;
    private static int panelH;
    /**
     * Vertical text scroll in pixels, 0 or negative, moved in steps of lineHeight + 1.
     */
    private static int scrollOffset;
    /**
     * Set to 1 by drawDialog when text did not fit, which enables scrolling down.
     */
    private static int textOverflow;
    /**
     * Widths of the boxes behind the left and right soft-key labels, measured from charWidths in
     * loadStrings.
     */
    private static int leftLabelWidth;
    private static int rightLabelWidth;
    /**
     * Tutorial step that drives updateDialog. lastDialogStep detects entry into a new step so its
     * setup runs only once.
     */
    private static byte dialogStep;
    private static byte lastDialogStep;
    /**
     * String index of the tutorial message shown in the box.
     */
    private static byte dialogIndex;
    private static boolean dialogVisible;
    /**
     * Picture shared by the title and splash screens. It is dropped between screens so each loads
     * its own.
     */
    private static Image titleImage;
    private static Image menuBackground;
    private static Image numberImage;
    private static Image othersImage;
    private static Image winLoseImage;
    private static Image comboImage;
    private static Image triggerImage;
    private static Image ejectImage;
    private static Image ballsImage;
    /**
     * Left and right arrow sprites positioned and animated by drawArrows. The sprites below
     * show the world picture (frame = world), a lock badge, level stars and the actor preview.
     */
    private static SpriteAnimation leftArrow;
    private static SpriteAnimation rightArrow;
    private static SpriteAnimation selectorSprite;
    private static SpriteAnimation lockSprite;
    private static SpriteAnimation starSprite;
    private static SpriteAnimation actorSprite;
    /**
     * Off-screen 176x208 image holding the static background. drawBuffer copies it back to restore
     * areas before they are redrawn.
     */
    private static Image backBuffer;
    /**
     * Two pairs of looping background animations: the bgSprites pair plays after a success and the
     * sideSprites pair after a miss. With variant 2, bgSprites[0] alone serves as the stage
     * picture.
     */
    private static SpriteAnimation[] bgSprites = {null, null};
    private static SpriteAnimation[] sideSprites = {null, null};
    /**
     * Stage-up animations, loaded for curve 2 in prepareLevel.
     */
    private static SpriteAnimation[] stageUpSprites = { null, null };
    /**
     * True while the bgSprites pair, rather than the sideSprites pair, is drawn.
     */
    private static boolean showSuccessPair;
    /**
     * Tutorial pointer sprite with two frames, placed by paintGame for particular steps.
     */
    private static SpriteAnimation pointerSprite;
    /**
     * The one morale effect and the one event animation currently running. Both point into the
     * pools, so they are rewound rather than recreated.
     */
    private static SpriteAnimation effectSprite;
    private static SpriteAnimation attackSprite;
    private static SpriteAnimation[] attackPool;
    private static SpriteAnimation[] effectPool;
    /**
     * Milliseconds until the next random event, 2000..5999 after each pick.
     */
    private static int attackTimer;
    /**
     * Animation id lists: row 0 is the morale effect pool, and rows 1 to 4 are the event pools
     * indexed by curve + 1 in prepareLevel.
     */
    private static byte eventTable[][] = {{38, 39, 40}, {52, 51, 55, 56, 57, 58, 59, 60, 61},
            {52, 47, 48, 49, 50, 51, 55, 56, 57}, {52, 43, 56, 55, 57, 51}, {52, 47, 48, 49, 50, 51, 55, 56, 57}};
    private static String strings[];
    /**
     * Title string index per world, also indexed by level % 5 in the results title. Worlds 3 and 4
     * repeat the entries of 1 and 2.
     */
    private static int worldTitleIndex[] = {12, 13, 14, 13, 14};
    /**
     * Maps the position in the language list to the language index passed to loadStrings.
     */
    private static int slotMap[] = {0, 1, 2, 4, 3};
    /**
     * Menu scenes indexed by sceneId. Entry [0] is a header: scene type, title string, the scene
     * the back key returns to, and flags (bit 1 shows the left label; bit 2 enables back and shows
     * the right label). Later entries are rows whose first value is the row type drawn by
     * drawScript; a type-10 row lists string and target pairs, where negative targets are actions.
     */
    private static short script[][][] = {{{0, 22, 0, 1}, {10, 10, 1, 19, 2, 17, 3, 27, 4, 3, 5, 30, -1}},
            {{1, 10, 0, 2}, {11, 0}, {23, 5, 6, 0}, {23, 34, 7, 0}, {23, 33, 8, 0}},
            {{0, 19, 0, 3}, {10, 1, -6, 5, 10, 34, 9, 33, 11}}, {{4, 17, 0, 2}, {16}}, {{7, 27, 0, 2}, {18}, {19, 12}},
            {{3, 3, 0, 2}, {15, 4}}, {{2, 5, 1, 2}, {11, 0}, {14, 23}, {14, 16}},
            {{2, 34, 1, 2}, {11, 0}, {22, 15}, {13}}, {{2, 33, 1, 2}, {11, 0}, {13}}, {{3, 34, 2, 2}, {15, 57}},
            {{3, 5, 2, 2}, {15, 55}}, {{3, 33, 2, 2}, {15, 56}},
            {{-5, 21, 0, 1}, {10, 8, -5, 9, -5, 11, -5, 32, -5, 20, -5}}, {{6, 22, 0, 1}, {20}}, new short[0][],
            {{8, 29, 7, 2}, {25}}, {{9, 22, 0, 1}, {26, 22, -8}, {26, 30, -1}}};
    /**
     * Current menu scene. optionIndex is the highlighted row, or the highlighted choice within a
     * list.
     */
    private static byte sceneId;
    private static byte optionIndex;
    /**
     * Pixel width plus one for each character code, filled at init. Text must decode to codes
     * below 256 to index it, which the ISO-8859-1 strings guarantee.
     */
    private static byte charWidths[] = new byte[256];
    /**
     * Border colours of the sequence panel per beat style, ordered outer, middle and inner line.
     */
    private static final int colorTable[][] = {{0x4B7FBB, 0x053671, 0xA8EDFD}, {0xFFF568, 0xFFF568, 0xFFF568},
            {0xFF8A00, 0xFF8A00, 0xFF8A00}, {0xFF0000, 0xFF0000, 0xFF0000}};

    // Inserts the score into the high score table of the current mode; returns the rank or -1.
    private static final int insertScore() {
        // Tables come in pairs by mode: mode 1 uses 0/1, mode 2 uses 2/3 and mode 3 uses 4/5, with
        // the odd table for levels 5..9. Any other mode falls back to table 0.
        int slot = 0;
        selectedRow = -1;
        if (gameMode == 1) {
            slot = 0;
        }
        if (gameMode == 2) {
            slot = 2;
        }
        if (gameMode == 3) {
            slot = 4;
        }
        if (level >= 5) {
            slot++;
        }
        // The comparison is strict, so a score equal to an entry ranks below it. For example, with
        // {5945, 3605, 1400, 320, 185} and score 2000, index 2 is the first lower entry: 1400 and
        // 320 move down, 185 falls off, and 2000 takes index 2.
        for (int i = 0; i < scores[slot].length; i++) {
            if (score > scores[slot][i]) {
                // Shifting from the second-to-last entry downward moves each value before it is
                // overwritten, and the last entry is discarded.
                for (int j = scores[slot].length - 2; j >= i; j--) {
                    scores[slot][j + 1] = scores[slot][j];
                    names[slot][j + 1] = names[slot][j];
                }
                scores[slot][i] = score;
                names[slot][i] = playerName;
                sceneId = 13;
                selectedRow = i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Only a running game can be paused. It opens menu scene 16 with its first option selected and
     * forces a full redraw so the menu box covers the game.
     */
    public static final void pauseGame() {
        if (state == 4 && !paused) {
            paused = true;
            repaintNeeded = true;
            sceneId = 16;
            optionIndex = 0;
        }
    }

    /**
     * Clears the pause flag in any state, but only during play does it reset lastTime, so the next
     * dt does not include the time spent paused.
     */
    public static final void resumeGame() {
        paused = false;
        if (state != 4) {
            return;
        }
        repaintNeeded = true;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Advances one frame of play by dt milliseconds. The order of the early returns matters: the
     * pause menu consumes keys first, effects keep animating during a stage-up wait, and the
     * tutorial replaces the clock and bar logic with its own steps.
     */
    private final void updateGame(long dt) {
        if (paused) {
            updateScript(dt);
            return;
        }
        updateEffects(dt);
        if (stageUpWait) {
            return;
        }
        if (gameMode == 0) {
            updateDialog(dt);
            return;
        }
        // Keys queued since the last frame are judged before the clock moves, then the queue is
        // emptied.
        for (int i = 0; i < keyCount; i++) {
            handleKey(keyBuffer[i]);
        }
        keyCount = 0;
        // Mode 3 measures survival time upward. Every other case counts down, including mode 3's
        // ending animation.
        if (gameMode == 3 && subState != 8 && subState != 9) {
            timeLeft += (int) dt;
        } else {
            timeLeft -= (int) dt;
        }
        bgSprites[0].update(dt);
        // The second background and the miss pair do not exist for variant 2 or during the ending,
        // where bgSprites[0] is the only animation.
        if (subState != 8 && subState != 9 && variant != 2) {
            bgSprites[1].update(dt);
            sideSprites[0].update(dt);
            sideSprites[1].update(dt);
        }
        // During the intro, play starts once 4.25 s have passed: timeLeft above 4250 when counting
        // up, or below 115750 when counting down from 120000. Setting lastMarker to 2 makes
        // drawStatus redraw both trigger spots for the first sequence.
        if (subState == 7) {
            if (gameMode == 3) {
                if (timeLeft > 4250) {
                    subState = 0;
                    currentSeq = buildSequence(targetStep);
                    roundReady = false;
                    lastMarker = 2;
                }
            } else if (timeLeft < 115750) {
                subState = 0;
                currentSeq = buildSequence(targetStep);
                roundReady = false;
                lastMarker = 2;
            }
        } else if (subState != 8 && subState != 9) {
            if (timeLeft <= 0) {
                endRound();
            }
        } else if (timeLeft <= 0) {
            state = 5;
        }
        // Runs after key handling, so this frame's input is judged before the bar may resolve.
        updateTimer(dt);
    }

    /**
     * Paints one play frame, usually just a dirty rectangle from y 58 to 189 and x below 161. That
     * leaves out the top panel, the meter column and the bottom bar, which their own methods
     * update. meterRefresh widens the rectangle to the full width, and a full redraw covers the whole
     * screen.
     */
    private static final void paintGame(Graphics g) {
        boolean redraw = repaintNeeded;
        repaintNeeded = false;
        int y = 58;
        int w = 161;
        int h = 132;
        if (meterRefresh) {
            w = 176;
        }
        if (redraw) {
            y = 0;
            w = 176;
            h = 208;
        }
        g.setClip(0, y, w, h);
        // The back buffer restores the static background inside the clip before animations are
        // drawn on top.
        drawBuffer(g);
        if (attackSprite != null) {
            attackSprite.draw(g);
        }
        // Draws the success pair or the miss pair, depending on the last result. drawClipped may
        // change the clip, so it is reset between the two.
        if (subState != 8 && subState != 9 && variant != 2) {
            if (showSuccessPair) {
                bgSprites[0].drawClipped(g, 0, y, w, h);
                g.setClip(0, y, w, h);
                bgSprites[1].drawClipped(g, 0, y, w, h);
            } else {
                sideSprites[0].drawClipped(g, 0, y, w, h);
                g.setClip(0, y, w, h);
                sideSprites[1].drawClipped(g, 0, y, w, h);
            }
        } else {
            bgSprites[0].drawClipped(g, 0, y, w, h);
        }
        if (effectSprite != null) {
            effectSprite.draw(g);
        }
        drawHud(g, redraw);
        // The sequence panel and meter are hidden during a stage-up pause and during the ending.
        if (!stageUpWait && subState != 8 && subState != 9) {
            drawMeter(g, redraw);
            drawStatus(g, redraw);
        }
        drawResult(g, redraw);
        // Tutorial overlays: the pointer sprite's two frames are placed at fixed spots for
        // particular steps, then the message box and soft-key labels are drawn.
        if (gameMode == 0) {
            if (dialogStep >= 3 && dialogStep < 5 || dialogStep == 13) {
                pointerSprite.setFrameIndex(1);
                pointerSprite.setPosition(116, 23);
                pointerSprite.draw(g);
            }
            if (dialogStep == 1 || dialogStep == 9 || dialogStep == 10 || dialogStep == 19 || dialogStep == 20) {
                pointerSprite.setFrameIndex(0);
                pointerSprite.setPosition(114, 21);
                pointerSprite.draw(g);
            }
            if (dialogStep > 20 && dialogStep < 25) {
                pointerSprite.setFrameIndex(1);
                pointerSprite.setPosition(135, 77);
                pointerSprite.draw(g);
            }
            if (dialogStep == 19 || dialogStep == 20) {
                pointerSprite.setFrameIndex(0);
                pointerSprite.setPosition(99, 43);
                pointerSprite.draw(g);
            }
            if (dialogVisible) {
                drawDialog(g, dialogIndex, true, false);
            }
            g.setClip(0, 0, 176, 208);
            // Left label box, sized by leftLabelWidth and anchored bottom-left. It is
            // drawn whenever a message or the pause menu is up.
            if (dialogVisible || paused) {
                g.setColor(0x447CC6);
                g.fillRect(0, 207 - lineHeight - 1, leftLabelWidth, lineHeight + 1);
                g.setColor(0xFFFFFF);
                g.drawRect(0, 207 - lineHeight - 2, leftLabelWidth, lineHeight + 2);
                g.drawString(" " + strings[25], 0, 207, Graphics.LEFT | Graphics.BOTTOM);
            }
            // The pause menu draws its own bottom labels, so the right label is skipped.
            if (paused) {
                drawScript(g);
                return;
            }
            // Right label box, rightLabelWidth wide, with text anchored bottom-right.
            g.setColor(0x447CC6);
            g.fillRect(176 - rightLabelWidth, 207 - lineHeight - 1, rightLabelWidth, lineHeight + 1);
            g.setColor(0xFFFFFF);
            g.drawRect(176 - rightLabelWidth, 207 - lineHeight - 2, rightLabelWidth, lineHeight + 2);
            g.drawString(strings[22], 176, 207, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        // Outside the tutorial, the pause menu is drawn over the game together with the left
        // label.
        if (paused) {
            drawScript(g);
            g.setColor(0x447CC6);
            g.fillRect(0, 207 - lineHeight - 1, leftLabelWidth, lineHeight + 1);
            g.setColor(0xFFFFFF);
            g.drawRect(0, 207 - lineHeight - 2, leftLabelWidth, lineHeight + 2);
            g.drawString(" " + strings[25], 0, 207, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    // Scores the finished round and picks the next sequences.
    private static final void resolveRound() {
        // Judges the bar that just ended from subState, updates score, morale and the step ladder,
        // and picks the pattern indices for the next bar. The caller builds the sequences right
        // afterwards. Nothing happens during the ending phases 8 and 9.
        if (subState != 8 && subState != 9) {
            // Mode 3 ramps difficulty: each 120 s survived raises the step floor and ceiling by
            // one, while level % 5 + bonusStep stays below 4. For example, at level 0 after 120 s,
            // bonusStep becomes 1, minStep 1 and topStep 3, and stepIndex is lifted to at least 1.
            if (gameMode == 3 && level % 5 + bonusStep < 4 && (bonusStep + 1) * 120000 <= timeLeft) {
                bonusStep++;
                int step;
                minStep = step = level % 5 + bonusStep;
                if (minStep > 1) {
                    minStep--;
                }
                topStep = step + 2;
                if (topStep > 4) {
                    topStep = 4;
                }
                if (stepIndex < minStep) {
                    stepIndex = minStep;
                }
            }
            // Partial miss: the trigger was on time but the typing was invalid. It costs half the
            // usual morale and leaves the ladder as it was, so the same pattern returns next bar.
            if (subState == 3) {
                score += 10;
                winLose = 2;
                flashTimer = 1000;
                if (gameMode == 3) {
                    morale -= penalties[currentSeq.length - 1] / 2;
                } else {
                    morale -= stepTable[stepIndex][stepPos][1] / 2;
                }
                // Only mode 3 ends on empty morale; other modes keep playing at zero until their
                // clock runs out.
                if (morale <= 0) {
                    morale = 0;
                    if (gameMode == 3) {
                        subState = 9;
                        endRound();
                        return;
                    }
                }
            } else if (subState == 1) {
                int seqIndex = 0;
                if (gameMode != 3) {
                    switch (inputSide) {
                        case 1:
                            seqIndex = currentSeq.length - 1;
                            morale += stepTable[stepIndex][stepPos][0];
                            break;
                        case 2:
                            seqIndex = nextSeq.length - 1;
                            morale += stepTable[stepIndex + 1][stepPos][0];
                            break;
                        default:
                            break;
                    }
                    if (soundOn && gameMode == 2 && variant == 1) {
                        SoundPlayer.playSound();
                    }
                } else {
                    switch (inputSide) {
                        case 1:
                            seqIndex = currentSeq.length - 1;
                            break;
                        case 2:
                            seqIndex = nextSeq.length - 1;
                            break;
                        default:
                            break;
                    }
                    if (soundOn) {
                        SoundPlayer.playSound();
                    }
                }
                // Two-beat bars (levels 5..9) use the second score row. For example, a two-digit
                // success there adds scoreDeltas[1][2] = 60.
                int row = 1;
                if (beatsPerRound == 2) {
                    row = 2;
                }
                score += scoreDeltas[row - 1][seqIndex];
                if (morale > maxMorale) {
                    morale = maxMorale;
                }
                // After the last position of a row, the ladder starts over from the row's fixed
                // start pattern. Playing the harder sequence moves up one row in either branch.
                stepPos++;
                if (stepPos >= stepTable[stepIndex].length) {
                    if (inputSide == 2) {
                        stepIndex++;
                    }
                    // Completing a row unlocks the ceiling, so later misses still offer the row
                    // above.
                    maxLevel = topStep;
                    stepPos = 0;
                    // stepIndex may not reach topStep, because no row above it would exist to
                    // offer as the next one.
                    if (stepIndex == topStep) {
                        stepIndex--;
                    }
                    targetStep = stepTargets[stepIndex];
                    if (stepIndex < topStep) {
                        nextTarget = stepTargets[stepIndex + 1];
                    } else {
                        nextTarget = -1;
                    }
                } else {
                    if (inputSide == 2) {
                        stepIndex++;
                    }
                    // Inside a row, the next pattern is random from the row's group. The harder
                    // alternative is offered only at the row's last position, and only while below
                    // topStep.
                    targetStep = randomPattern(stepTable[stepIndex][stepPos][2]);
                    if (stepPos == stepTable[stepIndex].length - 1 && stepIndex < topStep) {
                        nextTarget = randomPattern(stepTable[stepIndex + 1][stepPos][2]);
                    } else {
                        nextTarget = -1;
                    }
                }
                winLose = 0;
                flashTimer = 1000;
            } else {
                // Miss, or no trigger at all: full morale loss, one step level down (never below
                // minStep), and the row restarts from its start pattern.
                if (gameMode == 3) {
                    morale -= penalties[currentSeq.length - 1];
                } else {
                    morale -= stepTable[stepIndex][stepPos][1];
                }
                if (morale <= 0) {
                    morale = 0;
                    if (gameMode == 3) {
                        subState = 9;
                        endRound();
                        return;
                    }
                }
                if (stepIndex > minStep) {
                    stepIndex--;
                }
                stepPos = 0;
                targetStep = stepTargets[stepIndex];
                // After a miss, the next row is offered only once some row has been completed,
                // which raises maxLevel above the floor.
                if (maxLevel > minStep) {
                    nextTarget = stepTargets[stepIndex + 1];
                } else {
                    nextTarget = -1;
                }
                winLose = 1;
                flashTimer = 1000;
            }
            // Input state for the new bar. countdown -1 removes the intro caption.
            subState = 0;
            inputIndex = 0;
            inputSide = 0;
            answered = false;
            countdown = -1;
            // For the two-pair backgrounds, the result decides which pair loops. Variant 2 instead
            // moves the stage picture with morale.
            if (variant != 2) {
                if (winLose == 0) {
                    showSuccessPair = true;
                    bgSprites[0].setModeLoop();
                    bgSprites[1].setModeLoop();
                    return;
                }
                showSuccessPair = false;
                sideSprites[0].setModeLoop();
                sideSprites[1].setModeLoop();
                return;
            }
            updateStage();
        }
    }

    /**
     * newStage counts the thresholds strictly below morale, 0..5. A rise moves up one stage per
     * call, starts a stage-up animation and freezes play with stageUpWait until a key press, which calls
     * this again for any further stage. A fall jumps straight to the lower frame without an
     * animation.
     */
    private static final void updateStage() {
        byte newStage = 0;
        while (newStage < thresholds.length && morale > thresholds[newStage]) {
            newStage++;
        }
        if (newStage != stageIndex) {
            if (newStage > stageIndex) {
                stageIndex++;
                bgSprites[0].nextFrame();
                if (stageIndex == thresholds.length) {
                    setAttack(stageUpSprites[1]);
                }
                setAttack(stageUpSprites[0]);
                stageUpWait = true;
                repaintNeeded = true;
                return;
            }
            stageIndex = newStage;
            bgSprites[0].setFrameIndex(stageIndex);
            repaintNeeded = true;
        }
    }

    /**
     * Places the five stage thresholds between the current morale and goalMorale, so both must be
     * set before the call. For example, morale 20 and goal 70 give a range of 50 and thresholds
     * 25, 32, 45, 57 and 70, since integer division truncates.
     */
    private static final void updateThresholds() {
        int range = goalMorale - morale;
        for (int i = 0; i < thresholdPercents.length; i++) {
            thresholds[i] = (short) (morale + thresholdPercents[i] * range / 100);
        }
    }

    // Picks a random pattern of the given group, avoiding the previous pick.
    private static final int randomPattern(int group) {
        // Groups 0..5 pick one pattern index from that group. Any other value, including the -1
        // used for no next sequence, returns -1.
        if (group >= 0 && group <= 5) {
            int start = randomRanges[group];
            // Random.nextInt can be negative, so the remainder is made non-negative. In group 2
            // (start 4, span 3) an offset of 1 gives 5; if 5 was the last pick the result becomes
            // 6, and a repeated 6 would wrap to 4.
            int offset = random.nextInt() % (randomRanges[group + 1] - randomRanges[group]);
            if (offset < 0) {
                offset = -offset;
            }
            int result = start + offset;
            // A repeat is avoided by stepping to the next index in the group with wrap-around. In
            // the one-pattern group 0 this wraps back to the same index.
            if (lastRandom == result) {
                result++;
                if (result == randomRanges[group + 1]) {
                    result = randomRanges[group];
                }
            }
            lastRandom = result;
            return result;
        }
        return -1;
    }

    /**
     * Turns a pattern index into an array one longer than the digit count: the digits to type,
     * then the trigger digit. Out-of-range indices such as -1 give null, which callers treat as no
     * sequence.
     */
    private static final int[] buildSequence(int patternIndex) {
        if (patternIndex < 0 || patternIndex >= randomRanges[6]) {
            return null;
        }
        int[] sequence = new int[patterns[patternIndex][6] + 1];
        for (int i = 0; i < sequence.length - 1; i++) {
            sequence[i] = patterns[patternIndex][i];
        }
        // At levels 4 and 9 the trigger is drawn at random from 7, 8 and 9 instead of taken from
        // the pattern. Otherwise pattern 9, {2, 1, 3, 0, 0, 8, 3}, gives {2, 1, 3, 8}.
        if (level % 5 == 4) {
            sequence[sequence.length - 1] = random.nextInt() % 3;
            if (sequence[sequence.length - 1] < 0) {
                sequence[sequence.length - 1] = -sequence[sequence.length - 1];
            }
            sequence[sequence.length - 1] = 7 + sequence[sequence.length - 1];
        } else {
            sequence[sequence.length - 1] = patterns[patternIndex][5];
        }
        return sequence;
    }

    /**
     * Switches play into its ending. Sequences are cleared, the ending backdrop is drawn into the
     * back buffer, and timeLeft becomes 4000 ms for updateGame to count down before state 5. Mode
     * 3 always takes the lost branch; other modes win when morale has reached goalMorale.
     */
    private static final void endRound() {
        targetStep = -1;
        nextTarget = -1;
        currentSeq = null;
        nextSeq = null;
        if (gameMode == 3) {
            savedTime = timeLeft;
        }
        timeLeft = 4000;
        winLose = -1;
        // Event animations stop here, and none run during the ending.
        clearSprites();
        SpriteAnimation.initImages();
        System.gc();
        drawScreen(28);
        if (morale >= goalMorale && gameMode != 3) {
            subState = 8;
            countdown = 60;
            bgSprites[0] = SpriteAnimation.loadAnimation(29);
            // The win branch plays sound, loading it first only in mode 2 variant 1.
            if (soundOn) {
                if (gameMode == 2 && variant == 1) {
                    SoundPlayer.loadSound((byte) 0);
                }
                SoundPlayer.playSound();
            }
        } else {
            subState = 9;
            countdown = 6;
            bgSprites[0] = SpriteAnimation.loadAnimation(30);
        }
        bgSprites[0].setModeLoop();
        repaintNeeded = true;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Loads everything for a play session on the run thread, bumping the loading bar between
     * steps. setProgress paints synchronously, so the bar moves while this method is still
     * running. updateGame assumes the sprites, images and tuning values set here.
     */
    private final void startGame() {
        SpriteAnimation.initImages();
        System.gc();
        setProgress(-1);
        try {
            Thread.sleep(200L);
        } catch (Exception e) {}
        setProgress(10);
        if (gameMode == 0) {
            world = 0;
            selection = 0;
            level = 0;
            lastDialogStep = -1;
        }
        int sceneBase = 0;
        // sceneBase picks the animation block of the background set: 0, 9 or 19. Mode 1 forces
        // variant 2 and mode 3 forces variant 1, while mode 2 keeps the variant that endSession
        // advances after each win.
        switch (gameMode) {
            case 0:
                sceneBase = 0;
                variant = 0;
                break;
            case 1:
                sceneBase = 9;
                variant = 2;
                break;
            case 2:
                switch (variant) {
                    case 0:
                        sceneBase = 0;
                        break;
                    case 1:
                        sceneBase = 19;
                        break;
                    case 2:
                        sceneBase = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                sceneBase = 19;
                variant = 1;
                break;
            default:
                break;
        }
        drawScreen(sceneBase + 0);
        SpriteAnimation.initImages();
        System.gc();
        // Worlds 3 and 4 reuse the artwork of 1 and 2. With sceneBase 0, world 1 and actorIndex 2,
        // index is 3 + 2 + 2 = 7, so bgSprites[1] is animation 7 and sideSprites[1] animation 8.
        // Block 9 with world 1 and actorIndex 0 gives 3 + 3 + 0 - 3 = 3, which loads animation 13.
        int worldMod = world;
        if (worldMod > 2) {
            worldMod -= 2;
        }
        int spacing = 2;
        if (sceneBase == 9) {
            spacing = 3;
        }
        int index = 3 + worldMod * spacing + actorIndex;
        if (sceneBase == 9) {
            index -= 3;
            bgSprites[0] = SpriteAnimation.loadAnimation(sceneBase + 1 + index);
            bgSprites[0].reset();
            variant = 2;
        } else {
            bgSprites[0] = SpriteAnimation.loadAnimation(sceneBase + 1 + 0);
            bgSprites[1] = SpriteAnimation.loadAnimation(sceneBase + index + 0);
            sideSprites[0] = SpriteAnimation.loadAnimation(sceneBase + 1 + 1);
            sideSprites[1] = SpriteAnimation.loadAnimation(sceneBase + index + 1);
            bgSprites[0].reset();
            bgSprites[1].reset();
            sideSprites[0].reset();
            sideSprites[1].reset();
        }
        if (gameMode == 0) {
            pointerSprite = SpriteAnimation.loadAnimation(32);
        }
        showSuccessPair = true;
        stageUpWait = false;
        prepareLevel();
        setProgress(10);
        loadImages();
        setProgress(10);
        paused = false;
        panelHeight = 26;
        inputIndex = 0;
        inputSide = 1;
        // Mode 3 counts up from zero; the rest count down from 120 s.
        if (gameMode == 3) {
            timeLeft = 0;
        } else {
            timeLeft = 120000;
        }
        // From mode 2's second variant on, the score carries over, so the three games of a run add
        // up.
        if (gameMode != 2 || variant == 0) {
            score = 0;
        }
        winLose = -1;
        setProgress(10);
        // Tuning follows level % 5, then the goal is adjusted by mode and variant, then levels
        // 5..9 scale both by 1.5. For example, mode 1 at level 0 has max 100 and goal 50 + 20 =
        // 70; at level 5 these become 150 and 105.
        maxMorale = maxMoraleTable[level % 5];
        goalMorale = goalTable[level % 5];
        morale = 20 + 10 * (level % 5);
        setProgress(10);
        if (gameMode == 2) {
            goalMorale += 10 * variant;
        }
        if (gameMode == 1) {
            goalMorale += 20;
        }
        if (level >= 5) {
            maxMorale = maxMorale * 3 / 2;
            goalMorale = goalMorale * 3 / 2;
        }
        // Only the stage-background set needs thresholds, computed from the starting morale and
        // the final goal.
        if (sceneBase == 9) {
            updateThresholds();
            stageIndex = 0;
            stageUpWait = false;
        }
        // In mode 3 morale starts full and only goes down. The goal line is not drawn in that
        // mode.
        if (gameMode == 3) {
            maxMorale = survivalMorale[level % 5];
            morale = maxMorale;
        }
        // The initial ladder comes from level % 5: the floor is one below it when above 1, and the
        // ceiling two above it, capped at 4. Level 3 gives minStep 2 and topStep 4, so play starts
        // on step level 2 with pattern stepTargets[2].
        bonusStep = 0;
        minStep = level % 5;
        if (minStep > 1) {
            minStep--;
        }
        topStep = level % 5 + 2;
        if (topStep > 4) {
            topStep = 4;
        }
        if (level >= 5) {
            beatsPerRound = 2;
        } else {
            beatsPerRound = 4;
        }
        stageIndex = 0;
        setProgress(10);
        beat = 0;
        stepIndex = minStep;
        stepPos = 0;
        maxLevel = stepIndex;
        targetStep = stepTargets[stepIndex];
        nextTarget = -1;
        lastTarget = targetStep;
        currentSeq = null;
        nextSeq = null;
        roundReady = false;
        answered = false;
        // Starts in the intro phase with the 3-2-1 caption; updateGame moves to phase 0 after 4.25
        // s.
        subState = 7;
        setProgress(10);
        setProgress(10);
        countdown = 120;
        SoundPlayer.loadSound((byte) 0);
        System.gc();
    }

    /**
     * Tears down a finished or abandoned session and decides where the menu continues, based on
     * gameMode and whether the round was won (subState 8). Image sheets used only in play are
     * dropped and sprites reset before the menu reloads in state 1.
     */
    private final void endSession() {
        menuPending = false;
        stageUpWait = false;
        numberImage = null;
        comboImage = null;
        triggerImage = null;
        winLoseImage = null;
        ejectImage = null;
        ballsImage = null;
        SoundPlayer.pause();
        SoundPlayer.close();
        bgSprites[0].reset();
        if (bgSprites[1] != null) {
            bgSprites[1].reset();
        }
        if (sideSprites[0] != null) {
            sideSprites[0].reset();
        }
        if (sideSprites[1] != null) {
            sideSprites[1].reset();
        }
        bgSprites[0] = null;
        bgSprites[1] = null;
        sideSprites[0] = null;
        sideSprites[1] = null;
        pointerSprite = null;
        SpriteAnimation.initImages();
        System.gc();
        // state 1 reloads the menu; the scene and option set below decide what it opens on.
        state = 1;
        optionIndex = 1;
        sceneId = 1;
        if (gameMode == 0) {
            sceneId = 2;
            optionIndex = 0;
            return;
        }
        // Mode 2 chains three games. A win moves to the next variant and, through state 3,
        // straight into loading it; after the third win the total is ranked and the results scene
        // opens. A loss resets the chain to variant 0.
        if (gameMode == 2) {
            if (subState == 8) {
                variant++;
                if (variant == 3) {
                    insertScore();
                    sceneId = 13;
                    variant = 0;
                    optionIndex = 0;
                    return;
                }
                state = 3;
                return;
            }
            variant = 0;
            sceneId = 1;
            return;
        }
        // A mode-1 loss returns to the world scene. A mode-1 win or any mode-3 game is offered to
        // the high-score table, and the results scene opens only if it ranked.
        if (subState != 8 && gameMode != 3) {
            sceneId = 1;
        } else if (insertScore() != -1) {
            sceneId = 13;
            optionIndex = 0;
        }
    }

    /**
     * Renders a background into the back buffer, not the screen. Ids 0 and up draw an animation,
     * -1 the title picture on white, and -2 or -3 tile the menu background, with -2 also adding
     * the bottom label strip.
     */
    private static final void drawScreen(int screenId) {
        Graphics g = backBuffer.getGraphics();
        g.setClip(0, 0, 176, 208);
        if (screenId >= 0) {
            SpriteAnimation screen = SpriteAnimation.loadAnimation(screenId);
            screen.draw(g);
            return;
        }
        if (screenId == -1) {
            if (titleImage == null) {
                try {
                    titleImage = Image.createImage("/TITLE.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            // With lineHeight 13, bottom is 208 - 38 = 170, so the title's bottom edge is centred
            // between 150 and 170 and lands at y 160.
            int bottom = 208 - (lineHeight + 2 + 20 + 2 + 1);
            if (bottom - (bottom - 150) / 2 < bottom) {
                g.drawImage(titleImage, 88, bottom - (bottom - 150) / 2, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            System.out.println(bottom);
            g.drawImage(titleImage, 88, bottom - 2, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (menuBackground == null) {
            try {
                menuBackground = Image.createImage("/menubg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Tiles the picture across the screen, then drops it so it is not held between menus; the
        // next call loads it again.
        int bgHeight = menuBackground.getHeight();
        int bgWidth = menuBackground.getWidth();
        for (int x = 0; x < 176; x = x + bgWidth) {
            for (int y = 0; y < 208; y = y + bgHeight) {
                g.drawImage(menuBackground, x, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        menuBackground = null;
        if (screenId != -3) {
            g.setColor(0x053671);
            g.fillRect(0, 208 - (lineHeight + 2) - 1, 176, lineHeight + 2);
        }
    }

    /**
     * Copies the back buffer inside the current clip; callers set the clip to the area to restore.
     */
    private static final void drawBuffer(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Runs on the event thread. run() executes through callSerially, which the platform serializes
     * with key events, so keyBuffer is never touched concurrently. Keys are ignored during init,
     * menu setup, loading and session end.
     */
    public final void keyPressed(int code) {
        // The first key after the canvas was hidden only wakes it.
        if (hidden) {
            hidden = false;
            return;
        }
        if (state == 0 || state == 1 || state == 3 || state == 5) {
            return;
        }
        if (loading) {
            return;
        }
        // Soft key -6 pauses the play modes and -7 pauses the tutorial. menuPending stops
        // showNotify from resuming on its own.
        if (code == -6 && state == 4 && !paused && gameMode != 0) {
            pauseGame();
            menuPending = true;
            stageUpWait = false;
            return;
        }
        if (code == -7 && state == 4 && !paused && gameMode == 0) {
            pauseGame();
            menuPending = true;
            stageUpWait = false;
            return;
        }
        // A key press dismisses a stage-up pause and checks at once whether another stage is due.
        if (stageUpWait) {
            stageUpWait = false;
            repaintNeeded = true;
            updateStage();
            return;
        }
        // Gameplay keys are queued for the next frame; more than six in one frame are dropped.
        if (keyCount < keyBuffer.length) {
            keyBuffer[keyCount] = code;
            keyCount++;
        }
    }

    /**
     * Applies one key to the bar in progress. Digits 1..4 advance the typing, following
     * currentSeq, nextSeq or both while undecided; digits 7..9 fire the trigger through
     * checkTrigger. Without any sequence the key is ignored, and once inputSide is -1 only trigger
     * keys still count.
     */
    private static final void handleKey(int code) {
        if (currentSeq == null && nextSeq == null) {
            return;
        }
        if (inputSide != -1) {
            for (int index = 1; index <= 4; index++) {
                if (code == keyCodes[index]) {
                    // Unless committed to the next sequence, the key must match currentSeq at
                    // inputIndex. A mismatch while undecided switches to nextSeq; otherwise the
                    // bar fails. The trigger element matches no digit key, so typing past the
                    // digits fails too.
                    if (inputSide != 2) {
                        if (keyCodes[currentSeq[inputIndex]] == code) {
                            inputIndex++;
                        } else if (inputSide == 0 && nextSeq != null) {
                            inputSide = 2;
                        } else {
                            inputSide = -1;
                            return;
                        }
                    }
                    // While undecided, inputIndex was already advanced for currentSeq, hence the
                    // comparison one position back. A mismatch here commits to currentSeq, and a
                    // match on side 2 advances inputIndex.
                    if (inputSide != 1 && nextSeq != null) {
                        int checks = inputIndex;
                        if (inputSide == 0) {
                            checks--;
                        }
                        if (keyCodes[nextSeq[checks]] != code) {
                            if (inputSide == 0) {
                                inputSide = 1;
                            } else {
                                inputSide = -1;
                                return;
                            }
                        } else {
                            if (inputSide == 2) {
                                inputIndex++;
                            }
                            if (inputIndex == nextSeq.length - 1) {
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }
        // Side 1 is judged first; side 2 only when side 1 declines by returning false.
        for (int index = 7; index <= 9; index++) {
            if (code == keyCodes[index]) {
                if (!checkTrigger(1, currentSeq, index)) {
                    checkTrigger(2, nextSeq, index);
                }
                return;
            }
        }
    }

    /**
     * Judges a trigger press for one side and updates subState and inputSide; returning false lets
     * handleKey try the other side. The on-time window is the last 250 ms of the bar's final beat
     * or the first 250 ms of beat 0, such as beat 3 at 800 ms or beat 0 at 100 ms in four-beat
     * bars.
     */
    private static final boolean checkTrigger(int side, int[] seq, int key) {
        // Only the side whose trigger digit equals the pressed digit is judged.
        if (seq == null || key != seq[seq.length - 1]) {
            return false;
        }
        System.out.println("Trigger");
        if (beat == 0 && beatTimer < 250 || beat == beatsPerRound - 1 && beatTimer > 750) {
            System.out.println("Good Time");
            // An on-time trigger after an earlier miss in the same bar turns the miss into a
            // partial one.
            if (subState == 2) {
                subState = 3;
                inputSide = -1;
                System.out.println(side + " - Cas 8");
            } else {
                // Success needs all digits typed and the typing not committed to the other side.
                if (inputIndex == seq.length - 1 && (inputSide == 0 || inputSide == side)) {
                    subState = 1;
                    inputSide = side;
                    System.out.println(side + " - Cas 5");
                    return true;
                }
                // side % 2 + 1 is the other side (1 gives 2, 2 gives 1). If the typing does not
                // follow that other side, this is a partial miss. Otherwise side 1 returns false
                // so side 2 can be judged, and side 2 marks a miss.
                if (inputSide != side % 2 + 1) {
                    subState = 3;
                    if (side == 2) {
                        inputSide = -1;
                    }
                    System.out.println(side + " - Cas 6");
                } else {
                    if (side == 2) {
                        subState = 2;
                        inputSide = -1;
                    }
                    System.out.println(side + " - Cas 7");
                }
            }
        } else {
            System.out.println("Bad Time");
            if (subState == 2) {
                System.out.println(side + " - Cas 10");
            }
            // An off-time trigger with the digits unfinished is a miss.
            if (inputIndex < seq.length - 1 && inputSide != -1) {
                subState = 2;
                inputSide = -1;
            } else if (inputSide != side && inputSide != 0) {
                if (side == 1 && nextSeq != null && key == nextSeq[nextSeq.length - 1]) {
                    return false;
                }
                subState = 2;
                inputSide = -1;
                System.out.println(side + " - Cas 4");
            } else {
                // The first off-time trigger after finished typing only commits the side and
                // leaves subState 0. resolveRound counts that as a miss unless an on-time press
                // follows. A second off-time press is a miss straight away.
                if (!answered) {
                    answered = true;
                    System.out.println(side + " - Cas 3");
                    inputSide = side;
                    subState = 0;
                    return true;
                }
                subState = 2;
                inputSide = -1;
                System.out.println(side + " - Cas 2");
            }
        }
        return false;
    }

    /**
     * Loads each sheet only if it is not already held, since endSession drops most of them. A
     * failed load prints the trace, and the sheets after it in this list stay null.
     */
    private final void loadImages() {
        try {
            if (othersImage == null) {
                othersImage = Image.createImage("/OTHERS.png");
            }
            if (triggerImage == null) {
                triggerImage = Image.createImage("/TRIGGER.png");
            }
            if (numberImage == null) {
                numberImage = Image.createImage("/NUMBERS.png");
            }
            setProgress(10);
            if (comboImage == null) {
                comboImage = Image.createImage("/COMBO.png");
            }
            setProgress(10);
            if (winLoseImage == null) {
                winLoseImage = Image.createImage("/WINLOSE.png");
            }
            if (ejectImage == null) {
                ejectImage = Image.createImage("/eject.png");
            }
            if (ballsImage == null) {
                ballsImage = Image.createImage("/balls.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the beat clock by dt milliseconds. It resolves the bar 250 ms after beat 0 begins,
     * when the on-time window has closed, then builds the next sequences from the targets
     * resolveRound picked. The panel grows or shrinks toward 47 or 26 px at 21 px per 200 ms, so a
     * dt of 50 moves it 5 px and carries the rest to the next frame.
     */
    private static final void updateTimer(long deltaTime) {
        beatTimer += (int) deltaTime;
        if (beatTimer >= 1000) {
            beatTimer -= 1000;
            beat++;
            beat %= beatsPerRound;
            // During the intro (subState 7) beats run but bars are not resolved.
            if (beat == 0 && subState != 7) {
                roundReady = true;
            }
        }
        if (roundReady && beatTimer >= 250) {
            resolveRound();
            currentSeq = buildSequence(targetStep);
            nextSeq = buildSequence(nextTarget);
            roundReady = false;
        }
        panelTime = panelTime % 200L + 21L * deltaTime;
        if (nextSeq == null && panelHeight > 26) {
            panelHeight = (int) (panelHeight - panelTime / 200L);
            if (panelHeight < 26) {
                panelHeight = 26;
            }
        } else if (nextSeq != null && panelHeight < 47) {
            panelHeight = (int) (panelHeight + panelTime / 200L);
            if (panelHeight > 47) {
                panelHeight = 47;
            }
        }
    }

    /**
     * Draws the vertical morale gauge at x 162..172, y 74..170 (96 px tall), repainting the fill
     * only when morale changed or a full redraw is needed. meterRefresh also forces the repaint,
     * because an event animation drew over the column.
     */
    private static final void drawMeter(Graphics g, boolean fullRedraw) {
        fullRedraw |= meterRefresh;
        meterRefresh = false;
        if (fullRedraw || morale != lastMorale) {
            if (fullRedraw) {
                g.setColor(0x3164);
                g.drawLine(162, 74, 162, 170);
                g.drawLine(172, 74, 172, 170);
                g.setColor(0x447CC6);
                g.fillRect(163, 74, 2, 96);
                g.fillRect(170, 74, 2, 96);
            }
            // The fill grows from the bottom: morale 50 of 100 gives 48 px filled under 48 px
            // empty.
            int filled = 96 * morale / maxMorale;
            int height = 96 - filled;
            g.setColor(0x5C);
            g.fillRect(165, 74, 3, height);
            g.setColor(0x2F2FB7);
            g.fillRect(168, 74, 2, height);
            g.setColor(0xFED153);
            g.fillRect(165, 74 + height, 2, filled);
            g.setColor(0xE49D1B);
            g.fillRect(167, 74 + height, 3, filled);
            // The gauge's end caps are cut from the shared sheet by clipping to their size and
            // drawing the sheet offset.
            g.setClip(162, 70, 11, 5);
            g.drawImage(othersImage, 162, 62, Graphics.LEFT | Graphics.TOP);
            g.setClip(162, 169, 11, 5);
            g.drawImage(othersImage, 162, 156, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 208);
            lastMorale = morale;
        }
        // The goal marker and the image below it are redrawn every frame, since animations may
        // cross them. Its offset is the goal's distance from full scale: max 100 and goal 50 put
        // it 48 px below the top.
        if (gameMode != 3) {
            int goalY = 96 * (maxMorale - goalMorale) / maxMorale;
            g.setColor(0x3164);
            g.drawLine(160, 74 + goalY, 174, 74 + goalY);
            g.drawLine(160, 78 + goalY, 174, 78 + goalY);
            g.setColor(0xFFFFFF);
            g.fillRect(160, 75 + goalY, 15, 2);
            g.setColor(0xA7A7A7);
            g.drawLine(160, 77 + goalY, 174, 77 + goalY);
            g.setClip(159, 74 + goalY, 2, 5);
            g.drawImage(othersImage, 148, 74 + goalY - 11, Graphics.LEFT | Graphics.TOP);
            g.setClip(175, 74 + goalY, 1, 5);
            g.drawImage(othersImage, 162, 74 + goalY - 11, Graphics.LEFT | Graphics.TOP);
            g.setClip(147, 163, 41, 21);
            g.drawImage(ballsImage, 147, 163, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the bottom bar: frame, score and clock. Score and clock remember their last drawn
     * values so only changed digits are repainted; a full redraw sets both to -1 to force every
     * digit.
     */
    private static final void drawHud(Graphics g, boolean fullRedraw) {
        if (hudRefresh) {
            // An effect painted over the bar, so the strip is restored from the back buffer and
            // the bar is redrawn completely.
            if (!fullRedraw) {
                g.setClip(0, 190, 176, 17);
                drawBuffer(g);
            }
            fullRedraw = true;
            hudRefresh = false;
        }
        if (fullRedraw) {
            g.setClip(0, 0, 176, 208);
            // These variants get a plain black bar; the others keep the back buffer's pixels
            // behind it.
            if (variant == 2 || variant == 0) {
                g.setColor(0);
                g.fillRect(0, 190, 176, 17);
            }
            if (gameMode != 0) {
                g.drawImage(ejectImage, 0, 192, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0x206F8F);
            g.fillRect(30, 191, 53, 14);
            g.fillRect(91, 191, 83, 14);
            g.setColor(0x1D556C);
            g.drawLine(31, 190, 81, 190);
            g.drawLine(31, 205, 81, 205);
            g.drawLine(29, 192, 29, 203);
            g.drawLine(83, 192, 83, 203);
            g.drawLine(92, 190, 172, 190);
            g.drawLine(92, 205, 172, 205);
            g.drawLine(90, 192, 90, 203);
            g.drawLine(174, 192, 174, 203);
            // The rounded corners of the two boxes are cut from the sprite sheet by clipping.
            g.setClip(30, 191, 2, 2);
            g.drawImage(othersImage, 19, 184, Graphics.LEFT | Graphics.TOP);
            g.setClip(81, 191, 2, 2);
            g.drawImage(othersImage, 68, 184, Graphics.LEFT | Graphics.TOP);
            g.setClip(30, 203, 2, 2);
            g.drawImage(othersImage, 19, 184 + 10, Graphics.LEFT | Graphics.TOP);
            g.setClip(81, 203, 2, 2);
            g.drawImage(othersImage, 68, 184 + 10, Graphics.LEFT | Graphics.TOP);
            g.setClip(91, 191, 2, 2);
            g.drawImage(othersImage, 80, 184, Graphics.LEFT | Graphics.TOP);
            g.setClip(172, 191, 2, 2);
            g.drawImage(othersImage, 159, 184, Graphics.LEFT | Graphics.TOP);
            g.setClip(91, 203, 2, 2);
            g.drawImage(othersImage, 80, 184 + 10, Graphics.LEFT | Graphics.TOP);
            g.setClip(172, 203, 2, 2);
            g.drawImage(othersImage, 159, 184 + 10, Graphics.LEFT | Graphics.TOP);
            lastScore = -1;
            lastTimeDigits = -1;
        }
        if (score != lastScore) {
            // score itself serves as the working value, divided down one digit at a time and
            // restored from lastScore afterwards. Digits go right to left, 11 px apart, starting
            // at x 160. Where the old value has no digit left, oldDigit -1 forces the new digit to
            // be drawn.
            int digitPos = 1;
            int oldDigits = lastScore;
            lastScore = score;
            if (score == 0) {
                drawDigit(g, 171 - 11, 0, 24, fullRedraw);
                lastScore = 0;
                oldDigits /= 10;
                digitPos++;
            } else {
                // Only the digits that changed are redrawn.
                while (score > 0) {
                    int oldDigit = oldDigits % 10;
                    int newDigit = score % 10;
                    if (oldDigits == 0 && score > 0) {
                        oldDigit = -1;
                    }
                    if (oldDigit != newDigit || fullRedraw) {
                        drawDigit(g, 171 - 11 * digitPos, newDigit, 24, fullRedraw);
                    }
                    score /= 10;
                    oldDigits /= 10;
                    digitPos++;
                }
            }
            // When the new score has fewer digits, the old value's leftover positions are blanked.
            if (!fullRedraw && oldDigits > 0) {
                g.setClip(0, 0, 176, 208);
                while (oldDigits > 0) {
                    g.fillRect(24 - 11 * digitPos, 192, 11, 12);
                    digitPos++;
                    oldDigits /= 10;
                }
            }
            score = lastScore;
        }
        // The clock shows minutes and seconds: seconds units at x 69, seconds tens in base 6 at
        // 57, then two minute digits at 44 and 32. 95 s shows 01:35. The ending shows the saved
        // survival time in mode 3 and zero otherwise.
        int digits = timeLeft / 1000;
        if (subState == 8 || subState == 9) {
            if (gameMode == 3) {
                digits = savedTime / 1000;
            } else {
                digits = 0;
            }
        }
        if (digits != lastTimeDigits) {
            if (digits % 10 != lastTimeDigits % 10) {
                drawDigit(g, 69, digits % 10, 24, fullRedraw);
            }
            digits /= 10;
            lastTimeDigits /= 10;
            // Once the old value runs out of higher digits it becomes -1, whose remainder equals
            // no digit, so those positions get drawn.
            if (lastTimeDigits == 0) {
                lastTimeDigits = -1;
            }
            if (digits % 6 != lastTimeDigits % 6) {
                drawDigit(g, 57, digits % 6, 24, fullRedraw);
            }
            digits /= 6;
            lastTimeDigits /= 6;
            if (lastTimeDigits == 0) {
                lastTimeDigits = -1;
            }
            if (digits % 10 != lastTimeDigits % 10) {
                drawDigit(g, 44, digits % 10, 24, fullRedraw);
            }
            digits /= 10;
            lastTimeDigits /= 10;
            if (lastTimeDigits == 0) {
                lastTimeDigits = -1;
            }
            if (digits % 10 != lastTimeDigits % 10) {
                drawDigit(g, 32, digits % 10, 24, fullRedraw);
            }
            lastTimeDigits = timeLeft / 1000;
        }
        // The colon pixels blink, bright in the second half of each second.
        if (timeLeft % 1000 > 500) {
            g.setColor(0x75BFDD);
        } else {
            g.setColor(0x206F8F);
        }
        g.setClip(0, 0, 176, 208);
        g.drawLine(56, 195, 56, 195);
        g.drawLine(56, 200, 56, 200);
    }

    /**
     * Draws digit d from the number sheet, where digits sit 11 px apart and yOffset selects the
     * row (24 is the bar style). Without a full redraw the 11x12 cell is first filled with the bar
     * colour.
     */
    private static final void drawDigit(Graphics g, int x, int digit, int yOffset, boolean fullRedraw) {
        g.setClip(x, 192, 11, 12);
        if (!fullRedraw) {
            g.setColor(0x206F8F);
            g.fillRect(x, 192, 11, 12);
        }
        g.drawImage(numberImage, x - digit * 11, 192 - yOffset, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the trigger button in one of three sizes laid side by side in the sheet: 17 px wide at
     * offset 0, 27 px at 17 and 35 px at 44, each shifted left to stay centred on x. The trigger
     * digit is drawn inside unless the bar just succeeded.
     */
    private static final void drawTrigger(Graphics g, int x, int y, int marker, int key) {
        int bgColor = 0x447CC6;
        switch (marker) {
            case 0:
                g.setClip(x, y, 17, 34);
                g.drawImage(triggerImage, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 1:
                g.setClip(x - 6, y, 27, 34);
                g.drawImage(triggerImage, x - 6 - 17, y, Graphics.LEFT | Graphics.TOP);
                bgColor = 0xB7D8C9;
                break;
            case 2:
                g.setClip(x - 10, y, 35, 34);
                g.drawImage(triggerImage, x - 10 - 17 - 27, y, Graphics.LEFT | Graphics.TOP);
                bgColor = 0xF6FDE7;
                break;
            default:
                break;
        }
        if (subState != 1 && key != -1) {
            drawDigitSprite(g, x + 3, y + 12, key, 0, bgColor, false);
        }
    }

    /**
     * Like drawDigit, but at any position and over the given background colour; used inside the
     * sequence panel.
     */
    private static final void drawDigitSprite(Graphics g, int x, int y, int digit, int yOffset, int bgColor, boolean fullRedraw) {
        g.setClip(x, y, 11, 12);
        if (!fullRedraw) {
            g.setColor(bgColor);
            g.fillRect(x, y, 11, 12);
        }
        g.drawImage(numberImage, x - digit * 11, y - yOffset, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Repaints the sequence panel at the top, skipping parts unchanged since last frame: frame and
     * corner style, trigger buttons, step pips and sequence digits.
     */
    private static final void drawStatus(Graphics g, boolean fullRedraw) {
        boolean needRedraw = fullRedraw;
        boolean settled = fullRedraw;
        int currentMarker = 0;
        int height;
        // When the panel shrinks, the strip it uncovered is restored from the back buffer. settled
        // marks the frame where it reaches 26 or 47, so the triggers are redrawn in their final
        // place.
        if ((height = panelHeight) != lastPanelHeight) {
            needRedraw = true;
            if (height < lastPanelHeight && !fullRedraw) {
                g.setClip(19, height + 1, 103, lastPanelHeight - height + 5);
                drawBuffer(g);
                g.setClip(0, 0, 176, 208);
            }
            lastPanelHeight = height;
            if (height == 26 || height == 47) {
                settled = true;
            }
        }
        // The frame style follows the beat only during the first 250 ms of each beat; otherwise
        // style 0 is used.
        if (beatTimer < 250) {
            currentMarker = beat;
        }
        if (currentMarker != lastCombo) {
            lastCombo = currentMarker;
            needRedraw = true;
        }
        boolean redrawPips = needRedraw;
        if (needRedraw) {
            g.setClip(22, 5, 97, height);
            g.setColor(0x447CC6);
            g.fillRect(22, 5, 97, height);
            g.setClip(19, 2, 5, 5);
            g.drawImage(comboImage, 19 - 10 * currentMarker, 2, Graphics.LEFT | Graphics.TOP);
            g.setClip(117, 2, 5, 5);
            g.drawImage(comboImage, 117 - 10 * currentMarker - 5, 2, Graphics.LEFT | Graphics.TOP);
            g.setClip(19, 0 + height, 5, 5);
            g.drawImage(comboImage, 19 - 10 * currentMarker, -5 + height, Graphics.LEFT | Graphics.TOP);
            g.setClip(117, 0 + height, 5, 5);
            g.drawImage(comboImage, 117 - 10 * currentMarker - 5, height - 5, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 208);
            g.setColor(colorTable[currentMarker][2]);
            g.drawLine(24, 4, 116, 4);
            g.drawLine(24, 5 + height - 3, 116, 5 + height - 3);
            g.drawLine(21, 7, 21, 5 + height - 6);
            g.drawLine(119, 7, 119, 5 + height - 6);
            g.setColor(colorTable[currentMarker][1]);
            g.drawLine(23, 3, 117, 3);
            g.drawLine(23, 5 + height - 2, 117, 5 + height - 2);
            g.drawLine(20, 6, 20, 5 + height - 4);
            g.drawLine(120, 6, 120, 5 + height - 4);
            g.setColor(colorTable[currentMarker][0]);
            g.drawLine(23, 2, 117, 2);
            g.drawLine(23, 5 + height - 1, 117, 5 + height - 1);
            g.drawLine(19, 6, 19, 5 + height - 4);
            g.drawLine(121, 6, 121, 5 + height - 4);
            g.setClip(109, 6, 9, 8);
            g.drawImage(othersImage, 109, 6, Graphics.LEFT | Graphics.TOP);
        }
        // Trigger size: 2 during the first 250 ms of the bar, 1 during the last 250 ms of its
        // final beat, 0 otherwise, matching checkTrigger's on-time window.
        int marker = 0;
        if (beatTimer < 250 && beat == 0) {
            marker = 2;
        } else if (beatTimer > 750 && beat == beatsPerRound - 1) {
            marker = 1;
        }
        if (marker != lastMarker || settled || subState == 1) {
            // Leaving the large size requires restoring both trigger spots, because the large
            // image extends beyond the smaller ones.
            if (lastMarker == 2) {
                if (!fullRedraw) {
                    g.setClip(131, 3, 35, 34);
                    drawBuffer(g);
                    g.setClip(131, 3 + 21, 35, 34);
                    drawBuffer(g);
                }
            } else if ((nextSeq == null || height == 26) && !fullRedraw) {
                g.setClip(131, 3 + 21, 35, 34);
                drawBuffer(g);
            }
            int key = -1;
            if (currentSeq != null) {
                key = currentSeq[currentSeq.length - 1];
            }
            drawTrigger(g, 141, 3, marker, key);
            if (height == 47) {
                int nextKey = -1;
                if (nextSeq != null) {
                    nextKey = nextSeq[nextSeq.length - 1];
                }
                drawTrigger(g, 141, 3 + 21, marker, nextKey);
            }
            lastMarker = marker;
        }
        // Step pips: stepIndex + 1 for the current row and one more for the row above. They are
        // redrawn when the step level changes or the frame was repainted, and never while there is
        // no current sequence.
        if (stepIndex != lastStepCount) {
            redrawPips = true;
        }
        if (currentSeq == null) {
            redrawPips = false;
            lastStepCount = -1;
        }
        if (redrawPips) {
            if (!needRedraw) {
                g.setColor(0x447CC6);
                g.fillRect(23, 7, 9 * 5, 7);
            }
            for (int i = 0; i < stepIndex + 1; i++) {
                g.setClip(23 + 9 * i, 7, 7, 7);
                g.drawImage(othersImage, 23 + 9 * i - 9, 7, Graphics.LEFT | Graphics.TOP);
            }
            if (nextSeq != null && height == 47) {
                if (!needRedraw) {
                    g.setColor(0x447CC6);
                    g.fillRect(23, 28, 9 * 5, 7);
                }
                for (int i = 0; i < stepIndex + 2; i++) {
                    g.setClip(23 + 9 * i, 28, 7, 7);
                    g.drawImage(othersImage, 23 + 9 * i - 9, 28, Graphics.LEFT | Graphics.TOP);
                }
            }
            lastStepCount = stepIndex;
        }
        // A new target clears the digit area once, so a shorter sequence leaves no old digits
        // behind.
        if (targetStep != lastTarget && !needRedraw) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0x447CC6);
            g.fillRect(52, 15, 66, 12);
            if (height == 47) {
                g.fillRect(52, 15 + 21, 66, 12);
            }
            lastTarget = targetStep;
        }
        // The sequence no longer being followed is drawn in the dimmed style.
        if (currentSeq != null) {
            boolean redraw = true;
            if (inputSide == 2 || inputSide == -1) {
                redraw = false;
            }
            drawSequence(g, currentSeq, 107, 15, redraw);
        }
        if (nextSeq != null && height == 47) {
            boolean redraw = true;
            if (inputSide == 1 || inputSide == -1) {
                redraw = false;
            }
            drawSequence(g, nextSeq, 107, 15 + 21, redraw);
        }
    }

    /**
     * Right-aligns the digits so the last one sits at x: a three-digit sequence (length 4) at x
     * 107 starts at 85 and draws at 85, 96 and 107. Typed digits use sheet row 12, untyped ones
     * row 0, and a dimmed sequence row 24.
     */
    private static final void drawSequence(Graphics g, int[] sequence, int x, int y, boolean fullRedraw) {
        int bgColor = 0x447CC6;
        x -= 11 * (sequence.length - 2);
        for (int i = 0; i < sequence.length - 1; i++) {
            int yOffset;
            if (!fullRedraw) {
                yOffset = 24;
            } else if (inputIndex > i) {
                yOffset = 12;
            } else {
                yOffset = 0;
            }
            drawDigitSprite(g, x, y, sequence[i], yOffset, bgColor, false);
            x += 11;
        }
    }

    /**
     * Loads the random-event animations for the mode; the tutorial gets none. curve 0 (mode 2
     * variant 0) also loads the three morale effects, and curve 2 (mode 1, or mode 2 variant 2)
     * the stage-up animations. The event pool is eventTable row curve + 1, which eventSet keeps
     * for updateEffects.
     */
    private static final void prepareLevel() {
        clearSprites();
        int curve = 0;
        switch (gameMode) {
            case 0:
                return;
            case 1:
                curve = 2;
                break;
            case 2:
                curve = variant;
                break;
            case 3:
                curve = 1;
                break;
            default:
                break;
        }
        if (curve == 0) {
            effectPool = new SpriteAnimation[eventTable[curve].length];
            for (int i = 0; i < effectPool.length; i++) {
                effectPool[i] = SpriteAnimation.loadAnimation(eventTable[curve][i]);
                effectPool[i].reset();
                effectPool[i].setPosition(-4, 6);
            }
        } else if (curve == 2) {
            stageUpSprites[0] = SpriteAnimation.loadAnimation(44);
            stageUpSprites[1] = SpriteAnimation.loadAnimation(44);
        }
        curve++;
        attackPool = new SpriteAnimation[eventTable[curve].length];
        for (int i = 0; i < attackPool.length; i++) {
            attackPool[i] = SpriteAnimation.loadAnimation(eventTable[curve][i]);
            attackPool[i].reset();
        }
        // The first event comes after 2000..5999 ms.
        attackTimer = random.nextInt() % 4000;
        if (attackTimer < 0) {
            attackTimer = -attackTimer;
        }
        attackTimer = 2000 + attackTimer;
        eventSet = (byte) curve;
    }

    /**
     * Drops the running and pooled event animations, after which updateEffects only handles the
     * result icon.
     */
    private static final void clearSprites() {
        effectSprite = null;
        attackSprite = null;
        effectPool = null;
        attackPool = null;
    }

    /**
     * Per-frame effects: times out the result icon, runs and retires the event animation, keeps
     * the morale effect matched to morale, and starts a new random event when its timer expires. A
     * sprite reporting state 64 is dropped or replaced here.
     */
    private static final void updateEffects(long deltaTime) {
        if (flashTimer != 0) {
            flashTimer = (short) (flashTimer - deltaTime);
            if (flashTimer <= 0) {
                flashTimer = 0;
                winLose = -1;
            }
        }
        if (attackSprite != null) {
            attackSprite.update(deltaTime);
            if (attackSprite.getState() == 64) {
                attackSprite = null;
                if (eventType == 56) {
                    hudRefresh = true;
                }
            }
        }
        if (effectSprite != null) {
            effectSprite.update(deltaTime);
        }
        if (effectPool == null && attackPool == null) {
            return;
        }
        // The effect depends on morale relative to the goal: 100% or more uses the third, 80% the
        // second, 70% the first, and anything lower none. Morale 40 against goal 50 is 80%, so the
        // second is picked. A new one is chosen only after the running one has finished.
        if (effectPool != null) {
            int ratio = morale * 100 / goalMorale;
            if (effectSprite == null || effectSprite.getState() == 64) {
                if (ratio >= 100) {
                    setEffect(effectPool[2]);
                } else if (ratio >= 80) {
                    setEffect(effectPool[1]);
                } else if (ratio >= 70) {
                    setEffect(effectPool[0]);
                } else {
                    effectSprite = null;
                }
            }
        } else if (effectSprite != null && effectSprite.getState() == 64) {
            effectSprite = null;
        }
        if (attackPool == null) {
            return;
        }
        attackTimer -= deltaTime;
        // A new event waits until the previous one has finished. Event ids that run in the effect
        // slot also wait for that slot.
        if (attackTimer <= 0 && attackSprite == null) {
            if (!(eventType == 52 || eventType == 43) || effectSprite == null) {
                int index = random.nextInt() % attackPool.length;
                if (index < 0) {
                    index = -index;
                }
                // The chosen id decides placement. Some appear only when morale is low (a quarter
                // or 60% of maximum), others get a random vertical or horizontal offset. The timer
                // restarts even when the pick was not shown.
                eventType = eventTable[eventSet][index];
                if (eventType == 42) {
                    if (morale <= maxMorale / 4) {
                        setAttack(attackPool[index]);
                    }
                } else if (eventType == 51) {
                    int y = random.nextInt() % 70;
                    if (y < 0) {
                        y = -y;
                    }
                    setAttack(attackPool[index]);
                    attackSprite.setPosition(0, y);
                } else if (eventType == 43) {
                    int x = random.nextInt() % 113;
                    if (x < 0) {
                        x = -x;
                    }
                    setEffect(attackPool[index]);
                    effectSprite.setPosition(x, 0);
                } else if (eventType == 55 || eventType == 56) {
                    int y = random.nextInt() % 29;
                    if (y < 0) {
                        y = -y;
                    }
                    setAttack(attackPool[index]);
                    attackSprite.setPosition(0, y);
                } else if (eventType == 57) {
                    if (morale < maxMorale * 60 / 100) {
                        setAttack(attackPool[index]);
                        attackSprite.setPosition(0, 0);
                    }
                } else if (eventType == 52) {
                    if (morale < maxMorale * 60 / 100) {
                        setEffect(attackPool[index]);
                        effectSprite.setPosition(0, 0);
                    }
                } else {
                    setAttack(attackPool[index]);
                }
                attackTimer = random.nextInt() % 4000;
                if (attackTimer < 0) {
                    attackTimer = -attackTimer;
                }
                attackTimer = 2000 + attackTimer;
            }
        }
        // These events cross the meter column, so paintGame widens its clip. The effect-slot event
        // also forces a bottom bar refresh.
        if (attackSprite != null && (eventType == 51 || eventType == 55 || eventType == 57 || eventType == 56)) {
            meterRefresh = true;
        }
        if (effectSprite != null && eventType == 52) {
            hudRefresh = true;
        }
    }

    /**
     * Restarts the pooled animation from its first frame in loop mode; the pool object itself is
     * reused.
     */
    private static final void setEffect(SpriteAnimation spriteAnimation) {
        effectSprite = spriteAnimation;
        effectSprite.reset();
        effectSprite.setModeLoop();
    }

    private static final void setAttack(SpriteAnimation spriteAnimation) {
        attackSprite = spriteAnimation;
        attackSprite.reset();
        attackSprite.setModeLoop();
    }

    /**
     * Draws the result icon (21 px wide, three side by side in the sheet) and the centre caption.
     * During the intro the caption counts 3, 2, 1 from elapsed time, so 1.5 s elapsed shows 4 - 1
     * = 3. At 4 s it switches countdown to 15 and shows that string until resolveRound clears it.
     */
    private static final void drawResult(Graphics g, boolean fullRedraw) {
        if (winLose != -1) {
            g.setClip(123 + 10, 62, 21, 21);
            g.drawImage(winLoseImage, 123 + 10 - winLose * 21, 62, Graphics.LEFT | Graphics.TOP);
        }
        if (countdown != -1) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            if (countdown == 120) {
                int delta = 120000 - timeLeft;
                if (gameMode == 3) {
                    delta = timeLeft;
                }
                int number = 4 - delta / 1000;
                if (number < 4 && number > 0) {
                    g.drawString("" + number, 88, 62, Graphics.HCENTER | Graphics.TOP);
                } else if (number == 0) {
                    countdown = 15;
                    g.drawString(strings[countdown], 88, 62, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                g.drawString(strings[countdown], 88, 62, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Menu logic for one frame: animates the arrows and applies the queued keys to the current
     * scene, where the header's type decides what each key does. -6 confirms, -7 goes back, and -1
     * to -4 act like the digit keys 2, 8, 4 and 6.
     */
    private final void updateScript(long deltaTime) {
        rightArrow.update(deltaTime);
        leftArrow.update(deltaTime);
        for (int i = 0; i < keyCount; i++) {
            switch (keyBuffer[i]) {
                case -7:
                    // Back works only when header flag bit 2 is set, and leads to the scene in
                    // header[2]. Leaving the actor scene restores the choice saved on entry, and
                    // the level and cursors reset.
                    if ((script[sceneId][0][3] & 2) == 0) {
                        break;
                    }
                    if (script[sceneId][0][0] == 8) {
                        actorIndex = savedActorIndex;
                    }
                    sceneId = (byte) script[sceneId][0][2];
                    optionIndex = 0;
                    selection = 0;
                    level = 0;
                    scrollOffset = 0;
                    // Returning to a title-type scene redraws the title backdrop.
                    if (script[sceneId][0][0] == 0) {
                        drawScreen(-1);
                        break;
                    }
                    // The cursor starts on the first enabled row, skipping locked type-23 rows and
                    // type-11 rows holding zero.
                    if (sceneId < 16) {
                        optionIndex = 0;
                        while (script[sceneId][optionIndex + 1][0] == 23 && script[sceneId][optionIndex + 1][3] == 0
                                || script[sceneId][optionIndex + 1][0] == 11 && script[sceneId][optionIndex + 1][1] == 0) {
                            optionIndex++;
                        }
                    }
                    break;
                case -6:
                    // Confirming discards this frame's remaining keys, so one burst of presses
                    // cannot act on two scenes.
                    keyCount = 0;
                    // Title-type scenes: the highlighted pair's target is the next scene, and
                    // negative targets are actions. -6 starts the tutorial, -2 to -4 load a game
                    // with the mode already set, and -1 opens the exit screen (a 45 px box at y 98
                    // with lineHeight 13) for 3 s.
                    if (script[sceneId][0][0] == 0) {
                        int last = script[sceneId].length - 1;
                        sceneId = (byte) script[sceneId][last][optionIndex * 2 + 2];
                        if (sceneId < 0) {
                            switch (sceneId) {
                                case -6:
                                    lastDialogStep = -1;
                                    dialogStep = 0;
                                    gameMode = 0;
                                    state = 3;
                                    continue;
                                case -4:
                                case -3:
                                case -2:
                                    state = 3;
                                    continue;
                                case -1:
                                    panelY = 104 - lineHeight / 2;
                                    panelX = 4;
                                    panelW = 176;
                                    panelH = 3 * (lineHeight + 2);
                                    scrollOffset = 0;
                                    state = 8;
                                    stateTimer = 0L;
                                    drawScreen(-3);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        if (script[sceneId][0][0] != 0) {
                            drawScreen(-2);
                        }
                        optionIndex = 0;
                        // A scene starting with a world selector row puts the cursor on the row
                        // below it and resets to world 0.
                        if (script[sceneId][1][0] == 11) {
                            optionIndex = 1;
                            world = 0;
                            selectorSprite.setFrameIndex(world);
                        }
                        break;
                    }
                    // The language list loads the chosen language and returns to the title scene.
                    if (script[sceneId][0][0] == -5) {
                        loadStrings(slotMap[optionIndex]);
                        sceneId = 0;
                        optionIndex = 0;
                        drawScreen(-1);
                        break;
                    }
                    // Pause menu: a -8 row abandons the game as a loss through state 5, and a -1
                    // row calls M.quit().
                    if (script[sceneId][0][0] == 9) {
                        if (script[sceneId][optionIndex + 1][2] == -8) {
                            subState = 9;
                            state = 5;
                            break;
                        }
                        if (script[sceneId][optionIndex + 1][2] == -1) {
                            M.quit();
                        }
                        break;
                    }
                    // World scene: an unlocked entry opens its mode scene, with level 5
                    // preselected for worlds 3 and 4.
                    if (script[sceneId][0][0] == 1) {
                        if (script[sceneId][optionIndex + 1][0] == 23 && script[sceneId][optionIndex + 1][3] == 1) {
                            sceneId = (byte) script[sceneId][optionIndex + 1][2];
                            optionIndex = 0;
                            while (script[sceneId][optionIndex + 1][0] == 23 && script[sceneId][optionIndex + 1][3] == 0
                                    || script[sceneId][optionIndex + 1][0] == 11 && script[sceneId][optionIndex + 1][1] == 0) {
                                optionIndex++;
                            }
                            if (world > 2) {
                                level = 5;
                                break;
                            }
                            level = 0;
                        }
                        break;
                    }
                    // A type-22 row opens the actor scene. The current choice is saved for
                    // cancelling, and the preview and arrows are placed for the new layout.
                    if (script[sceneId][0][0] == 2 && script[sceneId][optionIndex + 1][0] == 22) {
                        sceneId = (byte) script[sceneId][optionIndex + 1][1];
                        int index = world;
                        if (index > 2) {
                            index -= 2;
                        }
                        savedActorIndex = (byte) actorIndex;
                        actorSprite = SpriteAnimation.loadAnimation(10 + index * 3 + actorIndex);
                        actorSprite.setPosition(0, -11 - (lineHeight + 2 - 22));
                        leftArrow.setPosition(65, lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2 + 2);
                        leftArrow.setModeHold();
                        rightArrow.setPosition(-61, lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2 + 2);
                        rightArrow.setModeHold();
                        break;
                    }
                    // Start rows: type 14 chooses level 0 or 1 by its string, then sceneId -2
                    // marks a start unless the world or selection is locked. Scene 6 combines the
                    // level choice with the world into 0..9, so level 1 in world 2 becomes 7.
                    if (script[sceneId][0][0] == 2 && (script[sceneId][optionIndex + 1][0] == 14 || script[sceneId][optionIndex + 1][0] == 13)) {
                        if (script[sceneId][optionIndex + 1][0] == 14) {
                            if (script[sceneId][optionIndex + 1][1] == 23) {
                                level = 0;
                            } else {
                                level = 1;
                            }
                        }
                        byte scene = sceneId;
                        sceneId = -2;
                        if (world > unlockedLevel) {
                            sceneId = scene;
                        }
                        if (selection > unlockedLevel) {
                            sceneId = scene;
                        }
                        if (sceneId == -2) {
                            switch (scene) {
                                case 6:
                                    gameMode = 2;
                                    level = level * 5 + world;
                                    variant = 0;
                                    break;
                                case 7:
                                    gameMode = 1;
                                    break;
                                case 8:
                                    gameMode = 3;
                                    break;
                                default:
                                    break;
                            }
                            state = 3;
                        }
                        break;
                    }
                    // Confirming the actor scene is refused while the preview shows frame 6;
                    // otherwise it returns to header[2].
                    if (script[sceneId][0][0] == 8 && actorSprite.getFrameIndex() != 6) {
                        sceneId = (byte) script[sceneId][0][2];
                        break;
                    }
                    // The language row of the options scene opens scene 12 over the title
                    // backdrop.
                    if (script[sceneId][0][0] == 7 && script[sceneId][optionIndex + 1][0] == 19) {
                        sceneId = (byte) script[sceneId][optionIndex + 1][1];
                        optionIndex = 0;
                        drawScreen(-1);
                        break;
                    }
                    if (sceneId > 16) {
                        sceneId = 16;
                        optionIndex = 0;
                        repaintNeeded = true;
                        break;
                    }
                    // Results scene: stores the edited name into the ranked row, unlocks the next
                    // index after a mode-2 game at the unlocked level, saves everything and
                    // returns to the world scene.
                    if (script[sceneId][0][0] == 6) {
                        if (selectedRow != -1) {
                            int slot = 0;
                            if (gameMode == 1) {
                                slot = 0;
                            }
                            if (gameMode == 2) {
                                slot = 2;
                            }
                            if (gameMode == 3) {
                                slot = 4;
                            }
                            if (level >= 5) {
                                slot++;
                            }
                            names[slot][selectedRow] = playerName;
                            selectedRow = -1;
                        }
                        if (gameMode == 2 && unlockedLevel == level % 5 && unlockedLevel <= 5) {
                            unlockedLevel++;
                        }
                        saveRecords();
                        sceneId = 1;
                        optionIndex = 1;
                    }
                    break;
                // Right, or digit 6, changes the current scene's value forward. Scenes without
                // their own rule move to the next choice of a title list.
                case -4:
                case KEY_NUM6:
                    if (script[sceneId][0][0] != 0 && script[sceneId][0][0] != -5) {
                        // The high-score viewer cycles through the six tables, and the name editor
                        // through the three letters.
                        if (script[sceneId][0][0] == 4) {
                            optionIndex++;
                            optionIndex %= scores.length;
                            break;
                        }
                        if (script[sceneId][0][0] == 6) {
                            optionIndex++;
                            optionIndex %= 3;
                            break;
                        }
                        // Actor scene: the next choice 0..2 with wrap-around, restarting at 0 from
                        // frame 6. The old preview is released and dropped before the next one
                        // loads. The third choice shows frame 6 while the unlock condition below
                        // is not met.
                        if (script[sceneId][0][0] == 8) {
                            if (actorSprite.getFrameIndex() == 6 || ++actorIndex == 3) {
                                actorIndex = 0;
                            }
                            int index = world;
                            if (index > 2) {
                                index -= 2;
                            }
                            actorSprite.releaseImages();
                            actorSprite = null;
                            System.gc();
                            actorSprite = SpriteAnimation.loadAnimation(10 + index * 3 + actorIndex);
                            actorSprite.setPosition(0, -11 - (lineHeight + 2 - 22));
                            if (actorIndex == 2 && world != 0 && (unlockedLevel < 4 || unlockedLevel == 4 && world == 2)) {
                                actorSprite.setFrameIndex(6);
                                break;
                            }
                            actorSprite.setFrameIndex(0);
                            break;
                        }
                        // World scene: the next world 0..4, with the cursor back on the world
                        // row's first option.
                        if (script[sceneId][0][0] == 1) {
                            world++;
                            world %= 5;
                            selectorSprite.setFrameIndex(world);
                            optionIndex = 1;
                            actorIndex = 0;
                            break;
                        }
                        if (script[sceneId][0][0] != 2 && script[sceneId][0][0] != 7) {
                            break;
                        }
                        // In option and mode scenes the highlighted row's type decides the change;
                        // continue moves on to the next queued key.
                        switch (script[sceneId][optionIndex + 1][0]) {
                            case 12:
                                selection++;
                                selection %= 5;
                                continue;
                            case 13:
                                // Level stays within 0..4 for worlds 0..2 and 5..9 for worlds 3
                                // and 4.
                                if (world < 3 && level < 4 || world > 2 && level < 9) {
                                    level++;
                                }
                                continue;
                            case 17:
                                optionFlag = !optionFlag;
                                continue;
                            case 18:
                                soundOn = !soundOn;
                                if (soundOn) {
                                    SoundPlayer.resume();
                                    continue;
                                }
                                SoundPlayer.pause();
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Title lists hold (length - 1) / 2 choices, so the main list has 6.
                    optionIndex++;
                    int lastEntry = script[sceneId].length - 1;
                    optionIndex %= (script[sceneId][lastEntry].length - 1) / 2;
                    break;
                // Left, or digit 4: the mirror of the case above, wrapping downward.
                case -3:
                case KEY_NUM4:
                    if (script[sceneId][0][0] != 0 && script[sceneId][0][0] != -5) {
                        if (script[sceneId][0][0] == 4) {
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = (byte) (scores.length - 1);
                            }
                            break;
                        }
                        if (script[sceneId][0][0] == 6) {
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = 2;
                            }
                            break;
                        }
                        if (script[sceneId][0][0] == 8) {
                            if (actorSprite.getFrameIndex() == 6) {
                                actorIndex = 1;
                            } else if (--actorIndex < 0) {
                                actorIndex = 2;
                            }
                            int image = world;
                            if (image > 2) {
                                image -= 2;
                            }
                            actorSprite.releaseImages();
                            actorSprite = null;
                            System.gc();
                            actorSprite = SpriteAnimation.loadAnimation(10 + image * 3 + actorIndex);
                            actorSprite.setPosition(0, -11 - (lineHeight + 2 - 22));
                            if (actorIndex == 2 && world != 0 && (unlockedLevel < 4 || unlockedLevel == 4 && world == 2)) {
                                actorSprite.setFrameIndex(6);
                                break;
                            }
                            actorSprite.setFrameIndex(0);
                            break;
                        }
                        if (script[sceneId][0][0] == 1) {
                            world--;
                            if (world < 0) {
                                world = 4;
                            }
                            selectorSprite.setFrameIndex(world);
                            optionIndex = 1;
                            actorIndex = 0;
                            break;
                        }
                        if (script[sceneId][0][0] != 2 && script[sceneId][0][0] != 7) {
                            break;
                        }
                        switch (script[sceneId][optionIndex + 1][0]) {
                            case 12:
                                selection--;
                                if (selection < 0) {
                                    selection = 4;
                                }
                                continue;
                            case 13:
                                if (world < 3 && level > 0 || world > 2 && level > 5) {
                                    level--;
                                }
                                continue;
                            case 18:
                                soundOn = !soundOn;
                                if (soundOn) {
                                    SoundPlayer.resume();
                                    continue;
                                }
                                SoundPlayer.pause();
                                continue;
                            default:
                                continue;
                        }
                    }
                    optionIndex--;
                    if (optionIndex < 0) {
                        int last = script[sceneId].length - 1;
                        optionIndex = (byte) ((script[sceneId][last].length - 1) / 2 - 1);
                    }
                    break;
                // Down, or digit 8: moves the cursor to the next enabled row with wrap-around. In
                // text scenes it scrolls while more text remains, and in the name editor it raises
                // the current letter.
                case -2:
                case KEY_NUM8:
                    // The world scene moves between rows only while the shown world is unlocked.
                    if (script[sceneId][0][0] == 1 && world <= unlockedLevel || script[sceneId][0][0] == 2
                            || script[sceneId][0][0] == 7 || script[sceneId][0][0] == 9) {
                        do {
                            optionIndex++;
                            optionIndex %= script[sceneId].length - 1;
                        } while (script[sceneId][optionIndex + 1][0] == 23 && script[sceneId][optionIndex + 1][3] == 0
                                || script[sceneId][optionIndex + 1][0] == 11 && script[sceneId][optionIndex + 1][1] == 0);
                        break;
                    }
                    if (script[sceneId][0][0] == 3) {
                        if (textOverflow == 1) {
                            scrollOffset -= lineHeight + 1;
                        }
                        break;
                    }
                    // The first letter wraps within A..Z and the other two within a..z.
                    if (script[sceneId][0][0] == 6) {
                        char[] name = new char[3];
                        playerName.getChars(0, 3, name, 0);
                        name[optionIndex]++;
                        if (optionIndex == 0) {
                            if (name[optionIndex] > 'Z') {
                                name[optionIndex] = 'A';
                            }
                        } else if (name[optionIndex] > 'z') {
                            name[optionIndex] = 'a';
                        }
                        playerName = new String(name);
                    }
                    break;
                // Up, or digit 2: the reverse moves. Scrolling stops at the top, offset 0.
                case -1:
                case KEY_NUM2:
                    if (script[sceneId][0][0] == 1 && world <= unlockedLevel || script[sceneId][0][0] == 2
                            || script[sceneId][0][0] == 7 || script[sceneId][0][0] == 9) {
                        do {
                            optionIndex--;
                            if (optionIndex < 0) {
                                optionIndex = (byte) (script[sceneId].length - 2);
                            }
                        } while (script[sceneId][optionIndex + 1][0] == 23 && script[sceneId][optionIndex + 1][3] == 0
                                || script[sceneId][optionIndex + 1][0] == 11 && script[sceneId][optionIndex + 1][1] == 0);
                        break;
                    }
                    if (script[sceneId][0][0] == 3) {
                        scrollOffset += lineHeight + 1;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        break;
                    }
                    if (script[sceneId][0][0] == 6) {
                        char[] name = new char[3];
                        playerName.getChars(0, 3, name, 0);
                        name[optionIndex]--;
                        if (optionIndex == 0) {
                            if (name[optionIndex] < 'A') {
                                name[optionIndex] = 'Z';
                            }
                        } else if (name[optionIndex] < 'a') {
                            name[optionIndex] = 'z';
                        }
                        playerName = new String(name);
                    }
                    break;
                default:
                    break;
            }
        }
        keyCount = 0;
    }

    /**
     * Draws the current menu scene each frame. Scenes below 16 fill the screen over the back
     * buffer with a title; scene 16 draws a centred box over the game. Rows stack downward using
     * the running y value. The recurring gap term (205 - lineHeight - (lineHeight + 2) - 3 *
     * (lineHeight + 4) - 69) / 5 + 1 is 12 with lineHeight 13, so y starts at 24.
     */
    private static final void drawScript(Graphics g) {
        int y = lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2;
        y++;
        g.setClip(0, 0, 176, 208);
        if (sceneId < 16) {
            drawBuffer(g);
            if (sceneId == 0) {
                g.setColor(0x053671);
            } else {
                g.setColor(0xFFFFFF);
            }
            String title = "";
            // The score screens build their title from the mode instead of the header's string.
            if (sceneId != 14 && sceneId != 13) {
                g.drawString(strings[script[sceneId][0][1]], 2, 2, Graphics.LEFT | Graphics.TOP);
            } else {
                switch (gameMode) {
                    case 1:
                        title = strings[34];
                        break;
                    case 2:
                        title = strings[5] + " " + strings[worldTitleIndex[level % 5]];
                        break;
                    case 3:
                        title = strings[33];
                        break;
                    default:
                        break;
                }
                g.drawString(title, 88, 2, Graphics.HCENTER | Graphics.TOP);
            }
            g.setColor(0);
        } else {
            // Pause box geometry with lineHeight 13: 104 px wide and 85 px tall, placed at x 36, y
            // 61, with rows starting at y 88.
            y = (208 - (lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2)) / 2 + 2
                    + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + lineHeight;
            g.setColor(0x447CC6);
            g.fillRect(1 + (176 - (80 + 2 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1))) / 2, 1 + (208 - (lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2)) / 2, 80 + 2 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 1, lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2 - 1);
            g.setColor(0);
            g.drawRect((176 - (80 + 2 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1))) / 2, (208 - (lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2)) / 2, 80 + 2 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1), lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2);
            g.setColor(0x053671);
            g.drawString(strings[script[sceneId][0][1]], 88, (208 - (lineHeight + 2 * (lineHeight + 4) + 3 * ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 2)) / 2 + 2, Graphics.HCENTER | Graphics.TOP);
        }
        for (int i = 1; i < script[sceneId].length; i++) {
            boolean selected = false;
            // Each row type draws itself at y and advances y for the next row. The highlighted row
            // is the one at index optionIndex + 1.
            switch (script[sceneId][i][0]) {
                // Title list: shows the highlighted choice above the bottom strip, with arrows on
                // both sides.
                case 10: {
                    g.drawString(strings[script[sceneId][i][optionIndex * 2 + 1]], 88, 208 - (lineHeight + 2 + 20 + 2 + 1), Graphics.HCENTER | Graphics.TOP);
                    drawArrows(g, 0, 208 - (lineHeight + 2 + 20 + 2 + 1) - 1, 139, 3, true);
                    break;
                }
                // World selector: world picture, arrows, a badge while the world is locked, and
                // the world's title, with " 2" appended for worlds 3 and 4.
                case 11: {
                    selectorSprite.setPosition(20, 1 + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2) - 1);
                    selectorSprite.draw(g);
                    if (script[sceneId][0][0] == 1) {
                        drawArrows(g, 86 + (70 - ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 32 - 5) / 2, 1 + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2) + 34 - 1 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1), 5, 3, true);
                    }
                    if (world > unlockedLevel) {
                        lockSprite.setPosition(35, 1 + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2) + 34 - 18 - 1);
                        lockSprite.draw(g);
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0xFFD11E);
                    y = 1 + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2) + 69 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    String title = strings[worldTitleIndex[world]];
                    if (world > 2) {
                        title = title + " 2";
                    }
                    g.drawString(title, 91, 1 + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2) + (34 - lineHeight - ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1)), Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 13: {
                    g.setColor(0x053671);
                    g.drawString(strings[7], 88, y, Graphics.HCENTER | Graphics.TOP);
                    int rowY = y + (lineHeight + 2);
                    int starX = 25;
                    // One star per level: levels 0..4 draw level + 1 stars in the first frame, and
                    // levels 5..9 draw five stars with the first level - 4 in the second frame.
                    // Level 7 shows three second-frame stars and two first-frame stars.
                    for (int j = 0; j < 5 && j <= level; j++) {
                        if (j < level - 4) {
                            starSprite.setFrameIndex(1);
                        } else if (j >= level - 4) {
                            starSprite.setFrameIndex(0);
                        }
                        starSprite.setPosition(starX, rowY - 1);
                        starSprite.draw(g);
                        starX += 25;
                    }
                    // The arrow bits show only the directions in which the level can still change.
                    int arrows = 0;
                    if (world < 3 && level > 0 || world > 2 && level > 5) {
                        arrows = 1;
                    }
                    if (world < 3 && level < 4 || world > 2 && level < 9) {
                        arrows |= 2;
                    }
                    // Row-type buttons advance y by lineHeight + 4 plus the gap, 29 px with
                    // lineHeight 13.
                    if (optionIndex + 1 == i) {
                        selected = true;
                    }
                    drawArrows(g, 0, rowY + 8 - 1, 139, arrows, selected);
                    y = rowY + (23 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1));
                    g.setClip(0, 0, 176, 208);
                    break;
                }
                case 14: {
                    int option = 0;
                    if (optionIndex == i - 1) {
                        option = 1;
                    }
                    drawOption(g, y, strings[script[sceneId][i][1]], option, 136, false);
                    y += lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    break;
                }
                case 15: {
                    g.setClip(0, 0, 176, 208);
                    drawDialog(g, script[sceneId][i][1], true, false);
                    break;
                }
                // High-score view: optionIndex / 2 selects the mode title and its parity the
                // subtitle, matching the order of the tables in scores.
                case 16: {
                    g.setColor(0xFFFFFF);
                    String title = "";
                    switch (optionIndex / 2) {
                        case 0:
                            title = strings[34];
                            break;
                        case 1:
                            title = strings[5];
                            break;
                        case 2:
                            title = strings[33];
                            break;
                        default:
                            break;
                    }
                    int top = 2 + lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) + 1;
                    drawArrows(g, 0, top + lineHeight / 2 - 1, 139, 3, true);
                    g.drawString(title, 88, top, Graphics.HCENTER | Graphics.TOP);
                    y = top + (2 + lineHeight);
                    String subtitle;
                    if (optionIndex % 2 == 0) {
                        subtitle = strings[23];
                    } else {
                        subtitle = strings[16];
                    }
                    g.drawString(subtitle, 88, y, Graphics.HCENTER | Graphics.TOP);
                    for (int j = 0; j < names[optionIndex].length; j++) {
                        y += 2 + lineHeight;
                        g.drawString(names[optionIndex][j], 5, y, Graphics.LEFT | Graphics.TOP);
                        g.drawString("" + scores[optionIndex][j], 171, y, Graphics.RIGHT | Graphics.TOP);
                    }
                    break;
                }
                // Sound option row, centred vertically; its label depends on soundOn.
                case 18: {
                    int top = (208 - 2 * (lineHeight + 4) - ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - lineHeight - 2) / 2;
                    int option = 0;
                    if (optionIndex == i - 1) {
                        option = 1;
                    }
                    int label = 24;
                    if (soundOn) {
                        label = 26;
                    }
                    g.drawString(strings[31], 88, top, Graphics.HCENTER | Graphics.TOP);
                    int rowY = top + (lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1));
                    drawOption(g, rowY, strings[label], option, 136, true);
                    y = rowY + (lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1));
                    break;
                }
                case 19: {
                    int option = 0;
                    if (optionIndex == i - 1) {
                        option = 1;
                    }
                    drawOption(g, y, strings[21], option, 136, false);
                    y += lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    break;
                }
                // Results: the value column starts after the wider of the two labels. With a rank,
                // the three letters are drawn in equal cells as wide as 'M' plus one, and the one
                // being edited is underlined.
                case 20: {
                    int top = 6 + lineHeight * 2;
                    g.setColor(0xFFFFFF);
                    int space;
                    if (font.stringWidth(strings[62] + " ") > font.stringWidth(strings[61] + " ")) {
                        space = 12 + font.stringWidth(strings[62] + "  ");
                    } else {
                        space = 12 + font.stringWidth(strings[61] + "  ");
                    }
                    g.drawString(strings[62], 2, top, Graphics.LEFT | Graphics.TOP);
                    g.drawString(String.valueOf(score), space, top, Graphics.LEFT | Graphics.TOP);
                    y = top + (lineHeight + 2);
                    if (selectedRow > -1) {
                        int cellWidth = font.charWidth('M') + 1;
                        g.drawString(strings[61], 2, y, Graphics.LEFT | Graphics.TOP);
                        g.drawString(String.valueOf(selectedRow + 1), space, y, Graphics.LEFT | Graphics.TOP);
                        y += lineHeight + 2;
                        g.drawString(strings[18], 2, y, Graphics.LEFT | Graphics.TOP);
                        for (int j = 0; j < 3; j++) {
                            if (optionIndex == j) {
                                g.setColor(0xFFFF00);
                                g.drawLine(space + cellWidth * j - 1, y + lineHeight, space + cellWidth * j + cellWidth - 3, y + lineHeight);
                            } else {
                                g.setColor(0xFFFFFF);
                            }
                            g.drawString(String.valueOf(playerName.charAt(j)), space + cellWidth * j + (cellWidth - 2) / 2, y, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    // Extra lines appear when the mode-2 game was at the unlocked level, the same
                    // condition under which confirming raises unlockedLevel.
                    if (gameMode == 2 && unlockedLevel == level % 5) {
                        g.setColor(0xFFFF00);
                        int lineY = y + (lineHeight + 2);
                        g.drawString(strings[58], 2, lineY, Graphics.LEFT | Graphics.TOP);
                        y = lineY + (lineHeight + 2);
                        g.drawString(strings[59], 2, y, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                }
                case 22: {
                    int option = 0;
                    if (optionIndex == i - 1) {
                        option = 1;
                    }
                    drawOption(g, y, strings[29], option, 136, false);
                    y += lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    break;
                }
                case 23: {
                    int option;
                    // Locked entries are greyed out and flagged so the cursor skips them.
                    if (world >= unlockedLevel && (script[sceneId][i][1] != 5 || world != unlockedLevel)
                            && (script[sceneId][i][1] != 34 || world != 0)) {
                        // For example, world 0 with unlockedLevel 0 keeps the rows with strings 5
                        // and 34 open and locks the third. At a higher world equal to
                        // unlockedLevel, only the string-5 row stays open, and worlds below
                        // unlockedLevel have every row open.
                        option = 2;
                        script[sceneId][i][3] = 0;
                    } else {
                        script[sceneId][i][3] = 1;
                        if (optionIndex == i - 1) {
                            option = 1;
                        } else {
                            option = 0;
                        }
                    }
                    drawOption(g, y, strings[script[sceneId][i][1]], option, 136, false);
                    y += lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    break;
                }
                // Actor preview with arrows beside it.
                case 25: {
                    actorSprite.draw(g);
                    drawArrows(g, 65, lineHeight + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1) - 2 + 2, 35, 3, true);
                    break;
                }
                case 26: {
                    int option = 0;
                    if (optionIndex == i - 1) {
                        option = 1;
                    }
                    drawOption(g, y, strings[script[sceneId][i][1]], option, 80, false);
                    y += lineHeight + 4 + ((205 - lineHeight - (lineHeight + 2) - 3 * (lineHeight + 4) - 69) / 5 + 1);
                    break;
                }
                default:
                    break;
            }
        }
        // Bottom labels for full-screen scenes. The left label appears with header flag bit 1, or
        // when the highlighted row opens something; start rows in mode scenes show strings[15]
        // there instead. The right label appears when back is enabled.
        if (sceneId < 16) {
            if (sceneId != 0 && sceneId != 12 && sceneId != 2) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x053671);
            }
            g.setClip(0, 0, 176, 208);
            if ((script[sceneId][0][3] & 1) == 0 && (script[sceneId][0][0] != 7 || script[sceneId][optionIndex + 1][0] != 19) && (script[sceneId][0][0] != 1 || script[sceneId][optionIndex + 1][0] != 23 || script[sceneId][optionIndex + 1][3] != 1) && (script[sceneId][0][0] != 2 || script[sceneId][optionIndex + 1][0] != 22) && (script[sceneId][0][0] != 8 || actorSprite.getFrameIndex() == 6)) {
                if (script[sceneId][0][0] == 2 && (script[sceneId][optionIndex + 1][0] == 13 || script[sceneId][optionIndex + 1][0] == 14)) {
                    g.drawString(strings[15], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else {
                g.drawString(strings[25], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
            }
            if ((script[sceneId][0][3] & 2) != 0) {
                g.drawString(strings[0], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws a centred button of the given width. Status 0 is normal, 1 highlighted with a pressed
     * look shifted one pixel and white text, and 2 locked with a darker fill. With arrows, the
     * left one sits 16 px before the button and the right one at its right edge.
     */
    private static final void drawOption(Graphics g, int y, String option, int status, int width, boolean arrows) {
        int color;
        int borderColor;
        int left = (176 - width) / 2;
        boolean selected = false;
        g.setColor(0x4E6781);
        if (status == 0) {
            g.drawLine(left + 1, y + (lineHeight + 4) - 3, left + width - 1, y + (lineHeight + 4) - 3);
            g.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            color = 0x053671;
            borderColor = 0x053671;
            g.setColor(0xFFD130);
            g.fillRect(left + 1, y + 1, width - 2, lineHeight + 4 - 2);
        } else if (status == 1) {
            g.drawLine(left + 1, y + 1, left + width - 1, y + 1);
            g.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            color = 0xFFFFFF;
            borderColor = 0xFFFFFF;
            g.setColor(0xFFD130);
            g.fillRect(left + 2, y + 2, width - 2, lineHeight + 4 - 2);
            selected = true;
        } else {
            g.drawLine(left + 1, y + (lineHeight + 4) - 3, left + width - 1, y + (lineHeight + 4) - 3);
            g.drawLine(left + 1, y + 2, left + 1, y + (lineHeight + 4) - 3);
            color = 0x053671;
            borderColor = 0x053671;
            g.setColor(0x6EA0E1);
            g.fillRect(left + 1, y + 1, width - 2, lineHeight + 4 - 2);
        }
        g.setColor(borderColor);
        g.drawRect(left, y, width, lineHeight + 4);
        g.setColor(color);
        g.drawString(option, 88, y + (lineHeight + 4) / 2 - lineHeight / 2, Graphics.HCENTER | Graphics.TOP);
        if (arrows) {
            drawArrows(g, left - 16, y + 4, width, 3, selected);
        }
    }

    // Draws the left/right arrows; bit 0 enables the left one, bit 1 the right one.
    private static final void drawArrows(Graphics g, int x, int y, int width, int arrows, boolean active) {
        // When active, an enabled arrow whose state has bit 0x40 set is switched to hold mode. A
        // disabled arrow, or both when inactive, is rewound and stopped. The right arrow goes
        // width + 16 px right of x.
        if (active) {
            if ((arrows & 1) != 0) {
                if ((leftArrow.getState() & 0x40) != 0) {
                    leftArrow.setModeHold();
                }
            } else {
                leftArrow.reset();
                leftArrow.freeze();
            }
            if ((arrows & 2) != 0) {
                if ((rightArrow.getState() & 0x40) != 0) {
                    rightArrow.setModeHold();
                }
            } else {
                rightArrow.reset();
                rightArrow.freeze();
            }
        } else {
            leftArrow.reset();
            leftArrow.freeze();
            rightArrow.reset();
            rightArrow.freeze();
        }
        rightArrow.setPosition(x + width + 16, y);
        rightArrow.draw(g);
        leftArrow.setPosition(x, y);
        leftArrow.draw(g);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Prepares the menu: paints its backdrop into the back buffer (the title picture for scenes 0,
     * 2 and 12), sets the text box below the title and loads the menu sprites. With lineHeight 13
     * the box starts at y 19 and is 158 px tall.
     */
    private final void initScene() {
        if (sceneId != 0 && sceneId != 12 && sceneId != 2) {
            drawScreen(-2);
        } else {
            drawScreen(-1);
        }
        setProgress(10);
        panelY = 6 + lineHeight;
        panelX = 4;
        panelW = 166;
        panelH = 206 - 2 * panelY - 10;
        scrollOffset = 0;
        leftArrow = SpriteAnimation.loadAnimation(35);
        rightArrow = SpriteAnimation.loadAnimation(36);
        selectorSprite = SpriteAnimation.loadAnimation(31);
        selectorSprite.setFrameIndex(world);
        lockSprite = SpriteAnimation.loadAnimation(37);
        starSprite = SpriteAnimation.loadAnimation(33);
        actorIndex = 0;
        setProgress(30);
    }

    /**
     * Restores settings and high scores if a record store of that name exists; otherwise the
     * defaults stay. The read order must match saveRecords: language byte, unlocked byte, two
     * booleans, then a score and a name for each of the 30 entries. If listing the stores fails,
     * language 0 is assumed so the picker is skipped.
     */
    private static final void loadRecords() {
        String[] stores = null;
        try {
            stores = RecordStore.listRecordStores();
        } catch (Exception e) {
            e.printStackTrace();
            savedLanguage = 0;
        }
        if (stores != null) {
            try {
                for (int i = 0; i < stores.length; i++) {
                    // Only record 1 is read; a store without it ends in the catch and keeps the
                    // defaults.
                    if (stores[i].compareTo("LARRYRECORD") == 0) {
                        RecordStore store = RecordStore.openRecordStore("LARRYRECORD", false);
                        byte[] record = store.getRecord(1);
                        if (record != null) {
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                            savedLanguage = stream.readByte();
                            unlockedLevel = stream.readByte();
                            soundOn = stream.readBoolean();
                            optionFlag = stream.readBoolean();
                            for (int j = 0; j < scores.length; j++) {
                                for (int k = 0; k < scores[j].length; k++) {
                                    scores[j][k] = stream.readInt();
                                    names[j][k] = stream.readUTF();
                                }
                            }
                            stream.close();
                        }
                        store.closeRecordStore();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the layout loadRecords reads into record 1. It adds the record when the store is new
     * (next record id still 1) and overwrites it otherwise. Any failure only prints a trace.
     */
    private static final void saveRecords() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeByte(savedLanguage);
            out.writeByte(unlockedLevel);
            out.writeBoolean(soundOn);
            out.writeBoolean(optionFlag);
            for (int i = 0; i < scores.length; i++) {
                for (int j = 0; j < scores[i].length; j++) {
                    out.writeInt(scores[i][j]);
                    out.writeUTF(names[i][j]);
                }
            }
            out.flush();
            byte[] data = stream.toByteArray();
            out.close();
            stream.close();
            RecordStore store = RecordStore.openRecordStore("LARRYRECORD", true);
            try {
                if (store.getNextRecordID() == 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until length bytes are in buffer or the stream ends.
     */
    private static final void readFully(DataInputStream stream, byte[] buffer, int length) throws IOException {
        int offset = 0;
        do {
            int read = stream.read(buffer, offset, length - offset);
            offset += read;
            if (read == -1) {
                return;
            }
        } while (offset < length);
    }

    /**
     * Loads every UI string of one language from resource /l: a count byte, a table with one
     * unsigned short per language, then each string as an unsigned short length followed by
     * ISO-8859-1 bytes, at most 621 per string. The choice is stored in savedLanguage before a
     * negative value is mapped to 0, so -1 still means none chosen.
     */
    private static final void loadStrings(int language) {
        byte[] buffer = new byte[621];
        savedLanguage = language;
        if (language < 0) {
            language = 0;
        }
        try {
            DataInputStream stream = new DataInputStream(Class.forName("M").getResourceAsStream("/l"));
            int count = stream.readUnsignedByte();
            // Skip the offset table to the entry of the chosen language.
            stream.skip(language << 1);
            // The table value read here is the number of bytes from just after that entry to the
            // language's first string.
            stream.skip(stream.readUnsignedShort());
            if (strings == null) {
                strings = new String[count];
            }
            for (int i = 0; i < count; i++) {
                int length = stream.readUnsignedShort();
                readFully(stream, buffer, length);
                strings[i] = new String(buffer, 0, length, "ISO8859_1");
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Label box widths are 5 px of padding plus each character's width. charWidths must be
        // filled first, which run() does during init.
        leftLabelWidth = 5;
        char[] leftChars = strings[25].toCharArray();
        for (int i = 0; i < leftChars.length; i++) {
            leftLabelWidth += charWidths[leftChars[i]];
        }
        rightLabelWidth = 5;
        char[] rightChars = strings[22].toCharArray();
        for (int i = 0; i < rightChars.length; i++) {
            rightLabelWidth += charWidths[rightChars[i]];
        }
    }

    /**
     * Adds to the loading bar (capped at 100) or resets it with -1, then paints and waits for the
     * paint, so the bar moves even though loading blocks the run thread.
     */
    private final void setProgress(int amount) {
        if (amount == -1) {
            progress = 0;
        } else {
            progress += amount;
            if (progress > 100) {
                progress = 100;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Drops the title picture so the next screen loads its own.
     */
    private static final void resetLoading() {
        progress = 0;
        titleImage = null;
    }

    /**
     * Counts a one-second splash, then switches state and drops the picture so the next splash
     * loads its own.
     */
    private static final void waitThenState(long dt, int nextState) {
        stateTimer += dt;
        if (stateTimer > 1000L) {
            state = (byte) nextState;
            titleImage = null;
            stateTimer = 0L;
        }
    }

    /**
     * Centres the picture on a white screen.
     */
    private static final void drawSplash(Graphics g, String path) {
        if (titleImage == null) {
            try {
                titleImage = Image.createImage(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The same title layout as drawScreen(-1), painted straight to the screen, plus a 3 px loading
     * bar along the bottom; progress 50 gives an 88 px bar.
     */
    private static final void drawTitle(Graphics g) {
        if (titleImage == null) {
            try {
                titleImage = Image.createImage("/TITLE.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 176, 208);
        int bottom = 208 - (lineHeight + 2 + 20 + 2 + 1);
        if (bottom - (bottom - 150) / 2 < bottom) {
            g.drawImage(titleImage, 88, bottom - (bottom - 150) / 2, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            System.out.println(bottom);
            g.drawImage(titleImage, 88, bottom - 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFF0000);
        g.fillRect(0, 205, 176 * progress / 100, 3);
        g.setColor(0);
    }

    /**
     * Draws strings[dialogId] word-wrapped into the panel rectangle, starting scrollOffset pixels
     * above its top, and sets textOverflow when text remains below. Lines advance by lineHeight +
     * 1, and the wrap width is panelW - 25.
     */
    private static final void drawDialog(Graphics g, int dialogId, boolean border, boolean center) {
        g.setClip(0, 0, 176, 208);
        if (border) {
            g.setColor(0x330033);
            g.fillRoundRect(panelX - 2, panelY + 2, panelW, panelH, 10, 10);
            g.setColor(0xEEAAFF);
            g.fillRoundRect(panelX, panelY, panelW, panelH, 10, 10);
            g.setColor(0x330033);
            g.drawRoundRect(panelX, panelY, panelW, panelH, 10, 10);
            g.setClip(panelX + 2, panelY + 2, panelW - 4, panelH - 4);
        }
        int characterCounter = 0;
        char[] text = strings[dialogId].toCharArray();
        int lineY = scrollOffset;
        textOverflow = 0;
        int parsedLength;
        for (int pos = 0; pos < text.length; pos += parsedLength) {
            int breakPoint = 0;
            parsedLength = 0;
            int chunkWidth = 0;
            // Measure the line up to the available width, remembering the last break point.
            while (chunkWidth < panelW - 25) {
                // Reaching the end of the text clears the break point so the remainder prints
                // whole, and a newline ends the line at once.
                characterCounter = pos + parsedLength;
                if (characterCounter == text.length) {
                    breakPoint = 0;
                    break;
                }
                chunkWidth += charWidths[text[characterCounter]];
                if (text[characterCounter] == '\n') {
                    breakPoint = characterCounter;
                    break;
                }
                if (text[characterCounter] == ' ') {
                    breakPoint = characterCounter + 1;
                } else if (text[characterCounter] == '-') {
                    breakPoint = characterCounter + 1;
                }
                parsedLength++;
            }
            // A remembered space or hyphen ends the line just after it; without one, the line is
            // cut at the width.
            if (breakPoint > 0) {
                parsedLength = breakPoint - pos;
            }
            // Lines scrolled above the box are measured and skipped rather than drawn, so
            // scrolling keeps the same line breaks.
            if (lineY >= 0) {
                String line = new String(text, pos, parsedLength);
                if (center) {
                    g.drawString(line, 88, panelY + 2 + lineY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(line, panelX + 5, panelY + 2 + lineY, Graphics.LEFT | Graphics.TOP);
                }
                // A newline that ended the line is consumed, so the next line starts after it.
                if (characterCounter < text.length && text[characterCounter] == '\n' && breakPoint == characterCounter) {
                    parsedLength++;
                }
            } else if (characterCounter < text.length && text[characterCounter] == '\n' && breakPoint == characterCounter) {
                parsedLength++;
            }
            // When the next line would not fit, the loop ends and the overflow indicator is turned
            // on.
            if (lineY <= panelH - lineHeight - 1) {
                lineY += lineHeight + 1;
            } else {
                pos = text.length;
                textOverflow = 1;
            }
        }
        g.setClip(0, 0, 176, 208);
        if (border) {
            // Small triangles at the right edge mark text above (scrolled) and below (overflow).
            if (scrollOffset < 0) {
                g.setColor(0);
                g.drawLine(panelX + panelW - 6, panelY + 3, panelX + panelW - 6, panelY + 3);
                g.drawLine(panelX + panelW - 5, panelY + 4, panelX + panelW - 7, panelY + 4);
                g.drawLine(panelX + panelW - 4, panelY + 5, panelX + panelW - 8, panelY + 5);
                g.drawLine(panelX + panelW - 3, panelY + 6, panelX + panelW - 9, panelY + 6);
            }
            if (textOverflow == 1) {
                g.setColor(0);
                g.drawLine(panelX + panelW - 6, panelY + panelH - 4, panelX + panelW - 6, panelY + panelH - 4);
                g.drawLine(panelX + panelW - 5, panelY + panelH - 5, panelX + panelW - 7, panelY + panelH - 5);
                g.drawLine(panelX + panelW - 4, panelY + panelH - 6, panelX + panelW - 8, panelY + panelH - 6);
                g.drawLine(panelX + panelW - 3, panelY + panelH - 7, panelX + panelW - 9, panelY + panelH - 7);
            }
        }
    }

    // Runs the tutorial steps of the story mode.
    private static final void updateDialog(long deltaTime) {
        // Entering a new step runs its setup once. After that, either the message box takes the
        // keys, or the step runs a demonstration or a practice bar. Most steps just show the next
        // message, while steps 2, 5, 12, 15 and 25 hide the box for an interactive phase.
        if (dialogStep != lastDialogStep) {
            switch (dialogStep) {
                // The box sits at the bottom: y 139, 168 px wide and 51 px tall with lineHeight
                // 13. Messages start at string 35.
                case 0:
                    panelW = 168;
                    panelH = 69 - lineHeight - 5;
                    panelY = 139;
                    panelX = 4;
                    dialogIndex = 35;
                    dialogVisible = true;
                    beat = 0;
                    // Beat clocks restart 250 ms into beat 0, just past the on-time window.
                    beatTimer = 250;
                    repaintNeeded = true;
                    break;
                case 2:
                    dialogVisible = false;
                    break;
                case 3:
                    dialogIndex++;
                    dialogVisible = true;
                    // The demo sequence is pattern 0, a trigger with no digits.
                    currentSeq = buildSequence(0);
                    beat = 0;
                    beatTimer = 250;
                    repaintNeeded = true;
                    break;
                case 5:
                    dialogVisible = false;
                    break;
                case 8:
                    dialogIndex++;
                    // Pattern 7 gives the digits 1 2 3 with trigger 8.
                    currentSeq = buildSequence(7);
                    inputIndex = 0;
                    inputSide = 0;
                    beat = 0;
                    beatTimer = 250;
                    break;
                case 12:
                    dialogVisible = false;
                    beat = 0;
                    roundReady = false;
                    beatTimer = 250;
                    break;
                case 14:
                    dialogIndex++;
                    inputIndex = 0;
                    beat = 0;
                    beatTimer = 250;
                    roundReady = false;
                    break;
                case 15:
                    dialogVisible = false;
                    bgSprites[0].setModeLoop();
                    bgSprites[1].setModeLoop();
                    break;
                case 16:
                    break;
                case 19:
                    dialogIndex++;
                    // Two sequences at once, with the panel opened to two rows.
                    currentSeq = buildSequence(14);
                    nextSeq = buildSequence(18);
                    inputIndex = 0;
                    panelHeight = 47;
                    break;
                case 25:
                    dialogVisible = false;
                    break;
                default:
                    dialogIndex++;
                    dialogVisible = true;
                    break;
            }
            if (!dialogVisible) {
                repaintNeeded = true;
            }
            // These steps change what is drawn behind the box, so they repaint fully.
            if (dialogStep == 24 || dialogStep == 21 || dialogStep == 14 || dialogStep == 11) {
                repaintNeeded = true;
            }
            scrollOffset = 0;
            lastDialogStep = dialogStep;
        }
        // While a message shows, -6 moves to the next step and -2 or -1 scroll the text.
        if (dialogVisible) {
            for (int i = 0; i < keyCount; i++) {
                switch (keyBuffer[i]) {
                    case -6:
                        keyCount = 0;
                        dialogStep++;
                        return;
                    case -2:
                        if (textOverflow == 1) {
                            scrollOffset -= lineHeight + 1;
                        }
                        break;
                    case -1:
                        scrollOffset += lineHeight + 1;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            keyCount = 0;
            return;
        }
        // Demo: lets three beats and another 250 ms pass, then continues.
        if (dialogStep == 2) {
            beatTimer += (int) deltaTime;
            if (beatTimer >= 1000) {
                beatTimer -= 1000;
                beat++;
            }
            if (beat == 3 && beatTimer > 250) {
                dialogStep++;
            }
            keyCount = 0;
            return;
        }
        if (dialogStep != 5 && dialogStep != 15) {
            // Typing practice: the step ends as soon as three digits are matched. The bar clock
            // keeps running and resets the typing at each new bar, with no scoring.
            if (dialogStep == 12) {
                for (int i = 0; i < keyCount; i++) {
                    handleKey(keyBuffer[i]);
                    if (inputIndex == 3) {
                        dialogStep++;
                    }
                }
                keyCount = 0;
                beatTimer += (int) deltaTime;
                if (beatTimer >= 1000) {
                    beatTimer -= 1000;
                    beat++;
                    beat %= beatsPerRound;
                    if (beat == 0) {
                        roundReady = true;
                    }
                    winLose = -1;
                }
                if (roundReady && beatTimer >= 250) {
                    subState = 0;
                    inputIndex = 0;
                    inputSide = 0;
                    answered = false;
                    roundReady = false;
                }
                return;
            }
            // Waits until both animations report state 64, then rewinds them.
            if (dialogStep == 16) {
                bgSprites[0].update(deltaTime);
                bgSprites[1].update(deltaTime);
                if (bgSprites[0].getState() == 64 && bgSprites[1].getState() == 64) {
                    dialogStep++;
                    bgSprites[0].reset();
                    bgSprites[1].reset();
                }
            }
            // The last step ends the tutorial on any key.
            if (dialogStep == 25 && keyCount > 0) {
                state = 5;
                keyCount = 0;
            }
            keyCount = 0;
            return;
        }
        // Practice bars (steps 5 and 15): any key that leaves a miss resets the typing at once.
        // Each bar end sets the result icon, and after a success the next beat moves to the next
        // step.
        for (int i = 0; i < keyCount; i++) {
            handleKey(keyBuffer[i]);
            if (subState != 1 && subState != 0) {
                subState = 0;
                inputIndex = 0;
                answered = false;
            }
        }
        keyCount = 0;
        beatTimer += (int) deltaTime;
        if (beatTimer >= 1000) {
            beatTimer -= 1000;
            beat++;
            beat %= beatsPerRound;
            if (beat == 0) {
                roundReady = true;
            }
            if (winLose == 0) {
                beat = 0;
                beatTimer = 250;
                dialogStep++;
            }
            winLose = -1;
        }
        if (roundReady && beatTimer >= 250) {
            if (subState == 1) {
                winLose = 0;
            } else {
                winLose = 1;
            }
            subState = 0;
            inputIndex = 0;
            inputSide = 0;
            answered = false;
            roundReady = false;
        }
    }

    /**
     * Only stores the display and selects the first splash state; scheduling run() is not done
     * here.
     */
    public GameCanvas(Display d) {
        display = d;
        state = 7;
    }

    /**
     * One frame: computes dt, runs the current state's logic, repaints and reschedules itself with
     * callSerially, so the loop runs once per turn of the event queue.
     */
    public final void run() {
        int i;
        long now = System.currentTimeMillis();
        long dt = now - lastTime;
        lastTime = now;
        loading = false;
        // A gap of a second or more, or a clock going backwards, counts as 1 ms with a full
        // repaint, so a stall never skips beats or bars.
        if (dt >= 1000L || dt < 0L) {
            dt = 1L;
            repaintNeeded = true;
        }
        if (hidden) {
            repaintNeeded = true;
        } else {
            // Cases 0 to 1 to 2, and 3 to 4, fall through on purpose, so init ends in the menu and
            // loading ends in the first play frame.
            switch (state) {
                case 0: {
                    setProgress(-1);
                    // Widths include one pixel of spacing, and control characters get width 99.
                    for (i = 32; i < charWidths.length; i++) {
                        charWidths[i] = (byte) font.charWidth((char) i);
                        charWidths[i] = (byte) (charWidths[i] + 1);
                    }
                    for (i = 0; i < 32; i++) {
                        charWidths[i] = 99;
                    }
                    // Records come before strings, because the stored language decides which
                    // strings load.
                    loadRecords();
                    loadStrings(savedLanguage);
                    try {
                        backBuffer = Image.createImage(176, 208);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SpriteAnimation.loadData();
                    random = new Random();
                    variant = 0;
                    world = 0;
                    level = 0;
                    sceneId = 0;
                    optionIndex = 0;
                    selection = 0;
                    // With no language stored yet, the menu opens the language scene.
                    if (savedLanguage == -1) {
                        sceneId = 12;
                    }
                    state = 1;
                }
                case 1: {
                    // Menu setup starts music, and lastTime is reset so the setup time is not
                    // counted.
                    initScene();
                    SoundPlayer.playMusic((byte) 0);
                    if (soundOn) {
                        SoundPlayer.resume();
                    }
                    lastTime = System.currentTimeMillis();
                    dt = 1L;
                    state = 2;
                    resetLoading();
                    System.gc();
                }
                case 2: {
                    updateScript(dt);
                    break;
                }
                case 3: {
                    // Sound is paused and closed before loading. lastTime is reset afterwards so
                    // the load time does not become the first dt.
                    loading = true;
                    SoundPlayer.pause();
                    SoundPlayer.close();
                    startGame();
                    Thread.yield();
                    setProgress(10);
                    resetLoading();
                    lastTime = System.currentTimeMillis();
                    state = 4;
                    repaintNeeded = true;
                }
                case 4: {
                    updateGame(dt);
                    break;
                }
                case 5: {
                    endSession();
                    break;
                }
                case 6: {
                    waitThenState(dt, 0);
                    break;
                }
                case 7: {
                    waitThenState(dt, 6);
                    break;
                }
                // The exit screen shows for three seconds, then M.quit() is called.
                case 8: {
                    stateTimer += dt;
                    if (stateTimer > 3000L) {
                        M.quit();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        repaint();
        display.callSerially(this);
    }

    /**
     * Public entry that writes settings and high scores through saveRecords.
     */
    public static final void saveGame() {
        saveRecords();
    }

    /**
     * Any return to the screen forces a full repaint. The game resumes only if the pause came from
     * hideNotify, not from the player's pause key.
     */
    public final void showNotify() {
        repaintNeeded = true;
        if (!menuPending) {
            resumeGame();
        }
        if (state == 2 && soundOn) {
            SoundPlayer.resume();
        }
    }

    /**
     * Leaving the screen pauses play without setting menuPending, so showNotify can resume it. It
     * also stops sound and arms hidden.
     */
    public final void hideNotify() {
        if (state == 4) {
            pauseGame();
        }
        SoundPlayer.stop();
        hidden = true;
    }

    /**
     * Dispatches drawing by state; states 0, 1 and 3 show the title with the loading bar. The top
     * and bottom pixel rows are always painted black.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
            case 1:
                drawTitle(g);
                break;
            case 2:
                drawScript(g);
                break;
            case 3:
                drawTitle(g);
                break;
            case 4:
                paintGame(g);
                break;
            case 6:
                drawSplash(g, "/wonder.png");
                break;
            case 7:
                drawSplash(g, "/vug.png");
                break;
            case 8:
                drawBuffer(g);
                g.setColor(0xFFFFFF);
                drawDialog(g, 2, false, true);
                break;
            default:
                break;
        }
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 1);
        g.fillRect(0, 207, 176, 1);
    }
}
