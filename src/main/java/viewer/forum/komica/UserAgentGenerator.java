/*
 * Builds a random MSIE user-agent string with major version 1 to 11 and a Windows NT version from
 * osVer.
 */
package viewer.forum.komica;

import java.util.Random;

public class UserAgentGenerator
{
    private static String[] osVer = new String[]{"5.0", "5.1", "5.2", "6.0", "6.1", "6.2"};

    public static String newUserAgent()
    {
        Random ran = new Random();
        return "Mozilla/5.0 (compatible; MSIE " + (ran.nextInt(11) + 1) + ".0; "
                + "Windows NT " + osVer[ran.nextInt(osVer.length)] + ")";
    }
}
