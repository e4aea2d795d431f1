/*
 * Sets up three equalizer controls (bass, mid, high) on the shared settings-panel base. Each slot
 * gets a preference key, a label, default 10, maximum 50, step 1 and scale 10.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class EqualizerPanel extends SettingsPanelBase {

    public EqualizerPanel(Context context) {
        super(context, 3);

        prefKeys[0] = "PREF_BASS";
        prefKeys[1] = "PREF_MID";
        prefKeys[2] = "PREF_HI";

        defaultValues[0] = 10;
        defaultValues[1] = 10;
        defaultValues[2] = 10;

        labels[0] = "Bass";
        labels[1] = "Mid";
        labels[2] = "Hi";

        int[] maxValues = new int[defaultValues.length];

        for (int i = 0; i < defaultValues.length; i++) {
            maxValues[i] = 50;
            steps[i] = 1;
        }

        for (int i = 0; i < count; i++)
            scales[i] = 10;

        // The scales and maxima must be filled in before setup, which receives them under the
        // equalizer menu option.
        setup(ControlMenuView.MenuOption.MENU_EQUALIZER, scales, maxValues);
        titleLabel.setText(context.getString(R.string.equalizer));
        this.setBackgroundResource(R.drawable.lcd);
    }

}
