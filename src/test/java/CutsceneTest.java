import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A level opens with a cutscene that the right soft key skips; its objectives are then listed, with their texts, from the pause menu. */
public class CutsceneTest
{
	@Test
	public void theOpeningCutsceneSkipsAndTheObjectivesAreListed() throws Exception
	{
		GameHost.toMainMenu();
		GameHost.loadLevel(0);
		GameHost.skipCutscene();
		assertEquals(17, GameHost.screen());

		GameHost.press(GameHost.SOFT_RIGHT);
		GameHost.awaitScreen(10, 5000);
		// Only the low 28 bits of the second entry are compared.
		assertEquals("Objectives is listed after Resume", 140, ((int[]) GameHost.field("menuItems"))[1] & 0xfffffff);
		GameHost.press(GameHost.DOWN);
		GameHost.press(GameHost.FIRE);
		GameHost.awaitScreen(18, 5000);
		// Three frame intervals let the list be drawn before lastMessage is read.
		Thread.sleep(3 * Constants.frameInterval);
		assertEquals("the last row drawn", "Level 1 objective 2", GameHost.field("lastMessage"));
	}
}
