public final class GameCanvas extends GameUtils implements Constants {

   public static boolean isPaused;
   private static int phase;
   private static boolean coreLoaded;
   public static Sprite2[] sprites;
   private static int anchorX;
   private static int anchorY;
   private static int anchorZ;
   public static boolean paused = false;

   public static int mode;
   private static int levelTimer;
   private static int lastFocusX;
   private static int lastFocusY;
   static int[] cameraBounds = new int[4];
   private static int centerX;
   private static int centerY;
   public static Entity camera;
   public static Unit playerActor;
   public static Unit cameraActor;
   public static Unit currentWorld;
   public static int difficulty = 1;
   private static int bestLevel = 0;
   public static int elapsed;
   public static byte[] saveData;
   private static boolean airborne;
   private static int[] menuX;
   private static int[] counters;
   static int menuFocus;
   private static int lastMenuItem;
   private static int offsetX;
   private static int offsetY;
   private static int eventFlags;
   private static int questStep;
   private static int questCounter;
   private static int anchorX2;
   private static int anchorY2;
   private static int camTargetX;
   private static int camTargetY;
   private static int choiceIndex;
   private static int choiceCount;
   private static int dinoSpawnX;
   private static int dinoSpawnY;
   private static int bottomInset;
   private static int dinoSpawnW;

   private static int shakeOffsetX;
   private static int shakeOffsetY;
   private static int[] attackPattern;
   private static int attackStep;
   private static boolean hitSuccess;
   private static boolean finished;

   private static int actorCount;
   private static int barValue;
   private static int hitDelay;
   private static int lastCmdB;
   private static Unit attacker;
   static int knockbackX;
   static int knockbackY;
   private static Sprite2 barSprite;
   private static Sprite leftCursor;
   private static Sprite bottomPanel;
   private static int edgeStep;
   private static int hitRadius;
   private static int cursorX2;
   private static int cursorY2;
   private static boolean isHudVisible;
   private static Sprite arrow;
   public static boolean debugMode2;

