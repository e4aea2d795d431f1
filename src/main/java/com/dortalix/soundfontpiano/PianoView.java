/*
 * Lays out and plays an on-screen keyboard built from one KeyboardLayout per octave, each adding
 * its twelve key views to this group. All touches stop here and are passed as point lists to the
 * shown octaves, while noteOn and noteOff reach single keys by index. Width, visible-key count and
 * instrument changes all funnel into layoutOctaves, which resizes every octave, restores the
 * remembered octave's scroll, then shows only the octaves on screen. Octave counts per instrument
 * live in static maps, so they can be set before this view exists.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The main keyboard: MainActivity.keyCount keys in octaves of KeyboardLayout. Key index k is
 * octave k / 12, semitone k % 12, the noteIndex its key plays. Only the selected instrument's
 * octaves are shown, from octave 0; key widths and scroll positions count white keys, and
 * visibleKeyCount white keys fill the screen width.
 */
public class PianoView extends ViewGroup {
	/**
	 * Set by the last constructed view; other classes reach the keyboard through it.
	 */
	public static PianoView instance = null;
	public static MidiDevicesManager midiDevicesManager = new MidiDevicesManager();

	// Per-instrument octave count and MIDI channel. PianoPlayer sets the octave count from its
	// worker thread, so both maps are concurrent.
	private static final Map<Integer, Integer> octaveCounts = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> instrumentChannels = new ConcurrentHashMap<>();

	/**
	 * Sized by integer division, so keys past the last full octave get no octave: 90 keys would
	 * still give 7.
	 */
	private final KeyboardLayout[] octaves;
	/**
	 * Raised during construction so that getOctaveLayout never hands out an octave that is not
	 * built yet.
	 */
	private int builtOctaves;
	private int selectedInstrument;
	private int screenWidth;
	private int visibleKeyCount = 7;
	private int keyWidth;
	/**
	 * The octave the user scrolled to; it is kept through relayouts so that a later width change
	 * can return to it.
	 */
	private int currentOctave;
	/**
	 * True only while layoutOctaves scrolls, so onScrollChanged does not overwrite currentOctave
	 * with a clamped position.
	 */
	private boolean relayout;
	private int touchSensitivity = 5;

