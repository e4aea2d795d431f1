/*
 * The constructor allocates the per-slot arrays with offset 0 and step 10. A subclass then fills
 * keys, defaults, labels, offsets and minimums before setup() builds the views, restores saved
 * progress and attaches each slider's callbacks. On each slider change, displayValues[slot]
 * becomes (progress + offset) / scale, the value label is updated and the raw progress is saved.
 * The full displayValues array is then reported through valueListener. setControlListeners and
 * setSeekBarSelectListener must both run after setup and before a slider is dragged, because the
 * tracking callbacks call both listeners directly.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Row of count sliders. Each slider has a name label above and a value label below, and its
 * progress is persisted in SharedPreferences under prefKeys.
 */
public class SettingsPanelBase extends ViewGroup {
	int count;
	TextView titleLabel;
	TextView[] nameLabels;
	TextView[] valueLabels;
	/**
	 * Divisors that turn progress into the displayed value; setup replaces this array with the one
	 * it is passed.
	 */
	float[] scales;
	int[] maxValues;
	int[] minValues;
	/**
	 * Passed to the seek-bar select listener; 10 for every slot unless a subclass changes it.
	 */
	int[] steps;
	ProgressSlider[] sliders;
	float[] displayValues;
	int[] progressValues;
	int[] defaultValues;
	/**
	 * Added to the raw progress before dividing by the scale.
	 */
	int[] offsets;
	String[] labels;
	String[] prefKeys;
	protected SharedPreferences prefs;
	/**
	 * True while the user drags that slot's slider; it holds back the tempo reports of slot 1
	 * during a drag.
	 */
	boolean[] tracking;
	ControlMenuView.MenuOption controlType;
	MenuListeners.ControlListener valueListener;
	MenuListeners.SeekBarSelectListener seekListener;
	Context context;

	/**
	 * Subclasses must fill prefKeys, defaultValues, labels, offsets and minValues before setup(), which reads
	 * them.
	 */
	public SettingsPanelBase(Context context, int count) {
		super(context);
		this.count = count;
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		steps = new int[count];
		defaultValues = new int[count];
		labels = new String[count];
		prefKeys = new String[count];
		scales = new float[count];
		minValues = new int[count];
		setBackgroundResource(R.drawable.lcd);
		offsets = new int[count];
		tracking = new boolean[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = 0;
			steps[i] = 10;
			tracking[i] = false;
		}

	}

