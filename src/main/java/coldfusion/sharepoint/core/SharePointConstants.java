package coldfusion.sharepoint.core;

/**
 * Values are shared by the authentication properties and the XML-to-struct result conversion.
 */
public final class SharePointConstants {

	// Constants used as key value pair for retrieving its value from
	// authentication properties passed through weservice.
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_DOMAIN = "domain";
	public static final String KEY_WORKSTATION = "workstation";
	public static final String KEY_AUTHTYPE = "authtype";
	public static final String KEY_NTLMDOMAIN = "ntlmdomain";

	// Auth type constants
	public static final String AUTH_TYPE_BASIC = "BASIC";
	public static final String AUTH_TYPE_NTLM = "NTLM";
	public static final String AUTH_TYPE_NONE = "none";

	
	// Constants used as tag literal for xml processing or constructing structure
	public static final String KEY_NODE_NAME = "_CF_STRUCT_NAME";
	public static final String KEY_TEXT = "#text";
	public static final String KEY_CDATA = "#cdata-section";
	public static final String KEY_PARENT = "_CF_PARENT_STRUCT_NAME";
	public static final String KEY_CHILDREN = "_children";
	public static final String KEY_HASHCODE = "NODE_HASHCODE";
	public static final String ROOTPARENTNAME = "#document";
	public static final String KEY_RESULTFLAG = "ResultFlag";
	public static final String KEY_RESULT = "Result";
	public static final String KEY_SUCCESS = "SUCCESS";
	/**
	 * Compared with the uppercased root element name, so a root element named "Error" in any case
	 * marks the result as failed.
	 */
	public static final String KEY_FAILURE = "ERROR";

	/**
	 * On retry, getProxy replaces the service name KEY_SEARCH.asmx in the wsdl URL, in any case,
	 * with KEY_SPSEARCH.asmx.
	 */
	public static final String KEY_SEARCH = "search";
	public static final String KEY_SPSEARCH = "spsearch";

	// private constructor so that it doesnt get instantiated.
	private SharePointConstants() {

		throw new AssertionError("SharePointConstants is a utility class and should not be instantiated");
	}

}
