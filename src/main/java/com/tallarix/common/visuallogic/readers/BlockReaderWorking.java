/*
 * Implements the block descriptor loader by parsing XML block files from the VisualLanguage/blocks
 * folder under the eclipse.home.location property into in-memory tables, and by building parameter
 * and command blocks on demand. loadBlockFiles clears every table, reads the top-level files in
 * sorted order by dispatching on the root tag, and then reads each file in Devices through
 * readDeviceDefinition. All block kinds (file-defined, device and generated) share one definitions
 * map keyed by block name, where a later put replaces an earlier one. Palette folders go into
 * controlBlocks under numeric keys, object types into objectTypes, and device types into
 * deviceTypes keyed by file name without its extension; the query methods answer from these
 * tables.
 */
package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.visuallogic.IContextFinder;
import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.cmd.Command;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the block definition files below &lt;eclipse.home.location&gt;/VisualLanguage/blocks/:
 * <ul>
 * <li>*.xml with root &lt;controlblocks&gt;: &lt;folder title="..."&gt; elements holding &lt;block&gt;
 * elements form the "Control and APIs" palette; a &lt;block&gt; directly under the root is defined but not
 * shown;</li>
 * <li>*.xml with root &lt;objects&gt;: one &lt;object name="Type"&gt; per variable type with
 * &lt;initialvalue&gt;, &lt;initialblock&gt;, &lt;arguments&gt;&lt;argument name="..."/&gt; and the
 * template &lt;blocks&gt; of its variables (~VARNAME~ stands for the variable name);</li>
 * <li>Devices/&lt;type&gt;.xml with root &lt;deviceapi&gt;, as written by DeviceCreator; besides name, variable
 * and default, an &lt;argument&gt; may have help, radio, radiovariable, radiovalue and comment attributes.</li>
 * </ul>
 * Every &lt;block name="..."&gt; has the elements written by DeviceCreator.createBlockTag (title, help, color,
 * arguments, bottom_flow, top_flow, width, output, translation), all optional, plus &lt;icon&gt; (a file
 * relative to the blocks folder), &lt;addvar name="baseName"&gt;ObjectType&lt;/addvar&gt; and
 * &lt;disabled&gt;.
 */
public class BlockReaderWorking implements BlockReader.IBlockDescriptorLoader {

    /**
     * Used by readBlock when a block has no color element or an empty one.
     */
    static final String DEFAULT_COLOR = "#808080";
    /**
     * Fallback color for generated parameter and command blocks when the caller passes no Color.
     */
    private static final String PARAM_COLOR = "#4f7fa8";

    /**
     * One <object> entry: the initial value and initial block for a variable of this type, its
     * argument names, and the registered names of its template blocks.
     */
    private static class ObjectType {
        String initialValue = "";
        String initialBlock = "";
        ArrayList<String> arguments = new ArrayList<String>();
        ArrayList<String> blocks = new ArrayList<String>();
    }

    /**
     * One <argument> of a device type file. Each field holds the matching attribute, which is the
     * empty string when the attribute is absent.
     */
    private static class DeviceArgument {
        String name, variable, defaultValue, help, radio, radioVar, radioVal, comment;
    }

    private static class DeviceType {
        /**
         * Kept so reloadDeviceType can read the same file again after it has been edited.
         */
        File file;
        /**
         * Trimmed text of the <api> element, empty when that element is missing;
         * getDeviceAPIIncludes returns it.
         */
        String api = "";
        ArrayList<DeviceArgument> arguments = new ArrayList<DeviceArgument>();
        ArrayList<String> blocks = new ArrayList<String>();
    }

    /**
     * Every known block by name. readBlock, commandBlock, paramBlock and addBlockDefinition all
     * put here, so a later block with the same name replaces the earlier one.
     */
    private final HashMap<String, BlockDefinition> definitions = new HashMap<String, BlockDefinition>();
    /** Folder keys "1".."7", the API folders "8" and "9", then "10", "11"...: a longer folder number sorts later. */
    private final TreeMap<String, String[]> controlBlocks = new TreeMap<String, String[]>(Comparator
            .comparing((String key) -> (key + ".").indexOf('.')).thenComparing(Comparator.naturalOrder()));
    /**
     * Insertion-ordered so getObjectNames lists types in reading order; a repeated name replaces
     * the entry but keeps its first position.
     */
    private final LinkedHashMap<String, ObjectType> objectTypes = new LinkedHashMap<String, ObjectType>();
    /**
     * Sorted by key, so getDeviceNames returns device types in alphabetical order.
     */
    private final TreeMap<String, DeviceType> deviceTypes = new TreeMap<String, DeviceType>();
    private File blockDir;
    /**
     * Number of the last palette folder read; it is reset on each load so numbering restarts at 1.
     */
    private int folderCount;

