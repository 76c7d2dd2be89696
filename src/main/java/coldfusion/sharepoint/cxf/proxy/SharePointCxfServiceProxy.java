package coldfusion.sharepoint.cxf.proxy;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.Array;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.sharepoint.cxf.client.SharePointDirectSoapClient;
import coldfusion.sharepoint.cxf.client.SharePointNTLMClient;
import coldfusion.sharepoint.cxf.config.SharePointCxfServiceInfo;
import coldfusion.sharepoint.util.SharePointXmlUtils;
import coldfusion.sql.QueryTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.FastHashtable;
import coldfusion.util.SoftPool;
import coldfusion.util.Utils;
import coldfusion.util.XmlUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.MethodParam;
import coldfusion.xml.rpc.ServiceProxy;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.ws.BindingProvider;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.service.model.MessageInfo;
import org.apache.cxf.service.model.OperationInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * SharePoint CXF-specific ServiceProxy implementation.
 *
 * This proxy provides CXF-oriented type conversion for SharePoint inner classes, NTLM
 * support, normalization of CXF responses to XML strings and fallbacks for JAXB binding
 * errors.
 */
public class SharePointCxfServiceProxy extends ServiceProxy {

	private SharePointCxfServiceInfo serviceInfo;

	// NTLM Authentication support for CXF path
	private String ntlmUsername;
	private String ntlmPassword;
	private String ntlmDomain;
	private String ntlmEndpoint;

	private String authType;
	private String domain;

	// Store the method parameter for SharePointNTLMClient access
	private MethodParam methodParam;

    public SharePointCxfServiceProxy(Object service, MethodParam methodParameter, SoftPool pool) {
        super(service, methodParameter, pool);
        // Store method parameter for SharePointNTLMClient access
        this.methodParam = methodParameter;
        CFLogs.WEBSERVICE_LOG.debug("SharePointCxfServiceProxy created for SharePoint service");
    }

	public SharePointCxfServiceProxy(Object service, MethodParam methodParameter, SoftPool pool,
			SharePointCxfServiceInfo serviceInfo) {
		super(service, methodParameter, pool);
		// Store method parameter for SharePointNTLMClient access
		this.methodParam = methodParameter;
		this.serviceInfo = serviceInfo;

		// Enable detailed CXF request/response logging for debugging (only when DEBUG is enabled)
		if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
			// Only this constructor sets up logging and inspects the binding; the three-argument
			// one leaves serviceInfo null and does neither.
			enableCxfRequestResponseLogging();
		}

        // Inspect the CXF response wrapper binding of the GetRoleCollection operation
        inspectCxfResponseWrapperBinding();

