/* Stand-in for the host program's class: com.tallarix.common.graphnav.ui.editor.SimpleInsertHandler */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.util.XMLUtils;
import java.io.IOException;
import java.io.StringReader;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Describes a tag that can be inserted into a panel document and creates it from its XML template.
 * The icon and description are for the host's insert menu, which the stand-in does not have.
 */
public class SimpleInsertHandler {
    private final String name;
    private final String xmlTemplate;
    private final String tagName;

    public SimpleInsertHandler(String name, Object icon, String xmlTemplate, String description, String tagName) {
        this.name = name;
        this.xmlTemplate = xmlTemplate;
        this.tagName = tagName;
    }

    /**
     * Creates the template's element in the document of the acceptor's element (not attached yet).
     */
    public Element createBaseTag(ISelectionAcceptor acceptor) {
        Document doc = acceptor.getElement().getOwnerDocument();
        if (xmlTemplate == null || xmlTemplate.trim().isEmpty()) {
            return doc.createElement(tagName);
        }
        try {
            Document template = XMLUtils.getSecuredDocumentBuilder().parse(new InputSource(new StringReader(xmlTemplate)));
            return (Element) doc.importNode(template.getDocumentElement(), true);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalStateException("Invalid template of \"" + name + "\": " + xmlTemplate, e);
        }
    }
}
