/*
 * Finds a resource's file by using its id as the array index.
 */
package unnamed;

/** The resource file of each resource id; null where an id names no file. */
public final class ResourcePaths
{
  /**
   * Index equals id, so entries must stay in id order with a null in each gap; removing one would
   * shift every later id onto the wrong file. Valid ids run 0 to 69, and a larger one runs past
   * the array. Each id in ResourceIds.ids lands on an /img/ PNG. Other slots hold binary data,
   * text tables, the language list and MIDI music, so a lookup by an arbitrary id may give null.
   */
  public static final String[] paths = {
    null, // 0
    "/data/cars.bin", // 1
    "/img/2.png", // 2
    "/img/3.png", // 3
    "/img/4.png", // 4
    "/img/5.png", // 5
    "/img/6.png", // 6
    "/img/7.png", // 7
    "/img/8.png", // 8
    "/img/9.png", // 9
    "/img/10.png", // 10
    "/img/11.png", // 11
    "/img/12.png", // 12
    "/img/13.png", // 13
    null, // 14
    "/img/15.png", // 15
    "/img/16.png", // 16
    "/img/17.png", // 17
    "/img/18.png", // 18
    "/img/19.png", // 19
    "/img/20.png", // 20
    "/img/21.png", // 21
    "/img/22.png", // 22
    "/img/23.png", // 23
    "/img/24.png", // 24
    "/img/25.png", // 25
    "/img/26.png", // 26
    "/img/27.png", // 27
    "/img/28.png", // 28
    "/img/29.png", // 29
    "/img/30.png", // 30
    "/img/31.png", // 31
    "/img/32.png", // 32
    "/img/33.png", // 33
    "/data/sprites.txt", // 34
    "/data/palette.txt", // 35
    null, // 36
    null, // 37
    null, // 38
    "/img/39.png", // 39
    "/img/40.png", // 40
    "/data/worlds.bin", // 41
    null, // 42
    null, // 43
    null, // 44
    null, // 45
    "/img/46.png", // 46
    "/img/47.png", // 47
    "/img/48.png", // 48
    "/img/49.png", // 49
    null, // 50
    "/img/51.png", // 51
    "/data/roads.bin", // 52
    null, // 53
    "/img/backtile.png", // 54
    "/data/backmap.bin", // 55
    "/img/56.png", // 56
    "/img/57.png", // 57
    "/img/58.png", // 58
    "/img/59.png", // 59
    "/data/road0.bin", // 60
    "/data/road1.bin", // 61
    "/data/road2.bin", // 62
    "/data/road3.bin", // 63
    "/data/road4.bin", // 64
    "/lang/languages.txt", // 65
    "/music/race0.mid", // 66
    null, // 67
    "/music/race2.mid", // 68
    "/music/race3.mid" // 69
  };
}
