package com.tallarix.common.visuallogic.translator;

import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.VLDebug;
import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.blocks.BlockInScriptDefinition;
import com.tallarix.common.visuallogic.canvas.BlockCanvas;
import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.readers.AddedObjectBlockMaker;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.AvailableBlockSuperClass;
import com.tallarix.common.visuallogic.sidepanels.DeviceDiscoverer;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Methods for reading a string of script into the script reader to populate blocks on the canvas
 */

public class ScriptReader {

    /** The parent panel that contains this reader */
    private PanelEditorSyntaxVisualLanguage parentPanel;
    /**
     * The canvas that blocks are placed on.
     */
    private BlockCanvas blockCanvas;
    /** The sidebar that lists the available devices */
    private AvailableBlockSuperClass deviceViewer;
    /** which code line the reader is on */
    private int codeLineNum = 0;
    /** is this code line part of a block definition? */
    private boolean bInBlocks = false;
    /**
     * Stores the information about which JavaScript line has which block ids in it Specifically, this is a Map from
     * indexOfJavascriptLine -> "blockID1,blockID2,..." There is one entry into this Map for each line of JavaScript
     * that has code in it at least one block (not a comment)
     */
    private HashMap<Integer, String> inLineBlocks = new HashMap<Integer, String>();
    /**
     * Stores the content of the JavaScript lines. Specifically, this is a Map from indexOfJavascriptLine -> content
     * (white-space trimmed) There is one entry into this Map for each line of JavaScript that is not a comment (does
     * not start with /*)
     */
    private HashMap<Integer, String> codeLines = new HashMap<Integer, String>();
    /**
     * A map of the block id -> attributes
     */
    private LinkedHashMap<Integer, BlockInScriptDefinition> blocksInScript = new LinkedHashMap<Integer, BlockInScriptDefinition>();

    /**
     * A list of connections between blocks that need to be made
     */
    private ArrayList<ToConnect> toConnect = new ArrayList<ToConnect>();
    /**
     * Keep track of which objects have been created on the Canvas. This prevents the same object from being created
     * twice
     */
    private LinkedList<String> createdObjects = new LinkedList<String>();

    /** Keeps track of the tags of the statements in the block. This allows multiple statements in the block */
    private HashMap<String, String> statementTags = new HashMap<String, String>();
    /** Contains the devices that have been discovered */
    private DeviceDiscoverer deviceDiscoverer;

    /**
     * Is this reader adding functions to the editor?
     */
    private boolean addingFunctions;

    /** Delimiter used to separate fields in a device parameter */
    public static final String DEVICE_PARAM_DELIMITER = "&";

    /**
     * A key ending in this suffix carries data for the argument named by the rest of the key.
     */
    public static final String ATTRIBUTE_DATA_SUFFIX = "_DATA";

    /**
     * Constructor
     * 
     * @param parent
     * @param bc
     * @param dv
     * @param dd
     */
    public ScriptReader(PanelEditorSyntaxVisualLanguage parent, BlockCanvas bc, AvailableBlockSuperClass dv,
            DeviceDiscoverer dd) {
        blockCanvas = bc;
        parentPanel = parent;
        deviceViewer = dv;
        deviceDiscoverer = dd;
    }

    /**
     * This method takes in a JavaScript function and turns it into a series of blocks on the Canvas
     * 
     * @param script the JavaScript to interpret
     * @param function the name of the function that will be read into the canvas
     */
    public String readScript(String script, String function) {
        String retVal = "";

        // Set before extractFunctions, since parseFunctionArguments reads it to decide whether to
        // register functions.
        if (!function.equals("Main")) {
            addingFunctions = false;
        } else {
            addingFunctions = true;
        }
        /* Extract and store all functions, keeping the script of the requested function */
        script = extractFunctions(script, function);
        // These steps must run in this order. Function bodies are split off before lines are read.
        // Blocks are put on the canvas before they are extended, filled or connected by id.
        // Extension comes before values so that added slots exist. Connections are queued during
        // translation and filling and made only afterwards. Comments go on last, once every block
        // exists.
        readScriptString(script);
        // Holds only the message for the last block type that has no definition; it stays empty
        // when every type is found.
        retVal = translateScriptToBlocks();
        outputBlocks();
        extendBlocksThatAreExtendable();
        populateValues();
        makeBlockConnections();
        connectNextBlocks();
        readInComments(script);
        return retVal;
    }

    /**
     * Read in the comments associated with this script
     */
    private void readInComments(String script) {
        Pattern commentPatt = Pattern.compile("/\\* from block ([0-9]*): (.*?)\\*/", Pattern.DOTALL);
        Matcher m = commentPatt.matcher(script);
        while (m.find()) {
            String comment = m.group(2).trim();
            String blockID = m.group(1).trim();
            // Tabs just before each line break are dropped, so indentation at the end of a line
            // does not stay in the comment.
            comment = comment.replaceAll("\t*\n", "\n");
            parentPanel.getBlockFromID(Integer.parseInt(blockID)).addComment(comment);
        }
    }

