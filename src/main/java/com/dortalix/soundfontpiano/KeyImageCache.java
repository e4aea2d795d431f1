/*
 * Loads the key images once and serves them by index through static getters, which create the
 * shared instance on first use from the main activity's application context. Two index schemes
 * coexist. The resource id arrays and keyNormalBitmaps/keyPressedBitmaps are indexed by semitone 0
 * to 11. normalBitmaps and pressedBitmaps hold the seven natural notes C to B at 0 to 6 and the
 * shared sharp image at 7. Each constructor call replaces the static instance.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class KeyImageCache {
    private final Context context;
    private final Resources resources;
    /**
     * Indexed 0 to 6 for C to B and 7 for the sharp key; slots 8 to 11 are never filled and stay
     * null, so getNormalBitmap and getPressedBitmap return null for those indices.
     */
    Bitmap[] normalBitmaps;
    Bitmap[] pressedBitmaps;
    /**
     * These hold references to the same Bitmap objects as normalBitmaps and pressedBitmaps, so no
     * image is decoded twice.
     */
    Bitmap[] keyNormalBitmaps;
    Bitmap[] keyPressedBitmaps;
    int[] normalResIds;
    int[] pressedResIds;

    /**
     * Set by the constructor, so the getters see the most recently built cache.
     */
    public static KeyImageCache instance = null;

    public KeyImageCache( Context context ) {
        this.context = context;

        this.resources = context.getResources();
        instance = this;
        this.normalBitmaps = new Bitmap[12];
        this.pressedBitmaps = new Bitmap[12];

        this.keyNormalBitmaps = new Bitmap[12];
        this.keyPressedBitmaps = new Bitmap[12];
        this.normalResIds = new int[12];
        this.pressedResIds = new int[12];

        // Indices 1, 3, 6, 8 and 10 are the sharps and all point to the same sharp drawable,
        // matching the semitone order used by keyNormalBitmaps.
        this.normalResIds[0] = R.drawable.note01c;
        this.normalResIds[1] = R.drawable.notediyez;
        this.normalResIds[2] = R.drawable.note02d;
        this.normalResIds[3] = R.drawable.notediyez;
        this.normalResIds[4] = R.drawable.note03e;
        this.normalResIds[5] = R.drawable.note04f;
        this.normalResIds[6] = R.drawable.notediyez;
        this.normalResIds[7] = R.drawable.note05g;
        this.normalResIds[8] = R.drawable.notediyez;
        this.normalResIds[9] = R.drawable.note06a;
        this.normalResIds[10] = R.drawable.notediyez;
        this.normalResIds[11] = R.drawable.note07b;

        this.pressedResIds[0] = R.drawable.note01cpress;
        this.pressedResIds[1] = R.drawable.notediyezpress;
        this.pressedResIds[2] = R.drawable.note02dpress;
        this.pressedResIds[3] = R.drawable.notediyezpress;
        this.pressedResIds[4] = R.drawable.note03epress;
        this.pressedResIds[5] = R.drawable.note04fpress;
        this.pressedResIds[6] = R.drawable.notediyezpress;
        this.pressedResIds[7] = R.drawable.note05gpress;
        this.pressedResIds[8] = R.drawable.notediyezpress;
        this.pressedResIds[9] = R.drawable.note06apress;
        this.pressedResIds[10] = R.drawable.notediyezpress;
        this.pressedResIds[11] = R.drawable.note07bpress;

        // Decoded in natural-note order rather than semitone order, so the array index here is not
        // a semitone; the sharp image goes last at 7.
        this.normalBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.note01c);
        this.pressedBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.note01cpress);
        this.normalBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.note02d);
        this.pressedBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.note02dpress);
        this.normalBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.note03e);
        this.pressedBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.note03epress);
        this.normalBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.note04f);
        this.pressedBitmaps[3] = BitmapFactory.decodeResource(resources, R.drawable.note04fpress);
        this.normalBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.note05g);
        this.pressedBitmaps[4] = BitmapFactory.decodeResource(resources, R.drawable.note05gpress);
        this.normalBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.note06a);
        this.pressedBitmaps[5] = BitmapFactory.decodeResource(resources, R.drawable.note06apress);
        this.normalBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.note07b);
        this.pressedBitmaps[6] = BitmapFactory.decodeResource(resources, R.drawable.note07bpress);
        this.normalBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.notediyez);
        this.pressedBitmaps[7] = BitmapFactory.decodeResource(resources, R.drawable.notediyezpress);

        // Bitmaps per semitone; all sharps share the same image
        this.keyNormalBitmaps[0] = this.normalBitmaps[0];
        this.keyPressedBitmaps[0] = this.pressedBitmaps[0];
        // Semitone 1 takes the sharp image from slot 7, as do 3, 6, 8 and 10, while natural
        // semitones map 2 to slot 1, 4 to 2, 5 to 3, 7 to 4, 9 to 5 and 11 to 6.
        this.keyNormalBitmaps[1] = this.normalBitmaps[7];
        this.keyPressedBitmaps[1] = this.pressedBitmaps[7];
        this.keyNormalBitmaps[2] = this.normalBitmaps[1];
        this.keyPressedBitmaps[2] = this.pressedBitmaps[1];
        this.keyNormalBitmaps[3] = this.normalBitmaps[7];
        this.keyPressedBitmaps[3] = this.pressedBitmaps[7];
        this.keyNormalBitmaps[4] = this.normalBitmaps[2];
        this.keyPressedBitmaps[4] = this.pressedBitmaps[2];
        this.keyNormalBitmaps[5] = this.normalBitmaps[3];
        this.keyPressedBitmaps[5] = this.pressedBitmaps[3];
        this.keyNormalBitmaps[6] = this.normalBitmaps[7];
        this.keyPressedBitmaps[6] = this.pressedBitmaps[7];
        this.keyNormalBitmaps[7] = this.normalBitmaps[4];
        this.keyPressedBitmaps[7] = this.pressedBitmaps[4];
        this.keyNormalBitmaps[8] = this.normalBitmaps[7];
        this.keyPressedBitmaps[8] = this.pressedBitmaps[7];
        this.keyNormalBitmaps[9] = this.normalBitmaps[5];
        this.keyPressedBitmaps[9] = this.pressedBitmaps[5];
        this.keyNormalBitmaps[10] = this.normalBitmaps[7];
        this.keyPressedBitmaps[10] = this.pressedBitmaps[7];
        this.keyNormalBitmaps[11] = this.normalBitmaps[6];
        this.keyPressedBitmaps[11] = this.pressedBitmaps[6];
    }

    /**
     * Lazily builds the cache if none exists, a path that needs MainActivity.instance to be set;
     * the index is into the natural-note array, not a semitone.
     */
    public static Bitmap getNormalBitmap( int index ) {
        if (KeyImageCache.instance == null) {
            new KeyImageCache(MainActivity.instance.getApplicationContext());
        }
        return instance.normalBitmaps[index];
    }

    /**
     * Unlike the bitmap getters, this index is a semitone 0 to 11, so 4 gives R.drawable.note03e
     * and 6 the shared sharp drawable.
     */
    public static int getNormalResId( int index ) {
        if (KeyImageCache.instance == null) {
            new KeyImageCache(MainActivity.instance.getApplicationContext());
        }
        return instance.normalResIds[index];
    }

    /**
     * Same lazy creation and natural-note indexing as getNormalBitmap.
     */
    public static Bitmap getPressedBitmap( int index ) {
        if (KeyImageCache.instance == null) {
            new KeyImageCache(MainActivity.instance.getApplicationContext());
        }
        return instance.pressedBitmaps[index];
    }

    /**
     * Semitone-indexed like getNormalResId, returning the pressed drawable id.
     */
    public static int getPressedResId( int index ) {
        if (KeyImageCache.instance == null) {
            new KeyImageCache(MainActivity.instance.getApplicationContext());
        }
        return instance.pressedResIds[index];
    }
}
