import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine base of GameCanvas: the frame loop, keys, fixed-point maths, random numbers, the
 * drawing helpers on the frame's Graphics, resource packs, strings and the record store.
 *
 * Formats (all numbers big-endian, as DataInputStream reads them):
 * - Pack ("/1" .. "/19"): int entryCount, then per entry: int length, length bytes. An entry of
 *   length 0 is absent (readAsset answers null).
 * - Typed array entry (loadData): byte kind, then 1 = int[] (int n, n ints), 2 = int[][] (int
 *   rows, per row int n and n ints).
 * - String entry (loadStrings): int base, int count, then count strings, each an unsigned short
 *   byte length and the bytes in the encoding set by setEncoding. String i lands at base + i.
 * - Fixed point is 8.8: one pixel is stepSize = 256 units.
 * - Angles are degrees, fullCircle = 360; sin and cos answer in units of fixedScale = 1024.
 */
abstract class GameUtils extends Canvas implements Runnable
{
	static final int stepSize = 256;
	static final int fullCircle = 360;
	static final int fixedScale = 1024;
	/**
	 * 256 << 8 = 65536, which is the sum of the weights in curvePoint.
	 */
	static final int fullScale = 256 << 8;

	static MIDlet midlet;
	static Display display;
	static GameUtils instance;
	static Graphics screenGraphics;
	static Image backBuffer;
	private static Thread loop;
	private static boolean running;

	static int frameDelta;
	static int frameTick;
	/**
	 * 1024 means one frame of exactly frameInterval ms.
	 */
	static int frameScale = 1024;
	private static long lastFrameTime;

	// keys
	private static final int KEY_COUNT = 20;
	/**
	 * held also serves as the lock shared by the key callbacks and the frame loop.
	 */
	private static final boolean[] held = new boolean[KEY_COUNT];
	private static int pendingPressed;
	private static int pressedThisFrame;
	private static int pendingLastKey = -1;
	private static int lastKey = -1;
	private static final int[] boundCodes = new int[16];
	private static final int[] boundKeys = new int[16];
	private static final boolean[] boundKeepAction = new boolean[16];
	private static int boundCount;
	static long keyPressTime;
	static boolean inputIdle = true;
	private static final int IDLE_MS = 5000;

	static boolean interrupted;
	static int pendingState = -1;
	static int activeLayer;

	// random
	static int seed = (int) System.currentTimeMillis();
	private static final Random rng = new Random();

	// curves
	static int curveX;
	static int curveY;

	// effect layers used by Transition
	private static boolean flashOn;
	private static int regionX, regionY, regionW, regionH;
	private static int alphaColor;

	// resources
	private static String openFile;
	private static byte[][] entries;
	private static String encoding = "UTF-8";
	private static String[] strings = new String[0];

	static Player music;

	GameUtils(final Object midletObject, final Object displayObject)
	{
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		instance = this;
		setFullScreenMode(true);
		backBuffer = Image.createImage(Config.screenWidth, Config.screenHeight);
		screenGraphics = backBuffer.getGraphics();
	}

	/** One frame of the game: logic and drawing into screenGraphics. */
	abstract void update();

	public void showScreen()
	{
		display.setCurrent(this);
	}

	final void start()
	{
		showScreen();
		running = true;
		lastFrameTime = System.currentTimeMillis();
		loop = new Thread(this);
		loop.start();
	}

	public final void run()
	{
		while (running)
		{
			final long begin = System.currentTimeMillis();
			// frameDelta is the real ms since the last frame. frameScale is that time in 1/1024
			// frames; 75 ms at an interval of 50 gives 1536.
			frameDelta = (int) (begin - lastFrameTime);
			lastFrameTime = begin;
			frameScale = (frameDelta << 10) / Constants.frameInterval;
			++frameTick;
			// Key events arrive on another thread. Presses collected since the last frame move
			// over in one step, so a tap shorter than a frame still shows for exactly one frame.
			synchronized (held)
			{
				pressedThisFrame = pendingPressed;
				pendingPressed = 0;
				lastKey = pendingLastKey;
				pendingLastKey = -1;
			}
			// Input counts as idle once no key has been pressed for 5 s.
			inputIdle = begin - keyPressTime > IDLE_MS;
			// Fetched anew each frame, so a clip or translation set in the last frame does not
			// carry over.
			screenGraphics = backBuffer.getGraphics();
			try
			{
				update();
			}
			catch (final Throwable t)
			{
				t.printStackTrace();
			}
			if (pendingState != -1 && interrupted)
			{
				interrupted = false;
			}
			repaint();
			serviceRepaints();
			final long spent = System.currentTimeMillis() - begin;
			try
			{
				// Sleeps out the rest of the frame, and at least 1 ms even when the frame ran
				// over.
				Thread.sleep(Math.max(1, Constants.frameInterval - spent));
			}
			catch (final InterruptedException e)
			{
				return;
			}
		}
	}

