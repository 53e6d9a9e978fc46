/**
 * Layout constants shared by the canvas and the engine.
 */
public interface Layout
{
  /**
   * Height of the text area of the in-game message box (box y 26 to 150): five text rows, so the
   * scroll arrow below it stays inside the box even with a title line.
   */
  public static final int textHeight = 5 * GameCanvas.lineHeight;
}
