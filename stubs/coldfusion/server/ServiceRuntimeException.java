package coldfusion.server;

import coldfusion.runtime.ApplicationException;

/**
 * Stand-in for the host server's class of this name: an unchecked failure inside a server
 * service.
 */
public class ServiceRuntimeException extends ApplicationException {

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }
}
