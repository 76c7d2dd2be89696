/*
 * Parses the trimmed text with the factory that refuses DOCTYPEs. IsXML gives false on any
 * failure, while parse wraps the failure in ApplicationException.
 */
package coldfusion.xml;

import coldfusion.runtime.ApplicationException;
import coldfusion.util.XmlUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the host server's class of this name: parses text into a CFML XML object.
 */
public class XmlProcessor {

    public static XmlNodeList parse(String xml, boolean caseSensitive) {
        try {
            return new XmlNodeList(toDocument(xml), caseSensitive);
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    public static boolean IsXML(String text) {
        try {
            toDocument(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Document toDocument(String xml) throws Exception {
        DocumentBuilder builder = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(new InputSource(new StringReader(xml.trim())));
    }
}
