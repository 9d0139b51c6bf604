import javax.microedition.lcdui.Graphics;

/**
 * Runs screen effects entirely from static counters: an armed pattern, a fade overlay, a short
 * flash, a timed pattern sequence, top and bottom curtain bars, and a shrinking border. Each frame
 * the caller runs update, updateSlide and tickShake to advance the counters, then paint,
 * paintCurtain and paintShake to draw from them. begin, startFlash, setDirection and triggerShake
 * only set counters or GameUtils state. Layer, clip and fill work goes through GameUtils, and
 * reset puts the fade, curtain and shake back to idle.
 */
final class Transition
{
	private static int[][] grid;
	static final int[][] patterns;
	private static boolean active;
	private static int step;
	private static int phase;
	private static int patternIndex;
	private static int flashTimer;
	private static int[] shuffleTable;
	private static int pendingDelay;
	private static int blindsPattern;
	private static int slideOffset;
	private static int direction;
	private static int shakeTimer;
	static int fadeMode;
	static int fadeLevel;
	
	static
	{
		final int[] keys = {-1996488705, -1426063361};
		
		patterns = new int[][]
				{
					{
						0, 1, 1,
						0, 0, 1
					},
					{
						0, 1, 0, 1,
						0, 1, 1, 1
					},
					{
						0, 1, 1,
						0, 1
					},
					{
						0, 1
					}
				};

		active = false;
		step = 0;
		phase = 0;
		patternIndex = 0;
		// -1 means no flash is running, which makes isDone return true.
		flashTimer = -1;
		// update reads this table from the front: with pendingDelay d, it takes index 16 - d, so
		// any positive d set elsewhere must be at most 16.
		shuffleTable = new int[] { 286331153, 286331153, 286331153, 286331153, 572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -572662307, -1431655766, -2004318072, 1717986918, 1145324612, 572662306 };

		// A value of -1 skips the pattern sequence, so every update re-enables effect layer 4.
		pendingDelay = -1;
		direction = -1;
		fadeMode = 0;
		fadeLevel = 0;
	}
	
	/**
	 * This only arms the pattern. update deactivates it when the chosen pattern is empty. pattern must
	 * be a valid index into patterns.
	 */
	static void begin(final int pattern)
	{
		step = 0;
		active = true;
		phase = 1;
		patternIndex = pattern;
	}
	
	static void init()
	{
		GameUtils.prepare();
		(Transition.grid = new int[6][])[0] = new int[1];
		Transition.grid[1] = new int[1];
		Transition.grid[2] = new int[2];
		Transition.grid[3] = new int[10];
		Transition.grid[4] = new int[1];
		Transition.grid[5] = new int[1];
	}
	
	static void reset()
	{
		GameUtils.clearFlash();
		Transition.fadeMode = 0;
		Transition.fadeLevel = 0;
		Transition.slideOffset = 0;
		Transition.direction = -1;
		Transition.shakeTimer = 0;
		GameCanvas.overlayShown = false;
	}
	
	static void update()
	{
		if (Transition.active)
		{
			switch (Transition.phase)
			{
				case 1:
					// Only an empty pattern ends the armed state here. A non-empty one stays
					// active with phase 1.
					if (0 >= Transition.patterns[Transition.patternIndex].length)
					{
						Transition.active = false;
					}
					break;
			}
		}
		if (Transition.fadeMode != 0)
		{
			if (Transition.fadeMode == 1)
			{
				// A fade-in rises one level per update and stops at 10, so it takes ten frames
				// from 0. Mode 2 falls back to 0 in the same way.
				if (++Transition.fadeLevel >= 10)
				{
					Transition.fadeLevel = 10;
					Transition.fadeMode = 0;
				}
			}
			else if (Transition.fadeMode == 2)
			{
				if (--Transition.fadeLevel <= 0)
				{
					Transition.fadeLevel = 0;
					Transition.fadeMode = 0;
				}
			}
		}
		if (Transition.flashTimer >= 0)
		{
			// The layer is switched off on the update that finds the timer at 0. The timer then
			// drops to -1, which ends the flash.
			if (Transition.flashTimer == 0)
			{
				GameUtils.setEffectLayer(0, false);
			}
			--Transition.flashTimer;
		}
		if (Transition.pendingDelay <= 0)
		{
			GameUtils.setEffectLayer(4, true);
		}
		else
		{
			// For example, pendingDelay 16 picks index 0, and 1 picks the last entry. The value is
			// decremented afterwards, so the next frame moves one entry along.
			Transition.blindsPattern = Transition.shuffleTable[Transition.shuffleTable.length - Transition.pendingDelay];
			--Transition.pendingDelay;
		}
		GameUtils.refresh(GameUtils.activeLayer);
	}

