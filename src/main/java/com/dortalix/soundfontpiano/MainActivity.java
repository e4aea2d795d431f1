/*
 * Hosts the piano screen: it loads the native audio library, starts the audio engines and wires
 * the pitch wheel, piano view and control panel to the shared players. USB MIDI callbacks from the
 * driver base class are moved onto the main thread through Handlers. Note events become key
 * indices on the visible keyboard, control changes drive the wheel and menus, and pitch-bend
 * values move the wheel. Lifecycle methods pause, resume, stop and release the engines in step
 * with the activity. The inCreate flag separates the first onResume after onCreate from later
 * ones. Menu actions, toasts and share or store intents are started from here.
 */
package com.dortalix.soundfontpiano;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.sephiroth.android.wheel.view.Wheel;
import jp.kshoji.driver.midi.activity.AbstractSingleMidiActivity;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

import java.io.File;
import java.util.Locale;

public class MainActivity extends AbstractSingleMidiActivity
{
	static {
		// Loads the native library when the class is initialised, so every native method declared
		// below is bound before any code in this class can call it.
		java.lang.System.loadLibrary("SuperpoweredAudio");
	}
	
	
	Handler uiHandler;
	/**
	 * noteOnHandler and noteOffHandler are built in onCreate without an explicit Looper, so they
	 * deliver on the thread that ran onCreate, the main thread. MIDI note callbacks hand notes to
	 * them, so PianoView is changed only there.
	 */
	Handler noteOnHandler;
	Handler noteOffHandler;

    /**
     * Like uiHandler and toastHandler, this Handler is bound to the main Looper, so Runnables
     * posted from driver threads run on the UI thread.
     */
    Handler midiHandler;
	/**
	 * 84 keys is seven octaves of 12. The note handlers use the same 7 when they subtract 12 * (7
	 * - octaves) from incoming note numbers.
	 */
	public static int keyCount = 84;
	/**
	 * Stays zero until initAudioEngine stores the parsed output sample rate.
	 */
	public static int sampleRate = 0;
	
	/**
	 * All three engines are created in onCreate, but only primaryEngine is started there;
	 * secondaryEngine starts through resumeSecondaryEngine. Any of them may stay null if its
	 * constructor throws, which is why every use checks for null.
	 */
	AudioEngine tertiaryEngine;
	AudioEngine primaryEngine;
	AudioEngine secondaryEngine;
		
	Wheel pitchWheel;
	TextView commaValueView;
	private PianoView pianoView;
	private ControlPanel controlPanel;
	
	private Locale locale;
			
	private PianoPlayer sf2Player;
	private PianoPlayer mainPlayer;
	private PianoPlayer kmpPlayer;
	private Handler toastHandler;

	/**
	 * Set to the application context in onCreate and used for permission checks, toasts and share
	 * intents.
	 */
	Context context=null;

	/**
	 * Bundle keys shared by onMidiNoteOn/onMidiNoteOff and the two note handlers. Both sides must
	 * use the same strings.
	 */
	String noteExtraKey="KEY_NOTE";
	String velocityExtraKey="KEY_VELOCITY";
		
	public static int defaultDelayMs =500;
	public static int displayPadding = 156+16;

	/**
	 * Static reference assigned at the start of onCreate. onCreate and onResume read and write
	 * inCreate through it.
	 */
	public static MainActivity instance=null;

