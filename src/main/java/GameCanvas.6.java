public final class GameCanvas extends GameUtils implements Constants {
    public static boolean canDrag;
    private static boolean pauseRequested;
    private static int errorCode;
    private static boolean dragUnlocked;
    public static boolean hasMoved;
    private static boolean playerOnTop;
    private static int selectScreen = -1;
    public static Sprite cursor;
    private static boolean canSkip = false;
    private static int gameOverTick;
    private static int currentMusic;
    public static boolean battleStarted;
    private static int hudOffsetX;
    private static int hudOffsetY;
    private static int hudTimer;
    public static boolean paused = false;
    private static boolean dialogOpen = false;
    public static int subScreen;
    private static Sprite background = null;
    private static int lastFocusX;
    private static int lastFocusY;
    public static int currentIndex = -1;
    static boolean stageFlag;
    public static Entity camera;
    public static Unit playerActor;
    public static Unit cameraActor;
    public static Unit currentWorld;
    public static int difficulty = 1;
    public static int actionCount = 0;
    private static int comboCount = 0;
    public static int selectedOption = 0;
    private static Sprite infoPanel = null;
    private static boolean aiActionFired;
    static boolean waitingForMove;
    public static int lastChoice;
    private static int choiceTimer;
    private static int choiceDelay;
    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;
    static boolean isInvincible;
    private static boolean isCheatEnabled;
    private static int cellW;
    private static int cellH;
    private static int cellCount;
    private static boolean firstFrame;
    private static boolean canPause;
    private static int stateLimit;
    private static int removeIndex;
    private static int stringStartIndex;
    private static int stringAlignParam;
    private static int fontWidth;
    private static int loopIndex;
    private static String aboutText;
    private static int[] drawIndex;
    private static byte[] checkBuffer;
    private static boolean forceReturn;
    private static ByteReader mapData;
    private static int partCount;
    private static short[] partRefs;
    private static byte[] animRepeats;
    private static int animCount;
    private static boolean[] animVisible;
    private static byte[] animFlags;
    private static int[] animOffsets;
    private static Entity[] slots;
    private static int spriteBufLen;
    private static int bufStart;
    private static boolean spriteRenderDirty;
    private static short[] partRegistry;
    private static boolean spriteBufChanged;
    public static byte[] buffer;
    private static boolean followParent;
    private static int[] counters;
    static int menuFocus;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int anchorX;
    private static int anchorY;
    private static int camTargetX;
    private static int camTargetY;
    private static int rectNBCount;
    private static int rectHead;
    private static int[] stageMusic;
    private static int hitDelay;
    private static int lastCmdB;
    static int rectTail;
    private static Sprite cursorSprite1;
    private static Sprite cursorSprite2;
    private static int dragX;
    private static int dragY;
    private static Sprite arrow;
    private static boolean initialized;
    private static int[] savedTargetPos;
    private static int[] savedDragPoint;
    private static int savedPlayerId;
    private static int savedHeldItem;
    private static boolean[][] savedSlotFlags;
    private static int[][][] savedSlotValues;
    private static int checkpointValue;
    private static int savedActiveUnitId;
    private static int savedActiveUnitState;
    private static boolean savedSpecialKind;
    private static boolean savedStageFlag;
    private static boolean savedInvincible;
    private static int savedStatsCurrent;
    private static int savedStatsMaximum;
    private static byte[] saveBuffer;
    private static Sprite infoSprite;
    private static int stageShakeTime;
    private static int imgWidth;
    private static int drawMode;
    private static boolean canSave;
    private static String pendingMessage;
    static int killCnt;
    static int hurtCount;
    private static int[] savedCounters;
    public static boolean debugMode;
    private static int[][] activeSlots;
    private static int[][] savedSlots;

    private static boolean allFinished() {
        boolean allDone = true;

        for (int index = 0; index < spriteBufLen; index++) {
            // This uses &= rather than && so that every script in the range is advanced even after
            // one reports unfinished. An empty range (spriteBufLen 0) counts as finished.
            allDone &= advanceScript(bufStart + index);
        }

        return allDone;
    }

    private static void dispatchPending() {
        for (int slot = 0; slot < animCount; slot++) {
            // Only visible slots outside the current part's range are advanced here, because that
            // range is stepped by allFinished.
            if (animVisible[slot] && (slot < bufStart || slot >= bufStart + spriteBufLen)) {
                boolean hasNextScript = advanceScript(slot);

                if (hasNextScript) {
                    // Flag bit 2 marks a looping slot. It reloads its frame when its script ends,
                    // and a slot without the bit is released instead.
                    if ((animFlags[slot] & 2) != 0) {
                        loadAnimFrame(slot, true);
                    } else {
                        releaseAnimSlot(slot);
                    }
                }
            }
        }
    }

    private static void updateTurn() {
        if (spriteBufChanged) {
            // While the sprite buffer has changed, the scripts in the range are stepped to
            // completion within this call, resetting imgWidth and updating the camera on each
            // pass, before frames are reloaded and the flag is cleared.
            while (!allFinished()) {
                imgWidth = -1;

                updateCamera();
            }

            reloadAnimFrames();
            spriteBufChanged = false;
            return;
        }

        if (allFinished()) {
            reloadAnimFrames();
        }

        // canSave is cleared only when no message is pending. While pendingMessage is non-null,
        // each turn shows it again and returns here.
        if (canSave) {
            if (pendingMessage != null) {
                showMessage(pendingMessage, 156);
                return;
            }

            canSave = false;
        }
    }

    static void runCommand(int cmd, int x, int a, int h, int w) {
        switch (cmd) {
        // Only command 10 passes an argument to the entity; the rest pass -1.
        case 10:
            dispatchToSprite(x, cmd, a, -1);
            break;
        case 11:
        case 12:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            dispatchToSprite(x, cmd, -1, -1);
            break;
        // x of 0 fires the trigger, 1 deactivates it and 2 activates it. Other values are ignored.
        case 100:
            if (x == 0) {
                activateTrigger(a);
            } else if (x == 1) {
                setTriggerActive(a, false);
            } else if (x == 2) {
                setTriggerActive(a, true);
            }
            break;
        case 101: {
            int partId = a;
            int groupId = x;

            for (int i = 0; i < partCount; i++) {
                if (partRefs[i] != groupId) {
                    continue;
                }

                int param = partId;
                int slot = i;
                // stage index in the high byte, part number (1-based) in the low byte
                int packed = (currentIndex << 8) + slot + 1;

                // The registry holds up to 128 packed keys and zero marks an empty entry. For
                // example, stage 3, part 0 packs to 769. Once spriteRenderDirty is true, later
                // calls neither search nor record. When all 128 entries are used, the key is
                // dropped.
                for (int j = 0; j < 128 && partRegistry[j] != 0 && !spriteRenderDirty; j++) {
                    if (packed == partRegistry[j]) {
                        spriteRenderDirty = true;
                    }
                }

                if (!spriteRenderDirty) {
                    int free = 0;

                    while (free < 128 && partRegistry[free] != 0) {
                        free++;
                    }

                    if (free < 128) {
                        partRegistry[free] = (short) packed;
                    }
                }

                // The start of the part's slot range is the sum of the repeat counts of the
                // earlier parts. For example, animRepeats {2,3,1} with slot 2 gives bufStart 5 and
                // spriteBufLen 1.
                int startIdx = 0;

                for (int j = 0; j < slot; j++) {
                    startIdx += animRepeats[j];
                }

                bufStart = startIdx;
                spriteBufLen = animRepeats[slot];

                // param 0 releases the slots, 1 hides them and 2 shows them. Any other value still
                // moves the current range to this part.
                for (int j = 0; j < spriteBufLen; j++) {
                    switch (param) {
                    case 0:
                        releaseAnimSlot(bufStart + j);

                        break;
                    case 1:
                        animVisible[bufStart + j] = false;

                        break;
                    case 2:
                        animVisible[bufStart + j] = true;

                        break;
                    default:
                        break;
                    }
                }

                // Only the first part whose reference matches is handled.
                waitingForMove = false;
                break;
            }

            break;
        }
        case 102: {
            int pid = x;

            for (int part = 0; part < partCount; part++) {
                if (partRefs[part] != pid) {
                    continue;
                }

                int offset = 0;

                for (int k = 0; k < part; k++) {
                    offset += animRepeats[k];
                }

                // Clearing bit 2 stops these slots from looping, so dispatchPending releases them
                // when their scripts end.
                for (int j = 0; j < animRepeats[part]; j++) {
                    animFlags[offset + j] &= ~2;
                }

                break;
            }

            break;
        }
        case 113: {
            Entity entity = Entity.findById(x);
            if (entity != null) {
                // Fixed-point values are converted through their absolute value and then
                // re-signed, so negative positions round the same way as positive ones. The same
                // pattern appears in the commands below.
                int camX = fromFixed(Math.abs(entity.posX)) * (entity.posX < 0 ? -1 : 1);
                int camY = fromFixed(Math.abs(entity.posY)) * (entity.posY < 0 ? -1 : 1);
                // The view is centred on the entity, but the horizontal centring is skipped in
                // special mode.
                if (!isSpecialMode()) {
                    camX -= lastFocusX / 2;
                }
                int viewY = camY - lastFocusY / 2;

                if (paused) {
                    dialogOpen = true;
                }

                Sprite.setViewPosition(1, camX, viewY);

                camera.setPosition(toFixed(Math.abs(Sprite.getViewX(1))) * (Sprite.getViewX(1) < 0 ? -1 : 1),
                        toFixed(Math.abs(Sprite.getViewY(1))) * (Sprite.getViewY(1) < 0 ? -1 : 1));

                // The camera target is set to the new camera position so that later camera updates
                // start from it.
                camTargetX = ((Entity) camera).posX;
                camTargetY = ((Entity) camera).posY;
            }

            break;
        }
        // x of -1 resets the menu, -2 does nothing, and any other value opens that menu.
        case 114:
            if (x == -1) {
                resetMenu();
            } else if (x != -2) {
                openMenu(x);
            }

            break;
        case 115:
            showExtras();

            break;
        case 117:
            playSoundInternal(x, 1);

            break;
        case 118:
            break;
        case 122: {
            Unit unit;

            if (x == 0) {
                unit = playerActor;
            } else {
                unit = Unit.getById(x);
            }

            Entity e2 = Unit.getById(a);

            if (unit != null && e2 != null) {
                // These paths return from runCommand entirely when the unit is not in state 5.
                if (((Entity) unit).state != 5) {
                    return;
                }

                unit.waypoints = new int[] { e2.posX, e2.posY };
                unit.tryPathTo(unit.waypoints);
                unit.moveByStep(5, -1);
                unit.setObjType(536870912);

                // A move is counted only if waypoints is still non-null after the path calls.
                if (unit.waypoints != null) {
                    actionCount++;
                }
            }

            break;
        }
        // Screen 7 opens only after at least one counted move.
        case 123:
            if (actionCount > 0) {
                comboCount = 0;
                setScreen(7);
            }

            break;
        case 125:
            setScreen(9);

            break;
        case 130:
            Entity.findById(x).setTarget(Entity.findById(a));

            break;
        // x picks the choice group and a picks the variant. In group 0, a of 2 and any other
        // non-zero value behave the same. In group 1, a value of a other than 0 or 2 leaves
        // lastChoice unchanged.
        case 132:
            switch (x) {
            case 0:
                switch (a) {
                case 0:
                    lastChoice = 0;
                    break;
                case 2:
                    lastChoice = 5;
                    choiceTimer = 12;
                    choiceDelay = 12;
                    break;
                default:
                    lastChoice = 5;
                    choiceTimer = 12;
                    choiceDelay = 12;
                    break;
                }
                break;
            case 1:
                switch (a) {
                case 0:
                    lastChoice = 1;
                    break;
                case 2:
                    lastChoice = 6;
                    choiceDelay = 12;
                    choiceTimer = 12;
                    break;
                default:
                    break;
                }
                break;
            case 2:
                lastChoice = 11;
                choiceTimer = 10;
                choiceDelay = 10;
                break;
            default:
                break;
            }
            break;
        case 133:
            Unit.applyItem(a, x, h);
            break;
        case 134: {
            Unit unit2;
            if (x == 0) {
                unit2 = playerActor;
            } else {
                unit2 = Unit.getById(x);
            }

            Entity unit3 = Unit.getById(a);

            if (unit2 != null && unit3 != null) {
                if (((Entity) unit2).state != 5) {
                    return;
                }

                unit2.waypoints = new int[] { unit3.posX, unit3.posY };
                unit2.tryPathTo(unit2.waypoints);
                unit2.moveByStep(5, -1);

                // This behaves like command 122, but it sets waitingForMove and does not count the
                // move.
                waitingForMove = true;
                unit2.setObjType(536870912);
            }

            break;
        }
        case 135: {
            int v1 = toFixed(Math.abs(a)) * (a < 0 ? -1 : 1);
            int v2 = toFixed(Math.abs(h)) * (h < 0 ? -1 : 1);

            new Unit();

            switch (x) {
            case 0:
                Unit.spawnAt(v1, v2, 1, false);
                break;
            case 1:
                Unit.spawnAt(v1, v2, 0, false);
                break;
            case 2:
                Entity.spawn(randomRange(3, 8 + 1), v1, v2, Integer.MAX_VALUE);
                break;
            default:
                break;
            }
            break;
        }
        case 136: {
            // snapshot of the current stage state
            int checkpointArg = a;
            int targetId = x;

            // The buffer is zeroed first so that bytes past the last written record read as zero.
            for (int i = 0; i < saveBuffer.length; i++) {
                saveBuffer[i] = 0;
            }

            savedCounters[0] = killCnt;
            savedCounters[1] = hurtCount;

            for (int i = 0; i < activeSlots.length; i++) {
                System.arraycopy(activeSlots[i], 0, savedSlots[i], 0, activeSlots[i].length);
            }

            // Setting this keeps initMapState from reallocating the slot arrays, so the copies
            // taken here survive a reload.
            initialized = true;

            Entity target = Entity.findById(targetId);
            savedTargetPos[0] = target.posX;
            savedTargetPos[1] = target.posY;
            savedDragPoint[0] = dragX;
            savedDragPoint[1] = dragY;

            checkpointValue = checkpointArg;

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 12; j++) {
                    savedSlotFlags[i][j] = Unit.slotFlags[i][j];
                    System.arraycopy(Unit.slotValues[i][j], 0, savedSlotValues[i][j], 0, 8);
                }
            }

            if (playerActor == null) {
                savedPlayerId = -1;
            } else {
                savedPlayerId = ((Entity) playerActor).id;
            }

            if (playerActor != null && playerActor.heldItems != null) {
                savedHeldItem = playerActor.heldItems[0];
            } else {
                savedHeldItem = -1;
            }

            // Outside special mode the previously saved value is kept.
            if (isSpecialMode()) {
                savedSpecialKind = Unit.isSpecialKind(cameraActor.getKind());
            }

            // The active unit id is stored as 0 when Unit.hidden is false.
            if (Unit.hidden) {
                savedActiveUnitId = ((Entity) Unit.activeUnit).id;
                savedActiveUnitState = Unit.activeState;
            } else {
                savedActiveUnitId = 0;
            }

            savedInvincible = isInvincible;
            savedStageFlag = stageFlag;
            savedStatsCurrent = Stats.current;
            savedStatsMaximum = Stats.maximum;

            // 20 bytes per active entity
            int offset = 0;
            // Each alive entity takes a 20-byte record in table order, so the third alive entity
            // starts at offset 40. The layout is: id at 0, pixel x at 2, pixel y at 4, phase at 6,
            // flags at 8 to 11 (low byte first), animIndex at 12, animation id at 14 (0 when there
            // is none), layer at 16, direction at 17, interactive at 18 and scripted at 19.
            for (int i = 0; i < Entity.entities.length; i++) {
                Entity entity = Entity.entities[i];
                if (entity != null && entity.alive) {
                    writeShort(saveBuffer, offset, (short) entity.id);
                    writeShort(saveBuffer, offset + 2, (short) (fromFixed(Math.abs(entity.posX)) * (entity.posX < 0 ? -1 : 1)));
                    writeShort(saveBuffer, offset + 4, (short) (fromFixed(Math.abs(entity.posY)) * (entity.posY < 0 ? -1 : 1)));
                    writeShort(saveBuffer, offset + 6, (short) entity.phase);

                    int flags = entity.flags;
                    int pos = offset + 8;
                    saveBuffer[pos++] = (byte) flags;
                    saveBuffer[pos++] = (byte) (flags >> 8);
                    saveBuffer[pos++] = (byte) (flags >> 16);
                    saveBuffer[pos] = (byte) (flags >>> 24);

                    writeShort(saveBuffer, offset + 12, (short) entity.animIndex);
                    writeShort(saveBuffer, offset + 14, entity.animation == null ? (short) 0 : (short) entity.animation.getId());
                    saveBuffer[offset + 16] = (byte) entity.layer;
                    saveBuffer[offset + 17] = (byte) entity.direction;
                    saveBuffer[offset + 18] = (byte) (entity.interactive ? 1 : 0);
                    saveBuffer[offset + 19] = (byte) (entity.scripted ? 1 : 0);
                    offset += 20;
                }
            }

            Unit.frameCounter = 1500;
            Unit.label = getText(122);

            break;
        }
        case 138:
            setTimer(x, a);

            break;
        case 142:
            if (!forceReturn) {
                selectedOption = x;
            }

            break;
        case 144:
            playerActor.resetCounters();
            ((Entity) playerActor).phase = 1;
            battleStarted = true;
            ((Entity) playerActor).timer = 0;
            break;
        case 150:
        case 160:
            break;
        case 153:
            break;
        case 156:
            waitingForMove = true;
            playerActor.moveByStep(52, 1);

            break;
        case 159:
            if (x == 1) {
                followParent = true;
            } else {
                followParent = false;
            }

            playerActor.parentNode = Entity.findById(a);

            break;
        case 161:
            begin(Unit.activeUnit);
            hitDelay = x;
            lastCmdB = a;
            break;
        case 164:
            playerActor.moveTo(toFixed(Math.abs(x)) * (x < 0 ? -1 : 1), toFixed(Math.abs(a)) * (a < 0 ? -1 : 1), h);

            break;
        case 165:
            setDragPoint(toFixed(Math.abs(x)) * (x < 0 ? -1 : 1), toFixed(Math.abs(a)) * (a < 0 ? -1 : 1));

            break;
        case 166:
            Unit.lastPing = x * 12;
            Unit.spawnX = a;
            Unit.spawnX2 = a * Config.frameRate;
            Unit.pingCount = h * 12;
            Unit.moraleLevel = 1;
            Unit.delay = 0;
            // The counts from x and h are scaled by 12. For example, h of 2 and a of 5 give
            // pingCount 24 and coins 120.
            Unit.coins = Unit.pingCount * Unit.spawnX;
            Unit.level = w;

            // The second timer starts only on stage index 3 at level 2.
            if (currentIndex == 3 && Unit.level == 2) {
                Unit.initTimer2();
            }

            cameraActor.setCommand(9);
            break;
        case 167: {
            // The spawn point is 272 pixels right of the view's left edge and 104 pixels below its
            // top.
            int cX = Sprite.getViewX(1) + 176 + 96;
            int cY = Sprite.getViewY(1) + 104;

            Unit.boss.initAt(toFixed(Math.abs(cX)) * (cX < 0 ? -1 : 1), toFixed(Math.abs(cY)) * (cY < 0 ? -1 : 1));

            // Only a boss of type 30 takes the power and attack parameters. An a of 0 gives attack
            // mode 2, 1 gives mode 1, and any other value gives mode 2 and opens the dialog.
            if (((Entity) Unit.boss).type == 30) {
                Unit.dialogW = toFixed(x);
                if (Unit.dialogW > 0) {
                    Unit.mode = 1;
                    Unit.boss.setPower(Unit.dialogW);
                }
                if (a == 0) {
                    Unit.attackMode = 2;
                } else if (a == 1) {
                    Unit.attackMode = 1;
                } else {
                    Unit.attackMode = 2;
                    Unit.dialogOpen = true;
                }
            }
            break;
        }
        case 168: {
            Unit unit5 = Unit.getById(x);
            unit5.interactive = false;
            unit5.scripted = true;

            // The unit enters from the side opposite the player. When the player's screenX is
            // above 88, it is placed one width left of the view and faces direction 2. Otherwise
            // it is placed one width past the view's x plus 176 and faces direction 6.
            if (((Entity) playerActor).screenX > 88) {
                ((Entity) unit5).direction = 2;
                ((Entity) unit5).posX = toFixed(Sprite.getViewX(1) - ((Entity) unit5).width);
            } else {
                ((Entity) unit5).direction = 6;
                ((Entity) unit5).posX = toFixed(Sprite.getViewX(1) + 176 + ((Entity) unit5).width);
            }

            ((Entity) unit5).posY = toFixed(Sprite.getViewY(1) + 104 + ((Entity) unit5).height / 2);
            unit5.speed = Unit.MAX_LEVEL;
            unit5.setFrame(0);
            unit5.playAnimation(26, -1);

            playSoundInternal(24, 1);
            break;
        }
        // While the sprite buffer has changed, the message request is ignored.
        case 169:
            if (!spriteBufChanged) {
                canSave = true;
                pendingMessage = getText(x);
            }

            break;
        case 170:
            if (a > 0) {
                Entity dest = (Unit) Entity.findById(a);
                cursorX = dest.posX;
                cursorY = dest.posY;
                cursorZ = h;

                setScreen(15);
            }

            break;
        case 171:
            if (x == 1) {
                Unit.loadTypeColumn(1);
            } else {
                Unit.loadTypeColumn(0);
            }

            cameraActor.playAnimation(Unit.getTypeValue(2), -1);

            break;
        case 172: {
            int sid = x;
            // Each slot is a pair of an id and a state, where state 0 is free, 1 is active and 2
            // is completed. An id already held with a non-zero state is not added twice.
            for (int i = 0; i < activeSlots.length; i++) {
                if (activeSlots[i][0] == sid && activeSlots[i][1] != 0) {
                    return;
                }
            }

            int firstFree = -1;
            for (int i = 0; i < activeSlots.length; i++) {
                if (activeSlots[i][1] == 0) {
                    firstFree = i;

                    break;
                }
            }

            // When all slots are taken, the request is ignored with no dialog or sound.
            if (firstFree != -1) {
                activeSlots[firstFree][0] = sid;
                activeSlots[firstFree][1] = 1;

                showDialog(141, sid, 88, -1, -1, 0, 3);

                drawMode = 17;
                stageShakeTime = 5;

                playSoundInternal(7, 1);
                GameUtils.triggerEffect();
            }

            break;
        }
        // Every slot holding this id in state 1 moves to state 2, and a dialog is shown for each
        // one.
        case 173: {
            int sid = x;
            for (int i = 0; i < activeSlots.length; i++) {
                if (activeSlots[i][0] == sid && activeSlots[i][1] == 1) {
                    activeSlots[i][1] = 2;

                    showDialog(142, sid, 88, -1, -1, 0, 3);

                    drawMode = 17;
                    stageShakeTime = 4;

                    playSoundInternal(7, 1);
                }
            }

            break;
        }
        case 174:
            if (x > 0) {
                Unit actor = (Unit) Entity.findById(x);

                if (actor != null) {
                    actor.activate();
                }
            }

            break;
        case 175:
            dragUnlocked = true;
            canDrag = true;
            // This reuses command 132 with group 1, variant 2, which sets lastChoice to 6 and both
            // choice timers to 12.
            runCommand(132, 1, 2, -1, -1);

            break;
        default:
            break;
        }
    }

    /**
     * An id with no matching entity is ignored.
     */
    static void dispatchToSprite(int id, int cmd, int arg, int extra) {
        Entity es;

        if ((es = Entity.findById(id)) != null) {
            es.handleCommand(cmd, arg, extra);
        }
    }

    private static void initMapState() {
        if (playerActor != null) {
            Unit.activeUnit = null;
        }

        if (playerActor != null) {
            if (!Unit.hidden) {
                currentWorld = playerActor;
            } else {
                if (Unit.activeUnit != null) {
                    currentWorld = Unit.activeUnit;
                }
            }
        }

        // The slot arrays are allocated only until the first checkpoint has been taken.
        if (!initialized) {
            activeSlots = new int[10][2];
            savedSlots = new int[10][2];
        }

        rectNBCount = 0;
        rectHead = 0;

        for (int i = 0; i < 3; i++) {
            counters[i] = 0;
        }

        // The camera starts at the anchor offset for the current world's facing, and the map
        // offset records its distance from that world.
        setCameraTargetOffset(((Entity) currentWorld).direction);
        camTargetX = anchorX;
        camTargetY = anchorY;
        camera.setPosition(camTargetX, camTargetY);

        mapOffsetX = ((Entity) camera).posX - ((Entity) currentWorld).posX;
        mapOffsetY = ((Entity) camera).posY - ((Entity) currentWorld).posY;

        menuFocus = 3;

        waitingForMove = false;

        hasMoved = false;
        actionCount = 0;

        // currentIndex must be a valid index into stageMusic.
        playSoundOptional(currentMusic = stageMusic[currentIndex], true);
    }
}