   // Chooses a camera mode for the followed unit, moves the camera towards its target and refreshes the visible bounds.
   private static void updateCamera() {
      if(currentWorld == null) {
         return;
      }

      menuFocus = -1;
      // In modes 2 and 3 the camera is snapped in place (case 6) rather than glided.
      if(mode != 2 && mode != 3) {
         if(mode == 13) {
            menuFocus = 3;
         } else if(lastMenuItem != -1) {
            menuFocus = lastMenuItem;
            lastMenuItem = -1;
         } else {
            if(currentWorld == playerActor) {
               if(((Entity)currentWorld).animState == 1) {
                  menuFocus = 3;
               } else if(Unit.autoMove) {
                  menuFocus = 4;
               } else if(airborne) {
                  menuFocus = 5;
               } else if(currentWorld.target2 != null && currentWorld.target2.currentWorld == currentWorld) {
                  // Only a target outside tiles 30..146 by 40..168 gets the midpoint view.
                  // Otherwise menuFocus stays -1, no case below matches, and the previous camera
                  // target is reused.
                  if(((Entity)currentWorld.target2).tileX < 30 || ((Entity)currentWorld.target2).tileX > 146 || ((Entity)currentWorld.target2).tileY < 40 || ((Entity)currentWorld.target2).tileY > 168) {
                     menuFocus = 10;
                  }
               } else {
                  setCameraTargetOffset(((Entity)currentWorld).facing);
                  if(Unit.currentTurn == -1) {
                     // counters[2] counts consecutive frames with currentTurn -1; past menuX[2]
                     // the camera moves to the facing anchor.
                     ++counters[2];
                     if(counters[2] > menuX[2]) {
                        menuFocus = 2;
                     } else if(menuFocus != 0) {
                        menuFocus = 3;
                     }

                     counters[0] = 0;
                     counters[1] = 0;
                     choiceIndex = 0;
                     choiceCount = 0;
                  } else {
                     counters[2] = 0;
                     if(((Entity)playerActor).animState != 129) {
                        menuFocus = 3;
                     } else {
                        int stepY = 0;
                        int stepX = 0;
                        // currentTurn is read as one of eight directions: 1..3 step right and 5..7
                        // step left, while 3..5 step down and 0, 1 and 7 step up. For example, 3
                        // gives (1, 1).
                        if(Unit.currentTurn >= 1 && Unit.currentTurn <= 3) {
                           stepX = 1;
                        } else if(Unit.currentTurn >= 5 && Unit.currentTurn <= 7) {
                           stepX = -1;
                        }

                        if(Unit.currentTurn >= 3 && Unit.currentTurn <= 5) {
                           stepY = 1;
                        } else if(Unit.currentTurn <= 1 || Unit.currentTurn >= 7) {
                           stepY = -1;
                        }

                        // A step direction repeated from the last frame switches to the leading
                        // view. If both axes changed, menuFocus stays -1 and the target is kept.
                        if(choiceIndex == stepX) {
                           ++counters[0];
                           menuFocus = 1;
                        } else {
                           counters[0] = 0;
                           choiceIndex = stepX;
                        }

                        if(choiceCount == stepY) {
                           ++counters[1];
                           menuFocus = 1;
                        } else {
                           counters[1] = 0;
                           choiceCount = stepY;
                        }
                     }
                  }
               }
            } else if(currentWorld == cameraActor) {
               menuFocus = 9;
            } else if(currentWorld == Unit.activeUnit) {
               if(airborne) {
                  menuFocus = 8;
               } else {
                  menuFocus = 7;
               }
            }

         }
      } else {
         menuFocus = 6;
      }

      switch(menuFocus) {
      case 0:
         camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, centerX);
         camTargetY = GameUtils.clamp(((Entity)currentWorld).posY, centerY);
         camera.moveTo(camTargetX, camTargetY);
         eventFlags = Constants.angle120;
         break;
      case 1:
         if(choiceIndex != 0) {
            // The lead is 35 scaled units ahead on an axis with a step; an axis without one keeps
            // the previous camera offset.
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, centerX) + choiceIndex * (1 * GameUtils.scale(Math.abs(35)));
         } else {
            camTargetX = ((Entity)currentWorld).posX + offsetX;
         }

         if(choiceCount != 0) {
            // Vertical lead is measured from the unit's vertical middle, half its height above
            // posY, plus 41 in the step direction.
            camTargetY = GameUtils.clamp(((Entity)currentWorld).posY - ((((Entity)currentWorld).height < 0?-1:1) * GameUtils.scale(Math.abs(((Entity)currentWorld).height)) >> 1), centerY) + choiceCount * (1 * GameUtils.scale(Math.abs(41)));
         } else {
            camTargetY = ((Entity)currentWorld).posY + offsetY;
         }