	protected final void paint(final Graphics g)
	{
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected final void showNotify()
	{
		// Keys are cleared on both notifications, since a key held across the interruption may
		// never report its release.
		pendingState = 0;
		onStop();
	}

	protected final void hideNotify()
	{
		interrupted = true;
		pendingState = -1;
		onStart();
	}

	/** The interruption begins. */
	protected void onStart()
	{
		clearKeys();
	}

	/** The interruption ends. */
	protected void onStop()
	{
		clearKeys();
	}

	static void shutdown()
	{
		running = false;
		// The loop thread is not interrupted from within itself. running = false ends it after the
		// current frame.
		if (loop != null && loop != Thread.currentThread())
		{
			loop.interrupt();
		}
		loop = null;
	}

	static void releaseAll()
	{
		stopMusic();
		releaseMusic();
		closeResource();
		strings = new String[0];
	}

	static void quit()
	{
		shutdown();
		releaseAll();
		if (midlet != null)
		{
			midlet.notifyDestroyed();
		}
	}

	static void refresh()
	{
		if (instance != null)
		{
			instance.repaint();
		}
	}

	static void refresh(final int layer)
	{
		refresh();
	}

	// ---------------------------------------------------------------- keys

	private static int gameKeyOf(final int code)
	{
		if (code == Config.keyLeftCode)
		{
			// Game keys: 1..4 are directions, 5 fire, 6..15 digits 0..9, 16 star, 17 pound, and 18
			// and 19 the codes Config names.
			return 18;
		}
		if (code == Config.keyRightCode)
		{
			return 19;
		}
		if (code == Config.keyFireCode)
		{
			return 5;
		}
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
		{
			return 6 + code - Canvas.KEY_NUM0;
		}
		if (code == Canvas.KEY_STAR)
		{
			return 16;
		}
		if (code == Canvas.KEY_POUND)
		{
			return 17;
		}
		return -1;
	}

	private int actionKeyOf(final int code)
	{
		int action = 0;
		try
		{
			action = getGameAction(code);
		}
		catch (final IllegalArgumentException e)
		{
			return -1;
		}
		switch (action)
		{
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.FIRE:
				return 5;
		}
		return -1;
	}

	/** Game keys of a raw key code: [0] its own (or bound) key, [1] its game action or -1. */
	private int[] keysOf(final int code)
	{
		for (int i = 0; i < boundCount; ++i)
		{
			if (boundCodes[i] == code)
			{
				return new int[] { boundKeys[i], boundKeepAction[i] ? actionKeyOf(code) : -1 };
			}
		}
		final int own = gameKeyOf(code);
		final int action = actionKeyOf(code);
		// Fire, and digits that carry a game action, report the action first and the digit second.
		// A 2 key mapped to UP gives {1, 8}.
		if (own == 5 || (own >= 6 && own <= 15 && action != -1))
		{
			return new int[] { action, own == 5 ? -1 : own };
		}
		return new int[] { own != -1 ? own : action, -1 };
	}

	protected final void keyPressed(final int code)
	{
		final int[] keys = keysOf(code);
		synchronized (held)
		{
			for (int i = 0; i < 2; ++i)
			{
				if (keys[i] >= 0)
				{
					held[keys[i]] = true;
					pendingPressed |= 1 << keys[i];
					// lastKey prefers the first game key of the code.
					if (i == 0 || pendingLastKey == -1)
					{
						pendingLastKey = keys[i];
					}
				}
			}
			keyPressTime = System.currentTimeMillis();
		}
	}

	protected final void keyReleased(final int code)
	{
		final int[] keys = keysOf(code);
		synchronized (held)
		{
			for (int i = 0; i < 2; ++i)
			{
				if (keys[i] >= 0)
				{
					held[keys[i]] = false;
				}
			}
		}
	}

	/**
	 * Binds a raw key code to a game key. keepAction true lets the key also report its game action
	 * (a direction or fire); false makes it report the bound game key alone.
	 */
	static void bindKey(final boolean keepAction, final int keyCode, final int gameKey)
	{
		int i = 0;
		// A code bound again replaces its binding. At most 16 codes fit.
		while (i < boundCount && boundCodes[i] != keyCode)
		{
			++i;
		}
		if (i == boundCount)
		{
			++boundCount;
		}
		boundCodes[i] = keyCode;
		boundKeys[i] = gameKey;
		boundKeepAction[i] = keepAction;
	}

	static boolean isKeyDown(final int gameKey)
	{
		// Also true for a tap already released within this frame.
		return gameKey >= 0 && gameKey < KEY_COUNT && (held[gameKey] || (pressedThisFrame & (1 << gameKey)) != 0);
	}

	static boolean isKeyPressed(final int gameKey)
	{
		return gameKey >= 0 && gameKey < KEY_COUNT && (pressedThisFrame & (1 << gameKey)) != 0;
	}

	static int pressedKey()
	{
		return lastKey;
	}

	static void clearKeys()
	{
		synchronized (held)
		{
			for (int i = 0; i < KEY_COUNT; ++i)
			{
				held[i] = false;
			}
			pendingPressed = 0;
			pressedThisFrame = 0;
			pendingLastKey = -1;
			lastKey = -1;
		}
	}

	static void resetInput()
	{
		clearKeys();
	}

	static void clearAll()
	{
		clearKeys();
	}

	// ---------------------------------------------------------------- maths

	static int toFixed(final int px)
	{
		return px << 8;
	}

	static int toPixels(final int fixed)
	{
		// The arithmetic shift floors, so -1 fixed is -1 px, not 0.
		return fixed >> 8;
	}

	static int fixedDiv(final int a, final int b)
	{
		// Both operands are fixed. The long shift keeps a << 8 from overflowing; 512 / 256 (2.0 /
		// 1.0) gives 512. A divisor of 0 answers 0.
		return b == 0 ? 0 : (int) (((long) a << 8) / b);
	}

	static int fixedSub(final int a, final int b)
	{
		return a - b;
	}

	static int abs(final int v)
	{
		return v < 0 ? -v : v;
	}

	static int min(final int a, final int b)
	{
		return a < b ? a : b;
	}

	static int maxOf(final int a, final int b)
	{
		return a > b ? a : b;
	}

	/** The view origin that centres focus: focus - halfView, never left of or above the map. */
	static int clamp(final int focus, final int halfView)
	{
		final int v = focus - halfView;
		// Only the lower edge is held; the far edge of the map is not checked here.
		return v < 0 ? 0 : v;
	}

	static int wrapAngle(final int angle)
	{
		// Negative angles wrap too: -90 gives 270.
		return ((angle % fullCircle) + fullCircle) % fullCircle;
	}

	static int sin(final int angle)
	{
		// 90 gives 1024. Results truncate toward 0.
		return (int) (Math.sin(Math.toRadians(angle)) * fixedScale);
	}

	static int cos(final int angle)
	{
		return (int) (Math.cos(Math.toRadians(angle)) * fixedScale);
	}

	/** Angle of the vector (dx, dy) in degrees, 0 along +x, growing towards +y. */
	static int angleOf(final int dx, final int dy)
	{
		// atan2 takes y first. Rounds half up, so (0, 10) gives 90 and (-1, 0) gives 180.
		return wrapAngle((int) Math.floor(Math.toDegrees(Math.atan2(dy, dx)) + 0.5));
	}

	/** Quadratic Bezier point at t/256 of the way, left in curveX and curveY. */
	static void curvePoint(final int x0, final int y0, final int cx, final int cy, final int x1, final int y1, final int t)
	{
		// t runs 0..256. The weights sum to (u+t)^2 = 65536, which >> 16 takes back out. The
		// products stay within int only while coordinates are below 32768 in size (128 px fixed).
		final int u = stepSize - t;
		curveX = (u * u * x0 + 2 * u * t * cx + t * t * x1) >> 16;
		curveY = (u * u * y0 + 2 * u * t * cy + t * t * y1) >> 16;
	}

	static boolean rectsOverlap(final int[] a, final int[] b)
	{
		// Boxes are half-open, so boxes whose edges only touch do not overlap.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** Whether point b (fixed) lies within the reach a[2] of point a (Unit.biteReach, meleeReach). */
	static boolean withinReach(final int[] a, final int[] b)
	{
		// a is {x, y, reach}; b is {x, y}.
		return GameCanvas.approxLength(a[0] - b[0], a[1] - b[1]) <= a[2];
	}

	// ---------------------------------------------------------------- random

	static int nextSeed()
	{
		return rng.nextInt();
	}

	/** A non-negative pseudo-random int from the seed. */
	static int random()
	{
		// A linear congruential step. Overflow wraps, and >>> 1 drops the sign bit.
		seed = seed * 1103515245 + 12345;
		return seed >>> 1;
	}

	static int randomInt(final int min, final int maxExclusive)
	{
		// An empty or reversed range answers min. Otherwise the result lies in min ..
		// maxExclusive-1.
		return maxExclusive <= min ? min : min + random() % (maxExclusive - min);
	}

	static boolean chance(final int percent)
	{
		// 0 never hits and 100 always does.
		return random() % 100 < percent;
	}

	// ---------------------------------------------------------------- drawing

	static void setColor(final int rgb)
	{
		screenGraphics.setColor(rgb);
	}

	static void fillRect(final int x, final int y, final int w, final int h)
	{
		screenGraphics.fillRect(x, y, w, h);
	}

	static void fillRect(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.fillRect(x, y, w, h);
	}

	static void drawRect(final int x, final int y, final int w, final int h)
	{
		screenGraphics.drawRect(x, y, w, h);
	}

	static void drawRect(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.drawRect(x, y, w, h);
	}

	static void setClip(final int x, final int y, final int w, final int h)
	{
		screenGraphics.setClip(x, y, w, h);
	}

	static void setClip(final Graphics g, final int x, final int y, final int w, final int h)
	{
		g.setClip(x, y, w, h);
	}

	static void drawImage(final Image img, final int x, final int y, final int anchor)
	{
		screenGraphics.drawImage(img, x, y, anchor);
	}

	static void setAlphaColor(final int argb)
	{
		alphaColor = argb;
	}

	/** A translucent fill in the colour of setAlphaColor, drawn as one RGB row per line. */
	static void fillAlphaRect(final Graphics g, int x, int y, int w, int h)
	{
		// The area is clipped to the clip rect first, so the row buffer holds only visible pixels.
		// drawRGB with processAlpha blends alphaColor.
		final int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		final int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
		x = Math.max(x, g.getClipX());
		y = Math.max(y, g.getClipY());
		w = right - x;
		h = bottom - y;
		if (w <= 0 || h <= 0)
		{
			return;
		}
		final int[] row = new int[w];
		for (int i = 0; i < w; ++i)
		{
			row[i] = alphaColor;
		}
		for (int j = 0; j < h; ++j)
		{
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}

	static void prepare()
	{
	}

	static void clearFlash()
	{
		flashOn = false;
	}

	/** Only effect layer 0, the flash, is ever drawn. */
	static void setEffectLayer(final int id, final boolean on)
	{
		if (id == 0)
		{
			flashOn = on;
		}
	}

	static void setLayerEnabled(final int id, final boolean on)
	{
		setEffectLayer(id, on);
	}

	static void setRegion(final int x, final int y, final int w, final int h)
	{
		regionX = x;
		regionY = y;
		regionW = w;
		regionH = h;
	}

	/** The white flash over the region while effect layer 0 is on. */
	static void paintFlash(final Graphics g)
	{
		if (flashOn)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(regionX, regionY, regionW, regionH);
		}
	}

	/**
	 * Blinds: the pattern holds eight nibbles, one per row of each 8-line band; a nibble n
	 * blackens n/16 of that row.
	 */
	static void paintPattern(final Graphics g, final int pattern)
	{
		g.setColor(0);
		for (int y = 0; y < Config.screenHeight; ++y)
		{
			// Row y uses nibble y & 7. A pattern of 0x8 blackens the left half of the first line
			// of every band.
			final int n = (pattern >>> ((y & 7) << 2)) & 15;
			if (n != 0)
			{
				g.fillRect(0, y, Config.screenWidth * n >> 4, 1);
			}
		}
	}

	/** Vibrates for ms milliseconds, times count (the device's tone of an effect). */
	static void vibrate(final int channel, final int ms, final int count)
	{
		if (display != null && Config.vibrateEnabled)
		{
			// channel is not used. The device vibrates for ms * count in one go.
			display.vibrate(ms * count);
		}
	}

	static void triggerEffect()
	{
		vibrate(0, 200, 1);
	}

	static void setValue(final int key, final int value)
	{
	}

	// ---------------------------------------------------------------- music

	static boolean isMusicPlaying()
	{
		return music != null && music.getState() == Player.STARTED;
	}

	static void stopMusic()
	{
		if (music != null)
		{
			try
			{
				music.stop();
			}
			catch (final Exception e)
			{
			}
		}
	}

	/** Drops the reference only: the player is a preloaded sound, used again later. */
	static void releaseMusic()
	{
		music = null;
	}

	// ---------------------------------------------------------------- resources

	static void openResource(final String file)
	{
		// The same pack is not read twice while it is open.
		if (file.equals(openFile) && entries != null)
		{
			return;
		}
		closeResource();
		try
		{
			final InputStream in = GameUtils.class.getResourceAsStream(file);
			final DataInputStream data = new DataInputStream(in);
			final int count = data.readInt();
			entries = new byte[count][];
			for (int i = 0; i < count; ++i)
			{
				final int length = data.readInt();
				if (length > 0)
				{
					// A length of 0 leaves the entry null.
					data.readFully(entries[i] = new byte[length]);
				}
			}
			data.close();
			openFile = file;
		}
		catch (final Exception e)
		{
			// A missing or short pack leaves no pack open, and readAsset then answers null.
			entries = null;
			openFile = null;
		}
	}

	/** Opens file and checks that it holds count entries from first on. */
	static void openResource(final String file, final int first, final int count)
	{
		openResource(file);
		if (entries == null || entries.length < first + count)
		{
			throw new RuntimeException("bad pack " + file);
		}
	}

	static void closeResource()
	{
		entries = null;
		openFile = null;
	}

	static byte[] readAsset(final int index)
	{
		return entries == null || index < 0 || index >= entries.length ? null : entries[index];
	}

	static Object loadData(final int index)
	{
		final byte[] bytes = readAsset(index);
		if (bytes == null)
		{
			return null;
		}
		try
		{
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			// Any kind but 2 is read as int[].
			final int kind = in.readByte();
			if (kind == 2)
			{
				final int[][] rows = new int[in.readInt()][];
				for (int r = 0; r < rows.length; ++r)
				{
					rows[r] = new int[in.readInt()];
					for (int i = 0; i < rows[r].length; ++i)
					{
						rows[r][i] = in.readInt();
					}
				}
				return rows;
			}
			final int[] a = new int[in.readInt()];
			for (int i = 0; i < a.length; ++i)
			{
				a[i] = in.readInt();
			}
			return a;
		}
		catch (final Exception e)
		{
			return null;
		}
	}

	static void setEncoding(final String name)
	{
		encoding = name;
	}

	/** Loads count string entries of file from entry first on into the string table. */
	static void loadStrings(final String file, final int count, final int first)
	{
		// The pack open before is reopened afterwards, so readAsset keeps reading it.
		final String previous = openFile;
		openResource(file);
		try
		{
			for (int entry = first; entry < first + count; ++entry)
			{
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAsset(entry)));
				final int base = in.readInt();
				final int n = in.readInt();
				// The table grows to hold base + n. Gaps stay null, and getString gives "" for
				// them.
				if (strings.length < base + n)
				{
					final String[] grown = new String[base + n];
					System.arraycopy(strings, 0, grown, 0, strings.length);
					strings = grown;
				}
				for (int i = 0; i < n; ++i)
				{
					final byte[] text = new byte[in.readUnsignedShort()];
					in.readFully(text);
					strings[base + i] = new String(text, encoding);
				}
			}
		}
		catch (final Exception e)
		{
			throw new RuntimeException("bad strings " + file + " " + e);
		}
		if (previous != null && !previous.equals(file))
		{
			openResource(previous);
		}
	}

	static String getString(final int index)
	{
		return index >= 0 && index < strings.length && strings[index] != null ? strings[index] : "";
	}

	// ---------------------------------------------------------------- record store

	static byte[] readRecord(final String storeName) throws Exception
	{
		final RecordStore store = RecordStore.openRecordStore(storeName, false);
		try
		{
			// Saves hold one record, id 1.
			return store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	static void writeRecord(final String storeName, final byte[] data) throws Exception
	{
		final RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			// The first write adds record 1; later writes overwrite it.
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}
}
