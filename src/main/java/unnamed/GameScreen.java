/*
 * Runs the game's full-screen MIDP canvas. It loads car, world and road tables from packed
 * resources, keeps settings and track progress in two RMS record stores, and drives every non-race
 * screen as a state machine held in screenState, handing control to a RaceScreen while a race
 * runs. startGameLoop schedules a GameTickTask every 10 ms. keyPressed and keyReleased queue key
 * events, updateKeys folds them into bit masks and hands them to handleAction, and paint draws
 * whatever state is current. Only setScreen assigns screenState, and it also builds the menu
 * items, panel title, wrapped text and soft-key actions that handleAction and paint read
 * afterwards. Screen codes are grouped by code / 25: 0 is the race, 1 to 5 are splash and result
 * screens, 25 to 49 menus, 50 to 74 paged text and 75 to 99 yes/no dialogs.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends GameCanvas
{
  /**
   * Current screen code. handleAction and paint branch on it and on its group, state / 25: group 0
   * covers the race (0) and the splash and result screens (1 to 5), group 1 the lists, group 2 the
   * paged texts and group 3 the dialogs.
   */
  private byte screenState;
  /**
   * Highlighted row of the current list. setScreen resets it for each new list, and the language
   * screens 30 and 31 use it as the language index.
   */
  private int menuCursor;
  /**
   * Main-menu cursor kept while a submenu is open. setScreen stores it when leaving screen 25, and
   * setScreen(25) restores it and then zeroes it.
   */
  private int savedCursor = 0;
  /**
   * Text id that drawPanel draws as the panel title. A negative id draws nothing, because
   * drawTextById ignores negative ids.
   */
  private short panelTitle;
  /**
   * setScreen sets this on every call. While it is set and a race view exists, paint draws the
   * race behind the current menu or dialog.
   */
  private boolean showOverlay = true;
  /**
   * Set by loadSelectedCar and by a restart from dialogs 81 or 82. Cleared by the results screen,
   * by dialog 77 and by a confirmed dialog 88. It switches menus to their in-race items, bar
   * heights and page sizes.
   */
  private boolean raceMode = false;
  /**
   * Text ids of the rows in the current list. A value of -1 is a separator that cursor moves step
   * over. For screens 26 and 27 this is the worldMenu or trackMenu array itself, not a copy.
   */
  private short[] menuItems;
  /**
   * Row label and formatted time for each finishing place, built by setScreen(4) from resultTimes.
   */
  private TextBuffer[] placeLabels;
  private TextBuffer[] placeTimes;
  /**
   * Current page, starting at 0, and the number of pages of the wrapped text shown by group-2
   * screens.
   */
  private byte pageIndex;
  private byte pageCount;
  /**
   * Right and left soft-key actions saved when setScreen leaves the race screen. setScreen(0)
   * restores them while raceMode is set.
   */
  private int savedT = 0;
  private int savedS = 0;
  /**
   * Content origin inside the last panel drawn. drawPanel writes it and paint reads it straight
   * after each drawPanel call.
   */
  private int anchorX = 0;
  private int anchorY = 0;
  /**
   * Milliseconds left on a timed splash (states 1, 2, 3 and 5). setScreen sets it to 3000 and
   * handleAction subtracts each tick's unclamped delta.
   */
  private int splashTimer;
  /**
   * Result of the last pursuit race, passed to setResults. The results screen and
   * markTrackComplete read it for tracks of type 2.
   */
  private boolean pursuitWon;
  private Haptics haptics;
  private boolean menuActive = false;
  private MenuScreen menu = null;
  /**
   * Text lines per page on group-2 screens. setScreen sets it to 7 during a race and 10 otherwise.
   */
  private static byte rowsPerPage = 5;
  /**
   * Number of (asset, mask) pairs in actionTable, counted by the constructor.
   */
  public final short actionCount;
  /**
   * Pairs of (asset id, bit mask), ended by -1. loadResourcesFor and unloadResourcesFor act on
   * every asset whose mask shares a bit with the mask they are given. The same id can appear in
   * several pairs with different masks.
   */
  static final int[] actionTable = { 51, 16777216,
      46, 16777216,
      49, 1,
      48, 2,
      15, 4,
      23, 16777220,
      25, 64,
      33, 16777280,
      2, 256,
      3, 256,
      39, 256,
      5, 16,
      13, 16777232,
      4, 524287,
      15, 8,
      16, 8,
      17, 8,
      18, 8,
      19, 8,
      20, 8,
      21, 8,
      22, 8,
      25, 128,
      26, 128,
      27, 128,
      28, 128,
      29, 128,
      30, 128,
      31, 128,
      32, 128,
      5, 32,
      6, 32,
      7, 32,
      8, 32,
      9, 32,
      10, 32,
      11, 32,
      12, 32,
      -1 };
  /**
   * Lower bound and 16.16 reciprocal range, set by computeBounds, that turn a car's first-gear
   * acceleration or its grip into the 0 to 100 figure shown on the car screen.
   */
  private static int accelerationOffset;
  private static int accelerationScale;
  private static int gripOffset;
  private static int gripScale;
  /**
   * 100 in 16.16 fixed point, used to turn a 0 to 1 ratio into a percentage.
   */
  private static int percentScale = 100 << 16;
  /**
   * Multiplier that loadCars applies to every gear acceleration and gear speed it reads.
   */
  private static int coordScale = 30;
  private int textCapacity = 10;
  private TextBuffer drawBuffer;
  /**
   * Bit mask of the keys currently down, one bit per key as produced by mapKeyCode. It is static
   * so releaseKeyFlag can clear bits without an instance.
   */
  private static int heldKeys = 0;
  /**
   * Soft-key action code (leftAction or rightAction) of the soft key pressed most recently. A
   * soft-key release clears it, and so does clearFrameKeys.
   */
  private static int pressedKeys = 0;
  /**
   * Double buffer of key events. keyPressed and keyReleased append to keyQueue, and updateKeys
   * swaps it with keyQueueSpare before draining the old buffer. Presses are stored as positive
   * bits and releases as negated bits, up to 8 per tick.
   */
  private int[] keyQueue;
  private int[] keyQueueSpare;
  private int keyQueueLength;
  /**
   * Position among selectable cars only (those with carFlags bit 0 set), not an index into the car
   * tables. findSelectableCar converts it to an index.
   */
  private int carCursor;
  /**
   * Action codes the two soft keys show and report, where 0 hides a key. setSoftKeys takes the
   * right action first. drawSoftKey maps each code to a label.
   */
  private int leftAction;
  private int rightAction;
  private MonkeyApp app;
  private boolean running;
  private RaceScreen raceView;
  private Random random;
  /**
   * Set by pauseGame and cleared by resumeGame or finishLoading. showNotify resumes only when it
   * is set.
   */
  private boolean paused;
  private boolean vibrationOn;
  public boolean soundEnabled;
  public boolean useKph;
  private static int languageIndex;
  private static int languageCount;
  private boolean[] tracksUnlocked;
  /**
   * Number of worlds whose tracks are all complete. Worlds 0 to progress can be chosen on screen
   * 26, and dialog 79 goes to 80 once it reaches the world count.
   */
  private byte progress;
  /**
   * Whether the chosen track was already complete when the race started, captured by
   * loadSelectedCar. The results screen uses it to tell a first-time completion from a replay.
   */
  private boolean wasCompleted = true;
  private byte[][] trackStars;
  /**
   * Set when a race completes a world for the first time. The next confirm on dialog 78 goes to 79
   * and clears it.
   */
  private boolean pendingUnlock = false;
  /**
   * Completion flag for each track, indexed [world][track]. It is sized from tracksPerWorld and
   * persisted by saveProgress.
   */
  private boolean[][] trackCompleted;
  private byte lapCount;
  private int selectedCar;
  /**
   * Total time of each car in the order given to setResults, or null. setScreen(4) formats it.
   */
  private int[] resultTimes = null;
  /**
   * Index in resultTimes of the player's car. A value of 0 counts as a win on non-pursuit tracks.
   */
  private int playerPlace = 0;
  /**
   * Per-car tables filled by loadCars, all indexed by car number. The length of carNames is the
   * car count used elsewhere.
   */
  private short[] carNames;
  private int[] carGrips;
  private int[] carSteerAccelerations;
  private int[] carSteerFrictions;
  private int[] carSteerLimits;
  private byte[] carGearCounts;
  /**
   * Per-car, per-gear acceleration and top speed, already multiplied by coordScale.
   */
  private int[][] carAccelerations;
  private int[][] carGearSpeeds;
  /**
   * Per-car, per-gear lower speed threshold. loadCars derives it from the previous gear's top
   * speed, and it is 0 for the first gear.
   */
  private int[][] carDownshiftSpeeds;
  /**
   * Per-car flag word. Bit 0 marks a car as selectable on screen 28 and includes it in
   * computeBounds.
   */
  private int[] carFlags;
  private int[] carPictures;
  private int[] carPictureImages;
  private int[] carImageMasks;
  private int[] rivalImageMasks;
  private int[][] carSteerSprites;
  private int[] rivalSprites;
  private int[] trackUnlockCost;
  private int[] trackPrize;
  private int[] trackParams;
  /**
   * Tuning of the selected car, copied by loadSelectedCar and exposed through the getters below.
   */
  private int grip;
  private int steerAcceleration;
  private int steerFriction;
  private int steerLimit;
  private int[] accelerations;
  private int[] gearSpeeds;
  private int[] downshiftSpeeds;
  private int worldIndex;
  private int trackIndex;
  /**
   * World and track tables from loadWorlds, indexed [world] or [world][track].
   */
  private byte worldCount;
  private short[] worldMenu;
  private short[] tracksPerWorld;
  private short[][] trackTypes;
  private short[][] trackLaps;
  private short[][] trackMenu;
  private short[][] trackRoads;
  private static TextBuffer pageLabel;
  public Assets resources = null;
  /**
   * Last eight frame deltas, each clamped to 250. handleAction averages them for the race update.
   * All eight start at 70, so the first average is 70.
   */
  private int[] speedHistory = { 70, 70, 70, 70, 70, 70, 70, 70 };
  private int historyIndex = 0;
  /**
   * Theme and resource byte for each road, read in pairs by loadRoads.
   */
  private byte[] roadResources;
  private byte[] roadThemes;
  private int currentRoad;
  private int roadCount;
  /**
   * Single instance created by createInstance.
   */
  private static GameScreen instance = null;
  private Timer timer = null;
  /**
   * markDrawing sets this, and every path out of paint clears it.
   */
  private boolean drawing = false;
  /**
   * Wrapped-line table. Element 0 is read as the number of lines, and the later elements are
   * passed to drawLines starting at index 1.
   */
  private static short[] textLines;
  /**
   * The text that textLines was last built from, and the text drawPanelText draws.
   */
  private static TextBuffer currentText;
  private static short[][] textTable;
  private Object backImage;
  private Image image;
  /**
   * Shared scratch buffer for loadResourceBytes. A resource longer than 10000 bytes is cut at that
   * size.
   */
  private static final byte[] readBuffer = new byte[10000];

  /**
   * Marks the current track complete and saves progress. When this call finishes the last open
   * track of a world, it also raises progress and sets pendingUnlock.
   */
  private void markTrackComplete()
  {
    // Skipped entirely when worldIndex is outside the world table, so nothing is saved in that
    // case.
    if (this.worldIndex < this.trackCompleted.length)
    {
      boolean[] arrayOfBoolean = this.trackCompleted[this.worldIndex];
      boolean bool = arrayOfBoolean[this.trackIndex];
      arrayOfBoolean[this.trackIndex] = true;
      // Scans from the last track down. The first incomplete track found means the world is
      // unfinished, so only the new flag is saved.
      for (int i = arrayOfBoolean.length - 1; i != -1; i--)
      {
        if (!arrayOfBoolean[i])
        {
          saveProgress();
          return;
        }
      }
      // every track of this world is done now
      if (!bool) this.progress++;
      // bool holds the track's flag from before this call, so progress and pendingUnlock change
      // only the first time a world's last track is finished. Example: in a three-track world with
      // tracks 0 and 1 done, finishing track 2 raises progress from 0 to 1 and sets pendingUnlock.
      // Replaying track 2 later changes neither.
      this.pendingUnlock = !bool;
      saveProgress();
    }
  }

  public final byte getLapCount()
  {
    return this.lapCount;
  }

  /**
   * Copies each car's totalTime into resultTimes in array order. The index of the car whose type
   * is 1 becomes playerPlace, and playerPlace keeps its old value if no car has that type. A null
   * array clears resultTimes and leaves pursuitWon unchanged.
   */
  public final void setResults(Car[] cars, boolean won)
  {
    if (cars == null)
    {
      this.resultTimes = null;
      return;
    }
    this.pursuitWon = won;

    this.resultTimes = new int[cars.length];
    int i = 0;

    for (int j = 0; j < cars.length; j++)
    {
      if (cars[j].type == 1)
      {
        this.playerPlace = i;
      }
      this.resultTimes[i] = cars[j].totalTime;

      i++;
    }
  }

  public final int getRivalSprite(int paramInt)
  {
    return this.rivalSprites[paramInt];
  }

  public final int[] getSteerSprites(int paramInt)
  {
    return this.carSteerSprites[paramInt];
  }

  /**
   * Stored image masks are returned shifted left by two bits, so a stored 5 comes back as 20.
   * getImageMask does the same for the player car table.
   */
  public final int getRivalImageMask(int paramInt)
  {
    return this.rivalImageMasks[paramInt] << 2;
  }

  public final int getImageMask(int paramInt)
  {
    return this.carImageMasks[paramInt] << 2;
  }

  public final int getCurrentRoad()
  {
    return this.currentRoad;
  }

  public final int getRoadResource(int paramInt)
  {
    return this.roadResources[paramInt];
  }

  public final int getRoadTheme(int paramInt)
  {
    return this.roadThemes[paramInt];
  }

  public final int getWorldIndex()
  {
    return this.worldIndex;
  }

  public final int getTrackIndex()
  {
    return this.trackIndex;
  }

  /**
   * Builds the canvas, which loads all tables, settings and progress synchronously. getInstance
   * returns null until this has run.
   */
  public static void createInstance(MonkeyApp paramMonkeyApp)
  {
    instance = new GameScreen(paramMonkeyApp);
  }

  public static GameScreen getInstance()
  {
    return instance;
  }

  /**
   * Setup order matters. Tables are loaded first, then settings, progress and text tables, then
   * the language and background, then the add-on menu. Finally it enters dialog 75 and loads the
   * start-up assets.
   */
  private GameScreen(MonkeyApp paramMonkeyApp)
  {
    // GameCanvas(false) leaves key events enabled, so keyPressed and keyReleased keep receiving
    // them.
    super(false);

    setFullScreenMode(true);
    this.app = paramMonkeyApp;
    this.running = false;
    this.haptics = Haptics.create();
    this.pursuitWon = false;
    this.keyQueue = new int[8];
    this.keyQueueSpare = new int[8];
    this.keyQueueLength = 0;
    Assets localAssets = new Assets("");
    this.resources = localAssets;
    Assets.initStatics();
    this.random = new Random();
    pageLabel = new TextBuffer(this.textCapacity);
    this.drawBuffer = new TextBuffer(this.textCapacity);

    this.resources.loadFonts();
    this.resources.loadTables();
    this.resources.loadSounds();

    Assets.setLoader(4, localAssets);

    short i;
    // Counts the pairs up to the -1 terminator. With the table as given, the result is 38.
    for (i = 0; actionTable[(i << 1)] != -1; i++)
    {
    }
    this.actionCount = i;

    // computeBounds reads the car tables that loadCars fills. resetTrackState and loadProgress
    // later size their arrays from carNames, worldCount and tracksPerWorld, so all four loaders
    // must run first.
    loadRoads();
    loadCars();
    computeBounds();
    loadWorlds();

    GameScreen localGameScreen = this;
    RecordStore localRecordStore = null;
    DataInputStream localDataInputStream = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("gamesett", false);

      byte[] arrayOfByte = localRecordStore.getRecord(1);

      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);

      // 166 marks a settings record in the current layout: vibration, sound, language byte, speed
      // unit. Any other leading int resets the defaults and rewrites the record.
      if (localDataInputStream.readInt() == 166)
      {
        localGameScreen.vibrationOn = localDataInputStream.readBoolean();
        localGameScreen.soundEnabled = localDataInputStream.readBoolean();
        languageIndex = localDataInputStream.readByte();
        localGameScreen.useKph = localDataInputStream.readBoolean();
      }
      else
      {
        localGameScreen.resetSettings();
        localGameScreen.saveSettings();
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      // On first run no store exists yet. Defaults are used and nothing is written until
      // saveSettings runs, for example when splash 5 ends or a setting is toggled.
      localGameScreen.resetSettings();
    }
    catch (Exception localException2)
    {
    }
    // Each close is attempted separately and its failure ignored, so one failed close does not
    // skip the others.
    try
    {
      localDataInputStream.close();
    }
    catch (Exception localException3)
    {
    }
    try
    {
      localByteArrayInputStream.close();
    }
    catch (Exception localException4)
    {
    }
    if (localRecordStore != null)
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException5)
      {
      }
    // resetTrackState must run before loadProgress. It allocates trackCompleted, which
    // loadProgress then fills in place.
    resetTrackState();
    loadProgress();
    // Must run before setScreen(75) below, which wraps dialog text into textLines.
    initTables();

    GameScreen localGameScreen2 = this;

    languageCount = Bootstrap.readLanguages(localGameScreen2.resources.getBytes(65));

    byte j;
    // The stored index is checked against the languages just read. A negative result is clamped to
    // 0 only for j, the language applied for the start-up screens.
    byte savedLanguage = j = (byte)Bootstrap.checkLanguage(languageIndex);
    if (j < 0)
    {
      j = 0;
    }

    try
    {
      localGameScreen2.image = Image.createImage(ResourcePaths.paths[54]);
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
    }

    byte[] arrayOfByte = localGameScreen2.resources.getBytes(55);

    applyLanguage(j);

    localGameScreen2.backImage = Bootstrap.buildBackground(localGameScreen2.image, arrayOfByte);

    Bootstrap.prepareBackground(localGameScreen2.backImage);

    // applyLanguage overwrote languageIndex with j. Putting back the checked value keeps a
    // negative index visible, and finishLoading opens language screen 30 when it is -1.
    languageIndex = savedLanguage;

    GameScreen localGameScreen3 = this;

    MenuScreen localMenuScreen = new MenuScreen(localGameScreen3.getWidth(), localGameScreen3.getHeight());
    // All five image slots of the add-on menu share the one background built above.
    Object[] arrayOfObject = new Object[5];

    arrayOfObject[0] = localGameScreen3.backImage;
    arrayOfObject[1] = localGameScreen3.backImage;
    arrayOfObject[2] = localGameScreen3.backImage;
    arrayOfObject[3] = localGameScreen3.backImage;
    arrayOfObject[4] = localGameScreen3.backImage;

    localMenuScreen.setImages(arrayOfObject);
    // Bytes of the /moregames resource, or null when it is missing.
    localMenuScreen.setResource(loadResourceBytes("/moregames"));

    localGameScreen3.menu = localMenuScreen;

    System.gc();

    // Whether the add-on menu is ready decides whether setScreen(25) lists item 23 outside a race.
    this.menuActive = localMenuScreen.isReady();

    // Start-up begins at dialog 75. Its yes/no answer sets music, then leads through splash
    // screens 1, 2, 3 and 5 into main menu 25.
    setScreen(75);

    // Blocks until every asset whose actionTable mask has bit 0x1000000 is loaded. With the table
    // as given, those are ids 51, 46, 23, 33 and 13.
    loadResourcesFor(16777216);
  }

  public final int getHalfWidth()
  {
    return getWidth() >> 1;
  }

  public final Assets getResources()
  {
    return this.resources;
  }

  /**
   * Called when start-up finishes. With no language chosen (-1) it goes to language screen 30
   * instead of the current one, and in either case input and drawing resume.
   */
  public final synchronized void finishLoading()
  {
    if (languageIndex == -1)
    {
      setScreen(30);
    }
    this.paused = false;
  }

  /**
   * Stops the loop flag, releases the race track and unloads every id in ResourceIds.ids, then
   * pauses audio.
   */
  public final void releaseResources()
  {
    this.running = false;
    int i;
    if (this.raceView != null)
    {
      boolean bool;
      if (!this.raceView.isLoaded())
        bool = true;
      else
        bool = false;
      // Polls until the race view reports it is loaded, so the track is not released mid-load. Any
      // exception while waiting ends the polling.
      while (bool)
      {
        try
        {
          wait(20L);

          bool = !this.raceView.isLoaded();
        }
        catch (Exception localException)
        {
          bool = false;
        }
      }
      this.raceView.releaseTrack();
    }
    // Unloads every listed id, from the last to the first.
    for (i = ResourceIds.ids.length - 1; i >= 0; i--)
    {
      this.resources.unload(ResourceIds.ids[i]);
    }
    System.gc();

    Assets.pauseAudio();
  }

  /**
   * Defaults used on first run or after a bad record. A language index of -1 means no language is
   * chosen yet, which makes finishLoading show screen 30.
   */
  private void resetSettings()
  {
    this.vibrationOn = true;
    this.soundEnabled = true;
    languageIndex = -1;
    this.useKph = true;
  }

  /**
   * Restores a fresh game: world 0, cursor 0, progress 0, no completed tracks. Existing
   * trackCompleted and trackStars arrays are reused and cleared rather than replaced.
   */
  private void resetTrackState()
  {
    this.worldIndex = 0;
    this.menuCursor = 0;
    this.tracksUnlocked = new boolean[this.carNames.length];
    this.tracksUnlocked[0] = true;
    int i;
    for (i = 1; i < this.tracksUnlocked.length; i++)
    {
      this.tracksUnlocked[i] = false;
    }
    this.progress = 0;
    // Allocated only the first time. Later calls clear the same arrays in place.
    if (this.trackCompleted == null)
    {
      this.trackCompleted = new boolean[this.worldCount][];
    }
    for (int j = 0; j < this.trackCompleted.length; j++)
    {
      if (this.trackCompleted[j] == null)
      {
        this.trackCompleted[j] = new boolean[this.tracksPerWorld[j]];
      }
      for (int k = 0; k < this.tracksPerWorld[j]; k++)
      {
        this.trackCompleted[j][k] = false;
      }
    }
    if (this.trackStars == null)
    {
      this.trackStars = new byte[this.carNames.length][4];
    }
    for (int m = 0; m < this.carNames.length; m++)
      for (i = 0; i < 4; i++)
      {
        this.trackStars[m][i] = 0;
      }
  }

  /**
   * Reads the progress record written by saveProgress. On a bad marker it resets and rewrites the
   * record. On a missing store it only resets, and any other exception leaves the state as it was.
   */
  private void loadProgress()
  {
    RecordStore localRecordStore = null;
    DataInputStream localDataInputStream = null;
    ByteArrayInputStream localByteArrayInputStream = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("gamedata", false);

      byte[] arrayOfByte = localRecordStore.getRecord(1);

      localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      localDataInputStream = new DataInputStream(localByteArrayInputStream);

      // Layout: int 166, progress byte, then one boolean per track, world by world.
      if (localDataInputStream.readInt() == 166)
      {
        this.progress = localDataInputStream.readByte();

        for (int i = 0; i < this.trackCompleted.length; i++)
        {
          short s = this.tracksPerWorld[i];
          boolean[] arrayOfBoolean = this.trackCompleted[i];

          // The number of flags per world comes from tracksPerWorld. The record therefore reads
          // back correctly only while the world table matches the one it was saved with.
          for (int j = 0; j != s; j = (short)(j + 1))
          {
            arrayOfBoolean[j] = localDataInputStream.readBoolean();
          }
        }
      }
      else
      {
        resetTrackState();
        saveProgress();
      }
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
      resetTrackState();
    }
    catch (Exception localException2)
    {
    }
    try
    {
      localDataInputStream.close();
    }
    catch (Exception localException3)
    {
    }
    try
    {
      localByteArrayInputStream.close();
    }
    catch (Exception localException4)
    {
    }
    if (localRecordStore != null)
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException5)
      {
      }
  }

  /**
   * Writes the settings in the layout the constructor reads back and stores them as record 1.
   * Returns true only when no step threw, including the closes.
   */
  private boolean saveSettings()
  {
    boolean bool = false;
    RecordStore localRecordStore = null;
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeInt(166);

      localDataOutputStream.writeBoolean(this.vibrationOn);
      localDataOutputStream.writeBoolean(this.soundEnabled);
      localDataOutputStream.writeByte(languageIndex);
      localDataOutputStream.writeBoolean(this.useKph);

      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      localRecordStore = RecordStore.openRecordStore("gamesett", true);

      // RMS record ids start at 1, so the first addRecord into an empty store creates the record
      // that setRecord(1) and getRecord(1) address afterwards.
      if (localRecordStore.getNumRecords() == 0)
      {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      else
      {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }

    }
    catch (Exception localException2)
    {
      bool = true;
    }
    try
    {
      localDataOutputStream.close();
    }
    catch (Exception localException3)
    {
      bool = true;
    }
    try
    {
      localByteArrayOutputStream.close();
    }
    catch (Exception localException4)
    {
      bool = true;
    }
    if (localRecordStore != null)
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException5)
      {
        bool = true;
      }

    return !bool;
  }

  /**
   * Writes int 166, the progress byte and every track flag in world-then-track order, matching
   * loadProgress. Returns true only when no step threw.
   */
  private boolean saveProgress()
  {
    boolean bool = false;
    RecordStore localRecordStore = null;

    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
    try
    {
      localDataOutputStream.writeInt(166);

      localDataOutputStream.writeByte(this.progress);
      for (int i = 0; i < this.trackCompleted.length; i++)
        for (int k = 0; k < this.trackCompleted[i].length; k++)
        {
          localDataOutputStream.writeBoolean(this.trackCompleted[i][k]);
        }
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

      localRecordStore = RecordStore.openRecordStore("gamedata", true);
      if (localRecordStore.getNumRecords() == 0)
      {
        localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      }
      else
      {
        localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
      }

    }
    catch (Exception localException2)
    {
      bool = true;
    }
    try
    {
      localDataOutputStream.close();
    }
    catch (Exception localException3)
    {
      bool = true;
    }
    try
    {
      localByteArrayOutputStream.close();
    }
    catch (Exception localException4)
    {
      bool = true;
    }
    if (localRecordStore != null)
      try
      {
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException5)
      {
        bool = true;
      }

    return !bool;
  }

  /**
   * MIDP calls this when the canvas becomes visible. Only a canvas that pauseGame had paused is
   * resumed and given a fresh timer.
   */
  public final void showNotify()
  {
    if (this.paused)
    {
      resumeGame();
      startGameLoop();
    }
  }

  /**
   * MIDP calls this when the canvas is hidden, for example by an incoming call, and the game
   * pauses.
   */
  public final void hideNotify()
  {
    pauseGame();
  }

  /**
   * Cancels any earlier timer first, so only one GameTickTask is scheduled. The new task runs at
   * once and then repeats with a 10 ms fixed delay.
   */
  public final void startGameLoop()
  {
    this.running = true;

    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;

      System.gc();
    }
    this.timer = new Timer();
    this.timer.schedule(new GameTickTask(this), 0L, 10L);
  }

  /**
   * Runs once per tick with the elapsed milliseconds. It drains the key queue into heldKeys and
   * pressedKeys, then passes the combined masks to handleAction.
   */
  public final synchronized void updateKeys(int paramInt)
  {
    // Swaps the two queue buffers while holding the lock. Events that arrive during processing go
    // into the fresh buffer and are not lost or read twice.
    int[] arrayOfInt = this.keyQueue;
    int i = this.keyQueueLength;

    this.keyQueue = this.keyQueueSpare;
    this.keyQueueLength = 0;
    this.keyQueueSpare = arrayOfInt;

    int j = heldKeys;
    int k = pressedKeys;
    // i2 collects keys held at the previous tick plus every press in this batch. A key pressed and
    // released within one tick, queued as [+16, -16], is therefore no longer held but still
    // reaches handleAction through i2.
    int i2 = j;
    int i3 = k;

    // negative entries are key releases, positive ones key presses
    for (int m = 0; m != i; m++)
    {
      int i1 = arrayOfInt[m];
      if (i1 < 0)
      {
        // A release removes its bit. Releasing any of the three soft-key bits also clears the
        // current soft action.
        j &= ~-i1;
        if ((-i1 == 131072) || (-i1 == 262144) || (-i1 == 524288))
          k = 0;
      }
      else
      {
        j |= i1;
        i2 |= i1;
        // Pressing a soft key sets the action to that key's assigned code. Example: after
        // setSoftKeys(3, 6), key code -7 maps to 262144, and pressedKeys and i3 become 3.
        if (i1 == 262144)
          i3 = k = this.rightAction;
        else if (i1 == 131072)
          i3 = k = this.leftAction;
      }
    }
    heldKeys = j;
    pressedKeys = k;
    handleAction(paramInt, i2, i3);
  }

  /**
   * Drops held keys and this tick's soft action, pauses audio and suspends the race view.
   * showNotify resumes when paused is set.
   */
  public final void pauseGame()
  {
    clearFrameKeys();
    heldKeys = 0;

    Assets.pauseAudio();

    if (this.raceView != null) this.raceView.suspend();
    this.paused = true;
  }

  /**
   * Resumes a loaded race view and clears all key state, including queued events, so nothing
   * pressed while paused is replayed.
   */
  public final void resumeGame()
  {
    if (this.raceView != null)
    {
      if (this.raceView.isLoaded())
      {
        this.raceView.resume();
        // If the race screen was showing, the game moves to the screen code the race view reports,
        // rather than dropping straight back into the race.
        if (this.screenState == 0)
          setScreen(this.raceView.getCode());
      }
      // Audio stays paused whenever a race view exists. It resumes here only when there is no race
      // view.
      Assets.pauseAudio();
    }
    else
    {
      Assets.resumeAudio();
    }

    clearFrameKeys();
    heldKeys = 0;
    this.keyQueueLength = 0;
    this.paused = false;
  }

  public final boolean isPaused()
  {
    return this.paused;
  }

  /**
   * Returns a value from lo to hi inclusive. The mask makes nextInt non-negative before the
   * modulo, so lo 3 and hi 5 give 3 + (0, 1 or 2).
   */
  public final int randomInt(int lo, int hi)
  {
    return lo + (this.random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
  }

  /**
   * Pulses the vibrator for the given duration only when vibration is enabled. Any failure is
   * ignored.
   */
  public final void vibrate(int paramInt)
  {
    if (this.vibrationOn)
      try
      {
        this.haptics.pulse(paramInt);
      }
      catch (Exception localException)
      {
      }
  }

  /**
   * Handles one tick. It advances the add-on menu or the splash timers, updates the frame-time
   * average, then either drives the race or applies menu input for the current screen.
   */
  private final synchronized void handleAction(int deltaMs, int pressedBits, int heldBits)
  {
    // While the add-on menu is open, it alone is ticked. Splash timers, the race and key clearing
    // all wait until it closes.
    if (this.menu.isActive()) {
      this.menu.tick();
      return;
    }
    byte s;
    // Timed splash chain: 1 goes to 2, 2 to 3, 3 to 5, and 5 saves settings and goes to main menu
    // 25 (the default next screen).
    if ((s = this.screenState) == 1 || s == 2 ||
      s == 3 || s == 5) {
      this.splashTimer -= deltaMs;
      if (this.splashTimer < 0) {
        int next = 25;
        if (s == 1)
          next = 2;
        else if (s == 2)
          next = 3;
        else if (s == 3)
          next = 5;
        else if (s == 5) {
          saveSettings();
        }
        setScreen(next);
      }
    }

    // Clamps the delta to 250 and keeps a ring of eight. The shift divides the sum by 8, so deltas
    // of 60, 60, 60, 60, 80, 80, 80, 80 average to 70.
    if (deltaMs > 250) deltaMs = 250;
    GameScreen game = this;
    game.speedHistory[game.historyIndex] = deltaMs;
    if (++game.historyIndex > 7)
      game.historyIndex = 0;
    int h = game.speedHistory[0] +
      game.speedHistory[1] +
      game.speedHistory[2] +
      game.speedHistory[3] +
      game.speedHistory[4] +
      game.speedHistory[5] +
      game.speedHistory[6] +
      game.speedHistory[7] >> 3;

    // The race gets the key masks and the averaged delta, then the method returns. It skips the
    // key reset at the end, so held bits persist from tick to tick while racing.
    if (this.screenState == 0) {
      this.raceView.onKey(pressedBits, heldBits);
      this.raceView.update(h);
      return;
    }

    // softKey is the soft action from updateKeys, and navKey is the key bit mask. The masks below
    // pair a MIDP game action with a digit key from mapKeyCode: 0x2004 is UP or 2, 0x4100 DOWN or
    // 8, 0x8010 LEFT or 4, 0x10040 RIGHT or 6, and 0x1020 FIRE or 5.
    int softKey = heldBits;
    int navKey = pressedBits;
    GameScreen game2 = this;
    byte state = this.screenState;
    int group = state / 25;
    // Splash screens ignore input, though their keys are still cleared at the end.
    if (state != 1 && state != 2 && state != 5 && state != 3) {
      // Action 3 is back. Main menu 25 returns to the race, the track list to the world list, the
      // car screen to the track list, and language screen 31 to settings 29. Every other screen
      // goes to main menu 25.
      if (softKey == 3) {
        int back;
        switch (state)
        {
        case 25:
          back = 0; break;
        case 27:
          back = 26; break;
        case 28:
          back = 27; break;
        case 31:
          back = 29; break;
        default:
          back = 25;
        }
        game2.setScreen(back);
      } else if (softKey == 7) {
        game2.setScreen(89);
      } else if (state == 28) {
        if ((navKey & 0x8010) != 0) {
          game2.carCursor--;
          if (game2.carCursor < 0)
            game2.carCursor = game2.countSelectableCars() - 1;
          game2.resources.loadAsset(game2.resources, game2.carPictureImages[game2.findSelectableCar()]);
        } else if ((navKey & 0x10040) != 0) {
          game2.carCursor++;
          if (game2.carCursor >= game2.countSelectableCars())
            game2.carCursor = 0;
          game2.resources.loadAsset(game2.resources, game2.carPictureImages[game2.findSelectableCar()]);
        } else if (((navKey & 0x1020) != 0) || (softKey == 6)) {
          game2.selectedCar = game2.findSelectableCar();
          game2.loadSelectedCar();
          game2.setScreen(0);
        }
      } else if (state != 30 && state != 31) {
        if (group == 1) {
          // World list. Only worlds 0 to progress can be reached, so with progress 0 the cursor
          // stays on world 0.
          if (state == 26) {
            int n = Math.min(game2.menuItems.length, game2.progress + 1);
            short y = game2.menuItems[game2.menuCursor];
            if ((navKey & 0x2004) != 0) {
              game2.menuCursor = ((game2.menuCursor + n - 1) % n);
            } else if ((navKey & 0x4100) != 0) {
              game2.menuCursor = ((game2.menuCursor + 1) % n);
            } else if (((navKey & 0x1020) != 0) || (softKey == 6))
              game2.handleMenuAction(state, y);
          }
          else
          {
            // Other lists. A move that lands on a -1 separator moves one more step in the same
            // direction, which assumes separators never sit next to each other.
            int n = game2.menuItems.length;
            short y = game2.menuItems[game2.menuCursor];
            // separator entries (-1) are skipped
            if ((navKey & 0x2004) != 0) {
              game2.menuCursor = ((game2.menuCursor + n - 1) % n);
              if (game2.menuItems[game2.menuCursor] == -1)
                game2.menuCursor = ((game2.menuCursor + n - 1) % n);
            }
            else if ((navKey & 0x4100) != 0) {
              game2.menuCursor = ((game2.menuCursor + 1) % n);
              if (game2.menuItems[game2.menuCursor] == -1)
                game2.menuCursor = ((game2.menuCursor + 1) % n);
            }
            else if (((navKey & 0x1020) != 0) || (softKey == 6)) {
              game2.handleMenuAction(state, y);
            }
          }
        } else if (group == 2) {
          // Paged text. LEFT or 4 goes back, and RIGHT, 6 or the next-page action 12 goes forward,
          // within 0 to pageCount - 1.
          byte n = game2.pageIndex;
          if (((navKey & 0x8010) != 0) && (n > 0)) {
            game2.pageIndex--;
          }
          if ((((navKey & 0x10040) != 0) || (softKey == 12)) && (n < game2.pageCount - 1)) {
            game2.pageIndex++;
          }
          // When the page changed, the label is refreshed, and the next-page soft key is hidden on
          // the last page.
          if (n != game2.pageIndex) {
            game2.updatePageLabel(game2.pageIndex + 1);
            game2.setSoftKeys(3, game2.pageIndex == game2.pageCount - 1 ? 0 : 12);
          }
        } else if (group == 3 && (softKey != 0 || navKey != 0)) {
          // Dialogs. FIRE or 5, or the left soft action, confirms, and the right soft action
          // declines. Other keys leave the dialog open.
          if (((navKey & 0x1020) == 0) && (softKey != game2.leftAction)) {
            if (softKey == game2.rightAction) {
              game2.handleConfirm(state, false);
            }
          } else {
            game2.handleConfirm(state, true);
          }
        } else if (state == 4 && (softKey == 4 || (navKey & 0x1020) != 0)) {
          int n = 82;
          // Dialog 78 appears only when this race changed the track from incomplete to complete.
          // Otherwise the results lead to 82.
          if (!game2.wasCompleted && game2.trackCompleted[game2.worldIndex][game2.trackIndex])
          {
            n = 78;
          }
          game2.setScreen(n);
        }
      } else {
        // Language list. Up and down wrap over languageCount entries. Selecting one applies it,
        // saves it, reloads the race texts during a race, and returns to 75 from start-up screen
        // 30 or to settings from 31.
        int n = languageCount;
        if ((navKey & 0x2004) != 0) {
          game2.menuCursor = (game2.menuCursor + n - 1) % n;
        } else if ((navKey & 0x4100) != 0) {
          game2.menuCursor = (game2.menuCursor + 1) % n;
        } else if (((navKey & 0x1020) != 0) || (softKey == 6)) {
          applyLanguage(game2.menuCursor);
          game2.saveSettings();
          if (game2.raceMode) {
            game2.raceView.reloadText();
          }
          if (state == 30) {
            game2.setScreen(75);
          } else {
            game2.setScreen(29);
          }
        }
      }
    }
    // Clears the held bits and the soft action so a menu key acts once, not on every tick it stays
    // down.
    heldKeys = 0;
    clearFrameKeys();
  }

  /**
   * Draws the add-on menu, the race, or the current menu screen with the race drawn behind it,
   * then the soft-key bar. Every exit clears drawing.
   */
  public final synchronized void paint(Graphics g)
  {
    if (this.menu.isActive())
    {
      this.menu.draw(g);

      this.drawing = false;
      return;
    }

    Bootstrap.beginFrame(g);
    if (this.screenState != 0)
    {
      // Screens opened from a race show the race behind them while showOverlay is set.
      if ((this.showOverlay) && (this.raceView != null))
        this.raceView.paint(g);
      GameScreen game = this;
      int fontH = Bootstrap.fontHeight();
      int screenW = game.getWidth();
      int screenH = game.getHeight();
      int centerX = screenW >> 1;
      int centerY = screenH >> 1;
      byte state = game.screenState;
      int group = state / 25;

      // Outside a race, the menu background is filled. The main, settings, language and
      // start-up/exit dialog screens also get a header strip with asset 46 centred near the top.
      if (!game.raceMode)
      {
        g.setClip(0, 0, screenW, screenH);
        game.resources.setColor(g, 43);
        g.fillRect(0, 0, screenW, screenH);
        switch (state) {
        case 25:
        case 29:
        case 31:
        case 75:
        case 89:
          game.resources.setColor(g, 45);
          g.fillRect(0, 1, screenW, 40);

          game.resources.setColor(g, 48);
          g.fillRect(0, 0, screenW, 40);

          game.resources.drawAssetFrame(g, 46, 0, centerX, 6);
          break;
        default:
          break;
        }
      }

      // Heights of the top and bottom bars that limit the content area. During a race the bottom
      // bar grows by 60 and the top shrinks to 19.
      int topBarH = 26;
      int bottomBarH = 18;

      if (game.raceMode) {
        topBarH = 19;
        bottomBarH += 60;
      }
      int visibleH = screenH - topBarH - bottomBarH;
      int midY = topBarH + (visibleH >> 1);

      g.setClip(0, topBarH, screenW, visibleH);

      if (group == 1)
      {
        // World list. Each row shows the world's label and text 81 or 82, depending on whether the
        // world index is below progress + 1. The cursor row gets frame 1 of asset 69 on top.
        if (state == 26) {
          int frameW = Assets.frameWidth(69, 0);
          int rowH = Assets.frameHeight(69, 0) + 4;
          int left = centerX - (frameW >> 1);

          int labelX = left + Assets.frameX(69, 0, 0) + 25;
          int labelY = Assets.frameY(69, 0, 0);
          int statusX = left + Assets.frameX(69, 0, 1);
          int statusY = Assets.frameY(69, 0, 1);

          int count = game.menuItems.length;
          int unlocked = game.progress + 1;

          // Places the first row about half a row above centre, but never above the top bar.
          int itemY = Math.max(topBarH, centerY - topBarH - (rowH >> 1));

          game.resources.setColor(g, 3);
          game.drawFrame(g, left, itemY - 2, frameW - 5, 18);
          drawTextById(46, left + 2, itemY - 1, 20);
          game.resources.setColor(g, 3);

          itemY += 10;
          for (int j = 0; j != count; j++) {
            game.resources.drawAssetFrame(g, 69, 0, left, itemY + 15);
            if (j == game.menuCursor) {
              game.resources.drawAssetFrame(g, 69, 1, left, itemY + 15);
            }
            drawTextById(game.menuItems[j], labelX - 9, itemY + labelY + 17, 20);
            drawTextById(j < unlocked ? 81 : 82, statusX, itemY + statusY + 11, 20);

            itemY += rowH + 5;
          }
        } else if (state == 28) {
          int width = game.getWidth();
          int height = game.getHeight();
          int midX = width >> 1;
          // Arrows sit just inside the screen edges. With width 176, midX is 88 and halfSpan is 88
          // - 1 = 87.
          int halfSpan = midX - (midX >> 6);

          int carIndex = game.findSelectableCar();

          g.setClip(0, 4, game.getWidth(), game.getHeight());
          game.resources.setColor(g, 42);
          g.fillRect(10, 10, game.getWidth() - 20, 17);
          drawTextById(89, game.getWidth() >> 1, 9, 17);

          int infoW = width - 14;
          game.resources.setColor(g, 42);
          g.fillRect(width - infoW >> 1, 28, infoW, 19);

          int arrowW = Assets.frameWidth(72, 0);
          short nameId = game.carNames[carIndex];
          int nameRight = midX + halfSpan - arrowW;
          int nameLeft = midX - halfSpan + arrowW;

          if (nameId >= 0) {
            TextBuffer nameBuf = getText(nameId);
            if (nameBuf != null) {
              int textW = Bootstrap.textWidth(nameBuf);
              int space = nameRight - nameLeft + 1;

              // A name that fits is centred between the arrows.
              if (textW <= space) {
                drawTextAligned(nameBuf, (nameLeft + nameRight) / 2, 30, 17);
              } else {
                // too long: scroll the name back and forth
                int clipX = g.getClipX();
                // A name too wide for the gap is drawn inside a clip 3 pixels in from each edge,
                // and the old clip is restored afterwards.
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.setClip(nameLeft + 3, 0, space - 6, game.getHeight());

                long time = System.currentTimeMillis();
                int minX = nameRight - textW - 3;
                nameLeft += 3;
                int phase = (int)(time % 1500L);
                // Over each 3000 ms cycle the name slides for 1000 ms, holds for 500 ms, then
                // mirrors. Example with nameLeft 30 and minX -10: at phase 250 it is at 0 in the
                // first half and 20 in the second. It holds at 30 and then at -10.
                int nameX = phase >= 1000 ? nameLeft : minX + (nameLeft - minX) * phase / 1000;
                if (time % 3000L >= 1500L)
                  nameX = -nameX + minX + nameLeft;
                drawTextAligned(nameBuf, nameX, 30, 20);

                g.setClip(clipX, clipY, clipWidth, clipHeight);
              }
            }
          }
          game.resources.drawAssetFrame(g, 72, 0, midX - halfSpan, 33);
          game.resources.drawAssetFrame(g, 72, 1, midX + halfSpan, 33);

          game.resources.setColor(g, 42);
          g.fillRect(10, 48, 140, 67);

          // Top speed is taken from the highest gear and converted by getSpeedDisplay to the
          // chosen unit.
          byte topGear = (byte)(game.getGearCount() - 1);
          formatInt(game.getSpeedDisplay(game.carGearSpeeds[carIndex][topGear]), false, game.drawBuffer);
          drawTextById(75, 13, 50, 20);
          drawTextAligned(game.drawBuffer, 147, 45, 24);

          // Grip becomes (grip - offset) / range * 100 in 16.16, truncated. Example: with grips
          // 100 to 200, offset is 89 and the range 111, so the weakest car shows 9 and the
          // strongest 99.
          formatInt(multiplyFixed(multiplyFixed(game.carGrips[carIndex] - gripOffset, gripScale), percentScale) >> 16, false, game.drawBuffer);
          drawTextById(76, 13, 68, 20);
          drawTextAligned(game.drawBuffer, 147, 63, 24);

          formatInt(multiplyFixed(multiplyFixed(game.carAccelerations[carIndex][0] - accelerationOffset, accelerationScale), percentScale) >> 16, false, game.drawBuffer);
          drawTextById(77, 13, 86, 20);
          drawTextAligned(game.drawBuffer, 147, 86, 24);

          // Centres the car picture vertically in the space below y = 99 and above the two
          // 18-pixel bars.
          game.resources.drawAssetFrame(g, game.carPictures[carIndex], 0, midX, 99 + (height - 99 - 18 - 18 >> 1));
        } else if ((state != 30) && (state != 31)) {
          // Other lists (main menu, track list and settings) share one row layout, with a value
          // box for toggle items.
          int labelX = Assets.frameX(71, 0, 0);
          int labelY = Assets.frameY(71, 0, 0);
          int valueX = Assets.frameX(70, 0, 0) + 20;
          int valueY = Assets.frameY(70, 0, 0);
          int count = game.menuItems.length;
          // When the list is the car-name table, its last entry is not drawn.
          if (game.menuItems == game.carNames) {
            count--;
          }
          int rowW = Assets.frameWidth(71, 0);
          int rowH = Assets.frameHeight(71, 0);
          int listH = count * rowH + 1;
          // The track list gives each track two rows, its name and below it a completion label, so
          // the panel height is doubled.
          if (state == 27) {
            listH <<= 1;
          }
          if (state == 27) {
            game.drawPanel(g, 148, listH, centerX, midY - 10);
          } else if (state == 29) {
            game.drawPanel(g, 146, listH, centerX - 10, midY);
          } else {
            game.drawPanel(g, 137, listH, centerX, midY);
          }
          int x = game.anchorX;
          int y = game.anchorY;
          for (int j = 0; j != count; j++) {
            short item = game.menuItems[j];
            int valueId = -1;
            // Toggle items show a value text: music (30), vibration (31) and sound (54) show 13
            // when on and 11 when off, and the speed unit (50) shows 52 or 51.
            if (item == 30) {
              valueId = Assets.isMusicOn() ? 13 : 11;
            } else if (item == 31) {
              valueId = game.vibrationOn ? 13 : 11;
            } else if (item == 54) {
              valueId = game.soundEnabled ? 13 : 11;
            } else if (item == 50) {
              valueId = game.useKph ? 52 : 51;
            }
            if (j == game.menuCursor) {
              int frame = valueId == -1 ? 0 : 1;
              // On the settings and track lists, a plain row under the cursor also gets an extra
              // highlight frame on the right side of the panel.
              if ((state == 29 || state == 27) && frame == 0) {
                game.resources.drawAssetFrame(g, 71, 0, (screenW - 143 >> 1) + 143 - (rowW - 6) + 5 + 10, y);
              }
              game.resources.drawAssetFrame(g, 71, frame, x, y);
            }
            if (state == 27) {
              drawTextById(item, x + labelX - 2, y + labelY, 20);
            } else {
              drawTextById(item, x + labelX, y + labelY, 20);
            }
            if (valueId != -1) {
              game.resources.drawAssetFrame(g, 70, 0, x + 30, y);
              drawTextById(valueId, x + valueX + 40, y + valueY, 24);
            }
            // The add-on menu item (23) on the main menu gets an outline box.
            if (state == 25 && item == 23) {
              g.setColor(16365349);
              g.drawRect((screenW - 120) / 2 - 11, y + 1 + 2, 154, rowH - 1);
            }
            y += rowH;
            if (state == 27) {
              // Under each track, text 64 is drawn when it is complete and 86 when it is not.
              drawTextById(game.trackCompleted[game.worldIndex][j] ? 64 : 86, x + 120 + 23, y - labelY + 4, 24);
              y += rowH;
            }
          }
        } else
        {
          // Language list. Row j shows text 0 looked up in language j, so each language names
          // itself.
          int top = 26;
          int bottom = 18;
          if (game.raceMode) {
            top = 19;
            bottom += 60;
          }
          int panelMidY = top + (game.getHeight() - top - bottom - 10 >> 1);
          int labelX = Assets.frameX(71, 0, 0);
          int labelY = Assets.frameY(71, 0, 0);
          int itemCount = languageCount;
          int rowH = Assets.frameHeight(71, 0) - 1;
          int listH = itemCount * rowH + 1;
          if (game.raceMode)
            game.drawPanel(g, 138, listH, game.getWidth() >> 1, panelMidY + 15);
          else
            game.drawPanel(g, 138, listH, game.getWidth() >> 1, panelMidY + 2);

          int x = game.anchorX;
          int y = game.anchorY;
          for (int j = 0; j != itemCount; j++) {
            TextBuffer itemLabel = Bootstrap.lookupText(j, 0, null);
            if (j == game.menuCursor) {
              game.resources.drawAssetFrame(g, 71, 0, x, y);
            }
            drawTextAligned(itemLabel, x + labelX, y + labelY, 20);
            y += rowH;
          }
        }
      } else if (group == 2) {
        // Paged text. The page's slice of textLines is drawn, with the page label between the
        // arrows at the panel foot. The back arrow is hidden on the first page and the forward
        // arrow on the last.
        g.setClip(0, 4, screenW, screenH - 30);
        int panelY = centerY;
        int shift = 0;
        if (game.raceMode) {
          shift = -3;
          panelY = 140;
        }
        // Panel height from rows per page. With 10 rows and font height 12 this is 11 * 14 - 64 =
        // 90, and drawPanel is given 90 - 35 = 55.
        int listH = (rowsPerPage + 1) * (fontH + 2) - 70 + 2 + 4;
        game.drawPanel(g, 169, listH + shift - 35, centerX, panelY);

        int textX = game.anchorX + 2 - 10;
        int textY = game.anchorY + 2;
        // The first line of this page. drawLines is given first + 1 because line entries start at
        // index 1 of textLines.
        int first = game.pageIndex * rowsPerPage;
        int lines = Math.min(textLines[0] - first, rowsPerPage);
        Bootstrap.drawLines(currentText, textLines, first + 1, lines, textX, textY, 20);

        int rightArrowX = game.anchorX - 3 + 124 - 2;
        int arrowY = game.anchorY + listH - 2 - fontH + shift;
        int arrowW = Assets.frameWidth(72, 0);
        int pageX = rightArrowX - arrowW - 20 - Bootstrap.textWidth(pageLabel) - 35;
        int leftArrowX = pageX - 10 - arrowW;
        drawTextById(26, leftArrowX - 10 - Bootstrap.textWidth(Bootstrap.lookupText(26, null)), arrowY, 20);

        if (game.pageIndex != 0) {
          game.resources.drawAssetFrame(g, 72, 0, leftArrowX, arrowY - 13);
        }

        drawTextAligned(pageLabel, pageX, arrowY, 20);

        if (game.pageIndex < game.pageCount - 1) {
          game.resources.drawAssetFrame(g, 72, 1, rightArrowX, arrowY - 13);
        }
      } else if (group == 3) {
        // A dialog panel sized to the wrapped text, with the lines centred under the title.
        game.drawPanel(g, 130, textLines[0] * (fontH + 2) - 2 + 4, centerX, midY);
        drawPanelText(centerX, game.anchorY + 2, 17);
      } else {
        // Splash 1 and 2 fill the screen with a colour and a centred asset, then return at once,
        // skipping the soft-key bar.
        if (state == 1) {
          g.setClip(0, 0, screenW, screenH);
          g.setColor(0);
          g.fillRect(0, 0, screenW, screenH);
          game.resources.drawAssetFrame(g, 44, 0, centerX, centerY);

          this.drawing = false;
          return;
        }
        if (state == 2) {
          g.setClip(0, 0, screenW, screenH);
          g.setColor(10472395);
          g.fillRect(0, 0, screenW, screenH);
          game.resources.drawAssetFrame(g, 45, 0, centerX, centerY);

          this.drawing = false;
          return;
        }
        if (state == 3) {
          g.setClip(0, 0, screenW, screenH);
          g.setColor(0);
          g.fillRect(0, 0, screenW, screenH);
          drawPanelText(centerX, centerY, 3);
        } else if (state == 5) {
          g.setClip(0, 0, screenW, screenH);
          g.setColor(0);
          g.fillRect(0, 0, screenW, screenH);
          drawPanelText(centerX, centerY, 3);
        } else if (state == 4) {
          // Results. A pursuit (type 2) shows only win or loss text. Other races list each place
          // with its time and highlight the player's row.
          short n = game.getTrackType((byte)game.worldIndex, (byte)game.trackIndex);

          int rowCount = game.resultTimes.length;
          game.drawPanel(g, 120, rowCount * (fontH + 2) - 2 + 8, centerX, midY);

          int x = game.anchorX;
          int b = game.anchorY + 15;
          b += 2;

          if (n == 2) {
            if (game.pursuitWon)
              drawTextById(69, x + 5, b, 20);
            else {
              drawTextById(70, x + 5, b, 20);
            }
          }
          else
          {
            drawTextAligned(game.raceView.getPositionText(), x + 120 - 30, b - 15, 24);

            for (int j = 0; j != rowCount; j++) {
              if (j == game.playerPlace) {
                game.resources.drawAssetFrame(g, 71, 0, x, b - 2);
              }
              drawTextAligned(game.placeLabels[j], x + 5, b, 20);
              drawTextAligned(game.placeTimes[j], x + 120 - 14, b, 24);

              b += fontH + 2;
            }
          }
        }
      }

      // The soft-key bar is drawn only when at least one soft action is set.
      if ((game.leftAction != 0) || (game.rightAction != 0)) {
        int width = game.getWidth();
        int height = game.getHeight();
        int barY = height - 18;

        g.setClip(0, barY, width, 18);
        game.resources.setColor(g, 44);
        g.fillRect(0, barY, width, 18);

        game.drawSoftKey(g, game.leftAction, 73, 0, height, 20);
        game.drawSoftKey(g, game.rightAction, 74, width, height, 24);
      }
    }
    else
    {
      this.raceView.paint(g);
    }

    this.drawing = false;
  }

  /**
   * Ignores key codes -10 and -11. Keys go to the add-on menu while it is open. Otherwise the
   * mapped bit is queued, and a press that finds the 8-entry queue full is dropped.
   */
  public final synchronized void keyPressed(int code)
  {
    int mapped;
    if ((code == -10) || (code == -11))
    {
      return;
    }
    if (this.menu.isActive())
    {
      this.menu.handleKey(code);
      return;
    }
    if ((mapped = mapKeyCode(code)) != -1)
    {
      if (this.keyQueueLength < this.keyQueue.length)
        this.keyQueue[(this.keyQueueLength++)] = mapped;
    }
  }

  /**
   * Queues the negated bit so updateKeys can tell releases from presses. Releases are queued even
   * while the add-on menu is open.
   */
  public final synchronized void keyReleased(int code)
  {
    int mapped;
    if ((mapped = mapKeyCode(code)) != -1)
    {
      if (this.keyQueueLength < this.keyQueue.length)
        this.keyQueue[(this.keyQueueLength++)] = (-mapped);
    }
  }

  /**
   * Maps a raw key code to one bit. Codes -6, -7 and -8 give the soft-key bits, MIDP KEY_NUM0 to
   * KEY_NUM9, # and * get bits 1 to 2048, and anything else goes through getGameAction. Unmapped
   * keys return -1.
   */
  private int mapKeyCode(int code)
  {
    switch (code)
    {
    case -6:
      return 131072;
    case -7:
      return 262144;
    case -8:
      return 524288;
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 35:
      return 1024;
    case 42:
      return 2048;
    }

    try
    {
      code = getGameAction(code);
      // MIDP game actions UP (1), DOWN (6), RIGHT (5), LEFT (2) and FIRE (8) get their own bits,
      // separate from the digit keys.
      switch (code)
      {
      case 1:
        return 8192;
      case 6:
        return 16384;
      case 5:
        return 65536;
      case 2:
        return 32768;
      case 8:
        return 4096;
      }
      return -1;
    } catch (Exception localException) {
    }
    return -1;
  }

  /**
   * Clears the given bits from the shared held-key mask.
   */
  public static void releaseKeyFlag(int flag)
  {
    heldKeys &= ~flag;
  }

  /**
   * Drops this tick's soft action and the held bit of the third soft key.
   */
  private static void clearFrameKeys() {
    pressedKeys = 0;
    releaseKeyFlag(524288);
  }

  /**
   * The first argument becomes the right action and the second the left, which is why setScreen(0)
   * restores (savedT, savedS) in that order.
   */
  public final void setSoftKeys(int paramInt1, int paramInt2)
  {
    this.leftAction = paramInt2;
    this.rightAction = paramInt1;
  }

  /**
   * Allocates the wrapped-line table (up to 254 lines after the count) and sets its line count to
   * 0.
   */
  private static void initTables()
  {
    textLines = new short[255];
    textLines[0] = 0;

    textTable = new short[10][5];

    for (int i = 0; i < 10; i++)
      textTable[i][0] = 0;
  }

  /**
   * Wraps text id to maxWidth into textLines and returns the line count. An id of 0 or less
   * returns 0 and leaves the previous text in place.
   */
  private int wrapText(int id, int maxWidth)
  {
    if (id <= 0) {
      return 0;
    }
    currentText = getText(id);
    // Text 33 gets the MIDlet-Version application property appended before wrapping.
    if (id == 33)
    {
      String str = this.app.getAppProperty("MIDlet-Version");

      currentText = currentText.append(str);
    }
    // '|' is passed as the separator character, the same character setScreen inserts between the
    // parts of composed dialog messages.
    Bootstrap.wrapText(currentText, textLines, maxWidth, (short)'|');

    return textLines[0];
  }

  /**
   * Wraps an already built buffer at a fixed width of 120. Null returns 0 and changes nothing.
   */
  private static int wrapText(TextBuffer text)
  {
    if (text == null) {
      return 0;
    }
    currentText = text;
    Bootstrap.wrapText(text, textLines, 120, (short)'|');

    return textLines[0];
  }

  private static void drawPanelText(int x, int y, int anchor)
  {
    Bootstrap.drawLines(currentText, textLines, 1, textLines[0], x, y, anchor);
  }

  /**
   * Draws a text id. Negative ids draw nothing, so -1 can be used as "no text".
   */
  public static void drawTextById(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (paramInt1 >= 0)
      drawTextAligned(getText(paramInt1), paramInt2, paramInt3, paramInt4);
  }

  public static void drawTextAligned(TextBuffer paramTextBuffer, int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramTextBuffer != null)
    {
      // With the MIDP VCENTER bit (2) set, y is raised by half the font baseline, so the text is
      // centred on y.
      if ((paramInt3 & 0x2) != 0)
      {
        paramInt2 -= (Bootstrap.fontBaseline() >> 1);
      }
      Bootstrap.drawText(paramTextBuffer, paramInt1, paramInt2, paramInt3);
    }
  }

  /**
   * Switches the active language and reloads fonts 1 and 2, which the new language's texts are
   * drawn with.
   */
  private static void applyLanguage(int paramInt)
  {
    languageIndex = paramInt;

    Bootstrap.setLanguage(paramInt);
    Bootstrap.loadFont(1);
    Bootstrap.loadFont(2);
  }

  /**
   * Reads a classpath resource into a new array of its exact length, through the shared buffer.
   * Returns null when the resource is missing or a read throws.
   */
  private static byte[] loadResourceBytes(String paramString)
  {
    byte[] arrayOfByte = null;
    try
    {
      InputStream localInputStream = "".getClass().getResourceAsStream(paramString);
      if (localInputStream != null)
      {
        int j = localInputStream.read(readBuffer);
        int k = 0;
        int i = 10000;

        // Keeps reading into the rest of the buffer until end of stream. Once the buffer is full,
        // read with length 0 returns 0 and the loop stops.
        for (; j > 0; j = localInputStream.read(readBuffer, k, i))
        {
          k += j;
          i -= j;
        }
        localInputStream.close();

        arrayOfByte = new byte[k];
        System.arraycopy(readBuffer, 0, arrayOfByte, 0, k);
      }

    }
    catch (IOException localIOException)
    {
    }
    return arrayOfByte;
  }

  /**
   * Writes the decimal form of an int into the buffer and sets its length. Example: -305 passes
   * leading zero divisors, then writes '-' before the 3, giving "-305" with length 4.
   */
  public static void formatInt(int paramInt, boolean paramBoolean, TextBuffer paramTextBuffer)
  {
    getText(17);

    int j = 0;
    int k = 0;
    if (paramInt < 0)
    {
      paramInt = -paramInt;
      k = 1;
    }

    if (paramInt == 0)
    {
      paramTextBuffer.setChar(0, '0');
      j = 1;
    }
    else
    {
      int i = 0;
      // Divides by powers of ten from 10^9 down. Leading zero digits are skipped until the first
      // non-zero digit, after which every digit is written.
      for (int m = 1000000000; m > 0; m /= 10)
      {
        int n = paramInt / m;
        if ((n != 0) || (i != 0))
        {
          if ((k != 0) && (i == 0))
          {
            paramTextBuffer.setChar(j++, '-');
          }
          i = 1;
          paramTextBuffer.setChar(j, (char)(48 + n));
          j++;
        }

        paramInt -= n * m;
      }
    }
    paramTextBuffer.setLength(j);
  }

  /**
   * Ids 0 and 1 are looked up in the language returned by firstLanguage(). All other ids come from
   * the current language.
   */
  public static TextBuffer getText(int paramInt)
  {
    if (paramInt <= 1)
    {
      return Bootstrap.lookupText(Bootstrap.firstLanguage(), paramInt, null);
    }

    return Bootstrap.lookupText(paramInt, null);
  }

  /**
   * Leading zeros for a two-digit field (true) or a three-digit field (false). For example, 7 gets
   * "0" or "00", and 45 gets "" or "0".
   */
  private static String zeroPad(int paramInt, boolean paramBoolean)
  {
    String str = "";
    if (paramInt < 10)
    {
      str = paramBoolean ? "0" : "00";
    }
    else if (!paramBoolean && paramInt < 100)
    {
      str = "0";
    }
    return str;
  }

  /**
   * Shifts the value right by 6, then formats it as minutes, colon, two-digit seconds, the
   * separator text 90 and a three-digit remainder. Example: 83456 << 6 gives 1:23, the separator
   * and 456.
   */
  public static TextBuffer formatLapTime(long paramLong, boolean paramBoolean)
  {
    long l = paramLong >> 6;
    int j = (int)(l / 1000L);
    int k = (int)l - j * 1000;
    int m = j / 60;
    int n = j - m * 60;
    String str1 = zeroPad(n, true);
    String str2 = zeroPad(k, false);
    String str4 = getText(90).toString();
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append(Integer.toString(m));
    localStringBuffer.append(":");
    localStringBuffer.append(str1);
    localStringBuffer.append(Integer.toString(n));
    localStringBuffer.append(str4);
    localStringBuffer.append(str2);
    localStringBuffer.append(Integer.toString(k));
    String str3 = localStringBuffer.toString();

    return new TextBuffer(str3);
  }

  /**
   * Draws a soft-key frame at the given corner, with the action's label at the frame's text point,
   * 10 pixels higher. Action 0 draws nothing, and an unknown action draws the frame without a
   * label.
   */
  public final void drawSoftKey(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if (paramInt1 == 0)
      return;
    int i = -1;
    switch (paramInt1)
    {
    case 1:
      i = 21;
      break;
    case 2:
      i = 9;
      break;
    case 3:
      i = 2;
      break;
    case 4:
      i = 12;
      break;
    case 5:
      i = 7;
      break;
    case 6:
      i = 15;
      break;
    case 7:
      i = 5;
      break;
    case 8:
      i = 6;
      break;
    case 9:
      i = 18;
      break;
    case 10:
      i = 10;
      break;
    case 11:
      i = 16;
      break;
    case 12:
      i = 22;
    }

    this.resources.drawAssetFrame(paramGraphics, paramInt2, 0, paramInt3, paramInt4);

    int j = paramInt3 + Assets.frameX(paramInt2, 0, 0);
    int k = paramInt4 + Assets.frameY(paramInt2, 0, 0);
    drawTextById(i, j, k - 10, paramInt5);
  }

  /**
   * Loading screen. A caption is centred between two 2-pixel bars, with the first paramInt percent
   * of their width in one colour and the rest in another. For width 176 at 25, the split falls at
   * 44.
   */
  public final void drawLoading(Graphics paramGraphics, int paramInt)
  {
    Assets localAssets = this.resources;

    int i = getWidth();
    int j = getHeight();
    int k = 8 + Bootstrap.fontHeight();
    // The bars sit just above and below a band of font height plus 8 pixels, centred on the
    // screen.
    int n = (j - k >> 1) - 2;
    int i1 = j + k >> 1;
    int textY = n + 2 + 4;
    int i2 = paramInt * i / 100;

    this.resources.setColor(paramGraphics, 43);
    paramGraphics.fillRect(0, 0, i, j);

    drawTextById(8, i >> 1, textY, 17);

    localAssets.setColor(paramGraphics, 46);
    paramGraphics.fillRect(0, n, i2, 2);
    paramGraphics.fillRect(0, i1, i2, 2);

    this.resources.setColor(paramGraphics, 45);
    paramGraphics.fillRect(i2, n, i - i2, 2);
    paramGraphics.fillRect(i2, i1, i - i2, 2);
  }

  /**
   * Reads the road table: a count byte, then a theme and a resource byte per road. An IOException
   * leaves whatever was read.
   */
  private void loadRoads()
  {
    try
    {
      InputStream localInputStream = this.resources.openStream(52);
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);

      this.roadCount = localDataInputStream.readByte();

      this.roadResources = new byte[this.roadCount];
      this.roadThemes = new byte[this.roadCount];

      for (int i = 0; i < this.roadCount; i++)
      {
        this.roadThemes[i] = localDataInputStream.readByte();
        this.roadResources[i] = localDataInputStream.readByte();
      }
      localDataInputStream.close();

    }
    catch (IOException localIOException)
    {
    }
  }

  /**
   * Runs garbage collection, then sleeps 20 ms, ignoring interruption.
   */
  public static void sleepBriefly()
  {
    System.gc();
    try
    {
      Thread.sleep(20L);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Reads the car table from resource 1 into the per-car arrays. Any exception ends the read
   * silently, leaving later cars at their defaults.
   */
  private void loadCars()
  {
    try
    {
      InputStream localInputStream = this.resources.openStream(1);
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      // The count is read alone and the stream reopened, so all arrays are allocated before the
      // second pass reads the records from the start.
      byte i = localDataInputStream.readByte();

      localDataInputStream.close();
      System.gc();

      this.carNames = new short[i];
      this.carGrips = new int[i];
      this.carSteerAccelerations = new int[i];
      this.carSteerFrictions = new int[i];
      this.carSteerLimits = new int[i];
      this.carGearCounts = new byte[i];
      this.carAccelerations = new int[i][];
      this.carDownshiftSpeeds = new int[i][];
      this.carGearSpeeds = new int[i][];
      this.carFlags = new int[i];
      this.carPictures = new int[i];
      this.carPictureImages = new int[i];
      this.rivalSprites = new int[i];
      this.rivalImageMasks = new int[i];
      this.carSteerSprites = new int[i][];
      this.trackUnlockCost = new int[i];
      this.trackPrize = new int[i];
      this.carImageMasks = new int[i];
      this.trackParams = new int[i];

      localInputStream = this.resources.openStream(1);
      localDataInputStream = new DataInputStream(localInputStream);
      byte j = localDataInputStream.readByte();

      for (int k = 0; k < j; k++)
      {
        this.carNames[k] = localDataInputStream.readShort();

        this.carImageMasks[k] = localDataInputStream.readInt();
        this.rivalImageMasks[k] = localDataInputStream.readInt();

        this.rivalSprites[k] = localDataInputStream.readShort();
        this.trackParams[k] = localDataInputStream.readShort();

        this.carPictures[k] = localDataInputStream.readShort();
        this.carPictureImages[k] = localDataInputStream.readShort();

        this.carSteerSprites[k] = new int[5];

        for (int m = 0; m < 5; m++)
        {
          this.carSteerSprites[k][m] = localDataInputStream.readShort();
        }
        this.trackUnlockCost[k] = localDataInputStream.readShort();

        this.trackPrize[k] = localDataInputStream.readShort();

        this.carFlags[k] = localDataInputStream.readInt();

        this.carGrips[k] = localDataInputStream.readInt();
        this.carSteerAccelerations[k] = localDataInputStream.readInt();
        this.carSteerFrictions[k] = localDataInputStream.readInt();
        this.carSteerLimits[k] = localDataInputStream.readInt();

        byte n = localDataInputStream.readByte();
        this.carGearCounts[k] = n;

        int[] arrayOfInt1 = new int[n];
        this.carAccelerations[k] = arrayOfInt1;

        int[] arrayOfInt3 = new int[n];
        this.carDownshiftSpeeds[k] = arrayOfInt3;

        int[] arrayOfInt2 = new int[n];
        this.carGearSpeeds[k] = arrayOfInt2;

        for (int i1 = 0; i1 < this.carGearCounts[k]; i1++)
        {
          // Gear values are multiplied by coordScale. Each later gear's lower threshold is
          // 54591/65536 of the previous gear's top speed: a previous top of 600000 gives 499795.
          arrayOfInt1[i1] = localDataInputStream.readInt() * coordScale;
          arrayOfInt2[i1] = localDataInputStream.readInt() * coordScale;
          if (i1 == 0)
          {
            arrayOfInt3[i1] = 0;
          }
          else
          {
            arrayOfInt3[i1] = multiplyFixed(arrayOfInt2[(i1 - 1)], 54591);
          }
        }
      }
      localDataInputStream.close();

    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Finds the lowest and highest first-gear acceleration and grip over selectable cars. It lowers
   * the minimum to 58982/65536 of itself and stores the 16.16 reciprocal of the remaining span.
   */
  private void computeBounds()
  {
    int i = this.carNames.length;
    int j = 0;
    int k = 0;
    accelerationOffset = Integer.MAX_VALUE;
    gripOffset = Integer.MAX_VALUE;

    for (int m = 0; m < i; m++)
    {
      if ((this.carFlags[m] & 0x1) != 0)
      {
        j = Math.max(j, this.carAccelerations[m][0]);

        accelerationOffset = Math.min(accelerationOffset, this.carAccelerations[m][0]);

        k = Math.max(k, this.carGrips[m]);

        gripOffset = Math.min(gripOffset, this.carGrips[m]);
      }

    }

    // Lowering the offset below the minimum keeps the weakest car above zero. With a minimum grip
    // of 100 the offset becomes 89, so that car shows 9 rather than 0.
    accelerationOffset = multiplyFixed(accelerationOffset, 58982);
    gripOffset = multiplyFixed(gripOffset, 58982);

    accelerationScale = divideFixed(65536, j - accelerationOffset);
    gripScale = divideFixed(65536, k - gripOffset);
  }

  /**
   * Loads every asset whose actionTable mask shares a bit with paramInt. It ends with garbage
   * collection and a 16 ms sleep.
   */
  private void loadResourcesFor(int paramInt)
  {
    Assets localAssets = this.resources;

    int i = 0;
    while (actionTable[(i << 1)] != -1)
    {
      if ((actionTable[((i << 1) + 1)] & paramInt) != 0)
      {
        // Retries a failed load every 16 ms, collecting garbage between tries, and only moves on
        // once the asset loads.
        while (!localAssets.loadAsset(localAssets, actionTable[(i << 1)]))
        {
          try
          {
            Thread.sleep(16L);
            System.gc();
          }
          catch (InterruptedException localInterruptedException1)
          {
          }
        }
      }

      i++;
    }

    System.gc();
    try
    {
      Thread.sleep(16L);
    }
    catch (InterruptedException localInterruptedException2)
    {
    }
  }

  /**
   * Unloads every asset whose actionTable mask shares a bit with paramInt, then collects garbage
   * and sleeps 16 ms.
   */
  final void unloadResourcesFor(int paramInt)
  {
    Assets localAssets = this.resources;

    int i = 0;
    while (actionTable[(i << 1)] != -1)
    {
      if ((actionTable[((i << 1) + 1)] & paramInt) != 0)
      {
        localAssets.unload(actionTable[(i << 1)]);
      }
      i++;
    }
    System.gc();
    try
    {
      Thread.sleep(16L);
    }
    catch (InterruptedException localInterruptedException)
    {
    }
  }

  /**
   * Counts cars with flag bit 0 set, which bounds carCursor on the car screen.
   */
  private int countSelectableCars()
  {
    int i = 0;
    for (int j = 0; j < this.carFlags.length; j++)
    {
      if ((this.carFlags[j] & 0x1) != 0)
      {
        i++;
      }
    }
    return i;
  }

  /**
   * Gear count of selectedCar, not of the car under the cursor.
   */
  public final byte getGearCount()
  {
    return this.carGearCounts[this.selectedCar];
  }

  public final int getSelectedCar()
  {
    return this.selectedCar;
  }

  /**
   * Reads the world table from resource 41. For each world it reads a menu text id, a track count,
   * and then each track's type, lap count, menu id and road.
   */
  private void loadWorlds()
  {
    try
    {
      InputStream localInputStream = this.resources.openStream(41);
      DataInputStream localDataInputStream = new DataInputStream(localInputStream);
      this.worldCount = localDataInputStream.readByte();

      localDataInputStream.close();
      System.gc();

      this.worldMenu = new short[this.worldCount];
      this.tracksPerWorld = new short[this.worldCount];
      this.trackTypes = new short[this.worldCount][];
      this.trackLaps = new short[this.worldCount][];
      this.trackMenu = new short[this.worldCount][];
      this.trackRoads = new short[this.worldCount][];

      InputStream localInputStream1 = this.resources.openStream(41);
      DataInputStream localDataInputStream1 = new DataInputStream(localInputStream1);

      localDataInputStream1.readByte();

      for (int j = 0; j < this.worldCount; j++)
      {
        this.worldMenu[j] = localDataInputStream1.readShort();

        byte k = localDataInputStream1.readByte();
        this.tracksPerWorld[j] = ((short)k);

        this.trackTypes[j] = new short[k];

        this.trackLaps[j] = new short[k];

        this.trackMenu[j] = new short[k];

        this.trackRoads[j] = new short[k];
        for (int i1 = 0; i1 < k; i1++)
        {
          this.trackTypes[j][i1] = localDataInputStream1.readByte();

          this.trackLaps[j][i1] = localDataInputStream1.readByte();

          // The short is truncated to a byte before it is stored. setScreen(27) later overwrites
          // these entries with track-type text ids.
          this.trackMenu[j][i1] = ((byte)localDataInputStream1.readShort());

          this.trackRoads[j][i1] = localDataInputStream1.readByte();
        }

      }
      localDataInputStream1.close();

    }
    catch (Exception localException)
    {
    }
  }

  public final short getTrackType(byte paramByte1, byte paramByte2)
  {
    return this.trackTypes[paramByte1][paramByte2];
  }

  /**
   * Text id naming a track's type: 61, 62 or 63 for types 0, 1 and 2, or -1 (no text) for anything
   * else.
   */
  private int getTrackTypeText(byte paramByte1, byte paramByte2)
  {
    switch (this.trackTypes[paramByte1][paramByte2])
    {
    case 0:
      return 61;
    case 1:
      return 62;
    case 2:
      return 63;
    }
    return -1;
  }

  public final int getGrip()
  {
    return this.grip;
  }

  public final int getSteerAcceleration()
  {
    return this.steerAcceleration;
  }

  public final int getSteerFriction()
  {
    return this.steerFriction;
  }

  public final int getSteerLimit()
  {
    return this.steerLimit;
  }

  public final int[] getAccelerations()
  {
    return this.accelerations;
  }

  public final int[] getDownshiftSpeeds()
  {
    return this.downshiftSpeeds;
  }

  public final int[] getGearSpeeds()
  {
    return this.gearSpeeds;
  }

  /**
   * Switches to screen paramInt. It prepares the items, title, text and soft keys the new screen
   * needs, then stores the code last, so handleAction and paint see a fully prepared screen.
   */
  public final void setScreen(int paramInt)
  {
    this.showOverlay = true;

    if (this.raceView != null) {
      this.raceView.requestRedraw();
    }
    int i = paramInt / 25;
    // Leaving the race saves its soft actions so a return to the race can restore them.
    if (this.screenState == 0)
    {
      this.savedT = this.rightAction;
      this.savedS = this.leftAction;
    }

    // Returning to the race resumes the race view and audio. raceView must already exist.
    if (paramInt == 0)
    {
      if (this.raceMode)
      {
        setSoftKeys(this.savedT, this.savedS);
      }
      this.raceView.resume();

      Assets.resumeAudio();
    }
    else if (i == 1)
    {
      GameScreen localGameScreen = this;

      boolean inRace = localGameScreen.raceMode;
      // The add-on menu item is offered only when the add-on menu is ready and no race is running.
      boolean bool = (localGameScreen.menuActive) && (!inRace);

      short i1 = 0;
      short[] arrayOfShort = null;
      int i2 = 3;
      // Main menu. Progress is saved each time it opens. Outside a race the items are 25, 23 if
      // the add-on menu is offered, 24, 34, 32 and 5, and the right action is 7. In a race they
      // are 38, 24, 34, 37 and 39, and the right action is 3, which is back to the race.
      if (paramInt == 25)
      {
        localGameScreen.saveProgress();
        localGameScreen.menuCursor = localGameScreen.savedCursor;
        localGameScreen.savedCursor = 0;
        int n = 5;
        if (inRace)
        {
          i1 = 36;
          Assets.pauseAudio();
        }
        else
        {
          // Opening the main menu outside a race drops the race view.
          localGameScreen.raceView = null;
          i1 = 20;
        }
        if (bool)
        {
          n++;
        }
        arrayOfShort = new short[n];
        int i3 = 0;
        if (inRace)
        {
          arrayOfShort[0] = 38;
        }
        else
        {
          arrayOfShort[0] = 25;
        }
        if (bool)
        {
          i3++;
          arrayOfShort[1] = 23;
        }
        // i3 is 0, or 1 after the optional item 23, so the remaining items always follow right
        // after the last one written.
        arrayOfShort[(++i3)] = 24;

        arrayOfShort[(++i3)] = 34;
        if (!inRace)
        {
          arrayOfShort[(++i3)] = 32;
          arrayOfShort[(++i3)] = 5;

          i2 = 7;
        }
        else
        {
          arrayOfShort[(++i3)] = 37;
          arrayOfShort[(++i3)] = 39;

          i2 = 3;
        }
      }
      else
      {
        // Entering a submenu from the main menu keeps its cursor for the return trip.
        if (localGameScreen.screenState == 25)
        {
          localGameScreen.savedCursor = localGameScreen.menuCursor;
        }
        localGameScreen.menuCursor = 0;
        if (paramInt == 26)
        {
          i1 = 46;
          arrayOfShort = localGameScreen.worldMenu;

          localGameScreen.menuCursor = localGameScreen.worldIndex;
        }
        else if (paramInt == 27)
        {
          // The track list shows each track's type label. The world's trackMenu array is
          // overwritten in place with those text ids.
          i1 = localGameScreen.worldMenu[localGameScreen.worldIndex];
          arrayOfShort = localGameScreen.trackMenu[localGameScreen.worldIndex];
          for (byte i4 = 0; i4 < arrayOfShort.length; i4++)
            arrayOfShort[i4] = ((short)localGameScreen.getTrackTypeText((byte)localGameScreen.worldIndex, i4));
        }
        else if (paramInt == 28)
        {
          // The car screen starts on the first selectable car and loads its picture.
          localGameScreen.carCursor = 0;
          int i5 = localGameScreen.findSelectableCar();
          int i6 = localGameScreen.carPictureImages[i5];
          localGameScreen.resources.loadAsset(localGameScreen.resources, i6);
        }
        else if (paramInt == 29)
        {
          // Settings list: music, vibration, sound, speed unit and language, plus reset progress
          // (28) outside a race.
          i1 = 24;
          int i7 = 5;
          if (!inRace)
          {
            i7++;
          }
          arrayOfShort = new short[i7];
          arrayOfShort[0] = 30;
          arrayOfShort[1] = 31;
          arrayOfShort[2] = 54;
          arrayOfShort[3] = 50;
          arrayOfShort[4] = 1;
          if (!inRace)
          {
            arrayOfShort[5] = 28;
          }
        }
        else if ((paramInt == 30) || (paramInt == 31))
        {
          i1 = 1;
          if (paramInt == 30)
          {
            i2 = 0;
          }
          else
          {
            i2 = 3;
          }
        }
      }
      localGameScreen.panelTitle = i1;
      localGameScreen.menuItems = arrayOfShort;
      localGameScreen.setSoftKeys(i2, 6);
    }
    else if (paramInt == 50)
    {
      this.panelTitle = 34;
      wrapText(35, 200);
    }
    else if (paramInt == 51)
    {
      this.panelTitle = 32;
      wrapText(33, 180);
    }
    else if (i == 3)
    {
      GameScreen localGameScreen = this;

      // Dialogs default to right action 10 (no) and left action 9 (yes). The completion notices 77
      // to 80 offer only action 4.
      int i8 = -1;
      int i9 = 10;
      int i10 = 9;
      if (paramInt == 78)
      {
        // Composed message: text 85, the world's name and the track's type label, joined with '|'.
        wrapText(getText(85).append("|")
            .appendText(getText(localGameScreen.worldMenu[localGameScreen.worldIndex])).append("|")
            .appendText(getText(localGameScreen.getTrackTypeText((byte)localGameScreen.worldIndex, (byte)localGameScreen.trackIndex))));
        i8 = 79;
        i9 = 0;
        i10 = 4;
      }
      else if (paramInt == 79)
      {
        wrapText(getText(64).append("|")
            .appendText(getText(localGameScreen.worldMenu[localGameScreen.worldIndex])));
        i8 = 79;
        i9 = 0;
        i10 = 4;
      }
      else if (paramInt == 80)
      {
        localGameScreen.wrapText(78, 120);
        i8 = 79;
        i9 = 0;
        i10 = 4;
      }
      else
      {
        int labelId = -1;
        if (paramInt == 75)
        {
          i8 = 4;
          labelId = 45;
        }
        else if (paramInt == 76)
        {
          i8 = 28;
          labelId = 29;
        }
        else if (paramInt == 77)
        {
          i8 = 4;
          labelId = 80;
          i9 = 0;
          i10 = 4;
          // Dialog 77 also ends race mode.
          localGameScreen.raceMode = false;
        }
        else if (paramInt == 81)
        {
          i8 = 4;
          labelId = 42;
        }
        else if (paramInt == 82)
        {
          i8 = 4;
          labelId = 84;
        }
        else if (paramInt == 88)
        {
          i8 = 4;
          labelId = 43;
        }
        else if (paramInt == 89)
        {
          i8 = 5;
          labelId = 44;
        }

        // An unlisted code leaves labelId at -1, so wrapText returns early and the previous text
        // stays wrapped.
        localGameScreen.wrapText(labelId, 120);
      }
      localGameScreen.panelTitle = ((short)i8);
      localGameScreen.setSoftKeys(i9, i10);
    }
    else if (paramInt == 1)
    {
      // First splash: loads asset 40. Each splash runs 3000 ms with no soft keys, and the next
      // splash unloads the previous one's asset.
      this.resources.loadAsset(this.resources, 40);
      this.splashTimer = 3000;

      setSoftKeys(0, 0);
    }
    else if (paramInt == 2)
    {
      this.resources.unload(40);
      this.resources.loadAsset(this.resources, 47);
      this.splashTimer = 3000;

      setSoftKeys(0, 0);
    }
    else if (paramInt == 3)
    {
      this.resources.unload(47);

      this.splashTimer = 3000;

      wrapText(3, getWidth() - 20);

      setSoftKeys(0, 0);
    }
    else if (paramInt == 5)
    {
      this.splashTimer = 3000;

      wrapText(19, getWidth() - 20);

      setSoftKeys(0, 0);
    }
    else if (paramInt == 4)
    {
      // Results: builds a label ("text 53" plus the place number) and a formatted time for each
      // entry in resultTimes, which setResults must have filled.
      System.out.println("lap times..........");

      int[] arrayOfInt = this.resultTimes;

      int i11 = arrayOfInt.length;
      TextBuffer[] localObject5 = new TextBuffer[i11];
      TextBuffer[] localObject6 = new TextBuffer[i11];

      this.placeLabels = localObject5;
      this.placeTimes = localObject6;

      for (int i13 = 0; i13 != i11; i13++)
      {
        localObject5[i13] = getText(53).append(" ").appendNumber(i13 + 1);
        localObject6[i13] = formatLapTime((long)arrayOfInt[i13], true);
      }

      // A pursuit counts as complete only when won. Any other race counts as complete only when
      // the player's car is first in resultTimes.
      if (getTrackType((byte)this.worldIndex, (byte)this.trackIndex) == 2)
      {
        if (this.pursuitWon) markTrackComplete();
      }
      else if (this.playerPlace <= 0)
      {
        markTrackComplete();
      }

      this.panelTitle = 47;
      this.raceMode = false;

      setSoftKeys(0, 4);
    }

    // Page setup for group 2. With 23 lines and 10 per page, pageCount is 22 / 10 + 1 = 3, and the
    // label starts at page 1 of 3.
    if (i == 2)
    {
      if (this.raceMode)
      {
        rowsPerPage = 7;
      }
      else
      {
        rowsPerPage = 10;
      }
      this.pageIndex = 0;

      this.pageCount = ((byte)((textLines[0] - 1) / rowsPerPage + 1));

      updatePageLabel(1);
      setSoftKeys(3, this.pageCount == 1 ? 0 : 12);
    }

    this.screenState = ((byte)paramInt);
  }

  /**
   * Fills a rectangle, then outlines it. drawLine includes both end points, so the outline covers
   * w + 1 by h + 1 pixels.
   */
  private final void drawFrame(Graphics g, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.resources.setColor(g, 44);

    g.fillRect(paramInt1, paramInt2, paramInt3, paramInt4);

    this.resources.setColor(g, 46);

    g.drawLine(paramInt1, paramInt2, paramInt1 + paramInt3, paramInt2);
    g.drawLine(paramInt1 + paramInt3, paramInt2, paramInt1 + paramInt3, paramInt2 + paramInt4);
    g.drawLine(paramInt1 + paramInt3, paramInt2 + paramInt4, paramInt1, paramInt2 + paramInt4);
    g.drawLine(paramInt1, paramInt2 + paramInt4, paramInt1, paramInt2);
  }

  /**
   * Index of the carCursor-th selectable car, or -1 when there are fewer. Example: with bit 0 set
   * on cars 0, 2 and 3, cursor 1 gives car 2.
   */
  private int findSelectableCar()
  {
    int i = this.carCursor;

    for (int j = 0; j < this.carFlags.length; j++)
    {
      if ((this.carFlags[j] & 0x1) != 0)
      {
        if (i == 0)
        {
          return j;
        }
        i--;
      }
    }

    return -1;
  }

  /**
   * Draws a panel centred on (x, y) with a title bar and panelTitle, then stores the content
   * origin. Example: (137, 50) at (88, 100) becomes 167 by 80, with its left edge at 5, top at 60
   * and anchor (20, 80).
   */
  private void drawPanel(Graphics graphics, int panelW, int panelH, int x, int y)
  {
    panelW += 30;
    panelH += 20 + 10;

    int left = x - (panelW >> 1);
    int top = y - (panelH >> 1);

    drawFrame(graphics, left, top, panelW + 20, panelH);

    drawFrame(graphics, left, top, panelW + 20, 18);

    this.resources.setColor(graphics, 45);

    graphics.fillRect(left + 15 - 13, top + 20 - 1, panelW - 30 + 28 + 20, panelH - 28 + 4 + 4);

    drawTextById(this.panelTitle, left + 5, top + 2, 20);

    // content area origin used by the callers
    this.anchorX = (left + 15);
    this.anchorY = (top + 20);
  }

  /**
   * Sets the page label to "page", separator, "pageCount", for example 1, the separator and 3.
   */
  private void updatePageLabel(int page)
  {
    formatInt(page, false, pageLabel);
    pageLabel = pageLabel.append(Assets.pageSeparator).appendNumber(this.pageCount);
  }

  /**
   * Copies the selected car's tuning into the current fields. The per-gear arrays are copied, so
   * changes to the returned arrays do not reach the car tables. It then creates or restarts the
   * race view and enters race mode.
   */
  private void loadSelectedCar()
  {
    int car = this.selectedCar;
    this.grip = this.carGrips[car];
    this.steerAcceleration = this.carSteerAccelerations[car];
    this.steerFriction = this.carSteerFrictions[car];
    this.steerLimit = this.carSteerLimits[car];

    int[] arrayOfInt1 = new int[this.carAccelerations[car].length];
    System.arraycopy(this.carAccelerations[car], 0, arrayOfInt1, 0, arrayOfInt1.length);
    this.accelerations = arrayOfInt1;

    int[] arrayOfInt2 = new int[this.carDownshiftSpeeds[car].length];
    System.arraycopy(this.carDownshiftSpeeds[car], 0, arrayOfInt2, 0, arrayOfInt2.length);
    this.downshiftSpeeds = arrayOfInt2;

    int[] arrayOfInt3 = new int[this.carGearSpeeds[car].length];
    System.arraycopy(this.carGearSpeeds[car], 0, arrayOfInt3, 0, arrayOfInt3.length);
    this.gearSpeeds = arrayOfInt3;

    if (this.raceView == null)
    {
      this.raceView = new RaceScreen();
    }
    else
    {
      this.raceView.restart();
    }
    // Snapshot taken before the race, which the results screen compares with the flag after
    // markTrackComplete.
    this.wasCompleted = this.trackCompleted[this.worldIndex][this.trackIndex];
    this.savedT = 0;
    this.savedS = 0;
    this.raceMode = true;
  }

  /**
   * Acts on the selected row. The world and track lists are handled by screen. Every other list is
   * handled by the row's text id, and most ids simply lead to another screen.
   */
  private final void handleMenuAction(int paramInt, short paramShort)
  {
    int i = -1;
    // Only cursor rows 0 and 1 choose a world here. Row 1 is taken only once progress is above 0,
    // otherwise the cursor snaps back to 0 and the current world stays selected.
    if (paramInt == 26 && this.menuCursor == 0)
    {
      this.worldIndex = this.menuCursor;
      i = 27;
    }
    else if (paramInt == 26 && this.menuCursor == 1)
    {
      if (this.progress > 0)
      {
        this.worldIndex = this.menuCursor;
      }
      else
      {
        this.menuCursor = 0;
      }
      i = 27;
    }
    else if (paramInt == 27)
    {
      // Choosing a track fixes its index, road and lap count. Pursuit tracks (type 2) skip the car
      // screen, start with car 3 at once and return without a further setScreen.
      int world = this.worldIndex;
      int track = this.menuCursor;
      this.trackIndex = track;
      short type = this.trackTypes[world][track];
      this.currentRoad = this.trackRoads[world][track];
      this.lapCount = (byte)this.trackLaps[world][track];
      if (type == 2)
      {
        this.selectedCar = 3;
        loadSelectedCar();
        setScreen(0);
      }
      else
      {
        i = 28;
      }
    }
    else if (paramShort == 2)
    {
      i = 25;
    }
    else if (paramShort == 5)
    {
      i = 89;
    }
    else if (paramShort == 25)
    {
      i = 26;
    }
    else if (paramShort == 38)
    {
      i = 0;
    }
    else if (paramShort == 37)
    {
      i = 81;
    }
    else if (paramShort == 24)
    {
      i = 29;
    }
    else if (paramShort == 34)
    {
      i = 50;
    }
    else if (paramShort == 32)
    {
      i = 51;
    }
    else if (paramShort == 23)
    {
      // Sizes the add-on menu to the screen and opens it. handleAction and paint then defer to it
      // while it is active.
      this.menu.resize(getWidth(), getHeight());
      this.menu.show("mnu");
    }
    else if (paramShort == 39)
    {
      i = 88;
    }
    else if (paramShort == 30)
    {
      Assets.setMusicOn(!Assets.isMusicOn());
    }
    else if (paramShort == 31)
    {
      // The test pulse gives immediate feedback, but only when vibration has just been turned on,
      // since vibrate checks the flag.
      this.vibrationOn = !this.vibrationOn;
      vibrate(500);
      saveSettings();
    }
    else if (paramShort == 54)
    {
      this.soundEnabled = !this.soundEnabled;
      saveSettings();
    }
    else if (paramShort == 50)
    {
      this.useKph = !this.useKph;
      saveSettings();
    }
    else if (paramShort == 28)
    {
      i = 76;
    }
    else if (paramShort == 1)
    {
      i = 31;
    }
    if (i != -1)
    {
      setScreen(i);
    }
  }

  /**
   * Routes the yes (true) or no (false) answer of dialog paramInt. Decline on a completion notice
   * reopens the same dialog. Dialogs 81 and 82 restart the race on yes, and on no go to the world
   * list, or to the main menu while still in race mode.
   */
  private final void handleConfirm(int paramInt, boolean paramBoolean)
  {
    int i = -1;
    if (paramInt == 75)
    {
      // Start-up dialog: the answer sets music on or off, and the splash sequence starts.
      Assets.setMusicOn(paramBoolean);
      i = 1;
    }
    else if (paramInt == 76)
    {
      if (paramBoolean)
      {
        resetTrackState();
        saveProgress();
      }
      i = 29;
    }
    else if (paramInt == 77)
    {
      i = 82;
    }
    else if (paramInt == 78)
    {
      if (paramBoolean)
      {
        if (this.pendingUnlock)
        {
          i = 79;
          this.pendingUnlock = false;
        }
        else
        {
          i = 27;
        }
      }
      else
      {
        i = 78;
      }
    }
    else if (paramInt == 79)
    {
      if (paramBoolean)
      {
        // Dialog 79 leads to the final notice 80 once every world is complete, otherwise back to
        // the world list.
        i = this.progress >= this.trackCompleted.length ? 80 : 26;
      }
      else
      {
        i = 79;
      }
    }
    else if (paramInt == 80)
    {
      if (!paramBoolean)
      {
        i = 80;
      }
      else
      {
        i = 25;
      }
    }
    else if (paramInt != 81 && paramInt != 82)
    {
      if (paramInt == 88)
      {
        if (paramBoolean)
        {
          this.raceMode = false;
        }
        i = 25;
      }
      else if (paramInt == 89)
      {
        if (paramBoolean)
        {
          // Confirmed exit pauses audio and clears running, which isRunning reports.
          Assets.pauseAudio();
          this.running = false;
        }
        else
        {
          i = 25;
        }
      }
    }
    else if (paramBoolean)
    {
      this.raceView.restart();
      this.raceMode = true;
      i = 0;
      this.savedT = 0;
      this.savedS = 0;
    }
    else if (!this.raceMode)
    {
      i = 26;
    }
    else
    {
      i = 25;
    }
    setScreen(i);
  }

  public final int getSpeedDisplay(int paramInt)
  {
    // Drops 17 fractional bits to get the displayed unit. Example: 100 << 17 shows 100 in km/h, or
    // 100 * 1000 / 1609 = 62 in mph.
    paramInt >>= 17;

    if (this.useKph)
      return paramInt;
    return paramInt * 1000 / 1609;
  }

  // 16.16 fixed-point multiply
  public static final int multiplyFixed(int paramInt1, int paramInt2)
  {
    // The product is taken in long and shifted back, so 1.5 (98304) times 2.0 (131072) gives
    // 196608 (3.0) without overflow.
    return (int)((long)paramInt1 * paramInt2 >> 16);
  }

  // 16.16 fixed-point divide
  public static final int divideFixed(int paramInt1, int paramInt2) {
    // Shifts the dividend up before dividing, so 1.0 (65536) divided by 2 returns 32768 (0.5). A
    // zero divisor throws ArithmeticException.
    return (int)(((long)paramInt1 << 16) / paramInt2);
  }

  /**
   * 3t² - 2t³ in 16.16, where t = x / range, clamped to 0 below zero and to 1.0 at or past range.
   * Example: x at half the range gives t = 32768, t² = 16384, t³ = 8192, result 32768. The first
   * parameter is not read.
   */
  public static final int smoothStep(int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt3 < 0)
      return 0;
    if (paramInt3 >= paramInt2)
    {
      return 65536;
    }
    int i = divideFixed(paramInt3, paramInt2);

    int j = multiplyFixed(i, i);

    int k = multiplyFixed(j, i);
    return (-2 * k + j * 3);
  }

  /**
   * Raises a 16.16 base to a whole power by repeated multiplication. A power of 0 or less gives
   * 1.0, and 2.0 cubed gives 524288 (8.0).
   */
  public static final int powerFixed(int paramInt1, int paramInt2)
  {
    int i = 65536;
    for (int j = 1; j <= paramInt2; j++)
    {
      i = multiplyFixed(i, paramInt1);
    }
    return i;
  }

  static boolean isRunning(GameScreen paramGameScreen)
  {
    // Static accessors that let code outside the instance read the loop, pause and drawing flags
    // and reach the application object.
    return paramGameScreen.running;
  }

  static MonkeyApp getApp(GameScreen paramGameScreen)
  {
    return paramGameScreen.app;
  }

  static boolean isSuspended(GameScreen paramGameScreen)
  {
    return paramGameScreen.paused;
  }

  static boolean isDrawing(GameScreen paramGameScreen)
  {
    return paramGameScreen.drawing;
  }

  static boolean markDrawing(GameScreen paramGameScreen)
  {
    // Marks a frame as pending. paint clears the flag on every exit, so isDrawing stays true only
    // until the next paint finishes.
    paramGameScreen.drawing = true;
    return true;
  }
}
