/*
 * Runs the whole user interface as a state machine keyed by the byte `state`, with `GameEngine`
 * taking over input and ticking in state 3. Each frame, `run` passes at most one queued key
 * through `mapKey`, then calls `tickState`. Either step may return a new state, which `setState`
 * enters. `run` then repaints and schedules itself again with `callSerially`. Key presses and soft
 * commands arrive on the event thread and go into a small ring buffer; soft commands are turned
 * into two reserved codes so they travel the same queue. `paint` either draws one of four notices
 * or hands off to `drawState`, and the `needsPaint`/`needsUpdate` flags decide between a full
 * redraw and a redraw of just the changing menu area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as its own command listener and draws its own soft keys, since `addCommand` and
 * `removeCommand` only record commands in fields and `setCommandListener` does nothing.
 */
public final class GameCanvas extends Canvas
  implements Layout, Runnable, CommandListener
{
  /**
   * Owner used for `display.callSerially` in `start` and `run`, and for `destroyApp` in state 16.
   */
  public AppMidlet midlet;
  /**
   * Loaded as image 3 when state 2 is entered and dropped by `releaseImages`; `drawBackground`
   * skips it while null.
   */
  public Image background;
  /**
   * Indexed by character 0 to 2 and filled from images 7, 8 and 9 on entering state 2.
   */
  public Image[] characterImages = new Image[3];
  /**
   * Only entries 1 and 2 are filled, from images 10 and 11; state 17 reads them for a locked
   * character.
   */
  public Image[] lockedImages = new Image[3];
  /**
   * Drawn beside the selected main menu item; loaded as image 15 on entering state 2.
   */
  public Image cursorImage;
  /**
   * Set by `releaseImages` and cleared once state 2 has reloaded the images; while it is set,
   * state 17 draws nothing.
   */
  public boolean needsRedraw;
  /**
   * True only for the one synchronous paint made in state 10 before the score table is written, so
   * the notice shows during the storage writes.
   */
  private boolean showingSaving = false;
  /**
   * Checked by `paint` before normal drawing; state 2 sets it while its images load so a notice is
   * painted in their place.
   */
  public static boolean showingLoading = false;
  /**
   * Set around the slot reset in state 15 so the wait notice stays up during the storage calls.
   */
  public static boolean showingWait = false;
  /**
   * Set and cleared inside a single `keyPressed` call to mark a soft key code that must not be
   * queued as a normal key.
   */
  public static boolean keyConsumed = false;

  /**
   * Only used for title width in `drawTitle` and for `fontHeight`; it is built with the same face,
   * style and size as `regularFont`.
   */
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                              Font.STYLE_PLAIN,
                                              Font.SIZE_MEDIUM);
  /**
   * Row height of the main menu and part of the title offset returned by `drawTitle`.
   */
  public static final int fontHeight = smallFont.getHeight();

  public static Font regularFont = Font.getFont(Font.FACE_SYSTEM,
                                                Font.STYLE_PLAIN,
                                                Font.SIZE_MEDIUM);

  public static Font monoFont = Font.getFont(Font.FACE_MONOSPACE,
                                              Font.STYLE_PLAIN,
                                              Font.SIZE_MEDIUM);

  public static Font boldFont = Font.getFont(Font.FACE_SYSTEM,
                                             Font.STYLE_BOLD,
                                             Font.SIZE_MEDIUM);

  /**
   * Height of one text line; the scrolling screens move their text by this many pixels per page
   * step.
   */
  public static final int lineHeight = regularFont.getHeight();

  /**
   * Divisor for the page counts in the static block, one pixel less than a line, so a partial last
   * line still adds a page.
   */
  public static final byte lineSpacing = (byte)(lineHeight - 1);
  /**
   * Holds the three splash images loaded in `start`; `tickState` sets it to null once the splash
   * ends so they can be collected.
   */
  public static Image[] splashImages = new Image[3];
  /**
   * The soft commands now drawn on screen; `addCommand` places priority 1 on the left and priority
   * 2 on the right.
   */
  private Command leftCommand, rightCommand;
  /**
   * The soft key row is one text line tall.
   */
  public static final short softKeyHeight = (short)lineHeight;
  /**
   * Top of the soft key row, placed so the row ends at the 176 pixel screen bottom; for example, a
   * 16 pixel line height gives 160.
   */
  public static final short softKeyY = (short)(176 - softKeyHeight);

  // ring buffer of pending key codes
  private int[] keyQueue;
  /**
   * `queueHead` is the next slot to read and `queueTail` the next slot to write; equal values mean
   * the queue is empty. One slot always stays free, so the six-slot buffer holds at most five
   * keys.
   */
  private byte queueHead, queueTail;

  /**
   * Priority decides which side the label is drawn on. With variant 0, Back has priority 1 and
   * goes on the left; with variant 1 it has priority 2 and goes on the right. The labels are read
   * from `Storage.strings` when this class is initialised, so those strings must already be loaded
   * by then.
   */
  public static final Command cmdBack = new Command(Storage.strings[70], Command.SCREEN, AppMidlet.variant + 1);
  /**
   * Select takes the opposite side to Back and Ok: priority 2 (right) for variant 0 and 1 (left)
   * otherwise.
   */
  public static final Command cmdSelect = new Command(Storage.strings[76], Command.SCREEN, AppMidlet.variant == 0 ? 2 : 1);
  /**
   * In `mapKey` this command is turned into FIRE, so menus treat it the same as the select key.
   */
  public static final Command cmdOk = new Command(Storage.strings[79], Command.SCREEN, AppMidlet.variant + 1);
  /**
   * Shares Select's side; in state 10 it deletes a character from the name field.
   */
  public static final Command cmdEdit = new Command(Storage.strings[80], Command.SCREEN, AppMidlet.variant == 0 ? 2 : 1);

  /**
   * Current screen. 0 is the idle state before the splash, 1 the splash, 2 the main menu and 3
   * hands control to `ticker`; all values index `stateCommands`, so they must stay below 31.
   */
  public byte state;
  /**
   * Created and started in the constructor; the splash does not leave its last image until
   * `ticker.started` is true.
   */
  public GameEngine ticker;
  /**
   * `needsPaint` asks for a full redraw of the current screen and `needsUpdate` only for its
   * changing part. `paint` clears both after drawing, except in state 3.
   */
  public static boolean needsPaint, needsUpdate;
  /**
   * The y just below a screen's fixed text, written during a full paint and reused by later
   * partial paints to place the menu.
   */
  public static short contentY;
  /**
   * One row per state with two slots. Slot 0 is reached by the code `Integer.MIN_VALUE` and slot 1
   * by `Integer.MIN_VALUE + 1`; an empty slot means that soft key is blank.
   */
  public static final Command[][] stateCommands;

  public static Image splashImage;
  /**
   * -1 means no splash image is shown yet; 0 to 2 index `splashImages` and `splashColors`.
   */
  public static int splashIndex;
  /**
   * Milliseconds the current splash image has left; `tickState` lowers it by the real time between
   * frames.
   */
  public static int splashTimer;
  /**
   * Time of the previous splash tick, used to measure the elapsed time.
   */
  public static long lastTickTime;
  /**
   * Fill colour painted behind each splash image.
   */
  public static int[] splashColors;

  /**
   * Main menu item under the cursor, kept between 0 and `AppMidlet.itemCount - 1` by state 2 in
   * `mapKey`.
   */
  public static byte selectedIndex;
  /**
   * Starts at 200 ms on each cursor move and counts down to 0 in `tickState`; `drawState` turns it
   * into the slide of the selected item.
   */
  public static short shakeTimer;
  public static long lastShakeTime;
  /**
   * Marks main menu rows that need redrawing during a partial paint.
   */
  public static boolean[] itemDirty;

  public static MenuWidget optionMenu;
  public static String[] optionLabels;
  /**
   * State that `cmdOk` returns to from state 5, either 2 or 4; -1 means none is set.
   */
  public static byte pendingState;

  public static MenuWidget confirmMenu;
  public static String[] confirmLabels;

  public static MenuWidget summaryMenu;
  public static String summaryScore, summaryChain, summaryTime;
  /**
   * Set by `updateStats`. State 6 starts a round at `nextLevel` for its first item and at
   * `skipLevel` for its second.
   */
  public static short nextLevel, skipLevel;

  public static MenuWidget nextMenu;
  public static String bonusPointsText, tilesLeftText, penaltyText, clearBonusText, totalText;

  public static MenuWidget retryMenu;
  public static String levelText, scoreText, chainText, timeText;
  /**
   * Start level shown in state 26, computed as 4 * difficulty + 1 when state 8 is entered.
   */
  public static short retryLevel;

  public static MenuWidget endlessRetryMenu;
  public static String survivedText, endlessScoreText, endlessChainText;

  /**
   * `statsState` is the screen (8 or 9) state 10 goes back to after saving. `minSlot` is the table
   * slot that receives the new entry.
   */
  public static byte statsState, minSlot;
  /**
   * Name entry for the score tables: state 10 edits it and its bytes are stored with the entry.
   */
  public static Grid nameField;

  public static MenuWidget lastChanceMenu;

  /**
   * 0 shows the score table and 1 the time table in state 12.
   */
  public static byte sideChoice;
  /**
   * Eight rows each, filled from tables 3 and 4 when state 12 is entered with `statsDirty` set.
   */
  public static String[] leftNames;
  public static String[] leftValues;
  public static String[] rightNames;
  public static String[] rightValues;
  /**
   * Asks state 12 to rebuild its rows from storage on next entry; set after a new entry is saved
   * and after the slots are reset.
   */
  public static boolean statsDirty;

  public static MenuWidget saveMenu;
  /**
   * State that `cmdSelect` returns to from state 13, either 2 or 4.
   */
  public static byte savePending;
  /**
   * Where state 28 goes back to; `scrollReturn` and `creditsReturn` do the same for states 29 and
   * 30.
   */
  public static byte saveReturn;

  /**
   * Visible height, full text height, page count and current page of state 28, which shows
   * `storyLines`.
   */
  public static short textAreaHeight;
  public static String[] storyLines;
  public static short helpHeight;
  public static short helpPages;
  public static short helpPage;
  public static byte scrollReturn;

  /**
   * Same set of values for state 29, which shows `creditsLines`.
   */
  public static short creditsAreaHeight;
  public static String[] creditsLines;
  public static short creditsHeight;
  public static short creditsPages;
  public static short creditsPage;
  public static byte creditsReturn;

  /**
   * Same set of values for state 30, which shows `infoLines`.
   */
  public static short storyAreaHeight;
  public static String[] infoLines;
  public static short storyHeight;
  public static short storyPages;
  public static short storyPage;

  /**
   * `listAreaHeight` is also the visible area used by states 15 and 21; the other values serve
   * state 14.
   */
  public static short listAreaHeight;
  public static String[] listLines;
  public static short listHeight;
  public static short listPages;
  public static short listPage;

  /**
   * `levelPage` here counts the scroll positions of state 15 and `levelScroll` is the current one.
   */
  public static MenuWidget levelMenu;
  public static String[] levelLines;
  public static short levelHeight;
  public static short levelPages;
  public static short levelPage;
  public static short levelScroll;

  public static MenuWidget aboutMenu;

  /**
   * -2 until a main menu choice sets 1 or 0. With 1, state 17 leads through the start level choice
   * and shows a level count; with 0, it starts at level 0 and shows a best time.
   */
  public static byte gameType;
  /**
   * Per character, read from field 0 of table 1; it unlocks characters and sets the later start
   * level.
   */
  public static byte[] powerLevels;
  /**
   * Per character, read from field 2 of table 1 and divided by 1000 before `formatTime` shows it.
   */
  public static int[] bestTimes;
  /**
   * Character under the cursor in state 17, kept between 0 and 2.
   */
  public static byte characterChoice;

  public static MenuWidget resumeMenu;
  /**
   * Level and character of the stored game, read when the main menu finds a nonzero saved level.
   */
  public static short savedLevel;
  public static byte savedCharacter;

  public static MenuWidget startLevelMenu;
  /**
   * Character fixed in state 17 before the start level choice in state 19; -1 until then.
   */
  public static byte chosenCharacter;

  public static MenuWidget quitMenu;
  public static MenuWidget powerUpMenu;

  public static String unlockLine;
  public static String detailLine;
  public static String clearedLine;
  public static String[] infoTextLines;
  public static short infoHeight;
  public static short infoPages;
  /**
   * `infoPages` is the raw number of extra scroll steps, which can be zero or negative, and
   * `infoPageCount` is the clamped number of positions, at least 1.
   */
  public static short infoPageCount;
  public static short infoPage;
  public static String infoText;

  /**
   * Builds every menu and the wrapped text of the scrolling screens once, and fills in the soft
   * commands for each state; states given no entry show no soft keys.
   */
  static
  {
    new Command(" ", Command.SCREEN, 1);
    needsPaint = true;
    needsUpdate = true;
    // Rows 0 to 30 cover every state used; `setState` indexes this array with the new state before
    // entering it.
    stateCommands = new Command[31][2];
    splashIndex = -1;
    // -1 for `splashIndex` makes the first splash tick advance straight to image 0.
    splashColors = new int[] { 0x0, 0xcc0000, 0x0 };
    // One flag per main menu item, the same count used for drawing and cursor limits.
    itemDirty = new boolean[AppMidlet.itemCount];

    stateCommands[2][0] = cmdOk;
    stateCommands[3][0] = cmdBack;

    optionMenu = MenuWidget.createMenu((short)132, regularFont);
    optionLabels = new String[4];
    stateCommands[4][0] = cmdOk;
    optionLabels[0] = Storage.strings[75];
    optionLabels[1] = Storage.strings[5];
    optionLabels[2] = Storage.strings[6];
    optionLabels[3] = Storage.strings[69];
    optionMenu.labels = optionLabels;
    // With -1, state 5 ignores `cmdOk`; every path into state 5 sets it first.
    pendingState = -1;

    confirmMenu = MenuWidget.createMenu((short)132, regularFont);
    confirmLabels = new String[1];
    stateCommands[5][0] = cmdOk;
    // Option labels follow the stored flags: 0 picks the on label and any other value the off
    // label. `toggleOption` keeps them in sync afterwards.
    for (int i = 0; i < 1; ++i)
      confirmLabels[i] = Storage.readInt(0, 0, i) == 0 ?
                         Storage.onLabels[i] : Storage.offLabels[i];
    confirmMenu.labels = confirmLabels;

    summaryMenu = MenuWidget.createMenu((short)132, regularFont);
    stateCommands[6][0] = cmdOk;

    nextMenu = MenuWidget.createMenu((short)132, regularFont);
    nextMenu.labels = new String[] { Storage.strings[79] };
    stateCommands[7][0] = cmdOk;
    stateCommands[26][0] = cmdOk;
    stateCommands[26][1] = cmdSelect;

    retryMenu = MenuWidget.createMenu((short)132, regularFont);
    stateCommands[8][0] = cmdOk;
    retryMenu.labels = new String[] { Storage.strings[74], Storage.strings[69] };

    endlessRetryMenu = MenuWidget.createMenu((short)132, regularFont);
    stateCommands[9][0] = cmdOk;
    endlessRetryMenu.labels = new String[] { Storage.strings[74], Storage.strings[69] };
    stateCommands[27][0] = cmdOk;
    stateCommands[27][1] = cmdSelect;

    // Name entry drawn in bold, with 10 and 122 passed to `Grid.create`.
    nameField = Grid.create(boldFont, 10, 122);
    stateCommands[10][0] = cmdOk;
    stateCommands[10][1] = cmdEdit;

    lastChanceMenu = MenuWidget.createList((short)132, regularFont);
    stateCommands[11][0] = cmdOk;
    lastChanceMenu.labels = new String[] { Storage.strings[72], Storage.strings[73] };

    leftNames = new String[8];
    leftValues = new String[8];
    rightNames = new String[8];
    rightValues = new String[8];
    statsDirty = true;
    stateCommands[12][0] = cmdSelect;

    saveMenu = MenuWidget.createMenu((short)132, regularFont);
    // Every path into state 13 sets this and `saveReturn` first, so -1 is never returned from
    // there.
    savePending = -1;
    stateCommands[13][0] = cmdOk;
    stateCommands[13][1] = cmdSelect;
    saveMenu.labels = new String[] {
      Storage.strings[142],
      Storage.strings[143],
      Storage.strings[144]
    };
    saveReturn = -1;

    stateCommands[28][0] = cmdSelect;
    // Visible height of the state 28 text, as computed by `AppMidlet.fitHeight` from a 114 pixel
    // box.
    textAreaHeight = AppMidlet.fitHeight(regularFont, (short)114);
    storyLines = null;
    // The variant picks which string replaces the first `%U` in the text before it is wrapped to
    // 122 pixels.
    if (AppMidlet.variant == 0)
      storyLines = AppMidlet.wrapText(regularFont,
                                      replaceFirst(Storage.strings[145], "%U", Storage.strings[149]),
                                      122, 0);
    else
      storyLines = AppMidlet.wrapText(regularFont,
                                      replaceFirst(Storage.strings[145], "%U", Storage.strings[150]),
                                      122, 0);
    // Full height of the wrapped text, in pixels.
    helpHeight = (short)(storyLines.length * lineHeight);
    // Pages are 1 plus the overflow divided by `lineSpacing`, rounded up. For example, 20 lines of
    // 16 pixels give 320; with a 112 pixel area and `lineSpacing` 15, (320 - 112 + 14) / 15 = 14,
    // so there are 15 positions.
    helpPages =
      (short)(1 + (helpHeight - textAreaHeight + (lineSpacing - 1)) / lineSpacing);
    scrollReturn = -1;

    stateCommands[29][0] = cmdSelect;
    creditsAreaHeight = AppMidlet.fitHeight(regularFont, (short)114);
    creditsLines = AppMidlet.wrapText(regularFont, Storage.strings[146], 122, 0);
    creditsHeight = (short)(creditsLines.length * lineHeight);
    creditsPages =
      (short)(1 + (creditsHeight - creditsAreaHeight + (lineSpacing - 1)) / lineSpacing);
    creditsReturn = -1;

    stateCommands[30][0] = cmdSelect;
    storyAreaHeight = AppMidlet.fitHeight(regularFont, (short)114);
    infoLines = AppMidlet.wrapText(regularFont, Storage.strings[147], 122, 0);
    storyHeight = (short)(infoLines.length * lineHeight);
    storyPages =
      (short)(1 + (storyHeight - storyAreaHeight + (lineSpacing - 1)) / lineSpacing);

    stateCommands[14][0] = cmdSelect;
    listAreaHeight = AppMidlet.fitHeight(regularFont, (short)114);
    listLines = AppMidlet.wrapText(regularFont, Storage.strings[57], 122, 0);
    listHeight = (short)(listLines.length * lineHeight);
    listPages = (short)(1 + (listHeight - listAreaHeight + (lineSpacing - 1)) / lineSpacing);

    levelMenu = MenuWidget.createList((short)132, regularFont);
    levelLines = AppMidlet.wrapText(regularFont, Storage.strings[54], 122, 0);
    // The scrolled content of state 15 holds the wrapped text, the menu and one extra `fontHeight`
    // gap.
    levelHeight = (short)(levelLines.length * lineHeight + levelMenu.height() + fontHeight);
    // May be zero or negative when the content fits; the next line clamps it.
    levelPages = (short)((levelHeight - listAreaHeight + (lineSpacing - 1)) / lineSpacing);
    // Number of scroll positions, at least 1; for example, `levelPages` of -2 gives 1 and of 3
    // gives 4.
    levelPage = (short)(1 + (levelPages > 0 ? levelPages : 0));
    stateCommands[15][0] = cmdOk;
    levelMenu.labels = new String[] { Storage.strings[72], Storage.strings[73] };

    aboutMenu = MenuWidget.createList((short)132, regularFont);
    stateCommands[16][0] = cmdOk;
    aboutMenu.labels = new String[] { Storage.strings[72], Storage.strings[73] };

    stateCommands[17][0] = cmdOk;
    stateCommands[17][1] = cmdSelect;
    // Becomes 1 or 0 when the main menu starts play.
    gameType = -2;
    powerLevels = new byte[3];
    bestTimes = new int[3];

    resumeMenu = MenuWidget.createList((short)132, regularFont);
    stateCommands[18][0] = cmdOk;
    stateCommands[18][1] = cmdSelect;
    resumeMenu.labels = new String[] { Storage.strings[77], Storage.strings[71] };

    startLevelMenu = MenuWidget.createList((short)132, regularFont);
    stateCommands[19][0] = cmdOk;
    stateCommands[19][1] = cmdSelect;
    // The second label is filled in when state 19 is entered from state 17, with the later start
    // level of the chosen character.
    startLevelMenu.labels = new String[] { Storage.format(83, "1"), "" };
    // Set from `characterChoice` just before state 19 is entered.
    chosenCharacter = -1;

    quitMenu = MenuWidget.createList((short)132, regularFont);
    stateCommands[20][0] = cmdOk;
    quitMenu.labels = new String[] { Storage.strings[72], Storage.strings[73] };

    powerUpMenu = MenuWidget.createMenu((short)132, regularFont);
    powerUpMenu.labels = new String[] { Storage.strings[79] };
    stateCommands[21][0] = cmdOk;
  }

  /**
   * Drops the menu images so their memory can be reclaimed. Entering state 2 reloads only the
   * entries that are null.
   */
  public final void releaseImages()
  {
    // Stops state 17 from drawing with the released images until state 2 has reloaded them.
    needsRedraw = true;
    background = null;

    for (int i = 0; i < 3; ++i)
      characterImages[i] = null;

    for (int i = 0; i < 3; ++i)
      lockedImages[i] = null;

    cursorImage = null;
  }

  /**
   * Starts the engine before anything else, sets up the key ring buffer and leaves the canvas in
   * state 0 until `start` or `showNotify` moves it to the splash.
   */
  public GameCanvas(AppMidlet midlet)
  {
    this.midlet = midlet;

    ticker = new GameEngine(this);
    ticker.start();

    // Six slots give five usable places, because `enqueueKey` keeps one free.
    keyQueue = new int[6];
    queueTail = queueHead = 0;

    // State 0 has no commands and nothing to draw; it waits for the splash to start.
    state = 0;
    setFullScreenMode(true);
  }

  /**
   * Loads the three splash images, begins the frame loop and enters the splash. If any load
   * throws, the rest of the block is skipped, so the loop is not scheduled here.
   */
  public final void start()
  {
    try
    {
      // The splash uses images 0, 1 and 2.
      for (int i = 0; i < splashImages.length; ++i)
        splashImages[i] = AppMidlet.loadImage(i);

      // Scheduled before `setState`, so the first serial call of `run` sees state 1 already set.
      midlet.display.callSerially(this);
      setState((byte)1);
    } catch (Exception e) {}
  }

  /**
   * One frame, run on the event thread. Keys are handled before ticking, so a state change made by
   * a key is entered before that state's first tick. Calling `callSerially` again keeps the loop
   * going; the sleeps in `paint` and in the splash tick set its pace.
   */
  public final void run()
  {
    // Handles at most one key, so extra key presses wait in the queue for later frames.
    processKeys();
    updateState();

    repaint();
    midlet.display.callSerially(this);
  }

  /**
   * Enters the state returned by `tickState` only when it differs, so a tick that stays in place
   * does not re-run `onStateEntered`.
   */
  private void updateState()
  {
    byte nextState;
    if ((nextState = tickState()) != state)
      setState(nextState);
  }

  /**
   * Switches the screen: swaps the soft commands, runs the entry work for the new state and asks
   * for a full redraw.
   */
  private void setState(byte newState)
  {
    // Clears pending keys so input meant for the old screen does not act on the new one.
    queueHead = queueTail = 0;

    // Must run before `state` changes, because the commands to remove are looked up by the old
    // state.
    for (int i = 0; i < 2; ++i)
      removeCommand(stateCommands[state][i]);

    state = newState;

    for (int i = 0; i < 2; ++i)
    {
      Command cmd;
      if ((cmd = stateCommands[state][i]) != null)
        addCommand(cmd);
    }

    // Runs after the new commands are in place, so entry work sees the new state.
    onStateEntered();

    serviceRepaints();
    // Set after `serviceRepaints`, so the new screen is drawn in full on the next paint.
    needsPaint = true;
  }

  /**
   * Takes the oldest key, if any, and enters the state `mapKey` returns.
   */
  private void processKeys()
  {
    byte nextState;

    // handles at most one queued key per frame
    if (queueHead != queueTail && (nextState = mapKey(keyQueue[queueHead])) != -1)
    {
      // The key leaves the queue only when `mapKey` did not return -1; a -1 result leaves it at
      // the head to be tried again next frame.
      queueHead = (byte)((queueHead + 1) % keyQueue.length);

      if (nextState != state)
        setState(nextState);
    }
  }

  /**
   * Called by the platform when the canvas is hidden: it stops sound, parks the splash so it
   * restarts, and in state 3 raises the engine's `quitFlag`.
   */
  public final void hideNotify()
  {
    AppMidlet.stopSound();

    // Assigned directly, not through `setState`; state 1 has no commands, so none need removing.
    if (state == 1)
      state = 0;

    if (state == 3 && ticker != null)
      ticker.quitFlag = true;
  }

  /**
   * Called when the canvas is shown. From state 0 it restarts the splash from its first image; any
   * shown state is redrawn in full.
   */
  public final void showNotify()
  {
    if (state == 0)
    {
      setState((byte)1);
      resetTimers();
    }

    needsPaint = true;
  }

  /**
   * Sets the splash back so the next tick advances to image 0 at once, since a zero timer counts
   * as expired.
   */
  public final void resetTimers()
  {
    splashIndex = -1;
    splashTimer = 0;
    repaint();
  }

  /**
   * Records the command for drawing instead of passing it to the platform. Priorities other than 1
   * and 2 are ignored, and a new command replaces the one on the same side.
   */
  public final void addCommand(Command cmd)
  {
    if (cmd != null)
    {
      int priority;

      if ((priority = cmd.getPriority()) == 1)
        leftCommand = cmd;
      else if (priority == 2)
        rightCommand = cmd;

      repaint();
    }
  }

  /**
   * Clears a side only when it holds this exact command object, so removing a null command leaves
   * both sides unchanged.
   */
  public final void removeCommand(Command command)
  {
    if (leftCommand == command)
      leftCommand = null;

    if (rightCommand == command)
      rightCommand = null;

    repaint();
  }

  /**
   * Left empty, so the platform never delivers commands here; `commandAction` is only reached from
   * `keyPressed`.
   */
  public final void setCommandListener(CommandListener v) {}

  /**
   * Called from `paint` only on a full or partial redraw outside state 3, after the screen itself
   * has been drawn.
   */
  public final void drawCommands(Graphics g)
  {
    // Both labels pass softKeyY as the y argument. drawSoftKey derives its own x from the side.
    if (leftCommand != null)
      drawSoftKey(
        g, true, leftCommand.getLabel(), softKeyY,
        regularFont.stringWidth(leftCommand.getLabel()), false);

    if (rightCommand != null)
      drawSoftKey(
        g, false, rightCommand.getLabel(), softKeyY,
        regularFont.stringWidth(rightCommand.getLabel()), false);
  }

  /**
   * Draws a soft key label in a box 8 pixels wider than the text, 3 pixels from the left edge or
   * the right edge of the 132 pixel screen. For example, a 30 pixel label gives a 38 pixel box; on
   * the right its x is 132 - 41 = 91 and the text is centred at 110. With `fill` false only the
   * text is drawn.
   */
  public static final void drawSoftKey(
    Graphics g, boolean left, String label, int y, int width, boolean fill)
  {
    int softKeyW = 8 + width;
    int boxX = left ? 3 : 132 - (3 + softKeyW);

    if (fill)
      AppMidlet.drawRect(
        g, true, boxX, y, softKeyW, softKeyHeight,
        0x80a0ff, 0xff, 0, 1, 0);

    g.setColor(0xffffff);
    g.drawString(
      label, boxX + softKeyW / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Turns the current state's soft commands into the two reserved key codes, so they are handled
   * in `run` in order with the other keys. Commands not in the current state's row are dropped.
   */
  public final void commandAction(Command command, Displayable d)
  {
    int key = -1;

    // soft key commands are queued as two reserved key codes
    if (stateCommands[state][0] == command)
      key = Integer.MIN_VALUE;
    else if (stateCommands[state][1] == command)
      key = Integer.MIN_VALUE + 1;

    // Only one of the two reserved codes, never -1, reaches the queue.
    if (key != -1)
      enqueueKey(key);
  }

  /**
   * Turns a raw key into a queued code. Codes -1 and 1 trigger the left soft command and -4 and 4
   * the right one, and nothing else is queued for them. Digit, pound and star keys are queued as
   * raw codes; other keys go through `getGameAction`. Throwables are swallowed so a bad key cannot
   * break the event thread.
   */
  public final void keyPressed(int key)
  {
    try
    {
      Command cmd = null;
      int act;

      // A soft key press with no command on that side is still consumed and simply dropped.
      if (key == -1 || key == 1)
      {
        keyConsumed = true;
        if (leftCommand != null)
          cmd = leftCommand;
      }
      else if (key == -4 || key == 4)
      {
        keyConsumed = true;
        if (rightCommand != null)
          cmd = rightCommand;
      }

      if (keyConsumed)
      {
        if (cmd != null)
          commandAction(cmd, this);

        keyConsumed = false;
        return;
      }

      // Digit keys stay raw, which is why `mapKey` checks both a game action such as UP and a
      // digit such as `KEY_NUM2`.
      act = key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR ?
            key : getGameAction(key);

      // On the splash, select cuts the current image short by zeroing its timer, so the next tick
      // moves on.
      if ((act == FIRE || act == Canvas.KEY_NUM5) &&
          state == 1)
        splashTimer = 0;

      // A key with no game action gives 0 and is not queued.
      if (act != 0)
        enqueueKey(act);
    }
    catch (Throwable t) {}
  }

  /**
   * Adds a code at the tail unless the buffer is full, in which case the new code is lost.
   */
  private void enqueueKey(int key)
  {
    // Full means the slot after the tail is the head; for example, with head 2 and tail 1 the
    // buffer holds five keys.
    if ((queueTail + 1) % keyQueue.length != queueHead)
    {
      keyQueue[queueTail] = key;
      queueTail = (byte)((queueTail + 1) % keyQueue.length);
    }
  }

  /**
   * A held key repeats as fresh presses, soft keys included.
   */
  public final void keyRepeated(int key)
  {
    keyPressed(key);
  }

  public final void flushRepaint()
  {
    serviceRepaints();
  }

  /**
   * Draws, in this order of priority, the `levelComplete` banner, the saving, loading or wait
   * notice, or else the current screen. The three notices clear the whole screen, while the banner
   * paints over what is already there. The 20 ms sleep in the normal branch paces the frame loop.
   */
  public final void paint(Graphics g)
  {
    // Uses a fixed string; the black box is one pixel larger than the text around its centre at x
    // 66.
    if (GameEngine.levelComplete)
    {
      String text = Storage.strings[148];
      int textWidth;

      g.setColor(0x0);
      textWidth = regularFont.stringWidth(text);
      // For example, text 40 pixels wide gives a box at x 66 - 20 - 1 = 45 and 41 pixels wide,
      // starting a pixel above the text at y 88.
      g.fillRect(
        66 - (textWidth >> 1) - 1, 87,
        textWidth + 1, lineHeight + 1);
      g.setColor(0xff0000);
      g.drawString(
        text, 66, 88, Graphics.TOP | Graphics.HCENTER);
    }
    else if (showingSaving)
    {
      String text = Storage.strings[136];
      g.setColor(0x0);
      g.fillRect(0, 0, 132, 176);
      g.setColor(0xff0000);
      g.drawString(
        text, 66, 88, Graphics.TOP | Graphics.HCENTER);
    }
    else if (showingLoading)
    {
      String text = Storage.strings[138];
      g.setColor(0x0);
      g.fillRect(0, 0, 132, 176);
      g.setColor(0xff0000);
      g.drawString(
        text, 66, 88, Graphics.TOP | Graphics.HCENTER);
    }
    else if (showingWait)
    {
      String text = Storage.strings[141];
      g.setColor(0x0);
      g.fillRect(0, 0, 132, 176);
      g.setColor(0xff0000);
      g.drawString(
        text, 66, 88, Graphics.TOP | Graphics.HCENTER);
    }
    else
    {
      // Screens that switch fonts are expected to start from the regular font.
      g.setFont(regularFont);
      drawState(g);
      // Screen code sets its own clip areas, so the full 132 by 176 clip is put back before the
      // soft keys are drawn.
      g.setClip(0, 0, 132, 176);
      // In state 3 the engine draws the whole screen, so no soft keys are drawn over it.
      if (state != 3 && (needsPaint || needsUpdate))
        drawCommands(g);
      // In state 3 the flags are left as they are.
      if (state != 3)
      {
        needsPaint = false;
        needsUpdate = false;
      }

      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e) {}
    }
  }

  /**
   * Returns the soft command behind a reserved code in the given state, or null for any other key,
   * including a real key.
   */
  public static final Command getCommand(int key, byte forState)
  {
    if (key == Integer.MIN_VALUE)
      return stateCommands[forState][0];
    else if (key == Integer.MIN_VALUE + 1)
      return stateCommands[forState][1];
    return null;
  }

  /**
   * Reacts to one queued key and returns the next state; returning the current state means stay. A
   * returned state other than the current one is entered by `processKeys`. `cmd` keeps the soft
   * command, if any, so cases can test it after the key itself has been rewritten.
   */
  private byte mapKey(int key)
  {
    Command cmd;

    // The Ok soft key acts as FIRE, so menus select with it.
    if ((cmd = getCommand(key, state)) == cmdOk)
      key = FIRE;

    // Key 5 acts as FIRE except in state 10, where the digit goes to the name field.
    if (key == Canvas.KEY_NUM5 && state != 10)
      key = FIRE;

    String label = null;

    switch (state)
    {
      // Main menu: moves the cursor without wrapping, or starts the action of the chosen label.
      case 2:
      {
        int dir = 0;

        // DOWN stops at the last item and UP at the first, so `dir` stays 0 at the ends.
        if ((key == DOWN || key == Canvas.KEY_NUM8) &&
            selectedIndex != AppMidlet.itemCount - 1)
          dir = 1;
        else if ((key == UP || key == Canvas.KEY_NUM2) && selectedIndex != 0)
          dir = -1;

        // Both the old and the new row are marked dirty so the partial paint erases the old cursor
        // and draws the new one, and the slide restarts from 200 ms.
        if (dir != 0)
        {
          AppMidlet.playSound(2);
          itemDirty[selectedIndex] = true;
          needsUpdate = true;
          selectedIndex += dir;
          shakeTimer = 200;
          itemDirty[selectedIndex] = true;
          needsUpdate = true;
          break;
        }

        // Without FIRE `label` stays null, and none of the comparisons below select an action.
        if (key == FIRE)
          label = Storage.menuLabels[selectedIndex];

        // Labels are compared by reference to entries of Storage.strings. This only matches if
        // menuLabels holds those same String objects.
        if (label == Storage.strings[0] ||
            label == Storage.strings[1])
        {
          // Progress is loaded fresh each time play is chosen, so state 17 shows the latest stored
          // values.
          for (int i = 0; i < 3; ++i)
          {
            powerLevels[i] = (byte)Storage.readInt(1, i, 0);
            // Field 2 is stored in milliseconds and kept here in seconds.
            bestTimes[i] = Storage.readInt(1, i, 2) / 1000;
          }

          // This flag is also cleared on entering state 12 and after the images load in state 2.
          showingLoading = false;

          if (label == Storage.strings[0])
          {
            gameType = 1;

            // A stored value of 3 or more in field 3 clears the saved level, so the resume prompt
            // is skipped.
            if (Storage.readInt(2, 0, 3) >= 3)
              Storage.writeInt(2, 0, 0, 0);

            short saved;
            // A saved level other than zero offers to resume it (state 18) instead of going
            // straight to the character choice (state 17).
            if ((saved = (short)Storage.readInt(2, 0, 0)) != 0)
            {
              savedLevel = saved;
              savedCharacter = (byte)Storage.readInt(2, 0, 1);
              return 18;
            }
          }
          else if (label == Storage.strings[1])
            gameType = 0;

          return 17;
        }
        else if (label == Storage.strings[2])
        {
          sideChoice = 0;
          return 12;
        }
        else if (label == Storage.strings[5])
        {
          pendingState = 2;
          confirmMenu.selected = 0;
          return 5;
        }
        else if (label == Storage.strings[6])
        {
          // The options screen records where to go back to for itself and for each of the three
          // text screens, and starts each text screen at its first page.
          savePending = 2;
          saveReturn = 13;
          scrollReturn = 13;
          creditsReturn = 13;
          saveMenu.selected = 0;
          helpPage = 0;
          creditsPage = 0;
          storyPage = 0;
          return 13;
        }
        else if (label == Storage.strings[4])
        {
          // Opens state 15 with the second option selected and the text scrolled to the top.
          levelMenu.selected = 1;
          levelScroll = 0;
          return 15;
        }
        else if (label == Storage.strings[7])
        {
          listPage = 0;
          return 14;
        }
        else if (label == Storage.strings[8])
        {
          // Opens state 16 with the second option selected.
          aboutMenu.selected = 1;
          return 16;
        }

        break;
      }

      // The engine gets both the rewritten key and the soft command and returns the next state
      // itself.
      case 3:
        return ticker.handleCommand(key, cmd);

      // Options list: an empty result from `handleKey` only asks for a menu redraw, and a label
      // result picks a screen.
      case 4:
      {
        String item;

        if ((item = optionMenu.handleKey(key)) == "")
        {
          needsUpdate = true;
          break;
        }

        // This label returns to play in state 3.
        if (item == Storage.strings[75])
          return 3;

        if (item == Storage.strings[5])
        {
          pendingState = 4;
          confirmMenu.selected = 0;
          return 5;
        }

        if (item == Storage.strings[6])
        {
          savePending = 4;
          saveReturn = 13;
          scrollReturn = 13;
          creditsReturn = 13;
          saveMenu.selected = 0;
          helpPage = 0;
          creditsPage = 0;
          storyPage = 0;
          return 13;
        }

        if (item == Storage.strings[69])
        {
          quitMenu.selected = 1;
          return 20;
        }

        break;
      }

      // Option toggles: `cmdOk` goes back to whichever screen opened this one.
      case 5:
      {
        // With `pendingState` still -1, `cmdOk` goes on to the menu below and toggles the selected
        // option instead.
        if (cmd == cmdOk && pendingState != -1)
          return pendingState;

        String item;

        // A selected item flips the option and is then treated like a cursor move, so only the
        // menu is redrawn.
        if ((item = confirmMenu.handleKey(key)) != null && item != "")
        {
          toggleOption(confirmMenu.selected);
          item = "";
        }

        if (item == "")
          needsUpdate = true;

        break;
      }

      // Round summary: the first item continues at `nextLevel`, and the second item, if present,
      // jumps to `skipLevel`.
      case 6:
      {
        String choice;

        if ((choice = summaryMenu.handleKey(key)) != null && choice != "")
        {
          byte selection;

          if ((selection = summaryMenu.selected) == 0)
          {
            // The first item starts the round at nextLevel. The second item, present only when
            // updateStats added it, starts at skipLevel.
            ticker.beginRound(nextLevel);
            return 3;
          }

          if (selection == 1)
          {
            ticker.beginRound(skipLevel);
            return 3;
          }

          choice = "";
        }

        if (choice == "")
          needsUpdate = true;

        break;
      }

      // Any key the menu answers with a non-null result, or the Ok soft key, goes on to the
      // summary in state 6.
      case 7:
        if (cmd != cmdOk && nextMenu.handleKey(key) == null)
          break;

        return 6;

      // Any queued key moves from the result screen to its retry prompt, 26 here and 27 for state
      // 9.
      case 8:
        return 26;

      case 9:
        return 27;

      // Name entry for a new table entry. `cmdOk` saves it, `cmdEdit` deletes a character, and
      // every key, including these, is then passed on to the name field.
      case 10:
      {
        if (cmd == cmdOk)
        {
          // Painted at once so the notice stays up while storage is written, then cleared so the
          // next paint draws normally.
          showingSaving = true;
          repaint();
          serviceRepaints();
          showingSaving = false;

          // A positive level records the score in table 3; otherwise the survival time goes into
          // table 4.
          int total = ticker.level > 0 ? ticker.totalScore : ticker.survivalTime;
          int table = ticker.level > 0 ? 3 : 4;

          // shift the lower entries down to make room for the new one
          for (int slot = 6; slot >= minSlot; --slot)
          {
            // Slots 0 to 7 hold the table. Copying from slot 6 down to `minSlot` moves each entry
            // one slot lower and drops slot 7; for example, with `minSlot` 2 the entries move 6→7,
            // 5→6, 4→5, 3→4 and 2→3, leaving slot 2 free.
            Storage.writeInt(table, slot + 1, 1, Storage.readInt(table, slot, 1));
            Storage.writeBytes(table, slot + 1, 0, Storage.readBytes(table, slot, 0));
          }

          // Commits the letter being edited so it is part of the stored bytes.
          nameField.commitLetter();

          Storage.writeInt(table, minSlot, 1, total);
          byte[] bytes = nameField.toBytes();
          Storage.writeBytes(table, minSlot, 0, bytes);
          // The name also goes to table 6, slot 0.
          Storage.writeBytes(6, 0, 0, bytes);

          // The stats screen rebuilds its rows from the new table next time it is entered.
          statsDirty = true;

          // Goes back to the stats screen that led here. statsState holds 8 or 9.
          return statsState;
        }

        // After a delete the key still reaches `handleKey` below.
        if (cmd == cmdEdit)
        {
          nameField.deleteChar();
          needsUpdate = true;
        }

        if (nameField.handleKey(key) == "")
          needsUpdate = true;

        break;
      }

      // Prompt shown before resuming when stored field 3 holds 2: the first label resumes the
      // saved game and the second returns to the main menu.
      case 11:
      {
        String choice;

        if ((choice = lastChanceMenu.handleKey(key)) == "")
          needsUpdate = true;

        if (choice == Storage.strings[73])
          return 2;

        // Resumes with the saved progress in field 2 and the value in field 4, the field that
        // state 20 writes as a percentage.
        if (choice == Storage.strings[72])
        {
          int progress = Storage.readInt(2, 0, 2);
          int ratio = Storage.readInt(2, 0, 4);
          ticker.startMode(savedCharacter, savedLevel, powerLevels[savedCharacter],
                           progress, ratio);
          return 3;
        }

        break;
      }

      // Stats screen: LEFT and RIGHT switch between the two tables, stopping at 0 and 1, and
      // `cmdSelect` goes back.
      case 12:
        if (cmd == cmdSelect)
          return 2;

        if ((key == RIGHT || key == Canvas.KEY_NUM6) && sideChoice != 1)
        {
          sideChoice++;
          needsPaint = true;
        }
        else if ((key == LEFT || key == Canvas.KEY_NUM4) && sideChoice != 0)
        {
          sideChoice--;
          needsPaint = true;
        }

        break;

      // Text screen picker: `cmdSelect` goes back to the screen that opened it. Both `cmdOk` on
      // the current label and a selection from the menu lead to states 28, 29 and 30.
      case 13:
      {
        if (cmd == cmdSelect)
          return savePending;

        // `cmdOk` was already rewritten to FIRE, but the label is checked here directly so the
        // result does not depend on what `handleKey` returns for FIRE.
        if (cmd == cmdOk)
        {
          if (saveMenu.labels[saveMenu.selected] == Storage.strings[142])
            return 28;
          if (saveMenu.labels[saveMenu.selected] == Storage.strings[143])
            return 29;
          if (saveMenu.labels[saveMenu.selected] == Storage.strings[144])
            return 30;
        }

        String item;

        if ((item = saveMenu.handleKey(key)) == Storage.strings[142])
          return 28;

        if (item == Storage.strings[143])
          return 29;

        if (item == Storage.strings[144])
          return 30;

        if (item == "")
          needsUpdate = true;

        break;
      }

      // Scrolls one position per key between 0 and `listPages - 1`; `cmdSelect` returns to the
      // main menu.
      case 14:
        if (cmd == cmdSelect)
          return 2;

        if ((key == DOWN || key == Canvas.KEY_NUM8) && listPage != listPages - 1)
        {
          listPage++;
          needsUpdate = true;
        }
        else if ((key == UP || key == Canvas.KEY_NUM2) && listPage != 0)
        {
          listPage--;
          needsUpdate = true;
        }

        break;

      // Scrolling text with a menu below it. UP and DOWN scroll while they can; only at the first
      // or last position do they reach the menu.
      case 15:
      {
        if ((key == DOWN || key == Canvas.KEY_NUM8) && levelScroll != levelPage - 1)
        {
          levelScroll++;
          needsUpdate = true;
          break;
        }

        if ((key == UP || key == Canvas.KEY_NUM2) && levelScroll != 0)
        {
          levelScroll--;
          needsUpdate = true;
          break;
        }

        String choice;

        if ((choice = levelMenu.handleKey(key)) == "")
          needsUpdate = true;

        // The first label clears the stored slots 1 to 6 behind a wait notice. Slot 0, the table
        // `toggleOption` reads its flags from, is kept.
        if (choice == Storage.strings[72])
        {
          showingWait = true;
          repaint();
          serviceRepaints();

          for (int i = 0; i < 7; ++i)
          {
            if (i != 0)
            {
              Storage.resetSlot(i);
              Storage.clearSlot(i);
            }
          }

          // The notice is cleared before returning, and the rebuilt tables show the reset on the
          // next visit to state 12.
          showingWait = false;
          statsDirty = true;
          return 2;
        }

        if (choice == Storage.strings[73])
          return 2;

        break;
      }

      // Confirm prompt: the first label calls `midlet.destroyApp`, and the second returns to the
      // main menu.
      case 16:
      {
        String choice;

        if ((choice = aboutMenu.handleKey(key)) == "")
          needsUpdate = true;

        if (choice == Storage.strings[72])
        {
          midlet.destroyApp(true);
          break;
        }

        if (choice == Storage.strings[73])
          return 2;

        break;
      }

      // Character choice between 0 and 2; FIRE starts play, or for game type 1 may first ask for
      // the start level.
      case 17:
        if (cmd == cmdSelect)
          return 2;

        if ((key == RIGHT || key == Canvas.KEY_NUM6) && characterChoice != 2)
        {
          characterChoice++;
          needsPaint = true;
          break;
        }

        if ((key == LEFT || key == Canvas.KEY_NUM4) && characterChoice != 0)
        {
          characterChoice--;
          needsPaint = true;
          break;
        }

        if (key == FIRE)
        {
          // Character 1 stays locked until character 0 has power level 2, and character 2 until
          // character 1 has 4. A locked choice only plays a sound.
          if (characterChoice == 1 && powerLevels[0] < 2 ||
              characterChoice == 2 && powerLevels[1] < 4)
          {
            AppMidlet.playSound(1);
            break;
          }

          // Game type 1 starts from level 1, or offers the later start level when the character
          // has a power level.
          if (gameType == 1)
          {
            chosenCharacter = characterChoice;
            byte count;

            // With no power level yet there is no later level to start at, so play starts at once
            // at level 1.
            if ((count = powerLevels[chosenCharacter]) == 0)
            {
              ticker.startMode(characterChoice, (short)1, (byte)0, 0, 0);
              return 3;
            }

            // The later start level is count * 4 + 1, for example power level 3 gives 13.
            startLevelMenu.labels[1] = Storage.format(83, Integer.toString(count * 4 + 1));
            return 19;
          }

          // Other game types start at level 0 with the character's power level and no stored
          // progress.
          ticker.startMode(characterChoice, (short)0, powerLevels[characterChoice], 0, 0);
          return 3;
        }

        break;

      // Resume prompt: the second label goes to character choice, and the first label resumes the
      // saved game.
      case 18:
      {
        if (cmd == cmdSelect)
          return 2;

        String option;

        if ((option = resumeMenu.handleKey(key)) == "")
          needsUpdate = true;

        if (option == Storage.strings[71])
          return 17;

        if (option == Storage.strings[77])
        {
          // A stored field 3 of 2 sends the player through the state 11 prompt first.
          if (Storage.readInt(2, 0, 3) == 2)
            return 11;

          int progress = Storage.readInt(2, 0, 2);
          int ratio = Storage.readInt(2, 0, 4);
          ticker.startMode(savedCharacter, savedLevel, powerLevels[savedCharacter],
                           progress, ratio);
          return 3;
        }

        break;
      }

      // Start level choice for the character fixed in state 17; `cmdSelect` goes back to state 17.
      case 19:
      {
        if (cmd == cmdSelect)
          return 17;

        String item;

        if ((item = startLevelMenu.handleKey(key)) != null && item != "")
        {
          byte selection;

          // Item 0 starts at level 1 with no stored progress.
          if ((selection = startLevelMenu.selected) == 0)
          {
            ticker.startMode(chosenCharacter, (short)1, powerLevels[chosenCharacter], 0, 0);
            return 3;
          }

          // Item 1 starts at `powerLevels * 4 + 1`, passing the progress stored in field 1 of
          // table 1 and 100. For example, power level 2 starts at 9.
          if (selection == 1)
          {
            short startLevel = (short)(powerLevels[chosenCharacter] * 4 + 1);
            int previous = Storage.readInt(1, chosenCharacter, 1);
            ticker.startMode(chosenCharacter, startLevel, powerLevels[chosenCharacter], previous, 100);
            return 3;
          }

          item = "";
        }

        if (item == "")
          needsUpdate = true;

        break;
      }

      // Quit prompt during play: the first label stores a percentage, releases the sprites and
      // returns to the main menu; the second label goes back to the options screen with its first
      // item selected.
      case 20:
      {
        String choice;

        if ((choice = quitMenu.handleKey(key)) == "")
          needsUpdate = true;

        if (choice == Storage.strings[72])
        {
          // Stores the percentage already taken, (lockTotal - lockTimer) * 100 / lockTotal. For
          // example, 40 lockTotal and 10 lockTimer give 75. A zero lockTotal would throw here.
          Storage.writeInt(2, 0, 4,
                           (ticker.lockTotal - ticker.lockTimer) * 100 / ticker.lockTotal);
          ticker.releaseSprites();
          return 2;
        }

        if (choice == Storage.strings[73])
        {
          optionMenu.selected = 0;
          return 4;
        }

        break;
      }

      // Result text with a menu below: UP and DOWN scroll within `infoPageCount` positions, and
      // otherwise the Ok soft key or a non-null menu result goes on to the summary.
      case 21:
        if ((key == DOWN || key == Canvas.KEY_NUM8) && infoPage != infoPageCount - 1)
        {
          infoPage++;
          needsPaint = true;
          break;
        }

        if ((key == UP || key == Canvas.KEY_NUM2) && infoPage != 0)
        {
          infoPage--;
          needsPaint = true;
          break;
        }

        if (cmd != cmdOk && powerUpMenu.handleKey(key) == null)
          break;

        return 6;

      // Retry prompt: the first label restarts the same character at the level shown in state 26,
      // and `cmdSelect` returns to state 8.
      case 26:
      {
        if (cmd == cmdSelect)
          return 8;

        String item;

        if ((item = retryMenu.handleKey(key)) == "")
        {
          needsUpdate = true;
          break;
        }

        if (item == Storage.strings[74])
        {
          // Same rule as retryLevel: 4 * difficulty + 1.
          short startLevel = (short)(4 * ticker.difficulty + 1);
          int previous = Storage.readInt(1, ticker.mode, 1);
          // The last argument is 0 at difficulty 0 and 100 otherwise; for example, difficulty 2
          // restarts at level 9 with 100.
          int offset = ticker.difficulty == 0 ? 0 : 100;
          ticker.startMode(ticker.mode, startLevel, ticker.difficulty,
                           previous, offset);
          return 3;
        }

        if (item == Storage.strings[69])
          return 2;

        break;
      }

      // Retry for a level 0 run: it restarts at level 0 with the same mode and difficulty and no
      // stored progress.
      case 27:
      {
        if (cmd == cmdSelect)
          return 9;

        String item;

        if ((item = endlessRetryMenu.handleKey(key)) == "")
        {
          needsUpdate = true;
          break;
        }

        if (item == Storage.strings[74])
        {
          ticker.startMode(ticker.mode, (short)0, ticker.difficulty, 0, 0);
          return 3;
        }

        if (item == Storage.strings[69])
          return 2;

        break;
      }

      // Each text screen resets its page when leaving, so it opens at the top next time, and
      // returns to the state recorded when it was opened.
      case 28:
        if (cmd == cmdSelect)
        {
          helpPage = 0;
          return saveReturn;
        }

        // Scrolls one position per key between 0 and `helpPages - 1`; states 29 and 30 do the same
        // with their own counts.
        if ((key == DOWN || key == Canvas.KEY_NUM8) && helpPage != helpPages - 1)
        {
          helpPage++;
          needsUpdate = true;
        }
        else if ((key == UP || key == Canvas.KEY_NUM2) && helpPage != 0)
        {
          helpPage--;
          needsUpdate = true;
        }

        break;

      case 29:
        if (cmd == cmdSelect)
        {
          creditsPage = 0;
          return scrollReturn;
        }

        if ((key == DOWN || key == Canvas.KEY_NUM8) && creditsPage != creditsPages - 1)
        {
          creditsPage++;
          needsUpdate = true;
        }
        else if ((key == UP || key == Canvas.KEY_NUM2) && creditsPage != 0)
        {
          creditsPage--;
          needsUpdate = true;
        }

        break;

      case 30:
        if (cmd == cmdSelect)
        {
          storyPage = 0;
          return creditsReturn;
        }

        if ((key == DOWN || key == Canvas.KEY_NUM8) && storyPage != storyPages - 1)
        {
          storyPage++;
          needsUpdate = true;
        }
        else if ((key == UP || key == Canvas.KEY_NUM2) && storyPage != 0)
        {
          storyPage--;
          needsUpdate = true;
        }

        break;

      default: break;
    }

    // Any case that breaks out of the switch keeps the current screen.
    return state;
  }

  /**
   * Prepares values that the new state's paint or tick needs, run once by `setState` after the
   * commands are swapped.
   */
  private void onStateEntered()
  {
    switch (state)
    {
      // Sets the base time so the first splash tick measures time from the moment of entry.
      case 1:

        lastTickTime = System.currentTimeMillis();

        return;

      // Loads the menu images behind a loading notice that is painted at once. Only missing images
      // are loaded, so returning to the menu after the first visit is quick.
      case 2:

        showingLoading = true;
        repaint();
        serviceRepaints();

        // Resets the slide clock so time spent on other screens does not count against
        // `shakeTimer`.
        lastShakeTime = System.currentTimeMillis();

        if (background == null)
          background = AppMidlet.loadImage(3);

        for (int i = 0; i < 3; ++i)
          if (characterImages[i] == null)
            characterImages[i] = AppMidlet.loadImage(7 + i);

        // Slot 0 of lockedImages is never loaded. State 17 uses characterImages[0] for character 0.
        for (int i = 0; i < 2; ++i)
          if (lockedImages[i + 1] == null)
            lockedImages[i + 1] = AppMidlet.loadImage(10 + i);

        // A null cursor makes the state 2 paint throw, and that paint swallows the error.
        if (cursorImage == null)
          cursorImage = AppMidlet.loadImage(15);

        // Lets state 17 draw again after `releaseImages`.
        needsRedraw = false;

        showingLoading = false;

        return;

      // Prepares the engine for play. `lastTick` is set one millisecond in the past, so time
      // measured from it is already at least 1.
      case 3:

        ticker.pulseTimer = 2200;
        ticker.quitFlag = false;
        ticker.lastTick = System.currentTimeMillis() - 1;

        return;

      // Builds the texts for the level end bonus screen from the engine's bonus and remaining
      // count.
      case 7:

        bonusPointsText = Integer.toString(ticker.bonusPoints);
        if (ticker.remaining > 0)
        {
          tilesLeftText = Storage.format(95, Integer.toString(ticker.remaining));
          int penalty;
          // The penalty is the remaining count times a twentieth of the bonus, capped at the
          // bonus. For example, a bonus of 500 with 3 left gives 75 and a total of 425; with 30
          // left, 750 is capped to 500 and the total is 0.
          if ((penalty = ticker.remaining * (ticker.bonusPoints / 20)) > ticker.bonusPoints)
            penalty = ticker.bonusPoints;
          penaltyText = new StringBuffer().append("-").append(Integer.toString(penalty)).toString();
          totalText = Integer.toString(ticker.bonusPoints - penalty);
          return;
        }

        // With nothing left the total doubles the bonus; for example, 500 gives 1000.
        clearBonusText = Integer.toString(ticker.bonusPoints);
        totalText = Integer.toString(2 * ticker.bonusPoints);

        return;

      case 8:

        levelText = Integer.toString(ticker.level);
        scoreText = Integer.toString(ticker.totalScore);
        chainText = Integer.toString(ticker.bestChain);
        timeText = AppMidlet.formatTime(ticker.survivalTime / 1000);
        // The same formula as retry in state 26; for example, difficulty 3 gives 13.
        retryLevel = (short)(4 * ticker.difficulty + 1);

        return;

      case 9:

        survivedText = AppMidlet.formatTime(ticker.survivalTime / 1000);
        endlessScoreText = Integer.toString(ticker.totalScore);
        endlessChainText = Integer.toString(ticker.bestChain);

        return;

      case 10:

        // statsState 8 records by score and 9 by time, matching the table chosen in state 10.
        if (statsState == 8)
          scoreText = Integer.toString(ticker.totalScore);
        else
          survivedText = AppMidlet.formatTime(ticker.survivalTime / 1000);

        nameField.lastUpdate = System.currentTimeMillis();

        return;

      // Rebuilds the two tables only when something changed. A slot whose value is zero or below
      // shows an empty name and value.
      case 12:

        if (statsDirty)
        {
          statsDirty = false;

          String empty = "";

          for (int i = 0; i < 8; ++i)
          {
            int score = Storage.readInt(3, i, 1);

            leftNames[i] = score > 0 ?
              new String(Storage.readBytes(3, i, 0)) :
              empty;

            leftValues[i] = score > 0 ? Integer.toString(score) : empty;

            int time = Storage.readInt(4, i, 1);

            rightNames[i] = time > 0 ?
              new String(Storage.readBytes(4, i, 0)) :
              empty;

            // Times are stored in milliseconds and shown as seconds formatted by `formatTime`.
            rightValues[i] = time > 0 ?
              AppMidlet.formatTime(time / 1000) : empty;
          }
        }

        showingLoading = false;

        return;

      // Builds the level result text shown in state 21. It starts at the top, joins up to three
      // lines with newlines, wraps them to 122 pixels and counts the scroll positions.
      case 21:

        infoPage = 0;

        // An unlock line appears only at these two mode and difficulty pairs.
        if (ticker.mode == 0 && ticker.difficulty == 2)
          unlockLine = Storage.format(116, Storage.characterNames[1]);
        else if (ticker.mode == 1 && ticker.difficulty == 4)
          unlockLine = Storage.format(116, Storage.characterNames[2]);
        else
          unlockLine = null;

        // A detail line comes only from difficulties up to 8 in modes 0 to 2; above 8 there is
        // none.
        if (ticker.difficulty <= 8)
        {
          // Every detail template gets the mode's power name first; some also get a number from
          // these tables as their second value.
          String mob = Storage.powerNames[ticker.mode];

          switch (ticker.mode)
          {
            case 0:

              switch (ticker.difficulty)
              {
                case 1:
                  detailLine = Storage.formatAll(119, new String[]
                                                 { mob, Integer.toString(4) });
                  break;

                case 2:
                  detailLine = Storage.format(118, mob);
                  break;

                case 3:
                  detailLine = Storage.format(120, mob);
                  break;

                case 4:
                  detailLine = Storage.formatAll(119, new String[]
                                                 { mob, Integer.toString(5) });
                  break;

                case 5:
                  detailLine = Storage.format(120, mob);
                  break;

                case 6:
                  detailLine = Storage.format(118, mob);
                  break;

                case 7:
                  detailLine = Storage.format(120, mob);
                  break;

                case 8:
                  detailLine = Storage.formatAll(119, new String[]
                                                 { mob, Integer.toString(6) });
                  break;

                default:
                  break;
              }

              break;

            case 1:

              switch (ticker.difficulty)
              {
                case 1:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(10) });
                  break;

                case 2:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(18) });
                  break;

                case 3:
                  detailLine = Storage.format(118, mob);
                  break;

                case 4:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(24) });
                  break;

                case 5:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(28) });
                  break;

                case 6:
                  detailLine = Storage.format(118, mob);
                  break;

                case 7:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(31) });
                  break;

                case 8:
                  detailLine = Storage.formatAll(121, new String[]
                                                 { mob, Integer.toString(35) });
                  break;

                default:
                  break;
              }

              break;

            case 2:

              switch (ticker.difficulty)
              {
                case 1:
                  detailLine = Storage.format(122, mob);
                  break;

                case 2:
                  detailLine = Storage.format(123, mob);
                  break;

                case 3:
                  detailLine = Storage.format(118, mob);
                  break;

                case 4:
                  detailLine = Storage.format(124, mob);
                  break;

                case 5:
                  detailLine = Storage.format(118, mob);
                  break;

                case 6:
                  detailLine = Storage.format(125, mob);
                  break;

                case 7:
                  detailLine = Storage.format(118, mob);
                  break;

                case 8:
                  detailLine = Storage.format(118, mob);
                  break;

                default:
                  break;
              }

              break;

            default:
              break;
          }
        }
        else
          detailLine = null;

        // The last line always names the character and the level reached.
        clearedLine = Storage.formatAll(117, new String[]
                                     {
                                     Storage.characterNames[ticker.mode],
                                     Integer.toString(ticker.level)
        });

        // Lines are added only when present, so the text has one to three lines separated by
        // newlines.
        infoText = "";
        if (unlockLine != null)
          infoText = new StringBuffer().append(infoText).append(unlockLine).append("\n").
            toString();
        if (detailLine != null)
          infoText = new StringBuffer().append(infoText).append(detailLine).append("\n").
            toString();
        infoText = new StringBuffer().append(infoText).append(clearedLine).toString();

        System.out.println(infoText);

        // Wrapping runs on the finished text, so each newline and the 122 pixel width both decide
        // the line breaks.
        infoTextLines = AppMidlet.wrapText(regularFont, infoText, 122, 0);
        // The content is the text lines plus the menu and a line, less 4 pixels; the menu is drawn
        // 4 pixels below the text in `drawState`.
        infoHeight = (short)(infoTextLines.length * lineHeight +
                             (lineHeight + powerUpMenu.height() - 4));
        infoPages = (short)((infoHeight - listAreaHeight +
                             (lineSpacing - 1)) / lineSpacing);
        // At least one position, even when the content fits in the visible area.
        infoPageCount = (short)(1 + (infoPages > 0 ? infoPages : 0));

        break;

      default:
        break;
    }
  }

  /**
   * Per-frame timed work of the current state; returns the next state, usually the current one.
   */
  private byte tickState()
  {
    switch (state)
    {
      // Shows each splash image for 2000 ms of real time, then waits on the last image until the
      // engine reports `started` before going to the main menu.
      case 1:
      {
        long now;
        int delta = (int)((now = System.currentTimeMillis()) - lastTickTime);

        // A zero timer is left at zero, so it counts as expired and advances on this tick.
        if (splashTimer != 0)
          splashTimer -= delta;

        if (splashTimer <= 0)
        {
          // On the last image, the splash images are released once the engine is ready; if it is
          // not ready the timer stays 0 and this check repeats every tick.
          if (splashIndex == 2)
          {
            if (ticker.started)
            {
              splashImages = null;
              Runtime.getRuntime().gc();
              splashImage = null;
              return 2;
            }

            splashTimer = 0;
          }
          else
          {
            // The sound plays as the splash moves from image 0 to image 1.
            if (splashIndex == 0)
              AppMidlet.playSound(0);

            ++splashIndex;
            splashImage = splashImages[splashIndex];
            // For example, at 50 ms per frame each image lasts 40 frames.
            splashTimer = 2000;
            needsPaint = true;
          }
        }

        lastTickTime = now;

        // Adds a 30 ms pause per frame during the splash, on top of the sleep in `paint`.
        try
        {
          Thread.sleep(30);
        }
        catch (InterruptedException e) {}

        break;
      }

      // Runs the cursor slide down by the real elapsed time and keeps redrawing the selected row
      // until it reaches 0.
      case 2:
      {
        long now;
        int delta = (int)((now = System.currentTimeMillis()) - lastShakeTime);

        if (shakeTimer > 0)
        {
          itemDirty[selectedIndex] = true;
          needsUpdate = true;
          // Clamped so the slide always ends exactly at 0.
          shakeTimer -= delta;
          if (shakeTimer < 0) shakeTimer = 0;
        }

        lastShakeTime = now;

        break;
      }

      // Play hands the tick to the engine, which returns the next state.
      case 3:

        return ticker.tick();

      // The name field moves forward on its own timer and asks for a repaint only when something
      // changed.
      case 10:

        if (nameField.advance())
          needsUpdate = true;

        break;

      default:
        break;
    }

    return state;
  }

  /**
   * Draws the current screen. Most screens paint their fixed text only when `needsPaint` is set,
   * and repaint just their menu or changing area on `needsUpdate`.
   */
  private void drawState(Graphics g)
  {
    switch (state)
    {
      // Nothing is drawn until the first splash tick has chosen an image.
      case 1:

        if (splashIndex != -1)
        {
          g.setColor(splashColors[splashIndex]);
          g.fillRect(0, 0, 132, 176);
          g.drawImage(splashImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
        }

        return;

      // Main menu with the cursor and the slide of the selected item. Exceptions are swallowed, so
      // a failed draw leaves the frame partly painted.
      case 2:

        try
        {
          needsPaint = true;

          if (needsPaint)
            drawBackground(g);

          // Centres the item rows vertically; for example, 5 items of 16 pixels start at (176 -
          // 80) / 2 = 48.
          int topY = (176 - AppMidlet.itemCount * fontHeight) / 2;
          // Offset that centres the cursor image within a row.
          int localY = (fontHeight - cursorImage.getHeight()) / 2;

          for (int i = 0; i < AppMidlet.itemCount; ++i)
          {
            if (itemDirty[i] || needsPaint)
            {
              int itemY = i * fontHeight + topY;

              // On a partial redraw, only the strip of this row is repainted with the background
              // before the row is drawn again.
              if (!needsPaint)
                drawClipped(g, 0, itemY + localY, 132,
                            fontHeight - 2 * localY);

              int deltaX = 0;

              if (i == selectedIndex)
              {
                // the selected item slides in while the shake timer runs down
                int shift = 0;

                // Above 20 ms the text moves left by about a tenth of the elapsed slide time: at
                // 200 `deltaX` is 0, at 100 it is -10, and at 21 it is (-179 * -18) / -180 = -17.
                // Once the text reaches x 24, the cursor moves with it.
                if (shakeTimer > 20)
                {
                  deltaX = (shakeTimer - 200) * -18 / -180;

                  if (40 + deltaX <= 24)
                    shift = 40 + deltaX - 24;
                }
                else
                {
                  // In the last 20 ms, `step` goes from 0 to 2, so the text settles at x 22 to 24
                  // and the cursor shift goes from -2 to 0; at rest the text sits at 24 and the
                  // cursor's right edge at 19.
                  int step;
                  shift = (step = (20 - shakeTimer) * 2 / 20) - 2;
                  deltaX = -18 + step;
                }

                // The cursor's right edge is 5 pixels left of the settled text position, shifted
                // with the slide.
                g.drawImage(cursorImage, 24 + shift - 5, itemY + localY,
                            Graphics.TOP | Graphics.RIGHT);
              }

              g.setColor(0xffffff);
              g.drawString(
                Storage.menuLabels[i], 40 + deltaX, itemY, Graphics.TOP | Graphics.LEFT);

              // Cleared after drawing, so the next partial paint skips this row unless it is
              // marked again.
              itemDirty[i] = false;
            }
          }
        }
        catch (Exception e) {}

        return;

      case 3:

        ticker.paint(g);

        return;

      // Options screen: the title is drawn on a full paint, and the menu is centred in the space
      // below it.
      case 4:

        if (needsPaint)
        {
          drawBackground(g);
          contentY = (short)drawTitle(g, Storage.strings[70]);
        }

        if (needsPaint || needsUpdate)
        {
          // For example, `contentY` 28 and a 48 pixel menu give (176 - 28 - 48) / 2 + 28 = 78.
          int y = (176 - contentY - optionMenu.height()) / 2 + contentY;

          // Erases the old menu before drawing it again on a partial update.
          drawClipped(g, 0, y, 132, optionMenu.height());
          optionMenu.paint(g, y);
        }

        return;

      case 5:

        if (needsPaint)
        {
          drawBackground(g);
          contentY = (short)drawTitle(g, Storage.strings[5]);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - confirmMenu.height()) / 2 + contentY;

          drawClipped(g, 0, y, 132, confirmMenu.height());
          confirmMenu.paint(g, y);
        }

        return;

      // Round summary: each row has a label at x 5 and a value right-aligned at x 127, followed by
      // the menu centred below.
      case 6:

        if (needsPaint)
        {
          drawBackground(g);
          int textY = drawTitle(g, Storage.strings[90]);

          g.setColor(0xffffff);
          g.drawString(Storage.strings[88], 5, textY, 0);
          g.drawString(summaryScore, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[86], 5, textY, 0);
          g.drawString(summaryChain, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[91], 5, textY, 0);
          g.drawString(summaryTime, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[92], 5, textY, 0);
          contentY = (short)(textY + lineHeight);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - summaryMenu.height()) / 2 + contentY;

          drawClipped(g, 0, y, 132, summaryMenu.height());
          summaryMenu.paint(g, y);
        }

        return;

      // Level end bonus screen. Sound is stopped when it is fully drawn, and the remaining count
      // decides between the penalty rows and the clear bonus rows.
      case 7:

        if (needsPaint)
        {
          AppMidlet.stopSound();
          drawBackground(g);
          int textY = drawTitle(g, Storage.strings[93]);

          g.setColor(0xffffff);
          g.drawString(Storage.strings[94], 5, textY, 0);
          g.drawString(bonusPointsText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;
          textY += 4;

          if (ticker.remaining > 0)
          {
            g.drawString(tilesLeftText, 5, textY, 0);
            g.drawString(penaltyText, 127, textY, Graphics.RIGHT | Graphics.TOP);
            textY += lineHeight;
            textY += 4;

            g.setColor(0xffa000);
            g.drawString(Storage.strings[97], 66, textY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            textY += lineHeight;
          }
          else
          {
            g.setColor(0x00a800);
            g.drawString(Storage.strings[98], 66, textY, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            textY += lineHeight;
            textY += 4;

            g.drawString(Storage.strings[100], 5, textY, 0);
            g.drawString(clearBonusText, 127, textY, Graphics.RIGHT | Graphics.TOP);
            textY += lineHeight;
          }

          // A 102 pixel divider from x 15 separates the rows from the total.
          textY += 4;
          g.fillRect(15, textY, 102, 1);
          textY += 4;

          g.drawString(Storage.strings[101], 5, textY, 0);
          g.drawString(totalText, 127, textY, Graphics.RIGHT | Graphics.TOP);

          contentY = (short)(textY + lineHeight);
          // Positions with retryMenu's height while painting nextMenu.
          int y = (176 - contentY - retryMenu.height()) / 2 + contentY;
          nextMenu.paint(g, y);
        }

        return;

      // Result screen for a level run, showing the level, score, chain and time texts set by
      // `onStateEntered`.
      case 8:

        if (needsPaint)
        {
          drawBackground(g);
          int textY = drawTitle(g, Storage.strings[85]);

          g.setColor(0xffffff);
          g.drawString(Storage.strings[102], 5, textY, 0);
          g.drawString(levelText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[88], 5, textY, 0);
          g.drawString(scoreText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[86], 5, textY, 0);
          g.drawString(chainText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[87], 5, textY, 0);
          g.drawString(timeText, 127, textY, Graphics.RIGHT | Graphics.TOP);
        }
        else if (needsPaint || needsUpdate)
        {
          int y = -4 +
            (176 - contentY -
             retryMenu.height()) / 2
            + contentY;

          drawClipped(g, 0, y, 132, retryMenu.height());
          retryMenu.paint(g, y);
        }

        return;

      // Result screen for a level 0 run, showing the survival time, score and chain.
      case 9:

        if (needsPaint)
        {
          drawBackground(g);
          int textY = drawTitle(g, Storage.strings[85]);

          g.setColor(0xffffff);
          g.drawString(Storage.strings[106], 5, textY, 0);
          g.drawString(survivedText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[88], 5, textY, 0);
          g.drawString(endlessScoreText, 127, textY, Graphics.RIGHT | Graphics.TOP);
          textY += lineHeight;

          g.drawString(Storage.strings[86], 5, textY, 0);
          g.drawString(endlessChainText, 127, textY, Graphics.RIGHT | Graphics.TOP);
        }
        else if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - endlessRetryMenu.height()) / 2 + contentY;

          drawClipped(g, 0, y, 132, endlessRetryMenu.height());
          endlessRetryMenu.paint(g, y);
        }

        return;

      // Name entry: the summary template depends on `statsState`, and the name field is placed in
      // the space below the text.
      case 10:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[111]);
          String summary = (statsState == 8) ?
            Storage.format(112, scoreText) :
            Storage.format(113, survivedText);
          g.setColor(0xffffff);
          short textY = AppMidlet.drawWrapped(g, summary, 5, yPos, 122, regularFont);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[114], 5, textY, 122, regularFont);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - lineHeight) / 2 + contentY;
          // The clip uses the name field's image height so the whole field is erased before it is
          // drawn again.
          drawClipped(g, 0, y, 132, nameField.image.getHeight());
          g.setColor(0xffffff);
          nameField.paint(g, 5, y);
          // The regular font is set again because the name field may change the font while
          // painting.
          g.setFont(regularFont);
        }

        return;

      case 11:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[66]);
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[65], 5, yPos, 122, regularFont);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - lastChanceMenu.height()) / 2 + contentY;
          drawClipped(g, 0, y, 132, lastChanceMenu.height());
          lastChanceMenu.paint(g, y);
        }

        return;

      // Stats table: arrows show only toward a table that exists, and eight rows are drawn from
      // the chosen side.
      case 12:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[2]);
          g.setColor(0xffffff);
          g.setFont(boldFont);
          g.drawString(sideChoice == 0 ? Storage.strings[67] : Storage.strings[68], 66, yPos,
                       Graphics.TOP | Graphics.HCENTER);

          if (sideChoice != 0)
            AppMidlet.drawRect(g, false, 11, yPos, 6, 11, 0xcfcfff, 0x80ff, 1, -1, 0);

          if (sideChoice != 1)
            AppMidlet.drawRect(g, false, 121, yPos, 6, 11, 0xcfcfff, 0x80ff, 1, 1, 0);

          yPos += boldFont.getHeight();
          yPos += 3;
          g.setColor(0x00ff00);

          String[] names = sideChoice == 0 ? leftNames : rightNames;
          String[] values = sideChoice == 0 ? leftValues : rightValues;

          for (int i = 0; i < 8; ++i)
          {
            g.setFont(regularFont);
            g.drawString(names[i], 5, yPos, 0);
            // Values use the monospace font so their digits line up at the right edge.
            g.setFont(monoFont);
            g.drawString(values[i], 127, yPos, Graphics.RIGHT | Graphics.TOP);
            yPos += lineHeight;
          }

          g.setFont(regularFont);
        }

        return;

      // Text screen picker: the title is drawn on a full paint, and the menu is centred below it.
      case 13:

        if (needsPaint)
        {
          drawBackground(g);
          contentY = (short)drawTitle(g, Storage.strings[6]);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - saveMenu.height()) / 2 + contentY;

          drawClipped(g, 0, y, 132, saveMenu.height());
          saveMenu.paint(g, y);
        }

        return;

      // Scrolling text: arrows mark that earlier or later positions exist. The text is drawn in a
      // clipped area shifted up by `listPage` lines, and both the shift and the clip are undone
      // afterwards.
      case 14:

        if (needsPaint || needsUpdate)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[7]);

          if (listPage != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6,
                               0xcfcfff, 0x80ff, 1, -1, 0);
          yPos += 16;

          int bottom = yPos + listAreaHeight;
          if (listPage != listPages - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6,
                               0xcfcfff, 0x80ff, 1, 1, 0);

          int listY = bottom - listAreaHeight;
          g.setClip(0, listY, 132, listAreaHeight);
          // For example, page 3 with 16 pixel lines moves the text up 48 pixels inside the clip.
          g.translate(0, -(listPage * lineHeight));

          g.setColor(0xffffff);
          AppMidlet.drawLines(g, listLines, 5, listY, regularFont);

          g.translate(0, listPage * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      // Same scrolling layout as state 14, but its content is wrapped text followed by the menu.
      case 15:

        if (needsPaint || needsUpdate)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[4]);

          if (levelScroll != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6,
                               0xcfcfff, 0x80ff, 1, -1, 0);
          yPos += 16;

          int bottom = yPos + listAreaHeight;
          if (levelScroll != levelPage - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6,
                               0xcfcfff, 0x80ff, 1, 1, 0);

          int listY = bottom - listAreaHeight;
          g.setClip(0, listY, 132, listAreaHeight);
          g.translate(0, -(levelScroll * lineHeight));

          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[54], 5, listY, 122, regularFont);
          // The menu sits 4 pixels below the text and scrolls with it.
          levelMenu.paint(g, contentY + 4);

          g.translate(0, levelScroll * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      case 16:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, new StringBuffer().append(Storage.strings[8]).append("?").toString());
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[64], 5, yPos, 122, regularFont);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - aboutMenu.height()) / 2 + contentY;
          drawClipped(g, 0, y, 132, aboutMenu.height());
          aboutMenu.paint(g, y);
        }

        return;

      // Character choice: shows the name, arrows, image, power count and either a level count or a
      // best time.
      case 17:

        // Draws nothing until state 2 has reloaded the images that `releaseImages` dropped.
        if (needsRedraw)
          return;

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[89]);
          g.setFont(boldFont);
          g.setColor(0xffffff);
          g.drawString(Storage.characterNames[characterChoice], 66, yPos, Graphics.TOP | Graphics.HCENTER);

          if (characterChoice != 0)
            AppMidlet.drawRect(g, false, 11, yPos, 6, 11, 0xcfcfff,
                               0x80ff, 1, -1, 0);

          if (characterChoice != 2)
            AppMidlet.drawRect(g, false, 121, yPos, 6, 11, 0xcfcfff,
                               0x80ff, 1, 1, 0);

          g.setColor(0xffffff);
          g.setFont(regularFont);
          yPos += boldFont.getHeight();

          // A locked character shows its image from lockedImages. The unlock rules match state
          // 17.
          Image sprite;
          if (characterChoice == 0)
            sprite = characterImages[0];
          else
            sprite = characterChoice == 1 && powerLevels[0] >= 2 ||
                     characterChoice == 2 && powerLevels[1] >= 4 ?
                     characterImages[characterChoice] : lockedImages[characterChoice];

          g.drawImage(sprite, 66, yPos, Graphics.TOP | Graphics.HCENTER);
          yPos += 46;

          // The count shown is capped at 8, out of 8.
          int count = Math.min(powerLevels[characterChoice], 8);
          g.drawString(
            new StringBuffer().append(Storage.powerNames[characterChoice]).append(": ").append(count).append("/").append(
              8).toString(), 66, yPos, Graphics.TOP | Graphics.HCENTER);
          yPos += lineHeight;

          // Game type 1 shows 4 times the power level, the same value the start level is built
          // from.
          if (gameType == 1)
            g.drawString(
              new StringBuffer().append(Storage.strings[109]).append(": ").append(4 *
                powerLevels[characterChoice]).toString(), 66,
              yPos,
              Graphics.TOP | Graphics.HCENTER);
          else
            g.drawString(
              new StringBuffer().append(Storage.strings[110]).append(": ").append(AppMidlet.formatTime(bestTimes[characterChoice])).toString(),
              66, yPos, Graphics.TOP | Graphics.HCENTER);
        }

        return;

      // Resume prompt: the saved character and level are drawn on a black strip, and the menu is
      // placed 12 pixels below it instead of being centred.
      case 18:

        if (needsPaint)
        {
          String title = new StringBuffer().append(Storage.strings[77]).append("?").toString();
          drawBackground(g);
          int y = drawTitle(g, title);
          g.setColor(0xffffff);
          int textY = AppMidlet.drawWrapped(g, Storage.strings[58], 5, y, 122, regularFont);
          textY += 4;

          g.setColor(0x000000);
          g.fillRect(6, textY - 1, 120, lineHeight + 2);

          title = Storage.characterNames[savedCharacter];
          g.setColor(0x0000ff);
          g.setFont(boldFont);
          g.drawString(title, 12, textY, 0);
          g.drawString(Storage.format(59, Integer.toString(savedLevel)), 120, textY,
                       Graphics.RIGHT | Graphics.TOP);

          g.setFont(regularFont);

          contentY = (short)(textY + (boldFont.getHeight() + 12));
        }

        if (needsPaint || needsUpdate)
        {
          short y = contentY;
          drawClipped(g, 0, y, 132, resumeMenu.height());
          resumeMenu.paint(g, y);
        }

        return;

      case 19:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[62]);
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[61], 5, yPos, 122, regularFont);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - startLevelMenu.height()) / 2 + contentY;

          drawClipped(g, 0, y, 132, startLevelMenu.height());
          startLevelMenu.paint(g, y);
        }

        return;

      // Quit prompt: its wrapped text uses the bold font, unlike the other prompts.
      case 20:

        if (needsPaint)
        {
          String title = new StringBuffer().append(Storage.strings[78]).append("?").toString();
          drawBackground(g);
          int yPos = drawTitle(g, title);
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[63], 5, yPos, 122, boldFont);
        }

        if (needsPaint || needsUpdate)
        {
          int y = (176 - contentY - quitMenu.height()) / 2 + contentY;
          drawClipped(g, 0, y, 132, quitMenu.height());
          quitMenu.paint(g, y);
        }

        return;

      // Scrolling result text, drawn only on a full paint; the menu below it moves with the text.
      case 21:

        if (needsPaint)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[115]);

          if (infoPage != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6, 0xcfcfff, 0x80ff, 1,
                               -1, 0);

          yPos += 16;
          int bottom = yPos + listAreaHeight;

          if (infoPage != infoPageCount - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6, 0xcfcfff, 0x80ff, 1,
                               1, 0);

          int listY = bottom - listAreaHeight;
          g.setClip(0, listY, 132, listAreaHeight);
          g.translate(0, -(infoPage * lineHeight));

          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, infoText, 5, listY, 122, regularFont);
          powerUpMenu.paint(g, contentY + 4);

          g.translate(0, infoPage * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      // The retry prompts repaint their menu on every paint, not only when a redraw was asked for.
      case 26:
      {
        if (needsPaint)
        {
          String title = new StringBuffer().append(Storage.strings[74]).append("?").toString();
          drawBackground(g);
          int yPos = drawTitle(g, title);
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.format(103, Integer.toString(retryLevel)), 5, yPos, 122, regularFont);
        }

        // Placed 4 pixels higher than a centred menu.
        int y = -4 +
          (176 - contentY -
           retryMenu.height()) / 2
          + contentY;

        drawClipped(g, 0, y, 132, retryMenu.height());
        retryMenu.paint(g, y);

        return;
      }

      case 27:
      {
        if (needsPaint)
        {
          String title = new StringBuffer().append(Storage.strings[74]).append("?").toString();
          drawBackground(g);
          int yPos = drawTitle(g, title);
          g.setColor(0xffffff);
          contentY = AppMidlet.drawWrapped(g, Storage.strings[107], 5, yPos, 122, regularFont);
        }

        int y = (176 - contentY - endlessRetryMenu.height()) / 2 + contentY;

        drawClipped(g, 0, y, 132, endlessRetryMenu.height());
        endlessRetryMenu.paint(g, y);

        return;
      }

      // The three text screens share the state 14 layout, each with its own lines, area height and
      // page.
      case 28:

        if (needsPaint || needsUpdate)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[142]);

          if (helpPage != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6,
                               0xcfcfff, 0x80ff, 1, -1, 0);
          yPos += 16;

          int bottom = yPos + textAreaHeight;
          if (helpPage != helpPages - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6,
                               0xcfcfff, 0x80ff, 1, 1, 0);

          int listY = bottom - textAreaHeight;
          g.setClip(0, listY, 132, textAreaHeight);
          g.translate(0, -(helpPage * lineHeight));

          g.setColor(0xffffff);
          AppMidlet.drawLines(g, storyLines, 5, listY, regularFont);

          g.translate(0, helpPage * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      case 29:

        if (needsPaint || needsUpdate)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[143]);

          if (creditsPage != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6,
                               0xcfcfff, 0x80ff, 1, -1, 0);
          yPos += 16;

          int bottom = yPos + creditsAreaHeight;
          if (creditsPage != creditsPages - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6,
                               0xcfcfff, 0x80ff, 1, 1, 0);

          int listY = bottom - creditsAreaHeight;
          g.setClip(0, listY, 132, creditsAreaHeight);
          g.translate(0, -(creditsPage * lineHeight));

          g.setColor(0xffffff);
          AppMidlet.drawLines(g, creditsLines, 5, listY, regularFont);

          g.translate(0, creditsPage * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      case 30:

        if (needsPaint || needsUpdate)
        {
          drawBackground(g);
          int yPos = drawTitle(g, Storage.strings[144]);

          if (storyPage != 0)
            AppMidlet.drawRect(g, true, 60, yPos + 5 + 6, 11, 6,
                               0xcfcfff, 0x80ff, 1, -1, 0);
          yPos += 16;

          int bottom = yPos + storyAreaHeight;
          if (storyPage != storyPages - 1)
            AppMidlet.drawRect(g, true, 60, bottom + 5, 11, 6,
                               0xcfcfff, 0x80ff, 1, 1, 0);

          int listY = bottom - storyAreaHeight;
          g.setClip(0, listY, 132, storyAreaHeight);
          g.translate(0, -(storyPage * lineHeight));

          g.setColor(0xffffff);
          AppMidlet.drawLines(g, infoLines, 5, listY, regularFont);

          g.translate(0, storyPage * lineHeight);
          g.setClip(0, 0, 132, 176);
        }

        return;

      default: break;
    }
  }

  /**
   * Repaints only the background inside the rectangle, erasing that area before it is drawn again,
   * and then restores the full screen clip.
   */
  public final void drawClipped(
    Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);

    drawBackground(g);

    g.setClip(0, 0, 132, 176);
  }

  /**
   * Clears to black and then draws the background image, if loaded, centred on the screen.
   */
  public final void drawBackground(Graphics g)
  {
    g.setColor(0x0);
    g.fillRect(
      0, 0, 132, 176);

    if (background != null)
      g.drawImage(
        background, 66, 88, Graphics.HCENTER |
        Graphics.VCENTER);
  }

  /**
   * Centres the title at y 6 using the width measured with `smallFont`, and returns the y where
   * content below it starts.
   */
  public final int drawTitle(Graphics g, String title)
  {
    int width = smallFont.stringWidth(title);

    g.setColor(0xffffff);
    g.drawString(
      title, 66 - width / 2, 6, Graphics.LEFT | Graphics.TOP);

    // The title line plus 6 pixels above and 6 below; for example, a 16 pixel font gives 28.
    return fontHeight + 6 + 6;
  }

  /**
   * Builds the round summary. A positive level continues at level + 1. Otherwise the next level is
   * 4 * -level, for example level -2 gives 8.
   */
  public final void updateStats()
  {
    summaryScore = Integer.toString(ticker.totalScore);
    summaryChain = Integer.toString(ticker.bestChain);
    summaryTime = AppMidlet.formatTime(ticker.survivalTime / 1000);
    // For example, level 5 gives 6. Level 0 gives 1 + (0 - 1) = 0.
    nextLevel = (short)(1 + (ticker.level > 0 ?
                                ticker.level :
                                4 * -ticker.level - 1));
    summaryMenu.labels = new String[]
    {
      Storage.format(83, Integer.toString(nextLevel))
    };

    // The skip option appears only when difficulty reaches nextLevel / 4 + 1. It then skips to
    // that level times 4, for example nextLevel 9 gives minLevel 3 and a skipLevel of 12.
    int minLevel = nextLevel / 4 + 1;

    // The first item starts selected, whether the list has one item or two.
    summaryMenu.selected = 0;
    // For example, `nextLevel` 6 gives `minLevel` 2; at difficulty 2 or more the second item skips
    // to level 8.
    if (ticker.difficulty >= minLevel)
    {
      skipLevel = (short)(minLevel * 4);
      String[] labels =
      {
        Storage.format(83, Integer.toString(nextLevel)),
        Storage.format(84, Integer.toString(skipLevel))
      };

      summaryMenu.labels = labels;
    }
  }

  /**
   * Flips stored option flag `index` between 0 and 1 and updates its label. It returns true when
   * the flag was 0 before, which is also when the off label is chosen.
   */
  public final boolean toggleOption(int index)
  {
    // `state` here is the stored flag, not the canvas state field.
    int state = Storage.readInt(0, 0, index);
    Storage.writeInt(0, 0, index, 1 - state);

    boolean off = state == 0;
    confirmLabels[index] = off ? Storage.offLabels[index] :
                           Storage.onLabels[index];

    // Option 0 also drives sound: when the flag goes back to 0, playing sound is stopped first.
    // The result is then passed to `setSound`, and sound 32 is played.
    if (index == 0)
    {
      if (!off)
        AppMidlet.stopSound();
      AppMidlet.setSound(off);
      AppMidlet.playSound(32);
    }

    return off;
  }

  /**
   * Replaces only the first occurrence of `target`; for example, "a%Ub%U" with "X" gives "aXb%U".
   * Without a match the input is returned unchanged, and an empty target puts the replacement at
   * the start.
   */
  public static final String replaceFirst(String string, String target, String replacement)
  {
    int index;
    if ((index = string.indexOf(target)) != -1)
      return new StringBuffer().append(string.substring(0, index)).append(replacement).append(string.substring(index + target.length())).toString();
    else
      return string;
  }
}
