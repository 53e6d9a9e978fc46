import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A row of choices with one selected item. A menu stacks its labels one under another and moves
 * with UP/2 and DOWN/8; a list puts them side by side and moves with LEFT/4 and RIGHT/6. The
 * selection stops at the first and last items. It does not wrap.
 */
public final class MenuWidget
{
  /**
   * Read on every call, so callers may change entries or replace the array at any time.
   */
  public String[] labels;
  /**
   * Index into labels. It starts at 0 and only moves within 0 to length - 1 through handleKey.
   */
  public byte selected;

  private short width;
  private Font font;
  private boolean vertical;
  /**
   * One row: the font height plus 1 px above and below for the selection bar.
   */
  private int rowHeight;

  private MenuWidget(short width, Font font, boolean vertical)
  {
    this.width = width;
    this.font = font;
    this.vertical = vertical;
    rowHeight = font.getHeight() + 2;
  }

  public static final MenuWidget createMenu(short width, Font font)
  {
    return new MenuWidget(width, font, true);
  }

  public static final MenuWidget createList(short width, Font font)
  {
    return new MenuWidget(width, font, false);
  }

  /**
   * A list is always one row high, even before its labels are set, because state 15 measures it
   * in the static initialiser.
   */
  public final int height()
  {
    if (!vertical)
      return rowHeight;

    // A menu with no labels takes no height.
    return labels == null ? 0 : labels.length * rowHeight;
  }

  /**
   * Returns "" when the selection moved, the selected label itself on FIRE, and null for any other
   * key, including a move past either end.
   */
  public final String handleKey(int key)
  {
    if (labels == null || labels.length == 0)
      return null;

    boolean back, forward;

    if (vertical)
    {
      back = key == Canvas.UP || key == Canvas.KEY_NUM2;
      forward = key == Canvas.DOWN || key == Canvas.KEY_NUM8;
    }
    else
    {
      back = key == Canvas.LEFT || key == Canvas.KEY_NUM4;
      forward = key == Canvas.RIGHT || key == Canvas.KEY_NUM6;
    }

    // At either end the move is ignored, and the key still falls through to the FIRE check.
    if (back && selected > 0)
    {
      selected--;
      return "";
    }

    if (forward && selected < labels.length - 1)
    {
      selected++;
      return "";
    }

    // selected is public, so it is checked against labels before indexing.
    if (key == Canvas.FIRE && selected >= 0 && selected < labels.length)
      return labels[selected];

    return null;
  }

  /**
   * Draws inside y..y + height() only. The caller's clip and translation are left alone; the font
   * is set for the labels and put back afterwards.
   */
  public final void paint(Graphics g, int y)
  {
    if (labels == null || labels.length == 0)
      return;

    Font oldFont = g.getFont();
    g.setFont(font);

    int count = labels.length;
    // A menu centres each label in the full width. A list splits the width into equal cells.
    int cellWidth = vertical ? width : width / count;

    // In a list, spare pixels from width / count stay empty at the right. For example, 121 px and
    // 3 labels give 40 px cells.
    for (int i = 0; i < count; ++i)
    {
      String label = labels[i];

      // A null label leaves its row or cell empty but keeps its position and index.
      if (label == null)
        continue;

      int cellX = vertical ? 0 : i * cellWidth;
      int rowY = vertical ? y + i * rowHeight : y;
      int centreX = cellX + cellWidth / 2;

      if (i == selected)
      {
        // The bar is 12 px wider than the label but never leaves its cell.
        int barWidth = font.stringWidth(label) + 12;
        // The cap keeps 1 px free on each side of a list cell.
        if (barWidth > cellWidth - 2)
          barWidth = cellWidth - 2;

        g.setColor(0x2050b0);
        g.fillRect(centreX - barWidth / 2, rowY, barWidth, rowHeight);
        g.setColor(0x80a0ff);
        g.drawRect(centreX - barWidth / 2, rowY, barWidth - 1, rowHeight - 1);
        g.setColor(0xffff00);
      }
      else
        g.setColor(0xffffff);

      // Drawn 1 px below the bar top, inside the row's margin.
      g.drawString(label, centreX, rowY + 1, Graphics.TOP | Graphics.HCENTER);
    }

    g.setFont(oldFont);
  }
}
