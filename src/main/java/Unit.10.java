final class Unit extends Entity
{

	/**
	 * 人物精灵图
	 */
	public static Sprite spriteSheet;
	
	public static boolean alarmOn = false;
	
	/**
	 * X方向速度
	 */
	private int velX;
	/**
	 * Y方向速度
	 */
	private int velY;
	/**
	 * 移动速度
	 */
	int speed;
	private boolean active = true;
	boolean actionPending;
	private static boolean active2;
	/**
	 * 八方向
	 */
	public static final int[][] DIRECTION_OFFSETS = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256},
			{-181, 181}, {-256, 0}, {-181, -181}};
	private static byte[] moveCosts2;
	private static int rangeExtra;

	private static int[] keyCodes;

	public static boolean hidden;

	static Unit activeUnit;
	
	static boolean initialized;
	
	public static boolean flyMode;

	static boolean[] groupFlags;
	
	private boolean hasTarget = false;
	
	public int[] goalCosts;
	
	private static int[] attackOffsets;
	
	private static Sprite handSprite;
	
	private static byte[] byteBuf;
	private static short[] frameIndices;
	private static int[] scoreTable;
	private static int[] boxBuffer;

	private int[] alertRoute = null;

	private Sprite animation;
	
	private int actionTimer = 0;

	private static boolean gameOver;

	private boolean blocked2 = false;

	private Unit escapeUnit = null;

	private int[] buffer = null;

	private int[] bounds = null;

	private int lastDirection2 = -1;

	public int[] waypoints = null;

	private static boolean alertFlag;

	static int frameCounter;
		
	private static int targetPriority;

	private static int priorityCounter;

	private static Unit closestAlly;

	private static int[] homePos;

	private static int alertTimer;

	private static boolean flagE;

	private void moveWithCollision(boolean moveWithCollision){
		if (hidden)
		{
			if (super.actionState == 253)
				return;
		}
		else if (super.actionState==145||super.actionState==147||super.actionState==138||super.actionState==131)
			return;

		if (velX == 0 && velY == 0)
		{
			active2 = false;
			return;
		}

		int[] bBox = boundingBox;

		if (moveWithCollision && GameCanvas.debugMode2 == false)
		{
			int oldvX = velX;
			int oldvY = velY;

			if (isSpecialState() && hidden)
			{
				int maxXOffset = 0;
				int maxYOffset = 0;
				for (int i = 0; i < 2; i++)
				{
					velX = oldvX;
					tempRect[0] = bBox[0] + velX;
					tempRect[1] = bBox[1] + velY;
					tempRect[2] = bBox[2] + velX;
					tempRect[3] = bBox[3] + velY;
					while (collidesWithTiles(bBox, tempRect))
					{
						if (i == 0)
							maxXOffset++;
						else if (i == 1)
							maxYOffset++;
						// Each probe nudges velX by a quarter tile (12 px >> 2, in fixed point).
						// Pass 0 steps left and pass 1 steps right until the box clears the tiles,
						// so maxXOffset counts left steps and maxYOffset counts right steps.
						velX = oldvX
								+ (GameUtils.toFixed(12) >> 2) * ((i == 0) ? -maxXOffset : maxYOffset);

						tempRect[0] = bBox[0] + velX;
						tempRect[1] = bBox[1] + velY;
						tempRect[2] = bBox[2] + velX;
						tempRect[3] = bBox[3] + velY;

						if (((tempRect[0] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(tempRect[0])) >= 0 || i != 0)
								&& ((tempRect[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(tempRect[2])) < Sprite.getLayerWidth(2) * 12 || i != 1))
							continue;
						// 到达地图边缘，此方向不可用
						if (i == 0)
							maxXOffset = 268435455;
						else if (i == 1)
							maxYOffset = 268435455;
						break;
					}
				}

				// 268435455 marks a side that hit the map edge. The smaller count wins and a tie
				// goes right. For example, 2 steps left against 3 right gives velX = oldvX - 2
				// quarter tiles. If both sides hit the edge, the unit stops.
				if (maxXOffset != maxYOffset || maxXOffset != 268435455)
				{
					if (maxXOffset < maxYOffset)
						velX = oldvX - maxXOffset * (GameUtils.toFixed(12) >> 2);
					else
						velX = oldvX + maxYOffset * (GameUtils.toFixed(12) >> 2);
				}
				else
				{
					velX = 0;
					velY = 0;
				}
			}
			else
			{
				if (isSpecialState())
				{
					// switchTable[29] comes from setSlideState. On slope 1, moving right also
					// climbs (velY = -181 * speed / 256, so -181 when speed is 256) and moving
					// left descends. Slope 2 is the mirror of this.
					if (switchTable[29] == 1)
					{
						if (velX > 0)
							velY = DIRECTION_OFFSETS[1][1] * speed / 256;
						else if (velX < 0)
							velY = DIRECTION_OFFSETS[5][1] * speed / 256;
					}
					else if (switchTable[29] == 2)
					{
						if (velX > 0)
							velY = DIRECTION_OFFSETS[7][1] * speed / 256;
						else if (velX < 0)
							velY = DIRECTION_OFFSETS[3][1] * speed / 256;
					}
				}

				boolean collided = true;
				int i = 0;
				while (collided && i < 3)
				{
					if (i == 1)
					{
						velX = 0;
						velY = oldvY;
					}
					else if (i == 2)
					{
						velX = oldvX;
						velY = 0;
					}

					if (velX == 0 && velY == 0)
					{
						i++;
						continue;
					}

					tempRect[0] = bBox[0] + velX;
					tempRect[1] = bBox[1] + velY;
					tempRect[2] = bBox[2] + velX;
					tempRect[3] = bBox[3] + velY;

					collided = collidesWithTiles(bBox, tempRect);
					i++;
				}
				if (i >= 2 && collided)
				{
					velX = 0;
					velY = 0;
				}
				active2 = collided;
			}

			if (canFly())
			{
				if (isSpecialState() && super.actionState != 253 && hidden == false)
				{
					if (active2)
						if (!GameCanvas.isTileOfType((super.posX < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posX)) / 12,
								(super.posY < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(super.posY)) / 12, 64))
						{
							// When blocked and not on a type-64 tile, a flier tries a sidestep.
							// Only a single-axis result is kept, and a diagonal one is discarded.
							velY = chooseDirection(bBox, false, oldvX)
									* rangeExtra;
							velX = chooseDirection(bBox, true, oldvY)
									* rangeExtra;
							if (velX == 0 || velY == 0)
							{
							}
							else
							{
								velX = 0;
								velY = 0;
							}
						}
						else
						{
							velX = 0;
							velY = 0;
						}
				}
				if (GameCanvas.debugMode2 == false)
					seekNearestTarget(true);
			}
			else
			{
				if (super.type == 23 && this == GameCanvas.cameraActor)
				{
					;
				}
				else
					seekNearestTarget(true);
			}
			// Type 5 may not leave the 176x208 px camera view. Each velocity component that would
			// cross it is zeroed separately.
			if (super.type == 5)
			{
				if (posX + velX <= ((Entity) GameCanvas.camera).posX || posX + velX >= ((Entity) GameCanvas.camera).posX + GameUtils.toFixed(176))
				{
					velX = 0;
				}
				if (posY + velY <= ((Entity) GameCanvas.camera).posY || posY + velY >= ((Entity) GameCanvas.camera).posY + GameUtils.toFixed(208))
				{
					velY = 0;
				}
			}
			setPosX(posX + velX);
			setPosY(posY + velY);
		}
		else
		{
			setPosX(posX + velX);
			setPosY(posY + velY);
		}
	}

	private void setSlideState(int tileType)
	{
		if (tileType == 19)
			switchTable[29] = 1;
		else if (tileType == 21)
			switchTable[29] = 2;
		else
			switchTable[29] = 0;
	}

	private static boolean isPassableTile(int tileType)
	{
		boolean res = true;

		// Only the low 5 bits count, so flag bits such as the 0x40 added in drawTiles do not
		// change passability. Codes 0..15 are passable. A byte of -1 masks to 31 and is not.
		tileType &= 0x1f;

		if (tileType >= 0 && tileType <= 15)
			return res;
		else
			return false;
	}

	private boolean collidesWithTiles(int[] oldRect, int[] newRect)
	{
		// Any edge at or beyond the map border counts as a collision. The left and top tests
		// include 0.
		if (newRect[0] <= 0)
		{
			return true;
		}
		if (newRect[1] <= 0)
		{
			return true;
		}
		if ((newRect[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[2])) >= Sprite.getLayerWidth(2) * 12)
		{
			return true;
		}
		if ((newRect[3] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[3])) >= Sprite.getLayerHeight(2) * 12)
		{
			return true;
		}

		int startX = (oldRect[0] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(oldRect[0])) / 12;
		int startY = (oldRect[1] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(oldRect[1])) / 12;
		int endX = (oldRect[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(oldRect[2])) / 12;
		int endY = (oldRect[3] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(oldRect[3])) / 12;
		int hTile = (newRect[0] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[0])) / 12;
		int vTile = (newRect[1] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[1])) / 12;
		int hTile2 = (newRect[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[2])) / 12;
		int vTile2 = (newRect[3] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(newRect[3])) / 12;

		// 检查新矩形覆盖的格子是否阻挡
		for (int y = vTile; y <= vTile2; y++)
		{
			for (int x = hTile; x <= hTile2; x++)
			{
				byte tile = GameCanvas.getTileCode(x, y);
				boolean tileFree = !GameCanvas.isCellFree(GameCanvas.saveData, x, y);

				// This branch runs when the collision map does not report the cell as free. Tiles
				// 17 and 30 always block, and for type 5 in its goal state they also zero the
				// velocity as a side effect. Tiles 18 and 31 block only units that cannot fly, or
				// fliers that are busy.
				if (tileFree)
				{
					if (tile == 17 || tile == 30)
					{
						boolean move2Goalpost = super.type == 5 ? hidden ? ((Entity) 
								this).actionState == 254 :((Entity) this).actionState == 147 : false;
						
							if (move2Goalpost)
							{
							velY = 0;
							velX = 0;
							}
						return true;
					}
					else if (tile != 18 && tile != 31)
					{
						return true;
					}
					else if (canFly())
					{
						if (isBusyState())
							return true;
					}
					else
						return true;
				}
			}
		}

		byte startTile = -1;
		byte endTile = -1;

		if (canFly() == false || isBusyState())
		{
			// x轴
			if (velX > 0)
			{

				for (int y = 0; y < vTile2 - vTile + 1; y++)
				{
					// 新矩形向x轴正方向移动时grid
					startTile = GameCanvas.getTileCode(endX, startY + y);
					endTile = GameCanvas.getTileCode(hTile2, vTile + y);

					// Crossing from a passable tile into a different passable code, or into 16, 31
					// or 18, counts as a collision. This is checked only on the leading edge of
					// the move.
					if (isPassableTile((int) startTile)
							&& startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if (startTile == 22 && isPassableTile(endTile))
					{
						return true;
					}
				}
				// Slide state is taken from the last row scanned, and only when velX is nonzero.
				// Vertical moves leave it unchanged.
				setSlideState((int) endTile);
			}

			else if (velX < 0)
			{

				for (int y = 0; y < vTile2 - vTile + 1; y++)
				{
					// 新矩形向x轴负方向移动时
					startTile = GameCanvas.getTileCode(startX, startY + y);
					endTile = GameCanvas.getTileCode(hTile, vTile + y);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if (startTile == 22 && isPassableTile(endTile))
					{
						return true;
					}
				}
				setSlideState(endTile);
			}

			// y轴
			if (velY > 0)
			{

				for (int x = 0; x < hTile2 - hTile + 1; x++)
				{
					// 新矩形向y轴正方向移动时
					startTile = GameCanvas.getTileCode(startX + x, endY);
					endTile = GameCanvas.getTileCode(hTile + x, vTile2);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if ((startTile == 21 || startTile == 19)
							&& isPassableTile(endTile))
					{
						return true;
					}
				}
			}

			else if (velY < 0)
			{
				for (int x = 0; x < hTile2 - hTile + 1; x++)
				{
					// 新矩形向y轴负方向移动时
					startTile = GameCanvas.getTileCode(startX + x, startY);
					endTile = GameCanvas.getTileCode(hTile + x, vTile);

					if (isPassableTile(startTile) && startTile != endTile
							&& (isPassableTile(endTile)
									|| endTile == 16
									|| endTile == 31
									|| endTile == 18))
					{
						return true;
					}
					else if ((startTile == 21 || startTile == 19)
							&& isPassableTile(endTile)
							)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Picks the same-team candidate with the smallest non-negative sweep time along the current
	 * velocity, with one cross-team exception for type 31 variant 14. Counters are reset unless
	 * the hit is type 12.
	 */
	private boolean seekNearestTarget(boolean seekNearestTarget)
	{
		Entity nearestTarget = null;
		Entity e;
		int nearestTime = Integer.MAX_VALUE;
		int time;
		for (int i = 0; i < entityCount; i++)
		{
			if (Entity.isValid(entities[entityOrder[i]]) == false)
				continue;
			e = entities[entityOrder[i]];
			if ((!e.enabled) || (e.destroyed)
					|| (super.team != e.team && !((isSpecialState() || super.type == 24)
							&& hidden && e.type == 31 && e.getVariant() == 14)))
				continue;
			if ((e.type == 23
					|| ((e.type == 18 || e.type == 6) && e.actionState != 17 && e.actionState != 7
							&& e.actionState != 19 && e.actionState != 6) || (e.type == 31 || e.type == 33))
					&& e != this && e.isCollidable())
				if (((time = GameCanvas.computeSweepTime(e.boundingBox, boundingBox,
						GameCanvas.vectorOf(velX, velY))) >= 0 && time < nearestTime))
				{
					nearestTime = time;
					nearestTarget = entities[entityOrder[i]];
				}
		}
		if (nearestTarget == null)
			return false;
		if (nearestTarget.type != 12)
			resetCounters();
		return true;
	}

	private static Unit findCreatureAt(int hTile, int vTile)
	{
		// Writes the shared tempRect, so this must not run while a caller is still using it.
		tempRect[0] = (hTile * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(hTile * 12));
		tempRect[1] = (vTile * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs(vTile * 12));
		tempRect[2] = ((hTile + 1) * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs((hTile + 1) * 12));
		tempRect[3] = ((vTile + 1) * 12 < 0 ? -1 : 1) * GameUtils.toFixed(Math.abs((vTile + 1) * 12));
		Entity e;
		for (int j = 0; j < entityCount; j++)
			if ((e = entities[entityOrder[j]]).type == 8 && e.switchTable[1] != 2
					&&  GameUtils.intersects(tempRect, e.boundingBox))
				return (Unit) e;
		return null;
	}

	private void placeAt(int sOff, int tOff)
	{
		sOff = adjustForFacing(sOff);
		if (direction < 5)
		{
			renderFlags &= 0xfffffffe;
		}
		else
		{
			// Bit 0 of renderFlags mirrors the sprite horizontally for directions 5..7.
			renderFlags |= 0x00000001;
		}
		showFrame(sOff, tOff);
	}

	private int adjustForFacing(int sOff)
	{
		int leftRightD;
		if (direction < 5)
		{
			// Directions 5..7 reuse the frames of 3..1 mirrored. For example, direction 6 gives
			// offset (8-6)>>1 = 1, the same as direction 2.
			leftRightD = sOff + (direction >> 1);
		}
		else
			leftRightD = sOff + ((8 - direction) >> 1);

		return leftRightD;
	}

	public final void setPosition(int sOff, int tOff)
	{
			if (super.direction < 5)
			{
				super.renderFlags &= 0xfffffffe;
			}
			else
			{
				super.renderFlags |= 0x00000001;
			}
			showFrame(sOff, tOff);
	}

	private void moveBy(int sOff, int tOff, boolean updateTile)
	{
		// A hidden type-5 unit plays its animation on activeUnit with no direction offset, so
		// activeUnit must be non-null in that case.
		boolean isMain = super.type == 5 && this.hidden;
		Entity selectedUnit = isMain ? activeUnit : this;

		if (!isMain)
		{
			if (super.direction < 5)
			{
				sOff += super.direction;
				super.renderFlags &= 0xfffffffe;
			}
			else
			{
				sOff += 8 - super.direction;
				super.renderFlags |= 0x00000001;
			}
		}
		selectedUnit.animator.flags = super.renderFlags;
		selectedUnit.playAnimation(sOff, tOff, updateTile);
		actionTimer = GameCanvas.frameCount;
	}

	final void moveByStep(int sOff, int tOff)
	{
		moveBy(sOff, tOff, false);
	}

	private boolean isOnTileType(int hTile)
	{
		if(super.type == 5 && hidden)
		return isOnTileRange(hTile, 1);
		else return isOnTileRange(hTile, 5);
	}

	private boolean isOnTileRange(int hTile, int haRange)
	{
		boolean isMain = super.type == 5 && this.hidden;
		Entity selectedUnit = isMain ? activeUnit : this;
		if (super.type != 18 && super.type != 22&&super.type != 5 &&super.type != 6 )
		{
			if (selectedUnit.animator.getFrame() == hTile)
				return true;
			return false;
		}
		else
		{
			if (selectedUnit.animator.getFrame() >= hTile && selectedUnit.animator.getFrame() < hTile + haRange)
				return true;
			return false;
		}
	}

	private static boolean isEnabled(Unit unit){
		if (unit == null)
			return false;
		return unit.enabled;
	}
	
	private static void setEnabled(Unit unit, boolean enabled){
		if (unit == null)
			return;
		unit.enabled = enabled;
	}
	
	private int distanceTo(int hT, int vT, boolean isRange)
	{
		return GameCanvas.differenceVector(new int[] {hT, vT },
				new int[] { posX, posY });
	}

	private void reduceHealth(int amount)
	{
		int damage = amount;
		Unit receiver = this;
		do
		{
			if ((receiver.type == 18 || receiver.type == 22)
					&& GameCanvas.playerActor != null && GameCanvas.playerActor.switchTable[8] == 1)
				damage <<= 2;
			if (receiver.type != 5)
				break;
			if (GameCanvas.currentLevel > 0 || GameCanvas.battleStarted
					|| GameCanvas.active || GameCanvas.isNetworkEnabled)
				return;
			// Setting currentLevel makes any later pass for type 5 in this call return early. This
			// ends the loop if activeUnit is itself type 5.
			GameCanvas.currentLevel = 5;
			if (!hidden || activeUnit == null || GameCanvas.isNetworkEnabled)
			{
				receiver.switchTable[32] += damage;
				break;
			}
			// A hidden type 5 passes half the damage on to activeUnit instead.
			receiver = activeUnit;
			damage >>= 1;
		} while (true);
		if (receiver.type == 5 || receiver.type == 18 || receiver.type == 22
				|| (receiver.type == 23 && receiver == GameCanvas.cameraActor)
				|| receiver.type == 21 || receiver.type == 27
				|| (receiver.type == 2 && receiver.switchTable[4] == 1)
				|| receiver.type == 30 || receiver.type == 6 || receiver.type == 8)
		{
			// Health is lowered only from a positive value and is clamped at 0.
			if (receiver.health > 0)
			{
				receiver.health -= damage;
				if (receiver.health <= 0)
					receiver.health = 0;
				if (damage >= 0)
				{
					receiver.actionPending = true;
				}
				return;
			}
		}
	}

	private int getSpeedLimit()
	{
		int limit=100;
		// Speed is capped at 80 while in state 2 with an escape unit, and at 100 otherwise.
		if (super.actionState == 2&&escapeUnit!=null)
		{
			limit=80;
		}
		else{
			limit=100;
		}
		return limit;
	}
	
	public final void drawTiles(boolean erase)
	{
		int[] bBox = boundingBox;
		int hTileMin = (bBox[0] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(bBox[0])) / 12;
		int vTileMin = (bBox[1] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(bBox[1])) / 12;
		int hTileMax = (bBox[2] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(bBox[2])) / 12;
		int vTileMax = (bBox[3] < 0 ? -1 : 1) * GameUtils.fromFixed(Math.abs(bBox[3])) / 12;
		if (hTileMin < 0)
			hTileMin = 0;
		if (vTileMin < 0)
			vTileMin = 0;
		if (hTileMax >= Sprite.getLayerWidth(2))
			hTileMax = Sprite.getLayerWidth(2) - 1;
		if (vTileMax > Sprite.getLayerHeight(2))
			vTileMax = Sprite.getLayerHeight(2) - 1;

		// Drawing saves the tile under the box centre into switchTable[5], and erasing writes that
		// tile back. Drawing must therefore come before erasing.
		int originalTile = switchTable[5];
		if (!erase)
			switchTable[5] = GameCanvas.getTileCode(
					(hTileMin + hTileMax) >> 1, (vTileMin + vTileMax) >> 1);
		int falg2 = switchTable[3];
		int x = 0;
		int y = 0;
		
		for (int j = vTileMin; j <= vTileMax; j++)
		{
			for (int k = hTileMin; k <= hTileMax; k++)
			{
				if (erase || !GameCanvas.hasTileFlag(k, j, 17))
				{
					x = k;
					y = j;
					// Cells without flag 17 are stamped with tile 49. Their collision bit
					// (row-major, buttonWidth per row) is cleared when drawing and set when
					// erasing.
					Sprite.setTile(2, x * 12,
							y * 12,
							erase ? originalTile : 49, -1);
					GameCanvas.setCollisionBit(GameCanvas.saveData, y * GameCanvas.buttonWidth
							+ x, erase ? 1 : 0);
				}
			}
		}
		
		// switchTable[3] == 1 marks the rows above and below the box. Otherwise the columns to the
		// left and right are marked, by ORing 0x40 into their existing code.
		if (falg2 == 1)
		{
			for (int i = 0; i < 2; i++)
			{
				for (int k = hTileMin; k <= hTileMax; k++)
				{
					x = k;
					if (i == 0)
						y = vTileMin - 1;
					else if (i == 1)
						y = vTileMax + 1;

					if (erase || !GameCanvas.hasTileFlag(x, y, 17))
					{
						x *= 12;
						y *= 12;
						Sprite.setTile(2, x, y, erase ? originalTile : (0x40 | (byte)GameCanvas.getTileCode(x / 12, y / 12)), -1);
					}
				}
			}
		}
		else
		{
			for (int j = vTileMin; j <= vTileMax; j++)
			{
				for (int i = 0; i < 2; i++)
				{
					if (i == 0)
						x = hTileMin - 1;
					else if (i == 1)
						x = hTileMax + 1;
					y = j;

					if (erase || !GameCanvas.hasTileFlag(x, y, 17))
					{
						x *= 12;
						y *= 12;

						Sprite.setTile(2, x, y, erase ? originalTile : (0x40 | (byte)GameCanvas.getTileCode(x / 12, y / 12)), -1);
					}
				}
			}
		}

	}

	private int sumLayerValues(int orientationIndex)
	{
		int z = orientationIndex;
		Sprite2 spritePieces = Entity.spriteSets[super.spriteIndex];
		int leftRightIdx = z;
		int i = 0;
		int total = 0;
		// Returns 0 for a frame with no pieces.
		int piececount = spritePieces.getPieceCount(leftRightIdx);
		while (i < piececount)
			total += spritePieces.getPieceValue(leftRightIdx, i++);
		return total;
	}

	private static void claimTarget(Unit unit)
	{
		// Lower is better: type -4 is 0, type 5 is 1, types 18, 22 and 6 are 2, everything else is
		// 3. Because of >=, a later unit of equal priority replaces the current one.
		int priorityOfUnit = unit.type ==-4?0:(unit.type ==5? 1:(unit.type ==18||unit.type ==22||unit.type ==6? 2 :3));

		if (closestAlly == null || targetPriority >= priorityOfUnit)
		{
			closestAlly = unit;
			targetPriority = priorityOfUnit;
			alertTimer = priorityCounter;

			if (homePos == null)
				homePos = new int[2];
			GameCanvas.copyVector(homePos, new int[] { closestAlly.posX, closestAlly.posY });
		}
	}

	private void updateBehavior()
	{
		boolean moveTo = true;
		int[] tmpGoalArray = GameCanvas.createVector();

		// When planPath returns 1, or when there are no bounds and lastDirection2 is 0, the unit
		// snaps to waypoints[0..1], which must then be non-null.
		if ((planPath(bounds, 0x00000300, buffer, tmpGoalArray) == 1)
				|| (bounds == null && lastDirection2 == 0))
		{
			moveTo = false;
		}

		if (moveTo)
		{
			direction = (byte) GameCanvas.isKeyHeld(GameCanvas.directionOf(new int[] { tmpGoalArray[0], tmpGoalArray[1] }, new int[] { posX, posY }));
			moveBy(5, -1, false);
			moveTo(tmpGoalArray[0], tmpGoalArray[1]);
		}
		else
		{
			moveTo(waypoints[0], waypoints[1]);
			resetCounters();
			moveBy(0, -1, false);
			// Clears bit 29 of renderFlags. Each arrival consumes one actionCount, and
			// GameCanvas.active turns off when the count reaches 0.
			renderFlags &= 0xdfffffff;
			if (GameCanvas.actionCount > 0)
				GameCanvas.actionCount--;
			if (GameCanvas.actionCount <= 0)
				GameCanvas.active = false;
		}

	}
}
