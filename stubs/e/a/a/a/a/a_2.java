// Stand-in for the USB-MIDI driver's activity base (a USB MIDI device host): it only declares, as
// no-op methods, the device and message callbacks MainActivity overrides. No device is ever opened.
package e.a.a.a.a;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import e.a.a.a.b.b_2;
import e.a.a.a.b.c_2;

public abstract class a_2 extends Activity {
	public void a(b_2 midi) {}
	public void b(b_2 midi, int cable, int channel) {}
	public void d(b_2 midi, int cable) {}
	public void e(b_2 midi, int cable, int note, int velocity, int duration) {}
	public void f(b_2 midi, int cable) {}
	public void g(b_2 midi, int cable) {}
	public void h(b_2 midi, int cable, int channel, int value) {}
	public void i(b_2 midi, int cable, int channel, int control, int value) {}
	public void k(b_2 device, int cable) {}
	public void l(b_2 midi, int cable, byte[] data) {}
	public void m(b_2 midi, int cable, int channel, int note, int value) {}
	public void n(UsbDevice usbDevice) {}
	public void o(c_2 message) {}
	public void p(c_2 message) {}
	public void q(b_2 midi, int cable, int channel, int note, int velocity) {}
	public void r(b_2 midi, int cable, int channel, int note, int velocity) {}
	public void s(b_2 midi, int cable, int timing) {}
	public void t(b_2 midi, int cable) {}
	public void u(b_2 midi, int cable, int channel, int note, int velocity) {}
	public void w(b_2 midi, int cable, byte[] data) {}
	public void x(b_2 midi, int cable) {}
	public void y(b_2 midi, int cable, int songNumber) {}
	public void z(b_2 midi, int cable, int control, int value) {}
	public void A(b_2 midi, int cable, int songPointer) {}
	public void B(b_2 midi, int cable) {}
	public void C(UsbDevice usbDevice) {}
	public void D(b_2 device) {}
	public void F(b_2 device, int portNumber, int channel, int data) {}
}
