/* Stand-in for the host program's class: com.tallarix.gear.param.ParamTable (a device's parameters). */
package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParamTable {

    private final List<Param<?>> params = new ArrayList<Param<?>>();
    private Element panel;

    public void add(Param<?> param) {
        params.add(param);
    }

    /** The table of the panel's own device also holds the panel's own parameters, {@code <meta><params><param>}. */
    public void addPanelParams(Element panelTopElement) {
        panel = panelTopElement;
    }

    /** The parameters in the order they were added, then the panel's. The host's flag is not modelled here. */
    public Param<?>[] getOrderedParams(boolean flag) {
        List<Param<?>> all = new ArrayList<Param<?>>(params);
        NodeList tags = panel == null ? null : panel.getElementsByTagName("param");
        for (int i = 0; tags != null && i < tags.getLength(); i++) {
            Element tag = (Element) tags.item(i);
            Node section = tag.getParentNode();
            if (section.getNodeName().equals("params") && section.getParentNode().getNodeName().equals("meta")
                    && section.getParentNode().getParentNode() == panel)
                all.add(new Param<String>(new ObjectID(tag.getAttribute("oid")), tag.getAttribute("name"), 1,
                        tag.getAttribute("value")));
        }
        return all.toArray(new Param<?>[all.size()]);
    }
}