	void setup(final ControlMenuView.MenuOption option, float[] scales, int[] max) {
		this.controlType = option;
		this.maxValues = max;
		this.scales = scales;
		this.titleLabel = new TextView(context);
		this.nameLabels = new TextView[count];
		this.valueLabels = new TextView[count];
		this.sliders = new ProgressSlider[count];
		this.displayValues = new float[count];
		this.progressValues = new int[count];

		for (int i = 0; i < count; i++) {
			// A slot with no saved value gets its default. This reads prefKeys and defaultValues,
			// so both must already be filled.
			progressValues[i] = prefs.getInt(prefKeys[i], defaultValues[i]);
		}
		Typeface bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		Typeface normal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

		titleLabel = new TextView(context);
		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setGravity(Gravity.CENTER);
		titleLabel.setTypeface(bold);
		titleLabel.setTextSize(12f);
		// Children are added from the last slot down, so child order is the reverse of slot order.
		// onLayout places each view by slot index, not by child index.
		for (int i = count - 1; i >= 0; i--) {
			sliders[i] = new ProgressSlider(context);
			nameLabels[i] = new TextView(context);
			valueLabels[i] = new TextView(context);
			addView(sliders[i]);
			addView(nameLabels[i]);
			addView(valueLabels[i]);
			sliders[i].setMax(max[i]);
			sliders[i].setMin(minValues[i]);
			nameLabels[i].setGravity(Gravity.CENTER);
			nameLabels[i].setTypeface(normal);
			nameLabels[i].setTextColor(Color.WHITE);
			nameLabels[i].setGravity(Gravity.CENTER);
			valueLabels[i].setTypeface(normal);
			valueLabels[i].setTextColor(Color.WHITE);
			valueLabels[i].setGravity(Gravity.CENTER);
		}
		addView(titleLabel);
		// If a subclass supplied fewer labels than count, setup stops here: the sliders exist but
		// get no text, no restored progress and no listeners.
		if (labels.length < count)
			return;
		for (int i = 0; i < count; i++) {
			nameLabels[i].setText(labels[i]);
			nameLabels[i].setTextSize(10f);
			valueLabels[i].setTextSize(10f);
		}
		// Progress is restored before the listeners are attached, so restoring it triggers none of
		// this panel's callbacks.
		for (int i = 0; i < count; i++) {
			sliders[i].setProgress(progressValues[i]);
			// Example: progress 45 with offset 5 and scale 10 gives 5.0, shown as "5.0"; with
			// scale 1 the result is 50, shown as the integer "50".
			displayValues[i] = (sliders[i].getProgress() + offsets[i]) / scales[i];
			if (scales[i] >= 10)
				valueLabels[i].setText("" + displayValues[i]);
			else
				valueLabels[i].setText("" + (int) displayValues[i]);
		}
		// Replaces the drawable set in the constructor with half-transparent black.
		setBackgroundColor(Color.argb(127, 0, 0, 0));
		for (int i = 0; i < count; i++) {
			sliders[i].setTag(i);
			final int slot = i;
			sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Reports once before and once after recomputing this slot, so the first
					// report carries whatever onProgressChanged last stored.
					valueListener.onMenuChange(controlType, displayValues);
					int val = seekBar.getProgress();
					displayValues[slot] = (val + offsets[slot]) / scales[slot];
					if (scales[slot] >= 10)
						valueLabels[slot].setText("" + displayValues[slot]);
					else
						valueLabels[slot].setText("" + (int) displayValues[slot]);
					valueListener.onMenuChange(controlType, displayValues);
					saveProgress(slot, val);
					seekListener.onSeekBarSelected(seekBar, steps[slot]);
					tracking[slot] = false;

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					seekListener.onSeekBarSelected(seekBar, steps[slot]);
					tracking[slot] = true;

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int val,
						boolean fromUser) {
					displayValues[slot] = (val + offsets[slot]) / scales[slot];
					if (scales[slot] >= 10)
						valueLabels[slot].setText("" + displayValues[slot]);
					else

						valueLabels[slot].setText("" + (int) displayValues[slot]);
					// Any exception here, for example from a seekListener not yet set, is
					// swallowed, so the label update above still stands.
					try {
						if (SettingsPanelBase.this.valueListener != null) {
							// During a drag, slot 1 of MENU_TEMPO reports nothing, and its value
							// goes out when the drag stops. Every other slot, and any change made
							// by code, reports on each step.
							if (tracking[slot] == false || controlType != ControlMenuView.MenuOption.MENU_TEMPO
									|| slot != 1)
								valueListener.onMenuChange(controlType, displayValues);
						}
						// Saves on every change, so one drag writes preferences many times.
						saveProgress(slot, val);
						seekListener.onSeekBarSelected(seekBar, steps[slot]);
					} catch (Exception e) {
					}
				}

			});
		}
	}

	/**
	 * Re-sends the current displayValues without changing them; it does nothing before
	 * setControlListeners.
	 */
	public void notifyValues() {
		if (this.valueListener != null)
			valueListener.onMenuChange(controlType, displayValues);
	}

	/**
	 * Progress moves through onProgressChanged, so the defaults are also saved under prefKeys and
	 * reported.
	 */
	public void resetProgress() {
		for (int i = 0; i < count; i++) {
			sliders[i].setProgress(defaultValues[i]);
			sliders[i].setMax(maxValues[i]);
		}
	}

	public void saveProgress(int slot, int value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(prefKeys[slot], value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// giving no result.
		editor.apply();
	}

	public void setPercent(int slot, int percent) {
		if (slot < 0 || slot >= sliders.length) {
			return;
		}
		// Integer math truncates: 50 percent of max 200 gives 100, and 33 percent of max 10 gives
		// 3.
		int val = percent * sliders[slot].getMax() / 100;
		sliders[slot].setProgress(val);
	}

	public void setSliderProgress(int slot, int val) {
		sliders[slot].setProgress(val);
	}

	void setControlListeners(final MenuListeners.ControlListener firstListener,
			final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
		// Every listener given (the players) gets the values once, so each one follows the panel.
		valueListener = new MenuListeners.ControlListener() {
			@Override
			public void onMenuChange(ControlMenuView.MenuOption menu, float[] values) {
				firstListener.onMenuChange(menu, values);
				// Identity checks skip a listener that was passed more than once. All three
				// arguments must be non-null, since each is either called or compared and then
				// called.
				if (secondListener != firstListener) secondListener.onMenuChange(menu, values);
				if (thirdListener != firstListener && thirdListener != secondListener) thirdListener.onMenuChange(menu, values);
			}
		};
		// Reports the current values immediately, so setup() must already have run.
		valueListener.onMenuChange(controlType, displayValues);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are positioned only when the bounds change.
		if (!changed)
			return;
		int width = right - left;
		int height = bottom - top;
		int columnLeft = 0;
		// count must be at least 1 here, or this division throws.
		int columnWidth = width / count;
		// Example: width 500, height 300 and count 5 give columns of 100 and labelHeight 50.
		// Slider 0 spans x 40 to 90 and y 100 to 250, its name label spans y 40 to 100, and its
		// value label spans y 250 to 300. Each following slot shifts 100 to the right.
		int sliderLeft = columnWidth * 2 / 5;
		int sliderWidth = width / 10;
		int sliderHeight = height / 2;
		int labelWidth = width / count;
		int labelHeight = height / 6;
		titleLabel.layout(0, 5, width, labelHeight);
		for (int i = 0; i < count; i++) {
			sliders[i].layout(sliderLeft, labelHeight * 2, sliderLeft
					+ sliderWidth, labelHeight * 2 + sliderHeight);
			nameLabels[i].layout(columnLeft, labelHeight - 10, columnLeft
					+ labelWidth, labelHeight * 2);
			valueLabels[i].layout(columnLeft, labelHeight * 5, columnLeft
					+ labelWidth, labelHeight * 6);
			columnLeft += labelWidth;
			sliderLeft += labelWidth;
		}
	}

	public void setSeekBarSelectListener(MenuListeners.SeekBarSelectListener listener) {
		seekListener = listener;
	}

}
