/*
 * Shows an instrument picker over the control panel. It has a background view, a half-transparent
 * dim layer, a list and a title, and all four are added as children of ControlPanel.instance, not
 * of this group. This group's onLayout places them using its own bounds. Tapping a row or calling
 * selectInstrument marks that row with state 2 and every other row with 0, and a tap also tells
 * ControlPanel the choice. When the panel's sample type is KMP, a tap first hands ControlPanel the
 * file at that row from the KMP adapter. The static instance field holds the most recently
 * constructed picker.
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

public class InstrumentListView extends ViewGroup {

    Context context;

    ListView listView;
    View lcdView;
    View dimOverlay;
    TextView titleView;

    ItemAdapter instrumentAdapter;
    private final KmpAdapter kmpAdapter;

    int selectedPosition = 0;

    public static InstrumentListView instance;

    Handler handler;

    /**
     * Makes onLayout place the children again even when this group's bounds have not changed; it
     * is cleared at the start of each full pass.
     */
    boolean layoutPending = false;

    public InstrumentListView(Context context, ArrayList<String> instrumentNames) {
        super(context);

        instance = this;
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.listView = new ListView(this.context);
        this.titleView = new TextView(this.context);

        this.lcdView = new View(this.context);
        this.dimOverlay = new View(this.context);

        instrumentAdapter = new ItemAdapter(context, R.layout.song_item, instrumentNames);
        kmpAdapter = new KmpAdapter(context, R.layout.song_item);
        kmpAdapter.refresh();

        this.lcdView.setBackgroundResource(R.drawable.lcd);
        this.dimOverlay.setBackgroundColor(Color.argb(127, 0, 0, 0));

        // These views live in the control panel, so their stacking order there decides what draws
        // on top: background first, then dim layer, list and title.
        ControlPanel.instance.addView(lcdView);
        ControlPanel.instance.addView(dimOverlay);
        ControlPanel.instance.addView(listView);
        ControlPanel.instance.addView(titleView);

        this.titleView.bringToFront();

        listView.setAdapter(instrumentAdapter);

        instrumentAdapter.notifyDataSetInvalidated();

        this.titleView.setText(this.context.getString(R.string.instrument));

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The old choice is read before selectInstrument changes it. A repeat tap on the
                // current row therefore takes the else branch, which only marks that row again.
                int old = ControlPanel.instance.getSelectedInstrument();

                if (ControlPanel.instance.getSampleFileType() == SampleFileType.KMP_FILE) {
                    File kmpFile = kmpAdapter.getFile(position);
                    ControlPanel.instance.setKmpFile(kmpFile);
                }

                if (old != position) {
                    ControlPanel.instance.selectInstrument(position);
                    for (int index = 0; index < instrumentAdapter.getCount(); index++) {
                        if (index == position)
                            instrumentAdapter.setItemState(index, 2);
                        else
                            instrumentAdapter.setItemState(index, 0);
                    }
                } else {
                    ControlPanel.instance.selectInstrument(position);
                    instrumentAdapter.setItemState(position, 2);
                }

                // Kept so setVisibility can scroll back to this row later.
                selectedPosition = position;
                layoutPending = true;

                ControlPanel.instance.setListChanged(true);
            }

        });

        titleView.setGravity(Gravity.CENTER);
    }

    public void selectInstrument(final int position) {
        if (position > instrumentAdapter.getCount()) {
            return;
        }

        for (int index = 0; index < instrumentAdapter.getCount(); index++) {
            if (index == position)
                instrumentAdapter.setItemState(index, 2);
            else
                instrumentAdapter.setItemState(index, 0);
        }

        selectedPosition = position;

        // The list calls run on the main looper, 100 ms after posting, so the scroll and relayout
        // happen after messages already due there.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
                listView.smoothScrollToPosition(position);
                layoutPending = true;
                listView.invalidateViews();
                listView.requestLayout();
            }
        }, 100);
    }

    public void refreshList() {
        // Reloads the current adapter's rows and returns the list to its first row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                instrumentAdapter.notifyDataSetChanged();
                listView.smoothScrollToPosition(0);
                listView.invalidateViews();
                listView.setSelection(0);
            }
        });
    }

    public KmpAdapter getKmpAdapter() {
        return kmpAdapter;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The non-short-circuit & gives the same result as && here: it returns only when the
        // bounds are unchanged and no relayout was requested.
        if (!changed & !layoutPending)
            return;

        layoutPending = false;
        // The title takes the top sixth of the height. With t=0 and b=600, the title spans 0–100
        // and the list 100–590, both inset 10 px at each side, while the background and dim layer
        // fill the whole area.
        int title_height = (b - t) / 6;
        titleView.layout(l + 10, t, r - 10, t + title_height);
        lcdView.layout(l, t, r, b);
        dimOverlay.layout(l, t, r, b);
        listView.layout(l + 10, t + title_height, r - 10, b - 10);
    }

    void setInstruments(ArrayList<String> instrumentNames) {
        // A fresh adapter starts without the row states set on the old one; the KMP adapter is not
        // replaced.
        instrumentAdapter = new ItemAdapter(context, R.layout.song_item, instrumentNames);
        listView.setAdapter(instrumentAdapter);
        titleView.bringToFront();
        ControlPanel.instance.setListChanged(true);
        listView.invalidateViews();
        listView.postInvalidate();
        layoutPending = true;
        listView.requestLayout();
        listView.bringToFront();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // This check skips the scroll when selectedPosition is past the end of a list that has
        // shrunk.
        if (selectedPosition < listView.getCount()) {
            listView.smoothScrollToPosition(selectedPosition);
        }

        lcdView.setVisibility(visibility);
        dimOverlay.setVisibility(visibility);
        listView.setVisibility(visibility);
        titleView.setVisibility(visibility);

        if (visibility == VISIBLE) {

            // Showing the picker restores the stacking order and then scrolls to row 0, overriding
            // the scroll to selectedPosition above.
            lcdView.bringToFront();
            dimOverlay.bringToFront();
            listView.bringToFront();
            titleView.bringToFront();
            listView.smoothScrollToPosition(0);
            listView.requestLayout();
        }
    }
}
