// Stand-in for the soundbank library's sample: name, format, rate, original pitch, loop points
// (in frames from the sample's start), the path of its WAV copy and its 16-bit data. Also made
// by hand (new q()) for KMP samples.
package b.a.a.a.a.a;

public class q {
	private String name = "";
	private String path;
	private final SampleFormat format = new SampleFormat();
	private int sampleRate = 44100;
	private long loopStart, loopEnd;
	int originalPitch = 60;
	SampleData data = new SampleData(null, 0, 0);

	public String a() {
		return name;
	}

	public void k(String name) {
		this.name = name;
	}

	public int b() {
		return format.a();
	}

	public void m(int channels) {
		format.channels = channels;
	}

	public float h() {
		return sampleRate;
	}

	public void n(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** The MIDI key the sample sounds at unchanged (60 when the file says unpitched). */
	public int f() {
		return originalPitch > 127 ? 60 : originalPitch;
	}

	public long i() {
		return loopStart;
	}

	public void j(long loopStart) {
		this.loopStart = loopStart;
	}

	public long d() {
		return loopEnd;
	}

	public void o(long loopEnd) {
		this.loopEnd = loopEnd;
	}

	public String g() {
		return path;
	}

	public void l(String path) {
		this.path = path;
	}

	public SampleData c() {
		return data;
	}

	public SampleFormat e() {
		return format;
	}
}
