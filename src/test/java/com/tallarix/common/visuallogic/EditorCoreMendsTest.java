/*
 * Tests of the editor core, each opening a VisualLogicLauncher through EditorFixture and driving
 * its blocks, trees or dialogs on the event thread, then checking the generated script or the
 * panel document. A flags block definition is written into the copied definitions before all tests
 * and deleted after them, and every window is disposed after each test through
 * JobsTest.closeWindows. Code checks strip the block markers with JobsTest.code, and document
 * checks read elements through MendsTest.elements. The TCPDevice test rewrites a device file in
 * the copied definitions and restores its bytes in a finally block.
 */
package com.tallarix.common.visuallogic;

import static com.tallarix.common.visuallogic.EditorFixture.all;
import static com.tallarix.common.visuallogic.EditorFixture.answerNextDialog;
import static com.tallarix.common.visuallogic.EditorFixture.onEdt;
import static com.tallarix.common.visuallogic.JobsTest.code;
import static com.tallarix.common.visuallogic.JobsTest.mouse;
import static com.tallarix.common.visuallogic.MendsTest.elements;
import static com.tallarix.common.visuallogic.MendsTest.paint;
import static com.tallarix.common.visuallogic.MendsTest.panel;
import static com.tallarix.common.visuallogic.MendsTest.path;
import static com.tallarix.common.visuallogic.MendsTest.popup;
import static com.tallarix.common.visuallogic.MendsTest.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.visuallogic.sidepanels.NewDeviceFromTreeDialog;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mends of the editor core: Block, ParentXML, the editor and its language, the canvas. */
public class EditorCoreMendsTest {

    /**
     * Path of the Flags.xml written into the copied definitions, kept so that removeFlagsBlock
     * deletes the same file.
     */
    private static Path flags;

    /** A block with an extendable checkbox, defined but not shown in the palette. */
    @BeforeAll
    static void addFlagsBlock() throws Exception {
        // JobsTest's BeforeAll runs only for JobsTest, so this class calls it itself to construct
        // a MouseEvent before any frame shows.
        JobsTest.loadMouseEvent();
        // definitionsCopy also points eclipse.home.location at the temporary copy, so the file
        // lands in the tree the launcher is given, not in the shipped VisualLanguage folder.
        flags = EditorFixture.definitionsCopy().resolve("VisualLanguage/blocks/Flags.xml");
        // The translation names ON and its first extension ON_1, so with both boxes unchecked
        // extendedCheckboxGivesItsValue expects "false false"; output true makes it a value block.
        Files.write(flags, ("<controlblocks><block name=\"flags\"><title>flags</title><arguments><checkbox name=\"ON\""
                + " extendable=\"true\"><type>internal</type></checkbox></arguments><output>true</output>"
                + "<translation>~ON~ ~ON_1~</translation></block></controlblocks>").getBytes("UTF-8"));
    }

    @AfterAll
    static void removeFlagsBlock() throws Exception {
        // The copied tree is held in EditorFixture's static home and shared by every test class in
        // the run, so the extra definition is removed once this class is done.
        Files.delete(flags);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // closeWindows is not static, so a throwaway JobsTest instance runs it to dispose every
        // window on the event thread.
        new JobsTest().closeWindows();
    }

