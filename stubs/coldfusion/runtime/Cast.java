package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: the CFML casts that are called.
 */
public class Cast {

    public static String _String(Object value) {
        return String.valueOf(value);
    }

    /** Text that is no number throws NumberFormatException. */
    public static long _long(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof CFBoolean) {
            return ((CFBoolean) value).value ? 1 : 0;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return (long) Double.parseDouble(String.valueOf(value).trim());
    }
}
