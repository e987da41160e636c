/*
 * Drives the main menu with key presses and checks, through private fields, its wrap-around
 * cursor, the options, help and about screens, the More games catalog and the exit question that
 * ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 11, 12 and 13: the main menu, help and about, More games and the exit. */
public class MenuTest
{
  @Test
  public void mainMenuWrapsAroundAndSelects() throws Exception
  {
    Phone.toMainMenu(false);
    short[] items = (short[])Phone.get(Phone.screen, "menuItems");
    assertEquals("Play", GameScreen.getText(items[0]).toString());
    assertEquals("More games", GameScreen.getText(items[1]).toString());
    assertEquals("Exit", GameScreen.getText(items[items.length - 1]).toString());
    assertEquals(6, Phone.get(Phone.screen, "leftAction"));
    assertEquals(7, Phone.get(Phone.screen, "rightAction"));

    Phone.press(Phone.UP);
    // UP from the first item wraps to the last; three DOWNs from there wrap through 0 to item 2.
    assertEquals(items.length - 1, Phone.cursor());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(2, Phone.cursor());
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(29, 1000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 1000);
    assertEquals("the menu comes back where it was", 2, Phone.cursor());
  }

  @Test
  public void moreGamesShowsTheCatalogAndBackReturns() throws Exception
  {
    Phone.toMainMenu(false);
    MenuScreen more = (MenuScreen)Phone.get(Phone.screen, "menu");
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // The catalog is a MenuScreen over the main menu: it takes the keys while active, and the
    // screen state is still 25 when it closes.
    assertTrue(more.isActive());
    Phone.press(Phone.DOWN);
    assertEquals(1, Phone.get(more, "cursor"));
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(more.isActive());
    assertEquals(25, Phone.state());
    assertEquals(1, Phone.cursor());
  }

  @Test
  public void helpTurnsItsPagesAndAboutShowsTheVersion() throws Exception
  {
    Phone.toMainMenu(false);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // Item 3 opens help, screen 50; pageLabel joins the page number and the page count with a
    // slash.
    Phone.waitForScreen(50, 1000);
    byte pages = ((Byte)Phone.get(Phone.screen, "pageCount")).byteValue();
    assertTrue(pages > 1);
    assertEquals("1/" + pages, Phone.get(Phone.screen, "pageLabel").toString());
    Phone.press(Phone.RIGHT);
    assertEquals("2/" + pages, Phone.get(Phone.screen, "pageLabel").toString());
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    // LEFT on the first page leaves the page index at 0 rather than wrapping.
    assertEquals(0, ((Byte)Phone.get(Phone.screen, "pageIndex")).byteValue());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 1000);

    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(51, 1000);
    // The about text is read from GameScreen's static currentText.
    assertTrue(Phone.get(GameScreen.class, "currentText").toString().endsWith("Version 1.0.0"));
  }

  @Test
  public void exitAsksAndEndsTheMidlet() throws Exception
  {
    Phone.toMainMenu(false);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(89, 1000);
    // RIGHT_SOFT on the question goes back to the menu; LEFT_SOFT confirms it.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 1000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(89, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds() throws Exception
      {
        // The MIDlet has ended once the game's screen stops running, the app still holds that
        // screen and MicroEmulator has no context left for it.
        return !GameScreen.isRunning(Phone.screen) && Phone.get(Phone.app(), "screen") != null
            && org.microemu.MIDletBridge.getMIDletContext(Phone.app()) == null;
      }
    }, 2000);
  }
}
