package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;

/**
 * Stand-in for the host server's class of this name: a WSDL that could not be had or read.
 */
public class BadWsdlXMLException extends ApplicationException {

    public BadWsdlXMLException(String message) {
        super(message);
    }
}
