/*
 * Builds every menu panel once, adds them all as children of ControlPanel.instance, and switches
 * between them by hiding all panels and then showing or hiding the chosen one, recording its index
 * in currentMenu. confirmMenuAction and showMenuAt later read currentMenu to pick the settings
 * panel to act on, so each show or visibility setter must set it first. Instrument names are kept
 * in one list per SampleFileType; the soundbank loaders fill them on the main looper, and
 * setInstrumentSource hands the chosen list to the instrument and song list views. The slider that
 * reported itself last through onSeekBarSelected is the one moved by seekForward and seekBackward.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import cn.sherlock.com.sun.media.sound.SF2Instrument;
import cn.sherlock.com.sun.media.sound.SF2Soundbank;

import java.util.ArrayList;

public class ControlMenuView extends ViewGroup implements MenuListeners.SeekBarSelectListener {
    /**
     * Public menu identifiers; this class itself switches on the private int constants below, not
     * on this enum.
     */
    public enum MenuOption {
        MENU_TEMPO,
        MENU_VISIBLE_KEYS,
        MENU_VOLUME,
        MENU_REVERB,
        MENU_ECHO,
        MENU_EQUALIZER,
        MENU_FX,
        MENU_COLOR
    }

    // Indices into menuPanels
    private static final int MENU_SHARE = 0;
    /**
     * Each value is used as a position in menuPanels, so reordering that array changes which panel
     * these constants select; MENU_FX and MENU_FX_FOR_INSTR share position 8, which holds fxPanel.
     */
    private static final int MENU_SCALE = 1;
    private static final int MENU_TEMPO = 2;
    private static final int MENU_VISIBLE_KEYS = 3;
    private static final int MENU_VOLUME = 4;
    private static final int MENU_REVERB = 5;
    private static final int MENU_ECHO = 6;
    private static final int MENU_EQUALIZER = 7;
    private static final int MENU_FX = 8;
    private static final int MENU_FX_FOR_INSTR = 8;
    private static final int MENU_SET_SPEED = 9;
    private static final int MENU_COLOR = 10;
    private static final int MENU_RECORD = 11;
    /**
     * Position 15 of menuPanels holds playerBar, which showPlayerBar and showDefaultPanel bring
     * up.
     */
    private static final int MENU_MAIN_BAR = 15;

    /**
     * A negative option is stored but changes no visibility; otherwise every other panel becomes
     * INVISIBLE before the chosen one is shown and raised.
     */
    void setMenuOption(int option) {
        currentMenu = option;
        if (!(currentMenu < 0) && (menuPanels[currentMenu] != null)) {
            int i = 0;
            while (i < menuPanels.length) {
                if (option != i)
                    menuPanels[i].setVisibility(INVISIBLE);
                ++i;
            }
            menuPanels[option].setVisibility(VISIBLE);
            menuPanels[option].bringToFront();
        }
    }

    /**
     * The four per-instrument arrays are indexed by an entry's position in its name list, so the
     * nth entry of the main, KMP and SF2 lists writes to the same slot.
     */
    boolean[] instrLocks;
    boolean[] instrSwitches;
    int[] instrBanks;
    int[] instrPrograms;
    private final Context context;
    private int currentMenu = 0;
    ScalePanel scalePanel;
    public static ControlMenuView instance;
    SettingsPanelBase tempoPanel;
    SettingsPanelBase visibleKeysPanel;
    VolumePanel volumePanel;
    ReverbPanel reverbPanel;
    EchoSettings echoPanel;
    ViewGroup[] menuPanels;
    EqualizerPanel equalizerPanel;
    FxPanel fxPanel;
    RecordingsView libraryPanel;
    RecordingsView folderPanel;
    InstrumentListView instrumentListView;
    ColorSettingsView colorPanel;
    LcdPanelView lcdPanel;
    PlayerBarView playerBar;
    ShareButtonsPanel sharePanel;
    SongListView songListView;
    /**
     * One name list per instrument source; getInstrumentNames and setInstrumentSource pick among
     * them, and a null or any other source maps to mainInstrNames.
     */
    private final ArrayList<String> mainInstrNames, kmpInstrNames, sf2InstrNames;
    RecordHelper recordHelper;
    RecordPanel recordPanel;
    SampleFileType instrumentSource;
    /**
     * Set together by onSeekBarSelected; seekBar stays null until some panel reports a slider, and
     * the seek methods do nothing until then.
     */
    int seekStep;
    SeekBar seekBar;
    private final Paint paint;
    RhythmPanel rhythmPanel;
    SoundfontBrowser soundfontBrowser;
    /**
     * When true, onLayout lays out the panels again even if this view's bounds did not change.
     */
    boolean listChanged = false;
    /**
     * Bound to the main looper so posted soundbank loads change the name lists on the UI thread.
     */
    Handler handler;

    public ControlMenuView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // All four arrays take their length from MainActivity.defaultDelayMs, which caps how many
        // entries addInstrument can index per list.
        instrLocks = new boolean[MainActivity.defaultDelayMs];
        instrSwitches = new boolean[MainActivity.defaultDelayMs];
        instrBanks = new int[MainActivity.defaultDelayMs];
        instrPrograms = new int[MainActivity.defaultDelayMs];
        instance = this;
        this.context = context;
        context.getResources();
        this.mainInstrNames = new ArrayList<>();
        this.kmpInstrNames = new ArrayList<>();
        this.sf2InstrNames = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        sharePanel = new ShareButtonsPanel(context);
        tempoPanel = new TempoPitchPanel(context);
        visibleKeysPanel = new KeyboardPanel(context);
        volumePanel = new VolumePanel(context);
        reverbPanel = new ReverbPanel(context);
        echoPanel = new EchoSettings(context);
        this.equalizerPanel = new EqualizerPanel(context);
        this.fxPanel = new FxPanel(context);
        this.libraryPanel = new RecordingsView(context, 0);
        this.folderPanel = new RecordingsView(context, 1);
        this.colorPanel = new ColorSettingsView(context);
        scalePanel = new ScalePanel(context);
        recordHelper = new RecordHelper(context);
        recordPanel = new RecordPanel(context, recordHelper);
        // instrumentSource is still null here, so both this list view and the song list view start
        // with mainInstrNames.
        this.instrumentListView = new InstrumentListView(context, getInstrumentNames());
        this.rhythmPanel = new RhythmPanel(context);
        this.songListView = new SongListView(context, getInstrumentNames());
        this.playerBar = new PlayerBarView(context);
        this.lcdPanel = new LcdPanelView(context);
        this.soundfontBrowser = new SoundfontBrowser(context);
        // Registering this view on each settings panel lets the most recently touched slider
        // become the target of seekForward and seekBackward.
        tempoPanel.setSeekBarSelectListener(this);
        visibleKeysPanel.setSeekBarSelectListener(this);
        volumePanel.setSeekBarSelectListener(this);
        reverbPanel.setSeekBarSelectListener(this);
        echoPanel.setSeekBarSelectListener(this);
        equalizerPanel.setSeekBarSelectListener(this);
        fxPanel.setSeekBarSelectListener(this);
        colorPanel.setSeekBarSelectListener(this);
        // Array position is the index used by showMenuPanel, setMenuOption and the constants
        // above; hideAllMenus and onLayout walk every entry.
        menuPanels = new ViewGroup[]{
                sharePanel, // 0
                scalePanel, // 1
                tempoPanel, // 2
                visibleKeysPanel, // 3
                volumePanel, // 4
                reverbPanel, // 5
                echoPanel, // 6
                equalizerPanel, // 7
                fxPanel, // 8
                songListView, // 9
                colorPanel, // 10
                libraryPanel, // 11
                folderPanel, // 12
                recordHelper, // 13
                recordPanel, // 14
                playerBar, // 15
                lcdPanel, // 16
                instrumentListView, // 17
                soundfontBrowser, // 18
                rhythmPanel // 19
        };
        // The record panel starts GONE; the other panels keep their default visibility until a
        // show method runs.
        recordPanel.setVisibility(View.GONE);
        // The panels become children of ControlPanel.instance rather than of this view, so that
        // instance must already exist when this constructor runs.
        for (int index = 0; index < menuPanels.length; ++index)
            ControlPanel.instance.addView(menuPanels[index]);
        paint = new Paint();
        paint.setTextSize(32);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        currentMenu = MENU_SHARE;
    }

    /**
     * Records MENU_SET_SPEED as the current menu, hides every panel and then shows or removes the
     * folder panel; showing it also reloads its contents.
     */
    public void setFolderMenuVisible(boolean visible) {
        currentMenu = MENU_SET_SPEED;
        hideAllMenus();
        if (visible) {
            folderPanel.setVisibility(VISIBLE);
            folderPanel.reloadOnUiThread();
        } else folderPanel.setVisibility(GONE);
    }

    /**
     * Both outcomes run hideAllMenus first, so a false argument leaves every panel hidden and the
     * record panel GONE.
     */
    public void setRecordMenuVisible(boolean visible) {
        this.currentMenu = MENU_RECORD;
        hideAllMenus();
        if (visible) {
            this.recordPanel.setVisibility(VISIBLE);
            this.recordPanel.bringToFront();
        } else this.recordPanel.setVisibility(View.GONE);
    }

    /**
     * Records position 8, so a later confirmMenuAction resets fxPanel while this browser is
     * showing.
     */
    public void setSoundfontMenuVisible(boolean visible) {
        currentMenu = MENU_FX_FOR_INSTR;
        hideAllMenus();
        if (visible) {
            soundfontBrowser.setVisibility(VISIBLE);
            soundfontBrowser.bringToFront();
        } else {
            soundfontBrowser.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the library panel reloads its entries; hiding it skips the reload.
     */
    public void setLibraryMenuVisible(boolean visible) {
        currentMenu = MENU_FX_FOR_INSTR;
        hideAllMenus();
        if (visible) {
            libraryPanel.setVisibility(VISIBLE);
            libraryPanel.reloadOnUiThread();
        } else {
            libraryPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The rhythm list is refreshed whether the panel is shown or hidden.
     */
    public void setRhythmMenuVisible(boolean visible) {
        currentMenu = MENU_FX_FOR_INSTR;
        hideAllMenus();
        if (visible) {
            rhythmPanel.setVisibility(VISIBLE);
            rhythmPanel.bringToFront();
        } else {
            rhythmPanel.setVisibility(View.GONE);
        }
        rhythmPanel.refreshList();
    }

    /**
     * The timer is reset before the bar appears, so it opens at its start value.
     */
    public void showPlayerBar() {
        playerBar.resetTimer();
        showMenuPanel(MENU_MAIN_BAR, true);
    }

    public void showRecordPanel() {
        this.playerBar.clearTimeLabel();
        this.setRecordMenuVisible(true);
    }

    void setBeat(int beat) {}

    @Override
    public void onSeekBarSelected(SeekBar seekBar, int seekStep) {
        this.seekBar = seekBar;
        this.seekStep = seekStep;
    }

    /**
     * Picks the list by source, uses its current size as the new entry's index, binds that index
     * to midiChannel in PianoView and sets its lock and switch flags before appending the label.
     */
    public void addInstrument(final String name, final int midiChannel, boolean locked, boolean switched, SampleFileType source) {
        final ArrayList<String> names;
        if (source == SampleFileType.KMP_FILE)
            names = kmpInstrNames;
        else if (source == SampleFileType.SF2_FILE)
            names = sf2InstrNames;
        else {
            names = mainInstrNames;
            Log.v("Add Main Instr", name);
        }
        final int bank_idx = names.size();
        PianoView.setInstrumentChannel(bank_idx, midiChannel);
        instrLocks[bank_idx] = locked;
        instrSwitches[bank_idx] = switched;
        final StringBuilder builder;
        // Labels are zero-padded to two digits: index 0 yields "01    Name", index 9 yields "10
        // Name".
        if (bank_idx + 1 <= 9) {
            builder = new StringBuilder();
            builder.append("0");
        } else builder = new StringBuilder();
        names.add(builder.append(String.valueOf(bank_idx + 1)).append("    ").toString() + name);
    }

    /**
     * Sets INVISIBLE, not GONE, so the hidden panels keep their place in layout.
     */
    void hideAllMenus() {
        for (int index = 0; index < menuPanels.length; ++index)
            this.menuPanels[index].setVisibility(INVISIBLE);
    }

    public void advancePlayerTimer() {
        playerBar.advanceTimer();
    }

    /**
     * Only these six panels are told to refresh their values; the visible-keys and echo panels are
     * not.
     */
    public void refreshMenus() {
        tempoPanel.notifyValues();
        volumePanel.notifyValues();
        reverbPanel.notifyValues();
        equalizerPanel.notifyValues();
        fxPanel.notifyValues();
        colorPanel.notifyValues();
    }

    public int[] getInstrBanks() {
        return instrBanks;
    }

    public boolean[] getInstrLocks() {
        return instrLocks;
    }

    public int[] getInstrPrograms() {
        return instrPrograms;
    }

    /**
     * Returns the live list rather than a copy, so later addInstrument calls show up in any view
     * that holds it.
     */
    public ArrayList<String> getInstrumentNames() {
        if (instrumentSource == SampleFileType.KMP_FILE)
            return kmpInstrNames;
        else if (instrumentSource == SampleFileType.SF2_FILE)
            return sf2InstrNames;
        else
            return mainInstrNames;
    }

    public void loadMainInstruments(final SF2Soundbank soundbank, final boolean clearFirst) {
        // Posted to the main looper so the name lists only change on the UI thread. A false clearFirst
        // appends, and numbering continues after the existing entries. Every entry gets MIDI
        // channel 6.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (clearFirst)
                    mainInstrNames.clear();

                SF2Instrument[] instruments = soundbank.getInstruments();
                for (int i = 0; i < instruments.length; i++) {
                    addInstrument(instruments[i].getName(), 6, false, false, SampleFileType.MAIN_FILE);
                }
            }
        });
    }

    /**
     * Runs the same flow as loadMainInstruments but fills sf2InstrNames under the SF2_FILE source.
     */
    public void loadSf2Instruments(final SF2Soundbank soundbank, final boolean clearFirst) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (clearFirst)
                    sf2InstrNames.clear();
                soundbank.getLayers();
                SF2Instrument[] instruments = soundbank.getInstruments();
                for (int i = 0; i < instruments.length; i++) {
                    addInstrument(instruments[i].getName(), 6, false, false, SampleFileType.SF2_FILE);
                }
            }
        });
    }

    /**
     * Steps back one seekStep and snaps down to a multiple of it, floored at 0: progress 57 with
     * step 10 gives 47, then 40; progress 3 gives -7, which snaps to 0.
     */
    public void seekBackward() {
        if (seekBar != null) {
            int progressValue = seekBar.getProgress() - seekStep;
            progressValue -= progressValue % seekStep;
            if (progressValue < 0)
                progressValue = 0;
            seekBar.setProgress(progressValue);
        }
    }

    /**
     * Steps forward and snaps down to a multiple of seekStep, capped at the slider's max: progress
     * 57 with step 10 gives 67, then 60.
     */
    public void seekForward() {
        if (seekBar != null) {
            int progressValue = seekBar.getProgress();
            progressValue += seekStep;
            progressValue -= progressValue % seekStep;
            if (progressValue > seekBar.getMax())
                progressValue = seekBar.getMax();
            seekBar.setProgress(progressValue);
        }
    }

    /**
     * Resets the slider progress of the settings panel that matches currentMenu; position 1
     * redraws the keyboard through the scale panel, and any other position does nothing.
     */
    public void confirmMenuAction() {
        SettingsPanelBase settingsPanel = null;
        switch (currentMenu) {
            case MENU_TEMPO:
                settingsPanel = tempoPanel;
                break;
            case MENU_VISIBLE_KEYS:
                settingsPanel = visibleKeysPanel;
                break;
            case MENU_VOLUME:
                settingsPanel = volumePanel;
                break;
            case MENU_REVERB:
                settingsPanel = reverbPanel;
                break;
            case MENU_ECHO:
                settingsPanel = echoPanel;
                break;
            case MENU_EQUALIZER:
                settingsPanel = equalizerPanel;
                break;
            // Position 8 is also recorded by the soundfont, library, rhythm, song list and
            // instrument list setters, so confirming from any of those resets fxPanel.
            case MENU_FX:
                settingsPanel = fxPanel;
                break;
            case MENU_COLOR:
                settingsPanel = colorPanel;
                break;
            case MENU_SCALE:
                scalePanel.redrawKeyboard();
                break;
            default:
                break;
        }
        if (settingsPanel != null)
            settingsPanel.resetProgress();
    }

    /**
     * Stores the source and hands the matching list to both list views, the same selection that
     * getInstrumentNames makes.
     */
    public void setInstrumentSource(SampleFileType sampleFileType) {
        instrumentSource = sampleFileType;
        final ArrayList<String> names;
        if (instrumentSource == SampleFileType.KMP_FILE)
            names = kmpInstrNames;
        else if (instrumentSource == SampleFileType.SF2_FILE)
            names = sf2InstrNames;
        else {
            names = mainInstrNames;
            Log.v("Main Instr Select Size", String.valueOf(names.size()));
        }
        instrumentListView.setInstruments(names);
        songListView.setInstruments(names);
    }

    void setComma(int position) {}

    void setEchoListener(final MenuListeners.ControlListener echoListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        // The third listener slot gets the first listener again, and the third argument is never
        // used. The same pattern holds for the equalizer, volume and reverb setters.
        echoPanel.setControlListeners(echoListener, secondListener, echoListener);
    }

    public void setListChanged(boolean changed) {
        listChanged = changed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || listChanged) {
            int length = this.menuPanels.length;
            for (int j = 0; j < length; j++) {
                (this.menuPanels[j]).layout(left, top, right, bottom);
            }
        } else {
            listChanged = false;
        }
    }

    void setLoading(boolean flag) {}

    /**
     * Follows the pattern noted at setEchoListener: the equalizer listener fills both the first
     * and third slots.
     */
    void setEqualizerListener(final MenuListeners.ControlListener equalizerListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        equalizerPanel.setControlListeners(equalizerListener, secondListener, equalizerListener);
    }

    /**
     * Unlike the echo, equalizer, volume and reverb setters, all three listeners are passed
     * through unchanged.
     */
    void setFxListener(final MenuListeners.ControlListener fxListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        fxPanel.setControlListeners(fxListener, secondListener, thirdListener);
    }

    /**
     * Passes the given width and height to the matching settings panel and raises it; positions
     * with no settings panel, such as 0 or 15, fall to the default and show the reverb panel.
     */
    public void showMenuAt(int width, int height) {
        SettingsPanelBase settingsPanel = null;
        switch (currentMenu) {
            case MENU_TEMPO:
                settingsPanel = tempoPanel;
                break;
            case MENU_VISIBLE_KEYS:
                settingsPanel = visibleKeysPanel;
                break;
            case MENU_VOLUME:
                settingsPanel = volumePanel;
                break;
            case MENU_REVERB:
                settingsPanel = reverbPanel;
                break;
            case MENU_ECHO:
                settingsPanel = echoPanel;
                break;
            case MENU_EQUALIZER:
                settingsPanel = equalizerPanel;
                break;
            case MENU_FX:
                settingsPanel = fxPanel;
                break;
            case MENU_COLOR:
                settingsPanel = colorPanel;
                break;
            default:
                settingsPanel = reverbPanel;
                break;
        }
        if (settingsPanel != null) {
            settingsPanel.setPercent(width, height);
            settingsPanel.setVisibility(VISIBLE);
            settingsPanel.bringToFront();
        }
    }

    public void setPanelPosition(int x, int y) {
        playerBar.updatePosition(x, y);
    }

    /**
     * One listener receives all three colour slider callbacks.
     */
    public void setColorChangeListener(final MenuListeners.ControlListener colorChangeListener) {
        colorPanel.setControlListeners(colorChangeListener, colorChangeListener, colorChangeListener);
    }

    public void setKeySliderListener(final MenuListeners.ControlListener keySliderListener) {
        visibleKeysPanel.setControlListeners(keySliderListener, keySliderListener, keySliderListener);
    }

    public void setSong(String songTitle) {
        playerBar.setSong(songTitle);
    }

    /**
     * Writes the value to the tempo panel's first slider and makes the panel visible without
     * raising it or changing currentMenu.
     */
    void setTempo(int tempoValue) {
        tempoPanel.setSliderProgress(0, tempoValue);
        tempoPanel.setVisibility(VISIBLE);
    }

    void setVisibleKeys(int keyCount) {}

    void setVolumeListener(final MenuListeners.ControlListener volumeListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        volumePanel.setControlListeners(volumeListener, secondListener, volumeListener);
    }

    void setReverbListener(final MenuListeners.ControlListener reverbListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        reverbPanel.setControlListeners(reverbListener, secondListener, reverbListener);
    }

    void setTempoListener(final MenuListeners.ControlListener tempoListener, final MenuListeners.ControlListener secondListener, final MenuListeners.ControlListener thirdListener) {
        tempoPanel.setControlListeners(tempoListener, secondListener, thirdListener);
    }

    /**
     * Refreshes the song list whether it is shown or hidden.
     */
    public void setDualMenuVisible(boolean visible) {
        currentMenu = MENU_FX_FOR_INSTR;
        hideAllMenus();
        if (visible) {
            songListView.setVisibility(VISIBLE);
            songListView.bringToFront();
        } else {
            songListView.setVisibility(View.GONE);
        }
        songListView.refresh();
    }

    /**
     * After the refresh, performClick fires the list view's click handling even when the view has
     * just been hidden.
     */
    public void setInstrumentMenuVisible(boolean visible) {
        currentMenu = MENU_FX_FOR_INSTR;
        hideAllMenus();
        if (visible) {
            instrumentListView.setVisibility(VISIBLE);
            instrumentListView.bringToFront();
        } else {
            instrumentListView.setVisibility(View.GONE);
        }
        instrumentListView.refreshList();
        instrumentListView.performClick();
    }

    /**
     * Indices at or past the array length are ignored, leaving currentMenu and visibility as they
     * were.
     */
    public void showMenuPanel(int menuIndex, boolean visible) {
        if (menuIndex >= menuPanels.length)
            return;
        currentMenu = menuIndex;
        hideAllMenus();
        if (visible) {
            menuPanels[menuIndex].setVisibility(VISIBLE);
            menuPanels[menuIndex].bringToFront();
        } else menuPanels[menuIndex].setVisibility(View.GONE);
    }

    /**
     * Index 15 is playerBar, so the default panel is the player bar.
     */
    public void showDefaultPanel() {
        showMenuPanel(MENU_MAIN_BAR, true);
    }
}
