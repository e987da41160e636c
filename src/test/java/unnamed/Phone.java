package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

import com.ea.nfs10.MonkeyApp;

/** The game started as a phone starts it, in MicroEmulator's headless mode, and a user's hands. */
final class Phone
{
  /**
   * The negative key codes of the soft keys and the navigation keys, as the game's key handlers
   * receive them.
   */
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;

  interface Condition
  {
    boolean holds() throws Exception;
  }

  static GameScreen screen;

  /** Starts the MIDlet (ending one still running); the record stores stay from start to start. */
  static GameScreen start() throws Exception
  {
    stop();
    // --rms file keeps the record stores in files between starts.
    Headless.main(new String[] { "--quiet", "--device", "org/microemu/device/large/device.xml", "--rms", "file",
        "--appclassloader", "system", "com.ea.nfs10.MonkeyApp", "--propertiesjad",
        "target/classes/META-INF/MANIFEST.MF" });
    waitFor(new Condition()
    {
      public boolean holds()
      {
        // Waits for a new GameScreen, so the one from before the restart is not taken.
        return GameScreen.getInstance() != screen && GameScreen.isRunning(GameScreen.getInstance());
      }
    }, 10000);
    screen = GameScreen.getInstance();
    return screen;
  }

  static void stop() throws Exception
  {
    if (screen != null && GameScreen.isRunning(screen))
    {
      GameScreen.getApp(screen).destroyApp(true);
    }
  }

  /** Starts the game as new: no saved settings or progress. */
  static GameScreen startFresh() throws Exception
  {
    stop();
    // Removes every file and folder below user.home.
    deleteStores(new java.io.File(System.getProperty("user.home")));
    return start();
  }

  private static void deleteStores(java.io.File dir)
  {
    java.io.File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
    {
      deleteStores(files[i]);
      // Children are removed first, so each folder is empty when it is deleted.
      files[i].delete();
    }
  }

  static MonkeyApp app()
  {
    return GameScreen.getApp(screen);
  }

  static void press(int key) throws Exception
  {
    screen.keyPressed(key);
    // The pauses let the game see the press before the release.
    Thread.sleep(40);
    screen.keyReleased(key);
    Thread.sleep(40);
  }

  static void hold(int key, int ms) throws Exception
  {
    screen.keyPressed(key);
    Thread.sleep(ms);
    screen.keyReleased(key);
    Thread.sleep(40);
  }

  static void waitFor(Condition condition, long timeoutMs) throws Exception
  {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out");
      }
      // Polls every 20 ms. A condition met late still passes if the next check finds it.
      Thread.sleep(20);
    }
  }

  static void waitForScreen(final int state, long timeoutMs) throws Exception
  {
    try
    {
      waitFor(new Condition()
      {
        public boolean holds() throws Exception
        {
          return state() == state;
        }
      }, timeoutMs);
    }
    catch (AssertionError e)
    {
      // The message names the screen actually reached.
      throw new AssertionError("screen " + state() + " instead of " + state);
    }
  }

  static int cursor() throws Exception
  {
    return ((Integer)get(screen, "menuCursor")).intValue();
  }

  static int state() throws Exception
  {
    return ((Number)get(screen, "screenState")).intValue();
  }

  /** A field of the game's objects, as the code holds it. */
  static Object get(Object owner, String name) throws Exception
  {
    // A Class owner reads a static field. getDeclaredField finds only fields declared in that
    // exact class.
    Class type = owner instanceof Class ? (Class)owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner instanceof Class ? null : owner);
  }

  /** From a first start to the main menu: English, music as asked, the splash screens. */
  static void toMainMenu(boolean music) throws Exception
  {
    startFresh();
    waitForScreen(30, 5000);
    press(FIRE);
    waitForScreen(75, 2000);
    // The left soft key starts with music and the right without. The splash screens take up to 20
    // s.
    press(music ? LEFT_SOFT : RIGHT_SOFT);
    waitForScreen(25, 20000);
  }

  /**
   * Drives the race on screen to its end as a good player: steers to the inside of the curves (at
   * a pursuit's chaser while it is in reach) and takes nitro on the straights.
   */
  static void drive(long timeoutMs) throws Exception
  {
    Object race = get(screen, "raceView");
    long end = System.currentTimeMillis() + timeoutMs;
    int held = 0;
    // Drives while the race screen (0) is up.
    for (int tick = 0; state() == 0; tick++)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("the race did not end");
      }
      Thread.sleep(30);
      Car player = (Car)get(race, "player");
      if (player == null || !((Boolean)get(race, "raceStarted")).booleanValue())
      {
        continue;
      }
      int[] curves = (int[])get(race, "segmentCurve");
      int curve = curves[player.segment] != 0 ? curves[player.segment] : curves[player.nextSegment];
      // Aims 52000 toward the curve's side, or at the middle on a straight.
      int target = curve > 0 ? 52000 : curve < 0 ? -52000 : 0;
      Car chaser = (Car)get(race, "chaser");
      // A chaser ahead by less than 1500 << 16 becomes the target instead.
      if (chaser != null && chaser.position > player.position && chaser.position - player.position < 1500 << 16)
      {
        target = chaser.lane;
      }
      // The 8000 margin keeps the keys from flickering around the target.
      int key = player.lane < target - 8000 ? RIGHT : player.lane > target + 8000 ? LEFT : 0;
      // Keys change only on a new direction, so steering is held across ticks.
      if (key != held)
      {
        if (held != 0)
        {
          screen.keyReleased(held);
        }
        if (key != 0)
        {
          screen.keyPressed(key);
        }
        held = key;
      }
      // Every tenth tick on a straight, nitro is taken if the score is at least 20 << 16 and no
      // boost runs.
      if (curves[player.segment] == 0 && tick % 10 == 0 && ((Integer)get(race, "score")).intValue() >= 1310720
          && !((Boolean)get(race, "boosting")).booleanValue())
      {
        press(UP);
      }
    }
    if (held != 0)
    {
      screen.keyReleased(held);
    }
  }
}
