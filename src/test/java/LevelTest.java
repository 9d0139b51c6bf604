import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first level is lost when the player dies (retry restarts it) and won at its exit. */
public class LevelTest
{
	@Test
	public void deathAsksToRetryAndTheExitWinsTheLevel() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.press(GameHost.FIRE);
		GameHost.await("the level to load", new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				return GameHost.screen() == 4 && Boolean.TRUE.equals(GameHost.field("loadDone"));
			}
		}, 30000);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(17, 10000);
		GameHost.skipCutscene();
		final Entity player = GameCanvas.playerActor;
		final int startX = player.posX;

		// Zero hp kills the player on the next update.
		player.hp = 0;
		GameHost.retry();
		GameHost.skipCutscene();
		// A retry puts the player back at the level's start x.
		assertEquals(startX, GameCanvas.playerActor.posX);

		// the exit pad lies at tiles 26..28 of the 12 px grid
		GameCanvas.playerActor.moveTo(GameUtils.toFixed(324), GameUtils.toFixed(330));
		// Screen 24 follows the won level.
		GameHost.awaitScreen(24, 15000);
	}
}
