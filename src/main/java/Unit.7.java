/**
 * An Entity whose setup depends on its type. Many static fields hold state shared by every unit,
 * such as the boss, the active units and sprites that are created once and reused.
 */
final class Unit extends Entity {

    private static boolean paused;
    public static Sprite spriteSheet;
    int speed;
    int maxHp;
    private Unit grabbedBy;
    private byte facing;
    private boolean active = true;
    boolean attacking;
    private static boolean gameOver;
    private static int[][] routeTable;
    public static int counter;
    public static boolean hidden;
    static Unit activeUnit;
    static boolean initialized;
    static int counter2;
    public static boolean canFly;
    public static boolean autoMove;
    static int[][][] frames;
    static boolean[][] cellFlags;
    private boolean alertFlag = false;
    public int[] anchor;
    public int[] goalCosts;
    static Unit activeUnit2;
    static int counter3;
    private static int baseValue;
    private static Sprite bodySprite;
    private static Sprite handSprite;
    private static Sprite attackBitmap;
    private static Sprite hitBitmap;
    private static boolean ready;
    private static Sprite actionSprite;
    private static Sprite alertSpriteA;
    private static Sprite alertSpriteB;
    private static Sprite animator;
    private static byte[] byteBuf;
    private static int[] colIndex;
    private static int[] boxBuffer;
    private int[] altRoute = null;
    private boolean inSubBlock = false;
    private boolean blocked2 = false;
    private static boolean active2;
    private boolean hasTarget = false;
    private int[] buffer = null;
    private static boolean hasTarget2;
    private boolean locked = false;
    static String label;
    private static int blinkTimer;
    private static int maxY;
    private static boolean flagC;
    static int lastPing;
    static boolean canMove;
    private static boolean flagD;
    private static boolean flagE;
    static int delay;
    private static boolean flagF;
    static int elapsed;
    static boolean exitPending;
    private static boolean attached;
    private static int baseLevel;
    private static int attackRange;
    private static boolean chasing;
    private static Unit chaseTarget;
    private static Unit[] buildQueue;
    public static Unit boss;
    private Entity[] children;
    private Entity[] childrenB;

