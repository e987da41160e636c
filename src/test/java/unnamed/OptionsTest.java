/*
 * Switches each option off from a start with music on, picks another language from the options,
 * then restarts with the record stores kept to check that all of it was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 9, 10 and 15: the options, the language from the options, the settings kept. */
public class OptionsTest
{
  private static boolean flag(String name) throws Exception
  {
    return ((Boolean)Phone.get(Phone.screen, name)).booleanValue();
  }

  private static void toOptions() throws Exception
  {
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(29, 1000);
  }

  @Test
  public void optionsSwitchAndAreKeptToTheNextStart() throws Exception
  {
    Phone.toMainMenu(true);
    toOptions();
    short[] items = (short[])Phone.get(Phone.screen, "menuItems");
    // The option items' text ids in order; the first four each flip one setting on FIRE, the fifth
    // opens the language list.
    assertEquals("[30, 31, 54, 50, 1, 28]", java.util.Arrays.toString(items));
    Phone.press(Phone.FIRE);
    assertFalse(Assets.isMusicOn());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertFalse(flag("vibrationOn"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertFalse(flag("soundEnabled"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertFalse(flag("useKph"));
    // With useKph off the same speed is shown in the other units.
    assertEquals(62, Phone.screen.getSpeedDisplay(100 << 17));

    // language from the options: back to the options, in the new language
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(31, 1000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(29, 1000);
    assertEquals("Optionen", GameScreen.getText(24).toString());

    Phone.start();
    // A restart with a saved language reaches screen 75 with no key press on the language screen
    // 30.
    Phone.waitForScreen(75, 5000);
    assertFalse(flag("vibrationOn"));
    assertFalse(flag("soundEnabled"));
    assertFalse(flag("useKph"));
    assertEquals("Optionen", GameScreen.getText(24).toString());
  }
}
