/*
 * Builds the four-control echo panel on the shared settings base. Each slot gets a preference key,
 * a label, an integer default, a range, a step and a scale. `setup` receives the scales and maxima
 * only after every array is filled.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class EchoSettings extends SettingsPanelBase {

	String mixKey = "PREF_ECHO_MIX";
	String bpmKey = "PREF_ECHO_BPM";
	String decayKey = "PREF_ECHO_DECAY";
	String beatsKey = "PREF_ECHO_BEATS";
	float mix, bpm, decay, beats;

	public EchoSettings(Context context) {
		super(context,4);
		prefKeys[0] = mixKey;
		prefKeys[1] = bpmKey;
		prefKeys[2] = decayKey;
		prefKeys[3] = beatsKey;
		mix = 0;
		bpm = 60;
		decay = 0.5f;
		beats = 1;
		// Defaults are stored as integers at each slot's scale: mix 0 gives 0, decay 0.5 gives 50,
		// beats 1 gives 1000, and bpm 60 stays 60.
		defaultValues[0] = (int)(mix * 100);

		defaultValues[1] = (int)bpm;
		defaultValues[2] = (int)(decay * 100);
		defaultValues[3] = (int)(beats * 1000);
		labels[0] = context.getString(R.string.echo_mix);
		labels[1] = context.getString(R.string.echo_bpm);
		labels[2] = context.getString(R.string.echo_decay);
		labels[3] = context.getString(R.string.echo_beats);
		int[] maxValues = new int[defaultValues.length];
		for (int k = 0; k < defaultValues.length; k++) {
			maxValues[k] = 100;
			steps[k] = 5;
		}
		steps[3] = 100;
		for (int k = 0; k < count; k++)
			scales[k] = 100f;

		minValues[1] = 60;
		minValues[3] = 125;

		maxValues[1] = 180;
		maxValues[3] = 1875;
		scales[1] = 1f;
		scales[3] = 1000f;
		setup(ControlMenuView.MenuOption.MENU_ECHO,scales,maxValues);
		titleLabel.setText(context.getString(R.string.echo));
		setBackgroundResource(R.drawable.lcd);
	}

}
