package com.dortalix.soundfontpiano;

import java.util.ArrayList;

public class SongList {
	ArrayList<Scale> items;

	public SongList(){
		items = new ArrayList<Scale>();
	}
	
	public void addItem(Scale s){
		items.add(s);
	}

	/**
	 * Returns one name per item, in insertion order; an empty list gives an empty array.
	 */
	public String[] getNames() {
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
	public Scale getItem(int index) {
		if(items.size() == 0) return null;
		return items.get(index);
	}

	public int getCount() {
		return items.size();
	}

	public void removeItem(Scale item) {
		items.remove(item);
	}
}