	/**
	 * These static natives resolve against the loaded library by JNI name and signature. A
	 * mismatch throws UnsatisfiedLinkError on the first call.
	 */
	public static native void SuperpoweredAudio(int samplerate, String path,  int bufferSize, int sampleRate, int key_count ,boolean display_led);
	public static native void onPlayPause(int file_index,double bpm,double duration,boolean bPlayPause);
    public static native void setInstrumentVolume(float val);
    public static native void setDualInstrumentVolume(float val);
    public static native void attack(boolean isAttack);
    public static native void setTempo(float val);
    public static native void openAudio(String filepath);
    public static native void setStyleVolume(float val);
    public static native void startStopRecord(String filepath,boolean isStart);
    public static native int getSongDurationMs();
    public static native int getSongPositionMs();
    public static native void seek(double ratio_val);
    public static native boolean setVolume(int val,float volVal);
    public static native float getVolume(int val);
    public static native boolean isPlayingSong();
    public static native void enablePlayLoop(boolean bEnable);
    public static native boolean isPlayLoopEnabled();
    public static native void setFX(float _drive, float _tone , float _depth, float _level);
    public static native void setFadeVolume(float fadeVolume);
    public static native void initRecorder(String filepath);
    public static native void openStartPlayingSound(int noteNo,long [] bufshorts);
    public static native void openStartPlayingStyle(long [] bufshorts, double bpm,double tempo,double click_volume,boolean bCountOff);
    public static native void openSamplePath(int noteNo,String filepath,double offsetms, boolean loopOn, int waveformStart, int waveformEnd,long loopStart,long loopEnd);
    public static native void setEqualizer(float l, float m , float h);
    public static native void pitchBend(float val);
    public static native void initEncoder(int sampleRate,int channel,int mono_stereo,int vbr,int bitrate);
    public static native int getProgress();
    public static native int encodeFile(String rawfile,String encodedfile);
    public static native void setEcho(float delayMs, float location , float vol, float fb);
    public static native void setMicVolume(float mic_vol);
    public static native void onPlayPauseDual(int note,double bpm,double volume, boolean play);
    public static native void stopStyle(boolean stopBass);
    public static native void setReverb(float depth,float cutoffFreq,float qualityPercent, float lfoHz);
    public static native void onPlayPauseA(double bpm, boolean play);
    public static native void setPlaybackVolume(float fvol);
    public static native boolean setDualVolume(int note, float volVal);
    public static native void setSustainedCPU(boolean enable);
    public static native void setKeyBounds(int keysCount, int lowerKey, int upperKey);
    public static native float getDualVolume(int note);

