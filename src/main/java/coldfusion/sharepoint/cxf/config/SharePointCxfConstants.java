/*
 * Holds only static final values shared by the SharePoint SOAP integration: property keys for CXF
 * and JAX-WS logging and timeouts, SOAP namespaces, service and WSDL file names, operation and
 * parameter names, reflection names for both javax and jakarta APIs, and text fragments for
 * spotting SOAP faults and JAXB or CXF errors. The class has no state and cannot be instantiated,
 * so every value is read as a static field. Several strings line up when joined, such as an .asmx
 * name with the ?wsdl query, or a name with a suffix, so their exact case and punctuation matter.
 */
package coldfusion.sharepoint.cxf.config;

import java.util.Set;

/**
 * Centralized constants for SharePoint CXF integration.
 */
public final class SharePointCxfConstants {
    
    /**
     * Private, so outside code cannot call it.
     */
    private SharePointCxfConstants() {
        // Throwing here stops even a reflective call that bypasses the private modifier from
        // producing an instance.
        throw new AssertionError("SharePointCxfConstants is a utility class and should not be instantiated");
    }
    
    // ===== CXF PROPERTIES =====
    public static final String PROP_CXF_LOGGING_ENABLE = "org.apache.cxf.logging.enable";
    /**
     * Read together with the enable key above; DEFAULT_LOGGING_THRESHOLD supplies the value INFO.
     */
    public static final String PROP_CXF_LOGGING_THRESHOLD = "org.apache.cxf.logging.threshold";
    public static final String PROP_CXF_LOGGING_FAULT_LISTENER = "org.apache.cxf.logging.FaultListener";
    /**
     * The com.sun.xml.ws keys here and below belong to the JAX-WS reference runtime rather than to
     * CXF.
     */
    public static final String PROP_JAXWS_HTTP_TRANSPORT_DUMP = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump";
    public static final String PROP_JAXWS_HTTP_TRANSPORT_DUMP_THRESHOLD = "com.sun.xml.ws.transport.http.client.HttpTransportPipe.dumpTreshold";
    public static final String PROP_JAXWS_HTTP_ADAPTER_DUMP = "com.sun.xml.ws.transport.http.HttpAdapter.dump";
    public static final String PROP_JAXWS_CONNECT_TIMEOUT = "com.sun.xml.ws.connect.timeout";  // JAX-WS connection timeout
    public static final String PROP_JAXWS_REQUEST_TIMEOUT = "com.sun.xml.ws.request.timeout"; // JAX-WS request timeout
    /**
     * Each CXF timeout key has a JAX-WS counterpart above: connection pairs with connect, and
     * receive pairs with request.
     */
    public static final String PROP_CXF_HTTP_CONNECTION_TIMEOUT = "org.apache.cxf.transport.http.connection.timeout"; // CXF connection timeout
    public static final String PROP_CXF_HTTP_RECEIVE_TIMEOUT = "org.apache.cxf.transport.http.receive.timeout";      // CXF receive/socket timeout
    /**
     * The value is in milliseconds, so 60000 ms is the 60 seconds noted.
     */
    public static final int DEFAULT_TIMEOUT_MS = 60000; // 60 seconds
    
    // Log level values
    public static final String DEFAULT_LOGGING_THRESHOLD = "INFO";
    /**
     * Held as text rather than an int, like DEFAULT_LOGGING_THRESHOLD.
     */
    public static final String DEFAULT_DUMP_THRESHOLD = "999999";  // Large threshold to include full SOAP in logs
    
    // CXF Interceptor class names
    public static final String CXF_LOGGING_IN_INTERCEPTOR_CLASS = "org.apache.cxf.ext.logging.LoggingInInterceptor";
    
