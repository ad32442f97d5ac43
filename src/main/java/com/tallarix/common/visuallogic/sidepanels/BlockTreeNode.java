/*
 * Mutable pair of a name and a type string, both public.
 */
package com.tallarix.common.visuallogic.sidepanels;

public class BlockTreeNode{
	public String name;
	public String type;
	public BlockTreeNode(String inName, String inType){
		this.name=inName;
		this.type=inType;
	}
}
