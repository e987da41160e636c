package unnamed;

/** The ids of the image resources that can be loaded. */
public final class ResourceIds
{
  public static final int[] ids = { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 39, 40, 46, 47, 48, 49, 51, 56, 57, 58, 59 };
}