    // Sets up the type-specific state from a spawn record and returns the load mask for this type.
    final int applyParams(final int[] array) {
        // Default load mask. Cases that use a slot replace it with 1 << slotIndex or with the
        // result of resolveSprite. Case 27 starts from 0, so a record without entry 13 requests
        // nothing.
        int n = 1;
        // Cleared before the switch so case 21 can OR bit 0x2 into a known value.
        facing = 0;
        // Record indices differ per type. A field a case does not assign keeps the value it held
        // before, including strength, which is copied into maxHp at the end.
        switch (super.type) {
            case -3: {
                params = new int[7];
                super.cooldown = 100;
                super.actionType = 2;
                super.moveType = 1;
                spriteIndex = 1;
                super.facingSign = -1;
                // Integer.MIN_VALUE sets only the sign bit and leaves the other flag bits as they
                // were.
                super.flags |= Integer.MIN_VALUE;
                break;
            }
            case -5: {
                super.cooldown = 0;
                super.actionType = 6;
                super.moveType = 1;
                spriteIndex = 2;
                super.facingSign = 1;
                break;
            }
            case -4: {
                super.cooldown = 20;
                super.actionType = 6;
                super.moveType = 1;
                spriteIndex = array[5];
                super.facingSign = 1;
                break;
            }
            case -6: {
                super.cooldown = 11;
                super.actionType = 10;
                super.moveType = 1;
                spriteIndex = 0;
                super.facingSign = 1;
                // Type -6 builds its sprites here, after the fields above are set, because
                // configureBitmaps reads spriteIndex and flags.
                configureBitmaps();
                break;
            }
            case -9:
            case 25:
            case -2: {
                break;
            }
            case 0: {
                super.cooldown = 1;
                super.actionType = 3;
                super.moveType = 0;
                break;
            }
            case 4: {
                final int n2;
                // Copies array[4] entries starting at array[5]. The count must be at most 17, and
                // the record must hold that many entries. With a count of 0, params keeps its
                // earlier array.
                if ((n2 = array[4]) > 0) {
                    params = new int[17];
                    for (int i = 0; i < n2; ++i) {
                        this.params[i] = array[i + 5];
                    }
                }
                super.cooldown = 0;
                super.attrs = params[4];
                super.moveBits = ((super.attrs & 0x1) != 0x0);
                // The magnitude is converted and the sign reapplied, so toFixed only sees
                // non-negative values and -3 becomes -toFixed(3). Entries 2 and 3 are the origin
                // plus the extent from params[2] and params[3].
                hitBox[0] = ((array[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2]));
                hitBox[1] = ((array[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3]));
                hitBox[2] = ((array[2] + this.params[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2] + this.params[2]));
                hitBox[3] = ((array[3] + this.params[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3] + this.params[3]));
                this.params[12] = -20;
                break;
            }
            case 8: {
                super.actionType = array[16];
                super.cooldown = 10 + array[14];
                super.passive = (array[13] <= 0);
                spriteIndex = array[9];
                super.facingSign = -1;
                super.strength = array[7];
                super.moveBits = (array[6] == 1);
                this.params = new int[6];
                params[0] = array[5];
                this.params[3] = array[12];
                this.params[2] = array[11];
                this.params[1] = array[10];
                super.slotIndex = array[15];
                // variant reads params[3], so it must follow the line that fills it.
                super.variant = this.params[3];
                // Requests the bit for this slot, so slotIndex 3 gives mask 8. Java masks int
                // shift counts to five bits, so slotIndex 32 would give bit 0 again.
                n = resolveSprite(0x0 | 1 << super.slotIndex);
                // flags is overwritten with params[0], dropping any bits set earlier for this
                // unit.
                super.flags = this.params[0];
                break;
            }
            case 10: {
                this.params = new int[13];
                // A zero entry becomes -1, so 0 in the record means unset. The record needs at
                // least 18 entries.
                this.params[1] = ((array[6] == 0) ? -1 : array[6]);
                this.params[2] = ((array[7] == 0) ? -1 : array[7]);
                this.params[3] = ((array[8] == 0) ? -1 : array[8]);
                this.params[4] = ((array[9] == 0) ? -1 : array[9]);
                this.params[5] = ((array[10] == 0) ? -1 : array[10]);
                this.params[6] = ((array[11] == 0) ? -1 : array[11]);
                this.params[7] = ((array[12] == 0) ? -1 : array[12]);
                this.params[8] = ((array[13] == 0) ? -1 : array[13]);
                this.params[9] = ((array[14] == 0) ? -1 : array[14]);
                this.params[10] = ((array[15] == 0) ? -1 : array[15]);
                this.params[11] = ((array[16] == 0) ? -1 : array[16]);
                this.params[12] = ((array[17] == 0) ? -1 : array[17]);
                break;
            }
            case 12: {
                super.cooldown = 10;
                super.actionType = 0;
                super.passive = (array[7] <= 0);
                spriteIndex = array[6];
                super.facingSign = -1;
                super.moveBits = (array[8] == 1);
                this.params = new int[5];
                params[0] = array[5];
                this.params[1] = array[9];
                this.params[2] = array[10];
                this.params[3] = array[11];
                super.flags = this.params[0];
                n = resolveSprite(1);
                break;
            }
            case 20: {
                super.actionType = 8;
                spriteIndex = 4;
                super.facingSign = -1;
                super.cooldown = 10 + array[8];
                super.passive = (array[7] <= 0);
                this.params = new int[4];
                params[0] = array[5];
                this.params[1] = array[9];
                this.params[2] = array[10];
                super.slotIndex = array[11];
                super.flags = this.params[0];
                n = (0x0 | 1 << super.slotIndex);
                break;
            }
            case 16: {
                super.actionType = 3;
                spriteIndex = array[6];
                super.facingSign = -1;
                super.cooldown = 10 + array[8];
                super.passive = (array[7] <= 0);
                super.strength = 1;
                break;
            }
            case 9: {
                this.params = new int[3];
                this.params[1] = array[6];
                this.params[2] = array[7];
                super.strength = 1;
                break;
            }
            case 23: {
                super.actionType = 11;
                spriteIndex = array[6];
                super.facingSign = -1;
                super.cooldown = 10 + array[8];
                super.passive = (array[7] <= 0);
                super.moveBits = false;
                this.params = new int[6];
                this.params[0] = array[5];
                super.slotIndex = array[9];
                this.params[2] = array[10];
                // Scaling before dividing keeps the fraction. A record value of 150 gives one and
                // a half fixed-point units, whereas dividing first would truncate it to 1.
                this.params[3] = GameUtils.toFixed(array[11]) / 100;
                this.params[4] = GameUtils.toFixed(array[12]) / 100;
                this.params[5] = GameUtils.toFixed(array[13]) / 100;
                this.speed = this.params[3];
                super.flags = (this.params[0] | Integer.MIN_VALUE);
                n = (0x0 | 1 << super.slotIndex);
                break;
            }
            case 27: {
                n = 0;
                super.actionType = array[6];
                super.cooldown = 10 + array[10];
                super.passive = (array[9] <= 0);
                spriteIndex = array[7];
                super.facingSign = -1;
                this.params = new int[6];
                this.params[0] = array[5];
                this.params[1] = array[7];
                this.params[2] = array[8];
                this.params[3] = array[11];
                this.params[4] = array[12];
                super.strength = 1;
                // Entry 13 is optional. Without it, slotIndex keeps its earlier value and the mask
                // stays 0.
                if (array.length > 13) {
                    super.slotIndex = array[13];
                    n = (0x0 | 1 << super.slotIndex);
                }
                super.flags = this.params[0];
                break;
            }
            case 28: {
                int n3 = 0;
                super.actionType = array[6];
                super.cooldown = 10 + array[9];
                super.passive = (array[8] <= 0);
                spriteIndex = array[7];
                super.facingSign = -1;
                this.params = new int[4];
                this.params[0] = array[5];
                this.params[1] = array[7];
                this.params[2] = array[10];
                super.strength = 1;
                // Entry 11 is optional. Without it, resolveSprite is called with an empty mask.
                if (array.length > 11) {
                    super.slotIndex = array[11];
                    n3 = (0x0 | 1 << super.slotIndex);
                }
                super.flags = this.params[0];
                n = resolveSprite(n3);
                break;
            }
            case 29: {
                this.params = new int[9];
                for (int j = 0; j < 9; ++j) {
                    this.params[j] = array[j + 6];
                }
                // array[14] is also copied into params[8] by the loop above.
                super.cooldown = 10 + array[14];
                super.moveBits = (array[10] == 1);
                super.passive = (array[8] <= 0);
                // Same box as in type 4, with the extent taken from params[0] and params[1]. The
                // offset below uses the box origin.
                hitBox[0] = ((array[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2]));
                hitBox[1] = ((array[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3]));
                hitBox[2] = ((array[2] + this.params[0] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2] + this.params[0]));
                hitBox[3] = ((array[3] + this.params[1] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3] + this.params[1]));
                setOffset(((array[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2])), ((array[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3])));
                // extra is params[2] times 1000, so 3 gives 3000.
                super.extra = this.params[2] * 1000;
                super.flags |= Integer.MIN_VALUE;
                break;
            }
            case 5: {
                super.actionType = 0;
                super.moveType = 2;
                super.cooldown = 10 + array[9];
                super.passive = (array[8] <= 0);
                spriteIndex = array[7];
                super.facingSign = -1;
                this.params = new int[43];
                super.strength = array[11];
                if (this == GameCanvas.playerActor) {
                    super.strength *= 100;
                    super.strength /= 100;
                }
                // params[33] holds the spawn strength apart from strength itself.
                this.params[33] = super.strength;
                super.moveBits = (array[10] == 1);
                this.params[1] = array[13];
                this.params[2] = array[12];
                this.params[4] = 0;
                this.params[12] = 0;
                this.params[20] = -1;
                this.params[7] = 0;
                this.params[27] = Unit.baseValue;
                this.params[28] = 0;
                this.params[32] = 0;
                this.params[34] = array[14];
                // Created only by the first type-5 unit and shared by every later one.
                if (Unit.activeUnit2 == null) {
                    Unit.activeUnit2 = (Unit)createFrom(new int[] { 0, -2, 0, 0, 0 });
                }
                super.flags |= Integer.MIN_VALUE;
                break;
            }
            case 18:
            case 22:
            case 6: {
                // Java's remainder keeps the sign, so non-negative entries give 0 to 7 but a
                // negative entry gives -7 to 0.
                super.variant = array[18] % 8;
                if (super.type == 18) {
                    super.actionType = 2;
                }
                else if (super.type == 22) {
                    super.actionType = 3;
                }
                else {
                    super.actionType = 4;
                }
                super.moveType = 2;
                super.cooldown = 10 + array[9];
                super.passive = (array[8] <= 0);
                spriteIndex = array[7];
                super.facingSign = -1;
                super.flags = array[5];
                this.params = new int[24];
                super.strength = array[11];
                super.moveBits = (array[10] == 1);
                this.params[1] = array[12];
                this.params[3] = array[13];
                this.params[4] = array[14];
                this.params[5] = array[15];
                this.params[6] = array[16];
                this.params[7] = 0;
                this.params[8] = array[17];
                // Shifting before dividing keeps precision: 5 becomes 1280 / 10 = 128.
                this.params[9] = (array[19] << 8) / 10;
                this.params[11] = array[21];
                this.params[13] = array[23];
                if (super.type == 18 || super.type == 22) {
                    this.params[16] = GameUtils.vectorAngle(1 * GameUtils.toFixed(Math.abs(3)), 1 * GameUtils.toFixed(Math.abs(6)));
                    // 1073741824 is bit 30; it is ORed in after flags was assigned from the
                    // record.
                    super.flags |= 1073741824;
                }
                else if (super.type == 6) {
                    // Loaded before the check below, which tests flag 1 and params[6].
                    this.loadBlockData();
                    if (this.hasFlag(1) || this.params[6] > 0) {
                        super.flags |= 1073741824;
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
                int n4 = 0;
                super.actionType = array[6];
                super.cooldown = 10 + array[9];
                super.passive = (array[8] <= 0);
                spriteIndex = array[7];
                super.facingSign = -1;
                this.params = new int[10];
                this.params[1] = array[10];
                this.params[0] = array[5];
                if (array.length > 11) {
                    super.strength = array[11];
                    this.params[4] = ((array[11] == -1) ? 0 : 1);
                }
                if (array.length > 12) {
                    this.params[2] = array[12];
                }
                if (array.length > 13) {
                    this.params[3] = array[13];
                }
                if (array.length > 14) {
                    super.slotIndex = array[14];
                    n4 = (0x0 | 1 << super.slotIndex);
                }
                if (array.length > 15) {
                    this.params[6] = array[15];
                }
                if (array.length > 16) {
                    this.params[9] = array[16];
                }
                n = resolveSprite(n4);
                super.flags = this.params[0];
                break;
            }
            case 40: {
                super.actionType = 25;
                super.flags = array[5];
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                this.params = new int[17];
                this.params[0] = array[9];
                this.params[1] = ((array[10] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[10]));
                this.params[2] = array[11];
                this.params[3] = array[12];
                this.params[4] = array[13];
                this.params[5] = array[14];
                this.params[14] = ((array[15] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[15]));
                super.moveBits = (array[16] > 0);
                super.flags |= 1073741824;
                super.extra = 0;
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
                    this.auxSprite = new Sprite(GameCanvas.imageSheets[2], 0, 0);
                    this.auxSprite.setLayer(5, -1);
                }
                // Each unit of this type gets its own two arrays of 10 entries.
                this.children = new Entity[10];
                this.childrenB = new Entity[10];
                break;
            }
            case 42: {
                super.actionType = 5;
                super.moveType = 2;
                super.flags = array[5];
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                super.moveBits = (array[9] == 1);
                super.strength = array[10];
                break;
            }
            case 43: {
                super.actionType = 3;
                super.moveType = 0;
                super.flags = array[5];
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                this.params = new int[8];
                this.params[1] = array[9];
                this.params[2] = array[10];
                this.params[3] = array[11];
                this.params[4] = array[12];
                this.params[5] = array[13];
                this.params[6] = array[14];
                this.params[7] = array[15];
                // Moves params[1] up to bit 12 and above while keeping bits already in attrs.
                // moveBits then follows the lowest bit of params[1]: 3 sets bits 12 and 13 and
                // makes moveBits true.
                super.attrs |= this.params[1] << 12;
                super.moveBits = ((super.attrs & 0x1000) != 0x0);
                break;
            }
            case 30: {
                super.actionType = array[13];
                spriteIndex = array[6];
                super.facingSign = -1;
                super.cooldown = 10 + array[8];
                super.passive = (array[7] <= 0);
                this.params = new int[11];
                super.strength = array[9];
                // Every type-30 spawn resets the shared counter, also for type-30 units already
                // present.
                Unit.counter = 0;
                this.params[0] = array[5];
                // params[1] holds the same record entry as the cooldown offset.
                this.params[1] = array[8];
                this.params[2] = array[10];
                this.params[3] = array[11];
                this.params[4] = array[12];
                super.flags = (this.params[0] | Integer.MIN_VALUE);
                n = 1;
                break;
            }
            case 31: {
                super.actionType = 17;
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                this.params = new int[11];
                this.params[0] = array[5];
                this.params[1] = array[8];
                this.params[2] = array[9];
                this.params[3] = array[10];
                this.params[4] = array[11];
                this.params[5] = array[12];
                this.params[6] = array[13];
                this.params[7] = array[14];
                this.params[8] = array[15];
                this.params[9] = array[16];
                super.flags = this.params[0];
                n = resolveSprite(1);
                break;
            }
            case 32: {
                super.actionType = 21;
                spriteIndex = array[6];
                super.facingSign = -1;
                super.moveBits = (array[9] > 0);
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                this.params = new int[3];
                this.params[0] = array[5];
                this.params[1] = array[8];
                super.flags = this.params[0];
                n = resolveSprite(1);
                break;
            }
            case 33: {
                super.actionType = 22;
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                this.params = new int[3];
                this.params[0] = array[5];
                this.params[1] = array[8];
                super.flags = this.params[0];
                n = resolveSprite(1);
                break;
            }
            case 36: {
                super.actionType = array[10];
                super.flags = (array[5] | Integer.MIN_VALUE);
                spriteIndex = array[6];
                super.facingSign = -1;
                super.passive = (array[7] <= 0);
                super.cooldown = 10 + array[8];
                super.moveBits = false;
                // Only one boss is tracked; the most recently set-up type-36 unit replaces any
                // earlier one.
                Unit.boss = this;
                break;
            }
            case 21: {
                this.params = new int[12];
                for (int k = 0; k < 12; ++k) {
                    this.params[k] = array[k + 6];
                }
                super.cooldown = 10 + array[15];
                super.strength = 1;
                super.moveBits = (array[10] == 1);
                // Tested after params is filled. facing was cleared at the start, so only bit 0x2
                // can be set here.
                if (this.isUnanchored()) {
                    this.facing |= 0x2;
                }
                hitBox[0] = ((array[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2]));
                hitBox[1] = ((array[3] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3]));
                hitBox[2] = ((array[2] + this.params[1] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2] + this.params[1]));
                hitBox[3] = ((array[3] + this.params[2] < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3] + this.params[2]));
                // The offset is the box centre: origin 10 and extent 20 give 10 + (20 >> 1) = 20
                // before conversion.
                setOffset(((array[2] + (this.params[1] >> 1) < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[2] + (this.params[1] >> 1))), ((array[3] + (this.params[2] >> 1) < 0) ? -1 : 1) * GameUtils.toFixed(Math.abs(array[3] + (this.params[2] >> 1))));
                super.extra = 0;
                break;
            }
            default: {
                this.clearState();
                break;
            }
        }
        // Types that do not assign strength carry the previous value into maxHp.
        this.maxHp = super.strength;
        return n;
    }

    // Creates the sprites and links the type-specific resources once the parameters are applied.
    final void configureBitmaps() {
        switch (super.type) {
            case -6:
            case 12:
            case 16:
            case 31:
            case 32:
            case 33:
            case 42: {
                // The position comes from the sheet cell of frame 0 of spriteIndex.
                super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                // An existing mainSprite is reused, and only its frame is refreshed from flags.
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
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
                this.prepareState();
                if (super.type == 23) {
                    // params[2] == 1 makes this unit the camera actor and current world and resets
                    // the shared per-run state below. Any other value only copies the speed.
                    if (this.params[2] == 1) {
                        this.moveBits = true;
                        GameCanvas.cameraActor = this;
                        GameCanvas.currentWorld = this;
                        Unit.canMove = false;
                        Unit.flagC = true;
                        Unit.flagD = false;
                        Unit.flagE = false;
                        Unit.flagF = false;
                        Unit.delay = 0;
                        if (GameCanvas.difficulty == 0) {
                            super.strength = 1320;
                        }
                        else if (GameCanvas.difficulty == 1) {
                            super.strength = 1200;
                        }
                        else {
                            super.strength = 1080;
                        }
                        // applyParams already copied strength into maxHp, so it must be copied
                        // again after the difficulty override. Difficulty 0 gives 1320, 1 gives
                        // 1200, and any other value gives 1080.
                        this.maxHp = super.strength;
                        blinkTimer = 0;
                        maxY = 100;
                        elapsed = 0;
                        lastPing = 0;
                        exitPending = false;
                        attached = false;
                        attackRange = baseLevel;
                        chasing = false;
                        Unit.chaseTarget = null;
                        // cameraActor was set to this unit a few lines up, so this clears this
                        // unit's own grabbedBy. Moving that assignment below this line would clear
                        // a different unit instead.
                        GameCanvas.cameraActor.grabbedBy = null;
                        this.loadTypeColumn(0);
                        this.setCommand(9);
                    }
                    else {
                        this.speed = this.params[3];
                    }
                    // actionSprite is shared by all type-23 units and created once.
                    if (actionSprite == null) {
                        actionSprite = new Sprite(GameCanvas.getSprite(11, 0), super.drawOffX, super.drawOffY);
                        actionSprite.setAnim(17, 1, true);
                        break;
                    }
                    break;
                }
                else {
                    if (super.type == 24) {
                        break;
                    }
                    break;
                }
            }
            case 5: {
                super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
                if (Unit.spriteSheet == null) {
                    Unit.spriteSheet = new Sprite(Entity.sheets[3], 0, 0);
                    Unit.spriteSheet.setLayer(18, -1);
                }
                this.buffer = new int[7];
                // params[34] came from record entry 14 and picks the row in the shared frames and
                // cellFlags tables. resetRow runs before any cell of that row is marked.
                final int n = this.params[34];
                this.resetRow(n);
                final int n2;
                // Only ids 0 to 5 are marked. Whenever another cell is marked, cell 0 of the row
                // is marked and linked to routeTable too.
                if ((n2 = this.params[2]) != -1 && n2 < 6) {
                    Unit.cellFlags[n][n2] = true;
                    Unit.frames[n][n2][7] = Unit.routeTable[n2][4];
                    Unit.cellFlags[n][0] = true;
                    Unit.frames[n][0][7] = Unit.routeTable[0][4];
                }
                // anchor and frames[n][n2] refer to the same array, so a change through one shows
                // in the other. goalCosts uses index 6, past the six cells checked above.
                this.anchor = (Unit.frames[n][n2] = this.createStats(n2, n));
                this.goalCosts = this.createStats(6, n);
                Unit.hidden = false;
                Unit.activeUnit = null;
                GameCanvas.battleStarted = false;
                Unit.autoMove = false;
                GameCanvas.selectedOption = 0;
                Unit.counter3 = 0;
                Unit.label = null;
                Unit.canFly = false;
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
                super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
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
                    // Linear scan of all 1200 slots; the first slot with a matching uid wins. If
                    // none matches, the value stays the uid.
                    for (int i = 0; i < 1200; ++i) {
                        if (Entity.entities[i] != null && ((Entity)Entity.entities[i]).uid == this.params[10]) {
                            this.params[10] = i;
                            break;
                        }
                    }
                }
                if (this.params[11] != -1) {
                    for (int j = 0; j < 1200; ++j) {
                        if (Entity.entities[j] != null && ((Entity)Entity.entities[j]).uid == this.params[11]) {
                            this.params[11] = j;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 30: {
                super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
                if (super.actionType == 13) {
                    if (bodySprite == null) {
                        bodySprite = new Sprite(GameCanvas.getSprite(15, 0), super.drawOffX, super.drawOffY);
                        Unit.bodySprite.setAnim(spriteIndex, -1, true);
                    }
                    if (handSprite == null) {
                        handSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                        Unit.handSprite.setAnim(33, -1, true);
                        break;
                    }
                    break;
                }
                else {
                    if (attackBitmap == null) {
                        attackBitmap = new Sprite(GameCanvas.getSprite(0, 2), super.drawOffX, super.drawOffY);
                        attackBitmap.setAnim(12, -1, true);
                        Unit.hitBitmap = new Sprite(GameCanvas.getSprite(0, 2), super.drawOffX, super.drawOffY);
                        Unit.hitBitmap.setAnim(17, -1, true);
                        // handSprite is shared by all type-30 units. If this branch runs first it
                        // aliases hitBitmap. A later unit with actionType 13 then finds it
                        // non-null and keeps that alias instead of creating its own.
                        Unit.handSprite = Unit.hitBitmap;
                        break;
                    }
                    break;
                }
            }
            case 36: {
                super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                // The three shared sprites are built by the first type-36 unit, so their
                // animations follow its actionType. animator gets an animation only when
                // actionType is not 2.
                if (Unit.alertSpriteA == null) {
                    Unit.alertSpriteA = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                    Unit.alertSpriteB = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                    Unit.animator = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                    if (super.actionType == 2) {
                        Unit.alertSpriteA.setAnim(5, -1, true);
                        Unit.alertSpriteB.setAnim(6, -1, true);
                    }
                    else {
                        Unit.alertSpriteA.setAnim(4, -1, true);
                        Unit.alertSpriteB.setAnim(5, -1, true);
                        Unit.animator.setAnim(7, 1, true);
                    }
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
                break;
            }
            case 40: {
                // Unlike the other types, a new mainSprite is created every time.
                this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                this.mainSprite.frame = super.flags;
                this.setPhase(0);
                break;
            }
            case 43: {
                // Type 43 takes its position from params instead of from the sheet.
                super.posX = this.params[4];
                super.posY = this.params[5];
                if (mainSprite == null) {
                    this.mainSprite = new Sprite(this.getSheet(), super.drawOffX, super.drawOffY);
                }
                this.mainSprite.frame = super.flags;
                this.tableEntry(spriteIndex, super.facingSign, true);
                super.passive = true;
                this.updateBounds();
                break;
            }
            case 4: {
                super.posX = this.params[2];
                super.posY = this.params[3];
                this.updateBounds();
                break;
            }
            case 8: {
                // With no sheet, nothing is set for this unit.
                if (this.getSheet() != null) {
                    super.posX = this.getSheet().cellX(getSheet().frameIndex(spriteIndex, 0));
                    super.posY = this.getSheet().cellY(getSheet().frameIndex(spriteIndex, 0));
                    if (mainSprite == null) {
                        // Uses the sheet indexed by actionType rather than getSheet().
                        this.mainSprite = new Sprite(Entity.sheets[super.actionType], super.drawOffX, super.drawOffY);
                    }
                    this.mainSprite.frame = super.flags;
                    this.tableEntry(spriteIndex, super.facingSign, true);
                    this.updateBounds();
                    break;
                }
                break;
            }
        }
    }
}
