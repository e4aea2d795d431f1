/*
 * Sets up a four-row settings panel for reverb, room size, damping and width. It fills the base
 * panel's preference keys, integer defaults, labels, step sizes and scales, then hands them to
 * setup under the reverb menu option.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

// This class displays Reverb controls

public class ReverbPanel extends SettingsPanelBase
{
	float reverbValue = 0.25f;
	String reverbKey = "PREF_REVERB";
	float roomSizeValue = 0.80f;
	String roomSizeKey = "PREF_ROOM_SIZE";
	float dampingValue = 0.60f;
	String dampingKey = "PREF_DAMPING";
	float widthValue = 0.60f;
	String widthKey = "PREF_WIDTH";
	
	public ReverbPanel(Context context)
	{
		super(context, 4);
		prefKeys[0] = reverbKey;
		prefKeys[1] = roomSizeKey;
		prefKeys[2] = dampingKey;
		prefKeys[3] = widthKey;
		
		// Defaults are stored as whole percentages to match the scale of 100 set below: 0.25 times
		// 100 truncates to 25.
		defaultValues[0] = (int)(reverbValue * 100.0f);
		defaultValues[1] = (int)(roomSizeValue * 100.0f);
		defaultValues[2] = (int)(dampingValue * 100.0f);
		defaultValues[3] = (int)(widthValue * 100.0f);

		labels[0] = context.getString(R.string.reverb);
		labels[1] = context.getString(R.string.room_size);
		labels[2] = context.getString(R.string.damping);
		labels[3] = context.getString(R.string.width);

		// Every control ranges from 0 to 100 in steps of 5.
		int [] max = new int[defaultValues.length]; 
		for(int i = 0; i < defaultValues.length; i++)
		{
			max[i] = 100;
			steps[i] = 5;
		}
		
		for(int i = 0; i < count; i++)
			scales[i] = 100.0f;
		
		this.setup(ControlMenuView.MenuOption.MENU_REVERB, scales, max);

		this.titleLabel.setText(context.getString(R.string.reverb));
		this.setBackgroundResource(R.drawable.lcd);
	}
}
