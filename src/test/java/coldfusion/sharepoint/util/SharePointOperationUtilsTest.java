package coldfusion.sharepoint.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.runtime.Struct;
import coldfusion.xml.XmlProcessor;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The XML-to-struct rule of a SharePoint answer, as SharePointManager applies it. */
class SharePointOperationUtilsTest {

    @Test
    void aWrapperHoldingTextLeavesItsLaterSiblingsInPlace() {
        // Status carries only its own namespace and one text child, so it gets no struct.
        String xml = "<Response xmlns=\"urn:r\"><Range Count=\"1\"><Status xmlns=\"urn:r\">OK</Status>"
                + "<Results Total=\"1\"><Document Title=\"First\"/></Results></Range></Response>";
        Struct result = new SharePointOperationUtils(XmlProcessor.parse(xml, true).getFirstNode().getFirstChild())
                .constructResultStruct();
        new SharePointOperationUtils().cleanUpStruct(result);
        assertEquals(Map.of("Count", "1", "Range", Map.of("Total", "1", "Results", Map.of("Title", "First"))), result);
    }
}
