/*
 * Runs a pseudo-3D racing game as one screen object whose integer screenState selects the title,
 * the menus, car and track selection, the race, the crash animation and the result screens. The
 * host calls tick to advance logic, draw to render the current state, and handleKey and
 * onKeyReleased to feed input. The show and start methods switch states and reset the counters
 * each state reads. startTrack prepares a race: it resets the race fields, expands run-length
 * tables into per-segment curve and slope arrays and places opponents. updateRace then moves
 * everything along those arrays while drawRoad projects the next ten segments, and settings, best
 * times and scores live in one slash-separated record read at construction and rewritten on
 * settings confirm and at race finish.
 */
import java.util.Random;

import constants.SpriteRegion;

class RoadRacerScreen implements GameScreen {

    /**
     * Set by updateRace only on ticks where roadIndex actually moved. drawRoad reads it to flip
     * flickerPhase, so the stripe pattern scrolls only when the car enters a new segment and stays
     * still while the car is stopped or held off the road.
     */
    private boolean advancedThisTick = false;
    /**
     * Chooses which colour of each pair the even- and odd-numbered segments get in drawRoad.
     * Flipping it on every segment advance keeps the stripes fixed to the road rather than to the
     * screen.
     */
    private boolean flickerPhase = false;

    /**
     * The regions below are passed to SpriteUtil.drawRegion together with an image number chosen
     * at each call, so a region only has meaning with that image: the arrows are drawn from image
     * 24, the banners from image 11 and the bend signs from image 30.
     */
    public static final SpriteRegion upArrow = new SpriteRegion(303, 0, 8, 4);
    public static final SpriteRegion downArrow = new SpriteRegion(303, 5, 8, 4);
    public static final SpriteRegion bulletIcon = new SpriteRegion(333, 2, 4, 8);
    public static final SpriteRegion splashLarge = new SpriteRegion(0, 0, 72, 21);
    public static final SpriteRegion timeOverBanner = new SpriteRegion(0, 41, 58, 34);
    public static final SpriteRegion splashFrame = new SpriteRegion(0, 21, 55, 20);
    public static final SpriteRegion finishBanner = new SpriteRegion(0, 75, 64, 18);
    public static final SpriteRegion arrowLeft = new SpriteRegion(0, 0, 22, 8);
    public static final SpriteRegion arrowLeftFocus = new SpriteRegion(22, 0, 26, 8);
    public static final SpriteRegion bendSignMild = new SpriteRegion(0, 0, 18, 18);
    public static final SpriteRegion bendSignSharp = new SpriteRegion(18, 0, 18, 18);
    public static final SpriteRegion trackIconOne = new SpriteRegion(0, 0, 58, 38);
    public static final SpriteRegion trackIconTwo = new SpriteRegion(0, 39, 58, 30);
    /**
     * One row of seven frames, indexed first by opponentType, which spawnOpponents sets to 0.
     * drawPlayerCar uses frames 0 to 2 by steerState. For opponents, drawRoad uses frames 0 and 1
     * in segment 1, 3 and 4 in segments 2 to 6, and 5 and 6 farther away, taking the second frame
     * of a pair on curved segments.
     */
    public static final SpriteRegion[][] carSprites = { {new SpriteRegion(0, 0, 38, 26), new SpriteRegion(40, 0, 50, 26), new SpriteRegion(92, 0, 47, 26), new SpriteRegion(141, 13, 22, 15), new SpriteRegion(141, 13, 22, 15), new SpriteRegion(144, 0, 17, 12), new SpriteRegion(144, 0, 17, 12)} };
    /**
     * drawRoad uses entry 1 for signs more than six segments away and entry 0 for nearer ones.
     */
    public static final SpriteRegion[] roadsideSigns = { new SpriteRegion(0, 0, 13, 42), new SpriteRegion(14, 14, 11, 28) };
    public static final SpriteRegion[] bannerSprites = { new SpriteRegion(0, 53, 75, 48), new SpriteRegion(0, 0, 75, 52) };
    public static final SpriteRegion titleBanner = new SpriteRegion(0, 0, 105, 14);
    public static final SpriteRegion menuBackground = new SpriteRegion(0, 0, 65, 19);
    public static final SpriteRegion progressBar = new SpriteRegion(0, 0, 5, 86);
    public static final SpriteRegion progressKnob = new SpriteRegion(0, 0, 5, 5);
    /**
     * drawCrashAnim alternates these two regions and positions region 1 with its height for x and
     * its width for y.
     */
    public static final SpriteRegion[] crashSprites = { new SpriteRegion(0, 0, 38, 26), new SpriteRegion(166, 0, 26, 38) };
    /**
     * Image numbers indexed by opponentType, then by paint. The player is drawn from row 0 with
     * carType as the column; opponents use row 0 with a random paint of 0 to 2.
     */
    public static final short[][] carImages = { { 27, 28, 29 }, { 30, 31, 32 }, { 33, 34, 35 } };
    /**
     * The order matches the mainMenuCursor cases in handleKey: index 0 opens track selection and
     * index 5 quits through the host. drawMainMenu shows only the entry under the cursor.
     */
    public static final String[] mainMenuItems = { "championship", "high scores", "settings", "instructions", "about", "exit game" };

    /**
     * Indexes match pauseCursor in handleKey: 0 resumes the race, 1 opens settings with
     * returnState 8 so that confirming comes back here, and 2 goes to the main menu.
     */
    public static final String[] pauseMenuItems = { "resume", "settings", "back to title" };
    GameHost host;

    /**
     * Advanced once per drawRoad call and wrapped from 4 back to 0. drawCrashAnim picks one of
     * four crash poses from it, so the crash animation steps with drawing rather than with tick.
     */
    private int frameIndex = 0;
    /**
     * Bottom reference of the crashing car in screen pixels. startCrash sets it to the screen
     * height minus the car's height, and updateCrash subtracts riseSpeed each tick. tick ends the
     * crash once the value grows past that starting row.
     */
    private int yOffset = 0;
    /**
     * Upward crash speed in pixels per tick. updateCrash lowers it by one every tick, so it turns
     * negative and the car falls back.
     */
    private int riseSpeed = 0;
    /**
     * Sideways push per crash tick, +8 or -8. startCrash gives it the opposite sign of
     * lateralOffset, so the car is thrown toward the road centre.
     */
    private int lateralSpeed = 0;
    private SoundPlayer sound;
    private TextRenderer textRenderer;
    private boolean hasData = false;
    /**
     * Persisted as the first two record fields; they gate the sound and vibration calls throughout
     * the class.
     */
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    /**
     * Selects which of the two settings rows the left, right and confirm keys toggle. The up and
     * down keys simply flip it, because there are only two rows.
     */
    public boolean soundRowSelected = true;
    private int[][] carAttributes = { { 42, 0, 49, 42 }, { 15, 20, 26, 22 }, { 0, 30, 14, 12 } };
    int counter = 0;
    /**
     * Numerator of the per-segment half width roadWidthScale / segment + 5. Changing it rescales
     * every segment. Segment 2 gets 70 / 2 + 5 = 40, so the road narrows sharply over the first
     * few segments.
     */
    private int roadWidthScale = 70;
    /**
     * The four held flags are set only by handleKey in the race state and are cleared by
     * onKeyReleased or startCrash. updateRace reads them every tick, so a held key keeps acting
     * without repeat events.
     */
    private boolean steerLeftHeld = false;
    private boolean steerRightHeld = false;
    private boolean throttleHeld = false;
    private boolean brakeHeld = false;
    /**
     * Becomes true once every control key is released. updateRace then subtracts 7000 / (speed +
     * 1) each tick as coasting drag, and any race key press clears it.
     */
    private boolean slowingDown = false;
    /**
     * Flipped on every drawRoad call to alternate between the two steering-arrow sprites.
     */
    private boolean blink = false;
    private boolean markerDrawn = false;
    private boolean pendingFlag = false;
    private boolean idleFlag = false;
    /**
     * Zero means no checkpoint message. Passing a checkpoint makes it nonzero. drawHud then
     * increments it every frame and clears it after it exceeds 15, drawing the message on frames
     * where flashOn is set.
     */
    private byte checkpointTimer = 0;
    /**
     * Race clock in ticks; the displays treat 17 ticks as one second. It is zeroed after laps 1
     * and 2, so it holds the current lap's ticks. tick caps it at 100980, which is 99 * 60 * 17,
     * or 99 minutes.
     */
    private int raceTime = 0;
    /**
     * Score for tracks 0 and 1. Each lap completion adds 100980 minus the lap's ticks, so faster
     * laps add more. resetRaceState leaves it unchanged, and highScores keeps the largest value
     * reached.
     */
    private int[] trackBonus = { 0, 0 };
    /**
     * Persisted as record fields 6 and 7 and listed on the high scores screen.
     */
    private int[] highScores = { 0, 0 };
    private int lastKey = 0;
    /**
     * The player's sideways position relative to the road centre. The road edge is at ±150, and
     * updateRace clamps the value to ±155 after each segment step. drawRoad subtracts it from the
     * road centre, so the road slides across the screen while the car stays put.
     */
    private int lateralOffset = 0;
    /**
     * Player heading, in the same units as roadOffset. Their difference is the car's angle to the
     * road, which steering keeps near ±50 and which drives both sideways drift and the bend of the
     * drawn road. The backdrop scrolls by this value alone.
     */
    private int steerPosition = 0;
    /**
     * Running sum of the roadCurve values of the segments entered, that is, the road's own
     * heading. updateRace compares steerPosition against it to get the car's angle to the road.
     */
    private int roadOffset = 0;
    /**
     * Steering frame. 0 is straight; 1 and 2 belong to the left key, with 2 once it has been held
     * for more than one tick; 3 and 4 belong to the right key. On release, 2 steps to 1 and 4 to 3
     * for one tick before returning to 0.
     */
    private byte steerState = 0;
    /**
     * Current segment, from 0 to roadLength - 1. It wraps to 0 at each lap end and is compared
     * with lapCheckpoints and opponentPosition.
     */
    private int roadIndex = 0;
    /**
     * Thousandths of a segment travelled. speed is added every tick, and each time the total
     * reaches 1000 the car crosses into the next segment.
     */
    private int segmentProgress = 0;
    /**
     * Thousandths of a segment per tick, from 0 up to the car's speedCap. The speedometer shows
     * speed * 233 / 1000, so a cap of 1000 reads 233 and a cap of 900 reads 209.
     */
    private int speed = 0;
    /**
     * Ranges from 0 to 2. It selects enginePower, speedCap, steerRate and the player's image
     * column in carImages.
     */
    private byte carType = 0;
    /**
     * Track selection offers only 0 and 1. loadTrack builds track 0 from its own tables and any
     * other index from the second set.
     */
    private byte trackIndex = 0;
    /**
     * Index into mainMenuItems; handleKey wraps it at both ends.
     */
    private byte mainMenuCursor = 0;
    /**
     * Created on the first randomInt call and seeded from the clock.
     */
    private Random random = null;
    /**
     * Four segment indices: the three quarter points of the track, then 0, which roadIndex reaches
     * when a lap wraps. nextCheckpoint walks through them in order.
     */
    private int[] lapCheckpoints;
    /**
     * Units of timeLeft added at each checkpoint for tracks 0, 1 and 2. resetRaceState also starts
     * timeLeft at this value plus 20, so track 0 starts with 42.
     */
    private static final byte[] timeStepPerTrack = {22, 12, 25};
    private int nextCheckpoint = 0;
    /**
     * Curve value per segment, from -2 to 2 in the track tables. It bends the drawn road and is
     * also added to roadOffset as segments are entered.
     */
    private byte[] roadCurve;
    /**
     * Slope value per segment. It stays 0 outside the slope runs of loadTrack, and drawRoad sums
     * it to raise or lower the rows.
     */
    private byte[] roadSlope;
    /**
     * Runs 1 to 3 during a race and reaches 4 when the third lap ends, which triggers the finish.
     */
    private byte lapNumber = 1;
    /**
     * Sum of the curve run lengths. loadTrack adds to it, so resetRaceState must zero it first.
     * Track 0 comes to 1147 segments.
     */
    private int roadLength = 0;
    /**
     * Direction and sharpness of the next bend: -2, -1, 1 or 2, chosen by updateRace from ten
     * segments ahead.
     */
    private byte bendSign = 0;
    /**
     * 0 means no sign. updateRace sets it to 1, and drawHud shows the sign and counts up while the
     * value is 1 to 14, so a sign stays up for 14 frames.
     */
    private int bendSignTimer = 0;
    /**
     * Per car type. enginePower feeds the acceleration enginePower / (speed + 100) + 5 and the
     * steering drag; speedCap limits speed. steerRate sets how often steering takes an extra step,
     * so a lower rate turns faster.
     */
    private final int[] enginePower = new int[]{1500, 2300, 5000};
    private final int[] speedCap = new int[]{1000, 900, 930};
    private final int[] steerRate = new int[]{5, 3, 7};
    /**
     * Starts at 8. spawnOpponents raises it to 12 for track 1 or 15 for track 2 and sizes all
     * opponent arrays from it.
     */
    private int opponentCount = 8;
    /**
     * The opponent arrays are parallel, one slot per opponent, and every spawnOpponents call
     * allocates them afresh.
     */
    private byte[] opponentPaint;
    private byte[] opponentType;
    private byte[] opponentFlags;
    /**
     * Segment index of each opponent; it wraps to 0 at roadLength like the player's roadIndex.
     */
    private int[] opponentPosition;
    /**
     * Fixed per opponent, from 400 to 800 thousandths of a segment per tick.
     */
    private int[] opponentSpeed;
    /**
     * Lane position on a -180 to 180 scale across the road. drawRoad maps it linearly between the
     * road's left and right edges.
     */
    private int[] opponentOffset;
    /**
     * Thousandths of a segment, advanced the same way as segmentProgress.
     */
    private int[] opponentProgress;
    /**
     * Screen x of each opponent. drawRoad writes it and updateRace's collision test reads it, so
     * collisions use the positions from the last drawn frame.
     */
    private int[] opponentScreenX;
    /**
     * Segment indices stored as entry and exit pairs, one pair per tunnel. Positions from entry +
     * 10 to exit - 10 count as inside; the entry and exit themselves count as the openings.
     */
    private int[] sectionBounds;
    /**
     * Counts ticks up to 17, and each wrap takes one from timeLeft, matching the clock's 17 ticks
     * per second.
     */
    private byte timerTick = 0;
    /**
     * Remaining time, from 0 to 99. Once it reaches 0 during the race, draw switches to the time
     * over screen.
     */
    private byte timeLeft = 0;
    /**
     * Ticks spent in the current screen state. Several show methods reset it; tick, the intro
     * drawing and the finish drawing compare against it.
     */
    private int stateTicks = 0;
    /**
     * Highest track index that may be started. It is persisted as record field 2 and raised when a
     * race on the highest unlocked track finishes.
     */
    private byte unlockedTrack = 0;
    /**
     * Scratch value, used only when a race finishes to compare the final time with the stored
     * best.
     */
    private int bestTime = 100980;
    /**
     * Per-lap tick counts of the latest race, filled as each lap ends and shown on the results
     * screen and the HUD lap rows.
     */
    private int[] lapTimes = { 100980, 100980, 100980 };
    /**
     * Best time per track, persisted as record fields 3 to 5. The starting value 100980 is
     * displayed as 99'00''00.
     */
    public int[] bestTimes = { 100980, 100980, 100980 };
    private SettingsStore recordStore;
    private final byte zeroValue = 0x00;
    private final byte oneValue = 0x01;
    private final byte twoValue = 0x02;
    private final byte threeValue = 0x03;
    private final byte fourValue = 0x04;
    private final byte fiveValue = 0x05;
    /**
     * Lines scrolled in the text box screens; each show method that opens one of them resets it.
     */
    private int scrollOffset = 0;
    /**
     * Bit flags returned by TextRenderer.drawText. Bit 1 allows scrolling up and shows the up
     * arrow; bit 2 allows scrolling down and shows the down arrow.
     */
    private int scrollFlags = 0;
    private int extraCounter = 0;
    /**
     * Index into pauseMenuItems; showPauseMenu resets it to 0.
     */
    private int pauseCursor = 0;
    /**
     * The screen state that opened settings. A value of 8 makes confirm return to the pause menu;
     * any other value returns to the main menu.
     */
    private int returnState = 0;
    private final byte optionZero = 0x00;
    private final byte optionOne = 0x01;
    private final byte optionTwo = 0x02;
    private final byte optionThree = 0x03;
    private final byte optionFour = 0x04;
    private final byte optionFive = 0x05;
    private final byte optionSix = 0x06;
    private final byte optionSeven = 0x07;
    private final byte optionEight = 0x08;
    private final byte optionNine = 0x09;
    private final byte optionTen = 0x0a;
    private final byte optionEleven = 0x0b;
    private final byte optionTwelve = 0x0c;
    private final byte optionThirteen = 0x0d;
    private final byte optionFourteen = 0x0e;
    private final byte optionFifteen = 0x0f;
    /**
     * Current screen. 0 title logo, 1 start screen, 2 car select, 3 track select, 4 intro, 5
     * racing, 6 finished, 7 time over, 8 pause, 9 main menu, 10 instructions, 11 about, 12
     * settings, 13 high scores, 14 lap results, 15 crash. tick, draw and handleKey all switch on
     * it.
     */
    private int screenState = 0;
    /**
     * Set by updateRace on any tick where the car touches an opponent or runs off the road;
     * drawPlayerCar shakes the car while it is true.
     */
    private boolean collided = false;
    /**
     * Colours per distance, indexed 1 to 10 by segment. Index 0 is never drawn.
     */
    private int[] shoulderColorA;
    private int[] shoulderColorB;
    private int[] asphaltColorA;
    private int[] asphaltColorB;
    /**
     * Toggled on every drawRoad call; the checkpoint message is drawn only on frames where it is
     * set.
     */
    private boolean flashOn = false;
    /**
     * The host's canvas. It releases images on state changes and measures images by number.
     */
    PaintCanvas imageLoader;

