package unnamed;

import javax.microedition.lcdui.Graphics;

/** An animation: a sprite of the sprite table whose frames run on with time. */
public final class Sprite
{
  public boolean active;
  public int spriteId = -1;
  public int frame;
  private int elapsed;
  private boolean loop;
  private final Assets assets;

  Sprite(Assets assets)
  {
    this.assets = assets;
  }

  // restart: from the first frame; else the sprite is switched and its frame runs on
  public final void play(int sprite, boolean restart, boolean loop)
  {
    this.spriteId = sprite;
    this.loop = loop;
    this.active = true;
    if (restart || this.frame >= Assets.frameCount(sprite))
    {
      this.frame = 0;
      this.elapsed = 0;
    }
  }

  // A sprite that does not loop stops on its last frame, no longer active
  public final void update(int ms)
  {
    if (this.spriteId < 0 || !this.active)
    {
      return;
    }
    this.elapsed += ms;
    int time;
    while (this.elapsed >= (time = Assets.frameTime(this.spriteId, this.frame)))
    {
      this.elapsed -= time;
      if (this.frame + 1 < Assets.frameCount(this.spriteId))
      {
        this.frame++;
      }
      else if (this.loop)
      {
        this.frame = 0;
      }
      else
      {
        this.active = false;
        return;
      }
    }
  }

  public final void draw(Graphics g, int x, int y)
  {
    if (this.spriteId >= 0)
    {
      this.assets.drawAssetFrame(g, this.spriteId, this.frame, x, y);
    }
  }
}
