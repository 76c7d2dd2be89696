/*
 * Builds SOAP client stubs and service proxies for SharePoint web services from generated
 * JAX-WS/CXF classes, using the port map, default port, parameter cache and pools inherited from
 * ServiceInfo. getServiceProxy drives the flow. getStub maps a port name to a service class,
 * instantiates it, picks a port getter by reflection, and sets the endpoint address and timeouts
 * on the request context. getParamInfo then builds and caches a MethodParam per port, reading
 * parameter names from the proxy's interface. getPortFromService can rewrite default_port and add
 * a port-map entry, so later lookups depend on earlier stub creation.
 */
package coldfusion.sharepoint.cxf.config;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.sharepoint.cxf.proxy.SharePointCxfServiceProxy;
import coldfusion.sharepoint.util.SharePointXmlUtils;
import coldfusion.util.SoftPool;
import coldfusion.util.Utils;
import coldfusion.xml.rpc.CFUserCredential;
import coldfusion.xml.rpc.MethodParam;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceProxy;

import jakarta.xml.ws.BindingProvider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;

/**
 * Enhanced ServiceInfo for SharePoint CXF services that handles SharePoint-specific requirements.
 * 
 * This class extends the original ServiceInfo to:
 * - Handle NTLM authentication configuration
 * - Configure CXF-specific client settings
 * - Handle SharePoint SOAP action headers
 * - Support multiple SharePoint service types (Lists, Sites, Search, etc.)
 * - Manage SharePoint-specific wsdl_url and stubdirectory
 * 
 */
public class SharePointCxfServiceInfo extends ServiceInfo {

    // SharePoint-specific configuration
    private String wsdlUrl;
    private String stubDirectory;
    private Class<?> serviceClass;
    /** ClassLoader closed in cleanup() to release JAR file handles. */
    private ClassLoader classLoader;
    /**
     * Compared case-sensitively against "lists", "search" and "spsearch" by the service-type
     * checks near the end of the class.
     */
    private String sharePointServiceType;
    /**
     * Starts as an empty map, but the setter can replace it with null, which
     * getSharePointSOAPAction tolerates.
     */
    private Map<String, String> soapActionMappings = new HashMap<String, String>();
    /**
     * Used as the prefix of the fallback SOAP action when a method has no explicit mapping.
     */
    private String targetNamespace;
    private boolean ntlmRequired;
    
    /**
     * Name and port map go straight to ServiceInfo; default_port, params and getPortMap used below
     * are inherited from it.
     */
    public SharePointCxfServiceInfo(String name, Map ports) {
        super(name, ports);
    }
    
