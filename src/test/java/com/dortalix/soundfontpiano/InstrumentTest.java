/*
 * Robolectric tests drive the app through its control panel buttons, list rows and keys typed into
 * list filters, then inspect the players' note banks and the WAV files written under the cache
 * folder. The helpers at the bottom build small SF2, KMP and KSF files in memory. Tests either
 * write these to external storage for the browsers to find, or feed them straight to an
 * SF2Soundbank. Every test calls start() before reading any of the static view instances. A test
 * that restarts the app first pauses, stops and destroys the activity through TestApp.controller.
 * assertWav checks the header the converters write and returns the bytes for sample-level checks.
 */
package com.dortalix.soundfontpiano;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import cn.sherlock.com.sun.media.sound.SF2Sample;
import cn.sherlock.com.sun.media.sound.SF2Soundbank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Instruments of the main, SF2 and KMP banks, the dual voice, and the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class InstrumentTest {

	@Test
	public void choosingAnInstrumentHandsItsSamplesToTheEngine() throws Exception {
		// start() must come first, because button() and the list views are reached through static
		// instances that exist only once the app runs.
		start();
		TestApp.tap(button("Voice"));
		assertEquals(View.VISIBLE, InstrumentListView.instance.listView.getVisibility());
		// Row 0 is marked because instrument 0 is the one selected at start; marked() compares the
		// row's background resource with button_selected.
		assertTrue(marked(InstrumentListView.instance.listView, 0));

		// click() settles after tapping, so the loader threads have filled the banks before they
		// are read.
		click(InstrumentListView.instance.listView, 1);
		assertEquals(1, ControlPanel.instance.getSelectedInstrument());
		assertTrue(marked(InstrumentListView.instance.listView, 1));
		assertFalse(marked(InstrumentListView.instance.listView, 0));
		// the asset's second preset, "Strings", has samples at C4 (key 36) and C7 (key 72)
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SoundfontPiano/Sf2-1/Strings C4.wav");
		assertWav(wav, 1, 22050);
		PianoPlayer main = SoundfontApplication.instance.getMainPlayer();
		NoteEnvelopeCache bank = main.primaryBanks[main.pitchIndex];
		// The walk covers keys 0, 12, ..., 72. Keys below 54, the midpoint of 36 and 72, take the
		// C4 sample, and the rest take C7. For example, key 48 plays C4 at ratio 2^(12/12) = 2,
		// and key 60 plays C7 at 2^(-12/12) = 0.5.
		for (int key = 0; key <= 72; key += 12) {
			int root = key < 54 ? 36 : 72;
			assertEquals(wav.getPath().replace("C4", root == 36 ? "C4" : "C7"), main.wavPathOf(bank.getEntry(key)));
			assertEquals(Math.pow(2, (key - root) / 12.0), bank.getRatio(key), 1e-9);
		}
	}

	@Test
	public void loadingAnSf2FromStorageListsItsPresetsAndRestoresIt() throws Exception {
		// The browser lists the .sf2 files in the Soundfonts folder of external storage: one valid
		// file and one that only starts with a RIFF tag.
		File dir = new File(Environment.getExternalStorageDirectory(), "Soundfonts");
		dir.mkdirs();
		File good = new File(dir, "two.sf2");
		// Preset Alpha has a single zone with sample pitch 60, and Beta one with 72; sf2() names
		// each sample after its preset plus the zone index, hence Alpha0 and Beta0.
		Files.write(good.toPath(), sf2(new String[]{"Alpha", "Beta"}, new int[][][]{{{60}}, {{72}}}));
		Files.write(new File(dir, "bad.sf2").toPath(), "RIFF junk".getBytes());
		start();
		TestApp.tap(button("Load Sf2"));
		SoundfontBrowser browser = SoundfontBrowser.instance;
		assertEquals(View.VISIBLE, browser.fileGrid.getVisibility());
		// Both files are listed, since validity is checked only when a file is opened.
		assertEquals(2, browser.fileGrid.getAdapter().getCount());

		// the grid's own filter, typed on a keyboard, ignores case; a row opens its file
		type(browser.fileGrid, "TWO");
		assertEquals(1, browser.fileGrid.getAdapter().getCount());
		click(browser.fileGrid, 0);
		assertEquals(SampleFileType.SF2_FILE, ControlPanel.instance.getSampleFileType());
		assertItems(InstrumentListView.instance.listView, "01    Alpha", "02    Beta");
		TestApp.tap(button("Voice"));
		click(InstrumentListView.instance.listView, 1);
		PianoPlayer sf2 = SoundfontApplication.instance.getSf2Player();
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SoundfontPiano/Sf2-1/Beta0.wav");
		assertWav(wav, 1, 22050);
		// Beta's sample pitch 72 is its root, so key 72 - 24 = 48 plays the sample unchanged.
		assertEquals(wav.getPath(), sf2.wavPathOf(sf2.primaryBanks[sf2.pitchIndex].getEntry(72 - 24)));

		// a corrupt file leaves the bank as it was, its presets still playing (filter cleared)
		TestApp.tap(button("Load Sf2"));
		// Three deletes erase "TWO", so both files show again and row 0 is bad.sf2.
		type(browser.fileGrid, "\b\b\b");
		assertEquals(2, browser.fileGrid.getAdapter().getCount());
		click(browser.fileGrid, 0);
		assertItems(InstrumentListView.instance.listView, "01    Alpha", "02    Beta");
		TestApp.tap(button("Voice"));
		click(InstrumentListView.instance.listView, 0);
		assertTrue(sf2.wavPathOf(sf2.primaryBanks[sf2.pitchIndex].getEntry(60 - 24)).endsWith("/Alpha0.wav"));
		// The failed load leaves the preference holding the good file's path, which the restart
		// below relies on.
		assertEquals(good.getPath(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("PREF_SF2_FILE", ""));

		// the next start restores the file
		TestApp.controller.pause().stop().destroy();
		start();
		TestApp.tap(button("SF2\nBank"));
		TestApp.settle();
		assertItems(InstrumentListView.instance.listView, "01    Alpha", "02    Beta");
		// The restored bank is written to Sf2-0, where the load in this run used Sf2-1.
		assertWav(new File(RuntimeEnvironment.getApplication().getCacheDir(), "SoundfontPiano/Sf2-0/Alpha0.wav"), 1, 22050);
	}

	@Test
	public void kmpBankConvertsTheKsfSamplesOfTheChosenKmp() throws Exception {
		// none installed: a toast asks for them
		start();
		// No .kmp file exists yet, so choosing the KMP bank only shows the install toast.
		TestApp.tap(button("KMP\nBank"));
		TestApp.settle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.install_kmp), ShadowToast.getTextOfLatestToast());
		TestApp.controller.pause().stop().destroy();

		// piano.kmp in KMP/ with its samples in KMP/piano/; organ.kmp elsewhere, its stereo samples beside it
		for (String name : new String[]{"piano", "organ"}) {
			// piano.kmp sits in the KMP folder with its samples in a subfolder; organ.kmp sits in
			// Download with its samples beside it.
			boolean piano = name.equals("piano");
			File dir = new File(Environment.getExternalStorageDirectory(), piano ? "KMP" : "Download");
			File samples = piano ? new File(dir, name) : dir;
			samples.mkdirs();
			Files.write(new File(dir, name + ".kmp").toPath(), kmp(name.toUpperCase() + "1.KSF", name.toUpperCase() + "2.KSF"));
			// The first two frames differ from the fill, so their byte order and position can be
			// checked in the WAV.
			short[] frames = new short[600];
			java.util.Arrays.fill(frames, (short) 0x0102);
			frames[0] = 0x1234;
			frames[1] = -2;
			// The piano samples are mono at 32000 Hz and the organ samples stereo at 16000 Hz; the
			// second sample of each holds a single frame.
			Files.write(new File(samples, name.toUpperCase() + "1.KSF").toPath(), ksf(piano ? 32000 : 16000, piano ? 1 : 2, frames));
			Files.write(new File(samples, name.toUpperCase() + "2.KSF").toPath(), ksf(piano ? 32000 : 16000, piano ? 1 : 2, (short) 7));
		}
		start();
		TestApp.tap(button("KMP\nBank"));
		TestApp.settle();
		AbsListView list = InstrumentListView.instance.listView;
		assertEquals(2, list.getAdapter().getCount());
		for (int row = 0; row < 2; row++) {
			if (row == 1) click(list, 1);
			// Everything up to the last space and the .kmp suffix is stripped, which leaves the
			// base name, such as "piano".
			String name = ((String) list.getAdapter().getItem(row)).replaceAll(".* |\\.kmp", "");
			File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SoundfontPiano/" + name + "/" + name.toUpperCase() + "1.wav");
			int rate = name.equals("piano") ? 32000 : 16000;
			// A rate of 32000 marks the mono piano; the organ is expected in stereo.
			ByteBuffer data = assertWav(wav, rate == 32000 ? 1 : 2, rate);
			// Offset 44 is the first data byte after the header. The KSF stored 0x1234 big-endian,
			// so reading it back little-endian proves the bytes were swapped.
			assertEquals(0x1234, data.getShort(44));
			assertEquals(-2, data.getShort(46));
			// 600 frames run past the 1024-byte copy buffer; silence follows them
			assertEquals(0x0102, data.getShort(44 + 2 * 599));
			// The 600 frames fill 1200 bytes, more than one 1024-byte buffer, so the check at
			// frame 599 covers the second pass of the copy.
			assertEquals(0, data.getShort(44 + 2 * 600));
			PianoPlayer player = SoundfontApplication.instance.getKmpPlayer();
			// kmp() gives notes 60 and 72, which are keys 36 and 48, one for each KSF.
			SF2Sample sample = player.primaryBanks[player.pitchIndex].getEntry(36);
			assertEquals(wav.getPath(), player.wavPathOf(sample));
			assertEquals(rate, (int) sample.getSampleRate());
			assertTrue(player.wavPathOf(player.primaryBanks[player.pitchIndex].getEntry(48)).endsWith(name.toUpperCase() + "2.wav"));
		}
		// Transpose +2 rebuilds the active KMP bank with its own loader; the main player writes nothing
		PianoPlayer kmp = SoundfontApplication.instance.getKmpPlayer();
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SoundfontPiano");
		// The work folder is emptied first, so the listing below shows only what the transpose
		// wrote.
		PianoPlayer.clearWorkDir();
		PanelTest.menu(2);
		// Slider 1 of menu 2 is dragged to 14/24. Bank index 12 is no transpose, so index 14 is
		// transpose +2.
		PanelTest.drag(ControlMenuView.instance.tempoPanel.sliders[1], 14 / 24f);
		// The loop polls every 50 ms for up to 20 s, until the folder exists and the KMP player is
		// no longer busy.
		for (int i = 0; i < 400 && !(cache.exists() && !kmp.busy); i++) Thread.sleep(50);
		assertEquals(14, kmp.pitchIndex);
		// The cache holds only the active KMP's own folder, so the main player wrote no files.
		assertArrayEquals(new String[]{kmp.kmpFile.getName().replace(".kmp", "")}, cache.list());

		// Dual, then its rows 1 and 0: row 0's .kmp, in another folder than the main one, layers its own samples
		TestApp.tap(button("Dual"));
		click(SongListView.instance.listView, 1);
		click(SongListView.instance.listView, 0);
		// Row 0's base name is taken from the instrument list, as the dual layer plays the samples
		// of that row's .kmp.
		String dual = ((String) list.getAdapter().getItem(0)).replaceAll(".* |\\.kmp", "");
		assertEquals(new File(cache, dual + "/" + dual.toUpperCase() + "1.wav").getPath(),
				kmp.wavPathOf(kmp.dualBanks[kmp.pitchIndex].getEntry(36)));
	}

	@Test
	public void dualItemLayersASecondInstrumentOnEachNote() throws Exception {
		start();
		TestApp.tap(button("Dual"));
		TestApp.settle();
		AbsListView dualList = SongListView.instance.listView;
		assertEquals(View.VISIBLE, dualList.getVisibility());
		// Dual row 1 is the asset's Strings preset.
		click(dualList, 1);
		assertEquals(1, ControlPanel.instance.getDualInstrument());
		PianoKeyView key = PianoView.instance.getOctaveLayout(PianoView.instance.getCurrentOctave()).getKey(0);
		touch(key, MotionEvent.ACTION_DOWN);
		// Pressing a key with a dual instrument set raises that note's dual volume to full.
		assertEquals(1f, MainActivity.getDualVolume(key.getNoteIndex()), 0f);
		PianoPlayer main = SoundfontApplication.instance.getMainPlayer();
		assertTrue(main.wavPathOf(main.dualBanks[main.pitchIndex].getEntry(key.getNoteIndex())).endsWith("/Strings C4.wav"));
		touch(key, MotionEvent.ACTION_UP);

		// Clicking the same dual row again clears the dual instrument, which is then -1.
		click(dualList, 1);
		assertEquals(-1, ControlPanel.instance.getDualInstrument());
		key = PianoView.instance.getOctaveLayout(PianoView.instance.getCurrentOctave()).getKey(2);
		// The dual volume is zeroed first, so its staying at 0 shows that the press does not raise
		// it without a dual instrument.
		MainActivity.setDualVolume(key.getNoteIndex(), 0f);
		touch(key, MotionEvent.ACTION_DOWN);
		assertEquals(1f, MainActivity.getVolume(key.getNoteIndex()), 0f);
		assertEquals(0f, MainActivity.getDualVolume(key.getNoteIndex()), 0f);
		touch(key, MotionEvent.ACTION_UP);
	}

	@Test
	public void sf2RootNotesAndTransposeBanks() throws Exception {
		// root notes 50 (generator 58 over 46), 62 (46 over the sample's pitch 90), then the
		// samples' own 74, 84 and 96: keys (note - 24) 26, 38, 50, 60, 72
		PianoPlayer player = new PianoPlayer(SampleFileType.SF2_FILE);
		// The soundbank is built directly, without the UI, and its samples are loaded into all
		// transpose banks.
		player.soundFont = new SF2Soundbank(new ByteArrayInputStream(sf2(new String[]{"Z"},
				new int[][][]{{{90, 58, 50, 46, 70}, {90, 46, 62}, {74}, {84}, {96}}})));
		player.loadSf2Samples(false);
		int[] roots = {26, 38, 50, 60, 72};
		for (int transpose = -12; transpose <= 12; transpose++) {
			// Banks are indexed 12 + transpose, so 25 banks cover -12 to +12, with index 12
			// unshifted.
			NoteEnvelopeCache bank = player.primaryBanks[12 + transpose];
			// in the bank of a transpose, each sample sounds unchanged that many keys below its root
			// and covers the keys from halfway after the previous sample, a semitone's ratio apart
			for (int z = 0; z < roots.length; z++)
				for (int step = -4; step <= 3; step++) {
					// For example, with transpose 2 and z = 1 (root 38), the keys run from 32 to
					// 39. Key 36 plays Z1 at ratio 1, and key 39 plays it at 2^(3/12).
					int key = roots[z] - transpose + step;
					// Keys above 83 are skipped, as a bank covers keys 0 to 83.
					if (key > 83) continue;
					assertEquals("Z" + z, bank.getEntry(key).getName());
					assertEquals(Math.pow(2, step / 12.0), bank.getRatio(key), 1e-9);
				}
		}
	}

	@Test
	public void fileFiltersMatchEveryWordWithTurkishLettersFolded() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "KMP");
		dir.mkdirs();
		for (String name : new String[]{"Piano_Grand.kmp", "Grand_Organ.kmp", "&#x15f;ark&#x131;.kmp"})
			new File(dir, name).createNewFile();
		KmpAdapter kmp = new KmpAdapter(RuntimeEnvironment.getApplication(), R.layout.song_item);
		java.util.ArrayList<File> files = new java.util.ArrayList<>();
		// Every typed word must appear in the name, in any order and in any case; the matching
		// File is added to the list passed in.
		assertEquals(asList("Piano_Grand.kmp"), kmp.filterNames("grand PIANO", files));
		assertEquals(asList(new File(dir, "Piano_Grand.kmp")), files);
		assertEquals(asList("&#x15f;ark&#x131;.kmp"), kmp.filterNames("sarki", new java.util.ArrayList<>()));
		assertEquals(asList("&#x15f;ark&#x131;.kmp"), kmp.filterNames("&#x15f;ARK", new java.util.ArrayList<>()));
		// "grand" matches two files, but "harp" matches none, so nothing is returned.
		assertEquals(asList(), kmp.filterNames("grand harp", new java.util.ArrayList<>()));

		SongFileAdapter songs = new SongFileAdapter(RuntimeEnvironment.getApplication(), R.layout.song_item);
		// allNames and allPaths are filled directly as parallel lists, so filterNames hands back
		// the path at each matching name's index.
		songs.allNames.addAll(asList("Piano Sonata.mp3", "Grand Piano.wav", "&ouml;zlem.mp3"));
		songs.allPaths.addAll(asList("/a.mp3", "/b.wav", "/c.mp3"));
		java.util.ArrayList<String> paths = new java.util.ArrayList<>();
		assertEquals(asList("Grand Piano.wav"), songs.filterNames("grand piano", paths));
		assertEquals(asList("/b.wav"), paths);
		paths.clear();
		assertEquals(asList("&ouml;zlem.mp3"), songs.filterNames("&Ouml;ZLEM", paths));
		assertEquals(asList("/c.mp3"), paths);
	}

	// A button of the control panel, found by its text.
	static View button(String text) {
		// Only direct children of the control panel are searched.
		for (int i = 0; i < ControlPanel.instance.getChildCount(); i++) {
			View v = ControlPanel.instance.getChildAt(i);
			// contentEquals is used because getText returns a CharSequence, not a String.
			if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) return v;
		}
		throw new AssertionError("no button " + text);
	}

	static void start() throws Exception {
		TestApp.start();
		TestApp.settle();
	}

	static void click(AbsListView list, int position) throws Exception {
		TestApp.tapRow(list, position);
		TestApp.settle();
	}

	// Keys typed on a keyboard into a list's own filter, through the window, once the list has the
	// focus (as the arrow keys give it); '\b' deletes.
	static void type(AbsListView list, String keys) {
		list.requestFocus();
		for (char c : keys.toCharArray())
			for (KeyEvent key : c == '\b' ? new KeyEvent[]{new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL),
					new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)}
					: KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c}))
				list.getRootView().dispatchKeyEvent(key);
		// idle() lets the filter's posted work finish before the adapter is counted.
		TestApp.idle();
	}

	static void touch(PianoKeyView key, int action) {
		PianoView view = PianoView.instance;
		// The point is the key's horizontal center, 2 px above its bottom, in PianoView
		// coordinates; the scroll offset is subtracted because key positions include it.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				key.getLeft() + key.getWidth() / 2f - view.getScrollX(), key.getBottom() - 2, 0));
	}

	static boolean marked(AbsListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		// A row with no background counts as unmarked.
		return view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() == R.drawable.button_selected;
	}

	static void assertItems(AbsListView list, String... items) {
		Adapter adapter = list.getAdapter();
		assertEquals(items.length, adapter.getCount());
		for (int i = 0; i < items.length; i++) assertEquals(items[i], adapter.getItem(i));
	}

	// Checks the 16-bit PCM WAV header and returns the file's bytes (little-endian).
	static ByteBuffer assertWav(File wav, int channels, int rate) throws Exception {
		assertTrue(wav + " missing", wav.isFile());
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(b.array(), 0, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVEfmt ", new String(b.array(), 8, 8, StandardCharsets.US_ASCII));
		assertEquals("data", new String(b.array(), 36, 4, StandardCharsets.US_ASCII));
		// The RIFF size must be the file length minus 8, and the data size the length minus 44, so
		// the header is exactly 44 bytes and nothing follows the data.
		assertEquals(b.capacity() - 8, b.getInt(4));
		assertEquals(b.capacity() - 44, b.getInt(40));
		// Format 1 is PCM, and offset 34 holds the bits per sample.
		assertEquals(1, b.getShort(20));
		assertEquals(channels, b.getShort(22));
		assertEquals(rate, b.getInt(24));
		assertEquals(16, b.getShort(34));
		return b;
	}

	// An SF2 file: preset p plays instrument p, whose zone z has its own 64-frame sample named
	// names[p] + z; zones[p][z] = {sample pitch, generator, amount, generator, amount, ...}.
	static byte[] sf2(String[] names, int[][][] zones) {
		// Each zone gets one generator for every pair after its sample pitch, plus the sample
		// generator appended to it.
		int n = names.length, zoneCount = 0, genCount = 0;
		for (int[][] inst : zones) for (int[] zone : inst) { zoneCount++; genCount += zone.length / 2 + 1; }
		// Every record array has one extra record for the terminal entry, and smpl gets 128 bytes
		// (64 16-bit frames) per zone.
		ByteBuffer phdr = le(38 * (n + 1)), pbag = le(4 * (n + 1)), pgen = le(4 * (n + 1)), inst = le(22 * (n + 1)),
				ibag = le(4 * (zoneCount + 1)), igen = le(4 * (genCount + 1)), shdr = le(46 * (zoneCount + 1)), smpl = le(128 * zoneCount);
		int z = 0;
		for (int p = 0; p < n; p++) {
			// Each preset header holds the name, preset number p, bank 0, bag index p, and three
			// zeroed dwords.
			phdr.put(name(names[p])).putShort((short) p).putShort((short) 0).putShort((short) p).putInt(0).putInt(0).putInt(0);
			pbag.putShort((short) p).putShort((short) 0);
			// Each preset has one generator, 41 (instrument), whose value p points at its own
			// instrument.
			pgen.putShort((short) 41).putShort((short) p);
			inst.put(name(names[p])).putShort((short) z);
			for (int i = 0; i < zones[p].length; i++, z++) {
				int[] zone = zones[p][i];
				// A zone's bag points at its first generator; igen records are 4 bytes, hence the
				// position / 4.
				ibag.putShort((short) (igen.position() / 4)).putShort((short) 0);
				for (int g = 1; g < zone.length; g += 2) igen.putShort((short) zone[g]).putShort((short) zone[g + 1]);
				// Generator 53 (sample ID) comes last and names sample z, which has the same index
				// as the zone.
				igen.putShort((short) 53).putShort((short) z);
				// Sample z spans frames 64z to 64z + 64, loops from +8 to +56, and plays at 22050
				// Hz with its given original pitch; the final 1 marks it as mono.
				shdr.put(name(names[p] + i)).putInt(64 * z).putInt(64 * z + 64).putInt(64 * z + 8).putInt(64 * z + 56)
						.putInt(22050).put((byte) zone[0]).put((byte) 0).putShort((short) 0).putShort((short) 1);
				// Frames hold 100z + f, so every zone's data differs.
				for (int f = 0; f < 64; f++) smpl.putShort((short) (100 * z + f));
			}
		}
		// The terminal EOP record closes the preset list with bag index n.
		phdr.put(name("EOP")).putInt(0).putShort((short) n);
		pbag.putShort((short) n);
		inst.put(name("EOI")).putShort((short) z);
		// The terminal bag points just past the last generator, closing the final zone's range.
		ibag.putShort((short) (igen.position() / 4));
		// The file holds INFO with version 2.1, sdta with the samples, and pdta with the nine
		// record chunks; pmod and imod get one zeroed 10-byte record each.
		return chunk("RIFF", "sfbk".getBytes(), chunk("LIST", "INFO".getBytes(), chunk("ifil", new byte[]{2, 0, 1, 0})),
				chunk("LIST", "sdta".getBytes(), chunk("smpl", smpl.array())),
				chunk("LIST", "pdta".getBytes(), chunk("phdr", phdr.array()), chunk("pbag", pbag.array()),
						chunk("pmod", new byte[10]), chunk("pgen", pgen.array()), chunk("inst", inst.array()),
						chunk("ibag", ibag.array()), chunk("imod", new byte[10]), chunk("igen", igen.array()),
						chunk("shdr", shdr.array())));
	}

	// A .kmp as loadKmpFile reads it: per sample, its note + 24, velocity + 24, a byte, then 00 40 00
	// and the .KSF name; the notes here are keys 36, 48, ...
	static byte[] kmp(String... ksfNames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("MSP1".getBytes());
		for (int i = 0; i < ksfNames.length; i++) {
			// Sample i gets note byte 60 + 12i, then velocity byte 100, 1, and the 00 40 00 run.
			out.writeBytes(new byte[]{(byte) (60 + 12 * i), 100, 1, 0, 0x40, 0});
			out.writeBytes(ksfNames[i].getBytes());
		}
		return out.toByteArray();
	}

	// A KSF sample: a 106-byte header whose "SMD1" block holds the rate and channel count
	// (big-endian), then big-endian 16-bit frames.
	static byte[] ksf(int rate, int channels, short... frames) {
		ByteBuffer b = ByteBuffer.allocate(106 + 2 * frames.length);
		// The header fields are written at absolute offsets into a zeroed buffer, and the frames
		// follow from byte 106 in ByteBuffer's default big-endian order.
		b.put(32, "SMD1".getBytes()).putShort(42, (short) rate).putShort(50, (short) channels).position(106);
		for (short f : frames) b.putShort(f);
		return b.array();
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] name(String s) {
		// The name is zero-padded or cut to the 20 bytes of an SF2 name field.
		return java.util.Arrays.copyOf(s.getBytes(), 20);
	}

	static byte[] chunk(String id, byte[]... parts) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (byte[] p : parts) data.writeBytes(p);
		// Odd payloads get one pad byte, and the size written next includes it.
		if (data.size() % 2 == 1) data.write(0);
		// Each chunk is an ASCII id, a little-endian size, and the payload.
		return le(8 + data.size()).put(id.getBytes()).putInt(data.size()).put(data.toByteArray()).array();
	}
}
