import javax.microedition.lcdui.Graphics;

final class Unit extends Entity {

    private static Unit instance;
    static boolean battleOver = false;
    private static boolean paused;
    public static Sprite spriteSheet;
    public static boolean debugMode = false;
    public static boolean alarmOn = false;
    private int velX;
    private int velY;
    int speed;
    int maxHp;
    private int lastState;
    private boolean active = true;
    private static boolean active2;
    /**
     * Unit step vectors scaled by 256, indexed by direction: 0 is up (negative y) and the index
     * turns clockwise through 7 (up-left). 181 is about 256 divided by the square root of 2, so
     * diagonals have the same length as straight moves.
     */
    public static final int[][] DIRECTION_OFFSETS = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
    public static final int[] FLAG_TABLE;
    private static int baseSpeed;
    private static int[] keyCodes;
    public static boolean hidden;
    static Unit activeUnit;
    static boolean initialized;
    public static boolean canFly;
    public static boolean autoMove;
    static int[][][] frames;
    private boolean hasTarget = false;
    static Unit activeUnit2;
    static int counter3;
    private static int[][] pathCache;
    private static int[] attackOffsets;
    private static Sprite bodySprite;
    private static Sprite handSprite;
    private static Sprite attackBitmap;
    private static Sprite hitBitmap;
    private static Sprite bannerSprite;
    private static boolean ready;
    private static Sprite actionSprite;
    private static Sprite alertSpriteA;
    private static Sprite alertSpriteB;
    private static Sprite animator;
    private static Unit[] candidates;
    private static int[] scoreTable;
    private static int[] boxBuffer;
    private int[] activeTable = null;
    private int[] altRoute = null;
    private Unit leader;
    private Sprite animation;
    private boolean inSubBlock = false;
    private boolean hasTarget2 = false;
    private int[] bounds = null;
    private static Unit cachedUnit;
    public int[] waypoints = null;
    private static boolean alertFlag;
    private boolean attacking = false;
    private int[] approachPoint = null;
    public static int currentTime;
    static byte[] soundData;
    private static int displayValue;
    private static int dragY;
    private static int[] homePos;
    private static int blinkTimer;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean flagF;
    private static int chargePercent;
    private static boolean chasing;
    private static Unit[] bombPool;
    public static Unit boss;
    private static int focusBase;
    private static int attackTimer;
    public static int mode;
    public static int attackMode;
    private static int[][] colorTable;
    private Entity[] children;
    private static int barMaxWidth;

