/*
 * Creates the three players once when the process starts and hands them out through getters; other
 * classes reach the application through the static instance. The getters return null until init
 * has run, and because init is synchronized, a second call from any thread keeps the existing
 * players.
 */
package com.dortalix.soundfontpiano;

import android.app.Application;

/**
 * Holds the three players: the bundled soundfont (main), an .sf2 file from storage and the
 * .kmp instruments.
 */
public class SoundfontApplication extends Application {
	public static SoundfontApplication instance;
	private PianoPlayer mainPlayer;
	private PianoPlayer sf2Player;
	private PianoPlayer kmpPlayer;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before init(), because PianoPlayer's constructor reads instance's context.
		instance = this;
		init();
	}

	/**
	 * Creates the players on the first call only; later calls keep them.
	 */
	public synchronized void init() {
		// Only mainPlayer is tested, since all three are created together.
		if (mainPlayer != null)
			return;
		mainPlayer = new PianoPlayer(SampleFileType.MAIN_FILE);
		sf2Player = new PianoPlayer(SampleFileType.SF2_FILE);
		kmpPlayer = new PianoPlayer(SampleFileType.KMP_FILE);
	}

	public PianoPlayer getMainPlayer() {
		return mainPlayer;
	}

	public PianoPlayer getSf2Player() {
		return sf2Player;
	}

	public PianoPlayer getKmpPlayer() {
		return kmpPlayer;
	}
}
