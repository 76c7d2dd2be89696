/*
 * Sends SOAP 1.1 calls to a SharePoint web service as HTTP POST requests with NTLM credentials,
 * building the envelope as text rather than through generated stubs. The constructor builds one
 * Apache HttpClient that holds the credentials, and every invoke call reuses it until close
 * releases it. invoke builds the envelope from the method name, the arguments and the parameter
 * names from MethodParam, and posts it with a SOAPAction header from SharePointServiceRegistry. A
 * non-OK reply becomes an exception whose message comes from parseSoapFault; otherwise the content
 * of the result element is extracted. Both the body namespace and the SOAPAction are derived from
 * the endpoint address given at construction.
 */
package coldfusion.sharepoint.cxf.client;

import coldfusion.log.CFLogs;
import coldfusion.sharepoint.cxf.config.SharePointCxfConstants;
import coldfusion.sharepoint.util.SharePointServiceRegistry;
import coldfusion.sharepoint.util.SharePointXmlUtils;
import coldfusion.util.XmlUtils;
import coldfusion.xml.rpc.MethodParam;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client for NTLM authentication
 * Builds SOAP requests manually and uses Apache HttpClient for NTLM
 */
public class SharePointNTLMClient implements Closeable {

    private final String username;
    private final String password;
    private final String domain;
    private final String endpointAddress;
    /**
     * Built once in the constructor and shared by all invoke calls; close releases it.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Source of parameter element names; it may be null, in which case getParameterName falls back
     * to arg0, arg1 and so on.
     */
    private final MethodParam methodParam;