    // ===== SOAP NAMESPACES =====
    public static final String NS_SHAREPOINT_SOAP = "http://schemas.microsoft.com/sharepoint/soap/";
    /**
     * Each namespace below except the search URN extends NS_SHAREPOINT_SOAP, so a startsWith test
     * against the base namespace also matches dws/, directory/ and ois/.
     */
    public static final String NS_SHAREPOINT_DWS = "http://schemas.microsoft.com/sharepoint/soap/dws/";
    public static final String NS_SHAREPOINT_DIRECTORY = "http://schemas.microsoft.com/sharepoint/soap/directory/";
    public static final String NS_SHAREPOINT_IMAGING = "http://schemas.microsoft.com/sharepoint/soap/ois/";
    public static final String NS_MICROSOFT_SEARCH = "urn:Microsoft.Search";

    // ===== SHAREPOINT PATHS =====
    public static final String VTI_BIN_PATH = "/_vti_bin/";

    // ===== WEB SERVICE NAMES =====
    public static final String SERVICE_DWS = "dws.asmx";
    /**
     * These names are all lowercase, while the WSDL_SERVICE names below use mixed case; a
     * case-sensitive compare treats dws.asmx and DWS.asmx as different.
     */
    public static final String SERVICE_LISTS = "lists.asmx";
    public static final String SERVICE_IMAGING = "imaging.asmx";
    public static final String SERVICE_USERGROUP = "usergroup.asmx";
    public static final String SERVICE_PEOPLE = "people.asmx";
    public static final String SERVICE_VIEWS = "views.asmx";
    public static final String SERVICE_SEARCH = "search.asmx";
    public static final String SERVICE_SPSEARCH = "spsearch.asmx";
    /**
     * Each type name is its service file name with ASMX_EXTENSION removed, e.g. lists.asmx minus
     * .asmx gives lists.
     */
    public static final String SERVICE_TYPE_LISTS = "lists";
    public static final String SERVICE_TYPE_SEARCH = "search";
    public static final String SERVICE_TYPE_SPSEARCH = "spsearch";

    // ===== SOAP METHOD CONSTANTS =====
    public static final String SOAP_METHOD_PREFIX = "soap";
    /**
     * Starts with SOAP_METHOD_PREFIX, so a startsWith("soap") check also matches names ending in
     * soap12.
     */
    public static final String SOAP12_SUFFIX = "soap12";
    /**
     * ASMX_EXTENSION plus this value gives ".asmx?wsdl", which equals ASMX_WSDL_SUFFIX.
     */
    public static final String WSDL_QUERY_PARAM = "?wsdl";

    // ===== WSDL FILE NAMES =====
    public static final String WSDL_SERVICE_DWS = "DWS.asmx";
    public static final String WSDL_SERVICE_LISTS = "Lists.asmx";
    public static final String WSDL_SERVICE_IMAGING = "Imaging.asmx";
    public static final String WSDL_SERVICE_USERGROUP = "UserGroup.asmx";

    public static final String WSDL_SERVICE_VIEWS = "Views.asmx";
    /**
     * Unlike its neighbours, this name is lowercase and equals SERVICE_SEARCH exactly.
     */
    public static final String WSDL_SERVICE_SEARCH = "search.asmx";
    public static final String WSDL_SERVICE_WEBS = "Webs.asmx";
    public static final String WSDL_SERVICE_SITEDATA = "SiteData.asmx";

    // ===== HTTP CONSTANTS =====
    public static final String CONTENT_TYPE_SOAP_XML = "text/xml; charset=utf-8";
    /**
     * With the next constant these bound the 2xx range as [200, 300): 204 falls inside and 300
     * falls outside.
     */
    public static final int HTTP_STATUS_OK = 200;
    public static final int HTTP_STATUS_MULTIPLE_CHOICES = 300;

    // ===== REGEX PATTERNS =====
    public static final String WSDL_SUFFIX_PATTERN = "(?i)\\?wsdl.*$";

    // ===== AXIS =====
    public static final String AXIS_UNSIGNED_INT_CLASS = "org.apache.axis.types.UnsignedInt";

