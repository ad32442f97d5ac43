package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Registers the blocks of a local variable: &lt;var&gt;_&lt;Type&gt;_variable (read it, or set it through the
 * external SET connector) and one &lt;var&gt;_&lt;Type&gt;_variable_&lt;op&gt; per template block of the
 * object type (BlockReader.getObjectBlocks), with ~VARNAME~ replaced by the variable name.
 */
public class AddedObjectBlockMaker {

    /**
     * Created on the first call to getSharedRegistry and kept for the life of the JVM.
     */
    private static AddedObjectBlockMaker shared = null;

    public static AddedObjectBlockMaker getSharedRegistry() {
        if (shared == null) {
            shared = new AddedObjectBlockMaker();
        }
        return shared;
    }

    /** Object type to the block names created for the latest variable of that type. */
    private final HashMap<String, ArrayList<String>> createdObjects = new HashMap<String, ArrayList<String>>();

    /**
     * Registers a variable block and one block per template of the object type. A template "T_op"
     * for variable "n" becomes "n_T_op", with the title "n " followed by the template's title.
     */
    public void createNewObject(String objectType, String varName, Color color) {
        BlockReader reader = BlockReader.getSharedRegistry();
        String colorText = BlockReaderWorking.hex(color, BlockReaderWorking.DEFAULT_COLOR);
        ArrayList<String> names = new ArrayList<String>();

        BlockDefinition variable = new BlockDefinition();
        variable.setName(varName + "_" + objectType + "_variable");
        variable.setTitle(varName);
        variable.setColor(colorText);
        variable.setTopFlow(true);
        variable.setBottomFlow(true);
        variable.setOutput(true);
        Attribute set = new Attribute();
        set.setName("SET");
        set.setAttType("external");
        set.setType("label");
        set.setTag("set to");
        LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
        arguments.put("SET", set);
        variable.setArguments(arguments);
        // the blank after the comma keeps an empty SET from being dropped by TranslateVariable's split(",")
        variable.setTranslation("^TranslateVariable(" + varName + ", ~SET~)^");
        reader.addBlockDefinition(variable.getName(), variable);
        names.add(variable.getName());

        for (String template : reader.getObjectBlocks(objectType)) {
            BlockDefinition templateDef = reader.getBlockDefinition(template);
            // Templates without a definition are skipped, so they get neither a block nor an entry
            // in the returned names.
            if (templateDef == null) {
                continue;
            }
            // Changes go to the copy, so the template's own translation keeps ~VARNAME~ for the
            // next variable of this type.
            BlockDefinition operation = templateDef.copy();
            operation.setName(varName + "_" + template);
            operation.setTitle(varName + " " + templateDef.getTitle());
            operation.setColor(colorText);
            operation.setTranslation(templateDef.getTranslation().replace("~VARNAME~", varName));
            reader.addBlockDefinition(operation.getName(), operation);
            names.add(operation.getName());
        }
        // Replaces the list of any earlier variable of the same type. The earlier blocks stay
        // registered in the reader, but they are no longer listed here.
        createdObjects.put(objectType, names);
    }

    public ArrayList<String> getCreatedObjectBlocks(String objectType) {
        ArrayList<String> names = createdObjects.get(objectType);
        // Returns the stored list itself, so callers see later changes. An unknown type gives a
        // fresh empty list.
        return names == null ? new ArrayList<String>() : names;
    }

    public void clearCreatedObjects() {
        createdObjects.clear();
    }
}
