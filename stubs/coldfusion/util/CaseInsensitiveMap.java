package coldfusion.util;

import java.util.HashMap;

/**
 * Stand-in for the host server's class of this name; only its type is used.
 */
public class CaseInsensitiveMap extends HashMap<Object, Object> {
}
