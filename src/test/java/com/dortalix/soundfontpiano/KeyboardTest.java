/*
 * Robolectric tests start the app, then send multi-finger touches through the window, call the
 * MIDI callbacks, drag the pitch wheel and tap the scroll buttons. They check each key's pressed
 * flag, the per-note volumes in MainActivity, the bend text, scroll positions and the octave bar's
 * fields, which are read by reflection. Before a press, a note's volume is set to 0, so reading 1
 * afterwards proves the press raised it. Tests that shrink the keyboard with
 * PianoView.setOctave(0, 4) restore the saved count in finally, so later tests see the count they
 * started with.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// The start, touch, MIDI input, the pitch wheel, scrolling, and the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	// Starts the app and waits until the main bank's loader threads have handed instrument 0 on.
	static MainActivity start() throws Exception {
		MainActivity activity = TestApp.start();
		TestApp.settle();
		return activity;
	}

	static PianoKeyView key(int index) {
		// index / 12 picks the octave layout and index % 12 the key in it; for example, 25 gives
		// octave 2, key 1.
		return PianoView.instance.getOctaveLayout(index / 12).getKey(index % 12);
	}

	// Fingers on the given keys (near each key's lower end), in window coordinates, through the
	// window as a touch screen delivers them. A key keeps its finger's pointer id.
	static void touch(int action, float pressure, int... keys) {
		PianoView piano = PianoView.instance;
		int[] at = new int[2];
		piano.getLocationInWindow(at);
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		for (int i = 0; i < keys.length; i++) {
			PianoKeyView k = key(keys[i]);
			props[i] = new MotionEvent.PointerProperties();
			// The id comes from the key itself, so one key keeps the same pointer id across its
			// DOWN, POINTER_DOWN and UP events.
			props[i].id = keys[i] % 32;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The x coordinate adds the piano's window offset to the key's center and subtracts
			// the current scroll.
			coords[i].x = at[0] + (k.getLeft() + k.getRight()) / 2 - piano.getScrollX();
			coords[i].y = at[1] + k.getBottom() - 10;
			coords[i].pressure = pressure;
			coords[i].size = 1;
		}
		// The event carries no buttons or meta state, precision 1 on both axes, and a touchscreen
		// source, so it reaches the views as a screen touch would.
		MotionEvent event = MotionEvent.obtain(0, 0, action, keys.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		TestApp.controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	static int pointer(int action, int index) {
		// The pointer's index goes into the action's index bits; for example, POINTER_DOWN with
		// index 1 marks the second finger as new.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	static void assertOnScreen(View view) {
		Rect r = new Rect();
		// The view must be shown and have a non-empty visible rectangle on screen.
		assertTrue(view.isShown() && view.getGlobalVisibleRect(r) && r.width() > 0 && r.height() > 0);
	}

	// Waits until the engine no longer sounds the note (the release fade stepping setVolume down).
	static void assertFadesOut(int note) throws Exception {
		// The loop polls every 20 ms for at most 20 s before the final check.
		for (int i = 0; i < 1000 && MainActivity.getVolume(note) > 0; i++) Thread.sleep(20);
		assertEquals(0f, MainActivity.getVolume(note), 0f);
	}

	@Test
	public void startShowsKeyboardAndHandsInstrumentZeroToEngine() throws Exception {
		MainActivity activity = start();
		assertOnScreen(ControlPanel.instance);
		assertOnScreen(PianoView.instance);
		assertOnScreen(activity.pitchWheel);

		ItemAdapter bank = InstrumentListView.instance.instrumentAdapter;
		// The built-in asset has three presets; each row is a two-digit number, four spaces, then
		// the name.
		assertEquals(3, bank.getCount());
		assertEquals("01    Grand Piano", bank.getItem(0));
		assertEquals("02    Strings", bank.getItem(1));
		assertEquals("03    Organ", bank.getItem(2));
		assertEquals(0, ControlPanel.instance.getSelectedInstrument());
		SparseIntArray rows = (SparseIntArray) TestApp.field(bank, "states");
		// Reading 2 in the adapter's states map marks row 0 as selected.
		assertEquals(2, rows.get(0)); // selected
		assertEquals(0, rows.get(1));

		// What applySamples hands to openSamplePath: each key's sample as a WAV file in the cache.
		PianoPlayer main = SoundfontApplication.instance.getMainPlayer();
		// The player's last instrument being 0 shows the start handed instrument 0 to it.
		assertEquals(0, (int) TestApp.<Integer>field(main, "lastPlayedInstrument"));
		for (int note : new int[] {0, 36, 60}) {
			String wav = main.wavPathOf(main.primaryBanks[main.pitchIndex].getEntry(note));
			// A length above 44 bytes means the WAV holds data beyond its header.
			assertTrue(wav, wav.endsWith(".wav") && wav.contains("/Sf2-0/") && new File(wav).length() > 44);
		}
		// Every preset of the asset has a sample for each of the 84 keys.
		for (int preset = 0; preset < 3; preset++) {
			// Each preset is selected in turn and given time to load before its 84 keys are
			// checked.
			ControlPanel.instance.selectInstrument(preset);
			TestApp.settle();
			for (int note = 0; note < 84; note++)
				assertNotNull(preset + "/" + note, main.primaryBanks[main.pitchIndex].getEntry(note));
		}
	}

	// One finger, a second one at once, the first lifting, then the last.
	@Test
	public void touchPressesKeysAndLiftingFadesThemOut() throws Exception {
		start();
		int octave = PianoView.instance.getCurrentOctave();
		// octave * 12 + 13 is the C# one semitone above the next octave's C.
		int white = octave * 12, black = octave * 12 + 13; // its C and the next octave's C#
		MainActivity.setVolume(white, 0f);
		MainActivity.setVolume(black, 0f);

		touch(MotionEvent.ACTION_DOWN, 0.8f, white);
		assertTrue(key(white).pressed);
		assertEquals(1f, MainActivity.getVolume(white), 0f);

		touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0.6f, white, black);
		assertTrue(key(white).pressed && key(black).pressed);
		// The neighbours of the black key stay up, so only the key under the finger is hit.
		assertFalse(key(black - 1).pressed || key(black + 1).pressed);
		assertEquals(1f, MainActivity.getVolume(black), 0f);

		// Lifting pointer 0 releases the white key, whose volume starts fading below 1 while the
		// black key holds.
		touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), 0.6f, white, black);
		assertFalse(key(white).pressed);
		assertTrue(key(black).pressed);
		assertTrue(MainActivity.getVolume(white) < 1f);
		assertEquals(1f, MainActivity.getVolume(black), 0f);

		touch(MotionEvent.ACTION_UP, 0.6f, black);
		assertFalse(key(black).pressed);
		assertFadesOut(white);
		assertFadesOut(black);

		// A finger sliding off a black key down into the white keys' lower part lets it go.
		PianoKeyView sharp = key(white + 1);
		int[] at = new int[2];
		PianoView.instance.getLocationInWindow(at);
		float x = at[0] + sharp.getLeft() + sharp.getWidth() / 2f - PianoView.instance.getScrollX();
		float y = at[1] + PianoView.instance.getHeight() - 10;
		View window = TestApp.controller.get().getWindow().getDecorView();
		// The finger lands near the black key's lower end, then moves to the piano's bottom edge,
		// where only the white key lies.
		PanelTest.touch(window, MotionEvent.ACTION_DOWN, x, at[1] + sharp.getBottom() - 10);
		assertTrue(sharp.pressed);
		PanelTest.touch(window, MotionEvent.ACTION_MOVE, x, y);
		assertTrue(key(white).pressed);
		assertFalse(sharp.pressed);
		PanelTest.touch(window, MotionEvent.ACTION_UP, x, y);
	}

	// Note on/off, control changes and pitch bend from a MIDI keyboard.
	@Test
	public void midiNotesControlsAndBendReachKeysMenusAndWheel() throws Exception {
		MainActivity activity = start();
		// The octave count is saved, so finally can restore it.
		int octaves = PianoView.getOctaveCount(0);
		PianoView.setOctave(0, 4);
		try {
			MainActivity.setVolume(24, 0f);
			// With 4 of the 7 octaves shown, the lowest three (36 notes) are cut, so note 60 lands
			// on key 24.
			activity.onMidiNoteOn(null, 0, 0, 60, 100);
			// idle() lets the callback's queued work reach the keys before they are checked.
			TestApp.idle();
			assertTrue(key(24).pressed);
			assertEquals(1f, MainActivity.getVolume(24), 0f);
			activity.onMidiNoteOff(null, 0, 0, 60, 0);
			TestApp.idle();
			assertFalse(key(24).pressed);
			assertFadesOut(24);
		} finally {
			PianoView.setOctave(0, octaves);
		}

		// 100 steps forward and 101 back, at 127 only: four steps reach the volume menu (4).
		ControlMenuView menu = ControlMenuView.instance;
		// Only value 127 steps: five forwards and one back net four, so menu 4 opens, and the two
		// calls below with other values move nothing.
		for (int control : new int[] {100, 100, 100, 100, 101, 100}) activity.onMidiControlChange(null, 0, 0, control, 127);
		activity.onMidiControlChange(null, 0, 0, 100, 64);
		activity.onMidiControlChange(null, 0, 0, 101, 0);
		TestApp.idle();
		assertEquals(View.VISIBLE, menu.menuPanels[4].getVisibility());
		assertEquals(View.INVISIBLE, menu.menuPanels[3].getVisibility());
		assertEquals(View.INVISIBLE, menu.menuPanels[5].getVisibility());

		// 13 moves the open menu's slider 2 to the value as a percentage; 25 moves the wheel.
		SeekBar slider = ((SettingsPanelBase) menu.menuPanels[4]).sliders[2];
		// A control ending in 0 names no slot and changes nothing.
		activity.onMidiControlChange(null, 0, 0, 13, 50);
		activity.onMidiControlChange(null, 0, 0, 25, 0);
		activity.onMidiControlChange(null, 0, 0, 10, 90);
		TestApp.idle();
		assertEquals(slider.getMax() / 2, slider.getProgress());
		assertEquals("-1.00", activity.commaValueView.getText().toString());

		// 16383, the top of the 14-bit range, shows 1.00; 8192, its center, shows 0.00; and 0
		// shows -1.00.
		activity.onMidiPitchWheel(null, 0, 0, 16383);
		assertEquals("1.00", activity.commaValueView.getText().toString());
		activity.onMidiPitchWheel(null, 0, 0, 8192);
		assertEquals("0.00", activity.commaValueView.getText().toString());
		activity.onMidiPitchWheel(null, 0, 0, 0);
		assertEquals("-1.00", activity.commaValueView.getText().toString());
	}

	// Dragging the wheel shows the bend and springs back; setMidiValue does the same.
	@Test
	public void wheelDragAndMidiValueShowTheBend() throws Exception {
		MainActivity activity = start();
		View wheel = activity.pitchWheel;
		int[] at = new int[2];
		wheel.getLocationInWindow(at);
		View window = activity.getWindow().getDecorView();
		float x = at[0] + wheel.getWidth() / 2f;
		// A press at the wheel's middle shows no bend. Moving a quarter-height up gives 0.50, and
		// reaching the bottom gives -1.00.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, at[1] + wheel.getHeight() / 2f, 0));
		assertEquals("0.00", activity.commaValueView.getText().toString());
		window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, at[1] + wheel.getHeight() / 4f, 0));
		assertEquals("0.50", activity.commaValueView.getText().toString());
		window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, at[1] + wheel.getHeight(), 0));
		assertEquals("-1.00", activity.commaValueView.getText().toString());
		// Lifting the finger springs the wheel back to 0.00.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, at[1] + wheel.getHeight(), 0));
		assertEquals("0.00", activity.commaValueView.getText().toString());

		activity.pitchWheel.setMidiValue(-0.25f);
		assertEquals("-0.25", activity.commaValueView.getText().toString());
	}

	// A key or an octave per click, stopping at both ends; the octave bar and the shown
	// octaves follow.
	@Test
	public void scrollButtonsMoveKeyboardAndStopAtBothEnds() throws Exception {
		start();
		ControlPanel panel = ControlPanel.instance;
		PianoView piano = PianoView.instance;
		View left = (View) TestApp.field(panel, "scrollLeftButton"), right = (View) TestApp.field(panel, "scrollRightButton");
		View fastLeft = (View) TestApp.field(panel, "scrollLeftFastButton"), fastRight = (View) TestApp.field(panel, "scrollRightFastButton");
		Object bar = TestApp.field(panel, "octaveBar");
		// end is the largest scroll; it must exceed one octave, so the fast steps below are not
		// clamped.
		int keyWidth = piano.getKeyWidth(), end = piano.getPianoWidth() - piano.getWidth();
		assertTrue(keyWidth > 0 && end > 7 * keyWidth);

		int x = piano.getScrollX();
		// A slow click moves one key width and a fast click seven, one octave of white keys.
		Object[][] steps = {{right, keyWidth}, {left, -keyWidth}, {fastRight, 7 * keyWidth}, {fastLeft, -7 * keyWidth}};
		for (Object[] step : steps) {
			TestApp.tap((View) step[0]);
			x += (Integer) step[1];
			assertEquals(x, piano.getScrollX());
			// The leftmost key is the scroll divided by the key width, and the octave bar's range
			// follows the shown keys.
			assertEquals(x / keyWidth, piano.getLeftScrollKey());
			assertEquals(piano.getLeftScrollKey(), (int) TestApp.<Integer>field(bar, "rangeStart"));
			assertEquals(piano.getRightScrollKey(), (int) TestApp.<Integer>field(bar, "rangeEnd"));
		}

		// Ten fast clicks overshoot, and one more slow click shows the scroll staying at 0.
		for (int i = 0; i < 10; i++) TestApp.tap(fastLeft);
		TestApp.tap(left);
		assertEquals(0, piano.getScrollX());
		assertEquals(0, (int) TestApp.<Integer>field(bar, "rangeStart"));
		assertEquals(View.VISIBLE, key(0).getVisibility());
		// At the left end, the last key is out of view and hidden.
		assertEquals(View.INVISIBLE, key(piano.getOctaveCount() * 12 - 1).getVisibility());

		for (int i = 0; i < 10; i++) TestApp.tap(fastRight);
		TestApp.tap(right);
		assertEquals(end, piano.getScrollX());
		assertEquals(piano.getKeyCount() - 1, (int) TestApp.<Integer>field(bar, "rangeEnd"));
		assertEquals(View.INVISIBLE, key(0).getVisibility());
		assertEquals(View.VISIBLE, key(piano.getOctaveCount() * 12 - 1).getVisibility());
	}

	// Visible keys stay within 7 and the selected instrument's white keys.
	@Test
	public void visibleKeysClampBetweenSevenAndKeyCount() throws Exception {
		start();
		ControlPanel panel = ControlPanel.instance;
		PianoView piano = PianoView.instance;
		int screen = panel.getWidth(), octaves = PianoView.getOctaveCount(0);
		// A request for 3 keys clamps up to 7. The key width is the panel width divided by the
		// visible count, rounded down.
		assertEquals(7, panel.setVisibleKeys(3));
		assertEquals(screen / 7, piano.getKeyWidth());
		assertEquals(20, panel.setVisibleKeys(20));
		assertEquals(screen / 20, piano.getKeyWidth());
		// The upper bound is seven white keys per octave, so 4 octaves allow 28.
		assertEquals(octaves * 7, panel.setVisibleKeys(1000));
		PianoView.setOctave(0, 4);
		try {
			assertEquals(28, panel.setVisibleKeys(1000));
			assertEquals(screen / 28, piano.getKeyWidth());
		} finally {
			PianoView.setOctave(0, octaves);
		}
	}

	// Pressure -> velocity: nothing recorded plays at 100; the largest pressure is kept and
	// persisted and scales the velocity with the touch sensitivity.
	@Test
	public void pressureSetsVelocityAndNoPressurePlaysAt100() throws Exception {
		start();
		int note = PianoView.instance.getCurrentOctave() * 12 + 4;
		// maxPressure is reset, so the touch at zero pressure shows that nothing gets recorded.
		PianoKeyView.maxPressure = 0f;
		touch(MotionEvent.ACTION_DOWN, 0f, note);
		assertTrue(key(note).pressed);
		assertEquals(0f, PianoKeyView.maxPressure, 0f);
		// With no pressure recorded, the velocity is 100 whatever the sensitivity.
		assertEquals(100, PianoKeyView.pressureToVelocity(0f, 5));
		touch(MotionEvent.ACTION_UP, 0f, note);

		touch(MotionEvent.ACTION_DOWN, 1f, note);
		touch(MotionEvent.ACTION_UP, 1f, note);
		touch(MotionEvent.ACTION_DOWN, 0.5f, note);
		touch(MotionEvent.ACTION_UP, 0.5f, note);
		// Of the pressures 1 and 0.5, the larger is kept and written to the preferences.
		assertEquals(1f, PianoKeyView.maxPressure, 0f);
		assertEquals(1f, PianoKeyView.prefs.getFloat(PianoKeyView.maxPressurePrefKey, 0f), 0f);
		assertEquals(50, PianoKeyView.pressureToVelocity(1f, 5));
		assertEquals(37, PianoKeyView.pressureToVelocity(0.5f, 5));
		assertEquals(25, PianoKeyView.pressureToVelocity(0.5f, 10));
		assertEquals(50, PianoKeyView.pressureToVelocity(0f, 0));
	}

	// MIDI note -> key: the octaves not shown are cut from below; notes above wrap once, notes
	// below the keyboard are dropped.
	@Test
	public void midiNotesMapOntoTheShownOctaves() throws Exception {
		MainActivity activity = start();
		int octaves = PianoView.getOctaveCount(0);
		PianoView.setOctave(0, 4);
		try {
			// With 4 octaves, 36 notes are cut. Note 90 gives 54, which is past the 48 keys and
			// wraps once to key 6; note 30 gives -6 and is dropped.
			activity.onMidiNoteOn(null, 0, 0, 90, 100);
			activity.onMidiNoteOn(null, 0, 0, 30, 100);
			TestApp.idle();
			for (int k = 0; k < 48; k++) assertEquals("key " + k, k == 6, key(k).pressed);
			activity.onMidiNoteOff(null, 0, 0, 90, 0);
			TestApp.idle();
			assertFalse(key(6).pressed);

			// With 7 octaves nothing is cut, so note 60 is key 60.
			PianoView.setOctave(0, 7);
			activity.onMidiNoteOn(null, 0, 0, 60, 100);
			TestApp.idle();
			assertTrue(key(60).pressed);
			activity.onMidiNoteOff(null, 0, 0, 60, 0);
			TestApp.idle();
			assertFalse(key(60).pressed);
		} finally {
			PianoView.setOctave(0, octaves);
		}
	}

	// Octaves: setOctave and the octave scrolls stay within the selected instrument's octaves.
	@Test
	public void octaveScrollClampsAtBothEnds() throws Exception {
		start();
		PianoView piano = PianoView.instance;
		// An octave spans seven white keys.
		int octaves = PianoView.getOctaveCount(0), octaveWidth = 7 * piano.getKeyWidth();
		PianoView.setOctave(0, 4);
		try {
			// end is the largest scroll over 4 octaves.
			int end = 4 * octaveWidth - piano.getWidth();
			// Asking for octave 9 clamps to end, and the current octave is end / octaveWidth,
			// rounded down.
			piano.setOctave(9);
			assertEquals(end / octaveWidth, piano.getCurrentOctave());
			assertEquals(end, piano.getScrollX());
			// At the right end, another right scroll leaves the position at end, while a left
			// scroll moves back a full octave.
			assertEquals(end, piano.scrollOctaveRight());
			assertEquals(end - octaveWidth, piano.scrollOctaveLeft());
			// A negative octave clamps to 0, where a left scroll stays at 0 and a right scroll
			// moves to octave 1.
			piano.setOctave(-2);
			assertEquals(0, piano.getCurrentOctave());
			assertEquals(0, piano.getScrollX());
			assertEquals(0, piano.scrollOctaveLeft());
			assertEquals(octaveWidth, piano.scrollOctaveRight());
			assertEquals(1, piano.getCurrentOctave());
		} finally {
			PianoView.setOctave(0, octaves);
		}
	}
}
