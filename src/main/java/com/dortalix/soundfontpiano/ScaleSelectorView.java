/*
 * Gray text field with a down arrow that opens a list popup of scales when clicked. The popup is
 * built on the main activity and anchored to this view. Callers supply its entries and item-click
 * handling through setAdapter and setOnItemClickListener.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

public class ScaleSelectorView extends TextView {
	ListPopupWindow popup;
	ArrayAdapter<String> adapter;

	ScaleSelectorView(Context context) {
		super(context);
		setTextColor(Color.BLACK);
		popup = new ListPopupWindow(MainActivity.instance);
		popup.setAnchorView(this);

		setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);

		setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				popup.show();

			}
		});

		setBackgroundColor(Color.LTGRAY);
		setText(context.getString(R.string.select_scale));

	}

	public void dismissPopup() {	popup.dismiss();	}

	/**
	 * Both getCount and setSelection read the adapter, so setAdapter must be called first.
	 */
	public int getCount() {
		return adapter.getCount();
	}

	public void setAdapter(ArrayAdapter<String> adapter) {
		this.adapter = adapter;
		popup.setAdapter(adapter);

	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		popup.setOnItemClickListener(onItemClickListener);
	}


	public void setSelection(int index) {
		// Indices at or past the end are ignored; for example, with 5 entries, index 5 does
		// nothing.
		if (index < adapter.getCount())
			popup.setSelection(index);
	}
}
