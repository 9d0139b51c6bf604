final class Unit extends Entity {
    static boolean  gameOver    = false;
    public static Sprite sp;
    private int velX;
    private int velY;

    private int lastDirection;
    int         maxHp;
    private Unit grabbedBy;
    private boolean active          = true;
    boolean         actionPending;
    private static boolean   hasSkill;
    private int             lastAction = -1;
    private static byte[]   tileBitmap;
    private static int[][]  unitData;
    static Unit     cam3d;
    static boolean       setsEnabled;
    static  int[][][]       frames;
    private boolean hasTarget = false;
    public int[]    playerWeapon;
    Unit            attackTarget;
    static Unit              cam3d2;
    private static boolean          alertEnabled;
    private static Sprite           matroneWalkLeftSprite;
    private static Sprite           matroneWalkRightSprite;
    private static Sprite           matroneWalkUpSprite;
    static int               savedAlertTimer;
    private static int       selectedIndex;
    private static int[]     matroneWalkUpFrames;
    private static int[]     matroneWalkDownFrames;
    private static int[]     matroneWalkLeftFrames;

    private int[] weapon = null;
    private int[] destination = null;
    private short[] attackSeq = new short[4];
    private int attackIndex = 0;
    private boolean hasTarget2 = false;
    private int actionTimer = 0;
    private int actionChance = 0;
    private static int chaseTimer;
    private boolean blocked2 = false;
    public Unit target3 = null;
    private Unit attackTarget2 = null;
    private Unit escapeUnit = null;
    private Unit carrier = null;
    private int chaseTimer2 = 0;
    private int moveTimer;
    private int[] buffer = null;
    private int[] bounds = null;
    private static Unit  goalUnit;
    private int lastDirection2 = -1;
    public int[] waypoints = null;
    private static boolean  acted;
    private boolean attacking = false;
    private static Unit  closestAlly;
    private static int[]      alertPosition;
    private static int       alertTimer;
    private static int[][]      animationTable;
    private static int        animationCount;
    private static int[]      animationMap;
    private static int        moraleMin;
    private static int        moraleMid;
    private static int        moraleMax;
    private static int        moraleLowLimit;
    private static int        moraleHighLimit;
    public static int          MAX_SPEED;
    private static int        resetDelayDefault;
    private static int        resetDurationDefault;
    static int               moraleStage;
    private static int        morale;
    static int               moraleBarCachedValue;
    static int               aiBarX;
    private static int        damageCooldown;
    private static int        resetDelay;
    private static int        resetDuration;
    private static int        resetSteps;
    private static boolean           stageFlag;
    static int               stageCounter;
    static int               stageTimer;
    static boolean             resetPending;
    private static boolean           isStageTheatre1;
    private static boolean         sceneFlag;
    static int        gameTick;
    private static boolean             eventFlag;
    static int           moraleTrend;
    private static int      countdownTime;
    static boolean      countdownActive;
    private static boolean      messageVisible;
    private static int      messageDuration;
    private static int      messageTimer;
    private static boolean      sequenceActive;

    private void attackUnit(Unit target, int infoDamage) {
        int[] selfStats;
        // The player type reads playerWeapon; every other type reads its own weapon. With no
        // weapon set, the method returns before onAttack is raised.
        if ((selfStats = super.type == 5 ? this.playerWeapon : this.weapon) == null) {
            return;
        }
        int team;
        // selfStats[0] selects the unitData row. Column 2 gives the damage and column 8 the hit
        // chance in percent, which is compared against a 0–100 roll further down.
        int armorPierce = team = selfStats[0];
        int damage = unitData[armorPierce][2];
        int info = unitData[team][8];
        switch (infoDamage) {
            case 0:
                // infoDamage 0 doubles the damage, e.g. 15 becomes 30.
                damage = damage * 200 / 100;
                break;
            default:
                break;
        }
        Unit.onAttack(this);
        // Kinds 0, 5 and 6 still raise onAttack, but they trace nothing and deal no damage.
        switch (armorPierce) {
            case 0:
            case 5:
            case 6:
                return;
            default:
                int n4 = info;
                int n5 = damage;
                Unit unit = this;
                // The trace runs from the attacker to the target, with the target's raw y offset
                // by -5. When traceLine returns false, the pixel point in hitPoint is converted
                // back to fixed for the impact effect.
                if (!GameCanvas.traceLine(
                        (unit.posX < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(unit.posX)),
                        (unit.posY < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(unit.posY)),
                        (target.posX < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(target.posX)),
                        (target.posY - 5 < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(target.posY - 5)), Entity.hitPoint)) {
                    Entity.hitPoint[0] = (Entity.hitPoint[0] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[0]));
                    Entity.hitPoint[1] = (Entity.hitPoint[1] < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(Entity.hitPoint[1]));
                    Entity.spawnEffect(unit, target, Entity.hitPoint[0], Entity.hitPoint[1], 3);
                } else {
                    Unit victim = target;
                    // A shot at a same-side player who has a carrier lands on the carrier instead,
                    // and event (1, 1) is raised.
                    if (target != null && target.type == 5 && unit.isSameSide(target) && target.carrier != null) {
                        victim = target.carrier;
                        GameCanvas.notifyEvent(1, 1);
                    }
                    // The hit chance is scaled in three steps. It is halved against a moving
                    // victim, then multiplied by the victim's speed limit as a percent, then
                    // raised by 20% while this unit has an escapeUnit. Example: 80 becomes 40,
                    // then 20 at a limit of 50, then 24.
                    if (victim != null && (victim.velX != 0 || victim.velY != 0)) {
                        n4 = n4 * 50 / 100;
                    }
                    if (victim != null) {
                        n4 = n4 * victim.getSpeedLimit() / 100;
                    }
                    if (unit.escapeUnit != null) {
                        n4 = n4 * 120 / 100;
                    }
                    // A roll at or above the chance is a miss, which only spawns effect 5.
                    if (GameUtils.getRandomValue(0, 100) >= n4) {
                        Entity.spawnEffect(unit, victim, victim.posX, victim.posY, 5);
                    } else {
                        // A type 6 attacker deals one fifth of its damage to a type 23 camera
                        // actor.
                        if (victim.type == 23 && victim == GameCanvas.cameraActor && unit.type == 6) {
                            n5 /= 5;
                        }
                        victim.receiveHit(unit, n5, 1);
                        if (victim.type == 5) {
                            Entity.spawnEffect(unit, victim, victim.posX, victim.posY, 2);
                        } else {
                            Entity.spawnEffect(unit, victim, victim.posX, victim.posY, -1);
                        }
                    }
                }
                // The type 6 sound plays on every traced attack, whether it hits, misses or is
                // blocked.
                switch (super.type) {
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
    private int findDetourDirection(int[] array, boolean trueToRight, int n) {
        // The box corners come in fixed point and become tile indices at 12 pixels per tile.
        // fromFixed only sees the magnitude and the sign is put back afterwards, so negative
        // coordinates map the same way as positive ones.
        int x  = (array[0] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(array[0])) / 12;
        int y  = (array[1] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(array[1])) / 12;
        int x2 = (array[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(array[2])) / 12;
        int y2 = (array[3] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(array[3])) / 12;
        int orix  = x;
        int oriy  = y;
        int orix2 = x2;
        int oriy2 = y2;
        // 268435455 means no walkable tile was found. When n is 0, all four probes keep this
        // value, and the tie branch below then returns 0.
        int itemFacing = 268435455;
        int n2 = 268435455;
        int n3 = 268435455;
        int n4 = 268435455;
        int result;
        // In the horizontal case the probe uses the row just above the box when n is negative, or
        // just below it when n is positive. It counts steps leftward from the left edge and
        // rightward from the right edge.
        if (trueToRight) {
            if (n < 0) {
                --oriy;
                itemFacing = stepsToWalkable(orix, oriy, -1, 0);
                n2 = stepsToWalkable(orix2, oriy, 1, 0);
            } else if (n > 0) {
                ++oriy2;
                itemFacing = stepsToWalkable(orix, oriy2, -1, 0);
                n2 = stepsToWalkable(orix2, oriy2, 1, 0);
            }
            // The side with fewer steps wins. A tie is settled at random, unless both sides are
            // the sentinel or both are 0; then the result is 0.
            if (itemFacing >= n2) {
                if (itemFacing > n2) {
                    result = 1;
                } else if (itemFacing == 268435455 || itemFacing == 0) {
                    result = 0;
                } else if (GameUtils.getRandomValue(0, 100) < 50) {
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
            if ((result < 0 && (!isWalkable(x - 1, y) || !isWalkable(x - 1, y2) || GameCanvas.getWorldCollision(x, y) != GameCanvas.getWorldCollision(x - 1, y) || GameCanvas.getWorldCollision(x, y2) != GameCanvas.getWorldCollision(x - 1, y2))) || (result > 0 && (!isWalkable(x2 + 1, y) || !isWalkable(x2 + 1, y2) || GameCanvas.getWorldCollision(x2, y) != GameCanvas.getWorldCollision(x2 + 1, y) || GameCanvas.getWorldCollision(x2, y2) != GameCanvas.getWorldCollision(x2 + 1, y2)))) {
                result = 0;
            }
        } else {
            // The vertical case mirrors the horizontal one. It probes the column left of the box
            // (n < 0) or right of it (n > 0) and counts steps up and down.
            if (n < 0) {
                --orix;
                n3 = stepsToWalkable(orix, oriy, 0, -1);
                n4 = stepsToWalkable(orix, oriy2, 0, 1);
            } else if (n > 0) {
                ++orix2;
                n3 = stepsToWalkable(orix2, oriy, 0, -1);
                n4 = stepsToWalkable(orix2, oriy2, 0, 1);
            }
            if (n3 >= n4) {
                if (n3 > n4) {
                    result = 1;
                } else if (n3 == 268435455 || n3 == 0) {
                    result = 0;
                } else if (GameUtils.getRandomValue(0, 100) < 50) {
                    result = 1;
                } else {
                    result = -1;
                }
            } else {
                result = -1;
            }
            if ((result < 0 && (!isWalkable(x, y - 1) || !isWalkable(x2, y - 1) || GameCanvas.getWorldCollision(x, y) != GameCanvas.getWorldCollision(x, y - 1) || GameCanvas.getWorldCollision(x2, y) != GameCanvas.getWorldCollision(x2, y - 1))) || (result > 0 && (!isWalkable(x, y2 + 1) || !isWalkable(x2, y2 + 1) || GameCanvas.getWorldCollision(x, y2) != GameCanvas.getWorldCollision(x, y2 + 1) || GameCanvas.getWorldCollision(x2, y2) != GameCanvas.getWorldCollision(x2, y2 + 1)))) {
                result = 0;
            }
        }
        return result;
    }

    // Counts the steps to the next walkable tile; 268435455 when none lies within 5 steps or inside the map.
    private static int stepsToWalkable(int n, int n2, int n3, int n4) {
        int i = 0;
        int j = n;
        int k = n2;
        // The start tile counts as step 0. The loop can reach 6, and the check below turns that
        // into the sentinel, so real results run from 0 to 5. The bounds are the column and row
        // counts of Sprite map 2.
        while (!isWalkable(j, k) && j >= 0 && j < Sprite.columnsOf(2) && k >= 0
                && k < Sprite.rowsOf(2) && i <= 5) {
            ++i;
            j += n3;
            k += n4;
        }
        if (j < 0 || j >= Sprite.columnsOf(2) || k < 0 || k >= Sprite.rowsOf(2) || i > 5) {
            return 268435455;
        }
        return i;
    }

    private boolean isActive() {
        // A selectedIndex of -1 means no unit is selected.
        if (GameCanvas.isKeyHeld(4) && selectedIndex > -1 && Entity.entitySlots[selectedIndex] == this) {
            return true;
        }
        return false;
    }

    private void applyMove(int bY) {
        int[] array3  = {super.posX, super.posY};
        int[] array4 = {goalUnit.posX, goalUnit.posY};
        // A type 40 goal keeps the current heading, because the target point becomes position plus
        // velocity. Only the speed is reset, to bY.
        if (goalUnit.type == 40) {
            array4[0] = super.posX + this.velX;
            array4[1] = super.posY + this.velY;
        }
        int[] arr5;
        GameCanvas.normalizeVector(arr5 = GameCanvas.differenceVector(array3, array4));
        GameCanvas.scaleVector(bY, arr5);
        this.velX = arr5[0];
        this.velY = arr5[1];
    }

    private void applyVel() {
        // When both components are below 4, or attributes[20] is 1 or more, stopMoving is called
        // before the step below.
        if ((Math.abs(this.velX) < 4 && Math.abs(this.velY) < 4) || attributes[20] >= 1) {
            this.stopMoving();
        }
        // The step is taken only when the destination tile is walkable. A blocked step is dropped
        // whole, with no sliding along the wall.
        if (isWalkable(
                (super.posX + this.velX < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posX + this.velX)) / 12,
                (super.posY + this.velY < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posY + this.velY)) / 12)) {
            setPosX(super.posX + this.velX);
            setPosY(super.posY + this.velY);
        }
        // Velocity halves on each call, truncating toward zero: 40, 20, 10, 5, 2. At that point
        // the next call sees both components below 4.
        this.velX /= 2;
        this.velY /= 2;
    }

    public static void selectAnimationSet(int nColumns) {
        // Only columns 0 and 1 exist; any other value leaves the current mapping untouched.
        if (nColumns < 0 || nColumns > 1) {
            return;
        }
        for (int i = 0; i < animationCount; ++i) {
            animationMap[i] = animationTable[i][nColumns];
        }
    }

    public static int mappedAnimation(int x) {
        // A slot out of range maps to -1.
        if (x < 0 || x > animationCount - 1) {
            return -1;
        }
        return animationMap[x];
    }

    public static boolean isMappedAnimation(int n) {
        // This checks only column 1, whichever set selectAnimationSet last chose.
        for (int i = 0; i < animationCount; ++i) {
            if (n == animationTable[i][1]) {
                return true;
            }
        }
        return false;
    }

    public static void startCountdown() {
        if (countdownActive) {
            return;
        }
        if (GameCanvas.difficulty != 0) {
            int diff = GameCanvas.difficulty;
        }
        // The time is kept in milliseconds, so 70000 shows as "01:10.000".
        countdownTime = 70000;
        countdownActive = true;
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
        if (countdownActive) {
            int n  = countdownTime % 1000;
            int n2 = countdownTime / 1000 % 60;
            int n3 = countdownTime / 1000 / 60;
            String walkGlyph = padNumber(n3, 2) + ":" + padNumber(n2, 2) + "." + padNumber(n, 3);
            boolean blinkVisible = true;
            // In the last 11 seconds (below 11000 ms) the timer blinks, showing on 6 of every 10
            // frame ticks.
            if (n3 == 0 && n2 <= 10) {
                blinkVisible = (GameUtils.frameTick % 10 > 3);
            }
            if (blinkVisible) {
                GameCanvas.drawLabel(0, 0, walkGlyph, 106, 2, 20);
            }
        }
    }

    public static void drawMessage() {
        // The message is suppressed while a countdown shows, and messageTimer does not advance
        // during that time.
        if (countdownActive || !messageVisible) {
            return;
        }
        // The timer is post-decremented, so the message hides on the call that finds the timer
        // already below 0. That is after messageDuration + 2 calls, and that last call still draws
        // the frame. The timer is then reloaded for the next message.
        if (messageTimer-- < 0) {
            messageVisible = false;
            messageTimer = messageDuration;
            GameCanvas.showHud();
        }
        GameCanvas.drawFrame(GameUtils.canvasGraphics, 0, 91, 176, 26, 0, -1811939328);
        GameCanvas.currentText = GameCanvas.getText(121);
        GameCanvas.drawLabel(0, 0, GameCanvas.currentText, 88, 104, 3);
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
        if (damageCooldown <= 0) {
            damageCooldown = 6;
            int n3 = GameCanvas.computeDamage(hitDamage, true);
            GameCanvas.cameraActor.health -= n3;
            GameCanvas.cameraActor.actionPending = true;
            Transition.triggerShake();
        }
    }

    private boolean isInSpecialAnimation() {
        // Every id between the mapped ids of slots 11 and 13 counts as special. This relies on
        // slot 11 mapping to an id no greater than slot 13's in the active set.
        if ((this.currentAnim() >= mappedAnimation(11) && this.currentAnim() <= mappedAnimation(13))
                || this.currentAnim() == mappedAnimation(4)
                || this.currentAnim() == mappedAnimation(5) || this.currentAnim() == mappedAnimation(3)
                || this.currentAnim() == mappedAnimation(15)
                || this.currentAnim() == mappedAnimation(17) || this.currentAnim() == mappedAnimation(18)
                || this.currentAnim() == mappedAnimation(16) || this.currentAnim() == mappedAnimation(6)) {
            return true;
        }
        return false;
    }

    private void updateMoraleAnimation(int n) {
        // Slot 14 locks the current animation. Special animations are overridden only on a
        // controllable unit.
        if (this.currentAnim() == mappedAnimation(14)) {
            return;
        }
        if (this.isInSpecialAnimation() && !this.isControllable()) {
            return;
        }
        // Rising morale shows slot 2 up to the midpoint and slot 8 above it. Falling morale shows
        // slot 2 down to the midpoint and slot 1 below it. With no change, the animation follows
        // moraleStage.
        if (n > 0) {
            if (morale <= moraleMid) {
                this.setAnimation(mappedAnimation(2), -1);
            } else {
                this.setAnimation(mappedAnimation(8), -1);
            }
        } else {
            if (n < 0) {
                if (morale >= moraleMid) {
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
            if (Entity.isUnit(Entity.entitySlots[Entity.slotIndices[i]])) {
                Unit unit;
                if ((unit = (Unit) Entity.entitySlots[Entity.slotIndices[i]]).type == 6 && unit.facing != 7) {
                    unit.setState3(16);
                    if (GameUtils.getRandomValue(0, 100) > 50) {
                        unit.setAnimation(158, -1);
                    } else {
                        unit.setAnimation(159, -1);
                    }
                } else if (unit.type == 18 && unit.facing != 7) {
                    // Types 18 and 42 get velY equal to moraleMin, negated when the unit lies left
                    // of this one.
                    int nDirection = moraleMin;
                    if (unit.x < super.x) {
                        nDirection = -nDirection;
                    }
                    unit.velY = nDirection;
                } else if (unit.type == 42 && unit.facing != 5) {
                    int nDirection87 = moraleMin;
                    if (unit.x < super.x) {
                        nDirection87 = -nDirection87;
                    }
                    unit.velY = nDirection87;
                    int n3 = -1;
                    int n4 = 5;
                    final Unit obj = unit;
                    obj.moveBy(n4, n3, false);
                } else if (unit.type == 16) {
                    unit.hitFlag = true;
                }
            } else {
                final Entity ne;
                if ((ne = Entity.entitySlots[Entity.slotIndices[i]]) != null && ne.type == -8) {
                    ne.setAnimation(5, 1);
                }
            }
        }
    }

    private void healFromItem(int n) {
        if (n == 18) {
            this.setAnimation(mappedAnimation(15), 1);
            // Heal amounts are fractions of the camera actor's max HP but are capped at this
            // unit's own maxHp. With 200, item 6 gives 20 and the others give 10.
            this.health += GameCanvas.cameraActor.maxHp / 20;
        } else if (n == 6) {
            this.setAnimation(mappedAnimation(17), 1);
            this.health += GameCanvas.cameraActor.maxHp / 10;
        } else {
            this.setAnimation(mappedAnimation(18), 1);
            this.health += GameCanvas.cameraActor.maxHp / 20;
        }
        if (this.health > this.maxHp) {
            this.health = this.maxHp;
        }
    }

    private void changeMorale(int n) {
        if (this.currentAnim() == mappedAnimation(5)) {
            return;
        }
        // Morale is clamped to [moraleMin, moraleMax]. The whole change is ignored while the slot
        // 5 animation plays.
        morale += n;
        if (morale <= moraleMin) {
            morale = moraleMin;
        } else if (morale >= moraleMax) {
            morale = moraleMax;
        }
        // Stage 2 covers morale up to moraleLowLimit, stage 1 up to moraleHighLimit, and stage 0
        // anything above.
        if (morale >= moraleMin && morale <= moraleLowLimit) {
            moraleStage = 2;
        } else if (morale > moraleLowLimit && morale <= moraleHighLimit) {
            moraleStage = 1;
        } else {
            moraleStage = 0;
        }
        this.updateMoraleAnimation(n);
        // The trend moves by 2 per call whatever the size of n, with 0 counting as a rise. It is
        // capped at ±20, so ten calls in one direction saturate it.
        moraleTrend += ((n < 0) ? -2 : 2);
        if (moraleTrend <= -20) {
            moraleTrend = -20;
        } else if (moraleTrend >= 20) {
            moraleTrend = 20;
        }
    }

    private static void startTransitionEffect() {
        // The effect starts only when Transition is ready, so repeated calls during a running
        // effect do nothing.
        if (Transition.isReady()) {
            GameCanvas.playSound(30);
            Transition.begin(0, 100, 1, 4);
            GameCanvas.vibrate(5, 10);
        }
    }

    final void setCommand(int facing) {
        // The previous facing is saved first. The new facing is stored at the end for every type,
        // even when no animation changes.
        this.lastDirection = super.facing;
        if (super.type == 23) {
            // When attributes[2] is 1, mapped animation slots are used. Otherwise raw ids are
            // used, and only commands 1, 2 and 11 animate.
            if (attributes[2] == 1) {
                switch (facing) {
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
                        resetPending = true;
                        resetDelay = resetDelayDefault;
                        resetDuration = resetDurationDefault;
                        resetSteps = 20;
                        GameCanvas.cameraActor.grabbedBy = null;
                        // Morale is reset to the anchor of the current stage: max for stage 0, mid
                        // for stage 1, min for stage 2. moraleStage itself is not recomputed here.
                        switch (moraleStage) {
                            case 0: {
                                this.setAnimation(mappedAnimation(8), -1);
                                morale = moraleMax;
                                break;
                            }
                            case 1: {
                                this.setAnimation(mappedAnimation(2), -1);
                                morale = moraleMid;
                                break;
                            }
                            case 2: {
                                this.setAnimation(mappedAnimation(1), -1);
                                morale = moraleMin;
                                break;
                            }
                        }
                        break;
                    }
                    case 10: {
                        GameCanvas.hudHidden = true;
                        sequenceActive = false;
                        GameCanvas.stopSoundIfOn(0);
                        GameCanvas.playSoundOptional(1, false);
                        this.setAnimation(mappedAnimation(14), 1);
                        break;
                    }
                }
            } else {
                switch (facing) {
                    case 1: {
                        if (GameUtils.getRandomValue(0, 100) < 30) {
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
        this.facing = facing;
    }

    private void spawnDrop(int facingShr, int velocity, int speed) {
        // A negative velocity or facing, or a speed of 0 or less, spawns nothing.
        if (velocity < 0 || facingShr < 0 || speed <= 0) {
            return;
        }
        Unit obj;
        (obj = (Unit) Entity.create(new int[]{12, 0,
                (super.posX < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posX)),
                (super.posY < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posY)),
                7, 0, facingShr, 1, 1, speed, velocity, 0}))
                .activate();
    }

    private void enterState(int facing) {
        this.facing = facing;
        switch (facing) {
            case 0:
                return;
            case 1: {
                this.animIndex = -1;
                this.setAnimation(attributes[2], 1);
                break;
            }
            case 2: {
                this.setAnimation(attributes[2] + 1, -1);
                // This marks the unit's tile in saveData at index tileRow * columns + tileCol. For
                // example, pixel (30, 50) on a 20-column map is tile (2, 4), which gives index 82.
                GameCanvas.setCollisionBit(GameCanvas.saveData,
                        ((super.posY < 0) ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posY)) / 12
                                * Sprite.columnsOf(2)
                                + ((super.posX < 0) ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posX)) / 12, 1);
                final Unit obj = this;
                // attributes[4] is the drop threshold against a 1–100 roll.
                if (GameCanvas.randomBetween(1, 100) < obj.attributes[4]) {
                    obj.spawnDrop(37, 99, 100);
                }
                sleeping = false;
                break;
            }
        }
    }

    private void thinkDefault() {
        // The priority order is: frozen goes to state 16; then follow goes to state 14 unless an
        // escapeUnit's chaseTimer2 is still running; then attack goes to state 2. A target that
        // triggers none of these falls through to the alert and random checks.
        if (this.findAttackTarget()) {
            this.target3 = this.attackTarget2;
            boolean handled = false;
            if (this.isFrozen()) {
                this.setState3(16);
                handled = true;
            } else if (this.canFollow() && (this.escapeUnit == null || (this.escapeUnit != null && this.chaseTimer2 <= 0))) {
                this.setState3(14);
                handled = true;
            } else if (this.shouldAttack(this.target3)) {
                this.setState3(2);
                handled = true;
            }
            if (handled) {
                return;
            }
        }
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        int chance = this.actionChance;
        // An actionChance of 0 means 100.
        if (chance == 0) {
            chance = 100;
        }
        if (GameCanvas.hasRoom(this.actionTimer, chance)) {
            this.setState3(11);
        }
    }

    private void patrol() {
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        this.setAlert(2);
        this.followPath();
    }

    private void retreat() {
        if (GameCanvas.isSpecialMode()) {
            // In special mode the unit simply runs horizontally away from the camera actor at
            // three times attributes[9]. Bit 0 of flags is cleared for direction 2 and set for
            // direction 6.
            this.moveDir = ((GameCanvas.cameraActor.posX < super.posX) ? 2 : 6);
            this.setSpeed(attributes[9] * 3);
            this.moveWithCollision(false);
            if (this.moveDir == 2) {
                final Entity obj = this;
                obj.flags &= 0xFFFFFFFE;
            } else {
                final Entity obj2 = this;
                obj2.flags |= 0x1;
            }
            return;
        }
        if (this.canFollow()) {
            this.lastDirection2 = -1;
            this.moveTo2Escape(this.carrier, false);
            this.setState3(15);
        } else {
            this.setState3(10);
            this.actionChance = 100;
        }
        this.placeAt(51, -1);
    }

    private boolean isThreatened() {
        // The unit recorded as closestAlly ignores its own alert. Other units react only while
        // alertTimer runs and only within 45056 fixed units of alertPosition.
        if ((Unit.closestAlly == null || Unit.closestAlly != this) && Unit.alertPosition != null) {
            int distance = GameCanvas.lengthOf(GameCanvas.differenceVector(Unit.alertPosition,
                    new int[]{super.posX, super.posY}));
            if (Unit.alertTimer > 0 && distance < 45056) {
                return true;
            }
        }
        return false;
    }

    private boolean tryPursue() {
        if (this.hasFlag(2)) {
            if (isEngaged(this.target3)) {
                return false;
            }
            if (super.facing == 12 || super.facing == 13) {
                // A unit already in state 12 or 13 keeps its current route when its buffered goal
                // (buffer[5], buffer[6]) lies within range of the alert.
                int[] vec = GameCanvas.vectorOf(this.buffer[5], this.buffer[6]);
                int n;
                if ((n = GameCanvas.lengthOf(GameCanvas.differenceVector(Unit.alertPosition, vec))) < 45056) {
                    return false;
                }
            }
            if (super.facing == 6) {
                this.setState3(22);
                return true;
            }
            this.stopMoving();
            // waypoints shares the alertPosition array rather than holding a copy, so later writes
            // to that array also move this goal.
            this.waypoints = Unit.alertPosition;
            this.setState3(12);
            if (!this.blocked2) {
                this.setAlert(1);
            }
        } else if (this.hasFlag(16)) {
            this.setState3(2);
        } else {
            if ((super.facing == 10 || super.facing == 4 || super.facing == 12 || super.facing == 13)
                    && isEngaged(this.target3)) {
                return false;
            }
            this.stopMoving();
            this.moveDir = (byte) GameCanvas.directionOf(Unit.alertPosition,
                    new int[]{super.posX, super.posY});
            this.setState3(22);
            // actionChance starts random. It is forced to 100 when the alert came from the player
            // type, or from a state unit with a follow target, in which case the unit also faces
            // that target. chaseTimer is static and shared by all units.
            this.actionChance = 2 * gameLogic.getNextRandom();
            if (Unit.closestAlly != null && Unit.closestAlly.type == 5) {
                this.actionChance = 100;
            } else if (Unit.closestAlly != null && isState(Unit.closestAlly.type) && Unit.closestAlly.followTarget != null) {
                this.moveDir = (byte) GameCanvas.directionBetween(Unit.closestAlly.followTarget.posX,
                        Unit.closestAlly.followTarget.posY, super.posX, super.posY);
                this.actionChance = 100;
            }
            if (!this.blocked2) {
                this.setAlert(1);
            }
            Unit.chaseTimer = 100;
        }
        return true;
    }

    private void idleBehavior() {
        this.stopMoving();
        if (this.findAttackTarget()) {
            this.target3 = this.attackTarget2;
            if (this.canFollow()) {
                this.setState3(14);
                return;
            }
            final Unit target = this.target3;
            final Unit obj = this;
            if (obj.shouldAttack(target)) {
                this.setState3(2);
                return;
            }
        }
        if (this.isThreatened() && this.tryPursue()) {
            return;
        }
        if (GameCanvas.hasRoom(this.moveTimer, 100) && this.hasFacing(1)) {
            // A negative attackSeq entry keeps the unit idle instead of walking to a waypoint.
            if (this.attackSeq[this.attackIndex] < 0) {
                return;
            }
            this.waypoints = this.waypointAt(this.attackSeq[this.attackIndex]);
            this.setState3(13);
        } else {
            // Every 30 ticks of the action timer, the unit picks one of 8 directions at random.
            if (GameCanvas.remainingSpace(this.actionTimer) % 30 == 0) {
                this.stopMoving();
                this.moveDir = GameCanvas.randomBetween(0, 7);
                int n = -1;
                int n2 = 0;
                final Unit obj2 = this;
                obj2.moveBy(n2, n, false);
            } else if (GameCanvas.hasRoom(this.moveTimer, 90)) {
                this.setAlert(1);
            }
        }
    }

    private void moveToPoint() {
        // Once following is no longer valid, a frozen unit goes to state 16 and an attacking one
        // to state 2. Otherwise the unit keeps moving.
        if (!this.isFollowValid()) {
            if (this.isFrozen()) {
                this.setState3(16);
                return;
            }
            final Unit target = this.target3;
            final Unit obj = this;
            if (obj.shouldAttack(target)) {
                this.setState3(2);
                return;
            }
        }
        final int[] point = GameCanvas.createVector();
        // Until the clipped segment reaches its end (result 1), the unit steers toward the clipped
        // point. A null bounds with lastDirection2 at 0 also counts as arrival: the unit snaps to
        // the destination, stops and enters state 14.
        if (clipSegment(this.bounds, 768, this.buffer, point) != 1
                && (this.bounds != null || this.lastDirection2 != 0)) {
            this.moveDir = (byte) GameCanvas.directionTo(GameCanvas.differenceVector(point,
                    new int[]{super.posX, super.posY}));
            this.placeAt(51, -1);
            this.moveAlong(point[0], point[1]);
        } else {
            this.moveAlong(this.destination[0], this.destination[1]);
            this.stopMoving();
            this.setState3(14);
        }
    }
}
