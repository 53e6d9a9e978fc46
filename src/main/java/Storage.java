import java.io.IOException;
import java.io.InputStreamReader;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static home of every text on screen and of everything the game keeps between runs. The texts
 * are loaded once at class load from /strings.txt. The records live in one MIDP record store per
 * set, named "set" and the set number: 0 options, 1 progress per mode, 2 the saved game, 3 and 4
 * the high score tables, 5 tips shown, 6 the last name. Each call opens the store and closes it
 * again, so every write is kept at once.
 */
public final class Storage
{
  /**
   * Indexed by the numbers GameCanvas and GameEngine use. Indices with no line in the resource
   * hold "".
   */
  public static final String[] strings = new String[151];

  /**
   * The main menu items: the very String objects of strings 0, 1, 2, 4, 5, 6, 7 and 8, because
   * GameCanvas compares the chosen label with those entries by identity.
   */
  public static final String[] menuLabels;

  /**
   * Options screen labels, one per stored option (only the sound): strings[81] and strings[82].
   */
  public static final String[] onLabels;
  public static final String[] offLabels;

  /**
   * The other lists sit in index ranges the screens never use, so every text stays in one file:
   * the character names 31-33, their power names 34-36, the first-use tips of the powers 37-39
   * with their %U words 40-42, the one-time tips 9-20 (0 first game, 1 power charged, 2-11 the
   * tiles of levels 2-11) and the names of those tiles 21-30.
   */
  public static final String[] characterNames;
  public static final String[] powerNames;
  public static final String[] powerTips;
  public static final String[] powerWords;
  public static final String[] tipTexts;
  public static final String[] tipTitles;

  static
  {
    // Every entry starts as "", so lookups never see null even for indices missing from the file.
    for (int i = 0; i < strings.length; ++i)
      strings[i] = "";

    // One entry per line as index=text. A written \n inside the text becomes a line break.
    try
    {
      InputStreamReader reader =
        new InputStreamReader(Storage.class.getResourceAsStream("/strings.txt"), "UTF-8");
      StringBuffer line = new StringBuffer();
      int c;

      do
      {
        // At end of stream the last line is still stored, even without a final newline.
        if ((c = reader.read()) == '\n' || c == -1)
        {
          readLine(line.toString());
          line.setLength(0);
        }
        else if (c != '\r')
          line.append((char)c);
      }
      while (c != -1);

      // After a read error, the entries read so far keep their text and the rest stay "".
      reader.close();
    }
    catch (IOException e) {}

    // Built after the file is read, so these hold the loaded String objects, not the ""
    // placeholders.
    menuLabels = new String[]
    {
      strings[0], strings[1], strings[2], strings[4],
      strings[5], strings[6], strings[7], strings[8]
    };
    onLabels = new String[] { strings[81] };
    offLabels = new String[] { strings[82] };
    tipTexts = range(9, 12);
    tipTitles = range(21, 10);
    characterNames = range(31, 3);
    powerNames = range(34, 3);
    powerTips = range(37, 3);
    powerWords = range(40, 3);
  }

  /**
   * Stores one resource line. A line without an index, such as an empty one, is skipped.
   */
  private static void readLine(String line)
  {
    int split;

    // Skips lines with no '=' or with '=' first. The text after the first '=' may itself hold '='.
    if ((split = line.indexOf('=')) <= 0)
      return;

    StringBuffer text = new StringBuffer();

    for (int i = split + 1; i < line.length(); ++i)
    {
      char c = line.charAt(i);

      // Only a backslash followed by n is turned into a line break. Any other backslash is kept as
      // it is.
      if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
      {
        text.append('\n');
        ++i;
      }
      else
        text.append(c);
    }

    // The index must be a number from 0 to 150. The same index given twice keeps the later line.
    strings[Integer.parseInt(line.substring(0, split).trim())] = text.toString();
  }

  /**
   * The table's entries from first on, the same String objects.
   */
  private static String[] range(int first, int count)
  {
    String[] list = new String[count];
    System.arraycopy(strings, first, list, 0, count);
    return list;
  }

  /**
   * Replaces the first %U of strings[index] with arg.
   */
  public static final String format(int index, String arg)
  {
    return formatAll(index, new String[] { arg });
  }

  /**
   * Replaces the %U tokens of strings[index] in order, one argument each. Inserted text is not
   * searched again.
   */
  public static final String formatAll(int index, String[] args)
  {
    String text = strings[index];
    int from = 0;

    for (int i = 0; i < args.length; ++i)
    {
      int at;

      // Extra arguments are ignored once no %U is left. Tokens without an argument stay as %U.
      if ((at = text.indexOf("%U", from)) == -1)
        break;

      text = new StringBuffer().append(text.substring(0, at)).append(args[i]).
        append(text.substring(at + 2)).toString();
      // The search goes on after the inserted text, so a %U inside an argument stays as written.
      from = at + args[i].length();
    }

    return text;
  }

