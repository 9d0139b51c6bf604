import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends GameUtils implements Constants {

    public static boolean isPaused;
    public static boolean hudHidden;
    private static boolean assetsLoaded;
    private static int selectedIndex = -1;
    public static Sprite2[] sprites;          // sprite bank
    public static Sprite2[] buttons;          // font bank
    private static Sprite2[] dialogSprites;
    private static Sprite highlight;

    private static boolean isSplash = false;
    private static int stateCounter;

    public static boolean paused   = false;
    private static boolean dialogOpen = false;
    private static Sprite background = null;
    static int[] cameraBounds = new int[4];
    static boolean hasMoved;
    public static Unit playerActor;
    public static Unit cameraActor;
    public static Unit currentWorld;
    public static int difficulty = 1;
    private static int bestLevel = 0;

    private static int fontSize = 14;
    private static int levelIndex;
    private static int comboCount = 0;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static int saveSlot;
    private static int fadeA;
    private static int fadeB;
    private static boolean finishRequested;
    private static int lastSound;
    private static int cursorX;

    static boolean isInvincible;
    private static boolean isCheatEnabled;
    private static int[] layoutE;
    private static short[] animOffsets;
    public static byte[] saveData;

    private static int cursorX2;
    private static int cursorY2;
    private static int[] playerPos;
    private static int[] playerSpeed;
    private static int playerIndex;
    private static int ownerIndex;
    private static boolean[][] flagGrid;
    private static int[][][] slotGrid;
    private static int pendingAction;
    private static int exitId;
    private static int exitTarget;

    private static boolean hasTargets;
    private static boolean isLightOn;
    private static boolean isAlarmOn;
    private static int doorIndex;
    private static int lightIndex;
    private static byte[] audioBuffer;
    private static Sprite cursorSprite2;
    private static Sprite2 contentFont;
    private static Sprite2 dialogBodyFont;
    private static int fadeTimer;
    private static int dialogScroll;
    private static int backgroundColor;
    private static int fadeAlpha;
    private static int boxStyleFlags;
    private static int cursorIndex;
    private static String contentText;
    private static String titleText;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogMaxWidth;
    private static int fadeStep;
    private static int bodyHeight;
    private static int iconGap;
    private static int boxStyle;
    private static short[] iconPool;
    private static short[] bodyLines;
    private static int bottomOffset;
    private static Sprite iconSprite;
    private static int iconIndex;
    private static int textWidth;
    private static int dialogMargin;
    private static int focusIndex;
    private static int focusArg;
    private static boolean focusChanged;
    private static int bankSlot;

    private static int dialogKind;
    private static int shopTotal;
    private static int shopDelay;
    private static int bankLimit;
    private static int bankDelay;
    private static int[][] imageCache;
    private static Image[] cacheImages;
    private static int cacheIndex;
    private static boolean soundEnabled;

    private static String[] mimeTypes;
    private static byte[] soundMagic;
    private static byte[] midiHeader;
    private static Player[] soundPlayers;
    private static Player[] channelPlayers;
    private static int[] playerHandles;
    private static int[] playerStates;
    private static int[] playerVolumes;
    private static int[] playerLoops;
    private static int activePlayer;
    private static int pendingPlayer;
    private static int[] playerTimes;
    private static char[] punctuationChars;
    private static int[] soundIds;
    private static int[][] soundGroups;
    static int clearCount;
    private static long elapsedMillis;
    static int hitsTaken;
    private static int bonus;
    private static int[] savedStats;
    private static long[] frameTimes;
    private static int[][] activeSlots;
    private static int[][] mapGridB;

    /**
     * Puts back the game state from the saved fields and the entity records in audioBuffer. The
     * player or camera position is set before entities are restored. The commands at the end run
     * after all entities are in place.
     */
    private static void restoreState() {
        clearCount = savedStats[0];
        hitsTaken = savedStats[1];
        for (int i = 0; i < activeSlots.length; i++) {
            System.arraycopy(mapGridB[i], 0, activeSlots[i], 0, activeSlots[i].length);
        }
        isInvincible = isAlarmOn;
        hasMoved = isLightOn;
        Transition.fadeMode = doorIndex;
        Transition.fadeLevel = lightIndex;
        cursorX2 = playerSpeed[0];
        cursorY2 = playerSpeed[1];
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 12; col++) {
                Unit.cellFlags[row][col] = flagGrid[row][col];
                // Copies exactly 8 entries for each of the 2 x 12 cells, so every saved slot array
                // must hold at least 8.
                System.arraycopy(slotGrid[row][col], 0, Unit.frames[row][col], 0, 8);
            }
        }
        // A playerIndex of -1 means no unit is re-activated.
        if (playerIndex != -1) {
            ((Unit) Entity.get(playerIndex)).activate();
        }
        if (!isSpecialMode()) {
            playerActor.setHeading(ownerIndex);
            // A heading of 1 overrides the saved heading when the anchor's third value is zero or
            // below.
            if (playerActor.anchor != null && playerActor.anchor[2] <= 0) {
                playerActor.setHeading(1);
            }
            int[] costs = playerActor.getCostRow(6);
            playerActor.goalCosts[1] = costs[7];
            playerActor.goalCosts[2] = costs[7];
            // Positive goal costs at index 1 clear the costs at indexes 3 and 4.
            if (playerActor.goalCosts[1] > 0) {
                playerActor.goalCosts[4] = 0;
                playerActor.goalCosts[3] = 0;
            }
            playerActor.setPosition(playerPos[0], playerPos[1]);
        } else {
            cameraActor.setPosition(playerPos[0], playerPos[1]);
            if (hasTargets) {
                Unit.loadTypeColumn(1);
                cameraActor.assignTarget(Unit.getTypeValue(2), -1);
            }
        }
        hasMoved = isLightOn;
        for (int i = 0; i < Entity.entities.length; i++) {
            Entity entity;
            if ((entity = Entity.entities[i]) != null && entity.active) {
                int found = 0;
                int offset = 0;
                // saved entity records are 20 bytes each, keyed by entity id
                while (offset < 400) {
                    int base = offset * 20;
                    if (readShort(audioBuffer, base) != entity.id) {
                        offset++;
                        continue;
                    }
                    // The sign is split off and the conversion runs on the magnitude, so a stored
                    // -3 becomes the negative of toFixed(3), not toFixed of a negative value.
                    entity.setPosition((readShort(audioBuffer, base + 2) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(readShort(audioBuffer, base + 2))),
                            (readShort(audioBuffer, base + 4) < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(readShort(audioBuffer, base + 4))));
                    entity.state = readShort(audioBuffer, base + 6);
                    byte[] data = audioBuffer;
                    int pos = base + 8;
                    // Bytes 8 to 11 form one little-endian int: the low byte comes first, so the
                    // bytes 01 00 00 80 read as 0x80000001.
                    entity.flags = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16
                            | (data[pos] & 0xff) << 24;
                    entity.action = readShort(audioBuffer, base + 12);
                    short soundParam = readShort(audioBuffer, base + 14);
                    entity.direction = readByte(audioBuffer, base + 16);
                    entity.mode = readByte(audioBuffer, base + 17);
                    entity.visible = readByte(audioBuffer, base + 18) > 0;
                    boolean flag = readByte(audioBuffer, base + 19) > 0;
                    // Only an airborne entity that was unmarked and whose record sets the flag
                    // goes through mark(). Every other entity has its saved action reapplied.
                    if (!entity.marked && flag && Unit.isAirborne(entity.type)) {
                        ((Unit) entity).mark();
                    } else {
                        entity.setAction(entity.action, entity.direction, true);
                    }
                    // Runs after the action or mark step, so the saved animation frame is the one
                    // left in place.
                    if (entity.animation != null) {
                        entity.animation.setFrame(soundParam);
                    }
                    // Assigned only after the check above, because that check must see the marked
                    // value from before the restore.
                    entity.marked = flag;
                    // An airborne entity restored in state 7 has its health set to 0.
                    if (Unit.isAirborne(entity.type) && entity.state == 7) {
                        entity.health = 0;
                    }
                    found = 1;
                    break;
                }
                // An active entity with no saved record gets type -1.
                if (found == 0) {
                    entity.type = -1;
                }
            }
        }
        if (pendingAction > 0) {
            runCommand(100, 0, pendingAction, -1, -1);
        }
        if (!isSpecialMode()) {
            runCommand(113, ((Entity) playerActor).id, -1, -1, -1);
            // An exitId other than 0 hands control to that unit, placed on the player. This
            // returns before activeUnit is cleared.
            if (exitId != 0) {
                ((Entity) (Unit.activeUnit = Unit.getById(exitId))).mode = 4;
                Unit.activeUnit.setPosition(((Entity) playerActor).x, ((Entity) playerActor).y);
                playerActor.enterMap();
                Unit.killCount = 0;
                Unit.counter = exitTarget;
                return;
            }
            Unit.activeUnit = null;
            currentWorld = playerActor;
            return;
        }
        runCommand(113, ((Entity) cameraActor).id, -1, -1, -1);
    }

    static boolean needsAttention(Entity entity) {
        switch (entity.type) {
            case 2:
                if (entity.params[9] == 1) {
                    return true;
                }
                return false;
            case 4:
            case 6:
            case 8:
            case 12:
            case 16:
            case 18:
            case 21:
            case 22:
            case 24:
            case 27:
            case 28:
            case 32:
            case 33:
            case 40:
            case 43:
                return true;
            case 23:
                if (entity.params[2] == 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static boolean hasSelection() {
        if (cursorIndex != -1) {
            return true;
        }
        return false;
    }

    public static boolean hasFocus() {
        if (focusIndex >= 0) {
            return true;
        }
        return false;
    }

    private static void clearCursorIndex() {
        cursorIndex = -1;
    }

    private static void showDialog(int titleId, int bodyId, int width, int height, int maxWidth, int cursor, int style) {
        String titleCopy = getText(titleId);
        String bodyCopy = getText(bodyId);
        int styleCopy = style;
        int cursorCopy = cursor;
        int maxWidthCopy = maxWidth;
        int heightCopy = height;
        int widthCopy = width;
        String bodyText = bodyCopy;
        String titleTextCopy = titleCopy;
        int styleValue = styleCopy;
        int maxValue = maxWidthCopy;
        int heightValue = heightCopy;
        int widthValue = widthCopy;
        // -1 means half the screen and -2 the full screen: width 88 or 176, height 104 or 208.
        dialogWidth = widthValue == -1 ? 176 / 2 : widthValue == -2 ? 176 : widthValue;
        dialogHeight = heightValue == -1 ? 208 / 2 : heightValue == -2 ? 208 : heightValue;
        dialogMaxWidth = maxValue;
        boxStyle = styleValue;
        int cursorValue = cursorCopy;
        String bodyOut = bodyText;
        String titleOut = titleTextCopy;
        contentText = bodyOut;
        cursorIndex = cursorValue;
        titleText = titleOut;
        boxStyleFlags = 0;
        backgroundColor = -1811939328;
        iconSprite = null;
        iconIndex = 0;
        Sprite2 sprite = buttons[0];
        Sprite2 lg1 = buttons[1];
        Sprite2 fontA = sprite;
        // The font bank is rechecked each time, but the line height is recomputed only when the
        // fonts change.
        if (dialogBodyFont != fontA || contentFont != lg1) {
            dialogBodyFont = fontA;
            contentFont = lg1;
            bottomOffset = lg1.getSpacing() + contentFont.getHeight();
        }
        layoutDialog();
        dialogScroll = 0;
        fadeTimer = 0;
        dialogMargin = 20;
        int color = 65544;
        fadeAlpha = 65544;
        setCursor(5, -1, true);
        bankSlot = -1;
        // A cursor of 1 opens dialog mode 0. Every other cursor value opens mode 1.
        if (cursorIndex == 1) {
            setDialogMode(0);
            return;
        }
        setDialogMode(1);
    }

    private static void layoutDialog() {
        // With neither a title nor a body there is nothing to show, so the cursor is cleared to
        // -1.
        if (contentText == null && titleText == null) {
            cursorIndex = -1;
            return;
        }
        if (bottomOffset < 10) {
            bottomOffset = contentFont.getSpacing() + contentFont.getHeight();
        }
        // A negative limit means full width. A limit of 0 fits the text plus a 20 px margin,
        // capped at 176: a 100 px string gives 120 and a 200 px string gives 176. Cursor 1 forces
        // at least 110.
        if (dialogMaxWidth < 0) {
            dialogMaxWidth = 176;
        } else if (dialogMaxWidth == 0) {
            if (contentText != null) {
                contentFont.measure(contentText);
                dialogMaxWidth = Math.min(Sprite2.measuredWidth + 20, 176);
            } else {
                dialogBodyFont.measure(titleText);
                dialogMaxWidth = Math.min(Sprite2.measuredWidth + 20, 176);
            }
        } else if (cursorIndex == 1) {
            dialogMaxWidth = Math.max(dialogMaxWidth, 110);
        }
        // The 20 px margin is taken off, and 32 more when an icon is shown.
        textWidth = dialogMaxWidth - 20;
        if (iconSprite != null) {
            textWidth -= 32;
        }
        if (contentText == null) {
            fadeStep = 0;
        } else {
            // Element 0 of the wrap result is used as the line count. Both arrays must hold at
            // least bodyLines.length entries. For example, 3 lines at 14 px give a body of 42 and
            // a gap of 62.
            System.arraycopy(layoutText(contentFont, contentText, textWidth), 0, iconPool, 0, bodyLines.length);
            short firstPitch = iconPool[0];
            fadeStep = bottomOffset * firstPitch;
        }
        iconGap = fadeStep + 20;
        if (titleText != null) {
            System.arraycopy(layoutText(dialogBodyFont, titleText, textWidth), 0, bodyLines, 0, bodyLines.length);
            bodyHeight = (dialogBodyFont.getSpacing() + dialogBodyFont.getHeight()) * bodyLines[0];
            // The title block adds its height plus a 20 px gap. Cursor 1 then reserves one more
            // line for the choice row.
            iconGap += bodyHeight + 20;
        }
        switch (cursorIndex) {
            case 1:
                iconGap += 20 + bottomOffset - contentFont.getSpacing();
                break;
            default:
                break;
        }
        if (cursorSprite2 == null) {
            (cursorSprite2 = new Sprite(sprites[16], 0, 0)).setAnimation(4, -1);
        }
    }

    private static void setDialogMode(int mode) {
        dialogKind = mode;
        switch (mode) {
            case 0:
                shopTotal = 0;
                shopDelay = 50;
                return;
            case 1:
                bankLimit = 0;
                bankDelay = 50;
                break;
            default:
                break;
        }
    }

    private static void setCursor(int index, int arg, boolean flag) {
        focusIndex = index;
        focusArg = arg;
        focusChanged = true;
        // Clearing the focus with -1 resets fadeAlpha to 8.
        if (index == -1) {
            int defaultAlpha = 8;
            fadeAlpha = 8;
        }
    }

    /**
     * Keeps up to 4 solid 32x32 images keyed by colour. Entry [0] of a slot is an age counter and
     * entry [1] is the colour. The search stops at a matching colour, at the last slot, or at the
     * first slot whose age is 0, and that slot is reused.
     */
    private static void cacheTintImage(int color) {
        // The arrays are allocated only while cacheIndex is -1.
        if (cacheIndex == -1) {
            cacheImages = new Image[4];
            imageCache = new int[4][2];
            cacheIndex = 0;
        }
        int wanted = color;
        int found = 0;
        cacheIndex = 0;
        while (cacheIndex < imageCache.length) {
            if (imageCache[cacheIndex][1] == wanted) {
                found = 1;
                break;
            }
            if (cacheIndex == imageCache.length - 1 || imageCache[cacheIndex][0] == 0) {
                break;
            }
            cacheIndex++;
        }
        // The null check is needed because colour 0 matches an empty slot's default colour even
        // though no image exists for it yet.
        if (found == 0 || cacheImages[cacheIndex] == null) {
            int slot = cacheIndex;
            int fill = wanted;
            int target = slot;
            // 1024 pixels is 32 x 32, one square tile of the fill colour with alpha kept.
            int[] pixels = new int[1024];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = fill;
            }
            cacheImages[target] = Image.createRGBImage(pixels, 32, 32, true);
            imageCache[cacheIndex][1] = wanted;
        }
        // The slot just used gets age 4. drawFrame then lowers every non-zero age by one per call,
        // so a colour unused for several calls reaches 0 and its slot can be reused.
        imageCache[cacheIndex][0] = 4;
    }

    static void drawFrame(Graphics graphics, int x, int y, int w, int h, int mode, int color) {
        // A negative width or height draws nothing and leaves the cache ages untouched.
        if (w >= 0 && h >= 0) {
            cacheTintImage(color);
            for (int i = 0; i < imageCache.length; i++) {
                if (imageCache[i][0] > 0) {
                    int[] cache = imageCache[i];
                    cache[0]--;
                }
            }
            GameUtils.setClip(graphics, x, y, w, h);
            // One extra row and column cover any remainder. For example, w 176 gives 6 columns
            // (192 px), and the clip trims the excess to w.
            int cols = w / 32 + 1;
            int rows = h / 32 + 1;
            int r = 0;
            int py = y;
            while (r < rows) {
                int c = 0;
                int px = x;
                while (c < cols) {
                    GameUtils.drawImage(cacheImages[cacheIndex], px, py, 20);
                    c++;
                    px += 32;
                }
                r++;
                py += 32;
            }
            // The clip is reset to the full 176 x 208 screen after each clipped pass.
            GameUtils.setClip(graphics, 0, 0, 176, 208);
            switch (mode) {
                case 0: {
                    Sprite2 frame;
                    // Border frames: 49 and 50 tile the top and bottom, 47 and 48 tile the sides,
                    // and 51 to 54 are the corners.
                    int tileW = (frame = sprites[16]).getFrameWidth(49);
                    int tileH;
                    if ((tileH = frame.getFrameHeight(47)) <= 0) {
                        // Falls back to 32 so the side loop below always advances.
                        tileH = 32;
                    }
                    GameUtils.setClip(graphics, x, 0, w, 208);
                    for (int px = x; px < x + w; px += tileW) {
                        frame.paintFrame(graphics, 49, px + 50, y, 0);
                        frame.paintFrame(graphics, 50, px + 50, y + h, 0);
                    }
                    GameUtils.setClip(graphics, 0, y, 176, h);
                    for (int sideY = y; sideY < y + h; sideY += tileH) {
                        frame.paintFrame(graphics, 47, x, sideY, 0);
                        frame.paintFrame(graphics, 48, x + w, sideY, 0);
                    }
                    GameUtils.setClip(graphics, 0, 0, 176, 208);
                    frame.paintFrame(graphics, 51, x, y, 0);
                    frame.paintFrame(graphics, 52, x + w, y, 0);
                    frame.paintFrame(graphics, 53, x, y + h, 0);
                    frame.paintFrame(graphics, 54, x + w, y + h, 0);
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    public static void playSound(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundAt(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundQueued(int id) {
        playSoundInternal(id, 1);
    }

    public static void playSoundOptional(int id, boolean flag) {
        playSoundInternal(id, flag ? 0 : 1);
    }

    public static void stopSoundIfOn(int id) {
        if (soundEnabled) {
            int unused = 0;
            stopSound(0);
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 1; i++) {
            int unused = 0;
            stopSound(0);
        }
    }

    private static void setSoundEnabled(boolean flag) {
        soundEnabled = flag;
        saveSetting(0, (byte) (soundEnabled ? 1 : 0));
        if (!flag) {
            stopAllSounds();
        }
    }

    private static void loadSound(int id) {
        try {
            byte[] data = GameUtils.loadResource(id);
            byte[] dataCopy = data;
            byte[] dataCopy2 = data;
            int typeIndex;
            if (data != null && dataCopy2.length >= 4) {
                int found = -1;
                byte head = dataCopy2[0];
                // The format is chosen by matching the first byte against soundMagic. Data under 4
                // bytes or with no match gets -1 and no player.
                for (int i = 0; i < soundMagic.length; i++) {
                    if (head == soundMagic[i]) {
                        found = i;
                        break;
                    }
                }
                typeIndex = found;
            } else {
                typeIndex = -1;
            }
            int mimeIndex = typeIndex;
            playerTimes[id] = mimeIndex;
            soundPlayers[id] = createPlayerFromBytes(dataCopy, mimeIndex);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static Player createPlayerFromBytes(byte[] data, int typeIndex) {
        if (typeIndex == -1) {
            return null;
        }
        try {
            Player player;
            // mimeTypes is indexed in step with soundMagic.
            if ((player = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[typeIndex])) == null) {
                return null;
            }
            return player;
        } catch (Exception e1) {
            return null;
        }
    }

    private static void stopSound(int channel) {
        if (channelPlayers[channel] == null) {
            return;
        }
        try {
            channelPlayers[channel].stop();
        } catch (Exception e1) {
        }
        // The channel is marked idle even if stop() threw.
        playerHandles[channel] = -1;
        playerStates[channel] = 1;
        channelPlayers[channel] = null;
    }

    private static void playSoundInternal(int id, int loops) {
        // Ids are limited to 0 to 34. A playerTimes value of -1 marks a sound with no recognised
        // format, and nothing plays for it.
        if (id >= 0 && id < 35 && soundEnabled && playerTimes[id] != -1) {
            // Only one channel exists. While it plays, ids above 6 never interrupt it, and a lower
            // id interrupts only if its midiHeader value is higher than the current sound's.
            if (isSoundPlaying(0)) {
                if (id > 6) {
                    return;
                }
                if (playerHandles[0] != -1 && midiHeader[playerHandles[0]] >= midiHeader[id]) {
                    return;
                }
            }
            int unused = 0;
            stopSound(0);
            channelPlayers[0] = soundPlayers[id];
            try {
                channelPlayers[0].setLoopCount(1);
                channelPlayers[0].start();
                playerHandles[0] = id;
                playerStates[0] = 1;
            } catch (Exception e1) {
                Exception e2 = e1;
                e1.printStackTrace();
                playerHandles[0] = -1;
                playerStates[0] = 1;
            }
            // Starting a new sound discards both saved sound slots.
            resetSoundState();
            return;
        }
    }

    /**
     * Saves the playing sound into the slot. If nothing plays, a pending slot's sound is moved
     * there and the pending slot is emptied, unless both are the same slot. Otherwise the slot is
     * marked empty with -1. Playback then stops.
     */
    private static void saveSoundState(int slot) {
        if (isSoundPlaying(0)) {
            playerVolumes[slot] = playerHandles[0];
            playerLoops[slot] = playerStates[0];
        } else if (pendingPlayer != -1 && activePlayer >= 0) {
            playerVolumes[slot] = playerVolumes[pendingPlayer];
            playerLoops[slot] = playerLoops[pendingPlayer];
            if (slot != pendingPlayer) {
                playerVolumes[pendingPlayer] = -1;
                playerLoops[pendingPlayer] = 1;
            }
        } else {
            playerVolumes[slot] = -1;
            playerLoops[slot] = 1;
        }
        for (int i = 0; i < 1; i++) {
            stopSound(0);
        }
        activePlayer = -1;
        pendingPlayer = -1;
    }

    /**
     * A slot holding -1 has nothing saved, so the queue is cleared instead.
     */
    private static void queueSound(int pending) {
        if (playerVolumes[pending] != -1) {
            pendingPlayer = pending;
            activePlayer = 10;
            return;
        }
        pendingPlayer = -1;
        activePlayer = -1;
    }

    private static boolean isSoundPlaying(int channel) {
        if (channelPlayers[0] != null) {
            try {
                // 400 is Player.STARTED, so a prefetched or paused player counts as not playing.
                if (channelPlayers[0].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
        return false;
    }

    private static void resetSoundState() {
        for (int i = 0; i < 2; i++) {
            playerVolumes[i] = -1;
            playerLoops[i] = 1;
        }
        pendingPlayer = -1;
        activePlayer = -1;
    }

    static String getText(int id) {
        int index;
        // Ids of 1000 and above map to 170 plus the remainder, so 1005 reads string 175. Negative
        // ids give null.
        if ((index = id >= 1000 ? 170 + id % 1000 : id) < 0) {
            return null;
        }
        return GameUtils.getString(index);
    }

    private static String replaceSubstring(String text, String target, String replacement) {
        if (text == null) {
            return null;
        }
        // A null target or replacement returns the text unchanged.
        if (target != null && replacement != null) {
            StringBuffer buffer = new StringBuffer(256);
            int from = 0;
            int last = 0;
            int indexOf;
            while ((indexOf = text.indexOf(target, from)) > -1) {
                buffer.append(text.substring(from, indexOf));
                buffer.append(replacement);
                last = from = indexOf + target.length();
            }
            buffer.append(text.substring(last));
            return buffer.toString();
        }
        return text;
    }

    private static void loadFonts() {
        if (buttons[1] == null) {
            buttons[1] = loadSprite(1, false);
        }
        if (buttons[0] == null) {
            buttons[0] = loadSprite(0, false);
        }
        buttons[1].setPalette(0);
        short[] widths = (short[]) GameUtils.loadObject(3);
        buttons[1].setCharWidths(widths);
        buttons[0].setCharWidths(widths);
    }

    /**
     * Groups digits in threes from the right. For example, -1234567 gives 7 digits and 2 commas, 9
     * chars, and returns "-1,234,567".
     */
    private static String formatNumber(int value) {
        String digits;
        int length;
        if ((length = (digits = String.valueOf(Math.abs(value))).length()) > 3) {
            int commas = (length - 1) / 3;
            int total;
            char[] chars = new char[total = length + commas];
            int written = 0;
            // Filling runs from the last digit backwards. written counts the commas placed so far,
            // which shifts each later digit left.
            for (int i = length - 1; i > -1; i--) {
                int fromEnd;
                if ((fromEnd = length - 1 - i) > 0 && fromEnd % 3 == 0) {
                    chars[i + commas - written] = ',';
                    written++;
                }
                chars[i + commas - written] = digits.charAt(i);
            }
            digits = new String(chars);
        }
        if (value < 0) {
            return new StringBuffer().append("-").append(digits).toString();
        }
        return digits;
    }

    private static boolean isSpecialChar(char c) {
        for (int i = 0; i < punctuationChars.length; i++) {
            if (c == punctuationChars[i]) {
                return true;
            }
        }
        return false;
    }

    // marks a space that precedes a special character with '%'
    private static String encodeSpaces(String text) {
        StringBuffer buffer;
        int length = (buffer = new StringBuffer(text)).length();
        for (int i = 0; i < length; i++) {
            char current = buffer.charAt(i);
            if (i + 1 >= length) {
                break;
            }
            char next = buffer.charAt(i + 1);
            if (current == ' ' && isSpecialChar(next)) {
                buffer.setCharAt(i, '%');
            }
        }
        return buffer.toString();
    }

    private static short[] layoutText(Sprite2 font, String text, int width) {
        return font.wrap(encodeSpaces(text), width, 0);
    }

    private static void buildStats() {
        (soundGroups = new int[6][2])[0][0] = hitsTaken;
        soundGroups[0][1] = 150 * hitsTaken;
        soundGroups[1][0] = clearCount;
        soundGroups[1][1] = 50 * clearCount;
        Unit unit = isSpecialMode() ? cameraActor : playerActor;
        soundGroups[2][0] = ((Entity) unit).health;
        // Health earns a share of 500: 30 of 60 gives 250. maxHealth must not be 0.
        soundGroups[2][1] = 500 * ((Entity) unit).health / unit.maxHealth;
        // Converts the field to seconds in place, so a second call would divide it again.
        elapsedMillis /= 1000L;
        soundGroups[3][0] = (int) elapsedMillis;
        // Under 140 s earns 1500, 140 to 179 s earns 1000, and 180 s or more earns 500.
        if (elapsedMillis >= 180L) {
            soundGroups[3][1] = 500;
        } else if (elapsedMillis >= 140L) {
            soundGroups[3][1] = 1000;
        } else {
            soundGroups[3][1] = 1500;
        }
        soundGroups[4][0] = bonus;
        soundGroups[4][1] = -100 * bonus;
        for (int i = 0; i < soundGroups.length - 1; i++) {
            int[] sub = soundGroups[5];
            sub[1] += soundGroups[i][1];
        }
    }

    private static void handleInput() {
        // Keys 5 and 4 confirm. Key 6 goes back only before the final step.
        if (!wasKeyPressed(5) && !wasKeyPressed(4)) {
            if (!isFinalStep() && wasKeyPressed(6)) {
                if (Unit.activeUnit != null) {
                    Unit.activeUnit = null;
                }
                resetMenu();
                int sound = 22;
                playSoundInternal(22, 1);
            }
            return;
        }
        int sound = 22;
        playSoundInternal(22, 1);
        // Mode 25 is chosen only at the final step on difficulty 1 when bestLevel is still below
        // it. Otherwise the selected level starts.
        if ((isFinalStep() && bestLevel < difficulty && difficulty == 1 ? 1 : 0) != 0) {
            setMode(25);
            return;
        }
        if (Unit.activeUnit != null) {
            Unit.activeUnit = null;
        }
        startLevel(selectedIndex);
    }

    private static void paintStats(Graphics graphics) {
        clearScreen();
        GameUtils.setViewport(0, 38, 176, 132);
        paintTitle(graphics);
        GameUtils.setViewport(0, 0, 176, 208);
        if (isFinalStep()) {
            setCommands(4, -1, false);
        } else {
            setCommands(4, 8, false);
        }
        buttons[0].setPalette(2);
        buttons[0].drawString(graphics, getText(120), 88, 10, 17);
        // Rows are 4/3 of the font height: a 12 px font gives 16.
        int rowHeight = (buttons[1].getHeight() << 2) / 3;
        drawFrame(graphics, 0, 208 / 4, 176, 208 / 2, 0, -1811939328);
        // Starts one row above the panel top (52), so the first row lands at 52.
        int rowY = 208 / 4 - rowHeight;
        buttons[0].drawString(graphics, getText(161), 135, rowY, 9);
        buttons[0].drawString(graphics, getText(143), 172, rowY, 9);
        for (int i = 0; i < soundGroups.length; i++) {
            rowY += rowHeight;
            // The total row gets an extra half row of space.
            if (i == 5) {
                rowY += rowHeight / 2;
            }
            buttons[1].setPalette(0);
            buttons[1].drawString(graphics, getText(soundIds[i]), 10, rowY, 20);
            buttons[0].setPalette(0);
            // The total row shows only points. Row 3 shows its seconds as mm:ss, so 125 s reads
            // 02:05.
            if (i < 5) {
                if (i == 3) {
                    int minutes = soundGroups[i][0] / 60;
                    int seconds = soundGroups[i][0] % 60;
                    String clock = new StringBuffer().append(Unit.zeroPad(minutes, 2)).append(":").append(Unit.zeroPad(seconds, 2)).toString();
                    buttons[0].drawString(graphics, clock, 135, rowY, 24);
                } else {
                    buttons[0].drawString(graphics, formatNumber(soundGroups[i][0]), 135, rowY, 24);
                }
            }
            buttons[0].drawString(graphics, formatNumber(soundGroups[i][1]), 172, rowY, 24);
        }
        finishPaint();
    }
}
