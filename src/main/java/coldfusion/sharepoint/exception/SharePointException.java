/*
 * Base SharePoint application error, optionally wrapping the throwable that caused it.
 */
package coldfusion.sharepoint.exception;

import coldfusion.runtime.ApplicationException;

public class SharePointException extends ApplicationException {

	public SharePointException() {
	}

	public SharePointException(Throwable e) {
		super(e);
	}

}
