package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the hook of an outside registration service, which cannot be had here.
 * startApp calls it at every start and reads no result: it does nothing, so the start goes on.
 */
public final class RegStarter
{
  public static void start(MIDlet midlet)
  {
  }
}
