/*
 * Lists the rhythm names held by RhythmPlayer.instance below a title, over a background and a
 * dimming tint. Tapping a row asks the player to play that index and keeps the row highlighted
 * only if the player reports that it started. Like the other panels, this one adds its child views
 * to ControlPanel.instance, places them in onLayout and forwards visibility to them. refreshList
 * posts to the main looper, so it can be called from any thread.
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

public class RhythmPanel extends ViewGroup {
	Context context;
	ListView list;
	TextView title;
	View tintView;
	View backgroundView;
	/**
	 * The last tapped position, kept even when playback did not start, so that setVisibility can
	 * scroll back to it.
	 */
	int selectedIndex = 0;

	ItemAdapter adapter;
	boolean needsLayout = false;
	Handler handler;

	/**
	 * Gives the row at index the adapter state 2 and every other row the state 0.
	 */
	void highlightItem(int index) {
		for(int i = 0; i < adapter.getCount(); i++) {
			adapter.setItemState(i, i == index? 2 : 0);
			needsLayout = true;
		}
	}

	public RhythmPanel(Context context) {
		super(context);
		this.context = context;
		handler = new Handler(Looper.getMainLooper());

		list = new ListView(context);
		title = new TextView(context);
		backgroundView = new View(context);
		tintView = new View(context);

		adapter = new ItemAdapter(context, R.layout.list_item, RhythmPlayer.instance.getNames());

		backgroundView.setBackgroundResource(R.drawable.lcd);
		tintView.setBackgroundColor(Color.argb(127,0,0,0));
		
		// Add order sets the drawing order: the tint covers the background, and the list and title
		// sit above both.
		ControlPanel.instance.addView(backgroundView);
		ControlPanel.instance.addView(tintView);
		ControlPanel.instance.addView(list);
		ControlPanel.instance.addView(title);
		
		list.setAdapter(adapter);
		title.setText(context.getString(R.string.rhythm));
		list.setTextFilterEnabled(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				highlightItem(position);
				// This list always holds every rhythm (the search field filters only the style list
				// beside the menu), so the position is the player's own index.
				int originalIndex = position;

				// Passes on whether playback began; the loop below uses this to undo the highlight
				// from highlightItem when it did not.
				boolean started = RhythmPlayer.instance.play(originalIndex);

				for (int i = 0; i < adapter.getCount(); i++) {
					if (i == position && started)
						adapter.setItemState(i, 2);
					else
						adapter.setItemState(i, 0);
				}
				selectedIndex = position;
				needsLayout = true;
				ControlPanel.instance.setListChanged(true);
			}
		});
		title.setGravity(Gravity.CENTER);
	}

	public void refreshList() {
		// Runs on the main looper handler, then jumps and scrolls back to the first row.
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				list.setSelection(0);
				list.smoothScrollToPosition(0);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!changed && !needsLayout) {
			needsLayout = false;
			return;
		}
		int margin = 10;
		int rightMargin = 10;

		int height = b - t;

		// Example: a height of 300 gives a title 50 tall, with the list from t + 50 down to b -
		// 10.
		int titleH = height / 6;

		title.layout(l + margin, t, r - rightMargin, t + titleH);

		backgroundView.layout(l, t, r, b);
		tintView.layout(l, t, r, b);
		list.layout(l + margin, t + titleH, r - rightMargin, b - margin);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Scrolls only when the stored position still lies within the list.
		if(selectedIndex < list.getCount())
			list.smoothScrollToPosition(selectedIndex);
		
		backgroundView.setVisibility(visibility);
		tintView.setVisibility(visibility);
		list.setVisibility(visibility);
		title.setVisibility(visibility);
	}
}
