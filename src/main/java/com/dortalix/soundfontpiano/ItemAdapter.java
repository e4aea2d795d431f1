/*
 * Adapts a list of names to rows that also show a per-position state and a lock. States and locks
 * are set by position and kept apart from the names, and every change redraws all rows. Changes
 * may come from any thread, because refresh either redraws at once on the main thread or posts one
 * redraw there. getView then rebuilds each row's look from those stores, since a recycled row
 * still carries the look of the position it showed before.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of the instrument, dual, style and scale lists. Each name goes into the layout's
 * textViewItemName. A row's state is 0 normal, 1 loading or 2 selected; locked rows are dimmed
 * and carry a lock mark.
 */
public class ItemAdapter extends ArrayAdapter<String> {
	/**
	 * Maps position to state; positions never set read as 0. Entries are not shifted or cleared
	 * when the list changes, so a state stays with its position, not with its name.
	 */
	private final SparseIntArray states = new SparseIntArray();
	private boolean[] locks;
	/**
	 * Bound to the main looper so that posts from worker threads redraw on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ItemAdapter(Context context, int layout, List<String> items) {
		// The list is kept, not copied, so names added to it later show at the next refresh.
		super(context, layout, R.id.textViewItemName, items);
	}

	public void setItemState(int position, int state) {
		states.put(position, state);
		refresh();
	}

	/** locks[i] set marks row i as locked; the array may be longer than the list. */
	public void setLocks(boolean[] locks) {
		this.locks = locks;
		refresh();
	}

	private final Runnable notifier = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};

	// Off the main thread one pending update serves every state change made before it runs.
	private void refresh() {
		if (Looper.myLooper() == Looper.getMainLooper())
			notifyDataSetChanged();
		else {
			handler.removeCallbacks(notifier);
			handler.post(notifier);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// The layout's own background is kept in the tag to restore the normal state on reuse.
		if (convertView == null)
			row.setTag(row.getBackground());
		// Every branch sets the background, so no state leaks in from the position this reused row
		// showed before.
		int state = states.get(position, 0);
		if (state == 2)
			row.setBackgroundResource(R.drawable.button_selected);
		else if (state == 1)
			row.setBackgroundColor(Color.argb(160, 0, 110, 200));
		else
			row.setBackground((Drawable) row.getTag());
		// A missing array, or a position past its end, counts as unlocked.
		boolean locked = locks != null && position < locks.length && locks[position];
		row.setAlpha(locked ? 0.5f : 1f);
		TextView label = (TextView) row.findViewById(R.id.textViewItemName);
		// Only the right-hand drawable is set; 0 removes any lock mark left on a reused row.
		label.setCompoundDrawablesWithIntrinsicBounds(0, 0, locked ? android.R.drawable.ic_lock_lock : 0, 0);
		return row;
	}
}
