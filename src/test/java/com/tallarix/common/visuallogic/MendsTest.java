/*
 * Drives the editor, as the launcher opens it, through undo and redo, icon size, deleting
 * functions and variables, device-type API functions, device parameters, and block comments and
 * colours surviving a reload. Tests build panel XML with EditorFixture, often show it in a frame
 * so popup menus work, then act on the UI on the event dispatch thread. They do this by
 * dispatching synthetic mouse events, running bound actions or clicking buttons. Helpers find
 * side-panel trees by a label's title, resolve tree paths by node names, and read entry and
 * context elements from the document that owns the task. A device type file is written before all
 * tests and deleted after them, and the frames a test shows are disposed after it.
 */
package com.tallarix.common.visuallogic;

import static com.tallarix.common.visuallogic.EditorFixture.all;
import static com.tallarix.common.visuallogic.EditorFixture.answerNextDialog;
import static com.tallarix.common.visuallogic.EditorFixture.find;
import static com.tallarix.common.visuallogic.EditorFixture.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockSuperClass;
import com.tallarix.common.visuallogic.sidepanels.NewDeviceFromTreeDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The mends of the first issue, each through the editor as the launcher opens it. */
public class MendsTest {

    /**
     * Frames opened by show, kept so closeFrames can dispose them after each test; it is only read
     * or changed on the event dispatch thread.
     */
    private static final List<JFrame> frames = new ArrayList<JFrame>();
    /**
     * Devices folder of the definitions copy, set once in addDeviceType and used by the tests to
     * write, read and delete device type files.
     */
    private static Path devices;

    /** A device type whose name holds "_" and whose argument label differs from its variable. */
    @BeforeAll
    static void addDeviceType() throws Exception {
        // loads MouseEvent before a frame shows: its class initialisation takes the AWT lock, which the X toolkit
        // thread may hold while waiting for that class (a JDK deadlock)
        new MouseEvent(new JLabel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false);
        // Files in this folder are shared by every test of the class, so a test that changes one
        // restores it, as editAndDeleteApiFunctionOfDeviceType does in its finally block.
        devices = EditorFixture.definitionsCopy().resolve("VisualLanguage/blocks/Devices");
        Files.write(devices.resolve("My_Dev.xml"), ("<deviceapi name=\"My_Dev\"><arguments><argument name=\"Address\""
                + " variable=\"HOST\"/></arguments><api></api><blocks/></deviceapi>").getBytes("UTF-8"));
    }

    @AfterAll
    static void removeDeviceType() throws Exception {
        // Undoes addDeviceType; it runs once, after all tests of the class.
        Files.delete(devices.resolve("My_Dev.xml"));
    }

    @AfterEach
    void closeFrames() throws Exception {
        // Disposal runs on the event dispatch thread like all other Swing work here, and clearing
        // the list keeps the next test from disposing these frames again.
        onEdt(() -> {
            for (JFrame frame : frames)
                frame.dispose();
            frames.clear();
            return null;
        });
    }

