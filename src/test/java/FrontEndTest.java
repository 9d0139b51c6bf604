import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The user's path through the front end: splash, title, sound prompt, menu, promotion, options, help, about, exit. */
public class FrontEndTest
{
	/**
	 * Moves the menu's selection down downs times and selects it. A press that lands while the menu
	 * clears its keys, at the end of its update, is lost, so a press that changed nothing is made again.
	 */
	private static void choose(final int downs, final int screen) throws Exception
	{
		for (int i = 0; i < downs; ++i)
		{
			// The index before the press; the press counts as taken only once the index differs
			// from it.
			final Object from = GameHost.field("itemIndex");
			// A menu at its last item may never change index here, so that press is made up to
			// three times and then given up.
			until(GameHost.DOWN, () -> !from.equals(GameHost.field("itemIndex")));
		}
		// Exit opens a prompt on the menu itself, so screen 6 with a prompt open also counts as
		// selected.
		until(GameHost.FIRE, () -> GameHost.screen() != 6 || Boolean.TRUE.equals(GameHost.field("promptOpen")));
		GameHost.awaitScreen(screen, 5000);
	}

	private static void until(final int key, final GameHost.Condition done) throws Exception
	{
		// Up to three presses, each followed by up to 25 × 20 ms = 500 ms for the change to show.
		for (int tries = 0; tries < 3 && !done.holds(); ++tries)
		{
			GameHost.press(key);
			for (int t = 0; t < 25 && !done.holds(); ++t)
			{
				Thread.sleep(20);
			}
		}
	}

	private static void back() throws Exception
	{
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.awaitScreen(6, 5000);
	}

	/** Distinct colours in the frame, to tell a drawn screen from an empty one. */
	private static int colours() throws Exception
	{
		// 176 × 208 is the whole frame; a blank or one-colour screen gives very few distinct
		// values.
		final int[] px = new int[176 * 208];
		GameUtils.backBuffer.getRGB(px, 0, 176, 0, 0, 176, 208);
		final java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
		for (int i = 0; i < px.length; ++i)
		{
			set.add(px[i]);
		}
		return set.size();
	}

	/** Rows of the frame between y 20 and 180 with more than the background colour: text rows of notice 135, once shown. */
	private static int noticeRows;

	/** Select leads on from screen from to the promotion screen, which closes to a drawn menu. */
	private static void promotion(final int from) throws Exception
	{
		GameHost.awaitScreen(from, 15000);
		GameHost.await("the promotion screen", () -> {
			// Measures the notice only once; 300 ms lets the promotion screen finish drawing
			// first.
			if (GameHost.screen() == 26 && noticeRows == 0)
			{
				Thread.sleep(300);
				final int[] px = new int[176 * 160];
				GameUtils.backBuffer.getRGB(px, 0, 176, 0, 20, 176, 160);
				// Each pass scans one row and then jumps to the start of the next; from i = 3 ×
				// 176 + 10, the next row starts at 4 × 176 = 704.
				for (int i = 0; i < px.length; i = (i / 176 + 1) * 176)
				{
					// Stops at the first pixel unlike the top-left one, or at column 175.
					while (i % 176 < 175 && px[i] == px[0])
					{
						++i;
					}
					// A row counts once if any pixel differs from the top-left background.
					noticeRows += px[i] != px[0] ? 1 : 0;
				}
			}
			// Select is pressed on every poll until screen 27 shows, since single presses can be
			// lost between screens.
			if (GameHost.screen() != 27)
			{
				GameHost.press(GameHost.FIRE);
			}
			return GameHost.screen() == 27;
		}, 30000);
		// Select closes screen 27, back to the menu.
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(6, 30000);
		Thread.sleep(300);
		assertTrue("the menu is drawn", colours() > 4 && GameCanvas.sprites[17] != null);
	}

	@Test
	public void startsToTheMainMenuWalksItAndExits() throws Exception
	{
		GameHost.start();
		// Screen 2 comes first, then screen 3 within 30 s.
		GameHost.awaitScreen(2, 5000);
		GameHost.awaitScreen(3, 30000);
		GameHost.await("the sound prompt", new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				return GameHost.prompt(9);
			}
		}, 5000);
		// One press answers the sound prompt and leaves the title on screen.
		GameHost.press(GameHost.FIRE);
		assertFalse("the prompt is answered", ((Boolean) GameHost.field("promptOpen")).booleanValue());
		assertEquals(3, GameHost.screen());
		// A second press leaves the title for the menu.
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(6, 5000);
		Thread.sleep(300);
		assertTrue("the menu is drawn", colours() > 4);

		// command 115 from a zone of level 0, then the final credits, reach the promotion screen
		GameHost.playLevel(0);
		GameCanvas.playerActor.moveTo(GameUtils.toFixed(72), GameUtils.toFixed(312));
		promotion(4);
		GameHost.playLevel(7);
		GameCanvas.playerActor.moveTo(GameUtils.toFixed(324), GameUtils.toFixed(330));
		promotion(24);
		// More lit rows than one font line means the notice was drawn over two lines.
		assertTrue("notice 135 keeps its line break", noticeRows > GameCanvas.fonts[0].getHeight());
		// The promotion entry is three down from the top.
		choose(3, 27);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(6, 5000);
		// Each following entry is one further down; the right soft key returns to the menu.
		choose(1, 8);
		back();
		choose(1, 13);
		back();
		choose(1, 19);
		back();
		choose(1, 6);
		assertEquals("exit asks first", 20, ((Integer) GameHost.field("promptId")).intValue());
		// Up moves to the upper answer of the exit prompt before it is selected.
		GameHost.press(GameHost.UP);
		GameHost.press(GameHost.FIRE);
		GameHost.await("the MIDlet to end", new GameHost.Condition()
		{
			public boolean holds()
			{
				return !(MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK);
			}
		}, 5000);
	}
}
