final class Unit extends Entity {
private static boolean globalFlag;
public static Sprite sharedSprite;
/** State before the last call to setMode2(). */
private int lastDirection;
int maxHp;
private boolean active = true;
private int parentID;
private static boolean sharedState;
private int pendingOrder = -1;
private static int[][] routeTable;
private static int[] keyCodes;
static boolean initialized;
private boolean hasTarget = false;
public int[] params;
Unit target;
private static boolean staticMode;
private static Sprite overlaySprite;
static int currentTurn;
/** Point used instead of the attack target while in state 16. */
static int offsetX, offsetY;
private static int[] boxBuffer;
private int[] alertRoute = null;
private int[] altRoute = null;
private int[] fallbackPath = null;
private boolean announce;
private Unit childBlock, leader;
private Sprite anim4;
public int mode2;
/** Ids of the route nodes; a negative value ends the route. */
private short[] routeNodes = new short[4];
/** Walk direction codes for the four walk frames (0-3). */
private byte[] walkDirs = new byte[4];
/** Walk animation frame indices for the four walk frames. */
private byte[] frameCode = new byte[4];
/** Current index into routeNodes. */
private int routeIndex = 0;
private boolean routeForward = false;
private int bitPos = 0;
private boolean frameForward = false;
private int actionTimer = 0;
private int actionChance = 0;
private Unit linkedUnit = null;
public Unit attackTarget = null;
private int[] buffer = null;
private int[] articAVar = null;
public int[] waypoints = null;
private static boolean articEnabled;
private int artickTmr;
private boolean recovering = false;
private int attackMode = -1;
static byte[] sndProgState;
private static boolean extraFlag, spareFlag;

/** Picks a free tile beside the given entity and stores its position in fallbackPath. */
private void updateFallbackPath(Unit entityA, boolean entityB) {
	if (this.fallbackPath == null)
		this.fallbackPath = new int[2];
	if (entityA.type == 9) {
		// Each coordinate is converted by magnitude with its sign put back, then divided by the
		// 12-pixel tile size to give a tile index, so pixel 30 gives tile 2 and pixel -30 gives
		// tile -2.
		int[] tile = new int[] {((entityA.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(entityA.posX))/12, ((entityA.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(entityA.posY))/12};
		// If the tile cannot be passed, fallbackPath keeps its previous value.
		if (canPass(tile[0], tile[1]))
			this.fallbackPath = tile;
		return;
	}
	Entity player = GameCanvas.playerActor;
	int[] path = this.fallbackPath;
	int[] box = entityA.bounds;
	int centerX = (box[0]+box[2]) >> 1;
	int centerY = (box[1]+box[3]) >> 1;
	int stepX = 0;
	int stepY = 0;
	int tileX = ((centerX<0)?-1:1)*GameUtils.toPixels(Math.abs(centerX))/12;
	int tileY = ((centerY<0)?-1:1)*GameUtils.toPixels(Math.abs(centerY))/12;
	int freeStep = 0;
	// set when the player and this unit are on opposite sides of the entity
	int between = 0;
	// attrs[3] picks the axis: 0 searches along x, 1 along y, and any other value leaves both
	// steps at 0, so the result is the entity's own center tile.
	switch (entityA.attrs[3]) {
		case 0:
			// A negative product means the player and this unit are on opposite sides of the
			// center; a zero offset counts as the same side.
			between = (player.posX-centerX)*(this.posX-centerX)<0?1:0;
			if (between == 0)
				stepX = centerX-this.posX==0?0:(centerX-this.posX<0?-1:1);
			else if (!entityB)
				stepX = this.posX-centerX==0?0:(this.posX-centerX<0?-1:1);
			break;
		case 1:
			between = (player.posY-centerY)*(this.posY-centerY)<0?1:0;
			if (between == 0)
				stepY = centerY-this.posY==0?0:(centerY-this.posY<0?-1:1);
			else if (!entityB)
				stepY = this.posY-centerY==0?0:(this.posY-centerY<0?-1:1);
			break;
	}
	if (!(entityB && between != 0) && path != null) {
		// Tries at most three tiles; if none is passable, freeStep stays 0 and the point falls on
		// the center tile.
		for (int step=1; step<4; ++step) {
			tileX += stepX;
			tileY += stepY;
			if (isPassableTile(GameCanvas.getTile(tileX, tileY))) {
				freeStep = step;
				break;
			}
		}
		int shiftX = stepX*freeStep*12;
		int shiftY = stepY*freeStep*12;
		// Integer division by 12, times 12, plus 6 snaps to the middle of a tile: pixel 40 gives
		// 36 + 6 = 42.
		int snapped = (((centerX<0)?-1:1)*GameUtils.toPixels(Math.abs(centerX))+shiftX)/12*12+6;
		// Converts the snapped pixel value back to position units, keeping the sign.
		path[0] = (((snapped<0)?-1:1)*GameUtils.toFixed(Math.abs(snapped)));
		snapped = (((centerY<0)?-1:1)*GameUtils.toPixels(Math.abs(centerY))+shiftY)/12*12+6;
		path[1] = (((snapped<0)?-1:1)*GameUtils.toFixed(Math.abs(snapped)));
	}
}

/** Moves this unit to the entity with the given id, if it exists. */
private void followTarget(int localmax) {
	if (localmax > 0) {
		Unit followed = (Unit)Entity.byId(localmax);
		if (followed != null)
			moveTo(followed.posX, followed.posY);
	}
}

/** Loads the walk frames from childBlock; a non-positive id resets them to the current direction. */
private void loadStep(int localmax) {
	// A non-positive id leaves one frame holding the current direction with frame 0; the -1
	// entries mark the end of the frames for advanceWalk.
	if (localmax <= 0) {
		for (int localmax2 = 0; localmax2 < this.walkDirs.length; ++localmax2) {
			this.walkDirs[localmax2] = -1;
			this.frameCode[localmax2] = -1;
		}
		this.walkDirs[0] = (byte)(0+super.direction);
		this.frameCode[0] = (byte)0;
		return;
	}
	if (localmax > 0)
		this.linkedUnit = (Unit)Entity.byId(localmax);
	if (this.linkedUnit == null)
		return;
	this.walkDirs[0] = (byte)this.childBlock.attrs[5];
	this.frameCode[0] = (byte)this.childBlock.attrs[6];
	this.walkDirs[1] = (byte)this.childBlock.attrs[7];
	this.frameCode[1] = (byte)this.childBlock.attrs[8];
	this.walkDirs[2] = (byte)this.childBlock.attrs[9];
	this.frameCode[2] = (byte)this.childBlock.attrs[10];
	this.walkDirs[3] = (byte)this.childBlock.attrs[11];
	this.frameCode[3] = (byte)this.childBlock.attrs[12];
	// Restarts timing and walks the new frames from index 0, forward.
	this.actionTimer = GameCanvas.frameCount;
	this.bitPos = 0;
	this.frameForward = true;
}

/** Advances the walk frame, or moves on to the next route node when the frames run out. */
private void advanceWalk() {
	char pAdvance = 0;
	// Nothing advances while actionChance is zero or negative.
	if (GameCanvas.hasRoom(this.actionTimer, this.actionChance) && this.actionChance > 0) {
		// A second route node means the route has more than one stop, so once the frames run out
		// the unit moves to the next node.
		if (this.routeNodes[1] >= 0) {
			if (this.bitPos < 3 && this.walkDirs[this.bitPos+1] >= 0) {
				++this.bitPos;
				pAdvance = 1;
			} else {
				if (this.routeForward) {
					// The bounds test comes first, so routeNodes is never read past index 3. The
					// direction flips at either end, so the route is walked back and forth.
					if (this.routeIndex >= 3 || this.routeNodes[this.routeIndex+1] < 0) {
						this.routeForward = !this.routeForward;
					}
				} else {
					if (this.routeIndex <= 0 || this.routeNodes[this.routeIndex-1] < 0) {
						this.routeForward = !this.routeForward;
					}
				}
				int pAdvance3 = this.routeForward?1:(-1);
				this.routeIndex += pAdvance3;
				this.loadStep(this.routeNodes[this.routeIndex]);
				pAdvance = 2;
			}
		} else {
			// With a single frame, the unit stays on frame 0.
			if (this.walkDirs[1] < 0 && this.walkDirs[0] > 0)
				this.bitPos = 0;
			else {
				if (this.frameForward) {
					if (this.bitPos >= 3 || this.walkDirs[this.bitPos+1] < 0)
						this.frameForward = !this.frameForward;
				} else {
					if (this.bitPos <= 0 || this.walkDirs[this.bitPos-1] < 0)
						this.frameForward = !this.frameForward;
				}
				int pAdvance3 = this.frameForward?1:(-1);
				this.bitPos += pAdvance3;
			}
			pAdvance = 1;
		}
	}
	// 1 shows the new frame; 2 turns to face the new route node and enters state 3.
	if (pAdvance == 1)
		applyFrameCode(this.bitPos);
	else if (pAdvance == 2) {
		super.direction = (byte)GameCanvas.directionOf(positionOf(this.routeNodes[this.routeIndex]), new int[] {super.posX,super.posY});
		setState3(3);
	}
}

/** Returns the position of the entity with the given id, or this unit's own position if there is none. */
private int[] positionOf(int victim) {
	int[] vec2 = GameCanvas.createVector();
	Entity entA = null;
	// Ids of zero or less are never looked up.
	if (victim > 0)
		entA = (Unit)Entity.byId(victim);
	if (entA != null) {
		vec2[0] = entA.posX;
		vec2[1] = entA.posY;
	} else {
		vec2[0] = super.posX;
		vec2[1] = super.posY;
	}
	return vec2;
}

/** Shows the alert marker with the given animation; a negative value hides it. */
private void setAlert(int localmax) {
	if (localmax < 0) {
		if (this.leader != null) {
			setEnabled(this.leader, false);
			this.leader = null;
			this.anim4 = null;
		}
		return;
	}
	if (this.anim4 == null) {
		// The marker entity is created once, hidden, and reused on later calls.
		this.leader = (Unit)Entity.spawn(new int[] {-9, 0, 0, 0, 0});
		this.leader.visible=false;
		this.anim4 = new Sprite(GameCanvas.sprites[4], this.posX, this.posY);
	}
	// If the marker is already enabled, its animation is not restarted.
	if (isEnabled(this.leader))
		return;
	setEnabled(this.leader, true);
	this.anim4.play(localmax, localmax==2?-1:1,true);
}

/** Checks whether the alert marker is visible and shows the given animation. */
private boolean hasFacing(int localmax) {
	// False whenever the marker was never created or is hidden.
	if (this.leader == null || this.anim4 == null || !this.leader.visible)
		return false;
	if (this.anim4.getAnimation() == localmax && this.anim4.isFinished())
		return true;
	return false;
}

/** Returns true if this unit's type equals the given one; types 6, 18 and 22
 *  also match 18 and 22. */
private boolean isState(int mode) {
	boolean res1 = this.type == mode;
	if (!res1) {
		switch (this.type) {
			case 6:
			case 18:
			case 22:
				return mode == 18 || mode == 22;
		}
	}
	return res1;
}

/** Checks that the attack target is in range, not above this unit and reachable in a straight line. */
private boolean canCapture(int op) {
	if (!isReady(this.attackTarget))
		return false;
	Unit prey = this.attackTarget;
	int maxRange = 6758;
	if (prey == null)
		return false;
	// Fails when this unit is higher than the target.
	if (!this.isWithinRange(prey.posX, prey.posY, maxRange) || ((Entity)this).posZ > prey.posZ)
		return false;
	return GameCanvas.isPathClear(((((Entity)this).posX<0)?-1:1)*GameUtils.toPixels(Math.abs(((Entity)this).posX)), ((((Entity)this).posY<0)?-1:1)*GameUtils.toPixels(Math.abs(((Entity)this).posY)), ((prey.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(prey.posX)), ((prey.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(prey.posY)), 17);
}

/** Returns true if the current state is one of the moving states. */
private boolean isMoveMode() {
	if (this.state != 10 && this.state != 4 && this.state != 11
		&& this.state != 1 && this.state != 6 && this.state != 19
		&& !isSpecialMode())
		return false;
	return true;
}

/** Returns true for states 12, 13 and 15. */
private boolean isSpecialMode() {
	if (this.state == 12 || this.state == 13 || this.state == 15)
		return true;
	return false;
}

/** Switches this unit to the given state and starts the matching animation. */
private void setMode2(int mode) {
	int localmax = mode;
	// Holds the state this call leaves, so case 18 can tell whether it follows state 17.
	this.lastDirection = super.state;
	switch (localmax) {
	case 1:
		if (super.type == 18) {
			moveBy(0, -1, false);
		} else if (super.type == 22) {
			moveBy(0, -1, false);
		}
		break;
	case 2:
		if (this.attackMode == 0) {
			this.mode2 = 0;
			if (super.type == 18) {
				moveBy(35, 1, false);
			} else if (super.type == 22) {
				moveBy(20, 1, false);
				setAlert(0);
			}
		} else if (this.attackMode == 1 || this.attackMode == 2) {
			this.mode2 = 1;
			moveBy(40, 1, false);
		}
		GameUtils.randomRange(0,100);
		this.pendingOrder = -1;
		break;
	case 3:
		if (super.type == 18) {
			moveBy(10, -1, false);
		} else if (super.type == 22) {
			moveBy(36, -1, false);
		}
		break;
	case 4:
		this.attrs[19] = 0;
		if (super.type == 22)
			setAlert(0);
		break;
	case 5:
		// super.state is still the previous state here, because the new one is assigned after the
		// switch.
		if (this.parentID == 1 && super.state == 4 && isReady(this.attackTarget)) {
			moveBy(78, 1, false);
			break;
		}
		moveBy(60, 1, false);
		break;
	case 6:
		if (super.type == 18) {
			moveBy(20, 1, false);
		} else if (super.type == 22) {
			moveBy(46, 1, false);
		}
		break;
	case 7: {
		GameCanvas.clearCount++;
		int animation;
		if (super.type == 22)
			animation = this.parentID == 10 ? 68 : 10;
		else
			animation = this.parentID == 10 ? 84 : 65;
		moveBy(animation, 1, false);
		GameCanvas.notifyEvent(33);
		setEnabled(this.leader, false);
		super.posZ = 9;
		break;
	}
	case 11:
		if (super.type == 18) {
			moveBy(15, -1, false);
		} else if (super.type == 22) {
			moveBy(0, -1, false);
		}
		break;
	case 12:
	case 13:
		// With no path, this returns before state is assigned, so the state and the marker are
		// unchanged, but lastDirection has already been overwritten.
		if (!this.tryPathTo(this.waypoints)) {
			return;
		}
		break;
	case 16:
		if (super.type == 18) {
			moveBy(5, -1, false);
		} else if (super.type == 22) {
			moveBy(5, -1, false);
		}
		break;
	case 17:
		// States 17 and 19 both restore health to maxHp.
		super.health = this.maxHp;
		this.artickTmr = 0;
		this.attrs[7] = 0;
		if (super.type == 18) {
			moveBy(25, -1, false);
		} else if (super.type == 22)
			setPosition(30, -1);
		break;
	case 18:
		if (this.lastDirection == 17) {
			if (super.type == 18) {
				moveBy(30, 1, false);
			} else if (super.type == 22) {
				moveBy(31,1, false);
			}
		} else if (super.type == 18) {
			moveBy(30, 1, false);
		} else if (super.type == 22) {
			moveBy(52, 1, false);
		}
		break;
	case 19:
		super.health = this.maxHp;
		this.recovering = true;
		if (super.type == 18) {
			moveBy(25, -1, false);
		} else if (super.type == 22) {
			moveBy(51, -1, false);
		}
		break;
	case 20:
		if (super.type == 18) {
			int basem = 0;
			moveBy(basem, 1, false);
		} else if (super.type == 22) {
			int basem = 0;
			moveBy(basem, 1, false);
		}
		break;
	case 21:
		if (super.type == 18) {
			int basem = 20;
			moveBy(basem, 1, false);
		} else if (super.type == 22) {
			int basem = 25;
			moveBy(basem, 1, false);
		}
	}
	super.state = mode;
	// Moving to any state but 6 hides the marker if it is showing animation 2.
	if (mode != 6 && isEnabled(this.leader)
			&& this.anim4 != null)
		if (this.anim4.getAnimation() == 2)
			setEnabled(this.leader, false);
}

/** Steers toward the attack target, or toward offsetX/offsetY while in state 16. */
private void retarget() {
	if (super.state == 16) {
		planPath(offsetX, offsetY, 1);
	} else {
		// Outside state 16, attackTarget must be non-null.
		planPath(this.attackTarget.posX, this.attackTarget.posY, 0);
	}
	// attrs[19] is set only when the direct step fails and the automatic move succeeds.
	if (!this.tryMove())
		if (this.tryAutoMove())
			this.attrs[19] = 1;
}

/** Like retarget(), but falls back to the previous heading when the new one is blocked. */
private void refreshTarget() {
	// The previous heading is kept so it can be restored if the new heading is blocked.
	int oldHeadingX = this.attrs[17];
	int oldHeadingY = this.attrs[18];
	if (super.state == 16) {
		planPath(offsetX, offsetY, 1);
	} else {
		planPath(this.attackTarget.posX, this.attackTarget.posY, 0);
	}
	if (this.tryMove())
		this.attrs[19] = 0;
	else {
		this.attrs[17] = oldHeadingX;
		this.attrs[18] = oldHeadingY;
		if (!this.tryMove())
			this.tryAutoMove();
	}
}

/** Stores the heading between the given point and this unit in attrs[17] and attrs[18]. */
private void planPath(int x, int y, int op) {
	int[] vec;
	vec = null;
	// op must be 0 or 1; op 1 passes the point first, op 0 passes this unit first.
	if (op == 1) {
		vec = GameCanvas.deltaVector(x, y, this.posX, this.posY, false);
	} else if (op == 0) {
		vec = GameCanvas.deltaVector(this.posX, this.posY, x, y, false);
	}
	this.attrs[17] = vec[0];
	this.attrs[18] = vec[1];
}

/** Moves one step along the stored heading; if stuck, snaps to a reachable nearby tile. */
private boolean tryMove() {
	boolean res = false;
	int curX = this.posX;
	int curY = this.posY;
	int heading = GameUtils.angleOf(this.attrs[17],this.attrs[18]);
	int speed = this.attrs[16];
	// Doubling comes before the state 5 cut, which truncates: 10 gives 7, or 14 when fast.
	if (isFast())
		speed <<= 1;
	if (super.state == 5)
		speed = speed*7/10;
	int sX = GameCanvas.scaleY(speed, heading);
	int sY = GameCanvas.scaleX(speed, heading);
	int nX = curX+sX;
	int nY = curY+sY;
	// Moves only if the tile holding the next position is reachable.
	if (canReach(((nX<0)?-1:1)*GameUtils.toPixels(Math.abs(nX))/12, ((nY<0)?-1:1)*GameUtils.toPixels(Math.abs(nY))/12)) {
		moveTo(nX, nY);
		res = true;
	} else if (!canReach(((this.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posX))/12, ((this.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posY))/12)) {
		// Middle of the current tile in pixels; dividing by 12 gives the tile index back.
		int testX = ((this.posX<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posX))/12*12+6;
		int testY = ((this.posY<0)?-1:1)*GameUtils.toPixels(Math.abs(this.posY))/12*12+6;
		if (canReach(testX/12, testY/12)) {
			moveTo(((testX<0)?-1:1)*GameUtils.toFixed(Math.abs(testX)), ((testY<0)?-1:1)*GameUtils.toFixed(Math.abs(testY)));
			res = true;
		} else {
			// The loops stop before endX and endY, so only offsets -12 and 0 are tried: testX 42
			// scans 30 and 42.
			int startX = testX-12;
			int endX = testX+12;
			int startY = testY-12;
			int endY = testY+12;
			for (int loopX = startX; loopX < endX; loopX += 12) {
				for (int loopY = startY; loopY < endY; loopY += 12) {
					if (canReach(loopX/12, loopY/12)) {
						moveTo(((loopX<0)?-1:1)*GameUtils.toFixed(Math.abs(loopX)), ((loopY<0)?-1:1)*GameUtils.toFixed(Math.abs(loopY)));
						res = true;
						break;
					}
				}
			}
		}
	}
	return res;
}

}
