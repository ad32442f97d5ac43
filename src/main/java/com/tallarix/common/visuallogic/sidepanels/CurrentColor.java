/*
 * Shared, static colour state: a lazily filled palette of 27 colours cycled by an index, plus a
 * fixed colour per device type. Every caller shares the same index, so one caller's getNextColor
 * shifts what any other caller gets next.
 */
package com.tallarix.common.visuallogic.sidepanels;

import java.awt.Color;
import java.util.HashMap;

public class CurrentColor {

	/**
	 * -1 means no colour has been chosen yet; getCurrentColor then returns null, because the map
	 * has no key -1.
	 */
	private static Integer currentColor=-1;
	private static HashMap<Integer,Color> colors = new HashMap<Integer,Color>();

	private static Boolean colorsPopulated = false;

	/**
	 * Fills keys 0 to 26; advanceColor's wrap depends on this count.
	 */
	private static void populateColors(){
	colors.put(0,	Color.decode("#EE862A"));
	colors.put(1,	Color.decode("#1B8791"));
	colors.put(2,	Color.decode("#21B933"));
	colors.put(3,	Color.decode("#481D24"));
	colors.put(4,	Color.decode("#857b70"));
	colors.put(5,	Color.decode("#61210F"));
	colors.put(6,	Color.decode("#FFC857"));
	colors.put(7,	Color.decode("#C22277"));
	colors.put(8,	Color.decode("#EE342A"));
	colors.put(9,	Color.decode("#FFBA7C"));
	colors.put(10,	Color.decode("#5BB0B8"));
	colors.put(11,	Color.decode("#69D676"));
	colors.put(12,	Color.decode("#946c73"));
	colors.put(13,	Color.decode("#ffecd8"));
	colors.put(14,	Color.decode("#614138"));
	colors.put(15,	Color.decode("#FFE2A8"));

	colors.put(16,	Color.decode("#DE6CA8"));
	colors.put(17,	Color.decode("#FF837C"));
	colors.put(18,	Color.decode("#9E4A00"));
	colors.put(19,	Color.decode("#015860"));
	colors.put(20,	Color.decode("#007A0F"));
	colors.put(21,	Color.decode("#940018"));
	colors.put(22,	Color.decode("#12100E"));
	colors.put(23,	Color.decode("#611500"));
	colors.put(24,	Color.decode("#ffac00"));
	colors.put(25,	Color.decode("#810044"));
	colors.put(26,	Color.decode("#9E0800"));
	
	}

	public static Color getCurrentColor(){
		if (!colorsPopulated){
			populateColors();
			colorsPopulated=true;
		}
		return colors.get(currentColor);
	}

	public static Color getNextColor(){
		advanceColor();
		return getCurrentColor();
	}

	/**
	 * Wraps after the last entry: index 26 plus one gives 27, which equals the palette size, so
	 * the index becomes 0.
	 */
	public static void advanceColor(){
		currentColor+=1;
		if (currentColor==colors.size()){
			currentColor=0;
		}
	}

	/**
	 * The next getNextColor starts again at entry 0.
	 */
	public static void resetColors(){
		currentColor=-1;
	}

	/**
	 * Does not touch the cycle; these use the same codes as palette entries 0 and 2, and anything
	 * else gets the code of entry 6.
	 */
	public static Color getDeviceColor(String shortName){
		if("Device".equals(shortName))
			return Color.decode("#EE862A");
		if("Carbonite".equals(shortName))
			return Color.decode("#21B933");
		
		return Color.decode("#FFC857");
	}
}
