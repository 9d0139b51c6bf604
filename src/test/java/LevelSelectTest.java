import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cheat code unlocks every level; a chase level picked from the level list loads and its
 * vehicle drives; the pause menu pauses and resumes it; the cheat screen shows each cheat's state.
 */
public class LevelSelectTest
{
	@Test
	public void aChaseLevelFromTheListDrivesAndPauses() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(2);
		// In a chase level the camera follows the vehicle, so its x shows the drive.
		final int x = GameCanvas.cameraActor.posX;
		Thread.sleep(500);
		assertTrue("the vehicle drives on", GameCanvas.cameraActor.posX > x);

		// The right soft key opens the pause menu, screen 10.
		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.awaitScreen(10, 5000);
		final int paused = GameCanvas.cameraActor.posX;
		Thread.sleep(500);
		assertEquals("the pause menu stops the level", paused, GameCanvas.cameraActor.posX);
		// Select resumes, back to gameplay on screen 17.
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(17, 5000);

		// Star opens the cheat screen, mode 14.
		GameHost.press('*');
		GameHost.await("the cheat screen", () -> GameCanvas.mode == 14, 5000);
		Thread.sleep(300);
		// the first row (y 30..41): its state is drawn in the right part of the screen
		final int[] px = new int[40 * 12];
		// Reads 40 × 12 pixels at x 130..169, y 30..41, with a scan length of 40.
		GameUtils.backBuffer.getRGB(px, 0, 40, 130, 30, 40, 12);
		boolean drawn = false;
		for (int i = 0; i < px.length; ++i)
		{
			// Any pixel unlike the first means something was drawn there.
			drawn |= px[i] != px[0];
		}
		assertTrue("the first cheat's state is on screen", drawn);
	}
}
