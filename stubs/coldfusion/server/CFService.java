package coldfusion.server;

import java.io.File;

/**
 * Stand-in for the host server's class of this name: the server's folder, taken from the system
 * property coldfusion.path, else a temporary folder. It ends in a separator.
 */
public class CFService {

    public static String _path = System.getProperty("coldfusion.path",
            new File(System.getProperty("java.io.tmpdir"), "cfsharepoint").getPath()) + File.separator;
}
