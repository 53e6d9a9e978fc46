import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The MIDlet as the phone runs it: start, the in-game menu and the level summary, and exit.
 */
public class StartTest
{
  @Test
  public void startShowsSplashesThenMainMenuAndExitYesEndsTheMidlet() throws Exception
  {
    Emulator.toMenu();
    // The main menu has eight items, and item 7 is Exit.
    assertEquals(8, AppMidlet.itemCount);
    assertNotNull(Emulator.midlet.display);

    Emulator.menu(7);
    Emulator.waitState(16);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    Thread.sleep(300);
    // After Yes the MIDlet is no longer the current one.
    assertFalse(Emulator.running());
  }

  @Test
  public void quitFromPauseMenuStoresChargeAndLevelSummaryShowsScoreChainTime() throws Exception
  {
    GameEngine engine = Emulator.play(0);

    // The Menu soft key opens the pause menu; Quit asks, and Yes stores how far the power is
    // charged.
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(4);
    Emulator.keys(Emulator.DOWN, 3);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(20);
    // With a quarter of lockTotal left on the timer, a charge of 75 is stored.
    engine.lockTimer = engine.lockTotal / 4;
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2);
    assertEquals(75, Storage.readInt(2, 0, 4));
    assertNull(engine.bottomBar);

    // Reaching the goal completes the level: the summary shows score, best chain and time.
    Emulator.play(0);
    engine.totalScore = 1234;
    engine.bestChain = 3;
    engine.survivalTime = 65000;
    engine.garbageCounter = engine.graceCount;
    Emulator.waitState(6);
    assertEquals("1234", GameCanvas.summaryScore);
    assertEquals("3", GameCanvas.summaryChain);
    // 65000 ms shows as minutes and two-digit seconds, 1:05.
    assertEquals("1:05", GameCanvas.summaryTime);
    assertEquals(2, Storage.readInt(2, 0, 0));
  }
}
