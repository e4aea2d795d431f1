package com.dortalix.soundfontpiano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the app as a user does (storage, audio and phone permissions granted) and lays its window
// out at 1920x1080 landscape.
final class TestApp {
	static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.READ_PHONE_STATE};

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
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	// Clicks one of ControlPanel's buttons by its field name.
	static void click(String button) throws Exception {
		((View) field(ControlPanel.instance, button)).performClick();
		idle();
	}

	static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 1920, 1080);
	}
}
