/**
 * Holds program-wide settings and counters as public static fields that any class can read or
 * reassign directly, with no validation or locking. In the code shown, Constants reads frameRate
 * once when it loads to derive frameInterval, and Transition.paintShake reads screenWidth and
 * screenHeight on every call. None of the fields is final, so each read sees the current value,
 * except where a value has already been copied into a constant such as frameInterval.
 */
final class Config
{
	/**
	 * paintShake sizes its border rectangles from these two fields on each call. The rest of
	 * Transition's painting uses the literals 176 and 208, so changing these fields resizes only
	 * that border.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	
	public static boolean soundEnabled = true;
	public static int score = 0;
	/**
	 * lives starts at 0 and maxLives at 7. Nothing in this class keeps lives within that cap, so
	 * any code that changes lives has to bound it itself.
	 */
	public static int lives = 0;
	public static boolean musicEnabled = true;
	public static boolean debugMode = false;
	public static boolean vibrateEnabled = true;
	public static boolean pausedFlag = false;
	public static boolean gameOverFlag = false;
	public static boolean hintsEnabled = true;
	public static boolean cheatFlag = false;
	public static boolean showFps = false;
	public static boolean godMode = false;
	/**
	 * Constants.frameInterval divides 1000 by this value once, when Constants loads. For example,
	 * 16 gives 62 ms after integer truncation. A value set later is never seen there, and 0 would
	 * make Constants fail to initialize with an ArithmeticException.
	 */
	public static int frameRate = 16;
	public static boolean fullscreen = true;
	public static int startLevel = 1;
	public static boolean tutorialDone = false;
	public static boolean bonusEnabled = false;
	public static boolean invertControls = false;
	public static boolean autoFire = true;
	public static boolean slowMotion = false;
	public static int maxTime = 3000;
	public static boolean shadowsOn = true;
	public static boolean traceMode = false;
	public static boolean logEnabled = false;
	public static boolean netEnabled = false;
	public static boolean ghostMode = false;
	public static int tileSize = 32;
	public static boolean gridOn = true;
	public static boolean helpShown = false;
	public static boolean introOn = true;
	/**
	 * The key codes start as distinct negative values from -7 to -2. Because they are mutable,
	 * assigning one at runtime can make it equal another code or noneCode.
	 */
	public static int keyLeftCode = -6;
	public static int keyRightCode = -7;
	public static int keyFireCode = -5;
	/**
	 * noneCode, noTarget and unsetValue all start at -1, so a comparison against any one of them
	 * also matches the other two.
	 */
	public static int noneCode = -1;
	public static int keyBackCode = -2;
	public static int keyMenuCode = -3;
	public static int keySoftCode = -4;
	public static boolean titleOn = true;
	public static boolean creditsShown = false;
	public static boolean replayMode = false;
	public static boolean tipsShown = false;
	public static boolean hardMode = false;
	public static int highScore = 0;
	public static int bestCombo = 0;
	public static int cellBits = 8;
	public static int cellBitsAlt = 8;
	public static boolean menuLoop = true;
	public static boolean listenKeys = true;
	public static boolean animateSprites = true;
	public static boolean flipX = false;
	public static int spriteSize = 32;
	public static int itemLimit = 10;
	public static boolean particlesOn = true;
	public static int wrapMode = 4;
	public static boolean pauseOnBlur = true;
	public static boolean muteFx = false;
	public static boolean vsyncOn = true;
	public static boolean safeArea = true;
	public static boolean scrollLock = true;
	public static boolean clampView = true;
	public static boolean debugDraw = false;
	public static boolean devMenu = false;
	public static boolean recordInput = false;
	public static boolean replayInput = true;
	public static boolean preloadAssets = false;
	public static boolean offlineMode = false;
	public static int maxLives = 7;
	public static int mapSize = 256;
	public static boolean fogOn = false;
	public static boolean rumble = true;
	public static boolean splashSkip = false;
	public static boolean demoMode = false;
	public static boolean sandbox = false;
	public static boolean timerVisible = false;
	public static boolean confirmExit = false;
	public static int noTarget = -1;
	public static boolean lockOrientation = false;
	public static int difficultyLevel = 4;
	public static boolean trailOn = false;
	public static boolean echoOn = false;
	public static boolean banner = false;
	public static boolean soundLoop = false;
	public static boolean cursorHidden = false;
	public static int maxPlayers = 6;
	public static boolean chatOn = false;
	public static boolean radarOn = false;
	public static boolean hudOn = false;
	public static int hudScale = 16;
	public static boolean autoSave = true;
	public static int saveSlots = 16;
	public static int retryCount = 3;
	public static int timeoutMs = 8000;
	public static int unsetValue = -1;
	public static int bufferSize = 256;
	public static boolean flashOn = false;
	public static boolean shakeOn = false;
	public static boolean blurOn = false;
	public static boolean glowOn = true;
	public static boolean outlineOn = true;
	public static boolean mirrorOn = false;
	public static boolean ghostTrail = false;
	public static boolean wobbleOn = true;
	public static boolean dimOn = false;
	public static boolean fadeOn = true;
	public static boolean tintOn = false;
	public static boolean zoomOn = false;
	public static boolean rotateOn = false;
	public static boolean bounceOn = false;
	public static boolean snapOn = false;
	public static int startPhase = 1;
	public static boolean trailFx = false;
	public static boolean pulseOn = false;
	public static boolean sparkOn = false;
	public static boolean dustOn = false;
	public static boolean smokeOn = true;
	public static boolean rainOn = false;
	public static boolean snowOn = false;
	public static boolean windOn = false;
	public static boolean leafOn = true;
	public static boolean waterOn = false;
	public static boolean fireOn = false;
	public static boolean lightOn = true;
	public static boolean shadeOn = true;
	public static boolean reflectOn = false;
	public static boolean refractOn = false;
	public static boolean bloomOn = true;
	public static int cursorSize = 16;
	public static boolean edgeOn = false;
	public static boolean cornerOn = false;
	public static boolean gridLines = false;
	public static boolean softKeys = true;
	public static boolean vibrateOnHit = false;
	public static boolean audioOn = false;
	public static boolean videoOn = true;
	public static boolean netSync = false;
	public static boolean replayOn = false;
	public static boolean recordOn = false;
	public static boolean logFile = false;
	public static boolean crashReport = false;
	public static boolean analyticsOn = true;
	public static boolean adsOn = true;
	public static boolean promoOn = true;
	public static boolean updateCheck = true;
	public static boolean autoPause = true;
	public static boolean focusLock = true;
	public static boolean menuAnim = true;
	public static boolean tutorialSkip = false;
	public static boolean extraLives = false;
	public static boolean secretOn = false;
	public static boolean cheatMenu = false;
	public static boolean debugHud = false;
	public static boolean fpsLimit = false;
	public static boolean lowMem = false;
	public static boolean compactMode = false;
	public static boolean largeFont = false;
	public static boolean colorBlind = true;
	public static boolean reduceMotion = false;
	public static boolean highContrast = false;
	public static boolean subtitles = true;
	public static boolean narration = false;
	public static boolean captions = false;
	public static boolean hapticOn = false;
	public static boolean touchOn = false;
	public static boolean mouseOn = false;
	public static boolean keyboardOn = true;
	public static boolean gamepadOn = true;
	public static boolean accelOn = false;
	public static boolean gyroOn = false;
	public static boolean compassOn = false;
	public static boolean locationOn = true;
	public static boolean cameraOn = false;
	public static boolean micOn = false;
	public static boolean networkOn = false;
	public static boolean cloudSave = false;
	public static boolean leaderboard = false;
	public static boolean achievements = true;
	public static boolean friendsOn = false;
	public static boolean chatFilter = false;
	public static boolean profanityFilter = false;
	public static boolean parentalLock = true;
	public static boolean ageGate = true;
	public static boolean regionLock = false;
	public static boolean betaBuild = false;
	public static boolean localeAuto = true;
	public static boolean rtlText = false;
	public static boolean fontSmooth = false;
	public static boolean kerningOn = false;
	public static boolean wordWrap = true;
	public static boolean hyphenOn = false;
	public static boolean capsLock = false;
	public static boolean numLock = false;
	public static boolean scrollMode = false;
	public static boolean stickyKeys = false;
	public static boolean repeatKeys = false;
	public static boolean dragOn = false;
	public static boolean dropOn = false;
	public static boolean pinchOn = false;
	public static boolean swipeOn = true;
	public static boolean longPress = false;
	public static boolean doubleTap = false;
	public static boolean hoverOn = false;
	public static boolean stylusOn = false;
	public static int repeatDelay = 250;
	public static boolean penPressure = false;
	public static boolean tiltOn = false;
	public static boolean shakeToReset = false;
	public static boolean voiceCmd = false;
	public static boolean gestureOn = false;
	public static boolean handedness = false;
	public static boolean leftHanded = false;
	public static boolean rightHanded = false;
	public static boolean oneHand = false;
	public static boolean bigButtons = false;
	public static boolean autoRotate = false;
	public static boolean portraitOn = true;
	public static boolean landscapeOn = true;
	public static boolean edgeSwipe = false;
	public static boolean cornerTap = false;
	public static boolean edgeBounce = false;
	public static boolean tapToStart = false;
	public static boolean holdToFire = false;
	public static boolean releaseFire = false;
	public static boolean chargeShot = false;
	public static boolean comboOn = false;
	public static boolean autoSelect = true;
	public static boolean quickMenu = false;
	public static boolean radialMenu = false;
	public static boolean tooltipOn = false;
	public static boolean helpBubbles = false;
	public static boolean hintArrows = false;
	public static boolean markers = false;
	public static boolean minimapOn = true;
	public static boolean compassHud = false;
	public static boolean coordsHud = false;
	public static boolean clockHud = false;
	public static int hudRows = 4;
	public static int hudCols = 2;
	public static boolean hudLocked = false;
}
