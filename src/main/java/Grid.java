import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One-line text field for the high score name, entered phone style: each digit key cycles through
 * its letters and a pause or another key commits the letter. The field is rendered into its own
 * image, which the caller draws and whose height is the repaint band.
 */
public final class Grid
{
  /**
   * Letters of the keys 0 to 9. Each cycle ends with the digit itself.
   */
  private static final String[] KEY_LETTERS =
  {
    " 0", ".-!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
  };

  /**
   * A pending letter is committed after this many ms without another key.
   */
  private static final int COMMIT_DELAY = 1000;
  /**
   * With no pending letter, the cursor underline turns on or off every 500 ms.
   */
  private static final int BLINK_DELAY = 500;

  public Image image;
  /**
   * Time of the last key or blink. With a pending letter it is the time of the last tap, so the
   * commit delay counts from there. Otherwise it paces the cursor blink.
   */
  public long lastUpdate;

  private Font font;
  private int maxChars;
  private StringBuffer text;
  /**
   * Index of the character under the cursor, from 0 to the text length. A pending letter sits in
   * the text at this index until it is committed.
   */
  private int cursor;
  /**
   * Key code of the letter being cycled, or 0 when no letter is pending.
   */
  private int pendingKey;
  /**
   * Index in the key's letters of the pending letter. It wraps back to 0 after the digit.
   */
  private int tapCount;
  private boolean cursorOn;
  /**
   * When set, the next paint renders the field into image again.
   */
  private boolean dirty;

  private Grid(Font font, int maxChars, int width)
  {
    this.font = font;
    this.maxChars = maxChars;
    text = new StringBuffer();
    // One text line with 2 px above and below, matching the text drawn at y = 2 by render.
    image = Image.createImage(width, font.getHeight() + 4);
    cursorOn = true;
    dirty = true;
  }

  public static final Grid create(Font font, int maxChars, int width)
  {
    return new Grid(font, maxChars, width);
  }

  /**
   * Called every frame. Returns true when the field must be repainted: a pending letter was
   * committed after the pause, or the cursor blinked.
   */
  public final boolean advance()
  {
    long now = System.currentTimeMillis();

    if (pendingKey != 0)
    {
      // The pause counts from the last tap, so tapping the same key again keeps the letter
      // pending.
      if (now - lastUpdate < COMMIT_DELAY)
        return false;

      commitLetter();
      cursorOn = true;
      lastUpdate = now;
      return true;
    }

    if (now - lastUpdate < BLINK_DELAY)
      return false;

    cursorOn = !cursorOn;
    lastUpdate = now;
    dirty = true;
    return true;
  }

  /**
   * Digits 48 to 57 enter letters. LEFT and RIGHT move the cursor one character, UP and DOWN to
   * the start and the end. Any other key only commits a pending letter. Returns "" when the text
   * or the cursor changed, else null.
   */
  public final String handleKey(int key)
  {
    boolean changed;

    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
    {
      String letters = KEY_LETTERS[key - Canvas.KEY_NUM0];

      if (pendingKey == key)
      {
        // Same key again within the delay: the pending letter moves on to the next one.
        tapCount = (tapCount + 1) % letters.length();
        // Replaced in place, and the cursor stays on it. For example, key 2 taps through A, B, C,
        // 2 and back to A.
        text.setCharAt(cursor, letters.charAt(tapCount));
        touch();
        return "";
      }

      // A different digit first commits the pending letter, so the new letter goes after it.
      changed = commitLetter();

      // A full field takes no new letter.
      if (text.length() >= maxChars)
      {
        if (changed)
          touch();
        // A full field still reports a change when a pending letter was just committed.
        return changed ? "" : null;
      }

      pendingKey = key;
      tapCount = 0;
      // The letter is inserted at the cursor, and the cursor stays on it until the commit.
      text.insert(cursor, letters.charAt(0));
      touch();
      return "";
    }

    // Committing first moves the cursor past the letter, so LEFT right after a pending letter puts
    // the cursor back on it.
    changed = commitLetter();
    int old = cursor;

    if (key == Canvas.LEFT && cursor > 0)
      cursor--;
    else if (key == Canvas.RIGHT && cursor < text.length())
      cursor++;
    else if (key == Canvas.UP)
      cursor = 0;
    else if (key == Canvas.DOWN)
      cursor = text.length();

    // A key that changes nothing, such as UP at the start, returns null.
    if (cursor != old)
      changed = true;

    if (!changed)
      return null;

    touch();
    return "";
  }

