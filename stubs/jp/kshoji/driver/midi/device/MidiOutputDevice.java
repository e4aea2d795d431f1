// Stand-in for the USB-MIDI driver's MIDI output device (the argument of two callbacks MainActivity leaves empty).
package jp.kshoji.driver.midi.device;

/**
 * Empty here; the driver's class sends MIDI messages to an attached USB device.
 */
public class MidiOutputDevice {
}
