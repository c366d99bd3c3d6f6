/*
 * Drives a MIDP quiz game in which questions from a compressed word list move a ball across a
 * field, along with two question-only modes and a league of simulated matches. Each call to run()
 * advances one frame: it dispatches on the integer state, reads the key bitmask kept by
 * keyPressed() and keyReleased(), and changes screens through enterState(). enterState() rebuilds
 * the shared WidgetGroup and then calls saveState() to persist settings and, during a match, the
 * game. Layout numbers come from a resource table read by loadLayout(), texts from LocalizedText,
 * and words with their categories from a StringDecompressor. Start-up states 2 to 4 must build the
 * widgets and load the word list before any menu or round. Game progress is packed into
 * stateBuffer by writeState() and kept per language in record stores guarded by a one-byte
 * checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the per-frame step; the CommandListener handler is empty, so all input arrives
 * through the key callbacks.
 */
public final class LayoutCanvas extends FullScreenCanvas
implements Runnable, CommandListener
{
  /** Smallest canvas size used for the layout. */
  private static final int MIN_WIDTH = 96;
  /**
   * sizeChanged() never lets the canvas size drop below these minimums, and the constructor treats
   * a passed size at or above them as final.
   */
  private static final int MIN_HEIGHT = 54;

  /** Number of players in a league. */
  private static final int MAX_PLAYERS = 20;

  /** Number of shared text items. */
  private static final int MAX_ACTIONS = 8;

  /** The MIDlet running this canvas. */
  private final MIDlet midlet;

  /** Cleared while the game is paused. */
  private boolean running = true;

  /** The actual size of the game canvas. */
  private final boolean fixedWidth, fixedHeight;
  /**
   * These are the area that paint() clips to; a dimension marked fixed keeps the constructor's
   * value, and the other follows sizeChanged().
   */
  private int canvasWidth;
  private int canvasHeight;

  /** The basic size used to layout the graphics. */
  private final int baseWidth, baseHeight, centerX, centerY;

  /** The border around the graphics. */
  private int offsetX = 0, offsetY = 0;
  /**
   * rightEdge and bottomEdge are where the right and bottom black borders begin, and rightInset
   * and bottomInset are their widths, all set by sizeChanged() from the centred layout.
   */
  private int rightEdge, bottomEdge, rightInset, bottomInset;

  /** Persistent settings; [0] is the checksum, [1] the sound mode, [3] the
      language. */
  private final byte[] prefsData = new byte[5];

  /** Soft key codes. */
  private final int leftOverride, rightOverride;
  /**
   * setKeyState() compares a key code with both the raw override and its absolute value, so a
   * property of 6 or -6 selects the same key.
   */
  private final int leftKeyCode, rightKeyCode;

  /** State of the input keys. */
  private int keyState = 0;

  /** The display and the state machine. */
  private WidgetGroup screen;
  /**
   * Starting at 2 makes the first run() compute the layout offsets and begin loading.
   */
  private int state = 2;
  /**
   * The state to return to from the pause menu; saveState() and pauseGame() set it to the current
   * match state, and it is stored in the save so a resumed game reenters the right screen.
   */
  private int returnState;
  /**
   * Error state 1 shows this as the part of its text after the last dot.
   */
  private Throwable lastError;

  /** Layout of graphical elements. */
  private static short[] layoutValues;

  /** Bitmap fonts. */
  private BitmapFont smallFont, bigFont;

  /** Animation effects. */
  private final Effect bobEffect = new OscillateEffect(0, 0);
  private final Effect shakeEffect = new OscillateEffect(0, 1);
  private final Effect slideEffect = new OscillateEffect(1, 0);
  /**
   * The two Blinker and two ScrollEffect instances are created in initScreens() and advance only
   * when run() or updateSprites() calls tick(), so their pace follows the frame rate.
   */
  private Effect cursorTick;
  private Effect bounceTick;
  private Effect walkEffect;
  private Effect jumpEffect;

  /** Backgrounds. */
  private Fill blackFill;
  private Fill whiteFill;

  /** Start key label. */
  private Item startItem;

  /** Menu key label. */
  private Item menuItem;

  /** Cancel key label. */
  private Item cancelItem;

  /** The main menu. */
  private ScrollMenu menu;

  /** Message dialogs. */
  private TextPanel messagePanel;

  /** Status messages. */
  private TextPanel statusPanel;

  /** Pixel size of a tile. */
  private final int tileWidth, tileHeight;

  /** Menu background. */
  private TileLayerBase bgPicture;

  /** Main background picture. */
  private TileLayerBase boardPicture;

  /** Source of the word list. */
  private StringDecompressor decompressor;

  /** Shared random number generator. */
  private final Random random;

  /** The question and the three answers. */
  private TextPanel tokenPanel, tokenPanelB, tokenPanelC, tokenPanelD;

  /** Key labels of the answers. */
  private Item slotA, slotB, slotC;

  /** Markers of the answers. */
  private Item labelA, labelB, labelC;

  /** Time left in a round. */
  private final char[] timeChars = new char[5];
  /**
   * timeChars holds a fixed glyph, the minute digit, a colon and two second digits; formatTime()
   * rewrites indices 1, 3 and 4.
   */
  private Item timeItem;

  /** Symbols of the remaining hints and changes. */
  private char[] firstChars = new char[8];
  /**
   * updateLabels() shows the first hintsLeft and changesLeft glyphs of these eight-char arrays, so
   * both counts must stay within 0 to 8.
   */
  private char[] bonusChars = new char[8];

  /** Remaining hints and changes. */
  private Item infoItem, effectItem;

  /** Bar showing the time spent on a question. */
  private Fill healthBar;

  /** The board. */
  private WidgetGroup tableScreen;
  private TileLayerBase tablePicture;
  /**
   * Pixel width of the field picture; x positions on the opponent's half are measured back from it
   * to mirror them.
   */
  private int columnWidth;

  /** Fonts of the board. */
  private BitmapFont iconFont, gridFont;
  /**
   * Width of 'A' in gridFont; placeWidget() and setGridText() centre narrower or wider items on
   * this width.
   */
  private int labelWidth;
  /**
   * Scratch pair of marker and initial written by setLabels() before it passes the pair to the row
   * items.
   */
  private char[] pairChars;

  /** Items of the board. */
  private Item[] rowItemsA, rowItemsB;
  private Item[] indexItems;
  /**
   * refreshBoard() shows and hides option items by offsets from this value, which matches the add
   * order in initScreens().
   */
  private int indexBase;
  private Item[] codeItems;
  private Item[] valueItems;

  /** Team selection. */
  private GridPanel gridPanel;

  /** Animated scenes. */
  private Pager pager;

  /** True iff there is a game that can be resumed. */
  private boolean resumeAllowed = false;

  /** Current game mode. */
  private int gameMode = -1;

  /** Selected teams. */
  private int playerIndex, opponentIndex;

  /** Team chosen for the league. */
  private int nextPlayer;

  /** All teams. */
  private final Sortable[] players = new Sortable[MAX_PLAYERS];

  /** Teams in sorted or selected order. */
  private final Sortable[] sortedPlayers = new Sortable[MAX_PLAYERS];

  /** Number of rounds played in the league. */
  private int roundCount = 0;
  /**
   * Opponents met so far in the league; only the first roundCount entries are valid, and
   * assignPlayers() excludes them from the draw.
   */
  private int[] order = new int[MAX_PLAYERS];

  /** The words offered on the board. */
  private int picks[] = new int[3];
  /**
   * Each word occupies four decompressor entries, so the current question is entry lastPick * 4
   * and its answers follow it.
   */
  private int lastPick;

  /** Timers counted in frames. */
  private short turnTimer = 0;
  /**
   * turnTimer counts frames within a board turn or question: it is negative while an answer is
   * awaited and set to 20 as a short delay after one. timeLeft is the match clock, 2700 at the
   * start of a round.
   */
  private short timeLeft;

  /** The scores of the two opponents. */
  private int scoreA, scoreB;

  /** Remaining number of hints and changes in the current round. */
  private int hintsLeft, changesLeft;

  /** Outcome of the current scene. */
  private boolean goal;

  /** Position on the field, an index into {@link #moveTable}. */
  private int moveTarget;
  /**
   * Index 0 to 11 into moveTable, mirroredPosition and positionShift, counted from the side that
   * holds the ball; flipSide() mirrors it when possession changes, and reaching 0 starts a shot
   * scene.
   */
  private int ballPosition;

  /** True iff the two opponents belong to the same side. */
  private boolean sameSide;

  /** True iff the opponent holds the ball. */
  private boolean opponentHasBall;

  /** Statistics of a round. */
  private int[] stats = new int[6];
  /**
   * Indices into stats; state 30 shows them on the summary page, and writeState() packs each into
   * one byte, so values above 255 wrap.
   */
  private static final int PLAY = 0;
  private static final int CORRECT = 1;
  private static final int HINT = 2;
  private static final int CHANGE = 3;
  private static final int POSSESSION = 4;
  private static final int SHOTS = 5;

  /** True iff a wrong answer may still be changed. */
  private boolean chainMode;

  /** Key of a wrong answer that was changed. */
  private int pendingKey;

  /** The column of the correct answer. */
  private int focusCol;

  /** Number of frames the change effect stays visible. */
  private int cooldown;

  /** Standings. */
  private TileLayerBase menuPicture;
  private TextPanel listPanel;
  private Item statusItem;
  /**
   * Column positions for the standings table, taken from layout entries in the constructor and
   * passed to listPanel.setColumns().
   */
  private int[] scoreValues = new int[6];

  /** Shared text items. */
  private Item[] actionItems = null;
  /**
   * Number of actionItems handed out since the last clearScreen(); allocItem() hands out fresh
   * items while this is below MAX_ACTIONS.
   */
  private int actionIndex = 0;

  /** The last time a splash page was entered. */
  private long lastTickTime;

  /** Balls moving across the menus. */
  private Item[] barItems;

  /** Statistics page. */
  private TileLayerBase bonusPicture;
  /**
   * Column positions for the two-column statistics tables of states 30 to 32.
   */
  private int[] headerValues = new int[2];

  /** Localized texts. */
  private final LocalizedText settings;
  private final int languageCount;

  /** Name of the loaded word list. */
  private String questionFile = null;

  /** Sound player. */
  private Ui audio;

  /** Number of teams. */
  private int teamCount;

  /** The word list data. */
  private byte[] questionCategories;

  /** Categories of the word list. */
  private String[] categoryNames;

  /** Positions and speeds of balls moving across the menus. */
  private int[] ballX = new int[5];
  private int[] ballY = new int[5];
  private int[] ballSpeed = new int[5];

  /** Cover picture. */
  private TileLayerBase coverPicture;

  /** Labels of the selected team. */
  private Item firstLetter;
  private Item secondLetter;

  /** Score and team initials. */
  private Item turnLabel;
  private Item turnItemA;
  private Item turnItemB;

  /** Working space for string construction. */
  private final StringBuffer textBuffer = new StringBuffer(64);
  /**
   * One 64-char line per panel row, so each row added by setPanelLine() gets its own array and a
   * later row cannot overwrite an earlier one's chars.
   */
  private char[][] lineBuffers = new char[20][64];
  /**
   * Uppercase copy of the selected team name, cut to 32 chars by setGridText().
   */
  private char[] upperBuffer = new char[32];

  /** Team initials. */
  private char[] initials = null;

  /** Alternative team initials. */
  private char[] altInitials = null;

  /** Side of each initial. */
  private char[] initialSides = null;

  /** Strength of each team. */
  private char[] strengths = null;

  /** Saved game. */
  private byte[] stateBuffer = new byte[153];

  /** Offset of the game state in the state buffer. */
  static private final int STATE = 1;

  /** True iff the next repaint is skipped. */
  private boolean skipRepaint = false;

  /** True iff the settings are asked for the first time. */
  private boolean firstRun = true;

  /** Splash texts. */
  private String[] introLines;
  /**
   * Position and spacing of introLines, which paint() draws with the default font until
   * initScreens() has built the screen.
   */
  private int textX, textY, lineHeight;

  /** Input stream for the resource bundle. */
  private DataInputStream dataStream = null;

  /** RGBA color palette. */
  private int[] palette = null;

  /** Guards the initialization and the loading of word lists. */
  private Object lock = new Object();

  /** True until the graphics are loaded. */
  private boolean needsInit = true;

  /** Last key state. */
  private int lastKeyState = 0;

  /** Rises while keys change. */
  private int blinkLevel = 0;

  /** True iff the canvas was shown again. */
  boolean shown = false;

  /**
   * Lookup table for checksum(): entry i is i*i*i + i*i + i + 1 truncated to a byte, so entry 0 is
   * 1 and entry 255 is 0.
   */
  private static final byte[] crcTable = new byte[256];

  static {
    for (int index = 0; index < 256; index++)
      crcTable[index] = (byte)(index * index * index + index * index +
                               index + 1);
  }

  /**
   * Moves per position on the field: the low nibble is the target row, the
   * next two nibbles the arrow for each side.
   */
  private static final int[][] moveTable = {
    { 0x440 }, { 0x980 }, { 0x670 }, { 0x981 }, { 0x021, 0x982 },
    { 0x671, 0x022 }, { 0x672 }, { 0x023, 0x084 }, { 0x673, 0x024, 0x985 },
    { 0x674, 0x025, 0x986 }, { 0x675, 0x026 }, { 0x448, 0x449 } };

  /** Picture offset per position. */
  private static final int[] positionShift =
    { 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0 };

  /** The same position seen from the other side. */
  private static final int[] mirroredPosition =
    { 11, 8,9, 3,4,5,6, 1,1,2,2, 0 };

  /**
   * Reads the layout table first, since every base size below comes from it. It then loads sounds
   * only when the Mobile Media API class exists, restores the settings, and places the intro text
   * that paint() shows before the widgets exist.
   */
  public LayoutCanvas(MIDlet midlet, int width, int height) throws IOException
  { super(midlet, true);
    this.midlet = midlet;

    /** Get layout data. */
    loadLayout("/layout.dat");
    baseWidth = layoutValue(0);
    baseHeight = layoutValue(1);
    centerX = baseWidth / 2;
    centerY = baseHeight / 2;
    tileWidth = layoutValue(2);
    tileHeight = layoutValue(3);

    // A passed dimension at or above the minimum is kept for good: a width of 128 makes
    // canvasWidth 128 whatever sizeChanged() later reports, while 0 leaves the width to
    // sizeChanged().
    fixedWidth = width >= MIN_WIDTH;
    fixedHeight = height >= MIN_HEIGHT;

    if (fixedWidth) canvasWidth = width;
    if (fixedHeight) canvasHeight = height;

    /** See if the soft keys are overriden. */
    leftOverride = getIntProperty("LSK-Override", -21);
    rightOverride = getIntProperty("RSK-Override", -22);
    // Keeping the absolute value lets a device report a soft key with either sign; setKeyState()
    // tests both forms.
    leftKeyCode = Math.abs(leftOverride);
    rightKeyCode = Math.abs(rightOverride);

    random = new Random();

    /** Backgrounds. */
    blackFill = new Fill(0x000000, baseWidth, baseHeight);
    whiteFill = new Fill(0xffffff, baseWidth, baseHeight);

    for (int index = 0; index < MAX_PLAYERS; index++)
      players[index] = new Sortable(index);

    scoreValues[0] = layoutValue(109);
    scoreValues[1] = layoutValue(110);
    scoreValues[2] = layoutValue(111);
    scoreValues[3] = layoutValue(112);
    scoreValues[4] = layoutValue(113);
    scoreValues[5] = layoutValue(114);
    headerValues[0] = layoutValue(127);
    headerValues[1] = layoutValue(128);

    /** Sound needs the Mobile Media API. */
    Class manager = null;
    // Class.forName throws when the media API is missing, leaving manager null; audio then stays
    // null and every sound call in this class is skipped by its null check.
    try
    { manager = Class.forName("javax.microedition.media.Manager");
    }
    catch (Throwable unused) { }
    audio = manager != null ? Ui.load("/au.dat") : null;

    settings = new LocalizedText("/st.dat");
    languageCount = settings.size();

    /** Open the persistent store. */
    readRecord("prefs", prefsData);
    // A stored checksum that does not match means missing or damaged settings, so the difficulty
    // defaults to 1 and the language to the best match for the device locale.
    if (prefsData[0] != checksum(prefsData))
    { prefsData[4] = 1;
      prefsData[3] = (byte) settings.selectLanguage(getLocale());
    }
    // Passing false loads no word list yet; start-up state 4 does that once the decompressor
    // exists.
    selectLanguage(prefsData[3], false);

    introLines = settings.getLines(26);
    lineHeight = Font.getDefaultFont().getHeight();
    textX = getWidth() / 2;
    // Centres the intro block vertically: three lines of height 16 on a canvas 208 high give textY
    // = 104 - 24 = 80.
    textY = getHeight() / 2 - introLines.length * lineHeight / 2;
  }

  /**
   * Masking the sign bit makes the value non-negative before the modulo, so the result lies in 0
   * to bound - 1; a bound of 0 throws ArithmeticException.
   */
  private int randomInt(int bound)
  { return (random.nextInt() & Integer.MAX_VALUE) % bound; }

  /**
   * The resource holds an unsigned count byte followed by that many big-endian shorts. The static
   * array is shared by all instances and reused when it is already long enough, so entries past
   * count keep their earlier values.
   */
  private void loadLayout(String path) throws IOException
  { DataInputStream stream = new DataInputStream(getClass().
                                               getResourceAsStream(path));
    int count = stream.readUnsignedByte();
    if (layoutValues == null || layoutValues.length < count)
      layoutValues = new short[count];
    for (int index = 0; index < count; index++)
      layoutValues[index] = stream.readShort();
    stream.close();
  }

  /**
   * Returns the stored short widened to int; an index at or past the array length throws
   * ArrayIndexOutOfBoundsException.
   */
  static int layoutValue(int index) {
    return layoutValues[index];
  }

  /**
   * Switches to the specified language.
   * @param readQuestions true iff the question list of the language is needed
   *        too.
   */
  private void selectLanguage(int index, boolean readQuestions)
    throws IOException
  { if (settings.getCurrentIndex() != index)
    { settings.selectLanguage(index);
      // Each language keeps its own saved game, so switching loads that language's slot, which
      // first resets the league and the resume flag.
      loadSlot(settings.getCurrentIndex());
    }

    // Team count, initials, alternate initials, sides and strengths all come from the language
    // texts and are reread on every call; a player or league team index outside the new count
    // falls back to team 0.
    teamCount = Integer.parseInt(settings.getString(63));
    if (playerIndex >= teamCount) playerIndex = 0;
    if (nextPlayer >= teamCount) nextPlayer = 0;

    initials = settings.getChars(64);
    altInitials = settings.getChars(65);
    initialSides = settings.getChars(66);
    strengths = settings.getChars(87);

    if (readQuestions)
    { /** Word list. */
      // The word list is named by the language text; it is decoded again only when the name
      // differs from the one loaded, under the lock that also guards initScreens().
      String resource = settings.getString(37);
      if (questionFile == null || !questionFile.equals(resource))
      { synchronized (lock)
        { decompressor.load(resource);
        }
        // The tail holds one category byte per word, getCount() / 4 of them, followed by a count
        // byte and that many UTF category names. With 400 entries, bytes 0 to 99 are categories
        // and the name list starts at byte 100.
        questionCategories = decompressor.getTail();
        DataInputStream stream =
          new DataInputStream(new ByteArrayInputStream(questionCategories,
                              decompressor.getCount() / 4,
                              questionCategories.length -
                              decompressor.getCount() / 4));
        categoryNames = new String[stream.readUnsignedByte()];
        for (int entry = 0; entry < categoryNames.length; entry++)
          categoryNames[entry] = stream.readUTF();
        stream.close();
        // The name is recorded last, so a failure while reading the categories leaves the old name
        // and the next call loads the list again.
        questionFile = resource;
      }
    }
  }

  /**
   * System properties take priority over descriptor attributes; any exception from
   * System.getProperty falls through to getAppProperty.
   */
  private String getProperty(String key)
  { String value = null;
    try { value = System.getProperty(key); }
    catch (Exception unused) { }
    if (value == null) value = midlet.getAppProperty(key);
    return value;
  }

  /**
   * A missing or non-numeric value gives the default, because Integer.parseInt throws
   * NumberFormatException on null as well as on bad text.
   */
  private int getIntProperty(String key, int defaultValue)
  { int result = defaultValue;
    try { result = Integer.parseInt(getProperty(key)); }
    catch (Exception unused) { }
    return result;
  }

  /**
   * Tries the Default-Locale property, then microedition.locale, then en_UK, and lowercases the
   * result before LocalizedText matches it.
   */
  private String getLocale()
  { String result;
    if ((result = getProperty("Default-Locale")) == null &&
        (result = getProperty("microedition.locale")) == null)
      result = "en_UK";
    return result.toLowerCase();
  }

  /**
   * Centres the fixed-size layout in the canvas. State 2 in run() calls this too, so the offsets
   * exist before the first screen.
   */
  protected final void sizeChanged(int width, int height)
  { if (!fixedWidth) canvasWidth = width;
    if (!fixedHeight) canvasHeight = height;

    if (canvasWidth < MIN_WIDTH) canvasWidth = MIN_WIDTH;
    if (canvasHeight < MIN_HEIGHT) canvasHeight = MIN_HEIGHT;

    // An odd difference is rounded up so both borders get the same width: a 240 pixel canvas with
    // a 176 pixel layout gives width2 64, offsetX 32, rightEdge 208 and rightInset 32, while a
    // difference of 5 becomes 6 with 3 pixels on each side.
    int width2 = canvasWidth - baseWidth;
    if (width2 % 2 != 0) width2++;
    int height2 = canvasHeight - baseHeight;
    if (height2 % 2 != 0) height2++;

    offsetX = width2 / 2;
    offsetY = height2 / 2;

    rightEdge = baseWidth + offsetX;
    bottomEdge = baseHeight + offsetY;
    rightInset = width2 - offsetX;
    bottomInset = height2 - offsetY;
  }

  /**
   * Starts a ball 0 to 31 pixels past the right edge at a height that grows with index, so the
   * five balls spread down the screen, and gives it a speed of 4 to 7 pixels per frame;
   * updateSprites() calls this again whenever a ball leaves the screen.
   */
  private Item resetBall(int index)
  { ballX[index] = baseWidth + randomInt(32);
    ballY[index] = baseHeight / 5 * index * 2 + randomInt(32) + 16 -
                   baseWidth / 2;
    ballSpeed[index] = 4 + randomInt(4);
    return (Item) barItems[index].setPosition(ballX[index], ballY[index], 5);
  }

  /**
   * A two-byte value before each picture's data is skipped; with a null source the tile map is
   * returned without loading anything.
   */
  private static TileLayerBase createPicture(int x, int y, int width, int height,
                                       Image image, DataInput source)
    throws IOException
  { TileLayerBase picture = new TileMapLayer(x, y, width, height, image, 0);
    if (source != null)
    { source.readShort();
      picture.load(source);
    }
    return picture;
  }

  /** Prepares the UI elements defined above. */
  private void initScreens() throws IOException
  { screen = new WidgetGroup(baseWidth, baseHeight, 18);

    // The reads from fe.dat below must stay in this order, since fonts, the shared image and each
    // picture's map data follow each other in the stream.
    cursorTick = new Blinker(0);
    bounceTick = new Blinker(1);
    walkEffect = new ScrollEffect(1, 1, 2);
    jumpEffect = new ScrollEffect(1, 1, 3);

    // A stream left open by an earlier call that failed is closed before the resource is opened
    // again.
    if (dataStream != null)
      try { dataStream.close(); } catch (Exception unused) { }
    dataStream = new DataInputStream(getClass().
                                     getResourceAsStream("/fe.dat"));
    // The resource starts with a count byte and count four-byte entries that are skipped; each
    // font is preceded by two bytes that are skipped as well.
    dataStream.skipBytes(dataStream.readUnsignedByte() * 4);
    dataStream.skipBytes(2);
    smallFont = new BitmapFont(dataStream);
    dataStream.skipBytes(2);
    bigFont = new BitmapFont(dataStream);

    // Soft-key labels: start at the bottom left, menu at the bottom right and cancel in the
    // corner; each screen adds the labels that apply to it.
    startItem = new Item(bigFont, 1).setChar('a');
    startItem.setPosition(layoutValue(6), layoutValue(7),
                          Graphics.BOTTOM | Graphics.LEFT);
    menuItem = new Item(bigFont, 1).setChar('b');
    menuItem.setPosition(layoutValue(8), layoutValue(9),
                         Graphics.BOTTOM | Graphics.RIGHT);
    cancelItem = new Item(bigFont, 1).setChar('c');
    cancelItem.setPosition(baseWidth, baseHeight,
                           Graphics.BOTTOM | Graphics.RIGHT);

    actionItems = new Item[MAX_ACTIONS];
    for (int index = 0; index < MAX_ACTIONS; index++)
      actionItems[index] = Item.createFixed(smallFont, baseWidth);

    /** Background and diagrams. */
    Image image = BitmapFont.readImage(dataStream);
    coverPicture = createPicture(layoutValue(101), layoutValue(102),
                                 baseWidth, baseHeight,
                                 image, dataStream);
    dataStream.skipBytes(2);
    pager = new Pager(coverPicture.getWidth(), coverPicture.getHeight(),
                      coverPicture, dataStream);
    // The pager's palette is kept so applyPalette() can overwrite the team color entries and hand
    // it back with setPalette().
    palette = pager.getPalette(null);

    boardPicture = createPicture(layoutValue(4), layoutValue(5),
                                 baseWidth, baseHeight, image, dataStream);
    bgPicture = createPicture(layoutValue(11), layoutValue(12),
                              baseWidth, baseHeight, image, dataStream);

    menu = new ScrollMenu(smallFont, layoutValue(13), baseWidth,
                          layoutValue(14), false, layoutValue(10));
    menu.setCommands(bobEffect, slideEffect, shakeEffect);

    messagePanel = new TextPanel(smallFont, layoutValue(135),
                                 layoutValue(136), layoutValue(137), false,
                                 layoutValue(138));
    messagePanel.setEffect(shakeEffect);

    statusPanel = new TextPanel(bigFont, 2, baseWidth, false, 0);
    // Five ball items that updateSprites() moves across the menu screens.
    barItems = new Item[5];
    for (int index = 0; index < 5; index++)
      barItems[index] = new Item(bigFont, 1).setChar('w').
                              setEffect(jumpEffect);

    /** Answer labels. */
    slotA = new Item(bigFont, 2).setText(settings.getChars(28));
    slotA.setPosition(layoutValue(38), layoutValue(39),
                      Graphics.BOTTOM | Graphics.LEFT);
    slotB = new Item(bigFont, 2).setText(settings.getChars(29));
    slotB.setPosition(layoutValue(40), layoutValue(41),
                      Graphics.BOTTOM | Graphics.LEFT);
    slotC = new Item(bigFont, 2).setText(settings.getChars(30));
    slotC.setPosition(layoutValue(42), layoutValue(43),
                      Graphics.BOTTOM | Graphics.LEFT);
    labelA = new Item(bigFont, 1);
    labelA.setPosition(layoutValue(44), layoutValue(45),
                       Graphics.BOTTOM | Graphics.LEFT);
    labelB = new Item(bigFont, 1);
    labelB.setPosition(layoutValue(46), layoutValue(47),
                       Graphics.BOTTOM | Graphics.LEFT);
    labelC = new Item(bigFont, 1);
    labelC.setPosition(layoutValue(48), layoutValue(49),
                       Graphics.BOTTOM | Graphics.LEFT);

    // The question panel and the three answer panels; the answer panels share one size, and
    // startRound() fills all four.
    tokenPanel = new TextPanel(smallFont, layoutValue(20), layoutValue(21),
                               false, layoutValue(22));
    tokenPanel.setPosition(layoutValue(26), layoutValue(27),
                           Graphics.TOP | Graphics.LEFT);
    tokenPanelB = new TextPanel(smallFont, layoutValue(23), layoutValue(24),
                                false, layoutValue(25));
    tokenPanelC = new TextPanel(smallFont, layoutValue(23), layoutValue(24),
                                false, layoutValue(25));
    tokenPanelD = new TextPanel(smallFont, layoutValue(23), layoutValue(24),
                                false, layoutValue(25));

    /** Timer. */
    timeChars[0] = '\uff20';
    timeChars[2] = ':';
    timeItem = new Item(smallFont, 5).setText(formatTime(timeChars, 1, 0, '0'));
    timeItem.setPosition(layoutValue(52), layoutValue(53),
                         Graphics.BASELINE | Graphics.LEFT);

    /** Bar showing the time spent on a question. */
    healthBar = new Fill(0x000000, 0, 9);
    healthBar.setPosition(layoutValue(50), layoutValue(51),
                          Graphics.TOP | Graphics.LEFT);

    for (int index = 0; index < 8; index++)
    { firstChars[index] = '\u24c5';
      bonusChars[index] = '\u24c9';
    }

    /** Table of game statistics. */
    listPanel = new TextPanel(smallFont, 20, layoutValue(103),
                              layoutValue(104), false, layoutValue(107));
    listPanel.setEffect(shakeEffect);

    bonusPicture = createPicture(layoutValue(4), layoutValue(5),
                                 baseWidth, baseHeight, image, dataStream);
    dataStream.skipBytes(2);
    iconFont = new BitmapFont(dataStream);
    dataStream.skipBytes(2);
    gridFont = new BitmapFont(dataStream);
    labelWidth = gridFont.charWidth('A');

    gridPanel = new GridPanel(gridFont, layoutValue(89), layoutValue(90),
                              layoutValue(92), layoutValue(93),
                              layoutValue(94), layoutValue(95),
                              layoutValue(91), false, false);
    gridPanel.setEffect(shakeEffect);
    gridPanel.setCursorGlyph(':');
    gridPanel.setPosition(layoutValue(96), layoutValue(97),
                          Graphics.TOP | Graphics.LEFT);

    // firstLetter carries a fixed text and secondLetter the selected team's name; setGridText()
    // attaches both to the selected grid cell.
    firstLetter = Item.createText(gridFont, settings.getChars(56));
    secondLetter = new Item(iconFont, layoutValue(98));

    tablePicture = createPicture(layoutValue(56), layoutValue(57),
                                 baseWidth, baseHeight, image, dataStream);

    // Width of the field picture in pixels, tile count times tile width; the opponent's items are
    // placed relative to its right edge.
    columnWidth = layoutValue(56) * tileWidth;
    rowItemsA = new Item[11];
    rowItemsB = new Item[11];
    pairChars = new char[2];
    // Only the first char is set here; setLabels() fills both chars before any board is shown.
    pairChars[0] = 'A';
    /** 22 players, arrows, ball, 4 keys, 4 row marks and 4 categories. */
    tableScreen = new WidgetGroup(layoutValue(56) * tileWidth,
                             layoutValue(57) * tileHeight, 36);
    // Row items are added in pairs, A then B for each of the 11 rows, so tableScreen holds 22 of
    // them before indexItems[0].
    for (int index = 0; index < 11; index++)
    { rowItemsA[index] = new Item(gridFont, 2).setRange(pairChars, 0, 1);
      rowItemsA[index].setPosition(layoutValue(64 + index * 2),
                                   layoutValue(65 + index * 2),
                                   Graphics.VCENTER | Graphics.LEFT);
      tableScreen.add(rowItemsA[index]);

      rowItemsB[index] = new Item(gridFont, 2).setRange(pairChars, 0, 1);
      // The opponent's row is the mirror image: its x is measured back from the field's right edge
      // and anchored on the right.
      rowItemsB[index].setPosition(
                     columnWidth - layoutValue(64 + index * 2),
                     layoutValue(65 + index * 2),
                     Graphics.VCENTER | Graphics.RIGHT);
      tableScreen.add(rowItemsB[index]);
    }

    // sameSide is still false here, so both rows start with the normal initials until
    // refreshBoard() relabels them.
    setLabels(rowItemsA, 0, false, false);
    setLabels(rowItemsB, 1, sameSide, false);

    indexItems = new Item[6];
    indexItems[0] = new Item(gridFont, 4).setChar('.');
    // The value returned by add() is kept as indexBase; refreshBoard() reaches the items by
    // offsets from it that follow this add order: indexItems at 0 to 5, codeItems at 6 to 9 and
    // valueItems at 10 to 13.
    indexBase = tableScreen.add(indexItems[0]);
    indexItems[1] = new Item(gridFont, 1).setChar('.').setEffect(walkEffect);
    tableScreen.add(indexItems[1]);
    // Items 2 to 5 show the digits 1 to 4, the keys that select the options.
    for (int index = 2; index < 6; index++)
    { indexItems[index] = new Item(gridFont, 2).setChar((char)
                                                  ('0' + index - 1)).setEffect(bounceTick);
      tableScreen.add(indexItems[index]);
    }

    // Each option row has a code label from text 55 and, in valueItems, its category name in
    // iconFont.
    codeItems = new Item[4];
    for (int index = 0; index < 4; index++)
    { codeItems[index] = new Item(gridFont, 4).setText(settings.getChars(55));
      tableScreen.add(codeItems[index]);
    }

    valueItems = new Item[4];
    for (int index = 0; index < 4; index++)
    { valueItems[index] = new Item(iconFont, layoutValue(86));
      tableScreen.add(valueItems[index]);
    }

    menuPicture = createPicture(layoutValue(4), layoutValue(5),
                                baseWidth, baseHeight, image, dataStream);
    statusItem = new Item(iconFont, 32);
    statusItem.setPosition(0, layoutValue(129),
                           Graphics.BASELINE | Graphics.LEFT);
    turnItemA = new Item(gridFont, 1).setChar('A');
    turnItemA.setPosition(layoutValue(119), layoutValue(120),
                          Graphics.TOP | Graphics.HCENTER);
    turnItemB = new Item(gridFont, 1).setChar('A');
    turnItemB.setPosition(layoutValue(121), layoutValue(122),
                          Graphics.TOP | Graphics.HCENTER);

    dataStream.close(); dataStream = null;
  }

  /** Returns a shared text item, reusing one that is not on the screen. */
  private Item allocItem()
  { if (actionIndex < MAX_ACTIONS)
      return actionItems[actionIndex++];
    // Once all eight have been handed out, an item is reused only when the screen no longer
    // contains it, and reset() clears what its previous user set; when every item is still on the
    // screen the result is null.
    for (int index = 0; index < MAX_ACTIONS; index++)
      if (!screen.contains(actionItems[index], true))
        return actionItems[index].reset();
    return null;
  }

  /**
   * Rows 0 to 9 show a marker and the team's initial, the marker ':' for the side with the ball
   * and '@' otherwise; row 10 always shows '@' and 'z'. With sameSide set, initialOf() gives the
   * alternate initial.
   */
  private void setLabels(Item[] items, int index, boolean sameSide,
                         boolean hasBall)
  { pairChars[0] = hasBall ? ':' : '@';
    pairChars[1] = initialOf(index, sameSide, false);

    for (int row = 0; row < 10; row++)
      items[row].setRange(pairChars, 0, 2);
    pairChars[0] = '@';
    pairChars[1] = 'z';
    items[10].setRange(pairChars, 0, 2);
  }

  /**
   * Until initScreens() has built screen, this draws the intro lines on black with the system
   * font. The borders outside the layout are filled black afterwards, so anything the screen draws
   * outside the layout is covered.
   */
  public final void paint(Graphics g)
  { g.setClip(0, 0, canvasWidth, canvasHeight);
    if (screen != null) screen.paint(g, offsetX, offsetY);
    else
    { g.setColor(0x000000);
      g.fillRect(offsetX, offsetY, baseWidth + 2, baseHeight + 2);
      g.setColor(0xffffff);
      for (int index = 0; index < introLines.length; index++)
        g.drawString(introLines[index], textX, textY + index * lineHeight,
                      Graphics.TOP | Graphics.HCENTER);
    }
    // The borders exist only when the canvas differs from the layout size; left and right strips
    // span the layout height, top and bottom strips the full width.
    if (offsetX != 0 || offsetY != 0)
    { g.setColor(0x000000);
      if (offsetX != 0)
      { g.fillRect(0, offsetY, offsetX, baseHeight);
        g.fillRect(rightEdge, offsetY, rightInset, baseHeight);
      }

      if (offsetY != 0)
      { g.fillRect(0, 0, canvasWidth, offsetY);
        g.fillRect(0, bottomEdge, canvasWidth, bottomInset);
      }
    }
  }

  /**
   * Forgets all held keys, so a key still down after a screen change must be pressed again to act.
   */
  private void clearKeys()
  { keyState = 0;
  }

  /**
   * Builds one bit per key: the soft keys are 0x4000 and 0x8000, the digit, star and pound keys
   * have their own bits, and the key's game action adds a low bit from 0x1 to 0x40. On a device
   * that maps 2 to UP, the 2 key therefore sets both 0x200 and 0x4. Soft keys skip the game-action
   * lookup.
   */
  private void setKeyState(int code, boolean pressed)
  { int state = 0;

    if (code == leftOverride || code == leftKeyCode)
      state = 0x4000;
    else if (code == rightOverride || code == rightKeyCode)
      state = 0x8000;
    else
    { switch (code)
        { case Canvas.KEY_POUND:
            state = 0x1000;
            break;
          case Canvas.KEY_STAR:
            state = 0x2000;
            break;
          case Canvas.KEY_NUM0:
            state = 0x80;
            break;
          case Canvas.KEY_NUM1:
            state = 0x100;
            break;
          case Canvas.KEY_NUM2:
            state = 0x200;
            break;
          case Canvas.KEY_NUM3:
            state = 0x400;
            break;
          case Canvas.KEY_NUM4:
            state = 0x800;
            break;
          case Canvas.KEY_NUM5:
            state = 0x10000;
            break;
          case Canvas.KEY_NUM6:
            state = 0x20000;
            break;
          case Canvas.KEY_NUM8:
            state = 0x40000;
            break;
          default:
            break;
        }

      // getGameAction throws IllegalArgumentException for a code that is not a valid key; the
      // catch keeps only the digit bits in that case.
      try
      { switch (getGameAction(code))
        { case UP:
            state |= 0x4;
            break;
          case LEFT:
            state |= 0x1;
            break;
          case RIGHT:
            state |= 0x2;
            break;
          case DOWN:
            state |= 0x8;
            break;
          case FIRE:
            state |= 0x10;
            break;
          case GAME_A:
            state |= 0x20;
            break;
          case GAME_B:
            state |= 0x40;
            break;
          default:
            break;
        }
      }
      catch (IllegalArgumentException unused)
      { }
    }
    // A release clears exactly the bits a press of the same code sets.
    keyState = pressed ? keyState | state : keyState & ~state;
  }

  protected final void keyPressed(int code)
  { setKeyState(code, true);
  }

  protected final void keyReleased(int code)
  { setKeyState(code, false);
  }

  /**
   * Commands are ignored; all input comes through the key callbacks.
   */
  public final void commandAction(Command unused, Displayable unused2)
  { }

  /**
   * Pointer input is ignored.
   */
  protected final void pointerPressed(int x, int y) { }
  protected final void pointerDragged(int x, int y) { }
  protected final void pointerReleased(int x, int y) { }

  /**
   * Shows hintsLeft and changesLeft as that many glyphs, at fixed layout positions on either side
   * of the question screen.
   */
  private void updateLabels()
  { infoItem.setRange(firstChars, 0, hintsLeft).
             setPosition(layoutValue(34), layoutValue(35),
                         Graphics.BASELINE | Graphics.LEFT);
    effectItem.setRange(bonusChars, 0, changesLeft).
             setPosition(layoutValue(36), layoutValue(37),
                         Graphics.BASELINE | Graphics.RIGHT);
  }

  /**
   * Draws a word other than the current one out of getCount() / 4, since each word takes four
   * entries; with recurse set, startRound() shows it at once.
   */
  private void chooseLead(boolean recurse)
  { int value;
    while ((value = randomInt(decompressor.getCount() / 4)) == lastPick);
    lastPick = value;
    if (recurse) startRound();
  }

  /**
   * Draws three words for the board options, redrawing each while isDuplicate() rejects it, so the
   * three categories differ.
   */
  private void pickIndices()
  { for (int index = 0; index < 3; index++)
      do picks[index] = randomInt(decompressor.getCount() / 4);
      while (isDuplicate(index));
  }

  /** Returns true iff the word picked at the given index shares its category
      with an earlier pick or is the current word. */
  private boolean isDuplicate(int index)
  { for (int other = 0; other < index; other++)
      if (index != other && questionCategories[picks[index]] ==
                            questionCategories[picks[other]])
        return true;
    // The current word is refused as well, so no option repeats the question just played.
    if (picks[index] == lastPick) return true;
    return false;
  }

  /** Shuffles the answers of the current word and shows them. */
  private void startRound()
  { saveState();

    /** Prepare the answer keys. */
    int focus1 = randomInt(3), focus2 = focus1, trap = -1;
    // saveState() has already stored lastPick at this point. focus2 is drawn first and focus1
    // redrawn until it differs; trap takes the remaining one of 0, 1 and 2. Each is an answer
    // number, and focusCol is the column showing answer 0, which the key handlers treat as
    // correct. For example focus2 2, focus1 0 and trap 1 put answer 0 in the second column, so
    // focusCol is 2.
    while (focus1 == focus2)
      focus1 = randomInt(3);
    for (trap = 0; (trap == focus2 || trap == focus1); trap++);
    focusCol = -1;
    if (focus2 == 0) focusCol = 1;
    else if (focus1 == 0) focusCol = 2;
    else if (trap == 0) focusCol = 3;

    // Entry lastPick * 4 is the question; offset is moved past it, so offset + k is answer k.
    int offset = lastPick * 4;
    tokenPanel.setText(decompressor.getEntry(offset++));
    tokenPanelB.setText(decompressor.getEntry(offset + focus2));
    tokenPanelC.setText(decompressor.getEntry(offset + focus1));
    tokenPanelD.setText(decompressor.getEntry(offset + trap));

    tokenPanelB.setPosition(layoutValue(28), layoutValue(29),
                            0x8000 | Graphics.LEFT);
    tokenPanelC.setPosition(layoutValue(30), layoutValue(31),
                            0x8000 | Graphics.LEFT);
    tokenPanelD.setPosition(layoutValue(32), layoutValue(33),
                            0x8000 | Graphics.LEFT);

    // Clears the marks of the previous question.
    labelA.reset();
    labelB.reset();
    labelC.reset();
    // A changed answer is possible only while changes remain; the first wrong key then marks its
    // answer and uses up a change instead of ending the question.
    chainMode = changesLeft > 0;
    pendingKey = 0;
    effectItem.setEffect(null);
    cooldown = 0;
    updateLabels();
  }

  /** Builds the screen of the given state and enters it. */
  private void enterState(int tag)
  { try
    { switch (tag)
      { case 1:
          clearScreen();
          // Error state: shows a fixed message plus the class name of lastError, stops the sound
          // and waits for a select key, after which run() goes to the main menu. messagePanel is
          // null when the failure came before initScreens() created it.
          clearKeys();
          screen.add(blackFill);
          if (messagePanel != null)
          { messagePanel.appendText(settings.getChars(91));
            if (lastError != null)
            { String message = lastError.toString(); int dot;
              // Keeps only the text after the last dot, so java.lang.NullPointerException becomes
              // NullPointerException.
              if ((dot = message.lastIndexOf('.')) > 0)
                message = message.substring(dot + 1);
              messagePanel.appendText(message.toCharArray());
            }
            messagePanel.setPosition(centerX, centerY,
                                     Graphics.HCENTER | Graphics.VCENTER);
            messagePanel.layout();
            screen.add(messagePanel);
          }

          addWidget(startItem);
          if (audio != null) { audio.stop(true); }
          break;

        // Splash pages 4, 6 and 7 share one status panel; 6 and 7 only replace its text, and each
        // records lastTickTime for the two-second wait in run().
        case 4:
          clearScreen();
          screen.add(whiteFill);
          statusPanel.setText(settings.getChars(0));
          statusPanel.setPosition(centerX, centerY, 0x8000 | Graphics.HCENTER);
          screen.add(statusPanel);
          lastTickTime = System.currentTimeMillis();
          break;

        case 6:
          statusPanel.setText(settings.getChars(1));
          statusPanel.setPosition(centerX, centerY, 0x8000 | Graphics.HCENTER);
          lastTickTime = System.currentTimeMillis();
          break;

        case 7:
          statusPanel.setText(settings.getChars(2));
          statusPanel.setPosition(centerX, centerY, 0x8000 | Graphics.HCENTER);
          lastTickTime = System.currentTimeMillis();
          break;

        case 8:
          // Main menu without a title bar. Track 2 starts only when the sound mode includes it (1
          // or 3) and the canvas is shown.
          showScreen(-1, true, true);
          menu.setItem(settings.getChars(3), 0);
          menu.setItem(settings.getChars(4), 1);
          menu.setItem(settings.getChars(5), 2);
          menu.setItem(settings.getChars(6), 3);
          menu.setItem(settings.getChars(7), 4);
          menu.layout();

          screen.add(menu);
          addWidget(startItem);

          if (audio != null && (prefsData[1] == 1 ||
                                prefsData[1] == 3) &&
              isShown())
            audio.play(2, false, true);
          break;

        case 9:
          showScreen(3, true, true);
          menu.setItem(settings.getChars(33), 0);
          menu.setItem(settings.getChars(34), 1);
          menu.setItem(settings.getChars(35), 2);
          menu.setItem(settings.getChars(36), 3);
          menu.layout();

          screen.add(menu);
          addWidget(startItem);
          addWidget(menuItem);
          break;

        // Settings menu: item 1 is added only when sound exists and item 3 only when there is more
        // than one language; no item 2 is set here, and run() ignores a selection of 2 in state
        // 10.
        case 10:
          showScreen(4, true, true);
          menu.setItem(settings.getChars(11), 0);
          if (audio != null)
            menu.setItem(settings.getChars(12), 1);
          if (languageCount > 1)
            menu.setItem(settings.getChars(14), 3);
          menu.layout();

          screen.add(menu);
          addWidget(startItem);
          addWidget(menuItem);
          break;

        case 11:
          clearScreen();
          screen.add(bgPicture);
          messagePanel.appendText(settings.getChars(38));
          messagePanel.setPosition(centerX, layoutValue(139),
                                   Graphics.BASELINE | Graphics.HCENTER);
          messagePanel.layout();
          screen.add(messagePanel);

          addButton(screen, 5, centerX, layoutValue(19),
                    Graphics.BASELINE | Graphics.HCENTER);
          addWidget(menuItem);
          break;

        case 12:
          clearScreen();
          screen.add(bgPicture);
          messagePanel.appendText(settings.getChars(39));
          // Builds an info line with the version when the descriptor has one, then the number of
          // words, getCount() / 4, or 0 before the list is loaded.
          textBuffer.delete(0, textBuffer.length()).
                     append('\n');
          String property;
          if ((property = getProperty("MIDlet-Version")) != null)
            textBuffer.append(settings.getChars(40)).
                       append(' ').append(property).append('\n');
          if (decompressor != null)
            textBuffer.append(decompressor.getCount() / 4);
          else textBuffer.append('0');
          textBuffer.append(' ').append(settings.getChars(42));
          messagePanel.appendText(textBuffer.toString().toCharArray());
          messagePanel.setPosition(centerX, layoutValue(139),
                                   Graphics.BASELINE | Graphics.HCENTER);
          messagePanel.layout();
          screen.add(messagePanel);

          addButton(screen, 6, centerX, layoutValue(19),
                    Graphics.BASELINE | Graphics.HCENTER);
          addWidget(menuItem);
          break;

        case 13:
          showMenu(7, true, 22, -1, -1);
          break;

        case 14:
          showScreen(11, true, true);
          menu.setItem(settings.getChars(49), 0);
          menu.setItem(settings.getChars(50), 1);
          menu.setItem(settings.getChars(51), 2);
          menu.layout();
          // select() starts the menu on the stored difficulty; state 14 writes the choice back to
          // prefsData[4].
          menu.select(prefsData[4]);
          screen.add(menu);
          addWidget(startItem);
          addWidget(menuItem);
          break;

        case 15:
          showScreen(12, true, true);
          menu.setItem(settings.getChars(17), 0);
          menu.setItem(settings.getChars(19), 1);
          menu.setItem(settings.getChars(20), 2);
          menu.setItem(settings.getChars(21), 3);
          menu.layout();
          menu.select(prefsData[1]);
          screen.add(menu);
          addWidget(startItem);
          addWidget(menuItem);
          break;

        // One item per language. The back key is shown only after the first start, because on
        // first start run() has no earlier screen for state 17 to return to.
        case 17:
          showScreen(14, true, true);
          for (int index = 0; index < languageCount; index++)
            menu.addItem(settings.getName(index));
          menu.layout();
          menu.select(prefsData[3]);
          screen.add(menu);
          addWidget(startItem);
          if (!firstRun) addWidget(menuItem);
          break;

        case 18:
          // Pause menu: remembers the interrupted state for handleBack() and for the save in state
          // 19, which asks again before leaving.
          returnState = state;
          showMenu(23, false, -1, 24, 25);
          removeWidget(menuItem);
          if (audio != null) { audio.stop(true); }
          break;

        case 19:
          showMenu(23, false, 22, -1, -1);
          removeWidget(menuItem);
          break;

        case 20:
          showScreen(34, true, true);
          // The continue item and track 2 appear only once a league round has been played.
          if (roundCount > 0)
          { menu.setItem(settings.getChars(52), 0);
            if (audio != null)
              audio.play(2, false, true);
          }
          menu.setItem(settings.getChars(53), 1);
          menu.setItem(settings.getChars(54), 2);
          menu.layout();
          screen.add(menu);
          addWidget(startItem);
          addWidget(menuItem);
          break;

        // Standings: 21 follows a league round and 22 comes from the record page. Teams are listed
        // in sorted order with a trend glyph chosen by trend (0, 32 or 64), or a space for a team
        // that has no rank yet.
        case 21:
        case 22:
          clearScreen();
          menuPicture.rewind();
          screen.add(menuPicture);

          listPanel.setColumns(scoreValues);

          sortPlayers();
          for (int index = 0; index < teamCount; index++)
          { textBuffer.delete(0, textBuffer.length());
            if (sortedPlayers[index].rank >= 0)
              switch (sortedPlayers[index].trend)
              { case 0:
                  textBuffer.append('\uff1d');
                  break;
                case 32:
                  textBuffer.append('\uff1e');
                  break;
                case 64:
                  textBuffer.append('\uff1c');
                  break;
                default:
                  break;
              }
            else textBuffer.append(' ');
            textBuffer.append(index + 1).
                       append('\t').
                       append(settings.getChars(67 + sortedPlayers[index].id));
            // The win, draw and loss columns are filled only when layout entry 108 is 6; otherwise
            // three empty columns keep the points column aligned.
            if (layoutValue(108) == 6)
              textBuffer.append('\t').
                         append(sortedPlayers[index].wins).
                         append('\t').
                         append(sortedPlayers[index].draws).
                         append('\t').
                         append(sortedPlayers[index].losses);
            else textBuffer.append("\t\t\t");
            textBuffer.append('\t').append(sortedPlayers[index].points);

            setPanelLine(listPanel, index);
          }

          listPanel.setPosition(layoutValue(105), layoutValue(106),
                                Graphics.BASELINE | Graphics.LEFT);
          listPanel.layout();

          screen.add(statusItem.setTabbedText(settings.getChars(88),
                                              scoreValues));
          screen.add(listPanel);

          addWidget(startItem);
          break;

        case 23:
          showMenu(53, true, 22, -1, -1);
          break;

        case 24:
          clearScreen();
          screen.add(bgPicture);
          // Team grid: the cells are the team initials, the cursor starts on playerIndex, and the
          // name labels follow it.
          gridPanel.setCells(settings.getChars(64), 0, teamCount);
          gridPanel.layout();
          screen.add(gridPanel);

          gridPanel.select(playerIndex);
          setGridText(gridPanel, settings.getChars(67 + playerIndex));
          screen.add(firstLetter);
          screen.add(secondLetter);
          addButton(screen, 57, centerX, layoutValue(100),
                    Graphics.BASELINE | Graphics.HCENTER);

          addWidget(startItem);
          addWidget(menuItem);
          break;

        // Match intro: loads scene 0, shows both initials and names, and in a league the round as
        // (round/total); after two rounds with 20 teams that is (3/19).
        case 25:
          clearScreen();
          pager.load("/0.dat");
          screen.add(pager);

          turnItemA.setChar(initialOf(playerIndex, false, false));
          turnItemB.setChar(initialOf(opponentIndex, sameSide, false));
          screen.add(turnItemA);
          screen.add(turnItemB);
          screen.add(allocItem().setText(settings.getChars(67 + playerIndex)).
                     setPosition(layoutValue(115), layoutValue(116),
                                 Graphics.BASELINE | Graphics.HCENTER));
          screen.add(allocItem().setText(settings.getChars(67 + opponentIndex)).
                     setPosition(layoutValue(117), layoutValue(118),
                                 Graphics.BASELINE | Graphics.HCENTER));
          screen.add(allocItem().setText(settings.getChars(58)).
                     setPosition(layoutValue(132), layoutValue(133),
                                 Graphics.BASELINE | Graphics.HCENTER));
          if (gameMode == 1)
          { textBuffer.delete(0, textBuffer.length());
            textBuffer.append('(').append(roundCount + 1).append('/').append(
                                  teamCount - 1).append(')');
            screen.add(allocItem().setString(textBuffer.toString()).
                       setPosition(centerX, layoutValue(134),
                                   Graphics.BASELINE | Graphics.HCENTER));
          }

          addWidget(startItem);
          addWidget(cancelItem);
          break;

        // Board: refreshBoard() draws new options and scrolls the field before the picture is
        // added.
        case 26:
          clearScreen();
          tablePicture.rewind();
          refreshBoard();
          screen.add(tablePicture);

          screen.add(tableScreen);
          timeItem.setText(formatTime(timeChars, 1, timeLeft, '0'));
          screen.add(timeItem);

          // turnLabel is taken from the shared items each time the screen is built, and
          // setTurnText() fills and places it.
          turnLabel = allocItem();
          setTurnText(false);
          screen.add(turnLabel);
          addWidget(cancelItem);

          // turnTimer restarts at 0 and falls by one per frame in run(), which tries a random
          // option once more than 150 frames have passed.
          turnTimer = 0;
          // Drops the bits of the 0 to 3 keys, so a digit still held from the previous screen does
          // not pick an option at once.
          keyState &= ~0x780;
          break;

        case 27:
          clearScreen();
          boardPicture.rewind();
          screen.add(boardPicture);

          // Modes 0 to 2 show the time bar and the clock; mode 3 has neither.
          if (gameMode != 3)
          { healthBar.setSize(-turnTimer * ((baseWidth << 16) / 300) >> 16,
                              9);
            screen.add(healthBar);
          }
          screen.add(tokenPanel);
          screen.add(tokenPanelB);
          screen.add(tokenPanelC);
          screen.add(tokenPanelD);
          // Two shared items for the hint and change counts, placed by updateLabels() when
          // startRound() runs below.
          infoItem = allocItem();
          effectItem = allocItem();
          screen.add(slotC);
          screen.add(slotB);
          screen.add(slotA);
          screen.add(labelC);
          screen.add(labelB);
          screen.add(labelA);
          screen.add(infoItem);
          screen.add(effectItem);

          if (gameMode != 3)
          { timeItem.setText(formatTime(timeChars, 1, timeLeft, '0'));
            screen.add(timeItem);
          }

          turnLabel = allocItem();
          setTurnText(gameMode == 2 || gameMode == 3);
          screen.add(turnLabel);
          addWidget(cancelItem);

          // Shows the word in lastPick, set by chooseLead() in the quiz modes or by selectMove()
          // from the board.
          startRound();
          keyState &= ~0x780;
          break;

        case 28:
        case 29:
          clearScreen();
          // roundSeed selects the scene file, and roundResult, when not negative, the sequence
          // that starts playing.
          pager.load("/" + roundSeed + ".dat");
          screen.add(pager);
          addWidget(cancelItem);

          turnLabel = allocItem();
          setTurnText(false);
          screen.add(turnLabel);
          if (roundResult >= 0) pager.playSequence(roundResult);
          keyState &= ~0x780;
          break;

        case 30:
          clearScreen();
          bonusPicture.rewind();
          screen.add(bonusPicture);

          // Only match modes 0 and 1 show teams, score, possession and shots; the quiz modes clear
          // the panel and show the four answer counts.
          if (gameMode == 0 || gameMode == 1)
          { turnItemA.setChar(initialOf(playerIndex, false, false));
            turnItemB.setChar(initialOf(opponentIndex, sameSide, false));
            screen.add(allocItem().setText(settings.getChars(67 + playerIndex)).
                       setPosition(layoutValue(115), layoutValue(116),
                                   Graphics.BASELINE | Graphics.HCENTER));
            screen.add(allocItem().setText(settings.getChars(67 + opponentIndex)).
                       setPosition(layoutValue(117), layoutValue(118),
                                   Graphics.BASELINE | Graphics.HCENTER));

            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(scoreA).append(':').append(scoreB);
            screen.add(allocItem().setText(textBuffer.toString().toCharArray()).
                       setPosition(layoutValue(123), layoutValue(124),
                                   Graphics.BASELINE | Graphics.HCENTER));

            screen.add(turnItemA);
            screen.add(turnItemB);
          }

          listPanel.setColumns(headerValues);
          if (gameMode != 0 && gameMode != 1)
            listPanel.setText(LocalizedText.EMPTY_CHARS);
          setPanelText(listPanel, 43, stats[PLAY], false, 0);
          setPanelText(listPanel, 44, stats[CORRECT], false, 1);
          setPanelText(listPanel, 45, stats[HINT], false, 2);
          setPanelText(listPanel, 46, stats[CHANGE], false, 3);
          // Possession is the share of answered questions that left the player holding the ball: 6
          // of 8 shows as 75%, and no questions shows 0.
          if (gameMode == 0 || gameMode == 1)
          { setPanelText(listPanel, 47, stats[PLAY] > 0 ?
                        (stats[POSSESSION] * 100) / stats[PLAY] : 0, true, 4);
            setPanelText(listPanel, 48, stats[SHOTS], false, 5);
          }
          listPanel.setPosition(layoutValue(125), layoutValue(126),
                                Graphics.BASELINE | Graphics.LEFT);
          listPanel.layout();

          screen.add(listPanel);
          addWidget(startItem);
          break;

        // League record page: rounds played and the player's wins, losses and draws.
        case 31:
        case 32:
          clearScreen();
          bonusPicture.rewind();
          screen.add(bonusPicture);

          listPanel.setColumns(headerValues);
          listPanel.setText(LocalizedText.EMPTY_CHARS);
          setPanelText(listPanel, 59, roundCount, false, 0);
          setPanelText(listPanel, 60, players[playerIndex].wins, false, 1);
          setPanelText(listPanel, 61, players[playerIndex].losses, false, 2);
          setPanelText(listPanel, 62, players[playerIndex].draws, false, 3);
          listPanel.setPosition(layoutValue(130), layoutValue(131),
                                Graphics.BASELINE | Graphics.LEFT);
          listPanel.layout();

          screen.add(listPanel);
          addButton(screen, 89, centerX, layoutValue(19),
                    Graphics.BASELINE | Graphics.HCENTER);

          addWidget(startItem);
          break;

        case 33:
          clearScreen();
          pager.load("/1.dat");
          screen.add(pager);

          addWidget(startItem);
          break;

        case 34:
          showMenu(-1, true, 8, 9, 10);
          break;

        // Sound prompt shown at start when audio exists; state 36 in run() reads the answer.
        case 36:
          clearScreen();
          screen.add(whiteFill);
          statusPanel.setText(settings.getChars(31));
          statusPanel.setPosition(centerX, layoutValue(142),
                                  0x8000 | Graphics.HCENTER);
          screen.add(statusPanel);

          screen.add(allocItem().setText(settings.getChars(32)).
                     setPosition(centerX, layoutValue(143),
                                 Graphics.BASELINE | Graphics.HCENTER));

          addWidget(startItem);
          addWidget(menuItem);
          break;

        default:
          break;
      }
      // Reached only when the build did not throw; a failure instead enters error state 1, except
      // while building state 1 itself, which would otherwise recurse.
      state = tag;
    }
    catch (Throwable throwable)
    { lastError = throwable;
      if (tag != 1) enterState(1);
    }
    // Runs after every transition, including a failed one, so the settings are written and, in
    // match states, the game snapshot too.
    saveState();
  }

  private void addWidget(Widget widget)
  { screen.add(widget);
  }

  private void removeWidget(Widget widget)
  { screen.remove(widget);
  }

  /**
   * Formats one row as the label text, a tab and the value, with a percent sign for percentages,
   * and adds it as row number row.
   */
  private void setPanelText(TextPanel panel, int field, int value,
                            boolean percentage, int row)
  { textBuffer.delete(0, textBuffer.length());
    textBuffer.append(settings.getChars(field));
    textBuffer.append('\t');
    textBuffer.append(value);
    if (percentage) textBuffer.append('%');
    setPanelLine(panel, row);
  }

  /**
   * Copies the buffer into that row's own array; text longer than 64 chars makes getChars throw
   * IndexOutOfBoundsException.
   */
  private void setPanelLine(TextPanel panel, int row)
  { textBuffer.getChars(0, textBuffer.length(), lineBuffers[row], 0);
    panel.addLine(lineBuffers[row], 0, textBuffer.length());
  }

  /**
   * Shows the selected team's name in uppercase, cut to 32 chars, and attaches both labels to the
   * selected cell, each centred on labelWidth; a label 2 pixels narrower than labelWidth moves
   * right by 1.
   */
  private void setGridText(GridPanel panel, char[] label)
  { int length = label.length;
    if (length > upperBuffer.length) length = upperBuffer.length;
    for (int index = 0; index < length; index++)
      upperBuffer[index] = Character.toUpperCase(label[index]);
    secondLetter.setRange(upperBuffer, 0, length);

    int page = panel.getSelected();
    panel.attach(firstLetter, page, Graphics.TOP | Graphics.LEFT);
    firstLetter.setOffset((labelWidth - firstLetter.getWidth()) / 2, 0);
    panel.attach(secondLetter, page, Graphics.TOP | Graphics.LEFT);
    secondLetter.setOffset((labelWidth - secondLetter.getWidth()) / 2,
                           layoutValue(99));
  }

  /** Places a board item on the given row, mirrored for the opponent. */
  private void placeWidget(Widget widget, int index, boolean centered)
  { int offset = 0;
    // A widget of another width is shifted left by half the difference so it stays centred on the
    // initial column; one 10 pixels wider than labelWidth gets -5.
    if (widget.getWidth() != labelWidth)
      offset -= (widget.getWidth() - labelWidth) / 2;
    // Row 0 has its own layout position; rows 1 to 11 reuse the positions of row items 0 to 10.
    // For row 0 the flag selects the unmirrored placement, for the other rows the mirrored one.
    if (index == 0)
    { int column = offset + layoutValue(84);
      int row = layoutValue(85);
      if (centered)
        widget.setPosition(column, row, Graphics.VCENTER | Graphics.LEFT);
      else widget.setPosition(columnWidth - column, row,
                              Graphics.VCENTER | Graphics.RIGHT);
    }
    else
    { int column = offset + layoutValue(62 + index * 2);
      int row = layoutValue(63 + index * 2);
      if (centered)
        widget.setPosition(columnWidth - column, row,
                           Graphics.VCENTER | Graphics.RIGHT);
      else widget.setPosition(column, row, Graphics.VCENTER | Graphics.LEFT);
    }
  }

  /**
   * Clears the statistics and gives the player the ball at position 4: toggleSide() sets the
   * position, and opponentHasBall is then forced false. Mode 3 starts with no hints or changes,
   * the others with 3 each, and the clock is set to 2700 frames, shown as 3:00.
   */
  private void resetRound()
  { stats[PLAY] = 0;
    stats[CORRECT] = 0;
    stats[HINT] = 0;
    stats[CHANGE] = 0;
    stats[POSSESSION] = 0;
    stats[SHOTS] = 0;

    toggleSide(); opponentHasBall = false;
    hintsLeft = gameMode == 3 ? 0 : 3;
    changesLeft = gameMode == 3 ? 0 : 3;
    // A turnTimer of -1 lets the first question accept answers at once.
    scoreA = 0; scoreB = 0; turnTimer = -1;
    timeLeft = 2700; timeItem.setText(formatTime(timeChars, 1, timeLeft, '0'));
  }

  /**
   * Prepares the board for the current ball position: draws three option words, marks which side
   * holds the ball, scrolls the field picture, and places the ball, the arrows and each option's
   * key, code label and category on its target row.
   */
  private void refreshBoard()
  { pickIndices();
    setLabels(rowItemsA, playerIndex, false, !opponentHasBall);
    setLabels(rowItemsB, opponentIndex, sameSide, opponentHasBall);

    // The scroll uses the position as seen from the player's side, mirrored while the opponent
    // holds the ball; positions 0 to 2 use shift 2, 3 to 6 shift 1 and 7 to 11 shift 0.
    int dx = layoutValue(58 +
                         positionShift[opponentHasBall ?
                         mirroredPosition[ballPosition] : ballPosition] * 2),
      dy = layoutValue(59 + positionShift[opponentHasBall ?
             mirroredPosition[ballPosition] : ballPosition] * 2);
    tablePicture.setScroll(dx, dy);
    char[] subset = new char[4];
    indexItems[0].setChar('.');
    placeWidget(indexItems[0], ballPosition, opponentHasBall);
    placeWidget(indexItems[1], ballPosition, opponentHasBall);
    int length = moveTable[ballPosition].length;
    for (int index = 0; index < length; index++)
    { int code = moveTable[ballPosition][index];
      // The arrow is a base glyph plus the nibble for the holder's side: for code 0x671 the offset
      // is 7 when the player holds the ball and 6 for the opponent, and the target row is 1.
      subset[index] = '\u21d0';

      /** Arrow towards the target row. */
      if (opponentHasBall) subset[index] += (code & 0xf00) >> 8;
      else subset[index] += (code & 0xf0) >> 4;

      // Option index and picks index are the same, so selectMove(i) later takes picks[i] as the
      // next question.
      valueItems[index].setString(
        categoryNames[questionCategories[picks[index]]].toUpperCase());

      /** Show each option on its row. */
      placeWidget(indexItems[index + 2], code & 0xf, opponentHasBall);
      placeWidget(codeItems[index], code & 0xf, opponentHasBall);
      placeWidget(valueItems[index], code & 0xf, opponentHasBall);

      indexItems[index + 2].setOffset(0, layoutValue(88));
      valueItems[index].setOffset(0, layoutValue(87));

      // Offsets 2, 6 and 10 reach this option's key, code and category items, following the add
      // order in initScreens().
      tableScreen.setVisible(indexBase + index + 2, true);
      tableScreen.setVisible(indexBase + index + 6, true);
      tableScreen.setVisible(indexBase + index + 10, true);
    }
    // One arrow per option; no moveTable entry has more than three moves, so at most three of the
    // four chars are used.
    indexItems[0].setRange(subset, 0, length);

    /** Hide the last rows if the table contains fewer elements. */
    for (int index = length; index < 4; index++)
    { tableScreen.setVisible(indexBase + index + 2, false);
      tableScreen.setVisible(indexBase + index + 6, false);
      tableScreen.setVisible(indexBase + index + 10, false);
    }
    // The board group moves opposite to the picture's scroll, so its items stay on the visible
    // part of the field.
    tableScreen.setPosition(-dx, -dy, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Returns false for an option this position does not offer, such as index 2 at position 4, which
   * has two moves; otherwise it stores the target row and makes that option's word the next
   * question.
   */
  private boolean selectMove(int index)
  { if (moveTable[ballPosition].length > index)
    { moveTarget = moveTable[ballPosition][index] & 0xf;
      lastPick = picks[index];
      return true;
    }
    return false;
  }

  /** Returns true iff a select key is down. The back key enters the given
      state unless it is 0. Both clear the keys. */
  private boolean handleSelect(int backState)
  { if ((keyState & 0x14010) != 0)
    { clearKeys();
      // Select means FIRE (0x10), the left soft key (0x4000) or the 5 key (0x10000); clearing all
      // keys makes each press act once.
      return true;
    }
    // Back is the right soft key (0x8000); it also clears the keys, so it never counts as a select
    // in the same frame.
    if ((keyState & 0x8000) != 0)
    { clearKeys();
      if (backState != 0) enterState(backState);
    }
    return false;
  }

  /** Moves the cursor of a list with the arrow keys. Returns true iff a
      select key is down.
      @param update true iff the menu animation should be refreshed. */
  private boolean handleNavigation(ListBase listBase, boolean update)
  { if (update) updateSprites();
    // Up is the 2 key or UP, down the 8 key or DOWN, left the 4 key or LEFT and right the 6 key or
    // RIGHT, passed as four flags in that order.
    listBase.pollKeys((keyState & 0x204) != 0, (keyState & 0x40008) != 0,
                      (keyState & 0x801) != 0, (keyState & 0x20002) != 0);
    listBase.tick();
    // Keys are not cleared here; callers follow with handleSelect(), which clears them.
    if ((keyState & 0x14010) != 0) return true;
    return false;
  }

  /** Removes all widgets from the screen and resets the shared ones. */
  private void clearScreen()
  { screen.clear();

    // Every shared item is reset and allocItem() restarts at the first one, so nothing from the
    // previous screen carries over.
    for (int index = 0; index < MAX_ACTIONS; index++)
      actionItems[index].reset();
    actionIndex = 0;

    menu.reset();
    messagePanel.reset();
    gridPanel.reset();
    listPanel.reset();
  }

  /**
   * Scrolls the background picture by one pixel and moves each ball left by its speed and down by
   * half of it; a ball restarts once x is -32 or less or y reaches baseHeight + 32. Speed 5 moves
   * a ball 5 pixels left and 2 down.
   */
  private void updateSprites()
  { if (bgPicture != null) bgPicture.scroll(0, -1);
    jumpEffect.tick();

    for (int index = 0; index < 5; index++)
      if ((ballX[index] -= ballSpeed[index]) > -32 &&
          (ballY[index] += ballSpeed[index] / 2) < baseHeight + 32)
        barItems[index].setPosition(ballX[index], ballY[index], 5);
      else resetBall(index);
  }

  /** Adds a title with a bar behind it. */
  private void addButton(WidgetGroup screen, int field, int x, int y, int anchor)
  { Item label = allocItem().setText(settings.getChars(field));
    // Draws a title on a bar made of an arrow glyph, filler glyphs and a closing arrow glyph,
    // widened until it is at least as wide as the title.
    screen.add(label);
    Item arrow = allocItem().setChar('\u25c0');
    // The loop runs only when the font has a filler glyph of non-zero width, since a zero-width
    // glyph could never widen the bar.
    if (smallFont.charWidth('\u25ac') > 0)
    { while (label.getWidth() > arrow.getWidth()) arrow.appendChar('\u25ac');
    }
    arrow.appendChar('\u25b6');

    // The label is taken out and added again after the bar, so it comes later in the screen's
    // widget order.
    screen.remove(label);
    screen.add(arrow.setPosition(x, y, anchor));
    screen.add(label.setPosition(x, y, anchor));
  }

  /**
   * Menu backdrop: keeps the background's scroll position when it was already on screen and
   * rewinds it otherwise, restarts the five balls, adds the optional tip, and places the menu
   * lower when a title bar is present.
   */
  private void showScreen(int index, boolean showBg, boolean showTip)
  { boolean overlay = screen.contains(bgPicture, false);
    clearScreen();
    if (showBg && bgPicture != null)
    { screen.add(bgPicture);
      if (!overlay) { bgPicture.rewind(); }
    }
    else screen.add(blackFill);

    for (int ball = 0; ball < 5; ball++)
      screen.add(resetBall(ball));

    if (showTip)
    { statusPanel.setText(settings.getChars(27));
      statusPanel.setPosition(baseWidth / 2, layoutValue(15),
                              Graphics.BASELINE | Graphics.HCENTER);
      screen.add(statusPanel);
    }
    if (index >= 0)
    { addButton(screen, index, centerX, layoutValue(18),
                Graphics.BASELINE | Graphics.HCENTER);
      menu.setPosition(centerX, layoutValue(17),
                       Graphics.TOP | Graphics.HCENTER);
    }
    else menu.setPosition(centerX, layoutValue(16),
                          Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Two-item dialog: an optional title and message, then items option2 and option3, with texts 15
   * and 16 when they are negative.
   */
  private void showMenu(int index, boolean showBg, int option1, int option2,
                        int option3)
  { showScreen(-1, showBg, false);
    if (index >= 0) addButton(screen, index, centerX, layoutValue(19),
                              Graphics.BASELINE | Graphics.HCENTER);
    if (option1 >= 0)
    { messagePanel.appendText(settings.getChars(option1));
      messagePanel.layout();
      messagePanel.setPosition(centerX, layoutValue(140),
                               0x8000 | Graphics.HCENTER);
      screen.add(messagePanel);
    }

    menu.setItem(settings.getChars(option2 >= 0 ? option2 : 15), 0);
    menu.setItem(settings.getChars(option3 >= 0 ? option3 : 16), 1);
    menu.layout();
    menu.setPosition(centerX, layoutValue(141),
                     Graphics.TOP | Graphics.HCENTER);
    screen.add(menu);

    addWidget(startItem);
    addWidget(menuItem);
  }

  /** Picks a random opponent that the player has not met yet. */
  private void assignPlayers()
  { for (int index = 0; index < teamCount; index++)
      players[index].taken = false;
    // The player's team is excluded, and in a league so is each opponent in order[0] to
    // order[roundCount - 1]; the opponent is drawn from the rest. With 20 teams after 5 rounds, 14
    // remain.
    players[playerIndex].taken = true;

    if (gameMode == 1)
      for (int index = 0; index < roundCount; index++)
        players[order[index]].taken = true;

    int count = 0;
    for (int player = 0; player < teamCount; player++)
      if (!players[player].taken) sortedPlayers[count++] = players[player];
    opponentIndex = sortedPlayers[randomInt(count)].id;

    // sameSide makes the opponent use alternate initials and its second set of colors.
    sameSide = sideOf(playerIndex) == sideOf(opponentIndex);
  }

  /** Fills the palette with shades of the colors of both teams. */
  private void applyPalette()
  { if (palette != null)
    { char[] dataBuffer = settings.getChars(92 + playerIndex);
      // Letters in a team's color string select palette entries from 169 on. The player's letters
      // 0 to 5 fill its ranges; the opponent uses letters 6 to 11 when both teams share a side and
      // 0 to 5 otherwise.
      fillPalette(192, 5, colorAt(dataBuffer, 0));
      fillPalette(208, 5, colorAt(dataBuffer, 1));
      fillPalette(224, 4, colorAt(dataBuffer, 2));
      fillPalette(240, 4, colorAt(dataBuffer, 3));
      fillPalette(244, 1, colorAt(dataBuffer, 4));
      fillPalette(228, 2, colorAt(dataBuffer, 5));

      char[] buffer = settings.getChars(92 + opponentIndex);
      fillPalette(200, 5, colorAt(buffer, sameSide ? 6 : 0));
      fillPalette(216, 5, colorAt(buffer,
                                    sameSide ? 7 : 1));
      fillPalette(232, 4, colorAt(buffer,
                                    sameSide ? 8 : 2));
      fillPalette(248, 4, colorAt(buffer,
                                    sameSide ? 9 : 3));
      fillPalette(252, 1, colorAt(buffer,
                                    sameSide ? 10 : 4));
      fillPalette(236, 2, colorAt(buffer,
                                    sameSide ? 11 : 5));
      // Hands the altered palette to the pager for its scenes.
      pager.setPalette(palette);
    }
  }

  /**
   * A letter c selects palette entry 169 + (c - 'a') without its alpha byte, so 'c' gives entry
   * 171; a string too short for index gives 0xff00ff.
   */
  private int colorAt(char[] data, int index)
  { if (index < data.length)
      return palette[169 + data[index] - 'a'] & 0xffffff;
    return 0xff00ff;
  }

  /**
   * Writes count opaque shades starting at color, each darker by two thirds of each channel
   * divided by count, rounded in 16.16 fixed point and floored at 0. For red 255 and count 5 the
   * step is 34, giving 255, 221, 187, 153 and 119.
   */
  private void fillPalette(int offset, int count, int color)
  { int red = (color >> 16) & 0xff;
    int green = (color >> 8) & 0xff;
    int blue = (color >> 0) & 0xff;

    int redStep = (red << 16) / (count * 3) * 2 + (1 << 15) >> 16;
    int greenStep = (green << 16) / (count * 3) * 2 + (1 << 15) >> 16;
    int blueStep = (blue << 16) / (count * 3) * 2 + (1 << 15) >> 16;

    for (int step = 0; step < count; step++)
    { palette[offset + step] = 0xff << 24 | red << 16 | green << 8 | blue << 0;

      red -= redStep;
      green -= greenStep;
      blue -= blueStep;

      if (red < 0) red = 0;
      if (green < 0) green = 0;
      if (blue < 0) blue = 0;
    }
  }

  /**
   * Maps the team's initial to an index into initialSides: 'A' to 'Z' give 0 to 25 and 'a' to 'z'
   * give 26 to 51, since 'a' - 'A' is 32 and 32 - 6 is 26.
   */
  private char sideOf(int index)
  { int value;
    if ((value = initials[index] - 'A') > 25) value = value - 6;
    return initialSides[value];
  }

  /** Records the player's match and simulates the other matches of the
      round. */
  private void assignOpponents(boolean first)
  { for (int index = 0; index < teamCount; index++)
      players[index].taken = false;

    // Skipped at the start of a league; otherwise the player's match is booked from the score and
    // both teams are marked as done.
    if (!first)
    { scorePair(players[playerIndex], players[opponentIndex], scoreA - scoreB);
      players[playerIndex].taken = true;
      players[opponentIndex].taken = true;
    }

    // Each pass pairs two random free teams, and the method returns once fewer than two are free;
    // with an odd count one team sits the round out.
    for (int index = 0; index < teamCount; index++)
    { int total = 0;
      for (int player = 0; player < teamCount; player++)
        if (!players[player].taken) sortedPlayers[total++] = players[player];

      if (total < 2) return;

      int id, peer;
      id = peer = randomInt(total);
      while (id == peer) peer = randomInt(total);
      // Goals are drawn below the team's strength digit plus 0 or 1, so a strength of '3' gives 0
      // to 2 or 0 to 3 goals.
      int goalsA = randomInt(strengths[sortedPlayers[id].id] +
                             randomInt(2) - 48);
      int goalsB = randomInt(strengths[sortedPlayers[peer].id] +
                             randomInt(2) - 48);

      scorePair(sortedPlayers[id], sortedPlayers[peer], goalsA - goalsB);
      sortedPlayers[id].taken = true;
      sortedPlayers[peer].taken = true;
    }
  }

  /** Updates the records of both teams.
      @param result The goal difference; positive if the first team wins. */
  private static void scorePair(Sortable player, Sortable opponent, int result)
  { if (result == 0)
    { player.draws++; player.points++;
      // A win scores 3 points, a draw 1 and a loss none; both teams' records change in every case.
      opponent.draws++; opponent.points += 1;
    }
    else if (result > 0)
    { player.wins++; player.points += 3;
      opponent.losses++; opponent.points += 0;
    }
    else
    { player.losses++; player.points += 0;
      opponent.wins++; opponent.points += 3;
    }
  }

  /** Sorts all teams into {@link #sortedPlayers}. */
  private void sortPlayers()
  { for (int index = 0; index < teamCount; index++)
      sortedPlayers[index] = players[index];
    // Copies the first teamCount teams into sortedPlayers and sorts that range; the order comes
    // from Sortable.
    Sorter.sort(sortedPlayers, 0, teamCount - 1);
  }

  /** Handles a settings menu and stores the selected item. */
  private boolean handleMenu(ScrollMenu menu, int currentItem, int returnState)
  { handleNavigation(menu, true);
    // On select, the chosen item is stored in prefsData[currentItem]; the back key enters
    // returnState without storing anything.
    if (handleSelect(returnState))
    { prefsData[currentItem] = (byte) menu.getSelected();
      return true;
    }
    return false;
  }

  /** Main game loop. */
  public final void run()
  { if (shown && (state >= 8 && state <= 17 || state == 34 || state >= 20
        && state <= 25 || state >= 30 && state <= 33 || state == 32 ||
        state == 22 || state == 30) && audio != null && (prefsData[1] == 1
        || prefsData[1] == 3))
    { audio.resume();
      // Once after showNotify() sets shown, the sound resumes in a menu or league state when the
      // sound mode includes track 2.
      shown = false;
    }

    // blinkLevel rises by 2 on each frame in which the keys changed, up to 9, and falls by 1
    // otherwise, down to 0.
    if (keyState != lastKeyState)
    { blinkLevel += 2;
      if (blinkLevel > 9) blinkLevel = 9;
    }
    else
    { blinkLevel--;
      if (blinkLevel < 0) blinkLevel = 0;
    }
    lastKeyState = keyState;

    try
    { switch (state)
      { case 1:
          handleNavigation(messagePanel, true);
          if (handleSelect(0)) enterState(8);
          break;

        // First frame: compute the layout offsets and play track 4 before loading starts.
        case 2:
          sizeChanged(getWidth(), getHeight());
          if (audio != null) audio.play(4, false, false);
          enterState(3);
          break;

        // The graphics load once; the lock keeps this apart from a word list being decoded.
        case 3:
          synchronized (lock)
          { if (needsInit)
            { initScreens();
              needsInit = false;
            }
          }
          enterState(4);
          break;

        case 4:
          // The decompressor settings come from layout entries 144 to 150, entry 149 counted in
          // units of 1024.
          decompressor = new StringDecompressor(layoutValue(144),
                                                layoutValue(145),
                                                layoutValue(146),
                                                layoutValue(147),
                                                layoutValue(148),
                                                layoutValue(149) * 1024,
                                                layoutValue(150));
          selectLanguage(prefsData[3], true);
          enterState(5);
          break;

        case 5:
          /** Stay in this state for at least two seconds. */
          if (System.currentTimeMillis() - lastTickTime > 2000L)
            enterState(6);
          break;

        case 6:
          if (System.currentTimeMillis() - lastTickTime > 2000L)
            enterState(7);
          break;

        // After the third splash page: the sound prompt when audio exists, else the language list
        // when there is a choice, else straight to the main menu.
        case 7:
          if (System.currentTimeMillis() - lastTickTime > 2000L)
          { if (audio != null)
              enterState(36);
            else if (languageCount > 1) enterState(17);
            else { firstRun = false; enterState(8); }
          }
          break;

        case 8:
          handleNavigation(menu, true);
          // Item 0 continues a saved game when there is one, restoring it from stateBuffer and
          // asking in state 34; otherwise it opens the mode menu.
          if (handleSelect(0))
          { switch (menu.getSelected())
            { case 0:
                if (resumeAllowed)
                { readState(stateBuffer, STATE);
                  enterState(34);
                }
                else enterState(9);
                break;
              case 1:
                enterState(10);
                break;
              case 2:
                enterState(11);
                break;
              case 3:
                enterState(12);
                break;
              case 4:
                enterState(13);
                break;
              default:
                break;
            }
          }
          break;

        case 9:
          handleNavigation(menu, true);
          if (handleSelect(8))
          { switch (menu.getSelected())
            { case 0:
                gameMode = 0;
                enterState(24);
                break;
              case 1:
                gameMode = 1;
                enterState(20);
                break;
              // The quiz modes skip the board: resetRound(), a first word, then straight to the
              // question screen.
              case 2:
                gameMode = 2;
                resetRound();
                chooseLead(false);
                enterState(27);
                break;
              case 3:
                gameMode = 3;
                resetRound();
                chooseLead(false);
                enterState(27);
                break;
              default:
                break;
            }
            // In the quiz modes the track stops unless the sound mode is 1.
            if ((gameMode == 2 || gameMode == 3) && audio != null &&
                prefsData[1] != 1) audio.stop(true);
          }
          break;

        case 10:
          handleNavigation(menu, true);
          if (handleSelect(8))
            switch (menu.getSelected())
            { case 0:
                enterState(14);
                break;
              case 1:
                enterState(15);
                break;
              case 3:
                enterState(17);
                break;
              default:
                break;
            }
          break;

        case 11:
        case 12:
          handleNavigation(messagePanel, true);
          handleSelect(8);
          break;

        // Item 0 returns to the main menu; any other item calls pauseGame().
        case 13:
          handleNavigation(menu, true);
          if (handleSelect(8))
          { if (menu.getSelected() == 0)
            { enterState(8);
              break;
            }
            pauseGame();
          }
          break;

        case 14:
          if (handleMenu(menu, 4, 10))
            enterState(10);
          break;

        // With firstRun set, a confirmed choice leads to the main menu; otherwise track 2 stops
        // unless the new mode is 1 or 3, and starts again if it is.
        case 15:
          if (handleMenu(menu, 1, firstRun ? 17 : 10))
          { if (firstRun)
            { firstRun = false;
              enterState(8);
              break;
            }
            if (audio != null)
            { if (prefsData[1] != 1 && prefsData[1] != 3)
                audio.stop(true);
              else audio.play(2, false, true);
            }
            enterState(10);
          }
          break;

        // Before switching, the current language's game is saved, because selectLanguage()
        // replaces stateBuffer with the new language's slot.
        case 17:
          if (handleMenu(menu, 3, firstRun ? 0 : 10))
          { if (settings.getCurrentIndex() != prefsData[3])
              saveSlot(settings.getCurrentIndex());
            selectLanguage(prefsData[3], true);
            if (firstRun)
            { firstRun = false;
              enterState(8);
              break;
            }
            enterState(10);
          }
          break;

        // Item 0 resumes; item 1 asks again in state 18, and in state 19 saves the game, unless it
        // was paused on the intro, and returns to the main menu.
        case 18:
        case 19:
          handleNavigation(menu, false);
          if (handleSelect(0))
            switch (menu.getSelected())
            { case 0:
                handleBack(true);
                break;
              case 1:
                if (state == 18) enterState(19);
                else
                { if (returnState != 25) writeState(stateBuffer, STATE);
                  enterState(8);
                }
                break;
              default:
                break;
            }
          break;

        // League menu: the league team becomes the player's team; item 0 exists only once a round
        // has been played.
        case 20:
          handleNavigation(menu, true);
          if (handleSelect(9))
          { playerIndex = nextPlayer;
            switch (menu.getSelected())
            { case 0:
                assignPlayers();
                applyPalette();
                enterState(21);
                break;
              case 1:
                if (roundCount > 0)
                  enterState(23);
                else
                { roundCount = 0;
                  for (int index = 0; index < MAX_PLAYERS; index++)
                    players[index].reset();
                  enterState(24);
                }
                break;
              case 2:
                enterState(32);
                break;
              default:
                break;
            }
          }
          break;

        // From 21, select starts the next league match when a round is in progress and returns to
        // the league menu otherwise; 22 always returns to the menu.
        case 21:
        case 22:
          handleNavigation(listPanel, false);
          if (handleSelect(0))
          { if (state == 21)
            { if (roundCount != 0)
              { resetRound();
                enterState(25);
              }
              else enterState(20);
            }
            else enterState(20);
          }
          break;

        case 23:
          handleNavigation(menu, true);
          if (handleSelect(20))
            switch (menu.getSelected())
            { case 0:
                enterState(20);
                break;
              case 1:
                roundCount = 0;
                for (int index = 0; index < MAX_PLAYERS; index++)
                  players[index].reset();
                enterState(24);
                break;
              default:
                break;
            }
          break;

        // The name labels follow the cursor each frame; select takes the team, draws an opponent,
        // sets the colors and starts the match, and in a league also makes it the league team.
        case 24:
          handleNavigation(gridPanel, true);
          setGridText(gridPanel, settings.
                      getChars(67 + gridPanel.getSelected()));
          if (handleSelect(9))
          { playerIndex = gridPanel.getSelected();
            assignPlayers();
            applyPalette();
            resetRound();
            if (gameMode == 1) nextPlayer = playerIndex;
            enterState(25);
          }
          break;

        // The intro ends with a select or when the scene finishes, and the back key opens the
        // pause menu. Track 3 starts when in-game sounds are on.
        case 25:
          if (handleSelect(18) || pager.update(false))
          { if (audio != null && (prefsData[1] == 2 || prefsData[1] == 3))
              audio.play(3, true, false);
            enterState(26);
          }
          break;

        // Board turn: the match clock runs, and once more than 150 frames pass without a choice, a
        // random option is tried each frame until one exists at this position.
        case 26:
          resumeAllowed = true;
          --turnTimer;
          bounceTick.tick();
          walkEffect.tick();

          /** Keys 1 to 4 select an option. */
          if ((keyState & 0xf00) != 0)
          { turnTimer = -1;
            // turnTimer -1 lets the question screen accept answers at once. The switch matches
            // only a single digit, so two digits held together choose nothing.
            switch (keyState & 0xf00)
            { case 0x100:
                if (selectMove(0)) enterState(27);
                break;
              case 0x200:
                if (selectMove(1)) enterState(27);
                break;
              case 0x400:
                if (selectMove(2)) enterState(27);
                break;
              case 0x800:
                if (selectMove(3)) enterState(27);
                break;
              default:
                break;
            }
          }

          if ((keyState & 0x8000) != 0)
          { clearKeys();
            enterState(18);
          }

          // When the clock runs out the match ends on the summary page.
          if (tickTimer())
          { if (turnTimer < -150 && selectMove(randomInt(3)))
            { turnTimer = -1;
              enterState(27);
            }
          }
          else enterState(30);
          break;

        // Question turn. turnTimer falls by 2 per frame, by 1 in mode 3, both while an answer is
        // awaited (negative values) and after an answer, from 20 down to 0. Reaching 0 moves on: a
        // new word in the quiz modes, a shot scene when the ball is at position 0, else back to
        // the board.
        case 27:
          resumeAllowed = true;
          if (turnTimer == 0)
          { if (gameMode != 0 && gameMode != 1)
              chooseLead(true);
            else if (ballPosition == 0)
            { if (opponentHasBall)
              { roundResult = -1;
                goal = !randomFlag();
                roundSeed = goal ? 2 + randomInt(3) : 5 + randomInt(2);
                enterState(28);
              }
              else
              { roundPhase = 0;
                // Player's shot: a scene from 7 to 11 starting in phase 0, after which state 29
                // waits for a corner key.
                roundResult = 0;
                roundSeed = 7 + randomInt(5);
                enterState(29);
                stats[SHOTS]++;
              }
            }
            else enterState(26);
          }

          // Runs every frame, so after an answer the delay counts down from 20 and an unanswered
          // question keeps falling toward the timeout.
          turnTimer -= gameMode == 3 ? 1 : 2;
          cursorTick.tick();
          // The change marker keeps its blinking effect for six more frames and is then cleared.
          if (cooldown-- < 0)
            effectItem.setEffect(null);

          answer:
          if (turnTimer < 0)
          { if (gameMode != 3)
              healthBar.setSize(-turnTimer * ((baseWidth << 16) / 300) >> 16,
                                9);

            // The mask covers the 0 to 3 keys, star and pound. A key already used for a changed
            // answer is masked out by pendingKey, and the bits are cleared so one press gives one
            // answer; two keys at once match no case.
            if ((keyState & 0x3780) != 0)
            { if (pendingKey == 0)
                stats[PLAY]++;

              int keyCode = keyState & 0x3780 & ~pendingKey;
              keyState &= ~0x3780;
              boolean correct = false;
              switch (keyCode)
              { case 0x80:
                  if (hintsLeft > 0)
                  { hintsLeft--;
                    // A hint spends one of hintsLeft and replaces the question with another word;
                    // without hints the key does nothing.
                    stats[HINT]++;
                    chooseLead(true);
                    turnTimer = -1;
                  }
                  break answer;
                case 0x100:
                  // Column 1 is right when it holds answer 0; a wrong column is marked for a
                  // change while chainMode allows one, and marked wrong otherwise.
                  if (focusCol == 1)
                  { labelA.setChar('d');
                    correct = true;
                  }
                  else if (chainMode)
                  { pendingKey = 0x100;
                    labelA.setChar('f');
                  }
                  else labelA.setChar('e');
                  break;
                case 0x200:
                  if (focusCol == 2)
                  { labelB.setChar('d');
                    correct = true;
                  }
                  else if (chainMode)
                  { pendingKey = 0x200;
                    labelB.setChar('f');
                  }
                  else labelB.setChar('e');
                  break;
                case 0x400:
                  if (focusCol == 3)
                  { labelC.setChar('d');
                    correct = true;
                  }
                  else if (chainMode)
                  { pendingKey = 0x400;
                    labelC.setChar('f');
                  }
                  else labelC.setChar('e');
                  break;
                default:
                  break answer;
              }

              // With in-game sounds on, sound 0 marks a right answer, 5 a change and 1 a wrong
              // answer.
              if (audio != null &&
                  (prefsData[1] == 2 || prefsData[1] == 3))
              { if (correct) audio.play(0, true, false);
                else if (chainMode) audio.play(5, true, false);
                else audio.play(1, true, false);
              }

              // The first wrong key with chainMode set spends a change and leaves the question
              // open for a second try; chainMode drops, so the next wrong key ends the question.
              if (!correct && chainMode)
              { chainMode = false;
                changesLeft--;
                stats[CHANGE]++;
                cooldown = 5;
                effectItem.setEffect(cursorTick);
                updateLabels();
              }
              else
              { /** Show the correct answer. */
                // In mode 3 a wrong answer also reveals the right column, blinking.
                if (!correct && gameMode == 3)
                  switch (focusCol)
                  { case 1:
                      labelA.setChar('d').setEffect(cursorTick);
                      break;
                    case 2:
                      labelB.setChar('d').setEffect(cursorTick);
                      break;
                    case 3:
                      labelC.setChar('d').setEffect(cursorTick);
                      break;
                    default:
                      break;
                  }
                // turnTimer 20 keeps the marks on screen for 10 frames, 20 in mode 3, before the
                // next step.
                turnTimer = 20;
                switch (gameMode)
                { case 0:
                  case 1:
                    // Match modes move the ball: a right answer advances it to the chosen row or
                    // wins it back, and a wrong one loses it or lets the opponent advance.
                    flipSide(correct);
                    break;
                  case 2:
                  case 3:
                    if (correct)
                    { scoreA++;
                      setTurnText(true);
                    }
                    break;
                  default:
                    break;
                }
                if (correct)
                  stats[CORRECT]++;
              }
            }
          }

          // Outside mode 3 the match clock runs here too. A question times out once turnTimer
          // passes -300, about 150 frames, which counts as a wrong answer in the match modes.
          if (gameMode != 3)
          { if (tickTimer())
            { if (turnTimer < -300)
              { if (gameMode == 0 || gameMode == 1)
                  flipSide(false);
                turnTimer = 0;
                if (pendingKey == 0)
                  stats[PLAY]++;
              }
            }
            else enterState(30);
          }

          if ((keyState & 0x8000) != 0)
          { clearKeys();
            enterState(18);
          }
          break;

        // After the opponent's chance, a goal scores for the holder and restarts at position 4; a
        // miss calls toggleSide() at difficulty 0 and flipSide(false) at the other levels, then
        // play returns to the board.
        case 28:
          if (pager.update(false))
          { if (goal) advanceTurn();
            else if (prefsData[4] == 0) toggleSide();
            else flipSide(false);
            enterState(26);
          }
          handleSelect(18);
          break;

        // Shot phases: 0 plays the opening scene, 1 waits for key 1, 2 or 3 as the corner, 2 plays
        // the result, 3 to 8 last one frame each, and 9 settles the shot.
        case 29:
          switch (roundPhase)
          { case 0:
              if (pager.update(false)) roundPhase = 1;
              break;
            case 1:
              /** Keys 1 to 3 choose a corner. */
              if ((keyState & 0x700) != 0)
              { goal = randomFlag();
                // goal is randomFlag(), and is forced true when this random index equals the
                // chosen corner, so at difficulty 1 the chance is 1/2 + 1/2 * 1/3 = 2/3. Results
                // 1, 3 and 5 mean a goal, and 2, 4 and 6 a miss.
                int index = randomInt(3);

                if ((keyState & 0x100) != 0)
                { if (index == 0) goal = true;
                  roundResult = goal ? 1 : 2;
                }
                else if ((keyState & 0x200) != 0)
                { if (index == 1) goal = true;
                  roundResult = goal ? 3 : 4;
                }
                else
                { if (index == 2) goal = true;
                  roundResult = goal ? 5 : 6;
                }
                pager.playSequence(roundResult);
                roundPhase = 2;
              }
              break;
            case 2:
              if (pager.update(false)) roundPhase = 3;
              break;
            // A goal scores for the player; a miss calls flipSide(false) at difficulty 0, which
            // hands the ball over, and toggleSide() at the other levels, which restarts at
            // position 4 with possession swapped.
            case 9:
              if (goal) advanceTurn();
              else if (prefsData[4] == 0) flipSide(false);
              else toggleSide();
              enterState(26);
              break;
            default:
              roundPhase++;
              break;
          }
          // The back key pauses the scene; handleBack() later replays it from phase 0 or 2.
          handleSelect(18);
          break;

        // The match is over, so it can no longer be resumed. In a league, select books the result,
        // simulates the other matches and re-sorts the table.
        case 30:
          resumeAllowed = false;
          if (handleSelect(0))
          { switch (gameMode)
            { case 0:
                enterState(8);
                break;
              case 1:
                assignOpponents(false);
                order[roundCount++] = opponentIndex;
                sortPlayers();
                // Trend compares each team's previous rank with its new one: 64 when it fell, 32
                // when it rose, and 0 when it stayed or had no rank.
                for (int id = 0; id < teamCount; id++)
                { if (sortedPlayers[id].rank >= 0 && sortedPlayers[id].rank < id)
                    sortedPlayers[id].trend = 64;
                  else
                  { if (sortedPlayers[id].rank > id)
                      sortedPlayers[id].trend = 32;
                    else sortedPlayers[id].trend = 0;
                  }
                  sortedPlayers[id].rank = id;
                }

                // A league lasts teamCount - 1 rounds, one against each other team; screen 33 is
                // shown when the player tops the table, the standings otherwise.
                if (roundCount == teamCount - 1)
                { enterState(sortedPlayers[0].id == playerIndex ? 33 : 21);
                  roundCount = 0;
                }
                else enterState(31);

                break;
              default:
                enterState(8);
                break;
            }
            // Saved after the result is booked, so a restart keeps the updated league.
            writeState(stateBuffer, STATE);
          }
          break;

        // Select on page 31 returns to the league menu; page 32 shows the standings only when the
        // player's team has played.
        case 31:
        case 32:
          if (handleSelect(0))
          { if (state == 31)
              enterState(20);
            else if (players[playerIndex].hasPlayed()) enterState(22);
            else enterState(20);
          }
          break;

        case 33:
          pager.update(true);
          if (handleSelect(0)) enterState(21);
          break;

        // Resume prompt: item 0 returns to the saved screen and reapplies the team colors, and the
        // other item opens the mode menu.
        case 34:
          handleNavigation(menu, true);
          if (handleSelect(8))
          { if (menu.getSelected() == 0)
            { handleBack(false);
              applyPalette();
            }
            else enterState(9);
          }
          break;

        // The mask is the select keys plus the right soft key; a mode already set is kept when a
        // select key answers the prompt.
        case 36:
          /** The back key turns the sound off, the others keep or turn it
              on. */
          if ((keyState & 0x1c010) != 0)
          { if ((keyState & 0x8000) != 0)
            { if (audio != null)
              { audio.stop(true);
                prefsData[1] = 0;
              }
            }
            else if (prefsData[1] == 0) prefsData[1] = 3;
            clearKeys();
            if (languageCount > 1) enterState(17);
            else { firstRun = false; enterState(8); }
          }
          break;

        default:
          break;
      }
    }
    catch (Throwable throwable)
    { lastError = throwable;
      // A failure in any state shows the error screen, unless the error screen itself failed.
      if (state != 1) enterState(1);
    }

    // handleBack() can ask to skip one repaint; the flag is consumed here.
    if (!skipRepaint)
      { repaint(); serviceRepaints(); }
    else skipRepaint = false;

    if (audio != null)
      audio.update();
  }

  /** Returns to the interrupted game. */
  private void handleBack(boolean skipTicks)
  { switch (returnState)
    { case 27:
        if (turnTimer > 0)
        { turnTimer = 0;
          // A question whose result was on display moves on in the next frame, with one repaint
          // skipped.
          skipRepaint = true;
        }
        break;
      case 29:
        // A shot paused before the corner choice replays from phase 0; one paused later replays
        // from phase 2.
        roundPhase = roundPhase < 2 ? 0 : 2;
        break;
      default:
        break;
    }

    // Rebuilding returnState's screen also reloads its scene and restarts its sequence.
    enterState(returnState);
    // Coming from the pause menu, mode 1 resumes the sound, and mode 3 resumes it only outside
    // states 26 to 29; coming from the resume prompt, the sound stops unless the mode is 1.
    if (audio != null)
    { if (skipTicks)
      { if (prefsData[1] == 1) audio.resume();
        else if (prefsData[1] == 3)
          switch (state)
          { case 26:
            case 27:
            case 28:
            case 29: break;

            default: audio.resume();
          }
      }
      else if (prefsData[1] != 1) audio.stop(true);
    }
    clearKeys();
  }

  /**
   * Applies one answer to the match. With the opponent holding the ball, a wrong answer lets it
   * advance to moveTarget and a right one wins the ball at the mirrored position; with the player
   * holding it, a right answer advances and a wrong one hands it over mirrored, so position 7
   * becomes 1.
   */
  private void flipSide(boolean won)
  { if (opponentHasBall)
    { if (!won) ballPosition = moveTarget;
      else
      { opponentHasBall = false;
        ballPosition = mirroredPosition[ballPosition];
      }
    }
    else if (won) ballPosition = moveTarget;
    else
    { opponentHasBall = true;
      ballPosition = mirroredPosition[ballPosition];
    }
    // Possession is counted on each call that leaves the player holding the ball.
    if (!opponentHasBall) stats[POSSESSION]++;
  }

  /**
   * Restarts play at position 4 with possession swapped.
   */
  private void toggleSide()
  { ballPosition = 4;
    opponentHasBall = !opponentHasBall;
  }

  /**
   * Scores for whichever side holds the ball, then restarts at position 4 with the other side in
   * possession.
   */
  private void advanceTurn()
  { if (opponentHasBall) scoreB++;
    else scoreA++;
    toggleSide();
    setTurnText(false);
  }

  /**
   * The compact form shows only scoreA for the quiz modes; otherwise both initials in full-width
   * letters surround the score, as in the player's letter, 2:1, then the opponent's letter.
   */
  private void setTurnText(boolean compact)
  { if (compact)
      turnLabel.setNumber(scoreA);
    else turnLabel.setString(initialOf(playerIndex, false, true) + " " + scoreA + ":" + scoreB + " " +
                     initialOf(opponentIndex, sameSide, true));
    turnLabel.setPosition(layoutValue(54), layoutValue(55),
                          Graphics.BASELINE | Graphics.RIGHT);
  }

  /**
   * Returns the initial itself, or with wide set its full-width form, 0xFF21 being the full-width
   * 'A'; with sameSide set the alternate initials are used.
   */
  private char initialOf(int index, boolean sameSide, boolean wide)
  { if (wide)
      return (char)(0xFF21 + (sameSide ? altInitials : initials)[index] - 'A');
    else return (char)('A' + (sameSide ? altInitials : initials)[index] - 'A');
  }

  /**
   * True with chance 3/4, 1/2 or 1/4 for difficulty 0, 1 or 2, and false for any other value.
   */
  private boolean randomFlag()
  { switch (prefsData[4])
    { case 0:
        if (randomInt(4) != 0) return true;
        return false;
      case 1:
        if (randomInt(2) == 0) return true;
        return false;
      case 2:
        if (randomInt(4) == 0) return true;
        return false;
      default:
        return false;
    }
  }

  /** Writes the time, counted in frames, as minutes and seconds. */
  private static char[] formatTime(char[] buffer, int offset, int timeLeft,
                                   int border)
  { int minutes = timeLeft / 900, seconds = timeLeft / 15;
    // At 15 clock frames per second, 900 frames make a minute: 2700 gives 3:00, and 2699 gives
    // minutes 2 and seconds 179, shown as 2:59. Only one minute digit is kept.
    buffer[offset + 3] = (char) (border + seconds % 10);
    buffer[offset + 2] = (char) (border + seconds / 10 % 6);
    buffer[offset + 0] = (char) (border + minutes % 10);
    return buffer;
  }

  /**
   * Runs the match clock down one frame and redraws it every 15th frame; it returns false once the
   * clock is below 0, so a 2700-frame round ends on the 2701st call.
   */
  private boolean tickTimer()
  { --timeLeft;
    if (timeLeft % 15 == 0)
      timeItem.setText(formatTime(timeChars, 1, timeLeft, '0'));
    if (timeLeft < 0) return false;
    return true;
  }

  /** Saves the buffer to the first record of the record store. */
  private static void writeRecord(String name, byte[] data)
  { try
    { RecordStore storage = RecordStore.openRecordStore(name, true);

      // Record 1 is replaced once it exists, so each store holds a single record; any RecordStore
      // error is ignored and the data is then not saved.
      if (storage.getNumRecords() == 0)
        storage.addRecord(data, 0, data.length);
      else storage.setRecord(1, data, 0, data.length);
      storage.closeRecordStore();
    }
    catch (Exception unused) { }
  }

  /** Reads the first record of the record store into the buffer. */
  private static byte[] readRecord(String name, byte[] destination)
  { try
    { RecordStore storage = RecordStore.openRecordStore(name, false);
      // With a null destination a buffer of the stored size is created; on any error, including a
      // missing store, the destination comes back unchanged.
      if (destination == null)
        destination = new byte[storage.getRecordSize(1)];
      storage.getRecord(1, destination, 0);
      storage.closeRecordStore();
    }
    catch (Exception unused) { }
    return destination;
  }

  /** Saves the state buffer of the specified language if it changed.
      @param index The language index. */
  private void saveSlot(int index)
  { if (stateBuffer[0] != checksum(stateBuffer))
    { stateBuffer[0] = checksum(stateBuffer);
      // The stored checksum differs from a fresh one only when the buffer changed since it was
      // last saved or loaded, so unchanged data is not written again.
      writeRecord("state-" + index, stateBuffer);
    }
  }

  /** Resets the game and loads the saved state of the specified language.
      @param language The language index. */
  private void loadSlot(int language)
  { for (int index = 1; index < stateBuffer.length; index++)
      stateBuffer[index] = 0;
    // Clears the game first, so a missing or damaged slot leaves a fresh league.
    resumeAllowed = false;
    roundCount = 0;
    for (int index = 0; index < MAX_PLAYERS; index++)
      players[index].reset();

    readRecord("state-" + language, stateBuffer);
    if (stateBuffer[0] == checksum(stateBuffer))
    { readState(stateBuffer, STATE);
      return;
    }
    // For a bad slot the game stays cleared, and the checksum is set to match the buffer so
    // saveSlot() sees no change.
    stateBuffer[0] = checksum(stateBuffer);
  }

  /** Writes the state of the game to the given buffer. */
  private int writeState(byte[] state, int offset)
  { state[offset++] = (byte)(resumeAllowed ? 1 : 0);
    // After the resume flag come the return state and mode, then lastPick, turnTimer and timeLeft
    // as big-endian 16-bit values, scoreA as two bytes with the low byte first, then single-byte
    // fields, the 20 player records, roundCount, order and the scene fields; readState() reads
    // them in the same order.
    state[offset++] = (byte) returnState;
    state[offset++] = (byte) gameMode;
    state[offset++] = (byte)(lastPick >> 8);
    state[offset++] = (byte)(lastPick >> 0);
    state[offset++] = (byte)(turnTimer >> 8);
    state[offset++] = (byte)(turnTimer >> 0);
    state[offset++] = (byte)(timeLeft >> 8);
    state[offset++] = (byte)(timeLeft >> 0);
    state[offset++] = (byte)(scoreA & 0xff);
    state[offset++] = (byte)((scoreA >> 8) & 0xff);
    state[offset++] = (byte) scoreB;
    state[offset++] = (byte) hintsLeft;
    state[offset++] = (byte) changesLeft;
    for (int bonus = 0; bonus < 6; bonus++)
      state[offset++] = (byte) stats[bonus];
    state[offset++] = (byte) playerIndex;
    state[offset++] = (byte) opponentIndex;
    state[offset++] = (byte) nextPlayer;
    state[offset++] = (byte)(sameSide ? 1 : 0);
    state[offset++] = (byte) ballPosition;
    state[offset++] = (byte) moveTarget;
    state[offset++] = (byte)(opponentHasBall ? 1 : 0);
    int index = 0;
    while (offset < 3)
    { state[offset++] = (byte)(picks[index] >> 8);
      state[offset++] = (byte)(picks[index] >> 0);
      index++;
    }

    // The 27 bytes before the player records and the 25 after them, plus the checksum byte, leave
    // 100 of the 153 bytes for the 20 player records.
    for (int player = 0; player < MAX_PLAYERS; player++)
      offset = players[player].write(state, offset);

    state[offset++] = (byte) roundCount;
    for (int round = 0; round < MAX_PLAYERS; round++)
      state[offset++] = (byte) order[round];

    state[offset++] = (byte)(goal ? 1 : 0);
    state[offset++] = (byte) roundSeed;
    state[offset++] = (byte) roundPhase;
    state[offset++] = (byte) roundResult;
    return offset;
  }

  /** Reads a state record from the given buffer. */
  private int readState(byte[] state, int offset)
  { int offset2 = offset;
    resumeAllowed = state[offset2++] != 0;
    // Single-byte fields are read signed, so indices and counts up to 127 survive; stats are read
    // unsigned, 0 to 255, and turnTimer and timeLeft regain their sign through the short cast.
    returnState = state[offset2++];
    gameMode = state[offset2++];
    lastPick = (state[offset2++] & 0xff) << 8 | (state[offset2++] & 0xff) << 0;
    turnTimer = (short) ((state[offset2++] & 0xff) << 8 |
                          (state[offset2++] & 0xff) << 0);
    timeLeft = (short) ((state[offset2++] & 0xff) << 8 |
                          (state[offset2++] & 0xff) << 0);
    scoreA = state[offset2++] & 0xff;
    scoreA |= (state[offset2++] & 0xff) << 8;
    scoreB = state[offset2++] & 0xff;
    hintsLeft = state[offset2++];
    changesLeft = state[offset2++];
    for (int bonus = 0; bonus < 6; bonus++)
      stats[bonus] = state[offset2++] & 0xff;
    playerIndex = state[offset2++];
    opponentIndex = state[offset2++];
    nextPlayer = state[offset2++];
    sameSide = state[offset2++] != 0;
    ballPosition = state[offset2++];
    moveTarget = state[offset2++];
    opponentHasBall = state[offset2++] != 0;
    int index = 0;
    while (offset2 < 3)
    { picks[index] = (state[offset2++] & 0xff) << 8 | (state[offset2++] &
                       0xff) << 0;
      index++;
    }

    for (int player = 0; player < MAX_PLAYERS; player++)
      offset2 = players[player].read(state, offset2);

    roundCount = state[offset2++];
    for (int round = 0; round < MAX_PLAYERS; round++)
      order[round] = state[offset2++];

    goal = state[offset2++] != 0;
    roundSeed = state[offset2++];
    roundPhase = state[offset2++];
    roundResult = state[offset2++];
    return offset2;
  }

  /** Scene of the current chance. */
  private int roundSeed = 0;
  /**
   * roundSeed selects the scene file, roundPhase steps through a shot in state 29, and roundResult
   * is the sequence to play, -1 for none.
   */
  private int roundPhase = 0;
  private int roundResult = 0;

  /**
   * When the canvas is hidden the sound stops and a running match goes to the pause menu; clearing
   * the keys drops presses whose release was never seen.
   */
  protected final void hideNotify()
  { if (audio != null)
      audio.stop(true);
    switch (state)
    { case 26:
      case 27:
      case 28:
      case 29:
        /** Pause a running game. */
        enterState(18);
        break;
      default:
        break;
    }
    clearKeys();
  }

  /**
   * Asks the MIDlet to resume and sets shown, so run() can resume the menu sound once.
   */
  protected final void showNotify()
  { midlet.resumeRequest();
    shown = true;
  }

  public final void resumeGame()
  { running = true;
  }

  /**
   * Settings are written on every call; during a match or its summary the game is also packed into
   * stateBuffer with returnState set to the current state, and the language's slot is written when
   * it changed.
   */
  private void saveState()
  { prefsData[0] = checksum(prefsData);
    writeRecord("prefs", prefsData);

    switch (state)
    { case 26:
      case 27:
      case 28:
      case 29:
      case 30:
        returnState = state;
        writeState(stateBuffer, STATE);
        break;
      default:
        break;
    }
    saveSlot(prefsData[3]);
  }

  /**
   * Works like saveState(), but first stops the loop and the sound, and writes the settings only
   * when they changed.
   */
  public final void pauseGame()
  { /** Stop the game loop, then stop the sound. */
    running = false;
    if (audio != null)
      audio.stop(true);

    if (prefsData[0] != checksum(prefsData))
    { prefsData[0] = checksum(prefsData);
      writeRecord("prefs", prefsData);
    }
    switch (state)
    { case 26:
      case 27:
      case 28:
      case 29:
      case 30:
        returnState = state;
        writeState(stateBuffer, STATE);
        break;
      default: break;
    }
    saveSlot(prefsData[3]);
  }

  public final boolean isRunning()
  { return running;
  }

  /** Checksum over all bytes but the first one. */
  private static byte checksum(byte[] data)
  { int result = 255;
    // Runs from the last byte down to byte 1, since byte 0 holds the stored checksum, with result
    // = byte ^ crcTable[result] starting from 255. For a two-byte array whose second byte is 7 the
    // result is 7, because crcTable[255] is 0.
    for (int index = data.length - 1; index > 0; index--)
      result = data[index] & 0xff ^ crcTable[result] & 0xff;
    return (byte) result;
  }
}
