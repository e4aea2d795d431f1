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
	RecordHelper recordHelper;

	public RecordPanel(Context context, RecordHelper recordHelper) {
		super(context);
		this.recordHelper = recordHelper;
		setBackgroundResource(R.drawable.lcd);
		pathLabel = new TextView(context);
		pathLabel.setTextColor(Color.WHITE);
		pathLabel.setGravity(Gravity.CENTER);
		pathLabel.setTextSize(14f);
		addView(pathLabel);
		showPath();
	}

	void showPath() {
		pathLabel.setText("REC\n" + recordHelper.getAudioPath());
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE && pathLabel != null)
			showPath();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		pathLabel.layout(10, 0, r - l - 10, b - t);
	}
}
