// Stand-in for the USB-MIDI driver's MIDI input device (the source named in each MIDI callback).
package e.a.a.a.b;

public class b_2 {
}