    @Override
    public void loadBlockFiles(BlockReader registry) throws IOException {
        // The property holds a URL string. Blanks are escaped so URI accepts it, and File(URI)
        // then needs an absolute file: URI; any other URI throws IllegalArgumentException, which
        // is not caught here.
        String home = System.getProperty("eclipse.home.location");
        if (home == null) {
            throw new IOException("eclipse.home.location is not set");
        }
        try {
            blockDir = new File(new File(new URI(home.replace(" ", "%20"))), "VisualLanguage/blocks");
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        // Clearing first makes a repeated load a full reload rather than a merge with stale
        // entries.
        definitions.clear();
        controlBlocks.clear();
        objectTypes.clear();
        deviceTypes.clear();
        folderCount = 0;
        // Folder numbers follow file name order. A root other than controlblocks or objects is
        // ignored, and a parse failure ends the load with the tables partly filled.
        for (File file : xmlFiles(blockDir)) {
            Element root = parse(file);
            if (root.getTagName().equals("controlblocks")) {
                readControlBlocks(root);
            } else if (root.getTagName().equals("objects")) {
                readObjects(root);
            }
        }
        // Devices are read last, so a device block replaces a same-named block from the top-level
        // files.
        for (File file : xmlFiles(new File(blockDir, "Devices"))) {
            readDeviceDefinition(file);
        }
    }

    private static File[] xmlFiles(File dir) {
        // listFiles gives null when the folder is missing or is not a directory; that case yields
        // an empty array.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (files == null) {
            return new File[0];
        }
        // Sorted by path so the load order, and with it the folder numbering, does not depend on
        // the file system listing.
        Arrays.sort(files);
        return files;
    }

    private void readControlBlocks(Element root) {
        // Only direct children of the root are visited, and a block inside a folder is read only
        // when it is a direct child of that folder.
        for (Element element : children(root, null)) {
            if (element.getTagName().equals("block")) {
                // A block at root level is registered in definitions but gets no palette entry.
                readBlock(element, element.getAttribute("name"));
            } else if (element.getTagName().equals("folder")) {
                folderCount++;
                // Example: the seventh folder read gets key "7", the eighth gets "10" and the
                // ninth gets "11".
                if (folderCount == 8) {
                    folderCount = 10; // "8" and "9" are the API folders added by APIDiscoverer
                }
                // Keys sort by the length of their first segment and then as text. So "7" comes
                // before "10" because its first segment is one character, and "3.000002" sorts
                // inside folder "3" after "3.000001".
                String key = Integer.toString(folderCount);
                controlBlocks.put(key, new String[] { element.getAttribute("title"), "" });
                int index = 0;
                for (Element blockElement : children(element, "block")) {
                    BlockDefinition def = readBlock(blockElement, blockElement.getAttribute("name"));
                    // The index is zero-padded to six digits so text order equals reading order;
                    // for example, the third block of folder 2 gets key "2.000002". Each value is
                    // a {title, block name} pair, while a folder's value has an empty name.
                    controlBlocks.put(key + "." + String.format("%06d", index++),
                            new String[] { def.getTitle(), def.getName() });
                }
            }
        }
    }

