/*
 * Holds the settings of one block type in mutable fields read and written through getters and
 * setters, and copy() clones them so a registered template can be given a new name, colour and
 * translation per instance without touching the template. Defaults describe a grey, enabled,
 * editable block with no flow connectors, no output and an empty title and translation.
 */
package com.tallarix.common.visuallogic.blocks;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The type description of a block: its connectors, arguments and ogScript translation.
 */
public class BlockDefinition {

	private String name;
	private String title = "";
	private String help;
	private String color = "#808080";
	private boolean topFlow = false;
	private boolean bottomFlow = false;
	private boolean output = false;
	private String outputTag;
	private Integer width;
	private File icon;
	private String translation = "";
	/**
	 * Keyed by argument name; insertion order is kept, and copy() carries the same order into its
	 * new map.
	 */
	private LinkedHashMap<String, Attribute> arguments = new LinkedHashMap<String, Attribute>();
	private String addVar;
	private String addVarName;
	private boolean disabled = false;
	private boolean editable = true;

	/** A copy sharing the Attribute objects, for per-variable or per-device instances of a template. */
	public BlockDefinition copy() {
		BlockDefinition copy = new BlockDefinition();
		copy.name = name;
		copy.title = title;
		copy.help = help;
		copy.color = color;
		copy.topFlow = topFlow;
		copy.bottomFlow = bottomFlow;
		copy.output = output;
		copy.outputTag = outputTag;
		copy.width = width;
		copy.icon = icon;
		copy.translation = translation;
		// A new map, so entries put into or removed from the copy's arguments leave the template's
		// map as it is.
		copy.arguments = new LinkedHashMap<String, Attribute>(arguments);
		copy.addVar = addVar;
		copy.addVarName = addVarName;
		copy.disabled = disabled;
		copy.editable = editable;
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Null becomes "", so getTitle never returns null.
		this.title = title == null ? "" : title;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	/** Colour as "#rrggbb". */
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * The primitive field is boxed, so the result is never null.
	 */
	public Boolean getTopFlow() {
		return topFlow;
	}

	public void setTopFlow(boolean topFlow) {
		this.topFlow = topFlow;
	}

	public Boolean getBottomFlow() {
		return bottomFlow;
	}

	public void setBottomFlow(boolean bottomFlow) {
		this.bottomFlow = bottomFlow;
	}

	public Boolean getOutput() {
		return output;
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	public String getOutputTag() {
		return outputTag;
	}

	public void setOutputTag(String outputTag) {
		this.outputTag = outputTag;
	}

	/** Inner width in pixels, or null for the default width. */
	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public File getIcon() {
		return icon;
	}

	public void setIcon(File icon) {
		this.icon = icon;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		// Null becomes "", so callers such as AddedDeviceBlockMaker can call replace on
		// getTranslation without a null check.
		this.translation = translation == null ? "" : translation;
	}

	public LinkedHashMap<String, Attribute> getArguments() {
		// Returns the live map, so changes made through it alter this definition.
		return arguments;
	}

	public void setArguments(LinkedHashMap<String, Attribute> arguments) {
		// Keeps the caller's map itself rather than a copy, so later changes to that map show
		// here.
		this.arguments = arguments;
	}

	/** Object type of the variable this block creates when placed, or null. */
	public String getAddVar() {
		return addVar;
	}

	public void setAddVar(String addVar) {
		this.addVar = addVar;
	}

	/** Base name of that variable (the block ID is appended). */
	public String getAddVarName() {
		return addVarName;
	}

	public void setAddVarName(String addVarName) {
		this.addVarName = addVarName;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
