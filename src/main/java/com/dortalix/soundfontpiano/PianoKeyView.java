/*
 * Draws and plays a single piano key. The constructor turns a KeyInfo into a semitone, a sharp
 * flag and solfège and letter labels, reads the octave and key images from the parent
 * KeyboardLayout, and derives noteIndex. A key is pressed either by its own onTouchEvent or by a
 * parent calling tryPress with touch points; both turn pressure into velocity using a maximum
 * pressure shared by all keys and kept in SharedPreferences. press starts sound through
 * ControlPanel's PianoPlayer and keeps the two returned sample ids, which release and stopNote
 * later pass to adjustVolume. layoutKey must run before drawing, since it sizes the key and its
 * draw rectangles.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

public class PianoKeyView extends View
{
    /**
     * Shared by every key; 0 means no pressure has been seen yet, which makes velocity fall back
     * to 100.
     */
    public static float maxPressure;
    public static String maxPressurePrefKey = "PREF_MAX_PRESSURE";
    public static SharedPreferences prefs;

    float velocity;
    int labelMode;
    protected Paint paint;
    protected KeyInfo note;
    protected int semitone;
    protected int octave;
    protected int noteIndex; // octave*12 + semitone
    protected int midiNote;
    protected boolean sharp;
    protected int defaultKeyWidth;
    protected int initialKeyWidth;
    protected int keyLeft;
    protected int keyRight;
    protected int keyOffset;
    protected int keyHeight;
    protected int drawHeight;
    protected int drawWidth;
    protected int bitmapWidth, bitmapHeight;
    protected Context context;
    protected KeyboardLayout keyboard;
    protected PianoKeyView leftKey;
    protected PianoKeyView rightKey;

    protected NoteVoice voice = null;
    protected Bitmap normalBitmap, pressedBitmap;
    boolean pressed;
    String labelName, letterName, labelText;
    /**
     * Used by onTouchEvent only; tryPress reads the sensitivity from PianoView instead.
     */
    int touchSensitivity;

    PianoPlayer samples;
    /**
     * Ids returned by playNote for the main and dual instrument; both are -1 when playNote gave no
     * usable pair.
     */
    int primarySampleId, secondarySampleId;

    protected Paint outlinePaint;

    protected Rect srcRect;
    protected RectF dstRect;

    public PianoKeyView(KeyboardLayout parent, KeyInfo info, Context context, boolean initialPressedState )
    {
        super(context);
        touchSensitivity = 5;
        pressed = false;
        labelText = "";
        this.octave = 0;
        primarySampleId = 0;
        secondarySampleId = -1;

        // The stored value is read only while the shared maximum is still 0, so once a positive
        // value is loaded, later keys skip the preference lookup.
        if ( maxPressure == 0.0f ) {
            if (prefs == null) {
                prefs= PreferenceManager.getDefaultSharedPreferences(context);
            }
            maxPressure = prefs.getFloat( maxPressurePrefKey, 0.0f );
        }

        this.keyboard = parent;
        this.context = context;
        this.note = info;
        this.paint = new Paint();
        context.getResources();
        this.sharp = false;
        this.defaultKeyWidth = 30;
        this.keyOffset = 0;
        this.initialKeyWidth = defaultKeyWidth;
        // Both octave and semitone are still 0 here, so this gives 0; the real value is computed
        // again once they are known.
        this.midiNote = this.octave*12 + this.semitone;
        this.paint = new Paint();
        this.outlinePaint = new Paint();
        setBackgroundColor( Color.BLACK );
        outlinePaint.setColor( Color.BLUE );
        outlinePaint.setStyle(Paint.Style.STROKE);

        // Sets semitone, sharp and both labels. For an unlisted KeyInfo, semitone stays 0 and
        // letterName stays null before the octave is appended.
        switch ( this.note ) {

            case NOTE_C:
                this.semitone = 0;
                labelName = "DO";
                letterName = "C";
                break;

            case NOTE_Cd:
                this.sharp = true;
                this.semitone = 1;
                labelName = "DO#";
                letterName = "C#";
                break;

            case NOTE_D:
                this.semitone = 2;
                labelName = "RE";
                letterName = "D";
                break;
            case NOTE_Dd:
                this.sharp = true;
                this.semitone = 3;
                labelName = "RE#";
                letterName = "D#";
                break;

            case NOTE_E:
                this.semitone = 4;
                labelName = "M\u0130";
                letterName = "E";
                break;

            case NOTE_F:
                this.semitone = 5;
                labelName = "FA";
                letterName = "F";
                break;

            case NOTE_Fd:
                this.sharp = true;
                this.semitone = 6;
                labelName = "Fa#";
                letterName = "F#";
                break;

            case NOTE_G:
                this.semitone = 7;
                labelName = "SOL";
                letterName = "G";
                break;

            case NOTE_Gd:
                this.sharp = true;
                this.semitone = 8;
                labelName = "SOL#";
                letterName = "G#";
                break;

            case NOTE_A:
                this.semitone = 9;
                labelName = "LA";
                letterName = "A";
                break;

            case NOTE_Ad:
                this.sharp = true;
                this.semitone = 10;
                labelName = "LA#";
                letterName = "A#";
                break;

            case NOTE_B:
                this.semitone = 11;
                labelName = "S\u0130";
                letterName = "B";
                break;
            default:
                labelName = "";
		}

        // Example: octave 4 with NOTE_G gives labelName SOL4, letterName G4 and noteIndex 4*12 + 7
        // = 55.
        this.octave = parent.getOctave();
        labelName += String.valueOf( this.octave );
        letterName += String.valueOf( this.octave );

        this.normalBitmap = parent.getUpBitmap( this.semitone );
        this.pressedBitmap = parent.getDownBitmap( this.semitone );
        this.noteIndex = this.octave*12 + this.semitone;

        if ( this.sharp ) {
        } else {
        }

        this.srcRect = new Rect();
        this.dstRect = new RectF();

        midiNote = octave*12 + semitone;
        // Each key owns one NoteVoice, and ControlPanel.instance must already be set before any
        // key is built.
        voice = new NoteVoice( midiNote, context );
        samples = ControlPanel.instance.getSamples();
    }

    /**
     * The result starts at (10 - sensitivity)*5 and rises with pressure; because callers in this
     * class raise maxPressure to any larger reading first, pressure never exceeds it and the
     * result tops out at 50. Example at sensitivity 5 and maxPressure 1.0: pressure 0.5 gives 12.5
     * + 25 = 37.5, truncated to 37, and pressure 1.0 gives 50.
     */
    public static int pressureToVelocity(float pressure, int touchSensitivity )
    {
        int velocity = 100;

        if ( maxPressure > 0.0f ) {
            float minimum_velocity = (10-touchSensitivity) * 5;
            velocity = (int)(pressure * 5 *touchSensitivity/maxPressure + minimum_velocity );
        }
        return velocity;
    }

    /**
     * Only raises the stored maximum, or sets it while it is still 0; the write goes through
     * apply, so it is saved in the background.
     */
    public static void saveMaxPressure( Context context, float value )
    {
        if ( maxPressure == 0 || value > maxPressure ) {
            maxPressure = value;

            if ( prefs == null ) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat( maxPressurePrefKey, maxPressure );
            editor.apply();
        }
    }

    /**
     * Presses the key if any point lies inside its bounds, edges included, and otherwise stops it.
     * The bounds are the view's position within its parent, so the points must be in the parent's
     * coordinates.
     */
    boolean tryPress( Point[] pressedPoints, float pressure )
    {
        int left = getLeft();
        int top = getTop();
        int bottom = getBottom();
        int right = getRight();

        int touchSensitivity = PianoView.instance.getTouchSensitivity();

        // Save max pressure
        saveMaxPressure( context, pressure );

        int velocity;

        if ( maxPressure > 0.0f ) {
            velocity = pressureToVelocity( pressure, touchSensitivity );
        } else {
            velocity = 100;
        }

        for (int i = 0; i < pressedPoints.length; i++ ) {
            int x = pressedPoints[i].x;
            int y = pressedPoints[i].y;
            if ( x >= left && x <= right ) {
                if ( y >= top && y <= bottom ) {
                    // forceRepress is false, so a key that is already held keeps its current note
                    // instead of retriggering.
                    press( velocity, false );
                    return true;
                }
            }
        }
        // No point hit this key, so a note still sounding from an earlier press is stopped.
        stopNote();
        return false;
    }

    /**
     * Checks only the vertical range; horizontal position is ignored.
     */
    boolean isTouchInRange( Point[] pressedPoints )
    {
        int top = getTop();
        int bottom = getBottom();

        for (int i = 0; i < pressedPoints.length; i++ ) {
            int y = pressedPoints[i].y;

            if ( y >= top && y <= bottom ) {
                return true;
            }
        }
        return false;
    }

    public void press(float velocity, boolean forceRepress )
    {
        samples = ControlPanel.instance.getSamples();

        // Clearing the flag lets a held key start a fresh note.
        if ( forceRepress ) pressed = false;

        if ( ! pressed ) {
            pressed = true;
            int selectedInstrument = ControlPanel.instance.getSelectedInstrument();
            int dualInstrument = ControlPanel.instance.getDualInstrument();

            int[] keyIds = samples.playNote(selectedInstrument, dualInstrument, noteIndex, velocity );
            // Any result other than a two-element array marks both ids as -1.
            if ( keyIds != null && keyIds.length == 2 ) {
                primarySampleId = keyIds[0];
                secondarySampleId = keyIds[1];
            } else {
                primarySampleId = -1;
                secondarySampleId = -1;
            }
        }
        // postInvalidate, unlike invalidate, may be called off the UI thread; the key redraws even
        // when no new note started.
        postInvalidate();
    }

    /**
     * With forceRelease the ids are passed to adjustVolume even when the key is not marked
     * pressed; without it this behaves like stopNote.
     */
    void release( boolean forceRelease )
    {
        samples = ControlPanel.instance.getSamples();
        if ( pressed || forceRelease ) {
            pressed = false;
            samples.adjustVolume( primarySampleId, secondarySampleId );
        }
        postInvalidate();
    }

    public void stopNote()
    {
        samples = ControlPanel.instance.getSamples();
        if ( pressed ) {
            pressed = false;
            samples.adjustVolume(primarySampleId, secondarySampleId);
        }
        postInvalidate();
    }


    void setInstrument( int instrument ) { voice.setInstrument( instrument ); }


    public int getNoteIndex() { return noteIndex; }

    void layoutKey(int left, int top, int right, int bottom )
    {
        // Sharp keys take 520/800 of the height, so a 400 pixel keyboard gives 260; natural keys
        // take the full height.
        this.keyHeight = (this.sharp) ? (bottom - top) * 520 / 800 : (bottom - top);
        bitmapWidth = normalBitmap.getWidth();
        bitmapHeight = normalBitmap.getHeight();
        drawWidth = defaultKeyWidth;
        drawHeight = keyHeight;
        this.srcRect.set( 0, 0, bitmapWidth, bitmapHeight );
        this.dstRect.set(0, 0, drawWidth, drawHeight );
        // The horizontal position comes from the keyboard by semitone, not from the left and right
        // arguments; without a keyboard the key sits at x 0.
        this.keyLeft = (keyboard != null) ? keyboard.getKeyX( semitone ) : 0;
        keyRight = keyLeft + drawWidth;
        this.dstRect.set( 0, 0, drawWidth, keyHeight );
        this.layout(this.keyLeft, 0, keyRight, keyHeight );
        // Reads back the bounds after layout so keyLeft and keyRight match the view's actual
        // position.
        this.keyLeft = getLeft();
        keyRight = getRight();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Alpha is reset on every draw because setColor(Color.BLACK) below also makes the paint
        // opaque again.
        int alpha = this.sharp ? 210 : 255;
        this.paint.setAlpha( alpha );

        Bitmap bitmap = this.pressed ? this.pressedBitmap : this.normalBitmap;

        canvas.drawBitmap(bitmap, this.srcRect, this.dstRect, this.paint);
        int xPad = 10;
        int yPad = 50;
        int textOriginX = xPad;
        // Example: keyHeight 420 puts the text baseline at 420*6/7 - 50 = 310.
        int textOriginY = this.keyHeight * 6 / 7 - yPad;
        Typeface font = Typeface.defaultFromStyle(Typeface.BOLD);
        this.paint.setTypeface( font );
        this.paint.setTextSize( 20 );
        this.paint.setColor(Color.BLACK);
        // Labels are drawn only on natural keys and only when a label mode is set.
        if ( this.labelMode > 0 & ! this.sharp ) {
            canvas.drawText(labelText, textOriginX, textOriginY, this.paint);
        }
	}

    @Override
    public boolean onTouchEvent(MotionEvent event )
    {
        super.onTouchEvent( event );
        boolean down;
        // Only down, up and cancel actions are handled; moves and other actions return false.
        int action = event.getActionMasked();
        switch ( action ) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                down = false;
                break;

            default:
                return false;
        }

        if ( down ) {

            float pressure = event.getPressure();

            // Save max pressure
            saveMaxPressure( context, pressure );

            // Uses this key's own touchSensitivity field, unlike tryPress.
            if ( maxPressure > 0.0f ) {
                velocity = pressureToVelocity( pressure, touchSensitivity );
            } else {
                velocity = 100;
            }
            press( velocity, false );
        } else {
            release( false );
        }
        return true;
    }

    /**
     * Needs a non-null keyboard and a keyHeight from an earlier layoutKey call, which this reuses
     * for the new bounds.
     */
    public void setKeyWidth( int newWidth )
    {
        this.defaultKeyWidth = newWidth;
        this.drawWidth = newWidth;
        this.dstRect.set( 0, 0, newWidth, this.keyHeight );
        this.keyLeft = this.keyboard.getKeyX(this.semitone);
        this.keyRight = this.keyLeft + this.drawWidth;
        this.layout( this.keyLeft, 0, this.keyRight, this.keyHeight );
    }

    /**
     * Modes other than 0, 1 and 2 keep the previous label text but still store the mode, so onDraw
     * shows that old text when the mode is positive; invalidate here requires the UI thread.
     */
    public void setLabelMode(int mode)
    {
        if ( mode == 0 ) {
            this.labelText = "";
        } else if ( mode == 1 ) {
            this.labelText = this.labelName;
        } else if ( mode == 2 ) {
            this.labelText = this.letterName;
        }
        this.labelMode = mode;
        invalidate();
    }

    /**
     * Stores the neighbour key; the argument must not be null because its bounds are read.
     */
    void setLeftKey( PianoKeyView key ) {
        this.leftKey = key;
        int leftRight = key.getRight();
    }
    void setRightKey( PianoKeyView key ) {
        this.rightKey = key;
        int rightLeft = key.getLeft();
    }

    public void setTouchSensitivity(int value)
    {
        this.touchSensitivity = value;
    }
}