    /**
     * Checks four runtime permissions. If any is missing, it asks for all four in one request and
     * returns false, and the answer arrives in onRequestPermissionsResult under
     * PERMISSIONS_REQUEST. It returns true only when all four are already granted.
     */
    private boolean checkAndRequestPermissions() {
        int readExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = android.support.v4.content.ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readRecordAudio = android.support.v4.content.ContextCompat.checkSelfPermission(context,Manifest.permission.RECORD_AUDIO);
        int readPhoneState = android.support.v4.content.ContextCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE);

        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED ||
        		readExternalStorage != PackageManager.PERMISSION_GRANTED ||
        		readRecordAudio!=PackageManager.PERMISSION_GRANTED ||
        		readPhoneState != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this,
            		new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_PHONE_STATE},
                    PERMISSIONS_REQUEST);
            return false;
        }
        return true;
    }

    private static final int PERMISSIONS_REQUEST = 101;
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode){
		case PERMISSIONS_REQUEST:
	        {		        
	            // Only the first entry is tested, which answers READ_EXTERNAL_STORAGE because it
	            // is first in the request array. Any exception from the two reload calls is
	            // swallowed, so this callback never throws.
	            if (grantResults.length > 0
	               && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {		            	
		            try{
		            	RecordingsView.instance.reload();
		            	SoundfontBrowser.instance.loadDefaultSoundfont();
		            }catch(Exception err){}		                
	            }
	        }
		}
        
    }
	
    public int getWheelWidth() {
    	// Looks the wheel up lazily, so a call made before onCreate caches it still works. The
    	// fallback applies only when the view cannot be found.
    	if( pitchWheel == null ) pitchWheel = (Wheel)findViewById(R.id.wheel);
    	if( pitchWheel != null ) return pitchWheel.getWidth();
    	else return 40; //fallback width when the wheel view is not available
	}
	
    /**
     * The layout params are cast to LinearLayout params, so both views must sit in a LinearLayout.
     * Call this only after setContentView, or the null views throw. With 0.5 and 0.5, the two
     * panels get equal shares of the space.
     */
    void setPanelWeights(float controlPanelWeight, float pianoWeight)
    {
    	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)controlPanel.getLayoutParams();
    	layoutParams.weight = controlPanelWeight;
    	controlPanel.setLayoutParams(layoutParams);
    	
    	LinearLayout.LayoutParams pianoLayoutParams = (LinearLayout.LayoutParams)pianoView.getLayoutParams();
    	pianoLayoutParams.weight = pianoWeight;
    	pianoView.setLayoutParams(pianoLayoutParams);
    }
    
    public void initAudioEngine()
    {
    	String samplerate = null;
        String buffersize = null;
        // The output-rate and frames-per-buffer properties are only queried on API 17 and later.
        // On older devices, or when a property is null, the code uses 48000 Hz and 512 frames.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
        	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            samplerate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            buffersize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        } 
        if (samplerate == null) samplerate = "48000";
        if (buffersize == null) buffersize = "512";
        String dir = this.getPackageResourcePath();

        sampleRate = Integer.parseInt(samplerate);
        int bufferSize = Integer.parseInt(buffersize);
        
        // Caps the buffer at 1024 frames, so a reported "1920" becomes 1024 while "256" passes
        // unchanged. The log line below prints the reported string, not the capped value.
        if( bufferSize > 1024) bufferSize = 1024;
        
        // Hands the native side the APK path, the parsed rate and buffer values, and keyCount.
        SuperpoweredAudio(0,dir,sampleRate,bufferSize,keyCount,false);
		Log.v("BufferSize :",buffersize);	
    }
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        context = getApplicationContext();
        
        Log.v("OnCreate","Test");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        PreferenceManager.getDefaultSharedPreferences(context);                
        
	        // Runs before any view or engine exists, so sampleRate is set and the native side is
	        // set up before the AudioEngine objects below are constructed.
	        initAudioEngine();       
	        
	        uiHandler = new Handler(Looper.getMainLooper());
	        midiHandler = new Handler(Looper.getMainLooper());
	        toastHandler = new Handler(Looper.getMainLooper());
	        
        	noteOnHandler = new Handler(new Handler.Callback() {
               	 public boolean handleMessage(Message msg) {
                        
               		Bundle bundle = msg.getData();
    				
    				// Maps an incoming MIDI note onto the displayed keyboard. It shifts down by 12
    				// for each octave fewer than 7 that is shown, then wraps once by the visible
    				// key count. With 4 octaves, base is 36 and max_keys is 48: note 60 gives 24,
    				// and note 90 gives 54, which wraps to 6.
    				int octaves = pianoView.getOctaveCount();    				
    				int max_keys = octaves*12;
    				
    				int displayKeyBase = 12 * (7-octaves);
    				int noteVal = bundle.getInt(noteExtraKey) - displayKeyBase;
    				if( noteVal>= max_keys) noteVal = noteVal - max_keys;
    				
    				int velocityVal = bundle.getInt(velocityExtraKey);
    				float touchSensitivity = pianoView.getTouchSensitivity();
    				float minVolume = 10;
    				// Blends the incoming velocity with a floor set by touchSensitivity. With
    				// touchSensitivity = 5 and velocity 100 the result is 50 + 50 = 100. With
    				// touchSensitivity = 10 and velocity 127 it is 127. With touchSensitivity = 0 it is
    				// always 100, whatever the velocity.
    				float volVal = touchSensitivity*velocityVal/10 + (10 - touchSensitivity )*minVolume;
    				
    				pianoView.noteOn( noteVal , volVal);
               		// Returning false lets the Handler also call its own handleMessage, which here
               		// is the default no-op.
               		return false;
                 }

            });
    		
    		noteOffHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                         
                	Bundle bundle = msg.getData();
    				
    				int octaves = pianoView.getOctaveCount();    				
    				int max_keys = octaves*12;
    				
    				int displayKeyBase = 12*(7-octaves);
    				// Uses the same mapping as noteOnHandler, so an off event reaches the key its
    				// on event lit. The velocity in the bundle is not read.
    				int noteVal = bundle.getInt(noteExtraKey) - displayKeyBase;
    				if( noteVal >=max_keys ) noteVal = noteVal - max_keys;
    				
    				pianoView.noteOff(noteVal, true);
                        return false;
                 }

            });
    		
    		// While inCreate is set (until the first onResume), onResume skips resuming engines and
    		// resumeSecondaryEngine does nothing.
    		instance.inCreate = true;
	        locale = Locale.getDefault();
	        locale.getCountry();
	        // The players come from the application singleton and are passed to every controlPanel
	        // slider setup call below.
	        sf2Player = SoundfontApplication.instance.getSf2Player();
		    mainPlayer =  SoundfontApplication.instance.getMainPlayer();
		    kmpPlayer = SoundfontApplication.instance.getKmpPlayer();

	        // The findViewById lookups that follow only succeed after the layout is set here.
	        setContentView(R.layout.activity_main);

	        pitchWheel = (Wheel)findViewById(R.id.wheel);
	        pianoView = (PianoView)findViewById(R.id.piano_view);
	        controlPanel = (ControlPanel)findViewById(R.id.control_panel);
	        
	        commaValueView = (TextView)findViewById(R.id.txtCommaVal);
	        
	        pitchWheel.setTextView(commaValueView);
	        // Runs after setContentView and reads ControlMenuView.instance, which must be non-null
	        // at this point.
	        mainPlayer.resetFlags(ControlMenuView.instance.getInstrLocks());

	        
	        setPanelWeights(0.5f, 0.5f);	
	        
	        
	        try{
            	// If one constructor throws, that engine and the ones after it stay null and the
            	// exception is swallowed. Only primaryEngine is started here.
            	primaryEngine = new AudioEngine(this,false);
	            secondaryEngine = new AudioEngine(this,false);
	            tertiaryEngine = new AudioEngine(this,false);
            	primaryEngine.start();
            	
            }catch(Exception err){}
            
	        try{
            	// The return value is not used. Startup continues while the permission dialog may
            	// be showing, and a grant is handled in onRequestPermissionsResult.
            	checkAndRequestPermissions();            	
            }catch(Exception err){}
            
            
            controlPanel.addInstrumentSliders(sf2Player,mainPlayer, kmpPlayer);
            controlPanel.addMenuSliders(sf2Player,mainPlayer, kmpPlayer);
            controlPanel.addPianoSliders(sf2Player,mainPlayer, kmpPlayer);
            controlPanel.addSongSliders(sf2Player, mainPlayer, kmpPlayer);
            controlPanel.addKeySliders(sf2Player, mainPlayer, kmpPlayer);
            // The control panel is registered as the listener for its own key sliders.
            controlPanel.setKeySliderListener(controlPanel);
            controlPanel.addVolumeSliders(sf2Player, mainPlayer, kmpPlayer);            
            
            controlPanel.setKeepScreenOn(true);
            pianoView.setKeepScreenOn(true);
            // The shared MIDI device manager is initialised first, then refreshed to pick up
            // devices.
            PianoView.midiDevicesManager.initialize();
            PianoView.midiDevicesManager.refresh();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {    
    
        // The item IDs 1 to 4 given here are what onOptionsItemSelected switches on.
        menu.addSubMenu(0,1, 0, getString(R.string.share_text));
        menu.addSubMenu(0,2,1, getString(R.string.show_apps_games) );
    	menu.addSubMenu(0,3,2, getString(R.string.developer_website));
    	menu.addSubMenu(0,4,3, getString(R.string.rate_text));

        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {	    
	    case 1:
	    
	        // Posting defers the share chooser to a later pass of the main loop instead of
	        // starting it inside the menu callback.
	        uiHandler.post(new Runnable() {	            
                @Override
                public void run() {
                	shareApp(context);                                
                }
            });
	    	
	        return true;	    
	    case 2:
	    	
	        Intent appsGames = new Intent(instance, AdsActivity.class);
	        startActivity(appsGames);
	    	
	        return true;
	    case 3:
	    	uiHandler.post(new Runnable() {	            
                @Override
                public void run() {
                	openDeveloperSite(MainActivity.this);	    	
                }
            });
	    	return true;
	    case 4:
	    	openStorePage();
	    	
	        return true;
	    case 5:
	    	controlPanel.openUnlockerPage();	    		    	
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	void openStorePage()
	{
		openStoreApp(this, "com.dortalix.soundfontpiano");
	}
   
    public void showExitDialog()
    {

   	 try{
		// A Handler built without a Looper binds to the calling thread's Looper. yesMessage
		// targets it, so whenever ExitDialog sends that message, shutdown runs there. If building
		// or showing the dialog throws, the app shuts down at once.
		Handler yesHandler = new Handler()
		{
	         @Override
	         public void handleMessage(Message msg)
	         {
	        	 	shutdown();
	        	 	return;       
	         }
		};  
		Message yesMessage = Message.obtain(yesHandler);
			 	
		ExitDialog exitDialog = new ExitDialog(this,getResources(), "", yesMessage);						
		exitDialog.show();
   	 }catch(Exception err){
   		 shutdown();
   	 }
   	 
   }
    
    
    @Override
    //Another activity is taking focus (this activity is about to be "paused").
 	public void onPause ()
 	{
    	// Pauses each engine that exists, stops control-panel playback and turns off the
    	// sustained-CPU mode that onResume turns on.
    	if( primaryEngine!=null ){
    		primaryEngine.pause();
    	}
 		
    	if( secondaryEngine!=null ){
    		secondaryEngine.pause();    		
    	}

    	if( tertiaryEngine!=null ){
    		tertiaryEngine.pause();    		
    	}

        controlPanel.stopPlayback();
        setSustainedCPU(false);
 		super.onPause();
 		
 	}           
    
    public void resumeSecondaryEngine()
    {
    	// Does nothing until the first onResume has cleared inCreate, or when the engine was never
    	// built.
    	if( !inCreate &&  secondaryEngine!=null )
    		secondaryEngine.start();
    }
    
    public void launchAction(String actionStr){
        // Builds an intent with only an action and NEW_TASK. startActivity throws
        // ActivityNotFoundException when nothing handles the action, and that is not caught here.
        Intent intent = new Intent();
        intent.setAction(actionStr);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
	public void showToast(final int textId){
		// Returns quietly before onCreate has made toastHandler. Posting to the main Looper makes
		// this callable from any thread, and failures inside the Runnable are swallowed.
		if( toastHandler == null ) return;
		
	    toastHandler.post(new Runnable() {
	            @Override
	            public void run() {	             	
	            	try{
	            		if( context != null )
	            			Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();                
	            	}catch(Exception err){}	            	
	            	
	            }
	        });
	}

    
	public void shareRecording(String filePath) {
		// A null, empty or nonexistent path shows the no_recorded_files toast and returns without
		// starting a share.
		if( filePath == null || filePath.length()==0 ){
			Toast.makeText(context, context.getString(R.string.no_recorded_files), Toast.LENGTH_SHORT).show();
			return;
		}
		
		File f = new File(filePath);
		if( !f.exists()){
			Toast.makeText(context, context.getString(R.string.no_recorded_files), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The file-scheme URI is made by prepending the scheme to the raw path string.
		Uri uri = Uri.parse("file:///"+filePath);

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/*");
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share, "Soundfont Piano Share Audio"));
    	   	    	    	
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Layout weights are reset on every resume, after onCreate has found the views.
		setPanelWeights(0.5f, 0.5f);
		
		setSustainedCPU(true);
		// On the first resume after onCreate, no engine is resumed; primaryEngine was already
		// started in onCreate, and only the tempo knob is set and the flag cleared. On later
		// resumes all three engines are resumed before the tempo knob is set.
		if( instance.inCreate ){			
			
			if( controlPanel != null ) {
				controlPanel.initTempoKnob();				
			}
			instance.inCreate = false;
			
		}else{
			
			if( primaryEngine!=null )
				primaryEngine.resume();
			
			if( tertiaryEngine!=null) 
				tertiaryEngine.resume();
			        	
			if( secondaryEngine!=null)
				secondaryEngine.resume();
			
			if( controlPanel != null )
				controlPanel.initTempoKnob();
		}
		startIntroOnce();
		
	}
	
	private boolean introShown=false;

	/**
	 * The body runs only on the first call for this activity instance. It posts the selection of
	 * instrument 0 and refreshes the menus immediately. introShown is set afterwards in every
	 * case.
	 */
	public void startIntroOnce()
	{
		if( !introShown ){
			uiHandler.post(new Runnable() {  
		        @Override  
		        public void run() {       
		        	// Posted, so the selection runs after the current onResume returns and the
		        	// views are laid out.
		        	controlPanel.selectInstrument(0);                              
		        }  
		    }); 
			
			ControlMenuView.instance.refreshMenus();    					
		}
		introShown=true;			
	}
	
	private boolean inCreate = false;
	
	@Override
    public void onBackPressed(){
    	// showExitDialog already catches its own failures; this catch is a second guard that still
    	// shuts down.
    	try{
    		
    		showExitDialog();
    		
    	}catch(Exception err){
    		
    		shutdown();
    	}
    	    			
    }
    
    /**
     * Stops playback and sustained-CPU mode. If onResume has not run yet, it finishes at once.
     * Otherwise it stops tertiaryEngine and then finishes, leaving the other engines to onPause
     * and onDestroy. If the first block throws, control falls through to the stop and finish.
     */
    public void shutdown(){

    	try{
    		
	        controlPanel.stopPlayback();
	        setSustainedCPU(false);
    		
    		if (inCreate)
    		{    			
    			finish();
    			return;
    		}
    	}catch(Exception err){}
    		
		if (tertiaryEngine != null) {
			tertiaryEngine.stop();
		}
    		
		finish();
    }
				    
	@Override
	public void onDestroy() {
		
	    // Releases every engine that exists and clears the PianoPlayer work directory.
	    // super.onDestroy runs on both the normal and the exception path, as Android requires.
	    try{
	    	if( primaryEngine!=null )
	    		primaryEngine.release();
	    	
	    	if( secondaryEngine!=null )
	    		secondaryEngine.release();

	    	if( tertiaryEngine!=null )
	    		tertiaryEngine.release();
	    	
	    	PianoPlayer.clearWorkDir();
	    	
	    	super.onDestroy();
	    }catch(Exception err){
	    	super.onDestroy();
	    }


	}
	
	/**
	 * Posting defers opening the menu until the current UI work finishes.
	 */
	public void openOptionsMenuDeferred(){
		uiHandler.post(new Runnable() {
            @Override
            public void run() {
            	openOptionsMenu();                
            }
        });
	}

	// The options panel, once closed, opens again only after its menu is invalidated.
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		invalidateOptionsMenu();
	}
	
	///////////called by MidiDriver Code////////////////////
	
	// Controls from 100 up step through menu options at full value; lower ones select a menu or move the wheel
	@Override
	public void onMidiControlChange(final MidiInputDevice midi, final int cable, final int channel, final int control, final int value) {	
		
		midiHandler.post(new Runnable() {
            @Override
            public void run() {
            		            
            	// With control 15, val is 5 and the value moves the wheel: 0 gives -1.0, 64 gives
            	// 0 and 127 gives about 0.98. With control 23, val is 3 and showMenuAt(2, value)
            	// runs. From 100 up, only value 127 acts: 100 steps to the next option, 101 to the
            	// previous one.
            	int val = control%10;
            	            	
            	if( control < 100 ){
					
            		if ( val == 5 )
	            		pitchWheel.setMidiValue((value - 64.0f) / 64.0f);
            		else {
            			ControlMenuView.instance.showMenuAt(val - 1, value);
            		}
            			
				}else{
					if( value == 127) {
						if( control/2*2==control )
							ControlPanel.instance.nextMenuOption();
						else 
							ControlPanel.instance.previousMenuOption();
					}	
				}
					            	     
            }
        });
		
		
    } 
	
	@Override
	public void onMidiPitchWheel(final MidiInputDevice midi, final int cable, final int channel, final int value) {
		// Maps the 14-bit bend range 0 to 16383 to about -1.0 to 1.0: 8192 gives 0, 16383 gives
		// 1.0 and 0 gives about -1.0001. Unlike control changes, this runs on the calling thread
		// without posting.
		pitchWheel.setMidiValue((value - 8192.0f) / 8191.0f);
	}

	///////////unused catch events for Midi input////////////////////	
	@Override
	public void a(final MidiInputDevice midi) {}	
	/**
	 * These overrides, like the one above, have empty bodies, so those driver callbacks have no
	 * effect in this activity.
	 */
	@Override
	public void b(final MidiInputDevice midi, final int cable, final int channel) {}	
	@Override
	public void B(final MidiInputDevice midi, final int cable) {}	
	@Override
	public void d(final MidiInputDevice midi, final int cable) {}	
	@Override
	public void n(final UsbDevice usbDevice) {}	
	@Override
	public void C(final UsbDevice usbDevice) {}	
	@Override
	public void e(final MidiInputDevice midi, final int cable, final int note, final int velocity,	final int duration) {}
	@Override
	public void m(final MidiInputDevice midi, final int cable, final int channel, final int note, final int value) {}
	@Override
	public void q(final MidiInputDevice midi, final int cable, final int channel, final int note, final int velocity) {}
	@Override
	public void w(final MidiInputDevice midi, final int cable, final byte[] data) {}
	@Override
	public void l(final MidiInputDevice midi, final int cable, final byte[] data) {}
	@Override
	public void k(final MidiInputDevice device, final int cable) {}	
	@Override
	public void f(final MidiInputDevice midi, final int cable) {}		
	@Override
	public void t(final MidiInputDevice midi, final int cable) {}	
	@Override
	public void g(final MidiInputDevice midi, final int cable) {}	
	@Override
	public void A(final MidiInputDevice midi, final int cable, final int songPointer) {}	
	@Override
	public void x(final MidiInputDevice midi, final int cable) {}	
	@Override
	public void s(final MidiInputDevice midi, final int cable, final int timing) {}
	@Override
	public void y(final MidiInputDevice midi, final int cable, final int songNumber) {}
	@Override
	public void z(final MidiInputDevice midi, final int cable, final int control, final int value) {}
	@Override
	public void onMidiNoteOn(final MidiInputDevice midi, final int cable, final int channel, final int note, final int velocity) {
		
		// Packs note and velocity into a Bundle and sends it to noteOnHandler, so the key mapping
		// and PianoView.noteOn run on that handler's thread. Cable and channel are not read, so
		// every channel plays the same keyboard.
		Message message = new Message();
		Bundle bundle = new Bundle();
		
		bundle.putInt(noteExtraKey, note);
		bundle.putInt(velocityExtraKey, velocity);
		
		message.setData(bundle);		
		noteOnHandler.sendMessage(message);		
		
	}
	@Override
	public void onMidiNoteOff(MidiInputDevice midi, int cable, int channel, int note, int velocity) {
		
		Message message = new Message();
		Bundle bundle = new Bundle();
		
		bundle.putInt(noteExtraKey, note);
		bundle.putInt(velocityExtraKey, velocity);
		
		message.setData(bundle);
		
		// The velocity is packed to match the note-on message, but the off handler does not read
		// it.
		noteOffHandler.sendMessage(message);
				
	}

	@Override
	public void D(MidiInputDevice device) {
	}

	@Override
	public void F(MidiInputDevice device, int portNumber, int channel,int data) {
	}

	@Override
	public void o(MidiOutputDevice message) {
    }

	@Override
	public void p(MidiOutputDevice message) {
    }

	/**
	 * Always returns true; no condition is checked.
	 */
	public boolean isPlaybackAllowed() {		
		return true ;
	}
	
	public static void openDeveloperSite(Context context)
	{
		// Any failure to start the browser, such as no app handling the URL, is swallowed.
		try{
			
			Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pianoapps.example"));
			context.startActivity( browser);
			
		}catch(Exception err){
				
		}		    
			    
    }
	
	/**
	 * NEW_TASK on both the send intent and the chooser lets this start from a non-activity
	 * context, such as the application context passed from onOptionsItemSelected.
	 */
	public static void shareApp(Context context)
	{

	    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    shareIntent.setType("text/plain");
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.checkout_text));	    
	    String url= "https://play.google.com/store/apps/details?id=com.dortalix.soundfontpiano\n";
	    	    	    
	    shareIntent.putExtra(Intent.EXTRA_TEXT, url);	            	           
	    final Intent chooser = Intent.createChooser(shareIntent, context.getString(R.string.sharevia_text));
	    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(chooser);	    
	    
    }
	
	public static void openStoreApp(Context context, String packageName)
	{
		Intent intent;
	    // Tries the store app's market URI first. If startActivity throws, for example because no
	    // app handles that scheme, it retries with the web address. A failure in the fallback is
	    // not caught.
	    try {
	      intent = new Intent(Intent.ACTION_VIEW,
	              Uri.parse("market://details?id=" + packageName));
	      
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      context.startActivity(intent);
	    } catch (Exception e) {
	         
	      intent = new Intent(Intent.ACTION_VIEW,
	              Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
	      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      context.startActivity(intent);
	    }    	
	}
	
	public void openUrl(String url)
	{
			// Unlike openStoreApp, a failure to find a handler for the URL is not caught here.
			Intent intent = new Intent(Intent.ACTION_VIEW);		                	
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.setData(Uri.parse(url));		                    	        	
        	startActivity(intent);
	}
    
}
