// Stand-in for the soundbank library's sample format (what SF2Sample.getFormat() returns): its channel count.
package cn.sherlock.com.sun.media.sound;

public class SampleFormat {
	int channels = 1;

	public int getChannels() {
		return channels;
	}
}
