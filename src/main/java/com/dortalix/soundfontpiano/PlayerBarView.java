/*
 * Player status bar that lays out a clock, elapsed and duration times, a song title, a horizontal
 * progress bar and a loop toggle on an LCD-style background. Callers push state in: advanceTimer
 * counts clock ticks, updatePosition turns millisecond position and duration into labels and a
 * percentage, and setSong shows a file name. Text and progress changes are posted to a main-looper
 * Handler, so they run on the main thread. Touching the progress bar seeks to the touched fraction
 * of its width, and the loop button flips the player's loop flag.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class
        PlayerBarView extends ViewGroup {
    TextView timeLabel, elapsedLabel, durationLabel, titleLabel;
    ImageButton loopButton, controlButton;

    /**
     * Clock ticks since the last reset. showTime receives playTicks/2, so two ticks make one
     * displayed second.
     */
    int playTicks;
    ProgressBar progressBar;
    /**
     * Scratch values written by showTime's posted runnables. All of them run in turn on the main
     * looper.
     */
    int seconds;
    int minutes;
    String secondsText;
    String minutesText;
    /**
     * The second last shown on timeLabel, used only to skip repeated posts for that label.
     */
    int lastSeconds;
    Handler mainHandler;

    public PlayerBarView(Context context) {
        super(context);
        timeLabel = new TextView(context);
        elapsedLabel = new TextView(context);
        durationLabel = new TextView(context);
        titleLabel = new TextView(context);
        loopButton = new ImageButton(context);
        controlButton = new ImageButton(context);
        controlButton.setPadding(0, 0, 0, 0);
        loopButton.setImageResource(R.drawable.loop_icon);

        elapsedLabel.setGravity(Gravity.LEFT);
        durationLabel.setGravity(Gravity.RIGHT);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setText(context.getString(R.string.app_name));

        controlButton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                ControlPanel.instance.openUnlockerPage();
            }
        });

        controlButton.setScaleType(ImageView.ScaleType.FIT_XY);
        controlButton.setBackgroundResource(R.drawable.button_selector);

        loopButton.setScaleType(ImageView.ScaleType.FIT_XY);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Seeks to the touched fraction of the bar; for example, x=150 on a 600 px bar
                // gives 0.25. Returning false leaves the event to the bar's own handling.
                MainActivity.seek(event.getX(0)/v.getWidth());
                return false;
            }
        });
        this.setBackgroundResource(R.drawable.lcd);

        this.addView(timeLabel);
        this.addView(elapsedLabel);
        this.addView(durationLabel);
        this.addView(progressBar);
        this.addView(titleLabel);
        this.addView(loopButton);

        timeLabel.setGravity(Gravity.CENTER);
        mainHandler = new Handler(Looper.getMainLooper());

        // The loop button starts in the selected look.
        updateLoopButton(true);
    }

    void updateLoopButton(boolean state) {
        loopButton.setBackgroundResource(state ? R.drawable.button_selected : R.drawable.button_shape);
    }

    public void advanceTimer() {
        ++playTicks;

        // Integer halving means ticks 6 and 7 both give 3 seconds, so showTime skips the post for
        // the second one.
        showTime(timeLabel, playTicks / 2);
    }
    public void updatePosition(final int position, final int duration)
    {
        // Milliseconds are truncated to whole seconds; for example, 59999 ms shows as 00:59.
        int durationSeconds = duration / 1000;
        int positionSeconds = position / 1000;
        showTime(elapsedLabel, positionSeconds);
        showTime(durationLabel, durationSeconds);
        mainHandler.post(new Runnable() {
            public void run() {
                // This guards the division. For example, position 45000 of duration 180000 ms
                // gives 25%, while a zero duration leaves the bar unchanged.
                if (duration >= 1)
                    progressBar.setProgress(position * 100 / duration);
            }
        });

        // The loop listener is attached here, so the loop button does nothing until the first
        // position update. Each later call replaces it with a listener that behaves the same way.
        loopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                boolean state = MainActivity.isPlayLoopEnabled();
                MainActivity.enablePlayLoop(!state);

                updateLoopButton(!state);
            }
        });
    }

    /**
     * For the recording clock (timeLabel, two ticks a second) the post is skipped when seconds
     * equals its previous value; the elapsed and duration labels are always set.
     */
    public void showTime(final TextView label, final int seconds) {
        if (lastSeconds != seconds || label != timeLabel) {
            if (label == timeLabel) lastSeconds = seconds;
            mainHandler.post(new Runnable() {
                public void run() {

                    // Splits the value into zero-padded mm:ss; for example, 125 s gives 02:05.
                    // Minutes are not wrapped, so 6000 s gives 100:00.
                    PlayerBarView.this.minutes = seconds / 60;
                    PlayerBarView.this.seconds = seconds % 60;
                    secondsText = PlayerBarView.this.seconds > 9 ?  String.valueOf(PlayerBarView.this.seconds) : "0" + String.valueOf(PlayerBarView.this.seconds);
                    minutesText = PlayerBarView.this.minutes > 9 ?  String.valueOf(PlayerBarView.this.minutes) : "0" + String.valueOf(PlayerBarView.this.minutes);

                    label.setText(minutesText + ":" + secondsText);
                }
            });
        }
    }

    public void resetTimer() {
        // Restarts the tick count without touching the label or lastSeconds. The clock's next
        // 00:00 is therefore posted only if the last second shown was not 0.
        playTicks = 0;
    }

    /**
     * lastSeconds is kept, so the blank clock is refilled only once the second value differs from
     * the last one shown.
     */
    public void clearTimeLabel() {
        playTicks = 0;

        mainHandler.post(new Runnable() {
            public void run() {
                timeLabel.setText("");
            }
        });
    }

    // --------------------------------------------------------------------------------------------------------------------

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inner area is the bounds minus 15 px, split into sixths of its height. The clock
        // takes the first sixth, the title the fourth, the elapsed and duration times the fifth
        // side by side, and the progress bar the last. For example, b-t=315 gives height 300 and
        // y1=50: title 150..200, times 200..250, progress 250..300.
        int width = r - l - 15;
        int height = b - t - 15;

        int y1 = height / 6;
        int y15 = height - y1 * 3;
        int y2 = height - y1 * 2;
        int y3 = height - y1;
        int x1 = width/2;

        timeLabel.layout(10, 10, width, y1);

        titleLabel.layout(10, y15, width, y2);

        elapsedLabel.layout(10, y2, x1  + 10, y3);
        durationLabel.layout(x1  + 10, y2, width, y3);

        // The control button fills the middle band between the clock row and the title, and only
        // while playback is not allowed.
        if (!MainActivity.instance.isPlaybackAllowed()) {
            controlButton.layout(y1 * 3  + 10, y1 + 10, width - y1 * 3, y15);
        }

        // The loop button is a 2*y1 square in the top-right corner, overlapping the right end of
        // the clock row.
        loopButton.layout(width - y1 * 2, 10, width, y1 * 2 + 10);

        progressBar.layout(10, y3, width, height);
    }
    // --------------------------------------------------------------------------------------------------------------------

    public void setSong(String path) {
        // Only the last path segment is shown, so "/sdcard/songs/a.mid" displays as "a.mid".
        final String name = new File(path).getName();

        mainHandler.post(new Runnable() {
            public void run() {
                titleLabel.setText(name);
            }
        });
    }
}
