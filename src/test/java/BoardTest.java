/*
 * Drives the board of a level-1 round straight through the engine. startRound must run first in
 * each test, since it sets the shared engine field that every helper reads. at and set rewrite
 * stack tiles in place, and run and press advance time in fixed 20 ms ticks. Each test either
 * plays moves with handleCommand or calls one tile method, then checks the counters and fields
 * that follow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The board: a round driven by the engine's key handler and ticks, and the tile rules under it.
 * The canvas waits in the main menu meanwhile, so only the test ticks the engine.
 */
public class BoardTest
{
  private GameEngine engine;

  /**
   * Starts a campaign round at level 1 and lays the four rows of the stack as kinds (c + 2r) % 4,
   * so that no two touching tiles are alike.
   */
  private void startRound() throws Exception
  {
    Emulator.toMenu();
    engine = Emulator.canvas.ticker;
    // The first-game tip is taken as seen, so no message box opens.
    Storage.writeInt(5, 0, 0, 1);
    engine.startMode((byte)0, (short)1, (byte)0, 0, 0);
    // Side neighbours differ by 1 and stacked ones by 2, mod 4: column 0 reads 0, 2, 0, 2 and
    // column 1 reads 1, 3, 1, 3.
    for (int c = 0; c < 10; ++c)
      for (int r = 0; r < 4; ++r)
        set(c, r, (c + 2 * r) % 4);
  }

  private Tile at(int column, int row)
  {
    // Each column is a 17-slot ring: row 0 is the slot just before gridHead and higher rows step
    // back from it, with the added 17 keeping the index non-negative. With gridHead 3, row 0 is
    // slot 2 and row 4 wraps to slot 15.
    return engine.cellGrid[column][(engine.gridHead[column] - 1 - row + 17) % 17];
  }

  private Tile set(int column, int row, int kind)
  {
    Tile tile = at(column, row);
    tile.kind = tile.baseKind = tile.linkKind = (byte)kind;
    tile.bonus = false;
    tile.phase = 0;
    return tile;
  }

  /**
   * Runs the engine for the given number of 20 ms steps, or until it leaves play.
   */
  private int run(int steps)
  {
    int result = 3;
    for (int i = 0; i < steps && result == 3; ++i)
    {
      // Backdating lastTick makes each tick see one 20 ms step however fast the loop runs.
      engine.lastTick = System.currentTimeMillis() - 20;
      result = engine.tick();
    }
    return result;
  }

  private void press(int action)
  {
    // The answer must be 3, still in play; the 40 steps then give the move 800 ms of game time to
    // settle.
    assertEquals(3, engine.handleCommand(action, null));
    run(40);
  }

  @Test
  public void roundGrabsThrowsAndBurstsAMatchOfFour() throws Exception
  {
    startRound();
    set(4, 2, 1);
    set(4, 3, 0);
    set(6, 1, 3);
    set(6, 3, 2);
    set(5, 1, 0);
    set(5, 2, 0);
    set(5, 3, 0);
    Tile lock = set(6, 2, 8);

    press(Canvas.LEFT);
    press(Canvas.FIRE);
    assertEquals(1, engine.landingCount);
    assertEquals(3, engine.gridCount[4]);

    press(Canvas.RIGHT);
    press(Canvas.UP);
    assertEquals(0, engine.landingCount);
    // Four alike burst for 40 points and leave one tile in column 5; the lock at (6,2) touches the
    // group and takes one hit.
    assertEquals(40, engine.totalScore);
    assertEquals(1, engine.gridCount[5]);
    assertEquals(1, lock.phase);
  }

  @Test
  public void aThrownGroupOfThreeStays() throws Exception
  {
    startRound();
    set(4, 2, 1);
    set(4, 3, 1);
    set(5, 2, 0);
    set(5, 3, 1);

    press(Canvas.LEFT);
    press(Canvas.FIRE);
    // This grab takes two tiles, and throwing them raises column 5 from four to six with no burst.
    assertEquals(2, engine.landingCount);
    press(Canvas.RIGHT);
    press(Canvas.UP);
    assertEquals(6, engine.gridCount[5]);
    assertEquals(0, engine.totalScore);
    for (int r = 0; r < 6; ++r)
      assertEquals(0, at(5, r).state);
  }

