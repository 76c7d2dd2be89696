package coldfusion.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the host server's class of this name: a CFML XML object, a list of DOM nodes
 * whose first node is the parsed document.
 */
public class XmlNodeList implements NodeList {

    private final List<Node> nodes = new ArrayList<Node>();

    public XmlNodeList(Document document, boolean caseSensitive) {
        nodes.add(document);
    }

    public Node getFirstNode() {
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public Node item(int index) {
        return index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
