import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GloftJUPK headless in MicroEmulator (system class loader, so the test sees the game's
 * statics) and drives it with key presses through the host's display.
 */
final class GameHost
{
	/**
	 * Raw codes of the arrows, select and soft keys; number and star keys are sent as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() throws Exception
	{
		// a home of its own: MicroEmulator keeps the record store there, so each run starts unsaved
		final java.io.File home = java.io.File.createTempFile("gloftjupk", "home");
		// The temp file only reserves a unique name; it is replaced by a directory of that name.
		home.delete();
		home.mkdirs();
		// Set before the host starts, so the record store goes to the new home.
		System.setProperty("user.home", home.getPath());
		final Thread host = new Thread(new Runnable()
		{
			public void run()
			{
				// The system class loader is what lets GameCanvas statics read here be the running
				// game's.
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "GloftJUPK.jad", "GloftJUPK" });
			}
		});
		// Daemon, so the test JVM can end while the host thread still runs.
		host.setDaemon(true);
		host.start();
		await("the frame loop runs", new Condition()
		{
			public boolean holds() throws Exception
			{
				// A few frames must have run before keys are sent.
				return GameUtils.frameTick > 5;
			}
		}, 20000);
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits until the condition holds, failing after ms milliseconds. */
	static void await(final String what, final Condition condition, final long ms) throws Exception
	{
		final long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a condition that holds is never
		// reported as a timeout.
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
			}
			Thread.sleep(20);
		}
	}

	static void awaitScreen(final int screen, final long ms) throws Exception
	{
		await("screen " + screen, new Condition()
		{
			public boolean holds() throws Exception
			{
				return screen() == screen;
			}
		}, ms);
	}

	static int screen() throws Exception
	{
		return ((Integer) field("currentScreen")).intValue();
	}

	/** Whether the prompt of text id code (9 sound, 59 game over) is open. */
	static boolean prompt(final int code) throws Exception
	{
		return Boolean.TRUE.equals(field("promptOpen")) && ((Integer) field("promptId")).intValue() == code;
	}

	static Object field(final String name) throws Exception
	{
		// Only static fields of GameCanvas work, private ones included; get(null) fails on an
		// instance field.
		final Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Presses and releases a raw key, letting a few frames see it. */
	static void press(final int keyCode) throws Exception
	{
		// A hold of 3 frame intervals lets the game's update see the key down.
		hold(keyCode, 3 * Constants.frameInterval);
	}

	/** Holds a raw key down for ms milliseconds. */
	static void hold(final int keyCode, final int ms) throws Exception
	{
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(ms);
		display.keyReleased(keyCode);
		// Another 3 frames after release, so the next press is seen as a new press rather than a
		// held key.
		Thread.sleep(3 * Constants.frameInterval);
	}

	/** Presses the two keys that an open struggle (mode 13) prompts, freeing the grabbed player. */
	static void answerStruggle() throws Exception
	{
		final int[] keys = (int[]) field("comboKeys");
		for (int i = 0; i < keys.length; ++i)
		{
			// game key k is the number key k - 6
			press('0' + keys[i] - 6);
			// 500 ms between the two keys.
			Thread.sleep(500);
		}
	}

	/** After a death: waits for the game-over prompt, answers it with retry and waits for the level to stand again. */
	static void retry() throws Exception
	{
		await("the game-over prompt", new Condition()
		{
			public boolean holds() throws Exception
			{
				return prompt(59);
			}
		}, 10000);
		press(FIRE);
		await("the retry", new Condition()
		{
			public boolean holds() throws Exception
			{
				// Screen 17 with a living player means the level was restarted.
				return screen() == 17 && GameCanvas.playerActor != null && GameCanvas.playerActor.hp > 0;
			}
		}, 10000);
	}

	/** Starts the game and answers the sound prompt, up to the main menu. */
	static void toMainMenu() throws Exception
	{
		start();
		awaitScreen(3, 30000);
		// The first select answers the sound prompt; the second leaves the title.
		press(FIRE);
		press(FIRE);
		awaitScreen(6, 5000);
	}

	/** From the main menu, unlocks every level with the cheat code and plays level index from the list, its opening cutscene skipped. */
	static void playLevel(final int index) throws Exception
	{
		loadLevel(index);
		skipCutscene();
	}

	/** Waits for a level's opening cutscene (mode 2) and skips it with the right soft key, as a user would. */
	static void skipCutscene() throws Exception
	{
		await("the opening cutscene", new Condition()
		{
			public boolean holds() throws Exception
			{
				return GameCanvas.mode == 2;
			}
		}, 10000);
		press(SOFT_RIGHT);
		await("the cutscene to end", new Condition()
		{
			public boolean holds() throws Exception
			{
				// and the level's opening fade, which holds the pause key back, has ended
				return GameCanvas.mode == 0 && GameCanvas.screenFade == -1;
			}
		}, 10000);
	}

	/** Like playLevel, up to the start of gameplay (screen 17), where the opening cutscene runs. */
	static void loadLevel(final int index) throws Exception
	{
		// Typed at the main menu to unlock every level.
		final int[] cheat = { '*', '1', '9', '7', '3' };
		for (int i = 0; i < cheat.length; ++i)
		{
			press(cheat[i]);
		}
		// Two down from the top, then select.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		if (screen() == 14)
		{
			// no difficulty chosen yet: the difficulty list comes first
			press(FIRE);
		}
		// Screen 7 is the level list; index downs pick the entry from the top.
		awaitScreen(7, 5000);
		for (int i = 0; i < index; ++i)
		{
			press(DOWN);
		}
		press(FIRE);
		await("level " + index + " to load", new Condition()
		{
			public boolean holds() throws Exception
			{
				// Screen 4 alone is not enough: the level must be this index and its loading
				// finished.
				return screen() == 4 && GameCanvas.currentIndex == index && Boolean.TRUE.equals(field("loadDone"));
			}
		}, 30000);
		// Select leaves the finished loading screen for gameplay.
		press(FIRE);
		awaitScreen(17, 10000);
	}
}
