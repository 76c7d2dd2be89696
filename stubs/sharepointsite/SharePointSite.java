/*
 * Requests are routed by path to a row of SERVICES. A GET whose query is wsdl gets a WSDL built
 * from that row. A POST must pass authenticated and is then answered while holding the site's
 * lock, so calls run one at a time. answer treats the first element in the SOAP Body as the
 * operation and its child elements as parameters by local name, and operate changes the in-memory
 * lists, folders, groups and users. A SiteFault becomes a soap:Server fault with errorstring and
 * errorcode, and any other failure becomes a soap:Client fault. State lives only in memory and is
 * lost when the process ends.
 */
package sharepointsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a SharePoint site, on the loopback only: it serves the WSDLs of the web services
 * that the tag's jobs call (document/literal SOAP 1.1) and answers their operations from the
 * site's state, which the calls themselves change. It knows one account, checked by Basic or by
 * an NTLM handshake (user and domain of the Type 3 message; the hash is not verified).
 *
 * <p>Start: {@code SharePointSite <port, 0 = any> <user> <password> <ntlm domain>}.
 */
public class SharePointSite {

    private static final String NS_SOAP = "http://schemas.microsoft.com/sharepoint/soap/";
    private static final String NS_SEARCH = "urn:Microsoft.Search";

    /**
     * Per service: its .asmx name, namespace, then its operations as Name(param:type,...):result.
     * Types: s string, i int, u unsignedInt, b boolean, b64 base64Binary, as ArrayOfString, x XML
     * (mixed any), d a DataSet (schema and any). No result: no ":" after the parameters.
     */
    private static final String[][] SERVICES = {
        { "Lists", NS_SOAP, "AddList(listName:s,description:s,templateID:i):x", "GetListCollection():x",
                "DeleteList(listName:s)", "UpdateListItems(listName:s,updates:x):x",
                "GetListItems(listName:s,viewName:s,query:x,viewFields:x,rowLimit:s,queryOptions:x,webID:s):x" },
        { "Views", NS_SOAP, "AddView(listName:s,viewName:s,viewFields:x,query:x,rowLimit:x,type:s,makeViewDefault:b):x",
                "GetViewCollection(listName:s):x" },
        { "DWS", NS_SOAP + "dws/", "CreateFolder(url:s):s", "DeleteFolder(url:s):s" },
        { "Imaging", NS_SOAP + "ois/",
                "Upload(strListName:s,strFolder:s,bytes:b64,fileName:s,fOverWriteIfExist:b):x",
                "GetListItems(strListName:s,strFolder:s):x",
                "Download(strListName:s,strFolder:s,itemFileNames:as,type:u,fFetchOriginalIfNotAvailable:b):x" },
        { "UserGroup", NS_SOAP + "directory/",
                "AddGroup(groupName:s,ownerIdentifier:s,ownerType:s,defaultUserLoginName:s,description:s)",
                "AddUserCollectionToGroup(groupName:s,usersInfoXml:x)", "GetUserInfo(userLoginName:s):x",
                "GetRoleCollection(roleNamesXml:x):x" },
        { "spsearch", NS_SEARCH, "Query(queryXml:s):s", "QueryEx(queryXml:s):d", "Status():s" },
    };

    private final HttpServer server;
    private final String user;
    private final String password;
    private final String ntlmDomain;

    // The site's state.
    private final Map<String, SiteList> lists = new LinkedHashMap<String, SiteList>();
    private final Set<String> folders = new LinkedHashSet<String>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    private final List<String> roles = new ArrayList<String>(List.of("Full Control", "Design", "Contribute", "Read"));

    private static class SiteList {
        final Map<String, String> info = new LinkedHashMap<String, String>();
        final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        final List<Map<String, String>> views = new ArrayList<Map<String, String>>();
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        int nextId = 1;
    }

    /** A SOAP fault that carries SharePoint's errorstring and errorcode. */
    private static class SiteFault extends Exception {
        final String code;

