import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtils implements Constants {
    public static boolean bloodEnabled = true;
    public static boolean isPaused;
    private static boolean busy;
    private static int exitPhase;
    private static boolean isMultiPlayer;
    public static boolean keepRunning;
    private static boolean altMode;
    private static int selectedIndex = -1;
    private static Image[] hudImages;
    public static Sprite2[] sprites;
    public static Sprite2[] fonts;
    public static Sprite2[] buttonImages;
    private static Sprite highlight;
    private static String statusText;
    private static boolean menuMusicPending = false;
    private static int scrollOffset;
    private static int currentTrack;
    public static boolean battleStarted;
    private static int anchorX;
    private static int anchorZ;
    public static boolean paused = false;
    private static boolean dialogOpen = false;
    public static int stage = 0;
    public static int mode;
    private static int resumeMode;
    private static Sprite background = null;
    private static int lastFocusX;
    private static int lastFocusY;
    private static int centerX;
    private static int centerY;
    public static int currentIndex = -1;
    public static Unit playerActor;
    public static int difficulty = 1;
    private static int bestLevel = 0;
    private static int par = 14;
    private static int tickAccum;
    public static int actionCount = 0;
    private static int comboCount = 0;
    private static Sprite infoPanel = null;
    public static boolean debugMode = false;
    private static boolean fadeIn;
    private static boolean needsRedraw;
    static boolean active;
    private static int levelSelection;
    public static int fadeMode;
    private static int fadeA;
    private static int fadeB;
    private static int[] stateBuffer;
    private static boolean finishRequested;
    private static int respawnTimer;
    private static int cursorX;
    private static int cursorY;
    private static int cursorZ;
    static boolean isInvincible;
    private static Sprite effectSprite;
    private static boolean isCheatEnabled;
    static int cheatIndex;
    private static String cheatText;
    private static int animFrame;
    private static int animSpeed;
    private static int lastScreen;
    private static int currentScreen;
    private static int nextScreen;
    private static boolean menuHidden;
    private static boolean firstFrame;
    public static int frameCount;
    public static int elapsed;
    private static int loadType;
    private static int loadStep;
    private static int loadSteps;
    private static int nextLoadType;
    private static int screenAfterLoad;
    private static int loadingStyle;
    private static boolean loadPending;
    private static boolean loadDone;
    private static boolean drawIntro;
    private static boolean drawOverlay;
    private static String loadingTip;
    private static boolean actionPending;
    private static int actionCode;
    private static int actionResult;
    private static int[] menuPositions;
    private static int[] menuItems;
    private static int itemIndex;
    private static int firstVisibleItem;
    private static int itemCount;
    private static int visibleItems;
    private static int subState;
    private static int pulse;
    private static int[] mainMenuItems;
    private static int[] levelMenuItems;
    private static int levelCount;
    private static int[] pauseMenuItems;
    private static int[] onOffItems;
    private static int[] difficultyItems;
    private static int[] optionsItems;
    private static int[] miscItems;
    private static byte[] settings;
    private static boolean forceReturn;
    private static short[] protectedValues;
    private static int autoFireTicks;
    private static int lastMenuItem;
    private static int[] levelTracks;
    private static int barMax;
    private static int[] attackPattern;
    private static int attackStep;
    private static boolean hitSuccess;
    private static boolean comboFailed;
    private static int comboPhase;
    private static int comboTicks;
    private static Sprite leftCursor;
    private static Sprite bottomPanel;
    private static boolean resumeSaved;
    private static String helpTitle;
    private static boolean musicOn;
    private static byte[] midiHeader;
    private static boolean secondOptionOn;
    private static boolean showingMessage;
    private static String pendingText;
    private static int finishedLevel;
    static int clearCount;
    private static long elapsedMillis;
    static int hitsTaken;
    private static int bonus;
    private static boolean drawHud;
    private static boolean cheatEnabled;
    private static int[][] cheatKeys;
    private static int[] cheatProgress;
    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int cheatIndexSelected;
    private static long[] frameTimes;
    private static boolean isProfilingOn;
    private static int[][] helpPages;
    private static int[] attackScale;
    private static int[] colMap;
    private static int[] rowMap;
    private static int[][] debugGrid;
    static String currentText;
    private static short[] footerGlyphs;
    private static int scrollLine;
    private static boolean aboutScreen;
    private static int[][] activeSlots;
    private static int[] initialLevels;

    // Runs the current screen: phase 0 enters it, 1 updates, 2 paints, 3 leaves it.
    private void updateScreen(int i) {
        // Each screen handles the same four phases. setMode switches screens, and lastScreen and
        // nextScreen tell a screen where it came from or is going.
        switch (currentScreen) {
            case 1:
                if (i == 0) {
                    loadSettings();
                    GameUtils.openResource("/1", 0, 1);
                    Sprite2.allocateSlots(2);
                    for (int i2 = 0; i2 < 2; i2++) {
                        Sprite2.setSlot(i2, initialLevels[i2]);
                    }
                    GameUtils.setEncoding("UTF-8");
                    hudImages = new Image[4];
                    sprites = new Sprite2[20];
                    fonts = new Sprite2[2];
                    isPaused = false;
                    // Blood is on only when the HAS-BLOOD application property is exactly "1". If
                    // the property is absent, getAppProperty returns null and the comparison is
                    // false.
                    bloodEnabled = "1".equals(GameUtils.midlet.getAppProperty("HAS-BLOOD"));
                }
                if (i == 1) {
                    setMode(2);
                    return;
                }
                return;
            case 2:
                if (i == 0) {
                    setCurrentFile("/4");
                    sprites[0] = loadSprite(0, true);
                    sprites[19] = loadSprite(19, true);
                    cheatText = null;
                    GameUtils.closeResource();
                    try {
                        String path = "/2";
                        GameUtils.loadStrings("/2", 1, 0);
                    } catch (Exception ignored) {
                    }
                    setCurrentFile("/3");
                    loadFonts();
                    clearCurrentFile();
                    background = new Sprite(sprites[0], 0, 0);
                    background.setAnimation(0, -1);
                    background.setPosition(88, 104);
                    subState = 0;
                    elapsed = 0;
                }
                // After 6350 ms of logos, start-up assets are loaded in style 0 and the title
                // screen (3) follows.
                if (i == 1 && elapsed > 6350) {
                    screenAfterLoad = 3;
                    loadingStyle = 0;
                    nextLoadType = 0;
                    setMode(4);
                }
                if (i == 2) {
                    // the second logo replaces the first after 3250 ms
                    if (elapsed < 3250) {
                        GameUtils.setColor(0);
                        GameUtils.fillRect(0, 0, 176, 208);
                        background.update(GameUtils.frameDelta);
                        background.paint();
                    } else if (elapsed >= 3250) {
                        GameUtils.setColor(-16777216);
                        GameUtils.fillRect(0, 0, 176, 208);
                        // subState 66 marks that the second logo sprite has already been built, so
                        // it is created once rather than every frame.
                        if (subState != 66) {
                            subState = 66;
                            background = new Sprite(sprites[19], 0, 0);
                            background.setAnimation(0, -1);
                            background.setPosition(88, 104);
                        }
                        background.update(GameUtils.frameDelta);
                        background.paint();
                    }
                }
                if (i == 3) {
                    background = null;
                    clearSprite(0);
                    clearSprite(19);
                    return;
                }
                return;
            case 3:
                if (i == 0) {
                    setCommands(-1, -1, false);
                    if (lastScreen == 4 || lastScreen == 16) {
                        showPrompt(9, 0, false);
                    }
                }
                if (i == 1) {
                    if (actionPending) {
                        actionPending = false;
                        if (actionCode == 9) {
                            // Prompt 9 sets sound from the answer, where a result of 1 means yes.
                            setSoundEnabled(actionResult == 1);
                            if (musicOn) {
                                playSoundOptional(5, true);
                            }
                        }
                    } else if (wasKeyPressed(4)) {
                        menuPositions[0] = 0;
                        setMode(6);
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        drawBlinkText(173);
                    }
                }
                return;
            case 4:
                if (i == 0) {
                    if (lastScreen == 6 || lastScreen == 7 || lastScreen == 14) {
                        sprites[17] = null;
                    }
                    // selectedIndex -1 means no pending level choice. It is applied once and then
                    // cleared.
                    if (selectedIndex != -1) {
                        selectLevel(selectedIndex);
                        selectedIndex = -1;
                    }
                    setCommands(-1, -1, false);
                    int type = nextLoadType;
                    loadDone = false;
                    loadPending = true;
                    loadStep = 0;
                    loadType = type;
                    // Frames per load type: 27 for the start-up load, 56 for a stage, and 5 for
                    // unloading. busy records whether the following screens are the front-end
                    // menus. The help screen reads it to choose between title and level painting
                    // and between returning to 6 or 10.
                    switch (type) {
                        case 0:
                            loadSteps = 27;
                            busy = true;
                            break;

                        case 1:
                            Unit.stateIndex = 0;
                            loadSteps = 56;
                            busy = false;
                            break;

                        case 2:
                            loadSteps = 5;
                            busy = (screenAfterLoad == 7 || screenAfterLoad == 6)?true:false;
                            break;

                        default:
                            break;
                    }
                    drawIntro = true;
                    drawOverlay = true;
                    saveSettings();
                    stopSoundIfOn(0);
                    loadSprites();
                    setCurrentFile("/4");
                    sprites[3] = loadSprite(3, true);
                    infoPanel = new Sprite(sprites[3], 0, 0);
                    infoPanel.setAnimation(0, -1);
                    clearCurrentFile();
                    if (loadingStyle == 0) {
                        ensureTitleSprite();
                    } else if (loadingStyle == 1) {
                        int tip = GameUtils.random(113, 118);
                        loadingTip = fonts[1].wrapText(getText(tip), 156);
                    } else if (loadingStyle == 3) {
                        int tip = GameUtils.random(113, 118);
                        loadingTip = fonts[1].wrapText(getText(tip), 156);
                    }
                }
                // Leaving the loading screen presets the next load to style 3 and type 4. Music
                // stops here unless gameplay (17) comes next.
                if (i == 3) {
                    loadingStyle = 3;
                    nextLoadType = 4;
                    if (nextScreen != 17 && GameUtils.isMusicPlaying()) {
                        GameUtils.stopMusic();
                        GameUtils.releaseMusic();
                    }
                    infoPanel = null;
                    clearSprite(3);
                }
                if (i == 1) {
                    // one loading step per frame
                    if (loadType == 0) {
                        switch (loadStep) {
                            case 1:
                                setCurrentFile("/3");
                                break;
                            case 2:
                                loadFonts();
                                break;
                            case 3:
                                clearCurrentFile();
                                break;
                            case 4:
                                GameUtils.openResource("/19");
                                for (int i4 = 0; i4 < 35; i4++) {
                                    loadSound(i4);
                                }
                                midiHeader = (byte[]) GameUtils.loadResource(36);
                                GameUtils.closeResource();
                                break;
                            case 5:
                                ensureTitleSprite();
                                break;
                            case 6: {
                                int i3;
                                // Task count 0, 1 or 2 picks text 29, 30 or 31. Any other count
                                // gives -1 and skips the text cache and the HUD image.
                                switch (Extras.getTaskCount()) {
                                    case 0:
                                        i3 = 29;
                                        break;
                                    case 1:
                                        i3 = 30;
                                        break;
                                    case 2:
                                        i3 = 31;
                                        break;
                                    default:
                                        i3 = -1;
                                        break;
                                }
                                if (i3 > 0) {
                                    setCurrentFile("/5");
                                    fonts[0].cacheText(getText(i3).toUpperCase());
                                    // Displays wider than 155 pixels load image resource 2,
                                    // narrower ones resource 1.
                                    byte[] bArr = GameUtils.loadBytes((Sprite2.displayWidth() > 155) ? 2 : 1);
                                    hudImages[1] = Image.createImage(bArr, 0, bArr.length);
                                    clearCurrentFile();
                                }
                                break;
                            }
                            case 7:
                                setCurrentFile("/4");
                                break;
                            case 8:
                                sprites[2] = loadSprite(2, false);
                                break;
                            case 9:
                                sprites[12] = loadSprite(12, false);
                                break;
                            case 10:
                                sprites[4] = loadSprite(4, false);
                                break;
                            case 11:
                                sprites[15] = loadSprite(15, false);
                                applyEffect(sprites[15], 0, 1, -1, -1);
                                break;
                            case 12:
                                sprites[6] = loadSprite(6, true);
                                break;
                            case 13:
                                sprites[16] = loadSprite(16, false);
                                applyEffect(sprites[16], 1, 1, -1, -1);
                                applyAllFrames(sprites[16]);
                                effectSprite = new Sprite(sprites[16], 0, 0);
                                Unit.initTimer();
                                break;
                            case 16:
                                sprites[9] = loadSprite(9, true);
                                break;
                            case 17:
                                sprites[10] = loadSprite(10, true);
                                break;
                            case 20:
                                clearCurrentFile();
                                break;
                            case 21:
                                ensureCoreAssets();
                                break;
                            case 22:
                                highlight = new Sprite(sprites[16], 0, 0);
                                highlight.setAnimation(1, 1);
                                // Step 22 jumps to 23, and the increment below then makes it 24,
                                // so step 23 never runs.
                                loadStep = 23;
                                break;
                            case 26:
                                // Entries 20 to 23 are not set here and keep Java's default of 0.
                                stateBuffer = new int[24];
                                stateBuffer[0] = 0;
                                stateBuffer[1] = 21;
                                stateBuffer[2] = 32;
                                stateBuffer[3] = 23;
                                stateBuffer[4] = 24;
                                stateBuffer[5] = 25;
                                stateBuffer[6] = 0;
                                stateBuffer[7] = 0;
                                stateBuffer[8] = 21;
                                stateBuffer[9] = 0;
                                stateBuffer[10] = 23;
                                stateBuffer[11] = 25;
                                stateBuffer[12] = 24;
                                stateBuffer[13] = 0;
                                stateBuffer[14] = 32;
                                stateBuffer[15] = 0;
                                stateBuffer[16] = 0;
                                stateBuffer[17] = 0;
                                stateBuffer[18] = 25;
                                stateBuffer[19] = 26;
                                break;
                            default:
                                break;
                        }
                    } else if (loadType == 1) {
                        loadStage(loadStep);
                    } else if (loadType == 2 || loadType == 3) {
                        // Types 2 and 3 unload the level over five frames. Title assets, menu
                        // music and core assets come back only when the target is screen 6, 7 or
                        // 27.
                        int step = loadStep;
                        boolean reloadMenu = screenAfterLoad == 6 || screenAfterLoad == 7;
                        if (screenAfterLoad == 27) {
                            reloadMenu = true;
                        }
                        switch (step) {
                            case 0:
                                attackScale = null;
                                colMap = null;
                                rowMap = null;
                                debugGrid = null;
                                releaseState();
                                break;
                            case 1:
                                releaseLayers();
                                break;
                            case 2:
                                releaseSprites();
                                if (reloadMenu) {
                                    ensureTitleSprite();
                                }
                                break;
                            case 3:
                                if (reloadMenu) {
                                    menuMusicPending = true;
                                    isPaused = false;
                                }
                                break;
                            case 4:
                                if (reloadMenu) {
                                    ensureCoreAssets();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // loadStep advances once per frame until it reaches loadSteps. loadDone then
                    // latches, so a resumed game restores its state and builds the collision map
                    // exactly once, after the last stage step. For type 0, step 26 is the last to
                    // run: it is followed by 27, which equals loadSteps.
                    if (!loadDone && ++loadStep >= loadSteps) {
                        loadDone = true;
                        if (loadType == 1 && resumeSaved) {
                            restoreState();
                            buildCollisionMap();
                        }
                        System.gc();
                    }
                    if (loadDone) {
                        // Style 0 moves on as soon as loading ends. Other styles wait for key 11
                        // or 5, and keys are cleared every frame so an earlier press cannot skip
                        // the wait.
                        if (loadPending && loadDone && (loadingStyle == 0 || GameUtils.isKeyDown(11) || GameUtils.isKeyDown(5))) {
                            setMode(screenAfterLoad);
                            loadPending = false;
                            screenAfterLoad = -1;
                            GameUtils.clearKeys();
                        } else {
                            GameUtils.clearKeys();
                        }
                    }
                }
                if (i == 2 && drawIntro) {
                    GameUtils.setClip(0, 0, 176, 208);
                    if (loadingStyle == 0) {
                        paintTitle(GameUtils.graphics);
                    } else {
                        if (drawOverlay) {
                            GameUtils.setColor(3104555);
                            GameUtils.fillRect(0, 0, 176, 208);
                        }
                        sprites[3].draw(GameUtils.graphics, 14, 88, 138, 0, 0, 0);
                        infoPanel.setPosition(88, 4);
                        infoPanel.update(GameUtils.frameDelta);
                        infoPanel.paint();
                        drawFrame(GameUtils.graphics, 0, 69, 176, 69, 0, -1811939328);
                        drawLabel(1, 0, loadingTip, 88, 104, 3);
                        if (loadDone) {
                            drawBlinkText(188);
                        }
                    }
                    if (!drawIntro || loadDone) {
                        return;
                    }
                    if (loadingStyle != 0) {
                        // progress bar revealed by clipping the full bar frame
                        sprites[3].draw(GameUtils.graphics, 1, 88, 188, 0, 0, 0);
                        // Shift binds looser than minus, so the bar's left edge is (176 - w) >> 1.
                        // The clip then extends w * loadStep / loadSteps past that edge. With w
                        // 120 and step 28 of 56, the edge is 28 and the clip width is 28 + 60 =
                        // 88, revealing half of the full bar frame.
                        GameUtils.setClip(0, 0, (176 - sprites[3].getFrameWidth(1) >> 1) + sprites[3].getFrameWidth(1) * loadStep / loadSteps, 208);
                        sprites[3].draw(GameUtils.graphics, 2, 88, 188, 0, 0, 0);
                        GameUtils.setClip(0, 0, 176, 208);
                        return;
                    }
                    GameUtils.setColor(16777215);
                    GameUtils.drawRect(44, 188, 88, 5);
                    // The bar grows in proportion to progress: step 13 of 27 gives 88 * 13 / 27 =
                    // 42 pixels. The cap keeps it inside the 88-pixel outline.
                    int barWidth = 88 * loadStep / loadSteps;
                    if (barWidth > 88) {
                        barWidth = 88;
                    }
                    GameUtils.setColor(16711680);
                    GameUtils.fillRect(45, 189, barWidth - 2, 4);
                    return;
                }
                return;
            case 6:
                if (i == 0) {
                    resumeSaved = false;
                    setCommands(0, -1, false);
                    setItems(0, mainMenuItems, 7);
                    scrollOffset = 0;
                    // Item 55 is removed when no level is current, otherwise item 165, so the menu
                    // shows only one of the two.
                    removeItem(currentIndex < 0 ? 55 : 165, true);
                    // The task count swaps item 29 for 30 or 31, and a count of -1 removes it.
                    switch (Extras.getTaskCount()) {
                        case 0:
                            break;
                        case 1:
                            replaceItem(29, 30);
                            break;
                        case 2:
                            replaceItem(29, 31);
                            break;
                        case -1:
                            removeItem(29, true);
                            break;
                    }
                    menuMusicPending = true;
                    // Returning from help (13) or about (19) does not restart the menu music.
                    switch (lastScreen) {
                        case 13:
                        case 19:
                            menuMusicPending = false;
                            break;
                    }
                    if (menuMusicPending) {
                        playSoundOptional(5, true);
                        menuMusicPending = false;
                    }
                    GameUtils.clearKeys();
                }
                if (i == 3) {
                    menuPositions[0] = itemIndex;
                }
                if (i == 1) {
                    if (!actionPending) {
                        // cheat sequences: each advances on its next key and restarts on any other key
                        int completed = -1;
                        for (int i3 = 0; i3 < cheatKeys.length; i3++) {
                            if (GameUtils.isKeyDown(cheatKeys[i3][cheatProgress[i3]])) {
                                cheatProgress[i3] = cheatProgress[i3] + 1;
                                if (cheatProgress[i3] >= cheatKeys[i3].length) {
                                    completed = i3;
                                    cheatProgress[i3] = 0;
                                }
                            } else if (GameUtils.lastKey() != -1) {
                                cheatProgress[i3] = 0;
                            }
                        }
                        switch (completed) {
                            case 0:
                                // Sequence 0 toggles cheats. Turning them on also sets settings[8]
                                // to levelCount, so the level screen (7) removes no entries and
                                // every level is listed.
                                cheatEnabled = !cheatEnabled;
                                if (cheatEnabled) {
                                    saveFlags();
                                    settings[8] = (byte) levelCount;
                                }
                                break;
                        }
                        updateSelection();
                        if (wasKeyPressed(5) || wasKeyPressed(4)) {
                            playSound(22);
                            // The 0xfffffff mask keeps the low 28 bits, dropping the
                            // Integer.MIN_VALUE flag that removal sets on an entry, so the switch
                            // sees the plain item id.
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 26:
                                    // difficulty -1 means none has been chosen, so the difficulty
                                    // screen (subState 1) comes first and then leads on to the
                                    // level list.
                                    if (difficulty == -1) {
                                        menuPositions[6] = 1;
                                        subState = 1;
                                        setMode(14);
                                    } else {
                                        menuPositions[5] = 0;
                                        setMode(7);
                                    }
                                    break;
                                case 27:
                                    // With a level in progress, a new game asks prompt 23 first.
                                    // Confirming it resets the settings before the difficulty
                                    // screen.
                                    if (currentIndex != -1) {
                                        showPrompt(23, 0, true);
                                    } else {
                                        menuPositions[6] = 1;
                                        subState = 0;
                                        setMode(14);
                                    }
                                    break;
                                case 29:
                                case 30:
                                case 31:
                                case 168:
                                    setMode(27);
                                    break;
                                case 33:
                                    menuPositions[1] = 0;
                                    setMode(8);
                                    break;
                                case 34:
                                    setMode(13);
                                    break;
                                case 36:
                                    setMode(19);
                                    break;
                                case 39:
                                    showPrompt(20, 0, true);
                                    break;
                                case 55:
                                    selectLevel(currentIndex);
                                    continueGame();
                                    break;
                                case 165:
                                    difficulty = 1;
                                    forceReturn = true;
                                    returnToMenu();
                                    break;
                            }
                        }
                    } else {
                        actionPending = false;
                        if (actionResult == 1) {
                            switch (actionCode) {
                                case 20:
                                    GameUtils.quit();
                                    break;
                                case 23:
                                    resetSettings(false);
                                    menuPositions[6] = 1;
                                    subState = 0;
                                    setMode(14);
                                    break;
                            }
                        }
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.graphics, getText(24), 88, 43, 3);
                        sprites[15].draw(GameUtils.graphics, 0, 88, 60, 0);
                        paintList(GameUtils.graphics, 132);
                    }
                }
                return;
            case 7:
                if (i == 0) {
                    setCommands(0, 2, false);
                    pulse = -999;
                    // Entering the level list turns an unset difficulty (-1) into 0.
                    if (difficulty == -1) {
                        difficulty++;
                    }
                    levelSelection = menuPositions[5];
                    itemCount = levelCount;
                    setItems(5, levelMenuItems, 7);
                    // remove the entries from the stored limit onwards
                    for (int i8 = settings[8]; i8 < levelCount; i8++) {
                        byte removeIndex = settings[8];
                        boolean shifting = false;
                        for (int i10 = 0; i10 < itemCount; i10++) {
                            if (i10 == removeIndex) {
                                menuItems[i10] = menuItems[i10] | Integer.MIN_VALUE;
                                shifting = true;
                            }
                            if (shifting) {
                                menuItems[i10] = menuItems[i10 + 1];
                            }
                        }
                        if (shifting) {
                            itemCount--;
                            if (itemIndex > itemCount) {
                                itemIndex = 0;
                            }
                            if (itemIndex > visibleItems - 1) {
                                firstVisibleItem = itemIndex - (visibleItems - 1);
                            }
                        }
                    }
                }
                if (i == 3) {
                    menuPositions[5] = levelSelection;
                }
                if (i == 1) {
                    int previous = levelSelection;
                    updateSelection();
                    if (wasKeyPressed(5) || wasKeyPressed(4)) {
                        playSound(22);
                        selectLevel(itemIndex);
                        selectedIndex = -1;
                        saveSettings();
                        resumeSaved = false;
                        loadingStyle = 1;
                        screenAfterLoad = 17;
                        nextLoadType = 1;
                        setMode(4);
                    } else if (wasKeyPressed(6)) {
                        playSound(22);
                        setMode(lastScreen);
                    }
                    if (previous != levelSelection) {
                        setCommands(0, 2, false);
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    sprites[15].draw(GameUtils.graphics, 0, 88, 60, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameUtils.graphics, getText(26), 88, 43, 3);
                    paintList(GameUtils.graphics, 132);
                    GameUtils.setClip(0, 0, 176, 208);
                    // The glow runs 0,1,2,3,2,1 over 12 frames, each value held for two frames.
                    // frameCount % 12 >> 1 gives 0 to 5, and values above 2 fold back as 6 - glow.
                    int glow = frameCount % 12 >> 1;
                    if (glow > 2) {
                        glow = 6 - glow;
                    }
                    if (pulse == -999) {
                        pulse = glow;
                    }
                    pulse = glow;
                }
                return;
            case 8:
                if (i == 0) {
                    setItems(1, optionsItems, 7);
                    setCommands(0, 2, false);
                    if (currentIndex == -1) {
                        removeItem(48, false);
                    }
                }
                if (i == 3) {
                    menuPositions[1] = itemIndex;
                }
                if (i == 1) {
                    if (actionPending) {
                        actionPending = false;
                        if (actionCode == 51 && actionResult == 1) {
                            resetSettings(true);
                            removeItem(48, false);
                            itemIndex = 0;
                            firstVisibleItem = 0;
                            int textId = 52;
                            showMessage(getText(52));
                        } else if (actionCode == 52) {
                            setMode(3);
                        }
                    } else {
                        updateSelection();
                        if (!wasKeyPressed(5) && !wasKeyPressed(4)) {
                            if (wasKeyPressed(6)) {
                                playSound(22);
                                setMode(6);
                            }
                        } else {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 10:
                                    // Position 0 of the on/off list means on and 1 means off.
                                    menuPositions[2] = musicOn ? 0 : 1;
                                    subState = 1;
                                    setMode(9);
                                    break;
                                case 41:
                                    menuPositions[6] = difficulty - 1;
                                    subState = 2;
                                    setMode(14);
                                    break;
                                case 48:
                                    showPrompt(51, 0, true);
                                    break;
                            }
                        }
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.graphics, getText(33), 88, 43, 3);
                        sprites[15].draw(GameUtils.graphics, 0, 88, 60, 0);
                        paintList(GameUtils.graphics, 132);
                        return;
                    }
                    return;
                }
                return;
            case 9:
                if (i == 0) {
                    setItems(2, onOffItems, 7);
                    setCommands(0, 2, false);
                }
                if (i == 1) {
                    if (lastScreen == 10) {
                        Sprite.refresh(0);
                    }
                    updateSelection();
                    if (wasKeyPressed(5) || wasKeyPressed(4)) {
                        // Item 15 is the "on" entry.
                        boolean z2 = (menuItems[itemIndex] & 0xfffffff) == 15;
                        switch (subState) {
                            case 1:
                                setSoundEnabled(z2);
                                if (musicOn) {
                                    playSoundOptional(5, true);
                                    break;
                                }
                                break;
                        }
                        playSound(22);
                        setMode(8);
                    } else if (wasKeyPressed(6)) {
                        playSound(22);
                        setMode(8);
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    fonts[0].setPalette(0);
                    switch (subState) {
                        case 1:
                            fonts[0].drawString(GameUtils.graphics, getText(10), 88, 43, 3);
                            break;
                    }
                    sprites[15].draw(GameUtils.graphics, 0, 88, 60, 0);
                    paintList(GameUtils.graphics, 132);
                    return;
                }
                return;
            case 10:
                if (i == 0) {
                    itemIndex = 0;
                    setItems(3, pauseMenuItems, 8);
                    setCommands(0, 2, false);
                    // The entry with id 140 is removed when no activeSlots row has a non-zero
                    // second value.
                    boolean noSlots = true;
                    for (int i11 = 0; i11 < activeSlots.length; i11++) {
                        if (activeSlots[i11][1] != 0) {
                            noSlots = false;
                            break;
                        }
                    }
                    if (noSlots) {
                        removeItem(140, true);
                    }
                    resetList();
                    saveSoundState(1);
                }
                if (i == 3) {
                    menuPositions[3] = itemIndex;
                    // Returning from pause into gameplay with music on restarts the track of the
                    // current level from levelTracks.
                    if (musicOn && nextScreen == 17) {
                        currentTrack = levelTracks[currentIndex];
                        playSoundOptional(currentTrack, true);
                    }
                }
                if (i == 1) {
                    Sprite.refresh(0);
                    if (actionPending) {
                        actionPending = false;
                        if (actionResult == 1) {
                            switch (actionCode) {
                                case 20:
                                    GameUtils.quit();
                                    return;
                                case 58:
                                    menuPositions[0] = 0;
                                    loadingStyle = 3;
                                    nextLoadType = 2;
                                    screenAfterLoad = 6;
                                    setMode(4);
                                    return;
                                case 162:
                                    resumeSaved = false;
                                    setSoundOn(false);
                                    restartLevel();
                                    setMode(17);
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else {
                        updateSelection();
                        if (wasKeyPressed(5) || wasKeyPressed(4)) {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 10:
                                    menuPositions[1] = 0;
                                    menuPositions[2] = musicOn ? 0 : 1;
                                    subState = 1;
                                    setMode(12);
                                    break;
                                case 25:
                                    showPrompt(58, 0, true);
                                    break;
                                case 34:
                                    setMode(13);
                                    break;
                                case 39:
                                    showPrompt(20, 0, true);
                                    break;
                                case 56:
                                    // Resuming clears entries 5 and 6 of the player's anchor and
                                    // goalCosts, but only when the player and its anchor exist.
                                    if (!(playerActor == null || playerActor.anchor == null)) {
                                        playerActor.anchor[5] = 0;
                                        playerActor.anchor[6] = 0;
                                        playerActor.goalCosts[5] = 0;
                                        playerActor.goalCosts[6] = 0;
                                    }
                                    setMode(17);
                                    break;
                                case 57:
                                    showPrompt(162, 0, true);
                                    break;
                                case 140:
                                    setMode(18);
                                    break;
                            }
                        } else if (wasKeyPressed(6)) {
                            playSound(22);
                            setMode(17);
                        }
                    }
                }
                if (i == 2) {
                    paintFrame();
                    if (!isMessageActive() && !menuHidden) {
                        drawMenuItems(GameUtils.graphics, 104);
                        return;
                    }
                    return;
                }
                return;
            case 11:
                if (i == 0) {
                    setItems(1, optionsItems, 8);
                    removeItem(48, true);
                    removeItem(41, true);
                    setCommands(0, 2, false);
                }
                if (i == 3) {
                    menuPositions[1] = itemIndex;
                }
                if (i == 1) {
                    Sprite.refresh(0);
                    updateSelection();
                    int key = GameUtils.lastKey();
                    // This screen reads raw key codes: 18, 5 and 11 select, and 19 goes back to
                    // the pause menu.
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playSound(22);
                            setMode(10);
                        }
                    } else {
                        playSound(22);
                        if ((menuItems[itemIndex] & 0xfffffff) == 10) {
                            menuPositions[2] = musicOn ? 0 : 1;
                            subState = 1;
                            setMode(12);
                        } else if ((menuItems[itemIndex] & 0xfffffff) == 49) {
                            menuPositions[2] = secondOptionOn ? 0 : 1;
                            subState = 2;
                            setMode(12);
                        }
                    }
                }
                // This screen repaints only when needsRedraw is set or the app was interrupted,
                // and clears the flag after drawing.
                if (i == 2 && (needsRedraw || GameUtils.interrupted)) {
                    paintFrame();
                    needsRedraw = false;
                    drawMenuItems(GameUtils.graphics, 104);
                    return;
                }
                return;
            case 12:
                if (i == 0) {
                    setItems(2, onOffItems, 8);
                    setCommands(0, 2, false);
                }
                if (i == 1) {
                    Sprite.refresh(0);
                    updateSelection();
                    if (wasKeyPressed(5) || wasKeyPressed(4)) {
                        boolean z3 = (menuItems[itemIndex] & 0xfffffff) == 15;
                        switch (subState) {
                            case 1:
                                setSoundEnabled(z3);
                                break;
                        }
                        playSound(22);
                        setMode(10);
                    } else if (wasKeyPressed(6)) {
                        playSound(22);
                        setMode(10);
                    }
                    GameUtils.clearKeys();
                }
                if (i == 2) {
                    paintFrame();
                    drawMenuItems(GameUtils.graphics, 104);
                    fonts[0].setPalette(2);
                    switch (subState) {
                        case 1:
                            fonts[0].drawString(GameUtils.graphics, getText(10), 88, 54, 17);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 13:
                if (i == 0) {
                    setCommands(-1, 2, false);
                    itemIndex = 0;
                    loadTexts(helpPages[itemIndex]);
                }
                if (i == 1) {
                    if (lastScreen == 10) {
                        Sprite.refresh(0);
                    }
                    int step = 1;
                    if (wasKeyPressed(6)) {
                        playSound(22);
                        // Back returns to the main menu when help was opened from the front end,
                        // and to the pause menu otherwise.
                        setMode((!busy) ? 10 : 6);
                    } else {
                        if (wasKeyPressed(2)) {
                            // Page changes wrap in both directions.
                            if (--itemIndex < 0) {
                                itemIndex = helpPages.length - 1;
                            }
                            loadTexts(helpPages[itemIndex]);
                            playSound(21);
                        }
                        if (wasKeyPressed(3)) {
                            if (++itemIndex > helpPages.length - 1) {
                                itemIndex = 0;
                            }
                            loadTexts(helpPages[itemIndex]);
                            playSound(21);
                        }
                    }
                }
                if (i == 2) {
                    if (!(busy || lastScreen == 6)) {
                        paintFrame();
                    }
                    Graphics graphics = GameUtils.graphics;
                    if (busy) {
                        paintTitle(graphics);
                    }
                    drawFrame(graphics, 0, 31, 176, 145, 0, -1811939328);
                    if (busy) {
                        fonts[0].drawString(graphics, getText(34), 88, 0, 17);
                    }
                    int lineHeight = fonts[0].getHeight();
                    int titleY = lineHeight + 31;
                    titleY -= 8;
                    fonts[0].drawString(graphics, helpTitle, 88, titleY, 3);
                    int textTop = titleY + lineHeight;
                    fonts[1].setPalette(0);
                    fonts[1].drawWrapped(graphics, currentText, footerGlyphs, 5, textTop - 6, 0, -1, 20, -1);
                    sprites[16].draw(GameUtils.graphics, 80, 63, 186, 0);
                    sprites[16].draw(GameUtils.graphics, 79, 108, 186, 0);
                    fonts[1].drawString(graphics, (itemIndex + 1) + "/" + helpPages.length, 88, 186, 3);
                    setCommands(-1, 2, false);
                    paintCommands();
                }
                // Leaving help that was opened from the main menu switches straight back to it.
                if (i == 3 && lastScreen == 6) {
                    setMode(6);
                    return;
                }
                return;
            case 14:
                if (i == 0) {
                    setItems(6, difficultyItems, 7);
                    setCommands(0, 2, false);
                    // Difficulty item 44 is offered only once bestLevel is at least 1.
                    if (bestLevel < 1) {
                        removeItem(44, false);
                    }
                    // Items 42, 43 and 44 map to difficulty 0, 1 and 2, so the cursor starts on
                    // the current one.
                    itemIndex = difficulty;
                }
                if (i == 3) {
                    menuPositions[6] = itemIndex;
                }
                if (i == 1) {
                    if (actionPending) {
                        actionPending = false;
                    } else {
                        updateSelection();
                        if (wasKeyPressed(5) || wasKeyPressed(4)) {
                            playSound(22);
                            switch (menuItems[itemIndex] & 0xfffffff) {
                                case 42:
                                    difficulty = 0;
                                    break;
                                case 43:
                                    difficulty = 1;
                                    break;
                                case 44:
                                    difficulty = 2;
                                    break;
                            }
                            // subState 2 came from options: the choice is saved and confirmed with
                            // text 47, where "%s0" is replaced by the name text 42 + difficulty.
                            // subState 0 starts a new game and 1 goes on to the level list.
                            if (subState == 2) {
                                saveSettings();
                                statusText = formatText(getText(47), "%s0", getText(42 + difficulty));
                                showMessage(statusText);
                            } else if (subState == 0) {
                                forceReturn = false;
                                returnToMenu();
                            } else if (subState == 1) {
                                menuPositions[5] = 0;
                                setMode(7);
                            }
                        } else if (wasKeyPressed(6)) {
                            playSound(22);
                            if (subState == 2) {
                                setMode(8);
                            } else {
                                setMode(6);
                            }
                        }
                    }
                }
                if (i == 2) {
                    paintTitle(GameUtils.graphics);
                    sprites[15].draw(GameUtils.graphics, 6, 88, 30, 0);
                    if (!isMessageActive()) {
                        sprites[15].draw(GameUtils.graphics, 0, 88, 60, 0);
                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameUtils.graphics, getText(46), 88, 98, 3);
                        paintList(GameUtils.graphics, 157);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                if (i == 0) {
                    nextLoadType = 4;
                    // Coming back from the pause menu (10) or screen 22 keeps the running level.
                    // Any other entry is a fresh start: counters are reset and a fade in (mode 5,
                    // 12/12) begins.
                    if (lastScreen == 10 || lastScreen == 22) {
                        setCameraTargetOffset(1);
                    } else {
                        fadeMode = 5;
                        fadeA = 12;
                        fadeB = 12;
                        exitPhase = 0;
                        Effects.reset();
                        clearCount = 0;
                        elapsedMillis = 0L;
                        bonus = 0;
                        hitsTaken = 0;
                        initMapState();
                        cacheTintImage(-1811939328);
                        setSoundOn(false);
                    }
                    if (mode != 13) {
                        isPaused = false;
                    }
                    isMultiPlayer = false;
                    // Cheat 1 starts the 40-frame auto-fire countdown.
                    if (cheatIndex == 1) {
                        autoFireTicks = 40;
                    } else {
                        autoFireTicks = 0;
                    }
                }
                if (i == 1) {
                    if (actionPending) {
                        actionPending = false;
                        if (actionResult == 1) {
                            switch (actionCode) {
                                case 59:
                                    exitPhase = 1;
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // A prompt answered with anything other than 1 unloads the level and
                            // returns to the main menu through the loading screen.
                            menuPositions[0] = 0;
                            loadingStyle = 3;
                            nextLoadType = 2;
                            screenAfterLoad = 6;
                            keepRunning = false;
                            setMode(4);
                        }
                    } else {
                        if (mode == 2) {
                            setCommands(-1, 5, false);
                        } else {
                            setCommands(-1, 139, false);
                        }
                        // Play continues unless back was pressed, or the app was interrupted while
                        // not paused. Even then it continues in modes 2 and 14, with a focused
                        // selection, in multiplayer, while a message shows, during a fade, or
                        // while keepRunning is set. Only the else branch opens the pause menu.
                        if (!wasKeyPressed(6) && (!GameUtils.interrupted || isPaused) || mode == 2 || mode == 14
                                || hasSelection() && hasFocus() || isMultiPlayer || showingMessage || fadeMode != -1
                                || keepRunning) {
                            if (!hasSelection() || !hasFocus()) {
                                if (isProfilingOn) {
                                    frameTimes = new long[8];
                                }
                                // game logic runs in fixed 66 ms steps
                                boolean tick = false;
                                // Logic ticks are fixed at 66 ms, and a frame yields at most one.
                                // With frameDelta 50 the accumulator reads 50 (no tick), then 100
                                // (tick, 34 carried over). With frameDelta 150 it ticks once and
                                // keeps 150 % 66 = 18, so time beyond one tick is not made up.
                                // elapsedMillis still counts the full delta.
                                elapsedMillis += (long) GameUtils.frameDelta;
                                if ((tickAccum += GameUtils.frameDelta) >= 66) {
                                    tickAccum %= 66;
                                    tick = true;
                                }
                                // While a message shows, the mode logic is skipped. Key 4
                                // dismisses it.
                                if (showingMessage) {
                                    if (wasKeyPressed(4)) {
                                        pendingText = null;
                                        showingMessage = false;
                                    }
                                } else {
                                    switch (mode) {
                                        case 0:
                                            if (tick) {
                                                dispatchPending();
                                            }
                                            break;
                                        case 2:
                                            if (tick) {
                                                Unit.debugMode = false;
                                                dispatchPending();
                                                updateTurn();
                                            }
                                            break;
                                        case 7:
                                        case 8:
                                            comboCount++;
                                            // Modes 7 and 8 return to resumeMode when actionCount
                                            // reaches 0, or after 450 frames counted per frame.
                                            if (actionCount == 0 || comboCount > 450) {
                                                actionCount = 0;
                                                setScreen(resumeMode);
                                            }
                                            if (tick) {
                                                dispatchPending();
                                            }
                                            break;
                                        case 13: {
                                            boolean done = false;
                                            // Combo input: the attack succeeds once two keys in a
                                            // row match attackPattern. comboTicks counts frames,
                                            // not ticks, and the attempt fails when it passes
                                            // barMax. A wrong key sets comboFailed, and the next
                                            // frame ends the attempt with hitSuccess false.
                                            if (!comboFailed && comboTicks++ < barMax) {
                                                if (attackStep >= 2) {
                                                    hitSuccess = true;
                                                    done = true;
                                                } else {
                                                    switch (comboPhase) {
                                                        case 0: {
                                                            int key = GameUtils.lastKey();
                                                            if (key >= 7 && key <= 15) {
                                                                if (key == attackPattern[attackStep]) {
                                                                    leftCursor.setAnimation(1, -1);
                                                                    // Each pattern key owns three panel animations
                                                                    // starting at 3 + (key - 6) * 3. The +1 animation
                                                                    // marks a hit and the +2 animation a miss. Key 7
                                                                    // uses 7 for a hit and 8 for a miss.
                                                                    bottomPanel.setAnimation(3 + (attackPattern[attackStep] - 6) * 3 + 1, 1);
                                                                    attackStep++;
                                                                    comboFailed = false;
                                                                } else {
                                                                    leftCursor.setAnimation(2, -1);
                                                                    bottomPanel.setAnimation(3 + (attackPattern[attackStep] - 6) * 3 + 2, 1);
                                                                    comboFailed = true;
                                                                }
                                                                comboPhase = 1;
                                                            }
                                                            break;
                                                        }
                                                        // Phase 1 waits for the panel animation to finish
                                                        // before the next key is accepted. Keys pressed
                                                        // during it are dropped by clearKeys below.
                                                        case 1:
                                                            if (bottomPanel.isAnimationDone()) {
                                                                updateEffects();
                                                                comboPhase = 0;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                hitSuccess = false;
                                                done = true;
                                            }
                                            // Keys are cleared every combo frame, so each press is
                                            // read only once.
                                            GameUtils.clearKeys();
                                            if (done) {
                                                finishAction();
                                            }
                                            break;
                                        }
                                        case 14:
                                            if (cheatEnabled) {
                                                boolean changed = false;
                                                if (wasKeyPressed(6) || GameUtils.isKeyDown(16)) {
                                                    isPaused = false;
                                                    setScreen(resumeMode);
                                                    GameUtils.clearKeys();
                                                } else if (wasKeyPressed(5) || wasKeyPressed(4)) {
                                                    loadFlags();
                                                    GameUtils.clearKeys();
                                                } else if (wasKeyPressed(0)) {
                                                    // Adding the length before % wraps the cursor
                                                    // backwards: from 0 it goes to length - 1.
                                                    cheatIndexSelected = (--cheatIndexSelected + cheatNames.length) % cheatNames.length;
                                                } else if (wasKeyPressed(1)) {
                                                    cheatIndexSelected = (++cheatIndexSelected + cheatNames.length) % cheatNames.length;
                                                } else if (wasKeyPressed(2)) {
                                                    cheatStates[cheatIndexSelected]--;
                                                    changed = true;
                                                } else if (wasKeyPressed(3)) {
                                                    cheatStates[cheatIndexSelected]++;
                                                    changed = true;
                                                }
                                                if (changed) {
                                                    // Adding 2 before % 2 keeps a decrement from 0
                                                    // non-negative, so each state flips between 0 and 1:
                                                    // -1 becomes 1 and 2 becomes 0.
                                                    cheatStates[cheatIndexSelected] = (cheatStates[cheatIndexSelected] + 2) % 2;
                                                }
                                            }
                                            break;
                                        case 15:
                                            // Respawn sequence. With no fade running, the first
                                            // pass starts fade 1 and puts the player back at
                                            // cursorX, cursorY and heading cursorZ. After nine
                                            // more frames fade 5 starts and finishRequested is
                                            // set. When that fade ends, the previous mode is
                                            // restored.
                                            if (fadeMode == -1) {
                                                if (finishRequested) {
                                                    setScreen(resumeMode);
                                                    finishRequested = false;
                                                    break;
                                                }
                                                fadeMode = 1;
                                                respawnTimer = 0;
                                                playerActor.snapTo(cursorX, cursorY);
                                                ((Hero) playerActor).heading = cursorZ;
                                                playerActor.moveByStep(0, -1);
                                                lastMenuItem = 0;
                                                break;
                                            }
                                            if (fadeMode == 1 && respawnTimer++ >= 8) {
                                                fadeMode = 5;
                                                fadeA = 12;
                                                fadeB = 12;
                                                finishRequested = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Key 16 with cheats on pauses the game and opens the cheat
                                    // screen (mode 14) from any other mode.
                                    if (mode != 14 && GameUtils.isKeyDown(16) && cheatEnabled) {
                                        isPaused = true;
                                        saveFlags();
                                        setScreen(14);
                                    }
                                    // The clamp comes after the tick accumulator has used the
                                    // unclamped delta, so it affects the camera and unit updates
                                    // only.
                                    if (mode == 2 && GameUtils.frameDelta > Constants.frameInterval) {
                                        GameUtils.frameDelta = Constants.frameInterval;
                                    }
                                    Unit.alarmOn = false;
                                    startFrameTimer();
                                    updateCamera();
                                    recordFrameTime(4);
                                    if (!isPaused) {
                                        Hero.updateAll();
                                    }
                                    updateDrag();
                                    // Every 40 frames sound 12 plays when GameUtils.random(0, 100)
                                    // is below 20, then the countdown restarts.
                                    if (autoFireTicks > 0 && --autoFireTicks == 0) {
                                        if (GameUtils.random(0, 100) < 20) {
                                            playSound(12);
                                        }
                                        autoFireTicks = 40;
                                    }
                                    // animFrame counts down only while the player is active, and
                                    // command 100 is issued once, on the frame it reaches zero.
                                    if (playerActor != null && playerActor.isActive() && animFrame > 0 && --animFrame == 0) {
                                        runCommand(100, 0, animSpeed, -1, -1);
                                    }
                                    Effects.updateSlide();
                                }
                            }
                            Effects.tickShake();
                            Effects.update();
                            // leaving the level: fade out, restart, fade back in
                            if (exitPhase > 0 || battleStarted) {
                                if (exitPhase == 1) {
                                    fadeMode = 6;
                                    fadeA = 12;
                                    fadeB = 12;
                                    exitPhase = 2;
                                    Unit.debugMode = false;
                                    isCheatEnabled = false;
                                } else if (exitPhase == 2) {
                                    if (fadeMode == -1) {
                                        fadeMode = 1;
                                        exitPhase++;
                                    }
                                } else if (exitPhase == 10) {
                                    restartLevel();
                                    fadeMode = 5;
                                    fadeA = 12;
                                    fadeB = 12;
                                    exitPhase++;
                                } else if (exitPhase == 11) {
                                    if (fadeMode == -1) {
                                        exitPhase = 0;
                                        Unit.initialized = false;
                                    }
                                } else {
                                    exitPhase++;
                                }
                            }
                        } else {
                            isPaused = true;
                            GameUtils.clearKeys();
                            menuPositions[3] = 0;
                            setMode(10);
                        }
                    }
                }
                if (i == 2) {
                    // dialogOpen skips painting for exactly one frame.
                    if (dialogOpen) {
                        dialogOpen = false;
                        return;
                    }
                    paintFrame();
                    // In multiplayer the results screen (24) opens once no fade is running.
                    if (isMultiPlayer && fadeMode == -1) {
                        setMode(24);
                    }
                    if (drawHud) {
                        drawFrameStats(GameUtils.graphics);
                        return;
                    }
                    return;
                }
                return;
            case 18:
                if (i == 0) {
                    setCommands(-1, 2, false);
                }
                if (i == 1) {
                    Sprite.refresh(0);
                    if (wasKeyPressed(6)) {
                        setMode(10);
                    }
                }
                if (i == 2) {
                    paintFrame();
                    drawOptionList(GameUtils.graphics);
                }
                if (i == 3) {
                    playSound(22);
                    return;
                }
                return;
            case 19:
                if (i == 0) {
                    // Coming from screen 24 or 25, this text acts as a step in a sequence: select
                    // advances. Otherwise back advances.
                    aboutScreen = lastScreen == 24 || lastScreen == 25;
                    String appProperty = GameUtils.midlet.getAppProperty("MIDlet-Version");
                    String text = getText(86);
                    int indexOf = text.indexOf("{V}");
                    StringBuffer stringBuffer = new StringBuffer(5000);
                    // "{V}" is replaced by the MIDlet-Version property. The 3 skips the
                    // placeholder's length.
                    if (indexOf > 0) {
                        stringBuffer.append(text.substring(0, indexOf)).append(appProperty).append(text.substring(indexOf + 3, text.length())).append('\n');
                    } else {
                        stringBuffer.append(text);
                    }
                    setText(stringBuffer.toString(), 176);
                    if (aboutScreen) {
                        setCommands(1, -1, false);
                    } else {
                        setCommands(-1, 2, false);
                    }
                }
                if (i == 3) {
                    currentText = null;
                    footerGlyphs = null;
                }
                if (i == 1) {
                    if (aboutScreen) {
                        if (wasKeyPressed(5) || wasKeyPressed(4)) {
                            startNextState();
                        }
                    } else if (wasKeyPressed(6)) {
                        startNextState();
                    }
                    if (wasKeyPressed(1)) {
                        // Key 1 lowers scrollLine while |scrollLine - 1| is below 15, which allows
                        // down to -14. Key 0 raises it only while scrollLine + 1 stays negative,
                        // so it climbs back no higher than -1.
                        if (GameUtils.abs(scrollLine - 1) < 15) {
                            scrollLine--;
                        }
                    } else if (wasKeyPressed(0) && scrollLine + 1 < 0) {
                        scrollLine += 1;
                    }
                }
                if (i == 2) {
                    Graphics graphics2 = GameUtils.graphics;
                    fonts[0].drawString(graphics2, getText(36), 88, 10, 17);
                    paintTitle(graphics2);
                    drawFrame(graphics2, 0, 0, 176, 208, 0, -1811939328);
                    drawScrollText(graphics2);
                    return;
                }
                return;
            case 24:
                if (i == 0) {
                    // The finished level is noted before releaseAll frees the level data.
                    finishedLevel = currentIndex;
                    buildStats();
                    releaseAll();
                    ensureTitleSprite();
                    prepareResults();
                    stopSoundIfOn(0);
                    playSoundOptional(6, false);
                    GameUtils.clearKeys();
                }
                if (i == 1) {
                    handleInput();
                }
                if (i == 2) {
                    paintStats(GameUtils.graphics);
                    return;
                }
                return;
            case 25:
                handleIntroStep(i);
                return;
            case 26:
                handleTitleStep(i);
                return;
            case 27:
                handleOptionStep(i);
                return;
            default:
                return;
        }
    }
}
