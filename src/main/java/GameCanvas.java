import javax.microedition.media.Manager;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so the class holds one shared game state for the whole program; no
 * instance carries state of its own.
 */
public final class GameCanvas extends GameUtils implements Constants {

    public static boolean bloodEnabled = true;

    public static boolean isPaused;
    static boolean busy;
    private static int restartStep;
    private static boolean levelWon;
    public static boolean hudHidden;
    private static boolean assetsLoaded;
    /**
     * -1 is outside every valid index, so nothing counts as selected until a real index is stored.
     */
    private static int nextLevel = -1;
    private static Image[] hudImages;
    public static Sprite2[] sprites;
    public static Sprite2[] fonts;
    public static Sprite2[] buttonImages;
    private static Sprite2[] tilesets;
    public static Sprite cursor;
    private static Sprite highlight;
    private static String statusText;
    public static Sprite dialogPanel;
    private static boolean startMenuMusic = false;

    private static int labelScrollX;
    private static int levelMusic;
    public static boolean battleStarted;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int shakeDirection;

    public static boolean paused = false;
    private static boolean dialogOpen = false;
    public static int currentLevel = 0;
    public static int mode;
    private static int previousMode;
    private static Sprite background = null;

    private static int viewWidth;
    private static int viewHeight;
    /**
     * Holds four ints; the reference is not final, unlike scratchBounds.
     */
    static int[] cameraBounds = new int[4];

    private static int halfViewWidth;
    private static int halfViewHeight;
    /**
     * Starts at -1, the same out-of-range start as nextLevel.
     */
    public static int currentIndex = -1;
    static boolean levelOptionOn;

    public static Entity camera;
    public static Unit playerActor;
    public static Unit cameraActor;
    public static Unit cameraSubject;
    public static int difficulty = 1;
    private static int bestDifficulty = 0;
    private static int fontSize = 14;
    public static int sideInPlay;
    private static int tickAccumulator;
    public static int actionCount = 0;

    private static int modeFrames = 0;
    public static int selectedOption = 0;
    private static Sprite infoPanel = null;
    public static boolean debugMode = false;

    private static boolean fadeIn;
    private static boolean selectionMoved;
    static boolean active;
    private static int levelListPosition;

    public static int screenFade;

    private static int fadeFramesLeft;
    private static int fadeFrames;
    private static int[] stateBuffer;
    private static boolean finishRequested;
    private static int respawnDelay;
    private static int respawnX;
    private static int respawnY;
    private static int respawnDirection;

    static boolean isInvincible;

    private static Sprite effectSprite;
    static Sprite cursorSprite;
    private static boolean isCheatEnabled;
    static int levelGroup;
    private static String currentPack;
    private static int noticeTimer;
    private static int noticeId;
    private static int lastScreen;
    private static int currentScreen;
    private static int nextScreen;
    private static boolean screenChangePending;
    private static boolean firstFrame;
    public static int frameCount;

    public static int elapsed;
    private static int loadType;
    private static int loadStep;
    private static int loadStepCount;
    private static int nextLoadType;
    private static int loadTargetScreen;
    private static int loadStyle;

    private static boolean loadExitPending;
    private static boolean loadDone;
    private static boolean drawIntro;
    private static boolean drawOverlay;
    private static String loadingTip;
    public static int collisionWidth;
    private static int collisionHeight;
    private static int leftCommand;
    private static int rightCommand;

    private static boolean commandBarFilled;
    private static boolean promptOpen;
    private static boolean promptAnswered;
    private static boolean promptCancelable;
    private static String promptText;
    private static int promptKind;
    private static int promptId;
    private static int promptChoice;
    private static int promptTextHeight;
    private static int promptDefaultChoice;
    private static int[] menuPositions;
    private static int[] menuItems;
    private static int itemIndex;
    private static int listScroll;
    private static int itemCount;
    private static int visibleRows;
    private static int menuPurpose;
    private static int glowLevel;
    private static int[] mainMenuItems;
    private static int[] levelItems;
    private static int levelCount;
    private static int[] pauseMenuItems;
    private static int[] onOffItems;
    private static int[] difficultyItems;
    private static int[] optionsItems;
    /**
     * The final applies only to the array reference; the four ints inside can still be written
     * anywhere in the class. As a blank static final, it must be assigned exactly once, in the
     * static block.
     */
    static final int[] scratchBounds;
    private static int[] deltaBuffer;
    private static byte[] saveBuffer;
    private static boolean forceReturn;
    private static boolean isLoadPending;
    private static ByteReader settingsReader;
    private static int triggerCount;
    private static short[] triggerIds;
    private static byte[] triggerEntryCounts;
    private static int entryCount;
    private static short[] entryStarts;
    private static byte[] scriptData;
    private static boolean[] entryEnabled;
    private static int[] entryTicks;
    private static byte[] entryTypes;
    private static byte[] entryFlags;
    private static int[] entryFiredBlocks;
    private static int[] entryCursors;
    private static int[] entryEnds;
    private static int[] entryVelocityX;
    private static int[] entryVelocityY;
    private static Entity[] entryActors;
    private static Entity[] entryNpcs;
    private static int activeCount;
    private static int activeStart;
    private static boolean triggerSeen;
    private static short[] seenTriggers;
    private static boolean skipScript;
    private static int ambientSoundTimer;
    public static byte[] saveData;
    static boolean airborne;
    private static int[] cameraFrameLimits;
    private static int[] cameraFrameCounts;
    static int cameraMode;
    private static int forcedCameraMode;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraSpeed;
    private static int cameraSpeedX;
    private static int cameraSpeedY;
    private static int facingAnchorX;
    private static int facingAnchorY;
    private static int camTargetX;
    private static int camTargetY;
    private static int leadStepX;
    private static int leadStepY;
    private static int facingRightOffsetX;
    private static int facingLeftOffsetX;
    private static int facingDownOffsetY;
    private static int facingUpOffsetY;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Same rule as scratchBounds: the reference is fixed once in the static block, while the eight
     * flags stay writable.
     */
    static final boolean[] levelHasOption;
    private static String[] levelPacks;
    private static int[] levelTilesetIds;
    private static int[] levelMusicIds;
    private static int[] levelTilesetPalettes;
    private static int firstPixelColor;
    private static int barMax;
    private static int[] comboKeys;
    private static int comboStep;
    private static boolean hitSuccess;
    private static boolean comboMissed;
    private static int comboPhase;
    private static int barValue;
    private static int winTrigger;
    private static int loseTrigger;
    private static Unit attacker;
    static int knockbackX;
    static int knockbackY;
    private static Sprite2 barSprite;
    private static Sprite leftCursor;
    private static Sprite bottomPanel;
    private static int arrowEdgeInset;
    private static int dragPointRadius;
    private static int dragPointX;
    private static int dragPointY;
    private static boolean nearDragPoint;
    private static Sprite arrow;
    private static boolean initialized;
    private static int[] checkpointPos;
    private static int[] checkpointDragPoint;
    private static int checkpointPlayerId;
    private static int checkpointGroup;
    private static boolean[][] checkpointTypeAvailable;
    private static int[][][] checkpointStatsBySide;
    private static int checkpointNotice;
    private static int checkpointActiveUnitId;
    private static int checkpointCounter;
    private static boolean checkpointSupportKind;
    private static boolean checkpointLevelOption;
    private static boolean checkpointInvincible;
    private static int checkpointFadeMode;
    private static int checkpointFadeLevel;
    private static byte[] checkpointRecords;
    private static Sprite continueArrow;
    private static Sprite2 contentFont;
    private static Sprite2 dialogTitleFont;
    private static int titlePalette;
    private static int fadeStep;
    private static int backgroundColor;
    private static int dialogFlags;
    private static int dialogChoice;
    private static int dialogType;
    private static String contentText;
    private static String titleText;
    private static int dialogX;
    private static int dialogY;
    private static int dialogBoxWidth;
    private static int contentTextHeight;
    private static int titleHeight;
    private static int dialogBoxHeight;
    private static int dialogAnchor;
    private static short[] contentLines;
    private static short[] titleLines;
    private static int contentLineHeight;
    private static Sprite iconSprite;
    private static int iconOnRight;
    private static int iconOffsetX;
    private static int textIndent;
    private static int textWrapWidth;
    private static int textAnchor;
    private static int dialogCloseKey;
    private static int dialogCloseTimer;
    private static boolean dialogAltKeyOn;
    private static boolean typewriterOn;
    private static int typewriterTicks;
    private static int typewriterSpeed;
    private static int revealedChars;
    private static int dialogGrowAxis;
    private static int dialogShownHeight;
    private static int dialogHeightStep;
    private static int dialogShownWidth;
    private static int dialogWidthStep;
    private static int[][] imageCache;
    private static Image[] cacheImages;
    private static int cacheIndex;
    private static boolean soundSetting;
    private static String[] mimeTypes;
    private static byte[] soundMagic;
    private static byte[] soundPriorities;
    private static Player[] soundPlayers;
    private static Player[] channelPlayers;
    private static int[] channelSounds;
    private static int[] channelLoops;
    private static int[] savedSounds;
    private static int[] savedSoundLoops;
    private static int soundQueueDelay;
    private static int soundQueueSlot;
    private static int[] soundFormats;
    private static boolean hasItemB;
    private static boolean cancelRequested;
    private static String pendingText;
    private static char[] punctuationChars;
    private static int[] resultLabels;
    private static int[][] resultRows;
    private static int finishedLevel;

    static int clearCount;
    private static long elapsedMillis;
    static int hitsTaken;
    private static int bonus;

    private static int[] savedStats;
    public static boolean cheatInvincible;
    public static boolean cheatInvisible;
    public static boolean cheatGhostMode;
    private static boolean cheatShowPhyMap;
    private static boolean cheatShowCollMap;

    private static boolean cheatShowDinoCollMap;

    private static boolean cheatShowActorInfo;
    private static boolean cheatGameOver;
    private static boolean cheatGameWin;
    private static boolean showFps;
    private static boolean showTimeExpense;

    private static boolean cheatEnabled;
    private static int[][] cheatKeys;
    private static int[] cheatCodes;

    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int cheatIndexSelected;

    private static String[] profileLabels;

    private static long[] frameTimes;
    private static long[] peakTimes;
    private static long frameStart;
    private static long profilerFrames;
    private static boolean isProfilingOn;

    private static int[][] helpPages;
    private static int[] attackPercents;
    private static int[] supportPercents;
    private static int[] difficultyValues;
    private static int[][] dropChances;
    static String lastMessage;

    private static short[] textLines;
    private static int scrollLineHeight;
    private static int scrollTextY;
    private static int scrollSpeed;
    private static boolean aboutInSequence;
    private static int[][] objectives;
    private static int[][] checkpointObjectives;
    private static int defaultTint;
    private static int[] initialLevels;

    /** Shared A* work buffer of Unit's path search; Unit splits it in four equal parts. */
    static int[] intBuffer = new int[4000];
    /** Scratch rectangle (x0, y0, x1, y1) that Transition.paintTiles fills from a frame's bounds. */
    static int[] rectBuffer = new int[4];
    /** Menu opened by script command 114 (-1 none); the curtain slide waits while one is open. */
    static int activeMenu = -1;
    static boolean overlayShown;
    /** Frames left before the command of triggerDelayedEvent runs (0 none), and its cmd, x, a, h, w. */
    private static int delayedTimer;
    private static int[] delayedEvent = new int[5];
    /** Unit id whose behaviour ticks count down trackedCount (Unit kind 5), and the ticks left. */
    static int trackedId = -1;
    static int trackedCount;

