/*
 * Models one octave of twelve keys: it loads key bitmaps from KeyImageCache, creates a
 * PianoKeyView per semitone, links each key to its neighbours, computes key positions and turns
 * touch points into presses and stops. For the link to the previous octave's B, PianoView.instance
 * must already hold the layout for octave - 1, so octaves are built in ascending order. layoutKeys
 * positions keys using keyHeight, which only setKeysBounds sets; until that runs the height used
 * is 0. handleTouch either resolves the black-key band, where a pressed black key releases its
 * neighbouring white keys, or maps touches by x position onto the seven white keys.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class KeyboardLayout {
    /**
     * octaveWidth is seven white-key widths and startX is octave * octaveWidth; both are set by
     * layoutKeys.
     */
    protected int octaveWidth;
    protected int keyHeight;
    protected float whiteKeyWidth;
    protected float blackKeyWidth;
    protected int startX;
    protected final int octave;
    protected final PianoKeyView[] keys;
    protected final Context context;
    protected final Bitmap[] upBitmaps;
    protected final Bitmap[] downBitmaps;
    /**
     * Absolute left edge of each semitone's key, filled by layoutKeys and read through getKeyX;
     * all zero before the first layout.
     */
    protected final float[] keyX;
    protected final KeyInfo[] keyNotes;
    protected int[] whiteKeyIndices;

    public KeyboardLayout(Context context, int octave) {
        this.octave = octave;
        this.context = context;
        context.getResources();
        new Rect(0, 0, octaveWidth, keyHeight);
        upBitmaps = new Bitmap[12];
        downBitmaps = new Bitmap[12];
        this.keyX = new float[12];
        this.keyNotes = new KeyInfo[12];

        // White keys take cache images 0 to 6 in C-to-B order, and slot 1 takes image 7; the loop
        // below copies slot 1 into every black-key slot.
        upBitmaps[0] = KeyImageCache.getNormalBitmap(0);
        downBitmaps[0] = KeyImageCache.getPressedBitmap(0);
        upBitmaps[2] = KeyImageCache.getNormalBitmap(1);
        downBitmaps[2] = KeyImageCache.getPressedBitmap(1);
        upBitmaps[4] = KeyImageCache.getNormalBitmap(2);
        downBitmaps[4] = KeyImageCache.getPressedBitmap(2);
        upBitmaps[5] = KeyImageCache.getNormalBitmap(3);
        downBitmaps[5] = KeyImageCache.getPressedBitmap(3);
        upBitmaps[7] = KeyImageCache.getNormalBitmap(4);
        downBitmaps[7] = KeyImageCache.getPressedBitmap(4);
        upBitmaps[9] = KeyImageCache.getNormalBitmap(5);
        downBitmaps[9] = KeyImageCache.getPressedBitmap(5);
        upBitmaps[11] = KeyImageCache.getNormalBitmap(6);
        downBitmaps[11] = KeyImageCache.getPressedBitmap(6);
        upBitmaps[1] = KeyImageCache.getNormalBitmap(7);
        downBitmaps[1] = KeyImageCache.getPressedBitmap(7);

        keyNotes[0] = KeyInfo.NOTE_C;
        keyNotes[1] = KeyInfo.NOTE_Cd;
        keyNotes[2] = KeyInfo.NOTE_D;
        keyNotes[3] = KeyInfo.NOTE_Dd;
        keyNotes[4] = KeyInfo.NOTE_E;
        keyNotes[5] = KeyInfo.NOTE_F;
        keyNotes[6] = KeyInfo.NOTE_Fd;
        keyNotes[7] = KeyInfo.NOTE_G;
        keyNotes[8] = KeyInfo.NOTE_Gd;
        keyNotes[9] = KeyInfo.NOTE_A;
        keyNotes[10] = KeyInfo.NOTE_Ad;
        keyNotes[11] = KeyInfo.NOTE_B;

        // Note indices of the 7 white keys in order C, D, E, F, G, A, B
        whiteKeyIndices = new int[7];
        whiteKeyIndices[0] = 0;  // C
        whiteKeyIndices[1] = 2;  // D
        whiteKeyIndices[2] = 4;  // E
        whiteKeyIndices[3] = 5;  // F
        whiteKeyIndices[4] = 7;  // G
        whiteKeyIndices[5] = 9;  // A
        whiteKeyIndices[6] = 11; // B

        // All black keys share the bitmaps of Cd
        for (int i = 0; i < 12; i++) {
            if (isBlackKey(i)) {
                upBitmaps[i] = upBitmaps[1];
                downBitmaps[i] = downBitmaps[1];
            }
        }
        keys = new PianoKeyView[12];
        for (int i = 0; i < 12; i++) {
            keys[i] = new PianoKeyView(this, keyNotes[i], context, true);
        }
        // C's left neighbour is the previous octave's B only when octave is at least 1 and that
        // layout is already registered; otherwise it stays unset.
        int prevOctave = octave - 1;
        if (prevOctave >= 0) {
            KeyboardLayout prevLayout = PianoView.instance.getOctaveLayout(prevOctave);
            if (prevLayout != null) {
                keys[0].setLeftKey(prevLayout.getKey(11)); // Left(C) = Prev(B)
            }
        }
        // Each white key is linked to the black keys beside it; F's left and B's right stay unset
        // because no black key lies there.
        keys[0].setRightKey(keys[1]);   // right(C) = Cd
        keys[2].setLeftKey(keys[1]);    //  left(D) = Cd
        keys[2].setRightKey(keys[3]);   // right(D) = Dd
        keys[4].setLeftKey(keys[3]);    //  left(E) = Dd
        // (no right key for E in same octave)
        keys[5].setRightKey(keys[6]);   // right(F) = Fd
        keys[7].setLeftKey(keys[6]);    //  left(G) = Fd
        keys[7].setRightKey(keys[8]);   // right(G) = Gd
        keys[9].setLeftKey(keys[8]);    //  left(A) = Gd
        keys[9].setRightKey(keys[10]);  // right(A) = Ad
        keys[11].setLeftKey(keys[10]);  //  left(B) = Ad
        new Paint();
    }

    void addKeysToView(PianoView view) {
        // Draw white keys first (bottom layer), then draw black keys on top
        for (int i = 0; i < 12; i++) {
            if (!isBlackKey(i)) {
                view.addKey(keys[i]);
            }
        }
        for (int i = 0; i < 12; i++) {
            if (isBlackKey(i)) {
                view.addKey(keys[i]);
            }
        }
    }

    /**
     * Returns false on both paths; the effect is in the key presses, stops and releases it makes.
     */
    boolean handleTouch(Point[] touchPoints, float pressure) {
        boolean[] activeBlack = new boolean[5];
        boolean[] activeWhite = new boolean[7];
        int touchSensitivity = PianoView.instance.getTouchSensitivity();
        // The pressure is handed to PianoKeyView.saveMaxPressure before the check, so the first
        // touch with positive pressure can already use pressureToVelocity.
        PianoKeyView.saveMaxPressure(context, pressure);
        // Convert pressure -> velocity; without a recorded maximum pressure use a fixed 100.
        int velocity;
        if (PianoKeyView.maxPressure > 0f) {
            velocity = PianoKeyView.pressureToVelocity(pressure, touchSensitivity);
        } else {
            velocity = 100;
        }
        // Check if any point is within the black-key band of this octave.
        if (this.keys[1].isTouchInRange(touchPoints)) {
            activeBlack[0] = this.keys[1].tryPress(touchPoints, pressure);
            activeBlack[1] = this.keys[3].tryPress(touchPoints, pressure);
            activeBlack[2] = this.keys[6].tryPress(touchPoints, pressure);
            activeBlack[3] = this.keys[8].tryPress(touchPoints, pressure);
            activeBlack[4] = this.keys[10].tryPress(touchPoints, pressure);
            if (activeBlack[0] == false) {
                this.keys[0].tryPress(touchPoints, pressure);
            } else {
                this.keys[0].release(false);
            }

            if (!activeBlack[0] && !activeBlack[1]) {
                this.keys[2].tryPress(touchPoints, pressure);
            } else {
                this.keys[2].release(false);
            }
            if (activeBlack[1] == false) {
                this.keys[4].tryPress(touchPoints, pressure);
            } else {
                this.keys[4].release(false);
            }
            if (activeBlack[2] == false) {
                this.keys[5].tryPress(touchPoints, pressure);
            } else {
                this.keys[5].release(false);
            }
            if (!activeBlack[2] && !activeBlack[3]) {
                this.keys[7].tryPress(touchPoints, pressure);
            } else {
                this.keys[7].release(false);
            }
            if (!activeBlack[3] && !activeBlack[4]) {
                this.keys[9].tryPress(touchPoints, pressure);
            } else {
                this.keys[9].release(false);
            }
            if (activeBlack[4] == false) {
                this.keys[11].tryPress(touchPoints, pressure);
            } else {
                this.keys[11].release(false);
            }
            return false;
        }
        // Outside the band the octave's span runs from C's left to B's right edge and is split
        // into seven equal bands.
        int leftX = this.keys[0].getLeft();
        int rightX = this.keys[11].getRight();
        int totalWidth = rightX - leftX;

        for (int i = 0; i < touchPoints.length; i++) {
            int px = touchPoints[i].x;
            int relX = px - leftX;

            if (px < leftX || px > rightX) continue;

            // map the x position onto one of the 7 white keys
            int whiteKeyIndex = (relX * 7) / totalWidth;

            if (whiteKeyIndex >= 0 && whiteKeyIndex < 7) {
                activeWhite[whiteKeyIndex] = true;
            }
        }

        // Every white key with no touch in its band is stopped, and every black key (no touch is in
        // their band), so touchPoints must hold all current touches, not only a new one.
        if (activeWhite[0]) keys[0].press(velocity, false); else keys[0].stopNote(); // C
        if (activeWhite[1]) keys[2].press(velocity, false); else keys[2].stopNote(); // D
        if (activeWhite[2]) keys[4].press(velocity, false); else keys[4].stopNote(); // E
        if (activeWhite[3]) keys[5].press(velocity, false); else keys[5].stopNote(); // F
        if (activeWhite[4]) keys[7].press(velocity, false); else keys[7].stopNote(); // G
        if (activeWhite[5]) keys[9].press(velocity, false); else keys[9].stopNote(); // A
        if (activeWhite[6]) keys[11].press(velocity, false); else keys[11].stopNote(); // B
        for (int i = 0; i < 12; i++) if (isBlackKey(i)) keys[i].stopNote();

        return false;
    }

    /**
     * Index is a semitone from 0 to 11; every black semitone returns the Cd image.
     */
    Bitmap getUpBitmap(int index) {
        return upBitmaps[index];
    }

    int getOctave() {
        return octave;
    }

    int getKeyWidth() {
        return keys[0].getWidth();
    }

    int getKeyX(int semitone) {
        return (int) keyX[semitone];
    }

    /**
     * Computed from C's current width, so it is 0 until C has been laid out.
     */
    int getTotalWidth() {
        return keys[0].getWidth() * 7;
    }

    Bitmap getDownBitmap(int index) {
        return downBitmaps[index];
    }

    public PianoKeyView getKey(int index) {
        return keys[index];
    }

    /**
     * True for semitones 1, 3, 6, 8 and 10, the sharps; any value outside 0 to 11 also counts as
     * black.
     */
    boolean isBlackKey(int i) {
        return i != 0 && i != 2 && i != 4 && i != 5 && i != 7 && i != 9 && i != 11;
    }

    void releaseAllKeys() {
        for (int i = 0; i < 12; i++)
            keys[i].release(false);
    }

    void setKeysInstrument(int instrumentIndex) {
        for (int i = 0; i < 12; i++)
            keys[i].setInstrument(instrumentIndex);
    }

    /**
     * Example with keyWidth 100: black width 75, spaceR (300 - 150) / 3 = 50, spaceM (400 - 225) /
     * 4 = 43.75, giving black keys at startX + 50, 175, 343.75, 462.5 and 581.25.
     */
    public void layoutKeys(int keyWidth) {
        int w = keyWidth;

        this.whiteKeyWidth = w;
        // Integer arithmetic, so widths not divisible by four round down: keyWidth 10 gives 7.
        this.blackKeyWidth = w * 75 / 100; // 0.75 ratio
        this.octaveWidth = w * 7;

        // Apply key widths before layout
        for (int i = 0; i < 12; i++) {
            if (!isBlackKey(i)) {
                keys[i].setKeyWidth(w);
            } else {
                keys[i].setKeyWidth((int) blackKeyWidth);
            }
        }
        this.startX = octave * octaveWidth;

        // Real keyboard geometry
        float spaceR = (whiteKeyWidth * 3f - blackKeyWidth * 2f) / 3f;
        float spaceM = (whiteKeyWidth * 4f - blackKeyWidth * 3f) / 4f;

        // White keys
        int whiteIndex = 0;
        for (int i = 0; i < 12; i++) {
            if (!isBlackKey(i)) {
                keyX[i] = startX + whiteIndex * whiteKeyWidth;
                whiteIndex++;
            }
        }

        // Black keys
        keyX[1] = startX + spaceR;
        keyX[3] = startX + whiteKeyWidth * 3f - spaceR - blackKeyWidth;
        keyX[6] = startX + whiteKeyWidth * 3f + spaceM;
        keyX[8] = startX + whiteKeyWidth * 3f + 2f * spaceM + blackKeyWidth;
        keyX[10] = startX + whiteKeyWidth * 7f - spaceM - blackKeyWidth;

        // Set white keys
        for (int i = 0; i < 12; i++) {
            if (!isBlackKey(i)) {
                // Every key is given the whole octave's bounds, white keys first and then black
                // ones.
                keys[i].layoutKey(startX, 0, startX + octaveWidth, keyHeight);
            }
        }

        for (int i = 0; i < 12; i++) {
            if (isBlackKey(i)) {
                keys[i].layoutKey(startX, 0, startX + octaveWidth, keyHeight);
            }
        }
    }

    /**
     * Hidden keys keep their old bounds, and the new height only takes effect in the next
     * layoutKeys call.
     */
    void setKeysBounds(int left, int top, int right, int bottom) {
        for (int i = 0; i < 12; i++) {
            if (keys[i].getVisibility() == View.VISIBLE)
                keys[i].layoutKey(left, top, right, bottom);
        }
        keyHeight = bottom - top;
    }
}
