/*
 * Runs a whole turn-based battle game on one FullCanvas. A worker thread, started from showNotify,
 * loops: updateGame advances whatever screenMode selects, then run asks for a repaint, spins until
 * paint clears repaintPending, and sleeps out the rest of frameDelay. In screenMode 40, runFrame
 * moves battleState through player selection (0 to 3), the other side's moves (10 to 13), phase
 * changes and popups (20 to 25), action resolution (30 to 35), and story or fallen-general
 * messages (40 to 49). keyPressed only records pendingKey, keyDirX and keyDirY, which the frame
 * code consumes. Stages come from /res/s<side>.bin and /res/s<side>-<chapter>.bin, progress is
 * kept in the "save" and "para" record stores, and nearly all state is static and shared across
 * methods.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class BattleCanvas extends FullCanvas implements Runnable {

	/**
	 * Tone player created by initSound during startup. It stays null before that, which playBgm
	 * and hideNotify check for.
	 */
	private static Sound sound;
	/**
	 * Raw key codes compared with the value passed to keyPressed. The negative ones are the soft
	 * and send keys; 53, 50, 56, 52 and 54 are the character codes of the digits 5, 2, 8, 4 and 6.
	 */
	private static final byte KEY_LEFT_SOFT = -6;
	private static final byte KEY_RIGHT_SOFT = -7;
	private static final byte KEY_SEND = -10;
	private static final byte KEY_5 = 53;
	private static final byte KEY_2 = 50;
	private static final byte KEY_8 = 56;
	private static final byte KEY_4 = 52;
	private static final byte KEY_6 = 54;
	/**
	 * All drawing happens inside a 128 by 128 square at offsetX, offsetY. The map viewport inside
	 * it is 128 wide and 80 tall and starts 12 pixels down, below the weather strip, with an info
	 * panel underneath.
	 */
	private static final int MAP_PANEL_SIZE = 128;
	private static final int PANEL_SIZE = 128;

	// tone sequence played as background music
	private static byte[] music;

	/**
	 * System face, plain style, small size in the MIDP Font constants. It is used for wrapped text
	 * and menus, so wrap widths are measured with it.
	 */
	private static final Font smallFont = Font.getFont(0, 0, 8);

	public static Font currentFont;

	private static MIDMain midlet;

	/**
	 * Graphics anchor combinations: 20 is TOP|LEFT (16 + 4), 36 BOTTOM|LEFT (32 + 4), 33
	 * BOTTOM|HCENTER (32 + 1), 17 TOP|HCENTER (16 + 1), 24 TOP|RIGHT (16 + 8) and 3
	 * HCENTER|VCENTER (1 + 2).
	 */
	private static final int ANCHOR_TOP_LEFT = 20;
	private static final int ANCHOR_BOTTOM_LEFT = 36;
	private static final int ANCHOR_BOTTOM_HCENTER = 33;
	private static final int ANCHOR_TOP_HCENTER = 17;
	private static final int ANCHOR_TOP_RIGHT = 24;
	private static final int ANCHOR_CENTER = 3;

	/**
	 * Interior fill used by drawFrame, and the colour of the loading bar.
	 */
	private static final int COLOR_PANEL = 0x00DDCC9E;
	private static final int COLOR_WHITE = 0x00FFFFFF;

	// text color
	private static final int COLOR_MENU_TEXT = 0x00FFEEDD;
	/**
	 * Background of the selected row in the battle action popup and in the save and load lists.
	 */
	private static final int COLOR_HIGHLIGHT = 0x00114400;

	// top left corner of the 128x128 play area
	private static int offsetX, offsetY;

	// actual screen size
	private static int screenWidth, screenHeight;

	/**
	 * Text line height in pixels, fixed at 12 by the constructor. Rows are spaced lineHeight + 1
	 * in text boxes, lineHeight + 2 in the menus and lineHeight + 4 in the save lists.
	 */
	private static int lineHeight;

	/**
	 * Width and height of the centred battle popup drawn by drawLongMessage. showBattlePopup also
	 * wraps its text to this width.
	 */
	private static int messageWidth;

	private static int messageHeight;

	/**
	 * Selected row in the list screens 20, 25, 26, 30 and 31. itemCount is that list's row count
	 * and the wrap-around bound in handleInput; in mode 11 it is instead the number of generals
	 * shown.
	 */
	private static int menuIndex;

	private static int itemCount;

	/**
	 * First visible line of a wrapped text box or save list. In mode 16 it is a pixel distance
	 * instead, growing as the text scrolls up.
	 */
	private static int scrollOffset;

	/**
	 * Selected general in the army screen (mode 11). It counts the player's living generals in
	 * units order, so it is not a units index.
	 */
	private static int listCursor;

	/**
	 * units index of the general under listCursor. drawUnitMenu sets it while painting and
	 * handleInput reads it when the army type changes, so it relies on a paint having happened
	 * after listCursor moved.
	 */
	private static int infoUnit;

	// scroll position of the map in pixels
	private static int mapOffsetY;

	/**
	 * Together with mapOffsetY, the pixel position of map cell (0,0) relative to the viewport's
	 * top-left corner. Both are zero or negative and are clamped to no less than 128 - mapCols *
	 * 16 and 80 - mapRows * 10.
	 */
	private static int mapOffsetX;

	/**
	 * Extra shift added by centerOnUnit. loadImages sets it to 8 horizontally and 1 vertically.
	 */
	private static int centerOffsetX;

	private static int centerOffsetY;

	/**
	 * Six entries. handleInput mode 20 acts on indexes 0 to 5, and drawScreen appends the sound on
	 * or off word to entry 4.
	 */
	private static final String[] mainMenuItems = { "踏上征途", "史册载入",
			"知己知彼", "武将技能", "音效:", "解甲归田" };

	/**
	 * Battle menu labels shown while battleState is 0. battleMenuActive, which has a different
	 * first label, replaces it in any other state. Both have eight entries, matching handleInput's
	 * mode 25 cases.
	 */
	private static final String[] battleMenuIdle = { "下一部队", "回合结束",
			"胜负条件", "记载史册", "史册载入", "知己知彼", "武将技能", "鸣金收兵" };

	private static final String[] battleMenuActive = { "返回战场", "回合结束",
			"胜负条件", "记载史册", "史册载入", "知己知彼", "武将技能", "鸣金收兵" };

	/**
	 * Six save-slot labels, built once by loadSaveSlots and then kept. saveGame replaces the label
	 * of the slot it writes. Slot n is stored in record n + 1, and slot 0, shown as A, is the
	 * autosave.
	 */
	private static String[] saveSlots;

	/**
	 * Cursor and entry count of the action popup shown in battleState 2.
	 */
	public static int menuCursor, menuCount;

	private static int menuWidth, menuHeight;

	/**
	 * Has two uses: the top edge of the action popup in viewport pixels during battleState 2, and
	 * the first visible general in the army screen (mode 11).
	 */
	private static int listTop;

	// menu popup position
	private static int popupX;

	/**
	 * Action popup entries: 0 attacks, 1 ends the unit's action, and any larger value is the
	 * unit's skill plus one. getStrategyName gives each entry's label.
	 */
	private static byte[] menuActions;

	/**
	 * Current screen. Values used here: 0 startup, 1 and 100 loading, 2 and 3 title, 4 and 5
	 * battle won or lost, 6 and 7 after a battle, 10 stage title, 11 army setup, 12 cell details,
	 * 13 battle preparation, 16 scrolling text, 18 message box, 19 timed pause, 20 main menu, 25
	 * battle menu, 26 side choice, 30 save list, 31 load list, 40 battle map, and 41 to 43 story
	 * scenes.
	 */
	public static byte screenMode;

	/**
	 * Mode of the previous update. Several modes compare it with their own value so their setup
	 * code runs only on their first frame.
	 */
	private static byte lastMode;

	/**
	 * visibleRows is the number of lines in a message box: (128 - 12 - 13) / 12 = 8 with the fixed
	 * line height. gridCols is the number of generals shown side by side in the army screen.
	 */
	private static int visibleRows, gridCols;

	/**
	 * Mode entered when a message box, timed pause or scrolling text ends.
	 */
	private static byte nextMode;

	/**
	 * State entered when a battle popup (state 21) or an event wait (state 47) ends.
	 */
	private static byte nextBattleState;

	private static byte battleState;

	/**
	 * resultText is the win and lose condition text built by initMapState. message is the message
	 * box title, text appended to the ending scroll, or a level-up line, depending on the screen.
	 */
	private static String resultText, message;

	/**
	 * blinkPhase toggles between 0 and 1 to animate sprites and arrows. cursorCol and cursorRow
	 * are the map cell under the cursor.
	 */
	private static short blinkPhase, cursorCol, cursorRow;

	/**
	 * animTick counts frames within an action animation. frameCounter counts all frames and wraps
	 * past 0x3fffffff. pulse and pulseStep bounce the title prompt's colour between 0 and 255 in
	 * steps of 10.
	 */
	private static int animTick, frameCounter, pulse, pulseStep;

	// held and pressed direction keys
	private static byte keyDirY, keyDirX;

	/**
	 * Scratch for the other side's turn: weakestScore is the lowest defense plus strength seen,
	 * targetIndex that unit, targetCol and targetRow the cell acted on, and bestGain the best heal
	 * score. turnStep is 0 during the player's phase and 1 during the other side's.
	 */
	private static int weakestScore, targetIndex, targetCol, targetRow,
			bestGain, turnStep;

	/**
	 * The player's side, 0 or 1, which every unit.side is compared with. After the last chapter it
	 * is raised by 10 to mark the ending scroll.
	 */
	private static byte side;

	/**
	 * Either 0 or 1, rolled each day. It selects the 12-pixel row of weatherImage, turns rain on
	 * when nonzero, and decides which weather-bound skills can be used.
	 */
	private static byte weatherType;

	/**
	 * dayCount starts at 1 and is set to 255 once a battle is won, to mark the post-battle events.
	 * chapter picks the stage file, actionType names the action being resolved, and eventIndex is
	 * the next event to show.
	 */
	private static int dayCount, chapter, actionType, eventIndex;

	/**
	 * Terrain code per [row][col]. Code 8 and codes 10 and up block movement; codes 10 to 35 are
	 * drawn as raised sprites by drawUnit; for the win conditions, 9 counts as a village and 6 or
	 * 7 as a bridge.
	 */
	private static byte[][] terrain;

	/**
	 * Map size read by initMapState, each between 0 and 40.
	 */
	private static int mapRows;

	private static int mapCols;

	/**
	 * Every unit of the current battle. A unit's position in this Vector is its id in unitGrid,
	 * activeUnit and the condition tables, so elements are removed only between battles, by
	 * removeDeadUnits.
	 */
	private static Vector units;

	/**
	 * Each row is {kind, parameter}. Win kinds: 0 all enemies out, 1 a general out, 2 hold a
	 * number of days, 3 reach a village, 4 reach a bridge. Lose kinds: 0 own army out, 1 a general
	 * out, 2 exceed a number of days. For kinds 1, 3 and 4 the parameter holds a general type
	 * until remapConditionTargets turns it into an index.
	 */
	private static byte[][] winConditions;

	/**
	 * Same layout as winConditions, using the lose kinds.
	 */
	private static byte[][] loseConditions;

	/**
	 * Per event: the general type shown with the text and the turn it belongs to. An event of turn
	 * t is shown on day t + 1, and turn -1 marks events shown after a victory.
	 */
	private static byte[] eventPortraits;

	private static String[] eventTexts;

	private static byte[] eventTurns;

	/**
	 * Stage name, shown on the title card, in the menus and in save labels.
	 */
	private static String stageTitle;

	/**
	 * Story bytes of the current chapter, read record by record by readEvent starting at
	 * stageDataPos.
	 */
	private static byte[] stageData;

	// the 4 portraits shown in the city scene
	private static byte[] slotUnits;

	private static byte slotGroup;

	private static int stageDataPos;

	/**
	 * Speaker type of the current story record; 101 marks narration with no speaker.
	 */
	private static int currentSlotType;

	/**
	 * Wrapped lines produced by wrapText. Every text display reads from here.
	 */
	private static Vector textLines;

	// cell offsets ordered by distance from the center
	private static byte[][] neighborOffsets = { {0, 0}, {-1, 0}, {0, -1}, {1, 0}, {0, 1},
			{-1, -1}, {1, -1}, {1, 1}, {-1, 1}, {-2, 0}, {0, -2}, {2, 0},
			{0, 2}, {-2, -1}, {-1, -2}, {2, -1}, {1, -2}, {1, 2}, {2, 1},
			{-1, 2}, {-2, 1}, {-3, 0}, {0, -3}, {3, 0}, {0, 3}, {-3, -1},
			{-2, -2}, {-1, -3}, {1, -3}, {2, -2}, {3, -1}, {3, 1}, {2, 2},
			{1, 3}, {-1, 3}, {-2, 2}, {-3, 1}, {-4, 0}, {0, -4}, {4, 0},
			{0, 4}};

	// tile index for each combination of neighbouring water edges
	private static byte[] edgeTileIndex = {0, 1, 4, 2, 8, 5, 10, 3, 7, 9, 13, 6, 12,
			11, 14};

	/**
	 * Shared with the system's event thread. hideNotify sets paused; the loop in run notices it,
	 * sets threadStopped and returns. showNotify starts a new thread only when threadStopped is
	 * set.
	 */
	private static volatile boolean paused, threadStopped;

	/**
	 * Set before each repaint request and cleared at the end of paint. run and renderAndWait spin
	 * on it so that an update does not start while a paint is pending.
	 */
	private static volatile boolean repaintPending;

	/**
	 * useFullMenu is true from loadBattle on, which sends help screens and list cancels back to
	 * the battle menu. keyHeld makes message and title screens wait; keyPressed clears it.
	 */
	private static boolean useFullMenu, keyHeld;

	/**
	 * frameDelay is the target frame length in milliseconds used by run. repeatToggle throttles
	 * the repeats of a held direction key.
	 */
	private static int frameDelay, repeatToggle;

	/**
	 * Requests a re-render of the terrain buffer on the next drawMap.
	 */
	private static boolean needRedraw;

	/**
	 * pendingKey holds the last soft, 5 or send key code until a frame consumes it.
	 * loadingProgress is the loading bar percentage.
	 */
	private static int pendingKey, loadingProgress;

	/**
	 * messageTimer counts down 100 ms ticks in timed screens; -1 means wait for a key. killCount
	 * counts lethal hits in the current action.
	 */
	private static int messageTimer, killCount;

	/**
	 * Persisted by saveSettings as bits 0, 1 and 2 of the settings record.
	 */
	private static boolean soundOn, optionB, optionC;

	/**
	 * Seeded from the clock in the constructor. randomInt and computeDamage draw from it.
	 */
	private static Random rng;

	private static long lastFrameTime;

	/**
	 * Scratch fields shared by many methods. A value lasts only until the next method that writes
	 * the same field, so code that keeps one across a call must check that the callee does not
	 * reuse it.
	 */
	private static int idx, row, scanIdx, unitIdx, temp, scratchInt;

	private static int drawX, drawY, endCol, endRow, pixelX, pixelY;

	/**
	 * Images are loaded from /res through loadImage and may be null if the file is missing.
	 * titleImage and tileBackImage are swapped between screens, and releaseImages and
	 * loadBattleImages swap the battle set.
	 */
	private static Image titleImage;

	private static Image tileBackImage;

	/**
	 * Off-screen terrain buffer of 144 by 90 pixels. It is one cell wider and taller than the 128
	 * by 80 viewport, so it still covers the viewport when drawMap shifts it by part of a cell.
	 */
	private static Image frameBuffer;

	private static Graphics frameBufferGraphics;

	private static Image heroImage;

	private static Image selectImage;

	private static Image infoImage;

	private static Image yesNoImage;

	private static Image digitImage;

	private static Image fightImage;

	private static Image smallNumImage;

	private static Image weatherImage;

	private static Image manImage;

	private static Image mapImage;

	private static Image mapTileImage;

	private static Image shadowImage;

	private static Image borderTileImage;

	private static Image borderImage;

	private static Image cityImage;

	/**
	 * activeUnit is the units index of the unit now acting. origCol and origRow are its cell
	 * before it moved; undoMove uses them, and so does saveGame for a unit caught mid-move.
	 */
	private static short activeUnit, origCol, origRow;

	// generals that fell in the current fight
	private static byte[] deadUnitTypes;

	/**
	 * deadUnitTypes holds up to 10 general types that fell in the current action. deadCount says
	 * how many there are, and deadIndex which one's message is being shown.
	 */
	private static byte deadCount, deadIndex;

	/**
	 * unitGrid holds the units index on each cell, or -1. moveMap is per-cell scratch: reach
	 * values from markReach while moving, 1 for cells in range while targeting, and values shifted
	 * by 50 as seen-markers in the other side's search.
	 */
	private static byte[][] unitGrid, moveMap;

	// rain drops
	private static short[] rainX, rainY, rainSpawnX, rainPeriod, rainAge;

	public static final short unitStats[][] = { {76, 64, 80, 0}, {72, 72, 80, 0},
			{68, 67, 80, 0}, {20, 58, 100, 10}, {82, 86, 120, 10}, {78, 76, 100, 12}, {85, 75, 102, 12},
			{79, 74, 98, 12}, {95, 78, 117, 8}, {88, 78, 110, 8}, {92, 80, 115, 8}, {91, 81, 108, 8},
			{86, 82, 120, 15}, {93, 82, 103, 8}, {100, 90, 120, 10}, {80, 72, 106, 15}, {95, 80, 115, 8},
			{92, 78, 110, 8}, {96, 82, 112, 8}, {90, 83, 110, 8}, {88, 84, 108, 10}, {80, 76, 105, 12},
			{85, 75, 100, 12}	};


	/**
	 * Prefixes /res to the path. Any failure yields null instead of an exception, so callers get a
	 * null image for a missing file.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage("/res" + path);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Creates the tone object with a placeholder tone; playBgm later loads the real sequence into
	 * it.
	 */
	private void initSound() {
		sound = new Sound(0, 1L);
	}

	/**
	 * Stops any music first, so this call also silences sound when soundOn is false. The tone data
	 * is loaded with format 1, and errors are ignored, so a device that rejects it simply stays
	 * silent.
	 */
	private static void playBgm() {
		if (sound == null)
			return;
		sound.stop();
		if (!soundOn)
			return;
		music = new byte[]{2, 74, 58, 64, 4, 0, -19, 26, -125, 76, 49, 3, 80, 73, 22, 19, 97, 86, 24, 65, 86, 19, 97, 22,
				32, -45, 12, 48, -47, 13, 48, -60, 13, 65, 36, 88, 77, -123, 88, 97, 5, 96, 98, 10, 34, -60, -100, 97,
				-90, 24, 97, 82, 19, 65, 86, 24, 97, -90, 26, 65, -120, 26, -126, -120, -95, 38, -104, 97, -122, -104,
				97, -123, 88, 77, -120, 52, -124, -111, 97, 54, 21, 97, -122, 21, 97, 54, 19, -127, 88, 19, -127, 24,
				32, -45, 12, 48, -47, 18, 86, 6, 32, 105, 37, 96, 98, 6, -110, 86, 6, 32, 106, 10, 35, 4, -102, -127,
				-120, 21, -127, 56, 21, -127, -120, 26, 73, 88, 24, -126, -120, -91, 38, -96, 98, 5, 82, 78, 5, 96, 98,
				6, -96, 98, 5, 96, 78, 4, 96, -125, 80, 49, 3, 73, 73, 52, 17, 97, 54, 21, 97, -122, 40, -117, 18, 113,
				-122, -120, 0};
		try {
			sound.init(music, 1);
			sound.play(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts paused with threadStopped set, so the update loop begins only when showNotify runs
	 * after the canvas becomes current. The 128 by 128 play square is centred: on a 176 by 208
	 * screen, offsetX is (176 - 128) >> 1 = 24 and offsetY is 40.
	 */
	public BattleCanvas(MIDMain app) {
		screenMode = 0;
		lastMode = -1;
		battleState = 0;
		frameCounter = 0;
		paused = true;
		threadStopped = true;
		midlet = app;
		screenWidth = getWidth();
		screenHeight = getHeight();
		offsetX = screenWidth - MAP_PANEL_SIZE >> 1;
		offsetY = screenHeight - PANEL_SIZE >> 1;
		rng = new Random((new Date()).getTime());
		currentFont = smallFont;
		lineHeight = 12;
		messageWidth = 96;
		messageHeight = 50;
		repaintPending = false;
		titleImage = loadImage("/first.png");
		MIDMain.display.setCurrent(this);
	}


	/**
	 * Scrolls so unit i sits near the middle of the 128 by 80 viewport. 56 and 35 are the viewport
	 * centre minus half a cell; centerOffsetX and centerOffsetY are added, then the edges are
	 * clamped. Example: a unit at col 10, row 8 on a 20 by 15 map gives mapOffsetX 56 - 160 + 8 =
	 * -96 (within -192..0) and mapOffsetY 35 - 80 + 1 = -44 (within -70..0). It also moves the
	 * cursor onto the unit.
	 */
	private static void centerOnUnit(int i) {
		Unit cUnit = (Unit) units.elementAt(i);
		mapOffsetX = 56 - cUnit.col * 16 + centerOffsetX;
		mapOffsetY = 35 - cUnit.row * 10 + centerOffsetY;
		if (mapOffsetX > 0)
			mapOffsetX = 0;
		else if (mapOffsetX < MAP_PANEL_SIZE - mapCols * 16)
			mapOffsetX = MAP_PANEL_SIZE - mapCols * 16;
		if (mapOffsetY > 0)
			mapOffsetY = 0;
		else if (mapOffsetY < 80 - mapRows * 10)
			mapOffsetY = 80 - mapRows * 10;
		cursorCol = cUnit.col;
		cursorRow = cUnit.row;
		needRedraw = true;
	}

	/**
	 * Centres on the first living unit of the player's side in units order. If there is none,
	 * nothing changes. idx is left at that unit's index.
	 */
	private static void selectActiveUnit() {
		for (idx = 0; idx < units.size(); idx++) {
			if (((Unit) units.elementAt(idx)).side == side
					&& ((Unit) units.elementAt(idx)).strength > 0) {
				centerOnUnit(idx);
				return;
			}
		}
	}

	// confirm key on the battle map
	private static void updateTurnState() {
		// State 0 picks a unit, 1 its destination, 2 an entry of the action popup and 3 a target;
		// state 4 only runs the end-of-turn check. This is called when 5 or send is pressed during
		// the player's states.
		switch (battleState) {
		case 0: {
			origCol = cursorCol;
			origRow = cursorRow;
			// An own, unmoved unit becomes active. An occupied cell that fails that test does
			// nothing, while an empty cell opens the battle menu.
			short cell = unitGrid[origRow][origCol];
			if (cell != -1) {
				if (((Unit) units.elementAt(cell)).side == side
						&& ((Unit) units.elementAt(cell)).moved == 0) {
					activeUnit = cell;
					// The start cell is seeded with the full move points, and markReach only
					// overwrites cells holding less than the points it carries, so it never
					// revisits that cell. The cell also stays positive, which makes staying put a
					// valid move.
					for (row = 0; row < mapRows; row++)
						for (idx = 0; idx < mapCols; idx++)
							moveMap[row][idx] = 0;
					moveMap[origRow][origCol] = ((Unit) units.elementAt(cell)).movePoints;
					markReach(origCol, origRow,
							((Unit) units.elementAt(cell)).movePoints, side);
					battleState = 1;
					needRedraw = true;
				}
				break;
			}
			menuIndex = 0;
			itemCount = battleMenuIdle.length;
			screenMode = 25;
			break;
		}
		case 1:
			// Only cells with a positive reach value can be entered: empty reachable cells and the
			// start cell. The move is committed to unitGrid and to the unit at once, and undoMove
			// state 2 reverses it.
			if (moveMap[cursorRow][cursorCol] > 0) {
				unitGrid[origRow][origCol] = -1;
				unitGrid[cursorRow][cursorCol] = (byte) activeUnit;
				((Unit) units.elementAt(activeUnit)).row = (byte) cursorRow;
				((Unit) units.elementAt(activeUnit)).col = (byte) cursorCol;
				// unitEndTurn is set when an enemy stands within the unit's attackRange offsets of
				// the new cell, and it adds the attack entry. hasActionTarget adds the skill entry.
				boolean unitEndTurn = false, hasActionTarget = false;
				// attackRange counts entries of neighborOffsets after the centre. The table is
				// ordered by distance: entries 1 to 4 are the orthogonal neighbours, 1 to 8 the
				// surrounding ring, 1 to 12 every cell within two steps, 1 to 20 the 5 by 5 block
				// without corners, 1 to 24 within three steps and 1 to 40 within four. Range 4
				// therefore reaches only adjacent cells.
				for (int n = 1; n <= ((Unit) units.elementAt(activeUnit)).attackRange; n++) {
					int cellRow = cursorRow + neighborOffsets[n][1];
					int cellCol = cursorCol + neighborOffsets[n][0];
					if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
							&& cellCol < mapCols) {
						temp = unitGrid[cellRow][cellCol];
						if (temp >= 0
								&& ((Unit) units.elementAt(temp)).side != side) {
							unitEndTurn = true;
							break;
						}
					}
				}
				// A skill needs skillPoints above 0, and each use spends one. 22 to 25 target own
				// units and are always offered. 16 to 18 are refused when weatherType is 1 and 19
				// to 21 when it is 0. Otherwise an enemy must stand within range, or for 7 and up
				// inside the effect area of some cell in range.
				if (((Unit) units.elementAt(activeUnit)).skillPoints > 0) {
					int enemySide = side == 0 ? 1 : 0;
					actionType = ((Unit) units.elementAt(activeUnit)).skill;
					if (actionType >= 22 && actionType <= 25)
						hasActionTarget = true;
					else if (actionType >= 16 && actionType <= 18 && weatherType == 1)
						hasActionTarget = false;
					else if (actionType >= 19 && actionType <= 21 && weatherType == 0)
						hasActionTarget = false;
					else {
						// effectBonus is the skill's area size and unitRange its reach, both
						// counted as neighborOffsets entries. Area skills check every cell in the
						// area around every in-range cell.
						int effectBonus = MIDMain.getSkillArea(actionType);
						int unitRange = MIDMain.getSkillRange(actionType);
						for (int n = 1; n <= unitRange; n++) {
							int cellRow = cursorRow + neighborOffsets[n][1];
							int cellCol = cursorCol + neighborOffsets[n][0];
							if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
									&& cellCol < mapCols) {
								temp = unitGrid[cellRow][cellCol];
								if (temp >= 0
										&& ((Unit) units.elementAt(temp)).side == enemySide) {
									hasActionTarget = true;
									break;
								}
								if (actionType >= 7) {
									for (scanIdx = 1; scanIdx <= effectBonus; scanIdx++) {
										int areaRow = cellRow + neighborOffsets[scanIdx][1];
										int areaCol = cellCol + neighborOffsets[scanIdx][0];
										if (areaRow >= 0 && areaRow < mapRows
												&& areaCol >= 0 && areaCol < mapCols) {
											temp = unitGrid[areaRow][areaCol];
											if (temp >= 0
													&& ((Unit) units.elementAt(temp)).side == enemySide) {
												hasActionTarget = true;
												break;
											}
										}
									}
									if (hasActionTarget)
										break;
								}
							}
						}
					}
				}

				battleState = 2;
				// The array holds one entry for ending the action, plus one each for attack and
				// skill. With an enemy in reach and a usable skill the popup is [0, skill + 1, 1];
				// with neither it is just [1].
				menuActions = new byte[(hasActionTarget ? 1 : 0)
						+ (unitEndTurn ? 1 : 0) + 1];
				menuCount = 0;
				if (unitEndTurn)
					menuActions[menuCount++] = 0;
				if (hasActionTarget)
					menuActions[menuCount++] = (byte) (((Unit) units.elementAt(unitGrid[cursorRow][cursorCol])).skill + 1);
				menuActions[menuCount++] = 1;
				menuWidth = 0;
				for (idx = 0; idx < menuCount; idx++) {
					temp = smallFont.stringWidth(MIDMain.getStrategyName(menuActions[idx]));
					if (temp > menuWidth)
						menuWidth = temp;
				}
				// The 15 pixels of padding cover the frame border; each row takes lineHeight + 1.
				menuWidth += 15;
				menuHeight = menuCount * (lineHeight + 1) + 15;
				menuCursor = 0;
				// popupX and listTop place the popup just below and to the right of the cursor
				// cell, in viewport pixels, then pull it back inside the 128 by 80 viewport.
				// Example: the cursor at column 7 with mapOffsetX 0 gives popupX 127, and a
				// 60-pixel menu is moved to 128 - 60 - 1 = 67.
				popupX = cursorCol * 16 + 16 - 1 + mapOffsetX;
				listTop = cursorRow * 10 + 10 - 1 + mapOffsetY;
				if (popupX + menuWidth > PANEL_SIZE)
					popupX = PANEL_SIZE - menuWidth - 1;
				if (listTop + menuHeight > 80)
					listTop = 80 - menuHeight - 1;
				needRedraw = true;
			}
			break;
		case 2:
			// The skill used is the unit's own skill, not the menu code.
			if (menuActions[menuCursor] == 0) {
				// Attack: moveMap is rebuilt as target marks, with the unit's own cell set to 1
				// and attackRange entries around it, and state 3 then waits for a target.
				actionType = 0;
				for (row = 0; row < mapRows; row++)
					for (idx = 0; idx < mapCols; idx++)
						moveMap[row][idx] = 0;
				moveMap[cursorRow][cursorCol] = 1;
				markRange(cursorCol, cursorRow,
						((Unit) units.elementAt(activeUnit)).attackRange);
				battleState = 3;
				needRedraw = true;
				break;
			}
			// Ends the unit's action without acting; checkTurnEnd decides whether the phase is
			// over.
			if (menuActions[menuCursor] == 1) {
				((Unit) units.elementAt(activeUnit)).moved = 1;
				checkTurnEnd();
				break;
			}
			actionType = ((Unit) units.elementAt(activeUnit)).skill;
			for (row = 0; row < mapRows; row++)
				for (idx = 0; idx < mapCols; idx++)
					moveMap[row][idx] = 0;

			// Skills 4 to 6 hit around the unit itself, so they skip targeting. The cursor stays
			// on the unit, animation state 30 starts, and a point is spent now.
			switch (actionType) {
			case 4:
			case 5:
			case 6:
				animTick = 0;
				battleState = 30;
				if (((Unit) units.elementAt(activeUnit)).skillPoints > 0)
					((Unit) units.elementAt(activeUnit)).skillPoints--;
				return;
			default:
				// Other skills mark their reach from the unit's cell and wait for a target in
				// state 3.
				moveMap[cursorRow][cursorCol] = 1;
				markRange(cursorCol, cursorRow,
						MIDMain.getSkillRange(actionType));
				battleState = 3;
				needRedraw = true;
				return;
			}
		case 3:
			if (moveMap[cursorRow][cursorCol] > 0) {
				// Confirms only on a marked cell. targetIndex is -1 when the cell is empty; an
				// area skill can still be aimed at an empty cell as long as its area holds a valid
				// unit.
				targetIndex = unitGrid[cursorRow][cursorCol];
				scratchInt = 0;
				// The target is accepted when the area at offsets 0 to getSkillArea holds an
				// enemy for actionType below 22, or an own unit for 22 and up. A plain attack
				// (actionType 0) costs no point.
				for (scanIdx = 0; scanIdx <= MIDMain.getSkillArea(actionType); scanIdx++) {
					int cellRow = cursorRow + neighborOffsets[scanIdx][1];
					int cellCol = cursorCol + neighborOffsets[scanIdx][0];
					if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
							&& cellCol < mapCols) {
						temp = unitGrid[cellRow][cellCol];
						if (temp >= 0) {
							if (actionType < 22
									&& ((Unit) units.elementAt(temp)).side != side) {
								scratchInt = 1;
								break;
							}
							if (actionType >= 22
									&& ((Unit) units.elementAt(temp)).side == side) {
								scratchInt = 1;
								break;
							}
						}
					}
				}
				if (scratchInt == 1) {
					animTick = 0;
					battleState = 30;
					needRedraw = true;
					if (actionType != 0
							&& ((Unit) units.elementAt(activeUnit)).skillPoints > 0)
						((Unit) units.elementAt(activeUnit)).skillPoints--;
				}
			}
			break;
		case 4:
			checkTurnEnd();
			break;
		default:
			break;
		}
	}

	// cancel key on the battle map
	private static void undoMove() {
		// State 0 opens the cell detail screen, 1 drops the selection, 2 puts the moved unit back
		// and shows its reach again, and 3 returns to the action popup.
		switch (battleState) {
		case 0:
			screenMode = 12;
			break;
		case 1:
			battleState = 0;
			needRedraw = true;
			break;
		case 2:
			for (row = 0; row < mapRows; row++)
				for (idx = 0; idx < mapCols; idx++)
					moveMap[row][idx] = 0;
			// Undoes the move in reverse order: clear the new cell, restore the unit's coordinates
			// and the cursor, then occupy the start cell again before reach is recomputed from it.
			unitGrid[((Unit) units.elementAt(activeUnit)).row][((Unit) units.elementAt(activeUnit)).col] = -1;
			((Unit) units.elementAt(activeUnit)).row = (byte) origRow;
			((Unit) units.elementAt(activeUnit)).col = (byte) origCol;
			cursorCol = origCol;
			cursorRow = origRow;
			unitGrid[origRow][origCol] = (byte) activeUnit;
			drawX = cursorCol * 16 + mapOffsetX;
			drawY = cursorRow * 10 + mapOffsetY;
			if (drawX < 0 || drawX + 16 > PANEL_SIZE || drawY < 0
					|| drawY + 10 > PANEL_SIZE)
				centerOnUnit(activeUnit);
			moveMap[origRow][origCol] = ((Unit) units.elementAt(activeUnit)).movePoints;
			markReach(origCol, origRow,
					((Unit) units.elementAt(activeUnit)).movePoints, side);
			battleState = 1;
			needRedraw = true;
			break;
		case 3:
			// Puts the cursor back on the acting unit, scrolling if it is off screen.
			cursorRow = ((Unit) units.elementAt(activeUnit)).row;
			cursorCol = ((Unit) units.elementAt(activeUnit)).col;
			drawX = cursorCol * 16 + mapOffsetX;
			drawY = cursorRow * 10 + mapOffsetY;
			if (drawX < 0 || drawX + 16 > PANEL_SIZE || drawY < 0
					|| drawY + 10 > PANEL_SIZE)
				centerOnUnit(activeUnit);
			battleState = 2;
			needRedraw = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the battle screen in layers: weather strip, terrain buffer, first-row sprites, cursor,
	 * rain, bottom info panel, then the overlay for the current battleState and the day label.
	 * State 25 (autosave) draws nothing.
	 */
	private static void drawMap(Graphics g) {
		if (battleState == 25)
			return;
		g.setFont(smallFont);
		// The buffer is re-rendered only when needRedraw is set; cursor moves within the viewport
		// reuse it.
		if (needRedraw)
			redrawTerrain(frameBufferGraphics);

		// weatherImage stacks 12-pixel rows, so shifting it up by weatherType * 12 shows the row
		// for today's weather.
		g.drawImage(weatherImage, offsetX, offsetY - weatherType * 12,
				ANCHOR_TOP_LEFT);
		// draw terrain
		g.setClip(offsetX, offsetY + 12, PANEL_SIZE, 80);
		// The buffer starts at a cell boundary, so it is shifted by the part-cell remainder of the
		// offset. With mapOffsetX = -40, -40 % 16 = -8 in Java, and the first buffered column is
		// 40 / 16 = 2, whose left edge lies at -40 + 32 = -8.
		g.drawImage(frameBuffer, offsetX + mapOffsetX % 16,
				offsetY + 12 + mapOffsetY % 10, ANCHOR_TOP_LEFT);
		drawX = -mapOffsetX / 16;
		endCol = (MAP_PANEL_SIZE - mapOffsetX + 16 - 1) / 16;
		// Sprites stand 6 pixels above their cell, and the buffer cuts that part off for its first
		// row. The first visible row's units are therefore drawn again on screen, together with
		// the top part of the next row's sprites that overhangs them (stage 1).
		drawY = -mapOffsetY / 10;

		// draw the units of the first visible rows
		for (idx = drawX; idx < endCol; idx++) {
			pixelX = offsetX + mapOffsetX + idx * 16;
			pixelY = offsetY + 12 + mapOffsetY + drawY * 10;
			drawUnit(g, idx, drawY, pixelX, pixelY, 0);
			drawUnit(g, idx, drawY + 1, pixelX, pixelY, 1);
		}

		// draw the selection cursor
		if (battleState != 2 && battleState < 30) {
			// The cursor is hidden in the action popup and while actions play. When aiming an area
			// skill (actionType 7 and up) it outlines every area cell, from the last entry down to
			// the centre.
			if (battleState == 3 && actionType >= 7)
				temp = MIDMain.getSkillArea(actionType);
			else
				temp = 0;
			for (idx = temp; idx >= 0; idx--) {
				pixelY = cursorRow + neighborOffsets[idx][1];
				pixelX = cursorCol + neighborOffsets[idx][0];
				if (pixelY >= 0 && pixelY < mapRows && pixelX >= 0
						&& pixelX < mapCols) {
					drawX = offsetX + mapOffsetX + pixelX * 16 - 1;
					drawY = offsetY + 12 + mapOffsetY + pixelY * 10 - 1;
					// An empty flat cell (terrain 9 or lower) gets the low 18 by 12 cursor frame;
					// a raised tile or a unit gets the taller 18 by 18 frame two columns over.
					// frameCounter >> 1 & 1 switches between two frames every second update.
					// Afterwards the overhang of the sprite below is drawn again so it covers the
					// cursor.
					if (terrain[pixelY][pixelX] <= 9
							&& unitGrid[pixelY][pixelX] == -1) {
						g.setClip(drawX, drawY, 18, 12);
						g.drawImage(selectImage, drawX
								- (frameCounter >> 1 & 1) * 18, drawY,
								ANCHOR_TOP_LEFT);
					} else {
						g.setClip(drawX, drawY + 10 - 16, 18, 18);
						g.drawImage(selectImage, drawX
								- ((frameCounter >> 1 & 1) + 2) * 18,
								drawY + 10 - 16, ANCHOR_TOP_LEFT);
					}
					g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
					drawUnit(g, pixelX, pixelY + 1, drawX + 1, drawY + 1, 1);
				}
			}
		}
		g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		// rain
		if (weatherType != 0) {
			// Each drop is a slanted line whose length is 82 / rainPeriod. A period of 5 gives a
			// 16-pixel streak drifting 8 pixels left; a period of 14 gives a 5-pixel streak
			// drifting 2.
			g.setClip(offsetX, offsetY + 10, PANEL_SIZE, 82);
			g.setColor(0xDDEEDD);
			for (idx = 0; idx < rainPeriod.length; idx++) {
				if (rainPeriod[idx] > 0)
					g.drawLine(offsetX + rainX[idx], offsetY + rainY[idx],
							offsetX + rainX[idx] - (82 / rainPeriod[idx] >> 1),
							offsetY + rainY[idx] + 82 / rainPeriod[idx]);
			}
		}

		g.setColor(0);

		// info panel at the bottom
		g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		// The info frame shows during player and computer states and during event messages. The
		// cell summary inside it is skipped for popups 21 to 23 and for states 40 and above.
		if (battleState <= 40 || battleState == 42 || battleState == 47)
			drawFrame(g, offsetX - 1, offsetY + PANEL_SIZE - 36, 130, 41,
					true);
		if (battleState < 21 || battleState > 23 && battleState < 40) {
			drawY = offsetY + PANEL_SIZE - 36;
			drawX = offsetX;
			drawTile(g, cursorCol, cursorRow, drawX + 6, drawY + 12, 1);
			temp = unitGrid[cursorRow][cursorCol];
			if (temp != -1 && ((Unit) units.elementAt(temp)).strength > 0) {
				String label;
				// type 100 marks a plain troop with no general, labelled by army type. Other types
				// are generals, labelled by name.
				if (((Unit) units.elementAt(temp)).type == 100)
					label = MIDMain.getArmyTypeName(((Unit) units.elementAt(temp)).armyType);
				else
					label = MIDMain.getGeneralName(((Unit) units.elementAt(temp)).type);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xEE0000);
				// moved is 0 for a unit that can still act, 1 once it has acted and 10 while
				// confused; the last two get a red status word.
				if (((Unit) units.elementAt(temp)).moved == 1)
					g.drawString("完", drawX + 58, drawY + 8, ANCHOR_TOP_LEFT);
				else if (((Unit) units.elementAt(temp)).moved == 10)
					g.drawString("混乱", drawX + 58, drawY + 8, ANCHOR_TOP_LEFT);
				g.setColor(0);
				// Stat icons are 11-pixel cells of infoImage, picked by shifting the image left
				// under an 11 by 11 clip.
				g.setClip(drawX + 7, drawY + 10 + lineHeight, 11, 11);
				g.drawImage(infoImage, drawX + 7, drawY + 10 + lineHeight,
						ANCHOR_TOP_LEFT);
				g.setClip(drawX + 38, drawY + 10 + lineHeight, 11, 11);
				g.drawImage(infoImage, drawX + 38 - 11, drawY + 10 + lineHeight,
						ANCHOR_TOP_LEFT);
				g.setClip(drawX + 69, drawY + 10 + lineHeight, 11, 11);
				g.drawImage(infoImage, drawX + 69 - 33, drawY + 10 + lineHeight,
						ANCHOR_TOP_LEFT);
				g.setClip(drawX + 83, drawY + 9, 11, 11);
				g.drawImage(infoImage, drawX + 83 - 22, drawY + 9,
						ANCHOR_TOP_LEFT);

				// drawNumber with true starts the number at x and with false ends it at x. The
				// 50-pixel shift on digitImage shows its eleventh 5-pixel glyph between the
				// current and maximum values.
				drawNumber(g, ((Unit) units.elementAt(temp)).getAttack(),
						drawX + 19, drawY + 12 + lineHeight, true);
				drawNumber(g, ((Unit) units.elementAt(temp)).getDefense(),
						drawX + 50, drawY + 12 + lineHeight, true);
				drawNumber(g, ((Unit) units.elementAt(temp)).strength,
						drawX + 99, drawY + 12 + lineHeight, false);
				drawNumber(g, ((Unit) units.elementAt(temp)).getMaxStrength(),
						drawX + 106, drawY + 12 + lineHeight, true);
				drawNumber(g, ((Unit) units.elementAt(temp)).skillPoints,
						drawX + 106, drawY + 11, false);
				drawNumber(g, ((Unit) units.elementAt(temp)).getMaxSkillPoints(),
						drawX + 112, drawY + 11, true);
				g.setClip(drawX + 100, drawY + 12 + lineHeight, 5, 8);
				g.drawImage(digitImage, drawX + 100 - 50, drawY + 12 + lineHeight,
						ANCHOR_TOP_LEFT);
				g.setClip(drawX + 106, drawY + 11, 5, 8);
				g.drawImage(digitImage, drawX + 106 - 50, drawY + 11,
						ANCHOR_TOP_LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.drawString(label, drawX + 22, drawY + 8, ANCHOR_TOP_LEFT);
			} else {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.drawString(
						MIDMain.getTerrainName(terrain[cursorRow][cursorCol]),
						drawX + 24, drawY + 8, ANCHOR_TOP_LEFT);
			}
		}
		// action menu
		if (battleState == 2) {
			// The popup position is in viewport pixels; the text rows add offsetX and offsetY to
			// it.
			drawFrame(g, popupX, listTop, menuWidth, menuHeight, true);
			g.setClip(0, 0, screenWidth, screenHeight);

			for (idx = 0; idx < menuCount; idx++) {
				if (menuCursor == idx) {
					g.setColor(COLOR_HIGHLIGHT);
					g.fillRect(offsetX + popupX + 7, offsetY + listTop + 7
							+ idx * (lineHeight + 1), menuWidth - 14, lineHeight + 2);
					g.setColor(COLOR_WHITE);
				} else
					g.setColor(0);
				g.drawString(MIDMain.getStrategyName(menuActions[idx]), offsetX + popupX
						+ 8, offsetY + listTop + 8 + idx * (lineHeight + 1),
						ANCHOR_TOP_LEFT);
			}
		} // action effect
		else if (battleState == 30) {
			// Effect frame per area cell. Skills 22 and up show the support effect on own units.
			// Skills 1 to 3 show every unconfused unit not on the target's side, shifted 8 or 5
			// pixels toward the target. The rest show the hit effect on enemies, using the
			// fightImage column of their skill group: 56 for 13 to 15, 84 for 16 to 18, 112 for 19
			// to 21, and 0 otherwise.
			int effectBonus = MIDMain.getSkillArea(actionType);
			for (int n = 0; n <= effectBonus; n++) {
				int cellRow = cursorRow + neighborOffsets[n][1];
				int cellCol = cursorCol + neighborOffsets[n][0];
				if (cellRow < 0 || cellRow >= mapRows || cellCol < 0 || cellCol >= mapCols)
					continue;
				temp = unitGrid[cellRow][cellCol];
				if (temp < 0)
					continue;
				if (actionType >= 22) {
					if (((Unit) units.elementAt(temp)).side == ((Unit) units
							.elementAt(activeUnit)).side) {
						pixelX = offsetX + mapOffsetX + cellCol * 16;
						pixelY = offsetY + 12 + mapOffsetY + cellRow * 10;
						g.setClip(pixelX + 1, pixelY - 6, 14, 16);
						g.drawImage(fightImage, pixelX + 1 - 28
								- (animTick & 1) * 14, pixelY - 6,
								ANCHOR_TOP_LEFT);
					}
				} else if (actionType >= 1 && actionType <= 3) {
					if (((Unit) units.elementAt(temp)).side != ((Unit) units
							.elementAt(targetIndex)).side
							&& ((Unit) units.elementAt(temp)).moved != 10) {
						pixelX = offsetX + mapOffsetX + cellCol * 16;
						if (cellCol > cursorCol)
							pixelX -= 8;
						else if (cellCol < cursorCol)
							pixelX += 8;
						pixelY = offsetY + 12 + mapOffsetY + cellRow * 10;
						if (cellRow > cursorRow)
							pixelY -= 5;
						else if (cellRow < cursorRow)
							pixelY += 5;
						g.setClip(pixelX + 1, pixelY - 6, 14, 16);
						g.drawImage(fightImage, pixelX + 1 - (animTick & 1) * 14,
								pixelY - 6, ANCHOR_TOP_LEFT);
					}
				} else if (((Unit) units.elementAt(temp)).side != ((Unit) units
						.elementAt(activeUnit)).side) {
					pixelX = offsetX + mapOffsetX + cellCol * 16;
					pixelY = offsetY + 12 + mapOffsetY + cellRow * 10;
					if (actionType >= 13 && actionType <= 15)
						temp = 56;
					else if (actionType >= 16 && actionType <= 18)
						temp = 84;
					else if (actionType >= 19 && actionType <= 21)
						temp = 112;
					else
						temp = 0;
					g.setClip(pixelX + 1, pixelY - 6, 14, 16);
					g.drawImage(fightImage, pixelX + 1 - temp
							- (animTick & 1) * 14, pixelY - 6, ANCHOR_TOP_LEFT);
				}
			}
			g.setClip(0, 0, screenWidth, screenHeight);
		} // damage and healing figures
		else if (battleState == 33) {
			// Floating figures for every pending change: losses in green drifting down, gains in
			// red drifting up, by animTick pixels. drawSmallNumber drops the sign, so the colour
			// and direction carry it.
			for (idx = 0; idx < units.size(); idx++)
				if (((Unit) units.elementAt(idx)).strength > 0
						&& ((Unit) units.elementAt(idx)).pendingChange != 0) {
					pixelX = offsetX + mapOffsetX
							+ ((Unit) units.elementAt(idx)).col * 16;
					pixelY = offsetY + 12 + mapOffsetY
							+ ((Unit) units.elementAt(idx)).row * 10 + 10 - 16;
					if (((Unit) units.elementAt(idx)).pendingChange < 0) {
						g.setColor(0x008000);
					} else {
						pixelY += 4;
						g.setColor(0x800030);
					}
					g.fillRect(pixelX, pixelY
							+ (((Unit) units.elementAt(idx)).pendingChange < 0
									? animTick
									: -animTick), 12, 7);
					drawSmallNumber(g, ((Unit) units.elementAt(idx)).pendingChange,
							pixelX + 12, pixelY + 1
									+ (((Unit) units.elementAt(idx)).pendingChange < 0
											? animTick
											: -animTick));
				}
			g.setColor(0);
		} else if (battleState == 21)
			drawLongMessage(g);
		else if (battleState == 40 || battleState == 42 || battleState == 47) {
			// Event and fallen-general dialogue: up to two lines from scrollOffset beside a
			// portrait. State 42, and state 47 when it leads to 43, show the fallen general from
			// deadUnitTypes; the others show the event's speaker. Types above 50 use the portrait
			// row 23 pixels down.
			int baseX = offsetX;
			temp = textLines.size() - scrollOffset;
			if (temp > 2)
				temp = 2;
			int textY = offsetY + PANEL_SIZE - 36;
			g.setColor(0);
			g.setClip(baseX + 6, textY + 8, 20, 23);
			if (battleState != 42 && (nextBattleState != 43 || battleState != 47))
				g.drawImage(heroImage, baseX + 6
						- portraitIndex(eventPortraits[eventIndex]) * 20, textY + 7
						- (eventPortraits[eventIndex] > 50 ? 23 : 0),
						ANCHOR_TOP_LEFT);
			else
				g.drawImage(heroImage, baseX + 6
						- portraitIndex(deadUnitTypes[deadIndex]) * 20, textY + 7
						- (deadUnitTypes[deadIndex] > 50 ? 23 : 0),
						ANCHOR_TOP_LEFT);
			g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
			textY += 7;
			for (idx = 0; idx < temp; idx++) {
				g.drawString(textLines.elementAt(scrollOffset + idx)
						.toString(), offsetX + 28, textY, ANCHOR_TOP_LEFT);
				textY += lineHeight + 1;
			}
		}
		// States 1 to 3 show the cancel icon in the bottom-right corner, since right soft undoes a
		// step there.
		if (battleState == 1 || battleState == 2 || battleState == 3) {
			g.setClip(offsetX + PANEL_SIZE - 11, offsetY + PANEL_SIZE - 11, 11, 11);
			g.drawImage(yesNoImage, offsetX + PANEL_SIZE - 11 - 13,
					offsetY + PANEL_SIZE - 11, ANCHOR_TOP_LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (weatherType == 0)
			g.setColor(0);
		else
			g.setColor(COLOR_WHITE);
		// The day label is hidden from day 100 on, which covers the 255 set after a victory.
		if (dayCount < 100)
			g.drawString("第" + dayCount + "日 "
					+ (weatherType == 0 ? "晴" : "雨"), offsetX + PANEL_SIZE - 3,
					offsetY, ANCHOR_TOP_RIGHT);
		g.setFont(currentFont);
	}

	// renders the visible terrain into the off-screen buffer
	private static void redrawTerrain(Graphics g) {
		// Fills the buffer from the first visible cell to one column and one row past the
		// viewport. Example: mapOffsetX -40 and mapOffsetY -44 give columns 2 to 10 and rows 4 to
		// 12, nine of each, exactly 144 by 90 pixels. Units of row endRow are drawn last so their
		// tops overhang the bottom row.
		if (needRedraw) {
			drawX = -mapOffsetX / 16;
			drawY = -mapOffsetY / 10;
			endCol = (MAP_PANEL_SIZE - mapOffsetX + 16 - 1) / 16;
			endRow = (80 - mapOffsetY + 10 - 1) / 10;
			scratchInt = 0;
			pixelY = 0;
			for (row = drawY; row < endRow; row++) {
				pixelX = scratchInt;
				for (idx = drawX; idx < endCol; idx++) {
					drawTile(g, idx, row, pixelX, pixelY, 0);
					pixelX += 16;
				}
				pixelY += 10;
			}
			pixelX = scratchInt;
			for (idx = drawX; idx < endCol; idx++) {
				drawUnit(g, idx, endRow, pixelX, pixelY, 0);
				pixelX += 16;
			}
			needRedraw = false;
		}
	}

	/**
	 * Draws the ground of one cell, clipped to 16 by 10, then its sprite layer. Raised codes 10 to
	 * 18, and 34 and up, get plain ground (code 1) underneath. Stage 0 is the buffer pass and adds
	 * the movement shading; stage 1 is used for the info panels. The clip is left at the buffer
	 * size, so screen callers set their own clip afterwards.
	 */
	private static void drawTile(Graphics g, int col, int row, int px, int py,
			int stage) {
		g.setClip(px, py, 16, 10);
		temp = terrain[row][col];
		if (temp >= 10 && temp <= 18 || temp >= 34)
			temp = 1;
		// Ground codes 0 to 2 turn into edge tiles when a neighbour has code 3 to 5 or 8. Bits 0
		// to 3 of flag stand for left, up, right and down (neighborOffsets entries 1 to 4), and
		// edgeTileIndex[flag - 1] picks the tile. Example: such neighbours above and below give
		// flag 2 + 8 = 10, index 9, drawn from column 9 of the image's second row.
		if (temp < 3) {
			int flag = 0;
			for (int n = 1; n <= 4; n++) {
				int nextCol = col + neighborOffsets[n][0];
				int nextRow = row + neighborOffsets[n][1];
				if (nextCol >= 0 && nextCol < terrain[0].length && nextRow >= 0
						&& nextRow < terrain.length
						&& (terrain[nextRow][nextCol] >= 3
								&& terrain[nextRow][nextCol] <= 5
								|| terrain[nextRow][nextCol] == 8))
					flag |= 1 << n - 1;
			}
			if (flag == 0)
				g.drawImage(mapImage, px - temp * 16, py, ANCHOR_TOP_LEFT);
			else {
				temp = edgeTileIndex[flag - 1];
				if (temp < 13)
					g.drawImage(mapImage, px - temp * 16, py - 10,
							ANCHOR_TOP_LEFT);
				else
					g.drawImage(mapImage, px - (temp - 2) * 16, py,
							ANCHOR_TOP_LEFT);
			}
		} else if (temp == 8)
			g.drawImage(mapImage,
					px - (temp + (frameCounter >> 2) % 3) * 16,
					py, ANCHOR_TOP_LEFT);
		else if (temp < 10) {
			// Code 8, handled just above, cycles three columns every four frames. Here codes 3 and
			// 9 swap image columns: 3 uses column 5 and 9 uses column 3.
			if (temp == 3)
				temp = 5;
			else if (temp == 9)
				temp = 3;
			g.drawImage(mapImage, px - temp * 16, py, ANCHOR_TOP_LEFT);
		}
		// Movement and target shading is drawn only into the buffer, on cells with a positive
		// moveMap value in states 1 and 3. The image shifts by 10 pixels on odd rows.
		if (stage == 0
				&& (battleState == 1 || battleState == 3)
				&& moveMap[row][col] > 0)
			g.drawImage(shadowImage, px, py - (row & 1) * 10, ANCHOR_TOP_LEFT);
		drawUnit(g, col, row, px, py, 0);
		g.setClip(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
	}

	/**
	 * Draws what stands on a cell: a raised terrain sprite for codes 10 to 35, otherwise the unit
	 * there if it is alive. Stage 0 draws the whole sprite, 6 pixels above the cell. Stage 1,
	 * called with the coordinates of the cell above, draws only the top part that overhangs that
	 * cell.
	 */
	private static void drawUnit(Graphics g, int col, int row, int px, int py,
			int stage) {
		if (row < terrain.length && col < terrain[0].length) {
			temp = terrain[row][col];
			// mapTileImage layout by code: 10 to 17 are columns 0 to 7 of the first 16-pixel row,
			// 18 to 25 are row 1, 26 to 33 are row 2, and 34 and 35 are three-frame animations on
			// row 3. Example: 26 gives column (26 - 18) & 7 = 0 of row ((26 - 18) >> 3) + 1 = 2.
			if (temp >= 10 && temp <= 35) {
				g.setClip(px, py - 6 + (stage == 0 ? 0 : 10), 16,
						16 - (stage == 0 ? 0 : 9));
				if (temp == 18)
					g.drawImage(mapTileImage, px, py - 6 + (stage == 0 ? 0 : 10)
							- 16, ANCHOR_TOP_LEFT);
				else if (temp <= 17)
					g.drawImage(mapTileImage, px - (temp - 10) * 16, py - 6
							+ (stage == 0 ? 0 : 10), ANCHOR_TOP_LEFT);
				else if (temp <= 33)
					g.drawImage(mapTileImage, px - (temp - 18 & 7) * 16, py - 6
							+ (stage == 0 ? 0 : 10) - ((temp - 18 >> 3) + 1) * 16,
							ANCHOR_TOP_LEFT);
				else
					g.drawImage(mapTileImage, px
							- ((temp - 34) * 3 + ((frameCounter >> 1) + (temp - 34)) % 3)
							* 16, py - 6 + (stage == 0 ? 0 : 10) - 48,
							ANCHOR_TOP_LEFT);
			}
			if (temp < 10 || temp > 35) {
				temp = unitGrid[row][col];
				if (temp != -1 && ((Unit) units.elementAt(temp)).strength > 0) {
					g.setClip(px + 2, py - 6 + (stage == 0 ? 0 : 10), 14,
							16 - (stage == 0 ? 0 : 10));
					// Side 0 uses the first sprite row and the other side the row 16 px down.
					// getSpriteColumn picks the 14 px column.
					if (((Unit) units.elementAt(temp)).side == 0)
						g.drawImage(manImage, px + 2
								- ((Unit) units.elementAt(temp)).getSpriteColumn(blinkPhase) * 14,
								py - 6 + (stage == 0 ? 0 : 10), ANCHOR_TOP_LEFT);
					else
						g.drawImage(manImage, px + 2
								- ((Unit) units.elementAt(temp)).getSpriteColumn(blinkPhase) * 14,
								py - 6 + (stage == 0 ? 0 : 10) - 16, ANCHOR_TOP_LEFT);
					// A unit that has acted gets a small mark from yesNoImage at column 53, and a
					// confused one gets the mark 6 pixels further along.
					if (((Unit) units.elementAt(temp)).moved == 1) {
						g.setClip(px + 3, py - 6 + (stage == 0 ? 0 : 10) + 2, 6, 7);
						g.drawImage(yesNoImage, px + 3 - 53,
								py - 6 + (stage == 0 ? 0 : 10) + 2, ANCHOR_TOP_LEFT);
					} else if (((Unit) units.elementAt(temp)).moved == 10) {
						g.setClip(px + 3, py - 6 + (stage == 0 ? 0 : 10) + 2, 6, 7);
						g.drawImage(yesNoImage, px + 3 - 6 - 53, py - 6
								+ (stage == 0 ? 0 : 10) + 2, ANCHOR_TOP_LEFT);
					}
				}
			}
		}
	}

	/**
	 * Window used by message boxes (mode 18) and by the save and load lists (30 and 31), showing
	 * up to visibleRows lines from scrollOffset. In the lists each row is a slot label with its
	 * side icon, the selected row is highlighted, and rows are spaced 3 pixels wider.
	 */
	private static void drawMessageBox(Graphics g, String label, int lineCount) {
		drawWindow(g, offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		g.setColor(COLOR_WHITE);
		g.drawString(label, offsetX + 64, offsetY + 6, ANCHOR_TOP_HCENTER);
		g.setFont(smallFont);
		drawY = offsetY + lineHeight + 11;
		drawX = offsetX + PANEL_SIZE - 5;
		if (screenMode != 30 && screenMode != 31)
			pixelX = offsetX + 6;
		else
			pixelX = offsetX;
		temp = visibleRows;
		if (lineCount - scrollOffset < temp)
			temp = lineCount - scrollOffset;
		g.setColor(COLOR_WHITE);
		pixelY = offsetY + lineHeight + 9;

		for (int j = 0; j < temp; j++) {
			g.setClip(offsetX + 5, pixelY, 118, offsetY + PANEL_SIZE - pixelY - 6);
			if ((screenMode == 30 || screenMode == 31)
					&& scrollOffset + j == menuIndex) {
				g.setColor(COLOR_HIGHLIGHT);
				g.fillRect(pixelX + 5, pixelY, 103, lineHeight + 2);
				g.setColor(COLOR_WHITE);
			}
			if (screenMode != 9) {
				if (screenMode != 30 && screenMode != 31)
					g.drawString(textLines.elementAt(scrollOffset + j)
							.toString(), pixelX, pixelY, ANCHOR_TOP_LEFT);
				else {
					// The save list (30) skips slot 0, the autosave, so row n is slot n + 1. The
					// load list (31) shows all six slots.
					String slotName = saveSlots[scrollOffset + j
							+ (screenMode == 30 ? 1 : 0)];
					int sideIcon;
					// the last character of a slot name is the saved side
					try {
						sideIcon = Integer.parseInt(slotName.substring(slotName
								.length() - 1));
						slotName = slotName.substring(0, slotName.length() - 1);
					} catch (NumberFormatException e) {
						// Labels of empty slots do not end in a digit, so they get no icon.
						sideIcon = -1;
					}
					g.drawString(slotName, pixelX + 6, pixelY + 1,
							ANCHOR_TOP_LEFT);
					if (sideIcon >= 0) {
						g.setClip(drawX - 13, pixelY, 13, 12);
						// Side icons are 48 pixels apart in mapTileImage, one per side.
						g.drawImage(mapTileImage, drawX - 13 - 2 - sideIcon * 48,
								pixelY - 49, ANCHOR_TOP_LEFT);
					}
				}
			}
			g.setColor(COLOR_WHITE);
			pixelY += lineHeight + (screenMode != 30 && screenMode != 31
					? 1
					: 4);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawLongMessage(Graphics g) {
		// Centres the frame in the 128 by 80 viewport: at 96 by 50 it sits 16 pixels in and 15
		// down. A single line is centred; longer text is left-aligned and centred vertically by
		// its line count.
		drawFrame(g, offsetX + (128 - messageWidth >> 1),
				offsetY + (80 - messageHeight >> 1), messageWidth,
				messageHeight, true);
		g.setFont(currentFont);
		g.setColor(0);
		temp = textLines.size();
		int textY = offsetY + (80 - temp * (lineHeight + 1) >> 1);
		if (temp == 1) {
			g.drawString(textLines.elementAt(0).toString(), offsetX + 64,
					textY, ANCHOR_TOP_HCENTER);
		} else {
			for (idx = 0; idx < temp; idx++) {
				g.drawString(textLines.elementAt(scrollOffset + idx).toString(),
						offsetX + 14 + 10, textY + (lineHeight + 1) * idx,
						ANCHOR_TOP_LEFT);
			}
		}
	}

	/**
	 * Draws a bordered frame from borderTileImage: an optional filled interior, edges tiled 16
	 * pixels at a time, then 10 by 6 corners. A fill whose left edge would be off screen starts at
	 * x = 0 and is narrowed by the same amount. Example: width 128 gives (128 - 20) >> 4 = 6, so
	 * tiles 0 to 6 cover the 108 pixels between the corners.
	 */
	private static void drawFrame(Graphics graphics, int windowX, int windowY,
			int windowWidth, int windowHeight, boolean fillBackground) {
		if (fillBackground) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(COLOR_PANEL);
			int k = windowX + 6;
			int i1 = windowWidth - 11;
			if (k < 0) {
				i1 -= k;
				k = 0;
			}
			graphics.fillRect(k, windowY + 6, i1, windowHeight - 6);
			graphics.setColor(0);
		}
		// Each tile's clip width is what remains of the edge, so the last tile is cut to fit.
		for (int i = 0; i <= windowWidth - 20 >> 4; i++) {
			drawX = windowX + 10 + (i << 4);
			pixelX = windowWidth - 20 - (i << 4);
			graphics.setClip(drawX, windowY, pixelX, 6);
			graphics.drawImage(borderTileImage, drawX, windowY - 12, ANCHOR_TOP_LEFT);
			graphics.setClip(drawX, windowY + windowHeight - 5, pixelX, 5);
			graphics.drawImage(borderTileImage, drawX, windowY + windowHeight
					- 5 - 18, ANCHOR_TOP_LEFT);
		}

		for (int j = 0; j <= windowHeight - 12 >> 4; j++) {
			drawY = windowY + 6 + (j << 4);
			pixelY = windowHeight - 12 - (j << 4);
			graphics.setClip(windowX + 1, drawY, 5, pixelY);
			graphics.drawImage(borderTileImage, windowX + 1 - 20, drawY, ANCHOR_TOP_LEFT);
			graphics.setClip(windowX + windowWidth - 5, drawY, 4, pixelY);
			graphics.drawImage(borderTileImage, windowX + windowWidth - 5 - 25, drawY, ANCHOR_TOP_LEFT);
		}

		graphics.setClip(windowX, windowY, 10, 6);
		graphics.drawImage(borderTileImage, windowX, windowY, ANCHOR_TOP_LEFT);
		graphics.setClip(windowX + windowWidth - 10, windowY, 10, 6);
		graphics.drawImage(borderTileImage, windowX + windowWidth - 20,
				windowY, ANCHOR_TOP_LEFT);
		graphics.setClip(windowX, windowY + windowHeight - 6, 10, 6);
		graphics.drawImage(borderTileImage, windowX,
				windowY + windowHeight - 6 - 6, ANCHOR_TOP_LEFT);
		graphics.setClip(windowX + windowWidth - 10, windowY + windowHeight
				- 6, 10, 6);
		graphics.drawImage(borderTileImage, windowX + windowWidth - 20,
				windowY + windowHeight - 6 - 6, ANCHOR_TOP_LEFT);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// army type selection before a battle
	private static void drawUnitMenu(Graphics g) {
		// Army setup screen: a row of gridCols sprites for the player's living generals starting
		// at listTop, the highlighted general's portrait and stats, scroll arrows, and a label for
		// each of the two key groups. Drawing the highlighted general also records its units index
		// in infoUnit, which handleInput reads.
		g.setColor(0);
		g.fillRect(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		drawFrame(g, offsetX, offsetY, PANEL_SIZE, PANEL_SIZE, true);
		g.drawString(stageTitle, 64, 7, ANCHOR_TOP_HCENTER);
		drawFrame(g, offsetX + 8, offsetY + lineHeight + 16 + 12,
				112, 66, true);
		pixelX = offsetX + (128 - gridCols * 16 >> 1);
		pixelY = lineHeight + 8;
		idx = 0;
		scanIdx = 0;
		while (scanIdx <= units.size() && idx < listTop + gridCols
				&& idx < itemCount) {
			if (scanIdx == units.size()
					|| ((Unit) units.elementAt(scanIdx)).side == side
					&& ((Unit) units.elementAt(scanIdx)).type != 100
					&& ((Unit) units.elementAt(scanIdx)).strength > 0) {
				if (idx < listTop) {
					idx++;
				} else {
					// The highlight box and the animated sprite go to listCursor; the other
					// generals use getSpriteColumn(-1).
					if (listCursor == idx) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xFF0055);
						g.drawRect(pixelX - 2, pixelY, 17, 18);
						g.setColor(0);
					}
					g.setClip(pixelX, pixelY + 2, 14, 16);

					if (listCursor == idx) {
						infoUnit = scanIdx;
						g.drawImage(manImage, pixelX
								- ((Unit) units.elementAt(infoUnit)).getSpriteColumn(blinkPhase) * 14,
								pixelY + 2 - side * 16, ANCHOR_TOP_LEFT);
						drawX = 16;
						drawY = 47;
						g.setClip(drawX, drawY, 20, 23);
						g.drawImage(heroImage, drawX - portraitIndex(((Unit) units
								.elementAt(infoUnit)).type) * 20,
								drawY - (((Unit) units.elementAt(infoUnit)).type > 50 ? 23 : 0),
								ANCHOR_TOP_LEFT);
						g.setClip(drawX + 22, drawY + 2 + lineHeight, 11, 11);
						g.drawImage(infoImage, drawX + 22, drawY + 2 + lineHeight,
								ANCHOR_TOP_LEFT);
						g.setClip(drawX + 22, drawY + 14 + lineHeight, 11, 11);
						g.drawImage(infoImage, drawX + 22 - 11, drawY + 14
								+ lineHeight, ANCHOR_TOP_LEFT);
						g.setClip(drawX + 62, drawY + 2 + lineHeight, 11, 11);
						g.drawImage(infoImage, drawX + 62 - 22, drawY + 2 + lineHeight,
								ANCHOR_TOP_LEFT);
						g.setClip(drawX + 62, drawY + 14 + lineHeight, 11, 11);
						g.drawImage(infoImage, drawX + 62 - 33,
								drawY + 14 + lineHeight, ANCHOR_TOP_LEFT);
						drawNumber(g, ((Unit) units.elementAt(infoUnit)).getAttack(),
								drawX + 35, drawY + 4 + lineHeight, true);
						drawNumber(g, ((Unit) units.elementAt(infoUnit)).getDefense(),
								drawX + 35, drawY + 16 + lineHeight, true);
						drawNumber(g, ((Unit) units.elementAt(infoUnit)).getMaxSkillPoints(),
								drawX + 75, drawY + 4 + lineHeight, true);
						drawNumber(g, ((Unit) units.elementAt(infoUnit)).getMaxStrength(),
								drawX + 75, drawY + 16 + lineHeight, true);
						g.drawString(MIDMain
								.getGeneralName(((Unit) units.elementAt(infoUnit)).type)
								+ "("
								+ MIDMain.getArmyTypeName(((Unit) units
										.elementAt(infoUnit)).armyType) + ")",
								drawX + 22, drawY, ANCHOR_TOP_LEFT);
						g.drawString("武将技: "
								+ MIDMain.getSkillName(((Unit) units
										.elementAt(infoUnit)).skill),
								drawX + 8, drawY + 40, ANCHOR_TOP_LEFT);
					} else {
						g.drawImage(manImage, pixelX
								- ((Unit) units.elementAt(scanIdx)).getSpriteColumn(-1)
								* 14, pixelY + 2 - side * 16, ANCHOR_TOP_LEFT);
					}
					pixelX += 16;
					idx++;
				}
			}
			scanIdx++;
		}

		// Arrows appear when generals are hidden to the left or right, nudged by blinkPhase.
		if (listTop > 0) {
			g.setClip(offsetX + blinkPhase, pixelY + 3, 8, 11);
			g.drawImage(yesNoImage, offsetX + blinkPhase - 24, pixelY + 3,
					ANCHOR_TOP_LEFT);
		}
		if (listTop < itemCount - gridCols) {
			g.setClip(offsetX + 128 - 8 - blinkPhase, pixelY + 3, 8, 11);
			g.drawImage(yesNoImage, offsetX + 128 - 8 - 7 - blinkPhase - 24,
					pixelY + 3, ANCHOR_TOP_LEFT);
		}

		// The left-corner label stands for the select keys, which cycle the army type. The
		// right-corner label stands for the right soft key, which starts the battle.
		String label = "改变兵种";
		drawFrame(g, offsetX - 7, offsetY + PANEL_SIZE - lineHeight - 16
				+ 7, smallFont.stringWidth(label) + 16, lineHeight + 16, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString(label, offsetX + 8 - 7,
				offsetY + PANEL_SIZE - lineHeight - 8 + 7, ANCHOR_TOP_LEFT);
		label = "进入战场";
		scratchInt = smallFont.stringWidth(label) + 16;
		drawFrame(g, offsetX + PANEL_SIZE - scratchInt + 7, offsetY + PANEL_SIZE
				- lineHeight - 16 + 7, scratchInt, lineHeight + 16, true);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawString(label, offsetX + PANEL_SIZE - scratchInt + 8 + 7,
				offsetY + PANEL_SIZE - lineHeight - 8 + 7, ANCHOR_TOP_LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Cell detail screen (mode 12): the terrain name and, for an occupied cell, the unit's
	 * portrait or troop label, level, attack, defense, skill points and strength against their
	 * maxima, skill and status. Experience is shown only for the player's own generals.
	 */
	private static void drawTerrainInfo(Graphics g) {
		g.setColor(0);
		g.fillRect(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		drawFrame(g, offsetX, offsetY, PANEL_SIZE, PANEL_SIZE, true);
		g.drawString(stageTitle, 64, 7, ANCHOR_TOP_HCENTER);
		g.drawString("第" + dayCount + "日 "
				+ (weatherType == 0 ? "晴" : "雨"), 64, 8 + lineHeight,
				ANCHOR_TOP_HCENTER);
		g.setColor(0);
		drawX = offsetX + 8;
		drawY = offsetY + (lineHeight << 1) + 14;
		drawTile(g, cursorCol, cursorRow, drawX, drawY, 1);
		g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		g.drawString("地形: "
				+ MIDMain.getTerrainName(terrain[cursorRow][cursorCol]),
				drawX + 23, drawY - 4, ANCHOR_TOP_LEFT);
		temp = unitGrid[cursorRow][cursorCol];
		if (temp != -1) {
			drawY += 11;
			if (((Unit) units.elementAt(temp)).type < 100) {
				g.drawString("人物:"
						+ MIDMain.getGeneralName(((Unit) units.elementAt(temp)).type)
						+ "("
						+ MIDMain.getArmyTypeName(((Unit) units.elementAt(temp)).armyType)
						+ ")", drawX + 23, drawY, ANCHOR_TOP_LEFT);
				g.setClip(drawX, drawY, 20, 23);
				g.drawImage(heroImage, drawX
						- portraitIndex(((Unit) units.elementAt(temp)).type) * 20,
						drawY - (((Unit) units.elementAt(temp)).type > 50
								? 23
								: 0), ANCHOR_TOP_LEFT);
			} else
				g.drawString("兵种:"
						+ MIDMain.getArmyTypeName(((Unit) units
								.elementAt(temp)).armyType), drawX + 23,
						drawY, ANCHOR_TOP_LEFT);
			g.setClip(drawX + 23, drawY + 1 + lineHeight, 22, 11);
			g.drawImage(infoImage, drawX + 23 - 44,
					drawY + 1 + lineHeight, ANCHOR_TOP_LEFT);
			g.setClip(drawX + 23, drawY + 13 + lineHeight, 11, 11);
			g.drawImage(infoImage, drawX + 23, drawY + 13 + lineHeight,
					ANCHOR_TOP_LEFT);
			g.setClip(drawX + 23, drawY + 25 + lineHeight, 11, 11);
			g.drawImage(infoImage, drawX + 23 - 11,
					drawY + 25 + lineHeight, ANCHOR_TOP_LEFT);
			g.setClip(drawX + 56, drawY + 13 + lineHeight, 11, 11);
			g.drawImage(infoImage, drawX + 56 - 22,
					drawY + 13 + lineHeight, ANCHOR_TOP_LEFT);
			g.setClip(drawX + 56, drawY + 25 + lineHeight, 11, 11);
			g.drawImage(infoImage, drawX + 56 - 33, drawY + 25
					+ lineHeight, ANCHOR_TOP_LEFT);
			drawNumber(g, ((Unit) units.elementAt(temp)).level, drawX + 48,
					drawY + 3 + lineHeight, true);
			drawNumber(g, ((Unit) units.elementAt(temp)).getAttack(), drawX
					+ 36, drawY + 15 + lineHeight, true);
			drawNumber(g, ((Unit) units.elementAt(temp)).getDefense(), drawX
					+ 36, drawY + 27 + lineHeight, true);
			drawNumber(g, ((Unit) units.elementAt(temp)).skillPoints, drawX
					+ 88, drawY + 15 + lineHeight, false);
			drawNumber(g, ((Unit) units.elementAt(temp)).strength, drawX
					+ 88, drawY + 27 + lineHeight, false);
			drawNumber(g, ((Unit) units.elementAt(temp)).getMaxSkillPoints(), drawX
					+ 97, drawY + 15 + lineHeight, true);
			drawNumber(g, ((Unit) units.elementAt(temp)).getMaxStrength(), drawX
					+ 97, drawY + 27 + lineHeight, true);
			if (((Unit) units.elementAt(temp)).side == side
					&& ((Unit) units.elementAt(temp)).type < 100) {
				g.setClip(drawX + 63, drawY + 1 + lineHeight, 22, 11);
				g.drawImage(infoImage, drawX + 63 - 66, drawY + 1
						+ lineHeight, ANCHOR_TOP_LEFT);
				drawNumber(g, ((Unit) units.elementAt(temp)).experience,
						drawX + 87, drawY + 3 + lineHeight,
						true);
			}
			g.setClip(drawX + 90, drawY + 15 + lineHeight, 5, 8);
			g.drawImage(digitImage, drawX + 90 - 50, drawY + 15
					+ lineHeight, ANCHOR_TOP_LEFT);
			g.setClip(drawX + 90, drawY + 27 + lineHeight, 5, 8);
			g.drawImage(digitImage, drawX + 90 - 50, drawY + 27
					+ lineHeight, ANCHOR_TOP_LEFT);
			g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
			if (((Unit) units.elementAt(temp)).type < 100)
				g.drawString("武将技:"
						+ MIDMain.getSkillName(((Unit) units.elementAt(temp)).skill),
						drawX + 23, drawY + 49, ANCHOR_TOP_LEFT);
			if (((Unit) units.elementAt(temp)).moved == 1)
				g.drawString("状态:行动完毕", drawX + 23, drawY + 50
						+ lineHeight, ANCHOR_TOP_LEFT);
			else if (((Unit) units.elementAt(temp)).moved == 10)
				g.drawString("状态:混乱", drawX + 23, drawY + 50
						+ lineHeight, ANCHOR_TOP_LEFT);
			else
				g.drawString("状态:未行动", drawX + 23, drawY + 50
						+ lineHeight, ANCHOR_TOP_LEFT);
		}
		g.setClip(offsetX + PANEL_SIZE - 11, offsetY + PANEL_SIZE - 11, 11, 11);
		g.drawImage(yesNoImage, offsetX + PANEL_SIZE - 11 - 13,
				offsetY + PANEL_SIZE - 11, ANCHOR_TOP_LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Story scene: the city picture with up to four speakers' portraits in its corners, where slot
	 * idx & 1 picks left or right and idx >> 1 picks top or bottom. A speaker's line appears in a
	 * 93 by 59 box on the opposite side, level with the speaker. Narration (type 101) uses a
	 * centred box. Portrait rows follow side, 23 pixels apart.
	 */
	private static void drawStoryScene(Graphics g) {
		g.setColor(0);
		g.fillRect(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		endRow = offsetY + (PANEL_SIZE - cityImage.getHeight() >> 1);
		g.drawImage(cityImage, offsetX, endRow, ANCHOR_TOP_LEFT);
		for (idx = 0; idx < 4; idx++) {
			if (slotUnits[idx] > 0) {
				pixelX = offsetX + 2 + (idx & 1) * 93;
				pixelY = endRow + 2 + (idx >> 1) * (cityImage.getHeight() - 4 - 34);
				g.setClip(pixelX + 6, pixelY + 6, 20, 23);
				g.drawImage(heroImage, pixelX + 6
						- portraitIndex(slotUnits[idx]) * 20, pixelY + 6
						- side * 23, ANCHOR_TOP_LEFT);
				drawFrame(g, pixelX, pixelY, 31, 34, false);
			}
		}
		if (currentSlotType != 101) {
			for (idx = 0; idx < 4; idx++) {
				if (slotUnits[idx] == currentSlotType) {
					int boxX;
					if ((idx & 1) == 0)
						boxX = offsetX + 33;
					else
						boxX = offsetX + 2;
					int boxY;
					if (idx >> 1 == 0)
						boxY = endRow + 2;
					else
						boxY = endRow + (cityImage.getHeight() - 2 - 59);
					drawFrame(g, boxX, boxY, 93, 59, true);

					g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
					temp = textLines.size() - scrollOffset;
					if (temp > 3)
						temp = 3;
					// Shows up to three lines from scrollOffset; updateGame mode 42 pages on by
					// three.
					for (idx = 0; idx < temp; idx++)
						g.drawString(textLines.elementAt(scrollOffset + idx)
								.toString(), boxX + 10, boxY + 10 + (lineHeight + 1)
								* idx, ANCHOR_TOP_LEFT);
					return;
				}
			}
			return;
		}
		temp = textLines.size();
		drawFrame(g, offsetX + 14, offsetY + 34, 100, 60, true);
		g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
		int textY = offsetY + (PANEL_SIZE - temp * (lineHeight + 1) >> 1);
		if (temp == 1) {
			g.drawString(textLines.elementAt(0).toString(), offsetX + 64,
					textY, ANCHOR_TOP_HCENTER);
		} else {
			for (idx = 0; idx < temp; idx++)
				g.drawString(textLines.elementAt(scrollOffset + idx).toString(),
						offsetX + 14 + 10, textY + (lineHeight + 1) * idx,
						ANCHOR_TOP_LEFT);
		}
	}

	// shows a titled message box, then switches to the target mode
	private static void showDialog(String title, String body, int timeMs,
			int target, boolean cancelable) {
		// Shows body in the message box (mode 18) under title, then enters target. A null body
		// switches at once. timeMs becomes 100 ms ticks, so 1500 gives 15; a negative time means
		// wait for a key.
		if (body == null || body == "") {
			screenMode = (byte) target;
		} else {
			message = title;
			wrapText(body, 112, smallFont);
			if (timeMs >= 0) {
				messageTimer = timeMs / 100;
			} else {
				messageTimer = -1;
			}
			screenMode = 18;
			scrollOffset = 0;
			nextMode = (byte) target;
		}
	}

	// shows a popup on the battle map, then switches to the target battle state
	private static void showBattlePopup(String body, int timeMs, int target) {
		// Shows a popup over the map (battleState 21) until a key is pressed or the timer runs
		// out, then enters target. A negative time gives 6000 ticks, about ten minutes at the 100
		// ms frame of state 21.
		if (body == null || body == "") {
			battleState = (byte) target;
		} else {
			wrapText(body, messageWidth, smallFont);
			if (timeMs >= 0)
				messageTimer = timeMs / 100;
			else
				messageTimer = 6000;
			battleState = 21;
			nextBattleState = (byte) target;
		}
	}

	/**
	 * Draws num with 5 by 8 digit glyphs 6 pixels apart, without a sign. With toLeft the number
	 * starts at x, otherwise it ends at x. Example: 123 with toLeft at x = 10 puts 3 at 22, 2 at
	 * 16 and 1 at 10. Zero is drawn as a single glyph.
	 */
	private static void drawNumber(Graphics g, long num, int x, int y,
			boolean toLeft) {
		if (num == 0L) {
			if (!toLeft)
				x -= 6;
			g.setClip(x, y, 5, 8);
			g.drawImage(digitImage, x, y, ANCHOR_TOP_LEFT);
		} else {
			int step = 6;
			long rest = Math.abs(num);
			long count = rest;
			int digits = 0;
			while (count > 0L) {
				count /= 10L;
				digits++;
			}
			int digitX;
			if (toLeft)
				digitX = x + (digits - 1) * step;
			else
				digitX = x - step;
			for (int i = 0; i < digits; i++) {
				int digit;
				if (rest == 0L)
					digit = 0;
				else {
					digit = (int) (rest % 10L);
					rest /= 10L;
				}
				g.setClip(digitX, y, 5, 8);
				g.drawImage(digitImage, digitX - digit * 5, y, ANCHOR_TOP_LEFT);
				digitX -= step;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each pass checks paused before and after the update and while waiting for paint; on any hit
	 * it sets threadStopped and returns, so showNotify can start a fresh thread. The rest of the
	 * frame is slept: with frameDelay 120 and 40 ms already spent, it sleeps 80.
	 */
	public void run() {
		for (;;) {
			if (paused) {
				threadStopped = true;
				return;
			}

			lastFrameTime = System.currentTimeMillis();

			updateGame();

			if (paused) {
				threadStopped = true;
				return;
			}

			repaintPending = true;
			repaint();
			serviceRepaints();

			// Wait for the drawing to finish.
			while (repaintPending) {
				if (paused) {
					threadStopped = true;
					return;
				}
			}
			if (paused) {
				threadStopped = true;
				return;
			}

			// keep the frame delay
			if (System.currentTimeMillis() - lastFrameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay
							- (System.currentTimeMillis() - lastFrameTime));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Advances the current screen by one frame; drawing happens afterwards in paint. Most modes
	 * set frameDelay and move to their next mode themselves.
	 */
	private void updateGame() {
		switch (screenMode) {
		case 0:
			// Mode 0 takes two frames. The first only records the mode so the boot image gets
			// painted; the second does the setup and holds the logo for 2.2 seconds through
			// frameDelay before mode 1.
			if (lastMode != 0) {
				lastMode = 0;
				frameDelay = 1;
				break;
			}
			visibleRows = (128 - lineHeight - 13) / lineHeight;
			gridCols = 6;
			initSound();
			needRedraw = false;
			menuIndex = 0;
			itemCount = mainMenuItems.length;
			saveSlots = null;
			deadUnitTypes = new byte[10];
			rainX = new short[12];
			rainY = new short[12];
			rainSpawnX = new short[12];
			rainPeriod = new short[12];
			rainAge = new short[12];
			pendingKey = 0;
			optionC = true;
			optionB = true;
			soundOn = true;
			loadSettings();
			// Defaults are set before loadSettings so that a missing settings record keeps sound
			// on.
			titleImage = loadImage("/logo.png");
			initSaveStore();
			screenMode = 1;
			loadingProgress = 0;
			frameDelay = 2200;
			break;

		case 1:
			frameDelay = 1;
			screenMode = 100;
			lastMode = 1;
			break;

		// Title screen: mode 2 arms the wait for a key, and mode 3 repeats with a pulsing prompt
		// colour until keyPressed clears keyHeld, then opens the main menu.
		case 2:
			lastMode = 2;
			screenMode = 3;
			pulse &= 0xff;
			if (pulseStep != -10)
				pulseStep = 10;
			frameDelay = 100;
			break;

		case 3:
			// The pulse reverses at the ends of its range: 250 + 10 = 260 is past 255, so the step
			// turns to -10 and pulse goes back to 250.
			pulse += pulseStep;
			if (pulse > 255 || pulse < 0) {
				pulseStep = -pulseStep;
				pulse += pulseStep;
			}
			frameDelay = 100;

			if (lastMode == 2)
				keyHeld = true;
			else if (!keyHeld) {
				screenMode = 20;
				menuIndex = 0;
				itemCount = mainMenuItems.length;
				frameDelay = 1;
			}
			lastMode = 3;
			break;

		// Victory: chapter advances before the popup, and the popup's end leads to state 48.
		case 4:
			chapter++;
			screenMode = 40;
			showBattlePopup((side == 0 ? "汉" : "楚") + "军胜利！", 3000, 48);
			break;

		// The defeat popup leads to state 49.
		case 5:
			screenMode = 40;
			showBattlePopup((side == 0 ? "汉" : "楚") + "军失败", 3000, 49);
			useFullMenu = false;
			break;

		case 6:
			// After chapter 8 the ending scroll plays. side gains 10 so mode 16 cannot be skipped
			// and drawScreen hides its cancel icon, and the text chosen depends on whether side
			// was 0. Otherwise the next chapter's story begins (mode 41).
			if (chapter >= 8) {
				cityImage = null;
				titleImage = loadImage("/title.png");
				useFullMenu = false;
				message = "\n\n\n\n策划:\n    张三\n程序:\n    张三\n美工:\n    张三\n\n2004年9月";
				side += 10;
				if (side == 10) {
					showMessage(
							"    \u9879\u7fbd\u81ea\u520e\u4e8e\u4e4c\u6c5f\uff0c\u695a\u4e5f\u5c31\u706d\u5fd9\u4e86\u3002\n    \u5218\u90a6\u5efa\u7acb\u4e86\u5f3a\u5927\u7684\u6c49\u5e1d\u56fd\uff0c\u53f2\u79f0\u4e1c\u6c49\uff01"
									+ message, 2);
					break;
				}
				showMessage("    项羽终于顶住了汉军的进攻，新的战斗又将到来！" + message, 2);
				break;
			}
			screenMode = 41;
			frameDelay = 1;
			break;

		case 7:
			frameDelay = 1;
			screenMode = 2;
			break;

		case 10:
			lastMode = 10;
			frameDelay = 1;
			showTimed(2000, 13, false);
			break;

		// The army setup screen blinks sprites every six frames, then shares the menu handling
		// below.
		case 11:
			frameCounter++;
			if (frameCounter >= 6) {
				frameCounter = 0;
				blinkPhase = (short) (blinkPhase + 1 & 1);
			}
			// fall through

		case 20:
		case 25:
		case 26:
		case 30:
		case 31:
			// Menu-like modes handle input in handleInput once per 120 ms frame and then drop
			// pendingKey.
			frameCounter++;
			if (frameCounter > 0x3fffffff)
				frameCounter = 0;
			frameDelay = 120;
			lastMode = screenMode;
			handleInput();
			pendingKey = 0;
			break;

		// Cell detail screen: any soft, 5 or send key returns to the battle map.
		case 12:
			frameCounter++;
			if (frameCounter > 0x3fffffff)
				frameCounter = 0;
			if ((frameCounter & 3) == 0) {
				blinkPhase = (short) (blinkPhase + 1 & 1);
				needRedraw = true;
			}

			if (pendingKey != KEY_RIGHT_SOFT && pendingKey != KEY_LEFT_SOFT
					&& pendingKey != KEY_5 && pendingKey != KEY_SEND)
				break;
			screenMode = 40;
			pendingKey = 0;
			keyDirX = 0;
			repeatToggle = 0;
			break;

		// Battle preparation: swaps in the battle images, counts the player's living generals for
		// the army screen, and shows the stage's conditions before mode 11.
		case 13:
			tileBackImage = null;
			cityImage = null;
			System.gc();
			loadBattleImages();
			frameDelay = 1;
			itemCount = 0;
			for (idx = 0; idx < units.size(); idx++)
				if (((Unit) units.elementAt(idx)).side == side
						&& ((Unit) units.elementAt(idx)).type != 100
						&& ((Unit) units.elementAt(idx)).strength > 0)
					itemCount++;

			listCursor = 0;
			listTop = 0;
			showDialog(stageTitle, resultText, -1, 11, false);
			break;

		// Scrolling text moves 2 pixels per frame, 4 more while down is pressed. It ends once the
		// whole text has passed the top, or on right soft unless side is 10 or more.
		case 16:
			lastMode = screenMode;
			if (keyDirX == 2 || keyDirY == 2) {
				scrollOffset += 4;
				keyDirX = 0;
			}
			frameDelay = 125;
			scrollOffset += 2;
			if (scrollOffset - 128 + 24 < textLines.size() * (lineHeight + 1)
					&& (side >= 10 || pendingKey != KEY_RIGHT_SOFT))
				break;
			screenMode = nextMode;
			keyHeld = false;
			frameDelay = 1;
			scrollOffset = 0;
			pendingKey = 0;
			break;

		// Message box: up and down scroll one line per frame while held, since keyDirX is cleared
		// after each step but keyDirY stays set until release. It closes when the timer reaches 0
		// or keyPressed clears keyHeld; a timer of -1 never counts down.
		case 18:
			frameDelay = 100;
			if (lastMode != 18)
				keyHeld = true;
			lastMode = 18;

			if (messageTimer > 0)
				messageTimer--;
			if (keyDirX >= 0 && keyDirY >= 0) {
				if ((keyDirX > 0 || keyDirY > 0)
						&& scrollOffset + visibleRows < textLines.size())
					scrollOffset++;
			} else if (scrollOffset > 0)
				scrollOffset--;
			keyDirX = 0;
			if (messageTimer != 0 && keyHeld)
				break;
			keyHeld = false;
			frameDelay = 1;
			screenMode = nextMode;
			scrollOffset = 0;
			pendingKey = 0;
			break;

		// Timed pause: ends when the ticks run out or a key clears keyHeld.
		case 19:
			frameDelay = 100;
			if (lastMode != 19)
				keyHeld = true;
			lastMode = 19;
			if (messageTimer > 0)
				messageTimer--;
			if (messageTimer != 0 && keyHeld)
				break;
			keyHeld = false;
			frameDelay = 1;
			screenMode = nextMode;
			pendingKey = 0;
			break;

		case 40:
			runFrame();
			break;

		// Starts a chapter's story: reads its records and empties the four portrait slots.
		case 41:
			lastMode = 41;
			frameDelay = 1;
			textLines = null;
			slotUnits = null;
			slotUnits = new byte[4];
			loadStage(side, chapter);
			stageDataPos = 0;
			slotGroup = -1;
			screenMode = 42;
			break;

		// Story player: if more than three lines remain, it shows the next three; otherwise it
		// reads the next record, skipping empty ones. When the data runs out, the battle is
		// loaded, the weather rolled, condition targets turned into indexes and the stage title
		// shown.
		case 42:
			lastMode = 42;
			frameDelay = 1;
			if (textLines != null && textLines.size() - scrollOffset > 3) {
				scrollOffset += 3;
				screenMode = 43;
				break;
			}
			if (stageData != null && stageDataPos < stageData.length) {
				textLines = null;
				message = null;
				message = readEvent();
				if (message != null && message.compareTo("") != 0) {
					scrollOffset = 0;
					if (currentSlotType == 101)
						wrapText(message, 80, smallFont);
					else
						wrapText(message, 76, smallFont);
					screenMode = 43;
				}
				break;
			}
			// loadBattle(0) merges the stage's units into units before remapConditionTargets reads
			// them.
			loadBattle(0);
			weatherType = (byte) randomInt(2);
			remapConditionTargets();
			selectActiveUnit();
			needRedraw = true;
			screenMode = 10;
			break;

		// Shows the story scene for up to 2 seconds, then returns to mode 42.
		case 43:
			showTimed(2000, 42, false);
			break;

		// Loading: the first frame loads images with progress repaints and holds the screen for
		// 1.8 seconds; the next swaps in the title image and opens the title screen.
		case 100:
			if (lastMode != 100) {
				lastMode = 100;
				loadImages();
				renderAndWait(100);
				frameDelay = 1800;
				break;
			}
			titleImage = null;
			titleImage = loadImage("/title.png");
			frameCounter = 0;
			screenMode = 2;
			break;

		default:
			break;
		}
	}

	/**
	 * Enters the timed pause (mode 19) for timeMs in 100 ms ticks, or -1 ticks for a negative
	 * time, then target.
	 */
	private static void showTimed(int timeMs, int target, boolean cancelable) {
		if (timeMs >= 0)
			messageTimer = timeMs / 100;
		else
			messageTimer = -1;
		screenMode = 19;
		nextMode = (byte) target;
	}

	// key handling for the menu screens
	private void handleInput() {
		// Input falls into three kinds: right soft acts as back (or starts the battle in the army
		// screen), 5, send and left soft confirm, and any other key is treated as a direction.
		if (pendingKey == KEY_RIGHT_SOFT) {
			switch (screenMode) {
			case 11: {
				int levelSum = 0;
				int generals = 0;
				for (scanIdx = 0; scanIdx < units.size(); scanIdx++) {
					if (((Unit) units.elementAt(scanIdx)).side == side
							&& ((Unit) units.elementAt(scanIdx)).type < 100) {
						levelSum += ((Unit) units.elementAt(scanIdx)).level;
						generals++;
					}
				}
				// average level of the player's generals, rounded
				int average = levelSum * 10 / generals;
				// Example: levels 3, 4 and 4 give 110 / 3 = 36. The last digit 6 rounds up to 46,
				// so averageLevel is 4 and enemy generals get level 6.
				if (average % 10 >= 5)
					average += 10;
				int averageLevel = average / 10;
				// Enemy generals get the average plus 2 and a random army type 0 to 2. Troops of
				// both sides get the average. Experience starts at 0.
				for (scanIdx = 0; scanIdx < units.size(); scanIdx++) {
					if (((Unit) units.elementAt(scanIdx)).side != side) {
						if (((Unit) units.elementAt(scanIdx)).type < 100) {
							((Unit) units.elementAt(scanIdx)).level = (byte) (averageLevel + 2);
							((Unit) units.elementAt(scanIdx)).armyType = (byte) randomInt(3);
						} else
							((Unit) units.elementAt(scanIdx)).level = (byte) averageLevel;
						((Unit) units.elementAt(scanIdx)).experience = 0;
						((Unit) units.elementAt(scanIdx)).refreshStrength();
						((Unit) units.elementAt(scanIdx)).refreshSkillPoints();
					} else if (((Unit) units.elementAt(scanIdx)).type == 100) {
						((Unit) units.elementAt(scanIdx)).level = (byte) averageLevel;
						((Unit) units.elementAt(scanIdx)).experience = 0;
						((Unit) units.elementAt(scanIdx)).refreshStrength();
						((Unit) units.elementAt(scanIdx)).refreshSkillPoints();
					}
				}
				// State 23 announces the first day, after which the event checks begin.
				listCursor = 0;
				blinkPhase = 0;
				menuIndex = 0;
				frameCounter = 0;
				eventIndex = 0;
				needRedraw = true;
				battleState = 23;
				screenMode = 40;
				return;
			}
			case 20:
				screenMode = 2;
				break;
			case 25:
				screenMode = 40;
				break;
			case 26:
				itemCount = mainMenuItems.length;
				menuIndex = 0;
				screenMode = 20;
				break;
			case 30:
			case 31:
				if (useFullMenu) {
					itemCount = battleMenuIdle.length;
					menuIndex = 0;
					screenMode = 25;
					break;
				}
				itemCount = mainMenuItems.length;
				menuIndex = 0;
				screenMode = 20;
				break;
			default:
				break;
			}
		} else if (pendingKey != KEY_LEFT_SOFT && pendingKey != KEY_5
				&& pendingKey != KEY_SEND) {
			// keyDirX is a one-shot press and moves at once. A held key, left in keyDirY, repeats
			// every second frame.
			temp = 0;
			if (keyDirX != 0) {
				temp = keyDirX;
				keyDirX = 0;
				repeatToggle = 0;
			} else if (keyDirY != 0) {
				repeatToggle = repeatToggle + 1 & 1;
				if (repeatToggle == 0)
					temp = keyDirY;
			}
			// The army screen moves only on left and right (±1) and keeps the highlighted general
			// visible by moving listTop; wrapping from the first general to the last scrolls to
			// the last page. Lists wrap on any direction.
			if (temp < 0) {
				if (screenMode == 11) {
					if (temp == -1) {
						listCursor--;
						if (listCursor < 0) {
							listCursor = itemCount - 1;
							listTop = listCursor - gridCols + 1;
						} else if (listCursor < listTop)
							listTop = listCursor;
					}
				} else {
					menuIndex--;
					if (menuIndex < 0)
						menuIndex = itemCount - 1;
				}
			} else if (temp > 0) {
				if (screenMode == 11) {
					if (temp == 1) {
						listCursor++;
						if (listCursor >= itemCount) {
							listCursor = 0;
							listTop = 0;
						} else if (listCursor >= listTop + gridCols)
							listTop = listCursor - gridCols + 1;
					}
				} else {
					menuIndex++;
					if (menuIndex >= itemCount)
						menuIndex = 0;
				}
			}
			// In the save and load lists, the window of visibleRows rows follows menuIndex.
			if (screenMode >= 30) {
				if (menuIndex < scrollOffset)
					scrollOffset = menuIndex;
				else {
					if (menuIndex >= scrollOffset + visibleRows)
						scrollOffset = menuIndex - visibleRows + 1;
				}
			}
		} else {
			switch (screenMode) {
			// Cycles the army type of the general that was drawn under the cursor on the last
			// paint.
			case 11:
				((Unit) units.elementAt(infoUnit)).nextArmyType();
				break;

			case 20:
				switch (menuIndex) {
				// New game opens the side choice with entry 1 preselected.
				case 0:
					screenMode = 26;
					menuIndex = 1;
					itemCount = 2;
					break;

				case 1:
					loadSaveSlots();
					// Load from the main menu lists all six slots.
					itemCount = saveSlots.length;
					menuIndex = 0;
					scrollOffset = 0;
					screenMode = 31;
					break;

				case 2:
					showHelp();
					break;

				case 3:
					showSkillHelp();
					break;

				case 4:
					soundOn = !soundOn;
					playBgm();
					saveSettings();
					break;

				case 5:
					midlet.destroyApp(true);
					break;

				default:
					break;
				}
				break;

			case 25:
				switch (menuIndex) {
				case 0:
					// When selecting, item 0 centres on the first own, living, unmoved unit that
					// is not the one under the cursor, and otherwise falls back to the unit under
					// the cursor.
					if (battleState == 0) {
						for (idx = 0; idx < units.size(); idx++) {
							if (((Unit) units.elementAt(idx)).side == side
									&& ((Unit) units.elementAt(idx)).strength > 0
									&& ((Unit) units.elementAt(idx)).moved == 0
									&& idx != unitGrid[cursorRow][cursorCol]) {
								centerOnUnit(idx);
								break;
							}
						}
						if (idx >= units.size())
							centerOnUnit(unitGrid[cursorRow][cursorCol]);
					}
					screenMode = 40;
					break;

				case 1:
					screenMode = 40;
					// Ends the player's phase; state 20 hands over to the other side.
					battleState = 20;
					break;

				case 2:
					needRedraw = true;
					showDialog(stageTitle, resultText, -1, 40, false);
					break;

				case 3:
					loadSaveSlots();
					// The save list offers five slots, leaving out the autosave.
					itemCount = saveSlots.length - 1;
					scrollOffset = 0;
					screenMode = 30;
					break;

				case 4:
					loadSaveSlots();
					itemCount = saveSlots.length;
					scrollOffset = 0;
					screenMode = 31;
					break;

				case 5:
					showHelp();
					break;

				case 6:
					showSkillHelp();
					break;

				case 7:
					// Quit to title: battle images are dropped and the title pair is loaded.
					releaseImages();
					titleImage = loadImage("/title.png");
					tileBackImage = loadImage("/tback.png");
					useFullMenu = false;
					screenMode = 2;
					break;

				default:
					break;
				}
				menuIndex = 0;
				break;

			case 26:
				// set up the starting army of the chosen side
				titleImage = null;
				System.gc();
				cityImage = loadImage("/city.png");
				// Entry 0 is side 1 and entry 1 is side 0. Side 0 starts with general types 0 to 9
				// and side 1 with 51 to 59; the intro scroll then leads to mode 41.
				side = (byte) (1 - menuIndex);
				units = null;
				units = new Vector();
				chapter = 0;
				if (side == 0) {
					for (idx = 0; idx < 10; idx++) {
						Unit newUnit = new Unit();
						newUnit.initType(idx);
						units.addElement(newUnit);
					}
					showMessage("\u79e6\u671d\u706d\u4ea1\u540e\uff0c\u9879\u7fbd\u6740\u5bb3\u4e86\u4e49\u5e1d\uff0c\u81ea\u79f0\u897f\u695a\u9738\u738b\u3002\u5e76\u5c06\u5218\u90a6\u5c01\u4e3a\u6c49\u738b\uff0c\u5c01\u5730\u6c49\u4e2d\uff0c\u60f3\u8ba9\u4ed6\u65e0\u6cd5\u4e1c\u8fdb\u3002\u5218\u90a6\u867d\u7136\u4e0d\u670d\uff0c\u65e0\u5948\u5f53\u65f6\u5b9e\u529b\u4e0d\u5982\u9879\u7fbd\uff0c\u53ea\u597d\u6765\u5230\u4e86\u5df4\u8700\u3002\u5218\u90a6\u542c\u4ece\u5f20\u826f\u7684\u610f\u89c1\u70e7\u6bc1\u4e86\u51fa\u5df4\u8700\u7684\u6808\u9053\uff0c\u9879\u7fbd\u4ee5\u4e3a\u5218\u90a6\u65e0\u5fc3\u4e1c\u8fdb\uff0c\u4ece\u6b64\u9ad8\u6795\u65e0\u5fe7\u3002\u800c\u6b64\u65f6\u7684\u5218\u90a6\u5374\u5728\u6697\u5730\u62db\u5175\u4e70\u9a6c......",
							41);
					break;
				}
				for (idx = 0; idx < 9; idx++) {
					Unit newUnit = new Unit();
					newUnit.initType(idx + 51);
					units.addElement(newUnit);
				}
				showMessage("\u79e6\u671d\u706d\u4ea1\u540e\uff0c\u9879\u7fbd\u6740\u5bb3\u4e86\u4e49\u5e1d\uff0c\u81ea\u79f0\u897f\u695a\u9738\u738b\u3002\u5e76\u5c06\u5218\u90a6\u5c01\u4e3a\u6c49\u738b\uff0c\u5c01\u5730\u6c49\u4e2d\uff0c\u60f3\u8ba9\u4ed6\u65e0\u6cd5\u4e1c\u8fdb\u3002\u5218\u90a6\u6765\u5230\u4e86\u5df4\u8700\uff0c\u70e7\u6bc1\u4e86\u51fa\u5df4\u8700\u7684\u6808\u9053\uff0c\u9879\u7fbd\u4ee5\u4e3a\u5218\u90a6\u65e0\u5fc3\u4e1c\u8fdb\uff0c\u4ece\u6b64\u9ad8\u6795\u65e0\u5fe7\u3002\u4e0d\u6599\u5218\u90a6\u5c01\u97e9\u4fe1\u4e3a\u5143\u5e05\uff0c\u6765\u4e86\u4e2a\u660e\u4fee\u6808\u9053\u3001\u6697\u6e21\u9648\u4ed3......",
						41);
				break;

			case 30:
				loadSaveSlots();
				// Row n of the save list is slot n + 1.
				saveGame(menuIndex + 1);
				menuIndex = 0;
				screenMode = 40;
				break;

			case 31:
				// After a load, checkTurnEnd settles the state. A load that lands on player
				// selection goes through state 22 first, which shows the turn popup.
				if (loadGame(menuIndex)) {
					loadBattleImages();
					screenMode = 40;
					menuIndex = 0;
					checkTurnEnd();
					if (battleState == 0)
						battleState = 22;
					break;
				}
				// A failed load shows an error for 1.5 seconds and returns to the load list.
				showDialog("西汉演义II", "记录不存在，或记录数据错误！", 1500, 31, false);
				break;

			default:
				break;
			}
		}
	}

	// repaints once and waits for the paint to finish
	private void renderAndWait(int progress) {
		// Used during loading while the update thread itself is busy: forces one paint with the
		// new progress and busy-waits until paint clears repaintPending.
		loadingProgress = progress;
		repaintPending = true;
		repaint();
		serviceRepaints();

		while (repaintPending)
			;
	}

	/**
	 * A new update thread is started only if the previous one has already exited, so only one loop
	 * runs at a time; stale input is dropped first. Music restarts on every show.
	 */
	public void showNotify() {
		if (paused) {
			paused = false;

			if (threadStopped) {
				System.gc();

				threadStopped = false;
				keyDirY = 0;
				keyDirX = 0;
				pendingKey = 0;
				new Thread(this).start();
			}
		}
		playBgm();
	}


	/**
	 * Pausing makes the update thread exit at its next check.
	 */
	public void hideNotify() {
		paused = true;
		if (sound != null)
			sound.stop();
	}


	/**
	 * Returns early while paused, leaving repaintPending set; the wait in run checks paused, so it
	 * still exits. Clearing repaintPending last releases the update thread.
	 */
	protected void paint(Graphics g) {
		if (paused)
			return;
		if (screenMode == 3) {
			g.drawImage(tileBackImage, offsetX, offsetY, ANCHOR_TOP_LEFT);
		}
		drawScreen(g);
		// On the title screen the logo is clipped to a 51-pixel band, and the prompt colour
		// follows pulse: red (255 - pulse) / 2 + 48, green pulse, blue 255 - pulse. So pulse 250
		// gives (50, 250, 5).
		if (screenMode == 3) {
			g.setClip(offsetX, offsetY + 120 + 23, 176, 51);
			g.drawImage(titleImage, offsetX, offsetY + 23, ANCHOR_TOP_LEFT);

			g.setClip(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);

			g.setColor((255 - pulse >> 1) + 48, pulse, 255 - pulse);
			g.setFont(smallFont);
			g.drawString("按任意键继续", offsetX + 64, offsetY + 82,
					ANCHOR_BOTTOM_HCENTER);
		}
		repaintPending = false;
	}


	/**
	 * Draws the current screenMode, then restores font, colour and stroke so the next paint starts
	 * from the same settings.
	 */
	private static void drawScreen(Graphics g) {
		g.setFont(currentFont);
		g.setColor(0);
		g.setStrokeStyle(0);

		switch (screenMode) {
		case 0:
			g.drawImage(titleImage, offsetX + 64, offsetY + 64, ANCHOR_CENTER);
			break;

		case 2:
		case 3:
			g.drawImage(tileBackImage, offsetX, offsetY, ANCHOR_TOP_LEFT);
			g.drawImage(titleImage, offsetX, offsetY + 11, ANCHOR_TOP_LEFT);
			break;

		// Stage title card: a filled background, a ground strip along the bottom, and a frame at
		// least 72 pixels wide plus 24 of padding.
		case 10:
			g.setColor(0xBCFFFF);
			g.fillRect(offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);
			g.setColor(0);
			g.drawImage(tileBackImage, offsetX, offsetY + PANEL_SIZE, ANCHOR_BOTTOM_LEFT);

			temp = g.getFont().stringWidth(stageTitle);
			if (temp < 72)
				temp = 72;
			drawFrame(g, offsetX + (PANEL_SIZE - temp - 24 >> 1),
					offsetY + (PANEL_SIZE - lineHeight - 40 >> 1) - 10,
					temp + 24, lineHeight + 40, true);
			g.setColor(0);
			g.drawString(stageTitle, offsetX + 64,
					offsetY + (PANEL_SIZE - lineHeight - 16 >> 1) - 3,
					ANCHOR_TOP_HCENTER);
			break;

		case 11:
			drawUnitMenu(g);
			break;

		case 12:
			drawTerrainInfo(g);
			break;

		// Scrolling text: lines start below the bottom and rise as scrollOffset grows, and only
		// lines inside the window are drawn. The green component is 2 * (128 - y), clamped to
		// 0..255, so lines higher on the screen are brighter.
		case 16: {
			g.drawImage(tileBackImage, offsetX, offsetY, ANCHOR_TOP_LEFT);

			// scrolling text
			g.setClip(offsetX + 7, offsetY + 7, 114, 104);
			int firstLine = (scrollOffset - 128 + 24) / (lineHeight + 1);
			if (firstLine < 0)
				firstLine = 0;
			int lastLine = scrollOffset / (lineHeight + 1);
			if (lastLine >= textLines.size())
				lastLine = textLines.size() - 1;

			drawY = offsetY + 7 + 128 - 24 - scrollOffset + firstLine
					* (lineHeight + 1);
			for (idx = firstLine; idx <= lastLine; idx++) {
				temp = (128 - drawY << 8) / 128;
				if (temp > 255)
					temp = 255;
				if (temp < 0)
					temp = 0;
				g.setColor(34, temp, 34);
				g.drawString(textLines.elementAt(idx).toString(),
						offsetX + 7, drawY, ANCHOR_TOP_LEFT);
				drawY += lineHeight + 1;
			}
			if (side < 10) {
				g.setClip(offsetX + PANEL_SIZE - 11, offsetY + PANEL_SIZE - 11,
						11, 11);
				g.drawImage(yesNoImage, offsetX + PANEL_SIZE - 11 - 13,
						offsetY + PANEL_SIZE - 11, ANCHOR_TOP_LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			break;
		}

		case 18:
			drawMessageBox(g, message, textLines.size());
			break;

		case 20:
		case 25:
		case 26:
			drawWindow(g, offsetX, offsetY, PANEL_SIZE, PANEL_SIZE);

			g.setClip(offsetX, offsetY + PANEL_SIZE - 11, 13, 11);
			g.drawImage(yesNoImage, offsetX, offsetY + PANEL_SIZE - 11,
					ANCHOR_TOP_LEFT);
			g.setClip(offsetX + PANEL_SIZE - 11, offsetY + PANEL_SIZE - 11, 11, 11);
			g.drawImage(yesNoImage, offsetX + PANEL_SIZE - 11 - 13,
					offsetY + PANEL_SIZE - 11, ANCHOR_TOP_LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Side choice: the selected box flashes every two frames, and the two portraits are
			// cropped from tileBackImage and titleImage.
			if (screenMode == 26) {
				for (idx = 0; idx < 2; idx++) {
					if (menuIndex == idx && (frameCounter >> 1 & 1) == 0)
						g.setColor(0x55BB00);
					else
						g.setColor(0xBB5500);
					g.drawRect(offsetX + 13 + idx * 57, offsetY + 37, 45, 51);
				}

				g.setColor(COLOR_WHITE);
				g.drawString("请选择君主", offsetX + 64, offsetY + 16,
						ANCHOR_TOP_HCENTER);
				g.drawString("楚 项羽", offsetX + 20, offsetY + 98,
						ANCHOR_TOP_LEFT);
				g.drawString("汉 刘邦", offsetX + 80, offsetY + 98,
						ANCHOR_TOP_LEFT);
				g.setClip(offsetX + 2 + menuIndex * 62, offsetY + 100, 14, 8);
				g.drawImage(yesNoImage, offsetX + 2 + menuIndex * 62 - 39,
						offsetY + 100, ANCHOR_TOP_LEFT);

				// portraits of the two lords
				g.setClip(offsetX + 14, offsetY + 38, 44, 50);
				g.drawImage(tileBackImage, offsetX + 14 - 10,
						offsetY + 38 - 65 - 11, ANCHOR_TOP_LEFT);
				g.drawImage(titleImage, offsetX + 14 - 10, offsetY + 38 - 65,
						ANCHOR_TOP_LEFT);
				g.setClip(offsetX + 71, offsetY + 38, 44, 50);
				g.drawImage(tileBackImage, offsetX + 71 - 73,
						offsetY + 38 - 65 - 11, ANCHOR_TOP_LEFT);
				g.drawImage(titleImage, offsetX + 71 - 73, offsetY + 38 - 65,
						ANCHOR_TOP_LEFT);
			} else {
				// Menu rows are lineHeight + 2 apart, starting at y 10. The pointer from
				// yesNoImage sits 2 pixels lower, on the selected row.
				g.setColor(COLOR_MENU_TEXT);
				pixelX = offsetX + 40;
				idx = 0;
				row = offsetY + 10;
				while (idx < itemCount) {
					if (screenMode == 20) {
						String label;
						if (idx == 4)
							label = mainMenuItems[idx] + (soundOn ? "开启" : "关闭");
						else
							label = mainMenuItems[idx];
						g.drawString(label, pixelX, row, ANCHOR_TOP_LEFT);
					} else if (screenMode == 25) {
						g.drawString(battleState == 0 ? battleMenuIdle[idx]
								: battleMenuActive[idx], pixelX, row, ANCHOR_TOP_LEFT);
					}
					idx++;
					row += lineHeight + 2;
				}

				g.setClip(offsetX + 15, offsetY + 12 + menuIndex * (lineHeight + 2),
						14, 8);
				g.drawImage(yesNoImage, offsetX + 15 - 39, offsetY + 12
						+ menuIndex * (lineHeight + 2), ANCHOR_TOP_LEFT);
			}
			g.setColor(0);
			break;

		case 30:
			drawMessageBox(g, "记载", itemCount);
			break;

		case 31:
			drawMessageBox(g, "载入", itemCount);
			break;

		case 40:
			if (paused)
				break;
			drawMap(g);
			break;

		case 43:
			drawStoryScene(g);
			break;

		// Loading bar: 76 pixels at 100 percent, so 45 percent gives 34 pixels.
		case 100:
			if (lastMode != 100)
				g.drawImage(titleImage, offsetX
						+ (PANEL_SIZE - titleImage.getWidth() >> 1), offsetY
						+ (PANEL_SIZE - titleImage.getHeight() >> 1),
						ANCHOR_TOP_LEFT);
			// loading bar
			pixelX = loadingProgress * 76 / 100;
			g.setColor(COLOR_PANEL);
			g.fillRect(offsetX
					+ (PANEL_SIZE - titleImage.getWidth() >> 1) + 26, offsetY
					+ (PANEL_SIZE - titleImage.getHeight() >> 1) + 112, pixelX, 4);
			g.setColor(0);
			break;

		default:
			break;
		}

		g.setFont(currentFont);
		g.setColor(0);
		g.setStrokeStyle(0);
	}


	/**
	 * Filled window with lines along each edge and 13 by 13 corners taken from a 2 by 2 grid in
	 * borderImage.
	 */
	private static void drawWindow(Graphics g, int x, int y, int w, int h) {
		g.setColor(2166784);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
		g.setColor(11442548);
		g.drawLine(x + 13, y, (x + w) - 13, y);
		g.drawLine(x + 13, (y + h) - 3, (x + w) - 13, (y + h) - 3);
		g.drawLine(x, y + 13, x, (y + h) - 13);
		g.drawLine((x + w) - 3, y + 13, (x + w) - 3, (y + h) - 13);

		g.setColor(7029248);
		g.fillRect(x + 13, y + 1, w - 26, 2);
		g.fillRect(x + 13, (y + h) - 2, w - 26, 2);
		g.fillRect(x + 1, y + 13, 2, h - 26);
		g.fillRect((x + w) - 2, y + 13, 2, h - 26);

		g.setClip(x, y, 13, 13);
		g.drawImage(borderImage, x, y, ANCHOR_TOP_LEFT);
		g.setClip((x + w) - 13, y, 13, 13);
		g.drawImage(borderImage, (x + w) - 13 - 13, y, ANCHOR_TOP_LEFT);
		g.setClip(x, (y + h) - 13, 13, 13);
		g.drawImage(borderImage, x, (y + h) - 13 - 13, ANCHOR_TOP_LEFT);
		g.setClip((x + w) - 13, (y + h) - 13, 13, 13);
		g.drawImage(borderImage, (x + w) - 13 - 13, (y + h) - 13 - 13,
				ANCHOR_TOP_LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}


	/**
	 * While keyHeld is set, a key only releases the wait, except that up and down in a message box
	 * scroll it instead. Otherwise the soft, 5 and send keys go to pendingKey. Direction keys, by
	 * game action or by the digits 2, 4, 6 and 8, set keyDirX and keyDirY to -2 for up, -1 left, 1
	 * right or 2 down, but only in modes 7 to 40 or 60 and above.
	 */
	public void keyPressed(int i) {
		// a message box is waiting for a key
		if (keyHeld) {
			if (screenMode == 18) {
				int action = getGameAction(i);
				if (action != Canvas.UP && i != KEY_2) {
					if (action != Canvas.DOWN && i != KEY_8) {
						keyHeld = false;
					} else {
						keyDirY = 2;
						keyDirX = 2;
					}
				} else {
					keyDirY = -2;
					keyDirX = -2;
				}
			} else {
				keyHeld = false;
			}
			return;
		}

		if (i != KEY_LEFT_SOFT && i != KEY_5 && i != KEY_RIGHT_SOFT && i != KEY_SEND) {
			if (screenMode >= 7 && screenMode <= 40 || screenMode >= 60) {
				switch (getGameAction(i)) {
				case Canvas.UP:
					keyDirY = -2;
					keyDirX = -2;
					break;

				case Canvas.LEFT:
					keyDirY = -1;
					keyDirX = -1;
					break;

				case Canvas.RIGHT:
					keyDirY = 1;
					keyDirX = 1;
					break;

				case Canvas.DOWN:
					keyDirY = 2;
					keyDirX = 2;
					break;

				default:
					switch (i) {
					case KEY_2:
						keyDirY = -2;
						keyDirX = -2;
						break;

					case KEY_4:
						keyDirY = -1;
						keyDirX = -1;
						break;

					case KEY_6:
						keyDirY = 1;
						keyDirX = 1;
						break;

					case KEY_8:
						keyDirY = 2;
						keyDirX = 2;
						break;

					default:
						break;
					}
					break;
				}
			}
		} else {
			pendingKey = (byte) i;
		}
	}



	/**
	 * Only keyDirY is cleared: keyDirX is consumed once per press by the frame code, while keyDirY
	 * stays set while a key is held and drives the repeats.
	 */
	public void keyReleased(int i) {
		keyDirY = 0;
	}

	/**
	 * centerOffsetX works out from 8 as (16 - ((128 - 128) & 0xfe)) >> 1 = 8, and centerOffsetY
	 * from 12 as (10 - ((128 - 120) & 0xfe)) >> 1 = 1. The images then load with progress repaints
	 * at 45, 55, 80 and 90 percent.
	 */
	private void loadImages() {
		centerOffsetX = 8;
		if ((centerOffsetX & 1) == 0)
			centerOffsetX = 16 - (128 - centerOffsetX * 16 & 0xfe) >> 1;
		else
			centerOffsetX = -(128 - centerOffsetX * 16 >> 1);
		centerOffsetY = 12;
		if ((centerOffsetY & 1) == 0)
			centerOffsetY = 10 - (128 - centerOffsetY * 10 & 0xfe) >> 1;
		else
			centerOffsetY = -(128 - centerOffsetY * 10 >> 1);
		tileBackImage = loadImage("/tback.png");
		renderAndWait(45);
		mapTileImage = loadImage("/map2.png");
		heroImage = loadImage("/hero.png");
		renderAndWait(55);
		borderImage = loadImage("/bd.png");
		borderTileImage = loadImage("/bd2.png");
		renderAndWait(80);
		shadowImage = loadImage("/shadow.png");
		renderAndWait(90);
		yesNoImage = loadImage("/yesno.png");
		digitImage = loadImage("/num.png");
		smallNumImage = loadImage("/snum.png");
	}

	/**
	 * Drops the screen-specific images. The shared ones (tiles, portraits, borders, shading and
	 * digits) stay loaded.
	 */
	private static void releaseImages() {
		titleImage = null;
		tileBackImage = null;
		cityImage = null;
		frameBufferGraphics = null;
		frameBuffer = null;
		infoImage = null;
		fightImage = null;
		weatherImage = null;
		selectImage = null;
		manImage = null;
		mapImage = null;
	}

	/**
	 * Frees the menu images before allocating the 144 by 90 terrain buffer and the battle sprites,
	 * which lowers peak memory.
	 */
	private static void loadBattleImages() {
		releaseImages();
		System.gc();

		frameBuffer = Image.createImage(144, 90);
		frameBufferGraphics = frameBuffer.getGraphics();
		infoImage = loadImage("/info.png");
		fightImage = loadImage("/fight.png");
		weatherImage = loadImage("/weather.png");
		selectImage = loadImage("/sel.png");
		manImage = loadImage("/man.png");
		mapImage = loadImage("/map.png");
	}

	// keeps only the player's generals for the next battle
	private static void removeDeadUnits() {
		// Called from states 48 and 49, once a battle has been won or lost.
		if (units == null)
			return;
		idx = 0;
		while (idx < units.size()) {
			// The player's generals stay with strength 0 until the next stage places them. All
			// other units are removed, and idx advances only past kept ones.
			if (((Unit) units.elementAt(idx)).side == side
					&& ((Unit) units.elementAt(idx)).type != 100) {
				((Unit) units.elementAt(idx)).strength = 0;
				idx++;
				continue;
			}
			units.removeElementAt(idx);
		}
	}

	/**
	 * Loads stage file side-chapter; with i = 1 the file's units are skipped because units already
	 * came from a save. Every living unit is placed in unitGrid, then the battle counters reset
	 * and each rain drop starts at a random point of its fall.
	 */
	private void loadBattle(int i) {
		initMapState(side, chapter, i);
		unitGrid = new byte[mapRows][mapCols];
		moveMap = new byte[mapRows][mapCols];

		for (int r = 0; r < mapRows; r++)
			for (int c = 0; c < mapCols; c++) {
				unitGrid[r][c] = -1;
				moveMap[r][c] = 0;
			}

		for (int j = 0; j < units.size(); j++) {
			if (((Unit) units.elementAt(j)).strength > 0)
				unitGrid[((Unit) units.elementAt(j)).row][((Unit) units
						.elementAt(j)).col] = (byte) j;
		}

		System.gc();

		useFullMenu = true;
		dayCount = 1;
		mapOffsetY = 0;
		mapOffsetX = 0;
		blinkPhase = 0;
		frameCounter = 0;
		animTick = 0;
		turnStep = 0;
		cursorRow = 0;
		cursorCol = 0;
		keyDirY = 0;
		deadCount = 0;
		deadIndex = 0;
		// Example: period 10 and age 4 give y = 92 * 4 / 10 = 36 and x = spawn - 18.
		for (int n = 0; n < rainPeriod.length; n++) {
			rainPeriod[n] = (short) (randomInt(10) + 5);
			rainAge[n] = (short) randomInt(rainPeriod[n]);
			rainSpawnX[n] = (short) randomInt(192);
			rainY[n] = (short) (92 * rainAge[n] / rainPeriod[n]);
			rainX[n] = (short) (rainSpawnX[n] - (rainY[n] >> 1));
		}
	}

	// reads the story events of a chapter
	private int loadStage(int i, int j) {
		// File /res/s<side>.bin starts with a 4-byte header: byte 2 is negative when there is no
		// story, and byte 3 is the chapter count. Then come 2-byte absolute offsets, where entries
		// j and j + 1 bound chapter j. Example: for j = 2, 4 bytes are skipped and offsets 2 and 3
		// are read, so 2 * 2 + 8 = 12 bytes are consumed before skipping to start. Returns -1 when
		// the story is absent or too short.
		textLines = null;
		stageTitle = null;
		terrain = null;
		winConditions = null;
		loseConditions = null;
		resultText = null;
		eventPortraits = null;
		eventTurns = null;
		eventTexts = null;
		unitGrid = null;
		moveMap = null;
		stageData = null;
		System.gc();

		byte header[] = new byte[4];
		try {
			InputStream inputstream = getClass().getResourceAsStream(
					"/res/s" + i + ".bin");
			inputstream.read(header, 0, 4);
			if (header[2] < 0) {
				inputstream.close();
				return -1;
			}
			if (header[3] <= j)
				return -1;
			if (j > 0) {
				byte skipped[] = new byte[j * 2];
				inputstream.read(skipped, 0, skipped.length);
				header = new byte[4];
			}
			inputstream.read(header, 0, 4);
			short start = MIDMain.readShort(header, 0);
			short end = MIDMain.readShort(header, 2);
			if (start > j * 2 + 8) {
				byte skipped[] = new byte[start - (j * 2 + 8)];
				inputstream.read(skipped, 0, skipped.length);
			}
			stageData = new byte[end - start];
			inputstream.read(stageData, 0, stageData.length);
			inputstream.close();
		} catch (IOException ioexception) {
			return -1;
		}
		return 0;
	}

	/**
	 * A story record is a type byte (101 for narration, read unsigned), a byte whose low 2 bits
	 * pick the portrait slot, a character count, then that many UTF-16 characters. Example: a
	 * count of 3 moves stageDataPos on by 3 + 6 = 9. Narration clears all four slots; a speaker
	 * fills its slot and has its name prefixed to the text.
	 */
	private String readEvent() {
		currentSlotType = stageData[stageDataPos];
		if (currentSlotType < 0)
			currentSlotType += 256;
		temp = stageData[stageDataPos + 1];
		if ((temp & 0xf0) != slotGroup)
			slotGroup = (byte) (temp & 0xf0);
		if (currentSlotType == 101) {
			for (idx = 0; idx < 4; idx++)
				slotUnits[idx] = 0;
		} else
			slotUnits[temp & 3] = (byte) currentSlotType;
		int length = stageData[stageDataPos + 2] << 1;
		String s = MIDMain.readUtf16String(stageData, stageDataPos + 3,
				stageDataPos + 3 + length - 1);
		stageDataPos += length + 3;
		if (currentSlotType != 101 && s != null && s.compareTo("") != 0)
			s = MIDMain.getGeneralName(currentSlotType) + ": " + s;
		return s;
	}

	// reads the map, units, conditions and events of a battle
	private int initMapState(int i, int j, int k) {
		// File /res/s<side>-<chapter>.bin holds, in order: a 4-byte header with the title length
		// in characters at byte 3, the title, the column and row counts (0 to 40), terrain bytes
		// row by row, a unit count and 4-byte unit records, a win count and 2-byte rows, a lose
		// count and rows, and an event count with events (portrait, turn, character count, text).
		// An empty title, unit list, win list or lose list returns -1.
		textLines = null;
		stageTitle = null;
		terrain = null;
		winConditions = null;
		loseConditions = null;
		resultText = null;
		eventPortraits = null;
		eventTurns = null;
		eventTexts = null;
		unitGrid = null;
		moveMap = null;
		System.gc();

		byte header[] = new byte[4];
		try {
			InputStream inputstream = getClass().getResourceAsStream(
					"/res/s" + i + "-" + j + ".bin");
			inputstream.read(header, 0, 4);
			int titleLength = header[3] << 1;
			if (titleLength <= 0) {
				inputstream.close();
				return -1;
			}
			byte titleBytes[] = new byte[titleLength];
			inputstream.read(titleBytes, 0, titleLength);
			stageTitle = MIDMain.readUtf16String(titleBytes, 0, titleBytes.length - 1);

			byte size[] = new byte[2];
			inputstream.read(size, 0, 2);
			mapCols = size[0];
			mapRows = size[1];
			if (mapCols < 0 || mapCols > 40 || mapRows < 0 || mapRows > 40) {
				inputstream.close();
				return -1;
			}
			byte cells[] = new byte[mapCols * mapRows];
			inputstream.read(cells, 0, cells.length);
			terrain = new byte[mapRows][mapCols];
			for (int r = 0; r < mapRows; r++)
				System.arraycopy(cells, r * mapCols, terrain[r], 0, mapCols);

			inputstream.read(cells, 0, 1);
			byte unitCount = cells[0];
			if (unitCount <= 0) {
				inputstream.close();
				return -1;
			}
			byte record[] = new byte[4];
			for (int n = 0; n < unitCount; n++) {
				inputstream.read(record, 0, 4);
				if (k != 1) {
					Unit unit = new Unit();
					unit.parseRecord(record, 0);
					if (unit.type != 100) {
						temp = units.size();
						int m;
						// Generals already in the army are matched by type. Troops (type 100) are
						// always added as new units.
						for (m = 0; m < temp
								&& unit.type != ((Unit) units.elementAt(m)).type; m++)
							;
						// a general already in the army only takes the new position
						if (m < temp) {
							((Unit) units.elementAt(m)).readPosition(record, 0);
							continue;
						}
					}
					units.addElement(unit);
				}
			}

			inputstream.read(record, 0, 1);
			byte winCount = record[0];
			if (winCount <= 0) {
				inputstream.close();
				return -1;
			}

			StringBuffer stringbuffer = new StringBuffer("胜利条件:\n");
			byte winData[] = new byte[winCount << 1];
			inputstream.read(winData, 0, winData.length);
			winConditions = new byte[winCount][2];
			for (int n = 0; n < winCount; n++) {
				for (int m = 0; m < 2; m++)
					winConditions[n][m] = winData[(n << 1) + m];

				// While this text is built, the condition parameters are still general types; a
				// type with no matching unit adds no line.
				if (winConditions[n][0] == 1 || winConditions[n][0] == 3
						|| winConditions[n][0] == 4) {
					for (int m = 0; m < units.size(); m++)
						if (((Unit) units.elementAt(m)).type == winConditions[n][1]) {
							stringbuffer.append("  ");
							stringbuffer.append(n + 1);
							stringbuffer.append(".");
							stringbuffer.append(MIDMain
									.getGeneralName(((Unit) units.elementAt(m)).type));
							if (winConditions[n][0] == 1)
								stringbuffer.append("撤退\n");
							else if (winConditions[n][0] == 3)
								stringbuffer.append("到达村庄\n");
							else
								stringbuffer.append("到达桥\n");
							break;
						}

				} else if (winConditions[n][0] == 2) {
					stringbuffer.append("  ");
					stringbuffer.append(n + 1);
					stringbuffer.append(".坚持");
					stringbuffer.append(winConditions[n][1]);
					stringbuffer.append("回合\n");
				} else {
					stringbuffer.append("  ");
					stringbuffer.append(n + 1);
					stringbuffer.append(".敌全灭\n");
				}
			}

			inputstream.read(winData, 0, 1);
			byte loseCount = winData[0];
			if (loseCount <= 0) {
				inputstream.close();
				return -1;
			}
			stringbuffer.append("失败条件:\n");

			byte loseData[] = new byte[loseCount << 1];
			inputstream.read(loseData, 0, loseData.length);
			loseConditions = new byte[loseCount][2];
			for (int n = 0; n < loseCount; n++) {
				for (int m = 0; m < 2; m++)
					loseConditions[n][m] = loseData[(n << 1) + m];

				if (loseConditions[n][0] == 1) {
					for (int m = 0; m < units.size(); m++)
						if (((Unit) units.elementAt(m)).type == loseConditions[n][1]) {
							stringbuffer.append("  ");
							stringbuffer.append(n + 1);
							stringbuffer.append(".");
							stringbuffer.append(MIDMain
									.getGeneralName(((Unit) units.elementAt(m)).type));
							stringbuffer.append("撤退\n");
							break;
						}

				} else if (loseConditions[n][0] == 2) {
					stringbuffer.append("  ");
					stringbuffer.append(n + 1);
					stringbuffer.append(".超过");
					stringbuffer.append(loseConditions[n][1]);
					stringbuffer.append("回合\n");
				} else {
					stringbuffer.append("  ");
					stringbuffer.append(n + 1);
					stringbuffer.append(".全军覆没\n");
				}
			}

			resultText = stringbuffer.toString();

			inputstream.read(loseData, 0, 1);
			byte eventCount = loseData[0];
			if (eventCount < 0) {
				inputstream.close();
				return -1;
			}
			eventPortraits = new byte[eventCount];
			eventTurns = new byte[eventCount];
			eventTexts = new String[eventCount];
			for (int n = 0; n < eventCount; n++) {
				byte eventHeader[] = new byte[3];
				inputstream.read(eventHeader, 0, 3);
				eventPortraits[n] = eventHeader[0];
				eventTurns[n] = eventHeader[1];
				byte eventText[] = new byte[eventHeader[2] << 1];
				inputstream.read(eventText, 0, eventText.length);
				eventTexts[n] = MIDMain.readUtf16String(eventText, 0,
						eventText.length - 1);
			}

			inputstream.close();
		} catch (IOException ioexception) {
			return -1;
		}
		return 0;
	}

	// makes sure the 6 save slots exist
	private static void initSaveStore() {
		// Record ids in a new store start at 1, so this creates ids 1 to 6, each holding a 1-byte
		// placeholder. loadSaveSlots reads a record under 5 bytes as an empty slot.
		try {
			RecordStore recordstore = RecordStore.openRecordStore("save", true);
			temp = recordstore.getNumRecords();
			if (temp < 6) {
				byte empty[] = new byte[1];
				for (idx = temp; idx < 6; idx++)
					recordstore.addRecord(empty, 0, 1);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Save record layout: byte 0 weather, 1 side, 2 chapter, 3 day, 4 and 5 map size, 6 title byte
	 * count, the UTF-16 title from byte 7, then one unit-count byte and 20 bytes per unit. Living
	 * units and the player's generals are kept. Example: a 4-character title and 10 units take 200
	 * + 8 + 8 = 216 bytes. Slot i goes to record i + 1.
	 */
	private static void saveGame(int i) {
		if (i == 0)
			saveSlots[i] = "A." + stageTitle + " 第" + dayCount + "日" + side;
		else
			saveSlots[i] = i + "." + stageTitle + " 第" + dayCount + "日" + side;
		int count = 0;
		for (int k = 0; k < units.size(); k++)
			if (((Unit) units.elementAt(k)).strength > 0
					|| ((Unit) units.elementAt(k)).type != 100
					&& ((Unit) units.elementAt(k)).side == side)
				count++;

		byte data[] = new byte[count * 20 + (stageTitle.length() << 1) + 8];
		data[0] = weatherType;
		data[1] = side;
		data[2] = (byte) chapter;
		data[3] = (byte) dayCount;
		data[4] = (byte) mapCols;
		data[5] = (byte) mapRows;
		data[6] = (byte) (stageTitle.length() << 1);
		System.arraycopy(MIDMain.toUtf16Bytes(stageTitle), 0, data, 7,
				data[6]);
		int pos = data[6] + 7;
		data[pos++] = (byte) count;
		for (int n = 0; n < units.size(); n++)
			if (((Unit) units.elementAt(n)).strength > 0
					|| ((Unit) units.elementAt(n)).type != 100
					&& ((Unit) units.elementAt(n)).side == side) {
				System.arraycopy(((Unit) units.elementAt(n)).toBytes(),
						0, data, pos, 20);
				// a unit in the middle of its move is saved at its start cell
				if (battleState != 0 && battleState != 25 && activeUnit == n) {
					// Bytes 16 and 17 of a unit record hold its column and row.
					data[pos + 16] = (byte) origCol;
					data[pos + 17] = (byte) origRow;
				}
				pos += 20;
			}

		try {
			RecordStore recordstore = RecordStore.openRecordStore("save", true);
			recordstore.setRecord(i + 1, data, 0, data.length);
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Rebuilds the battle from slot i: header fields, then units, then loadBattle(1) for the map,
	 * conditions and events without the file's units. It fails on a side outside 0..1, on a map
	 * size that differs from the stage file, or on any exception such as a missing record.
	 */
	private boolean loadGame(int i) {
		System.gc();
		boolean loaded;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("save", true);
			byte record[] = recordstore.getRecord(i + 1);
			recordstore.closeRecordStore();
			weatherType = record[0];
			side = record[1];
			chapter = record[2];
			byte savedDay = record[3];
			byte savedCols = record[4];
			byte savedRows = record[5];
			if (side > 1 || side < 0)
				return false;
			units = null;
			units = new Vector();
			int pos = record[6] + 7;
			byte count = record[pos++];
			for (int n = 0; n < count; n++) {
				Unit unit = new Unit();
				unit.readFrom(record, pos);
				units.addElement(unit);
				pos += 20;
			}

			loadBattle(1);
			if (mapCols != savedCols || mapRows != savedRows)
				return false;
			// This has to follow loadBattle, which resets dayCount to 1.
			dayCount = savedDay;
			// From the stage's first event, events up to the saved day are treated as already
			// shown; turn t shows on day t + 1.
			eventIndex = 0;
			while (eventIndex < eventTexts.length
					&& eventTurns[eventIndex] < dayCount
					&& eventTurns[eventIndex] >= 0)
				eventIndex++;
			// unitGrid is filled again from the restored units.
			for (int r = 0; r < mapRows; r++)
				for (int c = 0; c < mapCols; c++)
					unitGrid[r][c] = -1;

			for (int n = 0; n < units.size(); n++)
				if (((Unit) units.elementAt(n)).strength > 0)
					unitGrid[((Unit) units.elementAt(n)).row][((Unit) units
							.elementAt(n)).col] = (byte) n;

			remapConditionTargets();
			selectActiveUnit();
			loaded = true;
		} catch (Exception exception) {
			loaded = false;
		}
		return loaded;
	}

	// turns the general ids in the conditions into unit indexes
	private static void remapConditionTargets() {
		// Runs once per loaded battle, after units is final, because a second pass would read the
		// stored indexes as general types. A type with no matching unit becomes -1.
		for (int j = 0; j < winConditions.length; j++)
			if (winConditions[j][0] == 1 || winConditions[j][0] == 3
					|| winConditions[j][0] == 4) {
				int i;
				for (i = 0; i < units.size(); i++)
					if (((Unit) units.elementAt(i)).type == winConditions[j][1]) {
						winConditions[j][1] = (byte) i;
						break;
					}

				if (i >= units.size())
					winConditions[j][1] = -1;
			}

		for (int k = 0; k < loseConditions.length; k++)
			if (loseConditions[k][0] == 1) {
				int i;
				for (i = 0; i < units.size(); i++) {
					if (((Unit) units.elementAt(i)).type == loseConditions[k][1]) {
						loseConditions[k][1] = (byte) i;
						break;
					}
				}

				if (i >= units.size())
					loseConditions[k][1] = -1;
			}
	}

	/**
	 * Reads the six labels once; later calls keep the cached array. Each label is A or the slot
	 * number, then either the empty marker or the title, day and side digit. Records under 5
	 * bytes, or with a side outside 0..1, count as empty. The title runs from byte 7 to byte 6
	 * plus its byte count.
	 */
	private static void loadSaveSlots() {
		if (saveSlots != null)
			return;
		saveSlots = new String[6];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("save", true);
			for (int i = 0; i < 6; i++) {
				StringBuffer stringbuffer = new StringBuffer();
				if (i == 0)
					stringbuffer.append("A");
				else
					stringbuffer.append(i);
				byte record[] = recordstore.getRecord(i + 1);
				if (record.length < 5) {
					stringbuffer.append(".无记录");
				} else {
					byte savedSide = record[1];
					if (savedSide <= 1 && savedSide >= 0) {
						byte savedDay = record[3];
						byte titleLength = record[6];
						stringbuffer.append(".");
						stringbuffer.append(MIDMain.readUtf16String(record, 7, titleLength + 6));
						stringbuffer.append(" 第");
						stringbuffer.append(savedDay);
						stringbuffer.append("日");
						stringbuffer.append(savedSide);
					} else {
						stringbuffer.append(".无记录");
					}
				}
				saveSlots[i] = stringbuffer.toString();
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Portrait column for a general type: type - 1 below 50, type - 51 from 50 to 99, and column 7
	 * for 100 and up. Example: 53 gives column 2; callers take the second row for types above 50.
	 */
	private static byte portraitIndex(byte b) {
		if (b < 50)
			return (byte) (b - 1);
		if (b < 100)
			return (byte) (b - 51);
		return 7;
	}

	/**
	 * The first byte holds soundOn, optionB and optionC as bits 0, 1 and 2 of the 9-byte record 1.
	 * Writing a missing record raises InvalidRecordIDException, and the record is then added
	 * instead.
	 */
	private static void saveSettings() {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("para", true);
			byte data[] = new byte[9];
			data[0] = 0;
			data[0] |= (byte) (soundOn ? 1 : 0);
			data[0] |= (byte) (optionB ? 1 : 0) << 1;
			data[0] |= (byte) (optionC ? 1 : 0) << 2;
			try {
				recordstore.setRecord(1, data, 0, 9);
			} catch (InvalidRecordIDException invalidrecordidexception) {
				try {
					recordstore.addRecord(data, 0, 9);
				} catch (Exception exception) {
				}
			} catch (Exception exception1) {
			}
			recordstore.closeRecordStore();
		} catch (Exception exception2) {
		}
	}

	/**
	 * On any failure, such as a missing record, the current values stay. Music is then started or
	 * stopped to match soundOn.
	 */
	private static void loadSettings() {
		byte data[] = new byte[9];
		try {
			RecordStore recordstore = RecordStore.openRecordStore("para", true);
			recordstore.getRecord(1, data, 0);
			recordstore.closeRecordStore();
			soundOn = (data[0] & 1) > 0;
			optionB = (data[0] & 2) > 0;
			optionC = (data[0] & 4) > 0;
		} catch (Exception exception) {
		}
		playBgm();
	}

	// splits a text into lines that fit the given width
	private static void wrapText(String s, int width, Font font) {
		// Cuts s into lines at the breaks MIDMain.measureWrapBreak reports for width pixels; a
		// result of 0 takes the rest as the last line. A newline at a break is dropped from the
		// line.
		textLines = null;
		textLines = new Vector();
		while (true) {
			int breakPos = MIDMain.measureWrapBreak(s, font, width, false);
			if (breakPos == 0) {
				textLines.addElement(s);
				return;
			}
			String line;
			if (s.charAt(breakPos - 1) == '\n')
				line = s.substring(0, breakPos - 1);
			else
				line = s.substring(0, breakPos);
			textLines.addElement(line);
			s = s.substring(breakPos, s.length());
		}
	}

	/**
	 * Shows the help text and returns to the battle menu during a battle, or to the main menu
	 * otherwise.
	 */
	private static void showHelp() {
		String keys = "\u64cd\u4f5c\u6309\u952e:\n  \u6458\u673a\u952e\u6216\u6570\u5b575\u952e\u2014\u2014\u663e\u793a\u786e\u8ba4\uff0c\u6b66\u5c06\u79fb\u52a8\u7684\u8303\u56f4\u548c\u5730\u70b9\u3002\n  \u65b9\u5411\u952e\u2014\u2014\u63a7\u5236\u6b66\u5c06\u79fb\u52a8\u3002\n  \u5de6\u8f6f\u952e\u2014\u2014\u8fd4\u56de\u83dc\u5355\u3002\n  \u53f3\u8f6f\u952e\u2014\u2014\u663e\u793a\u90e8\u961f\u4fe1\u606f\u6216\u64a4\u6d88\u524d\u4e00\u6b21\u64cd\u4f5c";
		showDialog("客服说明",
				"\u897f\u6c49\u6f14\u4e49II -- \u695a\u6c49\u4e89\u9738 v1.0\n\u5ba2\u670d\u7535\u8bdd: (000)00000000\nEmail: service@support.example\n\u6e38\u620f\u8bf4\u660e:\n  \u53ef\u4ee5\u9009\u62e9\u6c49\u519b\u6216\u8005\u695a\u519b\u8fdb\u884c\u6218\u6597\n  \u6bcf\u6b21\u6218\u5f79\u524d\u53ef\u4ee5\u8bbe\u7f6e\u4e0a\u573a\u6b66\u5c06\u7684\u5175\u79cd\u3002\u4e0d\u540c\u7684\u5175\u79cd\u5177\u6709\u4e0d\u540c\u7684\u653b\u9632\u80fd\u529b\uff0c\u6bcf\u4e2a\u6b66\u5c06\u4f1a\u7684\u6b66\u5c06\u6280\u4e5f\u5404\u4e0d\u76f8\u540c\uff0c\u6839\u636e\u4e0d\u540c\u7684\u6218\u5f79\u9009\u62e9\u4e0d\u540c\u7684\u7ec4\u5408\u624d\u80fd\u8fbe\u5230\u6700\u597d\u7684\u6548\u679c\u3002\n  \u6b66\u5c06\u5728\u6218\u6597\u4e2d\u53ef\u4ee5\u83b7\u5f97\u7ecf\u9a8c\uff0c\u7ecf\u9a8c\u8fbe\u5230\u4e00\u5b9a\u7a0b\u5ea6\u5c31\u4f1a\u63d0\u5347\u7b49\u7ea7\uff0c\u540c\u65f6\u653b\u51fb\u529b\u3001\u9632\u5fa1\u529b\u7b49\u80fd\u529b\u4e5f\u83b7\u5f97\u63d0\u5347\u3002\u8fbe\u5230\u4e00\u5b9a\u7684\u7b49\u7ea7\u8fd8\u80fd\u5b66\u4e60\u66f4\u9ad8\u7ea7\u7684\u6b66\u5c06\u6280\u3002\n"
						+ keys, -1, useFullMenu ? 25 : 20, false);
	}


	/**
	 * Skill help, returning to the same menu as showHelp.
	 */
	private static void showSkillHelp() {
		showDialog("武将技说明",
				"\u6b66\u5c06\u6280\u5171\u52069\u4e2a\u7cfb\u5217\uff0c\u9664\u4e86\u5927\u8865\u7ed9\u4ee5\u5916\uff0c\u5176\u4ed6\u7cfb\u5217\u5747\u6709\u4e09\u79cd\u4e0d\u540c\u7ea7\u522b\u7684\u6280\u672f\uff0c\u968f\u7740\u6b66\u5c06\u7b49\u7ea7\u7684\u63d0\u9ad8\u80fd\u5b66\u5230\u9ad8\u7ea7\u522b\u7684\u6280\u672f\u3002\n\u5408\u653b/\u56f4\u653b/\u7fa4\u653b:\n  \u96c6\u5408\u76ee\u6807\u5468\u56f4\u7684\u5df1\u65b9\u90e8\u961f\u5171\u540c\u653b\u51fb\u76ee\u6807,\u6740\u4f24\u529b\u6709\u63d0\u5347,\u4e14\u7fa4\u653b>\u56f4\u653b>\u5408\u653b,\u96c6\u5408\u8303\u56f4\u662f\u5468\u56f48\u683c\u3002\n\u767e\u4eba\u654c/\u5343\u4eba\u654c/\u4e07\u4eba\u654c:\n  \u540c\u65f6\u653b\u51fb\u5468\u56f4\u654c\u4eba,\u5bf9\u6bcf\u4e2a\u654c\u4eba\u7684\u6740\u4f24\u529b\u4f1a\u51cf\u5c11\u4e00\u4e9b,\u6740\u4f24\u8303\u56f4\u662f\u5468\u56f48\u683c,\u4e14\u6740\u4f24\u529b\u4e07\u4eba\u654c>\u5343\u4eba\u654c>\u767e\u4eba\u654c\u3002\n\u594b\u529b\u65a9/\u5168\u529b\u65a9/\u593a\u547d\u65a9:\n  \u5168\u529b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u63d0\u5347,\u4f46\u6b66\u5c06\u4f1a\u51cf\u5c11\u4e00\u4e9b\u751f\u547d\u503c,\u653b\u51fb\u8303\u56f4--\u5468\u56f44\u683c,\u6740\u4f24\u529b\u593a\u547d\u65a9>\u5168\u529b\u65a9>\u594b\u529b\u65a9\u3002\n\u5341\u6b65\u7a7f\u6768/\u767e\u6b65\u7a7f\u6768/\u5343\u6b65\u7a7f\u6768:\n  \u8fdc\u7a0b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u6709\u6240\u964d\u4f4e,\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f\u5468\u56f412\u683c/24\u683c/40\u683c\u3002\n\u8ff7\u60d1/\u8ff7\u4e71/\u8ff7\u9b42:\n  \u4ee4\u654c\u4eba\u8fdb\u5165\u6df7\u4e71\u72b6\u6001\u3002\u4f5c\u7528\u8303\u56f4\u5206\u522b\u662f\u5468\u56f48\u683c/12\u683c/20\u683c\u3002\n\u706b\u7130/\u70c8\u7130/\u66b4\u7130:\n  \u5229\u7528\u5927\u706b\u653b\u51fb\u654c\u4eba\uff0c\u6674\u5929\u624d\u80fd\u4f7f\u7528\uff0c\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f8\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u653b\u51fb5\u683c/5\u683c/9\u683c\u3002\n\u6d2a\u6c34/\u6d2a\u6d41/\u6d2a\u6d9b:\n  \u5229\u7528\u6d41\u6c34\u653b\u51fb\u654c\u4eba\uff0c\u96e8\u5929\u624d\u80fd\u4f7f\u7528\uff0c\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f8\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u653b\u51fb5\u683c/5\u683c/9\u683c\u3002\n\u6551\u52a9/\u6551\u63f4/\u6551\u547d:\n  \u63d0\u5347\u76ee\u6807\u53cb\u519b\u7684\u751f\u547d\u503c,\u4f5c\u7528\u8303\u56f4\u5206\u522b\u662f8\u683c/12\u683c/20\u683c\uff0c\u63d0\u5347\u6548\u679c\u6551\u547d>\u6551\u63f4>\u6551\u52a9\u3002\n\u5927\u8865\u7ed9:\n  \u63d0\u5347\u76ee\u6807\u53ca\u5468\u56f49\u683c\u5185\u53cb\u519b\u7684\u751f\u547d\u503c,\u4e2d\u5fc3\u683c\u7684\u6548\u679c\u6700\u4f73,\u5176\u4ed6\u6b21\u4e4b,\u8865\u7ed9\u8303\u56f4--\u5468\u56f420\u683c\u3002",
				-1, useFullMenu ? 25 : 20, false);
	}

	// shows a scrolling text, then switches to the target mode
	private static void showMessage(String s, int i) {
		// Starts the scrolling text (mode 16) with s wrapped at 112 pixels, then enters target. A
		// null s switches at once.
		if (s == null || s == "") {
			screenMode = (byte) i;
		} else {
			wrapText(s, 112, smallFont);
			screenMode = 16;
			scrollOffset = 0;
			nextMode = (byte) i;
		}
	}

	// negative: a lose condition is met, positive: a win condition is met
	private static int checkUnitConditions() {
		// Lose kind 0 holds when no unit of the player's side is alive, and kind 1 when the
		// indexed unit has no strength left. Lose conditions are checked first, so a battle that
		// meets both kinds is lost. Example: the second lose condition gives -2.
		for (scanIdx = 0; scanIdx < loseConditions.length; scanIdx++) {
			if (loseConditions[scanIdx][0] == 0) {
				unitIdx = 0;
				while (unitIdx < units.size()
						&& (((Unit) units.elementAt(unitIdx)).side != side
								|| ((Unit) units.elementAt(unitIdx)).strength <= 0))
					unitIdx++;
				if (unitIdx >= units.size())
					return -(scanIdx + 1);
			} else if (loseConditions[scanIdx][0] == 1
					&& ((Unit) units.elementAt(loseConditions[scanIdx][1])).strength <= 0)
				return -(scanIdx + 1);
		}

		// Only kinds 0 and 1 are tested here, from the last condition to the first. Kind 1 uses
		// the index stored by remapConditionTargets.
		for (scanIdx = winConditions.length - 1; scanIdx >= 0; scanIdx--) {
			// Win kind 0 holds when every unit of the other side is down.
			if (winConditions[scanIdx][0] == 0) {
				unitIdx = 0;
				while (unitIdx < units.size()
						&& (((Unit) units.elementAt(unitIdx)).side == side
								|| ((Unit) units.elementAt(unitIdx)).strength <= 0))
					unitIdx++;
				if (unitIdx >= units.size())
					return scanIdx + 1;
			} else if (winConditions[scanIdx][0] == 1
					&& ((Unit) units.elementAt(winConditions[scanIdx][1])).strength <= 0)
				return scanIdx + 1;
		}

		return 0;
	}

	// conditions on the number of days
	private static int checkDayConditions() {
		// Day limits compare dayCount with the parameter, and the lose check runs first. Example:
		// a win at day 10 with a loss at day 12 wins when dayCount reaches 10. This is called
		// before dayCount advances, so dayCount is the day just ended.
		for (scanIdx = 0; scanIdx < loseConditions.length; scanIdx++)
			if (loseConditions[scanIdx][0] == 2 && dayCount >= loseConditions[scanIdx][1])
				return -(scanIdx + 1);

		for (scanIdx = 0; scanIdx < winConditions.length; scanIdx++)
			if (winConditions[scanIdx][0] == 2 && dayCount >= winConditions[scanIdx][1])
				return scanIdx + 1;

		return 0;
	}

	// a general reaching a village or a bridge
	private static int checkSpecialWin() {
		// Looks at where the indexed general stands: terrain 9 meets kind 3, and 6 or 7 meets kind
		// 4. Returns the kind met, or 0.
		for (scanIdx = 0; scanIdx < winConditions.length; scanIdx++)
			if (winConditions[scanIdx][0] == 3 || winConditions[scanIdx][0] == 4) {
				byte cell = terrain[((Unit) units.elementAt(winConditions[scanIdx][1])).row][((Unit) units
						.elementAt(winConditions[scanIdx][1])).col];
				if (winConditions[scanIdx][0] == 3 && cell == 9)
					return 3;
				if (winConditions[scanIdx][0] == 4 && (cell == 6 || cell == 7))
					return 4;
			}

		return 0;
	}

	/**
	 * Draws 3 by 5 digits, 4 pixels apart and ending at x, at most three digits and no sign.
	 * Example: 45 at x = 20 puts 5 at 16 and 4 at 12.
	 */
	private static void drawSmallNumber(Graphics g, long num, int x, int y) {
		if (num == 0L) {
			x -= 4;
			g.setClip(x, y, 3, 5);
			g.drawImage(smallNumImage, x, y, ANCHOR_TOP_LEFT);
		} else {
			int step = 4;
			if (num < 0L) {
				num = -num;
			}
			int digits;
			if (num >= 100L) {
				digits = 3;
			} else if (num >= 10L) {
				digits = 2;
			} else {
				digits = 1;
			}
			int digitX = x - step;
			for (int k = 0; k < digits; k++) {
				int digit;
				if (num == 0L) {
					digit = 0;
				} else {
					digit = (int) (num % 10L);
					num /= 10L;
				}
				g.setClip(digitX, y, 3, 5);
				g.drawImage(smallNumImage, digitX - digit * 3, y, ANCHOR_TOP_LEFT);
				digitX -= step;
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sets moved to 10, which keeps the unit from being selected or acting until state 20 resets
	 * moved for the next day. Counts as one hit.
	 */
	private static int applyConfusion(int i) {
		((Unit) units.elementAt(i)).moved = 10;
		return 1;
	}

	/**
	 * Stores the heal as the unit's pending change, cut so that strength plus the change never
	 * exceeds getMaxStrength(). With strength 90, getMaxStrength 100 and a heal of 40, the change
	 * is 10. Returns 1 only if some healing remains, which decides whether the figures are shown.
	 */
	private static int applyHealing(int i, int j) {
		int k = 0;
		int l = ((Unit) units.elementAt(i)).strength + j;
		((Unit) units.elementAt(i)).pendingChange = (short) j;
		if (l > ((Unit) units.elementAt(i)).getMaxStrength()) {
			((Unit) units.elementAt(i)).pendingChange -= l
					- ((Unit) units.elementAt(i)).getMaxStrength();
		}
		if (((Unit) units.elementAt(i)).pendingChange > 0) {
			k++;
		}
		return k;
	}

	/**
	 * Adds a hit of unit i on unit j to j's pendingChange and returns 1. The base comes from
	 * attack minus defense: below -30 it is (diff + 60) / 10 + 1, so -40 gives 3; otherwise it is
	 * (diff + 30) / 2 + 4, so 10 gives 24. A random factor of 450 to 550 per 500 follows: 24 with
	 * the top roll becomes 24 * 550 / 500 = 26.
	 */
	private static byte computeDamage(int i, int j) {
		int diff = ((Unit) units.elementAt(i)).getAttack()
				- ((Unit) units.elementAt(j)).getDefense();
		int base;
		if (diff < -30)
			base = (diff + 60) / 10 + 1;
		else
			base = (diff + 30) / 2 + 4;
		temp = Math.abs(rng.nextInt()) % 7;
		int l = base * (500 + (temp - 3) * 50 / 3) / 500;
		if (l <= 0)
			l = 1;
		// Skill scaling: 1 and 4 halve; 2 and 5 take two thirds; 7, 8 and 9 multiply by 1.5, 2 and
		// 2.5 at a health cost to the attacker; 10, 16 and 19 take two thirds; 11, 17 and 20 take
		// three quarters. 3, 6, 12, 18, 21 and all other codes stay unchanged. The result is at
		// least 1.
		if (actionType >= 1 && actionType <= 6) {
			if (actionType != 1 && actionType != 4) {
				if (actionType == 2 || actionType == 5)
					l = (l << 1) / 3;
			} else
				l >>= 1;
		} else if (actionType >= 7 && actionType <= 9) {
			if (actionType == 7)
				l = l * 3 >> 1;
			else if (actionType == 8)
				l <<= 1;
			else
				l = l * 5 >> 1;
			// these skills cost the attacker some health
			((Unit) units.elementAt(i)).pendingChange = (short) (-((Unit) units
					.elementAt(i)).getMaxStrength()
					* (8 + randomInt(5)) / 100);
			// The self cost is 8 to 12 percent of the attacker's getMaxStrength() value, e.g. -8 to
			// -12 for 100. It is capped at minus the attacker's remaining strength.
			if (((Unit) units.elementAt(i)).strength
					+ ((Unit) units.elementAt(i)).pendingChange <= 0)
				((Unit) units.elementAt(i)).pendingChange = (short) -((Unit) units
						.elementAt(i)).strength;
		} else if (actionType >= 10 && actionType <= 12) {
			if (actionType == 10)
				l = (l << 1) / 3;
			else if (actionType == 11)
				l = l * 3 >> 2;
		} else if (actionType >= 16 && actionType <= 21) {
			if (actionType != 16 && actionType != 19) {
				if (actionType == 17 || actionType == 20)
					l = l * 3 >> 2;
			} else
				l = (l << 1) / 3;
		}
		if (l < 1)
			l = 1;

		((Unit) units.elementAt(j)).pendingChange -= (short) l;
		// A hit that would leave the target at 0 or below sets the change to its whole strength
		// and counts a kill.
		if (((Unit) units.elementAt(j)).strength - l <= 0) {
			((Unit) units.elementAt(j)).pendingChange = (short) -((Unit) units
					.elementAt(j)).strength;
			killCount++;
		}
		return 1;
	}

	/**
	 * A met village or bridge goal wins at once (state 24). Otherwise the phase goes on (state 0)
	 * while any own living unit has not acted, and passes to the other side (state 20) when none
	 * is left.
	 */
	private static void checkTurnEnd() {
		battleState = 0;
		if (checkSpecialWin() == 0) {
			for (scanIdx = 0; scanIdx < units.size(); scanIdx++)
				if (((Unit) units.elementAt(scanIdx)).side == side
						&& ((Unit) units.elementAt(scanIdx)).moved == 0
						&& ((Unit) units.elementAt(scanIdx)).strength > 0) {
					battleState = 0;
					return;
				}
			battleState = 20;
		} else {
			battleState = 24;
		}
	}

	// marks the cells a unit can reach with the given move points
	private static void markReach(int i, int j, int k, int l) {
		// Depth-first fill from (i, j) with k points left for side l. A neighbour is visited only
		// if the magnitude of its value is below k, so a cell reached again with more points is
		// redone. Terrain 8, or 10 and up, becomes -100 and is never entered. A cell holding an
		// enemy gets -k and ends the path; a cell holding an own unit gets -k but can be passed
		// through; an empty cell gets k and is a destination. Example: 3 points mark cells one,
		// two and three steps away with 3, 2 and 1.
		for (int n = 1; n <= 4; n++) {
			int cellCol = i + neighborOffsets[n][0];
			int cellRow = j + neighborOffsets[n][1];
			if (cellCol >= 0 && cellCol < mapCols && cellRow >= 0
					&& cellRow < mapRows && moveMap[cellRow][cellCol] > -100
					&& Math.abs(moveMap[cellRow][cellCol]) < k) {
				if (terrain[cellRow][cellCol] < 10
						&& terrain[cellRow][cellCol] != 8) {
					if (unitGrid[cellRow][cellCol] > -1
							&& ((Unit) units.elementAt(unitGrid[cellRow][cellCol])).side != l)
						moveMap[cellRow][cellCol] = (byte) -k;
					else {
						if (unitGrid[cellRow][cellCol] > -1)
							moveMap[cellRow][cellCol] = (byte) -k;
						else
							moveMap[cellRow][cellCol] = (byte) k;
						if (k > 1) {
							// a unit next to an enemy cannot move further
							int m;
							for (m = 1; m <= 4; m++) {
								int nextCol = cellCol + neighborOffsets[m][0];
								int nextRow = cellRow + neighborOffsets[m][1];
								if (nextCol >= 0 && nextCol < mapCols
										&& nextRow >= 0 && nextRow < mapRows) {
									byte occupant = unitGrid[nextRow][nextCol];
									if (occupant > -1
											&& ((Unit) units.elementAt(occupant)).side != l)
										break;
								}
							}
							if (m > 4)
								markReach(cellCol, cellRow, k - 1, l);
						}
					}
				} else {
					moveMap[cellRow][cellCol] = -100;
				}
			}
		}
	}


	/**
	 * Marks neighborOffsets entries 1 to k around (i, j) with 1, with no terrain or unit checks.
	 * It overwrites pixelX, pixelY and scanIdx.
	 */
	private static void markRange(int i, int j, int k) {
		for (scanIdx = 1; scanIdx <= k; scanIdx++) {
			pixelX = i + neighborOffsets[scanIdx][0];
			pixelY = j + neighborOffsets[scanIdx][1];
			if (pixelX >= 0 && pixelX < mapCols && pixelY >= 0
					&& pixelY < mapRows)
				moveMap[pixelY][pixelX] = 1;
		}
	}

	/**
	 * Returns a value from 0 to i - 1; i must be positive.
	 */
	private static int randomInt(int i) {
		return Math.abs(rng.nextInt()) % i;
	}


	// one frame of the battle
	private static void runFrame() {
		// Runs at 120 ms by default, though many automatic states lower frameDelay to pass through
		// quickly.
		frameDelay = 120;
		lastMode = 40;

		frameCounter++;
		if (frameCounter > 0x3fffffff)
			frameCounter = 0;
		// Sprites blink every fourth frame and the buffer is redrawn every second frame, which
		// animates tile code 8 and the animated sprites for codes 34 and 35.
		if ((frameCounter & 3) == 0) {
			blinkPhase = (short) (blinkPhase + 1 & 1);
			needRedraw = true;
		}
		if ((frameCounter & 1) == 0)
			needRedraw = true;
		animTick++;
		// animTick wraps after 9, or after 4 in states 30 and 33, which wait for it to return to
		// 0, so each effect lasts five frames.
		if (battleState != 30 && battleState != 33) {
			if (animTick > 9)
				animTick = 0;
		} else if (animTick > 4)
			animTick = 0;
		else
			needRedraw = true;
		// A drop past its period restarts at the top, at a random x with a new period from 5 to
		// 14.
		for (idx = 0; idx < rainPeriod.length; idx++) {
			rainAge[idx]++;
			if (rainAge[idx] > rainPeriod[idx]) {
				rainAge[idx] = 0;
				rainPeriod[idx] = (short) (randomInt(10) + 5);
				rainSpawnX[idx] = (short) randomInt(192);
				rainX[idx] = rainSpawnX[idx];
				rainY[idx] = 0;
			} else {
				rainY[idx] = (short) (92 * rainAge[idx] / rainPeriod[idx]);
				rainX[idx] = (short) (rainSpawnX[idx] - (rainY[idx] >> 1));
			}
		}

		// The player's states read keys here: left soft opens the battle menu, 5 or send confirms
		// through updateTurnState, right soft undoes, and directions move either the popup cursor
		// or the map cursor. pendingKey is cleared every frame.
		if (battleState < 10) {
			if (pendingKey == KEY_LEFT_SOFT) {
				menuIndex = 0;
				itemCount = battleMenuIdle.length;
				screenMode = 25;
			} else if (pendingKey != KEY_5 && pendingKey != KEY_SEND) {
				if (pendingKey == KEY_RIGHT_SOFT)
					undoMove();
				else {
					temp = 0;
					if (keyDirX != 0) {
						temp = keyDirX;
						keyDirX = 0;
						repeatToggle = 0;
					} else if (keyDirY != 0) {
						repeatToggle++;
						if (repeatToggle > 1)
							temp = keyDirY;
					}
					if (battleState == 2) {
						if (temp != 0)
							animTick = 0;
						switch (temp) {
						case -2:
						case -1:
							menuCursor--;
							if (menuCursor < 0)
								menuCursor = menuCount - 1;
							break;

						case 1:
						case 2:
							menuCursor++;
							if (menuCursor >= menuCount)
								menuCursor = 0;
							break;

						default:
							break;
						}
					} else
						switch (temp) {
						// Moving the cursor past the viewport edge scrolls by one cell, stopping
						// at the map edge, and sets needRedraw so the buffer is re-rendered for
						// the new view.
						case -2:
							if (cursorRow > 0) {
								cursorRow--;
								if (mapOffsetY + cursorRow * 10 < 0 && mapOffsetY != 0) {
									mapOffsetY += 10;
									if (mapOffsetY > 0) {
										mapOffsetY = 0;
										break;
									}
									needRedraw = true;
								}
							}
							break;

						case -1:
							if (cursorCol > 0) {
								cursorCol--;
								if (mapOffsetX + cursorCol * 16 < 0 && mapOffsetX != 0) {
									mapOffsetX += 16;
									if (mapOffsetX > 0) {
										mapOffsetX = 0;
										break;
									}
									needRedraw = true;
								}
							}
							break;

						case 1:
							if (cursorCol < mapCols - 1) {
								cursorCol++;
								if (mapOffsetX + (cursorCol + 1) * 16 > PANEL_SIZE) {
									temp = MAP_PANEL_SIZE - mapCols * 16;
									if (mapOffsetX != temp) {
										mapOffsetX -= 16;
										if (mapOffsetX < temp) {
											if (mapOffsetX / 16 + 1 != temp / 16)
												needRedraw = true;
											mapOffsetX = temp;
											break;
										}
										needRedraw = true;
									}
								}
							}
							break;

						case 2:
							if (cursorRow < mapRows - 1) {
								cursorRow++;
								if (mapOffsetY + (cursorRow + 1) * 10 > 80) {
									temp = 80 - mapRows * 10;
									if (mapOffsetY != temp) {
										mapOffsetY -= 10;
										if (mapOffsetY < temp) {
											if (mapOffsetY / 10 + 1 != temp / 10)
												needRedraw = true;
											mapOffsetY = temp;
											break;
										}
										needRedraw = true;
									}
								}
							}
							break;

						default:
							break;
						}
				}
			} else
				updateTurnState();
			pendingKey = 0;
		} else {
			switch (battleState) {
			// The other side's phase runs one unit at a time: state 10 maps the unit's reach, 11
			// picks a target and moves the unit, 12 aims the action, and 13 finds the next unit.
			case 10:
				// enemy turn: prepare the next enemy unit
				frameDelay = 1;
				animTick = 0;
				targetIndex = 0;
				pixelY = 0;
				pixelX = 0;
				weakestScore = 1000;
				// Only an unmoved, living unit of the other side acts; anything else goes to state
				// 13 to be skipped.
				if (((Unit) units.elementAt(activeUnit)).side != side
						&& ((Unit) units.elementAt(activeUnit)).moved == 0
						&& ((Unit) units.elementAt(activeUnit)).strength > 0) {
					centerOnUnit(activeUnit);
					for (int r = 0; r < mapRows; r++) {
						for (int c = 0; c < mapCols; c++)
							moveMap[r][c] = 0;
					}
					moveMap[((Unit) units.elementAt(activeUnit)).row][((Unit) units
							.elementAt(activeUnit)).col] = ((Unit) units
							.elementAt(activeUnit)).movePoints;
					markReach(((Unit) units.elementAt(activeUnit)).col,
							((Unit) units.elementAt(activeUnit)).row,
							((Unit) units.elementAt(activeUnit)).movePoints, 1 - side);
					// The start cell is reset to 1, which is still positive, so staying in place
					// remains a candidate.
					moveMap[((Unit) units.elementAt(activeUnit)).row][((Unit) units
							.elementAt(activeUnit)).col] = 1;
					battleState = 11;
					break;
				}
				battleState = 13;
				break;

			case 11: {
				// enemy turn: choose where to move and what to do
				frameDelay = 10;
				int bestCol = 0;
				int bestRow = 0;
				int fromCol = 0;
				int fromRow = 0;
				bestGain = 0;
				for (int r = 0; r < mapRows; r++) {
					for (int c = 0; c < mapCols; c++)
						if (moveMap[r][c] > 0) {
							// Units with army type 4 look for a support spot instead of attacking.
							// From each standing point, the cells at offsets 0 to 20 are scored by
							// how much strength the AI's own units in the skill area are missing.
							if (((Unit) units.elementAt(activeUnit)).armyType == 4) {
								for (int n = 0; n <= 20; n++) {
									int targetR = r + neighborOffsets[n][1];
									int targetC = c + neighborOffsets[n][0];
									if (targetR >= 0 && targetR < mapRows && targetC >= 0
											&& targetC < mapCols
											&& Math.abs(moveMap[targetR][targetC]) < 50) {
										int gain = 0;
										for (int m = 0; m <= MIDMain
												.getSkillArea(((Unit) units
														.elementAt(activeUnit)).skill); m++) {
											int healR = targetR + neighborOffsets[m][1];
											int healC = targetC + neighborOffsets[m][0];
											if (healR >= 0 && healR < mapRows && healC >= 0
													&& healC < mapCols) {
												byte occupant = unitGrid[healR][healC];
												if (occupant >= 0) {
													int missing = 0;
													if (((Unit) units.elementAt(occupant)).side != side)
														missing = ((Unit) units.elementAt(occupant)).getMaxStrength()
																- ((Unit) units.elementAt(occupant)).strength;
													if (m == 0)
														temp = 50;
													else if (m <= 4)
														temp = 40;
													else
														temp = 30;
													// Heal cap per cell, as in state 32 without the
													// random part: 50 at the centre, 40 in entries 1 to
													// 4 and 30 beyond, plus 12 percent per level above
													// 1. Level 3 at the centre gives 50 + 2 * 50 * 12 /
													// 100 = 62.
													temp += (((Unit) units.elementAt(activeUnit)).level - 1)
															* temp * 12 / 100;
													if (missing > temp)
														missing = temp;
													gain += missing;
												}
											}
										}
										if (gain > bestGain) {
											bestGain = gain;
											bestRow = targetR;
											bestCol = targetC;
											fromCol = c;
											fromRow = r;
										}
										// Each scored cell is shifted by 50 in magnitude so later
										// standing points skip it. A cell is therefore scored only
										// from the first standing point, in row order, that
										// reaches it; the attack search below marks cells the same
										// way.
										if (moveMap[targetR][targetC] > 0)
											moveMap[targetR][targetC] += 50;
										else
											moveMap[targetR][targetC] -= 50;
									}
								}
							} else {
								for (int n = 1; n <= ((Unit) units
										.elementAt(activeUnit)).attackRange; n++) {
									int targetR = r + neighborOffsets[n][1];
									int targetC = c + neighborOffsets[n][0];
									if (targetR >= 0 && targetR < mapRows && targetC >= 0
											&& targetC < mapCols) {
										byte occupant = unitGrid[targetR][targetC];
										if (Math.abs(moveMap[targetR][targetC]) < 50
												&& occupant != -1) {
											if (((Unit) units.elementAt(occupant)).side == side) {
												int strength = ((Unit) units.elementAt(occupant)).getDefense()
														+ ((Unit) units.elementAt(occupant)).strength;
												// The target is the player unit with the lowest
												// getDefense() plus remaining strength within
												// attackRange offsets of a standing point.
												// pixelX/pixelY hold the standing point it was
												// first seen from.
												if (strength < weakestScore) {
													weakestScore = strength;
													targetIndex = occupant;
													pixelY = r;
													pixelX = c;
												}
											}
											if (moveMap[targetR][targetC] > 0)
												moveMap[targetR][targetC] += 50;
											else
												moveMap[targetR][targetC] -= 50;
										}
									}
								}
							}
						}
				}

				frameDelay = 200;
				// weakestScore still 1000 means no target was seen. With no heal gain either, the
				// unit just ends its action.
				if (bestGain <= 0 && weakestScore == 1000) {
					((Unit) units.elementAt(activeUnit)).moved = 1;
					battleState = 13;
					break;
				}
				// A heal is preferred whenever any gain was found, and it resolves as skill 25.
				// Otherwise the weakest target is attacked from the standing point recorded with
				// it. Either way the unit jumps straight to its standing point.
				if (bestGain > 0) {
					targetCol = bestCol;
					targetRow = bestRow;
					pixelX = fromCol;
					pixelY = fromRow;
					actionType = 25;
				} else {
					actionType = 0;
					targetCol = ((Unit) units.elementAt(targetIndex)).col;
					targetRow = ((Unit) units.elementAt(targetIndex)).row;
				}
				unitGrid[((Unit) units.elementAt(activeUnit)).row][((Unit) units
						.elementAt(activeUnit)).col] = -1;
				((Unit) units.elementAt(activeUnit)).col = (byte) pixelX;
				((Unit) units.elementAt(activeUnit)).row = (byte) pixelY;
				unitGrid[pixelY][pixelX] = (byte) activeUnit;
				battleState = 12;
				frameDelay = 400;
				centerOnUnit(activeUnit);
				break;
			}

			// Aims at the chosen cell and starts the effect. After resolution, state 34 continues
			// with state 13 because turnStep is 1.
			case 12:
				cursorCol = (short) targetCol;
				cursorRow = (short) targetRow;
				animTick = 0;
				battleState = 30;
				frameDelay = 10;
				break;

			// Scans on for the next unit of the other side that is unmoved and alive; if none is
			// left, the phase ends.
			case 13:
				frameDelay = 10;
				activeUnit++;
				while (activeUnit < units.size()
						&& (((Unit) units.elementAt(activeUnit)).side == side
								|| ((Unit) units.elementAt(activeUnit)).moved != 0
								|| ((Unit) units.elementAt(activeUnit)).strength <= 0))
					activeUnit++;
				if (activeUnit >= units.size()) {
					battleState = 20;
					break;
				}
				battleState = 10;
				break;

			// Runs twice per day. With turnStep 0 the player's phase has ended, and the other
			// side's popup leads to the autosave and then to its units. With turnStep 1 that phase
			// has ended: day limits are checked, every unit may act again (which also ends
			// confusion), the weather is rerolled, and the next day is announced before state 22.
			case 20:
				frameDelay = 1;
				actionType = 0;
				if (turnStep == 0) {
					activeUnit = 0;
					turnStep = 1;
					showBattlePopup((side == 0 ? "楚" : "汉") + "军行动", 1000, 25);
					break;
				}
				temp = checkDayConditions();
				if (temp > 0) {
					battleState = 24;
					break;
				}
				if (temp < 0) {
					screenMode = 5;
					break;
				}
				for (int n = 0; n < units.size(); n++) {
					((Unit) units.elementAt(n)).moved = 0;
				}
				weatherType = (byte) randomInt(2);
				selectActiveUnit();
				turnStep = 0;
				dayCount++;
				showBattlePopup("第 " + dayCount + " 日 "
						+ (weatherType == 0 ? "晴" : "雨"), 1000, 22);
				break;

			// Popup and dialogue wait: ends on the timer, a soft or select key, or a fresh
			// direction press, then clears input so it does not carry into the next state.
			case 21:
			case 47:
				frameDelay = 100;
				if (messageTimer > 0)
					messageTimer--;
				if (pendingKey == 0 && keyDirX == 0 && messageTimer != 0)
					break;
				battleState = nextBattleState;
				pendingKey = 0;
				keyDirX = 0;
				keyDirY = 0;
				break;

			// Shows the event belonging to this day (turn dayCount - 1, up to day 100) before
			// handing the turn to the player.
			case 22:
				if (eventIndex < eventTexts.length
						&& eventTurns[eventIndex] == dayCount - 1
						&& dayCount <= 100) {
					battleState = 45;
					break;
				}
				showBattlePopup((side == 0 ? "汉" : "楚") + "军行动", 1000, 0);
				break;

			case 23:
				showBattlePopup("第 " + dayCount + " 日"
						+ (weatherType == 0 ? "晴" : "雨"), 1000, 22);
				break;

			// Victory: dayCount 255 marks the post-battle phase. Events are skipped up to the
			// first one with turn -1, which is shown along with any that follow; if there is none,
			// the win popup (mode 4) starts.
			case 24:
				dayCount = 255;
				while (eventIndex < eventTexts.length
						&& eventTurns[eventIndex] != -1)
					eventIndex++;
				if (eventIndex < eventTexts.length) {
					battleState = 45;
					break;
				}
				screenMode = 4;
				break;

			case 25:
				// autosave into slot A
				frameDelay = 1;
				// The slot labels must exist before saveGame updates one. The half-second timed
				// pause then returns to the map, where state 10 starts the other side's units.
				loadSaveSlots();
				saveGame(0);
				battleState = 10;
				showTimed(500, 40, false);
				break;

			case 30:
			case 31:
				if (animTick == 0)
					battleState = 32;
				break;

			case 32: {
				// resolve the action
				for (int r = 0; r < mapRows; r++)
					for (int c = 0; c < mapCols; c++)
						moveMap[r][c] = 0;

				// hits counts effects that need floating figures; killCount is reset for the
				// experience award.
				int hits = 0;
				killCount = 0;
				// Joint attacks (1 to 3) count the acting side's living, unconfused units in the
				// area around the target. If only one is there, it makes an ordinary attack at
				// full power (actionType 0); otherwise each of them hits the target with the
				// reduced joint damage.
				if (actionType >= 1 && actionType <= 3) {
					temp = 0;
					for (int n = 1; n <= MIDMain.getSkillArea(actionType); n++) {
						int cellRow = cursorRow + neighborOffsets[n][1];
						int cellCol = cursorCol + neighborOffsets[n][0];
						if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
								&& cellCol < mapCols) {
							scratchInt = unitGrid[cellRow][cellCol];
							if (scratchInt >= 0
									&& ((Unit) units.elementAt(scratchInt)).side == ((Unit) units
											.elementAt(activeUnit)).side
									&& ((Unit) units.elementAt(scratchInt)).moved != 10
									&& ((Unit) units.elementAt(scratchInt)).strength > 0)
								temp++;
						}
					}

					if (temp == 1) {
						actionType = 0;
						hits += computeDamage(activeUnit, targetIndex);
					} else {
						for (int n = 1; n <= MIDMain.getSkillArea(actionType); n++) {
							int cellRow = cursorRow + neighborOffsets[n][1];
							int cellCol = cursorCol + neighborOffsets[n][0];
							if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
									&& cellCol < mapCols) {
								scratchInt = unitGrid[cellRow][cellCol];
								if (scratchInt >= 0
										&& ((Unit) units.elementAt(scratchInt)).side == ((Unit) units
												.elementAt(activeUnit)).side
										&& ((Unit) units.elementAt(scratchInt)).moved != 10
										&& ((Unit) units.elementAt(scratchInt)).strength > 0)
									hits += computeDamage(scratchInt, targetIndex);
							}
						}
					}
				} else if (actionType >= 4 && actionType <= 6) {
					// Skills 4 to 6 hit every living enemy in the area around the cursor, which
					// stays on the acting unit.
					for (int n = 1; n <= MIDMain.getSkillArea(actionType); n++) {
						int cellRow = cursorRow + neighborOffsets[n][1];
						int cellCol = cursorCol + neighborOffsets[n][0];
						if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
								&& cellCol < mapCols) {
							scratchInt = unitGrid[cellRow][cellCol];
							if (scratchInt >= 0
									&& ((Unit) units.elementAt(scratchInt)).side != ((Unit) units
											.elementAt(activeUnit)).side
									&& ((Unit) units.elementAt(scratchInt)).strength > 0)
								hits += computeDamage(activeUnit, scratchInt);
						}
					}
				} else {
					// Other actions include the centre cell: 13 to 15 confuse enemies, 22 to 25
					// heal own unconfused units, and the rest damage enemies.
					for (int n = 0; n <= MIDMain.getSkillArea(actionType); n++) {
						int cellRow = cursorRow + neighborOffsets[n][1];
						int cellCol = cursorCol + neighborOffsets[n][0];
						if (cellRow >= 0 && cellRow < mapRows && cellCol >= 0
								&& cellCol < mapCols) {
							scratchInt = unitGrid[cellRow][cellCol];
							if (scratchInt >= 0) {
								if (actionType >= 13 && actionType <= 15) {
									if (((Unit) units.elementAt(scratchInt)).side != ((Unit) units
											.elementAt(activeUnit)).side
											&& ((Unit) units.elementAt(scratchInt)).strength > 0)
										hits += applyConfusion(scratchInt);
								} else if (actionType >= 22 && actionType <= 25) {
									if (((Unit) units.elementAt(scratchInt)).side == ((Unit) units
											.elementAt(activeUnit)).side
											&& ((Unit) units.elementAt(scratchInt)).moved != 10
											&& ((Unit) units.elementAt(scratchInt)).strength > 0) {
										// Heal amount: at the centre, 50 for skill 25 and 33 for
										// 22 to 24; 40 in entries 1 to 4 and 30 beyond. Then 12
										// percent per level above 1 is added, plus up to a tenth
										// at random. Example: level 5, skill 22, centre: 33 + 4 *
										// 33 * 12 / 100 = 48, then 0 to 4 more.
										if (n == 0)
											temp = actionType == 25 ? 50 : 33;
										else if (n <= 4)
											temp = 40;
										else
											temp = 30;
										temp += (((Unit) units.elementAt(activeUnit)).level - 1)
												* temp * 12 / 100;
										temp += randomInt(temp / 10 + 1);
										hits += applyHealing(scratchInt, temp);
									}
								} else if (((Unit) units.elementAt(scratchInt)).side != ((Unit) units
										.elementAt(activeUnit)).side
										&& ((Unit) units.elementAt(scratchInt)).strength > 0)
									hits += computeDamage(activeUnit, scratchInt);
							}
						}
					}
				}

				((Unit) units.elementAt(activeUnit)).moved = 1;
				animTick = 0;
				// With no hits, the figures are skipped.
				if (hits > 0) {
					battleState = 33;
					break;
				}
				battleState = 35;
				break;
			}

			// After the figures, the player's acting general earns 28 experience if any hit was
			// lethal and 15 otherwise. The other side's units and troops earn none.
			case 33:
				if (animTick == 0) {
					if (((Unit) units.elementAt(activeUnit)).type < 100
							&& ((Unit) units.elementAt(activeUnit)).side == side) {
						if (killCount > 0)
							((Unit) units.elementAt(activeUnit)).experience += 28;
						else
							((Unit) units.elementAt(activeUnit)).experience += 15;
					}
					battleState = 35;
				}
				break;

			case 34: {
				// apply the health changes
				int defeated = 0;
				// Each pending change is applied once and then cleared. A unit brought to 0 or
				// below leaves unitGrid, and a fallen general is queued in deadUnitTypes for its
				// message.
				for (int j = 0; j < units.size(); j++)
					if (((Unit) units.elementAt(j)).strength > 0
							&& ((Unit) units.elementAt(j)).pendingChange != 0) {
						((Unit) units.elementAt(j)).strength += ((Unit) units
								.elementAt(j)).pendingChange;
						if (((Unit) units.elementAt(j)).strength <= 0) {
							defeated++;
							unitGrid[((Unit) units.elementAt(j)).row][((Unit) units
									.elementAt(j)).col] = -1;
							moveMap[((Unit) units.elementAt(j)).row][((Unit) units
									.elementAt(j)).col] = 1;
							if (((Unit) units.elementAt(j)).type != 100) {
								deadUnitTypes[deadCount] = ((Unit) units
										.elementAt(j)).type;
								deadCount++;
							}
						}
						((Unit) units.elementAt(j)).pendingChange = 0;
					}

				cursorCol = ((Unit) units.elementAt(activeUnit)).col;
				cursorRow = ((Unit) units.elementAt(activeUnit)).row;
				drawX = cursorCol * 16 + mapOffsetX;
				drawY = cursorRow * 10 + mapOffsetY;
				if (drawX < 0 || drawX + 16 > PANEL_SIZE || drawY < 0
						|| drawY + 10 > PANEL_SIZE)
					centerOnUnit(activeUnit);
				frameDelay = 1;
				// In the player's phase, fallen-general messages come first, then the win and lose
				// checks if anything fell, then checkTurnEnd. In the other phase the same checks
				// lead on to the next unit (state 13).
				if (turnStep == 0) {
					needRedraw = true;
					if (deadCount > 0) {
						battleState = 46;
						break;
					}
					if (defeated > 0) {
						temp = checkUnitConditions();
						if (temp == 0) {
							checkTurnEnd();
							break;
						}
						if (temp > 0) {
							battleState = 24;
							break;
						}
						screenMode = 5;
						break;
					}
					checkTurnEnd();
					break;
				}
				if (deadCount > 0) {
					needRedraw = true;
					battleState = 46;
					break;
				}
				if (defeated > 0) {
					temp = checkUnitConditions();
					if (temp == 0) {
						needRedraw = true;
						battleState = 13;
						break;
					}
					if (temp > 0) {
						battleState = 24;
						break;
					}
					screenMode = 5;
					break;
				}
				needRedraw = true;
				battleState = 13;
				break;
			}

			case 35:
				// level up for every 100 experience points
				scanIdx = 0;
				unitIdx = 0;
				// Each level keeps the amount missing from skill points and strength: 70 of 100
				// strength with a new maximum of 110 becomes 80. scanIdx counts the levels gained
				// and unitIdx notes a new skill, and both are used for the message.
				while (((Unit) units.elementAt(activeUnit)).experience >= 100) {
					((Unit) units.elementAt(activeUnit)).experience -= 100;
					temp = ((Unit) units.elementAt(activeUnit)).getMaxSkillPoints()
							- ((Unit) units.elementAt(activeUnit)).skillPoints;
					scratchInt = ((Unit) units.elementAt(activeUnit)).getMaxStrength()
							- ((Unit) units.elementAt(activeUnit)).strength;
					((Unit) units.elementAt(activeUnit)).level++;
					((Unit) units.elementAt(activeUnit)).skillPoints = (short) (((Unit) units
							.elementAt(activeUnit)).getMaxSkillPoints() - temp);
					((Unit) units.elementAt(activeUnit)).strength = (short) (((Unit) units
							.elementAt(activeUnit)).getMaxStrength() - scratchInt);
					// Skill numbers come in groups of three, and (skill - 1) % 3 is the tier.
					// Level 4 lifts tier 0 to 1 and level 8 lifts it up to tier 2. For example,
					// skill 4 becomes 5 at level 4 and 6 at level 8.
					if (((Unit) units.elementAt(activeUnit)).level >= 8) {
						if ((((Unit) units.elementAt(activeUnit)).skill - 1) % 3 < 2) {
							((Unit) units.elementAt(activeUnit)).skill++;
							unitIdx = 1;
						}
					} else if (((Unit) units.elementAt(activeUnit)).level >= 4
							&& (((Unit) units.elementAt(activeUnit)).skill - 1) % 3 < 1) {
						((Unit) units.elementAt(activeUnit)).skill++;
						unitIdx = 1;
					}
					scanIdx++;
				}

				// A level-up popup delays state 34; the message names the final level and any
				// skill learned.
				if (scanIdx > 0) {
					message = MIDMain
							.getGeneralName(((Unit) units.elementAt(activeUnit)).type)
							+ "成为"
							+ ((Unit) units.elementAt(activeUnit)).level
							+ "级";
					if (unitIdx > 0) {
						message = message + ",学会了"
								+ MIDMain.getSkillName(((Unit) units
										.elementAt(activeUnit)).skill);
					}
					showBattlePopup(message, 1000, 34);
					break;
				}
				battleState = 34;
				break;

			// States 40 and 41 page an event's dialogue two lines at a time through wait state 47,
			// up to 30 ticks of 100 ms per page. The next event follows if it is also due, or
			// after a victory any later one; otherwise the battle ends (mode 4) or continues in
			// state 22.
			case 40:
				frameDelay = 100;
				messageTimer = 30;
				nextBattleState = 41;
				battleState = 47;
				break;

			case 41:
				frameDelay = 1;
				if (textLines.size() - scrollOffset > 2) {
					scrollOffset += 2;
					battleState = 40;
					break;
				}
				eventIndex++;
				if (eventIndex < eventTexts.length
						&& (dayCount == 255 || eventTurns[eventIndex] == dayCount - 1)) {
					battleState = 45;
					break;
				}
				if (dayCount == 255) {
					screenMode = 4;
					break;
				}
				battleState = 22;
				break;

			// Same paging for fallen generals, one message per queued type. After the last, the
			// queue is emptied and the win and lose checks run.
			case 42:
				frameDelay = 100;
				messageTimer = 30;
				nextBattleState = 43;
				battleState = 47;
				break;

			case 43:
				frameDelay = 1;
				if (textLines.size() - scrollOffset > 2) {
					scrollOffset += 2;
					battleState = 42;
					break;
				}
				deadIndex++;
				if (deadIndex >= deadCount) {
					deadIndex = 0;
					deadCount = 0;
					temp = checkUnitConditions();
					if (temp == 0) {
						needRedraw = true;
						if (turnStep == 0) {
							checkTurnEnd();
							break;
						}
						battleState = 13;
						break;
					}
					if (temp > 0) {
						battleState = 24;
						break;
					}
					screenMode = 5;
					break;
				}
				battleState = 46;
				break;

			// Wraps the event text, prefixed with its speaker's name, to 94 pixels.
			case 45:
				frameDelay = 1;
				scrollOffset = 0;
				wrapText(MIDMain.getGeneralName(eventPortraits[eventIndex])
						+ ": " + eventTexts[eventIndex], 94, smallFont);
				battleState = 40;
				break;

			// Wraps the fallen general's line to 94 pixels.
			case 46:
				frameDelay = 1;
				scrollOffset = 0;
				wrapText(MIDMain.getGeneralName(deadUnitTypes[deadIndex])
						+ ":" + MIDMain.getBattleMessage(deadUnitTypes[deadIndex]),
						94, smallFont);
				battleState = 42;
				break;

			// After the victory popup only the player's generals are kept, and the story images
			// are loaded for mode 6.
			case 48:
				removeDeadUnits();
				frameDelay = 1;
				screenMode = 6;
				releaseImages();
				titleImage = null;
				System.gc();
				cityImage = loadImage("/city.png");
				tileBackImage = loadImage("/tback.png");
				break;

			// After the defeat popup the army is cut back the same way, and mode 7 returns to the
			// title screen.
			case 49:
				removeDeadUnits();
				frameDelay = 1;
				screenMode = 7;
				releaseImages();
				titleImage = loadImage("/title.png");
				tileBackImage = loadImage("/tback.png");
				break;

			default:
				break;
			}
		}
	}
}
