import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends GameUtils implements GameConstants {

  private static boolean noticeAccepted;
  public static boolean suppressSoftKeys;
  private static boolean isShown;
  private static int currentLevel = -1;
  public static Sprite2[] sprites;
  public static Sprite2[] buttons;
  public static Sprite2[] iconSprites;
  private static String messageText;
  public static boolean demoMode;
  private static int menuSelection;
  public static boolean debugMode = false;
  public static int inputMode;
  private static Sprite selectorAnim = null;
  public static int lastLevel = -1;
  public static Entity player;
  public static Entity partner;
  public static int difficulty = 1;
  private static int maxDifficulty = 0;
  public static boolean vibrationOn = false;
  private static boolean hasUpdated;
  static boolean redrawAll;
  private static int stateTimer;
  private static boolean transitionActive;
  private static int cameraX;
  private static int cameraY;
  private static int cameraSpeed;
  private static boolean scrolling;
  private static int menuCursor;
  private static int menuFirstItem;
  private static int previousState;
  private static int currentState;
  private static int nextState;
  private static boolean stateChangePending;
  private static boolean stateEntering;
  public static int frameCount;
  public static int elapsedTime;
  private static int loadMode;
  private static int loadTarget;
  private static int loadType;
  private static boolean confirmPending;
  private static boolean cancelPending;
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static boolean softKeyFlag;
  private static boolean popupActive;
  private static boolean popupClosed;
  private static boolean popupCancelable;
  private static int popupType;
  private static int popupId;
  private static int popupChoice;
  private static int popupTextLength;
  private static int popupDefaultChoice;
  private static int[] keyMap;
  private static int menuOffset;
  private static int stateTime;
  private static int[] levelScores;
  private static int levelCount;
  static final int[] anchorPoint;
  private static int[] layoutValues;
  private static byte[] saveBuffer;
  private static short[] textIds;
  private static boolean dialogCancelled;
  public static byte[] recordData;
  private static boolean levelLoaded;
  private static int loadProgress;
  private static byte[] resourceData;
  private static Sprite continueArrow;
  private static Sprite2 dialogFont;
  private static Sprite2 titleFont;
  private static int titlePalette;
  private static int dialogColor;
  private static int dialogFlags;
  private static int dialogChoice;
  private static int dialogType;
  private static String dialogText;
  private static String dialogTitle;
  private static int dialogX;
  private static int dialogY;
  private static int dialogWidth;
  private static int bodyHeight;
  private static int titleHeight;
  private static int dialogHeight;
  private static int dialogAnchor;
  private static short[] dialogLines;
  private static short[] titleLines;
  private static int lineHeight;
  private static Sprite dialogIcon;
  private static int iconOffsetX;
  private static int bodyOffsetX;
  private static int bodyWidth;
  private static int bodyAnchor;
  private static int dismissKey;
  private static int dismissTimer;
  private static boolean altKeyAllowed;
  private static boolean typewriterEffect;
  private static int typeTicks;
  private static int typeSpeed;
  private static int visibleChars;
  private static int growMode;
  private static int growHeight;
  private static int growHeightStep;
  private static int growWidth;
  private static int growWidthStep;
  private static int[] queuedSounds;
  private static int soundDelay;
  private static int soundIndex;
  private static boolean dialogLocked;
  private static int levelIndex;
  public static boolean cheatShowFps;
  public static boolean cheatInvincible;
  public static boolean cheatUnlockAll;
  private static boolean cheatNoClip;
  private static boolean cheatFreeze;
  private static boolean cheatOneHit;
  private static boolean cheatSkipLevel;
  private static boolean cheatRefill;
  private static boolean cheatTrigger;
  private static boolean cheatSlowMotion;
  private static boolean cheatShowHitboxes;
  private static boolean cheatMarker;
  private static int[] cheatStates;
  private static int cheatIndexSelected;
  private static String[] profilerLabels;
  private static long[] profilerTimes;
  private static long[] profilerMax;
  private static long profilerLastTime;
  private static long profilerFrames;
  private static boolean profilerSampling;
  private static int[] attackScale;
  private static int[] defenseScale;
  private static int[] difficultyValues;
  private static int[][] dropChances;
  static String scrollText;
  private static short[] scrollLines;
  private static int scrollLineHeight;
  private static int scrollPos;
  private static int scrollStep;
  private static boolean showEffectsScreen;
  private static int[][] objectives;
  private static int refreshState;
  private static int[] paletteIds;

  private static boolean isFinalLevel() {
    if (levelIndex == levelCount - 1) {
      return true;
    }
    return false;
  }

  private static void returnToMenu() {
    keyMap[0] = 0;
    loadMode = 2;
    loadTarget = 6;
    changeState(4);
  }

  private static void startLevel(int level) {
    // Level requests past the end load the last level.
    currentLevel = Math.min(level, levelCount - 1);
    loadTarget = 17;
    loadMode = 1;
    levelLoaded = false;
    loadProgress = 0;
    // The final level goes through state 19 instead of 4.
    changeState(isFinalLevel() ? 19 : 4);
  }

  private static void advanceLevel() {
    // The level is clamped to the last index. Save slot 8 is raised only when a level beyond the
    // furthest reached is entered.
    if ((currentLevel = Math.min(lastLevel + 1, levelCount - 1)) >= saveBuffer[8]) {
      saveBuffer[8]++;
    }
    lastLevel = currentLevel;
    saveProgress();
  }

  private static void handleUnlockState(int phase) {
    if (phase == 0) {
      stopSound(0);
      // Progress is saved only when a new highest difficulty is reached.
      if (maxDifficulty < difficulty) {
        maxDifficulty = difficulty;
        saveProgress();
      }
      scrollText = getString(167);
      scrollLines = wrapText(buttons[0], scrollText, 166);
      setSoftKeys(4, -1, false);
      GameUtils.clearKeys();
    }
    if (phase == 1 && (wasKeyPressed(5) || wasKeyPressed(4))) {
      playSound(22, 1);
      startLevel(currentLevel);
    }
    if (phase == 2) {
      Graphics gfx = GameUtils.screenGraphics;
      clearScreen();
      buttons[0].setPalette(2);
      buttons[0].drawWrapped(gfx, scrollText, scrollLines, 88, 104, 0, -1, 3, -1);
    }
  }

  // === SETTINGS ===

  private static void storeCheats() {
    // The flags are mirrored into cheatStates so the menu can edit them. Slot 11 always starts at
    // 0.
    cheatStates[0] = (byte) (cheatInvincible ? 1 : 0);
    cheatStates[1] = (byte) (cheatShowFps ? 1 : 0);
    cheatStates[2] = (byte) (cheatUnlockAll ? 1 : 0);
    cheatStates[3] = (byte) (cheatNoClip ? 1 : 0);
    cheatStates[4] = (byte) (cheatFreeze ? 1 : 0);
    cheatStates[5] = (byte) (cheatOneHit ? 1 : 0);
    cheatStates[6] = (byte) (cheatSkipLevel ? 1 : 0);
    cheatStates[7] = (byte) (cheatRefill ? 1 : 0);
    cheatStates[8] = (byte) (cheatTrigger ? 1 : 0);
    cheatStates[9] = (byte) (cheatSlowMotion ? 1 : 0);
    cheatStates[10] = (byte) (cheatShowHitboxes ? 1 : 0);
    cheatStates[11] = 0;
    cheatIndexSelected = 0;
  }

  private static void applyCheats() {
    cheatInvincible = cheatStates[0] > 0;
    cheatShowFps = cheatStates[1] > 0;
    cheatUnlockAll = cheatStates[2] > 0;
    cheatNoClip = cheatStates[3] > 0;
    cheatFreeze = cheatStates[4] > 0;
    cheatOneHit = cheatStates[5] > 0;
    cheatSkipLevel = cheatStates[6] > 0;
    cheatRefill = cheatStates[7] > 0;
    cheatTrigger = cheatStates[8] > 0;
    cheatSlowMotion = cheatStates[9] > 0;
    cheatShowHitboxes = cheatStates[10] > 0;
    // Refill and trigger act once and then clear themselves, so they do not repeat on the next
    // apply.
    if (cheatRefill) {
      // Refill resets whichever character's turn it is.
      if (isPartnerTurn()) {
        ((Actor) partner).actionState = 0;
        partner.stateChanged = true;
      } else {
        ((Actor) player).actionState = 0;
        player.stateChanged = true;
      }
      cheatRefill = false;
    }
    if (cheatTrigger) {
      triggerEvent(175, -1, -1, -1, -1);
      cheatTrigger = false;
    }
    // slot 11 resets the profiler counters
    if (cheatStates[11] > 0) {
      profilerTimes = new long[8];
      profilerMax = new long[8];
      profilerFrames = 0L;
      cheatStates[11] = 0;
    }
  }

  // === FRAME TIMER HELPERS ===

  static void startFrameTimer() {
    profilerLastTime = System.currentTimeMillis();
  }

  static void recordFrameTime(int index) {
    if (profilerSampling) {
      long now = System.currentTimeMillis();
      // Each mark charges the time since the previous mark to this slot and restarts the clock, so
      // marks must run in frame order.
      profilerTimes[index] += now - profilerLastTime;
      profilerLastTime = now;
    }
  }

  private static void drawProfiler(Graphics graphics) {
    for (int i = 0; i < 8; i++) {
      profilerMax[i] = Math.max(profilerMax[i], profilerTimes[i]);
    }
    // Times are collected only every 10th frame. recordFrameTime ignores calls on the other
    // frames.
    profilerSampling = (profilerFrames += 1L) % 10L == 0L;
    Sprite2 sprite = buttons[1];
    int y = 10;
    graphics.setColor(0);
    graphics.fillRect(0, 10, 176, 135);
    for (int i = 0; i < 8; i++) {
      sprite.drawString(graphics, new StringBuffer().append("MAX: ").append(profilerMax[i]).toString(), 0, y, 0);
      sprite.drawString(graphics, new StringBuffer().append(profilerLabels[i]).append(profilerTimes[i]).toString(), 88, y, 0);
      y += 15;
    }
    sprite.drawString(graphics, new StringBuffer().append("DESC: ").append((String) null).toString(), 0, y, 0);
  }

  private static void handleNoticeState(int phase) {
    if (phase == 0) {
      prepareScreen();
      setSoftKeys(4, -1, false);
      playSound(22, 1);
      messageText = buttons[0].formatWrapped(getString(135), 156);
    }
    if (phase == 1 && (wasKeyPressed(5) || wasKeyPressed(4))) {
      keyMap[0] = 0;
      noticeAccepted = true;
      changeState(27);
    }
    if (phase == 2) {
      clearScreen();
      drawText(0, 0, messageText, 88, 104, 3);
    }
  }

  // Blinking prompt
  private static void drawPressKeyPrompt(int y) {
    // The prompt is visible for 7 of every 15 frames.
    if (GameUtils.frameCounter % 15 > 7) {
      drawText(0, 1, getString(19), 88, y, 17);
    }
  }

  private static void restartLevel() {
    clearLevel(0);
    currentLevel = -1;
    reloadLevel();
  }

  private static void reloadLevel() {
    levelLoaded = false;
    loadType = 1;
    loadTarget = 17;
    loadMode = 1;
    changeState(4);
  }

  private static void setTitleAndText(int[] textIds) {
    String title = getString(textIds[0]);
    String body = getString(textIds[1]);
    dialogTitle = title;
    scrollText = body;
    scrollLines = wrapText(buttons[1], scrollText, 166);
  }

  static int scaleByDifficulty(int value, boolean attack) {
    // Multiplying before dividing keeps precision. A scale of 150 turns 20 into 30, and integer
    // division truncates the result.
    return value * (attack ? attackScale : defenseScale)[difficulty] / 100;
  }

  static int difficultyValue() {
    return difficultyValues[difficulty];
  }

  static int rollDrop() {
    int roll = GameUtils.randomInt(0, 100);
    int item = -1;
    int[] chances = dropChances[difficulty];
    // The thresholds are cumulative. Chances {10, 30} give a 10% chance of 99, a 20% chance of 98,
    // and -1 otherwise.
    if (roll < chances[0]) {
      item = 99;
    } else if (roll < chances[1]) {
      item = 98;
    }
    return item;
  }

  private static void confirmAndContinue() {
    playSound(22, 1);
    changeState(showEffectsScreen && Effects.isAvailable() ? 26 : 6);
  }

  // === TEXT & RENDERING HELPERS ===

  private static void drawScrollText(Graphics graphics) {
    if (scrollText == null) {
      return;
    }
    int top;
    // Lines above y 34 are skipped. For example, with line height 12 and scrollPos 10, firstLine
    // is 2, lastLine is 11, and drawing starts at y 46.
    int firstLine = ((top = GameUtils.maxOf(34, scrollPos)) - scrollPos) / scrollLineHeight;
    int lastLine = (148 - scrollPos) / scrollLineHeight;
    int startY = top > 34 ? scrollPos + scrollLineHeight : top + (scrollLineHeight - (34 - scrollPos) % scrollLineHeight);
    GameUtils.setClip(graphics, 0, 44, 176, 109);
    scrollPos += scrollStep;
    // Once every line has scrolled past the top, the text restarts from the bottom at 148.
    if (firstLine > scrollLines[0]) {
      scrollPos = 148;
    }
    buttons[1].setPalette(0);
    buttons[1].drawWrapped(graphics, scrollText, scrollLines, 88, startY, firstLine, lastLine - firstLine, 17, -1);
    GameUtils.setClip(graphics, 0, 0, 176, 208);
  }

  private static void startScrollText(String str, int width) {
    scrollText = str;
    scrollLines = wrapText(buttons[1], scrollText, width);
    scrollPos = 148;
    // The text moves up one pixel per frame.
    scrollStep = -1;
    scrollLineHeight = buttons[1].getLineHeight() + buttons[1].getLineSpacing();
  }

  private static void handleInputState(int phase) {
    if (phase == 0) {
      setSoftKeys(-1, -1, false);
      stopSound(0);
      Effects.open(getString(17), 0);
    }
    if (phase == 1) {
      int code = GameUtils.pressedKey();
      int action = 0;
      switch (code) {
        case 1:
        case 8:
          action = 21;
          break;
        case 2:
        case 14:
          action = 32;
          break;
        case 3:
        case 10:
          action = 23;
          break;
        case 4:
        case 12:
          action = 24;
          break;
        case 5:
        case 11:
        case 18:
          action = 25;
          break;
        case 19:
          action = 26;
          break;
        default:
          break;
      }
      // The handler returning true leaves for state 6.
      if (Effects.handleKey(action)) {
        changeState(6);
      }
    }
    if (phase == 2) {
      Effects.paint(GameUtils.screenGraphics);
    }
    if (phase == 3) {
      unloadResource(5, true);
    }
  }

  private static void drawObjectives(Graphics graphics) {
    int y = 22;
    fillPanel(graphics, 10, 22, 156, 163, 0, -1811939328);
    int rowGap = buttons[1].getParagraphSpacing();
    y += 8;
    Sprite2 icons = Actor.hudSprites[3];
    // The list ends at the first entry whose status is 0. Status 2 draws frame 72, and any other
    // status draws frame 73.
    for (int i = 0; i < objectives.length && objectives[i][1] != 0; i++) {
      scrollText = getString(objectives[i][0]);
      icons.drawFrame(graphics, objectives[i][1] == 2 ? 72 : 73, 25, y + 4, 0);
      wrapText(buttons[1], scrollText, 116);
      buttons[1].drawWrapped(graphics, scrollText, Sprite2.wrapLines, 40, y, 0, -1, 20, -1);
      // Each row advances by its wrapped line count times the line height plus paragraph spacing.
      // wrapText leaves its result in Sprite2.wrapLines.
      y += Sprite2.wrapLines[0] * Sprite2.currentLineHeight + rowGap;
    }
  }

  static void requestRefresh() {
    refreshState = 1;
  }

  private static void reloadPalettes() {
    for (int set = 0; set < 2; set++) {
      for (int i = 0; i < Sprite2.paletteRefs[set].length; i++) {
        Sprite2 sprite = Sprite2.loadedSprites[set][i];
        short ref = Sprite2.paletteRefs[set][i];
        if (sprite != null && ref != -1) {
          // A ref packs two values: the bits above 10 and the low 10 bits. For example, 0x0C05
          // gives 3 and 5. -1 means the sprite has no palette.
          sprite.loadPalette(ref >> 10, ref & 0x3ff);
        }
      }
    }
    for (int set = 0; set < 2; set++) {
      Sprite2.clearPalettes(set);
      Sprite2.selectPalette(set, paletteIds[set]);
    }
  }

  // === LIFECYCLE & RENDERING ===

  GameCanvas(Object main, Object listener) {
    super(main, listener);
    // MIDP keypad codes for 2, 4, 6, 8 and 5 map to the codes 8, 10, 12, 14 and 11.
    // handleInputState treats these the same as the direction and fire codes.
    GameUtils.bindKey(false, 50, 8);
    GameUtils.bindKey(false, 52, 10);
    GameUtils.bindKey(false, 54, 12);
    GameUtils.bindKey(false, 56, 14);
    GameUtils.bindKey(false, 53, 11);
    previousState = -1;
    nextState = -1;
    stateChangePending = false;
    stateEntering = true;
    frameCount = 0;
    elapsedTime = 0;
    currentState = 1;
  }

  public final void showScreen() {
    super.showScreen();
    Effects.init(GloftJUPK.instance, this, 176, 208);
  }

  protected final void onStart() {
    // The guard keeps repeated start or stop notifications from toggling sound and effects twice.
    if (!isShown) {
      isShown = true;
      saveSoundState(0);
      Effects.setActive(true);
      GameUtils.clearKeys();
      super.onStart();
    }
  }

  protected final void onStop() {
    if (isShown) {
      isShown = false;
      queueSound(0);
      Effects.setActive(false);
      GameUtils.clearKeys();
      super.onStop();
    }
  }

  final void update() {
    try {
      GameCanvas canvas = this;
      // The entry phase runs once per state, before its first update.
      if (stateEntering) {
        stateEntering = false;
        canvas.handleEvent(0);
        stateTime = 9999;
      }
      hasUpdated = true;
      if (popupActive) {
        if (popupType == 1) {
          if (!wasKeyPressed(0) && !wasKeyPressed(1)) {
            if (GameUtils.inputIdle) {
              popupChoice = popupDefaultChoice;
            }
          } else {
            playSound(21, 1);
            // Either key flips between the two options. Idle input falls back to
            // popupDefaultChoice.
            popupChoice = (popupChoice + 1) % 2;
          }
        }
        if (wasKeyPressed(5) || wasKeyPressed(4)) {
          playSound(22, 1);
          popupClosed = true;
          popupActive = false;
          GameUtils.clearKeys();
          if (popupChoice == 1) {
            switch (popupId) {
              case 23:
                resetGame(false);
                keyMap[6] = 1;
                menuOffset = 0;
                changeState(14);
                break;
              default:
                break;
            }
          }
        }
        if (popupType == 1 && popupCancelable && wasKeyPressed(6)) {
          playSound(22, 1);
          popupClosed = true;
          popupActive = false;
          // Choice 2 records a cancel, distinct from the two options 0 and 1.
          popupChoice = 2;
        }
        if (popupActive) {
          canvas.handleEvent(2);
        }
        if (popupActive) {
          if (currentState == 10) {
            Sprite.stopAll(0);
          }
          Graphics gfx = GameUtils.screenGraphics;
          int textY = 104;
          if (popupType == 0) {
            buttons[0].drawMultiline(gfx, messageText, 88, 104, 3);
          } else if (popupType == 1) {
            int boxH = 79;
            // Longer texts push the box down and make it taller. For example, length 45 gives
            // textY 129 and boxH 86.
            if (popupTextLength > 60) {
              textY += 30;
              boxH += 7;
            } else if (popupTextLength > 30) {
              textY += 25;
              boxH += 7;
            }
            sprites[15].drawFrame(GameUtils.screenGraphics, 0, 88, 60, 0);
            int baseY = textY - (boxH >> 1);
            buttons[0].setPalette(0);
            buttons[0].drawMultiline(gfx, messageText, 88, baseY + 3, 3);
            // The option rows sit a fixed distance below the box top. With boxH 79, baseY 65 gives
            // 65 + 73 = 138. The second option goes 13 pixels lower.
            int lineY = baseY + ((boxH >> 1) + 80 - boxH + 23 + 2 + 8);
            buttons[0].measureString(getString(6));
            int highlightH = Sprite2.measuredHeight() + 3;
            // The highlight moves down 13 pixels for choice 0, so choice 1 marks the upper option
            // (string 6). That is the choice the popup action at the confirm key checks.
            sprites[15].drawFrame(GameUtils.screenGraphics, 5, 88, lineY + 0 - (highlightH >> 1) + (popupChoice == 0 ? 13 : 0), 0);
            buttons[0].setPalette(popupChoice == 1 ? 0 : 2);
            buttons[0].drawString(gfx, getString(6), 88, lineY, 3);
            lineY += 13;
            buttons[0].setPalette(popupChoice == 0 ? 0 : 2);
            buttons[0].drawString(gfx, getString(7), 88, lineY, 3);
          }
          // soft keys are switched for the popup and restored afterwards
          int savedLeft = leftSoftKey;
          int savedRight = rightSoftKey;
          boolean savedFlag = softKeyFlag;
          if (popupType == 1) {
            if (popupCancelable) {
              setSoftKeys(0, 2, false);
            } else {
              setSoftKeys(0, -1, false);
            }
          } else {
            setSoftKeys(1, -1, false);
          }
          paintCommands();
          setSoftKeys(savedLeft, savedRight, savedFlag);
        }
      } else {
        // In input mode 2, key 6 cancels any dialog unless dialogLocked is set. The keys are
        // cleared so the cancel does not reach the state handler.
        if (inputMode == 2 && wasKeyPressed(6) && !dialogLocked) {
          dialogType = -1;
          dialogCancelled = true;
          playSound(22, 1);
          GameUtils.clearKeys();
        }
        if (dialogType != -1) {
          if (growMode != -1) {
            // dialog opening animation: grow height (0) or width (1) toward the target size
            switch (growMode) {
              case 0:
                // Each step moves toward the target size, and the last step is clamped so it lands
                // exactly on the target in either direction. For example, height 50 with step 8
                // goes 0, 8, ..., 48, 50. Reaching the target sets growMode to -1, which ends the
                // animation and lets the body draw.
                if (growHeight + growHeightStep >= dialogHeight && growHeightStep >= 0
                    || growHeight + growHeightStep < dialogHeight && growHeightStep < 0) {
                  growHeight = dialogHeight;
                } else {
                  growHeight += growHeightStep;
                }
                if (growHeight == dialogHeight) {
                  growMode = -1;
                }
                break;
              case 1:
                if (growWidth + growWidthStep >= dialogWidth && growWidthStep >= 0
                    || growWidth + growWidthStep < dialogWidth && growWidthStep < 0) {
                  growWidth = dialogWidth;
                } else {
                  growWidth += growWidthStep;
                }
                if (growWidth == dialogWidth) {
                  growMode = -1;
                }
                break;
              default:
                break;
            }
          } else if (typewriterEffect && visibleChars != -1) {
            // Characters revealed so far are ticks times typeSpeed divided by the frame rate. For
            // example, typeSpeed 30 at 15 fps shows 2 more characters per frame, so 20 after 10
            // frames. Going past the text length, or pressing any key, sets -1, which means the
            // whole text is shown.
            if ((visibleChars = ++typeTicks * typeSpeed / Settings.frameRate) > dialogText.length()) {
              visibleChars = -1;
            }
            if (GameUtils.pressedKey() != -1) {
              visibleChars = -1;
            }
          } else {
            switch (dialogType) {
              case 1:
                // Idle input resets the selection to the first option.
                if (GameUtils.inputIdle) {
                  dialogChoice = 0;
                  break;
                }
                if (!wasKeyPressed(2) && !wasKeyPressed(3)) {
                  break;
                }
                dialogChoice = ++dialogChoice % 2;
                break;
              default:
                break;
            }
            if (dismissKey > 0) {
              int key = dismissKey;
              boolean allowAlt = altKeyAllowed;
              boolean dismissed;
              // 100 means any key closes the dialog.
              if (key == 100) {
                dismissed = GameUtils.pressedKey() != -1;
              } else if (key != -1) {
                // dismissKey is turned into a key code by adding 6, so 5 becomes 11. Holding that
                // key, or its alternate when allowed, closes the dialog.
                int gameKey = key == -1 ? -1 : key == 100 ? 0 : 6 + key;
                dismissed = GameUtils.isKeyDown(gameKey) || allowAlt && GameUtils.isKeyDown(alternateKey(gameKey));
              } else {
                dismissed = false;
              }
              if (dismissed) {
                dialogType = -1;
                playSound(22, 1);
              }
            } else {
              // A dismissKey of 0 or less makes the dialog close on a frame countdown. A timer
              // already at 0 closes it on this frame.
              if (dismissTimer > 0) {
                dismissTimer--;
              }
              if (dismissTimer == 0) {
                dialogType = -1;
              }
            }
          }
          // This flag swallows all keys while the dialog is up, so the state's own update phase
          // sees none of them.
          if ((dialogFlags & 0x10000) != 0) {
            GameUtils.clearKeys();
          }
        }
        canvas.handleEvent(1);
        // While a popup is up, the draw phase already ran above. Here it runs only when
        // pendingState is not -1.
        if (!popupActive && GameUtils.pendingState != -1) {
          canvas.handleEvent(2);
        }
        if (cheatMarker && buttons[0] != null) {
          drawText(0, 0, "*", 156, 20, 3);
        }
        Graphics gfx = GameUtils.screenGraphics;
        if (dialogType != -1) {
          short lineCount = dialogLines[0];
          int dlgX = dialogX;
          int dlgY = dialogY;
          int dlgH = dialogHeight;
          int dlgW = dialogWidth;
          boolean growing = growMode != -1;
          switch (growMode) {
            case 0:
              dlgH = growHeight;
              break;
            case 1:
              dlgW = growWidth;
              break;
            default:
              break;
          }
          computeLayout(dlgX, dlgY, dlgW, dlgH, dialogAnchor, false);
          int boxX = anchorPoint[0];
          int boxY = anchorPoint[1];
          // This anchor bit raises the box by 16 pixels.
          if ((dialogAnchor & 0x20) != 0) {
            boxY -= 16;
          }
          if ((dialogFlags & 8) != 0) {
            fillPanel(gfx, boxX, boxY, dlgW, dlgH, 0, dialogColor);
          }
          if (!growing) {
            int rowY = boxY;
            computeLayout(boxX + 10 + bodyOffsetX, boxY, bodyWidth, bodyHeight, bodyAnchor, true);
            int textX = anchorPoint[0];
            int textY2 = anchorPoint[1];
            if ((bodyAnchor & 0x20) != 0) {
              textY2 -= 16;
            }
            textY2 += 10;
            if (dialogIcon != null) {
              // The icon is centered vertically on the full dialog height.
              dialogIcon.setPosition(boxX + iconOffsetX, rowY + (dialogHeight >> 1));
              dialogIcon.draw();
              dialogIcon.advance(GameUtils.frameDelta);
            }
            if (dialogTitle != null) {
              titleFont.setPalette(titlePalette);
              titleFont.drawWrapped(gfx, dialogTitle, titleLines, boxX + (dlgW >> 1), textY2, 0, -1, 17, -1);
              // The body starts titleHeight + 20 below the title.
              textY2 += titleHeight + 20;
            }
            if (dialogText != null) {
              dialogFont.setPalette(0);
              dialogFont.drawWrapped(gfx, dialogText, dialogLines, textX, textY2, 0, lineCount, bodyAnchor, visibleChars);
              dialogFont.setPalette(0);
            }
            switch (dialogType) {
              case 1:
                {
                  int midX = boxX + (dialogWidth >> 1);
                  int optionY = textY2 + (bodyHeight + 20);
                  for (int side = 0; side < 2; side++) {
                    // The two options sit a fifth of the dialog width to either side of center. A
                    // width of 150 puts them 30 pixels left and right.
                    boxX = side == 0 ? midX - dialogWidth / 5 : midX + dialogWidth / 5;
                    dialogFont.setPalette(side == dialogChoice ? 2 : 0);
                    dialogFont.drawStringClipped(gfx, getString(side == 0 ? 6 : 7), boxX, optionY, 17, -1);
                    dialogFont.setPalette(0);
                    if (side == dialogChoice) {
                      ((Sprite) null).setPosition(boxX - Sprite2.charWidth() / 2 - 2, optionY + (lineHeight - dialogFont.getLineHeight() >> 1));
                      ((Sprite) null).draw();
                      ((Sprite) null).advance(GameUtils.frameDelta);
                    }
                  }
                  break;
                }
              default:
                break;
            }
            if (dismissKey == 5) {
              // The continue arrow is drawn at the box's bottom-right corner only when dismissKey
              // is 5.
              continueArrow.setPosition(boxX + dlgW, rowY + dlgH);
              continueArrow.draw();
              continueArrow.advance(GameUtils.frameDelta);
            }
          }
        }
        // These states always paint the soft keys. Others paint them only when not suppressed and
        // there is no focused selection, or in input mode 2.
        if ((!hasSelection() || !hasFocus() || inputMode == 2) && !suppressSoftKeys || currentState == 6
            || currentState == 7 || currentState == 8 || currentState == 9 || currentState == 14
            || currentState == 19) {
          paintCommands();
        }
      }
      // The state switch waits until the end of the frame. The old state's exit phase (3) runs
      // first. The new state's entry phase (0) then runs at the start of the next update, through
      // stateEntering.
      if (stateChangePending) {
        canvas.handleEvent(3);
        stateChangePending = false;
        stateEntering = true;
        previousState = currentState;
        currentState = nextState;
        nextState = -1;
      }
      frameCount++;
      elapsedTime += GameUtils.frameDelta;
      // Queued sounds wait soundDelay frames. A delay of 2 plays on the third frame, when the
      // counter is 0 before the decrement. soundIndex -1 or a negative delay means nothing is
      // queued.
      if (soundIndex == -1 || soundDelay < 0) {
        return;
      }
      if (soundDelay-- <= 0) {
        playSound(-1, queuedSounds[soundIndex]);
        advanceSoundQueue();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
