/*
 * Stand-in for the host program's context of a panel document (the host's own class is not referenced by name).
 * It holds the panel's top element and the device contexts registered in it.
 */
package com.tallarix.common.oglml.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PanelContext implements IStyledElementContext {

    private final Element top;
    private final List<IProductRootContext> roots = new ArrayList<IProductRootContext>();

    public PanelContext(Element panelTopElement) {
        top = panelTopElement;
    }

    /** Called by DevicePageContext's constructor. */
    public void addProductRoot(IProductRootContext root) {
        if (!roots.contains(root))
            roots.add(root);
    }

    /** A panel context has no parent here, so it is its own parent. */
    @Override
    public IStyledElementContext getParentContext() {
        return this;
    }

    @Override
    public String[] getActiveProductTypes() {
        Set<String> types = new LinkedHashSet<String>();
        for (IProductRootContext root : roots) {
            if (root.getContextType() != null && root.getContextType().length() > 0)
                types.add(root.getContextType());
        }
        return types.toArray(new String[types.size()]);
    }

    /** The device contexts whose {@code <context>} tag is still in the panel. */
    @Override
    public IProductRootContext[] getProductRoots(String productType) {
        List<IProductRootContext> result = new ArrayList<IProductRootContext>();
        for (IProductRootContext root : roots) {
            if ((productType == null || productType.equals(root.getContextType())) && inPanel(root))
                result.add(root);
        }
        return result.toArray(new IProductRootContext[result.size()]);
    }

    private boolean inPanel(IProductRootContext root) {
        NodeList contexts = top.getElementsByTagName("context");
        for (int i = 0; i < contexts.getLength(); i++) {
            if (((Element) contexts.item(i)).getAttribute("objectid").equals(root.getPrimaryIdentifier()))
                return true;
        }
        return false;
    }

    @Override
    public String[] getAllIds() {
        Set<String> ids = new LinkedHashSet<String>();
        for (Element element : elementsWithId()) {
            ids.add(element.getAttribute("id"));
        }
        return ids.toArray(new String[ids.size()]);
    }

    /** The elements carrying that id (there are no Swing components here). */
    @Override
    public Collection<Object> getElementsById(String id) {
        List<Object> result = new ArrayList<Object>();
        for (Element element : elementsWithId()) {
            if (element.getAttribute("id").equals(id))
                result.add(element);
        }
        return result;
    }

    private List<Element> elementsWithId() {
        List<Element> result = new ArrayList<Element>();
        if (top.getAttribute("id").length() > 0)
            result.add(top);
        NodeList all = top.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.getAttribute("id").length() > 0)
                result.add(element);
        }
        return result;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public Element getContextScope() {
        return top;
    }

    @Override
    public String getContextID() {
        return null;
    }

    @Override
    public Object getAttribute(FetchScope scope, String name) {
        return top.hasAttribute(name) ? top.getAttribute(name) : null;
    }
}
