package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host server's class of this name: the arguments of a CFML function call.
 */
public class ArgumentCollection extends LinkedHashMap<Object, Object> {
}