	static void paint(final Graphics g)
	{
		if (Transition.fadeLevel > 0)
		{
			GameUtils.setClip(g, 0, 0, 176, 208);
			// Alpha goes in the top byte and scales with fadeLevel: level 10 gives 76, and level 5
			// gives 38.
			GameUtils.setAlphaColor(3699 | 76 * Transition.fadeLevel / 10 << 24);
			GameUtils.fillAlphaRect(g, 0, 0, 176, 208);
		}
		if (Transition.flashTimer >= 0)
		{
			GameUtils.paintFlash(g);
		}
		if (Transition.pendingDelay > 0)
		{
			GameUtils.paintPattern(g, Transition.blindsPattern);
		}
	}

	static void startFlash(final int n, final int n2, final int n3, final int n4)
	{
		GameUtils.setLayerEnabled(0, true);
		GameUtils.setRegion(0, 0, 176, 208);
		GameUtils.vibrate(0, 100, 1);
		// After this, the flash is painted for five updates (4 down to 0) before isDone returns
		// true.
		Transition.flashTimer = 4;
	}

	static boolean isDone()
	{
		return Transition.flashTimer < 0;
	}

	static void drawColoredLine(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int color)
	{
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	static void setDirection(final int direction)
	{
		Transition.direction = direction;
	}

	static void updateSlide()
	{
		// While a menu is open, the curtain stays frozen at its current offset.
		if (GameCanvas.activeMenu != -1)
		{
			return;
		}
		switch (Transition.direction)
		{
			case 0:
				Transition.slideOffset += 6;
				break;
			case 1:
				Transition.slideOffset -= 6;
				break;
		}
		int clamped;
		// The offset stays within 0 to 30. At 6 pixels a step, it closes or opens fully in five
		// frames.
		if (Transition.slideOffset > 30)
		{
			clamped = 30;
			Transition.slideOffset = clamped;
		}
		else if (Transition.slideOffset < 0)
		{
			clamped = 0;
			Transition.slideOffset = clamped;
		}
		else
		{
			clamped = Transition.slideOffset;
		}
		Transition.slideOffset = clamped;
	}

	static void paintCurtain(final Graphics g)
	{
		if (Transition.direction == -1)
		{
			return;
		}
		GameUtils.setClip(g, 0, 0, 176, 208);
		g.setColor(0);
		// Bars of height slideOffset are drawn from the top and bottom edges, so 0 draws nothing
		// visible.
		GameUtils.fillRect(g, 0, 0, 176, Transition.slideOffset);
		GameUtils.fillRect(g, 0, 208 - Transition.slideOffset, 176, Transition.slideOffset);
	}

	/**
	 * Everything outside frame 0's rectangle at (x, y) is filled with the colour before the frame
	 * is drawn. The four bands are clipped to the screen so they do not overlap.
	 */
	static void paintTiles(final Graphics g, final int x, final int y, final int color)
	{
		if (GameCanvas.sprites[0] == null)
		{
			return;
		}
		GameCanvas.sprites[0].getBounds(GameCanvas.rectBuffer, 0, x, y, 0);
		final int left = Math.max(0, GameCanvas.rectBuffer[0]);
		final int right = Math.min(GameCanvas.rectBuffer[2], 176);
		final int top = Math.max(0, GameCanvas.rectBuffer[1]);
		final int bottom = Math.min(GameCanvas.rectBuffer[3], 208);
		if (top > 0)
		{
			GameCanvas.drawPanel(g, 0, 0, 176, top, -1, color);
		}
		if (bottom < 208)
		{
			GameCanvas.drawPanel(g, 0, bottom, 176, 208 - bottom, -1, color);
		}
		if (left > 0)
		{
			// The side bands span only top to bottom, so they do not repaint the corners already
			// covered by the top and bottom bands.
			GameCanvas.drawPanel(g, 0, top, left, bottom - top, -1, color);
		}
		if (right < 176)
		{
			GameCanvas.drawPanel(g, right, top, 176 - right, bottom - top, -1, color);
		}
		GameCanvas.sprites[0].draw(g, 0, x, y, 0);
	}
	
	static void triggerShake()
	{
		// paintShake draws one nested rectangle per remaining tick, so the border starts 20
		// rectangles deep and thins by one each tickShake.
		Transition.shakeTimer = 20;
	}

	static void tickShake()
	{
		if (Transition.shakeTimer > 0)
		{
			--Transition.shakeTimer;
		}
	}

	static void paintShake(final Graphics graphics)
	{
		if (Transition.shakeTimer <= 0)
		{
			return;
		}
		for (int i = 0; i < Transition.shakeTimer; ++i)
		{
			// The colour darkens every two rings: for example, i = 4 subtracts 2 * 1048576 and 2
			// << 16 from the base. Each rectangle is inset by i on every side.
			graphics.setColor(16711680 - i / 2 * 1048576 - (i / 2 << 16));
			GameUtils.drawRect(graphics, i, i, Config.screenWidth - (i << 1), Config.screenHeight - (i << 1));
		}
	}
}
