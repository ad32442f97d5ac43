/* Stand-in for the host program's class: com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import java.awt.Component;
import javax.swing.JPanel;
import org.w3c.dom.Element;

/**
 * Holds an ogScript editor for one script element of a panel document.
 */
public class OGScriptTextAreaContainer {
    private final IStyledElementContext context;
    private final ISelectionAcceptor acceptor;
    private boolean dirty;
    private boolean deviceAdded;
    private boolean nextRebuildComplete;

    /**
     * @param element the script's element inside a panel document
     * @param context the panel's context (null: no panel context, a plain editor is used)
     */
    public OGScriptTextAreaContainer(final Element element, final IStyledElementContext context) {
        this.context = context;
        // The panel's component carries its top element and context, as the host's panel components do.
        final JPanel component = new JPanel();
        component.putClientProperty("XMLElement", element.getOwnerDocument().getDocumentElement());
        component.putClientProperty("populatedContext", context);
        acceptor = new ISelectionAcceptor() {

            @Override
            public IStyledElementContext getContext() {
                return context;
            }

            @Override
            public Element getElement() {
                return element;
            }

            @Override
            public Component getComponent() {
                return component;
            }

            @Override
            public void makeNextRebuildComplete() {
                nextRebuildComplete = true;
            }
        };
    }

    public IStyledElementContext getCurrentContext() {
        return context;
    }

    public ISelectionAcceptor getAcceptor() {
        return acceptor;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** No host window here to own child windows. */
    public IChildWindowParent getChildWindowParent() {
        return null;
    }

    public void setDeviceAdded(boolean deviceAdded) {
        this.deviceAdded = deviceAdded;
    }
}
