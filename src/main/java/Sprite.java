import javax.microedition.lcdui.Graphics;

/**
 * An animation on a Sprite2 sheet at a screen position; and, as statics, the tile layers 0..2 of a
 * level (layer 1 the visual map and camera, layer 2 the collision and type map).
 *
 * Tile-map format (level pack entries given to loadLayer):
 *   header entry: short widthInTiles, short heightInTiles
 *   ids entry:    width x height bytes, row by row, the tile id (frame of the tileset)
 *   flags entry:  width x height bytes, the flip flags of each cell (optional)
 */
final class Sprite
{
	private static final int LAYERS = 3;
	private static int viewWidth = 176;
	private static int viewHeight = 208;
	static int tileWidth = 12;
	static int tileHeight = 12;
	private static final byte[][] tileIds = new byte[LAYERS][];
	private static final byte[][] tileFlags = new byte[LAYERS][];
	private static final int[] layerWidths = new int[LAYERS];
	private static final int[] layerHeights = new int[LAYERS];
	private static final Sprite2[] tilesets = new Sprite2[LAYERS];
	private static final int[] tilePalettes = new int[LAYERS];
	private static final int[] viewX = new int[LAYERS];
	private static final int[] viewY = new int[LAYERS];

	private Sprite2 sheet;
	private int x;
	private int y;
	private int animation = -1;
	private int index;
	private int elapsed;
	private int loops;
	private boolean finished = true;
	/**
	 * 1024 is normal speed, as update shifts by 10; 512 plays at half speed and 0 pauses.
	 */
	private int playbackScale = 1024;
	/** GameUtils.frameTick of the last advance: an animation advances at most once a tick. */
	private int tick = -1;
	/** Drawn size in percent of the frame (100 = as is). */
	int size = 100;
	/** Flip flags used when drawing (bit 0 mirrors x). */
	int flipFlags;

	Sprite(final Sprite2 sheet, final int x, final int y)
	{
		this.sheet = sheet;
		this.x = x;
		this.y = y;
	}

	/** Plays anim (-1 none) loops times, -1 for ever; the same running animation is not restarted. */
	void setAnimation(final int anim, final int loopCount)
	{
		// A finished animation or a new loop count restarts even when anim is unchanged.
		if (anim == animation && !finished && loopCount == loops)
		{
			return;
		}
		animation = anim;
		loops = loopCount;
		index = 0;
		elapsed = 0;
		// Marked finished at once when nothing can play, so update never asks an empty animation
		// for a frame time.
		finished = anim < 0 || sheet == null || sheet.animationLength(anim) == 0;
	}

	/** Plays anim loops times; restart starts it over even while it runs. */
	void setAnimation(final int anim, final int loopCount, final boolean restart)
	{
		if (restart)
		{
			// Unless anim is also -1, this makes the check in the other overload fail, so the
			// animation starts over.
			animation = -1;
		}
		setAnimation(anim, loopCount);
	}

	int getAnimation()
	{
		return animation;
	}

	/** Index of the current frame within the animation. */
	int getFrame()
	{
		return index;
	}

	void setFrame(final int i)
	{
		// An index outside the animation falls back to frame 0; elapsed restarts so the frame gets
		// its full time.
		index = i < 0 || i >= frameCount() ? 0 : i;
		elapsed = 0;
	}

	int frameCount()
	{
		return sheet == null ? 0 : sheet.animationLength(animation);
	}

	boolean isFinished()
	{
		return finished;
	}

	boolean isPaused()
	{
		return playbackScale == 0;
	}

	void setPlaybackScale(final int timeScale)
	{
		playbackScale = timeScale;
	}

	void setFlip(final int flags)
	{
		flipFlags = flags;
	}

	Sprite2 sheet()
	{
		return sheet;
	}

	void moveTo(final int px, final int py)
	{
		x = px;
		y = py;
	}

	/** Advances by ms milliseconds (scaled by setPlaybackScale, 1024 = 1). */
	void update(final int ms)
	{
		// The tick guard keeps a sprite that is updated twice in one frame from advancing twice.
		if (finished || animation < 0 || tick == GameUtils.frameTick)
		{
			return;
		}
		tick = GameUtils.frameTick;
		// 40 ms at scale 512 adds 40 * 512 >> 10 = 20 ms.
		elapsed += ms * playbackScale >> 10;
		int duration;
		// A frame time of 0 counts as 1 ms so the loop ends; a long step can pass several frames
		// at once.
		while (!finished && (duration = Math.max(1, sheet.frameTime(animation, index))) <= elapsed)
		{
			elapsed -= duration;
			if (++index >= frameCount())
			{
				// Only a positive count runs down; 0 or -1 loops for ever. With 2 loops the first
				// wrap restarts and the second stops on the last frame.
				if (loops > 0 && --loops == 0)
				{
					index = frameCount() - 1;
					finished = true;
				}
				else
				{
					index = 0;
				}
			}
		}
	}

