/**
 * Holds derived constants that are computed once, when the interface first loads, from Config and
 * GameUtils. Later changes to their sources do not update them.
 */
interface Constants
{
	/**
	 * Integer division gives 62 for the default frameRate of 16.
	 */
	public static final int frameInterval = 1000 / Config.frameRate;
	
	/**
	 * Each value is converted once, at class load, into GameUtils' 8.8 fixed point.
	 */
	public static final int fixed120 = 1 * GameUtils.toFixed(Math.abs(120));
	public static final int fixed240 = 1 * GameUtils.toFixed(Math.abs(240));
	public static final int fixed20 = 1 * GameUtils.toFixed(Math.abs(20));
	public static final int fixed180 = 1 * GameUtils.toFixed(Math.abs(180));
	public static final int fixed60 = 1 * GameUtils.toFixed(Math.abs(60));
	public static final int fixed150 = 1 * GameUtils.toFixed(Math.abs(150));
	public static final int fixed156 = 1 * GameUtils.toFixed(Math.abs(156));
	public static final int fixed166 = 1 * GameUtils.toFixed(Math.abs(166));
	public static final int fixed171 = 1 * GameUtils.toFixed(Math.abs(171));
	public static final int fixed125 = 1 * GameUtils.toFixed(Math.abs(125));
	public static final int fixed200 = 1 * GameUtils.toFixed(Math.abs(200));
}
