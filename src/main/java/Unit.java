final class Unit extends Entity {
    private static Unit lastUnit;
    static boolean battleOver = false;
    private static boolean paused;
    private int flags;
    public static Sprite spriteSheet;
    public static boolean debugMode = false;
    public static boolean alarmOn = false;
    private int velX;
    private int velY;
    private int hitCount;
    int speed;
    private int lastDirection;
    int maxHp;
    private int lastState;
    private Unit grabbedBy;
    private byte facing;
    private boolean active = true;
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
    private static byte[] moveCosts2;
    private static int[][] routeTable;
    public static int counter;
    private static int baseSpeed;
    private static int rangeMedium;
    private static int downHeading;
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
    static int counter2;
    public static boolean canFly;
    public static boolean autoMove;
    private static int accelX;
    private static int accelY;
    static int[][][] frames;
    static boolean[][] cellFlags;
    static boolean[] groupFlags;
    private boolean toggled = false;
    private static int aggressionValue;
    public int[] pathNodes;
    public int[] pathSteps;
    Unit grabTarget;
    Entity parentNode;
    static Unit activeUnit2;
    static int counter3;
    private static int frameA;
    private static int baseValue;
    private static int[][] pathCache;
    private static int[] attackOffsets;
    private static int radiusBase;
    static int killCount;
    private static Sprite bodySprite;
    private static Sprite shadowSprite;
    private static Sprite weaponSprite;
    private static Sprite effectSprite;
    private static Sprite iconSprite;
    private static boolean spritesLoaded;
    private static Sprite hitSprite;
    private static Sprite deathSprite;
    private static Sprite projectileSprite;
    private static Sprite markerSprite;
    private static int frameCounter;
    private static int frameDelay;
    static int currentTurn;
    private static int radius;
    static int selectionX;
    static int selectionY;
    static boolean blockedFlag;
    private static int lastTargetIndex;
    private static Unit[] unitPool;
    private static int searchStartX;
    private static int searchStartY;
    private static int searchGoalX;
    private static int searchGoalY;
    private static int searchWidth;
    private static int searchHeight;
    private static int openCount;
    private static int closedCount;
    private static int searchSteps;
    private static short[] gScores;
    private static byte[] byteBuf;
    private static short[] fScores;
    private static short[] cameFrom;
    private static short[] heap;
    private static short[] heapIndex;
    private static short[] nodeScore;
    private static short[] closedFlags;
    private static short[] frameIndices;
    private static int openBase;
    private static int costAdd;
    private static int costBase;
    private static int closedBase;
    private static int[] scoreTable;
    private static int stepCount;
    private static int chaseTimer;
    private static int chaseLimit;
    private static int[] colIndex;
    private static int[] boxBuffer;
    private int moveTimer;
    private int[] pathBuffer = null;
    private int[] nextPath = null;
    private int[] prevPath = null;
    private int[] tempPath = null;
    private boolean moving;
    public static boolean debugDraw;
    private Unit leader;
    private Unit follower;
    private Sprite sprite;
    public int ownerId;
    private short[] slotValues = new short[4];
    private byte[] slotTypes = new byte[4];
    private byte[] slotFlags = new byte[4];
    private int stunTimer = 0;
    private boolean stunned = false;
    private int attackTimer = 0;
    private boolean attacking = false;
    private int castTimer = 0;
    private int castPhase = 0;
    private Unit castTarget = null;
    private int waitTimer = 0;
    private int busyTimer = 0;
    private int restTimer = 0;
    private static boolean abilityActive;
    private int idleTimer = 0;
    private static int alertTimer;
    private boolean selected = false;
    private Unit attackTarget = null;
    public Unit target = null;
    private Unit escortTarget = null;
    private Unit guardTarget = null;
    private Unit supportTarget = null;
    private int guardTimer = 0;
    private int guardRange;
    private int[] secondaryStats = null;
    private int[] tertiaryStats = null;
    private static Unit pendingOwner;
    private int lastFrame = -1;
    private int frameStep = 0;
    public int[] extraStats = null;
    private static boolean alertActive;
    private int regenTimer;
    private boolean regenerating = false;
    private int regenTarget = -1;
    private static int alertStep;
    private static int alertDuration;
    private int[] weaponStats = null;
    public int[] armorStats = null;
    private int[] bonusStats = null;
    public static int spawnCount;
    static byte[] saveData;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakePower;
    private static int knockbackMin;
    private static int knockbackMax;
    private static int knockbackStep;
    private static int bounceHeight;
    private static int bounceRange;
    private static int impactX;
    private static int impactY;
    private static int impactTimer;
    static int waveIndex;
    static String statusText;
    private static int comboState;
    private static int comboStep;
    private static Unit comboTarget;
    private static int[] comboData;
    private static int comboTimer;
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
    private static int fleeDelay;
    private static int chaseDelay;
    static int fleeCounter;
    private static int fleeTimer;
    static int escapeX;
    static int escapeY;
    private static int chaseX;
    private static int chaseY;
    private static int fleeTime;
    private static int chaseTime;
    private static int chaseRetries;
    private static boolean chasing;
    static int cursorX;
    static int cursorY;
    static boolean cursorVisible;
    private static boolean scrollLocked;
    private static boolean scrollPending;
    static int scrollTarget;
    private static boolean queueRunning;
    static int queuedIndex;
    static int queueDelay;
    static int currentIndex;
    static int queueTimer;
    private static int invisibleTime;
    static boolean soundEnabled;
    private static boolean soundQueued;
    private static int blinkTime;
    private static int blinkTimer;
    private static int blinkCount;
    private static boolean blinking;
    private static Unit blinkUnit;
    private static int respawnDelay;
    private static int respawnLimit;
    private int respawnTimer;
    private static Unit[] squad;
    private static int squadRange;
    private static Unit[] reserves;
    private static int reserveRange;
    private static byte[] occupancy;
    private static int markerSize;
    private static int innerRange;
    private static int middleRange;
    private static int outerRange;
    private static int markerDelay;
    public static Unit hero;
    private static int markerIndex;
    private static int markerX;
    private static int markerStep;
    private static int markerTime;
    private static int markerLimit;
    private static int markerY;
    public static int selectedX;
    public static int selectedY;
    public static int selectedIndex;
    public static boolean selectionActive;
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
        moveCosts2 = new byte[]{0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26, -29, -16, -43, 0, -75, 26,
                -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10,
                -52, -35, -43, -53, -26, -60};
        // Each row is selected by a stats type in stats[0], so types run 0..11. Column 3 caps
        // current, column 4 is the default reserve, column 6 is the scaled drain, and column 7 is
        // the recovery tick count.
        routeTable = new int[][]{{1, 1, 10000, 10000, 10000, 12288, 0, 18, 40},
                {0, 10, 75, 8, 10000, 53248, 256, 5, 100},
                {0, 10, 200, 8, 30, 53248, 256, 5, 100}, {0, 0, 75, 30, 60, 57344, 204, 18, 50},
                {0, 0, 50, 30, 60, 57344, 204, 6, 75}, {0, 0, 99999, 7, 7, 57344, 256, 18, 100},
                {4, 1, 20, 2, 2, 57344, 256, 0, 100}, {5, 1, 20, 15, 10000, 57344, 256, 25, 40},
                {5, 1, 26, 30, 10000, 57344, 204, 18, 40}, {5, 1, 33, 30, 10000, 57344, 204, 18, 40},
                {5, 1, 40, 30, 10000, 57344, 204, 18, 40}, {5, 1, 40, 30, 10000, 57344, 204, 18, 40}};
        counter = 0;
        // The form sign * scale(abs(n)) scales the magnitude and reapplies the sign, so negative
        // constants such as those in pathCache stay negative after scaling.
        baseSpeed = 1 * Screen.scale(Math.abs(7));
        rangeMedium = 1 * Screen.scale(Math.abs(3));
        downHeading = 1 * Screen.scale(Math.abs(9));
        rangeWide = 1 * Screen.scale(Math.abs(5));
        // 4.2 unit sizes, truncated to an int.
        rangeExtra = (int) (4.2 * Screen.unitSize);
        moveDelta = 1 * Screen.scale(Math.abs(12));
        rangeTiny = 1 * Screen.scale(Math.abs(8));
        // This lists the odd DIRECTION_OFFSETS indices first, then the even ones.
        keyCodes = new int[]{1, 3, 5, 7, 0, 2, 4, 6};
        // idleLimit is three seconds of ticks and shortIdleLimit is twice that, so 30 ticks per
        // second gives 90 and 180.
        shortIdleLimit = (idleLimit = Timing.ticksPerSecond * 3) << 1;
        homeSpeed = 0;
        frames = new int[2][12][8];
        cellFlags = new boolean[2][12];
        baseValue = 1 * Screen.scale(Math.abs(7));
        pathCache = new int[][]{
                {-1 * Screen.scale(Math.abs(-24)), -1 * Screen.scale(Math.abs(-47)), 1 * Screen.scale(Math.abs(4)),
                        -1 * Screen.scale(Math.abs(-20))},
                {-1 * Screen.scale(Math.abs(-15)), -1 * Screen.scale(Math.abs(-50)), 1 * Screen.scale(Math.abs(15)),
                        1 * Screen.scale(Math.abs(0))},
                {-1 * Screen.scale(Math.abs(-4)), -1 * Screen.scale(Math.abs(-47)), 1 * Screen.scale(Math.abs(24)),
                        -1 * Screen.scale(Math.abs(-20))}};
        attackOffsets = new int[]{-1 * Screen.scale(Math.abs(-24)), -1 * Screen.scale(Math.abs(-35)),
                1 * Screen.scale(Math.abs(24)), 1 * Screen.scale(Math.abs(35))};
        radiusBase = 1 * Screen.scale(Math.abs(5));
        killCount = 0;
        currentTurn = -1;
        radius = 1 * Screen.scale(Math.abs(24));
        blockedFlag = false;
        lastTargetIndex = -1;
        gScores = null;
        byteBuf = null;
        fScores = null;
        cameFrom = null;
        heap = null;
        heapIndex = null;
        nodeScore = null;
        closedFlags = null;
        frameIndices = null;
        openBase = 0;
        costAdd = 0;
        costBase = 0;
        closedBase = 0;
        scoreTable = GameData.scoreTable;
        stepCount = 2;
        chaseTimer = 0;
        chaseLimit = 100;
        colIndex = null;
        int[] defaultLevels = {0, 65535, 32768};
        int[] zeroLevels = {0, 0, 0};
        debugDraw = false;
        abilityActive = false;
        alertTimer = 0;
        pendingOwner = null;
        alertActive = false;
        alertStep = 1 * Screen.scale(Math.abs(3));
        alertDuration = 1 * Screen.scale(Math.abs(30));
        spawnCount = 0;
        knockbackMin = 1 * Screen.scale(Math.abs(5));
        knockbackMax = 1 * Screen.scale(Math.abs(50));
        knockbackStep = 1 * Screen.scale(Math.abs(10));
        bounceHeight = 1 * Screen.scale(Math.abs(2));
        bounceRange = 1 * Screen.scale(Math.abs(6));
        int[] arcOffsets = {-38, -77, -12, -93, 15, -75};
        int[] arcOffsetsShort = {-14, -37, 10, -66};
        comboState = 3;
        comboStep = 2;
        comboTarget = null;
        comboData = new int[2];
        // stateIndex is sized to the 19 stateMap rows through this assignment chain, so adding a
        // row grows both.
        stateIndex = new int[stateMapSize = (stateMap = new int[][]{{0, 27}, {1, 28}, {2, 29}, {3, 30}, {4, 31},
                {6, 33}, {7, 34}, {8, 35}, {9, 36}, {10, 37}, {11, 38}, {12, 39}, {13, 40}, {14, 41}, {18, 44},
                {23, 48}, {24, 49}, {55, -1}, {56, 56}}).length];
        rangeShort = 1 * Screen.scale(Math.abs(6));
        rangeNear = 1 * Screen.scale(Math.abs(4));
        rangeMid = 1 * Screen.scale(Math.abs(8));
        rangeFar = 1 * Screen.scale(Math.abs(12));
        // Midpoints between adjacent ranges: if scale(4) is 8 and scale(8) is 16, rangeNearMid is
        // 12.
        rangeNearMid = rangeNear + (rangeMid - rangeNear) / 2;
        rangeMidFar = rangeMid + (rangeFar - rangeMid) / 2;
        fullRange = Screen.fullScale;
        maxDistance = 1 * Screen.scale(Math.abs(125));
        pushDistance = 1 * Screen.scale(Math.abs(10));
        pushLimit = 1 * Screen.scale(Math.abs(30));
        pushCount = 0;
        fleeDelay = Timing.ticksPerSecond * 3;
        chaseDelay = Timing.ticksPerSecond * 3;
        fleeTime = fleeDelay;
        chaseTime = chaseDelay;
        chaseRetries = 20;
        invisibleTime = 70000;
        // The blink timer starts already at its full two-second length.
        blinkTimer = blinkTime = Timing.ticksPerSecond << 1;
        respawnDelay = Timing.ticksPerSecond * 3;
        respawnLimit = 4 * Timing.ticksPerSecond;
        squad = new Unit[8];
        squadRange = 10000;
        reserves = new Unit[10];
        reserveRange = 20000;
        occupancy = new byte[224];
        markerSize = 1 * Screen.scale(Math.abs(2));
        innerRange = rangeNear - Screen.unitSize;
        middleRange = rangeMid;
        outerRange = rangeFar + (Screen.unitSize << 1);
        markerDelay = Timing.ticksPerSecond * 3;
        markerIndex = -1;
        markerStep = markerSize;
        markerTime = markerDelay;
        markerLimit = 25;
        highlightColors = new int[][]
                {
                        {5545215, 175},
                        {7405311, 239},
                        {5545215, 175},
                };
        // minSpacing and maxDistance are final statics, so this block must assign each exactly
        // once.
        minSpacing = Screen.scale(10);
    }

    /**
     * Entries are read in pairs. The flag picks the second of the pair, so b = 3 with wait set
     * reads index 7. The 48 entries allow b from 0 to 23.
     */
    private static int getCellValue(int a, int b, boolean wait) {
        int index = 0;
        int offset = b << 1;
        if (wait) {
            index++;
        }
        return moveCosts2[index + offset];
    }

    /**
     * Integer halving truncates, so speed 7 becomes 3 and repeated calls keep halving toward 0.
     */
    public final void resetCounters() {
        velY = velX = 0;
        speed /= 2;
    }

    /**
     * The range test is inclusive; a distance exactly equal to range is within.
     */
    private boolean isWithinDistance(int x, int y, int range) {
        if (World.distance(super.x - x, super.y - y) <= range) {
            return true;
        }
        return false;
    }

    /**
     * The previous state is kept in lastDirection before the new code replaces it.
     */
    private void setActionCode(int code) {
        lastDirection = super.state;
        super.state = code;
    }

    private boolean isHiddenTile() {
        if (super.kind == 5 && super.faction == World.playerFaction) {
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

    private boolean isKindFive() {
        if (super.kind == 5) {
            return true;
        }
        return false;
    }


    /**
     * The owner is kept in a static, so only the most recent owner is remembered across all units.
     */
    private void setOwner(Unit owner, int x, int y) {
        pendingOwner = owner;
        orient(x, y);
    }

    /**
     * The order is dropped entirely, leaving actionCode unchanged, when canIssueOrder refuses
     * facingCode. Support kinds resolve their target with false, all others with true.
     */
    final void orient(int x, int facingCode) {
        if (!canIssueOrder(facingCode)) {
            return;
        }
        this.actionCode = facingCode;
        setDestination(World.resolveTarget(x, !isSupportKind(super.kind)));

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
        if (lastAction != clock.tick()) {
            lastAction = clock.tick();
            return true;
        }
        return false;
    }

    private static boolean isLinked(Unit li) {
        if (li != null) {
            Unit li1 = li;
            if (li.canIssueOrder(-1)) {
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
        if (super.health <= 0) {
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
            // only when isIdleStat(index) holds.
            case 21:
                result = index == -1 || isIdleStat(index) ? 0 : 1;
                break;

            // Each check of a kind 23 unit calls tickCooldown(25), yet the unit still always
            // refuses.
            case 23:
                tickCooldown(25);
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

    static Unit getById(int id) {
        return (Unit) Entity.find(id);
    }

    /**
     * Called once per update. Both timers count down and stop at 0. alertActive is cleared as soon
     * as alertTimer drops below 50. When the combo timer runs out, the combo resets to state 3,
     * its initial value, with null data and no target.
     */
    static void updateAll() {
        World.effects.update(Screen.frameTime);
        World.particles.update(Screen.frameTime);
        alertTimer = alertTimer > 0 ? --alertTimer : 0;
        if (alertActive) {
            if (alertTimer < 50) {
                alertActive = false;
            }
        }
        if (--comboTimer <= 0) {
            comboTimer = 0;
            comboData = null;
            comboTarget = null;
            comboState = 3;
        }
    }

    /**
     * Only kind -6 is destroyed here; every other kind is left as it is.
     */
    static void onDeath(Unit li) {
        switch (((Entity) li).kind) {
            case -6:
                li.destroy();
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

    public static int getRoute(int a, int b) {
        return routeTable[a][b];
    }

    private static int getStatFor(int[] stats, int index) {
        int type = stats[0];
        return routeTable[type][index];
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
        stats[1] = routeTable[type][3];
        stats[2] = routeTable[type][4];
        // Only types below 7 with a level of 0 or 1, the first dimension of frames, take their
        // reserve from frames. Current is then clamped so it never starts above that reserve.
        if (type < 7 && level >= 0) {
            stats[2] = frames[level][type][7];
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
        int d1, min = Math.min(d1 = Screen.unscale(routeTable[id][6]), stats[1]);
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
        if (stats[6] < routeTable[type][7]) {
            stats[6]++;
            return false;
        }
        if (stats[2] < routeTable[type][3]) {
            stats[1] = stats[2];
        } else {
            stats[1] = routeTable[type][3];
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
        int limit = routeTable[type][3];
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

    private void spawnChild(int x, int y, int z, int w, int dir) {
        Unit li;
        (li = (Unit) Entity.spawn(new int[]{-3, 0, (x < 0 ? -1 : 1) * Screen.unscale(Math.abs(x)),
                (y < 0 ? -1 : 1) * Screen.unscale(Math.abs(y)), 0})).activate();
        li.params[1] = x;
        li.params[2] = y;
        li.grabbedBy = this;
        if (this == hero) {
            li.setParam(6, -1);
        }
        // Kinds 18 and 22 get 149, kind 36 gets 0, and every other kind gets 50.
        if (super.kind != 18 && super.kind != 22) {
            if (super.kind == 36) {
                li.params[6] = 0;
            } else {
                li.params[6] = 50;
            }
        } else {
            li.params[6] = 149;
        }
        // Only x is shifted. dir 0..4 index moveCosts directly and 5..8 reuse entry 8 - dir, so a
        // dir outside 0..8 indexes out of range.
        if (dir < 5) {
            li.params[1] += (moveCosts[dir << 1] < 0 ? -1 : 1)
                    * Screen.scale(Math.abs(moveCosts[dir << 1]));
        } else {
            byte b1 = (byte) (8 - dir);
            li.params[1] += (moveCosts[b1 << 1] < 0 ? -1 : 1)
                    * Screen.scale(Math.abs(moveCosts[b1 << 1]));
        }
        li.setPosition(li.params[1], li.params[2]);
        li.params[3] = z;
        li.params[4] = w;
        ((Entity) li).state = 3;
    }

    // draws the arc from the offset start point to the target as a row of red dots
    private static void shiftSprites(int i, int j, int k1, int l1, int clr) {
        int i2 = i;
        int j2 = j;
        // The start is shifted by the moveCosts pair for clr only when the world view is not
        // centered. clr above 4 reuses the pair for 8 - clr, so clr must lie in 0..8.
        if (!World.isCentered()) {
            if (clr < 5) {
                i2 = i + (moveCosts[clr << 1] < 0 ? -1 : 1)
                        * Screen.scale(Math.abs(moveCosts[clr << 1]));
                j2 = j + (moveCosts[(clr << 1) + 1] < 0 ? -1 : 1)
                        * Screen.scale(Math.abs(moveCosts[(clr << 1) + 1]));
            } else {
                byte b1 = (byte) (8 - clr);
                i2 = i + (moveCosts[b1 << 1] < 0 ? -1 : 1)
                        * Screen.scale(Math.abs(moveCosts[b1 << 1]));
                j2 = j + (moveCosts[(b1 << 1) + 1] < 0 ? -1 : 1)
                        * Screen.scale(Math.abs(moveCosts[(b1 << 1) + 1]));
            }
        }
        // Sixteen dots at l2 = 0, 10 … 150, each at fraction l2/160 of the way, so the last dot
        // sits at 15/16 and not on the target. The lift 6400 - (80 - l2)^2 is 0 at the start,
        // peaks at 6400 when l2 = 80, and is 1500 at l2 = 150. It is subtracted from y before
        // unscaling, so the arc bows upward on screen.
        for (int l2 = 0; l2 < 160; l2 += 10) {
            int k2 = i2 + ((k1 - i2) * l2) / 160;
            int l = j2 + ((l1 - j2) * l2) / 160;
            int a1 = 6400 - (80 - l2) * (80 - l2);
            int b1 = l - a1;
            Screen.setColor(16711680);
            Screen.fillRect((k2 < 0 ? -1 : 1) * Screen.unscale(Math.abs(k2)) - Sprite.cameraX(1),
                    (b1 < 0 ? -1 : 1) * Screen.unscale(Math.abs(b1)) - Sprite.cameraY(1), 3, 3);
        }
    }
}
