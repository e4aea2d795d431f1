/*
 * Converts soundfont presets or KMP/KSF sample sets into per-key WAV files in the app cache, maps
 * each piano key to a sample and pitch ratio, and drives note playback and release fades through
 * static MainActivity calls. Any select method or setSoundFont clears loaded where needed and
 * starts a new worker thread; its run dispatches on sourceType to runKmp or runSf2, which fill the
 * 25 NoteEnvelopeCache banks and then call applySamples to open each key's WAV. playNote reads the
 * bank chosen by pitchIndex to compute volumes, and adjustVolume with scheduleVolumeFade steps the
 * volume down on per-key Timers. Flags such as busy, loaded, dualMode and instrument are read and
 * written from the main thread, worker threads and timer threads alike.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortalix.soundfontpiano.MenuListeners.ControlListener;
import com.dortalix.soundfontpiano.wave.WavFileWriter;

import cn.sherlock.com.sun.media.sound.SF2Instrument;
import cn.sherlock.com.sun.media.sound.SF2InstrumentRegion;
import cn.sherlock.com.sun.media.sound.SF2Layer;
import cn.sherlock.com.sun.media.sound.SF2LayerRegion;
import cn.sherlock.com.sun.media.sound.SF2Sample;
import cn.sherlock.com.sun.media.sound.SF2Soundbank;
import jp.kshoji.javax.sound.midi.Instrument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as the worker thread's Runnable to load samples, and as a ControlListener to react to
 * tempo, pitch, effect and volume menu changes.
 */
public class PianoPlayer implements Runnable, ControlListener {
    /**
     * Index into primaryBanks and dualBanks (0 to 24); bank i has offset i - 12, so the default of
     * 12 is the unshifted bank.
     */
    int pitchIndex = 12;

    private static int playState = 1;
    private final Context appContext;
    private final Handler uiHandler;
    Instrument[] instruments;
    SF2Sample[] soundfontSamples;
    SF2Layer[] soundfontLayers;
    private double[] pitchRatios;
    public SF2Soundbank soundFont;
    File dualKmpFile;
    File kmpFile;
    private final Handler eventHandler;
    SampleFileType sourceType;
    /**
     * True while runKmp or runSf2 is working; playNote then returns {-1, -1}, and the select
     * methods return early unless forced.
     */
    boolean busy = false;
    private Thread worker;
    private String cachePath;
    int channelCount;
    /**
     * 25 banks, one per pitch offset from -12 to +12, for the secondary (dual) voice.
     */
    NoteEnvelopeCache[] dualBanks;
    /**
     * Same layout as dualBanks for the primary voice; loading fills the same keys in every bank.
     */
    NoteEnvelopeCache[] primaryBanks;
    /**
     * Keys returned by the most recent playNote; dualNote is -1 when no dual instrument is active.
     */
    int lastNote = -1; int dualNote = -1;
    /**
     * Scales the delay between fade steps: each step waits fadeSpeed * 100 ms, so 1.0 gives 100
     * ms.
     */
    float fadeSpeed;
    /**
     * Starts as the identity map (key i to i) and playNote writes each played key back to itself.
     */
    int[] noteMap;
    /**
     * Set to cachePath when a load starts; clearWorkDir deletes this folder.
     */
    static public String workDir;
    /**
     * False forces the next run to rebuild the banks from file; set true once a load finishes.
     */
    private boolean loaded;
    private int lastPlayedDual;
    private int dualInstrument;
    /**
     * Starts at -1 so the first primary applySamples always opens the samples.
     */
    private int lastPlayedInstrument = -1;
    private int instrument;
    boolean dualMode;
    /**
     * Semitone shift applied to the dual voice's key in playNote.
     */
    int transpose = 0;
    /**
     * Per-pitch-class (0 to 11) volume multipliers, all 1.0 until setPitchGain changes them.
     */
    double[] pitchGains;
    /**
     * One Timer and one pending fade task per key, indexed by key number.
     */
    Timer[] volumeTimers;
    TimerTask[] volumeTasks;
    SharedPreferences prefs;

