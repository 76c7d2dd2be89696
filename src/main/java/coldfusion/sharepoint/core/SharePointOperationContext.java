/*
 * Carries one call's settings as plain fields from construction to the code that reads them. Only
 * wsdl can change afterwards, through setWsdl, so code reading it before and after that call can
 * see different values.
 */
package coldfusion.sharepoint.core;

import java.util.Map;

/**
 * The attributes of one {@code <cfsharepoint>} call, as SharepointTag passes them to
 * SharePointManager. The wsdl is set later when it is built from the domain.
 */
public class SharePointOperationContext {

	private String username;
	private String password;
	private String wsdl;
	private String action;
	private String domain;
	private Map<String, Object> params;
	private String workstation;
	private String authtype;
	private String ntlmdomain;

	public SharePointOperationContext(String username, String password, String wsdl, String action,
			String domain, Map params, String workstation, String authtype, String ntlmdomain) {

		this.username = username;
		this.password = password;
		this.wsdl = wsdl;
		this.action = action;
		this.domain = domain;
		// The raw Map is stored as given, with no copy and no type check. Its keys are therefore
		// assumed to be strings, and later changes by the caller show through getParams.
		this.params = params;
		this.workstation = workstation;
		this.authtype = authtype;
		this.ntlmdomain = ntlmdomain;
	}

	public String getUsername() {

		return username;
	}

	public String getPassword() {

		return password;
	}

	public String getWsdl() {

		return wsdl;
	}

	public void setWsdl(String wsdl) {

		this.wsdl = wsdl;
	}

	public String getAction() {

		return action;
	}

	public String getDomain() {

		return domain;
	}

	public Map<String, Object> getParams() {

		return params;
	}

	public String getWorkstation() {

		return workstation;
	}

	public String getAuthtype() {

		return authtype;
	}

	public String getNtlmdomain() {

		return ntlmdomain;
	}
}
