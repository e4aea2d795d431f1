/*
 * Lays out one octave of twelve scale keys, seven naturals side by side and five sharps over the
 * gaps, and passes comma values and selection between those keys and the scale panel. The
 * constructor builds every `ScaleKey` from one `KeyboardLayout` and adds all naturals before all
 * sharps, so the sharps draw on top. `onLayout` and `setKeyWidth` both derive `keyLeft` from the
 * white-key width, spacing the sharps evenly inside the C–E group and the F–B group. The most
 * recently built instance is published in a static field.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

public class PianoKeyboard extends ViewGroup {

	protected final Context context;
	protected final double[] keyLeft, keyRight;
	protected float whiteKeyWidth, blackKeyWidth;
	protected final Bitmap[] upBitmaps, downBitmaps;
	protected final ScaleKey[] keys;
	protected int offsetX;
	protected final KeyInfo[] notes;
	int[] commaValues;
	ScaleKey selectedKey;
	public static PianoKeyboard instance;
	/**
	 * Semitone offsets of the seven natural notes within the octave.
	 */
	protected int[] scaleDegrees;
	protected int totalWidth, totalHeight;
	KeyboardLayout layout;

	public PianoKeyboard(Context context) {

		super(context);
		setFocusable(true);
		instance = this;
		this.context = context;
		Resources res = context.getResources();
		final Rect bounds = new Rect(0, 0, totalWidth, totalHeight);
		upBitmaps = new Bitmap[12];
		downBitmaps = new Bitmap[12];
		keyLeft = new double[12];
		keyRight = new double[12];
		notes = new KeyInfo[12];
		commaValues = new int[12];
		for (int i = 0; i < 12; i++) {
			commaValues[i] = 0;
		}
		notes[0] = KeyInfo.NOTE_C;
		notes[1] = KeyInfo.NOTE_Cd;
		notes[2] = KeyInfo.NOTE_D;
		notes[3] = KeyInfo.NOTE_Dd;
		notes[4] = KeyInfo.NOTE_E;
		notes[5] = KeyInfo.NOTE_F;
		notes[6] = KeyInfo.NOTE_Fd;
		notes[7] = KeyInfo.NOTE_G;
		notes[8] = KeyInfo.NOTE_Gd;
		notes[9] = KeyInfo.NOTE_A;
		notes[10] = KeyInfo.NOTE_Ad;
		notes[11] = KeyInfo.NOTE_B;
		scaleDegrees = new int[7];
		scaleDegrees[0] = 0;
		scaleDegrees[1] = 2;
		scaleDegrees[2] = 4;
		scaleDegrees[3] = 5;
		scaleDegrees[4] = 7;
		scaleDegrees[5] = 9;

		scaleDegrees[6] = 11;

		// Initialize the bitmaps
		for (int i = 0; i < 12; i++) {
			if (isBlackKey(i)) {
				// assign the black bitmaps to the current key
				upBitmaps[i] = upBitmaps[1];
				downBitmaps[i] = downBitmaps[1];
			}
		}
		keys = new ScaleKey[12];
		layout = new KeyboardLayout(this.context, 0);

		for (int i = 0; i < 12; i++) {
			keys[i] = new ScaleKey(layout, notes[i], context);
			if (isBlackKey(i))
				continue;
			addView(keys[i]);
		}

		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i))
				continue;
			addView(keys[i]);
		}

		// Each natural is linked to the sharp beside it; E–F and B–C have no sharp between them,
		// so those sides stay unlinked.
		keys[0].setRightKey(keys[1]);
		keys[2].setLeftKey(keys[1]);
		keys[2].setRightKey(keys[3]);
		keys[4].setLeftKey(keys[3]);
		keys[5].setRightKey(keys[6]);
		keys[7].setLeftKey(keys[6]);
		keys[7].setRightKey(keys[8]);
		keys[9].setLeftKey(keys[8]);
		keys[9].setRightKey(keys[10]);
		keys[11].setLeftKey(keys[10]);
		final Paint paint = new Paint();
	}

	public int getKeyComma(int index) {
		return keys[index].getCommaValue();

	}

	/**
	 * Pitch classes 1, 3, 6, 8 and 10 are black; the seven listed classes are the naturals.
	 */
	boolean isBlackKey(int i) {
		return (i != 0 && i != 2 && i != 4 && i != 5 && i != 7 && i != 9 && i != 11);

	}

	public void resetCommas() {
		for (int i = 0; i < keys.length; i++)
			keys[i].release();
	}

	public void setKeyComma(int index, int comma) {
		keys[index].setCommaValue(comma);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		this.offsetX = 0;
		// The white width comes from integer division, so up to six pixels at the right stay
		// empty: 1000 / 7 = 142, and seven keys fill 994.
		this.whiteKeyWidth = (r - l) / 7;
		this.blackKeyWidth = this.whiteKeyWidth * 2 / 3;
		this.totalHeight = b - t;
		int idx = 0;
		// In the C–E group, three whites hold two sharps and three equal gaps; in the F–B group,
		// four whites hold three sharps and four gaps. With white 142 and black 94.67, spaceR =
		// (426 − 189.33) / 3 ≈ 78.9 and spaceM = (568 − 284) / 4 = 71.
		double spaceR = (3 * this.whiteKeyWidth - 2 * this.blackKeyWidth) / 3;
		double spaceM = (4 * this.whiteKeyWidth - 3 * this.blackKeyWidth) / 4;
		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i)) {
				keyLeft[i] = this.offsetX + idx * this.whiteKeyWidth;
				keyRight[i] = keyLeft[i] + this.whiteKeyWidth;
				idx++;
			}

		}
		keyLeft[1] = this.offsetX + spaceR;
		keyLeft[3] = this.offsetX + 3 * this.whiteKeyWidth - spaceR
				- this.blackKeyWidth;
		keyLeft[6] = this.offsetX + 3 * this.whiteKeyWidth + spaceM;
		keyLeft[8] = this.offsetX + 3 * this.whiteKeyWidth + 2 * spaceM
				+ this.blackKeyWidth;
		keyLeft[10] = this.offsetX + 7 * this.whiteKeyWidth - spaceM
				- this.blackKeyWidth;
		keyRight[1] = keyLeft[1] + this.blackKeyWidth;
		keyRight[3] = keyLeft[3] + this.blackKeyWidth;
		keyRight[6] = keyLeft[6] + this.blackKeyWidth;
		keyRight[8] = keyLeft[8] + this.blackKeyWidth;
		keyRight[10] = keyLeft[10] + this.blackKeyWidth;
		// white keys are placed side by side from the left edge
		int keyX = this.offsetX;
		// Naturals step across by the truncated white width; sharps start at their computed left
		// edge and take 353/512 of the height (512 gives 353).
		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i)) {
				keys[i].layout(keyX, 0, keyX + (int) this.whiteKeyWidth, b - t);
				keyX += (int) this.whiteKeyWidth;
			} else
				keys[i].layout((int) keyLeft[i], 0,
						(int) (keyLeft[i] + this.blackKeyWidth + 0.0),
						(b - t) * 353 / 512);
		}

	}

	/**
	 * Sets an explicit white width with sharps at 75% (40 gives 30) and re-lays the board over
	 * seven whites. Each key then positions itself through `layoutKey`, naturals first and sharps
	 * second.
	 */
	public void setKeyWidth(int keyWidth) {
		whiteKeyWidth = keyWidth;
		blackKeyWidth = keyWidth * 75 / 100;
		totalWidth = 7 * keyWidth;
		for (int i = 0; i < 12; i++) {
			if (isBlackKey(i))
				keys[i].setKeyWidth((int) blackKeyWidth);
			else
				keys[i].setKeyWidth(keyWidth);
		}

		offsetX = 0;
		layout(0, 0, totalWidth, totalHeight);
		int idx = 0;
		// Same gap formulas as in `onLayout`, but using the 75% black width.
		float spaceR = (3 * this.whiteKeyWidth - 2 * this.blackKeyWidth) / 3;
		float spaceM = (4 * this.whiteKeyWidth - 3 * this.blackKeyWidth) / 4;
		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i)) {
				keyLeft[i] = offsetX + idx * this.whiteKeyWidth;
				idx++;
			}

		}
		keyLeft[1] = offsetX + spaceR;
		keyLeft[3] = offsetX + 3 * this.whiteKeyWidth - spaceR
				- this.blackKeyWidth;
		keyLeft[6] = offsetX + 3 * this.whiteKeyWidth + spaceM;
		keyLeft[8] = offsetX + 3 * this.whiteKeyWidth + 2 * spaceM
				+ this.blackKeyWidth;
		keyLeft[10] = offsetX + 7 * this.whiteKeyWidth - spaceM
				- this.blackKeyWidth;

		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i))

				keys[i].layoutKey(offsetX, 0, offsetX + totalWidth,
						totalHeight);
		}
		for (int i = 0; i < 12; i++) {
			if (!isBlackKey(i))
				continue;
			keys[i].layoutKey(offsetX, 0, offsetX + totalWidth,
					totalHeight);
		}

	}

	/**
	 * Ignored until a key has been selected.
	 */
	public void setCommaValue(int commaValue) {
		if (selectedKey != null)
			selectedKey.setCommaValue(commaValue);
	}

	public void setOnScaleKeyChangeListener(ScaleKeyChangeListener listener) {
		for (int i = 0; i < 12; i++) {
			keys[i].setOnScaleKeyChangeListener(listener);
		}

	}

	/**
	 * Needs a non-null key, because its comma value is read straight away to update the scale
	 * panel.
	 */
	public void setSelectedKey(ScaleKey selectedKey) {
		this.selectedKey = selectedKey;
		for (int i = 0; i < 12; i++) {
			if (this.selectedKey != keys[i])
				keys[i].setSelection(false);
		}
		ScalePanel.instance.setCommaValue(this.selectedKey.getCommaValue());
	}

	/**
	 * Passes the visibility to each key before applying it to the board itself.
	 */
	@Override
	public void setVisibility(int visibility) {
		for (int i = 0; i < 12; i++) {

			keys[i].setVisibility(visibility);
		}
		super.setVisibility(visibility);
	}

}