  /**
   * The Edit soft key: deletes the character under the cursor, or the last one when the cursor is
   * past the end. A pending letter is under the cursor, so it is the one removed.
   */
  public final void deleteChar()
  {
    // Dropped without moving the cursor, so the deletion below takes the pending letter itself.
    pendingKey = 0;

    // With empty text nothing is deleted, but the field is still repainted.
    if (cursor < text.length())
      text.deleteCharAt(cursor);
    else if (cursor > 0)
      text.deleteCharAt(--cursor);

    touch();
  }

  /**
   * Commits a pending letter, moving the cursor past it. Returns true when there was one.
   */
  public final boolean commitLetter()
  {
    if (pendingKey == 0)
      return false;

    pendingKey = 0;
    // Only a commit moves the cursor on. Until then it stays on the pending letter.
    cursor++;
    dirty = true;
    return true;
  }

  public final void clear()
  {
    text.setLength(0);
    cursor = 0;
    pendingKey = 0;
    dirty = true;
  }

  /**
   * Appends text, trimmed and cut at the free space, and puts the cursor at the end.
   */
  public final void add(String s)
  {
    commitLetter();
    // Characters past maxChars are dropped. Spaces inside the text are kept.
    s = s.trim();

    for (int i = 0; i < s.length() && text.length() < maxChars; ++i)
      text.append(s.charAt(i));

    cursor = text.length();
    dirty = true;
  }

  /**
   * Exactly maxChars ASCII bytes, space padded. A pending letter is included as shown.
   */
  public final byte[] toBytes()
  {
    byte[] bytes = new byte[maxChars];

    for (int i = 0; i < maxChars; ++i)
    {
      char c = i < text.length() ? text.charAt(i) : ' ';
      // Anything outside printable ASCII, 32 to 126, is stored as a space.
      bytes[i] = (byte)(c >= ' ' && c < 127 ? c : ' ');
    }

    return bytes;
  }

  /**
   * Redraws the field into image when it changed, then draws image with its top left at x, y.
   */
  public final void paint(Graphics g, int x, int y)
  {
    if (dirty)
    {
      render();
      dirty = false;
    }

    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A key shows the cursor at once and restarts the blink or commit delay.
   */
  private void touch()
  {
    cursorOn = true;
    lastUpdate = System.currentTimeMillis();
    dirty = true;
  }

  /**
   * Dark box with a light border, the text from 3 px in, a blue cell behind a pending letter and a
   * blinking underline under the cursor cell.
   */
  private void render()
  {
    int w = image.getWidth();
    int h = image.getHeight();
    Graphics ig = image.getGraphics();

    ig.setColor(0x000020);
    ig.fillRect(0, 0, w, h);
    ig.setColor(0x80a0ff);
    ig.drawRect(0, 0, w - 1, h - 1);
    ig.setFont(font);

    String s = text.toString();
    // The cursor cell starts after the characters before the cursor, plus the 3 px text inset.
    int cellX = 3 + font.substringWidth(s, 0, cursor);
    // Past the end there is no character, so the width of 'A' keeps the underline visible.
    int cellWidth = cursor < s.length() ? font.charWidth(s.charAt(cursor)) : font.charWidth('A');

    if (pendingKey != 0)
    {
      ig.setColor(0x2050b0);
      ig.fillRect(cellX, 2, cellWidth, h - 4);
    }

    ig.setColor(0xffffff);
    ig.drawString(s, 3, 2, Graphics.TOP | Graphics.LEFT);

    // While a letter is pending, the blue cell marks it instead of the underline.
    if (cursorOn && pendingKey == 0)
      ig.fillRect(cellX, h - 3, cellWidth, 2);
  }
}
