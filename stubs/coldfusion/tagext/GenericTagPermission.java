package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * Stand-in for the host server's class of this name: the permission to use a tag.
 */
public class GenericTagPermission extends BasicPermission {

    public GenericTagPermission(String tagName) {
        super(tagName);
    }
}
