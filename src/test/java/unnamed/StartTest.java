/*
 * Starts the game with an empty store and checks the first-start choices: language, then music,
 * then the order of states up to the main menu. A later start must keep the chosen language and
 * ask only about music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Jobs 1, 10 and 15: the start, the language chosen at the first start, the settings kept. */
public class StartTest
{
  @Test
  public void firstStartAsksLanguageAndMusicThenShowsSplashesAndMenu() throws Exception
  {
    Phone.startFresh();
    Phone.waitForScreen(30, 5000);
    assertEquals("English", Bootstrap.lookupText(0, 0, null).toString());
    assertEquals("Deutsch", Bootstrap.lookupText(1, 0, null).toString());
    // Down and then fire pick the second language, so every text checked afterwards is in German.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(75, 2000);
    assertEquals("Musik einschalten?", GameScreen.getText(45).toString());
    Phone.press(Phone.RIGHT_SOFT);
    assertFalse(Assets.isMusicOn());

    // Each state is recorded once, in the order it was first seen. Integer.equals lets a state
    // seen over many polls count once, and the list ends at 25.
    final Vector seen = new Vector();
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds() throws Exception
      {
        Integer state = new Integer(Phone.state());
        if (!seen.contains(state))
        {
          seen.addElement(state);
        }
        return state.intValue() == 25;
      }
    }, 20000);
    assertEquals("[1, 2, 3, 5, 25]", seen.toString());
    assertEquals("Hauptmenü", GameScreen.getText(20).toString());

    // the next start keeps the language and asks for the music only
    Phone.start();
    Phone.waitForScreen(75, 5000);
    assertEquals("Hauptmenü", GameScreen.getText(20).toString());
    Phone.press(Phone.LEFT_SOFT);
    assertTrue(Assets.isMusicOn());
    Phone.waitForScreen(1, 2000);
  }
}
