import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking right in the first level passes its checkpoint; after a death there, retry stands at it, and the opening cutscene does not come back. */
public class CheckpointTest
{
	@Test
	public void retryAfterDeathStandsAtTheCheckpoint() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(0);
		// the damage zone below the way past the checkpoint kills the player
		for (int i = 0; i < 40 && !GameHost.prompt(59); ++i)
		{
			// Right up to x 136, then down into the damage zone.
			GameHost.hold(GameCanvas.playerActor.posX < GameUtils.toFixed(136) ? GameHost.RIGHT : GameHost.DOWN, 200);
		}
		GameHost.retry();
		// the checkpoint zone (id 400) holds the player again
		assertTrue(GameCanvas.containsPoint(GameCanvas.playerActor.posX, GameCanvas.playerActor.posY, Entity.findById(400).rect));

		// back left through the start, where zone 300 ran the opening cutscene on the first play
		for (int i = 0; i < 10 && GameCanvas.playerActor.posX > GameUtils.toFixed(30); ++i)
		{
			GameHost.hold(GameHost.LEFT, 200);
			assertTrue("no cutscene at x " + GameUtils.toPixels(GameCanvas.playerActor.posX), GameCanvas.mode != 2);
		}
		// Without this, the loop could run out of steps before crossing zone 300, and the cutscene
		// check would prove nothing.
		assertTrue("the player is back at the start", GameCanvas.playerActor.posX <= GameUtils.toFixed(30));
	}
}
