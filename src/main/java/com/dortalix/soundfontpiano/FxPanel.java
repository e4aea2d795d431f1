/*
 * Sets up four effect controls on the settings-panel base: filter, flanger, whoosh and whoosh
 * frequency. Each slot gets a preference key, a default, a label, a maximum, a step and a scale,
 * and then setup runs under the FX menu option. The three effect amounts run from 0 to 10; whoosh
 * frequency defaults to 500 and goes up to 20000.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;

public class FxPanel extends SettingsPanelBase {

    public FxPanel(Context context) {
        super(context, 4);

        prefKeys[0] = "PREF_FILTER_FREQ";
        prefKeys[1] = "PREF_FLANGER";
        prefKeys[2] = "PREF_WHOOSH";
        prefKeys[3] = "PREF_WHOOSH_FREQ";

        defaultValues[0] = 0; // filter
        defaultValues[1] = 0; // flanger
        defaultValues[2] = 0; // whoosh
        defaultValues[3] = 500; // whoosh frequency

        labels[0] = this.context.getString(R.string.filter);
        labels[1] = "Flanger";
        labels[2] = this.context.getString(R.string.whoosh);
        labels[3] = this.context.getString(R.string.whoosh_frequency);

        int[] maxValues = new int[defaultValues.length];

        for (int i = 0; i < defaultValues.length; i++) {
            maxValues[i] = 10; // all effects
            steps[i] = 1;
        }

        // This overrides the loop's maximum of 10 for the whoosh-frequency slot only, so it must
        // come after the loop.
        maxValues[3] = 20000; // whoosh frequency

        for (int i = 0; i < count; i++)
            scales[i] = 10;

        // Whoosh frequency has scale 1 while the others have scale 10; this must follow the loop
        // above.
        scales[3] = 1;

        setup(ControlMenuView.MenuOption.MENU_FX, scales, maxValues);
        titleLabel.setText("FX");
        this.setBackgroundResource(R.drawable.lcd);
    }

}
