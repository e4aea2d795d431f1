// Stand-in for the USB-MIDI driver's MIDI input device (the source named in each MIDI callback).
package jp.kshoji.driver.midi.device;

/**
 * Empty here; the driver's class reads MIDI from an attached USB device and passes it to a
 * listener.
 */
public class MidiInputDevice {
}
