/*
 * Wires the MIDlet lifecycle to one game screen built in the constructor. startApp shows it, loads
 * it and starts its loop on the first call only, and resumes it when paused; pauseApp and
 * destroyApp pass on to it.
 */
package com.ea.nfs10;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RegStarter;
import unnamed.Bootstrap;
import unnamed.GameScreen;

public final class MonkeyApp extends MIDlet 
{
  private Display display;
  private GameScreen screen;
  private boolean started = false;
  
  public MonkeyApp() 
  {
    Bootstrap.init(this);
    
    this.started = false;
    this.display = Display.getDisplay(this);
    GameScreen.createInstance(this);
    this.screen = GameScreen.getInstance();    
  }
  
  public final void startApp()
  {
    RegStarter.start(this);
    
    // a start after a pause finds the game current already: setting it again would hide it
    if (this.display.getCurrent() != this.screen)
    this.display.setCurrent(this.screen);

    // Only the first start loads and starts the loop; later starts after a pause fall through to
    // the resume check.
    if (!this.started) 
    {
      this.screen.finishLoading();
      this.started = true;
      this.screen.startGameLoop();
    }

    if (this.screen.isPaused()) 
    {
      this.screen.resumeGame();
    }
  }
  
  public final void pauseApp() 
  {
    if (screen != null)
    {
      screen.pauseGame();
    }
  }
  
  public final void destroyApp(boolean unconditional) 
  {
    if (screen != null)
    {
      screen.releaseResources();
    }
    
    // Tells the platform the MIDlet is destroyed, once the screen's resources are released.
    notifyDestroyed();
  }
}