        SiteFault(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    public SharePointSite(int port, String user, String password, String ntlmDomain) throws IOException {
        this.user = user;
        this.password = password;
        this.ntlmDomain = ntlmDomain;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SharePointSite site = new SharePointSite(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("SharePoint stand-in on http://127.0.0.1:" + site.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        String[] service = null;
        for (String[] s : SERVICES) {
            if (path.equals("/_vti_bin/" + s[0].toLowerCase(Locale.ROOT) + ".asmx")) {
                service = s;
            }
        }
        String query = exchange.getRequestURI().getQuery();
        if (service == null) {
            send(exchange, 404, "text/plain", "Not Found");
        } else if ("GET".equals(exchange.getRequestMethod()) && "wsdl".equalsIgnoreCase(query)) {
            // The WSDL is served here without checking any credentials, whereas a real server that
            // denies anonymous access asks for them on this request too.
            send(exchange, 200, "text/xml; charset=utf-8", wsdl(service, exchange));
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "Method Not Allowed");
        } else if (authenticated(exchange)) {
            synchronized (this) {
                answer(exchange, service, body);
            }
        }
    }

    // ---- authentication ----

    /** Checks Basic or NTLM credentials; otherwise answers 401 and returns false. */
    private boolean authenticated(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            if (pair.equals(user + ":" + password)) {
                return true;
            }
        } else if (authorization != null && authorization.startsWith("NTLM ")) {
            byte[] message = Base64.getDecoder().decode(authorization.substring(5));
            ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            if (buffer.getInt(8) == 1) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge()));
                send(exchange, 401, null, null);
                return false;
            }
            // The user name must match case exactly, here and in the Basic check, although Windows
            // account names are not case-sensitive. A login that differs only in case is accepted
            // by a real server but refused here.
            if (buffer.getInt(8) == 3 && ntlmDomain.equalsIgnoreCase(ntlmString(buffer, 28))
                    && user.equals(ntlmString(buffer, 36))) {
                return true;
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SharePoint\"");
        send(exchange, 401, null, null);
        return false;
    }

    /** An NTLM Type 2 message: Unicode and NTLM, a random challenge, no target. */
    private static byte[] challenge() {
        ByteBuffer buffer = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        buffer.putShort((short) 0).putShort((short) 0).putInt(48);
        buffer.putInt(0x00000201);
        buffer.putLong(new java.security.SecureRandom().nextLong()).putLong(0);
        buffer.putShort((short) 0).putShort((short) 0).putInt(48);
        return buffer.array();
    }

