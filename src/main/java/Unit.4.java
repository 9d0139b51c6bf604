/**
 * static fields such as alertLevel, alertBroadcast and the alarm fields are shared by every unit
 * and act as group state
 */
final class Unit extends Entity {
	private static Unit instance;

	static boolean resetPending = false;

	private static boolean spawnLocked;

	public static Sprite sharedSprite;

	public static boolean grabInProgress = false;

	public static boolean bossMode = false;

	private byte facing;

	private boolean active2 = true;

	boolean actionPending;

	private int actionCode;

	private static boolean groupReady;

	/**
	 * eight offsets of length about 256 (181² + 181² = 65522, close to 256² = 65536), each 45
	 * degrees from the one before
	 */
	public static final int[][] appearanceTable = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256},
			{-181, 181}, {-256, 0}, {-181, -181}};

	private int strikeStep = -1;

	public static int spawnCount;

	static Unit lastSpawned;

	static boolean wavePaused;

	public static boolean alertActive;

	private boolean marked = false;

	public int[] routeNodes;

	Unit partner;

	Entity linkedEntity;

	static int waveCount;

	private static boolean groupEngaged;

	private static Sprite effectSprite;

	static int waveIndex;

	static int spawnTimer;

	static int spawnDelay;

	private static Unit[] units;

	private static int[] spawnSlots;

	private static int[] spawnKinds;

	private int[] activeTable = null;

	private int[] alertRoute = null;

	private int[] altRoute = null;

	private boolean announce;

	public static boolean alarmOn;

	private Unit leader;

	private Sprite animation;

	public int animFrame;

	private short[] attackSeq = new short[4];

	private int attackIndex = 0;

	private int bitPos = 0;

	private int idleStartTime = 0;

	private int actionChance = 0;

	private Unit attackTarget = null;

	private int bonus = 0;

	private int lastMoveTick = 0;

	private int blockedTimer = 0;

	private static int alertLevel;

	private boolean blocked2 = false;

	private Unit escort = null;

	public Unit target2 = null;

	private Unit attackTarget2 = null;

	private Unit escapeUnit = null;

	private Unit carrier = null;

	private int moveTimer = 0;

	private int lastPing;

	private int[] buffer = null;

	private int[] bounds = null;

	private static Unit cachedTarget;

	private int lastDirection2 = -1;

	private int actionTimer = 0;

	public int[] waypoints = null;

	private static boolean alertBroadcast;

	private int actionTimer2;

	private boolean attacking = false;

	private int attackMode2 = -1;

	private static int minLungeStep;

	private static int sidestepDistance;

	private int[] offsetVector = null;

	public int[] lungeStep = null;

	private int[] approachPoint = null;

	public static int currentTime;

	static byte[] resourceData;

	static String resourceName;

	private static Unit alarmUnit;

	private static int[] alarmPosition;

	private static int alarmTimer;

	static int killCount;

	static int escapeCount;

	static int alertCount;

	private static boolean groupAlerted;

	private static boolean groupRetreat;

	static int bonusHealth;

	static int bonusDamage;

	static int bonusSpeed;

	static int bonusRange;

	static int bonusArmor;

	private static boolean hardMode;

	private static boolean stealthMode;

	private int cooldownTimer;

	public static int totalKills;

	public static int totalEscapes;

	private Entity[] attachments;

	/**
	 * one update of behaviour; kind 6 runs the first block, kinds 18 and 22 share the second with
	 * grid marking, and any other kind does nothing
	 */
	private void think() {
		// with no alert left the unit drops blocked2 and forgets target2, unless attackTarget2
		// still holds something
		if (alertLevel <= 0) {
			blocked2 = false;
			if (attackTarget2 == null) {
				this.target2 = null;
			}
		}
		switch (super.kind) {
		case 6: {
			// a pending action is handled once and then cleared; with hp left the unit goes to
			// state 5 unless it is in 15, otherwise it picks a step by actionCode and goes to
			// state 7
			if (actionPending) {
				if (escapeUnit != null) {
					moveTimer++;
				}
				if (hp > 0) {
					if (state != 15) {
						resetCounters();
						setState3(5);
						bonus = sumLayerValues(rng.nextValue());
					}
				} else {
					resetCounters();
					// cases 1, 2 and 13 restart the state at 5120 first; case 1 picks 139 or 152
					// with even odds
					switch (actionCode) {
					case 0:
						moveByStep(61, 1);
						break;
					case 1:
						restartState(5120);
						moveByStep(GameUtils.randomInt(0, 100) < 50 ? 139 : 152, 1);
						break;
					case 2:
						restartState(5120);
						moveByStep(91, 1);
						break;
					case 8:
						moveByStep(71, 1);
						break;
					case 10:
						moveByStep(166, 1);
						break;
					case 13:
						restartState(5120);
						moveByStep(147, 1);
						break;
					default:
						moveByStep(56, 1);
						break;
					}
					setState3(7);
					bonus = sumLayerValues(rng.nextValue());
				}
				actionPending = false;
				return;
			}
			if (alive) {
				switch (state) {
				case 1: {
					if (findAttackTarget()) {
						target2 = attackTarget2;
						boolean flag = true;
						if (isFrozen()) {
							setState3(16);
						} else if (canFollow()) {
							setState3(14);
						} else if (shouldAttack(target2)) {
							setState3(22);
						} else {
							flag = false;
						}
						if (flag) {
							break;
						}
					}
					if (isThreatened() && tryPursue()) {
						break;
					}
					advanceWalk();
					break;
				}
				case 2: {
					switch (animFrame) {
					case 0:
					case 1: {
						if (findAttackTarget()) {
							target2 = attackTarget2;
							if (leader != null && leader.alive && animation.currentAction() != 3
									&& !animation.isPaused()) {
								blockedTimer = GameCanvas.frameCount;
								break;
							}
							// the first unit to engage calls the others in
							if (isReady(target2) && !alertBroadcast) {
								// alertBroadcast is static and is not cleared here, so once set no
								// other unit broadcasts
								alertBroadcast = true;
								for (int n = 0; n < Entity.count; n++) {
									Unit other;
									if (Entity.isAlive(Entity.entities[Entity.order[n]])
											&& (other = (Unit) Entity.entities[Entity.order[n]]) != null
											&& other != this && other.alive && other.target2 != target2
											&& isStateChanged2(other.kind) && isFollowValid()) {
										// called units react by flag: 2 walks to this unit's
										// position, 1 takes the same target, 16 goes to state 2
										if (other.hasFlag(2)) {
											other.waypoints = new int[]{x, y};
											other.setState3(12);
										} else if (other.hasFlag(1)) {
											other.target2 = target2;
											other.setState3(isReady(other.target2) ? 11 : 4);
										} else if (other.hasFlag(16)) {
											other.setState3(2);
										}
									}
								}
							}
							animFrame = canCapture(6758) ? 1 : 0;
							if (animFrame == 0) {
								if (hasFlag(8)) {
									if (GameCanvas.hasRoom(lastMoveTick, 60)) {
										setAlert(3);
										moveByStep(20, 1);
										lastMoveTick = GameCanvas.frameCount;
										break;
									}
									if (hasFacing(3)) {
										updateFollow();
									}
									break;
								}
								if (shouldAttack(target2)) {
									// true for values 0 to 29, which is 30 of every 41 updates
									if (cooldownTimer < 30) {
										updateFollow();
									} else if (canFollow()) {
										setState3(14);
									} else {
										moveByStep(0, 1);
									}
								}
								break;
							}
							if (animFrame == 1) {
								if (!isOnTileType(20) || isArrived()) {
									if (!isOnTileType(81)) {
										direction = (byte) GameCanvas.directionBetween(target2.x, target2.y, x, y);
										moveByStep(81, 1);
										strikeStep = -1;
									} else if (isStateChanged()) {
										claimTarget(this);
										if (GameUtils.vectorsEqual(frontCellOf(), target2.cellOf())) {
											target2.attackUnit(this, 20, 0);
										}
									} else if (isArrived()) {
										moveByStep2(3);
									}
								}
							}
							break;
						}
						if (actionSeq[8] != -1 && actionSeq[8] < 10000) {
							setState3(1);
							break;
						}
						if (isReady(target2)) {
							direction = (byte) GameCanvas.directionOf(new int[]{target2.x, target2.y},
									new int[]{x, y});
						}
						if (hasFlag(1) && alertLevel > 50) {
							setState3(!isReady(target2) ? 11 : 4);
							break;
						}
						if (hasFlag(2)) {
							if (waypoints == null) {
								waypoints = new int[]{x, y};
							} else {
								waypoints[0] = x;
								waypoints[1] = y;
							}
							setState3(12);
							break;
						}
						if (canFollow()) {
							waypoints = new int[]{x, y};
							setState3(12);
							break;
						}
						setState3(10);
						actionChance = 100;
						break;
					}
					case 2:
						updateAttack();
						break;
					case 3: {
						if (isOnTileType(20) && !isArrived()) {
							break;
						}
						if (!findAttackTarget()) {
							if (isReady(target2)) {
								direction = (byte) GameCanvas.directionBetween(target2.x, target2.y, x, y);
							}
							if (hasFlag(1) && alertLevel > 50) {
								setState3(!isReady(target2) ? 11 : 4);
								break;
							}
							if (hasFlag(2)) {
								if (waypoints == null) {
									waypoints = new int[]{x, y};
								}
								waypoints[0] = x;
								waypoints[1] = y;
								setState3(12);
								break;
							}
							if (canFollow()) {
								waypoints = new int[]{x, y};
								setState3(12);
								break;
							}
							setState3(10);
							actionChance = 100;
							break;
						}
						target2 = attackTarget2;
						direction = (byte) GameCanvas.directionBetween(target2.x, target2.y, x, y);
						moveByStep(40, 1);
						if (GameCanvas.hasRoom(actionTimer, 24)) {
							if (canFollow()) {
								setState3(14);
							} else {
								moveByStep2(0);
							}
						}
						break;
					}
					case 4: {
						if (findAttackTarget()) {
							target2 = attackTarget2;
							updateFollow();
						}
						if (activeTable != altRoute && activeTable != null && GameCanvas.hasRoom(actionTimer, 16)
								&& isArrived()) {
							setState3(1);
							break;
						}
						if (isDead(activeTable)) {
							initStats(activeTable, -1);
						}
						if (tickCooldown(activeTable)) {
							int statIndex = activeTable[0];
							// reach is stat 5 of the active table less a random amount of up to
							// 20480
							int reach = GameCanvas.randomBetween(-20480, 0) + getStat(statIndex, 5);
							int targetX = shiftY(x, direction, reach);
							int targetY = shiftX(y, direction, reach);
							// stop the shot where the line of fire is blocked
							if (!GameCanvas.traceLine((x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)),
									(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)),
									(targetX < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(targetX)),
									(targetY < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(targetY)), 17,
									Entity.traceBuffer)) {
								// trace coordinates are the signed sqrtFine of world coordinates;
								// squareFine with the sign put back maps the blocked point back,
								// so negative coordinates stay on their side
								targetX = (Entity.traceBuffer[0] < 0 ? -1 : 1)
										* GameUtils.squareFine(Math.abs(Entity.traceBuffer[0]));
								targetY = (Entity.traceBuffer[1] < 0 ? -1 : 1)
										* GameUtils.squareFine(Math.abs(Entity.traceBuffer[1]));
							}
							if (!hasFlag(8)) {
								Entity.moveEntity(this, null, targetX, targetY, 5);
							}
							claimTarget(this);
							GameCanvas.playSoundQueued(20);
						}
						if (hasFlag(16) && GameCanvas.hasRoom(lastPing, 100)) {
							setState3(10);
							actionChance = 1;
						}
						break;
					}
					case 5: {
						if (isOnTileType(20) && !isArrived()) {
							break;
						}
						moveByStep(40, 1);
						if (!findAttackTarget()) {
							setState3(10);
							actionChance = 100;
							break;
						}
						target2 = attackTarget2;
						direction = (byte) GameCanvas.directionBetween(attackTarget2.x, attackTarget2.y, x, y);
						// activeTable must be set on this path; a value of 1 at index 3 keeps the
						// attack going
						if (activeTable[3] == 1) {
							updateAttack();
							break;
						}
						if (canFollow()) {
							waypoints = new int[]{x, y};
							setState3(12);
							break;
						}
						if (hasFlag(1)) {
							setState3(!isReady(target2) ? 11 : 4);
							break;
						}
						setState3(16);
						break;
					}
					default:
						break;
					}
					break;
				}
				case 3: {
					if (findAttackTarget()) {
						target2 = attackTarget2;
						boolean flag2 = true;
						if (isFrozen()) {
							setState3(16);
						} else if (canFollow()) {
							setState3(14);
						} else if (shouldAttack(target2)) {
							setState3(2);
						} else {
							flag2 = false;
						}
						if (flag2) {
							resetCounters();
							break;
						}
					}
					if (isThreatened() && tryPursue()) {
						break;
					}
					int[] point = positionOf(attackSeq[attackIndex]);
					if (GameCanvas.applyTrackingMotion(attackTarget.x, attackTarget.y, arriveDist)) {
						resetCounters();
						applyFrameCode(bitPos);
						break;
					}
					updateVelocity(x, y, point, actionSeq[9]);
					advanceMovement(false);
					resetCounters();
					direction = (byte) GameCanvas.directionOf(point, new int[]{x, y});
					moveByStep(114, -1);
					break;
				}
				case 4: {
					if (!isReady(target2)) {
						setState3(10);
						break;
					}
					int[] targetPos = {target2.x, target2.y};
					if (shouldAttack(target2)) {
						setState3(2);
						resetCounters();
						break;
					}
					// a target more than 45056 from the route end while alertLevel is above 50
					// makes the unit path to it again
					if (GameCanvas.lengthOf(GameCanvas.differenceVector(targetPos,
							GameCanvas.vectorOf(buffer[5], buffer[6]))) > 45056 && alertLevel > 50) {
						Entity chased = target2;
						Entity.traceBuffer[0] = chased.x;
						Entity.traceBuffer[1] = chased.y;
						if (tryPathTo(Entity.traceBuffer)) {
							state = 4;
							moveByStep(25, -1);
							break;
						}
						if (chased == null) {
							setState3(11);
						}
						break;
					}
					int[] next = GameCanvas.createVector();
					if (clipSegment(bounds, 768, buffer, next) != 1 && (bounds != null || lastDirection2 != 0)) {
						direction = (byte) GameCanvas.directionOfVector(GameCanvas.differenceVector(next,
								new int[]{x, y}));
						moveByStep(25, -1);
						stepTo(next[0], next[1]);
						if (isArrived()) {
							moveByStep(25, -1);
						}
						break;
					}
					setState3(11);
					break;
				}
				case 5: {
					if (isArrived()) {
						resetCounters();
						alertLevel = 100;
						if (cachedTarget != null) {
							direction = (byte) GameCanvas.directionOf(new int[]{cachedTarget.x, cachedTarget.y},
									new int[]{x, y});
						} else if (isReady(target2)) {
							direction = (byte) GameCanvas.directionOf(new int[]{target2.x, target2.y},
									new int[]{x, y});
						}
						setState3(10);
						moveByStep(0, -1);
						break;
					}
					advanceTimer();
					break;
				}
				case 6:
					patrol();
					break;
				case 7: {
					if (!GameCanvas.isSpecialMode()) {
						if (isArrived()) {
							resetCounters();
							facing |= 0x10;
							if (actionSeq[7] == 0 && GameCanvas.playerActor.state != 138) {
								actionSeq[7] = 1;
								GameCanvas.randomBetween(1, 100);
								int amount = 1;
								int drop;
								// drops 98, 99 and 100 come with amount 100; every other drop gets
								// amount 1
								if ((drop = GameCanvas.rollSpawn()) == 99 || drop == 98 || drop == 100) {
									amount = 100;
								}
								int slot = drop;
								// drops 98 to 100 map to slots 7 to 9; drop 99 gives
								// spawnProjectile(37, 99, 100), and other drops keep slot = drop
								if (drop >= 98) {
									slot = drop - 98 + 6 + 1;
								}
								spawnProjectile(slot + 29, drop, amount);
							}
							break;
						}
						advanceTimer();
					}
					break;
				}
				case 10:
					decideAction();
					break;
				case 11:
					idleBehavior();
					break;
				case 12:
				case 13:
					followPath();
					break;
				case 14:
					chasePlayer();
					break;
				case 15:
					moveToPoint();
					break;
				case 16:
					evade();
					break;
				case 22: {
					if (isArrived()) {
						setState3(10);
					}
					break;
				}
				default:
					break;
				}
				if (testFlag(131072)) {
					applyFriction();
				}
				// counts 40 down to 0, then -1 wraps back to 40, so one cycle is 41 updates
				if (--cooldownTimer < 0) {
					cooldownTimer = 40;
				}
			}
			break;
		}
		case 18:
		case 22: {
			// mark the occupied grid cell while this unit is updated
			GameCanvas.setCell(GameCanvas.occupancyGrid,
					(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)) / 12 * Sprite.dimension(2)
					+ (x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)) / 12, 1);
			stateUpdate: {
				if (actionPending) {
					// kind 22 has hp forced to 0, so any pending action sends it to state 7
					if (kind == 22) {
						hp = 0;
					}
					if (hp > 0) {
						if (state != 15) {
							// states 17 and 6 react with state 18 instead of 5
							if (state != 17 && state != 6) {
								setMode2(5);
							} else {
								setMode2(18);
							}
							bonus = sumLayerValues(rng.nextValue());
						}
					} else {
						setMode2(7);
						bonus = sumLayerValues(rng.nextValue());
					}
					actionPending = false;
				} else {
					if (state != 6 && state != 19 && state != 7 && state != 21 && state != 5 && state != 17
							&& state != 2 && state != 0 && canStand()) {
						setMode2(16);
					} else {
						if (state == 1 || state == 3 || state == 11) {
							if (hasLinkedEntity() && Entity.byIndex(actionSeq[13]).hp == 0) {
								setMode2(23);
								// these labelled breaks skip the state switch and friction, but
								// the cell clearing after the block still runs
								break stateUpdate;
							}
							if (findAttackTarget()) {
								target2 = attackTarget2;
								setMode2(4);
								break stateUpdate;
							}
						}
						boolean alarmNearby;
						if (alarmUnit != null && alarmUnit != this && alarmPosition != null && isFollowValid()) {
							int alarmDistance = GameCanvas.lengthOf(GameCanvas.differenceVector(alarmPosition,
									new int[]{x, y}));
							// the alarm counts only while alarmTimer is positive and this unit is
							// within 45056 of it
							alarmNearby = alarmTimer > 0 && alarmDistance < 45056;
						} else {
							alarmNearby = false;
						}
						if (alarmNearby) {
							boolean handled;
							alarmResponse: {
								if (state != 19 && state != 6) {
									if (hasFlag(2)) {
										if (isReady(target2)) {
											handled = false;
										} else {
											// a unit already headed to within 45056 of the alarm
											// keeps its course
											if (hasDestination()) {
												int[] destination = GameCanvas.vectorOf(buffer[5], buffer[6]);
												if (GameCanvas.lengthOf(GameCanvas.differenceVector(alarmPosition,
														destination)) < 45056) {
													handled = false;
													break alarmResponse;
												}
											}
											// this assigns the shared alarmPosition array, not a
											// copy, so later writes into waypoints also move
											// alarmPosition
											waypoints = alarmPosition;
											setMode2(12);
											if (!blocked2) {
												setAlert(1);
											}
											handled = true;
										}
									} else if (!isFollowValid() || isReady(target2)) {
										handled = false;
									} else {
										direction = (byte) GameCanvas.directionOf(alarmPosition, new int[]{x, y});
										setMode2(11);
										actionChance = 2 * rng.nextDelay();
										// actionChance starts at twice a random delay and is
										// forced to 100 when the alarm unit is engaged or has an
										// escort to face
										if (alarmUnit != null && alarmUnit.isEngaged()) {
											actionChance = 100;
										} else if (alarmUnit != null && isStateChanged2(alarmUnit.kind)
												&& alarmUnit.escort != null) {
											direction = (byte) GameCanvas.directionBetween(alarmUnit.escort.x,
													alarmUnit.escort.y, x, y);
											actionChance = 100;
										}
										if (!blocked2) {
											setAlert(1);
										}
										alertLevel = 100;
										handled = true;
									}
								} else {
									setMode2(11);
									if (!blocked2) {
										setAlert(1);
									}
									handled = true;
								}
							}
							if (handled) {
								break stateUpdate;
							}
						}
					}
					switch (state) {
					case 1:
						advanceWalk();
						break;
					case 2: {
						switch (animFrame) {
						case 0: {
							if (isArrived()) {
								animFrame = 2;
								if (kind == 18) {
									moveByStep(55, 1);
									break;
								}
								if (kind == 22) {
									moveByStep(58, 1);
								}
								break;
							}
							if (isStateChanged()) {
								Unit victim;
								int[] victimCell = (victim = target2).cellOf();
								if (GameUtils.vectorsEqual(cellOf(), victimCell)) {
									claimTarget(this);
									GameUtils.randomInt(0, 100);
									GameCanvas.playSoundQueued(31);
									if (isReady(victim)) {
										victim.attackUnit(this, kind == 22 ? 100 : 200, 12);
									}
								}
							}
							break;
						}
						case 1: {
							if (isOnTileType(40)) {
								if (isArrived()) {
									moveByStep(45, 1);
								}
								break;
							}
							if (isOnTileType(45)) {
								if (isArrived()) {
									moveByStep(50, 1);
									break;
								}
								if (isCellFree((x - offsetVector[0] < 0 ? -1 : 1)
										* GameUtils.sqrtFine(Math.abs(x - offsetVector[0])) / 12,
										(y - offsetVector[1] < 0 ? -1 : 1)
										* GameUtils.sqrtFine(Math.abs(y - offsetVector[1])) / 12)) {
									stepTo(x - offsetVector[0], y - offsetVector[1]);
								}
								if (isStateChanged() && GameCanvas.isPathClear(GameCanvas.occupancyGrid,
										(x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)),
										(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)),
										(target2.x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(target2.x)),
										(target2.y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(target2.y)))) {
									Unit victim;
									int[] victimCell = (victim = target2).cellOf();
									if (GameUtils.vectorsEqual(cellOf(), victimCell)) {
										claimTarget(this);
										GameUtils.randomInt(0, 100);
										GameCanvas.playSoundQueued(31);
										if (victim.kind != 5 || victim.state != 151 && victim.state != 131
												&& victim.state != 153) {
											// mode 2 grabs only the player, and only while its
											// actionSeq[10] is 0; any other victim takes the
											// normal hit
											if (attackMode2 == 2 && victim == GameCanvas.playerActor
													&& victim.actionSeq[10] == 0) {
												GameCanvas.startGrab(this);
											} else {
												victim.attackUnit(this, kind == 22 ? 100 : 200, 12);
											}
										}
									}
								}
								break;
							}
							if (isOnTileType(50) && isArrived()) {
								animFrame = 2;
								moveByStep(55, 1);
							}
							break;
						}
						case 2: {
							if (!isArrived() && lungeStep != null) {
								if (isCellFree((x + lungeStep[0] < 0 ? -1 : 1)
										* GameUtils.sqrtFine(Math.abs(x + lungeStep[0])) / 12,
										(y + lungeStep[1] < 0 ? -1 : 1)
										* GameUtils.sqrtFine(Math.abs(y + lungeStep[1])) / 12)) {
									stepTo(x + lungeStep[0], y + lungeStep[1]);
								}
								break;
							}
							setMode2(20);
							break;
						}
						case 3: {
							Unit player;
							if ((player = GameCanvas.playerActor).isPlaying(88, 1) && !isPlaying(71, 1)) {
								playAnimation(71, 1);
								break;
							}
							if (isOnTileType(71)) {
								if (!isArrived()) {
									if (isCellFree((x + offsetVector[0] < 0 ? -1 : 1)
											* GameUtils.sqrtFine(Math.abs(x + offsetVector[0])) / 12,
											(y + offsetVector[1] < 0 ? -1 : 1)
											* GameUtils.sqrtFine(Math.abs(y + offsetVector[1])) / 12)) {
										stepTo(x + offsetVector[0], y + offsetVector[1]);
									}
									break;
								}
								playAnimation(72, 1);
								attackUnit(player, 99999, 0);
								break;
							}
							// the grab ends after 8000 of elapsedTime past currentTime; the flag
							// clears and the player takes 99999 damage
							if (GameCanvas.elapsedTime - currentTime > 8000) {
								grabInProgress = false;
								player.applyDamage(99999, 12);
								setMode2(11);
							}
							break;
						}
						default:
							break;
						}
						break;
					}
					case 3: {
						int[] point = positionOf(attackSeq[attackIndex]);
						if (GameCanvas.applyTrackingMotion(attackTarget.x, attackTarget.y, arriveDist)) {
							resetCounters();
							applyFrameCode(bitPos);
							break;
						}
						updateVelocity(x, y, point, actionSeq[9]);
						advanceMovement(false);
						resetCounters();
						direction = (byte) GameCanvas.directionOf(point, new int[]{x, y});
						if (kind == 18) {
							moveByStep(5, -1);
							break;
						}
						if (kind == 22) {
							moveByStep(5, -1);
						}
						break;
					}
					case 4: {
						Unit chased;
						if ((chased = target2) != null && chased.hp > 0) {
							direction = (byte) GameCanvas.directionBetween(chased.x, chased.y, x, y);
							if (kind == 18) {
								if (isPlaying(40, 5)) {
									if (isArrived()) {
										moveByStep(5, -1);
									}
									break;
								}
								// charge builds up over time, then drains before the next burst
								boolean burst;
								// actionSeq[23] is the phase, 0 charging and 1 draining; [22] is
								// the level and [21] the threshold
								if (actionSeq[23] == 0) {
									actionSeq[22]++;
									// the level climbs one per update and clamps at the threshold;
									// burst is true only on the update it gets there, so a
									// threshold of 160 takes 160 updates
									if (actionSeq[22] >= actionSeq[21]) {
										actionSeq[22] = actionSeq[21];
										actionSeq[23] = 1;
										burst = true;
									} else {
										burst = false;
									}
								} else {
									if (actionSeq[23] == 1) {
										// draining drops three per update, so from 160 it takes 54
										// updates to reach 0 before a new threshold is drawn and
										// charging restarts
										actionSeq[22] -= 3;
										if (actionSeq[22] <= 0) {
											actionSeq[21] = GameUtils.randomInt(160, 160);
											actionSeq[22] = 0;
											actionSeq[23] = 0;
										}
									}
									burst = false;
								}
								if (burst) {
									moveByStep(40, 1);
									break;
								}
							}
							if (!canStand()) {
								boolean lunge;
								if (isReady(chased)) {
									if (leader != null && leader.alive && animation.currentAction() != 3
											&& !animation.isPaused()) {
										blockedTimer = GameCanvas.frameCount;
										lunge = false;
									} else {
										attackMode2 = -1;
										// a target within 6144 and in view gets attackMode2 0;
										// otherwise kind 18 may try a pounce, and with neither
										// attackMode2 stays -1 and no lunge starts
										if (chased != null && depth <= chased.depth
												? GameCanvas.distance(x - chased.x, y - chased.y) > 6144 ? false
												: GameCanvas.canSee((x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)),
												(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)),
												(chased.x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(chased.x)),
												(chased.y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(chased.y)), 17)
												: false) {
											attackMode2 = 0;
										} else if (kind == 18) {
											boolean pounce;
											if (chased != null && depth <= chased.depth) {
												int gap;
												// a pounce needs a gap of 17408 to 19456 inclusive,
												// this unit's depth at most the target's, and a
												// clear view
												if ((gap = GameCanvas.distance(x - chased.x, y - chased.y)) <= 19456
														&& gap >= 17408) {
													if (GameCanvas.canSee(
															(x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)),
															(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)),
															(chased.x < 0 ? -1 : 1)
															* GameUtils.sqrtFine(Math.abs(chased.x)),
															(chased.y < 0 ? -1 : 1)
															* GameUtils.sqrtFine(Math.abs(chased.y)),
															17)) {
														// chance stays -1 unless the target is kind 5 in
														// state 128, 129, 130, 139 or 152; coming from
														// behind raises it except in state 129
														int chance = -1;
														boolean fromBehind = GameCanvas.isFromBehind(direction,
																chased.direction);
														if (chased.kind == 5) {
															if (chased.state == 128) {
																chance = fromBehind ? 20 : 15;
															} else if (chased.state == 129) {
																chance = 15;
															} else if (chased.state == 130 || chased.state == 152
																	|| chased.state == 139) {
																chance = fromBehind ? 40 : 30;
															}
														}
														if (GameUtils.randomInt(0, 100) < chance) {
															pounce = true;
														} else {
															pounce = false;
														}
													} else {
														pounce = false;
													}
												} else {
													pounce = false;
												}
											} else {
												pounce = false;
											}
											if (pounce) {
												if (approachPoint == null) {
													approachPoint = new int[]{x, y};
												}
												approachPoint[0] = target2.x;
												approachPoint[1] = target2.y;
												direction = (byte) GameCanvas.directionBetween(approachPoint[0],
														approachPoint[1], x, y);
												if (offsetVector == null) {
													offsetVector = new int[]{x, y};
												}
												// the approach is cut into sixths; an offset of
												// 18000 on one axis gives a step of 3000
												offsetVector[0] = (x - approachPoint[0]) / 6;
												offsetVector[1] = (y - approachPoint[1]) / 6;
												// kind 5 targets outside restricted mode get the
												// grab mode with 70% below a tenth of actionSeq[33],
												// otherwise 60% below half, otherwise 40%; each
												// later roll is made only if the earlier ones fail
												if (chased.kind == 5 && !GameCanvas.restrictedMode && (chased.hp
														< chased.actionSeq[33] / 10 && GameUtils.randomInt(0, 100) < 70
														|| chased.hp < chased.actionSeq[33] >> 1
														&& GameUtils.randomInt(0, 100) < 60
														|| GameUtils.randomInt(0, 100) < 40)) {
													attackMode2 = 2;
												} else {
													attackMode2 = 1;
												}
											}
										}
										if (attackMode2 != -1) {
											if (lungeStep == null) {
												lungeStep = new int[]{x, y};
											}
											// each component is an eighteenth of the offset to the
											// target, raised to at least minLungeStep in size with
											// its sign kept; a zero component becomes
											// +minLungeStep
											lungeStep[0] = (x - chased.x) / 18;
											lungeStep[1] = (y - chased.y) / 18;
											lungeStep[0] = (lungeStep[0] < 0 ? -1 : 1)
													* Math.max(Math.abs(lungeStep[0]), minLungeStep);
											lungeStep[1] = (lungeStep[1] < 0 ? -1 : 1)
													* Math.max(Math.abs(lungeStep[1]), minLungeStep);
											lunge = true;
										} else {
											lunge = false;
										}
									}
								} else {
									lunge = false;
								}
								if (lunge) {
									setMode2(2);
									break;
								}
							}
							if (GameCanvas.distance(x - chased.x, y - chased.y) <= 6144) {
								if (kind == 18) {
									moveByStep(15, -1);
									break;
								}
								if (kind == 22) {
									moveByStep(0, -1);
								}
								break;
							}
							if (actionSeq[19] == 0) {
								dodgeLeft();
							} else if (actionSeq[19] == 1) {
								dodgeRight();
							}
							if (kind == 18) {
								moveByStep(5, -1);
								break;
							}
							if (kind == 22) {
								moveByStep(5, -1);
							}
							break;
						}
						setMode2(11);
						break;
					}
					case 5: {
						if (isArrived()) {
							resetCounters();
							alertLevel = 100;
							if (cachedTarget != null) {
								direction = (byte) GameCanvas.directionOf(new int[]{cachedTarget.x, cachedTarget.y},
										new int[]{x, y});
							} else if (isReady(target2)) {
								direction = (byte) GameCanvas.directionOf(new int[]{target2.x, target2.y},
										new int[]{x, y});
							}
							setMode2(11);
							break;
						}
						if (isPlaying(78, 5) && isReady(target2)) {
							Entity chased = target2;
							if (GameCanvas.distance(x - chased.x, y - chased.y) > 6144) {
								if (actionSeq[19] == 0) {
									dodgeLeft();
									break;
								}
								if (actionSeq[19] == 1) {
									dodgeRight();
								}
							}
						}
						break;
					}
					case 6: {
						if (isArrived()) {
							setMode2(19);
						}
						break;
					}
					case 7: {
						if (isArrived() && actionSeq[7] == 0 && GameCanvas.playerActor.state != 138) {
							actionSeq[7] = 1;
						}
						break;
					}
					case 11: {
						if (GameCanvas.hasRoom(lastPing, 30) && hasFacing(1)) {
							setMode2(1);
							break;
						}
						// the unit turns to a random direction only on exact multiples of 30 since
						// idleStartTime
						if (GameCanvas.elapsedSince(idleStartTime) % 30 == 0) {
							direction = GameCanvas.randomBetween(0, 7);
							if (kind == 18) {
								moveByStep(0, -1);
								break;
							}
							if (kind == 22) {
								moveByStep(0, -1);
							}
							break;
						}
						if (GameCanvas.hasRoom(lastPing, 90)) {
							setAlert(1);
						}
						break;
					}
					case 12:
					case 13: {
						// advance along the route by this frame's step length
						int[] next = GameCanvas.createVector();
						int[] path = bounds;
						int[] progress = buffer;
						// the step scales with frameDelta over 1024; with margin 1 and frameDelta
						// 1024 it is 768 * 1 * 1024 >> 10 = 768 per update
						int stepLength = 768 * Spacing.margin * GameUtils.frameDelta >> 10;
						int result;
						// bounds holds the route cells and buffer the progress record: [0] node,
						// [1] distance covered on the segment, [2] bumped once per call, [3..4]
						// start point, [5..6] destination. result is -1 with no route or past the
						// last node, 1 when finished, 0 while moving
						if (path == null) {
							result = -1;
						} else {
							int nodeCount = path.length / 2;
							int node = progress[0];
							int travelled = progress[1];
							if (node >= nodeCount) {
								result = -1;
							} else {
								int[] from = GameCanvas.createVector();
								int[] to = GameCanvas.createVector();
								int[] segment = GameCanvas.createVector();
								int[] partial = GameCanvas.createVector();
								progress[2]++;
								// node -1 means the segment starts at the stored start point
								// rather than at a cell centre
								if (node == -1) {
									from[0] = progress[3];
									from[1] = progress[4];
								} else {
									// cells map to their centres: cell 4 gives 4 * 3072 + 1536 =
									// 13824
									from[0] = pathCellX(path, node) * 3072 + 1536;
									from[1] = pathCellY(path, node) * 3072 + 1536;
								}
								// the last segment ends at the stored destination, not at a cell
								// centre
								if (node == nodeCount - 1) {
									to[0] = progress[5];
									to[1] = progress[6];
								} else {
									to[0] = pathCellX(path, node + 1) * 3072 + 1536;
									to[1] = pathCellY(path, node + 1) * 3072 + 1536;
								}
								GameCanvas.subtractInto(to, from, segment);
								int segmentLength = GameCanvas.lengthOf(segment);
								// once this update's step would run past the segment end, the unit
								// goes straight to the stored destination and the route counts as
								// finished
								if (stepLength + travelled > segmentLength) {
									next[0] = progress[5];
									next[1] = progress[6];
									result = 1;
								} else {
									// the position is the fraction (step + travelled) / length
									// along the segment; segment (3072, 0) with 768 + 768 covered
									// gives (1536, 0), the midpoint
									partial[0] = segment[0] * (stepLength + travelled) / segmentLength;
									partial[1] = segment[1] * (stepLength + travelled) / segmentLength;
									// travelled is stored as the length of the partial vector, so
									// the next update adds its step on top of it
									progress[1] = GameCanvas.lengthOf(partial);
									progress[0] = node;
									GameCanvas.addInto(from, partial, next);
									result = 0;
								}
							}
						}
						// result 1 ends the route; -1 ends it too when there are no bounds, unless
						// lastDirection2 is nonzero
						if (result != 1 && (bounds != null || lastDirection2 != 0)) {
							direction = (byte) GameCanvas.directionOfVector(GameCanvas.differenceVector(
									new int[]{next[0], next[1]}, new int[]{x, y}));
							if (kind == 18) {
								moveByStep(5, -1);
							} else if (kind == 22) {
								moveByStep(5, -1);
							}
							stepTo(next[0], next[1]);
							break;
						}
						// a finished state 12 route falls back to state 11, a state 13 route to
						// state 1
						if (state == 12) {
							setMode2(11);
						} else {
							setMode2(1);
						}
						resetCounters();
						break;
					}
					case 16: {
						if (!canStand()) {
							setMode2(11);
							break;
						}
						if (actionSeq[19] == 0) {
							dodgeLeft();
						} else if (actionSeq[19] == 1) {
							dodgeRight();
						}
						if (kind == 18) {
							moveByStep(5, -1);
							break;
						}
						if (kind == 22) {
							moveByStep(5, -1);
						}
						break;
					}
					case 17: {
						// actionTimer2 adds frameDelta each update, so the 5000 wait is in
						// frameDelta units, not a fixed number of updates
						actionTimer2 += GameUtils.frameDelta;
						if (actionTimer2 > 5000) {
							setMode2(18);
							actionTimer2 = 0;
						}
						break;
					}
					case 18: {
						if (isArrived()) {
							setMode2(1);
						}
						break;
					}
					case 19: {
						if (attacking) {
							Entity watched;
							if ((watched = GameCanvas.controlledUnit) == null) {
								watched = GameCanvas.playerActor;
							}
							// controlledUnit is watched when set, otherwise the player; it must be
							// within 12288, no lower in depth than this unit, and in view
							if (watched == null ? false
									: isWithinRange(watched.x, watched.y, 12288) && depth <= watched.depth
									? GameCanvas.canSee((x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)),
									(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)),
									(watched.x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(watched.x)),
									(watched.y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(watched.y)), 17) : false) {
								setMode2(18);
								actionTimer2 = 0;
								attacking = false;
							}
						}
						setAlert(2);
						break;
					}
					case 20: {
						if (isArrived()) {
							setMode2(11);
						}
						break;
					}
					case 21: {
						if (isArrived()) {
							setMode2(17);
						}
						break;
					}
					case 23: {
						if (!canFlee()) {
							despawn();
							break;
						}
						direction = 6;
						actionSeq[18] = 0;
						actionSeq[17] = -1;
						moveByStep(5, -1);
						// actionSeq[17] and [18] were just set to -1 and 0, so the heading here is
						// always directionIndex(-1, 0)
						int heading = GameUtils.directionIndex(actionSeq[17], actionSeq[18]);
						stepTo(x + GameCanvas.polarX(sidestepDistance, heading),
								y + GameCanvas.polarY(sidestepDistance, heading));
						break;
					}
					default:
						break;
					}
					if (testFlag(131072)) {
						applyFriction();
					}
				}
			}
			// the cell marked before the state update is cleared unless the unit ends in state 7
			// or 17. the index is row * Sprite.dimension(2) + column, each taken as the signed
			// sqrtFine of the current coordinate divided by 12
			if (state != 7 && state != 17) {
				GameCanvas.setCell(GameCanvas.occupancyGrid,
						(y < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(y)) / 12 * Sprite.dimension(2)
						+ (x < 0 ? -1 : 1) * GameUtils.sqrtFine(Math.abs(x)) / 12, 0);
			}
			return;
		}
		default:
			break;
		}
	}
}
