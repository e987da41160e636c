/*
 * Holds text in a char array that grows on demand, with length marking how much of it is text.
 * Appends copy into the array after making room. formatText splices a value into the first '%',
 * and formatNumber does the same with a number's decimal digits.
 */
package unnamed;

/**
 * A growable run of characters: the game's text. The append and format calls change the buffer and
 * return it, so that they can be chained.
 */
public final class TextBuffer
{
  private char[] chars;
  private int length;

  public TextBuffer(int capacity)
  {
    this.chars = new char[capacity];
    this.length = 0;
  }

  public TextBuffer(String text)
  {
    this(text.length());
    append(text);
  }

  private void ensureCapacity(int capacity)
  {
    if (capacity > this.chars.length)
    {
      // Grows at least twofold: a 10-char array needing 12 becomes 20, and one needing 30 becomes
      // 30.
      char[] grown = new char[Math.max(capacity, this.chars.length << 1)];
      System.arraycopy(this.chars, 0, grown, 0, this.length);
      this.chars = grown;
    }
  }

  public final void setChar(int index, char c)
  {
    ensureCapacity(index + 1);
    this.chars[index] = c;
    // Writing past the end extends the length, and any skipped slots keep whatever the array held.
    if (index >= this.length)
    {
      this.length = index + 1;
    }
  }

  public final void setLength(int newLength)
  {
    ensureCapacity(newLength);
    this.length = newLength;
  }

  public final TextBuffer append(String text)
  {
    if (text == null)
    {
      text = "null";
    }
    int n = text.length();
    ensureCapacity(this.length + n);
    text.getChars(0, n, this.chars, this.length);
    this.length += n;
    return this;
  }

  public final TextBuffer appendText(TextBuffer text)
  {
    ensureCapacity(this.length + text.length);
    System.arraycopy(text.chars, 0, this.chars, this.length, text.length);
    this.length += text.length;
    return this;
  }

  public final TextBuffer appendNumber(int value)
  {
    return append(Integer.toString(value));
  }

  // Puts the value where the text holds its placeholder '%'
  public final TextBuffer formatText(TextBuffer value)
  {
    for (int i = 0; i < this.length; i++)
    {
      if (this.chars[i] == '%')
      {
        // The tail is saved before truncating, since appending the value overwrites it: "Lap %/3"
        // with "2" gives i 4 and rest "/3", then "Lap 2/3". Only the first '%' is replaced, and
        // text without one is unchanged.
        String rest = new String(this.chars, i + 1, this.length - i - 1);
        this.length = i;
        appendText(value);
        return append(rest);
      }
    }
    return this;
  }

  public final TextBuffer formatNumber(int value)
  {
    return formatText(new TextBuffer(Integer.toString(value)));
  }

  public final String toString()
  {
    return new String(this.chars, 0, this.length);
  }
}
