package unnamed;

import javax.microedition.lcdui.Display;

/** Vibration, through the host's display of the game's MIDlet. */
public final class Haptics
{
  public static Haptics create()
  {
    return new Haptics();
  }

  public final void pulse(int ms)
  {
    Display.getDisplay(Bootstrap.midlet).vibrate(ms);
  }
}
