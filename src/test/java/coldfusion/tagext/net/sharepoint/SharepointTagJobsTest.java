/*
 * Runs each documented SharePoint job end to end against the in-process site through TagRunner.run
 * and checks the struct the tag stores. Small helpers build fixtures, and they call the tag
 * themselves. Every test makes its lists, folders, groups and search words unique with
 * TagRunner.unique, so tests sharing one site do not collide on names. Results are mostly checked
 * through TagRunner.values, which flattens a struct so a value can be found at any depth.
 */
package coldfusion.tagext.net.sharepoint;

import static coldfusion.tagext.net.sharepoint.TagRunner.NTLM_DOMAIN;
import static coldfusion.tagext.net.sharepoint.TagRunner.PASSWORD;
import static coldfusion.tagext.net.sharepoint.TagRunner.USER;
import static coldfusion.tagext.net.sharepoint.TagRunner.array;
import static coldfusion.tagext.net.sharepoint.TagRunner.run;
import static coldfusion.tagext.net.sharepoint.TagRunner.site;
import static coldfusion.tagext.net.sharepoint.TagRunner.unique;
import static coldfusion.tagext.net.sharepoint.TagRunner.values;
import static coldfusion.tagext.net.sharepoint.TagRunner.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Struct;
import coldfusion.sharepoint.exception.SharePointExceptionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One test a job of ../shared/JOBS.md, through SharepointTag.doStartTag(). */
class SharepointTagJobsTest {

    /**
     * These attribute pairs switch a call to NTLM. The with method puts them first, so later pairs
     * can still override them.
     */
    private static final String[] NTLM = { "authtype", "NTLM", "ntlmdomain", NTLM_DOMAIN, "workstation", "WS1" };

    /**
     * Creates a list through the tag and returns the title so calls can be chained; the template
     * number is passed on as a string.
     */
    static String addList(String title, int template) throws Exception {
        run("action", "addlist", "params.listName", title, "params.description", "made by a test",
                "params.templateID", String.valueOf(template));
        return title;
    }

    /**
     * Adds one item whose Title is the given text, as a Batch with a single New method. The text
     * goes into the XML unescaped, so it must not contain markup.
     */
    static void addItem(String list, String title) throws Exception {
        run("action", "updatelistitems", "params.listName", list, "params.updates", xml("<Batch><Method ID=\"1\" Cmd=\"New\">"
                + "<Field Name=\"Title\">" + title + "</Field></Method></Batch>"));
    }

