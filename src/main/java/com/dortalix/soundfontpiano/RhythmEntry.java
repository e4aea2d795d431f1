/*
 * Holds one rhythm's resource id, title, time range and enabled flag. Each construction names the
 * entry from the shared nextId counter and registers that name with RhythmPlayer.instance, so the
 * player must exist first. Entries are numbered 1, 2, 3 and so on in the order they are built.
 */
package com.dortalix.soundfontpiano;

public class RhythmEntry {
	int resourceId = -1;
	double startTime = 0;
	double endTime = 0;
	boolean enabled;
	String title;
	String displayName;
	String path;
	/**
	 * Shared across all entries; it is read when the display name is built and raised only after
	 * that.
	 */
	static int nextId = 1;
	public RhythmEntry(int resourceId, String title, double start, double end, boolean enabled) {
		this.resourceId = resourceId;
		this.title = title;
		buildDisplayName(title);
		startTime = start;
		endTime = end;
		nextId++;
		this.enabled = enabled;
	}
	/**
	 * Leaves the start and end times at 0 and the entry disabled.
	 */
	public RhythmEntry(int resourceId, String title) {
		this.resourceId = resourceId;
		this.title = title;
		buildDisplayName(title);
		nextId++;
		enabled = false;
	}
	double getEndTime() {
		return endTime;
	}
	int getResourceId() {
		return resourceId;
	}
	double getStartTime() {
		return startTime;
	}
	String getTitle() {
		return title;
	}
	void buildDisplayName(String title) {
		// Pads the counter to three digits: 7 gives "007 ", 42 gives "042 ", and 123 gives "123 ".
		displayName = (nextId <= 9? "00" : (nextId <= 99? "0" : "")) + nextId + " ";
		displayName += title;

		RhythmPlayer.instance.addName(displayName);
	}
	boolean isEnabled() {
		return enabled;
	}
	String getPath() {
		return path;
	}
}
