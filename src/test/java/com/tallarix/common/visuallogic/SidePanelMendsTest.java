/*
 * Drives the editor's side panels and dialogs through shown Swing windows and checks what they
 * leave in the panel, the trees and the definition files. Actions that open a dialog are posted
 * with invokeLater, or have their answer queued first with answerNextDialog. The test thread then
 * takes the dialog from dialog() and acts on it inside onEdt. Setup and teardown come from
 * JobsTest, with its closeWindows run after every test. Tests that move or create definition files
 * put them back in a finally block.
 */
package com.tallarix.common.visuallogic;

import static com.tallarix.common.visuallogic.EditorFixture.all;
import static com.tallarix.common.visuallogic.EditorFixture.answerNextDialog;
import static com.tallarix.common.visuallogic.EditorFixture.find;
import static com.tallarix.common.visuallogic.EditorFixture.findButton;
import static com.tallarix.common.visuallogic.EditorFixture.onEdt;
import static com.tallarix.common.visuallogic.MendsTest.choose;
import static com.tallarix.common.visuallogic.MendsTest.dialog;
import static com.tallarix.common.visuallogic.MendsTest.hostsEntry;
import static com.tallarix.common.visuallogic.MendsTest.panel;
import static com.tallarix.common.visuallogic.MendsTest.panelWithHosts;
import static com.tallarix.common.visuallogic.MendsTest.path;
import static com.tallarix.common.visuallogic.MendsTest.popup;
import static com.tallarix.common.visuallogic.MendsTest.show;
import static com.tallarix.common.visuallogic.MendsTest.tree;
import static com.tallarix.common.visuallogic.MendsTest.viewer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.visuallogic.functions.FunctionDialogArgumentPanel;
import com.tallarix.common.visuallogic.functions.NewFunctionDialog;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockViewer;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mends of the side panels and dialogs: the function dialog, the device and device type dialogs, the device
 * types' files and the trees.
 */
public class SidePanelMendsTest {

    @BeforeAll
    static void loadMouseEvent() {
        JobsTest.loadMouseEvent();
    }

    @AfterEach
    void closeWindows() throws Exception {
        new JobsTest().closeWindows();
    }

    /** Opens the dialog of that item of the Devices panel's "+" menu; returns it once it shows. */
    static JDialog addMenu(VisualLogicLauncher launcher, String item) throws Exception {
        // Posted with invokeLater, which does not wait, so the test thread can go on to dialog()
        // while the chosen menu item opens its dialog. Every button of that viewer whose tool tip
        // is "Add New Equipment" is clicked.
        SwingUtilities.invokeLater(() -> {
            for (JButton button : all(viewer(tree(panel(launcher), "Devices & Parameters")), JButton.class))
                if ("Add New Equipment".equals(button.getToolTipText()))
                    button.doClick();
            choose(item);
        });
        return dialog();
    }

