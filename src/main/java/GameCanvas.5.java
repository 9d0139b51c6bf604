public final class GameCanvas extends GameUtils implements Constants {

    private static boolean coreLoaded;
    private static boolean assetsLoaded;
    
    public static boolean phase = false;
    private static int viewportWidth, viewportHeight;
    public static Unit playerActor;
    public static Unit cameraActor;
    
    private static int currentRoom = 0;
    
    private static Sprite effectSprite;
    
    private static boolean forceReturn;

    private static short[] scriptOffsets;
    private static byte[] scriptData;
    
    private static int[] scriptTicks;
    private static byte[] scriptTypes;
    private static byte[] activeFlags;
    private static int[] scriptLastPtrs;
    private static int[] scriptPtrs;
    private static int[] scriptEnds;
    private static int[] velX;
    private static int[] velY;
    
    private static Entity[] scriptActors;
    private static Entity[] npcs;

    private static int anchorX2;
    private static int anchorY2;

    private static int camTargetX;
    private static int camTargetY;
    
    private static Sprite bottomPanel;
    private static int cursorIndex;
    
    private static String contentText;
    
    private static int dialogMaxWidth;
    private static Sprite iconSprite;
    private static int itemIndex2;
    private static int itemCount3;
    private static int iconGap;
    
    private static int shopIndex;
    private static int shopSlot;
    private static int shopTotal;


    /**
     * Advances script track {@code scriptId} by one tick: runs the command block due at this tick
     * and sets up the per-tick motion towards the next block. Returns true once the track has ended.
     */
    private static boolean advanceScript(int scriptId) {
        // A pointer of -1 marks a finished track. The tick counter stops and no command runs.
        if (scriptPtrs[scriptId] == -1) {
            return true;
        }
        scriptTicks[scriptId]++;
        // Tick at which the current block fires (little-endian 16-bit)
        short val = (short) ((scriptData[scriptPtrs[scriptId] + 1] & 0xff) << 8 | scriptData[scriptPtrs[scriptId]] & 0xff);
        // Ticks are compared with == against a signed 16-bit value. Block ticks must therefore
        // rise strictly and stay within 0..32767. A block whose tick is already behind the counter
        // never fires, and the track keeps applying its last velocity.
        if (scriptTicks[scriptId] == val) {
            // Skip the 2-byte tick. The next byte is the command count, and each command is a
            // 1-byte opcode followed by its operands.
            int ptr = scriptPtrs[scriptId] + 2;
            int cmdCount = scriptData[ptr++] & 0xff;
            for (int i = 0; i < cmdCount; i++) {
                int code;
                // Unknown opcodes reach the default case, which skips no operand bytes, so every
                // opcode that carries operands needs its own case that advances ptr past all of
                // them. Otherwise the rest of the block is read from the wrong offset.
                switch (code = scriptData[ptr++] & 0xff) {
                    case 11:
                        {
                            short x = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short y = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // The magnitude is converted and the sign is put back afterwards, so x
                            // = -12 gives -toFixed(12).
                            camTargetX = (x < 0 ? -1 : 1) * toFixed(Math.abs(x));
                            camTargetY = (y < 0 ? -1 : 1) * toFixed(Math.abs(y));
                            break;
                        }
                    case 12:
                        {
                            short x = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short y = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // The target is given relative to the viewport centre. With
                            // viewportWidth 240 and x = 200, dx is 80.
                            int dx = x - viewportWidth / 2;
                            int dy = y - viewportHeight / 2;
                            camTargetX = (dx < 0 ? -1 : 1) * toFixed(Math.abs(dx));
                            camTargetY = (dy < 0 ? -1 : 1) * toFixed(Math.abs(dy));
                            break;
                        }
                    // One operand byte is skipped without effect.
                    case 13:
                        ptr++;
                        break;
                    case 14:
                        // The camera target becomes the anchor derived from the player's current
                        // heading.
                        setCameraTargetOffset(((Entity) playerActor).heading);
                        camTargetX = anchorX2;
                        camTargetY = anchorY2;
                        break;
                    case 21: // move actor
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // With no actor, or a weapon-type actor, the operands are still
                            // consumed and only the move is skipped.
                            if (scriptActors[scriptId] != null && !isWeaponType(scriptActors[scriptId])) {
                                scriptActors[scriptId].moveBy((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            }
                            break;
                        }
                    case 22: // set actor animation
                        {
                            // The animation index is read as unsigned 16-bit, while the NPC form
                            // in opcode 42 takes a single byte.
                            int animIdx = (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 2;
                            if (scriptActors[scriptId] != null && !isWeaponType(scriptActors[scriptId])) {
                                scriptActors[scriptId].setAnimation(animIdx, -1);
                            }
                            break;
                        }
                    case 23: // add actor flags
                        {
                            // 32-bit little-endian flag mask.
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            if (scriptActors[scriptId] != null) {
                                // Bit 0x800000 also toggles hidden, and the full mask, including
                                // that bit, still goes to setFlags.
                                if ((flags & 0x800000) != 0) {
                                    scriptActors[scriptId].hidden = true;
                                }
                                scriptActors[scriptId].setFlags(flags);
                            }
                            break;
                        }
                    case 24: // clear actor flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            if (scriptActors[scriptId] != null) {
                                if ((flags & 0x800000) != 0) {
                                    scriptActors[scriptId].hidden = false;
                                }
                                scriptActors[scriptId].clearFlags(flags);
                            }
                            break;
                        }
                    // Four operand bytes are skipped without effect.
                    case 31:
                        ptr += 2;
                        ptr += 2;
                        break;
                    // Two operand bytes are skipped without effect.
                    case 32:
                        ptr += 2;
                        break;
                    case 34:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            dispatchToSprite(nx, ny, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            dispatchToSprite(iid, aid, bid, -1);
                            break;
                        }
                    case 36:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short cid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            dispatchToSprite(iid, aid, bid, cid);
                            break;
                        }
                    case 37:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, -1, -1, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, -1, -1, -1);
                            break;
                        }
                    case 39:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, bid, -1, -1);
                            break;
                        }
                    case 41: // move NPC
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // npcs[scriptId] is dereferenced without a null check, so NPC opcodes
                            // require an NPC bound to this track.
                            npcs[scriptId].moveBy((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            break;
                        }
                    case 42: // set NPC animation
                        {
                            int ta = scriptData[ptr++] & 0xff;
                            npcs[scriptId].setAnimation(ta, -1);
                            break;
                        }
                    case 43: // add NPC flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            // Here, unlike the actor opcodes, a set 0x800000 bit only changes
                            // hidden, and the remaining bits are not passed to setFlags.
                            if ((flags & 0x800000) != 0) {
                                npcs[scriptId].hidden = true;
                                break;
                            }
                            npcs[scriptId].setFlags(flags);
                            break;
                        }
                    case 44: // clear NPC flags
                        {
                            int flags = (scriptData[ptr + 3] & 0xff) << 24 | (scriptData[ptr + 2] & 0xff) << 16
                                    | (scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff;
                            ptr += 4;
                            // When 0x800000 is set, only hidden is cleared, and the remaining bits
                            // are not passed to clearFlags.
                            if ((flags & 0x800000) != 0) {
                                npcs[scriptId].hidden = false;
                                break;
                            }
                            npcs[scriptId].clearFlags(flags);
                            break;
                        }
                    case 50:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(100, iid, aid, -1, -1);
                            break;
                        }
                    case 62:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(113, iid, -1, -1, -1);
                            break;
                        }
                    case 63:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short cid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(iid, aid, bid, cid, -1);
                            break;
                        }
                    case 65:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(117, iid, -1, -1, -1);
                            break;
                        }
                    case 68:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(122, iid, aid, -1, -1);
                            break;
                        }
                    case 73:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(130, iid, aid, -1, -1);
                            break;
                        }
                    case 75:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(132, iid, aid, -1, -1);
                            break;
                        }
                    case 76:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(133, iid, aid, -1, -1);
                        }
                        // falls through
                    case 77:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(134, iid, aid, -1, -1);
                        }
                        // falls through
                    case 78:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short bid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(135, iid, aid, bid, -1);
                            break;
                        }
                    case 79:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(136, iid, aid, -1, -1);
                            break;
                        }
                    case 80:
                        {
                            short iid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short aid = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(138, iid, aid, -1, -1);
                            break;
                        }
                    case 87:
                        {
                            byte bByte = scriptData[ptr++];
                            // Only a zero argument starts the transition and timer 5. Other values
                            // consume the byte and do nothing.
                            if (bByte == 0) {
                                Transition.enter(0, 100, 1, 4);
                                setTimer(5, 10);
                            }
                            break;
                        }
                    case 88:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            short ny = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            setViewOffset((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), (ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)));
                            break;
                        }
                    case 89: // dialog with optional icon
                        {
                            // Operand layout: 6 skipped bytes, a 16-bit dialog id, 1 skipped byte,
                            // the dialog argument, ubx, a 16-bit cursor id, 1 skipped byte, b63, a
                            // 16-bit entity id and a 1-byte item index, 18 bytes in all.
                            ptr += 2;
                            ptr += 2;
                            ptr += 2;
                            short dialogId = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            ptr++;
                            byte dialogArg = scriptData[ptr++];
                            showDialog(-1, dialogId, -1, 178, -1, dialogArg, 33);
                            setDialogMode(-1);
                            byte ubx = scriptData[ptr++];
                            short cursorId = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            ptr++;
                            setCursor(ubx, cursorId, true);
                            byte b63 = scriptData[ptr++];
                            // The shop fields are reset only when b63 is 1, cursorIndex is not 1
                            // and contentText is set.
                            if (b63 == 1) {
                                int w = 30;
                                if (cursorIndex != 1 && contentText != null) {
                                    shopSlot = w;
                                    shopIndex = 0;
                                    shopTotal = 0;
                                }
                            }
                            short nextArg = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            byte nextArg1 = scriptData[ptr++];
                            Entity ent;
                            // An entity id of zero or below means no icon, and the icon fields
                            // keep their previous values.
                            if ((ent = nextArg <= 0 ? null : Entity.findById(nextArg)) != null) {
                                Sprite spt = ent.sprite;
                                // These entity kinds are drawn through effectSprite instead of
                                // their own sprite. Frame 3 or 2 is chosen by whether the entity
                                // is active, and type 6 uses frame 6.
                                if (ent.kind == 2 && ent.subKind == 0 || ent.kind == 0 && ent.subKind == 7) {
                                    effectSprite.setFrame(Entity.isActive(ent) ? 3 : 2, -1);
                                    spt = effectSprite;
                                } else if (ent.type == 6) {
                                    effectSprite.setFrame(6, -1);
                                    spt = effectSprite;
                                }
                                iconSprite = spt;
                                itemIndex2 = nextArg1;
                                if (iconSprite != null) {
                                    // Item index 0 clears bit 0 of the icon sprite's flags and
                                    // uses the fixed 16/32 layout. Any other value sets that bit
                                    // and derives itemCount3 from dialogMaxWidth. For example, a
                                    // width of 200 gives 184.
                                    if (itemIndex2 == 0) {
                                        iconSprite.flags &= ~1;
                                    } else {
                                        iconSprite.flags |= 1;
                                    }
                                    itemCount3 = dialogMaxWidth - 16;
                                    if (itemIndex2 == 0) {
                                        itemCount3 = 16;
                                        iconGap = 32;
                                    }
                                    layoutDialog();
                                }
                            }
                            break;
                        }
                    case 90:
                        runCommand(175, -1, -1, -1, -1);
                        break;
                    case 91:
                        {
                            byte vby = scriptData[ptr++];
                            // Any positive byte selects column 1, and zero or negative selects
                            // column 0. The column must be loaded before getTypeValue reads it.
                            if (vby > 0) {
                                Unit.loadTypeColumn(1);
                            } else {
                                Unit.loadTypeColumn(0);
                            }
                            cameraActor.setAnimation(Unit.getTypeValue(2), -1);
                            break;
                        }
                    case 100:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            byte lfl = scriptData[ptr++];
                            // Unlike opcodes 21 and 22, this has no null or weapon-type check, so
                            // it requires an actor bound to this track.
                            scriptActors[scriptId].startMotion(nx, lfl, true);
                            break;
                        }
                    case 101:
                        {
                            byte lpf = scriptData[ptr++];
                            ((Entity) scriptActors[scriptId]).drawPriority = lpf + 10;
                            break;
                        }
                    case 102:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            // While forceReturn is set, the operand is consumed but the command is
                            // not run.
                            if (!forceReturn) {
                                runCommand(169, nx, -1, -1, -1);
                            }
                            break;
                        }
                    case 103:
                        {
                            byte lpf;
                            setScriptFlag((lpf = scriptData[ptr++]) > 0);
                            break;
                        }
                    case 104:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(172, nx, -1, -1, -1);
                            break;
                        }
                    case 105:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(173, nx, -1, -1, -1);
                            break;
                        }
                    case 106:
                        {
                            short nx = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                            ptr += 2;
                            runCommand(174, nx, -1, -1, -1);
                            break;
                        }
                    default:
                        break;
                }
            }
            // Velocities are reset before the look-ahead. A next block whose first command is not
            // the matching move opcode for this track type therefore leaves the object still until
            // it fires.
            velX[scriptId] = 0;
            velY[scriptId] = 0;
            // This keeps the start of the block that just fired.
            scriptLastPtrs[scriptId] = scriptPtrs[scriptId];
            // The track ends once the read position reaches scriptEnds, so the end offset must
            // fall exactly on a block boundary.
            if (ptr >= scriptEnds[scriptId]) {
                scriptPtrs[scriptId] = -1;
            } else {
                scriptPtrs[scriptId] = ptr;
                // Spread the next block's target position over the ticks until it fires
                int s = scriptTicks[scriptId];
                // This is the tick of the next block, signed 16-bit like val.
                int e = (short) ((scriptData[ptr + 1] & 0xff) << 8 | scriptData[ptr] & 0xff);
                switch (scriptTypes[scriptId]) {
                    case 1: // camera
                        if (scriptData[ptr + 3] == 11) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)));
                            
                            velX[scriptId] = fixedDiv(nx - camTargetX, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            velY[scriptId] = fixedDiv(ny - camTargetY, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                        } else if (scriptData[ptr + 3] == 12) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) - viewportWidth / 2 < 0 ? -1
                                    : 1) * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)
                                    - viewportWidth / 2));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) - viewportHeight / 2 < 0 ? -1
                                    : 1) * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)
                                    - viewportHeight / 2));
                            
                            velX[scriptId] = fixedDiv(nx - camTargetX, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            velY[scriptId] = fixedDiv(ny - camTargetY, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                        } else if (scriptData[ptr + 3] == 14) {
                            setCameraTargetOffset(((Entity) playerActor).heading);
                            int nx = anchorX2;
                            int ny = anchorY2;
                            
                            velX[scriptId] = fixedDiv(nx - camTargetX, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            velY[scriptId] = fixedDiv(ny - camTargetY, (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                        }
                        break;
                    case 2: // actor
                        // Velocity is set only when the next block starts with a move-actor
                        // command and the actor is present and not a weapon type.
                        if (scriptActors[scriptId] != null && !isWeaponType(scriptActors[scriptId]) && scriptData[ptr + 3] == 21) {
                            int nx = ((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff)));
                            int ny = ((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff) < 0 ? -1 : 1)
                                    * toFixed(Math.abs((short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff)));
                            
                            // The distance is measured from the actor's current position, so any
                            // move made by the block that just fired is already included.
                            velX[scriptId] = fixedDiv(fixedSub(nx, ((Entity) scriptActors[scriptId]).posX), (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            velY[scriptId] = fixedDiv(fixedSub(ny, ((Entity) scriptActors[scriptId]).posY), (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            if (scriptActors[scriptId].isUnit()) {
                                Unit unit = (Unit) scriptActors[scriptId];
                                ((Entity) unit).heading = directionBetween(nx, ny, ((Entity) unit).posX, ((Entity) unit).posY);
                                int ta = -1;
                                // Units of type 5 or 6 in stance 5..10 also take moveByStep(5) as
                                // they start this motion.
                                if (((Entity) unit).type == 5 && unit.stance >= 5 && unit.stance <= 10) {
                                    ta = 5;
                                } else if (((Entity) unit).type == 6 && unit.stance >= 5 && unit.stance <= 10) {
                                    ta = 5;
                                }
                                if (ta > -1) {
                                    unit.moveByStep(ta, -1);
                                }
                            }
                        }
                        break;
                    case 3: // NPC
                        // NPC velocity is set only when the next block starts with opcode 41.
                        if (scriptData[ptr + 3] == 41) {
                            short nx = (short) ((scriptData[ptr + 4 + 1] & 0xff) << 8 | scriptData[ptr + 4] & 0xff);
                            short ny = (short) ((scriptData[ptr + 6 + 1] & 0xff) << 8 | scriptData[ptr + 6] & 0xff);
                            
                            velX[scriptId] = fixedDiv(fixedSub((nx < 0 ? -1 : 1) * toFixed(Math.abs(nx)), ((Entity) npcs[scriptId]).posX), (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                            velY[scriptId] = fixedDiv(fixedSub((ny < 0 ? -1 : 1) * toFixed(Math.abs(ny)), ((Entity) npcs[scriptId]).posY), (e - s < 0 ? -1 : 1) * toFixed(Math.abs(e - s)));
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((activeFlags[scriptId] & 1) != 0) {
            switch (scriptTypes[scriptId]) {
                case 1:
                    // The camera target accumulates velocity on non-firing ticks. On the firing
                    // tick, the block's own command sets the target directly.
                    camTargetX += velX[scriptId];
                    camTargetY += velY[scriptId];
                    break;
                case 2:
                    if (scriptActors[scriptId] != null && !isWeaponType(scriptActors[scriptId])) {
                        // The new position is built from posX plus the velocity and set through
                        // setX and setY.
                        scriptActors[scriptId].setX(((Entity) scriptActors[scriptId]).posX + velX[scriptId]);
                        scriptActors[scriptId].setY(((Entity) scriptActors[scriptId]).posY + velY[scriptId]);
                    }
                    break;
                case 3:
                    npcs[scriptId].setX(((Entity) npcs[scriptId]).posX + velX[scriptId]);
                    npcs[scriptId].setY(((Entity) npcs[scriptId]).posY + velY[scriptId]);
                    break;
                default:
                    break;
            }
        }
        // This returns false on the tick that ran the last block. True is only returned from the
        // next call on, when the pointer is already -1.
        return false;
    }

}
