/*
 * Shows a one-octave keyboard whose twelve keys each carry a comma offset from -9 to 9, a seek bar
 * whose value is passed to the keyboard, and a spinner of named scales. Scales live in a ScaleSet
 * that is read from and written to shared preferences as JSON. On an empty load the first 29
 * entries are seeded, and these cannot be saved over or deleted. Picking a scale copies its
 * offsets onto the keyboard, and a key change reported while a seeded scale is selected moves the
 * selection to the user slot. New scales are named in an edit mode that swaps the spinner, add and
 * delete controls for a text field with confirm and cancel.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

// This class implements the Scale panel which displays piano keyboard and lets user
// to change musical note scale

// Scale is implemented as one octave piano keyboard with 12 notes, each of which can be
// shifted by up to 9 commas in up or down direction. These adjustments are stored in musical notation commas.

public class ScalePanel extends ViewGroup implements ScaleKeyChangeListener
{
	Context context;
	PianoKeyboard keyboard;
	ScaleSet scaleSet;
	TextView valueLabel;
	SeekBar commaSeekBar;
	TextView titleLabel;
	ImageButton saveButton;
	ScaleSelectorView scaleSpinner;
	/**
	 * Position of the shown scale in the ScaleSet and spinner: 0 to 28 are the seeded scales, 29
	 * and up are user-added, and -1 after a delete means none.
	 */
	int selectedIndex;
	/**
	 * Offset in commas, -9 to 9, which the seek bar holds as progress minus 9.
	 */
	int commaValue;
	SharedPreferences prefs;
	/**
	 * Preference key that selectScale writes the chosen position to.
	 */
	String scaleIndexPrefKey = "PrefScaleIndex";
	ImageButton addButton;
	ImageButton confirmButton;
	ImageButton cancelButton;
	ImageButton deleteButton;
	EditText nameEdit;
	/**
	 * Last constructed panel, set in the constructor so other code can reach it statically.
	 */
	public static ScalePanel instance;
	/**
	 * Scale whose offsets the save button overwrites and the delete button removes; it is set by
	 * loadScale and by confirming a new scale.
	 */
	Scale currentScale;
	String [] scaleNames;
	boolean scaleChosen;
    
	@SuppressWarnings("deprecation")
	public ScalePanel(Context context) 
	{
		super(context);
		this.context = context;
		instance = this;
		keyboard = new PianoKeyboard(context);
		valueLabel = new TextView(context);
		commaSeekBar = new SeekBar(context);
		titleLabel = new TextView(context);
		scaleSpinner = new ScaleSelectorView(context);
		saveButton = new ImageButton(context);
		addButton = new ImageButton(context);
		nameEdit = new EditText(context);
		confirmButton = new ImageButton(context);
		cancelButton = new ImageButton(context);
		deleteButton = new ImageButton(context);

		// The keyboard calls back onScaleKeyChanged on this panel when a key changes.
		keyboard.setOnScaleKeyChangeListener(this);
		saveButton.setBackgroundResource(R.drawable.button_selector);
		saveButton.setImageResource(android.R.drawable.ic_menu_save);
		confirmButton.setBackgroundResource(R.drawable.button_selector);
		confirmButton.setImageResource(android.R.drawable.ic_menu_set_as);
		addButton.setBackgroundResource(R.drawable.button_selector);
		addButton.setImageResource(android.R.drawable.ic_menu_add);
		cancelButton.setBackgroundResource(R.drawable.button_selector);
		cancelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		deleteButton.setBackgroundResource(R.drawable.button_selector);
		deleteButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Typeface typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		titleLabel.setText(context.getString(R.string.scale_maqam));
		titleLabel.setTypeface(typeFace);
		titleLabel.setTextSize(12.0f);
		titleLabel.setGravity(Gravity.CENTER);
		valueLabel.setTextColor(Color.BLACK);
		this.setBackgroundResource(R.drawable.lcd);
		this.addView(scaleSpinner);
		this.addView(keyboard);
		this.addView(commaSeekBar);
		this.addView(valueLabel);
		this.addView(saveButton);
		this.addView(addButton);
		this.addView(confirmButton);
		this.addView(nameEdit);
		this.addView(cancelButton);
		this.addView(deleteButton);
		confirmButton.setVisibility(View.GONE);
		nameEdit.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		nameEdit.setTextSize(12.0f);
		nameEdit.setPadding(0, 0, 0, 0);
		// Progress 0 to 18 with 9 as the centre gives offsets -9 to 9, so starting at 9 means an
		// offset of 0, matching the 0/9 label.
		commaSeekBar.setMax(18);
		commaSeekBar.setProgress(9);
		valueLabel.setText("0/9");
		
		commaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Only user drags change commaValue and the keyboard. A programmatic setProgress
				// from setCommaValue has already set commaValue, so in that case this only
				// refreshes the label. Example: dragging to 14 gives 14 - 9 = 5, shown as 5/9.
				if(fromUser)
				{
					commaValue = progress-9;
					keyboard.setCommaValue(commaValue);
				}
				valueLabel.setText(String.valueOf(commaValue) + "/9");
			}
		});
		
		
		saveButton.setOnClickListener(new ImageButton.OnClickListener() 
        {
			public void onClick(View v)
			{
				// Indexes below 29 are the seeded scales, so saving is ignored for them and for -1
				// after a delete; only user-added scales are overwritten.
				if(selectedIndex < 29) return;
				
				// Get notes from the piano keyboard
				if(currentScale != null)
				{
					// Copies all twelve key offsets from the keyboard into the selected scale
					// before the whole set is serialized.
					for(int i = 0; i < 12; i++)
		        			currentScale.setNote(i, keyboard.getKeyComma(i));
				}
				
				saveScales();
			}
        });

		addButton.setOnClickListener(new ImageButton.OnClickListener() 
        {
			public void onClick(View v)
			{
				setEditMode(1);
			}
        });

		confirmButton.setOnClickListener(new ImageButton.OnClickListener() 
        {
			public void onClick(View v)
			{
				// Edit mode is left before the name is checked, so an empty name hides the text
				// field and shows only the toast.
				setEditMode(0);
				
				String text = nameEdit.getText().toString();
				if(text != null && text.length() != 0)
				{
					Scale scale = new Scale(text);
					for(int i = 0; i < 12; i++)
						scale.setNote(i, keyboard.getKeyComma(i));
					
					scaleSet.addScale(scale);
					// The new scale is taken to be the last entry, so it becomes the selection,
					// and the delete button is enabled when that index is 29 or more.
					selectedIndex = scaleSet.getScaleCount() - 1;
					currentScale = scale;
					deleteButton.setEnabled(selectedIndex >= 29);
					scaleSpinner.setText(text);
					
					saveScales();
				}
				else
					Toast.makeText(ScalePanel.this.context, "Please enter Scale Name", Toast.LENGTH_SHORT).show();
			}
        });

		cancelButton.setOnClickListener(new ImageButton.OnClickListener() 
        {
			public void onClick(View v)
			{
				setEditMode(0);
			}
        });

		deleteButton.setOnClickListener(new ImageButton.OnClickListener() 
        {
			public void onClick(View v)
			{
				if(currentScale != null)
				{
					// Seeded scales are never removed. The spinner text and the selection reset,
					// and the set is saved and refreshed in either case.
					if(selectedIndex >= 29)
						scaleSet.removeScale(currentScale);
					
					// Whether or not anything was removed, the spinner falls back to the select
					// prompt and the selection becomes -1, which also makes the save button ignore
					// presses until another scale is picked.
					scaleSpinner.setText(context.getString(R.string.select_scale));
					selectedIndex = -1;
					deleteButton.setEnabled(false);
				}
				
				saveScales();
			}
        });
		
		valueLabel.setGravity(Gravity.CENTER);
		// Scales must be loaded before the spinner is filled, since refreshScaleSpinner returns
		// early while the set is null.
		loadScales();
		refreshScaleSpinner();
	}
	
	
	@Override
	public void onScaleKeyChanged()
	{
		// Editing a key while a seeded scale or none is selected moves the selection to index 1,
		// the user scale, without loading it, so the keyboard keeps the edited offsets. A
		// user-added scale stays selected and changes only on save.
		if(selectedIndex < 29) selectScale(1, false);
	}

	
	public void refreshScaleSpinner()
	{
		String [] scales = getScaleNames();
		if(scales == null) return;

		List<String> list = new ArrayList<String>(scales.length);
		for(int i = 0; i < scales.length; i++)
			list.add(scales[i]);
		
		// A fresh adapter is built from the current names on every refresh, so saves and deletes
		// show up in the spinner; it uses the activity instance rather than this panel's context.
		ArrayAdapter<String> scaleAdapter = new ItemAdapter(MainActivity.instance, R.layout.spinner_item, list);
		
		if(scaleSpinner == null) return;
		
		scaleSpinner.setAdapter(scaleAdapter);
		// Drawing the dropdown view
		scaleAdapter.setDropDownViewResource(R.layout.spinner_item);
		scaleSpinner.setPadding(15, 5, 5, 5);
		// Setting a callback method when a value is selected from the list
	
		scaleSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        {
		    	selectScale(position, true); 	    	
			  }
		});
				
		// Restores the highlighted row after the adapter is replaced, when the stored index is
		// below the new count.
		if((scaleSpinner.getCount() > 0) && (selectedIndex < scaleSpinner.getCount()))
			scaleSpinner.setSelection(selectedIndex);
	}
	
	void loadScales()
	{
		Gson gson = new Gson();
		
		String scaleListString = prefs.getString("ScaleSetList", "");
		// With no saved string the default is empty, which Gson parses to null, so the fallback
		// creates an empty set.
		scaleSet = gson.fromJson(scaleListString, ScaleSet.class);
		if(scaleSet == null)
			scaleSet = new ScaleSet();
		
		// If no scale is added, add empty, user default and a set of pre-defined scales
		if(scaleSet.getScaleCount() == 0)
		{
			// Seeding runs only when the loaded set is empty and is not saved here; it reaches
			// preferences with the next saveScales. The 29 scales added below (blank, user and 27
			// named scales) set the 29 boundary used by save, delete and key changes.
			String name = "-";
			Scale scale = new Scale(name);
			scaleSet.addScale(scale);
			
			name = context.getString(R.string.user);
			Scale user = new Scale(name);
			scaleSet.addScale(user);

			name = context.getString(R.string.muhayyer_kurdi);
			scale = new Scale(name);
			scale.setNoteOffset(KeyInfo.NOTE_B, -5);
			scaleSet.addScale(scale);
		
			name = context.getString(R.string.hicaz);
			scale = new Scale(name);
			// Offsets are in commas per semitone: here B is lowered 4 and C raised 4, and every
			// other key stays 0.
			scale.setNoteOffset(KeyInfo.NOTE_B, -4);
			scale.setNoteOffset(KeyInfo.NOTE_C, 4);
			scaleSet.addScale(scale);
		
			name = context.getString(R.string.hicazkar);
			scale = new Scale(name);
			scale.setNoteOffset(KeyInfo.NOTE_E, -4);
			scale.setNoteOffset(KeyInfo.NOTE_F, 4);
			scale.setNoteOffset(KeyInfo.NOTE_A, -4);
			scale.setNoteOffset(KeyInfo.NOTE_B, -1);
			scaleSet.addScale(scale);
		
      		name = context.getString(R.string.kurdilihicazkar);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -5);
      		scale.setNoteOffset(KeyInfo.NOTE_A, -5);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -5);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.ussak);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_Ad, 2);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -2);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.arabesk_ussak);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_Ad, 2);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -3);
      		scale.setNoteOffset(KeyInfo.NOTE_A, -2);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.huseyni);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_Ad, 2);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -3);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.bayati);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_Dd, 2);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -3);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.nihavend);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -5);
      		scale.setNoteOffset(KeyInfo.NOTE_A, -5);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.rast);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 3);
      		scale.setNoteOffset(KeyInfo.NOTE_Fd, -1);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);
      		
      		name = context.getString(R.string.saba);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_Dd, 2);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -3);
      		scale.setNoteOffset(KeyInfo.NOTE_G, -4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.cargah);
      		scale = new Scale(name);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.dugah);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_D, -4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.segah);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -1);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 1);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.huzzam);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.acemasiran);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -5);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.buselik);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_G, 4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.ferahnak);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.karcigar);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.mahur);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 5);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.neva);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.nikriz);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.suzinak);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_E, -4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -1);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.sultaniyegah);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -5);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.sehnaz);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 1);
      		scale.setNoteOffset(KeyInfo.NOTE_G, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.uzzal);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);

      		name = context.getString(R.string.zengule);
      		scale = new Scale(name);
      		scale.setNoteOffset(KeyInfo.NOTE_C, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_F, 1);
      		scale.setNoteOffset(KeyInfo.NOTE_G, 4);
      		scale.setNoteOffset(KeyInfo.NOTE_B, -4);
      		scaleSet.addScale(scale);
		}
	}
	
	public void redrawKeyboard()
	{
		// Delegates to the keyboard's resetCommas; the selection and the stored set are not
		// touched.
		keyboard.resetCommas();
	}
	
	void saveScales()
	{
		SharedPreferences.Editor editor = prefs.edit();
			
		Gson gson = new Gson();
		String scaleListString = gson.toJson(scaleSet);
			
		editor.putString("ScaleSetList", scaleListString);
		// commit writes synchronously, so the JSON is stored before the spinner is rebuilt from
		// the in-memory set.
		editor.commit();
		
		refreshScaleSpinner();
	}
	
	// load the modifications for a scale
	public void loadScale(int scaleIndex)
	{
		// scaleIndex must be a valid ScaleSet index; the scale's twelve offsets are pushed to the
		// keyboard key by key.
		currentScale = scaleSet.getScale(scaleIndex);
		for(int i = 0; i < 12; i++)
			keyboard.setKeyComma(i, currentScale.getNote(i));
	}
	
	// Selects the scale and set it for notes
	public void selectScale(int position, boolean apply)
	{
    	scaleNames = getScaleNames();
    	
    	// Out-of-range positions skip the selection but still close the popup below.
    	if(scaleNames != null && scaleNames.length > position)
    	{
    		// This early return closes the popup too.
    		if(selectedIndex == position)
    		{
    			// scale is already selected
    			scaleSpinner.dismissPopup();
    			return;
			}

    		// With apply false the keyboard keeps its current offsets and only the selection and
    		// label change, as onScaleKeyChanged uses it.
    		if(apply) loadScale(position);

			selectedIndex = position;
			deleteButton.setEnabled(selectedIndex >= 29);
			scaleSpinner.setText(scaleNames[position]);

			SharedPreferences.Editor editor = prefs.edit();
			// apply persists the position asynchronously, unlike the commit used for the scale
			// set.
			editor.putInt(scaleIndexPrefKey, position);
			editor.apply();
			
			if(!scaleChosen)
				scaleChosen = true;
			
			scaleSpinner.setSelection(position);
		}

		scaleSpinner.dismissPopup();
	}
	
	String [] getScaleNames()
	{
		if(scaleSet == null) return null;
		return scaleSet.getScaleNames();
	}
	
	// Show and Hide necessary Views for editing/viewing scales
	public void setEditMode(int value)
	{
		// 0 is view mode. Any other value is edit mode, where the name field and confirm and
		// cancel take the places of the spinner, add and delete.
		if(value == 0)
		{
			scaleSpinner.setVisibility(View.VISIBLE);
			nameEdit.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			scaleSpinner.setVisibility(View.GONE);
			nameEdit.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		}
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are laid out only when the panel's bounds change.
		if(!changed) return;
		
		int padding = 10;
		int width = r - l;
		int height = b - t;
		// The top quarter holds the spinner row, the keyboard sits between a quarter and three
		// quarters of the height, and the seek bar fills the last quarter. Example: 400 by 200
		// gives comboHeight 50 and keyboardHeight 150.
		int keyboardHeight = 3*height/4;
		int comboHeight = height/4;
		// Buttons are comboHeight wide and placed from the right: with width 400, save spans 340
		// to 390, add 290 to 340, delete 240 to 290 and the spinner 10 to 240.
		scaleSpinner.layout(padding, padding, width - 3*comboHeight - padding, comboHeight);
		// The name field reaches to the cancel button and covers the delete slot, which edit mode
		// hides. Confirm and cancel reuse the save and add slots.
		nameEdit.layout(padding, padding, width - 2*comboHeight - padding, comboHeight);
		saveButton.layout(width - comboHeight - padding, padding, width - padding, comboHeight);
		confirmButton.layout(width - comboHeight - padding, padding, width - padding, comboHeight);
		addButton.layout(width - 2*comboHeight - padding, padding, width - comboHeight - padding, comboHeight);
		cancelButton.layout(width - 2*comboHeight - padding, padding, width - comboHeight - padding, comboHeight);
		deleteButton.layout(width - 3*comboHeight - padding, padding, width - 2*comboHeight - padding, comboHeight);
		keyboard.layout(padding, comboHeight, width - padding, keyboardHeight);
		commaSeekBar.layout(padding, keyboardHeight, width - padding, height);
		// The label overlaps the left part of the seek bar and stops one panel height short of the
		// right edge.
		valueLabel.layout(padding, keyboardHeight, width - height - padding, height);
	}

	public void setCommaValue(int comma)
	{
		commaValue = comma;
		// Offset -3 sets progress 6; the change listener then sees fromUser false and only
		// rewrites the label, which is also set here directly.
		commaSeekBar.setProgress(commaValue + 9);
		valueLabel.setText(String.valueOf(commaValue) + "/9");
	}
}