        CFLogs.WEBSERVICE_LOG.debug("CxfServiceProxy created for service: "
				+ (serviceInfo != null ? serviceInfo.getName() : "unknown"));
	}

	/*
	 * ============================================================================
	 * CORE AUTHENTICATION METHODS Override to handle SharePoint authentication
	 * ============================================================================
	 */

    /**
     * Set authentication info - matches ServiceProxy signature exactly
     */
    public void setAuthenticationInfo(String authType, String domain, String workstation) {
        // Must be called before setUserNameAndPassword, which reads authType to pick the NTLM
        // path. The workstation argument is not stored.
        this.authType = authType;
        this.domain = domain;
        CFLogs.WEBSERVICE_LOG.debug("Authentication configured: authType=" + authType);
    }

    /**
     * Set username and password - matches ServiceProxy signature exactly
     */
    public void setUserNameAndPassword(Object service, String username, String password) {
        CFLogs.WEBSERVICE_LOG
                .debug("Setting authentication: username=" + (username != null ? "***set***" : "null") + ", password="
                        + (password != null ? "***set***" : "null") + ", authType=" + authType + ", domain="
                        + (domain != null ? "***set***" : "null"));

        // Handle NTLM authentication for CXF path
        if ("NTLM".equalsIgnoreCase(authType)) {
            // A null username makes contains() throw; the catch then routes the call to
            // XmlRpcService as if the type were not NTLM.
            try {
                // Extract endpoint from CXF service
                String endpointAddress = null;
                // If the service is not a BindingProvider the endpoint stays null, and getResult
                // then skips the NTLM path although the credentials are stored.
                if (service instanceof BindingProvider bindingProvider) {
                    Map<String, Object> requestContext = bindingProvider.getRequestContext();
                    endpointAddress = (String) requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                }

                // Parse domain from username if present (e.g., "domain\\user" or just "user")
                String finalUsername = username;
                String finalDomain = domain;

                // Only the first backslash splits: "CORP\alice" gives domain "CORP" and user
                // "alice", and "a\b\c" gives domain "a" and user "b\c". Without a backslash the
                // domain from setAuthenticationInfo is kept.
                if (username.contains("\\")) {
                    String[] parts = username.split("\\\\", 2);
                    finalDomain = parts[0];
					finalUsername = parts[1];
				}

                // Store credentials for when SharePointNTLMClient is created in getResult()
                this.ntlmUsername = finalUsername;
                this.ntlmPassword = password;
                this.ntlmDomain = finalDomain;
                this.ntlmEndpoint = endpointAddress;

                CFLogs.WEBSERVICE_LOG.debug("NTLM authentication configured");
                // NTLM credentials are kept only on this proxy; XmlRpcService never sees them.
                return; // Don't delegate to XmlRpcService
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.error("Failed to store NTLM credentials: " + e.getMessage(), e);
                // Fall through to XmlRpcService
            }
        }

        CFLogs.WEBSERVICE_LOG.debug("Using Basic authentication: authType=" + authType);

        // For non-NTLM authentication, delegate to XmlRpcService
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        // Without an XmlRpcService the credentials are dropped and only an error is logged.
        if (xmlRpcService != null) {
            xmlRpcService.setUserNameAndPassword3(service, username, password);
        } else {
            CFLogs.WEBSERVICE_LOG.error("XmlRpcService is null - cannot set authentication");
        }
    }

    /**
     * Set proxy authentication - matches ServiceProxy signature exactly
     */
    public void setProxyAuthentication(Object service, String proxyServer, String proxyPort, String proxyUser,
            String proxyPassword) {
        CFLogs.WEBSERVICE_LOG.debug("Setting proxy authentication: server=" + proxyServer);
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        // Without an XmlRpcService this and the following delegating setters do nothing.
        if (xmlRpcService != null) {
            xmlRpcService.setProxyAuthentication3(service, proxyServer, proxyPort, proxyUser, proxyPassword);
        }
    }

    /**
     * Clear proxy authentication - matches ServiceProxy signature exactly
     */
    public void clearProxyAuthentication(Object service) {
        CFLogs.WEBSERVICE_LOG.debug("Clearing proxy authentication");
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            xmlRpcService.clearProxyAuthentication3(service);
        }
    }

    /**
     * Set timeout - matches ServiceProxy signature exactly
     */
    public void setTimeOut(Object service, long timeout) {
        CFLogs.WEBSERVICE_LOG.debug("Setting timeout: " + timeout + "ms");
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            xmlRpcService.setTimeOut3(service, timeout);
        }
    }

    /**
     * Enable CXF request/response logging using safe SharePoint configuration
     */
    private void enableCxfRequestResponseLogging() {
        // Only configure logging if enabled and not already done
        if (CFLogs.WEBSERVICE_LOG.isDebugEnabled() && !SharePointXmlUtils.isCxfLoggingConfigured()) {
            // These are JVM-wide system properties, so they affect every client in the process.
            // The shared flag makes this run at most once per process, and a failure leaves the
            // flag unset so a later proxy retries.
            try {
                // CXF logging configuration for debugging
                SharePointXmlUtils.setSystemPropertyWithBackup("org.apache.cxf.logging.enable", "true");
                SharePointXmlUtils.setSystemPropertyWithBackup("org.apache.cxf.logging.threshold", "INFO");

                // Enable SOAP message dumping for request/response logging
                SharePointXmlUtils.setSystemPropertyWithBackup("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump",
                        "true");
                SharePointXmlUtils.setSystemPropertyWithBackup(
                        "com.sun.xml.ws.transport.http.client.HttpTransportPipe.dumpTreshold", "999999");
                SharePointXmlUtils.setSystemPropertyWithBackup(
                        "com.sun.xml.ws.transport.http.HttpAdapter.dump", "true");

                // Enable CXF message logging interceptors
                SharePointXmlUtils.setSystemPropertyWithBackup("org.apache.cxf.logging.FaultListener",
                        "org.apache.cxf.ext.logging.LoggingInInterceptor");

                SharePointXmlUtils.markCxfLoggingConfigured();
			} catch (Exception e) {
			    CFLogs.WEBSERVICE_LOG.debug("Could not enable CXF logging: " + e.getMessage());
			}
		}
	}

	/**
	 * Execute SharePoint web service method with comprehensive error handling and fallback
	 * strategies
	 *
	 * @param name Service name for error reporting
	 * @param service Service object instance
	 * @param method Method to invoke
	 * @param newargs Method arguments
	 * @return Method result (converted to XML string for SharePoint compatibility)
	 * @throws ServiceInvocationException if invocation fails with all fallback strategies
	 */
    public Object getResult(String name, Object service, Method method, Object[] newargs)
            throws ServiceInvocationException {

		// If NTLM authentication is configured, create fresh client per request
        if (!Utils.isNullOrEmptyString(ntlmUsername) && !Utils.isNullOrEmptyString(ntlmPassword)
				&& !Utils.isNullOrEmptyString(ntlmEndpoint)) {
			// Runs only when username, password and endpoint are all non-empty; the domain may be
			// null. A fresh client is built for every call and closed in finally.
			SharePointNTLMClient ntlmClient = null;
			try {
				// Create new client for each request
                ntlmClient = new SharePointNTLMClient(ntlmUsername, ntlmPassword, ntlmDomain, ntlmEndpoint, methodParam);
                // The NTLM client gets the method name, raw arguments and parameter types; the CXF
                // service object is not used on this path.
                return ntlmClient.invoke(method.getName(), newargs, method.getParameterTypes());
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.error("NTLM invocation failed: " + e.getMessage());
                // Only the exception message is passed on; the cause is not attached.
                throw createInvocationException(name, e.getMessage());
            } finally {
                // Clean up client resources
                if (ntlmClient != null) {
                    try {
                        ntlmClient.close();
                    } catch (Exception e) {
                        // Ignore cleanup errors
                    }
                }
            }
		}

		try {
			// Primary strategy: Direct method invocation with parameter type conversion
			Object[] correctedArgs = convertParameterTypes(method, newargs);
			// Conversion failures surface as RuntimeException and are not caught below, so they
			// reach the caller unwrapped by createInvocationException.
			Object result = method.invoke(service, correctedArgs);

			if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
				CFLogs.WEBSERVICE_LOG.debug("CXF: " + method.getName() + " -> "
						+ (result != null ? result.getClass().getSimpleName() : "null"));
			}

            // A null result is returned as-is
            return (result == null) ? null : convertCxfResponseToXmlString(result);

		} catch (InvocationTargetException ex) {
			// Extract and analyze the underlying exception
			Throwable cause = ex.getTargetException();
			// The target exception can be null, in which case none of the JAXB checks match and
			// extractFaultMessage reports "Unknown error occurred".
			String causeMessage = (cause != null) ? cause.getMessage() : null;

			// Detect specific JAXB issues that we can handle with fallbacks
            if (causeMessage != null && (causeMessage.contains("unexpected element")
                    || causeMessage.contains("Expected elements are (none)") || causeMessage.contains("Unmarshalling Error")
                    || causeMessage.contains("Marshalling Error")
                    || causeMessage.contains("nor any of its super class is known to this context"))) {

                // The check is case-sensitive, so "Unmarshalling Error" does not contain
                // "Marshalling Error" and stays on the DOM-fallback path below. Only a genuine
                // marshalling error enters this branch.
                boolean isMarshallingError = causeMessage.contains("Marshalling Error");

                if (isMarshallingError) {
                    CFLogs.WEBSERVICE_LOG
                            .warn("JAXB marshalling error - falling back to direct SOAP call");
                    CFLogs.WEBSERVICE_LOG.debug("Marshalling error: " + causeMessage);

                    // Both branches call the same direct SOAP fallback; they differ only in how a
                    // failed fallback is reported. The fallback receives the arguments as passed
                    // in, not the converted correctedArgs.
                    try {
                        // For marshalling errors, fall back to direct SOAP client
                        return attemptDomResponseFallback(service, method, newargs);
                    } catch (Exception fallbackEx) {
                                // Check if the fallback failed due to a SharePoint SOAP fault
                                // Parse and clean up SharePoint SOAP faults before throwing
                                String parsedFault = parseSharePointSoapFault(fallbackEx.getMessage());
                                // Only a message that parseSharePointSoapFault reduced to its
                                // "errorstring:... errorcode:..." form is thrown as is. A bare
                                // faultstring or an unparsed message gets the generic prefix
                                // below.
                                if (parsedFault != null && (parsedFault.contains("errorcode:") || parsedFault.contains("errorstring:"))) {
                                    throw createInvocationException(name, parsedFault);
                                }
                        CFLogs.WEBSERVICE_LOG.error("Direct SOAP fallback failed: " + fallbackEx.getMessage());
                        throw createInvocationException(name,
                                "JAXB marshalling failed, direct SOAP also failed: "
                                        + fallbackEx.getMessage());
                    }
                }

                CFLogs.WEBSERVICE_LOG.warn("JAXB unmarshalling error - attempting DOM fallback");

				// The error reported here quotes the original JAXB cause, not the fallback's
				// exception. The fallback's message goes to the log only.
				try {
					// Fallback: DOM response handling for responses that can't be unmarshalled
					// This handles SharePoint's <s:any/> schema issues
					return attemptDomResponseFallback(service, method, newargs);

                } catch (Exception fallbackEx) {
                    CFLogs.WEBSERVICE_LOG.error("DOM fallback failed: " + fallbackEx.getMessage());
                    throw createInvocationException(name,
                            "Response unmarshalling failed (SharePoint <s:any/> schema issue): " + causeMessage);
                }
            }

            // For other invocation issues, extract meaningful error message
            String faultMessage = extractFaultMessage(cause);
            // The message may be a SharePoint errorstring, a canned HTTP status text or the first
            // useful message in the cause chain.
            CFLogs.WEBSERVICE_LOG.error("SharePoint invocation failed: " + faultMessage);
            throw createInvocationException(name, faultMessage);

        } catch (IllegalAccessException ex) {
            // Handle access permission issues
            throw createInvocationException(name, extractFaultMessage(ex));
        }
    }

    /**
     * Extracts a meaningful fault message from exceptions
     *
     * For SOAP faults, extracts the errorstring and errorcode from the fault detail, which
     * contain the actual SharePoint error message like "errorstring:ID 0x838102e1 list does
     * not exist, ..."
     */
    private String extractFaultMessage(Throwable ex) {
        if (ex == null) {
            return "Unknown error occurred";
        }

        String detailedMessage = null;
        Throwable current = ex;

        // Walk through the exception chain to find detailed messages
        while (current != null) {
            // Check for SOAP fault - extract from detail element first
            if (current instanceof SoapFault) {
                // A SOAP fault detail with a non-empty errorstring ends the search at once, ahead
                // of any HTTP status text further down the chain.
                SoapFault soapFault = (SoapFault) current;

                // Try to extract detailed error from the SOAP Fault detail element
                org.w3c.dom.Element detailElement = soapFault.getDetail();
                if (detailElement != null) {
                    // Handle both namespaced and non-namespaced errorstring elements
                    String errorString = extractElementText(detailElement, "errorstring");
                    String errorCode = extractElementText(detailElement, "errorcode");

                    // Produces "errorstring:<text>" with " errorcode:<code>" appended when
                    // present; getResult's fault check looks for these prefixes.
                    if (errorString != null && !errorString.isEmpty()) {
                        // Build a formatted error message
                        StringBuilder formattedMessage = new StringBuilder();
                        formattedMessage.append("errorstring:").append(errorString);
                        if (errorCode != null && !errorCode.isEmpty()) {
                            formattedMessage.append(" errorcode:").append(errorCode);
                        }
                        CFLogs.WEBSERVICE_LOG.debug(
                                "Extracted SharePoint SOAP fault detail: " + formattedMessage.toString());
                        return formattedMessage.toString();
                    }
                }
            }

            String message = current.getMessage();

            if (message != null) {
                // Look for HTTP status codes that are more helpful
                boolean foundHttpError = false;

                // A plain substring test: any message containing "401", even inside a longer
                // number, maps to the 401 text. The order decides ties, so a message containing
                // both 404 and 500 reports 404.
                if (message.contains("401")) {
                    detailedMessage = "Error: 401 Unauthorized. It is recommended that you use a web browser " +
                            "to retrieve and examine the requested URL to ensure it is correct.";
                    foundHttpError = true;
                } else if (message.contains("403")) {
                    detailedMessage = "Error: 403 Forbidden. Access to the requested resource is forbidden.";
                    foundHttpError = true;
                } else if (message.contains("404")) {
                    detailedMessage = "Error: 404 Not Found. The requested resource could not be found.";
                    foundHttpError = true;
                } else if (message.contains("500")) {
                    detailedMessage = "Error: 500 Internal Server Error. The server encountered an error processing the request.";
                    foundHttpError = true;
                }

                // An HTTP status message ends the search
                if (foundHttpError) {
                    break;
                }

                // If we didn't find a specific HTTP error, and we haven't found any detailed message yet,
                // look for more specific error messages
                if (!foundHttpError && detailedMessage == null) {
                    // Prefer messages other than "Could not send Message."
                    if (!message.equals("Could not send Message.")) {
                        // Only the first useful message in the chain is kept; deeper causes never
                        // overwrite it unless an HTTP status is found.
                        detailedMessage = message;
                    }
                }
            }

            current = current.getCause();
        }

        // If we found a detailed message, use it
        if (detailedMessage != null) {
            // If every message in the chain was null or "Could not send Message.", the top-level
            // message is used even if it is that text.
            return detailedMessage;
        }

        // Fall back to the original exception message
        return ex.getMessage() != null ? ex.getMessage() : "Unknown error occurred";
    }

    /**
     * Helper method to extract text from an element, handling both namespaced and
     * non-namespaced variants
     */
    private String extractElementText(org.w3c.dom.Element parent, String tagName) {
        if (parent == null || tagName == null) {
            return null;
        }

        // Try with wildcard namespace first (handles any namespace)
        org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", tagName);
        // getElementsByTagNameNS("*", name) matches the local name in any namespace at any depth;
        // the first in document order wins. An empty element yields "", which callers treat like
        // null.
        if (nodes.getLength() > 0) {
            return nodes.item(0).getTextContent();
        }

        return null;
    }

    /**
     * Parses a SharePoint SOAP Fault from an exception message and returns a clean error
     * message If the message doesn't contain a SOAP fault, returns the original message
     */
    private String parseSharePointSoapFault(String exceptionMessage) {
        if (exceptionMessage == null) {
            return null;
        }

        // Check if this looks like a SOAP fault
        if (!exceptionMessage.contains("<soap:Fault>") && !exceptionMessage.contains("<Fault>")) {
            // Only the literal tags "<soap:Fault>" or "<Fault>" are recognised, so a differently
            // prefixed fault or one with attributes is returned unparsed.
            return exceptionMessage;
        }

        try {
            // Try to find the SOAP envelope in the exception message
            int xmlStart = exceptionMessage.indexOf("<?xml");
            if (xmlStart == -1) {
                // Without a declaration the envelope must use the "soap" prefix to be found.
                xmlStart = exceptionMessage.indexOf("<soap:Envelope");
            }
            if (xmlStart == -1) {
                return exceptionMessage;
            }

            // Everything from the start marker to the end of the message is parsed, so trailing
            // text after the envelope makes parsing fail and the original message comes back.
            String soapXml = exceptionMessage.substring(xmlStart);

            // Parse the XML to extract fault details
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(soapXml.getBytes(StandardCharsets.UTF_8)));

            // Find the Fault element (handle namespaces)
            org.w3c.dom.NodeList faultNodes = doc.getElementsByTagNameNS("*", "Fault");
            if (faultNodes.getLength() <= 0) {
				return exceptionMessage;
			}

            org.w3c.dom.Node faultNode = faultNodes.item(0);

            // Extract the faultstring
            String faultString = null;
            org.w3c.dom.NodeList faultStringNodes = ((org.w3c.dom.Element) faultNode).getElementsByTagNameNS("*", "faultstring");
            if (faultStringNodes.getLength() > 0) {
                faultString = faultStringNodes.item(0).getTextContent();
            }

            // Extract detailed error information for SharePoint faults
            String errorString = null;
            String errorCode = null;
            org.w3c.dom.NodeList detailNodes = ((org.w3c.dom.Element) faultNode).getElementsByTagNameNS("*", "detail");
            if (detailNodes.getLength() > 0) {
                org.w3c.dom.Node detailNode = detailNodes.item(0);
                org.w3c.dom.NodeList errorStringNodes = ((org.w3c.dom.Element) detailNode).getElementsByTagNameNS("*", "errorstring");
                if (errorStringNodes.getLength() > 0) {
                    errorString = errorStringNodes.item(0).getTextContent();
                }
                org.w3c.dom.NodeList errorCodeNodes = ((org.w3c.dom.Element) detailNode).getElementsByTagNameNS("*", "errorcode");
                if (errorCodeNodes.getLength() > 0) {
                    errorCode = errorCodeNodes.item(0).getTextContent();
                }
            }

			// Return the detailed error if available (SharePoint-specific)
			if (errorString != null && !errorString.isEmpty()) {
				// Priority is errorstring (plus errorcode), then faultstring, then the original
				// message.
				StringBuilder formattedMessage = new StringBuilder();
				formattedMessage.append("errorstring:").append(errorString);
				if (errorCode != null && !errorCode.isEmpty()) {
					formattedMessage.append(" errorcode:").append(errorCode);
				}
				CFLogs.WEBSERVICE_LOG.debug("Parsed SharePoint SOAP fault: " + formattedMessage.toString());
				return formattedMessage.toString();
			}

			// Fall back to faultstring if no detailed error found
            // Return the faultstring if found, otherwise return the original message
            if (faultString != null && !faultString.isEmpty()) {
                return faultString;
            }

            return exceptionMessage;

        } catch (Exception e) {
            // If parsing fails, return the original message
            CFLogs.WEBSERVICE_LOG.debug("Could not parse SOAP fault from exception: " + e.getMessage());
            return exceptionMessage;
        }
    }

	/**
	 * Simplified DOM response fallback for SharePoint responses that can't be unmarshalled
	 * This handles SharePoint's <s:any/> schema issues
	 */
    private Object attemptDomResponseFallback(Object service, Method method, Object[] args) throws Exception {
        CFLogs.WEBSERVICE_LOG.debug("Attempting DOM fallback");

		// Get the endpoint URL from the CXF service
        String endpointUrl = getEndpointUrl(service);
        if (endpointUrl == null) {
            // The direct SOAP call needs the endpoint from the request context; without it the
            // fallback fails before any request is sent.
            throw new Exception("Could not extract endpoint URL for DOM fallback request");
        }

		// Get authentication info from the CXF service
        Map<String, Object> authInfo = getAuthenticationInfo(service);

		// Use direct SOAP client for raw XML response
        String rawResponse = SharePointDirectSoapClient.executeOperation(endpointUrl,
				method, args, authInfo);

		// Return raw XML response
        CFLogs.WEBSERVICE_LOG.debug("DOM fallback successful");
		// The raw response string is returned as is, without the normalisation applied to CXF
		// results.
		return rawResponse;
    }

	/**
	 * Extract endpoint URL from CXF service
	 */
    private String getEndpointUrl(Object service) {
        try {
            if (service instanceof BindingProvider bindingProvider) {
                Map<String, Object> context = bindingProvider.getRequestContext();
                Object endpointUrl = context.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
                return endpointUrl != null ? endpointUrl.toString() : null;
            }
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.debug("Error extracting endpoint URL: " + e.getMessage());
        }
        return null;
    }

	/**
	 * Extract authentication info from CXF service
	 */
    private Map<String, Object> getAuthenticationInfo(Object service) {
        // Only the request-context username and password are forwarded; the map is empty when
        // neither is set. NTLM fields stored on this proxy are not included.
        Map<String, Object> authInfo = new HashMap<>();
        try {
            if (service instanceof BindingProvider bindingProvider) {
                Map<String, Object> context = bindingProvider.getRequestContext();
                Object username = context.get(BindingProvider.USERNAME_PROPERTY);
                Object password = context.get(BindingProvider.PASSWORD_PROPERTY);

                if (username != null) {
                    authInfo.put("username", username.toString());
                }
                if (password != null) {
                    authInfo.put("password", password.toString());
				}
			}
		} catch (Exception e) {
			CFLogs.WEBSERVICE_LOG.debug("Could not extract auth info: " + e.getMessage());
		}
		return authInfo;
	}

	/*
	 * ============================================================================
	 * TYPE CONVERSION METHODS
	 * ============================================================================
	 */

	/**
	 * Convert ColdFusion parameters to match the method signature
	 */
    private Object[] convertParameterTypes(Method method, Object[] args) {
        Class<?>[] paramTypes = method.getParameterTypes();
        Object[] convertedArgs = new Object[paramTypes.length];

		for (int i = 0; i < paramTypes.length; i++) {
			// The result always has exactly as many slots as the method has parameters. Missing
			// trailing arguments become null and extra arguments are dropped.
			Object in = (args != null && i < args.length) ? args[i] : null;
			convertedArgs[i] = convertSingleParameter(in, paramTypes[i], method, i);
		}

		return convertedArgs;
	}

	/**
	 * The SEI's package name picks the namespace given to an unqualified root, e.g. a package
	 * containing ".soap.dws" maps to the dws namespace. Any other package yields null, which
	 * disables the rewrite.
	 */
	private String inferDefaultNsFor(Class<?> seiClass) {
	    String pkg = seiClass.getPackage().getName();
	    if (pkg.contains(".soap.directory")) return "http://schemas.microsoft.com/sharepoint/soap/directory/";
	    if (pkg.contains(".soap.lists"))     return "http://schemas.microsoft.com/sharepoint/soap/";
	    if (pkg.contains(".soap.dws"))       return "http://schemas.microsoft.com/sharepoint/soap/dws/";
	    return null;
	}

    private Object convertSingleParameter(Object cfValue, Class<?> expectedType, Method method, int paramIndex) {
		if (cfValue == null) {
			return null;
		}

		// Handle String parameters first (to prevent char[] conversion)
		if (expectedType == String.class) {
			// String targets are tested first so a DOM node is sent as serialised markup rather
			// than its toString() text.
			if (cfValue instanceof Node n) {
				try {
					return SharePointXmlUtils.nodeToString(n);
				} catch (Exception e) {
					CFLogs.WEBSERVICE_LOG.warn("Failed to convert DOM node to string: " + e.getMessage());
					return String.valueOf(cfValue);
				}
			}
			return String.valueOf(cfValue);
		}

		// Handle Element/Node parameters
		if (Element.class.isAssignableFrom(expectedType)) {
			if (cfValue instanceof Element e) {
				return e;
			}
			// A Document must be checked before the generic Node case because a Document's
			// getOwnerDocument() is null.
			if (cfValue instanceof Document d) {
				return d.getDocumentElement();
			}
			if (cfValue instanceof Node n) {
				// For any non-element node (text, attribute and so on) the whole owning document's
				// root element is sent, not the node itself.
				return (n instanceof Element) ? (Element) n : n.getOwnerDocument().getDocumentElement();
			}
			// A string not starting with "<" after trimming is not parsed here and falls through
			// to the generic checks.
			if (cfValue instanceof String s && s.trim().startsWith("<")) {
				return SharePointXmlUtils.parseStringToElement(s);
			}
		}

		// If types match, return as-is
		if (expectedType.isAssignableFrom(cfValue.getClass())) {
			return cfValue;
		}

		try {
			// Convert ColdFusion Array to Java array with proper type conversion
			if (cfValue instanceof Array && expectedType.isArray()) {
				return convertCfArrayToJavaArray((Array) cfValue, expectedType);
			}

			// Handle string to int[] conversion (e.g., "1" to new int[]{1})
			if (cfValue instanceof String && expectedType.isArray()) {
				return convertStringToArray((String) cfValue, expectedType);
			}

			// Handle SharePoint inner classes
			if (isXmlDocument(cfValue) && SharePointXmlUtils.isSharePointInnerClass(expectedType)) {
				try {
					Object result = convertXmlToSharePointInnerClass(cfValue, expectedType);
					// A null or wrongly typed result is not an error here; the value falls through
					// to the JAXB check below.
					if (result != null && expectedType.isAssignableFrom(result.getClass())) {
						return result;
					}
                } catch (Exception e) {
                    CFLogs.WEBSERVICE_LOG.warn("SharePoint inner class conversion failed for "
                            + expectedType.getSimpleName() + ": " + e.getMessage());
                    throw new RuntimeException("SharePoint inner class conversion failed: " + e.getMessage(), e);
                }
            }

			// JAXB conversion for XML into JAXB-bound classes
			if (isXmlDocument(cfValue) && isJaxbBound(expectedType)) {
			    String defaultNs = inferDefaultNsFor(method.getDeclaringClass());
			    try {
			        Object result = convertXmlDocumentToJaxbObject(cfValue, expectedType, defaultNs);
			        // convertXmlDocumentToJaxbObject returns its input on failure, so a failed
			        // conversion usually lands here as a type mismatch and passes through rather
			        // than reaching the catch.
			        if (result != null && expectedType.isAssignableFrom(result.getClass())) {
			            return result;
			        }
			    } catch (Exception e) {
			        CFLogs.WEBSERVICE_LOG.warn("JAXB conversion failed for " + expectedType.getSimpleName() + ": " + e.getMessage() + ", will fail fast");
			        throw new RuntimeException("JAXB conversion failed: " + e.getMessage(), e);
			    }
			}

			CFLogs.WEBSERVICE_LOG.debug("   Param[" + paramIndex + "] converted successfully: "
                    + cfValue.getClass().getSimpleName() + " -> " + expectedType.getSimpleName());
			// Values that matched no conversion are handed to the method unchanged, and reflection
			// decides whether they fit.
			return cfValue;

		} catch (Exception e) {
			// Failures from the array or inner-class steps arrive here already wrapped, so the
			// thrown exception names the parameter index and keeps the original as a nested cause.
			CFLogs.WEBSERVICE_LOG.warn("Failed to convert parameter[" + paramIndex + "] from "
                    + cfValue.getClass().getSimpleName() + " to " + expectedType.getSimpleName() + ": "
                    + e.getMessage());

			// Rethrow the exception instead of swallowing it
			throw new RuntimeException("Parameter conversion failed for param[" + paramIndex + "]", e);
		}
	}

	/**
	 * Check if object is an XML document
	 */
	private boolean isXmlDocument(Object value) {
		if (value == null) {
			return false;
		}

		if (value instanceof Document || value instanceof Node) {
			return true;
		}

		// Check for Xerces DOM documents and ColdFusion XML
		String className = value.getClass().getName();
		// Name-based test for document wrappers that are not DOM Nodes. The name must contain
		// "Document" and one of the listed fragments, compared case-sensitively.
		return className.contains("Document")
				&& (className.contains("xerces") || className.contains("dom") || className.contains("xml") || className.contains("CF"));
	}

	private Object convertXmlDocumentToJaxbObject(Object xml, Class<?> targetType, String defaultNsIfEmpty) {
	    ClassLoader old = Thread.currentThread().getContextClassLoader();
	    // JAXB resolves its provider and the bound classes through the context class loader. It is
	    // pointed at the target type's loader for the call and always restored in finally, even
	    // when the unmarshal fails.
	    Thread.currentThread().setContextClassLoader(targetType.getClassLoader());
	    try {
	        CFLogs.WEBSERVICE_LOG.debug("Converting XML to JAXB: " + targetType.getSimpleName());

	        // Cached JAXB context created with the target type's class loader
	        JAXBContext ctx = JAXB_CONTEXT_CACHE.computeIfAbsent(targetType, k -> {
	            try {
	                // Force JAXBContext creation with the correct ClassLoader
	                return JAXBContext.newInstance(k);
	            } catch (JAXBException e) {
	                // An exception thrown inside computeIfAbsent leaves no cache entry, so a later
	                // call retries creation. Here it is caught below, and the input comes back
	                // unconverted.
	                throw new RuntimeException(e);
	            }
	        });

	        Unmarshaller u = ctx.createUnmarshaller();

	        Source src;
	        // A DOM node is unmarshalled directly and never gets the default-namespace rewrite;
	        // only string input passes through DefaultNsFilter.
	        if (xml instanceof Node n) {
	            src = new DOMSource(n);
	        } else {
	            // A value that is neither a String nor a Node is serialised via
	            // convertXmlDocumentToString, which falls back to toString().
	            String s = (xml instanceof String) ? (String) xml : convertXmlDocumentToString(xml);

	            // Log raw XML for debugging
	            CFLogs.WEBSERVICE_LOG.debug("XML content: " + s);

	            // With no namespace inferred for the SEI package, the XML is read exactly as
	            // given, so an unqualified root keeps no namespace.
	            if (defaultNsIfEmpty != null) {
	                CFLogs.WEBSERVICE_LOG.debug("Applying default namespace: " + defaultNsIfEmpty);
	                // Secure SAX parser: no external entities or DTDs; keep namespaces on
	                SAXParserFactory spf = SAXParserFactory.newInstance();
	                spf.setNamespaceAware(true);
	                XMLReader xr = spf.newSAXParser().getXMLReader();
	                xr.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
	                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	                xr.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	                XMLFilterImpl filter = new DefaultNsFilter(defaultNsIfEmpty);
	                filter.setParent(xr);

	                src = new SAXSource(filter, new InputSource(new StringReader(s)));
	            } else {
	                src = new StreamSource(new StringReader(s));
	            }
	        }

	        Object out = u.unmarshal(src);
	        // Root-level results may arrive wrapped in JAXBElement; callers test the unwrapped
	        // value against the target type.
	        if (out instanceof JAXBElement<?> je) out = je.getValue();
	        return out;

	    } catch (Exception e) {
	        CFLogs.WEBSERVICE_LOG.error("Failed to convert XML document to JAXB object", e);
	        // On any failure the original input is returned, not null. Callers rely on their
	        // isAssignableFrom check to reject it.
	        return xml;
	    } finally {
	        Thread.currentThread().setContextClassLoader(old);
	    }
	}

	/**
	 * Convert XML document to string for JAXB processing
	 */
	private String convertXmlDocumentToString(Object xmlDocument) {
		try {
			if (xmlDocument instanceof Document doc) {
				return SharePointXmlUtils.nodeToString(doc);
			} else if (xmlDocument instanceof Node n) {
				return SharePointXmlUtils.nodeToString(n);
			} else {
				return xmlDocument.toString();
			}
		} catch (Exception e) {
			CFLogs.WEBSERVICE_LOG.warn("Failed to convert XML document to string: " + e.getMessage());
			return xmlDocument.toString();
		}
	}

	// Helper: JAXB-bound
	private static boolean isJaxbBound(Class<?> c) {
	    return c.isAnnotationPresent(XmlRootElement.class) || c.isAnnotationPresent(XmlType.class);
	}

	/**
	 * SAX filter that puts unqualified elements into the given default namespace
	 */
	static final class DefaultNsFilter extends XMLFilterImpl {
	    private final String defaultNs;
	    /**
	     * Per-parse state: a filter instance marks its root once and must not be reused for a
	     * second document.
	     */
	    private boolean rootStarted = false;

	    DefaultNsFilter(String defaultNs) { this.defaultNs = defaultNs; }

	    @Override
	    public void startElement(String uri, String local, String qName, Attributes atts) throws SAXException {
	        // The default namespace is mapped at the very first element event. Every unqualified
	        // element is moved into it, as endElement does; qualified ones pass unchanged.
	        if (!rootStarted) {
	            rootStarted = true;
	            if ((uri == null || uri.isEmpty()) && defaultNs != null) {
	                super.startPrefixMapping("", defaultNs);
	            }
	        }
	        if ((uri == null || uri.isEmpty()) && defaultNs != null) {
	            super.startElement(defaultNs, local, qName, atts);
	            return;
	        }
	        super.startElement(uri, local, qName, atts);
	    }

	    @Override
	    public void endElement(String uri, String local, String qName) throws SAXException {
	        if ((uri == null || uri.isEmpty()) && defaultNs != null) {
	            super.endElement(defaultNs, local, qName);
	        } else {
	            super.endElement(uri, local, qName);
	        }
	    }
	}

	/**
	 * Convert ColdFusion Array to Java array of specified type (int[], String[] or long[])
	 */
    private Object convertCfArrayToJavaArray(Array cfArray, Class<?> arrayType) {
        try {
            Class<?> componentType = arrayType.getComponentType();
            int size = cfArray.size();

            // Handle int arrays
            if (componentType == int.class || componentType == Integer.class) {
                // An int component gives an int[], an Integer component an Integer[].
                Object result = java.lang.reflect.Array.newInstance(componentType, size);
				for (int i = 0; i < size; i++) {
                    Object value = cfArray.get(i + 1); // ColdFusion arrays are 1-based
					// Numbers are truncated and can wrap: 3.9 becomes 3, and 3000000000L becomes
					// -1294967296. A null element or a non-numeric string throws and makes the
					// whole conversion return the original CF array.
					java.lang.reflect.Array.set(result, i, (value instanceof Number) ? ((Number) value).intValue()
                            : Integer.parseInt(value.toString()));
                }
                CFLogs.WEBSERVICE_LOG.debug("Converted CF Array to int[" + size + "]");
				return result;
			}

			// Handle String arrays
			if (componentType == String.class) {
				String[] result = new String[size];
				for (int i = 0; i < size; i++) {
					Object value = cfArray.get(i + 1);
					result[i] = (value != null) ? value.toString() : null;
				}
                CFLogs.WEBSERVICE_LOG.debug("Converted CF Array to String[" + size + "]");
				return result;
			}

			// Handle long arrays
            if (componentType == long.class || componentType == Long.class) {
                Object result = java.lang.reflect.Array.newInstance(componentType, size);
                for (int i = 0; i < size; i++) {
                    Object value = cfArray.get(i + 1);
                    // longValue() truncates fractions the same way, e.g. 7.99 becomes 7.
                    java.lang.reflect.Array.set(result, i, (value instanceof Number) ? ((Number) value).longValue() : Long.parseLong(value.toString()));
                }
                CFLogs.WEBSERVICE_LOG.debug("Converted CF Array to long[" + size + "]");
                return result;
            }

            // Component types other than int, long and String are left to the caller as the CF
            // array itself.
            return cfArray; // Can't convert

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.warn("Failed to convert CF Array: " + e.getMessage());
            return cfArray; // Return original on failure
        }
    }

	/**
	 * Convert String to appropriate array type
	 */
    private Object convertStringToArray(String value, Class<?> arrayType) {
        // Handle empty or null strings
        if (value == null || value.trim().isEmpty()) {
            // Blank input gives an empty array of the declared component type, so an Integer
            // component yields Integer[0] here, but a non-blank value yields int[].
            return java.lang.reflect.Array.newInstance(arrayType.getComponentType(), 0);
        }

        // Trimming first keeps "  1,2 " from producing an empty leading token. A leading separator
        // such as ",1" still splits into {"", "1"}, and parseInt("") then throws. Runs of
        // separators collapse: "1, 2;;3" gives {1, 2, 3}.
        value = value.trim();

        // Split by comma, semicolon, or whitespace
        String[] parts = value.split("[,;\\s]+");

		Class<?> componentType = arrayType.getComponentType();

		// Convert to int[] if needed
        if (componentType == int.class || componentType == Integer.class) {
            int[] result = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i].trim());
            }
            return result;
        }

        // Convert to String[] if needed
        if (componentType == String.class) {
            String[] result = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = parts[i].trim();
            }
            return result;
        }

		// Default: return original string
		return value;
	}

	/*
	 * ============================================================================
	 * JAXB FACADE METHODS for CXF response processing
	 * ============================================================================
	 */

	// Cached JAXB contexts for better performance
	private static final ConcurrentHashMap<Class<?>, JAXBContext> JAXB_CONTEXT_CACHE = new ConcurrentHashMap<>();

	/**
	 * XML Normalization - Always return XML String
	 */
	private String convertCxfResponseToXmlString(Object cxfResponse) {
		try {
			// Universal normalization engine - always returns XML string
			Object normalized = normalizeToXml(cxfResponse);
			if (normalized instanceof String) {
				return (String) normalized;
			}

			CFLogs.WEBSERVICE_LOG.warn("Normalization returned non-string result: " + normalized);
			return String.valueOf(normalized);

		} catch (Exception e) {
			CFLogs.WEBSERVICE_LOG.error("Failed to normalize CXF response to XML", e);
			return cxfResponse.toString(); // Last resort fallback
		}
	}

	/**
	 * Universal normalization engine - converts a CXF return type to an XML string using
	 * field introspection
	 */
    private Object normalizeToXml(Object o) {
		// The steps below run in a fixed order and the first one that yields a value wins. Any
		// String is returned unchanged, whether or not it is XML.
		if (o == null)
			return null;

		// 1) Already XML
		if (o instanceof String s)
			return s;

		// 2) JAXBElement<?> -> value
		if (o instanceof JAXBElement<?> je) {
			CFLogs.WEBSERVICE_LOG.debug("Unwrapping JAXBElement: " + je.getName());
			return normalizeToXml(je.getValue());
		}

		// 3) Direct DOM nodes -> XML string
		if (o instanceof Node n) {
			CFLogs.WEBSERVICE_LOG.debug("Converting DOM node to string");
			try {
				return SharePointXmlUtils.nodeToString(n);
            } catch (Exception e) {
                CFLogs.WEBSERVICE_LOG.error("Failed to convert DOM node to string", e);
                return String.valueOf(o);
			}
		}

		// 4) SPECIFIC CASE: GetRoleCollectionResult -> content inspection
		if (o.getClass().getName().contains("GetRoleCollectionResponse") &&
		    o.getClass().getName().contains("GetRoleCollectionResult")) {
			// Matches a result type whose binary name contains both names, e.g. a nested class
			// GetRoleCollectionResponse$GetRoleCollectionResult.
			CFLogs.WEBSERVICE_LOG.debug("Unwrapping GetRoleCollectionResult");
			try {
				// Use reflection to call getContent() - avoid ClassLoader issues
				java.lang.reflect.Method getContentMethod = o.getClass().getMethod("getContent");
				@SuppressWarnings("unchecked")
				List<Object> content = (List<Object>) getContentMethod.invoke(o);
				if (content != null && !content.isEmpty()) {
					CFLogs.WEBSERVICE_LOG.debug("Found " + content.size() + " items in GetRoleCollectionResult content");
					// Items are concatenated with no wrapper element, so several elements yield
					// several top-level fragments in one string.
					StringBuilder sb = new StringBuilder();
					for (Object item : content) {
						if (item instanceof Element element) {
							CFLogs.WEBSERVICE_LOG.debug("Processing DOM element: " + element.getNodeName());
							sb.append(SharePointXmlUtils.nodeToString(element));
                        } else if (item != null) {
							// Try to convert non-DOM objects to string (handles JAXBElement)
							CFLogs.WEBSERVICE_LOG.debug("Processing non-DOM item: " + item.getClass().getSimpleName());
							Object normalized = normalizeToXml(item);
							if (normalized != null) {
								sb.append(normalized);
							}
                        } else {
                            CFLogs.WEBSERVICE_LOG.debug("Skipping null content item");
                        }
                    }
                    // An empty or all-null content list does not return here; normalisation
                    // continues with the later steps.
                    if (sb.length() > 0) {
                        return sb.toString();
                    }
                }
			} catch (Exception e) {
				CFLogs.WEBSERVICE_LOG.warn("Failed to unwrap GetRoleCollectionResult: " + e.getMessage());
			}
		}

		// 4) SPECIAL CASE: Handle nested GetRoleCollection objects directly
		if (o.getClass().getName().contains("GetRoleCollection") && !o.getClass().getName().contains("Response")) {
			// For these objects the Roles-aware field scan is tried before the generic
			// @XmlAnyElement lookup, so a Roles element wins over the full content.
			CFLogs.WEBSERVICE_LOG.debug("Processing nested GetRoleCollection object");

			// First, try content-based extraction
			Object extractedXml = extractXmlContentFromFields(o);
			if (extractedXml != null) {
				return extractedXml;
			}

			// Then, look for @XmlAnyElement property to get XML content
			// This uses JAXB's proper binding rather than arbitrary content index
			Object anyElementContent = findXmlAnyElementField(o);
			if (anyElementContent != null) {
				CFLogs.WEBSERVICE_LOG.debug("Found @XmlAnyElement content in nested GetRoleCollection");
				// Recursively normalize in case the content itself is JAXBElement/DOM
				return normalizeToXml(anyElementContent);
			}
		}

		// 5) DEFAULT: getXResult()
		Object result = findResultWrapper(o);
		// Any non-null get...Result() value is normalised recursively, so nested wrappers unwrap
		// one level per call.
		if (result != null) {
			CFLogs.WEBSERVICE_LOG.debug("Found Result-like field, unwrapping");
			return normalizeToXml(result);
		}

		// 6) JAXB @XmlAnyElement fallback
		Object any = findXmlAnyElementField(o);
		if (any != null) {
			CFLogs.WEBSERVICE_LOG.debug("Found @XmlAnyElement field, unwrapping");
			return normalizeToXml(any);
		}

		// 7) Infer top-level QName from ObjectFactory -> marshal fragment
		QName qn = inferQNameFromObjectFactory(o);
		if (qn != null) {
			CFLogs.WEBSERVICE_LOG.debug("Attempting to marshal with inferred QName: " + qn);
			// A null from marshalToString means the marshal failed, and field extraction is tried
			// next.
			String marshalled = marshalToString(o, qn);
			if (marshalled != null) {
				return marshalled;
			}
		}

		// 8) Extract XML content from object fields (e.g., GetRoleCollection with field xml: List<Object>)
		CFLogs.WEBSERVICE_LOG.debug("Attempting to extract XML content from object fields");
		Object xmlContent = extractXmlContentFromFields(o);
		if (xmlContent != null) {
			return xmlContent;
		}

		// 9) Last resort fallback
		CFLogs.WEBSERVICE_LOG.warn("No normalization path found, using toString()");
		// Reached only when no step produced anything; the caller then returns the object's
		// toString() text.
		return String.valueOf(o);
	}

	/**
	 * Finds the *Result payload of a response wrapper:
	 * 1) a getter named get...Result(), e.g. getGetSiteDataResult()
	 * 2) fallback: a field named *Result or annotated with @XmlElement(name = "*Result")
	 */
	private Object findResultWrapper(Object o) {
		if (o == null)
			return null;
		// getMethods() includes inherited public getters and returns them in no fixed order. If
		// several get...Result() getters are non-null, which one wins is not determined.
		Class<?> c = o.getClass();

		// 1) getter named get...Result()
		for (java.lang.reflect.Method m : c.getMethods()) {
			if (m.getParameterCount() != 0)
				continue;
			String name = m.getName();
			if (!name.startsWith("get") || !name.endsWith("Result"))
				continue;
			Class<?> rt = m.getReturnType();
			if (rt == void.class)
				continue;
			try {
				Object v = m.invoke(o);
				if (v != null) {
					CFLogs.WEBSERVICE_LOG.debug("Found Result method: " + m.getName());
					return v;
				}
			} catch (ReflectiveOperationException ignore) { }
		}

		// 2) Fallback: fields whose name ends with "Result" or with @XmlElement(name=*Result)
		for (Field f : c.getDeclaredFields()) {
			// Only fields declared on the class itself are checked, not inherited ones.
			XmlElement xe = f.getAnnotation(XmlElement.class);
			boolean nameLooksLikeResult = f.getName().endsWith("Result") ||
			                              (xe != null && xe.name() != null && xe.name().endsWith("Result"));
			if (nameLooksLikeResult) {
				f.setAccessible(true);
				try {
					Object v = f.get(o);
					if (v != null) {
						CFLogs.WEBSERVICE_LOG.debug("Found Result field: " + f.getName());
						return v;
					}
				} catch (ReflectiveOperationException ignore) {}
			}
		}
		return null;
	}

	/**
	 * Generic approach to find @XmlAnyElement field in any JAXB class
	 * Avoids ClassLoader issues by using pure reflection
	 */
	private Object findXmlAnyElementField(Object o) {
		if (o == null)
			return null;

		try {
			Class<?> clazz = o.getClass();

			// Iterate through all declared fields
			for (Field field : clazz.getDeclaredFields()) {
				// Check if field has @XmlAnyElement annotation
				if (field.isAnnotationPresent(XmlAnyElement.class)) {
					field.setAccessible(true);
					Object value = field.get(o);

					// The first @XmlAnyElement field with a non-null value decides the result;
					// later annotated fields are not looked at.
					if (value != null) {
						CFLogs.WEBSERVICE_LOG.debug("Found @XmlAnyElement field: " + field.getName());

						// Handle arrays, Lists, and single objects
						if (value.getClass().isArray()) {
							// For arrays, return as joined string
							int len = java.lang.reflect.Array.getLength(value);
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < len; i++) {
								Object item = java.lang.reflect.Array.get(value, i);
								Object frag = normalizeToXml(item);
								if (frag != null) sb.append(frag);
							}
							// An empty join returns null rather than "", so normalizeToXml moves
							// on to its next step.
							return sb.length() == 0 ? null : sb.toString();
						} else if (value instanceof List<?> list) {
							// For Lists, join all elements
							StringBuilder sb = new StringBuilder();
							for (Object item : list) {
								Object frag = normalizeToXml(item);
								if (frag != null) sb.append(frag);
							}
							return sb.length() == 0 ? null : sb.toString();
                        } else if (value instanceof NodeList nl) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < nl.getLength(); i++) {
                                Object frag = normalizeToXml(nl.item(i));
                                if (frag != null)
                                    sb.append(frag);
                            }
                            return sb.length() == 0 ? null : sb.toString();
                        } else {
                            // Single object - return directly
                            return value;
                        }
                    }
                }
            }

			return null;
		} catch (Exception e) {
			CFLogs.WEBSERVICE_LOG.warn("Error while looking for @XmlAnyElement fields: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Infer QName from the ObjectFactory
	 */
	private QName inferQNameFromObjectFactory(Object o) {
		if (o == null)
			return null;
		try {
			String pkg = o.getClass().getPackage().getName();
			// Force the ObjectFactory to be loaded in the correct ClassLoader context
			ClassLoader cl = o.getClass().getClassLoader();
			// The ObjectFactory is loaded from the object's own package and class loader and
			// initialised, so its @XmlElementDecl annotations are readable.
			Class<?> of = Class.forName(pkg + ".ObjectFactory", true, cl);

			// Look for a factory method that returns JAXBElement<T>
			// and whose parameter type accepts o.getClass()
			for (java.lang.reflect.Method m : of.getDeclaredMethods()) {
				if (!JAXBElement.class.isAssignableFrom(m.getReturnType()))
					continue;

				XmlElementDecl xed = m.getAnnotation(XmlElementDecl.class);
				if (xed == null)
					continue;

				Class<?>[] params = m.getParameterTypes();
				// The first factory method whose single parameter accepts the object's class gives
				// the QName. getDeclaredMethods() has no fixed order, so with several matching
				// declarations the chosen name is not determined.
				if (params.length == 1 && params[0].isAssignableFrom(o.getClass())) {
					CFLogs.WEBSERVICE_LOG.debug("Found ObjectFactory method: " + m.getName() + " with QName: {"
                            + xed.namespace() + "}" + xed.name());
					return new QName(xed.namespace(), xed.name());
				}
			}
			return null;
        } catch (Throwable ignored) {
            CFLogs.WEBSERVICE_LOG.debug("Error while looking for ObjectFactory QName: " + ignored.getMessage());
            // Throwable also covers a missing ObjectFactory and linkage errors; all of them mean
            // "no QName".
            return null;
        }
    }

	/**
	 * Marshal the object as an XML fragment, wrapped in the given QName when present
	 */
	private String marshalToString(Object o, QName qName) {
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// The context class loader is switched to the object's loader for context creation and
		// marshalling and restored in finally.
		Thread.currentThread().setContextClassLoader(o.getClass().getClassLoader());
		try {
			// This cache is static and shared with the unmarshal path, keyed by class. Entries are
			// never removed, so each cached class and its context stay reachable.
			JAXBContext ctx = JAXB_CONTEXT_CACHE.computeIfAbsent(o.getClass(), k -> {
				try {
					return JAXBContext.newInstance(k);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
			});
			Marshaller mar = ctx.createMarshaller();
			// Fragment mode omits the XML declaration, so the result can be concatenated with
			// other fragments.
			mar.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

			StringWriter sw = new StringWriter();
			if (qName != null) {
                JAXBElement<?> je = new JAXBElement(qName, o.getClass(), o);
				mar.marshal(je, sw);
			} else {
                // Without a QName, marshal the object directly
                mar.marshal(o, sw);
            }
            return sw.toString();
        } catch (Throwable t) {
            CFLogs.WEBSERVICE_LOG.warn("JAXB marshal fallback: " + t.getMessage());
            // Null signals failure to normalizeToXml, which then tries field extraction.
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

	/*
	 * ============================================================================
	 * UTILITY METHODS from @Override ServiceProxy
	 * ============================================================================
	 */

	/**
	 * Add SOAP request header - delegates to XmlRpcService
	 */
	public void addSOAPRequestHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand)
            throws Exception {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            xmlRpcService.addSOAPRequestHeader(getService(), headerNamespace, headerName, headerValue, mustUnderstand);
        }
    }

    /**
     * Get SOAP request using proxy - delegates to XmlRpcService
     */
    public XmlNodeList _getSOAPRequestUsingProxy() {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService._getSOAPRequestUsingProxy(getService());
        }
        return null;
    }

    /**
     * Get SOAP response - delegates to XmlRpcService
     */
    public XmlNodeList _getSOAPResponse() throws ExpressionException {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService._getSOAPResponse(getService());
        }
        return null;
    }

    /**
     * Get SOAP response header - delegates to XmlRpcService
     */
    public Object getSOAPResponseHeader(String headerNamespace, String headerName, boolean asXML) {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService.getSOAPResponseHeader(getService(), headerNamespace, headerName, asXML);
        }
        return null;
    }

    /**
     * Get SOAP request header - delegates to XmlRpcService
     */
    public static Object getSOAPRequestHeader(String headerNamespace, String headerName, boolean asXML) {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService.getSOAPRequestHeader(headerNamespace, headerName, asXML);
        }
        return null;
    }

    /**
     * Add SOAP response header - delegates to XmlRpcService
     */
    public static boolean addSOAPResponseHeader(String headerNamespace, String headerName, Object headerValue, boolean mustUnderstand) {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService.addSOAPResponseHeader(headerNamespace, headerName, headerValue, mustUnderstand);
        }
        return false;
    }

    /**
     * Check if SOAP request - delegates to XmlRpcService
     */
    public static boolean _isSOAPRequest() {
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            return xmlRpcService._isSOAPRequest();
        }
        return false;
    }

	/**
	 * Get SOAP request - delegates to XmlRpcService
	 */
	public static XmlNodeList _getSOAPRequest() {
		XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
		if (xmlRpcService != null) {
			return xmlRpcService._getSOAPRequest();
		}
		return null;
	}

	public boolean isAssignableBinaryDataType(Object value, Class type) {
		// True only when the value is a String and checkArrayComponentType accepts byte as the
		// target's component type, i.e. a string offered for binary data.
		if (checkArrayComponentType(type, byte.class) && value.getClass().isAssignableFrom(String.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Convert Map objects - uses java.util.HashMap for Map and FastHashtable targets,
	 * otherwise instantiates the target type
	 */
	protected Object convertMap(Object source, Class targetType, Class stubClass) {
		try {
			Map result;
			// Map and FastHashtable targets both get a plain HashMap, so a FastHashtable target
			// receives a HashMap.
			if (targetType == Map.class || FastHashtable.class.isAssignableFrom(targetType)) {
				result = new HashMap<>();
			} else {
				// Any other target needs a no-argument constructor; failing that, the catch below
				// returns the source unchanged.
				result = (Map) targetType.getDeclaredConstructor().newInstance();
			}

			Map map = (Map) source;
			Iterator iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				Object val = map.get(key);
				if (val != null) {
					Object newval = convertParam(val, val.getClass());
					// A null from convertParam keeps the original value rather than storing null.
					if (newval == null) {
						result.put(key, val);
					} else {
						result.put(key, newval);
					}
                } else {
                    try {
                        // Maps that reject null values throw here, and the key is then simply left
                        // out.
                        result.put(key, null);
                    } catch (Exception e) {
                        // Ignore errors when putting null value
                    }
                }
            }
            return result;
		} catch (ApplicationException appex) {
			// ApplicationException propagates; every other failure, including a source that is not
			// a Map, returns the source untouched.
			throw appex;
		} catch (Exception ex) {
			return source;
		}
	}

	/**
	 * Create struct - converts Java Map to ColdFusion Struct for return to CF code
	 */
	protected Object createStruct(Object retval) {
		// Values are converted through convertResult; a non-Map input is returned unchanged and
		// the empty struct is discarded.
		Struct struct = new Struct();
		if (retval instanceof Map map) {
			Iterator iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				Object val = map.get(key);
				if (val != null) {
					struct.put(key, convertResult(val, val.getClass()));
				} else {
                    try {
                        struct.put(key, null);
                    } catch (Exception e) {
                        // Ignore errors when putting null value
                    }
                }
            }
            return struct;
		}
		return retval;
	}

	/**
	 * Convert XML - handles XmlNodeList -> Element conversion for SharePoint XML
	 */
	protected Object convertXml(Object obj, Class target_type, Class stubClazz) {
		if (obj instanceof XmlNodeList nl) {
			// Only the first node is passed on; any further nodes in the list are dropped.
			return nl.getFirstNode(); // Return first DOM Element
		}
		return obj;
	}

	/**
	 * Create XmlNodeList - converts DOM Document to XmlNodeList for ColdFusion
	 */
	protected Object createXmlNodeList(Object retval) {
		if (retval instanceof Document) {
			return new XmlNodeList((Document) retval, true);
		}
		return retval;
	}

	/**
	 * Convert Query - returns the QueryTable as-is instead of the parent conversion
	 */
	protected Object convertQuery(Class targetType, QueryTable query, Class stubClass) {
		// Return the QueryTable as-is to avoid double conversion to Array
		return query;
	}

	/**
	 * Create Query - returns the object as-is instead of the parent conversion
	 */
	protected Object createQuery(Object retval) {
		// Return as-is - no conversion needed for QueryTable
		return retval;
	}

	/**
	 * Handle Struct - returns the value unchanged
	 */
	public Object handleStruct(Object retval, Class returnType) {
		return retval;
	}

	/**
	 * Check if the object should be converted to a Map
	 *
	 * @param obj Object to check
	 * @param targetType Expected return type
	 * @return true if should be converted to Map
	 */
	@Override
	protected boolean isMapType(Object obj, Class targetType) {
		// Only these three CF map types count. A plain HashMap returns false even for a Map
		// target.
		if ((obj instanceof FastHashtable || obj instanceof CaseInsensitiveMap || obj instanceof ArgumentCollection)
				&& Map.class.isAssignableFrom(targetType)) {
			return true;
		}
		return false;
	}

	/**
	 * Check if type is a CF Component.
	 *
	 * @param obj Object to check
	 * @param targetType Expected return or parameter type
	 * @return true if it's a CFC type
	 */
	@Override
	protected boolean isCFComponent(Object obj, Class targetType) {
		// Any Map offered for a non-Map type is treated as a component.
		if (obj instanceof Map && !Map.class.isAssignableFrom(targetType)) {
			return true;
		}
		return false;
	}

	/**
	 * Log info message for this ServiceProxy
	 */
	protected void logInfoMessage() {
		if (serviceInfo != null) {
			CFLogs.WEBSERVICE_LOG.debug("ServiceProxy for: " + serviceInfo.getName());
        }
        XmlRpcService xmlRpcService = ServiceFactory.getXmlRpcService();
        if (xmlRpcService != null) {
            xmlRpcService.logInfoMessage(getService());
        }
    }

	/**
	 * Override array conversion - returns the original array unchanged
	 */
	protected Object convertArray(Class targetType, Array array, Class stubClass) throws Exception {
		// CF arrays are passed through unchanged; convertSingleParameter does the typed array
		// conversion before invocation.
		return array;
	}

	/**
	 * Override array detection
	 */
	protected boolean isArray(Object obj, Class targetType) {
		// A Java array or List result never counts as an array here; only a CF Array headed for an
		// array type does.
		return obj instanceof Array && targetType.isArray();
	}

	/**
	 * Override date type detection to prevent string parsing attempts
	 */
	protected boolean isDate(Object obj, Class targetType) {
		// Be more restrictive about what we consider a date
		return obj instanceof OleDateTime && targetType.isAssignableFrom(Calendar.class);
	}

	/**
	 * Override handleArray to preserve original method signatures
	 */
	protected Object handleArray(Object retval, Class returnType) {
		return retval;
    }

    /**
     * Inspect the CXF endpoint binding of the GetRoleCollection operation, whose response
     * contains a SharePoint <s:any/> element
     */
    private void inspectCxfResponseWrapperBinding() {
        try {
            // Get the CXF client and endpoint if service is available
            if (getService() != null) {
                // ClientProxy.getClient rejects objects that are not CXF proxies; the catch below
                // keeps that from failing construction.
                Client client = ClientProxy.getClient(getService());
                Endpoint endpoint = client.getEndpoint();
				logGetRoleCollectionResponseBinding(endpoint);
			}
        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.debug("Failed to fix CXF response wrapper binding: " + e.getMessage());
        }
    }

    /**
     * Looks up the GetRoleCollection operation in the endpoint binding and logs whether it
     * has an output message
     */
    private void logGetRoleCollectionResponseBinding(Endpoint endpoint) throws Exception {
        EndpointInfo endpointInfo = endpoint.getEndpointInfo();
        BindingInfo binding = endpointInfo.getBinding();

        // Find the GetRoleCollection operation
        for (BindingOperationInfo operation : binding.getOperations()) {
            QName qname = operation.getName();
            // Matches any operation whose qualified name contains the text and stops at the first
            // one. Nothing on the endpoint is changed; the output message is only logged.
            if (qname != null && qname.toString().contains("GetRoleCollection")) {
                CFLogs.WEBSERVICE_LOG.debug("Configuring response wrapper for operation: " + qname);

                try {

                    // Get the operation info
                    OperationInfo operationInfo = operation.getOperationInfo();

					// Get the output message wrapper
                    MessageInfo outputMessage = operationInfo.getOutput();
                    if (outputMessage != null) {
                        CFLogs.WEBSERVICE_LOG.debug("  Found output message for GetRoleCollection operation");
                    }
                } catch (Exception e) {
                    CFLogs.WEBSERVICE_LOG.debug("Could not configure specific operation: " + e.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Extract XML content from object fields
     *
     * For wrapper objects like GetRoleCollection
     */
    private Object extractXmlContentFromFields(Object o) {
        try {
			Class<?> clazz = o.getClass();

			// Look for fields that might contain XML content
			for (Field field : clazz.getDeclaredFields()) {
				// The first declared field that yields XML wins, so the declaration order of the
				// wrapper's fields decides the result.
				field.setAccessible(true);
				Object value = field.get(o);

				if (value != null) {
					CFLogs.WEBSERVICE_LOG.debug("Checking field: " + field.getName() + " of type: "
                            + value.getClass().getName());

					if (value instanceof java.util.List<?> list) {
                        CFLogs.WEBSERVICE_LOG.debug("List size: " + list.size());

                        // Convert List<Object> to XML by extracting DOM elements
						for (int i = 0; i < list.size(); i++) {
							Object item = list.get(i);
							if (item == null) {
								CFLogs.WEBSERVICE_LOG.debug("  Item[" + i + "] = null");
							} else {
								CFLogs.WEBSERVICE_LOG.debug("  Item[" + i + "] type: " + item.getClass().getName());
								CFLogs.WEBSERVICE_LOG.debug("  Item[" + i + "] value: " + item.toString());

								// Special handling for GetRoleCollection objects
								if (item.getClass().getName().contains("GetRoleCollection")
                                        && !item.getClass().getName().contains("Response")) {
                                    CFLogs.WEBSERVICE_LOG.debug("Found nested GetRoleCollection");
                                    try {
                                        // Check fields for actual content
                                        for (Field innerField : item.getClass().getDeclaredFields()) {
											innerField.setAccessible(true);

											// Look specifically for @XmlAnyElement fields
											if (innerField.isAnnotationPresent(XmlAnyElement.class)) {
												CFLogs.WEBSERVICE_LOG.debug("Found @XmlAnyElement field: " + innerField.getName());

												Object fieldValue = innerField.get(item);
                                                if (fieldValue instanceof java.util.List<?> contentList) {
                                                    CFLogs.WEBSERVICE_LOG.debug("@XmlAnyElement content list size: "
                                                            + contentList.size());

                                                    for (Object contentItem : contentList) {
                                                        CFLogs.WEBSERVICE_LOG.debug("Content item type: "
                                                                + contentItem.getClass().getName());

                                                        // getNodeName() includes any prefix, so only
                                                        // unprefixed "Roles" and "GetRoleCollection" get the
                                                        // special handling; a prefixed element is returned
                                                        // whole.
                                                        if (contentItem instanceof Element element) {
                                                            CFLogs.WEBSERVICE_LOG
                                                                    .debug("Found DOM element: " + element.getNodeName());

                                                            // For GetRoleCollection, we want the elements INSIDE the root
                                                            // The root element is <GetRoleCollection><Roles>...</Roles></GetRoleCollection>
                                                            // We want <Roles>...</Roles> which is the first child

                                                            if ("Roles".equals(element.getNodeName())) {
                                                                // Return this Roles element directly
                                                                return SharePointXmlUtils.nodeToString(element);
                                                            } else if ("GetRoleCollection".equals(element.getNodeName())) {
                                                                // It's the root, find the Roles child
                                                                org.w3c.dom.NodeList roles = element
																		.getElementsByTagName("Roles");
                                                                // getElementsByTagName matches the qualified name at
                                                                // any depth and the first Roles found is used. If
                                                                // there is none, the next content item is tried.
                                                                if (roles.getLength() > 0) {
                                                                    return SharePointXmlUtils.nodeToString(roles.item(0));
                                                                }
                                                            } else {
                                                                // Use the element as is
                                                                return SharePointXmlUtils.nodeToString(element);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        CFLogs.WEBSERVICE_LOG.debug("No @XmlAnyElement content found in GetRoleCollection");
                                    } catch (Exception ex) {
                                        CFLogs.WEBSERVICE_LOG
                                                .debug("Error inspecting GetRoleCollection @XmlAnyElement: " + ex.getMessage());
                                    }
                                } else if (item instanceof Element element) {
                                    CFLogs.WEBSERVICE_LOG.debug("Found DOM element: " + element.getNodeName());

									// Same logic for direct DOM elements
                                    if ("GetRoleCollection".equals(element.getNodeName())
                                            || "Roles".equals(element.getNodeName())) {
                                        if ("GetRoleCollection".equals(element.getNodeName())) {
                                            // The same qualified-name rule applies: with no
                                            // unprefixed Roles descendant nothing is returned for
                                            // this item and the loop continues.
                                            org.w3c.dom.NodeList roles = element.getElementsByTagName("Roles");
                                            if (roles.getLength() > 0) {
                                                return SharePointXmlUtils.nodeToString(roles.item(0));
                                            }
                                        } else {
                                            // Return the Roles element directly
                                            return SharePointXmlUtils.nodeToString(element);
                                        }
                                    } else {
                                        // Return the full element
                                        return SharePointXmlUtils.nodeToString(element);
                                    }
                                } else {
                                    // Maybe it's a Java object that has been converted to XML somehow
                                    CFLogs.WEBSERVICE_LOG.debug("Unknown item type, checking if it has XML methods...");
                                    try {
                                        Method getNodeNameMethod = item.getClass().getMethod("getNodeName");
                                        if (getNodeNameMethod != null) {
                                            // Any object with a public getNodeName() method counts
                                            // as XML and is returned as its toString() text.
                                            return item.toString();
                                        }
					    	        } catch (Exception ignored) {
                                        // Not a Node object
					    	        }
					    	    }
					    	}
					    }
					} else {
						// Direct Element handling
						if (value instanceof org.w3c.dom.Element element) {
							CFLogs.WEBSERVICE_LOG.debug("Found direct DOM element: " + element.getNodeName());
							// A non-list field holding a single Element is serialised directly;
							// other non-list values are only logged.
							return SharePointXmlUtils.nodeToString(element);
						} else {
							CFLogs.WEBSERVICE_LOG.debug("Non-list field value: " + value.toString());
						}
					}
				} else {
					CFLogs.WEBSERVICE_LOG.debug("Field " + field.getName() + " is null");
				}
			}

			// Null tells normalizeToXml that field extraction found nothing.
			return null;
		} catch (Exception e) {
			CFLogs.WEBSERVICE_LOG.debug("Error extracting XML content from fields: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Convert XML Document to SharePoint CXF Inner Class
	 *
	 * This method handles conversion of XML to SharePoint inner classes (like RoleNamesXml) that
	 * are used as method parameters. These classes have @XmlAnyElement fields that can contain
	 * arbitrary XML content.
	 */
	private Object convertXmlToSharePointInnerClass(Object xml, Class<?> targetType) {
		try {
			CFLogs.WEBSERVICE_LOG.debug("Converting XML to inner class: " + targetType.getSimpleName());

			// Create instance of the inner class
			Object instance = targetType.getDeclaredConstructor().newInstance();

			// Find the @XmlAnyElement field
			Field contentField = null;
			// Only the first @XmlAnyElement field on the class itself receives the XML.
			for (Field field : targetType.getDeclaredFields()) {
				if (field.isAnnotationPresent(XmlAnyElement.class)) {
					contentField = field;
					CFLogs.WEBSERVICE_LOG.debug("Found @XmlAnyElement field: " + field.getName());
					break;
				}
			}

			if (contentField == null) {
				CFLogs.WEBSERVICE_LOG.warn("No @XmlAnyElement field found in " + targetType.getSimpleName()
                        + ", cannot use SharePoint inner class conversion");
				// Null makes convertSingleParameter fall through to the JAXB path instead of
				// failing.
				return null;
			}

			// Access the content list - use the JAXB-managed list!
			contentField.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<Object> content = (List<Object>) contentField.get(instance);

			// If the field is null, we need to create it (but add a warning)
			if (content == null) {
				CFLogs.WEBSERVICE_LOG.warn("@XmlAnyElement field '" + contentField.getName() + "' was null in "
                        + targetType.getSimpleName() + ", creating new ArrayList");
                content = new ArrayList<>();
                // A new list is set on the field only when the constructor left it null; otherwise
                // the existing list is emptied and reused.
                contentField.set(instance, content);
            } else {
                // Clear it to ensure it's empty
                content.clear();
                CFLogs.WEBSERVICE_LOG.debug("Using existing JAXB-managed list from @XmlAnyElement field");
            }

            // Extract the document element - this should be the ACTUAL root element
            Element rootElement = null;
            // Only a Document or an Element contributes content; any other node leaves the list
            // empty and the instance is still returned.
            if (xml instanceof Document doc) {
                rootElement = doc.getDocumentElement();
            } else if (xml instanceof Element element) {
                rootElement = element;
            }

			if (rootElement != null) {
				// The complete root element, including its wrapper, is added for every class
				if (targetType.getSimpleName().equals("RoleNamesXml")) {
					CFLogs.WEBSERVICE_LOG
							.debug("RoleNamesXml: Processing root element: " + rootElement.getNodeName());

					content.add(rootElement);
				} else {
					content.add(rootElement);
				}
				CFLogs.WEBSERVICE_LOG.debug("Added complete root element: " + rootElement.getNodeName());
			}

			return instance;

        } catch (Exception e) {
            CFLogs.WEBSERVICE_LOG.error("Failed to convert XML to SharePoint inner class: " + e.getMessage(), e);
            // Null includes a missing no-argument constructor and an @XmlAnyElement field that is
            // not a List.
            return null;
        }
    }
}
