final class Unit extends Entity {

    private static boolean freezeActive;
    private int flags;
    public static Sprite spriteSheet;
    private int velX;
    private int velY;
    private int hitCount;
    int speed;
    int maxHp;
    private boolean active = true;
    boolean actionPending;
    private static boolean active2;
    private int lastAction = -1;
    static Unit activeUnit;
    static boolean initialized;
    private boolean hasTarget = false;
    public int[] anchor;
    private static int[][] pathCache;
    private static boolean ready;
    private static Sprite animator;
    static boolean blocked;
    private static Unit[] candidates;
    private static int[] scoreTable;
    private static int stepCount;
    private static int chaseTimer;
    private static int chaseLimit;
    private static int[] colIndex;
    private static int[] boxBuffer;
    private int[] activeTable = null;
    private int[] altRoute = null;
    private int[] fallbackPath = null;
    private boolean announce;
    private Sprite animation;
    public int animFrame;
    private int bitPos = 0;
    private int waitStart = 0;
    private static boolean final2;
    private static int alertTimer2;
    private boolean blocked2 = false;
    public Unit target2 = null;
    private Unit attackTarget2 = null;
    private Unit carrier = null;
    private int[] buffer = null;
    private int[] bounds = null;
    private static Unit cachedUnit;
    private int lastDirection2 = -1;
    private int actionTimer = 0;
    public int[] waypoints = null;
    private static boolean alertFlag;
    private boolean attacking = false;
    static byte[] soundData;
    private static Unit closestAlly;
    private static int knockback;
    private static int midMorale;
    public static final int MAX_SPEED;
    private static boolean stageFlag;
    private static boolean eventFlag;
    static int delay;
    static int coins;
    static int level;
    private static boolean attached;
    private static boolean chasing;
    private static Unit[] bombPool;
    private static int nextBombId;
    private static Unit[] buildQueue;
    private static int buildQueueLimit;
    private static int startLane;
    private static int rightSpeed;
    private static int leftSpeed;
    private static int baseLane;
    public static Unit boss;
    private static int facingDir;
    private static int dashSpeed;
    private static int focusBase;
    private static int attackTimer;
    private static int focusCount;
    public static int mode;
    public static int attackMode;
    public static int dialogW;
    public static boolean paused;
    private static int[][] colorTable;
    private int childCountA;
    private Entity[] childrenB;
    private int childCountB;
    public static final int MAX_LEVEL;

    private void chasePlayer() {
        if (this.routeActive()) {
            this.attachTo(this.carrier, true);
            if (this.col != this.fallbackPath[0] || this.row != this.fallbackPath[1]) {
                chaseTimer = chaseLimit;
                if (this.carrier.params[3] == 1) {
                    // One step per 12 tiles of distance to the player, along rows when params[3]
                    // is 1 and along columns otherwise. Thirty tiles gives 30 / 12 = 2, plus 1
                    // below makes 3, so stepCount is at least 1.
                    stepCount = GameUtils.magnitude(GameUtils.toTilesFloor(this.row - GameCanvas.playerActor.row)) / 12;
                } else {
                    stepCount = GameUtils.magnitude(GameUtils.toTilesFloor(this.col - GameCanvas.playerActor.col)) / 12;
                }

                stepCount++;
                chaseTimer = 0;
                this.setState3(15);
            }
        } else if (this.col != this.fallbackPath[0] || this.row != this.fallbackPath[1]) {
            this.setState3(2);
            return;
        }

        boolean playerLocked = false;
        if (GameCanvas.playerActor != null && GameCanvas.playerActor.targetUnit == this && GameCanvas.playerActor.params[17] == 1) {
            playerLocked = true;
        }

        if (this.isAtDoor()) {
            this.target2 = this.attackTarget2;
            this.direction = (byte) GameCanvas.directionOf(new int[]{this.target2.col, this.target2.row}, new int[]{this.col, this.row});
            if (!GameCanvas.hasRoom(this.waitStart, 15)) {
                return;
            }

            if (canUseAttack(this.activeTable)) {
                startAttack(this.activeTable);
                return;
            }

            if (!playerLocked && !isFrozen() && this.isReady(this.target2)) {
                this.setState3(2);
                return;
            }
        } else if (alertTimer2 <= 50) {
            this.setState3(10);
        }
    }

