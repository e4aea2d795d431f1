// Stand-in for the USB MIDI device discovery behind PianoView.midiDevicesManager: it finds no
// devices, so no MIDI callback is ever driven from here.
package com.dortalix.soundfontpiano;

public class MidiDevicesManager {
	private boolean initialized;

	public void initialize() {
		initialized = true;
	}

	/** Looks for attached devices again: there are none. */
	public void refresh() {
		if (!initialized) initialize();
	}
}
