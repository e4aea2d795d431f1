/*
 * start() keeps the activity's controller, which idle() needs to lay the window out again after
 * each looper run. The tap helpers call idle() first so hit tests see current bounds. settle()
 * alternates idle() with joining each player's worker thread, which it reads with field() as
 * click() reads buttons.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

// Starts the app as a user does (storage, audio and phone permissions granted) and lays its window
// out at 1920x1080 landscape.
final class TestApp {
	static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE};

	/**
	 * Null until start() runs; while null, idle() only runs the looper.
	 */
	static ActivityController<MainActivity> controller;

	static MainActivity start() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	// Runs what the main looper holds, then lays the window out again at the screen's size.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		if (controller != null) layout(controller.get());
	}

	// Waits for the players' loading threads, running what they post to the main looper.
	static void settle() throws Exception {
		SoundfontApplication app = SoundfontApplication.instance;
		// join does not throw on timeout, so a worker still loading after 3 rounds of 20 s per
		// player (up to 180 s in all) goes unreported.
		for (int round = 0; round < 3; round++) {
			idle();
			for (PianoPlayer p : new PianoPlayer[]{app.getMainPlayer(), app.getSf2Player(), app.getKmpPlayer()}) {
				Thread t = field(p, "worker");
				if (t != null) t.join(20000);
			}
		}
		idle();
	}

	// A field of the app's own objects, private ones included.
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// Only the object's own class is searched, so an inherited field throws
		// NoSuchFieldException.
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	// Taps one of ControlPanel's buttons by its field name.
	static void click(String button) throws Exception {
		tap(field(ControlPanel.instance, button));
	}

	// Taps a view as a finger does: down and up at the centre of its part on screen, dispatched
	// through its window.
	static void tap(View view) {
		idle();
		android.graphics.Rect shown = new android.graphics.Rect();
		// Fails the test rather than touching outside the view when it or an ancestor is hidden or
		// it is wholly clipped.
		assertTrue("not on screen", view.isShown() && view.getGlobalVisibleRect(shown));
		// For example, a visible rect from 100,200 to 300,260 gives 200,230.
		float x = shown.exactCenterX(), y = shown.exactCenterY();
		long now = SystemClock.uptimeMillis();
		// Sent from the root so hit testing applies: a view lying on top of the target gets the
		// touch instead.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the paused clock so the click the view posts and its delayed pressed-state
		// reset both run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		idle();
	}

	// Taps a row of a list where the screen shows it; the rows on screen must be the adapter's.
	static void tapRow(AbsListView list, int position) {
		idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first + list.getChildCount() <= list.getAdapter().getCount());
		// Compares each on-screen text row with a view the adapter builds anew, so stale rows fail
		// here instead of tapping the wrong item.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof TextView) assertEquals(((TextView) list.getAdapter().getView(first + i, null, list)).getText().toString(),
					((TextView) list.getChildAt(i)).getText().toString());
		// For example, first visible 5 and position 7 give child 2; a row that is off screen makes
		// getChildAt return null.
		View row = list.getChildAt(position - first);
		assertNotNull("row " + position + " is not on screen", row);
		tap(row);
	}

	static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// EXACTLY specs force 1920x1080 whatever display size Robolectric reports, and laying out
		// at 0,0 makes global rects window coordinates.
		decor.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1920, 1080);
	}
}
