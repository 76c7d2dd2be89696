/*
 * Fetches a WSDL and caches the generated ServiceInfo under the WSDL URL string, and any call
 * whose props contain the key refreshwsdl regenerates it. Each generation writes stubs into a new
 * folder under the server path, named from the URL's hash code and the current time, and keeps the
 * port that the strategy puts in config under "port". Every call records the username and password
 * it used, and isRefreshWS compares against that record. The setters that take a stub cast it to a
 * CXF client proxy.
 */
package coldfusion.server;

import coldfusion.log.CFLogs;
import coldfusion.sharepoint.cxf.proxy.SharePointCxfServiceInfoGeneratorStrategy;
import coldfusion.util.XmlUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.BadWsdlXMLException;
import coldfusion.xml.rpc.CFUserCredential;
import coldfusion.xml.rpc.ServiceInfo;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.ServiceProxyContext;

import jakarta.xml.ws.BindingProvider;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.transport.http.HTTPConduit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the host server's class of this name: fetches a WSDL, has the version "3"
 * strategy make its stubs and ServiceInfo (kept per WSDL URL), and hands out a proxy for its
 * port; it also sets credentials, timeouts, proxy and headers on a CXF stub.
 */
public class XmlRpcService {

    private final Map<String, ServiceInfo> serviceInfos = new ConcurrentHashMap<String, ServiceInfo>();
    private final Map<String, String> ports = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> lastCredentials = new ConcurrentHashMap<String, List<String>>();

    public ServiceProxy getWebServiceProxy(String wsdl, Map props) {
        String username = (String) props.get("username");
        String password = (String) props.get("password");
        ServiceInfo serviceInfo = serviceInfos.get(wsdl);
        if (serviceInfo == null || props.containsKey("refreshwsdl")) {
            Document wsdlDocument = fetchWsdl(wsdl, username, password);
            String version = ServiceProxyContext.getInstance().getVersion();
            if (!"3".equals(version)) {
                throw new ServiceRuntimeException(new UnsupportedOperationException("web service version " + version));
            }
            String outputdir = CFService._path + "stubs" + File.separator + "ws" + Integer.toHexString(wsdl.hashCode())
                    + "_" + System.currentTimeMillis();
            Map config = new HashMap();
            serviceInfo = new SharePointCxfServiceInfoGeneratorStrategy(this, false).generateServiceInfo(wsdl,
                    outputdir, username, password, wsdl, wsdlDocument, null, config);
            serviceInfos.put(wsdl, serviceInfo);
            ports.put(wsdl, (String) config.get("port"));
        }
        lastCredentials.put(wsdl, Arrays.asList(username, password));
        return serviceInfo.getServiceProxy(ports.get(wsdl), new CFUserCredential(username, password,
                (String) props.get("authtype"), (String) props.get("workstation"), (String) props.get("ntlmdomain")));
    }

    /** True when the credentials differ from those last used for this WSDL. */
    public boolean isRefreshWS(String wsdl, String username, String password) {
        List<String> last = wsdl == null ? null : lastCredentials.get(wsdl);
        return last != null && !Objects.equals(last, Arrays.asList(username, password));
    }

    private Document fetchWsdl(String wsdl, String username, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(wsdl).openConnection();
            if (username != null && password != null) {
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            if (connection.getResponseCode() != 200) {
                throw new BadWsdlXMLException("HTTP " + connection.getResponseCode() + " for " + wsdl);
            }
            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new BadWsdlXMLException("not XML: " + wsdl);
            }
            if (!"definitions".equals(document.getDocumentElement().getLocalName())) {
                throw new BadWsdlXMLException("not a WSDL: " + wsdl);
            }
            return document;
        } catch (java.io.IOException e) {
            throw new ServiceRuntimeException(e);
        }
    }

    public void setUserNameAndPassword3(Object stub, String username, String password) {
        Map<String, Object> context = ((BindingProvider) stub).getRequestContext();
        context.put(BindingProvider.USERNAME_PROPERTY, username);
        context.put(BindingProvider.PASSWORD_PROPERTY, password);
    }

    public void setTimeOut3(Object stub, long timeout) {
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(stub).getConduit();
        conduit.getClient().setConnectionTimeout(timeout);
        conduit.getClient().setReceiveTimeout(timeout);
    }

    public void setProxyAuthentication3(Object stub, String proxyServer, String proxyPort, String proxyUser,
            String proxyPassword) {
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(stub).getConduit();
        conduit.getClient().setProxyServer(proxyServer);
        conduit.getClient().setProxyServerPort(Integer.valueOf(proxyPort));
        conduit.getProxyAuthorization().setUserName(proxyUser);
        conduit.getProxyAuthorization().setPassword(proxyPassword);
    }

    public void clearProxyAuthentication3(Object stub) {
        HTTPConduit conduit = (HTTPConduit) ClientProxy.getClient(stub).getConduit();
        conduit.getClient().setProxyServer(null);
        conduit.getProxyAuthorization().setUserName(null);
        conduit.getProxyAuthorization().setPassword(null);
    }

    public void addSOAPRequestHeader(Object stub, String namespace, String name, Object value, boolean mustUnderstand)
            throws Exception {
        Element element;
        if (value instanceof Element) {
            element = (Element) value;
        } else {
            element = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().newDocument()
                    .createElementNS(namespace, name);
            element.setTextContent(String.valueOf(value));
        }
        Client client = ClientProxy.getClient(stub);
        List<Header> headers = (List<Header>) client.getRequestContext().computeIfAbsent(Header.HEADER_LIST,
                k -> new ArrayList<Header>());
        SoapHeader header = new SoapHeader(new QName(namespace, name), element);
        header.setMustUnderstand(mustUnderstand);
        headers.add(header);
    }

    /** This stand-in keeps no copy of the messages that a stub sent or received. */
    public XmlNodeList _getSOAPRequestUsingProxy(Object stub) {
        throw new UnsupportedOperationException("the SOAP messages of a call are not kept");
    }

    public XmlNodeList _getSOAPResponse(Object stub) {
        throw new UnsupportedOperationException("the SOAP messages of a call are not kept");
    }

    public Object getSOAPResponseHeader(Object stub, String namespace, String name, boolean asXML) {
        throw new UnsupportedOperationException("the SOAP messages of a call are not kept");
    }

    // The page is never itself answering a SOAP request here.
    public Object getSOAPRequestHeader(String namespace, String name, boolean asXML) {
        return null;
    }

    public boolean addSOAPResponseHeader(String namespace, String name, Object value, boolean mustUnderstand) {
        return false;
    }

    public boolean _isSOAPRequest() {
        return false;
    }

    public XmlNodeList _getSOAPRequest() {
        return null;
    }

    public void logInfoMessage(Object stub) {
        CFLogs.WEBSERVICE_LOG.debug("web service stub: " + stub);
    }
}
