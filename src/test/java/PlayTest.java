/*
 * Plays rounds through the running canvas. Emulator.play starts a mode and returns its engine,
 * which the frame loop ticks on its own while the test presses keys and writes engine fields to
 * skip ahead. Setting garbageCounter to graceCount meets the level goal, and setting elapsedMillis
 * runs out the clock. Each test then waits for the canvas state that should follow and checks
 * engine fields or saved records.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Rounds played through the canvas: the frame loop ticks the engine, the test presses keys and
 * sets what would otherwise take minutes of play.
 */
public class PlayTest
{
  private GameEngine engine;

  private void play(int item) throws Exception
  {
    engine = Emulator.play(item);
  }

  /**
   * Reaches the level goal and waits for the screen that follows.
   */
  private void completeLevel(int nextState) throws Exception
  {
    Emulator.closeMessage();
    // The open message is closed first, then the goal is met by filling the counter to the grace
    // count.
    engine.garbageCounter = engine.graceCount;
    Emulator.waitState(nextState);
  }

  @Test
  public void aFullColumnEndsTheRound() throws Exception
  {
    play(0);
    engine.timerRunning = true;
    long end = System.currentTimeMillis() + 30000;
    while (Emulator.canvas.state == 3 && System.currentTimeMillis() < end)
    {
      // Danger past its threshold pushes a new row each time.
      engine.danger = 1 << 20;
      Thread.sleep(50);
    }
    int state = Emulator.canvas.state;
    // Any of the end screens 8, 9 or 10 counts; the 30 s limit stops the loop if the column never
    // fills.
    assertTrue("state " + state, state == 8 || state == 9 || state == 10);
  }

  @Test
  public void campaignRunsThroughTheBonusLevelToThePowerUp() throws Exception
  {
    play(0);
    completeLevel(6);
    // Completing level 1 stores 2 in set 2 as the level to resume from.
    assertEquals(2, Storage.readInt(2, 0, 0));
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(2, engine.level);
    completeLevel(6);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);

    // Level 3 leads to the first fixed level; it ends when its time is up.
    Emulator.closeMessage();
    engine.garbageCounter = engine.graceCount;
    long end = System.currentTimeMillis() + 10000;
    // Completing level 3 switches to the fixed level, numbered -1, which is played in the same
    // state 3.
    while (engine.level != -1 && System.currentTimeMillis() < end)
      Thread.sleep(20);
    assertEquals(-1, engine.level);
    assertEquals(3, Emulator.canvas.state);
    Emulator.closeMessage();
    engine.timerRunning = true;
    // With the timer running, 75000 ms elapsed ends the fixed level's time and opens state 7.
    engine.elapsedMillis = 75000;
    Emulator.waitState(7);
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(6);

    // Level 4 raises the power and unlocks the next character.
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(4, engine.level);
    completeLevel(21);
    // Level 4's completion writes 1 into set 1 and shows state 21 before the summary.
    assertEquals(1, Storage.readInt(1, 0, 0));
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(6);
  }

  @Test
  public void savedCampaignResumesAtItsLevel() throws Exception
  {
    Emulator.toMenu();
    // Set 2 holds a saved level of 6, so the campaign item opens the resume choice, state 18.
    Storage.writeInt(2, 0, 0, 6);
    Storage.writeInt(2, 0, 1, 0);
    Storage.writeInt(2, 0, 3, 0);
    Emulator.menu(0);
    Emulator.waitState(18);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);
    assertEquals(6, Emulator.canvas.ticker.level);
  }

  @Test
  public void lockedCharacterIsRefusedAndEndlessAnnouncesEachMinute() throws Exception
  {
    Emulator.toMenu();
    Storage.writeInt(1, 0, 0, 0);
    Emulator.menu(1);
    Emulator.waitState(17);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    // With set 1 at 0 the character to the right is refused, so fire leaves the selection open.
    assertEquals(17, Emulator.canvas.state);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);
    engine = Emulator.canvas.ticker;
    assertEquals(0, engine.level);

    Emulator.closeMessage();
    engine.cursorActive = true;
    engine.demoFlag = true;
    // 59900 ms is 100 ms short of a minute, so half a second of frames crosses it and string 47
    // fills slot 2.
    engine.elapsedMillis = 59900;
    engine.timerRunning = true;
    Thread.sleep(500);
    assertSame(Storage.strings[47], engine.slotText[2]);
  }

  @Test
  public void powerOnStarDropsABombUnderTheCursor() throws Exception
  {
    play(0);
    int before = engine.gridCount[engine.cursorColumn];
    // A lockTimer of 0 leaves the power fully charged: in the quit test a quarter of lockTotal
    // stores 75.
    engine.lockTimer = 0;
    // The first use explains the power in a message box.
    Emulator.key(Canvas.KEY_STAR);
    assertTrue(engine.clearTimer > 0);
    Emulator.closeMessage();
    Emulator.key(Emulator.FIRE);
    Thread.sleep(1000);
    // A second of frames lets the bomb burst, taking tiles from the cursor's column and adding
    // score.
    assertTrue(engine.gridCount[engine.cursorColumn] < before);
    assertTrue(engine.totalScore > 0);
  }

  @Test
  public void debugKeysWorkOnlyInCheatMode() throws Exception
  {
    play(0);
    // Without cheat mode key 7 changes nothing; with it one press sets the score to 2000000, and
    // the flag is reset at once for later tests.
    Emulator.key(Canvas.KEY_NUM7);
    assertEquals(0, engine.totalScore);
    AppMidlet.cheatMode = true;
    Emulator.key(Canvas.KEY_NUM7);
    AppMidlet.cheatMode = false;
    assertEquals(2000000, engine.totalScore);
  }

  @Test
  public void helpTextsAndInfoOpenAndReturn() throws Exception
  {
    Emulator.toMenu();
    Emulator.menu(5);
    Emulator.waitState(13);
    for (int topic = 0; topic < 3; ++topic)
    {
      Emulator.key(Emulator.FIRE);
      // Topics 0 to 2 open states 28 to 30; down turns to page 1 only when there are more pages,
      // and the right soft key returns to the list at 13.
      Emulator.waitState(28 + topic);
      Emulator.key(Emulator.DOWN);
      if (topic == 0)
        assertEquals(GameCanvas.helpPages > 1 ? 1 : 0, GameCanvas.helpPage);
      Emulator.key(Emulator.RIGHT_SOFT);
      Emulator.waitState(13);
      Emulator.key(Emulator.DOWN);
    }
    Emulator.key(Emulator.RIGHT_SOFT);
    Emulator.waitState(2);
    Emulator.menu(6);
    Emulator.waitState(14);
    Emulator.key(Emulator.RIGHT_SOFT);
    Emulator.waitState(2);
  }
}
