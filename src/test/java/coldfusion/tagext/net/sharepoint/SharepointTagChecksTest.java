package coldfusion.tagext.net.sharepoint;

import static coldfusion.tagext.net.sharepoint.TagRunner.PASSWORD;
import static coldfusion.tagext.net.sharepoint.TagRunner.USER;
import static coldfusion.tagext.net.sharepoint.TagRunner.run;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.sharepoint.exception.SharePointExceptionFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 11: the checks of the tag's input. */
class SharepointTagChecksTest {

    @Test
    void tagRefusesMissingOrConflictingCredentials() {
        assertThrows(SharePointExceptionFactory.InvalidCredentialsException.class,
                () -> run("domain", null, "username", null, "password", null, "action", "getlistcollection"));
        assertThrows(SharePointExceptionFactory.InvalidLoginKeysException.class,
                () -> run("login", Map.of("username", USER, "domain", "http://127.0.0.1"), "action", "getlistcollection"));
        assertThrows(SharePointExceptionFactory.InvalidAuthTypeException.class,
                () -> run("authtype", "kerberos", "action", "getlistcollection"));
        assertThrows(SharePointExceptionFactory.InvalidBasicAuthAttributeException.class,
                () -> run("authtype", "BASIC", "workstation", "WS1", "password", PASSWORD, "action", "getlistcollection"));
    }
}
