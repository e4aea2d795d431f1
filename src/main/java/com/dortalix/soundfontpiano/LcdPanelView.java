/*
 * Lays out a panel with a background image, a centred text label across the top and an image
 * button that is positioned only while the main activity reports that playback is not allowed.
 */
package com.dortalix.soundfontpiano;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class LcdPanelView extends ViewGroup
{
    TextView label;
    ImageButton button;

    public LcdPanelView(Context context) {
        super(context);
        label = new TextView( context );
        button = new ImageButton( context );
        button.setPadding(0,0,0,0);
        button.setScaleType( ImageView.ScaleType.FIT_XY );
        button.setBackgroundResource( R.drawable.button_selector );
        setBackgroundResource( R.drawable.lcd );
        addView( label );
        label.setGravity( Gravity.CENTER );
        Looper looper = Looper.getMainLooper();
        Handler h = new Handler( looper );
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Example with a 1015 by 615 panel: available 1000 by 600, buttonHeight 100 and inset 300,
        // so the label spans (10,10) to (1000,100) and the button (310,110) to (700,300).
        int border = 10;
        int availableWidth = r - l - border - 5;
        int availableHeight = b - t - border - 5;
        int buttonHeight = availableHeight/6;
        int inset = buttonHeight*3;
        int bottom = availableHeight - inset;
        int buttonWidth = availableWidth/2;
        label.layout(border,border,availableWidth,buttonHeight );
        if ( !MainActivity.instance.isPlaybackAllowed() ) {
            button.layout( inset + border, buttonHeight + border, availableWidth - inset, bottom );
        }
    }
}
