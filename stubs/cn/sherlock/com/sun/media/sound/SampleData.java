// Stand-in for the soundbank library's sample data (what SF2Sample.getDataBuffer() returns): a sample's range of the
// SF2 smpl chunk, loaded on demand and written out as 16-bit little-endian PCM.
package cn.sherlock.com.sun.media.sound;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SampleData {
	private final ByteBuffer smpl;
	private final int from, to;
	private byte[] pcm;

	SampleData(ByteBuffer smpl, long start, long end) {
		this.smpl = smpl;
		int frames = smpl == null ? 0 : smpl.capacity() / 2;
		from = (int) Math.min(start, frames);
		to = (int) Math.max(from, Math.min(end, frames));
	}

	/** Loads the sample's data. */
	public void load() {
		if (pcm != null) return;
		byte[] b = new byte[(to - from) * 2];
		if (smpl != null) {
			ByteBuffer dup = smpl.duplicate();
			dup.position(from * 2);
			dup.get(b);
		}
		pcm = b;
	}

	/** Writes the sample as 16-bit little-endian PCM (the SF2's own byte order). */
	public void writeTo(OutputStream out) throws IOException {
		load();
		out.write(pcm);
	}
}
