/*
 * Sets up a three-slider settings panel for tempo, transpose and dual octave. Each index ties a
 * preference key to a default, a label, a maximum, an offset and a step, and every scale is 1.
 * setup must run before slider 1's maximum is set, since the slider array comes from that call.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class TempoPitchPanel extends SettingsPanelBase {
	String tempoKey = "PREF_TEMPO";
	String pitchKey = "PREF_PITCH";
	String dualOctaveKey = "PREF_DUALOCTAVE";

	public TempoPitchPanel(Context context) {
		super(context, 3);

		prefKeys[0] = tempoKey;
		prefKeys[1] = pitchKey;
		prefKeys[2] = dualOctaveKey;
		
		defaultValues[0] = 50;
		defaultValues[1] = 12;
		defaultValues[2] = 3;
		labels[0] = "Tempo";
		labels[1] = "Transpose";
		labels[2] = "Dual Octave";
		
		int[] sliderMax = {150, 24, 6};

		offsets[0] = 50;
		offsets[1] = -12;
		offsets[2] = -3;
		
		steps[0] = 10;
		steps[1] = 1;
		steps[2] = 1;

		// count is the entry count of 3 given to the base constructor.
		for (int i = 0; i < count; i++) 
			scales[i] = 1;

		setup(ControlMenuView.MenuOption.MENU_TEMPO, scales, sliderMax);
		// Sets the same maximum of 24 again that sliderMax already gives index 1.
		sliders[1].setMax(24);

		setBackgroundResource(R.drawable.lcd);
	}
}
