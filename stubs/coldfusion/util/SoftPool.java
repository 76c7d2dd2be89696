package coldfusion.util;

/**
 * Stand-in for the host server's class of this name: the pool of stubs of a port; only handed
 * on here.
 */
public class SoftPool {
}
