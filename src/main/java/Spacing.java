/**
 * Holds one mutable static margin, initially 16, for other code to read.
 */
final class Spacing
{
    public static int margin = 16;
}
