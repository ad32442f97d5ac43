/* Stand-in for the host program's interface: com.tallarix.common.graphnav.ui.ISelectionAcceptor */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import java.awt.Component;
import org.w3c.dom.Element;

/**
 * The panel element being edited, with its context and Swing component.
 */
public interface ISelectionAcceptor {

    IStyledElementContext getContext();

    Element getElement();

    Component getComponent();

    void makeNextRebuildComplete();
}
