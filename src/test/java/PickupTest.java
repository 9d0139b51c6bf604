import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking right from the start of the first level over a weapon pickup takes it: the player holds that weapon. */
public class PickupTest
{
	@Test
	public void walkingOverAWeaponPickupTakesIt() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(0);
		// pathNodes[0] holds the weapon: 1 at the start, 2 after the pickup.
		assertEquals("the starting weapon", 1, GameCanvas.playerActor.pathNodes[0]);
		for (int i = 0; i < 20 && GameCanvas.playerActor.pathNodes[0] != 2; ++i)
		{
			// Up to 20 steps of 100 ms to the right.
			GameHost.hold(GameHost.RIGHT, 100);
		}
		assertEquals("the weapon of the pickup", 2, GameCanvas.playerActor.pathNodes[0]);
	}
}
