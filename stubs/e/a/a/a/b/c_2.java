// Stand-in for the USB-MIDI driver's MIDI message (passed to the message callbacks).
package e.a.a.a.b;

public class c_2 {
}
