package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's resources by number: data files, images and the sprites cut from them, the palette
 * and the music.
 */
public final class Assets
{
  // the sign between the two numbers of "2/3"
  public static final String separator = "/";
  public static final String pageSeparator = "/";

  /**
   * Resource ids, used as indexes into ResourcePaths.paths. Music track t is resource FIRST_MUSIC
   * + t.
   */
  static final int SPRITE_TABLE = 34;
  static final int PALETTE = 35;
  static final int FIRST_MUSIC = 66;
  // the loader slot whose sprite table the static frame queries read
  private static final int SPRITE_LOADER = 4;
  /**
   * initStatics sizes this to slots 0 to SPRITE_LOADER. Slot SPRITE_LOADER must be set before any
   * frame query runs.
   */
  private static Assets[] loaders;
  private static boolean musicOn;
  private static Player[] tracks;
  private static int currentTrack;

  private final String prefix;
  /**
   * One slot per resource id. A slot stays null until loadAsset reads it or after unload clears
   * it.
   */
  private final Image[] images = new Image[ResourcePaths.paths.length];
  // sprites[sprite][frame]: image, x, y, width, height, anchor x, anchor y, milliseconds, then the points
  private int[][][] sprites = new int[0][][];
  /**
   * Stays empty until loadTables runs, so setColor fails before then.
   */
  private int[] palette = new int[0];

  public Assets(String prefix)
  {
    this.prefix = prefix;
  }

  public static void initStatics()
  {
    // Must run before setLoader and before any static frame query.
    loaders = new Assets[SPRITE_LOADER + 1];
    musicOn = true;
  }

  public static void setLoader(int slot, Assets assets)
  {
    loaders[slot] = assets;
  }

  public final InputStream openStream(int id) throws IOException
  {
    // The prefix is put in front of the table path, so each Assets reads its own folder of the
    // same resources.
    InputStream in = getClass().getResourceAsStream(this.prefix + ResourcePaths.paths[id]);
    if (in == null)
    {
      throw new IOException("no resource " + id);
    }
    return in;
  }

  public final byte[] getBytes(int id)
  {
    try
    {
      return readAll(openStream(id));
    }
    catch (IOException e)
    {
      // A missing or unreadable resource gives null instead of an exception.
      return null;
    }
  }

