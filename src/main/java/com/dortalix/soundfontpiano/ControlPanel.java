/*
 * Builds and runs the app's control surface around a ControlMenuView: instrument-bank, voice, dual
 * and style buttons, transport and record buttons, fade and sound-effect buttons, piano scroll
 * buttons, a tempo knob, and a searchable style list. The constructor reads the three PianoPlayer
 * instances and the preferences, then initViews creates every child and calls setupListeners, and
 * onLayout places each child by arithmetic on the panel size. sampleFileType picks which player
 * receives instrument changes, while selectedInstrument and visibleKeys combine with
 * PianoView.instance into key bounds that refreshKeyBounds pushes to the audio engine, octave bar
 * and piano view. Record, song, fade and donate timers run on timer threads and post UI work
 * through handlers bound to the main looper.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class ControlPanel extends RelativeLayout implements MenuListeners.ControlListener {

	private ImageButton libraryButton;	
	private ImageButton stopButton;
	private ImageButton playButton;
	private ImageButton stopRecordButton;
	private ImageButton folderButton;
	private ImageButton recordButton;
	private ImageButton shareAudioButton;
	private ImageButton settingsButton;
	/**
	 * Passed to samplesKmp.selectDualFile when a dual instrument is chosen while the KMP bank is
	 * active; set from outside through setDualKmpFile.
	 */
	private File dualKmpFile;
	/**
	 * Each of the three range arrays has two slots, allocated in the constructor; playEffect
	 * overwrites them with the raw sound's start offset and length just before handing them to
	 * playback.
	 */
	long[] chimesRange;
	long[] whistleRange;
	long[] applauseRange;

	/**
	 * Flag used to check if it's the first time we draw
	 */
	private boolean laidOut = false;
    /**
     * Starts at 200 and is recomputed on every full layout as the space left of the menu minus
     * three margins; it is only read through getListWidth.
     */
    int listWidth;
    /**
     * Set to 2 in the constructor, then handed both to PianoPlayer.setPlayState and to the menu
     * view through setComma.
     */
    private int comma;
	private ImageButton scrollLeftFastButton;
	private ImageButton scrollRightFastButton;
	private ImageButton minusButton;
	private ImageButton plusButton;
	private ImageButton resetButton;
	private ImageButton attackButton;
	private ImageButton chimesButton;
	private ImageButton whistleButton;
	private ImageButton applauseButton;
	private ImageButton fadeUpButton;
	private ImageButton fadeDownButton;
	private ImageButton helpButton;
	private ImageButton transitionButton;

	/**
	 * Scroll buttons used to scroll piano view
	 */
	private ImageButton scrollLeftButton;
	private ImageButton scrollRightButton;
	
	/**
	 * Menu scroll buttons
	 */
	private ImageButton menuButton;
	private ImageButton scrollUpButton;
	private ImageButton scrollDownButton;
	private ImageButton exitButton;
	private ControlMenuView menuView;
	/**
	 * Current fade level, kept between 0 and 1 in steps of 0.025 by the fade timers and sent to
	 * MainActivity.setFadeVolume on every step.
	 */
	float fadeVolume = 1;
	private EditText searchField;
	File kmpFile;
	private RhythmPlayer instrumentState;
	Handler uiHandler; /** used to blink the record button while recording */
	/**
	 * -1 means no dual instrument has been chosen yet; toggleDual replaces it with 0 on first use.
	 */
	private int dualInstrument = -1;
	boolean recording = false;
	/**
	 * Static bitmap, decoded again from its drawable each time initViews runs.
	 */
	public static Bitmap knobBitmap;
	/**
	 * Starts at 44, but markInstrument and markStyleSelected overwrite it with the instrument
	 * adapter's current count before looping.
	 */
	private int instrumentCount = 44;
	Timer fadeUpTimer;
	Timer fadeDownTimer;
	private Button kmpBankButton;
	private Button mainBankButton;
	private Button sf2BankButton;
	private Button loadSf2Button;
	private OctaveBarView octaveBar;
	/**
	 * Index of the instrument last loaded through selectInstrument; refreshKeyBounds reads it to
	 * get the octave count sent to the audio engine.
	 */
	private int selectedInstrument = 0;
	private Button dualButton;
	private Button voiceButton;
	private Button styleButton;
	/**
	 * Chooses which of the three PianoPlayer fields receives instrument and dual selections;
	 * setupListeners sets it to MAIN_FILE as the starting bank.
	 */
	SampleFileType sampleFileType;
	PianoPlayer samplesMain;
	PianoPlayer samplesSf2;
	PianoPlayer samplesKmp;
	String recordPath;
	/**
	 * Bound to the main looper, so bank switches and donate animation frames posted here run on
	 * the UI thread after the current event finishes.
	 */
	Handler bankHandler;
	TimerTask recordTask;
	/**
	 * Frame counter advanced by animateGift while giftFlag is false; it wraps from 49 back to 0.
	 */
	int donateAnimFrame = 0;
	private boolean songPlaying = false;
	Timer songTimer;
	Timer donateTimer;
	private int panelWidth;
	Handler mainHandler;
	Timer recordTimer;
	private int scrollX = 0;
	Timer restoreVolumeTimer;
	private final Context context;
	/**
	 * Index of the menu page shown by the menu view, cycled through 0 to 10 by the arrow buttons.
	 */
	private int menuOption;
	/**
	 * Placeholder until the first full layout, which sets it to a quarter of the height from the
	 * panel top to the menu bottom.
	 */
	private int rowHeight = 45;
	/**
	 * Read once in the constructor. When false, locked instruments and styles open the unlocker
	 * page instead of playing, and the donate and gift buttons are created.
	 */
	private boolean fullVersion;
	TimerTask songProgressTask;
	private final SharedPreferences prefs;
	 /**
	  * Persisted under the same preference key the constructor reads, default 14; setVisibleKeys
	  * keeps it at 7 or more and no more than the piano's key count.
	  */
	 private int visibleKeys;
	Handler colorHandler;
	 /**
	  * Set to the most recently constructed panel.
	  */
	 public static ControlPanel instance;
	 RotaryKnob tempoKnob;
	 private final AttributeSet attrs;
	 private Button donateButton;
	 ItemAdapter styleAdapter;
	 /**
	  * Forces onLayout to redo the full placement even when the panel's size did not change; it is
	  * cleared at the start of that pass.
	  */
	 boolean listChanged = false;
	ImageButton giftButton;
	/**
	 * Toggled by both the gift button and the donate timer; animateGift picks its drawables from
	 * it.
	 */
	boolean giftFlag;
	ItemAdapter instrumentAdapter;
	/**
	 * While true, selectInstrument only nudges the piano scroll and loads nothing; markInstrument
	 * and markStyleSelected clear it.
	 */
	boolean loading = false;
	/**
	 * Toggled by the transition button and read through isTransitionOn.
	 */
	boolean transitionEnabled = false;
	float buttonAlpha = 0.8f;
	ListView styleList;
	/**
	 * Alternates on each record-blink tick to switch the record button's color filter.
	 */
	boolean blinkState = true;
	
	/**
	 * The preference key here must match the one read in the constructor, or the saved count is
	 * lost on the next start; apply() writes in the background.
	 */
	void saveVisibleKeys() {
	    SharedPreferences.Editor preferencesEditor = prefs.edit();
	    preferencesEditor.putInt("audiosdroidpiano_visible_key", visibleKeys);
	    preferencesEditor.apply();
	}
   
	/**
	 * Unlike the SF2 bank button, this switches the bank and button highlight without opening the
	 * instrument menu or reloading instrument 0.
	 */
	public void selectSf2Bank() {
		sampleFileType = SampleFileType.SF2_FILE; 
		mainBankButton.setSelected(false);
		kmpBankButton.setSelected(false);
		sf2BankButton.setSelected(true);
		menuView.setInstrumentSource(sampleFileType);
	}
	

	/**
	 * Select an instrument
	 * @param position of instrument to select
	 */
	void selectInstrument(int position) {
		// A true entry in the lock array means the instrument is locked; in the limited version
		// picking one opens the unlocker page and changes nothing else.
		boolean[] playable = menuView.getInstrLocks();
		int pos = position;
		if (!fullVersion && playable[pos]) {
			openUnlockerPage();
			return;
		}
		// While a load is pending, the piano only scrolls one octave left and back right, leaving
		// it on the same octave, and the bounds are refreshed; no sample is loaded.
		if (loading) {
			scrollX = PianoView.instance.scrollOctaveLeft();
			scrollX = PianoView.instance.scrollOctaveRight();
			refreshKeyBounds();
			return;
		}
		// The piano view and instrument list are told first, then only the player of the active
		// bank loads the instrument; the KMP bank loads from kmpFile instead of an index.
		PianoView.instance.selectInstrument(position);
		menuView.instrumentListView.selectInstrument(position);
		
		PianoPlayer kmpSamples = SoundfontApplication.instance.getKmpPlayer();
		PianoPlayer sf2Samples = SoundfontApplication.instance.getSf2Player();
		PianoPlayer mainSamples = SoundfontApplication.instance.getMainPlayer();
		
		if (this.sampleFileType == SampleFileType.KMP_FILE) {
			kmpSamples.selectMainFile(position, kmpFile, true);
		}
		else if (this.sampleFileType == SampleFileType.SF2_FILE) {
			sf2Samples.selectInstrument(position, true);
		}
		else {
			mainSamples.selectInstrument(position, true);
		}
		
		if (PianoView.instance == null) {
			return;
		}
		// Octave count of the new instrument, later given to the octave bar.
		int octaveCount = PianoView.instance.getOctaveCount(position);
		// Scroll is reset to the origin, the visible key count is reapplied so it is clamped to
		// the new instrument's key total, and the piano is set to octave 3; the left-then-right
		// octave scroll makes the view settle on that octave.
		PianoView.instance.scrollTo(0, 0);
		scrollX = 0;
		setVisibleKeys(visibleKeys);
		PianoView.instance.setOctave(3);
		PianoView.instance.scrollOctaveLeft();
		PianoView.instance.scrollOctaveRight();
		
		// selectedInstrument must be updated before refreshKeyBounds below, since that method
		// sends the octave count of selectedInstrument to the engine.
		if (position != selectedInstrument) {
			selectedInstrument = position;
			PianoView.instance.scrollOctaveLeft();
			PianoView.instance.scrollOctaveRight();
		}
		octaveBar.setOctaveCount(octaveCount);
		updateKeyCount();
		refreshKeyBounds();
		
		// Clearing the search field fires the style search watcher, which rebuilds the style list
		// from an empty search and requests a relayout.
		searchField.setText("");
	}
	/**
	 * Used internally to style the bank buttons
	 * @param b Button to be styled
	 * @param text Text to display on button
	 */
	private void styleBankButton(Button b, String text) {
		// Applied to all seven text buttons: centered bold white text at size 10 with the shared
		// translucency.
		b.setGravity(Gravity.CENTER);
		b.setTextSize(10);
		b.setTypeface(Typeface.DEFAULT_BOLD);
    	b.setTextColor(Color.WHITE);
    	b.setText(text);
		b.setAlpha(buttonAlpha);
    	
	}
	
	 /**
	  * When giftFlag is set, the donate button takes the selector background and the gift button
	  * the banner; otherwise the frame counter advances and the donate button takes the plain
	  * drawable. Reapplying the current width and height and invalidating makes the new background
	  * draw at the same size. Runs from the gift click and, on the main thread, from the donate
	  * timer every 10 s.
	  */
	 private void animateGift() {
		 if (this.giftFlag) {
			 donateButton.setBackgroundResource(R.drawable.button_selector);
			 giftButton.setBackgroundResource(R.drawable.banner_gift);
		 }
		 else {
			 donateAnimFrame++;
			 if (donateAnimFrame >= 50) {
				 donateAnimFrame = 0;
			 }
			 donateButton.setBackgroundResource(R.drawable.button_drawable);
		 }
		 	donateButton.setWidth(donateButton.getWidth());
		 	donateButton.setHeight(donateButton.getHeight());
		 	donateButton.invalidate();
	}

	 /**
	  * Order matters here: the player references, main-looper handlers and the static instance are
	  * set first, and fullVersion and visibleKeys are read before initViews, which uses both.
	  * MainActivity.instance must already exist, since its playback flag and preferences are read
	  * here. A new KeyImageCache replaces the static one on each construction.
	  */
	 public ControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		 Log.v("initing", "ControlPanel");
		samplesMain = SoundfontApplication.instance.getMainPlayer();
		samplesSf2 = SoundfontApplication.instance.getSf2Player();
		samplesKmp = SoundfontApplication.instance.getKmpPlayer();
		mainHandler = new Handler(Looper.getMainLooper());
		new Handler(Looper.getMainLooper());
		bankHandler = new Handler(Looper.getMainLooper());
		colorHandler = new Handler(Looper.getMainLooper());
		this.context = context;
		KeyImageCache.instance = new KeyImageCache(context);
		this.attrs = attrs;
		instance = this;
		comma = 2;
		listWidth = 200;
		setBackgroundResource(com.dortalix.soundfontpiano.R.drawable.gradient_horizontal_inverse);
		PianoPlayer.setPlayState(comma);
		menuOption = 0;
		fullVersion = MainActivity.instance.isPlaybackAllowed();
		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
		// 14 visible keys are used when no count has been saved yet.
		visibleKeys = prefs.getInt("audiosdroidpiano_visible_key", 14);
		initViews();
	    Color.rgb(153, 204, 255);
	    // The effect range arrays are allocated after initViews; they are only used from button
	    // clicks, which come later.
	    applauseRange = new long[2];
	    whistleRange = new long[2];
	    chimesRange = new long[2];
	}
	 
	/**
	 * Mark a style list item as loading
	 * @param position in Style list view
	 */
	void setStyleLoading(int position) {
		// Sets state 1 on one style row and leaves every other row as it was, unlike
		// highlightStyle, which resets the rest.
		styleAdapter.setItemState(position, 1);
	}
	
	/**
	 * Mark list item for instrument selected
	 * @param position of instrument
	 */
	 public void markInstrument(int position) {
		 // Row position gets state 1 and every other row state 0; a position outside the adapter
		 // leaves all rows at 0. The count is read again from the adapter because the instrument
		 // list can change size.
		 menuView.setLoading(false);
		 instrumentCount = instrumentAdapter.getCount();
		 for (int i = 0; i < instrumentCount; i++) {
			 if (i == position) {
				 instrumentAdapter.setItemState(position, 1);
			 }
			 else {
				 instrumentAdapter.setItemState(i, 0);
			 }
		 }
		 loading = false;
	}
	 
	 /**
	  * Mark list item for instrument with state 2
	  * @param position of instrument
	  */
	 public void markStyleSelected(int position) {
			// Same loop as markInstrument but uses state 2, and it also acts on the instrument
			// adapter, not the style adapter.
			menuView.setLoading(false);
			instrumentCount = instrumentAdapter.getCount();
			for (int i = 0; i < instrumentCount; i++) {
				if (i == position) {
					instrumentAdapter.setItemState(position, 2);
				}
				else {
					instrumentAdapter.setItemState(i, 0);
				}
			}
			loading = false;
	 }
	 
	 /**
	  * Switch to next menu option
	  */
	 public void nextMenuOption() {
		 // Eleven menu pages, 0 to 10, cycled forward: 10 wraps to 0.
		 menuOption++;
		 if (menuOption > 10) {
			 menuOption = 0;
		 }
		 menuView.setMenuOption(menuOption);
	 }
	 
	 /**
	  * Switch to previous menu option
	  */
	 public void previousMenuOption() {
		 // Cycled backward: 0 wraps to 10.
		 menuOption--;
		 if (menuOption < 0) {
			 menuOption = 10;
		 }
		 menuView.setMenuOption(menuOption);	 
	 }
	 
	 /**
	  * Open the store page of the unlocker app
	  */
	 void openUnlockerPage() {
		 MainActivity.openStoreApp(context, "com.dortalix.soundfontpianounlocker");
	 }
	 
	 /**
	  * Reapplies the knob's size, graduation, knob style and range. Setting the value one higher
	  * and then back leaves it unchanged but passes it through setValue with a changed value
	  * first.
	  */
	 public void initTempoKnob() {
				tempoKnob.setLayoutParams(new RelativeLayout.LayoutParams(50,50));
				tempoKnob.setGraduation(2);
				tempoKnob.setKnob(7);
				tempoKnob.setMax(100);
				int value = tempoKnob.getValue();
				tempoKnob.setValue(value + 1);
				tempoKnob.setValue(value);			 
	 }
	 
	 /**
	  * Opens the raw resource as a descriptor into the package, writes its start offset and length
	  * into offsets, and passes channel and offsets to playback before closing the descriptor. Any
	  * exception is swallowed, so a failed open makes the click do nothing. The buttons use
	  * channel 0 for applause, 1 for whistle and 3 for chimes.
	  */
	 public void playEffect(int channel, long[] offsets, int rawId) {
			try {
				AssetFileDescriptor afs = MainActivity.instance.getResources().openRawResourceFd(rawId);
				if (afs != null) {
					offsets[0] = afs.getStartOffset();
					offsets[1] = afs.getLength();
					MainActivity.openStartPlayingSound(channel, offsets);
					afs.close();
				}
			}
			catch (Exception e) {}
		}
		
		public int getSelectedInstrument() {
			return selectedInstrument;
		}
	 
	/**
	 * Update the song list in the menu view
	 */
	public void refreshSongList() {
		menuView.setFolderMenuVisible(true);
	}
	  
	/**
	 * @return type of the selected sample bank
	 */
	public SampleFileType getSampleFileType() {
		 return sampleFileType;
	}
	
	public int getDualInstrument() {
		return this.dualInstrument;
	}
	
	public int getListWidth() {
		return listWidth;
	}
	
	/**
	 * The position is stored first whatever the bank. Main and SF2 banks load it through
	 * selectDualInstrument on their player; the KMP bank loads it from dualKmpFile instead; any
	 * other bank value only stores it.
	 */
	void setDualInstrument(int position) {
		dualInstrument = position;
		PianoPlayer piano;
		if (sampleFileType == SampleFileType.MAIN_FILE) {
			piano = samplesMain;
		}
		else if (sampleFileType == SampleFileType.SF2_FILE) {
			piano = samplesSf2;
		}
		else if (sampleFileType == SampleFileType.KMP_FILE) {
			samplesKmp.selectDualFile(position, dualKmpFile, true);
			return;
		}
		else {
			return;
		}
		piano.selectDualInstrument(position, true);
	}
	

	/**
	 * Each of the six add methods below passes one listener per bank (SF2, main, KMP) to one menu
	 * view setter; the setter it calls, not the method's name, decides which control the listeners
	 * serve, here setEchoListener.
	 */
	void addKeySliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setEchoListener(sf2Listener, mainListener, kmpListener);
	}

	void addVolumeSliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setReverbListener(sf2Listener, mainListener, kmpListener);
	}
	 
	void addInstrumentSliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setTempoListener(sf2Listener, mainListener, kmpListener);
	}

	void addSongSliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setVolumeListener(sf2Listener, mainListener, kmpListener);
	}

	void addPianoSliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setEqualizerListener(sf2Listener, mainListener, kmpListener);
	}

	void addMenuSliders(MenuListeners.ControlListener sf2Listener, MenuListeners.ControlListener mainListener, MenuListeners.ControlListener kmpListener) {
		menuView.setFxListener(sf2Listener, mainListener, kmpListener);
	}
	 
    /**
     * The count is clamped below at 7 and then above at the piano's key total, so a total under 7
     * wins. Example with 61 keys: 5 becomes 7 and 100 becomes 61. The current octave is reapplied
     * after the new count so the view stays on it.
     */
    int setVisibleKeys(int count) {
    	visibleKeys = count;
    	if (visibleKeys < 7) visibleKeys = 7;
   	 	int total = PianoView.instance.getKeyCount();
   	 	int octave = PianoView.instance.getCurrentOctave(); 
   	 	int scrollKey = PianoView.instance.getLeftScrollKey();


   	 	int maxKey = PianoView.instance.getRightScrollKey();
   	 	if (scrollKey + visibleKeys > maxKey) {
   	 		octave = PianoView.instance.getCurrentOctave();
   	 	}
   	 	if (visibleKeys > total) {
   	 		visibleKeys = total;
   	 	}
    	// Menu, piano view and key bounds all receive the clamped count, and it is saved, before
    	// it is returned to the caller.
    	menuView.setVisibleKeys(visibleKeys);
   	 	PianoView.instance.setVisibleKeyCount(visibleKeys);
   	 	PianoView.instance.setOctave(octave);
   	 	refreshKeyBounds();
   	 	saveVisibleKeys();
   	 	return visibleKeys;
    }
     
    /**
     * Stop recording, set internal flag to off and stop Timer
     */
    void stopRecording() {
   	    // Style playback stops even when no recording is running. Recording is ended on rec.wav in
   	    // the app folder on external storage, which is created with a single mkdir if absent.
   	    stopPlayback();
		if (recording == false) {
			return;
		}
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundfontPiano/"; 		
		File dir = new File(path);
		if (dir.exists() == false) {
			dir.mkdir();
		}
		MainActivity.startStopRecord(path + "rec.wav", false);

		recording = false;
		// Ending the blink timer and clearing the filter to fully transparent returns the record
		// button to its normal look; the folder menu is then shown so the new file can be found.
		recordTimer.cancel();
		recordButton.setColorFilter(Color.argb(0, 0, 0, 0)); 
		refreshSongList();
    }
    
    /**
     * Inverse of the knob listener's bpm = value * 150 / 100 + 50. Example: 125 bpm gives 75 * 100
     * / 150 = 50. Integer division truncates, so 51 bpm gives 0, and bpm below 50 gives a negative
     * value.
     */
    public void setTempoKnob(int bpm) {
   	 int knobValue = (bpm - 50 ) * 100 / 150;
   	 tempoKnob.setValue(knobValue);
   }
    
    /**
     * Stop playback of current song or style
     */
    void stopPlayback() {
    	 // Stops the rhythm player and passes -1 to highlightStyle so no style row stays
    	 // highlighted.
    	 instrumentState.stop(0);
    	 highlightStyle(-1);
    }
    
    /**
     * Limit the visible key count to the key count of the piano view
     */ 
    void updateKeyCount() {
    	 // Only lowers the piano view's count when the stored count is larger; visibleKeys itself
    	 // and the saved preference are left unchanged.
    	 int count = PianoView.instance.getKeyCount();
   	 	if (visibleKeys > count) {
   	 		PianoView.instance.setVisibleKeyCount(count);
   	 	}
    }
    
    /**
     * Update key bounds in the audio engine, octave bar and PianoView instance
     */
    void refreshKeyBounds() {
   	 	// The same left and right key pair goes to the audio engine, the octave bar and the piano
   	 	// view, so all three agree on the playable range; postInvalidate lets the bar redraw even
   	 	// from a non-UI thread.
   	 	if (PianoView.instance == null) return;
   	    int leftKey = PianoView.instance.getLeftScrollKey();
   	    int rightKey = PianoView.instance.getRightScrollKey();
   	    // The first value is the instrument's octave count times 12 keys; for example, 7 octaves
   	    // give 84.
   	    MainActivity.setKeyBounds(PianoView.instance.getOctaveCount(selectedInstrument) * 12, leftKey, rightKey);
   	    octaveBar.setKeyRange(leftKey, rightKey);
   	    octaveBar.postInvalidate();
   	    PianoView.instance.setKeyBounds(leftKey, rightKey);
   	    invalidate();
    }
    
  
    /**
     * Lay out the menu view, buttons, knob and lists
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
   	 // A child that asked for a layout since its last one (a list whose data changed) is laid
   	 // out again in its own place, so its rows follow its adapter.
   	 for (int i = 0; i < getChildCount(); i++) {
   		 View child = getChildAt(i);
   		 if (child.isLaidOut() && child.isLayoutRequested())
   			 child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
   	 }
   	 // Without a size change or a pending listChanged request, child positions stay as they were;
   	 // clearing the flag makes one request cause exactly one full pass.
   	 if (!changed && !listChanged) {
   		 return;
   	 }
   	listChanged = false;
   	 
	// Small screens use 120-pixel scroll buttons with 60-pixel fast buttons and button height;
	// widths of 1920 or more use 180 and 90.
	int buttonWidth = 120;
   	getLeft();
   	getTop();
   	panelWidth = getWidth();
   	getHeight();   	
   	int w = right - left;
	panelWidth = w;
	
	int buttonLong;
	if (w >= 1920) {
		buttonWidth = 180;
		buttonLong = 90;
	}
	else {
		buttonLong = 60;
	}
	
	// The piano view is told the panel width on every full layout; the right-scroll limit also
	// uses panelWidth.
	PianoView.instance.setScreenWidth(panelWidth);
	boolean wasLaidOut = laidOut;
	
	// The menu is 7/18 of the width, centered, and spans from a fifth to all of the top four
	// fifths of the height. Example w 1280, height 400: menuWidth 497, menuX 392, menu from y 64
	// to 320.
	int menuWidth = w * 7 / 18;
	int semiHeight = (bottom - top) * 4 / 5;
	int menuX = w / 2 - menuWidth / 2;
	   	 
   	menuView.layout(menuX, semiHeight / 5, menuWidth + menuX, semiHeight);
	scrollLeftButton.layout(left + buttonLong, bottom - buttonLong, left + buttonWidth, bottom);
	scrollRightButton.layout(right - buttonWidth, bottom - buttonLong, right - buttonLong, bottom);
	scrollLeftFastButton.layout(left, bottom - buttonLong, left + buttonLong, bottom);
	scrollRightFastButton.layout(right - buttonLong, bottom - buttonLong, right, bottom);	
	
   	int menuLeft = menuView.getLeft();  	 
   	int menuRight = menuView.getRight();
	int semiBottom = menuView.getBottom();
	int semiTop = menuView.getTop();
	// Height is taken again from the panel top to the menu bottom. With the example and top 0:
	// 320, giving rowHeight 80 and menuMargin 320 * 2 / 11 = 58, the side of every small square
	// button.
	semiHeight = semiBottom - top;
	rowHeight = semiHeight / 4;

	// margin and button size in this menu  
	int menuMargin = semiHeight * 2 / 11;
   	// Donate and gift buttons exist only in the limited version; the donate button fills the area
   	// left of the menu and above its top, and is widened to that space if needed.
   	if (fullVersion == false) {
   		if (donateButton != null) {
   			donateButton.layout(0, 0, menuLeft, semiTop);
   			if (donateButton.getWidth() != menuLeft) {
   				donateButton.setWidth(menuLeft);
   			}
   		}
   		if (giftButton != null) {
   			giftButton.layout(menuLeft + menuMargin * 7, 0, menuRight + menuMargin * 3, semiTop);
   		}
   	}
   	
    int stripeHeight = semiHeight / 5;
    // The octave bar gets the full width and the bottom edge plus the bottom button size; its own
    // method decides its height.
    octaveBar.layoutBar(left, bottom, right, bottom, buttonLong);
	// A row of nine square buttons, each menuMargin wide, runs right from the menu's left edge
	// along the top: record, stop-record, play, stop, library, folder, share, settings, help. With
	// margin 58 the row covers 522 pixels.
	recordButton.layout(menuLeft, 0, menuLeft + menuMargin, menuMargin);
	stopRecordButton.layout(menuLeft + menuMargin, 0, menuLeft + menuMargin * 2,menuMargin);
	playButton.layout(menuLeft + menuMargin * 2, 0, menuLeft + menuMargin * 3,menuMargin);
	stopButton.layout(menuLeft + menuMargin * 3, 0, menuLeft + menuMargin * 4,menuMargin);
	libraryButton.layout(menuLeft + menuMargin * 4, 0, menuLeft + menuMargin * 5, menuMargin);
	folderButton.layout(menuLeft + menuMargin * 5, 0, menuLeft + menuMargin * 6,menuMargin);	
	shareAudioButton.layout(menuLeft + menuMargin * 6, 0, menuLeft + menuMargin * 7, menuMargin);
	settingsButton.layout(menuLeft + menuMargin * 7, 0, menuLeft + menuMargin * 8, menuMargin);
	helpButton.layout(menuLeft + menuMargin * 8, 0, menuLeft + menuMargin * 9, menuMargin);
	// Up, menu and down buttons stack in a column just left of the menu, ending at the menu's
	// bottom.
	scrollUpButton.layout(menuLeft - menuMargin, semiBottom - menuMargin * 3, menuLeft, semiBottom - menuMargin * 2);
	menuButton.layout(menuLeft - menuMargin, semiBottom - menuMargin * 2,menuLeft, semiBottom - menuMargin);
	scrollDownButton.layout(menuLeft - menuMargin, semiBottom - menuMargin, menuLeft, semiBottom );
	
	// Fade down sits at the panel's right edge with fade up just left of it, on the menu's bottom
	// row.
	fadeDownButton.layout(w - menuMargin, semiBottom - menuMargin, w, semiBottom);
	fadeUpButton.layout(w - menuMargin * 2, semiBottom - menuMargin, w - menuMargin, semiBottom);
	
	// The three effect buttons sit at the left edge on the same bottom row.
	applauseButton.layout(0, semiBottom - menuMargin, menuMargin, semiBottom);
	whistleButton.layout(menuMargin, semiBottom - menuMargin, menuMargin * 2, semiBottom);	
	chimesButton.layout(menuMargin * 2, semiBottom - menuMargin, menuMargin * 3, semiBottom);	
	
	// Plus, reset and minus stack just right of the menu; attack sits above them and transition to
	// its right, over the tempo knob, which takes a square three margins wide.
	plusButton.layout(menuRight, semiBottom - menuMargin * 3, menuRight + menuMargin, semiBottom - menuMargin *2);
	resetButton.layout(menuRight, semiBottom - menuMargin * 2, menuRight + menuMargin, semiBottom - menuMargin);
	minusButton.layout(menuRight, semiBottom - menuMargin, menuRight + menuMargin, semiBottom);
	
	attackButton.layout(menuRight, semiBottom - menuMargin * 4, menuRight + menuMargin, semiBottom - menuMargin * 3);
	transitionButton.layout(menuRight + menuMargin, semiBottom - menuMargin * 4, menuRight + menuMargin * 2, semiBottom - menuMargin * 3);	
	
	tempoKnob.layout(menuRight + menuMargin, semiBottom - menuMargin * 3, menuRight + menuMargin * 4, semiBottom);  	
	
    // Six text buttons fill the top-left in two rows of three, each two margins wide and one and a
    // half margins tall; with margin 58 that is 116 by 87.
    mainBankButton.layout(0, 0, menuMargin * 2, menuMargin * 3 / 2);  	
    kmpBankButton.layout(menuMargin * 2, 0, menuMargin * 4, menuMargin * 3  / 2);	
    sf2BankButton.layout(menuMargin * 4, 0, menuMargin * 6, menuMargin * 3 / 2);

	voiceButton.layout(0, menuMargin * 3/2, menuMargin * 2, menuMargin * 3);  	
	dualButton.layout( menuMargin * 2, menuMargin * 3/2, menuMargin * 4, menuMargin * 3);	
	loadSf2Button.layout(menuMargin * 4, menuMargin * 3 / 2, menuMargin * 6, menuMargin * 3);	   	 
	exitButton.layout(w - menuMargin, 0, w, menuMargin);

	styleButton.layout(w - menuMargin * 2, semiTop, w, semiTop + menuMargin * 3 / 2);
	
	// setWidth and setHeight fix these text buttons to the same sizes as the rectangles just
	// assigned.
	voiceButton.setWidth(menuMargin * 2);
	dualButton.setWidth(menuMargin * 2);
	loadSf2Button.setWidth(menuMargin * 2);
	mainBankButton.setWidth(menuMargin * 2);
	kmpBankButton.setWidth(menuMargin * 2);
	sf2BankButton.setWidth(menuMargin * 2);
	styleButton.setWidth(menuMargin * 2);
	voiceButton.setHeight(menuMargin * 3 / 2);
	dualButton.setHeight(menuMargin * 3 / 2);
	loadSf2Button.setHeight(menuMargin * 3 / 2);
	mainBankButton.setHeight(menuMargin * 3 / 2);
	kmpBankButton.setHeight(menuMargin * 3 / 2);
	sf2BankButton.setHeight(menuMargin * 3 / 2);
	styleButton.setHeight(menuMargin * 3 / 2);
	
   	// The list top sits three rows above the bottom buttons less 5 pixels. Example bottom 400,
   	// buttonLong 60, rowHeight 80: 335 - 240 = 95.
   	int bottomHeight = bottom - buttonLong - 5;
	
	int listTop = bottomHeight - rowHeight * 3;
	
	// Example: menuLeft 392 and margin 58 give 392 - 174 = 218.
	listWidth = menuLeft - menuMargin * 3;
	// Style list and search field share a column from three margins right of the menu to the right
	// edge: the search field above the menu top, the list from listTop down to the menu bottom.
	this.styleList.layout(menuRight + menuMargin * 3, listTop, right, semiBottom);
	searchField.layout(menuRight + menuMargin * 3, 0, right, semiTop);
	laidOut = true;
    }
    
    public void setKmpFile(File f) {
   	 kmpFile = f;
    }
    
    /**
     * Marks this panel and the menu view for a full relayout; the next onLayout call does the
     * repositioning.
     */
    public void setListChanged(boolean changed) {
   	 listChanged  = changed;
   	 menuView.setListChanged(changed);
    }
 
    public void setDualKmpFile(File f) {
   	 dualKmpFile = f;
    }
    
    /**
     * Row position gets state 2 and every other row state 0, so -1 clears every highlight. It acts
     * on the current style adapter, which may be a search result.
     */
    void highlightStyle(int position) {
   	 for (int i = 0; i < styleAdapter.getCount(); i++) {
   		 if (i == position) {
   			 styleAdapter.setItemState(i, 2);
   		 }
   		 else {
   			 styleAdapter.setItemState(i, 0);
   		 }
   	 }
    }
    
    /**
	 * Set up the listeners of all buttons
	 */
	
    void setupListeners() {
   	 		// Scrolls the piano one key width left, from the view's real scroll position, stopping
   	 		// at 0: scroll 30 with key width 50 becomes 0.
   	 		scrollLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			   	    scrollX = PianoView.instance.getPianoViewScrollX();
				    scrollX = scrollX - PianoView.instance.getKeyWidth();
				    if (scrollX < 0) { 
				   	 scrollX = 0;
				    }
				    PianoView.instance.scrollTo(scrollX, 0);
				    refreshKeyBounds();						
				}
	    	 });
	    	 
	    	 scrollRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			   	    // Scrolls one key right, capped at piano width minus panel width plus wheel
			   	    // width. Example: 3000 - 1280 + 100 = 1820 is the highest scroll.
			   	    scrollX = PianoView.instance.getPianoViewScrollX();
				    scrollX = scrollX + PianoView.instance.getKeyWidth();
				    int maxScrollPos = PianoView.instance.getPianoWidth();
				    if (scrollX > (maxScrollPos - panelWidth) + MainActivity.instance.getWheelWidth()) { 
				   	 scrollX = maxScrollPos - panelWidth + MainActivity.instance.getWheelWidth();
				    }
				    PianoView.instance.scrollTo(scrollX, 0);
				    refreshKeyBounds();
				}
	    	 });

	    	 // The octave scroll methods return the new scroll position, which is kept in scrollX
	    	 // before the bounds are refreshed.
	    	 scrollLeftFastButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			   	    scrollX = PianoView.instance.scrollOctaveLeft();
			   	    refreshKeyBounds();
				}
	    	 });
	    	 
	    	 scrollRightFastButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			   	    scrollX = PianoView.instance.scrollOctaveRight();
			   	    refreshKeyBounds();
				}
	    	 });
	    	 
	    	 // minus, reset and plus listeners of the menu values
	    	 minusButton.setOnLongClickListener(new View.OnLongClickListener() {
				// Returning true consumes the long press, so the plain click listener does not
				// also fire for the same touch.
				@Override
				public boolean onLongClick(View v) {
					menuView.seekBackward();
					return true;
				}
	    	 });
	    	 
	    	 resetButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					menuView.confirmMenuAction();
					return true;
				}
	    	 });
	    	 
	    	 plusButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					menuView.seekForward();
					return true;
				}
	    	 });
	    	 
	    	 minusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuView.seekBackward();
				}
	    	 });
	    	 
	    	 resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuView.confirmMenuAction();
				}
	    	 });
	    	 
	    	 plusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuView.seekForward();
				}
	    	 });
	    	 
	    	 // The down arrow moves to the previous menu page and the up arrow to the next.
	    	 scrollDownButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						previousMenuOption();
					}
		    });
	    	 
	    	 scrollUpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nextMenuOption();
					}
		    });
	    	 
	    	 menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The menu button jumps straight back to page 0.
						menuOption = 0;
						menuView.setMenuOption(menuOption);
					}
		    });
	    	 
	    	// menu buttons listeners for dual, voice, load soundfont and style	
	    	 dualButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleDual();
				}	    		 
	    	 });

	    	 voiceButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectVoice();
					}	    		 
			});
	    	
	    	 loadSf2Button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuView.setSoundfontMenuVisible(true);
				}
	    	 });
	    	
	    	 styleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menuView.setRhythmMenuVisible(true);
					}
		    });
	    	 
	    	   	 
	    	 // While recording, a click only shows the default panel; recording continues until
	    	 // the stop-record button. Otherwise it creates the app folder, starts recording into
	    	 // rec.wav, and shows the record panel.
	    	 recordButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 if (recording) {
	   					 menuView.showDefaultPanel();
	   				 }
	   				 else {
		    			 String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundfontPiano/";
		    			 recording = true;
		    			 recordPath = path;
		    			 File dir = new File(recordPath);
		    			
		    			 if (dir.exists() == false) {
	    					 dir.mkdir();
		    			 }		    		
		    			 MainActivity.startStopRecord(path + "rec.wav", true);
		    			try {
	   		    			// Any earlier blink timer is cancelled first, so only one from this
	   		    			// button is running.
	   		    			if (recordTimer != null) {
	   		    				recordTimer.cancel();
	   		    			}
		    			} catch (Exception e) {}
	   		    		recordTimer = new Timer();
	   		    		// Every 500 ms the tick posts to the UI thread, switching the record
	   		    		// button's filter between fully transparent and half-transparent black and
	   		    		// advancing the menu's timer display.
	   		    		recordTask  = new TimerTask() {
	   		    			@Override
	   		    			public void run() {
	   		    				uiHandler.post(new Runnable() {
	   		    					@Override
	   		    					public void run() {
	   		    						recordButton.setColorFilter(blinkState ? Color.argb(0, 255, 255, 0) : Color.argb(127, 0, 0, 0));
	   		    		   				menuView.advancePlayerTimer();
	   		    						blinkState = !blinkState;
	   		    					}
	   		    				});
	   		    			}
	   		    		};
	   		    		recordTimer.scheduleAtFixedRate(recordTask, 0, 500);
	   		    		menuView.showRecordPanel();
	   				 }
				 }
	    	 });

	    	 stopRecordButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				menuView.showDefaultPanel();
					 // The player bar is shown only when a recording was in fact stopped.
					 if (recording) {
						 stopRecording();	
		   				 menuView.showPlayerBar();
					}
				}
	    	 });

	    	 playButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 	// Each click sends play/pause and flips songPlaying, then replaces the
	   				 	// progress timer with a new one that updates the menu every 500 ms.
	   				 	MainActivity.onPlayPauseA(1, true);
	   				 	songPlaying = !songPlaying;
		    			if (songTimer != null) songTimer.cancel();
		    			songTimer  = new Timer();
		    			songProgressTask = new TimerTask() {
	   		    			@Override
	   		    			public void run() {
	   		    				// Once no song is playing, the task cancels the timer but still
	   		    				// sends this tick's position, so the last position is shown.
	   		    				if (MainActivity.isPlayingSong() == false) {
	   		    					try {
	   		    						songTimer.cancel();
	   		    					}
	   		    					catch (Exception e) {}	
	   		    				}
	   		    				menuView.setPanelPosition(MainActivity.getSongPositionMs(), MainActivity.getSongDurationMs());
	   		    			}
	   		    		};
		    			songTimer.scheduleAtFixedRate(songProgressTask, 0, 500);		
		    			menuView.showDefaultPanel();
				}
	    	 });
	    	 
	    	 stopButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				// Stopping pauses the song, stops the style, restores the play icon, and
	   				// cancels the progress timer, moving the shown position back to 0 of the
	   				// song's length.
	   				menuView.showDefaultPanel();
				 	MainActivity.onPlayPauseA(1, false);
					stopPlayback();
					playButton.setImageResource(android.R.drawable.ic_media_play);
					songPlaying = false;
					
					if (songTimer != null) {
		    				 try {
		    					 songTimer.cancel();
		    					 menuView.setPanelPosition(0, MainActivity.getSongDurationMs());
		    				 }
		    				 catch (Exception e) {}
					}
	    		}
	   	 });

		   	 
	   	 
	   	 libraryButton.setOnClickListener(new View.OnClickListener() {
   			 @Override
   			 public void onClick(View v) {
   				menuView.setLibraryMenuVisible(true);
			}
	   	 });
	   	  
	   	 // Changes made in the menu view reach this panel's onMenuChange.
	   	 menuView.setColorChangeListener(this);
	   	 
	   	 folderButton.setOnClickListener(new View.OnClickListener() {
   			 @Override
   			 public void onClick(View v) {
   				menuView.setFolderMenuVisible(true);
			}
	   	 });

	   	 settingsButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 // Settings open only when the main activity exists.
	   				 if (MainActivity.instance != null) {
	   					 MainActivity.instance.startActivity(new Intent(context, SettingsActivity.class));
	   				 }
		   		}
		   	 });

	   	helpButton.setOnClickListener(new View.OnClickListener() {
   			 @Override
   			 public void onClick(View v) {
			   		MainActivity.instance.openOptionsMenuDeferred();
				}
	   	 });
	   	 
	   	 shareAudioButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				 MainActivity.instance.shareRecording(RecordHelper.instance.getAudioPath());
		   		}
		   	 });
	   	 
	   	attackButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
				   	MainActivity.attack(true);
			   	}
	   	});

	   	transitionButton.setOnClickListener(new View.OnClickListener() {
   			 @Override
   			 public void onClick(View v) {
			   	// The background shows the toggle's new state; isTransitionOn returns it.
			   	transitionEnabled = !transitionEnabled;
		   		transitionButton.setBackgroundResource(transitionEnabled ? R.drawable.button_selected : R.drawable.button_selector);
			}
		});

	   	 exitButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
			   		MainActivity.instance.showExitDialog();
		   		}
		   	 });
	   	 

	   		 fadeDownButton.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
				    	// A second fade-down click while fading down does nothing; a click while
				    	// fading up only cancels that fade, leaving the volume where it stopped.
				    	if (fadeDownTimer != null) return;
				    	try {
				    		if (fadeUpTimer != null) { 
				    			fadeUpTimer.cancel();
				    			fadeUpTimer = null;
				    			return;
				    		}
				    	} catch (Exception e){}
				    	
						// Cancelling a pending volume restore keeps it from jumping the level back
						// to 1 during this fade.
						if (restoreVolumeTimer != null) restoreVolumeTimer.cancel();
						fadeDownTimer = new Timer();
						// Starting at 1 and losing 0.025 every 100 ms, the fade reaches silence
						// after about 40 ticks, roughly 4 s.
						fadeVolume  = 1;						
	    				fadeDownTimer.scheduleAtFixedRate(new TimerTask() {
	    					@Override 
	    					public void run() {
	    						fadeVolume -= 0.025;
	    						// At silence the volume is pinned at 0, playback stop is posted to
	    						// the main thread, and this timer is cancelled and cleared so a
	    						// new fade can start.
	    						if (fadeVolume <= 0) {
	    							fadeVolume = 0;
	    							MainActivity.setFadeVolume(fadeVolume);
	    							mainHandler.post(new Runnable() {
    									@Override
    									public void run() {
    										stopPlayback();    										
    									}	    								
	    							});
	    							try {
	    								if (fadeDownTimer != null) fadeDownTimer.cancel();
	    								fadeDownTimer = null;
	    							}
	    							catch (Exception e){}

    								// Once the fade reaches silence and playback is stopped, the
    								// fade volume returns to 1 after 1.5 s, unless a fade starts
    								// first. The next playback is then heard at full level.
    								restoreVolumeTimer = new Timer();
    								restoreVolumeTimer.schedule(new TimerTask() {
    									@Override
    									public void run() {
    										fadeVolume = 1;
    										MainActivity.setFadeVolume(fadeVolume);    		    			
    										try {
    											if (restoreVolumeTimer != null) restoreVolumeTimer.cancel();
    											restoreVolumeTimer = null;
    										}
    										catch (Exception e){}
    									}	    							
    								}, 1500);

	    						}
	    						// Runs on every tick, including the last, so the engine always
	    						// receives the clamped level.
	    						MainActivity.setFadeVolume(fadeVolume);
	    					}
	    				}, 100, 100);
					}
				});
	   		 fadeUpButton.setOnClickListener(new View.OnClickListener() {
	   			 
				 @Override
				 public void onClick(View v) {
					// Mirrors fade down: a click while fading up does nothing, and a click while
					// fading down only cancels it.
					if (fadeUpTimer != null) return;
				    try {
				    	if (fadeDownTimer != null) { 
				    		fadeDownTimer.cancel();
				    		fadeDownTimer = null;
				    		return;
				    	}
				    } catch (Exception e){}
				    
				    if (restoreVolumeTimer != null) restoreVolumeTimer.cancel();
				    fadeUpTimer = new Timer();
   					// The level drops to 0 at once, then rises 0.025 every 100 ms, about 40 ticks
   					// or 4 s to full volume, where it is pinned at 1 and the timer is cleared.
   					fadeVolume = 0;
   					MainActivity.setFadeVolume(fadeVolume);
				    fadeUpTimer.scheduleAtFixedRate(new TimerTask() {
				    	@Override 
    					public void run() {
    						fadeVolume += 0.025;
    						if (fadeVolume >= 1) {
    							fadeVolume = 1;
    							try {
    								if (fadeUpTimer != null) fadeUpTimer.cancel();
    								fadeUpTimer = null;
    							}
    							catch (Exception e){}
    						}
    						MainActivity.setFadeVolume(fadeVolume);
    				    	}
				    }, 100, 100);
   						
	    	}
	   	 });
	   		
	   		// Applause, whistle and chimes play on channels 0, 1 and 3, each with its own range
	   		// array.
	   		applauseButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				playEffect(0, applauseRange, R.raw.applause);	
	   		   	}
	   	 });
	   		
	   	whistleButton.setOnClickListener(new View.OnClickListener()  {
   			 @Override
   			 public void onClick(View v) {
	   			playEffect(1, whistleRange, R.raw.whistle);
	   		}
	   	});
	   		
	   	chimesButton.setOnClickListener(new View.OnClickListener() {
	   			 @Override
	   			 public void onClick(View v) {
	   				playEffect(3, chimesRange, R.raw.chimes);
		    	}
	   	 });
	   	 
	   	mainBankButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posted to the main-looper handler, so the bank switch runs after the click
					// finishes. Only the chosen bank button stays highlighted, the instrument menu
					// opens, and instrument 0 is selected in the list and loaded.
					bankHandler.post(new Runnable() {
						@Override
						public void run() {
							sampleFileType = SampleFileType.MAIN_FILE;
							mainBankButton.setSelected(true);
							kmpBankButton.setSelected(false);
							sf2BankButton.setSelected(false);
							menuView.setInstrumentSource(sampleFileType);
							menuView.setInstrumentMenuVisible(true);
							InstrumentListView.instance.selectInstrument(0);
							selectInstrument(0);
						}
					});
				}
	   	});
	   	 
	   	 kmpBankButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bankHandler.post(new Runnable() {
						@Override
						public void run() {
							sampleFileType = SampleFileType.KMP_FILE;
							mainBankButton.setSelected(false);
							kmpBankButton.setSelected(true);
							sf2BankButton.setSelected(false);
							menuView.setInstrumentSource(sampleFileType);
							menuView.setInstrumentMenuVisible(true);
							// With no KMP files listed a toast asks the user to install some, and
							// instrument 0 is still selected with whatever kmpFile held before.
							KmpAdapter kmpAdapter = InstrumentListView.instance.getKmpAdapter();
							if (kmpAdapter != null && kmpAdapter.getCount() > 0) {
								kmpFile = kmpAdapter.getFile(0);
							}
							else {
								MainActivity.instance.showToast(R.string.install_kmp);

							}
							InstrumentListView.instance.selectInstrument(0);   
							selectInstrument(0);
						}
					});
				}
	   	});
	   	 
	   	 sf2BankButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bankHandler.post(new Runnable() {
						@Override
						public void run() {
							sampleFileType = SampleFileType.SF2_FILE;
							mainBankButton.setSelected(false);
							kmpBankButton.setSelected(false);
							sf2BankButton.setSelected(true);
							menuView.setInstrumentSource(sampleFileType);
							menuView.setInstrumentMenuVisible(true);
							// Instrument 0 is selected first; the toast only appears afterwards
							// when no soundfont files are listed.
							InstrumentListView.instance.selectInstrument(0);
							selectInstrument(0);
							SoundfontFileAdapter sf2Adapter = SoundfontBrowser.instance.getSf2Adapter();
							if (sf2Adapter == null || sf2Adapter.getCount() == 0) {
								MainActivity.instance.showToast(R.string.install_sf2);
							}
						}
					});
			}
	 	});
	   	// The main bank is the starting bank and shown selected.
	   	sampleFileType = SampleFileType.MAIN_FILE;
	   	mainBankButton.setSelected(true);
	   	 
    }
    
    /**
     * Create all views of the control panel, style them and add listeners
     */
	void initViews() {
   		 // instrumentState is created before the search watcher and the style list that read from
   		 // it.
   		 knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.knob_0);
       	 instrumentState = new RhythmPlayer(context);
       	 menuView = new ControlMenuView(context, attrs);    	 
       	 styleList = new ListView(context);
       	 searchField = new EditText(context);
       	 searchField.setTextSize(12);
       	 searchField.setBackgroundResource(android.R.drawable.editbox_dropdown_dark_frame);
       	 searchField.setTextColor(Color.WHITE);
       	 
       	 // Each text change builds a new style adapter from the search result with lock flags from
       	 // the rhythm player, replaces the list's adapter, and requests a relayout. Row positions
       	 // then refer to the filtered list, which the style click maps back with getOriginalIndex.
       	 searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					styleAdapter =  new ItemAdapter(context, R.layout.list_item, RhythmPlayer.instance.search(s.toString()));
					styleAdapter.setLocks(instrumentState.getFlags());
			        styleList.setAdapter(styleAdapter);
			        setListChanged(true);
				}       		 
       	 });

       	 // Created before setupListeners, whose record timer posts through it.
       	 uiHandler = new Handler(Looper.getMainLooper());

       	 fadeDownButton = new ImageButton(context); 
       	 fadeUpButton = new ImageButton(context);
    	 applauseButton = new ImageButton(context);
    	 whistleButton = new ImageButton(context);
    	 chimesButton = new ImageButton(context);

		// Limited version only: the donate button opens the unlocker page, and the gift button
		// toggles giftFlag, redraws, and resumes the secondary engine.
		if (fullVersion == false) {
			donateTimer = new Timer();
			
			donateButton = new Button(context);
			donateButton.setText(context.getString(R.string.donate_option));
			donateButton.setGravity(Gravity.CENTER);
			donateButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openUnlockerPage();
				}   	
			});
			// Starting width 300 and height 75; the first full layout widens the donate button to
			// the space left of the menu.
			donateButton.setWidth(300);

	    	giftFlag = false;
			donateButton.setBackgroundResource(R.drawable.button_selector);
			donateButton.setTextColor(Color.WHITE);
			donateButton.setTextSize(12);
			donateButton.setPadding(0, 0, 0, 0);
			donateButton.setHeight(75);
			donateButton.setGravity(Gravity.CENTER);
	    	
	    	giftButton = new ImageButton(context);
	    	giftButton.setImageResource(R.drawable.gift);
	    	giftButton.setPadding(5, 5, 5, 5);
	    	giftButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	giftButton.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			giftFlag = !giftFlag;
	    			animateGift();
	    			MainActivity.instance.resumeSecondaryEngine();        			
	    		}    		
	    	});

				
			// The task flips giftFlag on the timer thread and posts the redraw to the main thread.
			TimerTask service = new TimerTask() {
				
				@Override
				public void run() {
					giftFlag = !giftFlag;
					bankHandler.post(new Runnable() {
						@Override
						public void run() {
							animateGift();
						}
					});					
				}
	    		
	    	};
	    	
	    	// Runs at once and then every 10 s, since SECOND_IN_MILLIS is 1000.
	    	donateTimer.scheduleAtFixedRate(service, 0, 10 * DateUtils.SECOND_IN_MILLIS);
	    	animateGift();
		}
		
    	// The scroll buttons and reset take the panel's XML attributes; the other buttons use
    	// defaults.
    	scrollLeftButton = new ImageButton(context, attrs);
    	scrollRightButton = new ImageButton(context, attrs);
    	scrollLeftFastButton = new ImageButton(context, attrs);
    	scrollRightFastButton = new ImageButton(context, attrs);
    	minusButton = new ImageButton(context);
    	plusButton = new ImageButton(context);
        resetButton = new ImageButton(context, attrs);
    	attackButton = new ImageButton(context);
    	transitionButton = new ImageButton(context);
        scrollUpButton = new ImageButton(context);
        scrollDownButton = new ImageButton(context);
        menuButton = new ImageButton(context);
        dualButton = new Button(context);
        voiceButton  = new Button(context);
        styleButton = new Button(context);
        mainBankButton = new Button(context);
        kmpBankButton = new Button(context);
        sf2BankButton = new Button(context);
        loadSf2Button = new Button(context);
        recordButton = new ImageButton(context);
        stopRecordButton = new ImageButton(context);
    	playButton = new ImageButton(context);
    	libraryButton = new ImageButton(context);
    	stopButton = new ImageButton(context);
    	folderButton = new ImageButton(context);
    	shareAudioButton = new ImageButton(context);
    	helpButton = new ImageButton(context);
    	settingsButton = new ImageButton(context);
    	exitButton = new ImageButton(context);   	
    	
    	sf2BankButton.setBackgroundResource(R.drawable.button_selector);
    	mainBankButton.setBackgroundResource(R.drawable.button_selector);
    	kmpBankButton.setBackgroundResource(R.drawable.button_selector);
    	 
    	// Knob range 0 to 100 maps to bpm as value * 150 / 100 + 50: 0 is 50, 50 is 125, 100 is
    	// 200.
    	tempoKnob = new RotaryKnob(context);
    	tempoKnob.setLayoutParams(new RelativeLayout.LayoutParams(50,50));
    	tempoKnob.setGraduation(2);
		tempoKnob.setKnob(7);
		tempoKnob.setMax(100);
	    tempoKnob.setAlpha(buttonAlpha);
		tempoKnob.setKnobListener(new RotaryKnob.KnobListener() {
			@Override
			public void onValueChange(int value) {
				// Every change sets the rhythm tempo, switches the menu to page 2, and shows bpm -
				// 50 there, e.g. 75 for a knob value of 50.
				int bpm = value * 150 / 100 + 50;
				instrumentState.setTempo(bpm);
				menuView.setMenuOption(2);
				menuView.setTempo(bpm - 50);
			}

			@Override
			public void onValueRelease(int value) {
			}
    		
    	});
    	
        scrollUpButton.setImageResource(R.drawable.up_arrow);
        scrollDownButton.setImageResource(R.drawable.down_arrow);
        menuButton.setImageResource(R.drawable.menu);
        attackButton.setImageResource(R.drawable.attack);
        transitionButton.setImageResource(R.drawable.transition_48);
        plusButton.setImageResource(R.drawable.plus);
        minusButton.setImageResource(R.drawable.minus);
        scrollLeftButton.setPadding(0, 0, 0, 0);
        scrollRightButton.setPadding(0, 0, 0, 0);
        resetButton.setPadding(0, 0, 0, 0);
        scrollLeftFastButton.setPadding(0, 0, 0, 0);
        scrollRightFastButton.setPadding(0, 0, 0, 0);
        recordButton.setPadding(0, 0, 0, 0);
        stopRecordButton.setPadding(0, 0, 0, 0);
        playButton.setPadding(10, 10, 10, 10);
        stopButton.setPadding(15, 15, 15, 15);
        libraryButton.setPadding(0, 0, 0, 0);
       	folderButton.setPadding(0, 0, 0, 0);
       	transitionButton.setPadding(5, 5, 5, 5);
        recordButton.setBackgroundResource(R.drawable.button_selector);
        stopRecordButton.setBackgroundResource(R.drawable.button_selector);
        resetButton.setBackgroundResource(R.drawable.button_selector);
        plusButton.setBackgroundResource(R.drawable.button_selector);
        minusButton.setBackgroundResource(R.drawable.button_selector);
        playButton.setBackgroundResource(R.drawable.button_selector);
        libraryButton.setBackgroundResource(R.drawable.button_selector);
        stopButton.setBackgroundResource(R.drawable.button_selector);
        folderButton.setBackgroundResource(R.drawable.button_selector);
        shareAudioButton.setBackgroundResource(R.drawable.button_selector);
        exitButton.setBackgroundResource(R.drawable.button_selector);
        scrollLeftButton.setBackgroundResource(R.drawable.button_selector);
        scrollRightButton.setBackgroundResource(R.drawable.button_selector);
        scrollLeftFastButton.setBackgroundResource(R.drawable.button_selector);
        scrollRightFastButton.setBackgroundResource(R.drawable.button_selector);
        settingsButton.setBackgroundResource(R.drawable.button_selector);
        helpButton.setBackgroundResource(R.drawable.button_selector);
        dualButton.setBackgroundResource(R.drawable.button_selector);
        mainBankButton.setBackgroundResource(R.drawable.button_selector);
        kmpBankButton.setBackgroundResource(R.drawable.button_selector);
        sf2BankButton.setBackgroundResource(R.drawable.button_selector);
        voiceButton.setBackgroundResource(R.drawable.button_selector);
        styleButton.setBackgroundResource(R.drawable.button_selector);
        loadSf2Button.setBackgroundResource(R.drawable.button_selector);

        styleBankButton(mainBankButton, "Main\nBank");
        styleBankButton(kmpBankButton, "KMP\nBank");
        styleBankButton(sf2BankButton, "SF2\nBank");
        styleBankButton(voiceButton, "Voice");
        styleBankButton(dualButton, "Dual");
        styleBankButton(styleButton, "Style");
        styleBankButton(loadSf2Button, "Load Sf2");
        scrollLeftButton.setImageResource(R.drawable.button_left);
        scrollRightButton.setImageResource(R.drawable.button_right);
        scrollLeftFastButton.setImageResource(R.drawable.button_left2);
        scrollRightFastButton.setImageResource(R.drawable.button_right2);
        settingsButton.setImageResource(R.drawable.img_settings);
        helpButton.setImageResource(R.drawable.icon_menu_help);
        fadeUpButton.setImageResource(R.drawable.fade_up);
        fadeDownButton.setImageResource(R.drawable.fade_down);
        fadeUpButton.setScaleType(ImageView.ScaleType.FIT_XY);
        fadeDownButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollLeftButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollRightButton.setScaleType(ImageView.ScaleType.FIT_XY);
        plusButton.setScaleType(ImageView.ScaleType.FIT_XY);
        minusButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollLeftFastButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollRightFastButton.setScaleType(ImageView.ScaleType.FIT_XY);
        menuButton.setScaleType(ImageView.ScaleType.FIT_XY);
        resetButton.setScaleType(ImageView.ScaleType.FIT_XY);
        stopButton.setScaleType(ImageView.ScaleType.FIT_XY);
        recordButton.setScaleType(ImageView.ScaleType.FIT_XY);
        stopRecordButton.setScaleType(ImageView.ScaleType.FIT_XY);
        libraryButton.setScaleType(ImageView.ScaleType.FIT_XY);
        folderButton.setScaleType(ImageView.ScaleType.FIT_XY);
        shareAudioButton.setScaleType(ImageView.ScaleType.FIT_XY);
        attackButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollUpButton.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollDownButton.setScaleType(ImageView.ScaleType.FIT_XY);
        settingsButton.setScaleType(ImageView.ScaleType.FIT_XY);
        helpButton.setScaleType(ImageView.ScaleType.FIT_XY);
        transitionButton.setScaleType(ImageView.ScaleType.FIT_XY);
        exitButton.setScaleType(ImageView.ScaleType.FIT_XY);
    	recordButton.setImageResource(R.drawable.record);
        stopRecordButton.setImageResource(R.drawable.stop);
    	playButton.setImageResource(android.R.drawable.ic_media_play);
    	stopButton.setImageResource(R.drawable.icon_stop);
    	libraryButton.setImageResource(R.drawable.music_library);
    	folderButton.setImageResource(R.drawable.folder_music);
    	shareAudioButton.setImageResource(R.drawable.share_audio);
    	exitButton.setImageResource(R.drawable.exit);
    	
    	recordButton.setAlpha(buttonAlpha);
    	stopRecordButton.setAlpha(buttonAlpha);
    	playButton.setAlpha(buttonAlpha);
    	stopButton.setAlpha(buttonAlpha);
    	libraryButton.setAlpha(buttonAlpha);
    	folderButton.setAlpha(buttonAlpha);
    	shareAudioButton.setAlpha(buttonAlpha);
    	exitButton.setAlpha(buttonAlpha);
    	
        octaveBar = new OctaveBarView(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);        
        // main panel
        addView(this.scrollLeftButton);
        addView(this.scrollRightButton);
        addView(this.scrollLeftFastButton);
        addView(this.scrollRightFastButton);
        addView(this.menuButton);
        addView(this.menuView);
        addView(this.styleList);
        addView(this.searchField);
        addView(this.recordButton);
        addView(this.stopRecordButton);
        addView(this.playButton);
        addView(this.stopButton);
        addView(this.libraryButton);
        addView(this.folderButton);
        addView(this.settingsButton);
        addView(this.helpButton);
        addView(this.shareAudioButton);
        addView(this.exitButton);
        addView(this.fadeDownButton);
        addView(this.fadeUpButton);
        addView(this.applauseButton);
        addView(this.whistleButton);
        addView(this.chimesButton);
        addView(this.octaveBar);
        addView(this.minusButton);
        addView(this.resetButton);
        addView(this.plusButton);
        addView(this.attackButton);
        addView(this.transitionButton);
        addView(this.scrollDownButton);
        addView(this.scrollUpButton);
        addView(this.dualButton);
        addView(this.mainBankButton);
        addView(this.kmpBankButton);
        addView(this.sf2BankButton);
        addView(this.voiceButton);
        addView(this.tempoKnob);
        addView(this.loadSf2Button);
        addView(this.styleButton);
        // Listeners are attached only after every button exists, since setupListeners uses each
        // one; it also picks the main bank as the starting bank.
        setupListeners();
        resetButton.setImageResource(R.drawable.reset);
    	minusButton.setBackgroundResource(R.drawable.button_selector);
        plusButton.setBackgroundResource(R.drawable.button_selector);
        scrollDownButton.setBackgroundResource(R.drawable.button_selector);
        scrollUpButton.setBackgroundResource(R.drawable.button_selector);
        menuButton.setBackgroundResource(R.drawable.button_selector);
        attackButton.setBackgroundResource(R.drawable.button_selector);
        transitionButton.setBackgroundResource(R.drawable.button_selector);
        fadeUpButton.setBackgroundResource(R.drawable.button_selector);
        fadeDownButton.setBackgroundResource(R.drawable.button_selector);
        
        applauseButton.setBackgroundResource(R.drawable.button_selector);
        whistleButton.setBackgroundResource(R.drawable.button_selector);
        chimesButton.setBackgroundResource(R.drawable.button_selector);

        minusButton.setPadding(10, 10, 10, 10);
        plusButton.setPadding(10, 10, 10, 10);
        resetButton.setPadding(0, 0, 0, 0);
       	scrollDownButton.setPadding(10, 10, 10, 10);
       	scrollUpButton.setPadding(10, 10, 10, 10);
       	menuButton.setPadding(0, 0, 0, 0);
    	settingsButton.setPadding(5, 5, 5, 5);
    	helpButton.setPadding(5, 5, 5, 5);
       	shareAudioButton.setPadding(5, 5, 5, 5);
       	attackButton.setPadding(5, 5, 5, 5);
       	dualButton.setPadding(5, 5, 5, 5);
       	voiceButton.setPadding(5, 5, 5, 5);
        exitButton.setPadding(5, 5, 5, 5);
        fadeUpButton.setPadding(5, 5, 5, 5);
        fadeDownButton.setPadding(5, 5, 5, 5);
        
        applauseButton.setPadding(5, 5, 5, 5);
        whistleButton.setPadding(5, 5, 5, 5);
        chimesButton.setPadding(5, 5, 5, 5);
        // The menu view gets the saved visible key count and the comma value before it first shows
        // page 0.
        menuView.setVisibleKeys(visibleKeys);
        menuView.setComma(comma);
        menuView.setComma(comma);
        menuView.setMenuOption(0);
        
        applauseButton.setImageResource(R.drawable.applause);
        whistleButton.setImageResource(R.drawable.whistle);
        chimesButton.setImageResource(R.drawable.chimes);
        applauseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        whistleButton.setScaleType(ImageView.ScaleType.FIT_XY);
        chimesButton.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // The instrument adapter takes its names and lock flags from the menu view.
        instrumentAdapter = new ItemAdapter(context, R.layout.list_item, menuView.getInstrumentNames());
        instrumentAdapter .setLocks(menuView.getInstrLocks());
        styleAdapter = new ItemAdapter(context, R.layout.list_item, RhythmPlayer.instance.getNames());
        styleList.setAdapter(styleAdapter);
    	Color.argb(100, 255, 255, 255);
    	styleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// In the limited version a style whose flag is true opens the unlocker page;
				// otherwise the row is highlighted and the style is played by its original index,
				// as the row position may come from a filtered search.
				boolean[] playable = instrumentState.getFlags();
				int position = pos;
				
				if (!fullVersion && playable[position]) {
					openUnlockerPage();
					return;
				}
		
				highlightStyle(position);
				int styleIndex = instrumentState.getOriginalIndex(position);
				instrumentState.play(styleIndex);
			}
    	});
    	
    	highlightStyle(-1);
    	// mkdirs creates the app folder and its Temp folder together, before the recorder is given
    	// a path inside them.
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundfontPiano/Temp/";
    	File tempDir = new File(path);
    	if (tempDir.exists() == false) {
    		tempDir.mkdirs();
    	}
    	MainActivity.initRecorder(path + "record");
		// Needs octaveBar, created above; if no piano view exists yet it returns at once.
		refreshKeyBounds();
	}
	/**
	 * Only the visible-keys page is handled. values[0] is the key count, values[1] the fade speed
	 * for all three players, values[2] touch sensitivity and values[3] label mode, the int casts
	 * truncating. The array is read when the posted runnable runs, not when this call is made.
	 */
	@Override
	public void onMenuChange(ControlMenuView.MenuOption what, float[] values) {
		if (what == ControlMenuView.MenuOption.MENU_VISIBLE_KEYS) {
				colorHandler.post(new Runnable() {					
					@Override
					public void run() {
						setVisibleKeys((int) values[0]);
						samplesMain.setFadeSpeed(values[1]);
						samplesSf2.setFadeSpeed(values[1]);
						samplesKmp.setFadeSpeed(values[1]);
						PianoView.instance.setTouchSensitivity((int) values[2]);
						PianoView.instance.setLabelMode((int) values[3]);
					}
				});
		}
	}
	
		
	/**
	 * The first use sets dual instrument 0, loads it and selects row 0 of the song list; later
	 * uses reselect the stored row. Exceptions are ignored, and the dual menu is shown either way
	 * with a relayout requested.
	 */
	public void toggleDual() {
			try {
				if (dualInstrument == -1) {
					dualInstrument = 0;
					setDualInstrument(dualInstrument);
					SongListView.instance.selectItem(0);
				}
				else {
					SongListView.instance.selectItem(this.dualInstrument);
				}

		   	} catch (Exception e) {}
			menuView.setDualMenuVisible(true);
			setListChanged(true);
	}

	
	/**
	 * Reselects the current instrument's row in the instrument list, or selects and loads
	 * instrument 0 when the index is -1, then shows the instrument menu and requests a relayout.
	 */
	public void selectVoice() {
		try {
			if (selectedInstrument == -1) {
				selectedInstrument = 0;
				selectInstrument(0);
				InstrumentListView.instance.selectInstrument(0);
			}
			else {
				InstrumentListView.instance.selectInstrument(this.selectedInstrument);
			}
	   	} catch (Exception e) {}
		menuView.setInstrumentMenuVisible(true);
		setListChanged(true);
	}

	public void setKeySliderListener(MenuListeners.ControlListener listener) {
		menuView.setKeySliderListener(listener);
	}
	
	boolean isTransitionOn() {
		return transitionEnabled;
	}

	/**
	 * SF2 and KMP banks return their players; any other value, null included, returns the main
	 * player.
	 */
	PianoPlayer getSamples() {
		if (sampleFileType == SampleFileType.SF2_FILE) {
			return samplesSf2;
		}
		if (sampleFileType == SampleFileType.KMP_FILE) {
			return samplesKmp;
		}
		
		return samplesMain;
	}

}
