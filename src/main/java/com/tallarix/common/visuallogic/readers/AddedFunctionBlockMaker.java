package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;

import java.util.LinkedHashMap;

/**
 * Registers the call block function_&lt;name&gt; of a function: one internal argument per function
 * argument; a statement when the function returns nothing, a value block otherwise.
 */
public class AddedFunctionBlockMaker {

    private static AddedFunctionBlockMaker shared = null;

    public static AddedFunctionBlockMaker getSharedRegistry() {
        if (shared == null) {
            shared = new AddedFunctionBlockMaker();
        }
        return shared;
    }

    public void createNewFunctionBlock(FunctionDefinition function) {
        createNewFunctionBlock(function, function.getName());
    }

    public void createNewFunctionBlock(FunctionDefinition function, String title) {
        boolean returnsValue = !"none".equals(function.getReturnType());
        BlockDefinition def = new BlockDefinition();
        def.setName("function_" + function.getName());
        def.setTitle(title);
        def.setColor("#665566");
        def.setOutput(returnsValue);
        def.setTopFlow(!returnsValue);
        def.setBottomFlow(!returnsValue);

        LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
        StringBuilder call = new StringBuilder(function.getName()).append("(");
        int longestName = 0;
        if (function.getArgs() != null) {
            for (FunctionArguments argument : function.getArgs()) {
                // prefixed: an argument named x, y, w, id, type, color or next would clash with the
                // layout attributes of the block in the saved script
                Attribute attribute = new Attribute();
                attribute.setName("ARG_" + argument.getName());
                attribute.setTag(argument.getName());
                attribute.setAttType("internal");
                attribute.setType(widgetType(argument.getType()));
                attribute.setDefaultValue(argument.getDefaultVal());
                attribute.setChoices(argument.getChoices());
                if (!arguments.isEmpty()) {
                    call.append(", ");
                }
                arguments.put(attribute.getName(), attribute);
                call.append("~").append(attribute.getName()).append("~");
                longestName = Math.max(longestName, argument.getName().length());
            }
        }
        call.append(returnsValue ? ")" : ");");
        def.setWidth(107 + longestName * 8); // room for each argument's field beside its name
        def.setArguments(arguments);
        def.setTranslation(call.toString());
        BlockReader.getSharedRegistry().addBlockDefinition(def.getName(), def);
    }

    /** Block widget for a function argument type (Entry, Spinner, CheckBox, Dropdown). */
    private static String widgetType(String argumentType) {
        String type = argumentType.toLowerCase();
        if (type.equals("spinner")) {
            return "spinInt";
        }
        if (type.equals("checkbox")) {
            return "checkbox";
        }
        if (type.equals("dropdown")) {
            return "dropdown";
        }
        return "entry";
    }
}
