import javax.microedition.lcdui.Graphics;
final class Unit extends Entity {
    private static Unit lastUnit;
    static boolean battleOver = false;
    private static boolean paused;
    private int flags;
    public static Sprite spriteSheet;
    public static boolean grabPromptShown = false;
    public static boolean alarmOn = false;
    private int velX;
    private int velY;
    private int hitCount;
    int speed;
    private int previousState;
    int maxHp;
    private int lastState;
    private Unit grabbedBy;
    private byte facing;
    boolean active = true;
    boolean actionPending;
    private int actionCode;
    private static boolean initialized;
    /**
     * Eight headings, clockwise from {0, -256}, in fixed point where 256 is one unit. The diagonal
     * 181 is 256 / √2 ≈ 181.02, so every vector has length about 256.
     */
    public static final int[][] DIRECTION_OFFSETS =
            {
                    {0, -256}, {181, -181}, {256, 0}, {181, 181},
                    {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}
            };
    public static final int[] FLAG_TABLE;
    private static byte[] moveCosts;
    private int lastAction = -1;
    private static byte[] aimOffsets;
    private static int[][] statsTable;
    public static int counter;
    private static int baseSpeed;
    private static int rangeMedium;
    private static int jumpStartSpeed;
    private static int rangeWide;
    private static int rangeExtra;
    private static int moveDelta;
    private static int rangeTiny;
    private static int[] keyCodes;
    private static int idleLimit;
    private static int shortIdleLimit;
    public static int homeSpeed;
    public static boolean hidden;
    static Unit activeUnit;
    static boolean blocked;
    static int sideIconFrame;
    public static boolean aimMarkerShown;
    public static boolean autoMove;
    private static int accelX;
    private static int accelY;
    static int[][][] statsBySide;
    static boolean[][] typeAvailable;
    static boolean[] groupFlags;
    private boolean toggled = false;
    private static int playerHitChance;
    public int[] pathNodes;
    public int[] pathSteps;
    Unit grabTarget;
    Entity parentNode;
    static Unit aimMarker;
    static int counter3;
    private static int shownHp;
    private static int baseValue;
    private static int[][] pathCache;
    private static int[] attackOffsets;
    private static int arriveRadius;
    static int killCount;
    private static Sprite bodySprite;
    private static Sprite shadowSprite;
    private static Sprite weaponSprite;
    private static Sprite effectSprite;
    private static Sprite iconSprite;
    private static boolean bossHitShowing;
    private static Sprite hitSprite;
    private static Sprite deathSprite;
    private static Sprite projectileSprite;
    private static Sprite markerSprite;
    private static int flyTargetX;
    private static int flyTargetY;
    static int currentTurn;
    private static int radius;
    static int selectionX;
    static int selectionY;
    static boolean blockedFlag;
    private static int lastTargetIndex;
    private static Unit[] targetCandidates;
    private static int candidateIndex;
    private static int searchStartY;
    private static int searchGoalX;
    private static int cellWidth;
    private static int cellHeight;
    private static int windowX;
    private static int windowY;
    private static int closedStamp;
    private static int openStamp;
    private static short[] openHeap;
    private static byte[] byteBuf;
    private static short[] nodeCellX;
    private static short[] nodeCellY;
    private static short[] heap;
    private static short[] heapIndex;
    private static short[] nodeScore;
    private static short[] closedFlags;
    private static short[] nodeEstimate;
    private static int openBase;
    private static int parentYBase;
    private static int costBase;
    private static int stampBase;
    private static int[] searchBuffer;
    private static int stepCount;
    private static int chaseTimer;
    private static int chaseLimit;
    private static int[] foundPath;
    private static int[] boxBuffer;
    private int behaviourFlags;
    private int[] pathBuffer = null;
    private int[] nextPath = null;
    private int[] prevPath = null;
    private int[] tempPath = null;
    private boolean moving;
    public static boolean debugDraw;
    private Unit routeEntity;
    private Unit follower;
    private Sprite sprite;
    public int ownerId;
    private short[] routeNodeIds = new short[4];
    private byte[] frameCodes = new byte[4];
    private byte[] frameDelays = new byte[4];
    private int routeNodeIndex = 0;
    private boolean routeForward = false;
    private int frameCodeIndex = 0;
    private boolean frameCodesForward = false;
    private int animStartFrame = 0;
    private int castPhase = 0;
    private Unit routeNodeUnit = null;
    private int waitTimer = 0;
    private int busyTimer = 0;
    private int restTimer = 0;
    private static boolean abilityActive;
    private int idleTimer = 0;
    private static int alertTimer;
    private boolean selected = false;
    private Unit attackTarget = null;
    public Unit target = null;
    private Unit foundTarget = null;
    private Unit guardTarget = null;
    private Unit supportTarget = null;
    private int guardTimer = 0;
    private int stateStartFrame;
    private int[] routeProgress = null;
    private int[] routeCells = null;
    private static Unit pendingOwner;
    private int lastFrame = -1;
    private int frameStep = 0;
    public int[] goalPoint = null;
    private static boolean alertActive;
    private int regenTimer;
    private boolean regenerating = false;
    private int lungeMode = -1;
    private static int minLungeStep;
    private static int fleeSpeed;
    private int[] pounceStep = null;
    public int[] lungeStep = null;
    private int[] pounceTarget = null;
    public static int grabStartTime;
    static byte[] saveData;
    private static int aimOffsetX;
    private static int aimHeight;
    private static int recoilX;
    private static int recoilY;
    private static int knockbackMin;
    private static int knockbackMax;
    private static int knockbackStep;
    private static int bounceHeight;
    private static int bounceRange;
    private static int impactX;
    private static int impactY;
    private static int gaugeValue;
    static int statusTimer;
    static String statusText;
    private static int alertPriority;
    private static int alertLength;
    private static Unit alertSource;
    private static int[] alertPos;
    private static int alertCountdown;
    private static int[][] stateMap;
    private static int stateMapSize;
    private static int[] stateIndex;
    private static int rangeShort;
    private static int rangeNear;
    private static int rangeMid;
    private static int rangeFar;
    private static int rangeNearMid;
    private static int rangeMidFar;
    private static int fullRange;
    public static final int maxDistance;
    private static int pushDistance;
    private static int pushLimit;
    private static int pushCount;
    private static int waveDelay;
    private static int chaseDelay;
    static int moraleStage;
    private static int morale;
    static int escapeX;
    static int escapeY;
    private static int hurtCooldown;
    private static int gauge;
    private static int waveTimer;
    private static int chaseTime;
    private static int chaseRetries;
    private static boolean chasing;
    static int cursorX;
    static int cursorY;
    static boolean cursorVisible;
    private static boolean dashing;
    private static boolean dashRecovering;
    static int dashOffset;
    private static boolean scrollStalled;
    static int queuedIndex;
    static int queueDelay;
    static int currentIndex;
    static int queueTimer;
    private static int countdownMillis;
    static boolean countdownRunning;
    private static boolean timeUpMessageShown;
    private static int messageDuration;
    private static int messageTimer;
    private static int grabStrength;
    private static boolean grabbed;
    private static Unit grabber;
    private static int respawnDelay;
    private static int respawnLimit;
    private int attackCycle;
    private static Unit[] squad;
    private static int squadRange;
    private static Unit[] reserves;
    private static int reserveRange;
    private static byte[] occupancy;
    private static int markerSize;
    private static int innerRange;
    private static int middleRange;
    private static int outerRange;
    private static int attackDelay;
    public static Unit boss;
    private static int bossVerticalDir;
    private static int bossSpeedX;
    private static int bossVerticalSpeed;
    private static int attackCountdown;
    private static int attackTicks;
    private static int bossHitCooldown;
    public static int selectedX;
    public static int bossAttack;
    public static int selectedIndex;
    public static boolean bossAlternates;
    private static int[][] highlightColors;
    private Entity[] nearby;
    private int nearbyCount;
    private Entity[] visible;
    private int visibleCount;
    public static final int minSpacing;
    private static int spawnTimer;

    static {
        int[][] fineDirections = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181},
                {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181},
                {-98, -237}};
        FLAG_TABLE = new int[]{0, 0};
        // Read as (x, y) pairs at dir << 1 and (dir << 1) + 1 for dir 0..4. Directions 5..8 reuse
        // the pair of 8 - dir.
        moveCosts = new byte[]{6, -33, 9, -24, 7, -21, 4, -23, -11, -28};
        aimOffsets = new byte[]{0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26, -29, -16, -43, 0, -75, 26,
                -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10,
                -52, -35, -43, -53, -26, -60};
        // Each row is selected by a stats type in stats[0], so types run 0..11. Column 3 caps
        // current, column 4 is the default reserve, column 6 is the scaled drain, and column 7 is
        // the recovery tick count.
        statsTable = new int[][]{{1, 1, 10000, 10000, 10000, 12288, 0, 18, 40},
                {0, 10, 75, 8, 10000, 53248, 256, 5, 100},
                {0, 10, 200, 8, 30, 53248, 256, 5, 100}, {0, 0, 75, 30, 60, 57344, 204, 18, 50},
                {0, 0, 50, 30, 60, 57344, 204, 6, 75}, {0, 0, 99999, 7, 7, 57344, 256, 18, 100},
                {4, 1, 20, 2, 2, 57344, 256, 0, 100}, {5, 1, 20, 15, 10000, 57344, 256, 25, 40},
                {5, 1, 26, 30, 10000, 57344, 204, 18, 40}, {5, 1, 33, 30, 10000, 57344, 204, 18, 40},
                {5, 1, 40, 30, 10000, 57344, 204, 18, 40}, {5, 1, 40, 30, 10000, 57344, 204, 18, 40}};
        counter = 0;
        // The form sign * scale(abs(n)) scales the magnitude and reapplies the sign, so negative
        // constants such as those in pathCache stay negative after scaling.
        baseSpeed = 1 * GameUtils.toFixed(Math.abs(7));
        rangeMedium = 1 * GameUtils.toFixed(Math.abs(3));
        jumpStartSpeed = 1 * GameUtils.toFixed(Math.abs(9));
        rangeWide = 1 * GameUtils.toFixed(Math.abs(5));
        // 4.2 unit sizes, truncated to an int.
        rangeExtra = (int) (4.2 * GameUtils.stepSize);
        moveDelta = 1 * GameUtils.toFixed(Math.abs(12));
        rangeTiny = 1 * GameUtils.toFixed(Math.abs(8));
        // This lists the odd DIRECTION_OFFSETS indices first, then the even ones.
        keyCodes = new int[]{1, 3, 5, 7, 0, 2, 4, 6};
        // idleLimit is three seconds of ticks and shortIdleLimit is twice that, so 30 ticks per
        // second gives 90 and 180.
        shortIdleLimit = (idleLimit = Config.frameRate * 3) << 1;
        homeSpeed = 0;
        statsBySide = new int[2][12][8];
        typeAvailable = new boolean[2][12];
        baseValue = 1 * GameUtils.toFixed(Math.abs(7));
        pathCache = new int[][]{
                {-1 * GameUtils.toFixed(Math.abs(-24)), -1 * GameUtils.toFixed(Math.abs(-47)), 1 * GameUtils.toFixed(Math.abs(4)),
                        -1 * GameUtils.toFixed(Math.abs(-20))},
                {-1 * GameUtils.toFixed(Math.abs(-15)), -1 * GameUtils.toFixed(Math.abs(-50)), 1 * GameUtils.toFixed(Math.abs(15)),
                        1 * GameUtils.toFixed(Math.abs(0))},
                {-1 * GameUtils.toFixed(Math.abs(-4)), -1 * GameUtils.toFixed(Math.abs(-47)), 1 * GameUtils.toFixed(Math.abs(24)),
                        -1 * GameUtils.toFixed(Math.abs(-20))}};
        attackOffsets = new int[]{-1 * GameUtils.toFixed(Math.abs(-24)), -1 * GameUtils.toFixed(Math.abs(-35)),
                1 * GameUtils.toFixed(Math.abs(24)), 1 * GameUtils.toFixed(Math.abs(35))};
        arriveRadius = 1 * GameUtils.toFixed(Math.abs(5));
        killCount = 0;
        currentTurn = -1;
        radius = 1 * GameUtils.toFixed(Math.abs(24));
        blockedFlag = false;
        lastTargetIndex = -1;
        openHeap = null;
        byteBuf = null;
        nodeCellX = null;
        nodeCellY = null;
        heap = null;
        heapIndex = null;
        nodeScore = null;
        closedFlags = null;
        nodeEstimate = null;
        openBase = 0;
        parentYBase = 0;
        costBase = 0;
        stampBase = 0;
        searchBuffer = GameCanvas.intBuffer;
        stepCount = 2;
        chaseTimer = 0;
        chaseLimit = 100;
        foundPath = null;
        int[] defaultLevels = {0, 65535, 32768};
        int[] zeroLevels = {0, 0, 0};
        debugDraw = false;
        abilityActive = false;
        alertTimer = 0;
        pendingOwner = null;
        alertActive = false;
        minLungeStep = 1 * GameUtils.toFixed(Math.abs(3));
        fleeSpeed = 1 * GameUtils.toFixed(Math.abs(30));
        grabStartTime = 0;
        knockbackMin = 1 * GameUtils.toFixed(Math.abs(5));
        knockbackMax = 1 * GameUtils.toFixed(Math.abs(50));
        knockbackStep = 1 * GameUtils.toFixed(Math.abs(10));
        bounceHeight = 1 * GameUtils.toFixed(Math.abs(2));
        bounceRange = 1 * GameUtils.toFixed(Math.abs(6));
        int[] arcOffsets = {-38, -77, -12, -93, 15, -75};
        int[] arcOffsetsShort = {-14, -37, 10, -66};
        alertPriority = 3;
        alertLength = 2;
        alertSource = null;
        alertPos = new int[2];
        // stateIndex is sized to the 19 stateMap rows through this assignment chain, so adding a
        // row grows both.
        stateIndex = new int[stateMapSize = (stateMap = new int[][]{{0, 27}, {1, 28}, {2, 29}, {3, 30}, {4, 31},
                {6, 33}, {7, 34}, {8, 35}, {9, 36}, {10, 37}, {11, 38}, {12, 39}, {13, 40}, {14, 41}, {18, 44},
                {23, 48}, {24, 49}, {55, -1}, {56, 56}}).length];
        rangeShort = 1 * GameUtils.toFixed(Math.abs(6));
        rangeNear = 1 * GameUtils.toFixed(Math.abs(4));
        rangeMid = 1 * GameUtils.toFixed(Math.abs(8));
        rangeFar = 1 * GameUtils.toFixed(Math.abs(12));
        // Midpoints between adjacent ranges: if scale(4) is 8 and scale(8) is 16, rangeNearMid is
        // 12.
        rangeNearMid = rangeNear + (rangeMid - rangeNear) / 2;
        rangeMidFar = rangeMid + (rangeFar - rangeMid) / 2;
        fullRange = GameUtils.fullScale;
        maxDistance = Constants.fixed125;
        pushDistance = 1 * GameUtils.toFixed(Math.abs(10));
        pushLimit = 1 * GameUtils.toFixed(Math.abs(30));
        pushCount = 0;
        waveDelay = Config.frameRate * 3;
        chaseDelay = Config.frameRate * 3;
        waveTimer = waveDelay;
        chaseTime = chaseDelay;
        chaseRetries = 20;
        countdownMillis = 70000;
        // The blink timer starts already at its full two-second length.
        messageTimer = messageDuration = Config.frameRate << 1;
        respawnDelay = Config.frameRate * 3;
        respawnLimit = 4 * Config.frameRate;
        squad = new Unit[8];
        squadRange = 10000;
        reserves = new Unit[10];
        reserveRange = 20000;
        occupancy = new byte[224];
        markerSize = 1 * GameUtils.toFixed(Math.abs(2));
        innerRange = rangeNear - GameUtils.stepSize;
        middleRange = rangeMid;
        outerRange = rangeFar + (GameUtils.stepSize << 1);
        attackDelay = Config.frameRate * 3;
        bossVerticalDir = -1;
        bossVerticalSpeed = markerSize;
        attackCountdown = attackDelay;
        attackTicks = 25;
        highlightColors = new int[][]
                {
                        {5545215, 175},
                        {7405311, 239},
                        {5545215, 175},
                };
        // minSpacing and maxDistance are final statics, so this block must assign each exactly
        // once.
        minSpacing = GameUtils.toFixed(10);
    }

    /**
     * Entries are read in pairs. The flag picks the second of the pair, so direction = 3 with readY set
     * reads index 7. The 48 entries allow direction from 0 to 23.
     */
    private static int aimOffset(int a, int direction, boolean readY) {
        int index = 0;
        int offset = direction << 1;
        if (readY) {
            index++;
        }
        return aimOffsets[index + offset];
    }

    /**
     * Integer halving truncates, so speed 7 becomes 3 and repeated calls keep halving toward 0.
     */
    public final void stopMoving() {
        velY = velX = 0;
        speed /= 2;
    }

    /**
     * The range test is inclusive; a distance exactly equal to range is within.
     */
    private boolean isWithinDistance(int x, int y, int range) {
        if (GameCanvas.approxLength(super.posX - x, super.posY - y) <= range) {
            return true;
        }
        return false;
    }

    /**
     * The previous state is kept in previousState before the new code replaces it.
     */
    private void changeState(int code) {
        previousState = super.state;
        super.state = code;
    }

    private boolean isHiddenTile() {
        if (super.kind == 5 && super.faction == GameCanvas.sideInPlay) {
            return true;
        }
        return false;
    }

    /**
     * Kind 5 counts as special in every state except 254 while hidden and 147 otherwise.
     */
    private boolean isSpecialState() {
        if (super.kind != 5) {
            return false;
        }
        if (hidden) {
            if (super.state != 254) {
                return true;
            }
            return false;
        }

        if (super.state != 147) {
            return true;
        }
        return false;

    }

    private boolean isPlayerKind() {
        if (super.kind == 5) {
            return true;
        }
        return false;
    }


    /**
     * The owner is kept in a static, so only the most recent owner is remembered across all units.
     */
    void receiveHit(Unit owner, int amount, int type) {
        pendingOwner = owner;
        applyHit(amount, type);
    }

    /**
     * The order is dropped entirely, leaving actionCode unchanged, when canIssueOrder refuses
     * type. Support kinds resolve their target with false, all others with true.
     */
    final void applyHit(int amount, int type) {
        if (!canIssueOrder(type)) {
            return;
        }
        this.actionCode = type;
        applyHitDamage(GameCanvas.scaleByDifficulty(amount, !isSupportKind(super.kind)));

    }

    // Takes the hit worked out by applyHit; actionCode already holds its type. The player keeps the
    // plain hit: reduceHealth would let only its first hit through (GameCanvas.currentLevel).
    private void applyHitDamage(int damage) {
        if (super.kind != 5) {
            reduceHealth(damage);
            return;
        }
        takeDamage(damage, this.actionCode);
    }

    // A direct hit (blasts, grabs): hp drops and the hit of that type is pending, for the hurt or
    // death reaction of the unit's state machine.
    void takeDamage(int amount, int type) {
        if (super.hp > 0) {
            actionCode = type;
            actionPending = true;
        }
        super.takeDamage(amount, type);
    }

    static boolean isSupportKind(int type) {
        if (type != 18 && type != 22 && type != 6) {
            return false;
        }
        return true;
    }

    /**
     * Needs non-zero primaryStats()[2] and [3], and succeeds at most once per clock tick.
     * lastAction starts at -1, so the first call passes as long as the clock does not read -1.
     */
    private boolean checkRecruit() {
        int i[];
        if ((i = primaryStats())[2] == 0 || i[3] == 0) {
            return false;
        }
        if (lastAction != anim.getFrame()) {
            lastAction = anim.getFrame();
            return true;
        }
        return false;
    }

    private static boolean isIdleUnit(Unit unit) {
        if (unit != null) {
            if (unit.canIssueOrder(-1)) {
                return true;
            }
        }
        return false;
    }

    final boolean isIdle() {
        return canIssueOrder(-1);
    }

    /**
     * Returns true when an order may be issued, by inverting "result": 1 blocks and 0 allows. A
     * unit with no health is always refused. Every kind branch except the unlisted states of kind
     * 5 overwrites the busyTimer value, so busyTimer only matters there. Kinds not listed always
     * refuse, while kinds 6 and 8 always allow while alive.
     */
    private boolean canIssueOrder(int index) {
        if (super.hp <= 0) {
            return false;
        }
        int result = busyTimer > 0 ? 1 : 0;
        switch (super.kind) {
            case 5:
                if (hidden) {
                    switch (super.state) {
                        case 253:
                            result = 1;
                            break;

                        default:
                            result = 0;
                            break;
                    }
                } else {
                    switch (super.state) {
                        case 1:
                        case 131:
                        case 138:
                        case 142:
                        case 145:
                        case 147:
                        case 148:
                        case 150:
                        case 153:
                            result = 1;
                            break;
                        default:
                            break;
                    }
                }
                // A positive params[10] blocks kind 5 whatever its state.
                if (params[10] > 0) {
                    result = 1;
                }
                break;

            case 6:
                result = 0;
                break;

            case 8:
                result = 0;
                break;

            case 18:
            case 22:
                switch (super.state) {
                    case 5:
                    case 6:
                    case 7:
                    case 17:
                    case 18:
                        result = 1;
                        break;

                    default:
                        result = 0;
                        break;
                }
                break;

            // An index of -1, which isIdle passes, always allows kind 21; any other index allows
            // only when matchesMode(index) holds.
            case 21:
                result = index == -1 || matchesMode(index) ? 0 : 1;
                break;

            // Each check of a kind 23 unit calls setBusy(25), yet the unit still always
            // refuses.
            case 23:
                setBusy(25);
                result = 1;
                break;

            default:
                result = 1;
                break;
        }
        if (result == 0) {
            return true;
        }
        return false;
    }

    /** The weapon stats in use: the player's current group, any other unit's own weapon. */
    private int[] primaryStats() {
        return super.kind == 5 ? pathNodes : pathBuffer;
    }

    /** Holds the unit busy for the given number of ticks (busyTimer, read by canIssueOrder). */
    private void setBusy(int ticks) {
        busyTimer = ticks;
    }

    final void setParam(int index, int value) {
        params[index] = value;
    }

    static Unit getById(int id) {
        return (Unit) Entity.findById(id);
    }

    /**
     * Called once per update. Both timers count down and stop at 0. alertActive is cleared as soon
     * as alertTimer drops below 50. When the combo timer runs out, the combo resets to state 3,
     * its initial value, with null data and no target.
     */
    static void updateAll() {
        GameCanvas.dialogPanel.update(GameUtils.frameDelta);
        GameCanvas.cursorSprite.update(GameUtils.frameDelta);
        alertTimer = alertTimer > 0 ? --alertTimer : 0;
        if (alertActive) {
            if (alertTimer < 50) {
                alertActive = false;
            }
        }
        if (--alertCountdown <= 0) {
            alertCountdown = 0;
            alertPos = null;
            alertSource = null;
            alertPriority = 3;
        }
    }

    /**
     * Only kind -6 is destroyed here; every other kind is left as it is.
     */
    static void onDeath(Unit unit) {
        switch (unit.kind) {
            case -6:
                unit.remove();
                break;

            case 6:
                return;

            case 18:
            case 22:
                return;
        }
    }

    /**
     * Returns 0 for units that cannot support, 1 with a support target and 2 without. Kind 21
     * qualifies only when params[3] is 1, and kinds 18 and 22 do not qualify in state 19.
     */
    private int getSupportState() {
        int state = 0;
        if (super.kind == 21 && params[3] == 1
                || super.kind == 18 && super.state != 19
                || super.kind == 22 && super.state != 19
                || super.kind == 6) {
            if (supportTarget != null)
                state = 1;
            else
                state = 2;
        }
        return state;
    }

    public static int getTypeStat(int type, int column) {
        return statsTable[type][column];
    }

    private static int getStatFor(int[] stats, int index) {
        int type = stats[0];
        return statsTable[type][index];
    }

    /**
     * Type -1 yields null, which isDepleted treats as depleted and applyDrain ignores.
     */
    private static int[] createStats(int type, int level) {
        if (type == -1) {
            return null;
        }
        int[] stats;
        (stats = new int[8])[0] = type;
        initStats(stats, level);
        return stats;
    }

    // stats: [0] type, [1] current, [2] reserve, [3] current empty, [4] reserve empty, [6] recovery counter
    private static void initStats(int[] stats, int level) {
        int type = stats[0];
        stats[1] = statsTable[type][3];
        stats[2] = statsTable[type][4];
        // Only types below 7 with a level of 0 or 1, the first dimension of statsBySide, take their
        // reserve from statsBySide. Current is then clamped so it never starts above that reserve.
        if (type < 7 && level >= 0) {
            stats[2] = statsBySide[level][type][7];
            stats[1] = Math.min(stats[2], stats[1]);
        }
        // Empty flags are stored as 1 or 0 and cleared again by tryRecover and updateStats.
        stats[3] = (byte) (stats[1] <= 0 ? 1 : 0);
        stats[4] = (byte) (stats[2] <= 0 ? 1 : 0);
        stats[5] = 0;
        stats[6] = 0;
    }

    /**
     * Takes min(unscaled column 6, current) from both current and reserve, so current never goes
     * below 0. For example, current 5 with a drain of 8 takes 5, leaving current 0 and flagged
     * empty. Returns false only for null stats.
     */
    private static boolean applyDrain(int[] stats) {
        if (stats == null) {
            return false;
        }
        int type, id = type = stats[0];
        int drain, min = Math.min(drain = GameUtils.toPixels(statsTable[id][6]), stats[1]);
        stats[1] -= min;
        stats[2] -= min;
        if (stats[1] <= 0) {
            stats[3] = 1;
            stats[1] = 0;
        }
        if (stats[2] <= 0) {
            stats[4] = 1;
            stats[2] = 0;
        }
        return true;
    }

    /**
     * Returns false while counting and true only on the tick that refills. With column 7 at 18,
     * the first 18 calls raise stats[6] from 0 to 18 and the 19th call refills. The refill is
     * min(reserve, column 3) and restarts the count. An empty reserve never recovers.
     */
    private static boolean tryRecover(int[] stats) {
        if (stats[4] == 1) {
            return false;
        }
        int type = stats[0];
        if (stats[6] < statsTable[type][7]) {
            stats[6]++;
            return false;
        }
        if (stats[2] < statsTable[type][3]) {
            stats[1] = stats[2];
        } else {
            stats[1] = statsTable[type][3];
        }
        stats[3] = 0;
        stats[6] = 0;
        return true;
    }

    /**
     * True only when current is empty but the reserve still holds some.
     */
    public static boolean isStunned(int[] stats) {
        if (stats[3] == 1 && stats[4] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Null stats count as depleted.
     */
    private static boolean isDepleted(int[] stats) {
        if (stats != null && stats[4] != 1) {
            return false;
        }
        return true;
    }

    /**
     * Type 5 never stays at an empty reserve: it is put back to 1 and unflagged before anything
     * else. The recovery counter then advances only while below the column 3 cap and not depleted.
     */
    private static void updateStats(int[] stats) {
        if (stats[0] == 5 && stats[2] == 0) {
            stats[2] = 1;
            stats[4] = 0;
        }
        if (!isRegenReady(stats)) {
            return;
        }
        int type = stats[0];
        int limit = statsTable[type][3];
        int current;
        if ((current = stats[1]) < limit && !isDepleted(stats)) {
            stats[6]++;
        }
    }

    /**
     * True when current already equals its column 3 cap or the reserve. Otherwise it is true only
     * while current is not flagged empty and no recovery count has started.
     */
    private static boolean isRegenReady(int[] stats) {
        if (stats[1] != getStatFor(stats, 3) && stats[1] != stats[2]) {
            if (stats[3] == 0 && stats[6] == 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private void spawnChild(int x, int y, int targetX, int targetY, int dir) {
        Unit child;
        (child = (Unit) Entity.create(new int[]{-3, 0, (x < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(x)),
                (y < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(y)), 0})).activate();
        child.params[1] = x;
        child.params[2] = y;
        child.grabbedBy = this;
        if (this == boss) {
            child.setParam(6, -1);
        }
        // Kinds 18 and 22 get 149, kind 36 gets 0, and every other kind gets 50.
        if (super.kind != 18 && super.kind != 22) {
            if (super.kind == 36) {
                child.params[6] = 0;
            } else {
                child.params[6] = 50;
            }
        } else {
            child.params[6] = 149;
        }
        // Only x is shifted. dir 0..4 index moveCosts directly and 5..8 reuse entry 8 - dir, so a
        // dir outside 0..8 indexes out of range.
        if (dir < 5) {
            child.params[1] += (moveCosts[dir << 1] < 0 ? -1 : 1)
                    * GameUtils.toFixed(Math.abs(moveCosts[dir << 1]));
        } else {
            byte mirrored = (byte) (8 - dir);
            child.params[1] += (moveCosts[mirrored << 1] < 0 ? -1 : 1)
                    * GameUtils.toFixed(Math.abs(moveCosts[mirrored << 1]));
        }
        child.moveTo(child.params[1], child.params[2]);
        child.params[3] = targetX;
        child.params[4] = targetY;
        child.state = 3;
    }

    // draws the arc from the offset start point to the target as a row of red dots
    private static void drawAimArc(int fromX, int fromY, int toX, int toY, int direction) {
        int originX = fromX;
        int originY = fromY;
        // The start is shifted by the moveCosts pair for direction only when the world view is not
        // centered. direction above 4 reuses the pair for 8 - direction, so direction must lie in 0..8.
        if (!GameCanvas.isSpecialMode()) {
            if (direction < 5) {
                originX = fromX + (moveCosts[direction << 1] < 0 ? -1 : 1)
                        * GameUtils.toFixed(Math.abs(moveCosts[direction << 1]));
                originY = fromY + (moveCosts[(direction << 1) + 1] < 0 ? -1 : 1)
                        * GameUtils.toFixed(Math.abs(moveCosts[(direction << 1) + 1]));
            } else {
                byte mirrored = (byte) (8 - direction);
                originX = fromX + (moveCosts[mirrored << 1] < 0 ? -1 : 1)
                        * GameUtils.toFixed(Math.abs(moveCosts[mirrored << 1]));
                originY = fromY + (moveCosts[(mirrored << 1) + 1] < 0 ? -1 : 1)
                        * GameUtils.toFixed(Math.abs(moveCosts[(mirrored << 1) + 1]));
            }
        }
        // Sixteen dots at step = 0, 10 … 150, each at fraction step/160 of the way, so the last dot
        // sits at 15/16 and not on the target. The lift 6400 - (80 - step)^2 is 0 at the start,
        // peaks at 6400 when step = 80, and is 1500 at step = 150. It is subtracted from y before
        // unscaling, so the arc bows upward on screen.
        for (int step = 0; step < 160; step += 10) {
            int dotX = originX + ((toX - originX) * step) / 160;
            int dotY = originY + ((toY - originY) * step) / 160;
            int lift = 6400 - (80 - step) * (80 - step);
            int liftedY = dotY - lift;
            GameUtils.setColor(16711680);
            GameUtils.fillRect((dotX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(dotX)) - Sprite.viewLeft(1),
                    (liftedY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(liftedY)) - Sprite.viewTop(1), 3, 3);
        }
    }


    private static final int STATE_MOVING = 128;

    private static final int STATE_EXPLODE = 130;

    private static final int STATE_STUNNED = 131;

    private static final int STATE_FALL_IN = 133;

    private static final int STATE_FALL_OUT = 134;

    private static final int STATE_DROP = 138;

    private static final int STATE_EXPLODE_FATALLY = 139;

    private static final int STATE_SUBMERGE = 145;

    private static final int STATE_DESPAWN = 147;

    private static final int STATE_SPAWN = 148;

    private static final int STATE_AI_MOVING = 152;

    private static final int stat_DIR = 16;

    private static final int stat_DOOR = 18;

    private static final int PARAM_AT_DOOR = 19;

    private void selectTarget() {
        lastTargetIndex = -1;
        Unit u = null;
        for (int i = 0; i < Entity.count; i++) {
            if (Entity.isAlive(Entity.entities[Entity.order[i]])) {
                u = (Unit) Entity.entities[Entity.order[i]];
                if ((u.kind == 4 && (u.params[1] == 9 || u
                                .params[1] == 2))
                        || (u.kind == 21 && u.params[3] == 0)) {
                    if (GameCanvas.containsPoint(posX, posY, u.rect)) {
                        lastTargetIndex = Entity.order[i];
                        // A hit on kind 21, or on kind 4 with stat 2, also raises the alarm.
                        if (u.kind != 21 && (u.kind != 4 || u.params[1] != 2)) {
                            break;
                        }
                        alarmOn = true;
                        break;
                    }
                }
                // u is cleared on every valid entity that does not match, so after the loop it is
                // non-null only when the loop stopped on a hit.
                u = null;
            }
        }
        if (GameCanvas.mode == 0) {
            if (u != null && u.kind == 4
                    && u.params[1] == 9) {
                // The attack uses params[8] as its amount when that is positive and 100 otherwise,
                // and the target index is then cleared.
                if (u.params[8] > 0) {
                    GameCanvas.playerActor.receiveHit(u, u.params[8], 11);
                } else {
                    GameCanvas.playerActor.receiveHit(u, 100, 11);
                }
                lastTargetIndex = -1;
            }
        }
    }

    private void runCommand() {
        int group;
        if ((!hidden || params[8] != 0)) {
            switch (params[6]) {
                case 2:
                    if (direction == params[7]) {
                        params[9]++;
                    }
                    // Facing and moving do not interrupt the door fall states.
                    if (state != STATE_FALL_IN && state != STATE_FALL_OUT) {
                        direction = params[7];
                        state = 129;
                        playFacingAnimation(5, -1, false);
                    }
                    break;
                case 3:
                    params[11] = 0;
                    stopMoving();
                    if (grabTarget != null) {
                        direction = params[stat_DIR] = directionToward(grabTarget.posX, grabTarget.posY,
                                true);
                    }
                    if (autoMove) {
                        if (state != STATE_AI_MOVING) {
                            enterState(STATE_AI_MOVING);
                        }
                    } else {
                        group = pathNodes[0];
                        if (statsTable[group][0] == 1) {
                            enterState(STATE_EXPLODE_FATALLY);
                        } else {
                            group = pathNodes[0];
                            if (statsTable[group][0] == 0) {
                                if (isDepleted(pathNodes)) {
                                    selectNextGroup();
                                    statusTimer = 1500;
                                    statusText = GameCanvas.getText(131);
                                } else if (isStunned(pathNodes)) {
                                    updateStats(pathNodes);
                                } else if (state != 130 && isRegenReady(pathNodes)) {
                                    enterState(STATE_EXPLODE);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // Toggles autoMove and branches on its new value.
                    if (autoMove = (autoMove ^ true)) {
                        aimMarkerShown = true;
                        aimMarker.setAnimation(24, -1);
                        if (grabTarget == null) {
                            placeAimMarker(70);
                            break;
                        }
                        aimMarker.moveTo(grabTarget.posX, grabTarget.posY);
                        break;
                    }
                    aimMarkerShown = false;
                    GameCanvas.cameraMode = 2;
                    GameCanvas.cameraSubject = GameCanvas.playerActor;
                    break;
                case 8:
                    direction = params[7];
                    state = STATE_SUBMERGE;
                    playFacingFrame(84, 1);
                    break;
                case 9:
                    playFacingAnimation(62, 1, false);
                    enterState(STATE_DESPAWN);
                    break;
                case 10:
                    enterState(STATE_DESPAWN);
                    break;
                case 11:
                    enterState(STATE_SPAWN);
                    break;
                case 19:
                    ((Unit) Entity.entities[lastTargetIndex]).performAction();
                    break;
                case 22:
                    direction = params[7];
                    state = STATE_SUBMERGE;
                    playFacingFrame(10, 1);
                    break;
            }
            // The command slot is consumed even when no case matched.
            params[6] = 0;
        }
    }

    final void startMove() {
        params[9] = 0;
        stopMoving();
        if (isAtDoor()) {
            enterState(STATE_FALL_IN);
        } else {
            resetMove();
        }
        params[6] = 0;
    }

    private void resetMove() {
        clearPending();
        state = STATE_MOVING;
        if (hp > 0) {
            playFacingAnimation(0, -1, false);
        }
        velX = 0;
        velY = 0;
        speed = baseSpeed;
    }

    final int[] getTypeStats(int type) {
        return statsBySide[params[34]][type];
    }

    public final void enterMap() {
        hp = maxHp;
        direction = 0;
        renderFlags &= -2;
        ready = true;
        GameCanvas.cameraSubject = activeUnit;
        hidden = true;
        moveTo(activeUnit.posX, activeUnit.posY);
        speed = 0;
        direction = 0;
        params[5] = 0;
        params[6] = 0;
        params[7] = 0;
        params[8] = -1;
        params[9] = 0;
        killCount = activeUnit.params[2];
        enterState(240);
    }

    private boolean placeAimMarker(int distance) {
        int offsetY;
        int offsetX = aimOffset(0, direction, false);
        offsetY = aimOffset(0, direction, true);

        aimMarker.moveTo(
                shiftX(
                        posX + (offsetX < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(offsetX)),
                        direction,
                        (distance < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(distance))),
                shiftY(
                        posY + (offsetY < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(offsetY)),
                        direction,
                        (distance < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(distance)))
        );
        // When the line to the target is blocked, the target is pulled back to the point the trace
        // reached, and true reports that clipping.
        if (!GameCanvas.traceLineTo(
                (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
                (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
                (aimMarker.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(aimMarker.posX)),
                (aimMarker.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(aimMarker.posY)),
                Entity.hitPoint)) {
            aimMarker.moveTo((Entity.hitPoint[0] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[0])),
                    (Entity.hitPoint[1] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[1])));
            return true;
        }
        return false;
    }

    private boolean isAtDoor() {
        // The sign is taken off, the magnitude converted and the sign put back, so division
        // truncates toward zero on both sides of the origin.
        int tx = (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12;
        int ty = (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12;
        // Each call starts with no door direction, so a stale direction from an earlier call is
        // never used.
        params[stat_DOOR] = -1;
        // Each entry holds a neighbour cell and the direction that faces it: left 6, up 0, down 4,
        // right 2. The first match in this order wins.
        int[][] candidates = {
                {tx - 1, ty, 6},
                {tx, ty - 1, 0},
                {tx, ty + 1, 4},
                {tx + 1, ty, 2}};
        if (GameCanvas.isTileOfType(tx, ty, 64)) {
            for (int i = 0; i < candidates.length; i++) {
                if (GameCanvas.hasTileBit(candidates[i][0], candidates[i][1], 131072)) {
                    Unit u;
                    if ((u = findCreatureAt(candidates[i][0], candidates[i][1])) != null) {
                        supportTarget = u;
                        params[stat_DOOR] = candidates[i][2];
                        break;
                    }
                }
            }
        }
        if (params[stat_DOOR] != -1) {
            params[PARAM_AT_DOOR] = 1;
        }
        // params[19] stays 1 until clearPending or the fall states reset it, so this returns true
        // even when no door was found on this call.
        if (params[PARAM_AT_DOOR] == 1) {
            return true;
        }
        return false;
    }

    private boolean planPath(boolean z1) {
        int stepX = 0;
        int stepY = 0;
        int dir;
        // Only direction codes 2, 6, 0 and 4 give an offset, along +x, -x, -y and +y. Any other
        // code leaves both offsets zero.
        if ((dir = params[7]) == 2) {
            stepX = 1;
        } else if (dir == 6) {
            stepX = -1;
        }
        if (dir == 0) {
            stepY = -1;
        } else if (dir == 4) {
            stepY = 1;
        }
        int tx = (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12;
        int ty = (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12;
        boolean success = false;
        int steps = 0;
        int maxSteps = 3;
        if (z1) {
            maxSteps = 0;
        }
        int cx = tx + stepX;
        int cy = ty + stepY;
        int tile;
        if (isPassableTile(tile = GameCanvas.getTile(cx, cy))
                && !GameCanvas.tileMatches(tile, 64)) {
            // Every scanned tile must be passable. Any blocked tile clears success, even after an
            // earlier match.
            for (int i = 1; i < maxSteps; i++) {
                cx += stepX;
                cy += stepY;
                if (!isPassableTile(tile = GameCanvas.getTile(cx, cy))) {
                    success = false;
                    break;
                }

                if (GameCanvas.tileMatches(tile, 64)) {
                    success = true;
                    steps = i + 1;
                }
            }
        }
        if (success) {
            int offX = stepX * steps * 12;
            int offY = stepY * steps * 12;
            // This snaps to the centre of the cell that lies steps cells ahead. Units 30 plus
            // offset 24 give 54, then 54 / 12 * 12 + 6 = 54, which is converted back to pixels.
            params[36] =
                    (((((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math
                            .abs(posX)) + offX) / 12) * 12) + 6 < 0 ? -1
                            : 1)
                            * GameUtils.toFixed(Math
                            .abs(((((posX < 0 ? -1 : 1)
                                    * GameUtils.toPixels(Math
                                    .abs(posX)) + offX) / 12) * 12) + 6));
            params[37] =
                    (((((posY < 0 ? -1 : 1) * GameUtils.toPixels(Math
                            .abs(posY)) + offY) / 12) * 12) + 6 < 0 ? -1
                            : 1)
                            * GameUtils.toFixed(Math
                            .abs(((((posY < 0 ? -1 : 1)
                                    * GameUtils.toPixels(Math
                                    .abs(posY)) + offY) / 12) * 12) + 6));
            int animation = 84;
            if (z1) {
                animation = 10;
            }
            int moveFrames = sumLayerValues(adjustForFacing(animation));
            if (z1) {
                moveFrames = 3;
            }
            // The remaining distance is spread evenly over moveFrames frames of movement.
            velX = (params[36] - posX) / moveFrames;
            velY = (params[37] - posY) / moveFrames;
        }
        return success;
    }


    private void enterState(int state) {
        // The switch below reads the field this.state as changeState left it, not the argument,
        // which has the same name.
        changeState(state);

        switch (this.state) {
            case 1:
                GameCanvas.hudHidden = true;
                stopMoving();
                direction = 0;
                playFacingAnimation(52, 1, false);
                GameCanvas.stopSoundIfOn(0);
                GameCanvas.playSoundOptional(1, false);
                aimMarkerShown = false;
                autoMove = false;
                break;
            case STATE_FALL_IN:
            case STATE_FALL_OUT:
                direction = params[stat_DOOR];
                GameUtils.seed = GameUtils.nextSeed();
                velY = 0;
                velX = 0;
                int fallAnimation = 10;
                if (pathNodes != null) {
                    switch (pathNodes[0]) {
                        case 1:
                            fallAnimation = 13;
                            break;
                        case 3:
                            fallAnimation = 16;
                            break;
                    }
                }
                playFacingFrame(fallAnimation, -1);
                params[19] = 0;
                break;
            case STATE_STUNNED:
                params[32] = 0;
                if (actionCode == 12) {
                    GameUtils.setValue(0, 1);
                    GameUtils.setValue(44, 132);
                    GameUtils.setValue(52, 156);
                } else if (actionCode == 9 ||
                        actionCode == 11) {
                    knockBack(1792);
                } else {
                    stopMoving();
                }
                int stunAnimation = 37;
                if (pathNodes != null) {
                    switch (pathNodes[0]) {
                        case 1:
                            stunAnimation = 42;
                            break;
                        case 3:
                            stunAnimation = 47;
                            break;
                    }
                }
                playFacingAnimation(stunAnimation, 1, false);
                GameCanvas.playSoundAt(23);
                waitTimer = sumLayerValues(anim.getFrame());
                break;
            case STATE_EXPLODE_FATALLY:
                lastAction = -1;
                playFacingAnimation(57, 1, false);
                GameCanvas.playSoundAt(13);
                break;
            case STATE_EXPLODE:
                lastAction = -1;
                int explodeAnimation = 32;
                switch (pathNodes[0]) {
                    case 1:
                        explodeAnimation = 27;
                        break;
                    // Groups other than 1 and 5 use the default animation 32.
                    case 5:
                        explodeAnimation = 106;
                        break;
                }
                playFacingAnimation(explodeAnimation, 1, false);
                break;
            case STATE_DROP:
                direction = params[7];
                params[3] = 0;
                params[3] = 0;
                playFacingFrame(90, 1);
                clearPending();
                break;
            case STATE_DESPAWN:
                lastUnit = null;
                playFacingAnimation(62, 1, false);
                flags |= 1;
                break;
            case STATE_SPAWN:
                stopMoving();

                break;
            case STATE_AI_MOVING:
                autoMove = false;
                aimMarkerShown = false;
                GameCanvas.debugMode = true;
                GameUtils.clearAll();
                lastAction = -1;
                playFacingAnimation(22, 1, false);
            default:
                break;
        }
    }

    private void clearPending() {
        params[19] = 0;
        params[20] = -1;
        // A unit in the drop state keeps its carrier.
        if (state != STATE_DROP) {
            supportTarget = null;
        }
    }

    /**
     * Clears the flags and cached entries of every side.
     */
    static void resetAllCosts() {
        for (int i = 0; i < typeAvailable.length; i++) {
            resetRow(i);
        }
    }

    private static void resetRow(int row) {
        for (int i = 0; i < typeAvailable[row].length; i++) {
            typeAvailable[row][i] = false;
            // Setting slot 0 to -1 makes selectGroup rebuild this frame on its next use.
            statsBySide[row][i][0] = -1;
        }
        // Slot 6 is always marked after a reset.
        typeAvailable[row][6] = true;
    }

    /**
     * Applies the amount to each of the six slots.
     */
    private int refillAllStats(int amount) {
        // refillStats returns its amount unchanged, so this yields max(0, amount). For example, -5 gives
        // 0.
        int largest = 0;
        for (int j = 0; j < 6; j++) {
            largest = Math.max(largest, refillStats(amount, j));
        }
        return largest;
    }

    private int refillStats(int amount, int type) {
        // A zero amount changes nothing.
        if (amount == 0) {
            return amount;
        }
        int reserveCap = statsTable[type][4];
        int currentCap = statsTable[type][3];
        int[] stats = statsBySide[params[34]][type];
        // Each slot is capped by its row in statsTable: column 4 caps slots 2 and 7, and column 3
        // caps slot 1.
        stats[7] = Math.min(reserveCap, stats[7] + amount);
        // When pathSteps is set, slot 6 updates pathSteps in place of the frame's own row, but
        // that frame's slot 7 has already been updated.
        if (pathSteps != null && type == 6) {
            stats = pathSteps;
        }
        if (stats != null) {
            stats[2] = Math.min(reserveCap, stats[2] + amount);
            stats[1] = Math.min(currentCap, stats[1] + amount);
            stats[3] = 0;
            stats[4] = 0;
        }
        return amount;
    }

    // True when the reverse of the given direction is more than one step away from the current one.
    private boolean isOutsideFacing(int direction) {
        // The 7 covers wrap-around between directions 0 and 7. For direction 1 the reverse is 5,
        // so dir 4 or 6 gives false and dir 2 gives true.
        if (Math.abs((direction + 4) % 8 - super.direction) > 1 && Math.abs((direction + 4) % 8 - super.direction) != 7) {
            return true;
        }
        return false;
    }

    final boolean canSwitchGroup() {
        if (!GameCanvas.paused && (!GameCanvas.isDialogOpen() || !GameCanvas.hasDialogCloseKey())) {
            if (state != 152 && state != 139 && state != 130 && state != 1 && state != 150) {
                int available = 0;
                for (int i = 0; i < 6; i++) {
                    if (groupFlags[i]) {
                        available++;
                    }
                }
                // At least two groups must be available, so there is another group to switch to.
                if (available > 1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private void selectNextGroup() {
        if (pathNodes == null) {
            return;
        }
        int i = 0;
        // This tries the other five groups in cyclic order after the current one; from group 4 it
        // checks 5, 0, 1, 2 and 3.
        while (++i < 6) {
            int group = (pathNodes[0] + i) % 6;
            if (groupFlags[group]) {
                selectGroup(group);
                GameCanvas.playSoundAt(19);
                break;
            }
        }
    }

    final void selectGroup(int group) {
        // -1 and 6 leave the current pathNodes unchanged.
        if (group != -1 && group != 6) {
            int side = params[34];
            // Slot 0 of a built frame holds its own group number, so a mismatch, including the -1
            // left by a reset, triggers a rebuild.
            if (statsBySide[side][group][0] != group) {
                statsBySide[side][group] = createStats(group, side);
            }
            pathNodes = statsBySide[side][group];
        }
    }

    final void flyTo(int targetX, int targetY, int heading) {
        // A negative target coordinate keeps the current position on that axis.
        flyTargetX = targetX < 0 ? posX : targetX;
        flyTargetY = targetY < 0 ? posY : targetY;
        int dx = flyTargetX - posX;
        int dy = flyTargetY - posY;
        int angle = GameUtils.angleOf(dx, dy);
        // Upward moves use rangeMedium, and level or downward moves use jumpStartSpeed.
        int stepSpeed = dy < 0 ? rangeMedium : jumpStartSpeed;
        direction = heading;
        velX = GameCanvas.projectX(stepSpeed, angle);
        velY = GameCanvas.projectY(stepSpeed, angle);
        if (dx == 0) {
            setAnimation(dy < 0 ? 93 : 94, -1);
        } else if (dx < 0) {
            if (dy < 0) {
                setAnimation(95, -1);
                renderFlags &= ~1;
            } else {
                setAnimation(96, -1);
                renderFlags |= 1;
            }
        } else if (dy < 0) {
            setAnimation(95, -1);
            renderFlags |= 1;
        } else {
            setAnimation(96, -1);
            renderFlags &= ~1;
        }
        state = 150;
        params[3] = 0;
    }

    final boolean isGroundState() {
        switch (state) {
            case 128:
            case 129:
            case 130:
            case 133:
            case 134:
            case 139:
                return true;
            default:
                return false;
        }
    }

    final void select() {
        if (GameCanvas.playerActor == this) {
            return;
        }
        if (GameCanvas.playerActor != null) {
            GameCanvas.playerActor.selected = false;
        }
        selected = true;
        GameCanvas.playerActor = this;
        GameCanvas.cameraSubject = this;
        GameUtils.activeLayer = layer;
        int side = params[34];
        // groupFlags shares the array with typeAvailable[side], so changes through either are seen by
        // both.
        groupFlags = typeAvailable[side];
        sideIconFrame = side == 1 ? 78 : 3;
        GameCanvas.sideInPlay = side; // the side in play: isHiddenTile and the cursor's draw test it
    }

    private static void damageArea(Unit source, int amount, int type) {
        // Type 10 uses the source's hit rectangle, and every other type uses its plain rectangle.
        // The source itself is never hit.
        int[] area = type == 10 ? source.hitRect() : source.rect;
        for (int i = 0; i < Entity.count; i++) {
            Unit u;
            if (Entity.isAlive(Entity.entities[Entity.order[i]])
                    && (u = (Unit) Entity.entities[Entity.order[i]]) != source && u.canIssueOrder(0)
                    && (!isSupportKind(u.kind) || !u.hasForcedTarget()) && GameUtils.rectsOverlap(area, u.bounds)) {
                u.receiveHit(source, amount, type);
            }
        }
    }

    // The search grid is 30 cells wide, stored from base in the shared buffer.
    private static final void putShort(int cx, int cy, short value, int[] buffer, int base) {
        // Cells are relative to windowX/windowY. With cx - windowX = 3 and cy - windowY = 2, the
        // slot is base + 63.
        buffer[base + (cx - windowX) + (cy - windowY) * 30] = value;
    }

    private static final short getShort(int cx, int cy, int[] buffer, int base) {
        // The stored int is cut to short, so values outside the short range come back wrapped.
        return (short) buffer[base + (cx - windowX) + (cy - windowY) * 30];
    }

    private static final void putByte(int cx, int cy, byte value, int[] buffer, int base) {
        buffer[base + (cx - windowX) + (cy - windowY) * 30] = value;
    }

    private static final byte getByte(int cx, int cy, int[] buffer, int base) {
        return (byte) buffer[base + (cx - windowX) + (cy - windowY) * 30];
    }

    public static void initSearch(int startX, int startY, int width, int height) {
        searchStartY = startX;
        searchGoalX = startY;
        cellWidth = 12;
        cellHeight = 12;
        openHeap = new short[202];
        nodeCellX = new short[202];
        nodeCellY = new short[202];
        nodeScore = new short[202];
        nodeEstimate = new short[202];
        // The shared int buffer is split into four equal quarters: costs at 0, closed data at one
        // quarter, scores at two quarters and marks at three. A length of 4000 gives bases 0,
        // 1000, 2000 and 3000.
        int quarter = (searchBuffer = GameCanvas.intBuffer).length / 4;
        heap = null;
        heapIndex = null;
        closedFlags = null;
        byteBuf = null;
        openBase = 0;
        stampBase = (costBase = (parentYBase = quarter + 0) + quarter) + quarter;
        clearMarks();
    }

    private static void clearMarks() {
        int quarter = searchBuffer.length / 4;
        for (int i = 0; i < quarter; i++) {
            // -128 matches neither closedStamp (-126) nor openStamp (-127), so after this no
            // cell counts as visited in either search.
            searchBuffer[stampBase + i] = -128;
        }
        closedStamp = -126;
        openStamp = -126 - 1;
    }

    public static void freeSearch() {
        openHeap = null;
        byteBuf = null;
        nodeCellX = null;
        nodeCellY = null;
        heap = null;
        heapIndex = null;
        nodeScore = null;
        closedFlags = null;
        nodeEstimate = null;
    }

    // Moves the entry at pos up the heap while its score does not exceed its parent's.
    private static void siftUp(int pos, short[] nodes, short[] scores) {
        // The heap is 1-based with the root at 1, and the parent of i is i/2; for example, 5 moves
        // to 2, then to 1. Equal scores also move up, so the newest entry wins ties.
        for (int i = pos; i != 1 && scores[nodes[i]] <= scores[nodes[i / 2]]; i /= 2) {
            short swap = nodes[i / 2];
            nodes[i / 2] = nodes[i];
            nodes[i] = swap;
        }
    }

    private static boolean testCell(int cx, int cy) {
        return GameCanvas.isCellFree(GameCanvas.saveData, cx, cy);
    }

    private static short stepCost(int fromX, int fromY, int toX, int toY) {
        int cost;
        // A diagonal step costs 14 and a straight step costs 10, close to the ratio of the
        // diagonal to the side.
        if (Math.abs(fromX - toX) == 1 && Math.abs(fromY - toY) == 1) {
            cost = 14;
        } else {
            cost = 10;
        }
        Entity player;
        // The penalty applies when the step starts within stepCount cells of the player, where
        // the player's units are divided by 12 to give a cell.
        if ((player = GameCanvas.playerActor) != null && chaseTimer != 0
                && GameCanvas.isWithinDistance(GameUtils.toPixels(player.posX) / 12, GameUtils.toPixels(player.posY) / 12, fromX, fromY, stepCount)) {
            cost += chaseTimer;
        }
        // The sum is cast to short, so a total above 32767 wraps to a negative value.
        return (short) (getShort(toX, toY, searchBuffer, costBase) + cost);
    }

    /**
     * A path stores nodes as interleaved x,y pairs, so node n sits at 2n and 2n+1.
     */
    private static int nodeX(int[] path, int index) {
        if (index <= path.length / 2) {
            return path[index << 1];
        }
        return -1;
    }

    private static int nodeY(int[] path, int index) {
        if (index <= path.length / 2) {
            return path[(index << 1) + 1];
        }
        return -1;
    }

    /**
     * Advances along the path by one frame's distance; progress holds the node index,
     * the offset into the current segment, a step counter, the start point and the end point.
     * Returns 1 when the end is reached, 0 while moving and -1 when there is no path.
     */
    private static int advanceAlongPath(int[] path, int step, int[] progress, int[] out) {
        // The distance is 768 units per frame time, scaled by the speed factor in 1/1024 steps.
        // For example, Spacing.margin 20 and frameScale 1024 give 15360.
        int distance = 768 * Spacing.margin * GameUtils.frameScale >> 10;
        if (path == null) {
            return -1;
        }
        int nodes = path.length / 2;
        int index = progress[0];
        int offset = progress[1];
        if (index >= nodes) {
            return -1;
        }
        int remaining = distance;
        int[] from = GameCanvas.newVector();
        int[] to = GameCanvas.newVector();
        int[] delta = GameCanvas.newVector();
        int[] move = GameCanvas.newVector();
        progress[2]++;
        int length;
        while (true) {
            // An index of -1 means the unit has not yet reached the first node, so the segment
            // starts at the stored start point in progress[3..4].
            if (index == -1) {
                from[0] = progress[3];
                from[1] = progress[4];
            } else {
                // Nodes are cell coordinates. Times 3072 gives the cell corner, and adding 1536
                // (half a cell) gives its centre.
                from[0] = nodeX(path, index) * 3072 + 1536;
                from[1] = nodeY(path, index) * 3072 + 1536;
            }
            // The last segment ends at the exact end point in progress[5..6], not at a cell
            // centre.
            if (index == nodes - 1) {
                to[0] = progress[5];
                to[1] = progress[6];
            } else {
                to[0] = nodeX(path, index + 1) * 3072 + 1536;
                to[1] = nodeY(path, index + 1) * 3072 + 1536;
            }
            GameCanvas.subtract(to, from, delta);
            length = GameCanvas.length(delta);
            // The offset already covered on this segment counts toward the step. With length 3000,
            // offset 1000 and remaining 2500, the step overruns and 500 carries into the next
            // segment.
            if (remaining + offset <= length) {
                break;
            }
            if (++index == nodes) {
                out[0] = progress[5];
                out[1] = progress[6];
                return 1;
            }
            // This subtracts the untravelled part of the segment (length - offset), and the next
            // segment starts from its beginning.
            remaining = remaining - length + offset;
            offset = 0;
        }
        move[0] = delta[0] * (remaining + offset) / length;
        move[1] = delta[1] * (remaining + offset) / length;
        // This stores the distance reached on the current segment, so the next call resumes from
        // the same point.
        progress[1] = GameCanvas.length(move);
        progress[0] = index;
        GameCanvas.add(from, move, out);
        return 0;
    }

    final void initBlock() {
        // Types other than 6, 18 and 22 only get active set below.
        switch (super.kind) {
            case 6:
                this.applyFlagDigits();
                if (this.params[1] != -1) {
                    this.nextPath = createStats(this.params[1], -1);
                }


                if (this.hasFlag(8)) {
                    this.prevPath = createStats(6, -1);
                } else {
                    this.prevPath = null;
                }


                // With flag 8 set, the table is prevPath; otherwise it is nextPath, which may
                // still be null if params[1] was -1 and nothing set it earlier.
                this.pathBuffer = this.hasFlag(8) ? this.prevPath : this.nextPath;
                this.routeProgress = new int[7];
                this.facing = (byte)(this.facing | 2);
                if (this.params[5] > 0) {
                    // When params[5] is not positive, routeEntity keeps whatever value it already
                    // had. The looked-up entity must be a Unit or the cast throws.
                    this.routeEntity = (Unit)Entity.findById(this.params[5]);
                }


                // An existing goalPoint array is kept; only null is replaced.
                if (this.goalPoint == null) {
                    this.goalPoint = new int[2];
                }


                for (int index = 0; index < this.routeNodeIds.length; index++) {
                    this.routeNodeIds[index] = (short) -1;
                }


                if (this.routeEntity == null) {
                    this.routeNodeIds[0] = (short) -1;
                    this.routeNodeIds[1] = -1;
                    this.routeNodeIds[2] = -1;
                    this.routeNodeIds[3] = -1;
                } else {
                    // Each step is narrowed to short, and -1 marks a step with no child.
                    this.routeNodeIds[0] = (short)this.routeEntity.params[1];
                    this.routeNodeIds[1] = (short)this.routeEntity.params[2];
                    this.routeNodeIds[2] = (short)this.routeEntity.params[3];
                    this.routeNodeIds[3] = (short)this.routeEntity.params[4];
                }


            if (this.params[4] == 0) {
                this.supportTarget = null;
            } else {
                // A params[4] of 0 means no carrier. Any other id is looked up and cast to Unit.
                this.supportTarget = (Unit)Entity.findById(this.params[4]);
            }

            if (this.supportTarget != null) {
                this.addFlag(4);
                this.tempPath = new int[2];
            }

            // The first attack step is loaded before jumpToEntity and applyFrameCode, and all
            // three use index 0.
            if (this.routeEntity != null) {
                this.routeNodeIndex = 0;
                this.routeForward = true;
                this.loadStep(this.routeNodeIds[this.routeNodeIndex]);
                this.jumpToEntity(this.routeNodeIds[this.routeNodeIndex]);
                this.applyFrameCode(this.frameCodeIndex);
            }


                // the first direction code selects the starting state
                if (this.frameCodes != null && this.frameCodes[0] / 8 == 6) {
                    this.setSoldierState(6);
                } else {
                    this.setSoldierState(1);
                }

                break;


            case 18:
            case 22:
                this.applyFlagDigits();
                this.routeProgress = new int[7];
                this.facing = (byte)(this.facing | 2);
                if (this.params[5] > 0) {
                    this.routeEntity = (Unit)Entity.findById(this.params[5]);
                }


                for (int index = 0; index < this.routeNodeIds.length; index++) {
                    this.routeNodeIds[index] = -1;
                }


                if (this.routeEntity == null) {
                    this.routeNodeIds[0] = (short) -1;
                    this.routeNodeIds[1] = -1;
                    this.routeNodeIds[2] = -1;
                    this.routeNodeIds[3] = -1;
                } else {
                    this.routeNodeIds[0] = (short)this.routeEntity.params[1];
                    this.routeNodeIds[1] = (short)this.routeEntity.params[2];
                    this.routeNodeIds[2] = (short)this.routeEntity.params[3];
                    this.routeNodeIds[3] = (short)this.routeEntity.params[4];
                }


            if (this.routeEntity != null) {
                this.routeNodeIndex = 0;
                this.routeForward = true;
                this.loadStep(this.routeNodeIds[this.routeNodeIndex]);
                this.jumpToEntity(this.routeNodeIds[this.routeNodeIndex]);
                this.applyFrameCode(this.frameCodeIndex);
            }


                // Mode 6 with attacking set needs flag 64 or a first direction code from 48 to 55;
                // anything else gets mode 1.
                if (!this.hasFlag(64) && (this.frameCodes == null || this.frameCodes[0] / 8 != 6)) {
                    this.setDinosaurState(1);
                } else {
                    this.setDinosaurState(6);
                    this.regenerating = true;
                }
        }

        this.active = true;
    }


	/**
	 * one update of behaviour; kind 6 runs the first block, kinds 18 and 22 share the second with
	 * grid marking, and any other kind does nothing
	 */
	private void think() {
		// with no alert left the unit drops selected and forgets target, unless foundTarget
		// still holds something
		if (alertTimer <= 0) {
			selected = false;
			if (foundTarget == null) {
				this.target = null;
			}
		}
		switch (super.kind) {
		case 6: {
			// a pending action is handled once and then cleared; with hp left the unit goes to
			// state 5 unless it is in 15, otherwise it picks a step by actionCode and goes to
			// state 7
			if (actionPending) {
				if (guardTarget != null) {
					guardTimer++;
				}
				if (hp > 0) {
					if (state != 15) {
						stopMoving();
						setSoldierState(5);
						waitTimer = sumLayerValues(anim.getFrame());
					}
				} else {
					stopMoving();
					// cases 1, 2 and 13 restart the state at 5120 first; case 1 picks 139 or 152
					// with even odds
					switch (actionCode) {
					case 0:
						continueFacingAnimation(61, 1);
						break;
					case 1:
						knockBack(5120);
						continueFacingAnimation(GameUtils.randomInt(0, 100) < 50 ? 139 : 152, 1);
						break;
					case 2:
						knockBack(5120);
						continueFacingAnimation(91, 1);
						break;
					case 8:
						continueFacingAnimation(71, 1);
						break;
					case 10:
						continueFacingAnimation(166, 1);
						break;
					case 13:
						knockBack(5120);
						continueFacingAnimation(147, 1);
						break;
					default:
						continueFacingAnimation(56, 1);
						break;
					}
					setSoldierState(7);
					waitTimer = sumLayerValues(anim.getFrame());
				}
				actionPending = false;
				return;
			}
			if (alive) {
				switch (state) {
				case 1: {
					if (findAttackTarget()) {
						target = foundTarget;
						boolean reacted = true;
						if (isFrozen()) {
							setSoldierState(16);
						} else if (canFollow()) {
							setSoldierState(14);
						} else if (shouldAttack(target)) {
							setSoldierState(22);
						} else {
							reacted = false;
						}
						if (reacted) {
							break;
						}
					}
					if (isThreatened() && tryPursue()) {
						break;
					}
					advanceWalk();
					break;
				}
				case 2: {
					switch (ownerId) {
					case 0:
					case 1: {
						if (findAttackTarget()) {
							target = foundTarget;
							if (follower != null && follower.alive && sprite.getAnimation() != 3
									&& !sprite.isPaused()) {
								restTimer = GameCanvas.frameCount;
								break;
							}
							// the first unit to engage calls the others in
							if (isIdleUnit(target) && !alertActive) {
								// alertActive is static and is not cleared here, so once set no
								// other unit broadcasts
								alertActive = true;
								for (int n = 0; n < Entity.count; n++) {
									Unit other;
									if (Entity.isAlive(Entity.entities[Entity.order[n]])
											&& (other = (Unit) Entity.entities[Entity.order[n]]) != null
											&& other != this && other.alive && other.target != target
											&& isSameKindGroup(other.kind) && isFollowValid()) {
										// called units react by flag: 2 walks to this unit's
										// position, 1 takes the same target, 16 goes to state 2
										if (other.hasFlag(2)) {
											other.goalPoint = new int[]{posX, posY};
											other.setSoldierState(12);
										} else if (other.hasFlag(1)) {
											other.target = target;
											other.setSoldierState(isIdleUnit(other.target) ? 11 : 4);
										} else if (other.hasFlag(16)) {
											other.setSoldierState(2);
										}
									}
								}
							}
							ownerId = canCapture(6758) ? 1 : 0;
							if (ownerId == 0) {
								if (hasFlag(8)) {
									if (GameCanvas.hasElapsed(busyTimer, 60)) {
										setAlert(3);
										continueFacingAnimation(20, 1);
										busyTimer = GameCanvas.frameCount;
										break;
									}
									if (isAlertFinished(3)) {
										updateFollow();
									}
									break;
								}
								if (shouldAttack(target)) {
									// true for values 0 to 29, which is 30 of every 41 updates
									if (attackCycle < 30) {
										updateFollow();
									} else if (canFollow()) {
										setSoldierState(14);
									} else {
										continueFacingAnimation(0, 1);
									}
								}
								break;
							}
							if (ownerId == 1) {
								if (!isPlayingAnimation(20) || isAnimDone()) {
									if (!isPlayingAnimation(81)) {
										direction = (byte) GameCanvas.directionTo(target.posX, target.posY, posX, posY);
										continueFacingAnimation(81, 1);
										lastAction = -1;
									} else if (isAttackFrame()) {
										raiseAlert(this);
										if (GameUtils.withinReach(meleeReach(), target.biteReach())) {
											target.receiveHit(this, 20, 0);
										}
									} else if (isAnimDone()) {
										setState(3);
									}
								}
							}
							break;
						}
						if (params[8] != -1 && params[8] < 10000) {
							setSoldierState(1);
							break;
						}
						if (isIdleUnit(target)) {
							direction = (byte) GameCanvas.directionBetween(new int[]{target.posX, target.posY},
									new int[]{posX, posY});
						}
						if (hasFlag(1) && alertTimer > 50) {
							setSoldierState(!isIdleUnit(target) ? 11 : 4);
							break;
						}
						if (hasFlag(2)) {
							if (goalPoint == null) {
								goalPoint = new int[]{posX, posY};
							} else {
								goalPoint[0] = posX;
								goalPoint[1] = posY;
							}
							setSoldierState(12);
							break;
						}
						if (canFollow()) {
							goalPoint = new int[]{posX, posY};
							setSoldierState(12);
							break;
						}
						setSoldierState(10);
						castPhase = 100;
						break;
					}
					case 2:
						updateAttack();
						break;
					case 3: {
						if (isPlayingAnimation(20) && !isAnimDone()) {
							break;
						}
						if (!findAttackTarget()) {
							if (isIdleUnit(target)) {
								direction = (byte) GameCanvas.directionTo(target.posX, target.posY, posX, posY);
							}
							if (hasFlag(1) && alertTimer > 50) {
								setSoldierState(!isIdleUnit(target) ? 11 : 4);
								break;
							}
							if (hasFlag(2)) {
								if (goalPoint == null) {
									goalPoint = new int[]{posX, posY};
								}
								goalPoint[0] = posX;
								goalPoint[1] = posY;
								setSoldierState(12);
								break;
							}
							if (canFollow()) {
								goalPoint = new int[]{posX, posY};
								setSoldierState(12);
								break;
							}
							setSoldierState(10);
							castPhase = 100;
							break;
						}
						target = foundTarget;
						direction = (byte) GameCanvas.directionTo(target.posX, target.posY, posX, posY);
						continueFacingAnimation(40, 1);
						if (GameCanvas.hasElapsed(frameStep, 24)) {
							if (canFollow()) {
								setSoldierState(14);
							} else {
								setState(0);
							}
						}
						break;
					}
					case 4: {
						if (findAttackTarget()) {
							target = foundTarget;
							updateFollow();
						}
						if (pathBuffer != prevPath && pathBuffer != null && GameCanvas.hasElapsed(frameStep, 16)
								&& isAnimDone()) {
							setSoldierState(1);
							break;
						}
						if (isDepleted(pathBuffer)) {
							initStats(pathBuffer, -1);
						}
						if (applyDrain(pathBuffer)) {
							int statIndex = pathBuffer[0];
							// reach is stat 5 of the active table less a random amount of up to
							// 20480
							int reach = GameCanvas.randomInclusive(-20480, 0) + getTypeStat(statIndex, 5);
							int targetX = shiftX(posX, direction, reach);
							int targetY = shiftY(posY, direction, reach);
							// stop the shot where the line of fire is blocked
							if (!GameCanvas.traceLine((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
									(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
									(targetX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(targetX)),
									(targetY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(targetY)), 17,
									Entity.hitPoint)) {
								// trace coordinates are the signed toPixels of world coordinates;
								// toFixed with the sign put back maps the blocked point back,
								// so negative coordinates stay on their side
								targetX = (Entity.hitPoint[0] < 0 ? -1 : 1)
										* GameUtils.toFixed(Math.abs(Entity.hitPoint[0]));
								targetY = (Entity.hitPoint[1] < 0 ? -1 : 1)
										* GameUtils.toFixed(Math.abs(Entity.hitPoint[1]));
							}
							if (!hasFlag(8)) {
								Entity.spawnEffect(this, null, targetX, targetY, 5);
							}
							raiseAlert(this);
							GameCanvas.playSoundQueued(20);
						}
						if (hasFlag(16) && GameCanvas.hasElapsed(stateStartFrame, 100)) {
							setSoldierState(10);
							castPhase = 1;
						}
						break;
					}
					case 5: {
						if (isPlayingAnimation(20) && !isAnimDone()) {
							break;
						}
						continueFacingAnimation(40, 1);
						if (!findAttackTarget()) {
							setSoldierState(10);
							castPhase = 100;
							break;
						}
						target = foundTarget;
						direction = (byte) GameCanvas.directionTo(foundTarget.posX, foundTarget.posY, posX, posY);
						// pathBuffer must be set on this path; a value of 1 at index 3 keeps the
						// attack going
						if (pathBuffer[3] == 1) {
							updateAttack();
							break;
						}
						if (canFollow()) {
							goalPoint = new int[]{posX, posY};
							setSoldierState(12);
							break;
						}
						if (hasFlag(1)) {
							setSoldierState(!isIdleUnit(target) ? 11 : 4);
							break;
						}
						setSoldierState(16);
						break;
					}
					default:
						break;
					}
					break;
				}
				case 3: {
					if (findAttackTarget()) {
						target = foundTarget;
						boolean reacted = true;
						if (isFrozen()) {
							setSoldierState(16);
						} else if (canFollow()) {
							setSoldierState(14);
						} else if (shouldAttack(target)) {
							setSoldierState(2);
						} else {
							reacted = false;
						}
						if (reacted) {
							stopMoving();
							break;
						}
					}
					if (isThreatened() && tryPursue()) {
						break;
					}
					int[] point = positionOf(routeNodeIds[routeNodeIndex]);
					if (isWithinDistance(routeNodeUnit.posX, routeNodeUnit.posY, arriveRadius)) {
						stopMoving();
						applyFrameCode(frameCodeIndex);
						break;
					}
					updateVelocity(posX, posY, point, params[9]);
					moveWithCollision(false);
					stopMoving();
					direction = (byte) GameCanvas.directionBetween(point, new int[]{posX, posY});
					continueFacingAnimation(114, -1);
					break;
				}
				case 4: {
					if (!isIdleUnit(target)) {
						setSoldierState(10);
						break;
					}
					int[] targetPos = {target.posX, target.posY};
					if (shouldAttack(target)) {
						setSoldierState(2);
						stopMoving();
						break;
					}
					// a target more than 45056 from the route end while alertTimer is above 50
					// makes the unit path to it again
					if (GameCanvas.length(GameCanvas.subtract(targetPos,
							GameCanvas.newVector(routeProgress[5], routeProgress[6]))) > 45056 && alertTimer > 50) {
						Entity chased = target;
						Entity.hitPoint[0] = chased.posX;
						Entity.hitPoint[1] = chased.posY;
						if (tryPathTo(Entity.hitPoint)) {
							state = 4;
							continueFacingAnimation(25, -1);
							break;
						}
						if (chased == null) {
							setSoldierState(11);
						}
						break;
					}
					int[] next = GameCanvas.newVector();
					if (advanceAlongPath(routeCells, 768, routeProgress, next) != 1 && (routeCells != null || lastFrame != 0)) {
						direction = (byte) GameCanvas.directionFromReference(GameCanvas.subtract(next,
								new int[]{posX, posY}));
						continueFacingAnimation(25, -1);
						moveTo(next[0], next[1]);
						if (isAnimDone()) {
							continueFacingAnimation(25, -1);
						}
						break;
					}
					setSoldierState(11);
					break;
				}
				case 5: {
					if (isAnimDone()) {
						stopMoving();
						alertTimer = 100;
						if (pendingOwner != null) {
							direction = (byte) GameCanvas.directionBetween(new int[]{pendingOwner.posX, pendingOwner.posY},
									new int[]{posX, posY});
						} else if (isIdleUnit(target)) {
							direction = (byte) GameCanvas.directionBetween(new int[]{target.posX, target.posY},
									new int[]{posX, posY});
						}
						setSoldierState(10);
						continueFacingAnimation(0, -1);
						break;
					}
					stepKnockback();
					break;
				}
				case 6:
					patrol();
					break;
				case 7: {
					if (!GameCanvas.isSpecialMode()) {
						if (isAnimDone()) {
							stopMoving();
							facing |= 0x10;
							if (params[7] == 0 && GameCanvas.playerActor.state != 138) {
								params[7] = 1;
								GameCanvas.randomInclusive(1, 100);
								int amount = 1;
								int drop;
								// drops 98, 99 and 100 come with amount 100; every other drop gets
								// amount 1
								if ((drop = GameCanvas.rollDrop()) == 99 || drop == 98 || drop == 100) {
									amount = 100;
								}
								int slot = drop;
								// drops 98 to 100 map to slots 7 to 9; drop 99 gives
								// spawnDrop(37, 99, 100), and other drops keep slot = drop
								if (drop >= 98) {
									slot = drop - 98 + 6 + 1;
								}
								spawnDrop(slot + 29, drop, amount);
							}
							break;
						}
						stepKnockback();
					}
					break;
				}
				case 10:
					thinkDefault();
					break;
				case 11:
					idleBehavior();
					break;
				case 12:
				case 13:
					updateIdle();
					break;
				case 14:
					chasePlayer();
					break;
				case 15:
					moveToPoint();
					break;
				case 16:
					retreat();
					break;
				case 22: {
					if (isAnimDone()) {
						setSoldierState(10);
					}
					break;
				}
				default:
					break;
				}
				if (testFlag(131072)) {
					applyFriction();
				}
				// counts 40 down to 0, then -1 wraps back to 40, so one cycle is 41 updates
				if (--attackCycle < 0) {
					attackCycle = 40;
				}
			}
			break;
		}
		case 18:
		case 22: {
			// mark the occupied grid cell while this unit is updated
			GameCanvas.setCollisionBit(GameCanvas.saveData,
					(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12 * Sprite.getLayerWidth(2)
					+ (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12, 1);
			stateUpdate: {
				if (actionPending) {
					// kind 22 has hp forced to 0, so any pending action sends it to state 7
					if (kind == 22) {
						hp = 0;
					}
					if (hp > 0) {
						if (state != 15) {
							// states 17 and 6 react with state 18 instead of 5
							if (state != 17 && state != 6) {
								setDinosaurState(5);
							} else {
								setDinosaurState(18);
							}
							waitTimer = sumLayerValues(anim.getFrame());
						}
					} else {
						setDinosaurState(7);
						waitTimer = sumLayerValues(anim.getFrame());
					}
					actionPending = false;
				} else {
					if (state != 6 && state != 19 && state != 7 && state != 21 && state != 5 && state != 17
							&& state != 2 && state != 0 && isCellBlocked()) {
						setDinosaurState(16);
					} else {
						if (state == 1 || state == 3 || state == 11) {
							if (hasForcedTarget() && Entity.findById(params[13]).hp == 0) {
								setDinosaurState(23);
								// these labelled breaks skip the state switch and friction, but
								// the cell clearing after the block still runs
								break stateUpdate;
							}
							if (findAttackTarget()) {
								target = foundTarget;
								setDinosaurState(4);
								break stateUpdate;
							}
						}
						boolean alarmNearby;
						if (alertSource != null && alertSource != this && alertPos != null && isFollowValid()) {
							int alarmDistance = GameCanvas.length(GameCanvas.subtract(alertPos,
									new int[]{posX, posY}));
							// the alarm counts only while alertCountdown is positive and this unit is
							// within 45056 of it
							alarmNearby = alertCountdown > 0 && alarmDistance < 45056;
						} else {
							alarmNearby = false;
						}
						if (alarmNearby) {
							boolean handled;
							alarmResponse: {
								if (state != 19 && state != 6) {
									if (hasFlag(2)) {
										if (isIdleUnit(target)) {
											handled = false;
										} else {
											// a unit already headed to within 45056 of the alarm
											// keeps its course
											if (hasDestination()) {
												int[] destination = GameCanvas.newVector(routeProgress[5], routeProgress[6]);
												if (GameCanvas.length(GameCanvas.subtract(alertPos,
														destination)) < 45056) {
													handled = false;
													break alarmResponse;
												}
											}
											// this assigns the shared alertPos array, not a
											// copy, so later writes into waypoints also move
											// alertPos
											goalPoint = alertPos;
											setDinosaurState(12);
											if (!selected) {
												setAlert(1);
											}
											handled = true;
										}
									} else if (!isFollowValid() || isIdleUnit(target)) {
										handled = false;
									} else {
										direction = (byte) GameCanvas.directionBetween(alertPos, new int[]{posX, posY});
										setDinosaurState(11);
										castPhase = 2 * anim.frameCount();
										// castPhase starts at twice a random delay and is
										// forced to 100 when the alarm unit is engaged or has an
										// escort to face
										if (alertSource != null && alertSource.isIdle()) {
											castPhase = 100;
										} else if (alertSource != null && isSameKindGroup(alertSource.kind)
												&& alertSource.attackTarget != null) {
											direction = (byte) GameCanvas.directionTo(alertSource.attackTarget.posX,
													alertSource.attackTarget.posY, posX, posY);
											castPhase = 100;
										}
										if (!selected) {
											setAlert(1);
										}
										alertTimer = 100;
										handled = true;
									}
								} else {
									setDinosaurState(11);
									if (!selected) {
										setAlert(1);
									}
									handled = true;
								}
							}
							if (handled) {
								break stateUpdate;
							}
						}
					}
					switch (state) {
					case 1:
						advanceWalk();
						break;
					case 2: {
						switch (ownerId) {
						case 0: {
							if (isAnimDone()) {
								ownerId = 2;
								if (kind == 18) {
									continueFacingAnimation(55, 1);
									break;
								}
								if (kind == 22) {
									continueFacingAnimation(58, 1);
								}
								break;
							}
							if (isAttackFrame()) {
								Unit victim;
								int[] victimCell = (victim = target).biteReach();
								if (GameUtils.withinReach(biteReach(), victimCell)) {
									raiseAlert(this);
									GameUtils.randomInt(0, 100);
									GameCanvas.playSoundQueued(31);
									if (isIdleUnit(victim)) {
										victim.receiveHit(this, kind == 22 ? 100 : 200, 12);
									}
								}
							}
							break;
						}
						case 1: {
							if (isPlayingAnimation(40)) {
								if (isAnimDone()) {
									continueFacingAnimation(45, 1);
								}
								break;
							}
							if (isPlayingAnimation(45)) {
								if (isAnimDone()) {
									continueFacingAnimation(50, 1);
									break;
								}
								if (testCell((posX - pounceStep[0] < 0 ? -1 : 1)
										* GameUtils.toPixels(Math.abs(posX - pounceStep[0])) / 12,
										(posY - pounceStep[1] < 0 ? -1 : 1)
										* GameUtils.toPixels(Math.abs(posY - pounceStep[1])) / 12)) {
									moveTo(posX - pounceStep[0], posY - pounceStep[1]);
								}
								if (isAttackFrame() && GameCanvas.isLineFree(GameCanvas.saveData,
										(posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
										(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
										(target.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(target.posX)),
										(target.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(target.posY)))) {
									Unit victim;
									int[] victimCell = (victim = target).biteReach();
									if (GameUtils.withinReach(biteReach(), victimCell)) {
										raiseAlert(this);
										GameUtils.randomInt(0, 100);
										GameCanvas.playSoundQueued(31);
										if (victim.kind != 5 || victim.state != 151 && victim.state != 131
												&& victim.state != 153) {
											// mode 2 grabs only the player, and only while its
											// params[10] is 0; any other victim takes the
											// normal hit
											if (lungeMode == 2 && victim == GameCanvas.playerActor
													&& victim.params[10] == 0) {
												GameCanvas.startCombo(this);
											} else {
												victim.receiveHit(this, kind == 22 ? 100 : 200, 12);
											}
										}
									}
								}
								break;
							}
							if (isPlayingAnimation(50) && isAnimDone()) {
								ownerId = 2;
								continueFacingAnimation(55, 1);
							}
							break;
						}
						case 2: {
							if (!isAnimDone() && lungeStep != null) {
								if (testCell((posX + lungeStep[0] < 0 ? -1 : 1)
										* GameUtils.toPixels(Math.abs(posX + lungeStep[0])) / 12,
										(posY + lungeStep[1] < 0 ? -1 : 1)
										* GameUtils.toPixels(Math.abs(posY + lungeStep[1])) / 12)) {
									moveTo(posX + lungeStep[0], posY + lungeStep[1]);
								}
								break;
							}
							setDinosaurState(20);
							break;
						}
						case 3: {
							Unit player;
							if ((player = GameCanvas.playerActor).isAnimationInRange(88, 1) && !isAnimationInRange(71, 1)) {
								setAnimation(71, 1);
								break;
							}
							if (isPlayingAnimation(71)) {
								if (!isAnimDone()) {
									if (testCell((posX + pounceStep[0] < 0 ? -1 : 1)
											* GameUtils.toPixels(Math.abs(posX + pounceStep[0])) / 12,
											(posY + pounceStep[1] < 0 ? -1 : 1)
											* GameUtils.toPixels(Math.abs(posY + pounceStep[1])) / 12)) {
										moveTo(posX + pounceStep[0], posY + pounceStep[1]);
									}
									break;
								}
								setAnimation(72, 1);
								receiveHit(player, 99999, 0);
								break;
							}
							// the grab ends after 8000 of elapsed past grabStartTime; the flag
							// clears and the player takes 99999 damage
							if (GameCanvas.elapsed - grabStartTime > 8000) {
								grabPromptShown = false;
								player.takeDamage(99999, 12);
								setDinosaurState(11);
							}
							break;
						}
						default:
							break;
						}
						break;
					}
					case 3: {
						int[] point = positionOf(routeNodeIds[routeNodeIndex]);
						if (isWithinDistance(routeNodeUnit.posX, routeNodeUnit.posY, arriveRadius)) {
							stopMoving();
							applyFrameCode(frameCodeIndex);
							break;
						}
						updateVelocity(posX, posY, point, params[9]);
						moveWithCollision(false);
						stopMoving();
						direction = (byte) GameCanvas.directionBetween(point, new int[]{posX, posY});
						if (kind == 18) {
							continueFacingAnimation(5, -1);
							break;
						}
						if (kind == 22) {
							continueFacingAnimation(5, -1);
						}
						break;
					}
					case 4: {
						Unit chased;
						if ((chased = target) != null && chased.hp > 0) {
							direction = (byte) GameCanvas.directionTo(chased.posX, chased.posY, posX, posY);
							if (kind == 18) {
								if (isAnimationInRange(40, 5)) {
									if (isAnimDone()) {
										continueFacingAnimation(5, -1);
									}
									break;
								}
								// charge builds up over time, then drains before the next burst
								boolean burst;
								// params[23] is the phase, 0 charging and 1 draining; [22] is
								// the level and [21] the threshold
								if (params[23] == 0) {
									params[22]++;
									// the level climbs one per update and clamps at the threshold;
									// burst is true only on the update it gets there, so a
									// threshold of 160 takes 160 updates
									if (params[22] >= params[21]) {
										params[22] = params[21];
										params[23] = 1;
										burst = true;
									} else {
										burst = false;
									}
								} else {
									if (params[23] == 1) {
										// draining drops three per update, so from 160 it takes 54
										// updates to reach 0 before a new threshold is drawn and
										// charging restarts
										params[22] -= 3;
										if (params[22] <= 0) {
											params[21] = GameUtils.randomInt(160, 160);
											params[22] = 0;
											params[23] = 0;
										}
									}
									burst = false;
								}
								if (burst) {
									continueFacingAnimation(40, 1);
									break;
								}
							}
							if (!isCellBlocked()) {
								boolean lunge;
								if (isIdleUnit(chased)) {
									if (follower != null && follower.alive && sprite.getAnimation() != 3
											&& !sprite.isPaused()) {
										restTimer = GameCanvas.frameCount;
										lunge = false;
									} else {
										lungeMode = -1;
										// a target within 6144 and in view gets lungeMode 0;
										// otherwise kind 18 may try a pounce, and with neither
										// lungeMode stays -1 and no lunge starts
										if (chased != null && drawOrder <= chased.drawOrder
												? GameCanvas.approxLength(posX - chased.posX, posY - chased.posY) > 6144 ? false
												: GameCanvas.isPathClear((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
												(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
												(chased.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(chased.posX)),
												(chased.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(chased.posY)), 17)
												: false) {
											lungeMode = 0;
										} else if (kind == 18) {
											boolean pounce;
											if (chased != null && drawOrder <= chased.drawOrder) {
												int gap;
												// a pounce needs a gap of 17408 to 19456 inclusive,
												// this unit's depth at most the target's, and a
												// clear view
												if ((gap = GameCanvas.approxLength(posX - chased.posX, posY - chased.posY)) <= 19456
														&& gap >= 17408) {
													if (GameCanvas.isPathClear(
															(posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
															(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
															(chased.posX < 0 ? -1 : 1)
															* GameUtils.toPixels(Math.abs(chased.posX)),
															(chased.posY < 0 ? -1 : 1)
															* GameUtils.toPixels(Math.abs(chased.posY)),
															17)) {
														// chance stays -1 unless the target is kind 5 in
														// state 128, 129, 130, 139 or 152; coming from
														// behind raises it except in state 129
														int chance = -1;
														boolean fromBehind = GameCanvas.isAdjacentDirection(direction,
																chased.direction);
														if (chased.kind == 5) {
															if (chased.state == 128) {
																chance = fromBehind ? 20 : 15;
															} else if (chased.state == 129) {
																chance = 15;
															} else if (chased.state == 130 || chased.state == 152
																	|| chased.state == 139) {
																chance = fromBehind ? 40 : 30;
															}
														}
														if (GameUtils.randomInt(0, 100) < chance) {
															pounce = true;
														} else {
															pounce = false;
														}
													} else {
														pounce = false;
													}
												} else {
													pounce = false;
												}
											} else {
												pounce = false;
											}
											if (pounce) {
												if (pounceTarget == null) {
													pounceTarget = new int[]{posX, posY};
												}
												pounceTarget[0] = target.posX;
												pounceTarget[1] = target.posY;
												direction = (byte) GameCanvas.directionTo(pounceTarget[0],
														pounceTarget[1], posX, posY);
												if (pounceStep == null) {
													pounceStep = new int[]{posX, posY};
												}
												// the approach is cut into sixths; an offset of
												// 18000 on one axis gives a step of 3000
												pounceStep[0] = (posX - pounceTarget[0]) / 6;
												pounceStep[1] = (posY - pounceTarget[1]) / 6;
												// kind 5 targets outside restricted mode get the
												// grab mode with 70% below a tenth of params[33],
												// otherwise 60% below half, otherwise 40%; each
												// later roll is made only if the earlier ones fail
												if (chased.kind == 5 && !GameCanvas.isInvincible && (chased.hp
														< chased.params[33] / 10 && GameUtils.randomInt(0, 100) < 70
														|| chased.hp < chased.params[33] >> 1
														&& GameUtils.randomInt(0, 100) < 60
														|| GameUtils.randomInt(0, 100) < 40)) {
													lungeMode = 2;
												} else {
													lungeMode = 1;
												}
											}
										}
										if (lungeMode != -1) {
											if (lungeStep == null) {
												lungeStep = new int[]{posX, posY};
											}
											// each component is an eighteenth of the offset to the
											// target, raised to at least minLungeStep in size with
											// its sign kept; a zero component becomes
											// +minLungeStep
											lungeStep[0] = (posX - chased.posX) / 18;
											lungeStep[1] = (posY - chased.posY) / 18;
											lungeStep[0] = (lungeStep[0] < 0 ? -1 : 1)
													* Math.max(Math.abs(lungeStep[0]), minLungeStep);
											lungeStep[1] = (lungeStep[1] < 0 ? -1 : 1)
													* Math.max(Math.abs(lungeStep[1]), minLungeStep);
											lunge = true;
										} else {
											lunge = false;
										}
									}
								} else {
									lunge = false;
								}
								if (lunge) {
									setDinosaurState(2);
									break;
								}
							}
							if (GameCanvas.approxLength(posX - chased.posX, posY - chased.posY) <= 6144) {
								if (kind == 18) {
									continueFacingAnimation(15, -1);
									break;
								}
								if (kind == 22) {
									continueFacingAnimation(0, -1);
								}
								break;
							}
							if (params[19] == 0) {
								retarget();
							} else if (params[19] == 1) {
								refreshTarget();
							}
							if (kind == 18) {
								continueFacingAnimation(5, -1);
								break;
							}
							if (kind == 22) {
								continueFacingAnimation(5, -1);
							}
							break;
						}
						setDinosaurState(11);
						break;
					}
					case 5: {
						if (isAnimDone()) {
							stopMoving();
							alertTimer = 100;
							if (pendingOwner != null) {
								direction = (byte) GameCanvas.directionBetween(new int[]{pendingOwner.posX, pendingOwner.posY},
										new int[]{posX, posY});
							} else if (isIdleUnit(target)) {
								direction = (byte) GameCanvas.directionBetween(new int[]{target.posX, target.posY},
										new int[]{posX, posY});
							}
							setDinosaurState(11);
							break;
						}
						if (isAnimationInRange(78, 5) && isIdleUnit(target)) {
							Entity chased = target;
							if (GameCanvas.approxLength(posX - chased.posX, posY - chased.posY) > 6144) {
								if (params[19] == 0) {
									retarget();
									break;
								}
								if (params[19] == 1) {
									refreshTarget();
								}
							}
						}
						break;
					}
					case 6: {
						if (isAnimDone()) {
							setDinosaurState(19);
						}
						break;
					}
					case 7: {
						if (isAnimDone() && params[7] == 0 && GameCanvas.playerActor.state != 138) {
							params[7] = 1;
						}
						break;
					}
					case 11: {
						if (GameCanvas.hasElapsed(stateStartFrame, 30) && isAlertFinished(1)) {
							setDinosaurState(1);
							break;
						}
						// the unit turns to a random direction only on exact multiples of 30 since
						// animStartFrame
						if (GameCanvas.elapsedSince(animStartFrame) % 30 == 0) {
							direction = GameCanvas.randomInclusive(0, 7);
							if (kind == 18) {
								continueFacingAnimation(0, -1);
								break;
							}
							if (kind == 22) {
								continueFacingAnimation(0, -1);
							}
							break;
						}
						if (GameCanvas.hasElapsed(stateStartFrame, 90)) {
							setAlert(1);
						}
						break;
					}
					case 12:
					case 13: {
						// advance along the route by this frame's step length
						int[] next = GameCanvas.newVector();
						int[] path = routeCells;
						int[] progress = routeProgress;
						// the step scales with frameDelta over 1024; with margin 1 and frameDelta
						// 1024 it is 768 * 1 * 1024 >> 10 = 768 per update
						int stepLength = 768 * Spacing.margin * GameUtils.frameDelta >> 10;
						int result;
						// path holds the route cells and progress the progress record: [0] node,
						// [1] distance covered on the segment, [2] bumped once per call, [3..4]
						// start point, [5..6] destination. result is -1 with no route or past the
						// last node, 1 when finished, 0 while moving
						if (path == null) {
							result = -1;
						} else {
							int nodeCount = path.length / 2;
							int node = progress[0];
							int travelled = progress[1];
							if (node >= nodeCount) {
								result = -1;
							} else {
								int[] from = GameCanvas.newVector();
								int[] to = GameCanvas.newVector();
								int[] segment = GameCanvas.newVector();
								int[] partial = GameCanvas.newVector();
								progress[2]++;
								// node -1 means the segment starts at the stored start point
								// rather than at a cell centre
								if (node == -1) {
									from[0] = progress[3];
									from[1] = progress[4];
								} else {
									// cells map to their centres: cell 4 gives 4 * 3072 + 1536 =
									// 13824
									from[0] = nodeX(path, node) * 3072 + 1536;
									from[1] = nodeY(path, node) * 3072 + 1536;
								}
								// the last segment ends at the stored destination, not at a cell
								// centre
								if (node == nodeCount - 1) {
									to[0] = progress[5];
									to[1] = progress[6];
								} else {
									to[0] = nodeX(path, node + 1) * 3072 + 1536;
									to[1] = nodeY(path, node + 1) * 3072 + 1536;
								}
								GameCanvas.subtract(to, from, segment);
								int segmentLength = GameCanvas.length(segment);
								// once this update's step would run past the segment end, the unit
								// goes straight to the stored destination and the route counts as
								// finished
								if (stepLength + travelled > segmentLength) {
									next[0] = progress[5];
									next[1] = progress[6];
									result = 1;
								} else {
									// the position is the fraction (step + travelled) / length
									// along the segment; segment (3072, 0) with 768 + 768 covered
									// gives (1536, 0), the midpoint
									partial[0] = segment[0] * (stepLength + travelled) / segmentLength;
									partial[1] = segment[1] * (stepLength + travelled) / segmentLength;
									// travelled is stored as the length of the partial vector, so
									// the next update adds its step on top of it
									progress[1] = GameCanvas.length(partial);
									progress[0] = node;
									GameCanvas.add(from, partial, next);
									result = 0;
								}
							}
						}
						// result 1 ends the route; -1 ends it too when there are no routeCells, unless
						// lastFrame is nonzero
						if (result != 1 && (routeCells != null || lastFrame != 0)) {
							direction = (byte) GameCanvas.directionFromReference(GameCanvas.subtract(
									new int[]{next[0], next[1]}, new int[]{posX, posY}));
							if (kind == 18) {
								continueFacingAnimation(5, -1);
							} else if (kind == 22) {
								continueFacingAnimation(5, -1);
							}
							moveTo(next[0], next[1]);
							break;
						}
						// a finished state 12 route falls back to state 11, a state 13 route to
						// state 1
						if (state == 12) {
							setDinosaurState(11);
						} else {
							setDinosaurState(1);
						}
						stopMoving();
						break;
					}
					case 16: {
						if (!isCellBlocked()) {
							setDinosaurState(11);
							break;
						}
						if (params[19] == 0) {
							retarget();
						} else if (params[19] == 1) {
							refreshTarget();
						}
						if (kind == 18) {
							continueFacingAnimation(5, -1);
							break;
						}
						if (kind == 22) {
							continueFacingAnimation(5, -1);
						}
						break;
					}
					case 17: {
						// regenTimer adds frameDelta each update, so the 5000 wait is in
						// frameDelta units, not a fixed number of updates
						regenTimer += GameUtils.frameDelta;
						if (regenTimer > 5000) {
							setDinosaurState(18);
							regenTimer = 0;
						}
						break;
					}
					case 18: {
						if (isAnimDone()) {
							setDinosaurState(1);
						}
						break;
					}
					case 19: {
						if (regenerating) {
							Entity watched;
							if ((watched = GameCanvas.cameraActor) == null) {
								watched = GameCanvas.playerActor;
							}
							// cameraActor is watched when set, otherwise the player; it must be
							// within 12288, no lower in depth than this unit, and in view
							if (watched == null ? false
									: isWithinDistance(watched.posX, watched.posY, 12288) && drawOrder <= watched.drawOrder
									? GameCanvas.isPathClear((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
									(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)),
									(watched.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(watched.posX)),
									(watched.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(watched.posY)), 17) : false) {
								setDinosaurState(18);
								regenTimer = 0;
								regenerating = false;
							}
						}
						setAlert(2);
						break;
					}
					case 20: {
						if (isAnimDone()) {
							setDinosaurState(11);
						}
						break;
					}
					case 21: {
						if (isAnimDone()) {
							setDinosaurState(17);
						}
						break;
					}
					case 23: {
						if (!canFlee()) {
							remove();
							break;
						}
						direction = 6;
						params[18] = 0;
						params[17] = -1;
						continueFacingAnimation(5, -1);
						// params[17] and [18] were just set to -1 and 0, so the heading here is
						// always angleOf(-1, 0)
						int heading = GameUtils.angleOf(params[17], params[18]);
						moveTo(posX + GameCanvas.projectX(fleeSpeed, heading),
								posY + GameCanvas.projectY(fleeSpeed, heading));
						break;
					}
					default:
						break;
					}
					if (testFlag(131072)) {
						applyFriction();
					}
				}
			}
			// the cell marked before the state update is cleared unless the unit ends in state 7
			// or 17. the index is row * Sprite.getLayerWidth(2) + column, each taken as the signed
			// toPixels of the current coordinate divided by 12
			if (state != 7 && state != 17) {
				GameCanvas.setCollisionBit(GameCanvas.saveData,
						(posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12 * Sprite.getLayerWidth(2)
						+ (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12, 0);
			}
			return;
		}
		default:
			break;
		}
	}


	// Each decimal digit of params[3] turns on one behaviour flag.
	private void applyFlagDigits() {
		// Only digits 1 to 5 count, so flag 4 is never set here. Zero or a negative params[3] sets
		// nothing. For example, 531 sets flags 32, 8 and 1.
		for (int digits = params[3]; digits > 0; digits /= 10) {
			if (digits % 10 == 1) {
				addFlag(1);
			} else if (digits % 10 == 2) {
				addFlag(2);
			} else if (digits % 10 == 3) {
				addFlag(8);
			} else if (digits % 10 == 4) {
				addFlag(16);
			} else if (digits % 10 == 5) {
				addFlag(32);
			}
		}
	}

	private final boolean hasFlag(int flag) {
		if ((behaviourFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	private void addFlag(int flag) {
		behaviourFlags |= flag;
	}

	private void drawSelection() {
		if (sprite != null && follower != null && follower.alive) {
			int[] box;
			// Anchors at the horizontal middle and top edge of the unit's box. The sprite is then
			// drawn 12 to the right of that point.
			Entity.toScreen(((box = getBounds())[0] + box[2]) / 2, box[1]);
			sprite.moveTo(Entity.screenPos[0] + 12, Entity.screenPos[1]);
			sprite.setPlaybackScale(GameUtils.frameScale);
			sprite.draw();
			sprite.update(Constants.frameInterval); // the marker plays at the frame-time scale set above (nothing else advances it)
		}
	}

	private void updateVelocity(final int x, final int y, final int[] point, final int scale) {
		int[] delta;
		GameCanvas.normalize(delta = GameCanvas.subtract(point,
				new int[] { x, y }));
		int step;
		GameCanvas.scale(step = scale * Spacing.margin
				* GameUtils.frameScale >> 10, delta);
		velX = delta[0];
		velY = delta[1];
	}

	private void applyFriction() {
		// Multiplying before dividing keeps small speeds alive. A speed of 3 becomes 9/4 = 2,
		// while 3/4*3 would give 0.
		velX *= 3;
		velX /= 4;
		velY *= 3;
		velY /= 4;
		// Once both axes are under 4, the speed is rescaled rather than left to decay to zero.
		if (Math.abs(velX) < 4 && Math.abs(velY) < 4) {
			clearFlag(131072);
		}
		// The destination is turned into a signed cell index before testing, so a move into a
		// blocked cell is dropped. The velocity has already decayed either way.
		if (Unit.testCell(
				(super.posX + velX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posX + velX))
						/ 12,
				(super.posY + velY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posY + velY))
						/ 12)) {
			setX(super.posX + velX);
			setY(super.posY + velY);
		}
	}

	// An unalerted unit only notices a target at short range.
	private boolean isUnalerted() {
		return alertTimer <= 0;
	}

	// This unit's position (fixed) and, third, the reach of a dinosaur's bite: the distance from
	// which it starts one (approxLength <= 6144). GameUtils.withinReach tests a hit against it.
	private int[] biteReach() {
		return new int[] {super.posX, super.posY, 6144};
	}

	// The same for a soldier's melee, started from canCapture(6758).
	private int[] meleeReach() {
		return new int[] {super.posX, super.posY, 6758};
	}

	// States 12 and 13 follow a route to the goal buffered in routeProgress[5], [6].
	private boolean hasDestination() {
		return super.state == 12 || super.state == 13;
	}

	// A fleeing unit keeps running while it is still on or near the screen.
	private boolean canFlee() {
		return isOnScreen(this, 24, 24);
	}

	private boolean hasForcedTarget() {
		if (params[13] > 0) {
			return true;
		}
		return false;
	}

	private boolean findAttackTarget() {
		foundTarget = null;
		// In server mode this never picks a target, and foundTarget is left null.
		if (GameCanvas.cheatInvisible) {
			return false;
		}
		int range = 204800;
		// The base range is 204800, or 65536 for a grounded unit in state 1, 3, 6 or 19.
		if (isUnalerted()) {
			if (super.state == 1 || super.state == 3 || super.state == 6 || super.state == 19) {
				range = 65536;
			}
		}
		Unit candidate = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor;
		// A positive params[13] is an entity id that replaces the player or camera actor as the
		// candidate.
		if (hasForcedTarget()) {
			candidate = (Unit) Entity.findById(params[13]);
		}
		if (Unit.isSupportKind(super.kind) && candidate != null && candidate.hp > 0) {
			int distance = GameCanvas.approxLength(candidate.posX - super.posX,
					candidate.posY - super.posY);
			switch (super.kind) {
			case 6:
				if (distance < range && tryLockTarget(candidate)) {
					foundTarget = candidate;
				}
				break;
			case 18:
			case 22:
				// Kinds 18 and 22 attack in three cases: within range while in state 11, within a
				// fifth of the range unless in state 6, or whenever params[12] is 1 unless in state
				// 6.
				if (distance < range && super.state == 11
						|| distance < range / 5 && super.state != 6
						|| params[12] == 1 && super.state != 6) {
					foundTarget = candidate;
				}
				break;
			}
			if (foundTarget != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean tryLockTarget(Unit candidate) {
		if (GameCanvas.cheatInvisible) {
			return false;
		}
		if (candidate == null) {
			return false;
		}
		int inRange;
		int[] targetPos = { candidate.posX, candidate.posY };
		// For example, params[11] = 10 gives 40960, and 81920 once hp is below maxHp.
		int range = params[11] << 12;
		if (super.hp < maxHp) {
			range <<= 1;
		}
		// While alertTimer is above 50 in state 2 or 14, the facing check below is skipped.
		int alerted = alertTimer > 50 && (super.state == 2 || super.state == 14) ? 1 : 0;
		if (GameCanvas.isWithinDistance(super.posX, super.posY, targetPos[0],
				targetPos[1], range)) {
			if (alerted != 0) {
				inRange = 1;
			} else {
				int dir = GameCanvas.directionTo(targetPos[0],
						targetPos[1], super.posX, super.posY);
				// The target must lie in the facing direction or one step either side of it among
				// 8 directions. Adding 7 mod 8 is one step back.
				int dirRight = (super.direction + 1) % 8;
				int dirLeft = (super.direction + 7) % 8;
				if (dir == super.direction || dir == dirRight
						|| dir == dirLeft) {
					inRange = 1;
				} else {
					inRange = 0;
				}
			}
		} else {
			inRange = 0;
		}
		if (inRange == 0) {
			attackTarget = null;
			return false;
		} else if (!GameCanvas
				.traceLineTo(GameUtils.toPixels(super.posX),
						GameUtils.toPixels(super.posY),
						GameUtils.toPixels(targetPos[0]),
						GameUtils.toPixels(targetPos[1]), null)) {
			attackTarget = null;
			return false;
		} else if (isTargetAhead(candidate) && alertTimer == 0) {
			attackTarget = null;
			return false;
		}
		if (!selected) {
			selected = true;
		}
		// Any failed check clears attackTarget, and success re-arms alertTimer to 100, so calling this
		// has side effects.
		attackTarget = candidate;
		alertTimer = 100;
		return true;
	}

	private void applyFrameCode(final int frame) {
		if (frame < 0) {
			return;
		} else {
			byte code;
			if ((code = frameCodes[frame]) < 0) {
				return;
			}
		}
		// Each code packs a direction and an action: code % 8 is the direction and code / 8 the
		// action. For example, 17 means direction 1, action 2. Negative codes mean "no code".
		// Frame must be below 4.
		super.direction = frameCodes[frame] % 8;
		final int action = frameCodes[frame] / 8;
		// In state 2 the direction still changes, but the state and castPhase stay as they are.
		if (super.state == 2) {
			return;
		}
		switch (action) {
		default:
			this.setSoldierState(1);
			break;
		case 1:
			this.setSoldierState(1);
			break;
		case 2:
			this.setSoldierState(2);
			break;
		case 6:
			this.setSoldierState(6);
			break;
		}
		castPhase = frameDelays[frame];
	}

	private boolean shouldAttack(Unit other) {
		boolean result;
		// tryLockTarget runs first and updates attackTarget and alertTimer even when the result later
		// turns false.
		if (result = other != null && tryLockTarget(other)
				&& !isSameKindGroup(other.kind)) {
			switch (super.kind) {
			case 6:
				if (!Entity.checkTile(this, 0, 0)) {
					return false;
				} else if (canCapture(6758)) {
					result = true;
				} else if (prevPath != null) {
					if (hasFlag(8)) {
						result = GameCanvas.hasElapsed(busyTimer, 60);
					}
				} else if (pathBuffer != null) {
					if (pathBuffer[4] == 1 || GameCanvas.approxLength(
							super.posX - other.posX, super.posY - other.posY) > getStatFor(
									pathBuffer, 5)) {
						result = false;
					}
					// In special mode the distance and pathBuffer[4] checks are overridden.
					if (GameCanvas.isSpecialMode()) {
						result = true;
					}
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	private boolean isFrozen() {
		if (hasFlag(32)) {
			return true;
		}
		return false;
	}

	private boolean isTargetAhead(final Unit other) {
		// The camera actor of kind 23 is never treated as ahead.
		if (other.kind == 23 && other == GameCanvas.cameraActor) {
			return false;
		} else if (other.params[4] != 0) {
			// params[18] is a direction (0, 2, 4 or 6) of the guarded side. Any other value counts
			// as not ahead.
			switch (other.params[18]) {
			case 0:
				if (other.posY > super.posY) {
					return true;
				}
				break;
			case 2:
				if (other.posX < super.posX) {
					return true;
				}
				break;
			case 4:
				if (other.posY < super.posY) {
					return true;
				}
				break;
			case 6:
				if (other.posX > super.posX) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void setSoldierState(final int state) {
		boolean ok = true;
		// The old state is recorded before any change; case 5 relies on it.
		previousState = super.state;
		// Only states 2, 5, 10 and 14 keep guardTarget.
		if (state != 2 && state != 10 && state != 5 && state != 14) {
			guardTarget = null;
		}
		switch (state) {
		case 1:
			if (super.kind == 6) {
				this.playFacingAnimation(0, -1, false);
			}
			break;
		case 2:
			this.frameStep = GameCanvas.frameCount;
			this.busyTimer = GameCanvas.frameCount;
			if (!isIdleUnit(this.target)) {
				this.ownerId = 4;
				this.stateStartFrame = GameCanvas.frameCount;
				if (super.kind == 6) {
					this.playFacingAnimation(30, -1, false);
					break;
				}
				break;
			} else {
				super.direction = (byte) GameCanvas.directionTo(this.target.posX, this.target.posY, super.posX, super.posY);
				if (super.kind == 6) {
					this.ownerId = 0;
					this.frameStep = GameCanvas.frameCount;
				}
				this.lastAction = -1;
				break;
			}
		case 3:
			this.playFacingAnimation(114, -1, false);
			break;
		case 4:
			Entity.screenPos[0] = target.posX;
			Entity.screenPos[1] = target.posY;
			// If no path is found, state 10 is set directly. ok is false, so the end of the method
			// neither overwrites it nor resets ownerId.
			if (ok = tryPathTo(Entity.screenPos)) {
				this.playFacingAnimation(25, -1, false);
			} else {
				super.state = 10;
			}
			break;
		case 5:
			if (actionCode == 1) {
				// Entering state 5 starts at 124. Staying in it cycles 124 -> 129 -> 134 -> 124.
				if (previousState != 5) {
					this.knockBack(1792);
					this.playFacingAnimation(124, 1, false);
				} else if (this.isAnimationInRange(124, 5)) {
					this.knockBack(1792);
					this.playFacingAnimation(129, 1, false);
				} else if (this.isAnimationInRange(129, 5)) {
					this.knockBack(1792);
					this.playFacingAnimation(134, 1, false);
				} else if (this.isAnimationInRange(134, 5)) {
					this.knockBack(1792);
					this.playFacingAnimation(124, 1, false);
				}
			} else {
				this.playFacingAnimation(76, 1, false);
			}
			break;
		case 6:
			super.hp = maxHp;
			this.playFacingAnimation(86, -1, false);
			break;
		case 7:
			GameCanvas.clearCount++;
			GameCanvas.playSound(14);
			this.setEnabled(follower, false);
			// This looks for another living airborne entity that shares params[6]. The fade only
			// starts when none is left and the player is alive.
			final int groupId = params[6];
			int index = 0;
			int noneLeft;
			while (true) {
				if (index >= Entity.count) {
					noneLeft = 1;
					break;
				}
				Entity entity;
				if ((entity = Entity.entities[Entity.order[index]]) != null && isSupportKind(entity.kind) && this != entity && entity.params[6] == groupId && entity.hp > 0) {
					noneLeft = 0;
					break;
				}
				index++;
			}
			if (noneLeft != 0 && GameCanvas.playerActor.hp > 0) {
				GameCanvas.showNotice(params[6]);
			}
			break;
		case 10:
			this.playFacingAnimation(0, -1, false);
			break;
		case 11:
			this.playFacingAnimation(0, -1, false);
			this.stateStartFrame = GameCanvas.frameCount;
			break;
		case 12:
		case 13:
			if (tryPathTo(goalPoint)) {
				this.playFacingAnimation(25, 1, false);
			} else {
				ok = false;
			}
			break;
		case 14:
			if (tempPath == null ? false : tempPath[0] != super.posX || tempPath[1] != super.posY) {
				this.setSoldierState(15);
				break;
			}
			super.state = 14;
			if (isIdleUnit(this.target)) {
				super.direction = (byte) GameCanvas.directionTo(this.target.posX, this.target.posY, super.posX, super.posY);
			}
			this.continueFacingAnimation(47, 1);
			this.guardTarget = supportTarget;
			this.guardTimer = 0;
			break;
		case 15:
			if (tryPathTo(tempPath)) {
				this.playFacingFrame(51, -1);
				break;
			}
			ok = false;
			break;
		case 17:
			super.hp = maxHp;
			this.regenTimer = 0;
			params[7] = 0;
			break;
		case 19:
			super.hp = maxHp;
			this.regenTimer = 0;
			params[7] = 0;
			break;
		case 22:
			this.playFacingAnimation(160, 1, false);
			break;
		default:
			break;
		}
		// ok is false only when a path request fails, and the state is then left unchanged.
		if (ok) {
			super.state = state;
			this.ownerId = 0;
		}
		// Leaving for any state other than 6 disables the leader while its animation is in state
		// 2.
		if (state != 6 && isEnabled(follower) && sprite != null && sprite.getAnimation() == 2) {
			this.setEnabled(follower, false);
		}
	}

	/*
	 * A* search on the cell grid, limited to a 30x30 window around the start
	 * cell. Search result: 1 = path found, 2 = no path, 3 = already in the
	 * goal cell.
	 */
	public final boolean tryPathTo(final int[] target) {
		if (hidden) {
			return false;
		} else if (!debugDraw) {
			return false;
		} else if (target == null) {
			return false;
		} else if (lastFrame > 0
				&& !GameCanvas.hasElapsed(lastFrame, 100)) {
			return false;
		} else if (super.kind != 18 && super.kind != 22 && super.kind != 6
				|| params[8] <= 0 || params[8] >= 9000) {
			final int[] startPos = { super.posX, super.posY };
			final int[] goalPos = target;
			final int startTileX = GameUtils.toPixels(startPos[0]);
			final int startTileY = GameUtils.toPixels(startPos[1]);
			final int goalTileX = GameUtils.toPixels(goalPos[0]);
			final int goalTileY = GameUtils.toPixels(goalPos[1]);
			int result;
			short count = 0;
			final short startCellX = (short) (startTileX / Unit.cellWidth);
			final short startCellY = (short) (startTileY / Unit.cellHeight);
			final int goalCellX = goalTileX / Unit.cellWidth;
			final int goalCellY = goalTileY / Unit.cellHeight;
			// Result 3 (already in the goal cell) does no search.
			search: if (startCellX == goalCellX && startCellY == goalCellY) {
				result = 3;
			} else if (startCellX < 0 || startCellY < 0
					|| startCellX > Sprite.getLayerWidth(1) * 12
					|| startCellY > Sprite.getLayerHeight(1) * 12) {
				result = 2;
			} else if (!Unit.testCell(startCellX, startCellY)) {
				result = 2;
			} else if (!Unit.testCell(goalCellX, goalCellY)) {
				result = 2;
			} else {
				int startTile, goalTile;
				// Start and goal must share a tile code on layer 2. Otherwise there is no path,
				// and no search is run.
				if (GameCanvas.toTileCode(startTile = Sprite.getTileId(2,
						startCellX, startCellY)) != GameCanvas.toTileCode(goalTile = Sprite.getTileId(2,
								goalCellX, goalCellY))) {
					result = 2;
				} else {
					// Stamps mark cells as open (openStamp) or closed (closedStamp) without
					// clearing the table. Both advance by 2 per search. The reset at 125 keeps
					// them in signed-byte range after the (byte) casts.
					if (Unit.closedStamp >= 125) {
						Unit.clearMarks();
					} else {
						Unit.openStamp = (Unit.closedStamp += 2) - 1;
					}
					// The window spans 15 cells on each side of the start, so 30x30 cells.
					final int originCellX = startCellX - 15;
					final int originCellY = startCellY - 15;
					Unit.windowX = originCellX;
					Unit.windowY = originCellY;
					// A goal outside the window fails at once.
					if (goalCellX < Unit.windowX || goalCellX >= Unit.windowX
							+ 30 || goalCellY < Unit.windowY
							|| goalCellY >= Unit.windowY + 30) {
						result = 2;
					} else {
						Unit.putShort(startCellX, startCellY, (short) 0,
								Unit.searchBuffer, Unit.costBase);
						int openCount = 1;
						// openHeap is a 1-based binary heap of node ids ordered by nodeScore.
						// nodeCellX and nodeCellY hold each id's x and y.
						Unit.openHeap[1] = 1;
						Unit.nodeCellX[1] = startCellX;
						Unit.nodeCellY[1] = startCellY;
						int outcome;
						while (true) {
							if (openCount == 0) {
								outcome = 2;
								break;
							}
							// The heap root is the cheapest open node, and it is closed before its
							// neighbours are examined.
							final short curX = Unit.nodeCellX[Unit.openHeap[1]];
							final short curY = Unit.nodeCellY[Unit.openHeap[1]];
							Unit.putByte(curX, curY,
									(byte) Unit.closedStamp, Unit.searchBuffer,
									Unit.stampBase);
							// Remove the best node: move the last heap entry to the top and sift it down.
							final short[] gs = Unit.openHeap;
							final short[] scores = Unit.nodeScore;
							final short[] heap = gs;
							int heapSize = openCount;
							heapSize--;
							heap[1] = heap[heapSize + 1];
							int k = 1;
							while (true) {
								final int j = k;
								if (j * 2 + 1 <= heapSize) {
									if (scores[heap[j]] >= scores[heap[j * 2]]) {
										k = j * 2;
									}
									if (scores[heap[k]] >= scores[heap[j * 2 + 1]]) {
										k = j * 2 + 1;
									}
								} else if (j * 2 <= heapSize
										&& scores[heap[j]] >= scores[heap[j * 2]]) {
									k = j * 2;
								}
								if (j == k) {
									break;
								}
								final short swap = heap[j];
								heap[j] = heap[k];
								heap[k] = swap;
							}
							openCount = heapSize;
							for (int ny = curY - 1; ny <= curY + 1; ++ny) {
								for (int nx = curX - 1; nx <= curX + 1; ++nx) {
									// This skips cells just outside the window, negative indices,
									// searchStartY/searchGoalX, closed cells and blocked cells.
									if (nx != Unit.windowX - 1
											&& ny != Unit.windowY - 1
											&& nx != Unit.windowX + 30
											&& ny != Unit.windowY + 30
											&& nx != -1
											&& ny != -1
											&& nx != Unit.searchStartY
											&& ny != Unit.searchGoalX
											&& Unit.getByte(nx, ny,
													Unit.searchBuffer,
													Unit.stampBase) != Unit.closedStamp
											&& Unit.testCell(nx, ny)) {
										final short baseY = curY;
										final short baseX = curX;
										final int ty = ny;
										final int tx = nx;
										boolean passable = true;
										// A diagonal step needs both orthogonal neighbours
										// passable, so paths never cut corners.
										if (tx == baseX - 1) {
											if (ty == baseY - 1) {
												if (!Unit.testCell(baseX - 1,
														baseY)
														|| !Unit.testCell(baseX,
																baseY - 1)) {
													passable = false;
												}
											} else if (ty == baseY + 1
													&& (!Unit.testCell(baseX,
															baseY + 1)
															|| !Unit.testCell(
																	baseX - 1,
																	baseY))) {
												passable = false;
											}
										} else if (tx == baseX + 1) {
											if (ty == baseY - 1) {
												if (!Unit.testCell(baseX,
														baseY - 1)
														|| !Unit.testCell(
																baseX + 1,
																baseY)) {
													passable = false;
												}
											} else if (ty == baseY + 1
													&& (!Unit
															.testCell(baseX + 1,
																	baseY)
															|| !Unit
																	.testCell(baseX,
																			baseY + 1))) {
												passable = false;
											}
										}
										if (passable) {
											boolean isNew = false;
											if (Unit.getByte(nx, ny,
													Unit.searchBuffer,
													Unit.stampBase) != Unit.openStamp) {
												isNew = true;
											}
											if (isNew) {
												// Node ids run from 1 to 201. The 202nd new node
												// ends the search with no path.
												if (++count >= 202) {
													result = 2;
													break search;
												}
												Unit.openHeap[openCount
														+ 1] = count;
												Unit.nodeCellX[count] = (short) nx;
												Unit.nodeCellY[count] = (short) ny;
												Unit.putShort(
														nx,
														ny,
														Unit.stepCost(nx, ny,
																curX, curY),
														Unit.searchBuffer,
														Unit.costBase);
												// The estimate is 10 times the Manhattan distance;
												// for example, 3 across and 4 down gives 70.
												Unit.nodeEstimate[Unit.openHeap[openCount
														+ 1]] = (short) (10 * (Math
																.abs(nx - goalCellX) + Math
																		.abs(ny - goalCellY)));
												Unit.nodeScore[Unit.openHeap[openCount
														+ 1]] = (short) (Unit
																.getShort(
																		nx,
																		ny,
																		Unit.searchBuffer,
																		Unit.costBase) + Unit.nodeEstimate[Unit.openHeap[openCount
																					+ 1]]);
												// The parent x is stored at offset 0 and the parent
												// y at parentYBase. These are read back when walking the
												// path.
												Unit.putShort(nx, ny, curX,
														Unit.searchBuffer, 0);
												Unit.putShort(nx, ny, curY,
														Unit.searchBuffer,
														Unit.parentYBase);
												siftUp(openCount + 1,
														openHeap, nodeScore);
												++openCount;
												Unit.putByte(nx, ny,
														(byte) Unit.openStamp,
														Unit.searchBuffer,
														Unit.stampBase);
											} else {
												// A cheaper cost only lowers an open node's key, so
												// sifting it up alone restores heap order.
												final short newCost = Unit
														.stepCost(nx, ny, curX,
																curY);
												boolean better = false;
												if (newCost < Unit.getShort(nx,
														ny, Unit.searchBuffer,
														Unit.costBase)) {
													better = true;
												}
												if (better) {
													Unit.putShort(nx, ny, curX,
															Unit.searchBuffer, 0);
													Unit.putShort(nx, ny, curY,
															Unit.searchBuffer,
															Unit.parentYBase);
													Unit.putShort(nx, ny, newCost,
															Unit.searchBuffer,
															Unit.costBase);
													for (int idx = 1; idx <= openCount; ++idx) {
														if (Unit.nodeCellX[Unit.openHeap[idx]] == nx
																&& Unit.nodeCellY[Unit.openHeap[idx]] == ny) {
															Unit.nodeScore[Unit.openHeap[idx]] = (short) (Unit
																	.getShort(
																			nx,
																			ny,
																			Unit.searchBuffer,
																			Unit.costBase) + Unit.nodeEstimate[Unit.openHeap[idx]]);
															siftUp(
																	idx,
																	openHeap,
																	nodeScore);
															break;
														}
													}
												}
											}
										}
									}
								}
							}
							// The search stops as soon as the goal is opened, before it is popped.
							if (Unit.getByte(goalCellX, goalCellY,
									Unit.searchBuffer,
									Unit.stampBase) == Unit.openStamp) {
								outcome = 1;
								break;
							}
						}
						if (outcome == 1) {
							// Walk back from the goal to the start, first to count the steps, then to fill the path.
							short stepX = (short) goalCellX;
							short stepY = (short) goalCellY;
							int steps = 0;
							do {
								final short parentX = Unit.getShort(stepX, stepY,
										Unit.searchBuffer, 0);
								stepY = Unit.getShort(stepX, stepY, Unit.searchBuffer,
										Unit.parentYBase);
								stepX = parentX;
								++steps;
							} while (stepX != startCellX || stepY != startCellY);
							// The path holds x,y cell pairs from the first step after the start up
							// to the goal. For example, two steps give 4 ints.
							final int[] path = new int[steps << 1];
							short pathX = (short) goalCellX;
							short pathY = (short) goalCellY;
							int pos = steps << 1;
							short parentX;
							do {
								pos -= 2;
								path[pos] = pathX;
								path[pos + 1] = pathY;
								parentX = Unit.getShort(pathX, pathY,
										Unit.searchBuffer, 0);
								pathY = Unit.getShort(pathX, pathY, Unit.searchBuffer,
										Unit.parentYBase);
								pathX = parentX;
							} while (parentX != startCellX || pathY != startCellY);
							Unit.foundPath = path;
						}
						result = outcome;
					}
				}
			}
			// Only result 2 starts the retry cooldown.
			if (result != 1 && result != 3) {
				if (result == 2) {
					this.lastFrame = GameCanvas.frameCount;
				}
				return false;
			}
			if (result == 1) {
				this.lastFrame = -1;
			} else if (result == 3) {
				this.lastFrame = 0;
			}
			final int[] oldPath = Unit.foundPath;
			Unit.foundPath = null;
			// foundPath is cleared after every hand-over, so after result 3 routeCells becomes null.
			this.routeCells = oldPath;
			final int[] ownBuffer = this.routeProgress;
			final int[] startCopy = { super.posX, super.posY };
			int[] bufferOut = ownBuffer;
			// The 7-int buffer is allocated once per unit and reused.
			if (ownBuffer == null) {
				final int[] fresh = new int[7];
				bufferOut = fresh;
			}
			// Layout: [0] = -1, [1] and [2] = 0, then the start x,y and the goal x,y.
			bufferOut[0] = -1;
			bufferOut[1] = 0;
			bufferOut[2] = 0;
			bufferOut[3] = startCopy[0];
			bufferOut[4] = startCopy[1];
			bufferOut[5] = target[0];
			bufferOut[6] = target[1];
			this.routeProgress = bufferOut;
			return true;
		} else {
			return false;
		}
	}

	private boolean canFollow() {
		if (hasFlag(4) && isFollowValid()) {
			return true;
		}
		return false;
	}

	private boolean isFollowValid() {
		if (supportTarget == null) {
			return false;
		} else if (supportTarget.hp <= 0) {
			// A dead carrier is dropped, along with guardTarget if it points to the same unit.
			if (guardTarget == supportTarget) {
				guardTarget = null;
			}
			supportTarget = null;
			return false;
		}
		return true;
	}


/** Picks a free tile beside the given entity and stores its position in tempPath. */
private void updateFallbackPath(Unit anchor, boolean keepWhenBetween) {
	if (this.tempPath == null)
		this.tempPath = new int[2];
	if (anchor.kind == 9) {
		// Each coordinate is converted by magnitude with its sign put back, then divided by the
		// 12-pixel tile size to give a tile index, so pixel 30 gives tile 2 and pixel -30 gives
		// tile -2.
		int[] tile = new int[] {((anchor.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(anchor.posX))/12, ((anchor.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(anchor.posY))/12};
		// If the tile cannot be passed, tempPath keeps its previous value.
		if (testCell(tile[0], tile[1]))
			this.tempPath = new int[] {anchor.posX, anchor.posY};
		return;
	}
	Entity player = GameCanvas.playerActor;
	int[] path = this.tempPath;
	int[] box = anchor.bounds;
	int centerX = (box[0]+box[2]) >> 1;
	int centerY = (box[1]+box[3]) >> 1;
	int stepX = 0;
	int stepY = 0;
	int tileX = ((centerX<0)?-1:1)*GameUtils.toPixels(Math.abs(centerX))/12;
	int tileY = ((centerY<0)?-1:1)*GameUtils.toPixels(Math.abs(centerY))/12;
	int freeStep = 0;
	// set when the player and this unit are on opposite sides of the entity
	int between = 0;
	// params[3] picks the axis: 0 searches along x, 1 along y, and any other value leaves both
	// steps at 0, so the result is the entity's own center tile.
	switch (anchor.params[3]) {
		case 0:
			// A negative product means the player and this unit are on opposite sides of the
			// center; a zero offset counts as the same side.
			between = (player.posX-centerX)*(this.posX-centerX)<0?1:0;
			if (between == 0)
				stepX = centerX-this.posX==0?0:(centerX-this.posX<0?-1:1);
			else if (!keepWhenBetween)
				stepX = this.posX-centerX==0?0:(this.posX-centerX<0?-1:1);
			break;
		case 1:
			between = (player.posY-centerY)*(this.posY-centerY)<0?1:0;
			if (between == 0)
				stepY = centerY-this.posY==0?0:(centerY-this.posY<0?-1:1);
			else if (!keepWhenBetween)
				stepY = this.posY-centerY==0?0:(this.posY-centerY<0?-1:1);
			break;
	}
	if (!(keepWhenBetween && between != 0) && path != null) {
		// Tries at most three tiles; if none is passable, freeStep stays 0 and the point falls on
		// the center tile.
		for (int step=1; step<4; ++step) {
			tileX += stepX;
			tileY += stepY;
			if (isPassableTile(GameCanvas.getTile(tileX, tileY))) {
				freeStep = step;
				break;
			}
		}
		int shiftX = stepX*freeStep*12;
		int shiftY = stepY*freeStep*12;
		// Integer division by 12, times 12, plus 6 snaps to the middle of a tile: pixel 40 gives
		// 36 + 6 = 42.
		int snapped = (((centerX<0)?-1:1)*GameUtils.toPixels(Math.abs(centerX))+shiftX)/12*12+6;
		// Converts the snapped pixel value back to position units, keeping the sign.
		path[0] = (((snapped<0)?-1:1)*GameUtils.toFixed(Math.abs(snapped)));
		snapped = (((centerY<0)?-1:1)*GameUtils.toPixels(Math.abs(centerY))+shiftY)/12*12+6;
		path[1] = (((snapped<0)?-1:1)*GameUtils.toFixed(Math.abs(snapped)));
	}
}

/** Moves this unit to the entity with the given id, if it exists. */
private void jumpToEntity(int entityId) {
	if (entityId > 0) {
		Unit followed = (Unit)Entity.findById(entityId);
		if (followed != null)
			moveTo(followed.posX, followed.posY);
	}
}

/** Loads the walk frames from routeEntity; a non-positive id resets them to the current direction. */
private void loadStep(int entityId) {
	// A non-positive id leaves one frame holding the current direction with frame 0; the -1
	// entries mark the end of the frames for advanceWalk.
	if (entityId <= 0) {
		for (int i = 0; i < this.frameCodes.length; ++i) {
			this.frameCodes[i] = -1;
			this.frameDelays[i] = -1;
		}
		this.frameCodes[0] = (byte)(0+super.direction);
		this.frameDelays[0] = 0;
		return;
	}
	if (entityId > 0)
		this.routeNodeUnit = (Unit)Entity.findById(entityId);
	if (this.routeNodeUnit == null)
		return;
	this.frameCodes[0] = (byte)this.routeEntity.params[5];
	this.frameDelays[0] = (byte)this.routeEntity.params[6];
	this.frameCodes[1] = (byte)this.routeEntity.params[7];
	this.frameDelays[1] = (byte)this.routeEntity.params[8];
	this.frameCodes[2] = (byte)this.routeEntity.params[9];
	this.frameDelays[2] = (byte)this.routeEntity.params[10];
	this.frameCodes[3] = (byte)this.routeEntity.params[11];
	this.frameDelays[3] = (byte)this.routeEntity.params[12];
	// Restarts timing and walks the new frames from index 0, forward.
	this.animStartFrame = GameCanvas.frameCount;
	this.frameCodeIndex = 0;
	this.frameCodesForward = true;
}

/** Advances the walk frame, or moves on to the next route node when the frames run out. */
private void advanceWalk() {
	char advance = 0;
	// Nothing advances while castPhase is zero or negative.
	if (GameCanvas.hasElapsed(this.animStartFrame, this.castPhase) && this.castPhase > 0) {
		// A second route node means the route has more than one stop, so once the frames run out
		// the unit moves to the next node.
		if (this.routeNodeIds[1] >= 0) {
			if (this.frameCodeIndex < 3 && this.frameCodes[this.frameCodeIndex+1] >= 0) {
				++this.frameCodeIndex;
				advance = 1;
			} else {
				if (this.routeForward) {
					// The bounds test comes first, so routeNodeIds is never read past index 3. The
					// direction flips at either end, so the route is walked back and forth.
					if (this.routeNodeIndex >= 3 || this.routeNodeIds[this.routeNodeIndex+1] < 0) {
						this.routeForward = !this.routeForward;
					}
				} else {
					if (this.routeNodeIndex <= 0 || this.routeNodeIds[this.routeNodeIndex-1] < 0) {
						this.routeForward = !this.routeForward;
					}
				}
				int step = this.routeForward?1:(-1);
				this.routeNodeIndex += step;
				this.loadStep(this.routeNodeIds[this.routeNodeIndex]);
				advance = 2;
			}
		} else {
			// With a single frame, the unit stays on frame 0.
			if (this.frameCodes[1] < 0 && this.frameCodes[0] > 0)
				this.frameCodeIndex = 0;
			else {
				if (this.frameCodesForward) {
					if (this.frameCodeIndex >= 3 || this.frameCodes[this.frameCodeIndex+1] < 0)
						this.frameCodesForward = !this.frameCodesForward;
				} else {
					if (this.frameCodeIndex <= 0 || this.frameCodes[this.frameCodeIndex-1] < 0)
						this.frameCodesForward = !this.frameCodesForward;
				}
				int step = this.frameCodesForward?1:(-1);
				this.frameCodeIndex += step;
			}
			advance = 1;
		}
	}
	// 1 shows the new frame; 2 turns to face the new route node and enters state 3.
	if (advance == 1)
		applyFrameCode(this.frameCodeIndex);
	else if (advance == 2) {
		super.direction = (byte)GameCanvas.directionBetween(positionOf(this.routeNodeIds[this.routeNodeIndex]), new int[] {super.posX,super.posY});
		setSoldierState(3);
	}
}

/** Returns the position of the entity with the given id, or this unit's own position if there is none. */
private int[] positionOf(int entityId) {
	int[] pos = GameCanvas.newVector();
	Entity found = null;
	// Ids of zero or less are never looked up.
	if (entityId > 0)
		found = (Unit)Entity.findById(entityId);
	if (found != null) {
		pos[0] = found.posX;
		pos[1] = found.posY;
	} else {
		pos[0] = super.posX;
		pos[1] = super.posY;
	}
	return pos;
}

/** Shows the alert marker with the given animation; a negative value hides it. */
private void setAlert(int animation) {
	if (animation < 0) {
		if (this.follower != null) {
			setEnabled(this.follower, false);
			this.follower = null;
			this.sprite = null;
		}
		return;
	}
	if (this.sprite == null) {
		// The marker entity is created once, hidden, and reused on later calls.
		this.follower = (Unit)Entity.create(new int[] {-9, 0, 0, 0, 0});
		this.follower.alive=false;
		this.sprite = new Sprite(GameCanvas.sprites[4], this.posX, this.posY);
	}
	// If the marker is already enabled, its animation is not restarted.
	if (isEnabled(this.follower))
		return;
	setEnabled(this.follower, true);
	this.sprite.setAnimation(animation, animation==2?-1:1,true);
}

/** Checks whether the alert marker is visible and shows the given animation. */
private boolean isAlertFinished(int animation) {
	// False whenever the marker was never created or is hidden.
	if (this.follower == null || this.sprite == null || !this.follower.alive)
		return false;
	if (this.sprite.getAnimation() == animation && this.sprite.isFinished())
		return true;
	return false;
}

/** Returns true if this unit's type equals the given one; types 6, 18 and 22
 *  also match 18 and 22. */
private boolean isSameKindGroup(int otherKind) {
	boolean same = this.kind == otherKind;
	if (!same) {
		switch (this.kind) {
			case 6:
			case 18:
			case 22:
				return otherKind == 18 || otherKind == 22;
		}
	}
	return same;
}

/** Checks that the attack target is in range, not above this unit and reachable in a straight line. */
private boolean canCapture(int op) {
	if (!isIdleUnit(this.target))
		return false;
	Unit prey = this.target;
	int maxRange = 6758;
	if (prey == null)
		return false;
	// Fails when this unit is higher than the target.
	if (!this.isWithinDistance(prey.posX, prey.posY, maxRange) || this.drawOrder > prey.drawOrder)
		return false;
	return GameCanvas.isPathClear(((this.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posX)), ((this.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posY)), ((prey.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(prey.posX)), ((prey.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(prey.posY)), 17);
}

/** Returns true if the current state is one of the moving states. */
private boolean isMoveMode() {
	if (this.state != 10 && this.state != 4 && this.state != 11
		&& this.state != 1 && this.state != 6 && this.state != 19
		&& !isPathingState())
		return false;
	return true;
}

/** Returns true for states 12, 13 and 15. */
private boolean isPathingState() {
	if (this.state == 12 || this.state == 13 || this.state == 15)
		return true;
	return false;
}

/** Switches this unit to the given state and starts the matching animation. */
private void setDinosaurState(int newState) {
	// Holds the state this call leaves, so case 18 can tell whether it follows state 17.
	this.previousState = super.state;
	switch (newState) {
	case 1:
		if (super.kind == 18) {
			playFacingAnimation(0, -1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(0, -1, false);
		}
		break;
	case 2:
		if (this.lungeMode == 0) {
			this.ownerId = 0;
			if (super.kind == 18) {
				playFacingAnimation(35, 1, false);
			} else if (super.kind == 22) {
				playFacingAnimation(20, 1, false);
				setAlert(0);
			}
		} else if (this.lungeMode == 1 || this.lungeMode == 2) {
			this.ownerId = 1;
			playFacingAnimation(40, 1, false);
		}
		GameUtils.randomInt(0,100);
		this.lastAction = -1;
		break;
	case 3:
		if (super.kind == 18) {
			playFacingAnimation(10, -1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(36, -1, false);
		}
		break;
	case 4:
		this.params[19] = 0;
		if (super.kind == 22)
			setAlert(0);
		break;
	case 5:
		// super.state is still the previous state here, because the new one is assigned after the
		// switch.
		if (this.actionCode == 1 && super.state == 4 && isIdleUnit(this.target)) {
			playFacingAnimation(78, 1, false);
			break;
		}
		playFacingAnimation(60, 1, false);
		break;
	case 6:
		if (super.kind == 18) {
			playFacingAnimation(20, 1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(46, 1, false);
		}
		break;
	case 7: {
		GameCanvas.clearCount++;
		int animation;
		if (super.kind == 22)
			animation = this.actionCode == 10 ? 68 : 10;
		else
			animation = this.actionCode == 10 ? 84 : 65;
		playFacingAnimation(animation, 1, false);
		GameCanvas.playSound(33);
		setEnabled(this.follower, false);
		super.drawOrder = 9;
		break;
	}
	case 11:
		if (super.kind == 18) {
			playFacingAnimation(15, -1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(0, -1, false);
		}
		break;
	case 12:
	case 13:
		// With no path, this returns before state is assigned, so the state and the marker are
		// unchanged, but previousState has already been overwritten.
		if (!this.tryPathTo(this.goalPoint)) {
			return;
		}
		break;
	case 16:
		if (super.kind == 18) {
			playFacingAnimation(5, -1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(5, -1, false);
		}
		break;
	case 17:
		// States 17 and 19 both restore health to maxHp.
		super.hp = this.maxHp;
		this.regenTimer = 0;
		this.params[7] = 0;
		if (super.kind == 18) {
			playFacingAnimation(25, -1, false);
		} else if (super.kind == 22)
			playMirroredAnimation(30, -1);
		break;
	case 18:
		if (this.previousState == 17) {
			if (super.kind == 18) {
				playFacingAnimation(30, 1, false);
			} else if (super.kind == 22) {
				playFacingAnimation(31,1, false);
			}
		} else if (super.kind == 18) {
			playFacingAnimation(30, 1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(52, 1, false);
		}
		break;
	case 19:
		super.hp = this.maxHp;
		this.regenerating = true;
		if (super.kind == 18) {
			playFacingAnimation(25, -1, false);
		} else if (super.kind == 22) {
			playFacingAnimation(51, -1, false);
		}
		break;
	case 20:
		if (super.kind == 18) {
			int animation = 0;
			playFacingAnimation(animation, 1, false);
		} else if (super.kind == 22) {
			int animation = 0;
			playFacingAnimation(animation, 1, false);
		}
		break;
	case 21:
		if (super.kind == 18) {
			int animation = 20;
			playFacingAnimation(animation, 1, false);
		} else if (super.kind == 22) {
			int animation = 25;
			playFacingAnimation(animation, 1, false);
		}
	}
	super.state = newState;
	// Moving to any state but 6 hides the marker if it is showing animation 2.
	if (newState != 6 && isEnabled(this.follower)
			&& this.sprite != null)
		if (this.sprite.getAnimation() == 2)
			setEnabled(this.follower, false);
}

/** Steers toward the attack target, or toward selectionX/selectionY while in state 16. */
private void retarget() {
	if (super.state == 16) {
		aimHeading(selectionX, selectionY, 1);
	} else {
		// Outside state 16, target must be non-null.
		aimHeading(this.target.posX, this.target.posY, 0);
	}
	// params[19] is set only when the direct step fails and the automatic move succeeds.
	if (!this.tryMove())
		if (this.tryAutoMove())
			this.params[19] = 1;
}

/** Like retarget(), but falls back to the previous heading when the new one is blocked. */
private void refreshTarget() {
	// The previous heading is kept so it can be restored if the new heading is blocked.
	int oldHeadingX = this.params[17];
	int oldHeadingY = this.params[18];
	if (super.state == 16) {
		aimHeading(selectionX, selectionY, 1);
	} else {
		aimHeading(this.target.posX, this.target.posY, 0);
	}
	if (this.tryMove())
		this.params[19] = 0;
	else {
		this.params[17] = oldHeadingX;
		this.params[18] = oldHeadingY;
		if (!this.tryMove())
			this.tryAutoMove();
	}
}

/** Stores the heading between the given point and this unit in params[17] and params[18]. */
private void aimHeading(int x, int y, int op) {
	int[] vec;
	vec = null;
	// op must be 0 or 1; op 1 passes the point first, op 0 passes this unit first.
	if (op == 1) {
		vec = GameCanvas.delta(x, y, this.posX, this.posY, false);
	} else if (op == 0) {
		vec = GameCanvas.delta(this.posX, this.posY, x, y, false);
	}
	this.params[17] = vec[0];
	this.params[18] = vec[1];
}

/** Moves one step along the stored heading; if stuck, snaps to a reachable nearby tile. */
private boolean tryMove() {
	boolean moved = false;
	int curX = this.posX;
	int curY = this.posY;
	int heading = GameUtils.angleOf(this.params[17],this.params[18]);
	int speed = this.params[16];
	// Doubling comes before the state 5 cut, which truncates: 10 gives 7, or 14 when fast.
	if (isFast())
		speed <<= 1;
	if (super.state == 5)
		speed = speed*7/10;
	int stepX = GameCanvas.projectX(speed, heading);
	int stepY = GameCanvas.projectY(speed, heading);
	int nextX = curX+stepX;
	int nextY = curY+stepY;
	// Moves only if the tile holding the next position is reachable.
	if (canReach(((nextX<0)?-1:1)*GameUtils.toPixels(Math.abs(nextX))/12, ((nextY<0)?-1:1)*GameUtils.toPixels(Math.abs(nextY))/12)) {
		moveTo(nextX, nextY);
		moved = true;
	} else if (!canReach(((this.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posX))/12, ((this.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posY))/12)) {
		// Middle of the current tile in pixels; dividing by 12 gives the tile index back.
		int testX = ((this.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posX))/12*12+6;
		int testY = ((this.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posY))/12*12+6;
		if (canReach(testX/12, testY/12)) {
			moveTo(((testX<0)?-1:1)*GameUtils.toFixed(Math.abs(testX)), ((testY<0)?-1:1)*GameUtils.toFixed(Math.abs(testY)));
			moved = true;
		} else {
			// The loops stop before endX and endY, so only offsets -12 and 0 are tried: testX 42
			// scans 30 and 42.
			int startX = testX-12;
			int endX = testX+12;
			int startY = testY-12;
			int endY = testY+12;
			for (int loopX = startX; loopX < endX; loopX += 12) {
				for (int loopY = startY; loopY < endY; loopY += 12) {
					if (canReach(loopX/12, loopY/12)) {
						moveTo(((loopX<0)?-1:1)*GameUtils.toFixed(Math.abs(loopX)), ((loopY<0)?-1:1)*GameUtils.toFixed(Math.abs(loopY)));
						moved = true;
						break;
					}
				}
			}
		}
	}
	return moved;
}


    // Sets up the type-specific state from a spawn record and returns the load mask for this type.
    final int applyParams(final int[] record) {
        // Default load mask. Cases that use a slot replace it with 1 << slotIndex or with the
        // result of toLoadMask. Case 27 starts from 0, so a record without entry 13 requests
        // nothing.
        int loadMask = 1;
        // Cleared before the switch so case 21 can OR bit 0x2 into a known value.
        facing = 0;
        // Record indices differ per type. A field a case does not assign keeps the value it held
        // before, including hp, which is copied into maxHp at the end.
        switch (super.kind) {
            case -3: {
                params = new int[7];
                super.drawOrder = 100;
                super.sheetId = 2;
                super.sheetGroup = 1;
                animBase = 1;
                super.facingSign = -1;
                // Integer.MIN_VALUE sets only the sign bit and leaves the other flag bits as they
                // were.
                super.renderFlags |= Integer.MIN_VALUE;
                break;
            }
            case -5: {
                super.drawOrder = 0;
                super.sheetId = 6;
                super.sheetGroup = 1;
                animBase = 2;
                super.facingSign = 1;
                break;
            }
            case -4: {
                super.drawOrder = 20;
                super.sheetId = 6;
                super.sheetGroup = 1;
                animBase = record[5];
                super.facingSign = 1;
                break;
            }
            case -6: {
                super.drawOrder = 11;
                super.sheetId = 10;
                super.sheetGroup = 1;
                animBase = 0;
                super.facingSign = 1;
                // Type -6 builds its sprites here, after the fields above are set, because
                // configureBitmaps reads animBase and renderFlags.
                configureBitmaps();
                break;
            }
            case -9:
            case 25:
            case -2: {
                break;
            }
            case 0: {
                super.drawOrder = 1;
                super.sheetId = 3;
                super.sheetGroup = 0;
                break;
            }
            case 4: {
                final int entryCount;
                // Copies record[4] entries starting at record[5]. The count must be at most 17, and
                // the record must hold that many entries. With a count of 0, params keeps its
                // earlier array.
                if ((entryCount = record[4]) > 0) {
                    params = new int[17];
                    for (int i = 0; i < entryCount; ++i) {
                        this.params[i] = record[i + 5];
                    }
                }
                super.drawOrder = 0;
                super.attrs = params[4];
                super.moveBits = ((super.attrs & 0x1) != 0x0);
                // The magnitude is converted and the sign reapplied, so toFixed only sees
                // non-negative values and -3 becomes -toFixed(3). Entries 2 and 3 are the origin
                // plus the extent from params[2] and params[3].
                rect[0] = ((record[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2]));
                rect[1] = ((record[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3]));
                rect[2] = ((record[2] + this.params[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2] + this.params[2]));
                rect[3] = ((record[3] + this.params[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3] + this.params[3]));
                this.params[12] = -20;
                break;
            }
            case 8: {
                super.sheetId = record[16];
                super.drawOrder = 10 + record[14];
                super.passive = (record[13] <= 0);
                animBase = record[9];
                super.facingSign = -1;
                super.hp = record[7];
                super.moveBits = (record[6] == 1);
                this.params = new int[6];
                params[0] = record[5];
                this.params[3] = record[12];
                this.params[2] = record[11];
                this.params[1] = record[10];
                super.slotIndex = record[15];
                // direction reads params[3], so it must follow the line that fills it.
                super.direction = this.params[3];
                // Requests the bit for this slot, so slotIndex 3 gives mask 8. Java masks int
                // shift counts to five bits, so slotIndex 32 would give bit 0 again.
                loadMask = toLoadMask(0x0 | 1 << super.slotIndex);
                // renderFlags is overwritten with params[0], dropping any bits set earlier for this
                // unit.
                super.renderFlags = this.params[0];
                break;
            }
            case 10: {
                this.params = new int[13];
                // A zero entry becomes -1, so 0 in the record means unset. The record needs at
                // least 18 entries.
                this.params[1] = ((record[6] == 0) ? -1 : record[6]);
                this.params[2] = ((record[7] == 0) ? -1 : record[7]);
                this.params[3] = ((record[8] == 0) ? -1 : record[8]);
                this.params[4] = ((record[9] == 0) ? -1 : record[9]);
                this.params[5] = ((record[10] == 0) ? -1 : record[10]);
                this.params[6] = ((record[11] == 0) ? -1 : record[11]);
                this.params[7] = ((record[12] == 0) ? -1 : record[12]);
                this.params[8] = ((record[13] == 0) ? -1 : record[13]);
                this.params[9] = ((record[14] == 0) ? -1 : record[14]);
                this.params[10] = ((record[15] == 0) ? -1 : record[15]);
                this.params[11] = ((record[16] == 0) ? -1 : record[16]);
                this.params[12] = ((record[17] == 0) ? -1 : record[17]);
                break;
            }
            case 12: {
                super.drawOrder = 10;
                super.sheetId = 0;
                super.passive = (record[7] <= 0);
                animBase = record[6];
                super.facingSign = -1;
                super.moveBits = (record[8] == 1);
                this.params = new int[5];
                params[0] = record[5];
                this.params[1] = record[9];
                this.params[2] = record[10];
                this.params[3] = record[11];
                super.renderFlags = this.params[0];
                loadMask = toLoadMask(1);
                break;
            }
            case 20: {
                super.sheetId = 8;
                animBase = 4;
                super.facingSign = -1;
                super.drawOrder = 10 + record[8];
                super.passive = (record[7] <= 0);
                this.params = new int[4];
                params[0] = record[5];
                this.params[1] = record[9];
                this.params[2] = record[10];
                super.slotIndex = record[11];
                super.renderFlags = this.params[0];
                loadMask = (0x0 | 1 << super.slotIndex);
                break;
            }
            case 16: {
                super.sheetId = 3;
                animBase = record[6];
                super.facingSign = -1;
                super.drawOrder = 10 + record[8];
                super.passive = (record[7] <= 0);
                super.hp = 1;
                break;
            }
            case 9: {
                this.params = new int[4];
                this.params[1] = record[6];
                this.params[2] = record[7];
                super.hp = 1;
                break;
            }
            case 23: {
                super.sheetId = 11;
                animBase = record[6];
                super.facingSign = -1;
                super.drawOrder = 10 + record[8];
                super.passive = (record[7] <= 0);
                super.moveBits = false;
                this.params = new int[6];
                this.params[0] = record[5];
                super.slotIndex = record[9];
                this.params[2] = record[10];
                // Scaling before dividing keeps the fraction. A record value of 150 gives one and
                // a half fixed-point units, whereas dividing first would truncate it to 1.
                this.params[3] = GameUtils.toFixed(record[11]) / 100;
                this.params[4] = GameUtils.toFixed(record[12]) / 100;
                this.params[5] = GameUtils.toFixed(record[13]) / 100;
                this.speed = this.params[3];
                super.renderFlags = (this.params[0] | Integer.MIN_VALUE);
                loadMask = (0x0 | 1 << super.slotIndex);
                break;
            }
            case 27: {
                loadMask = 0;
                super.sheetId = record[6];
                super.drawOrder = 10 + record[10];
                super.passive = (record[9] <= 0);
                animBase = record[7];
                super.facingSign = -1;
                this.params = new int[6];
                this.params[0] = record[5];
                this.params[1] = record[7];
                this.params[2] = record[8];
                this.params[3] = record[11];
                this.params[4] = record[12];
                super.hp = 1;
                // Entry 13 is optional. Without it, slotIndex keeps its earlier value and the mask
                // stays 0.
                if (record.length > 13) {
                    super.slotIndex = record[13];
                    loadMask = (0x0 | 1 << super.slotIndex);
                }
                super.renderFlags = this.params[0];
                break;
            }
            case 28: {
                int slotMask = 0;
                super.sheetId = record[6];
                super.drawOrder = 10 + record[9];
                super.passive = (record[8] <= 0);
                animBase = record[7];
                super.facingSign = -1;
                this.params = new int[4];
                this.params[0] = record[5];
                this.params[1] = record[7];
                this.params[2] = record[10];
                super.hp = 1;
                // Entry 11 is optional. Without it, toLoadMask is called with an empty mask.
                if (record.length > 11) {
                    super.slotIndex = record[11];
                    slotMask = (0x0 | 1 << super.slotIndex);
                }
                super.renderFlags = this.params[0];
                loadMask = toLoadMask(slotMask);
                break;
            }
            case 29: {
                this.params = new int[9];
                for (int j = 0; j < 9; ++j) {
                    this.params[j] = record[j + 6];
                }
                // record[14] is also copied into params[8] by the loop above.
                super.drawOrder = 10 + record[14];
                super.moveBits = (record[10] == 1);
                super.passive = (record[8] <= 0);
                // Same box as in type 4, with the extent taken from params[0] and params[1]. The
                // offset below uses the box origin.
                rect[0] = ((record[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2]));
                rect[1] = ((record[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3]));
                rect[2] = ((record[2] + this.params[0] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2] + this.params[0]));
                rect[3] = ((record[3] + this.params[1] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3] + this.params[1]));
                moveTo(((record[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2])), ((record[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3])));
                // countdown is params[2] times 1000, so 3 gives 3000.
                super.countdown = this.params[2] * 1000;
                super.renderFlags |= Integer.MIN_VALUE;
                break;
            }
            case 5: {
                super.sheetId = 0;
                super.sheetGroup = 2;
                super.drawOrder = 10 + record[9];
                super.passive = (record[8] <= 0);
                animBase = record[7];
                super.facingSign = -1;
                this.params = new int[43];
                super.hp = record[11];
                if (this == GameCanvas.playerActor) {
                    super.hp *= 100;
                    super.hp /= 100;
                }
                // params[33] holds the spawn strength apart from hp itself.
                this.params[33] = super.hp;
                super.moveBits = (record[10] == 1);
                this.params[1] = record[13];
                this.params[2] = record[12];
                this.params[4] = 0;
                this.params[12] = 0;
                this.params[20] = -1;
                this.params[7] = 0;
                this.params[27] = Unit.baseValue;
                this.params[28] = 0;
                this.params[32] = 0;
                this.params[34] = record[14];
                super.faction = record[14]; // the character's side
                rect = bounds; // its own box: the hit of a vault or dash end (damageArea) and type-15 zones read it
                // Created only by the first type-5 unit and shared by every later one.
                if (Unit.aimMarker == null) {
                    Unit.aimMarker = (Unit)create(new int[] { 0, -2, 0, 0, 0 });
                }
                super.renderFlags |= Integer.MIN_VALUE;
                break;
            }
            case 18:
            case 22:
            case 6: {
                // Java's remainder keeps the sign, so non-negative entries give 0 to 7 but a
                // negative entry gives -7 to 0.
                super.direction = record[18] % 8;
                if (super.kind == 18) {
                    super.sheetId = 2;
                }
                else if (super.kind == 22) {
                    super.sheetId = 3;
                }
                else {
                    super.sheetId = 4;
                }
                super.sheetGroup = 2;
                super.drawOrder = 10 + record[9];
                super.passive = (record[8] <= 0);
                animBase = record[7];
                super.facingSign = -1;
                super.renderFlags = record[5];
                this.params = new int[24];
                super.hp = record[11];
                super.moveBits = (record[10] == 1);
                this.params[1] = record[12];
                this.params[3] = record[13];
                this.params[4] = record[14];
                this.params[5] = record[15];
                this.params[6] = record[16];
                this.params[7] = 0;
                this.params[8] = record[17];
                // Shifting before dividing keeps precision: 5 becomes 1280 / 10 = 128.
                this.params[9] = (record[19] << 8) / 10;
                this.params[11] = record[21];
                this.params[13] = record[23];
                if (super.kind == 18 || super.kind == 22) {
                    this.params[16] = GameUtils.randomInt(1 * GameUtils.toFixed(Math.abs(3)), 1 * GameUtils.toFixed(Math.abs(6)));
                    // 1073741824 is bit 30; it is ORed in after renderFlags was assigned from the
                    // record.
                    super.renderFlags |= 1073741824;
                }
                else if (super.kind == 6) {
                    // Loaded before the check below, which tests flag 1 and params[6].
                    this.applyFlagDigits();
                    if (this.hasFlag(1) || this.params[6] > 0) {
                        super.renderFlags |= 1073741824;
                    }
                }
                // boxBuffer is allocated once and shared by all units of these types.
                if (Unit.boxBuffer == null) {
                    Unit.boxBuffer = new int[7];
                    break;
                }
                break;
            }
            case 39: {
                int slotMask = 0;
                super.sheetId = record[6];
                super.drawOrder = 10 + record[9];
                super.passive = (record[8] <= 0);
                animBase = record[7];
                super.facingSign = -1;
                this.params = new int[10];
                this.params[1] = record[10];
                this.params[0] = record[5];
                if (record.length > 11) {
                    super.hp = record[11];
                    this.params[4] = ((record[11] == -1) ? 0 : 1);
                }
                if (record.length > 12) {
                    this.params[2] = record[12];
                }
                if (record.length > 13) {
                    this.params[3] = record[13];
                }
                if (record.length > 14) {
                    super.slotIndex = record[14];
                    slotMask = (0x0 | 1 << super.slotIndex);
                }
                if (record.length > 15) {
                    this.params[6] = record[15];
                }
                if (record.length > 16) {
                    this.params[9] = record[16];
                }
                loadMask = toLoadMask(slotMask);
                super.renderFlags = this.params[0];
                break;
            }
            case 40: {
                super.sheetId = 25;
                super.renderFlags = record[5];
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                this.params = new int[17];
                this.params[0] = record[9];
                this.params[1] = ((record[10] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[10]));
                this.params[2] = record[11];
                this.params[3] = record[12];
                this.params[4] = record[13];
                this.params[5] = record[14];
                this.params[14] = ((record[15] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[15]));
                super.moveBits = (record[16] > 0);
                super.renderFlags |= 1073741824;
                super.countdown = 0;
                this.params[11] = 208;
                // params[12] and params[13] store the spawn position, so startX and startY must
                // already be set when this runs.
                this.params[12] = super.startX;
                this.params[13] = super.startY;
                this.params[16] = 60;
                this.params[6] = this.params[3];
                // Unwraps the end angle so it is never below the start: start 350 and end 10
                // become 350 and 370. params[6] keeps the start value.
                while (this.params[3] > this.params[4]) {
                    this.params[4] += 360;
                }
                // auxSprite is created once per unit and reused if applyParams runs again.
                if (this.auxSprite == null) {
                    this.auxSprite = new Sprite(GameCanvas.sprites[2], 0, 0);
                    this.auxSprite.setAnimation(5, -1);
                }
                // Each unit of this type gets its own two arrays of 10 entries.
                this.nearby = new Entity[10];
                this.visible = new Entity[10];
                break;
            }
            case 42: {
                super.sheetId = 5;
                super.sheetGroup = 2;
                super.renderFlags = record[5];
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                super.moveBits = (record[9] == 1);
                super.hp = record[10];
                break;
            }
            case 43: {
                super.sheetId = 3;
                super.sheetGroup = 0;
                super.renderFlags = record[5];
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                this.params = new int[8];
                this.params[1] = record[9];
                this.params[2] = record[10];
                this.params[3] = record[11];
                this.params[4] = record[12];
                this.params[5] = record[13];
                this.params[6] = record[14];
                this.params[7] = record[15];
                // Moves params[1] up to bit 12 and above while keeping bits already in attrs.
                // moveBits then follows the lowest bit of params[1]: 3 sets bits 12 and 13 and
                // makes moveBits true.
                super.attrs |= this.params[1] << 12;
                super.moveBits = ((super.attrs & 0x1000) != 0x0);
                break;
            }
            case 30: {
                super.sheetId = record[13];
                animBase = record[6];
                super.facingSign = -1;
                super.drawOrder = 10 + record[8];
                super.passive = (record[7] <= 0);
                this.params = new int[11];
                super.hp = record[9];
                // Every type-30 spawn resets the shared counter, also for type-30 units already
                // present.
                Unit.counter = 0;
                this.params[0] = record[5];
                // params[1] holds the same record entry as the cooldown offset.
                this.params[1] = record[8];
                this.params[2] = record[10];
                this.params[3] = record[11];
                this.params[4] = record[12];
                super.renderFlags = (this.params[0] | Integer.MIN_VALUE);
                loadMask = 1;
                break;
            }
            case 31: {
                super.sheetId = 17;
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                this.params = new int[11];
                this.params[0] = record[5];
                this.params[1] = record[8];
                this.params[2] = record[9];
                this.params[3] = record[10];
                this.params[4] = record[11];
                this.params[5] = record[12];
                this.params[6] = record[13];
                this.params[7] = record[14];
                this.params[8] = record[15];
                this.params[9] = record[16];
                super.renderFlags = this.params[0];
                loadMask = toLoadMask(1);
                break;
            }
            case 32: {
                super.sheetId = 21;
                animBase = record[6];
                super.facingSign = -1;
                super.moveBits = (record[9] > 0);
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                this.params = new int[3];
                this.params[0] = record[5];
                this.params[1] = record[8];
                super.renderFlags = this.params[0];
                loadMask = toLoadMask(1);
                break;
            }
            case 33: {
                super.sheetId = 22;
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                this.params = new int[3];
                this.params[0] = record[5];
                this.params[1] = record[8];
                super.renderFlags = this.params[0];
                loadMask = toLoadMask(1);
                break;
            }
            case 36: {
                super.sheetId = record[10];
                super.renderFlags = (record[5] | Integer.MIN_VALUE);
                animBase = record[6];
                super.facingSign = -1;
                super.passive = (record[7] <= 0);
                super.drawOrder = 10 + record[8];
                super.moveBits = false;
                // Only one boss is tracked; the most recently set-up type-36 unit replaces any
                // earlier one.
                Unit.boss = this;
                break;
            }
            case 21: {
                this.params = new int[12];
                for (int k = 0; k < 12; ++k) {
                    this.params[k] = record[k + 6];
                }
                super.drawOrder = 10 + record[15];
                super.hp = 1;
                super.moveBits = (record[10] == 1);
                // Tested after params is filled. facing was cleared at the start, so only bit 0x2
                // can be set here.
                if (this.usesRange()) {
                    this.facing |= 0x2;
                }
                rect[0] = ((record[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2]));
                rect[1] = ((record[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3]));
                rect[2] = ((record[2] + this.params[1] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2] + this.params[1]));
                rect[3] = ((record[3] + this.params[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3] + this.params[2]));
                // The offset is the box centre: origin 10 and extent 20 give 10 + (20 >> 1) = 20
                // before conversion.
                moveTo(((record[2] + (this.params[1] >> 1) < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[2] + (this.params[1] >> 1))), ((record[3] + (this.params[2] >> 1) < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(record[3] + (this.params[2] >> 1))));
                super.countdown = 0;
                break;
            }
            default: {
                this.clearState();
                break;
            }
        }
        // Types that do not assign hp carry the previous value into maxHp.
        this.maxHp = super.hp;
        return loadMask;
    }

    private int toLoadMask(int mask) {
        return mask;
    }

    // Kinds applyParams does not know: an empty parameter block and no part in collisions.
    private void clearState() {
        this.params = new int[8];
        super.passive = true;
    }

    // The size comes from the sheet cell of frame 0 of animBase, and the animation starts on it.
    private void initAnimation() {
        super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
        super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
        if (anim == null) {
            this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
        }
        this.anim.flipFlags = super.renderFlags;
        this.playAnimation(animBase, super.facingSign, true);
    }

    // Creates the sprites and links the type-specific resources once the parameters are applied.
    final void configureBitmaps() {
        switch (super.kind) {
            case -6:
            case 12:
            case 16:
            case 31:
            case 32:
            case 33:
            case 42: {
                // The position comes from the sheet cell of frame 0 of animBase.
                super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                // An existing anim is reused, and only its frame is refreshed from renderFlags.
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                break;
            }
            case -5:
            case -4:
            case -3:
            case 0:
            case 20:
            case 23:
            case 24:
            case 27:
            case 28:
            case 39: {
                this.initAnimation();
                if (super.kind == 23) {
                    // params[2] == 1 makes this unit the camera actor and current world and resets
                    // the shared per-run state below. Any other value only copies the speed.
                    if (this.params[2] == 1) {
                        this.moveBits = true;
                        GameCanvas.cameraActor = this;
                        GameCanvas.cameraSubject = this;
                        Unit.cursorVisible = false;
                        Unit.chasing = true;
                        Unit.dashing = false;
                        Unit.dashRecovering = false;
                        Unit.scrollStalled = false;
                        Unit.dashOffset = 0;
                        if (GameCanvas.difficulty == 0) {
                            super.hp = 1320;
                        }
                        else if (GameCanvas.difficulty == 1) {
                            super.hp = 1200;
                        }
                        else {
                            super.hp = 1080;
                        }
                        // applyParams already copied hp into maxHp, so it must be copied
                        // again after the difficulty override. Difficulty 0 gives 1320, 1 gives
                        // 1200, and any other value gives 1080.
                        this.maxHp = super.hp;
                        hurtCooldown = 0;
                        gauge = 100;
                        queuedIndex = 0;
                        cursorX = 0;
                        countdownRunning = false;
                        timeUpMessageShown = false;
                        messageTimer = messageDuration;
                        grabbed = false;
                        Unit.grabber = null;
                        // cameraActor was set to this unit a few lines up, so this clears this
                        // unit's own grabbedBy. Moving that assignment below this line would clear
                        // a different unit instead.
                        GameCanvas.cameraActor.grabbedBy = null;
                        this.selectAnimationSet(0);
                        this.setCommand(9);
                    }
                    else {
                        this.speed = this.params[3];
                    }
                    // hitSprite is shared by all type-23 units and created once.
                    if (hitSprite == null) {
                        hitSprite = new Sprite(GameCanvas.getSpriteSet(11, 0), super.posX, super.posY);
                        hitSprite.setAnimation(17, 1, true);
                        break;
                    }
                    break;
                }
                else {
                    if (super.kind == 24) {
                        break;
                    }
                    break;
                }
            }
            case 5: {
                super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                if (Unit.spriteSheet == null) {
                    Unit.spriteSheet = new Sprite(Entity.spriteCache[3], 0, 0);
                    Unit.spriteSheet.setAnimation(18, -1);
                }
                this.routeProgress = new int[7];
                // params[34] came from record entry 14 and picks the row in the shared statsBySide and
                // typeAvailable tables. resetRow runs before any cell of that row is marked.
                final int row = this.params[34];
                this.resetRow(row);
                final int type;
                // Only ids 0 to 5 are marked. Whenever another cell is marked, cell 0 of the row
                // is marked and linked to statsTable too.
                if ((type = this.params[2]) != -1 && type < 6) {
                    Unit.typeAvailable[row][type] = true;
                    Unit.statsBySide[row][type][7] = Unit.statsTable[type][4];
                    Unit.typeAvailable[row][0] = true;
                    Unit.statsBySide[row][0][7] = Unit.statsTable[0][4];
                }
                // pathNodes and statsBySide[row][type] refer to the same array, so a change through one shows
                // in the other. pathSteps uses index 6, past the six cells checked above.
                this.pathNodes = (Unit.statsBySide[row][type] = this.createStats(type, row));
                this.pathSteps = this.createStats(6, row);
                Unit.hidden = false;
                Unit.activeUnit = null;
                GameCanvas.battleStarted = false;
                Unit.autoMove = false;
                GameCanvas.selectedOption = 0;
                Unit.counter3 = 0;
                Unit.statusText = null;
                Unit.aimMarkerShown = false;
                Unit.paused = false;
                // Only units with moveBits are activated; the shared flags above are reset either
                // way.
                if (this.moveBits) {
                    this.activate();
                    break;
                }
                break;
            }
            case 6:
            case 18:
            case 22: {
                super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                // Without moveBits the unit is marked inactive and initBlock is not run.
                if (!this.moveBits) {
                    this.active = false;
                    break;
                }
                this.initBlock();
                break;
            }
            case 21: {
                // Replace the stored ids of the linked entities by their slot indices.
                if (this.params[10] != -1) {
                    // Linear scan of all 1200 slots; the first slot with a matching id wins. If
                    // none matches, the value stays the id.
                    for (int i = 0; i < MAX_ENTITIES; ++i) {
                        if (Entity.entities[i] != null && Entity.entities[i].id == this.params[10]) {
                            this.params[10] = i;
                            break;
                        }
                    }
                }
                if (this.params[11] != -1) {
                    for (int j = 0; j < MAX_ENTITIES; ++j) {
                        if (Entity.entities[j] != null && Entity.entities[j].id == this.params[11]) {
                            this.params[11] = j;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 30: {
                super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                if (super.sheetId == 13) {
                    if (bodySprite == null) {
                        bodySprite = new Sprite(GameCanvas.getSpriteSet(15, 0), super.posX, super.posY);
                        Unit.bodySprite.setAnimation(animBase, -1, true);
                    }
                    if (shadowSprite == null) {
                        shadowSprite = new Sprite(this.getSheet(), super.posX, super.posY);
                        Unit.shadowSprite.setAnimation(33, -1, true);
                        break;
                    }
                    break;
                }
                else {
                    if (weaponSprite == null) {
                        weaponSprite = new Sprite(GameCanvas.getSpriteSet(0, 2), super.posX, super.posY);
                        weaponSprite.setAnimation(12, -1, true);
                        Unit.effectSprite = new Sprite(GameCanvas.getSpriteSet(0, 2), super.posX, super.posY);
                        Unit.effectSprite.setAnimation(17, -1, true);
                        // shadowSprite is shared by all type-30 units. If this branch runs first it
                        // aliases effectSprite. A later unit with sheetId 13 then finds it
                        // non-null and keeps that alias instead of creating its own.
                        Unit.shadowSprite = Unit.effectSprite;
                        break;
                    }
                    break;
                }
            }
            case 36: {
                super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                // The three shared sprites are built by the first type-36 unit, so their
                // animations follow its sheetId. markerSprite gets an animation only when
                // sheetId is not 2.
                if (Unit.deathSprite == null) {
                    Unit.deathSprite = new Sprite(this.getSheet(), super.posX, super.posY);
                    Unit.projectileSprite = new Sprite(this.getSheet(), super.posX, super.posY);
                    Unit.markerSprite = new Sprite(this.getSheet(), super.posX, super.posY);
                    if (super.sheetId == 2) {
                        Unit.deathSprite.setAnimation(5, -1, true);
                        Unit.projectileSprite.setAnimation(6, -1, true);
                    }
                    else {
                        Unit.deathSprite.setAnimation(4, -1, true);
                        Unit.projectileSprite.setAnimation(5, -1, true);
                        Unit.markerSprite.setAnimation(7, 1, true);
                    }
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                break;
            }
            case 40: {
                // Unlike the other types, a new anim is created every time.
                this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                this.anim.flipFlags = super.renderFlags;
                this.setPhase(0);
                break;
            }
            case 43: {
                // Type 43 takes its position from params instead of from the sheet.
                super.width = this.params[4];
                super.height = this.params[5];
                if (anim == null) {
                    this.anim = new Sprite(this.getSheet(), super.posX, super.posY);
                }
                this.anim.flipFlags = super.renderFlags;
                this.playAnimation(animBase, super.facingSign, true);
                super.passive = true;
                this.updateBounds();
                break;
            }
            case 4: {
                super.width = this.params[2];
                super.height = this.params[3];
                this.updateBounds();
                break;
            }
            case 8: {
                // With no sheet, nothing is set for this unit.
                if (this.getSheet() != null) {
                    super.width = this.getSheet().getFrameWidth(getSheet().frameIndex(animBase, 0));
                    super.height = this.getSheet().frameHeight(getSheet().frameIndex(animBase, 0));
                    if (anim == null) {
                        // Uses the sheet indexed by sheetId rather than getSheet().
                        this.anim = new Sprite(Entity.spriteCache[super.sheetId], super.posX, super.posY);
                    }
                    this.anim.flipFlags = super.renderFlags;
                    this.playAnimation(animBase, super.facingSign, true);
                    this.updateBounds();
                    break;
                }
                break;
            }
        }
    }


    final void tickBehavior() {
        dispatch: switch (kind) {
            case -5: {
                if (!GameUtils.rectsOverlap(bounds, GameCanvas.cameraBounds)) {
                    remove();
                }
                break;
            }
            case -4: {
                if (isAnimDone()) {
                    alive = false;
                    remove();
                    break;
                }
                // Frame 1 only spawns debris and breaks, so damage is dealt on frames 0, 2 and 3
                // and never on frame 1.
                if (1 == anim.getFrame()) {
                    if (!GameCanvas.isSpecialMode() && moving
                            && !GameCanvas.hasTileFlag((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12,
                            (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12, 18)) {
                        // The descriptor starts with -5, the type handled by case -5 above. That
                        // debris lives only while it overlaps the player's attack box.
                        Unit debris = (Unit) create(new int[]{-5, 0, (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
                                (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)), 0});
                        debris.activate();
                        debris.phase = 0;
                    }
                    break;
                }
                if (anim.getFrame() <= 3) {
                    int damage;
                    // Frame 0 hits for 999; frames 2 and 3 hit for 501.
                    if (currentAnimation() == 0) {
                        damage = 999;
                    } else {
                        currentAnimation();
                        damage = 501;
                    }
                    for (int index = 0; index < count; index++) {
                        Unit other;
                        // Reach is measured in pixels from the blast centre: under 50 for type 5
                        // and under 58 for everything else.
                        if (isAlive(entities[order[index]]) && (other = (Unit) entities[order[index]]).alive
                                && other.hp > 0 && !other.removed
                                && (GameCanvas.approxLength(other.posX - posX, other.posY - posY) < 0 ? -1 : 1)
                                * GameUtils.toPixels(Math.abs(GameCanvas.approxLength(other.posX - posX, other.posY - posY)))
                                < (other.kind == 5 ? 50 : 58)) {
                            if (isSupportKind(other.kind) && !other.removed) {
                                other.takeDamage(damage, 8);
                                int[] center = {posX, posY};
                                // The push only applies within 80 pixels. Its strength falls
                                // linearly from 48 at the centre to 0 at the edge, so a target 40
                                // pixels away is pushed about 24.
                                int radius = GameUtils.toFixed(80);
                                int force = GameUtils.toFixed(48);
                                if (other != null && isSupportKind(other.kind)) {
                                    // push the target away from the blast, weaker with distance
                                    int[] offset = GameCanvas.newVector();
                                    offset[0] = other.posX;
                                    offset[1] = other.posY;
                                    int[] push;
                                    int length;
                                    if ((length = GameCanvas.length(push = GameCanvas.subtract(offset, center))) <= radius) {
                                        GameCanvas.normalize(push);
                                        GameCanvas.scale(force * (radius - length) / radius, push);
                                        other.velX = push[0];
                                        other.velY = push[1];
                                        // The push velocity is stored and flag 131072 is set even
                                        // when the destination is not walkable; only the position
                                        // change is skipped.
                                        if (testCell((other.posX + other.velX < 0 ? -1 : 1)
                                                * GameUtils.toPixels(Math.abs(other.posX + other.velX)) / 12,
                                                (other.posY + other.velY < 0 ? -1 : 1)
                                                * GameUtils.toPixels(Math.abs(other.posY + other.velY)) / 12)) {
                                            other.setX(other.posX + other.velX);
                                            other.setY(other.posY + other.velY);
                                        }
                                        other.setFlag(131072);
                                    }
                                    if (other.kind == 6) {
                                        // A pending hit is resolved here once: a death or hurt
                                        // animation is chosen by remaining health, then the flag
                                        // is cleared so the next tick does not repeat it.
                                        if (other.actionPending) {
                                            if (other.hp <= 0) {
                                                other.continueFacingAnimation(71, 1);
                                                other.setSoldierState(7);
                                            } else {
                                                other.setSoldierState(5);
                                            }
                                            other.actionPending = false;
                                        }
                                    } else if (other.kind == 22) {
                                        if (other.actionPending) {
                                            if (other.hp <= 0) {
                                                other.continueFacingAnimation(10, 1);
                                                other.setDinosaurState(7);
                                            } else {
                                                other.setDinosaurState(5);
                                            }
                                            other.actionPending = false;
                                        }
                                    } else if (other.kind == 18 && other.actionPending) {
                                        if (other.hp <= 0) {
                                            other.continueFacingAnimation(65, 1);
                                            other.setDinosaurState(7);
                                        } else {
                                            other.setDinosaurState(5);
                                        }
                                        other.actionPending = false;
                                    }
                                }
                            } else if (other.kind == 5) {
                                if (other.hp > 0) {
                                    // Type 5 takes a third of its params[33] instead of the blast
                                    // damage.
                                    other.takeDamage(other.params[33] / 3, 8);
                                }
                            } else if (other.kind == 23 && other == GameCanvas.cameraActor) {
                                // The camera actor's share is a sixth of its maxHp while a live
                                // boss exists and an eighth otherwise, e.g. 40 or 30 for maxHp
                                // 240.
                                if (boss != null && boss.alive) {
                                    damagePlayer(GameCanvas.cameraActor.maxHp / 6);
                                } else {
                                    damagePlayer(GameCanvas.cameraActor.maxHp / 8);
                                }
                            } else if (other.kind == 39) {
                                // Type 39 is destroyed outright instead of being damaged, leaving
                                // its child at its position.
                                other.removed = true;
                                other.alive = false;
                                other.explode(other.posX, other.posY, 1);
                            } else {
                                other.takeDamage(damage, 8);
                            }
                        }
                    }
                }
                break;
            }
            case -3: {
                // State 3 flies along a curve from (params[1], params[2]) to (params[3],
                // params[4]), fixed-point values divided by 256 to pixels. The control point sits
                // at the midpoint x and 50 below the smaller of the two y values.
                if (state == 3) {
                    int startX = params[1] / 256;
                    int startY = params[2] / 256;
                    int controlX = (params[3] + params[1]) / 2 / 256;
                    int controlY;
                    if (params[4] < params[2]) {
                        controlY = params[4] / 256 - 50;
                    } else {
                        controlY = params[2] / 256 - 50;
                    }
                    GameUtils.curvePoint(startX, startY, controlX, controlY, params[3] / 256, params[4] / 256, params[5]);
                    // Progress advances by stepSize/16 per tick, so the flight takes 16 ticks. For
                    // example, with stepSize 256 the step is 16.
                    params[5] += GameUtils.stepSize / 16;
                    moveTo(GameUtils.curveX << 8, GameUtils.curveY << 8);
                    // Scale climbs to 100 + stepSize/2 at the halfway point and falls back to 100
                    // at the end, e.g. a peak of 228 for stepSize 256.
                    if (params[5] <= GameUtils.stepSize / 2) {
                        setScale(100 + params[5] / 2);
                    } else {
                        setScale(100 + GameUtils.stepSize / 2 - (params[5] - GameUtils.stepSize / 2));
                    }
                    // The landing test is an exact equality, so it fires only if sixteen steps of
                    // stepSize/16 add up to exactly stepSize.
                    if (params[5] == GameUtils.stepSize) {
                        setScale(-1);
                        phase = 10;
                        state = 0;
                        params[5] = 0;
                        if (grabbedBy != boss) {
                            setAnimation(7, 1);
                        }
                    }
                    break;
                }
                // Outside state 3 the unit is a timer: params[5] grows by 10 per tick until it
                // reaches params[6]. At that point it hands a pending camera back to the player,
                // spawns its child and removes itself.
                params[5] += 10;
                if (params[5] >= params[6]) {
                    if (GameCanvas.airborne) {
                        GameCanvas.airborne = false;
                        GameCanvas.cameraSubject = GameCanvas.playerActor;
                        GameCanvas.cameraMode = 2;
                    }
                    explode(posX, posY, 1);
                    alive = false;
                    remove();
                }
                break;
            }
            case 4: {
                // Type 2 (press 5) runs from the player's use key, as a mode 0 switch does.
                if (params[1] == 2) {
                    break;
                }
                checkTriggerArea();
                break;
            }
            case 5:
                if (GameCanvas.active) {
                    if (testFlag(536870912)) {
                        walkToWaypoint();
                    }
                    break;
                }
                updateBehaviour();
                if (GameCanvas.trackedId == id && GameCanvas.trackedCount > 0) {
                    GameCanvas.trackedCount--;
                }
                break;
            case 6:
            case 18:
            case 22:
                if (GameCanvas.isSpecialMode() && GameCanvas.cameraActor != null) {
                    if (alive) {
                        int[] playerBox = GameCanvas.cameraActor.getBounds();
                        if (!dashing && GameCanvas.cameraActor.currentAnimation() != mappedAnimation(4) && kind == 18) {
                            playerBox = GameCanvas.cameraActor.bounds;
                        }
                        // State 7 never catches the camera actor. Any other overlap records this
                        // unit as its grabber until the overlap ends.
                        if (state != 7 && GameUtils.rectsOverlap(playerBox, bounds)) {
                            GameCanvas.cameraActor.grabbedBy = this;
                            // The unit is knocked away only while the camera actor is in state 9
                            // and either this unit is dashing, the actor is in the frame for type
                            // value 4, or (type 6 only) morale is 0.
                            if (GameCanvas.cameraActor.state == 9 && (kind == 18 && (dashing || GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4))
                                    || kind == 6 && (dashing || GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4) || moraleStage == 0))) {
                                // A unit at rest gets 1.5 times dashSpeed and a moving one gets
                                // dashSpeed added.
                                if (velX == 0) {
                                    velX += rangeFar * 3 / 2;
                                } else {
                                    velX += rangeFar;
                                }
                                // The spread sets both the vertical kick and the heading: below -3
                                // gives heading 0, above 3 gives heading 4, anything else gives 2.
                                // For example, -5 gives heading 0 and velY of -5 stepSize.
                                int spread = GameUtils.randomInt(-7, 7);
                                velY += spread * GameUtils.stepSize;
                                if (spread < -3) {
                                    direction = 0;
                                } else if (spread > 3) {
                                    direction = 4;
                                } else {
                                    direction = 2;
                                }
                                if (GameCanvas.cameraActor.currentAnimation() == mappedAnimation(8) && GameUtils.randomInt(0, 100) > 70) {
                                    int reaction = mappedAnimation(11) + GameUtils.randomInt(0, 3);
                                    GameCanvas.cameraActor.setAnimation(reaction, 1);
                                } else if (GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4)) {
                                    // Being hit by the type-value-4 frame removes this unit and
                                    // passes its type to setTarget.
                                    alive = false;
                                    removed = true;
                                    GameCanvas.cameraActor.healFromItem(kind);
                                }
                                if (kind == 18) {
                                    continueFacingAnimation(65, 1);
                                    setDinosaurState(7);
                                } else if (kind == 6) {
                                    continueFacingAnimation(56, 1);
                                    setSoldierState(7);
                                }
                                GameCanvas.cameraActor.grabbedBy = null;
                            }
                        } else if (GameCanvas.cameraActor.grabbedBy != null && GameCanvas.cameraActor.grabbedBy.id == id) {
                            GameCanvas.cameraActor.grabbedBy = null;
                        }
                        switch (state) {
                            case 7:
                                // Decay only checks the lower bound, so a negative velocity snaps
                                // to 0 in one tick while a positive one drops by stepSize per
                                // tick.
                                velX -= GameUtils.stepSize;
                                if (velX <= 0) {
                                    velX = 0;
                                }
                                velY -= GameUtils.stepSize;
                                if (velY <= 0) {
                                    velY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        setX(posX + velX);
                        setY(posY + velY);
                        int frameWidth = anim.sheet().getFrameWidth(anim.getFrame());
                        int frameHeight = anim.sheet().frameHeight(anim.getFrame());
                        // Units are culled once they are a full frame beyond the left edge, above
                        // the top, or more than 208 plus a frame height below the camera top.
                        if (posX < (Sprite.viewLeft(1) - frameWidth < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewLeft(1) - frameWidth))
                                || posY < (Sprite.viewTop(1) - frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1) - frameHeight))
                                || posY > (Sprite.viewTop(1) + 208 + frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1) + 208 + frameHeight))) {
                            alive = false;
                            removed = true;
                        }
                        if (kind == 6 && state == 16 && posX > GameUtils.toFixed(Sprite.viewLeft(1) + 176 + frameWidth)) {
                            alive = false;
                            removed = true;
                        }
                        // Units marked 999 in params[3] vanish when no wave is active. In special
                        // mode they also skip moveStep.
                        if (!cursorVisible && params[3] == 999 && !isAnimDone()) {
                            alive = false;
                            removed = true;
                        }
                        anim.update(GameUtils.frameDelta);
                    }
                    if (params[3] == 999) {
                        break;
                    }
                }
                if (GameCanvas.active) {
                    if (testFlag(536870912)) {
                        walkToWaypoint();
                    }
                    break;
                }
                if (!removed) {
                    think();
                }
                break;
            case 8: {
                switch (state) {
                    case 0:
                    case 1:
                        if (actionPending) {
                            // When params[1] is 1 the hit moves to mode 2 once health is exactly
                            // 0; otherwise health is refilled to maxHp and mode 1 is played.
                            if (params[1] == 1) {
                                setBarricadeState(hp == 0 ? 2 : 1);
                            } else {
                                hp = maxHp;
                                setBarricadeState(1);
                            }
                            actionPending = false;
                            break;
                        }
                        if (isAnimDone()) {
                            setBarricadeState(0);
                        }
                        break;
                    case 2:
                        if (isAnimDone()) {
                            setBarricadeState(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                if (GameUtils.rectsOverlap(bounds, GameCanvas.playerActor.bounds)) {
                    // Flag 131072 latches while the player overlaps, so the switch fires once per
                    // entry and re-arms only after the player leaves.
                    if (!testFlag(131072)) {
                        setFlag(131072);
                        if (applyItem(params[2], params[1], params[3])) {
                            remove();
                        }
                        return;
                    }
                } else {
                    clearFlag(131072);
                }
                // This case returns instead of breaking, so invincibleTicks is not counted down
                // for this type.
                return;
            }
            case 21: {
                // Mode 0 (press 5) runs from the player's use key, which consumes the key
                // (updateBehaviour); running it here too ran its group twice a press.
                if (params[3] == 0) {
                    break;
                }
                tryActivate();
                break;
            }
            case 23: {
                if (params[2] == 0) {
                    if (alive) {
                        switch (state) {
                            case 0:
                                if (currentAnimation() == -1) {
                                    setAnimation(0, -1);
                                }
                                if (posX < GameCanvas.playerActor.posX) {
                                    setCommand(1);
                                }
                                break;
                            case 1: {
                                // Charge speed ramps by params[4] per tick and is capped at
                                // params[5]. It is reset to 0 when the player is hit.
                                speed += params[4];
                                if (speed > params[5]) {
                                    speed = params[5];
                                }
                                int[] attackBox = getAttackBox();
                                int index = 0;
                                boolean hitPlayer;
                                while (true) {
                                    if (index >= count) {
                                        hitPlayer = false;
                                        break;
                                    }
                                    Unit other;
                                    if (isAlive(entities[order[index]]) && !(other = (Unit) entities[order[index]]).removed
                                            && (other.kind == 27 || other.kind == 5) && GameUtils.rectsOverlap(other.bounds, attackBox)) {
                                        // Reaching the player stops the scan and starts the
                                        // attack. Type 27 units in state 0 that are passed on the
                                        // way are triggered.
                                        if (other == GameCanvas.playerActor) {
                                            setCommand(2);
                                            hitPlayer = true;
                                            break;
                                        }
                                        if (other.kind == 27 && other.state == 0) {
                                            other.setContainerState(1);
                                        }
                                    }
                                    index++;
                                }
                                if (hitPlayer) {
                                    speed = 0;
                                }
                                if (isAnimDone()) {
                                    setAnimation(2, -1);
                                }
                                if (currentAnimation() == 3 && anim.getFrame() == 2) {
                                    GameCanvas.playSound(29);
                                }
                                // The chaser only ever moves right, stopping followGapX short of
                                // the player. Vertically it closes in until it is within
                                // followGapY.
                                if (posX < GameCanvas.playerActor.posX - rangeMidFar) {
                                    setX(posX + scaleByTime(speed));
                                }
                                if (posY < GameCanvas.playerActor.posY) {
                                    if (posY < GameCanvas.playerActor.posY - fullRange) {
                                        setY(posY + scaleByTime(speed));
                                    }
                                } else if (posY > GameCanvas.playerActor.posY && posY > GameCanvas.playerActor.posY + fullRange) {
                                    setY(posY - scaleByTime(speed));
                                }
                                // soundInterval must be nonzero, or the modulo throws
                                // ArithmeticException.
                                if (GameUtils.frameTick % respawnDelay == 0) {
                                    GameCanvas.playSound(29);
                                }
                                break;
                            }
                            case 2:
                                if (isAnimDone()) {
                                    setCommand(11);
                                    break;
                                }
                                if (isAttackFrame() && GameUtils.rectsOverlap(getAttackBox(), GameCanvas.playerActor.getAttackBox())) {
                                    // The hit takes 30% of the player's params[33] on each attack
                                    // frame that overlaps, e.g. 60 for 200.
                                    GameCanvas.playerActor.takeDamage(GameCanvas.playerActor.params[33] * 30 / 100, 12);
                                }
                                break;
                            case 11:
                                if (isAnimDone()) {
                                    setCommand(1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                GameCanvas.cameraSubject = GameCanvas.cameraActor;
                stopMoving();
                direction = -1;
                // Heading becomes the first unlocked hint id, or stays -1 when none is unlocked;
                // state 1 falls back to action 0 on -1.
                for (byte hint = 0; hint < keyCodes.length; hint++) {
                    if (GameCanvas.isDirectionDown(keyCodes[hint])) {
                        direction = (byte) keyCodes[hint];
                        break;
                    }
                }
                // Input is read in priority order and only one branch acts per tick. The checks
                // run random dash, key 4 charge, random special, steering keys, then morale drift,
                // and finally easing currentSpeed back toward baseSpeed.
                if (state != 10 && !GameCanvas.hudHidden) {
                    if (!grabbed && gauge >= 25 && GameUtils.chance(17)) {
                        if (!dashRecovering) {
                            dashing = true;
                            scrollStalled = false;
                        } else if (scrollStalled) {
                            dashRecovering = false;
                        }
                    } else if (!grabbed && gauge >= 10 && GameCanvas.isDirectionKeyPressed(4)) {
                        // A fresh charge is refused only while a charge-family animation is still
                        // playing.
                        boolean charging = currentAnimation() == mappedAnimation(15) || currentAnimation() == mappedAnimation(17)
                                || currentAnimation() == mappedAnimation(18) || currentAnimation() == mappedAnimation(16)
                                || currentAnimation() == mappedAnimation(4);
                        if (charging && isAnimDone() || !charging) {
                            setAnimation(mappedAnimation(4), 1);
                            GameCanvas.playSound(27);
                        }
                    } else if (!grabbed && gauge >= 50 && GameUtils.chance(6)) {
                        setAnimation(mappedAnimation(3), 1);
                    } else if (!grabbed && GameCanvas.isDirectionKeyDown(2)) {
                        changeMorale(-rangeNearMid);
                    } else if (!grabbed && GameCanvas.isDirectionKeyDown(3)) {
                        changeMorale(rangeNearMid);
                    } else if (moraleStage == 0) {
                        changeMorale(-rangeNearMid);
                    } else if (moraleStage == 2) {
                        changeMorale(rangeNearMid);
                    } else if (morale != rangeMid) {
                        // The step is capped at the remaining gap. With baseSpeed 10, currentSpeed
                        // 25 and moveSpeed 4 it steers by -4; once the gap is 3 it steers by
                        // exactly -3.
                        int gap = Math.abs(rangeMid - morale);
                        int step = gap < rangeNearMid ? gap : rangeNearMid;
                        changeMorale(morale < rangeMid ? step : -step);
                    }
                }
                if (actionPending) {
                    actionPending = false;
                    if (hp <= 0) {
                        setCommand(10);
                    }
                }
                // How the state switch exits decides how much of the rest runs. break dispatch
                // leaves the type switch at once. break vehicleUpdate (states 5 and 6) skips the
                // per-tick block and only returns to action 0 when the animation ends. A plain
                // break (states 8 and 9) runs the whole per-tick block below, so only those two
                // states charge the gauge, scroll, spawn waves, resolve obstacles and handle
                // grabs.
                vehicleUpdate: {
                    switch (state) {
                        case 1:
                            if (direction != -1) {
                                setSpeed(rangeMid);
                                moveWithCollision(true);
                                break dispatch;
                            }
                            setCommand(0);
                            break dispatch;
                        case 2:
                            if (isAnimDone()) {
                                setCommand(0);
                            }
                            break dispatch;
                        case 3:
                            if (isAnimDone()) {
                                setCommand(4);
                            }
                            break dispatch;
                        case 4:
                            direction = 2;
                            // State 4 dashes for 20 ticks at dashSpeed and then resets the counter
                            // for the next dash.
                            if (++pushCount <= 20) {
                                setSpeed(rangeFar);
                                moveWithCollision(true);
                                break dispatch;
                            }
                            pushCount = 0;
                            setCommand(5);
                            break dispatch;
                        case 5:
                            if (isAnimDone()) {
                                setCommand(0);
                            }
                            break vehicleUpdate;
                        case 6:
                            break vehicleUpdate;
                        case 7:
                            if (isAnimDone()) {
                                setCommand(0);
                            }
                            break dispatch;
                        case 8:
                            if (isAnimDone()) {
                                setCommand(9);
                                break;
                            }
                            if (anim.getFrame() == 2) {
                                alertAllUnits();
                                startTransitionEffect();
                            }
                            break;
                        case 9:
                            break;
                        case 10:
                            if (isAnimDone()) {
                                GameCanvas.openMenuIfIdle();
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                    // Morale 1 adds 1 and morale 2 adds 3 per tick, capped at 100; from 0 at
                    // morale 2 the gauge is full after 34 ticks.
                    if (moraleStage != 0) {
                        if (moraleStage == 1) {
                            gauge++;
                        } else if (moraleStage == 2) {
                            gauge += 3;
                        }
                    }
                    if (gauge > 100) {
                        gauge = 100;
                    }
                    // While hurtCooldown counts down, the flip alternates every frame.
                    if (--hurtCooldown >= 0) {
                        if (GameUtils.frameTick % 2 == 0) {
                            anim.setFlip(1);
                        } else {
                            anim.setFlip(0);
                        }
                    } else {
                        anim.setFlip(0);
                    }
                    if (dashing) {
                        setAnimation(mappedAnimation(11), 1);
                        // The offset grows every tick, so a dash accelerates. With dashSpeed 4 the
                        // moves are 2, 4, 6 pixels-fixed, a total of 12 after three ticks.
                        dashOffset += rangeFar / 2;
                        setX(posX + dashOffset);
                        // The dash ends more than 50 pixels ahead of camera base. Recovery then
                        // lasts until the offset equals dashReturnX exactly.
                        if ((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) - Sprite.viewLeft(1) > 50) {
                            dashing = false;
                            dashRecovering = true;
                        }
                        GameCanvas.cameraActor.grabbedBy = null;
                        GameCanvas.playSound(26);
                    } else {
                        dashOffset = 0;
                    }
                    if (dashRecovering && (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) - Sprite.viewLeft(1) == queuedIndex) {
                        dashRecovering = false;
                    }
                    if (isInSpecialAnimation() && isAnimDone()) {
                        if (currentAnimation() == mappedAnimation(4) && isAnimDone()) {
                            setAnimation(mappedAnimation(16), 1);
                        }
                        updateMoraleAnimation(0);
                    } else if (currentAnimation() == mappedAnimation(5)) {
                        setX(posX - rangeFar);
                    } else if (currentAnimation() != mappedAnimation(6) && currentAnimation() == mappedAnimation(3)) {
                        lastAction = -1;
                        if (lastAction != 2 && anim.getFrame() == 2) {
                            lastAction = 2;
                            alertAllUnits();
                            startTransitionEffect();
                        }
                    }
                    if (cursorX > 0 && (boss == null || boss != null && !boss.alive)) {
                        if (--waveTimer < 0) {
                            // The spawn grid is 14 columns by 16 rows, which makes 224 cells, and
                            // is cleared on every ping.
                            for (int cell = 0; cell < 224; cell++) {
                                occupancy[cell] = 0;
                            }
                            int originX = Sprite.viewLeft(1) + 176 + 12 + 6;
                            int count;
                            if (GameCanvas.currentIndex == 2) {
                                count = 4;
                            } else {
                                count = 2;
                            }
                            for (int spawned = 0; spawned < count; spawned++) {
                                // pick a random free cell of the 14-column spawn grid
                                int cell;
                                int free;
                                // This redraws until it lands on a cell whose entry is 0, and
                                // never ends if all 224 entries are nonzero.
                                for (cell = -1; cell == -1; cell = free) {
                                    free = -1;
                                    int column = GameUtils.randomInt(0, 13);
                                    int row = GameUtils.randomInt(0, 15);
                                    int candidate = row * 14 + column;
                                    if (occupancy[candidate] == 0) {
                                        free = candidate;
                                    }
                                }
                                int column = cell % 14;
                                int row = cell / 14;
                                // Spawns start 194 pixels right of camera base on a 12-pixel grid
                                // from y 102. Column 3, row 5 gives originX + 36 and y 162, with
                                // the non-2 stage adding 60 for 222.
                                int spawnX = originX + column * 12;
                                int spawnY = 102 + row * 12;
                                // Stage index 2 spawns four type 18 units per ping; other stages
                                // spawn two type 42 units.
                                if (GameCanvas.currentIndex == 2) {
                                    spawnEnemy(spawnX, spawnY, 18);
                                } else {
                                    spawnY += 60;
                                    spawnEnemy(spawnX, spawnY, 42);
                                }
                            }
                            waveTimer = waveDelay;
                        }
                        if (--chaseTime <= 0) {
                            int lineX = Sprite.viewLeft(1) + 176;
                            GameUtils.randomInt(-6, 6);
                            spawnBonus(lineX, GameUtils.toPixels(GameCanvas.cameraActor.posY), 39);
                            chaseTime = chaseDelay;
                            chasing = false;
                        }
                        if (!chasing) {
                            // Pending warnings stay pinned to the right edge plus their
                            // moveSpeed offset. The cursor is centred on x 176 at the warning's depth.
                            for (int w = 0; w < 10; w++) {
                                if (reserves[w] != null && reserves[w].alive && reserves[w].state == 0) {
                                    reserves[w].setX(GameUtils.toFixed(Sprite.viewLeft(1) + 176 + reserves[w].moveSpeed));
                                    reserves[w].refresh();
                                    Sprite2 sheet = GameCanvas.cursorSprite.sheet();
                                    int width = sheet.getFrameWidth(sheet.frameIndex(GameCanvas.cursorSprite.getAnimation(), GameCanvas.cursorSprite.getFrame()));
                                    GameCanvas.cursorSprite.moveTo(176 - width / 2, reserves[w].screenY);
                                }
                            }
                            if (GameUtils.frameTick % 2 == 0) {
                                for (int w = 0; w < 10; w++) {
                                    if (reserves[w] != null && reserves[w].alive && reserves[w].state == 0) {
                                        // Toggling removed every other frame makes pending
                                        // warnings blink.
                                        reserves[w].removed = !reserves[w].removed;
                                    }
                                }
                            }
                            // After 20 ticks the warnings are armed (state 1) and made visible
                            // again. The timer is left at 20 for the next line.
                            if (--chaseRetries <= 0) {
                                chaseRetries = 20;
                                chasing = true;
                                for (int w = 0; w < 10; w++) {
                                    if (reserves[w] != null && reserves[w].state == 0) {
                                        reserves[w].state = 1;
                                        reserves[w].removed = false;
                                    }
                                }
                            }
                        }
                    } else {
                        chaseRetries = 20;
                        chasing = true;
                    }
                    if (escapeX <= 0) {
                        cursorVisible = false;
                        cursorX = -1;
                    }
                    if (!scrollStalled) {
                        // While a type 18 or 42 unit holds the camera actor, the scroll speed
                        // follows that unit's velX.
                        if (GameCanvas.cameraActor.grabbedBy != null && (GameCanvas.cameraActor.grabbedBy.kind == 18 || GameCanvas.cameraActor.grabbedBy.kind == 42)) {
                            morale = GameCanvas.cameraActor.grabbedBy.velX;
                        }
                        setX(posX + morale);
                        queueDelay += morale;
                        if (GameCanvas.isDirectionKeyDown(0)) {
                            velY = -rangeShort;
                        } else if (GameCanvas.isDirectionKeyDown(1)) {
                            velY = rangeShort;
                        }
                        moveWithCollision(true);
                        if (!isPlayerBusy(GameCanvas.cameraActor.currentAnimation())) {
                            if (currentAnimation() != mappedAnimation(1) && currentAnimation() != mappedAnimation(2)) {
                                if (currentAnimation() == mappedAnimation(8) && (anim.getFrame() == 0 || anim.getFrame() == 3)) {
                                    GameCanvas.startShake(3, 2);
                                }
                            } else if (anim.getFrame() == 1 || anim.getFrame() == 7) {
                                GameCanvas.startShake(3, 2);
                            }
                        }
                    }
                    for (int index = 0; index < count; index++) {
                        Unit obstacle;
                        if (isAlive(entities[order[index]]) && (obstacle = (Unit) entities[order[index]]).kind == 39
                                && obstacle.params[1] == 999) {
                            if (obstacle.alive) {
                                int[] playerBox;
                                // A bounds array of all zeros counts as no box and never collides.
                                if (((playerBox = GameCanvas.cameraActor.bounds)[0] != 0 || playerBox[1] != 0 || playerBox[2] != 0 || playerBox[3] != 0)
                                        && GameUtils.rectsOverlap(playerBox, obstacle.bounds)) {
                                    switch (obstacle.sheetId) {
                                        case 6:
                                            if (obstacle.currentAnimation() >= 24 && obstacle.currentAnimation() <= 27
                                                    || obstacle.currentAnimation() >= 31 && obstacle.currentAnimation() <= 34) {
                                                GameCanvas.cameraActor.setAnimation(mappedAnimation(5), 1);
                                                // The player is pushed 32 pixels clear of the
                                                // obstacle, to whichever side of its vertical middle
                                                // they were on.
                                                if ((playerBox[1] + playerBox[3]) / 2 < (obstacle.bounds[1] + obstacle.bounds[3]) / 2) {
                                                    GameCanvas.cameraActor.setY(obstacle.bounds[1] - GameUtils.toFixed(32));
                                                } else {
                                                    GameCanvas.cameraActor.setY(obstacle.bounds[3] + GameUtils.toFixed(32));
                                                }
                                                damagePlayer(GameCanvas.cameraActor.maxHp / 10);
                                                GameCanvas.playSound(13);
                                                break;
                                            }
                                            if (obstacle.currentAnimation() == 10) {
                                                obstacle.setAnimation(13, 1);
                                                GameCanvas.playSound(11);
                                            }
                                            break;
                                        case 17:
                                            if (obstacle.currentAnimation() == 17) {
                                                obstacle.setAnimation(18, 1);
                                                GameCanvas.playSound(11);
                                                break;
                                            }
                                            if (obstacle.currentAnimation() == 30) {
                                                obstacle.setAnimation(20, 1);
                                                damagePlayer(GameCanvas.cameraActor.maxHp / 10);
                                                GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (morale << 1));
                                                GameCanvas.startShake(5, 10);
                                                GameCanvas.cameraActor.setAnimation(mappedAnimation(11), 1);
                                                GameCanvas.playSound(11);
                                            }
                                            break;
                                        case 19:
                                            if (obstacle.currentAnimation() != 17 && obstacle.currentAnimation() != 18) {
                                                if (obstacle.currentAnimation() == 14) {
                                                    // A subtype 19 obstacle stalls the scroll unless it
                                                    // is met while dashing or in the type-value-4 frame.
                                                    // Meeting it that way sends it off at 3 stepSize.
                                                    if (!dashing && GameCanvas.cameraActor.currentAnimation() != mappedAnimation(4)) {
                                                        scrollStalled = true;
                                                        break;
                                                    }
                                                    scrollStalled = false;
                                                    obstacle.velX = GameUtils.stepSize * 3;
                                                    obstacle.setAnimation(15, 1);
                                                    GameCanvas.startShake(5, 10);
                                                    GameCanvas.cameraActor.setAnimation(mappedAnimation(11), 1);
                                                    GameCanvas.playSound(11);
                                                }
                                                break;
                                            }
                                            obstacle.removed = true;
                                            obstacle.alive = false;
                                            obstacle.explode(obstacle.posX, obstacle.posY, 1);
                                            damagePlayer(GameCanvas.cameraActor.maxHp / 10);
                                            GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (morale << 1));
                                            GameCanvas.cameraActor.setAnimation(mappedAnimation(11), 1);
                                            // continue skips the velocity decay, movement and
                                            // animation tick for this obstacle this tick.
                                            continue;
                                        case 30:
                                            if (obstacle.currentAnimation() == 8) {
                                                obstacle.removed = true;
                                                obstacle.alive = false;
                                                obstacle.state = 2;
                                                obstacle.explode(obstacle.posX, obstacle.posY, 1);
                                                GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (morale << 1));
                                                GameCanvas.cameraActor.setAnimation(mappedAnimation(11), 1);
                                                continue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                switch (obstacle.sheetId) {
                                    case 19:
                                        if (obstacle.currentAnimation() != 18 && obstacle.currentAnimation() == 15) {
                                            obstacle.velX -= GameUtils.stepSize;
                                            if (obstacle.velX <= 0) {
                                                obstacle.velX = 0;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                obstacle.setX(obstacle.posX + obstacle.velX);
                                // Spent subtype 17 and 30 obstacles are dropped once 88 pixels
                                // behind camera base.
                                if (obstacle.posX < (Sprite.viewLeft(1) - 88 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewLeft(1) - 88))
                                        && (obstacle.sheetId == 17 && obstacle.currentAnimation() == 30
                                        || obstacle.sheetId == 30 && obstacle.currentAnimation() == 8)) {
                                    obstacle.removed = true;
                                    obstacle.alive = false;
                                    obstacle.state = 2;
                                }
                                obstacle.anim.update(GameUtils.frameDelta);
                            }
                        }
                    }
                    // Freezing waits out freezeTimer in deltaTime units. Setting hudHidden then
                    // shuts off the input chain above.
                    if (countdownRunning && (countdownMillis -= GameUtils.frameDelta) <= 0) {
                        countdownRunning = false;
                        timeUpMessageShown = true;
                        GameCanvas.hudHidden = true;
                        GameCanvas.cameraActor.setCommand(0);
                    }
                    // While grabbed, every 10th frame costs 20 damage and plays a sound. Strength
                    // drains by 2 per tick, each press of key 4 adds 18, and speed is held at
                    // knockback.
                    if (grabbed) {
                        if (GameUtils.frameTick % 10 == 0) {
                            GameCanvas.playSound(24);
                            damagePlayer(20);
                        }
                        grabStrength -= 2;
                        morale = rangeNear;
                        if (GameCanvas.isDirectionKeyPressed(4)) {
                            grabStrength += 18;
                        }
                        boolean released = false;
                        // Release happens at either end. Draining to 0 also clears hurtCooldown;
                        // struggling up to 100 does not. From 50 with a press every tick the net
                        // gain is 16, so it takes 4 ticks (114); with no presses it takes 25 ticks
                        // to reach 0.
                        if (grabStrength <= 0) {
                            released = true;
                            hurtCooldown = 0;
                        }
                        if (grabStrength >= 100) {
                            released = true;
                        }
                        // grabber is dereferenced here, so grabbed must never be true while
                        // grabber is null.
                        if (released) {
                            grabbed = false;
                            // State 5 (leaving) keeps the released unit from grabbing again at once.
                            grabber.setBobState(5);
                            grabber.continueFacingAnimation(5, -1);
                            grabber.velX = -rangeNear;
                            grabber = null;
                            GameCanvas.cameraActor.setAnimation(mappedAnimation(12), 1);
                        }
                        // A type 42 grabber is pinned to the right edge of this unit's bounds at
                        // their vertical middle.
                        if (grabber != null && grabber.kind == 42) {
                            int[] box = getBounds();
                            grabber.moveTo(box[2], (box[1] + box[3]) / 2);
                        }
                    }
                    // This unlabelled break leaves the type switch, so the animFinished check
                    // after the block is reached only through break vehicleUpdate.
                    break;
                }
                if (isAnimDone()) {
                    setCommand(0);
                }
                break;
            }
            case 27: {
                switch (state) {
                    case 0:
                        if (hp > 0 && (GameCanvas.playerActor.state != 139
                                || !GameUtils.rectsOverlap(GameCanvas.playerActor.getBounds(), bounds))) {
                            break;
                        }
                        setContainerState(1);
                        break;
                    case 1:
                        if (isAnimDone()) {
                            setContainerState(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 29:
                if (alive) {
                    countdown -= GameUtils.frameDelta;
                    if (countdown < 0) {
                        alive = false;
                        countdown = 0;
                        int eventKind = params[6];
                        int eventId = params[5];
                        // Event kind 0 shows a message, 1 and 2 start a scene with false and true,
                        // and any other kind does nothing.
                        if (eventKind == 0) {
                            GameCanvas.triggerScript(eventId);
                        } else if (eventKind == 1) {
                            GameCanvas.restartTrigger(eventId, false);
                        } else if (eventKind == 2) {
                            GameCanvas.restartTrigger(eventId, true);
                        }
                    }
                    if (params[7] != 0) {
                        // params[2] must be nonzero and params[7] must name an existing entity.
                        // For example, params[2] 5 and countdown 3000 set the linked countdown to
                        // 400.
                        Entity linked = findById(params[7]);
                        linked.countdown = (params[2] * 1000 - countdown) / params[2];
                    }
                }
                break;
            case 30:
                // A live type-30 unit is the active unit (mount, struggle opponent of command 161).
                activeUnit = this;
                // The subtype 13 background pauses while the player is in state 258 or 260.
                if (sheetId == 13 && GameCanvas.playerActor.state != 258 && GameCanvas.playerActor.state != 260) {
                    bodySprite.update(GameUtils.frameDelta);
                }
                break;
            case 36: {
                if (alive) {
                    if (dashing && state != 3) {
                        // boss is dereferenced without a check, so this type needs a boss
                        // assigned. A dash hit costs it 100 and knocks it 2 dashSpeed forward, and
                        // downward or upward depending on whether its depth is at most 104.
                        if (GameUtils.rectsOverlap(GameCanvas.cameraActor.getBounds(), boss.getBounds()) && bossHitCooldown <= 0) {
                            bossHitCooldown = 15;
                            boss.hp -= 100;
                            boss.actionPending = true;
                            setMode(1);
                            aimMarkerShown = false;
                            bossHitShowing = true;
                            bossSpeedX = innerRange;
                            boss.setX(boss.posX + (rangeFar << 1));
                            if (boss.screenY <= 104) {
                                bossVerticalDir = 1;
                                boss.setY(boss.posY + (rangeFar << 1));
                                if (sheetId == 2) {
                                    setAnimation(8, 1);
                                } else {
                                    setAnimation(2, 1);
                                }
                            } else {
                                bossVerticalDir = 0;
                                boss.setY(boss.posY - (rangeFar << 1));
                                if (sheetId == 2) {
                                    setAnimation(7, 1);
                                } else {
                                    setAnimation(2, 1);
                                }
                            }
                            GameCanvas.playSound(8);
                        }
                    } else if (GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4) && state != 3
                            && GameUtils.rectsOverlap(GameCanvas.cameraActor.getBounds(), boss.getBounds()) && bossHitCooldown <= 0) {
                        bossHitCooldown = 15;
                        boss.hp -= 60;
                        boss.actionPending = true;
                    }
                    if (sheetId == 2) {
                        if ((currentAnimation() == 8 || currentAnimation() == 7) && isAnimDone()) {
                            setAnimation(3, -1);
                        }
                    } else if (currentAnimation() == 2 && isAnimDone()) {
                        setAnimation(1, -1);
                    }
                    if (--bossHitCooldown > 0) {
                        if (GameUtils.frameTick % 2 == 0) {
                            anim.setFlip(1);
                        } else {
                            anim.setFlip(0);
                        }
                    } else {
                        anim.setFlip(0);
                    }
                    // This reads as (pending hit and dead) or time out. The overlay is created
                    // only when a hit is pending.
                    if (boss.actionPending && boss.hp <= 0 || escapeX <= 0) {
                        if (boss.actionPending) {
                            overlay = new Sprite(GameCanvas.sprites[6], 0, 0);
                            overlay.setAnimation(1, -1);
                        }
                        cursorVisible = false;
                        cursorX = -1;
                        setMode(3);
                        boss.actionPending = false;
                    }
                    switch (state) {
                        case 0:
                            if (screenX <= 176) {
                                setMode(1);
                            }
                            break;
                        case 1:
                            // cooldown drops every tick, so after a hit the boss waits 16 ticks
                            // before moving again.
                            if (bossHitCooldown < 0) {
                                // The boss retreats beyond 176 and has an even chance to advance
                                // below 116. Its speed is also jittered by up to one stepSize
                                // either way.
                                if (screenX > 176) {
                                    bossSpeedX = markerSize;
                                } else if (screenX < 116 && GameUtils.randomInt(0, 100) < 50) {
                                    bossSpeedX = innerRange;
                                }
                                bossSpeedX += GameUtils.randomInt(-1, 1) * GameUtils.stepSize;
                                chooseTurn();
                                if (--attackCountdown < 0) {
                                    setMode(2);
                                    attackCountdown = attackDelay;
                                    attackTicks = 25;
                                }
                            }
                            break;
                        case 2:
                            if (--attackTicks < 0) {
                                // Alternation swaps modes 1 and 2; mode 0 switches to 2.
                                if (bossAlternates) {
                                    if (bossAttack == 2) {
                                        bossAttack = 1;
                                    } else {
                                        bossAttack = 2;
                                    }
                                }
                                setMode(1);
                                aimMarkerShown = false;
                                break;
                            }
                            bossSpeedX = morale;
                            chooseTurn();
                            if (bossAttack == 0) {
                                Entity player = GameCanvas.cameraActor;
                                if (aimMarker == null) {
                                    (aimMarker = (Unit) create(new int[]{0, -2, 0, 0, 0})).activate();
                                }
                                GameCanvas.playSoundAt(17);
                                // The beam only hits within 40 depth of the player and then costs
                                // 25 per tick.
                                if (Math.abs(player.screenY - screenY) > 40) {
                                    aimMarkerShown = false;
                                    break;
                                }
                                aimMarkerShown = true;
                                int[] box = player.getBounds();
                                aimMarker.moveTo(box[2], box[3] + box[1] >> 1);
                                aimMarker.setAnimation(25, -1);
                                damagePlayer(25);
                                if (player.currentAnimation() != mappedAnimation(8) && player.currentAnimation() != mappedAnimation(1)
                                        && player.currentAnimation() != mappedAnimation(2)) {
                                    break;
                                }
                                player.setAnimation(mappedAnimation(11) + GameUtils.randomInt(0, 3), 1);
                                break;
                            }
                            if (bossAttack == 1) {
                                Entity player = GameCanvas.cameraActor;
                                if (currentAnimation() == 3 && anim.getFrame() == 2) {
                                    // Setting attackTicks to -1 makes the next tick end the
                                    // attack, so a shot is fired only once.
                                    attackTicks = -1;
                                    int travelTime = directionToward(player.posX, player.posY, true);
                                    int startX = posX + GameUtils.toFixed(-50);
                                    int startY = posY + GameUtils.toFixed(-58);
                                    int targetOffset;
                                    // The shot lands 176, 132 or 88 pixels past camera base for
                                    // morale 0, 1 and 2, or 308 when bossMode is nonzero.
                                    if (selectedX == 0) {
                                        if (moraleStage == 0) {
                                            targetOffset = 176;
                                        } else if (moraleStage == 1) {
                                            targetOffset = 132;
                                        } else {
                                            targetOffset = 88;
                                        }
                                    } else {
                                        targetOffset = 308;
                                    }
                                    spawnChild(startX, startY, GameUtils.toFixed(Sprite.viewLeft(1) + targetOffset), player.posY, travelTime);
                                }
                                break;
                            }
                            playDeathAnim();
                            break;
                        case 3:
                            if (overlay != null && overlay.getFrame() == 2) {
                                GameCanvas.playSound(16);
                            }
                            // The exit phase ends with removal once travel reaches 276; horizontal
                            // movement stops past that.
                            if (screenX >= 276) {
                                alive = false;
                                removed = true;
                                overlay = null;
                            }
                            break;
                        default:
                            break;
                    }
                    if (screenX <= 276) {
                        setX(posX + bossSpeedX);
                    }
                    if (bossVerticalDir == 0) {
                        velY = -bossVerticalSpeed;
                    } else if (bossVerticalDir == 1) {
                        velY = bossVerticalSpeed;
                    } else {
                        velY = 0;
                    }
                    if (selectedX == 0) {
                        moveWithCollision(true);
                        break;
                    }
                    // With bossMode nonzero, the boss falls back to phase 0 whenever it drifts
                    // past 176, except while exiting.
                    if (state != 3 && screenX > 176) {
                        setMode(0);
                    }
                    moveWithCollision(false);
                }
                break;
            }
            case 0:
                updateGauge();
                break;
            case 40:
                updateFade();
                break;
            case 42:
                if (GameCanvas.isSpecialMode()) {
                    updateActive();
                    break;
                }
                updateChaseCreature();
                break;
            case 43:
                updateSpike();
                break;
            default:
                break;
        }
        // This runs after every type except the returns of case 12.
        if (animStartFrame > 0) {
            animStartFrame--;
        }
    }


    // World box (fixed) of the current frame: the reach of an attack frame.
    private int[] getAttackBox() {
        int[] box = new int[4];
        fillBox(box);
        return box;
    }

    // The pushed-back, hurt and dying animations (slots 5, 6 and 14) raise no dust.
    private static boolean isPlayerBusy(int animation) {
        return animation == mappedAnimation(5) || animation == mappedAnimation(6) || animation == mappedAnimation(14);
    }

    // Type 43 stays on the unit it is drawn over: the camera actor in special mode, else the player.
    private void updateSpike() {
        Entity ent = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor;
        if (ent != null) {
            moveTo(ent.posX, ent.posY);
        }
    }

    private void drawAt(int x, int y) {
        if (anim == null) {
            return;
        }
        anim.flipFlags = super.renderFlags;
        anim.moveTo(x, y);
        anim.draw();
    }

    private static void drawSprite(Sprite sprite, int x, int y) {
        sprite.moveTo(x, y);
        sprite.draw();
        if (!GameCanvas.busy) {
            sprite.update(GameUtils.frameDelta);
        }
    }

    // The player is drawn only on foot; while it rides activeUnit (hidden) that unit is drawn.
    private static void drawEntity(Unit unit) {
        if (!hidden) {
            unit.anim.draw();
        }
    }

    // Event 24: the unit stops where it stands, the player back to standing.
    void stopAction() {
        if (super.kind == 5 && !hidden) {
            resetMove();
        } else {
            stopMoving();
        }
    }

    final void render() {
        // A "break drawing" skips the shared clock drawing that follows the switch. A plain break
        // (states 5, 18, 22) runs it. The state 24 cursor check after the block runs in both
        // cases. Any early return skips all of it.
        drawing:
        {
            switch (super.kind) {
                case -6:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case -5:
                case -4:
                case -3:
                case 0:
                case 16:
                    if (super.kind == 0) {
                        // While a flying unit is not allowed, this unit is hidden if aimMarker
                        // has the same kind.
                        if (!aimMarkerShown && aimMarker != null && super.faction == aimMarker.faction) {
                            return;
                        }
                        // battleOver is reset to false in every renderOverlays call.
                        if (!battleOver) {
                            if (autoMove || GameCanvas.isSpecialMode()) {
                                drawAt(super.screenX, super.screenY);
                                return;
                            }
                            // direction hints around the unit
                            Graphics screen = GameUtils.screenGraphics;
                            Entity entity = this;
                            // The four hint frames (77 up, 76 right, 75 down, 74 left) pulse
                            // outward or inward depending on the sign of impactY + gaugeValue.
                            GameCanvas.sprites[16].draw(screen, 77, entity.screenX, entity.screenY - (impactY + gaugeValue < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(impactY + gaugeValue)), 0);
                            GameCanvas.sprites[16].draw(screen, 76, entity.screenX + (impactY + gaugeValue < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(impactY + gaugeValue)), entity.screenY, 0);
                            GameCanvas.sprites[16].draw(screen, 75, entity.screenX, entity.screenY + (impactY + gaugeValue < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(impactY + gaugeValue)), 0);
                            GameCanvas.sprites[16].draw(screen, 74, entity.screenX - (impactY + gaugeValue < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(impactY + gaugeValue)), entity.screenY, 0);
                        }
                        return;
                    }
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 5:
                    if (alarmOn) {
                        spriteSheet.moveTo(GameCanvas.playerActor.screenX, GameCanvas.playerActor.screenY - 60);
                        spriteSheet.draw();

                        if (!GameCanvas.busy) {
                            spriteSheet.update(GameUtils.frameDelta);
                        }
                    }
                    break;

                case 6:
                    anim.sheet().cacheImage(params[14]);
                    anim.flipFlags = super.renderFlags;
                    anim.moveTo(super.screenX, super.screenY + lastState);
                    anim.draw();
                    // Restores the full 176x208 screen clip before the effects are drawn.
                    GameUtils.setClip(0, 0, 176, 208);
                    if (follower != null && follower.alive && sprite.isFinished()) {
                        setEnabled(follower, false);
                    }
                    drawSelection();
                    break drawing;

                case 8:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 12:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 18:
                case 22:
                    break;

                case 20:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 23:
                case 24:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 27:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 28:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 29:
                    if (alive) {
                        GameUtils.setColor(0);
                        GameUtils.fillRect(super.screenX, super.screenY, params[0], params[1]);
                        GameUtils.setColor(0xff00ff);
                        GameUtils.fillRect(super.screenX + 2, super.screenY + 2, params[0] - 4, params[1] - 4);
                        GameUtils.setColor(0xffffff);

                        // The inner fill shrinks as countdown grows toward params[2]*1000. For
                        // example, params[1]=20, params[2]=2 and countdown=1000 give 20*1000/2/1000
                        // - 4 = 6. Multiplying before dividing keeps the precision. params[2] must
                        // be nonzero.
                        GameUtils.fillRect(super.screenX + 2, super.screenY + 2, params[0] - 4, params[1] * (params[2] * 1000 - super.countdown) / params[2] / 1000 - 4);
                    }
                    break drawing;

                case 30:
                    if (super.sheetId == 13 && currentAnimation() != 34) {
                        bodySprite.sheet().draw(GameUtils.screenGraphics, anim.getFrame(), super.screenX, super.screenY, super.renderFlags);
                    }
                    drawAt(super.screenX, super.screenY + activeUnit.lastState);
                    if (super.sheetId == 13) {
                        if (currentAnimation() != 34) {
                            // Indexed by anim.getFrame(), so the current animation must have at
                            // most 7 frames.
                            int[] shadowOffsets = {6, 18, 22, 24, 24, 24, 24};
                            int shadowOffset = 0;
                            if (currentAnimation() == 20) {
                                shadowOffset -= shadowOffsets[anim.getFrame()];
                            } else if (currentAnimation() == 21) {
                                shadowOffset += shadowOffsets[anim.getFrame()];
                            }
                            shadowSprite.moveTo(super.screenX + shadowOffset, super.screenY + activeUnit.lastState);
                            shadowSprite.draw();
                        }
                    } else {
                        drawSprite(weaponSprite, super.screenX + 10, (super.screenY - 10) + activeUnit.lastState);
                        drawSprite(effectSprite, super.screenX - 10, (super.screenY + 20) + activeUnit.lastState);
                    }

                    if (hidden && GameCanvas.playerActor.state == 257) {
                        GameCanvas.dialogPanel.setAnimation(15, -1);
                        // The bubble is placed 40 pixels toward the middle of the 176-wide screen,
                        // so it stays visible near either edge.
                        GameCanvas.dialogPanel.moveTo(super.screenX + ((super.screenX < 88) ? (+1) : (-1)) * 40, super.screenY - 40);
                        GameCanvas.dialogPanel.draw();
                    }
                    break drawing;

                case 31:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 32:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 33:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 36: {
                    drawAt(super.screenX, super.screenY);
                    Unit unit = this;
                    if (unit.alive && unit.state != 3) {
                        unit.update();
                        // health bar above the unit
                        int offsetX = Entity.screenPos[0] - 50;
                        int offsetY = Entity.screenPos[1] - 58;
                        GameUtils.setColor(0);
                        // The 41x4 outline surrounds the 40x3 bar, with one pixel of border on
                        // each side.
                        GameUtils.drawRect(offsetX - 1, offsetY - 1, 41, 4);
                        GameUtils.setColor(0xffffff);
                        GameUtils.fillRect(offsetX, offsetY, 40, 3);
                        int barColor = 0xff00;
                        // The bar turns red at two fifths of maxHp or below. With maxHp 100, hp 40
                        // is red and the bar is 16 wide. maxHp must be nonzero.
                        if (unit.hp <= (unit.maxHp << 1) / 5) {
                            barColor = 0xff0000;
                        }
                        GameUtils.setColor(barColor);
                        GameUtils.fillRect(offsetX, offsetY, unit.hp * 40 / unit.maxHp, 3);
                        if (selectedX == 0 && bossAttack == 1) {
                            int distance = unit.directionToward(GameCanvas.cameraActor.posX, GameCanvas.cameraActor.posY, true);

                            int originX = unit.posX + GameUtils.toFixed(-50);
                            int originY = unit.posY + GameUtils.toFixed(-58);

                            int[] targetBox;
                            int targetX = ((targetBox = GameCanvas.cameraActor.bounds)[0] + targetBox[2]) / 2;
                            int targetY = GameCanvas.cameraActor.posY;

                            if (attackCountdown <= 20) {
                                drawAimArc(originX, originY, targetX, targetY, distance);
                                toScreen(targetX, targetY);
                                Entity.spriteCache[3].draw(GameUtils.screenGraphics, 65, Entity.screenPos[0], Entity.screenPos[1], 0);
                            }
                        } else if (bossAttack == 0) {
                            int originX = Entity.screenPos[0] - 76;
                            int originY = Entity.screenPos[1] - 28;
                            int targetX = originX - 176 - 88;
                            int targetY = originY;
                            if (attackCountdown <= 20 && hurtCooldown <= 0) {
                                boolean visible = true;
                                if (attackCountdown <= 12) {
                                    // At low focus the aim line shows on only one tick out of
                                    // four, which makes it flash.
                                    visible = (GameUtils.frameTick % 4) > 2;
                                }
                                if (visible) {
                                    GameUtils.screenGraphics.setColor(0xff0000);
                                    GameUtils.screenGraphics.drawLine(originX, originY, targetX, targetY + 1);
                                }
                            }
                            if (unit.state == 2 && hurtCooldown <= 0) {
                                int randY = GameUtils.randomInt(-10, 10);
                                // The three yellow lines are drawn only on even ticks. The middle
                                // one jitters by up to 10 pixels.
                                if (GameUtils.frameTick % 2 == 0) {
                                    Transition.drawColoredLine(GameUtils.screenGraphics, originX, originY, targetX, targetY - 1, 0xffee00);
                                    Transition.drawColoredLine(GameUtils.screenGraphics, originX, originY, targetX, targetY + randY, 0xffee00);
                                    Transition.drawColoredLine(GameUtils.screenGraphics, originX, originY, targetX, targetY + 1, 0xffee00);
                                }
                            }
                        }
                    }
                    if (bossAttack == 2 && super.state == 2 && attackTicks >= 0 && markerSprite != null) {
                        drawSprite(markerSprite, super.screenX, super.screenY);
                    }
                    if (deathSprite != null && alive) {
                        // These thresholds nest: at 200 or below both alert sprites are drawn.
                        if (super.hp <= 600) {
                            drawSprite(deathSprite, super.screenX, super.screenY);
                        }
                        if (super.hp <= 200) {
                            drawSprite(projectileSprite, super.screenX, super.screenY);
                        }
                    }
                    break drawing;
                }

                case 39:
                    drawAt(super.screenX, super.screenY);
                    break drawing;

                case 40: {
                    Graphics screen = GameUtils.screenGraphics;
                    Entity unit = this;
                    drawAt(unit.screenX, unit.screenY);
                    switch (unit.state) {
                        case 2: {
                            // The destination is copied into locals before the next toScreen call
                            // replaces Entity.screenPos.
                            int dstX = (Entity.screenPos = toScreen(unit.params[7], unit.params[8]))[0];
                            int dstY = Entity.screenPos[1];

                            int srcX = (Entity.screenPos = toScreen(unit.params[9], unit.params[10]))[0];
                            int srcY = Entity.screenPos[1];

                            // The lines are spread across the axis the beam is thinner on. A
                            // mostly vertical beam spreads in x, a mostly horizontal one in y.
                            boolean steep = Math.abs(srcY - dstY) > Math.abs(srcX - dstX);
                            int stepY = 0;
                            int stepX = 0;
                            int offsetX = 0;
                            int offsetY = 0;

                            // spread the parallel lines across the thinner axis
                            if (steep) {
                                // Centres the spread on the beam. With 5 colours the offsets run
                                // from -2 to 2.
                                offsetX = -(highlightColors.length >> 1);
                                stepX = 1;
                            } else {
                                offsetY = -(highlightColors.length >> 1);
                                stepY = 1;
                            }

                            unit.auxSprite.moveTo(srcX, srcY);
                            unit.auxSprite.draw();

                            for (int line = 0; line < highlightColors.length; line++) {
                                // The centre line takes the colour from params[15]. The lines
                                // around it take the first entry of each highlightColors row.
                                screen.setColor(line == highlightColors.length >> 1 ? unit.params[15] : highlightColors[line][0]);

                                screen.drawLine(dstX + offsetX, dstY + offsetY, srcX + offsetX, srcY + offsetY);

                                offsetX += stepX;
                                offsetY += stepY;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break drawing;
                }

                case 42:
                    drawAt(super.screenX, super.screenY - lastState);
                    break drawing;

                case 43: {
                    // The marker follows the camera actor in special mode and the player
                    // otherwise, 78 pixels above it.
                    Entity ent = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor;
                    drawAt(ent.screenX, ent.screenY - 78);
                    break drawing;
                }

                default:
                    break drawing;
            }

            anim.flipFlags = super.renderFlags;
            anim.moveTo(super.screenX, super.screenY + lastState);
            if (super.kind == 5 && super.faction == GameCanvas.sideInPlay && GameCanvas.mode == 0 && !hidden && GameCanvas.cursorSprite != null && GameCanvas.selectedOption == 1) {
                GameCanvas.cursorSprite.moveTo(super.screenX, super.screenY);
                GameCanvas.cursorSprite.draw();
            }

            // State 5 is drawn through drawEntity instead of the animation clock.
            if (super.kind == 5) {
                drawEntity(this);
            } else {
                anim.draw();
            }
            GameUtils.setClip(0, 0, 176, 208);
            if (super.kind == 18 || super.kind == 22 || super.kind == 5) {
                if (follower != null && follower.alive && sprite.isFinished()) {
                    setEnabled(follower, false);
                }
                drawSelection();
            }
        }

        if (super.kind == 24 && super.state == 3 && super.screenY > 328) {
            GameCanvas.cursorSprite.setAnimation(35, -1);
            // The cursor is held inside x 30..146 on a fixed row while the unit is below y 328.
            GameCanvas.cursorSprite.moveTo(super.screenX < 30 ? 30 : super.screenX > 146 ? 146 : super.screenX, 178);
            GameCanvas.cursorSprite.draw();
        }
    }

    static void renderOverlays() {
        if (!hidden && GameCanvas.playerActor != null && !GameCanvas.playerActor.inactive) {
            Graphics g = GameUtils.screenGraphics;
            Unit unit = GameCanvas.playerActor;
            // Guards the division below: maxHp must be positive and hp not negative. With hp 30,
            // maxHp 60 and spawnTimer 40, the bar is 20 wide.
            if (unit.hp >= 0 && unit.maxHp > 0) {
                int barWidth = (unit.hp * spawnTimer) / unit.maxHp;
                Sprite2 spr = GameCanvas.sprites[16];
                int x = unit.screenX + spr.offsetX(72);
                int y = unit.screenY + spr.offsetY(72);
                int width = spr.getFrameWidth(72);
                spr.draw(g, 72, unit.screenX, unit.screenY, 0);
                GameUtils.setClip(g, x, y, barWidth, width);
                spr.draw(g, 73, unit.screenX, unit.screenY, 0);
                GameUtils.setClip(g, 0, 0, 176, 208);
            }
        }

        // Cleared on every overlay pass, so render's state 0 hints depend only on this frame.
        battleOver = false;
        if (aimMarkerShown && aimMarker != null) {
            aimMarker.update();
            aimMarker.render();
            if (aimMarker.currentAnimation() == 24 && autoMove) {
                drawAimArc(GameCanvas.playerActor.posX, GameCanvas.playerActor.posY, aimMarker.posX, aimMarker.posY, GameCanvas.playerActor.direction);
            }
        }

        if (grabPromptShown) {
            spriteSheet.update(GameUtils.frameDelta);
            spriteSheet.draw();
        }

        if (GameCanvas.isSpecialMode()) {
            if (grabbed) {
                GameCanvas.dialogPanel.setAnimation(18, -1);
                int panelX = GameCanvas.cameraActor.screenX + 40;
                int panelY = GameCanvas.cameraActor.screenY - 50;
                GameCanvas.dialogPanel.moveTo(panelX, panelY);
                GameCanvas.dialogPanel.draw();
                GameUtils.setColor(0);
                int barX = panelX - 25;
                int barY = (panelY - 3) - 10;
                GameUtils.fillRect(barX - 1, barY - 1, 52, 5);
                GameUtils.setColor(0xff0000);
                GameUtils.fillRect(barX, barY, (grabStrength * 50) / 100, 3);
            }
            if (bossHitShowing && hitSprite != null) {
                // GameCanvas.busy stays set while the action sprite plays. While it is set, render's
                // state 5 stops advancing spriteSheet. It is cleared when the sprite finishes.
                GameCanvas.busy = true;
                int[] bossBox;
                // The sprite is anchored at the vertical middle of the boss box.
                Entity.toScreen((bossBox = boss.getBounds())[0], (bossBox[1] + bossBox[3]) >> 1);
                hitSprite.moveTo(Entity.screenPos[0], Entity.screenPos[1]);
                hitSprite.draw();
                hitSprite.update(GameUtils.frameDelta);
                if (hitSprite.isFinished()) {
                    bossHitShowing = false;
                    GameCanvas.busy = false;
                    hitSprite.setAnimation(17, 1, true);
                }
            }
            // The cursor shows on two ticks out of every four.
            if (!GameCanvas.busy && GameCanvas.mode == 0 && !chasing && (GameUtils.frameTick % 4) >= 2) {
                GameCanvas.cursorSprite.setAnimation(35, -1);
                GameCanvas.cursorSprite.draw();
            }
        }
    }

    /**
     * bounds holds left, top, right and bottom in world units, offset from the origin.
     */
    final void updateBounds() {
        switch (super.kind) {
            case 5:
                if (hidden) {
                    int[] offsets;
                    // While hidden, the box offsets follow activeUnit's sheetId and action, not
                    // this unit's own.
                    if (activeUnit.sheetId == 13) {
                        if (activeUnit.currentAnimation() == 9 || activeUnit.currentAnimation() == 10) {
                            offsets = pathCache[0];
                        } else if (activeUnit.currentAnimation() == 12 || activeUnit.currentAnimation() == 13) {
                            offsets = pathCache[2];
                        } else {
                            offsets = pathCache[1];
                        }
                    } else {
                        offsets = attackOffsets;
                    }
                    bounds[0] = super.posX + offsets[0];
                    bounds[1] = super.posY + offsets[1];
                    bounds[2] = super.posX + offsets[2];
                    bounds[3] = super.posY + offsets[3];
                    return;
                }
                bounds[0] = super.posX + Entity.defaultBox[0];
                bounds[1] = super.posY + Entity.defaultBox[1];
                bounds[2] = super.posX + Entity.defaultBox[2];
                bounds[3] = super.posY + Entity.defaultBox[3];
                return;
            case 6:
            case 18:
            case 22:
            case 42:
                // In special mode these states fall back to the default bounds.
                if (!GameCanvas.isSpecialMode()) {
                    bounds[0] = GameUtils.toFixed(-8) + super.posX;
                    bounds[1] = GameUtils.toFixed(-16) + super.posY;
                    bounds[2] = GameUtils.toFixed(8) + super.posX;
                    bounds[3] = super.posY;
                    return;
                }
                break;
            case 23:
            case 36:
                // A centred square, 16 scaled units on each side of the origin.
                bounds[0] = GameUtils.toFixed(-16) + super.posX;
                bounds[1] = GameUtils.toFixed(-16) + super.posY;
                bounds[2] = GameUtils.toFixed(16) + super.posX;
                bounds[3] = GameUtils.toFixed(16) + super.posY;
                return;

            default:
                break;
        }
        super.updateBounds();
    }

    final void onEvent(int event, int value, int extra) {
        // Units in state 4 use their own meaning for events 10 to 12 and ignore all other events.
        if (super.kind == 4) {
            Unit unit = this;
            switch (event) {
                case 10:
                    unit.state &= ~4;
                    unit.performAction();
                    return;
                case 11:
                    unit.alive = true;
                    unit.state &= ~4;
                    // Only params[1] values 0 and 12 change the marked areas, and each writes to a
                    // different buffer.
                    if (unit.params[1] == 0) {
                        GameCanvas.markRect(GameCanvas.saveData, unit.bounds, 0);
                        return;
                    }
                    break;
                case 12:
                    unit.alive = false;
                    if (unit.params[1] == 0) {
                        GameCanvas.markRect(GameCanvas.saveData, unit.bounds, 1);
                        return;
                    }
                    if (unit.params[1] == 12) {
                        GameCanvas.markRect(saveData, unit.bounds, 1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (event) {
            case 10:
                alive = value == 1;
                if (isSupportKind(super.kind) && !active) {
                    initBlock();
                }
                return;

            case 20:
                inactive = false;
                return;

            case 21:
                inactive = true;
                // Only states 18 and 22 also drop the selection.
                if (super.kind != 18 && super.kind != 22) {
                    break;
                }
                alive = false;
                return;

            case 22:
                // Sets bit 28. Event 23 clears it.
                setFlag(268435456);
                return;

            case 23:
                clearFlag(268435456);
                if (super.kind == 5 && !hidden) {
                    startMove();
                    return;
                }
                break;

            case 24:
                stopAction();
                return;

            case 25:
                super.drawOrder = value;
                return;

            case 26:
                super.direction = value;
                return;

            case 27: {
                Unit unit = this;
                if (super.state != 7 && unit.state != 0 && unit.kind != -1) {
                    // The id must name a Unit, or the cast throws. goalPoint must already be
                    // allocated, since the field starts as null.
                    Entity target = (Unit) Entity.findById(value);
                    unit.goalPoint[0] = target.posX;
                    unit.goalPoint[1] = target.posY;
                    unit.alive = true;
                    unit.setSoldierState(12);
                    break;
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Clears actor and sprite references between stages. Flags such as hidden, aimMarkerShown and
     * battleOver are left as they are.
     */
    public static void resetStatics() {
        GameCanvas.playerActor = null;
        GameCanvas.cameraActor = null;
        GameCanvas.sideInPlay = -1;
        GameCanvas.cameraSubject = null;
        lastUnit = null;
        pendingOwner = null;
        aimMarker = null;
        bodySprite = null;
        shadowSprite = null;
        weaponSprite = null;
        effectSprite = null;
        iconSprite = null;
        hitSprite = null;
        deathSprite = null;
        projectileSprite = null;
        markerSprite = null;
        targetCandidates = null;
    }

    /**
     * Uses the same direction numbering as DIRECTION_OFFSETS, with 7/10 standing in for the
     * diagonal factor. With amount 10, direction 1 adds 7 and direction 2 adds 10. Small amounts
     * truncate, so amount 1 on a diagonal moves 0. Any direction outside 0..7 leaves x
     * unchanged.
     */
    private static int shiftX(int x, int direction, int amount) {
        if (direction == 1 || direction == 3) {
            x += (amount * 7) / 10;
        } else if (direction == 2) {
            x += amount;
        } else if (direction == 7 || direction == 5) {
            x -= (amount * 7) / 10;
        } else if (direction == 6) {
            x -= amount;
        }

        return x;
    }

    /**
     * The y counterpart of shiftX, where up is negative: direction 0 subtracts the full amount and
     * 1 or 7 subtract 7/10 of it.
     */
    private static int shiftY(int y, int direction, int amount) {
        if (direction == 7 || direction == 1) {
            y -= (amount * 7) / 10;
        } else if (direction == 0) {
            y -= amount;
        } else if (direction == 3 || direction == 5) {
            y += (amount * 7) / 10;
        } else if (direction == 4) {
            y += amount;
        }

        return y;
    }

    /**
     * Velocity is recomputed at once, so the new speed applies from this frame rather than from
     * the next direction change.
     */
    void setSpeed(int newSpeed) {
        this.speed = newSpeed;
        updateVelocity();
    }

    /**
     * The elapsed time is capped at one frame interval so a long stall cannot produce one huge
     * step. With step 50, value 4 and frameRate 20, the result is 50*4*20/1000 = 4.
     */
    private static int scaleByTime(int value) {
        int step;
        if (GameUtils.frameDelta >= Constants.frameInterval) {
            step = Constants.frameInterval;
        } else {
            step = GameUtils.frameDelta;
        }
        return step * value * Config.frameRate / 1000;
    }

    private void updateVelocity() {
        int step;
        if (GameUtils.frameDelta >= Constants.frameInterval) {
            step = Constants.frameInterval;
        } else {
            step = GameUtils.frameDelta;
        }
        // Same capped time step as scaleByTime, applied to this unit's speed.
        int timeStep = step * this.speed * Config.frameRate / 1000;
        if (GameCanvas.cheatGhostMode && this == GameCanvas.playerActor && !hidden) {
            // In this debug case the step is fixed and no longer depends on frame time.
            timeStep = 3 * baseSpeed;
        }

        // super.direction must be 0..7 or the table lookup throws. With timeStep 10 and direction
        // 1, velX = 181*10/256 = 7 and velY = -7.
        velX = DIRECTION_OFFSETS[super.direction][0] * timeStep / 256;
        velY = DIRECTION_OFFSETS[super.direction][1] * timeStep / 256;
    }


	private void moveWithCollision(boolean checkCollision){
		if (hidden)
		{
			if (super.state == 253)
				return;
		}
		else if (super.state==145||super.state==147||super.state==138||super.state==131)
			return;

		if (velX == 0 && velY == 0)
		{
			initialized = false;
			return;
		}

		int[] box = bounds;

		if (checkCollision && GameCanvas.cheatGhostMode == false)
		{
			int oldVelX = velX;
			int oldVelY = velY;

			if (isSpecialState() && hidden)
			{
				int leftSteps = 0;
				int rightSteps = 0;
				for (int i = 0; i < 2; i++)
				{
					velX = oldVelX;
					scratchBox[0] = box[0] + velX;
					scratchBox[1] = box[1] + velY;
					scratchBox[2] = box[2] + velX;
					scratchBox[3] = box[3] + velY;
					while (collidesWithTiles(box, scratchBox))
					{
						if (i == 0)
							leftSteps++;
						else if (i == 1)
							rightSteps++;
						// Each probe nudges velX by a quarter tile (12 px >> 2, in fixed point).
						// Pass 0 steps left and pass 1 steps right until the box clears the tiles,
						// so leftSteps counts left steps and rightSteps counts right steps.
						velX = oldVelX
								+ (GameUtils.toFixed(12) >> 2) * ((i == 0) ? -leftSteps : rightSteps);

						scratchBox[0] = box[0] + velX;
						scratchBox[1] = box[1] + velY;
						scratchBox[2] = box[2] + velX;
						scratchBox[3] = box[3] + velY;

						if (((scratchBox[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(scratchBox[0])) >= 0 || i != 0)
								&& ((scratchBox[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(scratchBox[2])) < Sprite.getLayerWidth(2) * 12 || i != 1))
							continue;
						// 到达地图边缘，此方向不可用
						if (i == 0)
							leftSteps = 268435455;
						else if (i == 1)
							rightSteps = 268435455;
						break;
					}
				}

				// 268435455 marks a side that hit the map edge. The smaller count wins and a tie
				// goes right. For example, 2 steps left against 3 right gives velX = oldVelX - 2
				// quarter tiles. If both sides hit the edge, the unit stops.
				if (leftSteps != rightSteps || leftSteps != 268435455)
				{
					if (leftSteps < rightSteps)
						velX = oldVelX - leftSteps * (GameUtils.toFixed(12) >> 2);
					else
						velX = oldVelX + rightSteps * (GameUtils.toFixed(12) >> 2);
				}
				else
				{
					velX = 0;
					velY = 0;
				}
			}
			else
			{
				if (isSpecialState())
				{
					// params[29] comes from setSlope. On slope 1, moving right also
					// climbs (velY = -181 * speed / 256, so -181 when speed is 256) and moving
					// left descends. Slope 2 is the mirror of this.
					if (params[29] == 1)
					{
						if (velX > 0)
							velY = DIRECTION_OFFSETS[1][1] * speed / 256;
						else if (velX < 0)
							velY = DIRECTION_OFFSETS[5][1] * speed / 256;
					}
					else if (params[29] == 2)
					{
						if (velX > 0)
							velY = DIRECTION_OFFSETS[7][1] * speed / 256;
						else if (velX < 0)
							velY = DIRECTION_OFFSETS[3][1] * speed / 256;
					}
				}

				boolean collided = true;
				int i = 0;
				while (collided && i < 3)
				{
					if (i == 1)
					{
						velX = 0;
						velY = oldVelY;
					}
					else if (i == 2)
					{
						velX = oldVelX;
						velY = 0;
					}

					if (velX == 0 && velY == 0)
					{
						i++;
						continue;
					}

					scratchBox[0] = box[0] + velX;
					scratchBox[1] = box[1] + velY;
					scratchBox[2] = box[2] + velX;
					scratchBox[3] = box[3] + velY;

					collided = collidesWithTiles(box, scratchBox);
					i++;
				}
				if (i >= 2 && collided)
				{
					velX = 0;
					velY = 0;
				}
				initialized = collided;
			}

			if (isPlayerKind())
			{
				if (isSpecialState() && super.state != 253 && hidden == false)
				{
					if (initialized)
						if (!GameCanvas.isTileOfType((super.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posX)) / 12,
								(super.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posY)) / 12, 64))
						{
							// When blocked and not on a type-64 tile, a flier tries a sidestep.
							// Only a single-axis result is kept, and a diagonal one is discarded.
							velY = findDetourDirection(box, false, oldVelX)
									* rangeExtra;
							velX = findDetourDirection(box, true, oldVelY)
									* rangeExtra;
							if (velX == 0 || velY == 0)
							{
							}
							else
							{
								velX = 0;
								velY = 0;
							}
						}
						else
						{
							velX = 0;
							velY = 0;
						}
				}
				if (GameCanvas.cheatGhostMode == false)
					seekNearestTarget(true);
			}
			else
			{
				if (super.kind == 23 && this == GameCanvas.cameraActor)
				{
					;
				}
				else
					seekNearestTarget(true);
			}
			// Type 5 may not leave the 176x208 px camera view. Each velocity component that would
			// cross it is zeroed separately.
			if (super.kind == 5)
			{
				if (posX + velX <= GameCanvas.camera.posX || posX + velX >= GameCanvas.camera.posX + GameUtils.toFixed(176))
				{
					velX = 0;
				}
				if (posY + velY <= GameCanvas.camera.posY || posY + velY >= GameCanvas.camera.posY + GameUtils.toFixed(208))
				{
					velY = 0;
				}
			}
			setX(posX + velX);
			setY(posY + velY);
		}
		else
		{
			setX(posX + velX);
			setY(posY + velY);
		}
	}

	private void setSlope(int tileType)
	{
		if (tileType == 19)
			params[29] = 1;
		else if (tileType == 21)
			params[29] = 2;
		else
			params[29] = 0;
	}

	private static boolean isPassableTile(int tileType)
	{

		// Only the low 5 bits count, so flag bits such as the 0x40 added in drawTiles do not
		// change passability. Codes 0..15 are passable. A byte of -1 masks to 31 and is not.
		tileType &= 0x1f;

		if (tileType >= 0 && tileType <= 15)
			return true;
		else
			return false;
	}

	private boolean collidesWithTiles(int[] oldRect, int[] newRect)
	{
		// Any edge at or beyond the map border counts as a collision. The left and top tests
		// include 0.
		if (newRect[0] <= 0)
		{
			return true;
		}
		if (newRect[1] <= 0)
		{
			return true;
		}
		if ((newRect[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[2])) >= Sprite.getLayerWidth(2) * 12)
		{
			return true;
		}
		if ((newRect[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[3])) >= Sprite.getLayerHeight(2) * 12)
		{
			return true;
		}

		int startX = (oldRect[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(oldRect[0])) / 12;
		int startY = (oldRect[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(oldRect[1])) / 12;
		int endX = (oldRect[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(oldRect[2])) / 12;
		int endY = (oldRect[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(oldRect[3])) / 12;
		int hTileMin = (newRect[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[0])) / 12;
		int vTileMin = (newRect[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[1])) / 12;
		int hTileMax = (newRect[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[2])) / 12;
		int vTileMax = (newRect[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(newRect[3])) / 12;

		// 检查新矩形覆盖的格子是否阻挡
		for (int y = vTileMin; y <= vTileMax; y++)
		{
			for (int x = hTileMin; x <= hTileMax; x++)
			{
				byte tile = GameCanvas.getTileCode(x, y);
				boolean cellBlocked = !GameCanvas.isCellFree(GameCanvas.saveData, x, y);

				// This branch runs when the collision map does not report the cell as free. Tiles
				// 17 and 30 always block, and for type 5 in its goal state they also zero the
				// velocity as a side effect. Tiles 18 and 31 block only units that cannot fly, or
				// fliers that are busy.
				if (cellBlocked)
				{
					if (tile == 17 || tile == 30)
					{
						boolean inGoalState = super.kind == 5 ? hidden ? ((Entity) 
								this).state == 254 :this.state == 147 : false;
						
							if (inGoalState)
							{
							velY = 0;
							velX = 0;
							}
						return true;
					}
					else if (tile != 18 && tile != 31)
					{
						return true;
					}
					else if (isPlayerKind())
					{
						if (isHiddenTile())
							return true;
					}
					else
						return true;
				}
			}
		}

		byte startTile = -1;
		byte endTile = -1;

		if (isPlayerKind() == false || isHiddenTile())
		{
			// x轴
			if (velX > 0)
			{

				for (int y = 0; y < vTileMax - vTileMin + 1; y++)
				{
					// 新矩形向x轴正方向移动时grid
					startTile = GameCanvas.getTileCode(endX, startY + y);
					endTile = GameCanvas.getTileCode(hTileMax, vTileMin + y);

					// Crossing from a passable tile into a different passable code, or into 16, 31
					// or 18, counts as a collision. This is checked only on the leading edge of
					// the move.
					if (isPassableTile(startTile)
							&& startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if (startTile == 22 && isPassableTile(endTile))
					{
						return true;
					}
				}
				// Slide state is taken from the last row scanned, and only when velX is nonzero.
				// Vertical moves leave it unchanged.
				setSlope(endTile);
			}

			else if (velX < 0)
			{

				for (int y = 0; y < vTileMax - vTileMin + 1; y++)
				{
					// 新矩形向x轴负方向移动时
					startTile = GameCanvas.getTileCode(startX, startY + y);
					endTile = GameCanvas.getTileCode(hTileMin, vTileMin + y);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if (startTile == 22 && isPassableTile(endTile))
					{
						return true;
					}
				}
				setSlope(endTile);
			}

			// y轴
			if (velY > 0)
			{

				for (int x = 0; x < hTileMax - hTileMin + 1; x++)
				{
					// 新矩形向y轴正方向移动时
					startTile = GameCanvas.getTileCode(startX + x, endY);
					endTile = GameCanvas.getTileCode(hTileMin + x, vTileMax);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if ((startTile == 21 || startTile == 19)
							&& isPassableTile(endTile))
					{
						return true;
					}
				}
			}

			else if (velY < 0)
			{
				for (int x = 0; x < hTileMax - hTileMin + 1; x++)
				{
					// 新矩形向y轴负方向移动时
					startTile = GameCanvas.getTileCode(startX + x, startY);
					endTile = GameCanvas.getTileCode(hTileMin + x, vTileMin);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if ((startTile == 21 || startTile == 19)
							&& isPassableTile(endTile)
							)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Picks the same-team candidate with the smallest non-negative sweep time along the current
	 * velocity, with one cross-team exception for type 31 variant 14. Counters are reset unless
	 * the hit is type 12.
	 */
	private boolean seekNearestTarget(boolean ignored)
	{
		Entity nearestTarget = null;
		Entity e;
		int nearestTime = Integer.MAX_VALUE;
		int time;
		for (int i = 0; i < count; i++)
		{
			if (Entity.isAlive(entities[order[i]]) == false)
				continue;
			e = entities[order[i]];
			if ((!e.alive) || (e.removed)
					|| (super.faction != e.faction && !((isSpecialState() || super.kind == 24)
							&& hidden && e.kind == 31 && e.getVariant() == 14)))
				continue;
			if ((e.kind == 23
					|| ((e.kind == 18 || e.kind == 6) && e.state != 17 && e.state != 7
							&& e.state != 19 && e.state != 6) || (e.kind == 31 || e.kind == 33))
					&& e != this && e.isCollidable())
				if (((time = GameCanvas.sweepTest(e.bounds, bounds,
						GameCanvas.newVector(velX, velY))) >= 0 && time < nearestTime))
				{
					nearestTime = time;
					nearestTarget = entities[order[i]];
				}
		}
		if (nearestTarget == null)
			return false;
		if (nearestTarget.kind != 12)
			stopMoving();
		return true;
	}

	private static Unit findCreatureAt(int col, int row)
	{
		// Writes the shared tempRect, so this must not run while a caller is still using it.
		scratchBox[0] = (col * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(col * 12));
		scratchBox[1] = (row * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(row * 12));
		scratchBox[2] = ((col + 1) * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs((col + 1) * 12));
		scratchBox[3] = ((row + 1) * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs((row + 1) * 12));
		Entity e;
		for (int j = 0; j < count; j++)
			if ((e = entities[order[j]]).kind == 8 && e.params[1] != 2
					&&  GameUtils.rectsOverlap(scratchBox, e.bounds))
				return (Unit) e;
		return null;
	}

	private void playFacingFrame(int baseAnim, int loop)
	{
		baseAnim = adjustForFacing(baseAnim);
		if (direction < 5)
		{
			renderFlags &= 0xfffffffe;
		}
		else
		{
			// Bit 0 of renderFlags mirrors the sprite horizontally for directions 5..7.
			renderFlags |= 0x00000001;
		}
		setAnimation(baseAnim, loop);
	}

	private int adjustForFacing(int baseAnim)
	{
		int animId;
		if (direction < 5)
		{
			// Directions 5..7 reuse the frames of 3..1 mirrored. For example, direction 6 gives
			// offset (8-6)>>1 = 1, the same as direction 2.
			animId = baseAnim + (direction >> 1);
		}
		else
			animId = baseAnim + ((8 - direction) >> 1);

		return animId;
	}

	public final void playMirroredAnimation(int animId, int loop)
	{
			if (super.direction < 5)
			{
				super.renderFlags &= 0xfffffffe;
			}
			else
			{
				super.renderFlags |= 0x00000001;
			}
			setAnimation(animId, loop);
	}

	private void playFacingAnimation(int baseAnim, int loop, boolean restart)
	{
		// A hidden type-5 unit plays its animation on activeUnit with no direction offset, so
		// activeUnit must be non-null in that case.
		boolean isMain = super.kind == 5 && this.hidden;
		Entity selectedUnit = isMain ? activeUnit : this;

		if (!isMain)
		{
			if (super.direction < 5)
			{
				baseAnim += super.direction;
				super.renderFlags &= 0xfffffffe;
			}
			else
			{
				baseAnim += 8 - super.direction;
				super.renderFlags |= 0x00000001;
			}
		}
		selectedUnit.anim.flipFlags = super.renderFlags;
		selectedUnit.playAnimation(baseAnim, loop, restart);
		animStartFrame = GameCanvas.frameCount;
	}

	final void continueFacingAnimation(int baseAnim, int loop)
	{
		playFacingAnimation(baseAnim, loop, false);
	}

	private boolean isPlayingAnimation(int animId)
	{
		if(super.kind == 5 && hidden)
		return isAnimationInRange(animId, 1);
		else return isAnimationInRange(animId, 5);
	}

	private boolean isAnimationInRange(int firstAnim, int span)
	{
		boolean isMain = super.kind == 5 && this.hidden;
		Entity selectedUnit = isMain ? activeUnit : this;
		if (super.kind != 18 && super.kind != 22&&super.kind != 5 &&super.kind != 6 )
		{
			if (selectedUnit.anim.getAnimation() == firstAnim)
				return true;
			return false;
		}
		else
		{
			if (selectedUnit.anim.getAnimation() >= firstAnim && selectedUnit.anim.getAnimation() < firstAnim + span)
				return true;
			return false;
		}
	}

	private static boolean isEnabled(Unit unit){
		if (unit == null)
			return false;
		return unit.alive;
	}
	
	private static void setEnabled(Unit unit, boolean enabled){
		if (unit == null)
			return;
		unit.alive = enabled;
	}
	
	private int directionToward(int x, int y, boolean isRange)
	{
		return GameCanvas.directionBetween(new int[] {x, y },
				new int[] { posX, posY });
	}

	private void reduceHealth(int amount)
	{
		int damage = amount;
		Unit receiver = this;
		do
		{
			if ((receiver.kind == 18 || receiver.kind == 22)
					&& GameCanvas.playerActor != null && GameCanvas.playerActor.params[8] == 1)
				damage <<= 2;
			if (receiver.kind != 5)
				break;
			if (GameCanvas.currentLevel > 0 || GameCanvas.battleStarted
					|| GameCanvas.active || GameCanvas.cheatInvincible)
				return;
			// Setting currentLevel makes any later pass for type 5 in this call return early. This
			// ends the loop if activeUnit is itself type 5.
			GameCanvas.currentLevel = 5;
			if (!hidden || activeUnit == null || GameCanvas.cheatInvincible)
			{
				receiver.params[32] += damage;
				break;
			}
			// A hidden type 5 passes half the damage on to activeUnit instead.
			receiver = activeUnit;
			damage >>= 1;
		} while (true);
		if (receiver.kind == 5 || receiver.kind == 18 || receiver.kind == 22
				|| (receiver.kind == 23 && receiver == GameCanvas.cameraActor)
				|| receiver.kind == 21 || receiver.kind == 27
				|| (receiver.kind == 2 && receiver.params[4] == 1)
				|| receiver.kind == 30 || receiver.kind == 6 || receiver.kind == 8)
		{
			// Health is lowered only from a positive value and is clamped at 0.
			if (receiver.hp > 0)
			{
				receiver.hp -= damage;
				if (receiver.hp <= 0)
					receiver.hp = 0;
				if (damage >= 0)
				{
					receiver.actionPending = true;
				}
				return;
			}
		}
	}

	private int hitChancePercent()
	{
		int limit=100;
		// Speed is capped at 80 while in state 2 with an escape unit, and at 100 otherwise.
		if (super.state == 2&&guardTarget!=null)
		{
			limit=80;
		}
		else{
			limit=100;
		}
		return limit;
	}
	
	public final void drawTiles(boolean erase)
	{
		int[] box = bounds;
		int minCol = (box[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[0])) / 12;
		int minRow = (box[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[1])) / 12;
		int maxCol = (box[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[2])) / 12;
		int maxRow = (box[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[3])) / 12;
		if (minCol < 0)
			minCol = 0;
		if (minRow < 0)
			minRow = 0;
		if (maxCol >= Sprite.getLayerWidth(2))
			maxCol = Sprite.getLayerWidth(2) - 1;
		if (maxRow > Sprite.getLayerHeight(2))
			maxRow = Sprite.getLayerHeight(2) - 1;

		// Drawing saves the tile under the box centre into switchTable[5], and erasing writes that
		// tile back. Drawing must therefore come before erasing.
		int originalTile = params[5];
		if (!erase)
			params[5] = GameCanvas.getTileCode(
					(minCol + maxCol) >> 1, (minRow + maxRow) >> 1);
		int edgeMode = params[3];
		int x = 0;
		int y = 0;
		
		for (int j = minRow; j <= maxRow; j++)
		{
			for (int k = minCol; k <= maxCol; k++)
			{
				if (erase || !GameCanvas.hasTileFlag(k, j, 17))
				{
					x = k;
					y = j;
					// Cells without flag 17 are stamped with tile 49. Their collision bit
					// (row-major, collisionWidth per row) is cleared when drawing and set when
					// erasing.
					Sprite.setTile(2, x * 12,
							y * 12,
							erase ? originalTile : 49, -1);
					GameCanvas.setCollisionBit(GameCanvas.saveData, y * GameCanvas.collisionWidth
							+ x, erase ? 1 : 0);
				}
			}
		}
		
		// switchTable[3] == 1 marks the rows above and below the box. Otherwise the columns to the
		// left and right are marked, by ORing 0x40 into their existing code.
		if (edgeMode == 1)
		{
			for (int i = 0; i < 2; i++)
			{
				for (int k = minCol; k <= maxCol; k++)
				{
					x = k;
					if (i == 0)
						y = minRow - 1;
					else if (i == 1)
						y = maxRow + 1;

					if (erase || !GameCanvas.hasTileFlag(x, y, 17))
					{
						x *= 12;
						y *= 12;
						Sprite.setTile(2, x, y, erase ? originalTile : (0x40 | GameCanvas.getTileCode(x / 12, y / 12)), -1);
					}
				}
			}
		}
		else
		{
			for (int j = minRow; j <= maxRow; j++)
			{
				for (int i = 0; i < 2; i++)
				{
					if (i == 0)
						x = minCol - 1;
					else if (i == 1)
						x = maxCol + 1;
					y = j;

					if (erase || !GameCanvas.hasTileFlag(x, y, 17))
					{
						x *= 12;
						y *= 12;

						Sprite.setTile(2, x, y, erase ? originalTile : (0x40 | GameCanvas.getTileCode(x / 12, y / 12)), -1);
					}
				}
			}
		}

	}

	private int sumLayerValues(int frame)
	{
		Sprite2 sheet = Entity.spriteCache[super.sheetId];
		int i = 0;
		int total = 0;
		// Returns 0 for a frame with no pieces.
		int pieceCount = sheet.getPieceCount(frame);
		while (i < pieceCount)
			total += sheet.getPieceValue(frame, i++);
		return total;
	}

	private static void raiseAlert(Unit unit)
	{
		// Lower is better: type -4 is 0, type 5 is 1, types 18, 22 and 6 are 2, everything else is
		// 3. Because of >=, a later unit of equal priority replaces the current one.
		int priority = unit.kind ==-4?0:(unit.kind ==5? 1:(unit.kind ==18||unit.kind ==22||unit.kind ==6? 2 :3));

		if (alertSource == null || alertPriority >= priority)
		{
			alertSource = unit;
			alertPriority = priority;
			alertCountdown = alertLength;

			if (alertPos == null)
				alertPos = new int[2];
			GameCanvas.copy(alertPos, new int[] { alertSource.posX, alertSource.posY });
		}
	}

	private void walkToWaypoint()
	{
		boolean keepMoving = true;
		int[] goal = GameCanvas.newVector();

		// When planPath returns 1, or when there are no bounds and lastDirection2 is 0, the unit
		// snaps to waypoints[0..1], which must then be non-null.
		if ((advanceAlongPath(routeCells, 0x00000300, routeProgress, goal) == 1)
				|| (routeCells == null && lastFrame == 0))
		{
			keepMoving = false;
		}

		if (keepMoving)
		{
			direction = (byte) GameCanvas.directionFromReference(GameCanvas.subtract(new int[] { goal[0], goal[1] }, new int[] { posX, posY }));
			playFacingAnimation(5, -1, false);
			moveTo(goal[0], goal[1]);
		}
		else
		{
			moveTo(goalPoint[0], goalPoint[1]);
			stopMoving();
			playFacingAnimation(0, -1, false);
			// Clears bit 29 of renderFlags. Each arrival consumes one actionCount, and
			// GameCanvas.active turns off when the count reaches 0.
			renderFlags &= 0xdfffffff;
			if (GameCanvas.actionCount > 0)
				GameCanvas.actionCount--;
			if (GameCanvas.actionCount <= 0)
				GameCanvas.active = false;
		}

	}

    private boolean isSameSide(Unit other) {
        return other != null && super.faction == other.faction;
    }

    private void shootAt(Unit target, int hitSide) {
        int[] weapon;
        // The player type reads pathNodes; every other type reads its own weapon. With no
        // weapon set, the method returns before onAttack is raised.
        if ((weapon = super.kind == 5 ? this.pathNodes : this.pathBuffer) == null) {
            return;
        }
        int weaponRow;
        // weapon[0] selects the statsTable row. Column 2 gives the damage and column 8 the hit
        // chance in percent, which is compared against a 0–100 roll further down.
        int weaponType = weaponRow = weapon[0];
        int damage = statsTable[weaponType][2];
        int hitChance = statsTable[weaponRow][8];
        switch (hitSide) {
            case 0:
                // hitSide 0 doubles the damage, e.g. 15 becomes 30.
                damage = damage * 200 / 100;
                break;
            default:
                break;
        }
        Unit.raiseAlert(this);
        // Kinds 0, 5 and 6 still raise onAttack, but they trace nothing and deal no damage.
        switch (weaponType) {
            case 0:
            case 5:
            case 6:
                return;
            default:
                int chance = hitChance;
                int hitDamage = damage;
                Unit unit = this;
                // The trace runs from the attacker to the target, with the target's raw y offset
                // by -5. When traceLineTo returns false, the pixel point in hitPoint is converted
                // back to fixed for the impact effect.
                if (!GameCanvas.traceLineTo(
                        (unit.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(unit.posX)),
                        (unit.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(unit.posY)),
                        (target.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(target.posX)),
                        (target.posY - 5 < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(target.posY - 5)), Entity.hitPoint)) {
                    Entity.hitPoint[0] = (Entity.hitPoint[0] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[0]));
                    Entity.hitPoint[1] = (Entity.hitPoint[1] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[1]));
                    Entity.spawnEffect(unit, target, Entity.hitPoint[0], Entity.hitPoint[1], 3);
                } else {
                    Unit victim = target;
                    // A shot at a same-side player who has a carrier lands on the carrier instead,
                    // and event (1, 1) is raised.
                    if (target != null && target.kind == 5 && unit.isSameSide(target) && target.supportTarget != null) {
                        victim = target.supportTarget;
                        GameCanvas.forceShake(1, 1);
                    }
                    // The hit chance is scaled in three steps. It is halved against a moving
                    // victim, then multiplied by the victim's speed limit as a percent, then
                    // raised by 20% while this unit has an guardTarget. Example: 80 becomes 40,
                    // then 20 at a limit of 50, then 24.
                    if (victim != null && (victim.velX != 0 || victim.velY != 0)) {
                        chance = chance * 50 / 100;
                    }
                    if (victim != null) {
                        chance = chance * victim.hitChancePercent() / 100;
                    }
                    if (unit.guardTarget != null) {
                        chance = chance * 120 / 100;
                    }
                    // A roll at or above the chance is a miss, which only spawns effect 5.
                    if (GameUtils.randomInt(0, 100) >= chance) {
                        Entity.spawnEffect(unit, victim, victim.posX, victim.posY, 5);
                    } else {
                        // A type 6 attacker deals one fifth of its damage to a type 23 camera
                        // actor.
                        if (victim.kind == 23 && victim == GameCanvas.cameraActor && unit.kind == 6) {
                            hitDamage /= 5;
                        }
                        victim.receiveHit(unit, hitDamage, 1);
                        if (victim.kind == 5) {
                            Entity.spawnEffect(unit, victim, victim.posX, victim.posY, 2);
                        } else {
                            Entity.spawnEffect(unit, victim, victim.posX, victim.posY, -1);
                        }
                    }
                }
                // The type 6 sound plays on every traced attack, whether it hits, misses or is
                // blocked.
                switch (super.kind) {
                    case 6:
                        GameCanvas.playSoundQueued(20);
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    // Returns -1 or 1 for the side on which the blocked box can get around, 0 if neither.
    private int findDetourDirection(int[] box, boolean horizontal, int crossVel) {
        // The box corners come in fixed point and become tile indices at 12 pixels per tile.
        // toPixels only sees the magnitude and the sign is put back afterwards, so negative
        // coordinates map the same way as positive ones.
        int x  = (box[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[0])) / 12;
        int y  = (box[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[1])) / 12;
        int x2 = (box[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[2])) / 12;
        int y2 = (box[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(box[3])) / 12;
        int probeX  = x;
        int probeY  = y;
        int probeX2 = x2;
        int probeY2 = y2;
        // 268435455 means no walkable tile was found. When crossVel is 0, all four probes keep this
        // value, and the tie branch below then returns 0.
        int stepsLeft = 268435455;
        int stepsRight = 268435455;
        int stepsUp = 268435455;
        int stepsDown = 268435455;
        int result;
        // In the horizontal case the probe uses the row just above the box when crossVel is negative, or
        // just below it when crossVel is positive. It counts steps leftward from the left edge and
        // rightward from the right edge.
        if (horizontal) {
            if (crossVel < 0) {
                --probeY;
                stepsLeft = stepsToWalkable(probeX, probeY, -1, 0);
                stepsRight = stepsToWalkable(probeX2, probeY, 1, 0);
            } else if (crossVel > 0) {
                ++probeY2;
                stepsLeft = stepsToWalkable(probeX, probeY2, -1, 0);
                stepsRight = stepsToWalkable(probeX2, probeY2, 1, 0);
            }
            // The side with fewer steps wins. A tie is settled at random, unless both sides are
            // the sentinel or both are 0; then the result is 0.
            if (stepsLeft >= stepsRight) {
                if (stepsLeft > stepsRight) {
                    result = 1;
                } else if (stepsLeft == 268435455 || stepsLeft == 0) {
                    result = 0;
                } else if (GameUtils.randomInt(0, 100) < 50) {
                    result = 1;
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
            // A chosen side is dropped when the column beside the box is not walkable on both edge
            // rows. It is also dropped when that column's collision value differs from the box
            // edge's value.
            if ((result < 0 && (!testCell(x - 1, y) || !testCell(x - 1, y2) || GameCanvas.getTileCode(x, y) != GameCanvas.getTileCode(x - 1, y) || GameCanvas.getTileCode(x, y2) != GameCanvas.getTileCode(x - 1, y2))) || (result > 0 && (!testCell(x2 + 1, y) || !testCell(x2 + 1, y2) || GameCanvas.getTileCode(x2, y) != GameCanvas.getTileCode(x2 + 1, y) || GameCanvas.getTileCode(x2, y2) != GameCanvas.getTileCode(x2 + 1, y2)))) {
                result = 0;
            }
        } else {
            // The vertical case mirrors the horizontal one. It probes the column left of the box
            // (crossVel < 0) or right of it (crossVel > 0) and counts steps up and down.
            if (crossVel < 0) {
                --probeX;
                stepsUp = stepsToWalkable(probeX, probeY, 0, -1);
                stepsDown = stepsToWalkable(probeX, probeY2, 0, 1);
            } else if (crossVel > 0) {
                ++probeX2;
                stepsUp = stepsToWalkable(probeX2, probeY, 0, -1);
                stepsDown = stepsToWalkable(probeX2, probeY2, 0, 1);
            }
            if (stepsUp >= stepsDown) {
                if (stepsUp > stepsDown) {
                    result = 1;
                } else if (stepsUp == 268435455 || stepsUp == 0) {
                    result = 0;
                } else if (GameUtils.randomInt(0, 100) < 50) {
                    result = 1;
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
            if ((result < 0 && (!testCell(x, y - 1) || !testCell(x2, y - 1) || GameCanvas.getTileCode(x, y) != GameCanvas.getTileCode(x, y - 1) || GameCanvas.getTileCode(x2, y) != GameCanvas.getTileCode(x2, y - 1))) || (result > 0 && (!testCell(x, y2 + 1) || !testCell(x2, y2 + 1) || GameCanvas.getTileCode(x, y2) != GameCanvas.getTileCode(x, y2 + 1) || GameCanvas.getTileCode(x2, y2) != GameCanvas.getTileCode(x2, y2 + 1)))) {
                result = 0;
            }
        }
        return result;
    }

    // Counts the steps to the next walkable tile; 268435455 when none lies within 5 steps or inside the map.
    private static int stepsToWalkable(int col, int row, int stepX, int stepY) {
        int i = 0;
        int j = col;
        int k = row;
        // The start tile counts as step 0. The loop can reach 6, and the check below turns that
        // into the sentinel, so real results run from 0 to 5. The bounds are the column and row
        // counts of Sprite map 2.
        while (!testCell(j, k) && j >= 0 && j < Sprite.getLayerWidth(2) && k >= 0
                && k < Sprite.getLayerHeight(2) && i <= 5) {
            ++i;
            j += stepX;
            k += stepY;
        }
        if (j < 0 || j >= Sprite.getLayerWidth(2) || k < 0 || k >= Sprite.getLayerHeight(2) || i > 5) {
            return 268435455;
        }
        return i;
    }

    boolean isUseKeyOnThis() {
        // A lastTargetIndex of -1 means no unit is selected.
        if (GameCanvas.isDirectionKeyDown(4) && lastTargetIndex > -1 && Entity.entities[lastTargetIndex] == this) {
            return true;
        }
        return false;
    }

    private void startKnockback(int newSpeed) {
        int[] here  = {super.posX, super.posY};
        int[] source = {pendingOwner.posX, pendingOwner.posY};
        // A type 40 goal keeps the current heading, because the target point becomes position plus
        // velocity. Only the speed is reset, to newSpeed.
        if (pendingOwner.kind == 40) {
            source[0] = super.posX + this.velX;
            source[1] = super.posY + this.velY;
        }
        int[] heading;
        GameCanvas.normalize(heading = GameCanvas.subtract(here, source));
        GameCanvas.scale(newSpeed, heading);
        this.velX = heading[0];
        this.velY = heading[1];
    }

    private void stepDecayingVelocity() {
        // When both components are below 4, or params[20] is 1 or more, stopMoving is called
        // before the step below.
        if ((Math.abs(this.velX) < 4 && Math.abs(this.velY) < 4) || params[20] >= 1) {
            this.stopMoving();
        }
        // The step is taken only when the destination tile is walkable. A blocked step is dropped
        // whole, with no sliding along the wall.
        if (testCell(
                (super.posX + this.velX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posX + this.velX)) / 12,
                (super.posY + this.velY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posY + this.velY)) / 12)) {
            setX(super.posX + this.velX);
            setY(super.posY + this.velY);
        }
        // Velocity halves on each call, truncating toward zero: 40, 20, 10, 5, 2. At that point
        // the next call sees both components below 4.
        this.velX /= 2;
        this.velY /= 2;
    }

    public static void selectAnimationSet(int column) {
        // Only columns 0 and 1 exist; any other value leaves the current mapping untouched.
        if (column < 0 || column > 1) {
            return;
        }
        for (int i = 0; i < stateMapSize; ++i) {
            stateIndex[i] = stateMap[i][column];
        }
    }

    public static int mappedAnimation(int slot) {
        // A slot out of range maps to -1.
        if (slot < 0 || slot > stateMapSize - 1) {
            return -1;
        }
        return stateIndex[slot];
    }

    public static boolean isMappedAnimation(int n) {
        // This checks only column 1, whichever set selectAnimationSet last chose.
        for (int i = 0; i < stateMapSize; ++i) {
            if (n == stateMap[i][1]) {
                return true;
            }
        }
        return false;
    }

    public static void startCountdown() {
        if (countdownRunning) {
            return;
        }
        if (GameCanvas.difficulty != 0) {
            int diff = GameCanvas.difficulty;
        }
        // The time is kept in milliseconds, so 70000 shows as "01:10.000".
        countdownMillis = 70000;
        countdownRunning = true;
    }

    public static String padNumber(int n, int digits) {
        String s = "" + n;
        // The value is left-padded with zeros up to digits, and longer values come back unchanged.
        // For example, padNumber(7, 3) is "007" and padNumber(1234, 2) is "1234".
        for (int i = digits - s.length(), j = 0; j < i; ++j) {
            s = "0" + s;
        }
        return s;
    }

    public static void drawCountdown() {
        if (countdownRunning) {
            int millis  = countdownMillis % 1000;
            int seconds = countdownMillis / 1000 % 60;
            int minutes = countdownMillis / 1000 / 60;
            String text = padNumber(minutes, 2) + ":" + padNumber(seconds, 2) + "." + padNumber(millis, 3);
            boolean blinkVisible = true;
            // In the last 11 seconds (below 11000 ms) the timer blinks, showing on 6 of every 10
            // frame ticks.
            if (minutes == 0 && seconds <= 10) {
                blinkVisible = (GameUtils.frameTick % 10 > 3);
            }
            if (blinkVisible) {
                GameCanvas.drawText(0, 0, text, 106, 2, 20);
            }
        }
    }

    public static void drawTimedMessage() {
        // The message is suppressed while a countdown shows, and messageTimer does not advance
        // during that time.
        if (countdownRunning || !timeUpMessageShown) {
            return;
        }
        // The timer is post-decremented, so the message hides on the call that finds the timer
        // already below 0. That is after messageDuration + 2 calls, and that last call still draws
        // the frame. The timer is then reloaded for the next message.
        if (messageTimer-- < 0) {
            timeUpMessageShown = false;
            messageTimer = messageDuration;
            GameCanvas.openMenuIfIdle();
        }
        GameCanvas.drawPanel(GameUtils.screenGraphics, 0, 91, 176, 26, 0, -1811939328);
        GameCanvas.lastMessage = GameCanvas.getText(121);
        GameCanvas.drawText(0, 0, GameCanvas.lastMessage, 88, 104, 3);
    }

    static void hurtPlayer() {
        GameCanvas.cameraActor.playAnimation(mappedAnimation(6), 1, true);
        // The damage is one eighth of max HP before computeDamage, e.g. 160 gives 20. The
        // animation and sound play even when the cooldown swallows the damage.
        damagePlayer(GameCanvas.cameraActor.maxHp / 8);
        GameCanvas.playSound(28);
    }

    private static void damagePlayer(int hitDamage) {
        if (GameCanvas.cameraActor == null) {
            return;
        }
        // While the cooldown is positive, a hit is dropped, not deferred. Each accepted hit sets
        // the cooldown to 6.
        if (hurtCooldown <= 0) {
            hurtCooldown = 6;
            GameCanvas.cameraActor.hp -= GameCanvas.scaleByDifficulty(hitDamage, true);
            GameCanvas.cameraActor.actionPending = true;
            Transition.triggerShake();
        }
    }

    private boolean isInSpecialAnimation() {
        // Every id between the mapped ids of slots 11 and 13 counts as special. This relies on
        // slot 11 mapping to an id no greater than slot 13's in the active set.
        if ((this.currentAnimation() >= mappedAnimation(11) && this.currentAnimation() <= mappedAnimation(13))
                || this.currentAnimation() == mappedAnimation(4)
                || this.currentAnimation() == mappedAnimation(5) || this.currentAnimation() == mappedAnimation(3)
                || this.currentAnimation() == mappedAnimation(15)
                || this.currentAnimation() == mappedAnimation(17) || this.currentAnimation() == mappedAnimation(18)
                || this.currentAnimation() == mappedAnimation(16) || this.currentAnimation() == mappedAnimation(6)) {
            return true;
        }
        return false;
    }

    private void updateMoraleAnimation(int n) {
        // Slot 14 locks the current animation. Special animations are overridden only on a
        // controllable unit.
        if (this.currentAnimation() == mappedAnimation(14)) {
            return;
        }
        if (this.isInSpecialAnimation() && !this.isAnimDone()) {
            return;
        }
        // Rising morale shows slot 2 up to the midpoint and slot 8 above it. Falling morale shows
        // slot 2 down to the midpoint and slot 1 below it. With no change, the animation follows
        // moraleStage.
        if (n > 0) {
            if (morale <= rangeMid) {
                this.setAnimation(mappedAnimation(2), -1);
            } else {
                this.setAnimation(mappedAnimation(8), -1);
            }
        } else {
            if (n < 0) {
                if (morale >= rangeMid) {
                    this.setAnimation(mappedAnimation(2), -1);
                } else {
                    this.setAnimation(mappedAnimation(1), -1);
                }
                return;
            }
            if (moraleStage == 0) {
                this.setAnimation(mappedAnimation(8), -1);
            } else if (moraleStage == 1) {
                this.setAnimation(mappedAnimation(2), -1);
            } else {
                this.setAnimation(mappedAnimation(1), -1);
            }
        }
    }

    private void alertAllUnits() {
        // Raising the alert frees the camera actor from any grab.
        GameCanvas.cameraActor.grabbedBy = null;
        for (int i = 0; i < Entity.count; ++i) {
            if (Entity.isAlive(Entity.entities[Entity.order[i]])) {
                Unit unit;
                if ((unit = (Unit) Entity.entities[Entity.order[i]]).kind == 6 && unit.state != 7) {
                    unit.setSoldierState(16);
                    if (GameUtils.randomInt(0, 100) > 50) {
                        unit.setAnimation(158, -1);
                    } else {
                        unit.setAnimation(159, -1);
                    }
                } else if (unit.kind == 18 && unit.state != 7) {
                    // Types 18 and 42 get velY equal to rangeNear, negated when the unit lies left
                    // of this one.
                    int push = rangeNear;
                    if (unit.screenX < super.screenX) {
                        push = -push;
                    }
                    unit.velY = push;
                } else if (unit.kind == 42 && unit.state != 5) {
                    int push = rangeNear;
                    if (unit.screenX < super.screenX) {
                        push = -push;
                    }
                    unit.velY = push;
                    unit.playFacingAnimation(5, -1, false);
                } else if (unit.kind == 16) {
                    unit.hitFlag = true;
                }
            } else {
                final Entity other;
                if ((other = Entity.entities[Entity.order[i]]) != null && other.kind == -8) {
                    other.setAnimation(5, 1);
                }
            }
        }
    }

    private void healFromItem(int itemKind) {
        if (itemKind == 18) {
            this.setAnimation(mappedAnimation(15), 1);
            // Heal amounts are fractions of the camera actor's max HP but are capped at this
            // unit's own maxHp. With 200, item 6 gives 20 and the others give 10.
            this.hp += GameCanvas.cameraActor.maxHp / 20;
        } else if (itemKind == 6) {
            this.setAnimation(mappedAnimation(17), 1);
            this.hp += GameCanvas.cameraActor.maxHp / 10;
        } else {
            this.setAnimation(mappedAnimation(18), 1);
            this.hp += GameCanvas.cameraActor.maxHp / 20;
        }
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    private void changeMorale(int n) {
        if (this.currentAnimation() == mappedAnimation(5)) {
            return;
        }
        // Morale is clamped to [rangeNear, rangeFar]. The whole change is ignored while the slot
        // 5 animation plays.
        morale += n;
        if (morale <= rangeNear) {
            morale = rangeNear;
        } else if (morale >= rangeFar) {
            morale = rangeFar;
        }
        // Stage 2 covers morale up to rangeNearMid, stage 1 up to rangeMidFar, and stage 0
        // anything above.
        if (morale >= rangeNear && morale <= rangeNearMid) {
            moraleStage = 2;
        } else if (morale > rangeNearMid && morale <= rangeMidFar) {
            moraleStage = 1;
        } else {
            moraleStage = 0;
        }
        this.updateMoraleAnimation(n);
        // The trend moves by 2 per call whatever the size of n, with 0 counting as a rise. It is
        // capped at ±20, so ten calls in one direction saturate it.
        queuedIndex += ((n < 0) ? -2 : 2);
        if (queuedIndex <= -20) {
            queuedIndex = -20;
        } else if (queuedIndex >= 20) {
            queuedIndex = 20;
        }
    }

    private static void startTransitionEffect() {
        // The effect starts only when Transition is ready, so repeated calls during a running
        // effect do nothing.
        if (Transition.isDone()) {
            GameCanvas.playSound(30);
            Transition.startFlash(0, 100, 1, 4);
            GameCanvas.startShake(5, 10);
        }
    }

    final void setCommand(int command) {
        // The previous command is saved first. The new command is stored at the end for every type,
        // even when no animation changes.
        this.previousState = super.state;
        if (super.kind == 23) {
            // When params[2] is 1, mapped animation slots are used. Otherwise raw ids are
            // used, and only commands 1, 2 and 11 animate.
            if (params[2] == 1) {
                switch (command) {
                    case 0: {
                        this.setAnimation(mappedAnimation(0), -1);
                        break;
                    }
                    case 1: {
                        this.setAnimation(mappedAnimation(2), -1);
                        break;
                    }
                    case 2: {
                        this.setAnimation(mappedAnimation(4), 1);
                        break;
                    }
                    case 3: {
                        this.setAnimation(mappedAnimation(7), 1);
                        break;
                    }
                    case 4: {
                        this.setAnimation(mappedAnimation(8), -1);
                        break;
                    }
                    case 5: {
                        this.setAnimation(mappedAnimation(9), 1);
                        break;
                    }
                    case 6: {
                        this.setAnimation(mappedAnimation(6), 1);
                        break;
                    }
                    case 7: {
                        this.setAnimation(mappedAnimation(5), 1);
                        break;
                    }
                    case 8: {
                        this.setAnimation(mappedAnimation(3), 1);
                        break;
                    }
                    case 9: {
                        cursorVisible = true;
                        waveTimer = waveDelay;
                        chaseTime = chaseDelay;
                        chaseRetries = 20;
                        GameCanvas.cameraActor.grabbedBy = null;
                        // Morale is reset to the anchor of the current stage: max for stage 0, mid
                        // for stage 1, min for stage 2. moraleStage itself is not recomputed here.
                        switch (moraleStage) {
                            case 0: {
                                this.setAnimation(mappedAnimation(8), -1);
                                morale = rangeFar;
                                break;
                            }
                            case 1: {
                                this.setAnimation(mappedAnimation(2), -1);
                                morale = rangeMid;
                                break;
                            }
                            case 2: {
                                this.setAnimation(mappedAnimation(1), -1);
                                morale = rangeNear;
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        GameCanvas.hudHidden = true;
                        grabbed = false;
                        GameCanvas.stopSoundIfOn(0);
                        GameCanvas.playSoundOptional(1, false);
                        this.setAnimation(mappedAnimation(14), 1);
                        break;
                    }
                }
            } else {
                switch (command) {
                    case 1: {
                        if (GameUtils.randomInt(0, 100) < 30) {
                            this.setAnimation(3, 1);
                            break;
                        }
                        this.setAnimation(2, -1);
                        break;
                    }
                    case 2: {
                        this.setAnimation(4, 1);
                        this.lastAction = -1;
                        break;
                    }
                    case 11: {
                        this.setAnimation(0, 1);
                        break;
                    }
                }
            }
        }
        this.state = command;
    }

    private void spawnDrop(int facingShr, int drop, int amount) {
        // A negative drop or facing, or an amount of 0 or less, spawns nothing.
        if (drop < 0 || facingShr < 0 || amount <= 0) {
            return;
        }
        Unit pickup;
        (pickup = (Unit) Entity.create(new int[]{12, 0,
                (super.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posX)),
                (super.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posY)),
                7, 0, facingShr, 1, 1, amount, drop, 0}))
                .activate();
    }

    private void setContainerState(int newState) {
        this.state = newState;
        switch (newState) {
            case 0:
                return;
            case 1: {
                this.animIndex = -1;
                this.setAnimation(params[2], 1);
                break;
            }
            case 2: {
                this.setAnimation(params[2] + 1, -1);
                // This marks the unit's tile in saveData at index tileRow * columns + tileCol. For
                // example, pixel (30, 50) on a 20-column map is tile (2, 4), which gives index 82.
                GameCanvas.setCollisionBit(GameCanvas.saveData,
                        ((super.posY < 0) ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posY)) / 12
                                * Sprite.getLayerWidth(2)
                                + ((super.posX < 0) ? -1 : 1) * GameUtils.toPixels(Math.abs(super.posX)) / 12, 1);
                final Unit self = this;
                // params[4] is the drop threshold against a 1–100 roll.
                if (GameCanvas.randomInclusive(1, 100) < self.params[4]) {
                    self.spawnDrop(37, 99, 100);
                }
                sleeping = false;
                break;
            }
        }
    }

    private void thinkDefault() {
        // The priority order is: frozen goes to state 16; then follow goes to state 14 unless an
        // guardTarget's guardTimer is still running; then attack goes to state 2. A target that
        // triggers none of these falls through to the alert and random checks.
        if (this.findAttackTarget()) {
            this.target = this.foundTarget;
            boolean handled = false;
            if (this.isFrozen()) {
                this.setSoldierState(16);
                handled = true;
            } else if (this.canFollow() && (this.guardTarget == null || (this.guardTarget != null && this.guardTimer <= 0))) {
                this.setSoldierState(14);
                handled = true;
            } else if (this.shouldAttack(this.target)) {
                this.setSoldierState(2);
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        int chance = this.castPhase;
        // An castPhase of 0 means 100.
        if (chance == 0) {
            chance = 100;
        }
        if (GameCanvas.hasElapsed(this.animStartFrame, chance)) {
            this.setSoldierState(11);
        }
    }

    private void patrol() {
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        this.setAlert(2);
        this.updateIdle();
    }

    private void retreat() {
        if (GameCanvas.isSpecialMode()) {
            // In special mode the unit simply runs horizontally away from the camera actor at
            // three times params[9]. Bit 0 of flags is cleared for direction 2 and set for
            // direction 6.
            this.direction = ((GameCanvas.cameraActor.posX < super.posX) ? 2 : 6);
            this.setSpeed(params[9] * 3);
            this.moveWithCollision(false);
            if (this.direction == 2) {
                final Entity self = this;
                self.renderFlags &= 0xFFFFFFFE;
            } else {
                final Entity self = this;
                self.renderFlags |= 0x1;
            }
            return;
        }
        if (this.canFollow()) {
            this.lastFrame = -1;
            this.updateFallbackPath(this.supportTarget, false);
            this.setSoldierState(15);
        } else {
            this.setSoldierState(10);
            this.castPhase = 100;
        }
        this.playFacingFrame(51, -1);
    }

    boolean isThreatened() {
        // The unit recorded as alertSource ignores its own alert. Other units react only while
        // alertCountdown runs and only within 45056 fixed units of alertPos.
        if ((Unit.alertSource == null || Unit.alertSource != this) && Unit.alertPos != null) {
            int distance = GameCanvas.length(GameCanvas.subtract(Unit.alertPos,
                    new int[]{super.posX, super.posY}));
            if (Unit.alertCountdown > 0 && distance < 45056) {
                return true;
            }
        }
        return false;
    }

    private boolean tryPursue() {
        if (this.hasFlag(2)) {
            if (isIdleUnit(this.target)) {
                return false;
            }
            if (super.state == 12 || super.state == 13) {
                // A unit already in state 12 or 13 keeps its current route when its buffered goal
                // (buffer[5], buffer[6]) lies within range of the alert.
                int[] goal = GameCanvas.newVector(this.routeProgress[5], this.routeProgress[6]);
                int distance;
                if ((distance = GameCanvas.length(GameCanvas.subtract(Unit.alertPos, goal))) < 45056) {
                    return false;
                }
            }
            if (super.state == 6) {
                this.setSoldierState(22);
                return true;
            }
            this.stopMoving();
            // waypoints shares the alertPos array rather than holding a copy, so later writes
            // to that array also move this goal.
            this.goalPoint = Unit.alertPos;
            this.setSoldierState(12);
            if (!this.selected) {
                this.setAlert(1);
            }
        } else if (this.hasFlag(16)) {
            this.setSoldierState(2);
        } else {
            if ((super.state == 10 || super.state == 4 || super.state == 12 || super.state == 13)
                    && isIdleUnit(this.target)) {
                return false;
            }
            this.stopMoving();
            this.direction = (byte) GameCanvas.directionBetween(Unit.alertPos,
                    new int[]{super.posX, super.posY});
            this.setSoldierState(22);
            // castPhase starts random. It is forced to 100 when the alert came from the player
            // type, or from a state unit with a follow target, in which case the unit also faces
            // that target. alertTimer is static and shared by all units.
            this.castPhase = 2 * anim.frameCount();
            if (Unit.alertSource != null && Unit.alertSource.kind == 5) {
                this.castPhase = 100;
            } else if (Unit.alertSource != null && isSameKindGroup(Unit.alertSource.kind) && Unit.alertSource.attackTarget != null) {
                this.direction = (byte) GameCanvas.directionTo(Unit.alertSource.attackTarget.posX,
                        Unit.alertSource.attackTarget.posY, super.posX, super.posY);
                this.castPhase = 100;
            }
            if (!this.selected) {
                this.setAlert(1);
            }
            Unit.alertTimer = 100;
        }
        return true;
    }

    private void idleBehavior() {
        this.stopMoving();
        if (this.findAttackTarget()) {
            this.target = this.foundTarget;
            if (this.canFollow()) {
                this.setSoldierState(14);
                return;
            }
            final Unit target = this.target;
            final Unit self = this;
            if (self.shouldAttack(target)) {
                this.setSoldierState(2);
                return;
            }
        }
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        if (GameCanvas.hasElapsed(this.stateStartFrame, 100) && this.isAlertFinished(1)) {
            // A negative routeNodeIds entry keeps the unit idle instead of walking to a waypoint.
            if (this.routeNodeIds[this.routeNodeIndex] < 0) {
                return;
            }
            this.goalPoint = this.positionOf(this.routeNodeIds[this.routeNodeIndex]);
            this.setSoldierState(13);
        } else {
            // Every 30 ticks of the action timer, the unit picks one of 8 directions at random.
            if (GameCanvas.elapsedSince(this.animStartFrame) % 30 == 0) {
                this.stopMoving();
                this.direction = GameCanvas.randomInclusive(0, 7);
                this.playFacingAnimation(0, -1, false);
            } else if (GameCanvas.hasElapsed(this.stateStartFrame, 90)) {
                this.setAlert(1);
            }
        }
    }

    private void moveToPoint() {
        // Once following is no longer valid, a frozen unit goes to state 16 and an attacking one
        // to state 2. Otherwise the unit keeps moving.
        if (!this.isFollowValid()) {
            if (this.isFrozen()) {
                this.setSoldierState(16);
                return;
            }
            final Unit target = this.target;
            final Unit self = this;
            if (self.shouldAttack(target)) {
                this.setSoldierState(2);
                return;
            }
        }
        final int[] point = GameCanvas.newVector();
        // Until the clipped segment reaches its end (result 1), the unit steers toward the clipped
        // point. A null bounds with lastFrame at 0 also counts as arrival: the unit snaps to
        // the destination, stops and enters state 14.
        if (advanceAlongPath(this.routeCells, 768, this.routeProgress, point) != 1
                && (this.routeCells != null || this.lastFrame != 0)) {
            this.direction = (byte) GameCanvas.directionFromReference(GameCanvas.subtract(point,
                    new int[]{super.posX, super.posY}));
            this.playFacingFrame(51, -1);
            this.moveTo(point[0], point[1]);
        } else {
            this.moveTo(this.tempPath[0], this.tempPath[1]);
            this.stopMoving();
            this.setSoldierState(14);
        }
    }


    private void chasePlayer() {
        if (this.isFollowValid()) {
            this.updateFallbackPath(this.supportTarget, true);
            if (this.posX != this.tempPath[0] || this.posY != this.tempPath[1]) {
                chaseTimer = chaseLimit;
                if (this.supportTarget.params[3] == 1) {
                    // One step per 12 tiles of distance to the player, along rows when params[3]
                    // is 1 and along columns otherwise. Thirty tiles gives 30 / 12 = 2, plus 1
                    // below makes 3, so stepCount is at least 1.
                    stepCount = GameUtils.abs(GameUtils.toPixels(this.posY - GameCanvas.playerActor.posY)) / 12;
                } else {
                    stepCount = GameUtils.abs(GameUtils.toPixels(this.posX - GameCanvas.playerActor.posX)) / 12;
                }

                stepCount++;
                chaseTimer = 0;
                this.setSoldierState(15);
            }
        } else if (this.posX != this.tempPath[0] || this.posY != this.tempPath[1]) {
            this.setSoldierState(2);
            return;
        }

        boolean playerLocked = false;
        if (GameCanvas.playerActor != null && GameCanvas.playerActor.grabTarget == this && GameCanvas.playerActor.params[17] == 1) {
            playerLocked = true;
        }

        if (this.findAttackTarget()) {
            this.target = this.foundTarget;
            this.direction = (byte) GameCanvas.directionBetween(new int[]{this.target.posX, this.target.posY}, new int[]{this.posX, this.posY});
            if (!GameCanvas.hasElapsed(this.animStartFrame, 15)) {
                return;
            }

            if (isStunned(this.pathBuffer)) {
                tryRecover(this.pathBuffer);
                return;
            }

            if (!playerLocked && !isFrozen() && this.isIdleUnit(this.target)) {
                this.setSoldierState(2);
                return;
            }
        } else if (alertTimer <= 50) {
            this.setSoldierState(10);
        }
    }

    private void updateIdle() {
        if (this.findAttackTarget()) {
            this.target = this.foundTarget;
            boolean changed = true;
            if (canFollow()) {
                this.setSoldierState(14);
            } else if (this.isIdleUnit(this.target)) {
                this.setSoldierState(2);
            } else {
                changed = false;
            }

            if (changed) {
                stopMoving();
                return;
            }
        }

        if (isThreatened() && this.tryPursue()) {
            return;
        }

        int[] destination = GameCanvas.newVector();
        boolean arrived = false;
        // Arrival is either no bounds with lastFrame of 0, or advanceAlongPath returning 1.
        if (this.routeCells == null && this.lastFrame == 0) {
            arrived = true;
        } else if (this.routeCells != null && this.advanceAlongPath(this.routeCells, 768, this.routeProgress, destination) == 1) {
            arrived = true;
        }

        if (arrived) {
            // States 12 and 13 go to state 11 instead of snapping to the first waypoint.
            if (this.state != 12 && this.state != 13) {
                this.moveTo(this.goalPoint[0], this.goalPoint[1]);
                applyFrameCode(this.frameCodeIndex);
            } else {
                this.setSoldierState(11);
            }

            stopMoving();
            return;
        }

        this.direction = (byte) GameCanvas.directionBetween(new int[]{destination[0], destination[1]}, new int[]{this.posX, this.posY});
        this.playFacingAnimation(25, -1, false);
        this.moveTo(destination[0], destination[1]);
    }

    private void updateAttack() {
        if (isIdleUnit(this.target)) {
            this.direction = (byte) GameCanvas.directionTo(this.target.posX, this.target.posY, this.posX, this.posY);
        }

        if (!hasFlag(8) && this.pathBuffer[4] == 1) {
            this.setSoldierState(10);
            return;
        }

        if (tryRecover(this.pathBuffer)) {
            this.setState(0);
        }
    }

    private void updateFollow() {
        this.ownerId = 0;
        this.lastAction = -1;
        // target must be non-null here; it is dereferenced without a check.
        this.direction = (byte) GameCanvas.directionTo(this.target.posX, this.target.posY, this.posX, this.posY);
        this.frameStep = GameCanvas.frameCount;
        if (hasFlag(8) && this.prevPath != null) {
            this.playFacingAnimation(0, 1, false);
            if (this.hasFlag(3)) {
                this.spawnChild(this.posX, this.bounds[1], this.target.posX + GameUtils.randomInt(-1024, 1024),
                        this.target.posY + GameUtils.randomInt(-1024, 1024), this.direction);
                this.sprite.setAnimation(-1, -1);
            }
            return;
        }

        if (this.pathBuffer != null) {
            this.playFacingAnimation(30, 1, false);
            int attackType = this.pathBuffer[0];
            if ((Entity.scratchBox = this.hitBoxFor())[2] > 0) {
                this.lastAction = this.anim.frameCount();
                Unit target = this.target;
                if (this.pathBuffer[3] == 1) {
                    this.ownerId = 2;
                    this.playFacingAnimation(40, 1, false);
                    this.frameStep = GameCanvas.frameCount;
                } else {
                    applyDrain(this.pathBuffer);
                    if (this.pathBuffer[0] != 6) {
                        // 0 when facing the same way as the target, give or take one step
                        int hitSide = -1;
                        // (d + 7) % 8 and (d + 1) % 8 are the neighbouring directions with
                        // wrap-around. Target direction 0 accepts 7, 0 and 1.
                        if (this.direction == target.direction || this.direction == (target.direction + 7) % 8
                                || this.direction == (target.direction + 1) % 8) {
                            hitSide = 0;
                        }
                        this.shootAt(target, hitSide);
                        GameCanvas.playSoundAt(17);
                    }
                }
            }

            if (this.isAnimDone()) {
                if (attackType == 6) {
                    if (GameCanvas.hasElapsed(this.frameStep, 40)) {
                        this.setState(3);
                        return;
                    }
                    this.playFacingAnimation(0, 1, false);
                    return;
                }

                if (GameCanvas.hasElapsed(this.frameStep, 16)) {
                    this.setState(3);
                    return;
                }

                boolean finished;
                if (this.canCapture(6758)) {
                    finished = true;
                } else if (isDepleted(this.pathBuffer)) {
                    initStats(this.pathBuffer, -1);
                    finished = true;
                } else {
                    finished = !isStunned(this.pathBuffer);
                }

                if (finished) {
                    if (GameCanvas.hasElapsed(this.frameStep, 16)) {
                        this.setState(3);
                        return;
                    }
                    this.lastAction = -1;
                    this.playFacingAnimation(30, 1, false);
                }
            }
        }
    }

    private void setState(int phase) {
        this.ownerId = phase;
        switch (this.ownerId) {
            case 3:
                this.playFacingAnimation(40, 1, false);
                this.frameStep = GameCanvas.frameCount;
                return;
            case 4:
                this.playFacingAnimation(30, -1, false);
                // Phase 4 clears target, so nothing after this phase may rely on it.
                this.target = null;
                this.frameStep = GameCanvas.frameCount;
                break;
            default:
                break;
        }
    }

    private void knockBack(int newSpeed) {
        this.startKnockback(newSpeed);
        // params[20] counts ticks since the last restart; stepKnockback increments it.
        this.params[20] = 0;
    }

    private void stepKnockback() {
        this.stepDecayingVelocity();
        this.params[20]++;
    }

    public static void shiftSprites(int dx, int dy) {
        // The loop bounds 8 and 10 must match the sizes of squad and reserves.
        for (int index = 0; index < 8; index++) {
            if (squad[index] != null && squad[index].alive) {
                squad[index].setX(squad[index].posX + dx);
                // Only x is shifted; setY re-applies the current row.
                squad[index].setY(squad[index].posY);
                squad[index].update();
            }
        }

        for (int index = 0; index < 10; index++) {
            if (reserves[index] != null && reserves[index].alive) {
                reserves[index].setX(reserves[index].posX + dx);
                reserves[index].setY(reserves[index].posY);
                reserves[index].update();
            }
        }

        if (boss != null && boss.alive) {
            boss.setX(boss.posX + dx);
            boss.setY(boss.posY);
        }

        for (int index = 0; index < entities.length; index++) {
            Entity entity;
            if (entities[index] != null && isAlive(entities[index]) && !(entity = (Unit) entities[index]).removed
                    && (entity.kind == -3 || entity.kind == -4 || entity.kind == -5 || entity.kind == -8)) {
                if (entity.kind == -3) {
                    entity.setX(entity.posX + dx);
                    entity.setY(entity.posY);
                    // For kind -3, params[1] and params[3] are moved by dx too, so those stored x
                    // values stay in line with the shifted entity.
                    entity.params[1] += dx;
                    entity.params[3] += dx;
                } else {
                    entity.setX(entity.posX + dx);
                    entity.setY(entity.posY);
                }
            }
        }
    }

    private static void spawnEnemy(int x, int y, int type) {
        int index = 0;
        int slot;
        while (true) {
            if (index >= 8) {
                slot = -1;
                break;
            }
            if (squad[index] == null || squad[index] != null && !squad[index].alive) {
                slot = index;
                break;
            }
            index++;
        }

        // With all 8 slots holding live units, nothing is spawned and no error is raised.
        if (slot != -1) {
            Unit unit;
            // A new unit is built only for an empty slot. A reused unit keeps the spec it was
            // first created with, and type then picks only the speed and start state below.
            if ((unit = squad[slot]) == null) {
                int[] spec;
                (spec = new int[24])[0] = type;
                // Ids keep counting across reuse and clearPools; they are never reset here.
                spec[1] = squadRange++;
                spec[2] = x;
                spec[3] = y;
                spec[5] = 1;
                if (type == 18) {
                    spec[6] = 0;
                    spec[7] = 1;
                    spec[8] = 1;
                    spec[9] = 0;
                    spec[10] = 1;
                    spec[11] = 20;
                    spec[12] = 0;
                    spec[13] = 999;
                    spec[14] = 0;
                    spec[15] = 0;
                    spec[16] = 0;
                    spec[17] = -1;
                    spec[18] = 2;
                    spec[19] = 8;
                    spec[20] = 0;
                    spec[21] = 14;
                    spec[22] = 1;
                } else {
                    spec[6] = 0;
                    spec[7] = 1;
                    spec[8] = 10;
                    spec[9] = 1;
                    spec[10] = 40;
                }

                (unit = (Unit) create(spec)).configureBitmaps();
                unit.playAnimation(unit.animBase, 1, true);
                squad[slot] = unit;
            }

            unit.alive = true;
            unit.removed = false;
            // The magnitude is rounded and the sign restored, so negative coordinates round
            // symmetrically with positive ones.
            unit.moveTo((x < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(y)));
            unit.direction = 2;
            unit.velX = GameUtils.randomInt(rangeNear, rangeMid);
            unit.velY = 0;
            if (type == 18) {
                unit.moveSpeed = 10;
                unit.setDinosaurState(3);
                return;
            }

            unit.moveSpeed = 20;
            unit.bobOffset = -20;
            if (GameUtils.randomInt(0, 100) > 80) {
                unit.direction = 6;
                unit.velX = -rangeNear;
                unit.setY(GameCanvas.cameraActor.posY);
                unit.setBobState(4);
                unit.playFacingAnimation(5, -1, false);
                return;
            }

            unit.setBobState(0);
        }
    }

    private static void spawnBonus(int x, int y, int type) {
        int index = 0;
        int slot;
        while (true) {
            if (index >= 10) {
                slot = -1;
                break;
            }
            // A slot is reused only when its unit is dead and in state 2. A dead unit in any other
            // state keeps its slot taken.
            if (reserves[index] == null || reserves[index] != null && !reserves[index].alive && reserves[index].state == 2) {
                slot = index;
                break;
            }
            index++;
        }

        if (slot != -1) {
            Unit unit;
            // The currentIndex choice of spec[6] and spec[7] is fixed at creation. A reused unit
            // keeps those values even if currentIndex has changed, while setAnimation below follows the
            // current index.
            if ((unit = reserves[slot]) == null) {
                int[] spec;
                (spec = new int[17])[0] = 39;
                spec[1] = reserveRange++;
                spec[2] = x;
                spec[3] = y;
                spec[5] = 0;
                if (GameCanvas.currentIndex == 2) {
                    spec[6] = 17;
                    spec[7] = 30;
                } else {
                    spec[6] = 30;
                    spec[7] = 8;
                }

                spec[8] = 1;
                spec[9] = 0;
                spec[10] = 999;
                spec[11] = -1;
                spec[12] = 0;
                spec[13] = 1;
                spec[14] = 0;
                spec[15] = -1;
                spec[16] = 0;
                (unit = (Unit) create(spec)).configureBitmaps();
                unit.playAnimation(unit.animBase, -1, true);
                unit.alive = true;
                reserves[slot] = unit;
            }

            unit.moveTo((x < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(x)), (y < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(y)));
            unit.moveSpeed = 10;
            unit.alive = true;
            unit.removed = false;
            unit.state = 0;
            if (GameCanvas.currentIndex == 2) {
                unit.setAnimation(30, 1);
                return;
            }
            unit.setAnimation(8, -1);
        }
    }

    /**
     * Dropping the references makes the next spawn build fresh units through create.
     */
    public static void clearPools() {
        for (int index = 0; index < 8; index++) {
            squad[index] = null;
        }

        for (int index = 0; index < 10; index++) {
            reserves[index] = null;
        }
    }

    final void initAt(int x, int y) {
        this.moveTo(x, y);
        this.alive = true;
        this.removed = false;
        bossAlternates = false;
        if (GameCanvas.difficulty == 0) {
            // Any difficulty other than 0 or 1 gets 1100.
            this.hp = 900;
        } else if (GameCanvas.difficulty == 1) {
            this.hp = 1000;
        } else {
            this.hp = 1100;
        }

        // maxHp is copied after hp is chosen, so the unit starts at full health.
        this.maxHp = this.hp;
        this.actionPending = false;
        // These fields are static and shared by every Unit, so initAt on one unit resets them for
        // all.
        attackCountdown = attackDelay;
        attackTicks = 25;
        bossHitCooldown = 0;
        bossVerticalDir = -1;
        if (super.faction == 2) {
            bossAttack = 0;
        } else {
            bossAttack = 2;
        }
        selectedX = 0;
        this.setMode(0);
    }

    private void chooseTurn() {
        if (selectedX == 1) {
            return;
        }

        // Within 20 of the camera actor, bossVerticalDir keeps its previous value.
        if (Math.abs(this.screenX - GameCanvas.cameraActor.screenX) > 20) {
            if (this.screenX > GameCanvas.cameraActor.screenX) {
                bossVerticalDir = 0;
                return;
            }
            if (this.screenX < GameCanvas.cameraActor.screenX) {
                bossVerticalDir = 1;
            }
        }
    }

    private void playDeathAnim() {
        if (markerSprite.getFrame() == 7) {
            if (markerSprite.frameCount() > 6) {
                // Frame 1 shows on ticks 2 and 3 of every 4, and frame 0 on ticks 0 and 1.
                if (GameUtils.frameTick % 4 >= 2) {
                    markerSprite.setFrame(1);
                } else {
                    markerSprite.setFrame(0);
                }
            }

            if (markerSprite.isFinished()) {
                attackTicks = -1;
                int frameId = markerSprite.getFrame();
                int frameIndex = markerSprite.frameCount();
                // scratchBox is passed to getFrameBounds here before spawnBonus reads it just below, so
                // these calls must stay in this order.
                markerSprite.sheet().getFrameBounds(frameId, frameIndex, 0, scratchBox, markerSprite.flipFlags & 7, true);
                spawnBonus(Sprite.viewLeft(1) + this.screenY + scratchBox[0] + scratchBox[2] / 2,
                        Sprite.viewTop(1) + this.screenX + scratchBox[1] + scratchBox[3] / 2, 39);
                markerSprite.setAnimation(7, 1, true);
                markerSprite.setFrame(0);
            }
        }
    }

    private void setMode(int newMode) {
        switch (newMode) {
            case 0:
                if (super.faction == 2) {
                    this.setAnimation(3, -1);
                } else {
                    this.setAnimation(1, -1);
                }
                bossSpeedX = markerSize;
                break;
            case 1:
                if (super.faction == 2) {
                    this.setAnimation(3, -1);
                } else {
                    this.setAnimation(1, -1);
                }
                bossSpeedX = innerRange;
                break;
            case 2:
                if (super.faction == 2) {
                    this.setAnimation(2, -1);
                    break;
                }
                // For a team other than 2 in bossAttack 2, mode 2 keeps the current animation.
                // bossSpeedX is left unchanged in mode 2.
                if (bossAttack != 2) {
                    this.setAnimation(3, -1);
                }
                break;
            case 3:
                if (super.faction == 2) {
                    this.setAnimation(3, -1);
                } else {
                    this.setAnimation(1, -1);
                }
                bossSpeedX = middleRange;
                break;
            default:
                break;
        }

        // state is set even for values the switch does not handle.
        this.state = newMode;
    }

    private void setPhase(int phase) {
        // Velocity and facing are refreshed before the switch, so the phase's playFacingAnimation and
        // damageBeamTargets see current params[7] to params[10].
        this.traceBeamEnd();
        this.aimBeam();
        switch (phase) {
            case 0:
                this.playFacingAnimation(1, -1, true);
                break;
            case 1:
                this.playFacingAnimation(1, 1, true);
                // Entering phase 1 resets the pulsing colour to the base colour.
                this.params[15] = highlightColors[highlightColors.length >> 1][0];
                break;
            case 2:
                this.playFacingAnimation(1, -1, true);
                this.damageBeamTargets();
                break;
            default:
                break;
        }

        this.state = phase;
    }

    private void updateFade() {
        switch (this.state) {
            case 0:
                // params[2] of 0 means no wait, and phase 1 starts on the first tick. Otherwise
                // the timer counts up, and phase 1 starts on the tick it reaches params[2].
                if (this.params[2] != 0 && (this.timer >= this.params[2] || ++this.timer != this.params[2])) {
                    break;
                }
                this.setPhase(1);
                this.timer = 0;
                return;
            case 1:
                if (this.isAnimDone()) {
                    this.setPhase(2);
                    return;
                }
                break;
            case 2: {
                // The timer only counts while below params[2]. With params[2] of 0, phase 2 never
                // returns to phase 0 from here.
                if (this.timer < this.params[2] && ++this.timer == this.params[2]) {
                    this.setPhase(0);
                    this.timer = 0;
                }

                // sweep back and forth along one axis within params[1] of the anchor
                boolean bounced = false;
                if (this.params[0] == 0) {
                    this.setX(this.posX + this.params[14]);
                    if (Math.abs(this.posX - this.params[12]) >= this.params[1]) {
                        // On reaching the edge, the position is snapped to exactly anchor ±
                        // params[1]. Example: anchor 100, range 50, step 8, col 148 moves to 156,
                        // is clamped to 150, and the step turns to -8.
                        this.setX(this.params[12] + this.params[1] * (this.params[14] == 0 ? 0 : this.params[14] < 0 ? -1 : 1));
                        bounced = true;
                    }
                } else {
                    this.setY(this.posY + this.params[14]);
                    if (Math.abs(this.posY - this.params[13]) >= this.params[1]) {
                        this.setY(this.params[13] + this.params[1] * (this.params[14] == 0 ? 0 : this.params[14] < 0 ? -1 : 1));
                        bounced = true;
                    }
                }

                if (bounced) {
                    this.params[14] = -this.params[14];
                }

                // pulse the colour toward white or back to the base colour
                int step = this.params[16];
                // The base colour is the first entry of the middle row of highlightColors; a table of 5
                // rows gives row 2.
                int baseColor = highlightColors[highlightColors.length >> 1][0];
                int white = 16777215;
                int color = this.params[15];
                int red = color >> 16 & 0xff;
                int green = color >> 8 & 0xff;
                int blue = color & 0xff;
                int limit = step > 0 ? white : baseColor;
                int limitRed = limit >> 16 & 0xff;
                int limitGreen = limit >> 8 & 0xff;
                int limitBlue = limit & 0xff;
                red += step;
                green += step;
                blue += step;
                if (step > 0) {
                    if (red > limitRed) {
                        red = limitRed;
                    }
                    if (green > limitGreen) {
                        green = limitGreen;
                    }
                    if (blue > limitBlue) {
                        blue = limitBlue;
                    }
                } else {
                    if (red < limitRed) {
                        red = limitRed;
                    }
                    if (green < limitGreen) {
                        green = limitGreen;
                    }
                    if (blue < limitBlue) {
                        blue = limitBlue;
                    }
                }

                // Each channel is clamped to the limit colour, so the colour eventually equals
                // white or the base colour exactly, and only then does the step reverse. A step of
                // 0 never changes the colour.
                int pulsed = red << 16 | green << 8 | blue;
                this.params[15] = pulsed;
                if (pulsed == baseColor || pulsed == white) {
                    this.params[16] = -this.params[16];
                }

                // This traces the end point using params[6] before the angle is stepped below.
                // aimBeam then recomputes the origin, so damageBeamTargets tests against an end
                // point built from this frame's starting angle.
                this.traceBeamEnd();
                // The angle swings between params[3] and params[4] by params[5] per tick,
                // reversing its step at either bound.
                this.params[6] += this.params[5];
                boolean clamped = false;
                if (this.params[6] < this.params[3]) {
                    this.params[6] = this.params[3];
                    clamped = true;
                } else if (this.params[6] > this.params[4]) {
                    this.params[6] = this.params[4];
                    clamped = true;
                }

                if (clamped) {
                    this.params[5] = -this.params[5];
                }

                this.aimBeam();
                this.damageBeamTargets();
                this.playFacingAnimation(1, -1, false);
                break;
            }
            default:
                break;
        }
    }

    private void damageBeamTargets() {
        this.nearbyCount = 0;
        this.visibleCount = 0;
        int damagePercent = GameCanvas.difficultyValue();
        int startX = this.params[7];
        int startY = this.params[8];
        int endX = this.params[9];
        int endY = this.params[10];

        for (int index = 0; index < Entity.count; index++) {
            Entity entity = Entity.entities[Entity.order[index]];
            boolean candidate;
            if (isAlive(entity)) {
                candidate = ((Unit) entity).canIssueOrder(-1);
            } else {
                candidate = false;
            }

            if (candidate && GameCanvas.lineIntersectsRect(entity.bounds, startX, startY, endX, endY)) {
                // visible has no bounds check, so it must hold at least Entity.count entries.
                this.visible[this.visibleCount++] = entity;
            }
        }

        for (int index = 0; index < this.visibleCount; index++) {
            Entity entity = this.visible[index];
            if (entity.kind == 5) {
                // For kind 5, the box is centred on col with half the width on each side, and runs
                // from height above row down to row.
                GameCanvas.scratchBounds[0] = entity.posX - (entity.width >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(entity.width >> 1));
                GameCanvas.scratchBounds[1] = entity.posY - (entity.height < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(entity.height));
                GameCanvas.scratchBounds[2] = entity.posX + (entity.width >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(entity.width >> 1));
                GameCanvas.scratchBounds[3] = entity.posY;
                int boxHeight = GameCanvas.scratchBounds[3] - GameCanvas.scratchBounds[1];
                // Removing 3/8 of the height from both top and bottom keeps the middle quarter. A
                // height of 80 gives an inset of 30 and leaves a box 20 tall.
                int inset = boxHeight * 3 / 8;
                GameCanvas.scratchBounds[1] += inset;
                GameCanvas.scratchBounds[3] -= inset;
            } else {
                System.arraycopy(entity.bounds, 0, GameCanvas.scratchBounds, 0, 4);
            }

            // Targetability is checked again because attacks on earlier entries in this pass run
            // between the first loop and this one.
            if (isAlive(entity) && ((Unit) entity).canIssueOrder(-1)) {
                ((Unit) entity).receiveHit(this, ((Unit) entity).maxHp * damagePercent / 100, 9);
            }
        }
    }

    private void aimBeam() {
        // angle in params[6] to one of eight directions
        super.direction = (byte) ((3 + (this.params[6] - 22 + 360) / 45) % 8);
        Entity.frameBounds(this.anim, GameCanvas.scratchBounds);
        // toFixed is applied to the magnitude and the sign put back, so a negative offset rounds
        // as the mirror of the positive one.
        this.params[7] = this.posX + (GameCanvas.scratchBounds[0] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(GameCanvas.scratchBounds[0]));
        this.params[8] = this.posY + (GameCanvas.scratchBounds[1] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(GameCanvas.scratchBounds[1]));
    }

    private void traceBeamEnd() {
        int startX = (this.params[7] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(this.params[7]));
        int startY = (this.params[8] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(this.params[8]));
        GameCanvas.traceLineTo(startX, startY, GameCanvas.offsetX(startX, this.params[6], this.params[11]),
                GameCanvas.offsetY(startY, this.params[6], this.params[11]), Entity.hitPoint);
        this.params[9] = (hitPoint[0] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(hitPoint[0]));
        this.params[10] = (hitPoint[1] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(hitPoint[1]));
    }

    private void updateActive() {
        if(!alive) return;
        // The chasing unit skips its whole update, including bobbing, camera offsets and the
        // off-screen checks, until the static chase flag changes.
        if(!(grabbed && grabber == this)) {
            int[] playerBox = GameCanvas.cameraActor.getBounds();
            // Default to the camera actor's bounds; switch to its narrower bounds field only when
            // dashing is off, its frame is not type value 4 and this unit is not in state 4.
            if(!dashing && GameCanvas.cameraActor.currentAnimation() != mappedAnimation(4) && super.state != 4)
                playerBox = GameCanvas.cameraActor.bounds;
            if((super.state == 0 || super.state == 4) && GameUtils.rectsOverlap(playerBox, bounds)) {
                // A unit in state 4 never grabs the camera actor.
                if(super.state != 4)
                    GameCanvas.cameraActor.grabbedBy = this;
                if(GameCanvas.cameraActor.state == 9 && (dashing || GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4))) {
                    velX += rangeNear;
                    velY += rangeNear;
                    setBobState(5);
                    playFacingAnimation(5, -1, false);
                    if(GameCanvas.cameraActor.currentAnimation() == mappedAnimation(8) && GameUtils.randomInt(0, 100) > 70) {
                        int reaction = mappedAnimation(11) + GameUtils.randomInt(0, 3);
                        GameCanvas.cameraActor.setAnimation(reaction, 1);
                    }
                    // This frame also consumes the unit, so restore health for its slot and
                    // release the grab.
                    if(GameCanvas.cameraActor.currentAnimation() == mappedAnimation(4)) {
                        alive = false;
                        removed = true;
                        GameCanvas.cameraActor.healFromItem(super.slot);
                        GameCanvas.cameraActor.grabbedBy = null;
                    }
                    GameCanvas.playSound(25);
                } else if(!grabbed && super.state == 4) {
                    velY = velX = 0;
                    super.moves++;
                    grabbed = true;
                    grabber = this;
                    grabStrength = 50;
                    GameCanvas.cameraActor.grabbedBy = null;
                    playFacingAnimation(15, -1, false);
                }
            } else
            if(GameCanvas.cameraActor.grabbedBy != null && GameCanvas.cameraActor.grabbedBy.id == super.id)
                GameCanvas.cameraActor.grabbedBy = null;
            // Bob cycle 0 -> 1 -> 3 -> 2 -> 0: wait the timer, sink 3 per tick to 40, flip the
            // step, rise to -20. A full sweep of 60 takes 20 ticks each way.
            switch(super.state) {
                case 0: // '\0'
                    if(--super.timer <= 0) {
                        hitCount = 3;
                        setBobState(1);
                    }
                    break;

                case 1: // '\001'
                    super.bobOffset += hitCount;
                    if(super.bobOffset >= 40) {
                        super.bobOffset = 40;
                        setBobState(3);
                    }
                    break;

                case 2: // '\002'
                    super.bobOffset += hitCount;
                    if(super.bobOffset <= -20) {
                        super.bobOffset = -20;
                        setBobState(0);
                    }
                    break;

                case 3: // '\003'
                    hitCount = -hitCount;
                    setBobState(2);
                    break;

                case 4: // '\004'
                default:
                    break;
            }
            lastState = super.bobOffset;
            if(velX != 0 || velY != 0) {
                setX(super.posX + velX);
                setY(super.posY + velY);
            }
            int frameWidth = anim.sheet().getFrameWidth(anim.getFrame());
            int frameHeight = anim.sheet().frameHeight(anim.getFrame());
            super.width = frameWidth;
            super.height = frameHeight;
            // leaving the visible area removes the unit
            if(super.posX < (Sprite.viewLeft(1) - frameWidth < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewLeft(1) - frameWidth)) || super.posY < (Sprite.viewTop(1) - frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1) - frameHeight)) || super.posY > (Sprite.viewTop(1) + 208 + frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.viewTop(1) + 208 + frameHeight))) {
                alive = false;
                removed = true;
            }
            // With cursorVisible off, leaving view also removes the unit, even inside the bounds above.
            if(!cursorVisible && !inView()) {
                alive = false;
                removed = true;
            }
            anim.update(GameUtils.frameDelta);
        }
    }

    // On the screen, with a margin of the unit's own frame size.
    private boolean inView() {
        return isOnScreen(this, super.width, super.height);
    }

    private void updateChaseCreature() {
        if(!alive)
            return;
        switch(super.state) {
            case 0: // '\0'
                super.direction = directionToward(GameCanvas.playerActor.posX, GameCanvas.playerActor.posY, true);
                if(GameUtils.rectsOverlap(getBounds(), GameCanvas.playerActor.getBounds())) {
                    GameCanvas.startCombo(this);
                    GameUtils.resetInput();
                }
                break;

            case 1: // '\001'
                speed = minSpacing;
                if((super.renderFlags & 1) != 0)
                    super.direction = 6;
                else
                    super.direction = 2;
                if(!inView()) {
                    alive = false;
                    removed = true;
                }
                break;
        }
        // Velocity and collision run every tick, whatever the state.
        updateVelocity();
        moveWithCollision(false);
    }

    /**
     * playFacingAnimation runs before state is assigned, so it still sees the old state. Unknown values set the
     * state with no playFacingAnimation.
     */
    public final void setBobState(int newState) {
        switch(newState) {
            case 0: // '\0'
                playFacingAnimation(0, -1, false);
                // The timer is 25 plus a random offset from randomInt(0, 6).
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 1: // '\001'
                playFacingAnimation(5, -1, false);
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 2: // '\002'
                playFacingAnimation(5, -1, false);
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 3: // '\003'
                playFacingAnimation(0, -1, false);
                break;

            case 4: // '\004'
                playFacingAnimation(10, 1, false);
                break;

            case 5: // '\005'
                playFacingAnimation(20, 1, false);
                break;
        }
        super.state = newState;
    }

    static void initTimer() {
        // Needs sprites[16] loaded first.
        spawnTimer = GameCanvas.sprites[16].getFrameWidth(72);
    }

    private void checkPassable() {
        // The unit is kept only when autoMove is on and params[7] is 0, or autoMove is off and
        // it is nonzero.
        if(!autoMove && params[7] == 0 || autoMove && params[7] != 0) {
            removed = true;
            return;
        }
        Entity subject;
        boolean inside = GameCanvas.containsPoint((subject = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor).posX, subject.posY, bounds);
        // removed tracks whether the subject is outside; alive is left unchanged.
        removed = !inside;
        int keyIndex = GameCanvas.alternateKey(params[6]);
        // Either the raw key or its normalized index (when not -1) counts, and state bit 0x2000
        // must be set.
        if(inside && (GameCanvas.isKeyTriggered(params[6]) || keyIndex != -1 && GameCanvas.isKeyTriggered(keyIndex)) && (super.state & 0x2000) != 0) {
            alive = false;
            removed = true;
        }
    }

    /**
     * Runs one frame for this actor: reads input, picks a target, runs the state machine, then
     * moves with collision. The steps must stay in this order because later steps read params[6]
     * and target as set earlier in the frame.
     */
    private void updateBehaviour() {
        if ((flags&1)!=0) {
            super.drawOrder=100;
        } else {
            if (super.drawOrder!=10) {
                super.drawOrder=10;
            }
            // While in state 138 the actor is drawn one layer above its carrier.
            if (super.state==138 && supportTarget!=null && isAnimationInRange(90, 3)) {
                super.drawOrder=supportTarget.drawOrder+1;
            }
        }
        // params[17], params[3] and params[6] are reset every frame and set again only by the steps
        // that need them.
        this.params[17]=0;
        this.params[3]=1;
        Unit self=this;
        this.params[6]=0;
        // params[4] is 1 only in state 133 and gives the 120 percent hit bonus in state 130.
        if (self.state==133) {
            self.params[4]=1;
        } else {
            self.params[4]=0;
        }
        if (GameCanvas.levelHasOption[GameCanvas.currentIndex] && GameCanvas.levelOptionOn && self.pathNodes!=null && self.pathNodes[0]==0 && self.pathNodes[4]==0) {
            blockedFlag=true;
        } else {
            blockedFlag=false;
        }
        l1: {
            // In states 1, 150 and 152, or in game mode 15, input is swallowed but the state
            // switch below still runs.
            if (self.state!=1 && self.state!=150 && self.state!=152 && GameCanvas.mode!=15) {
                Unit actor=self;
                if (autoMove) {
                    Unit aimer=actor;
                    Unit cursor=aimMarker;
                    boolean clampToWalkable=true;
                    int dir=-1;
                    for (int dirIndex=0; dirIndex<8; dirIndex++) {
                        if (GameCanvas.isDirectionDown(dirIndex+0)) {
                            dir=dirIndex+0;
                        }
                    }
                    // the aim cursor accelerates while a direction is held
                    if (dir!=-1) {
                        cursor.direction=dir;
                        cursor.setSpeed(1280);
                        if (cursor.velX==0) {
                            accelX=0;
                        } else {
                            if (cursor.velX<0) {
                                if (accelX>0) {
                                    accelX=0;
                                }
                                if (accelX>-2304) {
                                    accelX-=256;
                                }
                            } else {
                                if (accelX<0) {
                                    accelX=0;
                                }
                                if (accelX<2304) {
                                    accelX+=256;
                                }
                            }
                            cursor.velX+=accelX;
                        }
                        if (cursor.velY==0) {
                            accelY=0;
                        } else {
                            if (cursor.velY<0) {
                                if (accelY>0) {
                                    accelY=0;
                                }
                                if (accelY>-2304) {
                                    accelY-=256;
                                }
                            } else {
                                if (accelY<0) {
                                    accelY=0;
                                }
                                if (accelY<2304) {
                                    accelY+=256;
                                }
                            }
                            cursor.velY+=accelY;
                        }
                        int nx=cursor.posX+cursor.velX;
                        int ny=cursor.posY+cursor.velY;
                        // The cursor does not move at all if the new point would be farther than
                        // 200 from the player.
                        if (cursor!=aimMarker || GameCanvas.approxLength(nx-GameCanvas.playerActor.posX, ny-GameCanvas.playerActor.posY)<=Constants.fixed200) {
                            if (!GameCanvas.containsPoint(nx, ny, GameCanvas.cameraBounds)) {
                                int clampedX;
                                // Keeps the cursor inside the 176 by 208 box that starts at layer
                                // 1's origin.
                                nx=Math.min(clampedX=Math.max(nx, (Sprite.viewLeft(1)<0?-1:1)*GameUtils.toFixed(Math.abs(Sprite.viewLeft(1)))), (Sprite.viewLeft(1)+176<0?-1:1)*GameUtils.toFixed(Math.abs(Sprite.viewLeft(1)+176)));
                                int clampedY;
                                ny=Math.min(clampedY=Math.max(ny, (Sprite.viewTop(1)<0?-1:1)*GameUtils.toFixed(Math.abs(Sprite.viewTop(1)))), (Sprite.viewTop(1)+208<0?-1:1)*GameUtils.toFixed(Math.abs(Sprite.viewTop(1)+208)));
                            }
                            // Converts the magnitude and reapplies the sign, so negative
                            // coordinates convert as the mirror of positive ones. If the line from
                            // the player is not walkable, the point left in hitPoint is used
                            // instead.
                            if (clampToWalkable && !GameCanvas.traceWalkable((GameCanvas.playerActor.posX<0?-1:1)*GameUtils.toPixels(Math.abs(GameCanvas.playerActor.posX)), (GameCanvas.playerActor.posY<0?-1:1)*GameUtils.toPixels(Math.abs(GameCanvas.playerActor.posY)), (nx<0?-1:1)*GameUtils.toPixels(Math.abs(nx)), (ny<0?-1:1)*GameUtils.toPixels(Math.abs(ny)), Entity.hitPoint, true)) {
                                nx=(Entity.hitPoint[0]<0?-1:1)*GameUtils.toFixed(Math.abs(Entity.hitPoint[0]));
                                ny=(Entity.hitPoint[1]<0?-1:1)*GameUtils.toFixed(Math.abs(Entity.hitPoint[1]));
                            }
                            cursor.moveTo(nx, ny);
                        }
                    }
                    aimer.params[16]=aimer.direction=aimer.directionToward(aimMarker.posX, aimMarker.posY, true);
                    aimer.continueFacingAnimation(0, -1);
                    aimMarker.setAnimation(24, -1);
                    if (GameCanvas.isDirectionKeyDown(4)) {
                        actor.params[6]=3;
                    } else if (GameUtils.isKeyDown(17)) {
                        actor.params[6]=4;
                    } else {
                        actor.params[6]=0;
                    }
                } else {
                    aimMarkerShown=false;
                    if (GameCanvas.isDirectionKeyPressed(5) && actor.canSwitchGroup()) {
                        actor.selectNextGroup();
                    }
                    // The key-17 sub-weapon action takes precedence over key 4 and needs
                    // sub-weapon ammunition.
                    if (GameUtils.isKeyDown(17) && actor.pathSteps[1]>0) {
                        actor.params[6]=4;
                    } else if (GameCanvas.isDirectionKeyDown(4)) {
                        boolean interacted=false;
                        Entity interactTarget;
                        if (GameCanvas.isDirectionKeyDown(4) && lastTargetIndex>-1 && (interactTarget=Entity.entities[lastTargetIndex])!=null) {
                            switch (interactTarget.kind) {
                                case 4:
                                    interacted=((Unit)interactTarget).checkTriggerArea();
                                    break;
                                case 21:
                                    interacted=((Unit)interactTarget).tryActivate();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A successful interaction uses up the key so it doesn't also fire the
                        // weapon.
                        if (interacted) {
                            GameUtils.clearKeys();
                        } else if (actor.pathNodes!=null) {
                            actor.params[6]=3;
                        }
                    } else if (GameUtils.isKeyDown(6)) {
                        actor.params[6]=23;
                    } else {
                        Entity steered=actor;
                        byte slot=-1;
                        byte keyIndex=0;
                        // The first held direction in keyCodes order wins; with none held slot
                        // stays -1 and params[6] is left at 0.
                        while (keyIndex<keyCodes.length) {
                            if (!GameCanvas.isDirectionDown(keyCodes[keyIndex])) {
                                keyIndex=(byte) (keyIndex+1);
                            } else {
                                slot=(byte) keyCodes[keyIndex];
                                // With params[29] set, diagonals fold onto left and right, and
                                // straight up or down is dropped.
                                if (steered.params[29]!=0) {
                                    if (slot>=1 && slot<=3) {
                                        slot=2;
                                    } else if (slot>=5 && slot<=7) {
                                        slot=6;
                                    } else {
                                        slot=-1;
                                    }
                                }
                                break;
                            }
                        }
                        steered.params[7]=slot;
                        if (slot>=0) {
                            steered.params[6]=2;
                        }
                        currentTurn=slot;
                    }
                    Unit selector=actor;
                    actor.toggled=false;
                    Unit seeker=selector;
                    Unit picked;
                    // Targets are only chosen when not in state 138 and when stat 0 of the weapon
                    // is zero; otherwise target becomes null.
                    if (selector.state!=138 && seeker.pathNodes!=null && getStatFor(seeker.pathNodes, 0)==0) {
                        Unit aimTarget;
                        l4: {
                            if ((aimTarget=seeker.grabTarget)!=null) {
                                Entity current=aimTarget;
                                Unit me=seeker;
                                int keepTarget;
                                if (current.hp>0 && current.kind!=-1) {
                                    // Kinds 18 and 22 in state 17 or 19 are never kept as targets,
                                    // and with params[8]==1 the target must not be above the
                                    // shooter.
                                    if ((current.kind==18 && (current.state==19 || current.state==17)) || (current.kind==22 && (current.state==19 || current.state==17))) {
                                        keepTarget=0;
                                    } else if (GameCanvas.traceLineTo((me.posX<0?-1:1)*GameUtils.toPixels(Math.abs(me.posX)), (me.posY<0?-1:1)*GameUtils.toPixels(Math.abs(me.posY)), (current.posX<0?-1:1)*GameUtils.toPixels(Math.abs(current.posX)), (current.posY<0?-1:1)*GameUtils.toPixels(Math.abs(current.posY)), Entity.hitPoint)
                                            && Entity.distance(current.posX, current.posY, me.posX, me.posY)<=getStatFor(me.pathNodes, 5)
                                            && me.isOutsideFacing(me.directionToward(current.posX, current.posY, true))
                                            && (me.params[8]!=1 || current.posY>=me.posY)) {
                                        keepTarget=1;
                                    } else {
                                        keepTarget=0;
                                    }
                                } else {
                                    keepTarget=0;
                                }
                                // keep the current target unless the player asked to cycle
                                if (keepTarget!=0 && (seeker.params[6]!=23 || aimTarget==null)) {
                                    break l4;
                                }
                            }
                            // The list is reallocated lazily because state 1 sets it back to null.
                            if (targetCandidates==null) {
                                targetCandidates=new Unit[5];
                            }
                            candidateIndex=0;
                            Unit me=seeker;
                            for (int i=0; i<5; i++) {
                                targetCandidates[i]=null;
                            }
                            int weaponRange=getStatFor(me.pathNodes, 5);
                            for (int i=0; i<Entity.count; i++) {
                                Unit candidate;
                                // Candidates must be visible, flagged by facing bit 1, alive,
                                // within 15 of the 176 by 208 screen area, in sight and of an
                                // attackable kind and state.
                                if (Entity.isAlive(Entity.entities[Entity.order[i]]) && !(candidate=(Unit)Entity.entities[Entity.order[i]]).removed && (candidate.facing&2)!=0
                                        && candidate.hp>0 && candidate.screenX>-15 && candidate.screenX<191
                                        && candidate.screenY>-15 && candidate.screenY<223 && (!isSupportKind(candidate.kind) || !candidate.hasForcedTarget())
                                        && candidate!=me && GameCanvas.traceLineTo((me.posX<0?-1:1)*GameUtils.toPixels(Math.abs(me.posX)),
                                        (me.posY<0?-1:1)*GameUtils.toPixels(Math.abs(me.posY)),
                                        (candidate.posX<0?-1:1)*GameUtils.toPixels(Math.abs(candidate.posX)),
                                        (candidate.posY<0?-1:1)*GameUtils.toPixels(Math.abs(candidate.posY)), null)
                                        && (candidate.kind==21 && candidate.usesRange() || candidate.kind==18 && candidate.state!=19 && candidate.state!=17
                                        || candidate.kind==22 && candidate.state!=19 && candidate.state!=17
                                        || candidate.kind==6)) {
                                    int bearing=me.directionToward(candidate.posX, candidate.posY, true);
                                    int distance=Entity.distance(candidate.posX, candidate.posY, me.posX, me.posY);
                                    // Only candidates strictly inside weapon range are taken, so
                                    // range minus distance is positive in the hit-chance formula.
                                    if (me.isOutsideFacing(bearing) && distance<weaponRange) {
                                        Unit best=candidate;
                                        Unit owner=me;
                                        // insert into the five best candidates, ordered by facing and distance
                                        for (int j=0; j<5; j++) {
                                            if (targetCandidates[j]==null) {
                                                targetCandidates[j]=best;
                                                break;
                                            }
                                            int newBearing=owner.directionToward(best.posX, best.posY, true);
                                            int newDistance=Entity.distance(best.posX, best.posY, owner.posX, owner.posY);
                                            int newSupport=owner.getSupportState();
                                            int oldBearing=owner.directionToward(targetCandidates[j].posX, targetCandidates[j].posY, true);
                                            int oldDistance=Entity.distance(targetCandidates[j].posX, targetCandidates[j].posY, owner.posX, owner.posY);
                                            int oldSupport=owner.getSupportState();
                                            // The new candidate goes ahead of an entry if only the
                                            // new one lies in the facing direction, or if both do
                                            // or both don't and the new one is closer. An entry in
                                            // the facing direction is never passed by one outside
                                            // it on distance alone.
                                            if (oldBearing!=owner.direction && newBearing==owner.direction || (oldBearing!=owner.direction
                                                    && newBearing!=owner.direction
                                                    || oldBearing==owner.direction && newBearing==owner.direction) && newDistance<oldDistance
                                                    || newSupport>oldSupport) {
                                                // Shifts the tail right by one so the list stays
                                                // sorted; when all five are filled the last entry
                                                // drops off.
                                                if (j<4) {
                                                    System.arraycopy(targetCandidates, j, targetCandidates, j+1, 5-j-1);
                                                }
                                                targetCandidates[j]=best;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            int lost=1;
                            if (aimTarget!=null) {
                                for (int j=0; j<5; j++) {
                                    if (aimTarget==targetCandidates[j]) {
                                        candidateIndex=j;
                                        lost=0;
                                        break;
                                    }
                                }
                            }
                            // A target that is no longer among the five candidates restarts
                            // selection at the best one, which may be null.
                            if (lost!=0) {
                                candidateIndex=0;
                                aimTarget=targetCandidates[candidateIndex];
                            }
                            if (seeker.params[6]==23 && aimTarget!=null) {
                                if (++candidateIndex>=5) {
                                    candidateIndex=0;
                                }
                                // Ends because aimTarget is non-null here, so at least one list slot
                                // holds an actor.
                                while (targetCandidates[candidateIndex]==null) {
                                    if (++candidateIndex>=5) {
                                        candidateIndex=0;
                                    }
                                }
                                aimTarget=targetCandidates[candidateIndex];
                            }
                        }
                        if (aimTarget!=null) {
                            int dist=Entity.distance(aimTarget.posX, aimTarget.posY, seeker.posX, seeker.posY);
                            Unit aimed=aimTarget;
                            Unit shooter=seeker;
                            playerHitChance=1*GameUtils.toFixed(Math.abs(100));
                            int range;
                            // Hit chance falls linearly from 135 at zero distance to 35 at full
                            // weapon range, plus a jitter of up to 3 either way. With range 1000
                            // and distance 500 it is about 85 before conversion.
                            playerHitChance=(playerHitChance=((range=getStatFor(shooter.pathNodes, 5))-dist)*playerHitChance/range+1*GameUtils.toFixed(Math.abs(35)))
                                    +(GameCanvas.randomInclusive(-3, 3)<0?-1:1)*GameUtils.toFixed(Math.abs(GameCanvas.randomInclusive(-3, 3)));
                            if (aimed.velX!=0 || aimed.velY!=0) {
                                // A moving target scales the chance by 4/5 and adds 10, so 85
                                // becomes 78.
                                playerHitChance=(playerHitChance=(playerHitChance<<2)/5+1*GameUtils.toFixed(Math.abs(10)))
                                        +(GameCanvas.randomInclusive(-3, 3)<0?-1:1)*GameUtils.toFixed(Math.abs(GameCanvas.randomInclusive(-3, 3)));
                            }
                            // States 131 and 130 apply the same 4/5-plus-10 reduction again on top
                            // of the moving-target one.
                            if (shooter.state==131) {
                                playerHitChance=(playerHitChance=(playerHitChance<<2)/5+1*GameUtils.toFixed(Math.abs(10)))
                                        +(GameCanvas.randomInclusive(-3, 3)<0?-1:1)*GameUtils.toFixed(Math.abs(GameCanvas.randomInclusive(-3, 3)));
                            } else if (shooter.state==130) {
                                playerHitChance=(playerHitChance=(playerHitChance<<2)/5+1*GameUtils.toFixed(Math.abs(10)))
                                        +(GameCanvas.randomInclusive(-3, 3)<0?-1:1)*GameUtils.toFixed(Math.abs(GameCanvas.randomInclusive(-3, 3)));
                            }
                            // Converted back from fixed units and clamped to 0..100, since it is
                            // used as a percentage below.
                            if ((playerHitChance=(playerHitChance<0?-1:1)*GameUtils.toPixels(Math.abs(playerHitChance)))<0) {
                                playerHitChance=0;
                            } else if (playerHitChance>100) {
                                playerHitChance=100;
                            }
                        } else {
                            playerHitChance=0;
                        }
                        picked=aimTarget;
                    } else {
                        picked=null;
                    }
                    Unit chosen=picked;
                    if (picked==null) {
                        aimMarkerShown=false;
                        selector.toggled=selector.placeAimMarker(88);
                    } else if (chosen!=null) {
                        if (chosen!=selector.grabTarget) {
                            Entity focus=chosen;
                            int[] box=Entity.scratchBox;
                            if (focus.kind!=6 && focus.kind!=18 && focus.kind!=22) {
                                if (focus.kind==21) {
                                    System.arraycopy(focus.bounds, 0, box, 0, 4);
                                }
                            } else {
                                focus.fillBox(box);
                            }
                            aimOffsetX=0;
                            // Aim point is two thirds of the box height above the target position;
                            // a box 30 high gives 20. It is only recomputed when the target
                            // changes.
                            aimHeight=(Entity.scratchBox[3]-Entity.scratchBox[1]<<1)/3;
                            impactY=knockbackMax;
                            impactX=knockbackMin;
                        }
                        aimMarker.moveTo(chosen.posX, chosen.posY-aimHeight);
                        if (selector.state==131) {
                            int range=getStatFor(selector.pathNodes, 5);
                            // Recoil offset is full at params[21]==5 and shrinks as params[21]
                            // counts down each frame. With params[21] at 5 and the target one
                            // weapon range away on x, recoilX is 1536.
                            recoilX=selector.params[21]*(1536*(selector.posX-chosen.posX)/range)/5;
                            recoilY=selector.params[21]*(1536*(selector.posY-chosen.posY)/range)/5;
                            if (selector.params[21]>0) {
                                selector.params[21]--;
                            }
                        } else {
                            recoilX=0;
                            recoilY=0;
                        }
                        // The weapon with weapon[4]==1 never reports an on-screen target.
                        aimMarkerShown=GameCanvas.containsPoint(aimMarker.posX, aimMarker.posY, GameCanvas.cameraBounds);
                        if (selector.pathNodes[4]==1) {
                            aimMarkerShown=false;
                        }
                    }
                    selector.grabTarget=chosen;
                }
                Unit damaged=self;
                if (self.hp<=0) {
                    damaged.actionPending=true;
                }
                boolean canAct;
                if (damaged.actionPending) {
                    Transition.triggerShake();
                    damaged.actionPending=false;
                    if (damaged.hp<=0) {
                        damaged.enterState(1);
                        canAct=false;
                    } else {
                        // Keeps the shown life at least maxHp/8 above the real life after a hit.
                        // With maxHp 80, life 50 and shownHp 55, shownHp becomes 60.
                        int lifeMargin=damaged.maxHp/8;
                        if (shownHp-damaged.hp<lifeMargin) {
                            shownHp=damaged.hp+lifeMargin;
                        }
                        // Entering state 131 needs params[10] to be zero, so the frames of
                        // params[10] set in states 145 and 153 block it.
                        if (damaged.state!=131 && damaged.state!=151 && (damaged.actionCode!=1 || damaged.params[32]>=200)
                                && damaged.params[10]==0 && damaged.params[8]==0 && !GameCanvas.battleStarted) {
                            damaged.enterState(131);
                        }
                        canAct=false;
                    }
                } else {
                    shownHp=damaged.hp;
                    canAct=true;
                }
                // Leaving l1 here skips the reload check, the state switch, the params[11] count
                // and runCommand for this frame. The cursor refresh, collision move and target
                // selection below still run.
                if (!canAct) {
                    break l1;
                }
                if (self.pathNodes!=null) {
                    int reloadDelay=self.pathNodes[0]==5?shortIdleLimit:idleLimit;
                    int[] weapon;
                    // Reloads once the magazine is at or below half of stat 3 and params[11] has
                    // counted up to the delay; type 5 uses its own delay.
                    if ((weapon=self.pathNodes)[1]<=getTypeStat(weapon[0], 3)/2 && self.params[11]>=reloadDelay) {
                        updateStats(self.pathNodes);
                        self.params[11]=0;
                    }
                }
                Unit gunner=self;
                if (self.pathNodes!=null) {
                    if (isRegenReady(gunner.pathNodes)) {
                        setEnabled(gunner.follower, false);
                    } else {
                        if (gunner.pathNodes[0]>0) {
                            gunner.setAlert(5);
                        }
                        if (isDepleted(gunner.pathNodes) && gunner.pathNodes[1]!=gunner.pathNodes[2]) {
                            GameCanvas.playSound(19);
                        }
                    }
                }
            } else {
                GameUtils.clearKeys();
            }
            Unit actor=self;
            switch (self.state) {
                case 1: {
                    Entity dying=actor;
                    actor.params[6]=0;
                    if (dying.anim.isFinished() || GameCanvas.battleStarted) {
                        targetCandidates=null;
                        GameCanvas.openMenuIfIdle();
                    }
                    break;
                }
                case 129: {
                    Unit walker=actor;
                    actor.params[9]++;
                    if (walker.params[6]!=2) {
                        walker.startMove();
                        break;
                    }
                    walker.params[6]=0;
                    walker.setSpeed(baseSpeed);
                    if (walker.params[7]!=walker.direction) {
                        walker.direction=walker.params[7];
                        walker.params[9]=0;
                    }
                    walker.continueFacingAnimation(5, -1);
                    if (!GameCanvas.cheatGhostMode) {
                        Object o1=null;
                        Unit jumper=walker;
                        int jump=0;
                        int dx=0;
                        int dy=0;
                        int heading;
                        // Only the four straight directions give a step; diagonals leave dx and dy
                        // at zero.
                        if ((heading=jumper.params[7])==2) {
                            dx=1;
                        } else if (heading==6) {
                            dx=-1;
                        }
                        if (heading==0) {
                            dy=-1;
                        } else if (heading==4) {
                            dy=1;
                        }
                        // Positions are converted to pixels and divided by 12 to get tile
                        // coordinates.
                        int tileX=(jumper.posX<0?-1:1)*GameUtils.toPixels(Math.abs(jumper.posX))/12;
                        int tileY=(jumper.posY<0?-1:1)*GameUtils.toPixels(Math.abs(jumper.posY))/12;
                        int startTile=GameCanvas.getTile(tileX, tileY);
                        int landingTile=-1;
                        int nextX=tileX+dx;
                        int nextY=tileY+dy;
                        int steps=0;
                        int jumpSpeed=jumpStartSpeed;
                        // look for a landing tile beyond a blocking edge
                        if (GameCanvas.hasTileBit(nextX, nextY, -2147418112)) {
                            // Looks for a free landing tile 3 to 7 tiles away along the direction.
                            // If none is found the jump still covers 6 tiles.
                            for (int i=2; i<=6; i++) {
                                int cx=nextX+dx*i;
                                int cy=nextY+dy*i;
                                int tile;
                                if (isPassableTile(tile=GameCanvas.getTile(cx, cy)) && !GameCanvas.hasTileBit(cx, cy, -2147418112)) {
                                    steps=i+1;
                                    break;
                                }
                            }
                            if (steps==0) {
                                steps=6;
                            }
                            landingTile=GameCanvas.getTile((jumper.posX<0?-1:1)*GameUtils.toPixels(Math.abs(jumper.posX))/12+steps*dx,
                                    (jumper.posY<0?-1:1)*GameUtils.toPixels(Math.abs(jumper.posY))/12+steps*dy);
                            jump=1;
                        }
                        // A landing tile whose value is higher than the start tile cancels the
                        // jump.
                        if (startTile<landingTile) {
                            jump=0;
                        }
                        if (jump!=0) {
                            jumper.params[36]=jumper.posX+dx*steps*(1*GameUtils.toFixed(Math.abs(12)));
                            jumper.params[37]=jumper.posY+dy*steps*(1*GameUtils.toFixed(Math.abs(12)));
                            int flightFrames=0;
                            int arcHeight=0;
                            int riseSpeed=jumpStartSpeed;
                            // Simulates the jump arc frame by frame: vertical speed starts at
                            // jumpStartSpeed, loses 1800 per frame, and the loop ends once the arc is
                            // falling and below its start height. With jumpStartSpeed 5400 this takes 8
                            // frames. State 147 applies the same 1800 per frame, so both numbers
                            // must stay equal or the landing point is missed.
                            while (riseSpeed>0 || arcHeight>=0) {
                                arcHeight+=riseSpeed;
                                riseSpeed-=1800;
                                flightFrames++;
                            }
                            // Horizontal speed is the jump distance divided by the simulated frame
                            // count, so the actor reaches params[36]/[37] on the frame its height
                            // drops back to zero.
                            jumper.velX=(jumper.params[36]-jumper.posX)/flightFrames;
                            jumper.velY=(jumper.params[37]-jumper.posY)/flightFrames;
                            jumper.hitCount=jumpSpeed;
                        }
                        if (jump!=0) {
                            walker.enterState(147);
                            break;
                        }
                        if (walker.planPath(true)) {
                            walker.params[6]=22;
                            break;
                        }
                        if (initialized && walker.params[9]>1 && walker.isAtDoor()) {
                            walker.enterState(133);
                        }
                    }
                    break;
                }
                case 130: {
                    Unit unit=actor;
                    if (actor.isAnimDone()) {
                        int heldAction=unit.params[6];
                        unit.startMove();
                        // Keeps action 3 if fire was still held on the frame the state ends,
                        // otherwise sets 24.
                        unit.params[6]=heldAction==3?3:24;
                        break;
                    }
                    unit.params[6]=0;
                    Unit victim=unit.grabTarget;
                    Unit shooter=unit;
                    unit.params[15]=0;
                    if (victim==null) {
                        victim=aimMarker;
                    }
                    int strength=getTypeStat(shooter.pathNodes[0], 2);
                    boolean lethal=false;
                    // A shot goes off only on an attack frame, and only if the weapon's cooldown
                    // allows it.
                    if (shooter.isAttackFrame() && applyDrain(shooter.pathNodes)) {
                        int sound=20;
                        if (shooter.params[8]!=1) {
                            if (shooter.pathNodes[0]!=1 && shooter.pathNodes[0]!=5) {
                                sound=17;
                            } else {
                                sound=18;
                            }
                        }
                        GameCanvas.playSound(sound);
                        int[] costRow;
                        (costRow=shooter.getTypeStats(shooter.pathNodes[0]))[7]=shooter.pathNodes[2];
                        if (shooter.pathNodes[0]==5) {
                            GameCanvas.startShake(4, 3);
                        } else {
                            GameCanvas.startShake(1, 1);
                        }
                        if (victim.kind!=21 && victim.kind!=18 && victim.kind!=22 && victim.kind!=6) {
                            if (victim.kind==0) {
                                strength=0;
                                if (shooter.pathNodes[0]!=0) {
                                    shooter.shootAt(victim, -1);
                                }
                                shooter.params[17]=1;
                            }
                        } else {
                            raiseAlert(shooter);
                            int baseChance=playerHitChance;
                            // An actor that was in state 133 at the start of this frame
                            // (params[4]==1) gets 120 percent, and the target's modifier is then
                            // applied as a percentage before clamping to 0..100.
                            if ((playerHitChance=(playerHitChance=baseChance*(shooter.params[4]==1?120:100)/100)*victim.hitChancePercent()/100)<0) {
                                playerHitChance=0;
                            } else if (playerHitChance>100) {
                                playerHitChance=100;
                            }
                            // Damage is kept at 100 times scale so the percentage cuts below lose
                            // less to rounding; it is divided back by 100 afterwards.
                            int dmg=strength*playerHitChance;
                            // Kinds 18 and 22 in state 15 take one fifteenth of the damage.
                            if ((victim.kind==18 || victim.kind==22) && victim.state==15) {
                                dmg/=15;
                            }
                            // hits from the side or the back lose less
                            if (Math.abs(shooter.direction-victim.direction)>1 && Math.abs(shooter.direction-victim.direction)!=7) {
                                if (Math.abs((victim.direction+4)%8-shooter.direction)>1 && Math.abs((victim.direction+4)%8-shooter.direction)!=7) {
                                    dmg-=dmg*10/100;
                                } else {
                                    dmg-=dmg*20/100;
                                }
                            } else {
                                dmg-=dmg*5/100;
                            }
                            if ((strength=dmg/100)<0) {
                                strength=0;
                            }
                            if (shooter.pathNodes[0]==5) {
                                strength=99999;
                                playerHitChance=100;
                                lethal=false;
                                shooter.params[15]=1;
                            } else {
                                Entity struck=victim;
                                // Unless the target is kind 6 in state 1, 3 or 6, a roll of 99 or
                                // more makes the shot a guaranteed kill flagged with lethal.
                                // Otherwise it hits only if the roll is within playerHitChance and
                                // strength is non-zero.
                                if (((victim.kind==6 && (struck.state==1 || struck.state==6 || struck.state==3))?1:0)==0 && GameUtils.randomInt(0, 100)<99) {
                                    if (GameUtils.randomInt(0, 100)>playerHitChance || strength==0) {
                                        shooter.params[15]=0;
                                        strength=0;
                                    } else {
                                        shooter.params[15]=1;
                                    }
                                } else {
                                    strength=99999;
                                    playerHitChance=100;
                                    lethal=true;
                                    shooter.params[15]=1;
                                }
                            }
                            int effect=shooter.params[15]==1?2:0;
                            if (shooter.pathNodes[0]!=5) {
                                Entity.spawnEffect(shooter, aimMarker, aimMarker.posX+recoilX, aimMarker.posY+recoilY, effect);
                            }
                            shooter.params[17]=1;
                        }
                        // Weapon type 5 skips spawnEffect and damages its target and every matching
                        // actor close to the target's bearing from the player, all with stat 2 of
                        // type 5 rather than the computed strength.
                        if (shooter.pathNodes[0]==5) {
                            Unit primary=victim;
                            if (victim!=null && primary.kind!=0) {
                                for (int i=0; i<Entity.count; i++) {
                                    Unit bystander;
                                    int angleGap;
                                    if (Entity.isAlive(Entity.entities[Entity.order[i]]) && Entity.isOnScreen(Entity.entities[Entity.order[i]], 0, 0)
                                            && (bystander=(Unit)Entity.entities[Entity.order[i]])!=primary && (isSupportKind(bystander.kind)
                                            || bystander.kind==21 && bystander.params[3]==5 || bystander.kind==8
                                            || bystander.kind==27) && GameCanvas.approxLength(bystander.posX-GameCanvas.playerActor.posX,
                                            bystander.posY-GameCanvas.playerActor.posY)<getTypeStat(5, 5)
                                            && ((angleGap=Math.abs(GameUtils.angleOf(primary.posX-GameCanvas.playerActor.posX, primary.posY-GameCanvas.playerActor.posY)
                                            -GameUtils.angleOf(bystander.posX-GameCanvas.playerActor.posX, bystander.posY-GameCanvas.playerActor.posY)))
                                            <=10 || angleGap>=GameUtils.fullCircle-10)) {
                                        bystander.receiveHit(GameCanvas.playerActor, getTypeStat(5, 2), 1);
                                    }
                                }
                                primary.receiveHit(GameCanvas.playerActor, getTypeStat(5, 2), 13);
                            }
                            break;
                        }
                        Unit struck=victim;
                        Unit protector;
                        // A kind 6 target in state 14 passes the hit on to its guardTarget unless
                        // that unit is kind 9.
                        if ((protector=victim.kind==6 && struck.state==14?struck.guardTarget:null)!=null && protector.kind!=9) {
                            protector.receiveHit(shooter, strength, 1);
                            break;
                        }
                        if (victim.kind==21) {
                            if (victim.usesRange()) {
                                victim.receiveHit(shooter, strength, 1);
                            }
                            break;
                        }
                        // Kinds 18, 22 and 6 take no damage in states 6, 7, 17 or 19, and a zero
                        // strength never calls receiveHit.
                        if (strength>0 && (victim.kind!=18 && victim.kind!=22 && victim.kind!=6
                                || victim.state!=17 && victim.state!=19 && victim.state!=7 && victim.state!=6)) {
                            victim.receiveHit(shooter, strength, lethal?2:1);
                        }
                    }
                    break;
                }
                case 131: {
                    Unit unit=actor;
                    actor.params[6]=24;
                    if (unit.params[21]==0) {
                        // params[21] is set to 5 on the first frame of this state and drives the
                        // recoil decay in the targeting code.
                        unit.params[21]=5;
                    }
                    if (unit.anim.isFinished()) {
                        unit.params[21]=0;
                        unit.startMove();
                        break;
                    }
                    unit.stepDecayingVelocity();
                    break;
                }
                case 133:
                case 134: {
                    Unit unit=actor;
                    int keyHeld;
                    // Releasing all of keys 0 to 4 ends the state.
                    if ((keyHeld=!GameCanvas.isDirectionKeyDown(3) && !GameCanvas.isDirectionKeyDown(2) && !GameCanvas.isDirectionKeyDown(0) && !GameCanvas.isDirectionKeyDown(1) && !GameCanvas.isDirectionKeyDown(4)?0:1)==0) {
                        unit.startMove();
                        break;
                    }
                    if (unit.params[6]==2) {
                        unit.direction=unit.params[7];
                        Unit climber=unit;
                        int dx=0;
                        int dy=0;
                        int heading;
                        if ((heading=climber.params[7])==2) {
                            dx=1;
                        } else if (heading==6) {
                            dx=-1;
                        }
                        if (heading==0) {
                            dy=-1;
                        } else if (heading==4) {
                            dy=1;
                        }
                        int tx=(climber.posX<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posX))/12;
                        int ty=(climber.posY<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posY))/12;
                        int found;
                        l9: {
                            // Climbing starts only from a tile of type 64 and needs the facing to
                            // have been held long enough.
                            if (GameCanvas.isTileOfType(tx, ty, 64) && GameCanvas.isDirectionHeld(climber.direction, 220L)) {
                                int landingSteps=0;
                                boolean hit=false;
                                int px=tx+dx;
                                int py=ty+dy;
                                if (GameCanvas.isTileOfType(px, py, 32)) {
                                    Entity blocker=findCreatureAt(px, py);
                                    Entity mover=climber;
                                    boolean crossable=false;
                                    boolean ok;
                                    if (blocker==null) {
                                        ok=false;
                                    } else {
                                        switch (blocker.kind) {
                                            case 8:
                                            case 28: {
                                                int axisIndex=2;
                                                if (blocker.kind==8) {
                                                    axisIndex=3;
                                                }
                                                // The blocker decides which axis may cross it: value
                                                // 0 allows horizontal moves (2 or 6) and value 1
                                                // vertical ones (0 or 4). Kind 8 keeps this in
                                                // params[3] and kind 28 in params[2].
                                                switch (blocker.params[axisIndex]) {
                                                    case 0:
                                                        crossable=(mover.params[7]==2 || mover.params[7]==6);
                                                        break;
                                                    case 1:
                                                        crossable=(mover.params[7]==0 || mover.params[7]==4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            case 31:
                                                crossable=(mover.params[7]==0 || mover.params[7]==4);
                                                break;
                                            default:
                                                break;
                                        }
                                        ok=crossable;
                                    }
                                    if (!ok) {
                                        found=0;
                                        break l9;
                                    }
                                    // Searches up to three further tiles past the blocker for one
                                    // that is passable and not of type 32. landingSteps counts from the
                                    // actor's own tile.
                                    for (int i=1; i<4; i++) {
                                        px+=dx;
                                        py+=dy;
                                        if (!GameCanvas.isTileOfType(px, py, 32) && isPassableTile(GameCanvas.getTile(px, py))) {
                                            landingSteps=i+1;
                                            hit=true;
                                            break;
                                        }
                                    }
                                }
                                if (hit) {
                                    int tdx=dx*landingSteps*12;
                                    int tdy=dy*landingSteps*12;
                                    // The landing point is snapped to the centre of its 12-pixel
                                    // tile. At pixel x 50 moving right by 2 tiles, 74 becomes 72 +
                                    // 6 = 78.
                                    climber.params[36]=((((climber.posX<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posX))+tdx)/12*12+6<0?-1:1)
                                            *GameUtils.toFixed(Math.abs(((climber.posX<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posX))+tdx)/12*12+6)));
                                    climber.params[37]=((((climber.posY<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posY))+tdy)/12*12+6<0?-1:1)
                                            *GameUtils.toFixed(Math.abs(((climber.posY<0?-1:1)*GameUtils.toPixels(Math.abs(climber.posY))+tdy)/12*12+6)));
                                    // Speed is the distance divided by the climb animation's
                                    // length, so the move ends as the animation does.
                                    int duration=climber.animationLength(heading==0?90:91);
                                    climber.velX=(climber.params[36]-climber.posX)/duration;
                                    climber.velY=(climber.params[37]-climber.posY)/duration;
                                }
                                found=hit?1:0;
                            } else {
                                found=0;
                            }
                        }
                        if (found!=0) {
                            unit.enterState(138);
                            break;
                        }
                        if (GameCanvas.isTileOfType((unit.posX<0?-1:1)*GameUtils.toPixels(Math.abs(unit.posX))/12,
                                (unit.posY<0?-1:1)*GameUtils.toPixels(Math.abs(unit.posY))/12, 64)) {
                            int storedDir=unit.params[18];
                            int heldDir=unit.params[7];
                            int crossing=0;
                            switch (storedDir) {
                                case 0:
                                case 4:
                                    crossing=(heldDir==2 || heldDir==6)?1:0;
                                    break;
                                case 2:
                                case 6:
                                    crossing=(heldDir==0 || heldDir==4)?1:0;
                                    break;
                                default:
                                    break;
                            }
                            // On a type 64 tile, moving across the direction stored in params[18]
                            // either plans a path or slows to animation 97.
                            if (crossing!=0) {
                                if (unit.planPath(false)) {
                                    unit.params[6]=8;
                                    break;
                                }
                                unit.playFacingFrame(97, -1);
                                unit.setSpeed(rangeMedium);
                                break;
                            }
                        }
                        if (unit.params[18]!=unit.params[7]) {
                            unit.enterState(129);
                        }
                    }
                    break;
                }
                case 138: {
                    Unit unit=actor;
                    actor.params[6]=0;
                    // On arrival, animation 90 finishing switches to 103 drawn just above the
                    // carrier, and 103 finishing ends the move.
                    if (unit.posX==unit.params[36] && unit.posY==unit.params[37]) {
                        if (unit.isAnimationInRange(90, 3) && unit.isAnimDone()) {
                            unit.playFacingFrame(103, 1);
                            unit.drawOrder=unit.supportTarget.drawOrder+1;
                            break;
                        }
                        if (unit.isAnimationInRange(103, 3) && unit.isAnimDone()) {
                            unit.params[3]=1;
                            damageArea(unit, 99999, 15);
                            unit.resetMove();
                        }
                        break;
                    }
                    // Steps only while the distance left after the step is still more than one
                    // step; otherwise it snaps to the goal. With speed 100 and 250 to go it steps
                    // to 150 left, then snaps. A zero speed snaps at once.
                    if (unit.velX!=0 && Math.abs(unit.velX)<Math.abs(unit.posX+unit.velX-unit.params[36])) {
                        unit.setX(unit.posX+unit.velX);
                    } else {
                        unit.setX(unit.params[36]);
                    }
                    if (unit.velY!=0 && Math.abs(unit.velY)<Math.abs(unit.posY+unit.velY-unit.params[37])) {
                        unit.setY(unit.posY+unit.velY);
                        break;
                    }
                    unit.setY(unit.params[37]);
                    break;
                }
                case 139: {
                    Unit unit=actor;
                    if (actor.anim.isFinished()) {
                        unit.startMove();
                        break;
                    }
                    if (unit.isAttackFrame()) {
                        damageArea(unit, 99999, 10);
                    }
                    unit.params[6]=24;
                    break;
                }
                case 145: {
                    Unit unit=actor;
                    actor.params[6]=0;
                    if (unit.posX==unit.params[36] && unit.posY==unit.params[37]) {
                        if (unit.isAnimDone()) {
                            damageArea(unit, 99999, 15);
                            unit.startMove();
                        }
                    } else {
                        if (unit.velX!=0 && Math.abs(unit.velX)<Math.abs(unit.posX+unit.velX-unit.params[36])) {
                            unit.setX(unit.posX+unit.velX);
                        } else {
                            unit.setX(unit.params[36]);
                        }
                        if (unit.velY!=0 && Math.abs(unit.velY)<Math.abs(unit.posY+unit.velY-unit.params[37])) {
                            unit.setY(unit.posY+unit.velY);
                        } else {
                            unit.setY(unit.params[37]);
                        }
                    }
                    unit.params[10]=5;
                    break;
                }
                case 147: {
                    Unit unit=actor;
                    actor.params[6]=0;
                    if (unit.isPlayingAnimation(77)) {
                        if (unit.isAnimDone()) {
                            unit.enterState(148);
                        }
                    } else if (unit.isPlayingAnimation(62)) {
                        if (unit.isAnimDone()) {
                            unit.continueFacingAnimation(67, -1);
                        }
                    } else if (unit.posZ<=0 && unit.hitCount<0) {
                        unit.posZ=0;
                        unit.moveTo(unit.params[36], unit.params[37]);
                        unit.continueFacingAnimation(77, 1);
                    } else {
                        unit.setX(unit.posX+unit.velX);
                        unit.setY(unit.posY+unit.velY);
                        unit.setHeight(unit.posZ+unit.hitCount);
                        // Animation 72 starts on the frame the rising speed reaches zero, at the
                        // top of the arc.
                        if (unit.hitCount>0 && unit.hitCount-1800<=0) {
                            unit.continueFacingAnimation(72, 1);
                        }
                        unit.hitCount-=1800;
                    }
                    // The sprite is raised by the height, converted to pixels.
                    unit.lastState=-((unit.posZ<0?-1:1)*GameUtils.toPixels(Math.abs(unit.posZ)));
                    break;
                }
                case 148: {
                    Unit unit=actor;
                    // Clears bit 0 of flags, which puts the draw order back to 10 next frame.
                    actor.flags&=-2;
                    unit.startMove();
                    break;
                }
                case 150: {
                    Unit unit=actor;
                    actor.params[3]=0;
                    // Snaps to the goal once a step has passed it on either axis. params[3] stays 0
                    // until the goal is reached, so moveWithCollision runs without collision while
                    // in this state.
                    if (unit.velX>0 && unit.posX>flyTargetX || unit.velX<0 && unit.posX<flyTargetX) {
                        unit.setX(flyTargetX);
                    }
                    if (unit.velY>0 && unit.posY>flyTargetY || unit.velY<0 && unit.posY<flyTargetY) {
                        unit.setY(flyTargetY);
                    }
                    if (unit.posX==flyTargetX && unit.posY==flyTargetY) {
                        actor.params[3]=1;
                        actor.startMove();
                    }
                    break;
                }
                case 151: {
                    Unit unit=actor;
                    actor.params[6]=13;
                    // homeSpeed stays at -1 once the sequence has finished, which moves the
                    // state on to animations 88 and 89.
                    if (homeSpeed>=0) {
                        unit.setAnimation(87, -1);
                        unit.stopMoving();
                    }
                    if (homeSpeed!=-1) {
                        if (GameUtils.pressedKey()!=-1) {
                            // Any key other than 11 or 5 restarts the count; after six counted
                            // presses the debug flag is cleared.
                            if (!GameUtils.isKeyDown(11) && !GameUtils.isKeyDown(5)) {
                                homeSpeed=0;
                            } else {
                                homeSpeed++;
                            }
                        }
                        if (homeSpeed>5) {
                            grabPromptShown=false;
                            homeSpeed=-1;
                            unit.setAnimation(88, 1);
                        }
                        break;
                    }
                    if (unit.currentAnimation()==88 && unit.isAnimDone()) {
                        unit.setAnimation(89, 1);
                        break;
                    }
                    if (unit.currentAnimation()==89 && unit.isAnimDone()) {
                        unit.startMove();
                    }
                    break;
                }
                case 152: {
                    Unit unit=actor;
                    if (actor.isAnimDone()) {
                        unit.startMove();
                        break;
                    }
                    Unit thrower=unit;
                    // The sub-weapon spawns from the top of the bounds box toward the cursor.
                    if (unit.isAttackFrame() && applyDrain(thrower.pathSteps)) {
                        int[] costRow;
                        (costRow=thrower.getTypeStats(thrower.pathSteps[0]))[7]=thrower.pathSteps[2];
                        thrower.spawnChild(thrower.posX, thrower.bounds[1], aimMarker.posX, aimMarker.posY, thrower.direction);
                    }
                    unit.params[6]=0;
                    break;
                }
                case 153: {
                    Unit unit=actor;
                    if (actor.anim.isFinished()) {
                        unit.startMove();
                    } else {
                        // Knockback speed is taken from Game each frame until the timer expires.
                        unit.velX=GameCanvas.knockbackX;
                        unit.velY=GameCanvas.knockbackY;
                    }
                    unit.params[10]=5;
                    break;
                }
                default:
                    break;
            }
            self.params[11]++;
            if (!self.anim.isFinished()) {
                Entity entity=self;
                // While the timer runs, runCommand is skipped only in states 130, 132 and 138;
                // once it has expired, runCommand runs in every state.
                if ((self.state!=132 && entity.state!=138 && entity.state!=130?0:1)==0) {
                    self.runCommand();
                }
            } else {
                self.runCommand();
            }
        }
        aimMarker.refresh();
        moveWithCollision(this.params[3]==1);
        if (blockedFlag) {
            // The aim point lies radius units ahead in the facing direction. Facing 1 with radius
            // 512 moves it 362 on each axis.
            selectionX=super.posX+DIRECTION_OFFSETS[super.direction][0]*radius/256;
            selectionY=super.posY+DIRECTION_OFFSETS[super.direction][1]*radius/256;
        }
        selectTarget();
        int[] attrs=this.params;
        int remaining;
        if (this.params[10]>0) {
            int[] timerParams=this.params;
            // params[10] counts down by one per frame and stops at zero.
            timerParams[10]=remaining=timerParams[10]-1;
        } else {
            remaining=0;
        }
        attrs[10]=remaining;
        // Position after collision is stored in params[41] and params[42] at the end of every frame.
        this.params[41]=super.posX;
        this.params[42]=super.posY;
    }

    // Steps along the stored heading; when the way is blocked, turns to the free axis.
    private boolean tryAutoMove() {
        boolean moved = false;

        int startX = super.posX;
        int startY = super.posY;

        // In state 16 the actor steers toward the selectionX/selectionY point. Otherwise it steers
        // toward target, which must then be non-null.
        if (super.state == 16) {
            aimHeading(selectionX, selectionY, 1);
        } else {
            aimHeading(target.posX, target.posY, 0);
        }

        int headingX = params[17];
        int headingY = params[18];

        int heading = GameUtils.angleOf(params[17], params[18]);

        int speed = params[16];

        if (isFast()) {
            speed <<= 1;
        }

        int stepX = GameCanvas.projectX(speed, heading);
        int stepY = GameCanvas.projectY(speed, heading);

        // This is a 4-pixel look-ahead. A probe is run at the stepped position and at the current
        // one, pushed this far along the minor axis, so a turn is taken only when the side cell is
        // actually open.
        int margin = 1 * GameUtils.toFixed(Math.abs(4));

        int nextX;

        int nextY;

        int signY;

        int unitY;

        // When the heading is mostly horizontal, a turn onto the vertical axis is tried first,
        // then the horizontal axis. If neither is open, the sign of headingY is used, or a random
        // vertical direction if headingY is 0.
        if (Math.abs(headingX) > Math.abs(headingY)) {
            if (headingY != 0
                && (canReach((startX + stepX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + stepX)) / 12,
                    (startY + stepY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + stepY + (headingY > 0 ? margin : -margin)))
                        / 12)
                    || canReach((startX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX)) / 12,
                        (startY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + (headingY > 0 ? margin : -margin))) / 12))) {
                nextX = 1 * GameUtils.toFixed(Math.abs(0));

                nextY = ((headingY < 0 ? -1 : 1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(headingY < 0 ? -1 : 1));
            } else if (headingX != 0
                && (canReach((startX + stepX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1)
                    * GameUtils.toPixels(Math.abs(startX + stepX + (headingX > 0 ? margin : -margin))) / 12,
                    (startY + stepY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + stepY)) / 12)
                || canReach(((startX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + (headingX > 0 ? margin : -margin))) / 12),
                    ((startY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY)) / 12)))) {
                nextX = ((headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(headingX < 0 ? -1 : 1));

                nextY = 1 * GameUtils.toFixed(Math.abs(0));
            } else if (headingY > 0) {
                nextX = 1 * GameUtils.toFixed(Math.abs(0));

                nextY = 1 * GameUtils.toFixed(Math.abs(1));
            } else if (headingY < 0) {
                nextX = 1 * GameUtils.toFixed(Math.abs(0));

                nextY = -1 * GameUtils.toFixed(Math.abs(-1));
            } else {
                nextX = 1 * GameUtils.toFixed(Math.abs(0));

                nextY = ((GameUtils.random() % 100 < 50 ? 1 : -1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(GameUtils.random() % 100 < 50 ? 1 : -1));
            }
        } else if (Math.abs(headingX) < Math.abs(headingY)) {
            if (headingX != 0
                && (canReach((startX + stepX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + stepX + (headingX > 0 ? margin : -margin))) / 12,
                    (startY + stepY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + stepY)) / 12)
                    || canReach((startX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + (headingX > 0 ? margin : -margin))) / 12,
                        (startY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY))
                            / 12))) {
                nextX = ((headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(headingX < 0 ? -1 : 1));

                nextY = 1 * GameUtils.toFixed(Math.abs(0));
            } else if (headingY != 0
                && (canReach((startX + stepX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + stepX)) / 12,
                    (startY + stepY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + stepY + (headingY > 0 ? margin : -margin)))
                        / 12)
                    || canReach(((startX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX)) / 12),
                        (startY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + (headingY > 0 ? margin : -margin)))
                            / 12))) {
                nextX = 1 * GameUtils.toFixed(Math.abs(0));

                nextY = ((headingY < 0 ? -1 : 1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(headingY < 0 ? -1 : 1));
            } else if (headingX > 0) {
                nextX = 1 * GameUtils.toFixed(Math.abs(1));

                nextY = 1 * GameUtils.toFixed(Math.abs(0));
            } else if (headingX < 0) {
                nextX = -1 * GameUtils.toFixed(Math.abs(-1));

                nextY = 1 * GameUtils.toFixed(Math.abs(0));
            } else {
                nextX = ((GameUtils.random() % 100 < 50 ? 1 : -1) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(GameUtils.random() % 100 < 50 ? 1 : -1));

                nextY = 1 * GameUtils.toFixed(Math.abs(0));
            }
        } else {
            // On an exact diagonal, or a zero heading, a coin flip chooses the axis. Each
            // component is a unit of -1, 0 or 1 in fixed point.
            int pickVertical;

            nextX = ((((pickVertical = GameUtils.random() % 100 < 50 ? 1 : 0) != 0) ? 0 : headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * GameUtils.toFixed(Math
                .abs((pickVertical != 0) ? 0 : headingX < 0 ? -1 : 1));

            signY = (((pickVertical != 0) ? headingY < 0 ? -1 : 1 : 0) < 0 ? -1 : 1);

            if (pickVertical != 0) {
                unitY = headingY < 0 ? -1 : 1;
            } else {
                unitY = 0;
            }

            nextY = signY * GameUtils.toFixed(Math.abs(unitY));
        }

        int nextHeading = GameUtils.angleOf(nextX, nextY);

        int nextStepX = GameCanvas.projectX(speed, nextHeading);
        int nextStepY = GameCanvas.projectY(speed, nextHeading);

        // The horizontal step is tried before the vertical one. The stored heading becomes
        // axis-aligned by zeroing the other component. If neither single-axis step is reachable,
        // the actor does not move and false is returned.
        if (nextStepX != 0
            && canReach(((startX + nextStepX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX + nextStepX)) / 12), ((startY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY)) / 12))) {
            params[17] = nextX;

            params[18] = 0;

            moveTo(startX + nextStepX, startY);

            moved = true;
        }

        else if (nextStepY != 0
            && canReach(((startX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startX)) / 12),
                ((startY + nextStepY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(startY + nextStepY))
                    / 12))) {
            params[17] = 0;

            params[18] = nextY;

            moveTo(startX, startY + nextStepY);

            moved = true;
        }

        return moved;
    }

    /**
     * Returns false only when the current cell is not blocked and is walkable in the saveData
     * map. Otherwise it returns true.
     */
    private boolean isCellBlocked() {
        Unit self = this;
        int x = (self.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(self.posX)) / 12;
        int y = (self.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(self.posY)) / 12;

        if (!self.isBlocked(x, y)) {
            if (GameCanvas.isCellFree(saveData, x, y)) {
                return false;
            }
        }

        return true;
    }

    // Tests the tile center against the blocker bounds and against entities carrying flag 524288.
    private boolean isBlocked(int col, int row) {
        // Kind 18 ignores all blockers.
        if (super.kind == 18) {
            return false;
        }

        // The test point is the cell center: column 2 gives x = 2*12+6 = 30.
        int centerX = col * 12 + 6;
        int centerY = row * 12 + 6;

        boolean hit = false;

        if (blockedFlag) {
            GameCanvas.buttonImages[0].getFrameBounds(0, 0, Entity.scratchBox, 0);

            // getBounds leaves the origin in slots 0-1 and the size in slots 2-3. The origin is
            // shifted by the offset and then added to the size, so slots 2-3 become the right and
            // bottom edges, as GameCanvas.containsPoint expects.
            Entity.scratchBox[0] += (selectionX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(selectionX));
            Entity.scratchBox[1] += (selectionY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(selectionY));
            Entity.scratchBox[2] += Entity.scratchBox[0];
            Entity.scratchBox[3] += Entity.scratchBox[1];

            hit = GameCanvas.containsPoint(centerX, centerY, Entity.scratchBox);
        }

        if (hit) {
            return hit;
        }

        for (int index = 0; index < Entity.count; index++) {
            Entity other;
            if ((other = Entity.entities[Entity.order[index]]).testFlag(524288)) {
                // The box is 120 pixels square, centered on the entity horizontally and on the
                // middle of its height vertically. Entity.scratchBox is shared static storage and
                // is overwritten on every pass.
                Entity.scratchBox[0] = (other.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(other.posX)) - 60;
                Entity.scratchBox[1] = ((other.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(other.posY))) - (other.height >> 1) - 60;
                Entity.scratchBox[2] = (other.posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(other.posX)) + 60;
                Entity.scratchBox[3] = ((other.posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(other.posY))) - (other.height >> 1) + 60;
            }

            hit = GameCanvas.containsPoint(centerX, centerY, Entity.scratchBox);

            if (hit) {
                break;
            }
        }

        return hit;
    }

    private boolean canReach(int col, int row) {
        if (GameCanvas.isCellFree(GameCanvas.saveData, col, row)) {
            // In state 16 only walkability counts; blockers are skipped.
            if ((super.state == 16) || !isBlocked(col, row)) {
                return true;
            }
        }

        return false;
    }

    boolean isFast() {
        if (params[23] == 1) {
            return true;
        }
        return false;
    }

    /**
     * The state is always stored, but animation and side effects run only for params[1] == 1. The
     * anim is 4 + state for side 0 and state alone for side 1; for example, side 0 in state 2
     * gives anim 6.
     */
    private void setBarricadeState(int newState) {
        super.state = newState;

        if (params[1] != 1) {
            return;
        }

        int animId = ((1 - (super.faction)) << 2) + newState;

        switch (newState) {
            case 1:
                animId = (1 - super.faction) << 2;
                break;

            case 2:
                drawTiles(true);

                alive = false;
                break;

            case 3:
                alive = false;

                super.targetIndex = -1;

                // Switching params[1] to 2 means later calls store the state without touching the
                // animation.
                params[1] = 2;

                GameCanvas.playerActor.startMove();
                break;
        }

        playAnimation(animId, 1, true);
    }

    // Fills the gauge while the player is in state 130, drains it otherwise, and eases the shown value.
    private void updateGauge() {
        int value;

        if (GameCanvas.playerActor == null || GameCanvas.playerActor.grabTarget == null) {
            return;
        }

        // The gauge rises by bounceHeight per call while the player is in state 130 and falls at half
        // that rate otherwise. It is clamped to the range 0..bounceRange.
        if (!autoMove) {
            if (GameCanvas.playerActor.state == 130) {
                gaugeValue += bounceHeight;

            } else {
                gaugeValue -= bounceHeight >> 1;
            }

            if (gaugeValue > bounceRange) {
                value = bounceRange;

                gaugeValue = value;
            }

            else if (gaugeValue < 0) {
                value = 0;

                gaugeValue = value;
            } else {
                value = gaugeValue;
            }

            gaugeValue = value;

            // The displayed value moves by knockbackStep toward the target and snaps to it on
            // overshoot. This lets the step size exceed the remaining gap.
            if (impactY != impactX) {
                value = impactX - impactY < 0 ? -1 : 1;

                impactY += value * knockbackStep;

                if ((value > 0 && impactY >= impactX) ||
                    (value < 0 && impactY <= impactX)) {
                    impactY = impactX;
                }
            }
        }

        // hp is reset to 268435455 on every call that gets past the null check, including while
        // autoMove is set.
        super.hp = Integer.MAX_VALUE >> 3;
    }

    final void performAction() {
        if (GameCanvas.mode == 2 && params[1] != 11) {
            return;
        }

        if (((params[1] == 1) && params[7] == 164 || params[1] == 13) && GameCanvas.playerActor.faction != params[10]) {
            return;
        }

        if ((params[1] == 1) && params[7] == 170 && GameCanvas.playerActor.faction != params[8]) {
            return;
        }

        // Bit 4 of state latches a running action. It is set before the switch so that a
        // re-entrant call returns here. Types 0 and 2, and type 11 when no key is read, clear it
        // again so they can fire repeatedly.
        if ((super.state & 4) != 0) {
            return;
        }

        super.state |= 4;

        // With bit 2 set, the actor fires once and then disables itself.
        if ((super.state & 2) != 0) {
            alive = false;
        }

        int key;

        switch (params[1]) {
            case 0:
                super.state &= ~4;
                return;

            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 11:
            case 13:
                if (params[1] == 11 && GameCanvas.mode != 2) {
                    return;
                }

                // Event 164 with non-negative params[8] and params[9] moves the player to this
                // actor's center, found by adding half of the params[2] x params[3] size.
                if (params[1] == 1 && params[7] == 164 && params[8] >= 0 && params[9] >= 0) {
                    GameCanvas.playerActor.moveTo(super.posX + (params[2] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[2] >> 1)),
                            super.posY +
                                    (params[3] >> 1 < 0 ? -1
                                            : 1) * GameUtils.toFixed(Math.abs(params[3] >> 1)));
                }

                if (params[1] == 2) {
                    super.state &= ~4;
                }

                if (params[1] == 11 && (key = GameUtils.pressedKey()) == -1) {
                    super.state &= ~4;
                }

                // A positive params[6] defers the event by that amount. Zero or less fires it at
                // once.
                if (params[6] <= 0) {
                    GameCanvas.runCommand(params[7], params[8], params[9], params[10], params[15]);
                    break;
                }

                GameCanvas.triggerDelayedEvent(params[6], params[7], params[8], params[9], params[10], params[15]);
                break;
        }
    }

    private boolean checkTriggerArea() {
        if (GameCanvas.hudHidden) {
            return false;
        }

        boolean reached = false;

        // These types never trigger by overlap.
        if (params[1] == 6 || params[1] == 7 || params[1] == 8 || params[1] == 10) {
            return false;
        }

        // Type 2 reports true even when inactive and nothing runs.
        if (params[1] == 2) {
            if (isUseKeyOnThis()) {
                performAction();

                GameCanvas.playSound(7);
            }

            return true;
        }

        int pointX = 0;
        int pointY = 0;

        Entity anchorEntity;

        int anchorId;

        // With an anchor entity, both the trigger rectangle and the actor follow it. The rectangle
        // is params[2] x params[3] and centered on the anchor, and the actor is placed at its
        // top-left corner.
        if ((anchorEntity = ((Unit) Entity.findById((anchorId = params[12])))) != null) {
            rect[0] = anchorEntity.posX - (params[2] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[2] >> 1));
            rect[1] = anchorEntity.posY - (params[3] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[3] >> 1));
            rect[2] = anchorEntity.posX + (params[2] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[2] >> 1));

            rect[3] = anchorEntity.posY + (params[3] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[3] >> 1));

            moveTo(anchorEntity.posX - (params[2] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[2] >> 1)),
                    anchorEntity.posY - (params[3] >> 1 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(params[3] >> 1)));
        }

        if (params[5] > 0) {
            // When several entities carry the tag, the last one in the list wins.
            for (int index = 0; index < Entity.count; index++) {
                if (Entity.entities[Entity.order[index]].id ==
                        params[5]) {
                    pointX = Entity.entities[Entity.order[index]].posX;
                    pointY = Entity.entities[Entity.order[index]].posY;
                }
            }
        } else if (GameCanvas.cameraActor != null) {
            pointX = GameCanvas.cameraActor.posX;
            pointY = GameCanvas.cameraActor.posY;
        } else if (hidden) {
            // Since + binds tighter than >>, this gives the midpoint of the player's targetRect
            // top edge.
            pointX = GameCanvas.playerActor.rect[0] + GameCanvas.playerActor.rect[2] >> 1;
            pointY = GameCanvas.playerActor.rect[1];
        } else {
            pointX = GameCanvas.playerActor.posX;
            pointY = GameCanvas.playerActor.posY;
        }

        if (GameCanvas.containsPoint(pointX, pointY, rect)) {
            // In phase 1 an overlap does not fire anything.
            if (GameCanvas.mode != 1) {
                reached = true;

                performAction();
            }
        } else {
            // Leaving the rectangle clears the latch, so the action can fire again on the next
            // entry.
            super.state &= ~4;
        }

        return reached;
    }

    /**
     * The extra argument is ignored. A spawned blast always has strength 1 and is announced.
     */
    public final void explode(int x, int y, int extra) {
        spawnBlast(x, y, 1, true);
    }

    public static void spawnBlast(int x, int y, int strength, boolean announce) {
        int particleKind = GameCanvas.randomInclusive(3, 8);

        Unit blast;

        (blast = (Unit) Entity.create(new int[] { -4, 0, (x < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(x)),
                (y < 0
                        ? -1 : 1)
                        * GameUtils.toPixels(Math.abs(y)),
                2, 0, strength })).activate();

        blast.moving = announce;

        raiseAlert(blast);

        // In special mode, sparks appear only while an enabled boss exists and mode is 1.
        // Otherwise random particles are spawned.
        if (GameCanvas.isSpecialMode()) {
            if (boss != null && boss.alive) {
                if (selectedX == 1) {
                    Entity.spawnSparks(x, y, GameUtils.toFixed(40), GameUtils.toFixed(20));
                }
            }
        } else {
            Entity.spawnParticles(particleKind, x, y, -1);
        }

        GameCanvas.playSound(16);

        GameCanvas.startShake(5, 10);
    }

    static boolean applyItem(int itemId, int amount, int eventArg) {
        Unit player;

        if ((player = GameCanvas.playerActor) == null) {
            return false;
        }

        // This restarts the 1500-unit message timer that drawMessage counts down.
        statusTimer = 1500;

        switch (itemId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                int gained;
                // The first pickup in a group applies the given amount, marks the group, sets the
                // heading and then also adds the route value. Later pickups add only
                // statsTable[itemId][4]. The label is shown only when the returned gain is
                // positive.
                if (groupFlags[itemId]) {
                    gained = player.refillStats(statsTable[itemId][4], itemId);
                } else {
                    gained = player.refillStats(amount, itemId);

                    groupFlags[itemId] = true;

                    player.selectGroup(itemId);

                    player.refillStats(statsTable[itemId][4],
                            itemId);
                }

                if (gained > 0) {
                    statusText = GameUtils.getString(125 + itemId);

                    if (itemId == 6) {
                        statusText = new StringBuffer().append(statusText).append(" x ").append(gained).toString();
                    }

                    GameCanvas.playSound(34);
                }

                break;

            case 98:
                int cost;
                if (player.pathNodes != null && (cost = player.refillAllStats(amount)) > 0) {
                    statusText = GameUtils.getString(136);

                    GameCanvas.playSound(34);
                }

                break;

            case 99:
                statusText = GameUtils.getString(124);

                // Heals a third of maxHp, rounded down, capped at maxHp. For example, maxHp 100
                // adds 33.
                int heal = player.maxHp / 3;

                Unit healed = player;

                player.hp += heal;

                if (healed.hp > healed.maxHp) {
                    healed.hp = healed.maxHp;
                }

                GameCanvas.playSound(7);
                break;

            case 100:
                statusText = new StringBuffer().append(GameUtils.getString(143)).append(" + ").append(150).toString();

                GameCanvas.hitsTaken++;

                GameCanvas.playSound(7);
                break;
        }

        if (eventArg > 0) {
            GameCanvas.runCommand(100, 1, eventArg, -1, -1);
        }

        // The method returns true whenever a player exists, even for item ids no case handles.
        return true;
    }

    static void drawMessage() {
        Entity player;

        if ((player = GameCanvas.playerActor) == null) {
            return;
        }

        if (statusText != null) {
            // The == compares references, so the fixed centered placement applies only when label
            // is the very object returned by getString(122).
            if (statusText == GameUtils.getString(122)) {
                GameCanvas.fonts[0].drawString(GameUtils.screenGraphics, statusText, 15, 35, 20);
            } else if (!GameCanvas.isSpecialMode()) {
                Entity entity = player;
                int textX = player.screenX;

                int textY = entity.screenY - 47;

                // The text climbs one pixel per 20 timer units and stops at 45. Starting from
                // 1500, that is reached once 900 units have elapsed.
                int rise = GameUtils.min(45, (1500 - statusTimer) / 20);

                GameCanvas.fonts[0].measureText(statusText);

                int width = Sprite2.measuredWidth;

                // Keep the text inside the screen margins.
                if (textX - (width >> 1) < 8) {
                    textX = 8 + (width >> 1);
                }

                else if (textX + (width >> 1) > 168) {
                    textX = 168 - (width >> 1);
                }

                GameCanvas.fonts[0].drawString(GameUtils.screenGraphics, statusText, textX, textY - rise, 17);
            }

            // The countdown is paused while the game is frozen. The label is cleared when the
            // timer reaches 0.
            if (!GameCanvas.isPaused) {
                if ((statusTimer -= GameUtils.frameDelta) <= 0) {
                    statusText = null;
                    statusTimer = 0;
                }
            }
        }
    }

    private boolean tryActivate() {
        if (GameCanvas.hudHidden) {
            return false;
        }

        Unit self = this;

        boolean triggered;
        // Mode 0 fires as soon as the actor is active. Other modes need a pending action whose
        // code matches the mode.
        if (self.params[3] == 0 && self.isUseKeyOnThis()) {
            GameCanvas.playSound(7);
            triggered = true;
        } else {
            triggered = self.actionPending && self.matchesMode(self.actionCode);
        }

        boolean result = triggered;

        if (triggered) {
            actionPending = false;

            int flag = 1;
            Entity entity = this;
            int action;
            int arg;

            // Even and odd uses alternate between two configured actions.
            if (super.useCount % 2 == 0) {
                action = entity.params[6];

                arg = entity.params[5];
            } else {
                action = entity.params[8];

                arg = entity.params[7];
            }

            if (action == 0) {
                GameCanvas.triggerScript(arg);
            } else if (action == 1) {
                GameCanvas.restartTrigger(arg, false);
            } else if (action == 2) {
                GameCanvas.restartTrigger(arg, true);
            }

            // With params[0] == 1 the actor is reusable: hp is kept at 1 and useCount advances to
            // the other action. Any other value destroys it after one use.
            if (entity.params[0] == 1) {
                entity.hp = 1;

                entity.useCount++;
            } else {
                entity.remove();
            }
        }

        return result;
    }

    /**
     * Mode to code: 1 needs 1, 2 needs 0, 3 needs 8, and 5 needs 13. Any other mode never matches.
     */
    private boolean matchesMode(int code) {
        switch (params[3]) {
            case 1:
                if (code == 1)
                    return true;
                return false;

            case 2:
                if (code == 0)
                    return true;
                return false;

            case 3:
                if (code == 8)
                    return true;
                return false;

            case 5:
                if (code == 13)
                    return true;
                return false;
        }

        return false;
    }

    /**
     * True for modes 1, 2 and 5. Mode 3 is excluded even though matchesMode accepts it.
     */
    private boolean usesRange() {
        int value;

        if ((value = params[3]) == 1 || value == 5 || value == 2) {
            return true;
        }

        return false;
    }
}
