/*
 * Holds the five values given to the constructor, and each getter returns its value unchanged.
 */
package coldfusion.xml.rpc;

/**
 * Stand-in for the host server's class of this name: the credentials of a web service call.
 */
public class CFUserCredential {

    private final String username;
    private final String password;
    private final String authtype;
    private final String workstation;
    private final String domain;

    public CFUserCredential(String username, String password, String authtype, String workstation, String domain) {
        this.username = username;
        this.password = password;
        this.authtype = authtype;
        this.workstation = workstation;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthtype() {
        return authtype;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getDomain() {
        return domain;
    }
}
