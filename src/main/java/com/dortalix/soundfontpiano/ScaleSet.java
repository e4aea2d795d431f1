/*
 * Keeps scales in a list in insertion order and hands out their names, single items by index, and
 * the count. Removal matches by equals and takes only the first match.
 */
package com.dortalix.soundfontpiano;

import java.util.ArrayList;

public class ScaleSet {
	ArrayList<Scale> items;

	public ScaleSet(){
		items = new ArrayList<Scale>();
	}
	
	public void addScale(Scale s){
		// Duplicates are allowed.
		items.add(s);
	}

	/**
	 * Returns one name per item, in insertion order; an empty list gives an empty array.
	 */
	public String[] getScaleNames() {
		String[] names = new String[items.size()];
		int j = 0; 
		for (Scale s : items) {
			names[j++] = s.getName();
		}
		return names;
	}

	/**
	 * Returns null only when the list is empty; an out-of-range index on a non-empty list still
	 * throws from ArrayList.get.
	 */
	public Scale getScale(int index) {
		if(items.size() == 0) return null;
		return items.get(index);
	}

	public int getScaleCount() {
		return items.size();
	}

	public void removeScale(Scale item) {
		items.remove(item);
	}
}
