/*
 * Builds the device tree model for the visual logic side panel and keeps lookup maps keyed by
 * display name. A generation pass first registers connected product contexts and added devices,
 * which fills the maps and creates API blocks in AddedDeviceBlockMaker's shared registry. It then
 * fills a new VisualLogicTreeModel from the parent's contexts and added devices, attaching those
 * API blocks as subtrees. getDeviceAndParametersTreeModel caches the model until a rebuild or
 * close, closing the old one first. The per-name counters are cleared before each pass, so ".2"
 * suffixes restart when the tree is built.
 */
package com.tallarix.common.visuallogic.sidepanels;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.ParentXML;
import com.tallarix.common.visuallogic.VisualLogicTreeModel;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.readers.AddedDeviceBlockMaker;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.nk.vcp.options.NKVCPSettingsForConfig;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceDiscoverer implements IMustBeClosed{

	private VisualLogicTreeModel model;

	/**
	 * Next suffix number for each base device name; see getDeviceName.
	 */
	private HashMap<String,Integer> deviceTypeCount = new HashMap<String,Integer>();
	/**
	 * Skip list for registerProductContexts, cleared at the start of each generation.
	 */
	private ArrayList<String> deviceHandled = new ArrayList<String>();

	private ParentXML parentXML;
	/**
	 * Device primary identifier to display name.
	 */
	private HashMap<String,String> lookupIDs = new HashMap<String,String>();
	/**
	 * Display name to the device's own name, or "Offline" when no device matched.
	 */
	private HashMap<String,String> deviceNames= new HashMap<String,String>();
	private HashMap<String,Color> deviceSetColors = new HashMap<String,Color>();
	/**
	 * Display name to the context ID from parentXML.getContextID.
	 */
	private HashMap<String,String> deviceContexts = new HashMap<String,String>();
	
	/**
	 * getDeviceName treats a device with this identifier as offline, unless the parent ID is this
	 * same value.
	 */
	private final String dummyDeviceID = "stub-gear-frame<br>Slot 1<br>Device";
	/**
	 * Names containing this text get no frame and slot suffix in getDeviceName.
	 */
	public static final String PANEL_DEVICE_NAME_STRING = "Params for";
	private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

	public DeviceDiscoverer(PanelEditorSyntaxVisualLanguage panelEditorSyntaxVisualLanguage, 
			ParentXML inParentXML) {
		this.parentXML = inParentXML;
	}



	/*
	 * @see IMustBeClosed#close()
	 */
	@Override
	public void close(){
		if(model!=null){
			model.close();
			model=null;
		}		
	}

	/**
	 * A cached model is returned as is when rebuild is false, so includeAPI and includeCommands
	 * only take effect when a new model is built.
	 */
	public VisualLogicTreeModel getDeviceAndParametersTreeModel(boolean rebuild, boolean includeAPI, boolean includeCommands){
		if(rebuild && model!=null){
			model.close();
			model=null;
		}
		if(model==null){
			model=generateDevicesAndParametersTreeModel(includeAPI, includeCommands);
		}
		return model;
	}
	

	public VisualLogicTreeModel generateDevicesAndParametersTreeModel(){
		return generateDevicesAndParametersTreeModel(false, false);
	}
	/**
	 * Registration must come before tree building: addContextToModel and addAllNonOGPDevices read
	 * API blocks that registration creates.
	 */
	public VisualLogicTreeModel generateDevicesAndParametersTreeModel(boolean includeAPI, boolean includeCommands){

		deviceHandled.clear();
		deviceTypeCount.clear();
		
		registerProductContexts();
		registerNonOGPDevices();
		deviceTypeCount.clear();

		VisualLogicTreeModel treeModel = new VisualLogicTreeModel();
		
		addAllProductContexts(treeModel, includeAPI, includeCommands);
		addAllNonOGPDevices(treeModel, includeAPI);

		return treeModel;
	}



	
	
	/**
	 * Adds every entry the parent reports, including ones registerNonOGPDevices skipped for
	 * lacking a type or colour.
	 */
	private void addAllNonOGPDevices(VisualLogicTreeModel treeModel, boolean includeAPI) {
		for(Map<String, String> addedDeviceMap:parentXML.getAddedDevices()){
			String deviceName=addedDeviceMap.get("name");
			SimpleTreeNode api=null;
			if(includeAPI)
				api=getDeviceAPITreeNode(deviceName);
			treeModel.addNonOGPDevice(deviceName, addedDeviceMap.get("devicetype"), api);
		}
		
	}



	/**
	 * Only the first context, in getAllContexts order, is marked top level.
	 */
	private void addAllProductContexts(VisualLogicTreeModel treeModel, boolean includeAPI, boolean includeCommands) {
		List<IProductRootContext> allContexts = getAllContexts();

		for(int i = 0 ; i < allContexts.size();++i){
			boolean isTopLevelContext = i == 0;
			addContextToModel(treeModel, allContexts.get(i), includeAPI, includeCommands, isTopLevelContext);

		}

	}



	/**
	 * The API subtree is looked up by context ID, the same value registerDevice passes as the
	 * second argument to createNewDeviceAPI. NK contexts and contexts with no matched device get
	 * their own node kinds; the rest are labelled with getDeviceName's long name.
	 */
	private void addContextToModel(VisualLogicTreeModel treeModel, IProductRootContext context,
			boolean includeAPI, boolean includeCommands, boolean isTopLevelContext) {
		
		String contextID=parentXML.getContextID(context.getPrimaryIdentifier());
		SimpleTreeNode api=null;
		if(includeAPI)
			api=getDeviceAPITreeNode(contextID);

		if(isNKContext(context)){
			treeModel.addNKContext(getNKDeviceName(context.getPrimaryIdentifier()),contextID, api);
			return;
		}

		Device d = contextMatcher.getDevice(context);
		if(d==null){
			treeModel.addOfflineDevicePlaceholder(contextID);
			return;
		}
		treeModel.addDeviceContext(getDeviceName(d, context.getPrimaryIdentifier())[1], context, api, includeCommands, isTopLevelContext);
	}



	/**
	 * Drops later contexts whose primary identifier was already seen and keeps the first, in the
	 * order the parent returns them.
	 */
	private List<IProductRootContext> getAllContexts() {
		
		List<IProductRootContext> allContexts  = new ArrayList<IProductRootContext > ();
		Set<String> contextsAdded = new HashSet<>();
		
		// add all from wherever the panel is drawn
		IProductRootContext[] productContexts = parentXML.getParentContext().getProductRoots(null);
		for (IProductRootContext context : productContexts) {
			String contextID=context.getPrimaryIdentifier();
			if(contextsAdded.add(contextID))
				allContexts.add(context);
		}
		
		return allContexts;
	}

	/**
	 * For NK contexts the name becomes the NK name and the type becomes "NK_IPS". getDeviceColor
	 * does not know that type, so these contexts get its default colour. The colour depends only
	 * on the root object type, not on the palette cycle.
	 */
	private void registerProductContexts() {
		// check for new connected devices and register them
		for (IProductRootContext parent : parentXML.getProductContexts()) {
			if(deviceHandled.contains(parent.getPrimaryIdentifier()))
				continue;
			Device device = contextMatcher.getDevice(parent);
			String deviceID = parentXML.getContextID(parent.getPrimaryIdentifier());
			String[] names = getDeviceName(device,parent.getPrimaryIdentifier());
			String deviceName=names[1];
			String shortName=names[0];

			String deviceType = parent.getRootObjectType();

			if(isNKContext(parent)){
				String id = parent.getPrimaryIdentifier();
				deviceName = getNKDeviceName(id);
				device = contextMatcher.getDevice(parent);
				deviceType="NK_IPS";
			}
			
			Color setColor = CurrentColor.getDeviceColor(deviceType);
			String nodeName = "Offline";
			if(device!=null){
				nodeName=device.getDeviceName();
			}
			registerDevice(deviceName,shortName,deviceType,deviceID,device,setColor, nodeName);
		}
	}
	



	protected boolean isNKContext(IProductRootContext parent) {
		return "nk-router".equals(parent.getContextType());
	}



	/**
	 * For id "r1" with no stored settings the result is "r1 (NK_IPS)"; with settings, the settings
	 * name replaces "r1".
	 */
	private String getNKDeviceName(String id) {
		NKVCPModel nkmodel = NKVCPModel.getDefault();
		NKVCPSettingsForConfig settings = nkmodel.getSettings(id);
		String deviceName = id + " (" + "NK_IPS" + ")";
		if (settings != null){
			deviceName = settings.getName() + " (" + "NK_IPS" + ")";
		}
		return deviceName;
	}



	/**
	 * Entries without "devicetype" or "color" are skipped. Each kept entry creates both a device
	 * block and an API block labelled "name (type)".
	 */
	private void registerNonOGPDevices(){
		if(parentXML.getAddedDevices()!=null){
			for(Map<String, String> addedDeviceMap:parentXML.getAddedDevices()){
				HashMap<String,String> passedArguments = new HashMap<String,String>();
				String name = addedDeviceMap.get("name");
				String deviceType=addedDeviceMap.get("devicetype");
				String deviceColor=addedDeviceMap.get("color");
				if(deviceType==null || deviceColor==null)
					continue;
				// Every other attribute, "name" included, is passed on under an upper-cased key,
				// so "host" and "Host" both become HOST.
				for(String attribute: addedDeviceMap.keySet()){
					if(!attribute.equals("devicetype") && !attribute.equals("color")){

						String value = addedDeviceMap.get(attribute);
						// ensure host and port config always names of host and port based on device name 
						if(attribute.toUpperCase().equals("HOST")){
							if(!value.contains("params.getValue"))
								value="ogscript.getPrivateString('hosts', '"+name+".host')";
						}
						// For a device named "cam1" with a literal port, the value becomes
						// parseInt(ogscript.getPrivateString('hosts', 'cam1.port')); values
						// already using params.getValue are kept.
						if(attribute.toUpperCase().equals("PORT")){
							if(!value.contains("params.getValue"))
								value="parseInt(ogscript.getPrivateString('hosts', '"+name+".port'))";
						}
						passedArguments.put(attribute.toUpperCase(),value);
					}
				}
				
				// The colour is stored as a decimal integer string. For example, "16711680"
				// (0xFF0000) gives opaque red, and a non-numeric string makes parseInt throw.
				Color setColor = new Color(Integer.parseInt(deviceColor));
				
				AddedDeviceBlockMaker.getSharedRegistry().createNewDevice(deviceType, name, setColor, passedArguments);
				AddedDeviceBlockMaker.getSharedRegistry().createNewDeviceAPI(deviceType, name, setColor, null, passedArguments, name + " (" + deviceType + ")");
			}
		}

	}

	/**
	 * The maps are keyed by display name, so entries sharing a name overwrite one another and the
	 * last one registered wins. For example, every offline context is named "Offline Device".
	 */
	private void registerDevice(String deviceName, String shortName, String deviceType, String deviceID, Device device, Color setColor, String nodeName) {
		if(deviceName==null || deviceType==null || deviceID==null )
			return;
		if (device !=null){			
			lookupIDs.put(device.getPrimaryIdentifier(), deviceName);
		}
		
		deviceNames.put(deviceName, nodeName);
		deviceSetColors.put(deviceName, setColor);
		deviceContexts.put(deviceName, deviceID);

		AddedDeviceBlockMaker.getSharedRegistry().createNewDeviceAPI(deviceType, deviceID, setColor, device, null, deviceName);
	}

	


	/**
	 * Returns null when the registry holds no blocks under this key. Otherwise it returns an "API"
	 * root with one child per block, labelled with the block title and typed by the block name.
	 */
	private SimpleTreeNode getDeviceAPITreeNode(String deviceName){
		ArrayList <String> myBlocks = AddedDeviceBlockMaker.getSharedRegistry().getCreatedDeviceAPIBlocks(deviceName);

		if(myBlocks==null)
			return null;

		SimpleTreeNode top= new SimpleTreeNode(null, "API", "");

		for(int i=0; i<myBlocks.size();i++)
		{
			BlockDefinition thisBlock = BlockReader.getSharedRegistry().getBlockDefinition(myBlocks.get(i));

			String type = thisBlock.getName();

			String name = thisBlock.getTitle();
			
			// the node attaches itself to its parent
			new SimpleTreeNode(top, name, type);

		}


		return top;
	}
	
	/**
	 * Returns {short name, long name}. For two devices named "X" in one pass, the first gets "X"
	 * and stores 2, and the second gets "X.2" and stores 3. The long name adds " (frame slot n)"
	 * unless the name contains PANEL_DEVICE_NAME_STRING.
	 */
	public String[] getDeviceName(Device device, String parentID) {
		if(parentID==null)
			parentID="none";
		if((device==null || device.getPrimaryIdentifier().equals(dummyDeviceID)) && !parentID.equals(dummyDeviceID))
			return new String[] {"", "Offline Device"};
		
		Integer count = 1;
		String name=device.getDeviceName();
		
		if(deviceTypeCount.containsKey(name))
		{
			count = deviceTypeCount.get(name);
			deviceTypeCount.replace(name, count + 1);
		}
		else
			deviceTypeCount.put(name, 2);

		String longname = "";

		if(count > 1)
		{
			name+= "." + count.toString();
		}
		
		
		if(!name.contains(PANEL_DEVICE_NAME_STRING))
			longname=name + " (" + device.getFrame()+" slot "+ device.getSlot() + ")";
		else 
			longname=name;

		return new String[] {name, longname};
	}

	/**
	 * Returns null when the identifier is null or registerDevice never recorded it.
	 */
	public String getLookupID(Device d) {
		String primary = d.getPrimaryIdentifier();
		if(primary==null)
			return null;
		return lookupIDs.get(primary);
	}

	/**
	 * This and the next two lookups return null for a display name that was never registered.
	 */
	public String getDeviceName(String parentDevice) {
		if(deviceNames.containsKey(parentDevice))
			return deviceNames.get(parentDevice);
		return null;
	}

	public Color getDeviceSetColor(String parentDevice) {
		if(deviceSetColors.containsKey(parentDevice))
			return deviceSetColors.get(parentDevice);
		return null;
	}
	public String getDeviceContext(String parentDevice) {
		if(deviceContexts.containsKey(parentDevice))
			return deviceContexts.get(parentDevice);
		return null;
	}



	/**
	 * Linear scan of the map. If several names share a context ID, which one is returned depends
	 * on HashMap iteration order. Values are never null, because registerDevice rejects a null ID.
	 */
	public String getDeviceNameFromContextID(String contextID) {
		for(String key:deviceContexts.keySet()){
			if(deviceContexts.get(key).equals(contextID)){
				return key;
			}
		}
		return null;
	}
}