         eventFlags = Constants.angle180;
         break;
      case 2:
         camTargetX = anchorX2;
         camTargetY = anchorY2;
         eventFlags = Constants.angle20;
         break;
      case 3:
         camTargetX = ((Entity)currentWorld).posX + offsetX;
         camTargetY = ((Entity)currentWorld).posY + offsetY;
         eventFlags = Constants.angle240;
         break;
      case 4:
         camTargetX = GameUtils.clamp(((Entity)Unit.moveTarget).posX, centerX);
         camTargetY = GameUtils.clamp(((Entity)Unit.moveTarget).posY, centerY);
         eventFlags = Constants.angle60;
         break;
      case 5: {
         int extraX = 0;
         if(((Entity)currentWorld.parentNode).kind == 23) {
            extraX = Unit.MAX_SPEED;
         }

         // The shift binds after the additions, so the whole sum including extraX is halved: unit
         // at 100, parent at 200, extraX 20 gives a target of 160 before clamping.
         camTargetX = GameUtils.clamp(((Entity)currentWorld).posX + ((Entity)currentWorld.parentNode).posX + extraX >> 1, centerX);
         camTargetY = GameUtils.clamp(((Entity)currentWorld).posY + ((Entity)currentWorld.parentNode).posY >> 1, centerY);
         int playerDist = GameUtils.clamp(((Entity)playerActor).posX, camTargetX);
         if(playerDist > Constants.angle171) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, Constants.angle171);
            // The glide speed grows with the player's distance from the target: 1.75, 1.5 and 1.25
            // times angle120 for the three thresholds, and plain angle120 inside the nearest one.
            eventFlags = Constants.angle120 + (Constants.angle120 >> 1) + (Constants.angle120 >> 2);
         } else if(playerDist > Constants.angle166) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, Constants.angle166);
            eventFlags = Constants.angle120 + (Constants.angle120 >> 1);
         } else if(playerDist > Constants.angle156) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, Constants.angle156);
            eventFlags = Constants.angle120 + (Constants.angle120 >> 2);
         } else {
            eventFlags = Constants.angle120;
         }
         break;
      }
      case 6:
         eventFlags = Constants.angle120;
         break;
      case 7:
         camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, centerX);
         camTargetY = GameUtils.clamp(((Entity)currentWorld).posY, 1 * GameUtils.scale(Math.abs(148)));
         // Multiplying before dividing keeps precision: stats[2] of 2 at a frame rate of 15 gives
         // 45.
         eventFlags = currentWorld.stats[2] * Config.frameRate * 3 / 2;
         break;
      case 8:
         camTargetX = GameUtils.clamp(((Entity)currentWorld).posX + ((Entity)currentWorld.parentNode).posX >> 1, centerX);
         camTargetY = GameUtils.clamp(((Entity)currentWorld.parentNode).posY, 1 * GameUtils.scale(Math.abs(148)));
         eventFlags = currentWorld.stats[2] * Config.frameRate * 3 / 2;
         break;
      case 9:
         if(Unit.canMove && Unit.lastPing > 0) {
            if(Sprite.pieceX(1) + 176 >= Unit.pingCount + 176 + Unit.lastPing) {
               // This reduces to Unit.lastPing.
               int shift = Unit.pingCount + 176 + Unit.lastPing - (Unit.pingCount + 176);
               ((Entity)camera).posX = (shift < 0?-1:1) * GameUtils.scale(Math.abs(shift));
               Sprite.moveTo(1, shift, Sprite.pieceY(1));
               int oldX = ((Entity)currentWorld).posX;
               int newX = ((Entity)currentWorld).posX;
               if(Unit.moraleLevel == 0) {
                  newX = ((Entity)camera).posX + (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX));
               } else if(Unit.moraleLevel == 1) {
                  newX = ((Entity)camera).posX + (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX));
               } else if(Unit.moraleLevel == 2) {
                  newX = ((Entity)camera).posX + (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX));
               }

               currentWorld.setX(newX + Unit.pingTimer);
               Unit.shiftSprites(((Entity)currentWorld).posX - oldX, 0);
               --Unit.spawnX;
            }
         }

         if(Unit.moraleLevel == 0) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX)));
         } else if(Unit.moraleLevel == 1) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX)));
         } else if(Unit.moraleLevel == 2) {
            camTargetX = GameUtils.clamp(((Entity)currentWorld).posX, (Unit.minX < 0?-1:1) * GameUtils.scale(Math.abs(Unit.minX)));
         }

         // pingTimer is added to the unit's X above and taken off the camera target here, so the
         // view does not follow that part of the offset.
         camTargetX -= Unit.pingTimer;
         if(Unit.boss != null && Unit.boss.visible) {
            camTargetY = GameUtils.clamp(((Entity)currentWorld).posY + ((Entity)Unit.boss).posY >> 1, centerY);
         } else {
            camTargetY = GameUtils.clamp(((Entity)currentWorld).posY, centerY);
         }

         if(((Entity)currentWorld).animState != 4) {
            eventFlags = Constants.angle240;
         } else {
            eventFlags = Constants.angle120;
         }
         break;
      case 10:
         camTargetX = GameUtils.clamp(((Entity)currentWorld).posX + ((Entity)currentWorld.target2).posX >> 1, centerX);
         camTargetY = GameUtils.clamp(((Entity)currentWorld).posY + ((Entity)currentWorld.target2).posY >> 1, centerY);
         eventFlags = Constants.angle150;
      }

      if(menuFocus != 6) {
         // Camera limit zones the followed unit stands in keep the target inside their edges
         for(int idx = 0; idx < Entity.entityCount; ++idx) {
            Entity zone;
            if(Entity.isLive(Entity.entities[Entity.entityOrder[idx]]) && (zone = (Unit)Entity.entities[Entity.entityOrder[idx]]).kind == 4 && zone.stats[1] == 8 && isPointInRect(((Entity)currentWorld).posX, ((Entity)currentWorld).posY, zone.bounds)) {
               if(zone.stats[8] == 1 && camTargetY < zone.bounds[1]) {
                  camTargetY = zone.bounds[1];
               }

               // The bottom lock is applied after the top lock, so in a zone shorter than one
               // screen (208 high) the bottom edge wins.
               if(zone.stats[9] == 1 && camTargetY + 1 * GameUtils.scale(Math.abs(208)) > zone.bounds[3]) {
                  camTargetY = zone.bounds[3] - 1 * GameUtils.scale(Math.abs(208));
               }

               if(zone.stats[10] == 1 && camTargetX < zone.bounds[0]) {
                  camTargetX = zone.bounds[0];
               }

               if(zone.stats[11] == 1 && camTargetX + 1 * GameUtils.scale(Math.abs(176)) > zone.bounds[2]) {
                  camTargetX = zone.bounds[2] - 1 * GameUtils.scale(Math.abs(176));
               }
            }
         }
      }

      int baseX = camTargetX;
      int destY = camTargetY;
      int destX = baseX;
      if(menuFocus != 0 && menuFocus != 6) {
         if(menuFocus == 1) {
            // While leading in mode 1, the camera is not pulled back against the lead direction;
            // it holds its position if it is already past the target.
            if(choiceIndex > 0 && ((Entity)camera).posX > destX || choiceIndex < 0 && ((Entity)camera).posX < destX) {
               destX = ((Entity)camera).posX;
            }

            if(choiceCount > 0 && ((Entity)camera).posY > destY || choiceCount < 0 && ((Entity)camera).posY < destY) {
               destY = ((Entity)camera).posY;
            }
         }

         if(debugMode2) {
            eventFlags = Constants.angle120 << 2;
         }

         int distX = GameUtils.unit(((Entity)camera).posX - destX);
         int distY = GameUtils.unit(((Entity)camera).posY - destY);
         // When both axes have to move, the longer axis gets the full speed and the other gets a
         // share in proportion: distances 100 and 50 at speed 240 give 240 and 120.
         if(distX != 0 && distY != 0) {
            if(distX >= distY) {
               questStep = eventFlags;
               questCounter = eventFlags * distY / distX;
            } else {
               questCounter = eventFlags;
               questStep = eventFlags * distX / distY;
            }
         } else {
            questStep = eventFlags;
            questCounter = eventFlags;
         }

         camera.glideTo(destX, destY, questStep, questCounter);
      } else {
         camera.moveTo(destX, destY);
      }

      // Storing the offset lets modes 1 and 3 keep the camera at the same position relative to the
      // unit on the next frame.
      offsetX = ((Entity)camera).posX - ((Entity)currentWorld).posX;
      offsetY = ((Entity)camera).posY - ((Entity)currentWorld).posY;
      shakeOffsetY = 0;
      shakeOffsetX = 0;
      // anchorX counts the remaining shake frames, anchorY is the amplitude, and anchorZ is the
      // direction: 0 up, 1 right, 2 down, 3 left.
      if(anchorX > 0) {
         --anchorX;
         int dir;
         // A repeat of the previous direction is swapped for its opposite, so the shake never
         // moves the same way on two frames in a row.
         if((dir = GameUtils.randomInRange(0, 4)) == anchorZ) {
            anchorZ = (dir + 2) % 4;
         } else {
            anchorZ = dir;
         }

         shakeOffsetX = anchorZ == 1?anchorY:(anchorZ == 3?-anchorY:0);
         shakeOffsetY = anchorZ == 0?-anchorY:(anchorZ == 2?anchorY:0);
      }

      // The sign is removed before scaling and restored afterwards, so negative positions scale
      // the same as positive ones.
      Sprite.moveTo(1, (((Entity)camera).posX < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)camera).posX)) + shakeOffsetX, (((Entity)camera).posY < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)camera).posY)) + shakeOffsetY);
      // The bounds are read back from the moved piece, so they include the shake offset.
      cameraBounds[0] = (Sprite.pieceX(1) < 0?-1:1) * GameUtils.scale(Math.abs(Sprite.pieceX(1)));
      cameraBounds[1] = (Sprite.pieceY(1) < 0?-1:1) * GameUtils.scale(Math.abs(Sprite.pieceY(1)));
      cameraBounds[2] = (Sprite.pieceX(1) + 176 < 0?-1:1) * GameUtils.scale(Math.abs(Sprite.pieceX(1) + 176));
      cameraBounds[3] = (Sprite.pieceY(1) + 208 < 0?-1:1) * GameUtils.scale(Math.abs(Sprite.pieceY(1) + 208));
   }

   // Camera target for the followed unit's facing direction
   private static void setCameraTargetOffset(int dir) {
      // Directions 0 and 4 centre horizontally (88 is half of 176), and 2 and 6 centre vertically
      // (104 is half of 208). Any other value leaves the anchor unchanged.
      switch(dir) {
      case 0:
         anchorX2 = ((Entity)currentWorld).posX - 1 * GameUtils.scale(Math.abs(88));
         anchorY2 = ((Entity)currentWorld).posY - dinoSpawnW;
         break;
      case 1:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnX;
         anchorY2 = ((Entity)currentWorld).posY - dinoSpawnW;
         break;
      case 2:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnX;
         anchorY2 = ((Entity)currentWorld).posY - 1 * GameUtils.scale(Math.abs(104));
         break;
      case 3:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnX;
         anchorY2 = ((Entity)currentWorld).posY - bottomInset;
         break;
      case 4:
         anchorX2 = ((Entity)currentWorld).posX - 1 * GameUtils.scale(Math.abs(88));
         anchorY2 = ((Entity)currentWorld).posY - bottomInset;
         break;
      case 5:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnY;
         anchorY2 = ((Entity)currentWorld).posY - bottomInset;
         break;
      case 6:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnY;
         anchorY2 = ((Entity)currentWorld).posY - 1 * GameUtils.scale(Math.abs(104));
         break;
      case 7:
         anchorX2 = ((Entity)currentWorld).posX - dinoSpawnY;
         anchorY2 = ((Entity)currentWorld).posY - dinoSpawnW;
      }

   }

   static void begin(Unit target) {
      // Ignored while already in mode 13.
      if(mode == 13) {
         return;
      }

      attackPattern = new int[2];
      int slot;
      int vertical;
      int first;
      if(((Entity)target).kind == 42) {
         for(slot = 0; slot < 2; ++slot) {
            // Type 42 draws each of the two steps from 8, 10, 12 and 14; other attackers draw from
            // randomInRange(7, 15).
            vertical = GameUtils.randomInRange(0, 100) > 50?1:0;
            first = GameUtils.randomInRange(0, 100) < 50?1:0;
            if(vertical != 0) {
               attackPattern[slot] = first != 0?8:14;
            } else {
               attackPattern[slot] = first != 0?10:12;
            }
         }
      } else {
         for(slot = 0; slot < 2; ++slot) {
            attackPattern[slot] = GameUtils.randomInRange(7, 15);
         }
      }

      attacker = target;
      actorCount = 0;
      barValue = 0;
      attackStep = 0;
      hitSuccess = false;
      finished = false;
      barSprite = sprites[12];
      leftCursor = new Sprite(barSprite, 88, 52);
      bottomPanel = new Sprite(barSprite, 88, 52);
      updateEffects();
      // menuFocus is set before the screen change, so the camera starts in the unit-relative mode.
      menuFocus = 3;
      isPaused = true;
      setScreen(13);
   }

   private static void updateEffects() {
      // attackPattern has two entries, so there is nothing to show past the second step.
      if(attackStep >= 2) {
         return;
      }

      leftCursor.setFrame(0, -1);
      // Frames come in groups of three per pattern value: pattern 8 shows frame 9.
      bottomPanel.setFrame(3 + (attackPattern[attackStep] - 6) * 3, -1);
   }

   private static void finishAction() {
      if(attacker != null && (((Entity)attacker).kind == 18 || ((Entity)attacker).kind == 22)) {
         if(hitSuccess) {
            playerActor.setPosition(89, 1);
            ((Entity)playerActor).animState = 153;
            if(attacker.pathStepsY != null) {
               // The arithmetic shift rounds toward negative infinity, so a step of 5 becomes a
               // knockback of -3, not -2.
               knockbackX = -attacker.pathStepsY[0] >> 1;
               knockbackY = -attacker.pathStepsY[1] >> 1;
            }
         } else {
            ((Entity)playerActor).facing = ((Entity)attacker).facing;
            playerActor.stats[22] = 0;
            Unit.homeSpeed = 0;
            playerActor.setPosition(87, -1);
            ((Entity)playerActor).animState = 151;
            if(((Entity)attacker).kind == 18) {
               // The bit index is row times pieceFrame(2) plus column, with positions divided by
               // 12. The bit is set at the old position and cleared at the new one, so these calls
               // must stay on either side of moveTo.
               setCollisionBit(saveData, (((Entity)attacker).posY < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)attacker).posY)) / 12 * Sprite.pieceFrame(2) + (((Entity)attacker).posX < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)attacker).posX)) / 12, 1);
            }

            attacker.moveTo(((Entity)playerActor).posX, ((Entity)playerActor).posY);
            if(((Entity)attacker).kind == 18) {
               setCollisionBit(saveData, (((Entity)attacker).posY < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)attacker).posY)) / 12 * Sprite.pieceFrame(2) + (((Entity)attacker).posX < 0?-1:1) * GameUtils.scaleSmall(Math.abs(((Entity)attacker).posX)) / 12, 0);
            }

            attacker.setPosition(70, -1);
            attacker.animFrame = 3;
            Unit.cameraActor.setOrigin(((Entity)playerActor).tileX, ((Entity)playerActor).tileY - 60);
            Unit.currentTime = elapsed;
            Unit.debugMode = true;
         }
      }

      if(attacker != null && ((Entity)attacker).kind == 42) {
         if(hitSuccess) {
            knockbackX = 0;
            knockbackY = 0;
            // attackStep has already advanced past the step that was hit, so the last pattern is
            // at attackStep - 1.
            switch(attackPattern[attackStep - 1]) {
            case 8:
               ((Entity)playerActor).facing = 0;
               playerActor.setPosition(84, 1);
               knockbackY = -GameUtils.scale(6);
               break;
            case 10:
               ((Entity)playerActor).facing = 6;
               playerActor.setPosition(85, 1);
               knockbackX = -GameUtils.scale(6);
               break;
            case 12:
               ((Entity)playerActor).facing = 2;
               playerActor.setPosition(85, 1);
               knockbackX = GameUtils.scale(6);
               break;
            case 14:
               ((Entity)playerActor).facing = 4;
               playerActor.setPosition(86, 1);
               knockbackY = GameUtils.scale(6);
            }

            ((Entity)playerActor).animState = 153;
            attacker.setState2(1);
         } else {
            attacker.setState2(1);
            playerActor.orient(playerActor.maxHp / 3, 12);
         }
      }

      // Type 30 hands over to a trigger instead of returning to the screen saved in levelTimer.
      if(attacker != null && ((Entity)attacker).kind == 30) {
         if(hitSuccess) {
            prepareTrigger();
            activateTrigger(hitDelay);
         } else {
            prepareTrigger();
            activateTrigger(lastCmdB);
         }
      } else {
         setScreen(levelTimer);
      }

      isPaused = false;
      // This runs last because the branches above still read attacker and attackPattern.
      clearAttack();
   }

   private static void clearAttack() {
      attackPattern = null;
      attacker = null;
      barSprite = null;
      leftCursor = null;
      bottomPanel = null;
   }

   private static void setDragPoint(int x, int y) {
      cursorX2 = x;
      cursorY2 = y;
      // A negative coordinate turns the drag marker off. The arrow sprite is made once and kept.
      if(cursorX2 < 0 || cursorY2 < 0) {
         return;
      }

      if(arrow == null) {
         arrow = new Sprite(Entity.spriteFrames[3], 0, 0);
      }

   }

   // Places the arrow pointing at the drag point, clamped to the screen edges
   private static void updateDrag() {
      if(cursorX2 < 0 || cursorY2 < 0 || arrow == null) {
         return;
      }

      int dirX = 0;
      int dirY = 0;
      int arrowY;
      // A point off screen puts the arrow edgeStep inside the nearest edge and records which side
      // it is on.
      if(cursorY2 < ((Entity)camera).posY) {
         arrowY = ((Entity)camera).posY + edgeStep;
         dirY = -1;
      } else if(cursorY2 > ((Entity)camera).posY + 1 * GameUtils.scale(Math.abs(208))) {
         arrowY = ((Entity)camera).posY + 1 * GameUtils.scale(Math.abs(208)) - edgeStep;
         dirY = 1;
      } else {
         arrowY = cursorY2;
      }

      int arrowX;
      if(cursorX2 < ((Entity)camera).posX) {
         arrowX = ((Entity)camera).posX + edgeStep;
         dirX = -1;
      } else if(cursorX2 > ((Entity)camera).posX + 1 * GameUtils.scale(Math.abs(176))) {
         arrowX = ((Entity)camera).posX + 1 * GameUtils.scale(Math.abs(176)) - edgeStep;
         dirX = 1;
      } else {
         arrowX = cursorX2;
      }

      // Frame 12 is used when the point is on screen; the other eight frames cover each edge and
      // corner.
      int frame = 0;
      if(dirX == -1) {
         if(dirY == -1) {
            frame = 8;
         } else if(dirY == 0) {
            frame = 5;
         } else if(dirY == 1) {
            frame = 9;
         }
      } else if(dirX == 0) {
         if(dirY == -1) {
            frame = 2;
         } else if(dirY == 0) {
            frame = 12;
         } else if(dirY == 1) {
            frame = 4;
         }
      } else if(dirX == 1) {
         if(dirY == -1) {
            frame = 6;
         } else if(dirY == 0) {
            frame = 3;
         } else if(dirY == 1) {
            frame = 7;
         }
      }

      arrow.setFrame(frame, -1);
      arrow.moveBy((arrowX - ((Entity)camera).posX < 0?-1:1) * GameUtils.scaleSmall(Math.abs(arrowX - ((Entity)camera).posX)), (arrowY - ((Entity)camera).posY < 0?-1:1) * GameUtils.scaleSmall(Math.abs(arrowY - ((Entity)camera).posY)));
      // isHudVisible is set when the player is within hitRadius of the drag point.
      isHudVisible = approxDistance(((Entity)playerActor).posX - cursorX2, ((Entity)playerActor).posY - cursorY2) < hitRadius;
   }

}