  @Test
  public void chainLengthRingsAGroupAndStopsAtOtherKinds() throws Exception
  {
    startRound();
    Tile first = set(5, 1, 0);
    set(5, 2, 0);
    set(6, 1, 0);
    set(6, 2, 3);
    set(4, 1, 2);
    set(4, 2, 1);

    // (4,2) was set to kind 1 because the stripes would make it 0 and join the group. The three
    // marked tiles are linked through next into a ring that is back at the start after three
    // steps.
    assertEquals(3, first.chainLength(-1));
    Tile tile = first;
    for (int i = 0; i < 3; ++i)
    {
      assertTrue(tile.marked);
      assertEquals(0, tile.kind);
      tile = tile.next;
    }
    assertSame(first, tile);
    assertFalse(at(6, 2).marked);
  }

  @Test
  public void aBurntTileLeavesAndTheTilesUnderItFlyUp() throws Exception
  {
    startRound();
    set(5, 0, 1);
    set(5, 1, 2);
    Tile lower = set(5, 2, 3);
    set(5, 3, 1);

    at(5, 1).explode();
    for (int i = 0; i < 50 && lower.state != 4; ++i)
      run(1);
    assertEquals(4, lower.state);
    run(40);
    assertEquals(3, engine.gridCount[5]);
    // After the burnt tile leaves, the tile from row 2 sits at row 1 with y 8, and the column
    // holds three.
    assertSame(lower, at(5, 1));
    assertEquals(8, lower.y);
    assertEquals(0, lower.state);
  }

  @Test
  public void aLockOpensOnTwoHitsAndBurstsOnTheThird() throws Exception
  {
    startRound();
    Tile lock = set(3, 1, 10);

    lock.setLevel((byte)-1);
    assertEquals(1, lock.phase);
    lock.setLevel((byte)-1);
    assertEquals(2, lock.phase);
    assertEquals(0, lock.state);
    lock.setLevel((byte)-1);
    assertEquals(1, lock.state);
  }

  @Test
  public void aVirusInfectsOneNeighbourThatTurnsIntoAVirus() throws Exception
  {
    startRound();
    Tile virus = set(5, 1, 14);
    // The timer is set running before trySpread; the loop then checks that exactly one of the four
    // neighbours got an infect time.
    engine.timerRunning = true;

    engine.trySpread(virus);
    Tile infected = null;
    for (int d = 0; d < 4; ++d)
      if (virus.neighbor(d).infectTime > 0)
      {
        assertNull(infected);
        infected = virus.neighbor(d);
      }
    assertNotNull(infected);

    infected.move(3000);
    assertEquals(14, infected.kind);
  }

  @Test
  public void packsLoadAndTablesAnswerAtEveryLevel() throws Exception
  {
    startRound();
    assertTrue(engine.started);
    for (int kind = 0; kind < 15; ++kind)
      for (int frame = 0; frame < engine.cellImages[kind].length; ++frame)
        if (frame > 0 || Tile.isLocked((byte)kind))
          assertNotNull(kind + "/" + frame, engine.cellImages[kind][frame]);

    int[] levels = { 1, 64, 100 };
    for (int i = 0; i < levels.length; ++i)
    {
      engine.beginRound((short)levels[i]);
      assertTrue(engine.graceCount > 0);
      assertTrue(engine.stepScore > 0);
      assertTrue(engine.shiftCount > 0);
    }
    // The last beginRound used level 100, and its grace count is 25 times the last entry of
    // stageBytes[5].
    assertEquals(engine.graceCount, 25 * GameEngine.stageBytes[5][GameEngine.stageBytes[5].length - 1]);
  }
}
