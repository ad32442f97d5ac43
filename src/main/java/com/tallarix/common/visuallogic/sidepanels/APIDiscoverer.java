package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.editing.FunctionInformation;
import com.tallarix.common.oglml.ogscript.editing.ScriptInfo;
import com.tallarix.common.util.ObjectChoice;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APIDiscoverer {

    private static APIDiscoverer shared = null;

    public static APIDiscoverer getSharedRegistry() {
        if (shared == null) {
            shared = new APIDiscoverer();
        }
        return shared;
    }

    public TreeMap<String, String[]> addAPIsToTree(
            TreeMap<String, String[]> blocks, IStyledElementContext context,
            PanelEditorSyntaxVisualLanguage parentPanel, ParentXML parentXML) {
        // With a null context the map is returned unchanged and no functions are registered.
        if (context != null) {
            
            int i = 0;
            ObjectChoice[] functions = new ScriptInfo(
                    context.getContextScope())
                            .getFunctionTemplates(true, true);

            // The folder entry is added only when there is at least one function; its empty second
            // value marks it as a folder, not a block.
            if (functions.length > 0) {
                blocks.put("8", new String[] { "API Functions", "" });
            }

            for (ObjectChoice<String> function : functions) {

                // Example: the third function, "fade", gets key "8.000002" and block name
                // "function_fade".
                blocks.put("8" + "." + String.format("%06d", i),
                        new String[] { function.getName(),
                                "function_" + function.getName() });

                i++;
                parseFunctionArguments(function.getName(), context,
                        parentPanel);

            }

            SimpleTreeNode objects = new ScriptInfo(
                    context.getContextScope())
                            .getObjectFunctions(true);

            if (objects.getChildCount() > 0) {
                blocks.put("9", new String[] { "API Objects", "" });
            }

            // i is reused as the object index. Each object's own entry is written only when it has
            // at least one function, so an object without functions leaves no entry.
            for (i = 0; i < objects.getChildCount(); i++) {
                SimpleTreeNode child = (SimpleTreeNode) objects.getChildAt(i);

                String objectName = child.toString();

                for (int j = 0; j < child.getChildCount(); j++) {

                    if (j == 0) {
                        blocks.put("9" + "." + String.format("%06d", i),
                                new String[]{ objectName, "" });
                    }


                    String childName = child.getChildAt(j).toString();
                    FunctionInformation objectDefinition = (FunctionInformation) ((SimpleTreeNode) child
                            .getChildAt(j)).getObject();
                    // Example: function "start" at index 0 of the object "Timer" at index 1 gets
                    // key "9.000001.000000" and block name "function_Timer.start".
                    blocks.put(
                            "9" + "." + String.format("%06d", i) + "."
                                    + String.format("%06d", j),
                            new String[] { childName, "function_" + objectName
                                    + "." + childName });

                    parseFunctionArguments(objectDefinition, parentPanel,
                            objectName);

                }
            }

        }
        return blocks;

    }

    /**
     * Builds a FunctionDefinition from the source in functionInfo and registers it with
     * parentPanel under the function name, prefixed with "objectName." when objectName is not
     * null.
     */
    private void parseFunctionArguments(FunctionInformation functionInfo,
            PanelEditorSyntaxVisualLanguage parentPanel, String objectName) {

        String functionName = functionInfo.getName();
        String functionContent = functionInfo.getContent();

        int openBrace = functionContent.indexOf("{");

        // The header is everything before the first '{'; the body keeps both braces until they are
        // cut off further down.
        String functionLine = functionContent.substring(0, openBrace).trim();
        functionContent = functionContent.substring(openBrace,
                functionContent.length());

        // The groups are greedy: "function setGain(level, channel)" gives the name "setGain" and
        // the arguments "level, channel". A blank name, as in an anonymous function, keeps the
        // name from functionInfo.
        Pattern functionPattern = Pattern.compile("function(.*)\\((.*)\\)");
        Matcher matcher = functionPattern.matcher(functionLine);

        String functionArgs = "";

        if (matcher.find()) {

            if (matcher.group(1).trim().length() > 0) {
                functionName = matcher.group(1).trim();
            }
            functionArgs = matcher.group(2).trim();

        }

        if (objectName != null)
        {
            functionName = objectName + "." + functionName;
        }
        
        Map<String, FunctionArguments> argumentsByName = new LinkedHashMap<String, FunctionArguments>();
        Collection<FunctionArguments> arguments = new ArrayList<FunctionArguments>();
        Collection<String> toRemove = new ArrayList<String>();

        // Each header argument starts as an Entry with no choices and no default. Arguments keep
        // header order, and a repeated name collapses into one entry.
        if (functionArgs.trim().length() > 0) {
            String[] split = functionArgs.split(",");
            for (String arg : split) {
                String name = arg;
                name = name.trim();
                FunctionArguments thisArg = new FunctionArguments();
                thisArg.setName(name);
                thisArg.setType("Entry");
                thisArg.setChoices("");
                thisArg.setDefaultVal("");
                argumentsByName.put(name, thisArg);
            }

            Pattern argPatt = Pattern.compile("/\\*\\-arg (.*?)\\-\\*/");
            matcher = argPatt.matcher(functionContent);

            while (matcher.find()) {

                // Every matched comment is removed from the body later, even when its argument is
                // skipped.
                toRemove.add(matcher.group(0));

                String argName = "";

                Boolean usingJSON = true;

                FunctionArguments thisArg;

                if (usingJSON) { // using JSON
                    Pattern namePatt = Pattern.compile("/\\*\\-arg (.*?):");
                    Matcher nameMatcher = namePatt.matcher(matcher.group(0));
                    if (nameMatcher.find()) {
                        argName = nameMatcher.group(1);
                    }

                    if (!argumentsByName.containsKey(argName)) {
                        continue;
                    }

                    thisArg = argumentsByName.get(argName);

                    // Widget names map spinner to Spinner, checkbox to CheckBox, combo to Dropdown
                    // and text to Entry; any other value is kept as written.
                    Pattern typePatt = Pattern.compile("\"widget\": \"(.*?)\"");
                    Matcher typeMatcher = typePatt.matcher(matcher.group(0));
                    if (typeMatcher.find()) {
                        String foundType = typeMatcher.group(1);
                        if (foundType.equals("spinner"))
                            foundType = "Spinner";
                        if (foundType.equals("checkbox"))
                            foundType = "CheckBox";
                        if (foundType.equals("combo"))
                            foundType = "Dropdown";
                        if (foundType.equals("text"))
                            foundType = "Entry";

                        thisArg.setType(foundType);
                    }

                    // The default is the text up to the first '}', trimmed, with one leading and
                    // one trailing quote removed: "value": "on"} gives on, and "value": 5} gives
                    // 5.
                    Pattern defaultPatt = Pattern.compile("\"value\": (.*?)}");
                    Matcher defaultMatcher = defaultPatt
                            .matcher(matcher.group(0));
                    if (defaultMatcher.find()) {
                        thisArg.setDefaultVal(defaultMatcher.group(1).trim().replaceAll("^\"|\"$", ""));
                    }

                    // Matches only the exact spacing shown, including two blanks before "choices".
                    // For example, ["A", "B"] becomes A,B, and when nothing matches the choices
                    // are reset to empty.
                    Pattern choicePatt = Pattern.compile(
                            "\"constraints\": \\{ \"type\": \"STRING_CHOICE\",  \"choices\": \\[(.*?)\\]");
                    Matcher choiceMatcher = choicePatt
                            .matcher(matcher.group(0));
                    if (choiceMatcher.find()) {
                        thisArg.setChoices(choiceMatcher.group(1).trim()
                                .replace("\"", "").replace(", ", ","));
                    } else {
                        thisArg.setChoices("");
                    }

                } else {

                    String[] argSpec = matcher.group(1).split("---");

                    if (argSpec.length == 0) {
                        return;
                    }

                    argName = argSpec[0].trim();
                    if (!argumentsByName.containsKey(argName)) {
                        return;
                    }

                    thisArg = argumentsByName.get(argName);

                    if (argSpec.length > 1) {
                        thisArg.setType(argSpec[1].trim());
                    }

                    if (argSpec.length > 2) {
                        thisArg.setDefaultVal(argSpec[2].trim());
                    }

                    if (argSpec.length > 3) {
                        thisArg.setChoices(argSpec[3].trim());
                    }

                }

                argumentsByName.replace(argName, thisArg);
            }
            for (String name : argumentsByName.keySet()) {

                arguments.add(argumentsByName.get(name));

            }
        }

        functionContent = functionContent.trim();
        // Drops the first and last characters, which are the braces around the body.
        functionContent = functionContent.substring(1,
                functionContent.length() - 1);

        for (String remove : toRemove) {
            functionContent = functionContent.replace(remove, "");
        }

        functionContent = functionContent.trim();

        // The body starts on a new line, after the arg comments are removed and the text is
        // trimmed.
        functionContent = "\n" + functionContent;

        // A function that returns a value is typed String; otherwise its return type is none.
        String returnType = "none";
        if (functionInfo.getHasReturn())
            returnType = "String";


        Boolean addingFunctions = true;

        if (addingFunctions == true) {
            FunctionDefinition newFunc = new FunctionDefinition();
            newFunc.setName(functionName);
            newFunc.setContent(functionContent);

            newFunc.setArgs(arguments);
            newFunc.setReturnType(returnType);

            parentPanel.addAPIFunction(functionName, newFunc);
        }

    }

    /**
     * Looks the plain function up by name in the context's script scope and registers it without
     * an object prefix.
     */
    private void parseFunctionArguments(String functionName,
            IStyledElementContext context,
            PanelEditorSyntaxVisualLanguage parentPanel) {

        FunctionInformation functionInfo = new ScriptInfo(
                context.getContextScope())
                        .getFunctionInformation(functionName);

        parseFunctionArguments(functionInfo, parentPanel,null);


    }

}