	void draw()
	{
		if (animation >= 0 && sheet != null && GameUtils.screenGraphics != null)
		{
			// drawSize is shared by all sheets, so it is set for this call and put back to 100.
			Sprite2.drawSize = size;
			sheet.draw(GameUtils.screenGraphics, sheet.frameIndex(animation, index), x, y, flipFlags);
			Sprite2.drawSize = 100;
		}
	}

	// ---------------------------------------------------------------- tile layers

	static void setViewport(final int w, final int h, final int tileW, final int tileH)
	{
		viewWidth = w;
		viewHeight = h;
		tileWidth = tileW;
		tileHeight = tileH;
	}

	/**
	 * Builds layer from its header, ids and flags entries, drawn with tileset in palette (-1 none),
	 * its view at (originX, originY). cellBits is the width in bits of a cell's id.
	 */
	static void loadLayer(final int layer, final byte[] header, final byte[] ids, final byte[] flags, final Sprite2 tileset, final int palette, final int cellBits, final int originX, final int originY)
	{
		// Big-endian unsigned 16-bit size: bytes 0x01, 0x2C give 300 tiles.
		layerWidths[layer] = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
		layerHeights[layer] = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
		tileIds[layer] = ids;
		tileFlags[layer] = flags;
		tilesets[layer] = tileset;
		tilePalettes[layer] = palette;
		moveTo(layer, originX, originY);
	}

	static void releaseLayer(final int layer)
	{
		tileIds[layer] = null;
		tileFlags[layer] = null;
		tilesets[layer] = null;
		// A zero size makes inLayer refuse every cell.
		layerWidths[layer] = 0;
		layerHeights[layer] = 0;
	}

	static int getLayerWidth(final int layer)
	{
		return layerWidths[layer];
	}

	static int getLayerHeight(final int layer)
	{
		return layerHeights[layer];
	}

	static int viewLeft(final int layer)
	{
		return viewX[layer];
	}

	static int viewTop(final int layer)
	{
		return viewY[layer];
	}

	static void moveTo(final int layer, final int px, final int py)
	{
		viewX[layer] = px;
		viewY[layer] = py;
	}

	private static boolean inLayer(final int layer, final int tx, final int ty)
	{
		// Cells outside the map, or in an unloaded layer, read as id 0 and flags 0.
		return tileIds[layer] != null && tx >= 0 && ty >= 0 && tx < layerWidths[layer] && ty < layerHeights[layer];
	}

	static int getTileId(final int layer, final int tx, final int ty)
	{
		// Row-major: cell (tx, ty) is byte ty * width + tx; & 0xFF gives ids 0..255.
		return inLayer(layer, tx, ty) ? tileIds[layer][ty * layerWidths[layer] + tx] & 0xFF : 0;
	}

	static int getTileFlags(final int layer, final int tx, final int ty)
	{
		return inLayer(layer, tx, ty) && tileFlags[layer] != null ? tileFlags[layer][ty * layerWidths[layer] + tx] : 0;
	}

	/** Writes tile (and flags, unless -1) into the cell under the pixel (px, py). */
	static void setTile(final int layer, final int px, final int py, final int tile, final int flags)
	{
		// Division truncates toward zero: with 12-pixel tiles, px from -11 to -1 still gives
		// column 0.
		final int tx = px / tileWidth;
		final int ty = py / tileHeight;
		if (!inLayer(layer, tx, ty))
		{
			return;
		}
		// Only the low 8 bits of tile are stored, and they are read back unsigned.
		tileIds[layer][ty * layerWidths[layer] + tx] = (byte) tile;
		if (flags != -1 && tileFlags[layer] != null)
		{
			tileFlags[layer][ty * layerWidths[layer] + tx] = (byte) flags;
		}
	}

	/** Draws the view of layer onto the frame: its visible cells, black beyond the map. */
	static void drawLayer(final int layer)
	{
		final Graphics g = GameUtils.screenGraphics;
		final Sprite2 tileset = tilesets[layer];
		if (tileIds[layer] == null || tileset == null || g == null)
		{
			return;
		}
		g.setColor(0);
		// The whole view is cleared first, so whatever lies past the map edge stays black.
		g.fillRect(0, 0, viewWidth, viewHeight);
		if (tilePalettes[layer] >= 0)
		{
			// The palette stays selected on the tileset after the call.
			tileset.setPalette(tilePalettes[layer]);
		}
		// View x 30, 12-pixel tiles, 176 wide: columns 2 to 17, the last only partly shown; a
		// negative view clamps to column 0.
		final int left = Math.max(0, viewX[layer] / tileWidth);
		final int top = Math.max(0, viewY[layer] / tileHeight);
		final int right = Math.min(layerWidths[layer] - 1, (viewX[layer] + viewWidth) / tileWidth);
		final int bottom = Math.min(layerHeights[layer] - 1, (viewY[layer] + viewHeight) / tileHeight);
		for (int ty = top; ty <= bottom; ++ty)
		{
			for (int tx = left; tx <= right; ++tx)
			{
				// Column 2 lands at 24 - 30 = -6, half of it off screen.
				tileset.draw(g, getTileId(layer, tx, ty), tx * tileWidth - viewX[layer], ty * tileHeight - viewY[layer], getTileFlags(layer, tx, ty));
			}
		}
	}
}
