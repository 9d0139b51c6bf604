import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** On level index 3 the player walks down towards the raptors; one runs up and its bite lowers the player's hp. */
public class BiteTest
{
	@Test
	public void aRaptorReachesThePlayerAndItsBiteHurts() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(3);
		final Entity player = GameCanvas.playerActor;
		final int hp = player.hp;
		for (int i = 0; i < 80 && player.hp == hp; ++i)
		{
			if (player.posY < GameUtils.toFixed(180))
			{
				// down towards the raptors, short of the objective band across the map (y 200)
				GameHost.hold(GameHost.DOWN, 250);
			}
			Thread.sleep(250);
		}
		assertTrue(player.hp < hp);
		final Field attacker = Unit.class.getDeclaredField("pendingOwner");
		attacker.setAccessible(true);
		assertEquals(18, ((Entity) attacker.get(null)).kind);
	}
}
