/* Stand-in for the host program's class: com.tallarix.common.oglml.context.ContextMatcher. */
package com.tallarix.common.oglml.context;

public class ContextMatcher {

    /**
     * Primary id of the nearest product root: ctx or one of its parents, else the first product root visible from
     * ctx (the panel's own device context).
     */
    public String getNearestRootIdentifier(IStyledElementContext ctx) {
        if (ctx == null)
            return null;
        IStyledElementContext context = ctx;
        while (true) {
            if (context instanceof IProductRootContext)
                return ((IProductRootContext) context).getPrimaryIdentifier();
            IStyledElementContext parent = context.getParentContext();
            if (parent == null || parent == context)
                break;
            context = parent;
        }
        IProductRootContext[] roots = ctx.getProductRoots(null);
        return roots.length > 0 ? roots[0].getPrimaryIdentifier() : null;
    }
}
