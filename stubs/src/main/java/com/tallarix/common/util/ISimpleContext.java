/* Stand-in for the host program's interface: com.tallarix.common.util.ISimpleContext */
package com.tallarix.common.util;

/**
 * A context holding named attributes.
 */
public interface ISimpleContext {

    /** Where an attribute is looked up: this context only, or also its parents. */
    enum FetchScope {
        FETCH_SCOPE_LOCAL_ONLY,
        FETCH_SCOPE_ALL
    }

    Object getAttribute(FetchScope scope, String name);
}
