/**
 * The base of every level actor (Unit): the fields each actor has, and, as statics, the entity
 * table of the running level, the sprite sheets of the actors and a few shared scratch arrays.
 *
 * Positions are 8.8 fixed point (pixel << 8) in world coordinates; screenX/screenY are pixels on
 * the screen (world minus the view origin of tile layer 1). A level record is an int[] of
 * {type, id, x px, y px, extraCount, extra...}; create builds a Unit from it.
 *
 * Life of an entity: create (fields from the record, Unit.applyParams) -> loadAll or activate
 * (Unit.configureBitmaps: sprites) -> updateAll every frame -> remove (dropped from the table
 * at the next updateAll). The field removed alone only hides and skips an entity; it can be
 * cleared again (pooled units).
 */
abstract class Entity
{
	/**
	 * Capacity of the table. When every slot is taken, create answers the unit without registering
	 * it, so updateAll and drawAll never see it.
	 */
	static final int MAX_ENTITIES = 1200;
	private static final int MAX_EFFECTS = 16;

	/** The table, by slot; order[0..count) holds the slots in use, sorted by draw order. */
	static Entity[] entities = new Entity[MAX_ENTITIES];
	/**
	 * Entries of order at count and beyond are stale. clearAll and compact only move count back.
	 */
	static int[] order = new int[MAX_ENTITIES];
	static int count;

	/** Entity sheets: 35 from "/7" (loadEntitySheet) and 6 from "/8" (loadSharedSheet). */
	static Sprite2[] spriteCache;
	static Sprite2[] sharedSprites;

	/** Scratch: a point (line traces), a box {l, t, r, b}, and the result of toScreen (px). */
	static int[] hitPoint = new int[2];
	static int[] scratchBox = new int[4];
	/** The player's (kind 5) box offsets from its position {l, t, r, b} (fixed), read by Unit.updateBounds. */
	static int[] defaultBox = { -8 << 8, -16 << 8, 8 << 8, 0 };
	static int[] screenPos = new int[2];

	/** Short effects (hits, sparks, particles): sprite and world position (fixed). */
	private static final Sprite[] effects = new Sprite[MAX_EFFECTS];
	private static final int[] effectX = new int[MAX_EFFECTS];
	private static final int[] effectY = new int[MAX_EFFECTS];

	/**
	 * -1 matches no tick, so the first updateAll after reset always runs, even within the same
	 * frameTick.
	 */
	private static int updatedTick = -1;

	int kind;
	int id;
	int posX;
	int posY;
	int posZ;
	int startX;
	int startY;
	int state;
	int direction;
	int hp;
	int renderFlags;
	int drawOrder;
	int[] bounds;
	int[] rect;
	boolean alive;
	boolean removed;
	boolean inactive;
	Sprite anim;
	Sprite auxSprite;
	Sprite overlay;
	int[] params;
	int sheetId;
	int animBase;
	int sheetGroup;
	int faction;
	int width;
	int height;
	int screenX;
	int screenY;
	int countdown;
	int timer;
	int phase;
	int bobOffset;
	int layer;
	int slot;
	int slotIndex;
	int attrs;
	int facingSign = 1;
	boolean moveBits;
	boolean passive;
	boolean ready;
	boolean sleeping;
	boolean hitFlag;
	int moveSpeed;
	int moves;
	int animIndex;
	int useCount;
	int targetIndex;
	/** configureBitmaps has run; set by loadAll and activate. */
	private boolean configured;
	/** remove() was called: the slot is freed at the next updateAll. */
	private boolean disposed;
	/** Frame index of anim before its last advance (isAttackFrame). */
	private int prevFrame = -1;

	// ---------------------------------------------------------------- set-up and behaviour (Unit)

	/** Type-specific fields from a level record; answers the load mask of the type. */
	abstract int applyParams(int[] record);

	/** Sprites and type resources, once the sheets are loaded. */
	abstract void configureBitmaps();

	/** One frame of behaviour. */
	abstract void tickBehavior();

