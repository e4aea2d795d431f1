/*
 * Supplies one fixed recording file path under external storage and stores itself in a static
 * field so other classes can reach it. It adds no children and places nothing in onLayout.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.os.Environment;
import android.view.ViewGroup;

/**
 * Knows where recordings go: ControlPanel records to rec.wav in the SoundfontPiano folder on
 * external storage. It is one of ControlMenuView's panels and draws nothing itself.
 */
public class RecordHelper extends ViewGroup {
	public static RecordHelper instance;

	public RecordHelper(Context context) {
		super(context);
		instance = this;
	}

	public String getAudioPath() {
		// Only builds the string; the folder is not created here.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundfontPiano/rec.wav";
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
