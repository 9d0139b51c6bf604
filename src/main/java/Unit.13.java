final class Unit extends Entity {
    private static boolean paused;
    public static Sprite spriteSheet;
    private int velX, velY;
    private int hitCount;
    int speed;
    private int lastDirection;
    private int lastState;
    private Unit grabbedBy;
    private byte facing;
    private int actionCode;
    private static boolean active2;
    private static int[][] routeTable;
    static Unit activeUnit;
    static boolean initialized;
    public static boolean autoMove;
    static int[][][] frames;
    private boolean hasTarget = false;
    private static boolean ready;
    static boolean blocked;
    private static int[] boxBuffer;
    private boolean announce;
    private static boolean gameOver;
    private boolean blocked2 = false;
    private boolean attacking = false;
    public static int currentTime;
    private static int knockback;
    static boolean canMove;
    private static boolean flagD, flagE;
    private static int chargePercent;
    private static boolean chasing;
    private static Unit chaseTarget;
    public static final int MAX_LEVEL;
    private static int barMaxWidth;

    private void updateActive() {
        if(!live) return;
        // The chasing unit skips its whole update, including bobbing, camera offsets and the
        // off-screen checks, until the static chase flag changes.
        if(!(chasing && chaseTarget == this)) {
            int[] cells = GameCanvas.cameraActor.bounds();
            // Default to the camera actor's bounds; switch to its narrower targetArea only when
            // flagD is off, its frame is not type value 4 and this unit is not in state 4.
            if(!flagD && GameCanvas.cameraActor.currentFrame() != getTypeValue(4) && super.state != 4)
                cells = GameCanvas.cameraActor.targetArea;
            if((super.state == 0 || super.state == 4) && GameUtils.overlaps(cells, targetArea)) {
                // A unit in state 4 never grabs the camera actor.
                if(super.state != 4)
                    GameCanvas.cameraActor.grabbedBy = this;
                if(((Entity)GameCanvas.cameraActor).state == 9 && (flagD || GameCanvas.cameraActor.currentFrame() == getTypeValue(4))) {
                    velX += knockback;
                    velY += knockback;
                    setState2(5);
                    moveBy(5, -1, false);
                    if(GameCanvas.cameraActor.currentFrame() == getTypeValue(8) && GameUtils.randomInt(0, 100) > 70) {
                        int anim = getTypeValue(11) + GameUtils.randomInt(0, 3);
                        GameCanvas.cameraActor.setFrame(anim, 1);
                    }
                    // This frame also consumes the unit, so restore health for its slot and
                    // release the grab.
                    if(GameCanvas.cameraActor.currentFrame() == getTypeValue(4)) {
                        live = false;
                        removed = true;
                        GameCanvas.cameraActor.restoreHealth(super.slot);
                        GameCanvas.cameraActor.grabbedBy = null;
                    }
                    GameCanvas.playSound(25);
                } else if(!chasing && super.state == 4) {
                    velY = velX = 0;
                    super.moves++;
                    chasing = true;
                    chaseTarget = this;
                    chargePercent = 50;
                    GameCanvas.cameraActor.grabbedBy = null;
                    moveBy(15, -1, false);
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
                        setState2(1);
                    }
                    break;

                case 1: // '\001'
                    super.posY += hitCount;
                    if(super.posY >= 40) {
                        super.posY = 40;
                        setState2(3);
                    }
                    break;

                case 2: // '\002'
                    super.posY += hitCount;
                    if(super.posY <= -20) {
                        super.posY = -20;
                        setState2(0);
                    }
                    break;

                case 3: // '\003'
                    hitCount = -hitCount;
                    setState2(2);
                    break;

                case 4: // '\004'
                default:
                    break;
            }
            lastState = super.posY;
            if(velX != 0 || velY != 0) {
                setX(super.x + velX);
                setY(super.y + velY);
            }
            int offsetX = Clock.instance().width(Clock.now());
            int offsetY = Clock.instance().height(Clock.now());
            super.screenX = offsetX;
            super.screenY = offsetY;
            // leaving the visible area removes the unit
            if(super.x < (Sprite.originX(1) - offsetX < 0 ? -1 : 1) * GameUtils.approx(Math.abs(Sprite.originX(1) - offsetX)) || super.y < (Sprite.originY(1) - offsetY < 0 ? -1 : 1) * GameUtils.approx(Math.abs(Sprite.originY(1) - offsetY)) || super.y > (Sprite.originY(1) + 208 + offsetY < 0 ? -1 : 1) * GameUtils.approx(Math.abs(Sprite.originY(1) + 208 + offsetY))) {
                live = false;
                removed = true;
            }
            // With canMove off, leaving view also removes the unit, even inside the bounds above.
            if(!canMove && !inView()) {
                live = false;
                removed = true;
            }
            Clock.step(GameUtils.frameStep);
        }
    }

    private void updateIdle2() {
        if(!live)
            return;
        switch(super.state) {
            case 0: // '\0'
                super.aim = distanceTo(GameCanvas.playerActor.x, GameCanvas.playerActor.y, true);
                if(GameUtils.overlaps(getCell(), GameCanvas.playerActor.getCell())) {
                    GameCanvas.begin(this);
                    GameUtils.resetInput();
                }
                break;

            case 1: // '\001'
                speed = MAX_LEVEL;
                if((super.flags & 1) != 0)
                    super.aim = 6;
                else
                    super.aim = 2;
                if(!inView()) {
                    live = false;
                    removed = true;
                }
                break;
        }
        // Velocity and collision run every tick, whatever the state.
        updateVelocity();
        moveWithCollision(false);
    }

    /**
     * moveBy runs before state is assigned, so it still sees the old state. Unknown values set the
     * state with no moveBy.
     */
    public final void setState2(int newState) {
        switch(newState) {
            case 0: // '\0'
                moveBy(0, -1, false);
                // The timer is 25 plus a random offset from randomInt(0, 6).
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 1: // '\001'
                moveBy(5, -1, false);
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 2: // '\002'
                moveBy(5, -1, false);
                super.timer = 25 + GameUtils.randomInt(0, 6);
                break;

            case 3: // '\003'
                moveBy(0, -1, false);
                break;

            case 4: // '\004'
                moveBy(10, 1, false);
                break;

            case 5: // '\005'
                moveBy(20, 1, false);
                break;
        }
        super.state = newState;
    }

    static void initTimer() {
        // Needs sprites[16] loaded first.
        barMaxWidth = GameCanvas.sprites[16].frameAt(72);
    }

    private void checkPassable() {
        // The unit is kept only when autoMove is on and routeRules[7] is 0, or autoMove is off and
        // it is nonzero.
        if(!autoMove && routeRules[7] == 0 || autoMove && routeRules[7] != 0) {
            removed = true;
            return;
        }
        Entity subject;
        boolean inside = GameCanvas.isPointInRect((subject = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor).x, subject.y, targetArea);
        // removed tracks whether the subject is outside; live is left unchanged.
        removed = !inside;
        int keyIndex = GameCanvas.normalizeKey(routeRules[6]);
        // Either the raw key or its normalized index (when not -1) counts, and state bit 0x2000
        // must be set.
        if(inside && (GameCanvas.hasControllerInput(routeRules[6]) || keyIndex != -1 && GameCanvas.hasControllerInput(keyIndex)) && (super.state & 0x2000) != 0) {
            live = false;
            removed = true;
        }
    }

}
