/*
 * Builds a settings panel for three colour channels, red, green and blue, each saved under its own
 * preference key with defaults 20, 40 and 70, an upper bound of 255 and a scale of 1.0, then
 * registers it under the colour menu option.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class ColorSettingsView extends SettingsPanelBase
{
	String redKey = "PREF_RED";
	String greenKey = "PREF_GREEN";
	String blueKey = "PREF_BLUE";

	public ColorSettingsView( Context context )
	{
		super( context, 3 );

		this.context = context;

		prefKeys = new String[count];
		prefKeys[0] = redKey;
		prefKeys[1] = greenKey;
		prefKeys[2] = blueKey;
		
		defaultValues[0] = 20;
		defaultValues[1] = 40;
		defaultValues[2] = 70;

		this.labels[0] = context.getString(R.string.red);
		this.labels[1] = context.getString(R.string.green);
		this.labels[2] = context.getString(R.string.blue);
		
		int[] maximums = new int[defaultValues.length];
		for (int i = 0; i < defaultValues.length; i++) maximums[i] = 255;
		for (int i = 0; i < count; i++) scales[i] = 1.0f;

		setup( ControlMenuView.MenuOption.MENU_COLOR, scales, maximums );

		this.titleLabel.setText( context.getString(R.string.color) );

		this.setBackgroundResource(R.drawable.lcd);

	}
}
