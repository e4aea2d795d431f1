/*
 * Draws a small keyboard strip of octaveCount octaves, with seven key images per octave. Keys
 * inside the selected index range are drawn fully opaque from one bitmap set; the rest are drawn
 * at about half alpha from the other set. layoutBar sizes and places the strip from the parent's
 * bounds. It must run before setOctaveCount, which reuses the center, key width and vertical edges
 * that layoutBar stores. setKeyRange only changes the range and redraws.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class OctaveBarView extends View {
	private final Context context;
	private final Rect srcRect;
	private final Rect dstRect;
	private final Paint paint;

	private int totalWidth;
	private int keyWidth = 16;
	private int keyHeight = 64;
	private int octaveCount = 7;
	private int centerX;
	/**
	 * Inclusive key indices counted from 0 at the left, seven per octave. The defaults 21..35
	 * cover the 0-based octaves 3 and 4 plus the first key of octave 5.
	 */
	private int rangeStart = 21;
	private int rangeEnd = 35;
	private int leftEdge, rightEdge, topEdge, bottomEdge;
	private final Bitmap[] activeBitmaps;
	private final Bitmap[] inactiveBitmaps;

	public OctaveBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		context.getResources();
		setBackgroundColor(Color.argb(192, 0, 0, 0));
		srcRect = new Rect(0,0,72,512);
		dstRect = new Rect(0,0,keyWidth,keyHeight);
		paint = new Paint();
		activeBitmaps = new Bitmap[8];
		inactiveBitmaps = new Bitmap[8];
		activeBitmaps[0] = KeyImageCache.getNormalBitmap(0);
		inactiveBitmaps[0] = KeyImageCache.getPressedBitmap(0);
		activeBitmaps[1] = KeyImageCache.getNormalBitmap(1);
		inactiveBitmaps[1] = KeyImageCache.getPressedBitmap(1);
		activeBitmaps[2] = KeyImageCache.getNormalBitmap(2);
		inactiveBitmaps[2] = KeyImageCache.getPressedBitmap(2);
		activeBitmaps[3] = KeyImageCache.getNormalBitmap(3);
		inactiveBitmaps[3] = KeyImageCache.getPressedBitmap(3);
		activeBitmaps[4] = KeyImageCache.getNormalBitmap(4);
		inactiveBitmaps[4] = KeyImageCache.getPressedBitmap(4);
		activeBitmaps[5] = KeyImageCache.getNormalBitmap(5);
		inactiveBitmaps[5] = KeyImageCache.getPressedBitmap(5);
		activeBitmaps[6] = KeyImageCache.getNormalBitmap(6);
		inactiveBitmaps[6] = KeyImageCache.getPressedBitmap(6);
		activeBitmaps[7] = KeyImageCache.getNormalBitmap(7);
		inactiveBitmaps[7] = KeyImageCache.getPressedBitmap(7);
	}

	public void setKeyRange(int startIndex, int endIndex) {
		rangeStart = startIndex;
		rangeEnd = endIndex;
		invalidate();
	}

	void layoutBar(int l, int t, int r, int b, int minimumKeyHeight) {
		centerX = (l+r)/2;
		totalWidth = r-l-minimumKeyHeight*4-10;
		// The width left after reserving four minimum key heights plus 10 px is split into 50 key
		// widths. For example, r-l=1000 and minimumKeyHeight=100 give (1000-400-10)/50 = 11 px per
		// key.
		keyWidth = totalWidth/50;
		// Centers the strip on centerX. With 7 octaves of 11 px keys, 539/2 = 269 px lies on each
		// side (integer division).
		leftEdge = centerX-octaveCount*7*keyWidth/2;
		rightEdge = centerX+octaveCount*7*keyWidth/2;
		keyHeight = minimumKeyHeight;
		// The strip sits on the bottom edge of the given bounds and is one minimum key height
		// tall.
		topEdge = b-minimumKeyHeight;
		bottomEdge = b;
		layout(leftEdge, topEdge, rightEdge, bottomEdge);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The source rectangle comes from image 0 and is reused for every key image.
		srcRect.set(0, 0, activeBitmaps[0].getWidth(), activeBitmaps[0].getHeight());
		dstRect.set(0, 0, keyWidth, keyHeight);
		int key = 0;
		for (int octave=0;octave<octaveCount;octave++) {
			for (int i=0;i<7;i++) {
				Bitmap bitmap;
				// key runs through 0..(octaveCount*7-1) across the strip, and i picks the image
				// for the key's position within its octave.
				if (key >= rangeStart && key <= rangeEnd) {
					paint.setAlpha(255);
					bitmap = activeBitmaps[i];
				} else {
					paint.setAlpha(122);
					bitmap = inactiveBitmaps[i];
				}

				canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
				dstRect.offset(keyWidth, 0);
				key++;
			}
		}
	}

	public void setOctaveCount(int value) {
		octaveCount = value;
		// Width is recomputed from the stored key width rather than from the parent's bounds. For
		// example, 5 octaves at 11 px give 385 px, so the edges land at centerX-192 and
		// centerX+192.
		totalWidth = keyWidth*7*octaveCount;
		leftEdge = centerX-totalWidth/2;
		rightEdge = centerX+totalWidth/2;
		layout(leftEdge, topEdge, rightEdge, bottomEdge);
		invalidate();
	}
}
