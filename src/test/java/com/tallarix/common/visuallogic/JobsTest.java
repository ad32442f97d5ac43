/*
 * Drives each editor job from its user entry point: palette and device tree double clicks, toolbar
 * buttons, mouse and key events on blocks, and the variable and function dialogs, all run on the
 * event thread through EditorFixture.onEdt. Its static helpers are shared: EditorCoreMendsTest
 * imports mouse and code and calls closeWindows after each test. Checks read the generated code
 * with the block markers removed, the blocks of a canvas in sorted id order, or elements of the
 * panel document. One test moves the real pointer with Robot, which cannot be created in a
 * headless environment.
 */
package com.tallarix.common.visuallogic;

import static com.tallarix.common.visuallogic.EditorFixture.all;
import static com.tallarix.common.visuallogic.EditorFixture.find;
import static com.tallarix.common.visuallogic.EditorFixture.onEdt;
import static com.tallarix.common.visuallogic.MendsTest.elements;
import static com.tallarix.common.visuallogic.MendsTest.panel;
import static com.tallarix.common.visuallogic.MendsTest.path;
import static com.tallarix.common.visuallogic.MendsTest.show;
import static com.tallarix.common.visuallogic.MendsTest.tree;
import static com.tallarix.common.visuallogic.MendsTest.viewer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.visuallogic.functions.NewFunctionDialog;
import com.tallarix.common.visuallogic.sidepanels.NewVarDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The editor's jobs, each through the entry point the user reaches it by. */
public class JobsTest {

