/*
 * One on-screen piano key that maps a `KeyInfo` note to a pitch class, two text labels and a note
 * number (octave*12 + pitch class), and switches between an up image and a down image. A
 * touch-down turns pressure into a velocity by comparing it with the largest pressure seen so far,
 * which all keys share through static state and which is saved to preferences. `press` starts the
 * note on the shared player and keeps the instrument pair it returns, and `release` hands that
 * pair to `adjustVolume`. Position comes either from `layoutKey`/`setKeyWidth`, using the layout's
 * x for the pitch class, or from the parent through `onLayout`.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class PianoKey extends ViewGroup {

	protected Context context;
	protected int pitchClass = 0;
	protected boolean sharp;
	protected Bitmap pressedBitmap, keyBitmap;
	protected Rect bounds;
	protected RectF boundsF;
	protected int startX, startY, keyWidth = 30, keyHeight;
	protected int octave = 0;
	int noteIndex, instrument = 0, dualInstrument = -1;
	String label, altLabel;
	protected KeyInfo note;
	protected int bitmapWidth, bitmapHeight, layoutKeyWidth, layoutKeyHeight;
	protected Paint strokePaint;
	protected int rightX, leftX;
	protected PianoKey leftKey, rightKey;
	boolean playing = false;
	PianoPlayer soundEngine;
	protected int midiNote;
	ImageView upImage, downImage;
	TextView labelView;
	boolean showLabel;
	/**
	 * Largest touch pressure seen, shared by every key and persisted under `maxPressureKey`; 0
	 * means no maximum is known yet.
	 */
	public static float maxPressure;
	int touchSensitivity;
	float velocity;
	public static SharedPreferences prefs = null;
	protected KeyboardLayout layoutInfo;
	public static String maxPressureKey = "PREF_MAX_PRESSURE";
	/**
	 * At sensitivity s the result runs from 5*(10-s) at zero pressure to 5*s + 5*(10-s) = 50 at
	 * the maximum. For example, s=5 at half the maximum gives 12.5 + 25, cast to 37. With no known
	 * maximum the result is 100.
	 */
	public static int velocityFromPressure(float pressure, int sensitivity)
	{
		if(PianoKey.maxPressure > 0)
		return (int) (pressure * 5 * (sensitivity) / PianoKey.maxPressure + 5*(10-sensitivity));
		else
			return 100;
	}

	
	public PianoKey(KeyboardLayout layout, KeyInfo note, Context context, boolean showLabel) {

		super(context);
		this.showLabel = showLabel;
		touchSensitivity = 5;
		// Loads the saved maximum only while none is known; a stored 0 leaves it unknown, so the
		// next key reads it again.
		if(maxPressure==0)
		{
			if(prefs==null)
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
			maxPressure = prefs.getFloat(maxPressureKey, 0);
		}
		this.layoutInfo = layout;
		this.context = context;
		strokePaint = new Paint();
		this.note = note;
		Resources res = context.getResources();
		sharp = false;
		startX = 0;
		startY = keyWidth;
		midiNote = 0;

		strokePaint = new Paint();
		setBackgroundColor(Color.BLACK);
		strokePaint.setColor(Color.BLUE);
		strokePaint.setStyle(Style.STROKE);
		// Each note gets its semitone within the octave (C=0 up to B=11), a solfège label and a
		// letter label; sharp notes are flagged, which shortens them in `layoutKey` and withholds
		// the label view.
		switch (this.note) {
		case NOTE_C:
			pitchClass = 0;
			label = "DO";
			altLabel = "C";
			break;
		case NOTE_Cd:
			sharp = true;
			pitchClass = 1;
			label = "DO#";
			altLabel = "C#";
			break;
		case NOTE_D:
			pitchClass = 2;
			label = "RE";
			altLabel = "D";
			break;
		case NOTE_Dd:
			sharp = true;
			pitchClass = 3;
			label = "RE#";
			altLabel = "D#";
			break;
		case NOTE_E:
			pitchClass = 4;
			label = "Mİ";
			altLabel = "E";
			break;
		case NOTE_F:
			pitchClass = 5;
			label = "FA";
			altLabel = "F";
			break;
		case NOTE_Fd:
			sharp = true;
			pitchClass = 6;
			label = "Fa#";
			altLabel = "F#";
			break;
		case NOTE_G:
			pitchClass = 7;
			label = "SOL";
			altLabel = "G";
			break;
		case NOTE_Gd:
			sharp = true;
			pitchClass = 8;
			label = "SOL#";
			altLabel = "G#";
			break;
		case NOTE_A:
			pitchClass = 9;
			label = "LA";
			altLabel = "A";
			break;
		case NOTE_Ad:
			sharp = true;
			pitchClass = 10;
			label = "LA#";
			altLabel = "A#";
			break;
		case NOTE_B:
			pitchClass = 11;
			label = "Sİ";
			altLabel = "B";
			break;
		default:
			label = "";
			break;
		}
		octave = layoutInfo.getOctave();
		label = label + String.valueOf(octave);
		altLabel = altLabel + String.valueOf(octave);
		keyBitmap = layoutInfo.getUpBitmap(pitchClass);
		pressedBitmap = layoutInfo.getDownBitmap(pitchClass);
		// Note number passed to `playNote`; for example, octave 4 with pitch class 9 gives 57.
		noteIndex = octave * 12 + pitchClass;

		final boolean isSharp = sharp;
		
		upImage = new ImageView(context);
		downImage = new ImageView(context);
		upImage.setImageResource(KeyImageCache.getNormalResId(pitchClass));
		downImage.setImageResource(KeyImageCache.getPressedResId(pitchClass));
		downImage.setScaleType(ScaleType.FIT_XY);
		upImage.setScaleType(ScaleType.FIT_XY);
		downImage.setPadding(0, 0, 0, 0);
		upImage.setPadding(0, 0, 0, 0);
		labelView = new TextView(this.context);
		{
			labelView.setTextSize(12);
			labelView.setTextColor(Color.BLACK);
			labelView.setText(label);
			labelView.setGravity(Gravity.LEFT);
			labelView.setPadding(7, 0, 0, 0);
		}
		// `downImage` is added first so `upImage` draws above it; the press and release visibility
		// toggles decide which one shows.
		addView(downImage);
		addView(upImage);

		// Sharp keys never attach the label view, so `setLabelMode` has no visible effect on them.
		if (!isSharp && showLabel)
			addView(labelView);

		upImage.setVisibility(View.VISIBLE);
		downImage.setVisibility(GONE);
		bounds = new Rect();
		boundsF = new RectF();
		midiNote = octave * 12 + pitchClass;
		NoteVoice voice = new NoteVoice(midiNote, context);
		soundEngine = SoundfontApplication.instance.getMainPlayer();
		
	}

	/**
	 * Sounds a note once per touch: while `playing` is set, repeat calls do nothing unless
	 * `forceUpdate` clears the flag. A two-element result from the player is kept for `release`;
	 * any other result stores -1 for both instruments.
	 */
	public void press(float velocity, boolean forceUpdate) {
		
		if(forceUpdate)
			playing = false;
		
		if (!playing) {
			playing = true;
			int mainInstrument = ControlPanel.instance.getSelectedInstrument();
			int dualInstrument = ControlPanel.instance.getDualInstrument();
			
			int[] result = soundEngine.playNote(mainInstrument, dualInstrument, noteIndex, velocity);
			if(result != null && result.length == 2)
			{
				this.instrument = result[0];
				this.dualInstrument = result[1];
			}
			else
			{
				this.instrument = -1;
				this.dualInstrument = -1;
			}
			if (downImage.getVisibility() != View.VISIBLE) {
				downImage.setVisibility(VISIBLE);
				upImage.setVisibility(GONE);
			}
		}
		

	}

	/**
	 * `adjustVolume` runs only when a note is sounding or `forceRelease` is set, but the up image
	 * is restored in every case.
	 */
	void release(boolean forceRelease) {
		if(playing || forceRelease)
		{	
			playing = false;
			
			soundEngine.adjustVolume(instrument, dualInstrument);
		}
		upImage.setVisibility(VISIBLE);
		downImage.setVisibility(GONE);
		
			
			
	}

	/**
	 * Sharp keys get 335/512 of the given height (512 gives 335) and natural keys get the full
	 * height. The edges are read back from the view after `layout()` so they match the applied
	 * bounds.
	 */
	void layoutKey(int left, int top, int right, int bottom) {
		int keyHeight = sharp ? (bottom - top) * 335 / 512 : (bottom - top);
		this.keyHeight = keyHeight;
		bitmapWidth = keyBitmap.getWidth();
		bitmapHeight = keyBitmap.getHeight();
		layoutKeyWidth = keyWidth;
		layoutKeyHeight = keyHeight;
		bounds.set(0, 0, bitmapWidth, bitmapHeight);
		boundsF.set(0, 0, layoutKeyWidth, layoutKeyHeight);
		if (layoutInfo != null)
			leftX = layoutInfo.getKeyX(pitchClass);
		else
			leftX = 0;
		rightX = leftX + layoutKeyWidth;
		boundsF.set(0, 0, layoutKeyWidth, keyHeight);
		layout(leftX, 0, rightX, keyHeight);
		
		leftX = getLeft();
		rightX = getRight();		
	}

	public int getNoteIndex() {
		return noteIndex;

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed)
			return;

		super.layout(l, t, r, b);
		this.keyHeight = b - t;
		keyWidth = r - l;
		bitmapWidth = keyBitmap.getWidth();
		bitmapHeight = keyBitmap.getHeight();
		layoutKeyWidth = keyWidth;
		layoutKeyHeight = keyHeight;

		upImage.layout(0, 0, keyWidth, keyHeight);
		downImage.layout(0, 0, keyWidth, keyHeight);
		// The label is a 50-pixel band ending at six sevenths of the key height; for example,
		// height 700 gives top 550 and bottom 600.
		int labelTop = keyHeight * 6 / 7 - 50;
		if (!sharp) {
			labelView.layout(0, labelTop, keyWidth, labelTop + 50);

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		int action = event.getActionMasked();
		// Only down, up and cancel actions are consumed. Moves and all other actions return false.
		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			release(false);
			return true;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			
			// A pressure above the stored maximum raises it and saves it with `apply()`. As a
			// result, a first touch with non-zero pressure always yields velocity 50 at any
			// sensitivity, and a zero-pressure first touch yields 100.
			float pressure = event.getPressure();
			if(maxPressure == 0 || pressure > maxPressure)
			{
				maxPressure = pressure;
				if(prefs==null)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
		        editor.putFloat(maxPressureKey, maxPressure);
		        editor.apply();
				
			}
			if(maxPressure > 0)
				velocity = velocityFromPressure(pressure, touchSensitivity);
			else
				velocity = 100;
			press(velocity, false);
			
			return true;
		}

		return false;
	}

	/**
	 * Keeps the current key height and re-lays the key at the layout's x for its pitch class,
	 * using the new width.
	 */
	public void setKeyWidth(int width) {
		this.keyWidth = width;
		this.layoutKeyWidth = width;
		boundsF.set(0, 0, width, keyHeight);
		leftX = layoutInfo.getKeyX(pitchClass);
		rightX = leftX + layoutKeyWidth;
		layout(leftX, 0, rightX, keyHeight);

	}

	/**
	 * 0 hides the label, 1 shows the solfège label and 2 shows the letter label; any other value
	 * changes nothing.
	 */
	public void setLabelMode(int labelMode) {

		switch (labelMode) {
		case 0:
			labelView.setVisibility(GONE);
			break;
		case 1:
			labelView.setText(label);
			labelView.setVisibility(VISIBLE);
			break;
		case 2:
			labelView.setText(altLabel);
			labelView.setVisibility(VISIBLE);
			break;
		}

	}

	void setLeftKey(PianoKey leftKey) {
		this.leftKey = leftKey;
		leftKey.getRight();
	}

	void setRightKey(PianoKey rightKey) {
		this.rightKey = rightKey;
		rightKey.getLeft();
	}

	public void setTouchSensitivity(int touchSensitivity) {
		this.touchSensitivity = touchSensitivity;
	}

}