    // ===== SHAREPOINT INNER CLASSES =====
    /**
     * SharePoint inner Java classes that should NOT be returned as CF structs.
     */
    public static final java.util.Set<String> SHAREPOINT_INNER_CLASSES = java.util.Set.of(
        "Aggregations",
        "DeleteFields",
        "Formats",
        "GroupNamesXml",
        "ListProperties",
        "NewFields",
        "Query",
        "QueryOptions",
        "Recipe",
        "Request",
        "RoleNamesXml",
        "RowLimit",
        "UpdateFields",
        "Updates",
        "UserLoginNamesXml",
        "UsersInfoXml",
        "ViewFields",
        "ViewProperties"
    );

    // ===== DWS OPERATION NAMES =====
    public static final String OP_RENAME = "rename";
    /**
     * Operation names are stored lowercase with no separators, e.g. getlistitems; a mixed-case
     * name such as GetListItems must be lowercased before it can match.
     */
    public static final String OP_UPLOAD = "upload";
    public static final String OP_DELETE = "delete";
    public static final String OP_DOWNLOAD = "download";
    public static final String OP_EDIT = "edit";
    public static final String OP_GET_LIST_ITEMS = "getlistitems";

    // Security operations (UserGroup.asmx)
    public static final String OP_GET_ROLE_COLLECTION = "getrolecollection";
    /**
     * These follow the same all-lowercase rule as the DWS operation names.
     */
    public static final String OP_GET_GROUP_COLLECTION = "getgroupcollection";
    public static final String OP_GET_USER_COLLECTION_FROM_ROLE = "getusercollectionfromrole";
    public static final String OP_ADD_USER_COLLECTION_TO_GROUP = "addusercollectiontogroup";
    public static final String OP_GET_USER_COLLECTION_FROM_GROUP = "getusercollectionfromgroup";
    public static final String OP_GET_USER_INFO = "getuserinfo";
    public static final String OP_ADD_GROUP = "addgroup";
    public static final String OP_REMOVE_USER_COLLECTION_FROM_GROUP = "removeusercollectionfromgroup";

    // ===== SOAP PARAMETER NAMES =====
    public static final String PARAM_STR_LIST_NAME = "strListName";
    /**
     * Unlike the operation names, parameter names keep their mixed case, e.g. strListName.
     */
    public static final String PARAM_STR_FOLDER = "strFolder";
    public static final String PARAM_REQUEST = "request";

    // DWS parameters
    public static final String PARAM_BYTES = "bytes";
    public static final String PARAM_FILE_NAME = "fileName";
    public static final String PARAM_OVERWRITE_IF_EXIST = "fOverWriteIfExist";
    /**
     * Differs from PARAM_ITEM_FILE_NAME only by the trailing s.
     */
    public static final String PARAM_ITEM_FILE_NAMES = "itemFileNames";
    public static final String PARAM_TYPE = "type";

    // Searchlist parameters
    public static final String PARAM_FETCH_ORIGINAL = "fFetchOriginalIfNotAvailable";
    public static final String PARAM_ITEM_FILE_NAME = "itemFileName";

    // Security parameters
    public static final String PARAM_RECIPE = "recipe";
    /**
     * roleNamesXml differs from the RoleNamesXml entry in SHAREPOINT_INNER_CLASSES only in the
     * case of its first letter.
     */
    public static final String PARAM_ROLE_NAMES_XML = "roleNamesXml";
    public static final String PARAM_GROUP_NAMES_XML = "groupNamesXml";
    public static final String PARAM_ROLE_NAME = "roleName";
    public static final String PARAM_GROUP_NAME = "groupName";
    public static final String PARAM_USERS_INFO_XML = "usersInfoXml";
    public static final String PARAM_USER_LOGIN_NAME = "userLoginName";
    public static final String PARAM_OWNER_IDENTIFIER = "ownerIdentifier";
    public static final String PARAM_OWNER_TYPE = "ownerType";
    public static final String PARAM_DEFAULT_USER_LOGIN_NAME = "defaultUserLoginName";
    public static final String PARAM_DESCRIPTION = "description";
    /**
     * The plural, Xml-suffixed form of PARAM_USER_LOGIN_NAME; the two keys are distinct.
     */
    public static final String PARAM_USER_LOGIN_NAMES_XML = "userLoginNamesXml";

