/*
 * Builds one device's branch of a composite tree by stacking up to two sibling sub-models under a
 * single named root: an API tree held in an unnamed holder node, and a parameter tree drawn from a
 * product context. Lookups take a composite path, find the sub-model it falls in and unwrap it to
 * that sub-model's own path. findTreePath goes the other way, wrapping a sub-model path back into
 * the composite. close and applyFilter are passed on to each sub-model that supports them.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.IParamTreeModel;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.ParamTreeModelBasicParamInfo;
import com.tallarix.gear.dashlight.contexts.editor.paramtree.SiblingMultiParamTreeModel;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.swingbean.tree.ICanBeTextFiltered;
import com.tallarix.swingbean.tree.SimpleTreeNode;
import com.tallarix.swingbean.tree.SimpleTreeNodeTreeModel;

import java.util.Collection;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class VisualLogicDeviceTreeModel extends SiblingMultiParamTreeModel implements IMustBeClosed, ICanBeTextFiltered {

	public VisualLogicDeviceTreeModel(String deviceName, SimpleTreeNode api, IProductRootContext context) {
		// The three-argument form leaves commands out of the parameter tree.
		this(deviceName, api, context, false);
	}
	
	
	public VisualLogicDeviceTreeModel(String deviceName, SimpleTreeNode api, IProductRootContext context, boolean includeCommands) {
		super(deviceName);
		// A null api or null context just leaves that sub-model out, so a device given neither has
		// only its named root.
		addAPINode(api);
		addParamModel(context, includeCommands);
		
	}
	
	private void addParamModel(IProductRootContext context, boolean includeCommands) {
		if(context != null) {
			addTreeModel(new ParamTreeModelBasicParamInfo(context, null, null, includeCommands));
		}
	}
	
	private void addAPINode(SimpleTreeNode api) {
		if(api != null) {
			// The api node is hung under an empty-text holder, so api becomes a child of the
			// model's root rather than the root itself.
			SimpleTreeNode apiRoot = new SimpleTreeNode(null,"",null);
			apiRoot.addChild(api);
			addTreeModel(new SimpleTreeNodeTreeModel(apiRoot));
		}
		
	}
	
	/**
	 * Null when the path lies outside the API sub-model or the selected node carries no object.
	 */
	public String getAPIAt(TreePath path) {
		SimpleTreeNode selectedNode = getSimpleTreeNodeAt(path);
		if(selectedNode != null && selectedNode.getObject() != null) {
			return selectedNode.getObject().toString();
		}
		return null;
	}
	
	public SimpleTreeNode getSimpleTreeNodeAt(TreePath path) {
		TreeModel model = getTreeModel(path);
		// Only paths in a SimpleTreeNodeTreeModel count, and the path must be unwrapped to that
		// model's own path before its last element is read.
		if(model instanceof SimpleTreeNodeTreeModel) { 
			TreePath unwrapped = unwrapTreePath(path);
			Object selectedNode = unwrapped.getLastPathComponent();
			if(selectedNode instanceof SimpleTreeNode) {
				return (SimpleTreeNode)selectedNode;
			}
		}
		return null;
	}
	
	
	@Override
	public void close() {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			// Sub-models that do not implement IMustBeClosed are skipped.
			if(model instanceof IMustBeClosed) {
				((IMustBeClosed)model).close();
			}
		}
		
	}

	@Override
	public void applyFilter(String filterText) {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			if(model instanceof ICanBeTextFiltered) {
				((ICanBeTextFiltered)model).applyFilter(filterText);
			}
		}
	}

	public TreePath findTreePath(String contextId, ObjectID oid, int index) {
		Collection<TreeModel> treeModels = getTreeModels();
		for(TreeModel model : treeModels) {
			if(model instanceof IParamTreeModel) {
				IParamTreeModel ptm = (IParamTreeModel)model;
				// Only a parameter sub-model whose context ID equals contextId is searched, so a
				// null contextId matches nothing and the method returns null.
				if(contextId != null && contextId.equals(ptm.getContextID())) {
					TreePath path = ptm.getPathTo(oid, index);
					if(path != null) {
						return  wrapTreePath(ptm, path);
					}
				}
			}
		}	
		return null;
	}
		
}
