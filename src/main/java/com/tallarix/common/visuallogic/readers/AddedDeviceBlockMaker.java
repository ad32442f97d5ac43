package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.gear.device.Device;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Instantiates the API blocks of a device type for one device: template T of the type becomes
 * &lt;key&gt;_T, in the device's colour, with the device variables (~HOST~, ~PORT~, ...) filled in.
 */
public class AddedDeviceBlockMaker {

    private static AddedDeviceBlockMaker shared = null;

    public static AddedDeviceBlockMaker getSharedRegistry() {
        if (shared == null) {
            shared = new AddedDeviceBlockMaker();
        }
        return shared;
    }

    private final HashMap<String, ArrayList<String>> createdBlocks = new HashMap<String, ArrayList<String>>();
    private final HashMap<String, HashMap<String, String>> deviceVars = new HashMap<String, HashMap<String, String>>();

    /** Records the variables of a device from the hosts table (upper-case keys such as HOST and PORT). */
    public void createNewDevice(String deviceType, String name, Color color, HashMap<String, String> arguments) {
        HashMap<String, String> vars = new HashMap<String, String>();
        for (Map.Entry<String, String> argument : arguments.entrySet()) {
            vars.put("~" + argument.getKey() + "~", argument.getValue());
        }
        deviceVars.put(name, vars);
    }

    public void createNewDeviceAPI(String deviceType, String key, Color color, Device device,
            HashMap<String, String> arguments, String displayName) {
        BlockReader reader = BlockReader.getSharedRegistry();
        ArrayList<String> templates = reader.getDeviceAPIBlocks(deviceType);
        if (templates == null) {
            createdBlocks.remove(key);
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        for (String template : templates) {
            BlockDefinition templateDef = reader.getBlockDefinition(template);
            if (templateDef == null) {
                continue;
            }
            BlockDefinition instance = templateDef.copy();
            instance.setName(key + "_" + template);
            instance.setColor(BlockReaderWorking.hex(color, templateDef.getColor()));
            String translation = templateDef.getTranslation();
            if (arguments != null) {
                for (Map.Entry<String, String> argument : arguments.entrySet()) {
                    translation = translation.replace("~" + argument.getKey() + "~", argument.getValue());
                }
            }
            instance.setTranslation(translation);
            reader.addBlockDefinition(instance.getName(), instance);
            names.add(instance.getName());
        }
        createdBlocks.put(key, names);
    }

    /** The block names created for a device, or null. */
    public ArrayList<String> getCreatedDeviceAPIBlocks(String key) {
        return createdBlocks.get(key);
    }

    /** The variables recorded for a device (keys like ~HOST~), or null. */
    public HashMap<String, String> getDeviceVars(String deviceName) {
        return deviceVars.get(deviceName);
    }
}
