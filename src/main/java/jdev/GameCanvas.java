/*
 * Loads game data from a packed resource file, runs the game thread that steps through splash,
 * main menu, play and exit states, and draws each screen with its modal overlays. The constructor
 * reads the header tables. Later loaders reopen the file and skip to offsets from resourceTable,
 * and updateImageRefs reference-counts images that it reads from a second file. Key events update
 * heldKey, keyRepeat, pressDelay and releaseTimer. Each blocking loop (openMenu, openTable,
 * openDialog, runTextMenu, showQuests, runSelectLoop) consumes them through pollInput on the game
 * thread and redraws with repaintNow. paint chooses what to draw from state, the panels flags and
 * the open text box or menu, so a loop shows its view by setting those fields before it repaints.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * When false, openMenu ignores the cancel keys -8 and -7, and drawMenuOverlay leaves out the
	 * bottom-right soft-key sprite.
	 */
	private boolean cancelable;
	/**
	 * Gates the image-loading progress bar that paint draws.
	 */
	private boolean showLoadScreen;
	/**
	 * Set by hideNotify and cleared by showNotify; while it is set, run idles in 50 ms sleeps
	 * instead of stepping the state machine.
	 */
	private boolean hidden;
	/**
	 * Ends the main loop of run once the exit splash has played.
	 */
	private boolean finished;
	public int rowHeight;
	public int columnWidth;
	public String[] columnNames;
	/**
	 * Defaults only; the constructor replaces both with the real canvas size, and every clip reset
	 * and off-screen test reads these static values.
	 */
	static short screenHeight = 220;
	static short screenWidth = 176;
	/**
	 * Overlays drawn on top of the game screen: index 0 is the openTable grid, 1 the showQuests
	 * box and 2 the openDialog list.
	 */
	boolean[] panels;
	/**
	 * Indexed by image id; an entry stays null until updateImageRefs loads it and goes back to
	 * null when its count drops to zero or below.
	 */
	protected Image[] images;
	public int bottomIndex;
	public int colCount;
	protected Font font;
	/**
	 * Frame shown by the cursor sprites in drawPopupList; openMenu sets it to 5 on each key so
	 * frames 5..7 replay.
	 */
	int spriteFrame;
	private Battle model;
	/**
	 * Compared with bits 10-15 of spriteInfo to choose the tile sprite that drawDialog shows.
	 */
	byte selectedType;
	private int[] messageIcon;
	/**
	 * Pairs of (device code, game code) from the optional header block; keyPressed replaces a code
	 * with the partner of the first pair that matches.
	 */
	private byte[] keyMap;
	public String[] rowNames;
	public int indentWidth;
	public String[][] cells;
	Player player;
	/**
	 * Two ints per sprite. The first holds the image id in bits 24-31 and source x and y, each
	 * biased by 2048, in bits 12-23 and 0-11. The second holds the transform in bits 24-31, the
	 * width in bits 12-23 and the height in bits 0-11.
	 */
	private int[] spriteData;
	/**
	 * Direction of the wipe that paint draws, 0..3, or -1 for none.
	 */
	private byte transition;
	/**
	 * Lists of packed sprite parts, referred to by a frame entry whose top bit is set.
	 */
	protected int[][] partGroups;
	protected int[] globalScripts;
	/**
	 * Reference count per image, each starting at 1; the load pass of updateImageRefs keeps every
	 * image whose count is above zero.
	 */
	private byte[] imageRefs;
	private short menuHeight;
	private byte optionIndex;
	private byte menuFlags;
	private short menuWidth;
	private short menuY;
	/**
	 * Game key code currently held, or 0 when none.
	 */
	private int heldKey;
	protected byte fontLineHeight;
	/**
	 * Load progress in percent while images are read; paint draws the bar while it is above zero,
	 * and the load pass ends it at -1.
	 */
	private byte imageProgress;
	/**
	 * Number of scroll positions in the current scrolling view; the down arrow is drawn while
	 * selectedIndex + 1 is below it.
	 */
	private int scrollMax;
	private byte popupCount;
	private int popupX;
	private int popupY;
	/**
	 * For each tile type, a list of frame arrays that drawSpriteGroup can draw.
	 */
	protected int[][][] spriteTiles;
	/**
	 * One packed int per tile type; drawDialog reads bits 10-15 of it as the type compared with
	 * selectedType.
	 */
	protected int[] spriteInfo;
	/**
	 * Cursor shared by the views: the row in openTable, the item in openMenu, or the first visible
	 * line of scrolled text, depending on what is open.
	 */
	private int selectedIndex;
	/**
	 * Thickness in pixels of each wipe bar, stepped by runTimedWipe.
	 */
	private byte wipeTimer;
	/**
	 * -1 after a fresh press, so the next poll returns the key and then arms a wait of four polls;
	 * positive values count those polls down, and each of them returns -1000.
	 */
	private byte keyRepeat;
	/**
	 * Polls left during which a new press repeats at once instead of waiting; keyReleased sets it
	 * to 8 and pollInput sets it to 16 when it applies a release.
	 */
	private byte pressDelay;
	/**
	 * Offset tables from the resource header, indexed as the constructor describes.
	 */
	private int[][] resourceTable;
	int musicId;
	/**
	 * Screen state: 0 splash countdown, 1 splash finished, 2 title scroll, 3 thanks list, 100 main
	 * menu, 101 in game, 102 exit splash.
	 */
	byte state;
	/**
	 * Set to -1 by keyReleased; the next pollInput clears the held key after it has read it.
	 */
	private int releaseTimer;
	/**
	 * Frame counter used for animation; run and the splash screens also use it as a countdown, and
	 * several loops reset it.
	 */
	int tick;
	boolean showArrows;
	byte dialogEntry;
	/**
	 * dialogTop up to dialogBottom (exclusive) is the window of item rows shown in the dialog.
	 */
	int dialogBottom;
	String[] itemNames;
	String[] itemDesc;
	int dialogTop;
	String title;
	String[] itemPrices;
	int dialogWidth;
	public int topIndex;
	public int firstCol;
	protected String[] strings;
	/**
	 * Lines of strings[3] wrapped to the screen width, built once in run.
	 */
	private String[] thanksList;
	private String imageResPath;
	/**
	 * Wrapped text of the open text box; while it is non-null, paint draws the box.
	 */
	private String[] messageLines;
	/**
	 * Items of the open popup menu, or null when no menu is open.
	 */
	private String[] menuItems;
	private String[] optionMenuItems;
	private String resourcePath = "/res.png";
	/**
	 * Height of the quest box drawn by drawInfoBox; widthUsed is its width.
	 */
	int heightUsed;
	int questIndex;
	int widthUsed;
	private Thread gameThread;
	Vector splashSprites;
	Vector cursorSprites;
	Vector uiSprites;
	protected Vector titleSprites;

	public GameCanvas()
	{
		imageResPath = "/resimg.png";
		showLoadScreen = true;
		keyMap = null;
		heldKey = 0;
		keyRepeat = 0;
		pressDelay = 0;
		releaseTimer = 0;
		tick = 10;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Every text layout steps lines by the font height plus 2 pixels of spacing.
		fontLineHeight = (byte) (font.getHeight() + 2);
		uiSprites = new Vector();
		splashSprites = new Vector();
		titleSprites = new Vector();
		finished = false;
		hidden = false;
		cancelable = true;
		menuItems = null;
		cursorSprites = new Vector();
		messageLines = null;
		optionMenuItems = null;
		messageIcon = null;
		spriteFrame = 0;
		transition = -1;
		panels = new boolean[3];
		dialogEntry = 0;
		heightUsed = 180;
		widthUsed = 150;
		musicId = 0;

		try
		{
			InputStream is = getClass().getResourceAsStream(resourcePath);
			DataInputStream dis = new DataInputStream(is);
			// The top byte of the header is the number of resource tables. Table 1 holds record table
			// offsets, 3 image offsets into /resimg.png, 4 sprite set offsets and 5 map offsets;
			// later loads skip to these offsets from the start of the file.
			int header = dis.readInt();
			// bit 23 of the header marks an extra block with screen size and key map
			int hasExtra = (header >> 23 & 1) != 0 ? 1 : 0;

			// E.g. header 0x06800000 gives 0x06800000 >> 24 = 6 tables, and its bit 23 is set, so
			// the extra block is read.
			resourceTable = new int[header >> 24][];

			for (int i = 0; i < resourceTable.length; i++)
			{
				// Each table is a short count followed by that many ints.
				resourceTable[i] = (int[]) readArray(dis, 0, 1);
			}

			// One image slot for each entry of table 3.
			images = new Image[resourceTable[3].length];

			imageRefs = new byte[images.length];

			for (int i = 0; i < imageRefs.length; i++)
			{
				imageRefs[i] = 1;
			}

			// A UTF string in the header is read and discarded.
			dis.readUTF();
			strings = (String[]) readArray(dis, 0, 0);
			globalScripts = (int[]) readArray(dis, 0, 1);
			// The short count is doubled because each sprite takes two ints; the array made here
			// only supplies the length for the fixed-count read.
			spriteData = new int[dis.readShort() << 1];
			spriteData = (int[]) readArray(dis, spriteData.length, 1);
			short groupCount = dis.readShort();
			partGroups = new int[groupCount][];

			for (int i = 0; i < groupCount; i++)
			{
				partGroups[i] = (int[]) readArray(dis, 0, 1);
			}

			// The tile type count and each frame count below are stored as single bytes.
			byte tileCount = dis.readByte();

			spriteInfo = new int[tileCount];

			spriteTiles = new int[tileCount][][];

			for (int i = 0; i < tileCount; i++)
			{
				spriteInfo[i] = dis.readInt();
				short frameCount = dis.readByte();

				spriteTiles[i] = new int[frameCount][];

				for (int j = 0; j < frameCount; j++)
				{
					spriteTiles[i][j] = (int[]) readArray(dis, 0, 1);
				}
			}

			if (hasExtra != 0)
			{
				// One byte is skipped before the screen width and height.
				dis.readByte();
				screenWidth = dis.readShort();
				screenHeight = dis.readShort();
				byte keyCount = dis.readByte();

				if (keyCount > 0)
				{
					// keyCount pairs are read, which is twice that many bytes.
					keyMap = (byte[]) readArray(dis, keyCount << 1, 3);
				}
			}

			dis.close();

			// The sizes read from the extra block are replaced by the real canvas size.
			screenWidth = (short) getWidth();
			screenHeight = (short) getHeight();
			// Splash set 0 and cursor set 5 are loaded with their images before the thread begins
			// drawing them.
			loadSprites(0, splashSprites, true);
			loadSprites(5, cursorSprites, true);
			// run drives every later state on this thread.
			gameThread = new Thread(this);
			gameThread.start();
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Flags 8 leave bits 0..2 clear, so either soft key closes the box with result 4, and bit 3
	 * forces a redraw afterwards.
	 */
	final void showMessage(String message, int[] icon)
	{
		runTextMenu(message, 8, 0, null, icon);
	}

	/**
	 * Flags 11 set bits 0, 1 and 3: the select keys return 1 and the cancel keys return 2, so true
	 * means the first option was chosen.
	 */
	final boolean checkOption(String prompt)
	{
		if (runTextMenu(prompt, 11, 0, null, null) == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Clears all key tracking so that a key held through a screen change is not reported to the
	 * next loop.
	 */
	protected final void resetInput()
	{
		releaseTimer = 0;
		heldKey = 0;
		keyRepeat = 0;
		pressDelay = 0;
	}

	/**
	 * Acts on a main-menu choice. 0 calls model.loadGame and falls back to model.resetGame. 1
	 * calls model.saveGame during a game and model.resetGame otherwise. 2 and 3 run scrolling
	 * screens. 4 calls model.exitGame during a game and otherwise switches to the exit splash.
	 */
	final void handleState(int action)
	{
		switch (action)
		{
			case 0:

				// Choice 0 does nothing while a game is running.
				if (state == 101)
				{
					return;
				}

				repaintNow();
				// The splash sprites are released first, which drops their image references before
				// the game data loads.
				releaseVector(splashSprites);

				// state cannot be 101 at this point, so loadGame always receives false.
				if (!model.loadGame(state == 101))
				{
					// On failure the splash comes back to show the message, then resetGame is
					// tried; if that fails too, state is left unchanged.
					loadSprites(1, splashSprites, true);
					showMessage(getLine(strings[4], 2), null);

					if (!model.resetGame())
					{
						loadSprites(1, splashSprites, true);
						return;
					}

					state = 101;
				}

				state = 101;
				return;

			case 1:

				if (state == 101)
				{
					if (model.saveGame(0))
					{
						showMessage(getLine(strings[4], 4), null);
					}
					else
					{
						showMessage(getLine(strings[4], 5), null);
					}

					return;
				}

				repaintNow();
				releaseVector(splashSprites);

				if (model.resetGame())
				{
					state = 101;
				}
				else
				{
					showMessage(getLine(strings[4], 3), null);
				}

				return;

			case 2:
			{
				// runSelectLoop puts previousState back when the screen is closed.
				byte previousState = state;
				state = 2;

				loadSprites(3, titleSprites, true);

				short[] bounds = {
					0,
					0,
					0,
					0
				};
				vectorSpriteBounds(0, 0, titleSprites, 0, bounds);

				// Scroll positions are the title image height in lines, plus the text lines, minus
				// the lines that fit on screen, plus 1. E.g. a 40 px image, 14 px lines, 20 text
				// lines and a 220 px screen give 44 / 14 = 3, then 3 + 20 - 15 + 1 = 9, which is
				// raised to 10.
				int scrollLines = (4 + bounds[3] - bounds[1]) / fontLineHeight + splitLines(strings[2]).length - screenHeight / fontLineHeight + 1;

				if (scrollLines < 0)
				{
					scrollLines = 0;
				}
				else
				{
					scrollLines++;
				}

				runSelectLoop(scrollLines, previousState);
				// The title images are dropped once the scroll screen closes.
				releaseVector(titleSprites);
				break;
			}

			case 3:
			{
				byte previousState = state;
				state = 3;

				// E.g. 30 thanks lines on a screen that fits 220 / 14 = 15 lines give 30 + 5 - 15
				// = 20 scroll positions.
				int scrollLines = thanksList.length + 5 - screenHeight / fontLineHeight;

				if (scrollLines < 0)
				{
					scrollLines = 0;
				}

				runSelectLoop(scrollLines, previousState);
				return;
			}

			case 4:

				if (state == 101)
				{
					// If exitGame(true) returns true, the menu comes back with the splash
					// reloaded; otherwise state stays 101.
					if (model.exitGame(true))
					{
						loadSprites(1, splashSprites, true);
						state = 100;
					}

					return;
				}

				// Outside a game, choice 4 switches to the exit splash that run plays before the
				// loop ends.
				state = 102;
				return;

			default:
				break;
		}
	}

	static final void drawShadowText(String text, int x, int y, Graphics g, int color, int shadowColor)
	{
		// The shadow goes first, one pixel down and right, so the main text is drawn over it.
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the rectangle, draws uiSprites frame 0 parts 0-3 at the four corners, then repeats
	 * part 4 every 10 px along the top and bottom edges and part 5 every 8 px along the sides.
	 */
	protected final void drawPanelFrame(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
		drawVectorSprites(g, uiSprites, x, y, 0, 0);
		drawVectorSprites(g, uiSprites, x + width, y, 0, 1);
		drawVectorSprites(g, uiSprites, x + width, y + height, 0, 2);
		drawVectorSprites(g, uiSprites, x, y + height, 0, 3);
		for (int offset = 10; offset < width - 10; offset += 10)
		{
			drawVectorSprites(g, uiSprites, offset + x, y, 0, 4);
			drawVectorSprites(g, uiSprites, offset + x, y + height + 4, 0, 4);
		}

		for (int offset = 8; offset < height - 8; offset += 8)
		{
			drawVectorSprites(g, uiSprites, x, y + offset, 0, 5);
			drawVectorSprites(g, uiSprites, width + x + 4, y + offset, 0, 5);
		}

	}

	protected final void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		// All panels share this fill colour.
		drawPanelFrame(g, x, y, width, height, 14273463);
	}

	/**
	 * Each frame entry is either one packed part or, with the top bit set, an index into partGroups
	 * for a list of parts. A part packs the sprite in bits 20-30 and the x and y offsets in bits
	 * 10-19 and 0-9, each biased by 512: sprite 5 at (+3, -2) is (5 << 20) | (515 << 10) | 510 =
	 * 5770750. part < 0 draws every part, otherwise only that one.
	 */
	final void drawSpriteGroup(Graphics g, int[] frames, int x, int y, int frame, int part, short[] clip)
	{
		// The frame wraps modulo the frame count, so a running tick can be passed straight in;
		// e.g. tick 13 over 4 frames shows frame 1.
		int index = frame % frames.length;

		int[] parts = new int[]{
			frames[index]
		};

		// a set top bit refers to a group of sprite parts
		if (parts[0] >> 31 != 0)
		{
			parts = partGroups[parts[0] & 0x7fffffff];
		}

		for (int i = 0; i < parts.length; i++)
		{
			if (part < 0 || i == part)
			{
				drawSpriteFrame(g, parts[i] >> 20 & 0x7ff, x + ((parts[i] >> 10 & 0x3ff) - 512), y + ((parts[i] & 0x3ff) - 512), clip, 0);
			}
		}

	}

	/**
	 * Draws one sprite from spriteData centred on (x, y). It narrows the clip to the sprite's
	 * rectangle, optionally cut further by clip as (left, top, right, bottom), and draws the whole
	 * source image shifted so that the sprite's region lands in that rectangle.
	 */
	final void drawSpriteFrame(Graphics g, int sprite, int x, int y, short[] clip, int offsetX)
	{
		int index = sprite << 1;

		Image image = images[spriteData[index] >> 24 & 0xff];
		// Source coordinates are stored with a bias of 2048, so a stored 2058 means x 10; offsetX
		// shifts the source window sideways.
		int srcX = (spriteData[index] >> 12 & 0xfff) - 2048 + offsetX;
		int srcY = (spriteData[index] & 0xfff) - 2048;
		int transform = spriteData[index + 1] >> 24 & 0xff;
		int width = spriteData[index + 1] >> 12 & 0xfff;
		int height = spriteData[index + 1] & 0xfff;

		// A sprite whose image is not loaded is skipped.
		if (image == null)
		{
			return;
		}

		int left = x - (width >> 1);
		int top = y - (height >> 1);
		int clipLeft = left;
		int clipTop = top;
		int clipRight = width + clipLeft;
		int clipBottom = height + clipTop;

		if (clip != null)
		{
			if (clipLeft < clip[0])
			{
				clipLeft = clip[0];
			}

			if (clipTop < clip[1])
			{
				clipTop = clip[1];
			}

			if (clipRight > clip[2])
			{
				clipRight = clip[2];
			}

			if (clipBottom > clip[3])
			{
				clipBottom = clip[3];
			}

		}

		// Nothing is drawn when the clipped area is empty or lies wholly off screen.
		if (clipRight > clipLeft && clipBottom > clipTop)
		{
			if (clipLeft < screenWidth && clipTop < screenHeight)
			{
				if (clipRight > 0 && clipBottom > 0)
				{
					g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);

					// DirectGraphics is fetched only for transforms 1-5.
					DirectGraphics dg = transform == 0 ? null : DirectUtils.getDirectGraphics(g);

					switch (transform)
					{
						case 0:

							// Drawing the image at left - srcX puts source pixel srcX at the
							// sprite's left edge; e.g. srcX 30 and left 50 start the image at x
							// 20.
							g.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
							break;

						case 1:

							// Transforms 1-3 rotate by 90, 180 and 270 degrees, and 4 and 5 use
							// the DirectGraphics horizontal (8192) and vertical (16384) flips.
							// Each offset measures the source position in the transformed image;
							// e.g. after a 180 degree turn the sprite starts image width - srcX -
							// width from the left.
							dg.drawImage(image, left - srcY, top - (image.getWidth() - srcX - width), Graphics.TOP | Graphics.LEFT, 90);
							break;

						case 2:

							dg.drawImage(image, left - (image.getWidth() - srcX - width), top - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, 180);
							break;

						case 3:

							dg.drawImage(image, left - (image.getHeight() - srcY - height), top - srcX, Graphics.TOP | Graphics.LEFT, 270);
							break;

						case 4:

							dg.drawImage(image, left - (image.getWidth() - srcX - width), top - srcY, Graphics.TOP | Graphics.LEFT, 8192);
							break;

						case 5:

							dg.drawImage(image, left - srcX, top - (image.getHeight() - srcY - height), Graphics.TOP | Graphics.LEFT, 16384);
							break;

						default:
							break;
					}

					// The clip goes back to the full screen for the next draw.
					g.setClip(0, 0, screenWidth, screenHeight);
					return;
				}

				return;
			}

			return;
		}

	}

	/**
	 * With style bit 0 the box is raised: a fill in color, a lighter (+40) left and top edge and a
	 * darker (-60) bottom and right edge, with bit 1 adding a dark outline. Without bit 0 it is
	 * sunken, with a fixed fill and the edge shades swapped.
	 */
	final void drawBox(int x, int y, int width, int height, Graphics g, int style, int color)
	{
		if ((style & 1) != 0)
		{
			if ((style & 2) != 0)
			{
				setTintColor(g, color, -120);
				g.drawRect(x - 1, y - 1, width + 1, height + 1);
			}

			g.setColor(color);
			g.fillRect(x, y, width, height);
			setTintColor(g, color, 40);
			g.fillRect(x, y + 1, 1, height - 2);
			g.fillRect(x + 1, y, width - 2, 1);
			setTintColor(g, color, -60);
			g.fillRect(x + 1, y + height - 1, width - 2, 1);
			g.fillRect(x + width - 1, y + 1, 1, height - 2);
			return;
		}

		g.setColor(12079);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		setTintColor(g, color, -60);
		g.fillRect(x, y + 1, 1, height - 2);
		g.fillRect(x + 1, y, width - 2, 1);
		setTintColor(g, color, 40);
		g.fillRect(x + 1, y + height - 1, width - 2, 1);
		g.fillRect(x + width - 1, y + 1, 1, height - 2);
	}

	/**
	 * y is the label's bottom edge, and the box is the text width plus 8 by a line plus 4.
	 * alignRight treats x as the right edge; e.g. text 40 px wide at x 168 starts at 120.
	 */
	final void drawLabel(int x, int y, Graphics g, String text, boolean alignRight, int color)
	{
		int width = font.stringWidth(text) + 8;
		int height = fontLineHeight + 4;

		if (alignRight)
		{
			x -= width;
		}

		int top = y - height;
		drawBox(x, top, width, height, g, 3, color);
		drawShadowText(text, x + 4, top + 3, g, 4144959, 16777215);
	}

	/**
	 * Draws the openTable grid centred on screen: the visible column names, a rule, then rows
	 * topIndex up to bottomIndex - 1. The selected row is highlighted, but only its text colour
	 * stays while a text box is open.
	 */
	protected final void drawTable(Graphics g)
	{
		int visibleCols = colCount - firstCol;
		int visibleRows = bottomIndex - topIndex + 1;
		int width = visibleCols * columnWidth + indentWidth;
		int scrollable = 0;

		// More rows than the window shows add 4 px for the scrollbar; more columns than shown add
		// 4 px to the height.
		if (cells.length > bottomIndex - topIndex)
		{
			scrollable = 1;
			width += 4;
		}

		int height = visibleRows * rowHeight + 1;

		if (columnNames.length > colCount - firstCol)
		{
			height += 4;
		}

		if (width <= 0)
		{
			return;
		}

		// Row names sit half a column left of this x, and cells are centred in 35 px columns to
		// its right.
		int left = (screenWidth - width >> 1) + indentWidth / 2;
		int y = (screenHeight - height >> 1) + 2;
		int headerLeft = left;

		drawPanel(g, screenWidth - width >> 1, screenHeight - height >> 1, width, height);
		g.setColor(0);

		int x = headerLeft + (indentWidth / 2 + columnWidth / 2);

		for (int col = firstCol; col < colCount; col++)
		{
			if (columnNames[col].length() > 0)
			{
				g.drawString(columnNames[col], x, y, Graphics.TOP | Graphics.HCENTER);
			}

			x += columnWidth;
		}

		// The header is taken as 14 px plus 2 px before the rule; each row then steps 2 + 16 = 18
		// px, matching the rowHeight set by openTable.
		int rowY = y + 14 + 2;
		g.fillRect(screenWidth - width >> 1, rowY, width, 1);
		rowY++;

		if (scrollable != 0)
		{
			// The scrollbar track covers the visible rows at 16 px each plus 2.
			drawScrollbar(g, screenWidth - (screenWidth - width) / 2 - 2, rowY + 2, 1, (bottomIndex - topIndex) * 16 + 2, topIndex, bottomIndex, cells.length, 0, 0);
		}

		for (int row = topIndex; row < bottomIndex; row++)
		{
			int rowX = left;
			rowY += 2;

			if (selectedIndex == row && messageLines == null)
			{
				g.setColor(9518391);

				if (scrollable != 0)
				{
					g.fillRect(screenWidth - width >> 1, rowY, width - 4, rowHeight);
				}
				else
				{
					g.fillRect(screenWidth - width >> 1, rowY, width, rowHeight);
				}

			}

			if (selectedIndex == row)
			{
				g.setColor(15967075);
			}
			else
			{
				g.setColor(0);
			}

			g.drawString(rowNames[row], rowX - columnWidth / 2, rowY, Graphics.TOP | Graphics.LEFT);

			int cellX = rowX + (indentWidth / 2 + columnWidth / 2);

			for (int col = firstCol; col < colCount; col++)
			{
				g.drawString(cells[row][col], cellX, rowY, Graphics.TOP | Graphics.HCENTER);

				cellX += columnWidth;
			}

			rowY += 16;
		}

	}

	/**
	 * Draws the menu as the cursor sprite set centred on screen at frame spriteFrame. After a key,
	 * frames 5, 6 and 7 play, and reaching 8 sets it to selectedIndex; e.g. with item 2 selected
	 * the cursor rests on frame 2.
	 */
	protected final void drawPopupList(Graphics g, String[] items, int x, int y, int count, int frame)
	{
		drawVectorSprites(g, cursorSprites, screenWidth >> 1, screenHeight >> 1, spriteFrame, -1);

		// frames 5..7 play the cursor animation, then it rests on the selected item
		if (spriteFrame >= 5)
		{
			spriteFrame++;
			if (spriteFrame == 8)
			{
				spriteFrame = selectedIndex;
			}

		}

	}

	/**
	 * Draws a panel with lines starting at index first, an optional animated icon whose width
	 * pushes the text right, and the up and down arrows (uiSprites frame 1, parts 0 and 3)
	 * depending on selectedIndex and scrollMax.
	 */
	final void drawListBox(Graphics g, int x, int y, int width, int height, String[] lines, int first, int[] icon)
	{
		drawPanel(g, x, y, width, height);

		int textOffset = 0;

		if (icon != null)
		{
			short[] bounds = {
				0,
				0,
				0,
				0
			};
			// The icon is measured at its first frame and shifted so its bounding box's top-left
			// corner sits at (x, y).
			unionBounds(0, 0, icon[0], bounds, -1);
			drawSpriteGroup(g, icon, x - bounds[0], y - bounds[1], tick, -1, null);
			textOffset = bounds[2] - bounds[0];
		}

		g.setClip(x, y, width, height);

		int lineY = y + 1;
		// One line fewer fits while a text box reserves room for soft-key labels.
		int visible = height / fontLineHeight;

		if (messageLines != null && (menuFlags & 7) != 0)
		{
			visible--;
		}

		for (int i = 0; i < visible && i + first < lines.length; i++)
		{
			int line = i + first;

			// lines starting with '#' are highlighted
			if (lines[line].length() > 0 && lines[line].charAt(0) == '#')
			{
				// A highlighted line takes 2 extra pixels, one above and one below.
				lineY++;
				drawShadowText(lines[line].substring(1), x + textOffset + 1, lineY, g, 127, 13619151);
				lineY++;
			}
			else
			{
				drawShadowText(lines[line], textOffset + x + 1, lineY, g, 4529182, 13619151);
			}

			lineY += fontLineHeight;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (selectedIndex > 0)
		{
			drawVectorSprites(g, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
		}

		if (selectedIndex + 1 < scrollMax)
		{
			drawVectorSprites(g, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
		}

	}

	/**
	 * Draws the openDialog list: a title with optional bobbing arrows, a separator, the sprite of
	 * the first matching tile type clipped to model.viewport, then rows dialogTop up to
	 * dialogBottom - 1 with name, description and price.
	 */
	protected final void drawDialog(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// The panel is one row taller than the window plus 8 px; e.g. rows 0 to 5 give 6 * 16 + 8
		// = 104.
		int height = (dialogBottom - dialogTop + 1) * 16 + 8;
		int textX = (screenWidth - dialogWidth >> 1) + 2;
		int left = screenWidth - dialogWidth >> 1;
		int y = screenHeight - height >> 1;

		drawPanel(g, left, y, dialogWidth, height);

		g.setColor(0);
		y += 2;
		g.drawString(title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);

		if (showArrows)
		{
			// tick % 3 moves the arrows 0-2 px outward from the title.
			drawVectorSprites(g, uiSprites, (screenWidth >> 1) - font.charsWidth(title.toCharArray(), 0, title.length()) / 2 - 10 - tick % 3, y + 9, 2, 0);
			drawVectorSprites(g, uiSprites, (screenWidth >> 1) + font.charsWidth(title.toCharArray(), 0, title.length()) / 2 + 10 + tick % 3, y + 9, 2, 1);
		}

		y += 16;
		y += 6;

		for (int i = 0; i < dialogWidth; i += 10)
		{
			drawVectorSprites(g, uiSprites, i + left, y, 0, 4);
		}

		for (int i = 0; i < model.tileTypes[1].length; i++)
		{
			byte tile = model.tileTypes[1][i];

			// Only the first tile in model.tileTypes[1] whose spriteInfo bits 10-15 equal
			// selectedType is drawn.
			if (selectedType == (spriteInfo[tile] >> 10 & 0x3f))
			{
				drawSpriteGroup(g, spriteTiles[model.tileTypes[1][i]][0], left + 16, y + 48, tick, -1, model.viewport);
				break;
			}

		}

		for (int row = dialogTop; row < dialogBottom; row++)
		{
			int rowX = textX;
			g.drawString(itemNames[row], rowX + 30, y, Graphics.TOP | Graphics.LEFT);
			int right = screenWidth - rowX - 2;

			if (dialogBottom - dialogTop < itemNames.length)
			{
				right -= 4;
			}

			if (itemDesc[row].length() > 0)
			{
				g.drawString(itemDesc[row], right, y, Graphics.TOP | Graphics.RIGHT);
				// The description width is estimated at 14 px per character, the same estimate
				// openDialog uses to size the box.
				right -= itemDesc[row].length() * 14;
			}

			try
			{
				// Values strictly between -10000 and 10000 print as given; others print in
				// thousands with a K, e.g. 25000 as 25K. A price that does not parse prints as
				// text.
				int value = Integer.parseInt(itemPrices[row]);
				if (value > -10000 && value < 10000)
				{
					if (value > -10000000 && value < 10000000)
					{
						g.drawString(itemPrices[row], right, y, Graphics.TOP | Graphics.RIGHT);
					}
					else
					{
						g.drawString(value / 1000000 + "M", right, y, Graphics.TOP | Graphics.RIGHT);
					}

				}
				else
				{
					g.drawString(value / 1000 + "K", right, y, Graphics.TOP | Graphics.RIGHT);
				}

			}
			catch (Exception e)
			{
				g.drawString(itemPrices[row], right, y, Graphics.TOP | Graphics.RIGHT);
			}

			y += 16;
		}

		int barX = screenWidth - (screenWidth - dialogWidth >> 1) - 2;
		if (dialogBottom - dialogTop < itemNames.length)
		{
			drawScrollbar(g, barX, (screenHeight - height >> 1) + 14 + 8, 1, (dialogBottom - dialogTop) * 16 - 4, dialogTop, dialogBottom, itemNames.length, 0, 0);
		}

	}

	/**
	 * Draws a track of the given length and a 5x5 thumb placed by how many entries remain below
	 * the window. Callers draw it only when total exceeds the window, which keeps the divisor
	 * positive. E.g. length 66, total 10 and window 2..6 give step 11 and remaining 4, so the
	 * thumb sits at y + 66 - 44 - 2 = y + 20. A nonzero orientation draws only a horizontal bar.
	 * The previous colour is restored.
	 */
	final void drawScrollbar(Graphics g, int x, int y, int width, int length, int first, int last, int total, int color, int orientation)
	{
		int oldColor = g.getColor();
		g.setColor(color);
		int remaining = total - last;

		if (orientation == 0)
		{
			int step = length / (total - (last - first));
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(x, y, width, length);

			if (remaining == total - (last - first))
			{
				g.fillRect(x - 2, y, 5, 5);
			}
			else
			{
				g.fillRect(x - 2, y + length - step * remaining - 2, 5, 5);
			}

		}
		else
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.fillRect(x, y, length, width);
		}

		g.setColor(oldColor);
	}

	/**
	 * With no menu open, only hint part 0 is drawn at bottom-left. With a menu, part 1 goes
	 * bottom-left, part 2 bottom-right when cancelable, then the cursor list.
	 */
	private void drawMenuOverlay(Graphics g)
	{
		if (menuItems == null)
		{
			drawVectorSprites(g, uiSprites, 1, screenHeight - 1, 1, 0);
			return;
		}

		drawVectorSprites(g, uiSprites, 1, screenHeight - 1, 1, 1);

		if (cancelable)
		{
			drawVectorSprites(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
		}

		drawPopupList(g, menuItems, popupX, popupY, popupCount, tick);
	}

	/**
	 * Draws quest questIndex of model.tasks: a centred title with bobbing arrows, a separator, and
	 * the quest text wrapped to the box width at 16 px per line.
	 */
	public final void drawInfoBox(Graphics g)
	{
		int left = screenWidth - widthUsed >> 1;
		int y = screenHeight - heightUsed >> 1;

		drawPanel(g, left, y, widthUsed, heightUsed);

		g.setColor(0);
		y += 2;
		Quest quest = (Quest) model.tasks.elementAt(questIndex);
		g.drawString(quest.title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);

		if (questIndex < model.tasks.size())
		{
			drawVectorSprites(g, uiSprites, (screenWidth >> 1) - font.charsWidth(quest.title.toCharArray(), 0, quest.title.length()) / 2 - 10 - tick % 3, y + 9, 2, 0);
		}

		if (model.tasks.size() > 0)
		{
			drawVectorSprites(g, uiSprites, (screenWidth >> 1) + font.charsWidth(quest.title.toCharArray(), 0, quest.title.length()) / 2 + 10 + tick % 3, y + 9, 2, 1);
		}

		y += 16;
		y += 6;

		for (int i = 0; i < widthUsed; i += 10)
		{
			drawVectorSprites(g, uiSprites, i + left, y, 0, 4);
		}

		String[] lines = wrapText(quest.getFullText(), widthUsed);
		y += 2;

		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], left, y, Graphics.TOP | Graphics.LEFT);

			y += 16;
		}

	}

	/**
	 * Sprite vectors hold [image ids, frame array]; with fewer than two elements the set is not
	 * loaded, so nothing is drawn.
	 */
	final void drawVectorSprites(Graphics g, Vector sprites, int x, int y, int frame, int part)
	{
		if (sprites.size() < 2)
		{
			return;
		}

		drawSpriteGroup(g, (int[]) sprites.elementAt(1), x, y, frame, part, null);
	}

	/**
	 * Copies text, replacing %0..%9 with args entries. A missing or null argument inserts nothing,
	 * and % before any other character keeps that character, so "%%" gives "%". E.g. "Load %0"
	 * with {"7"} gives "Load 7". A '%' as the last character makes charAt throw.
	 */
	final String formatText(String text, String[] args)
	{
		String result = "";
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch != '%')
			{
				result = result + ch;
			}
			else
			{
				i++;
				char next = text.charAt(i);
				// %0..%9 insert the matching argument
				if (next >= '0' && next <= '9')
				{
					int argIndex = next - '0';

					if (argIndex < args.length && args[argIndex] != null)
					{
						result = result + args[argIndex];
					}

				}
				else
				{
					result = result + next;
				}

			}

		}

		return result;
	}

	/**
	 * Drops the map's image references with mode 0, which only decrements, and nulls its data. The
	 * images themselves are freed by the next updateImageRefs call with bit 1 set.
	 */
	final void releaseMap(Battle battle)
	{
		battle.drawList.removeAllElements();

		updateImageRefs(battle.imageIds, 0);

		battle.imageIds = null;
		battle.message = null;
		battle.mapConfig = null;
		battle.bitMasks = null;
		battle.tileFrames = null;
		battle.textTables = null;
		battle.triggers = null;
		battle.tileMap = null;
	}

	/**
	 * Element 0 of a sprite vector is its image id list.
	 */
	final void releaseVector(Vector sprites)
	{
		if (sprites.size() > 0)
		{
			updateImageRefs((short[]) sprites.elementAt(0), 0);
		}

		sprites.removeAllElements();
	}

	/**
	 * Fills bounds (left, top, right, bottom) with the box that covers one frame entry at (x, y):
	 * the first selected part sets it and each further part widens it. part >= 0 limits this to
	 * that part; an empty group, or a part index with no match, leaves bounds untouched.
	 */
	final void unionBounds(int x, int y, int frameValue, short[] bounds, int part)
	{
		short[] partBounds = {
			0,
			0,
			0,
			0
		};
		int[] parts = {
			frameValue
		};
		boolean first = true;

		if (frameValue >> 31 != 0)
		{
			parts = partGroups[frameValue & 0x7fffffff];
		}

		if (parts.length <= 0)
		{
			return;
		}

		for (int i = 0; i < parts.length; i++)
		{
			if (part < 0 || i == part)
			{
				int sprite = parts[i] >> 20 & 0x7ff;
				int offsetX = (parts[i] >> 10 & 0x3ff) - 512;
				int offsetY = (parts[i] & 0x3ff) - 512;
				if (first)
				{
					spriteBounds(x + offsetX, y + offsetY, sprite, bounds);

					first = false;
				}
				else
				{
					spriteBounds(x + offsetX, y + offsetY, sprite, partBounds);

					if (bounds[0] > partBounds[0])
					{
						bounds[0] = partBounds[0];
					}

					if (bounds[1] > partBounds[1])
					{
						bounds[1] = partBounds[1];
					}

					if (bounds[2] < partBounds[2])
					{
						bounds[2] = partBounds[2];
					}

					if (bounds[3] < partBounds[3])
					{
						bounds[3] = partBounds[3];
					}
				}

			}

		}

	}

	/**
	 * The sprite is centred on (x, y); e.g. width 9 at x 20 gives left 20 - 4 = 16 and right 25.
	 */
	final void spriteBounds(int x, int y, int sprite, short[] bounds)
	{
		int index = sprite << 1;

		int width = spriteData[index + 1] >> 12 & 0xfff;
		int height = spriteData[index + 1] & 0xfff;

		bounds[0] = (short) (x - (width >> 1));
		bounds[1] = (short) (y - (height >> 1));
		bounds[2] = (short) (bounds[0] + width);
		bounds[3] = (short) (bounds[1] + height);
	}

	/**
	 * frame wraps modulo the frame count, as in drawSpriteGroup.
	 */
	final void vectorSpriteBounds(int x, int y, Vector sprites, int frame, short[] bounds)
	{
		if (sprites.size() < 2)
		{
			return;
		}

		int[] frames = (int[]) sprites.elementAt(1);

		unionBounds(x, y, frames[frame % frames.length], bounds, -1);
	}

	/**
	 * Call once per loop pass. The first poll of a fresh press returns the key, the next four
	 * return -1000, and each later poll returns the key again while it is held. A release is
	 * applied after the key is read, so a press and release between two polls still report the key
	 * once.
	 */
	protected final int pollInput()
	{
		int key = 0;
		if (pressDelay > 0)
		{
			pressDelay--;
		}

		if (keyRepeat > 0)
		{
			keyRepeat--;
			key = -1000;
		}
		else if (heldKey != 0)
		{
			key = heldKey;
			if (keyRepeat < 0)
			{
				keyRepeat = 4;
			}

		}

		if (releaseTimer != 0)
		{
			releaseTimer = 0;
			heldKey = 0;
			keyRepeat = 0;
			pressDelay = 16;
		}

		return key;
	}

	/**
	 * Modal loop for the table overlay. It sets panels[0] and sizes the grid to the screen. The
	 * cancel keys -8/-7 leave with selectedIndex -1, and -6/-5 call model.buyItem on the selected
	 * row and keep the table open. data needs at least one row. All table fields are cleared on
	 * exit.
	 */
	final void openTable(String[] columns, String[] rows, String[][] data)
	{
		panels[0] = true;

		resetInput();

		columnNames = columns;
		rowNames = rows;
		cells = data;

		int rowCount = data.length;
		int columnCount = data[0].length;
		selectedIndex = 0;
		rowHeight = 18;
		indentWidth = 0;
		for (int i = 0; i < rowCount; i++)
		{
			// The indent is the widest row name plus 14 px.
			int nameWidth = font.charsWidth(rows[i].toCharArray(), 0, rows[i].length());

			if (indentWidth < nameWidth)
			{
				indentWidth = nameWidth;
			}

		}

		indentWidth += 14;
		columnWidth = 35;

		// E.g. screen width 176 and indent 60 fit (176 - 8 - 60 - 4) / 35 = 2 columns.
		int visibleCols = (screenWidth - 8 - indentWidth - 4) / columnWidth;
		if (visibleCols > columnCount)
		{
			visibleCols = columnCount;
		}

		// E.g. on a 220 px screen (220 - 8) / 18 - 1 = 10 rows fit, and with the 4 px column
		// scroll margin (208 / 18) - 1 is also 10.
		int visibleRows = (screenHeight - 8) / rowHeight - 1;

		if (visibleCols < columnCount)
		{
			visibleRows = (screenHeight - 8 - 4) / rowHeight - 1;
		}

		if (visibleRows > rowCount)
		{
			visibleRows = rowCount;
		}

		topIndex = 0;
		bottomIndex = visibleRows;
		if (bottomIndex > rowCount)
		{
			bottomIndex = rowCount;
		}

		firstCol = 0;
		colCount = visibleCols;

		if (colCount > columnCount)
		{
			colCount = columnCount;
		}

		boolean running = true;
		while (running)
		{
			tick++;
			int key = pollInput();
			if (key != 0)
			{
				switch (key)
				{
					case -8:
					case -7:

						running = false;
						selectedIndex = -1;
						resetInput();
						break;

					case -6:
					case -5:

						model.buyItem(selectedIndex);
						resetInput();
						break;

					case -4:

						// Right moves the column window one step while columns remain to its
						// right; left moves it back.
						if (colCount < columnCount)
						{
							colCount++;
							firstCol++;
						}

						break;

					case -3:

						if (firstCol > 0)
						{
							firstCol--;
							colCount--;
						}

						break;

					case -2:

						if (selectedIndex < rowCount - 1)
						{
							selectedIndex++;
							if (selectedIndex - topIndex >= visibleRows)
							{
								topIndex++;
								bottomIndex++;
							}

							break;
						}

						// Down on the last row wraps to the top window, and up on the first row
						// jumps to the last window.
						selectedIndex = 0;
						topIndex = 0;
						bottomIndex = visibleRows;
						break;

					case -1:

						if (selectedIndex > 0)
						{
							selectedIndex--;
							if (selectedIndex < topIndex)
							{
								topIndex--;
								bottomIndex--;
							}

							break;
						}

						selectedIndex = rowCount - 1;
						bottomIndex = rowCount;
						topIndex = rowCount - visibleRows;
						break;

					default:
						break;
				}

			}

			if (running)
			{
				repaintNow();
				sleepMs(50);
			}

		}

		cells = null;
		columnNames = null;
		rowNames = null;
		indentWidth = 0;
		columnWidth = 0;
		rowHeight = 0;
		firstCol = 0;
		colCount = 0;
		topIndex = 0;
		bottomIndex = 0;
		panels[0] = false;
	}

	/**
	 * Returns the widest text's pixel width and stores each width in widths when it is given. null
	 * returns 0, and texts needs at least one element.
	 */
	final int measureWidths(String[] texts, int[] widths)
	{
		if (texts == null)
		{
			return 0;
		}

		int maxWidth = font.stringWidth(texts[0]);

		if (widths != null)
		{
			widths[0] = maxWidth;
		}

		for (int i = 1; i < texts.length; i++)
		{
			int width = font.stringWidth(texts[i]);
			if (widths != null)
			{
				widths[i] = width;
			}

			if (maxWidth < width)
			{
				maxWidth = width;
			}

		}

		return maxWidth;
	}

	/**
	 * Modal popup menu. It stores the items for drawMenuOverlay and moves the cursor with mode 7
	 * (both axes, wrapping). It returns the chosen index on -6/-5, or -1 on -8/-7 when cancelable.
	 * count is clamped to items.length.
	 */
	final int openMenu(String[] items, int count, int x, int y, boolean cancelable)
	{
		if (count > items.length)
		{
			count = items.length;
		}

		this.cancelable = cancelable;

		menuItems = items;
		selectedIndex = 0;
		tick = 0;
		popupCount = (byte) count;
		popupX = x;
		popupY = y;
		model.redrawFlags = 127;
		resetInput();

		boolean running = true;
		while (running)
		{
			tick++;
			int key = pollInput();
			if (key != 0)
			{
				// Each key also restarts the cursor animation at frame 5.
				selectedIndex = advanceCursor(selectedIndex, menuItems.length, key, 7);
				spriteFrame = 5;

				switch (key)
				{
					case -8:
					case -7:

						if (!cancelable)
						{
							break;
						}

						running = false;
						selectedIndex = -1;
						break;

					case -6:
					case -5:
						running = false;
						break;

					default:
						break;
				}

			}

			if (running)
			{
				// Resetting input on every pass reports each press only once, so holding a key
				// does not repeat in menus.
				resetInput();
				repaintNow();
				sleepMs(50);
			}

		}

		resetInput();

		menuItems = null;

		model.redrawFlags = 127;

		if (state != 100)
		{
			repaintNow();
		}

		return selectedIndex;
	}

	/**
	 * Returns strings[index] whole when line < 0, otherwise its line-th line; an index outside the
	 * table gives null.
	 */
	final String getString(int index, int line)
	{
		if (index >= 0 && index < strings.length)
		{
			if (line < 0)
			{
				return strings[index];
			}

			return getLine(strings[index], line);
		}

		return null;
	}

	/**
	 * Walks the '\n'-separated lines; e.g. ("a\nb\nc", 1) returns "b". A line past the end, or
	 * empty text, gives "", and a negative line gives the first.
	 */
	final String getLine(String text, int line)
	{
		while (text.length() > 0)
		{
			String current;
			int newline = text.indexOf('\n');

			if (newline < 0)
			{
				current = text;
				text = "";
			}
			else
			{
				current = text.substring(0, newline);
				text = text.substring(newline + 1);
			}

			if (line <= 0)
			{
				return current;
			}

			line--;
		}

		return "";
	}

	protected final void hideNotify()
	{
		hidden = true;
	}

	/**
	 * Clips rect to clip in place, both as (left, top, right, bottom). It returns false as soon as
	 * the width or the height becomes empty, so on an empty width the y values are left unclipped.
	 * E.g. clip (0,0,176,220) and rect (-10,5,20,30) give (0,5,20,30) and true.
	 */
	static final boolean intersect(short[] clip, short[] rect)
	{
		rect[0] = (short) Math.max(clip[0], rect[0]);
		rect[2] = (short) Math.min(clip[2], rect[2]);
		if (rect[2] <= rect[0])
		{
			return false;
		}

		rect[1] = (short) Math.max(clip[1], rect[1]);
		rect[3] = (short) Math.min(clip[3], rect[3]);
		if (rect[3] <= rect[1])
		{
			return false;
		}

		return true;
	}

	/**
	 * The device code is mapped through keyMap first, then '*' toggles model.soundOn. In state 0 a
	 * key only shortens the splash countdown: a tick above 7 drops to 7, and 2..7 drops to 1.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (keyMap != null)
		{
			for (int i = 0; i < keyMap.length; i += 2)
			{
				if (keyCode == keyMap[i])
				{
					keyCode = keyMap[i + 1];
					break;
				}

			}

		}

		// '*' toggles sound
		if (keyCode == KEY_STAR && model != null)
		{
			model.soundOn = !model.soundOn;
		}

		if (state == 0)
		{
			if (tick > 1)
			{
				if (tick > 7)
				{
					tick = 7;
				}
				else
				{
					tick = 1;
				}

			}

			return;
		}

		// Pressing the held key again is ignored. A new key with nothing held and no pending delay
		// waits before repeating (keyRepeat -1); otherwise it repeats at once (keyRepeat 0).
		if (heldKey != keyCode)
		{
			if (heldKey == 0 && pressDelay <= 0)
			{
				keyRepeat = -1;
			}
			else
			{
				keyRepeat = 0;
			}

			heldKey = keyCode;
			releaseTimer = 0;
		}

	}

	/**
	 * Only marks the release; pollInput applies it on its next call.
	 */
	protected final void keyReleased(int keyCode)
	{
		if (heldKey != 0)
		{
			releaseTimer = -1;
			if (pressDelay <= 0)
			{
				pressDelay = 8;
			}

		}

	}

	/**
	 * Reads count elements of kind 0 UTF strings, 1 ints, 2 shorts or 3 bytes. When count <= 0 a
	 * short count is read first, and if that is still <= 0 the result is null. writeArray writes
	 * the matching count-prefixed layout.
	 */
	protected final Object readArray(DataInputStream dis, int count, int type)
			throws Exception
	{
		if (count <= 0)
		{
			count = dis.readShort();
		}

		if (count <= 0)
		{
			return null;
		}

		switch (type)
		{
			case 0:
			{
				String[] values = new String[count];
				for (int i = 0; i < count; i++)
				{
					values[i] = dis.readUTF();
				}

				return values;
			}

			case 1:
			{
				int[] values = new int[count];
				for (int i = 0; i < count; i++)
				{
					values[i] = dis.readInt();
				}

				return values;
			}

			case 2:
			{
				short[] values = new short[count];
				for (int i = 0; i < count; i++)
				{
					values[i] = dis.readShort();
				}

				return values;
			}

			case 3:
			{
				byte[] values = new byte[count];

				dis.read(values);
				return values;
			}

			default:
				return null;
		}
	}

	/**
	 * Draws by state: the splash for 0, 1 and 100 (with the menu in 100), the title scroll for 2,
	 * the thanks list for 3, the game and its overlays for 101 and the exit splash for 102. Then
	 * it draws the load bar or the text box, and last the wipe. Music is updated on every paint.
	 */
	protected final void paint(Graphics g)
	{
		g.setFont(font);
		if (model != null)
		{
			playMusic(model.levelNumber);
		}

		switch (state)
		{
			case 0:
			case 1:
			case 100:
			{
				if (splashSprites.size() > 0)
				{
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					drawVectorSprites(g, splashSprites, screenWidth / 2, screenHeight / 2, tick, -1);
				}

				if (state == 100)
				{
					drawMenuOverlay(g);
					break;
				}

				String status;
				if (state == 0)
				{
					status = formatText(getLine(strings[4], 0), new String[]{
						"" + tick
					});
				}
				else
				{
					status = getLine(strings[4], 1);
				}

				drawShadowText(status, 2, screenHeight - fontLineHeight, g, 3166256, 14737632);
				break;
			}

			case 2:
			{
				String[] lines = splitLines(strings[2]);
				short[] bounds = {
					0,
					0,
					0,
					0
				};
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				vectorSpriteBounds(0, 0, titleSprites, tick, bounds);
				int totalHeight = 4 + bounds[3] - bounds[1] + lines.length * fontLineHeight;
				// When image and text exceed the screen, selectedIndex scrolls one line per step;
				// otherwise the block is centred. E.g. selectedIndex 3 with 14 px lines puts the
				// top at -3 * 14 + 2 = -40.
				int top = totalHeight > screenHeight ? -selectedIndex * fontLineHeight + 2 : (screenHeight - totalHeight) / 2;
				drawVectorSprites(g, titleSprites, screenWidth / 2, top, tick, -1);
				int lineY = top + (bounds[3] - bounds[1] + 2);
				g.setColor(16777184);
				for (int i = 0; i < lines.length; i++)
				{
					g.drawString(lines[i], screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
					lineY += fontLineHeight;
				}

				drawVectorSprites(g, uiSprites, screenWidth - 1, screenHeight - 1, 1, 2);
				if (selectedIndex > 0)
				{
					drawVectorSprites(g, uiSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
				}

				if (selectedIndex + 1 < scrollMax)
				{
					drawVectorSprites(g, uiSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
				}

				break;
			}

			case 3:

				drawListBox(g, 4, 4, screenWidth - 8, screenHeight - 8, thanksList, selectedIndex, null);
				drawVectorSprites(g, uiSprites, screenWidth - 4, screenHeight - 1, 1, 2);
				break;

			case 101:

				model.paint(g);
				if (!model.isPaused() || menuItems != null)
				{
					drawMenuOverlay(g);
				}

				if (panels[0])
				{
					drawTable(g);
				}

				if (panels[1])
				{
					drawInfoBox(g);
				}

				if (panels[2])
				{
					drawDialog(g);
				}

				break;

			case 102:

				drawVectorSprites(g, splashSprites, screenWidth / 2, screenHeight / 2, tick, -1);
				break;

			default:
				break;
		}

		if (imageProgress > 0 && showLoadScreen)
		{
			String label = getLine(strings[4], 1);
			int width = font.stringWidth(label) + 4;
			int x = screenWidth - width >> 1;
			int y = screenHeight - fontLineHeight - 16;
			drawPanel(g, x, y, width, fontLineHeight);
			g.setColor(12308356);
			// The fill grows with progress; e.g. an 80 px bar at 55% fills 44 px.
			g.fillRect(x, y, width * imageProgress / 100, fontLineHeight);
			drawShadowText(label, x + 2, y + 1, g, 24320, 13619151);
		}
		else if (messageLines != null)
		{
			int x = (screenWidth - menuWidth) / 2;
			short top = menuY;
			int bottom = top + menuHeight;
			drawListBox(g, x, top, menuWidth, menuHeight, messageLines, selectedIndex, messageIcon);
			g.setClip(x, top, menuWidth, menuHeight);
			if (optionMenuItems != null)
			{
				// Options start 2 px below the text lines, and those past the box bottom are not
				// drawn.
				int optionY = top + (messageLines.length * fontLineHeight + 2);
				int centerX = x + menuWidth / 2;
				for (int i = 0; i < optionMenuItems.length && optionY < bottom; optionY += fontLineHeight, i++)
				{
					int halfWidth = font.stringWidth(optionMenuItems[i]) / 2;
					drawShadowText(optionMenuItems[i], centerX - halfWidth, optionY, g, i == optionIndex ? 9568433 : 7340168, 13619151);
					if (i == optionIndex)
					{
						drawVectorSprites(g, uiSprites, centerX - halfWidth - 2, optionY + fontLineHeight / 2, 2, 0);
						drawVectorSprites(g, uiSprites, centerX + halfWidth + 2, optionY + fontLineHeight / 2, 2, 1);
					}
				}
			}

			int labelY = bottom - 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			String[] labels = splitLines(strings[5]);
			// With no soft-key labels, a blinking arrow is hidden while tick / 3 % 3 is 0, which
			// is 3 of every 9 ticks.
			if ((menuFlags & 7) == 0 && tick / 3 % 3 != 0)
			{
				drawVectorSprites(g, uiSprites, screenWidth - 1, bottom + 2, 1, 3);
			}

			if ((menuFlags & 4) == 4)
			{
				drawLabel(screenWidth - 8, labelY, g, labels[3], true, 14273463);
			}

			if ((menuFlags & 2) == 2)
			{
				drawLabel(screenWidth - 8, labelY, g, labels[1], true, 14273463);
			}

			if ((menuFlags & 1) == 1)
			{
				drawLabel(8, labelY, g, labels[0], false, 14273463);
			}
		}

		if (transition >= 0)
		{
			// wipe effect: bars of wipeTimer thickness every 10 pixels
			boolean drawing = true;
			int offset = 0;
			while (drawing)
			{
				int x;
				int y;
				short width;
				short height;
				// Bars are 10 px apart. Transitions 1 and 3 draw horizontal bars from the top or
				// the bottom, the others vertical bars from the left or the right. E.g. transition
				// 0 with wipeTimer 4 fills x 0-3, 10-13, 20-23, and so on.
				switch (transition)
				{
					case 1:
					case 3:
						if (offset + 10 >= screenHeight)
						{
							drawing = false;
						}
						y = transition == 1 ? offset : screenHeight - offset - wipeTimer;
						x = 0;
						width = screenWidth;
						height = wipeTimer;
						break;

					default:
						if (offset + 10 >= screenWidth)
						{
							drawing = false;
						}
						x = transition == 0 ? offset : screenWidth - offset - wipeTimer;
						y = 0;
						width = wipeTimer;
						height = screenHeight;
						break;
				}

				g.setColor(0);
				g.fillRect(x, y, width, height);
				offset += 10;
			}

			return;
		}
	}

	final void playMusic(int track)
	{
		// soundOn is the switch toggled by '*'; while it is off, playing music is stopped.
		// Track -1 stops playback, and a new track closes the old player and opens /<track>.mid.
		// This runs on every paint, and starting an already started player has no effect.
		if (model.soundOn)
		{
			try
			{
				if (track == -1)
				{
					if (player != null && player.getState() == Player.STARTED)
					{
						player.stop();
					}

					return;
				}

				if (player == null || track != musicId)
				{
					if (player != null)
					{
						player.stop();
						player.close();
						player = null;
					}

					player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
					musicId = track;
				}

				player.start();
			}
			catch (Exception e)
			{
			}

			return;
		}

		try
		{
			// With sound off, a started player is stopped but kept, so turning sound back on
			// restarts the same track.
			if (player != null && player.getState() == Player.STARTED)
			{
				player.stop();
			}

		}
		catch (MediaException e)
		{
		}

	}

	/**
	 * Replaces the dialog's contents while it is open; if any argument is null, nothing changes.
	 */
	protected final void setDialogData(String heading, String[] names, String[] descriptions, String[] prices, int type)
	{
		if (heading != null && names != null && descriptions != null && prices != null)
		{
			selectedType = (byte) type;
			itemNames = names;
			itemDesc = descriptions;
			itemPrices = prices;
			title = heading;
		}

	}

	final boolean loadTable(int index, Vector target)
	{
		// Resulting vector: [field names, field descriptors, then one strings array and one ints
		// array per record], the layout accessField expects.
		target.removeAllElements();
		InputStream is = getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(is);
		try
		{
			try
			{
				// Table 1 offsets count from the start of the file, so each load opens a fresh
				// stream and skips forward.
				dis.skip(resourceTable[1][index]);

				short headerCount = dis.readShort();
				short recordCount = dis.readShort();
				String[] names = (String[]) readArray(dis, headerCount, 0);
				int[] values = (int[]) readArray(dis, headerCount, 1);
				target.addElement(names);
				target.addElement(values);

				short textCount = dis.readShort();
				short intCount = dis.readShort();

				for (int i = 0; i < recordCount; i++)
				{
					String[] texts = new String[textCount];

					for (int j = 0; j < textCount; j++)
					{
						texts[j] = dis.readUTF();
					}

					target.addElement(texts);

					int[] ints = new int[intCount];

					for (int j = 0; j < intCount; j++)
					{
						ints[j] = dis.readInt();
					}

					target.addElement(ints);
				}

			}
			catch (Exception e)
			{
			}

			dis.close();
		}
		catch (Exception e)
		{
		}

		return true;
	}

	final boolean loadMap(int index, Battle battle, boolean loadImages)
	{
		// Drops the image references of the previous map first, so reloading keeps the counts
		// balanced.
		releaseMap(battle);

		// Returns false without reading when there is no map table or index is out of range, and
		// true otherwise.
		if (resourceTable[5] != null && index >= 0 && index < resourceTable[5].length)
		{
			InputStream is = getClass().getResourceAsStream(resourcePath);
			DataInputStream dis = new DataInputStream(is);

			try
			{
				try
				{
					dis.skip(resourceTable[5][index]);
					battle.message = dis.readUTF();

					// After the message come the image ids, text table 0 and trigger table 0, 12
					// config bytes, 5 mask ints, frame pairs, two tile type lists, further text
					// and trigger tables, then the column count, the row count and the rows.
					battle.imageIds = (short[]) readArray(dis, 0, 2);

					String[] texts = (String[]) readArray(dis, 0, 0);
					int[] values = (int[]) readArray(dis, 0, 1);

					battle.mapConfig = new byte[12];
					dis.read(battle.mapConfig);
					battle.bitMasks = (int[]) readArray(dis, 5, 1);

					short frameCount = dis.readShort();
					if (frameCount > 0)
					{
						// tileFrames holds two shorts per frame.
						battle.tileFrames = (short[]) readArray(dis, frameCount * 2, 2);
					}

					for (int i = 0; i < 2; i++)
					{
						short typeCount = dis.readShort();
						battle.tileTypes[i] = new byte[typeCount];
						dis.read(battle.tileTypes[i]);
					}

					short tableCount = dis.readShort();

					// Slot 0 takes the pair read earlier, hence one extra slot.
					battle.textTables = new String[tableCount + 1][];
					battle.triggers = new int[tableCount + 1][];
					battle.textTables[0] = texts;
					battle.triggers[0] = values;

					for (int i = 0; i < tableCount; i++)
					{
						battle.textTables[i + 1] = (String[]) readArray(dis, 0, 0);
						battle.triggers[i + 1] = (int[]) readArray(dis, 0, 1);
					}

					byte columns = dis.readByte();
					byte rows = dis.readByte();

					battle.tileMap = new int[rows][];

					for (int i = 0; i < rows; i++)
					{
						battle.tileMap[i] = (int[]) readArray(dis, columns, 1);
					}

					// E.g. 20 columns and 15 rows, with mapConfig[6] = 16 and mapConfig[9] = 0,
					// give viewInfo[8] = 320.
					battle.viewInfo[8] = (short) (columns * battle.mapConfig[6] + rows * battle.mapConfig[9]);
					battle.viewInfo[9] = (short) (rows * battle.mapConfig[8] + columns * battle.mapConfig[7]);
					battle.viewInfo[10] = columns;
					battle.viewInfo[11] = rows;
				}
				catch (Exception e)
				{
				}

				dis.close();
				// The new map's images are referenced; with loadImages the load pass also runs
				// now.
				updateImageRefs(battle.imageIds, loadImages ? 3 : 1);
			}
			catch (Exception e)
			{
			}

			return true;
		}

		return false;
	}

	/**
	 * Replaces target with sprite set index from table 4. The old set's image references are
	 * released first, then [image ids, frames] are added and their ids referenced; loadImages also
	 * loads the images now.
	 */
	final boolean loadSprites(int index, Vector target, boolean loadImages)
	{
		releaseVector(target);

		InputStream is = getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(is);
		short[] imageIds = null;

		try
		{
			try
			{
				dis.skip(resourceTable[4][index]);
				imageIds = (short[]) readArray(dis, 0, 2);
				int[] frames = (int[]) readArray(dis, 0, 1);
				target.addElement(imageIds);
				target.addElement(frames);
			}
			catch (Exception e)
			{
			}

			dis.close();
			updateImageRefs(imageIds, loadImages ? 3 : 1);
		}
		catch (Exception e)
		{
		}

		return true;
	}

	// bit 0: add (set) or release (clear) references; bit 1: load or drop images to match
	final void updateImageRefs(short[] imageIds, int mode)
	{
		if (imageIds != null)
		{
			for (int i = 0; i < imageIds.length; i++)
			{
				short id = imageIds[i];

				// Ids outside the image table are ignored.
				if (id >= 0 && id < images.length)
				{
					if ((mode & 1) != 0)
					{
						imageRefs[id]++;
					}
					else
					{
						imageRefs[id]--;
					}

				}

			}

		}

		if ((mode & 2) != 0)
		{
			int missing = 0;

			for (int i = 0; i < imageRefs.length; i++)
			{
				// The load pass frees each image whose count is zero or less and counts the
				// referenced ones not yet loaded.
				if (imageRefs[i] <= 0)
				{
					images[i] = null;
				}
				else if (images[i] == null)
				{
					missing++;
				}

			}

			if (missing > 0)
			{
				// The progress bar appears only after the splash states and starts at 10%.
				if (state > 1)
				{
					imageProgress = 10;
					repaintNow();
				}

				int loaded = 0;
				try
				{
					InputStream is = getClass().getResourceAsStream(imageResPath);
					DataInputStream dis = new DataInputStream(is);

					// The image file is read in id order, from entry i at offset
					// resourceTable[3][i]. Each entry is a short length followed by data for
					// Image.createImage, and entries not needed are skipped by the gap to the next
					// offset.
					dis.skipBytes(resourceTable[3][0]);
					for (int i = 0; i < imageRefs.length; i++)
					{
						if (imageRefs[i] > 0 && images[i] == null)
						{
							short length = dis.readShort();
							byte[] data = new byte[length];

							dis.read(data);
							images[i] = Image.createImage(data, 0, length);
							loaded++;
							if (state > 1)
							{
								// E.g. 2 of 4 missing images loaded gives 10 + 90 * 2 / 4 = 55%.
								imageProgress = (byte) (10 + 90 * loaded / missing);
								repaintNow();
							}

						}
						else if (i + 1 < imageRefs.length)
						{
							dis.skipBytes(resourceTable[3][i + 1] - resourceTable[3][i]);
						}

					}

					// Progress ends at -1, so paint drops the bar.
					if (imageProgress >= 0)
					{
						imageProgress = -1;
						repaintNow();
					}

					dis.close();
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}

			}

			return;
		}

	}

	/**
	 * Game thread. It counts the splash down from 10 in half-second steps, which a key can
	 * shorten, then loads the UI sprites, thanksList and the Battle model. It then loops at no
	 * more than one pass per 50 ms. State 100 runs the blocking main menu, 101 passes one polled
	 * key per pass to model.updateGame, and 102 plays the exit splash and calls CatMID.destroy.
	 */
	public final void run()
	{
		tick = 10;
		while (tick > 0)
		{
			tick--;
			if (tick <= 0)
			{
				loadSprites(1, splashSprites, true);
				state = 1;
			}

			sleepMs(500);
			repaintNow();
		}

		loadSprites(2, uiSprites, true);
		thanksList = wrapText(strings[3], screenWidth - 8);
		// Afterwards strings[3] survives only as the wrapped lines.
		strings[3] = null;

		// The model receives the number of maps, or 0 when the file has no map table.
		model = new Battle(this, resourceTable[5] == null ? 0 : resourceTable[5].length);

		state = 100;
		repaintNow();
		try
		{
			long frameStart = System.currentTimeMillis();
			while (!finished)
			{
				if (hidden)
				{
					sleepMs(50);
				}
				else
				{
					switch (state)
					{
						case 100:

							// The main menu shows the lines of strings[0] near the bottom and
							// cannot be cancelled, so handleState always receives an item index.
							handleState(openMenu(splitLines(strings[0]), 3, -1, screenHeight - fontLineHeight * 3 - 10, false));
							resetInput();
							break;

						case 101:
						{
							int key = pollInput();

							// When updateGame returns true, the game ends and the main menu
							// returns with the splash reloaded.
							if (model.updateGame(key))
							{
								state = 100;
								loadSprites(1, splashSprites, true);
								break;
							}

							break;
						}

						case 102:
						{
							loadSprites(4, splashSprites, true);
							tick = 8;
							while (tick > 0)
							{
								// The exit countdown advances only while the set 4 sprites are
								// present.
								if (splashSprites.size() >= 2)
								{
									tick--;
								}

								sleepMs(500);
								repaintNow();
							}

							finished = true;
							CatMID.destroy();
							break;
						}

						default:
							break;
					}

				}

				long now = System.currentTimeMillis();
				// Short passes are padded to 50 ms, and slower ones run back to back.
				if (now - frameStart < 50L)
				{
					Thread.sleep(50L - (now - frameStart));
				}

				frameStart = System.currentTimeMillis();
				tick++;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Picks a random wipe direction. A positive step shrinks the bars from 9 by step every 10 ms
	 * until the width is negative, then clears the wipe; e.g. step 3 draws widths 9, 6, 3 and 0. A
	 * negative step grows them from 1 past 10 and leaves the wipe set, e.g. step -3 draws 1, 4, 7
	 * and 10.
	 */
	final void runTimedWipe(int step)
	{
		transition = (byte) model.randomInt(4);
		if (step > 0)
		{
			wipeTimer = 9;
			while (wipeTimer >= 0)
			{
				model.redrawFlags = 127;
				repaintNow();
				sleepMs(10);
				wipeTimer -= step;
			}

			transition = -1;
			model.redrawFlags = 127;
			return;
		}

		wipeTimer = 1;
		while (wipeTimer <= 10)
		{
			repaintNow();
			sleepMs(10);
			wipeTimer -= step;
		}

	}

	// bit 0: left/right keys move, bit 1: up/down keys move, bit 2: wrap around
	static final int advanceCursor(int index, int count, int key, int mode)
	{
		// E.g. with mode 7 and count 3, index 2 and key -2 wrap to 0; with mode 2 the index stays
		// at 2, and key -4 is ignored.
		if (key == -2 && (mode & 2) != 0 || key == -4 && (mode & 1) != 0)
		{
			if (index + 1 < count)
			{
				index++;
			}
			else if ((mode & 4) != 0)
			{
				index = 0;
			}

		}

		if (key == -1 && (mode & 2) != 0 || key == -3 && (mode & 1) != 0)
		{
			if (index > 0)
			{
				index--;
			}
			else if ((mode & 4) != 0)
			{
				index = count - 1;
			}

		}

		return index;
	}

	/**
	 * Scroll loop for states 2 and 3: up and down move selectedIndex within 0..maxScroll-1 without
	 * wrapping, and paint uses it as the scroll offset. -8, -7 or -5 restore previousState and
	 * leave; the screen is redrawn only when a key arrives.
	 */
	private void runSelectLoop(int maxScroll, byte previousState)
	{
		scrollMax = maxScroll;
		selectedIndex = 0;
		boolean running = true;
		tick = 0;
		repaintNow();

		while (running)
		{
			int key = pollInput();

			if (key != 0)
			{
				selectedIndex = advanceCursor(selectedIndex, maxScroll, key, 2);

				switch (key)
				{
					case -8:
					case -7:
					case -5:
						running = false;
						state = previousState;
						resetInput();
						model.redrawFlags = 127;
						break;

					default:
						break;
				}

				repaintNow();
			}

			tick++;
			sleepMs(50);
		}

	}

	/**
	 * Shifts each 8-bit channel by delta, clamped to 0..255; e.g. 0x10FF00 with -60 gives red 0,
	 * green 195, blue 0.
	 */
	final void setTintColor(Graphics g, int color, int delta)
	{
		int[] channels = {
			0,
			0,
			0
		};
		for (int i = 0; i < 3; i++)
		{
			channels[i] = color >> i * 8 & 0xff;
			channels[i] += delta;
			channels[i] = Math.min(255, Math.max(0, channels[i]));
		}

		g.setColor(channels[2], channels[1], channels[0]);
	}

	// flags bits 0..2 choose the soft key labels, bit 3 requests a full redraw afterwards
	final int runTextMenu(String text, int flags, int timeout, String[] options, int[] icon)
	{
		// The box is the screen width less 8; the text gets 8 px less again, minus the icon's
		// width.
		menuWidth = (short) (screenWidth - 8);
		messageIcon = icon;
		int textWidth = menuWidth - 8;
		int minHeight = fontLineHeight * 2;
		if (messageIcon != null)
		{
			short[] bounds = {
				0,
				0,
				0,
				0
			};
			unionBounds(0, 0, messageIcon[0], bounds, -1);
			textWidth -= bounds[2] - bounds[0];
			minHeight = bounds[3] - bounds[1];
		}

		menuFlags = (byte) flags;
		messageLines = wrapText(text, textWidth);
		// Height is the larger of the text and the minimum, plus a line and 8 px when labels show,
		// plus one line per option.
		menuHeight = (short) Math.max(messageLines.length * fontLineHeight, minHeight);
		if ((menuFlags & 7) != 0)
		{
			menuHeight += fontLineHeight + 8;
		}

		if (options != null)
		{
			optionMenuItems = options;
			menuHeight += options.length * fontLineHeight;
		}

		// Taller boxes are cut to the screen height minus 24 and the excess becomes scroll steps;
		// e.g. 14 px lines, a 220 px screen and 252 px of content give (252 - 220 + 24) / 14 = 4,
		// plus 2 when labels show.
		if (menuHeight > screenHeight - 24)
		{
			scrollMax = (menuHeight - screenHeight + 24) / fontLineHeight;
			menuHeight = (short) (screenHeight - 24);
			if ((menuFlags & 7) != 0)
			{
				scrollMax += 2;
			}
		}
		else
		{
			scrollMax = 0;
		}

		int result = 0;
		selectedIndex = 0;
		optionIndex = 0;
		int slideStep = 4;
		menuY = screenHeight;
		int targetY = screenHeight - menuHeight - 4;

		// slide the box in from the bottom of the screen
		while (menuY > targetY)
		{
			menuY -= slideStep;
			if (menuY < targetY)
			{
				menuY = (short) targetY;
			}

			// The slide speeds up by 4 px each frame; e.g. menuY goes 220, 216, 208, 196.
			slideStep += 4;
			repaintNow();
			sleepMs(10);
		}

		int frames = 0;
		resetInput();
		while (result == 0)
		{
			int key = pollInput();
			if (key != 0)
			{
				if (options != null)
				{
					optionIndex = (byte) advanceCursor(optionIndex, options.length, key, 6);
					// With options, moving the cursor also scrolls the text one line while the
					// options from the cursor onward outnumber the scroll steps left.
					if (scrollMax > 0 && options.length - optionIndex > scrollMax - selectedIndex)
					{
						selectedIndex++;
					}
				}
				else if (scrollMax > 0)
				{
					selectedIndex = advanceCursor(selectedIndex, scrollMax, key, 2);
				}

				switch (key)
				{
					// With bits 0..2 clear, either key gives 4. Otherwise cancel gives 2 with bit
					// 1, else 4 with bit 2, and select gives 1 with bit 0, replaced by 4 with bit
					// 2. A key that matches no set bit leaves result 0, which keeps the box open.
					case -8:
					case -7:
						if ((menuFlags & 7) == 0)
						{
							result = 4;
						}

						if ((menuFlags & 2) == 2)
						{
							result = 2;
							break;
						}

						if ((menuFlags & 4) == 4)
						{
							result = 4;
						}

						break;

					case -6:
					case -5:
						if ((menuFlags & 7) == 0)
						{
							result = 4;
						}

						if ((menuFlags & 1) == 1)
						{
							result = 1;
						}

						if ((menuFlags & 4) == 4)
						{
							result = 4;
						}

						break;

					default:
						break;
				}
			}

			repaintNow();
			sleepMs(50);
			frames++;
			tick++;
			// timeout counts 50 ms passes and closes the box with 1 only when bit 2 is set or
			// flags are 0; e.g. timeout 40 closes after about 2 s.
			if (timeout > 0 && frames > timeout && ((menuFlags & 4) == 4 || menuFlags == 0))
			{
				result = 1;
			}
		}

		resetInput();
		messageIcon = null;
		// the chosen option is returned in the second byte
		if (optionMenuItems != null)
		{
			result |= optionIndex << 8;
		}

		messageLines = null;
		optionMenuItems = null;
		// The redraw test reads the flags argument, the same value stored in menuFlags.
		if ((flags & 8) != 0)
		{
			model.redrawFlags = 127;
			repaintNow();
		}

		return result;
	}

	protected final void showNotify()
	{
		// On return the model redraws everything.
		hidden = false;
		if (model != null)
		{
			model.redrawFlags = 127;
		}
	}

	/**
	 * Modal item dialog for team member entry. Left and right step dialogEntry through model.team
	 * from entry to the last member, wrapping, and call model.showUnitInfo; up and down scroll the
	 * rows. Returns dialogEntry on -6/-5, -1 on cancel, and -1 at once when any list argument is
	 * null.
	 */
	protected final int openDialog(String heading, String[] names, String[] descriptions, String[] prices, byte entry, boolean arrows)
	{
		byte result = 0;
		panels[2] = true;
		dialogEntry = entry;
		resetInput();
		if (heading != null && names != null && descriptions != null && prices != null)
		{
			itemNames = names;
			showArrows = arrows;
			selectedType = ((Actor) model.team.elementAt(entry)).type;
			itemDesc = descriptions;
			itemPrices = prices;
			title = heading;
			int count = names.length;
			dialogTop = 0;
			dialogBottom = count;
			// E.g. a 220 px screen fits (220 - 10) / 16 - 2 = 11 rows.
			int maxRows = (screenHeight - 8 - 2) / 16 - 2;
			if (dialogBottom > maxRows)
			{
				dialogBottom = maxRows;
			}

			dialogWidth = 100;
			for (int i = 0; i < names.length; i++)
			{
				// Widths are estimated at 14 px per character of name and description, half that
				// per price character, plus 34. E.g. 4, 2 and 3 characters give 84 + 21 + 34 =
				// 139; 30 more is added after the loop.
				int width = (names[i].length() + descriptions[i].length()) * 14 + prices[i].length() * 14 / 2 + 4 + 30;
				if (maxRows < itemNames.length)
				{
					width += 4;
				}

				if (dialogWidth < width)
				{
					dialogWidth = width;
				}
			}

			dialogWidth += 30;

			boolean running = true;
			while (running)
			{
				tick++;
				switch (pollInput())
				{
					case -8:
					case -7:
						result = -1;
						running = false;
						break;

					case -6:
					case -5:
						result = dialogEntry;
						running = false;
						break;

					case -4:
						// Stepping never goes below entry: right past the last member wraps back
						// to entry, and left from entry jumps to the last member.
						if (dialogEntry < model.team.size() - 1)
						{
							dialogEntry++;
						}
						else
						{
							dialogEntry = entry;
						}

						model.showUnitInfo(dialogEntry);
						resetInput();
						break;

					case -3:
						if (dialogEntry > entry)
						{
							dialogEntry--;
						}
						else
						{
							dialogEntry = (byte) (model.team.size() - 1);
						}

						model.showUnitInfo(dialogEntry);
						resetInput();
						break;

					case -2:
						if (dialogBottom < itemNames.length)
						{
							dialogTop++;
							dialogBottom++;
						}

						break;

					case -1:
						if (dialogTop > 0)
						{
							dialogTop--;
							dialogBottom--;
						}

						break;

					default:
						break;
				}

				if (running)
				{
					repaintNow();
					sleepMs(50);
				}
			}

			itemNames = null;
			itemDesc = null;
			itemPrices = null;
			panels[2] = false;
			return result;
		}

		return -1;
	}

	/**
	 * With no tasks it shows a fixed message and returns. Otherwise it opens the quest box at the
	 * first quest, left and right cycle through model.tasks with wrapping, and any of -8, -7, -6
	 * or -5 closes it.
	 */
	public final void showQuests()
	{
		if (model.tasks.size() <= 0)
		{
			showMessage("\u6ca1\u6709\u4efb\u52a1", null);
			return;
		}

		questIndex = 0;
		panels[1] = true;
		boolean running = true;
		while (running)
		{
			tick++;
			switch (pollInput())
			{
				case -8:
				case -7:
					running = false;
					break;

				case -6:
				case -5:
					running = false;
					break;

				case -4:
					questIndex++;
					if (questIndex > model.tasks.size() - 1)
					{
						questIndex = 0;
					}

					resetInput();
					break;

				case -3:
					questIndex--;
					if (questIndex < 0)
					{
						questIndex = model.tasks.size() - 1;
					}

					resetInput();
					break;

				default:
					break;
			}

			if (running)
			{
				repaintNow();
				sleepMs(50);
			}
		}

		panels[1] = false;
	}

	final void sleepMs(int millis)
	{
		try
		{
			// An interrupted sleep just ends early.
			Thread.sleep(millis);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Breaks text at each '\n' and wherever adding the next character would exceed maxWidth, which
	 * moves that character to a new line. A trailing empty line is dropped. E.g. "ab\ncd" with
	 * room for one character gives "a", "b", "c", "d".
	 */
	final String[] wrapText(String text, int maxWidth)
	{
		Vector lines = new Vector();
		int length = text.length();
		String line = "";
		for (int i = 0; i < length; i++)
		{
			char ch = text.charAt(i);
			if (ch == '\n')
			{
				lines.addElement(line);
				line = "";
			}
			else
			{
				String candidate = line + ch;

				if (font.stringWidth(candidate) > maxWidth)
				{
					lines.addElement(line);
					line = "" + ch;
				}
				else
				{
					line = candidate;
				}

			}

		}

		if (line.length() > 0)
		{
			lines.addElement(line);
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++)
		{
			result[i] = (String) lines.elementAt(i);
		}

		lines.removeAllElements();
		return result;
	}

	/**
	 * Splits on separator, but stops at one found at index 0, keeping the rest as one part; e.g.
	 * "a,b,,c" gives "a", "b", ",c".
	 */
	final String[] splitChar(String text, char separator)
	{
		Vector parts = new Vector();
		int index;
		while ((index = text.indexOf(separator)) > 0)
		{
			parts.addElement(text.substring(0, index));
			text = text.substring(index + 1);
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++)
		{
			result[i] = (String) parts.elementAt(i);
		}

		parts.removeAllElements();
		return result;
	}

	/**
	 * Works like splitChar on '\n'; e.g. "A\nB" gives "A", "B", while "\nB" stays one part.
	 */
	final String[] splitLines(String text)
	{
		Vector parts = new Vector();
		int index;
		while ((index = text.indexOf('\n')) > 0)
		{
			parts.addElement(text.substring(0, index));
			text = text.substring(index + 1);
		}

		parts.addElement(text);
		String[] result = new String[parts.size()];

		for (int i = 0; i < parts.size(); i++)
		{
			result[i] = (String) parts.elementAt(i);
		}

		parts.removeAllElements();
		return result;
	}

	/**
	 * serviceRepaints blocks until paint has run, so each loop on the game thread draws its frame
	 * before it sleeps.
	 */
	final void repaintNow()
	{
		repaint();
		serviceRepaints();
	}

	// reads or writes a field of a record; the field descriptor packs kind, slot, bit shift and bit count
	final int accessField(Vector data, int record, int field, int value, String[] text,
			boolean write)
	{
		// Record r lives at elements 2r+2 (strings) and 2r+3 (ints) of the vector built by
		// loadTable; element 1 holds the field descriptors.
		int table = record * 2 + 2;
		if (table + 1 >= data.size())
		{
			return 0;
		}

		int[] fields = (int[]) data.elementAt(1);
		if (field >= fields.length)
		{
			return 0;
		}

		int descriptor = fields[field];
		int slot = descriptor >> 8 & 0xff;
		int shift = descriptor >> 16 & 0xff;
		int bits = descriptor >> 24 & 0xff;
		// Kind 0 is a string slot, read or written through text[0]; with text null nothing
		// happens, and string access always returns 0.
		if ((descriptor & 0xff) == 0)
		{
			if (text != null)
			{
				if (write)
				{
					((String[]) data.elementAt(table))[slot] = text[0];
				}
				else
				{
					text[0] = ((String[]) data.elementAt(table))[slot];
				}

			}

		}
		else
		{
			int[] values = (int[]) data.elementAt(table + 1);
			if (!write)
			{
				// E.g. slot value 0xB5 with shift 4 and 3 bits reads (0xB5 >> 4) & 7 = 3.
				int result = values[slot] >> shift;
				if (bits < 32)
				{
					result &= (1 << bits) - 1;
				}

				return result;
			}

			if (bits >= 32)
			{
				values[slot] = value;
			}
			else
			{
				// E.g. writing 5 to that field of 0xB5 clears bits 4-6 to 0x85, then sets 0x50 for
				// 0xD5; writes return 0.
				int mask = (1 << bits) - 1;
				int masked = value & mask;
				values[slot] &= ~(mask << shift);
				values[slot] |= masked << shift;
			}
		}

		return 0;
	}

	/**
	 * Writes the count-prefixed layout readArray reads; null, like an empty array, writes a zero
	 * count, which readArray turns back into null.
	 */
	protected final void writeArray(DataOutputStream dos, Object array, int type)
			throws Exception
	{
		if (array == null)
		{
			dos.writeShort(0);
			return;
		}

		switch (type)
		{
			case 0:
			{
				String[] values = (String[]) array;
				dos.writeShort(values.length);
				for (int i = 0; i < values.length; i++)
				{
					dos.writeUTF(values[i]);
				}

				return;
			}

			case 1:
			{
				int[] values = (int[]) array;
				dos.writeShort(values.length);
				for (int i = 0; i < values.length; i++)
				{
					dos.writeInt(values[i]);
				}

				return;
			}

			case 2:
			{
				short[] values = (short[]) array;
				dos.writeShort(values.length);
				for (int i = 0; i < values.length; i++)
				{
					dos.writeShort(values[i]);
				}

				return;
			}

			case 3:
			{
				byte[] values = (byte[]) array;
				dos.writeShort(values.length);
				dos.write(values);
				break;
			}

			default:
				break;
		}
	}
}
