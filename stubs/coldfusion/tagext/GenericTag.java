package coldfusion.tagext;

import coldfusion.log.CFLogs;
import coldfusion.monitor.beans.TagAttribute;

import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's class of this name: the base of CFML tags, whose start and end
 * are reported to the server's monitor, here as a log line.
 */
public class GenericTag extends TagSupport {

    protected void onTagStart() {
        CFLogs.WEBSERVICE_LOG.debug("tag start: " + getClass().getSimpleName());
    }

    protected void onTagEnd(List<TagAttribute> attributes) {
        CFLogs.WEBSERVICE_LOG.debug("tag end: " + getClass().getSimpleName() + " " + attributes);
    }

    /** Pairs each name with the value at the same position. */
    protected List<TagAttribute> captureAttributes(List<String> names, List<String> values) {
        List<TagAttribute> attributes = new ArrayList<TagAttribute>();
        for (int i = 0; i < names.size(); i++) {
            attributes.add(new TagAttribute(names.get(i), values.get(i)));
        }
        return attributes;
    }

    protected String convertUpperCase(String value) {
        return value == null ? null : value.toUpperCase();
    }
}
