/**
 * An actor whose behavior is selected by its params slots. Positions are fixed point, and they are
 * turned into 12-pixel tile cells with a sign-and-magnitude conversion, so -30 px maps to cell -2
 * just as 30 px maps to cell 2.
 */
final class Actor extends Entity {
    private static boolean paused;

    public static Sprite spriteSheet;

    int maxHp;

    private boolean active = true;

    boolean actionPending;

    private int actionCode;

    private static boolean active2;

    private static byte[] moveCosts;

    private static int[][] routeTable;

    public static boolean hidden;

    static boolean initialized;

    public static boolean autoMove;

    static int[][][] frames;

    static boolean[] groupFlags;

    private boolean hasTarget = false;

    public int[] anchor;

    private static int[][] pathCache;

    private static Sprite handSprite;

    static int offsetX;

    static int offsetY;

    static boolean blocked;

    private static int[] scoreTable;

    private boolean announce;

    public int animFrame;

    private boolean inSubBlock = false;

    private boolean hasTarget2 = false;

    private static boolean gameOver;

    private boolean blocked2 = false;

    public Actor target2 = null;

    private int[] buffer = null;

    private int[] bounds = null;

    private static boolean alertFlag;

    private int[] offsetVector = null;

    static byte[] soundData;

    private static int displayStep;

    private static int gaugeRise;

    private static int gaugeMax;

    private static int displayTarget;

    private static int displayValue;

    private static int dragY;

    static int frameCounter;

    static String label;

    private static boolean flagD;

    private static Actor[] bombPool;

    public static Actor boss;

    public static int mode;