	public PianoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
		// Each octave is stored before the next is built: a KeyboardLayout links its C to the
		// previous octave's B through getOctaveLayout.
		octaves = new KeyboardLayout[MainActivity.keyCount / 12];
		for (int i = 0; i < octaves.length; i++) {
			octaves[i] = new KeyboardLayout(context, i);
			builtOctaves = i + 1;
			octaves[i].addKeysToView(this);
		}
	}

	KeyboardLayout getOctaveLayout(int octave) {
		// Gives null for a negative, too large or not yet built octave, so the first octave gets
		// null as its predecessor.
		return (octave >= 0 && octave < builtOctaves) ? octaves[octave] : null;
	}

	void addKey(PianoKeyView key) {
		addView(key);
	}

	public static void setInstrumentChannel(int instrument, int channel) {
		instrumentChannels.put(instrument, channel);
	}

	/**
	 * Octave count of an instrument, kept between 1 and the whole keyboard's.
	 */
	public static void setOctave(int instrument, int octaveCount) {
		// Example with 84 keys: 0 becomes 1, and 9 becomes 7.
		octaveCounts.put(instrument, Math.max(1, Math.min(octaveCount, MainActivity.keyCount / 12)));
	}

	/**
	 * An instrument nobody set has the whole keyboard, 7 octaves for 84 keys.
	 */
	public static int getOctaveCount(int instrument) {
		Integer count = octaveCounts.get(instrument);
		return (count != null) ? count : MainActivity.keyCount / 12;
	}

	public int getOctaveCount() {
		return getOctaveCount(selectedInstrument);
	}

	void selectInstrument(int instrument) {
		selectedInstrument = instrument;
		for (KeyboardLayout octave : octaves)
			octave.setKeysInstrument(instrument);
		// Relayout is needed because the new instrument's octave count changes how far the view
		// may scroll and which octaves show.
		layoutOctaves();
	}

	/**
	 * Every move hands all fingers still down to every shown octave, which presses the keys under
	 * them and stops the others. A finger lifting (ACTION_POINTER_UP) is left out; the last one
	 * lifting releases every key. The key views never see the touch: this view intercepts it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// ACTION_CANCEL is handled too, so a parent taking over the gesture leaves no key
		// sounding.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			releaseAllKeys();
			return true;
		}
		// -1 means that no finger is leaving in this event.
		int lifted = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		int count = event.getPointerCount();
		// One slot fewer when a finger lifts, so its point is not passed on and its key stops.
		Point[] points = new Point[lifted < 0 ? count : count - 1];
		float pressure = 0f;
		for (int i = 0, n = 0; i < count; i++) {
			if (i == lifted) continue;
			// The scroll offset is added so the points are in content coordinates, the ones the
			// octave bounds are set in.
			points[n++] = new Point((int) event.getX(i) + getScrollX(), (int) event.getY(i) + getScrollY());
			// Moves use the hardest pressure among the fingers still down.
			pressure = Math.max(pressure, event.getPressure(i));
		}
		// A new finger plays at its own pressure; handleTouch turns pressure into velocity.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			pressure = event.getPressure(event.getActionIndex());
		// Octaves past the instrument's count get no touches, though they still exist.
		int shown = getShownOctaves();
		for (int i = 0; i < shown; i++)
			octaves[i].handleTouch(points, pressure);
		return true;
	}

	void releaseAllKeys() {
		for (KeyboardLayout octave : octaves)
			octave.releaseAllKeys();
	}

	private PianoKeyView getKeyAt(int keyIndex) {
		// Only keys in shown octaves count: with 3 octaves shown, index 36 and above gives null
		// and the call does nothing.
		if (keyIndex < 0 || keyIndex >= getShownOctaves() * 12) return null;
		return octaves[keyIndex / 12].getKey(keyIndex % 12);
	}

	public void noteOn(int keyIndex, float velocity) {
		PianoKeyView key = getKeyAt(keyIndex);
		if (key != null) key.press(velocity, false);
	}

	public void noteOff(int keyIndex, boolean force) {
		PianoKeyView key = getKeyAt(keyIndex);
		if (key != null) key.release(force);
	}

	/**
	 * The caller (ControlPanel.setVisibleKeys) keeps the count within 7 and getKeyCount().
	 */
	void setVisibleKeyCount(int count) {
		visibleKeyCount = Math.max(1, count);
		layoutOctaves();
	}

	void setScreenWidth(int width) {
		screenWidth = width;
		layoutOctaves();
	}

	/**
	 * Example: width 1400 and 14 visible keys give white keys 100 wide, octaves 700 wide. The view
	 * then scrolls back to the octave it showed, as far as the new width allows.
	 */
	private void layoutOctaves() {
		// Integer division: width 1000 and 7 keys give 142, which leaves 6 pixels unused at the
		// right. A screen width of 0 gives key width 0.
		keyWidth = screenWidth / visibleKeyCount;
		int height = getHeight();
		for (int i = 0; i < octaves.length; i++) {
			// Octaves sit side by side, each seven white keys wide, starting from x 0 in content
			// coordinates.
			int start = i * 7 * keyWidth;
			// setKeysBounds stores the height that layoutKeys then gives every key.
			octaves[i].setKeysBounds(start, 0, start + 7 * keyWidth, height);
			octaves[i].layoutKeys(keyWidth);
		}
		// The octave is kept even where this width clamps the scroll, for the next width.
		relayout = true;
		// The scroll is applied first so that setKeyBounds below sees the new position.
		scrollTo(clampScroll(currentOctave * 7 * keyWidth), 0);
		relayout = false;
		setKeyBounds(getLeftScrollKey(), getRightScrollKey());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutOctaves();
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		// Integer division gives the octave holding the left edge: with octaves 700 wide, scrollX
		// 1050 gives octave 1.
		if (keyWidth > 0 && !relayout) currentOctave = left / (7 * keyWidth);
		setKeyBounds(getLeftScrollKey(), getRightScrollKey());
	}

	private int getShownOctaves() {
		// The count never exceeds the number of octaves built.
		return Math.min(getOctaveCount(), octaves.length);
	}

	/**
	 * White keys of the selected instrument's octaves.
	 */
	int getKeyCount() {
		return getShownOctaves() * 7;
	}

	int getKeyWidth() {
		return keyWidth;
	}

	int getPianoWidth() {
		return getKeyCount() * keyWidth;
	}

	int getPianoViewScrollX() {
		return getScrollX();
	}

	private int getVisibleWidth() {
		// Before the first layout the view's width is 0, so the screen width is used instead.
		return (getWidth() > 0) ? getWidth() : screenWidth;
	}

	private int clampScroll(int x) {
		// When the piano is narrower than the view, the upper bound goes negative and max pins the
		// scroll at 0.
		return Math.max(0, Math.min(x, getPianoWidth() - getVisibleWidth()));
	}

	int scrollOctaveLeft() {
		// Moves one octave width from the current scroll, which may not sit on an octave boundary
		// after the right end clamped it.
		int x = clampScroll(getScrollX() - 7 * keyWidth);
		scrollTo(x, 0);
		return x;
	}

	int scrollOctaveRight() {
		int x = clampScroll(getScrollX() + 7 * keyWidth);
		scrollTo(x, 0);
		return x;
	}

	/**
	 * Scrolls so that the octave starts at the left edge, as far as the keyboard's end allows. It
	 * is kept while the keys have no width yet, and applied when they get one.
	 */
	void setOctave(int octave) {
		// Clamped to the shown octaves. With key width 0 the scroll goes to 0, and layoutOctaves
		// reapplies the octave later.
		currentOctave = Math.max(0, Math.min(octave, getShownOctaves() - 1));
		scrollTo(clampScroll(currentOctave * 7 * keyWidth), 0);
	}

	int getCurrentOctave() {
		return currentOctave;
	}

	/**
	 * First and last white key (counted from 0 across the shown octaves) with any part on
	 * screen. Before the keys have a width, the whole keyboard.
	 */
	int getLeftScrollKey() {
		// Clamped to the last key, so a scroll at the far right still names a real key.
		return (keyWidth > 0) ? Math.min(getScrollX() / keyWidth, getKeyCount() - 1) : 0;
	}

	int getRightScrollKey() {
		if (keyWidth <= 0) return getKeyCount() - 1;
		// Subtracting 1 keeps out a key that starts exactly at the right edge: scroll 0, width 700
		// and keys 100 wide give key 6.
		int right = (getScrollX() + getVisibleWidth() - 1) / keyWidth;
		// Never less than the left key, even when the keyboard is narrower than the screen.
		return Math.max(getLeftScrollKey(), Math.min(right, getKeyCount() - 1));
	}

	/**
	 * Shows the octaves holding white keys left..right and hides the rest, and every octave
	 * beyond the selected instrument's. Hidden keys are still laid out by layoutKeys.
	 */
	void setKeyBounds(int left, int right) {
		int shown = getShownOctaves();
		for (int i = 0; i < octaves.length; i++) {
			// An octave shows if its white keys 7i to 7i+6 overlap left..right; for example, keys
			// 5 to 12 show octaves 0 and 1. INVISIBLE rather than GONE keeps hidden keys in the
			// layout.
			boolean visible = i < shown && i * 7 <= right && i * 7 + 6 >= left;
			for (int k = 0; k < 12; k++)
				octaves[i].getKey(k).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	void setTouchSensitivity(int value) {
		// Stored here and pushed to every key, hidden octaves included, so a later instrument
		// change needs no resend.
		touchSensitivity = value;
		for (KeyboardLayout octave : octaves)
			for (int k = 0; k < 12; k++)
				octave.getKey(k).setTouchSensitivity(value);
	}

	int getTouchSensitivity() {
		return touchSensitivity;
	}

	void setLabelMode(int mode) {
		for (KeyboardLayout octave : octaves)
			for (int k = 0; k < 12; k++)
				octave.getKey(k).setLabelMode(mode);
	}
}
