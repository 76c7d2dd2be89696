package coldfusion.util;

/**
 * Stand-in for the host server's class of this name: the helpers that are called.
 */
public class Utils {

    public static boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