    /**
     * initResources loads the stored settings before showTitle runs, so the saved sound flag and
     * unlocks apply from the first screen onward.
     */
    RoadRacerScreen(GameHost gameHost) {
        this.host = gameHost;
        imageLoader = gameHost.getCanvas();
        textRenderer = new TextRenderer();
        this.initResources();
        this.initRoadColors();
        this.showTitle();
        gameHost.setFrameInterval(58);
        gameHost.getTimer().setDelay(40);
    }

    /**
     * Shoulder shades step by -8 per segment index, so farther segments get a larger shade offset.
     * Asphalt uses 0 * i, so every index keeps its base colour. The loop stops before index 0,
     * which drawRoad never uses.
     */
    private void initRoadColors() {
        shoulderColorA = new int[11];
        shoulderColorB = new int[11];
        asphaltColorA = new int[11];
        asphaltColorB = new int[11];
        for(int i = 10; i > 0; i--) {
            shoulderColorA[i] = SpriteUtil.shadeColor(-7835285, -8 * i);
            shoulderColorB[i] = SpriteUtil.shadeColor(-7835285, -8 * i);
            asphaltColorA[i] = SpriteUtil.shadeColor(-6710887, 0 * i);
            asphaltColorB[i] = SpriteUtil.shadeColor(-7829368, 0 * i);
        }
    }

    /**
     * On first run the store is empty, so the default field values are written as record 1.
     * Otherwise record 1 is read back into the fields.
     */
    private void initSettings() {
        if (recordStore.recordCount() == 0) {
            recordStore.addRecord(this.encodeSettings());
        } else {
            this.parseSettings(recordStore.getRecord(1));
        }
    }

    /**
     * A field ends at each '/', and only text before a slash is kept, so the '*' padding after the
     * eighth slash is dropped. Parsing stops at the first missing or non-numeric field: earlier
     * fields take the stored values and later ones keep their defaults. For example,
     * "false/true/1/..." turns sound off, keeps vibration on and unlocks track 1.
     */
    private void parseSettings(String data) {
        int fieldIndex = 0;
        int length = data.length();
        String current = "";

        String[] fields = new String[8];

        // The splitting loop sits outside the try, so it relies on the record holding at most
        // eight slashes, which is the number encodeSettings writes.
        for(int pos = 0; pos < length; ++pos) {
            if (data.charAt(pos) != '/') {
                current = current + data.charAt(pos);
            } else {
                fields[fieldIndex] = current;
                current = "";
                ++fieldIndex;
            }
        }

        // A missing field leaves a null entry whose equals call throws, and a bad number throws
        // from parseInt. Both end parsing without a message.
        try {
            if (fields[0].equals("true")) {
                this.soundOn = true;
            } else {
                this.soundOn = false;
            }

            if (fields[1].equals("true")) {
                this.vibrationOn = true;
            } else {
                this.vibrationOn = false;
            }

            this.unlockedTrack = (byte)Integer.parseInt(fields[2]);
            this.bestTimes[0] = Integer.parseInt(fields[3]);
            this.bestTimes[1] = Integer.parseInt(fields[4]);
            this.bestTimes[2] = Integer.parseInt(fields[5]);
            this.highScores[0] = Integer.parseInt(fields[6]);
            this.highScores[1] = Integer.parseInt(fields[7]);
        } catch (Exception e) {
        }

    }

    public void saveSettings() {
        recordStore.setRecord(this.encodeSettings(), 1);
    }

    /**
     * Builds eight slash-terminated fields in the order parseSettings reads them. With default
     * values the text is true/true/0/100980/100980/100980/0/0/, which is 37 characters, so three
     * '*' bring it to 40.
     */
    private String encodeSettings() {
        String data = this.soundOn + "/" + this.vibrationOn + "/" + this.unlockedTrack + "/" + this.bestTimes[0] + "/" + this.bestTimes[1] + "/" + this.bestTimes[2] + "/" + this.highScores[0] + "/" + this.highScores[1] + "/";

        // pad the record to a fixed minimum length
        for(int length = data.length(); length < 40; ++length) {
            data = data + "*";
        }

        return data;
    }

    /**
     * Zeroes the per-race counters before loadTrack and spawnOpponents run. lapTimes and
     * trackBonus are not touched here.
     */
    private void resetRaceState() {
        this.checkpointTimer = 0;
        this.lateralOffset = 0;
        this.steerPosition = 0;
        this.roadOffset = 0;
        this.steerState = 0;
        this.segmentProgress = 0;
        this.speed = 0;
        this.nextCheckpoint = 0;
        // loadTrack accumulates into roadLength, so the value must be zero before each track load;
        // otherwise the arrays would be sized for the previous track plus the new one.
        this.roadLength = 0;
        this.bendSign = 0;
        this.bendSignTimer = 0;
        this.timerTick = 0;
        this.stateTicks = 0;
        this.raceTime = 0;
        // Starting time is the track's checkpoint bonus plus 20: 22 + 20 = 42 on track 0, and 12 +
        // 20 = 32 on track 1.
        this.timeLeft = (byte)(timeStepPerTrack[trackIndex] + 20);
        this.lapNumber = 1;
        this.roadIndex = 0;
        this.advancedThisTick = false;
        this.collided = false;
    }

    /**
     * Needs roadLength from loadTrack, because positions are taken modulo it; startTrack calls
     * this after loadTrack.
     */
    private void spawnOpponents() {
        // Only tracks 1 and 2 change the count, so track 0 uses whatever opponentCount already
        // holds, which is 8 on a fresh screen.
        if (this.trackIndex == 1) {
            this.opponentCount = 12;
        } else if (this.trackIndex == 2) {
            this.opponentCount = 15;
        }

        this.opponentFlags = new byte[this.opponentCount];
        this.opponentType = new byte[this.opponentCount];
        this.opponentPaint = new byte[this.opponentCount];
        this.opponentPosition = new int[this.opponentCount];
        this.opponentSpeed = new int[this.opponentCount];
        this.opponentOffset = new int[this.opponentCount];
        this.opponentProgress = new int[this.opponentCount];
        this.opponentScreenX = new int[this.opponentCount];

        for(int idx = 0; idx < this.opponentCount; ++idx) {
            // randomInt(2) yields 0..2, matching the three paint entries in a carImages row.
            // opponentType stays 0 because carSprites has a single row.
            this.opponentPaint[idx] = (byte) this.randomInt(2);
            this.opponentType[idx] = 0;
            // Opponent idx starts near roadLength / (idx + 1), plus up to 300 segments, wrapped.
            // On the 1147-segment track 0, opponent 0 lands in segments 0 to 300 and opponent 1 in
            // 573 to 873.
            this.opponentPosition[idx] = (this.roadLength / (idx + 1) + this.randomInt(300)) % this.roadLength;
            // Lanes cycle every five opponents through -102, -54, -6, 42 and 90.
            this.opponentOffset[idx] = -150 + (idx % 5 + 1) * 48;
            // randomInt(400) gives 0 to 400, so opponent speeds run from 400 to 800, below every
            // car's speedCap.
            this.opponentSpeed[idx] = 400 + this.randomInt(400);
        }

    }

    /**
     * curveData holds (curve, length) pairs, and each group of four ints (two runs) is addressed
     * as entry / 4. tunnelData holds (group, offset) pairs that place tunnel bounds. slopeData
     * holds (group, slope, start, length) quads that fill roadSlope relative to the start of a
     * group. Both extra tables are consumed in order, so their entries must be sorted by group.
     */
    private void loadTrack() {
        int writePos = 0;
        int boundIdx = 0;
        int slopeIdx = 0;
        int[] curveData;
        int[] tunnelData;
        int[] slopeData;
        if (this.trackIndex == 0) {
            curveData = new int[]{0, 50, 0, 50, 1, 10, 0, 30, -1, 10, 0, 30, -1, 10, 0, 30, 1, 10, 0, 30, 2, 12, 0, 10, 1, 10, 0, 40, -1, 10, 0, 20, -1, 20, 0, 5, 1, 15, 0, 25, -1, 10, 0, 25, 1, 10, 0, 20, 1, 10, 0, 50, -2, 12, 0, 8, 2, 8, 0, 30, -1, 10, 0, 70, -1, 20, 0, 40, 1, 15, 0, 40, 1, 10, 0, 60, 1, 5, 0, 130, 1, 10, 0, 50, -2, 12, 1, 5, 1, 10, 0, 50};
            tunnelData = new int[]{19, 50, 19, 110};
            slopeData = new int[]{2, -1, 10, 40, 6, -1, 0, 30, 15, -1, 5, 20, 16, 1, 5, 30, 18, -1, 10, 20, 19, -1, 60, 80};
        } else {
            curveData = new int[]{0, 20, 2, 15, 0, 40, 1, 10, 0, 60, 2, 15, 0, 70, -1, 10, 0, 10, 1, 10, 0, 10, -1, 15, 0, 20, 1, 15, 0, 10, -2, 10, 0, 50, 1, 15, 0, 40, -1, 10, 0, 10, 1, 10, 0, 120, 1, 20, 0, 20, 1, 10, 0, 30, 1, 10, 0, 10, -1, 10, 0, 30, 1, 10, 0, 15, -1, 10, 0, 40, 1, 10};
            tunnelData = new int[]{9, 0, 10, 0, 24, 5, 25, 0};
            slopeData = new int[]{2, -3, 10, 20, 3, 2, 30, 30, 5, -1, 0, 10, 8, 2, 0, 30, 10, 2, 20, 10, 11, -3, 0, 50, 13, -2, 10, 30, 14, 2, 20, 20, 16, 1, 10, 20, 17, -2, 0, 50, 18, -2, 30, 40, 19, -1, 60, 80, 24, 1, 0, 30, 25, 1, 10, 30, 26, -2, 10, 20, 30, 2, 10, 30};
        }

        this.sectionBounds = new int[tunnelData.length / 2];

        // Sums the run lengths into roadLength. A bound is placed at the running length after the
        // first run of its group, plus its offset. On track 0, group 19 ends its first run at 880
        // segments, so the pairs (19, 50) and (19, 110) mark a tunnel from 930 to 990.
        for(int entry = 1; entry < curveData.length; entry += 2) {
            boolean boundPlaced = false;
            this.roadLength += curveData[entry];
            if (boundIdx * 2 < tunnelData.length && entry / 4 == tunnelData[boundIdx * 2]) {
                this.sectionBounds[boundIdx] = this.roadLength + tunnelData[boundIdx * 2 + 1];
                ++boundIdx;
                boundPlaced = true;
            }

            // revisit the same entry so several bounds may fall into it
            if (boundPlaced) {
                // Removing the length and stepping back two makes the next pass add this same run
                // again exactly once, whether or not another bound matches.
                this.roadLength -= curveData[entry];
                entry -= 2;
            }
        }

        // Allocated once the total length is known. roadSlope starts all zero, so segments outside
        // slope runs are flat.
        this.roadCurve = new byte[this.roadLength];
        this.roadSlope = new byte[this.roadLength];

        // The second pass writes each curve run at writePos. A slope quad is applied at entry 4 *
        // group, where writePos is the group's first segment. Track 0's first quad (2, -1, 10, 40)
        // sets segments 150 to 189 to -1, because group 2 starts at segment 140.
        for(int entry = 0; entry < curveData.length; entry += 2) {
            if (slopeIdx * 4 < slopeData.length && slopeData[slopeIdx * 4] == entry / 4) {
                for(int pos = writePos + slopeData[slopeIdx * 4 + 2]; pos < writePos + slopeData[slopeIdx * 4 + 2] + slopeData[slopeIdx * 4 + 3]; ++pos) {
                    this.roadSlope[pos] = (byte)slopeData[slopeIdx * 4 + 1];
                }

                ++slopeIdx;
                // Stepping back repeats this entry, so further quads for the same group are
                // applied before its curve run is written.
                entry -= 2;
            } else {
                for(int pos = 0; pos < curveData[entry + 1]; ++pos) {
                    this.roadCurve[writePos++] = (byte)curveData[entry];
                }
            }
        }

        // Quarter points at roadLength / 4 * k, which on track 0 are 286, 572 and 858, followed by
        // 0 for the lap line.
        this.lapCheckpoints = new int[4];

        for(int idx = 0; idx < 3; ++idx) {
            this.lapCheckpoints[idx] = this.roadLength / 4 * (idx + 1);
        }

        this.lapCheckpoints[3] = 0;
    }