    // ===== WEB SERVICE NAMES (additional) =====
    public static final String SERVICE_WEBS = "webs.asmx";
    /**
     * These follow the same lowercase .asmx form as the first group of service names.
     */
    public static final String SERVICE_SITEDATA = "sitedata.asmx";
    public static final String SERVICE_VERSIONS = "versions.asmx";
    public static final String SERVICE_COPY = "copy.asmx";
    public static final String SERVICE_MEETINGS = "meetings.asmx";
    public static final String SERVICE_PERMISSIONS = "permissions.asmx";

    // Additional service type names for WSDL detection
    public static final String SERVICE_TYPE_WEBS = "webs";
    /**
     * As with the earlier type names, each is its service file name without .asmx, e.g. webs.asmx
     * gives webs.
     */
    public static final String SERVICE_TYPE_SITEDATA = "sitedata";
    public static final String SERVICE_TYPE_UNKNOWN = "unknown";

    // ===== FILE PATH CONSTANTS =====
    public static final String STUBS_DIRECTORY = "stubs";
    /**
     * Includes the leading dot, so removing it from lists.asmx leaves lists, not "lists.".
     */
    public static final String ASMX_EXTENSION = ".asmx";
    public static final String ASMX_WSDL_SUFFIX = ".asmx?wsdl";
    public static final String DEFAULT_SERVICE_NAME = "SharePointService";

    // ===== JAXB CLASS NAMES =====
    public static final String CLASS_OBJECT_FACTORY = "ObjectFactory";
    /**
     * The hyphen makes this an invalid Java identifier, so it can only name the special
     * package-info file, never an ordinary class.
     */
    public static final String CLASS_PACKAGE_INFO = "package-info";

    // ===== JAXB/JAX-WS SUFFIXES =====
    public static final String SUFFIX_RESPONSE = "Response";
    /**
     * Joining an element name with a suffix builds a type name, e.g. GetRoleCollection plus
     * Response gives GetRoleCollectionResponse.
     */
    public static final String SUFFIX_REQUEST = "Request";
    public static final String SUFFIX_CLIENT = "_Client";
    /**
     * Differs from SOAP_METHOD_PREFIX only in case: Soap versus soap.
     */
    public static final String SUFFIX_SOAP = "Soap";

    // ===== JAVA ANNOTATIONS (for reflection) =====
    // Legacy Java EE (javax.*)
    public static final String ANNOTATION_JAVAX_WEBSERVICE = "javax.jws.WebService";
    /**
     * Each javax name has a jakarta twin with the same remainder after the root package, e.g.
     * javax.jws.WebService and jakarta.jws.WebService; both sets are needed to recognise either
     * API.
     */
    public static final String ANNOTATION_JAVAX_WEBSERVICE_CLIENT = "javax.jws.WebServiceClient";
    public static final String CLASS_JAVAX_WS_SERVICE = "javax.xml.ws.Service";

    // Jakarta EE (jakarta.*)
    public static final String ANNOTATION_JAKARTA_WEBSERVICE = "jakarta.jws.WebService";
    public static final String ANNOTATION_JAKARTA_WEBSERVICE_CLIENT = "jakarta.jws.WebServiceClient";
    public static final String CLASS_JAKARTA_WS_SERVICE = "jakarta.xml.ws.Service";

    // Package prefixes for annotation scanning
    public static final String PKG_JAKARTA_XML_BIND = "jakarta.xml.bind.annotation.";
    /**
     * Each prefix ends with a dot, so a startsWith test matches classes inside that package but
     * not in a sibling such as javax.jwsx.
     */
    public static final String PKG_JAVAX_XML_BIND = "javax.xml.bind.annotation.";
    public static final String PKG_JAKARTA_JWS = "jakarta.jws.";
    public static final String PKG_JAVAX_JWS = "javax.jws.";
    
