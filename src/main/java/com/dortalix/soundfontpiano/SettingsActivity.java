/*
 * Its whole content is one centred, padded heading showing the settings string, which is also the
 * window title; it reads and writes no settings.
 */
package com.dortalix.soundfontpiano;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The screen the settings button opens: a plain titled page.
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		TextView title = new TextView(this);
		title.setText(R.string.settings);
		title.setTextSize(22f);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(20, 20, 20, 20);
		setContentView(title);
	}
}
