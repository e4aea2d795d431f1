// Stand-in for the soundbank library's sample: name, format, rate, original pitch, loop points
// (in frames from the sample's start), the path of its WAV copy and its 16-bit data. Also made
// by hand (new SF2Sample()) for KMP samples.
package cn.sherlock.com.sun.media.sound;

public class SF2Sample {
	private String name = "";
	private String path;
	private final SampleFormat format = new SampleFormat();
	private int sampleRate = 44100;
	private long loopStart, loopEnd;
	int originalPitch = 60;
	SampleData data = new SampleData(null, 0, 0);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getChannels() {
		return format.getChannels();
	}

	public void setChannels(int channels) {
		format.channels = channels;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/** The MIDI key the sample sounds at unchanged (60 when the file says unpitched). */
	public int getOriginalPitch() {
		return originalPitch > 127 ? 60 : originalPitch;
	}

	public long getStartLoop() {
		return loopStart;
	}

	public void setStartLoop(long loopStart) {
		this.loopStart = loopStart;
	}

	public long getEndLoop() {
		return loopEnd;
	}

	public void setEndLoop(long loopEnd) {
		this.loopEnd = loopEnd;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SampleData getDataBuffer() {
		return data;
	}

	public SampleFormat getFormat() {
		return format;
	}
}
