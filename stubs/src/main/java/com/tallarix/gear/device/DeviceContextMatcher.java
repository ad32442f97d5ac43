/* Stand-in for the host program's class: com.tallarix.gear.device.DeviceContextMatcher. */
package com.tallarix.gear.device;

import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;

public class DeviceContextMatcher extends ContextMatcher {

    /** The device of the nearest device context (see getNearestRootIdentifier), or null (offline or none). */
    public Device getDevice(IStyledElementContext ctx) {
        IStyledElementContext root = getRoot(ctx, getNearestRootIdentifier(ctx));
        return root instanceof DevicePageContext ? ((DevicePageContext) root).getDevice() : null;
    }

    /** The product root whose ContextID or primary id is contextId: start or a parent, else a root visible from start. */
    public IStyledElementContext getRoot(IStyledElementContext start, String contextId) {
        if (start == null || contextId == null)
            return null;
        IStyledElementContext context = start;
        while (true) {
            if (context instanceof IProductRootContext && matches((IProductRootContext) context, contextId))
                return context;
            IStyledElementContext parent = context.getParentContext();
            if (parent == null || parent == context)
                break;
            context = parent;
        }
        for (IProductRootContext root : start.getProductRoots(null)) {
            if (matches(root, contextId))
                return root;
        }
        return null;
    }

    private static boolean matches(IProductRootContext root, String contextId) {
        return contextId.equals(root.getPrimaryIdentifier())
                || contextId.equals(root.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextID"));
    }
}
