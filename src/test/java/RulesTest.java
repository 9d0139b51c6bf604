import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Rules the jobs rest on, run on GameCanvas's own code without the host. */
public class RulesTest
{
	private static Object call(final String name) throws Exception
	{
		final Method m = GameCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	private static void set(final String name, final Object value) throws Exception
	{
		final Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static int[][] results(final long millis) throws Exception
	{
		final Unit player = new Unit();
		// Health row is 30 / 60 of 500 = 250.
		player.maxHp = 60;
		((Entity) player).hp = 30;
		// buildResults reads the static player, so this unit must be set first.
		GameCanvas.playerActor = player;
		set("hitsTaken", Integer.valueOf(2));
		set("clearCount", Integer.valueOf(3));
		set("bonus", Integer.valueOf(1));
		set("elapsedMillis", Long.valueOf(millis));
		call("buildResults");
		final Field f = GameCanvas.class.getDeclaredField("resultRows");
		f.setAccessible(true);
		return (int[][]) f.get(null);
	}

	/** Results: 150 a hit, 50 a clear, a share of 500 for health, time bands, -100 a restart. */
	@Test
	public void resultsScoreEachRowAndTheTimeBands() throws Exception
	{
		// 139999 ms gives 139 whole seconds, still in the 1500 band.
		int[][] rows = results(139999L);
		// 2 hits × 150.
		assertEquals(300, rows[0][1]);
		// 3 clears × 50.
		assertEquals(150, rows[1][1]);
		assertEquals(250, rows[2][1]);
		assertEquals(139, rows[3][0]);
		assertEquals(1500, rows[3][1]);
		// bonus 1 gives one -100 row.
		assertEquals(-100, rows[4][1]);
		// The last row sums the others: 2100.
		assertEquals(300 + 150 + 250 + 1500 - 100, rows[5][1]);
		// From 140000 ms the band drops to 1000, and by 180000 ms to 500.
		assertEquals(1000, results(140000L)[3][1]);
		assertEquals(500, results(180000L)[3][1]);
	}

	/** Level texts (ids from 1000) are read at 170 on; below 1000 ids are read as they are. */
	@Test
	public void textIdsFromAThousandReadTheLevelPack() throws Exception
	{
		GameUtils.loadStrings("/2", 1, 0);
		GameUtils.loadStrings("/2", 1, 2);
		final Method getText = GameCanvas.class.getDeclaredMethod("getText", int.class);
		getText.setAccessible(true);
		// 1002 reads string 170 + (1002 − 1000) = 172.
		assertEquals(GameUtils.getString(172), getText.invoke(null, Integer.valueOf(1002)));
		assertEquals(GameUtils.getString(39), getText.invoke(null, Integer.valueOf(39)));
		// A negative id gives null.
		assertNull(getText.invoke(null, Integer.valueOf(-1)));
	}
}
