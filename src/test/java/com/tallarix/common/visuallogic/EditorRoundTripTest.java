/*
 * Tests the editor through the calls a host makes: opening a panel, reading getScript, calling
 * setScript, and reading a newly created device type back. visualShown tells the block view from
 * the text view by which of the two components is visible. The first two tests use it to check
 * that an unchanged script opens as blocks while one edited after its checksum opens as text. The
 * round trip test also compares block counts per canvas and the written script with the source
 * resource.
 */
package com.tallarix.common.visuallogic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;

import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.fife.ui.rtextarea.RTextScrollPane;
import org.junit.jupiter.api.Test;

/** The editor as the host uses it: the factory, setScript and getScript, with the shipped block definitions. */
public class EditorRoundTripTest {

    /**
     * True only when the text area's scroll pane is hidden and the visual panel is visible; any
     * other mix counts as not visual.
     */
    static boolean visualShown(VisualLogicLauncher launcher) {
        PanelEditorSyntaxTextArea text = EditorFixture.find(launcher.getEditor(), PanelEditorSyntaxTextArea.class);
        return !SwingUtilities.getAncestorOfClass(RTextScrollPane.class, text).isVisible()
                && EditorFixture.find(launcher.getEditor(), PanelEditorSyntaxVisualLanguage.class).isVisible();
    }

    @Test
    public void scriptOpensAsBlocksAndIsWrittenBackTheSame() throws Exception {
        final String script = EditorFixture.resource("ifelse-variable-function.js");
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(script));
        EditorFixture.onEdt(() -> {
            PanelEditorSyntaxVisualLanguage panel = EditorFixture.find(launcher.getEditor(),
                    PanelEditorSyntaxVisualLanguage.class);
            assertTrue(visualShown(launcher));
            // The resource puts eight blocks on Main and three on the canvas of function greet,
            // whose tab is the second.
            assertEquals(8, panel.getBlockIDs("Main").size());
            assertEquals(3, panel.getBlockIDs("greet").size());
            assertEquals("greet", EditorFixture.find(panel, JTabbedPane.class).getTitleAt(1));
            // getScript must reproduce the resource exactly, block markers, layout and checksum
            // included.
            assertEquals(script, launcher.getEditor().getScript());

            ((OGScriptVisualScriptEditor) launcher.getEditor()).setScript(ScriptType.TASK, script, null);
            assertTrue(visualShown(launcher));
            return null;
        });
    }

    @Test
    public void scriptEditedAfterItsChecksumOpensAsText() throws Exception {
        // One literal changes while the stored checksum stays as it was, so the two no longer
        // match.
        String edited = EditorFixture.resource("ifelse-variable-function.js").replace("\"bye\"", "\"ciao\"");
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(edited));
        assertFalse(EditorFixture.onEdt(() -> visualShown(launcher)));

        // With the checksum text unlockmenow the same edited script opens as blocks anyway.
        String unlocked = edited.replaceFirst("<checksum>.*</checksum>", "<checksum>unlockmenow</checksum>");
        final VisualLogicLauncher unlockedLauncher = EditorFixture.open(EditorFixture.panelWithScript(unlocked));
        assertTrue(EditorFixture.onEdt(() -> visualShown(unlockedLauncher)));
    }

    @Test
    public void newDeviceTypeIsReadBack() throws Exception {
        // Opening a launcher first sets up the copied definitions and the editor before a device
        // type is created.
        EditorFixture.open(EditorFixture.panelWithScript(""));
        File file = new DeviceCreator().createDevice("Projector", "10.0.0.9", "5000");
        assertNotNull(file);
        // The new file is read explicitly into the shared BlockReader; the checks then cover the
        // name, the Port default 5000 passed to createDevice, and DeviceCreator's own lookup.
        BlockReader.getSharedRegistry().readDeviceDefinition(file);
        assertTrue(BlockReader.getSharedRegistry().getDeviceNames().contains("Projector"));
        assertEquals("5000", BlockReader.getSharedRegistry().getDeviceArgumentsDefault("Projector", "Port"));
        assertTrue(DeviceCreator.getSharedRegistry().isStringADevice("Projector"));
    }
}
