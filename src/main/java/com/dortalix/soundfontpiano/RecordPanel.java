/*
 * Builds one centred white label, over an LCD background, that reads REC followed by the recording
 * path. The text is set once in the constructor and never refreshed.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shown while recording: the LCD with the path being recorded to.
 */
public class RecordPanel extends ViewGroup {
	TextView pathLabel;

	public RecordPanel(Context context, RecordHelper recordHelper) {
		super(context);
		setBackgroundResource(R.drawable.lcd);
		pathLabel = new TextView(context);
		pathLabel.setTextColor(Color.WHITE);
		pathLabel.setGravity(Gravity.CENTER);
		pathLabel.setTextSize(14f);
		addView(pathLabel);
		pathLabel.setText("REC\n" + recordHelper.getAudioPath());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Coordinates are relative to this panel, so the label spans its full height with a
		// 10-pixel margin on each side.
		pathLabel.layout(10, 0, r - l - 10, b - t);
	}
}
