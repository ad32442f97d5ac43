/*
 * Plain holder for a function's name, arguments, content, return type and device API name; the
 * return type starts as "none". toString renders a call-style signature from the argument names.
 */
package com.tallarix.common.visuallogic.functions;

import java.util.Collection;
import java.util.Iterator;

public class FunctionDefinition {
	private String name;
	private Collection<FunctionArguments> args;
	private String content;
	private String returnType = "none";
	private String deviceAPI;
	
	public String getName() {
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	public Collection<FunctionArguments> getArgs() {
		return args;
	}
	public void setArgs(Collection<FunctionArguments> args) {
		this.args = args;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getReturnType() {
		return returnType;
	}
	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}
	public void setDeviceAPI(String deviceName) {
		deviceAPI = deviceName;	
	}
	public String getDeviceAPI(){
		return deviceAPI;
	}
	@Override
	public String toString(){
		return name + "(" + getArgumentString() + ")";
	}
	/**
	 * Joins argument names with ", " and returns an empty string when there are none; e.g. name f
	 * with arguments x and y makes toString give "f(x, y)".
	 */
	public String getArgumentString(){
		Iterator<FunctionArguments> iter= args.iterator();
		String separator = ", ";
		StringBuilder returnVal = new StringBuilder();
		if (iter.hasNext()){
            returnVal.append(iter.next().getName());
            while(iter.hasNext()){
                returnVal.append(separator).append(iter.next().getName());
            }
        }
		return returnVal.toString();
	}

}
