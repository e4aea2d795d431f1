/*
 * Robolectric tests for recording, the library and folder song lists, the player bar, the sound
 * effects, the fades and WavFileWriter. The app's timers run on real threads, so waitUntil
 * alternates sleeping with idling the main looper until a condition holds. Recordings and test
 * songs live in a SoundfontPiano folder under external storage. media inserts rows into
 * Robolectric's media store so the library query can find them. Private fields are read through
 * TestApp.field, and started intents and toasts are checked through Robolectric shadows.
 */
package com.dortalix.soundfontpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dortalix.soundfontpiano.wave.WavFileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	// Runs the main looper until the app's timers (real threads) have made cond true.
	static void waitUntil(BooleanSupplier cond) throws Exception {
		// Allows at most 400 rounds of 50 ms, about 20 s. Idling after each sleep runs the UI work
		// the timer threads posted, and the closing assert turns a timeout into a failure instead
		// of a hang.
		for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(cond.getAsBoolean());
	}

	static File recordings() {
		// The same folder the app records into, as the rec.wav checks below show.
		return new File(Environment.getExternalStorageDirectory(), "SoundfontPiano");
	}

	// A silent 16-bit mono WAV of the given length at 8000 Hz, written by the app's own writer.
	static File wav(File file, int ms) throws Exception {
		// The parent folder may not exist yet on a fresh external storage.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			WavFileWriter w = new WavFileWriter();
			// begin comes before the samples and finish after them, because finish fills the
			// header with the sizes actually written.
			w.begin(out);
			// At 8000 samples a second and 2 bytes each, every millisecond is 16 bytes, so 2000 ms
			// gives 32000 zero bytes and 250 ms gives 4000.
			out.write(new byte[ms * 16]);
			w.finish(out, 1, 8000);
		}
		return file;
	}

	// Adds an audio row to Robolectric's media store; its file name's extension follows the type.
	static String media(String name, String mime) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		ContentResolver resolver = MainActivity.instance.getContentResolver();
		// insert returns the new row's Uri, and querying its DATA column yields the file path the
		// store assigned. Callers compare that path's file name with the player title.
		try (Cursor c = resolver.query(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v),
				new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	// Record, stop, the folder lists rec.wav, share audio sends it; with no file a toast.
	@Test
	public void recordStopListAndShare() throws Exception {
		MainActivity activity = TestApp.start();
		ControlMenuView menu = ControlMenuView.instance;
		File rec = new File(recordings(), "rec.wav");
		// Deleting any earlier recording makes the first share find nothing, which should give a
		// toast and start no activity.
		rec.delete();
		TestApp.click("shareAudioButton");
		assertEquals(activity.getString(R.string.no_recorded_files), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		TestApp.click("recordButton");
		assertTrue(ControlPanel.instance.recording);
		assertEquals(View.VISIBLE, menu.recordPanel.getVisibility());
		ImageButton recordButton = TestApp.field(ControlPanel.instance, "recordButton");
		// Half-transparent black drawn over the icon. The filter is applied after the click
		// returns, not during it, so the test polls for it.
		PorterDuffColorFilter dark = new PorterDuffColorFilter(Color.argb(127, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
		waitUntil(() -> dark.equals(recordButton.getColorFilter()));

		TestApp.click("stopRecordButton");
		assertFalse(ControlPanel.instance.recording);
		assertEquals(View.VISIBLE, menu.playerBar.getVisibility());
		assertNotEquals(View.VISIBLE, menu.recordPanel.getVisibility());
		byte[] head = new byte[12];
		// A RIFF tag at byte 0, WAVE at byte 8 and a length past the 44-byte header show that stop
		// left a finished file with data in it.
		try (RandomAccessFile f = new RandomAccessFile(rec, "r")) { f.readFully(head); }
		assertEquals("RIFF", new String(head, 0, 4));
		assertEquals("WAVE", new String(head, 8, 4));
		assertTrue(rec.length() > 44);

		TestApp.click("folderButton");
		assertEquals(View.VISIBLE, menu.folderPanel.songList.getVisibility());
		assertTrue(menu.folderPanel.songAdapter.allNames.contains("rec.wav"));
		assertSame(menu.folderPanel.songAdapter, menu.folderPanel.songList.getAdapter());
		// Rows are tapped by their index in visibleNames, because the list shows the visible
		// names, not the full set.
		TestApp.tapRow(menu.folderPanel.songList, menu.folderPanel.songAdapter.visibleNames.indexOf("rec.wav"));
		assertEquals("rec.wav", menu.playerBar.titleLabel.getText().toString());

		TestApp.click("shareAudioButton");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the audio Uri is in
		// EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString().endsWith("/SoundfontPiano/rec.wav"));
	}

	// The library lists the media store's audio and filters it; the folder lists the
	// recordings; an item opens in the engine; play shows progress, touch seeks, loop toggles,
	// stop resets.
	@Test
	public void libraryFolderAndPlayer() throws Exception {
		// Written before start, so the folder list already contains it when it first loads.
		File song = wav(new File(recordings(), "song.wav"), 2000);
		TestApp.start();
		ControlMenuView menu = ControlMenuView.instance;
		PlayerBarView bar = menu.playerBar;
		// the query takes .mp3, .wav, .aac (and .mp4) files only
		String alpha = media("Alpha", "audio/mpeg");
		String beta = media("Beta", "audio/x-wav");
		String gamma = media("Gamma", "audio/aac");
		media("Delta", "audio/flac");
		media("Eps", "audio/ogg");
		media("Zeta", "audio/mp4");

		TestApp.click("libraryButton");
		RecordingsView library = menu.libraryPanel;
		assertEquals(View.VISIBLE, library.filterBox.getVisibility());
		// Of the six rows only the mpeg, x-wav and aac ones are listed, in insertion order and
		// with the extension matching their type.
		assertEquals(Arrays.asList("Alpha.mp3", "Beta.wav", "Gamma.aac"), library.songAdapter.visibleNames);
		TestApp.tapRow(library.songList, 0);
		assertEquals(new File(alpha).getName(), bar.titleLabel.getText().toString());
		library.filterBox.setText("BETA");
		// The filter applies later, not on setText, hence the wait. Matching ignores case, and
		// getPath follows the filtered rows, so row 0 is Beta's path.
		waitUntil(() -> library.songList.getAdapter().getCount() == 1);
		assertEquals("Beta.wav", library.songAdapter.visibleNames.get(0));
		assertEquals(beta, library.songAdapter.getPath(0));
		TestApp.tapRow(library.songList, 0);
		assertEquals(new File(beta).getName(), bar.titleLabel.getText().toString());
		library.filterBox.setText("");
		// Clearing the filter restores all three rows, and row 2 is Gamma again.
		waitUntil(() -> library.songList.getAdapter().getCount() == 3);
		TestApp.tapRow(library.songList, 2);
		assertEquals(new File(gamma).getName(), bar.titleLabel.getText().toString());

		TestApp.click("folderButton");
		ListView folder = menu.folderPanel.songList;
		// the folder list's own filter, typed on a keyboard, keeps the recordings it filters
		InstrumentTest.type(folder, "song");
		assertEquals(1, folder.getAdapter().getCount());
		TestApp.tapRow(folder, menu.folderPanel.songAdapter.visibleNames.indexOf("song.wav"));
		assertEquals("song.wav", bar.titleLabel.getText().toString());
		// The duration read back matches the 2000 ms written by wav.
		assertEquals(2000, MainActivity.getSongDurationMs());

		// After two taps in a row the song is still playing. The check after stop shows that no
		// timer from either tap keeps moving the progress.
		TestApp.click("playButton");
		TestApp.click("playButton");
		assertTrue(MainActivity.isPlayingSong());
		// Progress is a percentage of the duration, so 20 is 400 ms into the 2000 ms song.
		waitUntil(() -> bar.progressBar.getProgress() >= 20);
		assertEquals("00:02", bar.durationLabel.getText().toString());

		int width = bar.progressBar.getWidth();
		assertTrue(width > 0);
		long now = SystemClock.uptimeMillis();
		// A touch at 10% of the width seeks to about 200 ms; the window up to 600 ms allows for
		// playback moving on before the position is read.
		bar.progressBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * 0.1f, 5, 0));
		int position = MainActivity.getSongPositionMs();
		assertTrue("position " + position, position >= 200 && position < 600);

		// The check compares against the starting state rather than a fixed value, so it holds
		// whichever way the loop starts.
		boolean loop = MainActivity.isPlayLoopEnabled();
		TestApp.tap(bar.loopButton);
		assertEquals(!loop, MainActivity.isPlayLoopEnabled());
		TestApp.tap(bar.loopButton);
		assertEquals(loop, MainActivity.isPlayLoopEnabled());

		TestApp.click("stopButton");
		assertFalse(MainActivity.isPlayingSong());
		assertEquals(0, bar.progressBar.getProgress());
		assertEquals("00:00", bar.elapsedLabel.getText().toString());
		// no timer of an earlier play tap outlives the stop
		Thread.sleep(1300);
		TestApp.idle();
		assertEquals(0, bar.progressBar.getProgress());
	}

	// The player bar's time text and progress from the engine's position and duration (ms).
	@Test
	public void playerBarTimeAndProgress() throws Exception {
		TestApp.start();
		PlayerBarView bar = ControlMenuView.instance.playerBar;
		// 30000 of 120000 ms is 25%, and the labels are minutes and seconds padded to two digits.
		bar.updatePosition(30000, 120000);
		TestApp.idle();
		assertEquals("00:30", bar.elapsedLabel.getText().toString());
		assertEquals("02:00", bar.durationLabel.getText().toString());
		assertEquals(25, bar.progressBar.getProgress());
		bar.updatePosition(125000, 125000);
		TestApp.idle();
		assertEquals("02:05", bar.elapsedLabel.getText().toString());
		assertEquals("02:05", bar.durationLabel.getText().toString());
		assertEquals(100, bar.progressBar.getProgress());
		// With a zero duration the elapsed label resets, but the bar keeps its last value of 100,
		// so no division by zero drives it.
		bar.updatePosition(0, 0);
		TestApp.idle();
		assertEquals("00:00", bar.elapsedLabel.getText().toString());
		assertEquals(100, bar.progressBar.getProgress());
		// the recording clock: two ticks a second
		bar.clearTimeLabel();
		// Seven ticks at two a second are 3.5 s, which shows as 00:03, so half-seconds are
		// dropped.
		for (int i = 0; i < 7; i++) bar.advanceTimer();
		TestApp.idle();
		assertEquals("00:03", bar.timeLabel.getText().toString());
	}

	// The effects hand their raw resource's range to the engine; fades step the volume;
	// attack and transition act.
	@Test
	public void effectsFadesAttackTransition() throws Exception {
		MainActivity activity = TestApp.start();
		ControlPanel panel = ControlPanel.instance;
		TestApp.click("applauseButton");
		TestApp.click("whistleButton");
		TestApp.click("chimesButton");
		// Each range is {start offset, length} of the effect's raw resource.
		long[][] ranges = {panel.applauseRange, panel.whistleRange, panel.chimesRange};
		int[] raws = {R.raw.applause, R.raw.whistle, R.raw.chimes};
		for (int i = 0; i < 3; i++) {
			try (InputStream in = activity.getResources().openRawResource(raws[i])) {
				// The length must equal the full byte count read from the resource.
				assertEquals(in.readAllBytes().length, ranges[i][1]);
			}
			assertEquals(activity.getResources().openRawResourceFd(raws[i]).getStartOffset(), ranges[i][0]);
		}
		// Distinct offsets show that each button handed over its own resource, not a shared one.
		assertNotEquals(ranges[0][0], ranges[1][0]);
		assertNotEquals(ranges[1][0], ranges[2][0]);

		// Only checked to run without throwing.
		TestApp.click("attackButton");

		ImageButton transition = TestApp.field(panel, "transitionButton");
		TestApp.click("transitionButton");
		assertTrue(panel.isTransitionOn());
		// The toggle swaps the background between the selected drawable and the normal selector.
		assertEquals(R.drawable.button_selected, shadowOf(transition.getBackground()).getCreatedFromResId());
		TestApp.click("transitionButton");
		assertFalse(panel.isTransitionOn());
		assertEquals(R.drawable.button_selector, shadowOf(transition.getBackground()).getCreatedFromResId());

		// fade up starts from silence and rises to 1 (shortened: the volume is moved near the end)
		TestApp.click("fadeUpButton");
		assertTrue(panel.fadeVolume < 0.1f);
		// The volume is set near the top so the timer finishes quickly; reaching exactly 1 shows
		// the last step clamps there.
		panel.fadeVolume = 0.95f;
		waitUntil(() -> panel.fadeUpTimer == null);
		assertEquals(1f, panel.fadeVolume, 0f);

		// fade down steps to 0 and stops the playing style
		RhythmPlayer styles = TestApp.field(panel, "instrumentState");
		TestApp.tapRow(panel.styleList, 0);
		assertEquals(0, (int) (Integer) TestApp.field(styles, "currentIndex"));
		TestApp.click("fadeDownButton");
		panel.fadeVolume = 0.06f;
		waitUntil(() -> panel.fadeDownTimer == null);
		assertEquals(0f, panel.fadeVolume, 0f);
		// The style stop is posted to the main thread, so the test idles before reading
		// currentIndex.
		TestApp.idle();
		assertEquals(-1, (int) (Integer) TestApp.field(styles, "currentIndex"));
		// After fading down to silence and stopping, the volume goes back to 1.
		waitUntil(() -> panel.fadeVolume == 1f);
	}

	// The fade timers' stop rules: a second tap of the same fade is ignored; the other fade's
	// tap only cancels the running one.
	@Test
	public void fadeStopRules() throws Exception {
		TestApp.start();
		ControlPanel panel = ControlPanel.instance;
		TestApp.click("fadeDownButton");
		java.util.Timer down = panel.fadeDownTimer;
		TestApp.click("fadeDownButton");
		// A second tap of the same fade keeps the same Timer object instead of starting another.
		assertSame(down, panel.fadeDownTimer);
		TestApp.click("fadeUpButton");
		// The opposite fade only cancels: neither timer is left running, and the volume stays put
		// for 250 ms.
		assertNull(panel.fadeDownTimer);
		assertNull(panel.fadeUpTimer);
		float left = panel.fadeVolume;
		Thread.sleep(250);
		assertEquals(left, panel.fadeVolume, 0f);

		TestApp.click("fadeUpButton");
		java.util.Timer up = panel.fadeUpTimer;
		TestApp.click("fadeUpButton");
		assertSame(up, panel.fadeUpTimer);
		TestApp.click("fadeDownButton");
		assertNull(panel.fadeUpTimer);
		assertNull(panel.fadeDownTimer);
	}

	// WavFileWriter's header: 44 bytes, RIFF and data sizes from the file, 16-bit PCM fields.
	@Test
	public void wavFileWriterHeader() throws Exception {
		File f = wav(new File(Files.createTempDirectory("wav").toFile(), "t.wav"), 250);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// 250 ms gives 4000 data bytes after the 44-byte header, and the RIFF size is that data
		// plus 36.
		assertEquals(44 + 4000, b.capacity());
		assertEquals("RIFF", new String(b.array(), 0, 4));
		assertEquals(36 + 4000, b.getInt(4));
		assertEquals("WAVEfmt ", new String(b.array(), 8, 8));
		// The fmt chunk size is 16, format 1 is PCM, and with 1 channel at 8000 Hz the byte rate
		// is 8000 × 1 × 2 = 16000 and the block align is 2.
		assertEquals(16, b.getInt(16));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(8000, b.getInt(24));
		assertEquals(16000, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(b.array(), 36, 4));
		assertEquals(4000, b.getInt(40));
		// The stream truncates the file, and separate writer objects do begin and finish, so
		// finish takes its sizes from the 100 new bytes with no state from begin. Two channels at
		// 44100 Hz give 44100 × 2 × 2 = 176400 bytes a second and a block align of 4.
		try (FileOutputStream out = new FileOutputStream(f)) {
			new WavFileWriter().begin(out);
			out.write(new byte[100]);
			new WavFileWriter().finish(out, 2, 44100);
		}
		ByteBuffer s = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(100, s.getInt(40));
		assertEquals(2, s.getShort(22));
		assertEquals(176400, s.getInt(28));
		assertEquals(4, s.getShort(32));
	}
}
