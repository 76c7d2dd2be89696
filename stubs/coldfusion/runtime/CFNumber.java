package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: a CFML number; only its type is used.
 */
public class CFNumber {
}
