/*
 * Gives the tests one lazily started site, shared by all of them. Its run method turns attribute
 * pairs into setter calls on a fresh SharepointTag, runs doStartTag, and reads back the struct
 * stored under result. The small helpers build the XML and array values some params need, and
 * flatten results for assertions.
 */
package coldfusion.tagext.net.sharepoint;

import coldfusion.runtime.Array;
import coldfusion.runtime.HostPageContext;
import coldfusion.runtime.Struct;
import coldfusion.server.CFService;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import sharepointsite.SharePointSite;

/**
 * Runs the tag as the start does, against one SharePoint stand-in started in-process on a free
 * port, with the stubs under a temporary folder.
 */
final class TagRunner {

    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static final String NTLM_DOMAIN = "CORP";

    private static SharePointSite site;

    /**
     * Synchronized so only one site is ever started. The first call points CFService._path at a
     * fresh temporary folder ending in a slash. Port 0 lets the system choose a free port, which
     * getPort then reports.
     */
    static synchronized String site() throws Exception {
        if (site == null) {
            CFService._path = Files.createTempDirectory("cfsharepoint").toString() + "/";
            site = new SharePointSite(0, USER, PASSWORD, NTLM_DOMAIN);
        }
        return "http://127.0.0.1:" + site.getPort();
    }

    /**
     * Runs the tag with the site, the account and name="result", then the given attribute names
     * and values (a null value leaves an attribute out; "params.X" fills params); returns the
     * page variable.
     */
    static Struct run(Object... attributes) throws Exception {
        // Defaults go in first, so a later pair with the same name replaces them. A pair with a
        // null value then removes that attribute in the loop below.
        Map<String, Object> all = new LinkedHashMap<String, Object>(Map.of("domain", site(), "username", USER,
                "password", PASSWORD, "name", "result"));
        // Pairs are read two at a time, so an odd count fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attributes.length; i += 2) {
            all.put((String) attributes[i], attributes[i + 1]);
        }
        SharepointTag tag = new SharepointTag();
        HostPageContext pageContext = new HostPageContext();
        tag.setPageContext(pageContext);
        Map<String, Object> params = new HashMap<String, Object>();
        for (Entry<String, Object> attribute : all.entrySet()) {
            String name = attribute.getKey();
            if (attribute.getValue() == null) {
                continue;
            } else if (name.startsWith("params.")) {
                // Seven is the length of params., so params.listName becomes listName.
                params.put(name.substring(7), attribute.getValue());
            } else if (name.equals("login")) {
                tag.setLogin((Map) attribute.getValue());
            } else {
                // Any other name maps to a String setter, for example ntlmdomain to setNtlmdomain.
                // A name with no such setter throws NoSuchMethodException.
                SharepointTag.class.getMethod("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                        String.class).invoke(tag, attribute.getValue());
            }
        }
        tag.setParams(params);
        try {
            tag.doStartTag();
            return (Struct) pageContext.getAttribute("result");
        } finally {
            // release runs even when doStartTag throws.
            tag.release();
        }
    }

    static XmlNodeList xml(String text) {
        return XmlProcessor.parse(text, true);
    }

    static Array array(String... items) {
        Array array = new Array();
        for (String item : items) {
            array.add(item);
        }
        return array;
    }

    /** Every value in a result, at any depth. */
    static List<Object> values(Object result) {
        List<Object> values = new ArrayList<Object>();
        if (result instanceof Map) {
            for (Object value : ((Map<?, ?>) result).values()) {
                values.addAll(values(value));
            }
        } else if (result instanceof Array) {
            for (Object value : (Array) result) {
                values.addAll(values(value));
            }
        } else {
            values.add(result);
        }
        return values;
    }

    static String unique(String prefix) {
        return prefix + System.nanoTime();
    }
}
