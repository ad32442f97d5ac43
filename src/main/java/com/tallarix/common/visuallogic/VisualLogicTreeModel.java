/*
 * Top-level composite tree of devices: every device, whether a live product context, an NK
 * context, a non-OGP device or an offline placeholder, is added as a VisualLogicDeviceTreeModel
 * child. Children are ordered by a comparator built from the remembered top-level model and then
 * alphabetically. Queries about a selected path are routed to the device sub-model that contains
 * it, after unwrapping, and come back as null or -1 when the path lies in no device model.
 * Filtering and closing fan out to all children, and filtering then tells the superclass that
 * child visibility changed.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.PriorityComparator;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.swingbean.tree.ICanBeTextFiltered;
import com.tallarix.swingbean.tree.SimpleTreeNode;
import com.tallarix.swingbean.tree.SortedMultiTreeModel;

import java.util.Collection;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class VisualLogicTreeModel extends SortedMultiTreeModel implements IMustBeClosed, ICanBeTextFiltered {

	/**
	 * Set by addDeviceContext when isTopLevelContext is true and read by createModelList to build
	 * the ordering, so only the most recently flagged model is kept.
	 */
	private TreeModel topLevelContextModel;
	
	public VisualLogicTreeModel() {
		super(false);
	}

	
	@Override
	public TreePath restoreTreePath(String[] pathStrings) {
		
		// A null array yields null instead of reaching the superclass.
		if (pathStrings == null) {
			return null;
		}
		
		return super.restoreTreePath(pathStrings);
	}
	
	/**
	 * Each device sub-model is asked in turn, and the first non-null path is wrapped with that
	 * device model to give a path in this composite.
	 */
	public TreePath findTreePath(String contextId, ObjectID oid, int index) {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			if(model instanceof VisualLogicDeviceTreeModel) {
				TreePath path = ((VisualLogicDeviceTreeModel)model).findTreePath(contextId, oid, index);
				if(path != null) {
					return  wrapTreePath(model, path);
				}
			}
		}
		return null;
	}
	
	public void addNKContext(String deviceName, String contextID, SimpleTreeNode api) {
		// No parameter context is passed, so only the API branch appears; a device "Pump" with
		// context "ctx1" is labelled "Pump -- ctx1".
		addTreeModel(new VisualLogicDeviceTreeModel(deviceName + " -- " + contextID, api, null));
	}
	
	public void addDeviceContext(String deviceName, IProductRootContext context, SimpleTreeNode api, boolean includeCommands, boolean isTopLevelContext) {
		VisualLogicDeviceTreeModel model = new VisualLogicDeviceTreeModel(deviceName, api, context, includeCommands);
		if(isTopLevelContext) {
			topLevelContextModel = model;
		}
		addTreeModel(model);
	}

	public void addOfflineDevicePlaceholder(String deviceName) {
		// With neither api nor context the child is a bare root, e.g. "Offline Device -- Pump".
		addTreeModel(new VisualLogicDeviceTreeModel("Offline Device -- " + deviceName, null, null));
	}

	
	public void addNonOGPDevice(String name, String deviceType, SimpleTreeNode api) {
		// The label joins name and type, e.g. name "Mixer" and type "Serial" give "Mixer
		// (Serial)".
		addTreeModel(new VisualLogicDeviceTreeModel(name + " (" + deviceType + ")", api, null));
	}
	
	@Override
	protected List<TreeModel> createModelList() {
		// The comparator is rebuilt on every list creation from the current topLevelContextModel,
		// so a model flagged later takes effect the next time the list is created; ties fall back
		// to alphabetical order.
		PriorityComparator<TreeModel> priorityComparator = new PriorityComparator<TreeModel>(topLevelContextModel);
		setComparator(priorityComparator.thenComparing(ALPHABETICAL_COMPARATOR));
		return super.createModelList();
	}

	/**
	 * This and the lookups below share one pattern: find the device sub-model owning the path,
	 * unwrap the path, and delegate.
	 */
	public IProductRootContext getContext(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getContext(unwrapTreePath(path));
		}
	}
	
	public BasicParamInfo getBasicParamInfoAt(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getBasicParamInfoAt(unwrapTreePath(path));
		}
	}
	
	public int getParameterIndexAt(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		// -1 marks a path that lies in no device sub-model.
		if(vlSubModel == null) {
			return -1;
		} else {
			return vlSubModel.getParameterIndexAt(unwrapTreePath(path));
		}
	}

	public Param<?> getCommandAt(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getCommandAt(unwrapTreePath(path));
		}
	}
	
	public String getContextID(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getContextID(unwrapTreePath(path));
		}
	}

	public String getAPIAt(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getAPIAt(unwrapTreePath(path));
		}
	}
	
	public SimpleTreeNode getSimpleTreeNodeAt(TreePath path) {
		VisualLogicDeviceTreeModel vlSubModel = getVLSubModel(path);
		if(vlSubModel == null) {
			return null;
		} else {
			return vlSubModel.getSimpleTreeNodeAt(unwrapTreePath(path));
		}
	}
	
	public String getDeviceAt(TreePath path) {
		// Unlike the other lookups, any non-null path is unwrapped without checking which
		// sub-model holds it, and the label is the toString of its last element.
		if(path == null) {
			return null;
		} else {
			return unwrapTreePath(path).getLastPathComponent().toString();
		}
	}

	/**
	 * Force a rebuild of the tree
	 */
	public void reload() {
		fireRootChange();
	}
	
	@Override
	public void applyFilter(String filterText) {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			if(model instanceof ICanBeTextFiltered) {
				((ICanBeTextFiltered)model).applyFilter(filterText);
			}
		}
		// Called once after every child has applied the filter, so the composite refreshes its
		// view of the children only after all of them have updated.
		modelVisibilityHasChanged();
	}

	@Override
	public void close() {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			if(model instanceof IMustBeClosed) {
				((IMustBeClosed)model).close();
			}
		}
	}

	private VisualLogicDeviceTreeModel getVLSubModel(TreePath path) {
		// Returns null both for a null owning model and for a sub-model of any other type.
		TreeModel model = getTreeModel(path);
		if(model instanceof VisualLogicDeviceTreeModel) {
			return (VisualLogicDeviceTreeModel)model;
		}
		return null;
	}
}
