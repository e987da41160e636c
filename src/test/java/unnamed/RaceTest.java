/*
 * Plays the first race of the first world through key presses and checks the race state, the
 * results, and the retry or next-race flow. It also drives the pause menu and the pauses the phone
 * itself triggers. Each test begins at the main menu. startFirstRace brings the game to a race
 * whose raceStarted flag is set and returns that race view. race, waitUntilLoaded and image read
 * the current screen's fields while the game runs, and image slots are checked by index to see
 * which sprites each race has loaded.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 5, 7, 8 and 14: a race to its results, the pause menu, a pause by the phone. */
public class RaceTest
{
  private static RaceScreen race() throws Exception
  {
    return (RaceScreen)Phone.get(Phone.screen, "raceView");
  }

  /** From the main menu to the first race of the first world, with the first car, until it drives. */
  static RaceScreen startFirstRace() throws Exception
  {
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(28, 1000);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);
    // Reaching state 0 does not by itself mean the race is driving, so the poll also waits for
    // raceStarted before the view is returned.
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds() throws Exception
      {
        return ((Boolean)Phone.get(race(), "raceStarted")).booleanValue();
      }
    }, 20000);
    return race();
  }

  private static void waitUntilLoaded() throws Exception
  {
    Phone.waitFor(new Phone.Condition()
    {
      public boolean holds() throws Exception
      {
        return race().isLoaded();
      }
    }, 20000);
  }

  private static Image image(int id) throws Exception
  {
    // Indexes the resources' images array directly; a null slot means that image is not loaded,
    // which the first test uses to see the rival images being swapped.
    return ((Image[])Phone.get(Phone.screen.getResources(), "images"))[id];
  }

  @Test
  public void raceRunsToTheResultsAndTheNextRaceLoadsOtherRivals() throws Exception
  {
    Phone.toMainMenu(false);
    RaceScreen race = startFirstRace();
    Car player = (Car)Phone.get(race, "player");
    // Before the start line is crossed the lap is -1, yet the counter already reads lap 1 of 3.
    assertEquals("behind the start line", -1, player.lap);
    assertEquals("Lap 1/3", Phone.get(race, "lapCountText").toString());
    assertNotNull("car 0's rivals", image(16));

    Phone.drive(240000);
    Phone.waitForScreen(4, 1000);
    assertEquals(3, player.lap);
    assertTrue(player.finished);
    assertEquals("Lap 3/3", Phone.get(race, "lapCountText").toString());
    // place counts from 0: rankedCars[place] is the player and the text shows place + 1, so a win
    // gives place 0 and "Position 1/4".
    Car[] ranked = (Car[])Phone.get(race, "rankedCars");
    int place = ((Integer)Phone.get(Phone.screen, "playerPlace")).intValue();
    assertEquals(player, ranked[place]);
    assertEquals("Position " + (place + 1) + "/4", race.getPositionText().toString());
    int[] times = (int[])Phone.get(Phone.screen, "resultTimes");
    // resultTimes must be in non-decreasing order, each time no smaller than the one before it.
    for (int i = 1; i < times.length; i++)
    {
      assertTrue(times[i - 1] <= times[i]);
    }

    // a won race completes its track, a lost one offers a retry; either way on to the lap race
    Phone.press(Phone.FIRE);
    boolean[][] done = (boolean[][])Phone.get(Phone.screen, "trackCompleted");
    // Which branch runs depends on how the drive ended. Both branches must reach state 27 before
    // the lap race is picked.
    if (place == 0)
    {
      Phone.waitForScreen(78, 1000);
      assertTrue(done[0][0]);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForScreen(27, 1000);
    }
    else
    {
      Phone.waitForScreen(82, 1000);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForScreen(26, 1000);
      Phone.press(Phone.FIRE);
      Phone.waitForScreen(27, 1000);
    }
    // One down and then fire picks the second entry of the list in state 27, the lap race, and
    // fire in state 28 starts it with the first car.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(28, 1000);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);
    waitUntilLoaded();
    assertNull("car 0's rivals are dropped", image(16));
    assertNotNull("car 2's rivals are loaded", image(26));
    assertNotNull("the player's car stays", image(23));
  }

  @Test
  public void pauseMenuResumesRestartsAndQuits() throws Exception
  {
    Phone.toMainMenu(false);
    startFirstRace();
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(25, 1000);
    // The pause menu lists these five text ids, and fire on the first one resumes the race in
    // state 0.
    assertEquals("[38, 24, 34, 37, 39]", java.util.Arrays.toString((short[])Phone.get(Phone.screen, "menuItems")));
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(25, 1000);
    // Two ups from the first item choose the entry that leads to state 81. The left soft key there
    // confirms, and the race has to load again.
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(81, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(0, 1000);
    assertTrue("the race loads again", !race().isLoaded());
    waitUntilLoaded();

    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(25, 1000);
    // One up chooses the entry that leads to state 88. Confirming there ends on a menu whose first
    // item is 25, the main menu.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(88, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(25, 1000);
    assertEquals("the main menu", 25, ((short[])Phone.get(Phone.screen, "menuItems"))[0]);
  }

  @Test
  public void phonePauseBringsTheRaceBackOnItsPauseMenu() throws Exception
  {
    Phone.toMainMenu(false);
    startFirstRace();
    // as MicroEmulator does when its window is minimized and restored
    org.microemu.MIDletBridge.getMIDletAccess(Phone.app()).pauseApp();
    assertTrue(Phone.screen.isPaused());
    Thread.sleep(200);
    org.microemu.MIDletBridge.getMIDletAccess(Phone.app()).startApp();
    Phone.waitForScreen(25, 2000);
    assertEquals("the pause menu", 38, ((short[])Phone.get(Phone.screen, "menuItems"))[0]);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);

    // hideNotify followed by showNotify must also end on the pause menu, just as the MIDlet pause
    // did.
    Phone.screen.hideNotify();
    Phone.screen.showNotify();
    Phone.waitForScreen(25, 2000);
  }
}
