package coldfusion.sharepoint.util;

import java.util.Set;

/**
 * Static registry for SharePoint web service metadata. Provides lookup methods for namespaces,
 * SOAP actions and XML parameters.
 */
public class SharePointServiceRegistry {

    /**
     * Stored in lower case and immutable. Lookups lower-case the name first.
     */
    private static final Set<String> XML_PARAMETERS =
        Set.of(
            "rolenamesxml",
            "usersinfoxml",
            "userloginnamesxml",
            "groupnamesxml",
            "usernamesxml",
            "viewfields",
            "query",
            "rowlimit",
            "aggregations",
            "formats",
            "viewproperties",
            "listproperties",
            "newfields",
            "deletefields",
            "updatefields",
            "fields",
            "queryoptions",
            "updates",
            "request",
            "recipe"
        );

    private SharePointServiceRegistry() {
    }

    /**
     * Extracts the namespace for a SharePoint endpoint based on path patterns. Handles Search
     * service which uses "urn:Microsoft.Search" without trailing slash.
     */
    public static String getNamespaceForEndpoint(String endpointAddress) {
        // Null and unrecognised endpoints both fall back to the DWS namespace.
        if (endpointAddress == null) {
            return "http://schemas.microsoft.com/sharepoint/soap/dws/";
        }

        // Case-insensitive substring match. The first path that matches wins.
        String lowerEndpoint = endpointAddress.toLowerCase();

        if (lowerEndpoint.contains("/_vti_bin/dws.asmx")) {
            return "http://schemas.microsoft.com/sharepoint/soap/dws/";
        } else if (lowerEndpoint.contains("/_vti_bin/lists.asmx")) {
            return "http://schemas.microsoft.com/sharepoint/soap/";
        } else if (lowerEndpoint.contains("/_vti_bin/imaging.asmx")) {
            return "http://schemas.microsoft.com/sharepoint/soap/ois/";
        } else if (lowerEndpoint.contains("/_vti_bin/usergroup.asmx") ||
            lowerEndpoint.contains("/_vti_bin/people.asmx")) {
            return "http://schemas.microsoft.com/sharepoint/soap/directory/";
        } else if (lowerEndpoint.contains("/_vti_bin/views.asmx")) {
            return "http://schemas.microsoft.com/sharepoint/soap/";
        } else if (lowerEndpoint.contains("/_vti_bin/search.asmx") ||
            lowerEndpoint.contains("/_vti_bin/spsearch.asmx")) {
            // No trailing slash here, unlike the other namespaces, so getSoapAction has to add a
            // "/" itself.
            return "urn:Microsoft.Search";
        }

        return "http://schemas.microsoft.com/sharepoint/soap/dws/";
    }

    /**
     * Builds the SOAP action string from namespace and operation name. Uses different patterns based
     * on namespace value.
     */
    public static String getSoapAction(String namespace, String operationName) {
        // Either argument null gives an empty action.
        if (namespace == null || operationName == null) {
            return "";
        }

        // Example: "urn:Microsoft.Search" with "Query" gives "urn:Microsoft.Search/Query". The
        // other namespaces end in "/", so the operation name is appended directly.
        String capitalizedOperation = SharePointXmlUtils.capitalizeFirstLetter(operationName);

        // Handle different namespace patterns
        if ("urn:Microsoft.Search".equals(namespace)) {
            // Search service uses: urn:Microsoft.Search/OperationName
            return namespace + "/" + capitalizedOperation;
        } else {
            // Standard services use: namespace + OperationName
            // where namespace ends with trailing slash
            return namespace + capitalizedOperation;
        }
    }

    /**
     * Checks if a parameter should be XML. Uses endpoint-specific logic for "updates" parameter
     * which exists on both Lists.asmx and DWS.asmx but requires different handling.
     */
    public static boolean isXmlParameter(String endpointAddress, String paramName) {
        // A null name is never XML.
        if (paramName == null) {
            return false;
        }

        String normalizedParam = paramName.toLowerCase();

        // Special handling for "updates" - different for DWS than for other endpoints
        if (normalizedParam.equals("updates")) {
            if (endpointAddress != null) {
                String endpoint = endpointAddress.toLowerCase();
                // "updates" is XML everywhere except on DWS.asmx, and with a null endpoint it
                // counts as XML.
                if (endpoint.contains("/_vti_bin/dws.asmx")) {
                    // DWS.asmx "updates" is not treated as an XML parameter
                    return false;
                }
            }
            // On other endpoints "updates" is an XML parameter
            return true;
        }

        // Standard XML parameter check
        return XML_PARAMETERS.contains(normalizedParam);
    }
}
