/*
 * Checks, on the event dispatch thread, what opening the example panel XML through the launcher
 * produces. The editor must be the visual script editor, and its device and palette trees must
 * list the expected labels. Apply must return the task's text and write it back. treeLabels walks
 * a container's components recursively and flattens every JTree it meets into node labels in
 * depth-first order. That lets the assertions test membership and relative order without knowing
 * how the trees are nested in the layout.
 */
package com.tallarix.common.visuallogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockViewerNewTree;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The start: the launcher opens the example panel's task in the Visual Logic editor, as the host does. */
public class LauncherTest {

    /**
     * Adds the node's label before its children's, so the list is in pre-order: a parent always
     * gets a lower index than each of its descendants, which the palette order check below relies
     * on.
     */
    static void labels(TreeModel model, Object node, List<String> into) {
        into.add(node.toString());
        for (int i = 0; i < model.getChildCount(node); i++)
            labels(model, model.getChild(node, i), into);
    }

    static List<String> treeLabels(Container container) {
        List<String> labels = new ArrayList<String>();
        // JTree is tested before Container because a JTree is itself a Container; the components
        // inside a JTree are never searched.
        for (Component child : container.getComponents()) {
            if (child instanceof JTree)
                labels(((JTree) child).getModel(), ((JTree) child).getModel().getRoot(), labels);
            else if (child instanceof Container)
                labels.addAll(treeLabels((Container) child));
        }
        return labels;
    }

    @Test
    public void examplePanelOpensInTheVisualEditorAndApplyWritesTheTask() throws Exception {
        String example = new String(Files.readAllBytes(Paths.get("examples/panel.xml")), "UTF-8");
        final VisualLogicLauncher launcher = EditorFixture.open(example);
        EditorFixture.onEdt(() -> {
            assertTrue(launcher.getEditor() instanceof OGScriptVisualScriptEditor);

            List<String> devices = treeLabels(EditorFixture.find(launcher.getEditor(), AvailableBlockViewerNewTree.class));
            assertTrue(devices.contains("Audio Mixer (Frame A slot 1)"), devices.toString());
            assertTrue(devices.contains("Gain (0x100)"), devices.toString());

            List<String> palette = treeLabels(launcher.getEditor());
            // A missing describeLevel has index -1, and -1 is never greater than any index, so the
            // check fails both when it is absent and when it comes before the API Functions label
            // in pre-order.
            assertTrue(palette.indexOf("describeLevel") > palette.indexOf("API Functions"), palette.toString());

            String before = launcher.getTask().getTextContent();
            // Clearing the task text first makes the two checks below show that apply rebuilds the
            // text from the editor rather than returning what the task already held.
            launcher.getTask().setTextContent("");
            assertEquals(before, launcher.apply());
            assertEquals(before, launcher.getTask().getTextContent());
            return null;
        });
    }
}