    // ===== SOAP FAULT CONSTANTS =====
    public static final String ELEM_SOAP_FAULT = "Fault";
    /**
     * These are local element names with no namespace prefix.
     */
    public static final String ELEM_FAULTSTRING = "faultstring";
    public static final String ELEM_DETAIL = "detail";
    public static final String ELEM_ERRORSTRING = "errorstring";
    public static final String ELEM_ERRORCODE = "errorcode";
    public static final String ELEM_ROLES = "Roles";
    public static final String ELEM_GET_ROLE_COLLECTION = "GetRoleCollection";
    /**
     * Joining them gives "errorstring:" + "bad" + " errorcode:" + "5" = "errorstring:bad
     * errorcode:5"; the leading space in the second prefix is the only separator.
     */
    public static final String ERROR_PREFIX_ERRORSTRING = "errorstring:";
    public static final String ERROR_PREFIX_ERRORCODE = " errorcode:";
    
    // SOAP/XML parsing patterns
    public static final String SOAP_FAULT_ELEMENT_NS = "<soap:Fault>";
    /**
     * Neither fault tag contains the other, because ':' rather than '<' precedes Fault in the
     * prefixed form, so a text search needs both; a Fault tag carrying attributes matches neither.
     */
    public static final String SOAP_FAULT_ELEMENT = "<Fault>";
    public static final String XML_DECLARATION_PREFIX = "<?xml";
    /**
     * Has no closing '>', so it also matches an envelope tag that carries namespace attributes.
     */
    public static final String SOAP_ENVELOPE_ELEMENT = "<soap:Envelope";

    // ===== CXF/JAXB ERROR PATTERNS =====
    // Message fragments used to detect JAXB and CXF errors
    public static final String JAXB_ERROR_UNMARSHALLING = "Unmarshalling Error";
    /**
     * A case-sensitive contains does not find this inside "Unmarshalling Error" (lowercase m
     * there); a case-insensitive one does, so checking this fragment first would also catch
     * unmarshalling errors.
     */
    public static final String JAXB_ERROR_MARSHALLING = "Marshalling Error";
    public static final String JAXB_ERROR_UNEXPECTED_ELEMENT = "unexpected element";
    public static final String JAXB_ERROR_EXPECTED_NONE = "Expected elements are (none)";
    public static final String JAXB_ERROR_UNKNOWN_CONTEXT = "nor any of its super class is known to this context";
    /**
     * The trailing period is part of the fragment, so text without it will not match.
     */
    public static final String CXF_ERROR_COULD_NOT_SEND = "Could not send Message.";

    // ===== SERVICE-SPECIFIC PACKAGE PATTERNS =====
    public static final String PKG_PATTERN_SOAP_DIRECTORY = ".soap.directory";
    /**
     * Each pattern begins with a dot, so it matches a trailing package segment such as
     * x.soap.lists, but not a package that merely ends in "lists".
     */
    public static final String PKG_PATTERN_SOAP_LISTS = ".soap.lists";
    public static final String PKG_PATTERN_SOAP_DWS = ".soap.dws";

    // ===== CXF RESPONSE PARSING =====
    // Method names for response extraction
    public static final String METHOD_GET_CONTENT = "getContent";
    /**
     * Getter names can be built as this prefix plus an element name, e.g. get +
     * GetRoleCollectionResult gives getGetRoleCollectionResult.
     */
    public static final String METHOD_PREFIX_GET = "get";
    public static final String SUFFIX_RESULT = "Result";
    /**
     * The name of the org.w3c.dom.Node accessor, held as a string so that it can be looked up by
     * name.
     */
    public static final String METHOD_GET_NODE_NAME = "getNodeName";

    // ===== SHAREPOINT-SPECIFIC CLASS PATTERNS =====
    // Role collection class names
    public static final String CLASS_PATTERN_ROLE_COLLECTION_RESPONSE = "GetRoleCollectionResponse";
    /**
     * Equals ELEM_GET_ROLE_COLLECTION joined with SUFFIX_RESULT.
     */
    public static final String CLASS_PATTERN_ROLE_COLLECTION_RESULT = "GetRoleCollectionResult";
    /**
     * The same text appears in SHAREPOINT_INNER_CLASSES.
     */
    public static final String CLASS_ROLE_NAMES_XML = "RoleNamesXml";
}