    /**
     * Given the script, extract any function found therein and store it in the FunctionRegistry for later reference.
     * The body of the requested function, or the remainder of the script, is returned.
     * 
     * @param script the full script
     * @param mainFunction the name of the function to return
     */
    private String extractFunctions(String script, String mainFunction) {

        int level = 0;
        StringBuffer functionBuffer = new StringBuffer();
        StringBuffer scriptBuffer = new StringBuffer();
        boolean inFunction = false;
        for (String line : script.split("\n")) {
            // Any line starting with the word function opens a function. Lines outside functions
            // are kept as the top-level script.
            if (line.trim().matches("function\\b.*")) {
                inFunction = true;
            }
            if (inFunction) {
                functionBuffer.append(line + "\n");
                int open = line.length() - line.replace("{", "").length();
                int close = line.length() - line.replace("}", "").length();
                level += open - close;
                // The check for "{" keeps a header whose brace sits on a later line from closing
                // at once while the level is still 0. Braces are counted anywhere on the line,
                // including inside strings and comments. For example, "function f(a) {" raises the
                // level to 1, and a lone "}" brings it back to 0 and ends the function.
                if (level == 0 && functionBuffer.indexOf("{") >= 0) { // its body has opened and closed
                    inFunction = false;
                    parseFunction(functionBuffer);
                    functionBuffer.setLength(0);
                }
            } else {
                scriptBuffer.append(line + "\n");
            }
        }

        // Either there are other functions in the function registry, but not main
        // or the script buffer contains the main program.
        if (FunctionsHandler.getSharedRegistry().hasFunction(mainFunction)) {
            script = FunctionsHandler.getSharedRegistry().getFunctionBody(mainFunction);
        } else {
            script = scriptBuffer.toString().trim();
        }
        return script;
    }

    /**
     * Extract information (name, args, function body) from a given JavaScript function
     * 
     * @param functionBuffer string with function in it
     */
    private void parseFunction(StringBuffer functionBuffer) {

        // Find the name and argument list for the function
        String functionDef = functionBuffer.toString();
        int openBrace = functionDef.indexOf("{");
        String functionContent = functionDef.substring(openBrace, functionDef.length());
        functionDef = functionDef.substring(0, openBrace).trim();
        // The groups are greedy, so "function lamp_on(a, b)" gives name "lamp_on" and arguments
        // "a, b". Without a match, the name stays "unknown".
        Pattern functionPatt = Pattern.compile("function(.*)\\((.*)\\)");
        Matcher m = functionPatt.matcher(functionDef);
        String functionName = "unknown";
        String functionArgs = "";
        if (m.find()) {
            functionName = m.group(1).trim();
            functionArgs = m.group(2).trim();
        }
        parseFunctionArguments(functionName, functionArgs, functionContent);

    }

