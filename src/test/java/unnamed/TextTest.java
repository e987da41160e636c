/*
 * Checks line wrapping and placeholder filling on fixed strings after a fresh start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The text layer: wrapping into lines, placeholders, the string table's copies. */
public class TextTest
{
  @Test
  public void textWrapsAtTheWidthAndAtTheSeparator() throws Exception
  {
    Phone.startFresh();
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String text = "one two three four|five||six";
    short[] lines = new short[10];
    // lines[0] receives the line count and the following slots the start offset of each line. "one
    // two three", "four", "five", an empty line and "six" give 5 and offsets 0, 14, 19, 24 and 25.
    // The width is one pixel more than "one two three", so "four" does not fit on the first line.
    Bootstrap.wrapText(new TextBuffer(text), lines, font.stringWidth("one two three") + 1, (short)'|');
    assertEquals(5, lines[0]);
    assertEquals(0, lines[1]);
    assertEquals(text.indexOf("four"), lines[2]);
    assertEquals(text.indexOf("five"), lines[3]);
    assertEquals("an empty line between two separators", text.indexOf("||") + 1, lines[4]);
    assertEquals(text.indexOf("six"), lines[5]);

    // With the width exactly that of "abc", eight letters without a space are cut into "abc",
    // "def" and "gh", which gives 3 lines.
    Bootstrap.wrapText(new TextBuffer("abcdefgh"), lines, font.stringWidth("abc"), (short)'|');
    assertEquals("a word wider than the line is cut", 3, lines[0]);
  }

  @Test
  public void placeholdersAreFilledInFreshCopies() throws Exception
  {
    Phone.startFresh();
    // Formatting returns a new buffer, so text 48 still reads "Lap %" afterwards.
    assertEquals("Lap 2/3", GameScreen.getText(48).formatText(new TextBuffer("2/3")).toString());
    assertEquals("Lap 4", GameScreen.getText(87).formatNumber(4).toString());
    assertEquals("Lap %", GameScreen.getText(48).toString());
    TextBuffer number = new TextBuffer(2);
    GameScreen.formatInt(12345, false, number);
    assertEquals("12345/6", number.append("/").appendNumber(6).toString());
  }
}
