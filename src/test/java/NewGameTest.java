import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game from the main menu reaches the first level, and the player walks. */
public class NewGameTest
{
	@Test
	public void newGameReachesTheFirstLevelAndThePlayerMoves() throws Exception
	{
		GameHost.toMainMenu();
		// New game is one entry below the top.
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		if (Boolean.TRUE.equals(GameHost.field("promptOpen")))
		{
			// progress exists: confirm overwriting it
			GameHost.press(GameHost.UP);
			GameHost.press(GameHost.FIRE);
		}
		GameHost.awaitScreen(14, 5000);
		// Select takes the difficulty that is highlighted.
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(4, 5000);
		GameHost.await("the level to load", new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				// the loading screen sets loadDone once its last step has run
				return GameCanvas.currentIndex == 0 && GameHost.screen() == 4 && Boolean.TRUE.equals(GameHost.field("loadDone"));
			}
		}, 30000);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(17, 10000);
		GameHost.skipCutscene();
		final int x = ((Entity) GameCanvas.playerActor).posX;
		// One second of right is enough to move the player some fixed-point units.
		GameHost.hold(GameHost.RIGHT, 1000);
		assertTrue("the player walked right", ((Entity) GameCanvas.playerActor).posX > x);
	}
}
