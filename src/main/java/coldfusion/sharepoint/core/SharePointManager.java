package coldfusion.sharepoint.core;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.server.XmlRpcService;
import coldfusion.sharepoint.exception.SharePointExceptionFactory;
import coldfusion.sharepoint.util.SharePointOperationUtils;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;
import coldfusion.xml.rpc.BadWsdlXMLException;
import coldfusion.xml.rpc.ServiceProxy;
import coldfusion.xml.rpc.ServiceProxyContext;

import jakarta.servlet.jsp.PageContext;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class SharePointManager {

	private SharePointOperationContext sp;
	private PageContext pc;

	public SharePointManager(SharePointOperationContext spObj, PageContext pc) {

		this.sp = spObj;
		this.pc = pc;
	}

	/* Entry point for invoking any web service actions */
	public void executeAction(String name) {

		/*
		 * 1. Populate wsdl name based on user provided entries and mapping metadata 2. Create
		 * instance of ServiceProxy 3. Validate user given params with wsdl mapped datatypes 4.
		 * Invoke relevant web method/action
		 */
		populateMappedWSDL();
		ServiceProxy proxy = getProxy();
		String action = sp.getAction();
		SharePointConfigManager config = SharePointConfigManager.getInstance();
		Map<String, String> customActionMap = config.getCustomActionMap();
		// Lowercased, like the wsdl lookup, so "createDWSFolder" is renamed to createfolder too.
		if (customActionMap.containsKey(action.toLowerCase())) {
			action = customActionMap.get(action.toLowerCase());
		}
		SharePointOperationUtils utils = new SharePointOperationUtils();
		utils.verifyParams(proxy, action, sp.getParams());
		Map<String, Object> params = utils.modifyParamValues(action, proxy, sp.getParams());
		Object response = proxy.invoke(action, params, pc);
		if (name != null) {
			populateResults(name, response);
		}
	}

	/* Returns an instance of relevent ServiceProxy object based on wsdl */
	private ServiceProxy getProxy() {

		ServiceProxy proxy = null;
		Map<String, String> props = new HashMap<String, String>();
		XmlRpcService xmlrpcService = ServiceFactory.getXmlRpcService();
		String username = sp.getUsername();
		String password = sp.getPassword();
		String authtype = sp.getAuthtype();
		String ntlmdomain = sp.getNtlmdomain();
		String workstation = sp.getWorkstation();
		if (username != null) {
			props.put(SharePointConstants.KEY_USERNAME, username);
		}
		if (password != null) {
			props.put(SharePointConstants.KEY_PASSWORD, password);
		}
		if (authtype != null) {
			props.put(SharePointConstants.KEY_AUTHTYPE, authtype);
		}
		if (ntlmdomain != null) {
			props.put(SharePointConstants.KEY_NTLMDOMAIN, ntlmdomain);
		}
		if (workstation != null) {
			props.put(SharePointConstants.KEY_WORKSTATION, workstation);
		}
		// Log authentication properties for debuging (mask sensitive values)
		if (CFLogs.WEBSERVICE_LOG.isDebugEnabled()) {
			CFLogs.WEBSERVICE_LOG.debug("Authentication properties: username="
					+ (username != null ? "***set***" : "null") + ", password="
					+ (password != null ? "***set***" : "null")
					+ ", keys=" + props.keySet());
		}
		boolean refresh = xmlrpcService.isRefreshWS(sp.getWsdl(), username, password);
		if (refresh) {
			props.put("refreshwsdl", "true");
		}
		try {
			ServiceProxyContext context = ServiceProxyContext.getInstance();
			// Version "3" is set on the shared context only around proxy creation.
			context.setVersion("3");
			proxy = xmlrpcService.getWebServiceProxy(sp.getWsdl(), props);
			context.clear();
		} catch (BadWsdlXMLException bwe) {
			// Sps service will be exposed to user as "search.asmx". Note when
			// user passes explicit wsdl location there is no way of figuring out
			// if its a search or spsearch. Internally processing this wsdl will
			// throw badwsdl exception. To handle this case we are retrying
			// again after changing given wsdl name to spsearch.asmx.
			String wsdl = sp.getWsdl().replaceFirst("(?i)/" + SharePointConstants.KEY_SEARCH + "\\.asmx",
					"/" + SharePointConstants.KEY_SPSEARCH + ".asmx");
			if (isMappedWS(sp.getAction(), SharePointConstants.KEY_SEARCH) && !wsdl.equals(sp.getWsdl())) {
				sp.setWsdl(wsdl);
				return getProxy();
			}
			SharePointExceptionFactory.throwUnimplementedActionException();
		}
		return proxy;
	}

	/*
	 * Retrieves the wsdl for a given action when it is not provided by user, built from the
	 * domain info.
	 */
	private void populateMappedWSDL() {

		String wsdl = sp.getWsdl();
		String action;
		if (wsdl == null) {
			SharePointConfigManager configManager = SharePointConfigManager.getInstance();
			action = sp.getAction().toLowerCase();
			String wsName;
			if ((wsName = configManager.getBaseMetaData().get(action)) != null
					|| (wsName = configManager.getSPSMetaData().get(action)) != null) {
				wsdl = new StringBuilder(sp.getDomain()).append("/_vti_bin/").append(wsName)
						.append("?wsdl").toString();
				if (!wsdl.toLowerCase().startsWith("http:")
						&& !wsdl.toLowerCase().startsWith("https:")) {
					wsdl = "http://" + wsdl;
				}
			} else {
				SharePointExceptionFactory.throwUnsupportedActionException(action);
			}
			sp.setWsdl(wsdl);
		}
	}

	/* Determines whether user action is meant for the passed web service */
	private boolean isMappedWS(String action, String wsName) {

		SharePointConfigManager configManager = SharePointConfigManager.getInstance();
		String name;
		if ((name = configManager.getSPSMetaData().get(action.toLowerCase())) != null) {
			wsName = wsName + ".asmx";
			return name.equals(wsName);
		}
		return false;
	}

	/*
	 * Manages respose from weservice as an xml and subsequent transformation of that xml into a
	 * coldfusion structure for result data
	 */
	private void populateResults(String name, Object response) {

		Struct rs = null;
		if (response == null) {
			rs = populateStatusResultSet();
		} else if (response instanceof String) {
			rs = parseString(response);
		} else {
			SharePointExceptionFactory.throwUnsupportedRespFormatException();
		}
		SharePointOperationUtils utils = new SharePointOperationUtils();
		utils.cleanUpStruct(rs);
		if (rs != null) {
			pc.setAttribute(name, rs);
		}
	}

	/*
	 * A null response is treated as success. This method populates its structure accordingly as
	 * {ResultFlag=SUCCESS}
	 */
	private Struct populateStatusResultSet() {

		Struct rs = new Struct();
		rs.put(SharePointConstants.KEY_RESULTFLAG, SharePointConstants.KEY_SUCCESS);
		return rs;
	}

	/*
	 * Resolves the response and construct the structure.
	 */
	private Struct parseString(Object response) {

		Struct rs = new Struct();
		String nodeName;
		if (XmlProcessor.IsXML((String) response)) {
			// create a xml document from given response
			XmlNodeList nodeList = XmlProcessor.parse((String) response, true);
			Node node = nodeList.getFirstNode();
			Node childNode = null;
			if (node != null) {
				// documentElement is first child of a document node in an XML
				// DOM.
				// we need list of children elements to construct the result.
				childNode = node.getFirstChild();
			} else {
				SharePointExceptionFactory.throwUnsupportedRespFormatException();
			}
			if (childNode == null) {
				SharePointExceptionFactory.throwUnsupportedRespFormatException();
			}
			SharePointOperationUtils utils = new SharePointOperationUtils(childNode);
			rs = utils.constructResultStruct();
			nodeName = ((String) rs.get(SharePointConstants.KEY_NODE_NAME)).toUpperCase();
		} else {
			nodeName = SharePointConstants.KEY_SUCCESS;
			rs.put(SharePointConstants.KEY_RESULT, response);
		}
		if (nodeName.equals(SharePointConstants.KEY_FAILURE)) {
			rs.put(SharePointConstants.KEY_RESULTFLAG, SharePointConstants.KEY_FAILURE);
		} else {
			rs.put(SharePointConstants.KEY_RESULTFLAG, SharePointConstants.KEY_SUCCESS);
		}
		return rs;
	}

}
