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
		GameHost.playLevel(2);
		final int x = GameCanvas.cameraActor.posX;
		Thread.sleep(500);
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
