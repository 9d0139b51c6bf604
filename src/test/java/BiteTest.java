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
		// pendingOwner is a private static field of Unit, so it is read by reflection with
		// get(null).
		final Field attacker = Unit.class.getDeclaredField("pendingOwner");
		attacker.setAccessible(true);
		// The loop ends on the first hp change or after 40 s; after a timeout the hp assertion
		// fails.
		for (final long end = System.currentTimeMillis() + 40000; player.hp == hp && System.currentTimeMillis() < end;)
		{
			if (GameCanvas.mode == 13)
			{
				// a raptor's leap grabbed the player: break free, as a lost struggle ends in a fatal hold
				GameHost.answerStruggle();
			}
			else if (player.posY < GameUtils.toFixed(180))
			{
				// down towards the raptors in short steps, short of the objective band across the map (y 200),
				// whose message holds the level until a key is pressed
				GameHost.hold(GameHost.DOWN, 100);
			}
			Thread.sleep(20);
		}
		// the unit whose hit is the latest, read as soon as the hp drops
		final Entity biter = (Entity) attacker.get(null);
		assertTrue("hp " + player.hp + " of " + hp, player.hp < hp);
		// The message shows whether the player object was replaced and which screen was up.
		assertEquals("the latest hit's unit (same player: " + (GameCanvas.playerActor == player) + ", screen " + GameHost.screen() + ")", 18,
				biter == null ? -1 : biter.kind);
	}
}
