/*
 * Shadows java.lang.System in this package: currentTimeMillis passes through, while out.println
 * discards output.
 */
package viewer.forum.komica;

public class System
{
    private final static boolean debug = false;

    public static long currentTimeMillis()
    {
        return java.lang.System.currentTimeMillis();
    }

    // silences console output
    public static class out
    {
        public static void println(Object obj)
        {
        }
    }
}
