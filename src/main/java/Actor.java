/**
 * Most targeting, aiming and recoil state is static, so it is shared by every Actor rather than
 * held per instance.
 */
final class Actor extends Entity {
    private static Actor instance;
    private int flags;
    public static Layer spriteSheet;
    public static boolean debugMode=false;
    public static boolean alarmOn=false;
    private int velX;
    private int velY;
    private int velZ;
    int maxHp;
    private int heightOffset;
    private byte typeFlags;
    boolean actionPending;
    private int actionCode;
    private static boolean canRetreat;
    /**
     * Unit vectors for the eight facings scaled by 256; 181 is 256 divided by the square root of
     * 2. Index 0 points to negative y, index 2 to positive x, each step turning 45 degrees.
     */
    public static final int[][] DIRECTION_OFFSETS={{0,-256},{181,-181},{256,0},{181,181},{0,256},{-181,181},{-256,0},{-181,-181}};
    private static byte[] moveCosts2;
    private static int baseSpeed;
    private static int slowSpeed;
    private static int jumpSpeed;
    private static int[] keyCodes;
    private static int reloadDelay;
    private static int specialReloadDelay;
    public static int holdCounter;
    static Actor activeUnit;
    static boolean initialized;
    public static boolean targetOnScreen;
    public static boolean aimMode;
    private static int accelX;
    private static int accelY;
    static int[][][] frames;
    private boolean hasTarget=false;
    private static int hitChance;
    public int[] weapon;
    public int[] subWeapon;
    Actor target;
    Entity parentNode;
    static Actor cursor;
    private static int shownLife;
    private static int[][] pathCache;
    private static boolean ready;
    private static Layer animator;
    private static int goalX;
    private static int goalY;
    static int lastDirection;
    private static int radius;
    static int aimX;
    static int aimY;
    static boolean aimActive;
    private static int lastTargetIndex;
    private static Actor[] candidates;
    private static int candidateIndex;
    private static byte[] byteBuf;
    private static int[] scoreTable;
    private static int[] colIndex;
    private static int[] boxBuffer;
    private boolean announce;
    public static boolean debugDraw;
    private Actor leader;
    private Layer animation;
    public int animFrame;
    private boolean inSubBlock=false;
    private boolean hasTarget2=false;
    private static boolean gameOver;
    private boolean blocked2=false;
    private Actor escapeUnit=null;
    private Actor carrier=null;
    private static boolean alertFlag;
    private static int frameCount;
    private static int targetHeight;
    private static int recoilX;
    private static int recoilY;
    private static int lastX;
    private static int lastY;
    private static int displayTarget;
    private static int displayValue;
    static String label;
    private static int[] activeUnitTypes;
    public static final int MAX_SPEED;
    private static boolean firstToggle;
    private static boolean secondToggle;
    private static boolean thirdToggle;
    private static boolean attached;
    private static boolean chasing;

