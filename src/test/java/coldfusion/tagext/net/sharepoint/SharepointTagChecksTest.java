/*
 * Drives the tag through TagRunner.run with bad attributes and asserts which exception type the
 * tag throws. It also checks fields that exception carries, such as the action name, the expected
 * parameter names or the expected input type. The last test reaches the site instead and checks
 * that a SharePoint fault's text gets into the exception message on both the default and the NTLM
 * path.
 */
package coldfusion.tagext.net.sharepoint;

import static coldfusion.tagext.net.sharepoint.TagRunner.NTLM_DOMAIN;
import static coldfusion.tagext.net.sharepoint.TagRunner.PASSWORD;
import static coldfusion.tagext.net.sharepoint.TagRunner.USER;
import static coldfusion.tagext.net.sharepoint.TagRunner.run;
import static coldfusion.tagext.net.sharepoint.TagRunner.unique;
import static coldfusion.tagext.net.sharepoint.TagRunner.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.sharepoint.exception.SharePointExceptionFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 11 and 12: the checks of the tag's input, and SharePoint's faults. */
class SharepointTagChecksTest {

    @Test
    void tagRefusesMissingOrConflictingCredentials() {
        // A null value makes run drop the attribute, so domain, username and password all go
        // missing, although run normally supplies them.
        assertThrows(SharePointExceptionFactory.InvalidCredentialsException.class,
                () -> run("domain", null, "username", null, "password", null, "action", "getlistcollection"));
        // The login struct lacks a password, while run still sets its default username, password
        // and domain attributes.
        assertThrows(SharePointExceptionFactory.InvalidLoginKeysException.class,
                () -> run("login", Map.of("username", USER, "domain", "http://127.0.0.1"), "action", "getlistcollection"));
        assertThrows(SharePointExceptionFactory.InvalidAuthTypeException.class,
                () -> run("authtype", "kerberos", "action", "getlistcollection"));
        // The password is the default one again, so only the workstation makes this BASIC call
        // invalid.
        assertThrows(SharePointExceptionFactory.InvalidBasicAuthAttributeException.class,
                () -> run("authtype", "BASIC", "workstation", "WS1", "password", PASSWORD, "action", "getlistcollection"));
    }

    @Test
    void actionAndParamsAreCheckedAgainstTheService() {
        assertEquals("nosuchaction", assertThrows(SharePointExceptionFactory.UnsupportedActionException.class,
                () -> run("action", "nosuchaction")).action);
        // deletelist is given list instead of listName, and the exception names the parameter it
        // expects.
        SharePointExceptionFactory.InvalidParamsException misnamed = assertThrows(
                SharePointExceptionFactory.InvalidParamsException.class,
                () -> run("action", "deletelist", "params.list", "Tasks"));
        assertEquals("listName", misnamed.paramNames);
        // Only listName is given, yet paramNames lists all seven names of getlistitems in this
        // order, not just the six missing ones.
        assertEquals("listName,viewName,query,viewFields,rowLimit,queryOptions,webID", assertThrows(
                SharePointExceptionFactory.InvalidParamsException.class,
                () -> run("action", "getlistitems", "params.listName", "Tasks")).paramNames);
        // getlistcollection takes no params, so even a single one is in excess.
        assertThrows(SharePointExceptionFactory.ExcessParamsException.class,
                () -> run("action", "getlistcollection", "params.listName", "Tasks"));
    }

    @Test
    void xmlAndArrayParamsRefusePlainStrings() {
        SharePointExceptionFactory.InvalidInputTypeException xmlParam = assertThrows(
                SharePointExceptionFactory.InvalidInputTypeException.class,
                () -> run("action", "updatelistitems", "params.listName", "Tasks", "params.updates", "<Batch/>"));
        assertEquals("updates", xmlParam.param);
        assertEquals("XmlNodeList", xmlParam.type);
        // itemFileNames is a plain string here; TagRunner.array builds the form the download test
        // passes.
        assertEquals("String Array", assertThrows(SharePointExceptionFactory.InvalidInputTypeException.class,
                () -> run("action", "download", "params.strListName", "Pictures", "params.strFolder", "",
                        "params.itemFileNames", "sky.png", "params.type", "0", "params.fFetchOriginalIfNotAvailable", "true"))
                .type);
    }

    @Test
    void sharePointFaultsCarryErrorstringAndErrorcode() {
        // The nanoTime suffix gives a name that no list on the site has.
        String list = unique("Missing");
        String onCxf = assertThrows(RuntimeException.class,
                () -> run("action", "deletelist", "params.listName", list)).getMessage();
        assertTrue(onCxf.contains("errorstring:List does not exist") && onCxf.contains("errorcode:0x82000006"), onCxf);
        // The group name is fresh, so SharePoint reports it as not found, and the message must
        // carry that fault's text and code.
        String onNtlm = assertThrows(RuntimeException.class, () -> run("authtype", "NTLM", "ntlmdomain", NTLM_DOMAIN,
                "action", "addusercollectiontogroup", "params.groupName", unique("Missing"),
                "params.usersInfoXml", xml("<Users><User LoginName=\"x\" Email=\"\" Name=\"\" Notes=\"\"/></Users>")))
                .getMessage();
        assertTrue(onNtlm.contains("errorstring:Group cannot be found.") && onNtlm.contains("errorcode:0x80131600"), onNtlm);
    }
}
