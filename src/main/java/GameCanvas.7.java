import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// 绘制游戏画面与 HUD，并提供地图碰撞与格子查询。
public final class GameCanvas extends GameUtils implements Constants {

    public static boolean isPaused;
    private static boolean firstEventReceived;
    private static int phase;
    public static Sprite2[] sprites;
    public static Sprite2[] buttons;
    private static Sprite2[] dialogSprites;
    private static Sprite highlight;
    private static int bgColor;
    private static int frameCounter;
    private static int auxIndex;
    private static int auxCount;
    public static boolean paused = false;
    private static boolean dialogOpen = false;
    public static int mode;
    private static int levelTimer;
    static int[] cameraBounds = new int[4];
    public static int currentIndex = -1;
    static boolean hasMoved;
    public static Entity camera;
    public static Unit playerActor;
    public static Unit cameraActor;
    public static int difficulty = 1;
    private static int fontSize = 14;
    public static int lastChoice;
    private static int fadeA;
    private static int fadeB;
    private static boolean finishRequested;
    static int cheatIndex;
    private static String cheatText;
    private static int currentScreen;
    private static boolean hintShown;
    private static boolean confirmed;
    public static int buttonWidth;
    private static int buttonHeight;
    private static boolean hideHud;
    private static int[] animOffsets;
    static final int[] hudBounds;
    private static short[] shortValues;
    public static byte[] saveData;
    static final boolean[] enabledMods;
    private static String[] levelNames;
    private static int firstPixelColor;
    private static int barMax;  // 血量上限
    private static int barValue;   // 当前血量
    private static Sprite2 barSprite;
    private static Sprite leftCursor;
    private static Sprite bottomPanel;
    private static int cursorX2;
    private static int cursorY2;
    private static boolean isHudVisible;
    private static Sprite arrow;
    private static boolean init;
    private static boolean[][] flagMatrix;
    private static int[][][] dataCube;
    private static int[][] dataGrid;
    private static Player[] players;
    private static boolean cancelRequested;
    private static int bonus;
    private static boolean isShowActorInfo;
    private static boolean cheatEnabled;
    private static String[] cheatNames;
    private static int[] cheatStates;
    private static int cheatIndexSelected;
    private static long frameStart;

