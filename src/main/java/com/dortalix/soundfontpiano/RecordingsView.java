/*
 * Shows a list of audio files with a header above it. In mode 0 the list comes from the media
 * store and the header is a filter box; in any other mode the list is the files of a
 * SoundfontPiano folder on external storage and the header is a path label. Every child view is
 * added to ControlPanel.instance rather than to this group, so onLayout and setVisibility place
 * and show them from here. Tapping a row marks it selected and hands its path to
 * MainActivity.openAudio and ControlMenuView.instance.setSong.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class RecordingsView extends ViewGroup {
    EditText filterBox;
    TextView pathLabel;
    View background;
    ListView songList;
    /**
     * Set when a row is tapped, so that onLayout places the children again even if this view's
     * bounds did not change.
     */
    boolean needsLayout = false;
    Context context;
    int mode;
    SongFileAdapter songAdapter;
    String folderPath;
    /**
     * Points to the most recently constructed panel.
     */
    public static RecordingsView instance;

    public RecordingsView(Context context, int mode) {
        super(context);
        instance = this;
        this.context = context;
        new Handler(Looper.getMainLooper());

        songList = new ListView(this.context);
        filterBox = new EditText(this.context);
        pathLabel = new TextView(this.context);
        background = new View(this.context);

        filterBox.setTextSize(10);
        pathLabel.setTextSize(12);

        songAdapter = new SongFileAdapter(this.context, R.layout.song_item);
        MainActivity.instance.getContentResolver();

        background.setBackgroundResource(R.drawable.lcd);
        // The background is added to ControlPanel first, so the list and header added after it are
        // drawn over it.
        ControlPanel.instance.addView(background);
        this.mode = mode;
        folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundfontPiano/";

        ControlPanel.instance.addView(songList);
        // Only the header for the current mode is added to ControlPanel; the other header view is
        // still created and receives text and visibility calls.
        if(this.mode == 0)
            ControlPanel.instance.addView(filterBox);
        else
            ControlPanel.instance.addView(pathLabel);

        pathLabel.setText("Recordings : " + folderPath);
        pathLabel.setBackgroundColor(Color.argb(127,0,0,0));
        songList.setTextFilterEnabled(true);
        songList.setBackgroundColor(Color.argb(127,0,0,0));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                String path = songAdapter.getPath(position);
                songAdapter.setSelectedPosition(position);
                songAdapter.notifyDataSetChanged();

                // Flags the change to ControlPanel so the selection highlight set above gets
                // shown.
                ControlPanel.instance.setListChanged(true);
                needsLayout = true;
                if (path != null) {
                    MainActivity.openAudio(path);
                    ControlMenuView.instance.setSong(path);
                }
            }
        });

        filterBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence text, int start,
                                      int before, int count) {
                // Typing filters only in mode 0. Filter.filter does the matching on a worker
                // thread and publishes the new rows on the UI thread.
                if(mode == 0)
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            songAdapter.getFilter().filter(text);
                            ArrayAdapter<?> adapter = (ArrayAdapter) songList
                                    .getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Songs load here only when read permission is already granted; otherwise the list stays
        // empty until reload is called.
        if(ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            reload();
    }

    /**
     * Loads the source chosen by mode and attaches the adapter. reloadOnUiThread only reloads and
     * notifies, so its result shows in the list only after reload has attached the adapter at
     * least once.
     */
    public void reload() {
        if(mode == 0)
            songAdapter.loadSongs();
        else
            songAdapter.listFolder(folderPath);

        songList.setAdapter(songAdapter);
    }

    /**
     * Both the reload and the notify are posted to the UI thread, so this can be called from any
     * thread.
     */
    public void reloadOnUiThread() {
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mode == 0)
                    songAdapter.loadSongs();
                else
                    songAdapter.listFolder(folderPath);

                songAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skips placement when the bounds are unchanged and no row tap asked for a new layout.
        if (!changed && !needsLayout) {
            needsLayout = false;
            return;
        }

        int leftMargin = 5;
        int rightMargin = 10;
        int bottomMargin = 5;

        int height = b - t;

        // Example: a height of 200 gives a header 205 / 4 = 51 tall, and the list then fills the
        // space from t + 51 down to b - 5.
        int headerHeight = (height + 5) / 4;

        // The children are sized from this view's own l, t, r, b, even though they live in
        // ControlPanel.
        background.layout(l, t, r, b);
        if (mode == 0)
            filterBox.layout(l + leftMargin, t, r - rightMargin, t + headerHeight);
        else
            pathLabel.layout(l + leftMargin, t, r - rightMargin, t + headerHeight);
        songList.layout(l + leftMargin, t + headerHeight, r - rightMargin, b - bottomMargin);
    }

    @Override
    public void setVisibility(int visibility) {
        // Each child is forwarded the same visibility, since as ControlPanel's children they do
        // not follow this group's visibility.
        super.setVisibility(visibility);
        songList.setVisibility(visibility);
        background.setVisibility(visibility);
        filterBox.setVisibility(visibility);
        pathLabel.setVisibility(visibility);
        if(mode == 0)
            filterBox.setVisibility(visibility);
        else
            pathLabel.setVisibility(visibility);
    }
}
