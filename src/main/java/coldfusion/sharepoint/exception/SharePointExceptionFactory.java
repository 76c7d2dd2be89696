/*
 * Defines the SharePoint error kinds and the static helpers that throw them. The error kinds are
 * non-static inner classes, so each helper creates one through the single shared factory instance
 * as its enclosing object. Several kinds expose public fields, such as the action, the parameter
 * names or a composed message, for whoever catches them. The two helpers taking a Throwable first
 * unwrap one level of InvocationTargetException, so the real cause of a reflective call is
 * reported.
 */
package coldfusion.sharepoint.exception;

import java.lang.reflect.InvocationTargetException;

public class SharePointExceptionFactory {
	/**
	 * Enclosing instance for every inner exception. It is created once when the class loads and
	 * never replaced, so the static helpers need no instance of their own.
	 */
	private static SharePointExceptionFactory attribExceptions = new SharePointExceptionFactory();
	
	public class InvalidCredentialsException extends SharePointException { }
	public class NTLMDomainNotSpecifiedException extends SharePointException { }
	public class InvalidBasicAuthAttributeException extends SharePointException {	}
	public class InvalidAuthTypeException extends SharePointException {	}
	public class InvalidLoginKeysException extends SharePointException { }
	public class UnimplementedActionException extends SharePointException { }
	public class InvalidObjectInStructException extends SharePointException { }
	public class UnsupportedResponseFormatException extends SharePointException { }
	
	
	public class InvalidParamsException extends SharePointException {
		public String paramNames;
		public String action;
		
		/**
		 * Joins the names with commas and trims the trailing one. For example, {"list", "item"}
		 * builds "list,item," and stores "list,item". Expects at least one name, since the trim
		 * takes the buffer length minus one.
		 */
		public InvalidParamsException(String[] s, String action) {
			StringBuffer sb = new StringBuffer();
			for(String str : s) {
				sb.append(str).append(',');
			}
			this.paramNames = sb.substring(0, sb.length() - 1);
			this.action = action;
		}
	}
	
	public class ExcessParamsException extends SharePointException {
		public String action;
		
		public ExcessParamsException(String action) {
			this.action = action;
		}
	}
	
	public class UnsupportedActionException extends SharePointException {
		public String action;
		
		public UnsupportedActionException(String action) {
			this.action = action;
		}
	}
		
	public class InvalidInputTypeException extends SharePointException {
		public String param;
		public String type;
		
		public InvalidInputTypeException(String param, String type) {
			this.type = type;
			this.param = param;
		}
		
		public InvalidInputTypeException(String param, String type, Throwable e) {
			super(e);
			this.type = type;
			this.param = param;
		}
	}
	
	public class CorruptDocumentException extends SharePointException {
		public String errormessage;
		
		public CorruptDocumentException(String msg) {
			this.errormessage = msg;
		}
	}
	
	
	public class GenericSharePointException extends SharePointException {
		public String errormessage;
		public String detail;
		
		/**
		 * A null message becomes empty, so className "Lists" with a null message yields "Lists :
		 * ". The detail field is not set by either constructor.
		 */
		public GenericSharePointException(String className, String msg) {
			if( msg == null )
				msg = "";
			this.errormessage = className + " : " + msg;
		}
		
		/**
		 * Keeps the cause through the superclass and builds the message from the cause's class
		 * name. It appends " : " and the message only when one exists, so an IOException with
		 * "denied" gives "java.io.IOException : denied".
		 */
		public GenericSharePointException(Throwable e) {
			super(e);
			this.errormessage = e.getClass().getName();
			String msg = e.getMessage();
			if(msg != null)
				this.errormessage = this.errormessage + " : " + msg;
		}
	}
	
	/**
	 * Each helper below is declared void but always ends by throwing, so a call never returns
	 * normally.
	 */
	public static void throwNTLMDomainNotSpecifiedException() {
		throw attribExceptions.new NTLMDomainNotSpecifiedException();
	}
	
	public static void throwBasicAuthAttributeException() {
		throw attribExceptions.new InvalidBasicAuthAttributeException();
	}
	
	public static void throwInvalidAuthTypeException() {
		throw attribExceptions.new InvalidAuthTypeException();
	}
	
	public static void throwInvalidCredentialsException() {
		throw attribExceptions.new InvalidCredentialsException();
	}
	
	public static void	throwInvalidLoginKeysException() {
		throw attribExceptions.new InvalidLoginKeysException();
	}
	
	public static void	throwUnsupportedActionException(String action) {
		throw attribExceptions.new UnsupportedActionException(action);
	}
	
	public static void throwInvalidObjectInStructException() {
		throw attribExceptions.new InvalidObjectInStructException();
	}
	
	public static void throwUnsupportedRespFormatException() {
		throw attribExceptions.new UnsupportedResponseFormatException();
	}
	
	public static void throwInvalidInputTypeException(String param, String type) {
		throw attribExceptions.new InvalidInputTypeException(param, type);
	}
	
	/**
	 * Only one level is unwrapped. The target exception, not the reflection wrapper, becomes the
	 * stored cause.
	 */
	public static void throwInvalidInputTypeException(String param, String type, Throwable e) {
		if( e instanceof InvocationTargetException )
			e = ((InvocationTargetException)e).getTargetException();
		throw attribExceptions.new InvalidInputTypeException(param, type, e);
	}
	
	
	public static void throwCorruptDocumentException(String msg) {
		throw attribExceptions.new CorruptDocumentException(msg);
	}
	
	
	public static void throwGenericSharePointException(String className, String msg) {
		throw attribExceptions.new GenericSharePointException(className, msg);
	}
	
	/**
	 * Unwraps the same way as the input-type helper, so the message names the target exception's
	 * class rather than InvocationTargetException.
	 */
	public static void throwGenericSharePointException(Throwable e) {
		if( e instanceof InvocationTargetException )
			e = ((InvocationTargetException)e).getTargetException();
		throw attribExceptions.new GenericSharePointException(e);
	}
	
	public static void	throwInvalidParamsException(String[] s, String action) {
		throw attribExceptions.new InvalidParamsException(s, action);
	}
	
	public static void	throwExcessParamsException(String action) {
		throw attribExceptions.new ExcessParamsException(action);
	}
	
	public static void throwUnimplementedActionException() {
		throw attribExceptions.new UnimplementedActionException();
	}

}
