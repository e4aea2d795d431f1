// Stand-in for the ad engines MainActivity creates three times and drives with the activity's
// lifecycle (the "gift" button resumes one): it shows no ads and does nothing.
package com.dortalix.soundfontpiano;

import android.app.Activity;

public class AudioEngine {
	public AudioEngine(Activity activity, boolean testMode) {
	}

	public void start() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}

	public void release() {
	}
}
