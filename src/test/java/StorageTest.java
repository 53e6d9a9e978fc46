/*
 * Checks Storage through the running MIDlet: records addressed by set, record and field, and the
 * string table with its %U substitution. The options in set 0 are checked across a MIDlet restart
 * and across a records reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The string table and the record sets, through the running MIDlet.
 */
public class StorageTest
{
  @Test
  public void soundOptionSurvivesARestart() throws Exception
  {
    Emulator.toMenu();
    int before = Storage.readInt(0, 0, 0);
    Emulator.menu(4);
    Emulator.waitState(5);
    Emulator.key(Emulator.FIRE);
    // Fire flips the option at once, and the shown label is compared by identity with the table
    // entry.
    assertSame(before == 0 ? Storage.offLabels[0] : Storage.onLabels[0], GameCanvas.confirmLabels[0]);
    Emulator.key(Emulator.LEFT_SOFT);
    Emulator.waitState(2);

    Emulator.menu(7);
    Emulator.waitState(16);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    // Exit ends the MIDlet, and toMenu restarts it in the same emulator, so the flipped value is
    // read back from the kept store.
    Emulator.toMenu();
    assertEquals(1 - before, Storage.readInt(0, 0, 0));
  }

  @Test
  public void resetRecordsClearsEverySetButTheOptions() throws Exception
  {
    Emulator.toMenu();
    Storage.writeInt(0, 0, 0, 1);
    for (int set = 1; set < 7; ++set)
      Storage.writeInt(set, 2, 1, 7 + set);
    Storage.writeBytes(3, 0, 0, "ANNA      ".getBytes());

    Emulator.menu(3);
    Emulator.waitState(15);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    Emulator.waitState(2);

    for (int set = 1; set < 7; ++set)
      assertEquals(0, Storage.readInt(set, 2, 1));
    assertEquals(0, Storage.readBytes(3, 0, 0)[0]);
    assertEquals(1, Storage.readInt(0, 0, 0));
  }

  @Test
  public void recordsReadBackWhatWasWrittenAndZeroWhenNever() throws Exception
  {
    Emulator.toMenu();
    // A record never written reads as 0, and as bytes starting with 0.
    assertEquals(0, Storage.readInt(4, 5, 1));
    byte[] empty = Storage.readBytes(4, 5, 0);
    assertTrue(empty.length > 0);
    assertEquals(0, empty[0]);

    Storage.writeInt(4, 5, 1, -123456);
    Storage.writeInt(4, 5, 1, 98765);
    Storage.writeInt(4, 6, 1, 5);
    // The second write replaces the first, and a write to record 6 leaves record 5 alone.
    assertEquals(98765, Storage.readInt(4, 5, 1));
    Storage.writeBytes(4, 5, 0, "BOB       ".getBytes());
    assertEquals("BOB       ", new String(Storage.readBytes(4, 5, 0)));
    assertEquals(98765, Storage.readInt(4, 5, 1));
  }

  @Test
  public void formatReplacesTokensInOrder() throws Exception
  {
    Emulator.toMenu();
    String one = Storage.format(59, "12");
    assertTrue(one.indexOf("12") >= 0);
    assertEquals(-1, one.indexOf("%U"));

    String two = Storage.formatAll(117, new String[] { "A%U", "42" });
    assertTrue(two.indexOf("A%U") >= 0);
    assertTrue(two.indexOf("A%U") < two.indexOf("42"));
    // The %U inside the first argument stays as text; it is not replaced by the second argument.
    assertEquals(two.indexOf("%U"), two.indexOf("A%U") + 1);
  }
}
