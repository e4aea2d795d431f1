/*
 * Holds one key's fixed MIDI note and its current instrument number, which is changed in place
 * whenever the selection changes.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

/**
 * The note one key plays and the instrument it plays it with. The instrument follows
 * PianoView.selectInstrument, which reaches every key through KeyboardLayout.setKeysInstrument.
 */
public class NoteVoice {
	/**
	 * Fixed at construction; only the instrument changes afterwards.
	 */
	final int midiNote;
	// Starts at instrument 0, the one selected when the app starts.
	int instrument;

	public NoteVoice(int midiNote, Context context) {
		this.midiNote = midiNote;
	}

	public void setInstrument(int instrument) {
		this.instrument = instrument;
	}
}