    /**
     * Takes in the written out function arguments, as well as the function and registers them with the main program.
     * 
     * @param functionName
     * @param functionArgs
     * @param functionContent
     */
    private void parseFunctionArguments(String functionName, String functionArgs, String functionContent) {
        HashMap<Integer, String> realArgNames = new HashMap<Integer, String>();
        HashMap<Integer, String> realArgDefaults = new HashMap<Integer, String>();
        HashMap<Integer, String> realArgTypes = new HashMap<Integer, String>();
        HashMap<Integer, String> realArgChoices = new HashMap<Integer, String>();
        int argCount = 0;
        for (String name : functionArgs.split(",")) {
            argCount++;
            name = name.trim();
            realArgNames.put(argCount, name);
            realArgTypes.put(argCount, "Entry");
            realArgChoices.put(argCount, "");
            realArgDefaults.put(argCount, "");
        }

        Pattern argPatt = Pattern.compile("/\\*\\-arg (.*?)\\-\\*/");
        Matcher m = argPatt.matcher(functionContent);
        Collection<FunctionArguments> arguments = new ArrayList<FunctionArguments>();
        // Remove the argument data from the function content to pass to the function body.
        Collection<String> toRemove = new ArrayList<String>();
        while (m.find()) {
            toRemove.add(m.group(0));
            String argName = "";
            FunctionArguments thisArg = new FunctionArguments();
            Boolean newFormat = true;

            if (newFormat) {
                Pattern namePatt = Pattern.compile("/\\*\\-arg (.*?):");
                Matcher nameMatcher = namePatt.matcher(m.group(0));
                if (nameMatcher.find()) {
                    argName = nameMatcher.group(1).trim();
                    thisArg.setName(argName);
                }

                Pattern typePatt = Pattern.compile("\"widget\": \"(.*?)\"");
                Matcher typeMatcher = typePatt.matcher(m.group(0));
                if (typeMatcher.find()) {
                    String foundType = typeMatcher.group(1).trim();
                    // Widget names map to editor types. An unknown name is kept as written, and a
                    // missing widget means Entry.
                    if (foundType.equals("spinner")) {
                        foundType = "Spinner";
                    }
                    if (foundType.equals("checkbox")) {
                        foundType = "CheckBox";
                    }
                    if (foundType.equals("combo")) {
                        foundType = "Dropdown";
                    }
                    if (foundType.equals("text")) {
                        foundType = "Entry";
                    }
                    thisArg.setType(foundType);
                } else {
                    thisArg.setType("Entry");
                }

                // The default is the text after "value": up to the first "}", with one leading and
                // one trailing quote removed, so "\"5\"}" gives 5.
                Pattern defaultPatt = Pattern.compile("\"value\": (.*?)}");
                Matcher defaultMatcher = defaultPatt.matcher(m.group(0));
                if (defaultMatcher.find()) {
                    String defaultVal = defaultMatcher.group(1).trim();
                    if (defaultVal.startsWith("\"")) {
                        defaultVal = defaultVal.substring(1);
                    }
                    if (defaultVal.endsWith("\"")) {
                        defaultVal = defaultVal.substring(0, defaultVal.length() - 1);
                    }

                    thisArg.setDefaultVal(defaultVal);
                } else {
                    thisArg.setDefaultVal("");
                }

                // Needs this exact spacing, with two spaces before "choices". ["a", "b"] is stored
                // as a,b.
                Pattern choicePatt =
                        Pattern.compile("\"constraints\": \\{ \"type\": \"STRING_CHOICE\",  \"choices\": \\[(.*?)\\]");
                Matcher choiceMatcher = choicePatt.matcher(m.group(0));
                if (choiceMatcher.find()) {
                    thisArg.setChoices(choiceMatcher.group(1).trim().replace("\"", "").replace(", ", ","));
                } else {
                    thisArg.setChoices("");
                }
            } else { // read in the old way
                String[] argSpec = m.group(1).split("---");
                if (argSpec.length > 0) {
                    thisArg.setName(argSpec[0].trim());
                    argName = argSpec[0].trim();
                }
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
            arguments.add(thisArg);
        }
        functionContent = functionContent.trim();
        // Drops the outer braces kept by parseFunction, so after trimming the content must start
        // with "{" and end with "}".
        functionContent = functionContent.substring(1, functionContent.length() - 1);
        for (String remove : toRemove) {
            functionContent = functionContent.replace(remove, "");
        }
        functionContent = functionContent.trim();

        // Get the return type, if applicable
        // default is none
        argPatt = Pattern.compile("\n[ \t]*return .*");
        m = argPatt.matcher(functionContent);
        String returnType = "none";
        if (m.find()) {
            returnType = "String";

        }
        if (addingFunctions) {
            FunctionDefinition newFunc = new FunctionDefinition();
            newFunc.setName(functionName);
            newFunc.setContent(functionContent);
            newFunc.setArgs(arguments);

            // Attempt to determine what device this function references
            // based on the function name
            String[] parts = functionName.split("_");
            String possibleDeviceName = parts[0];
            boolean deviceFound = false;
            String deviceName = "none";

            deviceFound = DeviceCreator.getSharedRegistry().isStringADevice(possibleDeviceName);
            if (!deviceFound) {
                for (int i = 0; i < parts.length - 1; i++) {
                    possibleDeviceName += "_" + parts[i + 1];
                    deviceFound = DeviceCreator.getSharedRegistry().isStringADevice(possibleDeviceName);
                    if (deviceFound) {
                        deviceName = possibleDeviceName;
                        // Found a device, break the loop
                        break;
                    }
                }
            } else {
                deviceName = possibleDeviceName;
            }
            newFunc.setDeviceAPI(deviceName);
            newFunc.setReturnType(returnType);

            FunctionsHandler.getSharedRegistry().AddFunction(functionName, newFunc, deviceFound);
            // Functions tied to a device are edited in place; all others are added as new.
            if (deviceFound) {
                parentPanel.editFunction(functionName, newFunc);
            } else {
                parentPanel.addFunction(functionName, newFunc);
            }
        }
    }

    /**
     * For each of the blocks in the script, check to see if it's a block that can be extended (like a text_join block
     * or seq block) and extend it accordingly
     */
    private void extendBlocksThatAreExtendable() {
        // Read through the arguments
        for (int key : blocksInScript.keySet()) {
            Integer id = blocksInScript.get(key).getId();
            // Runs after outputBlocks has registered each block by id. A type that could not be
            // placed has no block and is skipped.
            Block thisBlock = parentPanel.getBlockFromID(id);
            if (thisBlock == null) {
                VLDebug.warning("Block with id " + id + "does not exist");
                continue;
            }
            if (!thisBlock.isExtendable()) {
                continue;
            }
            LinkedHashMap<String, String> Arguments = blocksInScript.get(key).getArguments();
            LinkedHashMap<String, Attribute> blockArguments = thisBlock.getAttributes(true);
            // Starts at -1 because the first argument missing from the block fits without
            // extension, so three missing arguments give two extensions. Arguments prefixed
            // statementtag_ are not counted.
            int numExtend = -1;
            Boolean isStatement = false;
            for (String argName : Arguments.keySet()) {
                if (blockArguments.containsKey(argName)) {
                    Attribute thisAtt = blockArguments.get(argName);
                    if ((thisAtt.getAttType().equals("statement")) && (thisAtt.getExtendable())) {
                        isStatement = true;
                    }
                } else {
                    if (argName.startsWith("statementtag_")) {
                        // Stored with a placeholder value; the real tag value is set in
                        // populateValues.
                        statementTags.put(argName, "val1");
                    } else {
                        numExtend++;
                    }
                }
            }
            // An extendable statement attribute adds one more extension, and all extensions then
            // become statement extensions.
            if (isStatement) {
                numExtend++;
            }
            for (int i = 0; i < numExtend; i++) {
                if (isStatement) {
                    thisBlock.extendBlockStatement();
                } else {
                    thisBlock.extendBlock();
                }
            }
        }
    }

    /**
     * Reads in a string of text from the script
     * 
     * @param script
     */
    private void readScriptString(String script) {
        codeLineNum = 0;
        for (String line : script.split("\n")) {
            handleLine(line);
        }
    }

    /**
     * Handles code and block definitions line by line
     * 
     * @param line
     */
    private void handleLine(String line) {
        line = line.trim();
        // Both checks run before dispatch, so the closing line is never handed to handleBlock. The
        // opening line is handed over but ignored there unless it starts with "<block".
        if (line.startsWith("/*!!")) {
            bInBlocks = true;
        }
        if (line.endsWith("!!*/")) {
            bInBlocks = false;
        }

        if (bInBlocks) {
            handleBlock(line);
        } else {
            // deal with the COMMENT connection
            if (line.startsWith("/*!") && !line.contains("checksum")) {
                // found a block wrapped by a comment or a function
                line = line.substring(0, line.length() - 3);
                // The marker is keyed to the current count without advancing it, so it names the
                // blocks of the next code line. The last three characters are cut off, and the ids
                // are the text after the first "=", separated by commas.
                inLineBlocks.put(codeLineNum, line.split("=")[1]);
            } else {
                // Only non-empty lines that are not comments get an index, so indices run 0, 1, 2
                // with no gaps. translateScriptToBlocks walks them up to codeLineNum.
                if (!line.equals("") && !line.startsWith("/*")) {
                    codeLines.put(codeLineNum, line);
                    this.codeLineNum += 1;
                }
            }
        }
    }

    /**
     * Reads in a block definition from a line in the script
     * 
     * @param line
     */
    private void handleBlock(String line) {
        line = line.trim();
        // Each block definition is one line holding a single XML element; a line that fails to
        // parse is skipped.
        if (!line.equals("") && !line.equals("!!*/") && line.startsWith("<block")) {
            DocumentBuilder db = null;
            Document doc = null;
            try {
                db = XMLUtils.getSecuredDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(line));
                doc = db.parse(is);
            } catch (SAXException | IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            if (doc == null) {
                return; // not well-formed: the line is skipped
            }
            NodeList nodes = doc.getElementsByTagName("block");
            Integer ID = -1;
            BlockInScriptDefinition thisBlock = new BlockInScriptDefinition();
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                int numAttrs = attributes.getLength();
                for (int j = 0; j < numAttrs; j++) {
                    Attr attr = (Attr) attributes.item(j);
                    String attrName = attr.getNodeName();
                    String attrValue = attr.getNodeValue();
                    if (attrValue != null && !attrName.equals("type")) {
                        // Values are unescaped again after XML parsing, so double-escaped quotes
                        // and ampersands come back as plain characters. The type attribute is left
                        // as parsed.
                        attrValue = attrValue.replace("&quot;", "\"").replace("&amp;", "&");
                    }
                    // A block with no id attribute is stored under -1, and a later block without
                    // an id replaces it.
                    if (attrName.equals("id")) {
                        ID = Integer.parseInt(attrValue);
                        thisBlock.setId(ID);
                    } else if (attrName.equals("type")) {
                        thisBlock.setType(attrValue);
                    } else if (attrName.equals("next")) {
                        thisBlock.setNext(attrValue);
                    } else if (attrName.equals("color")) {
                        // Color.decode accepts forms such as "#RRGGBB" or "0x..." and throws
                        // NumberFormatException otherwise. Likewise, id, x, y and w must be
                        // integers.
                        thisBlock.setColor(Color.decode(attrValue));
                    } else if (attrName.equals("x")) {
                        thisBlock.setX(Integer.parseInt(attrValue));
                    } else if (attrName.equals("y")) {
                        thisBlock.setY(Integer.parseInt(attrValue));
                    } else if (attrName.equals("w")) {
                        thisBlock.setBlockWidth(Integer.parseInt(attrValue));
                    } else {
                        // Every attribute not handled above becomes an argument, kept in document
                        // order.
                        thisBlock.getArguments().put(attrName, attrValue);
                    }
                }
            }
            blocksInScript.put(ID, thisBlock);
        }
    }

