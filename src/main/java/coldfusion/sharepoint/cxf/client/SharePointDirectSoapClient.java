package coldfusion.sharepoint.cxf.client;

import coldfusion.log.CFLogs;
import coldfusion.sharepoint.cxf.config.SharePointCxfConstants;
import coldfusion.sharepoint.util.SharePointServiceRegistry;
import coldfusion.sharepoint.util.SharePointXmlUtils;
import coldfusion.util.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Direct SOAP client that constructs and sends SOAP requests manually
 * to SharePoint services using standard Java HTTP libraries.
 */
public class SharePointDirectSoapClient {

    // Operation to parameter name mappings for SharePoint services
    // This maps CFC parameter positions to the actual SOAP XML parameter names expected by SharePoint
    private static final Map<String, String[]> OPERATION_PARAM_MAP = new HashMap<>();

    static {
        // lists.asmx operations
        OPERATION_PARAM_MAP.put("rename", new String[]{"strListName", "strFolder", "request"});
        // Each array lists the SOAP element names by the position of the method's arguments.
        // Reordering an array renames the elements that get sent, and adding an operation only
        // needs lowercase keys.
        OPERATION_PARAM_MAP.put("upload", new String[]{"strListName", "strFolder", "bytes", "fileName", "fOverWriteIfExist"});
        OPERATION_PARAM_MAP.put("delete", new String[]{"strListName", "strFolder", "itemFileNames"});
        OPERATION_PARAM_MAP.put("download", new String[]{"strListName", "strFolder", "itemFileNames", "type", "fFetchOriginalIfNotAvailable"});
        OPERATION_PARAM_MAP.put("edit", new String[]{"strListName", "strFolder", "itemFileName", "recipe"});
        OPERATION_PARAM_MAP.put("getlistitems", new String[]{"strListName", "strFolder"});

        // usergroup.asmx operations
        OPERATION_PARAM_MAP.put("getrolecollection", new String[]{"roleNamesXml"});
        OPERATION_PARAM_MAP.put("getgroupcollection", new String[]{"groupNamesXml"});
        OPERATION_PARAM_MAP.put("getusercollectionfromrole", new String[]{"roleName"});
        OPERATION_PARAM_MAP.put("addusercollectiontogroup", new String[]{"groupName", "usersInfoXml"});
        OPERATION_PARAM_MAP.put("getusercollectionfromgroup", new String[]{"groupName"});
        OPERATION_PARAM_MAP.put("getuserinfo", new String[]{"userLoginName"});
        OPERATION_PARAM_MAP.put("addgroup", new String[]{"groupName", "ownerIdentifier", "ownerType", "defaultUserLoginName", "description"});
        OPERATION_PARAM_MAP.put("removeusercollectionfromgroup", new String[]{"groupName", "userLoginNamesXml"});
    }

    /**
     * Execute a SOAP operation directly against the SharePoint service
     */
    public static String executeOperation(String endpointUrl, Method method, Object[] args,
                                        Map<String, Object> authInfo) throws Exception {

        CFLogs.WEBSERVICE_LOG.debug("Executing SOAP operation: " + method.getName() + " on " + endpointUrl);

        // Build SOAP request manually
        String soapRequest = buildSoapRequest(endpointUrl, method, args);

        // Make HTTP call
        return makeHttpSoapCall(endpointUrl, soapRequest, authInfo, method.getName());
    }

    /**
     * Build a SOAP request XML manually
     */
    public static String buildSoapRequest(String endpointUrl, Method method, Object[] args) throws Exception {
        String operationName = method.getName();
        StringBuilder soapRequest = new StringBuilder();

        // SOAP Envelope
        soapRequest.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        soapRequest.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        soapRequest.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        soapRequest.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
        soapRequest.append("  <soap:Body>\n");

        // Build operation and parameters
        String namespace = SharePointServiceRegistry.getNamespaceForEndpoint(endpointUrl);

        // Capitalize the first letter of the operation name
        String properOperationName = SharePointXmlUtils.capitalizeFirstLetter(operationName);

        // The operation element takes the capitalized method name, for example "getUserInfo"
        // becomes "GetUserInfo". Its default namespace comes from the endpoint, and each parameter
        // repeats that same namespace.
        soapRequest.append("    <").append(properOperationName);
        soapRequest.append(" xmlns=\"").append(namespace).append("\">\n");

        // Add parameters
        if (args != null && args.length > 0) {
            addSoapParameters(soapRequest, endpointUrl, method, args);
        }

        soapRequest.append("    </").append(properOperationName).append(">\n");
        soapRequest.append("  </soap:Body>\n");
        soapRequest.append("</soap:Envelope>");

        return soapRequest.toString();
    }

