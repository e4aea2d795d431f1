/*
 * A key of the scale editor that marks its pitch class with a comma value and sends that value to
 * all three players as pitch gain. Touching a key toggles its comma between 0 and 2 and selects
 * it. setCommaValue updates the players, the label and the look, then tells the listener.
 * updateAppearance works out the overlay and label from commaValue and selected, and a selected
 * key registers itself with PianoKeyboard.instance.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

// Custom Piano Key View
public class ScaleKey extends PianoKey {
	int commaValue;
	boolean selected = false;
	ScaleKeyChangeListener changeListener;
	View highlightView;
	TextView commaLabel;

	int selectedColor;
	int highlightColor;
	int idleColor;

	/**
	 * Fetched once per key at construction, so SoundfontApplication.instance and its players must
	 * exist before any key is built.
	 */
	PianoPlayer sf2Player = SoundfontApplication.instance.getSf2Player();
	PianoPlayer kmpPlayer = SoundfontApplication.instance.getKmpPlayer();
	PianoPlayer mainPlayer = SoundfontApplication.instance.getMainPlayer();

	/**
	 * Highlight overlay and comma label start hidden; updateAppearance shows them for a non-zero
	 * comma or a selected key.
	 */
	public ScaleKey(KeyboardLayout keyboard, KeyInfo keyinfo, Context context) {
		super(keyboard,  keyinfo, context, false);
		highlightView = new View(context);
		commaValue = 0;

		commaLabel = new TextView(context);
		// Half-transparent red for the comma overlay, half-transparent yellow behind a selected
		// key's label, and fully transparent otherwise.
		selectedColor = Color.argb(127,255,0,0);
		highlightColor = Color.argb(127,255,255,0);
		idleColor = Color.argb(0,0,0,0);

		highlightView = new View(context);
		highlightView.setVisibility(View.GONE);
		commaLabel.setVisibility(View.GONE);

		// Added after anything the superclass constructor added, so the overlay and label draw on
		// top of it.
		addView(highlightView);
		addView(commaLabel);

		commaLabel.setTextSize(12);

		commaLabel.setTextColor(Color.BLACK);

		commaLabel.setText("0/9");

		commaLabel.setGravity(Gravity.CENTER);
		// Overrides the black set above so the label stays readable on sharp keys.
		if (sharp)
			commaLabel.setTextColor(Color.WHITE);
		else
			commaLabel.setTextColor(Color.BLACK);
	}

	/**
	 * Clears the comma here and in the three players.
	 */
	public void release() {
		setCommaValue(0);
		// Selection is cleared after the comma, so the updateAppearance inside setCommaValue still
		// sees the earlier selection.
		selected = false;
		updateAppearance();

		if (changeListener != null)
			changeListener.onScaleKeyChanged();

	}

	void updateAppearance() {
		// A non-zero comma shows the red overlay and the label; zero hides both, unless the
		// selection branch below shows the label again.
		if (commaValue != 0) {
			highlightView.setBackgroundColor(selectedColor);
			highlightView.setVisibility(View.VISIBLE);
			commaLabel.setVisibility(View.VISIBLE);

		} else {
			highlightView.setBackgroundColor(selectedColor);
			highlightView.setVisibility(View.GONE);
			commaLabel.setVisibility(View.GONE);
		}

		// A selected key shows its label on the highlight colour even with comma 0, and registers
		// itself as the keyboard's selected key.
		if (selected) { // for group key selection
			PianoKeyboard.instance.setSelectedKey(this);
			commaLabel.setBackgroundColor(highlightColor);
			commaLabel.setVisibility(View.VISIBLE);
		} else {
			commaLabel.setBackgroundColor(idleColor);
		}
	}

	public int getCommaValue() {	return commaValue; }

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Children are placed only when size or position changed; otherwise they keep their
		// earlier bounds.
		if (!changed) return;
		int height = b-t;
		int width = r-l;

		highlightView.layout(0, 0, width, height);

		// Label fills the bottom 40% of a sharp key and 30% of a natural one; height 200 puts its
		// top at 120 or 140.
		if (sharp)
			commaLabel.layout(0, 6*height/10, width, height);
		else
			commaLabel.layout(0, 7*height/10, width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each press flips the comma between 0 and 2 and marks the key selected.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Selection is set before the comma, so the appearance update inside setCommaValue
			// already registers this key as selected.
			selected = true;
			if (commaValue == 0)
				setCommaValue(2);
			else if (commaValue != 0)
				setCommaValue(0);
			updateAppearance();
		}
		// Every event is consumed, so moves and ups never reach a parent.
		invalidate();
		return true;
	}

	/**
	 * The same comma goes to all three players so they stay in step; comma 2 shows "2/9".
	 */
	public void setCommaValue(int comma) {
		// pitchClass comes from PianoKey; all three players get the same index and the same value.
		sf2Player.setPitchGain(pitchClass, comma);
		kmpPlayer.setPitchGain(pitchClass, comma);
		mainPlayer.setPitchGain(pitchClass, comma);
		commaLabel.setText(String.valueOf(comma) + "/9");
		// Stored after the players are told, and before updateAppearance reads it.
		commaValue = comma;
		updateAppearance();
		if (changeListener != null)
			changeListener.onScaleKeyChanged();
	}

	public void setOnScaleKeyChangeListener(ScaleKeyChangeListener listener) {
		this.changeListener = listener;
	}

	public void setSelection(boolean newstate) {
		// Only the look changes; neither the players nor the listener are told.
		selected = newstate;
		updateAppearance();
	}

}
