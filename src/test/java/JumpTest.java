import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the last normal level the player climbs the stairs right of the start onto the raised area and walks down into its fence (row 6): it jumps and lands past it. */
public class JumpTest
{
	@Test
	public void walkingIntoTheFenceJumpsIt() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.playLevel(7);
		final Entity player = GameCanvas.playerActor;
		// Walks right in 150 ms steps, up to 30 of them, until x reaches 100 px.
		for (int i = 0; i < 30 && player.posX < GameUtils.toFixed(100); ++i)
		{
			GameHost.hold(GameHost.RIGHT, 150);
		}
		// Tiles are 12 px; tile 1 is the raised area.
		assertTrue("on the raised area", GameCanvas.getTile(GameUtils.toPixels(player.posX) / 12, GameUtils.toPixels(player.posY) / 12) == 1);
		// the fence is one tile thick; the jump lands 3 tiles on from row 5
		for (int i = 0; i < 30 && player.posY < GameUtils.toFixed(96); ++i)
		{
			GameHost.hold(GameHost.DOWN, 150);
		}
		final int tileX = GameUtils.toPixels(player.posX) / 12;
		final int tileY = GameUtils.toPixels(player.posY) / 12;
		// y ≥ 96 px is tile row 8 (96 / 12), past the fence in row 6.
		assertTrue("past the fence, tile (" + tileX + ", " + tileY + ")", tileY >= 8 && tileX >= 7 && tileX <= 13);
	}
}