    public SharePointNTLMClient(String username, String password, String domain
            , String endpointAddress, MethodParam methodParam) {
        // These fields must be assigned before createNTLMHttpClient runs, because it reads
        // username, password and domain from them.
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.endpointAddress = endpointAddress;
        this.methodParam = methodParam;
        // Create HttpClient with NTLM authentication
        this.httpClient = createNTLMHttpClient();

        // Only whether the domain and user are present is logged, not their values; the password
        // is never logged.
        if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
            CFLogs.WEBSERVICE_LOG.debug("SharePointNTLMClient initialized: " +
                "endpoint=" + endpointAddress +
                ", domain=" + ((domain != null) ? "***set***" : "null") +
                ", user=" + ((username != null) ? "***set***" : "null"));
        }
    }

    /**
     * Invoke SharePoint SOAP method via NTLM authentication
     *
     * @param methodName Name of SOAP method to call
     * @param args Method arguments
     * @param argTypes Method parameter types
     * @return SOAP response as String
     * @throws Exception if invocation fails
     */
    public String invoke(String methodName, Object[] args, Class<?>[] argTypes) throws Exception {
        CFLogs.WEBSERVICE_LOG.debug("NTLM: Invoking " + methodName);

        // Any exception from building, sending or reading is logged once in the catch below and
        // rethrown unchanged, including the exceptions thrown here for non-OK status.
        try {
            String soapRequest = buildSoapRequest(methodName, args, argTypes);
            
            String soapAction = determineSoapAction(methodName);
            
            if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
                CFLogs.WEBSERVICE_LOG.debug("NTLM SOAP Request:\n" + soapRequest);
            }

            // A new request object is created for each call and sent through the shared client.
            HttpPost httpPost = new HttpPost(endpointAddress);
            httpPost.setHeader("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 expects the SOAPAction header value in double quotes, so the action from
            // the registry is wrapped in them.
            httpPost.setHeader("SOAPAction", "\"" + soapAction + "\"");
            httpPost.setEntity(new StringEntity(soapRequest, StandardCharsets.UTF_8));

            // try-with-resources closes the response once the body is read or an exception is
            // thrown, which returns the connection to the client.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                // The body is read in full before the status check so that a fault body is still
                // available for parseSoapFault.
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

                // Any status other than this one constant counts as a failure.
                if (statusCode != SharePointCxfConstants.HTTP_STATUS_OK) {
                    CFLogs.WEBSERVICE_LOG.error("NTLM SOAP Error: HTTP " + statusCode);
                    
                    // A blank body yields a bare status message; otherwise the parsed fault text
                    // becomes the exception message. For example, errorstring "Not found" with
                    // errorcode "42" gives "errorstring:Not found errorcode:42".
                    if (responseBody != null && !responseBody.trim().isEmpty()) {
                        String formattedError = parseSoapFault(responseBody);
                        CFLogs.WEBSERVICE_LOG.error(formattedError);
                        throw new Exception(formattedError);
                    } else {
                        throw new Exception("SOAP Fault: HTTP " + statusCode + " with empty response");
                    }
                }

                if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
                    CFLogs.WEBSERVICE_LOG.debug("NTLM SOAP Response:\n" + responseBody);
                }

                // Extract result using DOM parsing
                return extractResultFromSoapResponse(responseBody, methodName);
            }

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("NTLM invocation failed: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Create Apache HttpClient with NTLM authentication
     */
    private CloseableHttpClient createNTLMHttpClient() {
        // Any exception while building the credentials or the client is caught and a client
        // without credentials is returned, so the constructor does not fail here.
        try {
            String finalUsername = username;
            String finalDomain = domain;

            // A "DOMAIN\\user" style username overrides the configured domain
            if (username.contains("\\")) {
                String[] parts = username.split("\\\\", 2);
                finalDomain = parts[0];
                finalUsername = parts[1];
            }

            // No workstation name is supplied; only user, password and domain are set.
            NTCredentials ntCreds = new NTCredentials(
                finalUsername,
                password,
                null, // workstation
                finalDomain
            );

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to any host, port and realm that challenges
            // this client, not only the endpoint host.
            credsProvider.setCredentials(AuthScope.ANY, ntCreds);

            return HttpClientBuilder.create()
                .setDefaultCredentialsProvider(credsProvider)
                .build();

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Failed to create NTLM HttpClient: " + e.getMessage(), e);
            // Fallback to basic client
            return HttpClientBuilder.create().build();
        }
    }

    /**
     * Build SOAP 1.1 envelope for SharePoint request
     */
    private String buildSoapRequest(String methodName, Object[] args, Class<?>[] argTypes) {
        // The envelope is assembled as text in a fixed order: the declaration, the Envelope with
        // soap, xsi and xsd prefixes, the Body, one wrapper element named after the method, then
        // one child element per argument.
        StringBuilder soap = new StringBuilder();
        
        String namespace = SharePointServiceRegistry.getNamespaceForEndpoint(endpointAddress);
        // The wrapper element uses the capitalized name and declares the endpoint's namespace as
        // the default, so the unprefixed parameter elements inherit that namespace.
        String capitalizedMethodName = SharePointXmlUtils.capitalizeFirstLetter(methodName);

        soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        soap.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
        soap.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        soap.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
        soap.append("<soap:Body>");
        
        soap.append("<").append(capitalizedMethodName);
        soap.append(" xmlns=\"").append(namespace).append("\">");

        // Add parameters
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // Each argument becomes an element named by getParameterName; argTypes only
                // supplies the argument count used for that lookup.
                String paramName = getParameterName(methodName, i, argTypes);
                Object value = args[i];

                soap.append("<").append(paramName).append(">");
                
                // A null argument still produces an empty element, such as <arg0></arg0>, rather
                // than being left out.
                if (value != null) {
                    // Serialize parameter value
                    String stringValue;
                    boolean canEmbedRaw = false;

                    // The two array wrapper types are matched by simple class name and read
                    // through reflection, so any class with that name and a matching getter is
                    // handled, whatever its package.
                    String className = value.getClass().getSimpleName();
                    
                    if (className.equals("ArrayOfString")) {
                        // Handle ArrayOfString - convert List<String> to XML
                        try {
                            // getString must return a List of String. Each non-null entry is
                            // escaped and wrapped in a string element, so the list a, null, b
                            // gives <string>a</string><string>b</string>.
                            Method getStringMethod = value.getClass().getMethod("getString");
                            @SuppressWarnings("unchecked")
                            List<String> strings = (List<String>) getStringMethod.invoke(value);
                            
                            StringBuilder arrayXml = new StringBuilder();
                            if (strings != null && !strings.isEmpty()) {
                                for (String str : strings) {
                                    if (str != null) {
                                        arrayXml.append("<string>").append(SharePointXmlUtils.escapeXml(str)).append("</string>");
                                    }
                                }
                            }
                            stringValue = arrayXml.toString();
                            // Marked raw so that the generated string tags are not escaped into
                            // text below.
                            canEmbedRaw = true;
                        } catch (Exception e) {
                            // If reflection fails, the parameter element is left empty;
                            // canEmbedRaw stays false, which makes no difference for an empty
                            // value.
                            CFLogs.WEBSERVICE_LOG.error("Failed to serialize ArrayOfString: " + e.getMessage());
                            stringValue = "";
                        }
                    } else if (className.equals("ArrayOfUnsignedInt")) {
                        // Handle ArrayOfUnsignedInt - convert List<Long> to XML
                        try {
                            // The numbers need no escaping; a list of 1 and 2 gives
                            // <unsignedInt>1</unsignedInt><unsignedInt>2</unsignedInt>.
                            Method getUnsignedIntMethod = value.getClass().getMethod("getUnsignedInt");
                            @SuppressWarnings("unchecked")
                            List<Long> ints = (List<Long>) getUnsignedIntMethod.invoke(value);
                            
                            StringBuilder arrayXml = new StringBuilder();
                            if (ints != null && !ints.isEmpty()) {
                                for (Long intVal : ints) {
                                    if (intVal != null) {
                                        arrayXml.append("<unsignedInt>").append(intVal).append("</unsignedInt>");
                                    }
                                }
                            }
                            stringValue = arrayXml.toString();
                            canEmbedRaw = true;
                        } catch (Exception e) {
                            CFLogs.WEBSERVICE_LOG.error("Failed to serialize ArrayOfUnsignedInt: " + e.getMessage());
                            stringValue = "";
                        }
                    } else if (value instanceof Document) {
                        try {
                            Document doc = (Document) value;
                            stringValue = SharePointXmlUtils.nodeToString(doc.getDocumentElement());
                        } catch (Exception e) {
                            CFLogs.WEBSERVICE_LOG.error("Failed to serialize Document: " + e.getMessage());
                            stringValue = "";
                        }
                    } else if (value instanceof Element) {
                        try {
                            Element elem = (Element) value;
                            stringValue = SharePointXmlUtils.nodeToString(elem);
                        } catch (Exception e) {
                            CFLogs.WEBSERVICE_LOG.error("Failed to serialize Element: " + e.getMessage());
                            stringValue = "";
                        }
                    } else if (value instanceof byte[]) {
                        // Byte arrays are sent as standard Base64 text, which needs no escaping;
                        // for example, the bytes 1, 2, 3 give AQID.
                        stringValue = Base64.getEncoder().encodeToString((byte[]) value);
                    } else if (SharePointXmlUtils.isSharePointInnerClass(value)) {
                        try {
                            // Serialize SharePoint inner class via reflection
                            stringValue = SharePointXmlUtils.serializeSharePointInnerClass(value);
                            canEmbedRaw = true;
                        } catch (Exception e) {
                            CFLogs.WEBSERVICE_LOG.error("Failed to serialize inner class: " + e.getMessage());
                            stringValue = "";
                        }
                    } else {
                        // Any other value uses toString and is escaped below unless the XML check
                        // passes.
                        stringValue = value.toString();
                    }

                    // Check if parameter should be embedded as raw XML
                    boolean isXmlParameter = SharePointServiceRegistry.isXmlParameter(endpointAddress, paramName);
                    
                    // Try to detect if it's XML by parsing it
                    if (isXmlParameter && stringValue.trim().startsWith("<")) {
                        try {
                            // The parse only validates: the tree is discarded and the original
                            // string is what gets embedded.
                            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            builder.parse(new ByteArrayInputStream(stringValue.getBytes(StandardCharsets.UTF_8)));
                            canEmbedRaw = true;
                        } catch (Exception e) {
                            // Not valid XML
                        }
                    }

                    // Clean XML for specific methods
                    // UpdateDwsData needs to keep the XML declaration
                    String cleaned = stringValue;
                    // The declaration pattern removes only the first declaration plus any
                    // whitespace after it, so '<?xml version="1.0"?>\n<Batch/>' becomes
                    // '<Batch/>'. Next, any whitespace between tags that contains a newline
                    // collapses to '><'; whitespace between tags without a newline is kept. Both
                    // steps run on every value, escaped ones included.
                    if (!"UpdateDwsData".equalsIgnoreCase(methodName)) {
                        // Remove XML declaration (for other methods)
                        cleaned = cleaned.replaceFirst("<\\?xml[^>]*\\?>\\s*", "");
                    }
                    // Remove newlines and excessive whitespace between tags (for all methods)
                    cleaned = cleaned.replaceAll(">\\s*\\n\\s*<", "><");

                    // Raw values are appended as markup; all others pass through escapeXml so they
                    // are carried as element text.
                    if (canEmbedRaw) {
                        soap.append(cleaned);
                    } else {
                        soap.append(SharePointXmlUtils.escapeXml(cleaned));
                    }
                }

                soap.append("</").append(paramName).append(">");
            }
        }

        // The closing tags mirror the opening order: wrapper, Body, then Envelope.
        soap.append("</").append(capitalizedMethodName).append(">");
        soap.append("</soap:Body>");
        soap.append("</soap:Envelope>");

        return soap.toString();
    }

    /**
     * Determine the SOAPAction header value for a method
     */
    private String determineSoapAction(String methodName) {
        // This is the same namespace lookup buildSoapRequest uses, so the header and the body
        // agree on the namespace.
        String namespace = SharePointServiceRegistry.getNamespaceForEndpoint(endpointAddress);
        return SharePointServiceRegistry.getSoapAction(namespace, methodName);
    }

    /**
     * Extract the actual result from SOAP envelope using DOM parsing
     */
    private String extractResultFromSoapResponse(String soapResponse, String methodName) {
        // Tries, in order: the capitalized name plus Result, the name as passed plus Result, any
        // element whose local name ends in Result and has content, the Body content, and finally
        // the raw response. Parse or serialization failures also return the raw response, so this
        // method does not throw.
        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(soapResponse.getBytes(StandardCharsets.UTF_8)));

            // Look for result element (e.g. "GetListItemsResult", "getProjectInformationResult")
            String capitalizedMethodName = SharePointXmlUtils.capitalizeFirstLetter(methodName);
            String resultTag = capitalizedMethodName + "Result";
            
            CFLogs.WEBSERVICE_LOG.debug("Looking for result element: " + resultTag);
            
            // Try to find the result element (namespace-aware)
            NodeList resultNodes = doc.getElementsByTagNameNS("*", resultTag);
            if (resultNodes.getLength() > 0) {
                Node resultNode = resultNodes.item(0);
                // An empty or whitespace-only result element ends the search too, as null.
                return extractNodeContent(resultNode);
            }
            
            // Try the method name as given (e.g. "getListItemsResult")
            String lowerResultTag = methodName + "Result";
            // This second try covers a lowercase method name whose response keeps that case; if
            // the name was already capitalized, it repeats the first lookup.
            resultNodes = doc.getElementsByTagNameNS("*", lowerResultTag);
            if (resultNodes.getLength() > 0) {
                Node resultNode = resultNodes.item(0);
                return extractNodeContent(resultNode);
            }
            
            // Try to find any element that ends with "Result"
            NodeList allElements = doc.getElementsByTagName("*");
            for (int i = 0; i < allElements.getLength(); i++) {
                Node node = allElements.item(i);
                String localName = node.getLocalName();
                if (localName != null && localName.endsWith("Result")) {
                    String result = extractNodeContent(node);
                    if (result != null && !result.isEmpty()) {
                        return result;
                    }
                }
            }
            
            // If no result element found, try to extract whatever is in Body
            CFLogs.WEBSERVICE_LOG.warn("DOM: No specific result element found, extracting Body content");
            // The Body content is the serialization of its child elements, usually the whole
            // response wrapper, or its trimmed text if it has no child elements.
            NodeList bodyNodes = doc.getElementsByTagNameNS("*", "Body");
            if (bodyNodes.getLength() > 0) {
                Node bodyNode = bodyNodes.item(0);
                String result = extractNodeContent(bodyNode);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }

            CFLogs.WEBSERVICE_LOG.warn(" DOM: Could not parse response, returning raw SOAP");
            // Reached when there is no Body or the Body yields no content.
            return soapResponse;
            
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("DOM parsing failed: " + e.getMessage(), e);
            // Fallback: return the raw response
            CFLogs.WEBSERVICE_LOG.warn("Falling back to raw response");
            return soapResponse;
        }
    }
    
    /**
     * Extract content from a node - if it has child elements, serialize to XML,
     * otherwise return text content
     */
    private String extractNodeContent(Node node) throws Exception {
        // Returns the trimmed text when the node has no element children; otherwise returns the
        // concatenated serialization of its element children. A blank result becomes null in both
        // cases.
        if (node == null) {
            return null;
        }
        
        // Check if node has element children
        NodeList children = node.getChildNodes();
        boolean hasElementChildren = false;
        StringBuilder textContent = new StringBuilder();
        
        // The loop stops at the first element child, so any text gathered before it is then
        // ignored; comments and processing instructions are skipped.
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                hasElementChildren = true;
                break;
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String text = child.getNodeValue();
                if (text != null) {
                    textContent.append(text);
                }
            }
        }
        
        if (!hasElementChildren) {
            // No element children - return text content
            String text = textContent.toString().trim();
            return text.isEmpty() ? null : text;
        } else {
            // Has element children - serialize to XML string
            StringBuilder result = new StringBuilder();
            // Text between element children, such as indentation, is dropped. For example,
            // <R>x<a/>y<b/></R> yields the serialization of a followed by that of b.
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    result.append(SharePointXmlUtils.nodeToString(child));
                }
            }
            String serialized = result.toString().trim();
            return serialized.isEmpty() ? null : serialized;
        }
        
    }

    /**
     * Get parameter name for a method
     * Uses MethodParam if available, otherwise "arg" plus the index
     */
    private String getParameterName(String methodName, int index, Class<?>[] argTypes) {
        // First try to use MethodParam if available
        if (methodParam != null) {
            // Names are looked up by method name and argument count, with a null argTypes counted
            // as 0, and the lookup repeats for each argument. If it throws, returns null or
            // returns too few names, the index fallback applies; for example, index 2 becomes
            // arg2.
            try {
                String[] paramNames = methodParam.getParamNames(methodName, argTypes != null ? argTypes.length : 0);
                if (paramNames != null && index < paramNames.length) {
                    return paramNames[index];
                }
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.debug("Could not get param names from MethodParam: " + e.getMessage());
            }
        }

        return "arg" + index;
    }

    /**
     * Parse SOAP fault from response and extract meaningful error message
     */
    private String parseSoapFault(String soapResponse) {
        // invoke already filters out blank bodies before calling this, so this guard is not
        // reached from there.
        if (soapResponse == null || soapResponse.trim().isEmpty()) {
            return "SOAP Fault: Empty response from SharePoint";
        }

        String trimmed = soapResponse.trim();
        // A body that does not start with < after trimming is treated as non-XML and cut to 500
        // characters; for example, a 600-character text body keeps its first 500 characters
        // followed by "...".
        if (!trimmed.startsWith("<")) {
            CFLogs.WEBSERVICE_LOG.error("SharePoint returned non-XML response");
            return "SOAP Fault (non-XML response): " + (trimmed.length() > 500 ? trimmed.substring(0, 500) + "..." : trimmed);
        }

        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(soapResponse.getBytes(StandardCharsets.UTF_8)));

            // Look for Fault element (namespace-aware search)
            NodeList faultNodes = doc.getElementsByTagNameNS("*", "Fault");
            if (faultNodes.getLength() > 0) {
                Node faultNode = faultNodes.item(0);
                String faultString = null;

                // Extract faultstring (namespace-aware)
                NodeList faultStringNodes = ((Element) faultNode).getElementsByTagNameNS("*", "faultstring");
                if (faultStringNodes.getLength() > 0) {
                    faultString = faultStringNodes.item(0).getTextContent();
                }

                // Extract details (namespace-aware)
                String errorString = null;
                String errorCode = null;

                NodeList detailNodes = ((Element) faultNode).getElementsByTagNameNS("*", "detail");
                if (detailNodes.getLength() > 0) {
                    Node detailNode = detailNodes.item(0);
                    
                    // Look for errorstring element (namespace-aware)
                    NodeList errorStringNodes = ((Element) detailNode).getElementsByTagNameNS("*", "errorstring");
                    if (errorStringNodes.getLength() > 0) {
                        errorString = errorStringNodes.item(0).getTextContent();
                    }
                    
                    // Look for errorcode element (namespace-aware)
                    NodeList errorCodeNodes = ((Element) detailNode).getElementsByTagNameNS("*", "errorcode");
                    if (errorCodeNodes.getLength() > 0) {
                        errorCode = errorCodeNodes.item(0).getTextContent();
                    }
                }

                // Priority: errorstring + errorcode
                if (errorString != null && !errorString.isEmpty()) {
                    StringBuilder formattedMessage = new StringBuilder();
                    formattedMessage.append("errorstring:").append(errorString);
                    if (errorCode != null && !errorCode.isEmpty()) {
                        formattedMessage.append(" errorcode:").append(errorCode);
                    }
                    String result = formattedMessage.toString();
                    CFLogs.WEBSERVICE_LOG.debug(" Parsed SOAP fault - " + result);
                    return result;
                }

                // Fallback: faultstring (if no errorstring found)
                if (faultString != null && !faultString.isEmpty()) {
                    return faultString;
                }
            }

            // No usable fault details found, return the raw response
            CFLogs.WEBSERVICE_LOG.warn("Could not parse SOAP fault structure, returning raw response");
            // Reached when there is no Fault, or when the Fault has neither a non-empty
            // errorstring nor a non-empty faultstring; the whole body is included, untruncated.
            return "SOAP Fault: " + soapResponse;

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Error parsing SOAP fault: " + e.getMessage(), e);
            // Fallback: return the raw response
            return "SOAP Fault (parse error): " + soapResponse;
        }
    }
    /**
     * Close the HttpClient and release resources
     * Should be called when the client is no longer needed
     */
    @Override
    public void close() {
        // The constructor always assigns a client, and an IOException from closing is reported
        // only at debug level, so close itself never throws it.
        if (httpClient != null) {
            try {
                httpClient.close();
                CFLogs.WEBSERVICE_LOG.debug("Closed SharePointNTLMClient HTTP client");
            } catch (IOException e) {
                // Log but don't throw - this shouldn't fail the operation
                CFLogs.WEBSERVICE_LOG.debug("Error closing HTTP client: " + e.getMessage());
            }
        }
    }

}
