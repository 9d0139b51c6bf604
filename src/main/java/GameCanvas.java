import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so the class holds one shared game state for the whole program; no
 * instance carries state of its own.
 */
public final class GameCanvas extends GameUtils implements Constants {

    public static boolean bloodEnabled = true;

    public static boolean isPaused;
    private static boolean busy;
    private static int phase;
    private static boolean coreLoaded;
    public static boolean hudHidden;
    private static boolean assetsLoaded;
    /**
     * -1 is outside every valid index, so nothing counts as selected until a real index is stored.
     */
    private static int selectedIndex = -1;
    private static Image[] hudImages;
    public static SpriteSheet[] sprites;
    public static SpriteSheet[] buttons;
    public static SpriteSheet[] buttonImages;
    private static SpriteSheet[] dialogSprites;
    public static Animation cursor;
    private static Animation highlight;
    private static String statusText;
    public static Animation dialogPanel;
    private static boolean isSplash = false;

    private static int scrollOffset;
    private static int frameCounter;
    public static boolean battleStarted;
    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;

    public static boolean paused = false;
    private static boolean dialogOpen = false;
    public static int currentLevel = 0;
    public static int mode;
    private static int levelTimer;
    private static Animation background = null;

    private static int lastFocusX;
    private static int lastFocusY;
    /**
     * Holds four ints; the reference is not final, unlike hudBounds.
     */
    static int[] cameraBounds = new int[4];

    private static int centerX;
    private static int centerY;
    /**
     * Starts at -1, the same out-of-range start as selectedIndex.
     */
    public static int currentIndex = -1;
    static boolean hasMoved;

    public static Entity camera;
    public static Actor playerActor;
    public static Actor cameraActor;
    public static Actor currentWorld;
    public static int difficulty = 1;
    private static int bestLevel = 0;
    private static int fontSize = 14;
    public static int stageIndex;
    private static int rowCount;
    public static int actionCount = 0;

    private static int comboCount = 0;
    public static int selectedOption = 0;
    private static Animation infoPanel = null;
    public static boolean debugMode = false;

    private static boolean fadeIn;
    private static boolean fadeOut;
    static boolean active;
    private static int saveSlot;

    public static int lastChoice;

    private static int fadeA;
    private static int fadeB;
    private static int[] stateBuffer;
    private static boolean finishRequested;
    private static int lastSound;
    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;

    static boolean isInvincible;

    private static Animation effectSprite;
    static Animation cursorSprite;
    private static boolean isCheatEnabled;
    static int cheatIndex;
    private static String cheatText;
    private static int animFrame;
    private static int animSpeed;
    private static int lastScreen;
    private static int currentScreen;
    private static int lastTab;
    private static boolean canSkip;
    private static boolean firstFrame;
    public static int frameCount;

    public static int elapsed;
    private static int cellW;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZoom;
    private static int bossPhase;
    private static int bossTimer;

    private static boolean hintShown;
    private static boolean confirmed;
    private static boolean drawIntro;
    private static boolean drawOverlay;
    private static String levelName;
    public static int buttonWidth;
    private static int buttonHeight;
    private static int lastKey;
    private static int lastAction;