    /**
     * The store must exist before initSettings reads or writes record 1.
     */
    private void initResources() {
        this.sound = new SoundPlayer();
        this.recordStore = new SettingsStore("N40_EN_RoadRacerExtremeBronze");
        this.initSettings();
    }

    /**
     * Called once per timer tick. Waiting states count stateTicks and change screen once the count
     * passes a limit. The check runs before the increment, so the title logo changes on the 53rd
     * tick and the start screen on its third. The racing and crash states fall through to
     * updateRace and advance the race clock.
     */
    public void tick() {
        switch(this.screenState) {
            case 0:
                if (this.stateTicks > 51) {
                    this.showStartScreen();
                }

                ++this.stateTicks;
                return;
            case 1:
                if (this.stateTicks > 1) {
                    if (this.soundOn && this.sound != null) {
                        this.sound.stop();
                    }

                    this.showMainMenu();
                }

                ++this.stateTicks;
                return;
            case 4:
                if (this.stateTicks > 51) {
                    this.startRace();
                }

                ++this.stateTicks;
                return;
            case 5:
                break;
            case 15:
                // The crash animation continues while the car's reference row is at or above its
                // starting row. Once the car falls below it, speed is zeroed and the race resumes
                // at the same roadIndex. startRace skips releasing images when leaving state 15.
                // Both paths still run updateRace below.
                if (this.yOffset <= this.screenHeight() - carSprites[0][0].height) {
                    this.updateCrash();
                    break;
                }
                this.speed = 0;
                this.startRace();
                break;
            default:
                ++this.stateTicks;
                return;
        }

        this.updateRace();
        ++this.raceTime;
        if (this.raceTime > 100980) {
            this.raceTime = 100980;
        }

        ++this.stateTicks;
    }

    /**
     * One race step, in this order: the tunnel flags for the next ten segments, steering and
     * speed, opponent movement, then the player's segment step with lap, checkpoint and bend-sign
     * handling. The countdown and the collision checks come last.
     */
    private void updateRace() {
        this.collided = false;
        int maxOffset = 200;
        int roadEdge = 150;
        boolean insideTunnel = false;
        boolean tunnelExit = false;

        // Later matches overwrite earlier ones, so the flags describe the farthest of the next ten
        // segments that is an opening or an inside point. They only decide whether running off the
        // road starts a crash.
        for(int ahead = 0; ahead < 10; ++ahead) {
            for(int bound = 0; bound < this.sectionBounds.length; bound += 2) {
                if (this.roadIndex + ahead == this.sectionBounds[bound]) {
                    insideTunnel = false;
                    tunnelExit = false;
                } else if (this.roadIndex + ahead >= this.sectionBounds[bound] + 10 && this.roadIndex + ahead <= this.sectionBounds[bound + 1] - 10) {
                    insideTunnel = true;
                    tunnelExit = false;
                } else if (this.roadIndex + ahead == this.sectionBounds[bound + 1]) {
                    insideTunnel = false;
                    tunnelExit = true;
                }
            }
        }

        // Each steering tick moves the heading one step, plus a second step whenever the new value
        // is a multiple of steerRate. Car 0 (rate 5) goes from 0 to -1, -2, -3, -4 and then -6
        // over five ticks. The limit is checked before stepping, so the angle can end one past 50.
        if (this.steerLeftHeld) {
            if (this.steerState != 1 && this.steerState != 2) {
                this.steerState = 1;
            } else {
                this.steerState = 2;
            }

            if (this.steerPosition - this.roadOffset > -50) {
                --this.steerPosition;
                if (this.steerPosition % this.steerRate[this.carType] == 0) {
                    --this.steerPosition;
                }
            }
        } else if (this.steerRightHeld) {
            if (this.steerState != 3 && this.steerState != 4) {
                this.steerState = 3;
            } else {
                this.steerState = 4;
            }

            if (this.steerPosition - this.roadOffset < 50) {
                ++this.steerPosition;
                if (this.steerPosition % this.steerRate[this.carType] == 0) {
                    ++this.steerPosition;
                }
            }
        } else if (this.steerState == 4) {
            this.steerState = 3;
        } else if (this.steerState == 2) {
            this.steerState = 1;
        } else {
            this.steerState = 0;
        }

        // Steering counts as throttle, so holding a direction alone also accelerates. Below 200
        // the speed is lifted to 200 first. The gain enginePower / (speed + 100) + 5 shrinks as
        // speed rises: car 0 gains 10 at 200 and 6 at 900. Braking alone takes 50 per tick.
        if (!this.throttleHeld && !this.steerLeftHeld && !this.steerRightHeld) {
            if (this.brakeHeld) {
                this.speed -= 50;
            }
        } else {
            if (this.speed < 200) {
                this.speed = 200;
            }

            this.speed += this.enginePower[this.carType] / (this.speed + 100) + 5;
            if (this.speed > this.speedCap[this.carType]) {
                this.speed = this.speedCap[this.carType];
            }
        }

        if (this.speed < 0) {
            this.speed = 0;
        }

        // Coasting drag 7000 / (speed + 1) is huge at low speed (7000 at 0, clamped back to 0
        // below) and 13 at 500. Steering drag can cancel acceleration: car 0 at 900 gains 6 and
        // loses 1800 / 1000 + 5 = 6, so its speed holds.
        if (this.slowingDown) {
            this.speed -= 7000 / (this.speed + 1);
        } else if (this.steerLeftHeld || this.steerRightHeld) {
            if (this.speed > 800) {
                this.speed -= (this.enginePower[this.carType] + 300) / (this.speed + 100) + 5;
            } else {
                this.speed -= 1000 / (this.speed + 100) + 5;
            }
        }

        // Opponents move before the player's segment step, so the collision test below compares
        // both at their new segments.
        this.updateOpponents();
        if (this.speed < 0) {
            this.speed = 0;
        }

        // the car stops advancing while pushing further off the road
        boolean canAdvance = true;
        // Progress is blocked only when the car is past ±150 and still angled outward; angling
        // back toward the road lets it move on.
        if (this.lateralOffset > roadEdge && this.steerPosition - this.roadOffset > 0) {
            canAdvance = false;
        } else if (this.lateralOffset < -roadEdge && this.steerPosition - this.roadOffset < 0) {
            canAdvance = false;
        }

        // Speed stays at or below 1000, the largest speedCap, and collisions only lower it. So at
        // most one segment is crossed per tick, and a single subtraction is enough.
        this.segmentProgress += this.speed;
        this.advancedThisTick = false;

        if (this.segmentProgress >= 1000) {
            this.segmentProgress -= 1000;
            // Progress is consumed even when the car cannot advance, so pushing into the verge
            // loses that distance instead of storing it.
            if (canAdvance) {
                ++this.roadIndex;
                this.advancedThisTick = true;
            }

            if (!this.steerLeftHeld && !this.steerRightHeld) {
                // Without steering input the car drifts by its angle scaled by speed: an angle of
                // 20 at speed 650 moves it 10 units per segment. While steering, it moves by the
                // full angle, and hitting the ±155 limit halves the angle toward the road's
                // heading.
                this.lateralOffset += (this.steerPosition - this.roadOffset) * this.speed / 1300;
                if (this.lateralOffset > 155) {
                    this.lateralOffset = 155;
                }

                if (this.lateralOffset < -155) {
                    this.lateralOffset = -155;
                }
            } else {
                this.lateralOffset += this.steerPosition - this.roadOffset;
                if (this.lateralOffset > 155) {
                    this.lateralOffset = 155;
                    this.steerPosition += (this.roadOffset - this.steerPosition) / 2;
                }

                if (this.lateralOffset < -155) {
                    this.lateralOffset = -155;
                    this.steerPosition += (this.roadOffset - this.steerPosition) / 2;
                }
            }

            // The skid sound needs speed above 600 and an angle of more than 5 units in the
            // direction opposite the key held. playSkid is called only while currentSound is not
            // 6. When neither condition holds and currentSound is 6, playCheckpoint and then stop
            // are called.
            if (this.steerLeftHeld && this.speed > 600 && this.steerPosition - this.roadOffset > 5) {
                if (this.soundOn && this.sound != null && this.sound.currentSound != 6) {
                    this.sound.stop();
                    this.sound.playSkid();
                }
            } else if (this.steerRightHeld && this.speed > 600 && this.steerPosition - this.roadOffset < -5) {
                if (this.soundOn && this.sound != null && this.sound.currentSound != 6) {
                    this.sound.stop();
                    this.sound.playSkid();
                }
            } else if (this.sound != null && this.sound.currentSound == 6) {
                this.sound.playCheckpoint();
                this.sound.stop();
            }

            // roadIndex has reached roadLength, one past the last segment, so the lap ends and the
            // index wraps to 0.
            if (this.roadIndex + 1 > this.roadLength) {
                this.roadIndex = 0;
                // raceTime is zeroed after laps 1 and 2 below, so each lapTimes entry holds that
                // lap's own tick count.
                this.lapTimes[this.lapNumber - 1] = this.raceTime;
                ++this.lapNumber;
                if (this.trackIndex < 2) {
                    // The score adds the gap to 100980; a 1700-tick lap adds 99280. Track 2 earns
                    // no score.
                    this.trackBonus[this.trackIndex] += 100980 - this.raceTime;
                }

                if (this.lapNumber > 3) {
                    // Finishing the highest unlocked track unlocks the next one, up to index 2,
                    // though track selection only offers 0 and 1.
                    if (this.trackIndex != 2 && this.trackIndex >= this.unlockedTrack) {
                        this.unlockedTrack = (byte)(this.trackIndex + 1);
                    }

                    // At this point raceTime holds the third lap's ticks alone, since it was
                    // zeroed after the earlier laps. The stored best is replaced only by a smaller
                    // value.
                    this.bestTime = this.bestTimes[this.trackIndex];
                    if (this.raceTime < this.bestTime) {
                        this.bestTime = this.raceTime;
                    }

                    if (this.bestTime < this.bestTimes[this.trackIndex]) {
                        this.bestTimes[this.trackIndex] = this.bestTime;
                    }

                    for(int track = 0; track < 2; ++track) {
                        if (this.trackBonus[track] > this.highScores[track]) {
                            this.highScores[track] = this.trackBonus[track];
                        }
                    }

                    this.saveSettings();
                    if (this.soundOn && this.sound != null) {
                        this.sound.stop();
                        this.sound.playFinish();
                    }

                    this.showRaceComplete();
                } else {
                    this.raceTime = 0;
                }
            }

            // Skipped when a finish in this same step has already switched the screen. Each
            // checkpoint adds the track's time bonus and starts the HUD message; 99 + 25 = 124
            // still fits in the byte before the clamp to 99 below.
            if (this.screenState != 6 && this.screenState != 7 && this.lapCheckpoints[this.nextCheckpoint] == this.roadIndex) {
                ++this.checkpointTimer;
                ++this.nextCheckpoint;
                if (this.nextCheckpoint >= this.lapCheckpoints.length) {
                    this.nextCheckpoint = 0;
                }

                if (this.soundOn && this.sound != null) {
                    this.sound.playCheckpoint();
                }

                this.timeLeft += timeStepPerTrack[this.trackIndex];
            }

            // roadOffset follows the road's direction. With an unchanged heading, the car's angle
            // to the road shifts by the curve value on every segment, and that angle feeds the
            // drift above.
            this.roadOffset += this.roadCurve[(this.roadIndex + 1) % this.roadLength];
            if (this.lateralOffset > maxOffset) {
                this.lateralOffset = maxOffset;
            } else if (this.lateralOffset < -maxOffset) {
                this.lateralOffset = -maxOffset;
            }

            if (this.lateralOffset > maxOffset) {
                this.lateralOffset = maxOffset;
            } else if (this.lateralOffset < -maxOffset) {
                this.lateralOffset = -maxOffset;
            }

            // A sign is raised when the segment ten ahead is curved and the one nine ahead is not,
            // or when a mild bend tightens. Far -2 after near -1 shows the sharp -2 sign, because
            // the sharp cases are tested first.
            int nearIndex = (this.roadIndex + 9) % this.roadLength;
            int farIndex = (this.roadIndex + 10) % this.roadLength;
            // warn about a bend starting ten segments ahead
            if (canAdvance) {
                if (this.roadCurve[farIndex] <= -2 && this.roadCurve[nearIndex] > -2) {
                    this.bendSign = -2;
                    this.bendSignTimer = 1;
                } else if (this.roadCurve[farIndex] < 0 && this.roadCurve[nearIndex] >= 0) {
                    this.bendSign = -1;
                    this.bendSignTimer = 1;
                } else if (this.roadCurve[farIndex] >= 2 && this.roadCurve[nearIndex] < 2) {
                    this.bendSign = 2;
                    this.bendSignTimer = 1;
                } else if (this.roadCurve[farIndex] > 0 && this.roadCurve[nearIndex] <= 0) {
                    this.bendSign = 1;
                    this.bendSignTimer = 1;
                }
            }
        }

        // timeLeft drops by one every 17 ticks and stops at 0; the race-state draw then ends the
        // race.
        ++this.timerTick;
        if (this.timeLeft > 99) {
            this.timeLeft = 99;
        }

        if (this.timerTick >= 17) {
            this.timerTick = 0;
            --this.timeLeft;
            if (this.timeLeft < 0) {
                this.timeLeft = 0;
            }
        }

        // Only opponents in the next segment are tested, by x overlap between the player at 64 and
        // the opponent's last drawn x. A closing speed above 300 starts a crash, and a faster
        // player is slowed to 100 below the opponent. At 900 against 500 that means a crash and
        // speed 400; at 700 against 500, only the drop to 400.
        for(int idx = 0; idx < this.opponentCount; ++idx) {
            if (this.opponentPosition[idx] == this.roadIndex + 1 && SpriteUtil.overlaps(64, carSprites[0][0].width - 3, this.opponentScreenX[idx], carSprites[this.opponentType[idx]][0].width - 3)) {
                this.collided = true;
                if (this.speed - this.opponentSpeed[idx] > 300) {
                    this.startCrash();
                }

                if (this.sound != null && this.soundOn && this.sound.currentSound != 5) {
                    this.sound.playCrash();
                }

                if (this.sound != null && this.vibrationOn) {
                    this.sound.vibrate();
                }

                if (this.speed > this.opponentSpeed[idx]) {
                    this.speed = this.opponentSpeed[idx] - 100;
                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                }
            }
        }

        // More than 50 units past the road edge at speed above 330 counts as a collision. Near a
        // tunnel opening or inside a tunnel, it also starts a crash.
        if ((this.lateralOffset > roadEdge + 50 || this.lateralOffset < -roadEdge - 50) && this.speed > 330) {
            this.collided = true;
            if (this.sound != null && this.soundOn && this.sound.currentSound != 5) {
                this.sound.playCrash();
            }

            if (this.sound != null && this.vibrationOn) {
                this.sound.vibrate();
            }

            if (insideTunnel || tunnelExit) {
                this.startCrash();
            }
        }

        // Past the road edge at speed above 300, the car loses a twentieth of its speed each tick,
        // so 900 becomes 855, and it shakes.
        if ((this.lateralOffset > roadEdge || this.lateralOffset < -roadEdge) && this.speed > 300) {
            this.collided = true;
            this.speed -= this.speed / 20;
            if (this.sound != null && this.soundOn && this.sound.currentSound != 5) {
                this.sound.playCrash();
            }

            if (this.sound != null && this.vibrationOn) {
                this.sound.vibrate();
            }
        }

        // The crash sound is requested only while currentSound is not 5. Resetting it to -1 on a
        // tick without contact lets the next contact request it again.
        if (!this.collided && this.sound.currentSound == 5) {
            this.sound.currentSound = -1;
        }
    }