    /**
     * Translates the script into blocks, given the interface definitions for the blocks
     */
    private String translateScriptToBlocks() {
        String retVal = "";
        for (int i = 0; i < codeLineNum; i++) {
            if (inLineBlocks.get(i) != null) {
                String[] blocksOnThisLine = inLineBlocks.get(i).trim().split(",");
                for (int j = 0; j < blocksOnThisLine.length; j++) {
                    // A block whose definition line was skipped has no entry here. Each id must
                    // parse as an integer.
                    if (!blocksInScript.containsKey(Integer.parseInt(blocksOnThisLine[j]))) {
                        continue; // its block line was skipped
                    }
                    String toProcess = codeLines.get(i);
                    if (codeLines.get(i).endsWith("{")) {
                        // try to find the matching bracket, add it to the text
                        int bracketDepth = 1;
                        // Each brace at the end of a line is tagged with its depth, so "if (a) {",
                        // "x();", "}" becomes "if (a) {1 x(); }1", which is later shifted to "{0"
                        // and "}0". Only the last character of each line is checked; braces
                        // elsewhere in a line do not change the depth.
                        String Buffer = codeLines.get(i) + bracketDepth;
                        int current = i + 1;
                        while (bracketDepth > 0) {
                            String nextLine = codeLines.get(current);
                            Buffer += " " + nextLine;
                            if (nextLine.endsWith("}")) {
                                Buffer += bracketDepth;
                                bracketDepth--;
                            }
                            if (nextLine.endsWith("{")) {
                                bracketDepth++;
                                Buffer += bracketDepth;
                            }
                            current++;
                        }
                        toProcess = Buffer;
                    }

                    String type = blocksInScript.get(Integer.parseInt(blocksOnThisLine[j])).getType();
                    Color color = blocksInScript.get(Integer.parseInt(blocksOnThisLine[j])).getColor();
                    if (color == null) {
                        color = Color.gray;
                    }
                    if (type.endsWith("_variable")) {
                        createVariables(type, color);
                    }
                    if (type.contains("_variable_")) {
                        int index = type.indexOf("_variable_");
                        // index + 9 ends just after "_variable", so "count_num_variable_set"
                        // becomes "count_num_variable".
                        String varType = type.substring(0, index + 9);
                        createVariables(varType, color);
                    }
                    BlockDefinition blockDef = BlockReader.getSharedRegistry().getBlockDefinition(type,
                            parentPanel.getCurrentContext(), parentPanel.getContextFinder());
                    if (blockDef != null) {
                        String translation = blockDef.getTranslation();
                        extractNeededTranslationValuesFromBlock(Integer.parseInt(blocksOnThisLine[j]), translation,
                                toProcess);
                    } else {
                        retVal = "The block definition for " + type + " is missing.";
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Puts all the blocks into the canvas by type
     */
    private void outputBlocks() {
        // Blocks without a saved position are stacked 200 apart, starting at (10, 10). Once y
        // passes 1000, it restarts at 100 in a column 200 to the right. The first column therefore
        // holds five blocks, at y = 10, 210, 410, 610 and 810.
        int currentX = 10;
        int currentY = 10;

        for (int key : blocksInScript.keySet()) {
            String argument = null;
            String argumentData = null;
            BlockInScriptDefinition thisBlock = blocksInScript.get(key);
            if (thisBlock.getType() == null) {
                continue;
            }
            BlockDefinition blockDef = BlockReader.getSharedRegistry().getBlockDefinition(thisBlock.getType(),
                    parentPanel.getCurrentContext(), parentPanel.getContextFinder());
            if (blockDef != null) {
                Map<String, String> arguments = thisBlock.getArguments();
                for (String argumentKey : arguments.keySet()) {
                    // A key NAME_DATA counts only when NAME is also a key. If a block has several
                    // such pairs, only the last in map order is passed to the block.
                    if (isDataArgument(argumentKey, arguments)) {
                        argument = extractArgumentNameFromData(argumentKey);
                        argumentData = arguments.get(argumentKey);
                    }
                }
            }
            if ((blockDef == null) && (thisBlock.getType().startsWith("param_"))) {
                // Check to see if there is a device that corresponds to the block
                String paramString = thisBlock.getType().substring(6);
                String thisParam = paramString;
                String context = "";
                String deviceName = "";
                Color setColor = null;
                // Check to see if this block is a remote parameter
                if (paramString.indexOf(DEVICE_PARAM_DELIMITER) > 0) {
                    String parentDevice = paramString.substring(0, paramString.indexOf(DEVICE_PARAM_DELIMITER));
                    thisParam = paramString.substring(paramString.indexOf(DEVICE_PARAM_DELIMITER) + 1);
                    String device = deviceDiscoverer.getDeviceNameFromContextID(parentDevice);
                    if (device == null) { // the device is not loaded, just set the paramblock without binding it.
                        context = parentDevice;
                        deviceName = "";
                        setColor = null;
                    } else {
                        deviceName = deviceDiscoverer.getDeviceName(device);
                        setColor = deviceDiscoverer.getDeviceSetColor(device);
                        context = deviceDiscoverer.getDeviceContext(device);
                    }
                    // Without a context, the whole string is used as the parameter name.
                    if (context == null) {
                        context = "";
                        thisParam = paramString;
                    }
                } else if (paramString.indexOf(".") > 0) {
                    // old style, for converting older files to the new java devices
                    String parentDevice = paramString.substring(0, (paramString.indexOf(".") + 2));
                    thisParam = paramString.substring(paramString.indexOf(".") + 2);
                    String device = deviceDiscoverer.getDeviceNameFromContextID(parentDevice);
                    deviceName = deviceDiscoverer.getDeviceName(device);
                    setColor = deviceDiscoverer.getDeviceSetColor(device);
                    context = deviceDiscoverer.getDeviceContext(device);
                    if (context == null) {
                        context = "";
                        thisParam = paramString;
                    }
                } else {
                    context = "";
                }
                // check for Array
                Boolean isArray = false;
                String index = "0";
                // An INDEX argument marks an array parameter; otherwise the index is "0".
                if (thisBlock.getArguments().containsKey("INDEX")) {
                    isArray = true;
                    index = thisBlock.getArguments().get("INDEX");
                }
                blockDef = BlockReader.getSharedRegistry().createParamBlock(thisParam, index, context, setColor,
                        deviceName, isArray);
            }

            if (blockDef != null) {
                Block currentBlock = new Block(blockCanvas, blockDef, key, deviceViewer, deviceDiscoverer);
                if (argument != null && argumentData != null) {

                    currentBlock.putAttributeData(argument, argumentData);
                }

                // Registered by id so that later steps can find it through getBlockFromID.
                parentPanel.addBlockObject(currentBlock);
                parentPanel.addBlockID(currentBlock.getID(), currentBlock);
                blockCanvas.add(currentBlock);
                if (thisBlock.getX() == null) {
                    thisBlock.setX(currentX);
                    thisBlock.setY(currentY);
                    currentY += 200;
                    if (currentY > 1000) {
                        currentY = 100;
                        currentX += 200;
                    }
                }
                currentBlock.setLocation(thisBlock.getX(), thisBlock.getY());
                currentBlock.setBlockWidth(thisBlock.getW());
            } else {
                VLDebug.warning("Blocks of type " + thisBlock.getType() + " are not yet defined.");
            }
        }
    }

    private boolean isDataArgument(String argumentKey, Map<String, String> arguments) {
        if (argumentKey.endsWith(ATTRIBUTE_DATA_SUFFIX)) {
            String argument = extractArgumentNameFromData(argumentKey);
            return arguments.containsKey(argument);
        }
        return false;
    }

    private String extractArgumentNameFromData(String dataKey) {
        int index = dataKey.indexOf(ATTRIBUTE_DATA_SUFFIX);
        if (index != -1) {
            return dataKey.substring(0, index);
        } else {
            return null;
        }
    }

    /**
     * Adds all the necessary values to the variables in the blocks so the blocks are complete. Does not connect any
     * blocks
     */
    private void populateValues() {
        for (int key : blocksInScript.keySet()) {
            LinkedHashMap<String, String> Arguments = blocksInScript.get(key).getArguments();
            Integer id = blocksInScript.get(key).getId();

            for (String argName : Arguments.keySet()) {
                String value = Arguments.get(argName);
                // A value "ID:n" refers to block n and queues a connection instead of setting an
                // attribute.
                if (value.trim().startsWith("ID:")) {
                    String subID = value.split(":")[1];
                    figureOutConnection(id, argName, Integer.parseInt(subID));
                } else {
                    Block thisBlock = parentPanel.getBlockFromID(id);
                    if (thisBlock == null) {
                        VLDebug.warning("Could not find a block with id " + id);
                        continue;
                    }
                    if (argName.startsWith("statementtag_")) {
                        // 13 is the length of "statementtag_".
                        thisBlock.setStatementTag(argName.substring(13), value);
                    } else {
                        thisBlock.setValueOfAttribute(argName, value);
                    }
                }
            }
        }
    }

    /**
     * Make connections. Connections are identified as startid:startvar,endid:endvar
     */
    private void makeBlockConnections() {
        for (ToConnect connection : toConnect) {
            Integer start = connection.getStartID();
            String startConn = connection.getStartConnector();
            Integer end = connection.getEndID();
            String endConn = connection.getEndConnector();

            parentPanel.connectBlocks(start, startConn, end, endConn);
        }
    }

    /**
     * After all the blocks have been created, we still need to do next connections. These are the connections that
     * connect the "core" blocks like event_run_when.
     */
    private void connectNextBlocks() {
        for (int key : blocksInScript.keySet()) {
            String nextID = blocksInScript.get(key).getNext();
            if (nextID == null) {
                // no connections to make
                continue;
            }
            // Only "ID:n" values link blocks; the flow runs from this block's bottomflow to block
            // n's topflow.
            if (nextID.trim().startsWith("ID:")) {
                Integer ID = Integer.parseInt(nextID.split(":")[1].trim());
                parentPanel.connectBlocks(key, "bottomflow", ID, "topflow");
            }
        }
    }

    /**
     * Given a line of JavaScript and the corresponding block and translation configuration, determine which elements
     * from the Javascript correspond to the blocks variables.
     * 
     * @param blockID
     * @param translation
     * @param line
     */
    private void extractNeededTranslationValuesFromBlock(Integer blockID, String translation, String line) {
        line = decreaseBracketCounts(line).trim();
        translation = translation.trim();
        if (translation.endsWith(";")) {
            translation = translation.substring(0, translation.length() - 1);
        }
        // We need to know what the names of the arguments are. This is enclosed by a
        // ^name^
        Pattern myPattern = Pattern.compile("\\^(.+?)\\((.*)\\)\\^");
        Matcher matcher = myPattern.matcher(line);
        HashMap<Integer, String> arguments = new HashMap<Integer, String>();
        Pattern pattern = Pattern.compile("~.*?~");
        matcher = pattern.matcher(translation);
        int count = 0;
        while (matcher.find()) {
            String var = matcher.group();
            var = var.substring(1, var.length() - 1);
            arguments.put(count, var);
            count++;
        }

        // We need to make a template that matches the translation string, except
        // the variables are variable
        // For example, the line var asdf = 6; and we've created the var block with
        // value asdf
        // the translation string is equal to
        // ~varname~ = ~varvalue~;
        // We'll need to create something that matches like this:
        // asdf ?= (.*?);
        // ... then we add the variables to the block to represent the groups with
        // parentheses
        // re.escape anything that's going to get caught up (like parentheses)

        String atoms = translation.replace("(", "\\(");
        atoms = atoms.replace(")", "\\)");
        atoms = atoms.replace("{", "\\{");
        atoms = atoms.replace("}", "\\}");
        // Both ^...^ and ~...~ placeholders become lazy groups, but only the ~...~ ones are
        // counted and read back, by position, into groups 1 to count. A ^...^ placeholder placed
        // before a ~...~ one therefore shifts the values.
        atoms = atoms.replaceAll("\\^.*?\\^", "(.*?)");
        atoms = atoms.replaceAll("~.*?~", "(.*?)");
        // With "~varname~ = ~varvalue~" the pattern is "(.*?) = (.*?) *;*$". For "asdf = 6;" group
        // 1 is "asdf" and group 2 is "6". The end anchor forces the last lazy group to take the
        // rest of the line, minus trailing spaces and semicolons.
        atoms += " *;*$";

        Pattern lineParts = Pattern.compile(atoms);
        matcher = lineParts.matcher(line);
        if (matcher.find()) {
            if (matcher.groupCount() < count) {
                // does not match the translation.
                // It's not reversible.
                return;
            }

            for (int i = 1; i <= count; i++) {
                String varName = arguments.get(i - 1);
                String value = matcher.group(i).trim();

                // Add the value to the block at blockID as blockname->value
                // OR
                // Create another block, connect it and continue
                value = value.replaceAll(";$", "");
                BlockInScriptDefinition thisBlock = blocksInScript.get(blockID);
                // If the definition already holds this argument, its value "ID:n" names a child
                // block whose code is the captured text. The text is then parsed again with the
                // child's translation.
                if (thisBlock.hasArguments(varName)) {
                    // already has arguments. Need to create a box instead
                    // create the box, connect it to this block and then assign that block to go
                    String[] subIDs = thisBlock.getArguments(varName).split(":");
                    if (thisBlock.getArguments(varName).contains("ID:") && (subIDs.length == 2)
                            && blocksInScript.containsKey(Integer.parseInt(subIDs[1]))) {
                        Integer subID = Integer.parseInt(subIDs[1]);
                        figureOutConnection(blockID, varName, subID);

                        // Now that we know what the subID is, run this method again with it
                        String subTranslation = blocksInScript.get(subID).getTranslation();
                        String subType = blocksInScript.get(subID).getType();
                        if (subType.endsWith("_variable")) {
                            Color color = blocksInScript.get(subID).getColor();
                            if (color == null) {
                                color = Color.magenta; // nothing sane, it's a variable
                            }
                            createVariables(subType, color);
                        }
                        BlockDefinition subBlockDef = BlockReader.getSharedRegistry().getBlockDefinition(subType,
                                parentPanel.getCurrentContext(), parentPanel.getContextFinder());
                        if (subBlockDef != null) {
                            subTranslation = subBlockDef.getTranslation();
                        } else {
                            subTranslation = "";
                        }
                        extractNeededTranslationValuesFromBlock(subID, subTranslation, value);
                    }
                } else {
                    thisBlock.setArguments(varName, value);
                    // A captured value with exactly one colon is taken as a reference, and its
                    // second part must parse as an integer.
                    String[] subIDs = thisBlock.getArguments(varName).split(":");
                    // We assume we can't define ID:1:2
                    if (subIDs.length == 2) {
                        Integer subID = Integer.parseInt(subIDs[1]);
                        figureOutConnection(blockID, varName, subID);
                    }

                }
            }
        }
    }


    /**
     * Determines the type of connection needed between the blocks with blockID (parent) with varName to the subID
     * (child)
     * 
     * @param blockID The id of the parent
     * @param varName the variable that needs to be set (like ID in run_when)
     * @param subID the id of the child
     */
    private void figureOutConnection(Integer blockID, String varName, Integer subID) {
        String type = blocksInScript.get(blockID).getType();
        BlockDefinition blockDef = BlockReader.getSharedRegistry().getBlockDefinition(type,
                parentPanel.getCurrentContext(), parentPanel.getContextFinder());
        if (blockDef == null) {
            VLDebug.warning("Blocks of type " + type + "are invalid");
            return;
        }
        LinkedHashMap<String, Attribute> args = blockDef.getArguments();
        if (args == null) {
            return;
        }

        // This default applies to names not in the definition. It is external, or statement if the
        // block has any extendable statement attribute, which covers slots added by extension.
        String argType = "external";
        for (String name : args.keySet()) {
            if ((args.get(name).getExtendable()) && (args.get(name).getAttType().equals("statement"))) {
                argType = "statement";
            }
        }
        Attribute thisArg = args.get(varName);
        if (thisArg != null) {
            argType = thisArg.getAttType();
        }

        // Value inputs connect the child's output to the parent's external_ connector. Statements
        // connect the parent's statement_ connector to the child's topflow.
        if (argType.startsWith("external") || argType.startsWith("internal")) {
            ToConnect connection = new ToConnect(subID, "output", blockID, "external_" + varName);
            toConnect.add(connection);
            return;
        }
        if (argType.startsWith("statement")) {
            ToConnect connection = new ToConnect(blockID, "statement_" + varName, subID, "topflow");
            toConnect.add(connection);
            return;
        }
        // Reached only when varName is a defined argument of some other type, so thisArg is not
        // null here. Other non-extendable types queue nothing.
        if (thisArg.getExtendable()) {
            if (argType.equals("statement")) {
                ToConnect connection = new ToConnect(subID, "output", blockID, "statement_" + varName);
                toConnect.add(connection);
            } else {
                ToConnect connection = new ToConnect(subID, "output", blockID, "external_" + varName);
                toConnect.add(connection);
            }
        }
    }

    /**
     * There's a bracket counting issue that we need to worry about when we're parsing JavaScript. When we have nested
     * statements like in if statements, we need to correctly label the brackets so if we have a code block in a block
     * (like we do with dowhile), we need to make sure the code in the block is not matched with the brackets of the
     * parent
     * 
     * @param line The line of JavaScript to change the bracket levels
     * @return line
     */
    private String decreaseBracketCounts(String line) {
        // The added space lets a tag at the very end of the line match, and the required space
        // keeps "{1" from matching the start of "{12".
        line += " ";

        // Steps run in rising order so a tag lowered at step i is never lowered again: "{1 "
        // becomes "{0 " at step 1, and step 0 has already passed. Depths of 30 and above are left
        // unchanged.
        for (int i = 0; i < 30; i++) {
            Integer replacement = (i - 1);
            line = line.replaceAll("\\{" + i + " ", "\\{" + (replacement.toString()) + " ");
            line = line.replaceAll("\\}" + i + " ", "\\}" + (replacement.toString()) + " ");
        }

        return line;
    }

    /**
     * Create an object based on the block type. The type takes the form (object name)_(object type)_variable, where
     * the object name may itself contain underscores.
     * 
     * @param type
     * @param color
     */
    private void createVariables(String type, Color color) {
        // Each full type string creates its object only once until clearAll empties this list.
        if (createdObjects.contains(type)) {
            return;
        }
        createdObjects.add(type);
        // "front_door_lock_variable" gives object type "lock" and name "front_door"; the type
        // needs at least two parts.
        String[] parts = type.split("_");
        String objectType = parts[parts.length - 2];
        StringBuffer varName = new StringBuffer();
        varName.append(parts[0]);
        for (int i = 1; i < parts.length - 2; i++) {
            varName.append("_" + parts[i]);
        }
        AddedObjectBlockMaker.getSharedRegistry().createNewObject(objectType, varName.toString(), color);
        parentPanel.createNewObjectInSidePanel(objectType, varName.toString());
    }

    /**
     * Clears all data from the ScriptReader, including the blocks created
     */
    public void clearAll() {
        // readScript never clears these collections, so without this call a second read keeps the
        // blocks and connections of the first.
        codeLineNum = 0;
        bInBlocks = false;
        blocksInScript.clear();
        createdObjects.clear();
        inLineBlocks.clear();
        codeLines.clear();
        toConnect.clear();
    }
}
