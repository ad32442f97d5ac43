package com.tallarix.common.visuallogic.functions;

/**
 * One argument of a function: its name, its type (Entry, Spinner, CheckBox,
 * Dropdown, or an object type), its default value and its choices.
 * No field is ever null.
 */
public class FunctionArguments {
	private String name = "";
	private String type = "Entry";
	private String defaultVal = "";
	private String choices = "";

	public FunctionArguments() {
	}

	public FunctionArguments(String name, String type, String defaultVal, String choices) {
		setName(name);
		setType(type);
		setDefaultVal(defaultVal);
		setChoices(choices);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name == null ? "" : name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type == null ? "" : type;
	}
	public String getDefaultVal() {
		return defaultVal;
	}
	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal == null ? "" : defaultVal;
	}
	public String getChoices() {
		return choices;
	}
	public void setChoices(String choices) {
		this.choices = choices == null ? "" : choices;
	}
}
