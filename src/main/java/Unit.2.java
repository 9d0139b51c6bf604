final class Unit extends Entity {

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

    private static final int stat_19 = 19;

    private static Unit instance;

    private static boolean loaded;

    private int flags;

    public static Sprite mainSprite;

    public static boolean alertShown = false;

    public static boolean alarmOn = false;

    private int velX;

    private int velY;

    int speed;

    int maxHp;

    private Unit grabbedBy;
    private byte facing;

    private boolean enabled = true;

    private int actionCode;

    private static boolean active2;

    private static byte[] stateBytes;

    private int lastAction = -1;

    private static int[][] routeTable;

    public static int counter;

    private static int baseSpeed;

    private static int upSpeed;

    private static int downSpeed;

    private static int[] keyCodes;

    public static boolean hidden;

    static Unit activeUnit;

    static boolean stateFlag;

    static int sideCode;

    public static boolean canFly;

    public static boolean autoMove;

    static int[][][] frames;

    static boolean[][] cellFlags;

    static boolean[] groupFlags;

    private boolean locked = false;

    public int[] anchor;

    public int[] goalCosts;

    Unit target;

    static Unit activeUnit2;

    private static int[][] pathCache;

    private static int[] attackOffsets;

    static int killCount;

    private static Sprite handSprite;

    private static Sprite markerSprite;

    private static int goalX;
    private static int goalY;
    private static int lastTargetIndex;
    private static int boundX;
    private static int boundY;

    private static int cellWidth;
    private static int cellHeight;

    private static int originX;
    private static int originY;

    private static int searchMark;
    private static int prevSearchMark;

    private static short[] gScores;
    private static byte[] byteBuf;
    private static short[] fScores;
    private static short[] cameFrom;
    private static short[] heap;
    private static short[] heapIndex;
    private static short[] nodeScore;
    private static short[] closedFlags;
    private static short[] frameIndices;

    private static int costBase;
    private static int closedBase;
    private static int scoreBase;
    private static int markBase;
    private static int[] scoreTable;
    private static int avoidRadius;
    private static int avoidPenalty;
    private static int[] openList;
    private static int[] closedList;

    public static boolean debugDraw;
    private int bonus = 0;
    private Unit carrier = null;
    private int[] route = null;
    private static boolean alertFlag;
    static byte[] saveData;
    static int frameCounter;
    static String label;
    private static int[] homePos;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean attached;
    private static boolean flagH;
    private static Unit[] buildQueue;
    private Entity[] children;


    private void selectTarget() {
        lastTargetIndex = -1;
        Unit u = null;
        for (int i = 0; i < Entity.count; i++) {
            if (Entity.isValid(Entity.entities[Entity.order[i]])) {
                u = (Unit) Entity.entities[Entity.order[i]];
                if ((u.kind == 4 && (u.stats[1] == 9 || u
                                .stats[1] == 2))
                        || (u.kind == 21 && u.stats[3] == 0)) {
                    if (GameCanvas.isPointInRect(x, y, u.rect)) {
                        lastTargetIndex = Entity.order[i];
                        // A hit on kind 21, or on kind 4 with stat 2, also raises the alarm.
                        if (u.kind != 21 && (u.kind != 4 || u.stats[1] != 2)) {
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
                    && u.stats[1] == 9) {
                // The attack uses stats[8] as its amount when that is positive and 100 otherwise,
                // and the target index is then cleared.
                if (u.stats[8] > 0) {
                    GameCanvas.playerActor.attackUnit(u, u.stats[8], 11);
                } else {
                    GameCanvas.playerActor.attackUnit(u, 100, 11);
                }
                lastTargetIndex = -1;
            }
        }
    }

    private void runCommand() {
        int i;
        if ((!hidden || stats[8] != 0)) {
            switch (stats[6]) {
                case 2:
                    if (dir == stats[7]) {
                        stats[9]++;
                    }
                    // Facing and moving do not interrupt the door fall states.
                    if (state != 133 && state != 134) {
                        dir = stats[7];
                        state = 129;
                        moveBy(5, -1, false);
                    }
                    break;
                case 3:
                    stats[11] = 0;
                    resetCounters();
                    if (target != null) {
                        dir = stats[stat_DIR] = distanceTo(target.x, target.y,
                                true);
                    }
                    if (autoMove) {
                        if (state != STATE_AI_MOVING) {
                            enterState(STATE_AI_MOVING);
                        }
                    } else {
                        i = anchor[0];
                        if (routeTable[i][0] == 1) {
                            enterState(STATE_EXPLODE_FATALLY);
                        } else {
                            i = anchor[0];
                            if (routeTable[i][0] == 0) {
                                if (isDead(anchor)) {
                                    turnToThreat();
                                    frameCounter = 1500;
                                    label = GameCanvas.getText(131);
                                } else if (isStunned(anchor)) {
                                    updateStats(anchor);
                                } else if (state != 130 && isIdleStat(anchor)) {
                                    enterState(STATE_EXPLODE);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // Toggles autoMove and branches on its new value.
                    if (autoMove = (boolean) (autoMove ^ true)) {
                        canFly = true;
                        activeUnit2.playAnim(24, -1);
                        if (target == null) {
                            tryMoveAt(70);
                            break;
                        }
                        activeUnit2.setTarget(target.x, target.y);
                        break;
                    }
                    canFly = false;
                    GameCanvas.menuFocus = 2;
                    GameCanvas.currentWorld = GameCanvas.playerActor;
                    break;
                case 8:
                    dir = stats[7];
                    state = STATE_SUBMERGE;
                    placeAt(84, 1);
                    break;
                case 9:
                    moveBy(62, 1, false);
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
                    dir = stats[7];
                    state = STATE_SUBMERGE;
                    placeAt(10, 1);
                    break;
            }
            // The command slot is consumed even when no case matched.
            stats[6] = 0;
        }
    }

    final void startMove() {
        stats[9] = 0;
        resetCounters();
        if (isAtDoor()) {
            enterState(STATE_FALL_IN);
        } else {
            resetMove();
        }
        stats[6] = 0;
    }

    private void resetMove() {
        clearPending();
        state = STATE_MOVING;
        if (timer > 0) {
            moveBy(0, -1, false);
        }
        velX = 0;
        velY = 0;
        speed = baseSpeed;
    }

    final int[] getCostRow(int i1) {
        return frames[stats[34]][i1];
    }

    public final void enterMap() {
        timer = maxHp;
        dir = 0;
        renderFlags &= -2;
        ready = true;
        GameCanvas.currentWorld = activeUnit;
        hidden = true;
        setTarget(activeUnit.x, activeUnit.y);
        speed = 0;
        dir = 0;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = -1;
        stats[9] = 0;
        killCount = activeUnit.stats[2];
        enterState(240);
    }

    private boolean tryMoveAt(int i1) {
        int i2;
        int i3 = sumCells(0, dir, false);
        i2 = sumCells(0, dir, true);

        activeUnit2.setTarget(
                shiftX(
                        x + (i3 < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(i3)),
                        dir,
                        (i1 < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(i1))),
                shiftY(
                        y + (i2 < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(i2)),
                        dir,
                        (i1 < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(i1)))
        );
        // When the line to the target is blocked, the target is pulled back to the point the trace
        // reached, and true reports that clipping.
        if (!GameCanvas.traceLineTo(
                (x < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(x)),
                (y < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(y)),
                (activeUnit2.x < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(activeUnit2.x)),
                (activeUnit2.y < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(activeUnit2.y)),
                Entity.moveVec)) {
            activeUnit2.setTarget((Entity.moveVec[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(Entity.moveVec[0])),
                    (Entity.moveVec[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(Entity.moveVec[1])));
            return true;
        }
        return false;
    }

    private boolean isAtDoor() {
        // The sign is taken off, the magnitude converted and the sign put back, so division
        // truncates toward zero on both sides of the origin.
        int tx = (x < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(x)) / 12;
        int ty = (y < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(y)) / 12;
        // Each call starts with no door direction, so a stale direction from an earlier call is
        // never used.
        stats[stat_DOOR] = -1;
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
                        carrier = u;
                        stats[stat_DOOR] = candidates[i][2];
                        break;
                    }
                }
            }
        }
        if (stats[stat_DOOR] != -1) {
            stats[stat_19] = 1;
        }
        // stats[19] stays 1 until clearPending or the fall states reset it, so this returns true
        // even when no door was found on this call.
        if (stats[stat_19] == 1) {
            return true;
        }
        return false;
    }

    private boolean planPath(boolean z1) {
        int i1 = 0;
        int i2 = 0;
        int dd;
        // Only direction codes 2, 6, 0 and 4 give an offset, along +x, -x, -y and +y. Any other
        // code leaves both offsets zero.
        if ((dd = stats[7]) == 2) {
            i1 = 1;
        } else if (dd == 6) {
            i1 = -1;
        }
        if (dd == 0) {
            i2 = -1;
        } else if (dd == 4) {
            i2 = 1;
        }
        int tx = (x < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(x)) / 12;
        int ty = (y < 0 ? -1 : 1) * GameUtils.toUnits(Math.abs(y)) / 12;
        boolean success = false;
        int steps = 0;
        int maxSteps = 3;
        if (z1) {
            maxSteps = 0;
        }
        int cx = tx + i1;
        int xy = ty + i2;
        int gt;
        if (isPassableTile(gt = GameCanvas.getTile(cx, xy))
                && !GameCanvas.tileMatches(gt, 64)) {
            // Every scanned tile must be passable. Any blocked tile clears success, even after an
            // earlier match.
            for (int i = 1; i < maxSteps; i++) {
                cx += i1;
                xy += i2;
                if (!isPassableTile(gt = GameCanvas.getTile(cx, xy))) {
                    success = false;
                    break;
                }

                if (GameCanvas.tileMatches(gt, 64)) {
                    success = true;
                    steps = i + 1;
                }
            }
        }
        if (success) {
            int offX = i1 * steps * 12;
            int offY = i2 * steps * 12;
            // This snaps to the centre of the cell that lies steps cells ahead. Units 30 plus
            // offset 24 give 54, then 54 / 12 * 12 + 6 = 54, which is converted back to pixels.
            stats[36] =
                    (((((x < 0 ? -1 : 1) * GameUtils.toUnits(Math
                            .abs(x)) + offX) / 12) * 12) + 6 < 0 ? -1
                            : 1)
                            * GameUtils.toPixels(Math
                            .abs(((((x < 0 ? -1 : 1)
                                    * GameUtils.toUnits(Math
                                    .abs(x)) + offX) / 12) * 12) + 6));
            stats[37] =
                    (((((y < 0 ? -1 : 1) * GameUtils.toUnits(Math
                            .abs(y)) + offY) / 12) * 12) + 6 < 0 ? -1
                            : 1)
                            * GameUtils.toPixels(Math
                            .abs(((((y < 0 ? -1 : 1)
                                    * GameUtils.toUnits(Math
                                    .abs(y)) + offY) / 12) * 12) + 6));
            int i3 = 84;
            if (z1) {
                i3 = 10;
            }
            int i = sumLayerValues(adjustForFacing(i3));
            if (z1) {
                i = 3;
            }
            // The remaining distance is spread evenly over i frames of movement.
            velX = (stats[36] - x) / i;
            velY = (stats[37] - y) / i;
        }
        return success;
    }


    private void enterState(int state) {
        // The switch below reads the field this.state as applyMove left it, not the argument,
        // which has the same name.
        applyMove(state);

        switch (this.state) {
            case 1:
                GameCanvas.inputBlocked = true;
                resetCounters();
                dir = 0;
                moveBy(52, 1, false);
                GameCanvas.resetView(0);
                GameCanvas.showPanel(1, false);
                canFly = false;
                autoMove = false;
                break;
            case STATE_FALL_IN:
            case STATE_FALL_OUT:
                dir = stats[stat_DOOR];
                GameUtils.seed = GameUtils.nextSeed();
                velY = 0;
                velX = 0;
                int i2 = 10;
                if (anchor != null) {
                    switch (anchor[0]) {
                        case 1:
                            i2 = 13;
                            break;
                        case 3:
                            i2 = 16;
                            break;
                    }
                }
                placeAt(i2, -1);
                stats[19] = 0;
                break;
            case STATE_STUNNED:
                stats[32] = 0;
                if (actionCode == 12) {
                    GameUtils.setValue(0, 1);
                    GameUtils.setValue(44, 132);
                    GameUtils.setValue(52, 156);
                } else if (actionCode == 9 ||
                        actionCode == 11) {
                    applyMask(1792);
                } else {
                    resetCounters();
                }
                int i1 = 37;
                if (anchor != null) {
                    switch (anchor[0]) {
                        case 1:
                            i1 = 42;
                            break;
                        case 3:
                            i1 = 47;
                            break;
                    }
                }
                moveBy(i1, 1, false);
                GameCanvas.playSoundAt(23);
                bonus = sumLayerValues(clock.elapsed());
                break;
            case STATE_EXPLODE_FATALLY:
                lastAction = -1;
                moveBy(57, 1, false);
                GameCanvas.playSoundAt(13);
                break;
            case STATE_EXPLODE:
                lastAction = -1;
                int i = 32;
                switch (anchor[0]) {
                    case 1:
                        i = 27;
                        break;
                    // Groups other than 1 and 5 use the default animation 32.
                    case 5:
                        i = 106;
                        break;
                }
                moveBy(i, 1, false);
                break;
            case STATE_DROP:
                dir = stats[7];
                stats[3] = 0;
                stats[3] = 0;
                placeAt(90, 1);
                clearPending();
                break;
            case STATE_DESPAWN:
                instance = null;
                moveBy(62, 1, false);
                flags |= 1;
                break;
            case STATE_SPAWN:
                resetCounters();

                break;
            case STATE_AI_MOVING:
                autoMove = false;
                canFly = false;
                GameCanvas.debugMode = true;
                GameUtils.clearAll();
                lastAction = -1;
                moveBy(22, 1, false);
            default:
                break;
        }
    }

    private void clearPending() {
        stats[19] = 0;
        stats[20] = -1;
        // A unit in the drop state keeps its carrier.
        if (state != 138) {
            carrier = null;
        }
    }

    /**
     * Clears the flags and cached entries of every side.
     */
    static void resetAllCosts() {
        for (int i = 0; i < cellFlags.length; i++) {
            resetRow(i);
        }
    }

    private static void resetRow(int row) {
        for (int i = 0; i < cellFlags[row].length; i++) {
            cellFlags[row][i] = false;
            // Setting slot 0 to -1 makes selectGroup rebuild this frame on its next use.
            frames[row][i][0] = -1;
        }
        // Slot 6 is always marked after a reset.
        cellFlags[row][6] = true;
    }

    /**
     * Applies the amount to each of the six slots.
     */
    private int computeCost(int i1) {
        // relaxCost returns its amount unchanged, so this yields max(0, i1). For example, -5 gives
        // 0.
        int i = 0;
        for (int j = 0; j < 6; j++) {
            i = Math.max(i, relaxCost(i1, j));
        }
        return i;
    }

    private int relaxCost(int i1, int i2) {
        // A zero amount changes nothing.
        if (i1 == 0) {
            return i1;
        }
        int l = routeTable[i2][4];
        int i3 = routeTable[i2][3];
        int[] is = frames[stats[34]][i2];
        // Each slot is capped by its row in routeTable: column 4 caps slots 2 and 7, and column 3
        // caps slot 1.
        is[7] = Math.min(l, is[7] + i1);
        // When goalCosts is set, slot 6 updates goalCosts in place of the frame's own row, but
        // that frame's slot 7 has already been updated.
        if (goalCosts != null && i2 == 6) {
            is = goalCosts;
        }
        if (is != null) {
            is[2] = Math.min(l, is[2] + i1);
            is[1] = Math.min(i3, is[1] + i1);
            is[3] = 0;
            is[4] = 0;
        }
        return i1;
    }

    // True when the reverse of the given direction is more than one step away from the current one.
    private boolean isOutsideFacing(int direction) {
        // The 7 covers wrap-around between directions 0 and 7. For direction 1 the reverse is 5,
        // so dir 4 or 6 gives false and dir 2 gives true.
        if (Math.abs((direction + 4) % 8 - dir) > 1 && Math.abs((direction + 4) % 8 - dir) != 7) {
            return true;
        }
        return false;
    }

    final boolean canSwitchGroup() {
        if (!GameCanvas.paused && (!GameCanvas.isCutscene() || !GameCanvas.isLocked())) {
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

    private void turnToThreat() {
        if (anchor == null) {
            return;
        }
        int i = 0;
        // This tries the other five groups in cyclic order after the current one; from group 4 it
        // checks 5, 0, 1, 2 and 3.
        while (++i < 6) {
            int group = (anchor[0] + i) % 6;
            if (groupFlags[group]) {
                selectGroup(group);
                GameCanvas.playSoundAt(19);
                break;
            }
        }
    }

    final void selectGroup(int group) {
        // -1 and 6 leave the current anchor unchanged.
        if (group != -1 && group != 6) {
            int side = stats[34];
            // Slot 0 of a built frame holds its own group number, so a mismatch, including the -1
            // left by a reset, triggers a rebuild.
            if (frames[side][group][0] != group) {
                frames[side][group] = buildFrame(group, side);
            }
            anchor = frames[side][group];
        }
    }

    final void flyTo(int targetX, int targetY, int heading) {
        // A negative target coordinate keeps the current position on that axis.
        goalX = targetX < 0 ? x : targetX;
        goalY = targetY < 0 ? y : targetY;
        int dx = goalX - x;
        int dy = goalY - y;
        int angle = GameUtils.angle(dx, dy);
        // Upward moves use upSpeed, and level or downward moves use downSpeed.
        int stepSpeed = dy < 0 ? upSpeed : downSpeed;
        dir = heading;
        velX = GameCanvas.cosScale(stepSpeed, angle);
        velY = GameCanvas.sinScale(stepSpeed, angle);
        if (dx == 0) {
            playAnim(dy < 0 ? 93 : 94, -1);
        } else if (dx < 0) {
            if (dy < 0) {
                playAnim(95, -1);
                renderFlags &= ~1;
            } else {
                playAnim(96, -1);
                renderFlags |= 1;
            }
        } else if (dy < 0) {
            playAnim(95, -1);
            renderFlags |= 1;
        } else {
            playAnim(96, -1);
            renderFlags &= ~1;
        }
        state = 150;
        stats[3] = 0;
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
        GameCanvas.currentWorld = this;
        GameCanvas.activeLayer = layer;
        int side = stats[34];
        // groupFlags shares the array with cellFlags[side], so changes through either are seen by
        // both.
        groupFlags = cellFlags[side];
        sideCode = side == 1 ? 78 : 3;
    }

    private static void damageArea(Unit source, int amount, int type) {
        // Type 10 uses the source's hit rectangle, and every other type uses its plain rectangle.
        // The source itself is never hit.
        int[] area = type == 10 ? source.hitRect() : source.rect;
        for (int i = 0; i < Entity.count; i++) {
            Unit u;
            if (Entity.isValid(Entity.entities[Entity.order[i]])
                    && (u = (Unit) Entity.entities[Entity.order[i]]) != source && u.isTargetable(0)
                    && (!isSpecialKind(u.kind) || !u.isProtected()) && GameUtils.intersects(area, u.bounds)) {
                u.receiveHit(source, amount, type);
            }
        }
    }

    // The search grid is 30 cells wide, stored from base in the shared buffer.
    private static final void putShort(int cx, int cy, short value, int[] buffer, int base) {
        // Cells are relative to originX/originY. With cx - originX = 3 and cy - originY = 2, the
        // slot is base + 63.
        buffer[base + (cx - originX) + (cy - originY) * 30] = value;
    }

    private static final short getShort(int cx, int cy, int[] buffer, int base) {
        // The stored int is cut to short, so values outside the short range come back wrapped.
        return (short) buffer[base + (cx - originX) + (cy - originY) * 30];
    }

    private static final void putByte(int cx, int cy, byte value, int[] buffer, int base) {
        buffer[base + (cx - originX) + (cy - originY) * 30] = value;
    }

    private static final byte getByte(int cx, int cy, int[] buffer, int base) {
        return (byte) buffer[base + (cx - originX) + (cy - originY) * 30];
    }

    public static void initSearch(int startX, int startY, int width, int height) {
        boundX = startX;
        boundY = startY;
        cellWidth = 12;
        cellHeight = 12;
        gScores = new short[202];
        fScores = new short[202];
        cameFrom = new short[202];
        nodeScore = new short[202];
        frameIndices = new short[202];
        // The shared int buffer is split into four equal quarters: costs at 0, closed data at one
        // quarter, scores at two quarters and marks at three. A length of 4000 gives bases 0,
        // 1000, 2000 and 3000.
        int quarter = (scoreTable = Workspace.intBuffer).length / 4;
        heap = null;
        heapIndex = null;
        closedFlags = null;
        byteBuf = null;
        costBase = 0;
        markBase = (scoreBase = (closedBase = quarter + 0) + quarter) + quarter;
        clearMarks();
    }

    private static void clearMarks() {
        int quarter = scoreTable.length / 4;
        for (int i = 0; i < quarter; i++) {
            // -128 matches neither searchMark (-126) nor prevSearchMark (-127), so after this no
            // cell counts as visited in either search.
            scoreTable[markBase + i] = -128;
        }
        searchMark = -126;
        prevSearchMark = -126 - 1;
    }

    public static void freeSearch() {
        gScores = null;
        byteBuf = null;
        fScores = null;
        cameFrom = null;
        heap = null;
        heapIndex = null;
        nodeScore = null;
        closedFlags = null;
        frameIndices = null;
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
        return GameCanvas.testCell(GameCanvas.collisionMap, cx, cy);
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
        // The penalty applies when the step starts within avoidRadius cells of the player, where
        // the player's units are divided by 12 to give a cell.
        if ((player = GameCanvas.playerActor) != null && avoidPenalty != 0
                && GameCanvas.withinRange(GameUtils.toUnits(player.x) / 12, GameUtils.toUnits(player.y) / 12, fromX, fromY, avoidRadius)) {
            cost += avoidPenalty;
        }
        // The sum is cast to short, so a total above 32767 wraps to a negative value.
        return (short) (getShort(toX, toY, scoreTable, scoreBase) + cost);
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
        // For example, frameTime 20 and speedFactor 1024 give 15360.
        int distance = 768 * Timing.frameTime * GameUtils.speedFactor >> 10;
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
        int[] from = GameCanvas.tempVector();
        int[] to = GameCanvas.tempVector();
        int[] delta = GameCanvas.tempVector();
        int[] move = GameCanvas.tempVector();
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
}
