package com.tallarix.common.visuallogic.blocks;

import java.awt.Color;
import java.util.LinkedHashMap;

/**
 * One &lt;block .../&gt; element of the layout section of a script: id, type, position,
 * next block and the values of all other XML attributes.
 */
public class BlockInScriptDefinition {

	private Integer id;
	private String type;
	private String next;
	private Color color;
	private Integer x;
	private Integer y;
	private Integer w;
	private final LinkedHashMap<String, String> arguments = new LinkedHashMap<String, String>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Integer getX() {
		return x;
	}

	public void setX(Integer x) {
		this.x = x;
	}

	public Integer getY() {
		return y;
	}

	public void setY(Integer y) {
		this.y = y;
	}

	public Integer getW() {
		return w;
	}

	public void setBlockWidth(Integer w) {
		this.w = w;
	}

	/** The layout XML carries no translation; the reader takes it from the block definition. */
	public String getTranslation() {
		return null;
	}

	/** The live map of the other attributes (name to value). */
	public LinkedHashMap<String, String> getArguments() {
		return arguments;
	}

	public String getArguments(String name) {
		return arguments.get(name);
	}

	public boolean hasArguments(String name) {
		return arguments.containsKey(name);
	}

	public void setArguments(String name, String value) {
		arguments.put(name, value);
	}
}
