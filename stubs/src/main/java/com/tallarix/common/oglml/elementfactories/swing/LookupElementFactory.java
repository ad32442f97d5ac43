/* Stand-in for the host program's class: com.tallarix.common.oglml.elementfactories.swing.LookupElementFactory. */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LookupElementFactory {

    /** The entries (key -> text) of the {@code <lookup id=lookupId>} in the panel of ctx, or null if there is none. */
    public static Object findLookup(String lookupId, IStyledElementContext ctx) {
        Element top = ctx == null ? null : ctx.getContextScope();
        if (top == null)
            return null;
        NodeList lookups = top.getElementsByTagName("lookup");
        for (int i = 0; i < lookups.getLength(); i++) {
            Element lookup = (Element) lookups.item(i);
            if (lookupId.equals(lookup.getAttribute("id"))) {
                Map<String, String> entries = new LinkedHashMap<String, String>();
                for (Node child = lookup.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if ("entry".equals(child.getNodeName()))
                        entries.put(((Element) child).getAttribute("key"), child.getTextContent());
                }
                return entries;
            }
        }
        return null;
    }
}
