/*
 * Tests for the maqam scale panel. Choosing a scale in its spinner gives each of the 12 keys a
 * comma count on the panel's keyboard and the matching pitch factor in all three players. The
 * comma bar edits one key, and reset clears them all. User scales are added, saved and deleted
 * through the panel's buttons, and calling open again restarts the app, so the checks that follow
 * a restart read what was kept.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Maqam scales, the comma-to-pitch factor and the user scales kept across starts.
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
	// One comma is 1/9 of a whole tone: the frequency factor 2^(2/108).
	static final double COMMA = Math.pow(2, 1 / 54.0) - 1;

	static ScalePanel open() {
		TestApp.start();
		// Share button 1 opens the scale panel.
		PanelTest.menu(1);
		return ScalePanel.instance;
	}

	static void choose(ScalePanel sp, int position) {
		TestApp.tap(sp.scaleSpinner);
		// the popup's list is scrolled to the row, as a finger would, then the row is tapped
		ListView rows = sp.scaleSpinner.popup.getListView();
		// Selecting first scrolls the row into the popup, so the list has a child view at that
		// position to tap.
		rows.setSelection(position);
		TestApp.tapRow(rows, position);
	}

	/**
	 * Keys run from 0 to 11, with 0 as C, 2 as D, 4 as E, 9 as A and 11 as B in these tests.
	 */
	static void tap(ScalePanel sp, int key) {
		PanelTest.touch(sp.keyboard.keys[key], MotionEvent.ACTION_DOWN, 5, 5);
		TestApp.idle();
	}

	static void click(View v) {
		TestApp.tap(v);
	}

	static String text(int id) {
		return MainActivity.instance.getString(id);
	}

	static PianoPlayer[] players() {
		SoundfontApplication app = SoundfontApplication.instance;
		return new PianoPlayer[] {app.getMainPlayer(), app.getSf2Player(), app.getKmpPlayer()};
	}

	@Test
	public void scaleJob() throws Exception {
		ScalePanel sp = open();
		assertEquals(View.VISIBLE, sp.getVisibility());
		// Hicaz (3): B four commas down, C four up, on the keyboard and in every player.
		choose(sp, 3);
		assertEquals(text(R.string.hicaz), sp.scaleSpinner.getText().toString());
		assertEquals(-4, sp.keyboard.getKeyComma(11));
		assertEquals(4, sp.keyboard.getKeyComma(0));
		for (PianoPlayer p : players()) {
			assertEquals(1 - 4 * COMMA, p.pitchGains[11], 1e-9);
			assertEquals(1 + 4 * COMMA, p.pitchGains[0], 1e-9);
		}
		// Tapping D gives it two commas; the comma bar then sets five; the selection is "User".
		tap(sp, 2);
		assertEquals(2, sp.keyboard.getKeyComma(2));
		SeekBar bar = sp.commaSeekBar;
		// The press sits 14/18 of the way along the track. With 18 steps from -9 to +9, step 14 is
		// 14 - 9 = 5 commas, shown as "5/9".
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 14 / 18f;
		PanelTest.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		PanelTest.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		TestApp.idle();
		assertEquals(5, sp.keyboard.getKeyComma(2));
		assertEquals("5/9", sp.valueLabel.getText().toString());
		for (PianoPlayer p : players())
			assertEquals(1 + 5 * COMMA, p.pitchGains[2], 1e-9);
		// Editing a key switches the selection to index 1, the "User" entry.
		assertEquals(1, sp.selectedIndex);
		assertEquals(text(R.string.user), sp.scaleSpinner.getText().toString());
		// The reset button clears every comma, on the keyboard and in every player.
		TestApp.click("resetButton");
		assertEquals(0, sp.keyboard.getKeyComma(2));
		for (PianoPlayer p : players())
			for (int k = 0; k < 12; k++) assertEquals(1.0, p.pitchGains[k], 0);
	}

	@Test
	public void commaFactor() {
		TestApp.start();
		PianoPlayer p = SoundfontApplication.instance.getMainPlayer();
		p.setPitchGain(7, 1);
		assertEquals(Math.pow(2, 1 / 54.0), p.pitchGains[7], 1e-12);
		p.setPitchGain(7, -9);
		assertEquals(1 - 9 * COMMA, p.pitchGains[7], 1e-12);
		// Setting key 7 leaves its neighbour at 1.0, so each key has its own factor.
		assertEquals(1.0, p.pitchGains[6], 0);
		p.setPitchGain(7, 0);
		assertEquals(1.0, p.pitchGains[7], 0);
	}

	@Test
	public void userScalesPersist() {
		ScalePanel sp = open();
		int seeded = sp.scaleSet.getScaleCount();
		// The seeded set holds 29 scales; user scales are appended after them.
		assertEquals(29, seeded);
		// An empty name is refused with a toast.
		click(sp.addButton);
		click(sp.confirmButton);
		assertEquals("Please enter Scale Name", ShadowToast.getTextOfLatestToast());
		assertEquals(seeded, sp.scaleSet.getScaleCount());
		// Add "Mine" from the keyboard (E at two commas), then edit A and save.
		tap(sp, 4);
		click(sp.addButton);
		sp.nameEdit.setText("Mine");
		click(sp.confirmButton);
		assertEquals(seeded + 1, sp.scaleSet.getScaleCount());
		assertEquals("Mine", sp.scaleSpinner.getText().toString());
		tap(sp, 9);
		click(sp.saveButton);
		// A seeded scale is neither saved over nor deleted.
		choose(sp, 3);
		tap(sp, 5);
		click(sp.saveButton);
		choose(sp, 3);
		click(sp.deleteButton);
		assertEquals(seeded + 1, sp.scaleSet.getScaleCount());

		sp = open();
		assertEquals(seeded + 1, sp.scaleSet.getScaleCount());
		// The user scale sits right after the seeded ones, with both E and A kept at two commas.
		Scale mine = sp.scaleSet.getScale(seeded);
		assertEquals("Mine", mine.getName());
		assertEquals(2, mine.getNote(4));
		assertEquals(2, mine.getNote(9));
		Scale hicaz = sp.scaleSet.getScale(3);
		assertEquals(4, hicaz.getNote(0));
		assertEquals(0, hicaz.getNote(5));
		assertEquals(0, sp.scaleSet.getScale(1).getNote(5));
		// Deleting the user scale is kept across a start too; the scale moving into its place loads.
		choose(sp, seeded);
		assertTrue(sp.deleteButton.isEnabled());
		assertEquals(2, sp.keyboard.getKeyComma(9));
		click(sp.addButton);
		sp.nameEdit.setText("Two");
		click(sp.confirmButton);
		// Deleting "Mine" moves "Two" into its index and disables the delete button. Choosing that
		// index again loads "Two" and enables the button, so the second delete removes it.
		choose(sp, seeded);
		click(sp.deleteButton);
		assertFalse(sp.deleteButton.isEnabled());
		choose(sp, seeded);
		assertEquals("Two", sp.scaleSpinner.getText().toString());
		click(sp.deleteButton);
		assertEquals(seeded, open().scaleSet.getScaleCount());
	}
}