    final void render() {
        // A "break drawing" skips the shared clock drawing that follows the switch. A plain break
        // (states 5, 18, 22) runs it. The state 24 cursor check after the block runs in both
        // cases. Any early return skips all of it.
        drawing:
        {
            switch (super.state) {
                case -6:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case -5:
                case -4:
                case -3:
                case 0:
                case 16:
                    if (super.state == 0) {
                        // While a flying unit is not allowed, this unit is hidden if activeUnit2
                        // has the same kind.
                        if (!canFly && activeUnit2 != null && super.kind == ((Entity) activeUnit2).kind) {
                            return;
                        }
                        // battleOver is reset to false in every renderOverlays call.
                        if (!battleOver) {
                            if (autoMove || Game.isSpecialMode()) {
                                drawAt(super.posX, super.posY);
                                return;
                            }
                            // direction hints around the unit
                            Graphics screen = Gfx.screen;
                            Entity entity = this;
                            // The four hint frames (77 up, 76 right, 75 down, 74 left) pulse
                            // outward or inward depending on the sign of displayValue + dragY.
                            Game.sprites[16].drawFrame(screen, 77, entity.posX, entity.posY - (displayValue + dragY < 0 ? -1 : 1) * Gfx.pulseOffset(Math.abs(displayValue + dragY)), 0);
                            Game.sprites[16].drawFrame(screen, 76, entity.posX + (displayValue + dragY < 0 ? -1 : 1) * Gfx.pulseOffset(Math.abs(displayValue + dragY)), entity.posY, 0);
                            Game.sprites[16].drawFrame(screen, 75, entity.posX, entity.posY + (displayValue + dragY < 0 ? -1 : 1) * Gfx.pulseOffset(Math.abs(displayValue + dragY)), 0);
                            Game.sprites[16].drawFrame(screen, 74, entity.posX - (displayValue + dragY < 0 ? -1 : 1) * Gfx.pulseOffset(Math.abs(displayValue + dragY)), entity.posY, 0);
                        }
                        return;
                    }
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 5:
                    if (alarmOn) {
                        spriteSheet.moveTo(((Entity) Game.playerActor).posX, ((Entity) Game.playerActor).posY - 60);
                        spriteSheet.draw();

                        if (!Game.busy) {
                            spriteSheet.update(Gfx.deltaTime);
                        }
                    }
                    break;

                case 6:
                    clock.current().setFrame(params[14]);
                    clock.mirror = super.mirror;
                    clock.moveTo(super.posX, super.posY + lastState);
                    clock.draw();
                    // Restores the full 176x208 screen clip before the effects are drawn.
                    Gfx.setClip(0, 0, 176, 208);
                    if (leader != null && leader.selected && animation.isFinished()) {
                        attachTo(leader, false);
                    }
                    drawEffects();
                    break drawing;

                case 8:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 12:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 18:
                case 22:
                    break;

                case 20:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 23:
                case 24:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 27:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 28:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 29:
                    if (selected) {
                        Gfx.setColor(0);
                        Gfx.fillRect(super.posX, super.posY, params[0], params[1]);
                        Gfx.setColor(0xff00ff);
                        Gfx.fillRect(super.posX + 2, super.posY + 2, params[0] - 4, params[1] - 4);
                        Gfx.setColor(0xffffff);

                        // The inner fill shrinks as elapsed grows toward params[2]*1000. For
                        // example, params[1]=20, params[2]=2 and elapsed=1000 give 20*1000/2/1000
                        // - 4 = 6. Multiplying before dividing keeps the precision. params[2] must
                        // be nonzero.
                        Gfx.fillRect(super.posX + 2, super.posY + 2, params[0] - 4, params[1] * (params[2] * 1000 - super.elapsed) / params[2] / 1000 - 4);
                    }
                    break drawing;

                case 30:
                    if (super.stance == 13 && getAction() != 34) {
                        bodySprite.current().drawMirrored(Gfx.screen, clock.currentFrame(), super.posX, super.posY, super.mirror);
                    }
                    drawAt(super.posX, super.posY + activeUnit.lastState);
                    if (super.stance == 13) {
                        if (getAction() != 34) {
                            // Indexed by clock.frameIndex(), so the current animation must have at
                            // most 7 frames.
                            int[] anm_length = {6, 18, 22, 24, 24, 24, 24};
                            int ld_offset = 0;
                            if (getAction() == 20) {
                                ld_offset -= anm_length[clock.frameIndex()];
                            } else if (getAction() == 21) {
                                ld_offset += anm_length[clock.frameIndex()];
                            }
                            handSprite.moveTo(super.posX + ld_offset, super.posY + activeUnit.lastState);
                            handSprite.draw();
                        }
                    } else {
                        drawSprite(attackBitmap, super.posX + 10, (super.posY - 10) + activeUnit.lastState);
                        drawSprite(hitBitmap, super.posX - 10, (super.posY + 20) + activeUnit.lastState);
                    }

                    if (hidden && ((Entity) Game.playerActor).flags == 257) {
                        Game.dialogPanel.setSequence(15, -1);
                        // The bubble is placed 40 pixels toward the middle of the 176-wide screen,
                        // so it stays visible near either edge.
                        Game.dialogPanel.moveTo(super.posX + ((super.posX < 88) ? (+1) : (-1)) * 40, super.posY - 40);
                        Game.dialogPanel.draw();
                    }
                    break drawing;

                case 31:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 32:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 33:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 36: {
                    drawAt(super.posX, super.posY);
                    Unit unit = this;
                    if (unit.selected && ((Entity) unit).flags != 3) {
                        unit.update();
                        // health bar above the unit
                        int offsetX = Entity.screenPos[0] - 50;
                        int offsetY = Entity.screenPos[1] - 58;
                        Gfx.setColor(0);
                        // The 41x4 outline surrounds the 40x3 bar, with one pixel of border on
                        // each side.
                        Gfx.drawRect(offsetX - 1, offsetY - 1, 41, 4);
                        Gfx.setColor(0xffffff);
                        Gfx.fillRect(offsetX, offsetY, 40, 3);
                        int barColor = 0xff00;
                        // The bar turns red at two fifths of maxHp or below. With maxHp 100, hp 40
                        // is red and the bar is 16 wide. maxHp must be nonzero.
                        if (((Entity) unit).hp <= (unit.maxHp << 1) / 5) {
                            barColor = 0xff0000;
                        }
                        Gfx.setColor(barColor);
                        Gfx.fillRect(offsetX, offsetY, ((Entity) unit).hp * 40 / unit.maxHp, 3);
                        if (mode == 0 && attackMode == 1) {
                            int distance = unit.distanceTo(((Entity) Game.cameraActor).originX, ((Entity) Game.cameraActor).originY, true);

                            int originX = ((Entity) unit).originX + Gfx.scale(-50);
                            int originY = ((Entity) unit).originY + Gfx.scale(-58);

                            int[] targetBox;
                            int tX = ((targetBox = Game.cameraActor.box)[0] + targetBox[2]) / 2;
                            int tY = ((Entity) Game.cameraActor).originY;

                            if (focusBase <= 20) {
                                animateShot(originX, originY, tX, tY, distance);
                                toScreen(tX, tY);
                                Entity.hudIcons[3].drawFrame(Gfx.screen, 65, Entity.screenPos[0], Entity.screenPos[1], 0);
                            }
                        } else if (attackMode == 0) {
                            int originX = Entity.screenPos[0] - 76;
                            int originY = Entity.screenPos[1] - 28;
                            int targetX = originX - 176 - 88;
                            int targetY = originY;
                            if (focusBase <= 20 && blinkTimer <= 0) {
                                boolean visible = true;
                                if (focusBase <= 12) {
                                    // At low focus the aim line shows on only one tick out of
                                    // four, which makes it flash.
                                    visible = (Gfx.tick % 4) > 2;
                                }
                                if (visible) {
                                    Gfx.screen.setColor(0xff0000);
                                    Gfx.screen.drawLine(originX, originY, targetX, targetY + 1);
                                }
                            }
                            if (((Entity) unit).flags == 2 && blinkTimer <= 0) {
                                int randY = Gfx.randomBetween(-10, 10);
                                // The three yellow lines are drawn only on even ticks. The middle
                                // one jitters by up to 10 pixels.
                                if (Gfx.tick % 2 == 0) {
                                    Transition.drawColoredLine(Gfx.screen, originX, originY, targetX, targetY - 1, 0xffee00);
                                    Transition.drawColoredLine(Gfx.screen, originX, originY, targetX, targetY + randY, 0xffee00);
                                    Transition.drawColoredLine(Gfx.screen, originX, originY, targetX, targetY + 1, 0xffee00);
                                }
                            }
                        }
                    }
                    if (attackMode == 2 && super.flags == 2 && attackTimer >= 0 && animator != null) {
                        drawSprite(animator, super.posX, super.posY);
                    }
                    if (alertSpriteA != null && selected) {
                        // These thresholds nest: at 200 or below both alert sprites are drawn.
                        if (super.hp <= 600) {
                            drawSprite(alertSpriteA, super.posX, super.posY);
                        }
                        if (super.hp <= 200) {
                            drawSprite(alertSpriteB, super.posX, super.posY);
                        }
                    }
                    break drawing;
                }

                case 39:
                    drawAt(super.posX, super.posY);
                    break drawing;

                case 40: {
                    Graphics screen = Gfx.screen;
                    Entity unit1 = this;
                    drawAt(unit1.posX, unit1.posY);
                    switch (unit1.flags) {
                        case 2: {
                            // The destination is copied into locals before the next toScreen call
                            // replaces Entity.screenPos.
                            int dstX = (Entity.screenPos = toScreen(unit1.params[7], unit1.params[8]))[0];
                            int dstY = Entity.screenPos[1];

                            int srcX = (Entity.screenPos = toScreen(unit1.params[9], unit1.params[10]))[0];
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
                                offsetX = -(colorTable.length >> 1);
                                stepX = 1;
                            } else {
                                offsetY = -(colorTable.length >> 1);
                                stepY = 1;
                            }

                            unit1.endSprite.moveTo(srcX, srcY);
                            unit1.endSprite.draw();

                            for (int line = 0; line < colorTable.length; line++) {
                                // The centre line takes the colour from params[15]. The lines
                                // around it take the first entry of each colorTable row.
                                screen.setColor(line == colorTable.length >> 1 ? unit1.params[15] : colorTable[line][0]);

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
                    drawAt(super.posX, super.posY - lastState);
                    break drawing;

                case 43: {
                    // The marker follows the camera actor in special mode and the player
                    // otherwise, 78 pixels above it.
                    Entity ent = Game.isSpecialMode() ? Game.cameraActor : Game.playerActor;
                    drawAt(ent.posX, ent.posY - 78);
                    break drawing;
                }

                default:
                    break drawing;
            }

            clock.mirror = super.mirror;
            clock.moveTo(super.posX, super.posY + lastState);
            if (super.state == 5 && super.kind == Game.stageIndex && Game.mode == 0 && !hidden && Game.cursorSprite != null && Game.selectedOption == 1) {
                Game.cursorSprite.moveTo(super.posX, super.posY);
                Game.cursorSprite.draw();
            }

            // State 5 is drawn through drawEntity instead of the animation clock.
            if (super.state == 5) {
                drawEntity(this);
            } else {
                clock.draw();
            }
            Gfx.setClip(0, 0, 176, 208);
            if (super.state == 18 || super.state == 22 || super.state == 5) {
                if (leader != null && leader.selected && animation.isFinished()) {
                    attachTo(leader, false);
                }
                drawEffects();
            }
        }

        if (super.state == 24 && super.flags == 3 && super.posY > 328) {
            Game.cursorSprite.setSequence(35, -1);
            // The cursor is held inside x 30..146 on a fixed row while the unit is below y 328.
            Game.cursorSprite.moveTo(super.posX < 30 ? 30 : super.posX > 146 ? 146 : super.posX, 178);
            Game.cursorSprite.draw();
        }
    }

    static void renderOverlays() {
        if (!hidden && Game.playerActor != null && !Game.playerActor.inactive) {
            Graphics g = Gfx.screen;
            Unit unit = Game.playerActor;
            // Guards the division below: maxHp must be positive and hp not negative. With hp 30,
            // maxHp 60 and barMaxWidth 40, the bar is 20 wide.
            if (((Entity) unit).hp >= 0 && unit.maxHp > 0) {
                int normalHp = (((Entity) unit).hp * barMaxWidth) / unit.maxHp;
                Sprite2 spr = Game.sprites[16];
                int x = ((Entity) unit).posX + spr.offsetX(72);
                int y = ((Entity) unit).posY + spr.offsetY(72);
                int width = spr.width(72);
                spr.drawFrame(g, 72, ((Entity) unit).posX, ((Entity) unit).posY, 0);
                Gfx.drawBar(g, x, y, normalHp, width);
                spr.drawFrame(g, 73, ((Entity) unit).posX, ((Entity) unit).posY, 0);
                Gfx.drawBar(g, 0, 0, 176, 208);
            }
        }

        // Cleared on every overlay pass, so render's state 0 hints depend only on this frame.
        battleOver = false;
        if (canFly && activeUnit2 != null) {
            activeUnit2.update();
            activeUnit2.render();
            if (activeUnit2.getAction() == 24 && autoMove) {
                animateShot(((Entity) Game.playerActor).originX, ((Entity) Game.playerActor).originY, ((Entity) activeUnit2).originX, ((Entity) activeUnit2).originY, ((Entity) Game.playerActor).direction);
            }
        }

        if (debugMode) {
            spriteSheet.update(Gfx.deltaTime);
            spriteSheet.draw();
        }

        if (Game.isSpecialMode()) {
            if (chasing) {
                Game.dialogPanel.setSequence(18, -1);
                int tmpX = ((Entity) Game.cameraActor).posX + 40;
                int tmpY = ((Entity) Game.cameraActor).posY - 50;
                Game.dialogPanel.moveTo(tmpX, tmpY);
                Game.dialogPanel.draw();
                Gfx.setColor(0);
                int posX = tmpX - 25;
                int posY = (tmpY - 3) - 10;
                Gfx.fillRect(posX - 1, posY - 1, 52, 5);
                Gfx.setColor(0xff0000);
                Gfx.fillRect(posX, posY, (chargePercent * 50) / 100, 3);
            }
            if (ready && actionSprite != null) {
                // Game.busy stays set while the action sprite plays. While it is set, render's
                // state 5 stops advancing spriteSheet. It is cleared when the sprite finishes.
                Game.busy = true;
                int[] bossBox;
                // The sprite is anchored at the vertical middle of the boss box.
                Entity.toScreen((bossBox = boss.getBox())[0], (bossBox[1] + bossBox[3]) >> 1);
                actionSprite.moveTo(Entity.screenPos[0], Entity.screenPos[1]);
                actionSprite.draw();
                actionSprite.update(Gfx.deltaTime);
                if (actionSprite.isFinished()) {
                    ready = false;
                    Game.busy = false;
                    actionSprite.play(17, 1, true);
                }
            }
            // The cursor shows on two ticks out of every four.
            if (!Game.busy && Game.mode == 0 && !flagC && (Gfx.tick % 4) >= 2) {
                Game.cursorSprite.setSequence(35, -1);
                Game.cursorSprite.draw();
            }
        }
    }

    /**
     * box holds left, top, right and bottom in world units, offset from the origin.
     */
    final void updateBounds() {
        switch (super.state) {
            case 5:
                if (hidden) {
                    int[] ofs;
                    // While hidden, the box offsets follow activeUnit's stance and action, not
                    // this unit's own.
                    if (((Entity) activeUnit).stance == 13) {
                        if (activeUnit.getAction() == 9 || activeUnit.getAction() == 10) {
                            ofs = pathCache[0];
                        } else if (activeUnit.getAction() == 12 || activeUnit.getAction() == 13) {
                            ofs = pathCache[2];
                        } else {
                            ofs = pathCache[1];
                        }
                    } else {
                        ofs = attackOffsets;
                    }
                    box[0] = super.originX + ofs[0];
                    box[1] = super.originY + ofs[1];
                    box[2] = super.originX + ofs[2];
                    box[3] = super.originY + ofs[3];
                    return;
                }
                box[0] = super.originX + Entity.defaultBox[0];
                box[1] = super.originY + Entity.defaultBox[1];
                box[2] = super.originX + Entity.defaultBox[2];
                box[3] = super.originY + Entity.defaultBox[3];
                return;
            case 6:
            case 18:
            case 22:
            case 42:
                // In special mode these states fall back to the default bounds.
                if (!Game.isSpecialMode()) {
                    box[0] = Gfx.scale(-8) + super.originX;
                    box[1] = Gfx.scale(-16) + super.originY;
                    box[2] = Gfx.scale(8) + super.originX;
                    box[3] = super.originY;
                    return;
                }
                break;
            case 23:
            case 36:
                // A centred square, 16 scaled units on each side of the origin.
                box[0] = Gfx.scale(-16) + super.originX;
                box[1] = Gfx.scale(-16) + super.originY;
                box[2] = Gfx.scale(16) + super.originX;
                box[3] = Gfx.scale(16) + super.originY;
                return;

            default:
                break;
        }
        super.updateBounds();
    }

    final void onEvent(int event, int value, int extra) {
        // Units in state 4 use their own meaning for events 10 to 12 and ignore all other events.
        if (super.state == 4) {
            Unit unit = this;
            switch (event) {
                case 10:
                    ((Entity) unit).flags &= ~4;
                    unit.performAction();
                    return;
                case 11:
                    unit.selected = true;
                    ((Entity) unit).flags &= ~4;
                    // Only params[1] values 0 and 12 change the marked areas, and each writes to a
                    // different buffer.
                    if (unit.params[1] == 0) {
                        Game.markRect(Game.saveData, unit.box, 0);
                        return;
                    }
                    break;
                case 12:
                    unit.selected = false;
                    if (unit.params[1] == 0) {
                        Game.markRect(Game.saveData, unit.box, 1);
                        return;
                    }
                    if (unit.params[1] == 12) {
                        Game.markRect(soundData, unit.box, 1);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (event) {
            case 10:
                selected = value == 1;
                if (isAirborne(super.state) && !active) {
                    initBlock();
                }
                return;

            case 20:
                inactive = false;
                return;

            case 21:
                inactive = true;
                // Only states 18 and 22 also drop the selection.
                if (super.state != 18 && super.state != 22) {
                    break;
                }
                selected = false;
                return;

            case 22:
                // Sets bit 28. Event 23 clears it.
                setFlag(268435456);
                return;

            case 23:
                clearFlag(268435456);
                if (super.state == 5 && !hidden) {
                    startMove();
                    return;
                }
                break;

            case 24:
                stopAction();
                return;

            case 25:
                super.priority = value;
                return;

            case 26:
                super.direction = value;
                return;

            case 27: {
                int[] args = {value, extra};
                Unit unit = this;
                if (super.flags != 7 && ((Entity) unit).flags != 0 && ((Entity) unit).state != -1) {
                    int targetId = args[0];
                    // The id must name a Unit, or the cast throws. waypoints must already be
                    // allocated, since the field starts as null.
                    Entity target = (Unit) Entity.getById(targetId);
                    unit.waypoints[0] = target.originX;
                    unit.waypoints[1] = target.originY;
                    unit.selected = true;
                    unit.setState3(12);
                    break;
                }
                return;
            }

            default:
                break;
        }
    }

    /**
     * Clears actor and sprite references between stages. Flags such as hidden, canFly and
     * battleOver are left as they are.
     */
    public static void resetStatics() {
        Game.playerActor = null;
        Game.cameraActor = null;
        Game.stageIndex = -1;
        Game.currentWorld = null;
        instance = null;
        cachedUnit = null;
        activeUnit2 = null;
        bodySprite = null;
        handSprite = null;
        attackBitmap = null;
        hitBitmap = null;
        bannerSprite = null;
        actionSprite = null;
        alertSpriteA = null;
        alertSpriteB = null;
        animator = null;
        candidates = null;
    }

    /**
     * Uses the same direction numbering as DIRECTION_OFFSETS, with 7/10 standing in for the
     * diagonal factor. With move_amt 10, direction 1 adds 7 and direction 2 adds 10. Small amounts
     * truncate, so move_amt 1 on a diagonal moves 0. Any direction outside 0..7 leaves x
     * unchanged.
     */
    private static int shiftX(int x, int direction, int move_amt) {
        if (direction == 1 || direction == 3) {
            x += (move_amt * 7) / 10;
        } else if (direction == 2) {
            x += move_amt;
        } else if (direction == 7 || direction == 5) {
            x -= (move_amt * 7) / 10;
        } else if (direction == 6) {
            x -= move_amt;
        }

        return x;
    }

    /**
     * The y counterpart of shiftX, where up is negative: direction 0 subtracts the full amount and
     * 1 or 7 subtract 7/10 of it.
     */
    private static int shiftY(int y, int direction, int move_amt) {
        if (direction == 7 || direction == 1) {
            y -= (move_amt * 7) / 10;
        } else if (direction == 0) {
            y -= move_amt;
        } else if (direction == 3 || direction == 5) {
            y += (move_amt * 7) / 10;
        } else if (direction == 4) {
            y += move_amt;
        }

        return y;
    }

    /**
     * Velocity is recomputed at once, so the new speed applies from this frame rather than from
     * the next direction change.
     */
    private void setSpeed(int newSpeed) {
        this.speed = newSpeed;
        updateVelocity();
    }

    /**
     * The elapsed time is capped at one frame interval so a long stall cannot produce one huge
     * step. With step 50, value 4 and frameRate 20, the result is 50*4*20/1000 = 4.
     */
    private static int scaleByTime(int value) {
        int step;
        if (Gfx.deltaTime >= Timing.frameInterval) {
            step = Timing.frameInterval;
        } else {
            step = Gfx.deltaTime;
        }
        return step * value * Settings.frameRate / 1000;
    }

    private void updateVelocity() {
        int step;
        if (Gfx.deltaTime >= Timing.frameInterval) {
            step = Timing.frameInterval;
        } else {
            step = Gfx.deltaTime;
        }
        // Same capped time step as scaleByTime, applied to this unit's speed.
        int timeStep = step * this.speed * Settings.frameRate / 1000;
        if (Game.debugMode2 && this == Game.playerActor && !hidden) {
            // In this debug case the step is fixed and no longer depends on frame time.
            timeStep = 3 * baseSpeed;
        }

        // super.direction must be 0..7 or the table lookup throws. With timeStep 10 and direction
        // 1, velX = 181*10/256 = 7 and velY = -7.
        velX = DIRECTION_OFFSETS[super.direction][0] * timeStep / 256;
        velY = DIRECTION_OFFSETS[super.direction][1] * timeStep / 256;
    }
}
