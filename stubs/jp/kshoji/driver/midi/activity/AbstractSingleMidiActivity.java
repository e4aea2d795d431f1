// Stand-in for the USB-MIDI driver's activity base (a USB MIDI device host): it only declares, as
// no-op methods, the device and MIDI callbacks MainActivity overrides. No device is ever opened.
// The callbacks MainActivity leaves empty keep their short names: nothing shows which each one is.
package jp.kshoji.driver.midi.activity;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public abstract class AbstractSingleMidiActivity extends Activity {
	public void a(MidiInputDevice midi) {}
	public void b(MidiInputDevice midi, int cable, int channel) {}
	public void d(MidiInputDevice midi, int cable) {}
	public void e(MidiInputDevice midi, int cable, int note, int velocity, int duration) {}
	public void f(MidiInputDevice midi, int cable) {}
	public void g(MidiInputDevice midi, int cable) {}
	public void onMidiPitchWheel(MidiInputDevice midi, int cable, int channel, int value) {}
	public void onMidiControlChange(MidiInputDevice midi, int cable, int channel, int control, int value) {}
	public void k(MidiInputDevice device, int cable) {}
	public void l(MidiInputDevice midi, int cable, byte[] data) {}
	public void m(MidiInputDevice midi, int cable, int channel, int note, int value) {}
	public void n(UsbDevice usbDevice) {}
	public void o(MidiOutputDevice message) {}
	public void p(MidiOutputDevice message) {}
	public void q(MidiInputDevice midi, int cable, int channel, int note, int velocity) {}
	public void onMidiNoteOff(MidiInputDevice midi, int cable, int channel, int note, int velocity) {}
	public void s(MidiInputDevice midi, int cable, int timing) {}
	public void t(MidiInputDevice midi, int cable) {}
	public void onMidiNoteOn(MidiInputDevice midi, int cable, int channel, int note, int velocity) {}
	public void w(MidiInputDevice midi, int cable, byte[] data) {}
	public void x(MidiInputDevice midi, int cable) {}
	public void y(MidiInputDevice midi, int cable, int songNumber) {}
	public void z(MidiInputDevice midi, int cable, int control, int value) {}
	public void A(MidiInputDevice midi, int cable, int songPointer) {}
	public void B(MidiInputDevice midi, int cable) {}
	public void C(UsbDevice usbDevice) {}
	public void D(MidiInputDevice device) {}
	public void F(MidiInputDevice device, int portNumber, int channel, int data) {}
}