    private void updateIdle() {
        if (this.isAtDoor()) {
            this.target2 = this.attackTarget2;
            boolean changed = true;
            if (isStunnedOrDead()) {
                this.setState3(14);
            } else if (this.isReady(this.target2)) {
                this.setState3(2);
            } else {
                changed = false;
            }

            if (changed) {
                resetCounters();
                return;
            }
        }

        if (isThreatened() && this.tryPursue()) {
            return;
        }

        int[] destination = GameCanvas.createVector();
        boolean arrived = false;
        // Arrival is either no bounds with lastDirection2 of 0, or clipSegment returning 1.
        if (this.bounds == null && this.lastDirection2 == 0) {
            arrived = true;
        } else if (this.bounds != null && this.clipSegment(this.bounds, 768, this.buffer, destination) == 1) {
            arrived = true;
        }

        if (arrived) {
            // States 12 and 13 go to state 11 instead of snapping to the first waypoint.
            if (this.state != 12 && this.state != 13) {
                this.moveTo(this.waypoints[0], this.waypoints[1]);
                applyFrameCode(this.bitPos);
            } else {
                this.setState3(11);
            }

            resetCounters();
            return;
        }

        this.direction = (byte) GameCanvas.toDirection(GameCanvas.angleOf(new int[]{destination[0], destination[1]}, new int[]{this.col, this.row}));
        this.moveBy(25, -1, false);
        this.moveTo(destination[0], destination[1]);
    }

    private void updateAttack() {
        if (isValid(this.target2)) {
            this.direction = (byte) GameCanvas.directionBetween(this.target2.col, this.target2.row, this.col, this.row);
        }

        if (!isEnabled(8) && this.activeTable[4] == 1) {
            this.setState3(10);
            return;
        }

        if (startAttack(this.activeTable)) {
            this.setState(0);
        }
    }

    private void updateFollow() {
        this.animFrame = 0;
        this.lastAction = -1;
        // target2 must be non-null here; it is dereferenced without a check.
        this.direction = (byte) GameCanvas.directionBetween(this.target2.col, this.target2.row, this.col, this.row);
        this.actionTimer = GameCanvas.frameCount;
        if (isEnabled(8) && this.altRoute != null) {
            this.moveBy(0, 1, false);
            if (this.hasFlag(3)) {
                this.spawnChild(this.col, this.box[1], this.target2.col + GameUtils.randomRange(-1024, 1024),
                        this.target2.row + GameUtils.randomRange(-1024, 1024), this.direction);
                this.animation.setMode(-1, -1);
            }
            return;
        }

        if (this.activeTable != null) {
            this.moveBy(30, 1, false);
            int attackType = this.activeTable[0];
            if ((Entity.hitBox = this.hitBoxFor())[2] > 0) {
                this.lastAction = this.sprite.frameCount();
                Unit target = this.target2;
                if (this.activeTable[3] == 1) {
                    this.animFrame = 2;
                    this.moveBy(40, 1, false);
                    this.actionTimer = GameCanvas.frameCount;
                } else {
                    applyAttack(this.activeTable);
                    if (this.activeTable[0] != 6) {
                        // 0 when facing the same way as the target, give or take one step
                        int guard = -1;
                        // (d + 7) % 8 and (d + 1) % 8 are the neighbouring directions with
                        // wrap-around. Target direction 0 accepts 7, 0 and 1.
                        if (this.direction == target.direction || this.direction == (target.direction + 7) % 8
                                || this.direction == (target.direction + 1) % 8) {
                            guard = 0;
                        }
                        this.strike(target, guard);
                        GameCanvas.playSoundAt(17);
                    }
                }
            }

            if (this.animationEnded()) {
                if (attackType == 6) {
                    if (GameCanvas.hasRoom(this.actionTimer, 40)) {
                        this.setState(3);
                        return;
                    }
                    this.moveBy(0, 1, false);
                    return;
                }

                if (GameCanvas.hasRoom(this.actionTimer, 16)) {
                    this.setState(3);
                    return;
                }

                boolean finished;
                if (this.isKeyHeld(6758)) {
                    finished = true;
                } else if (canIssueOrder(this.activeTable)) {
                    useAttack(this.activeTable, -1);
                    finished = true;
                } else {
                    finished = !canUseAttack(this.activeTable);
                }

                if (finished) {
                    if (GameCanvas.hasRoom(this.actionTimer, 16)) {
                        this.setState(3);
                        return;
                    }
                    this.lastAction = -1;
                    this.moveBy(30, 1, false);
                }
            }
        }
    }