    /**
     * Add SOAP parameters to the request
     */
    private static void addSoapParameters(StringBuilder soapRequest, String endpointUrl,
                                        Method method, Object[] args) {
        String operationName = method.getName();
        String operationNamespace = SharePointServiceRegistry.getNamespaceForEndpoint(endpointUrl);
        Parameter[] params = method.getParameters();

        CFLogs.WEBSERVICE_LOG.debug("Adding SOAP parameters for: " + operationName);

        // Arguments pair with parameters by position, and the loop stops at the shorter of the two
        // arrays. A null argument produces no element at all, but later arguments keep their own
        // index, so mapped names stay aligned.
        for (int i = 0; i < params.length && i < args.length; i++) {
            Object arg = args[i];
            if (arg != null) {
                // Get SharePoint XML parameter name for this operation
                String paramName = getSharePointParameterName(operationName, params[i].getName(), i);

                String rawValue = null;

                if (arg instanceof org.w3c.dom.Document) {
                    // Extract the root element from the Document
                    org.w3c.dom.Document doc = (org.w3c.dom.Document) arg;
                    if (doc.getDocumentElement() != null) {
                        rawValue = extractXmlFromElement(doc.getDocumentElement());
                    } else {
                        // A Document without a root element is sent as an empty parameter element,
                        // not skipped.
                        rawValue = "";
                    }
                } else if (arg instanceof org.w3c.dom.Element) {
                    // Convert Element directly to string
                    rawValue = extractXmlFromElement((org.w3c.dom.Element) arg);
                } else {
                    // For strings and other objects, convert to string
                    rawValue = String.valueOf(arg);
                }

                // Check if the parameter should be treated as XML
                boolean isXmlParameter = SharePointServiceRegistry.isXmlParameter(endpointUrl, paramName);
                // This only checks the first and last non-blank characters. For example, "<a/>
                // text <b/>" passes here and is then rejected by the parse below.
                boolean looksLikeXml = rawValue != null && rawValue.trim().startsWith("<") && rawValue.trim().endsWith(">");

                // For XML parameters, embed the raw XML string if it looks like valid XML
                boolean canEmbedRaw = false;
                // Raw embedding needs two things: the registry must mark the parameter as XML, and
                // the value must look like markup. Everything else is escaped and sent as text.
                if (isXmlParameter && looksLikeXml) {
                    // Validate it's actually valid XML by trying to parse it
                    try {
                        javax.xml.parsers.DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
                        // The parsed document is thrown away; the parse only confirms the value is
                        // well-formed with a single root. A value with two top-level elements
                        // fails, so it is escaped instead of embedded.
                        factory.newDocumentBuilder().parse(new ByteArrayInputStream(rawValue.getBytes(StandardCharsets.UTF_8)));
                        canEmbedRaw = true;
                    } catch (Exception e) {
                        // Not valid XML, treat as string
                        CFLogs.WEBSERVICE_LOG.debug("Parameter not valid XML, escaping: " + paramName);
                        canEmbedRaw = false;
                    }
                }

                // Write parameter with proper namespace
                soapRequest.append("      <").append(paramName).append(" xmlns=\"").append(operationNamespace).append("\">");

                // Embedded XML becomes child elements of the parameter, while escaped text arrives
                // as a string value. Which one the service receives depends on the validation
                // above.
                if (canEmbedRaw) {
                    // Embed raw XML directly
                    soapRequest.append(rawValue);
                } else {
                    // Escape the XML content for string parameters
                    soapRequest.append(SharePointXmlUtils.escapeXml(rawValue));
                }

                soapRequest.append("</").append(paramName).append(">\n");
            }
        }
    }