	/** Draws the entity at screenX/screenY. */
	abstract void render();

	/** Makes this (player) unit the controlled one. */
	abstract void select();

	/** Script and trigger events (10..27). */
	abstract void onEvent(int event, int value, int extra);

	// ---------------------------------------------------------------- the table

	/** Builds a Unit from a level record, registers it and answers it (not yet configured). */
	static Entity create(final int[] record)
	{
		final Entity e = new Unit();
		e.kind = record[0];
		e.id = record[1];
		// Record positions are pixels, so 40 becomes 10240 fixed. startX and startY keep the spawn
		// point.
		e.posX = e.startX = GameUtils.toFixed(record[2]);
		e.posY = e.startY = GameUtils.toFixed(record[3]);
		e.bounds = new int[4];
		e.rect = new int[4];
		e.alive = true;
		// applyParams runs after bounds and rect exist and the position is set, so it may read or
		// overwrite them.
		e.applyParams(record);
		// The first free slot is taken. The slot index says nothing of draw order; compact sorts
		// that.
		for (int slot = 0; slot < MAX_ENTITIES; ++slot)
		{
			if (entities[slot] == null)
			{
				entities[slot] = e;
				order[count++] = slot;
				break;
			}
		}
		return e;
	}

	static Entity findById(final int id)
	{
		for (int i = 0; i < count; ++i)
		{
			final Entity e = entities[order[i]];
			// Entities removed this tick are skipped, although their slot is held until compact.
			if (e != null && e.id == id && !e.disposed)
			{
				return e;
			}
		}
		return null;
	}

	/** A registered entity that has not been removed. */
	static boolean isAlive(final Entity e)
	{
		return e != null && !e.disposed && !e.removed;
	}

	/** Empties the table before a level is loaded. */
	static void reset()
	{
		clearAll();
		updatedTick = -1;
		// The sheet arrays survive resets. Only the first reset allocates them, so loaded sheets
		// stay cached.
		if (spriteCache == null)
		{
			spriteCache = new Sprite2[35];
		}
		if (sharedSprites == null)
		{
			sharedSprites = new Sprite2[6];
		}
	}

	/** Drops every entity and effect (level teardown or restart). */
	static void clearAll()
	{
		for (int i = 0; i < MAX_ENTITIES; ++i)
		{
			// order is left as it is; count = 0 makes it unread.
			entities[i] = null;
		}
		for (int i = 0; i < MAX_EFFECTS; ++i)
		{
			effects[i] = null;
		}
		count = 0;
	}

	/** Configures every entity created since the sheets were loaded (level step 54, restart). */
	static void loadAll()
	{
		// Every entity is configured before any bounds are taken, so the second pass sees the
		// sprites configureBitmaps set. It also refreshes entities configured earlier.
		for (int i = 0; i < count; ++i)
		{
			final Entity e = entities[order[i]];
			if (e != null && !e.configured)
			{
				e.configured = true;
				e.configureBitmaps();
			}
		}
		for (int i = 0; i < count; ++i)
		{
			final Entity e = entities[order[i]];
			if (e != null && e.bounds != null)
			{
				e.updateBounds();
				e.update();
			}
		}
	}

	/** Loads entity sheet i of "/7" (the open pack). */
	static void loadEntitySheet(final int i)
	{
		if (spriteCache == null)
		{
			spriteCache = new Sprite2[35];
		}
		// A sheet already in the cache is kept. loadSharedSheet below loads again on every call.
		if (spriteCache[i] == null)
		{
			spriteCache[i] = GameCanvas.loadSprite(i, false);
		}
	}

	/** Loads shared sheet i of "/8" (the open pack). */
	static void loadSharedSheet(final int i)
	{
		if (sharedSprites == null)
		{
			sharedSprites = new Sprite2[6];
		}
		sharedSprites[i] = GameCanvas.loadSprite(i, false);
	}