    static {
        // Java runs the field initializers above and this block in textual order at class load.
        // Any value read from Config or GameUtils is therefore captured once, and later
        // changes to those values do not reach the arrays sized or filled here.
        int[] emptySlots = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        fadeIn = false;
        selectionMoved = false;
        screenFade = -1;
        fadeFramesLeft = 0;
        fadeFrames = 0;
        int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
        stateBuffer = null;
        leftCommand = -1;
        rightCommand = -1;
        commandBarFilled = false;
        promptOpen = false;
        promptAnswered = false;
        menuPositions = new int[8];
        menuItems = new int[20];
        glowLevel = 9999;
        mainMenuItems = new int[]{55, 165, 27, 26, 29, 33, 34, 36, 39};
        // levelItems is assigned inside the expression, so levelCount always matches its length: 8
        // here. Adding an entry to the list updates the count.
        levelCount = (levelItems = new int[]{152, 154, 155, 156, 157, 158, 159, 160}).length;
        pauseMenuItems = new int[]{56, 140, 10, 34, 57, 25, 39};
        onOffItems = new int[]{15, 16};
        difficultyItems = new int[]{42, 43, 44};
        int[] keyPair = {6, 7};
        optionsItems = new int[]{10, 41, 48};
        scratchBounds = new int[4];
        deltaBuffer = new int[2];
        int[] lineColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
        seenTriggers = new short[128];
        saveData = null;
        // Two entries are a quarter tile and one is a full tile. With a tileSize of 16 this gives
        // {4, 4, 16}.
        cameraFrameLimits = new int[]{Config.tileSize >> 2, Config.tileSize >> 2, 1 * Config.tileSize};
        cameraFrameCounts = new int[3];
        cameraMode = 0;
        forcedCameraMode = -1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        cameraSpeed = 0;
        facingAnchorX = 0;
        facingAnchorY = 0;
        camTargetX = 0;
        camTargetY = 0;
        leadStepX = 0;
        leadStepY = 0;
        // Math.abs on a positive literal and the factor 1 leave the argument as written, so only
        // GameUtils.toFixed shapes these four values and the two set later.
        facingRightOffsetX = 1 * GameUtils.toFixed(Math.abs(110));
        facingLeftOffsetX = 1 * GameUtils.toFixed(Math.abs(130));
        facingDownOffsetY = 1 * GameUtils.toFixed(Math.abs(145));
        facingUpOffsetY = 1 * GameUtils.toFixed(Math.abs(175));
        levelHasOption = new boolean[]{false, false, false, true, false, false, false, false};
        boolean[] altModFlags = {false, false, false, false, false, false, true, false};
        boolean[] firstModFlags = {true, false, false, false, false, false, false, false};
        // Eight entries, the same count as levelTilesetIds, levelMusicIds, levelTilesetPalettes and levelHasOption.
        levelPacks = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18"};
        levelTilesetIds = new int[]{0, 0, 0, 2, 1, 2, 1, 0};
        levelMusicIds = new int[]{3, 2, 4, 0, 2, 0, 4, 3};
        levelTilesetPalettes = new int[]{1, 2, 2, 1, 1, 1, 1, 1};
        // Three tiles wide. With a tileSize of 16 this is 48.
        barMax = Config.tileSize * 3;
        winTrigger = -1;
        loseTrigger = -1;
        arrowEdgeInset = 1 * GameUtils.toFixed(Math.abs(40));
        dragPointRadius = 1 * GameUtils.toFixed(Math.abs(50));
        dragPointX = -1;
        dragPointY = -1;
        arrow = null;
        initialized = false;
        checkpointPos = new int[2];
        checkpointDragPoint = new int[2];
        checkpointPlayerId = -1;
        checkpointTypeAvailable = new boolean[2][12];
        // The first two dimensions match checkpointTypeAvailable, giving eight ints per flag cell. That is 2 × 12
        // × 8 = 192 ints allocated up front.
        checkpointStatsBySide = new int[2][12][8];
        // Fixed capacity of 8000 bytes, allocated once at class load and never resized in this
        // block.
        checkpointRecords = new byte[8000];
        backgroundColor = -16777216;
        dialogFlags = 65544;
        dialogType = -1;
        // Both arrays take their length from Config.mapSize at class load and share it with
        // each other.
        contentLines = new short[Config.mapSize];
        titleLines = new short[Config.mapSize];
        typewriterOn = true;
        cacheIndex = -1;
        mimeTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr", "audio/x-mpeg"};
        // Java bytes are signed, so -1 stores the bit pattern 0xFF.
        soundMagic = new byte[]{82, 77, 35, -1};
        // soundPlayers and soundFormats are both 35 long; keep the two lengths in step if either
        // changes.
        soundPlayers = new Player[35];
        // Only one slot each for channelPlayers, channelSounds and channelLoops, while volumes and
        // loops get two.
        channelPlayers = new Player[1];
        channelSounds = new int[1];
        channelLoops = new int[1];
        savedSounds = new int[2];
        savedSoundLoops = new int[2];
        // -1 lies outside every array index, so neither slot points at a player until one is
        // assigned.
        soundQueueDelay = -1;
        soundQueueSlot = -1;
        soundFormats = new int[35];
        hasItemB = true;
        punctuationChars = new char[]{'.', '!', '?', ',', ':'};
        resultLabels = new int[]{144, 145, 147, 146, 148, 149};
        savedStats = new int[2];
        cheatEnabled = false;
        // cheatKeys is assigned inside the expression, so cheatCodes gets one entry per key
        // sequence: one sequence of five keys here.
        cheatCodes = new int[(cheatKeys = new int[][]{{16, 7, 15, 13, 9}}).length];
        // cheatStates gets one entry per name, twelve in all. Adding a name grows the state array
        // with it.
        cheatStates = new int[(cheatNames = new String[]{"Invisible", "Invincible", "Ghost Mode", "Show Phy Map", "Show Coll Map",
                "Show Dino Coll Map", "Show Actor Info", "Game Over", "Game Win", "DrawFPS", "Time Expense",
                "Time Reset"}).length];
        // Selection starts at the first cheat name.
        cheatIndexSelected = 0;
        profileLabels = new String[]{"P_BG: ", "P_OBJECTS: ", "P_SFX: ", "P_OTHER: ", "U_CAMERA: ", "U_AI: ", "U_LIST: ",
                "U_SOUND: "};
        // frameTimes and peakTimes each hold eight entries, one per profileLabels entry. Keep the
        // three lengths equal.
        frameTimes = new long[8];
        peakTimes = new long[8];
        helpPages = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}};
        defaultTint = 1;
        initialLevels = new int[]{150, 300};
    }

    /**
     * Only nextScreen receives the screen here, so the static
     * field mode keeps whatever it held before. screenChangePending is set to true on every call, whatever the
     * screen.
     */
    private static void changeScreen(int screen) {
        nextScreen = screen;
        screenChangePending = true;
        // Only screen 6 touches startMenuMusic and busy; every other screen leaves both flags as they were,
        // so nothing here clears a splash state set by an earlier call.
        if (screen == 6) {
            GameCanvas.startMenuMusic = true;
            GameCanvas.busy = true;
        }
        // This runs after the flags are written, so anything it reads from this class already sees
        // the new nextScreen, screenChangePending and splash values.
        GameUtils.refresh();
    }


    // Runs the current screen: phase 0 enters it, 1 updates, 2 paints, 3 leaves it.
    private void updateScreen(int screenPhase) {
        // Each screen handles the same four phases. changeScreen switches screens, and lastScreen and
        // nextScreen tell a screen where it came from or is going.
        switch (currentScreen) {
            case 1:
                if (screenPhase == 0) {
                    loadSettings();
                    GameUtils.openResource("/1", 0, 1);
                    Sprite2.allocateSlots(2);
                    for (int slot = 0; slot < 2; slot++) {
                        Sprite2.setSlot(slot, initialLevels[slot]);
                    }
                    GameUtils.setEncoding("UTF-8");
                    hudImages = new Image[4];
                    sprites = new Sprite2[20];
                    fonts = new Sprite2[2];
                    isPaused = false;
                    // Blood is on only when the HAS-BLOOD application property is exactly "1". If
                    // the property is absent, getAppProperty returns null and the comparison is
                    // false.
                    bloodEnabled = "1".equals(GameUtils.midlet.getAppProperty("HAS-BLOOD"));
                }
                if (screenPhase == 1) {
                    changeScreen(2);
                    return;
                }
                return;
            case 2:
                if (screenPhase == 0) {
                    openPack("/4");
                    sprites[0] = loadSprite(0, true);
                    sprites[19] = loadSprite(19, true);
                    currentPack = null;
                    GameUtils.closeResource();
                    try {
                        GameUtils.loadStrings("/2", 1, 0);
                    } catch (Exception ignored) {
                    }
                    openPack("/3");
                    loadFonts();
                    closePack();
                    background = new Sprite(sprites[0], 0, 0);
                    background.setAnimation(0, -1);
                    background.moveTo(88, 104);
                    menuPurpose = 0;
                    elapsed = 0;
                }
                // After 6350 ms of logos, start-up assets are loaded in style 0 and the title
                // screen (3) follows.
                if (screenPhase == 1 && elapsed > 6350) {
                    loadTargetScreen = 3;
                    loadStyle = 0;
                    nextLoadType = 0;
                    changeScreen(4);
                }
                if (screenPhase == 2) {
                    // the second logo replaces the first after 3250 ms
                    if (elapsed < 3250) {
                        GameUtils.setColor(0);
                        GameUtils.fillRect(0, 0, 176, 208);
                        background.update(GameUtils.frameDelta);
                        background.draw();
                    } else if (elapsed >= 3250) {
                        GameUtils.setColor(-16777216);
                        GameUtils.fillRect(0, 0, 176, 208);
                        // menuPurpose 66 marks that the second logo sprite has already been built, so
                        // it is created once rather than every frame.
                        if (menuPurpose != 66) {
                            menuPurpose = 66;
                            background = new Sprite(sprites[19], 0, 0);
                            background.setAnimation(0, -1);
                            background.moveTo(88, 104);
                        }
                        background.update(GameUtils.frameDelta);
                        background.draw();
                    }
                }
                if (screenPhase == 3) {
                    background = null;
                    clearSprite(0);
                    clearSprite(19);
                    return;
                }
                return;
            case 3:
                if (screenPhase == 0) {
                    setCommands(-1, -1, false);
                    if (lastScreen == 4 || lastScreen == 16) {
                        showPrompt(9, 0, false);
                    }
                }
                if (screenPhase == 1) {
                    if (promptAnswered) {
                        promptAnswered = false;
                        if (promptId == 9) {
                            // Prompt 9 sets sound from the answer, where a result of 1 means yes.
                            setSoundEnabled(promptChoice == 1);
                            if (soundSetting) {
                                playSoundOptional(5, true);
                            }
                        }
                    } else if (isDirectionKeyPressed(4)) {
                        menuPositions[0] = 0;
                        changeScreen(6);
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        drawPressKeyPrompt(173);
                    }
                }
                return;
            case 4:
                if (screenPhase == 0) {
                    if (lastScreen == 6 || lastScreen == 7 || lastScreen == 14) {
                        sprites[17] = null;
                    }
                    // nextLevel -1 means no pending level choice. It is applied once and then
                    // cleared.
                    if (nextLevel != -1) {
                        setLevel(nextLevel);
                        nextLevel = -1;
                    }
                    setCommands(-1, -1, false);
                    int type = nextLoadType;
                    loadDone = false;
                    loadExitPending = true;
                    loadStep = 0;
                    loadType = type;
                    // Frames per load type: 27 for the start-up load, 56 for a stage, and 5 for
                    // unloading. busy records whether the following screens are the front-end
                    // menus. The help screen reads it to choose between title and level painting
                    // and between returning to 6 or 10.
                    switch (type) {
                        case 0:
                            loadStepCount = 27;
                            busy = true;
                            break;

                        case 1:
                            Unit.counter3 = 0;
                            loadStepCount = 56;
                            busy = false;
                            break;

                        case 2:
                            loadStepCount = 5;
                            busy = loadTargetScreen == 7 || loadTargetScreen == 6;
                            break;

                        default:
                            break;
                    }
                    drawIntro = true;
                    drawOverlay = true;
                    saveSettings();
                    stopSoundIfOn(0);
                    loadSprites();
                    openPack("/4");
                    sprites[3] = loadSprite(3, true);
                    infoPanel = new Sprite(sprites[3], 0, 0);
                    infoPanel.setAnimation(0, -1);
                    closePack();
                    if (loadStyle == 0) {
                        ensureTitleSprite();
                    } else if (loadStyle == 1) {
                        int tip = GameUtils.randomInt(113, 118);
                        loadingTip = fonts[1].wrapText(getText(tip), 156);
                    } else if (loadStyle == 3) {
                        int tip = GameUtils.randomInt(113, 118);
                        loadingTip = fonts[1].wrapText(getText(tip), 156);
                    }
                }
                // Leaving the loading screen presets the next load to style 3 and type 4. Music
                // stops here unless gameplay (17) comes next.
                if (screenPhase == 3) {
                    loadStyle = 3;
                    nextLoadType = 4;
                    if (nextScreen != 17 && GameUtils.isMusicPlaying()) {
                        GameUtils.stopMusic();
                        GameUtils.releaseMusic();
                    }
                    infoPanel = null;
                    clearSprite(3);
                }
                if (screenPhase == 1) {
                    // one loading step per frame
                    if (loadType == 0) {
                        switch (loadStep) {
                            case 1:
                                openPack("/3");
                                break;
                            case 2:
                                loadFonts();
                                break;
                            case 3:
                                closePack();
                                break;
                            case 4:
                                GameUtils.openResource("/19");
                                for (int sound = 0; sound < 35; sound++) {
                                    loadSound(sound);
                                }
                                soundPriorities = GameUtils.readAsset(36);
                                GameUtils.closeResource();
                                break;
                            case 5:
                                ensureTitleSprite();
                                break;
                            case 6: {
                                int taskText;
                                // Task count 0, 1 or 2 picks text 29, 30 or 31. Any other count
                                // gives -1 and skips the text cache and the HUD image.
                                switch (Effects.getTaskCount()) {
                                    case 0:
                                        taskText = 29;
                                        break;
                                    case 1:
                                        taskText = 30;
                                        break;
                                    case 2:
                                        taskText = 31;
                                        break;
                                    default:
                                        taskText = -1;
                                        break;
                                }
                                if (taskText > 0) {
                                    openPack("/5");
                                    fonts[0].measureText(getText(taskText).toUpperCase());
                                    // Displays wider than 155 pixels load image resource 2,
                                    // narrower ones resource 1.
                                    byte[] imageBytes = GameUtils.readAsset((Sprite2.measuredWidth > 155) ? 2 : 1);
                                    hudImages[1] = Image.createImage(imageBytes, 0, imageBytes.length);
                                    closePack();
                                }
                                break;
                            }
                            case 7:
                                openPack("/4");
                                break;
                            case 8:
                                sprites[2] = loadSprite(2, false);
                                break;
                            case 9:
                                sprites[12] = loadSprite(12, false);
                                break;
                            case 10:
                                sprites[4] = loadSprite(4, false);
                                break;
                            case 11:
                                sprites[15] = loadSprite(15, false);
                                applyEffect(sprites[15], 0, 1, -1, -1);
                                break;
                            case 12:
                                sprites[6] = loadSprite(6, true);
                                break;
                            case 13:
                                sprites[16] = loadSprite(16, false);
                                applyEffect(sprites[16], 1, 1, -1, -1);
                                applyAllFrames(sprites[16]);
                                effectSprite = new Sprite(sprites[16], 0, 0);
                                Unit.initTimer();
                                break;
                            case 16:
                                sprites[9] = loadSprite(9, true);
                                break;
                            case 17:
                                sprites[10] = loadSprite(10, true);
                                break;
                            case 20:
                                closePack();
                                break;
                            case 21:
                                ensureCoreAssets();
                                break;
                            case 22:
                                highlight = new Sprite(sprites[16], 0, 0);
                                highlight.setAnimation(1, 1);
                                // Step 22 jumps to 23, and the increment below then makes it 24,
                                // so step 23 never runs.
                                loadStep = 23;
                                break;
                            case 26:
                                // Entries 20 to 23 are not set here and keep Java's default of 0.
                                stateBuffer = new int[24];
                                stateBuffer[0] = 0;
                                stateBuffer[1] = 21;
                                stateBuffer[2] = 32;
                                stateBuffer[3] = 23;
                                stateBuffer[4] = 24;
                                stateBuffer[5] = 25;
                                stateBuffer[6] = 0;
                                stateBuffer[7] = 0;
                                stateBuffer[8] = 21;
                                stateBuffer[9] = 0;
                                stateBuffer[10] = 23;
                                stateBuffer[11] = 25;
                                stateBuffer[12] = 24;
                                stateBuffer[13] = 0;
                                stateBuffer[14] = 32;
                                stateBuffer[15] = 0;
                                stateBuffer[16] = 0;
                                stateBuffer[17] = 0;
                                stateBuffer[18] = 25;
                                stateBuffer[19] = 26;
                                break;
                            default:
                                break;
                        }
                    } else if (loadType == 1) {
                        loadStage(loadStep);
                    } else if (loadType == 2 || loadType == 3) {
                        // Types 2 and 3 unload the level over five frames. Title assets, menu
                        // music and core assets come back only when the target is screen 6, 7 or
                        // 27.
                        int step = loadStep;
                        boolean reloadMenu = loadTargetScreen == 6 || loadTargetScreen == 7;
                        if (loadTargetScreen == 27) {
                            reloadMenu = true;
                        }
                        switch (step) {
                            case 0:
                                attackPercents = null;
                                supportPercents = null;
                                difficultyValues = null;
                                dropChances = null;
                                releaseState();
                                break;
                            case 1:
                                releaseLayers();
                                break;
                            case 2:
                                releaseSprites();
                                if (reloadMenu) {
                                    ensureTitleSprite();
                                }
                                break;
                            case 3:
                                if (reloadMenu) {
                                    startMenuMusic = true;
                                    isPaused = false;
                                }
                                break;
                            case 4:
                                if (reloadMenu) {
                                    ensureCoreAssets();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // loadStep advances once per frame until it reaches loadStepCount. loadDone then
                    // latches, so a resumed game restores its state and builds the collision map
                    // exactly once, after the last stage step. For type 0, step 26 is the last to
                    // run: it is followed by 27, which equals loadStepCount.
                    if (!loadDone && ++loadStep >= loadStepCount) {
                        loadDone = true;
                        if (loadType == 1 && initialized) {
                            restoreState();
                            buildCollisionMap();
                        }
                        System.gc();
                    }
                    if (loadDone) {
                        // Style 0 moves on as soon as loading ends. Other styles wait for key 11
                        // or 5, and keys are cleared every frame so an earlier press cannot skip
                        // the wait.
                        if (loadExitPending && loadDone && (loadStyle == 0 || GameUtils.isKeyDown(11) || GameUtils.isKeyDown(5))) {
                            changeScreen(loadTargetScreen);
                            loadExitPending = false;
                            loadTargetScreen = -1;
                            GameUtils.clearKeys();
                        } else {
                            GameUtils.clearKeys();
                        }
                    }
                }
                if (screenPhase == 2 && drawIntro) {
                    GameUtils.setClip(0, 0, 176, 208);
                    if (loadStyle == 0) {
                        paintTitle(GameUtils.screenGraphics);
                    } else {
                        if (drawOverlay) {
                            GameUtils.setColor(3104555);
                            GameUtils.fillRect(0, 0, 176, 208);
                        }
                        sprites[3].draw(GameUtils.screenGraphics, 14, 88, 138, 0, 0, 0);
                        infoPanel.moveTo(88, 4);
                        infoPanel.update(GameUtils.frameDelta);
                        infoPanel.draw();
                        drawPanel(GameUtils.screenGraphics, 0, 69, 176, 69, 0, -1811939328);
                        drawText(1, 0, loadingTip, 88, 104, 3);
                        if (loadDone) {
                            drawPressKeyPrompt(188);
                        }
                    }
                    if (!drawIntro || loadDone) {
                        return;
                    }
                    if (loadStyle != 0) {
                        // progress bar revealed by clipping the full bar frame
                        sprites[3].draw(GameUtils.screenGraphics, 1, 88, 188, 0, 0, 0);
                        // Shift binds looser than minus, so the bar's left edge is (176 - w) >> 1.
                        // The clip then extends w * loadStep / loadStepCount past that edge. With w
                        // 120 and step 28 of 56, the edge is 28 and the clip width is 28 + 60 =
                        // 88, revealing half of the full bar frame.
                        GameUtils.setClip(0, 0, (176 - sprites[3].getFrameWidth(1) >> 1) + sprites[3].getFrameWidth(1) * loadStep / loadStepCount, 208);
                        sprites[3].draw(GameUtils.screenGraphics, 2, 88, 188, 0, 0, 0);
                        GameUtils.setClip(0, 0, 176, 208);
                        return;
                    }
                    GameUtils.setColor(16777215);
                    GameUtils.drawRect(44, 188, 88, 5);
                    // The bar grows in proportion to progress: step 13 of 27 gives 88 * 13 / 27 =
                    // 42 pixels. The cap keeps it inside the 88-pixel outline.
                    int barWidth = 88 * loadStep / loadStepCount;
                    if (barWidth > 88) {
                        barWidth = 88;
                    }
                    GameUtils.setColor(16711680);
                    GameUtils.fillRect(45, 189, barWidth - 2, 4);
                    return;
                }
                return;
            case 6:
                if (screenPhase == 0) {
                    initialized = false;
                    setCommands(0, -1, false);
                    setItems(0, mainMenuItems, 7);
                    labelScrollX = 0;
                    // Item 55 is removed when no level is current, otherwise item 165, so the menu
                    // shows only one of the two.
                    removeItem(currentIndex < 0 ? 55 : 165, true);
                    // The task count swaps item 29 for 30 or 31, and a count of -1 removes it.
                    switch (Effects.getTaskCount()) {
                        case 0:
                            break;
                        case 1:
                            replaceItem(29, 30);
                            break;
                        case 2:
                            replaceItem(29, 31);
                            break;
                        case -1:
                            removeItem(29, true);
                            break;
                    }
                    startMenuMusic = true;
                    // Returning from help (13) or about (19) does not restart the menu music.
                    switch (lastScreen) {
                        case 13:
                        case 19:
                            startMenuMusic = false;
                            break;
                    }
                    if (startMenuMusic) {
                        playSoundOptional(5, true);
                        startMenuMusic = false;
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 3) {
                    menuPositions[0] = itemIndex;
                }
                if (screenPhase == 1) {
                    if (!promptAnswered) {
                        // cheat sequences: each advances on its next key and restarts on any other key
                        int completed = -1;
                        for (int seq = 0; seq < cheatKeys.length; seq++) {
                            if (GameUtils.isKeyDown(cheatKeys[seq][cheatCodes[seq]])) {
                                cheatCodes[seq] = cheatCodes[seq] + 1;
                                if (cheatCodes[seq] >= cheatKeys[seq].length) {
                                    completed = seq;
                                    cheatCodes[seq] = 0;
                                }
                            } else if (GameUtils.pressedKey() != -1) {
                                cheatCodes[seq] = 0;
                            }
                        }
                        switch (completed) {
                            case 0:
                                // Sequence 0 toggles cheats. Turning them on also sets saveBuffer[8]
                                // to levelCount, so the level screen (7) removes no entries and
                                // every level is listed.
                                cheatEnabled = !cheatEnabled;
                                if (cheatEnabled) {
                                    storeCheats();
                                    saveBuffer[8] = (byte) levelCount;
                                }
                                break;
                        }
                        moveSelection();
                        if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                            playSound(22);
                            // The 0xfffffff mask keeps the low 28 bits, dropping the
                            // Integer.MIN_VALUE flag that removal sets on an entry, so the switch
                            // sees the plain item id.
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 26:
                                    // difficulty -1 means none has been chosen, so the difficulty
                                    // screen (menuPurpose 1) comes first and then leads on to the
                                    // level list.
                                    if (difficulty == -1) {
                                        menuPositions[6] = 1;
                                        menuPurpose = 1;
                                        changeScreen(14);
                                    } else {
                                        menuPositions[5] = 0;
                                        changeScreen(7);
                                    }
                                    break;
                                case 27:
                                    // With a level in progress, a new game asks prompt 23 first.
                                    // Confirming it resets the settings before the difficulty
                                    // screen.
                                    if (currentIndex != -1) {
                                        showPrompt(23, 0, true);
                                    } else {
                                        menuPositions[6] = 1;
                                        menuPurpose = 0;
                                        changeScreen(14);
                                    }
                                    break;
                                case 29:
                                case 30:
                                case 31:
                                case 168:
                                    changeScreen(27);
                                    break;
                                case 33:
                                    menuPositions[1] = 0;
                                    changeScreen(8);
                                    break;
                                case 34:
                                    changeScreen(13);
                                    break;
                                case 36:
                                    changeScreen(19);
                                    break;
                                case 39:
                                    showPrompt(20, 0, true);
                                    break;
                                case 55:
                                    setLevel(currentIndex);
                                    reloadLevel();
                                    break;
                                case 165:
                                    difficulty = 1;
                                    forceReturn = true;
                                    startNewGame();
                                    break;
                            }
                        }
                    } else {
                        promptAnswered = false;
                        if (promptChoice == 1) {
                            switch (promptId) {
                                case 20:
                                    GameUtils.quit();
                                    break;
                                case 23:
                                    resetSettings(false);
                                    menuPositions[6] = 1;
                                    menuPurpose = 0;
                                    changeScreen(14);
                                    break;
                            }
                        }
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.screenGraphics, getText(24), 88, 43, 3);
                        sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
                        paintList(GameUtils.screenGraphics, 132);
                    }
                }
                return;
            case 7:
                if (screenPhase == 0) {
                    setCommands(0, 2, false);
                    glowLevel = -999;
                    // Entering the level list turns an unset difficulty (-1) into 0.
                    if (difficulty == -1) {
                        difficulty++;
                    }
                    levelListPosition = menuPositions[5];
                    itemCount = levelCount;
                    setItems(5, levelItems, 7);
                    // remove the entries from the stored limit onwards
                    for (int entry = saveBuffer[8]; entry < levelCount; entry++) {
                        byte removeIndex = saveBuffer[8];
                        boolean shifting = false;
                        for (int j = 0; j < itemCount; j++) {
                            if (j == removeIndex) {
                                menuItems[j] = menuItems[j] | Integer.MIN_VALUE;
                                shifting = true;
                            }
                            if (shifting) {
                                menuItems[j] = menuItems[j + 1];
                            }
                        }
                        if (shifting) {
                            itemCount--;
                            if (itemIndex > itemCount) {
                                itemIndex = 0;
                            }
                            if (itemIndex > visibleRows - 1) {
                                listScroll = itemIndex - (visibleRows - 1);
                            }
                        }
                    }
                }
                if (screenPhase == 3) {
                    menuPositions[5] = levelListPosition;
                }
                if (screenPhase == 1) {
                    int previous = levelListPosition;
                    moveSelection();
                    if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                        playSound(22);
                        setLevel(itemIndex);
                        nextLevel = -1;
                        saveSettings();
                        initialized = false;
                        loadStyle = 1;
                        loadTargetScreen = 17;
                        nextLoadType = 1;
                        changeScreen(4);
                    } else if (isDirectionKeyPressed(6)) {
                        playSound(22);
                        changeScreen(lastScreen);
                    }
                    if (previous != levelListPosition) {
                        setCommands(0, 2, false);
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameUtils.screenGraphics, getText(26), 88, 43, 3);
                    paintList(GameUtils.screenGraphics, 132);
                    GameUtils.setClip(0, 0, 176, 208);
                    // The glow runs 0,1,2,3,2,1 over 12 frames, each value held for two frames.
                    // frameCount % 12 >> 1 gives 0 to 5, and values above 2 fold back as 6 - glow.
                    int glow = frameCount % 12 >> 1;
                    if (glow > 2) {
                        glow = 6 - glow;
                    }
                    if (glowLevel == -999) {
                        glowLevel = glow;
                    }
                    glowLevel = glow;
                }
                return;
            case 8:
                if (screenPhase == 0) {
                    setItems(1, optionsItems, 7);
                    setCommands(0, 2, false);
                    if (currentIndex == -1) {
                        removeItem(48, false);
                    }
                }
                if (screenPhase == 3) {
                    menuPositions[1] = itemIndex;
                }
                if (screenPhase == 1) {
                    if (promptAnswered) {
                        promptAnswered = false;
                        if (promptId == 51 && promptChoice == 1) {
                            resetSettings(true);
                            removeItem(48, false);
                            itemIndex = 0;
                            listScroll = 0;
                            showMessage(getText(52));
                        } else if (promptId == 52) {
                            changeScreen(3);
                        }
                    } else {
                        moveSelection();
                        if (!isDirectionKeyPressed(5) && !isDirectionKeyPressed(4)) {
                            if (isDirectionKeyPressed(6)) {
                                playSound(22);
                                changeScreen(6);
                            }
                        } else {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 10:
                                    // Position 0 of the on/off list means on and 1 means off.
                                    menuPositions[2] = soundSetting ? 0 : 1;
                                    menuPurpose = 1;
                                    changeScreen(9);
                                    break;
                                case 41:
                                    menuPositions[6] = difficulty - 1;
                                    menuPurpose = 2;
                                    changeScreen(14);
                                    break;
                                case 48:
                                    showPrompt(51, 0, true);
                                    break;
                            }
                        }
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.screenGraphics, getText(33), 88, 43, 3);
                        sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
                        paintList(GameUtils.screenGraphics, 132);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (screenPhase == 0) {
                    setItems(2, onOffItems, 7);
                    setCommands(0, 2, false);
                }
                if (screenPhase == 1) {
                    if (lastScreen == 10) {
                        Sprite.drawLayer(0);
                    }
                    moveSelection();
                    if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                        // Item 15 is the "on" entry.
                        boolean onChosen = (menuItems[itemIndex] & 0xfffffff) == 15;
                        switch (menuPurpose) {
                            case 1:
                                setSoundEnabled(onChosen);
                                if (soundSetting) {
                                    playSoundOptional(5, true);
                                    break;
                                }
                                break;
                        }
                        playSound(22);
                        changeScreen(8);
                    } else if (isDirectionKeyPressed(6)) {
                        playSound(22);
                        changeScreen(8);
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    fonts[0].setPalette(0);
                    switch (menuPurpose) {
                        case 1:
                            fonts[0].drawString(GameUtils.screenGraphics, getText(10), 88, 43, 3);
                            break;
                    }
                    sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
                    paintList(GameUtils.screenGraphics, 132);
                    return;
                }
                return;
            case 10:
                if (screenPhase == 0) {
                    itemIndex = 0;
                    setItems(3, pauseMenuItems, 8);
                    setCommands(0, 2, false);
                    // The entry with id 140 is removed when no objectives row has a non-zero
                    // second value.
                    boolean noSlots = true;
                    for (int row = 0; row < objectives.length; row++) {
                        if (objectives[row][1] != 0) {
                            noSlots = false;
                            break;
                        }
                    }
                    if (noSlots) {
                        removeItem(140, true);
                    }
                    resetMenu();
                    saveSoundState(1);
                }
                if (screenPhase == 3) {
                    menuPositions[3] = itemIndex;
                    // Returning from pause into gameplay with music on restarts the track of the
                    // current level from levelMusicIds.
                    if (soundSetting && nextScreen == 17) {
                        levelMusic = levelMusicIds[currentIndex];
                        playSoundOptional(levelMusic, true);
                    }
                }
                if (screenPhase == 1) {
                    Sprite.drawLayer(0);
                    if (promptAnswered) {
                        promptAnswered = false;
                        if (promptChoice == 1) {
                            switch (promptId) {
                                case 20:
                                    GameUtils.quit();
                                    return;
                                case 58:
                                    menuPositions[0] = 0;
                                    loadStyle = 3;
                                    nextLoadType = 2;
                                    loadTargetScreen = 6;
                                    changeScreen(4);
                                    return;
                                case 162:
                                    initialized = false;
                                    clearSavedSound(false);
                                    restartLevel();
                                    changeScreen(17);
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        moveSelection();
                        if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 10:
                                    menuPositions[1] = 0;
                                    menuPositions[2] = soundSetting ? 0 : 1;
                                    menuPurpose = 1;
                                    changeScreen(12);
                                    break;
                                case 25:
                                    showPrompt(58, 0, true);
                                    break;
                                case 34:
                                    changeScreen(13);
                                    break;
                                case 39:
                                    showPrompt(20, 0, true);
                                    break;
                                case 56:
                                    // Resuming clears entries 5 and 6 of the player's anchor and
                                    // goalCosts, but only when the player and its anchor exist.
                                    if (!(playerActor == null || playerActor.pathNodes == null)) {
                                        playerActor.pathNodes[5] = 0;
                                        playerActor.pathNodes[6] = 0;
                                        playerActor.pathSteps[5] = 0;
                                        playerActor.pathSteps[6] = 0;
                                    }
                                    changeScreen(17);
                                    break;
                                case 57:
                                    showPrompt(162, 0, true);
                                    break;
                                case 140:
                                    changeScreen(18);
                                    break;
                            }
                        } else if (isDirectionKeyPressed(6)) {
                            playSound(22);
                            changeScreen(17);
                        }
                    }
                }
                if (screenPhase == 2) {
                    paintFrame();
                    if (!isMessageActive() && !screenChangePending) {
                        drawMenu(GameUtils.screenGraphics, 104);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (screenPhase == 0) {
                    setItems(1, optionsItems, 8);
                    removeItem(48, true);
                    removeItem(41, true);
                    setCommands(0, 2, false);
                }
                if (screenPhase == 3) {
                    menuPositions[1] = itemIndex;
                }
                if (screenPhase == 1) {
                    Sprite.drawLayer(0);
                    moveSelection();
                    int key = GameUtils.pressedKey();
                    // This screen reads raw key codes: 18, 5 and 11 select, and 19 goes back to
                    // the pause menu.
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playSound(22);
                            changeScreen(10);
                        }
                    } else {
                        playSound(22);
                        if ((menuItems[itemIndex] & 0xfffffff) == 10) {
                            menuPositions[2] = soundSetting ? 0 : 1;
                            menuPurpose = 1;
                            changeScreen(12);
                        } else if ((menuItems[itemIndex] & 0xfffffff) == 49) {
                            menuPositions[2] = hasItemB ? 0 : 1;
                            menuPurpose = 2;
                            changeScreen(12);
                        }
                    }
                }
                // This screen repaints only when selectionMoved is set or the app was interrupted,
                // and clears the flag after drawing.
                if (screenPhase == 2 && (selectionMoved || GameUtils.interrupted)) {
                    paintFrame();
                    selectionMoved = false;
                    drawMenu(GameUtils.screenGraphics, 104);
                    return;
                }
                return;
            case 12:
                if (screenPhase == 0) {
                    setItems(2, onOffItems, 8);
                    setCommands(0, 2, false);
                }
                if (screenPhase == 1) {
                    Sprite.drawLayer(0);
                    moveSelection();
                    if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                        boolean onChosen = (menuItems[itemIndex] & 0xfffffff) == 15;
                        switch (menuPurpose) {
                            case 1:
                                setSoundEnabled(onChosen);
                                break;
                        }
                        playSound(22);
                        changeScreen(10);
                    } else if (isDirectionKeyPressed(6)) {
                        playSound(22);
                        changeScreen(10);
                    }
                    GameUtils.clearKeys();
                }
                if (screenPhase == 2) {
                    paintFrame();
                    drawMenu(GameUtils.screenGraphics, 104);
                    fonts[0].setPalette(2);
                    switch (menuPurpose) {
                        case 1:
                            fonts[0].drawString(GameUtils.screenGraphics, getText(10), 88, 54, 17);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 13:
                if (screenPhase == 0) {
                    setCommands(-1, 2, false);
                    itemIndex = 0;
                    setTitleAndText(helpPages[itemIndex]);
                }
                if (screenPhase == 1) {
                    if (lastScreen == 10) {
                        Sprite.drawLayer(0);
                    }
                    int step = 1;
                    if (isDirectionKeyPressed(6)) {
                        playSound(22);
                        // Back returns to the main menu when help was opened from the front end,
                        // and to the pause menu otherwise.
                        changeScreen((!busy) ? 10 : 6);
                    } else {
                        if (isDirectionKeyPressed(2)) {
                            // Page changes wrap in both directions.
                            if (--itemIndex < 0) {
                                itemIndex = helpPages.length - 1;
                            }
                            setTitleAndText(helpPages[itemIndex]);
                            playSound(21);
                        }
                        if (isDirectionKeyPressed(3)) {
                            if (++itemIndex > helpPages.length - 1) {
                                itemIndex = 0;
                            }
                            setTitleAndText(helpPages[itemIndex]);
                            playSound(21);
                        }
                    }
                }
                if (screenPhase == 2) {
                    if (!(busy || lastScreen == 6)) {
                        paintFrame();
                    }
                    Graphics graphics = GameUtils.screenGraphics;
                    if (busy) {
                        paintTitle(graphics);
                    }
                    drawPanel(graphics, 0, 31, 176, 145, 0, -1811939328);
                    if (busy) {
                        fonts[0].drawString(graphics, getText(34), 88, 0, 17);
                    }
                    int lineHeight = fonts[0].getHeight();
                    int titleY = lineHeight + 31;
                    titleY -= 8;
                    fonts[0].drawString(graphics, titleText, 88, titleY, 3);
                    int textTop = titleY + lineHeight;
                    fonts[1].setPalette(0);
                    fonts[1].drawWrapped(graphics, lastMessage, textLines, 5, textTop - 6, 0, -1, 20, -1);
                    sprites[16].draw(GameUtils.screenGraphics, 80, 63, 186, 0);
                    sprites[16].draw(GameUtils.screenGraphics, 79, 108, 186, 0);
                    fonts[1].drawString(graphics, (itemIndex + 1) + "/" + helpPages.length, 88, 186, 3);
                    setCommands(-1, 2, false);
                    paintCommands();
                }
                // Leaving help that was opened from the main menu switches straight back to it.
                if (screenPhase == 3 && lastScreen == 6) {
                    changeScreen(6);
                    return;
                }
                return;
            case 14:
                if (screenPhase == 0) {
                    setItems(6, difficultyItems, 7);
                    setCommands(0, 2, false);
                    // Difficulty item 44 is offered only once bestDifficulty is at least 1.
                    if (bestDifficulty < 1) {
                        removeItem(44, false);
                    }
                    // Items 42, 43 and 44 map to difficulty 0, 1 and 2, so the cursor starts on
                    // the current one.
                    itemIndex = difficulty;
                }
                if (screenPhase == 3) {
                    menuPositions[6] = itemIndex;
                }
                if (screenPhase == 1) {
                    if (promptAnswered) {
                        promptAnswered = false;
                    } else {
                        moveSelection();
                        if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 42:
                                    difficulty = 0;
                                    break;
                                case 43:
                                    difficulty = 1;
                                    break;
                                case 44:
                                    difficulty = 2;
                                    break;
                            }
                            // menuPurpose 2 came from options: the choice is saved and confirmed with
                            // text 47, where "%s0" is replaced by the name text 42 + difficulty.
                            // menuPurpose 0 starts a new game and 1 goes on to the level list.
                            if (menuPurpose == 2) {
                                saveSettings();
                                statusText = replaceSubstring(getText(47), "%s0", getText(42 + difficulty));
                                showMessage(statusText);
                            } else if (menuPurpose == 0) {
                                forceReturn = false;
                                startNewGame();
                            } else if (menuPurpose == 1) {
                                menuPositions[5] = 0;
                                changeScreen(7);
                            }
                        } else if (isDirectionKeyPressed(6)) {
                            playSound(22);
                            if (menuPurpose == 2) {
                                changeScreen(8);
                            } else {
                                changeScreen(6);
                            }
                        }
                    }
                }
                if (screenPhase == 2) {
                    paintTitle(GameUtils.screenGraphics);
                    sprites[15].draw(GameUtils.screenGraphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.screenGraphics, getText(46), 88, 98, 3);
                        paintList(GameUtils.screenGraphics, 157);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (screenPhase == 0) {
                    nextLoadType = 4;
                    // Coming back from the pause menu (10) or screen 22 keeps the running level.
                    // Any other entry is a fresh start: counters are reset and a fade in (mode 5,
                    // 12/12) begins.
                    if (lastScreen == 10 || lastScreen == 22) {
                        setCameraTargetOffset(1);
                    } else {
                        screenFade = 5;
                        fadeFramesLeft = 12;
                        fadeFrames = 12;
                        restartStep = 0;
                        Transition.reset();
                        clearCount = 0;
                        elapsedMillis = 0L;
                        bonus = 0;
                        hitsTaken = 0;
                        initMapState();
                        cacheTintImage(-1811939328);
                        clearSavedSound(false);
                    }
                    if (mode != 13) {
                        isPaused = false;
                    }
                    levelWon = false;
                    // Cheat 1 starts the 40-frame auto-fire countdown.
                    if (levelGroup == 1) {
                        ambientSoundTimer = 40;
                    } else {
                        ambientSoundTimer = 0;
                    }
                }
                if (screenPhase == 1) {
                    if (promptAnswered) {
                        promptAnswered = false;
                        if (promptChoice == 1) {
                            switch (promptId) {
                                case 59:
                                    restartStep = 1;
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // A prompt answered with anything other than 1 unloads the level and
                            // returns to the main menu through the loading screen.
                            menuPositions[0] = 0;
                            loadStyle = 3;
                            nextLoadType = 2;
                            loadTargetScreen = 6;
                            hudHidden = false;
                            changeScreen(4);
                        }
                    } else {
                        if (mode == 2) {
                            setCommands(-1, 5, false);
                        } else {
                            setCommands(-1, 139, false);
                        }
                        // Play continues unless back was pressed, or the app was interrupted while
                        // not paused. Even then it continues in modes 2 and 14, with a focused
                        // selection, in multiplayer, while a message shows, during a fade, or
                        // while hudHidden is set. Only the else branch opens the pause menu.
                        if (!isDirectionKeyPressed(6) && (!GameUtils.interrupted || isPaused) || mode == 2 || mode == 14
                                || isDialogOpen() && hasDialogCloseKey() || levelWon || cancelRequested || screenFade != -1
                                || hudHidden) {
                            if (!isDialogOpen() || !hasDialogCloseKey()) {
                                if (isProfilingOn) {
                                    frameTimes = new long[8];
                                }
                                // game logic runs in fixed 66 ms steps
                                boolean tick = false;
                                // Logic ticks are fixed at 66 ms, and a frame yields at most one.
                                // With frameDelta 50 the accumulator reads 50 (no tick), then 100
                                // (tick, 34 carried over). With frameDelta 150 it ticks once and
                                // keeps 150 % 66 = 18, so time beyond one tick is not made up.
                                // elapsedMillis still counts the full delta.
                                elapsedMillis += (long) GameUtils.frameDelta;
                                if ((tickAccumulator += GameUtils.frameDelta) >= 66) {
                                    tickAccumulator %= 66;
                                    tick = true;
                                }
                                // While a message shows, the mode logic is skipped. Key 4
                                // dismisses it.
                                if (cancelRequested) {
                                    if (isDirectionKeyPressed(4)) {
                                        pendingText = null;
                                        cancelRequested = false;
                                    }
                                } else {
                                    switch (mode) {
                                        case 0:
                                            if (tick) {
                                                dispatchPending();
                                            }
                                            break;
                                        case 2:
                                            if (tick) {
                                                Unit.grabPromptShown = false;
                                                dispatchPending();
                                                updateTurn();
                                            }
                                            break;
                                        case 7:
                                        case 8:
                                            modeFrames++;
                                            // Modes 7 and 8 return to previousMode when actionCount
                                            // reaches 0, or after 450 frames counted per frame.
                                            if (actionCount == 0 || modeFrames > 450) {
                                                actionCount = 0;
                                                setGameMode(previousMode);
                                            }
                                            if (tick) {
                                                dispatchPending();
                                            }
                                            break;
                                        case 13: {
                                            boolean done = false;
                                            // Combo input: the attack succeeds once two keys in a
                                            // row match comboKeys. barValue counts frames,
                                            // not ticks, and the attempt fails when it passes
                                            // barMax. A wrong key sets comboMissed, and the next
                                            // frame ends the attempt with hitSuccess false.
                                            if (!comboMissed && barValue++ < barMax) {
                                                if (comboStep >= 2) {
                                                    hitSuccess = true;
                                                    done = true;
                                                } else {
                                                    switch (comboPhase) {
                                                        case 0: {
                                                            int key = GameUtils.pressedKey();
                                                            if (key >= 7 && key <= 15) {
                                                                if (key == comboKeys[comboStep]) {
                                                                    leftCursor.setAnimation(1, -1);
                                                                    // Each pattern key owns three panel animations
                                                                    // starting at 3 + (key - 6) * 3. The +1 animation
                                                                    // marks a hit and the +2 animation a miss. Key 7
                                                                    // uses 7 for a hit and 8 for a miss.
                                                                    bottomPanel.setAnimation(3 + (comboKeys[comboStep] - 6) * 3 + 1, 1);
                                                                    comboStep++;
                                                                    comboMissed = false;
                                                                } else {
                                                                    leftCursor.setAnimation(2, -1);
                                                                    bottomPanel.setAnimation(3 + (comboKeys[comboStep] - 6) * 3 + 2, 1);
                                                                    comboMissed = true;
                                                                }
                                                                comboPhase = 1;
                                                            }
                                                            break;
                                                        }
                                                        // Phase 1 waits for the panel animation to finish
                                                        // before the next key is accepted. Keys pressed
                                                        // during it are dropped by clearKeys below.
                                                        case 1:
                                                            if (bottomPanel.isFinished()) {
                                                                showComboKey();
                                                                comboPhase = 0;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                hitSuccess = false;
                                                done = true;
                                            }
                                            // Keys are cleared every combo frame, so each press is
                                            // read only once.
                                            GameUtils.clearKeys();
                                            if (done) {
                                                finishCombo();
                                            }
                                            break;
                                        }
                                        case 14:
                                            if (cheatEnabled) {
                                                boolean changed = false;
                                                if (isDirectionKeyPressed(6) || GameUtils.isKeyDown(16)) {
                                                    isPaused = false;
                                                    setGameMode(previousMode);
                                                    GameUtils.clearKeys();
                                                } else if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                                                    applyCheats();
                                                    GameUtils.clearKeys();
                                                } else if (isDirectionKeyPressed(0)) {
                                                    // Adding the length before % wraps the cursor
                                                    // backwards: from 0 it goes to length - 1.
                                                    cheatIndexSelected = (--cheatIndexSelected + cheatNames.length) % cheatNames.length;
                                                } else if (isDirectionKeyPressed(1)) {
                                                    cheatIndexSelected = (++cheatIndexSelected + cheatNames.length) % cheatNames.length;
                                                } else if (isDirectionKeyPressed(2)) {
                                                    cheatStates[cheatIndexSelected]--;
                                                    changed = true;
                                                } else if (isDirectionKeyPressed(3)) {
                                                    cheatStates[cheatIndexSelected]++;
                                                    changed = true;
                                                }
                                                if (changed) {
                                                    // Adding 2 before % 2 keeps a decrement from 0
                                                    // non-negative, so each state flips between 0 and 1:
                                                    // -1 becomes 1 and 2 becomes 0.
                                                    cheatStates[cheatIndexSelected] = (cheatStates[cheatIndexSelected] + 2) % 2;
                                                }
                                            }
                                            break;
                                        case 15:
                                            // Respawn sequence. With no fade running, the first
                                            // pass starts fade 1 and puts the player back at
                                            // respawnX, respawnY and heading respawnDirection. After nine
                                            // more frames fade 5 starts and finishRequested is
                                            // set. When that fade ends, the previous mode is
                                            // restored.
                                            if (screenFade == -1) {
                                                if (finishRequested) {
                                                    setGameMode(previousMode);
                                                    finishRequested = false;
                                                    break;
                                                }
                                                screenFade = 1;
                                                respawnDelay = 0;
                                                playerActor.moveTo(respawnX, respawnY);
                                                playerActor.direction = respawnDirection;
                                                playerActor.continueFacingAnimation(0, -1);
                                                forcedCameraMode = 0;
                                                break;
                                            }
                                            if (screenFade == 1 && respawnDelay++ >= 8) {
                                                screenFade = 5;
                                                fadeFramesLeft = 12;
                                                fadeFrames = 12;
                                                finishRequested = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Key 16 with cheats on pauses the game and opens the cheat
                                    // screen (mode 14) from any other mode.
                                    if (mode != 14 && GameUtils.isKeyDown(16) && cheatEnabled) {
                                        isPaused = true;
                                        storeCheats();
                                        setGameMode(14);
                                        GameUtils.clearKeys();
                                    }
                                    // The clamp comes after the tick accumulator has used the
                                    // unclamped delta, so it affects the camera and unit updates
                                    // only.
                                    if (mode == 2 && GameUtils.frameDelta > Constants.frameInterval) {
                                        GameUtils.frameDelta = Constants.frameInterval;
                                    }
                                    Unit.alarmOn = false;
                                    startFrameTimer();
                                    updateCamera();
                                    recordFrameTime(4);
                                    if (!isPaused) {
                                        Entity.updateAll();
                                    }
                                    updateDrag();
                                    // Every 40 frames sound 12 plays when GameUtils.randomInt(0, 100)
                                    // is below 20, then the countdown restarts.
                                    if (ambientSoundTimer > 0 && --ambientSoundTimer == 0) {
                                        if (GameUtils.randomInt(0, 100) < 20) {
                                            playSound(12);
                                        }
                                        ambientSoundTimer = 40;
                                    }
                                    // noticeTimer counts down only while the player is active, and
                                    // command 100 is issued once, on the frame it reaches zero.
                                    if (playerActor != null && playerActor.hp > 0 && noticeTimer > 0 && --noticeTimer == 0) {
                                        runCommand(100, 0, noticeId, -1, -1);
                                    }
                                    if (delayedTimer > 0 && --delayedTimer == 0) {
                                        runCommand(delayedEvent[0], delayedEvent[1], delayedEvent[2], delayedEvent[3], delayedEvent[4]);
                                    }
                                    Transition.updateSlide();
                                }
                            }
                            Transition.tickShake();
                            Transition.update();
                            // leaving the level: fade out, restart, fade back in
                            if (restartStep > 0 || battleStarted) {
                                if (restartStep == 1) {
                                    screenFade = 6;
                                    fadeFramesLeft = 12;
                                    fadeFrames = 12;
                                    restartStep = 2;
                                    Unit.grabPromptShown = false;
                                    isCheatEnabled = false;
                                } else if (restartStep == 2) {
                                    if (screenFade == -1) {
                                        screenFade = 1;
                                        restartStep++;
                                    }
                                } else if (restartStep == 10) {
                                    restartLevel();
                                    screenFade = 5;
                                    fadeFramesLeft = 12;
                                    fadeFrames = 12;
                                    restartStep++;
                                } else if (restartStep == 11) {
                                    if (screenFade == -1) {
                                        restartStep = 0;
                                        Unit.blocked = false;
                                    }
                                } else {
                                    restartStep++;
                                }
                            }
                        } else {
                            isPaused = true;
                            GameUtils.clearKeys();
                            menuPositions[3] = 0;
                            changeScreen(10);
                        }
                    }
                }
                if (screenPhase == 2) {
                    // dialogOpen skips painting for exactly one frame.
                    if (dialogOpen) {
                        dialogOpen = false;
                        return;
                    }
                    paintFrame();
                    // In multiplayer the results screen (24) opens once no fade is running.
                    if (levelWon && screenFade == -1) {
                        changeScreen(24);
                    }
                    if (showTimeExpense) {
                        drawProfiler(GameUtils.screenGraphics);
                        return;
                    }
                    return;
                }
                return;
            case 18:
                if (screenPhase == 0) {
                    setCommands(-1, 2, false);
                }
                if (screenPhase == 1) {
                    Sprite.drawLayer(0);
                    if (isDirectionKeyPressed(6)) {
                        changeScreen(10);
                    }
                }
                if (screenPhase == 2) {
                    paintFrame();
                    drawObjectives(GameUtils.screenGraphics);
                }
                if (screenPhase == 3) {
                    playSound(22);
                    return;
                }
                return;
            case 19:
                if (screenPhase == 0) {
                    // Coming from screen 24 or 25, this text acts as a step in a sequence: select
                    // advances. Otherwise back advances.
                    aboutInSequence = lastScreen == 24 || lastScreen == 25;
                    String version = GameUtils.midlet.getAppProperty("MIDlet-Version");
                    String text = getText(86);
                    int placeholderAt = text.indexOf("{V}");
                    StringBuffer stringBuffer = new StringBuffer(5000);
                    // "{V}" is replaced by the MIDlet-Version property. The 3 skips the
                    // placeholder's length.
                    if (placeholderAt > 0) {
                        stringBuffer.append(text.substring(0, placeholderAt)).append(version).append(text.substring(placeholderAt + 3, text.length())).append('\n');
                    } else {
                        stringBuffer.append(text);
                    }
                    startScrollText(stringBuffer.toString(), 176);
                    if (aboutInSequence) {
                        setCommands(1, -1, false);
                    } else {
                        setCommands(-1, 2, false);
                    }
                }
                if (screenPhase == 3) {
                    lastMessage = null;
                    textLines = null;
                }
                if (screenPhase == 1) {
                    if (aboutInSequence) {
                        if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
                            confirmAndContinue();
                        }
                    } else if (isDirectionKeyPressed(6)) {
                        confirmAndContinue();
                    }
                    if (isDirectionKeyPressed(1)) {
                        // Key 1 lowers scrollSpeed while |scrollSpeed - 1| is below 15, which allows
                        // down to -14. Key 0 raises it only while scrollSpeed + 1 stays negative,
                        // so it climbs back no higher than -1.
                        if (GameUtils.abs(scrollSpeed - 1) < 15) {
                            scrollSpeed--;
                        }
                    } else if (isDirectionKeyPressed(0) && scrollSpeed + 1 < 0) {
                        scrollSpeed += 1;
                    }
                }
                if (screenPhase == 2) {
                    Graphics graphics = GameUtils.screenGraphics;
                    fonts[0].drawString(graphics, getText(36), 88, 10, 17);
                    paintTitle(graphics);
                    drawPanel(graphics, 0, 0, 176, 208, 0, -1811939328);
                    drawScrollText(graphics);
                    return;
                }
                return;
            case 24:
                if (screenPhase == 0) {
                    // The finished level is noted before releaseLevel frees the level data.
                    finishedLevel = currentIndex;
                    buildResults();
                    releaseLevel();
                    ensureTitleSprite();
                    prepareResults();
                    stopSoundIfOn(0);
                    playSoundOptional(6, false);
                    GameUtils.clearKeys();
                }
                if (screenPhase == 1) {
                    handleInput();
                }
                if (screenPhase == 2) {
                    paintResults(GameUtils.screenGraphics);
                    return;
                }
                return;
            case 25:
                handleUnlockState(screenPhase);
                return;
            case 26:
                handleNoticeState(screenPhase);
                return;
            case 27:
                handleOptionStep(screenPhase);
                return;
            default:
                return;
        }
    }

    /**
     * Runs one numbered loading step. Steps 1, 3, 4, 5 and 6 index arrays by currentIndex, so it
     * must be 0 or more first, not the default -1. Every step that sets a file clears it again,
     * except 7 and 42.
     */
    private static void loadStage(int stage) {
        switch (stage) {
            case 0: {
                openPack("/10");
                attackPercents = (int[]) GameUtils.loadData(0);
                supportPercents = (int[]) GameUtils.loadData(1);
                difficultyValues = (int[]) GameUtils.loadData(2);
                dropChances = (int[][]) GameUtils.loadData(3);
                // This turns each row into running totals, left to right, so column col holds the
                // sum of columns 0 to col. For example, {3, 4, 5} becomes {3, 7, 12}. Column 0
                // keeps its value.
                for (int row = 0; row < dropChances.length; row++) {
                    for (int col = 0; col < dropChances[row].length; col++) {
                        if (col > 0) {
                            dropChances[row][col] += dropChances[row][col - 1];
                        }
                    }
                }
                currentPack = null;
                GameUtils.closeResource();
                Entity.reset();
                Transition.init();
                break;
            }
            case 1: {
                if (buttonImages == null) {
                    buttonImages = new Sprite2[3];
                }

                openPack("/9");
                if (levelHasOption[currentIndex]) {
                    buttonImages[0] = loadSprite(0, false);

                    applyEffect(buttonImages[0], 0, 1, -1, -1);
                    int[] pixels;
                    // When the sprite holds no pixel array, only the single top-left pixel is
                    // copied out of its image into the shared scratch buffer.
                    if ((pixels = (int[]) buttonImages[0].getPixels(0)) == null) {
                        Image image = buttonImages[0].getImage(0, 0);
                        image.getRGB(Sprite2.scratchPixels, 0, 1, 0, 0, 1, 1);
                        pixels = Sprite2.scratchPixels;
                    }
                    firstPixelColor = pixels[0];
                    applyFrame(buttonImages[0], 0);
                }
                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (tilesets == null) {
                    tilesets = new Sprite2[3];
                }

                openPack("/6");
                tilesets[1] = loadSprite(levelTilesetIds[currentIndex], false);
                // levelTilesetPalettes holds 1-based frame numbers, so 1 selects frame 0.
                applyFrame(tilesets[1], levelTilesetPalettes[currentIndex] - 1);
                tilesets[1].setPalette(levelTilesetPalettes[currentIndex] - 1);
                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            case 4: {
                Sprite.setViewport(176, 208, 12, 12);

                openPack(levelPacks[currentIndex]);
                try {
                    viewWidth = 176;
                    viewHeight = 208;
                    // The sign test keeps negative focus values negative around toFixed. With
                    // 176, the half is 88 and the result is toFixed(88).
                    halfViewWidth = ((viewWidth >> 1 < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(viewWidth >> 1));
                    halfViewHeight = ((viewHeight >> 1 < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(viewHeight >> 1));

                    Sprite.loadLayer(1, GameUtils.readAsset(0), GameUtils.readAsset(1), GameUtils.readAsset(2), tilesets[1], 1, 16, 0, 0);

                    Sprite.moveTo(1, 0, 0);
                    int layerWidth = Sprite.getLayerWidth(1);
                    int layerHeight = Sprite.getLayerHeight(1);

                    Sprite.loadLayer(2, GameUtils.readAsset(3), GameUtils.readAsset(4), null, tilesets[2], -1, 16, 0, 0);
                    collisionWidth = Sprite.getLayerWidth(2);
                    collisionHeight = Sprite.getLayerHeight(2);

                    // debugDraw is turned off only for initSearch and is always left true
                    // afterwards. If initSearch throws, it stays false.
                    Unit.debugDraw = false;
                    Unit.initSearch(layerWidth, layerHeight, 12, 12);
                    Unit.debugDraw = true;
                } catch (Exception exception) {}

                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            case 5: {
                openPack(levelPacks[currentIndex]);
                playerActor = null;
                cameraActor = null;
                loadSegments(GameUtils.readAsset(6));
                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            case 6: {
                openPack(levelPacks[currentIndex]);
                byte[] data = GameUtils.readAsset(7);
                entryCount = 0;

                // pos is a short, so every offset in this asset must stay below 32768 bytes.
                short pos = 1;
                // Byte 0 is the entry group count, read unsigned as 0 to 255. Each group then has
                // three bytes: a little-endian 16-bit offset and a run count. For example, 0x34
                // 0x12 gives 0x1234.
                triggerIds = new short[triggerCount = data[0] & 255];
                triggerEntryCounts = new byte[triggerCount];
                for (int idx = 0; idx < triggerCount; idx++) {
                    triggerIds[idx] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                    short countPos = (short)(pos + 2);
                    pos = (short)(countPos + 1);
                    triggerEntryCounts[idx] = data[countPos];
                    // entryCount is the sum of all run counts; it sizes every per-entry array
                    // below.
                    entryCount += triggerEntryCounts[idx];
                }
                // One slot more than there are entries: the last slot gets the end position, so
                // entry i always spans entryStarts[i] up to entryStarts[i + 1].
                entryStarts = new short[entryCount + 1];
                entryEnabled = new boolean[entryCount];
                entryTicks = new int[entryCount];
                entryTypes = new byte[entryCount];
                entryFlags = new byte[entryCount];
                entryFiredBlocks = new int[entryCount];
                entryCursors = new int[entryCount];
                entryEnds = new int[entryCount];
                entryVelocityX = new int[entryCount];
                entryVelocityY = new int[entryCount];
                entryActors = new Entity[entryCount];
                entryNpcs = new Entity[entryCount];
                scriptData = data;

                // walk every entry once to record where each one starts
                for (int idx = 0, group = 0; group < triggerCount; group++) {
                    for (int j = 0; j < triggerEntryCounts[group]; j++, idx++) {
                        entryStarts[idx] = pos;
                        byte kind = data[pos];
                        entryTypes[idx] = kind;
                        entryFlags[idx] = data[pos + 1];
                        pos += 2;
                        if (kind == 2 || kind == 3) {
                            pos += 2;
                        }
                        short count = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                        pos += 2;
                        for (int block = 0; block < count; block++) {
                            pos += 2;
                            byte cmdCount = data[pos++];
                            for (int cmd = 0; cmd < cmdCount; cmd++) {
                                // skip the arguments of each command
                                switch (data[pos++]) {
                                    case 11:
                                        pos += 4;
                                        break;
                                    case 12:
                                        pos += 4;
                                        break;
                                    case 13:
                                        pos += 5;
                                        break;
                                    case 21:
                                        pos += 4;
                                        break;
                                    case 22:
                                        pos += 2;
                                        break;
                                    case 23:
                                        pos += 4;
                                        break;
                                    case 24:
                                        pos += 4;
                                        break;
                                    case 31:
                                        pos += 4;
                                        break;
                                    case 32:
                                        pos += 2;
                                        break;
                                    case 34:
                                        pos += 4;
                                        break;
                                    case 35:
                                        pos += 6;
                                        break;
                                    case 36:
                                        pos += 8;
                                        break;
                                    case 37:
                                        pos += 2;
                                        break;
                                    case 38:
                                        pos += 4;
                                        break;
                                    case 39:
                                        pos += 6;
                                        break;
                                    case 41:
                                        pos += 4;
                                        break;
                                    case 42:
                                        pos++;
                                        break;
                                    case 43:
                                        pos += 4;
                                        break;
                                    case 44:
                                        pos += 4;
                                        break;
                                    case 50:
                                        pos += 4;
                                        break;
                                    case 61:
                                        pos += 6;
                                        break;
                                    case 62:
                                        pos += 2;
                                        break;
                                    case 63:
                                        pos += 8;
                                        break;
                                    case 64:
                                        pos += 4;
                                        break;
                                    case 65:
                                        pos += 2;
                                        break;
                                    case 68:
                                        pos += 4;
                                        break;
                                    case 73:
                                        pos += 4;
                                        break;
                                    case 74:
                                        pos += 4;
                                        break;
                                    case 75:
                                        pos += 4;
                                        break;
                                    case 76:
                                        pos += 4;
                                        break;
                                    case 77:
                                        pos += 4;
                                        break;
                                    case 78:
                                        pos += 6;
                                        break;
                                    case 79:
                                        pos += 4;
                                        break;
                                    case 80:
                                        pos += 4;
                                        break;
                                    case 87:
                                        pos++;
                                        break;
                                    case 88:
                                        pos += 4;
                                        break;
                                    case 89:
                                        pos += 18;
                                        break;
                                    case 91:
                                        pos++;
                                        break;
                                    case 100:
                                        pos += 3;
                                        break;
                                    case 101:
                                        pos++;
                                        break;
                                    case 102:
                                        pos += 2;
                                        break;
                                    case 103:
                                        pos++;
                                        break;
                                    case 104:
                                        pos += 2;
                                        break;
                                    case 105:
                                        pos += 2;
                                        break;
                                    case 106:
                                        pos += 2;
                                }
                            }
                        }
                    }
                }
                entryStarts[entryCount] = pos;
                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            // This step leaves "/7" open for the following loadEntitySheet steps; it is closed by step
            // 42.
            case 7: {
                openPack("/7");
                Entity.loadEntitySheet(loadStep - 7);
                break;
            }
            // This closes "/7" and opens "/8" for steps 43 to 47; step 48 closes it.
            case 42: {
                currentPack = null;
                GameUtils.closeResource();
                openPack("/8");
                Entity.loadSharedSheet(loadStep - 42);
                break;
            }
            case 48: {
                currentPack = null;
                GameUtils.closeResource();
                break;
            }
            case 54: {
                Entity.loadAll();
                if (Entity.spriteCache[3] != null) {
                    (dialogPanel = new Sprite(Entity.spriteCache[3], 0, 0)).setAnimation(18, -1);
                    (cursorSprite = new Sprite(Entity.spriteCache[3], 0, 0)).setAnimation(11, -1);
                }
                buildCollisionMap();
                break;
            }
            case 55: {
                try {
                    String file = "/2";
                    // The record number is 2 + currentIndex, plus one from index 1 up. Index 0
                    // gives 2, index 1 gives 4, index 2 gives 5, so 3 is never written.
                    if (currentIndex >= 1) {
                        GameUtils.loadStrings(file, 1, 2 + currentIndex + 1);
                    } else {
                        GameUtils.loadStrings(file, 1, 2 + currentIndex);
                    }
                } catch (Exception exception) {}
                screenFade = -1;
                fadeFramesLeft = 4;
                fadeFrames = 5;
                selectedOption = 0;
                setGameMode(0);
                break;
            }
            default: {
                // loadStep 8 to 41 maps to loadEntitySheet 1 to 34, and 43 to 47 maps to loadSharedSheet 1 to
                // 5. For example, loadStep 10 gives loadEntitySheet(3). These steps read from the file
                // that step 7 or step 42 left open.
                if (loadStep > 7 && loadStep < 42) {
                    Entity.loadEntitySheet(loadStep - 7);
                } else if (loadStep > 42 && loadStep < 48) {
                    Entity.loadSharedSheet(loadStep - 42);
                }
                break;
            }
        }
    }

    /**
     * Only the RGB part is compared, so the pixel's alpha is ignored. A match keeps its RGB and
     * takes the new alpha. For example, 0xFF123456 with color 0x123456 and alpha 0 becomes
     * 0x00123456. Nothing happens when the sprite has no pixel arrays.
     */
    static void replacePixelColor(Sprite2 image, int frame, int color, int alpha) {
        if (image.framePixels == null) {
            return;
        }
        int[] pixels = image.framePixels[frame];
        for (int p = 0; p < pixels.length; p++) {
            if ((pixels[p] & 0x00FFFFFF) == color) {
                pixels[p] &= 0x00FFFFFF;
                pixels[p] |= alpha << 24;
            }
        }
    }

    /**
     * Returns null when the asset is missing or empty.
     */
    static Sprite2 loadSprite(int id, boolean full) {
        Sprite2 sprite = new Sprite2();
        byte[] data;
        if ((data = GameUtils.readAsset(id)) == null || data.length == 0) {
            return null;
        }
        sprite.load(data, 0);

        // With blood off, four colors become fully transparent in every frame. This applies only
        // to asset 1 of "/9", asset 28 of "/7", and every asset of "/8", so currentPack must be
        // set before the call.
        if (!bloodEnabled) {
            if (("/9".equals(currentPack) && id == 1
                || "/7".equals(currentPack) && id == 28
                || "/8".equals(currentPack)))
            {
                for (int frame = 0; frame < sprite.getFrameCount(); frame++) {
                    replacePixelColor(sprite, frame, 15211552, 0);
                    replacePixelColor(sprite, frame, 15211296, 0);
                    replacePixelColor(sprite, frame, 11163946, 0);
                    replacePixelColor(sprite, frame, 7997954, 0);
                }
            }
        }

        // A full load applies the palette to all frames. Otherwise only the default tint is set,
        // and applyFrame is left to the caller.
        if (full) {
            applyFrame(sprite, -1);
        } else {
            sprite.setDefaultPalette(defaultTint);
        }
        return sprite;
    }

    static void applyAllFrames(Sprite2 sprite) {
        applyFrame(sprite, -1);
    }

    /**
     * A negative frame applies the palette to every frame. The tint is reset to -1 in both cases.
     */
    static void applyFrame(Sprite2 sprite, int frame) {
        if (frame >= 0) {
            sprite.applyPalette(frame, 0, -1, -1);
        } else {
            for (int i = 0; i < sprite.frameTotal; i++) {
                sprite.applyPalette(i, 0, -1, -1);
            }
        }
        sprite.flush();
        sprite.setDefaultPalette(-1);
    }

    static void applyEffect(Sprite2 image, int frame, int effect, int source, int value) {
        // Effect numbers other than 0 to 3 do nothing.
        switch(effect) {
            case 0:
                image.setColor(frame, value);
                return;
            case 1:
                image.cacheImage(frame);
                break;
            case 2:
                replacePixelColor(image, frame, source, value);
                return;
            // The alpha of the source frame is scaled by percent and written into the target
            // frame, keeping RGB. A negative source means the frame itself. For example, alpha 200
            // at 50 percent gives 100.
            case 3:
                int percent = value;
                int from = source;
                int to = frame;
                if (image.framePixels != null) {
                    if (from < 0) {
                        from = to;
                    }
                    int[] src = image.framePixels[from];
                    int[] dst = image.framePixels[to];
                    for (int p = 0; p < dst.length; p++) {
                        dst[p] = (src[p] >>> 24) * percent / 100 << 24 | src[p] & 0x00FFFFFF;
                    }
                }
                return;
        }
    }

    // Screen 2 loads the fonts before any loading screen, and nothing drops them.
    private static void loadSprites() {
    }

    private static void clearSprite(int index) {
        sprites[index] = null;
    }

    private static void loadSegments(byte[] data) {
        int offset = 0;
        // The camera entity is always added before any record from the level data.
        camera = Entity.create(new int[] {3, -1, 0, 0, 0});
        airborne = false;
        while (offset < data.length) {
            // the fifth word of a record holds the number of words after the five header words
            int count = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
            int[] words = new int[count];
            for (int j = 0; j < count; j++) {
                // Words are signed 16-bit little-endian, so bytes 0xFE 0xFF give -2.
                words[j] = (short)((data[offset + 1] & 255) << 8 | data[offset] & 255);
                offset += 2;
            }
            Entity.create(words);
        }
    }

    /**
     * Slots 0 and 3 are loaded only while slot 0 is empty, so a missing slot 3 alone is not
     * reloaded.
     */
    private static void ensureCoreAssets() {
        if (Entity.spriteCache == null) {
            Entity.spriteCache = new Sprite2[35];
        }
        if (Entity.spriteCache[0] == null) {
            if (Entity.spriteCache[0] == null) {
                openPack("/7");
                if (Entity.spriteCache[0] == null) {
                    Entity.spriteCache[0] = loadSprite(0, false);
                }
                if (Entity.spriteCache[3] == null) {
                    Entity.spriteCache[3] = loadSprite(3, false);
                }
                currentPack = null;
                GameUtils.closeResource();
            }
        }
    }

    /**
     * Everything runs in one try, so the first exception silently skips every release after it.
     */
    private static void releaseState() {
        delayedTimer = 0;
        try {
            Entity.clearAll();
            Unit.resetStatics();
            Unit.resetAllCosts();
            Unit.freeSearch();
            saveData = null;
            Unit.saveData = null;
            stopAllEntries();
            arrow = null;
            Unit.clearPools();
            clearCombo();
            triggerIds = null;
            triggerEntryCounts = null;
            entryStarts = null;
            entryEnabled = null;
            entryTicks = null;
            entryTypes = null;
            entryFlags = null;
            entryFiredBlocks = null;
            entryCursors = null;
            entryEnds = null;
            entryVelocityX = null;
            entryVelocityY = null;
            entryActors = null;
            entryNpcs = null;
            scriptData = null;
            entryCount = 0;
            triggerCount = 0;
            releaseResources();
            camera = null;
            isCheatEnabled = false;
            playerActor = null;
            cameraSubject = null;
        } catch (Exception exception) {}
    }

    // The level's difficulty tables from "/10" are read again by the next stage load.
    private static void releaseResources() {
        attackPercents = null;
        supportPercents = null;
        difficultyValues = null;
        dropChances = null;
    }

    private static void releaseLayers() {
        Entity.unloadAll();
        Unit.spriteSheet = null;
        cursor = null;
    }

    /**
     * Viewport slots 0 to 2 are released even when their sprite is already null.
     */
    private static void releaseSprites() {
        if (tilesets != null) {
            for (int i = 0; i < 3; i++) {
                if (tilesets[i] != null) {
                    tilesets[i].release();
                    tilesets[i] = null;
                }
                Sprite.releaseLayer(i);
            }
        }
        tilesets = null;
        if (buttonImages != null) {
            for (int i = 0; i < 3; i++) {
                if (buttonImages[i] != null) {
                    buttonImages[i].release();
                    buttonImages[i] = null;
                }
            }
        }
        buttonImages = null;
        // Leaving tab 3 resets the tab to 1 and restarts loading from step -1.
        if (loadType == 3) {
            loadType = 1;
            loadStep = -1;
        }
    }

    /**
     * State goes first, then layers, then the dialog and button sprites.
     */
    private static void releaseLevel() {
        releaseState();
        releaseLayers();
        releaseSprites();
    }

    private static void ensureTitleSprite() {
        if (sprites[17] == null) {
            openPack("/4");
            sprites[17] = loadSprite(17, true);
            currentPack = null;
            GameUtils.closeResource();
        }
    }

    private static void paintTitle(Graphics graphics) {
        sprites[17].draw(graphics, 0, 0, 100, 0);
        fonts[1].setPalette(1);
        fonts[1].drawString(graphics, getText(89), 88, 208, 33);
    }

    private static void setCommands(int left, int right, boolean visible) {
        leftCommand = left;
        rightCommand = right;
        commandBarFilled = visible;
    }

    private static void paintCommands() {
        if (commandBarFilled) {
            GameUtils.setColor(-16777216);
            GameUtils.fillRect(0, 188, 176, 20);
        }
        if (fonts[0] != null) {
            fonts[0].setPalette(0);
            // -1 leaves that corner empty. Other values not listed here are text ids drawn as
            // labels.
            if (leftCommand != -1) {
                switch (leftCommand) {
                    case 0: case 1:
                        sprites[15].draw(GameUtils.screenGraphics, 2, 1, 208, 0);
                        break;
                    // This key reads playerActor, so a player must exist whenever it is shown.
                    case 138:
                        if (playerActor.isFast()) {
                            sprites[16].draw(GameUtils.screenGraphics, 42, 1, 207, 0);
                        }
                        break;
                    default:
                        fonts[0].drawString(GameUtils.screenGraphics, getText(leftCommand), 3, 205, 36);
                        break;
                }
            }
            if (rightCommand != -1) {
                switch (rightCommand) {
                    case 2:
                        sprites[15].draw(GameUtils.screenGraphics, 3, 176, 208, 0);
                        break;
                    case 139:
                        sprites[15].draw(GameUtils.screenGraphics, 7, 176, 208, 0);
                        break;
                    default:
                        fonts[0].drawString(GameUtils.screenGraphics, getText(rightCommand), 173, 205, 40);
                        break;
                }
            }
        }
    }

    private static void showMessage(String text) {
        promptKind = 0;
        promptId = -1;
        statusText = fonts[0].wrapText(promptText = text, 126);
        fonts[0].measureText(statusText);
        // The hold time is set to the line height; setting promptOpen keeps isMessageActive true.
        promptTextHeight = Sprite2.measuredTextHeight();
        promptOpen = true;
    }

    private static void showPrompt(int code, int result, boolean cancelable) {
        promptKind = 1;
        promptCancelable = cancelable;
        promptId = code;
        promptText = getText(code);
        promptChoice = result;
        promptDefaultChoice = result;
        // The prompt text is passed through encodeSpaces before wrapping. Both promptChoice and
        // promptDefaultChoice start at result.
        promptText = encodeSpaces(promptText);
        statusText = fonts[0].wrapText(promptText, 126);
        fonts[0].measureText(statusText);
        promptTextHeight = Sprite2.measuredTextHeight();
        promptOpen = true;
    }

    private static boolean isMessageActive() {
        if (promptOpen || promptAnswered) {
            return true;
        }
        return false;
    }

    /**
     * menuItems must hold at least items.length entries. The scroll is set so the selection is on
     * the last visible row: with 4 visible rows and itemIndex 6, rows 3 to 6 are shown.
     */
    private static void setItems(int index, int[] items, int visible) {
        itemCount = items.length;

        for (int i = 0; i < itemCount; ++i) {
            menuItems[i] = items[i];
        }

        listScroll = 0;
        visibleRows = visible;
        itemIndex = index < 0 ? 0 : menuPositions[index];
        if (itemIndex > itemCount) {
            itemIndex = 0;
        }

        if (itemIndex > visibleRows - 1) {
            listScroll = itemIndex - (visibleRows - 1);
        }
    }

    /**
     * Without shift, a matching item stays in the list flagged as disabled. With shift, every
     * later entry moves one slot left, reading menuItems[i + 1], so the array needs a slot past
     * itemCount.
     */
    private static void removeItem(int item, boolean shift) {
        boolean removed = false;

        for(int i = 0; i < itemCount; ++i) {
            if (menuItems[i] == item) {
                // mark the item as disabled
                menuItems[i] |= Integer.MIN_VALUE;

                if (shift) {
                    removed = true;
                }
            }

            if (removed) {
                menuItems[i] = menuItems[i + 1];
            }
        }

        if (removed) {
            --itemCount;
            if (itemIndex >= itemCount) {
                itemIndex = 0;
            }

            if (itemIndex > visibleRows - 1) {
                listScroll = itemIndex - (visibleRows - 1);
            }

        }
    }

    private static void replaceItem(int item, int replacement) {
        for(int i = 0; i < itemCount; ++i) {
            if (menuItems[i] == item) {
                menuItems[i] = replacement;
                return;
            }
        }
    }

    /**
     * Both loops stop only on an item without the high bit set, so at least one item must be
     * enabled.
     */
    private static void moveSelection() {
        if (isDirectionKeyPressed(0)) {
            playSoundInternal(21, 1);
            do {
                --itemIndex;
                if (itemIndex < listScroll) {
                    --listScroll;
                }

                if (itemIndex < 0) {
                    // wrap to the last item
                    itemIndex = itemCount - 1;
                    listScroll = Math.max(0, itemCount - visibleRows);
                }
                // if the item is disabled, skip it
            } while((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            selectionMoved = true;
        } else if (isDirectionKeyPressed(1)) {
            playSoundInternal(21, 1);
            do {
                ++itemIndex;
                // The window scrolls by one when the selection moves below the last visible row.
                if (itemIndex > listScroll + visibleRows - 1) {
                    ++listScroll;
                }

                if (itemIndex == itemCount) {
                    itemIndex = 0;
                    listScroll = 0;
                }
                // if the item is disabled, skip it
            } while((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            selectionMoved = true;
        }

    }

    private static void paintList(Graphics graphics, int y) {
        final int LINE_HEIGHT = 13;
        int iconX = -1;
        int iconY = -1;
        // The visible rows are centered on y. For example, 6 items, 4 visible and y 100 give a
        // first row at 100 - (3 * 13 >> 1) = 81.
        int rowY = y - ((Math.min(itemCount, visibleRows) - 1) * LINE_HEIGHT >> 1);
        if (itemCount > visibleRows) {
            sprites[16].draw(GameUtils.screenGraphics, 81, 88, rowY - LINE_HEIGHT, 0); // scroll arrow
        }

        for(int row = 0; row < Math.min(itemCount, visibleRows); ++row) {
            int idx;
            if ((idx = (listScroll + row) % itemCount) >= 0) {
                // The mask clears the top four bits, including the disabled flag, before the text
                // lookup.
                String text = getText(menuItems[idx] & 268435455).toUpperCase();
                fonts[0].measureText(text);
                int textWidth = Sprite2.measuredWidth;
                y = Sprite2.measuredTextHeight() + 3;

                // disabled item
                if ((menuItems[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    fonts[0].setPalette(3);

                } else if (row + listScroll == itemIndex) {
                    // selected line
                    fonts[0].setPalette(0);
                    sprites[15].draw(GameUtils.screenGraphics, 5, 88, rowY + 0 - (y >> 1), 0);
                } else {
                    fonts[0].setPalette(2); // text in normal color
                }
                boolean highlighted = false;
                int oldHeight = fonts[0].getHeight();

                // These compare the unmasked value, so a disabled 29, 30 or 31 is not highlighted.
                if (menuItems[idx] == 29 || menuItems[idx] == 30 || menuItems[idx] == 31) {
                    highlighted = true;
                    fonts[0].setPalette(5);
                    if (menuItems[idx] == 31) {
                        fonts[0].setLineHeight(oldHeight - 2);
                    }
                }

                // too wide: scroll the text inside a clip
                if (highlighted && textWidth > 154) {
                    GameUtils.setClip(11, 0, 154, 208);
                    y = GameUtils.min(0, GameUtils.maxOf(134 - textWidth, labelScrollX));
                    fonts[0].drawString(graphics, text, y + 21, rowY, 6);
                    GameUtils.setClip(0, 0, 176, 208);
                    // The text scrolls left by 40 * frameScale / 1024 each frame; frameScale 256
                    // moves it 10. Once its end passes the clip, labelScrollX jumps back to 30.
                    labelScrollX -= 40 * GameUtils.frameScale >> 10;
                    if (10 + labelScrollX + textWidth + 30 < 154) {
                        labelScrollX = 30;
                    }
                } else {
                    fonts[0].drawString(graphics, text, 88, rowY, 3);
                }
                // The height read before drawing is restored, undoing the narrowing for item 31.
                fonts[0].setLineHeight(oldHeight);
                if (Effects.isEffectsOn() && highlighted) {
                    if (textWidth <= 155) {
                        iconX = (textWidth + 176 >> 1) + 7;
                        iconY = rowY - 2;
                    } else {
                        iconX = GameUtils.min(190, (textWidth + 176 >> 1) - 30);
                        iconY = rowY + 18;
                    }
                }
            }

            rowY += LINE_HEIGHT;
        }
        if (itemCount > visibleRows) {
            sprites[16].draw(GameUtils.screenGraphics, 82, 88, rowY, 0); // scroll arrow
        }

        // The glow uses the position of the last highlighted row drawn.
        if (iconX != -1 || iconY != -1) {
            Effects.drawGlow(graphics, hudImages[1], iconX - 5, iconY, 6);
        }

    }



	private static void drawMenu(Graphics graphics, int midY) {
		drawPanel(graphics, 0, 47, 176, 114, 0, -1811939328);
		// Rows are 15 apart and the block is centred near y=104. For example, 3 rows are drawn at
		// y = 90, 105 and 120.
		int y = 104 - (Math.min(itemCount, visibleRows) - 1) * 7;
		for (int row = 0; row < Math.min(itemCount, visibleRows); row++) {
			int index;
			// The row index wraps past the end of the list, but the highlight compares the
			// unwrapped row + listScroll with itemIndex.
			if ((index = (listScroll + row) % itemCount) >= 0) {
				// The top 4 bits of a menu item are masked off to get the text id.
				String label = getText(menuItems[index] & 0xfffffff);
				fonts[0].measureText(label.toUpperCase());
				if (row + listScroll == itemIndex) {
					fonts[0].setPalette(1);
					sprites[15].draw(GameUtils.screenGraphics, 5, 88, y - 6, 0);
				} else {
					fonts[0].setPalette(2);
				}
				fonts[0].drawString(graphics, label.toUpperCase(), 88, y, 3);
			}
			y += 15;
		}
	}

	public static boolean isDirectionHeld(int direction, long duration) {
		// keyPressTime is the time of the last key press, so this measures how long the current
		// press has been held.
		return isDirectionDown(direction) && System.currentTimeMillis() - GameUtils.keyPressTime >= duration;
	}

	// Directions 0..7; odd ones are diagonals made of two neighbouring keys.
	public static boolean isDirectionDown(int direction) {
		switch (direction) {
			case 0:
				return isDirectionKeyDown(0);
			case 1:
				return GameUtils.isKeyDown(9) || (isDirectionKeyDown(0) && isDirectionKeyDown(3));
			case 2:
				return isDirectionKeyDown(3);
			case 3:
				return GameUtils.isKeyDown(15) || (isDirectionKeyDown(1) && isDirectionKeyDown(3));
			case 4:
				return isDirectionKeyDown(1);
			case 5:
				return GameUtils.isKeyDown(13) || (isDirectionKeyDown(1) && isDirectionKeyDown(2));
			case 6:
				return isDirectionKeyDown(2);
			case 7:
				return GameUtils.isKeyDown(7) || (isDirectionKeyDown(0) && isDirectionKeyDown(2));
			default:
				return false;
		}
	}

	private static int directionKey(int direction) {
		switch (direction) {
			case 0:
				return 8;
			case 1:
				return 14;
			case 2:
				return 10;
			case 3:
				return 12;
			case 4:
				return 11;
			case 5:
				return 18;
			case 6:
				return 19;
			default:
				return -1;
		}
	}

	/**
	 * Keys without a second binding map to themselves, so the caller simply checks the same key
	 * twice.
	 */
	static int alternateKey(int key) {
		switch (key) {
			case 8:
				return 1;
			case 10:
				return 3;
			case 11:
				return 5;
			case 12:
				return 4;
			case 14:
				return 2;
			default:
				return key;
		}
	}

	static boolean isDirectionKeyDown(int direction) {
		int key = directionKey(direction);
		return GameUtils.isKeyDown(key) || GameUtils.isKeyDown(alternateKey(key));
	}

	static boolean isDirectionKeyPressed(int direction) {
		int key = directionKey(direction);
		return GameUtils.isKeyPressed(key) || GameUtils.isKeyPressed(alternateKey(key));
	}

	// Octagonal approximation of the vector length.
	public static int approxLength(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int smaller = GameUtils.min(absX, absY);
		// For example, (3,4) gives 7 - 1 - 0 + 0 = 6, and (100,100) gives 200 - 50 - 25 + 6 = 131,
		// against a true length of about 141.
		return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
	}

	public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int range) {
		return approxLength(x1 - x2, y1 - y2) < range;
	}

	public static final int[] newVector() {
		return new int[2];
	}

	public static final int[] newVector(int x, int y) {
		return new int[]{x, y};
	}

	public static final int[] subtract(int[] a, int[] b) {
		int[] result = new int[2];
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
		return result;
	}

	public static final void subtract(int[] a, int[] b, int[] result) {
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}

	public static final void add(int[] a, int[] b, int[] result) {
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	public static final void copy(int[] target, int[] source) {
		target[0] = source[0];
		target[1] = source[1];
	}

	// Scales the vector to unit length in 8.8 fixed point; very short vectors are left as they are.
	public static final void normalize(int[] v) {
		int length;
		if ((length = approxLength(v[0], v[1])) < 4) {
			return;
		}
		v[0] = GameUtils.toFixed(v[0]) / length;
		v[1] = GameUtils.toFixed(v[1]) / length;
	}

	private static int dot(int[] a, int[] b) {
		return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
	}

	public static boolean isAdjacentDirection(int direction, int reference) {
		// Adding 8 keeps the modulus non-negative, so reference 0 counts 7 as adjacent.
		return direction == (reference + 8 + 1) % 8 || direction == (reference + 8) % 8
				|| direction == (reference + 8 - 1) % 8;
	}

	public static int directionTo(int x1, int y1, int x2, int y2) {
		return directionBetween(new int[]{x1, y1}, new int[]{x2, y2});
	}

	public static int directionBetween(int[] from, int[] to) {
		int[] diff;
		normalize(diff = subtract(from, to));
		// diff points from "to" toward "from". 237/256 is about cos 22°, so a vector within
		// roughly 22° of an axis snaps to that axis; anything else falls into a diagonal quadrant.
		int dot2 = dot(Unit.DIRECTION_OFFSETS[2], diff);
		int dot4 = dot(Unit.DIRECTION_OFFSETS[4], diff);
		int dot6 = dot(Unit.DIRECTION_OFFSETS[6], diff);
		int dot0 = dot(Unit.DIRECTION_OFFSETS[0], diff);
		if (dot2 > 237) {
			return 2;
		}
		if (dot4 > 237) {
			return 4;
		}
		if (dot6 > 237) {
			return 6;
		}
		if (dot0 > 237) {
			return 0;
		}
		if (dot2 > 0 && dot4 > 0) {
			return 3;
		}
		if (dot2 > 0 && dot4 < 0) {
			return 1;
		}
		if (dot2 < 0 && dot4 > 0) {
			return 5;
		}
		if (dot2 < 0 && dot4 < 0) {
			return 7;
		}
		// This is reached when the vector was too short to normalize (all dots near 0), so
		// coincident points give direction 2.
		return 2;
	}

	public static final int length(int[] v) {
		return approxLength(v[0], v[1]);
	}

	public static final void scale(int factor, int[] v) {
		v[0] = factor * v[0] >> 8;
		v[1] = factor * v[1] >> 8;
	}

	public static final int directionFromReference(int[] v) {
		return directionBetween(v, Unit.FLAG_TABLE);
	}

	public static boolean hasElapsed(int since, int duration) {
		// The int subtraction still gives the right difference after frameCount wraps around.
		return frameCount - since >= duration;
	}

	public static int elapsedSince(int since) {
		return frameCount - since;
	}

	public static final int randomInclusive(int min, int max) {
		return GameUtils.randomInt(min, max + 1);
	}

	// Sweeps box "moving" by "motion" against box "obstacle"; returns the entry time in 8.8 fixed point or -1.
	public static int sweepTest(int[] moving, int[] obstacle, int[] motion) {
		long entry = 0 << 16;
		long exit = 1 << 16;
		// With no motion on an axis, the boxes must already overlap strictly on that axis, or they
		// never meet.
		if (motion[0] == 0) {
			if (moving[0] >= obstacle[2] || moving[2] <= obstacle[0]) {
				return -1;
			}
		} else {
			// Each edge of the moving box is shifted 256 against the sign of the motion before
			// dividing by the motion. The swap below orders the two times whatever the sign.
			long near = ((long) (moving[0] - (motion[0] > 0 ? 256 : -256) - obstacle[2]) << 16) / motion[0];
			long far = ((long) (moving[2] - (motion[0] > 0 ? 256 : -256) - obstacle[0]) << 16) / motion[0];
			if (near > far) {
				long swap = near;
				near = far;
				far = swap;
			}
			if (near > entry) {
				entry = near;
			}
			if (far < exit) {
				exit = far;
			}
			if (entry > exit) {
				return -1;
			}
		}
		if (motion[1] == 0) {
			if (moving[1] >= obstacle[3] || moving[3] <= obstacle[1]) {
				return -1;
			}
		} else {
			long near = ((long) (moving[1] - (motion[1] > 0 ? 256 : -256) - obstacle[3]) << 16) / motion[1];
			long far = ((long) (moving[3] - (motion[1] > 0 ? 256 : -256) - obstacle[1]) << 16) / motion[1];
			if (near > far) {
				long swap = near;
				near = far;
				far = swap;
			}
			if (near > entry) {
				entry = near;
			}
			if (far < exit) {
				exit = far;
			}
			if (entry > exit) {
				return -1;
			}
		}
		return (int) (entry >> 8);
	}

	public static boolean lineIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
		int[] box = new int[4];
		box[0] = rect[0];
		box[1] = rect[1];
		box[2] = rect[2];
		box[3] = rect[3];
		// This cheaply rejects segments that lie wholly beyond one side of the box.
		if (x1 < box[0] && x2 < box[0] || x1 > box[2] && x2 > box[2] || y1 < box[1] && y2 < box[1]
				|| y1 > box[3] && y2 > box[3]) {
			return false;
		}
		box[0] -= x1;
		box[1] -= y1;
		box[2] -= x1;
		box[3] -= y1;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Side of the line for each corner of the box.
		int corner1 = dx * -box[1] + dy * box[0];
		int corner2 = dx * -box[3] + dy * box[0];
		int corner3 = dx * -box[1] + dy * box[2];
		int corner4 = dx * -box[3] + dy * box[2];
		// Each value is the cross product with the segment direction. The segment misses only when
		// all four corners lie strictly on one side, so a corner exactly on the line counts as a
		// hit.
		if (corner1 < 0 && corner2 < 0 && corner3 < 0 && corner4 < 0
				|| corner1 > 0 && corner2 > 0 && corner3 > 0 && corner4 > 0) {
			return false;
		}
		return true;
	}

	static boolean containsPoint(int x, int y, int[] rect) {
		return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
	}

	static Sprite2 getSpriteSet(int index, int group) {
		Sprite2 sprite = null;
		if (index != -1 && group != -1) {
			switch (group) {
				case 0:
					sprite = index == 7 ? Entity.sharedSprites[0] : Entity.spriteCache[index];
					break;
				case 1:
					sprite = sprites[index];
					break;
				case 2:
					sprite = Entity.sharedSprites[index];
					break;
				case 3:
					sprite = buttonImages[index];
					break;
				default:
					break;
			}
			return sprite;
		}
		return null;
	}

	static int offsetX(int x, int angle, int distance) {
		return x + projectX(distance, GameUtils.wrapAngle(angle));
	}

	static int offsetY(int y, int angle, int distance) {
		return y + projectY(distance, GameUtils.wrapAngle(angle));
	}

	static int projectX(int distance, int angle) {
		return distance * GameUtils.cos(angle) / GameUtils.fixedScale;
	}

	static int projectY(int distance, int angle) {
		return distance * GameUtils.sin(angle) / GameUtils.fixedScale;
	}

	/**
	 * Values are stored little-endian; 0x1234 becomes 0x34 then 0x12.
	 */
	private static void writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) value;
		buffer[offset] = (byte) (value >> 8);
	}

	private static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	private static short readShort(byte[] buffer, int offset) {
		return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
	}

	static int[] delta(int x1, int y1, int x2, int y2, boolean flag) {
		// This returns the shared deltaBuffer, which the next call overwrites.
		deltaBuffer[0] = x2 - x1;
		deltaBuffer[1] = y2 - y1;
		return deltaBuffer;
	}

	static boolean isKeyTriggered(int key) {
		// Key 0 means any key.
		return key == 0 && GameUtils.pressedKey() != -1 || key > 0 && GameUtils.isKeyPressed(key);
	}

	// Shifts the point by the anchor flags (8 right, 1 h-center, 0x20 bottom, 2 v-center).
	private static int[] anchorPosition(int x, int y, int width, int height, int anchor, boolean mirrored) {
		if (mirrored) {
			width = -width;
			height = -height;
		}
		scratchBounds[0] = x;
		scratchBounds[1] = y;
		if ((anchor & 8) != 0) {
			scratchBounds[0] -= width;
		} else if ((anchor & 1) != 0) {
			scratchBounds[0] -= width >> 1;
		}
		if ((anchor & 0x20) != 0) {
			scratchBounds[1] -= height;
		} else if ((anchor & 2) != 0) {
			scratchBounds[1] -= height >> 1;
		}
		return scratchBounds;
	}

	private static void openPack(String text) {
		currentPack = text;
		GameUtils.openResource(text);
	}

	private static void closePack() {
		currentPack = null;
		GameUtils.closeResource();
	}

	static void showNotice(int id) {
		noticeTimer = 30;
		noticeId = id;
	}

	// Runs script command cmd (x, a, h, w) after delay frames; a later call replaces a pending one.
	static void triggerDelayedEvent(int delay, int cmd, int x, int a, int h, int w) {
		delayedTimer = delay;
		delayedEvent[0] = cmd;
		delayedEvent[1] = x;
		delayedEvent[2] = a;
		delayedEvent[3] = h;
		delayedEvent[4] = w;
	}

	private static void setLevelOption(boolean value) {
		// currentIndex must be a valid level index here. Levels not allowed keep their option
		// unchanged.
		if (!levelHasOption[currentIndex]) {
			return;
		}
		levelOptionOn = value;
	}

	private static byte readSaveByte(int index) {
		settingsReader.position = index;
		return settingsReader.data[settingsReader.position++];
	}

	private static void writeSaveByte(int index, byte value) {
		settingsReader.position = index;
		settingsReader.data[settingsReader.position++] = value;
	}

	/**
	 * The 15-byte record holds the setting at byte 1, unlocked level at 6, completed level at 7,
	 * current level at 13 and the progress flag at 14. resetSettings also sets bytes 2, 3 and 8.
	 */
	private static void saveSettings() {
		if (saveBuffer == null) {
			saveBuffer = new byte[15];
		}
		settingsReader = new ByteReader(saveBuffer);
		writeSaveByte(1, (byte) (isLoadPending ? 1 : 0));
		writeSaveByte(6, (byte) difficulty);
		writeSaveByte(7, (byte) bestDifficulty);
		writeSaveByte(13, (byte) currentIndex);
		writeSaveByte(14, (byte) (forceReturn ? 1 : 0));
		try {
			GameUtils.writeRecord("JurassicPark", saveBuffer);
		} catch (Exception ignored) {
		}
	}

	private static void loadSettings() {
		try {
			saveBuffer = GameUtils.readRecord("JurassicPark");
		} catch (Exception ignored) {
			saveBuffer = null;
		}
		// A record of any other length is discarded and replaced by defaults with progress
		// cleared.
		if (saveBuffer != null && saveBuffer.length == 15) {
			settingsReader = new ByteReader(saveBuffer);
			isLoadPending = readSaveByte(1) > 0;
			difficulty = readSaveByte(6);
			bestDifficulty = readSaveByte(7);
			// The bytes are signed, so a stored currentIndex of -1 reads back as -1.
			currentIndex = readSaveByte(13);
			forceReturn = readSaveByte(14) > 0;
			return;
		}
		saveBuffer = new byte[15];
		resetSettings(true);
	}

	private static void resetSettings(boolean resetProgress) {
		saveBuffer[2] = 1;
		saveBuffer[3] = 1;
		if (resetProgress) {
			saveBuffer[6] = 1;
			difficulty = 1;
			saveBuffer[7] = 0;
			bestDifficulty = 0;
		}
		saveBuffer[13] = -1;
		currentIndex = -1;
		saveBuffer[8] = 1;
		forceReturn = false;
		saveSettings();
	}

	public static void drawText(int font, int palette, String text, int x, int y, int anchor) {
		fonts[font].setPalette(palette);
		fonts[font].drawString(GameUtils.screenGraphics, text, x, y, anchor);
	}

	public static void startShake(int strength, int duration) {
		// A shake already running is not replaced; forceShake overrides it and, when the strength
		// is above 1, also starts the last transition pattern.
		if (shakeTimer <= 0) {
			shakeTimer = duration;
			shakeStrength = strength;
			shakeDirection = GameUtils.randomInt(0, 4);
		}
	}

	public static void forceShake(int strength, int duration) {
		shakeTimer = duration;
		shakeStrength = strength;
		shakeDirection = GameUtils.randomInt(0, 4);
		if (shakeStrength > 1 && !Unit.hidden) {
			Transition.begin(Transition.patterns.length - 1);
		}
	}

	private static void startEntry(int index, boolean marked) {
		// The previous run is stopped first, so an entity it still holds gets event 23 before the
		// slot is reused.
		stopEntry(index);
		entryEnabled[index] = true;
		entryTicks[index] = -1;
		entryFiredBlocks[index] = -1;
		// entryStarts must hold entryCount + 1 values, because each entry ends where the next one
		// starts.
		entryEnds[index] = entryStarts[index + 1];
		entryVelocityX[index] = 0;
		entryVelocityY[index] = 0;
		int cursor = entryStarts[index] + 2;
		switch (entryTypes[index]) {
			case 2:
				{
					// The entity id is read little-endian from the two bytes after the 2-byte
					// header.
					short entityId = (short) ((scriptData[cursor + 1] & 0xff) << 8 | scriptData[cursor] & 0xff);
					cursor += 2;
					Entity entity;
					if ((entity = Entity.findById(entityId)) != null) {
						entryActors[index] = entity;
						entity.state = 3;
						entity.onEvent(22, -1, -1);
					}
					break;
				}
			case 3:
				entryNpcs[index] = Entity.findById((short) ((scriptData[cursor + 1] & 0xff) << 8 | scriptData[cursor] & 0xff));
				cursor += 2;
				break;
			default:
				break;
		}
		// Two more bytes are skipped for every type before the cursor is stored.
		cursor += 2;
		entryCursors[index] = cursor;
		if (marked) {
			entryFlags[index] |= 2;
			return;
		}
		entryFlags[index] &= ~2;
	}

	private static void stopEntry(int index) {
		entryEnabled[index] = false;
		Entity entity;
		if ((entity = entryActors[index]) != null) {
			entity.onEvent(23, -1, -1);
		}
		entryActors[index] = null;
		entryNpcs[index] = null;
	}

	/**
	 * In script mode the script is ended first, so its entries are stopped before all entries are
	 * stopped again.
	 */
	private static void stopAllEntries() {
		if (mode == 2) {
			endScript();
		}
		for (int i = 0; i < entryCount; i++) {
			stopEntry(i);
		}
	}

	static boolean triggerScript(int triggerId) {
		if (playerActor != null) {
			playerActor.stopAction();
		}
		for (int i = 0; i < triggerCount; i++) {
			if (triggerIds[i] == triggerId) {
				int trigger = i;
				setGameMode(2);
				skipScript = false;
				triggerSeen = false;
				// Remember each level/trigger pair that has already run.
				int key = (currentIndex << 8) + trigger + 1;
				for (int slot = 0; slot < 128 && seenTriggers[slot] != 0 && !triggerSeen; slot++) {
					if (key == seenTriggers[slot]) {
						triggerSeen = true;
					}
				}
				if (!triggerSeen) {
					int slot;
					// When all 128 slots are used, new keys are not stored, so those triggers are
					// reported as unseen every time they run.
					for (slot = 0; slot < 128 && seenTriggers[slot] != 0; slot++) {}
					if (slot < 128) {
						seenTriggers[slot] = (short) key;
					}
				}
				active = true;
				Unit.autoMove = false;
				Unit.aimMarkerShown = false;
				int first = 0;
				// A trigger's entries are stored contiguously in trigger order, so the first index
				// is the sum of the earlier counts. For example, counts {2,3,1} give trigger 2 its
				// entries starting at 5.
				for (int j = 0; j < trigger; j++) {
					first += triggerEntryCounts[j];
				}
				activeStart = first;
				activeCount = triggerEntryCounts[trigger];
				for (int j = 0; j < activeCount; j++) {
					startEntry(activeStart + j, false);
				}
				return true;
			}
		}
		return false;
	}

	static void restartTrigger(int triggerId, boolean marked) {
		for (int i = 0; i < triggerCount; i++) {
			if (triggerIds[i] == triggerId) {
				int first = 0;
				for (int j = 0; j < i; j++) {
					first += triggerEntryCounts[j];
				}
				for (int j = 0; j < triggerEntryCounts[i]; j++) {
					startEntry(first + j, marked);
				}
				return;
			}
		}
	}

	private static void endScript() {
		active = false;
		for (int i = 0; i < activeCount; i++) {
			stopEntry(activeStart + i);
		}
		camera.onEvent(23, -1, -1);
		setGameMode(0);
		Transition.setDirection(1);
	}

    /**
     * Advances script track {@code scriptId} by one tick: runs the command block due at this tick
     * and sets up the per-tick motion towards the next block. Returns true once the track has ended.
     */
    private static boolean advanceScript(int scriptId) {
        // A pointer of -1 marks a finished track. The tick counter stops and no command runs.
        if (entryCursors[scriptId] == -1) {
            return true;
        }
        entryTicks[scriptId]++;
        // Tick at which the current block fires (little-endian 16-bit)
        short blockTick = (short) ((scriptData[entryCursors[scriptId] + 1] & 0xff) << 8 | scriptData[entryCursors[scriptId]] & 0xff);
        // Ticks are compared with == against a signed 16-bit value. Block ticks must therefore
        // rise strictly and stay within 0..32767. A block whose tick is already behind the counter
        // never fires, and the track keeps applying its last velocity.
        if (entryTicks[scriptId] == blockTick) {
            // Skip the 2-byte tick. The next byte is the command count, and each command is a
            // 1-byte opcode followed by its operands.
            int ptr = entryCursors[scriptId] + 2;
            int cmdCount = scriptData[ptr++] & 0xff;
            for (int i = 0; i < cmdCount; i++) {
                int code;
                // Unknown opcodes reach the default case, which skips no operand bytes, so every
                // opcode that carries operands needs its own case that advances ptr past all of
                // them. Otherwise the rest of the block is read from the wrong offset.
                switch (code = scriptData[ptr++] & 0xff) {
                    case 11:
                        {
                            short x = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short y = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // The magnitude is converted and the sign is put back afterwards, so x
                            // = -12 gives -toFixed(12).
                            camTargetX = (x < 0 ? -1 : 1) * toFixed(Math.abs(x));
                            camTargetY = (y < 0 ? -1 : 1) * toFixed(Math.abs(y));
                            break;
                        }
                    case 12:
                        {
                            short x = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short y = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // The target is given relative to the viewport centre. With
                            // viewWidth 240 and x = 200, dx is 80.
                            int dx = x - viewWidth / 2;
                            int dy = y - viewHeight / 2;
                            camTargetX = (dx < 0 ? -1 : 1) * toFixed(Math.abs(dx));
                            camTargetY = (dy < 0 ? -1 : 1) * toFixed(Math.abs(dy));
                            break;
                        }
                    // One operand byte is skipped without effect.
                    case 13:
                        ptr++;
                        break;
                    case 14:
                        // The camera target becomes the anchor derived from the player's current
                        // heading.
                        setCameraTargetOffset(playerActor.direction);
                        camTargetX = facingAnchorX;
                        camTargetY = facingAnchorY;
                        break;
                    case 21: // move actor
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // With no actor, or a weapon-type actor, the operands are still
                            // consumed and only the move is skipped.
                            if (entryActors[scriptId] != null && !isWeaponType(entryActors[scriptId])) {
                                entryActors[scriptId].moveTo((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            }
                            break;
                        }
                    case 22: // set actor animation
                        {
                            // The animation index is read as unsigned 16-bit, while the NPC form
                            // in opcode 42 takes a single byte.
                            int animIdx = (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 2;
                            if (entryActors[scriptId] != null && !isWeaponType(entryActors[scriptId])) {
                                entryActors[scriptId].setAnimation(animIdx, -1);
                            }
                            break;
                        }
                    case 23: // add actor flags
                        {
                            // 32-bit little-endian flag mask.
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            if (entryActors[scriptId] != null) {
                                // Bit 0x800000 also toggles removed, and the full mask, including
                                // that bit, still goes to setFlags.
                                if ((flags & 0x800000) != 0) {
                                    entryActors[scriptId].removed = true;
                                }
                                entryActors[scriptId].setFlag(flags);
                            }
                            break;
                        }
                    case 24: // clear actor flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            if (entryActors[scriptId] != null) {
                                if ((flags & 0x800000) != 0) {
                                    entryActors[scriptId].removed = false;
                                }
                                entryActors[scriptId].clearFlag(flags);
                            }
                            break;
                        }
                    // Four operand bytes are skipped without effect.
                    case 31:
                        ptr += 2;
                        ptr += 2;
                        break;
                    // Two operand bytes are skipped without effect.
                    case 32:
                        ptr += 2;
                        break;
                    case 34:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            sendToEntity(nx, ny, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            sendToEntity(iid, aid, bid, -1);
                            break;
                        }
                    case 36:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short cid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            sendToEntity(iid, aid, bid, cid);
                            break;
                        }
                    case 37:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, -1, -1, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, -1, -1, -1);
                            break;
                        }
                    case 39:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, bid, -1, -1);
                            break;
                        }
                    case 41: // move NPC
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // entryNpcs[scriptId] is dereferenced without a null check, so NPC opcodes
                            // require an NPC bound to this track.
                            entryNpcs[scriptId].moveBy((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            break;
                        }
                    case 42: // set NPC animation
                        {
                            int anim = scriptData[ptr++] & 0xff;
                            entryNpcs[scriptId].setAnimation(anim, -1);
                            break;
                        }
                    case 43: // add NPC flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            // Here, unlike the actor opcodes, a set 0x800000 bit only changes
                            // removed, and the remaining bits are not passed to setFlags.
                            if ((flags & 0x800000) != 0) {
                                entryNpcs[scriptId].removed = true;
                                break;
                            }
                            entryNpcs[scriptId].setFlag(flags);
                            break;
                        }
                    case 44: // clear NPC flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            // When 0x800000 is set, only removed is cleared, and the remaining bits
                            // are not passed to clearFlags.
                            if ((flags & 0x800000) != 0) {
                                entryNpcs[scriptId].removed = false;
                                break;
                            }
                            entryNpcs[scriptId].clearFlag(flags);
                            break;
                        }
                    case 50:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(100, iid, aid, -1, -1);
                            break;
                        }
                    case 62:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(113, iid, -1, -1, -1);
                            break;
                        }
                    case 63:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short cid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, bid, cid, -1);
                            break;
                        }
                    case 65:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(117, iid, -1, -1, -1);
                            break;
                        }
                    case 68:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(122, iid, aid, -1, -1);
                            break;
                        }
                    case 73:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(130, iid, aid, -1, -1);
                            break;
                        }
                    case 75:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(132, iid, aid, -1, -1);
                            break;
                        }
                    case 76:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(133, iid, aid, -1, -1);
                        }
                        // falls through
                    case 77:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(134, iid, aid, -1, -1);
                        }
                        // falls through
                    case 78:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(135, iid, aid, bid, -1);
                            break;
                        }
                    case 79:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(136, iid, aid, -1, -1);
                            break;
                        }
                    case 80:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(138, iid, aid, -1, -1);
                            break;
                        }
                    case 87:
                        {
                            byte arg = scriptData[ptr++];
                            // Only a zero argument starts the transition and timer 5. Other values
                            // consume the byte and do nothing.
                            if (arg == 0) {
                                Transition.startFlash(0, 100, 1, 4);
                                startShake(5, 10);
                            }
                            break;
                        }
                    case 88:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            setDragPoint((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            break;
                        }
                    case 89: // dialog with optional icon
                        {
                            // Operand layout: 6 skipped bytes, a 16-bit dialog id, 1 skipped byte,
                            // the dialog argument, focus, a 16-bit cursor id, 1 skipped byte, resetShop, a
                            // 16-bit entity id and a 1-byte item index, 18 bytes in all.
                            ptr += 2;
                            ptr += 2;
                            ptr += 2;
                            short dialogId = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            ptr++;
                            byte dialogArg = scriptData[ptr++];
                            showDialog(-1, dialogId, -1, 178, -1, dialogArg, 33);
                            setOpenAxis(-1);
                            byte focus = scriptData[ptr++];
                            short cursorId = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            ptr++;
                            setDialogClose(focus, cursorId, true);
                            byte resetShop = scriptData[ptr++];
                            // The shop fields are reset only when resetShop is 1, dialogType is not 1
                            // and contentText is set.
                            if (resetShop == 1) {
                                if (dialogType != 1 && contentText != null) {
                                    typewriterSpeed = 30;
                                    typewriterTicks = 0;
                                    revealedChars = 0;
                                }
                            }
                            short entityId = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            byte iconItem = scriptData[ptr++];
                            Entity entity;
                            // An entity id of zero or below means no icon, and the icon fields
                            // keep their previous values.
                            if ((entity = entityId <= 0 ? null : Entity.findById(entityId)) != null) {
                                Sprite icon = entity.anim;
                                // These entity kinds are drawn through effectSprite instead of
                                // their own sprite. Frame 3 or 2 is chosen by whether the entity
                                // is active, and type 6 uses frame 6.
                                if (entity.kind == 2 && entity.sheetId == 0 || entity.kind == 0 && entity.sheetId == 7) {
                                    effectSprite.setAnimation(Entity.isAlive(entity) ? 3 : 2, -1);
                                    icon = effectSprite;
                                } else if (entity.kind == 6) {
                                    effectSprite.setAnimation(6, -1);
                                    icon = effectSprite;
                                }
                                iconSprite = icon;
                                iconOnRight = iconItem;
                                if (iconSprite != null) {
                                    // Item index 0 clears bit 0 of the icon sprite's flags and
                                    // uses the fixed 16/32 layout. Any other value sets that bit
                                    // and derives iconOffsetX from dialogBoxWidth. For example, a
                                    // width of 200 gives 184.
                                    if (iconOnRight == 0) {
                                        iconSprite.flipFlags &= ~1;
                                    } else {
                                        iconSprite.flipFlags |= 1;
                                    }
                                    iconOffsetX = dialogBoxWidth - 16;
                                    if (iconOnRight == 0) {
                                        iconOffsetX = 16;
                                        textIndent = 32;
                                    }
                                    layoutDialog();
                                }
                            }
                            break;
                        }
                    case 90:
                        runCommand(175, -1, -1, -1, -1);
                        break;
                    case 91:
                        {
                            byte animSet = scriptData[ptr++];
                            // Any positive byte selects column 1, and zero or negative selects
                            // column 0. The column must be loaded before mappedAnimation reads it.
                            if (animSet > 0) {
                                Unit.selectAnimationSet(1);
                            } else {
                                Unit.selectAnimationSet(0);
                            }
                            cameraActor.setAnimation(Unit.mappedAnimation(2), -1);
                            break;
                        }
                    case 100:
                        {
                            short anim = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            byte loop = scriptData[ptr++];
                            // Unlike opcodes 21 and 22, this has no null or weapon-type check, so
                            // it requires an actor bound to this track.
                            entryActors[scriptId].playAnimation(anim, loop, true);
                            break;
                        }
                    case 101:
                        {
                            byte order = scriptData[ptr++];
                            entryActors[scriptId].drawOrder = order + 10;
                            break;
                        }
                    case 102:
                        {
                            short arg = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // While forceReturn is set, the operand is consumed but the command is
                            // not run.
                            if (!forceReturn) {
                                runCommand(169, arg, -1, -1, -1);
                            }
                            break;
                        }
                    case 103:
                        {
                            byte option;
                            setLevelOption((option = scriptData[ptr++]) > 0);
                            break;
                        }
                    case 104:
                        {
                            short arg = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(172, arg, -1, -1, -1);
                            break;
                        }
                    case 105:
                        {
                            short arg = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(173, arg, -1, -1, -1);
                            break;
                        }
                    case 106:
                        {
                            short arg = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(174, arg, -1, -1, -1);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Velocities are reset before the look-ahead. A next block whose first command is not
            // the matching move opcode for this track type therefore leaves the object still until
            // it fires.
            entryVelocityX[scriptId] = 0;
            entryVelocityY[scriptId] = 0;
            // This keeps the start of the block that just fired.
            entryFiredBlocks[scriptId] = entryCursors[scriptId];
            // The track ends once the read position reaches entryEnds, so the end offset must
            // fall exactly on a block boundary.
            if (ptr >= entryEnds[scriptId]) {
                entryCursors[scriptId] = -1;
            } else {
                entryCursors[scriptId] = ptr;
                // Spread the next block's target position over the ticks until it fires
                int tick = entryTicks[scriptId];
                // This is the tick of the next block, signed 16-bit like blockTick.
                int nextTick = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                switch (entryTypes[scriptId]) {
                    case 1: // camera
                        if (scriptData[ptr + 3] == 11) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)));
                            
                            entryVelocityX[scriptId] = fixedDiv(nx - camTargetX, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            entryVelocityY[scriptId] = fixedDiv(ny - camTargetY, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                        } else if (scriptData[ptr + 3] == 12) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) - viewWidth / 2 < 0 ? -1
                                    : 1) * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)
                                    - viewWidth / 2));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) - viewHeight / 2 < 0 ? -1
                                    : 1) * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)
                                    - viewHeight / 2));
                            
                            entryVelocityX[scriptId] = fixedDiv(nx - camTargetX, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            entryVelocityY[scriptId] = fixedDiv(ny - camTargetY, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                        } else if (scriptData[ptr + 3] == 14) {
                            setCameraTargetOffset(playerActor.direction);
                            int nx = facingAnchorX;
                            int ny = facingAnchorY;
                            
                            entryVelocityX[scriptId] = fixedDiv(nx - camTargetX, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            entryVelocityY[scriptId] = fixedDiv(ny - camTargetY, (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                        }
                        break;
                    case 2: // actor
                        // Velocity is set only when the next block starts with a move-actor
                        // command and the actor is present and not a weapon type.
                        if (entryActors[scriptId] != null && !isWeaponType(entryActors[scriptId]) && scriptData[ptr + 3] == 21) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)));
                            
                            // The distance is measured from the actor's current position, so any
                            // move made by the block that just fired is already included.
                            entryVelocityX[scriptId] = fixedDiv(fixedSub(nx, entryActors[scriptId].posX), (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            entryVelocityY[scriptId] = fixedDiv(fixedSub(ny, entryActors[scriptId].posY), (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            if (Entity.isAlive(entryActors[scriptId])) {
                                Unit unit = (Unit) entryActors[scriptId];
                                unit.direction = directionTo(nx, ny, unit.posX, unit.posY);
                                int step = -1;
                                // Units of type 5 or 6 in stance 5..10 also take continueFacingAnimation(5) as
                                // they start this motion.
                                if (unit.kind == 5 && unit.sheetId >= 5 && unit.sheetId <= 10) {
                                    step = 5;
                                } else if (unit.kind == 6 && unit.sheetId >= 5 && unit.sheetId <= 10) {
                                    step = 5;
                                }
                                if (step > -1) {
                                    unit.continueFacingAnimation(step, -1);
                                }
                            }
                        }
                        break;
                    case 3: // NPC
                        // NPC velocity is set only when the next block starts with opcode 41.
                        if (scriptData[ptr + 3] == 41) {
                            short nx = (short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff);
                            short ny = (short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff);
                            
                            entryVelocityX[scriptId] = fixedDiv(fixedSub((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), entryNpcs[scriptId].posX), (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                            entryVelocityY[scriptId] = fixedDiv(fixedSub((ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)), entryNpcs[scriptId].posY), (nextTick - tick < 0 ? -1 : 1) * toFixed(Math.abs(nextTick - tick)));
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((entryFlags[scriptId] & 1) != 0) {
            switch (entryTypes[scriptId]) {
                case 1:
                    // The camera target accumulates velocity on non-firing ticks. On the firing
                    // tick, the block's own command sets the target directly.
                    camTargetX += entryVelocityX[scriptId];
                    camTargetY += entryVelocityY[scriptId];
                    break;
                case 2:
                    if (entryActors[scriptId] != null && !isWeaponType(entryActors[scriptId])) {
                        // The new position is built from posX plus the velocity and set through
                        // setX and setY.
                        entryActors[scriptId].setX(entryActors[scriptId].posX + entryVelocityX[scriptId]);
                        entryActors[scriptId].setY(entryActors[scriptId].posY + entryVelocityY[scriptId]);
                    }
                    break;
                case 3:
                    entryNpcs[scriptId].setX(entryNpcs[scriptId].posX + entryVelocityX[scriptId]);
                    entryNpcs[scriptId].setY(entryNpcs[scriptId].posY + entryVelocityY[scriptId]);
                    break;
                default:
                    break;
            }
        }
        // This returns false on the tick that ran the last block. True is only returned from the
        // next call on, when the pointer is already -1.
        return false;
    }

    private static boolean allFinished() {
        boolean allDone = true;

        for (int index = 0; index < activeCount; index++) {
            // This uses &= rather than && so that every script in the range is advanced even after
            // one reports unfinished. An empty range (activeCount 0) counts as finished.
            allDone &= advanceScript(activeStart + index);
        }

        return allDone;
    }

    private static void dispatchPending() {
        for (int slot = 0; slot < entryCount; slot++) {
            // Only visible slots outside the current part's range are advanced here, because that
            // range is stepped by allFinished.
            if (entryEnabled[slot] && (slot < activeStart || slot >= activeStart + activeCount)) {
                boolean finished = advanceScript(slot);

                if (finished) {
                    // Flag bit 2 marks a looping slot. It reloads its frame when its script ends,
                    // and a slot without the bit is released instead.
                    if ((entryFlags[slot] & 2) != 0) {
                        startEntry(slot, true);
                    } else {
                        stopEntry(slot);
                    }
                }
            }
        }
    }

    private static void updateTurn() {
        if (skipScript) {
            // While the sprite buffer has changed, the scripts in the range are stepped to
            // completion within this call, resetting dialogType and updating the camera on each
            // pass, before frames are reloaded and the flag is cleared.
            while (!allFinished()) {
                dialogType = -1;

                updateCamera();
            }

            endScript();
            skipScript = false;
            return;
        }

        if (allFinished()) {
            endScript();
        }

        // cancelRequested is cleared only when no message is pending. While pendingText is non-null,
        // each turn shows it again and returns here.
        if (cancelRequested) {
            if (pendingText != null) {
                startScrollText(pendingText, 156);
                return;
            }

            cancelRequested = false;
        }
    }

    static void runCommand(int cmd, int arg1, int arg2, int arg3, int arg4) {
        switch (cmd) {
        // Only command 10 passes an argument to the entity; the rest pass -1.
        case 10:
            sendToEntity(arg1, cmd, arg2, -1);
            break;
        case 11:
        case 12:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            sendToEntity(arg1, cmd, -1, -1);
            break;
        // arg1 of 0 fires the trigger, 1 deactivates it and 2 activates it. Other values are ignored.
        case 100:
            if (arg1 == 0) {
                triggerScript(arg2);
            } else if (arg1 == 1) {
                restartTrigger(arg2, false);
            } else if (arg1 == 2) {
                restartTrigger(arg2, true);
            }
            break;
        case 101: {
            int actionArg = arg2;
            int groupId = arg1;

            for (int i = 0; i < triggerCount; i++) {
                if (triggerIds[i] != groupId) {
                    continue;
                }

                int action = actionArg;
                int slot = i;
                // stage index in the high byte, part number (1-based) in the low byte
                int packed = (currentIndex << 8) + slot + 1;

                // The registry holds up to 128 packed keys and zero marks an empty entry. For
                // example, stage 3, part 0 packs to 769. Once triggerSeen is true, later
                // calls neither search nor record. When all 128 entries are used, the key is
                // dropped.
                for (int j = 0; j < 128 && seenTriggers[j] != 0 && !triggerSeen; j++) {
                    if (packed == seenTriggers[j]) {
                        triggerSeen = true;
                    }
                }

                if (!triggerSeen) {
                    int free = 0;

                    while (free < 128 && seenTriggers[free] != 0) {
                        free++;
                    }

                    if (free < 128) {
                        seenTriggers[free] = (short) packed;
                    }
                }

                // The start of the part's slot range is the sum of the repeat counts of the
                // earlier parts. For example, triggerEntryCounts {2,3,1} with slot 2 gives activeStart 5 and
                // activeCount 1.
                int startIdx = 0;

                for (int j = 0; j < slot; j++) {
                    startIdx += triggerEntryCounts[j];
                }

                activeStart = startIdx;
                activeCount = triggerEntryCounts[slot];

                // action 0 releases the slots, 1 hides them and 2 shows them. Any other value still
                // moves the current range to this part.
                for (int j = 0; j < activeCount; j++) {
                    switch (action) {
                    case 0:
                        stopEntry(activeStart + j);

                        break;
                    case 1:
                        entryEnabled[activeStart + j] = false;

                        break;
                    case 2:
                        entryEnabled[activeStart + j] = true;

                        break;
                    default:
                        break;
                    }
                }

                // Only the first part whose reference matches is handled.
                active = false;
                break;
            }

            break;
        }
        case 102: {
            int pid = arg1;

            for (int part = 0; part < triggerCount; part++) {
                if (triggerIds[part] != pid) {
                    continue;
                }

                int offset = 0;

                for (int k = 0; k < part; k++) {
                    offset += triggerEntryCounts[k];
                }

                // Clearing bit 2 stops these slots from looping, so dispatchPending releases them
                // when their scripts end.
                for (int j = 0; j < triggerEntryCounts[part]; j++) {
                    entryFlags[offset + j] &= ~2;
                }

                break;
            }

            break;
        }
        case 113: {
            Entity entity = Entity.findById(arg1);
            if (entity != null) {
                // Fixed-point values are converted through their absolute value and then
                // re-signed, so negative positions round the same way as positive ones. The same
                // pattern appears in the commands below.
                int camX = toPixels(Math.abs(entity.posX)) * (entity.posX < 0 ? -1 : 1);
                int camY = toPixels(Math.abs(entity.posY)) * (entity.posY < 0 ? -1 : 1);
                // The view is centred on the entity, but the horizontal centring is skipped in
                // special mode.
                if (!isSpecialMode()) {
                    camX -= viewWidth / 2;
                }
                int viewY = camY - viewHeight / 2;

                if (paused) {
                    dialogOpen = true;
                }

                Sprite.moveTo(1, camX, viewY);

                camera.moveTo(toFixed(Math.abs(Sprite.viewLeft(1))) * (Sprite.viewLeft(1) < 0 ? -1 : 1),
                        toFixed(Math.abs(Sprite.viewTop(1))) * (Sprite.viewTop(1) < 0 ? -1 : 1));

                // The camera target is set to the new camera position so that later camera updates
                // start from it.
                camTargetX = camera.posX;
                camTargetY = camera.posY;
            }

            break;
        }
        // arg1 of -1 resets the menu, -2 does nothing, and any other value opens that menu.
        case 114:
            if (arg1 == -1) {
                resetMenu();
            } else if (arg1 != -2) {
                openMenu(arg1);
            }

            break;
        case 115:
            showExtras();

            break;
        case 117:
            playSoundInternal(arg1, 1);

            break;
        case 118:
            break;
        case 122: {
            Unit unit;

            if (arg1 == 0) {
                unit = playerActor;
            } else {
                unit = Unit.getById(arg1);
            }

            Entity goal = Unit.getById(arg2);

            if (unit != null && goal != null) {
                // These paths return from runCommand entirely when the unit is not a player (kind 5).
                if (unit.kind != 5) {
                    return;
                }

                unit.goalPoint = new int[] { goal.posX, goal.posY };
                unit.tryPathTo(unit.goalPoint);
                unit.continueFacingAnimation(5, -1);
                unit.setFlag(536870912);

                // A move is counted only if waypoints is still non-null after the path calls.
                if (unit.goalPoint != null) {
                    actionCount++;
                }
            }

            break;
        }
        // Screen 7 opens only after at least one counted move.
        case 123:
            if (actionCount > 0) {
                modeFrames = 0;
                setGameMode(7);
            }

            break;
        case 125:
            setGameMode(9);

            break;
        case 130:
            ((Unit) Entity.findById(arg1)).target = (Unit) Entity.findById(arg2);

            break;
        // arg1 picks the choice group and arg2 picks the variant. In group 0, arg2 of 2 and any other
        // non-zero value behave the same. In group 1, a value of arg2 other than 0 or 2 leaves
        // screenFade unchanged.
        case 132:
            switch (arg1) {
            case 0:
                switch (arg2) {
                case 0:
                    screenFade = 0;
                    break;
                case 2:
                    screenFade = 5;
                    fadeFramesLeft = 12;
                    fadeFrames = 12;
                    break;
                default:
                    screenFade = 5;
                    fadeFramesLeft = 12;
                    fadeFrames = 12;
                    break;
                }
                break;
            case 1:
                switch (arg2) {
                case 0:
                    screenFade = 1;
                    break;
                case 2:
                    screenFade = 6;
                    fadeFrames = 12;
                    fadeFramesLeft = 12;
                    break;
                default:
                    break;
                }
                break;
            case 2:
                screenFade = 11;
                fadeFramesLeft = 10;
                fadeFrames = 10;
                break;
            default:
                break;
            }
            break;
        case 133:
            Unit.applyItem(arg2, arg1, arg3);
            break;
        case 134: {
            Unit unit;
            if (arg1 == 0) {
                unit = playerActor;
            } else {
                unit = Unit.getById(arg1);
            }

            Entity goal = Unit.getById(arg2);

            if (unit != null && goal != null) {
                if (unit.kind != 5) {
                    return;
                }

                unit.goalPoint = new int[] { goal.posX, goal.posY };
                unit.tryPathTo(unit.goalPoint);
                unit.continueFacingAnimation(5, -1);

                // This behaves like command 122, but it sets active and does not count the
                // move.
                active = true;
                unit.setFlag(536870912);
            }

            break;
        }
        case 135: {
            int spawnX = toFixed(Math.abs(arg2)) * (arg2 < 0 ? -1 : 1);
            int spawnY = toFixed(Math.abs(arg3)) * (arg3 < 0 ? -1 : 1);

            new Unit();

            switch (arg1) {
            case 0:
                Unit.spawnBlast(spawnX, spawnY, 1, false);
                break;
            case 1:
                Unit.spawnBlast(spawnX, spawnY, 0, false);
                break;
            case 2:
                Entity.spawn(randomInt(3, 8 + 1), spawnX, spawnY, Integer.MAX_VALUE);
                break;
            default:
                break;
            }
            break;
        }
        case 136: {
            // snapshot of the current stage state
            int checkpointArg = arg2;
            int targetId = arg1;

            // The buffer is zeroed first so that bytes past the last written record read as zero.
            for (int i = 0; i < checkpointRecords.length; i++) {
                checkpointRecords[i] = 0;
            }

            savedStats[0] = clearCount;
            savedStats[1] = hitsTaken;

            for (int i = 0; i < objectives.length; i++) {
                System.arraycopy(objectives[i], 0, checkpointObjectives[i], 0, objectives[i].length);
            }

            // Setting this keeps initMapState from reallocating the slot arrays, so the copies
            // taken here survive a reload.
            initialized = true;

            Entity target = Entity.findById(targetId);
            checkpointPos[0] = target.posX;
            checkpointPos[1] = target.posY;
            checkpointDragPoint[0] = dragPointX;
            checkpointDragPoint[1] = dragPointY;

            checkpointNotice = checkpointArg;

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 12; j++) {
                    checkpointTypeAvailable[i][j] = Unit.typeAvailable[i][j];
                    System.arraycopy(Unit.statsBySide[i][j], 0, checkpointStatsBySide[i][j], 0, 8);
                }
            }

            if (playerActor == null) {
                checkpointPlayerId = -1;
            } else {
                checkpointPlayerId = playerActor.id;
            }

            if (playerActor != null && playerActor.pathNodes != null) {
                checkpointGroup = playerActor.pathNodes[0];
            } else {
                checkpointGroup = -1;
            }

            // Outside special mode the previously saved value is kept.
            if (isSpecialMode()) {
                checkpointSupportKind = Unit.isSupportKind(cameraActor.kind);
            }

            // The active unit id is stored as 0 when Unit.hidden is false.
            if (Unit.hidden) {
                checkpointActiveUnitId = Unit.activeUnit.id;
                checkpointCounter = Unit.counter;
            } else {
                checkpointActiveUnitId = 0;
            }

            checkpointInvincible = isInvincible;
            checkpointLevelOption = levelOptionOn;
            checkpointFadeMode = Transition.fadeMode;
            checkpointFadeLevel = Transition.fadeLevel;

            // 20 bytes per active entity
            int offset = 0;
            // Each alive entity takes a 20-byte record in table order, so the third alive entity
            // starts at offset 40. The layout is: id at 0, pixel x at 2, pixel y at 4, state at 6,
            // flags at 8 to 11 (low byte first), animation id at 12, animation frame at 14 (0 when there
            // is none), layer at 16, direction at 17, not passive at 18 and active (initBlock done) at 19.
            for (int i = 0; i < Entity.entities.length; i++) {
                Entity entity = Entity.entities[i];
                if (entity != null && entity.alive) {
                    writeShort(checkpointRecords, offset, (short) entity.id);
                    writeShort(checkpointRecords, offset + 2, (short) (toPixels(Math.abs(entity.posX)) * (entity.posX < 0 ? -1 : 1)));
                    writeShort(checkpointRecords, offset + 4, (short) (toPixels(Math.abs(entity.posY)) * (entity.posY < 0 ? -1 : 1)));
                    writeShort(checkpointRecords, offset + 6, (short) entity.state);

                    int flags = entity.renderFlags;
                    int pos = offset + 8;
                    checkpointRecords[pos++] = (byte) flags;
                    checkpointRecords[pos++] = (byte) (flags >> 8);
                    checkpointRecords[pos++] = (byte) (flags >> 16);
                    checkpointRecords[pos] = (byte) (flags >>> 24);

                    writeShort(checkpointRecords, offset + 12, entity.anim == null ? (short) 0 : (short) entity.anim.getAnimation());
                    writeShort(checkpointRecords, offset + 14, entity.anim == null ? (short) 0 : (short) entity.anim.getFrame());
                    checkpointRecords[offset + 16] = (byte) entity.layer;
                    checkpointRecords[offset + 17] = (byte) entity.direction;
                    checkpointRecords[offset + 18] = (byte) (entity.passive ? 0 : 1);
                    checkpointRecords[offset + 19] = (byte) (((Unit) entity).active ? 1 : 0);
                    offset += 20;
                }
            }

            Unit.statusTimer = 1500;
            Unit.statusText = getText(122);

            break;
        }
        case 138:
            startShake(arg1, arg2);

            break;
        case 142:
            if (!forceReturn) {
                selectedOption = arg1;
            }

            break;
        case 144:
            playerActor.stopMoving();
            playerActor.phase = 1;
            battleStarted = true;
            playerActor.timer = 0;
            break;
        case 150:
        case 160:
            break;
        case 153:
            break;
        case 156:
            active = true;
            playerActor.continueFacingAnimation(52, 1);

            break;
        case 159:
            if (arg1 == 1) {
                airborne = true;
            } else {
                airborne = false;
            }

            playerActor.parentNode = Entity.findById(arg2);

            break;
        case 161:
            startCombo(Unit.activeUnit);
            winTrigger = arg1;
            loseTrigger = arg2;
            break;
        case 164:
            playerActor.moveTo(toFixed(Math.abs(arg1)) * (arg1 < 0 ? -1 : 1), toFixed(Math.abs(arg2)) * (arg2 < 0 ? -1 : 1), arg3);

            break;
        case 165:
            setDragPoint(toFixed(Math.abs(arg1)) * (arg1 < 0 ? -1 : 1), toFixed(Math.abs(arg2)) * (arg2 < 0 ? -1 : 1));

            break;
        case 166:
            Unit.cursorX = arg1 * 12;
            Unit.escapeX = arg2;
            Unit.cursorY = arg2 * Config.frameRate;
            Unit.escapeY = arg3 * 12;
            Unit.moraleStage = 1;
            Unit.queueDelay = 0;
            // The counts from arg1 and arg3 are scaled by 12. For example, arg3 of 2 and arg2 of 5 give
            // pingCount 24 and coins 120.
            Unit.currentIndex = Unit.escapeY * Unit.escapeX;
            Unit.queueTimer = arg4;

            // The 70 s countdown starts only on stage 2 of special level 6.
            if (currentIndex == 6 && Unit.queueTimer == 2) {
                Unit.startCountdown();
            }

            cameraActor.setCommand(9);
            break;
        case 167: {
            // The spawn point is 272 pixels right of the view's left edge and 104 pixels below its
            // top.
            int spawnX = Sprite.viewLeft(1) + 176 + 96;
            int spawnY = Sprite.viewTop(1) + 104;

            Unit.boss.initAt(toFixed(Math.abs(spawnX)) * (spawnX < 0 ? -1 : 1), toFixed(Math.abs(spawnY)) * (spawnY < 0 ? -1 : 1));

            // The boss (type 36) takes the power and attack parameters. An arg2 of 0 gives attack
            // mode 2, 1 gives mode 1, and any other value gives mode 2 and opens the dialog.
            if (Unit.boss.kind == 36) {
                Unit.selectedIndex = toFixed(arg1);
                if (Unit.selectedIndex > 0) {
                    Unit.selectedX = 1;
                    Unit.boss.setSpeed(Unit.selectedIndex);
                }
                if (arg2 == 0) {
                    Unit.bossAttack = 2;
                } else if (arg2 == 1) {
                    Unit.bossAttack = 1;
                } else {
                    Unit.bossAttack = 2;
                    Unit.bossAlternates = true;
                }
            }
            break;
        }
        case 168: {
            Unit unit = Unit.getById(arg1);
            unit.passive = true;
            unit.active = true;

            // The unit enters from the side opposite the player. When the player's screenX is
            // above 88, it is placed one width left of the view and faces direction 2. Otherwise
            // it is placed one width past the view's x plus 176 and faces direction 6.
            if (playerActor.screenX > 88) {
                unit.direction = 2;
                unit.posX = toFixed(Sprite.viewLeft(1) - unit.width);
            } else {
                unit.direction = 6;
                unit.posX = toFixed(Sprite.viewLeft(1) + 176 + unit.width);
            }

            unit.posY = toFixed(Sprite.viewTop(1) + 104 + unit.height / 2);
            unit.speed = Unit.minSpacing;
            unit.setBobState(0);
            unit.setAnimation(26, -1);

            playSoundInternal(24, 1);
            break;
        }
        // While the sprite buffer has changed, the message request is ignored.
        case 169:
            if (!skipScript) {
                cancelRequested = true;
                pendingText = getText(arg1);
            }

            break;
        case 170:
            if (arg2 > 0) {
                Entity dest = (Unit) Entity.findById(arg2);
                respawnX = dest.posX;
                respawnY = dest.posY;
                respawnDirection = arg3;

                setGameMode(15);
            }

            break;
        case 171:
            if (arg1 == 1) {
                Unit.selectAnimationSet(1);
            } else {
                Unit.selectAnimationSet(0);
            }

            cameraActor.setAnimation(Unit.mappedAnimation(2), -1);

            break;
        case 172: {
            int sid = arg1;
            // Each slot is a pair of an id and a state, where state 0 is free, 1 is active and 2
            // is completed. An id already held with a non-zero state is not added twice.
            for (int i = 0; i < objectives.length; i++) {
                if (objectives[i][0] == sid && objectives[i][1] != 0) {
                    return;
                }
            }

            int firstFree = -1;
            for (int i = 0; i < objectives.length; i++) {
                if (objectives[i][1] == 0) {
                    firstFree = i;

                    break;
                }
            }

            // When all slots are taken, the request is ignored with no dialog or sound.
            if (firstFree != -1) {
                objectives[firstFree][0] = sid;
                objectives[firstFree][1] = 1;

                showDialog(141, sid, 88, -1, -1, 0, 3);

                textAnchor = 17;
                titlePalette = 5;

                playSoundInternal(7, 1);
                GameUtils.triggerEffect();
            }

            break;
        }
        // Every slot holding this id in state 1 moves to state 2, and a dialog is shown for each
        // one.
        case 173: {
            int sid = arg1;
            for (int i = 0; i < objectives.length; i++) {
                if (objectives[i][0] == sid && objectives[i][1] == 1) {
                    objectives[i][1] = 2;

                    showDialog(142, sid, 88, -1, -1, 0, 3);

                    textAnchor = 17;
                    titlePalette = 4;

                    playSoundInternal(7, 1);
                }
            }

            break;
        }
        case 174:
            if (arg1 > 0) {
                Unit actor = (Unit) Entity.findById(arg1);

                if (actor != null) {
                    actor.activate();
                }
            }

            break;
        case 175:
            levelWon = true;
            isPaused = true;
            // This reuses command 132 with group 1, variant 2, which sets screenFade to 6 and both
            // choice timers to 12.
            runCommand(132, 1, 2, -1, -1);

            break;
        default:
            break;
        }
    }

    /**
     * An id with no matching entity is ignored.
     */
    static void sendToEntity(int id, int cmd, int arg, int extra) {
        Entity entity;

        if ((entity = Entity.findById(id)) != null) {
            entity.onEvent(cmd, arg, extra);
        }
    }

    private static void initMapState() {
        if (playerActor != null) {
            Unit.activeUnit = null;
        }

        if (playerActor != null) {
            if (!Unit.hidden) {
                cameraSubject = playerActor;
            } else {
                if (Unit.activeUnit != null) {
                    cameraSubject = Unit.activeUnit;
                }
            }
        }

        // The slot arrays are allocated only until the first checkpoint has been taken.
        if (!initialized) {
            objectives = new int[10][2];
            checkpointObjectives = new int[10][2];
        }

        leadStepX = 0;
        leadStepY = 0;

        for (int i = 0; i < 3; i++) {
            cameraFrameCounts[i] = 0;
        }

        // The camera starts at the anchor offset for the current world's facing, and the map
        // offset records its distance from that world.
        setCameraTargetOffset(cameraSubject.direction);
        camTargetX = facingAnchorX;
        camTargetY = facingAnchorY;
        camera.moveTo(camTargetX, camTargetY);

        cameraOffsetX = camera.posX - cameraSubject.posX;
        cameraOffsetY = camera.posY - cameraSubject.posY;

        cameraMode = 3;

        active = false;

        hudHidden = false;
        actionCount = 0;

        // currentIndex must be a valid index into levelMusicIds.
        playSoundOptional(levelMusic = levelMusicIds[currentIndex], true);
    }


    private void paintFrame() {
        setClip(0, 0, 176, 208);
        frameStart = System.currentTimeMillis();
        Entity.drawAll();
        frameStart = System.currentTimeMillis();
        switch (mode) {
            case 13:
                Graphics gfx = screenGraphics;
                if(mode == 13) {
                if (leftCursor != null && bottomPanel != null && barSprite != null) {
                    leftCursor.draw();
                    leftCursor.update(frameDelta);
                    bottomPanel.draw();
                    bottomPanel.update(frameDelta);
                    barSprite.draw(gfx, 3, 88, 52, 0);
                    barSprite.draw(gfx, 1, 88, 52, 0);
                    int[] rect = new int[4];

                         for (int side =0; side <2; side++) {
                             if (side == 0) {
                                 barSprite.getBounds(rect, 4, 88, 52, 0);
                             } else {
                                 barSprite.getBounds(rect, 2, 88, 52, 0);
                             }
                             // barW is the width of the missing part. With a 40 px frame, barMax
                             // 100 and barValue 75, it gives 10 px. barMax must not be 0.
                             int barW = ((rect[2] - rect[0]) * (barMax - barValue)) / barMax;  // 根据血量比例计算宽度
                             int barH = rect[3] - rect[1];

                             // Side 0 clips the missing part at the right edge and side 1 at the
                             // left. The clip runs from barH above y = 52 for twice barH, so it
                             // covers the frame around that line.
                             if (side == 0) {
                                 // 渲染图层0：从右向左
                                 setClip(gfx, rect[2] - barW, 52 - barH, barW, barH <<1);
                             } else {
                                 // 渲染图层1：从左向右
                                 setClip(gfx, rect[0], 52 - barH, barW, barH <<1);
                             }
                             barSprite.draw(gfx, (side == 0) ? 4 : 2, 88, 52, 0);
                         }

                 }
            }
                break;
            case 14:
                Graphics cheatGraphics = screenGraphics;
                if (cheatEnabled) {
                    cheatGraphics.setColor(0);
                    fillRect(cheatGraphics, 0, 0, 176, 208);

                    int y = 30;

                    // 逐行绘制选项
                    for (int idx = 0; idx < cheatNames.length; idx++) {
                        // 绘制选项文字
                        drawText(0, 0, cheatNames[idx], 30, y, 0x14);

                        // 绘制状态（开/关）
                        drawText(0, 0,
                                (cheatStates[idx] == 0) ? "NO" : "YES",
                                166,
                                y, 0x18);
                        if (idx == cheatIndexSelected) {
                            sprites[16].draw(cheatGraphics, 79, 10, y + (fonts[0].getHeight() >> 1), 0);
                        }

                        y += 20;
                    }
            }
                // The cheat menu returns here, so map, transitions, HUD, fades and debug info are
                // not drawn over it.
                return;
            default:
                break;

        }
        if (levelHasOption[currentIndex]&& playerActor!= null&&levelOptionOn) {
            if (Unit.blocked ) {
                Transition.paintTiles(screenGraphics, (((Unit.selectionX - cameraBounds[0] < 0 ? -1
                                : 1) * GameUtils.toPixels(Math.abs(Unit.selectionX - cameraBounds[0]))) ),
                        (((Unit.selectionY - cameraBounds[1] < 0 ? -1
                                : 1) * GameUtils.toPixels(Math.abs(Unit.selectionY - cameraBounds[1]))) ), firstPixelColor);
            } else {
                drawPanel(screenGraphics,0, 0, 176, 208, -1, firstPixelColor);
            }

            for (int idx = 0; idx < Entity.count; idx++) {
                Entity entity = Entity.entities[Entity.order[idx]];

                if (entity.kind == 16) {
                    entity.draw();
                }
            }
        }
        recordFrameTime(3);
        Transition.paint(screenGraphics);
        recordFrameTime(2);
        Transition.paintShake(screenGraphics);
        if (playerActor!= null&&mode != 2 && screenFade == -1 && !Unit.hidden) {
            int[] hpRect =new int[4];
            sprites[16].draw(screenGraphics, 0, 0, 0, 0);
            sprites[16].draw(screenGraphics,  4, 0, 0, 0);
            sprites[16].getFrameBounds(5, 0, hpRect, 0);

            // Example: health 30, maxHealth 120 and a 48 px frame give a 12 px fill. The clip is
            // reset to the full 176×208 screen right after.
            int hpWidth = (playerActor.hp * hpRect[2]) / playerActor.maxHp;
            setClip(hpRect[0], hpRect[1], hpWidth, hpRect[3]);
            sprites[16].draw(screenGraphics,  5, 0, 0, 0);
            setClip(0,0,176,208);
            sprites[16].draw(screenGraphics,   6, 0, 0, 0);
            sprites[16].draw(screenGraphics, Unit.sideIconFrame, 0, 0, 0);
            if (!promptOpen && playerActor.pathNodes != null) {
                // The paint step itself clamps anchor[1] to anchor[2], so the stored value never
                // exceeds its cap after a HUD frame.
                if (this.playerActor.pathNodes[1] > this.playerActor.pathNodes[2]) {
                    this.playerActor.pathNodes[1] = this.playerActor.pathNodes[2];
                }
                int gauge = 0;
                // While stunned the gauge draws empty, but the stored value is kept.
                if (!Unit.isStunned(playerActor.pathNodes)) {
                    gauge = this.playerActor.pathNodes[1];
                }
                if (Unit.groupFlags[this.playerActor.pathNodes[0]]) {
                    // gaugeMax is a divisor in every case below and must not be 0.
                    int gaugeMax = Unit.getTypeStat(this.playerActor.pathNodes[0],3);
                    switch (this.playerActor.pathNodes[0]) {
                        case 3: {
                            sprites[16].draw(screenGraphics, 24, 0x14, 0, 0);
                            sprites[16].getFrameBounds(27, 0, hpRect, 0);
                            int fillWidth = gauge * hpRect[2] / gaugeMax;
                            if (this.playerActor.state == 130) {
                                highlight.setAnimation(0, 1);
                                highlight.moveTo(hpRect[2] - fillWidth + 0x14, 0);
                            }
                            if (!highlight.isFinished()) {
                                highlight.draw();
                                if (this.currentScreen == 17) {
                                    highlight.update(frameDelta);
                                }
                            }
                            // The fill is anchored to the right end of the frame and grows
                            // leftward. The 0x14 offset matches the x the frames are drawn at.
                            setClip(hpRect[0] + hpRect[2] - fillWidth + 0x14, hpRect[1], fillWidth, hpRect[3]);
                            sprites[16].draw(screenGraphics, 27, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            break;
                        }
                        case 1: {
                            if (Unit.groupFlags[this.playerActor.pathNodes[0]]) {
                                sprites[16].draw(screenGraphics, 22, 0x14, 0, 0);
                                sprites[16].getFrameBounds(28, 0, hpRect, 0);
                                int fillWidth = gauge * hpRect[2] / gaugeMax;
                                if (this.playerActor.state == 130) {
                                    highlight.setAnimation(1, 1);
                                    highlight.moveTo(hpRect[2] - fillWidth + 0x14, 0);
                                    highlight.draw();
                                    if (this.currentScreen == 17) {
                                        highlight.update(frameDelta);
                                    }
                                }
                                else if (!highlight.isFinished()) {
                                    highlight.setAnimation(-1, -1);
                                }
                                setClip(hpRect[0] + hpRect[2] - fillWidth + 0x14, hpRect[1], fillWidth, hpRect[3]);
                                sprites[16].draw(screenGraphics, 28, 0x14, 0, 0);
                                setClip(0, 0, 176, 208);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            sprites[16].draw(screenGraphics, 56, 0x14, 0, 0);
                            sprites[16].getBounds(scratchBounds, 55, 0x14, 0, 0);
                            // This bar grows rightward from the left edge of frame 55. For
                            // example, gauge 3 of 6 on a 40 px frame gives 20 px.
                            setClip(scratchBounds[0], 0, gauge * (scratchBounds[2] - scratchBounds[0]) / gaugeMax, 208);
                            sprites[16].draw(screenGraphics, 55, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            sprites[16].draw(screenGraphics, 25, 0x14, 0, 0);
                            break;
                        }
                        case 0: {
                            sprites[16].draw(screenGraphics, 56, 0x14, 0, 0);
                            sprites[16].getBounds(scratchBounds, 55, 0x14, 0, 0);
                            setClip(scratchBounds[0], 0, gauge * (scratchBounds[2] - scratchBounds[0]) / gaugeMax, 208);
                            sprites[16].draw(screenGraphics, 55, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            sprites[16].draw(screenGraphics, 14, 231, 0x14, 0);
                            break;
                        }
                    }
                }
                final int[] costRow = this.playerActor.getTypeStats(6);
                for (int slot = 0; slot < costRow[7]; ++slot) {
                    // One icon per costRow[7], placed 20 px further left each time, starting at x
                    // 158.
                    sprites[16].draw(screenGraphics, 26, 158 - slot * 20, 30, 0);
                }
                if (this.playerActor.isThreatened()) {
                    sprites[16].draw(screenGraphics,  42, 0, 207, 0);
                }
            }
        }
        if (mode != 2 && screenFade == -1 && isSpecialMode()) {
            sprites[16].draw(screenGraphics, 60, 10, 10, 0);
            setColor(0);
            GameUtils.fillRect(0x14, 9, 61, 4);
            setColor(16777215);
            GameUtils.fillRect(0x14, 9, 60, 3);
            setColor(16711680);
            // This bar is 60 px wide at full health. For example, health 50 of 200 gives 15 px.
            GameUtils.fillRect(0x14, 9, cameraActor.hp * 60 / cameraActor.maxHp, 3);
            Entity.spriteCache[3].drawFrame(screenGraphics, 37, 0, 88, 188, 0);
            if (Unit.cursorVisible) {
                // 时间条
                drawPanel(screenGraphics, 15 , 188, 146, 20, -1, 0x7f000000);
                setColor(0x00FF0000);
                fillRect(0x11, 0xC5, 0x8E, 6);
                int dy = 0;
                int segment;
                if (currentIndex == 6) {
                    segment = 47;
                } else {
                    segment = 28;
                }
                if (currentIndex == 6) {
                    // Each level shifts the marker by one segment in index 6 and by two segments
                    // elsewhere.
                    dy = Unit.queueTimer * segment;
                } else {
                    dy = Unit.queueTimer * segment << 1;
                }

                // Unit.currentIndex is the divisor and must not be 0. The second marker sits 15 px
                // further on, capped at one segment.
                int w = (GameUtils.toPixels(Unit.queueDelay)) * segment / Unit.currentIndex;

                sprites[16].draw(screenGraphics, 58, 0x11 + dy+w , 0xC5, 0);
                if ((w += 15) >= segment) {
                    w = segment;
                }
                if ((currentIndex == 6) && (Unit.queueTimer == 2)) {
                    w = segment;
                }
                // exitPending 时指示器闪烁
                boolean visible = true;
                if (Unit.countdownRunning) {
                    // Shows on 6 of every 10 ticks.
                    visible = (frameTick % 10 > 3);
                }
                if ( visible) {
                    sprites[16].draw(screenGraphics, 57, 0x11 + dy+w, 0xC5, 0);
                }
            }
            Unit.drawCountdown();
            Unit.drawTimedMessage();
        }
        Transition.paintCurtain(screenGraphics);
        final Graphics g = screenGraphics;

        switch (screenFade) {
            case 0:{
                // 重置标志
                screenFade = -1;
                break;
            }
            case 1:{
                g.setColor(0);
                fillRect(g, 0, 0, 176, 208);
                break;
            }

            case 5:
            case 6:{
                // The black overlay's alpha goes into the top byte. In mode 5 it fades from opaque
                // to clear as fadeFramesLeft counts down. In mode 6 it rises from clear; with fadeFrames 12,
                // fadeFramesLeft 12 gives alpha 0 and fadeFramesLeft 1 gives 233.
                drawPanel(g, 0, 0,
                        176, 208, -1,
                        (255 * ( (screenFade == 6) ? fadeFrames-fadeFramesLeft :fadeFramesLeft) / fadeFrames) << 24);

                // The fade ends when fadeFramesLeft reaches 0, so fadeFramesLeft must start above 0.
                if (--fadeFramesLeft == 0) { screenFade = -1; }
                break;
            }

        }
        Unit.drawMessage();
        if (dragPointX >= 0 && dragPointY >= 0 && arrow != null && !nearDragPoint) {
            arrow.draw();
            if (!isPaused) {
                arrow.update(frameDelta);
            }
        }
        if (showFps) {
            setColor(0);
            GameUtils.fillRect(0, 0, 45, 15);
            GameUtils.fillRect(76, 0, 100, 15);
            // The +1 keeps a zero frameDelta from dividing by zero. A frameDelta of 49 shows 20.
            final int fps = 1000 / (frameDelta + 1);
            drawText(1 , 0, "FPS: " + fps, 0, 0, 0x14);
            // Shifting by 10 turns bytes into KB.
            final int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);

            final int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);

            drawText(1 , 0, "Mem:" + freeKb + "/" + totalKb, 176, 0, 0x18);
        }
        recordFrameTime(3);
        // Drawn last, so the black screen and scroll text cover everything painted above.
        if (cancelRequested) {
            final Graphics scrollGraphics = screenGraphics;
            scrollGraphics.setColor(0);
            fillRect(scrollGraphics, 0, 0, 176, 208);
            setCommands(-1, -1, false);
            this.drawScrollText(scrollGraphics);
            drawPressKeyPrompt(188);
        }
    }

    /** 切换画面模式。 */
    private static void setGameMode(int newMode) {
        // 记录切换前的模式
        if (newMode != 3) previousMode = mode;
        // mode is assigned only after the switch, so each case still sees the old mode. Switching
        // to 3 leaves previousMode unchanged.
        switch (newMode) {


            case 2:
                camera.onEvent(22, -1, -1);
                Transition.setDirection(0);
                break;

            case 15:

                // Starts a 12-frame fade into black (mode 6). playerActor must be set.
                screenFade = 6;
                fadeFramesLeft = 12;
                fadeFrames = 12;
                finishRequested = false;
                playerActor.startMove();
                break;
        }
        mode = newMode;
    }

    /**
     * 用黑色填满整个屏幕
     */
    private static void clearScreen() {
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 208);
    }

    /** 当前关卡索引是否为 2 或 6 */
    public static boolean isSpecialMode() {
        return currentIndex == 2 || currentIndex == 6;
    }

    /**
     * 类型为 22、18 或 6，且状态为 7 或 17
     */
    private static boolean isWeaponType(Entity entity) {
        return (entity.kind == 22 || entity.kind == 18 || entity.kind == 6) && (entity.state == 7 || entity.state == 17);
    }

    /**
     * phase 为 0 时显示提示
     */
    public static void openMenuIfIdle() {
        if (restartStep == 0) showPrompt(59, 1, false);
    }

    /** 重新开始当前关卡 */
    private static void restartLevel() {
        dialogOpen = true;

        stopAllEntries();
        runCommand(132, 0, 0, -1, -1);
        Transition.reset();                       // 重置渐变
        // Teardown errors are caught so the level still reloads.
        try {
            Unit.resetStatics();
            Entity.clearAll();
            arrow = null;
            Unit.clearPools();
            Unit.resetAllCosts();
            stopSoundIfOn(0);
        } catch (Exception e) {}
        openPack(levelPacks[currentIndex]);
        loadSegments(GameUtils.readAsset(6));
        currentPack = null;
        clearFlash();
        Entity.loadAll();

        if (initialized) {
            restoreState();
        }
        // The map is rebuilt after Entity.initAll and restoreState because it reads entity types,
        // positions and blocking flags.
        buildCollisionMap();
        initMapState();

        System.gc();             // 触发垃圾回收
        bonus++;
    }

    /**
     * 设置当前关卡索引及其分组
     */
    private static void setLevel(int index) {
        currentIndex = index;

        // Indexes 1 and 2 share group 1, and indexes 4 and 6 share group 2. All others use group
        // 0.
        switch (index) {
            case 1:
            case 2:
                levelGroup = 1;
                return;
            case 4:
            case 6:
                levelGroup = 2;
                return;
            default:
                levelGroup = 0;
                return;
        }

    }

    /**
     * 两点之间是否没有类型为 0x11 的格子
     */
    public static boolean isPathClear(int x1, int y1, int x2, int y2, int type) {
        // 调用 traceLine 判断两点之间是否有阻碍
        return traceLine(x1, y1, x2, y2, 0x11, null);
    }

    /**
     * 射线检测，检查 起点到终点有没有碰撞点
     */
    public static boolean traceLine(int x1, int y1, int x2, int y2, int tileType, int[] hitPoint) {
        // The hit point defaults to the start point. It is overwritten only when a sample lands on
        // a matching tile, so after a clear trace it still holds x1, y1.
        if (hitPoint != null) {
            hitPoint[0] = x1;
            hitPoint[1] = y1;
        }
        int dx = x2 - x1;  // 总位移
        int dy = y2 - y1;  // 总位移
        // Step count is the larger axis distance in 12-pixel tiles plus one, so no step moves more
        // than one tile. For example, dx = 30 and dy = 5 give 2 + 1 = 3 steps of 10 px and about
        // 1.67 px.
        int max = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12);
        max++;  // 步数
        // Per-step deltas are kept in fixed point with 12 fraction bits. The shift overflows an
        // int once |dx| or |dy| reaches 524288 px.
        dx = (dx << 12) / max; // 每步位移
        dy = (dy << 12) / max; // 每步位移

        int tx = x1 << 12;  // 当前位置
        int ty = y1 << 12;  // 当前位置

        // Each step is added before sampling, so the start tile itself is never tested and the
        // last sample lands on the end point.
        for (int i = 0; i < max; i++) {
            tx += dx;
            ty += dy;
            int px = tx >> 12;
            int type = tileType;
            int py = ty >> 12;
            int mapX = px / 12;
            int mapY = py / 12;

            // Tile ids match on their low 5 bits only, and off-map cells read as 17 (0x11). A line
            // that leaves the map therefore counts as blocked when tileType is 0x11.
            if (hasTileFlag(mapX, mapY, type)) {
                if (hitPoint != null) {
                    hitPoint[0] = tx >> 12; // 将坐标从12.12定点数转为像素坐标
                    hitPoint[1] = ty >> 12; // 即右移12位
                }
                return false;
            }
        }
        return true;
    }

    public static boolean traceLineTo(int x1, int y1, int x2, int y2, int[] out) {
        return traceWalkable(x1, y1, x2, y2, out, false);
    }

    /** 行走射线追踪（usePrevious=true时，碰撞点取上一个可通行位置，否则取阻挡位置） */
    public static boolean traceWalkable(int x1, int y1, int x2, int y2, int[] out, boolean usePrevious) {
        // On a clear path the output stays at the end point x2, y2.
        if (out != null) {
            out[0] = x2;
            out[1] = y2;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int max = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12); // 以12为格子检查
        max++;
        int stepX = (dx << 12) / max; // 定点数（左移12位）
        int stepY = (dy << 12) / max;
        int curX = x1 << 12;
        int curY = y1 << 12;
        int prevX = curX;
        int prevY = curY;

        for (int i = 0; i < max; i++) {
            curX += stepX;
            curY += stepY;
            int tile;
            // A sample blocks only when its id's low 5 bits are 0x11 and the raw id is below 32.
            // Ids such as 49 or 81 share the low bits but pass.
            if (!tileIdMatches(tile = getTile((curX >> 12) / 12, (curY >> 12) / 12), 0x11)
                    || !tileMatches(tile, 31)) {
                prevX = curX;
                prevY = curY;
            } else {
                if (out != null) {
                    // With usePrevious, the reported point is the last passable sample, or the
                    // start point if the first sample is already blocked. The snap truncates
                    // toward zero, so 37 becomes 36 and -5 becomes 0.
                    if (usePrevious) { curX = prevX; curY = prevY; }
                    out[0] = curX >> 12;
                    out[1] = curY >> 12;

                    // 沿主方向对齐到格子边界
                    if (Math.abs(dy) > Math.abs(dx))
                        out[1] = out[1] / 12 * 12;
                    else
                        out[0] = out[0] / 12 * 12;

                }
                return false;
            }
        }

        return true;
    }

    public static void drawMapTiles(Graphics g) {

        int pixelLeft = 0;
        int pixelTop = 0;
        int pixelRight = 0;
        int pixelBottom = 0;

        // Camera bounds are in fixed units and are converted to pixels with the sign kept. The
        // tile range is then clamped to layer 1 so the loops stay inside the layer.
        pixelLeft = (cameraBounds[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[0]));
        pixelTop = (cameraBounds[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[1]));
        pixelRight = (cameraBounds[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[2]));
        pixelBottom = (cameraBounds[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[3]));

        int tileLeft = pixelLeft / 12;
        int tileTop = pixelTop / 12;
        int tileRight = pixelRight / 12;
        int tileBottom = pixelBottom / 12;

        if (tileLeft > Sprite.getLayerWidth(1) - 1)
            tileLeft = Sprite.getLayerWidth(1) - 1;
        else if (tileLeft < 0)
            tileLeft = 0;
        if (tileRight > Sprite.getLayerWidth(1) - 1)
            tileRight = Sprite.getLayerWidth(1) - 1;
        else if (tileRight < 0)
            tileRight = 0;
        if (tileTop > Sprite.getLayerHeight(1) - 1)
            tileTop = Sprite.getLayerHeight(1) - 1;
        else if (tileTop < 0)
            tileTop = 0;
        if (tileBottom > Sprite.getLayerHeight(1) - 1)
            tileBottom = Sprite.getLayerHeight(1) - 1;
        else if (tileBottom < 0)
            tileBottom = 0;
        int tx, ty;
        // 绘制可见范围内类型为 96 的格子
        for (ty = tileTop; ty <= tileBottom; ++ty)
            for (tx = tileLeft; tx <= tileRight; ++tx) {
                // The tile class is read from layer 2 (ids 96–127), but the image drawn comes from
                // layer 1's id and flags at the same cell.
                if (isTileOfType(tx, ty, 96)) {
                    int x = tx * 12 - ((cameraBounds[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[0])));
                    int y = ty * 12 - ((cameraBounds[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[1])));
                    tilesets[1].draw(g, Sprite.getTileId(1, tx, ty), x, y, Sprite.getTileFlags(1, tx, ty));
                }
            }

    }

    // 构建静态阻挡位图（每格一位）
    private static void buildCollisionMap() {
        // One bit per cell, indexed row-major as y * collisionWidth + x, with bit index % 8 in byte
        // index / 8. A 10×10 map gives 100 bits in 13 bytes. Unit.soundData starts all clear and
        // only gets bits from type 4 entities whose attributes[1] is 12.
        saveData = new byte[(collisionWidth * collisionHeight + 7) / 8];
        Unit.saveData = new byte[(collisionWidth * collisionHeight + 7) / 8];
        for (int idx = 0; idx < collisionWidth * collisionHeight; idx++) {
            int byteIndex = idx / 8;
            int bitIndex = idx % 8;
            // -821624832 是阻挡格子类型的位掩码
            if (hasTileBit(idx % collisionWidth, idx / collisionWidth, -821624832)) {
                saveData[byteIndex] |= (1 << bitIndex);
            }
            else {
                saveData[byteIndex] &= ~(1 << bitIndex);
            }
        }

        // The static tile bits are written first and entity blocking is layered on after. A
        // rebuild therefore starts from the map alone. The loop reads entities[0..1199], so that
        // array must hold at least 1200 slots.
        for (int i =0; i < 1200; i++) {
            if (Entity.entities[i] != null) {
                if (Entity.entities[i].kind == 4 && Entity.entities[i].moveBits) {
                    if (Entity.entities[i].params[1] == 0) {
                        markRect(saveData, Entity.entities[i].bounds, 0);
                    }
                    else if (Entity.entities[i].params[1] == 12) {
                        markRect(Unit.saveData, Entity.entities[i].bounds, 0);
                    }
                }
                else if (Entity.entities[i].kind == 27 && Entity.entities[i].state ==0) {
                    // This index uses layer 2's width as the row stride, while markRect and
                    // isCellFree use collisionWidth. The two must be equal for the bit to land on the
                    // right cell.
                    setCollisionBit(saveData, ((Entity.entities[i].posY < 0 ? -1
                                    : 1) * GameUtils.toPixels(Math.abs(Entity.entities[i].posY))) / 12 * Sprite.getLayerWidth(2)
                            + (((Entity.entities[i].posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(Entity.entities[i].posX)) / 12)), 0);
                }

                else if (Entity.entities[i].kind == 8   && Entity.entities[i].bounds != null) {
                    if (!isSpecialMode()) { ((Unit)Entity.entities[i]).drawTiles(false); }
                }
            }
        }
        }

    // 按矩形范围设置阻挡位
    static void markRect(byte[] bits, int[] rect, int op) {
        // A rectangle with zero width or height in raw units marks nothing.
        if (rect[0] == rect[2] || rect[1] == rect[3]) {
            return;
        }
        final int signLeft = (rect[0] < 0) ? -1 : 1;
        final int signTop = (rect[1] < 0) ? -1 : 1;
        final int signRight = (rect[2] < 0) ? -1 : 1;
        final int signBottom = (rect[3] < 0) ? -1 : 1;
        // Converts the absolute value and then reapplies the sign, so negative positions scale the
        // same way as positive ones. The right and bottom tiles are included.
        final int left = signLeft * GameUtils.toPixels(Math.abs(rect[0])) / 12;
        final int top = signTop * GameUtils.toPixels(Math.abs(rect[1])) / 12;
        final int right = signRight * GameUtils.toPixels(Math.abs(rect[2])) / 12;
        final int bottom = signBottom * GameUtils.toPixels(Math.abs(rect[3])) / 12;
        for (int row = top; row <= bottom; ++row) {
            for (int col = left; col <= right; ++col) {
                setCollisionBit(bits, row * collisionWidth + col, op);
            }
        }
    }

    // 设置位阻挡数据（op=0 置位，op=1 在非静态阻挡格子上清位）
    static void setCollisionBit(byte[] bits, int index, int op) {
        // Indexes past the end of the array are dropped silently, as is a null array.
        if (bits == null || index >= bits.length << 3) return;
        int i = index / 8;
        int bit = index % 8;

        // op 0 always sets the bit. op 1 clears it only where the static mask does not block, so
        // dynamic clearing never opens a map wall. Other op values do nothing.
        if (op == 0) {
            bits[i] |= 1 << bit;
        } else if (op == 1 && !hasTileBit(index % collisionWidth, index / collisionWidth, -821624832)) {
            bits[i] &= ~(1 << bit);
        }

    }

    // 获取阻挡数据中的位，为 0 表示可通行
    static boolean isCellFree(byte[] bits, int x, int y) {
        // Uses the same row-major layout as buildCollisionMap. Any index outside the array reports
        // blocked.
        final int index = y * collisionWidth + x;
        final int bit = index % 8;
        final int byteIndex = index / 8;
        // 越界视为不可通行
        if (byteIndex < 0 || byteIndex > bits.length-1 ) {
            return false;
        }

        return ((bits[byteIndex] >> bit) & 0x1) == 0x0;
    }

    /**
     * Steps like traceLine (one tile per step at most, 12 fraction bits) but tests the given
     * bitmap instead of tile ids. The start cell is not tested.
     */
    static boolean isLineFree(byte[] bits, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1; // 总位移
        int dy = y2 - y1;
        int max = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12);
        max++;
        dx = (dx << 12) / max; // 每步位移
        dy = (dy << 12) / max;

        int curX = x1 << 12;
        int curY = y1 << 12;

        for (int r = 0; r < max; r++) {
            curX += dx;
            curY += dy;
            int px = curX >> 12; // 计算当前像素点
            int py = curY >> 12;

            if (!isCellFree(bits, (px / 12), (py / 12))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Layer 2 id 0xff reads as 31. Any cell outside layer 2 reads as 17, so callers see the map
     * edge as that tile.
     */
    static int getTile(int x, int y) {
        if (x >= 0 && x < Sprite.getLayerWidth(2) && y >= 0 && y < Sprite.getLayerHeight(2)) {
            int tile = Sprite.getTileId(2, x, y);
            if (tile == 0xff) tile = 31;
            return tile;
        }
        return 17;
    }

    static boolean isTileOfType(int x, int y, int type) {
        return tileMatches(getTile(x, y), type);
    }

    /**
     * Ids are grouped in bands of 32: below 32 matches 31, 32–63 matches 32, 64–95 matches 64,
     * 96–127 matches 96, and 128 and up matches 128. Any other type never matches. For
     * example, id 100 matches only 96.
     */
    static boolean tileMatches(int tile, int type) {
        if (tile < 32) {
            if (type == 31) {
                return true;
            }
            return false;
        } else if (tile < 64) {
            if (type == 32) {
                return true;
            }
            return false;
        } else if (tile < 96) {
            if (type == 64) {
                return true;
            }
            return false;
        } else if (tile < 128) {
            if (type == 96) {
                return true;
            }
            return false;
        } else if (type == 128) {
            return true;
        }
        return false;
    }

    static boolean hasTileFlag(int x, int y, int id) {
        return tileIdMatches(getTile(x, y), id);
    }

    /**
     * 判断瓦片 ID（低 5 位）是否匹配指定 ID
     */
    private static boolean tileIdMatches(int tile, int id) {
        return (tile & 0x1F) == id;
    }

    /**
     * Tests bit (tile & 31) of flags, so every tile id maps to one of the 32 bits. An off-map cell
     * tests bit 17.
     */
    static boolean hasTileBit(int x, int y, int flags) {
        final int tile = getTile(x, y);
        return (flags & 1 << (tile & 0x1F)) != 0x0;
    }

    /**
     * Maps 255 to 31 the same way getTile does. Every other id keeps only its low 5 bits.
     */
    public static byte toTileCode(final int id) {
        if (id == 255) {
            return 31;
        }
        return (byte)(id & 0x1F);
    }

    public static byte getTileCode(final int x, final int y) {
        if (x >= 0 && x < Sprite.getLayerWidth(2) && y >= 0 && y < Sprite.getLayerHeight(2)) {
            return toTileCode(Sprite.getTileId(2, x, y));
        }
        return 17;
    }


   // Chooses a camera mode for the followed unit, moves the camera towards its target and refreshes the visible bounds.
   private static void updateCamera() {
      if(cameraSubject == null) {
         return;
      }

      cameraMode = -1;
      // In modes 2 and 3 the camera is snapped in place (case 6) rather than glided.
      if(mode != 2 && mode != 3) {
         if(mode == 13) {
            cameraMode = 3;
         } else if(forcedCameraMode != -1) {
            cameraMode = forcedCameraMode;
            forcedCameraMode = -1;
         } else {
            if(cameraSubject == playerActor) {
               if(cameraSubject.state == 1) {
                  cameraMode = 3;
               } else if(Unit.autoMove) {
                  cameraMode = 4;
               } else if(airborne) {
                  cameraMode = 5;
               } else if(cameraSubject.target != null && cameraSubject.target.target == cameraSubject) {
                  // Only a target outside tiles 30..146 by 40..168 gets the midpoint view.
                  // Otherwise cameraMode stays -1, no case below matches, and the previous camera
                  // target is reused.
                  if(cameraSubject.target.screenX < 30 || cameraSubject.target.screenX > 146 || cameraSubject.target.screenY < 40 || cameraSubject.target.screenY > 168) {
                     cameraMode = 10;
                  }
               } else {
                  setCameraTargetOffset(cameraSubject.direction);
                  if(Unit.currentTurn == -1) {
                     // cameraFrameCounts[2] counts consecutive frames with currentTurn -1; past cameraFrameLimits[2]
                     // the camera moves to the facing anchor.
                     ++cameraFrameCounts[2];
                     if(cameraFrameCounts[2] > cameraFrameLimits[2]) {
                        cameraMode = 2;
                     } else if(cameraMode != 0) {
                        cameraMode = 3;
                     }

                     cameraFrameCounts[0] = 0;
                     cameraFrameCounts[1] = 0;
                     leadStepX = 0;
                     leadStepY = 0;
                  } else {
                     cameraFrameCounts[2] = 0;
                     if(playerActor.state != 129) {
                        cameraMode = 3;
                     } else {
                        int stepY = 0;
                        int stepX = 0;
                        // currentTurn is read as one of eight directions: 1..3 step right and 5..7
                        // step left, while 3..5 step down and 0, 1 and 7 step up. For example, 3
                        // gives (1, 1).
                        if(Unit.currentTurn >= 1 && Unit.currentTurn <= 3) {
                           stepX = 1;
                        } else if(Unit.currentTurn >= 5 && Unit.currentTurn <= 7) {
                           stepX = -1;
                        }

                        if(Unit.currentTurn >= 3 && Unit.currentTurn <= 5) {
                           stepY = 1;
                        } else if(Unit.currentTurn <= 1 || Unit.currentTurn >= 7) {
                           stepY = -1;
                        }

                        // A step direction repeated from the last frame switches to the leading
                        // view. If both axes changed, cameraMode stays -1 and the target is kept.
                        if(leadStepX == stepX) {
                           ++cameraFrameCounts[0];
                           cameraMode = 1;
                        } else {
                           cameraFrameCounts[0] = 0;
                           leadStepX = stepX;
                        }

                        if(leadStepY == stepY) {
                           ++cameraFrameCounts[1];
                           cameraMode = 1;
                        } else {
                           cameraFrameCounts[1] = 0;
                           leadStepY = stepY;
                        }
                     }
                  }
               }
            } else if(cameraSubject == cameraActor) {
               cameraMode = 9;
            } else if(cameraSubject == Unit.activeUnit) {
               if(airborne) {
                  cameraMode = 8;
               } else {
                  cameraMode = 7;
               }
            }

         }
      } else {
         cameraMode = 6;
      }

      switch(cameraMode) {
      case 0:
         camTargetX = GameUtils.clamp(cameraSubject.posX, halfViewWidth);
         camTargetY = GameUtils.clamp(cameraSubject.posY, halfViewHeight);
         camera.moveTo(camTargetX, camTargetY);
         cameraSpeed = Constants.fixed120;
         break;
      case 1:
         if(leadStepX != 0) {
            // The lead is 35 scaled units ahead on an axis with a step; an axis without one keeps
            // the previous camera offset.
            camTargetX = GameUtils.clamp(cameraSubject.posX, halfViewWidth) + leadStepX * (1 * GameUtils.toFixed(Math.abs(35)));
         } else {
            camTargetX = cameraSubject.posX + cameraOffsetX;
         }

         if(leadStepY != 0) {
            // Vertical lead is measured from the unit's vertical middle, half its height above
            // posY, plus 41 in the step direction.
            camTargetY = GameUtils.clamp(cameraSubject.posY - ((cameraSubject.height < 0?-1:1) * GameUtils.toFixed(Math.abs(cameraSubject.height)) >> 1), halfViewHeight) + leadStepY * (1 * GameUtils.toFixed(Math.abs(41)));
         } else {
            camTargetY = cameraSubject.posY + cameraOffsetY;
         }

         cameraSpeed = Constants.fixed180;
         break;
      case 2:
         camTargetX = facingAnchorX;
         camTargetY = facingAnchorY;
         cameraSpeed = Constants.fixed20;
         break;
      case 3:
         camTargetX = cameraSubject.posX + cameraOffsetX;
         camTargetY = cameraSubject.posY + cameraOffsetY;
         cameraSpeed = Constants.fixed240;
         break;
      case 4:
         camTargetX = GameUtils.clamp(Unit.aimMarker.posX, halfViewWidth);
         camTargetY = GameUtils.clamp(Unit.aimMarker.posY, halfViewHeight);
         cameraSpeed = Constants.fixed60;
         break;
      case 5: {
         int extraX = 0;
         if(cameraSubject.parentNode.kind == 23) {
            extraX = Unit.maxDistance;
         }

         // The shift binds after the additions, so the whole sum including extraX is halved: unit
         // at 100, parent at 200, extraX 20 gives a target of 160 before clamping.
         camTargetX = GameUtils.clamp(cameraSubject.posX + cameraSubject.parentNode.posX + extraX >> 1, halfViewWidth);
         camTargetY = GameUtils.clamp(cameraSubject.posY + cameraSubject.parentNode.posY >> 1, halfViewHeight);
         int playerDist = GameUtils.clamp(playerActor.posX, camTargetX);
         if(playerDist > Constants.fixed171) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, Constants.fixed171);
            // The glide speed grows with the player's distance from the target: 1.75, 1.5 and 1.25
            // times fixed120 for the three thresholds, and plain fixed120 inside the nearest one.
            cameraSpeed = Constants.fixed120 + (Constants.fixed120 >> 1) + (Constants.fixed120 >> 2);
         } else if(playerDist > Constants.fixed166) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, Constants.fixed166);
            cameraSpeed = Constants.fixed120 + (Constants.fixed120 >> 1);
         } else if(playerDist > Constants.fixed156) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, Constants.fixed156);
            cameraSpeed = Constants.fixed120 + (Constants.fixed120 >> 2);
         } else {
            cameraSpeed = Constants.fixed120;
         }
         break;
      }
      case 6:
         cameraSpeed = Constants.fixed120;
         break;
      case 7:
         camTargetX = GameUtils.clamp(cameraSubject.posX, halfViewWidth);
         camTargetY = GameUtils.clamp(cameraSubject.posY, 1 * GameUtils.toFixed(Math.abs(148)));
         // Multiplying before dividing keeps precision: stats[2] of 2 at a frame rate of 15 gives
         // 45.
         cameraSpeed = cameraSubject.params[2] * Config.frameRate * 3 / 2;
         break;
      case 8:
         camTargetX = GameUtils.clamp(cameraSubject.posX + cameraSubject.parentNode.posX >> 1, halfViewWidth);
         camTargetY = GameUtils.clamp(cameraSubject.parentNode.posY, 1 * GameUtils.toFixed(Math.abs(148)));
         cameraSpeed = cameraSubject.params[2] * Config.frameRate * 3 / 2;
         break;
      case 9:
         if(Unit.cursorVisible && Unit.cursorX > 0) {
            if(Sprite.viewLeft(1) + 176 >= Unit.escapeY + 176 + Unit.cursorX) {
               // This reduces to Unit.cursorX.
               int shift = Unit.escapeY + 176 + Unit.cursorX - (Unit.escapeY + 176);
               camera.posX = (shift < 0?-1:1) * GameUtils.toFixed(Math.abs(shift));
               Sprite.moveTo(1, shift, Sprite.viewTop(1));
               int oldX = cameraSubject.posX;
               int newX = cameraSubject.posX;
               if(Unit.moraleStage == 0) {
                  newX = camera.posX + (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex));
               } else if(Unit.moraleStage == 1) {
                  newX = camera.posX + (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex));
               } else if(Unit.moraleStage == 2) {
                  newX = camera.posX + (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex));
               }

               cameraSubject.setX(newX + Unit.dashOffset);
               Unit.shiftSprites(cameraSubject.posX - oldX, 0);
               --Unit.escapeX;
            }
         }

         if(Unit.moraleStage == 0) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex)));
         } else if(Unit.moraleStage == 1) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex)));
         } else if(Unit.moraleStage == 2) {
            camTargetX = GameUtils.clamp(cameraSubject.posX, (Unit.queuedIndex < 0?-1:1) * GameUtils.toFixed(Math.abs(Unit.queuedIndex)));
         }

         // pingTimer is added to the unit's X above and taken off the camera target here, so the
         // view does not follow that part of the offset.
         camTargetX -= Unit.dashOffset;
         if(Unit.boss != null && Unit.boss.alive) {
            camTargetY = GameUtils.clamp(cameraSubject.posY + Unit.boss.posY >> 1, halfViewHeight);
         } else {
            camTargetY = GameUtils.clamp(cameraSubject.posY, halfViewHeight);
         }

         if(cameraSubject.state != 4) {
            cameraSpeed = Constants.fixed240;
         } else {
            cameraSpeed = Constants.fixed120;
         }
         break;
      case 10:
         camTargetX = GameUtils.clamp(cameraSubject.posX + cameraSubject.target.posX >> 1, halfViewWidth);
         camTargetY = GameUtils.clamp(cameraSubject.posY + cameraSubject.target.posY >> 1, halfViewHeight);
         cameraSpeed = Constants.fixed150;
      }

      if(cameraMode != 6) {
         // Camera limit zones the followed unit stands in keep the target inside their edges
         for(int idx = 0; idx < Entity.count; ++idx) {
            Entity zone;
            if(Entity.isAlive(Entity.entities[Entity.order[idx]]) && (zone = (Unit)Entity.entities[Entity.order[idx]]).kind == 4 && zone.params[1] == 8 && containsPoint(cameraSubject.posX, cameraSubject.posY, zone.bounds)) {
               if(zone.params[8] == 1 && camTargetY < zone.bounds[1]) {
                  camTargetY = zone.bounds[1];
               }

               // The bottom lock is applied after the top lock, so in a zone shorter than one
               // screen (208 high) the bottom edge wins.
               if(zone.params[9] == 1 && camTargetY + 1 * GameUtils.toFixed(Math.abs(208)) > zone.bounds[3]) {
                  camTargetY = zone.bounds[3] - 1 * GameUtils.toFixed(Math.abs(208));
               }

               if(zone.params[10] == 1 && camTargetX < zone.bounds[0]) {
                  camTargetX = zone.bounds[0];
               }

               if(zone.params[11] == 1 && camTargetX + 1 * GameUtils.toFixed(Math.abs(176)) > zone.bounds[2]) {
                  camTargetX = zone.bounds[2] - 1 * GameUtils.toFixed(Math.abs(176));
               }
            }
         }
      }

      int destY = camTargetY;
      int destX = camTargetX;
      if(cameraMode != 0 && cameraMode != 6) {
         if(cameraMode == 1) {
            // While leading in mode 1, the camera is not pulled back against the lead direction;
            // it holds its position if it is already past the target.
            if(leadStepX > 0 && camera.posX > destX || leadStepX < 0 && camera.posX < destX) {
               destX = camera.posX;
            }

            if(leadStepY > 0 && camera.posY > destY || leadStepY < 0 && camera.posY < destY) {
               destY = camera.posY;
            }
         }

         if(cheatGhostMode) {
            cameraSpeed = Constants.fixed120 << 2;
         }

         int distX = GameUtils.abs(camera.posX - destX);
         int distY = GameUtils.abs(camera.posY - destY);
         // When both axes have to move, the longer axis gets the full speed and the other gets a
         // share in proportion: distances 100 and 50 at speed 240 give 240 and 120.
         if(distX != 0 && distY != 0) {
            if(distX >= distY) {
               cameraSpeedX = cameraSpeed;
               cameraSpeedY = cameraSpeed * distY / distX;
            } else {
               cameraSpeedY = cameraSpeed;
               cameraSpeedX = cameraSpeed * distX / distY;
            }
         } else {
            cameraSpeedX = cameraSpeed;
            cameraSpeedY = cameraSpeed;
         }

         camera.glideTo(destX, destY, cameraSpeedX, cameraSpeedY);
      } else {
         camera.moveTo(destX, destY);
      }

      // Storing the offset lets modes 1 and 3 keep the camera at the same position relative to the
      // unit on the next frame.
      cameraOffsetX = camera.posX - cameraSubject.posX;
      cameraOffsetY = camera.posY - cameraSubject.posY;
      shakeOffsetY = 0;
      shakeOffsetX = 0;
      // shakeTimer counts the remaining shake frames, shakeStrength is the amplitude, and shakeDirection is the
      // direction: 0 up, 1 right, 2 down, 3 left.
      if(shakeTimer > 0) {
         --shakeTimer;
         int dir;
         // A repeat of the previous direction is swapped for its opposite, so the shake never
         // moves the same way on two frames in a row.
         if((dir = GameUtils.randomInt(0, 4)) == shakeDirection) {
            shakeDirection = (dir + 2) % 4;
         } else {
            shakeDirection = dir;
         }

         shakeOffsetX = shakeDirection == 1?shakeStrength:(shakeDirection == 3?-shakeStrength:0);
         shakeOffsetY = shakeDirection == 0?-shakeStrength:(shakeDirection == 2?shakeStrength:0);
      }

      // The sign is removed before scaling and restored afterwards, so negative positions scale
      // the same as positive ones.
      Sprite.moveTo(1, (camera.posX < 0?-1:1) * GameUtils.toPixels(Math.abs(camera.posX)) + shakeOffsetX, (camera.posY < 0?-1:1) * GameUtils.toPixels(Math.abs(camera.posY)) + shakeOffsetY);
      // The bounds are read back from the moved layer, so they include the shake offset.
      cameraBounds[0] = (Sprite.viewLeft(1) < 0?-1:1) * GameUtils.toFixed(Math.abs(Sprite.viewLeft(1)));
      cameraBounds[1] = (Sprite.viewTop(1) < 0?-1:1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1)));
      cameraBounds[2] = (Sprite.viewLeft(1) + 176 < 0?-1:1) * GameUtils.toFixed(Math.abs(Sprite.viewLeft(1) + 176));
      cameraBounds[3] = (Sprite.viewTop(1) + 208 < 0?-1:1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1) + 208));
   }

   // Camera target for the followed unit's facing direction
   private static void setCameraTargetOffset(int dir) {
      // Directions 0 and 4 centre horizontally (88 is half of 176), and 2 and 6 centre vertically
      // (104 is half of 208). Any other value leaves the anchor unchanged.
      switch(dir) {
      case 0:
         facingAnchorX = cameraSubject.posX - 1 * GameUtils.toFixed(Math.abs(88));
         facingAnchorY = cameraSubject.posY - facingUpOffsetY;
         break;
      case 1:
         facingAnchorX = cameraSubject.posX - facingRightOffsetX;
         facingAnchorY = cameraSubject.posY - facingUpOffsetY;
         break;
      case 2:
         facingAnchorX = cameraSubject.posX - facingRightOffsetX;
         facingAnchorY = cameraSubject.posY - 1 * GameUtils.toFixed(Math.abs(104));
         break;
      case 3:
         facingAnchorX = cameraSubject.posX - facingRightOffsetX;
         facingAnchorY = cameraSubject.posY - facingDownOffsetY;
         break;
      case 4:
         facingAnchorX = cameraSubject.posX - 1 * GameUtils.toFixed(Math.abs(88));
         facingAnchorY = cameraSubject.posY - facingDownOffsetY;
         break;
      case 5:
         facingAnchorX = cameraSubject.posX - facingLeftOffsetX;
         facingAnchorY = cameraSubject.posY - facingDownOffsetY;
         break;
      case 6:
         facingAnchorX = cameraSubject.posX - facingLeftOffsetX;
         facingAnchorY = cameraSubject.posY - 1 * GameUtils.toFixed(Math.abs(104));
         break;
      case 7:
         facingAnchorX = cameraSubject.posX - facingLeftOffsetX;
         facingAnchorY = cameraSubject.posY - facingUpOffsetY;
      }

   }

   static void startCombo(Unit target) {
      // Ignored while already in mode 13.
      if(mode == 13) {
         return;
      }

      comboKeys = new int[2];
      int slot;
      int vertical;
      int first;
      if(target.kind == 42) {
         for(slot = 0; slot < 2; ++slot) {
            // Type 42 draws each of the two steps from 8, 10, 12 and 14; other attackers draw from
            // randomInRange(7, 15).
            vertical = GameUtils.randomInt(0, 100) > 50?1:0;
            first = GameUtils.randomInt(0, 100) < 50?1:0;
            if(vertical != 0) {
               comboKeys[slot] = first != 0?8:14;
            } else {
               comboKeys[slot] = first != 0?10:12;
            }
         }
      } else {
         for(slot = 0; slot < 2; ++slot) {
            comboKeys[slot] = GameUtils.randomInt(7, 15);
         }
      }

      attacker = target;
      comboPhase = 0;
      barValue = 0;
      comboStep = 0;
      hitSuccess = false;
      comboMissed = false;
      barSprite = sprites[12];
      leftCursor = new Sprite(barSprite, 88, 52);
      bottomPanel = new Sprite(barSprite, 88, 52);
      showComboKey();
      // cameraMode is set before the screen change, so the camera starts in the unit-relative mode.
      cameraMode = 3;
      isPaused = true;
      setGameMode(13);
   }

   private static void showComboKey() {
      // comboKeys has two entries, so there is nothing to show past the second step.
      if(comboStep >= 2) {
         return;
      }

      leftCursor.setAnimation(0, -1);
      // Frames come in groups of three per pattern value: pattern 8 shows frame 9.
      bottomPanel.setAnimation(3 + (comboKeys[comboStep] - 6) * 3, -1);
   }

   private static void finishCombo() {
      if(attacker != null && (attacker.kind == 18 || attacker.kind == 22)) {
         if(hitSuccess) {
            playerActor.playMirroredAnimation(89, 1);
            playerActor.state = 153;
            if(attacker.lungeStep != null) {
               // The arithmetic shift rounds toward negative infinity, so a step of 5 becomes a
               // knockback of -3, not -2.
               knockbackX = -attacker.lungeStep[0] >> 1;
               knockbackY = -attacker.lungeStep[1] >> 1;
            }
         } else {
            playerActor.direction = attacker.direction;
            playerActor.params[22] = 0;
            Unit.homeSpeed = 0;
            playerActor.playMirroredAnimation(87, -1);
            playerActor.state = 151;
            if(attacker.kind == 18) {
               // The bit index is row times pieceFrame(2) plus column, with positions divided by
               // 12. The bit is set at the old position and cleared at the new one, so these calls
               // must stay on either side of moveTo.
               setCollisionBit(saveData, (attacker.posY < 0?-1:1) * GameUtils.toPixels(Math.abs(attacker.posY)) / 12 * Sprite.getLayerWidth(2) + (attacker.posX < 0?-1:1) * GameUtils.toPixels(Math.abs(attacker.posX)) / 12, 1);
            }

            attacker.moveTo(playerActor.posX, playerActor.posY);
            if(attacker.kind == 18) {
               setCollisionBit(saveData, (attacker.posY < 0?-1:1) * GameUtils.toPixels(Math.abs(attacker.posY)) / 12 * Sprite.getLayerWidth(2) + (attacker.posX < 0?-1:1) * GameUtils.toPixels(Math.abs(attacker.posX)) / 12, 0);
            }

            attacker.playMirroredAnimation(70, -1);
            attacker.ownerId = 3;
            Unit.spriteSheet.moveTo(playerActor.screenX, playerActor.screenY - 60);
            Unit.grabStartTime = elapsed;
            Unit.grabPromptShown = true;
         }
      }

      if(attacker != null && attacker.kind == 42) {
         if(hitSuccess) {
            knockbackX = 0;
            knockbackY = 0;
            // comboStep has already advanced past the step that was hit, so the last pattern is
            // at comboStep - 1.
            switch(comboKeys[comboStep - 1]) {
            case 8:
               playerActor.direction = 0;
               playerActor.playMirroredAnimation(84, 1);
               knockbackY = -GameUtils.toFixed(6);
               break;
            case 10:
               playerActor.direction = 6;
               playerActor.playMirroredAnimation(85, 1);
               knockbackX = -GameUtils.toFixed(6);
               break;
            case 12:
               playerActor.direction = 2;
               playerActor.playMirroredAnimation(85, 1);
               knockbackX = GameUtils.toFixed(6);
               break;
            case 14:
               playerActor.direction = 4;
               playerActor.playMirroredAnimation(86, 1);
               knockbackY = GameUtils.toFixed(6);
            }

            playerActor.state = 153;
            attacker.setBobState(1);
         } else {
            attacker.setBobState(1);
            playerActor.applyHit(playerActor.maxHp / 3, 12);
         }
      }

      // Type 30 hands over to a trigger instead of returning to the screen saved in previousMode.
      if(attacker != null && attacker.kind == 30) {
         if(hitSuccess) {
            stopAllEntries();
            triggerScript(winTrigger);
         } else {
            stopAllEntries();
            triggerScript(loseTrigger);
         }
      } else {
         setGameMode(previousMode);
      }

      isPaused = false;
      // This runs last because the branches above still read attacker and comboKeys.
      clearCombo();
   }

   private static void clearCombo() {
      comboKeys = null;
      attacker = null;
      barSprite = null;
      leftCursor = null;
      bottomPanel = null;
   }

   private static void setDragPoint(int x, int y) {
      dragPointX = x;
      dragPointY = y;
      // A negative coordinate turns the drag marker off. The arrow sprite is made once and kept.
      if(dragPointX < 0 || dragPointY < 0) {
         return;
      }

      if(arrow == null) {
         arrow = new Sprite(Entity.spriteCache[3], 0, 0);
      }

   }

   // Places the arrow pointing at the drag point, clamped to the screen edges
   private static void updateDrag() {
      if(dragPointX < 0 || dragPointY < 0 || arrow == null) {
         return;
      }

      int dirX = 0;
      int dirY = 0;
      int arrowY;
      // A point off screen puts the arrow arrowEdgeInset inside the nearest edge and records which side
      // it is on.
      if(dragPointY < camera.posY) {
         arrowY = camera.posY + arrowEdgeInset;
         dirY = -1;
      } else if(dragPointY > camera.posY + 1 * GameUtils.toFixed(Math.abs(208))) {
         arrowY = camera.posY + 1 * GameUtils.toFixed(Math.abs(208)) - arrowEdgeInset;
         dirY = 1;
      } else {
         arrowY = dragPointY;
      }

      int arrowX;
      if(dragPointX < camera.posX) {
         arrowX = camera.posX + arrowEdgeInset;
         dirX = -1;
      } else if(dragPointX > camera.posX + 1 * GameUtils.toFixed(Math.abs(176))) {
         arrowX = camera.posX + 1 * GameUtils.toFixed(Math.abs(176)) - arrowEdgeInset;
         dirX = 1;
      } else {
         arrowX = dragPointX;
      }

      // Frame 12 is used when the point is on screen; the other eight frames cover each edge and
      // corner.
      int frame = 0;
      if(dirX == -1) {
         if(dirY == -1) {
            frame = 8;
         } else if(dirY == 0) {
            frame = 5;
         } else if(dirY == 1) {
            frame = 9;
         }
      } else if(dirX == 0) {
         if(dirY == -1) {
            frame = 2;
         } else if(dirY == 0) {
            frame = 12;
         } else if(dirY == 1) {
            frame = 4;
         }
      } else if(dirX == 1) {
         if(dirY == -1) {
            frame = 6;
         } else if(dirY == 0) {
            frame = 3;
         } else if(dirY == 1) {
            frame = 7;
         }
      }

      arrow.setAnimation(frame, -1);
      arrow.moveTo((arrowX - camera.posX < 0?-1:1) * GameUtils.toPixels(Math.abs(arrowX - camera.posX)), (arrowY - camera.posY < 0?-1:1) * GameUtils.toPixels(Math.abs(arrowY - camera.posY)));
      // nearDragPoint is set when the player is within dragPointRadius of the drag point.
      nearDragPoint = approxLength(playerActor.posX - dragPointX, playerActor.posY - dragPointY) < dragPointRadius;
   }


    /**
     * Puts back the game state from the saved fields and the entity records in checkpointRecords. The
     * player or camera position is set before entities are restored. The commands at the end run
     * after all entities are in place.
     */
    private static void restoreState() {
        clearCount = savedStats[0];
        hitsTaken = savedStats[1];
        for (int i = 0; i < objectives.length; i++) {
            System.arraycopy(checkpointObjectives[i], 0, objectives[i], 0, objectives[i].length);
        }
        isInvincible = checkpointInvincible;
        levelOptionOn = checkpointLevelOption;
        Transition.fadeMode = checkpointFadeMode;
        Transition.fadeLevel = checkpointFadeLevel;
        dragPointX = checkpointDragPoint[0];
        dragPointY = checkpointDragPoint[1];
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 12; col++) {
                Unit.typeAvailable[row][col] = checkpointTypeAvailable[row][col];
                // Copies exactly 8 entries for each of the 2 x 12 cells, so every saved slot array
                // must hold at least 8.
                System.arraycopy(checkpointStatsBySide[row][col], 0, Unit.statsBySide[row][col], 0, 8);
            }
        }
        // A checkpointPlayerId of -1 means no unit is re-activated.
        if (checkpointPlayerId != -1) {
            ((Unit) Entity.findById(checkpointPlayerId)).activate();
        }
        if (!isSpecialMode()) {
            playerActor.selectGroup(checkpointGroup);
            // A heading of 1 overrides the saved heading when the anchor's third value is zero or
            // below.
            if (playerActor.pathNodes != null && playerActor.pathNodes[2] <= 0) {
                playerActor.selectGroup(1);
            }
            int[] costs = playerActor.getTypeStats(6);
            playerActor.pathSteps[1] = costs[7];
            playerActor.pathSteps[2] = costs[7];
            // Positive goal costs at index 1 clear the costs at indexes 3 and 4.
            if (playerActor.pathSteps[1] > 0) {
                playerActor.pathSteps[4] = 0;
                playerActor.pathSteps[3] = 0;
            }
            playerActor.moveTo(checkpointPos[0], checkpointPos[1]);
        } else {
            cameraActor.moveTo(checkpointPos[0], checkpointPos[1]);
            if (checkpointSupportKind) {
                Unit.selectAnimationSet(1);
                cameraActor.setAnimation(Unit.mappedAnimation(2), -1);
            }
        }
        levelOptionOn = checkpointLevelOption;
        for (int i = 0; i < Entity.entities.length; i++) {
            Entity entity;
            if ((entity = Entity.entities[i]) != null && entity.alive) {
                int found = 0;
                int record = 0;
                // saved entity records are 20 bytes each, keyed by entity id
                while (record < 400) {
                    int base = record * 20;
                    if (readShort(checkpointRecords, base) != entity.id) {
                        record++;
                        continue;
                    }
                    // The sign is split off and the conversion runs on the magnitude, so a stored
                    // -3 becomes the negative of toFixed(3), not toFixed of a negative value.
                    entity.moveTo((readShort(checkpointRecords, base + 2) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(readShort(checkpointRecords, base + 2))),
                            (readShort(checkpointRecords, base + 4) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(readShort(checkpointRecords, base + 4))));
                    entity.state = readShort(checkpointRecords, base + 6);
                    byte[] data = checkpointRecords;
                    int pos = base + 8;
                    // Bytes 8 to 11 form one little-endian int: the low byte comes first, so the
                    // bytes 01 00 00 80 read as 0x80000001.
                    entity.renderFlags = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16
                            | (data[pos] & 0xff) << 24;
                    int action = readShort(checkpointRecords, base + 12);
                    short frame = readShort(checkpointRecords, base + 14);
                    entity.layer = readByte(checkpointRecords, base + 16);
                    entity.direction = readByte(checkpointRecords, base + 17);
                    entity.passive = readByte(checkpointRecords, base + 18) == 0;
                    boolean savedActive = readByte(checkpointRecords, base + 19) > 0;
                    // Only an airborne entity that was unmarked and whose record sets the flag
                    // goes through mark(). Every other entity has its saved action reapplied.
                    if (!((Unit) entity).active && savedActive && Unit.isSupportKind(entity.kind)) {
                        ((Unit) entity).initBlock();
                    } else {
                        entity.playAnimation(action, entity.facingSign, true);
                    }
                    // Runs after the action or mark step, so the saved animation frame is the one
                    // left in place.
                    if (entity.anim != null) {
                        entity.anim.setFrame(frame);
                    }
                    // Assigned only after the check above, because that check must see the marked
                    // value from before the restore.
                    ((Unit) entity).active = savedActive;
                    // An airborne entity restored in state 7 has its health set to 0.
                    if (Unit.isSupportKind(entity.kind) && entity.state == 7) {
                        entity.hp = 0;
                    }
                    found = 1;
                    break;
                }
                // An active entity with no saved record gets type -1.
                if (found == 0) {
                    entity.kind = -1;
                }
            }
        }
        if (checkpointNotice > 0) {
            runCommand(100, 0, checkpointNotice, -1, -1);
        }
        if (!isSpecialMode()) {
            runCommand(113, playerActor.id, -1, -1, -1);
            // A checkpointActiveUnitId other than 0 hands control to that unit, placed on the player. This
            // returns before activeUnit is cleared.
            if (checkpointActiveUnitId != 0) {
                ((Entity) (Unit.activeUnit = Unit.getById(checkpointActiveUnitId))).state = 4;
                Unit.activeUnit.moveTo(playerActor.posX, playerActor.posY);
                playerActor.enterMap();
                Unit.killCount = 0;
                Unit.counter = checkpointCounter;
                return;
            }
            Unit.activeUnit = null;
            cameraSubject = playerActor;
            return;
        }
        runCommand(113, cameraActor.id, -1, -1, -1);
    }

    static boolean needsAttention(Entity entity) {
        switch (entity.kind) {
            case 2:
                if (entity.params[9] == 1) {
                    return true;
                }
                return false;
            case 4:
            case 6:
            case 8:
            case 12:
            case 16:
            case 18:
            case 21:
            case 22:
            case 24:
            case 27:
            case 28:
            case 32:
            case 33:
            case 40:
            case 43:
                return true;
            case 23:
                if (entity.params[2] == 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean isDialogOpen() {
        if (dialogType != -1) {
            return true;
        }
        return false;
    }

    public static boolean hasDialogCloseKey() {
        if (dialogCloseKey >= 0) {
            return true;
        }
        return false;
    }

    private static void closeDialog() {
        dialogType = -1;
    }

    private static void showDialog(int titleId, int bodyId, int x, int y, int width, int type, int style) {
        String titleCopy = getText(titleId);
        String bodyCopy = getText(bodyId);
        int styleCopy = style;
        int typeCopy = type;
        int widthCopy = width;
        int yCopy = y;
        int xCopy = x;
        String bodyText = bodyCopy;
        String titleTextCopy = titleCopy;
        int styleValue = styleCopy;
        int widthValue = widthCopy;
        int yValue = yCopy;
        int xValue = xCopy;
        // -1 means half the screen and -2 the full screen: x 88 or 176, y 104 or 208.
        dialogX = xValue == -1 ? 176 / 2 : xValue == -2 ? 176 : xValue;
        dialogY = yValue == -1 ? 208 / 2 : yValue == -2 ? 208 : yValue;
        dialogBoxWidth = widthValue;
        dialogAnchor = styleValue;
        int typeValue = typeCopy;
        String bodyOut = bodyText;
        String titleOut = titleTextCopy;
        contentText = bodyOut;
        dialogType = typeValue;
        titleText = titleOut;
        dialogChoice = 0;
        backgroundColor = -1811939328;
        iconSprite = null;
        iconOnRight = 0;
        Sprite2 sprite = fonts[0];
        Sprite2 newContentFont = fonts[1];
        Sprite2 newTitleFont = sprite;
        // The font bank is rechecked each time, but the line height is recomputed only when the
        // fonts change.
        if (dialogTitleFont != newTitleFont || contentFont != newContentFont) {
            dialogTitleFont = newTitleFont;
            contentFont = newContentFont;
            contentLineHeight = newContentFont.getSpacing() + contentFont.getHeight();
        }
        layoutDialog();
        fadeStep = 0;
        titlePalette = 0;
        textAnchor = 20;
        dialogFlags = 65544;
        setDialogClose(5, -1, true);
        revealedChars = -1;
        // A cursor of 1 opens dialog mode 0. Every other cursor value opens mode 1.
        if (dialogType == 1) {
            setOpenAxis(0);
            return;
        }
        setOpenAxis(1);
    }

    private static void layoutDialog() {
        // With neither a title nor a body there is nothing to show, so the cursor is cleared to
        // -1.
        if (contentText == null && titleText == null) {
            dialogType = -1;
            return;
        }
        if (contentLineHeight < 10) {
            contentLineHeight = contentFont.getSpacing() + contentFont.getHeight();
        }
        // A negative limit means full width. A limit of 0 fits the text plus a 20 px margin,
        // capped at 176: a 100 px string gives 120 and a 200 px string gives 176. Cursor 1 forces
        // at least 110.
        if (dialogBoxWidth < 0) {
            dialogBoxWidth = 176;
        } else if (dialogBoxWidth == 0) {
            if (contentText != null) {
                contentFont.measureText(contentText);
                dialogBoxWidth = Math.min(Sprite2.measuredWidth + 20, 176);
            } else {
                dialogTitleFont.measureText(titleText);
                dialogBoxWidth = Math.min(Sprite2.measuredWidth + 20, 176);
            }
        } else if (dialogType == 1) {
            dialogBoxWidth = Math.max(dialogBoxWidth, 110);
        }
        // The 20 px margin is taken off, and 32 more when an icon is shown.
        textWrapWidth = dialogBoxWidth - 20;
        if (iconSprite != null) {
            textWrapWidth -= 32;
        }
        if (contentText == null) {
            contentTextHeight = 0;
        } else {
            // Element 0 of the wrap result is used as the line count. Both arrays must hold at
            // least titleLines.length entries. For example, 3 lines at 14 px give a body of 42 and
            // a gap of 62.
            System.arraycopy(layoutText(contentFont, contentText, textWrapWidth), 0, contentLines, 0, titleLines.length);
            contentTextHeight = contentLineHeight * contentLines[0];
        }
        dialogBoxHeight = contentTextHeight + 20;
        if (titleText != null) {
            System.arraycopy(layoutText(dialogTitleFont, titleText, textWrapWidth), 0, titleLines, 0, titleLines.length);
            titleHeight = (dialogTitleFont.getSpacing() + dialogTitleFont.getHeight()) * titleLines[0];
            // The title block adds its height plus a 20 px gap. Cursor 1 then reserves one more
            // line for the choice row.
            dialogBoxHeight += titleHeight + 20;
        }
        switch (dialogType) {
            case 1:
                dialogBoxHeight += 20 + contentLineHeight - contentFont.getSpacing();
                break;
            default:
                break;
        }
        if (continueArrow == null) {
            (continueArrow = new Sprite(sprites[16], 0, 0)).setAnimation(4, -1);
        }
    }

    private static void setOpenAxis(int axis) {
        dialogGrowAxis = axis;
        switch (axis) {
            case 0:
                dialogShownHeight = 0;
                dialogHeightStep = 50;
                return;
            case 1:
                dialogShownWidth = 0;
                dialogWidthStep = 50;
                break;
            default:
                break;
        }
    }

    private static void setDialogClose(int closeKey, int closeTimer, boolean flag) {
        dialogCloseKey = closeKey;
        dialogCloseTimer = closeTimer;
        dialogAltKeyOn = true;
        // Clearing the focus with -1 resets dialogFlags to 8.
        if (closeKey == -1) {
            dialogFlags = 8;
        }
    }

    /**
     * Keeps up to 4 solid 32x32 images keyed by colour. Entry [0] of a slot is an age counter and
     * entry [1] is the colour. The search stops at a matching colour, at the last slot, or at the
     * first slot whose age is 0, and that slot is reused.
     */
    private static void cacheTintImage(int color) {
        // The arrays are allocated only while cacheIndex is -1.
        if (cacheIndex == -1) {
            cacheImages = new Image[4];
            imageCache = new int[4][2];
            cacheIndex = 0;
        }
        int wanted = color;
        int found = 0;
        cacheIndex = 0;
        while (cacheIndex < imageCache.length) {
            if (imageCache[cacheIndex][1] == wanted) {
                found = 1;
                break;
            }
            if (cacheIndex == imageCache.length - 1 || imageCache[cacheIndex][0] == 0) {
                break;
            }
            cacheIndex++;
        }
        // The null check is needed because colour 0 matches an empty slot's default colour even
        // though no image exists for it yet.
        if (found == 0 || cacheImages[cacheIndex] == null) {
            int slot = cacheIndex;
            int fill = wanted;
            int target = slot;
            // 1024 pixels is 32 x 32, one square tile of the fill colour with alpha kept.
            int[] pixels = new int[1024];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = fill;
            }
            cacheImages[target] = Image.createRGBImage(pixels, 32, 32, true);
            imageCache[cacheIndex][1] = wanted;
        }
        // The slot just used gets age 4. drawPanel then lowers every non-zero age by one per call,
        // so a colour unused for several calls reaches 0 and its slot can be reused.
        imageCache[cacheIndex][0] = 4;
    }

    static void drawPanel(Graphics graphics, int x, int y, int w, int h, int style, int color) {
        // A negative width or height draws nothing and leaves the cache ages untouched.
        if (w >= 0 && h >= 0) {
            cacheTintImage(color);
            for (int i = 0; i < imageCache.length; i++) {
                if (imageCache[i][0] > 0) {
                    imageCache[i][0]--;
                }
            }
            GameUtils.setClip(graphics, x, y, w, h);
            // One extra row and column cover any remainder. For example, w 176 gives 6 columns
            // (192 px), and the clip trims the excess to w.
            int cols = w / 32 + 1;
            int rows = h / 32 + 1;
            int r = 0;
            int py = y;
            while (r < rows) {
                int c = 0;
                int px = x;
                while (c < cols) {
                    GameUtils.drawImage(cacheImages[cacheIndex], px, py, 20);
                    c++;
                    px += 32;
                }
                r++;
                py += 32;
            }
            // The clip is reset to the full 176 x 208 screen after each clipped pass.
            GameUtils.setClip(graphics, 0, 0, 176, 208);
            switch (style) {
                case 0: {
                    Sprite2 frame;
                    // Border frames: 49 and 50 tile the top and bottom, 47 and 48 tile the sides,
                    // and 51 to 54 are the corners.
                    int tileW = (frame = sprites[16]).getFrameWidth(49);
                    int tileH;
                    if ((tileH = frame.frameHeight(47)) <= 0) {
                        // Falls back to 32 so the side loop below always advances.
                        tileH = 32;
                    }
                    GameUtils.setClip(graphics, x, 0, w, 208);
                    for (int px = x; px < x + w; px += tileW) {
                        frame.draw(graphics, 49, px + 50, y, 0);
                        frame.draw(graphics, 50, px + 50, y + h, 0);
                    }
                    GameUtils.setClip(graphics, 0, y, 176, h);
                    for (int sideY = y; sideY < y + h; sideY += tileH) {
                        frame.draw(graphics, 47, x, sideY, 0);
                        frame.draw(graphics, 48, x + w, sideY, 0);
                    }
                    GameUtils.setClip(graphics, 0, 0, 176, 208);
                    frame.draw(graphics, 51, x, y, 0);
                    frame.draw(graphics, 52, x + w, y, 0);
                    frame.draw(graphics, 53, x, y + h, 0);
                    frame.draw(graphics, 54, x + w, y + h, 0);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    public static void playSound(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundAt(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundQueued(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundOptional(int id, boolean loop) {
        playSoundInternal(id, loop ? 0 : 1);
    }

    public static void stopSoundIfOn(int id) {
        if (soundSetting) {
            stopSound(0);
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 1; i++) {
            stopSound(0);
        }
    }

    private static void setSoundEnabled(boolean enabled) {
        soundSetting = enabled;
        saveSetting(0, (byte) (soundSetting ? 1 : 0));
        if (!enabled) {
            stopAllSounds();
        }
    }

    // Writes one byte of the settings record and stores the record.
    private static void saveSetting(int index, byte value) {
        if (saveBuffer == null) {
            saveBuffer = new byte[15];
        }
        saveBuffer[index] = value;
        saveSettings();
    }

    // Forgets the music kept for a resume (slot 0 of saveSoundState), so that a (re)started
    // level goes on with its own track.
    private static void clearSavedSound(boolean on) {
        savedSounds[0] = -1;
        savedSoundLoops[0] = 1;
    }

    private static void loadSound(int id) {
        try {
            byte[] data = GameUtils.readAsset(id);
            byte[] dataCopy2 = data;
            int typeIndex;
            if (data != null && dataCopy2.length >= 4) {
                int found = -1;
                byte head = dataCopy2[0];
                // The format is chosen by matching the first byte against soundMagic. Data under 4
                // bytes or with no match gets -1 and no player.
                for (int i = 0; i < soundMagic.length; i++) {
                    if (head == soundMagic[i]) {
                        found = i;
                        break;
                    }
                }
                typeIndex = found;
            } else {
                typeIndex = -1;
            }
            int mimeIndex = typeIndex;
            soundFormats[id] = mimeIndex;
            soundPlayers[id] = createPlayerFromBytes(data, mimeIndex);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static Player createPlayerFromBytes(byte[] data, int typeIndex) {
        if (typeIndex == -1) {
            return null;
        }
        try {
            Player player;
            // mimeTypes is indexed in step with soundMagic.
            if ((player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[typeIndex])) == null) {
                return null;
            }
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    private static void stopSound(int channel) {
        if (channelPlayers[channel] == null) {
            return;
        }
        try {
            channelPlayers[channel].stop();
        } catch (Exception e) {
        }
        // The channel is marked idle even if stop() threw.
        channelSounds[channel] = -1;
        channelLoops[channel] = 1;
        channelPlayers[channel] = null;
    }

    private static void playSoundInternal(int id, int loops) {
        // Ids are limited to 0 to 34. A soundFormats value of -1 marks a sound with no recognised
        // format, and nothing plays for it.
        if (id >= 0 && id < 35 && soundSetting && soundFormats[id] != -1) {
            // Only one channel exists. While it plays, ids above 6 never interrupt it, and a lower
            // id interrupts only if its soundPriorities value is higher than the current sound's.
            if (isSoundPlaying(0)) {
                if (id > 6) {
                    return;
                }
                if (channelSounds[0] != -1 && soundPriorities[channelSounds[0]] >= soundPriorities[id]) {
                    return;
                }
            }
            stopSound(0);
            channelPlayers[0] = soundPlayers[id];
            GameUtils.music = channelPlayers[0];
            try {
                channelPlayers[0].setLoopCount(1);
                channelPlayers[0].start();
                channelSounds[0] = id;
                channelLoops[0] = 1;
            } catch (Exception e) {
                e.printStackTrace();
                channelSounds[0] = -1;
                channelLoops[0] = 1;
            }
            // Starting a new sound discards both saved sound slots.
            resetSoundState();
            return;
        }
    }

    /**
     * Saves the playing sound into the slot. If nothing plays, a pending slot's sound is moved
     * there and the pending slot is emptied, unless both are the same slot. Otherwise the slot is
     * marked empty with -1. Playback then stops.
     */
    private static void saveSoundState(int slot) {
        if (isSoundPlaying(0)) {
            savedSounds[slot] = channelSounds[0];
            savedSoundLoops[slot] = channelLoops[0];
        } else if (soundQueueSlot != -1 && soundQueueDelay >= 0) {
            savedSounds[slot] = savedSounds[soundQueueSlot];
            savedSoundLoops[slot] = savedSoundLoops[soundQueueSlot];
            if (slot != soundQueueSlot) {
                savedSounds[soundQueueSlot] = -1;
                savedSoundLoops[soundQueueSlot] = 1;
            }
        } else {
            savedSounds[slot] = -1;
            savedSoundLoops[slot] = 1;
        }
        for (int i = 0; i < 1; i++) {
            stopSound(0);
        }
        soundQueueDelay = -1;
        soundQueueSlot = -1;
    }

    /**
     * A slot holding -1 has nothing saved, so the queue is cleared instead.
     */
    private static void queueSound(int slot) {
        if (savedSounds[slot] != -1) {
            soundQueueSlot = slot;
            soundQueueDelay = 10;
            return;
        }
        soundQueueSlot = -1;
        soundQueueDelay = -1;
    }

    private static boolean isSoundPlaying(int channel) {
        if (channelPlayers[0] != null) {
            try {
                // 400 is Player.STARTED, so a prefetched or paused player counts as not playing.
                if (channelPlayers[0].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static void resetSoundState() {
        for (int i = 0; i < 2; i++) {
            savedSounds[i] = -1;
            savedSoundLoops[i] = 1;
        }
        soundQueueSlot = -1;
        soundQueueDelay = -1;
    }

    static String getText(int id) {
        int index;
        // Ids of 1000 and above map to 170 plus the remainder, so 1005 reads string 175. Negative
        // ids give null.
        if ((index = id >= 1000 ? 170 + id % 1000 : id) < 0) {
            return null;
        }
        return GameUtils.getString(index);
    }

    private static String replaceSubstring(String text, String target, String replacement) {
        if (text == null) {
            return null;
        }
        // A null target or replacement returns the text unchanged.
        if (target != null && replacement != null) {
            StringBuffer buffer = new StringBuffer(256);
            int from = 0;
            int last = 0;
            int index;
            while ((index = text.indexOf(target, from)) > -1) {
                buffer.append(text.substring(from, index));
                buffer.append(replacement);
                last = from = index + target.length();
            }
            buffer.append(text.substring(last));
            return buffer.toString();
        }
        return text;
    }

    private static void loadFonts() {
        if (fonts[1] == null) {
            fonts[1] = loadSprite(1, false);
        }
        if (fonts[0] == null) {
            fonts[0] = loadSprite(0, false);
        }
        fonts[1].setPalette(0);
        short[] widths = (short[]) GameUtils.loadData(3);
        fonts[1].setCharWidths(widths);
        fonts[0].setCharWidths(widths);
    }

    /**
     * Groups digits in threes from the right. For example, -1234567 gives 7 digits and 2 commas, 9
     * chars, and returns "-1,234,567".
     */
    private static String formatNumber(int value) {
        String digits;
        int length;
        if ((length = (digits = String.valueOf(Math.abs(value))).length()) > 3) {
            int commas = (length - 1) / 3;
            int total;
            char[] chars = new char[total = length + commas];
            int written = 0;
            // Filling runs from the last digit backwards. written counts the commas placed so far,
            // which shifts each later digit left.
            for (int i = length - 1; i > -1; i--) {
                int fromEnd;
                if ((fromEnd = length - 1 - i) > 0 && fromEnd % 3 == 0) {
                    chars[i + commas - written] = ',';
                    written++;
                }
                chars[i + commas - written] = digits.charAt(i);
            }
            digits = new String(chars);
        }
        if (value < 0) {
            return new StringBuffer().append("-").append(digits).toString();
        }
        return digits;
    }

    private static boolean isSpecialChar(char c) {
        for (int i = 0; i < punctuationChars.length; i++) {
            if (c == punctuationChars[i]) {
                return true;
            }
        }
        return false;
    }

    // marks a space that precedes a special character with '%'
    private static String encodeSpaces(String text) {
        StringBuffer buffer;
        int length = (buffer = new StringBuffer(text)).length();
        for (int i = 0; i < length; i++) {
            char current = buffer.charAt(i);
            if (i + 1 >= length) {
                break;
            }
            char next = buffer.charAt(i + 1);
            if (current == ' ' && isSpecialChar(next)) {
                buffer.setCharAt(i, '%');
            }
        }
        return buffer.toString();
    }

    private static short[] layoutText(Sprite2 font, String text, int width) {
        return font.wrap(encodeSpaces(text), width, 0);
    }

    private static void buildResults() {
        (resultRows = new int[6][2])[0][0] = hitsTaken;
        resultRows[0][1] = 150 * hitsTaken;
        resultRows[1][0] = clearCount;
        resultRows[1][1] = 50 * clearCount;
        Unit unit = isSpecialMode() ? cameraActor : playerActor;
        resultRows[2][0] = unit.hp;
        // Health earns a share of 500: 30 of 60 gives 250. maxHealth must not be 0.
        resultRows[2][1] = 500 * unit.hp / unit.maxHp;
        // Converts the field to seconds in place, so a second call would divide it again.
        elapsedMillis /= 1000L;
        resultRows[3][0] = (int) elapsedMillis;
        // Under 140 s earns 1500, 140 to 179 s earns 1000, and 180 s or more earns 500.
        if (elapsedMillis >= 180L) {
            resultRows[3][1] = 500;
        } else if (elapsedMillis >= 140L) {
            resultRows[3][1] = 1000;
        } else {
            resultRows[3][1] = 1500;
        }
        resultRows[4][0] = bonus;
        resultRows[4][1] = -100 * bonus;
        for (int i = 0; i < resultRows.length - 1; i++) {
            resultRows[5][1] += resultRows[i][1];
        }
    }

    // The next level is chosen (and unlocked and saved) here, for handleInput's startLevel.
    private static void prepareResults() {
        advanceLevel();
    }

    private static void handleInput() {
        // Keys 5 and 4 confirm. Key 6 goes back only before the final step.
        if (!isDirectionKeyPressed(5) && !isDirectionKeyPressed(4)) {
            if (!isFinalLevel() && isDirectionKeyPressed(6)) {
                if (Unit.activeUnit != null) {
                    Unit.activeUnit = null;
                }
                returnToMenu();
                playSoundInternal(22, 1);
            }
            return;
        }
        playSoundInternal(22, 1);
        // Mode 25 is chosen only at the final step on difficulty 1 when bestDifficulty is still below
        // it. Otherwise the selected level starts.
        if ((isFinalLevel() && bestDifficulty < difficulty && difficulty == 1 ? 1 : 0) != 0) {
            changeScreen(25);
            return;
        }
        if (Unit.activeUnit != null) {
            Unit.activeUnit = null;
        }
        startLevel(nextLevel);
    }

    private static void paintResults(Graphics graphics) {
        clearScreen();
        GameUtils.setClip(0, 38, 176, 132);
        paintTitle(graphics);
        GameUtils.setClip(0, 0, 176, 208);
        if (isFinalLevel()) {
            setCommands(4, -1, false);
        } else {
            setCommands(4, 8, false);
        }
        fonts[0].setPalette(2);
        fonts[0].drawString(graphics, getText(120), 88, 10, 17);
        // Rows are 4/3 of the font height: a 12 px font gives 16.
        int rowHeight = (fonts[1].getHeight() << 2) / 3;
        drawPanel(graphics, 0, 208 / 4, 176, 208 / 2, 0, -1811939328);
        // Starts one row above the panel top (52), so the first row lands at 52.
        int rowY = 208 / 4 - rowHeight;
        fonts[0].drawString(graphics, getText(161), 135, rowY, 9);
        fonts[0].drawString(graphics, getText(143), 172, rowY, 9);
        for (int i = 0; i < resultRows.length; i++) {
            rowY += rowHeight;
            // The total row gets an extra half row of space.
            if (i == 5) {
                rowY += rowHeight / 2;
            }
            fonts[1].setPalette(0);
            fonts[1].drawString(graphics, getText(resultLabels[i]), 10, rowY, 20);
            fonts[0].setPalette(0);
            // The total row shows only points. Row 3 shows its seconds as mm:ss, so 125 s reads
            // 02:05.
            if (i < 5) {
                if (i == 3) {
                    int minutes = resultRows[i][0] / 60;
                    int seconds = resultRows[i][0] % 60;
                    String clock = new StringBuffer().append(Unit.padNumber(minutes, 2)).append(":").append(Unit.padNumber(seconds, 2)).toString();
                    fonts[0].drawString(graphics, clock, 135, rowY, 24);
                } else {
                    fonts[0].drawString(graphics, formatNumber(resultRows[i][0]), 135, rowY, 24);
                }
            }
            fonts[0].drawString(graphics, formatNumber(resultRows[i][1]), 172, rowY, 24);
        }
        paintCommands();
    }


  private static boolean isFinalLevel() {
    if (finishedLevel == levelCount - 1) {
      return true;
    }
    return false;
  }

  private static void returnToMenu() {
    menuPositions[0] = 0;
    nextLoadType = 2;
    loadTargetScreen = 6;
    changeScreen(4);
  }

  private static void startLevel(int level) {
    // Level requests past the end load the last level.
    nextLevel = Math.min(level, levelCount - 1);
    loadTargetScreen = 17;
    nextLoadType = 1;
    initialized = false;
    checkpointNotice = 0;
    // The final level goes through state 19 instead of 4.
    changeScreen(isFinalLevel() ? 19 : 4);
  }

  private static void advanceLevel() {
    // The level is clamped to the last index. Save slot 8 is raised only when a level beyond the
    // furthest reached is entered.
    if ((nextLevel = Math.min(currentIndex + 1, levelCount - 1)) >= saveBuffer[8]) {
      saveBuffer[8]++;
    }
    currentIndex = nextLevel;
    saveSettings();
  }

  private static void handleUnlockState(int phase) {
    if (phase == 0) {
      stopSound(0);
      // Progress is saved only when a new highest difficulty is reached.
      if (bestDifficulty < difficulty) {
        bestDifficulty = difficulty;
        saveSettings();
      }
      lastMessage = getText(167);
      textLines = layoutText(fonts[0], lastMessage, 166);
      setCommands(4, -1, false);
      GameUtils.clearKeys();
    }
    if (phase == 1 && (isDirectionKeyPressed(5) || isDirectionKeyPressed(4))) {
      playSoundInternal(22, 1);
      startLevel(nextLevel);
    }
    if (phase == 2) {
      Graphics gfx = GameUtils.screenGraphics;
      clearScreen();
      fonts[0].setPalette(2);
      fonts[0].drawWrapped(gfx, lastMessage, textLines, 88, 104, 0, -1, 3, -1);
    }
  }

  // === SETTINGS ===

  private static void storeCheats() {
    // The flags are mirrored into cheatStates so the menu can edit them. Slot 11 always starts at
    // 0.
    cheatStates[0] = (byte) (cheatInvisible ? 1 : 0);
    cheatStates[1] = (byte) (cheatInvincible ? 1 : 0);
    cheatStates[2] = (byte) (cheatGhostMode ? 1 : 0);
    cheatStates[3] = (byte) (cheatShowPhyMap ? 1 : 0);
    cheatStates[4] = (byte) (cheatShowCollMap ? 1 : 0);
    cheatStates[5] = (byte) (cheatShowDinoCollMap ? 1 : 0);
    cheatStates[6] = (byte) (cheatShowActorInfo ? 1 : 0);
    cheatStates[7] = (byte) (cheatGameOver ? 1 : 0);
    cheatStates[8] = (byte) (cheatGameWin ? 1 : 0);
    cheatStates[9] = (byte) (showFps ? 1 : 0);
    cheatStates[10] = (byte) (showTimeExpense ? 1 : 0);
    cheatStates[11] = 0;
    cheatIndexSelected = 0;
  }

  private static void applyCheats() {
    cheatInvisible = cheatStates[0] > 0;
    cheatInvincible = cheatStates[1] > 0;
    cheatGhostMode = cheatStates[2] > 0;
    cheatShowPhyMap = cheatStates[3] > 0;
    cheatShowCollMap = cheatStates[4] > 0;
    cheatShowDinoCollMap = cheatStates[5] > 0;
    cheatShowActorInfo = cheatStates[6] > 0;
    cheatGameOver = cheatStates[7] > 0;
    cheatGameWin = cheatStates[8] > 0;
    showFps = cheatStates[9] > 0;
    showTimeExpense = cheatStates[10] > 0;
    // Refill and trigger act once and then clear themselves, so they do not repeat on the next
    // apply.
    if (cheatGameOver) {
      // Game Over: the controlled character gets no life left and a pending hit, so it dies.
      if (isSpecialMode()) {
        cameraActor.hp = 0;
        cameraActor.actionPending = true;
      } else {
        playerActor.hp = 0;
        playerActor.actionPending = true;
      }
      cheatGameOver = false;
    }
    if (cheatGameWin) {
      runCommand(175, -1, -1, -1, -1);
      cheatGameWin = false;
    }
    // slot 11 resets the profiler counters
    if (cheatStates[11] > 0) {
      frameTimes = new long[8];
      peakTimes = new long[8];
      profilerFrames = 0L;
      cheatStates[11] = 0;
    }
  }

  // === FRAME TIMER HELPERS ===

  static void startFrameTimer() {
    frameStart = System.currentTimeMillis();
  }

  static void recordFrameTime(int index) {
    if (isProfilingOn) {
      long now = System.currentTimeMillis();
      // Each mark charges the time since the previous mark to this slot and restarts the clock, so
      // marks must run in frame order.
      frameTimes[index] += now - frameStart;
      frameStart = now;
    }
  }

  private static void drawProfiler(Graphics graphics) {
    for (int i = 0; i < 8; i++) {
      peakTimes[i] = Math.max(peakTimes[i], frameTimes[i]);
    }
    // Times are collected only every 10th frame. recordFrameTime ignores calls on the other
    // frames.
    isProfilingOn = (profilerFrames += 1L) % 10L == 0L;
    Sprite2 sprite = fonts[1];
    int y = 10;
    graphics.setColor(0);
    graphics.fillRect(0, 10, 176, 135);
    for (int i = 0; i < 8; i++) {
      sprite.drawString(graphics, new StringBuffer().append("MAX: ").append(peakTimes[i]).toString(), 0, y, 0);
      sprite.drawString(graphics, new StringBuffer().append(profileLabels[i]).append(frameTimes[i]).toString(), 88, y, 0);
      y += 15;
    }
    sprite.drawString(graphics, new StringBuffer().append("DESC: ").append((String) null).toString(), 0, y, 0);
  }

  private static void handleNoticeState(int phase) {
    if (phase == 0) {
      prepareScreen();
      setCommands(4, -1, false);
      playSoundInternal(22, 1);
      statusText = fonts[0].wrapText(getText(135), 156);
    }
    if (phase == 1 && (isDirectionKeyPressed(5) || isDirectionKeyPressed(4))) {
      menuPositions[0] = 0;
      busy = true;
      changeScreen(27);
    }
    if (phase == 2) {
      clearScreen();
      drawText(0, 0, statusText, 88, 104, 3);
    }
  }

  // Blinking prompt
  private static void drawPressKeyPrompt(int y) {
    // The prompt is visible for 7 of every 15 frames.
    if (GameUtils.frameTick % 15 > 7) {
      drawText(0, 1, getText(19), 88, y, 17);
    }
  }

  private static void restartLevelViaLoader() {
    clearLevel(0);
    nextLevel = -1;
    reloadLevel();
  }

  private static void reloadLevel() {
    initialized = false;
    loadStyle = 1;
    loadTargetScreen = 17;
    nextLoadType = 1;
    changeScreen(4);
  }

  // A new game (difficulty chosen, or menu item 165) loads the first level, with no checkpoint
  // command of an earlier game pending.
  private static void startNewGame() {
    checkpointNotice = 0;
    setLevel(0);
    saveSettings();
    reloadLevel();
  }

  // Script command 114 opens an in-game menu; resetMenu closes it. The curtain slide waits meanwhile.
  private static void openMenu(int id) {
    activeMenu = id;
  }

  private static void resetMenu() {
    activeMenu = -1;
  }

  // Script command 115: the level is unloaded, with the menu assets back, and the promotion screen
  // (27) follows, as returnToMenu does for the main menu.
  private static void showExtras() {
    menuPositions[0] = 0;
    nextLoadType = 2;
    loadTargetScreen = 27;
    changeScreen(4);
  }

  // Frees the current level and sets the level mode for the reload.
  private static void clearLevel(int levelMode) {
    releaseLevel();
    setGameMode(levelMode);
  }

  // A full-screen notice starts silent, with no key pending.
  private static void prepareScreen() {
    stopSound(0);
    GameUtils.clearKeys();
  }

  // Leaving the promotion screen: pack 5's icon is dropped when asked, and the pack is closed if
  // it is still the current one.
  private static void unloadResource(int pack, boolean image) {
    if (image && pack == 5) {
      hudImages[1] = null;
    }
    if (("/" + pack).equals(currentPack)) {
      closePack();
    }
  }

  private static void setTitleAndText(int[] textIds) {
    String title = getText(textIds[0]);
    String body = getText(textIds[1]);
    titleText = title;
    lastMessage = body;
    textLines = layoutText(fonts[1], lastMessage, 166);
  }

  static int scaleByDifficulty(int value, boolean attack) {
    // Multiplying before dividing keeps precision. A scale of 150 turns 20 into 30, and integer
    // division truncates the result.
    return value * (attack ? attackPercents : supportPercents)[difficulty] / 100;
  }

  static int difficultyValue() {
    return difficultyValues[difficulty];
  }

  static int rollDrop() {
    int roll = GameUtils.randomInt(0, 100);
    int item = -1;
    int[] chances = dropChances[difficulty];
    // The thresholds are cumulative. Chances {10, 30} give a 10% chance of 99, a 20% chance of 98,
    // and -1 otherwise.
    if (roll < chances[0]) {
      item = 99;
    } else if (roll < chances[1]) {
      item = 98;
    }
    return item;
  }

  private static void confirmAndContinue() {
    playSoundInternal(22, 1);
    changeScreen(aboutInSequence && Effects.isAvailable() ? 26 : 6);
  }

  // === TEXT & RENDERING HELPERS ===

  private static void drawScrollText(Graphics graphics) {
    if (lastMessage == null) {
      return;
    }
    int top;
    // Lines above y 34 are skipped. For example, with line height 12 and scrollTextY 10, firstLine
    // is 2, lastLine is 11, and drawing starts at y 46.
    int firstLine = ((top = GameUtils.maxOf(34, scrollTextY)) - scrollTextY) / scrollLineHeight;
    int lastLine = (148 - scrollTextY) / scrollLineHeight;
    int startY = top > 34 ? scrollTextY + scrollLineHeight : top + (scrollLineHeight - (34 - scrollTextY) % scrollLineHeight);
    GameUtils.setClip(graphics, 0, 44, 176, 109);
    scrollTextY += scrollSpeed;
    // Once every line has scrolled past the top, the text restarts from the bottom at 148.
    if (firstLine > textLines[0]) {
      scrollTextY = 148;
    }
    fonts[1].setPalette(0);
    fonts[1].drawWrapped(graphics, lastMessage, textLines, 88, startY, firstLine, lastLine - firstLine, 17, -1);
    GameUtils.setClip(graphics, 0, 0, 176, 208);
  }

  private static void startScrollText(String str, int width) {
    lastMessage = str;
    textLines = layoutText(fonts[1], lastMessage, width);
    scrollTextY = 148;
    // The text moves up one pixel per frame.
    scrollSpeed = -1;
    scrollLineHeight = fonts[1].getHeight() + fonts[1].getSpacing();
  }

  // State 27 (menu items 29/30/31/168, notice 135 of state 26, command 115) shows the promotion
  // module; closing it returns to the main menu (6).
  private static void handleOptionStep(int phase) {
    handleInputState(phase);
  }

  private static void handleInputState(int phase) {
    if (phase == 0) {
      setCommands(-1, -1, false);
      stopSound(0);
      Effects.open(getText(17), 0);
    }
    if (phase == 1) {
      int code = GameUtils.pressedKey();
      int action = 0;
      switch (code) {
        case 1:
        case 8:
          action = 21;
          break;
        case 2:
        case 14:
          action = 32;
          break;
        case 3:
        case 10:
          action = 23;
          break;
        case 4:
        case 12:
          action = 24;
          break;
        case 5:
        case 11:
        case 18:
          action = 25;
          break;
        case 19:
          action = 26;
          break;
        default:
          break;
      }
      // The handler returning true leaves for state 6.
      if (Effects.handleKey(action)) {
        changeScreen(6);
      }
    }
    if (phase == 2) {
      Effects.paint(GameUtils.screenGraphics);
    }
    if (phase == 3) {
      unloadResource(5, true);
    }
  }

  private static void drawObjectives(Graphics graphics) {
    int y = 22;
    drawPanel(graphics, 10, 22, 156, 163, 0, -1811939328);
    int rowGap = fonts[1].getParagraphSpacing();
    y += 8;
    Sprite2 icons = Entity.spriteCache[3];
    // The list ends at the first entry whose status is 0. Status 2 draws frame 72, and any other
    // status draws frame 73.
    for (int i = 0; i < objectives.length && objectives[i][1] != 0; i++) {
      lastMessage = getText(objectives[i][0]);
      icons.draw(graphics, objectives[i][1] == 2 ? 72 : 73, 25, y + 4, 0);
      layoutText(fonts[1], lastMessage, 116);
      fonts[1].drawWrapped(graphics, lastMessage, Sprite2.wrapLines, 40, y, 0, -1, 20, -1);
      // Each row advances by its wrapped line count times the line height plus paragraph spacing.
      // wrapText leaves its result in Sprite2.wrapLines.
      y += Sprite2.wrapLines[0] * Sprite2.currentLineHeight + rowGap;
    }
  }

  static void requestRefresh() {
    defaultTint = 1;
  }

  private static void reloadPalettes() {
    for (int set = 0; set < 2; set++) {
      for (int i = 0; i < Sprite2.paletteRefs[set].length; i++) {
        Sprite2 sprite = Sprite2.loadedSprites[set][i];
        short ref = Sprite2.paletteRefs[set][i];
        if (sprite != null && ref != -1) {
          // A ref packs two values: the bits above 10 and the low 10 bits. For example, 0x0C05
          // gives 3 and 5. -1 means the sprite has no palette.
          sprite.loadPalette(ref >> 10, ref & 0x3ff);
        }
      }
    }
    for (int set = 0; set < 2; set++) {
      Sprite2.clearPalettes(set);
      Sprite2.selectPalette(set, initialLevels[set]);
    }
  }

  // === LIFECYCLE & RENDERING ===

  GameCanvas(Object main, Object listener) {
    super(main, listener);
    // MIDP keypad codes for 2, 4, 6, 8 and 5 map to the codes 8, 10, 12, 14 and 11.
    // handleInputState treats these the same as the direction and fire codes.
    GameUtils.bindKey(false, 50, 8);
    GameUtils.bindKey(false, 52, 10);
    GameUtils.bindKey(false, 54, 12);
    GameUtils.bindKey(false, 56, 14);
    GameUtils.bindKey(false, 53, 11);
    lastScreen = -1;
    nextScreen = -1;
    screenChangePending = false;
    firstFrame = true;
    frameCount = 0;
    elapsed = 0;
    currentScreen = 1;
  }

  public final void showScreen() {
    super.showScreen();
    Effects.init(GloftJUPK.instance, this, 176, 208);
  }

  protected final void onStart() {
    // The guard keeps repeated start or stop notifications from toggling sound and effects twice.
    if (!assetsLoaded) {
      assetsLoaded = true;
      saveSoundState(0);
      Effects.setActive(true);
      GameUtils.clearKeys();
      super.onStart();
    }
  }

  protected final void onStop() {
    if (assetsLoaded) {
      assetsLoaded = false;
      queueSound(0);
      Effects.setActive(false);
      GameUtils.clearKeys();
      super.onStop();
    }
  }

  final void update() {
    try {
      GameCanvas canvas = this;
      // The entry phase runs once per state, before its first update.
      if (firstFrame) {
        firstFrame = false;
        canvas.updateScreen(0);
        glowLevel = 9999;
      }
      fadeIn = true;
      if (promptOpen) {
        if (promptKind == 1) {
          if (!isDirectionKeyPressed(0) && !isDirectionKeyPressed(1)) {
            if (GameUtils.inputIdle) {
              promptChoice = promptDefaultChoice;
            }
          } else {
            playSoundInternal(21, 1);
            // Either key flips between the two options. Idle input falls back to
            // promptDefaultChoice.
            promptChoice = (promptChoice + 1) % 2;
          }
        }
        if (isDirectionKeyPressed(5) || isDirectionKeyPressed(4)) {
          playSoundInternal(22, 1);
          promptAnswered = true;
          promptOpen = false;
          GameUtils.clearKeys();
          if (promptChoice == 1) {
            switch (promptId) {
              case 23:
                resetSettings(false);
                menuPositions[6] = 1;
                menuPurpose = 0;
                changeScreen(14);
                break;
              default:
                break;
            }
          }
        }
        if (promptKind == 1 && promptCancelable && isDirectionKeyPressed(6)) {
          playSoundInternal(22, 1);
          promptAnswered = true;
          promptOpen = false;
          // Choice 2 records a cancel, distinct from the two options 0 and 1.
          promptChoice = 2;
        }
        if (promptOpen) {
          canvas.updateScreen(2);
        }
        if (promptOpen) {
          if (currentScreen == 10) {
            Sprite.drawLayer(0);
          }
          Graphics gfx = GameUtils.screenGraphics;
          int textY = 104;
          if (promptKind == 0) {
            fonts[0].drawMultiline(gfx, statusText, 88, 104, 3);
          } else if (promptKind == 1) {
            int boxH = 79;
            // Longer texts push the box down and make it taller. For example, length 45 gives
            // textY 129 and boxH 86.
            if (promptTextHeight > 60) {
              textY += 30;
              boxH += 7;
            } else if (promptTextHeight > 30) {
              textY += 25;
              boxH += 7;
            }
            sprites[15].draw(GameUtils.screenGraphics, 0, 88, 60, 0);
            int baseY = textY - (boxH >> 1);
            fonts[0].setPalette(0);
            fonts[0].drawMultiline(gfx, statusText, 88, baseY + 3, 3);
            // The option rows sit a fixed distance below the box top. With boxH 79, baseY 65 gives
            // 65 + 73 = 138. The second option goes 13 pixels lower.
            int lineY = baseY + ((boxH >> 1) + 80 - boxH + 23 + 2 + 8);
            fonts[0].measureText(getText(6));
            int highlightH = Sprite2.measuredTextHeight() + 3;
            // The highlight moves down 13 pixels for choice 0, so choice 1 marks the upper option
            // (string 6). That is the choice the popup action at the confirm key checks.
            sprites[15].draw(GameUtils.screenGraphics, 5, 88, lineY + 0 - (highlightH >> 1) + (promptChoice == 0 ? 13 : 0), 0);
            fonts[0].setPalette(promptChoice == 1 ? 0 : 2);
            fonts[0].drawString(gfx, getText(6), 88, lineY, 3);
            lineY += 13;
            fonts[0].setPalette(promptChoice == 0 ? 0 : 2);
            fonts[0].drawString(gfx, getText(7), 88, lineY, 3);
          }
          // soft keys are switched for the popup and restored afterwards
          int savedLeft = leftCommand;
          int savedRight = rightCommand;
          boolean savedFlag = commandBarFilled;
          if (promptKind == 1) {
            if (promptCancelable) {
              setCommands(0, 2, false);
            } else {
              setCommands(0, -1, false);
            }
          } else {
            setCommands(1, -1, false);
          }
          paintCommands();
          setCommands(savedLeft, savedRight, savedFlag);
        }
      } else {
        // In input mode 2, key 6 cancels any dialog unless cancelRequested is set. The keys are
        // cleared so the cancel does not reach the state handler.
        if (mode == 2 && isDirectionKeyPressed(6) && !cancelRequested) {
          dialogType = -1;
          skipScript = true;
          playSoundInternal(22, 1);
          GameUtils.clearKeys();
        }
        if (dialogType != -1) {
          if (dialogGrowAxis != -1) {
            // dialog opening animation: grow height (0) or width (1) toward the target size
            switch (dialogGrowAxis) {
              case 0:
                // Each step moves toward the target size, and the last step is clamped so it lands
                // exactly on the target in either direction. For example, height 50 with step 8
                // goes 0, 8, ..., 48, 50. Reaching the target sets dialogGrowAxis to -1, which ends the
                // animation and lets the body draw.
                if (dialogShownHeight + dialogHeightStep >= dialogBoxHeight && dialogHeightStep >= 0
                    || dialogShownHeight + dialogHeightStep < dialogBoxHeight && dialogHeightStep < 0) {
                  dialogShownHeight = dialogBoxHeight;
                } else {
                  dialogShownHeight += dialogHeightStep;
                }
                if (dialogShownHeight == dialogBoxHeight) {
                  dialogGrowAxis = -1;
                }
                break;
              case 1:
                if (dialogShownWidth + dialogWidthStep >= dialogBoxWidth && dialogWidthStep >= 0
                    || dialogShownWidth + dialogWidthStep < dialogBoxWidth && dialogWidthStep < 0) {
                  dialogShownWidth = dialogBoxWidth;
                } else {
                  dialogShownWidth += dialogWidthStep;
                }
                if (dialogShownWidth == dialogBoxWidth) {
                  dialogGrowAxis = -1;
                }
                break;
              default:
                break;
            }
          } else if (typewriterOn && revealedChars != -1) {
            // Characters revealed so far are ticks times typewriterSpeed divided by the frame rate. For
            // example, typewriterSpeed 30 at 15 fps shows 2 more characters per frame, so 20 after 10
            // frames. Going past the text length, or pressing any key, sets -1, which means the
            // whole text is shown.
            if ((revealedChars = ++typewriterTicks * typewriterSpeed / Config.frameRate) > contentText.length()) {
              revealedChars = -1;
            }
            if (GameUtils.pressedKey() != -1) {
              revealedChars = -1;
            }
          } else {
            switch (dialogType) {
              case 1:
                // Idle input resets the selection to the first option.
                if (GameUtils.inputIdle) {
                  dialogChoice = 0;
                  break;
                }
                if (!isDirectionKeyPressed(2) && !isDirectionKeyPressed(3)) {
                  break;
                }
                dialogChoice = ++dialogChoice % 2;
                break;
              default:
                break;
            }
            if (dialogCloseKey > 0) {
              int key = dialogCloseKey;
              boolean allowAlt = dialogAltKeyOn;
              boolean dismissed;
              // 100 means any key closes the dialog.
              if (key == 100) {
                dismissed = GameUtils.pressedKey() != -1;
              } else if (key != -1) {
                // dialogCloseKey is turned into a key code by adding 6, so 5 becomes 11. Holding that
                // key, or its alternate when allowed, closes the dialog.
                int gameKey = key == -1 ? -1 : key == 100 ? 0 : 6 + key;
                dismissed = GameUtils.isKeyDown(gameKey) || allowAlt && GameUtils.isKeyDown(alternateKey(gameKey));
              } else {
                dismissed = false;
              }
              if (dismissed) {
                dialogType = -1;
                playSoundInternal(22, 1);
              }
            } else {
              // A dialogCloseKey of 0 or less makes the dialog close on a frame countdown. A timer
              // already at 0 closes it on this frame.
              if (dialogCloseTimer > 0) {
                dialogCloseTimer--;
              }
              if (dialogCloseTimer == 0) {
                dialogType = -1;
              }
            }
          }
          // This flag swallows all keys while the dialog is up, so the state's own update phase
          // sees none of them.
          if ((dialogFlags & 0x10000) != 0) {
            GameUtils.clearKeys();
          }
        }
        canvas.updateScreen(1);
        // While a popup is up, the draw phase already ran above. Here it runs only when
        // pendingState is not -1.
        if (!promptOpen && GameUtils.pendingState != -1) {
          canvas.updateScreen(2);
        }
        if (cheatEnabled && fonts[0] != null) {
          drawText(0, 0, "*", 156, 20, 3);
        }
        Graphics gfx = GameUtils.screenGraphics;
        if (dialogType != -1) {
          short lineCount = contentLines[0];
          int dlgX = dialogX;
          int dlgY = dialogY;
          int dlgH = dialogBoxHeight;
          int dlgW = dialogBoxWidth;
          boolean growing = dialogGrowAxis != -1;
          switch (dialogGrowAxis) {
            case 0:
              dlgH = dialogShownHeight;
              break;
            case 1:
              dlgW = dialogShownWidth;
              break;
            default:
              break;
          }
          anchorPosition(dlgX, dlgY, dlgW, dlgH, dialogAnchor, false);
          int boxX = scratchBounds[0];
          int boxY = scratchBounds[1];
          // This anchor bit raises the box by 16 pixels.
          if ((dialogAnchor & 0x20) != 0) {
            boxY -= 16;
          }
          if ((dialogFlags & 8) != 0) {
            drawPanel(gfx, boxX, boxY, dlgW, dlgH, 0, backgroundColor);
          }
          if (!growing) {
            int rowY = boxY;
            anchorPosition(boxX + 10 + textIndent, boxY, textWrapWidth, contentTextHeight, textAnchor, true);
            int textX = scratchBounds[0];
            int textY = scratchBounds[1];
            if ((textAnchor & 0x20) != 0) {
              textY -= 16;
            }
            textY += 10;
            if (iconSprite != null) {
              // The icon is centered vertically on the full dialog height.
              iconSprite.moveTo(boxX + iconOffsetX, rowY + (dialogBoxHeight >> 1));
              iconSprite.draw();
              iconSprite.update(GameUtils.frameDelta);
            }
            if (titleText != null) {
              dialogTitleFont.setPalette(titlePalette);
              dialogTitleFont.drawWrapped(gfx, titleText, titleLines, boxX + (dlgW >> 1), textY, 0, -1, 17, -1);
              // The body starts titleHeight + 20 below the title.
              textY += titleHeight + 20;
            }
            if (contentText != null) {
              contentFont.setPalette(0);
              contentFont.drawWrapped(gfx, contentText, contentLines, textX, textY, 0, lineCount, textAnchor, revealedChars);
              contentFont.setPalette(0);
            }
            switch (dialogType) {
              case 1:
                {
                  int midX = boxX + (dialogBoxWidth >> 1);
                  int optionY = textY + (contentTextHeight + 20);
                  for (int side = 0; side < 2; side++) {
                    // The two options sit a fifth of the dialog width to either side of center. A
                    // width of 150 puts them 30 pixels left and right.
                    boxX = side == 0 ? midX - dialogBoxWidth / 5 : midX + dialogBoxWidth / 5;
                    contentFont.setPalette(side == dialogChoice ? 2 : 0);
                    contentFont.drawStringClipped(gfx, getText(side == 0 ? 6 : 7), boxX, optionY, 17, -1);
                    contentFont.setPalette(0);
                    if (side == dialogChoice) {
                      cursorSprite.moveTo(boxX - Sprite2.charWidth() / 2 - 2, optionY + (contentLineHeight - contentFont.getHeight() >> 1));
                      cursorSprite.draw();
                      cursorSprite.update(GameUtils.frameDelta);
                    }
                  }
                  break;
                }
              default:
                break;
            }
            if (dialogCloseKey == 5) {
              // The continue arrow is drawn at the box's bottom-right corner only when dialogCloseKey
              // is 5.
              continueArrow.moveTo(boxX + dlgW, rowY + dlgH);
              continueArrow.draw();
              continueArrow.update(GameUtils.frameDelta);
            }
          }
        }
        // These states always paint the soft keys. Others paint them only when not suppressed and
        // there is no focused selection, or in input mode 2.
        if ((!isDialogOpen() || !hasDialogCloseKey() || mode == 2) && !hudHidden || currentScreen == 6
            || currentScreen == 7 || currentScreen == 8 || currentScreen == 9 || currentScreen == 14
            || currentScreen == 19) {
          paintCommands();
        }
      }
      // The state switch waits until the end of the frame. The old state's exit phase (3) runs
      // first. The new state's entry phase (0) then runs at the start of the next update, through
      // firstFrame.
      if (screenChangePending) {
        canvas.updateScreen(3);
        screenChangePending = false;
        firstFrame = true;
        lastScreen = currentScreen;
        currentScreen = nextScreen;
        nextScreen = -1;
      }
      frameCount++;
      elapsed += GameUtils.frameDelta;
      // Queued sounds wait soundQueueDelay frames. A delay of 2 plays on the third frame, when the
      // counter is 0 before the decrement. soundQueueSlot -1 or a negative delay means nothing is
      // queued.
      if (soundQueueSlot == -1 || soundQueueDelay < 0) {
        return;
      }
      if (soundQueueDelay-- <= 0) {
        playSoundInternal(savedSounds[soundQueueSlot], savedSoundLoops[soundQueueSlot]);
        resetSoundState();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