    /**
     * Runs one frame for this actor: reads input, picks a target, runs the state machine, then
     * moves with collision. The steps must stay in this order because later steps read attrs[6]
     * and target as set earlier in the frame.
     */
    private void updateBehaviour() {
        if ((flags&1)!=0) {
            super.drawOrder=100;
        } else {
            if (super.drawOrder!=10) {
                super.drawOrder=10;
            }
            // While in state 138 the actor is drawn one layer above its carrier.
            if (super.state==138 && carrier!=null && isAnimation(90, 3)) {
                super.drawOrder=carrier.drawOrder+1;
            }
        }
        // attrs[17], attrs[3] and attrs[6] are reset every frame and set again only by the steps
        // that need them.
        this.attrs[17]=0;
        this.attrs[3]=1;
        Actor obj=this;
        this.attrs[6]=0;
        // attrs[4] is 1 only in state 133 and gives the 120 percent hit bonus in state 130.
        if (obj.state==133) {
            obj.attrs[4]=1;
        } else {
            obj.attrs[4]=0;
        }
        if (Game.stageFlags[Game.stageIndex] && Game.hasMoved && obj.weapon!=null && obj.weapon[0]==0 && obj.weapon[4]==0) {
            aimActive=true;
        } else {
            aimActive=false;
        }
        l1: {
            // In states 1, 150 and 152, or in game mode 15, input is swallowed but the state
            // switch below still runs.
            if (obj.state!=1 && obj.state!=150 && obj.state!=152 && Game.mode!=15) {
                Actor actor=obj;
                if (aimMode) {
                    Actor host=actor;
                    Actor subject=cursor;
                    boolean clampToWalkable=true;
                    int dir=-1;
                    for (int dirIndex=0; dirIndex<8; dirIndex++) {
                        if (Game.isDirectionHeld(dirIndex+0)) {
                            dir=dirIndex+0;
                        }
                    }
                    // the aim cursor accelerates while a direction is held
                    if (dir!=-1) {
                        subject.facing=dir;
                        subject.setSpeed(1280);
                        if (subject.velX==0) {
                            accelX=0;
                        } else {
                            if (subject.velX<0) {
                                if (accelX>0) {
                                    accelX=0;
                                }
                                if (accelX>-2304) {
                                    accelX-=256;
                                }
                            } else {
                                if (accelX<0) {
                                    accelX=0;
                                }
                                if (accelX<2304) {
                                    accelX+=256;
                                }
                            }
                            subject.velX+=accelX;
                        }
                        if (subject.velY==0) {
                            accelY=0;
                        } else {
                            if (subject.velY<0) {
                                if (accelY>0) {
                                    accelY=0;
                                }
                                if (accelY>-2304) {
                                    accelY-=256;
                                }
                            } else {
                                if (accelY<0) {
                                    accelY=0;
                                }
                                if (accelY<2304) {
                                    accelY+=256;
                                }
                            }
                            subject.velY+=accelY;
                        }
                        int nx=subject.posX+subject.velX;
                        int ny=subject.posY+subject.velY;
                        // The cursor does not move at all if the new point would be farther than
                        // 200 from the player.
                        if (subject!=cursor || Game.approxDistance(nx-Game.player.posX, ny-Game.player.posY)<=1*Engine.toFixed(Math.abs(200))) {
                            if (!Game.isPointInRect(nx, ny, Game.viewRect)) {
                                int max;
                                // Keeps the cursor inside the 176 by 208 box that starts at layer
                                // 1's origin.
                                nx=Math.min(max=Math.max(nx, (Layer.getX(1)<0?-1:1)*Engine.toFixed(Math.abs(Layer.getX(1)))), (Layer.getX(1)+176<0?-1:1)*Engine.toFixed(Math.abs(Layer.getX(1)+176)));
                                int max1;
                                ny=Math.min(max1=Math.max(ny, (Layer.getY(1)<0?-1:1)*Engine.toFixed(Math.abs(Layer.getY(1)))), (Layer.getY(1)+208<0?-1:1)*Engine.toFixed(Math.abs(Layer.getY(1)+208)));
                            }
                            // Converts the magnitude and reapplies the sign, so negative
                            // coordinates convert as the mirror of positive ones. If the line from
                            // the player is not walkable, the point left in pathBuf is used
                            // instead.
                            if (clampToWalkable && !Game.traceWalkable((Game.player.posX<0?-1:1)*Engine.toPixels(Math.abs(Game.player.posX)), (Game.player.posY<0?-1:1)*Engine.toPixels(Math.abs(Game.player.posY)), (nx<0?-1:1)*Engine.toPixels(Math.abs(nx)), (ny<0?-1:1)*Engine.toPixels(Math.abs(ny)), Entity.pathBuf, true)) {
                                nx=(Entity.pathBuf[0]<0?-1:1)*Engine.toFixed(Math.abs(Entity.pathBuf[0]));
                                ny=(Entity.pathBuf[1]<0?-1:1)*Engine.toFixed(Math.abs(Entity.pathBuf[1]));
                            }
                            subject.moveTo(nx, ny);
                        }
                    }
                    host.attrs[16]=host.facing=host.directionTo(cursor.posX, cursor.posY, true);
                    host.playAnimation(0, -1);
                    cursor.showAnimation(24, -1);
                    if (Game.isKeyHeld(4)) {
                        actor.attrs[6]=3;
                    } else if (Engine.isKeyDown(17)) {
                        actor.attrs[6]=4;
                    } else {
                        actor.attrs[6]=0;
                    }
                } else {
                    targetOnScreen=false;
                    if (Game.wasKeyPressed(5) && actor.canStandOn()) {
                        actor.consumeTurn();
                    }
                    // The key-17 sub-weapon action takes precedence over key 4 and needs
                    // sub-weapon ammunition.
                    if (Engine.isKeyDown(17) && actor.subWeapon[1]>0) {
                        actor.attrs[6]=4;
                    } else if (Game.isKeyHeld(4)) {
                        boolean z=false;
                        Entity ld;
                        if (Game.isKeyHeld(4) && lastTargetIndex>-1 && (ld=Entity.entities[lastTargetIndex])!=null) {
                            switch (ld.kind) {
                                case 4:
                                    z=((Actor)ld).tryActivate();
                                    break;
                                case 21:
                                    z=((Actor)ld).tryInteract();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A successful interaction uses up the key so it doesn't also fire the
                        // weapon.
                        if (z) {
                            Engine.consumeKey();
                        } else if (actor.weapon!=null) {
                            actor.attrs[6]=3;
                        }
                    } else if (Engine.isKeyDown(6)) {
                        actor.attrs[6]=23;
                    } else {
                        Entity ld=actor;
                        byte slot=-1;
                        byte idx2=0;
                        // The first held direction in keyCodes order wins; with none held slot
                        // stays -1 and attrs[6] is left at 0.
                        while (idx2<keyCodes.length) {
                            if (!Game.isDirectionHeld(keyCodes[idx2])) {
                                idx2=(byte) (idx2+1);
                            } else {
                                slot=(byte) keyCodes[idx2];
                                // With attrs[29] set, diagonals fold onto left and right, and
                                // straight up or down is dropped.
                                if (ld.attrs[29]!=0) {
                                    if (slot>=1 && slot<=3) {
                                        slot=2;
                                    } else if (slot>=5 && slot<=7) {
                                        slot=6;
                                    } else {
                                        slot=-1;
                                    }
                                }
                                break;
                            }
                        }
                        ld.attrs[7]=slot;
                        if (slot>=0) {
                            ld.attrs[6]=2;
                        }
                        lastDirection=slot;
                    }
                    Actor host2=actor;
                    actor.hasTarget=false;
                    Actor cand=host2;
                    Actor picked;
                    // Targets are only chosen when not in state 138 and when stat 0 of the weapon
                    // is zero; otherwise target becomes null.
                    if (host2.state!=138 && cand.weapon!=null && getStatFor(cand.weapon, 0)==0) {
                        Actor tgt;
                        l4: {
                            if ((tgt=cand.target)!=null) {
                                Entity ld=tgt;
                                Actor me=cand;
                                int flag2;
                                if (ld.life>0 && ld.kind!=-1) {
                                    // Kinds 18 and 22 in state 17 or 19 are never kept as targets,
                                    // and with attrs[8]==1 the target must not be above the
                                    // shooter.
                                    if ((ld.kind==18 && (ld.state==19 || ld.state==17)) || (ld.kind==22 && (ld.state==19 || ld.state==17))) {
                                        flag2=0;
                                    } else if (Game.traceLineTo((me.posX<0?-1:1)*Engine.toPixels(Math.abs(me.posX)), (me.posY<0?-1:1)*Engine.toPixels(Math.abs(me.posY)), (ld.posX<0?-1:1)*Engine.toPixels(Math.abs(ld.posX)), (ld.posY<0?-1:1)*Engine.toPixels(Math.abs(ld.posY)), Entity.pathBuf)
                                            && Entity.distance(ld.posX, ld.posY, me.posX, me.posY)<=getStatFor(me.weapon, 5)
                                            && me.isInFiringArc(me.directionTo(ld.posX, ld.posY, true))
                                            && (me.attrs[8]!=1 || ld.posY>=me.posY)) {
                                        flag2=1;
                                    } else {
                                        flag2=0;
                                    }
                                } else {
                                    flag2=0;
                                }
                                // keep the current target unless the player asked to cycle
                                if (flag2!=0 && (cand.attrs[6]!=23 || tgt==null)) {
                                    break l4;
                                }
                            }
                            // The list is reallocated lazily because state 1 sets it back to null.
                            if (candidates==null) {
                                candidates=new Actor[5];
                            }
                            candidateIndex=0;
                            Actor me=cand;
                            for (int q2=0; q2<5; q2++) {
                                candidates[q2]=null;
                            }
                            int startDist=getStatFor(me.weapon, 5);
                            for (int q2=0; q2<Entity.count; q2++) {
                                Actor cand2;
                                // Candidates must be visible, flagged by typeFlags bit 1, alive,
                                // within 15 of the 176 by 208 screen area, in sight and of an
                                // attackable kind and state.
                                if (Entity.isAlive(Entity.entities[Entity.entityIndex[q2]]) && !(cand2=(Actor)Entity.entities[Entity.entityIndex[q2]]).hidden && (cand2.typeFlags&2)!=0
                                        && cand2.life>0 && cand2.screenX>-15 && cand2.screenX<191
                                        && cand2.screenY>-15 && cand2.screenY<223 && (!isAirborne(cand2.kind) || !cand2.hasForcedTarget())
                                        && cand2!=me && Game.traceLineTo((me.posX<0?-1:1)*Engine.toPixels(Math.abs(me.posX)),
                                        (me.posY<0?-1:1)*Engine.toPixels(Math.abs(me.posY)),
                                        (cand2.posX<0?-1:1)*Engine.toPixels(Math.abs(cand2.posX)),
                                        (cand2.posY<0?-1:1)*Engine.toPixels(Math.abs(cand2.posY)), null)
                                        && (cand2.kind==21 && cand2.usesRange() || cand2.kind==18 && cand2.state!=19 && cand2.state!=17
                                        || cand2.kind==22 && cand2.state!=19 && cand2.state!=17
                                        || cand2.kind==6)) {
                                    int dCell=me.directionTo(cand2.posX, cand2.posY, true);
                                    int dDist=Entity.distance(cand2.posX, cand2.posY, me.posX, me.posY);
                                    // Only candidates strictly inside weapon range are taken, so
                                    // range minus distance is positive in the hit-chance formula.
                                    if (me.isInFiringArc(dCell) && dDist<startDist) {
                                        Actor best=cand2;
                                        Actor owner=me;
                                        // insert into the five best candidates, ordered by facing and distance
                                        for (int q3=0; q3<5; q3++) {
                                            if (candidates[q3]==null) {
                                                candidates[q3]=best;
                                                break;
                                            }
                                            int dCell1=owner.directionTo(best.posX, best.posY, true);
                                            int dDist1=Entity.distance(best.posX, best.posY, owner.posX, owner.posY);
                                            int sup1=owner.getSupportState();
                                            int dCell2=owner.directionTo(candidates[q3].posX, candidates[q3].posY, true);
                                            int dDist2=Entity.distance(candidates[q3].posX, candidates[q3].posY, owner.posX, owner.posY);
                                            int sup2=owner.getSupportState();
                                            // The new candidate goes ahead of an entry if only the
                                            // new one lies in the facing direction, or if both do
                                            // or both don't and the new one is closer. An entry in
                                            // the facing direction is never passed by one outside
                                            // it on distance alone.
                                            if (dCell2!=owner.facing && dCell1==owner.facing || (dCell2!=owner.facing
                                                    && dCell1!=owner.facing
                                                    || dCell2==owner.facing && dCell1==owner.facing) && dDist1<dDist2
                                                    || sup1>sup2) {
                                                // Shifts the tail right by one so the list stays
                                                // sorted; when all five are filled the last entry
                                                // drops off.
                                                if (q3<4) {
                                                    System.arraycopy(candidates, q3, candidates, q3+1, 5-q3-1);
                                                }
                                                candidates[q3]=best;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            int flag3=1;
                            if (tgt!=null) {
                                for (int q3=0; q3<5; q3++) {
                                    if (tgt==candidates[q3]) {
                                        candidateIndex=q3;
                                        flag3=0;
                                        break;
                                    }
                                }
                            }
                            // A target that is no longer among the five candidates restarts
                            // selection at the best one, which may be null.
                            if (flag3!=0) {
                                candidateIndex=0;
                                tgt=candidates[candidateIndex];
                            }
                            if (cand.attrs[6]==23 && tgt!=null) {
                                if (++candidateIndex>=5) {
                                    candidateIndex=0;
                                }
                                // Ends because tgt is non-null here, so at least one list slot
                                // holds an actor.
                                while (candidates[candidateIndex]==null) {
                                    if (++candidateIndex>=5) {
                                        candidateIndex=0;
                                    }
                                }
                                tgt=candidates[candidateIndex];
                            }
                        }
                        if (tgt!=null) {
                            int dist=Entity.distance(tgt.posX, tgt.posY, cand.posX, cand.posY);
                            Actor aimed=tgt;
                            Actor shooter=cand;
                            hitChance=1*Engine.toFixed(Math.abs(100));
                            int range;
                            // Hit chance falls linearly from 135 at zero distance to 35 at full
                            // weapon range, plus a jitter of up to 3 either way. With range 1000
                            // and distance 500 it is about 85 before conversion.
                            hitChance=(hitChance=((range=getStatFor(shooter.weapon, 5))-dist)*hitChance/range+1*Engine.toFixed(Math.abs(35)))
                                    +(Game.randomRange(-3, 3)<0?-1:1)*Engine.toFixed(Math.abs(Game.randomRange(-3, 3)));
                            if (aimed.velX!=0 || aimed.velY!=0) {
                                // A moving target scales the chance by 4/5 and adds 10, so 85
                                // becomes 78.
                                hitChance=(hitChance=(hitChance<<2)/5+1*Engine.toFixed(Math.abs(10)))
                                        +(Game.randomRange(-3, 3)<0?-1:1)*Engine.toFixed(Math.abs(Game.randomRange(-3, 3)));
                            }
                            // States 131 and 130 apply the same 4/5-plus-10 reduction again on top
                            // of the moving-target one.
                            if (shooter.state==131) {
                                hitChance=(hitChance=(hitChance<<2)/5+1*Engine.toFixed(Math.abs(10)))
                                        +(Game.randomRange(-3, 3)<0?-1:1)*Engine.toFixed(Math.abs(Game.randomRange(-3, 3)));
                            } else if (shooter.state==130) {
                                hitChance=(hitChance=(hitChance<<2)/5+1*Engine.toFixed(Math.abs(10)))
                                        +(Game.randomRange(-3, 3)<0?-1:1)*Engine.toFixed(Math.abs(Game.randomRange(-3, 3)));
                            }
                            // Converted back from fixed units and clamped to 0..100, since it is
                            // used as a percentage below.
                            if ((hitChance=(hitChance<0?-1:1)*Engine.toPixels(Math.abs(hitChance)))<0) {
                                hitChance=0;
                            } else if (hitChance>100) {
                                hitChance=100;
                            }
                        } else {
                            hitChance=0;
                        }
                        picked=tgt;
                    } else {
                        picked=null;
                    }
                    Actor chosen=picked;
                    if (picked==null) {
                        targetOnScreen=false;
                        host2.hasTarget=host2.tryMoveAt(88);
                    } else if (chosen!=null) {
                        if (chosen!=host2.target) {
                            Entity ld=chosen;
                            int[] box=Entity.tmpBox;
                            if (ld.kind!=6 && ld.kind!=18 && ld.kind!=22) {
                                if (ld.kind==21) {
                                    System.arraycopy(ld.bounds, 0, box, 0, 4);
                                }
                            } else {
                                ld.fillBox(box);
                            }
                            frameCount=0;
                            // Aim point is two thirds of the box height above the target position;
                            // a box 30 high gives 20. It is only recomputed when the target
                            // changes.
                            targetHeight=(Entity.tmpBox[3]-Entity.tmpBox[1]<<1)/3;
                            displayValue=lastY;
                            displayTarget=lastX;
                        }
                        cursor.moveTo(chosen.posX, chosen.posY-targetHeight);
                        if (host2.state==131) {
                            int range=getStatFor(host2.weapon, 5);
                            // Recoil offset is full at attrs[21]==5 and shrinks as attrs[21]
                            // counts down each frame. With attrs[21] at 5 and the target one
                            // weapon range away on x, recoilX is 1536.
                            recoilX=host2.attrs[21]*(1536*(host2.posX-chosen.posX)/range)/5;
                            recoilY=host2.attrs[21]*(1536*(host2.posY-chosen.posY)/range)/5;
                            if (host2.attrs[21]>0) {
                                host2.attrs[21]--;
                            }
                        } else {
                            recoilX=0;
                            recoilY=0;
                        }
                        // The weapon with weapon[4]==1 never reports an on-screen target.
                        targetOnScreen=Game.isPointInRect(cursor.posX, cursor.posY, Game.viewRect);
                        if (host2.weapon[4]==1) {
                            targetOnScreen=false;
                        }
                    }
                    host2.target=chosen;
                }
                Actor host3=obj;
                if (obj.life<=0) {
                    host3.actionPending=true;
                }
                boolean canAct;
                if (host3.actionPending) {
                    Screen.triggerShake();
                    host3.actionPending=false;
                    if (host3.life<=0) {
                        host3.enterState(1);
                        canAct=false;
                    } else {
                        // Keeps the shown life at least maxHp/8 above the real life after a hit.
                        // With maxHp 80, life 50 and shownLife 55, shownLife becomes 60.
                        int step3=host3.maxHp/8;
                        if (shownLife-host3.life<step3) {
                            shownLife=host3.life+step3;
                        }
                        // Entering state 131 needs attrs[10] to be zero, so the frames of
                        // attrs[10] set in states 145 and 153 block it.
                        if (host3.state!=131 && host3.state!=151 && (host3.actionCode!=1 || host3.attrs[32]>=200)
                                && host3.attrs[10]==0 && host3.attrs[8]==0 && !Game.battleStarted) {
                            host3.enterState(131);
                        }
                        canAct=false;
                    }
                } else {
                    shownLife=host3.life;
                    canAct=true;
                }
                // Leaving l1 here skips the reload check, the state switch, the attrs[11] count
                // and runCommand for this frame. The cursor refresh, collision move and target
                // selection below still run.
                if (!canAct) {
                    break l1;
                }
                if (obj.weapon!=null) {
                    int step4=obj.weapon[0]==5?specialReloadDelay:reloadDelay;
                    int[] anc;
                    // Reloads once the magazine is at or below half of stat 3 and attrs[11] has
                    // counted up to the delay; type 5 uses its own delay.
                    if ((anc=obj.weapon)[1]<=getStat(anc[0], 3)/2 && obj.attrs[11]>=step4) {
                        updateStats(obj.weapon);
                        obj.attrs[11]=0;
                    }
                }
                Actor host4=obj;
                if (obj.weapon!=null) {
                    if (isIdleStat(host4.weapon)) {
                        setEnabled(host4.leader, false);
                    } else {
                        if (host4.weapon[0]>0) {
                            host4.setAlert(5);
                        }
                        if (isDead(host4.weapon) && host4.weapon[1]!=host4.weapon[2]) {
                            Game.playSound(19);
                        }
                    }
                }
            } else {
                Engine.consumeKey();
            }
            Actor actor2=obj;
            switch (obj.state) {
                case 1: {
                    Entity ld=actor2;
                    actor2.attrs[6]=0;
                    if (ld.timer.isExpired() || Game.battleStarted) {
                        candidates=null;
                        Game.openMenuIfIdle();
                    }
                    break;
                }
                case 129: {
                    Actor host5=actor2;
                    actor2.attrs[9]++;
                    if (host5.attrs[6]!=2) {
                        host5.startMove();
                        break;
                    }
                    host5.attrs[6]=0;
                    host5.setSpeed(baseSpeed);
                    if (host5.attrs[7]!=host5.facing) {
                        host5.facing=host5.attrs[7];
                        host5.attrs[9]=0;
                    }
                    host5.playAnimation(5, -1);
                    if (!Game.jumpDisabled) {
                        Object o1=null;
                        Actor host6=host5;
                        int flag5=0;
                        int dx=0;
                        int dy=0;
                        int dir5;
                        // Only the four straight directions give a step; diagonals leave dx and dy
                        // at zero.
                        if ((dir5=host6.attrs[7])==2) {
                            dx=1;
                        } else if (dir5==6) {
                            dx=-1;
                        }
                        if (dir5==0) {
                            dy=-1;
                        } else if (dir5==4) {
                            dy=1;
                        }
                        // Positions are converted to pixels and divided by 12 to get tile
                        // coordinates.
                        int tileX=(host6.posX<0?-1:1)*Engine.toPixels(Math.abs(host6.posX))/12;
                        int tileY=(host6.posY<0?-1:1)*Engine.toPixels(Math.abs(host6.posY))/12;
                        int tile1=Game.getTile(tileX, tileY);
                        int tile2=-1;
                        int nX=tileX+dx;
                        int nY=tileY+dy;
                        int steps=0;
                        int ay1=jumpSpeed;
                        // look for a landing tile beyond a blocking edge
                        if (Game.hasTileBit(nX, nY, -2147418112)) {
                            // Looks for a free landing tile 3 to 7 tiles away along the direction.
                            // If none is found the jump still covers 6 tiles.
                            for (int s12=2; s12<=6; s12++) {
                                int cx=nX+dx*s12;
                                int cy=nY+dy*s12;
                                int tile3;
                                if (isPassableTile(tile3=Game.getTile(cx, cy)) && !Game.hasTileBit(cx, cy, -2147418112)) {
                                    steps=s12+1;
                                    break;
                                }
                            }
                            if (steps==0) {
                                steps=6;
                            }
                            tile2=Game.getTile((host6.posX<0?-1:1)*Engine.toPixels(Math.abs(host6.posX))/12+steps*dx,
                                    (host6.posY<0?-1:1)*Engine.toPixels(Math.abs(host6.posY))/12+steps*dy);
                            flag5=1;
                        }
                        // A landing tile whose value is higher than the start tile cancels the
                        // jump.
                        if (tile1<tile2) {
                            flag5=0;
                        }
                        if (flag5!=0) {
                            host6.attrs[36]=host6.posX+dx*steps*(1*Engine.toFixed(Math.abs(12)));
                            host6.attrs[37]=host6.posY+dy*steps*(1*Engine.toFixed(Math.abs(12)));
                            int s12=0;
                            int s13=0;
                            int ay2=jumpSpeed;
                            // Simulates the jump arc frame by frame: vertical speed starts at
                            // jumpSpeed, loses 1800 per frame, and the loop ends once the arc is
                            // falling and below its start height. With jumpSpeed 5400 this takes 8
                            // frames. State 147 applies the same 1800 per frame, so both numbers
                            // must stay equal or the landing point is missed.
                            while (ay2>0 || s13>=0) {
                                s13+=ay2;
                                ay2-=1800;
                                s12++;
                            }
                            // Horizontal speed is the jump distance divided by the simulated frame
                            // count, so the actor reaches attrs[36]/[37] on the frame its height
                            // drops back to zero.
                            host6.velX=(host6.attrs[36]-host6.posX)/s12;
                            host6.velY=(host6.attrs[37]-host6.posY)/s12;
                            host6.velZ=ay1;
                        }
                        if (flag5!=0) {
                            host5.enterState(147);
                            break;
                        }
                        if (host5.planPath(true)) {
                            host5.attrs[6]=22;
                            break;
                        }
                        if (canRetreat && host5.attrs[9]>1 && host5.isAtDoor()) {
                            host5.enterState(133);
                        }
                    }
                    break;
                }
                case 130: {
                    Actor host7=actor2;
                    if (actor2.isReadyToAct()) {
                        int flag6=host7.attrs[6];
                        host7.startMove();
                        // Keeps action 3 if fire was still held on the frame the state ends,
                        // otherwise sets 24.
                        host7.attrs[6]=flag6==3?3:24;
                        break;
                    }
                    host7.attrs[6]=0;
                    Actor tgt3=host7.target;
                    Actor host8=host7;
                    host7.attrs[15]=0;
                    if (tgt3==null) {
                        tgt3=cursor;
                    }
                    int strength=getStat(host8.weapon[0], 2);
                    boolean flag7=false;
                    // A shot goes off only on an attack frame, and only if the weapon's cooldown
                    // allows it.
                    if (host8.isAttackFrame() && tickCooldown(host8.weapon)) {
                        int snd=20;
                        if (host8.attrs[8]!=1) {
                            if (host8.weapon[0]!=1 && host8.weapon[0]!=5) {
                                snd=17;
                            } else {
                                snd=18;
                            }
                        }
                        Game.playSound(snd);
                        int[] is;
                        (is=host8.getWeaponStats(host8.weapon[0]))[7]=host8.weapon[2];
                        if (host8.weapon[0]==5) {
                            Game.setTimer(4, 3);
                        } else {
                            Game.setTimer(1, 1);
                        }
                        if (tgt3.kind!=21 && tgt3.kind!=18 && tgt3.kind!=22 && tgt3.kind!=6) {
                            if (tgt3.kind==0) {
                                strength=0;
                                if (host8.weapon[0]!=0) {
                                    Actor tgtA=tgt3;
                                    host8.interactWith(tgtA, -1);
                                }
                                host8.attrs[17]=1;
                            }
                        } else {
                            claimTarget(host8);
                            int aggr1=hitChance;
                            // An actor that was in state 133 at the start of this frame
                            // (attrs[4]==1) gets 120 percent, and the target's modifier is then
                            // applied as a percentage before clamping to 0..100.
                            if ((hitChance=(hitChance=aggr1*(host8.attrs[4]==1?120:100)/100)*tgt3.getHitModifier()/100)<0) {
                                hitChance=0;
                            } else if (hitChance>100) {
                                hitChance=100;
                            }
                            // Damage is kept at 100 times scale so the percentage cuts below lose
                            // less to rounding; it is divided back by 100 afterwards.
                            int dmg=strength*hitChance;
                            // Kinds 18 and 22 in state 15 take one fifteenth of the damage.
                            if ((tgt3.kind==18 || tgt3.kind==22) && tgt3.state==15) {
                                dmg/=15;
                            }
                            // hits from the side or the back lose less
                            if (Math.abs(host8.facing-tgt3.facing)>1 && Math.abs(host8.facing-tgt3.facing)!=7) {
                                if (Math.abs((tgt3.facing+4)%8-host8.facing)>1 && Math.abs((tgt3.facing+4)%8-host8.facing)!=7) {
                                    dmg-=dmg*10/100;
                                } else {
                                    dmg-=dmg*20/100;
                                }
                            } else {
                                dmg-=dmg*5/100;
                            }
                            if ((strength=dmg/100)<0) {
                                strength=0;
                            }
                            if (host8.weapon[0]==5) {
                                strength=99999;
                                hitChance=100;
                                flag7=false;
                                host8.attrs[15]=1;
                            } else {
                                Entity ld=tgt3;
                                // Unless the target is kind 6 in state 1, 3 or 6, a roll of 99 or
                                // more makes the shot a guaranteed kill flagged with flag7.
                                // Otherwise it hits only if the roll is within hitChance and
                                // strength is non-zero.
                                if (((tgt3.kind==6 && (ld.state==1 || ld.state==6 || ld.state==3))?1:0)==0 && Engine.randomInt(0, 100)<99) {
                                    if (Engine.randomInt(0, 100)>hitChance || strength==0) {
                                        host8.attrs[15]=0;
                                        strength=0;
                                    } else {
                                        host8.attrs[15]=1;
                                    }
                                } else {
                                    strength=99999;
                                    hitChance=100;
                                    flag7=true;
                                    host8.attrs[15]=1;
                                }
                            }
                            int fx=host8.attrs[15]==1?2:0;
                            if (host8.weapon[0]!=5) {
                                Entity.launchTo(host8, cursor, cursor.posX+recoilX, cursor.posY+recoilY, fx);
                            }
                            host8.attrs[17]=1;
                        }
                        // Weapon type 5 skips launchTo and damages its target and every matching
                        // actor close to the target's bearing from the player, all with stat 2 of
                        // type 5 rather than the computed strength.
                        if (host8.weapon[0]==5) {
                            Actor tgtC=tgt3;
                            if (tgt3!=null && tgtC.kind!=0) {
                                for (int q4=0; q4<Entity.count; q4++) {
                                    Actor cand4;
                                    int abs;
                                    if (Entity.isAlive(Entity.entities[Entity.entityIndex[q4]]) && Entity.isActiveAt(Entity.entities[Entity.entityIndex[q4]], 0, 0)
                                            && (cand4=(Actor)Entity.entities[Entity.entityIndex[q4]])!=tgtC && (isAirborne(cand4.kind)
                                            || cand4.kind==21 && cand4.attrs[3]==5 || cand4.kind==8
                                            || cand4.kind==27) && Game.approxDistance(cand4.posX-Game.player.posX,
                                            cand4.posY-Game.player.posY)<getStat(5, 5)
                                            && ((abs=Math.abs(Engine.angleOf(tgtC.posX-Game.player.posX, tgtC.posY-Game.player.posY)
                                            -Engine.angleOf(cand4.posX-Game.player.posX, cand4.posY-Game.player.posY)))
                                            <=10 || abs>=Engine.fullCircle-10)) {
                                        cand4.takeDamage(Game.player, getStat(5, 2), 1);
                                    }
                                }
                                tgtC.takeDamage(Game.player, getStat(5, 2), 13);
                            }
                            break;
                        }
                        Actor tgtD=tgt3;
                        Actor tgt4;
                        // A kind 6 target in state 14 passes the hit on to its escapeUnit unless
                        // that unit is kind 9.
                        if ((tgt4=tgt3.kind==6 && tgtD.state==14?tgtD.escapeUnit:null)!=null && tgt4.kind!=9) {
                            tgt4.takeDamage(host8, strength, 1);
                            break;
                        }
                        if (tgt3.kind==21) {
                            if (tgt3.usesRange()) {
                                tgt3.takeDamage(host8, strength, 1);
                            }
                            break;
                        }
                        // Kinds 18, 22 and 6 take no damage in states 6, 7, 17 or 19, and a zero
                        // strength never calls takeDamage.
                        if (strength>0 && (tgt3.kind!=18 && tgt3.kind!=22 && tgt3.kind!=6
                                || tgt3.state!=17 && tgt3.state!=19 && tgt3.state!=7 && tgt3.state!=6)) {
                            tgt3.takeDamage(host8, strength, flag7?2:1);
                        }
                    }
                    break;
                }
                case 131: {
                    Actor host9=actor2;
                    actor2.attrs[6]=24;
                    if (host9.attrs[21]==0) {
                        // attrs[21] is set to 5 on the first frame of this state and drives the
                        // recoil decay in the targeting code.
                        host9.attrs[21]=5;
                    }
                    if (host9.timer.isExpired()) {
                        host9.attrs[21]=0;
                        host9.startMove();
                        break;
                    }
                    host9.updatePosition();
                    break;
                }
                case 133:
                case 134: {
                    Actor host10=actor2;
                    int flag8;
                    // Releasing all of keys 0 to 4 ends the state.
                    if ((flag8=!Game.isKeyHeld(3) && !Game.isKeyHeld(2) && !Game.isKeyHeld(0) && !Game.isKeyHeld(1) && !Game.isKeyHeld(4)?0:1)==0) {
                        host10.startMove();
                        break;
                    }
                    if (host10.attrs[6]==2) {
                        host10.facing=host10.attrs[7];
                        Actor host11=host10;
                        int dx2=0;
                        int dy2=0;
                        int dir6;
                        if ((dir6=host11.attrs[7])==2) {
                            dx2=1;
                        } else if (dir6==6) {
                            dx2=-1;
                        }
                        if (dir6==0) {
                            dy2=-1;
                        } else if (dir6==4) {
                            dy2=1;
                        }
                        int tx=(host11.posX<0?-1:1)*Engine.toPixels(Math.abs(host11.posX))/12;
                        int ty=(host11.posY<0?-1:1)*Engine.toPixels(Math.abs(host11.posY))/12;
                        int found;
                        l9: {
                            // Climbing starts only from a tile of type 64 and needs the facing to
                            // have been held long enough.
                            if (Game.isTileOfType(tx, ty, 64) && Game.isReadyAfter(host11.facing, 220L)) {
                                int stepN=0;
                                boolean hit=false;
                                int px=tx+dx2;
                                int py=ty+dy2;
                                if (Game.isTileOfType(px, py, 32)) {
                                    Entity ld=entityAt(px, py);
                                    Entity ld1=host11;
                                    boolean z5=false;
                                    boolean ok;
                                    if (ld==null) {
                                        ok=false;
                                    } else {
                                        switch (ld.kind) {
                                            case 8:
                                            case 28: {
                                                int sub=2;
                                                if (ld.kind==8) {
                                                    sub=3;
                                                }
                                                // The blocker decides which axis may cross it: value
                                                // 0 allows horizontal moves (2 or 6) and value 1
                                                // vertical ones (0 or 4). Kind 8 keeps this in
                                                // attrs[3] and kind 28 in attrs[2].
                                                switch (ld.attrs[sub]) {
                                                    case 0:
                                                        z5=(ld1.attrs[7]==2 || ld1.attrs[7]==6);
                                                        break;
                                                    case 1:
                                                        z5=(ld1.attrs[7]==0 || ld1.attrs[7]==4);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            case 31:
                                                z5=(ld1.attrs[7]==0 || ld1.attrs[7]==4);
                                                break;
                                            default:
                                                break;
                                        }
                                        ok=z5;
                                    }
                                    if (!ok) {
                                        found=0;
                                        break l9;
                                    }
                                    // Searches up to three further tiles past the blocker for one
                                    // that is passable and not of type 32. stepN counts from the
                                    // actor's own tile.
                                    for (int s15=1; s15<4; s15++) {
                                        px+=dx2;
                                        py+=dy2;
                                        if (!Game.isTileOfType(px, py, 32) && isPassableTile(Game.getTile(px, py))) {
                                            stepN=s15+1;
                                            hit=true;
                                            break;
                                        }
                                    }
                                }
                                if (hit) {
                                    int tdx=dx2*stepN*12;
                                    int tdy=dy2*stepN*12;
                                    // The landing point is snapped to the centre of its 12-pixel
                                    // tile. At pixel x 50 moving right by 2 tiles, 74 becomes 72 +
                                    // 6 = 78.
                                    host11.attrs[36]=((((host11.posX<0?-1:1)*Engine.toPixels(Math.abs(host11.posX))+tdx)/12*12+6<0?-1:1)
                                            *Engine.toFixed(Math.abs(((host11.posX<0?-1:1)*Engine.toPixels(Math.abs(host11.posX))+tdx)/12*12+6)));
                                    host11.attrs[37]=((((host11.posY<0?-1:1)*Engine.toPixels(Math.abs(host11.posY))+tdy)/12*12+6<0?-1:1)
                                            *Engine.toFixed(Math.abs(((host11.posY<0?-1:1)*Engine.toPixels(Math.abs(host11.posY))+tdy)/12*12+6)));
                                    // Speed is the distance divided by the climb animation's
                                    // length, so the move ends as the animation does.
                                    int duration=host11.animationLength(dir6==0?90:91);
                                    host11.velX=(host11.attrs[36]-host11.posX)/duration;
                                    host11.velY=(host11.attrs[37]-host11.posY)/duration;
                                }
                                found=hit?1:0;
                            } else {
                                found=0;
                            }
                        }
                        if (found!=0) {
                            host10.enterState(138);
                            break;
                        }
                        if (Game.isTileOfType((host10.posX<0?-1:1)*Engine.toPixels(Math.abs(host10.posX))/12,
                                (host10.posY<0?-1:1)*Engine.toPixels(Math.abs(host10.posY))/12, 64)) {
                            int s9=host10.attrs[18];
                            int s11=host10.attrs[7];
                            int s12b=0;
                            switch (s9) {
                                case 0:
                                case 4:
                                    s12b=(s11==2 || s11==6)?1:0;
                                    break;
                                case 2:
                                case 6:
                                    s12b=(s11==0 || s11==4)?1:0;
                                    break;
                                default:
                                    break;
                            }
                            // On a type 64 tile, moving across the direction stored in attrs[18]
                            // either plans a path or slows to animation 97.
                            if (s12b!=0) {
                                if (host10.planPath(false)) {
                                    host10.attrs[6]=8;
                                    break;
                                }
                                host10.changeAnimation(97, -1);
                                host10.setSpeed(slowSpeed);
                                break;
                            }
                        }
                        if (host10.attrs[18]!=host10.attrs[7]) {
                            host10.enterState(129);
                        }
                    }
                    break;
                }
                case 138: {
                    Actor host12=actor2;
                    actor2.attrs[6]=0;
                    // On arrival, animation 90 finishing switches to 103 drawn just above the
                    // carrier, and 103 finishing ends the move.
                    if (host12.posX==host12.attrs[36] && host12.posY==host12.attrs[37]) {
                        if (host12.isAnimation(90, 3) && host12.isReadyToAct()) {
                            host12.changeAnimation(103, 1);
                            host12.drawOrder=host12.carrier.drawOrder+1;
                            break;
                        }
                        if (host12.isAnimation(103, 3) && host12.isReadyToAct()) {
                            host12.attrs[3]=1;
                            broadcast(host12, 99999, 15);
                            host12.resetMove();
                        }
                        break;
                    }
                    // Steps only while the distance left after the step is still more than one
                    // step; otherwise it snaps to the goal. With speed 100 and 250 to go it steps
                    // to 150 left, then snaps. A zero speed snaps at once.
                    if (host12.velX!=0 && Math.abs(host12.velX)<Math.abs(host12.posX+host12.velX-host12.attrs[36])) {
                        host12.setPosX(host12.posX+host12.velX);
                    } else {
                        host12.setPosX(host12.attrs[36]);
                    }
                    if (host12.velY!=0 && Math.abs(host12.velY)<Math.abs(host12.posY+host12.velY-host12.attrs[37])) {
                        host12.setPosY(host12.posY+host12.velY);
                        break;
                    }
                    host12.setPosY(host12.attrs[37]);
                    break;
                }
                case 139: {
                    Actor host13=actor2;
                    if (actor2.timer.isExpired()) {
                        host13.startMove();
                        break;
                    }
                    if (host13.isAttackFrame()) {
                        broadcast(host13, 99999, 10);
                    }
                    host13.attrs[6]=24;
                    break;
                }
                case 145: {
                    Actor host14=actor2;
                    actor2.attrs[6]=0;
                    if (host14.posX==host14.attrs[36] && host14.posY==host14.attrs[37]) {
                        if (host14.isReadyToAct()) {
                            broadcast(host14, 99999, 15);
                            host14.startMove();
                        }
                    } else {
                        if (host14.velX!=0 && Math.abs(host14.velX)<Math.abs(host14.posX+host14.velX-host14.attrs[36])) {
                            host14.setPosX(host14.posX+host14.velX);
                        } else {
                            host14.setPosX(host14.attrs[36]);
                        }
                        if (host14.velY!=0 && Math.abs(host14.velY)<Math.abs(host14.posY+host14.velY-host14.attrs[37])) {
                            host14.setPosY(host14.posY+host14.velY);
                        } else {
                            host14.setPosY(host14.attrs[37]);
                        }
                    }
                    host14.attrs[10]=5;
                    break;
                }
                case 147: {
                    Actor host15=actor2;
                    actor2.attrs[6]=0;
                    if (host15.isPlayingAnimation(77)) {
                        if (host15.isReadyToAct()) {
                            host15.enterState(148);
                        }
                    } else if (host15.isPlayingAnimation(62)) {
                        if (host15.isReadyToAct()) {
                            host15.playAnimation(67, -1);
                        }
                    } else if (host15.posZ<=0 && host15.velZ<0) {
                        host15.posZ=0;
                        host15.moveTo(host15.attrs[36], host15.attrs[37]);
                        host15.playAnimation(77, 1);
                    } else {
                        host15.setPosX(host15.posX+host15.velX);
                        host15.setPosY(host15.posY+host15.velY);
                        host15.setHeight(host15.posZ+host15.velZ);
                        // Animation 72 starts on the frame the rising speed reaches zero, at the
                        // top of the arc.
                        if (host15.velZ>0 && host15.velZ-1800<=0) {
                            host15.playAnimation(72, 1);
                        }
                        host15.velZ-=1800;
                    }
                    // The sprite is raised by the height, converted to pixels.
                    host15.heightOffset=-((host15.posZ<0?-1:1)*Engine.toPixels(Math.abs(host15.posZ)));
                    break;
                }
                case 148: {
                    Actor host16=actor2;
                    // Clears bit 0 of flags, which puts the draw order back to 10 next frame.
                    actor2.flags&=-2;
                    host16.startMove();
                    break;
                }
                case 150: {
                    Actor host18=actor2;
                    actor2.attrs[3]=0;
                    // Snaps to the goal once a step has passed it on either axis. attrs[3] stays 0
                    // until the goal is reached, so moveWithCollision runs without collision while
                    // in this state.
                    if (host18.velX>0 && host18.posX>goalX || host18.velX<0 && host18.posX<goalX) {
                        host18.setPosX(goalX);
                    }
                    if (host18.velY>0 && host18.posY>goalY || host18.velY<0 && host18.posY<goalY) {
                        host18.setPosY(goalY);
                    }
                    if (host18.posX==goalX && host18.posY==goalY) {
                        actor2.attrs[3]=1;
                        actor2.startMove();
                    }
                    break;
                }
                case 151: {
                    Actor host19=actor2;
                    actor2.attrs[6]=13;
                    // holdCounter stays at -1 once the sequence has finished, which moves the
                    // state on to animations 88 and 89.
                    if (holdCounter>=0) {
                        host19.setAnimation(87, -1);
                        host19.resetCounters();
                    }
                    if (holdCounter!=-1) {
                        if (Engine.pollKey()!=-1) {
                            // Any key other than 11 or 5 restarts the count; after six counted
                            // presses the debug flag is cleared.
                            if (!Engine.isKeyDown(11) && !Engine.isKeyDown(5)) {
                                holdCounter=0;
                            } else {
                                holdCounter++;
                            }
                        }
                        if (holdCounter>5) {
                            debugMode=false;
                            holdCounter=-1;
                            host19.setAnimation(88, 1);
                        }
                        break;
                    }
                    if (host19.currentAnimation()==88 && host19.isReadyToAct()) {
                        host19.setAnimation(89, 1);
                        break;
                    }
                    if (host19.currentAnimation()==89 && host19.isReadyToAct()) {
                        host19.startMove();
                    }
                    break;
                }
                case 152: {
                    Actor host20=actor2;
                    if (actor2.isReadyToAct()) {
                        host20.startMove();
                        break;
                    }
                    Actor host21=host20;
                    // The sub-weapon spawns from the top of the bounds box toward the cursor.
                    if (host20.isAttackFrame() && tickCooldown(host21.subWeapon)) {
                        int[] is;
                        (is=host21.getWeaponStats(host21.subWeapon[0]))[7]=host21.subWeapon[2];
                        host21.spawnChild(host21.posX, host21.bounds[1], cursor.posX, cursor.posY, host21.facing);
                    }
                    host20.attrs[6]=0;
                    break;
                }
                case 153: {
                    Actor host22=actor2;
                    if (actor2.timer.isExpired()) {
                        host22.startMove();
                    } else {
                        // Knockback speed is taken from Game each frame until the timer expires.
                        host22.velX=Game.knockbackX;
                        host22.velY=Game.knockbackY;
                    }
                    host22.attrs[10]=5;
                    break;
                }
                default:
                    break;
            }
            obj.attrs[11]++;
            if (!obj.timer.isExpired()) {
                Entity ld=obj;
                // While the timer runs, runCommand is skipped only in states 130, 132 and 138;
                // once it has expired, runCommand runs in every state.
                if ((obj.state!=132 && ld.state!=138 && ld.state!=130?0:1)==0) {
                    obj.runCommand();
                }
            } else {
                obj.runCommand();
            }
        }
        cursor.refresh();
        moveWithCollision(this.attrs[3]==1);
        if (aimActive) {
            // The aim point lies radius units ahead in the facing direction. Facing 1 with radius
            // 512 moves it 362 on each axis.
            aimX=super.posX+DIRECTION_OFFSETS[super.facing][0]*radius/256;
            aimY=super.posY+DIRECTION_OFFSETS[super.facing][1]*radius/256;
        }
        selectTarget();
        int[] attrs=this.attrs;
        int fin;
        if (this.attrs[10]>0) {
            int[] attrs1=this.attrs;
            // attrs[10] counts down by one per frame and stops at zero.
            attrs1[10]=fin=attrs1[10]-1;
        } else {
            fin=0;
        }
        attrs[10]=fin;
        // Position after collision is stored in attrs[41] and attrs[42] at the end of every frame.
        this.attrs[41]=super.posX;
        this.attrs[42]=super.posY;
    }
}
