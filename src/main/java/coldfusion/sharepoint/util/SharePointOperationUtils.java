package coldfusion.sharepoint.util;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.ArrayUtil;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFNumber;
import coldfusion.runtime.Cast;
import coldfusion.runtime.StringFunc;
import coldfusion.runtime.Struct;
import coldfusion.sharepoint.exception.SharePointExceptionFactory;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.ServiceProxy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class for SharePoint SOAP operations. Handles XML result
 * processing, parameter conversion and parameter verification.
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked",
        "deprecation" })
public class SharePointOperationUtils {

    private Struct rootStruct = null;
    private Node rootNode = null;

    // The two bookkeeping keys that every node struct carries while it is being built.
    // cleanUpStruct strips them again before the struct is handed out.
    private static Set<String> EXTRAKEYSSET = getExtraKeysSet();

    public SharePointOperationUtils() {

    }

    // The root struct is stamped with the node's name and hash code up front, so that later
    // isNodeStruct checks can recognise it as the struct for this node.
    public SharePointOperationUtils(Node n) {
        this.rootNode = n;
        rootStruct = new Struct();
        populateNodeInfo(rootStruct, rootNode);
    }

    // Fills and returns the same rootStruct built by the constructor. A second call traverses
    // again into that same struct.
    public Struct constructResultStruct() {
        bfs(rootNode, rootStruct);
        return rootStruct;
    }