    private void paintFrame() {
        setClip(0, 0, 176, 208);
        frameStart = System.currentTimeMillis();
        Entity.updateAll();
        frameStart = System.currentTimeMillis();
        switch (mode) {
            case 13:
                Graphics gfx = screenGraphics;
                if(mode == 13) {
                if (leftCursor != null && bottomPanel != null && barSprite != null) {
                    leftCursor.draw();
                    leftCursor.update(frameDelta);
                    bottomPanel.draw();
                    bottomPanel.update(frameDelta);
                    barSprite.draw(gfx, 3, 88, 52, 0);
                    barSprite.draw(gfx, 1, 88, 52, 0);
                    int barIndex =0;
                    int[] rect = new int[4];

                         for (int side =0; side <2; side++) {
                             if (side == 0) {
                                 barSprite.getBounds(rect, 4, 88, 52, 0);
                             } else {
                                 barSprite.getBounds(rect, 2, 88, 52, 0);
                             }
                             // barW is the width of the missing part. With a 40 px frame, barMax
                             // 100 and barValue 75, it gives 10 px. barMax must not be 0.
                             int barW = ((rect[2] - rect[0]) * (barMax - barValue)) / barMax;  // 根据血量比例计算宽度
                             int barH = rect[3] - rect[1];

                             // Side 0 clips the missing part at the right edge and side 1 at the
                             // left. The clip runs from barH above y = 52 for twice barH, so it
                             // covers the frame around that line.
                             if (side == 0) {
                                 // 渲染图层0：从右向左
                                 clipGraphics(gfx, rect[2] - barW, 52 - barH, barW, barH <<1);
                             } else {
                                 // 渲染图层1：从左向右
                                 clipGraphics(gfx, rect[0], 52 - barH, barW, barH <<1);
                             }
                             barSprite.draw(gfx, (side == 0) ? 4 : 2, 88, 52, 0);
                         }

                 }
            }
                break;
            case 14:
                Graphics gfx2 = screenGraphics;
                if (cheatEnabled) {
                    gfx2.setColor(0);
                    fillRect(gfx2, 0, 0, 176, 208);

                    int y = 30;

                    // 逐行绘制选项
                    for (int idx = 0; idx < cheatNames.length; idx++) {
                        // 绘制选项文字
                        drawLabel(0, 0, cheatNames[idx], 30, y, 0x14);

                        // 绘制状态（开/关）
                        drawLabel(0, 0,
                                (cheatStates[idx] == 0) ? "NO" : "YES",
                                190,
                                y, 0x14);
                        if (idx == cheatIndexSelected) {
                            sprites[16].draw(gfx2, 79, 10, y + (buttons[0].getHeight() >> 1), 0);
                        }

                        y += 20;
                    }
            }
                // The cheat menu returns here, so map, transitions, HUD, fades and debug info are
                // not drawn over it.
                return;
            default:
                break;

        }
        if (enabledMods[currentIndex]&& playerActor!= null&&hasMoved) {
            if (Unit.blocked ) {
                Transition.paintTiles(screenGraphics, (((Unit.offsetX - cameraBounds[0] < 0 ? -1
                                : 1) * GameUtils.toPixels(Math.abs(Unit.offsetX - cameraBounds[0]))) ),
                        (((Unit.offsetY - cameraBounds[1] < 0 ? -1
                                : 1) * GameUtils.toPixels(Math.abs(Unit.offsetY - cameraBounds[1]))) ), firstPixelColor);
            } else {
                drawFrame(screenGraphics,0, 0, 176, 208, -1, firstPixelColor);
            }

            for (int idx = 0; idx < Entity.activeCount; idx++) {
                Entity entity = Entity.entities[Entity.activeIds[idx]];

                if (entity.type == 16) {
                    entity.draw();
                }
            }
        }
        recordFrameTime(3);
        Transition.paint(screenGraphics);
        recordFrameTime(2);
        Transition.paintShake(screenGraphics);
        if (playerActor!= null&&mode != 2 && lastChoice == -1 && !Unit.hidden) {
            int[] hpRect =new int[4];
            sprites[16].draw(screenGraphics, 0, 0, 0, 0);
            sprites[16].draw(screenGraphics,  4, 0, 0, 0);
            sprites[16].getFrameBounds(5, 0, hpRect, 0);

            // Example: health 30, maxHealth 120 and a 48 px frame give a 12 px fill. The clip is
            // reset to the full 176×208 screen right after.
            int hpWidth = (((Entity)playerActor).health * hpRect[2]) / playerActor.maxHealth;
            setClip(hpRect[0], hpRect[1], hpWidth, hpRect[3]);
            sprites[16].draw(screenGraphics,  5, 0, 0, 0);
            setClip(0,0,176,208);
            sprites[16].draw(screenGraphics,   6, 0, 0, 0);
            sprites[16].draw(screenGraphics, Unit.counter2, 0, 0, 0);
            if (!hideHud && playerActor.anchor != null) {
                // The paint step itself clamps anchor[1] to anchor[2], so the stored value never
                // exceeds its cap after a HUD frame.
                if (this.playerActor.anchor[1] > this.playerActor.anchor[2]) {
                    this.playerActor.anchor[1] = this.playerActor.anchor[2];
                }
                int gauge = 0;
                // While stunned the gauge draws empty, but the stored value is kept.
                if (!Unit.isStunned(playerActor.anchor)) {
                    gauge = this.playerActor.anchor[1];
                }
                if (Unit.groupFlags[this.playerActor.anchor[0]]) {
                    // gaugeMax is a divisor in every case below and must not be 0.
                    int gaugeMax = Unit.getStat(this.playerActor.anchor[0],3);
                    switch (this.playerActor.anchor[0]) {
                        case 3: {
                            sprites[16].draw(screenGraphics, 24, 0x14, 0, 0);
                            sprites[16].getFrameBounds(27, 0, hpRect, 0);
                            int fillWidth = gauge * hpRect[2] / gaugeMax;
                            if (((Entity)this.playerActor).state == 130) {
                                highlight.setAnimation(0, 1);
                                highlight.setPosition(hpRect[2] - fillWidth + 0x14, 0);
                            }
                            if (!highlight.isFinished()) {
                                highlight.draw();
                                if (this.currentScreen == 17) {
                                    highlight.update(frameDelta);
                                }
                            }
                            // The fill is anchored to the right end of the frame and grows
                            // leftward. The 0x14 offset matches the x the frames are drawn at.
                            setClip(hpRect[0] + hpRect[2] - fillWidth + 0x14, hpRect[1], fillWidth, hpRect[3]);
                            sprites[16].draw(screenGraphics, 27, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            break;
                        }
                        case 1: {
                            if (Unit.groupFlags[this.playerActor.anchor[0]]) {
                                sprites[16].draw(screenGraphics, 22, 0x14, 0, 0);
                                sprites[16].getFrameBounds(28, 0, hpRect, 0);
                                int fillWidth = gauge * hpRect[2] / gaugeMax;
                                if (((Entity)this.playerActor).state == 130) {
                                    highlight.setAnimation(1, 1);
                                    highlight.setPosition(hpRect[2] - fillWidth + 0x14, 0);
                                    highlight.draw();
                                    if (this.currentScreen == 17) {
                                        highlight.update(frameDelta);
                                    }
                                }
                                else if (!highlight.isFinished()) {
                                    highlight.setAnimation(-1, -1);
                                }
                                setClip(hpRect[0] + hpRect[2] - fillWidth + 0x14, hpRect[1], fillWidth, hpRect[3]);
                                sprites[16].draw(screenGraphics, 28, 0x14, 0, 0);
                                setClip(0, 0, 176, 208);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            sprites[16].draw(screenGraphics, 56, 0x14, 0, 0);
                            sprites[16].getBounds(hudBounds, 55, 0x14, 0, 0);
                            // This bar grows rightward from the left edge of frame 55. For
                            // example, gauge 3 of 6 on a 40 px frame gives 20 px.
                            setClip(hudBounds[0], 0, gauge * (hudBounds[2] - hudBounds[0]) / gaugeMax, 208);
                            sprites[16].draw(screenGraphics, 55, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            sprites[16].draw(screenGraphics, 25, 0x14, 0, 0);
                            break;
                        }
                        case 0: {
                            sprites[16].draw(screenGraphics, 56, 0x14, 0, 0);
                            sprites[16].getBounds(hudBounds, 55, 0x14, 0, 0);
                            setClip(hudBounds[0], 0, gauge * (hudBounds[2] - hudBounds[0]) / gaugeMax, 208);
                            sprites[16].draw(screenGraphics, 55, 0x14, 0, 0);
                            setClip(0, 0, 176, 208);
                            sprites[16].draw(screenGraphics, 14, 231, 0x14, 0);
                            break;
                        }
                    }
                }
                final int[] costRow = this.playerActor.getCostRow(6);
                for (int slot = 0; slot < costRow[7]; ++slot) {
                    // One icon per costRow[7], placed 20 px further left each time, starting at x
                    // 158.
                    sprites[16].draw(screenGraphics, 26, 158 - slot * 20, 30, 0);
                }
                if (this.playerActor.isThreatened2()) {
                    sprites[16].draw(screenGraphics,  42, 0, 207, 0);
                }
            }
        }
        if (mode != 2 && lastChoice == -1 && isSpecialMode()) {
            sprites[16].draw(screenGraphics, 60, 10, 10, 0);
            setDrawColor(0);
            GameUtils.fillScreenRect(0x14, 9, 61, 4);
            setDrawColor(16777215);
            GameUtils.fillScreenRect(0x14, 9, 60, 3);
            setDrawColor(16711680);
            // This bar is 60 px wide at full health. For example, health 50 of 200 gives 15 px.
            GameUtils.fillScreenRect(0x14, 9, ((Entity)cameraActor).health * 60 / cameraActor.maxHealth, 3);
            Entity.overlays[3].drawFrame(screenGraphics, 37, 0, 88, 188, 0);
            if (Unit.canMove) {
                // 时间条
                drawFrame(screenGraphics, 15 , 188, 146, 20, -1, 0x7f000000);
                setDrawColor(0x00FF0000);
                fillScreenRect(0x11, 0xC5, 0x8E, 6);
                int dy = 0;
                int segment;
                if (currentIndex == 3) {
                    segment = 47;
                } else {
                    segment = 28;
                }
                if (currentIndex == 6) {
                    // Each level shifts the marker by one segment in index 6 and by two segments
                    // elsewhere.
                    dy = Unit.level * segment;
                } else {
                    dy = Unit.level * segment << 1;
                }

                // Unit.coins is the divisor and must not be 0. The second marker sits 15 px
                // further on, capped at one segment.
                int w = (GameUtils.toPixels(Unit.delay)) * segment / Unit.coins;

                sprites[16].draw(screenGraphics, 58, 0x11 + dy+w , 0xC5, 0);
                if ((w += 15) >= segment) {
                    w = segment;
                }
                if ((currentIndex == 3) && (Unit.level == 2)) {
                    w = segment;
                }
                // exitPending 时指示器闪烁
                boolean visible = true;
                if (Unit.exitPending) {
                    // Shows on 6 of every 10 ticks.
                    visible = (tickCount % 10 > 3);
                }
                if ( visible) {
                    sprites[16].draw(screenGraphics, 57, 0x11 + dy+w, 0xC5, 0);
                }
            }
            Unit.drawTimer();
            Unit.updateFlash();
        }
        Transition.paintCurtain(screenGraphics);
        final Graphics g = screenGraphics;

        switch (lastChoice) {
            case 0:{
                // 重置标志
                lastChoice = -1;
                break;
            }
            case 1:{
                Graphics gfx3 = g;
                g.setColor(0);
                fillRect(gfx3, 0, 0, 176, 208);
                break;
            }

            case 5:
            case 6:{
                // The black overlay's alpha goes into the top byte. In mode 5 it fades from opaque
                // to clear as fadeA counts down. In mode 6 it rises from clear; with fadeB 12,
                // fadeA 12 gives alpha 0 and fadeA 1 gives 233.
                drawFrame(g, 0, 0,
                        176, 208, -1,
                        (255 * ( (lastChoice == 6) ? fadeB-fadeA :fadeA) / fadeB) << 24);

                // The fade ends when fadeA reaches 0, so fadeA must start above 0.
                if (--fadeA == 0) { lastChoice = -1; }
                break;
            }

        }
        Unit.drawMessage();
        if (cursorX2 >= 0 && cursorY2 >= 0 && arrow != null && !isHudVisible) {
            arrow.draw();
            if (!isPaused) {
                arrow.update(frameDelta);
            }
        }
        if (isShowActorInfo) {
            setDrawColor(0);
            GameUtils.fillScreenRect(0, 0, 45, 15);
            GameUtils.fillScreenRect(76, 0, 100, 15);
            // The +1 keeps a zero frameDelta from dividing by zero. A frameDelta of 49 shows 20.
            final int fps = 1000 / (frameDelta + 1);
            drawLabel(1 , 0, "FPS: " + fps, 0, 0, 0x14);
            // Shifting by 10 turns bytes into KB.
            final int totalKb = (int) (Runtime.getRuntime().totalMemory() >> 10);

            final int freeKb = (int) (Runtime.getRuntime().freeMemory() >> 10);

            drawLabel(1 , 0, "Mem:" + freeKb + "/" + totalKb, 176, 0, 0x18);
        }
        recordFrameTime(3);
        // Drawn last, so the black screen and scroll text cover everything painted above.
        if (cancelRequested) {
            final Graphics g2 = screenGraphics;
            g2.setColor(0);
            fillRect(g2, 0, 0, 176, 208);
            setCommands(-1, -1, false);
            this.drawScrollText(g2);
            drawBlinkText(188);
        }
    }

    /** 切换画面模式。 */
    private static void setScreen(int FLAG_BACK) {
        // 记录切换前的模式
        if (FLAG_BACK != 3) levelTimer = mode;
        // mode is assigned only after the switch, so each case still sees the old mode. Switching
        // to 3 leaves levelTimer unchanged.
        switch (FLAG_BACK) {


            case 2:
                camera.setMotion(22, -1, -1);
                Transition.setDirection(0);
                break;

            case 15:

                // Starts a 12-frame fade into black (mode 6). playerActor must be set.
                lastChoice = 6;
                fadeA = 12;
                fadeB = 12;
                finishRequested = false;
                playerActor.startMove();
                break;
        }
        mode = FLAG_BACK;
    }

    /**
     * 用黑色填满整个屏幕
     */
    private static void clearScreen() {
        screenGraphics.setColor(0);
        fillRect(screenGraphics, 0, 0, 176, 208);
    }

    /** 当前关卡索引是否为 2 或 6 */
    public static boolean isSpecialMode() {
        return currentIndex == 2 || currentIndex == 6;
    }

    /**
     * 类型为 22、18 或 6，且状态为 7 或 17
     */
    private static boolean isWeaponType(Entity entity) {
        return (entity.type == 22 || entity.type == 18 || entity.type == 6) && (entity.state == 7 || entity.state == 17);
    }

    /**
     * phase 为 0 时显示提示
     */
    public static void openMenuIfIdle() {
        if (phase == 0) showPrompt(59, 1, false);
    }

    /** 重新开始当前关卡 */
    private static void restartLevel() {
        dialogOpen = true;

        unloadAllPieces();
        runCommand(132, 0, 0, -1, -1);
        Transition.reset();                       // 重置渐变
        // Teardown errors are caught so the level still reloads.
        try {
            Unit.resetStatics();
            Entity.releaseAll();
            arrow = null;
            Unit.clearPools();
            Unit.resetAllCosts();
            stopSoundIfOn(0);
        } catch (Exception e) {}
        setCurrentFile(levelNames[currentIndex]);
        loadResourceData(GameUtils.readResource(6));
        cheatText = null;
        resetState();
        Entity.initAll();

        if (init) {
            restoreState();
        }
        // The map is rebuilt after Entity.initAll and restoreState because it reads entity types,
        // positions and blocking flags.
        buildCollisionMap();
        initMapState();

        System.gc();             // 触发垃圾回收
        bonus++;
    }

    /**
     * 设置当前关卡索引及其分组
     */
    private static void setMode2(int index) {
        currentIndex = index;

        // Indexes 1 and 2 share group 1, and indexes 4 and 6 share group 2. All others use group
        // 0.
        switch (index) {
            case 1:
            case 2:
                cheatIndex = 1;
                return;
            case 4:
            case 6:
                cheatIndex = 2;
                return;
            default:
                cheatIndex = 0;
                return;
        }

    }

    /**
     * 两点之间是否没有类型为 0x11 的格子
     */
    public static boolean isPathClear(int x1, int y1, int x2, int y2, int type) {
        // 调用 traceLine 判断两点之间是否有阻碍
        return traceLine(x1, y1, x2, y2, 0x11, null);
    }

    /**
     * 射线检测，检查 起点到终点有没有碰撞点
     */
    public static boolean traceLine(int x1, int y1, int x2, int y2, int tileType, int[] array) {
        // The hit point defaults to the start point. It is overwritten only when a sample lands on
        // a matching tile, so after a clear trace it still holds x1, y1.
        if (array != null) {
            array[0] = x1;
            array[1] = y1;
        }
        int dx = x2 - x1;  // 总位移
        int dy = y2 - y1;  // 总位移
        // Step count is the larger axis distance in 12-pixel tiles plus one, so no step moves more
        // than one tile. For example, dx = 30 and dy = 5 give 2 + 1 = 3 steps of 10 px and about
        // 1.67 px.
        int max = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12);
        max++;  // 步数
        // Per-step deltas are kept in fixed point with 12 fraction bits. The shift overflows an
        // int once |dx| or |dy| reaches 524288 px.
        dx = (dx << 12) / max; // 每步位移
        dy = (dy << 12) / max; // 每步位移

        int tx = x1 << 12;  // 当前位置
        int ty = y1 << 12;  // 当前位置

        // Each step is added before sampling, so the start tile itself is never tested and the
        // last sample lands on the end point.
        for (int i = 0; i < max; i++) {
            tx += dx;
            ty += dy;
            int px = tx >> 12;
            int type = tileType;
            int py = ty >> 12;
            int pxCopy = px;
            int mapX = px / 12;
            int mapY = py / 12;

            // Tile ids match on their low 5 bits only, and off-map cells read as 17 (0x11). A line
            // that leaves the map therefore counts as blocked when tileType is 0x11.
            if (hasTileFlag(mapX, mapY, type)) {
                if (array != null) {
                    array[0] = tx >> 12; // 将坐标从12.12定点数转为像素坐标
                    array[1] = ty >> 12; // 即右移12位
                }
                return false;
            }
        }
        return true;
    }

    public static boolean traceLineTo(int x1, int y1, int x2, int y2, int[] out) {
        return traceWalkable(x1, y1, x2, y2, out, false);
    }

    /** 行走射线追踪（usePrevious=true时，碰撞点取上一个可通行位置，否则取阻挡位置） */
    public static boolean traceWalkable(int x1, int y1, int x2, int y2, int[] out, boolean usePrevious) {
        // On a clear path the output stays at the end point x2, y2.
        if (out != null) {
            out[0] = x2;
            out[1] = y2;
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int max = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12); // 以12为格子检查
        max++;
        int stepX = (dx << 12) / max; // 定点数（左移12位）
        int stepY = (dy << 12) / max;
        int curX = x1 << 12;
        int curY = y1 << 12;
        int prevX = curX;
        int prevY = curY;

        for (int i = 0; i < max; i++) {
            curX += stepX;
            curY += stepY;
            int tile;
            // A sample blocks only when its id's low 5 bits are 0x11 and the raw id is below 32.
            // Ids such as 49 or 81 share the low bits but pass.
            if (!tileIdMatches(tile = getTile((curX >> 12) / 12, (curY >> 12) / 12), 0x11)
                    || !tileMatches(tile, 31)) {
                prevX = curX;
                prevY = curY;
            } else {
                if (out != null) {
                    // With usePrevious, the reported point is the last passable sample, or the
                    // start point if the first sample is already blocked. The snap truncates
                    // toward zero, so 37 becomes 36 and -5 becomes 0.
                    if (usePrevious) { curX = prevX; curY = prevY; }
                    out[0] = curX >> 12;
                    out[1] = curY >> 12;

                    // 沿主方向对齐到格子边界
                    if (Math.abs(dy) > Math.abs(dx))
                        out[1] = out[1] / 12 * 12;
                    else
                        out[0] = out[0] / 12 * 12;

                }
                return false;
            }
        }

        return true;
    }

    public static void drawMapTiles(Graphics g2) {

        int pixelLeft = 0;
        int pixelTop = 0;
        int pixelRight = 0;
        int pixelBottom = 0;

        // Camera bounds are in fixed units and are converted to pixels with the sign kept. The
        // tile range is then clamped to layer 1 so the loops stay inside the layer.
        pixelLeft = (cameraBounds[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[0]));
        pixelTop = (cameraBounds[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[1]));
        pixelRight = (cameraBounds[2] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[2]));
        pixelBottom = (cameraBounds[3] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[3]));

        int tileLeft = pixelLeft / 12;
        int tileTop = pixelTop / 12;
        int tileRight = pixelRight / 12;
        int tileBottom = pixelBottom / 12;

        if (tileLeft > Sprite.getLayerWidth(1) - 1)
            tileLeft = Sprite.getLayerWidth(1) - 1;
        else if (tileLeft < 0)
            tileLeft = 0;
        if (tileRight > Sprite.getLayerWidth(1) - 1)
            tileRight = Sprite.getLayerWidth(1) - 1;
        else if (tileRight < 0)
            tileRight = 0;
        if (tileTop > Sprite.getLayerHeight(1) - 1)
            tileTop = Sprite.getLayerHeight(1) - 1;
        else if (tileTop < 0)
            tileTop = 0;
        if (tileBottom > Sprite.getLayerHeight(1) - 1)
            tileBottom = Sprite.getLayerHeight(1) - 1;
        else if (tileBottom < 0)
            tileBottom = 0;
        int tx, ty;
        // 绘制可见范围内类型为 96 的格子
        for (ty = tileTop; ty <= tileBottom; ++ty)
            for (tx = tileLeft; tx <= tileRight; ++tx) {
                // The tile class is read from layer 2 (ids 96–127), but the image drawn comes from
                // layer 1's id and flags at the same cell.
                if (isTileOfType(tx, ty, 96)) {
                    int x = tx * 12 - ((cameraBounds[0] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[0])));
                    int y = ty * 12 - ((cameraBounds[1] < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(cameraBounds[1])));
                    dialogSprites[1].drawTile(g2, Sprite.getTileId(1, tx, ty), x, y, Sprite.getTileFlags(1, tx, ty));
                }
            }

    }

    // 构建静态阻挡位图（每格一位）
    private static void buildCollisionMap() {
        // One bit per cell, indexed row-major as y * buttonWidth + x, with bit index % 8 in byte
        // index / 8. A 10×10 map gives 100 bits in 13 bytes. Unit.soundData starts all clear and
        // only gets bits from type 4 entities whose attributes[1] is 12.
        saveData = new byte[(buttonWidth * buttonHeight + 7) / 8];
        Unit.soundData = new byte[(buttonWidth * buttonHeight + 7) / 8];
        for (int idx = 0; idx < buttonWidth * buttonHeight; idx++) {
            int byte_idx = idx / 8;
            int bit_idx = idx % 8;
            // -821624832 是阻挡格子类型的位掩码
            if (hasTileBit(idx % buttonWidth, idx / buttonWidth, -821624832)) {
                saveData[byte_idx] |= (1 << bit_idx);
            }
            else {
                saveData[byte_idx] &= ~(1 << bit_idx);
            }
        }

        // The static tile bits are written first and entity blocking is layered on after. A
        // rebuild therefore starts from the map alone. The loop reads entities[0..1199], so that
        // array must hold at least 1200 slots.
        for (int i =0; i < 1200; i++) {
            if (Entity.entities[i] != null) {
                if (((Entity)Entity.entities[i]).type == 4 && Entity.entities[i].blocking) {
                    if (Entity.entities[i].attributes[1] == 0) {
                        markRect(saveData, Entity.entities[i].bounds, 0);
                    }
                    else if (Entity.entities[i].attributes[1] == 12) {
                        markRect(Unit.soundData, Entity.entities[i].bounds, 0);
                    }
                }
                else if (((Entity)Entity.entities[i]).type == 27 && ((Entity)Entity.entities[i]).state ==0) {
                    // This index uses layer 2's width as the row stride, while markRect and
                    // isCellFree use buttonWidth. The two must be equal for the bit to land on the
                    // right cell.
                    setCollisionBit(saveData, ((((Entity)Entity.entities[i]).posY < 0 ? -1
                                    : 1) * GameUtils.toPixels(Math.abs(((Entity) Entity.entities[i]).posY))) / 12 * Sprite.getLayerWidth(2)
                            + (((((Entity)Entity.entities[i]).posX < 0 ? -1 : 1) * GameUtils.toPixels(Math.abs(((Entity)Entity.entities[i]).posX)) / 12)), 0);
                }

                else if (((Entity)Entity.entities[i]).type == 8   && Entity.entities[i].bounds != null) {
                    if (!isSpecialMode()) { ((Unit)Entity.entities[i]).drawTiles(false); }
                }
            }
        }
        }

    // 按矩形范围设置阻挡位
    static void markRect(byte[] bits, int[] rect, int op) {
        // A rectangle with zero width or height in raw units marks nothing.
        if (rect[0] == rect[2] || rect[1] == rect[3]) {
            return;
        }
        final int signLeft = (rect[0] < 0) ? -1 : 1;
        final int signTop = (rect[1] < 0) ? -1 : 1;
        final int signRight = (rect[2] < 0) ? -1 : 1;
        final int signBottom = (rect[3] < 0) ? -1 : 1;
        // Converts the absolute value and then reapplies the sign, so negative positions scale the
        // same way as positive ones. The right and bottom tiles are included.
        final int left = signLeft * GameUtils.toPixels(Math.abs(rect[0])) / 12;
        final int top = signTop * GameUtils.toPixels(Math.abs(rect[1])) / 12;
        final int right = signRight * GameUtils.toPixels(Math.abs(rect[2])) / 12;
        final int bottom = signBottom * GameUtils.toPixels(Math.abs(rect[3])) / 12;
        for (int row = top; row <= bottom; ++row) {
            for (int col = left; col <= right; ++col) {
                setCollisionBit(bits, row * buttonWidth + col, op);
            }
        }
    }

    // 设置位阻挡数据（op=0 置位，op=1 在非静态阻挡格子上清位）
    static void setCollisionBit(byte[] bits, int index, int op) {
        // Indexes past the end of the array are dropped silently, as is a null array.
        if (bits == null || index >= bits.length << 3) return;
        int i = index / 8;
        int bit = index % 8;

        // op 0 always sets the bit. op 1 clears it only where the static mask does not block, so
        // dynamic clearing never opens a map wall. Other op values do nothing.
        if (op == 0) {
            bits[i] |= 1 << bit;
        } else if (op == 1 && !hasTileBit(index % buttonWidth, index / buttonWidth, -821624832)) {
            bits[i] &= ~(1 << bit);
        }

    }

    // 获取阻挡数据中的位，为 0 表示可通行
    static boolean isCellFree(byte[] bits, int x, int y) {
        // Uses the same row-major layout as buildCollisionMap. Any index outside the array reports
        // blocked.
        final int index = y * buttonWidth + x;
        final int bit = index % 8;
        final int byteIndex = index / 8;
        // 越界视为不可通行
        if (byteIndex < 0 || byteIndex > bits.length-1 ) {
            return false;
        }

        return ((bits[byteIndex] >> bit) & 0x1) == 0x0;
    }

    /**
     * Steps like traceLine (one tile per step at most, 12 fraction bits) but tests the given
     * bitmap instead of tile ids. The start cell is not tested.
     */
    static boolean isLineFree(byte[] zhunping, int x1, int y1, int x2, int y2) {
        int zongweiyi = x2 - x1; // 总位移
        int dy = y2 - y1;
        int max = Math.max(Math.abs(zongweiyi) / 12, Math.abs(dy) / 12);
        max++;
        zongweiyi = (zongweiyi << 12) / max; // 每步位移
        dy = (dy << 12) / max;

        int curX = x1 << 12;
        int curY = y1 << 12;

        for (int r = 0; r < max; r++) {
            curX += zongweiyi;
            curY += dy;
            int px = curX >> 12; // 计算当前像素点
            int py = curY >> 12;

            if (!isCellFree(zhunping, (px / 12), (py / 12))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Layer 2 id 0xff reads as 31. Any cell outside layer 2 reads as 17, so callers see the map
     * edge as that tile.
     */
    static int getTile(int x, int y) {
        if (x >= 0 && x < Sprite.getLayerWidth(2) && y >= 0 && y < Sprite.getLayerHeight(2)) {
            int tile = Sprite.getTileId(2, x, y);
            if (tile == 0xff) tile = 31;
            return tile;
        }
        return 17;
    }

    static boolean isTileOfType(int x, int y, int tile) {
        return tileMatches(getTile(x, y), tile);
    }

    /**
     * Ids are grouped in bands of 32: below 32 matches 31, 32–63 matches 32, 64–95 matches 64,
     * 96–127 matches 96, and 128 and up matches 128. Any other nTileData never matches. For
     * example, id 100 matches only 96.
     */
    static boolean tileMatches(int tile, int nTileData) {
        if (tile < 32) {
            if (nTileData == 31) {
                return true;
            }
            return false;
        } else if (tile < 64) {
            if (nTileData == 32) {
                return true;
            }
            return false;
        } else if (tile < 96) {
            if (nTileData == 64) {
                return true;
            }
            return false;
        } else if (tile < 128) {
            if (nTileData == 96) {
                return true;
            }
            return false;
        } else if (nTileData == 128) {
            return true;
        }
        return false;
    }

    static boolean hasTileFlag(int x, int y, int flag) {
        return tileIdMatches(getTile(x, y), flag);
    }

    /**
     * 判断瓦片 ID（低 5 位）是否匹配指定 ID
     */
    private static boolean tileIdMatches(int tile, int id) {
        return (tile & 0x1F) == id;
    }

    /**
     * Tests bit (tile & 31) of flags, so every tile id maps to one of the 32 bits. An off-map cell
     * tests bit 17.
     */
    static boolean hasTileBit(int x, int y, int flags) {
        final int tile = getTile(x, y);
        return (flags & 1 << (tile & 0x1F)) != 0x0;
    }

    /**
     * Maps 255 to 31 the same way getTile does. Every other id keeps only its low 5 bits.
     */
    public static byte toTileCode(final int id) {
        if (id == 255) {
            return 31;
        }
        return (byte)(id & 0x1F);
    }

    public static byte getTileCode(final int x, final int y) {
        if (x >= 0 && x < Sprite.getLayerWidth(2) && y >= 0 && y < Sprite.getLayerHeight(2)) {
            return toTileCode(Sprite.getTileId(2, x, y));
        }
        return 17;
    }
}