  static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[1024];
    // With a 1024-byte buffer, read returns -1 at the end and never 0.
    for (int n; (n = in.read(chunk)) > 0;)
    {
      out.write(chunk, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  // The pieces of a text between the separators that hold more than blanks, without a line's '\r'
  static Vector split(String text, char separator)
  {
    Vector pieces = new Vector();
    int start = 0;
    while (start < text.length())
    {
      int end = text.indexOf(separator, start);
      if (end < 0)
      {
        end = text.length();
      }
      // A '\r' just before the separator is dropped, so CRLF and LF files split alike: "a\r\nb"
      // gives "a" and "b".
      String piece = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
      // Blank pieces are skipped, so empty lines and doubled spaces produce nothing.
      if (piece.trim().length() > 0)
      {
        pieces.addElement(piece);
      }
      // A separator at the very end of the text ends the loop without an empty piece.
      start = end + 1;
    }
    return pieces;
  }

  // The numbers of each line of a table file; '#' starts a comment, 0x a hexadecimal number
  private Vector readRows(int id) throws IOException
  {
    // The bytes are decoded with the platform's default charset.
    Vector lines = split(new String(readAll(openStream(id))), '\n');
    Vector rows = new Vector();
    for (int n = 0; n < lines.size(); n++)
    {
      String line = (String)lines.elementAt(n);
      int comment = line.indexOf('#');
      Vector words = split(comment >= 0 ? line.substring(0, comment) : line, ' ');
      if (words.size() > 0)
      {
        int[] row = new int[words.size()];
        for (int k = 0; k < row.length; k++)
        {
          String word = ((String)words.elementAt(k)).trim();
          // "0x1F" gives 31. A word that is no number throws NumberFormatException, which is not
          // an IOException.
          row[k] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
        }
        rows.addElement(row);
      }
    }
    return rows;
  }

  // The largest first number of the rows
  private static int largestId(Vector rows)
  {
    // Starts at 0, so an empty file still gives a table of one entry.
    int largest = 0;
    for (int r = 0; r < rows.size(); r++)
    {
      largest = Math.max(largest, ((int[])rows.elementAt(r))[0]);
    }
    return largest;
  }

  public final void loadFonts()
  {
    Bootstrap.loadFont(1);
    Bootstrap.loadFont(2);
  }

  // The sprite table (a line a frame: sprite, then the frame's fields) and the palette (colour id, RGB)
  public final void loadTables()
  {
    try
    {
      Vector rows = readRows(SPRITE_TABLE);
      // One slot per id up to the largest. Rows for sprites 0 and 3 give four slots, with slots 1
      // and 2 left without frames.
      this.sprites = new int[largestId(rows) + 1][0][];
      for (int r = 0; r < rows.size(); r++)
      {
        int[] row = (int[])rows.elementAt(r);
        int[][] frames = this.sprites[row[0]];
        // The list grows by one per row, so a sprite's frames keep file order and its first row is
        // frame 0.
        int[][] more = new int[frames.length + 1][];
        System.arraycopy(frames, 0, more, 0, frames.length);
        // The sprite id is dropped, so the copy starts at the image field.
        more[frames.length] = new int[row.length - 1];
        System.arraycopy(row, 1, more[frames.length], 0, row.length - 1);
        this.sprites[row[0]] = more;
      }
      rows = readRows(PALETTE);
      this.palette = new int[largestId(rows) + 1];
      for (int r = 0; r < rows.size(); r++)
      {
        int[] row = (int[])rows.elementAt(r);
        // Colour ids not listed stay 0.
        this.palette[row[0]] = row[1];
      }
    }
    catch (IOException e)
    {
      // If the sprite table fails, neither table changes. If the palette fails, the new sprites
      // stay.
      e.printStackTrace();
    }
  }

  // The players of the race music, one a track
  public final void loadSounds()
  {
    // Four tracks, 0 to 3. A currentTrack of -1 means none is chosen.
    tracks = new Player[4];
    currentTrack = -1;
  }

  // True once image resource id is loaded; false while there is no memory for it
  public final boolean loadAsset(Assets from, int id)
  {
    // An image already held is not read again.
    if (this.images[id] == null)
    {
      try
      {
        // The bytes come from the other Assets' folder but are kept in this one's slots.
        byte[] data = readAll(from.openStream(id));
        this.images[id] = Image.createImage(data, 0, data.length);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      catch (OutOfMemoryError e)
      {
        // Out of memory leaves the slot null, so a later call tries again.
        return false;
      }
    }
    return true;
  }

  public final void unload(int id)
  {
    this.images[id] = null;
  }

  // The frames of a sprite; none for an id the table does not hold
  private static int[][] frames(int sprite)
  {
    // The sprite table of loader SPRITE_LOADER is always used, whichever Assets holds the images.
    int[][][] sprites = loaders[SPRITE_LOADER].sprites;
    return sprite >= 0 && sprite < sprites.length ? sprites[sprite] : new int[0][];
  }

  private static int[] frame(int sprite, int frame)
  {
    int[][] frames = frames(sprite);
    // A frame past the last gives null. The field queries below then need a frame that exists.
    return frame < frames.length ? frames[frame] : null;
  }

  static int frameCount(int sprite)
  {
    return frames(sprite).length;
  }

  static int frameTime(int sprite, int frame)
  {
    // Field 7 is how many milliseconds the frame shows.
    return frame(sprite, frame)[7];
  }

  public static int frameWidth(int sprite, int frame)
  {
    return frame(sprite, frame)[3];
  }

  public static int frameHeight(int sprite, int frame)
  {
    return frame(sprite, frame)[4];
  }

  // A frame's reference point, from where the frame is drawn
  public static int frameX(int sprite, int frame, int point)
  {
    // Point p is at fields 8 + 2p and 9 + 2p, so point 1 is at 10 and 11.
    return frame(sprite, frame)[8 + (point << 1)];
  }

  public static int frameY(int sprite, int frame, int point)
  {
    return frame(sprite, frame)[9 + (point << 1)];
  }

  public final void drawAssetFrame(Graphics g, int sprite, int frame, int x, int y)
  {
    int[] f = frame(sprite, frame);
    if (f != null && this.images[f[0]] != null)
    {
      // The anchor is subtracted, so (x, y) is where the anchor lands: anchor (8, 4) drawn at
      // (100, 50) puts the top left at (92, 46).
      g.drawRegion(this.images[f[0]], f[1], f[2], f[3], f[4], 0, x - f[5], y - f[6], Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void setColor(Graphics g, int colour)
  {
    // A colour id outside the palette throws.
    g.setColor(this.palette[colour]);
  }

  public final Sprite createSprite()
  {
    return new Sprite(this);
  }

  public static void setMusicOn(boolean on)
  {
    musicOn = on;
    // Switching off stops the current track at once. Switching on starts nothing until resumeAudio
    // or playTrack.
    if (!on)
    {
      pauseAudio();
    }
  }

  public static boolean isMusicOn()
  {
    return musicOn;
  }

  // Music i of a race is read and readied; a host that cannot play it goes on in silence
  public static void loadTrack(int track, Assets assets)
  {
    Player player = null;
    try
    {
      // Track 2 is resource FIRST_MUSIC + 2.
      player = Manager.createPlayer(assets.openStream(FIRST_MUSIC + track), "audio/midi");
      player.realize();
      // A loop count of -1 repeats the music until it is stopped.
      player.setLoopCount(-1);
      tracks[track] = player;
    }
    catch (Exception e)
    {
      // closing the player closes its stream too
      if (player != null)
      {
        player.close();
      }
      // A failed track stays null, and the play and pause calls skip it.
      tracks[track] = null;
    }
  }

  public static void unloadTrack(int track, Assets assets)
  {
    if (tracks[track] != null)
    {
      tracks[track].close();
      tracks[track] = null;
    }
    // Forgetting the track here keeps resumeAudio from reaching a closed player.
    if (currentTrack == track)
    {
      currentTrack = -1;
    }
  }

  public static void playTrack(int track)
  {
    // The track is remembered even with music off. resumeAudio starts it only while music is on.
    currentTrack = track;
    resumeAudio();
  }

  // Before a race's countdown: what played before stops
  public static void prepare()
  {
    pauseAudio();
    // After this, resumeAudio plays nothing until playTrack picks a track.
    currentTrack = -1;
  }

  public static void pauseAudio()
  {
    if (currentTrack >= 0 && tracks[currentTrack] != null)
    {
      try
      {
        tracks[currentTrack].stop();
      }
      catch (Exception e)
      {
      }
    }
  }

  public static void resumeAudio()
  {
    if (musicOn && currentTrack >= 0 && tracks[currentTrack] != null)
    {
      try
      {
        tracks[currentTrack].start();
      }
      catch (Exception e)
      {
      }
    }
  }
}
