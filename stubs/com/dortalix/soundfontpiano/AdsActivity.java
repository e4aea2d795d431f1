// Stand-in for the "apps and games" ad page: a plain activity showing a short text.
package com.dortalix.soundfontpiano;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AdsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setText(R.string.apps_text);
		setContentView(text);
	}
}
