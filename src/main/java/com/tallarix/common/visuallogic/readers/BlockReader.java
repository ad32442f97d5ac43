/*
 * Provides one process-wide registry that forwards every block and device-type query to a
 * pluggable IBlockDescriptorLoader. A loader is installed through registerDescriptorLoader or
 * registerLoader, which store it on the instance and then ask it to load its block files. Every
 * query method goes through getSharedRegistry() and uses the loader held by the shared instance,
 * whichever instance it is called on. The loader must therefore be registered on the shared
 * instance first; until then the field is null and each query throws NullPointerException. The
 * registry keeps no block data of its own, so all results come from the loader, including whether
 * returned collections are live or copies.
 */
package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.visuallogic.IContextFinder;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.gear.param.cmd.Command;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

public class BlockReader {

    /**
     * Created lazily by getSharedRegistry; once set it stays the same object.
     */
    private static BlockReader shared = null;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static BlockReader getSharedRegistry() {
        if (shared == null) {
            shared = new BlockReader();
        }

        return shared;
    }

    /**
     * Registers the loader on the shared instance, creating that instance if needed, so later
     * queries from any BlockReader reach this loader.
     */
    public static void registerDescriptorLoader(IBlockDescriptorLoader loader) {
        getSharedRegistry().registerLoader(loader);
    }

    /**
     * Stores the loader before loading so it stays registered even when loadBlockFiles fails. An
     * IOException is printed and not passed on, which leaves whatever the loader read before the
     * failure. A second call replaces the previous loader.
     */
    public void registerLoader(IBlockDescriptorLoader loader) {
        riceBlockFileLoader = loader;

        // Both branches call loadBlockFiles; they differ only in whether this instance or the
        // shared one is passed as the registry argument.
        if (initialized) {
            try {
                loader.loadBlockFiles(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                loader.loadBlockFiles(shared);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private volatile boolean initialized = false;
	/**
	 * The active loader, replaced by each registerLoader call; the query methods read it from the
	 * shared instance only.
	 */
	public IBlockDescriptorLoader riceBlockFileLoader;

    /**
        * This is the interface for reading all
        * BlockDefinitions. Any reader must contain
        * methods returning these results to work with
        * Oglml.
        */
    public interface IBlockDescriptorLoader {
    
    	/**
    	 * Fills the loader's own tables; the argument is the BlockReader the loader is being
    	 * registered with. An IOException from here is printed by registerLoader, not rethrown.
    	 */
    	void loadBlockFiles(BlockReader registry) throws IOException;

        boolean hasBlockDefinition(String type);

        BlockDefinition getBlockDefinition(String blockType,
                IStyledElementContext context, IContextFinder contextFinder);

        TreeMap<String, String[]> getControlBlocks();

        ArrayList<String> getObjectNames();

        ArrayList<String> getObjectArguments(String objectName);

        ArrayList<String> getObjectBlocks(String objectName);

        String getInitialBlock(String key);

        BlockDefinition createCommandBlock(String name, String contextID,
                Command treeParameter, Color color);

        BlockDefinition createParamBlock(Object treeParameter, String name,
                String contextID, Color color, String deviceName);

        void removeDefinitionTitle(String deviceType);

        ArrayList<String> getDeviceArguments(String deviceType);

        HashMap<String, String> getDeviceVarsToSave(String deviceType);

        String getDeviceArgumentsDefault(String deviceType, String argument);

        String getDeviceArgumentsHelp(String deviceType, String argument);

        /**
         * Adds a block under the given key, which a later hasBlockDefinition or getBlockDefinition
         * with that key can find.
         */
        void addBlockDefinition(String blockType, BlockDefinition newBlock);

        ArrayList<String> getDeviceAPIBlocks(String deviceName);

        HashMap<String, String> getDeviceAPIArgumentVariables(String deviceName);

        HashMap<String, Map<String,String>> getDeviceAPIParamValues();

        DefaultMutableTreeNode getControlBlocksTree();

        ArrayList<String> getDeviceNames();

        String getInitialValue(String objectType);

        BlockDefinition createParamBlock(String thisParam, String key,
                String context, Color setColor, String deviceName,
                Boolean isArray);

        ArrayList<String> getDeviceAPIIncludes(String deviceName);

        /**
         * Declares no checked exception, so a loader must handle read failures for a single file
         * itself.
         */
        void readDeviceDefinition(File languageFile);

        void addFunctionToDeviceAPIBlocks(String deviceName, String function_name);
        
        void deleteFunctionToDeviceAPIBlocks(String deviceName, String function_name);

        String getDeviceArgumentsRadio(String deviceType, String argument);

        String getDeviceArgumentsRadioVar(String deviceType, String argument);

        String getDeviceArgumentsRadioVal(String deviceType, String argument);

        String getDeviceArgumentsComment(String deviceTypeName, String selected);   

    }

    /**
     * returns true if the specified type has a block definition
     */

    public boolean hasBlockDefinition(String type) {
        // Like every query below, reads the loader from the shared instance rather than from this
        // one, so this method and the shared registry always agree.
        return getSharedRegistry().riceBlockFileLoader
                .hasBlockDefinition(type);
    }

    public BlockDefinition getBlockDefinition(String type) {
        // Looks a block up without a styling context or context finder, passing null for both to
        // the three-argument form.
        return getBlockDefinition(type, null, null);
    }

    public BlockDefinition getBlockDefinition(String blockType,
            IStyledElementContext context, IContextFinder contextFinder) {
        // The context and finder are passed through unchanged; how they affect the result depends
        // on the loader.
        return getSharedRegistry().riceBlockFileLoader
                .getBlockDefinition(blockType, context, contextFinder);
    }

    public TreeMap<String, String[]> getControlBlocks() {
        // Returns whatever map the loader returns, so changes a caller makes to it may reach the
        // loader's own data.
        return getSharedRegistry().riceBlockFileLoader.getControlBlocks();
    }

    public ArrayList<String> getObjectNames() {
        return getSharedRegistry().riceBlockFileLoader
                .getObjectNames();
    }

    public ArrayList<String> getObjectArguments(String objectName) {
        return getSharedRegistry().riceBlockFileLoader
                .getObjectArguments(objectName);
    }

    public ArrayList<String> getObjectBlocks(String objectName) {
        return getSharedRegistry().riceBlockFileLoader
                .getObjectBlocks(objectName);
    }

    public String getInitialBlock(String key) {
        return getSharedRegistry().riceBlockFileLoader
                .getInitialBlock(key);
    }

    public BlockDefinition createParamBlock(Object treeParameter, String key,
            String context, Color color, String deviceName) {
        // Forwards the tree parameter as a plain Object; the loader decides which parameter types
        // it accepts.
        return getSharedRegistry().riceBlockFileLoader
                .createParamBlock(treeParameter, key, context, color, deviceName);
    }

    public void removeDefinitionTitle(String deviceType) {
        // The argument is forwarded unchanged as the loader's removeDefinitionTitle key; which
        // definitions it matches is up to the loader.
        getSharedRegistry().riceBlockFileLoader
                .removeDefinitionTitle(deviceType);
    }

    public ArrayList<String> getDeviceArguments(String deviceType) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArguments(deviceType);
    }

    public HashMap<String, String> getDeviceVarsToSave(String deviceType) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceVarsToSave(deviceType);
    }

    public String getDeviceArgumentsDefault(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsDefault(deviceType, argument);
    }

    public String getDeviceArgumentsHelp(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsHelp(deviceType, argument);
    }

    public void addBlockDefinition(String blockType, BlockDefinition newBlock) {
        // Registers through the loader, so the new block is visible to every BlockReader instance
        // at once.
        getSharedRegistry().riceBlockFileLoader
                .addBlockDefinition(blockType, newBlock);
    }

    public ArrayList<String> getDeviceAPIBlocks(String deviceName) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceAPIBlocks(deviceName);
    }

    public HashMap<String, String> getDeviceAPIArgumentVariables(
            String deviceName) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceAPIArgumentVariables(deviceName);
    }

