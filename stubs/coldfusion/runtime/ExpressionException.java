package coldfusion.runtime;

/**
 * Stand-in for the host server's class of this name: an error in a CFML expression.
 */
public class ExpressionException extends ApplicationException {
}