    private static boolean isShowMonsterCollMap;
    private static boolean isShowPhyMap;
    private static boolean isShowCell;
    private static boolean isShowFps;
    private static String debugText;
    private static int menuType;
    private static int actionCode;
    private static int actionResult;
    private static int holdTicks;
    private static int fullStartIndex;
    private static int[] keyMap;
    private static int[] menuItems;
    private static int itemIndex;
    private static int scrollOffset2;
    private static int itemCount;
    private static int dragY;
    private static int countdown;
    private static int idleTimeout;
    private static int[] layerBuffer;
    private static int[] layoutB;
    private static int itemCount2;
    private static int[] layoutC;
    private static int[] armorIds;
    private static int[] layoutE;
    private static int[] keyItemIds;
    /**
     * The final applies only to the array reference; the four ints inside can still be written
     * anywhere in the class. As a blank static final, it must be assigned exactly once, in the
     * static block.
     */
    static final int[] hudBounds;
    private static int[] deltaBuffer;
    private static byte[] saveBuffer;
    private static boolean forceReturn;
    private static boolean isLoadPending;
    private static GameMap gameMap;
    private static int saveVersion;
    private static short[] animOffsets;
    private static byte[] frameRunCounts;
    private static int pieceCount;
    private static short[] frameDelays;
    private static byte[] imageData;
    private static boolean[] entryEnabled;
    private static int[] pieceTargets;
    private static byte[] packedData;
    private static byte[] entryFlags;
    private static int[] hitBoxes;
    private static int[] collisionX;
    private static int[] collisionY;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Entity[] actors;
    private static Entity[] npcs;
    private static int activeCount;
    private static int activeStart;
    private static boolean isLayerDirty;
    private static short[] paletteColors;
    private static boolean isPaletteDirty;
    private static int autoFireTicks;
    public static byte[] saveData;
    private static boolean airborne;
    private static int[] menuX;
    private static int[] counters;
    static int menuFocus;
    private static int lastMenuItem;
    private static int offsetX;
    private static int offsetY;
    private static int eventFlags;
    private static int questStep;
    private static int questCounter;
    private static int anchorX2;
    private static int anchorY2;
    private static int camTargetX;
    private static int camTargetY;
    private static int choiceIndex;
    private static int choiceCount;
    private static int dinoSpawnX;
    private static int dinoSpawnY;
    private static int bottomInset;
    private static int dinoSpawnW;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Same rule as hudBounds: the reference is fixed once in the static block, while the eight
     * flags stay writable.
     */
    static final boolean[] enabledMods;
    private static String[] levelNames;
    private static int[] hudXs;
    private static int[] itemValues;
    private static int[] hudYs;
    private static int firstPixelColor;
    private static int barMax;
    private static int[] attackPattern;
    private static int attackStep;
    private static boolean hitSuccess;
    private static boolean finished;
    private static int actorCount;
    private static int barValue;
    private static int hitDelay;
    private static int lastCmdB;
    private static Actor attacker;
    static int knockbackX;
    static int knockbackY;
    private static SpriteSheet barSprite;
    private static Animation leftCursor;
    private static Animation bottomPanel;
    private static int edgeStep;
    private static int hitRadius;
    private static int cursorX2;
    private static int cursorY2;
    private static boolean isHudVisible;
    private static Animation arrow;
    private static boolean initialized;
    private static int[] playerPos;
    private static int[] playerSpeed;
    private static int playerIndex;
    private static int ownerIndex;
    private static boolean[][] flagGrid;
    private static int[][][] slotGrid;
    private static int pendingAction;
    private static int exitId;
    private static int exitTarget;
    private static boolean hasTargets;
    private static boolean isLightOn;
    private static boolean isAlarmOn;
    private static int doorIndex;
    private static int lightIndex;
    private static byte[] audioBuffer;
    private static Animation cursorSprite2;
    private static SpriteSheet contentFont;
    private static SpriteSheet dialogBodyFont;
    private static int fadeTimer;
    private static int fadeStep;
    private static int backgroundColor;
    private static int fadeAlpha;
    private static int borderMargin;
    private static int cursorIndex;
    private static String contentText;
    private static String titleText;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogMaxWidth;
    private static int eventLimit;
    private static int bodyHeight;
    private static int randomSeed;
    private static int boxStyle;
    private static short[] soundPitches;
    private static short[] bodyLines;
    private static int bottomOffset;
    private static Animation iconSprite;
    private static int itemIndex2;
    private static int itemCount3;
    private static int iconGap;
    private static int iconIndex;
    private static int boxStyleFlags;
    private static int focusIndex;
    private static int focusArg;
    private static boolean focusChanged;
    private static boolean isShopOpen;
    private static int shopIndex;
    private static int shopSlot;
    private static int shopTotal;
    private static int dialogKind;
    private static int goldAmount;
    private static int bankAmount;
    private static int bankLimit;
    private static int bankSlot;
    private static int[][] imageCache;
    private static Image[] cacheImages;
    private static int cacheIndex;
    private static boolean hasItemA;
    private static String[] mimeTypes;
    private static byte[] soundMagic;
    private static byte[] midiHeader;
    private static Player[] soundPlayers;
    private static Player[] activePlayers;
    private static int[] playerHandles;
    private static int[] playerStates;
    private static int[] playerVolumes;
    private static int[] playerLoops;
    private static int activePlayer;
    private static int pendingPlayer;
    private static int[] playerTimes;
    private static boolean hasItemB;
    private static boolean cancelRequested;
    private static String pendingText;
    private static char[] punctuationChars;
    private static int[] soundIds;
    private static int[][] soundGroups;
    private static int currentStep;

