import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtils implements Constants {
    public static boolean bloodEnabled = true;

    private static boolean coreLoaded;
    private static boolean assetsLoaded;

    private static Image[] hudImages;

    public static Sprite2[] sprites;
    public static Sprite2[] buttons;
    public static Sprite2[] buttonImages;
    private static Sprite2[] dialogSprites;

    public static Sprite cursor;

    private static String statusText;
    public static Sprite dialogPanel;

    private static boolean isSplash = false;
    private static int scrollOffset;
    public static boolean paused = false;
    private static boolean dialogOpen = false;

    public static int currentLevel = 0;
    public static int mode;
    private static int levelTimer;

    private static Sprite background = null;

    private static int lastFocusX;
    private static int lastFocusY;
    private static int centerX;
    private static int centerY;

    public static int currentIndex = -1;
    public static Entity camera;

    public static Unit playerActor;
    public static Unit cameraActor;
    public static Unit currentWorld;
    public static int difficulty = 1;

    public static int selectedOption = 0;
    private static boolean fadeIn;
    private static boolean selectionChanged;

    public static int lastChoice;
    private static int fadeA;
    private static int fadeB;
    private static boolean finishRequested;
    static Sprite cursorSprite;

    private static boolean isCheatEnabled;
    private static String currentFile;

    private static int cellW;
    private static int lastTab;
    private static int loadStep;
    private static boolean confirmed;
    public static int buttonWidth;
    private static int buttonHeight;

    private static int lastKey;
    private static int lastAction;

    private static boolean commandsVisible;

    private static boolean hideHud;
    private static boolean actionPending;
    private static boolean altAllowed;
    private static String currentText2;
    private static int menuType;
    private static int actionCode;
    private static int actionResult;
    private static int holdTicks;
    private static int fullStartIndex;

    private static int[] keyMap;
    private static int[] menuItems;
    private static int itemIndex;
    private static int scrollOffset2;
    private static int itemCount;
    private static int dragY;

    private static int saveVersion;
    private static short[] animOffsets;
    private static byte[] frameRunCounts;
    private static int pieceCount;
    private static short[] frameDelays;
    private static byte[] imageData;
    private static boolean[] entryEnabled;
    private static int[] pieceTargets;
    private static byte[] packedData;
    private static byte[] entryFlags;
    private static int[] hitBoxes;
    private static int[] collisionX;
    private static int[] collisionY;
    private static int[] deltaX;
    private static int[] deltaY;
    private static Entity[] actors;
    private static Entity[] npcs;

    public static byte[] saveData;

    private static boolean airborne;

    static final boolean[] enabledMods;

    private static String[] levelNames;
    private static int[] hudXs;
    private static int[] hudYs;

    private static int firstPixelColor;
    private static Sprite arrow;

    private static long[] frameTimes;
    private static int[] attackScale;
    private static int[] colMap;
    private static int[] debugW;
    private static int[][] debugGrid;
    private static int defaultAlpha;

    /**
     * Runs one numbered loading step. Steps 1, 3, 4, 5 and 6 index arrays by currentIndex, so it
     * must be 0 or more first, not the default -1. Every step that sets a file clears it again,
     * except 7 and 42.
     */
    private static void loadStage(int stage) {
        switch (stage) {
            case 0: {
                setCurrentFile("/10");
                attackScale = (int[]) GameUtils.loadData(0);
                colMap = (int[]) GameUtils.loadData(1);
                debugW = (int[]) GameUtils.loadData(2);
                debugGrid = (int[][]) GameUtils.loadData(3);
                // This turns each row into running totals, left to right, so column col holds the
                // sum of columns 0 to col. For example, {3, 4, 5} becomes {3, 7, 12}. Column 0
                // keeps its value.
                for (int row = 0; row < debugGrid.length; row++) {
                    for (int col = 0; col < debugGrid[row].length; col++) {
                        if (col > 0) {
                            debugGrid[row][col] += debugGrid[row][col - 1];
                        }
                    }
                }
                currentFile = null;
                GameUtils.clearTextCache();
                Entity.reset();
                Transition.init();
                break;
            }
            case 1: {
                if (buttonImages == null) {
                    buttonImages = new Sprite2[3];
                }

                setCurrentFile("/9");
                if (enabledMods[currentIndex]) {
                    buttonImages[0] = loadSprite(0, false);

                    applyEffect(buttonImages[0], 0, 1, -1, -1);
                    int[] pixels;
                    // When the sprite holds no pixel array, only the single top-left pixel is
                    // copied out of its image into the shared scratch buffer.
                    if ((pixels = (int[]) buttonImages[0].getData(0)) == null) {
                        Image image = buttonImages[0].getImage(0, 0);
                        image.getRGB(Sprite2.scratchPixels, 0, 1, 0, 0, 1, 1);
                        pixels = Sprite2.scratchPixels;
                    }
                    firstPixelColor = pixels[0];
                    applyFrame(buttonImages[0], 0);
                }
                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (dialogSprites == null) {
                    dialogSprites = new Sprite2[3];
                }

                setCurrentFile("/6");
                dialogSprites[1] = loadSprite(hudXs[currentIndex], false);
                Sprite2 sprite = dialogSprites[1];
                // hudYs holds 1-based frame numbers, so 1 selects frame 0.
                applyFrame(sprite, hudYs[currentIndex] - 1);
                dialogSprites[1].setFrameIndex(hudYs[currentIndex] - 1);
                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            case 4: {
                Sprite.setViewport(176, 208, 12, 12);

                setCurrentFile(levelNames[currentIndex]);
                try {
                    lastFocusX = 176;
                    lastFocusY = 208;
                    // The sign test keeps negative focus values negative around halfScale. With
                    // 176, the half is 88 and the result is halfScale(88).
                    centerX = ((lastFocusX >> 1 < 0) ? -1 : 1) * GameUtils.halfScale(Math.abs(lastFocusX >> 1));
                    centerY = ((lastFocusY >> 1 < 0) ? -1 : 1) * GameUtils.halfScale(Math.abs(lastFocusY >> 1));

                    Sprite.loadImage(1, GameUtils.readAsset(0), GameUtils.readAsset(1), GameUtils.readAsset(2), dialogSprites[1], 1, 16, 0, 0);

                    Sprite.setFrame(1, 0, 0);
                    int x0 = Sprite.getWidth(1);
                    int y0 = Sprite.getHeight(1);

                    Sprite.loadImage(2, GameUtils.readAsset(3), GameUtils.readAsset(4), null, dialogSprites[2], -1, 16, 0, 0);
                    buttonWidth = Sprite.getWidth(2);
                    buttonHeight = Sprite.getHeight(2);

                    // debugDraw is turned off only for initSearch and is always left true
                    // afterwards. If initSearch throws, it stays false.
                    Unit.debugDraw = false;
                    Unit.initSearch(x0, y0, 12, 12);
                    Unit.debugDraw = true;
                } catch (Exception exception) {}

                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            case 5: {
                setCurrentFile(levelNames[currentIndex]);
                playerActor = null;
                cameraActor = null;
                loadSegments(GameUtils.readAsset(6));
                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            case 6: {
                setCurrentFile(levelNames[currentIndex]);
                byte[] data = GameUtils.readAsset(7);
                pieceCount = 0;

                // pos is a short, so every offset in this asset must stay below 32768 bytes.
                short pos = 1;
                // Byte 0 is the entry group count, read unsigned as 0 to 255. Each group then has
                // three bytes: a little-endian 16-bit offset and a run count. For example, 0x34
                // 0x12 gives 0x1234.
                animOffsets = new short[saveVersion = data[0] & 255];
                frameRunCounts = new byte[saveVersion];
                for (int idx = 0; idx < saveVersion; idx++) {
                    animOffsets[idx] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                    short countPos = (short)(pos + 2);
                    byte[] counts = frameRunCounts;
                    pos = (short)(countPos + 1);
                    counts[idx] = data[countPos];
                    // pieceCount is the sum of all run counts; it sizes every per-entry array
                    // below.
                    pieceCount += frameRunCounts[idx];
                }
                // One slot more than there are entries: the last slot gets the end position, so
                // entry i always spans frameDelays[i] up to frameDelays[i + 1].
                frameDelays = new short[pieceCount + 1];
                entryEnabled = new boolean[pieceCount];
                pieceTargets = new int[pieceCount];
                packedData = new byte[pieceCount];
                entryFlags = new byte[pieceCount];
                hitBoxes = new int[pieceCount];
                collisionX = new int[pieceCount];
                collisionY = new int[pieceCount];
                deltaX = new int[pieceCount];
                deltaY = new int[pieceCount];
                actors = new Entity[pieceCount];
                npcs = new Entity[pieceCount];
                imageData = data;

                // walk every entry once to record where each one starts
                for (int idx = 0, i3 = 0; i3 < saveVersion; i3++) {
                    for (int i4 = 0; i4 < frameRunCounts[i3]; i4++, idx++) {
                        frameDelays[idx] = pos;
                        byte kind = data[pos];
                        packedData[idx] = kind;
                        entryFlags[idx] = data[pos + 1];
                        pos += 2;
                        if (kind == 2 || kind == 3) {
                            pos += 2;
                        }
                        short count = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                        pos += 2;
                        for (int i5 = 0; i5 < count; i5++) {
                            pos += 2;
                            byte n = data[pos++];
                            for (int i6 = 0; i6 < n; i6++) {
                                // skip the arguments of each command
                                switch (data[pos++]) {
                                    case 11:
                                        pos += 4;
                                        break;
                                    case 12:
                                        pos += 4;
                                        break;
                                    case 13:
                                        pos += 5;
                                        break;
                                    case 21:
                                        pos += 4;
                                        break;
                                    case 22:
                                        pos += 2;
                                        break;
                                    case 23:
                                        pos += 4;
                                        break;
                                    case 24:
                                        pos += 4;
                                        break;
                                    case 31:
                                        pos += 4;
                                        break;
                                    case 32:
                                        pos += 2;
                                        break;
                                    case 34:
                                        pos += 4;
                                        break;
                                    case 35:
                                        pos += 6;
                                        break;
                                    case 36:
                                        pos += 8;
                                        break;
                                    case 37:
                                        pos += 2;
                                        break;
                                    case 38:
                                        pos += 4;
                                        break;
                                    case 39:
                                        pos += 6;
                                        break;
                                    case 41:
                                        pos += 4;
                                        break;
                                    case 42:
                                        pos++;
                                        break;
                                    case 43:
                                        pos += 4;
                                        break;
                                    case 44:
                                        pos += 4;
                                        break;
                                    case 50:
                                        pos += 4;
                                        break;
                                    case 61:
                                        pos += 6;
                                        break;
                                    case 62:
                                        pos += 2;
                                        break;
                                    case 63:
                                        pos += 8;
                                        break;
                                    case 64:
                                        pos += 4;
                                        break;
                                    case 65:
                                        pos += 2;
                                        break;
                                    case 68:
                                        pos += 4;
                                        break;
                                    case 73:
                                        pos += 4;
                                        break;
                                    case 74:
                                        pos += 4;
                                        break;
                                    case 75:
                                        pos += 4;
                                        break;
                                    case 76:
                                        pos += 4;
                                        break;
                                    case 77:
                                        pos += 4;
                                        break;
                                    case 78:
                                        pos += 6;
                                        break;
                                    case 79:
                                        pos += 4;
                                        break;
                                    case 80:
                                        pos += 4;
                                        break;
                                    case 87:
                                        pos++;
                                        break;
                                    case 88:
                                        pos += 4;
                                        break;
                                    case 89:
                                        pos += 18;
                                        break;
                                    case 91:
                                        pos++;
                                        break;
                                    case 100:
                                        pos += 3;
                                        break;
                                    case 101:
                                        pos++;
                                        break;
                                    case 102:
                                        pos += 2;
                                        break;
                                    case 103:
                                        pos++;
                                        break;
                                    case 104:
                                        pos += 2;
                                        break;
                                    case 105:
                                        pos += 2;
                                        break;
                                    case 106:
                                        pos += 2;
                                }
                            }
                        }
                    }
                }
                frameDelays[pieceCount] = pos;
                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            // This step leaves "/7" open for the following startAnim steps; it is closed by step
            // 42.
            case 7: {
                setCurrentFile("/7");
                Entity.startAnim(loadStep - 7);
                break;
            }
            // This closes "/7" and opens "/8" for steps 43 to 47; step 48 closes it.
            case 42: {
                currentFile = null;
                GameUtils.clearTextCache();
                setCurrentFile("/8");
                Entity.stopAnim(loadStep - 42);
                break;
            }
            case 48: {
                currentFile = null;
                GameUtils.clearTextCache();
                break;
            }
            case 54: {
                Entity.loadAll();
                if (Entity.spriteCache[3] != null) {
                    (dialogPanel = new Sprite(Entity.spriteCache[3], 0, 0)).setAnchor(18, -1);
                    (cursorSprite = new Sprite(Entity.spriteCache[3], 0, 0)).setAnchor(11, -1);
                }
                buildCollisionMap();
                break;
            }
            case 55: {
                try {
                    String file = "/2";
                    // The record number is 2 + currentIndex, plus one from index 1 up. Index 0
                    // gives 2, index 1 gives 4, index 2 gives 5, so 3 is never written.
                    if (currentIndex >= 1) {
                        GameUtils.recordFile(file, 1, 2 + currentIndex + 1);
                    } else {
                        GameUtils.recordFile(file, 1, 2 + currentIndex);
                    }
                } catch (Exception exception) {}
                lastChoice = -1;
                fadeA = 4;
                fadeB = 5;
                selectedOption = 0;
                setScreen(0);
                break;
            }
            default: {
                // loadStep 8 to 41 maps to startAnim 1 to 34, and 43 to 47 maps to stopAnim 1 to
                // 5. For example, loadStep 10 gives startAnim(3). These steps read from the file
                // that step 7 or step 42 left open.
                if (loadStep > 7 && loadStep < 42) {
                    Entity.startAnim(loadStep - 7);
                } else if (loadStep > 42 && loadStep < 48) {
                    Entity.stopAnim(loadStep - 42);
                }
                break;
            }
        }
    }

    /**
     * Only the RGB part is compared, so the pixel's alpha is ignored. A match keeps its RGB and
     * takes the new alpha. For example, 0xFF123456 with color 0x123456 and alpha 0 becomes
     * 0x00123456. Nothing happens when the sprite has no pixel arrays.
     */
    static void replacePixelColor(Sprite2 image, int frame, int color, int alpha) {
        if (image.frameData == null) {
            return;
        }
        int[] pixels = image.frameData[frame];
        for (int p = 0; p < pixels.length; p++) {
            if ((pixels[p] & 0x00FFFFFF) == color) {
                pixels[p] &= 0x00FFFFFF;
                pixels[p] |= alpha << 24;
            }
        }
    }

    /**
     * Returns null when the asset is missing or empty.
     */
    static Sprite2 loadSprite(int id, boolean full) {
        Sprite2 sprite = new Sprite2();
        byte[] data;
        if ((data = GameUtils.readAsset(id)) == null || data.length == 0) {
            return null;
        }
        sprite.load(data, 0);

        Sprite2 spr1 = sprite;
        int id2 = id;
        // With blood off, four colors become fully transparent in every frame. This applies only
        // to asset 1 of "/9", asset 28 of "/7", and every asset of "/8", so currentFile must be
        // set before the call.
        if (!bloodEnabled) {
            int id3 = id2;
            if (("/9".equals(currentFile) && id3 == 1
                || "/7".equals(currentFile) && id3 == 28
                || "/8".equals(currentFile)) == true)
            {
                for (int frame = 0; frame < spr1.getFrameCount(); frame++) {
                    replacePixelColor(spr1, frame, 15211552, 0);
                    replacePixelColor(spr1, frame, 15211296, 0);
                    replacePixelColor(spr1, frame, 11163946, 0);
                    replacePixelColor(spr1, frame, 7997954, 0);
                }
            }
        }

        // A full load applies the palette to all frames. Otherwise only the default tint is set,
        // and applyFrame is left to the caller.
        if (full) {
            applyFrame(sprite, -1);
        } else {
            sprite.setTint(defaultAlpha);
        }
        return sprite;
    }

    static void applyAllFrames(Sprite2 sprite) {
        applyFrame(sprite, -1);
    }

    /**
     * A negative frame applies the palette to every frame. The tint is reset to -1 in both cases.
     */
    static void applyFrame(Sprite2 sprite, int frame) {
        if (frame >= 0) {
            sprite.applyPalette(frame, 0, -1, -1);
        } else {
            for (int i = 0; i < sprite.frameTotal; i++) {
                sprite.applyPalette(i, 0, -1, -1);
            }
        }
        sprite.flush();
        sprite.setTint(-1);
    }

    static void applyEffect(Sprite2 image, int frame, int effect, int source, int value) {
        // Effect numbers other than 0 to 3 do nothing.
        switch(effect) {
            case 0:
                image.setColor(frame, value);
                return;
            case 1:
                image.setFrame(frame);
                break;
            case 2:
                replacePixelColor(image, frame, source, value);
                return;
            // The alpha of the source frame is scaled by percent and written into the target
            // frame, keeping RGB. A negative source means the frame itself. For example, alpha 200
            // at 50 percent gives 100.
            case 3:
                int percent = value;
                int from = source;
                int to = frame;
                Sprite2 s = image;
                if (image.frameData != null) {
                    if (from < 0) {
                        from = to;
                    }
                    int[] src = s.frameData[from];
                    int[] dst = s.frameData[to];
                    for (int p = 0; p < dst.length; p++) {
                        dst[p] = (src[p] >>> 24) * percent / 100 << 24 | src[p] & 0x00FFFFFF;
                    }
                }
                return;
        }
    }

    private static void clearSprite(int index) {
        sprites[index] = null;
    }

    private static void loadSegments(byte[] data) {
        int offset = 0;
        // The camera entity is always added before any record from the level data.
        camera = Entity.addEntity(new int[] {3, -1, 0, 0, 0});
        airborne = false;
        while (offset < data.length) {
            // the fifth word of a record holds the number of words after the five header words
            int count = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
            int[] words = new int[count];
            for (int j = 0; j < count; j++) {
                // Words are signed 16-bit little-endian, so bytes 0xFE 0xFF give -2.
                words[j] = (short)((data[offset + 1] & 255) << 8 | data[offset] & 255);
                offset += 2;
            }
            Entity.addEntity(words);
        }
    }

    /**
     * Slots 0 and 3 are loaded only while slot 0 is empty, so a missing slot 3 alone is not
     * reloaded.
     */
    private static void ensureCoreAssets() {
        if (Entity.spriteCache == null) {
            Entity.spriteCache = new Sprite2[35];
        }
        if (Entity.spriteCache[0] == null) {
            if (Entity.spriteCache[0] == null) {
                setCurrentFile("/7");
                if (Entity.spriteCache[0] == null) {
                    Entity.spriteCache[0] = loadSprite(0, false);
                }
                if (Entity.spriteCache[3] == null) {
                    Entity.spriteCache[3] = loadSprite(3, false);
                }
                currentFile = null;
                GameUtils.clearTextCache();
            }
        }
    }

    /**
     * Everything runs in one try, so the first exception silently skips every release after it.
     */
    private static void releaseState() {
        try {
            Entity.clearAll();
            Unit.resetStatics();
            Unit.resetAllCosts();
            Unit.release();
            saveData = null;
            Unit.soundData = null;
            unloadAllPieces();
            arrow = null;
            Unit.clearPools();
            clearAttack();
            animOffsets = null;
            frameRunCounts = null;
            frameDelays = null;
            entryEnabled = null;
            pieceTargets = null;
            packedData = null;
            entryFlags = null;
            hitBoxes = null;
            collisionX = null;
            collisionY = null;
            deltaX = null;
            deltaY = null;
            actors = null;
            npcs = null;
            imageData = null;
            pieceCount = 0;
            saveVersion = 0;
            releaseResources();
            camera = null;
            isCheatEnabled = false;
            playerActor = null;
            currentWorld = null;
        } catch (Exception exception) {}
    }

    private static void releaseLayers() {
        Entity.unloadAll();
        Unit.spriteSheet = null;
        cursor = null;
    }

    /**
     * Viewport slots 0 to 2 are released even when their sprite is already null.
     */
    private static void releaseSprites() {
        if (dialogSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (dialogSprites[i] != null) {
                    dialogSprites[i].release();
                    dialogSprites[i] = null;
                }
                Sprite.releaseSlot(i);
            }
        }
        dialogSprites = null;
        if (buttonImages != null) {
            for (int i = 0; i < 3; i++) {
                if (buttonImages[i] != null) {
                    buttonImages[i].release();
                    buttonImages[i] = null;
                }
            }
        }
        buttonImages = null;
        // Leaving tab 3 resets the tab to 1 and restarts loading from step -1.
        if (lastTab == 3) {
            lastTab = 1;
            loadStep = -1;
        }
    }

    /**
     * State goes first, then layers, then the dialog and button sprites.
     */
    private static void releaseAll() {
        releaseState();
        releaseLayers();
        releaseSprites();
    }

    private static void ensureTitleSprite() {
        if (sprites[17] == null) {
            setCurrentFile("/4");
            sprites[17] = loadSprite(17, true);
            currentFile = null;
            GameUtils.clearTextCache();
        }
    }

    private static void paintTitle(Graphics graphics) {
        sprites[17].draw(graphics, 0, 0, 100, 0);
        buttons[1].setFrameIndex(1);
        buttons[1].draw(graphics, getText(89), 88, 208, 33);
    }

    private static void setCommands(int key, int action, boolean visible) {
        lastKey = key;
        lastAction = action;
        commandsVisible = visible;
    }

    private static void paintCommands() {
        if (commandsVisible) {
            GameUtils.setColor(-16777216);
            GameUtils.fillRect(0, 188, 176, 20);
        }
        if (buttons[0] != null) {
            buttons[0].setFrameIndex(0);
            // -1 leaves that corner empty. Other values not listed here are text ids drawn as
            // labels.
            if (lastKey != -1) {
                switch (lastKey) {
                    case 0: case 1:
                        sprites[15].draw(GameUtils.screenGraphics, 2, 1, 208, 0);
                        break;
                    // This key reads playerActor, so a player must exist whenever it is shown.
                    case 138:
                        if (playerActor.isFast()) {
                            sprites[16].draw(GameUtils.screenGraphics, 42, 1, 207, 0);
                        }
                        break;
                    default:
                        buttons[0].draw(GameUtils.screenGraphics, getText(lastKey), 3, 205, 36);
                        break;
                }
            }
            if (lastAction != -1) {
                switch (lastAction) {
                    case 2:
                        sprites[15].draw(GameUtils.screenGraphics, 3, 176, 208, 0);
                        break;
                    case 139:
                        sprites[15].draw(GameUtils.screenGraphics, 7, 176, 208, 0);
                        break;
                    default:
                        buttons[0].draw(GameUtils.screenGraphics, getText(lastAction), 173, 205, 40);
                        break;
                }
            }
        }
    }

    private static void showMessage(String text) {
        menuType = 0;
        actionCode = -1;
        statusText = buttons[0].wrapText(currentText2 = text, 126);
        buttons[0].setText(statusText);
        // The hold time is set to the line height; setting hideHud keeps isMessageActive true.
        holdTicks = Sprite2.lineHeight();
        hideHud = true;
    }

    private static void showPrompt(int code, int result, boolean allowAlt) {
        menuType = 1;
        altAllowed = allowAlt;
        actionCode = code;
        currentText2 = getText(code);
        actionResult = result;
        fullStartIndex = result;
        // The prompt text is passed through encodeSpaces before wrapping. Both actionResult and
        // fullStartIndex start at result.
        currentText2 = encodeSpaces(currentText2);
        statusText = buttons[0].wrapText(currentText2, 126);
        buttons[0].setText(statusText);
        holdTicks = Sprite2.lineHeight();
        hideHud = true;
    }

    private static boolean isMessageActive() {
        if (hideHud || actionPending) {
            return true;
        }
        return false;
    }

    /**
     * menuItems must hold at least items.length entries. The scroll is set so the selection is on
     * the last visible row: with 4 visible rows and itemIndex 6, rows 3 to 6 are shown.
     */
    private static void setItems(int index, int[] items, int visible) {
        itemCount = items.length;

        for (int i = 0; i < itemCount; ++i) {
            menuItems[i] = items[i];
        }

        scrollOffset2 = 0;
        dragY = visible;
        itemIndex = index < 0 ? 0 : keyMap[index];
        if (itemIndex > itemCount) {
            itemIndex = 0;
        }

        if (itemIndex > dragY - 1) {
            scrollOffset2 = itemIndex - (dragY - 1);
        }
    }

    /**
     * Without shift, a matching item stays in the list flagged as disabled. With shift, every
     * later entry moves one slot left, reading menuItems[i + 1], so the array needs a slot past
     * itemCount.
     */
    private static void removeItem(int item, boolean shift) {
        boolean removed = false;

        for(int i = 0; i < itemCount; ++i) {
            if (menuItems[i] == item) {
                // mark the item as disabled
                menuItems[i] |= Integer.MIN_VALUE;

                if (shift) {
                    removed = true;
                }
            }

            if (removed) {
                menuItems[i] = menuItems[i + 1];
            }
        }

        if (removed) {
            --itemCount;
            if (itemIndex > itemCount) {
                itemIndex = 0;
            }

            if (itemIndex > dragY - 1) {
                scrollOffset2 = itemIndex - (dragY - 1);
            }

        }
    }

    private static void replaceItem(int item, int replacement) {
        for(int i = 0; i < itemCount; ++i) {
            if (menuItems[i] == 29) {
                menuItems[i] = replacement;
                return;
            }
        }
    }

    /**
     * Both loops stop only on an item without the high bit set, so at least one item must be
     * enabled.
     */
    private static void moveSelection() {
        if (wasKeyPressed(0)) {
            playSoundInternal(21, 1);
            do {
                --itemIndex;
                if (itemIndex < scrollOffset2) {
                    --scrollOffset2;
                }

                if (itemIndex < 0) {
                    // wrap to the last item
                    itemIndex = itemCount - 1;
                    scrollOffset2 = Math.max(0, itemCount - dragY);
                }
                // if the item is disabled, skip it
            } while((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            selectionChanged = true;
        } else if (wasKeyPressed(1)) {
            playSoundInternal(21, 1);
            do {
                ++itemIndex;
                // The window scrolls by one when the selection moves below the last visible row.
                if (itemIndex > scrollOffset2 + dragY - 1) {
                    ++scrollOffset2;
                }

                if (itemIndex == itemCount) {
                    itemIndex = 0;
                    scrollOffset2 = 0;
                }
                // if the item is disabled, skip it
            } while((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

            selectionChanged = true;
        }

    }

    private static void paintList(Graphics graphics, int y) {
        final int LINE_HEIGHT = 13;
        int iconX = -1;
        int iconY = -1;
        // The visible rows are centered on y. For example, 6 items, 4 visible and y 100 give a
        // first row at 100 - (3 * 13 >> 1) = 81.
        int rowY = y - ((Math.min(itemCount, dragY) - 1) * LINE_HEIGHT >> 1);
        if (itemCount > dragY) {
            sprites[16].draw(GameUtils.screenGraphics, 81, 88, rowY - LINE_HEIGHT, 0); // scroll arrow
        }

        for(int row = 0; row < Math.min(itemCount, dragY); ++row) {
            int idx;
            if ((idx = (scrollOffset2 + row) % itemCount) >= 0) {
                // The mask clears the top four bits, including the disabled flag, before the text
                // lookup.
                String text = getText(menuItems[idx] & 268435455).toUpperCase();
                buttons[0].setText(text);
                int textWidth = Sprite2.textWidth();
                y = Sprite2.lineHeight() + 3;

                // disabled item
                if ((menuItems[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    buttons[0].setFrameIndex(3);

                } else if (row + scrollOffset2 == itemIndex) {
                    // selected line
                    buttons[0].setFrameIndex(0);
                    sprites[15].draw(GameUtils.screenGraphics, 5, 88, rowY + 0 - (y >> 1), 0);
                } else {
                    buttons[0].setFrameIndex(2); // text in normal color
                }
                boolean highlighted = false;
                int oldWidth = buttons[0].getHeight();

                // These compare the unmasked value, so a disabled 29, 30 or 31 is not highlighted.
                if (menuItems[idx] == 29 || menuItems[idx] == 30 || menuItems[idx] == 31) {
                    highlighted = true;
                    buttons[0].setFrameIndex(5);
                    if (menuItems[idx] == 31) {
                        buttons[0].setWidth(oldWidth - 2);
                    }
                }

                // too wide: scroll the text inside a clip
                if (highlighted && textWidth > 154) {
                    GameUtils.setClip(11, 0, 154, 208);
                    y = GameUtils.clampRange(0, GameUtils.wrapOffset(134 - textWidth, scrollOffset));
                    buttons[0].draw(graphics, text, y + 21, rowY, 6);
                    GameUtils.setClip(0, 0, 176, 208);
                    // The text scrolls left by 40 * lastDelta / 1024 each frame; lastDelta 256
                    // moves it 10. Once its end passes the clip, scrollOffset jumps back to 30.
                    scrollOffset -= 40 * GameUtils.lastDelta >> 10;
                    if (10 + scrollOffset + textWidth + 30 < 154) {
                        scrollOffset = 30;
                    }
                } else {
                    buttons[0].draw(graphics, text, 88, rowY, 3);
                }
                // The height read before drawing is restored, undoing the narrowing for item 31.
                buttons[0].setWidth(oldWidth);
                if (Effects.isEffectsOn() && highlighted) {
                    if (textWidth <= 155) {
                        iconX = (textWidth + 176 >> 1) + 7;
                        iconY = rowY - 2;
                    } else {
                        iconX = GameUtils.clampRange(190, (textWidth + 176 >> 1) - 30);
                        iconY = rowY + 18;
                    }
                }
            }

            rowY += 13;
        }
        if (itemCount > dragY) {
            sprites[16].draw(GameUtils.screenGraphics, 82, 88, rowY, 0); // scroll arrow
        }

        // The glow uses the position of the last highlighted row drawn.
        if (iconX != -1 || iconY != -1) {
            Effects.drawGlow(graphics, hudImages[1], iconX - 5, iconY, 6);
        }

    }

}
