/* Stand-in for the host program's interface: com.tallarix.common.oglml.context.IProductRootContext. */
package com.tallarix.common.oglml.context;

public interface IProductRootContext extends IStyledElementContext {

    String getPrimaryIdentifier();

    String getRootObjectType();

    String getContextType();
}
