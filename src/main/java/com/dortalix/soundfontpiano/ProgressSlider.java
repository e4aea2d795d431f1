/*
 * Turns the platform SeekBar upright. It swaps width and height when measuring and sizing, rotates
 * the canvas when drawing, and replaces the touch tracking with its own, which reads the y
 * coordinate. Because touches no longer go through SeekBar's own handling, the start and stop
 * callbacks are sent from here, and value changes reach listeners through setProgress.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A vertical SeekBar: the panels lay it out narrow and tall. It is measured and drawn as a
 * horizontal bar as long as the view is tall, turned a quarter to the left, so the minimum is at
 * the bottom and dragging up raises the value.
 */
public class ProgressSlider extends SeekBar {
	private OnSeekBarChangeListener listener;

	public ProgressSlider(Context context) {
		super(context);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Kept here too, because the touch handling below reports the start and end of a drag.
		listener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The bar sizes its track from these swapped values, so its length runs along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The parent measured a horizontal bar with swapped specs; swapping the result back gives
		// a tall, narrow view.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// The bar's x axis becomes the view's y axis, running from the bottom up.
		canvas.rotate(-90);
		// After the turn of -90 degrees the bar would lie above the view; shifting it by the
		// height brings it back inside.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// SeekBar places the thumb along its width; the swapped sizes put it back along the height.
		if (getWidth() > 0)
			onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				// Stops a scrolling parent from taking over the vertical drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				if (listener != null)
					listener.onStartTrackingTouch(this);
				// A press also jumps the value to the touch point; it does not wait for a drag.
				trackTouch(event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				trackTouch(event.getY());
				break;
			case MotionEvent.ACTION_UP:
				trackTouch(event.getY());
				setPressed(false);
				if (listener != null)
					listener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				// Unlike UP, a cancel leaves the value where it was.
				setPressed(false);
				if (listener != null)
					listener.onStopTrackingTouch(this);
				break;
		}
		return true;
	}

	/**
	 * The bottom of the track (less the bar's padding) is the minimum and its top the maximum.
	 */
	private void trackTouch(float y) {
		// Left and right padding are used because, after the turn, they lie at the ends of the bar
		// along the height.
		int length = getHeight() - getPaddingLeft() - getPaddingRight();
		if (length <= 0)
			return;
		// Example: height 220, padding 10 on each side and a touch at y 110 give length 200 and
		// ratio 0.5, which puts progress halfway between min and max.
		float ratio = (getHeight() - y - getPaddingLeft()) / length;
		// Touches beyond either end are clamped.
		ratio = Math.max(0f, Math.min(1f, ratio));
		setProgress(getMin() + Math.round(ratio * (getMax() - getMin())));
	}
}
