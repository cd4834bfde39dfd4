/*
 * Drives a MIDP game's whole front end on one Canvas. run() loads images, sprites, sounds, fonts,
 * text and saved data while a splash and progress screen are painted, then shows MenuBox screens
 * built by createScreen. Key presses go to the running Game while screenId is 1, and otherwise to
 * currentScreen, with extra handling chosen by the screen's flag bits. Chosen items come back
 * through handleAction, which opens screens, changes settings and starts Game instances.
 * setCurrent switches between menus (a MenuBox target) and play (null), and switchScreen takes
 * over when a match ends. Player names live in the "pl" record store; settings, five encoded save
 * slots and the top five scores live in "op".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main game canvas. Handles the splash screen, loading, menus and the
 * overall game flow.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// =========================================================================
	// Singleton
	// =========================================================================

	public static GameCanvas instance = null;

	// =========================================================================
	// Constants / state
	// =========================================================================

	/**
	 * Per-slot state of the player setup screens. Each entry is 5 bytes:
	 * {0} and {1}: label indices (or counts), {2}: tile index,
	 * {3}: highlight/position flag, {4}: position in itemOrder.
	 */
	public static final byte[][] itemStates = new byte[4][5];

	/** Tile index chosen for a new player name. */
	public static final byte[] newPlayerTile = new byte[1];

	/** Slot selected on the player setup screen. */
	private static byte selectedItem;

	/** Choices for a player slot: 512 = empty, 0..255 = player name, 256 + n = level opponent. */
	private static int[] itemOrder;

	/** Player names and their tile indices, stored in the "pl" record store. */
	private static String[] playerNames;
	/**
	 * Parallel to playerNames: playerTiles[i] is the tile shown for playerNames[i], and loadPrefs,
	 * savePrefs and addEntry always fill or resize both arrays together.
	 */
	private static byte[] playerTiles;
	/**
	 * Packed player descriptors passed to Game.init: the slot index sits in the low byte, the
	 * entry type (0 name, 1 opponent) is shifted left 8 and the tile is shifted left 16, as built
	 * in handleAction cases 21 and 24.
	 */
	private static final int[] players = new int[4];

	/** Title animation state: 1 = finished, 2 = sliding back, 3 = sliding in. */
	private static byte titleState = 0;
	/**
	 * String table from the first section of the language file. Indices 48..51 and 52..55 are
	 * rewritten at run time by setEntry as the name and label lines of the four player slots.
	 */
	public static String[] labels;

	// --- Rendering / display state ---
	public static GMIDlet midlet;
	/**
	 * The running match, or null while only menus are shown; switchScreen and the quit action stop
	 * it and set it back to null.
	 */
	public static Game game;
	public final Display display;

	private DrawItem optionsItem;
	private DrawItem soundItem;

	/** Buffer holding the current name being entered by the player. */
	private final StringBuffer inputBuffer = new StringBuffer(7);

	/**
	 * Title animation values that paint reads and changes: slideOffset is the x where the two
	 * title images meet and moves 8 left per frame towards 0, and slideLimit is the y of image 0,
	 * which drops by slideStep per frame.
	 */
	public int slideOffset = 96;
	public int slideLimit = 143;
	public int slideStep = 11;

	public DrawItem backItem;

	private DrawItem exitItem;
	private DrawItem helpItem;
	private DrawItem scoresResetItem;
	private DrawItem clearItem;
	private DrawItem settingsItem;
	private DrawItem closeItem;
	private DrawItem challengesItem;

	/** Number of available languages. */
	public static int languageCount = -1;
	/**
	 * Index into languageCodes; -1 until it is read from the "op" record or picked from the device
	 * locale in run().
	 */
	public static int languageIndex = -1;

	/** Codes of the available languages. */
	public static String[] languageCodes;

	/** Saved game slots (5 slots). */
	private byte[][] saveSlots = new byte[5][];

	public MenuBox mainScreen;
	public MenuBox menuScreen;
	private MenuBox languageScreen;
	/**
	 * Screen that paint draws and keyPressed feeds while no match is running; it is static so the
	 * static drawItem can read its flags and size.
	 */
	public static MenuBox currentScreen;

	private MenuBox levelScreen;
	private MenuBox scoreScreen;

	// Screen IDs:
	//   -4 = splash image
	//   -3 = splash/loading screen
	//   -2 = normal (menu)
	//   -1 = just after level transition
	//    1 = game running
	//    2 = switched from game to menu
	private int screenId = -2;

	/** Value of setting 16, changed with challengesItem. */
	public static int challenges;

	/**
	 * Image from resource "/br", drawn centred on white while screenId is -4; it is dropped once
	 * the first three title images are loaded.
	 */
	private Image splashImage;
	private int loadStep = 0;
	/**
	 * Name of the player in the arcade run; saved in "op", and used by insertScore as the name
	 * stored with a new high score.
	 */
	private String playerName;
	private String playerTag;
	/**
	 * The value 1 makes openDataStream read bundled resources and lets switchScreen enter scores;
	 * any other value reads from the "le" record store.
	 */
	public static int gameMode;
	private boolean soundOn;
	public String extraInfo = "";

	// --- Text strings loaded from the language file ---
	public static String[] characterNames;
	public static String[] introPages;
	public static String[] lowRollRemarks;
	public static String[] goodRollRemarks;
	public static String[] matchEndRemarks;
	public static String[] ballTexts;
	public static String[] infoTexts;

	/**
	 * Shared generator seeded with the start time; saveGame draws the save-slot key bytes from it.
	 */
	public static Random random;
	/**
	 * Top five scores, highest first, with the matching names at the same index in scoreNames; a 0
	 * marks an unused place, and createScoreScreen stops at the first one.
	 */
	private long[] scoreValues;
	private String[] scoreNames;
	/**
	 * Holds scoreBase when a run ends, as the value passed to insertScore; clearing the scores
	 * resets it to 0.
	 */
	private long startTime;
	private long lastTick;
	private MenuBox pendingScreen;

	/**
	 * A save slot is offered on the load list only when Game.readSaveInfo reports this value or 1.
	 */
	public static int saveVersion;

	/** Menu items of the save slot screens (one per save slot). */
	private DrawItem[] saveItems;

	/** Progress animation shown while loading. */
	public static Sprite loader;

	/** Selected option in the two-choice screen. */
	public static int selectedOption = 0;

	/** Highest level reached; saved with the game state. */
	public int highestLevel = -1;

	/** Whether the player is currently in an arcade run. */
	public static boolean inGame;

	/** Score of the current run, entered into the high-score table. */
	public static int scoreBase;

	/** Whether the last game ended with the level completed. */
	public boolean isMenu;

	/** Key codes typed after '#', checked for service codes. */
	private StringBuffer codeBuffer = new StringBuffer(3);

	/** True while a service code is being typed. */
	private boolean codeMode;

	/** Item pages shown on paged screens. */
	private Vector[] screenPages;

	/** Current page index within screenPages. */
	private int pageIndex = 0;

	/** True once loadPrefs() has been called the first time. */
	private boolean initialized;

	/** Total number of levels (read from level data). */
	public static int levelCount;

	/** Current level displayed in the game. */
	public static int currentLevel;

	/** Difficulty passed to the game. */
	public static byte difficulty;

	/** Splash logo and border images. */
	public Image splashTop;
	public Image splashBottom;

	/**
	 * Stores the MIDlet and this canvas in static fields so static helpers such as drawItem and
	 * openDataStream can reach them; loading starts only when run() executes.
	 */
	public GameCanvas(GMIDlet midlet) {
		GameCanvas.midlet = midlet;
		display = Display.getDisplay(midlet);
		playerTag = "";
		playerName = "";
		random = new Random(System.currentTimeMillis());
		instance = this;
	}

	/**
	 * Row height for custom items: the 5-byte slot arrays of itemStates get 41 pixels, and the
	 * 1-byte newPlayerTile gets 39.
	 */
	public static final int itemHeight(Object obj, DrawItem item) {
		if (((byte[]) obj).length > 1) {
			return 41;
		}
		return 39;
	}

	/**
	 * Usable height of a screen: the full height less 30 pixels, the same strip above which paint
	 * places the loader.
	 */
	public static final int contentHeight(int height, MenuBox screen) {
		int result = height;

		result -= 30;

		return result;
	}

	/**
	 * Draws the custom rows of the special screens. The first flag of currentScreen that matches
	 * picks the layout, so a screen with several of these bits uses only the earliest branch. obj
	 * is cast to a byte array, such as a slot of itemStates or newPlayerTile.
	 */
	public static final void drawItem(int x, int y, int font, Object obj, DrawItem item) {
		byte[] values = (byte[]) obj;

		if (currentScreen == null) {
			return;
		}

		// Player setup screen (createScreen kind 8): values[3] marks the highlighted slot and
		// values[4] is its position in itemOrder.
		if ((currentScreen.flags & 0x400) != 0) {
			int width = currentScreen.width;
			byte highlighted = values[3];

			if (highlighted != 0) {
				GMIDlet.graphics.setColor(4737096);
			} else {
				GMIDlet.graphics.setColor(3158064);
			}

			GMIDlet.graphics.fillRect(x - 2, y - 2, width - 10, 40);
			int textOffset = 90;
			// Empty slots store tile -1 (see resetMenu), which becomes 0 here; any other tile is
			// shifted up by one, so a stored tile 10 draws tile 11.
			byte tile = (byte) (values[2] + 1);
			byte position = values[4];

			if (tile < 0) {
				tile = 0;
			}

			GMIDlet.drawTile(15, x + 32, y + 0, 1, 12, 0, tile);

			// The arrows appear only on the highlighted slot, and only on the sides where
			// keyPressed can still move through itemOrder.
			if (highlighted != 0) {
				if (position > 0) {
					GMIDlet.drawString(3, "{", x + 8, y + 16, Graphics.TOP | Graphics.LEFT);
				}

				if (position < itemOrder.length - 1) {
					GMIDlet.drawString(3, "}", width - 28, y + 16, Graphics.TOP | Graphics.LEFT);
				}
			}

			GMIDlet.drawString(font, labels[values[1]], x + textOffset, y + 6, Graphics.TOP | Graphics.LEFT);
			GMIDlet.drawString(font, labels[values[0]], x + textOffset, y + 6 + 14, Graphics.TOP | Graphics.LEFT);

		} else if ((currentScreen.flags & 0x20) != 0) {
			byte tile = values[0];
			GMIDlet.graphics.setColor(4210752);
			GMIDlet.graphics.fillRect(x - 30, y - 2, 60, 41);

			// The outline and arrows appear only when the item carries this colour, which marks
			// the selected state here.
			if (item.color == 13323285) {
				GMIDlet.graphics.setColor(13323285);
				GMIDlet.graphics.drawRect(x - 30, y - 2, 60, 41);

				if (tile > 1) {
					GMIDlet.drawString(3, "{", x - 30 - 10, y + 16, Graphics.TOP | Graphics.LEFT);
				}

				if (tile <= levelCount) {
					GMIDlet.drawString(3, "}", x + 30 + 8, y + 16, Graphics.TOP | Graphics.LEFT);
				}
			}

			GMIDlet.drawTile(15, x - 15 + 0, y, 1, 12, 0, tile);

		} else if ((currentScreen.flags & 0x8) != 0) {
			int tile = currentLevel + 2;
			GMIDlet.graphics.setColor(4210752);
			GMIDlet.graphics.fillRoundRect(x - 30, y - 2, 60, 41, 3, 3);

			if (currentLevel == levelCount - 1 && selectedOption == 0) {
				tile = 1;
			}

			GMIDlet.drawTile(15, x - 15 + 0, y, 1, 12, 0, tile);
		} else if ((currentScreen.flags & 0x40) != 0) {
			int available = contentHeight(currentScreen.height, currentScreen) - 30 - 12;
			byte tile = (byte) (values[2] + 1);
			byte count = (byte) (values[0] + 1);
			byte row = values[3];

			if (count > 0) {
				// Gap between rows times the row number: with 200 pixels free and 2 rows, (200 -
				// 82) / 3 = 39, so row 0 sits 39 pixels down and row 1 sits 78 pixels down.
				int rowY = ((available - count * 41) / (count + 1)) * (row + 1);
				int left = x - 65;
				int absoluteLeft = GMIDlet.graphics.getTranslateX() + left;
				// The clip is widened so the row can be drawn past the item's own bounds, out
				// towards the right edge of the screen.
				GMIDlet.graphics.setClip(-512, -512, 1024, 1024);
				GMIDlet.graphics.setColor(3158064);
				GMIDlet.graphics.fillRect(left, y + rowY, currentScreen.width - (absoluteLeft << 1) + 10, 41);
				GMIDlet.graphics.setColor(4737096);
				GMIDlet.graphics.fillRect(left, y + rowY, 60, 41);
				GMIDlet.drawTile(15, x - 50 - 0, y + rowY + 2, 1, 12, 0, tile);
				GMIDlet.drawString(font, labels[values[1]], x - -4, y + rowY + 8, Graphics.TOP | Graphics.LEFT);

			} else {
				// A count of zero or less draws no player row. Instead infoTexts[values[2]] is
				// wrapped and centred, starting 36 pixels below the screen top and undoing the
				// current vertical translation.
				int width = currentScreen.width;
				int textY = -GMIDlet.graphics.getTranslateY();
				int lineHeight = GMIDlet.lineHeight(4);
				textY += 36;
				String[] lines = MenuBox.wrapText(infoTexts[values[2]], width - 8, 4);

				for (int i = 0; i < lines.length; ++i) {
					GMIDlet.drawString(4, lines[i], 0, textY + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else if ((currentScreen.flags & 0x10) != 0) {
			// Two-choice screen: two boxes, tile 11 on the left and tile 1 on the right, above
			// playerNames[0] and playerNames[1], with an outline on the box at selectedOption. The
			// 41-pixel boxes are centred in the height left after the 30- and 12-pixel strips,
			// then lifted by 18 pixels.
			int top = ((contentHeight(currentScreen.height, currentScreen) - 30 - 12 - 41) / 2 - 18);

			for (int i = 0; i < 2; ++i) {
				GMIDlet.graphics.setClip(-512, -512, 1024, 1024);
				GMIDlet.graphics.setColor(4737096);
				int tile;
				int left;

				if (i == 0) {
					tile = 11;
					left = x - 76;
				} else {
					tile = 1;
					left = x + 76 - 60;
				}

				GMIDlet.graphics.fillRect(left, y + top, 60, 41);
				GMIDlet.graphics.setColor(3158064);
				GMIDlet.graphics.fillRect(left, y + top + 37 + 4, 60, 41);
				GMIDlet.drawTile(15, left + 15 + 0, y + top + 2, 1, 12, 0, tile);

				if (i == selectedOption) {
					GMIDlet.graphics.setColor(13323285);
					GMIDlet.graphics.drawRect(left, y + top, 60, 40);
				}

				GMIDlet.drawString(2, playerNames[i], left + 30, y + top + 37 + 18, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Updates one player slot of itemStates and its two label lines. With a null name only the
	 * highlight byte changes, which lets keyPressed move the highlight without touching the slot's
	 * content.
	 */
	public static final void setEntry(int slot, String label, String name, int tile, int highlighted) {
		if (name != null) {
			labels[48 + slot] = name;
			labels[52 + slot] = label;
			itemStates[slot][2] = (byte) tile;
		}

		itemStates[slot][3] = (byte) highlighted;
	}

	/**
	 * Paints according to screenId: -3 is the splash, 1 the game, -4 the splash image, and any
	 * other value the current MenuBox over black with the title panel. The translation is reset at
	 * the start and the end, so every branch and the next paint begin at the origin.
	 */
	public final void paint(Graphics graphics) {
		GMIDlet.graphics = graphics;
		int width = getWidth();
		int height = getHeight();
		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
		GMIDlet.graphics.setClip(0, 0, width, height);

		if (screenId == -3) {
			drawSplash();

		} else if (screenId == 1) {
			game.paint();

		} else if (screenId == -4) {

			if (splashImage != null) {
				GMIDlet.graphics.setColor(16777215);
				GMIDlet.graphics.fillRect(0, 0, width, height);
				GMIDlet.drawImage(splashImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
		} else if (currentScreen != null) {

			if (screenId != -2) {
				GMIDlet.graphics.setColor(0);
				GMIDlet.graphics.fillRect(0, 0, width, height);

			} else {
				GMIDlet.graphics.setColor(0);
				GMIDlet.graphics.fillRect(0, 0, width, height);
			}

			if (GMIDlet.images[1] != null) {
				int titleY = 24;

				if (GMIDlet.images[0] != null) {
					titleY += GMIDlet.getImageHeight(0);
				}

				// Once a second title image is loaded and the main menu exists, the slide runs
				// while slideOffset is positive. When it reaches 0, image 2 replaces image 1 and
				// the title stays still; a screenId of -1 becomes 2 at that point.
				if (GMIDlet.images[2] != null && mainScreen != null) {
					if (slideOffset <= 0) {
						if (screenId == -1) {
							screenId = 2;
						}

						GMIDlet.images[1] = null;
						GMIDlet.images[1] = GMIDlet.images[2];
						GMIDlet.images[2] = null;
						titleState = 1;
					} else {
						titleState = 3;
					}
				}

				// Screens with bit 0x200 (info, message and setup screens) skip the title panel;
				// bit 0x1000 below also hides image 0.
				if ((currentScreen.flags & 0x200) == 0) {
					if (titleState == 1) {
						GMIDlet.drawImageById(1, 0, titleY, Graphics.TOP | Graphics.LEFT);
						GMIDlet.graphics.setColor(3158064);
						GMIDlet.graphics.fillRect(width - 142, 0, 135, height);
					} else {
						if (titleState == 2) {
							slideOffset += slideStep;
							slideLimit += slideStep;

							if (slideOffset > 0) {
								slideOffset = 0;
							}

							if (slideLimit > 4) {
								slideLimit = 4;
							}
						}

						// The panel's grey follows the slide: slideOffset 96 gives shade 0 and
						// offset 0 gives shade 48, so the panel brightens as the images meet.
						int shade = 48 - (slideOffset >> 1);
						GMIDlet.graphics.setColor(shade, shade, shade);
						GMIDlet.graphics.fillRect(width - 142, 0, 135, height);

						// Each slide-in frame moves the images 8 pixels and lifts image 0 by
						// slideStep. Starting from 96, the images meet after 12 frames, by which
						// point slideLimit has fallen from 143 to 11.
						if (titleState == 3) {
							slideOffset -= 8;
							slideLimit -= slideStep;

							if (slideLimit < 8) {
								slideLimit = 8;
							}
						}

						GMIDlet.drawImageById(1, slideOffset, titleY, Graphics.TOP | Graphics.RIGHT);
						GMIDlet.drawImageById(2, slideOffset, titleY, Graphics.TOP | Graphics.LEFT);
					}
				}

				if (GMIDlet.images[0] != null && (currentScreen.flags & 0x1000) == 0) {
					GMIDlet.drawImageById(0, getWidth() >> 1, slideLimit, Graphics.HCENTER | Graphics.TOP);
				}
			}

			// Menus are built 10 pixels narrower than the canvas, and shifting x by 5 centres
			// them.
			GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
			currentScreen.paint(GMIDlet.graphics);

			// Loading screens show the progress sprite 30 pixels above the bottom, corrected for
			// the vertical translation the MenuBox left in place.
			if ((currentScreen.flags & 0x40) != 0) {
				int loaderY = getHeight();
				loaderY -= 30;
				loader.draw(0, loaderY - GMIDlet.graphics.getTranslateY());
			}
		}

		GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
	}

	/**
	 * Called by the platform when the canvas becomes visible. It resumes a running match, and
	 * resumes music except on the in-game menu, which keyPressed and hideNotify reach with sound
	 * stopped.
	 */
	public final void showNotify() {
		if (screenId == 1 && game != null) {
			game.resume();
		}

		if (currentScreen != null && currentScreen != menuScreen) {
			GMIDlet.resumeSound();
		}
	}

	/**
	 * Called when the canvas is hidden: a running match is paused and replaced by the in-game
	 * menu. The sound index is saved around stopSound and written back, so the index read later is
	 * the one that was playing before the stop.
	 */
	public final void hideNotify() {
		if (screenId == 1 && game != null) {
			game.pause();
			setCurrent(menuScreen);
			repaint();
		}

		int soundIndex = GMIDlet.currentSoundIndex;
		GMIDlet.stopSound();
		GMIDlet.currentSoundIndex = soundIndex;
	}

	/**
	 * Shows one section of the language text file as an information screen.
	 *
	 * @param pageIndex index of the text section to show
	 * @param parentMenu menu to return to
	 */
	private final void loadTextPage(int pageIndex, MenuBox parentMenu) {
		// The text file is a series of sections, each a short count followed by that many UTF
		// strings. readUTF's two-byte length prefix is what lets skipBytes(readShort()) step over
		// one string.
		try {
			DataInputStream in = new DataInputStream(
					this.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
			int lineCount = 0;
			MenuBox page = createScreen(6, parentMenu);
			page.flags = 0x1280;
			// Rows may fill the screen down to the bottom margin less 6 pixels; the paging below
			// splits pages at this limit.
			page.heightLimit = page.height - page.bottomMargin - 6;
			page.secondaryItem = new DrawItem(3, 14, parentMenu);
			// Skip the preceding sections
			for (int i = 0; i < pageIndex; ++i) {
				int items = in.readShort();
				for (int j = 0; j < items; ++j) {
					in.skipBytes(in.readShort());
				}
			}
			lineCount = in.readShort();
			while (lineCount-- > 0) {
				page.appendItem(2, in.readUTF(), 2);
			}
			// Section 8 is the help text (handleAction case 3). The 0x800 bit in its flags turns
			// on page turning in keyPressed and the image release in setCurrent.
			if (pageIndex == 8) {
				page.flags = 0x1a80;
				// Left and right turn the help pages: the rows are split into screenfuls of the
				// height that computeVisibleCount lets MenuBox show.
				Vector pages = new Vector();
				Vector rows = new Vector();
				int used = 0;
				// A row starts a new page when the running total passes the limit. For example,
				// with a limit of 100 and rows 40 high, the totals go 40, 80, and the third row
				// starts a new page at 40.
				int limit = page.heightLimit - (GMIDlet.lineHeight(2) - 1);
				for (int i = 0; i < page.items.size(); ++i) {
					DrawItem row = (DrawItem) page.items.elementAt(i);
					used += row.getHeight() + row.y;
					if (used > limit && !rows.isEmpty()) {
						pages.addElement(rows);
						rows = new Vector();
						used = row.getHeight() + row.y;
					}
					rows.addElement(row);
				}
				pages.addElement(rows);
				screenPages = new Vector[pages.size()];
				pages.copyInto(screenPages);
				this.pageIndex = 0;
				page.items = screenPages[0];
				// The down arrow doubles as the marker for more pages, which keyPressed checks
				// before moving forward.
				page.showDownArrow = screenPages.length > 1;
			}

			in.close();
			in = null;
			// Section 9 (handleAction case 4) gets an extra row with the MIDlet-Version
			// application property.
			if (pageIndex == 9) {
				page.appendItem(2, labels[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 2);
			}

			page.refreshFocus();
			// Any read error leaves the previous screen showing, because setCurrent is reached
			// only after the whole section was read.
			setCurrent(page);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the player names and their tile indices from the "pl" record
	 * store. Falls back to default values if the record is corrupted or
	 * missing.
	 */
	public final void loadPrefs() {
		DataInputStream in = null;
		RecordStore store = null;
		boolean hadError = false;

		try {
			// The store is opened without creating it, so a missing store throws and is treated
			// like a damaged one: the store is deleted and defaults are written below.
			store = RecordStore.openRecordStore("pl", false);
			in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception e) {
			hadError = true;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
			}

			if (hadError) {
				try {
					RecordStore.deleteRecordStore("pl");
				} catch (RecordStoreException e) {
				}
			}
		}
		// Record layout: a signed count byte, then for each entry a UTF name and a tile byte, as
		// written by savePrefs. A null stream left by a failed open also lands in the catch.
		hadError = false;
		try {
			int count = in.readByte();
			playerNames = new String[count];
			playerTiles = new byte[count];
			for (int i = 0; i < count; ++i) {
				playerNames[i] = in.readUTF();
				playerTiles[i] = in.readByte();
			}
		} catch (Exception e) {
			hadError = true;
		} finally {
			if (hadError) {
				// The defaults take two names from characterNames, so loadText must have run
				// first; setCurrent calls loadPrefs only when the main menu is first shown, after
				// run() has loaded the text.
				playerNames = new String[2];
				playerNames[0] = characterNames[9];
				playerNames[1] = characterNames[10];
				playerTiles = new byte[2];
				playerTiles[0] = 10;
				playerTiles[1] = 0;
			}
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
				}
			}

			if (hadError) {
				// Defaults are written back at once, so the next start reads a valid record.
				savePrefs();
			}
		}
	}

	/**
	 * Saves the player names and their tile indices to the "pl" record store.
	 */
	public final void savePrefs() {
		// Writes the layout that loadPrefs reads, with the count in one byte; writeRecord then
		// replaces record 1 or creates it.
		int entries = playerNames.length;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream out = new DataOutputStream(baos);
			out.writeByte(entries);
			for (int i = 0; i < entries; ++i) {
				out.writeUTF(playerNames[i]);
				out.writeByte(playerTiles[i]);
			}

			baos.close();
			out.close();
			writeRecord("pl", baos.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * Adds a new entry to the playerNames and playerTiles arrays, appending it to the
	 * end. The arrays are copied into larger versions.
	 *
	 * @param entryString the display string for the new entry
	 * @param entryFlag the flag/value byte for the new entry
	 */
	private final void addEntry(String entryString, byte entryFlag) {
		// Grows both arrays by one element and appends the entry. Existing indices stay the same,
		// which handleAction case 27 relies on when it rebuilds itemOrder.
		int oldLen = playerTiles.length;
		String[] newStrings = new String[oldLen + 1];
		byte[] newFlags = new byte[oldLen + 1];
		System.arraycopy(playerNames, 0, newStrings, 0, oldLen);
		System.arraycopy(playerTiles, 0, newFlags, 0, oldLen);
		newStrings[oldLen] = entryString;
		newFlags[oldLen] = entryFlag;
		playerNames = newStrings;
		playerTiles = newFlags;
	}

	/**
	 * Saves the settings, player name and tag, language, highest level, the
	 * obfuscated save slots and the high-score table to the "op" record store.
	 */
	public final void saveGame() {
		// run() reads this layout back in the same order: sound flags, name, tag, sound switch,
		// extra info, language index, highest level, the two key bytes, five slots, then five
		// scores. Any change here must be mirrored there.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
			DataOutputStream out = new DataOutputStream(baos);
			out.writeByte(GMIDlet.soundFlags);
			out.writeUTF(playerName);
			out.writeUTF(playerTag);
			out.writeBoolean(soundOn);
			out.writeUTF(extraInfo);
			out.writeByte(languageIndex);
			out.writeByte(highestLevel);
			// The start key lies in 1..253 and the start rotation in 1..7: nextInt() % 253 lies in
			// -252..252, abs gives 0..252, and adding 1 gives the range.
			int encodeA = 1 + Math.abs(random.nextInt() % 253);
			int encodeB = 1 + Math.abs(random.nextInt() % 7);
			out.writeByte(encodeA);
			out.writeByte(encodeB);
			// Slots, and the bytes within each slot, are written from last to first. run() reads
			// in the same reverse order, so the key sequence lines up byte for byte.
			for (int i = saveSlots.length - 1; i >= 0; --i) {
				byte[] slot = saveSlots[i];
				if (slot != null) {
					out.writeShort(slot.length);
					for (int j = slot.length - 1; j >= 0; --j) {
						out.writeByte((byte) encode(encodeA, encodeB, slot[j]));
						// The key and rotation advance after every byte: the key wraps within a
						// byte and the rotation cycles through 0..7, for example 6, 7, 0, 1.
						encodeA = (byte) (encodeA + 1);
						encodeB = (encodeB + 1) % 8;
					}
				} else {
					// A length of 0 marks an empty slot, which run() reads back as null.
					out.writeShort(0);
				}
			}

			// The score table always takes five places, and a null name is written as an empty
			// string.
			for (int i = 0; i < 5; ++i) {
				out.writeLong(scoreValues[i]);

				if (scoreNames[i] != null) {
					out.writeUTF(scoreNames[i]);
				} else {
					out.writeUTF("");
				}
			}

			baos.close();
			out.close();
			writeRecord("op", baos.toByteArray());
		} catch (IOException e) {
		}
	}

	/**
	 * Stores the whole payload as record 1 of the named store, creating the store when needed. If
	 * anything fails, the store is deleted, so the next load finds no store and falls back to
	 * defaults.
	 */
	public final void writeRecord(String storeName, byte[] record) {
		boolean hadError = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);

			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception e) {
			hadError = true;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}

				if (hadError) {
					RecordStore.deleteRecordStore(storeName);
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Handles the end of a game: in an arcade run a completed level advances
	 * to the next one, the game state is saved and the high-score table is
	 * updated. Then the target screen is shown.
	 *
	 * @param target       the screen to show (null = main menu)
	 * @param source       the screen that triggered the transition
	 * @param skipLevelUp  whether the level was completed
	 * @param screenKind   the type of screen being shown
	 */
	public final void switchScreen(MenuBox target, MenuBox source, boolean skipLevelUp, int screenKind) {
		boolean saveNeeded = false;
		GMIDlet.stopSound();
		isMenu = skipLevelUp;

		// With no levels loaded, every ending counts as a won level.
		if (levelCount == 0) {
			skipLevelUp = true;
		}

		if (target == null) {
			target = mainScreen;

		} else if (inGame && skipLevelUp) {
			// Arcade win: move on to the next opponent. While opponents remain, the match state is
			// saved into slot 0 and the screen offers exitItem and soundItem. After the last
			// opponent only backItem is offered, plus helpItem when there is a single level.
			currentLevel++;

			if (currentLevel < levelCount) {
				target.defaultItem = exitItem;
				target.secondaryItem = soundItem;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				try {
					// Slot 0 is the automatic save, which createLevelScreen labels with labels[39]
					// on the load list.
					Game.saveState(out);
					saveSlots[0] = baos.toByteArray();
				} catch (IOException e) {
				} finally {
					try {
						out.close();
					} catch (IOException ioex) {
					}
				}

				saveNeeded = true;
				target.listener = this;
			} else {
				target.defaultItem = backItem;

				if (levelCount == 1) {
					target.secondaryItem = helpItem;
					target.listener = this;
				}
			}

			// A new highest level also adds an opponent to itemOrder (resetMenu adds highestLevel
			// + 1 entries) and is saved at once. The result screen is then wrapped in a message
			// naming the next opponent, whose default item leads on to the original target.
			if (currentLevel > highestLevel && currentLevel < levelCount) {
				highestLevel = currentLevel;
				saveGame();
				MenuBox message = createScreen(7, null);
				message.appendItem(2, labels[44], 2);
				DrawItem levelName = new DrawItem(1, 47, null);
				labels[47] = characterNames[currentLevel];
				// Same last-opponent rule as drawItem's 0x8 branch, which draws tile 1 for this
				// case.
				if (currentLevel == levelCount - 1 && selectedOption == 0) {
					labels[47] = characterNames[currentLevel + 1];
				}
				levelName.y = 12;
				message.addItem(levelName);
				message.flags |= 0x8;
				message.addItem(new DrawItem(11, 0, itemStates[0]));
				message.defaultItem = new DrawItem(3, 0, target);
				message.refreshFocus();
				target = message;
			}
		} else if (inGame && !skipLevelUp) {
			target.defaultItem = backItem;
			target.secondaryItem = null;
		} else if (screenKind == 3) {
			target.defaultItem = backItem;
			target.secondaryItem = null;
		} else {
			target.defaultItem = backItem;
			target.secondaryItem = helpItem;
		}

		// Beating the last level wraps the target in one more message. For example, with 10
		// levels, a win at currentLevel 9 makes it 10 and shows infoTexts[5].
		if (inGame && skipLevelUp && currentLevel == levelCount) {
			MenuBox message = createScreen(7, null);
			message.appendItem(2, infoTexts[5], 2);
			DrawItem picture = new DrawItem(4, null, new byte[]{35, 17});
			picture.y = 8;
			message.addItem(picture);
			message.defaultItem = new DrawItem(3, 0, target);
			message.refreshFocus();
			target = message;
		}

		target.listener = this;

		if (inGame) {
			// In game mode 1, the run's score enters the table when the player lost or cleared
			// every level, but not after an ordinary win. saveGame then runs only once, even when
			// both the level save and the score need it.
			startTime = scoreBase;
			lastTick = System.currentTimeMillis();
			if (gameMode == 1 && (!skipLevelUp || skipLevelUp && currentLevel == levelCount)
					&& insertScore(startTime) >= 0) {
				saveNeeded = true;
			}

			if (saveNeeded) {
				saveGame();
			}
		}

		// The game is stopped only after the next screen is current; sound 2 follows a won level
		// and sound 3 a lost one.
		setCurrent(target);
		game.stop();
		game = null;
		GMIDlet.playSound(skipLevelUp ? 2 : 3);
	}

	/**
	 * Ends the splash screen once more than 2000 ms have passed since the
	 * reference time.
	 *
	 * @param reference the reference timestamp in milliseconds
	 * @return true if the splash screen had already ended before this call
	 */
	private boolean checkTimeout(long reference) {
		// Returns true only when the splash had already ended; the call that ends it returns
		// false. run() calls this between loading stages, so the splash ends at the first check
		// after 2000 ms, or at the end of loading, where run sets screenId to -2 itself.
		long elapsed = System.currentTimeMillis() - reference;

		if (screenId == -3 && elapsed > 2000L) {
			screenId = -2;
			clearSplash();
			repaint();
			serviceRepaints();

			return false;
		}

		if (screenId == -2) {
			return true;
		}

		return false;
	}

	/**
	 * Runs the whole start-up: splash, resources, saved data, languages and text, then the first
	 * menu. An IOException in the resource part skips the remaining resources, but the saved data
	 * and the text are still loaded afterwards.
	 */
	public final void run() {
		long splashStart = System.currentTimeMillis();
		if (loadStep == 0) {
			try {
				if (display.getCurrent() != this) {
					display.setCurrent(this);
				} else {
					repaint();
				}

				loadSplash();
				screenId = -3;
				repaint();
				serviceRepaints();

				try {
					DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream("/br"));
					splashImage = GMIDlet.readImage(imageStream, -1);
					imageStream.close();
				} catch (Exception e) {
				}

				MenuBox.display = display;
				MenuBox.canvas = this;
				// Layout of the level resource "/l" as read here: a skipped short, the key code
				// table, two bytes for image setup, the images, the level count, the cursor sprite
				// index, the ball stats, a skipped block, then the sounds.
				DataInputStream entryStream = new DataInputStream(this.getClass().getResourceAsStream("/fr"));
				GMIDlet.readEntryData(entryStream);
				entryStream.close();
				DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
				levelStream.readShort();
				levelStream.readFully(GMIDlet.keyCodes);
				byte nullIndex = levelStream.readByte();
				GMIDlet.initImages(levelStream.readByte(), nullIndex);
				checkTimeout(splashStart);

				DataInputStream loaderStream = new DataInputStream(this.getClass().getResourceAsStream("/lb"));
				loader = new Sprite();
				loader.readFrames(loaderStream);
				loader.refCount = 1;
				loader.loadImages();
				loaderStream.close();
				int imageIndex = 0;
				// The first three images are read before the loading screen is built, because
				// paint draws images 0 to 2 as the title above every menu.
				GMIDlet.readImage(levelStream, imageIndex++);
				GMIDlet.readImage(levelStream, imageIndex++);
				GMIDlet.readImage(levelStream, imageIndex++);
				splashImage = null;
				MenuBox loading = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				loading.textX = (getWidth() - 10) / 2;
				loading.bottomMargin = 0;
				DrawItem progress = new DrawItem(6, null, loader);
				// The progress sprite sits 50 pixels above the bottom on a 320-pixel screen,
				// offset by half of the height difference from 320 on other screens; a height of
				// 240 gives 190 + 40 = 230.
				progress.y = getHeight() - 50 + (320 - getHeight() >> 1);
				loading.addItem(progress);
				loading.refreshFocus();

				if (display.getCurrent() != this) {
					display.setCurrent(this);
				}

				setCurrent(loading);

				try {
					Thread.sleep(50L);
				} catch (InterruptedException iex) {
				}

				while (imageIndex < GMIDlet.imageCount) {
					GMIDlet.readImage(levelStream, imageIndex++);
					// Loader frames 0..9 track the image progress: with 30 images, the frame after
					// image 15 is 15 * 9 / 30 = 4.
					loader.selectVariant(0, imageIndex * 9 / GMIDlet.imageCount);
					repaint();
				}

				checkTimeout(splashStart);

				levelCount = levelStream.readByte();
				byte cursorSprite = levelStream.readByte();
				Game.ballStats = new byte[levelStream.readShort()];
				levelStream.read(Game.ballStats);

				// Remaining entries are read and ignored
				int skipCount = levelStream.readShort();
				while (--skipCount >= 0) {
					levelStream.readByte();
				}

				// Frames 10, 11 and 15 mark the later stages: level data, fonts and sprites.
				loader.selectVariant(0, 10);
				repaint();

				GMIDlet.readSounds(levelStream);
				levelStream.close();
				GMIDlet.readFonts(new DataInputStream(this.getClass().getResourceAsStream("/font")));
				loader.selectVariant(0, 11);
				repaint();

				checkTimeout(splashStart);

				DataInputStream spriteStream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
				short spriteCount = spriteStream.readShort();
				// Sprites go into a global table in file order, and cursorSprite, read from the
				// level data, is an index into it.
				Sprite.initSpriteTable(spriteCount);

				for (int i = 0; i < spriteCount; ++i) {
					Sprite sprite = new Sprite();
					sprite.readFrames(spriteStream);
					sprite.spriteIndex = i;
					Sprite.sprites[i] = sprite;
					repaint();
				}

				spriteStream.close();
				loader.selectVariant(0, 15);
				repaint();

				// The menu cursor is a copy of one of the table sprites and runs its own
				// animation.
				MenuBox.cursor = new Sprite(Sprite.sprites[cursorSprite]);
				MenuBox.cursor.loadImages();
				MenuBox.cursor.start();
				MenuBox.cursor.setAnimation(0, false);

				checkTimeout(splashStart);

				MenuBox.display = display;
				MenuBox.canvas = this;
				loader.stop();

			} catch (IOException ioex) {
			}

			DataInputStream saveStream = null;
			RecordStore store = null;
			boolean hadError = false;

			try {
				// Saved settings are read next. A missing or broken record deletes the "op" store,
				// and the null stream then makes the first read below fail, so defaults are used.
				store = RecordStore.openRecordStore("op", false);
				saveStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			} catch (Exception e) {
				hadError = true;
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (RecordStoreException e) {
					}
				}

				if (hadError) {
					try {
						RecordStore.deleteRecordStore("op");
					} catch (RecordStoreException e) {
					}
				}
			}

			scoreValues = new long[5];
			scoreNames = new String[5];

			try {
				GMIDlet.soundFlags = saveStream.readByte();
				playerName = saveStream.readUTF();
				playerTag = saveStream.readUTF();
				soundOn = saveStream.readBoolean();
				extraInfo = saveStream.readUTF();
				// A language index of -1, whether saved or left over after a failed read, triggers
				// locale detection further down.
				languageIndex = saveStream.readByte();
				highestLevel = saveStream.readByte();
				byte key = saveStream.readByte();
				byte shift = saveStream.readByte();

				// Mirror of saveGame's slot loop: decode undoes encode with the same key and
				// rotation sequence.
				for (int i = saveSlots.length - 1; i >= 0; --i) {
					short length = saveStream.readShort();
					byte[] slot = null;

					if (length > 0) {
						slot = new byte[length];

						for (int j = slot.length - 1; j >= 0; --j) {
							slot[j] = (byte) decode(key, shift, saveStream.readByte());
							key++;
							shift = (byte) ((shift + 1) % 8);
						}
					}

					saveSlots[i] = slot;
				}

				for (int i = 0; i < 5; ++i) {
					scoreValues[i] = saveStream.readLong();
					scoreNames[i] = saveStream.readUTF();
				}
			} catch (Exception e) {
				// A failed read clears the score table and sets highestLevel to 0; values read
				// before the failure are kept.
				for (int i = 0; i < 5; ++i) {
					scoreValues[i] = 0L;
					scoreNames[i] = null;
				}
				highestLevel = 0;
			} finally {
				if (saveStream != null) {
					try {
						saveStream.close();
					} catch (IOException e) {
					}
				}
			}

			// Setting 16 holds the value that challengesItem shows and changes.
			challenges = GMIDlet.getSoundFlag(16);

			// Each slot points its two label lines at labels 48 + i and 52 + i, which setEntry
			// fills; only slot 0 starts highlighted.
			for (int i = 0; i < 4; ++i) {
				byte[] slotState = itemStates[i];
				slotState[0] = (byte) (48 + i);
				slotState[1] = (byte) (52 + i);
				slotState[2] = 0;
				slotState[3] = 0;
				if (i == 0) {
					slotState[3] = 1;
				}
			}

			DataInputStream langStream = new DataInputStream(this.getClass().getResourceAsStream("/lang"));

			try {
				languageCodes = GMIDlet.readStringArray(langStream);
				languageCount = 0;

				// Keep only the languages whose text file exists
				for (int i = 0; i < languageCodes.length; ++i) {
					try {
						// A missing resource makes close() fail on a null stream, which drops that
						// language. Kept codes are packed to the front, so only indices below
						// languageCount are valid afterwards.
						new DataInputStream(this.getClass().getResourceAsStream("/text__" + languageCodes[i] + ".txt")).close();
						System.gc();
					} catch (Exception e) {
						languageCodes[i] = null;
						continue;
					}

					// Packs the kept codes to the front: after code i is checked, it moves to the
					// next free position. For example, with codes a, b and c and b missing, the
					// array starts a, c and languageCount is 2.
					languageCodes[languageCount++] = languageCodes[i];

					checkTimeout(splashStart);
				}

				langStream.close();
			} catch (Exception e) {
			}

			boolean languageDetected = false;

			// Locale detection picks the first kept code that prefixes the device locale, so
			// locale "de-DE" matches code "de". No match, or no locale, picks index 0.
			if (languageIndex < 0) {
				String locale = System.getProperty("microedition.locale");
				if (locale != null) {
					languageIndex = 0;

					while (languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex])) {
						++languageIndex;
					}

					if (languageIndex >= languageCount) {
						languageIndex = 0;
					}
				} else {
					languageIndex = 0;
				}

				languageDetected = true;
			}

			// loadText uses languageIndex directly, so this runs only after the block above has
			// set it.
			loadText();
			loader.selectVariant(0, 11);
			repaint();
			Sprite.spriteCountB = getWidth();
			mainScreen = createScreen(1, null);
			menuScreen = createScreen(2, mainScreen);
			loader.selectVariant(0, 12);
			repaint();
			int[] array = new int[]{22, 21};
			// Choice items for the settings screen. Their flags 13 and 28 are the handleAction
			// cases that store the chosen index as setting 3 or setting 16.
			settingsItem = new DrawItem(0, new int[]{22, 33, 34, 35}, null);
			settingsItem.flags = 13;
			settingsItem.lastHeight = 11 + 7;
			challengesItem = new DrawItem(0, array, null);
			challengesItem.flags = 28;
			challengesItem.lastHeight = 45 + 12;
			loader.selectVariant(0, 13);
			repaint();

			// Ends the splash here if no timeout check has done so already.
			if (screenId == -3) {
				screenId = -2;
			}

			// The language screen appears only on a first start (no saved language) and only when
			// there is more than one language to choose from.
			if (languageDetected && languageCount > 1) {
				languageScreen = createScreen(3, null);
				setCurrent(languageScreen);
			} else {
				setCurrent(mainScreen);
			}

			// Plays sound 0 when it was loaded, otherwise sound 6.
			if (GMIDlet.sounds[0] != null) {
				GMIDlet.playSound(0);
			} else {
				GMIDlet.playSound(6);
			}
		}
	}

	/**
	 * Builds one MenuBox per kind, as named in the case comments; every screen is 10 pixels
	 * narrower than the canvas. Screens without flag 0x200 get this canvas as listener and a focus
	 * refresh at the end. Kinds 6, 7 and 8 set their listener themselves.
	 */
	public MenuBox createScreen(int kind, MenuBox parentScreen) {
		MenuBox s = null;

		switch (kind) {
			case 1 -> {     // main menu
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.animate = true;
				// 256 is 0x100: setCurrent calls onKeyEvent(2) on screens with this bit whenever
				// they are shown.
				s.flags = 256;
				s.addItem(new DrawItem(0, 4, 1));
				s.addItem(new DrawItem(0, 3, 2));
				s.addItem(new DrawItem(0, 7, 3));
				s.addItem(new DrawItem(0, 8, 4));
				s.addItem(new DrawItem(0, 1, 5));
				// The shared items are created together with the main menu, so the main menu must
				// be built before any other screen or action uses them; run() builds it right
				// after loading the text.
				backItem = new DrawItem(0, 2, 17);
				helpItem = new DrawItem(0, 38, 8);
				exitItem = new DrawItem(0, 6, 24);
				closeItem = new DrawItem(3, 14, 16);
				// closeItem returns to the main menu until a settings screen points it at that
				// screen's own parent.
				closeItem.value = s;
				optionsItem = new DrawItem(0, 26, 11);
				soundItem = new DrawItem(0, 27, 12);
				s.onKeyEvent(2);
			}
			case 2 -> {     // menu shown during a game
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.animate = true;
				s.addItem(new DrawItem(0, 17, 6));
				s.addItem(new DrawItem(0, 38, 8));
				s.addItem(new DrawItem(0, 3, 2));
				s.addItem(new DrawItem(0, 7, 3));
				s.addItem(new DrawItem(0, 13, 29));
			}
			case 3 -> {     // language screen
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.animate = true;
				s.flags |= 0x2000;
				DrawItem item = null;
				// The language selector is added only when there is more than one language, and it
				// starts at the current language.
				if (languageCount > 1) {
					item = createItem(15);
					item.y = s.height / 10;
					item.setIndex(languageIndex);
					item.y = s.height >> 2;
					s.addItem(item);
				}
				s.secondaryItem = new DrawItem(3, 0, 16);
				s.secondaryItem.value = mainScreen;
			}
			case 4 -> {     // settings screen
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.flags |= 0x2000;
				s.animate = true;
				settingsItem.setIndex(GMIDlet.getSoundFlag(3));
				s.addItem(settingsItem);
				challengesItem.setIndex(GMIDlet.getSoundFlag(16));
				s.addItem(challengesItem);
				// The language can be changed here only while no match exists.
				if (game == null && languageCount > 1) {
					DrawItem item = createItem(15);
					item.setIndex(languageIndex);
					s.addItem(item);
				}
				s.secondaryItem = closeItem;
				// closeItem is shared, so each settings screen retargets it to its own parent when
				// built.
				closeItem.value = parentScreen;
			}
			case 5 -> {     // game modes, saved games and scores
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.animate = true;
				// 256 + 5 keeps the 0x100 bit, as on the main menu.
				s.flags = 256 + kind;
				s.addItem(new DrawItem(0, 40, 19));
				s.addItem(new DrawItem(0, 41, 20));
				s.addItem(new DrawItem(0, 42, 25));
				s.addItem(new DrawItem(0, 28, 22));
				s.addItem(new DrawItem(0, 26, 23));
				s.secondaryItem = new DrawItem(3, 14, mainScreen);
			}
			case 6 -> {    // information screens
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				// 4608 is 0x1200: 0x200 drops the title panel and the automatic listener setup at
				// the end of this method, and 0x1000 hides title image 0.
				s.flags = 4608;
				s.textX = 5;
				s.bottomMargin = 20;
				s.rowHeight = 20;
				s.listener = this;
			}
			case 7 -> {    // screens with messages
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				s.flags = 4608;
				s.textX = getWidth() - 10 >> 1;
				s.bottomMargin = 20;
				s.rowHeight = 17;
				s.listener = this;
			}
			case 8 -> {    // player setup
				int width = getWidth() - 10;
				String[] text = MenuBox.wrapText(infoTexts[1], width, 4);
				s = new MenuBox(width, getHeight(), -1, -1);
				// 5632 is 0x1600: the 0x1200 bits of message screens plus 0x400, which selects the
				// setup drawing in drawItem and the slot handling in keyPressed.
				s.flags = 5632;
				s.textX = 5;
				s.bottomMargin = 20;
				s.rowHeight = 20;
				s.listener = this;
				DrawItem item = new DrawItem(1, null, labels[42]);
				item.font = 2;
				item.x = width - GMIDlet.stringWidth(2, labels[42]) >> 1;
				item.y = 6;
				s.addItem(item);
				for (int i = 0; i < 4; ++i) {
					item = new DrawItem(11, 0, itemStates[i]);
					item.y = 6;
					s.addItem(item);
				}
				// When the help text wraps to more than one line, its first two lines are replaced
				// by infoTexts[7] and infoTexts[8]; any further wrapped lines stay.
				if (text.length > 1) {
					text[0] = infoTexts[7];
					text[1] = infoTexts[8];
				}
				for (int i = 0; i < text.length; i++) {
					item = new DrawItem(1, null, text[i]);
					item.font = 4;
					item.x = width - 10 - GMIDlet.stringWidth(4, text[i]) >> 1;
					s.addItem(item);
				}

				s.defaultItem = new DrawItem(0, 6, 21);
				s.secondaryItem = new DrawItem(0, 14, 17);
				s.refreshFocus();
			}
			case 9 -> {    // new player name
				s = createScreen(7, parentScreen);
				s.flags |= 0x20;
				s.addItem(new DrawItem(1, null, infoTexts[2]));
				s.addItem(new DrawItem(1, null, infoTexts[3]));

				s.appendItem(10, inputBuffer, 2);
				s.addItem(new DrawItem(1, null, ""));
				s.addItem(new DrawItem(1, null, infoTexts[4]));
				// The tile picker restarts at 1; a new name is stored with this value minus one.
				newPlayerTile[0] = 1;

				DrawItem item = new DrawItem(11, 0, newPlayerTile);
				s.addItem(item);
				s.animate = true;
				s.defaultItem = new DrawItem(3, 0, parentScreen);
				// Flag 27 makes handleAction store inputBuffer as a new player name when the
				// screen is confirmed.
				s.defaultItem.flags = 27;
				s.secondaryItem = new DrawItem(3, 14, parentScreen);
			}
			case 10 -> {    // loading screen of an arcade run
				s = createScreen(7, parentScreen);
				s.flags |= 0x40;
				s.animate = true;
				DrawItem item = new DrawItem(1, null, labels[41]);
				s.addItem(item);
				item = new DrawItem(11, 0, itemStates[0]);
				s.addItem(item);
				item = new DrawItem(11, 0, itemStates[1]);
				s.addItem(item);
				// Loading screens restart the loader animation from frame 0.
				loader.start();
				loader.selectVariant(0, 0);
			}
			case 11 -> {    // loading screen of a single game
				s = createScreen(7, parentScreen);
				s.flags |= 0x40;
				s.animate = true;
				DrawItem item = new DrawItem(1, null, labels[40]);
				s.addItem(item);
				item = new DrawItem(11, 0, itemStates[0]);
				s.addItem(item);
				item = new DrawItem(11, 0, itemStates[3]);
				s.addItem(item);
				loader.start();
				loader.selectVariant(0, 0);
			}
			case 12 -> {    // loading screen of a multi-player game
				s = createScreen(7, parentScreen);
				s.flags |= 0x40;
				s.animate = true;
				DrawItem item = new DrawItem(1, null, labels[42]);
				s.addItem(item);
				// itemStates[0][0] holds the player count minus one after handleAction case 21 has
				// packed the used slots.
				int itemCount = itemStates[0][0] + 1;
				for (int i = 0; i < itemCount; ++i) {
					item = new DrawItem(11, 0, itemStates[i]);
					s.addItem(item);
				}
				loader.start();
				loader.selectVariant(0, 0);
			}
			case 13 -> {   // two-choice screen
				s = createScreen(7, parentScreen);
				// Bit 0x10 makes keyPressed and drawItem treat this screen as a two-way choice
				// held in selectedOption.
				s.flags |= 0x10;
				DrawItem item = new DrawItem(1, null, labels[63]);
				s.addItem(item);
				item = new DrawItem(11, 0, itemStates[0]);
				s.addItem(item);
				s.defaultItem = new DrawItem(0, 6, 24);
				s.secondaryItem = new DrawItem(0, 14, 17);
				s.refreshFocus();
			}
			case 14 -> {   // quit confirmation
				String[] text = MenuBox.wrapText(labels[64], 127, 2);
				s = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				// Centres the text in the 135-pixel title panel that starts 142 pixels from the
				// right edge (midpoint width - 142 + 67), less the 5-pixel shift that paint
				// applies.
				s.textX = getWidth() - 142 + 67 - 5;
				s.rowHeight = 17;
				for (int i = 0; i < text.length; ++i) {
					s.addItem(new DrawItem(1, null, text[i]));
				}
				s.defaultItem = new DrawItem(0, 23, 7);
				s.secondaryItem = new DrawItem(3, 24, parentScreen);
			}
		}

		if (s != null && (s.flags & 0x200) == 0) {
			s.listener = this;
			s.refreshFocus();
		}

		return s;
	}

	/**
	 * Builds only type 15: a choice item made from languageCount copies of 12, with flags 15 so
	 * handleAction switches the language when the choice changes. Any other type returns null.
	 */
	private DrawItem createItem(int type) {
		DrawItem item = null;

		switch (type) {
			case 15 -> {    // language selector
				int[] n = new int[languageCount];
				for (int i = 0; i < languageCount; ++i) {
					n[i] = 12;
				}
				item = new DrawItem(0, n, null);
				item.flags = type;
				item.lastHeight = 11;
			}
		}

		return item;
	}

	/**
	 * Decimal text of a score, as shown in the score table.
	 */
	public static final String formatLong(long l) {
		String ret = Long.toString(l);

		return ret;
	}

	/**
	 * Handles a key in order: service-code capture, then the running match, then the current
	 * screen, whose flags choose extra handling before or instead of MenuBox.handleKey.
	 */
	public final void keyPressed(int key) {
		// After '#', the next three key codes are collected as characters: "57*" deletes the "op"
		// store, "58*" deletes the "pl" store, and any other code is dropped. The key that
		// completes a code is consumed, but '#' and the first two keys still reach the screen.
		if (codeMode) {
			codeBuffer.append((char) key);
			if (codeBuffer.length() == 3) {
				String code = codeBuffer.toString();
				if (!code.equals("56*") || game == null) {
					if (code.equals("57*")) {
						deleteStore(0);
					} else if (code.equals("58*")) {
						deleteStore(1);
					}
				}

				codeBuffer.setLength(0);
				codeMode = false;
				return;
			}
		} else if (key == Canvas.KEY_POUND) {
			codeMode = true;
		}

		if (screenId == 1) {
			// keyCodes[11] pauses the match and shows the in-game menu with sound stopped; every
			// other key goes to the game.
			if (key == GMIDlet.keyCodes[11]) {
				// pause the game and show the in-game menu
				game.pause();
				menuScreen.refreshFocus();
				setCurrent(menuScreen);
				Thread.yield();
				GMIDlet.stopSound();
			} else {
				game.keyPressed(key);
			}
		} else if (currentScreen != null) {
			boolean flag = false;

			if ((currentScreen.flags & 0x800) != 0) {
				// Here '4' and '6' page backward and forward as well, alongside the key
				// codes in keyCodes[9] and [10]. The arrow flags keep pageIndex between 0 and
				// screenPages.length - 1.
				if (key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[9]
						|| key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
					if (key == GMIDlet.keyCodes[10] || key == Canvas.KEY_NUM6) {
						if (currentScreen.showDownArrow) {
							currentScreen.showUpArrow = true;
							if (++pageIndex == screenPages.length - 1) {
								currentScreen.showDownArrow = false;
							} else {
								currentScreen.showDownArrow = true;
							}
						}
					} else {
						if (currentScreen.showUpArrow) {
							currentScreen.showDownArrow = true;
							if (--pageIndex == 0) {
								currentScreen.showUpArrow = false;
							} else {
								currentScreen.showUpArrow = true;
							}
						}
					}

					// Swaps the visible rows for the new page, and refreshFocus then works on that
					// page's items.
					currentScreen.items = screenPages[pageIndex];

					currentScreen.refreshFocus();
					flag = true;
				} else {
					currentScreen.handleKey(key);
				}
			} else if ((currentScreen.flags & 0x20) != 0) {
				// On the new-name screen, left and right change the tile only while the tile
				// picker has focus, keeping it between 1 and levelCount + 1; with 10 levels, the
				// right key stops at 11.
				if (currentScreen.focusedItem != null
						&& currentScreen.focusedItem.kind == 11) {
					if (key == GMIDlet.keyCodes[10]
							|| key == Canvas.KEY_NUM6) {
						if (newPlayerTile[0] <= levelCount) {
							newPlayerTile[0]++;
						}
					} else if (key == GMIDlet.keyCodes[9]
							|| key == Canvas.KEY_NUM4) {
						if (newPlayerTile[0] > 1) {
							newPlayerTile[0]--;
						}
					} else {
						currentScreen.handleKey(key);
					}
				} else {
					currentScreen.handleKey(key);
				}
			} else if ((currentScreen.flags & 0x400) != 0) {
				// Setup screen: up and down move the highlight among the four slots, left and
				// right change the focused slot's entry, and '*' opens the new-name screen.
				// keyCodes[3] is swallowed so it does not reach handleKey.
				byte previous = selectedItem;
				if (key == GMIDlet.keyCodes[7]
						|| key == GMIDlet.keyCodes[8]
						|| key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8) {
					if (key == GMIDlet.keyCodes[7]
							|| key == Canvas.KEY_NUM2) {
						if (selectedItem > 0) {
							selectedItem--;
							flag = true;
						}
					} else if (selectedItem < 3) {
						selectedItem++;
						flag = true;
					}
				} else if (key != GMIDlet.keyCodes[3]) {
					currentScreen.handleKey(key);
				}

				// The highlight moves by clearing the flag on the old slot and setting it on the
				// new one; the slot contents stay.
				if (flag) {
					setEntry(previous, null, null, 0, 0);
					setEntry(selectedItem, null, null, 0, 1);
				}

				if (key == GMIDlet.keyCodes[10]
						|| key == GMIDlet.keyCodes[9]
						|| key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
					// The highlight byte is read first, so setEntry below keeps it when it
					// replaces the slot's name and tile.
					int position = itemStates[selectedItem][4];
					byte highlighted = itemStates[selectedItem][3];
					if ((key == GMIDlet.keyCodes[10]
							|| key == Canvas.KEY_NUM6) && position < itemOrder.length - 1) {
						position++;
						flag = true;
					}

					if ((key == GMIDlet.keyCodes[9]
							|| key == Canvas.KEY_NUM4) && position > 0) {
						position--;
						flag = true;
					}

					if (flag) {
						// Decodes an itemOrder entry into a type (high part) and an index (low
						// byte). For example, 258 is type 1 with index 2, shown as
						// characterNames[2] with tile 3, while 512 is type 2, an empty slot with
						// tile -1.
						int entry = itemOrder[position];
						int type = entry >> 8;
						int index = entry & 0xff;
						switch (type) {

							case 0 -> setEntry(selectedItem, labels[45], playerNames[index], playerTiles[index], highlighted);

							case 1 -> setEntry(selectedItem, labels[46], characterNames[index], index + 1, highlighted);

							case 2 -> setEntry(selectedItem, " ", labels[20], -1, highlighted);
						}

						itemStates[selectedItem][4] = (byte) position;
					}
				}

				if (key == Canvas.KEY_STAR) {
					handleAction(new DrawItem(3, 0, 26), currentScreen);
				}
			} else if ((currentScreen.flags & 0x10) != 0) {
				// Two-choice screen: left and right move selectedOption between 0 and 1.
				if (key == GMIDlet.keyCodes[10] || key == Canvas.KEY_NUM6) {
					if (selectedOption < 1) {
						selectedOption++;
						flag = true;
					}
				} else if (key == GMIDlet.keyCodes[9] || key == Canvas.KEY_NUM4) {
					if (selectedOption > 0) {
						selectedOption--;
						flag = true;
					}
				} else {
					currentScreen.handleKey(key);
				}
			} else {
				currentScreen.handleKey(key);
			}

			// Repaints only when a branch above changed state.
			if (flag) {
				repaint();
			}
		}
	}

	/**
	 * Key releases matter only during a match.
	 */
	public final void keyReleased(int key) {
		if (screenId == 1) {
			game.keyReleased(key);
		}
	}

	/**
	 * Rebuilds the list of choices for the player slots, optionally resetting
	 * all slots first.
	 *
	 * @return position of the last player name in itemOrder
	 */
	private final int resetMenu(boolean reset) {
		// With reset, every slot becomes empty (tile -1 and position 0, which is the 512 entry),
		// and slot 0 takes the highlight.
		if (reset) {
			for (int i = 0; i < 4; i++) {
				byte[] slot = itemStates[i];
				slot[0] = (byte) (48 + i);
				slot[1] = (byte) (52 + i);
				setEntry(i, " ", labels[20], -1, i == 0 ? 1 : 0);
				slot[4] = (byte) 0;
			}

			selectedItem = 0;
		}

		// itemOrder holds the empty choice, every player name, and one opponent per level reached.
		// For example, 2 names with highestLevel 1 give [512, 0, 1, 256, 257], and the method
		// returns 2.
		itemOrder = new int[1 + playerNames.length + (highestLevel + 1)];
		int itemCount = 0;
		itemOrder[itemCount++] = 512;

		for (int i = 0; i < playerNames.length; i++) itemOrder[itemCount++] = i;

		int lastNameIndex = itemCount - 1;

		for (int i = 0; i < highestLevel + 1; i++) itemOrder[itemCount++] = 256 + i;

		return lastNameIndex;
	}

	/**
	 * Carries out the action whose code is in item.flags, then loads or writes the chosen slot on
	 * the save-slot lists. The cases that start a game show a loading screen first, yield, and
	 * only then build and start a Game.
	 */
	public final void handleAction(DrawItem item, MenuBox parentScreen) {
		if (item == null) {
			return;
		}

		switch (item.flags) {

			case 1 -> setCurrent(createScreen(5, parentScreen));

			case 2 -> setCurrent(createScreen(4, parentScreen));

			case 3 -> loadTextPage(8, parentScreen);

			case 4 -> loadTextPage(9, parentScreen);

			case 5 -> midlet.exit();

			// A null target makes setCurrent resume the running match.
			case 6 -> {
				setCurrent(null);
				GMIDlet.playSound(1);
			}

			// Leaves the match for the main menu and ends the arcade run.
			case 7 -> {
				setCurrent(mainScreen);
				game.stop();
				game = null;
				inGame = false;
				GMIDlet.playSound(0);
			}

			case 8 -> {
				// Restarts a running match in place; without one, starts a fresh single-player
				// game at the current level.
				int gameType = 1;
				int playerCount = 1;
				if (game != null) {
					game.resetGame();
					setCurrent(null);
					break;
				}

				MenuBox screen = createScreen(11, currentScreen);
				screen.refreshFocus();
				setCurrent(screen);
				Thread.yield();
				game = new Game(this);
				game.init(getWidth(), getHeight(), currentLevel, difficulty, players, playerCount, gameType);
				game.start();
			}

			case 9 -> {
				// Confirmation screen before the scores are cleared; clearItem is created once and
				// reused.
				MenuBox screen = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
				screen.textX = screen.width / 2;
				screen.rowHeight = 17;
				String[] text = MenuBox.wrapText(labels[30], 127, 2);
				screen.textX = getWidth() - 142 + 67 - 5;
				screen.rowHeight = 17;
				for (int i = 0; i < text.length; ++i) {
					screen.addItem(new DrawItem(1, null, text[i]));
				}
				if (clearItem == null) {
					clearItem = new DrawItem(0, 23, 10);
				}
				screen.defaultItem = clearItem;
				screen.secondaryItem = new DrawItem(3, 24, parentScreen);
				screen.listener = this;
				screen.refreshFocus();
				setCurrent(screen);
			}

			case 10 -> {
				// Clearing replaces both score arrays with zeros and nulls, stores that at once,
				// and shows the now empty table.
				scoreValues = new long[5];
				scoreNames = new String[5];
				startTime = 0L;
				saveGame();
				MenuBox screen = createScoreScreen(-1, -1);
				screen.defaultItem = new DrawItem(3, 0, mainScreen);
				screen.secondaryItem = null;
				setCurrent(screen);
			}

			// Codes 11 and 23 open the list of saved games in load mode; code 12 opens the same
			// list in save mode.
			case 11, 23 -> {
				levelScreen = createLevelScreen(true, parentScreen);
				setCurrent(levelScreen);
			}

			case 12 -> {
				scoreScreen = createLevelScreen(false, parentScreen);
				setCurrent(scoreScreen);
			}

			// Stores the chosen settings index as setting 3.
			case 13 -> GMIDlet.setSoundLevel(3, item.getIndex());

			case 15 -> {
				if (languageCount > 1) {
					// Changing the language reloads all text and relabels the open screen straight
					// away.
					languageIndex = (byte) item.getIndex();
					loadText();
					currentScreen.updateLabels();
				}
			}

			case 16 -> saveGame();

			case 17 -> setCurrent(mainScreen);

			case 19 -> {
				// Single game: gameType is 1 for code 19. Slot 0 shows playerNames[0] with its
				// tile on the loading screen.
				int gameType = item.flags - 18;
				int playerCount = 1;
				selectedOption = 0;
				players[0] = 0;
				labels[48] = playerNames[0];
				inGame = false;
				byte[] slot = itemStates[0];
				labels[52] = playerNames[0];
				slot[0] = (byte) 0;
				slot[1] = (byte) 52;
				slot[2] = playerTiles[selectedOption];
				slot[3] = (byte) 0;
				if (item.flags == 19) {
					slot = itemStates[3];
					// A count of -1 makes drawItem's 0x40 branch draw the wrapped infoTexts[6]
					// text, instead of a player row, for this item on the loading screen.
					slot[0] = (byte) -1;
					slot[2] = (byte) 6;
				}

				try {
					Game.loadState((DataInputStream) null);
				} catch (IOException ioex) {
				}

				MenuBox screen = createScreen(11, currentScreen);
				difficulty = 0;
				screen.refreshFocus();
				setCurrent(screen);
				Thread.yield();
				game = new Game(this);
				game.init(getWidth(), getHeight(), currentLevel, difficulty, players, playerCount, gameType);
				game.start();
			}

			case 20 -> {
				// Sets up an arcade run: level, score, option and difficulty are reset, and the
				// two-choice screen then picks which of the first two player names plays.
				gameMode = 1;
				currentLevel = 0;
				scoreBase = 0;
				selectedOption = 0;
				difficulty = 0;
				MenuBox screen = createScreen(13, currentScreen);
				screen.refreshFocus();
				setCurrent(screen);
			}

			case 21 -> {
				// A match that still exists is stopped and the memory collected before the new one
				// is created.
				if (game != null) {
					game.stop();
					game = null;
					Thread.yield();
					System.gc();
					Thread.yield();
				}

				int playerCount = 0;
				int gameType = item.flags - 18;
				difficulty = 0;
				inGame = false;

				// Every slot whose entry is a name or an opponent (type below 2) becomes a player.
				// For example, an opponent with tile 3 in slot 2 packs as 256 + (3 << 16) + 2 =
				// 196866.
				for (int i = 0; i < 4; i++) {
					byte[] slot = itemStates[i];
					int type = itemOrder[slot[4]] >> 8;
					byte tile = slot[2];
					if (type < 2) {
						players[playerCount] = (type << 8) + (tile << 16) + i;
						playerCount++;
					}
				}

				// Nothing starts when all four slots are empty.
				if (playerCount == 0) {
					break;
				}

				// Move the used slots to the front
				int target = 0;
				for (int i = 0; i < 4; i++) {
					byte[] slot = itemStates[i];

					if (itemOrder[slot[4]] >> 8 < 2) {
						itemStates[i][0] = (byte) (playerCount - 1);
						itemStates[i][3] = (byte) target;
						if (target < i) {
							itemStates[target][0] = itemStates[i][0];
							itemStates[target][2] = itemStates[i][2];
							itemStates[target][3] = itemStates[i][3];
						}

						labels[52 + target] = labels[48 + i];
						target++;
					}
				}

				MenuBox screen = createScreen(12, currentScreen);
				screen.refreshFocus();
				setCurrent(screen);
				Thread.yield();
				game = new Game(this);
				game.init(getWidth(), getHeight(),
						currentLevel, difficulty, players,
						playerCount, gameType);
				game.start();
			}

			case 22 -> {
				MenuBox screen = createScoreScreen(-1, -1);
				screen.defaultItem = new DrawItem(3, 0, parentScreen);
				if (scoreValues[0] == 0L) {
					screen.defaultItem = null;
				} else {
					scoresResetItem = new DrawItem(0, 29, 9);
					screen.defaultItem = scoresResetItem;
				}
				screen.secondaryItem = new DrawItem(3, 14, parentScreen);
				screen.refreshFocus();
				setCurrent(screen);
			}

			case 24 -> {
				// Starts the next arcade match: the chosen player against
				// characterNames[currentLevel], with gameMode 1, and the Game receives mode 2.
				gameMode = 1;
				int mode;
				if (game != null) {
					mode = game.mode;
					game.stop();
					game = null;
					Thread.yield();
					System.gc();
					Thread.yield();
				} else {
					mode = item.flags - 18;
				}
				mode = 1;
				players[0] = 0;
				labels[48] = playerNames[0];
				inGame = true;
				int playerCount = 2;
				// Opponent descriptor: 257 is type 1 in slot 1, and the tile currentLevel + 1 goes
				// into bits 16 and up; level 2 gives 257 + 196608.
				players[1] = 257 + (currentLevel + 1 << 16);
				labels[49] = characterNames[currentLevel];
				mode = 2;
				MenuBox screen = createScreen(10, currentScreen);
				byte[] slot = itemStates[0];
				labels[48] = playerName = playerNames[selectedOption];
				slot[0] = (byte) 0;
				slot[1] = (byte) 48;
				slot[2] = playerTiles[selectedOption];
				slot[3] = (byte) 0;

				if (playerCount > 1) {
					slot[0] = (byte) 1;
					slot = itemStates[1];
					labels[49] = characterNames[currentLevel];
					slot[0] = (byte) 1;
					slot[1] = (byte) 49;
					slot[2] = (byte) (currentLevel + 1);
					slot[3] = (byte) 1;
					// At level 9 with option 0, the opponent shown becomes characterNames[10] with
					// tile 0.
					if (currentLevel == 9 && selectedOption == 0) {
						labels[49] = characterNames[10];
						slot[2] = (byte) 0;
					}
				}

				screen.refreshFocus();
				setCurrent(screen);
				Thread.yield();
				game = new Game(this);
				game.init(getWidth(), getHeight(), currentLevel, difficulty, players, playerCount, mode);
				game.start();
			}

			case 25 -> {
				// Player setup starts from empty slots every time it is opened.
				resetMenu(true);
				setCurrent(createScreen(8, parentScreen));
			}

			case 26 -> {
				MenuBox screen = createScreen(9, parentScreen);
				screen.refreshFocus();
				setCurrent(screen);
			}

			case 27 -> {
				String name = inputBuffer.toString();
				if (name != null && name.length() > 0) {
					addEntry(inputBuffer.toString(), (byte) (newPlayerTile[0] - 1));
					savePrefs();

					// Shift slots that point past the inserted name
					for (int i = 0; i < 4; i++) {
						if (itemStates[i][2] > 0) {
							byte position = itemStates[i][4];
							if ((itemOrder[position] >> 8) == 1) {
								itemStates[i][4]++;
							}
						}
					}

					// addEntry appends, so after the rebuild the last name entry is the one just
					// added; the focused slot is set to it and highlighted.
					int lastNameIndex = resetMenu(false);
					inputBuffer.setLength(0);
					int nameIndex = itemOrder[lastNameIndex] & 0xff;
					setEntry(selectedItem, labels[45], playerNames[nameIndex], playerTiles[nameIndex], 1);
					itemStates[selectedItem][4] = (byte) lastNameIndex;
				}
			}

			case 28 -> {
				GMIDlet.setSoundLevel(16, item.getIndex());
				// challenges mirrors setting 16, so other code can read it directly.
				challenges = GMIDlet.getSoundFlag(16);
			}

			case 29 -> {
				MenuBox screen = createScreen(14, parentScreen);
				screen.refreshFocus();
				setCurrent(screen);
			}
		}

		// A choice on the load list (any item other than kind 3) loads that slot's state, reloads
		// the string tables if the game mode changed, and starts the match through exitItem.
		if (levelScreen != null && parentScreen == levelScreen && item.kind != 3) {
			int slot = 0;

			// find the save slot of the chosen item
			for (; item != saveItems[slot]; ++slot) {
			}

			if (item != null) {
				// The mode before loading is kept so that loadStrings can compare it with gameMode
				// after loadState.
				int previousMode = gameMode;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveSlots[slot]));

				try {
					Game.loadState(in);
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					try {
						in.close();
					} catch (IOException ioex) {
					}
				}

				inGame = true;
				loadStrings(previousMode);
				handleAction(exitItem, parentScreen);
			}
		} else if (scoreScreen != null && parentScreen == scoreScreen
				&& item.kind != 3) {
			// On the save list, the current match state goes into the chosen slot and the
			// automatic slot 0 is emptied. Everything is then stored, and the screen named by the
			// list's secondary item is shown again.
			int slot = 0;

			// find the save slot of the chosen item
			for (; item != saveItems[slot]; ++slot) {
			}

			if (item != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				try {
					Game.saveState(out);
					saveSlots[0] = null;
					saveSlots[slot] = baos.toByteArray();
				} catch (IOException ioex) {
				} finally {
					try {
						out.close();
					} catch (IOException ioex) {
					}
				}

				saveGame();
				MenuBox parent = (MenuBox) parentScreen.secondaryItem.value;
				parent.secondaryItem = backItem;
				setCurrent(parent);
			}
		}
	}

	/**
	 * Reloads every table except labels from openDataStream(-1), in loadText's order, but only
	 * when mode differs from gameMode. A read error leaves the remaining tables unchanged, except
	 * characterNames and introPages, which were cleared first.
	 */
	private void loadStrings(int mode) {
		// Reload the string tables when the game mode changed
		if (gameMode != mode) {
			characterNames = null;
			introPages = null;

			try {
				DataInputStream in = openDataStream(-1);
				characterNames = GMIDlet.readStringArray(in);
				lowRollRemarks = GMIDlet.readStringArray(in);
				goodRollRemarks = GMIDlet.readStringArray(in);
				matchEndRemarks = GMIDlet.readStringArray(in);
				introPages = GMIDlet.readStringArray(in);
				ballTexts = GMIDlet.readStringArray(in);
				infoTexts = GMIDlet.readStringArray(in);
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Switches screens. A MenuBox target becomes currentScreen and is repainted at once, while
	 * null leaves the menus and resumes the match. Leaving a paged screen frees image 7, showing
	 * the main menu loads the player names once, and the save-slot item list survives only while a
	 * slot list is shown.
	 */
	public final void setCurrent(MenuBox target) {
		if (currentScreen != null && (currentScreen.flags & 0x800) != 0 && (target == null || (target.flags & 0x800) == 0)) {
			GMIDlet.images[7] = null;
		}

		// Player names are loaded the first time the main menu is shown, because the defaults need
		// characterNames, which exists only after loadText.
		if (target != null && target == mainScreen && !initialized) {
			initialized = true;
			loadPrefs();
		}

		if (pendingScreen == currentScreen) {
			pendingScreen = null;
		}

		if (target != levelScreen && target != scoreScreen) {
			saveItems = null;
		}

		if (target != null) {
			currentScreen = target;
			// A match interrupted by a menu is marked 2, so paint draws the menu instead of the
			// game.
			if (screenId == 1) {
				screenId = 2;
			}
			currentScreen.updateLabels();
			Sprite.spriteCountA = -1073741823;
			Sprite.spriteCountB = 2147483647;

			if (currentScreen != levelScreen) {
				levelScreen = null;
			} else if (currentScreen != scoreScreen) {
				scoreScreen = null;
			}

			if ((currentScreen.flags & 0x100) != 0) {
				currentScreen.onKeyEvent(2);
			}

			repaint();
			serviceRepaints();
		} else {
			// A null target returns to the running game. game must already be set, because
			// it is resumed here.
			MenuBox.animThread = null;
			screenId = 1;
			Sprite.spriteCountA = 0;
			Sprite.spriteCountB = getWidth();
			game.resume();
		}
	}

	/**
	 * Inserts by carrying the new score down the table, swapping it at each place with any smaller
	 * score and going on with the displaced one. For example, [500, 300, 200, 0, 0] plus 250 gives
	 * [500, 300, 250, 200, 0] and returns 2; names move with their scores. Returns -1 for a score
	 * of 0 or one that does not beat a full table.
	 */
	public final int insertScore(long score) {
		int bestRank = Integer.MAX_VALUE;

		if (score > 0L && (score > scoreValues[4] || scoreValues[4] == 0L)) {
			String name = playerName;

			for (int i = 0; i < 5; ++i) {
				if (score > scoreValues[i]) {
					long tmpScore = scoreValues[i];
					scoreValues[i] = score;
					score = tmpScore;

					String tmpName = scoreNames[i];
					scoreNames[i] = name;
					name = tmpName;

					bestRank = Math.min(i, bestRank);
				}
			}
		}

		return bestRank == Integer.MAX_VALUE ? -1 : bestRank;
	}

	/**
	 * An empty table (top score 0) shows the wrapped labels[5] text in the title panel. Otherwise
	 * there is one row per score up to the first 0, such as "1: " beside "name 500", with a label
	 * width of 72.
	 */
	public final MenuBox createScoreScreen(int elementCount, int width) {
		MenuBox menu = new MenuBox(getWidth() - 10, getHeight(), width, -1);
		menu.heightLimit = 110;

		if (scoreValues[0] == 0L) {
			String[] lines = MenuBox.wrapText(labels[5], 127, 2);
			menu.textX = getWidth() - 142 + 67 - 5;
			menu.rowHeight = 17;

			for (int i = 0; i < lines.length; ++i) {
				menu.addItem(new DrawItem(1, null, lines[i]));
			}
		} else {
			int labelWidth = 72;
			menu.flags |= 0x2000;
			menu.textX = getWidth() - 20 - labelWidth;

			for (int i = 0; i < 5; ++i) {
				if (scoreValues[i] == 0L) {
					break;
				}

				String name = scoreNames[i];

				DrawItem item = new DrawItem(7,
						(i + 1) + ": ",
						(name != null ? name : "") + " " + formatLong(scoreValues[i]),
						labelWidth);
				item.font = 2;
				menu.addItem(item);
			}
		}

		menu.refreshFocus();
		menu.listener = this;

		return menu;
	}

	/**
	 * Lists the five save slots. In load mode (isLevelSelect true) only filled slots appear, slot
	 * 0 is renamed with labels[39], and a slot is selectable only when readSaveInfo reports
	 * saveVersion or 1. In save mode slot 0 is left out and slots 1 to 4 always appear, empty ones
	 * as icons. saveItems[i] keeps each selectable item so handleAction can find its slot.
	 */
	public final MenuBox createLevelScreen(boolean isLevelSelect, MenuBox parent) {
		MenuBox menu = new MenuBox(getWidth() - 10, getHeight(), -1, -1);
		menu.animate = true;
		menu.flags |= 0x2000;
		menu.heightLimit = 140;

		try {
			// Parse up to 5 save slots
			saveItems = new DrawItem[5];
			int count = 0;

			for (int i = 0; i < 5; i++) {
				if (saveSlots[i] == null || (!isLevelSelect && i <= 0)) {
					if (!isLevelSelect && i > 0) {
						saveItems[i] = menu.appendItemIcon(0, 20, null);
					}
				} else {
					String[] info = new String[2];
					boolean selectable = false;
					DataInputStream reader = new DataInputStream(new ByteArrayInputStream(saveSlots[i]));

					try {
						int level = Game.readSaveInfo(reader, info);
						selectable = !isLevelSelect || level == saveVersion || level == 1;
						count++;

						if (selectable) {
							if (i == 0) {
								info[1] = info[0];
								info[0] = labels[39];
							}
							saveItems[i] = menu.appendItem(8, info, 2);
						} else {
							menu.appendItem(2, info, 2);
						}
					} catch (IOException fex) {
						// Slot data is corrupt/truncated — clear it
						saveSlots[i] = null;
						selectable = false;

						if (!isLevelSelect && i > 0) {
							saveItems[i] = menu.appendItemIcon(0, 20, null);
						}
					} finally {
						reader.close();
						reader = null;
					}
				}
			}

			// With nothing to load, a placeholder icon row is shown instead.
			if (isLevelSelect && count == 0) {
				menu.appendItemIcon(1, 20, null);
			}

			menu.secondaryItem = new DrawItem(3, 14, parent);
			((DrawItem) menu.items.elementAt(0)).y = 3;
		} catch (IOException ioex) {
		}

		// If an error stopped the list before the back item was set, a default item still leads
		// back to parent.
		if (menu.secondaryItem == null) {
			menu.defaultItem = new DrawItem(3, 0, parent);
		}

		menu.refreshFocus();
		menu.listener = this;

		return menu;
	}

	// -- helpers ---------------------------------------------------------

	/** Obfuscates one byte of saved game data. */
	public static final int encode(int key, int shift, int value) {
		// XORs the byte with the key, then rotates the low 8 bits right by shift (0..7). For
		// example, value 1 with key 3 and shift 1: 1 ^ 3 = 2, and rotating right by 1 gives 1.
		int mixed = value ^ key;
		return 0xff & ((0xff & mixed) >> shift | mixed << 8 - shift);
	}

	/** Reverses {@link #encode(int, int, int)}. */
	public static final int decode(int key, int shift, int value) {
		// Rotates left by shift, then XORs with the key; & binds tighter than ^, so the key is
		// applied after masking. Value 1 with shift 1 gives 2, and 2 ^ 3 = 1, which undoes the
		// example in encode.
		return 0xff & ((0xff & value) >> 8 - shift | value << shift) ^ key;
	}

	public static final void deleteStore(int store) {
		// Service-code helper for keyPressed: any positive argument deletes the player names in
		// "pl", and anything else deletes the settings, saves and scores in "op".
		if (store > 0) {
			try {
				RecordStore.deleteRecordStore("pl");
			} catch (RecordStoreException e) {
			}
		} else {
			try {
				RecordStore.deleteRecordStore("op");
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * The result is null when the "le" store or its record is missing, and the store is then
	 * deleted; callers inside a try block turn the null into a caught failure.
	 */
	public static final DataInputStream openDataStream(int index) throws IOException {
		if (gameMode == 1) {
			// Game mode 1 reads bundled resources
			if (index >= 0) {
				return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + index));
			}
			DataInputStream file = new DataInputStream(midlet.getClass()
					.getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));

			// Skip the first section of the text file
			for (int i = 0; i < 1; i++) {
				// Skips the labels section, so the caller's reads start at characterNames, in the same
				// order that loadText uses.
				int count = file.readShort();

				for (int j = 0; j < count; j++) {
					file.skipBytes(file.readShort());
				}
			}
			return file;
		}

		// Other modes read from the "le" record store
		boolean hasError = false;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("le", false);
			// Record 2 holds the text tables and record 3 + index holds the data for that level
			// index. The bytes are already copied into memory, so closing the store in finally
			// does not affect the returned stream.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(index >= 0 ? 3 + index : 2)));
		} catch (Exception e) {
			hasError = true;
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();

					if (hasError) {
						RecordStore.deleteRecordStore("le");
					}
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Loads all string tables of the selected language. Falls back to the
	 * first language if the text file cannot be read.
	 */
	private synchronized void loadText() {
		// Reads the eight tables in file order. The fallback retries once with language 0, and a
		// failure there leaves whatever tables were read so far.
		try {
			DataInputStream in = new DataInputStream(
					this.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
			labels = null;
			labels = GMIDlet.readStringArray(in);
			characterNames = null;
			characterNames = GMIDlet.readStringArray(in);
			lowRollRemarks = null;
			lowRollRemarks = GMIDlet.readStringArray(in);
			goodRollRemarks = null;
			goodRollRemarks = GMIDlet.readStringArray(in);
			matchEndRemarks = null;
			matchEndRemarks = GMIDlet.readStringArray(in);
			introPages = null;
			introPages = GMIDlet.readStringArray(in);
			ballTexts = null;
			ballTexts = GMIDlet.readStringArray(in);
			infoTexts = null;
			infoTexts = GMIDlet.readStringArray(in);
			in.close();
			in = null;
		} catch (Exception e) {
			if (languageIndex != 0) {
				languageIndex = 0;
				loadText();
			}
		}
	}

	/** Draws the splash logo centred, with border images along the top and bottom. */
	public void drawSplash() {
		int width = getWidth();
		int height = getHeight();

		GMIDlet.graphics.setColor(255, 255, 255);
		GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

		if (splashTop != null && splashBottom != null) {
			GMIDlet.graphics.setClip(0, 0, width, height);

			int topWidth = splashTop.getWidth();
			int topHeight = splashTop.getHeight();

			// The logo is centred, then the border image is tiled across the top row and the
			// bottom row; a 64-pixel border on a 240-pixel screen is drawn at x 0, 64, 128 and
			// 192.
			GMIDlet.graphics.drawImage(splashTop, width - topWidth >> 1, height - topHeight >> 1, Graphics.TOP | Graphics.LEFT);

			int borderWidth = splashBottom.getWidth();
			int borderHeight = splashBottom.getHeight();
			int topBorderY = 0;

			for (int x = 0; x < width; x += borderWidth) {
				GMIDlet.graphics.drawImage(splashBottom, x, topBorderY, Graphics.TOP | Graphics.LEFT);
			}

			int bottomBorderY = height - borderHeight;

			for (int i = 0; i < width; i += borderWidth) {
				GMIDlet.graphics.drawImage(splashBottom, i, bottomBorderY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Drops both splash images once checkTimeout ends the splash, so their memory can be
	 * reclaimed.
	 */
	public void clearSplash() {
		splashTop = null;
		splashBottom = null;
	}

	/**
	 * Reads the logo and then the border from resource "/lm"; on an error, drawSplash shows only
	 * the white background.
	 */
	public void loadSplash() {
		try {
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/lm"));
			splashTop = GMIDlet.readImage(in, -1);
			splashBottom = GMIDlet.readImage(in, -1);
			in.close();
		} catch (Exception e) {
		}
	}
}
