package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: the CFML array functions that are called.
 */
public class ArrayUtil {

    public static boolean ArrayAppend(Array array, Object value) {
        return array.add(value);
    }
}
