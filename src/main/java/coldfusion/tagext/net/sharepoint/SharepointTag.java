package coldfusion.tagext.net.sharepoint;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.sharepoint.core.SharePointManager;
import coldfusion.sharepoint.core.SharePointOperationContext;
import coldfusion.sharepoint.exception.SharePointExceptionFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/**
 * CFML tag wrapper for SharePoint integration.
 *
 * <p><b>Purpose</b><br>
 * CFML entry point for SharePoint operations. Takes the attributes of
 * {@code <cfsharepoint>} tags, creates {@link SharePointOperationContext} and
 * {@link SharePointManager}, and delegates to
 * {@link SharePointManager#executeAction(String)}.
 */
public class SharepointTag extends GenericTag {

    protected String username = null;
    protected String password = null;
    protected String wsdl = null;
    protected String name = null;
    protected String action = null;
    protected String domain = null;
    protected java.util.Map login = null;
    protected java.util.Map params = new java.util.HashMap();
    protected String workstation = null;
    protected String authtype = null;
    protected String ntlmdomain = null;

    private static final GenericTagPermission tp =
    new GenericTagPermission("cfsharepoint");

    /**
     * Sets the SharePoint username for authentication.
     * @param username specify the username.
     */
    public void setUsername(String username) {
    	this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * Sets the password for the username provided.
     * @param password specify the password.
     */
    public void setPassword(String password) {
    	this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Specify the Sharepoint WSDL file's url.
     * Each service has separate WSDL file. Set the WSDL depending on the service being used.
     * @param	wsdl
     */
    public void setWsdl(String wsdl) {
    	this.wsdl = wsdl;
    }

    public String getWsdl() {
    	return this.wsdl;
    }

    /**
     * Specify the name of the variable that receives the returned data.
     * @param name The name of the variable that will receive the response.
     */
    public void setName(String name) {
    	this.name = name;
    }

    public String getName() {
    	return this.name;
    }

    /**
     * Specifies the domain of the user to connect to Sharepoint site.
     * @param domain
     *
     */
    public void setDomain(String domain) {
    	this.domain = domain;
    }

    public String getDomain() {
        return this.domain;
    }

    /**
     * A structure containing the details to connect to the Sharepoint site.
     * The structure contains the username, password and domain. If login is provided, the attributes
     * userName, password and domain are not required.
     * @param login
     */
    public void setLogin(java.util.Map login){
    	this.login = login;
    }

    public java.util.Map getLogin(){
    	return this.login;
    }

    /**
     * Sets parameters specific to corresponding actions.
     * @param params
     */
    public void setParams(java.util.Map params) {
    	this.params = params;
    }

    public java.util.Map getParams() {
    	return this.params;
    }

    /**
    * @param action Represents the action to be performed.
    */
    public void setAction(String action) {
    	this.action = action;
    }

    public String getAction() {
        return this.action;
    }

    protected Permission getPermission()
    {
    	return tp;
    }

    /**
     * The workstation used for NTLM authentication.
     * @return
     */
    public String getWorkstation() {
		return workstation;
	}

    /**
     * The workstation used for NTLM authentication.
     * Not allowed together with BASIC authentication.*/
	public void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	/**
	 * The type of authentication used:
	 *  - NTLM
	 *  - BASIC
	 *  - none
	 * @return
	 */
	 public String getAuthtype() {
		return authtype;
	}

	public void setAuthtype(String authtype) {
		this.authtype = authtype;
	}

	/**
	 * The domain name to be used for NTLM authentication.
	 * @return
	 */
	public String getNtlmdomain() {
		return ntlmdomain;
	}

	/**
	 * The domain name to be used for NTLM authentication.
	 */
	public void setNtlmdomain(String ntlmdomain) {
		this.ntlmdomain = ntlmdomain;
	}

	 public int doStartTag() {
        onTagStart();
        // A login map replaces all six credential fields. Keys missing from the map set their
        // fields to null, and a non-String value throws ClassCastException.
        if(login != null) {
            this.username   = (String) login.get("username");
            this.password   = (String) login.get("password");
            this.domain     = (String) login.get("domain");
            this.workstation = (String) login.get("workstation");
        	this.authtype    = (String) login.get("authtype");
        	this.ntlmdomain = (String) login.get("ntlmdomain");
        }
        // validate cfsharepoint params, after a login map has set them
        validateParams();

        // The context is built on every call. The tag does not keep it or the manager between
        // calls.
        SharePointOperationContext sp = new SharePointOperationContext(username, password, wsdl, action, domain, params, workstation, authtype, ntlmdomain);
        SharePointManager manager = new SharePointManager(sp, pageContext);
        manager.executeAction(name);

        // The auth type is recorded under "auth_type", and the values are passed through
        // convertUpperCase.
        List<TagAttribute> tagAttributes = captureAttributes(Arrays.asList("action", "domain", "ntlmdomain", "auth_type"), Arrays.asList(convertUpperCase(this.action), convertUpperCase(this.domain), convertUpperCase(this.ntlmdomain), convertUpperCase(this.authtype)));
        this.onTagEnd(tagAttributes);
        return SKIP_BODY;
    }
	private void validateParams() {
	        // This throws only when login and all three credential attributes are missing. Passing
	        // just a username gets past this check.
	        if(login == null && this.username == null && this.password == null && this.domain == null ){
	        	SharePointExceptionFactory.throwInvalidCredentialsException();
	        }
	        // A login map needs non-null username, password and domain. Workstation, authtype and
	        // ntlmdomain are optional.
	        if((login != null) && ((login.get("username") == null) ||  (login.get("password") == null) || (login.get("domain") == null))){
	        	SharePointExceptionFactory.throwInvalidLoginKeysException();
	        }
	        if(authtype!=null)
	        {
	        	// Matching ignores case, so "ntlm" and "Basic" are accepted.
	        	if(!authtype.equalsIgnoreCase("BASIC")&&
	        			!authtype.equalsIgnoreCase("NTLM")&&
	        			!authtype.equalsIgnoreCase("none"))
	        	{
	        		 SharePointExceptionFactory.throwInvalidAuthTypeException();
	        	}
	        	else if(authtype != null && "BASIC".equalsIgnoreCase(authtype)&& (ntlmdomain !=null || workstation !=null))
	        	{
	        		 SharePointExceptionFactory.throwBasicAuthAttributeException();
	        	}
	        }
    }

	 public void release() {
	        login = null;
	        username = null;
	        password = null;
	        name = null;
	        wsdl = null;
	        domain = null;
	        action = null;
	        // Params becomes null here, not the empty map the field starts with.
	        params = null;
	        authtype = null;
	        ntlmdomain = null;
	        workstation = null;
	  }
}