    private void readObjects(Element root) {
        for (Element element : children(root, "object")) {
            String name = element.getAttribute("name");
            ObjectType type = new ObjectType();
            // Missing initialvalue or initialblock elements give the empty string.
            type.initialValue = text(element, "initialvalue").intern();
            type.initialBlock = text(element, "initialblock").intern();
            Element arguments = child(element, "arguments");
            if (arguments != null) {
                for (Element argument : children(arguments, "argument")) {
                    type.arguments.add(argument.getAttribute("name"));
                }
            }
            Element blocks = child(element, "blocks");
            if (blocks != null) {
                for (Element blockElement : children(blocks, "block")) {
                    // templates are registered as <Type>_variable_<op>; a variable x gets x_<Type>_variable_<op>
                    String templateName = name + "_variable_" + blockElement.getAttribute("name");
                    // The template is registered in definitions under its prefixed name, and only
                    // that name is kept for getObjectBlocks.
                    type.blocks.add(readBlock(blockElement, templateName).getName());
                }
            }
            // A later object with the same name replaces this one entirely.
            objectTypes.put(name, type);
        }
    }

    /**
     * Builds a BlockDefinition from a <block> element, registers it under the given name and
     * returns it. Missing text elements read as the empty string.
     */
    private BlockDefinition readBlock(Element element, String name) {
        BlockDefinition def = new BlockDefinition();
        def.setName(name);
        def.setTitle(text(element, "title"));
        String help = text(element, "help");
        // Help stays unset, not empty, when the element is missing or blank.
        if (help.length() > 0) {
            def.setHelp(help);
        }
        String color = text(element, "color");
        def.setColor(color.length() > 0 ? color : DEFAULT_COLOR);
        LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
        Element argumentsElement = child(element, "arguments");
        if (argumentsElement != null) {
            // Each child element of <arguments> becomes one attribute whose type is its tag name.
            // Arguments keep document order, and a repeated name replaces the earlier one at its
            // first position.
            for (Element argument : children(argumentsElement, null)) {
                Attribute attribute = new Attribute();
                attribute.setName(argument.getAttribute("name"));
                attribute.setType(argument.getTagName());
                attribute.setExtendable("true".equals(argument.getAttribute("extendable")));
                attribute.setTag(text(argument, "tag"));
                String attType = text(argument, "type");
                // An argument without a <type> element is treated as internal.
                attribute.setAttType(attType.length() > 0 ? attType : "internal");
                attribute.setDefaultValue(text(argument, "default"));
                String choices = text(argument, "choices");
                // Empty choices are stored as null, not as an empty string.
                attribute.setChoices(choices.length() > 0 ? choices : null);
                arguments.put(attribute.getName(), attribute);
            }
        }
        def.setArguments(arguments);
        def.setBottomFlow("true".equals(text(element, "bottom_flow")));
        def.setTopFlow("true".equals(text(element, "top_flow")));
        String width = text(element, "width");
        if (width.length() > 0) {
            // A width that is not a decimal integer throws NumberFormatException; it is not caught
            // here or by the callers in this file, so it ends the whole load.
            def.setWidth(Integer.valueOf(width));
        }
        Element output = child(element, "output");
        // Output is set only when the element exists. The tag attribute is copied only when
        // present, so an explicitly empty tag is still kept.
        if (output != null) {
            def.setOutput("true".equals(output.getTextContent().trim()));
            if (output.hasAttribute("tag")) {
                def.setOutputTag(output.getAttribute("tag"));
            }
        }
        def.setTranslation(text(element, "translation"));
        String icon = text(element, "icon");
        if (icon.length() > 0) {
            // Icon paths are resolved against the blocks folder of the last load.
            def.setIcon(new File(blockDir, icon));
        }
        Element addVar = child(element, "addvar");
        // The addvar text is the object type to create, and its name attribute is the base
        // variable name.
        if (addVar != null) {
            def.setAddVar(addVar.getTextContent().trim());
            def.setAddVarName(addVar.getAttribute("name"));
        }
        def.setDisabled("true".equals(text(element, "disabled")));
        // Registered under the name argument, which for object templates differs from the
        // element's name attribute.
        definitions.put(name, def);
        return def;
    }