    // Steps along the stored heading; when the way is blocked, turns to the free axis.
    private boolean tryAutoMove() {
        boolean moved = false;

        int startX = super.posX;
        int startY = super.posY;

        // In state 16 the actor steers toward the offsetX/offsetY point. Otherwise it steers
        // toward target2, which must then be non-null.
        if (super.state == 16) {
            aimAt(offsetX, offsetY, 1);
        } else {
            aimAt(((Entity) target2).posX, ((Entity) target2).posY, 0);
        }

        int headingX = params[17];
        int headingY = params[18];

        int heading = Util.direction(params[17], params[18]);

        int speed = params[16];

        if (isFast()) {
            speed <<= 1;
        }

        int stepX = Game.dirX(speed, heading);
        int stepY = Game.dirY(speed, heading);

        // This is a 4-pixel look-ahead. A probe is run at the stepped position and at the current
        // one, pushed this far along the minor axis, so a turn is taken only when the side cell is
        // actually open.
        int margin = 1 * Util.toFixed(Math.abs(4));

        int nextX;

        int nextY;

        int signY;

        int unitY;

        // When the heading is mostly horizontal, a turn onto the vertical axis is tried first,
        // then the horizontal axis. If neither is open, the sign of headingY is used, or a random
        // vertical direction if headingY is 0.
        if (Math.abs(headingX) > Math.abs(headingY)) {
            if (headingY != 0
                && (canReach((startX + stepX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + stepX)) / 12,
                    (startY + stepY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + stepY + (headingY > 0 ? margin : -margin)))
                        / 12)
                    || canReach((startX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX)) / 12,
                        (startY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + (headingY > 0 ? margin : -margin))) / 12))) {
                nextX = 1 * Util.toFixed(Math.abs(0));

                nextY = ((headingY < 0 ? -1 : 1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(headingY < 0 ? -1 : 1));
            } else if (headingX != 0
                && (canReach((startX + stepX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1)
                    * Util.fromFixed(Math.abs(startX + stepX + (headingX > 0 ? margin : -margin))) / 12,
                    (startY + stepY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + stepY)) / 12)
                || canReach(((startX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + (headingX > 0 ? margin : -margin))) / 12),
                    ((startY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY)) / 12)))) {
                nextX = ((headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(headingX < 0 ? -1 : 1));

                nextY = 1 * Util.toFixed(Math.abs(0));
            } else if (headingY > 0) {
                nextX = 1 * Util.toFixed(Math.abs(0));

                nextY = 1 * Util.toFixed(Math.abs(1));
            } else if (headingY < 0) {
                nextX = 1 * Util.toFixed(Math.abs(0));

                nextY = -1 * Util.toFixed(Math.abs(-1));
            } else {
                nextX = 1 * Util.toFixed(Math.abs(0));

                nextY = ((Util.random() % 100 < 50 ? 1 : -1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(Util.random() % 100 < 50 ? 1 : -1));
            }
        } else if (Math.abs(headingX) < Math.abs(headingY)) {
            if (headingX != 0
                && (canReach((startX + stepX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + stepX + (headingX > 0 ? margin : -margin))) / 12,
                    (startY + stepY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + stepY)) / 12)
                    || canReach((startX + (headingX > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + (headingX > 0 ? margin : -margin))) / 12,
                        (startY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY))
                            / 12))) {
                nextX = ((headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(headingX < 0 ? -1 : 1));

                nextY = 1 * Util.toFixed(Math.abs(0));
            } else if (headingY != 0
                && (canReach((startX + stepX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + stepX)) / 12,
                    (startY + stepY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + stepY + (headingY > 0 ? margin : -margin)))
                        / 12)
                    || canReach(((startX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX)) / 12),
                        (startY + (headingY > 0 ? margin : -margin) < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + (headingY > 0 ? margin : -margin)))
                            / 12))) {
                nextX = 1 * Util.toFixed(Math.abs(0));

                nextY = ((headingY < 0 ? -1 : 1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(headingY < 0 ? -1 : 1));
            } else if (headingX > 0) {
                nextX = 1 * Util.toFixed(Math.abs(1));

                nextY = 1 * Util.toFixed(Math.abs(0));
            } else if (headingX < 0) {
                nextX = -1 * Util.toFixed(Math.abs(-1));

                nextY = 1 * Util.toFixed(Math.abs(0));
            } else {
                nextX = ((Util.random() % 100 < 50 ? 1 : -1) < 0 ? -1 : 1) * Util.toFixed(Math.abs(Util.random() % 100 < 50 ? 1 : -1));

                nextY = 1 * Util.toFixed(Math.abs(0));
            }
        } else {
            // On an exact diagonal, or a zero heading, a coin flip chooses the axis. Each
            // component is a unit of -1, 0 or 1 in fixed point.
            int pickVertical;

            nextX = ((((pickVertical = Util.random() % 100 < 50 ? 1 : 0) != 0) ? 0 : headingX < 0 ? -1 : 1) < 0 ? -1 : 1) * Util.toFixed(Math
                .abs((pickVertical != 0) ? 0 : headingX < 0 ? -1 : 1));

            signY = (((pickVertical != 0) ? headingY < 0 ? -1 : 1 : 0) < 0 ? -1 : 1);

            if (pickVertical != 0) {
                unitY = headingY < 0 ? -1 : 1;
            } else {
                unitY = 0;
            }

            nextY = signY * Util.toFixed(Math.abs(unitY));
        }

        int nextHeading = Util.direction(nextX, nextY);

        int nextStepX = Game.dirX(speed, nextHeading);
        int nextStepY = Game.dirY(speed, nextHeading);

        // The horizontal step is tried before the vertical one. The stored heading becomes
        // axis-aligned by zeroing the other component. If neither single-axis step is reachable,
        // the actor does not move and false is returned.
        if (nextStepX != 0
            && canReach(((startX + nextStepX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX + nextStepX)) / 12), ((startY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY)) / 12))) {
            params[17] = nextX;

            params[18] = 0;

            setPosition(startX + nextStepX, startY);

            moved = true;
        }

        else if (nextStepY != 0
            && canReach(((startX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startX)) / 12),
                ((startY + nextStepY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(startY + nextStepY))
                    / 12))) {
            params[17] = 0;

            params[18] = nextY;

            setPosition(startX, startY + nextStepY);

            moved = true;
        }

        return moved;
    }

    /**
     * Returns false only when the current cell is not blocked and is walkable in the soundData
     * map. Otherwise it returns true.
     */
    private boolean canStand() {
        Actor self = this;
        int x = (self.posX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(self.posX)) / 12;
        int y = (self.posY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(self.posY)) / 12;

        if (!self.isBlocked(x, y)) {
            if (Game.isWalkable(soundData, x, y)) {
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

        if (blocked) {
            Game.blockers[0].getBounds(0, 0, Entity.scratchBox, 0);

            // getBounds leaves the origin in slots 0-1 and the size in slots 2-3. The origin is
            // shifted by the offset and then added to the size, so slots 2-3 become the right and
            // bottom edges, as Game.contains expects.
            Entity.scratchBox[0] += (offsetX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(offsetX));
            Entity.scratchBox[1] += (offsetY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(offsetY));
            Entity.scratchBox[2] += Entity.scratchBox[0];
            Entity.scratchBox[3] += Entity.scratchBox[1];

            hit = Game.contains(centerX, centerY, Entity.scratchBox);
        }

        if (hit) {
            return hit;
        }

        for (int index = 0; index < Entity.entityCount; index++) {
            Entity other;
            if ((other = Entity.entities[Entity.entityIds[index]]).hasFlagBits(524288)) {
                // The box is 120 pixels square, centered on the entity horizontally and on the
                // middle of its height vertically. Entity.scratchBox is shared static storage and
                // is overwritten on every pass.
                Entity.scratchBox[0] = (other.posX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(other.posX)) - 60;
                Entity.scratchBox[1] = ((other.posY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(other.posY))) - (other.height >> 1) - 60;
                Entity.scratchBox[2] = (other.posX < 0 ? -1 : 1) * Util.fromFixed(Math.abs(other.posX)) + 60;
                Entity.scratchBox[3] = ((other.posY < 0 ? -1 : 1) * Util.fromFixed(Math.abs(other.posY))) - (other.height >> 1) + 60;
            }

            hit = Game.contains(centerX, centerY, Entity.scratchBox);

            if (hit) {
                break;
            }
        }

        return hit;
    }

    private boolean canReach(int col, int row) {
        if (Game.isWalkable(Game.collisionMap, col, row)) {
            // In state 16 only walkability counts; blockers are skipped.
            if ((super.state == 16) || !isBlocked(col, row)) {
                return true;
            }
        }

        return false;
    }

    private boolean isFast() {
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
    private void setState4(int newState) {
        super.state = newState;

        if (params[1] != 1) {
            return;
        }

        int anim = ((1 - (super.side)) << 2) + newState;

        switch (newState) {
            case 1:
                anim = (1 - super.side) << 2;
                break;

            case 2:
                drawTiles(true);

                enabled = false;
                break;

            case 3:
                enabled = false;

                super.targetIndex = -1;

                // Switching params[1] to 2 means later calls store the state without touching the
                // animation.
                params[1] = 2;

                Game.player.startMove();
                break;
        }

        tableEntry(anim, 1, true);
    }

    // Fills the gauge while the player is in state 130, drains it otherwise, and eases the shown value.
    private void updateGauge() {
        int value;

        if (Game.player == null || Game.player.target == null) {
            return;
        }

        // The gauge rises by gaugeRise per call while the player is in state 130 and falls at half
        // that rate otherwise. It is clamped to the range 0..gaugeMax.
        if (!autoMove) {
            if (((Entity) Game.player).state == 130) {
                dragY += gaugeRise;

            } else {
                dragY -= gaugeRise >> 1;
            }

            if (dragY > gaugeMax) {
                value = gaugeMax;

                dragY = value;
            }

            else if (dragY < 0) {
                value = 0;

                dragY = value;
            } else {
                value = dragY;
            }

            dragY = value;

            // The displayed value moves by displayStep toward the target and snaps to it on
            // overshoot. This lets the step size exceed the remaining gap.
            if (displayValue != displayTarget) {
                value = displayTarget - displayValue < 0 ? -1 : 1;

                displayValue += value * displayStep;

                if ((value > 0 && displayValue >= displayTarget) ||
                    (value < 0 && displayValue <= displayTarget)) {
                    displayValue = displayTarget;
                }
            }
        }

        // hp is reset to 268435455 on every call that gets past the null check, including while
        // autoMove is set.
        super.hp = Integer.MAX_VALUE >> 3;
    }

    final void performAction() {
        if (Game.phase == 2 && params[1] != 11) {
            return;
        }

        if (((params[1] == 1) && params[7] == 164 || params[1] == 13) && Game.player.side != params[10]) {
            return;
        }

        if ((params[1] == 1) && params[7] == 170 && Game.player.side != params[8]) {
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
            enabled = false;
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
                if (params[1] == 11 && Game.phase != 2) {
                    return;
                }

                // Event 164 with non-negative params[8] and params[9] moves the player to this
                // actor's center, found by adding half of the params[2] x params[3] size.
                if (params[1] == 1 && params[7] == 164 && params[8] >= 0 && params[9] >= 0) {
                    Game.player.setPosition(super.posX + (params[2] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[2] >> 1)),
                            super.posY +
                                    (params[3] >> 1 < 0 ? -1
                                            : 1) * Util.toFixed(Math.abs(params[3] >> 1)));
                }

                if (params[1] == 2) {
                    super.state &= ~4;
                }

                if (params[1] == 11 && (key = Util.readKey()) == -1) {
                    super.state &= ~4;
                }

                // A positive params[6] defers the event by that amount. Zero or less fires it at
                // once.
                if (params[6] <= 0) {
                    Game.triggerEvent(params[7], params[8], params[9], params[10], params[15]);
                    break;
                }

                Game.triggerDelayedEvent(params[6], params[7], params[8], params[9]);
                break;
        }
    }

    private boolean tryMoveToTarget() {
        if (Game.inputLocked) {
            return false;
        }

        boolean reached = false;

        // These types never trigger by overlap.
        if (params[1] == 6 || params[1] == 7 || params[1] == 8 || params[1] == 10) {
            return false;
        }

        // Type 2 reports true even when inactive and nothing runs.
        if (params[1] == 2) {
            if (isActive()) {
                performAction();

                Game.playSound(7);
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
        if ((anchorEntity = ((Actor) Entity.find((anchorId = params[12])))) != null) {
            targetRect[0] = anchorEntity.posX - (params[2] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[2] >> 1));
            targetRect[1] = anchorEntity.posY - (params[3] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[3] >> 1));
            targetRect[2] = anchorEntity.posX + (params[2] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[2] >> 1));

            targetRect[3] = anchorEntity.posY + (params[3] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[3] >> 1));

            setPosition(anchorEntity.posX - (params[2] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[2] >> 1)),
                    anchorEntity.posY - (params[3] >> 1 < 0 ? -1 : 1) * Util.toFixed(Math.abs(params[3] >> 1)));
        }

        if (params[5] > 0) {
            // When several entities carry the tag, the last one in the list wins.
            for (int index = 0; index < Entity.entityCount; index++) {
                if (Entity.entities[Entity.entityIds[index]].tag ==
                        params[5]) {
                    pointX = Entity.entities[Entity.entityIds[index]].posX;
                    pointY = Entity.entities[Entity.entityIds[index]].posY;
                }
            }
        } else if (Game.focusEntity != null) {
            pointX = Game.focusEntity.posX;
            pointY = Game.focusEntity.posY;
        } else if (hidden) {
            // Since + binds tighter than >>, this gives the midpoint of the player's targetRect
            // top edge.
            pointX = Game.player.targetRect[0] + Game.player.targetRect[2] >> 1;
            pointY = Game.player.targetRect[1];
        } else {
            pointX = Game.player.posX;
            pointY = Game.player.posY;
        }

        if (Game.contains(pointX, pointY, targetRect)) {
            // In phase 1 an overlap does not fire anything.
            if (Game.phase != 1) {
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
    public final void spawn(int x, int y, int extra) {
        spawnAt(x, y, 1, true);
    }

    public static void spawnAt(int x, int y, int strength, boolean announce) {
        int randomIndex = Game.randomRange(3, 8);

        Actor blast;

        (blast = (Actor) Entity.create(new int[] { -4, 0, (x < 0 ? -1 : 1) * Util.fromFixed(Math.abs(x)),
                (y < 0
                        ? -1 : 1)
                        * Util.fromFixed(Math.abs(y)),
                2, 0, strength })).start();

        blast.announce = announce;

        attach(blast);

        // In special mode, sparks appear only while an enabled boss exists and mode is 1.
        // Otherwise random particles are spawned.
        if (Game.isSpecialMode()) {
            if (boss != null && boss.enabled) {
                if (mode == 1) {
                    Entity.spawnSparks(x, y, Util.toFixed(40), Util.toFixed(20));
                }
            }
        } else {
            Entity.spawnParticles(randomIndex, x, y, -1);
        }

        Game.playSound(16);

        Game.shakeScreen(5, 10);
    }

    static boolean applyItem(int itemId, int amount, int eventArg) {
        Actor player;

        if ((player = Game.player) == null) {
            return false;
        }

        // This restarts the 1500-unit message timer that drawMessage counts down.
        frameCounter = 1500;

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
                // routeTable[itemId][4]. The label is shown only when the returned gain is
                // positive.
                if (groupFlags[itemId]) {
                    gained = player.relaxCost(routeTable[itemId][4], itemId);
                } else {
                    gained = player.relaxCost(amount, itemId);

                    groupFlags[itemId] = true;

                    player.setHeading(itemId);

                    player.relaxCost(routeTable[itemId][4],
                            itemId);
                }

                if (gained > 0) {
                    label = Game.getString(125 + itemId);

                    if (itemId == 6) {
                        label = new StringBuffer().append(label).append(" x ").append(gained).toString();
                    }

                    Game.playSound(34);
                }

                break;

            case 98:
                int cost;
                if (player.anchor != null && (cost = player.computeCost(amount)) > 0) {
                    label = Game.getString(136);

                    Game.playSound(34);
                }

                break;

            case 99:
                label = Game.getString(124);

                // Heals a third of maxHp, rounded down, capped at maxHp. For example, maxHp 100
                // adds 33.
                int heal = player.maxHp / 3;

                Actor healed = player;

                ((Entity) player).hp += heal;

                if (((Entity) healed).hp > healed.maxHp) {
                    ((Entity) healed).hp = healed.maxHp;
                }

                Game.playSound(7);
                break;

            case 100:
                label = new StringBuffer().append(Game.getString(143)).append(" + ").append(150).toString();

                Game.hitsTaken++;

                Game.playSound(7);
                break;
        }

        if (eventArg > 0) {
            Game.triggerEvent(100, 1, eventArg, -1, -1);
        }

        // The method returns true whenever a player exists, even for item ids no case handles.
        return true;
    }

    static void drawMessage() {
        Entity player;

        if ((player = Game.player) == null) {
            return;
        }

        if (label != null) {
            // The == compares references, so the fixed centered placement applies only when label
            // is the very object returned by getString(122).
            if (label == Game.getString(122)) {
                Game.fonts[0].drawString(Util.anchorCenter, label, 15, 35, 20);
            } else if (!Game.isSpecialMode()) {
                Entity entity = player;
                int textX = player.screenX;

                int textY = entity.screenY - 47;

                // The text climbs one pixel per 20 timer units and stops at 45. Starting from
                // 1500, that is reached once 900 units have elapsed.
                int rise = Util.min(45, (1500 - frameCounter) / 20);

                Game.fonts[0].measure(label);

                int width = TextRenderer.lastWidth();

                // Keep the text inside the screen margins.
                if (textX - (width >> 1) < 8) {
                    textX = 8 + (width >> 1);
                }

                else if (textX + (width >> 1) > 168) {
                    textX = 168 - (width >> 1);
                }

                Game.fonts[0].drawString(Util.anchorCenter, label, textX, textY - rise, 17);
            }

            // The countdown is paused while the game is frozen. The label is cleared when the
            // timer reaches 0.
            if (!Game.frozen) {
                if ((frameCounter -= Util.frameDelta) <= 0) {
                    label = null;
                    frameCounter = 0;
                }
            }
        }
    }

    private boolean processTurn() {
        if (Game.inputLocked) {
            return false;
        }

        Actor self = this;

        boolean triggered;
        // Mode 0 fires as soon as the actor is active. Other modes need a pending action whose
        // code matches the mode.
        if (self.params[3] == 0 && self.isActive()) {
            Game.playSound(7);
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
                Game.runEvent(arg);
            } else if (action == 1) {
                Game.loadArea(arg, false);
            } else if (action == 2) {
                Game.loadArea(arg, true);
            }

            // With params[0] == 1 the actor is reusable: hp is kept at 1 and useCount advances to
            // the other action. Any other value destroys it after one use.
            if (entity.params[0] == 1) {
                entity.hp = 1;

                entity.useCount++;
            } else {
                entity.destroy();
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
