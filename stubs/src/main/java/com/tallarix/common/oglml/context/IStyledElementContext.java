/* Stand-in for the host program's interface: com.tallarix.common.oglml.context.IStyledElementContext. */
package com.tallarix.common.oglml.context;

import com.tallarix.common.util.ISimpleContext;

import java.util.Collection;

import org.w3c.dom.Element;

public interface IStyledElementContext extends ISimpleContext {

    /** The parent context; a context without a parent returns itself. */
    IStyledElementContext getParentContext();

    String[] getActiveProductTypes();

    /** The product-root (device) contexts of that type, all when productType is null; never null. */
    IProductRootContext[] getProductRoots(String productType);

    String[] getAllIds();

    Collection<Object> getElementsById(String id);

    boolean isClosed();

    /** The script scope: here the top element of the panel whose scripts are visible. */
    Element getContextScope();

    String getContextID();
}
