/* Stand-in for the host program's class: com.tallarix.common.graphnav.ui.DefaultOGScriptEditor */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.ISimpleContext;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * Plain ogScript text editor: a search bar and the script text area.
 * There is no script engine here, so the run and debug buttons are disabled.
 */
public class DefaultOGScriptEditor extends AbstractOGScriptEditor {
    private static final long serialVersionUID = 1L;
    protected PanelEditorSyntaxTextArea textEntry;
    protected OGScriptTextAreaContainer container;
    protected JCheckBox showTemplates;
    protected JComponent scriptHelper; // script palette; none in the stand-in
    protected JTextField searchCriteria;
    protected JButton findNext;
    protected JButton runScript;
    protected JButton debugScript;
    protected IChildWindowParent childWindowParent;

    // Must not call overridable methods: subclasses' overrides use fields they set after super().
    public DefaultOGScriptEditor(OGScriptTextAreaContainer owner) {
        setLayout(new BorderLayout());
        container = owner;
        textEntry = new PanelEditorSyntaxTextArea();
        searchCriteria = new JTextField(15);
        findNext = new JButton("Find Next");
        runScript = new JButton("Run");
        runScript.setEnabled(false);
        debugScript = new JButton("Debug");
        debugScript.setEnabled(false);
        showTemplates = new JCheckBox("Script Palette"); // no palette to show here, so not laid out

        ActionListener search = e -> doSearch(searchCriteria.getText());
        searchCriteria.addActionListener(search);
        findNext.addActionListener(search);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        toolbar.add(new JLabel("Search: "));
        toolbar.add(searchCriteria);
        toolbar.add(findNext);
        toolbar.add(debugScript);
        toolbar.add(runScript);
        add(toolbar, BorderLayout.NORTH);
        add(new RTextScrollPane(textEntry), BorderLayout.CENTER);
    }

    public OGScriptTextAreaContainer getOwner() {
        return container;
    }

    public IStyledElementContext getCurrentContext() {
        return container.getCurrentContext();
    }

    public void setScript(ScriptType type, String script, IChildWindowParent parent) {
        childWindowParent = parent;
        textEntry.setText(script);
        textEntry.setCaretPosition(0);
        textEntry.discardAllEdits();
    }

    @Override
    public String getScript() {
        return textEntry.getText();
    }

    /** Selects the next occurrence of the text after the caret, wrapping around. */
    protected void doSearch(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        SearchContext context = new SearchContext(text);
        context.setMarkAll(false);
        context.setSearchWrap(true);
        SearchEngine.find(textEntry, context);
    }

    /** Fixers the host applies when the script element is replaced; none in the base editor. */
    protected Collection<IReplacementFixer> getAdditionalReplacementFixers(ISimpleContext ctx, ISelectionAcceptor acceptor) {
        return new ArrayList<IReplacementFixer>();
    }

    public void close() {
        // Nothing is held beyond the Swing components.
    }
}
