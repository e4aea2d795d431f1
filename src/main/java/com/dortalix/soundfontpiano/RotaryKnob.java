/*
 * Shows the knob bitmap rotated through an image matrix and turns it with touch drags, mapping the
 * drag angle to an integer value from 0 to steps - 1. The touch listener converts the finger
 * position to an angle, and moves currentAngle only while that angle lies inside the allowed arc.
 * It then recomputes value and reports it to the KnobListener on each move and again on release.
 * setValue performs the reverse mapping and sets suppressCallback, so the next listener callback
 * is swallowed once. updateMatrix must run after any change to size, angle or image so the drawn
 * rotation follows currentAngle.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class RotaryKnob extends ImageView {

	public interface KnobListener {
		public void onValueChange(int value);

		public void onValueRelease(int value);
	}

	/**
	 * Angles are in degrees. currentAngle is stored relative to startAngle, and the usable arc
	 * runs from minAngle to endAngle, measured as angleFromTouch returns it with 360 added below
	 * 90.
	 */
	private float startAngle, minAngle, endAngle, currentAngle;

	/**
	 * steps is the number of selectable values. notchedValue follows value only when continuous is
	 * set.
	 */
	private int steps, value, notchedValue;

	private boolean continuous;

	private Bitmap bitmap;

	private KnobListener knobListener;

	boolean suppressCallback;

	public RotaryKnob(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		continuous = false;
		value = notchedValue = 0;
		steps = 10;
		startAngle = 90;
		minAngle = 120;
		endAngle = 420;
		// Starts at the low end of the arc: 120 - 90 = 30 degrees of rotation.
		currentAngle = minAngle - startAngle;
		// updateMatrix scales by this bitmap's size, so it must be non-null before
		// initTouchListener calls updateMatrix.
		bitmap = ControlPanel.knobBitmap;
		setWillNotDraw(false);
		initTouchListener();
		suppressCallback = false;

	}

	/**
	 * Returns 0 to 360 degrees around the view centre. Screen y grows downward, so angles grow
	 * clockwise, with 0 at the right and 90 straight down. A touch exactly at the centre gives
	 * radius 0 and a NaN angle, which fails every comparison in the move handler.
	 */
	private float angleFromTouch(float x, float y) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		x -= centerX;
		y -= centerY;
		float radius = (float) Math.sqrt(x * x + y * y);
		x /= radius;
		y /= radius;
		float angle = (float) Math.atan2(y, x);
		angle *= (float) (180.0f / Math.PI);
		if (angle < 0f)
			angle += 360f;

		return angle;
	}

	public int getValue() {
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getWidth();
		int height = getHeight();
		// Squares the view to its smaller side by replacing its layout params. Width and height
		// are 0 before the first layout, so the first measure skips this.
		if (width > 0 && height > 0) {
			if (width > height)
				this.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
			else
				this.setLayoutParams(new RelativeLayout.LayoutParams(width, width));
		}
		updateMatrix();
	}

	public void updateMatrix() {
		Matrix matrix = new Matrix();

		// Scales the bitmap to the view first, then rotates about the view centre, so the pivot is
		// given in view coordinates.
		matrix.postScale(
				getWidth() / (float) bitmap.getWidth(),
				getHeight() / (float) bitmap.getHeight()
				);
		matrix.postRotate(currentAngle, getWidth() / 2, getHeight() / 2);
		// ImageView applies setImageMatrix only when the scale type is MATRIX.
		setScaleType(ImageView.ScaleType.MATRIX); // required
		setImageMatrix(matrix);
	}

	public void initTouchListener() {
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent motionevent) {
				final float touchAngle;
				float angle;
				float x;
				float y;
				// Masking drops the pointer-index bits, so secondary pointer-down events also
				// match the case below.
				switch (motionevent.getAction() & MotionEvent.ACTION_MASK) {
				// A press does not turn the knob; value is only recomputed from the current angle.
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					x = motionevent.getX(0);
					y = motionevent.getY(0);
					touchAngle = angleFromTouch(x, y);
					if (touchAngle < 90.0f) {
						angle = -1;
					} else if (touchAngle == 90.0f) {
						angle = 0;
					} else {
						angle = 1;
					}
					float angle2 = angleFromTouch(x, y);
					value = (int) ((currentAngle + startAngle - minAngle) * steps / (endAngle - minAngle));
					break;
				case MotionEvent.ACTION_MOVE:
					x = motionevent.getX(0);
					y = motionevent.getY(0);
					// Angles under 90 are raised by 360 so the arc can pass the 90-degree point.
					// For example, a touch at 30 becomes 390, which gives value (390 - 120) * 10 /
					// 300 = 9 with the defaults.
					if (angleFromTouch(x, y) < 90.0f)
						angle = 360 + angleFromTouch(x, y);
					else
						angle = angleFromTouch(x, y);
					// Angles outside the open range from minAngle to endAngle leave the knob where
					// it is, so it stops at each end instead of wrapping.
					if ((angle - startAngle) > (minAngle - startAngle)
							&& (angle - startAngle) < (endAngle - startAngle)) {
						currentAngle = angle - startAngle;
						// Computed from currentAngle after this event updates it.
						value = (int) ((currentAngle + startAngle - minAngle) * steps / (endAngle - minAngle));
						if (knobListener != null) {
							if (suppressCallback == false)
								knobListener.onValueChange(value);
							else
								suppressCallback = false;
						}
					}
					if (continuous) {
						if (notchedValue != value)
							notchedValue = value;
					}
					updateMatrix();
					break;
				case MotionEvent.ACTION_UP:
					if (knobListener != null) {
						if (suppressCallback == false)
							knobListener.onValueRelease(value);
						else
							suppressCallback = false;
					}
				case MotionEvent.ACTION_OUTSIDE:
				default:
					break;
				}
				// Returning true consumes the press, so the move and up events of the same gesture
				// keep arriving here.
				return true;
			}

		});
		updateMatrix();
	}

	/**
	 * Values at or above steps return false and leave the knob unchanged, but suppressCallback is
	 * set either way. With the defaults, value 5 gives 120 + 5 * 300 / 10 - 90 = 180, while the
	 * top value 9 snaps to endAngle - startAngle = 330 rather than 300.
	 */
	public boolean setValue(int value) {
		suppressCallback = true;
		if (value >= steps)
			return false;
		this.value = value;
		if (value == steps - 1)
			currentAngle = endAngle - startAngle;
		else
			currentAngle = minAngle + (value * (endAngle - minAngle)) / steps
					- startAngle;
		updateMatrix();
		return true;
	}

	/**
	 * Levels 0 to 5 choose a background drawable; any other level leaves the background as it is.
	 */
	public void setGraduation(int level) {
		switch (level) {
		case 0:
			setBackgroundResource(R.drawable.grad_0);
			break;
		case 1:
			setBackgroundResource(R.drawable.grad_1);
			break;
		case 2:
			setBackgroundResource(R.drawable.grad_2);
			break;
		case 3:
			setBackgroundResource(R.drawable.grad_3);
			break;
		case 4:
			setBackgroundResource(R.drawable.grad_4);
			break;
		case 5:
			setBackgroundResource(R.drawable.grad_5);
			break;
		}
	}

	/**
	 * Knobs 0 to 7 choose the image; any other number keeps the current one. The rebuilt matrix
	 * scales by the size of bitmap, not by that of the drawable just set.
	 */
	public void setKnob(int knob) {
		switch (knob) {
		case 0:
			setImageResource(R.drawable.knob_0);
			break;
		case 1:
			setImageResource(R.drawable.knob_1);
			break;
		case 2:
			setImageResource(R.drawable.knob_2);
			break;
		case 3:
			setImageResource(R.drawable.knob_3);
			break;
		case 4:
			setImageResource(R.drawable.knob_4);
			break;
		case 5:
			setImageResource(R.drawable.knob_5);
			break;
		case 6:
			setImageResource(R.drawable.knob_6);
			break;
		case 7:
			setImageResource(R.drawable.knob_7);
			break;
		}
		updateMatrix();
	}

	public void setKnobListener(KnobListener listener) {
		knobListener = listener;
	}

	/**
	 * steps counts the values 0 through max, so max 4 gives steps 5; the current angle is not
	 * recomputed.
	 */
	public void setMax(int max) {
		steps = max + 1;
	}
}