  /**
   * A value never written reads 0. Stored as four bytes, high byte first.
   */
  public static final int readInt(int set, int slot, int field)
  {
    byte[] record;

    if ((record = read(set, slot, field)) == null)
      return 0;

    // Bytes 0 and 1 are the key, so the value starts at byte 2. For example, 258 is stored as 0,
    // 0, 1, 2.
    return (record[2] & 0xff) << 24 | (record[3] & 0xff) << 16 |
           (record[4] & 0xff) << 8 | record[5] & 0xff;
  }

  public static final void writeInt(int set, int slot, int field, int value)
  {
    write(set, slot, field, new byte[]
          {
            (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value
          });
  }

  /**
   * Bytes never written read as 10 zero bytes, the length of a high score name, so callers may
   * look at [0] or build a String without a check.
   */
  public static final byte[] readBytes(int set, int slot, int field)
  {
    byte[] record;

    if ((record = read(set, slot, field)) == null)
      return new byte[10];

    // Strips the slot and field bytes. The data keeps the length it was written with.
    byte[] bytes = new byte[record.length - 2];
    System.arraycopy(record, 2, bytes, 0, bytes.length);
    return bytes;
  }

  public static final void writeBytes(int set, int slot, int field, byte[] bytes)
  {
    write(set, slot, field, bytes);
  }

  /**
   * Deletes every record of the set, so its values read as new from now on.
   */
  public static final void resetSlot(int set)
  {
    RecordStore store = null;

    try
    {
      // false: a set that was never written has no store, and the exception is ignored.
      store = RecordStore.openRecordStore("set" + set, false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      while (records.hasNextElement())
        store.deleteRecord(records.nextRecordId());

      records.destroy();
    }
    catch (RecordStoreException e) {}

    // Closed on the error path too. A null store is skipped.
    close(store);
  }

  /**
   * Deletes the set's record store itself. A later write creates it again, empty.
   */
  public static final void clearSlot(int set)
  {
    try
    {
      RecordStore.deleteRecordStore("set" + set);
    }
    catch (RecordStoreException e) {}
  }

  private static void close(RecordStore store)
  {
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (RecordStoreException e) {}
  }

  /**
   * Each record holds one value: the slot byte, the field byte, then the data. Returns the record
   * id, or 0 (never a record id) when the value was never written.
   */
  private static int find(RecordStore store, int slot, int field) throws RecordStoreException
  {
    RecordEnumeration records = store.enumerateRecords(null, null, false);

    try
    {
      // Every lookup walks the records of the set until the key matches.
      while (records.hasNextElement())
      {
        int id = records.nextRecordId();
        byte[] record = store.getRecord(id);

        if (record[0] == slot && record[1] == field)
          return id;
      }

      return 0;
    }
    finally
    {
      // Runs on the return path and on exceptions alike.
      records.destroy();
    }
  }

  /**
   * The whole record of a value, key included, or null when it was never written (or its set's
   * record store does not exist yet).
   */
  private static byte[] read(int set, int slot, int field)
  {
    RecordStore store = null;
    byte[] record = null;

    try
    {
      store = RecordStore.openRecordStore("set" + set, false);
      int id;

      if ((id = find(store, slot, field)) != 0)
        record = store.getRecord(id);
    }
    catch (RecordStoreException e) {}

    close(store);
    return record;
  }

  /**
   * Adds the record or replaces it in place, then closes the store, so the value is kept at once
   * and survives leaving the MIDlet.
   */
  private static void write(int set, int slot, int field, byte[] data)
  {
    RecordStore store = null;
    // Two key bytes ahead of the data. For example, an int becomes a 6 byte record.
    byte[] record = new byte[data.length + 2];
    record[0] = (byte)slot;
    record[1] = (byte)field;
    System.arraycopy(data, 0, record, 2, data.length);

    try
    {
      // true creates the store on the first write to a set.
      store = RecordStore.openRecordStore("set" + set, true);
      int id;

      // Replacing keeps the record id, so there is always one record per slot and field.
      if ((id = find(store, slot, field)) != 0)
        store.setRecord(id, record, 0, record.length);
      else
        store.addRecord(record, 0, record.length);
    }
    catch (RecordStoreException e) {}

    close(store);
  }
}