    public ArrayList<String> getDeviceAPIIncludes(String deviceName) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceAPIIncludes(deviceName);
    }

    public HashMap<String, Map<String, String>> getDeviceAPIParamValues() {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceAPIParamValues();
    }

    public DefaultMutableTreeNode getControlBlocksTree() {
        return getSharedRegistry().riceBlockFileLoader
                .getControlBlocksTree();
    }

    public ArrayList<String> getDeviceNames() {
        return getSharedRegistry().riceBlockFileLoader.getDeviceNames();
    }

    public String getInitialValue(String objectType) {
        return getSharedRegistry().riceBlockFileLoader
                .getInitialValue(objectType);
    }

    public BlockDefinition createParamBlock(String thisParam, String key,
            String context, Color setColor,
            String deviceName, Boolean isArray) {
        // The Boolean is forwarded as is, including null; the loader decides how null is treated.
        return getSharedRegistry().riceBlockFileLoader
                .createParamBlock(thisParam, key, context, setColor,
                        deviceName, isArray);
    }

    public void readDeviceDefinition(File languageFile) {
        // Hands the file straight to the loader; errors while reading it must be handled there,
        // because this method declares no exception.
        getSharedRegistry().riceBlockFileLoader
        .readDeviceDefinition(languageFile);
    }

    public void addFunctionToDeviceAPIBlocks(String deviceName, String function_name) {
        // Called after a function was added to a device type, so the loader can bring its block
        // list for that type up to date.
        getSharedRegistry().riceBlockFileLoader
        .addFunctionToDeviceAPIBlocks(deviceName, function_name);
    }

    public void deleteFunctionToDeviceAPIBlocks(String deviceName, String function_name) {
        getSharedRegistry().riceBlockFileLoader
        .deleteFunctionToDeviceAPIBlocks(deviceName, function_name);
    }

    public BlockDefinition createCommandBlock(String name, String contextID,
            Command treeParameter, Color color) {
        return getSharedRegistry().riceBlockFileLoader
                .createCommandBlock(name, contextID, treeParameter, color);
    }

    public String getDeviceArgumentsRadio(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsRadio(deviceType, argument);
    }

    public String getDeviceArgumentsRadioVar(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsRadioVar(deviceType, argument);
    }

    public String getDeviceArgumentsRadioVal(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsRadioVal(deviceType, argument);
    }

    public String getDeviceArgumentsComment(String deviceType, String argument) {
        return getSharedRegistry().riceBlockFileLoader
                .getDeviceArgumentsComment(deviceType, argument);
    }

}
