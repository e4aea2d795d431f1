// Stand-in for the USB MIDI device discovery behind PianoView.midiDevicesManager: it finds no
// devices, so no MIDI callback is ever driven from here.
package com.dortalix.soundfontpiano;

public class MidiDevicesManager {
	/** Starts device discovery: there is no USB host here. */
	public void initialize() {
	}

	/** Looks for attached devices again: there are none. */
	public void refresh() {
	}
}
