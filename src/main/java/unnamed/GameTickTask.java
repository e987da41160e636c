/*
 * Runs on each timer tick. Once the screen stops running, it cancels itself and destroys the app.
 * Otherwise it passes the elapsed milliseconds to the key update, unless the screen is suspended,
 * and repaints unless a paint is still pending.
 */
package unnamed;

import java.util.TimerTask;

/** The game loop: hands the time since its last run to the game, and repaints. */
final class GameTickTask extends TimerTask
{
  private final GameScreen screen;
  private long lastRun = 0L;

  GameTickTask(GameScreen screen)
  {
    this.screen = screen;
  }

  public final void run()
  {
    if (!GameScreen.isRunning(this.screen))
    {
      cancel();
      GameScreen.getApp(this.screen).destroyApp(true);
      return;
    }
    long now = System.currentTimeMillis();
    // The first run has no earlier time to measure from, so it passes 0.
    int delta = this.lastRun == 0L ? 0 : (int)(now - this.lastRun);
    this.lastRun = now;
    if (!GameScreen.isSuspended(this.screen))
    {
      this.screen.updateKeys(delta);
    }
    if (!GameScreen.isDrawing(this.screen))
    {
      GameScreen.markDrawing(this.screen);
      this.screen.repaint();
      this.screen.serviceRepaints();
    }
  }
}
