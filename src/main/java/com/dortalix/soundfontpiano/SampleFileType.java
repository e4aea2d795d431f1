/*
 * Tags each PianoPlayer at construction with the source its samples load from.
 */
package com.dortalix.soundfontpiano;

/**
 * Where a player's instruments come from: the bundled soundfont, an .sf2 file from storage, or
 * the .kmp files on storage.
 */
public enum SampleFileType {
	MAIN_FILE,
	SF2_FILE,
	KMP_FILE
}
