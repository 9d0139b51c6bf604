import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameUtils implements Constants {

	public static boolean startupFlag = true;

	private static int loadProgress;

	private static Image[] images;

	public static Sprite2[] sprites;

	public static Sprite2[] fonts;

	public static Sprite2[] effectSprites;

	public static Sprite mainSprite;

	private static int shakeTime;

	private static int shakeStrength;

	private static int shakeSeed;

	public static boolean stateFlag = false;

	public static int gameMode;

	static int[] counters = new int[4];

	public static int currentLevel = -1;

	static boolean levelOption;

	public static Entity playerEntity;

	public static Unit playerUnit;

	public static int unlockedLevel = 1;

	private static int completedLevel = 0;

	static boolean scriptRunning;

	private static String message;

	private static int noticeTimer;

	private static int noticeId;

	private static boolean pendingRedraw;

	private static boolean pendingExit;

	public static int tick;

	private static boolean pendingSave;

	private static boolean pendingReset;

	private static int[] menuItems;

	private static int menuSelection;

	private static int menuScroll;

	private static int menuItemCount;

	private static int menuVisibleRows;

	private static int[] intBuffer;

	static final int[] anchorPoint;

	private static int[] deltaBuffer;

	private static byte[] saveData;

	private static boolean progressFlag;

	private static boolean settingEnabled;

	private static ByteReader saveReader;

	private static int triggerCount;

	private static short[] triggerIds;

	private static byte[] triggerEntryCounts;

	private static int entryCount;

	private static short[] entryOffsets;

	private static byte[] scriptData;

	private static boolean[] entryActive;

	private static int[] entryStates;

	private static byte[] entryTypes;

	private static byte[] entryFlags;

	private static int[] entryWaits;

	private static int[] entryCursors;

	private static int[] entryEnds;

	private static int[] entryCounters;

	private static int[] entryValues;

	private static Entity[] entryEntities;

	private static Entity[] entryTargets;

	private static int activeEntryCount;

	private static int firstActiveEntry;

	private static boolean triggerSeen;

	private static short[] seenTriggers;

	private static boolean triggerFlag;

	static final boolean[] levelOptionAllowed;

	private static void drawMenu(Graphics graphics, int mode) {
		drawPanel(graphics, 0, 47, 176, 114, 0, -1811939328);
		// Rows are 15 apart and the block is centred near y=104. For example, 3 rows are drawn at
		// y = 90, 105 and 120.
		int y = 104 - (Math.min(menuItemCount, menuVisibleRows) - 1) * 7;
		for (int row = 0; row < Math.min(menuItemCount, menuVisibleRows); row++) {
			int index;
			// The row index wraps past the end of the list, but the highlight compares the
			// unwrapped row + menuScroll with menuSelection.
			if ((index = (menuScroll + row) % menuItemCount) >= 0) {
				// The top 4 bits of a menu item are masked off to get the text id.
				String label = getText(menuItems[index] & 0xfffffff);
				fonts[0].setText(label.toUpperCase());
				if (row + menuScroll == menuSelection) {
					fonts[0].setPalette(1);
					sprites[15].drawFrame(GameUtils.screenGraphics, 5, 88, y - 6, 0);
				} else {
					fonts[0].setPalette(2);
				}
				fonts[0].drawString(graphics, label.toUpperCase(), 88, y, 3);
			}
			y += 15;
		}
	}

	public static boolean isDirectionHeld(int direction, long duration) {
		// keyPressTime is the time of the last key press, so this measures how long the current
		// press has been held.
		return isDirectionDown(direction) && System.currentTimeMillis() - GameUtils.keyPressTime >= duration;
	}

	// Directions 0..7; odd ones are diagonals made of two neighbouring keys.
	public static boolean isDirectionDown(int direction) {
		switch (direction) {
			case 0:
				return isDirectionKeyDown(0);
			case 1:
				return GameUtils.isKeyDown(9) || (isDirectionKeyDown(0) && isDirectionKeyDown(3));
			case 2:
				return isDirectionKeyDown(3);
			case 3:
				return GameUtils.isKeyDown(15) || (isDirectionKeyDown(1) && isDirectionKeyDown(3));
			case 4:
				return isDirectionKeyDown(1);
			case 5:
				return GameUtils.isKeyDown(13) || (isDirectionKeyDown(1) && isDirectionKeyDown(2));
			case 6:
				return isDirectionKeyDown(2);
			case 7:
				return GameUtils.isKeyDown(7) || (isDirectionKeyDown(0) && isDirectionKeyDown(2));
			default:
				return false;
		}
	}

	private static int directionKey(int direction) {
		switch (direction) {
			case 0:
				return 8;
			case 1:
				return 14;
			case 2:
				return 10;
			case 3:
				return 12;
			case 4:
				return 11;
			case 5:
				return 18;
			case 6:
				return 19;
			default:
				return -1;
		}
	}

	/**
	 * Keys without a second binding map to themselves, so the caller simply checks the same key
	 * twice.
	 */
	static int alternateKey(int key) {
		switch (key) {
			case 8:
				return 1;
			case 10:
				return 3;
			case 11:
				return 5;
			case 12:
				return 4;
			case 14:
				return 2;
			default:
				return key;
		}
	}

	static boolean isDirectionKeyDown(int direction) {
		int key = directionKey(direction);
		return GameUtils.isKeyDown(key) || GameUtils.isKeyDown(alternateKey(key));
	}

	static boolean isDirectionKeyPressed(int direction) {
		int key = directionKey(direction);
		return GameUtils.isKeyPressed(key) || GameUtils.isKeyPressed(alternateKey(key));
	}

	// Octagonal approximation of the vector length.
	public static int approxLength(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int smaller = GameUtils.min(absX, absY);
		// For example, (3,4) gives 7 - 1 - 0 + 0 = 6, and (100,100) gives 200 - 50 - 25 + 6 = 131,
		// against a true length of about 141.
		return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
	}

	public static boolean isWithinDistance(int x1, int y1, int x2, int y2, int range) {
		return approxLength(x1 - x2, y1 - y2) < range;
	}

	public static final int[] newVector() {
		return new int[2];
	}

	public static final int[] newVector(int x, int y) {
		return new int[]{x, y};
	}

	public static final int[] subtract(int[] a, int[] b) {
		int[] result = new int[2];
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
		return result;
	}

	public static final void subtract(int[] a, int[] b, int[] result) {
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}

	public static final void add(int[] a, int[] b, int[] result) {
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	public static final void copy(int[] target, int[] source) {
		target[0] = source[0];
		target[1] = source[1];
	}

	// Scales the vector to unit length in 8.8 fixed point; very short vectors are left as they are.
	public static final void normalize(int[] v) {
		int length;
		if ((length = approxLength(v[0], v[1])) < 4) {
			return;
		}
		v[0] = GameUtils.toFixed(v[0]) / length;
		v[1] = GameUtils.toFixed(v[1]) / length;
	}

	private static int dot(int[] a, int[] b) {
		return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
	}

	public static boolean isAdjacentDirection(int direction, int reference) {
		// Adding 8 keeps the modulus non-negative, so reference 0 counts 7 as adjacent.
		return direction == (reference + 8 + 1) % 8 || direction == (reference + 8) % 8
				|| direction == (reference + 8 - 1) % 8;
	}

	public static int directionTo(int x1, int y1, int x2, int y2) {
		return directionBetween(new int[]{x1, y1}, new int[]{x2, y2});
	}

	public static int directionBetween(int[] from, int[] to) {
		int[] diff;
		normalize(diff = subtract(from, to));
		// diff points from "to" toward "from". 237/256 is about cos 22°, so a vector within
		// roughly 22° of an axis snaps to that axis; anything else falls into a diagonal quadrant.
		int dot2 = dot(Unit.directions[2], diff);
		int dot4 = dot(Unit.directions[4], diff);
		int dot6 = dot(Unit.directions[6], diff);
		int dot0 = dot(Unit.directions[0], diff);
		if (dot2 > 237) {
			return 2;
		}
		if (dot4 > 237) {
			return 4;
		}
		if (dot6 > 237) {
			return 6;
		}
		if (dot0 > 237) {
			return 0;
		}
		if (dot2 > 0 && dot4 > 0) {
			return 3;
		}
		if (dot2 > 0 && dot4 < 0) {
			return 1;
		}
		if (dot2 < 0 && dot4 > 0) {
			return 5;
		}
		if (dot2 < 0 && dot4 < 0) {
			return 7;
		}
		// This is reached when the vector was too short to normalize (all dots near 0), so
		// coincident points give direction 2.
		return 2;
	}

	public static final int length(int[] v) {
		return approxLength(v[0], v[1]);
	}

	public static final void scale(int factor, int[] v) {
		v[0] = factor * v[0] >> 8;
		v[1] = factor * v[1] >> 8;
	}

	public static final int directionFromReference(int[] v) {
		return directionBetween(v, Unit.focusPoint);
	}

	public static boolean hasElapsed(int since, int duration) {
		// The int subtraction still gives the right difference after tick wraps around.
		return tick - since >= duration;
	}

	public static int elapsedSince(int since) {
		return tick - since;
	}

	public static final int randomInclusive(int min, int max) {
		return GameUtils.random(min, max + 1);
	}

	// Sweeps box "moving" by "motion" against box "obstacle"; returns the entry time in 8.8 fixed point or -1.
	public static int sweepTest(int[] moving, int[] obstacle, int[] motion) {
		long entry = 0 << 16;
		long exit = 1 << 16;
		// With no motion on an axis, the boxes must already overlap strictly on that axis, or they
		// never meet.
		if (motion[0] == 0) {
			if (moving[0] >= obstacle[2] || moving[2] <= obstacle[0]) {
				return -1;
			}
		} else {
			// Each edge of the moving box is shifted 256 against the sign of the motion before
			// dividing by the motion. The swap below orders the two times whatever the sign.
			long near = ((long) (moving[0] - (motion[0] > 0 ? 256 : -256) - obstacle[2]) << 16) / motion[0];
			long far = ((long) (moving[2] - (motion[0] > 0 ? 256 : -256) - obstacle[0]) << 16) / motion[0];
			if (near > far) {
				long swap = near;
				near = far;
				far = swap;
			}
			if (near > entry) {
				entry = near;
			}
			if (far < exit) {
				exit = far;
			}
			if (entry > exit) {
				return -1;
			}
		}
		if (motion[1] == 0) {
			if (moving[1] >= obstacle[3] || moving[3] <= obstacle[1]) {
				return -1;
			}
		} else {
			long near = ((long) (moving[1] - (motion[1] > 0 ? 256 : -256) - obstacle[3]) << 16) / motion[1];
			long far = ((long) (moving[3] - (motion[1] > 0 ? 256 : -256) - obstacle[1]) << 16) / motion[1];
			if (near > far) {
				long swap = near;
				near = far;
				far = swap;
			}
			if (near > entry) {
				entry = near;
			}
			if (far < exit) {
				exit = far;
			}
			if (entry > exit) {
				return -1;
			}
		}
		return (int) (entry >> 8);
	}

	public static boolean lineIntersectsRect(int[] rect, int x1, int y1, int x2, int y2) {
		int[] box = new int[4];
		box[0] = rect[0];
		box[1] = rect[1];
		box[2] = rect[2];
		box[3] = rect[3];
		// This cheaply rejects segments that lie wholly beyond one side of the box.
		if (x1 < box[0] && x2 < box[0] || x1 > box[2] && x2 > box[2] || y1 < box[1] && y2 < box[1]
				|| y1 > box[3] && y2 > box[3]) {
			return false;
		}
		box[0] -= x1;
		box[1] -= y1;
		box[2] -= x1;
		box[3] -= y1;
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Side of the line for each corner of the box.
		int corner1 = dx * -box[1] + dy * box[0];
		int corner2 = dx * -box[3] + dy * box[0];
		int corner3 = dx * -box[1] + dy * box[2];
		int corner4 = dx * -box[3] + dy * box[2];
		// Each value is the cross product with the segment direction. The segment misses only when
		// all four corners lie strictly on one side, so a corner exactly on the line counts as a
		// hit.
		if (corner1 < 0 && corner2 < 0 && corner3 < 0 && corner4 < 0
				|| corner1 > 0 && corner2 > 0 && corner3 > 0 && corner4 > 0) {
			return false;
		}
		return true;
	}

	static boolean containsPoint(int x, int y, int[] rect) {
		return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
	}

	static Sprite2 getSpriteSet(int index, int group) {
		Sprite2 sprite = null;
		if (index != -1 && group != -1) {
			switch (group) {
				case 0:
					sprite = index == 7 ? Entity.sharedSprites[0] : Entity.sprites[index];
					break;
				case 1:
					sprite = sprites[index];
					break;
				case 2:
					sprite = Entity.sharedSprites[index];
					break;
				case 3:
					sprite = effectSprites[index];
					break;
				default:
					break;
			}
			return sprite;
		}
		return null;
	}

	static int offsetX(int x, int angle, int distance) {
		return x + projectX(distance, GameUtils.wrapAngle(angle));
	}

	static int offsetY(int y, int angle, int distance) {
		return y + projectY(distance, GameUtils.wrapAngle(angle));
	}

	static int projectX(int distance, int angle) {
		return distance * GameUtils.cos(angle) / GameUtils.fixedScale;
	}

	static int projectY(int distance, int angle) {
		return distance * GameUtils.sin(angle) / GameUtils.fixedScale;
	}

	/**
	 * Values are stored little-endian; 0x1234 becomes 0x34 then 0x12.
	 */
	private static void writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte) value;
		buffer[offset] = (byte) (value >> 8);
	}

	private static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	private static short readShort(byte[] buffer, int offset) {
		return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
	}

	static int[] delta(int x1, int y1, int x2, int y2, boolean flag) {
		// This returns the shared deltaBuffer, which the next call overwrites.
		deltaBuffer[0] = x2 - x1;
		deltaBuffer[1] = y2 - y1;
		return deltaBuffer;
	}

	static boolean isKeyTriggered(int key) {
		// Key 0 means any key.
		return key == 0 && GameUtils.pressedKey() != -1 || key > 0 && GameUtils.isKeyPressed(key);
	}

	// Shifts the point by the anchor flags (8 right, 1 h-center, 0x20 bottom, 2 v-center).
	private static int[] anchorPosition(int x, int y, int width, int height, int anchor, boolean mirrored) {
		if (mirrored) {
			width = -width;
			height = -height;
		}
		anchorPoint[0] = x;
		anchorPoint[1] = y;
		if ((anchor & 8) != 0) {
			anchorPoint[0] -= width;
		} else if ((anchor & 1) != 0) {
			anchorPoint[0] -= width >> 1;
		}
		if ((anchor & 0x20) != 0) {
			anchorPoint[1] -= height;
		} else if ((anchor & 2) != 0) {
			anchorPoint[1] -= height >> 1;
		}
		return anchorPoint;
	}

	private static void setMessage(String text) {
		message = text;
		GameUtils.showMessage(text);
	}

	private static void clearMessage() {
		message = null;
		GameUtils.hideMessage();
	}

	static void showNotice(int id) {
		noticeTimer = 30;
		noticeId = id;
	}

	private static void setLevelOption(boolean value) {
		// currentLevel must be a valid level index here. Levels not allowed keep their option
		// unchanged.
		if (!levelOptionAllowed[currentLevel]) {
			return;
		}
		levelOption = value;
	}

	private static byte readSaveByte(int index) {
		saveReader.position = index;
		return saveReader.data[saveReader.position++];
	}

	private static void writeSaveByte(int index, byte value) {
		saveReader.position = index;
		saveReader.data[saveReader.position++] = value;
	}

	/**
	 * The 15-byte record holds the setting at byte 1, unlocked level at 6, completed level at 7,
	 * current level at 13 and the progress flag at 14. resetSettings also sets bytes 2, 3 and 8.
	 */
	private static void saveSettings() {
		if (saveData == null) {
			saveData = new byte[15];
		}
		saveReader = new ByteReader(saveData);
		writeSaveByte(1, (byte) (settingEnabled ? 1 : 0));
		writeSaveByte(6, (byte) unlockedLevel);
		writeSaveByte(7, (byte) completedLevel);
		writeSaveByte(13, (byte) currentLevel);
		writeSaveByte(14, (byte) (progressFlag ? 1 : 0));
		try {
			GameUtils.writeRecord("JurassicPark", saveData);
		} catch (Exception ignored) {
		}
	}

	private static void loadSettings() {
		try {
			saveData = GameUtils.readRecord("JurassicPark");
		} catch (Exception ignored) {
			saveData = null;
		}
		// A record of any other length is discarded and replaced by defaults with progress
		// cleared.
		if (saveData != null && saveData.length == 15) {
			saveReader = new ByteReader(saveData);
			settingEnabled = readSaveByte(1) > 0;
			unlockedLevel = readSaveByte(6);
			completedLevel = readSaveByte(7);
			// The bytes are signed, so a stored currentLevel of -1 reads back as -1.
			currentLevel = readSaveByte(13);
			progressFlag = readSaveByte(14) > 0;
			return;
		}
		saveData = new byte[15];
		resetSettings(true);
	}

	private static void resetSettings(boolean resetProgress) {
		saveData[2] = 1;
		saveData[3] = 1;
		if (resetProgress) {
			saveData[6] = 1;
			unlockedLevel = 1;
			saveData[7] = 0;
			completedLevel = 0;
		}
		saveData[13] = -1;
		currentLevel = -1;
		saveData[8] = 1;
		progressFlag = false;
		saveSettings();
	}

	public static void drawText(int font, int palette, String text, int x, int y, int anchor) {
		fonts[font].setPalette(palette);
		fonts[font].drawString(GameUtils.screenGraphics, text, x, y, anchor);
	}

	public static void startShake(int strength, int duration) {
		// A shake already running is not replaced; forceShake overrides it and, when the strength
		// is above 1, also starts the last transition pattern.
		if (shakeTime <= 0) {
			shakeTime = duration;
			shakeStrength = strength;
			shakeSeed = GameUtils.random(0, 4);
		}
	}

	public static void forceShake(int strength, int duration) {
		shakeTime = duration;
		shakeStrength = strength;
		shakeSeed = GameUtils.random(0, 4);
		if (shakeStrength > 1 && !Unit.hidden) {
			Transition.begin(Transition.patterns.length - 1);
		}
	}

	private static void startEntry(int index, boolean marked) {
		// The previous run is stopped first, so an entity it still holds gets event 23 before the
		// slot is reused.
		stopEntry(index);
		entryActive[index] = true;
		entryStates[index] = -1;
		entryWaits[index] = -1;
		// entryOffsets must hold entryCount + 1 values, because each entry ends where the next one
		// starts.
		entryEnds[index] = entryOffsets[index + 1];
		entryCounters[index] = 0;
		entryValues[index] = 0;
		int cursor = entryOffsets[index] + 2;
		switch (entryTypes[index]) {
			case 2:
				{
					// The entity id is read little-endian from the two bytes after the 2-byte
					// header.
					short entityId = (short) ((scriptData[cursor + 1] & 0xff) << 8 | scriptData[cursor] & 0xff);
					cursor += 2;
					Entity entity;
					if ((entity = Entity.find(entityId)) != null) {
						entryEntities[index] = entity;
						entity.setMode(3);
						entity.handleEvent(22, -1, -1);
					}
					break;
				}
			case 3:
				cursor += 2;
				break;
			default:
				break;
		}
		// Two more bytes are skipped for every type before the cursor is stored.
		cursor += 2;
		entryCursors[index] = cursor;
		if (marked) {
			entryFlags[index] |= 2;
			return;
		}
		entryFlags[index] &= ~2;
	}

	private static void stopEntry(int index) {
		entryActive[index] = false;
		Entity entity;
		if ((entity = entryEntities[index]) != null) {
			entity.handleEvent(23, -1, -1);
		}
		entryEntities[index] = null;
		entryTargets[index] = null;
	}

	/**
	 * In script mode the script is ended first, so its entries are stopped before all entries are
	 * stopped again.
	 */
	private static void stopAllEntries() {
		if (gameMode == 2) {
			endScript();
		}
		for (int i = 0; i < entryCount; i++) {
			stopEntry(i);
		}
	}

	static boolean triggerScript(int triggerId) {
		if (playerUnit != null) {
			playerUnit.stop();
		}
		for (int i = 0; i < triggerCount; i++) {
			if (triggerIds[i] == triggerId) {
				int trigger = i;
				setGameMode(2);
				triggerFlag = false;
				triggerSeen = false;
				// Remember each level/trigger pair that has already run.
				int key = (currentLevel << 8) + trigger + 1;
				for (int slot = 0; slot < 128 && seenTriggers[slot] != 0 && !triggerSeen; slot++) {
					if (key == seenTriggers[slot]) {
						triggerSeen = true;
					}
				}
				if (!triggerSeen) {
					int slot;
					// When all 128 slots are used, new keys are not stored, so those triggers are
					// reported as unseen every time they run.
					for (slot = 0; slot < 128 && seenTriggers[slot] != 0; slot++) {}
					if (slot < 128) {
						seenTriggers[slot] = (short) key;
					}
				}
				scriptRunning = true;
				Unit.actionQueued = false;
				Unit.actionHeld = false;
				int first = 0;
				// A trigger's entries are stored contiguously in trigger order, so the first index
				// is the sum of the earlier counts. For example, counts {2,3,1} give trigger 2 its
				// entries starting at 5.
				for (int j = 0; j < trigger; j++) {
					first += triggerEntryCounts[j];
				}
				firstActiveEntry = first;
				activeEntryCount = triggerEntryCounts[trigger];
				for (int j = 0; j < activeEntryCount; j++) {
					startEntry(firstActiveEntry + j, false);
				}
				return true;
			}
		}
		return false;
	}

	static void restartTrigger(int triggerId, boolean marked) {
		for (int i = 0; i < triggerCount; i++) {
			if (triggerIds[i] == triggerId) {
				int first = 0;
				for (int j = 0; j < i; j++) {
					first += triggerEntryCounts[j];
				}
				for (int j = 0; j < triggerEntryCounts[i]; j++) {
					startEntry(first + j, marked);
				}
				return;
			}
		}
	}

	private static void endScript() {
		scriptRunning = false;
		for (int i = 0; i < activeEntryCount; i++) {
			stopEntry(firstActiveEntry + i);
		}
		playerEntity.handleEvent(23, -1, -1);
		setGameMode(0);
		Transition.finish(1);
	}
}