    /**
     * Opponents move at fixed speeds using the same thousandths scheme as the player and wrap at
     * roadLength. opponentOffset is written only by spawnOpponents, so each opponent keeps its
     * lane.
     */
    private void updateOpponents() {
        for(int idx = 0; idx < this.opponentCount; ++idx) {
            this.opponentProgress[idx] += this.opponentSpeed[idx];
            if (this.opponentProgress[idx] >= 1000) {
                this.opponentProgress[idx] -= 1000;
                ++this.opponentPosition[idx];
                if (this.opponentPosition[idx] + 1 > this.roadLength) {
                    this.opponentPosition[idx] = 0;
                }
            }

            if (this.opponentOffset[idx] > 90 || this.opponentOffset[idx] < -90) {
            }
        }

    }

    /**
     * Key codes: -1 to -4 are the direction keys; -5 and 53 confirm; -6 and -7 are the two soft
     * keys; 50, 52, 54 and 56 are the digits 2, 4, 6 and 8, used as up, left, right and down. Each
     * screen state handles its own subset of keys.
     */
    public void handleKey(int key) {
        switch(this.screenState) {
            // Any key on the start screen skips its timer and goes to the main menu.
            case 1:
                if (this.soundOn && this.sound != null) {
                    this.sound.stop();
                }

                this.showMainMenu();
                break;
            case 2:
                // -7 returns to track selection. Confirm calls startTrack, which builds the chosen
                // track and its opponents and opens the intro.
                switch(key) {
                    case -7:
                        this.showTrackSelect();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.startTrack();
                        break;
                    case -4: // right
                    case 54:
                        // Car type wraps through 0 to 2 in both directions.
                        if (--this.carType < 0) {
                            this.carType = 2;
                        }
                        break;
                    case -3: // left
                    case 52:
                        if (++this.carType > 2) {
                            this.carType = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch(key) {
                    case -7:
                        this.showMainMenu();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A track above unlockedTrack ignores confirm; drawTrackSelect marks it as
                        // locked.
                        if (this.trackIndex <= this.unlockedTrack) {
                            this.showCarSelect();
                        }
                        break;
                    case -4: // right
                    case 54:
                        // Only tracks 0 and 1 can be reached here, wrapping in both directions.
                        if (++this.trackIndex > 1) {
                            this.trackIndex = 0;
                        }
                        break;
                    case -3: // left
                    case 52:
                        if (--this.trackIndex < 0) {
                            this.trackIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // Pressing a direction cancels the other direction and stops coasting. The flags
                // stay set until onKeyReleased clears them, and updateRace applies them every
                // tick. Either soft key pauses the race.
                switch(key) {
                    case -7:
                    case -6:
                        this.showPauseMenu();
                        break;
                    case -4: // right
                    case 54:
                        this.steerLeftHeld = false;
                        this.slowingDown = false;
                        this.steerRightHeld = true;
                        break;
                    case -3: // left
                    case 52:
                        this.steerRightHeld = false;
                        this.slowingDown = false;
                        this.steerLeftHeld = true;
                        break;
                    case -2: // down
                    case 56:
                        this.slowingDown = false;
                        this.throttleHeld = false;
                        // Brake clears throttle and throttle clears brake, so at most one of them
                        // is set at a time.
                        this.brakeHeld = true;
                        break;
                    case -1: // up
                    case 50:
                    case 53:
                        this.brakeHeld = false;
                        this.slowingDown = false;
                        this.throttleHeld = true;
                        this.slowingDown = false;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch(key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        // Confirm on the finish screen opens the lap results (state 14), whose
                        // keys lead back to track selection.
                        this.showLapTimes();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch(key) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        if (this.soundOn && this.sound != null) {
                            this.sound.stop();
                            this.sound.playClick();
                        }

                        this.showMainMenu();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch(key) {
                    case -7:
                        // -7 resumes without looking at the cursor.
                        this.startRace();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm acts on pauseCursor: 0 resumes, 1 opens settings, 2 goes to the
                        // main menu.
                        if (this.pauseCursor == 0) {
                            this.startRace();
                            break;
                        }
                        if (this.pauseCursor == 1) {
                            this.showSettings();
                            break;
                        }
                        if (this.pauseCursor == 2) {
                            this.showMainMenu();
                        }
                        break;
                    case -2: // down
                    case 56:
                        if (++this.pauseCursor > 2) {
                            this.pauseCursor = 0;
                        }
                        break;
                    case -1: // up
                    case 50:
                        if (--this.pauseCursor < 0) {
                            this.pauseCursor = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch(key) {
                    case -6:
                    case -5:
                    case 53:
                        // Cursor values follow mainMenuItems. Exit stops the sound before asking
                        // the host to quit.
                        switch(this.mainMenuCursor) {
                            case 0:
                                this.showTrackSelect();
                                break;
                            case 1:
                                this.showBestTimes();
                                break;
                            case 2:
                                this.showSettings();
                                break;
                            case 3:
                                this.showInstructions();
                                break;
                            case 4:
                                this.showAbout();
                                break;
                            case 5:
                                if (this.soundOn && this.sound != null) {
                                    this.sound.stop();
                                }

                                this.host.quit();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Wraps at both ends of mainMenuItems.
                        if (++this.mainMenuCursor >= mainMenuItems.length) {
                            this.mainMenuCursor = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (--this.mainMenuCursor < 0) {
                            this.mainMenuCursor = (byte)(mainMenuItems.length - 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
            case 11:
            case 13:
                switch(key) {
                    case -7:
                        this.showMainMenu();
                        break;
                    case -2:
                    case 56:
                        // Down scrolls only while bit 2 is set. Up scrolls only while bit 1 is
                        // set, and the offset is kept at 0 or above.
                        if ((this.scrollFlags & 2) == 2) {
                            ++this.scrollOffset;
                        }
                        break;
                    case -1:
                    case 50:
                        if ((this.scrollFlags & 1) == 1 && --this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch(key) {
                    case -7:
                    case 53:
                        // -7 and 53 save and leave. A returnState of 8 means settings were opened
                        // from the pause menu.
                        this.saveSettings();
                        if (this.returnState == 8) {
                            this.showPauseMenu();
                            break;
                        }
                        this.showMainMenu();
                        break;
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        // Left, right and the other confirm keys toggle whichever row is selected.
                        if (this.soundRowSelected) {
                            this.soundOn = !this.soundOn;
                            break;
                        }
                        this.vibrationOn = !this.vibrationOn;
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        this.soundRowSelected = !this.soundRowSelected;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch(key) {
                    case -7:
                    case -6:
                    case -5:
                        this.showTrackSelect();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.lastKey = key;
    }

    /**
     * Releases are handled in every state, so a key let go on another screen still clears its
     * flag. When the last control key is released, the car starts coasting.
     */
    public void onKeyReleased(int key) {
        switch(key) {
            case -4:
            case 54:
                this.steerRightHeld = false;
                break;
            case -3:
            case 52:
                this.steerLeftHeld = false;
                break;
            case -2:
            case 56:
                this.brakeHeld = false;
                break;
            case -1:
            case 50:
            case 53:
                this.throttleHeld = false;
                break;
            default:
                break;
        }

        if (!this.slowingDown && !this.steerLeftHeld && !this.steerRightHeld && !this.throttleHeld && !this.brakeHeld) {
            this.slowingDown = true;
        }

    }

    /**
     * Returns 0 to max inclusive when max is 0 or more. The remainder of nextInt lies between -max
     * and max, and negative values are flipped, so each value comes out about equally often;
     * randomInt(2) gives 0, 1 or 2.
     */
    private int randomInt(int max) {
        if (this.random == null) {
            this.random = new Random(System.currentTimeMillis());
        }

        int value = this.random.nextInt() % (max + 1);
        return value < 0 ? -value : value;
    }

    /**
     * Draws minutes and seconds from a glyph strip in image 5. Each glyph is clipped to its width
     * from the widths table, and the strip is shifted left by the glyph's offset: digit 4 at x 14
     * clips 8 pixels and draws the strip at 14 - 31 = -17. 1700 ticks is 100 seconds and shows as
     * 01 and 40.
     */
    private void drawRaceTime(PaintCanvas canvas) {
        int[] digits = new int[3];
        byte[] offsets = new byte[]{0, 8, 15, 23, 31, 40, 48, 56, 64, 72, 80};
        byte[] widths = new byte[]{7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 4};
        canvas.setClip(0, 0, 49, 17);
        canvas.drawImage(2, 0, 0);
        canvas.drawImage(19, 0, 1);
        int seconds = this.raceTime / 17 % 60;
        int minutes = this.raceTime / 17 / 60;
        digits[0] = minutes % 10;
        digits[1] = minutes / 10 % 10;
        canvas.setClip(7, 0, widths[digits[1]], 12);
        canvas.drawImage(5, 7 - offsets[digits[1]], -10);
        canvas.setClip(14, 0, widths[digits[0]], 12);
        canvas.drawImage(5, 14 - offsets[digits[0]], -10);
        canvas.setClip(22, 0, widths[10], 12);
        canvas.drawImage(5, 22 - offsets[10], -10);
        digits[0] = seconds % 10;
        digits[1] = seconds / 10 % 10;
        canvas.setClip(25, 0, widths[digits[1]], 12);
        canvas.drawImage(5, 25 - offsets[digits[1]], -10);
        canvas.setClip(33, 0, widths[digits[0]], 12);
        canvas.drawImage(5, 33 - offsets[digits[0]], -10);
        canvas.setClip(41, 0, widths[10], 12);
        canvas.drawImage(5, 41 - offsets[10], -10);
        // Entry 10 is a separator glyph. The second copy is placed right after the first, ending
        // at x 49, where drawHud draws the hundredths.
        canvas.setClip(41 + widths[10], 0, widths[10], 12);
        canvas.drawImage(5, 41 + widths[10] - offsets[10], -10);
    }

    /**
     * Centres image 20 on the screen midpoint, 64 by 64.
     */
    private void drawTitleLogo(PaintCanvas canvas) {
        int width = this.host.getCanvas().getImageWidth(20);
        int height = this.host.getCanvas().getImageHeight(20);
        int x = 64 - width / 2;
        int y = 64 - height / 2;
        SpriteUtil.setClip(canvas, x, y, width, height);
        canvas.drawImage(20, x, y);
    }

    /**
     * Draws the race overlay: lap number, speedometer needle and digits, time left, bend sign,
     * checkpoint message, clock with hundredths, completed lap times and the progress bar. It also
     * advances bendSignTimer and checkpointTimer, so those counters run at the draw rate.
     */
    private void drawHud(PaintCanvas canvas) {
        canvas.setClip(49, 0, this.screenWidth(), 17);
        canvas.drawImage(2, 0, 0);
        byte[] lapOffsets = new byte[]{0, 22, 38, 55};
        byte[] lapWidths = new byte[]{18, 14, 15, 16};
        // The lap label and lap digits come from image 5 at row offset -32. Lap numbers past 2 all
        // use entry 3, so a finished race still shows lap 3.
        canvas.setClip(85, 2, lapWidths[0], 10);
        canvas.drawImage(5, 85, -32);
        if (this.lapNumber == 1) {
            canvas.setClip(108, 2, lapWidths[1], 10);
            canvas.drawImage(5, 108 - lapOffsets[1], -32);
        } else if (this.lapNumber == 2) {
            canvas.setClip(108, 2, lapWidths[2], 10);
            canvas.drawImage(5, 108 - lapOffsets[2], -32);
        } else {
            canvas.setClip(108, 2, lapWidths[3], 10);
            canvas.drawImage(5, 108 - lapOffsets[3], -32);
        }

        canvas.setClip(96, 85, 32, 42);
        canvas.drawImage(4, 96, 85);
        canvas.setColor(11141120);
        // The needle angle runs from -150 at rest to -350 at speed 1000, spreading 200 units over
        // the full speed range.
        canvas.drawNeedle(100, 90, 23, 23, -this.speed * 200 / 1000 - 150, 0);
        // At the speed cap the readout jitters by 0 or 1 each frame.
        int shownSpeed = this.speed * 233 / 1000;
        if (this.speed == this.speedCap[this.carType]) {
            shownSpeed += this.randomInt(1);
        }

        int[] digits = new int[3];
        digits[0] = shownSpeed % 10;
        digits[1] = shownSpeed / 10 % 10;
        digits[2] = shownSpeed / 100 % 10;
        canvas.setClip(102, 110, 7, 9);
        canvas.drawImage(5, 102 - digits[2] * 8, 110);
        canvas.setClip(109, 110, 7, 9);
        canvas.drawImage(5, 109 - digits[1] * 8, 110);
        canvas.setClip(116, 110, 7, 9);
        canvas.drawImage(5, 116 - digits[0] * 8, 110);
        // the remaining time blinks faster as it runs out
        if (this.timeLeft == 0 || this.timeLeft >= 5 || this.raceTime % (this.timeLeft + 1) != 0) {
            digits[0] = this.timeLeft % 10;
            digits[1] = this.timeLeft / 10 % 10;
            byte[] timeOffsets = new byte[]{0, 8, 15, 23, 31, 40, 48, 56, 64, 72, 80};
            byte[] timeWidths = new byte[]{7, 6, 7, 7, 8, 7, 7, 7, 7, 7, 4};
            canvas.setClip(57, 24, timeWidths[digits[1]], 12);
            canvas.drawImage(5, 57 - timeOffsets[digits[1]], 14);
            canvas.setClip(64, 24, timeWidths[digits[0]], 12);
            canvas.drawImage(5, 64 - timeOffsets[digits[0]], 14);
            if (this.timeLeft < 5 && this.soundOn && this.sound != null) {
                this.sound.playClick();
            }
        }

        // Signs are centred using their height, which equals their width for the 18-by-18 bend
        // regions. The negative signs are drawn mirrored.
        if (this.bendSignTimer > 0 && this.bendSignTimer < 15) {
            if (this.bendSign == -2) {
                SpriteUtil.drawRegionMirrored(canvas, 30, (this.screenWidth() - bendSignSharp.height) / 2, 45, bendSignSharp);
            } else if (this.bendSign == -1) {
                SpriteUtil.drawRegionMirrored(canvas, 30, (this.screenWidth() - bendSignMild.height) / 2, 45, bendSignMild);
            } else if (this.bendSign == 1) {
                SpriteUtil.drawRegion(canvas, 30, (this.screenWidth() - bendSignMild.height) / 2, 45, bendSignMild);
            } else if (this.bendSign == 2) {
                SpriteUtil.drawRegion(canvas, 30, (this.screenWidth() - bendSignSharp.height) / 2, 45, bendSignSharp);
            }

            ++this.bendSignTimer;
        }

        // The checkpoint message appears on alternate frames, set by flashOn, during the 15 frames
        // that checkpointTimer counts.
        if (this.checkpointTimer != 0) {
            ++this.checkpointTimer;
            if (this.checkpointTimer > 15) {
                this.checkpointTimer = 0;
            }

            if (this.flashOn) {
                canvas.setClip(32, 63, 68, 10);
                canvas.drawImage(7, 32, 63);
            }
        }

        // Hundredths are raceTime * 100 / 17 modulo 100; 20 ticks gives 117, which shows as 17
        // after the 1 second.
        int hundredths = this.raceTime * 100 / 17 % 100;
        byte[] smallOffsets = new byte[]{0, 7, 13, 21, 29, 36, 43, 51, 59, 67};
        byte[] smallWidths = new byte[]{6, 5, 7, 7, 6, 6, 7, 7, 7, 7};
        digits[0] = hundredths % 10;
        digits[1] = hundredths / 10 % 10;
        canvas.setClip(49, 3, smallWidths[digits[1]], 9);
        canvas.drawImage(5, 49 - smallOffsets[digits[1]], -20);
        canvas.setClip(56, 3, smallWidths[digits[0]], 9);
        canvas.drawImage(5, 56 - smallOffsets[digits[0]], -20);
        this.drawRaceTime(canvas);
        this.markerDrawn = false;

        // Draws completed laps only, with at most two rows: lapNumber 3 draws laps 1 and 2, and
        // lapNumber 4 still stops at 2.
        for(int lap = 1; lap < (this.lapNumber <= 3 ? this.lapNumber : 3); ++lap) {
            this.drawLapTime(canvas, lap);
        }

        this.drawProgressBar(canvas);
    }

    /**
     * Knob travel is progressBar.height minus progressKnob.height, and the knob rises as roadIndex
     * grows. With a travel of 81, segment 573 of 1147 gives done = 40, so the knob sits at y 67
     * and the fill covers 39 rows from y 72.
     */
    private void drawProgressBar(PaintCanvas canvas) {
        int travel = progressBar.height - progressKnob.height;
        int x = 3;
        SpriteUtil.drawRegion(canvas, 25, x, 26, progressBar);
        int done = this.roadIndex * travel / this.roadLength;
        SpriteUtil.drawRegion(canvas, 26, x, 26 + travel - done, progressKnob);
        int fillWidth = 3;
        int fillHeight = done - 1;
        x++;
        int fillY = 26 + travel + 3 - fillHeight + 1;
        canvas.setColor(-8613);
        SpriteUtil.setClip(canvas, x, fillY, fillWidth, fillHeight);
        canvas.fillRect(x, fillY, fillWidth, fillHeight);
    }

    /**
     * lap is 1-based. The canvas is translated to 80, 24 for the rows and translated back at the
     * end, so the two translate calls must stay paired. Rows are 12 pixels apart, glyphs come from
     * image 5 at row offset -43, and table entries 10 and 11 are the two separators.
     */
    private void drawLapTime(PaintCanvas canvas, int lap) {
        lap--;
        int rowY = 12 * lap;
        int[] digits = new int[2];
        canvas.translate(80, 24);
        int hundredths = this.lapTimes[lap] * 100 / 17 % 100;
        int seconds = this.lapTimes[lap] / 17 % 60;
        int minutes = this.lapTimes[lap] / 17 / 60;
        byte[] offsets = new byte[]{0, 7, 12, 19, 26, 33, 40, 47, 54, 61, 68, 72};
        byte[] widths = new byte[]{6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5};
        digits[0] = minutes % 10;
        digits[1] = minutes / 10 % 10;
        canvas.setClip(0, rowY, widths[digits[1]], 7);
        canvas.drawImage(5, 0 - offsets[digits[1]], rowY - 43);
        canvas.setClip(6, rowY, widths[digits[0]], 7);
        canvas.drawImage(5, 6 - offsets[digits[0]], rowY - 43);
        canvas.setClip(12, rowY, widths[10], 7);
        canvas.drawImage(5, 12 - offsets[10], rowY - 43);
        digits[0] = seconds % 10;
        digits[1] = seconds / 10 % 10;
        canvas.setClip(15, rowY, widths[digits[1]], 7);
        canvas.drawImage(5, 15 - offsets[digits[1]], rowY - 43);
        canvas.setClip(21, rowY, widths[digits[0]], 7);
        canvas.drawImage(5, 21 - offsets[digits[0]], rowY - 43);
        canvas.setClip(27, rowY, widths[11], 7);
        canvas.drawImage(5, 27 - offsets[11], rowY - 43);
        digits[0] = hundredths % 10;
        digits[1] = hundredths / 10 % 10;
        canvas.setClip(32, rowY, widths[digits[1]], 7);
        canvas.drawImage(5, 32 - offsets[digits[1]], rowY - 43);
        canvas.setClip(38, rowY, widths[digits[0]], 7);
        canvas.drawImage(5, 38 - offsets[digits[0]], rowY - 43);
        canvas.translate(-80, -24);
    }

    /**
     * Renders the current state. In the race and crash states it also ends the race once timeLeft
     * has reached 0, so time over is detected in draw rather than in tick.
     */
    public void draw(PaintCanvas canvas) {
        switch(this.screenState) {
            case 0:
                this.drawTitleLogo(canvas);
                break;
            case 1:
                SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
                canvas.drawImage(21, 0, 0);
                break;
            case 2:
                this.drawCarSelect(canvas);
                break;
            case 3:
                this.drawTrackSelect(canvas);
                break;
            case 4:
                this.drawIntro(canvas);
                break;
            case 5:
            case 15:
                this.drawRoad(canvas);
                if (this.timeLeft <= 0) {
                    if (this.soundOn && this.sound != null) {
                        this.sound.stop();
                        this.sound.playTimeUp();
                    }

                    this.showTimeOver();
                }
                break;
            case 6:
                this.drawRaceComplete(canvas);
                break;
            case 7:
                this.drawTimeOver(canvas);
                break;
            case 8:
                this.drawPauseMenu(canvas);
                break;
            case 9:
                this.drawMainMenu(canvas);
                break;
            case 10:
                this.drawInstructions(canvas);
                break;
            case 11:
                this.drawAboutScreen(canvas);
                break;
            case 12:
                this.drawSettingsMenu(canvas);
                break;
            case 13:
                this.drawBestTimes(canvas);
                break;
            case 14:
                this.drawResults(canvas);
                break;
            default:
                break;
        }

    }

    /**
     * Formats each lap as minutes'seconds''hundredths with zero padding; 1020 ticks is 60 seconds
     * and prints as 1'00''00. The total adds the three lap tick counts before converting.
     */
    private void drawResults(PaintCanvas canvas) {
        this.clearScreen(canvas);
        String lapText = this.lapTimes[0] / 17 / 60 + "'" + (this.lapTimes[0] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[0] / 17 % 60 + "''" + (this.lapTimes[0] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[0] * 100 / 17 % 100 + "\n\n" + this.lapTimes[1] / 17 / 60 + "'" + (this.lapTimes[1] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[1] / 17 % 60 + "''" + (this.lapTimes[1] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[1] * 100 / 17 % 100 + "\n\n" + this.lapTimes[2] / 17 / 60 + "'" + (this.lapTimes[2] / 17 % 60 < 10 ? "0" : "") + this.lapTimes[2] / 17 % 60 + "''" + (this.lapTimes[2] * 100 / 17 % 100 < 10 ? "0" : "") + this.lapTimes[2] * 100 / 17 % 100;
        String totalText = "total time\n" + (this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 / 60 + "'" + ((this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 % 60 < 10 ? "0" : "") + (this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) / 17 % 60 + "''" + ((this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) * 100 / 17 % 100 < 10 ? "0" : "") + (this.lapTimes[0] + this.lapTimes[1] + this.lapTimes[2]) * 100 / 17 % 100;
        this.drawHeader(canvas, "lap time");
        this.textRenderer.drawText(canvas, lapText, 20, 29, 0, 20, 118, 38, 108, 0);
        this.textRenderer.drawText(canvas, totalText, 20, 90, 0, 20, this.screenWidth(), 38, this.screenHeight(), 0);
        this.drawSoftKeys(canvas, null, "back");
    }

    /**
     * Lists tracks 1 and 2 (indexes 0 and 1). A best time still at 100980 prints as 99'00''00.
     */
    private void drawBestTimes(PaintCanvas canvas) {
        this.clearScreen(canvas);
        String text = "track 1\n\n" + "   " + "best time" + "\n" + this.bestTimes[0] / 17 / 60 + "'" + (this.bestTimes[0] / 17 % 60 < 10 ? "0" : "") + this.bestTimes[0] / 17 % 60 + "''" + (this.bestTimes[0] * 100 / 17 % 100 < 10 ? "0" : "") + this.bestTimes[0] * 100 / 17 % 100 + "\n  " + "high score" + "\n" + this.highScores[0] + "\n\n\n" + "track" + " 2\n\n   " + "best time" + "\n" + this.bestTimes[1] / 17 / 60 + "'" + (this.bestTimes[1] / 17 % 60 < 10 ? "0" : "") + this.bestTimes[1] / 17 % 60 + "''" + (this.bestTimes[1] * 100 / 17 % 100 < 10 ? "0" : "") + this.bestTimes[1] * 100 / 17 % 100 + "\n  " + "high score" + "\n" + this.highScores[1];
        this.drawHeader(canvas, "high scores");
        this.drawTextBox(canvas, text);
        this.drawSoftKeys(canvas, null, "back");
    }

    /**
     * drawText returns the scroll flags used by handleKey. If it throws, the offset is printed and
     * the flags keep their previous value.
     */
    private void drawTextBox(PaintCanvas canvas, String text) {
        int left = 14;
        int top = 39;
        int rightMargin = 14;
        int bottomMargin = 30;

        try {
            this.scrollFlags = this.textRenderer.drawText(canvas, text, left, top, this.scrollOffset, left, this.screenWidth() - rightMargin, top, this.screenHeight() - bottomMargin, 0);
        } catch (Exception e) {
            System.out.println(this.scrollOffset);
        }

        if ((this.scrollFlags & 1) == 1) {
            SpriteUtil.drawRegion(canvas, 24, 60, 34, upArrow);
        }

        if ((this.scrollFlags & 2) == 2) {
            SpriteUtil.drawRegion(canvas, 24, 60, 110, downArrow);
        }

    }

    private void drawPauseMenu(PaintCanvas canvas) {
        this.clearScreen(canvas);
        this.textRenderer.drawText(canvas, "pause", 64, 18, 0, 0, this.screenWidth(), 0, 108, 1);
        int barWidth = 90;
        int rowHeight = 11;
        int barX = (this.screenWidth() - barWidth) / 2;
        int top = 44;
        int padding = 1;
        SpriteUtil.setClip(canvas, barX, top + rowHeight * this.pauseCursor, barX + barWidth, top + rowHeight + padding + rowHeight * this.pauseCursor);

        for(int item = 0; item < pauseMenuItems.length; ++item) {
            String label = pauseMenuItems[item];
            if (item == this.pauseCursor) {
                label = ">" + label + "  ";
            }

            this.textRenderer.drawText(canvas, label, 64, top + padding + item * 11, 0, 0, this.screenWidth(), 0, this.screenHeight(), 1);
        }

        this.drawSoftKeys(canvas, "select", "back");
    }

    /**
     * Each row is centred by measuring its label, including the '>' marker on the selected row.
     * The vibration row sits one line height below y 74.
     */
    private void drawSettingsMenu(PaintCanvas canvas) {
        this.clearScreen(canvas);
        this.drawHeader(canvas, "settings");
        String soundLabel = this.soundOn ? "sound on" : "sound off";
        if (this.soundRowSelected) {
            soundLabel = ">" + soundLabel + "  ";
        }

        int soundX = (this.screenWidth() - this.textRenderer.stringWidth(soundLabel)) / 2;
        this.textRenderer.drawText(canvas, soundLabel, soundX, 54, 0, 0, this.screenWidth(), 0, this.screenHeight(), 0);
        String vibrationLabel = this.vibrationOn ? "vibration on" : "vibration off";
        if (!this.soundRowSelected) {
            vibrationLabel = ">" + vibrationLabel + "  ";
        }

        int vibrationX = (this.screenWidth() - this.textRenderer.stringWidth(vibrationLabel)) / 2;
        int vibrationY = 74 + this.textRenderer.lineHeight();
        this.textRenderer.drawText(canvas, vibrationLabel, vibrationX, vibrationY, 0, 0, this.screenWidth(), 0, this.screenHeight(), 0);
        this.drawSoftKeys(canvas, "select", "confirm");
    }

    private void drawHeader(PaintCanvas canvas, String title) {
        this.textRenderer.drawText(canvas, title, 64, 18, 0, 0, this.screenWidth(), 0, this.screenHeight(), 1);
    }

    private void drawSoftKeys(PaintCanvas canvas, String leftLabel, String rightLabel) {
        int margin = 2;
        int bottom = 12;
        if (leftLabel != null) {
            this.textRenderer.drawText(canvas, leftLabel, margin, this.screenHeight() - bottom, 0, 0, this.screenWidth(), 0, this.screenHeight(), 0);
        }

        if (rightLabel != null) {
            this.textRenderer.drawText(canvas, rightLabel, this.screenWidth() - margin, this.screenHeight() - bottom, 0, 0, this.screenWidth(), 0, this.screenHeight(), 2);
        }

    }

    private void drawAboutScreen(PaintCanvas canvas) {
        this.clearScreen(canvas);
        this.drawHeader(canvas, "about");
        this.drawTextBox(canvas, "pixelworks\nroad racer extreme bronze level\nv. 1.2.3\n\nprogram by pixelworks.\npixelworks 2004.\nall rights reserved.");
        this.drawSoftKeys(canvas, null, "back");
    }

    /**
     * The layout assumes a fixed 128-by-128 screen; many coordinates elsewhere, such as the centre
     * value 64, are written for that size.
     */
    private int screenWidth() {
        return 128;
    }

    private int screenHeight() {
        return 128;
    }

    private void clearScreen(PaintCanvas canvas) {
        canvas.setColor(0);
        canvas.setClip(0, 0, this.screenWidth(), this.screenHeight());
        canvas.fillRect(0, 0, this.screenWidth(), this.screenHeight());
    }

    private void drawInstructions(PaintCanvas canvas) {
        this.clearScreen(canvas);
        this.drawHeader(canvas, "instructions");
        this.drawTextBox(canvas, "accelerate, steer and brake wisely to pass all the challenging bends and opponents.\n\n2 / 5 / up \n  accelerate\n\n4 / left \n  turn left\n\n6 / right \n  turn right\n\n8 / down \n  brake\n\nleft / right softkey \n  pause");
        this.drawSoftKeys(canvas, null, "back");
    }

    /**
     * Only the item under the cursor is drawn, with the up arrow above it and the down arrow
     * below.
     */
    private void drawMainMenu(PaintCanvas canvas) {
        SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
        canvas.drawImage(21, 0, 0);
        int labelY = 100;
        SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
        this.textRenderer.drawText(canvas, mainMenuItems[this.mainMenuCursor], 64, labelY, 0, 0, this.screenWidth(), 0, this.screenHeight(), 1);
        int arrowX = SpriteUtil.centered(this.screenWidth(), upArrow.width);
        SpriteUtil.drawRegion(canvas, 24, arrowX, labelY - 3 - upArrow.height, upArrow);
        SpriteUtil.drawRegion(canvas, 24, arrowX, labelY + 3 + this.textRenderer.lineHeight(), downArrow);
        this.drawSoftKeys(canvas, "select", "");
    }

    /**
     * When the selected track is above unlockedTrack, "locked" is drawn in place of the strip at y
     * 116.
     */
    private void drawTrackSelect(PaintCanvas canvas) {
        SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), 93);
        canvas.drawImage(0, 0, -15);
        canvas.setColor(46, 0, 0);
        SpriteUtil.drawRegion(canvas, 22, 2, 2, menuBackground);
        SpriteUtil.drawRegion(canvas, 23, 2, 19, titleBanner);
        canvas.setClip(0, 45, this.screenWidth(), 110);
        canvas.fillRect(0, 45, this.screenWidth(), 110);
        canvas.setClip(33, 63, 60, 45);
        canvas.drawImage(15, 33, 63);
        canvas.setClip(11, 77, 14, 19);
        canvas.drawImage(8, -64, 42);
        canvas.setClip(100, 77, 14, 19);
        canvas.drawImage(8, 11, 42);
        canvas.setClip(0, 45, this.screenWidth(), 12);
        canvas.drawImage(8, 0, -13);
        SpriteRegion trackIcon;
        if (this.trackIndex == 0) {
            trackIcon = trackIconOne;
        } else {
            trackIcon = trackIconTwo;
        }

        SpriteUtil.drawRegion(canvas, 17, 63 - trackIcon.width / 2, 85 - trackIcon.height / 2, trackIcon);
        if (this.trackIndex > this.unlockedTrack) {
            this.textRenderer.drawText(canvas, "locked", 64, 90, 0, 0, this.screenWidth(), 0, this.screenHeight(), 1);
        } else {
            canvas.setClip(0, 116, this.screenWidth(), 12);
            canvas.drawImage(8, 0, 45);
        }

    }

    /**
     * The stat bars for all three cars come from the same image 12, shifted so a different part
     * shows through the 43-by-4 clips at y 100 and y 108.
     */
    private void drawCarSelect(PaintCanvas canvas) {
        canvas.drawImage(14, 0, 0);
        canvas.setColor(46, 0, 0);
        canvas.fillRect(0, imageLoader.getImageHeight(14), this.screenWidth(), 110);
        canvas.setClip(7, 64, 14, 19);
        canvas.drawImage(8, -68, 29);
        canvas.setClip(104, 64, 14, 19);
        canvas.drawImage(8, 15, 29);
        canvas.setClip(0, 116, this.screenWidth(), 12);
        canvas.drawImage(8, 0, 45);
        canvas.setClip(35, 100, 10, 13);
        canvas.drawImage(16, 35, 100);
        if (this.carType == 0) {
            canvas.setClip(45, 100, 43, 4);
            canvas.drawImage(12, 45, 100);
            canvas.setClip(45, 108, 43, 4);
            canvas.drawImage(12, 2, 108);
        } else if (this.carType == 1) {
            canvas.setClip(45, 100, 43, 4);
            canvas.drawImage(12, 2, 100);
            canvas.setClip(45, 108, 43, 4);
            canvas.drawImage(12, -41, 108);
        } else {
            canvas.setClip(45, 100, 43, 4);
            canvas.drawImage(12, -85, 100);
            canvas.setClip(45, 108, 43, 4);
            canvas.drawImage(12, 45, 108);
        }

        // the car image holds three frames side by side
        int frameWidth = imageLoader.getImageWidth(13) / 3;
        int frameHeight = imageLoader.getImageHeight(13);
        // The offset -frameWidth * carType brings the chosen frame into the centred box; for a
        // 150-pixel-wide image, car 2 is drawn with an x offset of -100.
        canvas.drawImageRegion(13, (this.screenWidth() - frameWidth) / 2, 50, frameWidth, frameHeight, -frameWidth * this.carType, 0);
    }

    /**
     * The road is drawn beneath the banners only for the first 10 ticks after the finish.
     */
    private void drawRaceComplete(PaintCanvas canvas) {
        if (this.stateTicks < 10) {
            this.drawRoad(canvas);
        }

        int width = imageLoader.getImageWidth(18);
        int height = imageLoader.getImageHeight(18);
        canvas.drawImage(18, (this.screenWidth() - width) / 2, (this.screenHeight() - height) / 2 - 20);
        SpriteUtil.drawRegion(canvas, 11, (this.screenWidth() - finishBanner.width) / 2, (this.screenHeight() - finishBanner.height) / 2 + 20, finishBanner);
    }

    private void drawTimeOver(PaintCanvas canvas) {
        SpriteUtil.drawRegion(canvas, 11, SpriteUtil.centered(this.screenWidth(), timeOverBanner.width), SpriteUtil.centered(this.screenHeight(), timeOverBanner.height), timeOverBanner);
    }

    /**
     * The large splash shows for the first 31 intro ticks; the smaller frame shows after that
     * until tick starts the race.
     */
    private void drawIntro(PaintCanvas canvas) {
        this.drawRoad(canvas);
        SpriteRegion banner;
        if (this.stateTicks > 30) {
            banner = splashFrame;
        } else {
            banner = splashLarge;
        }

        SpriteUtil.drawRegion(canvas, 11, SpriteUtil.centered(this.screenWidth(), banner.width), SpriteUtil.centered(this.screenHeight(), banner.height), banner);
    }

    /**
     * Draws the road over the next 10 segments. Segment s has half width roadWidthScale / s + 5,
     * which is 75 at s = 1 and 12 at s = 10 with roadWidthScale 70. The road spans twice that on
     * each side of its centre, and the shoulders 1.2 times the road. Curve and slope sums shift the
     * centre line and the row height.
     */
    private void drawRoad(PaintCanvas canvas) {
        int tunnelEntryVisible = 0;
        int insideTunnel = 0;
        int tunnelExitVisible = 0;
        int signPending = 0;
        int signLeftX = 0;
        int signRightX = 0;
        int signY = 0;
        int signSegment = 0;
        int portalLeft = 0;
        int portalRight = 0;
        int portalBottom = 0;
        int portalHeight = 0;
        int[] roadXs = new int[4];
        int[] roadYs = new int[4];
        int[] shoulderXs = new int[4];
        int centerX = this.screenWidth() / 2;
        int slopeSum = 0;
        // Starts at segment 11's width, 70 / 11 + 5 = 11. After the loop below it holds segment
        // 10's width of 12, the far end of the road.
        int halfWidth = this.roadWidthScale / 11 + 5;
        canvas.setColor(-3965603);
        SpriteUtil.setClip(canvas, 0, 22, this.screenWidth(), this.screenHeight());
        canvas.fillRect(0, 0, this.screenWidth(), 40);
        canvas.setColor(12811613);
        canvas.fillRect(0, 40, this.screenWidth(), 88);
        // Starts at minus the car's angle to the road, so turning the car swings the whole road
        // the opposite way.
        int curveSum = -(this.steerPosition - this.roadOffset);

        // accumulate curve and slope over the visible segments
        for(int segment = 1; segment < 11; ++segment) {
            halfWidth = this.roadWidthScale / segment + 5;
            curveSum += this.roadCurve[(this.roadIndex + segment) % this.roadLength];
            slopeSum += this.roadSlope[(this.roadIndex + segment) % this.roadLength];
            if (segment != 1) {
                // centerX adds the running curve sum from segment 2 onward, so a near curve counts
                // once for every later segment. A curve of 1 on all ten segments adds 2 + 3 + ...
                // + 10 = 54.
                centerX = (centerX * 1 + curveSum) / 1;
            }
        }

        // The far-end centre with lateralOffset subtracted, so the road slides sideways as the car
        // moves across it.
        int roadCenter = ((centerX - this.lateralOffset) * 1 - curveSum) / 1;
        int rowY = this.screenHeight() / 2;
        int prevRoadLeft = roadCenter - halfWidth * 2 + curveSum;
        int prevRoadRight = roadCenter + halfWidth * 2 + curveSum;
        int prevRowY = rowY + halfWidth + slopeSum;
        int prevRowYRight = rowY + halfWidth + slopeSum;
        int prevShoulderLeft = roadCenter - halfWidth * 2 * 12 / 10 + curveSum;
        int prevShoulderRight = roadCenter + halfWidth * 2 * 12 / 10 + curveSum;
        int lastRoadLeft = prevRoadLeft;
        int lastRoadRight = prevRoadRight;
        int lastRowY = prevRowY;
        // skyline is the far end's row, where the bottom edge of the scrolling backdrop is placed.
        int skyline = prevRowY;
        int horizonLine = skyline;
        int scanSlope = slopeSum;
        int scanCurve = curveSum;
        int scanRowY = rowY;
        int scanCenter = roadCenter;
        int scanPrevY = prevRowY;
        int scanLeft = prevRoadLeft;
        int scanRight = prevRoadRight;
        int facadeX = 0;
        int portalSegment = 0;
        int seekingHorizon = 1;

        // find the horizon and any tunnel entry or exit in view
        for(int segment = 10; segment > 0; --segment) {
            scanCurve -= this.roadCurve[(this.roadIndex + segment) % this.roadLength];
            scanSlope -= this.roadSlope[(this.roadIndex + segment) % this.roadLength];
            int segmentHalfWidth = this.roadWidthScale / segment + 5;
            int segmentY = scanRowY + segmentHalfWidth + scanSlope;
            if (seekingHorizon != 0 && segmentY >= scanPrevY) {
                horizonLine = scanPrevY;
                seekingHorizon = 0;
            }

            // Applies the same inside and opening tests as updateRace to each visible segment.
            // Nearer matches overwrite the portal values of farther ones.
            for(int bound = 0; bound < this.sectionBounds.length; bound += 2) {
                if (this.roadIndex + segment == this.sectionBounds[bound]) {
                    tunnelEntryVisible = 1;
                    portalLeft = scanLeft;
                    portalRight = scanRight;
                    portalBottom = scanPrevY;
                    portalHeight = segmentHalfWidth;
                    portalSegment = segment;
                } else if (this.roadIndex + segment >= this.sectionBounds[bound] + 10 && this.roadIndex + segment <= this.sectionBounds[bound + 1] - 10) {
                    insideTunnel = 1;
                } else if (this.roadIndex + segment == this.sectionBounds[bound + 1]) {
                    tunnelExitVisible = 1;
                    portalLeft = scanLeft;
                    portalRight = scanRight;
                    portalBottom = scanPrevY;
                    portalHeight = segmentHalfWidth;
                    portalSegment = segment;
                }
            }

            scanPrevY = segmentY;
            scanLeft = scanCenter - segmentHalfWidth * 2 * 12 / 10 + scanCurve;
            scanRight = scanCenter + segmentHalfWidth * 2 * 12 / 10 + scanCurve;
            scanCenter = (scanCenter * 1 - scanCurve) / 1;
            scanRowY = (scanRowY * 15 - scanSlope) / 15;
        }

        // Inside a tunnel the whole view is filled dark, and the facade image is drawn over the
        // far end's shoulder only when its top lies above the horizon row.
        if (insideTunnel != 0) {
            canvas.setColor(-12445166);
            SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
            canvas.fillRect(0, 0, this.screenWidth(), this.screenHeight());
            facadeX = prevShoulderLeft - 7;
            canvas.setColor(16777215);
            SpriteUtil.setClip(canvas, facadeX + 13 - 12, prevRowY - 19, 67, 19);
            if (prevRowY - 19 < horizonLine) {
                canvas.drawImage(10, facadeX - 1 + 13 - 12, prevRowY - 19 - 1);
            }
        } else {
            // At an exit the view is filled dark and the clip is narrowed to the opening, so the
            // ground fill and the backdrop drawn next show only through it.
            if (tunnelExitVisible != 0) {
                canvas.setColor(-12445166);
                SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
                canvas.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                SpriteUtil.setClip(canvas, portalLeft, portalBottom - portalHeight, portalRight - portalLeft, portalHeight);
                canvas.setColor(12811613);
                canvas.fillRect(0, 40, this.screenWidth(), 88);
            } else {
                SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
            }

            // scrolling backdrop wrapped to the image width
            int backdropX = -this.steerPosition;
            int backdropWidth = this.host.getCanvas().getImageWidth(0);
            int backdropHeight = this.host.getCanvas().getImageHeight(0);

            // Wraps -steerPosition into the range 0 to backdropWidth, so the two copies drawn at x
            // and at x - width cover the screen. A width of 200 and steerPosition 250 give copies
            // at 150 and -50.
            while(backdropX > backdropWidth) {
                backdropX -= backdropWidth;
            }

            while(backdropX < 0) {
                backdropX += backdropWidth;
            }

            canvas.drawImage(0, backdropX, skyline - backdropHeight);
            canvas.drawImage(0, backdropX - backdropWidth, skyline - backdropHeight);
            canvas.drawImage(1, 0, horizonLine);
        }

        // Row height of the previous, farther segment, used for the lamp shapes. It starts at
        // segment 11's width and takes each segment's width after that segment is drawn.
        int nearHalfWidth = this.roadWidthScale / 11 + 5;
        int[] polyXs = new int[4];
        int[] polyYs = new int[4];
        if (tunnelEntryVisible != 0) {
            polyXs[0] = portalLeft;
            polyXs[1] = portalLeft;
            polyXs[2] = portalRight;
            polyXs[3] = portalRight;
            polyYs[0] = portalBottom;
            polyYs[1] = portalBottom - portalHeight;
            polyYs[2] = portalBottom - portalHeight;
            polyYs[3] = portalBottom;
        }

        // polyXs stays all zero unless an entry opening was found, so this fills the dark opening
        // only for an entry.
        if (polyXs[2] - polyXs[0] != 0 && polyYs[0] - polyYs[2] != 0) {
            canvas.setColor(-12445166);
            canvas.fillRect(portalLeft, portalBottom - portalHeight, portalRight - portalLeft, portalHeight);
            SpriteUtil.fillPolygon(canvas, polyXs, 0, polyYs, 0, 4, -12445166);
        }

        // draw the road from the far end towards the player
        for(int segment = 10; segment > 0; --segment) {
            // Each step removes this segment's curve and slope from the sums, so the quad runs
            // from the farther edge held in the prev values to this segment's near edge.
            curveSum -= this.roadCurve[(this.roadIndex + segment) % this.roadLength];
            slopeSum -= this.roadSlope[(this.roadIndex + segment) % this.roadLength];
            int segmentHalfWidth = this.roadWidthScale / segment + 5;
            roadXs[0] = prevRoadLeft;
            roadXs[1] = roadCenter - segmentHalfWidth * 2 + curveSum;
            roadXs[2] = roadCenter + segmentHalfWidth * 2 + curveSum;
            roadXs[3] = prevRoadRight;
            roadYs[0] = prevRowY;
            roadYs[1] = rowY + segmentHalfWidth + slopeSum;
            roadYs[2] = rowY + segmentHalfWidth + slopeSum;
            roadYs[3] = prevRowYRight;
            shoulderXs[0] = prevShoulderLeft;
            shoulderXs[1] = roadCenter - segmentHalfWidth * 2 * 12 / 10 + curveSum;
            shoulderXs[2] = roadCenter + segmentHalfWidth * 2 * 12 / 10 + curveSum;
            shoulderXs[3] = prevShoulderRight;
            int visible = 0;
            // A near edge above the far edge means a crest hides the segment, so it is not filled
            // and no cars or signs are drawn on it.
            if (roadYs[1] >= roadYs[0]) {
                visible = 1;

                // Segments beyond an exit opening are clipped to the opening.
                if (tunnelExitVisible != 0 && segment > portalSegment) {
                    SpriteUtil.setClip(canvas, portalLeft, portalBottom - portalHeight, portalRight - portalLeft, portalHeight);
                } else {
                    SpriteUtil.setClip(canvas, 0, 0, this.screenWidth(), this.screenHeight());
                }

                // Stripe colour alternates with segment parity. flickerPhase swaps the pair each
                // time the car enters a new segment, so the stripes appear to pass by.
                SpriteUtil.fillPolygon(canvas, shoulderXs, 0, roadYs, 0, 4, segment % 2 == (this.flickerPhase ? 0 : 1) ? this.shoulderColorA[segment] : this.shoulderColorB[segment]);
                SpriteUtil.fillPolygon(canvas, roadXs, 0, roadYs, 0, 4, segment % 2 == (this.flickerPhase ? 0 : 1) ? this.asphaltColorA[segment] : this.asphaltColorB[segment]);
                // A roadside sign pair is queued every 15 absolute segments, outside tunnels and
                // not beyond an entry opening. It is drawn later together with the cars of that
                // segment.
                if (insideTunnel == 0 && tunnelExitVisible == 0 && (this.roadIndex + segment) % 15 == 0 && (tunnelEntryVisible == 0 || segment <= portalSegment)) {
                    signSegment = segment;
                    signPending = 1;
                    signLeftX = roadCenter - segmentHalfWidth * 2 * 12 / 10 + curveSum;
                    signRightX = roadCenter + segmentHalfWidth * 2 * 12 / 10 + curveSum;
                    signY = roadYs[1];
                }

                // tunnel wall lamps
                if ((insideTunnel != 0 || tunnelExitVisible != 0 && segment < portalSegment || tunnelEntryVisible != 0 && segment > portalSegment) && (this.roadIndex + segment) % 4 == 0) {
                    // Lamps appear every fourth absolute segment. On each side a slightly enlarged
                    // quad is filled first and the exact quad is drawn over it in a second colour,
                    // 10 pixels outside the shoulder. Left lamps are kept left of facadeX and
                    // right lamps right of facadeX + 74.
                    polyXs[0] = shoulderXs[1] - segmentHalfWidth / 15 - 10;
                    polyXs[1] = shoulderXs[1] - segmentHalfWidth / 15 - 10;
                    polyXs[2] = shoulderXs[0] + segmentHalfWidth / 15 - 10;
                    polyXs[3] = shoulderXs[0] + segmentHalfWidth / 15 - 10;
                    polyYs[0] = roadYs[1] - segmentHalfWidth * 12 / 10 - segmentHalfWidth / 15;
                    polyYs[1] = roadYs[1] - segmentHalfWidth + segmentHalfWidth / 15;
                    polyYs[2] = roadYs[0] - nearHalfWidth + segmentHalfWidth / 15;
                    polyYs[3] = roadYs[0] - nearHalfWidth * 12 / 10 - segmentHalfWidth / 15;
                    if (polyXs[1] < polyXs[2] && polyXs[3] < facadeX) {
                        canvas.setColor(-24318);
                        SpriteUtil.fillPolygon(canvas, polyXs, 0, polyYs, 0, 4, -24318);
                    }

                    polyXs[0] = shoulderXs[2] + segmentHalfWidth / 15 + 10;
                    polyXs[1] = shoulderXs[2] + segmentHalfWidth / 15 + 10;
                    polyXs[2] = shoulderXs[3] - segmentHalfWidth / 15 + 10;
                    polyXs[3] = shoulderXs[3] - segmentHalfWidth / 15 + 10;
                    if (polyXs[1] > polyXs[2] && polyXs[3] > facadeX + 67 + 7) {
                        canvas.setColor(-24318);
                        SpriteUtil.drawPolygonEdge(canvas, polyXs, polyYs, 0, 1, 3);
                        SpriteUtil.drawPolygonEdge(canvas, polyXs, polyYs, 3, 1, 2);
                        SpriteUtil.fillPolygon(canvas, polyXs, 0, polyYs, 0, 4, -24318);
                    }

                    polyXs[0] = shoulderXs[1] - 10;
                    polyXs[1] = shoulderXs[1] - 10;
                    polyXs[2] = shoulderXs[0] - 10;
                    polyXs[3] = shoulderXs[0] - 10;
                    polyYs[0] = roadYs[1] - segmentHalfWidth * 12 / 10;
                    polyYs[1] = roadYs[1] - segmentHalfWidth;
                    polyYs[2] = roadYs[0] - nearHalfWidth;
                    polyYs[3] = roadYs[0] - nearHalfWidth * 12 / 10;
                    if (polyXs[1] < polyXs[2] && polyXs[3] < facadeX) {
                        canvas.setColor(-256);
                        SpriteUtil.fillPolygon(canvas, polyXs, 0, polyYs, 0, 4, -256);
                    }

                    polyXs[0] = shoulderXs[2] + 10;
                    polyXs[1] = shoulderXs[2] + 10;
                    polyXs[2] = shoulderXs[3] + 10;
                    polyXs[3] = shoulderXs[3] + 10;
                    if (polyXs[1] > polyXs[2] && polyXs[3] > facadeX + 67 + 7) {
                        canvas.setColor(-256);
                        SpriteUtil.fillPolygon(canvas, polyXs, 0, polyYs, 0, 4, -256);
                    }
                }
            }

            // tunnel entrance facade
            if (tunnelEntryVisible != 0 && segment == portalSegment) {
                this.markerDrawn = true;
                // Facade tiles are laid out on a 71-by-52 grid around the opening's centre: two
                // rows above the opening, plus three-row wings on each side clipped to
                // portalHeight in width. The clip tops are kept at y 12 or lower.
                int portalCenter = (portalLeft + portalRight) / 2;
                if (portalLeft < this.screenWidth()) {
                    SpriteUtil.setClip(canvas, portalLeft, portalBottom - portalHeight * 2 > 12 ? portalBottom - portalHeight * 2 : 12, portalRight - portalLeft, portalHeight);

                    for(int column = -1; column >= -2; --column) {
                        for(int row = -1; row >= -2; --row) {
                            this.drawFacadeTile(canvas, column, row, portalCenter, portalBottom, portalHeight);
                        }
                    }

                    for(int column = 0; column <= 1; ++column) {
                        for(int row = -1; row >= -2; --row) {
                            this.drawFacadeTile(canvas, column, row, portalCenter, portalBottom, portalHeight);
                        }
                    }
                }

                if (portalLeft - portalHeight < this.screenWidth()) {
                    SpriteUtil.setClip(canvas, portalLeft - portalHeight, portalBottom - portalHeight * 2 > 12 ? portalBottom - portalHeight * 2 : 12, portalHeight, portalHeight * 2);

                    for(int column = -1; column >= -2; --column) {
                        for(int row = -1; row >= -3; --row) {
                            this.drawFacadeTile(canvas, column, row, portalCenter, portalBottom, 0);
                        }
                    }
                }

                if (portalRight < this.screenWidth()) {
                    SpriteUtil.setClip(canvas, portalRight, portalBottom - portalHeight * 2 > 12 ? portalBottom - portalHeight * 2 : 12, portalHeight, portalHeight * 2);

                    for(int column = 0; column <= 1; ++column) {
                        for(int row = -1; row >= -3; --row) {
                            this.drawFacadeTile(canvas, column, row, portalCenter, portalBottom, 0);
                        }
                    }
                }

                tunnelEntryVisible = 0;
            }

            // Runs once per opponent for every visible segment. The sign check inside fires on the
            // first pass, so the sign is drawn before this segment's cars. opponentScreenX is
            // rewritten at each visible segment and ends with the nearest one, which is the
            // segment updateRace tests for contact.
            for(int opponent = 0; opponent < this.opponentCount; ++opponent) {
                if (visible != 0) {
                    if (segment == signSegment) {
                        if (signPending != 0) {
                            int signFrame;
                            if (signSegment > 6) {
                                signFrame = 1;
                            } else {
                                signFrame = 0;
                            }

                            SpriteRegion sign = roadsideSigns[signFrame];
                            signLeftX -= sign.width;
                            signY -= sign.height;
                            SpriteUtil.drawRegion(canvas, 3, signLeftX, signY, sign);
                            SpriteUtil.drawRegion(canvas, 3, signRightX, signY, sign);
                        }

                        signPending = 0;
                    }

                    int opponentSegment = this.opponentPosition[opponent];
                    // The opponent's progress is measured relative to the player's. If it is
                    // behind, it counts as one segment earlier with the fraction wrapped: 200
                    // against the player's 700 becomes the previous segment at 500.
                    int fraction = this.opponentProgress[opponent] - this.segmentProgress;
                    if (fraction < 0) {
                        fraction += 1000;
                        --opponentSegment;
                    }

                    // The car is moved from this segment's near row toward the farther row by that
                    // fraction, in both y and x.
                    int yShift = (lastRowY - roadYs[1]) * fraction / 1000;
                    // Lane offsets from -180 to 180 map onto the road edges; -6 lands 174 / 360 of
                    // the way across, just under halfway.
                    int laneX = roadXs[0] + (roadXs[3] - roadXs[0]) * (this.opponentOffset[opponent] + 180) / 360;
                    int xShift = (lastRoadLeft + (lastRoadRight - lastRoadLeft) * (this.opponentOffset[opponent] + 180) / 360 - laneX) * fraction / 1000;
                    this.opponentScreenX[opponent] = laneX + xShift;
                    // Each opponent is drawn only in the segment it occupies. After the borrow
                    // above, opponentSegment can be -1, which never matches.
                    if (opponentSegment == (this.roadIndex + segment) % this.roadLength) {
                        int mirrored = 0;
                        int frame;
                        // Frames 5 and 6 are used beyond segment 6, 3 and 4 for segments 2 to 6,
                        // and 0 and 1 at segment 1. Curved segments take the second frame of the
                        // pair, mirrored when the curve is positive.
                        if (segment > 6) {
                            if (this.roadCurve[opponentSegment] > 0) {
                                frame = 6;
                                mirrored = 1;
                            } else if (this.roadCurve[opponentSegment] < 0) {
                                frame = 6;
                                mirrored = 0;
                            } else {
                                frame = 5;
                            }
                        } else if (segment > 1) {
                            if (this.roadCurve[opponentSegment] > 0) {
                                frame = 4;
                                mirrored = 1;
                            } else if (this.roadCurve[opponentSegment] < 0) {
                                frame = 4;
                                mirrored = 0;
                            } else {
                                frame = 3;
                            }
                        } else if (this.roadCurve[opponentSegment] > 0) {
                            frame = 1;
                            mirrored = 1;
                        } else if (this.roadCurve[opponentSegment] < 0) {
                            frame = 1;
                            mirrored = 0;
                        } else {
                            frame = 0;
                        }

                        SpriteRegion sprite = carSprites[this.opponentType[opponent]][frame];
                        int spriteX = this.opponentScreenX[opponent] - sprite.width / 2;
                        int spriteY = roadYs[1] - sprite.height + yShift;
                        if (mirrored != 0) {
                            SpriteUtil.drawRegionMirrored(canvas, carImages[this.opponentType[opponent]][this.opponentPaint[opponent]], spriteX, spriteY, sprite);
                        } else {
                            SpriteUtil.drawRegion(canvas, carImages[this.opponentType[opponent]][this.opponentPaint[opponent]], spriteX, spriteY, sprite);
                        }
                    }
                }
            }

            // This segment's near edge becomes the next quad's far edge. rowY moves by about
            // slopeSum / 15; with rowY 64 and slopeSum 10 it becomes (960 - 10) / 15 = 63, so
            // slopes lift rows only gently.
            prevRoadLeft = roadXs[1];
            prevRoadRight = roadXs[2];
            prevRowY = roadYs[1];
            prevRowYRight = roadYs[2];
            prevShoulderLeft = shoulderXs[1];
            prevShoulderRight = shoulderXs[2];
            roadCenter = (roadCenter * 1 - curveSum) / 1;
            rowY = (rowY * 15 - slopeSum) / 15;
            nearHalfWidth = segmentHalfWidth;
            lastRoadLeft = roadXs[0];
            lastRoadRight = roadXs[3];
            lastRowY = roadYs[1];
        }

        // In the crash state the crash poses replace the player car and the steering arrows.
        if (this.screenState == 15) {
            this.drawCrashAnim(canvas);
        } else {
            this.drawPlayerCar(canvas);
            if (this.steerRightHeld) {
                SpriteRegion arrow;
                if (this.blink) {
                    arrow = arrowLeftFocus;
                } else {
                    arrow = arrowLeft;
                }

                // The right key shows a mirrored arrow left of centre, ending at x 54; the left
                // key shows an arrow starting at x 74. blink alternates between the two arrow
                // sprites.
                SpriteUtil.drawRegionMirrored(canvas, 6, 54 - arrow.width, this.screenHeight() - arrow.height, arrow);
            } else if (this.steerLeftHeld) {
                SpriteRegion arrow;
                if (this.blink) {
                    arrow = arrowLeftFocus;
                } else {
                    arrow = arrowLeft;
                }

                SpriteUtil.drawRegion(canvas, 6, 74, this.screenHeight() - arrow.height, arrow);
            }
        }

        // blink, frameIndex and flashOn change once per call, so their rhythm follows the draw
        // rate rather than tick.
        this.blink = !this.blink;
        SpriteUtil.setClip(canvas, 0, 8, this.screenWidth(), this.screenHeight());
        this.drawHud(canvas);
        if (++this.frameIndex > 3) {
            this.frameIndex = 0;
        }

        this.flashOn = !this.flashOn;
        if (this.advancedThisTick) {
            this.flickerPhase = !this.flickerPhase;
        }

    }

    /**
     * Tiles step 71 pixels across and 52 down from the opening's centre and bottom and are drawn
     * 20 pixels higher. A tile is skipped when x + 71 is below 0, when x is at or past the right
     * edge, or when y is at or below the bottom.
     */
    private void drawFacadeTile(PaintCanvas canvas, int column, int row, int centerX, int bottom, int height) {
        int x = centerX + 71 * column;
        int y = bottom - height + 52 * row;
        if (x + 71 >= 0 && x < this.screenWidth() && y < this.screenHeight()) {
            canvas.drawImage(10, x, y - 20);
        }

    }

    /**
     * A collision shakes the car by -2 to 2 pixels. steerState 0 to 2 indexes carSprites directly,
     * while 3 and 4 reuse frames 1 and 2 mirrored, so one set of turning frames serves both
     * directions.
     */
    private void drawPlayerCar(PaintCanvas canvas) {
        int shake;
        if (this.collided) {
            shake = -2 + this.randomInt(4);
        } else {
            shake = 0;
        }

        if (this.steerState < 3) {
            SpriteRegion sprite = carSprites[0][this.steerState];
            int x = SpriteUtil.centered(this.screenWidth(), sprite.width) + shake;
            int y = this.screenHeight() - sprite.height;
            SpriteUtil.drawRegion(canvas, carImages[0][this.carType], x, y, sprite);
        } else {
            SpriteRegion sprite = carSprites[0][this.steerState - 2];
            int x = SpriteUtil.centered(this.screenWidth(), sprite.width) + shake;
            int y = this.screenHeight() - sprite.height;
            SpriteUtil.drawRegionMirrored(canvas, carImages[0][this.carType], x, y, sprite);
        }

    }

    /**
     * frameIndex cycles through four poses: region 0, region 1, region 0 flipped, and region 1
     * mirrored. For region 1, the width and height are swapped when placing it.
     */
    private void drawCrashAnim(PaintCanvas canvas) {
        if (this.frameIndex == 0) {
            SpriteRegion sprite = crashSprites[0];
            int x = 64 - sprite.width / 2;
            int y = this.yOffset - sprite.height;
            SpriteUtil.drawRegion(canvas, carImages[0][this.carType], x, y, sprite);
        } else if (this.frameIndex == 1) {
            SpriteRegion sprite = crashSprites[1];
            int x = 64 - sprite.height / 2;
            int y = this.yOffset - sprite.width;
            SpriteUtil.drawRegion(canvas, carImages[0][this.carType], x, y, sprite);
        } else if (this.frameIndex == 2) {
            SpriteRegion sprite = crashSprites[0];
            int x = 64 - sprite.width / 2;
            int y = this.yOffset - sprite.height;
            SpriteUtil.drawRegionFlipped(canvas, carImages[0][this.carType], x, y, sprite);
        } else {
            SpriteRegion sprite = crashSprites[1];
            int x = 64 - sprite.height / 2 + sprite.width / 2;
            int y = this.yOffset - sprite.width;
            SpriteUtil.drawRegionMirrored(canvas, carImages[0][this.carType], x, y, sprite);
        }

    }

    /**
     * Time over has no tick handling beyond counting; a confirm or soft key returns to the main
     * menu.
     */
    private void showTimeOver() {
        this.imageLoader.releaseImages();
        this.screenState = 7;
    }

    /**
     * riseSpeed becomes 10 * (700 + SpriteUtil.random(500)) / 1000, which is 7 plus one for every
     * 100 of the random value. All held controls are cleared, so after the crash the car neither
     * steers nor accelerates until a key is pressed again.
     */
    private void startCrash() {
        this.yOffset = this.screenHeight() - carSprites[0][0].height;
        this.riseSpeed = 10 * (700 + SpriteUtil.random(500)) / 1000;
        if (this.lateralOffset < 0) {
            this.lateralSpeed = 8;
        } else {
            this.lateralSpeed = -8;
        }

        this.steerLeftHeld = false;
        this.steerRightHeld = false;
        this.slowingDown = true;
        this.brakeHeld = false;
        this.throttleHeld = false;
        this.slowingDown = false;
        this.screenState = 15;
    }

    /**
     * riseSpeed drops by 1 per tick, so the car rises and then falls. Starting from 10, the car
     * climbs 9 + 8 + ... + 1 and drops back below its start after about twenty ticks. The heading
     * eases back to the road's by 3 per tick without overshooting it.
     */
    private void updateCrash() {
        --this.riseSpeed;
        if (this.steerPosition - this.roadOffset < 0) {
            this.steerPosition += 3;
            if (this.steerPosition - this.roadOffset > 0) {
                this.steerPosition = this.roadOffset;
            }
        } else if (this.steerPosition - this.roadOffset > 0) {
            this.steerPosition -= 3;
            if (this.steerPosition - this.roadOffset < 0) {
                this.steerPosition = this.roadOffset;
            }
        }

        this.lateralOffset += this.lateralSpeed;
        this.yOffset -= this.riseSpeed;
    }

    public void showLapTimes() {
        this.screenState = 14;
    }

    /**
     * The pause menu always opens with the first item selected.
     */
    public void showPauseMenu() {
        this.pauseCursor = 0;
        this.screenState = 8;
    }

    public void showBestTimes() {
        this.scrollOffset = 0;
        this.screenState = 13;
        if (this.soundOn && this.sound != null) {
            this.sound.stop();
            this.sound.playClick();
        }

    }

    /**
     * Records the calling state so that confirming settings returns to pause when they were opened
     * from there.
     */
    public void showSettings() {
        this.scrollOffset = 0;
        this.returnState = this.screenState;
        this.screenState = 12;
        if (this.soundOn && this.sound != null) {
            this.sound.stop();
            this.sound.playClick();
        }

    }

    public void showInstructions() {
        this.scrollOffset = 0;
        this.screenState = 10;
        if (this.soundOn && this.sound != null) {
            this.sound.stop();
            this.sound.playClick();
        }

    }

    public void showAbout() {
        this.scrollOffset = 0;
        this.screenState = 11;
        if (this.soundOn && this.sound != null) {
            this.sound.stop();
            this.sound.playClick();
        }

    }

    /**
     * Reached from the start screen, most back keys and the end screens; menu music starts only
     * when sound is on.
     */
    public void showMainMenu() {
        this.imageLoader.releaseImages();
        this.screenState = 9;
        if (this.soundOn && this.sound != null) {
            this.sound.playMenuMusic();
        }

    }

    /**
     * stateTicks is not reset here; the logo wait in tick counts from the field's current value, 0
     * on a fresh screen.
     */
    public void showTitle() {
        this.imageLoader.releaseImages();
        this.screenState = 0;
    }

    public void showCarSelect() {
        this.imageLoader.releaseImages();
        this.stateTicks = 0;
        this.screenState = 2;
    }

    /**
     * Resuming from pause or ending a crash keeps the loaded images; any other caller, such as the
     * intro timer, releases them first. No race state is reset, so the race continues where it
     * stopped.
     */
    public void startRace() {
        if (this.screenState != 8 && this.screenState != 15) {
            this.imageLoader.releaseImages();
        }

        if (this.soundOn && this.sound != null) {
        }

        this.screenState = 5;
        this.markerDrawn = true;
    }

    /**
     * Resets stateTicks so the start screen's two-tick wait in tick counts from zero.
     */
    public void showStartScreen() {
        this.stateTicks = 0;
        this.screenState = 1;
    }

    /**
     * The order matters: resetRaceState zeroes roadLength, loadTrack rebuilds it, and
     * spawnOpponents needs it to take positions modulo roadLength.
     */
    public void startTrack() {
        this.imageLoader.releaseImages();
        this.resetRaceState();
        this.loadTrack();
        this.spawnOpponents();
        this.stateTicks = 0;
        this.screenState = 4;
    }

    /**
     * Always reopens with track 0 selected.
     */
    public void showTrackSelect() {
        this.imageLoader.releaseImages();
        this.stateTicks = 0;
        this.trackIndex = 0;
        this.screenState = 3;
        if (this.soundOn && this.sound != null) {
            this.sound.stop();
            this.sound.playClick();
        }

    }

    /**
     * Moves roadIndex from the wrapped 0 to 1 before the finish screen's first frames draw the
     * road.
     */
    public void showRaceComplete() {
        this.imageLoader.releaseImages();
        this.roadIndex = (this.roadIndex + 1) % this.roadLength;
        this.stateTicks = 0;
        this.screenState = 6;
    }

    public void onHide() {
    }

    /**
     * Only the racing and crash states switch to pause; other screens are left unchanged.
     */
    public void pauseIfRacingCheck() {
        if (this.screenState == 5 || this.screenState == 15) {
            this.showPauseMenu();
        }

    }

    public void onDestroy() {
    }
}
