import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It readies the stored options before GameCanvas loads, because the
 * canvas reads them in its static initializer, and holds the drawing, text and sound helpers that
 * the canvas and the engine share.
 */
public final class AppMidlet extends MIDlet
{
  public Display display;
  private GameCanvas canvas;

  /**
   * 0 puts Back and Ok on the left soft key, 1 on the right. Read from the application property
   * Soft-Key-Variant.
   */
  public static int variant;
  /**
   * Number of main menu items.
   */
  public static int itemCount;
  /**
   * Enables the debug keys of the engine. Read from the application property Cheat-Mode.
   */
  public static boolean cheatMode;

  /**
   * While true, playSound returns at once, and setSound(true) also ends the sound that is playing.
   */
  private static boolean muted;
  private static Random random = new Random();

  /**
   * Tone sequences per sound id, as pairs of MIDI note and duration in 10 ms steps. Ids without a
   * sequence are silent.
   */
  private static final byte[][] tones = new byte[33][];
  /**
   * The sequence being played, or -1. A new sound or stopSound replaces it.
   */
  private static int soundId = -1;
  /**
   * Made on the first sound and kept for the rest of the run. It waits on tones when there is
   * nothing to play.
   */
  private static Thread soundThread;

  static
  {
    // Ids 11 to 21 and 28 get no sequence, so playing them is silent.
    tones[0] = new byte[] { 60, 12, 64, 12, 67, 12, 72, 24 };
    tones[1] = new byte[] { 48, 6 };
    tones[2] = new byte[] { 72, 4 };
    tones[3] = new byte[] { 67, 4, 74, 4 };
    // Ids 4 to 10 raise both notes by 2 per id: id 4 plays 64 then 71, and id 10 plays 76 then 83.
    for (int i = 4; i <= 10; ++i)
      tones[i] = new byte[] { (byte)(64 + 2 * (i - 4)), 6, (byte)(71 + 2 * (i - 4)), 8 };
    tones[22] = new byte[] { 70, 10, 66, 10 };
    tones[23] = new byte[] { 55, 8, 50, 12 };
    tones[24] = new byte[] { 45, 10, 40, 16 };
    tones[25] = new byte[] { 67, 6, 60, 10 };
    tones[26] = new byte[] { 60, 6, 67, 6, 72, 10 };
    tones[27] = new byte[] { 72, 6, 76, 6, 79, 10 };
    tones[29] = new byte[] { 60, 16, 55, 16, 48, 30 };
    tones[30] = new byte[] { 43, 20, 43, 20 };
    tones[31] = new byte[] { 72, 8, 76, 8, 79, 8, 84, 20 };
    tones[32] = new byte[] { 69, 6 };
  }

  /**
   * First call: storage, options and the menu size are made ready before GameCanvas loads, then the
   * canvas is started and shown. Later calls, after a pause, only show the canvas again.
   */
  public void startApp()
  {
    if (canvas == null)
    {
      display = Display.getDisplay(this);
      itemCount = Storage.menuLabels.length;
      variant = "1".equals(getAppProperty("Soft-Key-Variant")) ? 1 : 0;
      cheatMode = "true".equals(getAppProperty("Cheat-Mode"));
      // Option 0 is stored as non-zero for sound off. A store that was never written reads 0, so a
      // first run starts with sound on.
      setSound(Storage.readInt(0, 0, 0) != 0);

      // Started before it is shown: the canvas enters its first state, and the show event that
      // follows finds it there.
      canvas = new GameCanvas(this);
      canvas.start();
    }

    // Runs on every call, so resuming after pauseApp shows the same canvas and its state.
    display.setCurrent(canvas);
  }

  public void pauseApp()
  {
    // This only clears the current id. The player thread finishes the note it is playing and then
    // waits.
    stopSound();
  }

  public void destroyApp(boolean unconditional)
  {
    stopSound();
    notifyDestroyed();
  }