    /** A Unicode string of a Type 3 message, from the security buffer at the given offset. */
    private static String ntlmString(ByteBuffer message, int offset) {
        byte[] bytes = new byte[message.getShort(offset)];
        message.get(message.getInt(offset + 4), bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    // ---- WSDL ----

    private static String wsdl(String[] service, HttpExchange exchange) {
        String ns = service[1];
        String port = service[1].equals(NS_SEARCH) ? "QueryServiceSoap" : service[0] + "Soap";
        StringBuilder types = new StringBuilder();
        StringBuilder messages = new StringBuilder();
        StringBuilder portType = new StringBuilder();
        StringBuilder binding = new StringBuilder();
        boolean arrayOfString = false;
        for (int i = 2; i < service.length; i++) {
            String op = service[i].substring(0, service[i].indexOf('('));
            String params = service[i].substring(op.length() + 1, service[i].indexOf(')'));
            String result = service[i].endsWith(")") ? null : service[i].substring(service[i].indexOf("):") + 2);
            types.append("<s:element name=\"").append(op).append("\"><s:complexType><s:sequence>");
            for (String param : params.isEmpty() ? new String[0] : params.split(",")) {
                String[] nameType = param.split(":");
                types.append(element(nameType[0], nameType[1]));
                arrayOfString |= nameType[1].equals("as");
            }
            types.append("</s:sequence></s:complexType></s:element>");
            types.append("<s:element name=\"").append(op).append("Response\"><s:complexType><s:sequence>");
            if (result != null) {
                types.append(element(op + "Result", result));
            }
            types.append("</s:sequence></s:complexType></s:element>");
            messages.append("<wsdl:message name=\"").append(op).append("SoapIn\"><wsdl:part name=\"parameters\" element=\"tns:")
                    .append(op).append("\"/></wsdl:message><wsdl:message name=\"").append(op)
                    .append("SoapOut\"><wsdl:part name=\"parameters\" element=\"tns:").append(op).append("Response\"/></wsdl:message>");
            portType.append("<wsdl:operation name=\"").append(op).append("\"><wsdl:input message=\"tns:").append(op)
                    .append("SoapIn\"/><wsdl:output message=\"tns:").append(op).append("SoapOut\"/></wsdl:operation>");
            binding.append("<wsdl:operation name=\"").append(op).append("\"><soap:operation soapAction=\"")
                    .append(ns.equals(NS_SEARCH) ? ns + "/" + op : ns + op)
                    .append("\" style=\"document\"/><wsdl:input><soap:body use=\"literal\"/></wsdl:input>")
                    .append("<wsdl:output><soap:body use=\"literal\"/></wsdl:output></wsdl:operation>");
        }
        if (arrayOfString) {
            types.append("<s:complexType name=\"ArrayOfString\"><s:sequence><s:element minOccurs=\"0\" maxOccurs=\"unbounded\"")
                    .append(" name=\"string\" nillable=\"true\" type=\"s:string\"/></s:sequence></s:complexType>");
        }
        String address = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + exchange.getRequestURI().getPath();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<wsdl:definitions xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:s=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:tns=\"" + ns + "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" targetNamespace=\"" + ns + "\">"
                + "<wsdl:types><s:schema elementFormDefault=\"qualified\" targetNamespace=\"" + ns + "\">" + types
                + "</s:schema></wsdl:types>" + messages
                + "<wsdl:portType name=\"" + port + "\">" + portType + "</wsdl:portType>"
                + "<wsdl:binding name=\"" + port + "\" type=\"tns:" + port + "\">"
                + "<soap:binding transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + binding + "</wsdl:binding>"
                + "<wsdl:service name=\"" + port.substring(0, port.length() - 4) + "\"><wsdl:port name=\"" + port
                + "\" binding=\"tns:" + port + "\"><soap:address location=\"" + address + "\"/></wsdl:port></wsdl:service>"
                + "</wsdl:definitions>\n";
    }

    private static String element(String name, String type) {
        String open = "<s:element minOccurs=\"0\" maxOccurs=\"1\" name=\"" + name + "\"";
        switch (type) {
            case "x":
                return open + "><s:complexType mixed=\"true\"><s:sequence><s:any/></s:sequence></s:complexType></s:element>";
            case "d":
                return open + "><s:complexType><s:sequence><s:element ref=\"s:schema\" /><s:any /></s:sequence></s:complexType></s:element>";
            case "as":
                return open + " type=\"tns:ArrayOfString\"/>";
            case "b64":
                return open + " type=\"s:base64Binary\"/>";
            case "s":
                return open + " type=\"s:string\"/>";
            default:
                String xsd = type.equals("i") ? "int" : type.equals("u") ? "unsignedInt" : "boolean";
                return "<s:element minOccurs=\"1\" maxOccurs=\"1\" name=\"" + name + "\" type=\"s:" + xsd + "\"/>";
        }
    }

    // ---- operations ----

    private void answer(HttpExchange exchange, String[] service, byte[] body) throws IOException {
        String op = null;
        try {
            Element operation = firstElement(firstElement(parse(body).getDocumentElement(), "Body"), null);
            op = operation.getLocalName();
            Map<String, Element> params = new LinkedHashMap<String, Element>();
            for (Node n = operation.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), (Element) n);
                }
            }
            String result = operate(service[0] + "." + op, params);
            String xmlResult = service[2 + opIndex(service, op)].endsWith(":s") ? escape(result) : result;
            send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + op + "Response xmlns=\"" + service[1] + "\">"
                    + (result == null ? "" : "<" + op + "Result>" + xmlResult + "</" + op + "Result>")
                    + "</" + op + "Response>"));
        } catch (SiteFault fault) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
                    + "<faultstring>Exception of type 'SoapServerException' was thrown.</faultstring><detail>"
                    + "<errorstring xmlns=\"" + NS_SOAP + "\">" + escape(fault.getMessage()) + "</errorstring>"
                    + "<errorcode xmlns=\"" + NS_SOAP + "\">" + fault.code + "</errorcode></detail></soap:Fault>"));
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>" + escape(op + ": " + e) + "</faultstring></soap:Fault>"));
        }
    }

    private static int opIndex(String[] service, String op) {
        for (int i = 2; i < service.length; i++) {
            if (service[i].startsWith(op + "(")) {
                return i - 2;
            }
        }
        return -1;
    }

    /** Carries out one operation; returns its result (XML or text), or null when it has none. */
    private String operate(String operation, Map<String, Element> p) throws Exception {
        switch (operation) {
            case "Lists.AddList": {
                String title = text(p, "listName");
                if (lists.containsKey(title.toLowerCase(Locale.ROOT))) {
                    throw new SiteFault("A list with the specified title already exists in this Web site.", "0x81020012");
                }
                SiteList list = new SiteList();
                list.info.put("ID", "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}");
                list.info.put("Title", title);
                list.info.put("Description", text(p, "description"));
                list.info.put("ServerTemplate", text(p, "templateID"));
                lists.put(title.toLowerCase(Locale.ROOT), list);
                return "<List" + attributes(listInfo(list)) + "/>";
            }
            case "Lists.GetListCollection": {
                StringBuilder sb = new StringBuilder("<Lists xmlns=\"" + NS_SOAP + "\">");
                for (SiteList list : lists.values()) {
                    sb.append("<List").append(attributes(listInfo(list))).append("/>");
                }
                return sb.append("</Lists>").toString();
            }
            case "Lists.DeleteList":
                list(text(p, "listName"));
                lists.remove(text(p, "listName").toLowerCase(Locale.ROOT));
                return null;
            case "Lists.UpdateListItems": {
                SiteList list = list(text(p, "listName"));
                StringBuilder sb = new StringBuilder("<Results xmlns=\"" + NS_SOAP + "\">");
                NodeList methods = p.get("updates").getElementsByTagNameNS("*", "Method");
                for (int i = 0; i < methods.getLength(); i++) {
                    Element method = (Element) methods.item(i);
                    sb.append("<Result ID=\"").append(method.getAttribute("ID")).append(',').append(method.getAttribute("Cmd")).append("\">");
                    // Only New is carried out. The real service also runs Update and Delete
                    // methods, but here each of them gets this error result and changes nothing.
                    if (!"New".equals(method.getAttribute("Cmd"))) {
                        sb.append("<ErrorCode>0x80070057</ErrorCode><ErrorText>Only New is supported.</ErrorText></Result>");
                        continue;
                    }
                    Map<String, String> item = new LinkedHashMap<String, String>();
                    item.put("ows_ID", String.valueOf(list.nextId++));
                    NodeList fields = method.getElementsByTagNameNS("*", "Field");
                    for (int j = 0; j < fields.getLength(); j++) {
                        Element field = (Element) fields.item(j);
                        item.put("ows_" + field.getAttribute("Name"), field.getTextContent());
                    }
                    list.items.add(item);
                    sb.append("<ErrorCode>0x00000000</ErrorCode><z:row xmlns:z=\"#RowsetSchema\"").append(attributes(item))
                            .append("/></Result>");
                }
                return sb.append("</Results>").toString();
            }
            case "Lists.GetListItems": {
                SiteList list = list(text(p, "listName"));
                // Only rowLimit is applied here, and an empty one returns every item. viewName,
                // query, viewFields, queryOptions and webID are ignored, so items come back in
                // insertion order with all their fields, whereas the real service filters, sorts
                // and trims them by the query and the view.
                String rowLimit = text(p, "rowLimit").trim();
                int limit = rowLimit.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(rowLimit);
                List<Map<String, String>> items = list.items.subList(0, Math.min(limit, list.items.size()));
                StringBuilder sb = new StringBuilder("<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\""
                        + " xmlns:z=\"#RowsetSchema\"><rs:data ItemCount=\"" + items.size() + "\">");
                for (Map<String, String> item : items) {
                    sb.append("<z:row").append(attributes(item)).append("/>");
                }
                return sb.append("</rs:data></listitems>").toString();
            }
            case "Views.AddView": {
                SiteList list = list(text(p, "listName"));
                Map<String, String> view = new LinkedHashMap<String, String>();
                view.put("Name", "{" + UUID.randomUUID().toString().toUpperCase(Locale.ROOT) + "}");
                view.put("DisplayName", text(p, "viewName"));
                view.put("Type", text(p, "type"));
                view.put("DefaultView", Boolean.parseBoolean(text(p, "makeViewDefault")) ? "TRUE" : "FALSE");
                view.put("RowLimit", text(p, "rowLimit").trim());
                StringBuilder fields = new StringBuilder();
                // The query parameter is not stored, so a view added here keeps only its fields,
                // row limit and type, whereas the real service saves the view's query as well.
                NodeList refs = p.get("viewFields").getElementsByTagNameNS("*", "FieldRef");
                for (int i = 0; i < refs.getLength(); i++) {
                    fields.append(i == 0 ? "" : ",").append(((Element) refs.item(i)).getAttribute("Name"));
                }
                view.put("Fields", fields.toString());
                list.views.add(view);
                return "<View" + attributes(view) + "/>";
            }
            case "Views.GetViewCollection": {
                StringBuilder sb = new StringBuilder("<Views xmlns=\"" + NS_SOAP + "\">");
                for (Map<String, String> view : list(text(p, "listName")).views) {
                    sb.append("<View").append(attributes(view)).append("/>");
                }
                return sb.append("</Views>").toString();
            }
            case "DWS.CreateFolder":
                return folders.add(text(p, "url")) ? "<Result/>" : "<Error ID=\"13\">AlreadyExists</Error>";
            case "DWS.DeleteFolder":
                return folders.remove(text(p, "url")) ? "<Result/>" : "<Error ID=\"10\">FolderNotFound</Error>";
            case "Imaging.Upload": {
                SiteList list = list(text(p, "strListName"));
                String key = text(p, "strFolder") + "/" + text(p, "fileName");
                if (list.files.containsKey(key) && !Boolean.parseBoolean(text(p, "fOverWriteIfExist"))) {
                    throw new SiteFault("The file " + key + " already exists.", "0x81020067");
                }
                list.files.put(key, Base64.getDecoder().decode(text(p, "bytes").trim()));
                return file(list, key, false);
            }
            case "Imaging.GetListItems": {
                SiteList list = list(text(p, "strListName"));
                StringBuilder sb = new StringBuilder("<Files>");
                for (String key : list.files.keySet()) {
                    if (key.startsWith(text(p, "strFolder") + "/")) {
                        sb.append(file(list, key, false));
                    }
                }
                return sb.append("</Files>").toString();
            }
            case "Imaging.Download": {
                SiteList list = list(text(p, "strListName"));
                StringBuilder sb = new StringBuilder("<Files>");
                NodeList names = p.get("itemFileNames").getElementsByTagNameNS("*", "string");
                for (int i = 0; i < names.getLength(); i++) {
                    String key = text(p, "strFolder") + "/" + names.item(i).getTextContent();
                    if (!list.files.containsKey(key)) {
                        throw new SiteFault("The file " + key + " does not exist.", "0x80070002");
                    }
                    sb.append(file(list, key, true));
                }
                return sb.append("</Files>").toString();
            }
            case "UserGroup.AddGroup":
                if (groups.containsKey(text(p, "groupName"))) {
                    throw new SiteFault("The specified name is already in use.", "0x80131600");
                }
                groups.put(text(p, "groupName"), new LinkedHashSet<String>());
                return null;
            case "UserGroup.AddUserCollectionToGroup": {
                Set<String> members = group(text(p, "groupName"));
                NodeList newUsers = p.get("usersInfoXml").getElementsByTagNameNS("*", "User");
                for (int i = 0; i < newUsers.getLength(); i++) {
                    Element u = (Element) newUsers.item(i);
                    Map<String, String> info = new LinkedHashMap<String, String>();
                    info.put("ID", String.valueOf(users.size() + 1));
                    for (String name : new String[] { "Name", "LoginName", "Email", "Notes" }) {
                        info.put(name, u.getAttribute(name));
                    }
                    users.putIfAbsent(u.getAttribute("LoginName").toLowerCase(Locale.ROOT), info);
                    members.add(u.getAttribute("LoginName"));
                }
                return null;
            }
            case "UserGroup.GetUserInfo": {
                Map<String, String> info = users.get(text(p, "userLoginName").toLowerCase(Locale.ROOT));
                if (info == null) {
                    throw new SiteFault("User cannot be found.", "0x80131600");
                }
                return "<GetUserInfo><User" + attributes(info) + "/></GetUserInfo>";
            }
            case "UserGroup.GetRoleCollection": {
                StringBuilder sb = new StringBuilder("<GetRoleCollection><Roles>");
                NodeList asked = p.get("roleNamesXml").getElementsByTagNameNS("*", "Role");
                for (int i = 0; i < asked.getLength(); i++) {
                    String name = ((Element) asked.item(i)).getAttribute("Name");
                    if (!roles.contains(name)) {
                        throw new SiteFault("Role cannot be found.", "0x80131600");
                    }
                    sb.append("<Role ID=\"").append(1073741825 + roles.indexOf(name)).append("\" Name=\"").append(escape(name))
                            .append("\"/>");
                }
                return sb.append("</Roles></GetRoleCollection>").toString();
            }
            case "spsearch.Query":
                // Matching is a plain substring test of each word against the field values of list
                // items, with no ranking, paging or query syntax such as quoted phrases. Files
                // stored through Upload are never found, unlike with a real search index.
                return search(text(p, "queryXml"));
            case "spsearch.Status":
                return "ONLINE";
            // QueryEx is declared in the WSDL but has no case above, so a call to it ends in this
            // fault, whereas the real search service answers it with a DataSet.
            default:
                throw new SiteFault(operation + " is not served by this site.", "0x80004001");
        }
    }

    /** A query packet's QueryText words, looked up in the fields of every list item. */
    private String search(String queryXml) throws Exception {
        Element queryText = firstElement(parse(queryXml.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "QueryText");
        String[] words = queryText.getTextContent().toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (SiteList list : lists.values()) {
            for (Map<String, String> item : list.items) {
                String fields = String.join(" ", item.values()).toLowerCase(Locale.ROOT);
                for (String word : words) {
                    if (fields.contains(word)) {
                        count++;
                        results.append("<Document><Title>").append(escape(item.getOrDefault("ows_Title", ""))).append("</Title>")
                                .append("<Action><LinkUrl>/Lists/").append(escape(list.info.get("Title")))
                                .append("/DispForm.aspx?ID=").append(item.get("ows_ID")).append("</LinkUrl></Action></Document>");
                        break;
                    }
                }
            }
        }
        return "<ResponsePacket xmlns=\"urn:Microsoft.Search.Response\"><Response><Range><StartAt>1</StartAt><Count>" + count
                + "</Count><TotalAvailable>" + count + "</TotalAvailable><Results>" + results
                + "</Results></Range><Status>SUCCESS</Status></Response></ResponsePacket>";
    }

    private SiteList list(String title) throws SiteFault {
        SiteList list = lists.get(title.toLowerCase(Locale.ROOT));
        if (list == null) {
            throw new SiteFault("List does not exist. The page you selected contains a list that does not exist.",
                    "0x82000006");
        }
        return list;
    }

    private Set<String> group(String name) throws SiteFault {
        Set<String> members = groups.get(name);
        if (members == null) {
            throw new SiteFault("Group cannot be found.", "0x80131600");
        }
        return members;
    }

    private static Map<String, String> listInfo(SiteList list) {
        Map<String, String> info = new LinkedHashMap<String, String>(list.info);
        info.put("ItemCount", String.valueOf(list.items.size()));
        return info;
    }

    private static String file(SiteList list, String key, boolean content) {
        byte[] bytes = list.files.get(key);
        String name = key.substring(key.lastIndexOf('/') + 1);
        return "<File Name=\"" + escape(name) + "\" Url=\"" + escape((list.info.get("Title") + "/" + key).replace("//", "/")) + "\" Size=\""
                + bytes.length + "\"" + (content ? ">" + Base64.getEncoder().encodeToString(bytes) + "</File>" : "/>");
    }

    // ---- XML and HTTP ----

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The first element below parent with that local name, or the first child element when name is null. */
    private static Element firstElement(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name == null ? "*" : name);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (name != null || nodes.item(i).getParentNode() == parent) {
                return (Element) nodes.item(i);
            }
        }
        throw new IllegalArgumentException("no element " + name + " in " + parent.getLocalName());
    }

    private static String text(Map<String, Element> params, String name) {
        Element param = params.get(name);
        return param == null ? "" : param.getTextContent();
    }

    private static String attributes(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        return sb.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
