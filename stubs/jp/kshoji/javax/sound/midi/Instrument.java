// Stand-in for the MIDI library's instrument base: a named instrument (the SF2 preset
// cn.sherlock.com.sun.media.sound.SF2Instrument extends it).
package jp.kshoji.javax.sound.midi;

/**
 * getName is abstract in this stub; javax.sound.midi.Instrument, whose API this package follows,
 * returns the name passed to its constructor and also carries a patch.
 */
public abstract class Instrument {
	/** The instrument's name. */
	public abstract String getName();
}
