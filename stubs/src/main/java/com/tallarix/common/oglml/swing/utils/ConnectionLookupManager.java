/* Stand-in for the host program's class: com.tallarix.common.oglml.swing.utils.ConnectionLookupManager. */
package com.tallarix.common.oglml.swing.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the panel's hosts table, {@code <meta><lookup id="hosts"><entry key="<device>.<key>">value</entry>},
 * under the panel's top element.
 */
public class ConnectionLookupManager {

    private static final String HOSTS = "hosts";
    private static final ConnectionLookupManager DEFAULT = new ConnectionLookupManager();

    public static ConnectionLookupManager getDefault() {
        return DEFAULT;
    }

    /** Writes an entry "<deviceName>.<key>" per argument, replacing existing ones. */
    public void addHostToLookup(String deviceName, Element topElement, Map<String, String> args,
            IStyledElementContext ctx) {
        Element top = top(topElement);
        Element lookup = findHosts(top);
        if (lookup == null) {
            Element meta = null;
            for (Node child = top.getFirstChild(); child != null && meta == null; child = child.getNextSibling()) {
                if ("meta".equals(child.getNodeName()))
                    meta = (Element) child;
            }
            if (meta == null) {
                meta = top.getOwnerDocument().createElement("meta");
                top.insertBefore(meta, top.getFirstChild());
            }
            lookup = top.getOwnerDocument().createElement("lookup");
            lookup.setAttribute("id", HOSTS);
            meta.appendChild(lookup);
        }
        for (Map.Entry<String, String> arg : args.entrySet()) {
            String key = deviceName + "." + arg.getKey();
            Element entry = null;
            for (Element existing : entries(lookup)) {
                if (existing.getAttribute("key").equals(key))
                    entry = existing;
            }
            if (entry == null) {
                entry = top.getOwnerDocument().createElement("entry");
                entry.setAttribute("key", key);
                lookup.appendChild(entry);
            }
            entry.setTextContent(arg.getValue());
        }
    }

    /** One map per device that has a devicetype entry: "name" = the device name, plus its keys without the prefix. */
    public Collection<Map<String, String>> getLookupHostsForVisualLogic(Element element, IStyledElementContext ctx) {
        Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
        Element lookup = findHosts(top(element));
        if (lookup != null) {
            for (Element entry : entries(lookup)) {
                String key = entry.getAttribute("key");
                int dot = key.indexOf('.');
                if (dot <= 0)
                    continue;
                String device = key.substring(0, dot);
                Map<String, String> map = devices.get(device);
                if (map == null) {
                    map = new LinkedHashMap<String, String>();
                    map.put("name", device);
                    devices.put(device, map);
                }
                map.put(key.substring(dot + 1), entry.getTextContent());
            }
        }
        Collection<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> map : devices.values()) {
            if (map.containsKey("devicetype"))
                result.add(map);
        }
        return result;
    }

    /** Removes the entries of that device. */
    public void removeHostFromLookup(String deviceName, Element element) {
        Element lookup = findHosts(top(element));
        if (lookup == null)
            return;
        for (Element entry : entries(lookup)) {
            if (entry.getAttribute("key").startsWith(deviceName + "."))
                lookup.removeChild(entry);
        }
    }

    private static Element top(Element element) {
        Element top = element;
        while (top.getParentNode() instanceof Element)
            top = (Element) top.getParentNode();
        return top;
    }

    private static Element findHosts(Element top) {
        NodeList lookups = top.getElementsByTagName("lookup");
        for (int i = 0; i < lookups.getLength(); i++) {
            Element lookup = (Element) lookups.item(i);
            if (HOSTS.equals(lookup.getAttribute("id")))
                return lookup;
        }
        return null;
    }

    private static ArrayList<Element> entries(Element lookup) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Node child = lookup.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("entry".equals(child.getNodeName()))
                result.add((Element) child);
        }
        return result;
    }
}