	/** Frees the level's sheets; the core sheets 0 and 3 of "/7" stay (ensureCoreAssets). */
	static void unloadAll()
	{
		if (spriteCache != null)
		{
			for (int i = 0; i < spriteCache.length; ++i)
			{
				// Sheet 0 is the effect sheet that addEffect plays from.
				if (i != 0 && i != 3)
				{
					spriteCache[i] = null;
				}
			}
		}
		sharedSprites = null;
	}

	/**
	 * The update pass, once per gameplay tick from GameCanvas' update phase (not while paused):
	 * Unit's own per-frame timers (Unit.updateAll), then every entity's behaviour, animation and
	 * bounds, and the effects; removed entities are dropped and the table sorted. drawAll draws.
	 */
	static void updateAll()
	{
		// Runs at most once per frameTick, so a second call in the same frame does nothing. While
		// paused nothing moves, effects included.
		if (updatedTick != GameUtils.frameTick && !GameCanvas.isPaused)
		{
			updatedTick = GameUtils.frameTick;
			Unit.updateAll();
			// Entities created during this pass land past n and get their first tick in the next
			// frame.
			final int n = count;
			for (int i = 0; i < n && i < count; ++i)
			{
				final Entity e = entities[order[i]];
				if (e != null && !e.disposed && !e.removed)
				{
					e.tickBehavior();
					// The frame is noted before the advance, so isAttackFrame in the next
					// tickBehavior sees the step onto a new frame.
					e.prevFrame = e.anim == null ? -1 : e.anim.getFrame();
					if (e.anim != null)
					{
						e.anim.update(GameUtils.frameDelta);
					}
					if (e.bounds != null)
					{
						e.updateBounds();
					}
				}
			}
			for (int i = 0; i < MAX_EFFECTS; ++i)
			{
				if (effects[i] != null)
				{
					effects[i].update(GameUtils.frameDelta);
					if (effects[i].isFinished())
					{
						effects[i] = null;
					}
				}
			}
			// Runs after the pass, so a remove() called from tickBehavior never shifts order under
			// the loop above.
			compact();
		}
	}

	/** The draw pass, from GameCanvas' paint phase: map layer 1, the entities in draw order, the overlay tiles (band 96) over them, the effects, Unit's overlays. */
	static void drawAll()
	{
		Sprite.drawLayer(1);
		for (int i = 0; i < count; ++i)
		{
			final Entity e = entities[order[i]];
			// Removed entities are hidden. An unconfigured one draws only if it already has a
			// sprite.
			if (e != null && !e.removed && (e.configured || e.anim != null))
			{
				e.draw();
			}
		}
		// Drawn after the entities so that these tiles cover them.
		GameCanvas.drawMapTiles(GameUtils.screenGraphics);
		for (int i = 0; i < MAX_EFFECTS; ++i)
		{
			if (effects[i] != null)
			{
				toScreen(effectX[i], effectY[i]);
				effects[i].moveTo(screenPos[0], screenPos[1]);
				effects[i].draw();
			}
		}
		Unit.renderOverlays();
	}

	/** Frees the slots of removed entities and sorts order by drawOrder, then y. */
	private static void compact()
	{
		int n = 0;
		for (int i = 0; i < count; ++i)
		{
			final int slot = order[i];
			// Only disposed frees a slot. An entity with removed alone stays in the table for
			// activate.
			if (entities[slot] == null || entities[slot].disposed)
			{
				entities[slot] = null;
			}
			else
			{
				order[n++] = slot;
			}
		}
		count = n;
		// Insertion sort: it is stable, and cheap on the nearly sorted order left by the last
		// frame. Ties keep their previous order.
		for (int i = 1; i < count; ++i)
		{
			final int slot = order[i];
			final Entity e = entities[slot];
			int j = i - 1;
			while (j >= 0 && before(e, entities[order[j]]))
			{
				order[j + 1] = order[j];
				--j;
			}
			order[j + 1] = slot;
		}
	}

	private static boolean before(final Entity a, final Entity b)
	{
		// Lower drawOrder draws first. Within one drawOrder, the entity higher up (smaller posY)
		// draws first, so the ones below overlap it.
		return a.drawOrder < b.drawOrder || a.drawOrder == b.drawOrder && a.posY < b.posY;
	}

