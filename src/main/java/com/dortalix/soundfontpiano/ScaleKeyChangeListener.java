package com.dortalix.soundfontpiano;

// Implemented by the ScalePanel class, which may change the scale selection
// when a key of the scale keyboard is changed
interface ScaleKeyChangeListener 
{
	/**
	 * ScalePanel registers itself on PianoKeyboard to receive this callback.
	 */
	void onScaleKeyChanged();
}
