/*
 * A list overlay for picking a dual instrument; its background, dim overlay, list and title are
 * added to the control panel and positioned from this view's layout bounds. A click toggles the
 * dual instrument in `ControlPanel`: choosing the current one clears it to -1, and any other row
 * becomes the dual instrument. The adapter row states mirror that choice, and for KMP sample files
 * the clicked file is also passed on. `selectItem` and `refresh` post their scrolling through a
 * main-looper handler, and the most recently built instance is kept in a static field.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SongListView extends ViewGroup {

	ListView listView;
	
	ItemAdapter adapter;
	View overlay;
	Handler handler;
	View background;
	TextView titleView;
	Context context;
	int selectedIndex = 0;
	/**
	 * When set, the next `onLayout` places the children even if the bounds did not change.
	 */
	boolean selectionChanged = false;
	private KmpAdapter kmpAdapter;
	public static SongListView instance;
	
	public SongListView(final Context context, ArrayList<String> instrumentNames) {

		super(context);
		instance  = this;
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		listView = new ListView(this.context);
		titleView = new TextView(this.context);
		background = new View(this.context);
		overlay = new View(this.context);
		adapter = new ItemAdapter(this.context,
				R.layout.song_item, instrumentNames);
		background.setBackgroundResource(R.drawable.lcd);
		overlay.setBackgroundColor(Color.argb(127, 0, 0, 0));
		ControlPanel.instance.addView(background);
		ControlPanel.instance.addView(overlay);
		ControlPanel.instance.addView(listView);
		ControlPanel.instance.addView(titleView);
		listView.setAdapter(adapter);
		titleView.setText(context.getString(R.string.dual_instrument));
		listView.setTextFilterEnabled(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Clicking the row of the current dual instrument clears the dual instrument to -1
				// and resets every row. Any other row becomes the only one in state 2.
				int dualInstrument = ControlPanel.instance.getDualInstrument();
				kmpAdapter= InstrumentListView.instance.getKmpAdapter();
				if(ControlPanel.instance.getSampleFileType() == SampleFileType.KMP_FILE )
				{
					File kmpFile = kmpAdapter.getFile(position);
					ControlPanel.instance.setDualKmpFile(kmpFile);
					
				}
				if(dualInstrument != position)	
				{
					ControlPanel.instance.setDualInstrument(position);
					
					for(int i = 0; i < adapter.getCount(); i++)
					{
						adapter.setItemState(i, i == position ? 2 : 0);
					}
					
					
				}else{
					ControlPanel.instance.setDualInstrument(-1);
					for(int i = 0; i < adapter.getCount(); i++)
					{
						adapter.setItemState(i, 0);
					}
				}
				
				SongListView.this.selectedIndex = position;
				selectionChanged = true;
				ControlPanel.instance.setListChanged(true);
			}

		});

		

		titleView.setGravity(Gravity.CENTER);
		
	}

	public void selectItem(final int position) {
		

		if(position > adapter.getCount())
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.setItemState(i, i == position ? 2 : 0);
		}
		
			selectedIndex = position;
			// Row states change at once, but the list only scrolls to the row 100 ms later on the
			// main thread.
			handler.postDelayed(new Runnable(){

				@Override
				public void run() {

					listView.setSelection(position);	
					listView.smoothScrollToPosition(position);
					selectionChanged = true;
					listView.invalidate();	
				
				
				}}, 100);
			
		
		
	}

	public void refresh() {

		// Runs on the main thread through the handler, redrawing the rows and then scrolling back
		// to the top.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				listView.setSelection(0);	
				listView.smoothScrollToPosition(0);
				

			}
		});

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if(!changed && !selectionChanged)
		{
			selectionChanged = false;
			return;
		}
			
			
		// The title takes the top sixth and the list takes the rest, both inset 10 px at the sides
		// and the list also at the bottom; for example, height 600 gives a 100 px title and a list
		// from t+100 to b−10.
		int titleBottom = t + ( b - t) / 6;
		titleView.layout(l + 10, t, r - 10, titleBottom);
		background.layout(l, t, r, b);
		overlay.layout(l, t, r, b);
		listView.layout(l + 10, titleBottom, r - 10, b - 10);

	}

	/**
	 * Replaces the adapter, forces a relayout and redraw, and raises the title and then the list
	 * to the front.
	 */
	void setInstruments(ArrayList<String> instrumentNames) {
		adapter = new ItemAdapter(context,
				R.layout.song_item, instrumentNames);
		listView.setAdapter(adapter);
		titleView.bringToFront();
		ControlPanel.instance.setListChanged(true);
		listView.invalidateViews();
		listView.postInvalidate();
		selectionChanged = true;
		listView.requestLayout();
		listView.bringToFront();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Scrolls back to the last selected row only when that index is still inside the list.
		if(selectedIndex < listView.getCount())
			listView.smoothScrollToPosition(selectedIndex);
		
		background.setVisibility(visibility);
		overlay.setVisibility(visibility);
		listView.setVisibility(visibility);
		titleView.setVisibility(visibility);

	}

	

	

}