    /**
     * Applies Breadth-first Search to traverse the DOM and constructs a
     * structure with the nodes and the corresponding values. Each nodes holds
     * another flag called _CF_STRUCT_NAME - if has child nodes holds a
     * collection of structure (if more than one child). If there are no child
     * nodes (leaf node) - holds the CDATA value of the node. If the node has
     * attributes, they will also be present in the structure. At the end of
     * this method the structure will look like this:
     * 
     * { <Node1Name> = {<Node2Name1> = {
     * _CF_STRUCT_NAME="Node2Name1", <Node3Name> = {_CF_STRUCT_NAME="Node3Name",
     * <Node4Name> = Array1[{_CF_STRUCT_NAME=Node4Name1, Attr1=Attrval1},
     * {_CF_STRUCT_NAME=Node4Name2, Attr2=Attrval2}, {_CF_STRUCT_NAME=Node4Name3
     * }] }, <Node5Name> =
     * {_CF_STRUCT_NAME=Node5Name,Node5Name=Node5Value} }, <Node2Name2> =>
     * , <Node3Name> => }
     * 
     * @param rootNode
     * @param parentStruct
     */
    private void bfs(Node rootNode, Struct parentStruct) {
        LinkedList<Node> BFSLinkedList = new LinkedList<Node>();
        // for holding a reference of all structure node of the actual bfs node.
        // this set is directly manipulated by BFS Linked List
        LinkedList<Struct> structLinkedList = new LinkedList<Struct>();

        Struct curr = null;
        boolean hasChanged = false;
        // Nodes for which createStructNode gives null are skipped by descending through first
        // children. Such nodes are blank text, or an element whose only attribute is its own
        // namespace and which has at most one child. If the chain runs out, rootStruct keeps only
        // what the constructor put in it.
        while ((curr = createStructNode(rootNode)) == null) {
            hasChanged = true;
            rootNode = rootNode.getFirstChild();
            if (rootNode == null)
                return;
        }

        // The start node moved, so the root's name and hash code are overwritten with the new
        // node's. Otherwise isNodeStruct would never match the children of the node actually
        // traversed.
        if (hasChanged)
            populateNodeInfo(parentStruct, rootNode);

        // The start node's fields are merged straight into rootStruct rather than nested under a
        // key.
        addStructToParent(rootNode, curr, parentStruct, true);
        BFSLinkedList.addLast(rootNode);
        structLinkedList.addLast(parentStruct);

        Node node = null;
        // Node and struct queues are consumed in pairs. Each dequeued node's children are attached
        // to the struct dequeued with it. The loop ends when either queue is empty.
        while ((BFSLinkedList.size() != 0)
                && (structLinkedList.size() != 0)) {
            // Dequeue a vertex from queue
            node = BFSLinkedList.removeFirst();
            parentStruct = structLinkedList.removeFirst();
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                boolean isTextNode = false;
                Node childNode = childNodes.item(i);
                String nodeValue = childNode.getNodeValue();
                nodeValue = (nodeValue == null) ? nodeValue : nodeValue.trim();
                curr = createStructNode(childNode);

                // An element child attaches itself. A non-blank text child attaches its parent
                // element, because the text is that element's value. A blank text child gives null
                // and is skipped.
                Node n = (nodeValue == null) ? childNode
                        : (nodeValue.length() > 0) ? childNode
                                .getParentNode() : null;

                if ((n != null) && (curr != null)) {
                    // A node whose parent is the document node is also merged into rootStruct
                    // rather than nested.
                    boolean isRoot = n.equals(rootNode) || isRoot(n);
                    addStructToParent(n, curr, parentStruct, isRoot);
                    BFSLinkedList.addLast(childNode);
                }
                // Check whether all the grandchild nodes are text nodes.
                NodeList grandChildNodes = childNode.getChildNodes();
                for (int j = 0; j < grandChildNodes.getLength(); j++) {
                    isTextNode = isTextNode(grandChildNodes.item(j));
                    if (!isTextNode)
                        break;
                }
                // When every grandchild is text or CDATA, the child is paired with the current
                // struct instead of its own. Its text then reaches addChildStruct against that
                // struct and is copied into the child's existing entry rather than nesting one
                // level deeper. A child with no children leaves isTextNode false. A child that got
                // no struct was not queued, so no struct is queued for it either.
                if (isTextNode && null != parentStruct && curr != null) {
                    structLinkedList.addLast(parentStruct);
                } else if (curr != null)
                    structLinkedList.addLast(curr);
            }
        }
    }

    /**
     * Checks if the given node is a text node. A text node is a leaf node that
     * contains the node value.
     */
    private boolean isTextNode(Node n) {
        // Null counts as not a text node.
        if (n != null && ((n.getNodeType() == Node.TEXT_NODE) || (n
                .getNodeType() == Node.CDATA_SECTION_NODE)))
            return true;
        return false;
    }

    /**
     * Populate Node information like node name and node hash code in a Struct.
     * 
     * @param struct
     * @param node
     */
    private void populateNodeInfo(Struct struct, Node node) {
        // The hash code is stored next to the name so that siblings with the same local name stay
        // distinct.
        struct.put("_CF_STRUCT_NAME", node.getLocalName());
        struct.put("NODE_HASHCODE", node.hashCode());
    }

    // Adds the newly created struct to the corresponding parent struct.
    private void addStructToParent(Node n, Struct curr, Struct parentStruct,
            boolean isRoot) {
        // A non-root struct is attached only when n's parent is the node parentStruct was built
        // for. Otherwise it is not added anywhere.
        if (isRoot)
            rootStruct.putAll(curr);
        else if (isNodeStruct(n.getParentNode(), parentStruct))
            addChildStruct(n, curr, parentStruct);
    }

    // check if the node is the root node
    private boolean isRoot(Node n) {
        // n must have a parent. The match is by the DOM name "#document".
        return n.getParentNode().getNodeName().equals("#document");
    }

    // Adds the struct to the children of the parent. Builds the tree hierarchy.
    // Checks if there are any multiple nodes with the same name, and constructs
    // an array of sub nodes if any.
    private void addChildStruct(Node n, Struct curr, Struct parentStruct) {
        // A parent keeps its children under the key equal to its own _CF_STRUCT_NAME. Example:
        // {_CF_STRUCT_NAME="A", A=child}.
        String key = (String) parentStruct.get("_CF_STRUCT_NAME");
        Object obj = parentStruct.get(key);
        // First child: stored as a struct. The same node again: its value is copied in. A second
        // distinct node: the entry turns into an array of both. A value whose text is ">" is
        // replaced by the new struct. Any other existing value, such as text already stored under
        // the key, raises the invalid-object exception.
        if (obj != null) {
            Array newChildrenArray = new Array();
            if (obj instanceof Struct) {
                if (isNodeStruct(n, (Struct) obj))
                    copyNodeValue((Struct) obj, curr);
                else {
                    ArrayUtil.ArrayAppend(newChildrenArray, obj);
                    ArrayUtil.ArrayAppend(newChildrenArray, curr);
                    parentStruct.put(key, newChildrenArray);
                }
            } else if (obj instanceof Array) {
                boolean structNodeFound = false;
                for (Object o : (Array) obj) {
                    // Array entries are expected to be structs. If one matches the node, its value
                    // is filled in and nothing is appended.
                    Struct s = (Struct) o;
                    if (isNodeStruct(n, s)) {
                        structNodeFound = true;
                        copyNodeValue(s, curr);
                        break;
                    }
                }
                if (!structNodeFound)
                    ArrayUtil.ArrayAppend((Array) obj, curr);
            } else if (obj.toString().equals(">"))
                parentStruct.put(key, curr);
            else
                SharePointExceptionFactory
                        .throwInvalidObjectInStructException();
        } else
            parentStruct.put(key, curr);
    }

    // copies the node value of the new struct created to the original struct if
    // no value is present in the original struct.
    private void copyNodeValue(Struct orig, Struct curr) {
        // Fills the value only when orig has none, so the first value seen for a node is kept.
        Object nodeName = orig.get("_CF_STRUCT_NAME");
        if (nodeName != null && orig.get(nodeName) == null)
            orig.put(nodeName, curr.get(nodeName));
    }

    // Creates the structure node for the DOM Node.
    private Struct createStructNode(Node node) {
        // Element and document nodes (null value) get a struct of name, hash code and attributes,
        // which may be null. Non-blank text gets a value struct. Blank text gives null.
        String nodeValue = node.getNodeValue();
        Struct curr = null;
        if (nodeValue == null)
            curr = populateNodesWithAttrs(node);
        else if (nodeValue.trim().length() > 0)
            curr = populateNodesWithValues(node);
        return curr;
    }

    /*
     * check if the node is a struct node. Even if the node names are the same
     * ensure that the hash codes are the same to return true
     */
    private boolean isNodeStruct(Node n, Struct struct) {
        // Both bookkeeping keys must be present in the struct, and n must have a non-null local
        // name. A match needs both the same name and the same hash code.
        String structNodeName = (String) struct.get("_CF_STRUCT_NAME");
        int structHashcode = ((Integer) struct.get("NODE_HASHCODE"))
                .intValue();
        int nodeHashcode = n.hashCode();
        String nodeName = n.getLocalName();

        boolean isNameEqual = nodeName.equals(structNodeName);
        boolean isHashcodeEqual = (structHashcode == nodeHashcode);
        return isNameEqual && isHashcodeEqual;
    }

    /*
     * Populate a new node, with its name, hashcode and the attributes.
     */
    private Struct populateNodesWithAttrs(Node n) {
        Struct curr = new Struct();
        String nodeName = n.getLocalName();
        curr.put("_CF_STRUCT_NAME", nodeName);
        curr.put("NODE_HASHCODE", n.hashCode());

        NamedNodeMap attributes = n.getAttributes();
        if (attributes != null) {
            // An element whose single attribute carries its own namespace URI, and which has at
            // most one child, is treated as a wrapper with no struct of its own.
            if ((attributes.getLength() == 1)) {
                Node attribute = attributes.item(0);
                if (isNameSpaceAttribute(attribute, n)
                        && n.getChildNodes().getLength() <= 1)
                    return null;
            }
            populateAttributes(curr, attributes, n);
        }
        return curr;
    }

    /*
     * Checks if the attribute value of the attribute node has the NameSpace of
     * its parent node.
     */
    private boolean isNameSpaceAttribute(Node attributeNode, Node parentNode) {
        // Matches any attribute whose value equals the element's namespace URI, whatever the
        // attribute is called.
        if (attributeNode != null) {
            String attributeVal = attributeNode.getNodeValue();
            if (attributeVal != null
                    && attributeVal.equals(parentNode.getNamespaceURI()))
                return true;
        }
        return false;
    }

    /*
     * Populates the list of attributes of the given node.
     */
    public void populateAttributes(Struct curr, NamedNodeMap attributes, Node n) {
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attrNode = attributes.item(i);
            String nodeName = attrNode.getNodeName();
            if (!isNameSpaceAttribute(attrNode, n)) {
                String attributeValue = attrNode.getNodeValue();
                // Only the first run of digits followed by ";#" is removed, e.g. "12;#Title"
                // becomes "Title". Attributes carrying the element's namespace are left out.
                if (attributeValue != null)
                    curr.put(nodeName,
                            StringFunc.REReplace(attributeValue,
                                    "[0-9]+;#", "", "ONE", false));
            }
        }

    }

    /*
     * populates the structure node with the node values.
     */
    private Struct populateNodesWithValues(Node n) {
        Struct curr = new Struct();
        String nodeValue = n.getNodeValue();

        // A text or CDATA node is recorded under its parent element's name and hash code. That way
        // it merges into the parent's existing struct. Other node kinds with a non-blank value
        // give an empty struct.
        if ((n.getNodeType() == Node.TEXT_NODE)
                || (n.getNodeType() == Node.CDATA_SECTION_NODE)) {
            Node parentNode = n.getParentNode();
            int hashCode = parentNode.hashCode();
            String parentNodeName = parentNode.getLocalName();
            curr.put("_CF_STRUCT_NAME", parentNodeName);
            curr.put("NODE_HASHCODE", hashCode);
            curr.put(parentNodeName,
                    StringFunc.REReplace(nodeValue, "[0-9]+;#", "", "ONE",
                            false));
        }
        return curr;
    }

    /*
     * Traverses through the structure and will remove the extra nodes - for
     * example _CF_STRUCT_NAME , NODE_HASHCODE.
     */
    public void cleanUpStruct(Struct curr) {
        // Walks down the chain of children found under each struct's own _CF_STRUCT_NAME key. The
        // walk returns at the first struct that has no name, leaving any structs still queued
        // untouched.
        LinkedList<Struct> list = new LinkedList<Struct>();
        list.addLast(curr);
        while (list.size() > 0) {
            Struct temp = list.removeFirst();
            String childNodeName = (String) temp.get("_CF_STRUCT_NAME");
            if (childNodeName == null)
                return;
            Object childNode = temp.get(childNodeName);

            // A child holding nothing but the two bookkeeping keys came from an empty element, so
            // it is dropped rather than left as an empty struct.
            if (childNode instanceof Struct) {
                Struct node = (Struct) childNode;
                if (isExtraNode(node))
                    temp.remove(childNodeName);
                else
                    list.addLast(node);
            }

            else if (childNode instanceof Array) {
                Array arr = (Array) childNode;
                Array extraNodesArr = new Array();
                for (Object ob : arr) {
                    if (ob instanceof Struct) {
                        Struct node = (Struct) ob;
                        if (isExtraNode(node))
                            extraNodesArr.add(node);
                        else
                            list.addLast(node);
                    }
                }
                // Extra nodes are collected first and removed after the loop, so the array is not
                // changed while it is being iterated.
                arr.removeAll(extraNodesArr);

            }

            // The bookkeeping keys go last, because the name was needed above to find the child.
            removeExtraNodes(temp);
        }
    }

    // Remove the extra nodes.
    private void removeExtraNodes(Struct curr) {
        // Removal goes through the iterator so the key set can be changed during the walk.
        Iterator itr = curr.keySet().iterator();
        while (itr.hasNext()) {
            String structKey = (String) itr.next();
            if (EXTRAKEYSSET.contains(structKey))
                itr.remove();
        }

    }

    /*
     * Return a set for the extra nodes to be removed from the structure
     */
    private static Set<String> getExtraKeysSet() {
        Set<String> extraKeysSet = new HashSet<String>();
        extraKeysSet.add("_CF_STRUCT_NAME");
        extraKeysSet.add("NODE_HASHCODE");
        return extraKeysSet;
    }

    /*
     * Checks if the given Struct is an extra node.
     */
    @SuppressWarnings("rawtypes")
    private boolean isExtraNode(Struct curr) {
        Set keys = curr.keySet();
        // True only for a struct with exactly the two bookkeeping keys, that is, no attributes and
        // no value.
        return ((keys.size() == 2) && (keys.containsAll(EXTRAKEYSSET))) ? true
                : false;
    }
    
    /**
     * Modifies parameter values based on the operation and service information.
     * This method handles conversions for CXF binding, including:
     * - Boolean wrapper updates (CFBoolean -> native boolean)
     * - XmlNodeList -> Element conversion for XML parameters
     * - String array conversion
     * - UnsignedInt array conversion (primitive)
     * - UnsignedInt conversion (primitive)
     * - CFBoolean / CFNumber -> String conversion
     */
    @SuppressWarnings("rawtypes")
    public Map<String, Object> modifyParamValues(String action,
            ServiceProxy proxy, Map<String, Object> params) {

        // Classes and names are looked up for this action and the supplied parameter count. They
        // are read as index-aligned arrays.
        Class<?>[] classes = proxy.getOperationParamClasses(action,
                params.size());
        String[] paramNames = proxy.getOperationParamNames(action,
                params.size());

        // Without metadata, nothing is converted and the map goes out as supplied.
        if (classes == null || paramNames == null) {
            CFLogs.WEBSERVICE_LOG
                    .warn("Classes or paramNames is null - returning params unchanged");
            return params;
        }

        // The map is changed in place and the same map is returned. The order of checks matters: a
        // nested class in the SharePoint SOAP package named ArrayOfString is handled as an XML
        // wrapper, not as a string array.
        for (int i = 0; i < classes.length; i++) {
            Class<?> clazz = classes[i];

            if (isBoolean(clazz)) {
                Object obj = params.get(paramNames[i]);
                if (obj instanceof CFBoolean) {
                    // Only CFBoolean values are unwrapped. Any other value is left as it is.
                    params.put(paramNames[i], ((CFBoolean) obj).value);
                }
            } else if (isXmlInput(clazz)) {
                updateXmlInputValues(params, paramNames[i], clazz);
            } else if (isStringArray(clazz)) {
                updateStringArrayValues(params, paramNames[i], clazz);
            } else if (isUnsignedIntArray(clazz)) {
                updateUnsignedIntArrValues(params, paramNames[i], clazz);
            } else if (isUnsignedInt(clazz)) {
                updateUnsignedIntValues(params, paramNames[i], clazz);
            } else if (clazz == String.class) {
                Object obj = params.get(paramNames[i]);
                // For String parameters, CF numbers and booleans are sent as their text. Other
                // values pass through unchanged.
                if (obj instanceof CFBoolean || obj instanceof CFNumber) {
                    params.put(paramNames[i], obj.toString());
                }
            }
        }

        return params;
    }

    /** Checks if the parameter class is XML wrapper for CXF. */
    private boolean isXmlInput(Class<?> clazz) {
        // Both conditions are required: a nested class ("$" in the binary name) inside the
        // SharePoint SOAP package.
        String className = clazz.getName();

        // CXF XML wrapper classes only (nested classes in the SharePoint SOAP package)
        if (className.contains("$")
                && className.contains("com.microsoft.schemas.sharepoint.soap")) {
            CFLogs.WEBSERVICE_LOG
                    .debug("Detected CXF XML wrapper class: " + className);
            return true;
        }

        return false;
    }
    
    /** Checks if the parameter class is a String array type. */
    private boolean isStringArray(Class<?> clazz) {
        // Matched by simple name only, in any package.
        return clazz.getSimpleName().equals("ArrayOfString");
    }

    /** Checks if the parameter class is an unsignedInt array type. */
    private boolean isUnsignedIntArray(Class<?> clazz) {
        return clazz.getSimpleName().equals("ArrayOfUnsignedInt");
    }

    /** Checks if the parameter class is an unsignedInt type. */
    private boolean isUnsignedInt(Class<?> clazz) {
        // Exact match on the Axis UnsignedInt class name.
        return clazz.getName().equals("org.apache.axis.types.UnsignedInt");
    }

    private boolean isBoolean(Class<?> clazz) {
        // Covers both the boxed and the primitive boolean parameter types.
        return (clazz == Boolean.class) || (clazz == Boolean.TYPE);
    }

    /**
     * Converts XmlNodeList parameters to Element objects for
     * CXF DOM binding. Empty input is replaced by an empty wrapper instance.
     */
    private void updateXmlInputValues(Map<String, Object> params,
            String key, Class<?> clazz) {
        // Only an XmlNodeList or an empty string is accepted. Null, any other type and non-empty
        // strings all go to the invalid-input exception.
        Object obj = params.get(key);

        if (obj instanceof XmlNodeList) {
            XmlNodeList xmlNodeList = (XmlNodeList) obj;
            // Only the first node of the list is sent. Further nodes are ignored.
            if (xmlNodeList.getLength() > 0) {
                Node node = xmlNodeList.item(0);
                if (node instanceof Element) {
                    // Already an Element. Use it directly.
                    params.put(key, node);
                } else if (node instanceof Document) {
                    // Document wrapper? Get its root element.
                    Document doc = (Document) node;
                    // A whole document is replaced by its root element.
                    params.put(key, doc.getDocumentElement());
                } else {
                    // Fallback for other node types: use the node as is.
                    params.put(key, node);
                }
            } else {
                createEmptyWrapperInstance(params, key, clazz,
                        "Empty XmlNodeList");
            }
        } else if (obj instanceof String && ((String) obj).isEmpty()) {
            createEmptyWrapperInstance(params, key, clazz,
                    "Empty string");
        } else {
            SharePointExceptionFactory.throwInvalidInputTypeException(
                key, "XmlNodeList");
        }
    }

    private void createEmptyWrapperInstance(Map<String, Object> params,
            String key, Class<?> clazz, String context) {
        try {
            // Needs a no-arg constructor that can be called. On failure the parameter becomes
            // null, and only a debug line is logged.
            params.put(key, clazz.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            params.put(key, null);
            CFLogs.WEBSERVICE_LOG.debug(context + " for " + key
                    + ": instantiation failed");
        }
    }

    /**
     * Converts Array of Strings into SOAP string array object.
     * Wraps string array in proper CXF SOAP object structure.
     */
    private void updateStringArrayValues(Map<String, Object> params,
            String key, Class<?> clazz) {
        String[] strArray = null;

        Object value = params.get(key);
        // Any value other than a CF Array is rejected.
        if (value instanceof Array) {
            // Convert CF Array to Java String array
            Array arr = (Array) value;
            // The array is sized to the input. i moves on only for accepted items, which are
            // strings, CFBooleans and numbers.
            strArray = new String[arr.size()];
            int i = 0;
            for (Object ob : arr) {
                if (ob instanceof String)
                    strArray[i++] = (String) ob;
                else if (ob instanceof CFBoolean)
                    strArray[i++] = Cast._String((CFBoolean) ob);
                else if (ob instanceof Number)
                    strArray[i++] = Cast._String(ob);
                else
                    SharePointExceptionFactory
                            .throwInvalidInputTypeException(
                            key, "String Array");
            }
        } else {
            // Error: parameter must be Array
            SharePointExceptionFactory.throwInvalidInputTypeException(
                key, "String Array");
        }

        try {
            // Create ArrayOfString instance (stringList wrapper)
            Object modifiedParam = clazz.getDeclaredConstructor()
                    .newInstance();

            // For CXF: Get the list and add items
            try {
                // The list returned by getString is filled in place, so the wrapper has to return
                // its own backing list. Classes without the getter fall back to
                // setString(String[]).
                Method getterMethod = clazz.getMethod("getString");
                List<String> stringList = (List<String>) getterMethod
                        .invoke(modifiedParam);
                if (strArray != null) {
                    stringList.addAll(Arrays.asList(strArray));
                }
            } catch (NoSuchMethodException e) {
                // For Axis: Set the array directly
                Method method = clazz.getMethod("setString",
                        new Class[] { strArray != null ? strArray
                                .getClass() : null });
                method.invoke(modifiedParam, new Object[] { strArray });
            }

            params.put(key, modifiedParam);

        } catch (Exception e) {
            // Any reflection or instantiation failure is wrapped as a generic SharePoint
            // exception.
            SharePointExceptionFactory
                    .throwGenericSharePointException(e);
        }
    }

    /**
     * Converts a CF array (Array, List or Java array) of values to
     * ArrayOfUnsignedInt for CXF binding. Each item is converted to a Long value.
     */
    private void updateUnsignedIntArrValues(
            Map<String, Object> params, String key, Class<?> clazz) {
        Object value = params.get(key);
        List<Object> itemList = new ArrayList<Object>();

        // Extract items from CF Array, List, or Java array
        if (value instanceof Array) {
            // Accepts a CF Array, any List, or any Java array. Java arrays are read through
            // reflection, so primitive arrays work too.
            Array arr = (Array) value;
            for (Object ob : arr)
                itemList.add(ob);
        } else if (value instanceof List) {
            itemList.addAll((List<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            // Handle Java arrays (Object[], String[], etc.)
            int length = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < length; i++)
                itemList.add(java.lang.reflect.Array.get(value, i));
        } else {
            // Error: parameter must be Array, List or Java array
            SharePointExceptionFactory.throwInvalidInputTypeException(
                key, "UnsignedInt Array");
            return;
        }

        try {
            // Create ArrayOfUnsignedInt instance (unsignedInt wrapper)
            Object modifiedParam = clazz.getDeclaredConstructor()
                    .newInstance();

            // For CXF: Get the list and add items as Long values
            try {
                Method getterMethod = clazz.getMethod("getUnsignedInt");
                List<Long> intList = (List<Long>) getterMethod
                        .invoke(modifiedParam);

                for (Object ob : itemList) {
                    // Each item is cast to long, e.g. "42" becomes 42L. Negative values and text
                    // that does not parse are rejected.
                    if (ob instanceof String || ob instanceof CFBoolean
                            || ob instanceof Number
                            || ob instanceof Boolean) {
                        try {
                            long longVal = Cast._long(ob);
                            // Check for negative values
                            if (longVal < 0) {
                                SharePointExceptionFactory
                                        .throwInvalidInputTypeException(
                                        key, "UnsignedInt Array");
                            }
                            intList.add(longVal);
                        } catch (NumberFormatException nfe) {
                            SharePointExceptionFactory
                                    .throwInvalidInputTypeException(
                                    key, "UnsignedInt Array");
                        }
                    } else {
                        SharePointExceptionFactory
                                .throwInvalidInputTypeException(
                                key, "UnsignedInt Array");
                    }
                }

                // The wrapper replaces the parameter only when the getUnsignedInt getter exists.
                // Otherwise the value is left unchanged and only a debug line is logged.
                params.put(key, modifiedParam);
                CFLogs.WEBSERVICE_LOG
                        .debug(" Converted array to ArrayOfUnsignedInt for: "
                                + key + " (" + intList.size()
                                + " items)");

            } catch (NoSuchMethodException e) {
                CFLogs.WEBSERVICE_LOG
                        .debug("CXF getUnsignedInt() not found");
            }

        } catch (Exception e) {
            // Re-throw InvalidInputTypeException without wrapping
            if (e instanceof SharePointExceptionFactory.InvalidInputTypeException)
                throw (SharePointExceptionFactory.InvalidInputTypeException) e;
            // Invalid-input exceptions were rethrown as they are just above, so callers see the
            // specific error. Everything else is wrapped as generic.
            SharePointExceptionFactory
                    .throwGenericSharePointException(e);
        }
    }

    /**
     * Converts unsignedInt parameter to primitive long format. Handles
     * String, CFBoolean, Boolean and Number conversions.
     */
    private void updateUnsignedIntValues(Map<String, Object> params,
            String key, Class<?> clazz) {
        Object val = params.get(key);
        try {
            // Values of other types, including null, convert to null, so the parameter is set to
            // null.
            Object modifiedParam = convertToUnsignedInt(clazz, val);
            params.put(key, modifiedParam);
        } catch (Exception e) {
            SharePointExceptionFactory
                    .throwGenericSharePointException(e);
        }
    }

    private Object convertToUnsignedInt(Class<?> clazz, Object val)
            throws Exception {
        Object modifiedParam = null;
        // Check for Number, Boolean as well as String types
        if (val instanceof String || val instanceof CFBoolean
                || val instanceof Number || val instanceof Boolean) {
            // use _long to handle all types
            long longVal = Cast._long(val);
            modifiedParam = clazz.newInstance();
            // Long.TYPE makes getMethod find setValue(long) rather than setValue(Long). invoke
            // unboxes the Long that longVal is boxed to.
            Method method = clazz.getMethod("setValue", Long.TYPE);
            // Set the value in the class
            method.invoke(modifiedParam, longVal);
        }
        return modifiedParam;
    }

    /**
     * Validates operation parameters match expected parameter names and count
     * from the service definition.
     */
    public void verifyParams(ServiceProxy proxy, String action,
            Map<String, Object> params) {

        // Names are looked up for the count the caller actually supplied.
        String[] paramStrArray = proxy.getOperationParamNames(action,
                params.size());

        if ((paramStrArray == null) || (paramStrArray.length == 0)) {

            String[] actualParamNames = null;
            // No signature has the supplied count, so counts 0 to 15 are probed for any signature.
            // Example: an operation taking 2 parameters called with 3 is reported with its 2
            // expected names. Operations needing more than 15 parameters are not found by this
            // probe.
            for (int tryCount = 0; tryCount <= 15; tryCount++) {
                if (tryCount == params.size())
                    continue;
                actualParamNames = proxy.getOperationParamNames(action,
                        tryCount);
                if ((actualParamNames != null)
                        && (actualParamNames.length > 0)) {
                    break;
                }
            }
            if ((actualParamNames != null) && (actualParamNames.length > 0)) {
                SharePointExceptionFactory.throwInvalidParamsException(
                    actualParamNames, action);
            } else if (params.size() != 0) {
                // No signature was found and the caller passed parameters. Zero expected with zero
                // supplied passes.
                SharePointExceptionFactory.throwExcessParamsException(action);
            }
            // If both are zero, we don't throw an exception.

        } else {
            // We know how many parameters are expected.
            // Verify that they match what the user supplied.
            if (params.size() != paramStrArray.length) {
                SharePointExceptionFactory.throwInvalidParamsException(
                    paramStrArray, action);
            } else {
                verifyParamNames(params, paramStrArray, action);
            }
        }
    }

    /*
     * Compare the expected set of parameter names with the supplied parameter
     * names. The comparison ignores case.
     */
    private void verifyParamNames(Map<String, Object> params,
            String[] paramNamesArray, String action) {

        // Names are compared upper-cased, so case is ignored. Every supplied name must be among
        // the expected ones.
        ArrayList<String> paramList = new ArrayList<String>();
        for (String paramName : paramNamesArray)
            paramList.add(paramName.toUpperCase());

        ArrayList<String> cfparamList = new ArrayList<String>();
        for (String cfParam : params.keySet())
            cfparamList.add(cfParam.toUpperCase());

        // Check that every supplied parameter name is an expected one.
        if (!paramList.containsAll(cfparamList)) {
            // The user supplied incorrectly-named parameters.
            SharePointExceptionFactory.throwInvalidParamsException(
                paramNamesArray, action);
        }
    }
}