	// ---------------------------------------------------------------- effects

	/** Plays animation anim of the effect sheet once at the world point (x, y) (fixed). */
	private static void addEffect(final int anim, final int x, final int y)
	{
		final Sprite2 sheet = spriteCache == null ? null : spriteCache[0];
		// With no effect sheet or an empty animation nothing plays. With all 16 slots busy the
		// effect is dropped.
		if (sheet == null || sheet.animationLength(anim) == 0)
		{
			return;
		}
		for (int i = 0; i < MAX_EFFECTS; ++i)
		{
			if (effects[i] == null)
			{
				// Placed at 0, 0 here. drawAll moves it to its world point each frame, so it stays
				// put as the view scrolls.
				effects[i] = new Sprite(sheet, 0, 0);
				effects[i].setAnimation(anim, 1);
				effectX[i] = x;
				effectY[i] = y;
				return;
			}
		}
	}

	/** A hit effect fx where a shot from src at target lands (x, y fixed). */
	static void spawnEffect(final Entity src, final Entity target, final int x, final int y, final int fx)
	{
		addEffect(fx, x, y);
	}

	/** count particles of type kind around (x, y) (fixed); count -1 = one burst of 3. */
	static void spawnParticles(final int kind, final int x, final int y, final int count)
	{
		// A count of 0 spawns none. Offsets are -8..8 px on each axis; for example, 3 px becomes
		// 768 fixed.
		final int n = count < 0 ? 3 : count;
		for (int i = 0; i < n; ++i)
		{
			addEffect(kind, x + GameUtils.toFixed(GameUtils.randomInt(-8, 9)), y + GameUtils.toFixed(GameUtils.randomInt(-8, 9)));
		}
	}

	/** Sparks spread over +-dx, +-dy (fixed) around (x, y). */
	static void spawnSparks(final int x, final int y, final int dx, final int dy)
	{
		for (int i = 0; i < 4; ++i)
		{
			// dx and dy are already fixed. The spread is inclusive, and 0 gives the exact point.
			addEffect(2, x + GameUtils.randomInt(-dx, dx + 1), y + GameUtils.randomInt(-dy, dy + 1));
		}
	}

	/** Script spawn: an effect of type kind at (x, y) (fixed); id is not used by effects. */
	static void spawn(final int kind, final int x, final int y, final int id)
	{
		spawnParticles(kind, x, y, -1);
	}

	// ---------------------------------------------------------------- geometry

	/** World point (fixed) to screen pixels, written to and answered as screenPos. */
	static int[] toScreen(final int x, final int y)
	{
		// screenPos is shared, so the next call overwrites it. Example: posX 25600 (100 px) with
		// viewLeft 40 gives 60.
		screenPos[0] = GameUtils.toPixels(x) - Sprite.viewLeft(1);
		screenPos[1] = GameUtils.toPixels(y) - Sprite.viewTop(1);
		return screenPos;
	}

