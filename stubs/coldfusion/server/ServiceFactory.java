package coldfusion.server;

/**
 * Stand-in for the host server's class of this name: hands out the one XmlRpcService.
 */
public class ServiceFactory {

    private static final XmlRpcService XML_RPC_SERVICE = new XmlRpcService();

    public static XmlRpcService getXmlRpcService() {
        return XML_RPC_SERVICE;
    }
}
