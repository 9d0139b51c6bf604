final class Unit extends Entity {
    private static boolean loaded;
    private int idleTicks;
    public static Sprite effectSprite;
    private int velX;
    private int velY;
    int chargeSpeed;
    private int targetX;
    int maxHp;
    private int targetY;
    private Unit grabbedBy;
    private byte variant;
    private boolean visible = true;
    boolean actionPending;
    private int hitCount;
    private static boolean paused;
    private static byte[] levelData;
    private int lastAction = -1;
    private static int[][] waypoints;
    private static int[] hintIds;
    public static int score;
    static Unit leader;
    static boolean started;
    public static boolean activeFlag;
    public static boolean comboReady;
    static int[][][] spawnTables;
    private boolean locked = false;
    static Unit activeUnit2;
    private static int[][] pathTable;
    private static int[] comboTable;
    private static Sprite backgroundSprite;
    private static boolean ready;
    private static Sprite hudSprite;
    private static int[] rowTable;
    private static int[] colTable;
    private static int[] frameTable;
    private int[] savedBox = null;
    private boolean spawnsDebris;
    private boolean hitWall = false;
    private boolean landed = false;
    private int invincibleTicks = 0;
    private static boolean bossIntro;
    private static boolean bossDone;
    private boolean blocked = false;
    static int stageId;
    static String stageName;
    private static int[] laneOffsets;
    private static int verticalSpeed;
    private static int knockback;
    private static int baseSpeed;
    private static int dashSpeed;
    private static int moveSpeed;
    private static int followGapX;
    private static int followGapY;
    private static int fireCounter;
    private static int spawnInterval;
    private static int lineInterval;
    static int moraleLevel;
    private static int currentSpeed;
    static int remainingTime;
    private static int blinkTimer;
    private static int powerGauge;
    private static int pingTimer;
    private static int lineTimer;
    private static int warningTimer;
    private static boolean warningDone;
    static int waveLevel;
    static boolean waveActive;
    private static boolean dashing;
    private static boolean dashRecovering;
    static int dashOffset;
    private static boolean stalled;
    static int dashReturnX;
    static int scrollDistance;
    private static int freezeTimer;
    static boolean freezePending;
    private static boolean frozen;
    private static int grabStrength;
    private static boolean grabbed;
    private static Unit grabber;
    private static int soundInterval;
    private static Unit[] warnings;
    private static byte[] gridOccupied;
    private static int retreatSpeed;
    private static int advanceSpeed;
    private static int attackInterval;
    public static Unit boss;
    private static int verticalDir;
    private static int bossSpeedX;
    private static int bossSpeedY;
    private static int attackCountdown;
    private static int attackTimer;
    private static int cooldown;
    public static int bossMode;
    public static int attackMode;
    public static int bossLevel;
    public static boolean alternateAttacks;
    public static final int LEVEL_COUNT;

    final void updateBehavior2() {
        dispatch: switch (type) {
            case -5: {
                if (!GameUtils.rectsOverlap(bounds, GameCanvas.playerAttackBox)) {
                    remove();
                }
                break;
            }
            case -4: {
                if (animFinished()) {
                    alive = false;
                    remove();
                    break;
                }
                // Frame 1 only spawns debris and breaks, so damage is dealt on frames 0, 2 and 3
                // and never on frame 1.
                if (1 == animator.getFrame()) {
                    if (!GameCanvas.isSpecialMode() && spawnsDebris
                            && !GameCanvas.hasTile((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) / 12,
                            (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)) / 12, 18)) {
                        // The descriptor starts with -5, the type handled by case -5 above. That
                        // debris lives only while it overlaps the player's attack box.
                        Unit debris = (Unit) spawn(new int[]{-5, 0, (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)),
                                (posY < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posY)), 0});
                        debris.init();
                        debris.phase = 0;
                    }
                    break;
                }
                if (animator.getFrame() <= 3) {
                    int damage;
                    // Frame 0 hits for 999; frames 2 and 3 hit for 501.
                    if (currentFrame() == 0) {
                        damage = 999;
                    } else {
                        currentFrame();
                        damage = 501;
                    }
                    for (int index = 0; index < entityCount; index++) {
                        Unit other;
                        // Reach is measured in pixels from the blast centre: under 50 for type 5
                        // and under 58 for everything else.
                        if (isLive(entities[entityOrder[index]]) && (other = (Unit) entities[entityOrder[index]]).alive
                                && other.health > 0 && !other.removed
                                && (GameCanvas.distance(other.posX - posX, other.posY - posY) < 0 ? -1 : 1)
                                * GameUtils.toPixels(Math.abs(GameCanvas.distance(other.posX - posX, other.posY - posY)))
                                < (other.type == 5 ? 50 : 58)) {
                            if (isKnockable(other.type) && !other.removed) {
                                other.takeDamage(damage, 8);
                                int[] center = {posX, posY};
                                // The push only applies within 80 pixels. Its strength falls
                                // linearly from 48 at the centre to 0 at the edge, so a target 40
                                // pixels away is pushed about 24.
                                int radius = GameUtils.toFixed(80);
                                int force = GameUtils.toFixed(48);
                                if (other != null && isKnockable(other.type)) {
                                    // push the target away from the blast, weaker with distance
                                    int[] offset = GameCanvas.tempVector();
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
                                        if (isWalkable((other.posX + other.velX < 0 ? -1 : 1)
                                                * GameUtils.toPixels(Math.abs(other.posX + other.velX)) / 12,
                                                (other.posY + other.velY < 0 ? -1 : 1)
                                                * GameUtils.toPixels(Math.abs(other.posY + other.velY)) / 12)) {
                                            other.setX(other.posX + other.velX);
                                            other.setY(other.posY + other.velY);
                                        }
                                        other.setFlagBit(131072);
                                    }
                                    if (other.type == 6) {
                                        // A pending hit is resolved here once: a death or hurt
                                        // animation is chosen by remaining health, then the flag
                                        // is cleared so the next tick does not repeat it.
                                        if (other.actionPending) {
                                            if (other.health <= 0) {
                                                other.spawnAt(71, 1);
                                                other.setAnimRun(7);
                                            } else {
                                                other.setAnimRun(5);
                                            }
                                            other.actionPending = false;
                                        }
                                    } else if (other.type == 22) {
                                        if (other.actionPending) {
                                            if (other.health <= 0) {
                                                other.spawnAt(10, 1);
                                                other.setAnimAlt(7);
                                            } else {
                                                other.setAnimAlt(5);
                                            }
                                            other.actionPending = false;
                                        }
                                    } else if (other.type == 18 && other.actionPending) {
                                        if (other.health <= 0) {
                                            other.spawnAt(65, 1);
                                            other.setAnimAlt(7);
                                        } else {
                                            other.setAnimAlt(5);
                                        }
                                        other.actionPending = false;
                                    }
                                }
                            } else if (other.type == 5) {
                                if (other.health > 0) {
                                    // Type 5 takes a third of its params[33] instead of the blast
                                    // damage.
                                    other.takeDamage(other.params[33] / 3, 8);
                                }
                            } else if (other.type == 23 && other == GameCanvas.cameraActor) {
                                // The camera actor's share is a sixth of its maxHp while a live
                                // boss exists and an eighth otherwise, e.g. 40 or 30 for maxHp
                                // 240.
                                if (boss != null && boss.alive) {
                                    dealDamage(GameCanvas.cameraActor.maxHp / 6);
                                } else {
                                    dealDamage(GameCanvas.cameraActor.maxHp / 8);
                                }
                            } else if (other.type == 39) {
                                // Type 39 is destroyed outright instead of being damaged, leaving
                                // its child at its position.
                                other.removed = true;
                                other.alive = false;
                                other.spawnChild(other.posX, other.posY, 1);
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
                    setPos(GameUtils.curveX << 8, GameUtils.curveY << 8);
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
                            setAnim(7, 1);
                        }
                    }
                    break;
                }
                // Outside state 3 the unit is a timer: params[5] grows by 10 per tick until it
                // reaches params[6]. At that point it hands a pending camera back to the player,
                // spawns its child and removes itself.
                params[5] += 10;
                if (params[5] >= params[6]) {
                    if (GameCanvas.pendingCamera) {
                        GameCanvas.pendingCamera = false;
                        GameCanvas.cameraTarget = GameCanvas.playerActor;
                        GameCanvas.cameraMode = 2;
                    }
                    spawnChild(posX, posY, 1);
                    alive = false;
                    remove();
                }
                break;
            }
            case 4: {
                updateTurn();
                break;
            }
            case 5:
                if (GameCanvas.cutsceneActive) {
                    if (hasFlag(536870912)) {
                        dispatchEvent();
                    }
                    break;
                }
                updateFacing();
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
                        if (!dashing && GameCanvas.cameraActor.currentFrame() != getTypeValue(4) && type == 18) {
                            playerBox = GameCanvas.cameraActor.bounds;
                        }
                        // State 7 never catches the camera actor. Any other overlap records this
                        // unit as its grabber until the overlap ends.
                        if (state != 7 && GameUtils.rectsOverlap(playerBox, bounds)) {
                            GameCanvas.cameraActor.grabbedBy = this;
                            // The unit is knocked away only while the camera actor is in state 9
                            // and either this unit is dashing, the actor is in the frame for type
                            // value 4, or (type 6 only) morale is 0.
                            if (GameCanvas.cameraActor.state == 9 && (type == 18 && (dashing || GameCanvas.cameraActor.currentFrame() == getTypeValue(4))
                                    || type == 6 && (dashing || GameCanvas.cameraActor.currentFrame() == getTypeValue(4) || moraleLevel == 0))) {
                                // A unit at rest gets 1.5 times dashSpeed and a moving one gets
                                // dashSpeed added.
                                if (velX == 0) {
                                    velX += dashSpeed * 3 / 2;
                                } else {
                                    velX += dashSpeed;
                                }
                                // The spread sets both the vertical kick and the heading: below -3
                                // gives heading 0, above 3 gives heading 4, anything else gives 2.
                                // For example, -5 gives heading 0 and velY of -5 stepSize.
                                int spread = GameUtils.randomBetween(-7, 7);
                                velY += spread * GameUtils.stepSize;
                                if (spread < -3) {
                                    heading = 0;
                                } else if (spread > 3) {
                                    heading = 4;
                                } else {
                                    heading = 2;
                                }
                                if (GameCanvas.cameraActor.currentFrame() == getTypeValue(8) && GameUtils.randomBetween(0, 100) > 70) {
                                    int reaction = getTypeValue(11) + GameUtils.randomBetween(0, 3);
                                    GameCanvas.cameraActor.setAnim(reaction, 1);
                                } else if (GameCanvas.cameraActor.currentFrame() == getTypeValue(4)) {
                                    // Being hit by the type-value-4 frame removes this unit and
                                    // passes its type to setTarget.
                                    alive = false;
                                    removed = true;
                                    GameCanvas.cameraActor.setTarget(type);
                                }
                                if (type == 18) {
                                    spawnAt(65, 1);
                                    setAnimAlt(7);
                                } else if (type == 6) {
                                    spawnAt(56, 1);
                                    setAnimRun(7);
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
                        int frameWidth = animator.sheet().frameWidth(animator.getFrame());
                        int frameHeight = animator.sheet().frameHeight(animator.getFrame());
                        // Units are culled once they are a full frame beyond the left edge, above
                        // the top, or more than 208 plus a frame height below the camera top.
                        if (posX < (Sprite.cameraBase(1) - frameWidth < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.cameraBase(1) - frameWidth))
                                || posY < (Sprite.cameraTop(1) - frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.cameraTop(1) - frameHeight))
                                || posY > (Sprite.cameraTop(1) + 208 + frameHeight < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.cameraTop(1) + 208 + frameHeight))) {
                            alive = false;
                            removed = true;
                        }
                        if (type == 6 && state == 16 && posX > GameUtils.toFixed(Sprite.cameraBase(1) + 176 + frameWidth)) {
                            alive = false;
                            removed = true;
                        }
                        // Units marked 999 in params[3] vanish when no wave is active. In special
                        // mode they also skip moveStep.
                        if (!waveActive && params[3] == 999 && !isAnimDone()) {
                            alive = false;
                            removed = true;
                        }
                        animator.tick(GameUtils.deltaTime);
                    }
                    if (params[3] == 999) {
                        break;
                    }
                }
                if (GameCanvas.cutsceneActive) {
                    if (hasFlag(536870912)) {
                        dispatchEvent();
                    }
                    break;
                }
                if (!removed) {
                    moveStep();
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
                                setMode2(health == 0 ? 2 : 1);
                            } else {
                                health = maxHp;
                                setMode2(1);
                            }
                            actionPending = false;
                            break;
                        }
                        if (animFinished()) {
                            setMode2(0);
                        }
                        break;
                    case 2:
                        if (animFinished()) {
                            setMode2(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 12: {
                if (GameUtils.rectsOverlap(triggerBox, GameCanvas.playerActor.bounds)) {
                    // Flag 131072 latches while the player overlaps, so the switch fires once per
                    // entry and re-arms only after the player leaves.
                    if (!hasFlag(131072)) {
                        setFlagBit(131072);
                        if (activateSwitch(params[2], params[1], params[3])) {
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
                updateSwitch();
                break;
            }
            case 23: {
                if (params[2] == 0) {
                    if (alive) {
                        switch (state) {
                            case 0:
                                if (currentFrame() == -1) {
                                    setAnim(0, -1);
                                }
                                if (posX < GameCanvas.playerActor.posX) {
                                    setAction(1);
                                }
                                break;
                            case 1: {
                                // Charge speed ramps by params[4] per tick and is capped at
                                // params[5]. It is reset to 0 when the player is hit.
                                chargeSpeed += params[4];
                                if (chargeSpeed > params[5]) {
                                    chargeSpeed = params[5];
                                }
                                int[] attackBox = getAttackBox();
                                int index = 0;
                                boolean hitPlayer;
                                while (true) {
                                    if (index >= entityCount) {
                                        hitPlayer = false;
                                        break;
                                    }
                                    Unit other;
                                    if (isLive(entities[entityOrder[index]]) && !(other = (Unit) entities[entityOrder[index]]).removed
                                            && (other.type == 27 || other.type == 5) && GameUtils.rectsOverlap(other.bounds, attackBox)) {
                                        // Reaching the player stops the scan and starts the
                                        // attack. Type 27 units in state 0 that are passed on the
                                        // way are triggered.
                                        if (other == GameCanvas.playerActor) {
                                            setAction(2);
                                            hitPlayer = true;
                                            break;
                                        }
                                        if (other.type == 27 && other.state == 0) {
                                            other.trigger(1);
                                        }
                                    }
                                    index++;
                                }
                                if (hitPlayer) {
                                    chargeSpeed = 0;
                                }
                                if (animFinished()) {
                                    setAnim(2, -1);
                                }
                                if (currentFrame() == 3 && animator.getFrame() == 2) {
                                    GameCanvas.playSound(29);
                                }
                                // The chaser only ever moves right, stopping followGapX short of
                                // the player. Vertically it closes in until it is within
                                // followGapY.
                                if (posX < GameCanvas.playerActor.posX - followGapX) {
                                    setX(posX + scaleSpeed(chargeSpeed));
                                }
                                if (posY < GameCanvas.playerActor.posY) {
                                    if (posY < GameCanvas.playerActor.posY - followGapY) {
                                        setY(posY + scaleSpeed(chargeSpeed));
                                    }
                                } else if (posY > GameCanvas.playerActor.posY && posY > GameCanvas.playerActor.posY + followGapY) {
                                    setY(posY - scaleSpeed(chargeSpeed));
                                }
                                // soundInterval must be nonzero, or the modulo throws
                                // ArithmeticException.
                                if (GameUtils.frameTick % soundInterval == 0) {
                                    GameCanvas.playSound(29);
                                }
                                break;
                            }
                            case 2:
                                if (animFinished()) {
                                    setAction(11);
                                    break;
                                }
                                if (isAttackFrame() && GameUtils.rectsOverlap(getAttackBox(), GameCanvas.playerActor.getAttackBox())) {
                                    // The hit takes 30% of the player's params[33] on each attack
                                    // frame that overlaps, e.g. 60 for 200.
                                    GameCanvas.playerActor.takeDamage(GameCanvas.playerActor.params[33] * 30 / 100, 12);
                                }
                                break;
                            case 11:
                                if (animFinished()) {
                                    setAction(1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                GameCanvas.cameraTarget = GameCanvas.cameraActor;
                clearSprite();
                heading = -1;
                // Heading becomes the first unlocked hint id, or stays -1 when none is unlocked;
                // state 1 falls back to action 0 on -1.
                for (byte hint = 0; hint < hintIds.length; hint++) {
                    if (GameCanvas.isUnlocked(hintIds[hint])) {
                        heading = (byte) hintIds[hint];
                        break;
                    }
                }
                // Input is read in priority order and only one branch acts per tick. The checks
                // run random dash, key 4 charge, random special, steering keys, then morale drift,
                // and finally easing currentSpeed back toward baseSpeed.
                if (state != 10 && !GameCanvas.hudHidden) {
                    if (!grabbed && powerGauge >= 25 && GameUtils.chance(17)) {
                        if (!dashRecovering) {
                            dashing = true;
                            stalled = false;
                        } else if (stalled) {
                            dashRecovering = false;
                        }
                    } else if (!grabbed && powerGauge >= 10 && GameCanvas.wasKeyPressed(4)) {
                        // A fresh charge is refused only while a charge-family animation is still
                        // playing.
                        boolean charging = currentFrame() == getTypeValue(15) || currentFrame() == getTypeValue(17)
                                || currentFrame() == getTypeValue(18) || currentFrame() == getTypeValue(16)
                                || currentFrame() == getTypeValue(4);
                        if (charging && animFinished() || !charging) {
                            setAnim(getTypeValue(4), 1);
                            GameCanvas.playSound(27);
                        }
                    } else if (!grabbed && powerGauge >= 50 && GameUtils.chance(6)) {
                        setAnim(getTypeValue(3), 1);
                    } else if (!grabbed && GameCanvas.isKeyHeld(2)) {
                        steer(-moveSpeed);
                    } else if (!grabbed && GameCanvas.isKeyHeld(3)) {
                        steer(moveSpeed);
                    } else if (moraleLevel == 0) {
                        steer(-moveSpeed);
                    } else if (moraleLevel == 2) {
                        steer(moveSpeed);
                    } else if (currentSpeed != baseSpeed) {
                        // The step is capped at the remaining gap. With baseSpeed 10, currentSpeed
                        // 25 and moveSpeed 4 it steers by -4; once the gap is 3 it steers by
                        // exactly -3.
                        int gap = Math.abs(baseSpeed - currentSpeed);
                        int step = gap < moveSpeed ? gap : moveSpeed;
                        steer(currentSpeed < baseSpeed ? step : -step);
                    }
                }
                if (actionPending) {
                    actionPending = false;
                    if (health <= 0) {
                        setAction(10);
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
                            if (heading != -1) {
                                setSpeed(baseSpeed);
                                moveHorizontal(true);
                                break dispatch;
                            }
                            setAction(0);
                            break dispatch;
                        case 2:
                            if (animFinished()) {
                                setAction(0);
                            }
                            break dispatch;
                        case 3:
                            if (animFinished()) {
                                setAction(4);
                            }
                            break dispatch;
                        case 4:
                            heading = 2;
                            // State 4 dashes for 20 ticks at dashSpeed and then resets the counter
                            // for the next dash.
                            if (++fireCounter <= 20) {
                                setSpeed(dashSpeed);
                                moveHorizontal(true);
                                break dispatch;
                            }
                            fireCounter = 0;
                            setAction(5);
                            break dispatch;
                        case 5:
                            if (animFinished()) {
                                setAction(0);
                            }
                            break vehicleUpdate;
                        case 6:
                            break vehicleUpdate;
                        case 7:
                            if (animFinished()) {
                                setAction(0);
                            }
                            break dispatch;
                        case 8:
                            if (animFinished()) {
                                setAction(9);
                                break;
                            }
                            if (animator.getFrame() == 2) {
                                doneAction();
                                resetAnimState();
                            }
                            break;
                        case 9:
                            break;
                        case 10:
                            if (animFinished()) {
                                GameCanvas.gameOver();
                            }
                            break dispatch;
                        default:
                            break dispatch;
                    }
                    // Morale 1 adds 1 and morale 2 adds 3 per tick, capped at 100; from 0 at
                    // morale 2 the gauge is full after 34 ticks.
                    if (moraleLevel != 0) {
                        if (moraleLevel == 1) {
                            powerGauge++;
                        } else if (moraleLevel == 2) {
                            powerGauge += 3;
                        }
                    }
                    if (powerGauge > 100) {
                        powerGauge = 100;
                    }
                    // While blinkTimer counts down, the flip alternates every frame.
                    if (--blinkTimer >= 0) {
                        if (GameUtils.frameTick % 2 == 0) {
                            animator.setFlip(1);
                        } else {
                            animator.setFlip(0);
                        }
                    } else {
                        animator.setFlip(0);
                    }
                    if (dashing) {
                        setAnim(getTypeValue(11), 1);
                        // The offset grows every tick, so a dash accelerates. With dashSpeed 4 the
                        // moves are 2, 4, 6 pixels-fixed, a total of 12 after three ticks.
                        dashOffset += dashSpeed / 2;
                        setX(posX + dashOffset);
                        // The dash ends more than 50 pixels ahead of camera base. Recovery then
                        // lasts until the offset equals dashReturnX exactly.
                        if ((posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) - Sprite.cameraBase(1) > 50) {
                            dashing = false;
                            dashRecovering = true;
                        }
                        GameCanvas.cameraActor.grabbedBy = null;
                        GameCanvas.playSound(26);
                    } else {
                        dashOffset = 0;
                    }
                    if (dashRecovering && (posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(posX)) - Sprite.cameraBase(1) == dashReturnX) {
                        dashRecovering = false;
                    }
                    if (isMovingState() && animFinished()) {
                        if (currentFrame() == getTypeValue(4) && animFinished()) {
                            setAnim(getTypeValue(16), 1);
                        }
                        setTimer(0);
                    } else if (currentFrame() == getTypeValue(5)) {
                        setX(posX - dashSpeed);
                    } else if (currentFrame() != getTypeValue(6) && currentFrame() == getTypeValue(3)) {
                        lastAction = -1;
                        if (lastAction != 2 && animator.getFrame() == 2) {
                            lastAction = 2;
                            doneAction();
                            resetAnimState();
                        }
                    }
                    if (waveLevel > 0 && (boss == null || boss != null && !boss.alive)) {
                        if (--pingTimer < 0) {
                            // The spawn grid is 14 columns by 16 rows, which makes 224 cells, and
                            // is cleared on every ping.
                            for (int cell = 0; cell < 224; cell++) {
                                gridOccupied[cell] = 0;
                            }
                            int originX = Sprite.cameraBase(1) + 176 + 12 + 6;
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
                                    int column = GameUtils.randomBetween(0, 13);
                                    int row = GameUtils.randomBetween(0, 15);
                                    int candidate = row * 14 + column;
                                    if (gridOccupied[candidate] == 0) {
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
                                    spawnObjectAt(spawnX, spawnY, 18);
                                } else {
                                    spawnY += 60;
                                    spawnObjectAt(spawnX, spawnY, 42);
                                }
                            }
                            pingTimer = spawnInterval;
                        }
                        if (--lineTimer <= 0) {
                            int lineX = Sprite.cameraBase(1) + 176;
                            GameUtils.randomBetween(-6, 6);
                            spawnEnemyAt(lineX, GameUtils.toPixels(GameCanvas.cameraActor.posY), 39);
                            lineTimer = lineInterval;
                            warningDone = false;
                        }
                        if (!warningDone) {
                            // Pending warnings stay pinned to the right edge plus their
                            // spawnOffset. The cursor is centred on x 176 at the warning's depth.
                            for (int w = 0; w < 10; w++) {
                                if (warnings[w] != null && warnings[w].alive && warnings[w].state == 0) {
                                    warnings[w].setX(GameUtils.toFixed(Sprite.cameraBase(1) + 176 + warnings[w].spawnOffset));
                                    warnings[w].refresh();
                                    Sprite2 sheet = GameCanvas.cursorSprite.sheet();
                                    int width = sheet.frameWidth(sheet.frameAt(GameCanvas.cursorSprite.getSequence(), GameCanvas.cursorSprite.getFrame()));
                                    GameCanvas.cursorSprite.setPosition(176 - width / 2, warnings[w].depth);
                                }
                            }
                            if (GameUtils.frameTick % 2 == 0) {
                                for (int w = 0; w < 10; w++) {
                                    if (warnings[w] != null && warnings[w].alive && warnings[w].state == 0) {
                                        // Toggling removed every other frame makes pending
                                        // warnings blink.
                                        warnings[w].removed = !warnings[w].removed;
                                    }
                                }
                            }
                            // After 20 ticks the warnings are armed (state 1) and made visible
                            // again. The timer is left at 20 for the next line.
                            if (--warningTimer <= 0) {
                                warningTimer = 20;
                                warningDone = true;
                                for (int w = 0; w < 10; w++) {
                                    if (warnings[w] != null && warnings[w].state == 0) {
                                        warnings[w].state = 1;
                                        warnings[w].removed = false;
                                    }
                                }
                            }
                        }
                    } else {
                        warningTimer = 20;
                        warningDone = true;
                    }
                    if (remainingTime <= 0) {
                        waveActive = false;
                        waveLevel = -1;
                    }
                    if (!stalled) {
                        // While a type 18 or 42 unit holds the camera actor, the scroll speed
                        // follows that unit's velX.
                        if (GameCanvas.cameraActor.grabbedBy != null && (GameCanvas.cameraActor.grabbedBy.type == 18 || GameCanvas.cameraActor.grabbedBy.type == 42)) {
                            currentSpeed = GameCanvas.cameraActor.grabbedBy.velX;
                        }
                        setX(posX + currentSpeed);
                        scrollDistance += currentSpeed;
                        if (GameCanvas.isKeyHeld(0)) {
                            velY = -verticalSpeed;
                        } else if (GameCanvas.isKeyHeld(1)) {
                            velY = verticalSpeed;
                        }
                        moveHorizontal(true);
                        if (!isPlayerBusy(GameCanvas.cameraActor.currentFrame())) {
                            if (currentFrame() != getTypeValue(1) && currentFrame() != getTypeValue(2)) {
                                if (currentFrame() == getTypeValue(8) && (animator.getFrame() == 0 || animator.getFrame() == 3)) {
                                    GameCanvas.spawnPlayer(3, 2);
                                }
                            } else if (animator.getFrame() == 1 || animator.getFrame() == 7) {
                                GameCanvas.spawnPlayer(3, 2);
                            }
                        }
                    }
                    for (int index = 0; index < entityCount; index++) {
                        Unit obstacle;
                        if (isLive(entities[entityOrder[index]]) && (obstacle = (Unit) entities[entityOrder[index]]).type == 39
                                && obstacle.params[1] == 999) {
                            if (obstacle.alive) {
                                int[] playerBox;
                                // A bounds array of all zeros counts as no box and never collides.
                                if (((playerBox = GameCanvas.cameraActor.bounds)[0] != 0 || playerBox[1] != 0 || playerBox[2] != 0 || playerBox[3] != 0)
                                        && GameUtils.rectsOverlap(playerBox, obstacle.bounds)) {
                                    switch (obstacle.subType) {
                                        case 6:
                                            if (obstacle.currentFrame() >= 24 && obstacle.currentFrame() <= 27
                                                    || obstacle.currentFrame() >= 31 && obstacle.currentFrame() <= 34) {
                                                GameCanvas.cameraActor.setAnim(getTypeValue(5), 1);
                                                // The player is pushed 32 pixels clear of the
                                                // obstacle, to whichever side of its vertical middle
                                                // they were on.
                                                if ((playerBox[1] + playerBox[3]) / 2 < (obstacle.bounds[1] + obstacle.bounds[3]) / 2) {
                                                    GameCanvas.cameraActor.setY(obstacle.bounds[1] - GameUtils.toFixed(32));
                                                } else {
                                                    GameCanvas.cameraActor.setY(obstacle.bounds[3] + GameUtils.toFixed(32));
                                                }
                                                dealDamage(GameCanvas.cameraActor.maxHp / 10);
                                                GameCanvas.playSound(13);
                                                break;
                                            }
                                            if (obstacle.currentFrame() == 10) {
                                                obstacle.setAnim(13, 1);
                                                GameCanvas.playSound(11);
                                            }
                                            break;
                                        case 17:
                                            if (obstacle.currentFrame() == 17) {
                                                obstacle.setAnim(18, 1);
                                                GameCanvas.playSound(11);
                                                break;
                                            }
                                            if (obstacle.currentFrame() == 30) {
                                                obstacle.setAnim(20, 1);
                                                dealDamage(GameCanvas.cameraActor.maxHp / 10);
                                                GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (currentSpeed << 1));
                                                GameCanvas.spawnPlayer(5, 10);
                                                GameCanvas.cameraActor.setAnim(getTypeValue(11), 1);
                                                GameCanvas.playSound(11);
                                            }
                                            break;
                                        case 19:
                                            if (obstacle.currentFrame() != 17 && obstacle.currentFrame() != 18) {
                                                if (obstacle.currentFrame() == 14) {
                                                    // A subtype 19 obstacle stalls the scroll unless it
                                                    // is met while dashing or in the type-value-4 frame.
                                                    // Meeting it that way sends it off at 3 stepSize.
                                                    if (!dashing && GameCanvas.cameraActor.currentFrame() != getTypeValue(4)) {
                                                        stalled = true;
                                                        break;
                                                    }
                                                    stalled = false;
                                                    obstacle.velX = GameUtils.stepSize * 3;
                                                    obstacle.setAnim(15, 1);
                                                    GameCanvas.spawnPlayer(5, 10);
                                                    GameCanvas.cameraActor.setAnim(getTypeValue(11), 1);
                                                    GameCanvas.playSound(11);
                                                }
                                                break;
                                            }
                                            obstacle.removed = true;
                                            obstacle.alive = false;
                                            obstacle.spawnChild(obstacle.posX, obstacle.posY, 1);
                                            dealDamage(GameCanvas.cameraActor.maxHp / 10);
                                            GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (currentSpeed << 1));
                                            GameCanvas.cameraActor.setAnim(getTypeValue(11), 1);
                                            // continue skips the velocity decay, movement and
                                            // animation tick for this obstacle this tick.
                                            continue;
                                        case 30:
                                            if (obstacle.currentFrame() == 8) {
                                                obstacle.removed = true;
                                                obstacle.alive = false;
                                                obstacle.state = 2;
                                                obstacle.spawnChild(obstacle.posX, obstacle.posY, 1);
                                                GameCanvas.cameraActor.setX(GameCanvas.cameraActor.posX - (currentSpeed << 1));
                                                GameCanvas.cameraActor.setAnim(getTypeValue(11), 1);
                                                continue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                switch (obstacle.subType) {
                                    case 19:
                                        if (obstacle.currentFrame() != 18 && obstacle.currentFrame() == 15) {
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
                                if (obstacle.posX < (Sprite.cameraBase(1) - 88 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Sprite.cameraBase(1) - 88))
                                        && (obstacle.subType == 17 && obstacle.currentFrame() == 30
                                        || obstacle.subType == 30 && obstacle.currentFrame() == 8)) {
                                    obstacle.removed = true;
                                    obstacle.alive = false;
                                    obstacle.state = 2;
                                }
                                obstacle.animator.tick(GameUtils.deltaTime);
                            }
                        }
                    }
                    // Freezing waits out freezeTimer in deltaTime units. Setting hudHidden then
                    // shuts off the input chain above.
                    if (freezePending && (freezeTimer -= GameUtils.deltaTime) <= 0) {
                        freezePending = false;
                        frozen = true;
                        GameCanvas.hudHidden = true;
                        GameCanvas.cameraActor.setAction(0);
                    }
                    // While grabbed, every 10th frame costs 20 damage and plays a sound. Strength
                    // drains by 2 per tick, each press of key 4 adds 18, and speed is held at
                    // knockback.
                    if (grabbed) {
                        if (GameUtils.frameTick % 10 == 0) {
                            GameCanvas.playSound(24);
                            dealDamage(20);
                        }
                        grabStrength -= 2;
                        currentSpeed = knockback;
                        if (GameCanvas.wasKeyPressed(4)) {
                            grabStrength += 18;
                        }
                        boolean released = false;
                        // Release happens at either end. Draining to 0 also clears blinkTimer;
                        // struggling up to 100 does not. From 50 with a press every tick the net
                        // gain is 16, so it takes 4 ticks (114); with no presses it takes 25 ticks
                        // to reach 0.
                        if (grabStrength <= 0) {
                            released = true;
                            blinkTimer = 0;
                        }
                        if (grabStrength >= 100) {
                            released = true;
                        }
                        // grabber is dereferenced here, so grabbed must never be true while
                        // grabber is null.
                        if (released) {
                            grabbed = false;
                            grabber.spawnAt(5, -1);
                            grabber.velX = -knockback;
                            grabber = null;
                            GameCanvas.cameraActor.setAnim(getTypeValue(12), 1);
                        }
                        // A type 42 grabber is pinned to the right edge of this unit's bounds at
                        // their vertical middle.
                        if (grabber != null && grabber.type == 42) {
                            int[] box = getBounds();
                            grabber.setPos(box[2], (box[1] + box[3]) / 2);
                        }
                    }
                    // This unlabelled break leaves the type switch, so the animFinished check
                    // after the block is reached only through break vehicleUpdate.
                    break;
                }
                if (animFinished()) {
                    setAction(0);
                }
                break;
            }
            case 27: {
                switch (state) {
                    case 0:
                        if (health > 0 && (GameCanvas.playerActor.state != 139
                                || !GameUtils.rectsOverlap(GameCanvas.playerActor.getBounds(), bounds))) {
                            break;
                        }
                        setFlag(1);
                        break;
                    case 1:
                        if (animFinished()) {
                            setFlag(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 29:
                if (alive) {
                    countdown -= GameUtils.deltaTime;
                    if (countdown < 0) {
                        alive = false;
                        countdown = 0;
                        int eventKind = params[6];
                        int eventId = params[5];
                        // Event kind 0 shows a message, 1 and 2 start a scene with false and true,
                        // and any other kind does nothing.
                        if (eventKind == 0) {
                            GameCanvas.showMessage(eventId);
                        } else if (eventKind == 1) {
                            GameCanvas.startScene(eventId, false);
                        } else if (eventKind == 2) {
                            GameCanvas.startScene(eventId, true);
                        }
                    }
                    if (params[7] != 0) {
                        // params[2] must be nonzero and params[7] must name an existing entity.
                        // For example, params[2] 5 and countdown 3000 set the linked countdown to
                        // 400.
                        Entity linked = byId(params[7]);
                        linked.countdown = (params[2] * 1000 - countdown) / params[2];
                    }
                }
                break;
            case 30:
                // The subtype 13 background pauses while the player is in state 258 or 260.
                if (subType == 13 && GameCanvas.playerActor.state != 258 && GameCanvas.playerActor.state != 260) {
                    backgroundSprite.tick(GameUtils.deltaTime);
                }
                break;
            case 36: {
                if (alive) {
                    if (dashing && state != 3) {
                        // boss is dereferenced without a check, so this type needs a boss
                        // assigned. A dash hit costs it 100 and knocks it 2 dashSpeed forward, and
                        // downward or upward depending on whether its depth is at most 104.
                        if (GameUtils.rectsOverlap(GameCanvas.cameraActor.getBounds(), boss.getBounds()) && cooldown <= 0) {
                            cooldown = 15;
                            boss.health -= 100;
                            boss.actionPending = true;
                            setPhase(1);
                            activeFlag = false;
                            ready = true;
                            bossSpeedX = advanceSpeed;
                            boss.setX(boss.posX + (dashSpeed << 1));
                            if (boss.depth <= 104) {
                                verticalDir = 1;
                                boss.setY(boss.posY + (dashSpeed << 1));
                                if (subType == 2) {
                                    setAnim(8, 1);
                                } else {
                                    setAnim(2, 1);
                                }
                            } else {
                                verticalDir = 0;
                                boss.setY(boss.posY - (dashSpeed << 1));
                                if (subType == 2) {
                                    setAnim(7, 1);
                                } else {
                                    setAnim(2, 1);
                                }
                            }
                            GameCanvas.playSound(8);
                        }
                    } else if (GameCanvas.cameraActor.currentFrame() == getTypeValue(4) && state != 3
                            && GameUtils.rectsOverlap(GameCanvas.cameraActor.getBounds(), boss.getBounds()) && cooldown <= 0) {
                        cooldown = 15;
                        boss.health -= 60;
                        boss.actionPending = true;
                    }
                    if (subType == 2) {
                        if ((currentFrame() == 8 || currentFrame() == 7) && animFinished()) {
                            setAnim(3, -1);
                        }
                    } else if (currentFrame() == 2 && animFinished()) {
                        setAnim(1, -1);
                    }
                    if (--cooldown > 0) {
                        if (GameUtils.frameTick % 2 == 0) {
                            animator.setFlip(1);
                        } else {
                            animator.setFlip(0);
                        }
                    } else {
                        animator.setFlip(0);
                    }
                    // This reads as (pending hit and dead) or time out. The overlay is created
                    // only when a hit is pending.
                    if (boss.actionPending && boss.health <= 0 || remainingTime <= 0) {
                        if (boss.actionPending) {
                            overlay = new Sprite(GameCanvas.sprites[6], 0, 0);
                            overlay.play(1, -1);
                        }
                        waveActive = false;
                        waveLevel = -1;
                        setPhase(3);
                        boss.actionPending = false;
                    }
                    switch (state) {
                        case 0:
                            if (travel <= 176) {
                                setPhase(1);
                            }
                            break;
                        case 1:
                            // cooldown drops every tick, so after a hit the boss waits 16 ticks
                            // before moving again.
                            if (cooldown < 0) {
                                // The boss retreats beyond 176 and has an even chance to advance
                                // below 116. Its speed is also jittered by up to one stepSize
                                // either way.
                                if (travel > 176) {
                                    bossSpeedX = retreatSpeed;
                                } else if (travel < 116 && GameUtils.randomBetween(0, 100) < 50) {
                                    bossSpeedX = advanceSpeed;
                                }
                                bossSpeedX += GameUtils.randomBetween(-1, 1) * GameUtils.stepSize;
                                moveBoss();
                                if (--attackCountdown < 0) {
                                    setPhase(2);
                                    attackCountdown = attackInterval;
                                    attackTimer = 25;
                                }
                            }
                            break;
                        case 2:
                            if (--attackTimer < 0) {
                                // Alternation swaps modes 1 and 2; mode 0 switches to 2.
                                if (alternateAttacks) {
                                    if (attackMode == 2) {
                                        attackMode = 1;
                                    } else {
                                        attackMode = 2;
                                    }
                                }
                                setPhase(1);
                                activeFlag = false;
                                break;
                            }
                            bossSpeedX = currentSpeed;
                            moveBoss();
                            if (attackMode == 0) {
                                Entity player = GameCanvas.cameraActor;
                                if (activeUnit2 == null) {
                                    (activeUnit2 = (Unit) spawn(new int[]{0, -2, 0, 0, 0})).init();
                                }
                                GameCanvas.playSoundAt(17);
                                // The beam only hits within 40 depth of the player and then costs
                                // 25 per tick.
                                if (Math.abs(player.depth - depth) > 40) {
                                    activeFlag = false;
                                    break;
                                }
                                activeFlag = true;
                                int[] box = player.getBounds();
                                activeUnit2.setPos(box[2], box[3] + box[1] >> 1);
                                activeUnit2.setAnim(25, -1);
                                dealDamage(25);
                                if (player.currentFrame() != getTypeValue(8) && player.currentFrame() != getTypeValue(1)
                                        && player.currentFrame() != getTypeValue(2)) {
                                    break;
                                }
                                player.setAnim(getTypeValue(11) + GameUtils.randomBetween(0, 3), 1);
                                break;
                            }
                            if (attackMode == 1) {
                                Entity player = GameCanvas.cameraActor;
                                if (currentFrame() == 3 && animator.getFrame() == 2) {
                                    // Setting attackTimer to -1 makes the next tick end the
                                    // attack, so a shot is fired only once.
                                    attackTimer = -1;
                                    int travelTime = distanceTo(player.posX, player.posY, true);
                                    int startX = posX + GameUtils.toFixed(-50);
                                    int startY = posY + GameUtils.toFixed(-58);
                                    int targetOffset;
                                    // The shot lands 176, 132 or 88 pixels past camera base for
                                    // morale 0, 1 and 2, or 308 when bossMode is nonzero.
                                    if (bossMode == 0) {
                                        if (moraleLevel == 0) {
                                            targetOffset = 176;
                                        } else if (moraleLevel == 1) {
                                            targetOffset = 132;
                                        } else {
                                            targetOffset = 88;
                                        }
                                    } else {
                                        targetOffset = 308;
                                    }
                                    fireAt(startX, startY, GameUtils.toFixed(Sprite.cameraBase(1) + targetOffset), player.posY, travelTime);
                                }
                                break;
                            }
                            updateMode();
                            break;
                        case 3:
                            if (overlay != null && overlay.getFrame() == 2) {
                                GameCanvas.playSound(16);
                            }
                            // The exit phase ends with removal once travel reaches 276; horizontal
                            // movement stops past that.
                            if (travel >= 276) {
                                alive = false;
                                removed = true;
                                overlay = null;
                            }
                            break;
                        default:
                            break;
                    }
                    if (travel <= 276) {
                        setX(posX + bossSpeedX);
                    }
                    if (verticalDir == 0) {
                        velY = -bossSpeedY;
                    } else if (verticalDir == 1) {
                        velY = bossSpeedY;
                    } else {
                        velY = 0;
                    }
                    if (bossMode == 0) {
                        moveHorizontal(true);
                        break;
                    }
                    // With bossMode nonzero, the boss falls back to phase 0 whenever it drifts
                    // past 176, except while exiting.
                    if (state != 3 && travel > 176) {
                        setPhase(0);
                    }
                    moveHorizontal(false);
                }
                break;
            }
            case 40:
                updateTrap();
                break;
            case 42:
                if (GameCanvas.isSpecialMode()) {
                    updateTarget();
                    break;
                }
                updateTarget2();
                break;
            case 43:
                updateSpike();
                break;
            default:
                break;
        }
        // This runs after every type except the returns of case 12.
        if (invincibleTicks > 0) {
            invincibleTicks--;
        }
    }
}
