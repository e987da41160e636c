/*
 * Plays the game's pursuit race through simulated key presses, waiting for numbered screen states
 * and reading the game's fields between steps. toFirstPursuit and winFirstPursuit are shared steps
 * that begin at the main menu. The first test writes a saved career into the record store and
 * restarts so the game loads it. It then checks that a won pursuit is saved, that a second win
 * changes nothing, and that a confirmed reset clears it. The second test lets the race clock run
 * out instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 6, 8 and 15: a pursuit won and lost, the next world unlocked and kept. */
public class PursuitTest
{
  /**
   * Reads the takedown count from the current screen's race view; the cast fails if that value is
   * not an Integer.
   */
  private static int takedowns() throws Exception
  {
    return ((Integer)Phone.get(Phone.get(Phone.screen, "raceView"), "takedowns")).intValue();
  }

  private static void toFirstPursuit() throws Exception
  {
    Phone.press(Phone.FIRE);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(27, 1000);
    // Two downs and then fire choose the third entry of the list shown in state 27, and the
    // assertion checks that this entry puts car 3 in play.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);
    assertEquals("the pursuit gives car 3", 3, Phone.screen.getSelectedCar());
  }

  private static void winFirstPursuit() throws Exception
  {
    toFirstPursuit();
    Phone.drive(200000);
    Phone.waitForScreen(4, 1000);
    // The win is expected with exactly 4 takedowns, while the lost case below checks for fewer
    // than 4.
    assertEquals(4, takedowns());
    assertTrue(((Boolean)Phone.get(Phone.screen, "pursuitWon")).booleanValue());
    Phone.press(Phone.FIRE);
  }

  @Test
  public void pursuitWonCompletesTheWorldAndOpensTheNextForGood() throws Exception
  {
    // a saved career: the first world's race and lap race won
    Phone.toMainMenu(false);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The record holds an int, a byte and six booleans in this order. Only the first two booleans
    // are set, so the pursuit, read back later as trackCompleted[0][2], is still open.
    out.writeInt(166);
    out.writeByte(0);
    boolean[] done = { true, true, false, false, false, false };
    for (int i = 0; i < done.length; i++)
    {
      out.writeBoolean(done[i]);
    }
    // Under MIDP, setRecord throws InvalidRecordIDException when record 1 does not exist, so the
    // store must already hold that record. Phone.start then makes the game read the edited bytes.
    RecordStore store = RecordStore.openRecordStore("gamedata", true);
    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    Phone.start();
    Phone.waitForScreen(75, 5000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 20000);

    winFirstPursuit();
    Phone.waitForScreen(78, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(79, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(26, 1000);
    Phone.press(Phone.DOWN);
    assertEquals("the second world is open", 1, Phone.get(Phone.screen, "menuCursor"));

    // The restart shows that the unlock was written to the store and not only held in memory.
    Phone.start();
    Phone.waitForScreen(75, 5000);
    assertEquals(1, ((Byte)Phone.get(Phone.screen, "progress")).byteValue());
    assertTrue(((boolean[][])Phone.get(Phone.screen, "trackCompleted"))[0][2]);

    // won again, the pursuit of a completed world asks for a retry and opens no further world
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 20000);
    winFirstPursuit();
    // State 82 here, instead of the 78 seen after the first win, shows that the repeated win took
    // the retry path.
    Phone.waitForScreen(82, 1000);
    Phone.start();
    Phone.waitForScreen(75, 5000);
    assertEquals(1, ((Byte)Phone.get(Phone.screen, "progress")).byteValue());

    // job 9: resetting the progress, once confirmed, locks the second world again
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 20000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(29, 1000);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    // On the first pass the right soft key returns to state 29 and leaves progress at 1. Only the
    // left soft key, on the second pass, clears it.
    Phone.waitForScreen(76, 1000);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(29, 1000);
    assertEquals(1, ((Byte)Phone.get(Phone.screen, "progress")).byteValue());
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(76, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(29, 1000);
    Phone.start();
    Phone.waitForScreen(75, 5000);
    assertEquals(0, ((Byte)Phone.get(Phone.screen, "progress")).byteValue());
    assertFalse(((boolean[][])Phone.get(Phone.screen, "trackCompleted"))[0][2]);
  }

  @Test
  public void pursuitLostWhenTheTimeRunsOutOffersARetry() throws Exception
  {
    Phone.toMainMenu(false);
    toFirstPursuit();
    // keyPressed without a release holds the key for the whole race, which runs until its clock
    // ends it; the long wait allows for that, and the clock is checked as 0 below.
    Phone.screen.keyPressed(Phone.DOWN);
    Phone.waitForScreen(4, 170000);
    Phone.screen.keyReleased(Phone.DOWN);
    Object race = Phone.get(Phone.screen, "raceView");
    assertEquals(0, ((Integer)Phone.get(race, "raceTimeLeft")).intValue());
    assertTrue(takedowns() < 4);
    assertFalse(((Boolean)Phone.get(Phone.screen, "pursuitWon")).booleanValue());
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(82, 1000);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(0, 1000);
    // race is the view read before the retry, so this shows that the same view was set to load
    // again.
    assertFalse("the pursuit loads again", ((RaceScreen)race).isLoaded());
  }
}