    @Test
    public void calculateBlockGrowsAndShrinksWithItsLastField() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            // addNewBlock returns the new block's id, which getBlockFromID turns back into the
            // Block component placed at 20,20.
            Block block = panel(launcher).getBlockFromID(panel(launcher).addNewBlock("arithmetic", 20, 20));
            // Painting first lays the block out, as the other tests do, before its fields are
            // collected.
            paint(block);
            List<JTextField> fields = all(block, JTextField.class);
            // The last field is the one that makes the block grow when filled.
            JTextField last = fields.get(fields.size() - 1);
            for (int i = 0; i < 5; i++) { // typing in the last field adds one, clearing it takes that away again
                last.setText("2");
                last.setText("");
            }
            // VAL_1_2 would be the second added field; its absence shows each clear removed the
            // field the matching fill had added, instead of empty fields piling up.
            assertFalse(block.getAttributes(true).containsKey("VAL_1_2"));
            last.setText("2");
            // Filling the last field added a new one, so the fields are collected again and the
            // new last one gets 3.
            fields = all(block, JTextField.class);
            fields.get(fields.size() - 1).setText("3");
            // The two blank starting fields come out as "" and the typed numbers as bare literals,
            // all joined with + inside brackets.
            assertEquals("(\"\" + \"\" + 2 + 3)", code(launcher.getEditor().getScript()));
            return null;
        });
    }

    @Test
    public void extendedCheckboxGivesItsValue() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            // The flags block is added by name and position, since it is not in the palette.
            panel(launcher).addNewBlock("flags", 20, 20);
            assertEquals("false false", code(launcher.getEditor().getScript()));
            return null;
        });
    }

    @Test
    public void deviceAddedToAPanelWithoutMetaGoesIntoTheTopElement() throws Exception {
        // The regex removes the whole meta element with everything in it, so the device is added
        // to a panel that has none.
        final VisualLogicLauncher launcher = MendsTest.show(EditorFixture.panelWithScript("")
                .replaceFirst("(?s)<meta>.*</meta>", ""));
        onEdt(() -> { // what "Add Device from Basic Tree" and its Ok do
            // The dialog is built directly with the Devices & Parameters viewer and the panel, so
            // no menu has to be opened.
            NewDeviceFromTreeDialog dialog = new NewDeviceFromTreeDialog("Add Device from Basic Tree", "New Device",
                    MendsTest.viewer(tree(panel(launcher), "Devices & Parameters")), panel(launcher));
            JTree basicTree = EditorFixture.find(dialog, JTree.class);
            // Selecting the node picks the device to add before Ok is handled.
            basicTree.setSelectionPath(path(basicTree, "Frame A", "Video Router (slot 2)"));
            dialog.handleOKButton();
            return null;
        });
        // Exactly one meta element must exist afterwards, and it must be a direct child of the
        // document's root element.
        assertEquals(1, elements(launcher, "meta").size());
        assertEquals(launcher.getTask().getOwnerDocument().getDocumentElement(),
                elements(launcher, "meta").get(0).getParentNode());
    }

    @Test
    public void statementLinkDraggedIntoEmptySpaceLeavesTheScript() throws Exception {
        // examples/panel.xml is opened as it is, so block 1002 and its linked setValue block come
        // from that file.
        final VisualLogicLauncher launcher = EditorFixture.open(
                new String(Files.readAllBytes(Paths.get("examples/panel.xml")), "UTF-8"));
        onEdt(() -> {
            Block ifBlock = panel(launcher).getBlockFromID(1002); // its STATEMENT holds the setValue block
            paint(ifBlock);
            // Pressing on the STATEMENT connector grabs its link; exiting the block and releasing
            // at 0,0 drops the link where no block is.
            mouse(ifBlock, MouseEvent.MOUSE_PRESSED, ifBlock.getConnectorLocation("statement_STATEMENT"));
            mouse(ifBlock, MouseEvent.MOUSE_EXITED, new Point(0, 0));
            mouse(ifBlock, MouseEvent.MOUSE_RELEASED, new Point(0, 0));
            // The body shrinks to a bare ";", so the setValue call is no longer inside the if.
            assertTrue(code(launcher.getEditor().getScript()).contains("if (level > 5) { ; }"));
            return null;
        });
    }

    @Test
    public void deletingAnApiFunctionWithoutClosingBraceKeepsTheOthers() throws Exception {
        // TCPDevice.xml in the copied definitions is read now and written back in the finally
        // block, so whatever the deletion does to it, later tests sharing the copy see the
        // original bytes.
        final Path file = EditorFixture.definitionsCopy().resolve("VisualLanguage/blocks/Devices/TCPDevice.xml");
        byte[] shipped = Files.readAllBytes(file);
        try {
            // keep is closed properly while TCPDevice_sendCommand is not; deleting the latter must
            // leave keep whole.
            String api = "<api name=\"TCPDevice_API\" id=\"TCPDevice_API\" source=\"visual_logic\">function keep() {\n}\n"
                    + "function TCPDevice_sendCommand(host, port, command) {\n</api>"; // no closing brace
            // The hosts entries declare device tcp1 of type TCPDevice, which the tree lists as
            // "tcp1 (TCPDevice)".
            final VisualLogicLauncher launcher = MendsTest.show(MendsTest.panelWithHosts("<entry key=\"tcp1.devicetype\">"
                    + "TCPDevice</entry><entry key=\"tcp1.host\">10.0.0.1</entry><entry key=\"tcp1.color\">-16776961</entry>")
                    .replace("</meta>", api + "</meta>"));
            // Started before the popup so the helper thread is already polling when the
            // confirmation dialog opens, and it clicks Yes there.
            answerNextDialog("Yes");
            onEdt(() -> {
                JTree tree = tree(panel(launcher), "Devices & Parameters");
                // Runs the "Delete API Function" item of the tree's context menu on the
                // sendCommand node.
                popup(tree, path(tree, "tcp1 (TCPDevice)", "API", "sendCommand"), "Delete API Function");
                return null;
            });
            // The second api element in document order must hold only keep with its braces,
            // trimmed.
            assertEquals("function keep() {\n}", elements(launcher, "api").get(1).getTextContent().trim());
        } finally {
            Files.write(file, shipped);
        }
    }
}
