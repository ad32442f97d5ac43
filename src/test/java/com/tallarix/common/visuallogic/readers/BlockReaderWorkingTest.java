/*
 * Checks the answers BlockReader and the object and device block makers give for lookups the
 * editor makes. A copy of the definitions is prepared and BlockReaderWorking registered once
 * before all cases. Each case then works on the registry from BlockReader.getSharedRegistry().
 */
package com.tallarix.common.visuallogic.readers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.visuallogic.EditorFixture;

import java.awt.Color;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The answers the editor relies on from the loader and the block makers. */
public class BlockReaderWorkingTest {

    static BlockReader reader = BlockReader.getSharedRegistry();

    @BeforeAll
    static void load() throws Exception {
        EditorFixture.definitionsCopy();
        BlockReader.registerDescriptorLoader(new BlockReaderWorking());
    }

    @Test
    public void unknownNamesAnswerNullOrTheEmptyLiteral() {
        assertNull(reader.getBlockDefinition("no_such_block"));
        assertNull(reader.getBlockDefinition(null));
        // assertSame checks identity, so the reader must return the "" literal itself, not a new
        // empty String.
        assertSame("", reader.getInitialValue("NoSuchType"));
        assertSame("", reader.getDeviceArgumentsRadio("TCPDevice", "Port"));
        // The String type starts as two double quote characters, an empty script string.
        assertEquals("\"\"", reader.getInitialValue("String"));
    }

    @Test
    public void variableBlocksAreMadeFromTheObjectTemplates() {
        AddedObjectBlockMaker.getSharedRegistry().createNewObject("Integer", "n", Color.RED);
        assertTrue(AddedObjectBlockMaker.getSharedRegistry().getCreatedObjectBlocks("Integer")
                .contains("n_Integer_variable_increase"));
        assertEquals("external", reader.getBlockDefinition("n_Integer_variable").getArguments().get("SET").getAttType());
        // Color.RED, with red 255, green 0 and blue 0, is expected as the lowercase hex "#ff0000".
        assertEquals("#ff0000", reader.getBlockDefinition("n_Integer_variable").getColor());
    }

    @Test
    public void deviceBlocksCarryTheValuesOfTheirDevice() {
        HashMap<String, String> arguments = new HashMap<String, String>();
        arguments.put("HOST", "'10.0.0.5'");
        AddedDeviceBlockMaker.getSharedRegistry().createNewDevice("TCPDevice", "dev1", Color.BLUE, arguments);
        AddedDeviceBlockMaker.getSharedRegistry().createNewDeviceAPI("TCPDevice", "dev1", Color.BLUE, null, arguments,
                "dev1 (TCPDevice)");
        assertEquals("'10.0.0.5'", reader.getBlockDefinition("dev1_TCPDevice_getIPAddress").getTranslation());
        // The saved device values are keyed by the argument name between tildes, "~HOST~", the
        // same ~NAME~ form used in block translations.
        assertEquals("'10.0.0.5'", reader.getDeviceVarsToSave("dev1").get("~HOST~"));
    }
}
