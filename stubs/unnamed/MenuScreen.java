package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the publisher's "More games" screen, an ad service that is not rebuilt here.
 * It shows the game titles of the catalog (one a line) over the backdrop it was given; up and
 * down move between them, and the back soft key closes it.
 */
public final class MenuScreen
{
  private int width;
  private int height;
  private Object[] images;
  private Vector titles = new Vector();
  private boolean active = false;
  private int cursor = 0;

  public MenuScreen(int width, int height)
  {
    resize(width, height);
  }

  public final void resize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final void setImages(Object[] images)
  {
    this.images = images;
  }

  public final void setResource(byte[] catalog)
  {
    this.titles = catalog == null ? new Vector() : Assets.split(new String(catalog), '\n');
  }

  public final boolean isReady()
  {
    return this.titles.size() > 0;
  }

  public final void show(String page)
  {
    this.cursor = 0;
    this.active = true;
  }

  public final boolean isActive()
  {
    return this.active;
  }

  public final void handleKey(int code)
  {
    int n = this.titles.size();
    if (code == -7)
    {
      this.active = false;
    }
    else if (code == -1 || code == Canvas.KEY_NUM2)
    {
      this.cursor = (this.cursor + n - 1) % n;
    }
    else if (code == -2 || code == Canvas.KEY_NUM8)
    {
      this.cursor = (this.cursor + 1) % n;
    }
  }

  public final void tick()
  {
  }

  public final void draw(Graphics g)
  {
    g.setClip(0, 0, this.width, this.height);
    g.setColor(0);
    g.fillRect(0, 0, this.width, this.height);
    if (this.images != null && this.images[0] != null)
    {
      g.drawImage((Image)this.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(font);
    int rowH = font.getHeight() + 6;
    int y = 30;
    for (int i = 0; i < this.titles.size(); i++)
    {
      if (i == this.cursor)
      {
        g.setColor(0xF0A020);
        g.fillRect(10, y - 3, this.width - 20, rowH);
      }
      g.setColor(0xFFFFFF);
      g.drawString((String)this.titles.elementAt(i), this.width >> 1, y, Graphics.TOP | Graphics.HCENTER);
      y += rowH;
    }
    g.drawString(GameScreen.getText(2).toString(), this.width - 4, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
  }
}