    @Test
    public void functionDialogShowsOneDefaultFieldJoinsFilledChoicesAndKeepsUndoAfterARefusedOk() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            // The dialog is built directly rather than opened from a menu, so its fields can be
            // filled and handleOKButton called in one pass on the event thread.
            NewFunctionDialog function = new NewFunctionDialog(viewer(tree(panel, "Control and APIs")), null, panel);
            find(function, JTextField.class).setText("beep");
            // One argument, so find below gets the single argument panel.
            find(function, JSpinner.class).setValue(1);
            FunctionDialogArgumentPanel argument = find(function, FunctionDialogArgumentPanel.class);
            assertFalse(find(argument, JSpinner.class).isVisible(), "spinner over the Entry default");
            find(argument, JComboBox.class).setSelectedItem("Dropdown");
            JTable choices = find(argument, JTable.class);
            // Two choice rows: row 0 gets "a" and its edit is committed; row 1 is opened but left
            // empty.
            choices.editCellAt(0, 0);
            ((JTextField) choices.getEditorComponent()).setText("a");
            choices.getCellEditor().stopCellEditing();
            choices.editCellAt(1, 0); // left empty
            // Only the filled row counts, so the joined choices are just "a", with no separator
            // and no empty entry.
            assertEquals("a", argument.getArgChoices());
            find(argument, JTextField.class).setText(""); // Ok refused: argument 1 has no name
            // With the argument unnamed, OK is refused. The undo history must survive that refusal
            // for the undo below to act.
            function.handleOKButton();
            for (int y : new int[] { 20, 200 }) { // two blocks added, each recorded for undo
                Block block = panel.getBlockFromID(panel.addNewBlock("number", 20, y));
                MendsTest.paint(block);
                // The mouse release at (30, 15), inside the painted block, is what records the
                // added block for undo.
                block.dispatchEvent(new MouseEvent(block, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 15, 1, false));
            }
            // Two blocks were added as two undo steps, so one Undo leaves 1 block in Main.
            JobsTest.button(launcher, "Undo").doClick();
            assertEquals(1, panel.getBlockIDs("Main").size());
            return null;
        });
    }

    @Test
    public void variablesViewerDropsTheVariablesOfAClearedScriptAndKeepsANewDevice() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(
                EditorFixture.resource("ifelse-variable-function.js")));
        onEdt(() -> {
            JTree tree = tree(panel(launcher), "Local Variables");
            MendsTest.editor(launcher).setScript(ScriptType.TASK, "", null); // the tree now shows a filtered copy
            // The msg variable of the script that was cleared is expected to be gone from the
            // tree.
            assertNull(path(tree, "msg (String)"));
            AvailableBlockViewer variables = (AvailableBlockViewer) viewer(tree);
            // The device d1 must appear with its API node both before and after reload. A reload
            // must not drop devices that were added by hand.
            variables.createNewDevice("TCPDevice", "d1");
            assertNotNull(path(tree, "d1 (TCPDevice)", "API"));
            variables.reload();
            assertNotNull(path(tree, "d1 (TCPDevice)", "API"));
            return null;
        });
    }

    @Test
    public void deviceDialogRefusesAMissingParameterAndEditsADeviceOfAnUnknownType() throws Exception {
        final VisualLogicLauncher launcher = show(panelWithHosts("<entry key=\"x1.devicetype\">Gone</entry>"
                + "<entry key=\"x1.host\">h</entry><entry key=\"x1.color\">-16776961</entry>")
                .replaceFirst("<context [^>]*/>", "")); // a panel without a device has no parameters
        final JDialog adding = addMenu(launcher, "Add TCPDevice");
        onEdt(() -> {
            find(adding, JTextField.class).setText("t1");
            // Only the combo boxes whose first item is "create parameter" and that hold exactly 3
            // items are switched to "existing parameter". With no parameters in the panel, none
            // can be picked.
            for (JComboBox<?> type : all(adding, JComboBox.class))
                if ("create parameter".equals(type.getItemAt(0)) && type.getItemCount() == 3)
                    type.setSelectedItem("existing parameter");
            findButton(adding, "Ok").doClick();
            return null;
        });
        JDialog message = dialog();
        // The null check makes a missing message dialog fail the assertion rather than throw a
        // NullPointerException.
        assertEquals("Device not added", message == null ? null : message.getTitle());
        onEdt(() -> {
            findButton(message, "OK").doClick();
            return null;
        });
        // Refusing the device must leave no devicetype entry for t1 in the hosts.
        assertNull(onEdt(() -> hostsEntry(launcher, "t1.devicetype")));
        answerNextDialog("Cancel"); // the Modify dialog of x1, whose type no file defines
        onEdt(() -> {
            JTree tree = tree(panel(launcher), "Devices & Parameters");
            // The Edit item opens the Modify dialog of x1, which the queued Cancel answers.
            // Nothing is asserted after it, so the test checks only that editing a device of type
            // Gone does not throw.
            popup(tree, path(tree, "x1 (Gone)"), "Edit");
            return null;
        });
    }

    @Test
    public void newDeviceTypeKeepsTheEnteredAddressAsDefault() throws Exception {
        // The file the dialog's Ok is expected to write. It is deleted in finally, pass or fail,
        // so no later run finds a Mixer19 type.
        Path file = EditorFixture.definitionsCopy().resolve("VisualLanguage/blocks/Devices/Mixer19.xml");
        try {
            final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
            final JDialog dialog = addMenu(launcher, "New Device Type");
            onEdt(() -> { // name, test device name, test IP, test port
                all(dialog, JTextField.class).get(0).setText("Mixer19");
                // Field 1, the test device name, is left empty.
                all(dialog, JTextField.class).get(2).setText("192.0.2.7");
                all(dialog, JTextField.class).get(3).setText("7788");
                findButton(dialog, "Ok").doClick();
                return null;
            });
            // The default of the new type's "IP Address" argument must be the test IP typed into
            // the dialog.
            assertEquals("192.0.2.7", onEdt(() -> BlockReader.getSharedRegistry().getDeviceArgumentsDefault("Mixer19",
                    "IP Address")));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    public void apiFunctionOfADeviceTypeWhoseFileIsGoneIsEditedAndDeleted() throws Exception {
        final Path file = EditorFixture.definitionsCopy().resolve("VisualLanguage/blocks/Devices/TCPDevice.xml");
        final Path aside = file.resolveSibling("TCPDevice.xml.aside");
        final VisualLogicLauncher launcher = show(panelWithHosts("<entry key=\"tcp1.devicetype\">TCPDevice</entry>"
                + "<entry key=\"tcp1.host\">h</entry><entry key=\"tcp1.color\">-16776961</entry>"));
        // Moved only after the launcher is shown, so the TCPDevice type is already loaded when its
        // file disappears.
        Files.move(file, aside);
        try {
            onEdt(() -> {
                JTree tree = tree(panel(launcher), "Devices & Parameters");
                popup(tree, path(tree, "tcp1 (TCPDevice)", "API", "sendCommand"), "Edit API Function");
                // With the file gone, Edit API Function must not open a TCPDevice_sendCommand tab;
                // indexOfTab gives -1 when no tab has that title.
                assertEquals(-1, find(panel(launcher), JTabbedPane.class).indexOfTab("TCPDevice_sendCommand"));
                return null;
            });
            // Queued before the popup, to confirm the deletion that Delete API Function asks
            // about.
            answerNextDialog("Yes");
            onEdt(() -> {
                JTree tree = tree(panel(launcher), "Devices & Parameters");
                popup(tree, path(tree, "tcp1 (TCPDevice)", "API", "sendCommand"), "Delete API Function");
                assertNull(path(tree(panel(launcher), "Devices & Parameters"), "tcp1 (TCPDevice)", "API", "sendCommand"));
                return null;
            });
        } finally {
            // Puts TCPDevice.xml back whatever happened, so other tests still find the type.
            Files.move(aside, file);
        }
    }
}
