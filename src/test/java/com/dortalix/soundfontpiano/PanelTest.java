/*
 * Robolectric tests that start the app through TestApp and drive its rhythm style list, tempo knob
 * and settings panels with synthetic touches and clicks. They then check the state that reaches
 * RhythmPlayer, PianoView, the three players and the default shared preferences. The helpers reach
 * singletons such as ControlPanel.instance and ControlMenuView.instance, so every test calls
 * TestApp.start before using them. touch only dispatches an event, so callers idle the main looper
 * themselves; drag and menu idle for them.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


// Rhythm styles and settings panels, and the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

	/**
	 * Builds one event with down time, event time and meta state all 0, dispatches it straight to
	 * the view, then recycles it back to the event pool.
	 */
	static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// Drags a vertical slider to the given share of its range (0 bottom, 1 top).
	static void drag(ProgressSlider s, float share) {
		// The track length is the height less paddingLeft and paddingRight. For example, a height
		// of 200 with 10 on each side gives 180, and a share of 0.5 then gives y = 200 - 10 - 90 =
		// 100.
		float length = s.getHeight() - s.getPaddingLeft() - s.getPaddingRight();
		float y = s.getHeight() - s.getPaddingLeft() - share * length;
		// Down, move and up at the same y make one complete gesture, so the slider settles on that
		// spot; the idle then runs whatever it posted.
		touch(s, MotionEvent.ACTION_DOWN, 1, y);
		touch(s, MotionEvent.ACTION_MOVE, 1, y);
		touch(s, MotionEvent.ACTION_UP, 1, y);
		TestApp.idle();
	}

	// Touches share panel button 1..15 (the menu's icons).
	static void menu(int button) {
		// The buttons array is zero-based, so button 1 is element 0.
		touch(ControlMenuView.instance.sharePanel.buttons[button - 1], MotionEvent.ACTION_DOWN, 1, 1);
		TestApp.idle();
	}

	/**
	 * searchField is read by reflection and its text set; the idle lets the list filter apply
	 * before the caller counts rows.
	 */
	static void search(String text) throws Exception {
		((EditText) TestApp.field(ControlPanel.instance, "searchField")).setText(text);
		TestApp.idle();
	}

	/**
	 * Matches on the ending " " + title, so the numbered prefix such as "001 " is skipped. The
	 * first match in list order wins, and -1 means no rhythm matched.
	 */
	static int indexOf(String title) {
		RhythmPlayer rp = RhythmPlayer.instance;
		for (int i = 0; i < rp.rhythms.size(); i++)
			if (rp.rhythms.get(i).displayName.endsWith(" " + title)) return i;
		return -1;
	}

	@Test
	public void styleJob() throws Exception {
		MainActivity app = TestApp.start();
		ControlPanel cp = ControlPanel.instance;
		ControlMenuView menu = ControlMenuView.instance;
		RhythmPlayer rp = RhythmPlayer.instance;
		ListView list = cp.styleList;
		// After start the style list beside the menu shows every rhythm and the knob its disc.
		assertEquals(rp.rhythms.size(), list.getCount());
		assertTrue(list.getChildCount() > 0);
		float[] m = new float[9];
		cp.tempoKnob.getImageMatrix().getValues(m);
		// m[0] and m[3] are the matrix's x scale and y skew, so their hypot is the horizontal
		// scale whatever the rotation; above 0.1 means the disc is drawn at a visible size.
		assertTrue(Math.hypot(m[0], m[3]) > 0.1);

		TestApp.click("styleButton");
		assertEquals(View.VISIBLE, menu.rhythmPanel.getVisibility());

		search("vahde");
		// The lowercase query still finds the capitalised "Vahde" names, so the filter ignores
		// case.
		assertEquals(10, list.getCount());
		for (int i = 0; i < list.getCount(); i++)
			assertTrue(((String) list.getItemAtPosition(i)).contains("Vahde"));
		assertTrue(list.getChildCount() > 0);

		// Row 0 is Vahde 01: its raw resource's range reaches the engine and it plays.
		AssetFileDescriptor fd = app.getResources().openRawResourceFd(R.raw.vahde_01);
		TestApp.tapRow(list, 0);
		// The engine receives the resource's start offset and length inside the package, not a
		// copy of its bytes.
		assertArrayEquals(new long[] {fd.getStartOffset(), fd.getLength()}, rp.rawRange);
		assertEquals(indexOf("Vahde 01"), (int) TestApp.field(rp, "currentIndex"));
		assertEquals(2393, rp.rhythms.get(indexOf("Vahde 01")).getStartTime(), 0);
		// The same row again stops it.
		TestApp.tapRow(list, 0);
		assertEquals(-1, (int) TestApp.field(rp, "currentIndex"));
		// A row of the style panel's own list plays that style.
		TestApp.tapRow(menu.rhythmPanel.list, 2);
		assertEquals(2, (int) TestApp.field(rp, "currentIndex"));

		// Turning the knob to its top sets 125 bpm; the tempo panel shows it.
		RotaryKnob knob = cp.tempoKnob;
		// Presses at the top centre and moves three times in place before lifting. The slider
		// value 75 matches the tempo rule below: progress is bpm minus 50, so 125 bpm gives 75,
		// and tempoRatio is 125 / 100.
		touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() / 2f, 1);
		for (int i = 0; i < 3; i++)
			touch(knob, MotionEvent.ACTION_MOVE, knob.getWidth() / 2f, 1);
		touch(knob, MotionEvent.ACTION_UP, knob.getWidth() / 2f, 1);
		TestApp.idle();
		assertEquals(125, rp.tempo);
		assertEquals(1.25f, rp.tempoRatio, 1e-6);
		assertEquals(View.VISIBLE, menu.tempoPanel.getVisibility());
		assertEquals(75, menu.tempoPanel.sliders[0].getProgress());
	}

	@Test
	public void settingsJob() throws Exception {
		MainActivity app = TestApp.start();
		ControlMenuView menu = ControlMenuView.instance;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Share button i opens menuPanels[i], so panel indices follow the button numbers.
		for (int i = 1; i <= 8; i++) {
			menu(i);
			assertEquals(View.VISIBLE, menu.menuPanels[i].getVisibility());
		}
		TestApp.click("menuButton");
		assertEquals(View.VISIBLE, menu.menuPanels[0].getVisibility());
		// Each scrollUp moves to the next panel, from 0 through 10, and one scrollDown then steps
		// back to 9.
		for (int i = 1; i <= 10; i++) {
			TestApp.click("scrollUpButton");
			assertEquals(View.VISIBLE, menu.menuPanels[i].getVisibility());
		}
		TestApp.click("scrollDownButton");
		assertEquals(View.VISIBLE, menu.menuPanels[9].getVisibility());

		// Keyboard panel: touch sensitivity to its top reaches the keyboard and is kept.
		menu(3);
		drag(menu.visibleKeysPanel.sliders[2], 1);
		assertEquals(10, PianoView.instance.getTouchSensitivity());
		// The -1 default makes a missing key fail the check instead of passing on a default.
		assertEquals(10, prefs.getInt("PREF_TOUCHSENSITIVITY", -1));

		// Tempo panel: 100 on the slider is 150 bpm; plus and minus step by 10; reset gives 100 bpm.
		menu(2);
		// A share of 100/150 lands on progress 100, so the slider's top is 150. The player gets
		// 100 + 50 = 150 bpm, while the preference keeps the progress 100.
		drag(menu.tempoPanel.sliders[0], 100 / 150f);
		assertEquals(150, RhythmPlayer.instance.tempo);
		assertEquals(100, prefs.getInt("PREF_TEMPO", -1));
		TestApp.click("plusButton");
		assertEquals(160, RhythmPlayer.instance.tempo);
		TestApp.click("minusButton");
		TestApp.click("minusButton");
		assertEquals(140, RhythmPlayer.instance.tempo);
		// Reset returns to 100 bpm, which is stored as progress 50.
		TestApp.click("resetButton");
		assertEquals(100, RhythmPlayer.instance.tempo);
		assertEquals(50, prefs.getInt("PREF_TEMPO", -1));
		// Transpose +2 reaches the players, the main bank's included (its samples are rebuilt).
		drag(menu.tempoPanel.sliders[1], 14 / 24f);
		assertEquals(14, SoundfontApplication.instance.getMainPlayer().pitchIndex);
		assertEquals(14, SoundfontApplication.instance.getSf2Player().pitchIndex);
		assertEquals(14, SoundfontApplication.instance.getKmpPlayer().pitchIndex);
		// The main player rebuilds its samples off the main thread, so the test waits for busy to
		// clear; the poll has no upper bound.
		Thread.sleep(300);
		while (SoundfontApplication.instance.getMainPlayer().busy) Thread.sleep(50);
		// The players of the other banks hand the engine nothing.
		assertEquals(-1, (int) TestApp.<Integer>field(SoundfontApplication.instance.getSf2Player(), "lastPlayedInstrument"));
		assertEquals(-1, (int) TestApp.<Integer>field(SoundfontApplication.instance.getKmpPlayer(), "lastPlayedInstrument"));
	}

	@Test
	public void settingsRules() throws Exception {
		TestApp.start();
		ControlMenuView menu = ControlMenuView.instance;
		// Display value = (progress + offset) / scale; scales of 10 and up show a fraction.
		SettingsPanelBase tempo = menu.tempoPanel, keys = menu.visibleKeysPanel, echo = menu.echoPanel;
		// These three calls cover a negative value, a fraction on a small slider and a large scale
		// that turns 1500 into 1.5.
		tempo.setSliderProgress(2, 0);
		assertEquals(-3, tempo.displayValues[2], 0);
		assertEquals("-3", tempo.valueLabels[2].getText().toString());
		keys.setSliderProgress(1, 4);
		assertEquals("0.5", keys.valueLabels[1].getText().toString());
		echo.setSliderProgress(3, 1500);
		assertEquals(1.5f, echo.displayValues[3], 0);

		// Plus and minus step the last touched slider and snap to its step; the top clamps to max.
		menu(2);
		// After a drag to 37, minus lands on 20 and plus on 30, so the steps stay on multiples of
		// 10 once snapped.
		drag(tempo.sliders[0], 37 / 150f);
		assertEquals(37, tempo.sliders[0].getProgress());
		TestApp.click("minusButton");
		assertEquals(20, tempo.sliders[0].getProgress());
		TestApp.click("plusButton");
		assertEquals(30, tempo.sliders[0].getProgress());
		menu(6);
		// The share is measured over a 1750 span above the minimum 125, so 1850 sits 25 under
		// 1875, which is where plus stops.
		drag(echo.sliders[3], (1850 - 125) / 1750f);
		assertEquals(1850, echo.sliders[3].getProgress());
		TestApp.click("plusButton");
		assertEquals(1875, echo.sliders[3].getProgress());

		// Echo bpm and beats keep their minimums (60 and 125), under minus and reset too.
		drag(echo.sliders[1], 0);
		assertEquals(60, echo.sliders[1].getProgress());
		assertEquals(60, echo.displayValues[1], 0);
		TestApp.click("minusButton");
		assertEquals(60, echo.sliders[1].getProgress());
		drag(echo.sliders[3], 0);
		assertEquals(125, echo.sliders[3].getProgress());
		// Reset brings the last touched slider, beats, to 1000, and bpm stays at its minimum of
		// 60.
		TestApp.click("resetButton");
		assertEquals(60, echo.sliders[1].getProgress());
		assertEquals(1000, echo.sliders[3].getProgress());
	}

	@Test
	public void rhythmRules() throws Exception {
		TestApp.start();
		RhythmPlayer rp = RhythmPlayer.instance;
		ListView list = ControlPanel.instance.styleList;
		// Names are numbered from 001 in list order.
		assertEquals("001 BBC Theme", list.getItemAtPosition(0));
		// Search ignores case; a click maps the filtered row back to the rhythm's own index.
		search("HALK VAHDE");
		assertEquals(4, list.getCount());
		// Filtered row 2 is the third match, and the click resolves it to that rhythm's index in
		// the full list, not to 2.
		TestApp.tapRow(list, 2);
		assertEquals(indexOf("Halk Vahde 03"), (int) TestApp.field(rp, "currentIndex"));
		// The style panel lists every rhythm whatever the search: its row 1 is rhythm 1.
		TestApp.click("styleButton");
		ListView panel = ControlMenuView.instance.rhythmPanel.list;
		// The style panel's list is never filtered, so its row positions equal rhythm indices even
		// while the search is active.
		TestApp.tapRow(panel, 1);
		assertEquals(1, (int) TestApp.field(rp, "currentIndex"));
		search("no such style");
		assertEquals(0, list.getCount());
		// An empty search lists every rhythm again, each at its own index.
		search("");
		assertEquals(rp.rhythms.size(), list.getCount());
		// With the search cleared, row 3 is again rhythm 3, so the position mapping resets along
		// with the rows.
		TestApp.tapRow(list, 3);
		assertEquals(3, (int) TestApp.field(rp, "currentIndex"));
	}
}
