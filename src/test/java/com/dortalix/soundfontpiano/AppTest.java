/*
 * Robolectric tests that start MainActivity through the TestApp helpers and check what the
 * user-facing controls do. They cover which intents the menus and share buttons start, how the
 * exit dialog answers, that settings opens its screen, and how the first-start permission request
 * and its grant reload the recordings and soundfont. Started activities are read from the
 * activity's shadow queue after idling the main looper, so each check sees the intent of the last
 * tap.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Every share text must start with this, and it is also the web page the store link falls back
	 * to.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.dortalix.soundfontpiano";

	/**
	 * Idles first so posted click handling has run; the assertion makes a tap that starts nothing
	 * fail here.
	 */
	static Intent next(MainActivity activity) {
		TestApp.idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/**
	 * Checks only the action and the data, not the target component.
	 */
	static void assertView(String uri, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	/**
	 * The send intent's text must begin with STORE; the rest of the text is free.
	 */
	static void assertShareChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(STORE));
	}

	// The options menu's panel: the list of the window beside the activity's.
	static ListView menuPanel(MainActivity activity) {
		TestApp.idle();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		ListView items = null;
		// Roots other than the activity's decor view belong to other windows; the last one seen
		// wins, and its first child must be the menu's ListView.
		for (String name : windows.getViewRootNames()) {
			View root = windows.getRootView(name);
			if (root != activity.getWindow().getDecorView()) items = (ListView) ((ViewGroup) root).getChildAt(0);
		}
		// Both the adapter count and the laid-out rows are checked, so all four items can be
		// tapped.
		assertEquals(4, items.getCount());
		assertEquals(4, items.getChildCount());
		return items;
	}

	// Opens the options menu with the help button and taps an item of its panel (an item with a
	// submenu leaves the panel open).
	static Intent menuItem(MainActivity activity, int index) throws Exception {
		TestApp.click("helpButton");
		TestApp.tapRow(menuPanel(activity), index);
		// Returns the intent the tap started; next fails if there is none.
		return next(activity);
	}

	// The options menu (opened by the help button) and share panel buttons 9-15 start
	// their intents; the store page falls back to the web when no store app takes it.
	@Test
	public void menuHelpAndSharePanelStartIntents() throws Exception {
		MainActivity activity = TestApp.start();
		// Items 0 to 3 in order: the share chooser, the ads screen, the web page and the store
		// link.
		assertShareChooser(menuItem(activity, 0));
		assertEquals(AdsActivity.class.getName(), menuItem(activity, 1).getComponent().getClassName());
		assertView("http://www.pianoapps.example", menuItem(activity, 2));
		assertView("market://details?id=com.dortalix.soundfontpiano", menuItem(activity, 3));

		// no store app: the web page opens instead
		Application app = RuntimeEnvironment.getApplication();
		// The browser entry resolves only the web form of the store page, and checkActivities
		// makes starting an unresolved intent throw, so the store link fails and the app must
		// retry with the web page.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)), browser);
		shadowOf(app).checkActivities(true);
		try {
			assertView(STORE, menuItem(activity, 3));
		} finally {
			// Reset in finally so a failure here does not leave checking switched on for the rest
			// of the test.
			shadowOf(app).checkActivities(false);
		}

		ShareButtonsPanel panel = ControlMenuView.instance.sharePanel;
		// Indexed by tag - 9; the two null ends are checked in other ways.
		String[] expected = {null, "https://www.facebook.com/example.studio", "https://twitter.com/example_studio",
				"http://instagram.com/_u/example_studio", "http://www.pianoapps.example",
				"market://details?id=com.dortalix.soundfontpiano", null};
		for (int tag = 9; tag <= 15; tag++) {
			long now = SystemClock.uptimeMillis();
			// Buttons are counted from 0 and tags from 9; a single ACTION_DOWN at (5, 5) is enough
			// to fire a button.
			panel.buttons[tag - 1].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			Intent intent = next(activity);
			if (tag == 9) assertShareChooser(intent);
			else if (tag == 15) assertEquals(AdsActivity.class.getName(), intent.getComponent().getClassName());
			else assertView(expected[tag - 9], intent);
		}

		// on a new start the menu key opens the same menu
		TestApp.controller.pause().stop().destroy();
		// A fresh activity, after the first one was paused, stopped and destroyed, so the menu key
		// is tried on a new start.
		activity = TestApp.start();
		View window = activity.getWindow().getDecorView();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ListView items = menuPanel(activity);
		TestApp.tapRow(items, 0);
		assertShareChooser(next(activity));
		// closed with the back key, the menu opens again with the help button
		items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		items.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
		// Only the activity's window is left, which shows the menu panel really closed.
		assertEquals(1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		assertView("http://www.pianoapps.example", menuItem(activity, 2));
	}

	// The exit button and back ask; no keeps the activity, yes finishes it.
	@Test
	public void exitDialogNoKeepsYesFinishes() throws Exception {
		MainActivity activity = TestApp.start();
		// The button is reached through ControlPanel's static instance.
		View exit = TestApp.field(ControlPanel.instance, "exitButton");
		TestApp.tap(exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.exit_question), shadowOf(dialog).getMessage().toString());
		TestApp.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		TestApp.idle();
		assertFalse(dialog.isShowing());
		// No must only close the dialog; the activity keeps running.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		// Back must build a new dialog rather than show the first one again.
		assertTrue(back != dialog && back.isShowing());
		TestApp.tap(back.getButton(DialogInterface.BUTTON_POSITIVE));
		TestApp.idle();
		// Yes reaches finish through the handler message, which runs only once the looper idles.
		assertTrue(activity.isFinishing());
	}

	// The settings button opens SettingsActivity.
	@Test
	public void settingsButtonOpensSettings() throws Exception {
		MainActivity activity = TestApp.start();
		View settings = TestApp.field(ControlPanel.instance, "settingsButton");
		TestApp.tap(settings);
		Intent intent = next(activity);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is built from the started intent itself, so the intent must lead to a
		// working screen.
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.settings), screen.getTitle().toString());
	}

	// The first start asks for the four permissions; granting reloads the recordings list
	// and the default soundfont.
	@Test
	public void firstStartAsksPermissionsAndGrantReloads() throws Exception {
		// An empty file is placed in the recordings folder before start, and should show up only
		// after permissions are granted.
		File rec = new File(Environment.getExternalStorageDirectory(), "SoundfontPiano/take.wav");
		rec.getParentFile().mkdirs();
		new FileOutputStream(rec).close();
		// No permission has been granted yet when this activity is set up.
		TestApp.controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = TestApp.controller.get();
		TestApp.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// 101 must match the code passed back to onRequestPermissionsResult below.
		assertEquals(101, request.requestCode);
		assertEquals(java.util.Arrays.asList(TestApp.PERMISSIONS), java.util.Arrays.asList(request.requestedPermissions));
		RecordingsView folder = ControlMenuView.instance.folderPanel;
		// Without permission, the recordings list has no adapter yet.
		assertNull(folder.songList.getAdapter());
		// the bundled soundfont needs no permission
		assertNotNull(SoundfontApplication.instance.getMainPlayer().soundFont);
		assertFalse(ControlMenuView.instance.getInstrumentNames().isEmpty());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestApp.PERMISSIONS);
		// All zeros, which is PERMISSION_GRANTED, for each of the four permissions.
		int[] granted = new int[4];
		activity.onRequestPermissionsResult(101, TestApp.PERMISSIONS, granted);
		// Idles so that work posted by the grant has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.PERMISSION_GRANTED, granted[0]);
		assertTrue(folder.songAdapter.allNames.contains("take.wav"));
		assertEquals(folder.songAdapter, folder.songList.getAdapter());
		// The soundfont must still be present after the reload.
		assertNotNull(SoundfontApplication.instance.getMainPlayer().soundFont);
		assertFalse(ControlMenuView.instance.getInstrumentNames().isEmpty());
		TestApp.click("folderButton");
		// Tapping the row at its position in visibleNames loads the file into the player bar,
		// which the bar's title then shows.
		TestApp.tapRow(folder.songList, folder.songAdapter.visibleNames.indexOf("take.wav"));
		assertEquals("take.wav", ControlMenuView.instance.playerBar.titleLabel.getText().toString());
	}
}
