/*
 * Checks that scripts and block definitions survive a trip into the visual editor and back out as
 * text. Most cases build a launcher from a panel script through EditorFixture. They then act on
 * the editor inside onEdt and check block counts per tab or the regenerated script. New
 * definitions are read into the registry from BlockReader.getSharedRegistry(), which the editor is
 * then asked about by block name.
 */
package com.tallarix.common.visuallogic;

import static com.tallarix.common.visuallogic.EditorFixture.onEdt;
import static com.tallarix.common.visuallogic.JobsTest.code;
import static com.tallarix.common.visuallogic.MendsTest.editor;
import static com.tallarix.common.visuallogic.MendsTest.panel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.readers.APItoBlockParser;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.translator.Prettifier;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The mends of the translator and the readers: scripts and definition files read and written back. */
public class ScriptMendsTest {

    /**
     * Swaps the body of the first checksum element for fixed text, e.g.
     * "<checksum>ab12</checksum>" becomes "<checksum>unlockmenow</checksum>". The tests apply it
     * after altering a resource script's text. Since "." stops at a line break, the match stays on
     * one line. A script with no checksum element comes back unchanged.
     */
    static String unlocked(String script) {
        return script.replaceFirst("<checksum>.*</checksum>", "<checksum>unlockmenow</checksum>");
    }

    @Test
    public void functionBraceOnTheNextLineAndVariableNamedFunctionSomething() throws Exception {
        // The brace of greet moves to its own line, and every "msg" becomes "functionMsg". A
        // variable whose name starts with "function" must still not be read as a function, so
        // greet keeps its own tab and its 3 blocks.
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(unlocked(
                EditorFixture.resource("ifelse-variable-function.js").replace("function greet(who) {",
                        "function greet(who)\n{").replace("msg", "functionMsg"))));
        // The assertions run inside onEdt, so the Swing components are read on the event thread;
        // the callable returns null because nothing is needed back.
        onEdt(() -> {
            assertEquals(2, EditorFixture.find(panel(launcher), JTabbedPane.class).getTabCount());
            assertEquals(3, panel(launcher).getBlockIDs("greet").size());
            assertEquals(8, panel(launcher).getBlockIDs("Main").size());
            return null;
        });
    }

    @Test
    public void blockLineThatIsNotWellFormedIsSkipped() throws Exception {
        // Dropping the closing quote of VALUE="bye" breaks that one block line. Main must still
        // load, with 7 blocks, the broken line left out.
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(unlocked(
                EditorFixture.resource("ifelse-variable-function.js").replace("VALUE=\"bye\"", "VALUE=\"bye"))));
        onEdt(() -> {
            assertEquals(7, panel(launcher).getBlockIDs("Main").size());
            return null;
        });
    }

    @Test
    public void blocksWithExtendableArgumentsReopenWithTheirValues() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        File pair = File.createTempFile("Pair", ".xml"); // a device type whose block has two extendable arguments
        Files.write(pair.toPath(), ("<deviceapi><blocks><block name=\"pair\"><arguments><entry name=\"A\" extendable="
                + "\"true\"/><entry name=\"B\" extendable=\"true\"/></arguments><translation>pair(~A~, ~B~);"
                + "</translation></block></blocks></deviceapi>").getBytes("UTF-8"));
        // Registers the pair block from the temporary file so addNewBlock("pair", ...) below can
        // find it.
        BlockReader.getSharedRegistry().readDeviceDefinition(pair);
        onEdt(() -> {
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            int sum = panel.addNewBlock("arithmetic", 20, 20);
            panel.connectBlocks(sum, "output", panel.addNewBlock("return", 20, 200), "external_VALUE");
            // "&" and "<" must be escaped when the value is written into the script and unescaped
            // on reading, or the text would not compare equal.
            panel.getBlockFromID(sum).setValueOfAttribute("VALUE", "Tom & Jerry <3");
            // Only A gets a value; B stays empty, so both a filled and an empty extendable
            // argument go through the round trip.
            panel.getBlockFromID(panel.addNewBlock("pair", 300, 20)).setValueOfAttribute("A", "x");
            String script = launcher.getEditor().getScript();
            // Reading the generated script back in and generating again must give the very same
            // text.
            editor(launcher).setScript(ScriptType.TASK, script, null);
            assertEquals(script, launcher.getEditor().getScript());
            return null;
        });
    }

    @Test
    public void switchCasesWithEmptySlotsGetEmptyBodies() throws Exception {
        final VisualLogicLauncher launcher = EditorFixture.open(EditorFixture.panelWithScript(""));
        onEdt(() -> {
            PanelEditorSyntaxVisualLanguage panel = panel(launcher);
            Block block = null;
            for (int i = 0; i < 2; i++) { // slots case 1, default and a spare; the second case 1 gets a block
                // Each switch sits 300 pixels below the previous one, at y 20 and 320.
                block = panel.getBlockFromID(panel.addNewBlock("switch", 20, 20 + 300 * i));
                panel.connectBlocks(panel.addNewBlock("number", 250, 20 + 300 * i), "output", block.getID(),
                        "external_VALUE");
                block.setStatementTag("STATEMENT", "1");
                block.extendBlockStatement();
                block.setStatementTag("STATEMENT_0", "default");
            }
            // After the loop, block is the second switch, so only its case 1 gets the return
            // block.
            panel.connectBlocks(block.getID(), "statement_STATEMENT", panel.addNewBlock("return", 250, 400), "topflow");
            // Whitespace runs are collapsed to single spaces so indentation is not compared. The
            // empty case 1 of the first switch must still get "break;", like the default slots.
            assertEquals("switch (0) { case 1: break; default: break; } "
                    + "switch (0) { case 1: return ; break; default: break; }",
                    code(launcher.getEditor().getScript()).replaceAll("\\s+", " "));
            return null;
        });
    }

    @Test
    public void apiFileFunctionsBecomeBlocks() throws Exception {
        EditorFixture.open(EditorFixture.panelWithScript(""));
        File api = File.createTempFile("api", ".js");
        Files.write(api.toPath(), "function pick(a) {\n if (a) { a = 1; }\n return a;\n}\nfunction beep() { a = 2; }\n"
                .getBytes("UTF-8"));
        // Constructing the parser reads the file and adds its functions to the shared registry;
        // the object itself is not kept.
        new APItoBlockParser(api.getPath(), BlockReader.getSharedRegistry());
        BlockDefinition pick = BlockReader.getSharedRegistry().getBlockDefinition("pick");
        // pick, whose body ends in "return a;", is expected to give an output; beep, declared with
        // no parameters, is expected to have no arguments.
        assertTrue(pick.getOutput());
        assertTrue(BlockReader.getSharedRegistry().getBlockDefinition("beep").getArguments().isEmpty());
    }

    @Test
    public void reIndentTakesClosingBracesAtTheTopLevel() {
        // The leading "}" has nothing open, so it stays at column 0 rather than going negative. "x
        // = {};" opens and closes on one line, so the indent does not change. Only y, inside the
        // if, gets one tab, and a final newline is added.
        assertEquals("}\nx = {};\nif (x) {\n\ty;\n}\n", Prettifier.reIndentCode("}\nx = {};\nif (x) {\ny;\n}"));
    }
}
