/*
 * Groups two callback interfaces the settings panels use to report slider values and which slider
 * has focus; the class itself holds no state.
 */
package com.dortalix.soundfontpiano;

import android.widget.SeekBar;

public class MenuListeners {
	/** Receives a settings panel's display values whenever one of its sliders changes. */
	public interface ControlListener {
		void onMenuChange(ControlMenuView.MenuOption menu, float[] values);
	}

	/** Told which slider was touched last and its step, for the plus and minus buttons. */
	public interface SeekBarSelectListener {
		void onSeekBarSelected(SeekBar seekBar, int step);
	}
}