    static int clearCount;
    private static long elapsedMillis;
    static int hitsTaken;
    private static int bonus;

    private static int[] savedStats;
    public static boolean isNetworkEnabled;
    public static boolean isServerMode;
    public static boolean debugMode2;
    private static boolean ammoReset;
    private static boolean bonusEnabled;

    private static boolean cheatsOn;

    private static boolean autoFire;
    private static boolean isShowCollMap;
    private static boolean isShowDinoCollMap;
    private static boolean isShowActorInfo;
    private static boolean drawHud;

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
    private static long frameCounter2;
    private static boolean isProfilingOn;

    private static int[][] debugPanelKeys;
    private static int[] attackScale;
    private static int[] colMap;
    private static int[] debugW;
    private static int[][] debugGrid;
    static String lastMessage;

    private static short[] footerGlyphs;
    private static int panelX;
    private static int panelY;
    private static int panelIndex;
    private static boolean panelVisible;
    private static int[][] panelRects;
    private static int[][] panelCells;
    private static int panelPage;
    private static int[] initialLevels;

    static {
        // Java runs the field initializers above and this block in textual order at class load.
        // Any value read from GameConfig or GameUtils is therefore captured once, and later
        // changes to those values do not reach the arrays sized or filled here.
        int[] emptySlots = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        fadeIn = false;
        fadeOut = false;
        lastChoice = -1;
        fadeA = 0;
        fadeB = 0;
        int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
        stateBuffer = null;
        lastKey = -1;
        lastAction = -1;
        isShowMonsterCollMap = false;
        isShowPhyMap = false;
        isShowCell = false;
        keyMap = new int[8];
        menuItems = new int[20];
        idleTimeout = 9999;
        layerBuffer = new int[]{55, 165, 27, 26, 29, 33, 34, 36, 39};
        // layoutB is assigned inside the expression, so itemCount2 always matches its length: 8
        // here. Adding an entry to the list updates the count.
        itemCount2 = (layoutB = new int[]{152, 154, 155, 156, 157, 158, 159, 160}).length;
        layoutC = new int[]{56, 140, 10, 34, 57, 25, 39};
        armorIds = new int[]{15, 16};
        layoutE = new int[]{42, 43, 44};
        int[] keyPair = {6, 7};
        keyItemIds = new int[]{10, 41, 48};
        hudBounds = new int[4];
        deltaBuffer = new int[2];
        int[] lineColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
        paletteColors = new short[128];
        saveData = null;
        // Two entries are a quarter tile and one is a full tile. With a tileSize of 16 this gives
        // {4, 4, 16}.
        menuX = new int[]{GameConfig.tileSize >> 2, GameConfig.tileSize >> 2, 1 * GameConfig.tileSize};
        counters = new int[3];
        menuFocus = 0;
        lastMenuItem = -1;
        offsetX = 0;
        offsetY = 0;
        eventFlags = 0;
        anchorX2 = 0;
        anchorY2 = 0;
        camTargetX = 0;
        camTargetY = 0;
        choiceIndex = 0;
        choiceCount = 0;
        // Math.abs on a positive literal and the factor 1 leave the argument as written, so only
        // GameUtils.scale shapes these four values and the two set later.
        dinoSpawnX = 1 * GameUtils.scale(Math.abs(110));
        dinoSpawnY = 1 * GameUtils.scale(Math.abs(130));
        bottomInset = 1 * GameUtils.scale(Math.abs(145));
        dinoSpawnW = 1 * GameUtils.scale(Math.abs(175));
        enabledMods = new boolean[]{false, false, false, true, false, false, false, false};
        boolean[] altModFlags = {false, false, false, false, false, false, true, false};
        boolean[] firstModFlags = {true, false, false, false, false, false, false, false};
        // Eight entries, the same count as hudXs, itemValues, hudYs and enabledMods.
        levelNames = new String[]{"/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18"};
        hudXs = new int[]{0, 0, 0, 2, 1, 2, 1, 0};
        itemValues = new int[]{3, 2, 4, 0, 2, 0, 4, 3};
        hudYs = new int[]{1, 2, 2, 1, 1, 1, 1, 1};
        // Three tiles wide. With a tileSize of 16 this is 48.
        barMax = GameConfig.tileSize * 3;
        hitDelay = -1;
        lastCmdB = -1;
        edgeStep = 1 * GameUtils.scale(Math.abs(40));
        hitRadius = 1 * GameUtils.scale(Math.abs(50));
        cursorX2 = -1;
        cursorY2 = -1;
        arrow = null;
        initialized = false;
        playerPos = new int[2];
        playerSpeed = new int[2];
        playerIndex = -1;
        flagGrid = new boolean[2][12];
        // The first two dimensions match flagGrid, giving eight ints per flag cell. That is 2 × 12
        // × 8 = 192 ints allocated up front.
        slotGrid = new int[2][12][8];
        // Fixed capacity of 8000 bytes, allocated once at class load and never resized in this
        // block.
        audioBuffer = new byte[8000];
        backgroundColor = -16777216;
        fadeAlpha = 65544;
        cursorIndex = -1;
        // Both arrays take their length from GameConfig.maxEntries at class load and share it with
        // each other.
        soundPitches = new short[GameConfig.maxEntries];
        bodyLines = new short[GameConfig.maxEntries];
        isShopOpen = true;
        cacheIndex = -1;
        mimeTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr", "audio/x-mpeg"};
        // Java bytes are signed, so -1 stores the bit pattern 0xFF.
        soundMagic = new byte[]{82, 77, 35, -1};
        // soundPlayers and playerTimes are both 35 long; keep the two lengths in step if either
        // changes.
        soundPlayers = new Player[35];
        // Only one slot each for activePlayers, playerHandles and playerStates, while volumes and
        // loops get two.
        activePlayers = new Player[1];
        playerHandles = new int[1];
        playerStates = new int[1];
        playerVolumes = new int[2];
        playerLoops = new int[2];
        // -1 lies outside every array index, so neither slot points at a player until one is
        // assigned.
        activePlayer = -1;
        pendingPlayer = -1;
        playerTimes = new int[35];
        hasItemB = true;
        punctuationChars = new char[]{'.', '!', '?', ',', ':'};
        soundIds = new int[]{144, 145, 147, 146, 148, 149};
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
        debugPanelKeys = new int[][]{{62, 63}, {64, 65}, {66, 67}, {68, 69}};
        panelPage = 1;
        initialLevels = new int[]{150, 300};
    }

    /**
     * The parameter hides the static field mode, so only lastTab receives the value here and the
     * field mode keeps whatever it held before. canSkip is set to true on every call, whatever the
     * mode.
     */
    private static void setMode(int mode) {
        lastTab = mode;
        canSkip = true;
        // Only mode 6 touches isSplash and busy; every other mode leaves both flags as they were,
        // so nothing here clears a splash state set by an earlier call.
        if (mode == 6) {
            GameCanvas.isSplash = true;
            GameCanvas.busy = true;
        }
        // This runs after the flags are written, so anything it reads from this class already sees
        // the new lastTab, canSkip and splash values.
        GameUtils.refresh();
    }
}
