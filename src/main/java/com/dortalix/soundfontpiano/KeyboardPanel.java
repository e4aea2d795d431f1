/*
 * Builds a four-entry settings panel in which each index ties one preference key to a default
 * value, a label, a slider maximum, an offset, a step and a scale. All of these per-index arrays
 * must be filled in before setup is called with the scales and maxima.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class KeyboardPanel extends SettingsPanelBase {

	public KeyboardPanel(Context context) {
		super(context, 4);

		prefKeys[0] = "PREF_VISIBLEKEY";
		prefKeys[1] = "PREF_SUSTAIN";
		prefKeys[2] = "PREF_TOUCHSENSITIVITY";
		prefKeys[3] = "PREF_KEYLABEL";
		
		defaultValues[0] = 7;
		defaultValues[1] = 4;
		defaultValues[2] = 7;
		defaultValues[3] = 0;
		labels[0] = context.getString(R.string.visible_keys);
		labels[1] = "Sustain";
		labels[2] = "Touch Sense";
		labels[3] = context.getString(R.string.key_label);
		
		// Maxima go to setup together with the scales, one per index; index 0 works out to 60 - 18
		// = 42.
		int[] sliderMax = {60 - 18, 50, 10, 2};

		offsets[0] = 7;
		offsets[1] = 1;
		offsets[2] = 0;
		offsets[3] = 0;

		steps[0] = 1;
		steps[1] = 1;
		steps[2] = 1;
		steps[3] = 1;
		
		scales[0] = 1;
		scales[1] = 10;
		scales[2] = 1;
		scales[3] = 1;
		
		setup(ControlMenuView.MenuOption.MENU_VISIBLE_KEYS, scales, sliderMax);

		setBackgroundResource(R.drawable.lcd);
	}
}
