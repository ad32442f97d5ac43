/*
 * Three maps keyed by the same tree path text hold the context, OID text and index chosen for that
 * path, in one lazily created shared instance. Setting a path again overwrites its old value.
 */
package com.tallarix.common.visuallogic.blocks;

import com.tallarix.gear.param.ObjectID;

import java.util.HashMap;

/**
 * Remembers, for each parameter tree selection (keyed by the tree path text),
 * the context, OID and element index that were chosen.
 */
public class ParameterInfo {

	private static ParameterInfo shared = null;

	private final HashMap<String, String> contexts = new HashMap<String, String>();
	private final HashMap<String, String> oids = new HashMap<String, String>();
	private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();

	public static ParameterInfo getSharedRegistry() {
		if (shared == null) {
			shared = new ParameterInfo();
		}
		return shared;
	}

	public void setTreePathContext(String treePath, String contextID) {
		contexts.put(treePath, contextID);
	}

	public void setTreePathOID(String treePath, ObjectID oid) {
		// Only the OID's toString text is kept; a null oid throws NullPointerException.
		oids.put(treePath, oid.toString());
	}

	public void setTreePathParamIndex(String treePath, int index) {
		indexes.put(treePath, index);
	}

	public String getTreePathContext(String treePath) {
		String context = contexts.get(treePath);
		return context == null ? "" : context;
	}

	public String getTreePathOID(String treePath) {
		String oid = oids.get(treePath);
		return oid == null ? "" : oid;
	}

	public Integer getTreePathParamIndex(String treePath) {
		// Unlike the other two getters, an unknown path gives null here, which throws if unboxed
		// to int.
		return indexes.get(treePath);
	}
}
