import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The menus and the name entry.
 */
public class MenuTest
{
  @Test
  public void pauseMenuResumeReturnsToPlay() throws Exception
  {
    Emulator.play(1);
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(4);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(3);
  }

  @Test
  public void nameTypedWithDigitKeysIsStoredInTheScoreTable() throws Exception
  {
    GameEngine engine = Emulator.play(0);
    engine.totalScore = 4321;
    // The round ends when the board is full: the end animation runs, then the new record is
    // entered.
    engine.introTimer = 1;
    Emulator.waitState(10);
    // Edit deletes any name offered from an earlier entry; two taps on 2 give B, 4 gives G.
    Emulator.keys(Emulator.RIGHT_SOFT, 10);
    Emulator.keys(Canvas.KEY_NUM2, 2);
    Emulator.key(Canvas.KEY_NUM4);
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(8);
    assertEquals("BG", new String(Storage.readBytes(3, 0, 0)).trim());
    assertEquals(4321, Storage.readInt(3, 0, 1));

    // Any key leads on to the retry menu, whose second item returns to the main menu.
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(26);
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2);
  }

  @Test
  public void menuKeyAnswers() throws Exception
  {
    Emulator.toMenu();
    MenuWidget menu = MenuWidget.createMenu((short)132, GameCanvas.regularFont);
    // The labels are built with new String, so assertSame proves that fire hands back the label
    // object itself and not an interned copy.
    String first = new String("first"), second = new String("second");
    menu.labels = new String[] { first, second };

    // A move answers "". A key that changes nothing answers null, such as up at the top or down at
    // the bottom. Fire answers the chosen label.
    assertNull(menu.handleKey(Canvas.UP));
    assertSame("", menu.handleKey(Canvas.DOWN));
    assertEquals(1, menu.selected);
    // Digit 8 works as down and digit 2 as up. Left is ignored in a menu.
    assertNull(menu.handleKey(Canvas.KEY_NUM8));
    assertNull(menu.handleKey(Canvas.LEFT));
    assertSame(second, menu.handleKey(Canvas.FIRE));
    assertSame("", menu.handleKey(Canvas.KEY_NUM2));
    assertSame(first, menu.handleKey(Canvas.FIRE));

    MenuWidget list = MenuWidget.createList((short)132, GameCanvas.regularFont);
    list.labels = menu.labels;
    // A list moves with right and left, or digits 6 and 4. Down is ignored, and 6 answers null at
    // the last item.
    assertNull(list.handleKey(Canvas.DOWN));
    assertSame("", list.handleKey(Canvas.RIGHT));
    assertNull(list.handleKey(Canvas.KEY_NUM6));
    assertSame("", list.handleKey(Canvas.KEY_NUM4));
  }

  @Test
  public void nameEntryCyclesLettersCommitsDeletesAndPads() throws Exception
  {
    Emulator.toMenu();
    // The grid holds 10 characters, and toBytes pads it with spaces to that length.
    Grid grid = Grid.create(GameCanvas.boldFont, 10, 122);

    // Three taps on 2 give C; another key commits it and starts its own letter.
    assertSame("", grid.handleKey(Canvas.KEY_NUM2));
    grid.handleKey(Canvas.KEY_NUM2);
    grid.handleKey(Canvas.KEY_NUM2);
    grid.handleKey(Canvas.KEY_NUM3);
    grid.commitLetter();
    assertEquals("CD        ", new String(grid.toBytes()));

    // A pause commits a pending letter, so the same key starts a new one.
    grid.handleKey(Canvas.KEY_NUM7);
    // lastUpdate is moved back 2 seconds, which stands in for a pause.
    grid.lastUpdate -= 2000;
    assertTrue(grid.advance());
    grid.handleKey(Canvas.KEY_NUM7);
    grid.commitLetter();
    assertEquals("CDPP      ", new String(grid.toBytes()));

    // Edit deletes the character at the cursor.
    assertSame("", grid.handleKey(Canvas.LEFT));
    assertSame("", grid.handleKey(Canvas.LEFT));
    grid.deleteChar();
    assertEquals("CDP       ", new String(grid.toBytes()));
    // The pound key is not handled, so it answers null.
    assertNull(grid.handleKey(Canvas.KEY_POUND));

    grid.clear();
    grid.add(" AB ");
    // The leading space of " AB " is not kept.
    assertEquals("AB        ", new String(grid.toBytes()));
    assertEquals(10, grid.toBytes().length);
  }
}
