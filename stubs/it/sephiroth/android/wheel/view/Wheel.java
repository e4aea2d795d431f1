// Stand-in for the pitch-wheel widget: a plain vertical wheel (a rounded rectangle with a line at
// the value). setMidiValue or dragging it sets the value (-1..1), shows it in the text view and
// sends it to the engine's pitchBend; letting go springs back to 0.
package it.sephiroth.android.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortalix.soundfontpiano.MainActivity;

import java.util.Locale;

public class Wheel extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private TextView textView;
	private float value;

	public Wheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
		showValue();
	}

	/** Sets the wheel to value (clamped to -1..1), shows it and bends the pitch by it. */
	public void setMidiValue(float value) {
		this.value = Math.max(-1f, Math.min(1f, value));
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showValue();
			invalidate();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					showValue();
					invalidate();
				}
			});
		}
		MainActivity.pitchBend(this.value);
	}

	private void showValue() {
		if (textView != null) textView.setText(String.format(Locale.US, "%.2f", value));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			float h = Math.max(1, getHeight());
			setMidiValue(1f - 2f * event.getY() / h);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setMidiValue(0f);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight(), pad = Math.min(w, h) * 0.1f;
		rect.set(pad, pad, w - pad, h - pad);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		canvas.drawRoundRect(rect, w / 3, w / 3, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(2, h / 60));
		paint.setColor(Color.LTGRAY);
		canvas.drawRoundRect(rect, w / 3, w / 3, paint);
		float y = rect.centerY() - value * (rect.height() / 2 - pad);
		paint.setColor(Color.WHITE);
		canvas.drawLine(rect.left, y, rect.right, y, paint);
	}
}
