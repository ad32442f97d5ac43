/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.editor.SubscriptionHelper. */
package com.tallarix.gear.dashlight.contexts.editor;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.DeviceContextMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscriptionHelper {

    private final IStyledElementContext ctx;

    public SubscriptionHelper(IStyledElementContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Records the subscriptions in the panel: the {@code <context>} tag in {@code <meta>} whose id (or objectid) is
     * the key gets subscriptions="true" and a {@code <subscription oid="..."/>} child per new oid, when its device
     * supports subscriptions.
     */
    public void addDeviceSubscriptionsForAddedParameters(HashMap<String, ArrayList<String>> contextIdToOids) {
        if (contextIdToOids == null || ctx == null || ctx.getContextScope() == null)
            return;
        for (Map.Entry<String, ArrayList<String>> entry : contextIdToOids.entrySet()) {
            Element contextTag = findContextTag(ctx.getContextScope(), entry.getKey());
            IStyledElementContext root = new DeviceContextMatcher().getRoot(ctx, entry.getKey());
            if (contextTag == null || !(root instanceof DevicePageContext)
                    || !((DevicePageContext) root).isSupportsSubscription())
                continue;
            contextTag.setAttribute("subscriptions", "true");
            for (String oid : entry.getValue()) {
                if (!hasSubscription(contextTag, oid)) {
                    Element subscription = contextTag.getOwnerDocument().createElement("subscription");
                    subscription.setAttribute("oid", oid);
                    contextTag.appendChild(subscription);
                }
            }
        }
    }

    private static Element findContextTag(Element top, String id) {
        NodeList contexts = top.getElementsByTagName("context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element context = (Element) contexts.item(i);
            if ("meta".equals(context.getParentNode().getNodeName())
                    && (id.equals(context.getAttribute("id")) || id.equals(context.getAttribute("objectid"))))
                return context;
        }
        return null;
    }

    private static boolean hasSubscription(Element contextTag, String oid) {
        NodeList subscriptions = contextTag.getElementsByTagName("subscription");
        for (int i = 0; i < subscriptions.getLength(); i++) {
            if (oid.equals(((Element) subscriptions.item(i)).getAttribute("oid")))
                return true;
        }
        return false;
    }
}
