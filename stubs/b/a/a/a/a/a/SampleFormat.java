// Stand-in for the soundbank library's sample format (what q.e() returns): its channel count.
package b.a.a.a.a.a;

public class SampleFormat {
	int channels = 1;

	public int a() {
		return channels;
	}
}
