final class Unit extends Entity {

	private static boolean paused;

	public static Sprite spriteSheet;
	
	private int velX;

	private int velY;

	private int lastDirection;

	int maxHp;

	private byte facing;

	private boolean active = true;
	
	boolean actionPending;

	private int actionCode;

	private static boolean active2;

	private int lastAction = -1;

	private static int[][] routeTable;

	public static int counter;

	public static boolean hidden;

	static boolean initialized;

	static int counter2;

	private boolean hasTarget = false;

	static int counter3;

	private static int[] attackOffsets;

	static int killCount;

	private static Sprite actionSprite;

	private static int boundX, boundY;

	private static int cellWidth, cellHeight;

	private static int originX, originY;

	private static int searchStamp;

	private static int markStamp;

	private static short[] gScores;

	private static short[] fScores;

	private static short[] cameFrom;

	private static short[] nodeScore;

	private static short[] frameIndices;

	private static int costAdd, costBase, closedBase;

	private static int[] scoreTable;

	private static int[] colIndex;

	private static int[] boxBuffer;

	private int flags2;

	private int[] activeTable = null;

	private int[] altRoute = null;

	private int[] fallbackPath = null;

	public static boolean debugDraw;

	private Unit leader;

	private Sprite animation;

	public int animFrame;

	private short[] attackSeq = new short[4];

	private byte[] directionCodes = new byte[4];

	private byte[] frameCodes = new byte[4];

	private int actionChance = 0;

	private int lastMoveTick = 0;

	private static int alertTimer2;

	private boolean blocked2 = false;

	private Unit escort = null;

	public Unit target2 = null;

	private Unit attackTarget2 = null;

	private Unit escapeUnit = null;

	private Unit carrier = null;

	private int chaseTimer2 = 0;

	private int moveTimer;

	private int[] buffer = null;

	private int[] bounds = null;

	private static Unit cachedUnit;

	private int lastDirection2 = -1;

	private int attackCooldown = 0;

	public int[] waypoints = null;

	private static boolean alertFlag;

	private int actionTimer2;

	private static Unit closestAlly;

	private static boolean flagD;

	private static boolean flagE;

	private static boolean chasing;

	// Each decimal digit of stats[3] turns on one behaviour flag.
	private void applyFlagDigits() {
		// Only digits 1 to 5 count, so flag 4 is never set here. Zero or a negative stats[3] sets
		// nothing. For example, 531 sets flags 32, 8 and 1.
		for (int digits = stats[3]; digits > 0; digits /= 10) {
			if (digits % 10 == 1) {
				addFlag(1);
			} else if (digits % 10 == 2) {
				addFlag(2);
			} else if (digits % 10 == 3) {
				addFlag(8);
			} else if (digits % 10 == 4) {
				addFlag(16);
			} else if (digits % 10 == 5) {
				addFlag(32);
			}
		}
	}

	private final boolean hasFlag(int flag) {
		if ((flags2 & flag) != 0) {
			return true;
		}
		return false;
	}

	private void addFlag(int flag) {
		flags2 |= flag;
	}

	private void drawSelection() {
		if (animation != null && leader != null && leader.visible) {
			int[] box;
			// Anchors at the horizontal middle and top edge of the unit's box. The sprite is then
			// drawn 12 to the right of that point.
			Entity.setPosition(((box = getBox())[0] + box[2]) / 2, box[1]);
			animation.moveTo(Entity.scratch[0] + 12, Entity.scratch[1]);
			animation.setScale(GameUtils.scaleFactor);
			animation.paint();
		}
	}

	private void updateVelocity(final int x, final int y, final int[] stats, final int scale) {
		int[] delta;
		GameCanvas.normalizeVector(delta = GameCanvas.differenceVector(stats,
				new int[] { x, y }));
		int step;
		GameCanvas.scaleVector(step = scale * Spacing.margin
				* GameUtils.scaleFactor >> 10, delta);
		velX = delta[0];
		velY = delta[1];
	}