    /**
     * Concatenates two attribute lists into the Object[] that run takes as its varargs array. For
     * example, NTLM's six entries plus four more give ten, in that order.
     */
    static Object[] with(String[] first, Object... rest) {
        Object[] all = new Object[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    @Test
    void lists() throws Exception {
        String list = addList(unique("Tasks"), 100);
        assertTrue(values(run("action", "getlistcollection")).contains(list));
        addItem(list, "Buy milk");
        // The title is stored as 10;#Bread, yet the assertion below expects Bread among the
        // values.
        addItem(list, "10;#Bread");
        // getlistitems insists on all seven params, so the unused ones are sent as empty strings.
        Struct items = run("action", "getlistitems", "params.listName", list, "params.viewName", "",
                "params.query", xml("<Query/>"), "params.viewFields", xml("<ViewFields><FieldRef Name=\"Title\"/></ViewFields>"),
                "params.rowLimit", "", "params.queryOptions", "", "params.webID", "");
        assertTrue(values(items).containsAll(java.util.List.of("Buy milk", "Bread")), items.toString());
        assertEquals("SUCCESS", items.get("ResultFlag"));
        // A delete answers with nothing but the ResultFlag.
        assertEquals(Map.of("ResultFlag", "SUCCESS"), run("action", "deletelist", "params.listName", list));
        assertTrue(!values(run("action", "getlistcollection")).contains(list));
    }

    @Test
    void documentWorkspaceFolders() throws Exception {
        String folder = unique("Shared Documents/Plans");
        assertEquals("SUCCESS", run("action", "createdwsfolder", "params.url", folder).get("ResultFlag"));
        // Creating the same folder twice does not throw. The failure comes back in the struct as
        // ERROR, with AlreadyExists as the error.
        Struct again = run("action", "createdwsfolder", "params.url", folder);
        assertEquals("ERROR", again.get("ResultFlag"));
        assertEquals("AlreadyExists", again.get("Error"));
        assertEquals("SUCCESS", run("action", "deletedwsfolder", "params.url", folder).get("ResultFlag"));
        // The action name is matched regardless of case, and the folder can be made again once it
        // has been deleted.
        assertEquals("SUCCESS", run("action", "createDWSFolder", "params.url", folder).get("ResultFlag"));
    }

    @Test
    void pictureLibraries() throws Exception {
        String library = addList(unique("Pictures"), 109);
        // The file content is given as a plain string and comes back Base64-encoded from download
        // below.
        run("action", "upload", "params.strListName", library, "params.strFolder", "", "params.bytes", "picture bytes",
                "params.fileName", "sky.png", "params.fOverWriteIfExist", "true");
        assertEquals("sky.png", run("action", "getimaginglistitems", "params.strListName", library,
                "params.strFolder", "").get("Name"));
        // itemFileNames must be a CFML array here; the checks test shows a plain string is
        // refused.
        Struct download = run("action", "download", "params.strListName", library, "params.strFolder", "",
                "params.itemFileNames", array("sky.png"), "params.type", "0", "params.fFetchOriginalIfNotAvailable", "true");
        assertEquals("picture bytes", new String(Base64.getDecoder().decode((String) download.get("File")), StandardCharsets.UTF_8));
    }

    /** Adds a group through the wsdl attribute and a new user to it; returns the user's login. */
    static String addUser() throws Exception {
        String group = unique("Team");
        // The doubled backslash puts a single backslash in the login.
        String login = unique("CORP\\bob");
        // addgroup is reached only through the wsdl attribute naming the UserGroup service;
        // anyWebMethodThroughWsdl shows the plain action is refused.
        run("action", "addgroup", "wsdl", site() + "/_vti_bin/UserGroup.asmx?wsdl", "params.groupName", group,
                "params.ownerIdentifier", USER, "params.ownerType", "user", "params.defaultUserLoginName", USER,
                "params.description", "a team");
        assertEquals("SUCCESS", run("action", "addusercollectiontogroup", "params.groupName", group, "params.usersInfoXml",
                xml("<Users><User LoginName=\"" + login + "\" Email=\"bob@example.com\" Name=\"Bob\" Notes=\"\"/></Users>"))
                .get("ResultFlag"));
        return login;
    }

    @Test
    void usersGroupsAndRoles() throws Exception {
        String login = addUser();
        Struct user = run("action", "getuserinfo", "params.userLoginName", login);
        assertEquals(login, user.get("LoginName"));
        assertEquals("bob@example.com", user.get("Email"));
        Struct roles = run("action", "getrolecollection", "params.roleNamesXml",
                xml("<Roles><Role Name=\"Read\"/><Role Name=\"Design\"/></Roles>"));
        // Only the two roles asked for come back, and Contribute is checked to be absent.
        assertTrue(values(roles).containsAll(java.util.List.of("Read", "Design")));
        assertTrue(!values(roles).contains("Contribute"));
    }

    @Test
    void views() throws Exception {
        String list = addList(unique("Tasks"), 100);
        String view = unique("Mine");
        // Unlike in getlistitems, rowLimit is given as XML here. The view's DisplayName is
        // expected to equal the requested name.
        assertEquals(view, run("action", "addview", "params.listName", list, "params.viewName", view,
                "params.viewFields", xml("<ViewFields><FieldRef Name=\"Title\"/></ViewFields>"), "params.query", xml("<Query/>"),
                "params.rowLimit", xml("<RowLimit>5</RowLimit>"), "params.type", "HTML", "params.makeViewDefault", "false")
                .get("DisplayName"));
        assertTrue(values(run("action", "getviewcollection", "params.listName", list)).contains(view));
    }

    /**
     * Searches for one word with a QueryPacket; the word is put into the XML unescaped.
     */
    static Struct search(String word) throws Exception {
        return run("action", "query", "params.queryXml", xml("<QueryPacket xmlns=\"urn:Microsoft.Search.Query\">"
                + "<Query><Context><QueryText type=\"STRING\">" + word + "</QueryText></Context></Query></QueryPacket>"));
    }

    @Test
    void searchRetriedOnSpsearch() throws Exception {
        String word = unique("zebra");
        // The title carries a 10;# prefix, yet the search below expects the text without it.
        addItem(addList(unique("Notes"), 100), "10;#Note on " + word);
        assertTrue(values(search(word)).contains("Note on " + word));
        // status gives the same answer with and without a wsdl attribute pointing at the Search
        // service.
        assertEquals(Map.of("Result", "ONLINE", "ResultFlag", "SUCCESS"), run("action", "status"));
        assertEquals(Map.of("Result", "ONLINE", "ResultFlag", "SUCCESS"),
                run("action", "status", "wsdl", site() + "/_vti_bin/Search.asmx?WSDL"));
    }

    @Test
    void anyWebMethodThroughWsdl() throws Exception {
        // Kept as Object[] so it can be passed to run directly as the varargs array itself, or
        // extended by with.
        Object[] addGroup = { "action", "addgroup", "params.groupName", unique("Group"), "params.ownerIdentifier", USER,
                "params.ownerType", "user", "params.defaultUserLoginName", USER, "params.description", "" };
        assertThrows(SharePointExceptionFactory.UnsupportedActionException.class, () -> run(addGroup));
        assertEquals(Map.of("ResultFlag", "SUCCESS"),
                run(with(new String[] { "wsdl", site() + "/_vti_bin/UserGroup.asmx?wsdl" }, addGroup)));
    }

    @Test
    void credentialsFromLoginStruct() throws Exception {
        String list = addList(unique("Tasks"), 100);
        // The null values remove run's default credential attributes, so the login struct is their
        // only source.
        assertTrue(values(run("username", null, "password", null, "domain", null, "action", "getlistcollection",
                "login", Map.of("username", USER, "password", PASSWORD, "domain", site()))).contains(list));
    }

    @Test
    void ntlmAuthentication() throws Exception {
        String list = addList(unique("Tasks"), 100);
        assertTrue(values(run(with(NTLM, "action", "getlistcollection"))).contains(list));
        String word = unique("zebra");
        // The title holds a newline and indentation, which the search below must give back
        // unchanged.
        run(with(NTLM, "action", "updatelistitems", "params.listName", list, "params.updates", xml("<Batch>"
                + "<Method ID=\"1\" Cmd=\"New\"><Field Name=\"Title\">" + word + "\n  on two lines</Field></Method></Batch>")));
        assertTrue(values(search(word)).contains(word + "\n  on two lines"));
        // A wrong username under NTLM is expected to fail with a message mentioning 401.
        Exception refused = assertThrows(RuntimeException.class,
                () -> run(with(NTLM, "username", "mallory", "action", "getlistcollection")));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());
    }

    @Test
    void basicAuthenticationOnCxfAndDirectSoap() throws Exception {
        String list = addList(unique("Tasks"), 100);
        assertTrue(values(run("authtype", "BASIC", "action", "getlistcollection")).contains(list));
        // GetUserInfo's answer does not bind to the CXF stubs, so it is fetched again as direct SOAP.
        String login = addUser();
        assertEquals(login, run("authtype", "BASIC", "action", "getuserinfo", "params.userLoginName", login).get("LoginName"));
        Exception refused = assertThrows(RuntimeException.class,
                () -> run("authtype", "BASIC", "password", "wrong", "action", "getlistcollection"));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());
    }
}
