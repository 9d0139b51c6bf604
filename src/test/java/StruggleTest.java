/*
 * Walks down level 0 until the game mode reads 13, presses each key in comboKeys, then waits for
 * the mode to leave 13 with the player in state 128 and checks hitSuccess.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking into the grabbing creature of level 0 opens the struggle; its two prompted keys free the player. */
public class StruggleTest
{
	@Test
	public void thePromptedKeysFreeTheGrabbedPlayer() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(0);
		final GameHost.Condition struggle = new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Integer) GameHost.field("mode")).intValue() == 13;
			}
		};
		// At most 40 holds of 100 ms each; the loop stops early once mode 13 shows.
		for (int i = 0; i < 40 && !struggle.holds(); ++i)
		{
			GameHost.hold(GameHost.DOWN, 100);
		}
		// If the walk ended without mode 13, this fails within a second, reporting the current
		// screen.
		GameHost.await("the struggle", struggle, 1000);
		GameHost.answerStruggle();
		GameHost.await("the struggle to end", new GameHost.Condition()
		{
			public boolean holds() throws Exception
			{
				return !struggle.holds() && GameCanvas.playerActor.state == 128;
			}
		}, 3000);
		assertEquals("the struggle is won", Boolean.TRUE, GameHost.field("hitSuccess"));
	}
}
