package coldfusion.sharepoint.util;

import coldfusion.log.CFLogs;
import coldfusion.server.StringFormatter;
import coldfusion.sharepoint.cxf.config.SharePointCxfConstants;
import coldfusion.util.XmlUtils;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * Utility class for XML/DOM operations specific to SharePoint integration.
 *
 * <p><b>ClassLoader handling</b><br>
 * {@link #nodeToString(Node)} sets the TCCL to this class's loader during DOM operations
 * and restores the previous loader afterwards.
 */
public class SharePointXmlUtils {

    private SharePointXmlUtils() { }

    /**
     * Serializes a DOM Node to its XML string representation.
     *
     * <p><b>Implementation notes</b><br>
     * <ul>
     *   <li>Sets TCCL to this class's loader during JAXP operations</li>
     *   <li>Uses {@link javax.xml.transform.Transformer} as primary method, falls back to DOM Level 3 LS API</li>
     *   <li>Restores original TCCL after operation (even on exception)</li>
     * </ul>
     *
     * @param node the DOM node to serialize (Element, Text, etc.)
     * @param indent whether to format with indentation ("yes" for indent mode)
     * @return XML string representation, or null if node is null
     * @throws Exception if serialization fails
     */
    public static String nodeToString(Node node, boolean indent) throws Exception {
        if (node == null) {
            return null;
        }

        // Set TCCL to this class's loader during DOM operations
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // Point the TCCL at this class's loader so the JAXP factory lookup below resolves through
        // it. The finally block puts the caller's loader back on every path.
        Thread.currentThread().setContextClassLoader(SharePointXmlUtils.class.getClassLoader());
        try {
            // First try JAXP Transformer
            StringWriter sw = new StringWriter();
            javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = tf.newTransformer();
            // No XML declaration, so each result is a bare fragment that can be appended to
            // others, as serializeSharePointInnerClass does with list items.
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, indent ? "yes" : "no");
            transformer.transform(new javax.xml.transform.dom.DOMSource(node),
                    new javax.xml.transform.stream.StreamResult(sw));
            return sw.toString();
        } catch (Throwable t) {
            // Fallback: DOM Level 3 LS API
            try {
                // A Document node has no owner document, and getFeature can return null. The
                // resulting NullPointerException lands in the inner catch like any other fallback
                // failure.
                DOMImplementationLS impl = (DOMImplementationLS) node.getOwnerDocument()
                        .getImplementation().getFeature("LS", "3.0");
                LSSerializer ser = impl.createLSSerializer();
                ser.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
                if (indent) {
                    ser.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
                }
                return ser.writeToString(node);
            } catch (Throwable ignored) {
                // The fallback's own failure is dropped and the Transformer failure is what
                // surfaces. A non-Exception Throwable is wrapped so the throws clause holds.
                if (t instanceof Exception) {
                    throw (Exception) t;
                }
                throw new Exception("Failed to serialize node: " + t.getMessage(), t);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Serializes a DOM Node to its XML string representation without indentation.
     *
     * @param node the DOM node to serialize
     * @return XML string representation, or null if node is null
     * @throws Exception if serialization fails
     */
    public static String nodeToString(Node node) throws Exception {
        return nodeToString(node, false);
    }

    /**
     * Parses an XML string into an org.w3c.dom.Element.
     *
     * @param xml the XML string to parse
     * @return the root Element, or null if parsing fails
     */
    public static Element parseStringToElement(String xml) {
        try {
            // Any failure is logged and turns into null, including a null xml, which makes the
            // StringReader constructor throw.
            DocumentBuilderFactory dbf = XmlUtils.createSecureDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            coldfusion.log.CFLogs.WEBSERVICE_LOG.warn("parseStringToElement failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Escapes XML special characters using CF's StringFormatter.
     *
     * @param text the text to escape
     * @return the escaped text, or empty string if null
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return StringFormatter.xmlFormat(text);
    }

    /**
     * Capitalizes the first letter of a string for property name conversion.
     *
     * @param text the text to capitalize
     * @return the text with first letter uppercase
     */
    public static String capitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first char changes, e.g. "title" becomes "Title" and "Title" stays as it is.
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    // SharePoint inner class detection

    /**
     * Checks if a Class represents a SharePoint inner class that requires
     * special serialization handling.
     *
     * <p><b>Detection logic</b><br>
     * A class is considered a SharePoint inner class if:
     * <ul>
     *   <li>Its name contains {@code com.microsoft.schemas.sharepoint.soap}</li>
     *   <li>It is an inner class (has an enclosing class)</li>
     *   <li>Its simple name is in {@link SharePointCxfConstants#SHAREPOINT_INNER_CLASSES}</li>
     * </ul>
     *
     * @param clazz the class to check
     * @return true if this is a SharePoint inner class
     */
    public static boolean isSharePointInnerClass(Class<?> clazz) {
        if (clazz == null) {
            return false;
        }
        String className = clazz.getName();
        // All three conditions must hold, so a top-level class in that package, or an inner class
        // not listed in SHAREPOINT_INNER_CLASSES, returns false.
        return className.contains("com.microsoft.schemas.sharepoint.soap")
                && clazz.getEnclosingClass() != null
                && SharePointCxfConstants.SHAREPOINT_INNER_CLASSES.contains(clazz.getSimpleName());
    }

    /**
     * Checks if an object (instance) is a SharePoint inner class.
     *
     * @param value the object to check
     * @return true if this is a SharePoint inner class instance
     */
    public static boolean isSharePointInnerClass(Object value) {
        if (value == null) {
            return false;
        }
        return isSharePointInnerClass(value.getClass());
    }

    /**
     * Serializes a SharePoint inner class object to its DOM string representation
     * using its field annotations to find the @XmlAnyElement content.
     *
     * <p><b>Implementation</b><br>
     * Scans for a field annotated with {@code @XmlAnyElement}, retrieves its value,
     * and serializes the DOM Nodes contained in it when it is a List.
     *
     * @param value the SharePoint inner class object
     * @return the DOM string representation, or empty string if not found
     */
    public static String serializeSharePointInnerClass(Object value) throws Exception {
        if (value == null) {
            return "";
        }

        // Find field with @XmlAnyElement to get DOM content
        for (java.lang.reflect.Field field : value.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(jakarta.xml.bind.annotation.XmlAnyElement.class)) {
                // The annotated field may be private.
                field.setAccessible(true);
                Object content = field.get(value);
                if (content == null) {
                    return "";
                }

                // Convert DOM Node(s) to String
                if (content instanceof java.util.List<?> list) {
                    if (list.isEmpty()) {
                        return "";
                    }
                    StringBuilder sb = new StringBuilder();
                    // Items that are not DOM Nodes are skipped without notice. Each Node is
                    // serialized without indentation and appended with no separator.
                    for (Object item : list) {
                        if (item instanceof Element elem) {
                            sb.append(nodeToString(elem));
                        } else if (item instanceof Node node) {
                            sb.append(nodeToString(node));
                        }
                    }
                    return sb.toString();
                }
            }
        }

        CFLogs.WEBSERVICE_LOG.warn("No @XmlAnyElement field found in " + value.getClass().getSimpleName());
        return "";
    }

    // System Property Management; an empty Optional records a property that was not set before
    private static final java.util.Map<String, java.util.Optional<String>> originalPropertyValues = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Volatile makes the flag visible across threads. Checking it and then marking it are separate
     * steps, not one atomic action.
     */
    private static volatile boolean cxfLoggingConfigured = false;

    /**
     * Sets a system property while backing up the original value for later restoration.
     *
     * @param propertyName the system property name
     * @param value the value to set
     */
    public static void setSystemPropertyWithBackup(String propertyName, String value) {
        if (propertyName == null) {
            return;
        }
        // computeIfAbsent keeps only the first backup. If the property was "a" and is then set to
        // "b" and "c", restoring gives back "a".
        originalPropertyValues.computeIfAbsent(propertyName, k -> java.util.Optional.ofNullable(System.getProperty(k)));
        // A null value makes System.setProperty throw, and the backup is already recorded at that
        // point.
        System.setProperty(propertyName, value);
    }

    /**
     * Restores a system property to its original value (before {@link #setSystemPropertyWithBackup}).
     *
     * @param propertyName the system property name
     */
    public static void restoreSystemProperty(String propertyName) {
        if (propertyName == null) {
            return;
        }
        // The backup is removed, so a second restore or a restore with no backup clears the
        // property instead.
        java.util.Optional<String> originalValue = originalPropertyValues.remove(propertyName);
        if (originalValue == null || originalValue.isEmpty()) {
            System.clearProperty(propertyName);
        } else {
            System.setProperty(propertyName, originalValue.get());
        }
    }

    /**
     * Restores all system properties that were modified by {@link #setSystemPropertyWithBackup}.
     */
    public static void restoreAllSystemProperties() {
        // The ConcurrentHashMap key view tolerates the removals made by restoreSystemProperty
        // during this loop.
        for (String propertyName : originalPropertyValues.keySet()) {
            restoreSystemProperty(propertyName);
        }
        // Reset together with the restore, so isCxfLoggingConfigured reports false once the
        // properties are reverted.
        cxfLoggingConfigured = false;
    }

    /**
     * Returns whether CXF logging configuration has been applied.
     *
     * @return true if CXF logging properties are configured
     */
    public static boolean isCxfLoggingConfigured() {
        return cxfLoggingConfigured;
    }

    /**
     * Marks CXF logging as configured.
     */
    public static void markCxfLoggingConfigured() {
        cxfLoggingConfigured = true;
    }
}