    private void setState(int phase) {
        this.animFrame = phase;
        switch (this.animFrame) {
            case 3:
                this.moveBy(40, 1, false);
                this.actionTimer = GameCanvas.frameCount;
                return;
            case 4:
                this.moveBy(30, -1, false);
                // Phase 4 clears target2, so nothing after this phase may rely on it.
                this.target2 = null;
                this.actionTimer = GameCanvas.frameCount;
                break;
            default:
                break;
        }
    }

    private void restartState(int value) {
        this.applyMove(value);
        // params[20] counts ticks since the last restart; advanceTimer increments it.
        this.params[20] = 0;
    }

    private void advanceTimer() {
        this.updatePattern();
        this.params[20]++;
    }

    public static void shiftSprites(int dx, int dy) {
        // The loop bounds 8 and 10 must match the sizes of bombPool and buildQueue.
        for (int index = 0; index < 8; index++) {
            if (bombPool[index] != null && bombPool[index].alive) {
                bombPool[index].setX(bombPool[index].col + dx);
                // Only x is shifted; setY re-applies the current row.
                bombPool[index].setY(bombPool[index].row);
                bombPool[index].update();
            }
        }

        for (int index = 0; index < 10; index++) {
            if (buildQueue[index] != null && buildQueue[index].alive) {
                buildQueue[index].setX(buildQueue[index].col + dx);
                buildQueue[index].setY(buildQueue[index].row);
                buildQueue[index].update();
            }
        }

        if (boss != null && boss.alive) {
            boss.setX(boss.col + dx);
            boss.setY(boss.row);
        }

        for (int index = 0; index < entities.length; index++) {
            Entity entity;
            if (entities[index] != null && isUnit(entities[index]) && !(entity = (Unit) entities[index]).hidden
                    && (entity.kind == -3 || entity.kind == -4 || entity.kind == -5 || entity.kind == -8)) {
                if (entity.kind == -3) {
                    entity.setX(entity.col + dx);
                    entity.setY(entity.row);
                    // For kind -3, params[1] and params[3] are moved by dx too, so those stored x
                    // values stay in line with the shifted entity.
                    entity.params[1] += dx;
                    entity.params[3] += dx;
                } else {
                    entity.setX(entity.col + dx);
                    entity.setY(entity.row);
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
            if (bombPool[index] == null || bombPool[index] != null && !bombPool[index].alive) {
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
            if ((unit = bombPool[slot]) == null) {
                int[] spec;
                (spec = new int[24])[0] = type;
                // Ids keep counting across reuse and clearPools; they are never reset here.
                spec[1] = nextBombId++;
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
                unit.spawnChild2(unit.spriteOrigin, 1, true);
                bombPool[slot] = unit;
            }

            unit.alive = true;
            unit.hidden = false;
            // The magnitude is rounded and the sign restored, so negative coordinates round
            // symmetrically with positive ones.
            unit.moveTo((x < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(x)), (y < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(y)));
            unit.direction = 2;
            unit.velX = GameUtils.randomRange(knockback, midMorale);
            unit.velY = 0;
            if (type == 18) {
                unit.moveSpeed = 10;
                unit.setMode2(3);
                return;
            }

            unit.moveSpeed = 20;
            unit.verticalSpeed = -20;
            if (GameUtils.randomRange(0, 100) > 80) {
                unit.direction = 6;
                unit.velX = -knockback;
                unit.setY(GameCanvas.cameraActor.row);
                unit.setState2(4);
                unit.moveBy(5, -1, false);
                return;
            }

            unit.setState2(0);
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
            if (buildQueue[index] == null || buildQueue[index] != null && !buildQueue[index].alive && buildQueue[index].state == 2) {
                slot = index;
                break;
            }
            index++;
        }

        if (slot != -1) {
            Unit unit;
            // The currentIndex choice of spec[6] and spec[7] is fixed at creation. A reused unit
            // keeps those values even if currentIndex has changed, while setAnim below follows the
            // current index.
            if ((unit = buildQueue[slot]) == null) {
                int[] spec;
                (spec = new int[17])[0] = 39;
                spec[1] = buildQueueLimit++;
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
                unit.spawnChild2(unit.spriteOrigin, -1, true);
                unit.alive = true;
                buildQueue[slot] = unit;
            }

            unit.moveTo((x < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(x)), (y < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(y)));
            unit.moveSpeed = 10;
            unit.alive = true;
            unit.hidden = false;
            unit.state = 0;
            if (GameCanvas.currentIndex == 2) {
                unit.setAnim(30, 1);
                return;
            }
            unit.setAnim(8, -1);
        }
    }

    /**
     * Dropping the references makes the next spawn build fresh units through create.
     */
    public static void clearPools() {
        for (int index = 0; index < 8; index++) {
            bombPool[index] = null;
        }

        for (int index = 0; index < 10; index++) {
            buildQueue[index] = null;
        }
    }

    final void initAt(int x, int y) {
        this.moveTo(x, y);
        this.alive = true;
        this.hidden = false;
        paused = false;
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
        focusBase = baseLane;
        attackTimer = 25;
        focusCount = 0;
        facingDir = -1;
        if (super.team == 2) {
            attackMode = 0;
        } else {
            attackMode = 2;
        }
        mode = 0;
        this.setMode(0);
    }

    private void chooseTurn() {
        if (mode == 1) {
            return;
        }

        // Within 20 of the camera actor, facingDir keeps its previous value.
        if (Math.abs(this.screenX - GameCanvas.cameraActor.screenX) > 20) {
            if (this.screenX > GameCanvas.cameraActor.screenX) {
                facingDir = 0;
                return;
            }
            if (this.screenX < GameCanvas.cameraActor.screenX) {
                facingDir = 1;
            }
        }
    }

    private void playDeathAnim() {
        if (animator.currentFrame() == 7) {
            if (animator.frameCount() > 6) {
                // Frame 1 shows on ticks 2 and 3 of every 4, and frame 0 on ticks 0 and 1.
                if (GameUtils.frameTick % 4 >= 2) {
                    animator.setFrame(1);
                } else {
                    animator.setFrame(0);
                }
            }

            if (animator.isAnimDone()) {
                attackTimer = -1;
                int frameId = animator.currentFrame();
                int frameIndex = animator.frameCount();
                // hitBox is passed to playFrame here before spawnBonus reads it just below, so
                // these calls must stay in this order.
                animator.spriteSheet().playFrame(frameId, frameIndex, 0, hitBox, animator.facing & 7, true);
                spawnBonus(Sprite.offsetX(1) + this.screenY + hitBox[0] + hitBox[2] / 2,
                        Sprite.offsetY(1) + this.screenX + hitBox[1] + hitBox[3] / 2, 39);
                animator.setAnim(7, 1, true);
                animator.setFrame(0);
            }
        }
    }

    private void setMode(int newMode) {
        switch (newMode) {
            case 0:
                if (super.team == 2) {
                    this.setAnim(3, -1);
                } else {
                    this.setAnim(1, -1);
                }
                dashSpeed = startLane;
                break;
            case 1:
                if (super.team == 2) {
                    this.setAnim(3, -1);
                } else {
                    this.setAnim(1, -1);
                }
                dashSpeed = rightSpeed;
                break;
            case 2:
                if (super.team == 2) {
                    this.setAnim(2, -1);
                    break;
                }
                // For a team other than 2 in attackMode 2, mode 2 keeps the current animation.
                // dashSpeed is left unchanged in mode 2.
                if (attackMode != 2) {
                    this.setAnim(3, -1);
                }
                break;
            case 3:
                if (super.team == 2) {
                    this.setAnim(3, -1);
                } else {
                    this.setAnim(1, -1);
                }
                dashSpeed = leftSpeed;
                break;
            default:
                break;
        }

        // state is set even for values the switch does not handle.
        this.state = newMode;
    }

    private void setPhase(int phase) {
        // Velocity and facing are refreshed before the switch, so the phase's moveBy and
        // collectNearby see current params[7] to params[10].
        this.updateVelocity2();
        this.updateFacing();
        switch (phase) {
            case 0:
                this.moveBy(1, -1, true);
                break;
            case 1:
                this.moveBy(1, 1, true);
                // Entering phase 1 resets the pulsing colour to the base colour.
                this.params[15] = colorTable[colorTable.length >> 1][0];
                break;
            case 2:
                this.moveBy(1, -1, true);
                this.collectNearby();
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
                if (this.animationEnded()) {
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
                    this.setX(this.col + this.params[14]);
                    if (Math.abs(this.col - this.params[12]) >= this.params[1]) {
                        // On reaching the edge, the position is snapped to exactly anchor ±
                        // params[1]. Example: anchor 100, range 50, step 8, col 148 moves to 156,
                        // is clamped to 150, and the step turns to -8.
                        this.setX(this.params[12] + this.params[1] * (this.params[14] == 0 ? 0 : this.params[14] < 0 ? -1 : 1));
                        bounced = true;
                    }
                } else {
                    this.setY(this.row + this.params[14]);
                    if (Math.abs(this.row - this.params[13]) >= this.params[1]) {
                        this.setY(this.params[13] + this.params[1] * (this.params[14] == 0 ? 0 : this.params[14] < 0 ? -1 : 1));
                        bounced = true;
                    }
                }

                if (bounced) {
                    this.params[14] = -this.params[14];
                }

                // pulse the colour toward white or back to the base colour
                int step = this.params[16];
                // The base colour is the first entry of the middle row of colorTable; a table of 5
                // rows gives row 2.
                int baseColor = colorTable[colorTable.length >> 1][0];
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
                // updateFacing then recomputes the origin, so collectNearby tests against an end
                // point built from this frame's starting angle.
                this.updateVelocity2();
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

                this.updateFacing();
                this.collectNearby();
                this.moveBy(1, -1, false);
                break;
            }
            default:
                break;
        }
    }

    private void collectNearby() {
        this.childCountA = 0;
        this.childCountB = 0;
        int damagePercent = GameCanvas.expBaseValue();
        int startX = this.params[7];
        int startY = this.params[8];
        int endX = this.params[9];
        int endY = this.params[10];

        for (int index = 0; index < Entity.count; index++) {
            Entity entity = Entity.entities[Entity.order[index]];
            boolean candidate;
            if (isUnit(entity)) {
                candidate = ((Unit) entity).isTargetable(-1);
            } else {
                candidate = false;
            }

            if (candidate && GameCanvas.isLineFree(entity.hitRadius, startX, startY, endX, endY)) {
                // childrenB has no bounds check, so it must hold at least Entity.count entries.
                this.childrenB[this.childCountB++] = entity;
            }
        }

        for (int index = 0; index < this.childCountB; index++) {
            Entity entity = this.childrenB[index];
            if (entity.kind == 5) {
                // For kind 5, the box is centred on col with half the width on each side, and runs
                // from height above row down to row.
                GameCanvas.hudBounds[0] = entity.col - (entity.width >> 1 < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(entity.width >> 1));
                GameCanvas.hudBounds[1] = entity.row - (entity.height < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(entity.height));
                GameCanvas.hudBounds[2] = entity.col + (entity.width >> 1 < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(entity.width >> 1));
                GameCanvas.hudBounds[3] = entity.row;
                int boxHeight = GameCanvas.hudBounds[3] - GameCanvas.hudBounds[1];
                // Removing 3/8 of the height from both top and bottom keeps the middle quarter. A
                // height of 80 gives an inset of 30 and leaves a box 20 tall.
                int inset = boxHeight * 3 / 8;
                GameCanvas.hudBounds[1] += inset;
                GameCanvas.hudBounds[3] -= inset;
            } else {
                System.arraycopy(entity.box, 0, GameCanvas.hudBounds, 0, 4);
            }

            // Targetability is checked again because attacks on earlier entries in this pass run
            // between the first loop and this one.
            if (isUnit(entity) && ((Unit) entity).isTargetable(-1)) {
                ((Unit) entity).attackUnit(this, ((Unit) entity).maxHp * damagePercent / 100, 9);
            }
        }
    }

    private void updateFacing() {
        // angle in params[6] to one of eight directions
        super.direction = (byte) ((3 + (this.params[6] - 22 + 360) / 45) % 8);
        Entity.scaleVector(this.sprite, GameCanvas.hudBounds);
        // roundStep is applied to the magnitude and the sign put back, so a negative offset rounds
        // as the mirror of the positive one.
        this.params[7] = this.col + (GameCanvas.hudBounds[0] < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(GameCanvas.hudBounds[0]));
        this.params[8] = this.row + (GameCanvas.hudBounds[1] < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(GameCanvas.hudBounds[1]));
    }

    private void updateVelocity2() {
        int startX = (this.params[7] < 0 ? -1 : 1) * GameUtils.toTilesFloor(Math.abs(this.params[7]));
        int startY = (this.params[8] < 0 ? -1 : 1) * GameUtils.toTilesFloor(Math.abs(this.params[8]));
        GameCanvas.traceLineTo(startX, startY, GameCanvas.computeScreenY(startX, this.params[6], this.params[11]),
                GameCanvas.computeScreenX(startY, this.params[6], this.params[11]), Entity.scratchVector);
        this.params[9] = (scratchVector[0] < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(scratchVector[0]));
        this.params[10] = (scratchVector[1] < 0 ? -1 : 1) * GameUtils.roundStep(Math.abs(scratchVector[1]));
    }
}