    /** Opens the panel in a shown frame (popup menus need a showing invoker). */
    static VisualLogicLauncher show(String panelXml) throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(panelXml);
        onEdt(() -> {
            JFrame frame = new JFrame();
            frame.add(launcher.getEditor());
            frame.setSize(1280, 800);
            frame.setVisible(true);
            frames.add(frame);
            return null;
        });
        return launcher;
    }

    /** A panel with the example script and a hosts table holding these entries. */
    static String panelWithHosts(String entries) throws Exception {
        // String.replace changes each occurrence of <api>, so a panel with one api section gets
        // one hosts lookup placed just before it.
        return EditorFixture.panelWithScript(EditorFixture.resource("ifelse-variable-function.js"))
                .replace("<api>", "<lookup id=\"hosts\">" + entries + "</lookup><api>");
    }

    static PanelEditorSyntaxVisualLanguage panel(VisualLogicLauncher launcher) {
        return find(launcher.getEditor(), PanelEditorSyntaxVisualLanguage.class);
    }

    static OGScriptVisualScriptEditor editor(VisualLogicLauncher launcher) {
        return (OGScriptVisualScriptEditor) launcher.getEditor();
    }

    /** The tree of the side panel with that title. */
    static JTree tree(PanelEditorSyntaxVisualLanguage panel, String title) {
        // Side panels are told apart only by the text of a JLabel inside them; the first panel
        // with a matching label gives the JTree that find returns from it, and null comes back
        // when none matches.
        for (AvailableBlockSuperClass side : all(panel, AvailableBlockSuperClass.class)) {
            for (JLabel label : all(side, JLabel.class))
                if (title.equals(label.getText()))
                    return find(side, JTree.class);
        }
        return null;
    }

    static AvailableBlockSuperClass viewer(JTree tree) {
        return (AvailableBlockSuperClass) SwingUtilities.getAncestorOfClass(AvailableBlockSuperClass.class, tree);
    }

    /** The path of the nodes with those names below the root, or null. */
    static TreePath path(JTree tree, String... names) {
        // The walk starts at the root, which is never named, so with no names the root's path is
        // returned; nodes are matched by their toString.
        TreePath path = new TreePath(tree.getModel().getRoot());
        for (String name : names) {
            Object node = path.getLastPathComponent(), next = null;
            for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
                // When siblings share a name the last one is taken, since the loop does not stop
                // at a match.
                if (tree.getModel().getChild(node, i).toString().equals(name))
                    next = tree.getModel().getChild(node, i);
            }
            // A single name that is not found makes the whole result null, which lets tests check
            // that a node is gone, e.g. path(tree, "local functions") after its only function is
            // deleted.
            if (next == null)
                return null;
            path = path.pathByAddingChild(next);
        }
        return path;
    }

    /** Right-clicks the node and chooses that item of the popup menu that opens. */
    static void popup(JTree tree, TreePath path, String item) {
        assertNotNull(path, "tree node");
        // getPathBounds returns null for a node under a collapsed parent, so the parent is
        // expanded first to give the node a row to click.
        tree.expandPath(path.getParentPath());
        Rectangle bounds = tree.getPathBounds(path);
        // A press with the third button and popupTrigger true, 5 pixels into the row and halfway
        // down it, is what the tree's mouse listeners see from a right-click.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                bounds.x + 5, bounds.y + bounds.height / 2, 1, true, MouseEvent.BUTTON3));
        choose(item);
    }

    /** Chooses that item of the popup menu that shows. */
    static void choose(String item) {
        // The popup the click opened must be the only element of the menu selection manager's
        // selected path; no popup, or a submenu being open, fails here.
        assertEquals(1, MenuSelectionManager.defaultManager().getSelectedPath().length, "popup menu shown");
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        // Hiding the menu first leaves it closed even when no item text matches.
        menu.setVisible(false);
        // Each item with exactly that text gets a release at (1,1), inside the item, which the
        // menu item's UI handles as a click; an unknown text does nothing.
        for (JMenuItem menuItem : all(menu, JMenuItem.class)) {
            if (menuItem.getText().equals(item))
                menuItem.dispatchEvent(new MouseEvent(menuItem, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        }
    }

    /** The modal dialog that shows next. */
    static JDialog dialog() throws Exception {
        // Polls every 50 ms, up to 200 times (about 10 seconds), and returns the first showing
        // JDialog among all windows, or null on timeout. It is called from the test thread while
        // the event dispatch thread is inside the modal dialog.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    return (JDialog) window;
        }
        return null;
    }

    /** Does what Ctrl (the menu shortcut modifier) with that key is bound to in the component. */
    static void key(JComponent component, int keyCode) {
        // getMenuShortcutKeyMask gives the platform's menu shortcut modifier, so the lookup
        // matches bindings made with that mask.
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        Object action = component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke);
        // The action runs with a null event; for an unbound key the input map gives null and the
        // action lookup fails.
        component.getActionMap().get(action).actionPerformed(null);
    }

    static List<Element> elements(VisualLogicLauncher launcher, String tag) {
        List<Element> found = new ArrayList<Element>();
        // Searches the whole document that owns the task, not just the task element, so entry and
        // context elements anywhere in the panel are found, in document order.
        NodeList nodes = launcher.getTask().getOwnerDocument().getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            found.add((Element) nodes.item(i));
        return found;
    }

    static String hostsEntry(VisualLogicLauncher launcher, String key) {
        // The first entry whose key attribute matches gives its text content; null when none
        // matches.
        for (Element entry : elements(launcher, "entry"))
            if (entry.getAttribute("key").equals(key))
                return entry.getTextContent();
        return null;
    }

    @Test
    public void undoButtonAndRedoKeyRestoreTheBlocks() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            // addNewBlock returns the new block's ID, which getBlockFromID turns into the block
            // component.
            Block block = panel.getBlockFromID(panel.addNewBlock("number", 20, 20));
            paint(block); // lays out its areas
            block.dispatchEvent(new MouseEvent(block, MouseEvent.MOUSE_RELEASED, 0, 0, 30, 15, 1, false)); // title bar
            // Undo must take the added block away, leaving Main empty, and Ctrl+Y must bring it
            // back, so both directions of the history are checked.
            JobsTest.button(launcher, "Undo").doClick();
            assertEquals(0, panel.getBlockIDs("Main").size());
            key(panel, KeyEvent.VK_Y);
            assertEquals(1, panel.getBlockIDs("Main").size());
            return null;
        });
    }

    /** Paints the block off screen, as the canvas does: that sizes it and lays out its areas. */
    static void paint(Block block) {
        block.paint(new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB).getGraphics());
    }

    @Test
    public void iconSizeChangesTheHeightOfAControlBlock() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            Block block = panel(launcher).getBlockFromID(panel(launcher).addNewBlock("if", 20, 20));
            paint(block);
            // The height is read only after paint, because painting is what sizes the block.
            int small = block.getHeight();
            // The icon size box is found only by type, so every combo box in the editor is set; a
            // non-editable box ignores an item that is not in its list.
            for (JComboBox<?> sizes : all(launcher.getEditor(), JComboBox.class))
                sizes.setSelectedItem("large");
            paint(block);
            assertTrue(block.getHeight() > small);
            // Sets the boxes back to small after the check, in case the size setting outlives this
            // editor.
            for (JComboBox<?> sizes : all(launcher.getEditor(), JComboBox.class))
                sizes.setSelectedItem("small");
            return null;
        });
    }

    @Test
    public void deleteFunctionFromControlPanel() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(
                EditorFixture.resource("ifelse-variable-function.js")));
        onEdt(() -> {
            JTree tree = tree(panel(launcher), "Control and APIs");
            // Deleting greet must leave only one tab, drop the local functions folder once it is
            // empty, and leave no block in greet.
            popup(tree, path(tree, "local functions", "greet"), "Delete Function");
            assertEquals(1, find(panel(launcher), JTabbedPane.class).getTabCount());
            assertNull(path(tree, "local functions"));
            assertEquals(0, panel(launcher).getBlockIDs("greet").size());
            // Equal counts mean every remaining block belongs to Main, so none of greet's blocks
            // is left behind elsewhere.
            assertEquals(panel(launcher).getBlockIDs("Main").size(), panel(launcher).getAllBlocks().size());
            return null;
        });
    }

    @Test
    public void deleteLocalVariableBelowAnExpandedOne() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            panel(launcher).addNewObject("String", "a", Color.RED);
            panel(launcher).addNewObject("String", "b", Color.BLUE);
            JTree tree = tree(panel(launcher), "Local Variables");
            // Expanding a puts its children between a and b, so b's row is found by its path
            // rather than by position.
            tree.expandPath(path(tree, "a (String)"));
            popup(tree, path(tree, "b (String)"), "Delete");
            assertNotNull(path(tree, "a (String)"));
            assertNull(path(tree, "b (String)"));
            return null;
        });
    }

    @Test
    public void discoveredApiFunctionKeepsTheDefaultOfItsArgument() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript("").replace("}</api>",
                "}\nfunction greetAll(who) {\n    /*-arg who: { \"type\": \"STRING\",  \"widget\": \"text\",  \"value\": "
                        + "\"all\"} -*/\n    return \"hi \" + who;\n}</api>"));
        onEdt(() -> {
            panel(launcher).addNewBlock("function_greetAll", 20, 20);
            assertTrue(launcher.getEditor().getScript().contains("greetAll(\"all\")"));
            return null;
        });
    }

    @Test
    public void functionOfDeviceTypeWithUnderscoreIsSavedToItsType() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(
                "function My_Dev_ping() {\n}\n/*!!<checksum>unlockmenow</checksum>!!*/"));
        // The answer is armed before apply, because the dialog it answers opens while apply runs.
        answerNextDialog("OK");
        // Apply must leave the function out of the task's script, and the device type's file must
        // then hold it.
        assertFalse(onEdt(() -> launcher.apply()).contains("My_Dev_ping"));
        assertTrue(new String(Files.readAllBytes(devices.resolve("My_Dev.xml")), "UTF-8").contains("My_Dev_ping"));
    }

    @Test
    public void editAndDeleteApiFunctionOfDeviceType() throws Exception {
        final Path file = devices.resolve("TCPDevice.xml");
        // The file's bytes are kept and written back in finally, since the test edits and deletes
        // a function in it.
        byte[] shipped = Files.readAllBytes(file);
        try {
            final VisualLogicLauncher launcher = show(panelWithHosts("<entry key=\"tcp1.devicetype\">TCPDevice</entry>"
                    + "<entry key=\"tcp1.host\">10.0.0.1</entry><entry key=\"tcp1.color\">-16776961</entry>"));
            onEdt(() -> {
                JTree tree = tree(panel(launcher), "Devices & Parameters");
                popup(tree, path(tree, "tcp1 (TCPDevice)", "API", "sendCommand"), "Edit API Function");
                // An index above 0 means a tab after the first one opened for the device type's
                // function.
                assertTrue(find(panel(launcher), JTabbedPane.class).indexOfTab("TCPDevice_sendCommand") > 0);
                return null;
            });
            // Armed for the confirmation that Delete API Function shows.
            answerNextDialog("Yes");
            onEdt(() -> {
                JTree tree = tree(panel(launcher), "Devices & Parameters");
                popup(tree, path(tree, "tcp1 (TCPDevice)", "API", "sendCommand"), "Delete API Function");
                assertEquals(-1, find(panel(launcher), JTabbedPane.class).indexOfTab("TCPDevice_sendCommand"));
                return null;
            });
            // Deleting the function must also remove it from the device type's file on disk.
            assertFalse(new String(Files.readAllBytes(file), "UTF-8").contains("TCPDevice_sendCommand"));
        } finally {
            Files.write(file, shipped);
        }
    }

    @Test
    public void editedDeviceKeepsItsExistingParameter() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        // invokeLater rather than onEdt, because choosing Add My_Dev opens a modal dialog that
        // would keep a blocking call from returning; dialog() waits for it from the test thread.
        SwingUtilities.invokeLater(() -> { // "+", "Add My_Dev"
            for (JButton button : all(viewer(tree(panel(launcher), "Devices & Parameters")), JButton.class))
                if ("Add New Equipment".equals(button.getToolTipText()))
                    button.doClick();
            choose("Add My_Dev");
        });
        final JDialog dialog = dialog();
        onEdt(() -> { // Ok, refused while the name is empty; with a name, Ok creates the parameter g1_Address
            EditorFixture.findButton(dialog, "Ok").doClick();
            assertTrue(dialog.isShowing());
            find(dialog, JTextField.class).setText("g1");
            EditorFixture.findButton(dialog, "Ok").doClick();
            return null;
        });
        // The colour given to the new device is kept so the check at the end can show that editing
        // does not change it.
        String color = onEdt(() -> hostsEntry(launcher, "g1.color"));
        // Armed for the dialog that the Edit item opens.
        answerNextDialog("Ok");
        onEdt(() -> {
            JTree tree = tree(panel(launcher), "Devices & Parameters");
            popup(tree, path(tree, "g1 (My_Dev)"), "Edit");
            return null;
        });
        // The host entry must name the parameter made at Ok, built from the device name g1 and the
        // argument name Address, not its variable HOST.
        assertEquals("params.getValue('g1_Address', 0)", hostsEntry(launcher, "g1.host"));
        assertEquals(color, hostsEntry(launcher, "g1.color"));
    }

    @Test
    public void deviceAddedFromBasicTreeCanBeDeleted() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        onEdt(() -> { // what "Add Device from Basic Tree" and its Ok do
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            // The dialog is built directly rather than through its menu item, and handleOKButton
            // is called without it ever showing.
            NewDeviceFromTreeDialog dialog = new NewDeviceFromTreeDialog("Add Device from Basic Tree", "New Device",
                    viewer(tree(panel, "Devices & Parameters")), panel);
            JTree basicTree = find(dialog, JTree.class);
            // Selecting the Video Router in slot 2 of Frame A picks the device that OK adds.
            basicTree.setSelectionPath(path(basicTree, "Frame A", "Video Router (slot 2)"));
            dialog.handleOKButton();
            return null;
        });
        // Two contexts: the one the panel already had, plus the one for the added device.
        assertEquals(2, elements(launcher, "context").size());
        onEdt(() -> { // drags the Video Router's Source onto the canvas
            JTree tree = tree(panel(launcher), "Devices & Parameters");
            tree.setSelectionPath(path(tree, "Video Router (Frame A slot 2)", "Source (0x300)"));
            Clipboard drag = new Clipboard("drag");
            // Exporting to a private clipboard gives the string that a drag of the selected node
            // would carry, and addNewBlock takes it as the block type.
            tree.getTransferHandler().exportToClipboard(tree, drag, TransferHandler.COPY);
            return panel(launcher).addNewBlock((String) drag.getData(DataFlavor.stringFlavor), 20, 20);
        });
        onEdt(() -> launcher.apply()); // with Auto-Subscribe: the Video Router supports no subscriptions
        // The second context is the Video Router's: after apply its subscriptions attribute is
        // false, and no subscription element is written.
        assertEquals("false", elements(launcher, "context").get(1).getAttribute("subscriptions"));
        assertEquals(0, elements(launcher, "subscription").size());
        // Two answers, for the two dialogs that deleting the device shows in turn.
        answerNextDialog("Yes", "OK");
        onEdt(() -> {
            JTree tree = tree(panel(launcher), "Devices & Parameters");
            popup(tree, path(tree, "Video Router (Frame A slot 2)"), "Delete");
            assertNull(path(tree(panel(launcher), "Devices & Parameters"), "Video Router (Frame A slot 2)"));
            return null;
        });
        // Only the frameA-slot1 context that was there first remains.
        assertEquals("frameA-slot1", elements(launcher, "context").get(0).getAttribute("objectid"));
        assertEquals(1, elements(launcher, "context").size());
    }

    @Test
    public void blockCommentsStayWithTheirBlocksAfterReload() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(
                EditorFixture.resource("ifelse-variable-function.js")));
        onEdt(() -> {
            // Comments are put on two blocks, then the script is reloaded from its own text, which
            // rebuilds the blocks; each comment must come back on the block with the same ID.
            panel(launcher).getBlockFromID(1003).addComment("set msg");
            panel(launcher).getBlockFromID(1004).addComment("to hi");
            editor(launcher).setScript(ScriptType.TASK, launcher.getEditor().getScript(), null);
            assertEquals("set msg", panel(launcher).getBlockFromID(1003).getComments());
            assertEquals("to hi", panel(launcher).getBlockFromID(1004).getComments());
            return null;
        });
    }

    @Test
    public void clearingCountingLoopWhoseVariableIsUsed() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            int loop = panel(launcher).addNewBlock("repeat", 20, 20);
            // The count block's type holds the repeat loop's ID, so its variable depends on that
            // loop; clearing the script must still remove every block.
            panel(launcher).addNewBlock("count_" + loop + "_Integer_variable", 20, 200);
            editor(launcher).setScript(ScriptType.TASK, "", null);
            assertEquals(0, panel(launcher).getBlockIDs("Main").size());
            return null;
        });
    }

    @Test
    public void variableKeepsItsColourWhenAnOperationBlockComesFirst() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            panel(launcher).addNewObject("String", "msg", new Color(0x123456));
            // The append block is added before the plain variable block. After the reload, both
            // must carry the colour given in addNewObject, 0x123456, written as #123456.
            int append = panel(launcher).addNewBlock("msg_String_variable_append", 20, 20);
            int variable = panel(launcher).addNewBlock("msg_String_variable", 20, 200);
            editor(launcher).setScript(ScriptType.TASK, launcher.getEditor().getScript(), null);
            assertEquals("#123456", panel(launcher).getBlockFromID(append).getColor());
            assertEquals("#123456", panel(launcher).getBlockFromID(variable).getColor());
            return null;
        });
    }
}