    /**
     * Joins two bytes as a big-endian unsigned 16-bit value in 0..65535; for example 0x01 and 0x2C
     * give 256 + 44 = 300.
     */
    public static int bytesToUnsignedShort(byte b1, byte b2) {
        int result;

        // Promote bytes to signed ints before masking
        int high = b1 & 0xFF;
        int low = b2 & 0xFF;

        result = (high << 8) | low;

        return result;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing; appending the separator stops
     * "/a/bc" from counting as inside "/a/b".
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has entries.
     */
    public static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File child : f.listFiles()) deleteRecursively(child);
        }
        f.delete();
    }

    /**
     * Requires workDir to have been set by runKmp or runSf2; new File(null) throws a
     * NullPointerException.
     */
    public static void clearWorkDir() {
        File dir = new File(workDir);
        deleteRecursively(dir);
    }

    static void setPlayState(int playState) {
        PianoPlayer.playState = playState;
    }


    /**
     * Builds the pitch table, the 25 banks for each voice and the per-key timers, and reads the
     * stored pitch preference; it does not start loading.
     */
    public PianoPlayer(SampleFileType type) {

        sourceType = type;
        // Ends with a slash because file and folder names are appended to it directly.
        cachePath = SoundfontApplication.instance.getApplicationContext().getCacheDir().getAbsolutePath() + "/SoundfontPiano/";
        // One playback channel per piano key, so every per-key array has this length.
        channelCount = MainActivity.keyCount;
        dualInstrument = 16;
        fadeSpeed = 1f;
        instrument = 0;
        appContext = SoundfontApplication.instance.getApplicationContext();
        loaded = false;
        pitchGains = new double[12];
        volumeTimers = new Timer[channelCount];
        volumeTasks = new TimerTask[channelCount];


        noteMap = new int[MainActivity.keyCount];
        for (int i = 0; i < MainActivity.keyCount; i++) noteMap[i] = i;

        for (int i = 0; i < channelCount; i++)
            volumeTimers[i] = new Timer();
        for (int i = 0; i < 12; i++) pitchGains[i] = 1.;
        // Created but not started; setSoundFont or a select method starts a worker.
        worker = new Thread(this);

        uiHandler = new Handler(Looper.getMainLooper());


        // Frequency ratios of 8 octaves (the 96 notes NoteEnvelopeCache covers), starting at 0.5
        int semitones = 12;
        pitchRatios = new double[96];

        int from;
        // Octave k starts at 0.5 * 2^k, so index 12 is 1.0, index 24 is 2.0 and index 95 is near
        // 64.
        double pitch = 0.5;
        for (int i = 0; i < 8; i++) {
            from = i * 12;
            pitchRatios[from + 0] = pitch;
            // Each entry multiplies an earlier one by either the semitone step (one index up) or
            // the whole-tone step (two indices up); for example index 11 = 0.5 * 1.888 ≈ 0.944 in
            // the first octave.
            pitchRatios[from + 1] = pitchRatios[from + 0] * 1.05946309435929532;
            pitchRatios[from + 2] = pitchRatios[from + 0] * 1.12246204830937302;
            pitchRatios[from + 3] = pitchRatios[from + 2] * 1.05946309435929532;
            pitchRatios[from + 4] = pitchRatios[from + 2] * 1.12246204830937302;
            pitchRatios[from + 5] = pitchRatios[from + 4] * 1.05946309435929532;
            pitchRatios[from + 6] = pitchRatios[from + 5] * 1.05946309435929532;
            pitchRatios[from + 7] = pitchRatios[from + 5] * 1.12246204830937302;
            pitchRatios[from + 8] = pitchRatios[from + 7] * 1.05946309435929532;
            pitchRatios[from + 9] = pitchRatios[from + 7] * 1.12246204830937302;
            pitchRatios[from + 10] = pitchRatios[from + 9] * 1.05946309435929532;
            pitchRatios[from + 11] = pitchRatios[from + 9] * 1.12246204830937302;
            pitch *= 2;
        }

        // 12 * 2 + 1 = 25 banks cover offsets -12 to +12 around the unshifted bank 12.
        primaryBanks = new NoteEnvelopeCache[semitones * 2 + 1];
        dualBanks = new NoteEnvelopeCache[semitones * 2 + 1];


        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // A saved pitch overrides the default 12; a stored value above 24 is brought back into
        // range in applySamples.
        pitchIndex = prefs.getInt("PREF_PITCH", 12);


        for (int i = 0; i < primaryBanks.length; i++) {
            primaryBanks[i] = new NoteEnvelopeCache(pitchRatios);
            primaryBanks[i].setOffset(i - semitones);
            dualBanks[i] = new NoteEnvelopeCache(pitchRatios);
            dualBanks[i].setOffset(i - semitones);
        }


        // Like uiHandler, this posts to the main looper, so its runnables run on the UI thread.
        eventHandler = new Handler(Looper.getMainLooper());

    }

    /**
     * Starts a release: drops each volume by a tenth and hands the same fixed step to
     * scheduleVolumeFade, so the fade is linear; for example 1.0 goes to 0.9, then 0.8, 0.7 and so
     * on. Nothing happens if either current volume is negative.
     */
    void adjustVolume(int note, int dualNote) {
        if (note < 0) return;
        float volume = MainActivity.getVolume(note);
        float dualVolume = MainActivity.getDualVolume(dualNote);
        if (volume >= 0.0f && dualVolume >= 0.0f) {
            float volumeDecrease = volume / 10f;
            float targetVolume = volume - volumeDecrease;
            float dualVolumeDecrease = dualVolume / 10f;
            float targetDualVolume = dualVolume - dualVolumeDecrease;
            MainActivity.setVolume(note, targetVolume);
            // Guards the dual channel, which is -1 when no dual instrument is playing.
            if (dualNote >= 0 && dualNote < channelCount)
                MainActivity.setDualVolume(dualNote, targetDualVolume);
            scheduleVolumeFade(note, dualNote, targetVolume, volumeDecrease, targetDualVolume, dualVolumeDecrease);
        }
    }

    /**
     * Writes the WAV header, the sample's raw data and zero padding, then calls finish with the
     * sample's channel count and rate. Any exception is caught and dropped, so the caller gets no
     * sign of a failed write.
     */
    public void writeWavFile(String outFilePath, SF2Sample sample) {
        try {
            Log.v("Start File Writing", sample.getName());
            File outFile = new File(outFilePath);
            outFile.createNewFile();

            WavFileWriter wf = new WavFileWriter();
            FileOutputStream outStream = new FileOutputStream(outFilePath);

            // header first, then the raw sample data
            wf.begin(outStream);

            sample.getDataBuffer().writeTo(outStream);

            byte[] fillBuff = new byte[1024];
            // 200 blocks of 1024 zero bytes append 204,800 bytes of silence after the sample data.
            for (int i = 0; i < 200; i++) outStream.write(fillBuff);

            wf.finish(outStream, sample.getFormat().getChannels(), (int) sample.getSampleRate());

            outStream.close();
            Log.v("File Write Complete", sample.getName());

        } catch (Exception e) {
        }

    }

    @Override
    public void onMenuChange(ControlMenuView.MenuOption menu, float[] settings) {
        if (menu == ControlMenuView.MenuOption.MENU_TEMPO) {
            int newPitchIndex = (int) settings[1] + 12;
            if (pitchIndex != newPitchIndex) {
                pitchIndex = newPitchIndex;
                // Reloads only when this player's sample type is the one the control panel has
                // selected; the reset fields make run rebuild the banks and reapply the samples on
                // a separate thread.
                if (sourceType == ControlPanel.instance.getSampleFileType()) new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // rebuild samples with the new pitch
                        loaded = false;
                        lastPlayedInstrument = -1;
                        lastPlayedDual = -1;
                        PianoPlayer.this.run();
                    }
                }).start();

            }
            RhythmPlayer.instance.setTempo((int) settings[0]);
            // Octaves become semitones: 1.0 gives 12 and -0.5 gives -6.
            transpose = (int) (settings[2] * 12f);

        } else if (menu == ControlMenuView.MenuOption.MENU_EQUALIZER) {
            MainActivity.setEqualizer(settings[0], settings[1], settings[2]);

        } else if (menu == ControlMenuView.MenuOption.MENU_FX) {
            MainActivity.setFX(settings[0], settings[1], settings[2], settings[3]);
        } else if (menu == ControlMenuView.MenuOption.MENU_REVERB) {
            MainActivity.setReverb(settings[0], settings[1], settings[2], settings[3]);
        } else if (menu == ControlMenuView.MenuOption.MENU_ECHO) {
            MainActivity.setEcho(settings[0], settings[1], settings[2], settings[3]);

        } else if (menu == ControlMenuView.MenuOption.MENU_VOLUME) {
            MainActivity.setStyleVolume(settings[0]);

            MainActivity.setInstrumentVolume(settings[1]);
            MainActivity.setDualInstrumentVolume(settings[2]);
            MainActivity.setPlaybackVolume(settings[3]);
            MainActivity.setMicVolume(settings[5]);
        }
    }


    // Start index of the first match of the needle's leading bytes, or -1
    public int indexOfBytes(byte[] data, byte[] needle, int startIndex) {
        // Returns -1 when the needle plus the start position does not fit strictly inside the
        // data.
        if (needle.length + startIndex >= data.length)
            return -1;

        int matched = 0;
        int matchStart = -1;
        // Tracks the current match; on a mismatch the match restarts at this byte when it equals
        // the needle's first byte.
        for (int i = startIndex; i < data.length; i++) {

            if (data[i] == needle[matched]) {
                if (matched == 0) matchStart = i;
                matched++;
                // Stops after needle.length - 1 bytes match, so a 3-byte needle counts as found
                // once its first two bytes match.
                if (matched == needle.length - 1) break;
            } else if (data[i] == needle[0]) {
                matched = 1;
                matchStart = i;
            } else {
                matched = 0;
                matchStart = -1;
            }

        }

        // Holds the start of the last partial or full match, or -1 if none was in progress when
        // the loop ended.
        return matchStart;
    }

    /**
     * KMP samples keep their WAV path in the name (set in loadKmpFile), and SF2 samples keep it in
     * the path (set in loadSf2Samples); a null sample gives null, which applySamples treats as an
     * empty key.
     */
    public String wavPathOf(SF2Sample sample) {
        if (sample == null) return null;
        String path;
        if (sourceType == SampleFileType.KMP_FILE)
            path = sample.getName();
        else
            path = sample.getPath();

        //append .wav if needed
        if (!path.endsWith(".wav")) path = path + ".wav";
        return path;

    }

    /**
     * Reads the whole KMP file, pulls out note numbers and KSF file names, converts each KSF into
     * a WAV under cachePath/<kmp name>/, and registers it in all 25 banks of the chosen voice
     * under its note.
     */
    public void loadKmpFile(File filePath, boolean dual, int patch) {
        NoteEnvelopeCache[] banks;
        if (dual == false) {
            banks = primaryBanks;
            instrument = patch;
        } else {
            banks = dualBanks;
            dualInstrument = patch;
            // A negative dual patch returns before clearing, so the dual banks keep their old
            // samples; the primary path always clears.
            if (patch < 0) return;
        }
        //first clear old samples
        for (int i = 0; i < primaryBanks.length; i++) {
            for (int n = 0; n < MainActivity.keyCount; n++) {
                banks[i].clear();
            }
        }
        if (filePath == null)
            return;

        String fileName = filePath.getName();
        fileName = fileName.toLowerCase().replace(".kmp", "");
        String absolutePath = filePath.getAbsolutePath();

        try {
            File f = new File(absolutePath);
            FileInputStream kmpInputStream = new FileInputStream(f);

            // Sizes the buffer from available(), which for a local file gives the whole remaining
            // length.
            byte[] buffer = new byte[kmpInputStream.available()];
            kmpInputStream.read(buffer);
            kmpInputStream.close();

            Log.v("KMP", new String(buffer));

            byte[] lookBytes = new byte[]{(byte) 0x00, (byte) 0x40, (byte) 0x00};
            byte[] endBytes = new byte[]{(byte) 0x2E, (byte) 0x4B, (byte) 0x53, (byte) 0x46};

            // The split is only used to size the arrays: the number of pieces bounds how many
            // entries can be read.
            String[] split = new String(buffer).split(".KSF");
            int[] notes = new int[split.length];
            int[] vel = new int[split.length];
            String[] ksfNames = new String[split.length];

            int foundLook = 0;
            int nextStartIndex = 0;

            int readCount = 0;
            int lastNote = 0;
            while (nextStartIndex < buffer.length) {
                // Each search resumes three bytes past the previous hit, so it moves forward on
                // every pass.
                foundLook = indexOfBytes(buffer, lookBytes, foundLook + 3);
                if (foundLook > 0) {
                    // The note is the byte three before the pattern, less 24; velocity is the byte
                    // two before, less 24. An entry is kept only if its note is more than 3 above
                    // the last kept note, for example 12 kept, 14 skipped, 16 kept.
                    int note = buffer[foundLook - 3] - 24;
                    if (note - lastNote > 3) {
                        notes[readCount] = note;
                        vel[readCount] = buffer[foundLook - 2] - 24;
                        nextStartIndex = foundLook;
                        // The name runs from three bytes after the pattern up to and including the
                        // four end-marker bytes, so it keeps its extension for the later replace.
                        int foundEndBytes = indexOfBytes(buffer, endBytes, nextStartIndex);
                        if (foundEndBytes > nextStartIndex) {
                            ksfNames[readCount] = new String(buffer, foundLook + 3, foundEndBytes - foundLook + 1);
                            lastNote = notes[readCount];
                            readCount++;
                        }
                    }
                }

                // No more pattern matches means the entry table is complete.
                if (foundLook == -1) break;
            }

            String parentFolder = filePath.getParent() + "/";
            String kmpFolder = parentFolder + fileName + "/";

            // Each KSF is looked up first in a folder named after the KMP, then next to the KMP
            // itself.
            for (int i = 0; i < readCount; i++) {
                if (ksfNames[i] == null) continue;

                String outFileName = ksfNames[i].replace(".KSF", ".wav");
                String inputPath = kmpFolder + ksfNames[i];
                String outPath = cachePath + fileName + "/" + outFileName;
                f = new File(inputPath);
                if (!f.exists()) {
                    inputPath = parentFolder + ksfNames[i];
                    outPath = cachePath + fileName + "/" + outFileName;
                    f = new File(inputPath);
                    if (!f.exists()) continue;
                }
                // Entries are skipped if the input resolves outside the KMP's folder or the output
                // outside this KMP's cache folder.
                if (!isInside(new File(parentFolder), f)
                        || !isInside(new File(cachePath + fileName), new File(outPath)))
                    continue;


                File wav = new File(outPath);
                File parent = wav.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                wav.createNewFile();
                WavFileWriter wf = new WavFileWriter();

                FileOutputStream outStream = new FileOutputStream(outPath);
                FileInputStream inStream = new FileInputStream(inputPath);
                wf.begin(outStream);

                //WRITE PCM FILE WITH THE KSF'S CHANNEL COUNT
                // the 106-byte KSF header holds the sample info block

                byte[] infoBytes = new byte[106];
                inStream.read(infoBytes);
                // The marker found in the 106-byte header anchors fixed offsets: the sample rate
                // is at +10..+11 and the channel count at +18..+19, both big-endian.
                int smpl = indexOfBytes(infoBytes, new byte[]{(byte) 0x53, (byte) 0x4D, (byte) 0x44, (byte) 0x31}, 0);
                int sampleRate = bytesToUnsignedShort(infoBytes[smpl + 10], infoBytes[smpl + 11]);
                int loopStart = bytesToUnsignedShort(infoBytes[smpl - 6], infoBytes[smpl - 5]);
                int loopEnd = bytesToUnsignedShort(infoBytes[smpl - 2], infoBytes[smpl - 1]);
                int numChannels = bytesToUnsignedShort(infoBytes[smpl + 18], infoBytes[smpl + 19]);
                buffer = new byte[1024];

                // Audio data starts right after the 106-byte header.
                inStream.getChannel().position(106);

                int count = 0;
                while ((count = inStream.read(buffer)) > 0) {

                    //Switch lsb and msb bytes
                    for (int byteIndex = 0; byteIndex < count; byteIndex = byteIndex + 2) {
                        byte temp = buffer[byteIndex];
                        buffer[byteIndex] = buffer[byteIndex + 1];
                        buffer[byteIndex + 1] = temp;
                    }
                    outStream.write(buffer, 0, count);
                }
                Log.v("ReadCount", String.valueOf(count));
                byte[] fillBuff = new byte[1024];
                // 50 blocks of 1024 zero bytes add 51,200 bytes of silence before the header is
                // finished.
                for (int c = 0; c < 50; c++) outStream.write(fillBuff);
                wf.finish(outStream, numChannels, sampleRate);

                // Stands for the converted KSF: its name is the WAV path that wavPathOf returns
                // for KMP files. Loop points of 1 and 1 give a zero-length loop, which
                // applySamples turns into no loop.
                SF2Sample ksfSample = new SF2Sample();
                ksfSample.setName(outPath);
                ksfSample.setSampleRate(sampleRate);
                ksfSample.setStartLoop(1);
                ksfSample.setEndLoop(1);

                ksfSample.setChannels(numChannels);

                // The same sample goes into all 25 banks under the same note number.
                for (int p = 0; p < primaryBanks.length; p++) {
                    banks[p].put(notes[i], ksfSample);
                }
                outStream.close();
                inStream.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fills a voice's banks from the current SF2 preset: it walks the layer regions of the
     * preset's first region, works out each root note, writes the sample's WAV once and stores it
     * under rootNote - 24.
     */
    public void loadSf2Samples(boolean dual) {
        NoteEnvelopeCache[] banks;
        int patch;
        if (dual == false) {
            banks = primaryBanks;
            patch = instrument;
        } else {
            banks = dualBanks;
            patch = dualInstrument;
            if (patch < 0) return;
        }
        //first clear old samples
        for (int i = 0; i < primaryBanks.length; i++) {
            for (int n = 0; n < MainActivity.keyCount; n++) {
                banks[i].clear();
            }
        }
        if (soundFont == null) {
            return;
        }

        SF2Instrument[] presets = soundFont.getInstruments();
        // A patch beyond the preset count leaves the banks empty after clearing.
        if (patch >= presets.length)
            return;

        // The layer walk repeats for each of the 25 banks, but the WAV is written only on the
        // first pass (i == 0).
        for (int i = 0; i < primaryBanks.length; i++) {

            if (patch < 0) patch = 0;
            // Only the first instrument region of the preset is used.
            SF2InstrumentRegion preset = presets[patch].getRegions().get(0);

            List<SF2LayerRegion> layers = preset.getLayer().getRegions();
            int layercount = layers.size();
            int previousRootNote =-1;
            for (int o = 0; o < layercount; o++) {

                SF2LayerRegion layer = layers.get(o);
                SF2Sample sample = layer.getSample();

                Map<Integer, Short> layersettings = layer.getGenerators();
                // root note from generator 58, then 46, else the sample's own

                Short note = layersettings.get(58);
                int rootNote;
                if (note != null) rootNote = note;
                else {
                    note = layersettings.get(46);
                    if (note != null) rootNote = note;
                    else
                        rootNote = sample.getOriginalPitch();
                }

                if (rootNote==previousRootNote) continue;

                // Each patch number gets its own cache folder, for example cachePath + "Sf2-3/"
                // for patch 3.
                String inputPath = cachePath + "Sf2-" + String.valueOf(patch) + "/";
                File f = new File(inputPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                inputPath = inputPath + sample.getName() + ".wav";
                // Storing the path lets wavPathOf find this WAV for SF2 sources.
                sample.setPath(inputPath);

                // Moves the MIDI root to a key index as loadKmpFile does, for example MIDI 60 to
                // key 36.
                rootNote -= 24;

                try {
                    if (i == 0)
                        writeWavFile(inputPath, sample);

                    banks[i].put(rootNote, sample);
                    previousRootNote=rootNote;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

    }


    /**
     * Schedules one fade step for a key after fadeSpeed * 100 ms. The step lowers both volumes by
     * the fixed decrease and reschedules itself while either setter returns true; if neither does,
     * both are set to -1; once the target reaches 0 or below, both are set to 0 and the chain
     * ends.
     */
    void scheduleVolumeFade(int note, int dualNote, float lastVolume, float lastVolumeDec, float lastDualVolume, float lastDualVolumeDec) {
        final float volume = lastVolume;
        final float volumeDecrease = lastVolumeDec;
        final float dualVolume = lastDualVolume;
        final float dualVolumeDecrease = lastDualVolumeDec;
        final int channel = note;
        final int dualChannel = dualNote;

        // An array so the anonymous task can write to these captured flags.
        final boolean[] isPlaying = new boolean[]{false, false};
        // Stored per key so playNote can cancel a pending step when the key is struck again.
        volumeTasks[note] = new TimerTask() {
            @Override
            public void run() {
                float targetVolume = volume - volumeDecrease;
                float targetDualVolume = dualVolume - dualVolumeDecrease;
                if (targetVolume > 0.00f) {

                    isPlaying[0] = MainActivity.setVolume(channel, targetVolume);
                    if (dualChannel >= 0 && dualChannel < channelCount)
                        isPlaying[1] = MainActivity.setDualVolume(dualChannel, targetDualVolume);
                    if (isPlaying[0] || isPlaying[1]) {
                        scheduleVolumeFade(channel, dualChannel, targetVolume, volumeDecrease, targetDualVolume, dualVolumeDecrease);
                    } else {
                        MainActivity.setVolume(channel, -1f);
                        if (dualChannel >= 0 && dualChannel < channelCount)
                            MainActivity.setDualVolume(dualChannel, -1f);
                    }
                } else {
                    MainActivity.setVolume(channel, 0f);
                    if (dualChannel >= 0 && dualChannel < channelCount)
                        MainActivity.setDualVolume(dualChannel, 0f);
                }


            }
        };

        // Timer.schedule throws IllegalStateException if the timer was cancelled or the task
        // already scheduled; the fallback retries on a new Timer, and a second failure ends this
        // fade silently.
        try {
            volumeTimers[note].schedule(volumeTasks[note], (long) (fadeSpeed * 100f));
        } catch (Exception ex) {
            try {
                volumeTimers[note] = new Timer();
                volumeTimers[note].schedule(volumeTasks[note], (long) (fadeSpeed * 100f));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Installs a soundbank, adds its instrument names to the menu and starts a load unless one is
     * running. With reloadSamples the instrument resets to 0 and the dual voice is switched off
     * (-1).
     */
    void setSoundFont(SF2Soundbank sf2, SampleFileType stype, boolean reloadSamples) {
        if (reloadSamples) {
            loaded = false;
            instrument = 0;
            dualInstrument = -1;
        }
        soundFont = sf2;
        instruments = soundFont.getInstruments();
        soundfontSamples = soundFont.getSamples();

        soundfontSamples[0].getDataBuffer().load();

        soundfontLayers = soundFont.getLayers();

        //update instrument names...
        worker = new Thread(this);
        for (int i = 0; i < instruments.length; i++) {
            ControlMenuView.instance.addInstrument(instruments[i].getName(), 6, false, false, stype);
        }

        if (!busy) worker.start();

    }

    /**
     * Opens each key's WAV with its bank ratio and loop points. The primary voice applies when the
     * instrument changed or reload is set; the dual voice applies only on reload with a dual
     * instrument selected.
     */
    public void applySamples(boolean dual, boolean reload) {

        NoteEnvelopeCache[] banks;
        boolean apply = true;

        if (!dual) {
            apply = (lastPlayedInstrument != instrument);
            if (reload) apply = true;
            banks = primaryBanks;
        } else {
            apply = reload;
            if (dualInstrument < 0) apply=false;
            banks = dualBanks;
        }

        if (apply) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ControlPanel.instance.markInstrument(instrument);
                }
            });

            if (!dual) {
                lastPlayedInstrument = instrument;
            }
            if (PianoView.instance != null)
            PianoView.instance.getOctaveCount(instrument);

            for (int i = 0; i < MainActivity.keyCount; i++) {

                // Brings a pitchIndex above 24 back into the bank range, for example 27 becomes
                // 15.
                if (pitchIndex>24) {
                    pitchIndex -=12;
                }
                String wavPath;
                SF2Sample sample;

                if (!dualMode) {
                    sample = banks[pitchIndex].getEntry(i);
                } else {
                    sample = banks[pitchIndex].getEntry(i);
                }
                wavPath = wavPathOf(sample);
                // A key without a sample is opened with an empty path, and its octave is set to i
                // / 12 + 3, capped at 7; key 30 gives 5 and key 60 gives 7.
                if (wavPath == null) {

                    MainActivity.openSamplePath(i, "", 1.0, dual, 0, 0, 0L, 0L);

                    int octave = i / 12 + 3;

                    if (octave > 7) octave=7;
                    PianoView.setOctave(instrument, octave);

                } else {
                    File checkFile = new File(wavPath);
                    // A key whose WAV file is missing is left as it was.
                    if (!checkFile.exists()) continue;

                    float vol = (float) banks[pitchIndex].getRatio(i);

                    double begin = sample.getStartLoop();
                    double end = sample.getEndLoop();
                    float sampleRate = sample.getSampleRate();
                    int numChannels = sample.getChannels();

                    // Sample positions become milliseconds; 88,200 samples at 44,100 Hz with 2
                    // channels give 1000 ms.
                    long loopStartMs = samplesToMillis((long) begin, (int) sampleRate, numChannels);
                    long loopEndMs = samplesToMillis((long) end, (int) sampleRate, numChannels);

                    // Loops shorter than 30 ms are turned off by passing 0 for both points.
                    if (loopEndMs - loopStartMs < 30) {
                        loopStartMs = 0;
                        loopEndMs = 0;
                    }
                    MainActivity.openSamplePath(i, wavPath, vol, dual, 0, 0, loopStartMs, loopEndMs);

                }

            }

        }
    }

    /**
     * Starts a key on the primary voice and, if enabled, its transposed partner on the dual voice;
     * returns {primary key, dual key or -1}, or {-1, -1} while loading. secondaryVoice is stored
     * even when busy.
     */
    int[] playNote(int primaryVoice, int secondaryVoice, int index, float velocity) {


        this.dualInstrument = secondaryVoice;
        if (busy) {
            return new int[]{-1, -1};
        }

        float volume = 0;
        float dualVolume = 0;
        // The dual key is shifted by transpose and wrapped into the dual voice's range; with index
        // 5, transpose -12 and a 4-octave voice (modulus 48), -7 becomes 41.
        int dualIndex = index + transpose;
        int modulus = channelCount;

        if (secondaryVoice >= 0) modulus = 12 * PianoView.instance.getOctaveCount(secondaryVoice);
        if (dualIndex < 0) dualIndex += modulus;

        dualIndex = dualIndex % modulus;


        double pitchRatio = primaryBanks[pitchIndex].getRatio(index);
        double secondaryPitchRatio = 0.;
        // The dual ratio stays 0 unless a dual instrument is selected.
        if (dualInstrument != -1) secondaryPitchRatio = dualBanks[pitchIndex].getRatio(dualIndex);

        lastNote = index;


        int pitchClass = index % 12;
        int dualPitchClass = dualIndex % 12;

        // Volume is the bank's ratio for the key times its pitch-class gain, so setPitchGain tunes
        // all C keys together, for example.
        double pitchGain = pitchGains[pitchClass];
        volume = (float) (pitchRatio * pitchGain);

        if (dualPitchClass >= 0) {
            double dualPitchGain = pitchGains[dualPitchClass];
            dualVolume = (float) ((secondaryPitchRatio * dualPitchGain));
        }

        MainActivity.onPlayPause(lastNote, volume, velocity, true);

        if (dualInstrument >= 0) {
            dualNote = dualIndex;

            if (dualNote >= 0 && dualNote < channelCount)
                MainActivity.onPlayPauseDual(dualNote, dualVolume, velocity, true);
        } else
            dualNote = -1;

        //cancel note scheduler
        TimerTask volumeTask = volumeTasks[lastNote];
        // Cancelling the pending fade step stops an earlier release from lowering the note just
        // started.
        if (volumeTask != null)
            try {
                volumeTask.cancel();
            } catch (Exception ex) {
            }


        noteMap[index] = lastNote;
        return new int[]{lastNote, dualNote};

    }

    /**
     * Marks the player busy, loads the selected KMP for the current voice when not yet loaded,
     * then always reapplies the samples and marks the instrument in the control panel on the main
     * thread.
     */
    public void runKmp() {
        busy = true;

        eventHandler.sendMessage(new Message());

        if (!loaded) {
            workDir = cachePath;
            File folder = new File(cachePath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            if (!dualMode) {
                loadKmpFile(kmpFile, false, instrument);
            } else {
                loadKmpFile(dualKmpFile, true, dualInstrument);
            }
            loaded = true;


            //select instrument..
            if (dualMode == false) {
                selectInstrument(instrument, false);
            } else {
                selectDualInstrument(dualInstrument, false);
            }
            busy = false;
        }


        // Called with reload true, so samples are reopened even when the banks were already
        // loaded.
        applySamples(dualMode, true);

        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                ControlPanel.instance.markStyleSelected(instrument);
            }
        });
        busy = false;
    }

    /**
     * Same flow as runKmp for SF2 sources: the instrument index is forced into 0..layers - 1
     * before loading, and banks are filled only for SF2 and main-file types.
     */
    public void runSf2() {
        busy = true;

        eventHandler.sendMessage(new Message());

        if (soundfontLayers == null || soundfontLayers.length <= 0) {
            if (dualMode == false) {
                selectInstrument(instrument, false);
            } else {
                selectDualInstrument(dualInstrument, false);
            }
        } else {
            if (instrument == -1) instrument = 0;
            if (instrument >= soundfontLayers.length) instrument = 0;

            if (!loaded) {
                workDir = cachePath;
                File folder = new File(cachePath);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (sourceType == SampleFileType.SF2_FILE || sourceType == SampleFileType.MAIN_FILE) {
                    loadSf2Samples(dualMode);
                }
                loaded = true;

                //select instrument..
                if (dualMode == false) {
                    selectInstrument(instrument, false);
                } else {
                    selectDualInstrument(dualInstrument, false);
                }
                busy = false;
            }

        }

        applySamples(dualMode, true);


        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                ControlPanel.instance.markStyleSelected(instrument);
            }
        });
        busy = false;

    }

    /**
     * Divides by rate times channels; for example 22,050 samples at 22,050 Hz mono give 1000 ms.
     */
    long samplesToMillis(long samples, int sampleRate, int channelCount) {
        return (long) (samples * 1000. / ((double) sampleRate * channelCount));
    }

    @Override
    public void run() {
        // Every worker thread enters here and picks the loader from the type set in the
        // constructor.
        if (sourceType == SampleFileType.KMP_FILE) {
            runKmp();
        } else {
            runSf2();
        }


    }

    /**
     * Switches the dual voice and starts a load. Unless forced, it returns when busy or when the
     * instrument is unchanged; -1 only records that the dual voice is off.
     */
    void selectDualInstrument(int instrument, boolean force) {
        if (((busy || this.dualInstrument == instrument) & !force)) return;

        this.dualInstrument = instrument;
        if (instrument == -1) return;
        dualMode = true;
        loaded = false;
        worker = new Thread(this);

        if (!busy) worker.start();
    }

    /**
     * Stores the KSF set before the early return, so a later forced or changed selection loads it.
     * interrupt only sets the old thread's interrupt flag before the reference is replaced.
     */
    public void selectDualFile(int instrument, File kmp, boolean force) {
        this.dualKmpFile = kmp;

        if (((busy || this.dualInstrument == instrument) & !force)) return;


        dualMode = true;
        loaded = false;
        this.dualInstrument = instrument;

        try {
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        } catch (Exception ex) {

        }

        worker = new Thread(this);
        worker.start();
    }

    /**
     * Switches the primary voice, refreshes the instrument list from the soundbank and always
     * starts a new worker unless the early return applies.
     */
    void selectInstrument(int instrument, boolean force) {
        Log.v("SelectInstrument", String.valueOf(instrument));

        if (((busy || this.instrument == instrument) & !force)) return;

        dualMode = false;
        loaded = false;
        this.instrument = instrument;

        try {
            if (soundFont != null) {

                instruments = soundFont.getInstruments();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        } catch (Exception ex) {

        }
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Like selectInstrument for KMP sources; kmpFile is stored even when the call returns early.
     */
    void selectMainFile(int instrument, File kmp, boolean force) {
        this.kmpFile = kmp;
        Log.v("SelectInstrument", String.valueOf(instrument));
        if (((busy || this.instrument == instrument) & !force)) return;

        dualMode = false;
        loaded = false;
        this.instrument = instrument;
        try {
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
        } catch (Exception ex) {

        }

        worker = new Thread(this);
        worker.start();
    }

    /**
     * note is a pitch class (0 to 11); gainAdj 0 gives 1.0, and positive or negative steps scale
     * the gain linearly up or down.
     */
    public void setPitchGain(int note, int gainAdj) {
        pitchGains[note] = 1. + (gainAdj * .012918794724946616);

    }


    public void resetFlags(boolean[] flag) {
    }


    /**
     * Affects fade steps scheduled from now on; 2.0 gives 200 ms between steps.
     */
    public void setFadeSpeed(float newValue) {
        fadeSpeed = newValue;
    }
}
