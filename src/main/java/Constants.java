interface Constants
{
	/**
	 * This is integer division, so the default 16 fps gives 62 ms per frame, not 62.5. The value
	 * is fixed when the class loads, so later changes to Config.frameRate do not affect it.
	 */
	public static final int frameInterval = 1000 / Config.frameRate;
	
	/**
	 * Each angle is converted once, at class load, into GameUtils' angle units.
	 */
	public static final int angle120 = 1 * GameUtils.toFixed(Math.abs(120));
	public static final int angle240 = 1 * GameUtils.toFixed(Math.abs(240));
	public static final int angle20 = 1 * GameUtils.toFixed(Math.abs(20));
	public static final int angle180 = 1 * GameUtils.toFixed(Math.abs(180));
	public static final int angle60 = 1 * GameUtils.toFixed(Math.abs(60));
	public static final int angle150 = 1 * GameUtils.toFixed(Math.abs(150));
	public static final int angle156 = 1 * GameUtils.toFixed(Math.abs(156));
	public static final int angle166 = 1 * GameUtils.toFixed(Math.abs(166));
	public static final int angle171 = 1 * GameUtils.toFixed(Math.abs(171));
	public static final int angle125 = 1 * GameUtils.toFixed(Math.abs(125));
	public static final int angle200 = 1 * GameUtils.toFixed(Math.abs(200));
}