    /**
     * Get the proper SharePoint parameter name for an operation
     * Maps CFC parameter positions to the actual SOAP XML parameter names
     */
    private static String getSharePointParameterName(String operationName, String genericName, int paramIndex) {
        // Map keys are all lowercase, so the reflected method name is lowercased before lookup. An
        // unmapped operation, or a position past the end of its array, falls back to the reflected
        // parameter name, which is "argN" unless the class keeps parameter names.
        String[] paramNames = OPERATION_PARAM_MAP.get(operationName.toLowerCase());
        if (paramNames != null && paramIndex >= 0 && paramIndex < paramNames.length) {
            return paramNames[paramIndex];
        }
        return genericName;
    }


    /**
     * Extract XML content from a DOM Element
     */
    private static String extractXmlFromElement(org.w3c.dom.Element element) {
        try {
            // Convert the DOM Element directly to string
            return SharePointXmlUtils.nodeToString(element, false);
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.warn("Failed to extract XML from DOM Element: " + e.getMessage());
            // A serialization failure is logged and becomes an empty string, so the call still
            // goes out with an empty parameter.
            return "";
        }
    }

    /**
     * Make HTTP call to SharePoint SOAP service
     */
    private static String makeHttpSoapCall(String endpointUrl, String soapRequest,
                                         Map<String, Object> authInfo, String operationName) throws Exception {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(endpointUrl);
            connection = (HttpURLConnection) url.openConnection();

            // Configure connection
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // Set SOAP headers
            String namespace = SharePointServiceRegistry.getNamespaceForEndpoint(endpointUrl);
            // The SOAP 1.1 SOAPAction header value is sent wrapped in double quotes.
            String soapAction = "\"" + SharePointServiceRegistry.getSoapAction(namespace, operationName) + "\"";
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Accept", "text/xml");

            // Set authentication
            String username = (String) authInfo.get("username");
            String password = (String) authInfo.get("password");
            // Basic authentication is added only when both username and password are present.
            // authInfo itself must not be null.
            if (username != null && password != null) {
                // Basic authentication
                String auth = username + ":" + password;
                String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
                connection.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }

            // Set timeout
            connection.setConnectTimeout(SharePointCxfConstants.DEFAULT_TIMEOUT_MS);
            // Connect and read timeouts are each 60000 ms, that is 60 seconds.
            connection.setReadTimeout(SharePointCxfConstants.DEFAULT_TIMEOUT_MS);

            // Send request
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(soapRequest.getBytes("UTF-8"));
                outputStream.flush();
            }

            // Read response
            int responseCode = connection.getResponseCode();
            // For a non-2xx status the error stream holds the body, because getInputStream throws
            // for those codes; it is null when there is no body.
            InputStream inputStream = (responseCode >= SharePointCxfConstants.HTTP_STATUS_OK
                    && responseCode < SharePointCxfConstants.HTTP_STATUS_MULTIPLE_CHOICES) ?
                connection.getInputStream() : connection.getErrorStream();
            if (inputStream == null) {
                inputStream = InputStream.nullInputStream();
            }

