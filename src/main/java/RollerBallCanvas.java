/*
 * Runs a ball-shooting puzzle game on a MIDP GameCanvas. The player aims a ball by keys or touch,
 * and it bounces off walls and boxes to collect coins, boxes and diamonds within a time limit,
 * loses points in holes and on mines, and is pushed along by fans. A thread started by the
 * constructor runs a frame loop that advances the state machine in gameState about every 25 ms and
 * repaints. Key and pointer callbacks mostly store a pending key or an aim, which the loop then
 * applies through handleKeyAction. startLevel reads each level from resource files, a digit grid
 * of walls and a binary object list; scores and two settings flags persist in record stores, and
 * almost all state is static and shared between the game thread and the UI callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class RollerBallCanvas extends GameCanvas implements Runnable,
		CommandListener {

	/**
	 * The loop in run keeps going only while this field refers to the thread running it; the
	 * constructor sets it just before starting that thread.
	 */
	private Thread gameThread;
	/**
	 * Static although it is assigned in the constructor, so the state handlers use the display and
	 * exit of the last canvas built.
	 */
	private static RollerBallMidlet midlet;

	/**
	 * Actual canvas size in pixels; sizeChanged updates it, and paint fills this whole area black
	 * before drawing the view.
	 */
	private static int screenWidth;

	private static int screenHeight;

	/**
	 * Fixed logical view of 360 by 640 pixels; every layout coordinate, hit area and ball position
	 * in this class is in this space.
	 */
	private static int viewWidth;

	private static int viewHeight;

	/**
	 * Current screen: 0 splash, 1 plain loading text, 2 main menu, 3 options, 4 high scores, 5
	 * help, 6 about, 7 play, 8 pause menu, 9 time up, 10 level completed, 11 all levels finished,
	 * 12 exit question. Set it first, then call onStateChanged where the new state needs entry
	 * work.
	 */
	private static int gameState;

	/**
	 * 1 while the ball waits to be aimed and 2 while it moves; run calls updateBall only in state
	 * 2, and aiming input acts only in state 1.
	 */
	private static int ballState;

	/**
	 * Offsets that centre the view on the screen, and paint translates by them. A 480 by 800
	 * screen gives 60 and 80; on a smaller screen they go negative and the view is cropped on both
	 * sides.
	 */
	private static int offsetX;

	private static int offsetY;

	/**
	 * Start of the current frame in milliseconds; the play clock reads it.
	 */
	private static long frameStartTime;

	/**
	 * Time the frame's work took; run sleeps for the rest of 25 ms.
	 */
	private static long frameElapsed;

	/**
	 * Used only to turn the ball by a random amount when it passes a fan.
	 */
	private Random random;

	/**
	 * Holds one of 6 (select), 7 (back) or the digit keys KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6
	 * and KEY_NUM8. keyPressed folds other key codes into these. run hands it to handleKeyAction on
	 * every frame until it is cleared, so a held key acts once per frame.
	 */
	private static int pendingKey = 0;

	/**
	 * Main-menu buttons. onStateChanged lays them out, paint draws them, and the pointer handlers
	 * call press on touch down and release on touch up; release returning true means the touch
	 * ended on that button.
	 */
	public static Button continueButton;

	public static Button newGameButton;

	public static Button optionsButton;

	public static Button highScoreButton;

	public static Button helpButton;

	public static Button aboutButton;

	public static Button exitButton;

	/**
	 * Sound and vibration toggles come in on/off pairs; whether settingsBytes[0] or
	 * settingsBytes[1] is 0 decides which button of each pair is drawn and touched.
	 */
	public static Button soundOnButton;

	public static Button soundOffButton;

	public static Button vibrateOnButton;

	public static Button vibrateOffButton;

	private static Image titleImage;

	private static Image logoImage;

	/**
	 * Bitmap font sheet; drawText cuts single glyphs out of fontImages[0] by clipping.
	 */
	private static Image fontImages[];

	private static Image menuBackground;

	private static Image prevArrowImage;

	private static Image nextArrowImage;

	/**
	 * Decorative bar drawn at the top of the option-style screens and again, rotated, at the
	 * bottom.
	 */
	private static Sprite optionTopSprite;

	private static Image optionStripeImage;

	private static Image aboutImage;

	private static Image splashImage;

	private static Image helpImage;

	/**
	 * Number of entries in the current menu: 6 on the main menu with Continue, 5 without, 3 on the
	 * pause menu. Up and down wrap modulo this.
	 */
	private static int menuCount;

	/**
	 * Highlighted entry. On the main menu with five entries, position 0 means New Game, and
	 * handleKeyAction shifts it by one before confirming.
	 */
	private static int menuSelection;

	/**
	 * Help page 0 to 2; the page equal to helpTexts.length (2) shows the score table instead of
	 * text.
	 */
	private static int helpPage;

	/**
	 * True when a game was left through the pause or result screens, so the main menu shows
	 * Continue and lays out six buttons.
	 */
	private static boolean hasContinue;

	/**
	 * Set once an aim has been made; keyReleased fires the ball only while it is true, and
	 * resetBall clears it.
	 */
	private static boolean shotPending;

	/**
	 * Two persisted flags stored as record 1 of the SETTING1 store: [0] is sound (1 plays music)
	 * and [1] is vibration (1 buzzes near the end of the clock). Both start at 0.
	 */
	private static byte[] settingsBytes = new byte[2];

	/**
	 * Help text per page and the score labels drawn beside the help picture; both are created the
	 * first time the help screen opens.
	 */
	private static String[] helpTexts;

	private static String[] awardTexts;

	private static Image bandImage;

	private static Image ballImage;

	/**
	 * Wall pictures indexed by the grid cell value 1 to 3; empty cells with value 0 are skipped
	 * when drawing.
	 */
	private static Image wallImages[];

	/**
	 * Coin pictures, indexed by a coin's state, which startLevel sets to the world index.
	 */
	private static Image coinImages[];

	private static Image boxImages[];

	/**
	 * Frame pictures for the current world: 0 top, 1 bottom frame, 2 left, 3 right, 4 bottom
	 * panel. All five are reloaded when the world changes.
	 */
	private static Image frameImages[];

	/**
	 * One background per world, each loaded the first time its world is played and then kept.
	 */
	private static Image worldImages[];

	/**
	 * Aim arrow with 18 frames; paint rotates it in 90 degree steps to cover the full turn.
	 */
	private static Sprite arrowSprite;

	private static Image ballShadowImage;

	private static Image diamondImages[];

	private static Image singleDiamondImages[];

	private static Image holeImage;

	private static Image mineImages[];

	private static Image blastImage;

	private static Image fanImage;

	/**
	 * Frames since the current state began; run adds one per frame. It times the splash, the
	 * 10-frame hole pause and the mine animation, and drives the slide-in of overlays, which
	 * finishes once stateTimer * 40 reaches viewWidth, nine frames at 360.
	 */
	private static int stateTimer;

	/**
	 * Counts 0 to 20 and wraps; the loading dots and the blinking prompt key off its ranges.
	 */
	private static int animTick;

	/**
	 * Position in the play order, 1 to 15; levelOrder turns it into the level file number.
	 */
	private static int levelNumber;

	/**
	 * Level whose grid is loaded; restarting the same level does not read the grid file again.
	 */
	private static int lastLevelNumber;

	/**
	 * World in use: 0 for levels 1 to 5, 1 for 6 to 10, 2 for 11 to 15, and -1 before the first
	 * level so that the first call loads the frames.
	 */
	private static int worldIndex;

	/**
	 * Wall grid of 12 rows by 10 columns, with cell values 0 (empty) to 3 (wall picture).
	 */
	private static byte levelGrid[][];

	/**
	 * Coin slots. A state of 0 or more is a coin still there and is its picture index; -10 to -2
	 * is a taken coin whose score text rises one pixel per frame; -1 is gone. Boxes and both
	 * diamond kinds use the same scheme.
	 */
	private static int coinX[];

	private static int coinY[];

	private static byte coinState[];

	/**
	 * Number of slots in use, taken from the level file; loops stop here and not at the array
	 * length.
	 */
	private static byte coinCount;

	private static int boxX[];

	private static int boxY[];

	/**
	 * Box side length in pixels, indexed by the box's state.
	 */
	private static int boxSizes[];

	private static byte boxState[];

	private static byte boxCount;

	private static int diamondX[];

	private static int diamondY[];

	private static byte diamondState[];

	private static byte diamondCount;

	private static int singleDiamondX[];

	private static int singleDiamondY[];

	private static byte singleDiamondState[];

	private static byte singleDiamondCount;

	/**
	 * Mine slots. State 0 or 1 is a live mine and its picture, below -1 is an explosion playing,
	 * and -1 is gone; mineFrame is the animation frame of either.
	 */
	private static int mineX[];

	private static int mineY[];

	private static byte mineState[];

	private static byte mineFrame[];

	private static byte mineCount;

	/**
	 * Fan slots; a fanFrame of -1 marks an empty slot, otherwise it is frame 0 to 2 of the turning
	 * fan.
	 */
	private static int fanX[];

	private static int fanY[];

	private static byte fanFrame[];

	/**
	 * Hole slots; an x of -1 marks an empty slot, so there can be more slots than holes in a
	 * level.
	 */
	private static int holeX[];

	private static int holeY[];

	/**
	 * Ball position saved every other frame while moving. A negative savedX marks that the ball is
	 * in a hole, and its absolute value is where the ball goes back to.
	 */
	private static int savedX;

	private static int savedY;

	/**
	 * Coins, boxes and diamonds still to collect; the level is won when this reaches zero.
	 */
	private static int remainingItems;

	/**
	 * Size of one grid cell in pixels, set through the static setters.
	 */
	private static int cellWidth;

	private static int cellHeight;

	/**
	 * Centre of the ball in view coordinates.
	 */
	private static int ballX;

	private static int ballY;

	/**
	 * Start point of the ball's current straight run; the position is the launch point plus
	 * launchStep pixels along ballAngle. Every bounce and fan hit starts a new run from the
	 * current spot.
	 */
	private static int launchX;

	private static int launchY;

	private static int launchStep;

	/**
	 * Direction in whole degrees, 0 to 359. With y growing downward, 0 points right and 90 points
	 * down, because lookupSin(ballAngle) is added to y.
	 */
	private static int ballAngle;

	/**
	 * While moving, the number of one-pixel steps per frame. While aiming by keys it doubles as
	 * the turn rate and the charge, and a drag sets it to the drag length before keyReleased
	 * halves it.
	 */
	private static int launchPower;

	/**
	 * Frames since the shot began, used to pace the slowdown.
	 */
	private static int launchTick;

	private static int ballRadius;

	/**
	 * Top-left corner of the play grid in the view; the outer bounces use it, and the right bound
	 * mirrors the left one across the view width.
	 */
	private static int gridOffsetX = 30;

	private static int gridOffsetY = 84;

	/**
	 * End points of the aiming line: the tip sits 20 pixels ahead of the launch point, and the
	 * tail sits behind it by 25 pixels or by the charge.
	 */
	private static int aimTipX;

	private static int aimTipY;

	private static int aimTailX;

	private static int aimTailY;

	/**
	 * Seconds left on the level clock, recomputed on each play frame.
	 */
	private static long timeLeft;

	/**
	 * Clock base; together with timeOffset it lets a resumed level continue from where it stopped.
	 */
	private static long levelStartTime;

	/**
	 * Seconds already used before the last resume.
	 */
	private static long timeOffset;

	/**
	 * Level length in seconds: 180, or 240 for level files 14 and 15.
	 */
	private static long timeLimit;

	/**
	 * Play order: levelNumber n loads level file levelOrder[n - 1], so the third level played uses
	 * file 5 and the fourth uses file 3.
	 */
	private int[] levelOrder = { 1, 2, 5, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15 };

	/**
	 * Name-entry screen and its commands, created only for a new high score and dropped once the
	 * screen closes.
	 */
	private TextBox nameTextBox;

	private Command okCommand;

	private Command cancelCommand;

	private String playerName;

	/**
	 * Five best scores in descending order, with the name for each; entry i is stored as record i
	 * + 1 of the SCORE store.
	 */
	private String[] highScoreNames = { "", "", "", "", "" };

	private int score;

	private int[] highScores = { 0, 0, 0, 0, 0 };

	/**
	 * Shared handle for both record stores; each use opens it, writes or reads, and closes it.
	 */
	private RecordStore recordStore;

	/**
	 * Slot 0 plays the splash tune and slot 1 the in-game tune; playMusic's code selects the slot.
	 */
	private static Player[] players;

	private static InputStream musicStream;

	/**
	 * On-screen button that opens the pause menu during play.
	 */
	private static Button touchMenu;

	/**
	 * True from a touch that starts near the waiting ball until the finger lifts; drags aim only
	 * while it is set.
	 */
	private boolean touchAiming;

	/**
	 * Reads scores and settings before the splash music starts, since playMusic checks the sound
	 * flag, and starts the game thread last, so run sees the images and state set up here.
	 */
	public RollerBallCanvas(RollerBallMidlet midlet) {
		// Key events stay delivered to keyPressed and keyReleased; the game does not poll the key
		// state.
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		random = new Random();
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewWidth = 360;
		viewHeight = 640;
		// Centres the fixed view; a 360 by 640 screen gives offsets of 0.
		offsetX = screenWidth - viewWidth >> 1;
		offsetY = screenHeight - viewHeight >> 1;
		loadHighScores();
		try {
			// The store is created if missing. An empty store gets the two zero bytes as record 1
			// so that saveSettings can later replace record 1; otherwise the stored bytes replace
			// the defaults. Any failure leaves sound and vibration at 0.
			recordStore = RecordStore.openRecordStore("SETTING1", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(settingsBytes, 0,
						settingsBytes.length);
			} else {
				settingsBytes = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		try {
			splashImage = Image.createImage("/res360x640/nextwavelogo.png");
			// The player slots must exist before playMusic and stopMusic index them.
			players = new Player[2];
			menuBackground = Image.createImage("/res360x640/menuBg1.png");
			fontImages = new Image[1];
			fontImages[0] = Image.createImage("/res360x640/font0.png");
			titleImage = Image.createImage("/res360x640/name.png");
			logoImage = Image.createImage("/res360x640/name1.png");
			// The splash state must be set before the loader runs, because the loader moves it
			// on through stateTimer. It runs here, on the thread that builds the MIDlet, so every
			// image is loaded before the first frame.
			gameState = 0;
			(new ImageLoader()).run();
			// Plays only if the sound flag read above is 1.
			playMusic(0);
		} catch (Exception exception) {
		}
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Handles OK and Cancel on the name box that appears when a finished game beats the lowest
	 * high score.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == okCommand) {
			// An empty name is ignored, and the box stays on screen until a name is given or
			// Cancel is chosen.
			if (nameTextBox.getString() != null
					&& nameTextBox.getString().length() > 0) {
				playerName = nameTextBox.getString();
				nameTextBox.removeCommand(okCommand);
				nameTextBox.removeCommand(cancelCommand);
				okCommand = null;
				cancelCommand = null;
				nameTextBox = null;
				// The new score goes into the last slot and bubbles up while it beats the entry
				// above. With scores 500, 300, 200, 100, 50 and a new 250, slot 4 becomes 250; it
				// passes 100 and 200, stops below 300, and the list becomes 500, 300, 250, 200,
				// 100.
				if (score > highScores[4]) {
					int entryScore = score;
					String entryName = playerName;
					highScores[4] = score;
					highScoreNames[4] = playerName;
					for (int k = 4; k > 0; k--)
						if (highScores[k] > highScores[k - 1]) {
							int swapScore = entryScore;
							String swapName = entryName;
							entryScore = highScores[k];
							entryName = highScoreNames[k];
							highScores[k] = highScores[k - 1];
							highScoreNames[k] = highScoreNames[k - 1];
							highScores[k - 1] = swapScore;
							highScoreNames[k - 1] = swapName;
						} else {
							// Setting k to 0 ends the loop once the entry is in place.
							k = 0;
						}
				}
				// Rewrites all five records, 1 to 5, which loadHighScores created on the first
				// run; if this fails only the saved copy is lost, and the table in memory keeps
				// the new entry.
				try {
					recordStore = RecordStore.openRecordStore("SCORE", true);
					for (int i = 1; i < 6; i++) {
						ByteArrayOutputStream byteStream = new ByteArrayOutputStream(
								60);
						DataOutputStream dataStream = new DataOutputStream(
								byteStream);
						dataStream.writeInt(highScores[i - 1]);
						dataStream.writeUTF(highScoreNames[i - 1]);
						dataStream.flush();
						dataStream.close();
						byte data[] = byteStream.toByteArray();
						byteStream.close();
						recordStore.setRecord(i, data, 0, data.length);
					}
					recordStore.closeRecordStore();
				} catch (Exception exception) {
				}
				// The finished game cannot be continued, so the menu returns without Continue and
				// the canvas replaces the box on the display.
				hasContinue = false;
				gameState = 2;
				onStateChanged();
				midlet.display.setCurrent(midlet.screen);
				return;
			}
		} else if (command == cancelCommand) {
			// Cancel drops the name box, and the score is not recorded.
			nameTextBox.removeCommand(okCommand);
			nameTextBox.removeCommand(cancelCommand);
			okCommand = null;
			cancelCommand = null;
			nameTextBox = null;
			hasContinue = false;
			gameState = 2;
			onStateChanged();
			midlet.display.setCurrent(midlet.screen);
		}
	}

	private void endLevel() {
		// Nothing has to be released when a level ends.
	}

	/**
	 * Fills the high-score table from the SCORE store; on the first run it creates five records
	 * holding 0 and "None".
	 */
	private final void loadHighScores() {
		try {
			recordStore = RecordStore.openRecordStore("SCORE", true);
			if (recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream(
						60);
				DataOutputStream dataStream = new DataOutputStream(
						byteStream);
				dataStream.writeInt(0);
				dataStream.writeUTF("None");
				dataStream.flush();
				dataStream.close();
				byte data[] = byteStream.toByteArray();
				byteStream.close();
				for (int i = 0; i < 5; i++) {
					highScores[i] = 0;
					highScoreNames[i] = "None";
					recordStore.addRecord(data, 0, data.length);
				}

			} else {
				// Reads from the highest record id down to 1, putting record id into slot id - 1;
				// this fits only while the store holds ids 1 to 5 as created above. An error
				// leaves the remaining slots at their defaults.
				for (int id = recordStore.getNextRecordID() - 1; id > 0; id--) {
					byte record[] = recordStore.getRecord(id);
					DataInputStream dataInput = new DataInputStream(
							new ByteArrayInputStream(record, 0, record.length));
					highScores[id - 1] = dataInput.readInt();
					highScoreNames[id - 1] = dataInput.readUTF();
					dataInput.close();
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Writes both flags back over record 1 of SETTING1; errors are ignored, so a change then lasts
	 * only for this run.
	 */
	private final void saveSettings() {
		try {
			recordStore = RecordStore.openRecordStore("SETTING1", true);
			recordStore.setRecord(1, settingsBytes, 0, settingsBytes.length);
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Starts looping MIDI for code 0 (splash) or 1 (in game) when sound is on; other codes, or
	 * sound off, do nothing.
	 */
	private void playMusic(int musicCode) {
		if (settingsBytes[0] == 1)
			switch (musicCode) {
			case 0: // '\0'
				// The splash stream is opened once and kept until the splash ends; the in-game
				// stream is opened fresh on each call.
				if (musicStream == null)
					musicStream = getClass().getResourceAsStream(
							"/res360x640/splash.mid");
				try {
					players[musicCode] = Manager.createPlayer(musicStream,
							"audio/midi");
					// A loop count of -1 repeats the tune until the player is closed.
					players[musicCode].setLoopCount(-1);
					players[musicCode].start();
				} catch (Exception exception) {
				}
				break;
			case 1: // '\001'
				musicStream = getClass().getResourceAsStream(
						"/res360x640/backgroundMusic.mid");
				try {
					players[musicCode] = Manager.createPlayer(musicStream,
							"audio/midi");
					players[musicCode].setLoopCount(-1);
					players[musicCode].start();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
				break;
			}
	}

	/**
	 * Only players that are playing are stopped. Closing stops them and
	 * frees what they hold; nothing starts them again, as a later playMusic makes new ones.
	 */
	private static void stopMusic() {
		try {
			if (players[0] != null && players[0].getState() == Player.STARTED)
				players[0].close();
			if (players[1] != null && players[1].getState() == Player.STARTED)
				players[1].close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets up the level given by levelNumber: loads the world art, grows object arrays as new
	 * kinds appear, reads the grid and objects, places the ball, and starts the clock in the
	 * aiming state.
	 */
	private final void startLevel() {
		// Numbers past 15 wrap to the first level, and 0 or less become 1.
		if (levelNumber > 15)
			levelNumber = 1;
		if (levelNumber <= 0)
			levelNumber = 1;
		singleDiamondCount = 0;
		coinCount = 0;
		boxCount = 0;
		diamondCount = 0;
		remainingItems = 0;
		boolean worldChanged = false;
		try {
			// First call only: the caches are made, and worldIndex is set to -1 so the world test
			// below loads frames.
			if (worldImages == null) {
				worldImages = new Image[3];
				frameImages = new Image[5];
				worldIndex = -1;
			}
			// Level 7 selects world 1, for example; moving from level 5 to 6 changes the world and
			// reloads the frames.
			if (levelNumber < 6) {
				if (worldIndex != 0)
					worldChanged = true;
				worldIndex = 0;
			} else if (levelNumber < 11) {
				if (worldIndex != 1)
					worldChanged = true;
				worldIndex = 1;
			} else {
				if (worldIndex != 2)
					worldChanged = true;
				worldIndex = 2;
			}
			if (worldChanged) {
				// The old frames are released before the new ones load.
				frameImages[0] = null;
				frameImages[1] = null;
				frameImages[2] = null;
				frameImages[3] = null;
				frameImages[4] = null;
				// Paths carry the world number twice; world 1 reads
				// /res360x640/WORLD1/topFrame1.png.
				frameImages[0] = Image.createImage((new StringBuffer(
						"/res360x640/WORLD")).append(worldIndex).append(
						"/topFrame").append(worldIndex).append(".png")
						.toString());
				frameImages[1] = Image.createImage((new StringBuffer(
						"/res360x640/WORLD")).append(worldIndex).append(
						"/bottomFrame").append(worldIndex).append(".png")
						.toString());
				frameImages[2] = Image.createImage((new StringBuffer(
						"/res360x640/WORLD")).append(worldIndex).append(
						"/leftFrame").append(worldIndex).append(".png")
						.toString());
				frameImages[3] = Image.createImage((new StringBuffer(
						"/res360x640/WORLD")).append(worldIndex).append(
						"/rightFrame").append(worldIndex).append(".png")
						.toString());
				frameImages[4] = Image.createImage((new StringBuffer(
						"/res360x640/WORLD")).append(worldIndex).append("/bottom")
						.append(worldIndex).append(".png").toString());
			}
			if (worldImages[worldIndex] == null)
				worldImages[worldIndex] = Image
						.createImage((new StringBuffer("/res360x640/WORLD"))
								.append(worldIndex).append("/world").append(
										worldIndex).append(".png").toString());
			// Object kinds come in as levels rise: diamonds from level 2, single diamonds from 3,
			// holes from 4, and mines and fans from 5. Each set of arrays is made once and then
			// kept for later levels.
			if (levelNumber > 1) {
				if (diamondImages == null) {
					diamondImages = new Image[3];
					for (byte index = 0; index < diamondImages.length; index++)
						diamondImages[index] = Image
								.createImage((new StringBuffer(
										"/res360x640/diamond")).append(index)
										.append(".png").toString());

					diamondX = new int[10];
					diamondY = new int[diamondX.length];
					diamondState = new byte[diamondX.length];
				}
				if (levelNumber > 2 && singleDiamondImages == null) {
					singleDiamondImages = new Image[4];
					for (byte index = 0; index < singleDiamondImages.length; index++)
						singleDiamondImages[index] = Image
								.createImage((new StringBuffer(
										"/res360x640/singleDiamond")).append(
										index).append(".png").toString());

					singleDiamondX = new int[24];
					singleDiamondY = new int[singleDiamondX.length];
					singleDiamondState = new byte[singleDiamondX.length];
				}
				if (levelNumber > 3)
					if (holeImage == null) {
						holeImage = Image
								.createImage("/res360x640/hole0.png");
						holeX = new int[2];
						holeY = new int[holeX.length];
					} else if (levelNumber == 15 && holeX.length < 8) {
						holeX = new int[8];
						holeY = new int[holeX.length];
					}
				if (levelNumber > 4)
					if (mineImages == null) {
						mineImages = new Image[2];
						mineImages[0] = Image
								.createImage("/res360x640/mine0.png");
						mineImages[1] = Image
								.createImage("/res360x640/mine1.png");
						blastImage = Image
								.createImage("/res360x640/blast.png");
						mineX = new int[5];
						mineY = new int[mineX.length];
						mineState = new byte[mineX.length];
						mineFrame = new byte[mineX.length];
						fanX = new int[2];
						fanY = new int[fanX.length];
						fanFrame = new byte[fanX.length];
						fanImage = Image.createImage("/res360x640/fan.png");
					} else if (levelNumber == 15 && fanX.length < 5) {
						fanX = new int[5];
						fanY = new int[fanX.length];
						fanFrame = new byte[fanX.length];
					}
			}
		} catch (Exception exception) {
		}
		// The grid file is read only when the level differs from the last one loaded, so a restart
		// keeps the grid in memory.
		if (lastLevelNumber != levelNumber)
			loadLevelGrid(levelOrder[levelNumber - 1]);
		lastLevelNumber = levelNumber;
		// 108 coin slots; the reset loop below walks the other arrays with the same index, guarded
		// by their own lengths.
		if (coinX == null) {
			coinX = new int[108];
			coinY = new int[coinX.length];
			coinState = new byte[coinX.length];
		}
		// Every slot, used or not, is reset to the world's picture, which also brings back items
		// taken in an earlier try.
		for (byte index = 0; index < coinState.length; index++) {
			switch (worldIndex) {
			case 0: // '\0'
				coinState[index] = 0;
				break;
			case 1: // '\001'
				coinState[index] = 1;
				break;
			case 2: // '\002'
				coinState[index] = 2;
				break;
			}
			if (diamondImages != null && index < diamondX.length)
				switch (worldIndex) {
				case 0: // '\0'
					diamondState[index] = 0;
					break;
				case 1: // '\001'
					diamondState[index] = 1;
					break;
				case 2: // '\002'
					diamondState[index] = 2;
					break;
				}
			if (singleDiamondImages != null && index < singleDiamondX.length)
				switch (worldIndex) {
				case 0: // '\0'
					singleDiamondState[index] = 0;
					break;
				case 1: // '\001'
					singleDiamondState[index] = 1;
					break;
				case 2: // '\002'
					singleDiamondState[index] = 2;
					// Level files 14 and 15 use the fourth single-diamond picture.
					if (levelOrder[levelNumber - 1] > 13)
						singleDiamondState[index] = 3;
					break;
				}
			if (mineImages != null && index < mineX.length)
				switch (worldIndex) {
				case 0: // '\0'
					mineState[index] = 0;
					break;
				case 1: // '\001'
					mineState[index] = 1;
					break;
				case 2: // '\002'
					// Mines in world 2 use picture 1, as in world 1.
					mineState[index] = 1;
					break;
				}
			// Empty hole and fan slots are marked -1; the level file fills only the slots it
			// names.
			if (holeImage != null && index < holeX.length)
				holeX[index] = -1;
			if (fanImage != null && index < fanX.length)
				fanFrame[index] = -1;
		}

		// 100 box slots, reset to the world's box picture.
		if (boxX == null) {
			boxX = new int[100];
			boxY = new int[boxX.length];
			boxState = new byte[boxX.length];
		}
		for (byte index = 0; index < boxState.length; index++)
			switch (worldIndex) {
			case 0: // '\0'
				boxState[index] = 0;
				break;
			case 1: // '\001'
				boxState[index] = 1;
				break;
			case 2: // '\002'
				boxState[index] = 2;
				break;
			}

		timeLimit = 180L;
		if (levelNumber < 16)
			loadLevelObjects(levelOrder[levelNumber - 1]);
		// Starting point of the ball for each level file, in view pixels.
		switch (levelOrder[levelNumber - 1]) {
		case 1: // '\001'
			ballX = launchX = viewWidth >> 1;
			ballY = launchY = 280;
			break;

		case 2: // '\002'
			ballX = launchX = 244;
			ballY = launchY = 316;
			break;

		case 3: // '\003'
			ballX = launchX = 79;
			ballY = launchY = 297;
			break;

		case 4: // '\004'
			ballX = launchX = 75;
			ballY = launchY = 282;
			break;

		case 5: // '\005'
			ballX = launchX = 46;
			ballY = launchY = 186;
			break;

		case 6: // '\006'
			ballX = launchX = 296;
			ballY = launchY = 247;
			break;

		case 7: // '\007'
			ballX = launchX = 226;
			ballY = launchY = 170;
			break;

		case 8: // '\b'
			ballX = launchX = 114;
			ballY = launchY = 301;
			break;

		case 9: // '\t'
			ballX = launchX = 99;
			ballY = launchY = 329;
			break;

		case 10: // '\n'
			ballX = launchX = 76;
			ballY = launchY = 399;
			break;

		case 11: // '\013'
			ballX = launchX = 195;
			ballY = launchY = 339;
			break;

		case 12: // '\f'
			ballX = launchX = 158;
			ballY = launchY = 260;
			break;

		case 13: // '\r'
			ballX = launchX = 179;
			ballY = launchY = 427;
			break;

		case 14: // '\016'
			ballX = launchX = 135;
			ballY = launchY = 98;
			timeLimit = 240L;
			break;

		case 15: // '\017'
			ballX = launchX = 46;
			ballY = launchY = 179;
			timeLimit = 240L;
			break;
		}
		// Mines, holes and fans are not counted, so a level is cleared once every coin, box and
		// diamond is taken.
		remainingItems = coinCount + boxCount + diamondCount
				+ singleDiamondCount;
		// The aim starts along ballAngle, kept from the last level or shot. For ballAngle 0 the
		// tip is 20 pixels right of the ball and the tail 25 pixels left: lookupSin(90 - 180)
		// folds -90 to 270 and returns -16384, and (25 * -16384) >> 14 is -25.
		launchStep = 0;
		aimTipX = launchX + ((20 * lookupSin(90 - ballAngle)) >> 14);
		aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
		aimTailX = launchX + ((25 * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
		aimTailY = launchY + ((25 * lookupSin((ballAngle + 180) % 360)) >> 14);
		// The clock starts fresh, and the level then runs with the ball ready to aim.
		timeOffset = 0L;
		levelStartTime = System.currentTimeMillis();
		gameState = 7;
		ballState = 1;
		resetBall();
	}

	/**
	 * Reads xandy<levelId>.txt as records of one type byte followed by two shorts, x and y, of
	 * which the absolute values are used. Types: 0 coin, 1 box, 2 single diamond, 3 diamond, 4
	 * hole, 5 mine, 6 fan. A record of any other type has no coordinates; the next byte is read as
	 * a type. A missing or empty file leaves every count at zero.
	 */
	private final void loadLevelObjects(int levelId) {
		// Write positions per kind; bytes are enough because no array here has more than 108
		// slots.
		byte boxIndex = 0;
		byte coinIndex = 0;
		byte singleDiamondIndex = 0;
		byte diamondIndex = 0;
		byte holeIndex = 0;
		byte mineIndex = 0;
		byte fanIndex = 0;
		try {
			InputStream input;
			DataInputStream dataInput;
			short xValue = 0;
			short yValue = 0;
			input = getClass().getResourceAsStream(
					(new StringBuffer("/res360x640/xandy")).append(levelId).append(
							".txt").toString());
			dataInput = new DataInputStream(input);
			// The first type byte is read outside the inner try, so an empty file ends in the
			// outer catch with every count left at zero.
			byte type = dataInput.readByte();
			try {
				// Records are read until the end of the file.
				while (true) {
					switch (type) {
					default:
						break;

					case 1: // '\001'
						xValue = dataInput.readShort();
						boxX[boxIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						boxY[boxIndex] = Math.abs(yValue);
						boxIndex++;
						break;

					case 0: // '\0'
						xValue = dataInput.readShort();
						coinX[coinIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						coinY[coinIndex] = Math.abs(yValue);
						coinIndex++;
						break;

					case 2: // '\002'
						xValue = dataInput.readShort();
						singleDiamondX[singleDiamondIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						singleDiamondY[singleDiamondIndex] = Math.abs(yValue);
						singleDiamondIndex++;
						break;

					case 3: // '\003'
						xValue = dataInput.readShort();
						diamondX[diamondIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						diamondY[diamondIndex] = Math.abs(yValue);
						diamondIndex++;
						break;

					case 4: // '\004'
						xValue = dataInput.readShort();
						holeX[holeIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						holeY[holeIndex] = Math.abs(yValue);
						holeIndex++;
						break;

					case 5: // '\005'
						xValue = dataInput.readShort();
						mineX[mineIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						mineY[mineIndex] = Math.abs(yValue);
						mineIndex++;
						break;

					case 6: // '\006'
						xValue = dataInput.readShort();
						fanX[fanIndex] = Math.abs(xValue);
						yValue = dataInput.readShort();
						fanY[fanIndex] = Math.abs(yValue);
						fanFrame[fanIndex] = 0;
						fanIndex++;
						break;
					}
					type = dataInput.readByte();
				}
			} catch (EOFException eofException) {
			} catch (ArrayIndexOutOfBoundsException indexException) {
			}
			dataInput.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Holes and fans have no count; their used slots are found through the -1 markers that
		// startLevel set.
		boxCount = boxIndex;
		coinCount = coinIndex;
		singleDiamondCount = singleDiamondIndex;
		mineCount = mineIndex;
		diamondCount = diamondIndex;
	}

	/**
	 * Reads the wall grid from LEVEL<id>.txt. Only the characters '0' to '3' count; newlines,
	 * spaces and other characters are skipped, so the file can be laid out freely.
	 */
	private final void loadLevelGrid(int levelId) {
		try {
			InputStream input;
			StringBuffer buffer;
			InputStreamReader reader;
			int column = 0;
			input = getClass().getResourceAsStream(
					(new StringBuffer("/res360x640/LEVEL")).append(levelId).append(
							".txt").toString());
			reader = new InputStreamReader(input, "UTF-8");
			buffer = new StringBuffer("");
			int ch = 0;
			int row = 0;
			// The grid is made once and reused, so each file must supply all 120 digits to replace
			// every cell of the previous level.
			if (levelGrid == null)
				levelGrid = new byte[12][10];
			int rows = levelGrid.length;
			int columns = levelGrid[0].length;
			while ((ch = reader.read()) != -1)
				if (ch == 48 || ch == 49 || ch == 50 || ch == 51) {
					levelGrid[row][column] = (byte) (ch - 48);
					// Fills row by row; "0120" sets row 0, columns 0 to 3, to 0, 1, 2, 0. After
					// the last cell the position stays put, so any extra digits overwrite the last
					// cell.
					if (column < columns - 1)
						column++;
					else if (row < rows - 1) {
						row++;
						columns = levelGrid[row].length;
						column = 0;
					}
				}
			reader.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Entry work for the state just stored in gameState, so callers set gameState first; states
	 * with no entry work return at once.
	 */
	private final void onStateChanged() {
		switch (gameState) {
		case 7: // '\007'
			// Entering play through here restarts the level; the resume paths set gameState to 7
			// without calling this.
			stateTimer = 0;
			levelStartTime = System.currentTimeMillis();
			timeOffset = 0L;
			startLevel();
			return;

		case 0: // '\0'
		case 1: // '\001'
		default:
			return;

		case 2: // '\002'
			// With Continue there are six buttons 70 pixels apart from y 180. Without it there are
			// five buttons 75 pixels apart, giving New Game at 180, High Score 255, Options 330,
			// Help 405 and About 480. exitButton is not moved here.
			if (hasContinue) {
				menuCount = 6;
				continueButton.setPosition(95, 180);
				newGameButton.setPosition(continueButton.posX,
						continueButton.posY + 70);
				highScoreButton.setPosition(continueButton.posX,
						newGameButton.posY + 70);
				optionsButton.setPosition(continueButton.posX,
						highScoreButton.posY + 70);
				helpButton.setPosition(continueButton.posX,
						optionsButton.posY + 70);
				aboutButton.setPosition(continueButton.posX,
						helpButton.posY + 70);
			} else {
				menuCount = 5;
				newGameButton.setPosition(95, 180);
				highScoreButton.setPosition(newGameButton.posX,
						newGameButton.posY + 75);
				optionsButton.setPosition(newGameButton.posX,
						highScoreButton.posY + 75);
				helpButton.setPosition(newGameButton.posX,
						optionsButton.posY + 75);
				aboutButton.setPosition(newGameButton.posX,
						helpButton.posY + 75);
			}
			// The selection goes back to the first entry, and any music stops.
			menuSelection = 0;
			stopMusic();
			return;

		case 8: // '\b'
			menuSelection = 0;
			// Pause menu entries: resume, main menu, sound.
			menuCount = 3;
			return;

		case 5: // '\005'
			// The for loop acts as a one-time setup: helpPage is set to 0 on every entry, and the
			// texts are built only while helpTexts is null.
			for (helpPage = 0; helpTexts == null; helpPage = 0) {
				helpTexts = new String[2];
				helpTexts[0] = "Shoot the ball to collect the stars, blocks and diamonds.\nTouch and drag the ball to choose the direction you want to hit, and release it to shoot the ball.";
				helpTexts[1] = "When you collect all the stars, blocks and diamonds, you complete a level. As the level increases, there will be more obstacles. So, watch out!";
				// Labels for the seven rows of the help picture, drawn in this order on the last
				// help page.
				awardTexts = new String[7];
				awardTexts[0] = "+10";
				awardTexts[1] = "+50";
				awardTexts[2] = "+80";
				awardTexts[3] = "+100";
				awardTexts[4] = "-100";
				awardTexts[5] = "-100";
				awardTexts[6] = "0";
			}

			if (helpImage == null)
				try {
					helpImage = Image.createImage("/res360x640/helpImg.png");
				} catch (Exception exception) {
				}
			return;
		case 3: // '\003'
			helpPage = 0;
			return;
		case 6: // '\006'
			if (aboutImage == null)
				try {
					aboutImage = Image.createImage("/res360x640/aboutLogo.png");
				} catch (Exception exception) {
				}
			return;
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
			// Result screens stop the in-game tune.
			stopMusic();
			return;

		}
	}

	/**
	 * Game loop: each pass advances the state by at most one step, requests a repaint, and sleeps
	 * out the rest of 25 ms, for at most 40 frames a second. Exceptions from a frame are printed,
	 * and the loop goes on.
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		while (gameThread == thread) {
			// Prints the state number to standard output on every frame.
			System.out.println((new StringBuffer("gamemode")).append(gameState)
					.toString());
			frameStartTime = System.currentTimeMillis();
			try {
				stateTimer++;
				if (++animTick > 20)
					animTick = 0;
				switch (gameState) {
				default:
					break;

				case 0: // '\0'
					// The timer stays at zero until the image loader moves it on.
					if (stateTimer < 50) {
						stateTimer = 0;
						break;
					}
					// The splash ends only after stateTimer reaches 150 (about 2.5 s after it
					// starts counting at 50) and KEY_NUM5 is down.
					if (stateTimer < 150 || pendingKey != KEY_NUM5)
						break;
					// Leaving the splash drops the title picture and the splash player and stream,
					// then opens the main menu.
					pendingKey = 0;
					titleImage = null;
					stopMusic();
					musicStream = null;
					players[0] = null;
					gameState = 2;
					onStateChanged();
					break;

				case 2: // '\002'
				case 3: // '\003'
				case 4: // '\004'
				case 5: // '\005'
				case 6: // '\006'
				case 8: // '\b'
				case 9: // '\t'
				case 10: // '\n'
				case 11: // '\013'
				case 12: // '\f'
					// Menu-like states act only on input.
					if (pendingKey != 0)
						handleKeyAction();
					break;

				case 7: // '\007'
					// A 180 s level resumed after 30 s were used, read 45000 ms later, gives 180 -
					// (30 + 45) = 105.
					timeLeft = timeLimit
							- (timeOffset + (frameStartTime - levelStartTime)
									/ 1000L);
					// Vibration is requested on each frame while the clock reads exactly 10 and
					// vibration is on.
					if (timeLeft == 10L && settingsBytes[1] == 1)
						midlet.display.vibrate(300);
					if (pendingKey != 0)
						handleKeyAction();
					switch (ballState) {
					case 2: // '\002'
						updateBall();
						break;
					}
					// Animations advance on even frames. A live mine steps its frame every fourth
					// frame, cycling 0 to 1 for picture 0 and 0 to 4 for picture 1; an explosion
					// steps on every even frame and ends after frame 9 by setting the state to -1.
					if ((stateTimer & 1) == 0) {
						for (byte index = 0; index < mineCount; index++)
							if (mineState[index] >= 0) {
								if ((stateTimer & 3) == 0) {
									mineFrame[index]++;
									switch (mineState[index]) {
									case 0: // '\0'
										if (mineFrame[index] > 1)
											mineFrame[index] = 0;
										break;

									case 1: // '\001'
										if (mineFrame[index] > 4)
											mineFrame[index] = 0;
										break;
									}
								}
							} else if (mineState[index] < -1) {
								mineFrame[index]++;
								if (mineFrame[index] > 9)
									mineState[index] = -1;
							}

						// Fan slots with a frame of -1 are empty and stay so.
						if (fanFrame != null) {
							for (byte index = 0; index < fanFrame.length; index++)
								if (fanFrame[index] >= 0) {
									fanFrame[index]++;
									if (fanFrame[index] > 2)
										fanFrame[index] = 0;
								}

						}
					}
					// The level ends here only when time runs out; updateBall ends a level that is
					// cleared in time.
					if (timeLeft != 0L)
						break;
					stateTimer = 0;
					// At time up, an emptied level still counts as completed: the last level in
					// the order leads to state 11 and others to 10. Otherwise state 9 offers a
					// retry.
					if (remainingItems == 0) {
						if (levelNumber == levelOrder.length) {
							endLevel();
							gameState = 11;
						} else {
							gameState = 10;
						}
					} else {
						endLevel();
						gameState = 9;
					}
					onStateChanged();
					break;
				}
				repaint();
				frameElapsed = System.currentTimeMillis() - frameStartTime;
				// A frame longer than 25 ms gets no sleep, so slow frames slow the game down.
				if (frameElapsed < 25L)
					Thread.sleep(25L - frameElapsed);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

	}

	/**
	 * Acts on menuSelection: 0 Continue, 1 New Game, 2 Options, 3 High Scores, 4 Help, 5 About.
	 * The key is cleared at the end so that a held key does not act again.
	 */
	private final void confirmMenuSelection() {
		switch (menuSelection) {
		case 1: // '\001'
			// A new game starts at level 1 with score 0; onStateChanged loads the level before the
			// in-game tune starts.
			levelNumber = 1;
			gameState = 7;
			ballState = 1;
			score = 0;
			onStateChanged();
			stopMusic();
			playMusic(1);
			break;

		case 0: // '\0'
			stateTimer = 0;
			gameState = 7;
			// Continue picks up where the game stopped: after a cleared level it goes to the next
			// one, after a time-out it restarts the same level, and otherwise it resumes.
			if (remainingItems == 0) {
				levelNumber++;
				startLevel();
			} else {
				if (timeLeft == 0L) {
					timeOffset = 0L;
					startLevel();
				} else {
					// A ball that still had speed keeps moving; otherwise it waits to be aimed.
					if (launchPower > 0)
						ballState = 2;
					else
						ballState = 1;
					// Resuming keeps the clock: with a 180 s limit and 120 s left, timeOffset
					// becomes 60, and with the base reset below the clock reads 120 again.
					timeOffset = timeLimit - timeLeft;
				}
				levelStartTime = System.currentTimeMillis();
			}
			stopMusic();
			playMusic(1);
			break;

		case 2: // '\002'
			gameState = 3;
			onStateChanged();
			break;

		case 3: // '\003'
			gameState = 4;
			onStateChanged();
			break;

		case 4: // '\004'
			gameState = 5;
			onStateChanged();
			break;

		case 5: // '\005'
			gameState = 6;
			onStateChanged();
			break;
		}
		pendingKey = 0;
	}

	/**
	 * Moves the ball out of anything it overlaps after a step and changes ballAngle so it bounces.
	 * It tests the view bounds first, then nearby wall cells, then boxes. It returns true on a
	 * bounce, and a bounce makes the current point the new launch point.
	 */
	private final boolean handleWallCollisions() {
		boolean hit = false;
		try {
			// The top and bottom bounds flip the vertical direction with 360 - angle, so 45
			// becomes 315, and the ball is placed one pixel inside the bound.
			if (ballY < gridOffsetY + ballRadius + 1) {
				ballAngle = 360 - ballAngle;
				ballY = gridOffsetY + ballRadius + 1;
				launchX = ballX;
				launchY = ballY;
				launchStep = 0;
				hit = true;
			} else if (ballY > gridOffsetY + levelGrid.length * cellHeight
					- ballRadius - 1) {
				ballAngle = 360 - ballAngle;
				ballY = gridOffsetY + levelGrid.length * cellHeight
						- ballRadius - 1;
				launchX = ballX;
				launchY = ballY;
				launchStep = 0;
				hit = true;
			} else if (ballX < gridOffsetX + ballRadius + 1) {
				if (ballAngle > 180)
					ballAngle = 540 - ballAngle;
				else
					ballAngle = 180 - ballAngle;
				ballX = gridOffsetX + ballRadius + 1;
				launchX = ballX;
				launchY = ballY;
				launchStep = 0;
				hit = true;
			} else if (ballX > viewWidth - gridOffsetX
					- ballRadius - 1) {
				// Mirror of the left case: 45 becomes 135, and 315 becomes 225.
				if (ballAngle < 90)
					ballAngle = 180 - ballAngle;
				else
					ballAngle = 540 - ballAngle;
				ballX = viewWidth - gridOffsetX
						- ballRadius - 1;
				launchX = ballX;
				launchY = ballY;
				launchStep = 0;
				hit = true;
			} else {
				// Only a 4 by 4 block of cells around the ball is tested, starting two rows and
				// two columns before the ball's cell. With 30 pixel cells and ballY 200, for
				// instance, the ball is in row 3 and rows 1 to 4 are tested. The column count
				// comes from the first tested row.
				int firstRow = (ballY - (gridOffsetY)) / cellHeight - 2;
				if (firstRow < 0)
					firstRow = 0;
				int lastRow = firstRow + 4;
				int rowCount = levelGrid.length;
				if (lastRow > rowCount)
					lastRow = rowCount;
				int firstColumn = (ballX - (gridOffsetX)) / cellWidth - 2;
				if (firstColumn < 0)
					firstColumn = 0;
				int lastColumn = firstColumn + 4;
				int columnCount = levelGrid[firstRow].length;
				if (lastColumn > columnCount)
					lastColumn = columnCount;
				for (int row = firstRow; row < lastRow; row++) {
					int cellTop = gridOffsetY + row * cellHeight;
					// Rows more than one cell below the ball cannot touch it, so the scan stops.
					if (cellTop - cellHeight > ballY)
						break;
					for (int column = firstColumn; column < lastColumn; column++) {
						int cellLeft = gridOffsetX + column * cellWidth;
						// Skips empty cells and cells whose centre is 22 pixels or more away on
						// both axes.
						if ((levelGrid[row][column] != 1
								&& levelGrid[row][column] != 2 && levelGrid[row][column] != 3)
								|| (Math.abs(ballX
										- (cellLeft + (cellWidth >> 1))) >= 22 && Math
										.abs(ballY
												- (cellTop + (cellHeight >> 1))) >= 22))
							continue;
						// Each side of a wall cell is a 5 pixel band. Touching a band pushes the
						// ball 13 pixels clear of that side and bounces it as the matching outer
						// bound would; the first matching side wins.
						if (ballX + ballRadius >= cellLeft
								&& ballX + ballRadius <= cellLeft + 5
								&& ballY + ballRadius > cellTop
								&& ballY - ballRadius < cellTop + cellHeight) {
							ballX = cellLeft - 13;
							if (ballAngle < 90)
								ballAngle = 180 - ballAngle;
							else
								ballAngle = 540 - ballAngle;
							hit = true;
						} else if (ballX - ballRadius >= cellLeft + cellWidth - 5
								&& ballX - ballRadius <= cellLeft + cellWidth
								&& ballY + ballRadius > cellTop
								&& ballY - ballRadius < cellTop + cellHeight) {
							ballX = cellLeft + cellWidth + 13;
							if (ballAngle > 180)
								ballAngle = 540 - ballAngle;
							else
								ballAngle = 180 - ballAngle;
							hit = true;
						} else if (ballY - ballRadius >= cellTop + cellHeight - 5
								&& ballY - ballRadius <= cellTop + cellHeight
								&& ballX + ballRadius > cellLeft
								&& ballX - ballRadius < cellLeft + cellWidth) {
							ballY = cellTop + cellHeight + 13;
							ballAngle = 360 - ballAngle;
							hit = true;
						} else if (ballY + ballRadius >= cellTop
								&& ballY + ballRadius <= cellTop + 5
								&& ballX + ballRadius > cellLeft
								&& ballX - ballRadius < cellLeft + cellWidth) {
							ballY = cellTop - 13;
							ballAngle = 360 - ballAngle;
							hit = true;
						}
						// A bounce starts a new run here, and setting row to lastRow ends the
						// outer loop as well, so one call bounces off the walls at most once.
						if (!hit)
							continue;
						launchX = ballX;
						launchY = ballY;
						launchStep = 0;
						row = lastRow;
						break;
					}

				}

			}
			// Boxes are tested only when no wall was hit. boxSizes, indexed by the box's
			// state, gives the box's size in px. Boxes use 8 px bands and an 8 px push-out.
			if (boxX != null && !hit) {
				for (byte index = 0; index < boxCount; index++) {
					// Taken boxes, whose state is negative, are not solid.
					if (boxState[index] < 0)
						continue;
					int boxTop = boxY[index]
							- (boxSizes[boxState[index]] >> 1);
					int boxLeft = boxX[index]
							- (boxSizes[boxState[index]] >> 1);
					// Skips boxes whose centre is 10 pixels or more from the ball on both axes.
					if (Math.abs(ballX
							- (boxLeft + (boxSizes[boxState[index]] >> 1))) >= 10
							&& Math
									.abs(ballY
											- (boxTop + (boxSizes[boxState[index]] >> 1))) >= 10)
						continue;
					if (ballX + ballRadius >= boxLeft
							&& ballX + ballRadius <= boxLeft + 8
							&& ballY + ballRadius > boxTop
							&& ballY - ballRadius < boxTop
									+ boxSizes[boxState[index]]) {
						ballX = boxLeft - 8;
						if (ballAngle < 90)
							ballAngle = 180 - ballAngle;
						else
							ballAngle = 540 - ballAngle;
						hit = true;
					} else if (ballX - ballRadius >= (boxLeft + boxSizes[boxState[index]] - 8)
							&& ballX - ballRadius <= boxLeft
									+ boxSizes[boxState[index]]
							&& ballY + ballRadius > boxTop
							&& ballY - ballRadius < boxTop
									+ boxSizes[boxState[index]]) {
						ballX = boxLeft + boxSizes[boxState[index]] + 8;
						if (ballAngle > 180)
							ballAngle = 540 - ballAngle;
						else
							ballAngle = 180 - ballAngle;
						hit = true;
					} else if (ballY - ballRadius >= (boxTop + boxSizes[boxState[index]] - 8)
							&& ballY - ballRadius <= boxTop
									+ boxSizes[boxState[index]]
							&& ballX + ballRadius >= boxLeft
							&& ballX - ballRadius <= boxLeft
									+ boxSizes[boxState[index]]) {
						ballY = boxTop + boxSizes[boxState[index]] + 8;
						ballAngle = 360 - ballAngle;
						hit = true;
					} else if (ballY + ballRadius >= boxTop
							&& ballY + ballRadius <= boxTop + 8
							&& ballX + ballRadius >= boxLeft
							&& ballX - ballRadius <= boxLeft
									+ boxSizes[boxState[index]]) {
						ballY = boxTop - 8;
						ballAngle = 360 - ballAngle;
						hit = true;
					}
					if (!hit)
						continue;
					launchX = ballX;
					launchY = ballY;
					launchStep = 0;
					// A box is taken by bouncing off it: +50, and its text starts floating. At
					// most one box is taken per call.
					boxState[index] = -10;
					remainingItems--;
					score += 50;
					break;
				}

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return hit;
	}

	/**
	 * Advances the moving ball by one frame: it handles the hole pause, slows the ball, moves it
	 * step by step with collision tests, and then checks pickups, holes, mines and fans at the new
	 * spot.
	 */
	private final void updateBall() {
		// A negative savedX means the ball fell into a hole; after a short
		// pause it is put back where it was before.
		if (savedX < 0) {
			// After 10 frames the ball returns to its saved spot; its speed is already 0, so the
			// next call ends the shot through resetBall.
			if (stateTimer > 10) {
				savedX = ballX = Math.abs(savedX);
				ballY = savedY;
			}
			return;
		}
		// Saving only on even frames makes the return spot the ball's position at the start of
		// this frame or the frame before.
		if ((stateTimer & 1) == 0) {
			savedX = ballX;
			savedY = ballY;
		}
		// The ball slows in stages: above 5 it loses 1 every 5 frames, from 3 to 5 every 10, and
		// at 1 or 2 every 15. A shot at 8 reaches 5 at frame 15 and 2 at frame 40, and stops at
		// frame 60.
		if (launchPower > 0) {
			launchTick++;
			if (launchPower > 5) {
				if (launchTick % 5 == 0)
					launchPower--;
			} else if (launchPower > 2) {
				if (launchTick % 10 == 0)
					launchPower--;
			} else if (launchTick % 15 == 0)
				launchPower--;
			int step = 0;
			int startStep = launchStep;
			// The ball moves one pixel at a time, up to launchPower pixels a frame, with a
			// collision test after each step so it cannot skip through a thin wall; the first
			// bounce ends this frame's movement.
			while (step < launchPower) {
				step++;
				launchStep = startStep + step;
				ballX = launchX + ((launchStep * lookupSin(90 - ballAngle)) >> 14);
				ballY = launchY + ((launchStep * lookupSin(ballAngle)) >> 14);
				if (launchPower <= 0) {
					launchPower = 0;
					launchTick = 0;
					resetBall();
					break;
				}
				if (handleWallCollisions())
					break;
			}
		} else {
			// With no speed left, the ball waits at its spot for the next aim; if nothing is left
			// to collect, the level is complete.
			resetBall();
			if (remainingItems == 0) {
				stateTimer = 0;
				if (levelNumber == levelOrder.length)
					gameState = 11;
				else
					gameState = 10;
				onStateChanged();
			}
		}
		// One index walks coins, diamonds, single diamonds, holes and mines together while it is
		// below coinCount. The walk ends at the first pickup, hole or mine it hits, so at most one
		// of these happens per frame, and the score text of taken items rises only at indices the
		// walk reaches.
		byte index = 0;
		do {
			if (index >= coinCount)
				break;
			if (coinState[index] >= 0) {
				// Reach measured from centre to centre on each axis: coins 18 pixels, diamonds and
				// single diamonds 25, holes 13, mines 20, fans 16.
				if (Math.abs(coinX[index] - ballX) < 18
						&& Math.abs(coinY[index] - ballY) < 18) {
					// Score values: coin 10, diamond 100, single diamond 80. State -10 starts the
					// rising text.
					coinState[index] = -10;
					remainingItems--;
					score += 10;
					break;
				}
			} else if (coinState[index] < -1) {
				coinState[index]++;
				coinY[index]--;
			}
			if (index < diamondCount)
				if (diamondState[index] >= 0) {
					if (Math.abs(diamondX[index] - ballX) < 25
							&& Math.abs(diamondY[index] - ballY) < 25) {
						diamondState[index] = -10;
						remainingItems--;
						score += 100;
						break;
					}
				} else if (diamondState[index] < -1) {
					diamondState[index]++;
					diamondY[index]--;
				}
			if (index < singleDiamondCount)
				if (singleDiamondState[index] >= 0) {
					if (Math.abs(singleDiamondX[index] - ballX) < 25
							&& Math.abs(singleDiamondY[index] - ballY) < 25) {
						singleDiamondState[index] = -10;
						remainingItems--;
						score += 80;
						break;
					}
				} else if (singleDiamondState[index] < -1) {
					singleDiamondState[index]++;
					singleDiamondY[index]--;
				}
			if (holeX != null && index < holeX.length
					&& holeX[index] >= 0
					&& Math.abs(holeX[index] - ballX) < 13
					&& Math.abs(holeY[index] - ballY) < 13) {
				// A hole costs 100 points without going below 0, places the ball in the hole,
				// marks the saved spot by negating it, and starts the 10-frame pause.
				score -= 100;
				if (score < 0)
					score = 0;
				ballX = holeX[index];
				ballY = holeY[index];
				savedX = -savedX;
				launchPower = 0;
				stateTimer = 0;
				break;
			}
			if (index < mineCount && mineState[index] >= 0
					&& Math.abs(mineX[index] - ballX) < 20
					&& Math.abs(mineY[index] - ballY) < 20) {
				// A mine costs 100 points without going below 0 and starts its explosion at frame
				// 0; the ball keeps moving.
				mineState[index] = -10;
				mineFrame[index] = 0;
				score -= 100;
				if (score < 0)
					score = 0;
				break;
			}
			index++;
		} while (true);
		// A fan restarts the run from here with 3 more speed, up to 15, and turns the ball by
		// nextInt() % 45, that is by -44 to 44 degrees. The check repeats on every frame the ball
		// stays within reach.
		if (fanFrame != null)
			for (byte fan = 0; fan < fanFrame.length; fan++)
				if (fanFrame[fan] >= 0
						&& Math.abs(fanX[fan] - ballX) < 16
						&& Math.abs(fanY[fan] - ballY) < 16) {
					launchX = ballX;
					launchY = ballY;
					launchStep = 0;
					launchPower += 3;
					if (launchPower > 15)
						launchPower = 15;
					ballAngle += random.nextInt() % 45;
					// Wraps the angle back into 0 to 360.
					if (ballAngle < 0)
						ballAngle = 360 + ballAngle;
					else if (ballAngle > 360)
						ballAngle -= 360;
					stateTimer = 0;
				}

		// The rising score text of taken boxes moves up one pixel per frame.
		if (boxX != null) {
			for (byte box = 0; box < boxCount; box++)
				if (boxState[box] < -1) {
					boxState[box]++;
					boxY[box]--;
				}

		}
	}

	/**
	 * Ends the shot at the ball's current spot: a new launch point with no speed, a fresh aim
	 * line, and any rising score text cut short to -1. The ball then waits to be aimed.
	 */
	private static final void resetBall() {
		launchX = ballX;
		launchY = ballY;
		launchStep = 0;
		launchPower = 0;
		aimTipX = launchX + ((20 * lookupSin(90 - ballAngle)) >> 14);
		aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
		aimTailX = launchX + ((25 * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
		aimTailY = launchY + ((25 * lookupSin((ballAngle + 180) % 360)) >> 14);
		for (int i = 0; i < boxCount; i++)
			if (boxState[i] < 0)
				boxState[i] = -1;

		for (int j = 0; j < coinCount; j++) {
			if (coinState[j] < 0)
				coinState[j] = -1;
			if (j < diamondCount && diamondState[j] < 0)
				diamondState[j] = -1;
			if (j < singleDiamondCount && singleDiamondState[j] < 0)
				singleDiamondState[j] = -1;
		}

		ballState = 1;
		shotPending = false;
	}

	/**
	 * Applies pendingKey to the current state. Select (6) and back (7) act once and are cleared;
	 * direction keys act on every frame they stay pending, which lets a held key turn the aim
	 * faster and faster.
	 */
	private final void handleKeyAction() { //按下确认键或者按下确定键
		if (pendingKey == 6) {
			switch (gameState) {
			// Select on Level Completed advances the level and then falls through to the time-up
			// case, which replays the current level number.
			case 10: // '\n'
				levelNumber++;
			case 9: // '\t'
				startLevel();
				stopMusic();
				playMusic(1);
				break;
			case 12: // '\f'
				// Select on the exit question counts only after the slide-in, when stateTimer * 20
				// exceeds viewWidth, which is 19 frames at 360. Settings are saved before the
				// MIDlet exits.
				if (stateTimer * 20 > viewWidth) {
					saveSettings();
					midlet.exit();
				}
				break;

			case 2: // '\002'
				if (menuSelection >= 0) {
					// Without Continue the positions are one lower than the selection numbers, so
					// one is added for confirmMenuSelection and then taken off again to keep the
					// highlight.
					if (menuCount == 5) {
						menuSelection = menuSelection + 1;
						confirmMenuSelection();
						menuSelection = menuSelection - 1;
						break;
					}
					confirmMenuSelection();
				}
				break;
			case 3: // '\003'
				stopMusic();
				// Select on the options screen toggles sound and stops any music.
				settingsBytes[0] = (byte) ((settingsBytes[0] + 1) % 2);
				break;
			case 4: // '\004'
				// Select on the high-score screen resets all five records to 0 and "None" and
				// returns to the main menu.
				try {
					recordStore = RecordStore.openRecordStore("SCORE", true);
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream(
							60);
					DataOutputStream dataStream = new DataOutputStream(
							byteStream);
					dataStream.writeInt(0);
					dataStream.writeUTF("None");
					dataStream.flush();
					dataStream.close();
					byte data[] = byteStream.toByteArray();
					byteStream.close();
					for (int i = 1; i < 6; i++) {
						highScores[i - 1] = 0;
						highScoreNames[i - 1] = "None";
						recordStore.setRecord(i, data, 0, data.length);
					}

					recordStore.closeRecordStore();
				} catch (Exception exception) {
				}
				gameState = 2;
				break;
			case 8: // '\b'
				// Pause-menu choices count only after the slide-in, as on the exit question.
				if (stateTimer * 20 > viewWidth)
					switch (menuSelection) {
					case 0: // '\0'
						pendingKey = 0;
						stateTimer = 0;
						// Resume keeps the clock, as confirmMenuSelection does, and skips
						// onStateChanged so the level is not restarted.
						timeOffset = timeLimit - timeLeft;
						levelStartTime = System.currentTimeMillis();
						stopMusic();
						playMusic(1);
						gameState = 7;
						break;

					case 1: // '\001'
						// Main Menu keeps the game so that Continue can resume it.
						hasContinue = true;
						gameState = 2;
						onStateChanged();
						stopMusic();
						break;

					case 2: // '\002'
						stopMusic();
						// Toggles sound; playMusic then plays only if sound is now on.
						settingsBytes[0] = (byte) ((settingsBytes[0] + 1) % 2);
						playMusic(1);
						break;
					}
				break;
			}
			pendingKey = 0;
		} else if (pendingKey == 7) { //按下右软键
			switch (gameState) {
			// Back during play opens the pause menu with its slide-in.
			case 7: // '\007'
				switch (ballState) {
				case 1: // '\001'
				case 2: // '\002'
					gameState = 8;
					stateTimer = 0;
					onStateChanged();
					break;
				}
				break;
			case 9: // '\t'
			case 10: // '\n'
				// Back on the time-up or level-completed screen goes to the menu with Continue
				// offered.
				hasContinue = true;
				gameState = 2;
				onStateChanged();
				break;
			case 11: // '\013'
				// Only a score above the lowest entry asks for a name (up to 10 characters).
				if (score > highScores[4]) {
					nameTextBox = new TextBox("Enter Your Name", "", 10, TextField.ANY);
					nameTextBox.setTicker(new Ticker("You Got High Score!"));
					okCommand = new Command("OK", Command.OK, 1);
					cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
					nameTextBox.addCommand(okCommand);
					nameTextBox.addCommand(cancelCommand);
					nameTextBox.setCommandListener(this);
					midlet.display.setCurrent(nameTextBox);
				} else {
					hasContinue = false;
					gameState = 2;
					onStateChanged();
					midlet.display.setCurrent(midlet.screen);
				}
				break;
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
				gameState = 2;
				break;
			case 12: // '\f'
				if (stateTimer * 20 > viewWidth)
					gameState = 2;
				break;

			case 3: // '\003'
				// Leaving options saves the flags.
				saveSettings();
				stopMusic();
				gameState = 2;
				break;

			case 2: // '\002'
				// Back on the main menu asks before exiting.
				gameState = 12;
				stateTimer = 0;
				break;

			}
			pendingKey = 0;
		} else if (pendingKey == KEY_NUM2) { //按下数字2
			switch (gameState) {
			case 2: // '\002'
			case 8: // '\b'
				// Up wraps backward: with 5 entries, 0 becomes 4.
				menuSelection = (menuSelection + (menuCount - 1)) % menuCount;
				break;
			}
		} else if (pendingKey == KEY_NUM8) { //按下数字8
			switch (gameState) {
			case 2: // '\002'
			case 8: // '\b'
				menuSelection = (menuSelection + 1) % menuCount; //列表循环
				break;
			}
		} else if (pendingKey == KEY_NUM4) { //按下数字4
			switch (gameState) {
			default:
				break;
			case 5: // '\005'
				// Adding 2 modulo 3 steps one page back, so 0 becomes 2.
				helpPage = (helpPage + 2) % 3;
				break;
			case 7: // '\007'
				switch (ballState) {
				case 1: // '\001'
					// While aiming, each frame the key stays pending adds 1 to launchPower, up to
					// 20, and turns the aim by that many degrees, so a held key turns by 1, 2, 3
					// degrees and so on. The aim line is then rebuilt.
					if (launchPower < 20)
						launchPower++;
					ballAngle = (ballAngle - launchPower) % 360;
					if (ballAngle < 0)
						ballAngle = 360 + ballAngle;
					aimTipX = launchX + ((20 * lookupSin(90 - ballAngle)) >> 14);
					aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
					aimTailX = launchX + ((25 * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
					aimTailY = launchY + ((25 * lookupSin((ballAngle + 180) % 360)) >> 14);
					break;
				default:
					break;
				}
				break;
			}
		} else if (pendingKey == KEY_NUM6) { //按下数字6
			switch (gameState) {
			default:
				break;
			case 5: // '\005'
				helpPage = (helpPage + 1) % 3;
				break;
			case 7: // '\007'
				switch (ballState) {
				case 1: // '\001'
					if (launchPower < 20)
						launchPower++;
					// Turns clockwise, so no negative wrap is needed.
					ballAngle = (ballAngle + launchPower) % 360;
					aimTipX = launchX + ((20 * lookupSin(90 - ballAngle)) >> 14);
					aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
					aimTailX = launchX + ((25 * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
					aimTailY = launchY + ((25 * lookupSin((ballAngle + 180) % 360)) >> 14);
					break;
				default:
					break;
				}
				break;
			}
		} else if (pendingKey == KEY_NUM5) { //按下数字5
			switch (gameState) {
			case 2: // '\002'
			case 8: // '\b'
				pendingKey = 6;
				handleKeyAction();
				break;

			case 7: // '\007'
				switch (ballState) {
				case 1: // '\001'
					// Held fire charges by 2 per frame, wrapping from 48 back to 0, and the tail
					// grows to 15 + 2 * charge pixels; a charge of 20 draws it 55 pixels long.
					launchPower = (launchPower + 2) % 50;
					aimTailX = launchX
							+ (((15 + (launchPower << 1)) * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
					aimTailY = launchY
							+ (((15 + (launchPower << 1)) * lookupSin((ballAngle + 180) % 360)) >> 14);
					shotPending = true;
					break;
				}
				break;
			}
		}
		// The key stays pending only while aiming in play, so run repeats it on every frame until
		// keyReleased clears it; in other states it acts once.
		if (gameState != 7 || ballState != 1)
			pendingKey = 0;
	}

	/**
	 * Draws the three bands behind the pause and result text. While stateTimer * 40 is below
	 * viewWidth (the first nine frames at 360) they slide in from the right by 40 pixels a frame;
	 * after that they stay in place.
	 */
	private static final void drawBandStrip(Graphics graphics) {
		if (stateTimer * 40 < viewWidth) {
			// Tiles are 32 pixels wide, and viewWidth / 32 + 1 = 12 tiles cover 384 pixels, enough
			// for the 360 pixel view.
			for (byte index = 0; index < viewWidth / 32 + 1; index++) {
				// Each band is drawn through its own clip, so the same picture fills strips of 55,
				// 37 and 55 pixels.
				graphics.setClip(0, (viewHeight >> 1) - 28 - 55, viewWidth, 55);
				graphics.drawImage(bandImage, viewWidth - stateTimer * 40
						+ (index << 5), (viewHeight >> 1) - 31 - 31, 20);
				graphics.setClip(0, (viewHeight >> 1) - 28, viewWidth, 37);
				graphics.drawImage(bandImage, viewWidth - stateTimer * 40
						+ (index << 5), (viewHeight >> 1) - 36, 20);
				graphics.setClip(0, (viewHeight >> 1) - 28 + 37, viewWidth, 55);
				graphics.drawImage(bandImage, viewWidth - stateTimer * 40
						+ (index << 5), (viewHeight >> 1) - 31 + 32, 20);
			}

		} else {
			for (byte index = 0; index < viewWidth / 32 + 1; index++) {
				graphics.setClip(0, (viewHeight >> 1) - 28 - 55, viewWidth, 55);
				graphics.drawImage(bandImage, 0 + (index << 5),
						(viewHeight >> 1) - 31 - 31, 20);
				graphics.setClip(0, (viewHeight >> 1) - 28, viewWidth, 37);
				graphics.drawImage(bandImage, 0 + (index << 5),
						(viewHeight >> 1) - 36, 20);
				graphics.setClip(0, (viewHeight >> 1) - 28 + 37, viewWidth, 55);
				graphics.drawImage(bandImage, 0 + (index << 5),
						(viewHeight >> 1) - 31 + 32, 20);
			}

		}
		// The full-view clip is restored so later drawing is not cut to the last band.
		graphics.setClip(0, 0, viewWidth, viewHeight);
	}

	/**
	 * The bottom bar is the top one turned over.
	 */
	private static final void drawOptionBackground(Graphics graphics) {
		graphics.setColor(2300946);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		graphics.setClip(0, 0, viewWidth, viewHeight);
		// Three stripes at x 0, 120 and 240 cover the width.
		graphics.drawImage(optionStripeImage, 0, 25, 20);
		graphics.drawImage(optionStripeImage, 120, 25, 20);
		graphics.drawImage(optionStripeImage, 240, 25, 20);
		optionTopSprite.setTransform(Sprite.TRANS_NONE);
		optionTopSprite.setPosition((viewWidth - 220 >> 1) - 70, 15);
		optionTopSprite.paint(graphics);
		optionTopSprite.setTransform(Sprite.TRANS_ROT180);
		optionTopSprite.setPosition((viewWidth - 220 >> 1) - 70, viewHeight - 37);
		optionTopSprite.paint(graphics);
	}

	/**
	 * Draws the current state into the view. Except in state 1 it fills the screen black,
	 * translates to the view offset and works in view coordinates; the play overlays are drawn on
	 * top of the play field.
	 */
	public final void paint(Graphics graphics) {
		// State 1 draws without clearing or translating, so it adds the offsets itself and paints
		// only the centre band.
		if (gameState == 1) {
			graphics.setColor(0);
			graphics.fillRect(offsetX, offsetY + (viewHeight >> 1) - 30,
					viewWidth, 60);
			// The dots follow animTick: none for 0 to 4, one for 5 to 9, two for 10 to 14, three
			// for 15 to 20.
			if (animTick < 5) {
				drawText("LOADING", graphics, offsetX + (viewWidth - 82 >> 1),
						offsetY + (viewHeight >> 1) - 24, 0, viewWidth, 0);
				return;
			}
			if (animTick < 10) {
				drawText("LOADING .", graphics, offsetX
						+ (viewWidth - 82 >> 1), offsetY + (viewHeight >> 1)
						- 24, 0, viewWidth, 0);
				return;
			}
			if (animTick < 15) {
				drawText("LOADING . .", graphics, offsetX
						+ (viewWidth - 82 >> 1), offsetY + (viewHeight >> 1)
						- 24, 0, viewWidth, 0);
				return;
			}
			if (animTick < 21)
				drawText("LOADING . . .", graphics, offsetX
						+ (viewWidth - 82 >> 1), offsetY + (viewHeight >> 1)
						- 24, 0, viewWidth, 0);
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// From here drawing uses view coordinates; the clip and white fill keep the area outside
		// the view black.
		graphics.translate(offsetX, offsetY);
		graphics.setClip(0, 0, viewWidth, viewHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, viewWidth, viewHeight);
		switch (gameState) {
		default:
			break;

		case 0: // '\0'
			// The logo shows while stateTimer is below 100; the timer starts counting at 50, so
			// this lasts about 50 frames.
			if (stateTimer < 100) {
				graphics.drawImage(splashImage, viewWidth >> 1,
						viewHeight >> 1, 3);
				return;
			}
			if (menuBackground != null) {
				graphics.drawImage(menuBackground, 0, 0, 20);
				graphics.drawImage(titleImage,
						(viewWidth - 257 >> 1) + 5,
						(viewHeight >> 1) - 113, 20);
			}
			// Loading dots show until 150, when run starts accepting the key to leave; after that
			// the prompt blinks, shown while animTick is below 10.
			if (stateTimer < 150) {
				if (animTick < 5) {
					drawText("LOADING", graphics, viewWidth - 82 >> 1,
							viewHeight - 24, 0, viewWidth, 0);
					return;
				}
				if (animTick < 10) {
					drawText("LOADING .", graphics,
							viewWidth - 82 >> 1, viewHeight
									- 24, 0, viewWidth, 0);
					return;
				}
				if (animTick < 15) {
					drawText("LOADING . .", graphics,
							viewWidth - 82 >> 1, viewHeight
									- 24, 0, viewWidth, 0);
					return;
				}
				if (animTick < 21)
					drawText("LOADING . . .", graphics,
							viewWidth - 82 >> 1, viewHeight
									- 24, 0, viewWidth, 0);
				return;
			}
			if (animTick < 10) {
				drawText("TOUCH TO CONTINUE", graphics, 0, viewHeight
						- 24, 0, viewWidth, 1);
				return;
			}
			break;

		case 2: // '\002'
		case 12: // '\f'
			graphics.drawImage(menuBackground, 0, 0, 20);
			graphics.drawImage(logoImage,
					viewWidth - 251 >> 1, 17, 20);
			if (hasContinue)
				continueButton.paint(graphics);
			newGameButton.paint(graphics);
			optionsButton.paint(graphics);
			highScoreButton.paint(graphics);
			helpButton.paint(graphics);
			aboutButton.paint(graphics);
			exitButton.paint(graphics);
			if (gameState == 12) {
				// The exit question slides in from the left while the band slides in from the
				// right: the text's x is -viewWidth + stateTimer * 40, which reaches 0 on the
				// ninth frame at 360.
				if (stateTimer * 40 < viewWidth) {
					for (byte index = 0; index < viewWidth / 32 + 1; index++)
						graphics.drawImage(bandImage, viewWidth
								- stateTimer * 40 + (index << 5),
								(viewHeight >> 1) - 31, 20);

					drawText("DO YOU WANT TO EXIT?", graphics, -viewWidth
							+ (stateTimer * 40),
							(viewHeight >> 1) - 7, 0, viewWidth, 1);
				} else {
					for (byte index = 0; index < viewWidth / 32 + 1; index++)
						graphics.drawImage(bandImage, 0 + (index << 5),
								(viewHeight >> 1) - 31, 20);

					drawText("DO YOU WANT TO EXIT?", graphics, 0,
							(viewHeight >> 1) - 7, 0, viewWidth, 1);
				}
				graphics.setColor(11231789);
				graphics.fillRect(0, viewHeight - 50, viewWidth, 50);
				drawText("YES", graphics, 5, viewHeight - 26, 0, viewWidth,
						0);
				drawText("NO", graphics, viewWidth - 5, viewHeight - 26, 0,
						viewWidth - 10, 2);
				return;
			}
			break;

		case 3: // '\003'
			drawOptionBackground(graphics);
			graphics.drawImage(logoImage,
					viewWidth - 251 >> 1, 50, 20);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			if (settingsBytes[0] == 0)
				soundOnButton.paint(graphics);
			else
				soundOffButton.paint(graphics);
			if (settingsBytes[1] == 0)
				vibrateOnButton.paint(graphics);
			else
				vibrateOffButton.paint(graphics);
			drawText("BACK", graphics, viewWidth - 5, viewHeight - 60, 0,
					viewWidth - 10, 2);
			return;

		case 4: // '\004'
			drawOptionBackground(graphics);
			graphics.drawImage(logoImage,
					viewWidth - 251 >> 1, 50, 20);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			// Names at x 40 and scores right-aligned at viewWidth - 40, in rows 70 pixels apart
			// from y 160.
			for (int i = 0; i < 5; i++) {
				drawText(highScoreNames[i], graphics, 40, 160 + i * 70, 0,
						100, 0);
				drawText((new StringBuffer("")).append(highScores[i])
						.toString(), graphics, viewWidth - 40, 160 + i
						* 70, 0, 100, 2);
			}

			drawText("RESET", graphics, 5, viewHeight - 60, 0, viewWidth, 0);
			drawText("BACK", graphics, viewWidth - 5, viewHeight - 60, 0,
					viewWidth - 10, 2);
			return;

		case 5: // '\005'
			drawOptionBackground(graphics);
			graphics.drawImage(logoImage,
					viewWidth - 251 >> 1, 50, 20);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			// The last page, index 2, shows the score table beside the help picture; the other
			// pages show wrapped text.
			if (helpTexts.length == helpPage) {
				graphics.drawImage(helpImage, 50, 240, 20);
				drawText("-", graphics, viewWidth >> 1, 235, 0, viewWidth,
						0);
				drawText(awardTexts[0], graphics, viewWidth - 50, 242, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 262, 0, viewWidth,
						0);
				drawText(awardTexts[1], graphics, viewWidth - 50, 269, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 286, 0, viewWidth,
						0);
				drawText(awardTexts[2], graphics, viewWidth - 50, 289, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 321, 0, viewWidth,
						0);
				drawText(awardTexts[3], graphics, viewWidth - 50, 323, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 361, 0, viewWidth,
						0);
				drawText(awardTexts[4], graphics, viewWidth - 50, 363, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 401, 0, viewWidth,
						0);
				drawText(awardTexts[5], graphics, viewWidth - 50, 403, 0,
						viewWidth, 2);
				drawText("-", graphics, viewWidth >> 1, 445, 0, viewWidth,
						0);
				drawText(awardTexts[6], graphics, viewWidth - 50, 447, 0,
						viewWidth, 2);
			} else {
				drawText(helpTexts[helpPage], graphics, 18, 250, 0,
						viewWidth - 46, 1);
			}
			// Page counter such as "1/3"; the extra page is the score table.
			drawText((new StringBuffer(""))
					.append(helpPage + 1).append("/")
					.append(helpTexts.length + 1).toString(), graphics, 5,
					viewHeight - 58, 0, viewWidth, 1);
			graphics.drawImage(prevArrowImage, 153, viewHeight - 55, 20);
			graphics.drawImage(nextArrowImage, 209, viewHeight - 55, 20);
			drawText("BACK", graphics, viewWidth - 5, viewHeight - 60, 0,
					viewWidth - 10, 2);
			return;

		case 6: // '\006'
			drawOptionBackground(graphics);
			graphics.drawImage(logoImage,
					viewWidth - 251 >> 1, 50, 20);
			graphics.setClip(viewWidth - 109 >> 1, 120, viewWidth,
					19);
			graphics.setClip(0, 0, viewWidth, viewHeight);
			drawText("VERSION 1.0", graphics, 23, 115, 0,
					viewWidth - 48, 1);
			drawText("DEVELOPED BY", graphics, 23, 160, 0,
					viewWidth - 48, 1);
			graphics.drawImage(aboutImage,
					viewWidth >> 1, viewHeight - 400, 17);
			drawText("BACK", graphics, viewWidth - 5, viewHeight - 60, 0,
					viewWidth - 10, 2);
			return;

		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
			graphics.setClip(0, 0, viewWidth, viewHeight);
			graphics.setColor(13342308);
			graphics.fillRect(0, 0, viewWidth, viewHeight);
			// The world frames are drawn once the fifth has loaded.
			if (frameImages[4] != null) {
				graphics.drawImage(frameImages[0], 0, 0, 20);
				graphics.drawImage(frameImages[1], 0, viewHeight - 195, 20);
				graphics.drawImage(frameImages[2], 0, 0, 20);
				graphics.drawImage(frameImages[3], viewWidth - 30, 0, 20);
				graphics.drawImage(frameImages[4], 0, viewHeight - 183, 20);
			}
			drawText((new StringBuffer("")).append(score).toString(),
					graphics, 91, viewHeight - 150, 0, 124, 1);
			drawText((new StringBuffer("")).append(levelNumber)
					.toString(), graphics, 91, viewHeight - 102, 0, 124, 1);
			// The clock shows minutes and seconds with a fixed leading 0 and padded seconds, so
			// 125 shows 02:05 and 75 shows 01:15. The limits of 180 and 240 keep the minutes to
			// one digit.
			if (timeLeft % 60L < 10L)
				drawText((new StringBuffer("0")).append(timeLeft / 60L)
						.append(":").append(0).append(timeLeft % 60L)
						.toString(), graphics, 91, viewHeight - 52, 0, 124, 1);
			else
				drawText((new StringBuffer("0")).append(timeLeft / 60L)
						.append(":").append(timeLeft % 60L).toString(),
						graphics, 91, viewHeight - 52, 0, 124, 1);
			touchMenu.paint(graphics);
			if (worldImages[worldIndex] != null)
				graphics.drawImage(worldImages[worldIndex], gridOffsetX,
						gridOffsetY, 20);
			// Unused hole slots have x -1 and are skipped.
			if (holeImage != null)
				for (byte index = 0; index < holeX.length; index++)
					if (holeX[index] >= 0)
						graphics.drawImage(holeImage, holeX[index],
								holeY[index], 3);

			if (fanImage != null)
				for (byte index = 0; index < fanX.length; index++)
					if (fanFrame[index] >= 0) {
						// The fan picture is a strip of 30 pixel frames; clipping to one 30 by 30
						// box and shifting the strip left by frame * 30 shows that frame.
						graphics.setClip(fanX[index] - 15, fanY[index] - 15,
								30, 30);
						graphics.drawImage(fanImage, (fanX[index] - 15)
								- fanFrame[index] * 30, fanY[index] - 15, 20);
					}

			for (byte index = 0; index < mineCount; index++)
				if (mineState[index] >= 0) {
					graphics.setClip(mineX[index] - 15, mineY[index] - 15, 30,
							30);
					// Mines use the same strip method with 30 pixel frames; the blast uses 64
					// pixel frames, shifted by frame << 6.
					graphics.drawImage(mineImages[mineState[index]], mineX[index]
							- 15 - mineFrame[index] * 30, mineY[index] - 15, 20);
				} else if (mineState[index] < -1) {
					graphics.setClip(mineX[index] - 32, mineY[index] - 32, 64,
							64);
					graphics.drawImage(blastImage, mineX[index]
							- 32 - (mineFrame[index] << 6), mineY[index] - 32,
							20);
				}

			graphics.setClip(0, 0, viewWidth, viewHeight);
			// The ball and its shadow, one pixel down and right, are drawn before the walls and
			// items, which cover the ball where they overlap.
			graphics.drawImage(ballShadowImage, ballX + 1, ballY + 1, 3);
			graphics.drawImage(ballImage, ballX, ballY, 3);
			if (levelGrid != null) {
				int rows = levelGrid.length;
				for (int row = 0; row < rows; row++) {
					int columns = levelGrid[row].length;
					for (int column = 0; column < columns; column++)
						if (levelGrid[row][column] > 0)
							graphics.drawImage(wallImages[levelGrid[row][column]], gridOffsetX
									+ (cellWidth >> 1) + column * cellWidth,
									gridOffsetY + (cellHeight >> 1) + row
											* cellHeight, 3);

				}

			}
			// Items still in place show their picture; taken items show their score text rising.
			for (byte index = 0; index < coinCount; index++)
				if (coinState[index] >= 0)
					graphics.drawImage(coinImages[coinState[index]], coinX[index],
							coinY[index], 3);
				else if (coinState[index] < -1)
					drawText("+10", graphics, coinX[index] - 5, coinY[index],
							0, viewWidth, 0);

			for (byte index = 0; index < singleDiamondCount; index++)
				if (singleDiamondState[index] >= 0)
					graphics.drawImage(singleDiamondImages[singleDiamondState[index]],
							singleDiamondX[index], singleDiamondY[index], 3);
				else if (singleDiamondState[index] < -1)
					drawText("+80", graphics, singleDiamondX[index] - 5,
							singleDiamondY[index], 0, viewWidth, 0);

			for (byte index = 0; index < boxCount; index++)
				if (boxState[index] >= 0)
					graphics.drawImage(boxImages[boxState[index]], boxX[index],
							boxY[index], 3);
				else if (boxState[index] < -1)
					drawText("+50", graphics, boxX[index] - 5, boxY[index],
							0, viewWidth, 0);

			for (byte index = 0; index < diamondCount; index++)
				if (diamondState[index] >= 0)
					graphics.drawImage(diamondImages[diamondState[index]], diamondX[index],
							diamondY[index], 3);
				else if (diamondState[index] < -1)
					drawText("+100", graphics, diamondX[index] - 10,
							diamondY[index], 0, viewWidth, 0);

			switch (gameState) {
			default:
				return;

			case 8: // '\b'
				drawBandStrip(graphics);
				if (stateTimer * 40 < viewWidth) {
					graphics.setClip(0, 0, viewWidth, viewHeight);
					// The pause menu is drawn 156 pixels lower. Its highlight sits at 116 + 38 per
					// entry within that shift, and the pointer handlers' touch areas start at y
					// 262.
					graphics.translate(0, 156);
					drawText("RESUME", graphics, -viewWidth + (stateTimer * 40), 117,
							0, viewWidth, 1);
					drawText("MAIN MENU", graphics, -viewWidth
							+ (stateTimer * 40), 155, 0, viewWidth, 1);
					if (settingsBytes[0] == 0)
						drawText("SOUND  ON", graphics, -viewWidth
								+ (stateTimer * 40), 193, 0, viewWidth, 1);
					else
						drawText("SOUND  OFF", graphics, -viewWidth
								+ (stateTimer * 40), 193, 0, viewWidth, 1);
					graphics.translate(0, -156);
					return;
				}
				graphics.setClip(0, 0, viewWidth, viewHeight);
				graphics.translate(0, 156);
				graphics.setColor(5732085);
				graphics.fillRect(112, (116 + (menuSelection * 38)) - 2, 136, 22);
				graphics.setColor(932607);
				graphics.drawRect(112, (116 + (menuSelection * 38)) - 2, 136, 22);
				drawText("RESUME", graphics, 0, 117, 0, viewWidth, 1);
				drawText("MAIN MENU", graphics, 0, 155, 0, viewWidth, 1);
				if (settingsBytes[0] == 0)
					drawText("SOUND  ON", graphics, 0, 193, 0,
							viewWidth, 1);
				else
					drawText("SOUND  OFF", graphics, 0, 193, 0,
							viewWidth, 1);
				graphics.translate(0, -156);
				return;

			case 9: // '\t'
				drawBandStrip(graphics);
				if (stateTimer * 40 < viewWidth) {
					drawText("TIMES UP", graphics, -viewWidth + (stateTimer * 40),
							(viewHeight >> 1) - 22, 0, viewWidth, 1);
					drawText("TRY AGAIN?", graphics, -viewWidth + (stateTimer * 40),
							(viewHeight >> 1) + 3, 0, viewWidth, 1);
				} else {
					drawText("TIMES UP", graphics, 0, (viewHeight >> 1) - 22,
							0, viewWidth, 1);
					drawText("TRY AGAIN?", graphics, 0, (viewHeight >> 1) + 3,
							0, viewWidth, 1);
				}
				graphics.setColor(11231789);
				graphics.fillRect(0, viewHeight - 50, viewWidth, 50);
				drawText("YES", graphics, 5, viewHeight - 26, 0, viewWidth,
						0);
				drawText("NO", graphics, viewWidth - 5, viewHeight - 26, 0,
						viewWidth, 2);
				return;
			case 10: // '\n'
				drawBandStrip(graphics);
				if (stateTimer * 40 < viewWidth)
					drawText("...LEVEL COMPLETED...", graphics, -viewWidth
							+ (stateTimer * 40),
							(viewHeight >> 1) - 2, 0, viewWidth, 1);
				else
					drawText("...LEVEL COMPLETED...", graphics, 0,
							(viewHeight >> 1) - 2, 0, viewWidth, 1);
				graphics.setColor(11231789);
				graphics.fillRect(0, viewHeight - 50, viewWidth, 50);
				drawText("NEXT LEVEL", graphics, 5, viewHeight - 26, 0,
						viewWidth, 0);
				drawText("MENU", graphics, viewWidth - 5, viewHeight - 26, 0,
						viewWidth, 2);
				return;

			case 11: // '\013'
				drawBandStrip(graphics);
				if (stateTimer * 40 < viewWidth) {
					drawText("GAME OVER", graphics, -viewWidth + (stateTimer * 40),
							(viewHeight >> 1) - 22, 0, viewWidth, 1);
					drawText("YOU HAVE FINISHED ALL LEVELS", graphics,
							-viewWidth + (stateTimer * 40),
							(viewHeight >> 1) + 3, 0, viewWidth, 1);
				} else {
					drawText("GAME OVER", graphics, 0, (viewHeight >> 1) - 22,
							0, viewWidth, 1);
					drawText("YOU HAVE FINISHED ALL LEVELS", graphics, 0,
							(viewHeight >> 1) + 3, 0, viewWidth, 1);
				}
				graphics.setColor(11231789);
				graphics.fillRect(0, viewHeight - 50, viewWidth, 50);
				drawText("MENU", graphics, viewWidth - 5, viewHeight - 26, 0,
						viewWidth, 2);
				return;

			case 7: // '\007'
				switch (ballState) {
				case 1: // '\001'
					graphics.setColor(0xffffff);
					// While aiming, a line from the tail to the ball shows the charge and the
					// arrow at the tip shows the direction; the ball is then drawn again over the
					// line.
					graphics.drawLine(aimTailX, aimTailY, ballX, ballY);
					int frame;
					// angle / 5 gives 72 sprite frames. Each quarter turn reuses the same 18
					// frames, rotated.
					if ((frame = Math.abs(ballAngle / 5)) < 18) {
						arrowSprite.setTransform(Sprite.TRANS_NONE);
						arrowSprite.setFrame(frame);
					} else if (frame < 36) {
						arrowSprite.setTransform(Sprite.TRANS_ROT90);
						arrowSprite.setFrame(frame - 18);
					} else if (frame < 54) {
						arrowSprite.setTransform(Sprite.TRANS_ROT180);
						arrowSprite.setFrame(frame - 36);
					} else if (frame < 72) {
						arrowSprite.setTransform(Sprite.TRANS_ROT270);
						arrowSprite.setFrame(frame - 54);
					}
					arrowSprite.setPosition(aimTipX - 14, aimTipY - 14);
					arrowSprite.paint(graphics);
					graphics.drawImage(ballImage, ballX, ballY, 3);
					break;
				}
				return;
			}

		}
	}

	/**
	 * On touch down it highlights buttons. During play it either presses the pause button or
	 * starts aiming when the touch is within 80 pixels of a waiting ball.
	 */
	protected final void pointerPressed(int x, int y) {
		boolean handled = false;
		switch (gameState) {
		case 2: // '\002'
			if (hasContinue)
				handled = continueButton.press(x, y);
			// Only the first button that accepts the touch is pressed.
			if (!handled)
				if (!(handled = newGameButton.press(x, y)))
					if (!(handled = highScoreButton.press(x, y)))
						if (!(handled = optionsButton.press(x, y)))
							if (!(handled = helpButton.press(x, y)))
								if (!(handled = aboutButton.press(x, y)))
									exitButton.press(x, y);
			break;
		case 3: // '\003'
			if (settingsBytes[0] == 0)
				soundOnButton.press(x, y);
			else
				soundOffButton.press(x, y);
			if (settingsBytes[1] == 0)
				vibrateOnButton.press(x, y);
			else
				vibrateOffButton.press(x, y);
			break;
		case 7: // '\007'
			if (!(handled = touchMenu.press(x, y)))
				switch (ballState) {
				case 1: // '\001'
					if (Math.abs(ballX - x) < 80
							&& Math.abs(ballY - y) < 80) {
						// The ball points from the touch toward the ball, away from the finger, so
						// dragging back aims forward; shotPending is set so that lifting the
						// finger fires.
						ballAngle = computeAngle(x, y, ballX, ballY);
						aimTipX = launchX
								+ ((20 * lookupSin(90 - ballAngle)) >> 14);
						aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
						aimTailX = launchX
								+ ((25 * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
						aimTailY = launchY
								+ ((25 * lookupSin((ballAngle + 180) % 360)) >> 14);
						touchAiming = true;
						shotPending = true;
					}
					break;
				}
			break;
		case 8:
			// Touching a pause entry highlights it, using three 39 pixel bands; the release
			// handler then confirms it.
			if (x > 110 && x < 250 && y > 262 && y < 301) {
				menuSelection = 0;
				break;
			}
			if (x > 110 && x < 250 && y > 301 && y < 340) {
				menuSelection = 1;
				break;
			}
			if (x > 110 && x < 250 && y > 339 && y < 378)
				menuSelection = 2;
			break;

		case 0: // '\0'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		default:
			break;
		}
	}

	/**
	 * Touch releases are turned into the same key codes the keypad uses: KEY_NUM5 to leave the
	 * splash, 7 for back, 6 for select, KEY_NUM4 and KEY_NUM6 for help paging. In play, releasing
	 * after an aim fires through keyReleased.
	 */
	protected final void pointerReleased(int x, int y) {
		boolean handled = false;
		switch (gameState) {
		case 0: // '\0'
			keyPressed(KEY_NUM5);
			break;

		case 2: // '\002'
			// Exit is checked first and sends the back key, which opens the exit question.
			if (handled = exitButton.release(x, y))
				keyPressed(7);
			else {
				// Each button maps to its confirmMenuSelection number. Press and release come from
				// the same touch, so a tap both picks and confirms.
				if (hasContinue && (handled = continueButton.release(x, y))) {
					menuSelection = 0;
					confirmMenuSelection();
				}
				if (!handled)
					if (handled = newGameButton.release(x, y)) {
						menuSelection = 1;
						confirmMenuSelection();
					} else if (handled = optionsButton.release(x, y)) {
						menuSelection = 2;
						confirmMenuSelection();
					} else if (handled = highScoreButton.release(x, y)) {
						menuSelection = 3;
						confirmMenuSelection();
					} else if (handled = helpButton.release(x, y)) {
						menuSelection = 4;
						confirmMenuSelection();
					} else if (handled = aboutButton.release(x, y)) {
						menuSelection = 5;
						confirmMenuSelection();
					}
			}
			break;

		case 3: // '\003'
			if (settingsBytes[0] == 0) {
				if (handled = soundOnButton.release(x, y))
					settingsBytes[0] = 1;
			} else if (handled = soundOffButton.release(x, y))
				settingsBytes[0] = 0;
			if (settingsBytes[1] == 0) {
				if (handled = vibrateOnButton.release(x, y))
					settingsBytes[1] = 1;
			} else if (handled = vibrateOffButton.release(x, y))
				settingsBytes[1] = 0;
			// The bottom-right 80 by 80 corner is Back on the option-style screens.
			if (x > viewWidth - 80 && y > viewHeight - 80) {
				keyPressed(7);
				break;
			}
			if (x > 0 && x < 40 && y > viewHeight - 30 && y < viewHeight)
				keyPressed(6);
			break;
		case 4: // '\004'
			if (x > viewWidth - 80 && y > viewHeight - 80) {
				keyPressed(7);
				break;
			}
			if (x < 100 && y > viewHeight - 80)
				keyPressed(6);
			break;

		case 5: // '\005'
			if (x > viewWidth - 80 && y > viewHeight - 80) {
				keyPressed(7);
				break;
			}
			// Left of centre at the bottom pages back and right of centre pages forward, around
			// the arrows drawn at x 153 and 209.
			if (x > (viewWidth >> 1) - 100 && x < viewWidth >> 1
					&& y > viewHeight - 100 && y < viewHeight)
				keyPressed(KEY_NUM4);
			else if (x > viewWidth >> 1
					&& x < (viewWidth >> 1) + 100 && y > viewHeight - 100
					&& y < viewHeight)
				keyPressed(KEY_NUM6);
			break;

		case 6: // '\006'
			if (x > viewWidth - 80 && y > viewHeight - 80)
				keyPressed(7);
			break;

		case 7: // '\007'
			// Lifting on the pause button pauses; lifting after an aim fires through keyReleased.
			if (handled = touchMenu.release(x, y))
				keyPressed(7);
			else
				switch (ballState) {
				case 1: // '\001'
					if (touchAiming)
						keyReleased(KEY_NUM5);
					break;
				}
			touchAiming = false;
			break;

		case 8: // '\b'
			// An entry is confirmed only if the finger lifts on the entry already highlighted,
			// which pointerPressed set when the same touch began.
			if (x > 110 && x < 250 && y > 262 && y < 301) {
				if (menuSelection == 0)
					keyPressed(6);
				break;
			}
			if (x > 110 && x < 250 && y > 301 && y < 340) {
				if (menuSelection == 1)
					keyPressed(6);
				break;
			}
			if (x > 110 && x < 250 && y > 339 && y < 378
					&& menuSelection == 2)
				keyPressed(6);
			break;

		case 9: // '\t'
		case 10: // '\n'
		case 12: // '\f'
			// Bottom-right is NO or MENU, and bottom-left is YES or NEXT LEVEL.
			if (x > viewWidth - 80 && y > viewHeight - 100) {
				keyPressed(7);
				break;
			}
			if (x < 125 && y > viewHeight - 100)
				keyPressed(6);
			break;

		case 11: // '\013'
			if (x > viewWidth - 80 && y > viewHeight - 80)
				keyPressed(7);
			break;
		}
	}

	/**
	 * Dragging while aiming sets the direction from the finger to the ball and the charge from the
	 * drag length.
	 */
	protected final void pointerDragged(int x, int y) {
		switch (ballState) {
		case 1: // '\001'
			if (touchAiming) {
				ballAngle = computeAngle(x, y, ballX, ballY);
				int dragAngle = computeAngle(launchX, launchY, x, y);
				// Picks the axis: quadrants 0 and 2 cover drags within 45 degrees of horizontal, 1
				// and 3 those within 45 degrees of vertical. Dividing the component on that axis
				// by the matching sine gives the drag length without a square root. A drag 60
				// pixels straight right has a drag angle of 1 and quadrant 0, and (60 << 14) /
				// 16382 = 60.
				int quadrant = (dragAngle + 45) % 360 / 90;
				int distance;
				// Measure the drag along the axis nearest to its direction.
				if (quadrant != 0 && quadrant != 2)
					distance = ((y - launchY) << 14) / lookupSin(dragAngle);
				else
					distance = ((x - launchX) << 14) / lookupSin(90 - dragAngle);
				// The charge is held between 25 and 100 and also sets the tail length; keyReleased
				// later caps it at 50 and halves it.
				launchPower = Math.abs(distance);
				if (launchPower > 100)
					launchPower = 100;
				else if (launchPower < 25)
					launchPower = 25;
				aimTipX = launchX + ((20 * lookupSin(90 - ballAngle)) >> 14);
				aimTipY = launchY + ((20 * lookupSin(ballAngle)) >> 14);
				aimTailX = launchX
						+ ((launchPower * lookupSin(90 - (ballAngle + 180) % 360)) >> 14);
				aimTailY = launchY
						+ ((launchPower * lookupSin((ballAngle + 180) % 360)) >> 14);
			}
			break;
		}
	}

	/**
	 * Soft keys are matched by absolute value, because some devices report them as negative codes.
	 * Other keys fall back to their game actions.
	 */
	protected final void keyPressed(int keyCode) {
		if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21) { //模拟器按下模拟器上的确定键或者手机左软键
			pendingKey = 6;
		} else if (Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22) { //按下模拟器或者手机右软键
			pendingKey = 7;
		} else if (keyCode == KEY_NUM2) { //按下数字2
			pendingKey = KEY_NUM2;
		} else if (keyCode == KEY_NUM8) { //按下数字8
			pendingKey = KEY_NUM8;
		} else if (keyCode == KEY_NUM4) { //按下数字4
			pendingKey = KEY_NUM4;
		} else if (keyCode == KEY_NUM6) { //按下数字6
			pendingKey = KEY_NUM6;
		} else if (keyCode == KEY_NUM5) { //   数字5
			pendingKey = KEY_NUM5;
		} else
			switch (getGameAction(keyCode)) {
			default:
				return;

			case UP:
				pendingKey = KEY_NUM2;
				break;

			case RIGHT:
				pendingKey = KEY_NUM6;
				break;

			case LEFT:
				pendingKey = KEY_NUM4;
				break;

			case DOWN:
				pendingKey = KEY_NUM8;
				break;

			case FIRE:
				pendingKey = KEY_NUM5;
				break;
			}
	}

	/**
	 * Key up while aiming fires if an aim was made: the charge is capped at 50 and halved, so a
	 * drag of 60 starts at 25 pixels a frame and a key charge of 30 at 15. Without an aim, the
	 * turn rate is dropped. The pending key is cleared in every case.
	 */
	protected final void keyReleased(int keyCode) {
		if (gameState == 7)
			switch (ballState) {
			case 1: // '\001'
				if (shotPending) {
					ballState = 2;
					if (launchPower > 50)
						launchPower = 50;
					launchPower >>= 1;
				} else {
					launchPower = 0;
				}
				break;
			}
		pendingKey = 0;
	}

	/**
	 * Auto-repeat counts as a fresh press.
	 */
	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Returns the sine of a whole-degree angle, with 16384 standing for 1, from a quarter-wave
	 * table folded by quadrant; callers multiply and then shift right by 14. The cosine is taken
	 * as lookupSin(90 - angle).
	 */
	private static final int lookupSin(int angle) {
		// Folds the angle into 0 to 360: -90 becomes 270, and 400 becomes 40.
		if (angle < 0)
			angle = angle % 360 + 360;
		else if (angle > 360)
			angle = angle % 360;
		if (angle < 91)
			return sinTable[angle];
		if (angle < 181)
			return sinTable[180 - angle];
		// 200 degrees, for example, returns -sinTable[20], which is -5604.
		if (angle < 271)
			return -sinTable[angle - 180];
		else
			return -sinTable[360 - angle];
	}

	/**
	 * Returns the direction from the first point to the second in whole degrees, in the same
	 * y-down sense as ballAngle.
	 */
	private static int computeAngle(int fromX, int fromY, int toX, int toY) { //计算角度
		int angle = 0;
		int dx = Math.abs(toX - fromX);
		int dy = Math.abs(toY - fromY);
		// A zero difference counts as 1 to avoid dividing by zero.
		if (dx <= 0)
			dx = 1;
		if (dy <= 0)
			dy = 1;
		// The smaller difference over the larger, times 1024, giving 0 to 1024; the angle from the
		// nearer axis is therefore at most 45.
		int ratio = dx >= dy ? (dy << 10) / dx : (dx << 10) / dy;
		switch (ratio) {
		case 0: // '\0'
			angle = ratio;
			break;

		case 1024:
			angle = 45;
			break;

		default:
			byte index;
			// The search starts from a bucket near the answer and moves up to the first entry not
			// below the ratio; that entry's index is the angle. With dx 100 and dy 50 the ratio is
			// 512, so the search starts at 19 and stops at 27.
			if (ratio < 181)
				index = 1;
			else if (ratio < 353)
				index = 10;
			else if (ratio < 544)
				index = 19;
			else if (ratio < 772)
				index = 28;
			else
				index = 37;
			while (ratio > angleThresholds[index])
				index++;
			angle = index;
			break;
		}
		// Angles steeper than 45 degrees are measured from the vertical; the quadrant then follows
		// from the signs, with 180 - angle when pointing left and 360 - angle when pointing up.
		angle = dx >= dy ? angle : 90 - angle;
		if (toX < fromX)
			angle = 180 - angle;
		if (toY < fromY)
			angle = 360 - angle;
		return angle;
	}

	/**
	 * Draws text in the bitmap font at x, y, wrapping at spaces and newlines to fit maxWidth.
	 * align 0 starts at x, 1 centres within maxWidth from x, and 2 ends at x. Each line sits 23
	 * pixels below the previous one.
	 */
	private static final void drawText(String s, Graphics graphics, int x, int y,
			int k, int maxWidth, int align) {
		char chars[] = s.toCharArray();
		int lineEnd = 0;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		boolean wrapped = false;
		int length = chars.length;
		for (int pos = 0; pos < length; pos++) {
			int lineWidth = 0;
			int wordWidth = 0;
			int scan = pos;
			int lineStart = pos;
			// Find how many characters fit on this line, breaking at spaces.
			while (lineWidth + wordWidth <= maxWidth) {
				if (scan == length || chars[scan] == '\n') {
					lineWidth += wordWidth;
					lineEnd = scan;
					break;
				}
				if (chars[scan] != ' ' && chars[scan] != '\240') {
					if (chars[scan] > ' ' && chars[scan] <= '\177') {
						wordWidth += charWidths[0][chars[scan] - 33];
						if (lineWidth == 0 && wordWidth > maxWidth) {
							lineWidth += wordWidth;
							lineEnd = scan;
							wrapped = true;
							break;
						}
					} else {
						lineWidth += wordWidth;
						lineEnd = scan;
						wordWidth = 3;
					}
				} else {
					lineWidth += wordWidth;
					lineEnd = scan;
					wordWidth = 3;
				}
				scan++;
			}
			int drawX = align == 0 ? x : align == 1 ? x
					+ (maxWidth - lineWidth >> 1) : x - lineWidth;
			for (int i = lineStart; i < lineEnd; i++) {
				// Glyphs sit in a sheet of 15 by 18 cells, 16 to a column: glyph >> 4 is the
				// column and glyph & 0xf the row. For 'A', glyph 32 is column 2, row 0, so the
				// sheet is drawn 30 pixels left of drawX through a clip one glyph wide.
				int glyph = chars[i] - 33;
				if (chars[i] > ' ' && chars[i] != '\240') {
					if (chars[i] <= '\177') {
						graphics.clipRect(drawX, y, charWidths[0][glyph] + 1,
								fontCellSize[1]);
						graphics.drawImage(fontImages[0], drawX
								- ((glyph >> 4) * fontCellSize[0]), y
								- ((glyph & 0xf) * fontCellSize[1]), 20);
						drawX += charWidths[0][glyph];
					} else {
						// Curly single quotes are drawn as a plain apostrophe; other characters
						// above 127 only advance 3 pixels.
						if (chars[i] == '\u2019' || chars[i] == '\u2018'
								|| chars[i] == '\u201B') {
							chars[i] = '\'';
							int quoteGlyph = chars[i] - 33;
							graphics.clipRect(drawX, y,
									charWidths[0][quoteGlyph] + 1,
									fontCellSize[1]);
							graphics.drawImage(fontImages[0], drawX
									- ((quoteGlyph >> 4) * fontCellSize[0]), y
									- ((quoteGlyph & 0xf) * fontCellSize[1]),
									20);
						}
						drawX += 3;
					}
				} else {
					drawX += 5;
				}
				// clipRect narrows the clip, so the caller's clip is restored after each glyph.
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}

			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			y += fontCellSize[1] + 5;
			// The loop's pos++ then moves past the space or newline that ended the line; after a
			// cut word it resumes at the character that did not fit.
			pos = lineEnd - (wrapped ? 1 : 0);
			wrapped = false;
		}

	}

	/**
	 * Recentres the view on the new screen size.
	 */
	public final void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		offsetX = screenWidth - viewWidth >> 1;
		offsetY = screenHeight - viewHeight >> 1;
	}

	/**
	 * Losing the screen stops the music and pauses play.
	 */
	protected final void hideNotify() {
		stopMusic();
		if (gameState == 7) {
			gameState = 8;
			stateTimer = 0;
			onStateChanged();
		}
	}

	protected final void showNotify() {
	}

	static int getViewWidth() {
		return viewWidth;
	}

	static int getViewHeight() {
		return viewHeight;
	}

	static Image setPrevArrowImage(Image image) {
		prevArrowImage = image;
		return image;
	}

	static Image setNextArrowImage(Image image) {
		nextArrowImage = image;
		return image;
	}

	static Image setBandImage(Image image) {
		bandImage = image;
		return image;
	}

	static Image setBallImage(Image image) {
		ballImage = image;
		return image;
	}

	static int setBallRadius(int value) {
		ballRadius = value;
		return value;
	}

	static Image getBallImage() {
		return ballImage;
	}

	static Image[] setWallImages(Image images[]) {
		wallImages = images;
		return images;
	}

	static Image[] getWallImages() {
		return wallImages;
	}

	static int setCellWidth(int value) {
		cellWidth = value;
		return value;
	}

	static int setCellHeight(int value) {
		cellHeight = value;
		return value;
	}

	static Image[] setCoinImages(Image images[]) {
		coinImages = images;
		return images;
	}

	static Image[] getCoinImages() {
		return coinImages;
	}

	static Image[] setBoxImages(Image images[]) {
		boxImages = images;
		return images;
	}

	static Image[] getBoxImages() {
		return boxImages;
	}

	static int[] setBoxSizes(int table[]) {
		boxSizes = table;
		return table;
	}

	static int[] getBoxSizes() {
		return boxSizes;
	}

	static Sprite setArrowSprite(Sprite sprite) {
		arrowSprite = sprite;
		return sprite;
	}

	static Sprite setOptionTopSprite(Sprite sprite) {
		optionTopSprite = sprite;
		return sprite;
	}

	static Image setOptionStripeImage(Image image) {
		optionStripeImage = image;
		return image;
	}

	static Image setBallShadowImage(Image image) {
		ballShadowImage = image;
		return image;
	}

	static Button setTouchMenu(Button button) {
		touchMenu = button;
		return button;
	}

	/**
	 * Raising the timer to 50 or more lets the splash count toward its end; below that, run holds
	 * it at 0.
	 */
	static int setStateTimer(int value) {
		stateTimer = value;
		return value;
	}

	/**
	 * Advance width of each character from 33 to 127, indexed by code - 33.
	 */
	private static final int[][] charWidths = {
			{ 5, 8, 14, 10, 11, 12, 5, 7, 7, 7, 11, 5, 9, 5, 11, 12, 5, 11, 11,
					11, 11, 11, 12, 11, 12, 5, 5, 10, 8, 10, 11, 13, 13, 13,
					12, 13, 12, 12, 13, 12, 5, 8, 12, 11, 15, 14, 14, 12, 14,
					12, 12, 13, 12, 12, 15, 14, 14, 12, 8, 11, 8, 13, 10, 6,
					11, 10, 10, 10, 10, 9, 10, 10, 5, 7, 10, 5, 13, 10, 11, 10,
					10, 8, 10, 9, 10, 10, 14, 11, 10, 10, 8, 5, 8, 10, 0, 0 } };

	/**
	 * Glyph cell width and height in the font sheet.
	 */
	private static final int[] fontCellSize = { 15, 18 };

	/**
	 * Sine for 0 to 90 degrees in one-degree steps, in units where 16384 is 1.
	 */
	private static final short sinTable[] = { 0, 286, 572, 857, 1143, 1428, 1713,
			1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790,
			5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692,
			7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311,
			10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176,
			12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741,
			13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968,
			15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826,
			15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294,
			16322, 16344, 16362, 16374, 16382, 16384 };

	/**
	 * For each degree from 0 to 45, the limit that computeAngle compares its 1024-scaled ratio
	 * against.
	 */
	private static short[] angleThresholds = { 0, 18, 36, 54, 72, 90, 108, 126,
			144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373,
			393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665,
			691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024 };

}