    /**
     * Combines the port's stub, cached MethodParam and pool into one proxy. Authentication type,
     * domain and workstation are always handed to the proxy, but credentials are set only when a
     * username is present. For NTLM with a domain, the user name is qualified, e.g. domain "CORP"
     * and user "alice" give "CORP\alice". Without a domain, the bare username is used.
     */
    @Override
    public ServiceProxy getServiceProxy(String portName, CFUserCredential cfUserCredential) {
        String username = cfUserCredential.getUsername();
        String password = cfUserCredential.getPassword();
        String authType = cfUserCredential.getAuthtype();
        String workstation = cfUserCredential.getWorkstation();
        String domain = cfUserCredential.getDomain();

        // Only whether a username is set is logged, never its value or the password.
        CFLogs.WEBSERVICE_LOG.debug("getServiceProxy: username=" + (username != null ? "***set***" : "null") + ", authtype=" + authType);

        Object stub = getStub(portName);
        MethodParam mp = getParamInfo(portName, stub);
        SoftPool pool = getPool(portName);
        SharePointCxfServiceProxy serviceProxy = new SharePointCxfServiceProxy(stub, mp, pool, this);
        serviceProxy.setAuthenticationInfo(authType, domain, workstation);

        if (!Utils.isNullOrEmptyString(username)) {
            CFLogs.WEBSERVICE_LOG.debug("Applying authentication: username=present, authtype=" + authType);
            // Case-insensitive, so "ntlm" and "Ntlm" also take the domain-qualified path.
            if ("NTLM".equalsIgnoreCase(authType)) {
                String ntlmUsername = username;
                if (!Utils.isNullOrEmptyString(domain)) {
                    ntlmUsername = domain + "\\" + username;
                }
                serviceProxy.setUserNameAndPassword(stub, ntlmUsername, password);
            } else {
                serviceProxy.setUserNameAndPassword(stub, username, password);
            }
        }

        return serviceProxy;
    }
    
    
    /**
     * Null or empty port names fall back to default_port. Every failure is logged and turned into
     * a null return instead of an exception. When the mapped class is an interface (a port type),
     * the concrete class in the map that exposes get<portName>() is instantiated instead.
     */
    @Override
    public Object getStub(String portName) {
        CFLogs.WEBSERVICE_LOG.debug("getStub: port=" + portName);
        
        try {
            if (portName == null || portName.isEmpty()) {
                portName = this.default_port;
            }
            
            Map<String, Class<?>> portMap = this.getPortMap();
            Class<?> realServiceClass = portMap.get(portName);
            
            if (realServiceClass == null) {
                CFLogs.WEBSERVICE_LOG.error("No service class found for port: " + portName + ". Available ports: " + portMap.keySet());
                return null;
            }
            
            Class<?> serviceClassToUse = null;
            
            if (realServiceClass.isInterface()) {
                serviceClassToUse = findServiceClassForPort(portMap, portName);
                if (serviceClassToUse == null) {
                    CFLogs.WEBSERVICE_LOG.error("No service class found for interface port: " + portName);
                    return null;
                }
                CFLogs.WEBSERVICE_LOG.debug("Port " + portName + " is interface, using service class: " + serviceClassToUse.getName());
            } else {
                serviceClassToUse = realServiceClass;
            }
            
            // Needs a no-argument constructor; any reflective failure here is caught below and
            // yields null.
            Object service = serviceClassToUse.getDeclaredConstructor().newInstance();
            Object portInstance = getPortFromService(service, portName);
            // Runs before returning, so every BindingProvider stub handed out already has its
            // address and timeouts set.
            configureServiceInstance(portInstance);
            return portInstance;
            
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Failed to create stub for port: " + portName, e);
            return null;
        }
    }

    /**
     * Considers public zero-argument, non-void methods whose lowercased name starts with "get" and
     * contains "soap". If the text after "get" equals portName exactly (case-sensitive), that
     * getter is invoked at once. Otherwise the last non-"soap12" candidate is preferred, then the
     * first candidate. Example: getListsSoap and getListsSoap12 with port "Lists" give no exact
     * match, so getListsSoap is used and the port name becomes "ListsSoap". Which candidate is
     * kept depends on the order getMethods returns them in.
     */
    private Object getPortFromService(Object service, String portName) throws Exception {
        Method[] serviceMethods = service.getClass().getMethods();
        
        Method soapGetter = null;
        Method fallbackGetter = null;
        
        for (Method method : serviceMethods) {
            if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
                String methodName = method.getName();
                String methodNameLower = methodName.toLowerCase();
                
                if (methodNameLower.startsWith("get") && methodNameLower.contains("soap")) {
                    if (fallbackGetter == null) {
                        fallbackGetter = method;
                    }
                    
                    if (!methodNameLower.contains("soap12")) {
                        soapGetter = method;
                    }
                    
                    // Drops only the "get" prefix and keeps the original case, so the suffix can
                    // be compared with port-map keys.
                    String portSuffix = methodName.substring(3);
                    
                    if (portName != null && portName.equals(portSuffix)) {
                        return method.invoke(service);
                    }
                }
            }
        }
        
