/*
 * Supplies script editors for an OGScript text area. getDefault hands out one shared factory,
 * created lazily, which setDefault can replace. createOGScriptEditor builds the visual editor only
 * when the owner reports a current context, and otherwise builds the default editor.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.AbstractOGScriptEditor;
import com.tallarix.common.graphnav.ui.DefaultOGScriptEditor;
import com.tallarix.common.graphnav.ui.IOGScriptEditorFactory;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;

public class OGScriptVisualEditorFactory implements com.tallarix.common.graphnav.ui.IOGScriptEditorFactory {

    static private IOGScriptEditorFactory instance;

    static public IOGScriptEditorFactory getDefault() {

        // The factory is created on the first call; after setDefault, the stored replacement is
        // returned instead.
        if (OGScriptVisualEditorFactory.instance != null)
            return OGScriptVisualEditorFactory.instance;
        OGScriptVisualEditorFactory.instance = new OGScriptVisualEditorFactory();
        return OGScriptVisualEditorFactory.instance;
    }

    public void setDefault(final IOGScriptEditorFactory newDefault) {
        OGScriptVisualEditorFactory.instance = newDefault;
    }

    /**
     * Factory method. Creates a visual script editor when the owner has a
     * current context, otherwise a default editor.
     *
     * @param owner
     *            The owner.
     * @return The new editor.
     */
    public AbstractOGScriptEditor createOGScriptEditor(OGScriptTextAreaContainer owner) {
        try {
            if (owner.getCurrentContext() == null)
                return new DefaultOGScriptEditor(owner);
            return new OGScriptVisualScriptEditor(owner);
        } catch (RuntimeException ex) {
            // The failure is printed and control falls through to the plain default editor below,
            // so a caller always gets an editor back.
            ex.printStackTrace();
        }
        return new DefaultOGScriptEditor(owner);
    }

}