    @BeforeAll
    static void loadMouseEvent() { // before a frame shows: see MendsTest.addDeviceType
        // Only constructing the event matters; it is never dispatched, and a throwaway label is
        // its source.
        new MouseEvent(new JLabel(), MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposal runs on the event thread and covers every window, dialogs left open by a
        // failing test included, so the next test starts with none.
        onEdt(() -> {
            for (Window window : Window.getWindows())
                window.dispose();
            return null;
        });
    }

    /** The toolbar button with that tooltip or text. */
    static AbstractButton button(VisualLogicLauncher launcher, String name) {
        // Searches the whole editor depth first and returns the first button matching on tooltip
        // or text, so of two with the same name the earlier one wins.
        for (AbstractButton button : all(launcher.getEditor(), AbstractButton.class))
            if (name.equals(button.getToolTipText()) || name.equals(button.getText()))
                return button;
        // A renamed or absent button fails here by name rather than as a null pointer later.
        throw new AssertionError("no button " + name);
    }

    static void doubleClick(JTree tree, TreePath path) {
        // A tree node that was not found fails here with a clear message.
        assertNotNull(path, "tree node");
        tree.setSelectionPath(path);
        // One press with click count 2 at 1,1 is sent as the double click, acting on the path
        // selected the line before; no release or click event follows.
        tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false));
    }

    static void mouse(Component block, int id, Point at) {
        // Builds an event of the given id at the point, with click count 1 and no modifiers, and
        // dispatches it straight to the component without moving the real pointer.
        block.dispatchEvent(new MouseEvent(block, id, 0, 0, at.x, at.y, 1, false));
    }

    static List<Block> blocks(VisualLogicLauncher launcher, String canvas) {
        List<Integer> ids = new ArrayList<Integer>(panel(launcher).getBlockIDs(canvas));
        // Sorting gives a fixed order; blocksBuiltOnTheCanvasGiveTheirCode takes indexes 0, 1 and
        // 2 as the text, return and number blocks in the order it added them.
        Collections.sort(ids);
        List<Block> blocks = new ArrayList<Block>();
        for (Integer id : ids)
            blocks.add(panel(launcher).getBlockFromID(id));
        return blocks;
    }

    /** The script without the block markers, layout and checksum. */
    static String code(String script) {
        return script.replaceAll("(?s)/\\*!.*?!\\*/", "").trim();
    }

    @Test
    public void blocksBuiltOnTheCanvasGiveTheirCode() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        final List<Block> blocks = onEdt(() -> {
            JTree palette = tree(panel(launcher), "Control and APIs");
            // Each double click on a palette leaf adds that block to Main, here text, return and
            // number in turn.
            doubleClick(palette, path(palette, "Values", "text"));
            doubleClick(palette, path(palette, "Functions", "return"));
            doubleClick(palette, path(palette, "Values", "number"));
            for (Block block : blocks(launcher, "Main")) // lays out the connectors
                block.paintImmediately(0, 0, block.getWidth(), block.getHeight());
            return blocks(launcher, "Main");
        });
        // Read after painting, when the return block's VALUE connector has its position.
        final Point value = blocks.get(1).getConnectorLocation("external_VALUE");
        // Screen coordinates are read on the event thread so the Robot below can put the real
        // pointer on the connector.
        Point onScreen = onEdt(() -> blocks.get(1).getLocationOnScreen());
        new Robot().mouseMove(onScreen.x + value.x, onScreen.y + value.y); // where the link is dropped
        onEdt(() -> {
            Point output = blocks.get(0).getConnectorLocation("output");
            // Press on the text block's output, enter the return block at VALUE and release: the
            // drag that links the two, with the real pointer already at the drop spot.
            mouse(blocks.get(0), MouseEvent.MOUSE_PRESSED, output);
            mouse(blocks.get(1), MouseEvent.MOUSE_ENTERED, value);
            mouse(blocks.get(0), MouseEvent.MOUSE_RELEASED, output);
            // The text block's first text field gets the value hi.
            find(blocks.get(0), JTextField.class).setText("hi");
            mouse(blocks.get(2), MouseEvent.MOUSE_CLICKED, new Point(50, 15)); // its title bar
            // A released Delete key on the clicked number block removes it, leaving two blocks and
            // only the return statement.
            blocks.get(2).dispatchEvent(new KeyEvent(blocks.get(2), KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DELETE,
                    KeyEvent.CHAR_UNDEFINED));
            assertEquals("return \"hi\";", code(launcher.getEditor().getScript()));
            assertEquals(2, panel(launcher).getBlockIDs("Main").size());
            return null;
        });
    }

    @Test
    public void autoArrangeLaysOverlappingBlocksApart() throws Exception {
        // Every block is moved to 20,20 so they all overlap, and the checksum is set to
        // unlockmenow so the changed layout still opens as blocks.
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(
                EditorFixture.resource("ifelse-variable-function.js").replaceAll("x=\"\\d+\" y=\"\\d+\"", "x=\"20\" y=\"20\"")
                        .replaceFirst("<checksum>.*</checksum>", "<checksum>unlockmenow</checksum>")));
        onEdt(() -> {
            String before = code(launcher.getEditor().getScript());
            button(launcher, "Auto Arrange").doClick();
            // No two distinct blocks may overlap after Auto Arrange, and the code must be the same
            // as before, so arranging only moves blocks.
            for (Block a : blocks(launcher, "Main"))
                for (Block b : blocks(launcher, "Main"))
                    assertTrue(a == b || !a.getBounds().intersects(b.getBounds()), a.getID() + " on " + b.getID());
            assertEquals(before, code(launcher.getEditor().getScript()));
            return null;
        });
    }

    @Test
    public void hidePanelsCollapsesTheSidePanelsAndShowPanelsBringsThemBack() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        final List<JComponent> sides = new ArrayList<JComponent>();
        onEdt(() -> {
            // The viewers of both side trees are kept so their visible area can be measured after
            // each click.
            sides.add(viewer(tree(panel(launcher), "Devices & Parameters")));
            sides.add(viewer(tree(panel(launcher), "Control and APIs")));
            button(launcher, "Hide Panels").doClick();
            return null;
        });
        // The first pass expects hidden panels and clicks Show Panels, the second expects them
        // shown and clicks Hide Panels, so the button's label flips with each click.
        for (final String then : new String[] { "Show Panels", "Hide Panels" }) {
            onEdt(() -> { // the button now offers "then"; checked after its own later steps
                // Validating the window applies the layout change of the previous click before the
                // visible rectangles are measured.
                SwingUtilities.getWindowAncestor(panel(launcher)).validate();
                for (JComponent side : sides)
                    assertEquals(then.startsWith("Show"), side.getVisibleRect().isEmpty(), then);
                button(launcher, then).doClick();
                return null;
            });
        }
    }

    /**
     * Reads Block's private boolean field dim by reflection; the find test treats true as dimmed.
     */
    static boolean dimmed(Block block) throws Exception {
        Field dim = Block.class.getDeclaredField("dim");
        dim.setAccessible(true);
        return dim.getBoolean(block);
    }

    @Test
    public void findNextSelectsTheMatchesInTurnAndClearUndimsAll() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(
                EditorFixture.resource("ifelse-variable-function.js")));
        onEdt(() -> {
            AbstractButton findNext = button(launcher, "Find Next");
            // The search field shares a container with Find Next, so it is the first text field
            // found there.
            find(findNext.getParent(), JTextField.class).setText("text");
            List<Integer> selected = new ArrayList<Integer>();
            // On each of two turns Find Next must select exactly one block and dim every block
            // whose type is not text.
            for (int turn = 0; turn < 2; turn++) {
                findNext.doClick();
                assertEquals(1, Block.currentlySelectedID.size());
                selected.add(Block.currentlySelectedID.get(0));
                for (Block block : panel(launcher).getAllBlocks())
                    assertEquals(!block.getType().equals("text"), dimmed(block), block.getType());
            }
            // The two turns must select different blocks, so Find Next moves on to the next match.
            assertNotEquals(selected.get(0), selected.get(1));
            assertEquals("text", panel(launcher).getBlockFromID(selected.get(1)).getType());
            // Clearing the search field must undim every block.
            button(launcher, "Clear search text field").doClick();
            for (Block block : panel(launcher).getAllBlocks())
                assertFalse(dimmed(block));
            return null;
        });
    }

    @Test
    public void parameterFromTheTreeAndFromTheBlocksPickerGiveItsOid() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            JTree devices = tree(panel(launcher), "Devices & Parameters");
            // Double clicking a parameter in the device tree adds a block that reads Gain, oid
            // 0x100.
            doubleClick(devices, path(devices, "Audio Mixer (Frame A slot 1)", "Gain (0x100)"));
            JTree palette = tree(panel(launcher), "Control and APIs");
            doubleClick(palette, path(palette, "Parameters", "get parameter"));
            // The picker's button shows a single space while no parameter is chosen; clicking it
            // opens a popup menu.
            for (AbstractButton control : all(blocks(launcher, "Main").get(1), AbstractButton.class))
                if (" ".equals(control.getText())) // the picker shows no parameter yet
                    control.doClick();
            // The first element of the open menu path holds the picker's tree.
            JTree picker = find((Container) MenuSelectionManager.defaultManager().getSelectedPath()[0], JTree.class);
            // Selecting Mute sets the second block to oid 0x101 with no Ok step.
            picker.setSelectionPath(path(picker, "Audio Mixer (Frame A slot 1)", "Mute (0x101)"));
            // Whitespace around line breaks is collapsed so only the two calls, in block order,
            // are compared.
            assertEquals("params.getValue('0x100', 0)\nparams.getValue('0x101', 0)",
                    code(launcher.getEditor().getScript()).replaceAll("\\s*\n\\s*", "\n"));
            return null;
        });
    }

    @Test
    public void autoSubscribeRecordsTheUsedParametersOnlyWhenOn() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(
                new String(Files.readAllBytes(Paths.get("examples/panel.xml")), "UTF-8"));
        final AbstractButton box = onEdt(() -> button(launcher, "Auto-Subscribe"));
        // The first click must leave the box unchecked and record no subscriptions; the second
        // must check it and record 0x100 and 0x101.
        for (final String[] oids : new String[][] { {}, { "0x100", "0x101" } }) {
            onEdt(() -> {
                box.doClick();
                assertEquals(oids.length > 0, box.isSelected());
                // The subscription elements are read from the panel document after apply returns,
                // outside the event thread.
                return launcher.apply();
            });
            List<String> recorded = new ArrayList<String>();
            for (org.w3c.dom.Element subscription : elements(launcher, "subscription"))
                recorded.add(subscription.getAttribute("oid"));
            // Sorting makes the comparison independent of the order of the elements in the
            // document.
            Collections.sort(recorded);
            assertEquals(java.util.Arrays.asList(oids), recorded);
        }
    }

    @Test
    public void variableAndFunctionAddedThroughTheirDialogs() throws Exception {
        final VisualLogicLauncher launcher = show(EditorFixture.panelWithScript(""));
        onEdt(() -> { // what the "+" menu items and their Ok do
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            NewVarDialog variable = new NewVarDialog("String", "Adding String", viewer(tree(panel, "Local Variables")),
                    panel);
            // The first text field is the name and the second the value, which give var note and
            // then note = "hey".
            all(variable, JTextField.class).get(0).setText("note");
            all(variable, JTextField.class).get(1).setText("hey");
            variable.handleOKButton();
            NewFunctionDialog function = new NewFunctionDialog(viewer(tree(panel, "Control and APIs")), null, panel);
            find(function, JTextField.class).setText("beep");
            // One argument and the ticked box lead to the expected function beep(Arg1) with a
            // return ; line.
            find(function, JSpinner.class).setValue(1);
            find(function, JCheckBox.class).setSelected(true);
            function.handleOKButton();
            // The function gets its own canvas as the second tab and a node under local functions
            // in the palette.
            assertEquals("beep", find(panel, JTabbedPane.class).getTitleAt(1));
            assertNotNull(path(tree(panel, "Control and APIs"), "local functions", "beep"));
            String code = code(launcher.getEditor().getScript()).replaceAll("\\s*\n\\s*", "\n");
            // The function comes first in the code, and the variable's declaration and assignment
            // end it.
            assertTrue(code.startsWith("function beep(Arg1) {") && code.contains("\nreturn ;\n"), code);
            assertTrue(code.endsWith("}\nvar note = \"\";\nnote = \"hey\";"), code);
            return null;
        });
    }
}