    /** Loads one device type file (Devices/&lt;type&gt;.xml); the type is named after the file. */
    @Override
    public void readDeviceDefinition(File languageFile) {
        try {
            // A parse failure is printed and leaves any earlier entry for this device type in
            // place.
            Element root = parse(languageFile);
            // A fresh DeviceType replaces the old one, so a reload drops arguments and blocks that
            // were removed from the file.
            DeviceType type = new DeviceType();
            type.file = languageFile;
            Element arguments = child(root, "arguments");
            if (arguments != null) {
                for (Element element : children(arguments, "argument")) {
                    DeviceArgument argument = new DeviceArgument();
                    // interned: NewDeviceDialog compares these with != ""
                    argument.name = element.getAttribute("name").intern();
                    argument.variable = element.getAttribute("variable").intern();
                    argument.defaultValue = element.getAttribute("default");
                    argument.help = element.getAttribute("help");
                    argument.radio = element.getAttribute("radio").intern();
                    argument.radioVar = element.getAttribute("radiovariable").intern();
                    argument.radioVal = element.getAttribute("radiovalue").intern();
                    argument.comment = element.getAttribute("comment").intern();
                    type.arguments.add(argument);
                }
            }
            type.api = text(root, "api");
            Element blocks = child(root, "blocks");
            if (blocks != null) {
                for (Element blockElement : children(blocks, "block")) {
                    type.blocks.add(readBlock(blockElement, blockElement.getAttribute("name")).getName());
                }
            }
            String fileName = languageFile.getName();
            // The type name is the file name minus its last four characters, so Mixer.xml is
            // stored as Mixer.
            deviceTypes.put(fileName.substring(0, fileName.length() - 4), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasBlockDefinition(String type) {
        // Generated command and parameter blocks count once they have been created, because they
        // are stored in the same map.
        return definitions.containsKey(type);
    }

    /**
     * The registered definition, or null. A JSON command descriptor dragged from the device tree
     * ({"type":"command","oid":...,"name":...,"deviceid":...}) gets a command block named after the JSON text,
     * so a saved script resolves it again.
     */
    @Override
    public BlockDefinition getBlockDefinition(String blockType, IStyledElementContext context,
            IContextFinder contextFinder) {
        if (blockType == null) {
            return null;
        }
        BlockDefinition def = definitions.get(blockType);
        // Only strings starting with '{' are tried as JSON; malformed JSON yields null.
        if (def == null && blockType.startsWith("{")) {
            try {
                JSONObject command = new JSONObject(blockType);
                if ("command".equals(command.optString("type"))) {
                    // The device id comes from "deviceid", else from "contextid", else it is
                    // empty. The new block is registered, so later lookups find it directly.
                    def = commandBlock(blockType, command.optString("name"), command.optString("oid"),
                            command.optString("deviceid", command.optString("contextid")), null);
                }
            } catch (JSONException e) {
                return null;
            }
        }
        // Null when the name is unknown and is not a JSON command, including valid JSON with
        // another "type".
        return def;
    }

    @Override
    public BlockDefinition createCommandBlock(String name, String contextID, Command treeParameter, Color color) {
        // Without a name, the parameter's own name is used.
        if (name == null) {
            name = treeParameter.getName();
        }
        JSONObject command = new JSONObject();
        // The JSON text becomes the block name, so getBlockDefinition can rebuild the block from a
        // saved name.
        command.put("oid", treeParameter.getOid().toString());
        // A null context is written as empty both in the JSON and, through commandBlock, in the
        // translation.
        command.put("deviceid", contextID == null ? "" : contextID);
        command.put("name", name);
        command.put("type", "command");
        return commandBlock(command.toString(), name, treeParameter.getOid().toString(), contextID, color);
    }

    /** A statement that sends VALUE to the command parameter. */
    private BlockDefinition commandBlock(String blockName, String name, String oid, String contextID, Color color) {
        BlockDefinition def = new BlockDefinition();
        def.setName(blockName);
        def.setTitle(name);
        // Uses the given color as hex, or PARAM_COLOR when the color is null.
        def.setColor(hex(color, PARAM_COLOR));
        def.setTopFlow(true);
        def.setBottomFlow(true);
        LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
        arguments.put("VALUE", attribute("VALUE", "internal", "entry", "value", ""));
        def.setArguments(arguments);
        // Example: name "Gain Level", oid "12" and context "dev1" give
        // ^TranslateParameter(Gain_Level_(12)[0] 1,dev1 2,~VALUE~)^. A command always uses index
        // 0.
        def.setTranslation("^TranslateParameter(" + paramText(name, oid, "0") + " 1,"
                + (contextID == null ? "" : contextID) + " 2,~VALUE~)^");
        definitions.put(blockName, def);
        return def;
    }

    @Override
    public BlockDefinition createParamBlock(Object treeParameter, String name, String contextID, Color color,
            String deviceName) {
        // Throws ClassCastException unless the object is a BasicParamInfo. The name argument fills
        // both the [index] suffix of the text and the INDEX default, and an element count above
        // one makes it an array block.
        BasicParamInfo param = (BasicParamInfo) treeParameter;
        return paramBlock(paramText(param.getName(), param.getOid().toString(), name), name, contextID, color,
                deviceName, param.getElementCount() > 1);
    }

    @Override
    public BlockDefinition createParamBlock(String thisParam, String key, String context, Color setColor,
            String deviceName, Boolean isArray) {
        // A null isArray counts as false.
        return paramBlock(thisParam, key, context, setColor, deviceName, Boolean.TRUE.equals(isArray));
    }

    /** "Name (oid)" with blanks as underscores plus "[index]": the form TranslateParameter parses. */
    private static String paramText(String name, String oid, String index) {
        // Example: name "Gain Level", oid "12" and index "3" give "Gain_Level_(12)[3]". The
        // appended blank becomes the underscore before "(", and whitespace, commas, '&', '~' and
        // '^' are replaced so a name cannot contain the separators used in block names and
        // translations.
        return (name + " ").replaceAll("[\\s,&~^]", "_") + "(" + oid + ")[" + index + "]";
    }

    /**
     * Block param_[context&amp;]&lt;text&gt; reading the parameter, or setting it when VALUE is connected;
     * arrays get an INDEX argument. ScriptReader splits a saved name the same way to call the
     * String overload of createParamBlock.
     */
    private BlockDefinition paramBlock(String text, String index, String context, Color color, String deviceName,
            boolean isArray) {
        String contextID = context == null ? "" : context;
        BlockDefinition def = new BlockDefinition();
        // Example: context "dev1" and text "Gain_Level_(12)[0]" give
        // "param_dev1&Gain_Level_(12)[0]"; an empty context leaves out "dev1&".
        def.setName("param_" + (contextID.length() > 0 ? contextID + "&" : "") + text);
        // The title is the text before its last '(', or the whole text when there is none or it
        // comes first. For example, "Gain_Level_(12)[0]" gives "Gain Level" once underscores
        // become blanks and the result is trimmed.
        String title = text.lastIndexOf('(') > 0 ? text.substring(0, text.lastIndexOf('(')) : text;
        title = title.replace('_', ' ').trim();
        if (deviceName != null && deviceName.length() > 0) {
            title = deviceName + ": " + title;
        }
        def.setTitle(title);
        def.setColor(hex(color, PARAM_COLOR));
        def.setTopFlow(true);
        def.setBottomFlow(true);
        def.setOutput(true);
        LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
        if (isArray) {
            // INDEX is put in before VALUE so it is the first argument; its default is the index
            // string.
            arguments.put("INDEX", attribute("INDEX", "internal", "spinInt", "index", index));
            def.setTranslation("^TranslateParameterWithIndex(" + text + " 1," + contextID + " 2,~INDEX~ 3,~VALUE~)^");
        } else {
            def.setTranslation("^TranslateParameter(" + text + " 1," + contextID + " 2,~VALUE~)^");
        }
        // VALUE is external here, whereas INDEX and the command block's VALUE are internal.
        arguments.put("VALUE", attribute("VALUE", "external", "label", "set to", ""));
        def.setArguments(arguments);
        definitions.put(def.getName(), def);
        return def;
    }

    private static Attribute attribute(String name, String attType, String type, String tag, String defaultValue) {
        Attribute attribute = new Attribute();
        attribute.setName(name);
        attribute.setAttType(attType);
        attribute.setType(type);
        attribute.setTag(tag);
        attribute.setDefaultValue(defaultValue);
        return attribute;
    }

    static String hex(Color color, String fallback) {
        if (color == null) {
            return fallback;
        }
        // Alpha is dropped: Color(255, 128, 0) gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    @Override
    public TreeMap<String, String[]> getControlBlocks() {
        // Returns the live map, not a copy, so entries a caller adds stay in place until the next
        // load.
        return controlBlocks;
    }

    @Override
    public DefaultMutableTreeNode getControlBlocksTree() {
        // Builds the palette tree from the dotted keys. Each key hangs under the node for the key
        // up to its last '.', so "9.000001.000002" goes under "9.000001", and a key without '.'
        // goes under the root.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
        HashMap<String, DefaultMutableTreeNode> nodes = new HashMap<String, DefaultMutableTreeNode>();
        // The map's order puts every parent key before its children, so the parent node already
        // exists when a child arrives.
        for (Map.Entry<String, String[]> entry : controlBlocks.entrySet()) {
            String key = entry.getKey();
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(entry.getValue()[0]);
            DefaultMutableTreeNode parent = key.indexOf('.') < 0 ? root
                    : nodes.get(key.substring(0, key.lastIndexOf('.')));
            // A key whose parent key is absent still gets a node that its own children attach to,
            // but that node is not added to the tree.
            if (parent != null) {
                parent.add(node);
            }
            nodes.put(key, node);
        }
        return root;
    }

    @Override
    public ArrayList<String> getObjectNames() {
        // Returns a copy, so callers cannot change the tables through the returned list.
        return new ArrayList<String>(objectTypes.keySet());
    }

    @Override
    public ArrayList<String> getObjectArguments(String objectName) {
        ObjectType type = objectTypes.get(objectName);
        // Unknown types give an empty list, unlike the device queries, which return null.
        return type == null ? new ArrayList<String>() : new ArrayList<String>(type.arguments);
    }

    @Override
    public ArrayList<String> getObjectBlocks(String objectName) {
        ObjectType type = objectTypes.get(objectName);
        return type == null ? new ArrayList<String>() : new ArrayList<String>(type.blocks);
    }

    @Override
    public String getInitialBlock(String key) {
        ObjectType type = objectTypes.get(key);
        return type == null ? "" : type.initialBlock;
    }

    /** The ogScript initial value of a variable of that type, or "". */
    @Override
    public String getInitialValue(String objectType) {
        ObjectType type = objectTypes.get(objectType);
        return type == null ? "" : type.initialValue;
    }

    @Override
    public void removeDefinitionTitle(String title) {
        // Removes every definition with exactly that title, whatever its name.
        definitions.values().removeIf(def -> def.getTitle().equals(title));
    }

    @Override
    public void addBlockDefinition(String blockType, BlockDefinition newBlock) {
        // Stores the block under blockType, replacing any block already held there, even if the
        // new block's own name differs.
        definitions.put(blockType, newBlock);
    }

    @Override
    public ArrayList<String> getDeviceNames() {
        return new ArrayList<String>(deviceTypes.keySet());
    }

    @Override
    public ArrayList<String> getDeviceArguments(String deviceType) {
        DeviceType type = deviceTypes.get(deviceType);
        if (type == null) {
            // Null, not an empty list, for an unknown device type.
            return null;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (DeviceArgument argument : type.arguments) {
            names.add(argument.name);
        }
        return names;
    }

    /**
     * Returns the first argument with that name in file order, or null when the type or the
     * argument is unknown.
     */
    private DeviceArgument getDeviceArgument(String deviceType, String argumentName) {
        DeviceType type = deviceTypes.get(deviceType);
        if (type != null) {
            for (DeviceArgument argument : type.arguments) {
                if (argument.name.equals(argumentName)) {
                    return argument;
                }
            }
        }
        return null;
    }

    @Override
    public String getDeviceArgumentsDefault(String deviceType, String argument) {
        DeviceArgument found = getDeviceArgument(deviceType, argument);
        // Returns the empty string when the type or the argument is unknown; the other argument
        // getters below do the same.
        return found == null ? "" : found.defaultValue;
    }

    @Override
    public String getDeviceArgumentsHelp(String deviceType, String argument) {
        DeviceArgument found = getDeviceArgument(deviceType, argument);
        return found == null ? "" : found.help;
    }

    @Override
    public String getDeviceArgumentsRadio(String deviceType, String argument) {
        DeviceArgument found = getDeviceArgument(deviceType, argument);
        return found == null ? "" : found.radio;
    }

    @Override
    public String getDeviceArgumentsRadioVar(String deviceType, String argument) {
        DeviceArgument found = getDeviceArgument(deviceType, argument);
        return found == null ? "" : found.radioVar;
    }

    @Override
    public String getDeviceArgumentsRadioVal(String deviceType, String argument) {
        DeviceArgument found = getDeviceArgument(deviceType, argument);
        return found == null ? "" : found.radioVal;
    }

    @Override
    public String getDeviceArgumentsComment(String deviceTypeName, String selected) {
        DeviceArgument found = getDeviceArgument(deviceTypeName, selected);
        return found == null ? "" : found.comment;
    }

    @Override
    public HashMap<String, String> getDeviceAPIArgumentVariables(String deviceName) {
        DeviceType type = deviceTypes.get(deviceName);
        if (type == null) {
            return null;
        }
        HashMap<String, String> variables = new HashMap<String, String>();
        for (DeviceArgument argument : type.arguments) {
            // A repeated argument name keeps the variable of the last one.
            variables.put(argument.name, argument.variable);
        }
        return variables;
    }

    @Override
    public ArrayList<String> getDeviceAPIIncludes(String deviceName) {
        DeviceType type = deviceTypes.get(deviceName);
        if (type == null) {
            return null;
        }
        ArrayList<String> includes = new ArrayList<String>();
        // Always exactly one entry, the api text, which may be empty.
        includes.add(type.api);
        return includes;
    }

    @Override
    public ArrayList<String> getDeviceAPIBlocks(String deviceName) {
        DeviceType type = deviceTypes.get(deviceName);
        // A copy of the block names, or null for an unknown type.
        return type == null ? null : new ArrayList<String>(type.blocks);
    }

    /** No device file defines parameter values. */
    @Override
    public HashMap<String, Map<String, String>> getDeviceAPIParamValues() {
        return new HashMap<String, Map<String, String>>();
    }

    /** The variables (~HOST~, ~PORT~, ...) of a device instance, as recorded by AddedDeviceBlockMaker. */
    @Override
    public HashMap<String, String> getDeviceVarsToSave(String deviceName) {
        return AddedDeviceBlockMaker.getSharedRegistry().getDeviceVars(deviceName);
    }

    /** Called after DeviceCreator wrote the function into the type's file: reload the file (API text, blocks). */
    @Override
    public void addFunctionToDeviceAPIBlocks(String deviceName, String function_name) {
        // The reload replaces the type's DeviceType object. The add then covers a name the file
        // does not list, including when the file no longer exists and only the in-memory list
        // changes.
        DeviceType type = reloadDeviceType(deviceName);
        if (type != null && !type.blocks.contains(function_name)) {
            type.blocks.add(function_name);
        }
    }

    @Override
    public void deleteFunctionToDeviceAPIBlocks(String deviceName, String function_name) {
        // After reloading, the name is removed even if the file still lists it; when the file is
        // missing, only the in-memory list changes.
        DeviceType type = reloadDeviceType(deviceName);
        if (type != null) {
            type.blocks.remove(function_name);
        }
    }

    private DeviceType reloadDeviceType(String deviceName) {
        DeviceType type = deviceTypes.get(deviceName);
        // Without the file, the current entry is returned unchanged.
        if (type != null && type.file.exists()) {
            readDeviceDefinition(type.file);
            // readDeviceDefinition stored a new object under the same key, so the map is read
            // again to return that object.
            type = deviceTypes.get(deviceName);
        }
        return type;
    }

    private static Element parse(File file) throws IOException {
        try {
            return XMLUtils.getSecuredDocumentBuilder().parse(file).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            // Parser and XML errors are rethrown as IOException with the file named in the
            // message, so callers handle only one exception type.
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** The child elements of parent, all or only those with the given tag. */
    private static ArrayList<Element> children(Element parent, String tag) {
        ArrayList<Element> result = new ArrayList<Element>();
        // Only direct children are visited, unlike getElementsByTagName, which searches all
        // descendants; text and comment nodes are skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String tag) {
        ArrayList<Element> found = children(parent, tag);
        // Returns the first matching child, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Trimmed text of the first child element with that tag, "" when there is none. */
    private static String text(Element parent, String tag) {
        Element element = child(parent, tag);
        return element == null ? "" : element.getTextContent().trim();
    }
}
