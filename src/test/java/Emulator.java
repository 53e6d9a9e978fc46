import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real AppMidlet in MicroEmulator's headless mode, in this JVM, with the
 * phone profile from stubs/ and memory record stores, and drives its canvas with key codes.
 */
public final class Emulator
{
  public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4;
  public static final int UP = -11, DOWN = -12, LEFT = -13, RIGHT = -14, FIRE = -15;

  public static AppMidlet midlet;
  public static GameCanvas canvas;

  /**
   * Starts the MIDlet once per JVM (again after it has ended), then skips the splash screens or
   * quits a round, and waits for the main menu.
   */
  public static void toMenu() throws Exception
  {
    if (midlet == null)
    {
      // With the system class loader the MIDlet runs on the tests' own classes, so the tests can
      // read and set its statics.
      Headless.main(new String[] { "--usesystemclassloader", "--device", "phone/device.xml", "AppMidlet" });
      midlet = (AppMidlet)MIDletBridge.getCurrentMIDlet();
      waitShown();
    }
    else if (!running())
      restart();

    // A round left running is quit through the pause menu; the screens after a round lead on to
    // the menu or to the next round.
    for (int i = 0; i < 8 && canvas.state > 2; ++i)
    {
      int state = canvas.state;
      if (state == 3)
      {
        // The message box is closed first, so the soft key reaches the pause menu.
        closeMessage();
        key(LEFT_SOFT);
        waitState(4);
        // Three steps down is Quit. Left then fire answers Yes in the confirm screen (state 20).
        keys(DOWN, 3);
        key(FIRE);
        waitState(20);
        key(LEFT);
        key(FIRE);
      }
      else if (state == 26 || state == 27)
      {
        key(DOWN);
        key(FIRE);
      }
      else
        key(state == 7 || state == 10 || state == 21 ? LEFT_SOFT : FIRE);
      Thread.sleep(200);
    }

    // Fire skips the first two splash screens. The last one is left to its timer, so that no key
    // reaches the menu.
    long end = System.currentTimeMillis() + 5000;
    while (canvas.state < 2 && GameCanvas.splashIndex < 2 && System.currentTimeMillis() < end)
    {
      if (canvas.state == 1 && GameCanvas.splashIndex >= 0)
        canvas.keyPressed(FIRE);
      Thread.sleep(100);
    }
    waitState(2);
  }

  /**
   * Starts the MIDlet again in the same emulator, so it keeps its record stores. The splash images
   * the canvas dropped are given back the empty array a new VM would start with.
   */
  public static void restart() throws Exception
  {
    MIDlet old = midlet;
    // The canvas dropped its splash images, so it gets back an empty array like the one a new VM
    // starts with.
    GameCanvas.splashImages = new Image[3];
    ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet = (AppMidlet)MIDletBridge.getCurrentMIDlet();
    // If the current MIDlet is still the same instance, the restart did not happen.
    if (midlet == old)
      throw new AssertionError("MIDlet not restarted");
    waitShown();
  }

  private static void waitShown() throws Exception
  {
    // Polls until the canvas is shown; there is no time limit.
    while ((canvas = (GameCanvas)midlet.display.getCurrent()) == null)
      Thread.sleep(20);
  }

  public static boolean running()
  {
    return MIDletBridge.getCurrentMIDlet() == midlet;
  }

  /**
   * Presses a key and waits two frames, so the frame loop has taken it.
   */
  public static void key(int code) throws Exception
  {
    canvas.keyPressed(code);
    Thread.sleep(120);
  }

  public static void keys(int code, int times) throws Exception
  {
    for (int i = 0; i < times; ++i)
      key(code);
  }

  public static void waitState(int state) throws Exception
  {
    // Fails after 15 seconds and reports the state the canvas is stuck in.
    long end = System.currentTimeMillis() + 15000;
    while (canvas.state != state)
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("state " + canvas.state + ", expected " + state);
      Thread.sleep(20);
    }
  }

  /**
   * Chooses a main menu item by its position.
   */
  public static void menu(int item) throws Exception
  {
    waitState(2);
    // Up at the first item does nothing, so eight presses reach item 0 from any of the eight
    // items.
    keys(UP, 8);
    keys(DOWN, item);
    key(FIRE);
  }

  /**
   * Chooses Campaign (item 0) or Endless (item 1) with the first character and waits for play,
   * past any opening message. With no saved game and no upgrade, the campaign starts at level 1.
   */
  public static GameEngine play(int item) throws Exception
  {
    toMenu();
    // Writes zero to set 1 (the upgrade) and set 2 (the saved game), so the round starts at level
    // 1.
    Storage.writeInt(1, 0, 0, 0);
    Storage.writeInt(2, 0, 0, 0);
    menu(item);
    waitState(17);
    key(FIRE);
    waitState(3);
    closeMessage();
    return canvas.ticker;
  }

  /**
   * Waits in play until a message box being opened is open, then closes it with fire.
   */
  public static void closeMessage() throws Exception
  {
    GameEngine engine = canvas.ticker;
    // A positive offset means the box is still opening, and 0 means it is open. For a negative
    // offset no key is sent.
    while (engine.menuOffset > 0)
      Thread.sleep(20);
    if (engine.menuOffset == 0)
      key(FIRE);
  }
}
