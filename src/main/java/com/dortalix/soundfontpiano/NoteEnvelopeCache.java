/*
 * Assigns a sample and a pitch ratio to each of 96 note slots. Each put subtracts offset, stores
 * the sample under that index, and then spreads it over a range of slots, so a later put takes
 * over the upper part of earlier ranges. lastIndex carries the previous put from one call to the
 * next, and clear resets it to 0. getEntry and getRatio read the slots using the argument exactly
 * as given.
 */
package com.dortalix.soundfontpiano;

import android.util.Log;

import cn.sherlock.com.sun.media.sound.SF2Sample;

import java.util.concurrent.ConcurrentHashMap;

public class NoteEnvelopeCache {

	ConcurrentHashMap<Integer, SF2Sample> entriesByNote;
	ConcurrentHashMap<Integer, SF2Sample> entriesByIndex;
	double[] frequencies;

	int lastIndex = 0;
	int offset = 0;
	double[] ratios;

	public NoteEnvelopeCache(double[] frequencies) {
		this.frequencies = frequencies;
		// The 96 slots match the cap on the upward fill in put.
		ratios = new double[96];
		entriesByIndex = new ConcurrentHashMap<Integer, SF2Sample>();
		entriesByNote = new ConcurrentHashMap<Integer, SF2Sample>();
		lastIndex = 0;
	}

	public void clear() {
		entriesByNote.clear();
		entriesByIndex.clear();
		lastIndex = 0;
	}

	public double getRatio(int midiValue) {
		if(midiValue < ratios.length && midiValue >= 0)
			return ratios[midiValue];
		return 0;
	}

	public SF2Sample getEntry(int midiValue) {
		return entriesByNote.get(midiValue);
	}

	public void put(int midiValue, SF2Sample entry) {
		midiValue -= offset;

		if(midiValue < 0) return;
		try {

			entriesByIndex.put(midiValue, entry);
			// Example: with lastIndex 10, a put at 20 gives start 5, so slots 15..20 and then
			// 20..44 take the new sample. When lastIndex is 0, the fill starts from slot 0.
			int start = (midiValue - lastIndex) / 2;
			if (lastIndex == 0) start = 0;
			for (int i = lastIndex + start; i <= midiValue; i++) {
				if(entriesByNote.get(i) != null)
					entriesByNote.remove(i);
				entriesByNote.put(i, entry);
				// The ratio is the slot's frequency over the frequency of the slot the sample was
				// put at, so it is 1.0 at that slot itself. An index past either array throws
				// here; the catch only logs it, and the slots already written stay.
				ratios[i] = frequencies[i] / frequencies[midiValue];
			}
			for (int i = midiValue; i <= midiValue + 24; i++) {
				if (i >= 96) break;
				if(entriesByNote.get(i) != null)
					entriesByNote.remove(i);
				entriesByNote.put(i, entry);
				ratios[i] = frequencies[i] / frequencies[midiValue];
			}
			lastIndex = midiValue;

		}  catch( Exception e){
			Log.e("Error", "Error to open resource");
		} 

	}

	public void setOffset(int firstNote) {
		offset = firstNote;
	}
}
