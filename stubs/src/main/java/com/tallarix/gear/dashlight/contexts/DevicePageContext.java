/* Stand-in for the host program's class: com.tallarix.gear.dashlight.contexts.DevicePageContext (a device context). */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.context.PanelContext;
import com.tallarix.gear.device.Device;

import java.util.Collection;

import org.w3c.dom.Element;

public class DevicePageContext implements IProductRootContext {

    private final IStyledElementContext parent;
    private final Device device;
    private final Element contextTag;

    /**
     * The context of a panel's {@code <context>} tag for a device; registers itself with a PanelContext parent.
     * The host's boolean flag is not modelled here.
     */
    public DevicePageContext(IStyledElementContext parent, Device device, Element contextTag, boolean flag) {
        this.parent = parent;
        this.device = device;
        this.contextTag = contextTag;
        if (parent instanceof PanelContext)
            ((PanelContext) parent).addProductRoot(this);
    }

    public Device getDevice() {
        return device;
    }

    public boolean isSupportsSubscription() {
        return device != null && device.isSupportsSubscription();
    }

    @Override
    public String getPrimaryIdentifier() {
        String objectId = contextTag.getAttribute("objectid");
        if (objectId.length() > 0 || device == null)
            return objectId;
        return device.getPrimaryIdentifier();
    }

    @Override
    public String getRootObjectType() {
        return contextTag.getAttribute("objecttype");
    }

    @Override
    public String getContextType() {
        return contextTag.getAttribute("contexttype");
    }

    @Override
    public IStyledElementContext getParentContext() {
        return parent != null ? parent : this;
    }

    @Override
    public String[] getActiveProductTypes() {
        return parent != null ? parent.getActiveProductTypes() : new String[] { getContextType() };
    }

    @Override
    public IProductRootContext[] getProductRoots(String productType) {
        if (parent != null)
            return parent.getProductRoots(productType);
        if (productType == null || productType.equals(getContextType()))
            return new IProductRootContext[] { this };
        return new IProductRootContext[0];
    }

    @Override
    public String[] getAllIds() {
        return parent != null ? parent.getAllIds() : null;
    }

    @Override
    public Collection<Object> getElementsById(String id) {
        return parent != null ? parent.getElementsById(id) : null;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public Element getContextScope() {
        return parent != null ? parent.getContextScope() : contextTag.getOwnerDocument().getDocumentElement();
    }

    /** The id of the context tag, e.g. "Type.1". */
    @Override
    public String getContextID() {
        String id = contextTag.getAttribute("id");
        return id.length() > 0 ? id : null;
    }

    /** "ContextID" is the tag's id; other names are the tag's attributes, then (FETCH_SCOPE_ALL) the parent's. */
    @Override
    public Object getAttribute(FetchScope scope, String name) {
        if ("ContextID".equals(name))
            return getContextID();
        if (contextTag.hasAttribute(name))
            return contextTag.getAttribute(name);
        if (scope == FetchScope.FETCH_SCOPE_ALL && parent != null)
            return parent.getAttribute(scope, name);
        return null;
    }
}
