package coldfusion.sharepoint.cxf.proxy;

import coldfusion.log.CFLogs;
import coldfusion.runtime.sharepoint.CXFStubGeneratorService;
import coldfusion.server.CFService;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.sharepoint.cxf.config.SharePointCxfServiceInfo;
import coldfusion.sharepoint.util.SharePointXmlUtils;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceInfoGeneratorStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * CXF-based implementation of ServiceInfoGeneratorStrategy, which creates
 * {@link coldfusion.sharepoint.cxf.config.SharePointCxfServiceInfo} instances to provide invocation
 * metadata for a SharePoint web service stub.
 * 
 */
public class SharePointCxfServiceInfoGeneratorStrategy extends ServiceInfoGeneratorStrategy {


    // Known SharePoint service names, matched against "<name>.asmx" in the WSDL URL
    private static final List<String> KNOWN_SERVICE_NAMES = List.of(
            "lists", "webs", "search", "sitedata", "dws", "usergroup", 
            "versions", "copy", "meetings", "permissions", "imaging");

    public SharePointCxfServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava) {
        super(service, saveJava);
    }

    /**
     * Steps run in a fixed order: the WSDL is written to disk first, because stub generation reads
     * that local file, and classes are discovered only after the generated stubs exist in
     * outputdir.
     */
    @Override
    public ServiceInfo generateServiceInfo(String name, String outputdir, String username,
            String password, String wsdl, Document wsdlDocument, String w2jargs, Map config) {

        CFLogs.WEBSERVICE_LOG.debug("Generating CXF ServiceInfo for: " + name);

        ServiceInfo serviceInfo = null;
        try {
            // Convert Document to WSDL content and save it under the stubs directory first
            String localWsdlPath = saveWsdlDocumentToStubsDirectory(wsdlDocument, wsdl);
            
            // Extract service name from WSDL URL for directory structure
            String serviceName = extractServiceNameFromWsdl(wsdl);
            
            // Generate CXF stubs from local WSDL file
            CXFStubGeneratorService.generateStubsFromLocalWsdl(localWsdlPath, outputdir, serviceName);
            
            // Load the generated stubs from the output directory
            URLClassLoader classLoader = new URLClassLoader(new URL[] { new File(outputdir).toURI().toURL() },
                    this.getClass().getClassLoader());

            // Find generated service classes using reflection and annotation analysis
            Map<String, Class<?>> portMap = discoverCxfServiceClasses(classLoader, outputdir, name);

            if (portMap.isEmpty()) {
                throw new ServiceStubDiscoveryException(name, wsdl);
            }
            
            // Determine default port: prefer interfaces ending with 'Soap'
            String defaultPort = determineDefaultPort(portMap);
            if (defaultPort != null) {
                // This writes into the caller's config map, so the caller sees the chosen port
                // after this method returns.
                config.put("port", defaultPort);
            }

            // Create SharePoint-specific ServiceInfo
            SharePointCxfServiceInfo cxfServiceInfo = new SharePointCxfServiceInfo(name, portMap);
            cxfServiceInfo.setWsdlUrl(wsdl);
            cxfServiceInfo.setStubDirectory(outputdir);
            cxfServiceInfo.setClassLoader(classLoader);

            // Handle SharePoint-specific authentication requirements
            if (isSharePointService(wsdl)) {
                cxfServiceInfo.setSharePointServiceType(extractSharePointServiceType(wsdl));
                // NTLM is flagged for every URL that isSharePointService accepts, including any
                // /_vti_bin/ URL whose service type resolves to "unknown".
                cxfServiceInfo.setNtlmRequired(true);
            }

            serviceInfo = cxfServiceInfo;
        } catch (Exception ex) {
            CFLogs.WEBSERVICE_LOG.error("SharePointCxfServiceInfoGeneratorStrategy: Unexpected error", ex);
            // Every failure is rethrown wrapped in ServiceRuntimeException, including the
            // empty-port-map ServiceStubDiscoveryException.
            throw new ServiceRuntimeException(ex);
        }

        return serviceInfo;
    }
    
    /**
     * Determine the default port from the port map. Prefers interfaces ending with 'Soap',
     * otherwise uses the first non-interface class, otherwise the first available port.
     */
    private String determineDefaultPort(Map<String, Class<?>> portMap) {
        // Prefer interfaces ending with 'Soap'
        for (Map.Entry<String, Class<?>> entry : portMap.entrySet()) {
            Class<?> clazz = entry.getValue();
            if (clazz.isInterface() && entry.getKey().endsWith("Soap")) {
                return entry.getKey();
            }
        }
        
        // Otherwise use first non-interface class
        for (Map.Entry<String, Class<?>> entry : portMap.entrySet()) {
            Class<?> clazz = entry.getValue();
            if (!clazz.isInterface()) {
                return entry.getKey();
            }
        }
        
        // Fallback to first available port
        return portMap.keySet().iterator().next();
    }
    
    /**
     * Save the WSDL document under the stubs directory for CXF processing, reusing a copy
     * younger than 24 hours
     */
    private String saveWsdlDocumentToStubsDirectory(Document wsdlDocument, String originalWsdlUrl) throws Exception {
        // Extract service name for proper directory structure
        String serviceName = extractServiceNameFromWsdl(originalWsdlUrl);
        
        // Create directory structure: {stubs}/{servicename}/
        String stubsDirectory = CFService._path + "stubs";
        // The cache file is keyed only by the lowercased service name. Two WSDL URLs that resolve
        // to the same name, such as Lists.asmx on two hosts, share one file.
        File serviceDir = new File(stubsDirectory, serviceName.toLowerCase());
        serviceDir.mkdirs();
        
        // Create WSDL file with stable name based on service (not timestamp)
        File wsdlFile = new File(serviceDir, serviceName.toLowerCase() + ".wsdl");
        
        // Reuse an existing WSDL if it is less than 24 hours old
        if (wsdlFile.exists()) {
            // Integer division truncates the age. For example, 23h59m gives 23 and the copy is
            // reused, while exactly 24h gives 24 and the file is rewritten.
            long ageInHours = (System.currentTimeMillis() - wsdlFile.lastModified()) / (1000 * 60 * 60);
            if (ageInHours < 24) {
                return wsdlFile.getAbsolutePath();
            }
        }
        
        // Convert the document to a string
        String wsdlContent = SharePointXmlUtils.nodeToString(wsdlDocument, true);
        
        // Apply preprocessing if this is a Search WSDL
        if (isSearchWsdl(originalWsdlUrl)) {
            // The patched text is what gets cached, so a reused Search WSDL is already
            // preprocessed.
            wsdlContent = preprocessSearchWsdl(wsdlContent);
        }
        
        // Write to file
        try (FileOutputStream fos = new FileOutputStream(wsdlFile)) {
            fos.write(wsdlContent.getBytes("UTF-8"));
        }
        
        return wsdlFile.getAbsolutePath();
    }
    
    /**
     * Check if this is a SharePoint Search WSDL that needs preprocessing
     */
    private boolean isSearchWsdl(String wsdlUrl) {
        // The match is case-insensitive, so Search.asmx and SEARCH.ASMX both qualify.
        return wsdlUrl != null && wsdlUrl.toLowerCase().contains("search.asmx");
    }
    
    /**
     * Preprocess Search WSDL to fix the <s:element ref="s:schema" /> pattern
     */
    private String preprocessSearchWsdl(String wsdlContent) {
        CFLogs.WEBSERVICE_LOG.debug("Preprocessing Search WSDL: fixing s:element ref='s:schema' pattern");
        
        // Replace <s:element ref="s:schema" /><s:any /> with proper XSD any element
        return wsdlContent.replaceAll(
            "<s:element\\s+ref=\"s:schema\"\\s*/>\\s*<s:any\\s*/>",
            "<s:any namespace=\"http://www.w3.org/2001/XMLSchema\" processContents=\"lax\"/>"
        );
    }
    
    /**
     * Extract proper service name from WSDL URL
     */
    private String extractServiceNameFromWsdl(String wsdl) {
        // A null URL maps every such service into the same "unknown" stubs directory.
        if (wsdl == null) {
            return "unknown";
        }
        
        // Extract from URL like: http://host/_vti_bin/Lists.asmx?WSDL -> "Lists"
        try {
            String wsdlLower = wsdl.toLowerCase();
            
            // Check for known service names
            for (String serviceName : KNOWN_SERVICE_NAMES) {
                if (wsdlLower.contains(serviceName + ".asmx")) {
                    return SharePointXmlUtils.capitalizeFirstLetter(serviceName);
                }
            }
            
            // Fallback: extract from .asmx filename
            String[] parts = wsdlLower.split("/");
            for (String part : parts) {
                if (part.endsWith(".asmx") || part.endsWith(".asmx?wsdl")) {
                    String serviceName = part.replace(".asmx?wsdl", "").replace(".asmx", "");
                    return SharePointXmlUtils.capitalizeFirstLetter(serviceName.toLowerCase());
                }
            }
            
            // Default fallback
            return "SharePointService";
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Error extracting service name from WSDL: " + wsdl, e);
            return "unknown";
        }
    }

    @Override
    public int getVersion() {
        return 3;
    }

    /**
     * Discover CXF-generated service classes using reflection and annotation analysis
     */
    private Map<String, Class<?>> discoverCxfServiceClasses(URLClassLoader classLoader, String outputdir,
            String serviceName) {
        // Keys are simple names. Two discovered classes with the same simple name in different
        // packages overwrite each other, and which one survives depends on directory listing
        // order.
        Map<String, Class<?>> portMap = new HashMap<>();

        try {
            // Look for CXF-generated classes in the output directory
            File dir = new File(outputdir);
            List<Class<?>> serviceClasses = findServiceClasses(classLoader, dir, "");
            
            // Map classes by simple name, storing the actual class objects
            for (Class<?> serviceClass : serviceClasses) {
                String className = serviceClass.getSimpleName();
                
                // Every class that isCxfServiceClass accepted is kept. Interfaces are kept only
                // when their name ends in "Soap".
                if (!serviceClass.isInterface()) {
                    // This is an implementation class - use it directly (for multi-port scenarios)
                    portMap.put(className, serviceClass);
                } else {
                    // This is an interface - only include ones that are likely service endpoints
                    if (serviceClass.isInterface() && className.endsWith("Soap")) {
                        portMap.put(className, serviceClass);
                    }
                    // Skip other interfaces like *_Client interfaces
                }
            }
        } catch (Exception e) {
            // A failure here is logged and leaves a partial or empty map. The caller treats an
            // empty map as a discovery failure.
            CFLogs.WEBSERVICE_LOG.warn("SharePointCxfServiceInfoGeneratorStrategy: Error discovering service classes", e);
        }

        return portMap;
    }

    /**
     * Recursively find service classes using reflection and annotation analysis
     */
    private List<Class<?>> findServiceClasses(URLClassLoader classLoader, File dir, String packageName) {
        List<Class<?>> serviceClasses = new ArrayList<>();

        // listFiles returns null for a missing or unreadable directory. That case yields an empty
        // list rather than an error.
        File[] files = dir.listFiles();
        if (files == null) {
            return serviceClasses;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // Recursively search subdirectories
                String subPackage = packageName.isEmpty() ? file.getName() : packageName + "." + file.getName();
                serviceClasses.addAll(findServiceClasses(classLoader, file, subPackage));
            } else if (file.getName().endsWith(".class")) {
                String className = null;
                try {
                    // This strips the 6-character ".class" suffix. For example, ListsSoap.class
                    // becomes ListsSoap.
                    className = file.getName().substring(0, file.getName().length() - 6);
                    String fullClassName = packageName.isEmpty() ? className : packageName + "." + className;
                    
                    // Skip obvious non-service classes
                    if (isObviouslyNotServiceClass(className)) {
                        continue;
                    }

                    // Load and analyze the class using reflection
                    Class<?> clazz = classLoader.loadClass(fullClassName);

                    // Check if this class has CXF/JAX-WS service annotations
                    if (isCxfServiceClass(clazz)) {
                        serviceClasses.add(clazz);
                    }
                } catch (Exception e) {
                    CFLogs.WEBSERVICE_LOG.debug("Could not load class: " + packageName + "." + className, e);
                }
            }
        }

        return serviceClasses;
    }
    
    /**
     * Check if a class name is obviously not a service class
     */
    private boolean isObviouslyNotServiceClass(String className) {
        return className.equals("ObjectFactory") || 
               className.equals("package-info") || 
               className.endsWith("Response") || 
               className.endsWith("Request") ||
               className.contains("_Client");
    }

    /**
     * Check if a class is a CXF service class using reflection and annotation
     * analysis
     */
    private boolean isCxfServiceClass(Class<?> clazz) {
        try {
            // Check for JWS/JAX-WS service annotations
            for (Annotation annotation : clazz.getAnnotations()) {
                String annotationName = annotation.annotationType().getName();

                // Check for common JAX-WS/JWS annotations
                if (annotationName.equals("javax.jws.WebService") || 
                    annotationName.equals("jakarta.jws.WebService") ||
                    annotationName.equals("javax.jws.WebServiceClient") || 
                    annotationName.equals("jakarta.jws.WebServiceClient")) {
                    return true;
                }
            }
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.debug("Error checking annotations for class: " + clazz.getName(), e);
        }

        String className = clazz.getSimpleName();

        // Check for Service extension (implementation classes)
        if (isExtendingService(clazz)) {
            return true;
        }

        // Include Soap interfaces (service endpoints)
        if (className.endsWith("Soap") && clazz.isInterface()) {
            return true;
        }

        // Exclude client interfaces
        if (className.contains("_Client")) {
            return false;
        }

        // Check for XML data binding only classes
        if (hasOnlyXmlAnnotations(clazz)) {
            return false;
        }

        return false;
    }

    /**
     * Check if a class extends javax.xml.ws.Service or jakarta.xml.ws.Service by walking its hierarchy
     */
    private boolean isExtendingService(Class<?> clazz) {
        try {
            Class<?> superClass = clazz;
            // For an interface, getSuperclass() is null, so the walk ends after checking the
            // interface itself.
            while (superClass != null && superClass != Object.class) {
                if ("javax.xml.ws.Service".equals(superClass.getName()) || 
                    "jakarta.xml.ws.Service".equals(superClass.getName())) {
                    return true;
                }
                superClass = superClass.getSuperclass();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if class has only XML binding annotations (no JWS service annotations)
     */
    private boolean hasOnlyXmlAnnotations(Class<?> clazz) {
        try {
            boolean hasXmlAnnotations = false;
            boolean hasWebServiceAnnotations = false;

            for (Annotation annotation : clazz.getAnnotations()) {
                String annotationName = annotation.annotationType().getName();

                if (annotationName.startsWith("jakarta.xml.bind.annotation.") ||
                    annotationName.startsWith("javax.xml.bind.annotation.")) {
                    hasXmlAnnotations = true;
                } else if (annotationName.startsWith("jakarta.jws.") ||
                          annotationName.startsWith("javax.jws.")) {
                    hasWebServiceAnnotations = true;
                }
            }

            // Return true if it has XML annotations but no web service annotations
            return hasXmlAnnotations && !hasWebServiceAnnotations;

        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSharePointService(String wsdl) {
        // Unlike isSearchWsdl, these matches are case-sensitive.
        return wsdl != null && (wsdl.contains("/_vti_bin/") || wsdl.contains("Lists.asmx") || wsdl.contains("Webs.asmx")
                || wsdl.contains("search.asmx") || wsdl.contains("SiteData.asmx"));
    }

    private String extractSharePointServiceType(String wsdl) {
        // The first match wins. Any other URL, such as a /_vti_bin/ path for another service,
        // yields "unknown".
        if (wsdl.contains("Lists.asmx"))
            return "lists";
        if (wsdl.contains("Webs.asmx"))
            return "webs";
        if (wsdl.contains("search.asmx"))
            return "search";
        if (wsdl.contains("SiteData.asmx"))
            return "sitedata";
        return "unknown";
    }
}
