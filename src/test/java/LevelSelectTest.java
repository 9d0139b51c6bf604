import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat code unlocks every level; a chase level picked from the level list loads and its
 * vehicle drives; the pause menu pauses and resumes it.
 */
public class LevelSelectTest
{
	@Test
	public void aChaseLevelFromTheListDrivesAndPauses() throws Exception
	{
		GameHost.toMainMenu();
		final int[] cheat = { '*', '1', '9', '7', '3' };
		for (int i = 0; i < cheat.length; ++i)
		{
			GameHost.press(cheat[i]);
		}
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		if (GameHost.screen() == 14)
		{
			// no difficulty chosen yet: the difficulty list comes first
			GameHost.press(GameHost.FIRE);
		}
		GameHost.awaitScreen(7, 5000);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.await("the chase level to load", new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				return GameHost.screen() == 4 && GameCanvas.currentIndex == 2 && Boolean.TRUE.equals(GameHost.field("confirmed"));
			}
		}, 30000);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(17, 10000);
		final int x = GameCanvas.cameraActor.posX;
		Thread.sleep(1500);
		assertTrue("the vehicle drives on", GameCanvas.cameraActor.posX > x);

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.awaitScreen(10, 5000);
		final int paused = GameCanvas.cameraActor.posX;
		Thread.sleep(500);
		assertEquals("the pause menu stops the level", paused, GameCanvas.cameraActor.posX);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(17, 5000);
	}
}
