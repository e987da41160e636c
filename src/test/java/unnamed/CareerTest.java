/*
 * Walks from the main menu into the world list, a world's track list and the car choice of a fresh
 * start, reading the screens' private fields to check what is offered and what can be chosen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4: the world list, a world's tracks, the car choice. */
public class CareerTest
{
  @Test
  public void laterWorldsStayLockedAndTracksShowTheirType() throws Exception
  {
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(26, 1000);
    short[] worlds = (short[])Phone.get(Phone.screen, "menuItems");
    assertEquals(2, worlds.length);
    assertEquals("Downtown", GameScreen.getText(worlds[0]).toString());
    Phone.press(Phone.DOWN);
    // The cursor stays on the first world because the second one is locked on a fresh start.
    assertEquals("the second world is locked", 0, Phone.cursor());

    Phone.press(Phone.FIRE);
    Phone.waitForScreen(27, 1000);
    // panelTitle holds a text id as a Short, here the chosen world's name.
    assertEquals("Downtown", GameScreen.getText(((Short)Phone.get(Phone.screen, "panelTitle")).intValue()).toString());
    short[] tracks = (short[])Phone.get(Phone.screen, "menuItems");
    assertEquals("Race", GameScreen.getText(tracks[0]).toString());
    assertEquals("Lap race", GameScreen.getText(tracks[1]).toString());
    assertEquals("Pursuit", GameScreen.getText(tracks[2]).toString());
    boolean[][] done = (boolean[][])Phone.get(Phone.screen, "trackCompleted");
    assertFalse(done[0][0] || done[0][1] || done[0][2]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(26, 1000);
  }

  @Test
  public void carChoiceCyclesTheSelectableCars() throws Exception
  {
    Phone.toMainMenu(false);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    // Three FIREs go through the world and track lists to the car choice, screen 28.
    Phone.waitForScreen(28, 1000);
    short[] names = (short[])Phone.get(Phone.screen, "carNames");
    int[] top = new int[3];
    for (int i = 0; i < 3; i++)
    {
      assertEquals(i, Phone.get(Phone.screen, "carCursor"));
      int[][] speeds = (int[][])Phone.get(Phone.screen, "carGearSpeeds");
      // A car's top speed is its last gear's speed, turned into the shown units.
      top[i] = Phone.screen.getSpeedDisplay(speeds[i][speeds[i].length - 1]);
      assertTrue(GameScreen.getText(names[i]).toString().length() > 0);
      Phone.press(Phone.RIGHT);
    }
    // The third RIGHT wraps past car 3 back to the first car, and LEFT from there wraps to the
    // last selectable one.
    assertEquals("car 3 is for pursuits only", 0, Phone.get(Phone.screen, "carCursor"));
    assertEquals("[240, 260, 225]", java.util.Arrays.toString(top));
    Phone.press(Phone.LEFT);
    assertEquals(2, Phone.get(Phone.screen, "carCursor"));
    // as a car table whose first car is for pursuits only: the second choice is then car 2
    ((int[])Phone.get(Phone.screen, "carFlags"))[0] = 0;
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);
    assertEquals(2, Phone.screen.getSelectedCar());
  }
}
