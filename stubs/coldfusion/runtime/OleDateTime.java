package coldfusion.runtime;

import java.util.Date;

/**
 * Stand-in for the host server's class of this name: a CFML date.
 */
public class OleDateTime extends Date {
}
