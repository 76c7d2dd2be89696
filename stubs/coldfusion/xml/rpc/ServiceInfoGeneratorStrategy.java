package coldfusion.xml.rpc;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.XmlRpcService;

import java.util.Map;

import org.w3c.dom.Document;

/**
 * Stand-in for the host server's class of this name: a way of making the ServiceInfo of a WSDL.
 */
public abstract class ServiceInfoGeneratorStrategy {

    public ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
    }

    public abstract ServiceInfo generateServiceInfo(String name, String outputdir, String username, String password,
            String wsdl, Document wsdlDocument, String w2jargs, Map config);

    public abstract int getVersion();

    /** No service class was found among the stubs generated from a WSDL. */
    public static class ServiceStubDiscoveryException extends ApplicationException {

        public String name;
        public String wsdl;

        public ServiceStubDiscoveryException(String name, String wsdl) {
            this.name = name;
            this.wsdl = wsdl;
        }
    }
}