	private void applyFriction() {
		// Multiplying before dividing keeps small speeds alive. A speed of 3 becomes 9/4 = 2,
		// while 3/4*3 would give 0.
		velX *= 3;
		velX /= 4;
		velY *= 3;
		velY /= 4;
		// Once both axes are under 4, the speed is rescaled rather than left to decay to zero.
		if (Math.abs(velX) < 4 && Math.abs(velY) < 4) {
			scaleSpeed(131072);
		}
		// The destination is turned into a signed cell index before testing, so a move into a
		// blocked cell is dropped. The velocity has already decayed either way.
		if (Unit.canPass(
				(super.x + velX < 0 ? -1 : 1) * GameUtils.toTile(Math.abs(super.x + velX))
						/ 12,
				(super.y + velY < 0 ? -1 : 1) * GameUtils.toTile(Math.abs(super.y + velY))
						/ 12)) {
			setX(super.x + velX);
			setY(super.y + velY);
		}
	}

	private boolean hasForcedTarget() {
		if (stats[13] > 0) {
			return true;
		}
		return false;
	}

	private boolean findAttackTarget() {
		attackTarget2 = null;
		// In server mode this never picks a target, and attackTarget2 is left null.
		if (GameCanvas.isServerMode) {
			return false;
		}
		int range = 204800;
		// The base range is 204800, or 65536 for a grounded unit in state 1, 3, 6 or 19.
		if (isGrounded()) {
			if (super.state == 1 || super.state == 3 || super.state == 6 || super.state == 19) {
				range = 65536;
			}
		}
		Unit candidate = GameCanvas.isSpecialMode() ? GameCanvas.cameraActor : GameCanvas.playerActor;
		// A positive stats[13] is an entity id that replaces the player or camera actor as the
		// candidate.
		if (hasForcedTarget()) {
			candidate = (Unit) Entity.getById(stats[13]);
		}
		if (Unit.isAirborne(super.kind) && candidate != null && ((Entity) candidate).hp > 0) {
			int distance = GameCanvas.approxDistance(((Entity) candidate).x - super.x,
					((Entity) candidate).y - super.y);
			switch (super.kind) {
			case 6:
				if (distance < range && tryLockTarget(candidate)) {
					attackTarget2 = candidate;
				}
				break;
			case 18:
			case 22:
				// Kinds 18 and 22 attack in three cases: within range while in state 11, within a
				// fifth of the range unless in state 6, or whenever stats[12] is 1 unless in state
				// 6.
				if (distance < range && super.state == 11
						|| distance < range / 5 && super.state != 6
						|| stats[12] == 1 && super.state != 6) {
					attackTarget2 = candidate;
				}
				break;
			}
			if (attackTarget2 != null) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean tryLockTarget(Unit candidate) {
		if (GameCanvas.isServerMode) {
			return false;
		}
		if (candidate == null) {
			return false;
		}
		int inRange;
		int[] targetPos = { ((Entity) candidate).x, ((Entity) candidate).y };
		// For example, stats[11] = 10 gives 40960, and 81920 once hp is below maxHp.
		int range = stats[11] << 12;
		if (super.hp < maxHp) {
			range <<= 1;
		}
		Entity entity = this;
		// While alertTimer2 is above 50 in state 2 or 14, the facing check below is skipped.
		int aimed = alertTimer2 > 50 && (entity.state == 2 || entity.state == 14) ? 1 : 0;
		int startRange = range;
		int[] targetCopy = targetPos;
		Entity entity1 = this;
		if (GameCanvas.isWithinDistance(super.x, entity1.y, targetCopy[0],
				targetCopy[1], startRange)) {
			if (aimed != 0) {
				inRange = 1;
			} else {
				int dir = GameCanvas.directionBetween(targetCopy[0],
						targetCopy[1], entity1.x, entity1.y);
				// The target must lie in the facing direction or one step either side of it among
				// 8 directions. Adding 7 mod 8 is one step back.
				int dirRight = (entity1.dir + 1) % 8;
				int dirLeft = (entity1.dir + 7) % 8;
				if (dir == entity1.dir || dir == dirRight
						|| dir == dirLeft) {
					inRange = 1;
				} else {
					inRange = 0;
				}
			}
		} else {
			inRange = 0;
		}
		if (inRange == 0) {
			escort = null;
			return false;
		} else if (!GameCanvas
				.traceLineTo(GameUtils.toTile(super.x),
						GameUtils.toTile(super.y),
						GameUtils.toTile(targetPos[0]),
						GameUtils.toTile(targetPos[1]), null)) {
			escort = null;
			return false;
		} else if (isTargetAhead(candidate) && alertTimer2 == 0) {
			escort = null;
			return false;
		}
		if (!blocked2) {
			blocked2 = true;
		}
		// Any failed check clears escort, and success re-arms alertTimer2 to 100, so calling this
		// has side effects.
		escort = candidate;
		alertTimer2 = 100;
		return true;
	}

	private void applyFrameCode(final int frame) {
		if (frame < 0) {
			return;
		} else {
			byte code;
			if ((code = directionCodes[frame]) < 0) {
				return;
			}
		}
		// Each code packs a direction and an action: code % 8 is the direction and code / 8 the
		// action. For example, 17 means direction 1, action 2. Negative codes mean "no code".
		// Frame must be below 4.
		super.dir = directionCodes[frame] % 8;
		final int dirCode = directionCodes[frame] / 8;
		// In state 2 the direction still changes, but the state and actionChance stay as they are.
		if (super.state == 2) {
			return;
		}
		switch (dirCode) {
		default:
			this.setState3(1);
			break;
		case 1:
			this.setState3(1);
			break;
		case 2:
			this.setState3(2);
			break;
		case 6:
			this.setState3(6);
			break;
		}
		actionChance = frameCodes[frame];
	}

	private boolean shouldAttack(Unit other) {
		boolean result;
		// tryLockTarget runs first and updates escort and alertTimer2 even when the result later
		// turns false.
		if (result = other != null && tryLockTarget(other)
				&& !isState(((Entity) other).kind)) {
			switch (super.kind) {
			case 6:
				if (!Entity.checkTile(this, 0, 0)) {
					return false;
				} else if (canCapture(6758)) {
					result = true;
				} else if (altRoute != null) {
					if (hasFlag(8)) {
						result = GameCanvas.hasRoom(lastMoveTick, 60);
					}
				} else if (activeTable != null) {
					if (activeTable[4] == 1 || GameCanvas.approxDistance(
							super.x - ((Entity) other).x, super.y - ((Entity) other).y) > getStatFor(
									activeTable, 5)) {
						result = false;
					}
					// In special mode the distance and activeTable[4] checks are overridden.
					if (GameCanvas.isSpecialMode()) {
						result = true;
					}
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	private boolean isFrozen() {
		if (hasFlag(32)) {
			return true;
		}
		return false;
	}

	private boolean isTargetAhead(final Unit other) {
		// The camera actor of kind 23 is never treated as ahead.
		if (((Entity) other).kind == 23 && other == GameCanvas.cameraActor) {
			return false;
		} else if (other.stats[4] != 0) {
			// stats[18] is a direction (0, 2, 4 or 6) of the guarded side. Any other value counts
			// as not ahead.
			switch (other.stats[18]) {
			case 0:
				if (((Entity) other).y > super.y) {
					return true;
				}
				break;
			case 2:
				if (((Entity) other).x < super.x) {
					return true;
				}
				break;
			case 4:
				if (((Entity) other).y < super.y) {
					return true;
				}
				break;
			case 6:
				if (((Entity) other).x > super.x) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void setState3(final int state) {
		boolean ok = true;
		// The old state is recorded before any change; case 5 relies on it.
		lastDirection = super.state;
		// Only states 2, 5, 10 and 14 keep escapeUnit.
		if (state != 2 && state != 10 && state != 5 && state != 14) {
			escapeUnit = null;
		}
		switch (state) {
		case 1:
			if (super.kind == 6) {
				this.moveBy(0, -1, false);
			}
			break;
		case 2:
			this.attackCooldown = GameCanvas.frameCount;
			this.lastMoveTick = GameCanvas.frameCount;
			if (!isReady(this.target2)) {
				this.animFrame = 4;
				this.moveTimer = GameCanvas.frameCount;
				if (super.kind == 6) {
					this.moveBy(30, -1, false);
					break;
				}
				break;
			} else {
				super.dir = (byte) GameCanvas.directionBetween(((Entity) this.target2).x, ((Entity) this.target2).y, super.x, super.y);
				if (super.kind == 6) {
					this.animFrame = 0;
					this.attackCooldown = GameCanvas.frameCount;
				}
				this.lastAction = -1;
				break;
			}
		case 3:
			this.moveBy(114, -1, false);
			break;
		case 4:
			Entity.scratch[0] = ((Entity) target2).x;
			Entity.scratch[1] = ((Entity) target2).y;
			// If no path is found, state 10 is set directly. ok is false, so the end of the method
			// neither overwrites it nor resets animFrame.
			if (ok = tryPathTo(Entity.scratch)) {
				this.moveBy(25, -1, false);
			} else {
				super.state = 10;
			}
			break;
		case 5:
			if (actionCode == 1) {
				// Entering state 5 starts at 124. Staying in it cycles 124 -> 129 -> 134 -> 124.
				if (lastDirection != 5) {
					this.restartState(1792);
					this.moveBy(124, 1, false);
				} else if (this.isOnTileRange(124, 5)) {
					this.restartState(1792);
					this.moveBy(129, 1, false);
				} else if (this.isOnTileRange(129, 5)) {
					this.restartState(1792);
					this.moveBy(134, 1, false);
				} else if (this.isOnTileRange(134, 5)) {
					this.restartState(1792);
					this.moveBy(124, 1, false);
				}
			} else {
				this.moveBy(76, 1, false);
			}
			break;
		case 6:
			super.hp = maxHp;
			this.moveBy(86, -1, false);
			break;
		case 7:
			GameCanvas.clearCount++;
			GameCanvas.playSound(14);
			this.setEnabled(leader, false);
			// This looks for another living airborne entity that shares stats[6]. The fade only
			// starts when none is left and the player is alive.
			final int moveArg = stats[6];
			Unit self = this;
			int index = 0;
			int none;
			while (true) {
				if (index >= Entity.entityCount) {
					none = 1;
					break;
				}
				Entity entity;
				if ((entity = Entity.entities[index]) != null && isAirborne(entity.kind) && self != entity && entity.stats[6] == moveArg && entity.hp > 0) {
					none = 0;
					break;
				}
				index++;
			}
			if (none != 0 && ((Entity) GameCanvas.playerActor).hp > 0) {
				GameCanvas.startFade(stats[6]);
			}
			break;
		case 10:
			this.moveBy(0, -1, false);
			break;
		case 11:
			this.moveBy(0, -1, false);
			this.moveTimer = GameCanvas.frameCount;
			break;
		case 12:
		case 13:
			if (tryPathTo(waypoints)) {
				this.moveBy(25, 1, false);
			} else {
				ok = false;
			}
			break;
		case 14:
			if (fallbackPath == null ? false : fallbackPath[0] != super.x || fallbackPath[1] != super.y) {
				this.setState3(15);
				break;
			}
			super.state = 14;
			if (isReady(this.target2)) {
				super.dir = (byte) GameCanvas.directionBetween(((Entity) this.target2).x, ((Entity) this.target2).y, super.x, super.y);
			}
			this.playSequence(47, 1);
			this.escapeUnit = carrier;
			this.chaseTimer2 = 0;
			break;
		case 15:
			if (tryPathTo(fallbackPath)) {
				this.placeAt(51, -1);
				break;
			}
			ok = false;
			break;
		case 17:
			super.hp = maxHp;
			this.actionTimer2 = 0;
			stats[7] = 0;
			break;
		case 19:
			super.hp = maxHp;
			this.actionTimer2 = 0;
			stats[7] = 0;
			break;
		case 22:
			this.moveBy(160, 1, false);
			break;
		default:
			break;
		}
		// ok is false only when a path request fails, and the state is then left unchanged.
		if (ok) {
			super.state = state;
			this.animFrame = 0;
		}
		// Leaving for any state other than 6 disables the leader while its animation is in state
		// 2.
		if (state != 6 && isEnabled(leader) && animation != null && animation.getState() == 2) {
			this.setEnabled(leader, false);
		}
	}

	/*
	 * A* search on the cell grid, limited to a 30x30 window around the start
	 * cell. Search result: 1 = path found, 2 = no path, 3 = already in the
	 * goal cell.
	 */
	public final boolean tryPathTo(final int[] target) {
		if (hidden) {
			return false;
		} else if (!debugDraw) {
			return false;
		} else if (target == null) {
			return false;
		} else if (lastDirection2 > 0
				&& !GameCanvas.hasRoom(lastDirection2, 100)) {
			return false;
		} else if (super.kind != 18 && super.kind != 22 && super.kind != 6
				|| stats[8] <= 0 || stats[8] >= 9000) {
			final int[] startPos = { super.x, super.y };
			final int[] goalPos = target;
			final int[] startRef = startPos;
			final int startTileX = GameUtils.toTile(startPos[0]);
			final int startTileY = GameUtils.toTile(startRef[1]);
			final int goalTileX = GameUtils.toTile(goalPos[0]);
			final int goalTileY = GameUtils.toTile(goalPos[1]);
			final int goalX = goalTileX;
			final int startY = startTileY;
			final int startX = startTileX;
			int result;
			short count = 0;
			final short startCellX = (short) (startX / Unit.cellWidth);
			final short startCellY = (short) (startY / Unit.cellHeight);
			final int goalCellX = goalX / Unit.cellWidth;
			final int goalCellY = goalTileY / Unit.cellHeight;
			// Result 3 (already in the goal cell) does no search.
			search: if (startCellX == goalCellX && startCellY == goalCellY) {
				result = 3;
			} else if (startCellX < 0 || startCellY < 0
					|| startCellX > Sprite.widthTiles(1) * 12
					|| startCellY > Sprite.heightTiles(1) * 12) {
				result = 2;
			} else if (!Unit.canPass(startCellX, startCellY)) {
				result = 2;
			} else if (!Unit.canPass(goalCellX, goalCellY)) {
				result = 2;
			} else {
				int cellA, cellB;
				// Start and goal must share a tile code on layer 2. Otherwise there is no path,
				// and no search is run.
				if (GameCanvas.toTileCode(cellA = Sprite.tileAt(2,
						startCellX, startCellY)) != GameCanvas.toTileCode(cellB = Sprite.tileAt(2,
								goalCellX, goalCellY))) {
					result = 2;
				} else {
					// Stamps mark cells as open (markStamp) or closed (searchStamp) without
					// clearing the table. Both advance by 2 per search. The reset at 125 keeps
					// them in signed-byte range after the (byte) casts.
					if (Unit.searchStamp >= 125) {
						Unit.resetAllCosts();
					} else {
						Unit.markStamp = (Unit.searchStamp += 2) - 1;
					}
					// The window spans 15 cells on each side of the start, so 30x30 cells.
					final int originCellX = startCellX - 15;
					final int originCellY = startCellY - 15;
					final int originCopy = originCellX;
					Unit.originX = originCellX;
					Unit.originY = originCellY;
					// A goal outside the window fails at once.
					if (goalCellX < Unit.originX || goalCellX >= Unit.originX
							+ 30 || goalCellY < Unit.originY
							|| goalCellY >= Unit.originY + 30) {
						result = 2;
					} else {
						Unit.storeCell(startCellX, startCellY, (short) 0,
								Unit.scoreTable, Unit.costBase);
						int openCount = 1;
						// gScores is a 1-based binary heap of node ids ordered by nodeScore.
						// fScores and cameFrom hold each id's x and y.
						Unit.gScores[1] = 1;
						Unit.fScores[1] = startCellX;
						Unit.cameFrom[1] = startCellY;
						int outcome;
						while (true) {
							if (openCount == 0) {
								outcome = 2;
								break;
							}
							// The heap root is the cheapest open node, and it is closed before its
							// neighbours are examined.
							final short curX = Unit.fScores[Unit.gScores[1]];
							final short curY = Unit.cameFrom[Unit.gScores[1]];
							Unit.storeCell(curX, curY,
									(byte) Unit.searchStamp, Unit.scoreTable,
									Unit.closedBase);
							// Remove the best node: move the last heap entry to the top and sift it down.
							final short[] gs = Unit.gScores;
							final short[] hs = Unit.nodeScore;
							final short[] heap = gs;
							int heapSize = openCount;
							heapSize--;
							heap[1] = heap[heapSize + 1];
							int k = 1;
							while (true) {
								final int j = k;
								if (j * 2 + 1 <= heapSize) {
									if (hs[heap[j]] >= hs[heap[j * 2]]) {
										k = j * 2;
									}
									if (hs[heap[k]] >= hs[heap[j * 2 + 1]]) {
										k = j * 2 + 1;
									}
								} else if (j * 2 <= heapSize
										&& hs[heap[j]] >= hs[heap[j * 2]]) {
									k = j * 2;
								}
								if (j == k) {
									break;
								}
								final short swap2 = heap[j];
								heap[j] = heap[k];
								heap[k] = swap2;
							}
							openCount = heapSize;
							for (int ny = curY - 1; ny <= curY + 1; ++ny) {
								for (int nx = curX - 1; nx <= curX + 1; ++nx) {
									// This skips cells just outside the window, negative indices,
									// boundX/boundY, closed cells and blocked cells.
									if (nx != Unit.originX - 1
											&& ny != Unit.originY - 1
											&& nx != Unit.originX + 30
											&& ny != Unit.originY + 30
											&& nx != -1
											&& ny != -1
											&& nx != Unit.boundX
											&& ny != Unit.boundY
											&& Unit.loadCellByte(nx, ny,
													Unit.scoreTable,
													Unit.closedBase) != Unit.searchStamp
											&& Unit.canPass(nx, ny)) {
										final short baseY = curY;
										final short baseX = curX;
										final int ty = ny;
										final int tx = nx;
										boolean passable = true;
										// A diagonal step needs both orthogonal neighbours
										// passable, so paths never cut corners.
										if (tx == baseX - 1) {
											if (ty == baseY - 1) {
												if (!Unit.canPass(baseX - 1,
														baseY)
														|| !Unit.canPass(baseX,
																baseY - 1)) {
													passable = false;
												}
											} else if (ty == baseY + 1
													&& (!Unit.canPass(baseX,
															baseY + 1)
															|| !Unit.canPass(
																	baseX - 1,
																	baseY))) {
												passable = false;
											}
										} else if (tx == baseX + 1) {
											if (ty == baseY - 1) {
												if (!Unit.canPass(baseX,
														baseY - 1)
														|| !Unit.canPass(
																baseX + 1,
																baseY)) {
													passable = false;
												}
											} else if (ty == baseY + 1
													&& (!Unit
															.canPass(baseX + 1,
																	baseY)
															|| !Unit
																	.canPass(baseX,
																			baseY + 1))) {
												passable = false;
											}
										}
										if (passable) {
											boolean isNew = false;
											if (Unit.loadCellByte(nx, ny,
													Unit.scoreTable,
													Unit.closedBase) != Unit.markStamp) {
												isNew = true;
											}
											if (isNew) {
												// Node ids run from 1 to 201. The 202nd new node
												// ends the search with no path.
												if (++count >= 202) {
													result = 2;
													break search;
												}
												Unit.gScores[openCount
														+ 1] = count;
												Unit.fScores[count] = (short) nx;
												Unit.cameFrom[count] = (short) ny;
												Unit.storeCell(
														nx,
														ny,
														Unit.stepCost(nx, ny,
																curX, curY),
														Unit.scoreTable,
														Unit.costBase);
												// The estimate is 10 times the Manhattan distance;
												// for example, 3 across and 4 down gives 70.
												Unit.frameIndices[Unit.gScores[openCount
														+ 1]] = (short) (10 * (Math
																.abs(nx - goalCellX) + Math
																		.abs(ny - goalCellY)));
												Unit.nodeScore[Unit.gScores[openCount
														+ 1]] = (short) (Unit
																.loadCell(
																		nx,
																		ny,
																		Unit.scoreTable,
																		Unit.costBase) + Unit.frameIndices[Unit.gScores[openCount
																					+ 1]]);
												// The parent x is stored at offset 0 and the parent
												// y at costAdd. These are read back when walking the
												// path.
												Unit.storeCell(nx, ny, curX,
														Unit.scoreTable, 0);
												Unit.storeCell(nx, ny, curY,
														Unit.scoreTable,
														Unit.costAdd);
												heapSiftUp(openCount + 1,
														gScores, nodeScore);
												++openCount;
												Unit.storeCell(nx, ny,
														(byte) Unit.markStamp,
														Unit.scoreTable,
														Unit.closedBase);
											} else {
												// A cheaper cost only lowers an open node's key, so
												// sifting it up alone restores heap order.
												final short stepC = Unit
														.stepCost(nx, ny, curX,
																curY);
												boolean better = false;
												if (stepC < Unit.loadCell(nx,
														ny, Unit.scoreTable,
														Unit.costBase)) {
													better = true;
												}
												if (better) {
													Unit.storeCell(nx, ny, curX,
															Unit.scoreTable, 0);
													Unit.storeCell(nx, ny, curY,
															Unit.scoreTable,
															Unit.costAdd);
													Unit.storeCell(nx, ny, stepC,
															Unit.scoreTable,
															Unit.costBase);
													for (int idx = 1; idx <= openCount; ++idx) {
														if (Unit.fScores[Unit.gScores[idx]] == nx
																&& Unit.cameFrom[Unit.gScores[idx]] == ny) {
															Unit.nodeScore[Unit.gScores[idx]] = (short) (Unit
																	.loadCell(
																			nx,
																			ny,
																			Unit.scoreTable,
																			Unit.costBase) + Unit.frameIndices[Unit.gScores[idx]]);
															heapSiftUp(
																	idx,
																	gScores,
																	nodeScore);
															break;
														}
													}
												}
											}
										}
									}
								}
							}
							// The search stops as soon as the goal is opened, before it is popped.
							if (Unit.loadCellByte(goalCellX, goalCellY,
									Unit.scoreTable,
									Unit.closedBase) == Unit.markStamp) {
								outcome = 1;
								break;
							}
						}
						if (outcome == 1) {
							// Walk back from the goal to the start, first to count the steps, then to fill the path.
							short stepX = (short) goalCellX;
							short stepY = (short) goalCellY;
							int steps = 0;
							do {
								final short next = Unit.loadCell(stepX, stepY,
										Unit.scoreTable, 0);
								stepY = Unit.loadCell(stepX, stepY, Unit.scoreTable,
										Unit.costAdd);
								stepX = next;
								++steps;
							} while (stepX != startCellX || stepY != startCellY);
							// The path holds x,y cell pairs from the first step after the start up
							// to the goal. For example, two steps give 4 ints.
							final int[] path = new int[steps << 1];
							short pathX = (short) goalCellX;
							short pathY = (short) goalCellY;
							int pos = steps << 1;
							short nextRev;
							do {
								pos -= 2;
								path[pos] = pathX;
								path[pos + 1] = pathY;
								nextRev = Unit.loadCell(pathX, pathY,
										Unit.scoreTable, 0);
								pathY = Unit.loadCell(pathX, pathY, Unit.scoreTable,
										Unit.costAdd);
								pathX = nextRev;
							} while (nextRev != startCellX || pathY != startCellY);
							Unit.colIndex = path;
						}
						result = outcome;
					}
				}
			}
			final int code = result;
			// Only result 2 starts the retry cooldown.
			if (result != 1 && code != 3) {
				if (code == 2) {
					this.lastDirection2 = GameCanvas.frameCount;
				}
				return false;
			}
			if (code == 1) {
				this.lastDirection2 = -1;
			} else if (code == 3) {
				this.lastDirection2 = 0;
			}
			final int[] oldPath = Unit.colIndex;
			Unit.colIndex = null;
			// colIndex is cleared after every hand-over, so after result 3 bounds becomes null.
			this.bounds = oldPath;
			final int[] ownBuffer = this.buffer;
			final int[] startCopy = { super.x, super.y };
			final int[] goalCopy = target;
			final int[] startAlias = startCopy;
			int[] bufferOut = ownBuffer;
			// The 7-int buffer is allocated once per unit and reused.
			if (ownBuffer == null) {
				final int[] fresh = new int[7];
				final int[] array = fresh;
				bufferOut = fresh;
			}
			// Layout: [0] = -1, [1] and [2] = 0, then the start x,y and the goal x,y.
			bufferOut[0] = -1;
			bufferOut[1] = 0;
			bufferOut[2] = 0;
			bufferOut[3] = startAlias[0];
			bufferOut[4] = startAlias[1];
			bufferOut[5] = goalCopy[0];
			bufferOut[6] = goalCopy[1];
			this.buffer = bufferOut;
			return true;
		} else {
			return false;
		}
	}

	private boolean canFollow() {
		if (hasFlag(4) && isFollowValid()) {
			return true;
		}
		return false;
	}

	private boolean isFollowValid() {
		if (carrier == null) {
			return false;
		} else if (((Entity) carrier).hp <= 0) {
			// A dead carrier is dropped, along with escapeUnit if it points to the same unit.
			if (escapeUnit == carrier) {
				escapeUnit = null;
			}
			carrier = null;
			return false;
		}
		return true;
	}
}
