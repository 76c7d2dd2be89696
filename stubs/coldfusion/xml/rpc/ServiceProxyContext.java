package coldfusion.xml.rpc;

/**
 * Stand-in for the host server's class of this name: the web service settings of the current
 * thread.
 */
public class ServiceProxyContext {

    private static final ThreadLocal<ServiceProxyContext> CONTEXT = ThreadLocal.withInitial(ServiceProxyContext::new);

    private String version;

    public static ServiceProxyContext getInstance() {
        return CONTEXT.get();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void clear() {
        version = null;
    }
}
