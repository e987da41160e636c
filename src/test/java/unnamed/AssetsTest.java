/*
 * Runs sprite animations on the table the started game loaded, and flips the music switch from a
 * race's pause menu to check that the current track's player starts and stops with it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sprites' frames and the music's switch, as a race plays them. */
public class AssetsTest
{
  @Test
  public void spriteFramesRunOnAndAOneShotEnds() throws Exception
  {
    Phone.startFresh();
    Sprite sparks = Phone.screen.getResources().createSprite();
    sparks.play(63, true, false);
    // Frame 0 of sprite 63 must last over 50 ms and at most 90 ms for these asserts; a one-shot
    // sprite stops on its last frame.
    sparks.update(50);
    assertEquals(0, sparks.frame);
    sparks.update(40);
    assertEquals(1, sparks.frame);
    sparks.update(200);
    assertFalse("a one-shot sprite ends", sparks.active);

    Sprite flame = Phone.screen.getResources().createSprite();
    flame.play(62, true, true);
    flame.update(90);
    assertEquals(1, flame.frame);
    // With restart false the frame and the elapsed time carry over, so sprite 61 needs two frames
    // or more for frame 1 to stay.
    flame.play(61, false, true);
    assertEquals("switching keeps the frame running", 1, flame.frame);
    flame.update(160);
    assertTrue(flame.active);
    assertEquals(1, flame.frame);
    flame.play(61, true, true);
    assertEquals(0, flame.frame);
  }

  private static boolean playing() throws Exception
  {
    Player[] tracks = (Player[])Phone.get(Assets.class, "tracks");
    int current = ((Integer)Phone.get(Assets.class, "currentTrack")).intValue();
    return current >= 0 && tracks[current] != null && tracks[current].getState() == Player.STARTED;
  }

  private static void switchMusicInPause() throws Exception
  {
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(25, 1000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(29, 1000);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(25, 1000);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(0, 1000);
  }

  @Test
  public void raceMusicFollowsTheSwitch() throws Exception
  {
    Phone.toMainMenu(false);
    RaceTest.startFirstRace();
    assertFalse(playing());
    switchMusicInPause();
    assertTrue(Assets.isMusicOn());
    assertTrue(playing());
    switchMusicInPause();
    assertFalse(playing());
  }
}
