package coldfusion.xml.rpc;

import coldfusion.util.SoftPool;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's class of this name: what the server knows of one web service,
 * its ports and, per port, its parameter names and pool of stubs.
 */
public abstract class ServiceInfo {

    protected String default_port;
    protected Map<String, MethodParam> params = new HashMap<String, MethodParam>();
    private final String name;
    private final Map<String, Class<?>> ports;
    private final Map<String, SoftPool> pools = new HashMap<String, SoftPool>();

    public ServiceInfo(String name, Map ports) {
        this.name = name;
        this.ports = ports;
    }

    public String getName() {
        return name;
    }

    public Map<String, Class<?>> getPortMap() {
        return ports;
    }

    public synchronized SoftPool getPool(String portName) {
        return pools.computeIfAbsent(portName, k -> new SoftPool());
    }

    public abstract Object getStub(String portName);

    public abstract ServiceProxy getServiceProxy(String portName, CFUserCredential credential);
}