        // Prefer a SOAP 1.1 port getter over a SOAP 1.2 one
        Method selectedGetter = soapGetter != null ? soapGetter : fallbackGetter;
        
        if (selectedGetter != null) {
            String methodName = selectedGetter.getName();
            String actualPortName = methodName.substring(3);
            
            // Overwrites the shared default port, so later calls with a null or empty port use
            // this name. If the port map lacks the name, the first concrete class in iteration
            // order is registered under it, so getStub finds a class for it next time.
            if (!actualPortName.equals(this.default_port)) {
                this.default_port = actualPortName;
                Map<String, Class<?>> portMap = this.getPortMap();
                if (!portMap.containsKey(actualPortName)) {
                    for (Map.Entry<String, Class<?>> entry : portMap.entrySet()) {
                        Class<?> value = entry.getValue();
                        if (!value.isInterface()) {
                            portMap.put(actualPortName, value);
                            break;
                        }
                    }
                }
            }
            
            return selectedGetter.invoke(service);
        }
        
        // getStub catches this and returns null.
        throw new Exception("No SOAP port getter found in " + service.getClass().getName());
    }

    /**
     * Only BindingProvider instances are configured; others pass through untouched. Errors are
     * logged and swallowed, so a stub can be returned with only part of this setup applied.
     */
    private void configureServiceInstance(Object portInstance) {
        try {
            if (portInstance instanceof BindingProvider) {
                BindingProvider bindingProvider = (BindingProvider) portInstance;
                Map<String, Object> requestContext = bindingProvider.getRequestContext();

                // Runs only when debug logging is on and the shared flag in SharePointXmlUtils is
                // unset. The flag is marked right after the properties are set, so later stubs do
                // not set them again.
                if (!SharePointXmlUtils.isCxfLoggingConfigured() && CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
                    SharePointXmlUtils.setSystemPropertyWithBackup("org.apache.cxf.logging.enable", "true");
                    SharePointXmlUtils.setSystemPropertyWithBackup("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
                    SharePointXmlUtils.markCxfLoggingConfigured();

                    try {
                        Endpoint endpoint = getEndpointFromBindingProvider(bindingProvider);
                        if (endpoint != null) {
                            addLoggingInterceptors(endpoint);
                        }
                    } catch (Exception interceptorException) {
                        CFLogs.WEBSERVICE_LOG.warn("Failed to add CXF logging interceptors: " + interceptorException.getMessage());
                    }
                }

                // The WSDL URL doubles as the service address. Everything from "?wsdl" (any case)
                // to the end is removed, e.g. "Lists.asmx?WSDL" becomes "Lists.asmx".
                String endpointUrl = getWsdlUrl();

                if (endpointUrl != null) {
                    String lowerUrl = endpointUrl.toLowerCase();
                    int wsdlIndex = lowerUrl.indexOf("?wsdl");
                    if (wsdlIndex != -1) {
                        endpointUrl = endpointUrl.replaceAll("(?i)\\?wsdl.*$", "");
                    }
                }

                if (endpointUrl != null) {
                    // When no WSDL URL is set, the address baked into the generated class stays in
                    // effect.
                    requestContext.put("jakarta.xml.ws.service.endpoint.address", endpointUrl);
                }

                // One timeout value is written under both the JAX-WS reference implementation keys
                // and the CXF transport keys, for connect and for receive.
                int timeoutMillis = SharePointCxfConstants.DEFAULT_TIMEOUT_MS;
                requestContext.put("com.sun.xml.ws.connect.timeout", timeoutMillis);
                requestContext.put("com.sun.xml.ws.request.timeout", timeoutMillis);
                requestContext.put("org.apache.cxf.transport.http.connection.timeout", timeoutMillis);
                requestContext.put("org.apache.cxf.transport.http.receive.timeout", timeoutMillis);
            }
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Could not configure service instance: " + e.getMessage(), e);
        }
    }

    /**
     * Get the CXF Endpoint from the BindingProvider
     *
     */
    private Endpoint getEndpointFromBindingProvider(BindingProvider bindingProvider) {
        // ClientProxy.getClient fails on stubs that are not CXF proxies; that failure is logged
        // and mapped to null so the caller skips the interceptor step.
        try {
            Client client = ClientProxy.getClient(bindingProvider);
            if (client == null) {
                return null;
            }
            
            return client.getEndpoint();
            
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.warn("Failed to get CXF endpoint: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Logs that CXF logging is enabled through system properties; no interceptors are added.
     * 
     */
    private void addLoggingInterceptors(Endpoint endpoint) {
        CFLogs.WEBSERVICE_LOG.debug("CXF logging enabled via system properties");
    }

    /**
     * Create SharePoint-specific MethodParam that uses the service interface
     * instead of the stub class for proper parameter name resolution.
     */
    private static class SharePointCxfMethodParam extends MethodParam {
        /**
         * Interface whose own declared methods supply the parameter names.
         */
        private final Class<?> serviceInterface;
        
        public SharePointCxfMethodParam(Class<?> serviceInterface) throws java.io.IOException {
            // Pass the interface class to the parent constructor
            super(serviceInterface);
            this.serviceInterface = serviceInterface;
        }

        @Override
        public String[] getParamNames(String methodName, int argsLength) {
            CFLogs.WEBSERVICE_LOG.debug("Getting parameter names: method=" + methodName + ", paramCount=" + argsLength);
            
            try {
                Method[] methods = serviceInterface.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equalsIgnoreCase(methodName) && 
                    method.getParameterCount() == argsLength) {
                        
                        Parameter[] params = method.getParameters();
                        String[] paramNames = new String[params.length];
                        
                        for (int i = 0; i < params.length; i++) {
                            if (params[i].isNamePresent()) {
                                paramNames[i] = params[i].getName();
                            } else {
                                paramNames[i] = "arg" + i;
                            }
                        }
                        
                        return paramNames;
                    }
                }
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.error("SharePointCxfMethodParam: Failed to get -parameters names: " + e.getMessage(), e);
            }
            
            // Fallback to parent implementation
            return super.getParamNames(methodName, argsLength);
        }
    }

    /**
     * Only null is replaced by default_port; an empty string is used as the cache key itself. The
     * result is cached in params per port, so the stub's class is inspected only on the first call
     * for that port. For a dynamic proxy, its first interface is used. A proxy with no interfaces
     * raises an IOException, which surfaces as a ServiceRuntimeException.
     */
    public MethodParam getParamInfo(final String portName, final Object stub) {
        String port = portName;
        if (port == null) {
            port = this.default_port;
        }
        
        MethodParam mp = (MethodParam) this.params.get(port);
        if (mp == null) {
            try {
                mp = (MethodParam) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws java.io.IOException {
                        // Use reflection to get the service interface from dynamic proxy
                        if (Proxy.isProxyClass(stub.getClass())) {
                            Class<?>[] interfaces = stub.getClass().getInterfaces();
                            if (interfaces.length > 0) {
                                Class<?> serviceInterface = interfaces[0]; // Usually the first interface is our service
                                return new SharePointCxfMethodParam(serviceInterface);
                            }
                            throw new java.io.IOException("Dynamic proxy has no interfaces");
                        }
                        // Fallback to original behavior if not a proxy
                        return new MethodParam(stub.getClass());
                    }
                });
            } catch (PrivilegedActionException pex) {
                CFLogs.WEBSERVICE_LOG.error("Failed to create MethodParam", pex.getException());
                throw new ServiceRuntimeException(pex.getException());
            } catch (Exception ex) {
                CFLogs.WEBSERVICE_LOG.error("Failed to create MethodParam", ex);
                throw new ServiceRuntimeException(ex);
            }
            this.params.put(port, mp);
        }
        return mp;
    }
    
    /**
     * Find the service class that contains the specified port.
     * This is used when the port class is an interface and we need to find
     * the actual service class that can provide that port.
     */
    private Class<?> findServiceClassForPort(Map<String, Class<?>> portMap, String portName) {
        // Find a non-interface class (the actual service class) from the portMap
        for (Map.Entry<String, Class<?>> entry : portMap.entrySet()) {
            // Entries are tried in map iteration order, and interface entries are skipped.
            Class<?> clazz = entry.getValue();
            if (!clazz.isInterface()) {
                try {
                    // Verify this service class has a method to get the requested port
                    String getMethodName = "get" + portName;
                    // Requires a public method named exactly "get" plus portName, e.g. port
                    // "ListsSoap" needs getListsSoap(); otherwise the search moves to the next
                    // entry.
                    clazz.getMethod(getMethodName);
                    return clazz;
                } catch (NoSuchMethodException e) {
                    // This service class doesn't have the requested port method
                    // Continue to the next one
                }
            }
        }
        // getStub logs this case and returns null.
        return null;
    }
    
    // Getters and setters
    public String getWsdlUrl() { return wsdlUrl; }
    public void setWsdlUrl(String wsdlUrl) { this.wsdlUrl = wsdlUrl; }
    public String getStubDirectory() { return stubDirectory; }
    public void setStubDirectory(String stubDirectory) { this.stubDirectory = stubDirectory; }
    public Class<?> getServiceClass() { return serviceClass; }
    public void setServiceClass(Class<?> serviceClass) { this.serviceClass = serviceClass; }
    public String getSharePointServiceType() { return sharePointServiceType; }
    public void setSharePointServiceType(String sharePointServiceType) { this.sharePointServiceType = sharePointServiceType; }
    public String getTargetNamespace() { return targetNamespace; }
    public void setTargetNamespace(String targetNamespace) { this.targetNamespace = targetNamespace; }
    public Map<String, String> getSoapActionMappings() { return soapActionMappings; }
    public void setSoapActionMappings(Map<String, String> soapActionMappings) { this.soapActionMappings = soapActionMappings; }
    public boolean isNtlmRequired() { return ntlmRequired; }
    public void setNtlmRequired(boolean ntlmRequired) { this.ntlmRequired = ntlmRequired; }

    // Getter method for SharePoint SOAP actions
    public String getSharePointSOAPAction(String methodName) {
        // An explicit mapping wins, even one whose value is null, since containsKey is checked.
        // Otherwise, with namespace "urn:x" and method "GetList", the action is "urn:x/GetList".
        // With no namespace, the result is null.
        if (soapActionMappings != null && soapActionMappings.containsKey(methodName)) {
            return soapActionMappings.get(methodName);
        }
        
        // Fall back to standard SharePoint SOAP action format
        if (!Utils.isNullOrEmptyString(targetNamespace)) {
            return targetNamespace + "/" + methodName;
        }
        
        return null;
    }

    // Helper methods for service type checking
    public boolean isSharePointListsService() {
        // Exact lowercase match, so "Lists" does not count.
        return "lists".equals(sharePointServiceType);
    }

    public boolean isSharePointSearchService() {
        return "search".equals(sharePointServiceType) || "spsearch".equals(sharePointServiceType);
    }

    public void setClassLoader(ClassLoader loader) {
        // Kept only so cleanup() can close it later.
        this.classLoader = loader;
    }

    /** Close the JAR URLClassLoader to release file handles. */
    public void cleanup() {
        // Only a URLClassLoader can be closed; any other loader stays referenced. The field is
        // cleared in finally even when close fails, so a second cleanup call does nothing.
        if (this.classLoader != null && this.classLoader instanceof URLClassLoader) {
            try {
                ((URLClassLoader)this.classLoader).close();
            } catch (IOException e) {
                CFLogs.WEBSERVICE_LOG.error("Failed to close URLClassLoader: " + e.getMessage(), e);
            } finally {
                this.classLoader = null;
            }
        }
    }
}
