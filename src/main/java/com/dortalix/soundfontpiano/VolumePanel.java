/*
 * Configures the shared settings panel with six volume sliders, each saved under its own
 * preference key. The base class stores and reports the values; this constructor only fills the
 * arrays the base allocated for the count, then calls setup.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

/**
 * Six volume sliders from 0 to 1. PianoPlayer reads slot 0 style, 1 instrument, 2 dual,
 * 3 playback and 5 microphone; slot 4 is kept so the microphone stays in slot 5.
 */
public class VolumePanel extends SettingsPanelBase {

	public VolumePanel(Context context) {
		super(context, 6);

		prefKeys[0] = "PREF_STYLE_VOLUME";
		prefKeys[1] = "PREF_INSTRUMENT_VOLUME";
		prefKeys[2] = "PREF_DUAL_VOLUME";
		prefKeys[3] = "PREF_PLAYBACK_VOLUME";
		prefKeys[4] = "PREF_EFFECTS_VOLUME";
		prefKeys[5] = "PREF_MIC_VOLUME";

		labels[0] = "Style";
		labels[1] = context.getString(R.string.instrument);
		labels[2] = "Dual";
		labels[3] = "Playback";
		labels[4] = "Effects";
		labels[5] = "Mic";

		// Progress 0 to 100 at scale 100, i.e. 0.0 to 1.0.
		int[] max = new int[count];
		for (int i = 0; i < count; i++) {
			// Most slots start at 80, i.e. 0.8; the plus and minus buttons move by 5, i.e. 0.05.
			defaultValues[i] = 80;
			max[i] = 100;
			steps[i] = 5;
			scales[i] = 100f;
		}
		defaultValues[1] = 100;
		// The microphone starts muted.
		defaultValues[5] = 0;

		setup(ControlMenuView.MenuOption.MENU_VOLUME, scales, max);
		titleLabel.setText("Volume");
		setBackgroundResource(R.drawable.lcd);
	}
}