            String responseBody;
            try (InputStream stream = inputStream;
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators and each line gets "\n" appended, so CRLF
                    // becomes LF and the body always ends with a newline.
                    response.append(line).append("\n");
                }
                responseBody = response.toString();
            }

            // The body is read before this check so that an HTTP failure carries the server's
            // response, such as a SOAP fault, in its message.
            if (responseCode < SharePointCxfConstants.HTTP_STATUS_OK
                    || responseCode >= SharePointCxfConstants.HTTP_STATUS_MULTIPLE_CHOICES) {
                throw new Exception("SharePoint HTTP request failed - URL: " + endpointUrl +
                                    ", Response Code: " + responseCode + ", Response: " + responseBody);
            }

            // Extract response data from SOAP envelope
            return extractDataFromSoapResponse(responseBody);

        } catch (Exception e) {
            // This also catches the HTTP-failure exception thrown above, so that message gains a
            // second "failed" prefix.
            CFLogs.WEBSERVICE_LOG.error("Direct SOAP call to " + endpointUrl + " failed: " + e.getMessage());
            throw new Exception("SharePoint Direct SOAP call to " + endpointUrl +
                                " failed: " + e.getMessage(), e);
        } finally {
            // Each call opens its own connection and always disconnects it, even on error.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Extract data from SOAP response using format-specific extraction
     */
    private static String extractDataFromSoapResponse(String soapResponse) throws Exception {
        try {
            // Parse the SOAP response
            javax.xml.parsers.DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(
                new java.io.ByteArrayInputStream(soapResponse.getBytes("UTF-8")));

            // Try to find a known element that could contain actual data
            String[] possibleElements = {"Roles", "Groups", "Users", "Lists", "User", "Group", "Role",
                                        "GetRoleCollection", "GetGroupCollection", "GetUserCollection",
                                        "GetUserCollectionFromRole", "GetUserInfo", "Getusercollectionfromgroup"};

            // The first name in this list that occurs anywhere in the response wins, in any
            // namespace, taking its first occurrence. Plural collection names come before singular
            // ones, so a response holding both Users and User yields Users.
            for (String elementName : possibleElements) {
                org.w3c.dom.NodeList nodes = doc.getElementsByTagNameNS("*", elementName);
                if (nodes.getLength() > 0) {
                    org.w3c.dom.Node targetNode = nodes.item(0);
                    String extractedXml = nodeToString(targetNode);
                    CFLogs.WEBSERVICE_LOG.debug("Extracted element: " + elementName);
                    return extractedXml;
                }
            }

            // Fallback: look for any element ending with "Result"
            org.w3c.dom.NodeList allElements = doc.getElementsByTagName("*");
            // This runs only when no listed name matched. Elements are scanned in document order,
            // and the first one whose local name ends in "Result" and contains a child element is
            // used. A Result holding only text yields null and is skipped.
            for (int i = 0; i < allElements.getLength(); i++) {
                org.w3c.dom.Node node = allElements.item(i);
                String nodeName = node.getLocalName();

                if (nodeName != null && nodeName.endsWith("Result")) {
                    // For result elements, extract their content
                    String extractedXml = extractChildContent(node);
                    if (extractedXml != null && !extractedXml.trim().isEmpty()) {
                        CFLogs.WEBSERVICE_LOG.debug("Extracted content from: " + nodeName);
                        // Check if the content itself is a wrapper (like <results>)
                        if (extractedXml.trim().startsWith("<results")) {
                            // Extract the first element inside the results wrapper
                            try {
                                org.w3c.dom.Document innerDoc = factory.newDocumentBuilder().parse(
                                    new java.io.ByteArrayInputStream(extractedXml.getBytes("UTF-8")));
                                org.w3c.dom.Node resultsNode = innerDoc.getDocumentElement();
                                String innerContent = extractChildContent(resultsNode);
                                if (innerContent != null && !innerContent.trim().isEmpty()) {
                                    return innerContent;
                                }
                            } catch (Exception e) {
                                // If parsing fails, return the raw content
                            }
                        }
                        return extractedXml;
                    }
                }
            }

            // If we can't find specific result elements, return the original SOAP response
            return soapResponse;

        } catch (Exception e) {
            // Callers therefore get either an extracted fragment or the whole SOAP envelope, and
            // must handle both.
            CFLogs.WEBSERVICE_LOG.debug("Could not extract response data: " + e.getMessage());
            // If we can't parse it, return the original response
            return soapResponse;
        }
    }

    /**
     * Extract the XML content from a result node
     */
    private static String extractChildContent(org.w3c.dom.Node resultNode) throws Exception {
        // Only the first child element is returned; later siblings and text content are dropped.
        if (resultNode == null || !resultNode.hasChildNodes()) {
            return null;
        }

        // Get the first child element
        org.w3c.dom.NodeList children = resultNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            org.w3c.dom.Node child = children.item(i);
            if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                // Convert the child element to string
                return nodeToString(child);
            }
        }

        return null;
    }

    /**
     * Convert a DOM node to string
     */
    private static String nodeToString(org.w3c.dom.Node node) throws Exception {
        return SharePointXmlUtils.nodeToString(node, true);
    }

}
