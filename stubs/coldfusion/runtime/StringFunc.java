package coldfusion.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host server's class of this name: the CFML string functions that are called.
 */
public class StringFunc {

    /** Replaces the first match when scope is "ONE", else every match. */
    public static String REReplace(String text, String regex, String replacement, String scope, boolean noCase) {
        Matcher m = Pattern.compile(regex, noCase ? Pattern.CASE_INSENSITIVE : 0).matcher(text);
        return "ONE".equalsIgnoreCase(scope) ? m.replaceFirst(replacement) : m.replaceAll(replacement);
    }
}
