package example;

import coldfusion.runtime.Array;
import coldfusion.runtime.HostPageContext;
import coldfusion.tagext.net.sharepoint.SharepointTag;
import coldfusion.xml.XmlProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the host server's part for one {@code <cfsharepoint>} call: the attributes come from the
 * command line as name=value ({@code params.X=...} and {@code login.X=...} fill those structs), a
 * value that looks like XML becomes an XML object and {@code [a,b]} a CFML array. Prints the
 * page variable that the name attribute gives.
 */
public class RunTag {

    public static void main(String[] args) throws Exception {
        SharepointTag tag = new SharepointTag();
        HostPageContext pageContext = new HostPageContext();
        tag.setPageContext(pageContext);
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> login = new HashMap<String, Object>();
        for (String arg : args) {
            String name = arg.substring(0, arg.indexOf('='));
            String value = arg.substring(arg.indexOf('=') + 1);
            if (name.startsWith("params.")) {
                params.put(name.substring(7), toValue(value));
            } else if (name.startsWith("login.")) {
                login.put(name.substring(6), value);
            } else {
                SharepointTag.class.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                        String.class).invoke(tag, value);
            }
        }
        tag.setParams(params);
        if (!login.isEmpty()) {
            tag.setLogin(login);
        }
        try {
            tag.doStartTag();
            System.out.println(pageContext.getAttribute(tag.getName()));
        } catch (RuntimeException e) {
            System.out.println(e.getClass().getName() + ": " + e.getMessage());
            System.exit(1);
        } finally {
            tag.release();
        }
    }

    /** As the host's XmlParse and array literals would give them. */
    static Object toValue(String value) {
        if (value.startsWith("<") && XmlProcessor.IsXML(value)) {
            return XmlProcessor.parse(value, true);
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            Array array = new Array();
            for (String item : value.substring(1, value.length() - 1).split(",")) {
                array.add(item.trim());
            }
            return array;
        }
        return value;
    }
}