	/** Distance between two points, in the unit of the coordinates. */
	static int distance(final int x1, final int y1, final int x2, final int y2)
	{
		// long because fixed distances square past int. 200 px is 51200 fixed, and its square is
		// about 2.6e9.
		final long dx = x2 - x1;
		final long dy = y2 - y1;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/** Whether e is on the screen, the screen grown by marginX, marginY pixels on each side. */
	static boolean isOnScreen(final Entity e, final int marginX, final int marginY)
	{
		if (e == null)
		{
			return false;
		}
		final int sx = GameUtils.toPixels(e.posX) - Sprite.viewLeft(1);
		final int sy = GameUtils.toPixels(e.posY) - Sprite.viewTop(1);
		// Compared in pixels, with the position as the anchor, not the box.
		return sx >= -marginX && sx < Config.screenWidth + marginX && sy >= -marginY && sy < Config.screenHeight + marginY;
	}

	/** Whether the tile dx, dy cells from e lies inside the map and e is on the screen. */
	static boolean checkTile(final Entity e, final int dx, final int dy)
	{
		final int tx = GameUtils.toPixels(e.posX) / Sprite.tileWidth + dx;
		final int ty = GameUtils.toPixels(e.posY) / Sprite.tileHeight + dy;
		// Layer 2 gives the map size in tiles.
		return tx >= 0 && ty >= 0 && tx < Sprite.getLayerWidth(2) && ty < Sprite.getLayerHeight(2) && isOnScreen(e, 0, 0);
	}

	/** out = {x, y, width, height} (px, relative to the anchor) of the current frame of sprite. */
	static void frameBounds(final Sprite sprite, final int[] out)
	{
		if (sprite == null || sprite.sheet() == null || sprite.getAnimation() < 0)
		{
			// No sprite or no animation yields an empty box.
			out[0] = out[1] = out[2] = out[3] = 0;
			return;
		}
		sprite.sheet().getFrameBounds(sprite.sheet().frameIndex(sprite.getAnimation(), sprite.getFrame()), 0, out, sprite.flipFlags);
	}

	// ---------------------------------------------------------------- instance

	void setX(final int x)
	{
		posX = x;
	}

	void setY(final int y)
	{
		posY = y;
	}

	void moveTo(final int x, final int y)
	{
		posX = x;
		posY = y;
	}

	/** Height above the ground (jumps). */
	void setHeight(final int z)
	{
		posZ = z;
	}

	void moveTo(final int x, final int y, final int z)
	{
		moveTo(x, y);
		setHeight(z);
	}

	void moveBy(final int dx, final int dy)
	{
		moveTo(posX + dx, posY + dy);
	}

	/** One step towards (x, y), at most stepX and stepY per axis (camera glide). */
	void glideTo(final int x, final int y, final int stepX, final int stepY)
	{
		final int dx = x - posX;
		final int dy = y - posY;
		// Each axis is clamped to its step. dx 1000 with stepX 256 moves 256; dx 100 moves 100 and
		// arrives.
		moveTo(posX + (dx > stepX ? stepX : dx < -stepX ? -stepX : dx), posY + (dy > stepY ? stepY : dy < -stepY ? -stepY : dy));
	}

	int[] getBounds()
	{
		return bounds;
	}

	/** The sheet of this entity: sheetId in group sheetGroup (0 "/7", 1 UI, 2 "/8"). */
	Sprite2 getSheet()
	{
		return GameCanvas.getSpriteSet(sheetId, sheetGroup);
	}

	/** Writes the world box (fixed) of the current frame, or of width x height, into out. */
	void fillBox(final int[] out)
	{
		if (anim != null && anim.sheet() != null && anim.getAnimation() >= 0)
		{
			// Only the two low flag bits go to getBounds. Its pixel box is shifted to fixed and
			// added to the position.
			anim.sheet().getBounds(out, anim.sheet().frameIndex(anim.getAnimation(), anim.getFrame()), 0, 0, renderFlags & 3);
			out[0] = posX + GameUtils.toFixed(out[0]);
			out[1] = posY + GameUtils.toFixed(out[1]);
			out[2] = posX + GameUtils.toFixed(out[2]);
			out[3] = posY + GameUtils.toFixed(out[3]);
		}
		else
		{
			// Without a frame, the box extends down and right from the position.
			out[0] = posX;
			out[1] = posY;
			out[2] = posX + GameUtils.toFixed(width);
			out[3] = posY + GameUtils.toFixed(height);
		}
	}

	/** Default bounds: the box of the current frame, else width x height from the position. */
	void updateBounds()
	{
		if (bounds == null)
		{
			bounds = new int[4];
		}
		fillBox(bounds);
	}

	int[] hitRect()
	{
		return bounds;
	}

	/** A new {x, y, width, height} (px) of the current frame; width 0 without one. */
	int[] hitBoxFor()
	{
		final int[] box = new int[4];
		if (isAttackFrame()) frameBounds(anim, box); // once per hit frame, not on every tick it shows
		return box;
	}

	int getVariant()
	{
		return sheetId;
	}

	boolean isCollidable()
	{
		return alive && !removed && !passive && bounds != null;
	}

	/** Screen position from the world position; moves the sprite there. */
	void update()
	{
		toScreen(posX, posY);
		screenX = screenPos[0];
		screenY = screenPos[1];
		if (anim != null)
		{
			// Flags are copied on every update, so setFlag and clearFlag show on the next draw.
			anim.flipFlags = renderFlags;
			anim.moveTo(screenX, screenY);
		}
	}

	/** Bounds and screen position after a move. */
	void refresh()
	{
		updateBounds();
		update();
	}

	void draw()
	{
		update();
		render();
	}

	int currentAnimation()
	{
		return anim == null ? -1 : anim.getAnimation();
	}

	void setAnimation(final int animId, final int loopCount)
	{
		if (anim != null)
		{
			anim.flipFlags = renderFlags;
			anim.setAnimation(animId, loopCount);
		}
	}

	/** Plays animId loopCount times (-1 for ever), from its first frame when restart is set. */
	void playAnimation(final int animId, final int loopCount, final boolean restart)
	{
		if (anim != null)
		{
			anim.flipFlags = renderFlags;
			anim.setAnimation(animId, loopCount, restart);
		}
	}

	boolean isAnimDone()
	{
		return anim == null || anim.isFinished();
	}

	/** The animation has just stepped onto a frame that carries pieces (its hit marker). */
	boolean isAttackFrame()
	{
		// This answers false on every tick the frame stays the same, so each hit frame counts
		// once.
		if (anim == null || anim.sheet() == null || anim.getAnimation() < 0 || anim.getFrame() == prevFrame)
		{
			return false;
		}
		return anim.sheet().getPieceCount(anim.sheet().frameIndex(anim.getAnimation(), anim.getFrame())) > 0;
	}

	/** Total time of animation animId, in update ticks (at least 1). */
	int animationLength(final int animId)
	{
		final Sprite2 sheet = anim != null && anim.sheet() != null ? anim.sheet() : getSheet();
		int ms = 0;
		if (sheet != null)
		{
			for (int i = sheet.animationLength(animId) - 1; i >= 0; --i)
			{
				// Frame times are in ms. Three frames of 100 ms at a frameInterval of 50 give 6
				// ticks. A missing sheet gives 1, never 0.
				ms += sheet.frameTime(animId, i);
			}
		}
		return Math.max(1, ms / Constants.frameInterval);
	}

	/** Drawn size in percent; -1 restores the normal size. */
	void setScale(final int percent)
	{
		if (anim != null)
		{
			// Any negative percent restores 100.
			anim.size = percent < 0 ? 100 : percent;
		}
	}

	/** Configures the entity if needed and starts it; a player unit becomes the controlled one. */
	void activate()
	{
		// disposed is not cleared here, so an entity taken out by remove() stays out. Only a plain
		// removed is undone.
		alive = true;
		removed = false;
		if (!configured)
		{
			configured = true;
			configureBitmaps();
			refresh(); // bounds and screen position before the first update, as loadAll gives the level's entities
		}
		// Kind 5 is the player (see defaultBox).
		if (kind == 5)
		{
			select();
		}
	}

	/** Takes the entity out of the level; its slot is freed at the next updateAll. */
	void remove()
	{
		alive = false;
		removed = true;
		disposed = true;
	}

	void receiveHit(final Unit attacker, final int amount, final int type)
	{
		takeDamage(amount, type);
	}

	void takeDamage(final int amount, final int type)
	{
		// Damage never drives hp below 0, and an hp of 0 stays unchanged.
		if (hp > 0)
		{
			hp = Math.max(0, hp - amount);
		}
	}

	boolean testFlag(final int mask)
	{
		return (renderFlags & mask) != 0;
	}

	void setFlag(final int mask)
	{
		renderFlags |= mask;
	}

	void clearFlag(final int mask)
	{
		renderFlags &= ~mask;
	}
}