  /**
   * Loads /n.png, or gives null when it is missing.
   */
  public static Image loadImage(int n)
  {
    try
    {
      // For example, n = 3 loads "/3.png".
      return Image.createImage("/" + n + ".png");
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Breaks text into lines no wider than width: at each "\n", between words, and inside a word that
   * is wider than the line. Always returns at least one line.
   */
  public static String[] wrapText(Font font, String text, int width, int unused)
  {
    Vector lines = new Vector();
    int start = 0;

    while (true)
    {
      // Each "\n" ends a paragraph. Two in a row give an empty line, and an empty text gives one
      // empty line.
      int end = text.indexOf('\n', start);
      String paragraph = text.substring(start, end == -1 ? text.length() : end);
      StringBuffer line = new StringBuffer();
      int i = 0;

      while (i < paragraph.length())
      {
        int wordEnd = paragraph.indexOf(' ', i);
        if (wordEnd == -1)
          wordEnd = paragraph.length();
        String word = paragraph.substring(i, wordEnd);
        String joined = line.length() == 0 ? word : line.toString() + " " + word;

        if (font.stringWidth(joined) <= width)
        {
          line.setLength(0);
          line.append(joined);
          i = wordEnd + 1;
        }
        else if (line.length() != 0)
        {
          // The line is full, so it is emitted. i stays where it is, and the same word is tried
          // again on an empty line.
          lines.addElement(line.toString());
          line.setLength(0);
        }
        else
        {
          // A word wider than the line is cut at the last character that fits, at least one.
          int cut = 1;
          // Starting at 1 means even a single character wider than the line is emitted, so i
          // always moves forward.
          while (cut < word.length() && font.stringWidth(word.substring(0, cut + 1)) <= width)
            ++cut;
          lines.addElement(word.substring(0, cut));
          i += cut;
        }
      }

      // The last line of each paragraph is added even when empty, so a text ending in "\n" ends
      // with an empty line.
      lines.addElement(line.toString());

      if (end == -1)
        break;
      start = end + 1;
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Wraps and draws text from y down and returns the y just below it.
   */
  public static short drawWrapped(Graphics g, String text, int x, int y, int width, Font font)
  {
    String[] lines = wrapText(font, text, width, 0);
    drawLines(g, lines, x, y, font);
    // Every line counts one font height. For example, 3 lines of 14 px drawn from y = 20 return
    // 62.
    return (short)(y + lines.length * font.getHeight());
  }

  public static void drawLines(Graphics g, String[] lines, int x, int y, Font font)
  {
    g.setFont(font);
    for (int i = 0; i < lines.length; ++i)
      g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a box shaded from c1 to c2 (shape 0), or an arrow filled with c1 and edged with c2
   * (shape 1). vertical shades a box from top to bottom and points an arrow up (direction -1) or
   * down (1); otherwise a box shades from left to right and an arrow points left or right. The
   * last argument is 0 in every call.
   */
  public static void drawRect(Graphics g, boolean vertical, int x, int y, int w, int h,
                              int c1, int c2, int shape, int direction, int unused)
  {
    if (shape == 0)
    {
      // One 1 px strip per step, across the box for vertical shading and down the box otherwise.
      int steps = vertical ? h : w;
      for (int i = 0; i < steps; ++i)
      {
        g.setColor(blend(c1, c2, i, steps));
        if (vertical)
          g.fillRect(x, y + i, w, 1);
        else
          g.fillRect(x + i, y, 1, h);
      }
      return;
    }

    int x1, y1, x2, y2, x3, y3;
    if (vertical)
    {
      // Pointing up puts the tip on the top edge and the base on the bottom edge. Pointing down
      // swaps them.
      int tip = direction < 0 ? y : y + h - 1;
      int base = direction < 0 ? y + h - 1 : y;
      x1 = x + w / 2; y1 = tip;
      x2 = x; y2 = base;
      x3 = x + w - 1; y3 = base;
    }
    else
    {
      int tip = direction < 0 ? x : x + w - 1;
      int base = direction < 0 ? x + w - 1 : x;
      x1 = tip; y1 = y + h / 2;
      x2 = base; y2 = y;
      x3 = base; y3 = y + h - 1;
    }
    g.setColor(c1);
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
    g.setColor(c2);
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x2, y2, x3, y3);
    g.drawLine(x3, y3, x1, y1);
  }

  private static int blend(int c1, int c2, int i, int steps)
  {
    // With d = steps - 1, the first strip is exactly c1 and the last is exactly c2. A single step
    // uses d = 1, which gives c1 and avoids a division by zero. For example, steps = 3 and red
    // from 0 to 255 gives 0, 127 and 255.
    int d = steps > 1 ? steps - 1 : 1;
    int r = ((c1 >> 16 & 0xff) * (d - i) + (c2 >> 16 & 0xff) * i) / d;
    int gr = ((c1 >> 8 & 0xff) * (d - i) + (c2 >> 8 & 0xff) * i) / d;
    int b = ((c1 & 0xff) * (d - i) + (c2 & 0xff) * i) / d;
    return r << 16 | gr << 8 | b;
  }

  /**
   * The largest height up to max that holds whole lines of the font.
   */
  public static short fitHeight(Font font, short max)
  {
    int h = font.getHeight();
    // For example, max 50 and a 16 px font give 48.
    return (short)(max / h * h);
  }

  /**
   * Formats seconds as m:ss.
   */
  public static String formatTime(int seconds)
  {
    // For example, 125 gives "2:05".
    int s = seconds % 60;
    return new StringBuffer().append(seconds / 60).append(s < 10 ? ":0" : ":").append(s).toString();
  }

  /**
   * A random number from 0 to n - 1.
   */
  public static int randomInt(int n)
  {
    // n must be positive, because Random.nextInt throws for 0 or less.
    return random.nextInt(n);
  }

  /**
   * Plays the tone sequence of a sound id on a thread of its own, unless sound is off. A sound
   * already playing is cut short.
   */
  public static void playSound(int id)
  {
    // Ids outside the table, or without a sequence, play nothing and leave the current sound
    // running.
    if (muted || id < 0 || id >= tones.length || tones[id] == null)
      return;

    synchronized (tones)
    {
      soundId = id;
      if (soundThread == null)
      {
        soundThread = new Thread(new Player());
        soundThread.start();
      }
      // Wakes the player when it is idle. When it is playing, the changed soundId ends the old
      // sequence after its current note.
      tones.notify();
    }
  }

  public static void stopSound()
  {
    synchronized (tones)
    {
      // No notify is needed, because the player checks soundId before each note and then waits.
      soundId = -1;
    }
  }

  /**
   * Turns the sound off when off is true, and on otherwise.
   */
  public static void setSound(boolean off)
  {
    muted = off;
    if (off)
      stopSound();
  }

  /**
   * Plays the current sequence note by note and waits for the next one. Media errors are
   * swallowed, so a phone without sound still plays the game.
   */
  private static final class Player implements Runnable
  {
    public void run()
    {
      while (true)
      {
        byte[] sequence;
        int id;

        synchronized (tones)
        {
          // A loop, not a single wait, so an interrupt or a wake-up with no sound pending goes
          // back to waiting.
          while (soundId == -1)
          {
            try
            {
              tones.wait();
            }
            catch (InterruptedException e) {}
          }
          id = soundId;
          // Read under the same lock as id, so the sequence always belongs to the id being played.
          sequence = tones[id];
        }

        // soundId is checked before each note, so a new sound or stopSound ends this sequence at
        // the next note.
        for (int i = 0; i + 1 < sequence.length && soundId == id; i += 2)
        {
          try
          {
            // Durations are in 10 ms steps, so 12 plays for 120 ms, at volume 60. The sleep waits
            // out the note before the next one starts.
            Manager.playTone(sequence[i], sequence[i + 1] * 10, 60);
            Thread.sleep(sequence[i + 1] * 10);
          }
          catch (Exception e) {}
        }

        synchronized (tones)
        {
          // Cleared only if no other sound was asked for meanwhile. Otherwise the loop goes on
          // straight to the newer id.
          if (soundId == id)
            soundId = -1;
        }
      }
    }
  }
}
