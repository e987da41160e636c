package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The text and font layer: the string tables of the languages the game ships, and the drawing of
 * text with the host's fonts.
 */
public final class Bootstrap
{
  static MIDlet midlet;
  private static Graphics graphics;
  // font 1 draws the wrapped texts, font 2 the single lines
  private static final Font[] fonts = new Font[3];
  private static String[] languageCodes = new String[0];
  private static String[][] tables;
  private static int language = 0;
  private static Image backTile;
  private static byte[] backMap;

  public static void init(MIDlet app)
  {
    midlet = app;
  }

  // The language list: one language code a line
  public static int readLanguages(byte[] list)
  {
    // Blank lines are skipped and '\r' is dropped, so every entry is a code.
    Vector codes = Assets.split(new String(list), '\n');
    languageCodes = new String[codes.size()];
    codes.copyInto(languageCodes);
    // Each language's texts are read on first use by table().
    tables = new String[languageCodes.length][];
    return languageCodes.length;
  }

  public static int checkLanguage(int saved)
  {
    // -1 means the saved index is not among the listed languages.
    if (saved >= 0 && saved < languageCodes.length)
    {
      return saved;
    }
    return -1;
  }

  public static void setLanguage(int index)
  {
    language = index;
  }

  // The texts ids 0 and 1 ("Language") show in: the first language, so the way back can always be read
  public static int firstLanguage()
  {
    return 0;
  }

  private static String[] table(int lang)
  {
    if (tables[lang] == null)
    {
      // Read once per language and then kept. The code from the list names the file
      // /lang/<code>.txt.
      tables[lang] = readTable("/lang/" + languageCodes[lang] + ".txt");
    }
    return tables[lang];
  }

  // A table file holds one text a line as "id=text"
  private static String[] readTable(String path)
  {
    String[] texts = new String[0];
    try
    {
      InputStream in = Bootstrap.class.getResourceAsStream(path);
      byte[] data = Assets.readAll(in);
      // Decoded as UTF-8. Ids may come in any order.
      Vector lines = Assets.split(new String(data, "UTF-8"), '\n');
      for (int n = 0; n < lines.size(); n++)
      {
        String line = (String)lines.elementAt(n);
        int split = line.indexOf('=');
        // Lines without '=', or starting with it, are skipped.
        if (split > 0)
        {
          int id = Integer.parseInt(line.substring(0, split).trim());
          if (id >= texts.length)
          {
            // Grows with room to spare: id 40 into 10 slots gives 56. Ids never set stay null.
            String[] grown = new String[id + 16];
            System.arraycopy(texts, 0, grown, 0, texts.length);
            texts = grown;
          }
          // Only the first '=' splits, so later ones belong to the text. A repeated id keeps its
          // last line.
          texts[id] = line.substring(split + 1);
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return texts;
  }

  public static TextBuffer lookupText(int id, TextBuffer into)
  {
    return lookupText(language, id, into);
  }

  // A fresh copy of text id of language lang, or the text put into the given buffer
  public static TextBuffer lookupText(int lang, int id, TextBuffer into)
  {
    String[] texts = table(lang);
    // An unknown or unset id gives an empty text.
    String text = id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    if (into == null)
    {
      return new TextBuffer(text);
    }
    into.setLength(0);
    return into.append(text);
  }

  public static void loadFont(int id)
  {
    // All fonts are small and proportional. Font 2 is bold, the others plain.
    fonts[id] = Font.getFont(Font.FACE_PROPORTIONAL, id == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public static void beginFrame(Graphics g)
  {
    graphics = g;
  }

  public static int fontHeight()
  {
    // The height is font 1's, the one wrapText and drawLines use.
    return fonts[1].getHeight();
  }

  public static int fontBaseline()
  {
    return fonts[2].getBaselinePosition();
  }

  public static int textWidth(TextBuffer text)
  {
    return fonts[2].stringWidth(text.toString());
  }

  // Text is white; a vertically centred line is drawn from its top
  private static int prepare(Font font, int anchor)
  {
    graphics.setFont(font);
    graphics.setColor(0xFFFFFF);
    // MIDP drawString rejects VCENTER, so it is turned into TOP. Only drawLines moves y up to make
    // up for it.
    if ((anchor & Graphics.VCENTER) != 0)
    {
      return (anchor & ~Graphics.VCENTER) | Graphics.TOP;
    }
    return anchor;
  }

  public static void drawText(TextBuffer text, int x, int y, int anchor)
  {
    anchor = prepare(fonts[2], anchor);
    graphics.drawString(text.toString(), x, y, anchor);
  }

  /**
   * Breaks the text into lines no wider than maxWidth pixels, and at each separator:
   * lines[0] is the line count, lines[k] the offset where line k starts.
   */
  public static void wrapText(TextBuffer text, short[] lines, int maxWidth, short separator)
  {
    String s = text.toString();
    Font font = fonts[1];
    int count = 0;
    int start = 0;
    // At most lines.length - 1 lines are found. Text past them is left out.
    while (start < s.length() && count < lines.length - 1)
    {
      // Line k's start goes in lines[k], so the first line is in lines[1].
      lines[++count] = (short)start;
      int lastSpace = -1;
      int i = start;
      for (; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if (c == separator)
        {
          break;
        }
        if (c == ' ')
        {
          lastSpace = i;
        }
        else if (i > start && font.substringWidth(s, start, i - start + 1) > maxWidth)
        {
          // The break comes at the line's last space. Without one, the line ends before the
          // character that overflowed. i > start keeps one character per line, so the loop always
          // moves on.
          if (lastSpace > start)
          {
            i = lastSpace;
          }
          break;
        }
      }
      // the separator or the space the line broke at is not part of the next line
      start = i < s.length() && (s.charAt(i) == separator || s.charAt(i) == ' ') ? i + 1 : i;
    }
    lines[0] = (short)count;
  }

  private static String line(String s, short[] lines, int k)
  {
    // A line ends where the next starts. Trailing blanks and '|' are trimmed.
    int end = k < lines[0] ? lines[k + 1] : s.length();
    while (end > lines[k] && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '|'))
    {
      end--;
    }
    return s.substring(lines[k], end);
  }

  // Draws count of the lines that wrapText found, from line first on, one under the other
  public static void drawLines(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor)
  {
    // Lines are spaced 2 pixels apart.
    int lineHeight = fontHeight() + 2;
    if ((anchor & Graphics.VCENTER) != 0)
    {
      // Centres the block. With 3 lines of 14 px, y moves up by 42 >> 1 = 21.
      y -= count * lineHeight >> 1;
    }
    anchor = prepare(fonts[1], anchor);
    String s = text.toString();
    // Stops at the last wrapped line, even if count asks for more.
    for (int k = first; k < first + count && k <= lines[0]; k++)
    {
      graphics.drawString(line(s, lines, k), x, y, anchor);
      y += lineHeight;
    }
  }

  // The backdrop: the tile, repeated over the columns and rows that the map gives
  public static Object buildBackground(Image tile, byte[] map)
  {
    backTile = tile;
    backMap = map;
    // map[0] is columns and map[1] rows. A 16 px tile on a 10 by 8 map gives a 160 by 128 image.
    return Image.createImage(map[0] * tile.getWidth(), map[1] * tile.getHeight());
  }

  public static void prepareBackground(Object background)
  {
    Graphics g = ((Image)background).getGraphics();
    // Uses the tile and map of the latest buildBackground call.
    for (int row = 0; row < backMap[1]; row++)
    {
      for (int col = 0; col < backMap[0]; col++)
      {
        g.drawImage(backTile, col * backTile.getWidth(), row * backTile.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
