/*
 * Row that pairs a text label with a toggle button bound to a boolean preference. setValue writes
 * the value under prefKey with a synchronous commit and then checks the toggle. Layout uses the
 * static rowHeight rather than the given height: the label takes the left two thirds, the toggle
 * the right third, and a one-pixel divider runs along the row's last line.
 */
package com.dortalix.soundfontpiano;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class PrefToggleView extends ViewGroup {
	ToggleButton toggleView;
	TextView labelView;
	String prefKey;
	SharedPreferences prefs;
	public static int rowHeight = 150;
	View dividerView;

	protected PrefToggleView() {
		super(null);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
		toggleView.setOnCheckedChangeListener(l);
	}


	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = rowHeight;
		int toggleWidth = (r-l)/3;
		labelView.layout(l+10, 10, r-toggleWidth, height-10);
		toggleView.layout(r-toggleWidth, 10, r, height-10);
		dividerView.layout(l, height-1, r, height);
	}

	public void setLabel(String string) {
		labelView.setText(string);
	}

	public void setIsFromUser(boolean changed) {

	}

	public void setValue(boolean value) {
		SharedPreferences.Editor edit = prefs.edit();

		edit.putBoolean(prefKey, value);
		edit.commit();

		toggleView.setChecked(value);
	}


}
