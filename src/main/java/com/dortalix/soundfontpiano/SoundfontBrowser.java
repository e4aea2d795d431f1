/*
 * Lists soundfont files in a grid and loads the chosen SF2 file into the SF2 player, saving its
 * path in shared preferences so the next construction restores it. The bundled asset soundfont is
 * loaded into the main player on each construction. The grid, up button and background are added
 * to ControlPanel.instance instead of to this view, so the ControlPanel and ControlMenuView
 * instances must exist first, and onLayout and setVisibility forward to those views by hand. Each
 * load parses through SF2Soundbank, calls setSoundFont on the player and refreshes the instrument
 * list in ControlMenuView, while refreshList posts adapter reloads onto the main thread.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sherlock.com.sun.media.sound.SF2Soundbank;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

// This class implements file browsing capability to let user chose a
// soundfonts file for the player.
public class SoundfontBrowser extends ViewGroup 
{
	Context context;
	ImageButton upButton;
	TextView pathLabel;
	String currentFolder;
	GridView fileGrid;
	/**
	 * Forces the next onLayout to run even when the bounds are unchanged; it is set after list
	 * changes and cleared by onLayout.
	 */
	boolean needsRefresh;
	public static SoundfontBrowser instance;
	SoundfontFileAdapter adapter;
	Handler handler;
	View background;
	SharedPreferences prefs;
	
	public SoundfontBrowser(final Context context) 
	{
		super(context);
		
		needsRefresh = false;
		instance = this;
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Bound to the main looper so that the work in refreshList runs on the UI thread whichever
		// thread calls it.
		this.handler = new Handler(Looper.getMainLooper());
		this.fileGrid = new GridView(this.context);
		this.pathLabel = new TextView(this.context);
		this.background = new View(this.context);
		this.upButton = new ImageButton(this.context);
		this.upButton.setImageResource(android.R.drawable.arrow_up_float);
		this.upButton.setScaleType(ImageView.ScaleType.FIT_XY);
		
		this.upButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// go up to the upper directory
				refreshList();
				// Marks this view and ControlPanel for relayout, since the list contents may
				// change.
				needsRefresh = true;
				ControlPanel.instance.setListChanged(true);
			}
		});

		this.pathLabel.setTextSize(12.0f);
		this.adapter = new SoundfontFileAdapter(this.context, R.layout.song_item);
		this.adapter.loadFiles();

		if(fileGrid.getAdapter() != adapter)
			this.fileGrid.setAdapter(adapter);

		MainActivity.instance.getContentResolver();
		
		this.background.setBackgroundResource(R.drawable.lcd);
		ControlPanel.instance.addView(this.background);
		ControlPanel.instance.addView(this.fileGrid);
		ControlPanel.instance.addView(this.upButton);

		this.pathLabel.setText("Recordings : " + this.currentFolder);
		this.pathLabel.setBackgroundColor(Color.argb(127, 0, 0, 0));
		this.fileGrid.setTextFilterEnabled(true);
		this.fileGrid.setBackgroundColor(Color.argb(127, 0, 0, 0));
		
		// Restores the last SF2 file before the click listener is attached and before the main
		// player gets the bundled asset.
		restoreSoundfont();
		
		// Load a file when user selects from the list	
		this.fileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
				String path = adapter.getFilePath(position);
				File file = new File(path);
				// A directory only triggers a refresh; a file is highlighted, then loaded if the
				// adapter gave a path.
				if(file.isDirectory())
				{
					refreshList();
					needsRefresh = true;
					ControlPanel.instance.setListChanged(true);
				}
				else
				{
					adapter.setSelectedPosition(position);
	    	    	adapter.notifyDataSetChanged();
					ControlPanel.instance.setListChanged(true);
					needsRefresh = true;
					if(path != null)
					{
						loadFile(path);
						ControlPanel.instance.selectSf2Bank();
					}
				}
			}
		});		
		
		loadDefaultSoundfont();
	}
	
	@SuppressWarnings("resource")
	public void loadDefaultSoundfont()
	{
		// The bundled soundfont is an asset, so it loads without the storage permission.
		try
		{
			InputStream stream = context.getAssets().open("soundfont_piano.sf2");
			loadFromStream(stream);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void restoreSoundfont()
	{
		// An empty default means no path was saved, so nothing is restored.
		String filePath = prefs.getString("PREF_SF2_FILE", "");
		if(filePath.length() > 0)
		{
			File file = new File(filePath);
	    	PianoPlayer pianoPlayer = SoundfontApplication.instance.getSf2Player();
			try 
			{
				pianoPlayer.soundFont = new SF2Soundbank(file);
			}
			catch (IOException e) 
			{
				// On a read error the player keeps its previous soundFont, because the assignment
				// never happens, and the instrument menu is not updated.
				e.printStackTrace();
				return;
			}

			ControlMenuView.instance.loadSf2Instruments(pianoPlayer.soundFont, true);
	    	pianoPlayer.setSoundFont(pianoPlayer.soundFont, SampleFileType.SF2_FILE, true);
	    }
	}
	
	public void loadFromStream(InputStream stream)
	{
    	PianoPlayer pianoPlayer = SoundfontApplication.instance.getMainPlayer();
    	// Cleared first, so a failed parse leaves the main player with no soundfont and skips
    	// setSoundFont.
    	pianoPlayer.soundFont = null;
		try 
		{
			pianoPlayer.soundFont = new SF2Soundbank(stream);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		}
		
    	pianoPlayer.setSoundFont(pianoPlayer.soundFont, SampleFileType.MAIN_FILE, true);
		ControlMenuView.instance.loadMainInstruments(pianoPlayer.soundFont, true);
	}

	   
	// After going up to directory level, this will refresh the list
	public void refreshList()
	{
		Runnable runnable = null;
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				adapter.loadFiles();

				if(fileGrid.getAdapter() != adapter)
					fileGrid.setAdapter(adapter);
				
				for(int i = 0; i < adapter.getCount(); i++)
					adapter.notifyDataSetChanged();
				
				fileGrid.invalidateViews();
				fileGrid.smoothScrollToPosition(0);
				fileGrid.clearChoices();
			}
		};
	
		// Posting defers the reload to the main thread's queue, so it runs after the current click
		// handler returns.
		handler.post(runnable);
	}
	   	
	// Main function to load a SF2 file into the player
    public void loadFile(String filePath)
    {
    	PianoPlayer pianoPlayer = SoundfontApplication.instance.getSf2Player();
    	File file = new File(filePath);

		try 
		{
			pianoPlayer.soundFont = new SF2Soundbank(file);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		}

    	pianoPlayer.setSoundFont(pianoPlayer.soundFont, SampleFileType.SF2_FILE, true);
		ControlMenuView.instance.loadSf2Instruments(pianoPlayer.soundFont, true);
		// The path is saved only after a successful parse, so a file that fails to parse is not
		// restored on the next start.
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("PREF_SF2_FILE", filePath);
    	editor.apply();
    }

    public SoundfontFileAdapter getSf2Adapter()
    {
    	return this.adapter;
    }

    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Runs when the bounds changed or when a list change set needsRefresh.
		if(!changed && !needsRefresh) return;
		needsRefresh = false;
		
		int padding = 5;
		// Height includes the padding, so the up button takes a quarter of it: t 0 and b 195 give
		// height 200 and a 50-pixel button, with the grid spanning 50 to 190.
		int height = b - t + padding;
		int heightOfButton = height/4;
		
		// The children live in ControlPanel, so this view's own l, t, r and b are reused as their
		// coordinates.
		this.background.layout(l, t, r, b);
		this.upButton.layout(l + padding, t, r - 2 * padding, t + heightOfButton);
		this.fileGrid.layout(l + padding, t + heightOfButton, r - 2 * padding, b - padding);
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		// Forwarded by hand because the grid, background and button are not children of this view.
		super.setVisibility(visibility);
		this.fileGrid.setVisibility(visibility);
		this.background.setVisibility(visibility);
		this.upButton.setVisibility(visibility);
		this.pathLabel.setVisibility(visibility);
		this.upButton.setVisibility(visibility);
	}
}
