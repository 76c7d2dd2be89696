package coldfusion.util;

import java.util.Hashtable;

/**
 * Stand-in for the host server's class of this name; only its type is used.
 */
public class FastHashtable extends Hashtable<Object, Object> {
}
