/*
 * Resolves the launcher activity from the package manager instead of naming a class, then reuses
 * TestApp's permission list and layout so this run sees the app as the tests do. After drawing, it
 * reads the static InstrumentListView.instance and ControlPanel.instance, so those reads must stay
 * after setup and the looper idle.
 */
package com.dortalix.soundfontpiano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// The README's start command (mvn -q test -Dtest=StartApp): launches the manifest's launcher
// activity, lays its window out at 1920x1080 landscape, writes target/screenshot.png and prints
// what loaded. Its name keeps it out of the plain test run (native graphics is another sandbox).
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Null when the manifest declares no launcher activity, in which case the next line throws
		// and the run fails.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends android.app.Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		// Granted before the activity is built so that its creation already finds them granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestApp.PERMISSIONS);
		android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the tasks that setup posted to the paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
		TestApp.layout(activity);
		View decor = activity.getWindow().getDecorView();
		// Matches the size TestApp.layout forces, so change both together.
		Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started: " + activity.getClass().getName());
		ItemAdapter bank = InstrumentListView.instance.instrumentAdapter;
		for (int i = 0; i < bank.getCount(); i++) System.out.println("main bank instrument " + i + ": " + bank.getItem(i));
		System.out.println("selected instrument: " + ControlPanel.instance.getSelectedInstrument());
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
