package com.tallarix.common.visuallogic.blocks;

/**
 * One argument (a row or a connector) of a block definition.
 * attType is "internal...", "external...", "statement" or "spacer...";
 * type is the widget kind ("entry", "spinInt", "checkbox", "dropdown", "param", "label", ...).
 */
public class Attribute {

	private String name = "";
	private String attType = "internal";
	private String type;
	private String tag = "";
	private String defaultValue = "";
	private String choices;
	private boolean extendable = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAttType() {
		return attType;
	}

	public void setAttType(String attType) {
		this.attType = attType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue == null ? "" : defaultValue;
	}

	public String getChoices() {
		return choices;
	}

	public void setChoices(String choices) {
		this.choices = choices;
	}

	public boolean getExtendable() {
		return extendable;
	}

	public void setExtendable(boolean extendable) {
		this.extendable = extendable;
	}

	/** Choices with separate names and values (NamedChoice[]); none are defined, so Block builds them from getChoices(). */
	public Object[] getNamedChoices() {
		return null;
	}
}
