final class Unit extends Entity {
    private static boolean paused = false;
    private byte facing = (byte)0;
    private boolean active = true;
    boolean actionPending = false;
    private static boolean active2 = false;
    static boolean initialized = false;
    static int counter2 = 0;
    private boolean hasTarget = false;
    private static boolean ready = false;
    private static int[] boxBuffer;
    private int[] activeTable = null;
    private int[] alertRoute = null;
    private int[] altRoute = null;
    private int[] fallbackPath = null;
    private boolean announce;
    private Unit childBlock;
    private short[] attackSeq = new short[4];
    private byte[] directionCodes = new byte[4];
    private int attackIndex = 0;
    private boolean inSubBlock = false;
    private int bitPos = 0;
    private Unit carrier = null;
    private int[] buffer = null;
    public int[] waypoints = null;
    private boolean attacking = false;

    final void initBlock() {
        // Types other than 6, 18 and 22 only get active set below.
        switch (super.type) {
            case 6:
                this.applyFlagDigits();
                if (this.stats[1] != -1) {
                    this.alertRoute = createStats(this.stats[1], -1);
                }


                if (this.hasFlag(8)) {
                    this.altRoute = createStats(6, -1);
                } else {
                    this.altRoute = null;
                }


                // With flag 8 set, the table is altRoute; otherwise it is alertRoute, which may
                // still be null if stats[1] was -1 and nothing set it earlier.
                this.activeTable = this.hasFlag(8) ? this.altRoute : this.alertRoute;
                this.buffer = new int[7];
                this.facing = (byte)(this.facing | 2);
                if (this.stats[5] > 0) {
                    // When stats[5] is not positive, childBlock keeps whatever value it already
                    // had. The looked-up entity must be a Unit or the cast throws.
                    this.childBlock = (Unit)Entity.getById(this.stats[5]);
                }


                // An existing waypoints array is kept; only null is replaced.
                if (this.waypoints == null) {
                    this.waypoints = new int[2];
                }


                for (int index = 0; index < this.attackSeq.length; index++) {
                    this.attackSeq[index] = (short) -1;
                }


                if (this.childBlock == null) {
                    this.attackSeq[0] = (short) -1;
                    this.attackSeq[1] = -1;
                    this.attackSeq[2] = -1;
                    this.attackSeq[3] = -1;
                } else {
                    // Each step is narrowed to short, and -1 marks a step with no child.
                    this.attackSeq[0] = (short)this.childBlock.stats[1];
                    this.attackSeq[1] = (short)this.childBlock.stats[2];
                    this.attackSeq[2] = (short)this.childBlock.stats[3];
                    this.attackSeq[3] = (short)this.childBlock.stats[4];
                }


            if (this.stats[4] == 0) {
                this.carrier = null;
            } else {
                // A stats[4] of 0 means no carrier. Any other id is looked up and cast to Unit.
                this.carrier = (Unit)Entity.getById(this.stats[4]);
            }

            if (this.carrier != null) {
                this.addFlag(4);
                this.fallbackPath = new int[2];
            }

            // The first attack step is loaded before followTarget and applyFrameCode, and all
            // three use index 0.
            if (this.childBlock != null) {
                this.attackIndex = 0;
                this.inSubBlock = true;
                this.loadStep(this.attackSeq[this.attackIndex]);
                this.followTarget(this.attackSeq[this.attackIndex]);
                this.applyFrameCode(this.bitPos);
            }


                // the first direction code selects the starting state
                if (this.directionCodes != null && this.directionCodes[0] / 8 == 6) {
                    this.setState3(6);
                } else {
                    this.setState3(1);
                }

                break;


            case 18:
            case 22:
                this.applyFlagDigits();
                this.buffer = new int[7];
                this.facing = (byte)(this.facing | 2);
                if (this.stats[5] > 0) {
                    this.childBlock = (Unit)Entity.getById(this.stats[5]);
                }


                for (int index = 0; index < this.attackSeq.length; index++) {
                    this.attackSeq[index] = -1;
                }


                if (this.childBlock == null) {
                    this.attackSeq[0] = (short) -1;
                    this.attackSeq[1] = -1;
                    this.attackSeq[2] = -1;
                    this.attackSeq[3] = -1;
                } else {
                    this.attackSeq[0] = (short)this.childBlock.stats[1];
                    this.attackSeq[1] = (short)this.childBlock.stats[2];
                    this.attackSeq[2] = (short)this.childBlock.stats[3];
                    this.attackSeq[3] = (short)this.childBlock.stats[4];
                }


            if (this.childBlock != null) {
                this.attackIndex = 0;
                this.inSubBlock = true;
                this.loadStep(this.attackSeq[this.attackIndex]);
                this.followTarget(this.attackSeq[this.attackIndex]);
                this.applyFrameCode(this.bitPos);
            }


                // Mode 6 with attacking set needs flag 64 or a first direction code from 48 to 55;
                // anything else gets mode 1.
                if (!this.hasFlag(64) && (this.directionCodes == null || this.directionCodes[0] / 8 != 6)) {
                    this.setMode2(1);
                } else {
                    this.setMode2(6);
                    this.attacking = true;
                }
        }

        this.active = true;
    }
}
